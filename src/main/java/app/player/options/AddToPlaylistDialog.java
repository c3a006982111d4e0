/*
 * Reads its library item and the clear flag from the arguments in onCreate and builds its views
 * through the base's initViews and setupViews. Both database jobs run in AsyncTasks on the shared
 * thread pool. playlists is replaced only on the main thread after a load, and list rows map to it
 * by index. A created playlist triggers a reload first and is then passed on to an optional outer
 * listener.
 */
package app.player.options;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.item.library.ILibraryItem;
import com.jallevia.app.x.item.library.Playlist;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;

import java.util.ArrayList;
import java.util.List;

import app.db.DatabaseManager;
import app.db.PlaylistDao;
import app.theme.ThemeManager;
import model.ContentCounts;

/**
 * Lists the playlists. Picking one adds the songs of the item passed in the arguments to it, off
 * the main thread; with "clear_old_data" the playlist is emptied first. The new-playlist row opens
 * PlaylistCreateFragment and the list is reloaded once a playlist was created.
 */
public class AddToPlaylistDialog extends BaseFragment2 implements PlaylistCreatedListener {

    private ILibraryItem item;
    private boolean clearOldData;
    /**
     * Starts empty rather than null. Each load replaces it whole, keeping row i equal to
     * playlists.get(i).
     */
    private List<Playlist> playlists = new ArrayList<>();
    private ListView listView;
    private TextView titleView;
    private TextView newPlaylistView;
    /**
     * Optional; it is told only after this dialog has reloaded its own list.
     */
    private PlaylistCreatedListener playlistCreatedListener;

    public void setPlaylistCreatedListener(PlaylistCreatedListener listener) {
        this.playlistCreatedListener = listener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            item = bundle.getParcelable("com.jallevia.app.x.intent.data.library_item");
            // Defaults to false, so songs are appended unless the caller asks for a replace.
            clearOldData = bundle.getBoolean("clear_old_data", false);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.add_to_playlist;
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = findViewById(R.id.add_to_playlist_title);
        newPlaylistView = findViewById(R.id.add_to_playlist_new);
        listView = findViewById(R.id.add_to_playlist_list);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        // A null theme leaves the default colours.
        if (theme == null) return;
        rootView.setBackgroundColor(theme.getDialogColor());
        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), titleView, newPlaylistView);
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        newPlaylistView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlaylistCreateFragment fragment = new PlaylistCreateFragment();
                // This dialog hears about the creation first so it can reload before passing it
                // on.
                fragment.setListener(AddToPlaylistDialog.this);
                fragment.show(getChildFragmentManager(), "CreatePlaylistDialog");
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes playlists directly, which works because the adapter's names
                // were built in the same order.
                addSongs(playlists.get(position));
            }
        });
        // Runs after the listeners are set; the list stays empty until the background query
        // returns.
        loadPlaylists();
    }

    @Override
    public void onPlaylistCreated() {
        loadPlaylists();
        if (playlistCreatedListener != null) {
            playlistCreatedListener.onPlaylistCreated();
        }
    }

    @SuppressLint("StaticFieldLeak")
    private void loadPlaylists() {
        new AsyncTask<Void, Void, List<Playlist>>() {
            @Override
            protected List<Playlist> doInBackground(Void... voids) {
                PlaylistDao dao = DatabaseManager.getInstance().getPlaylistDao();
                // A missing DAO gives null, which onPostExecute shows as an empty list.
                return dao != null ? dao.getAll() : null;
            }

            @Override
            protected void onPostExecute(List<Playlist> result) {
                // The dialog may have been dismissed while the query ran; touching listView or
                // getContext then would act on a detached fragment.
                if (!isAdded()) return;
                playlists = result != null ? result : new ArrayList<Playlist>();
                List<String> names = new ArrayList<>();
                for (Playlist playlist : playlists) {
                    names.add(playlist.getName());
                }
                listView.setAdapter(new ArrayAdapter<>(getContext(), R.layout.add_to_playlist_row, names));
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The message says how many songs went in and how many were there already; a failed add (no
     * songs, or the playlist is gone) says so.
     */
    @SuppressLint("StaticFieldLeak")
    private void addSongs(final Playlist playlist) {
        // Without an item there is nothing to add, so the dialog just closes.
        if (item == null) {
            dismissAllowingStateLoss();
            return;
        }
        // Application context, because this method dismisses the dialog before the task finishes.
        final Context context = requireContext().getApplicationContext();
        // Taken now for the same reason; the message is shown only if the activity still exists.
        final BaseActivity activity = getActivity() instanceof BaseActivity ? (BaseActivity) getActivity() : null;
        new AsyncTask<Void, Void, ContentCounts>() {
            @Override
            protected ContentCounts doInBackground(Void... voids) {
                PlaylistDao dao = DatabaseManager.getInstance().getPlaylistDao();
                List<? extends Song> songs = item.toList();
                // Null here becomes the failure message. An empty item adds nothing and does not
                // empty the playlist even with clear_old_data.
                if (dao == null || songs == null || songs.isEmpty()) {
                    return null;
                }
                if (clearOldData) {
                    // Emptied before adding, so the songs replace the playlist's old ones instead
                    // of being appended.
                    dao.removeAllSongs(playlist);
                }
                return dao.addSongs(songs, playlist);
            }

            @Override
            protected void onPostExecute(ContentCounts counts) {
                if (activity != null && !activity.isDestroyed()) {
                    activity.showMessage(counts != null
                            ? String.valueOf(item.getDescriptionFor(context, counts, playlist))
                            : context.getString(R.string.add_to_playlist_failed, playlist.getName()));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Closes without waiting for the task; the result appears later as a message in the
        // activity.
        dismissAllowingStateLoss();
    }
}
