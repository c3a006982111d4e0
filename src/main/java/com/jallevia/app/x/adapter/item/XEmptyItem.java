/*
 * A placeholder list item that shows a message, with its view type fixed to 1000 by the public
 * constructor. Its parcel layout is the parent's layout with the message appended. The Parcel
 * constructor therefore reads the parent's fields first and the message last, and it takes
 * viewType from the parcel rather than setting 1000 again.
 */
package com.jallevia.app.x.adapter.item;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

public class XEmptyItem extends XAdapterItem {
    protected CharSequence message;

    public XEmptyItem(CharSequence message) {
        super();
        this.message = message;
        // view type of the empty placeholder item
        viewType = 1000;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public CharSequence getMessage() {
        return message;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // The message is written as a CharSequence rather than a String, so spans the framework
        // can parcel survive the round trip. It must stay after the parent's fields.
        TextUtils.writeToParcel(message, dest, flags);
    }

    protected XEmptyItem(Parcel in) {
        super(in);
        // Reads the message last, matching the write order in writeToParcel.
        message = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
    }

    public static final Parcelable.Creator<XEmptyItem> CREATOR = new Parcelable.Creator<XEmptyItem>() {
        @Override
        public XEmptyItem createFromParcel(Parcel source) {
            return new XEmptyItem(source);
        }

        @Override
        public XEmptyItem[] newArray(int size) {
            return new XEmptyItem[size];
        }
    };
}
