/*
 * Sends an ACTION_VIEW intent for an audio file through SplashActivity, follows the activity it
 * starts to MiniPlayerActivity, and checks the SongPreviewFragment that activity holds under a
 * tag. The checks cover the title, duration, embedded art, the fragment's private MediaPlayer
 * (read by reflection), the seek bar and the dialog. view() sets the mini and preview fields that
 * text(), player() and shows() read, so each test calls it before using those helpers. Both file
 * URIs and content URIs are covered; the latter go through the MediaRows provider, registered
 * under authority "media". Most tests grant the permissions first, and one denies them to walk
 * through the request flow.
 */
package com.jallevia.app.x.screen.mini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TestLibrary.waitFor;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.db.DatabaseManager;
import app.player.SongPreviewFragment;
import app.util.PermissionFlow;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.SplashActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import testsupport.ShadowEmbeddedArt;
import testsupport.TestLibrary;

/**
 * Another app asks to view an audio file: the launcher hands it to the mini player, whose
 * preview dialog plays it without touching the library.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowEmbeddedArt.class)
public class MiniPlayerTest {
    private Application app;
    private MiniPlayerActivity mini;
    private SongPreviewFragment preview;

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
    }

    /** Starts the app as the system does for a view request, and opens the mini player it hands over to. */
    private void view(Uri uri) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg");
        // Confirms that the manifest routes an audio/mpeg view intent to SplashActivity before the
        // test builds that activity by hand.
        assertEquals(SplashActivity.class.getName(),
                app.getPackageManager().resolveActivity(view, 0).activityInfo.name);
        Activity splash = Robolectric.buildActivity(SplashActivity.class, view).setup().get();
        // The splash screen finishes once it has handed the intent on, so the next started
        // activity is available after this wait.
        waitFor(splash::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MiniPlayerActivity.class.getName(), next.getComponent().getClassName());
        mini = Robolectric.buildActivity(MiniPlayerActivity.class, next).setup().get();
        // The preview is found by tag; a null here would make every later helper fail.
        preview = (SongPreviewFragment) mini.getSupportFragmentManager().findFragmentByTag("MiniPlayerFragment");
    }

    private File song() {
        // The file is written in a Download folder but is never added to the library; 150_000 ms
        // is the 02:30 asserted later.
        File file = TestLibrary.addSong(TestLibrary.musicFolder("Download"), "track01.mp3", "Morning", "Ann",
                "First", "Pop", 150_000);
        Bitmap art = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        art.eraseColor(Color.RED);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        art.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A 20 x 20 red PNG is registered for this file's absolute path, so the art check can test
        // for a red pixel at (0, 0).
        ShadowEmbeddedArt.addPicture(file.getAbsolutePath(), png.toByteArray());
        return file;
    }

    private String text(int id) {
        return ((TextView) preview.getView().findViewById(id)).getText().toString();
    }

    private MediaPlayer player() {
        try {
            // Reads the fragment's private "player" field; before anything has loaded it is null,
            // as the permission test asserts.
            Field field = SongPreviewFragment.class.getDeclaredField("player");
            field.setAccessible(true);
            return (MediaPlayer) field.get(preview);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private void waitForTitle() {
        // The title view starts empty, so any text at all means the file's tags have been read.
        waitFor(() -> text(R.id.F2).length() > 0);
    }

    private void tap(View view) {
        // Sends a down event and an up event 10 ms later at (1, 1), then idles the looper for a
        // second so the click and any delayed work run.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private boolean shows(String text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole dialog window, not just the fragment's view, so messages shown
        // anywhere in the dialog are found.
        preview.getDialog().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void anAudioFileOpensInThePreviewThatPlaysPausesSeeksAndClosesWithIt() {
        shadowOf(app).grantPermissions(PermissionFlow.getRequiredPermissions());
        view(Uri.fromFile(song()));
        waitForTitle();
        ImageView art = preview.getView().findViewById(R.id.n0);
        // The placeholder shows first; the art replaces it.
        waitFor(() -> art.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) art.getDrawable()).getBitmap().getPixel(0, 0) == Color.RED);
        waitFor(() -> player().isPlaying());

        assertEquals("Morning", text(R.id.F2));
        // 150_000 ms is 150 s, which is 2 min 30 s and so "02:30".
        assertEquals("02:30", text(R.id.I2));
        // The library is left alone.
        assertEquals(0, DatabaseManager.getInstance().getSongDao().getSongCount());

        View button = preview.getView().findViewById(R.id.m1);
        tap(button);
        assertFalse(player().isPlaying());
        SeekBar bar = preview.getView().findViewById(R.id.z1);
        // The bar's maximum equals the duration in ms, so its progress is a position in ms.
        assertEquals(150_000, bar.getMax());
        bar.setProgress(90_000);
        // The stop-tracking callback is called by hand, as at the end of a drag, and the player
        // must then stand at 90_000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(90_000, player().getCurrentPosition());
        tap(button);
        assertTrue(player().isPlaying());

        // Cancelling the dialog must also finish the activity that hosts it.
        preview.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mini.isFinishing());
    }

    @Test
    public void aFileWithoutArtShowsThePlaceholder() {
        shadowOf(app).grantPermissions(PermissionFlow.getRequiredPermissions());
        view(Uri.fromFile(TestLibrary.addSong(TestLibrary.musicFolder("Download"), "plain.mp3", "Plain", "Ann",
                "First", "Pop", 60_000)));
        waitForTitle();
        ImageView art = preview.getView().findViewById(R.id.n0);
        // A drawable with a positive intrinsic width counts as the placeholder having been set.
        waitFor(() -> art.getDrawable() != null && art.getDrawable().getIntrinsicWidth() > 0);
    }

    @Test
    public void aContentUriIsResolvedThroughTheMediaStoreDataColumn() {
        shadowOf(app).grantPermissions(PermissionFlow.getRequiredPermissions());
        MediaRows rows = Robolectric.buildContentProvider(MediaRows.class).create("media").get();
        rows.path = song().getAbsolutePath();
        // The row id 7 plays no part, because MediaRows returns the same row for any URI.
        view(Uri.parse("content://media/external/audio/media/7"));
        waitForTitle();

        assertEquals("Morning", text(R.id.F2));
        waitFor(() -> player().isPlaying());
    }

    @Test
    public void aUriThatIsNoReadableFileShowsTheCannotOpenMessage() {
        shadowOf(app).grantPermissions(PermissionFlow.getRequiredPermissions());
        // No path is set here, so any query gets a cursor with no rows.
        Robolectric.buildContentProvider(MediaRows.class).create("media");
        // A missing file, and a media row without a file path.
        for (String uri : new String[] {"file:///sdcard/Download/gone.mp3", "content://media/external/audio/media/9"}) {
            view(Uri.parse(uri));
            waitFor(() -> shows(app.getString(R.string.Y0)));
            // The URI serves as the assertion message, so a failure shows which of the two inputs
            // went wrong.
            assertEquals(uri, "", text(R.id.F2));
        }
    }

    @Test
    public void withoutThePermissionItIsAskedFirstAndThePreviewLoadsOnceGranted() {
        String[] required = PermissionFlow.getRequiredPermissions();
        shadowOf(app).denyPermissions(required);
        view(Uri.fromFile(song()));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(mini).getLastRequestedPermission();
        // The request must ask for exactly the required permissions, in the same order.
        assertEquals(Arrays.asList(required), Arrays.asList(request.requestedPermissions));
        assertEquals("", text(R.id.F2));
        // Nothing has been loaded before the grant: there is no title and no MediaPlayer yet.
        assertNull(player());

        // The user grants; the system answers the request.
        shadowOf(app).grantPermissions(required);
        int[] granted = new int[required.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric does not answer a permission request on its own, so the result is delivered
        // straight to the activity.
        mini.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        waitForTitle();
        assertEquals("Morning", text(R.id.F2));
    }

    /** MediaStore's part: each audio row's file path in the DATA column (none when no path is set). */
    public static class MediaRows extends ContentProvider {
        /**
         * Package-private so the test can set it after the provider has been built; each query
         * reads it at call time.
         */
        String path;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The URI, projection, selection and sort order are all ignored; the cursor always has
            // the single DATA column.
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
            if (path != null) {
                cursor.addRow(new Object[] {path});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
