/*
 * Runs the app the way a user starts it, under Robolectric, and keeps a record of its first
 * screen. It writes three tagged songs and a cover picture to emulated storage and starts an
 * ImageSearchServer on port 8089 over the picture's folder. It then launches through TestLibrary,
 * lets the screen settle, prints the visible view tree and draws the window into a PNG. The server
 * is stopped in a finally block, so it stops even when starting the app throws.
 */
package start;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jallevia.app.x.screen.PlayerActivity;

import net.ImageSearchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import testsupport.TestLibrary;

/**
 * Starts the app the way a user does, with Robolectric as the device: a music folder on the
 * storage, the launcher activity, the permission granted, the first scan, then the main screen.
 * Prints what the screen shows and saves it as target/start-screen.png.
 * Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// A phone of 1080 x 1920 pixels, the size of the saved picture.
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {
    @Test
    public void start() throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        File music = TestLibrary.musicFolder("Music");
        TestLibrary.addSong(music, "morning.mp3", "Morning Light", "Ann Lee", "First Light", "Pop", 201_000);
        TestLibrary.addSong(music, "river.flac", "River Song", "Ben Marsh", "Waters", "Folk", 245_000);
        // writeFile creates the Live subfolder before it writes, so this song sits one level below
        // the other two.
        TestLibrary.addSong(new File(music, "Live"), "encore.mp3", "Encore", "Ann Lee", "Live", "Pop", 188_000);
        File art = TestLibrary.musicFolder("art-search");
        Bitmap cover = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        cover.eraseColor(Color.rgb(30, 120, 200));
        // The picture's name is the first song's album, in lower case.
        try (FileOutputStream out = new FileOutputStream(new File(art, "first light.png"))) {
            cover.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ImageSearchServer search = new ImageSearchServer(8089, "/search", art);
        search.start();
        try {
            PlayerActivity player = TestLibrary.startFromLauncher(app);
            System.out.println("Started: " + player.getClass().getName());
            // This is a wall-clock pause: waitFor keeps idling the main looper for two seconds, so
            // results posted by background threads reach the screen before it is read.
            long settled = System.currentTimeMillis() + 2000;
            TestLibrary.waitFor(() -> System.currentTimeMillis() > settled);

            View root = player.getWindow().getDecorView();
            print(root, "");
            // Exact specs of 1080 by 1920 match the configured 360dp by 640dp at xxhdpi (three
            // pixels per dp). The decor view has to be measured and laid out before draw produces
            // anything.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap screen = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new android.graphics.Canvas(screen));
            File png = new File(System.getProperty("user.dir"), "target/start-screen.png");
            // The result of mkdirs is ignored because the folder usually exists already.
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png);
        } finally {
            search.stop();
        }
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped together with all of their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException ignored) {
                // an id made in code has no name
            }
        }
        // Text views with empty text show only their class and id.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each level of depth adds two spaces of indent.
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
