package app.player.options;

import android.content.Context;

import androidx.appcompat.app.AppCompatDialog;

/**
 * The window of the option dialogs. The back key goes to the listener, which can close an open
 * overlay or run an exit animation before it dismisses.
 */
public class OptionsDialog extends AppCompatDialog {

    public interface Listener {
        void onBackPressed();
    }

    private Listener listener;

    public OptionsDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Without a listener the key closes the dialog as usual.
     */
    @Override
    public void onBackPressed() {
        if (listener != null) {
            listener.onBackPressed();
        } else {
            super.onBackPressed();
        }
    }
}
