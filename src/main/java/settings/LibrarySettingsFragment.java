/*
 * Runs the library settings page: the minimum file size for scanning, folder and extension
 * pickers, and two actions that rescan for songs, one of which first clears the database and the
 * image disk cache. The size is held by a MyViewSwitcher in KB; it is loaded from AppSettings in
 * initViews and written back in bytes in onPause. A confirmed scan starts at once when the
 * activity's PermissionFlow is granted; otherwise it goes through ClearCacheCallback or
 * SkipCacheCallback, whose listener methods lead back into the static onClearRequested or
 * onScanRequested. The scan runs on a background AsyncTask with this fragment as ScanListener, and
 * onScanComplete reloads SongManager and reports the result.
 */
package settings;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.Html;
import android.view.View;
import android.widget.ProgressBar;

import app.db.DatabaseManager;
import app.image.ImageLoader;
import app.playback.PlaybackManager;
import app.player.options.DescriptionFragment;
import app.player.options.FilterSelectFragment;
import app.player.options.FolderPickerFragment;
import app.scan.ScanListener;
import app.scan.SongScanner;
import app.settings.AppSettings;
import app.util.CommonUtils;
import app.util.PermissionFlow;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.XPlayerApplication;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.view.MyViewSwitcher;

public class LibrarySettingsFragment extends SettingPageFragment implements ScanListener {

    private MyViewSwitcher minFileSizeSwitcher;
    private ProgressBar clearCacheProgressBar;
    private ProgressBar refreshProgressBar;

    @Override
    public String getFragmentName() {
        return null;
    }

    /**
     * Listener hook from SongScanner; the song is handed to PlaybackManager.resolve with null as
     * its second argument.
     */
    @Override
    public void onSongFound(Song song) {
        PlaybackManager manager = PlaybackManager.getInstance();
        manager.resolve(song, null);
    }

    @Override
    protected void initViews() {
        minFileSizeSwitcher = (MyViewSwitcher) findViewById(R.id.a1);
        if (minFileSizeSwitcher != null) {
            // The minimum size ranges from 0 to 2048 in the switcher's units. A value of 0 or less
            // is shown with the R.string.r1 text instead of a size.
            minFileSizeSwitcher.setMin(0);
            minFileSizeSwitcher.setMax(2048);
            minFileSizeSwitcher.setUnit(getString(R.string.q2));
            minFileSizeSwitcher.setTitle(getString(R.string.L));
        }

        clearCacheProgressBar = (ProgressBar) findViewById(R.id.e1);
        refreshProgressBar = (ProgressBar) findViewById(R.id.i1);

        // The page shows the scanner's minimum file size in KB (the unit formatFileSize takes);
        // the scanner keeps it in bytes.
        long minFileSizeKb = AppSettings.getInstance().getStorageScanner().getMinFileSize() / 1024;
        // Integer division drops any remainder, so 1536000 bytes becomes 1500; the switcher and
        // its description are both set from this value.
        updateMinFileSize((int) minFileSizeKb);
    }

    @Override
    public String getTitle() {
        return getString(R.string.N);
    }

