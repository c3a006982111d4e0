/*
 * Contract for a parcelable library entry: a name, source, numeric type and count, a description
 * built from content counts, and sort comparison. It also has toList, which is marked WorkerThread
 * so callers keep its database reads off the main thread.
 */
package com.jallevia.app.x.item.library;

import android.content.Context;
import android.os.Parcelable;

import androidx.annotation.WorkerThread;

import com.jallevia.app.x.item.song.Song;

import java.util.List;

import model.ListItem;

import model.ContentCounts;

public interface ILibraryItem extends ListItem, Parcelable, Comparable {
    @Override
    String getName();

    String getSource();

    int getType();

    int getCount();

    CharSequence getDescriptionFor(Context context, ContentCounts cc, ILibraryItem parentItem);

    int compareBySort(ILibraryItem otherItem, int sortType);

    @WorkerThread
    List<? extends Song> toList();
}
