package com.jallevia.app.x.item;

import android.os.Parcel;

import com.jallevia.app.x.adapter.item.XAdapterItem;

/**
 * Base of the library models (songs, library groups, queue entries): a list row with a name and a
 * view type that travels in a Parcel.
 */
public abstract class BaseItem extends XAdapterItem {
    protected BaseItem() {
        super();
    }

    protected BaseItem(Parcel in) {
        super(in);
    }
}
