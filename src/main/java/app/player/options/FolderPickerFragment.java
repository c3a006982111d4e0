/*
 * Lets the user choose the folders the storage scanner reads, shown as a tree of folder rows in
 * one flat list. initVars builds the root rows and marks them checked or partly checked from the
 * saved folders. Rows gain children on demand: these are listed from disk on a background task and
 * inserted into the adapter next to their parent. Each check change is pushed up the parent chain,
 * and confirm walks the whole loaded tree, keeps the topmost checked folders and saves them on a
 * background thread before closing.
 */
package app.player.options;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.item.extra.FolderItem;
import com.jallevia.app.x.theme.XTheme;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.holder.AppViewHolder;
import app.holder.FolderHolder;
import model.ListItem;
import app.list.MixedItemAdapter;
import app.settings.AppSettings;
import app.settings.StorageScanner;
import app.theme.ThemeManager;
import app.util.CommonUtils;
import app.util.StorageUtils;

public class FolderPickerFragment extends BaseFragment2 implements AppViewHolder.HolderClickListener {

    private MixedItemAdapter adapter;
    private View confirmButton;
    private List<FolderItem> folders;
    private RecyclerView recyclerView;

    /**
     * Gains each folder whose children are inserted; collapsing a folder does not remove it.
     */
    private Set<FolderItem> expandedFolders;

    public interface FolderPickerCallback {
    }

    public FolderPickerFragment() {
        expandedFolders = new HashSet<>();
    }

    /**
     * Stores the children on the folder, redraws its row and inserts the children into the adapter
     * relative to the folder's current index.
     */
    private void expandFolder(FolderItem folderItem, List<FolderItem> items) {
        folderItem.setSubFolders(items);
        expandedFolders.add(folderItem);
        adapter.refreshItem(folderItem);
        adapter.insertItems(items, adapter.indexOfItem(folderItem));
    }

    /**
     * A folder that is still listing ignores taps. Children are read from disk only while none are
     * loaded; after that, a tap switches between inserting the loaded children and removing them.
     */
    private void toggleFolder(FolderItem folderItem) {
        if (folderItem.isLoading()) return;
        if (!CommonUtils.isNotEmpty(folderItem.getSubFolders())) {
            loadChildren(folderItem);
        } else {
            boolean expanded = folderItem.isExpanded();
            folderItem.setExpanded(!expanded);
            if (expanded) collapseFolder(folderItem);
            else expandFolder(folderItem, folderItem.getSubFolders());
        }
    }

    /**
     * Searches the given rows and, recursively, all loaded children, open or closed, for any fully
     * checked folder.
     */
    private boolean hasSelectedFolder(List<? extends ListItem> items) {
        if (CommonUtils.isNotEmpty(items)) {
            for (ListItem item : items) {
                if (item instanceof FolderItem) {
                    FolderItem folderItem = (FolderItem) item;
                    if (folderItem.isAllSelected()) return true;
                    if (hasSelectedFolder(folderItem.getSubFolders())) return true;
                }
            }
        }
        return false;
    }

