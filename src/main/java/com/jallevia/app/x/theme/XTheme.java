/*
 * Describes a color theme as an id, a string resource name for its display name, a set of ARGB
 * colors and a selected module number. Gson annotations map the fields to JSON keys, and
 * Serializable allows Java serialization. Parcelable carries the theme between Android components,
 * with writeToParcel and the Parcel constructor listing the fields in the same order. Two themes
 * are equal when their ids match, whatever their colors. The display name is looked up lazily and
 * cached in the object.
 */
package com.jallevia.app.x.theme;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import com.google.gson.annotations.SerializedName;

public class XTheme implements Serializable, Parcelable {
    /**
     * When Gson builds a theme from JSON that lacks any of these keys, the no-argument
     * constructor's field defaults stay in place, so a missing id stays 10.
     */
    @SerializedName("id")
    private int themeId = 10;
    /**
     * Cache for getLocalizedName; it is also written to the Parcel, so a rebuilt theme keeps a
     * name that was already resolved.
     */
    private String localizedName;
    /**
     * Resource entry name, not an id; getLocalizedName turns it into a string resource id at
     * runtime.
     */
    @SerializedName(value = "name_res")
    private String nameRes = "tc_w_p";
    /**
     * Colors are packed ARGB ints with alpha in the top byte.
     */
    @SerializedName(value = "darkPrimaryColor")
    private int darkPrimaryColor = 0xffffffff; // white
    @SerializedName(value = "primaryColor")
    private int primaryColor = 0xffffffff; // white
    @SerializedName(value = "lightPrimaryColor")
    private int lightPrimaryColor = 0xffbdbdbd; // grey
    @SerializedName(value = "accentColor")
    private int accentColor = 0xff00e5ff;
    @SerializedName(value = "textUsedWithPrimaryColor")
    private int textUsedWithPrimaryColor = 0xffec407a;
    @SerializedName(value = "primaryTextColor")
    private int primaryTextColor = 0xffec407a;
    /**
     * Alpha 0xbb is 187 of 255, about 73 percent opaque, over the same RGB as the primary text
     * color.
     */
    @SerializedName(value = "secondaryTextColor")
    private int secondaryTextColor = 0xbbec407a;
    @SerializedName(value = "dividerColor")
    private int dividerColor = 0xfff5f5f5; // greyWhite
    @SerializedName(value = "primaryIconColor")
    private int primaryIconColor = 0xffec407a;
    /**
     * Alpha 0x83 is 131 of 255, about 51 percent opaque, over the same RGB as the primary icon
     * color.
     */
    @SerializedName(value = "secondaryIconColor")
    private int secondaryIconColor = 0x83ec407a;
    @SerializedName(value = "backgroundColor")
    private int backgroundColor = 0xffffffff; // white
    /**
     * Alpha 0xfa is 250 of 255, so this is a nearly opaque white.
     */
    @SerializedName(value = "secondaryBackgroundColor")
    private int secondaryBackgroundColor = 0xfaffffff;
    @SerializedName(value = "dialogColor")
    private int dialogColor = 0xffffffff; // white
    @SerializedName(value = "dialogTitleColor")
    private int dialogTitleColor = 0xffbdbdbd; // grey
    @SerializedName(value = "selected_module")
    private int selectedModule = 1;

    public int getAccentColor() {
        return accentColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, so two themes with different colors but the same id are equal.
        // A null or non-XTheme argument fails instanceof and gives false.
        return (obj instanceof XTheme) && ((XTheme) obj).getId() == getId();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getDialogColor() {
        return dialogColor;
    }

    public int getDialogTitleColor() {
        return dialogTitleColor;
    }

    // Resolves the name from the string resource named by nameRes and caches it
    public String getLocalizedName(Context context) {
        // A null or empty cached name triggers a lookup; once a name is found it is cached, and
        // later calls skip getIdentifier.
        if (this.localizedName == null || this.localizedName.length() < 1) {
            // getIdentifier returns 0 when this package has no string named nameRes. In that case
            // the cache stays unset, the method returns null or empty, and the next call tries
            // again.
            int resId = context.getResources().getIdentifier(nameRes, "string", context.getPackageName());
            if (resId > 0) {
                this.localizedName = context.getString(resId);
            }
        }
        return this.localizedName;
    }

    public int getDividerColor() {
        return dividerColor;
    }

    public int getId() {
        return themeId;
    }

    public int getLightPrimaryColor() {
        return lightPrimaryColor;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public int getPrimaryIconColor() {
        return primaryIconColor;
    }

    public int getPrimaryTextColor() {
        return primaryTextColor;
    }

    public int getSecondaryBackgroundColor() {
        return secondaryBackgroundColor;
    }

    public int getSecondaryIconColor() {
        return secondaryIconColor;
    }

    public int getSecondaryTextColor() {
        return secondaryTextColor;
    }

    public int getSelectedModule() {
        return selectedModule;
    }

    public int getTextUsedWithPrimaryColor() {
        return textUsedWithPrimaryColor;
    }

    public void setSelectedModule(int selectedModule) {
        this.selectedModule = selectedModule;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order here is the read order in the Parcel constructor: id, cached name,
        // resource name, the colors from darkPrimaryColor to dialogTitleColor, then
        // selectedModule. A new field must be added at the same position in both.
        dest.writeInt(this.themeId);
        dest.writeString(this.localizedName);
        dest.writeString(this.nameRes);
        dest.writeInt(this.darkPrimaryColor);
        dest.writeInt(this.primaryColor);
        dest.writeInt(this.lightPrimaryColor);
        dest.writeInt(this.accentColor);
        dest.writeInt(this.textUsedWithPrimaryColor);
        dest.writeInt(this.primaryTextColor);
        dest.writeInt(this.secondaryTextColor);
        dest.writeInt(this.dividerColor);
        dest.writeInt(this.primaryIconColor);
        dest.writeInt(this.secondaryIconColor);
        dest.writeInt(this.backgroundColor);
        dest.writeInt(this.secondaryBackgroundColor);
        dest.writeInt(this.dialogColor);
        dest.writeInt(this.dialogTitleColor);
        dest.writeInt(this.selectedModule);
    }

    public XTheme() {
    }

    protected XTheme(Parcel in) {
        this.themeId = in.readInt();
        // This is null when the name was never resolved before parceling, which getLocalizedName
        // treats as not cached.
        this.localizedName = in.readString();
        this.nameRes = in.readString();
        this.darkPrimaryColor = in.readInt();
        this.primaryColor = in.readInt();
        this.lightPrimaryColor = in.readInt();
        this.accentColor = in.readInt();
        this.textUsedWithPrimaryColor = in.readInt();
        this.primaryTextColor = in.readInt();
        this.secondaryTextColor = in.readInt();
        this.dividerColor = in.readInt();
        this.primaryIconColor = in.readInt();
        this.secondaryIconColor = in.readInt();
        this.backgroundColor = in.readInt();
        this.secondaryBackgroundColor = in.readInt();
        this.dialogColor = in.readInt();
        this.dialogTitleColor = in.readInt();
        this.selectedModule = in.readInt();
    }

    /**
     * Lets the Parcel framework rebuild themes through the protected constructor.
     */
    public static final Parcelable.Creator<XTheme> CREATOR = new Parcelable.Creator<XTheme>() {
        @Override
        public XTheme createFromParcel(Parcel source) {
            return new XTheme(source);
        }

        @Override
        public XTheme[] newArray(int size) {
            return new XTheme[size];
        }
    };
}
