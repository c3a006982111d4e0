/*
 * Loads the lyrics off the main thread once the view is made, and keeps the last stored text in
 * the lyrics field. That field is what finishEditing puts back. saveChanges writes the raw input
 * and updates the field only on success, so finishing after a failed save shows the earlier lyrics
 * again.
 */
package info;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.theme.ThemeManager;

/**
 * The song's lyrics as kept in the library (SongDao.getLyrics), editable while the host is in
 * edit mode and saved with SongDao.saveLyrics.
 */
public class LyricsFragment extends BaseFragment implements InfoPage {
    private EditText lyricsInput;
    private String lyrics;

    @Override
    public String getFragmentName() {
        return "LyricsFragment";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.lyrics_page, container, false);
        lyricsInput = mRootView.findViewById(R.id.lyrics_text);
        // Disabled until startEditing.
        lyricsInput.setEnabled(false);
        loadLyrics();
        return mRootView;
    }

    @SuppressLint("StaticFieldLeak")
    private void loadLyrics() {
        final Song song = SongInfoHost.songOf(this);
        // Without a host nothing loads, and lyrics stays null.
        if (song == null) return;
        // The database read runs on the thread-pool executor. onPostExecute then fills in the text
        // on the main thread.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                SongDao dao = DatabaseManager.getInstance().getSongDao();
                return dao != null ? dao.getLyrics(song.getId()) : null;
            }

            @Override
            protected void onPostExecute(String result) {
                // Kept as the value to restore when editing ends without a save.
                lyrics = result;
                if (lyricsInput != null) {
                    lyricsInput.setText(result);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme == null) return;
        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), lyricsInput);
    }

    @Override
    public boolean saveChanges() {
        Song song = SongInfoHost.songOf(this);
        SongDao dao = DatabaseManager.getInstance().getSongDao();
        // Not trimmed: blank lines and surrounding spaces are saved as typed, and empty text is
        // passed on as well.
        String text = lyricsInput.getText().toString();
        // The checks short-circuit, so saveLyrics runs only when a song and a DAO exist. A false
        // result counts as failure.
        if (song == null || dao == null || !dao.saveLyrics(song.getId(), text)) {
            return false;
        }
        // Updated only after the write succeeds, so the restore value always matches what was last
        // saved here.
        lyrics = text;
        return true;
    }

    @Override
    public void startEditing() {
        lyricsInput.setEnabled(true);
        lyricsInput.requestFocus();
    }

    /**
     * Unsaved input is dropped: the field shows the stored lyrics again.
     */
    @Override
    public void finishEditing() {
        lyricsInput.setEnabled(false);
        lyricsInput.setText(lyrics);
        forceHideKeyBoard();
    }
}