    /**
     * Runs on a background thread. Returns null when the folder can't be read and an empty list
     * when it has no subdirectories; plain files are skipped. Each child gets the parent's depth
     * plus one, so a child of a depth-2 folder has depth 3, and it is expandable only if it has
     * subdirectories itself.
     */
    private List<FolderItem> listSubFolders(FolderItem folderItem) {
        File folder = new File(folderItem.getPath());
        if (!folder.canRead()) return null;
        List<FolderItem> itemList = new ArrayList<>();
        File[] files = folder.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });
        List<FolderItem> baseFolders = AppSettings.getInstance().getStorageScanner().getFolders();
        if (files != null && files.length > 0) {
            for (File file : files) {
                FolderItem item = new FolderItem();
                item.setParent(folderItem);
                item.setPath(file.getAbsolutePath());
                item.setName(file.getName());
                item.setExpandable(StorageUtils.hasSubDirectories(file));
                item.setDepth(folderItem.getDepth() + 1);
                // A child starts checked when its checked parent's isChildFolder(item) holds, or
                // when it is itself one of the saved folders.
                boolean check = (folderItem.isAllSelected() && folderItem.isChildFolder(item)) ||
                        (CommonUtils.isNotEmpty(baseFolders) && baseFolders.contains(item));
                item.setAllSelected(check);
                item.checkPartial(baseFolders);
                itemList.add(item);
            }
        }
        return itemList;
    }

    /**
     * Walks up to the root: for /a/b/c it updates and redraws /a/b, then /a, so each ancestor's
     * row reflects the change below it.
     */
    private void refreshParents(FolderItem folderItem) {
        if (folderItem.getParent() != null) {
            folderItem.getParent().updateSelection();
            adapter.refreshItem(folderItem.getParent());
            refreshParents(folderItem.getParent());
        }
    }

    /**
     * Removes descendants depth first, so grandchild rows leave the adapter before their parent's
     * children do, and each removed folder is marked closed. Loaded children stay on the folders,
     * so reopening a folder needs no new listing.
     */
    private void collapseFolder(FolderItem folderItem) {
        if (CommonUtils.isNotEmpty(folderItem.getSubFolders())) {
            for (FolderItem child : folderItem.getSubFolders()) {
                collapseFolder(child);
            }
        }
        adapter.removeItems(folderItem.getSubFolders());
        folderItem.setExpanded(false);
        adapter.refreshItem(folderItem);
    }

    /**
     * The confirm button was disabled on click. It is enabled again when nothing is checked, or
     * after a successful save just before dismissing. saveSync runs on the worker thread and is
     * skipped if the fragment was removed in the meantime.
     */
    private void saveFolders() {
        if (!hasSelectedFolder(adapter.getItemList())) {
            showPinnedSnackBar(getString(R.string.K0));
            confirmButton.setEnabled(true);
        } else {
            new AsyncTask<Void, Void, Boolean>() {
                @Override protected Boolean doInBackground(Void... unused) {
                    List<FolderItem> parents = new ArrayList<>();
                    // The whole tree is walked, so a folder checked inside a closed folder is kept.
                    collectChecked(folders, parents);
                    AppSettings.getInstance().getStorageScanner().setFolders(parents);
                    if (FolderPickerFragment.this.isAdded())
                        AppSettings.getInstance().saveSync(FolderPickerFragment.this.getContext());
                    return Boolean.TRUE;
                }
                @Override protected void onPostExecute(Boolean success) {
                    if (!FolderPickerFragment.this.isAdded()) return;
                    if (success) {
                        FolderPickerFragment.this.confirmButton.setEnabled(true);
                        FolderPickerFragment.this.dismissAllowingStateLoss();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Adds the topmost checked folders: a checked folder is kept and its children skipped, e.g. /a
     * kept and /a/b skipped; an unchecked folder's loaded children are looked at, open or closed.
     */
    private void collectChecked(List<FolderItem> items, List<FolderItem> parents) {
        if (!CommonUtils.isNotEmpty(items)) return;
        for (FolderItem item : items) {
            if (item.isAllSelected()) parents.add(item);
            else collectChecked(item.getSubFolders(), parents);
        }
    }

    /**
     * Sets the folder and every loaded descendant to the same state and redraws each row, then
     * calls updateSelection on the folder once its children are set. Unloaded children are
     * untouched; listSubFolders later derives their state from a checked parent.
     */
    private void setSubtreeChecked(FolderItem folderItem, boolean checked) {
        folderItem.setAllSelected(checked);
        adapter.refreshItem(folderItem);
        if (CommonUtils.isNotEmpty(folderItem.getSubFolders())) {
            for (FolderItem child : folderItem.getSubFolders()) {
                child.setAllSelected(checked);
                adapter.refreshItem(child);
                if (CommonUtils.isNotEmpty(child.getSubFolders())) {
                    setSubtreeChecked(child, checked);
                }
            }
            folderItem.updateSelection();
        }
    }

    /**
     * Flips a single folder without touching its children, then refreshes its ancestors.
     */
    private void toggleCheck(FolderItem folderItem) {
        folderItem.setAllSelected(!folderItem.isAllSelected());
        adapter.refreshItem(folderItem);
        refreshParents(folderItem);
    }

    /**
     * Only the latest listing is kept: starting another one cancels the one before, if it is still
     * running.
     */
    private AsyncTask<Void, Void, List<FolderItem>> loadTask;
    private void loadChildren(final FolderItem folderItem) {
        if (folderItem == null) return;
        if (loadTask != null && !loadTask.isCancelled()) loadTask.cancel(true);
        loadTask = new AsyncTask<Void, Void, List<FolderItem>>() {
            @Override protected List<FolderItem> doInBackground(Void... unused) {
                return FolderPickerFragment.this.listSubFolders(folderItem);
            }
            @Override protected void onPostExecute(List<FolderItem> children) {
                if (!FolderPickerFragment.this.isAdded()) return;
                folderItem.setLoading(false);
                folderItem.setSubFolders(children);
                // Children are stored even when the parent's row is closed, but they are inserted
                // only when there is no parent or the parent is open.
                if (folderItem.getParent() != null && !folderItem.getParent().isExpanded()) return;
                // An empty listing leaves the folder marked closed.
                folderItem.setExpanded(CommonUtils.isNotEmpty(children));
                FolderPickerFragment.this.expandFolder(folderItem, children);
            }
            // Marks the row as loading before the worker starts, so toggleFolder ignores further
            // taps until the listing ends.
            @Override protected void onPreExecute() {
                folderItem.setLoading(true);
                FolderPickerFragment.this.adapter.refreshItem(folderItem);
            }
            // A listing cancelled by a newer one clears its flag, so a later tap lists again.
            @Override protected void onCancelled() {
                folderItem.setLoading(false);
                FolderPickerFragment.this.adapter.refreshItem(folderItem);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public int getLayoutId() {
        return R.layout.o;
    }

    /**
     * Dismisses when there is no scanner. Otherwise each root is compared with the saved folders:
     * an equal path checks the root, and a saved path below it marks it partly checked, e.g. root
     * /s with saved /s/Music. The added separator keeps /s from matching /s2/Music. The first
     * match ends the search for that root, and with nothing saved every root starts checked.
     */
    @Override
    protected void initVars() {
        super.initVars();
        StorageScanner scanner = AppSettings.getInstance().getStorageScanner();
        if (scanner == null) {
            dismissAllowingStateLoss();
            return;
        }
        folders = new ArrayList<>();
        List<FolderItem> saved = scanner.getFolders();
        boolean hasSaved = CommonUtils.isNotEmpty(saved);
        List<FolderItem> roots = scanner.buildFolderList();
        if (CommonUtils.isNotEmpty(roots)) {
            for (FolderItem item : roots) {
                if (hasSaved) {
                    for (FolderItem mapped : saved) {
                        if (mapped.getPath().equals(item.getPath())) {
                            item.setAllSelected(true);
                            break;
                        } else if (mapped.getPath().startsWith(item.getPath() + File.separator)) {
                            item.setPartiallySelected(true);
                            break;
                        }
                    }
                } else {
                    item.setAllSelected(true);
                }
            }
        }
        folders.addAll(roots);
    }

    /**
     * Change animations are off, so redrawing a row after a check toggle updates it in place. The
     * empty item is shown when there are no roots.
     */
    @Override
    protected void initViews() {
        super.initViews();
        confirmButton = findViewById(R.id.K);
        recyclerView = findViewById(R.id.k1);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        DefaultItemAnimator animator = new DefaultItemAnimator();
        animator.setSupportsChangeAnimations(false);
        recyclerView.setItemAnimator(animator);
        adapter = new MixedItemAdapter();
        adapter.setListener(this);
        adapter.setEmptyItem(new XEmptyItem(getString(R.string.o1)));
        adapter.replaceItems(folders);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        if (theme == null) return;
        if (confirmButton.getParent() != null)
            ThemeManager.getInstance().tintViewGroup((ViewGroup) confirmButton.getParent());
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadChildren(null);
    }

    /**
     * Each row has two targets. The view with id c checks or unchecks the folder, taking the whole
     * loaded subtree along when the folder is expandable. The view with id w0 opens or closes an
     * expandable folder and otherwise toggles its check.
     */
    @Override
    public void onHolderClicked(View view, AppViewHolder holder) {
        if (holder instanceof FolderHolder) {
            FolderItem folderItem = (FolderItem) holder.getItem();
            int viewId = view.getId();
            if (viewId == R.id.c) {
                if (folderItem.isExpandable()) {
                    setSubtreeChecked(folderItem, !folderItem.isAllSelected());
                    refreshParents(folderItem);
                } else {
                    toggleCheck(folderItem);
                }
            } else if (viewId == R.id.w0) {
                if (folderItem.isExpandable()) toggleFolder(folderItem);
                else toggleCheck(folderItem);
            }
        }
    }

    /**
     * The button is disabled before saving, so a second tap can't start another save while one is
     * running.
     */
    @Override
    protected void setupViews() {
        super.setupViews();
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                confirmButton.setEnabled(false);
                saveFolders();
            }
        });
    }
}
