/*
 * Wraps one XTheme as a parcelable adapter item with view type 80, and maps numeric theme ids to
 * name strings and to a white-theme test. The theme field is the only state this class adds.
 * Parcel writes and reads handle the superclass fields first and the theme second.
 */
package com.jallevia.app.x.item.theme;

import android.os.Parcel;
import android.os.Parcelable;

import com.jallevia.app.x.adapter.item.XAdapterItem;
import com.jallevia.app.x.theme.XTheme;

public class ThemeColorItem extends XAdapterItem {
    /**
     * Android rebuilds items from a Parcel through this creator, which sends them to the protected
     * Parcel constructor.
     */
    public static final Parcelable.Creator<ThemeColorItem> CREATOR = new Parcelable.Creator<ThemeColorItem>() {
        public ThemeColorItem createFromParcel(Parcel in) {
            return new ThemeColorItem(in);
        }

        public ThemeColorItem[] newArray(int size) {
            return new ThemeColorItem[size];
        }
    };
    private XTheme theme;

    public ThemeColorItem(XTheme theme) {
        this.theme = theme;
    }

    /**
     * Get theme name based on its ID
     *
     * @param id - theme ID
     * @return theme name
     */
    public static String getThemeName(int id) {
        // Any id not handled by the switch leaves the name null. For example, 5 gives null.
        String name = null;

        switch (id) {
            case 0:
                name = "black_white";
                break;
            case 20:
                name = "black_blue";
                break;
            case 10:
                name = "black_red";
                break;

            case 21:
                name = "white_black";
                break;
            case 23:
                name = "white_violet";
                break;

            case 22:
                name = "white_pink";
                break;
        }

        return name;
    }

    /**
     * Check to see if a theme is white theme
     *
     * @param id - theme ID
     * @return true if the theme is one of the theme with white parts
     */
    public static boolean isWhiteTheme(int id) {
        // Only ids 21, 22 and 23 count as white. These match the white_black, white_pink and
        // white_violet names in getThemeName.
        return id == 21
                || id == 22
                || id == 23;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getViewType() {
        return 80;
    }

    public XTheme getTheme() {
        return theme;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass fields come first, so the Parcel constructor must read them back in the
        // same order.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.theme, flags);
    }

    protected ThemeColorItem(Parcel in) {
        super(in);
        // XTheme's class loader is passed so the nested parcelable can be rebuilt.
        this.theme = in.readParcelable(XTheme.class.getClassLoader());
    }
}
