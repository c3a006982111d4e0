/*
 * Library row holder that adds nothing to LibraryItemHolder; it gives its row layout a distinct
 * holder type.
 */
package app.holder;

import android.view.View;

public class LibraryAltHolder extends LibraryItemHolder {
    public LibraryAltHolder(HolderClickListener clickListener, View itemView) {
        super(clickListener, itemView);
    }
}
