package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.SplashActivity;
import com.jallevia.app.x.service.PlayerService;

import app.db.DatabaseManager;
import app.theme.ThemeManager;
import app.util.PermissionFlow;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

/**
 * Test support: gives each test a fresh application state and a music folder on the emulated
 * external storage whose files the media shadows know, the way a device would know them.
 */
public final class TestLibrary {
    private TestLibrary() {
    }

    /**
     * The app's singletons outlive a test in Robolectric's sandbox: drop them and run the
     * application's own start-up again, so this test's database, settings and cache are used.
     */
    public static Application freshApp() {
        setStatic("app.db.DatabaseManager", "instance", null);
        setStatic("app.settings.AppSettings", "instance", null);
        setStatic("app.image.ImageLoader", "instance", newInstance("app.image.ImageLoader"));
        setStatic("com.jallevia.app.x.manager.SongManager", "sInstance",
                newInstance("com.jallevia.app.x.manager.SongManager"));
        // Screens of earlier tests stay registered with the old broadcast manager, away from this test.
        setStatic("androidx.localbroadcastmanager.content.LocalBroadcastManager", "mInstance", null);
        // The theme manager is a final singleton: it forgets its colour theme and skin instead.
        setField(ThemeManager.getInstance(), "theme", null);
        setField(ThemeManager.getInstance(), "themeModule", null);
        Application app = RuntimeEnvironment.getApplication();
        app.onCreate();
        return app;
    }

    public static File musicFolder(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        folder.mkdirs();
        return folder;
    }

    /** Writes an audio file of 2 KB and makes its tags and duration known to the media shadows. */
    public static File addSong(File folder, String fileName, String title, String artist, String album,
                               String genre, int durationMs) {
        File file = writeFile(folder, fileName, 2048);
        String path = file.getAbsolutePath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_TITLE, title);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_GENRE, genre);
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(durationMs));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path),
                new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        return file;
    }

    public static File writeFile(File folder, String fileName, int size) {
        folder.mkdirs();
        File file = new File(folder, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[size]);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }

    /**
     * Does the device's part for the player service: creates it, answers the screens' binds with
     * its binder, and delivers the start requests they send it.
     */
    public static ServiceController<PlayerService> hostPlayerService(Application app) {
        ServiceController<PlayerService> controller = Robolectric.buildService(PlayerService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, PlayerService.class),
                controller.get().onBind(new Intent(app, PlayerService.class)));
        return controller;
    }

    /** Hands the start requests sent since the last call to the hosted service. */
    public static void deliverServiceStarts(Application app, ServiceController<PlayerService> controller) {
        Intent start;
        int id = 0;
        while ((start = shadowOf(app).getNextStartedService()) != null) {
            controller.withIntent(start).startCommand(0, ++id);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Starts the app from its launcher activity, with the permission granted, and returns the
     * player screen it opens once the library is loaded (scanned on a first start), with the
     * player service hosted.
     */
    public static PlayerActivity startFromLauncher(Application app) {
        shadowOf(app).grantPermissions(PermissionFlow.getRequiredPermissions());
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        waitFor(splash::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        ServiceController<PlayerService> service = hostPlayerService(app);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
        deliverServiceStarts(app, service);
        long settled = System.currentTimeMillis() + 1000;
        waitFor(() -> System.currentTimeMillis() > settled);
        return player;
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the AsyncTask pool has done the work it was given. */
    public static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int i = 0; i < 3; i++) {
            waitFor(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
            try {
                // A task just taken from the queue shows as active a moment later.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The rows a list shows once laid out on a phone-sized screen. */
    public static List<View> rowsOf(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    /** The library's song with this title. */
    public static Song song(String title) {
        return DatabaseManager.getInstance().getSongDao().getAllSongs().stream()
                .filter(song -> title.equals(song.getTitle())).findFirst().get();
    }

    /** The titles of the queue, in its order. */
    public static List<String> queueTitles() {
        List<String> titles = new ArrayList<>();
        SongManager.getInstance().getItems().forEach(song -> titles.add(song.getTitle()));
        return titles;
    }

    private static Object newInstance(String className) {
        try {
            Constructor<?> constructor = Class.forName(className).getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void setStatic(String className, String fieldName, Object value) {
        try {
            setField(Class.forName(className), null, fieldName, value);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The player service the screen is bound to (null while unbound). */
    public static PlayerService playerService(BasePlayerActivity screen) {
        return (PlayerService) getField(BasePlayerActivity.class, screen, "playerService");
    }

    /** Reads a private field that the given class declares, as only a test may. */
    public static Object getField(Class<?> type, Object target, String fieldName) {
        try {
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            return field.get(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets a private field of an object, as only a test may. */
    public static void setField(Object target, String fieldName, Object value) {
        setField(target.getClass(), target, fieldName, value);
    }

    private static void setField(Class<?> type, Object target, String fieldName, Object value) {
        try {
            Field field = type.getDeclaredField(fieldName);
            field.setAccessible(true);
            field.set(target, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
