/*
 * Base fragment for library lists that loads a LoadResult on a thread pool and routes popup action
 * clicks to overridable hooks. In onActivityCreated, initVars runs first, then loadIfNeeded, which
 * starts a load unless shouldLoadData returns false. Each load calls loadInBackground and then
 * postProcessData on a worker thread. Back on the main thread, the result is stored in data and
 * passed to onDataLoaded, or to onLoadFailed when it is null or has no data. A new load cancels
 * any task still running, and onDestroy cancels the current one. onCreate reads libraryItem from
 * the fragment arguments.
 */
package app.library.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.item.library.LibraryItem;
import com.jallevia.app.x.screen.library.DetailListTypeActivity;

import java.util.List;

import app.holder.AppViewHolder;

import action.ActionItem;
import action.ActionItemClickListener;

import app.player.options.PlaylistCreatedListener;

import app.loader.LoadResult;

/**
 * Base for library list fragments. It loads a LoadResult off the main thread once the
 * activity exists, and routes popup action clicks by id to overridable onActionN hooks.
 */
public class BaseLibraryFragment extends BasePlayerFragment
    implements AppViewHolder.HolderClickListener, ActionItemClickListener, PlaylistCreatedListener {

    /**
     * Written by setPageIndex and read back through getPageIndex2; it stays 0 until a caller sets
     * it.
     */
    private int pageIndex;
    /**
     * Holds the last result delivered while the fragment was added, even one that onLoadResult
     * then treats as a failure; it is null before the first delivery.
     */
    protected LoadResult data;
    /**
     * Null when the fragment has no arguments or the arguments lack the library item key.
     */
    protected LibraryItem libraryItem;

    public String getFragmentName() {
        return null;
    }

    protected int getLayoutId() {
        return 0;
    }

    /**
     * Runs just before loadIfNeeded in onActivityCreated, so a subclass override can prepare
     * fields that the load will read.
     */
    protected void initVars() {
        setPageIndex(getPageIndex2());
    }

    protected void initViews() {
    }

    /**
     * Returning false only skips the automatic load on activity creation; onRefresh still calls
     * loadData directly.
     */
    protected boolean shouldLoadData() {
        return true;
    }

    /**
     * The load in flight; it is cleared only after a result is delivered while the fragment is
     * added.
     */
    private AsyncTask<Void, Void, LoadResult> loadTask;

    public void onDataChanged() {
    }

    /**
     * Runs on a pool thread, so overrides must not touch views; returning null ends in
     * onLoadFailed.
     */
    protected LoadResult loadInBackground() {
        return null;
    }

    protected void onDataLoaded(LoadResult data) {
    }

    /**
     * Runs on the same worker thread right after loadInBackground and may be handed null.
     */
    protected LoadResult postProcessData(LoadResult data) {
        return data;
    }

    protected void onLoadFailed() {

    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public void onReset() {
    }

    /**
     * Reloads whatever shouldLoadData returns.
     */
    public void onRefresh() {
        loadData();
    }

    // Called when the page's tab is left; pages with a search box disable it.
    public void disableSearch() {
    }

    public int getPageIndex2() {
        return pageIndex;
    }

    @Override
    public void onPlaylistCreated() {
    }

    @Override
    public void onActionItemClicked(int position, ActionItem actionItem) {
        // A null item is ignored rather than dispatched.
        if (actionItem == null) {
            return;
        }

        // Ids without a case, such as 5 or 12, fall through and do nothing.
        switch (actionItem.getId()) {
            case 1:
                onAction1(position);
                break;
            case 2:
                onAction2(position);
                break;
            case 3:
                onAction3(position);
                break;
            case 4:
                onAction4(position);
                break;
            case 10:
                onAction10(position);
                break;
            case 11:
                onAction11(position);
                break;
            case 20:
                onAction20(position);
                break;
            case 21:
                onAction21(position);
                break;
            case 22:
                onAction22(position);
                break;
            case 30:
                onAction30(position);
                break;
            case 40:
                onAction40(position);
                break;
            case 50:
                onAction50(position);
                break;
            case 60:
                onAction60(position);
                break;

        }
    }

    protected void onAction1(int position) {
    }

    protected void onAction2(int position) {
    }

    protected void onAction3(int position) {
    }

    protected void onAction4(int position) {
    }

    protected void onAction10(int position) {
    }

    protected void onAction11(int position) {
    }

    protected void onAction20(int position) {
    }

    protected void onAction21(int position) {
    }

    protected void onAction22(int position) {
    }

    protected void onAction30(int position) {
    }

    protected void onAction40(int position) {
    }

    protected void onAction50(int position) {

    }

    protected void onAction60(int position) {

    }

    @Override
    protected void setupViews() {
    }

    protected void startDetailActivity(LibraryItem libraryItem, Bundle options) {
        Intent intent = new Intent(getActivity(), DetailListTypeActivity.class);
        intent.putExtra("com.jallevia.app.x.intent.data.library_item", libraryItem);
        // Without a shared element transition the detail screen binds only when asked to reload.
        intent.putExtra("com.jallevia.app.x.intent.data.extras_boolean", options == null);
        // Request code 100 marks this launch for result handling, and options carries any
        // transition bundle.
        getActivity().startActivityForResult(intent, 100, options);
    }

    public void showActionMenu(View view, List<ActionItem> actionItems, int startPosition, ActionItemClickListener clickListener) {
        // Nothing is shown when the host activity is not a BasePlayerActivity.
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).showActionMenu(view, actionItems, startPosition, clickListener);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        initVars();

        loadIfNeeded();
    }

    protected void loadIfNeeded() {
        if (shouldLoadData()) {
            loadData();
        }
    }

    protected void loadData() {
        // Cancelling the earlier task keeps a stale result from replacing a newer one, because a
        // cancelled AsyncTask delivers to onCancelled instead of onPostExecute.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }

        loadTask = new AsyncTask<Void, Void, LoadResult>() {
            @Override
            protected LoadResult doInBackground(Void... voids) {
                LoadResult items = loadInBackground();
                items = postProcessData(items);

                return items;
            }

            @Override
            protected void onPostExecute(LoadResult items) {
                // Once the fragment is detached the result is dropped, leaving data unchanged.
                if (!isAdded()) {
                    return;
                }

                // data is assigned before onLoadResult runs, so hooks can read this.data as well
                // as the argument.
                data = items;
                onLoadResult(items);

                loadTask = null;
            }
        };

        // The thread pool executor lets this load run alongside other AsyncTasks instead of
        // waiting in the serial default queue.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    protected void onLoadResult(LoadResult result) {
        // For example, a null result and a result whose hasData is false both go to onLoadFailed,
        // and onDataLoaded never runs for them.
        if (result == null || !result.hasData()) {
            onLoadFailed();
            return;
        }

        onDataLoaded(result);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            libraryItem = args.getParcelable("com.jallevia.app.x.intent.data.library_item");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancelling here stops onPostExecute from running on a destroyed fragment.
        if (loadTask != null) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onHolderClicked(View view, AppViewHolder holder) {

    }
}
