/*
 * Previews one song with title, duration, art, a seek bar and a play/pause button. On first resume
 * it turns the song URI from the arguments into a file path, asking for permission first if
 * needed. A background task then reads that file into a Song, after which the views are filled and
 * a MediaPlayer is prepared asynchronously and starts playing once ready. A handler-driven ticker
 * moves the seek bar while playing, and dragging the bar seeks the player. Dismissing the fragment
 * finishes its host activity, and destroying it releases the player.
 */
package app.player;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.image.ImageLoader;
import app.player.options.BaseFragment2;
import app.util.CommonUtils;
import app.util.StorageUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.screen.mini.MiniPlayerActivity;
import com.jallevia.app.x.view.StateButton;

import java.io.File;
import java.io.IOException;

public class SongPreviewFragment extends BaseFragment2 implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        StateButton.OnStateChangedListener {

    private TextView titleView;
    private TextView durationView;
    private ImageView artView;
    private SeekBar progressBar;
    private StateButton playPauseButton;
    private MediaPlayer player;
    private String sourceUri;
    private String filePath;
    private boolean started;
    private AsyncTask<Void, Void, Song> loadTask;

    private Handler handler = new Handler();
    /**
     * Copies the playback position into the seek bar and reposts itself every 500 ms until
     * stopProgressUpdates clears the handler.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (player != null) {
                setProgressValue(player.getCurrentPosition());
            }

            handler.postDelayed(this, 500);
        }
    };

    @Override
    public int getLayoutId() {
        return R.layout.F;
    }

    @Override
    protected void initViews() {
        super.initViews();

        titleView = findViewById(R.id.F2);
        durationView = findViewById(R.id.I2);
        artView = findViewById(R.id.n0);
        progressBar = findViewById(R.id.z1);
        playPauseButton = findViewById(R.id.m1);
    }

    @Override
    protected boolean shouldHideToolbar() {
        return false;
    }

    @Override
    protected boolean shouldAddBackStack() {
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            sourceUri = bundle.getString("com.jallevia.app.x.intent.data.song_uri");
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        resetPlayUi();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        ImageLoader.getInstance().cancelRequest(artView);
        releasePlayer();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        finishActivity();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Reset leaves the player idle, so it needs a new data source before it can play again;
        // returning true marks the error handled, so onCompletion is not also called.
        player.reset();
        updatePlayPauseUI(2);
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        play();
    }

    @Override
    public void onResume() {
        super.onResume();
        MiniPlayerActivity activity = (MiniPlayerActivity) getActivity();
        // The started flag limits source resolution to the first resume; later resumes keep the
        // loaded song and player.
        if (!started && activity != null) {
            started = true;
            if (activity.permissionFlow.isGranted()) {
                resolveSourcePath();
            } else {
                // Without permission, resolution waits for the permission flow to report back
                // through SourceResolveCallback.
                activity.permissionFlow.start(new SourceResolveCallback(this));
            }
        }
    }

    @Override
    public void onStateChanged(int id) {
        // State 1 is the playing look and 2 the paused look; if the player call fails, the button
        // is put back to the state it came from.
        switch (id) {
            case 1:
                if (!play()) {
                    updatePlayPauseUI(2);
                }
                break;

            case 2:
                if (!pause()) {
                    updatePlayPauseUI(1);
                }
                break;

            default:
                /* Do nothing */
        }
    }

    @Override
    protected void finishActivity() {
        super.finishActivity();

        // There is nothing to finish if the fragment is detached or the activity is already going
        // away.
        if (getActivity() == null || getActivity().isDestroyed()
                || getActivity().isFinishing()) {
            return;
        }

        getActivity().finish();
        // Passing 0, 0 suppresses the activity's exit animation.
        getActivity().overridePendingTransition(0, 0);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        playPauseButton.addState(2, String.valueOf(R.drawable.A));
        playPauseButton.addState(1, String.valueOf(R.drawable.v));
        playPauseButton.setState(0, false);
        playPauseButton.setOnStateChangedListener(this);

        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seek bar units are milliseconds because updateSongViews sets the max to the song
                // duration, so releasing the thumb halfway through a 180000 ms song seeks to
                // 90000.
                seekTo(seekBar.getProgress());
            }
        });
    }

    @Override
    protected void addStateButtonStates(@NonNull StateButton button) {
        actionButton.addState(STATE_DEFAULT, String.valueOf(R.drawable.f));
    }

    private Song createSongFromFile(File file) {
        Song song = new Song();
        song.setTitle(file.getName());
        song.setSource(file.getAbsolutePath());
        song.loadMetadata();

        return song;
    }

    protected void updatePlayPauseUI(int id) {
        if (playPauseButton != null) {
            playPauseButton.setStateById(id, false, false);
        }
    }

    /**
     * Reads the MediaStore DATA column for the URI; returns null when there is no row or the query
     * throws, and closes the cursor either way.
     */
    private String resolveFilePath(Uri uri) {
        Cursor cursor = null;
        try {
            String[] args = {MediaStore.MediaColumns.DATA};
            cursor = getContext().getContentResolver().query(uri, args, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
            }
            return null;
        } catch (Throwable th) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void resolveSourcePath() {
        // Returns early when there is no URI or a path was already resolved.
        if (sourceUri == null || filePath != null) {
            return;
        }

        String path = null;
        if (sourceUri.startsWith("file://")) {
            path = Uri.decode(sourceUri.substring(7));
            loadSongAsync(sourceUri);
        } else if (sourceUri.startsWith("content://")) {
            path = resolveFilePath(Uri.parse(sourceUri));
            // When the provider gives no DATA value, StorageUtils tries to map the URI to a File;
            // any failure just leaves path null.
            if (path == null) {
                try {
                    Uri uri = Uri.parse(sourceUri);
                    File file = StorageUtils.getFileFromUri(getContext(), uri);
                    if (file != null) {
                        path = file.getAbsolutePath();
                    }
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        // Any other scheme leaves path null, so the load below ends with a null song and the error
        // snackbar.
        filePath = path;
        loadSongAsync(path);
    }

    private void resetPlayUi() {
        updatePlayPauseUI(2);
    }

    /**
     * Stops the ticker before pausing; returns false on any exception, including when no player
     * has been created yet.
     */
    private boolean pause() {
        try {
            stopProgressUpdates();
            player.pause();
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    private void setProgressValue(long progressMillis) {
        progressBar.setProgress((int) progressMillis);
    }

    /**
     * Returns false on any exception so the caller can revert the button; the ticker and button
     * change only if start succeeds.
     */
    private boolean play() {
        try {
            player.start();
            startProgressUpdates();
            updatePlayPauseUI(1);
        } catch (Exception e) {
            return false;
        }

        return true;
    }

    /**
     * A new player is created even for a missing song, so later pause, seek and release calls find
     * a non-null player; listeners and source are set only when the song has a source, and
     * prepareAsync leads to onPrepared, which starts playback.
     */
    private void prepareMediaPlayer(Song song) {
        player = new MediaPlayer();
        if (song == null || !song.hasSource()) {
            return;
        }

        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnPreparedListener(this);

        try {
            player.setDataSource(song.getSource());
            player.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
            showPinnedSnackBar(getString(R.string.Y0));
        }
    }

    private void seekTo(long progressMillis) {
        if (player != null) {
            player.seekTo((int) progressMillis);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void loadSongAsync(final String path) {
        // AsyncTask skips onPostExecute for a task cancelled before it finishes, so cancelling
        // here keeps an older load from overwriting the newest song.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, Song>() {
            @Override
            protected Song doInBackground(Void... voids) {
                if (path == null) {
                    return null;
                }

                File file = new File(path);
                // Missing or unreadable files yield a null song, which onPostExecute reports with
                // the error snackbar.
                if (!file.exists() || !file.canRead()) {
                    return null;
                }

                return createSongFromFile(new File(path));
            }

            @Override
            protected void onPostExecute(Song song) {
                // The fragment may have been detached while loading, and its views and context are
                // then not usable.
                if (!isAdded()) {
                    return;
                }

                updateSongViews(song);
                prepareMediaPlayer(song);
                if (song == null) {
                    showPinnedSnackBar(getString(R.string.Y0));
                }
            }
        };

        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void startProgressUpdates() {
        // Clearing first keeps a single ticker chain, so repeated play calls do not speed up
        // updates.
        stopProgressUpdates();
        handler.postDelayed(progressTicker, 500);
    }

    private void stopProgressUpdates() {
        // Passing null removes every callback and message on this handler, which carries only the
        // ticker.
        handler.removeCallbacksAndMessages(null);
    }

    private void updateSongViews(Song song) {
        if (song == null) {
            return;
        }

        titleView.setText(song.getTitle());
        durationView.setText(CommonUtils.formatDuration(getContext(), song.getDuration()));
        progressBar.setMax((int) song.getDuration());
        ImageLoader.getInstance().newRequest(artView)
                .setSong(song)
                .setPlaceholder(R.drawable.K)
                .setErrorResource(R.drawable.K)
                .setAnimation(1)
                .load();
    }

    public void releasePlayer() {
        // pause stops the ticker and swallows its own failure, so release still runs.
        pause();

        try {
            if (player != null) {
                player.release();
            }
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Static entry point that SourceResolveCallback uses to start resolution on a given fragment.
     */
    public static void resolveSource(SongPreviewFragment fragment) {
        fragment.resolveSourcePath();
    }
}
