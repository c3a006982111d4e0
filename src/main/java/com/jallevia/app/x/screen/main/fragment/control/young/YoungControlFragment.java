/*
 * Shows the song list as a vertical RecyclerView inside a player control screen and keeps it in
 * step with playback callbacks from the base fragment. initViews builds the adapter from
 * SongManager items, adds a fading divider and scrolls to the current song. Later now-playing
 * changes rebuild all items, while song-prepared and song-updated events rebind only the affected
 * rows. Adapter positions are treated as SongManager song indices, so scrolling and single-row
 * refreshes both rely on the list order matching that index. Tapping a song row starts playback
 * through the base class.
 */
package com.jallevia.app.x.screen.main.fragment.control.young;

import app.animation.ListAnimationHelper;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import androidx.annotation.Keep;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.holder.AppViewHolder;
import app.holder.SongHolder;
import app.list.MixedItemAdapter;
import app.theme.ThemeManager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.screen.PlayerActivity;
import com.jallevia.app.x.screen.main.fragment.control.BasePlayerControlFragment;
import com.jallevia.app.x.theme.XTheme;

import app.decoration.DrawableSpacingDecoration;

@Keep
public class YoungControlFragment extends BasePlayerControlFragment implements AppViewHolder.HolderClickListener {

    /**
     * Both view fields stay null until initViews runs, which is why refreshList and
     * scrollToPlayingIndex check them first.
     */
    private RecyclerView mRecyclerView;

    private MixedItemAdapter mAdapter;

    @Override
    protected int getLayoutId() {
        return R.layout.I;
    }

    @Override
    public int getModuleId() {
        return 200;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mRecyclerView = findViewById(R.id.k1);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new MixedItemAdapter();
        mAdapter.setListener(this);
        mAdapter.replaceItems(SongManager.getInstance().wrapSongItems(5));
        // The decoration is added before the adapter is attached, and it is skipped entirely when
        // no theme is available.
        setupItemDecoration();
        mRecyclerView.setAdapter(mAdapter);
        // Starts the list at the current song index, using that index directly as an adapter
        // position.
        mRecyclerView.getLayoutManager().scrollToPosition(SongManager.getInstance().getCurrentSongIndex());

        if (getActivity() instanceof PlayerActivity) {
            ((PlayerActivity) getActivity()).setFabVisible(true);
        }
        ListAnimationHelper.setup(mRecyclerView, 0);

        findViewById(R.id.ib_open_quick_setting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openQuickSetting();
            }
        });
    }

    @Override
    public boolean onHandleQuickSettingCommand(int id) {
        return false;
    }

    @Override
    public void onHolderClicked(View view, AppViewHolder holder) {
        if (holder instanceof SongHolder) {
            // Passes the tapped row's adapter position and the opposite of the current playing
            // state to the base play method.
            play(holder.getAdapterPosition(), !isPlaying());
        }
    }

    @Override
    public void onNowPlayingChanged() {
        super.onNowPlayingChanged();
        refreshList();
    }

    @Override
    public void onNowPlayingReset() {
        super.onNowPlayingReset();
        refreshList();
    }

    @Override
    public void onSongPrepared(int songIndex, Song song, int position) {
        super.onSongPrepared(songIndex, song, position);

        // Refresh the visible items plus the one just above and below them
        int visibleChildCount = mRecyclerView.getChildCount();
        int firstAdapterPosition = -1;
        int lastAdapterPosition = -1;
        // Example: if the children show positions 4 to 8, rows 4 through 8 are rebound, then 3,
        // then 9 if it is within the item count. With a single visible child, only the row above
        // is added, because index 0 takes the first branch and never the else branch.
        for (int i = 0; i < visibleChildCount; i++) {
            View child = mRecyclerView.getChildAt(i);
            int adapterPosition = mRecyclerView.getChildAdapterPosition(child);
            mAdapter.notifyItemChanged(adapterPosition);

            if (i == 0) {
                firstAdapterPosition = adapterPosition - 1;
            }else if ((i == visibleChildCount - 1)) {
                lastAdapterPosition = adapterPosition + 1;
            }
        }

        // When the first visible position is 0 this value is -1, so no row above is refreshed.
        if (firstAdapterPosition != -1) {
            mAdapter.notifyItemChanged(firstAdapterPosition);
        }

        if ((lastAdapterPosition != -1) && (lastAdapterPosition <= mAdapter.getItemCount() - 1)) {
            mAdapter.notifyItemChanged(lastAdapterPosition);
        }

        scrollToPlayingIndex();
    }

    @Override
    public void onSongUpdated(Song song) {
        super.onSongUpdated(song);
        if (song == null) {
            return;
        }

        // The song's SongManager index is used as its adapter position, so -1 or an index past the
        // list end refreshes nothing.
        int position = SongManager.getInstance().findSongIndexById(song.getId());
        if (position >= 0 && position <= mAdapter.getItemCount() - 1) {
            mAdapter.notifyItemChanged(position);
        }
    }

    protected void setupItemDecoration() {
        XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme == null) {
            return;
        }

        // Transparent ends around the theme divider color make each divider fade out toward both
        // sides.
        int[] colors = {Color.TRANSPARENT,
                theme.getDividerColor(),
                Color.TRANSPARENT};
        GradientDrawable dividerDrawable = new GradientDrawable(
                GradientDrawable.Orientation.LEFT_RIGHT, colors);
        mRecyclerView.addItemDecoration(new DrawableSpacingDecoration(dividerDrawable,
                getResources().getDimensionPixelOffset(R.dimen.b)));
    }

    private void refreshList() {
        if (mRecyclerView == null || mAdapter == null) {
            return;
        }

        // Unlike onSongPrepared, this replaces every item from SongManager and then scrolls back
        // to the current song.
        mAdapter.replaceItems(SongManager.getInstance().wrapSongItems(5));
        scrollToPlayingIndex();
    }

    private void scrollToPlayingIndex() {
        if (mRecyclerView == null) {
            return;
        }

        mRecyclerView.getLayoutManager().scrollToPosition(SongManager.getInstance().getCurrentSongIndex());
    }

    @Override
    protected boolean useSolidBackground() {
        return true;
    }
}
