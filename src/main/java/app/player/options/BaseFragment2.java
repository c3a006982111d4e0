package app.player.options;

import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.google.android.material.snackbar.Snackbar;
import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.StateButton;

import app.theme.ThemeManager;
import app.util.DensityUtils;
import snackbar.SnackBarHost;

/**
 * Base of the option dialogs. It inflates getLayoutId(), runs initVars, initViews and setupViews in
 * that order and then applies the current theme. Unless shouldHideToolbar() says so, a toolbar row
 * with the action button sits above the content; the button's default state closes the dialog.
 * Child fragments show their snack bars through this dialog.
 */
public abstract class BaseFragment2 extends DialogFragment implements SnackBarHost {
    /** Id of the action button's default state, the one that closes the dialog. */
    public static final int STATE_DEFAULT = 0;

    /** The dialog's whole view: the toolbar row, if any, and the content. */
    protected View rootView;
    /** The view inflated from getLayoutId(). */
    protected View contentView;
    /** The toolbar's action button; null when the toolbar is hidden. */
    protected StateButton actionButton;

    public abstract int getLayoutId();

    protected void initVars() {
    }

    protected void initViews() {
    }

    protected void setupViews() {
    }

    protected void applyTheme(XTheme theme) {
        if (theme == null) return;
        if (actionButton != null) {
            ThemeManager.getInstance().tintIcons(actionButton);
            if (!isTransparentBar()) {
                ((View) actionButton.getParent()).setBackgroundColor(theme.getDialogColor());
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById(int id) {
        return rootView == null ? null : (T) rootView.findViewById(id);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        initVars();
        if (shouldHideToolbar()) {
            contentView = inflater.inflate(getLayoutId(), container, false);
            rootView = contentView;
        } else {
            LinearLayout root = new LinearLayout(inflater.getContext());
            root.setOrientation(LinearLayout.VERTICAL);
            root.addView(createToolbar(root));
            contentView = inflater.inflate(getLayoutId(), root, false);
            root.addView(contentView);
            rootView = root;
        }
        initViews();
        setupViews();
        applyTheme(ThemeManager.getInstance().getTheme());
        return rootView;
    }

    /**
     * A row with the action button at its end; its click goes to onItemClick.
     */
    private View createToolbar(ViewGroup parent) {
        FrameLayout bar = new FrameLayout(parent.getContext());
        int size = (int) DensityUtils.dpToPx(parent.getContext(), 48);
        bar.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, size));
        actionButton = new StateButton(parent.getContext());
        actionButton.setId(R.id.action_button);
        actionButton.setBackgroundColor(0);
        bar.addView(actionButton, new FrameLayout.LayoutParams(size, size, Gravity.END | Gravity.CENTER_VERTICAL));
        addStateButtonStates(actionButton);
        actionButton.setState(0, false);
        actionButton.setOnClickListener(new StateButton.OnStateClickListener() {
            @Override
            public boolean onStateClick(View view) {
                return onItemClick(view);
            }
        });
        return bar;
    }

    /**
     * Adds the action button's states; the first one added is shown first.
     */
    protected void addStateButtonStates(@NonNull StateButton button) {
        button.addState(STATE_DEFAULT, String.valueOf(R.drawable.f));
    }

    /**
     * The action button's click. In the default state it closes the dialog. The click is always
     * consumed, so only code changes the button's state.
     */
    protected boolean onItemClick(View v) {
        if (actionButton != null && actionButton.getCurrentStateId() == STATE_DEFAULT) {
            onBackPressed();
        }
        return true;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = createDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(allowsDismissOnTouch());
        return dialog;
    }

    /**
     * The dialog window; by default one that sends the back key to onBackPressed().
     */
    public Dialog createDialog(Bundle savedInstanceState) {
        OptionsDialog dialog = new OptionsDialog(requireActivity(), getTheme());
        dialog.setListener(new OptionsDialog.Listener() {
            @Override
            public void onBackPressed() {
                BaseFragment2.this.onBackPressed();
            }
        });
        return dialog;
    }

    public void onBackPressed() {
        dismissAllowingStateLoss();
    }

    /**
     * The dialogs have no drag gesture of their own; the value is there for subclasses to state.
     */
    public boolean isDraggable() {
        return true;
    }

    public boolean allowsDismissOnTouch() {
        return true;
    }

    protected boolean shouldHideToolbar() {
        return false;
    }

    /**
     * With a back-stack entry, the dialog's showing is undone by the host's back stack as well.
     */
    protected boolean shouldAddBackStack() {
        return true;
    }

    /**
     * Whether the toolbar row keeps no background of its own.
     */
    protected boolean isTransparentBar() {
        return true;
    }

    @Override
    public void show(@NonNull FragmentManager manager, @Nullable String tag) {
        if (shouldAddBackStack()) {
            show(manager.beginTransaction().addToBackStack(tag), tag);
        } else {
            super.show(manager, tag);
        }
    }

    /**
     * Called when the dialog's work ends its host; the base has nothing to finish.
     */
    protected void finishActivity() {
    }

    /**
     * Makes the colour theme the current one through the host screen; the other open screens
     * apply it when they resume.
     */
    protected void selectTheme(XTheme theme) {
        if (theme == null || !(getActivity() instanceof BaseActivity)) return;
        ((BaseActivity) getActivity()).selectTheme(theme);
    }

    public void showShortSnackBar(CharSequence message) {
        showSnackBar(message, Snackbar.LENGTH_SHORT, false, null);
    }

    public void showLongSnackBar(CharSequence message) {
        showSnackBar(message, Snackbar.LENGTH_LONG, false, null);
    }

    public void showPinnedSnackBar(CharSequence message) {
        showSnackBar(message, Snackbar.LENGTH_INDEFINITE, true, null);
    }

    /**
     * Shown inside the dialog's window. A pinned bar with a listener gets an OK action.
     */
    @Override
    public void showSnackBar(CharSequence message, int duration, boolean pin, View.OnClickListener listener) {
        if (rootView == null || message == null) return;
        Snackbar snackbar = Snackbar.make(rootView, message, pin ? Snackbar.LENGTH_INDEFINITE : duration);
        if (listener != null) {
            snackbar.setAction(android.R.string.ok, listener);
        }
        snackbar.show();
    }
}
