/*
 * Base fragment that shows loaded items in a RecyclerView through a single MixedItemAdapter.
 * onCreateView inflates the layout, then finds the list and attaches its layout manager, divider
 * and animation. Subclasses then wire their views in setupViews, and an empty adapter is bound.
 * Each later load result is stamped with the item size as view type in postProcessData and
 * replaces the adapter's contents through bindAdapter. A failed load clears the items and shows
 * the empty placeholder built from getEmptyMessage.
 */
package app.ui.list;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.XAdapterItem;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.adapter.item.decorator.ItemDecorator;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;

import app.animation.ListAnimationHelper;
import app.decoration.DrawableSpacingDecoration;
import model.ListItem;
import app.library.fragment.BaseLibraryFragment;
import app.list.MixedItemAdapter;
import app.loader.LoadResult;
import app.theme.ThemeManager;

public class RecyclerListFragment extends BaseLibraryFragment {
    protected RecyclerView recyclerView;

    protected MixedItemAdapter adapter;
    /**
     * Copied from getItemSize when variables are initialized; subclasses override getItemSize to
     * supply the value, since this class's own getItemSize just returns the field.
     */
    protected int itemSize;

    @Override
    protected void initVars() {
        super.initVars();

        updateItemSize();
    }

    private void updateItemSize() {
        itemSize = getItemSize();
    }

    @Override
    protected void initViews() {
        recyclerView = findViewById(R.id.k1);

        // Layouts without this list view skip all list setup.
        if (recyclerView != null) {
            recyclerView.setLayoutManager(createLayoutManager());
            setupItemDecoration();
            ListAnimationHelper.setup(recyclerView, 0);
        }
    }

    @Override
    protected void setupViews() {
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

    }

    @Override
    protected void onDataLoaded(LoadResult result) {
        bindAdapter(result);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.E;
    }


    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    public void onReset() {
        super.onReset();

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected LoadResult postProcessData(LoadResult result) {
        if (result != null && result.hasData()) {
            // Every XAdapterItem gets the same view type; an item size of 70 makes each stamped
            // row view type 70.
            for (ListItem listItem : result.getItems()) {
                if (listItem instanceof XAdapterItem) {
                    ((XAdapterItem) listItem).setViewType(itemSize);
                }
            }
        }

        return result;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable
                             ViewGroup container,
                             @Nullable
                             Bundle savedInstanceState) {
        // The order matters: views are found before setupViews wires them, and the adapter is
        // bound last with no data, so the list starts empty.
        mRootView = inflater.inflate(getLayoutId(), container, false);

        initViews();
        setupViews();
        loadAdapter();

        return mRootView;
    }

    @Override
    public void onSongPlayed(int songIndex, Song song) {
        super.onSongPlayed(songIndex, song);

    }

    protected void loadAdapter() {
        bindAdapter(null);
    }

    @Override
    protected void onLoadFailed() {
        // Relies on bindAdapter having created the adapter, which onCreateView ensures through
        // loadAdapter.
        adapter.clearItems();
        adapter.ensureEmptyPlaceholder();
        adapter.notifyDataSetChanged();
    }

    protected void bindAdapter(LoadResult data) {
        // The adapter and its empty item are made only once and reused afterwards, so a new empty
        // message shows only if a subclass sets a new empty item itself.
        if (adapter == null) {
            adapter = new MixedItemAdapter();
            adapter.setListener(this);
            adapter.setEmptyItem(createEmptyItem(getEmptyMessage()));
        }

        // Contents are reset before each bind, so a result replaces the previous list instead of
        // appending to it.
        adapter.resetItems();

        if (data != null) {
            adapter.addItems(data.getItems());
        }

        // Attached only on the first bind; later binds change the same adapter's contents in
        // place.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
    }

    protected CharSequence getEmptyMessage() {
        return getString(R.string.P0);
    }

    protected XEmptyItem createEmptyItem(CharSequence text) {
        XEmptyItem emptyItem = new XEmptyItem(text);
        int spacing = getResources().getDimensionPixelSize(R.dimen.d);

        emptyItem.setDecorator(new ItemDecorator(spacing, spacing, spacing, spacing));

        return emptyItem;
    }

    protected void setupItemDecoration() {
        XTheme theme = ThemeManager.getInstance().getTheme();
        // No theme means no divider is added at all.
        if (theme == null)
            return;

        // Divider that fades out towards both ends
        int[] colors = new int[]{
                Color.TRANSPARENT,
                theme.getDividerColor(),
                Color.TRANSPARENT};

        GradientDrawable divider = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);

        DrawableSpacingDecoration decoration =
                new DrawableSpacingDecoration(divider, getResources().getDimensionPixelOffset(R.dimen.b));

        recyclerView.addItemDecoration(decoration);

    }

    protected RecyclerView.LayoutManager createLayoutManager() {
        return new LinearLayoutManager(getActivity());
    }

    public int getItemSize() {
        return itemSize;
    }

}
