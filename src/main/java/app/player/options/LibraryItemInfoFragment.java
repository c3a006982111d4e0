/*
 * Shows a library item's name and a formatted block of its dates, song count and duration in a
 * themed dialog. onCreate reads the item from the fragment arguments, initViews finds the two text
 * views, and onActivityCreated, which runs after the views exist, fills them.
 */
package app.player.options;

import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.theme.XTheme;

import app.theme.ThemeManager;

public class LibraryItemInfoFragment extends BaseFragment2 {

    private TextView infoView;
    private LibraryItem libraryItem;
    private TextView titleView;

    /**
     * Does nothing when no item came in the arguments, which leaves the layout's own text. The
     * duration text is built from the application context.
     */
    private void bindItem() {
        if (libraryItem != null) {
            titleView.setText(libraryItem.getName());
            String dateAdded = libraryItem.getDateAddedText();
            String dateModified = libraryItem.getDateModifiedText();
            // The argument order is date added, date modified, song count, duration. It must match
            // the placeholders in R.string.E0.
            String text = getString(R.string.E0, dateAdded, dateModified,
                    libraryItem.getCount(), libraryItem.getDurationText(infoView.getContext().getApplicationContext()));
            infoView.setText(text);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.n;
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = findViewById(R.id.b2);
        infoView = findViewById(R.id.K1);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme == null) return;
        rootView.setBackgroundColor(theme.getDialogColor());
        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), titleView, infoView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindItem();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, or without the item key, libraryItem stays null and bindItem shows
        // nothing.
        Bundle bundle = getArguments();
        if (bundle != null) {
            libraryItem = bundle.getParcelable("com.jallevia.app.x.intent.data.library_item");
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
    }
}
