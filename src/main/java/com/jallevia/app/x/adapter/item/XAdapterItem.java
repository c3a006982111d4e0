/*
 * A list item that carries a view type, a display name and an optional spacing decorator, and can
 * be parcelled so it can travel in a Bundle or saved state. writeToParcel and the Parcel
 * constructor must use the same field order: name, viewType, then decorator. CREATOR rebuilds
 * instances through that constructor, and subclasses add their own fields after these three.
 */
package com.jallevia.app.x.adapter.item;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.adapter.item.decorator.ItemDecorator;

import model.ListItem;

public class XAdapterItem implements Parcelable, ListItem {
    protected int viewType;
    protected String name;
    protected ItemDecorator decorator;

    /**
     * Leaves viewType at 0 and name and decorator at null until the setters are called.
     */
    public XAdapterItem() {
    }

    public void setDecorator(ItemDecorator decorator) {
        this.decorator = decorator;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setViewType(int type) {
        viewType = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getViewType() {
        return viewType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(viewType);
        // A null decorator is written as a null marker, so it comes back as null when read.
        dest.writeParcelable(decorator, flags);
    }

    protected XAdapterItem(Parcel in) {
        name = in.readString();
        viewType = in.readInt();
        // Passing ItemDecorator's class loader lets the parcel find the decorator's CREATOR when
        // it rebuilds the object.
        decorator = in.readParcelable(ItemDecorator.class.getClassLoader());
    }

    public static final Parcelable.Creator<XAdapterItem> CREATOR = new Parcelable.Creator<XAdapterItem>() {
        @Override
        public XAdapterItem createFromParcel(Parcel source) {
            return new XAdapterItem(source);
        }

        @Override
        public XAdapterItem[] newArray(int size) {
            return new XAdapterItem[size];
        }
    };
}
