/*
 * Searches songs by the text typed into a search box and lists the matches. Each text change
 * stores the query, swaps in an empty item worded for that query and reloads, so the list follows
 * typing keystroke by keystroke. An empty query loads nothing and shows a prompt instead.
 * Selecting the fragment enables and focuses the box, and disabling search clears focus and
 * disables it. Scrolling the list or pressing the keyboard's search action hides the keyboard.
 */
package app.ui.list;

import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;

import java.util.List;

import app.db.DatabaseManager;
import app.db.SongDao;
import app.theme.ThemeManager;

public class SearchFragment2 extends SongListFragment {
    private String query;

    private EditText searchBox;

    @Override
    protected List<Song> loadItems() {
        // An empty or null query skips the database entirely.
        if (TextUtils.isEmpty(query)) {
            return null;
        }

        SongDao dao = DatabaseManager.getInstance().getSongDao();
        return dao != null ? dao.searchSongs(query) : null;
    }

    @Override
    protected CharSequence getEmptyMessage() {
        if (TextUtils.isEmpty(query)) {
            return getString(R.string.e1);
        }

        // The query is escaped before it goes into the HTML-formatted string, so it shows as typed.
        return Html.fromHtml(getString(R.string.U0, TextUtils.htmlEncode(query)));
    }

    @Override
    public void disableSearch() {
        super.disableSearch();
        // Passing true disables the box; the keyboard is not hidden explicitly.
        clearSearchFocus(true);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.N;
    }

    @Override
    public void onSelected() {
        super.onSelected();
        focusSearch();
    }

    @Override
    protected void initViews() {
        super.initViews();

        searchBox = findViewById(R.id.w);
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The query is stored first because both the empty message and the load below read
                // it.
                query = searchBox.getText().toString();
                // The base adapter keeps the empty item it was created with, so it is rebuilt here
                // whenever the query changes its wording.
                adapter.setEmptyItem(createEmptyItem(getEmptyMessage()));

                loadData();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    forceHideKeyBoard();
                }

                // Returning false leaves the action unconsumed, so the editor's default handling
                // still runs after the keyboard is hidden.
                return false;
            }
        });
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // Any scroll state change, including the list coming to rest, drops focus and
                // hides the keyboard but leaves the box enabled.
                clearSearchFocus(false);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        // Without a theme the search box keeps its current colors.
        if (theme == null) {
            return;
        }


        ThemeManager.getInstance().setBackgroundColor(theme.getBackgroundColor(), searchBox);
        ThemeManager.getInstance().setTextColor(theme.getTextUsedWithPrimaryColor(), searchBox);
    }

    // Clears focus; true also disables the search box, false only hides the keyboard
    private void clearSearchFocus(boolean disable) {
        searchBox.clearFocus();

        if (disable) {
            searchBox.setEnabled(false);
        } else {
            forceHideKeyBoard();
        }
    }

    private void focusSearch() {
        // Enabled before requesting focus, so a box disabled by clearSearchFocus(true) becomes
        // usable again.
        searchBox.setEnabled(true);
        searchBox.requestFocus();
    }
}
