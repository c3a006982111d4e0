package snackbar;

import android.view.View;

/**
 * A host that shows snackbars for the fragments inside it. BaseFragment asks a parent fragment
 * that is a host before it asks the activity.
 */
public interface SnackBarHost {

    void showSnackBar(CharSequence message, int duration, boolean pin, View.OnClickListener listener);
}
