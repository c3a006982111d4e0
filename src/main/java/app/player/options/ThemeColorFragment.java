/*
 * Lets the user pick a color theme from a three-column grid. After the activity is created, the
 * themes are loaded on a background task and each one becomes a grid item. Tapping an item sets
 * the status bar style for that theme, selects it, closes the dialog and logs the choice through
 * the activity.
 */
package app.player.options;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.item.theme.ThemeColorItem;
import com.jallevia.app.x.theme.XTheme;

import java.util.ArrayList;
import java.util.List;

import app.holder.AppViewHolder;
import app.holder.ThemeColorHolder;
import model.ListItem;
import app.list.MixedItemAdapter;
import app.theme.ThemeManager;
import app.util.AppFacade;

public class ThemeColorFragment extends BaseFragment2 implements AppViewHolder.HolderClickListener {

    private RecyclerView recyclerView;

    public ThemeColorFragment() {
    }

    /**
     * White themes get a light status bar and all others a dark one.
     */
    private void updateStatusBarStyle(int themeId) {
        if (ThemeColorItem.isWhiteTheme(themeId)) {
            AppFacade.setLightStatusBar(getActivity());
        } else {
            AppFacade.setDarkStatusBar(getActivity());
        }
    }

    /**
     * A fresh adapter is built on each call; with a null array, the grid gets an adapter with no
     * items.
     */
    private void showThemes(XTheme[] themes) {
        MixedItemAdapter adapter = new MixedItemAdapter();
        if (themes != null) {
            List<ListItem> list = new ArrayList<>();
            for (XTheme theme : themes) {
                list.add(new ThemeColorItem(theme));
            }
            adapter.replaceItems(list);
        }
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Non-null only while a load runs, so loadThemes starts at most one load at a time.
     */
    private AsyncTask<Void, Void, XTheme[]> loadTask;
    private void loadThemes() {
        if (loadTask != null) return;
        loadTask = new AsyncTask<Void, Void, XTheme[]>() {
            @Override protected XTheme[] doInBackground(Void... unused) {
                // Yields null when the fragment has no activity, and onPostExecute then shows
                // nothing.
                return getActivity() == null ? null : ThemeManager.getInstance().loadThemes(getActivity());
            }
            @Override protected void onPostExecute(XTheme[] themes) {
                // Cleared before the isAdded check, so a later loadThemes can start again even
                // when this result is dropped.
                loadTask = null;
                if (!isAdded()) return;
                if (themes != null) showThemes(themes);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getLayoutId() {
        return R.layout.k;
    }

    @Override
    protected void initViews() {
        super.initViews();
        recyclerView = findViewById(R.id.k1);
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 3));
        int padding = getResources().getDimensionPixelSize(R.dimen.g);
        recyclerView.setPadding(padding, padding, 0, 0);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme == null) return;
        // The title is looked up on each call rather than kept in a field.
        TextView titleView = findViewById(R.id.Y1);
        titleView.setTextColor(theme.getPrimaryTextColor());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadThemes();
    }

    /**
     * The status bar changes before the theme is selected and the dialog closes; the setting is
     * logged only when the activity is a BaseActivity.
     */
    @Override
    public void onHolderClicked(View view, AppViewHolder holder) {
        if (holder instanceof ThemeColorHolder) {
            ThemeColorItem colorItem = (ThemeColorItem) holder.getItem();
            updateStatusBarStyle(colorItem.getTheme().getId());
            selectTheme(colorItem.getTheme());
            dismissAllowingStateLoss();
            if (getActivity() instanceof BaseActivity && colorItem.getTheme() != null) {
                ((BaseActivity) getActivity()).logSavedSetting("theme_color", ThemeColorItem.getThemeName(colorItem.getTheme().getId()));
            }
        }
    }
}
