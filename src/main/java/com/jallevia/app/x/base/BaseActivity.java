package com.jallevia.app.x.base;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;
import com.jallevia.app.x.R;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;

import java.util.List;

import app.theme.ThemeManager;
import app.util.CommonUtils;
import app.util.PermissionFlow;
import snackbar.SnackBarHost;

/**
 * Base of the app's screens. onCreate runs the hooks in this order: prepareActivity (false
 * finishes the screen), the content layout from getContentLayoutId (none when 0), onLayoutReady,
 * initAdapters, setupViews, setupListeners, then applyTheme with the current colour theme. A
 * colour theme or theme module changed on another screen reaches this one when it resumes.
 * Analytics calls go to the application's logger.
 */
public abstract class BaseActivity extends AppCompatActivity implements SnackBarHost {
    /**
     * The audio/storage permission flow, for the pages that scan or read music files.
     */
    public PermissionFlow permissionFlow;
    private XTheme appliedTheme;
    private int appliedModuleId = -1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // After the process was killed, the theme comes back from the saved state.
        if (savedInstanceState != null && ThemeManager.getInstance().getTheme() == null) {
            ThemeManager.getInstance().restoreState(this, savedInstanceState);
        }
        if (ThemeManager.getInstance().getTheme() == null) {
            ThemeManager.getInstance().loadThemeFromFile(getApplicationContext());
        }
        super.onCreate(savedInstanceState);
        permissionFlow = new PermissionFlow(this, PermissionFlow.getRequiredPermissions());

        if (!prepareActivity(savedInstanceState)) {
            finish();
            return;
        }
        if (getContentLayoutId() > 0) {
            setContentView(getContentLayoutId());
        }
        onLayoutReady();
        initAdapters();
        setupViews();
        setupListeners();
        rememberTheme();
        applyTheme(ThemeManager.getInstance().getTheme());
    }

    @Override
    protected void onResume() {
        super.onResume();
        XThemeModule module = ThemeManager.getInstance().getThemeModule();
        if (module != null && appliedModuleId != -1 && module.getId() != appliedModuleId) {
            appliedModuleId = module.getId();
            propagateThemeModule(module);
        }
        XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme != null && appliedTheme != null && theme != appliedTheme) {
            onXThemeChanged(theme);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        ThemeManager.getInstance().saveState(outState);
    }

    /**
     * Reads what the screen needs before its layout is set. Returning false finishes the screen.
     */
    protected boolean prepareActivity(Bundle savedInstanceState) {
        return true;
    }

    /**
     * The content layout, or 0 for none.
     */
    protected int getContentLayoutId() {
        return 0;
    }

    /**
     * Runs right after the content layout is set: find the views here.
     */
    protected void onLayoutReady() {
    }

    protected void initAdapters() {
    }

    protected void setupViews() {
    }

    protected void setupListeners() {
    }

    /**
     * Paints the screen in the colour theme; subclasses add their own views.
     */
    protected void applyTheme(XTheme theme) {
        if (theme == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(theme.getPrimaryColor());
        }
    }

    /**
     * Whether leaving should finish the screen outright rather than go back through the normal
     * Back handling (and its return transition): true when the screen is the root of its task.
     */
    protected boolean shouldFinish() {
        return isTaskRoot();
    }

    private void rememberTheme() {
        appliedTheme = ThemeManager.getInstance().getTheme();
        XThemeModule module = ThemeManager.getInstance().getThemeModule();
        appliedModuleId = module != null ? module.getId() : -1;
    }

    /**
     * Makes the colour theme current, saves it and re-themes this screen and its fragments.
     */
    public void selectTheme(XTheme theme) {
        ThemeManager.getInstance().setTheme(getApplicationContext(), theme);
        onXThemeChanged(ThemeManager.getInstance().getTheme());
    }

    protected void onXThemeChanged(XTheme theme) {
        appliedTheme = theme;
        applyTheme(theme);
        forEachBaseFragment(fragment -> fragment.onXThemeChanged(theme));
    }

    /**
     * Makes the theme module (player skin) current and saves it, then tells this screen.
     */
    public void applyThemeModule(XThemeModule module) {
        if (module == null) {
            return;
        }
        ThemeManager.getInstance().setThemeModule(getApplicationContext(), module);
        appliedModuleId = module.getId();
        propagateThemeModule(module);
    }

    /**
     * The theme module changed. Subclasses rebuild or pass it to their fragments.
     */
    public void propagateThemeModule(XThemeModule module) {
        appliedModuleId = module.getId();
    }

    public void notifyLocalArtChanged(Song song) {
        forEachBaseFragment(fragment -> fragment.onLocalArtChanged(song));
    }

    /**
     * Runs the action on each top-level BaseFragment; they pass it on to their children.
     */
    private void forEachBaseFragment(Consumer<BaseFragment> action) {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (CommonUtils.isNotEmpty(fragments)) {
            for (Fragment fragment : fragments) {
                if (fragment instanceof BaseFragment) {
                    action.accept((BaseFragment) fragment);
                }
            }
        }
    }

    public void hideKeyboard() {
        View view = getCurrentFocus();
        if (view == null) {
            view = getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        showSnackBar(message, Snackbar.LENGTH_LONG, false, null);
    }

    /**
     * Shows an error; with a retry listener it offers to try again.
     */
    public void showError(String message, View.OnClickListener retryListener) {
        showSnackBar(message, Snackbar.LENGTH_LONG, retryListener != null, retryListener);
    }

    @Override
    public void showSnackBar(CharSequence message, int duration, boolean pin, View.OnClickListener listener) {
        View root = findViewById(android.R.id.content);
        if (root == null) {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        final Snackbar snackbar = Snackbar.make(root, message, pin ? Snackbar.LENGTH_INDEFINITE : duration);
        if (listener != null) {
            snackbar.setAction(R.string.snackbar_retry, listener);
        } else if (pin) {
            snackbar.setAction(android.R.string.ok, v -> snackbar.dismiss());
        }
        snackbar.show();
    }

    public void showConfirmDialog(CharSequence message, DialogInterface.OnClickListener clickListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public void share() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
        intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_app_text, getString(R.string.app_name)));
        startActivity(Intent.createChooser(intent, getString(R.string.share_via)));
    }

    public void showHelp() {
        showTextDialog(R.string.help_title, R.string.help_text);
    }

    public void showTerms() {
        showTextDialog(R.string.terms_title, R.string.terms_text);
    }

    public void showPrivacyPolicy() {
        showTextDialog(R.string.privacy_title, R.string.privacy_text);
    }

    private void showTextDialog(int title, int text) {
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    public void logEvent(String event, Bundle bundle) {
        if (getApplication() instanceof XPlayerApplication) {
            ((XPlayerApplication) getApplication()).logEvent(event, bundle);
        }
    }

    public void logEvent(String event, String value) {
        logPair(event, "value", value);
    }

    public void logSetting(String name, String value) {
        logPair("setting", name, value);
    }

    public void logConfigEvent(String type, String name) {
        logPair("config", type, name);
    }

    public void logMarkEvent(String type, String name) {
        logPair("mark", type, name);
    }

    public void logSelectEvent(String type, String name) {
        logPair("select", type, name);
    }

    public void logSongEvent(String type, Song song) {
        logPair("song", type, song != null ? song.getTitle() : null);
    }

    public void trackEvent(String type, String value) {
        logPair("track", type, value);
    }

    public void logSavedSetting(String name, String value) {
        logPair("save_setting", name, value);
    }

    public void setUserProperty(String name, String value) {
        logPair("user_property", name, value);
    }

    private void logPair(String event, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        logEvent(event, bundle);
    }
}
