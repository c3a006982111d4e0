/*
 * Fills six EditTexts and a path TextView from the host dialog's song when the view is made, all
 * read-only at first. The host drives edits through InfoPage. startEditing unlocks the inputs.
 * saveChanges copies the trimmed text into the shared Song object and writes it through SongDao.
 * finishEditing locks the inputs and binds from the song again, which holds the new values only
 * after a successful save. Both binding and saving read the song through SongInfoHost.songOf, so
 * the fragment keeps no copy of its own.
 */
package info;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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
 * The song's details: title, artist, album, genre, year and track number, editable while the
 * host is in edit mode, and saved to the library. The file path is shown read-only.
 */
public class InfoFragment extends BaseFragment implements InfoPage {
    private EditText titleInput;
    private EditText artistInput;
    private EditText albumInput;
    private EditText genreInput;
    private EditText yearInput;
    private EditText trackInput;
    private TextView pathView;

    @Override
    public String getFragmentName() {
        return "InfoFragment";
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.info_page, container, false);
        titleInput = mRootView.findViewById(R.id.info_title);
        artistInput = mRootView.findViewById(R.id.info_artist);
        albumInput = mRootView.findViewById(R.id.info_album);
        genreInput = mRootView.findViewById(R.id.info_genre);
        yearInput = mRootView.findViewById(R.id.info_year);
        trackInput = mRootView.findViewById(R.id.info_track);
        pathView = mRootView.findViewById(R.id.info_path);
        bindSong();
        // Read-only until the host calls startEditing.
        setInputsEnabled(false);
        return mRootView;
    }

    private void bindSong() {
        Song song = SongInfoHost.songOf(this);
        // Outside a host dialog the fields stay empty.
        if (song == null) return;
        titleInput.setText(song.getTitle());
        artistInput.setText(song.getArtist());
        albumInput.setText(song.getAlbum());
        genreInput.setText(song.getGenre());
        yearInput.setText(song.getYear());
        trackInput.setText(song.getTrackNumber());
        pathView.setText(song.getSource());
    }

    private void setInputsEnabled(boolean enabled) {
        // The path view is left out, so it stays read-only even while editing.
        for (EditText input : new EditText[]{titleInput, artistInput, albumInput, genreInput, yearInput, trackInput}) {
            input.setEnabled(enabled);
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);
        if (theme == null) return;
        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(),
                titleInput, artistInput, albumInput, genreInput, yearInput, trackInput, pathView);
    }

    /**
     * An empty title is refused. The song keeps its old values when the library write fails.
     */
    @Override
    public boolean saveChanges() {
        Song song = SongInfoHost.songOf(this);
        SongDao dao = DatabaseManager.getInstance().getSongDao();
        // Trimming means a title of only spaces counts as empty and is refused.
        String title = titleInput.getText().toString().trim();
        if (song == null || dao == null || title.isEmpty()) {
            return false;
        }
        // Snapshots the current values so the song can be rolled back. The year is copied on its
        // own here and again in the rollback.
        Song old = new Song();
        old.copyMetadataFrom(song);
        old.setYear(song.getYear());
        song.setTitle(title);
        song.setArtist(artistInput.getText().toString().trim());
        song.setAlbum(albumInput.getText().toString().trim());
        song.setGenre(genreInput.getText().toString().trim());
        song.setYear(yearInput.getText().toString().trim());
        song.setTrackNumber(trackInput.getText().toString().trim());
        // A result of zero or less counts as a failed write. The in-memory song is restored so it
        // does not show values the library lacks.
        if (dao.saveSong(song) <= 0) {
            song.copyMetadataFrom(old);
            song.setYear(old.getYear());
            return false;
        }
        ((SongInfoHost) getParentFragment()).refreshTitle();
        return true;
    }

    @Override
    public void startEditing() {
        setInputsEnabled(true);
        // Focus goes to the title, the one field that must not be empty.
        titleInput.requestFocus();
    }

    /**
     * Unsaved input is dropped: the fields show the song again.
     */
    @Override
    public void finishEditing() {
        setInputsEnabled(false);
        bindSong();
        forceHideKeyBoard();
    }
}
