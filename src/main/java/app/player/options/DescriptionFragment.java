/*
 * Shows a title and a subtitle in a dialog fragment: callers store the text with setTitle and
 * setSubtitle, and initViews copies it into the two text views once the layout is found. The title
 * row is hidden when its text is null or empty, and both rows take the theme's primary text color.
 */
package app.player.options;

import android.view.View;
import android.widget.TextView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.theme.XTheme;

import app.theme.ThemeManager;

public class DescriptionFragment extends BaseFragment2 {

    private TextView subtitleView;
    private TextView titleView;
    private CharSequence title;
    private CharSequence subtitle;

    public DescriptionFragment() {
    }

    private void updateSubtitle() {
        subtitleView.setText(subtitle);
    }

    private void updateTitle() {
        titleView.setText(title);
        if (title == null || title.length() <= 0) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setVisibility(View.VISIBLE);
        }
    }

    private void refreshViews() {
        updateTitle();
        updateSubtitle();
    }

    @Override
    public int getLayoutId() {
        return R.layout.m;
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView = findViewById(R.id.F2);
        subtitleView = findViewById(R.id.K1);
        refreshViews();
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme == null) return;
        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(),
                titleView, subtitleView);
    }

    /**
     * Only stores the text; it reaches the screen when initViews runs refreshViews, so it must be
     * called before the view is built.
     */
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setSubtitle(CharSequence subtitle) {
        this.subtitle = subtitle;
    }
}
