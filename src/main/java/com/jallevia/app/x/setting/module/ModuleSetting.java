package com.jallevia.app.x.setting.module;

import android.os.Parcelable;

import java.io.Serializable;

/**
 * The saved settings of one theme module. Written to the private file ms_<module id> with
 * object streams and carried in the module's parcel; each subclass has its own CREATOR.
 */
public abstract class ModuleSetting implements Parcelable, Serializable {
}
