/*
 * Backs a RecyclerView with one mutable list of ListItem rows, where each row's getViewType picks
 * the holder and layout built in onCreateViewHolder. Mutators change the list, then send the
 * matching fine-grained notification, or a full notifyDataSetChanged when the change is broad.
 * When input turns out empty, a shared XEmptyItem placeholder row is put into an otherwise empty
 * list. The click listener from setListener is handed to each holder as it is created.
 */
package app.list;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import model.ListItem;
import app.util.CommonUtils;

import com.jallevia.app.x.R;
import com.jallevia.app.x.adapter.item.XEmptyItem;
import com.jallevia.app.x.item.song.Song;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.holder.AppViewHolder;
import app.holder.EmptyItemHolder;
import app.holder.FolderHolder;
import app.holder.LibraryAltHolder;
import app.holder.LibraryCardHolder;
import app.holder.LibraryCompactHolder;
import app.holder.LibraryListHolder;
import app.holder.PlayOverlayHolder;
import app.holder.SongActionHolder;
import app.holder.SongHolder;
import app.holder.ThemeColorHolder;

public class MixedItemAdapter extends RecyclerView.Adapter<AppViewHolder> {
	/**
	 * Created lazily by ensureItems, so it stays null until the first add, insert, replace or
	 * placeholder call; getItemCount reports that state as 0.
	 */
	private List<ListItem> items;
	private AppViewHolder.HolderClickListener listener;
	/**
	 * Placeholder instance reused each time the list runs empty; it is created on first need with
	 * an empty title unless setEmptyItem supplied one.
	 */
	private XEmptyItem emptyItem;

	private void ensureItems() {
		if (items == null) {
			items = new ArrayList<>();
		}
	}

	public void addItems(List<? extends ListItem> items) {
		ensureItems();

		if (CommonUtils.isNotEmpty(items)) {
			// Appends at the current end, so the notified range starts at the old size: with 4
			// rows and 3 new ones, positions 4 to 6 are inserted.
			int insertPosition = this.items.size();
			int itemCount = items.size();
			this.items.addAll(items);
			this.notifyItemRangeInserted(insertPosition, itemCount);
		} else {
			// Empty input adds the placeholder only if the list itself is empty; either way the
			// whole view is refreshed.
			ensureEmptyPlaceholder();
			this.notifyDataSetChanged();
		}
	}

	public void insertItems(List<? extends ListItem> items, int position) {
		ensureItems();

		// Out-of-range positions, including one equal to the size, fall back to appending.
		if (position < 0 || position >= this.items.size()) {
			addItems(items);
		} else {
			if (CommonUtils.isNotEmpty(items)) {
				int itemCount = items.size();
				// Items go after the given row, not at it: with position 2 the first new item
				// lands at index 3.
				this.items.addAll(position + 1, items);
				this.notifyItemRangeInserted(position + 1, itemCount);
			} else {
				ensureEmptyPlaceholder();
				this.notifyDataSetChanged();
			}
		}
	}

	public void resetItems() {
		// clearItems alone sends no notification, so this is the variant to use when the view must
		// follow; the list object and the cached placeholder are kept.
		clearItems();
		this.notifyDataSetChanged();
	}

	public void clearItems() {
		if (CommonUtils.isNotEmpty(items)) {
			items.clear();
		}
	}

	public XEmptyItem createEmptyItem(String title) {
		return new XEmptyItem(title);
	}

	@Override
	public int getItemCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public int getItemViewType(int position) {
		// This value is what onCreateViewHolder receives as viewType.
		return items.get(position).getViewType();
	}

	public int indexOfItem(ListItem item) {
		if (item == null) {
			return -1;
		}

		if (CommonUtils.isNotEmpty(items)) {
			int i = 0;

			// Linear scan by equals; only the first matching row's index is returned.
			for (ListItem listItem : items) {
				if (item.equals(listItem)) {
					return i;
				}

				i++;
			}
		}

		return -1;
	}

	public List<? extends ListItem> findItems(ListItem item) {
		// Returns null, not an empty list, when the adapter holds no rows; otherwise every row
		// equal to item, possibly none.
		if (CommonUtils.isNotEmpty(items)) {
			List<ListItem> result = new ArrayList<>();

			for (ListItem listItem : items) {
				if (item.equals(listItem)) {
					result.add(listItem);
				}
			}

			return result;
		}

		return null;
	}

	/**
	 * The songs among the rows equal to item, e.g. the copies of one song in a queue.
	 */
	public List<Song> getSongsFor(ListItem item) {
		List<Song> songs = new ArrayList<>();
		List<? extends ListItem> found = findItems(item);
		// A null result from findItems yields an empty list, and matching rows that are not Song
		// are skipped.
		if (found != null) {
			for (ListItem listItem : found) {
				if (listItem instanceof Song) {
					songs.add((Song) listItem);
				}
			}
		}
		return songs;
	}