    @Override
    protected void setupViews() {
        if (minFileSizeSwitcher != null) {
            // Both callbacks go through updateMinFileSize, so cancelling restores the value held
            // before editing and confirming keeps the new one, each with a matching description.
            // Nothing is stored until onPause.
            minFileSizeSwitcher.setOnDoneClickListener(new MyViewSwitcher.OnDoneClickListener() {
                @Override
                public void onCancel(int previousValue) {
                    updateMinFileSize(previousValue);
                }

                @Override
                public void onConfirm(int currentSize) {
                    updateMinFileSize(currentSize);
                }
            });
        }

        View folderButton = findViewById(R.id.K0);
        if (folderButton != null) {
            folderButton.setOnClickListener(v -> showFolderDialog());
        }

        View scanButton = findViewById(R.id.S0);
        if (scanButton != null) {
            scanButton.setOnClickListener(v -> showScanConfirm());
        }

        View clearButton = findViewById(R.id.P0);
        if (clearButton != null) {
            clearButton.setOnClickListener(v -> showClearConfirm());
        }

        View extensionButton = findViewById(R.id.T0);
        if (extensionButton != null) {
            extensionButton.setOnClickListener(v -> showExtensionDialog());
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Converts the KB value back to bytes in long arithmetic, so 512 becomes 524288. Because
        // this runs on every pause, leaving the page is what stores the size, and saveInBackground
        // is then called on AppSettings.
        AppSettings.getInstance().getStorageScanner().setMinFileSize(minFileSizeSwitcher.getValue() * 1024L);
        AppSettings.getInstance().saveInBackground(getContext());
    }

    private void showInfoDialog() {
        DescriptionFragment descriptionFragment = new DescriptionFragment();
        descriptionFragment.setSubtitle(getString(R.string.d1));
        descriptionFragment.show(getChildFragmentManager(), "InfoDialog");
    }

    private void showExtensionDialog() {
        new FilterSelectFragment().show(getChildFragmentManager(), "MusicExtSelectionDialog");
    }

    private void showFolderDialog() {
        new FolderPickerFragment().show(getChildFragmentManager(), "MusicFolderDialog");
    }

    /**
     * Keeps the switcher value and its description in step, and every path that changes the size
     * goes through here. Positive sizes are formatted by CommonUtils.formatFileSize and inserted
     * into the R.string.M template.
     */
    private void updateMinFileSize(int sizeKb) {
        minFileSizeSwitcher.setCurrentValue(sizeKb);

        String description;
        if (sizeKb <= 0) {
            description = getString(R.string.r1);
        } else {
            String sizeText = CommonUtils.formatFileSize(getContext(), sizeKb);
            description = getString(R.string.M, sizeText);
        }

        minFileSizeSwitcher.setDescription(description);
    }

    /**
     * Static entry points for the permission callbacks, which hold only a fragment reference; each
     * one runs the matching scan.
     */
    public static void onClearRequested(LibrarySettingsFragment fragment) {
        fragment.clearAndScan();
    }

    public static void onScanRequested(LibrarySettingsFragment fragment) {
        fragment.scanSongs();
    }

    /**
     * getActivity is null once the fragment is detached, in which case no dialog is shown. The
     * cast assumes the host is SettingActivity, whose permissionFlow the confirm handler needs.
     */
    private void showClearConfirm() {
        SettingActivity settingActivity = (SettingActivity) getActivity();
        if (settingActivity == null) {
            return;
        }

        showConfirmDialog(Html.fromHtml(getString(R.string.n0)), (dialogInterface, i) -> onClearAccepted(settingActivity, dialogInterface, i));
    }

    private void onClearAccepted(SettingActivity activity, DialogInterface dialogInterface, int i) {
        // With permission already granted, the clearing scan starts at once; otherwise
        // ClearCacheCallback is handed to the flow to receive the result.
        PermissionFlow flow = activity.permissionFlow;
        if (flow.isGranted()) {
            runScanTask(true);
        } else {
            flow.start(new ClearCacheCallback(this));
        }
    }

    private void clearAndScan() {
        runScanTask(true);
    }

    /**
     * Same as showClearConfirm, but with the R.string.p0 message and a scan that keeps the
     * existing database and image cache.
     */
    private void showScanConfirm() {
        SettingActivity settingActivity = (SettingActivity) getActivity();
        if (settingActivity == null) {
            return;
        }

        showConfirmDialog(Html.fromHtml(getString(R.string.p0)), (dialogInterface, i) -> onScanAccepted(settingActivity, dialogInterface, i));
    }

    private void onScanAccepted(SettingActivity activity, DialogInterface dialogInterface, int i) {
        PermissionFlow flow = activity.permissionFlow;
        if (flow.isGranted()) {
            runScanTask(false);
        } else {
            flow.start(new SkipCacheCallback(this));
        }
    }

    private void scanSongs() {
        runScanTask(false);
    }

    /**
     * The anonymous AsyncTask holds an implicit reference to this fragment, which the annotation
     * keeps lint from flagging. executeOnExecutor with THREAD_POOL_EXECUTOR lets it run alongside
     * other AsyncTasks instead of queuing on the default serial executor.
     */
    @SuppressLint("StaticFieldLeak")
    private void runScanTask(final boolean clearCache) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Clearing is done first, on the background thread, before any scan starts; the
                // null check covers DatabaseManager.getInstance returning null. trimDiskCache
                // receives the current time.
                if (clearCache) {
                    DatabaseManager databaseManager = DatabaseManager.getInstance();
                    if (databaseManager != null) {
                        databaseManager.clearAll();
                    }
                    ImageLoader.getInstance().trimDiskCache(System.currentTimeMillis());
                }

                // getActivity is checked again here because the fragment may have been detached
                // while the task waited to run; when it is null, no scan starts.
                if (getActivity() != null) {
                    SongScanner scanner = new SongScanner(getActivity());
                    scanner.setListener(LibrarySettingsFragment.this);
                    scanner.startScan();
                }

                return null;
            }

            // onPreExecute runs on the UI thread before doInBackground, so the progress bar for
            // the chosen action appears before the work begins; hideProgressBars clears it when
            // the scan completes.
            @Override
            protected void onPreExecute() {
                if (clearCache) {
                    clearCacheProgressBar.setVisibility(View.VISIBLE);
                } else {
                    refreshProgressBar.setVisibility(View.VISIBLE);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns early if the fragment is no longer added, since getActivity and getContext are used
     * below. SongManager is then cleared and reloaded before the UI-thread block reads its count.
     */
    @Override
    public void onScanComplete(int totalSongs) {
        if (!isAdded()) {
            return;
        }

        hideProgressBars();

        SongManager.getInstance().clear();
        SongManager.getInstance().loadSongs(getContext());

        // View and dialog work is posted to the UI thread; the application's onLibraryReloaded
        // runs only when the application is an XPlayerApplication.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity().getApplication() instanceof XPlayerApplication) {
                    ((XPlayerApplication) getActivity().getApplication()).onLibraryReloaded();
                }

                // An empty SongManager after reloading shows the info dialog with R.string.d1.
                // Otherwise a short snackbar appears and SongManager is reset to its first entry.
                if (SongManager.getInstance().getCount() < 1) {
                    showInfoDialog();
                } else {
                    showShortSnackBar(getString(R.string.c1));
                    SongManager.getInstance().resetToFirst();
                }
            }
        });
    }

    /**
     * Both bars are checked because this method is not told which action started the scan.
     * INVISIBLE keeps their layout space.
     */
    private void hideProgressBars() {
        if (refreshProgressBar != null && refreshProgressBar.getVisibility() == View.VISIBLE) {
            refreshProgressBar.setVisibility(View.INVISIBLE);
        }

        if (clearCacheProgressBar != null && clearCacheProgressBar.getVisibility() == View.VISIBLE) {
            clearCacheProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.R;
    }
}
