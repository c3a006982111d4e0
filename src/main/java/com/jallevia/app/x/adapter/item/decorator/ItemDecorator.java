/*
 * Holds four spacing values for a list item and parcels them. writeToParcel writes left, top,
 * right, bottom, and the Parcel constructor reads in that same order, so changing one without the
 * other swaps values. The public four-value constructor takes a different order (right, left, top,
 * bottom), which callers must follow.
 */
package com.jallevia.app.x.adapter.item.decorator;

import android.os.Parcel;
import android.os.Parcelable;

public class ItemDecorator implements Parcelable {
    private int spaceRight;
    private int spaceLeft;
    private int spaceTop;
    private int spaceBottom;

    /**
     * All four spacings stay 0.
     */
    public ItemDecorator() {

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.spaceLeft);
        dest.writeInt(this.spaceTop);
        dest.writeInt(this.spaceRight);
        dest.writeInt(this.spaceBottom);
    }

    /**
     * Arguments come in the order right, left, top, bottom. For example, new ItemDecorator(8, 4,
     * 0, 0) gives spaceRight 8, spaceLeft 4 and zero top and bottom.
     */
    public ItemDecorator(int spaceRight, int spaceLeft, int spaceTop, int spaceBottom) {
        this.spaceRight = spaceRight;
        this.spaceLeft = spaceLeft;
        this.spaceTop = spaceTop;
        this.spaceBottom = spaceBottom;
    }

    /**
     * The read order must match writeToParcel exactly (left, top, right, bottom). Any other order
     * would put values into the wrong sides.
     */
    protected ItemDecorator(Parcel in) {
        this.spaceLeft = in.readInt();
        this.spaceTop = in.readInt();
        this.spaceRight = in.readInt();
        this.spaceBottom = in.readInt();
    }

    public static final Parcelable.Creator<ItemDecorator> CREATOR = new Parcelable.Creator<ItemDecorator>() {
        @Override
        public ItemDecorator createFromParcel(Parcel source) {
            return new ItemDecorator(source);
        }

        @Override
        public ItemDecorator[] newArray(int size) {
            return new ItemDecorator[size];
        }
    };
}