	public ListItem getItem(int position) {
		return CommonUtils.getItem(items, position);
	}

	public List<? extends ListItem> getItemList() {
		// Returns the adapter's own list, not a copy; changes made through it send no
		// notifications.
		return items;
	}

	public boolean isShowingEmpty() {
		// True only when the sole row is a placeholder.
		return CommonUtils.isNotEmpty(items) && items.size() == 1 && items.get(0) instanceof XEmptyItem;
	}

	public void ensureEmptyPlaceholder() {
		ensureItems();

		// Adds nothing if any row exists, so repeated calls never stack placeholders.
		if (items.size() < 1) {
			if (emptyItem == null) {
				emptyItem = createEmptyItem("");
			}

			items.add(emptyItem);
		}
	}

	public int moveItem(int fromPos, int toPos) {
		// Invalid indices leave the list unchanged and return fromPos, so callers can track the
		// row's position from the return value.
		if (!CommonUtils.isValidIndex(items, fromPos) || !CommonUtils.isValidIndex(items, toPos)) {
			return fromPos;
		}

		ListItem item = items.get(fromPos);
		this.items.remove(item);
		items.add(toPos, item);
		this.notifyItemMoved(fromPos, toPos);
		return toPos;
	}

	public void refreshItem(ListItem item) {
		// Only the first row equal to item is redrawn.
		int index = indexOfItem(item);

		if (index >= 0) {
			this.notifyItemChanged(index);
		}
	}

	@Override
	public void onBindViewHolder(AppViewHolder holder, int position) {
		holder.bind(items.get(position));
	}

	@Override
	public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The adapter passes the listener only here, at creation. View types 3 and 5 share
		// SongHolder; layouts are inflated with attachToRoot false because RecyclerView attaches
		// views itself, and any other type returns null.
		switch (viewType) {
			case 60:
				return new PlayOverlayHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_play_overlay, parent, false));
			case 40:
				return new LibraryCompactHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_compact, parent, false));
			case 1000:
				return new EmptyItemHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_empty, parent, false));
			case 21:
				return new LibraryListHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_list, parent, false));
			case 70:
				return new LibraryAltHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_alt, parent, false));
			case 2:
				return new SongActionHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song_action, parent, false));
			case 3:
			case 5:
				return new SongHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false));
			case 80:
				return new ThemeColorHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_theme_color, parent, false));
			case 90:
				return new FolderHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_folder, parent, false));
			case 50:
				return new LibraryCardHolder(listener, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_library_card, parent, false));
			default:
				break;
		}

		return null;
	}

	@Override
	public void onViewRecycled(AppViewHolder holder) {
		// The base call runs first, then the holder's own onRecycle hook.
		super.onViewRecycled(holder);
		holder.onRecycle();
	}

	public void removeItem(int index) {
		if (CommonUtils.isValidIndex(items, index)) {
			items.remove(index);
			this.notifyItemRemoved(index);

			// The removal is notified before the placeholder insert, so RecyclerView sees two
			// steps: the last row leaving, then the placeholder arriving at position 0.
			if (!CommonUtils.isNotEmpty(items)) {
				ensureEmptyPlaceholder();
				this.notifyItemInserted(0);
			}
		}
	}

	public boolean removeItems(List<? extends ListItem> items) {
		if (CommonUtils.isNotEmpty(this.items) && CommonUtils.isNotEmpty(items)) {
			Iterator<? extends ListItem> itr = this.items.iterator();
			// index is the adapter position of the current row after earlier removals, so it
			// advances only past kept rows: removing A and C from [A, B, C] notifies 0, then 1.
			int index = 0;

			while (itr.hasNext()) {
				if (items.contains(itr.next())) {
					itr.remove();
					this.notifyItemRemoved(index);
				} else {
					index++;
				}
			}

			// Returns true whenever both lists are non-empty, even if nothing matched; no
			// placeholder is added if every row goes.
			return true;
		}

		return false;
	}

	public void setEmptyItem(XEmptyItem item) {
		this.emptyItem = item;
	}

	/**
	 * Remove old items and then insert new items
	 */
	public void replaceItems(List<? extends ListItem> items) {
		// ensureItems runs first so addAll has a list to fill even on the first call.
		ensureItems();
		clearItems();

		if (CommonUtils.isNotEmpty(items)) {
			this.items.addAll(items);
		} else {
			// An empty replacement leaves just the placeholder row.
			ensureEmptyPlaceholder();
		}

		// A full refresh is sent because old and new rows are not compared.
		this.notifyDataSetChanged();
	}

	public void setListener(AppViewHolder.HolderClickListener listener) {
		this.listener = listener;
	}
}
