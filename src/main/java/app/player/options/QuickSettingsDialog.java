/*
 * Builds a quick-options dialog whose main container and options panel slide in when shown and
 * slide out before dismissing. On dismissal the dialog passes an integer code for the chosen
 * option to a SleepTimerListener. The sleep timer option, and the speed and pitch option on API 23
 * and later, open an inline panel over the options panel with a circular reveal. The
 * revealOverlay, revealStart and revealEnd fields track that open panel, so back press closes the
 * panel before the dialog. The clear option wipes the database, trims the image disk cache and
 * rescans songs, then reloads them and restarts the player. The animating flag stops slide-out and
 * circular hide from overlapping.
 */
package app.player.options;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.base.player.BasePlayerActivity;
import com.jallevia.app.x.base.player.PlayerControllable;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.manager.SongManager;
import com.jallevia.app.x.service.PlayerService;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;
import app.db.DatabaseManager;
import app.image.ImageLoader;
import fragment.BasePageFragment;
import app.playback.PlaybackManager;
import app.scan.ScanListener;
import app.scan.SongScanner;
import app.settings.AppSettings;
import app.settings.SpeedSettings;
import app.theme.ThemeManager;
import app.util.AppFacade;
import app.util.CommonUtils;

import java.util.Calendar;
import java.util.Locale;

/**
 * Serves as the OptionsDialog listener (registered in createDialog) and as the ScanListener of the
 * SongScanner started by clearCacheAsync.
 */
public class QuickSettingsDialog extends BaseFragment2 implements OptionsDialog.Listener, ScanListener {
    private View mainContainer;
    private RelativeLayout optionsPanel, panelHolder;
    private TextView sleepTimerLabel;
    private TextView equalizerOption;
    private TextView speedPitchOption;
    private TextView skinsOption;
    private View settingsButton;
    private View quickSettingsButton;
    private TextView clearButton;
    private TextView titleText;

    /**
     * Settings page supplied by the current theme module, or null when the module has none; its
     * panel count adds to every slide offset.
     */
    private BasePageFragment moduleSettingFragment;

    /**
     * Panel currently laid over the options panel. While it is non-null, tapping another option is
     * ignored and back press closes it.
     */
    private View revealOverlay;
    /**
     * Centre of the reveal circle in the container's coordinates: the middle of the tapped option.
     */
    private Point revealStart;
    /**
     * Holds 0 in x and the larger container side in y; revealCircular and animateCircularHide use
     * these two values as the radii.
     */
    private Point revealEnd;
    /**
     * Delivered to timerListener after dismissal: 0 for a plain close, 1 settings, 2 equalizer, 3
     * skins or the speed option below API 23. It is reset to 0 once delivered.
     */
    private int closingCode;
    /**
     * Set while a slide-out or circular hide runs; both return early while it is set, so repeated
     * taps cannot start a second animation or dismiss twice. animateSlideIn does not set it.
     */
    private boolean animating;

    private SleepTimerListener timerListener;

    public QuickSettingsDialog() {
        closingCode = 0;
        animating = false;
    }

    /**
     * Receives closingCode after the dialog has dismissed, so the host can react to the option the
     * user picked.
     */
    public interface SleepTimerListener {
        void onTimerSet(int timer);
    }

    /**
     * Lets code outside the instance start the same background clear that onClearConfirmed runs
     * when permission is already granted.
     */
    public static void runClearCache(QuickSettingsDialog dialog) {
        dialog.clearCacheAsync();
    }

    /**
     * Persists the pitch-enabled flag and applies it to the player at once (setPitchEnabled), if the
     * host is a BasePlayerActivity.
     */
    private void setPitchEnabled(boolean b) {
        SpeedSettings musicSettings = AppSettings.getInstance().getSpeedSettings();
        // With no speed settings the flag is neither saved nor applied.
        if (musicSettings == null) return;
        musicSettings.setPitchEnabled(b);
        AppSettings.getInstance().saveInBackground(getContext());
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setPitchEnabled(b);
        }
    }

    /**
     * Persists the speed-enabled flag and applies it to the player at once (setSpeedEnabled), if the host
     * is a BasePlayerActivity.
     */
    private void setSpeedEnabled(boolean b) {
        SpeedSettings musicSettings = AppSettings.getInstance().getSpeedSettings();
        if (musicSettings == null) return;
        musicSettings.setSpeedEnabled(b);
        AppSettings.getInstance().saveInBackground(getContext());
        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setSpeedEnabled(b);
        }
    }

    /**
     * Stores and saves the speed whatever the enabled state, so a disabled speed keeps its value
     * for later. It reaches the player only when speed is enabled and the host is a
     * BasePlayerActivity.
     */
    private void applySpeed(float speed) {
        SpeedSettings musicSettings = AppSettings.getInstance().getSpeedSettings();
        if (musicSettings == null) return;
        musicSettings.setSpeed(speed);
        AppSettings.getInstance().saveInBackground(getContext());

        // A disabled speed stays stored but is not pushed to the player.
        if (!musicSettings.isSpeedEnabled()) {
            return;
        }

        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setPlaybackSpeed(speed);
        }
    }

    /**
     * Same flow as applySpeed, but for pitch and the pitch-enabled flag.
     */
    private void applyPitch(float pitch) {
        SpeedSettings musicSettings = AppSettings.getInstance().getSpeedSettings();
        if (musicSettings == null) return;
        musicSettings.setPitch(pitch);
        AppSettings.getInstance().saveInBackground(getContext());

        if (!musicSettings.isPitchEnabled()) {
            return;
        }

        if (getActivity() instanceof BasePlayerActivity) {
            ((BasePlayerActivity) getActivity()).setPlaybackPitch(pitch);
        }
    }

    public void setTimerListener(SleepTimerListener timerListener) {
        this.timerListener = timerListener;
    }

    /**
     * Paints an inflated panel with the theme's dialog colour and tints its children.
     * revealCircular calls it before adding the panel; without a theme the panel keeps its layout
     * colours.
     */
    private void applyThemeTo(ViewGroup v) {
        if (v == null) return;
        XTheme theme = ThemeManager.getInstance().getTheme();
        if (theme == null) return;
        ThemeManager.getInstance().setBackgroundColor(theme.getDialogColor(), v);

        ThemeManager.getInstance().tintViewGroup(v);
    }

    /**
     * Runs only when the host is a BaseActivity. On confirm it clears the stored timer, cancels
     * the alarm through scheduleAlarm(0), hides the remaining-time and stop views, and closes the
     * panel.
     */
    private void confirmStopTimer() {
        if (!(getActivity() instanceof BaseActivity)) {
            return;
        }

        ((BaseActivity) getActivity()).showConfirmDialog(getString(R.string.l0), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AppSettings.getInstance().clearSleepTimer(getActivity());
                scheduleAlarm(0);
                resetTimerViews();
                animateCircularHide();
            }
        });
    }

    public void refreshSleepLabel() {
        // Shows the sleep label's drawable as active while any minutes remain on the timer.
        ThemeManager.getInstance().tintTextDrawables(AppSettings.getInstance().getSleepMinutesLeft() > 0, sleepTimerLabel);
    }

    /**
     * Hides the remaining-time text and stop button in the open panel, if one is shown. The label
     * tint returns to default either way.
     */
    public void resetTimerViews() {
        if (revealOverlay != null) {
            TextView timeLeftLabel = revealOverlay.findViewById(R.id.r2);
            if (timeLeftLabel != null) {
                timeLeftLabel.setVisibility(View.GONE);
            }
            TextView stopTimer = revealOverlay.findViewById(R.id.I1);
            if (stopTimer != null) {
                stopTimer.setVisibility(View.GONE);
            }
        }
        ThemeManager.getInstance().tintTextDrawablesDefault(sleepTimerLabel);
    }


    private void dismissWithListener() {
        // State loss is allowed because this runs from an animation end callback, which may fire
        // after the host has saved its state.
        dismissAllowingStateLoss();
        // The listener is told after dismissal, then the code resets, so a later close with no
        // choice reports 0.
        if (timerListener != null) {
            timerListener.onTimerSet(closingCode);
            closingCode = 0;
        }
    }

    /**
     * Asks the current theme module for its settings page; returns null when there is no module.
     */
    private BasePageFragment loadModuleSettingFragment() {
        XThemeModule module = ThemeManager.getInstance().getThemeModule();
        BasePageFragment fragment = null;
        if (module != null) {
            fragment = module.createSettingFragment();
        }
        return fragment;
    }

    public void showConfirmDialog(CharSequence message, DialogInterface.OnClickListener listener) {
        // Forwards to the host's confirm dialog; for any other host nothing is shown and the
        // listener never runs.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showConfirmDialog(message, listener);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.p;
    }

    @Override
    public int getTheme() {
        return R.style.b;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // positionPanels already moved both views off their final place in onCreateView, so the
        // slide-in starts from there.
        animateSlideIn();
    }

    @Override
    protected boolean shouldHideToolbar() {
        return false;
    }

    @Override
    protected void initViews() {
        super.initViews();
        mainContainer = findViewById(R.id.D0);
        optionsPanel = findViewById(R.id.N0);
        panelHolder = findViewById(R.id.O0);
        sleepTimerLabel = findViewById(R.id.v2);
        equalizerOption = findViewById(R.id.S1);
        speedPitchOption = findViewById(R.id.A2);
        skinsOption = findViewById(R.id.second_option);
        clearButton = findViewById(R.id.t2);
        settingsButton = findViewById(R.id.X);
        quickSettingsButton = findViewById(R.id.V);
        titleText = findViewById(R.id.F2);

        // Below API 23 the option shows other text and icon and closes the dialog with code 3.
        // From API 23 it opens the inline speed and pitch panel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            speedPitchOption.setText(getString(R.string.m2));
            speedPitchOption.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.m, 0, 0);
        } else {
            speedPitchOption.setText(getString(R.string.g2));
            speedPitchOption.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.i, 0, 0);
        }
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);
        // With a null theme, the base class handles it and the views keep their current colours.
        if (theme == null) return;

        ThemeManager.getInstance().setBackgroundColor(theme.getBackgroundColor(), mainContainer);
        View container = findViewById(R.id.O0);
        ThemeManager.getInstance().setBackgroundColor(theme.getDialogColor(), container);
        ThemeManager.getInstance().setBackgroundColor(theme.getDialogTitleColor(), mainContainer);

        ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(),
                sleepTimerLabel, equalizerOption, skinsOption, titleText, speedPitchOption, clearButton);
        // The sleep label's drawable is tinted as active while a timer runs; the other options use
        // the default tint.
        ThemeManager.getInstance().tintTextDrawables(AppSettings.getInstance().getSleepMinutesLeft() > 0, sleepTimerLabel);
        ThemeManager.getInstance().tintTextDrawablesDefault(equalizerOption, skinsOption, speedPitchOption, clearButton);

        ThemeManager.getInstance().tintIcons(settingsButton);
        ThemeManager.getInstance().tintIcons(quickSettingsButton);
    }

    @Override
    public boolean isDraggable() {
        return false;
    }

    @Override
    public Dialog createDialog(Bundle savedInstanceState) {
        // The custom dialog reports back through this fragment's OptionsDialog.Listener methods.
        OptionsDialog dialog = new OptionsDialog(getActivity(), getTheme());
        dialog.setListener(this);
        return dialog;
    }

    @Override
    public void onBackPressed() {
        // Order matters: an open panel is closed first and the dialog stays. During an animation
        // back is ignored. Otherwise the dialog slides out with the current closingCode, normally
        // 0.
        if (revealOverlay != null && revealStart != null && revealEnd != null) {
            animateCircularHide();
            return;
        }
        if (animating) return;

        animateSlideOut();
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        settingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each option sets closingCode before sliding out; the code reaches the listener
                // only after the slide-out ends.
                closingCode = 1;

                animateSlideOut();
            }
        });

        quickSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only records an analytics event; onResume hides this button when an ad is
                // loaded.
                AppFacade.trackEvent(getActivity(), "quick_settings");
            }
        });

        sleepTimerLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (revealOverlay != null) {
                    // An overlay is already shown.
                    return;
                }
                // The sleep timer panel is inflated into the options panel and revealed from the
                // tapped label.
                buildSleepTimerPanel(v, R.layout.i0, optionsPanel);
            }
        });

        equalizerOption.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closingCode = 2;

                animateSlideOut();
            }
        });

        // Guarded because findViewById can return null for a view the layout may not contain.
        if (skinsOption != null) {
            skinsOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closingCode = 3;

                    animateSlideOut();
                }
            });
        }

        if (speedPitchOption != null) {
            speedPitchOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        closingCode = 3;

                        animateSlideOut();
                    } else {
                        if (revealOverlay != null) {
                            // An overlay is already shown.
                            return;
                        }
                        buildSpeedPitchPanel(v, R.layout.j0, optionsPanel);
                    }
                }
            });
        }

        // The host is cast to BaseActivity; when the activity is null the clear button gets no
        // listener.
        final BaseActivity activity = (BaseActivity) getActivity();
        if (clearButton != null && activity != null) {
            clearButton.setOnClickListener(v -> showClearConfirm(activity, v));
        }
    }

    /**
     * With permission already granted the clear starts at once. Otherwise the permission flow
     * starts with a callback that is given this dialog.
     */
    private void onClearConfirmed(BaseActivity activity, DialogInterface dialogInterface, int i) {
        if (activity.permissionFlow.isGranted()) {
            clearCacheAsync();
        } else {
            activity.permissionFlow.start(new ForwardingCallback(this));
        }
    }

    private void showClearConfirm(BaseActivity activity, View v) {
        // The confirm message comes from an HTML string resource and is rendered as styled text.
        showConfirmDialog(Html.fromHtml(getString(R.string.p0)), (dialog, which) -> onClearConfirmed(activity, dialog, which));
    }

    /**
     * Reverses the reveal: the circle centred on revealStart shrinks from radius revealEnd.y (the
     * larger container side) to revealEnd.x (0). It needs a panel opened by revealCircular, since
     * all three fields are read.
     */
    private void animateCircularHide() {
        if (animating) return;

        animating = true;

        Animator anim = ViewAnimationUtils.createCircularReveal(revealOverlay,
                revealStart.x, revealStart.y, revealEnd.y, revealEnd.x);
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                // After the shrink the panel is removed and all three reveal fields cleared, so
                // onBackPressed and the option taps see no panel. The fields stay set if the
                // parent is not a ViewGroup.
                ViewParent parent = revealOverlay.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(revealOverlay);
                    revealOverlay = null;
                    revealStart = null;
                    revealEnd = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        anim.start();
    }

    /**
     * Moves the main container down by one dimension and the options panel by its computed offset,
     * together and accelerating. When both finish, dismissWithListener runs.
     */
    private void animateSlideOut() {
        if (animating) return;

        animating = true;

        final AccelerateInterpolator savedInterpolator = new AccelerateInterpolator(2.0f);

        int distance = getResources().getDimensionPixelOffset(R.dimen.k);
        ObjectAnimator slideMain = ObjectAnimator.ofFloat(mainContainer, "translationY", 0, distance);
        int panelOffset = getResources().getDimensionPixelOffset(R.dimen.l);
        // The options panel slides by one base height plus one per setting panel. With 3 panels
        // at 48 px that is 48 + 144 = 192 px.
        if (moduleSettingFragment != null) {
            int settingPanelsHeight = moduleSettingFragment.getPanelCount() * panelOffset;
            panelOffset = panelOffset + settingPanelsHeight;
        }
        ObjectAnimator slidePanel = ObjectAnimator.ofFloat(optionsPanel, "translationY", 0, panelOffset);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(getResources().getInteger(R.integer.d));
        animatorSet.setInterpolator(savedInterpolator);
        animatorSet.playTogether(slideMain, slidePanel);
        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
                dismissWithListener();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        animatorSet.start();
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // After recreation the child page is found again by tag, so a second copy is not added to
        // the child fragment manager.
        if (savedInstanceState != null) {
            moduleSettingFragment = (BasePageFragment) getChildFragmentManager().findFragmentByTag("child_tag");
        }
        if (moduleSettingFragment == null) {
            moduleSettingFragment = loadModuleSettingFragment();
            if (moduleSettingFragment != null) {
                // A new page is placed in its container only when the theme module supplies one;
                // its panel count is read straight from the instance.
                getChildFragmentManager().beginTransaction().replace(R.id.I0, moduleSettingFragment, "child_tag").commit();
            }
        }
        // Runs before onViewCreated starts the slide-in, so both views begin at their off-screen
        // offsets.
        positionPanels();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Checked on every resume, so the button follows the current ad state.
        quickSettingsButton.setVisibility(AppFacade.isAdLoaded() ? View.GONE : View.VISIBLE);
    }

    /**
     * Mirrors animateSlideOut: the same offsets go back to 0 with deceleration and a separate
     * duration. It does not set animating, so a back press during slide-in can already start the
     * slide-out.
     */
    private void animateSlideIn() {
        final DecelerateInterpolator savedInterpolator = new DecelerateInterpolator(2.0f);

        int distance = getResources().getDimensionPixelOffset(R.dimen.k);
        ObjectAnimator slideMain = ObjectAnimator.ofFloat(mainContainer, "translationY", distance, 0);
        int panelOffset = getResources().getDimensionPixelOffset(R.dimen.l);
        if (moduleSettingFragment != null) {
            int settingPanelsHeight = moduleSettingFragment.getPanelCount() * panelOffset;
            panelOffset = panelOffset + settingPanelsHeight;
        }
        ObjectAnimator slidePanel = ObjectAnimator.ofFloat(optionsPanel, "translationY", panelOffset, 0);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.setDuration(getResources().getInteger(R.integer.c));
        animatorSet.setInterpolator(savedInterpolator);
        animatorSet.playTogether(slideMain, slidePanel);
        animatorSet.start();
    }

    /**
     * Uses the same offsets as the slide animations so the start position matches. With a 48 px
     * base and 2 setting panels, the options panel starts at 48 + 96 = 144 px.
     */
    private void positionPanels() {
        int distance = getResources().getDimensionPixelOffset(R.dimen.k);
        mainContainer.setTranslationY(distance);

        int panelOffset = getResources().getDimensionPixelOffset(R.dimen.l);
        if (moduleSettingFragment != null) {
            int settingPanelsHeight = moduleSettingFragment.getPanelCount() * panelOffset;
            panelOffset = panelOffset + settingPanelsHeight;
        }
        optionsPanel.setTranslationY(panelOffset);
    }

    /**
     * Runs on the thread pool, not the serial executor. It clears every table, trims the image
     * disk cache using the current time, then rescans if still attached.
     */
    @SuppressLint("StaticFieldLeak")
    private void clearCacheAsync() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected Void doInBackground(Void... params) {
                DatabaseManager dbManager = DatabaseManager.getInstance();
                if (dbManager != null) {
                    dbManager.clearAll();
                }

                ImageLoader.getInstance().trimDiskCache(System.currentTimeMillis());

                // When the fragment has detached, the database stays cleared but no rescan starts.
                if (getActivity() == null) {
                    return null;
                }

                SongScanner scanner = new SongScanner(getActivity());
                scanner.setListener(QuickSettingsDialog.this);
                scanner.startScan();
                return null;
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onScanComplete(final int fileCount) {
        SongManager.getInstance().clear();
        SongManager.getInstance().loadSongs(getContext());
        final BasePlayerActivity activity = (BasePlayerActivity) getActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(() -> clearSongsAndReset(activity));
    }

    /**
     * Acts only when the reload found songs: it shows a message, moves to the first song, clears
     * the player and binds the service again. With zero songs nothing is shown.
     */
    private void clearSongsAndReset(BasePlayerActivity activity) {
        final int totalCount = SongManager.getInstance().getCount();
        if (totalCount > 0) {
            showShortSnackBar(getString(R.string.c1));
            SongManager.getInstance().resetToFirst();
            // A bound player drops the old song and starts over at the first one.
            activity.clearPlayer();
            activity.bindPlayerService();
        }
    }

    @Override
    public void onSongFound(Song song) {
        PlaybackManager.getInstance().resolve(song, null);
    }


    /**
     * Builds the same service PendingIntent each time, with request code 0 and the same target, so
     * cancel matches an alarm set earlier. For 30 minutes the alarm fires at now plus 30 min as an
     * RTC_WAKEUP alarm, and that end time is stored as the sleep timer.
     */
    private void scheduleAlarm(int minutes) {
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);

        Intent startIntent = new Intent(getActivity(), PlayerService.class);
        startIntent.putExtra("com.jallevia.app.x.intent.data.ps_request", 50);

        // The flag helper from CommonUtils marks the PendingIntent immutable.
        PendingIntent alarmIntent = PendingIntent.getService(getActivity().getApplicationContext(), 0, startIntent, CommonUtils.addImmutableFlag(0));
        // Cancel any existing alarms.
        if (minutes == 0) {
            alarmManager.cancel(alarmIntent);
            showLongSnackBar(getString(R.string.h1));
            return;
        }

        // An ad is shown only when a timer is set, not when it is cancelled.
        AppFacade.showAd((AppCompatActivity) getActivity());

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.add(Calendar.MINUTE, minutes);

        long time = calendar.getTimeInMillis();
        alarmManager.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
        AppSettings.getInstance().setSleepTimer(getActivity(), time);
        showLongSnackBar(getString(R.string.i1, minutes));

        refreshSleepLabel();
    }

    /**
     * Converts the tapped view's window position into container coordinates and centres the circle
     * on it. For a 200x100 view at window (300,500) in a container at (0,400), the centre is
     * (400,150); a 1080x600 container gives revealEnd (0,1080), so the radius grows from 0 to
     * 1080.
     */
    private void revealCircular(View source, View fragment, ViewGroup container) {
        int[] coords = new int[2];
        int[] win = new int[2];
        source.getLocationInWindow(coords);
        container.getLocationInWindow(win);
        int x = coords[0] - win[0];
        int y = coords[1] - win[1];

        Point a = new Point(x + source.getWidth() / 2, y + source.getHeight() / 2);
        Point b = new Point(0, container.getWidth() > container.getHeight() ? container.getWidth() : container.getHeight());

        revealStart = a;
        revealEnd = b;

        applyThemeTo((ViewGroup) fragment);
        // The panel's height is set to the container's before it is added, so the panel covers the
        // whole options panel.
        fragment.getLayoutParams().height = container.getHeight();
        container.addView(fragment);

        Animator anim = ViewAnimationUtils.createCircularReveal(fragment,
                revealStart.x, revealStart.y, revealEnd.x, revealEnd.y);
        anim.start();

        // Stored last; from here on a non-null revealOverlay marks the panel as open.
        revealOverlay = fragment;
    }

    /**
     * The seek bar maps progress 0..89 to 1..90 minutes, so a stored 30 minutes gives progress 29.
     * The remaining time and the stop button are shown only while minutes remain.
     */
    private void buildSleepTimerPanel(final View source, int layoutId, final ViewGroup container) {
        final View view = LayoutInflater.from(getActivity()).inflate(layoutId, container, false);
        final TextView minLabel = view.findViewById(R.id.a2);
        final TextView maxLabel = view.findViewById(R.id.Z1);
        final TextView currentLabel = view.findViewById(R.id.P1);
        final TextView timeLeftLabel = view.findViewById(R.id.r2);
        final SeekBar seekBar = view.findViewById(R.id.x1);
        final TextView stopTimer = view.findViewById(R.id.I1);

        minLabel.setText(String.valueOf(1));
        maxLabel.setText(String.valueOf(90));

        currentLabel.setText(String.valueOf(AppSettings.getInstance().getSleepMinutes()));
        seekBar.setMax(89);
        seekBar.setProgress(AppSettings.getInstance().getSleepMinutes() - 1);

        int timeLeft = AppSettings.getInstance().getSleepMinutesLeft();
        if (timeLeft <= 0) {
            timeLeftLabel.setVisibility(View.GONE);
            stopTimer.setVisibility(View.GONE);
        } else {
            // Joins the formatted remaining time and a second string resource with a space.
            String resText = getString(R.string.d2, timeLeft);
            resText = String.format("%1$s %2$s", resText, getString(R.string.e2));
            timeLeftLabel.setText(resText);
            stopTimer.setVisibility(View.VISIBLE);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                currentLabel.setText(String.valueOf(progress + 1));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Sets the timer only when the host implements PlayerControllable and is playing;
        // otherwise a snackbar explains. For other hosts the tap does nothing.
        view.findViewById(R.id.R1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() instanceof PlayerControllable) {
                    PlayerControllable playerControllable = (PlayerControllable) getActivity();
                    if (playerControllable.isPlaying()) {
                        int value = seekBar.getProgress() + 1;
                        AppSettings.getInstance().setSleepMinutes(value);
                        AppSettings.getInstance().saveInBackground(getActivity());
                        scheduleAlarm(value);
                        animateCircularHide();
                        if (getActivity() instanceof BaseActivity) {
                            ((BaseActivity) getActivity()).trackEvent("sleep_timer", String.format("%1$s m", value));
                        }
                    } else {
                        showShortSnackBar(getString(R.string.S0));
                    }
                }
            }
        });

        stopTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmStopTimer();
            }
        });

        revealCircular(source, view, container);
    }

    /**
     * Slider progress counts thousandths above the minimum. With a minimum of 0.5 and a maximum of
     * 2.0 the bar max is 1500, and a speed of 1.25 gives progress 750. Labels follow the drag, but
     * a value is applied only on release.
     */
    private void buildSpeedPitchPanel(final View source, int layoutId, final ViewGroup container) {
        final View view = LayoutInflater.from(getActivity()).inflate(layoutId, container, false);

        SpeedSettings musicSettings = AppSettings.getInstance().getSpeedSettings();
        // Without speed settings the inflated view is discarded and no panel opens.
        if (musicSettings == null) return;

        final float minSpeed = musicSettings.getMinSpeed();
        final float maxSpeed = musicSettings.getMaxSpeed();

        final View speedIcon = view.findViewById(R.id.X0);
        // The icon is dimmed to 0.4 alpha while speed is disabled.
        if (musicSettings.isSpeedEnabled()) {
            speedIcon.setAlpha(1.0f);
        } else {
            speedIcon.setAlpha(0.4f);
        }

        final TextView minLabel = view.findViewById(R.id.a2);
        final TextView maxLabel = view.findViewById(R.id.Z1);
        final TextView currentPropLabel = view.findViewById(R.id.P1);
        final View speedReset = view.findViewById(R.id.Z);
        final SeekBar seekBarSpeed = view.findViewById(R.id.w1);
        final CheckBox cbSpeed = view.findViewById(R.id.d);

        minLabel.setText(String.valueOf(minSpeed));
        maxLabel.setText(String.valueOf(maxSpeed));

        currentPropLabel.setText(String.format(Locale.getDefault(), "%1$.2f", musicSettings.getSpeed()));
        seekBarSpeed.setMax((int) ((maxSpeed - minSpeed) * 1000));
        seekBarSpeed.setProgress((int) ((musicSettings.getSpeed() - minSpeed) * 1000));

        seekBarSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float speed = (seekBar.getProgress() / 1000.0f) + minSpeed;
                currentPropLabel.setText(String.format(Locale.getDefault(), "%1$.2f", speed));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float speed = (seekBar.getProgress() / 1000.0f) + minSpeed;
                applySpeed(speed);
            }
        });

        speedReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySpeed(1.0f);
                // setProgress updates the label through onProgressChanged but fires no
                // onStopTrackingTouch, so the reset is applied once.
                seekBarSpeed.setProgress((int) ((1.0f - minSpeed) * 1000));
                // The label is refilled from the stored speed, which applySpeed has just set to
                // 1.0.
                currentPropLabel.setText(String.format(Locale.getDefault(), "%1$.2f", musicSettings.getSpeed()));
            }
        });

        cbSpeed.setChecked(musicSettings.isSpeedEnabled());

        cbSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves and applies the checkbox state, then matches the icon's alpha to it.
                setSpeedEnabled(cbSpeed.isChecked());
                if (cbSpeed.isChecked()) {
                    speedIcon.setAlpha(1.0f);
                } else {
                    speedIcon.setAlpha(0.4f);
                }
            }
        });

        // The pitch section repeats the speed section with its own range, views and stored values.
        final float minPitch = musicSettings.getMinPitch();
        final float maxPitch = musicSettings.getMaxPitch();

        final View pitchIcon = view.findViewById(R.id.V0);
        if (musicSettings.isPitchEnabled()) {
            pitchIcon.setAlpha(1.0f);
        } else {
            pitchIcon.setAlpha(0.4f);
        }

        final TextView pitchMinLabel = view.findViewById(R.id.i2);
        final TextView pitchMaxLabel = view.findViewById(R.id.h2);
        final TextView pitchLabel = view.findViewById(R.id.j2);
        final View pitchReset = view.findViewById(R.id.S);
        final SeekBar seekBar = view.findViewById(R.id.v1);
        final CheckBox cbPitch = view.findViewById(R.id.b);

        pitchMinLabel.setText(String.valueOf(minPitch));
        pitchMaxLabel.setText(String.valueOf(maxPitch));

        pitchLabel.setText(String.format(Locale.getDefault(), "%1$.2f", musicSettings.getPitch()));
        seekBar.setMax((int) ((maxPitch - minPitch) * 1000));
        seekBar.setProgress((int) ((musicSettings.getPitch() - minPitch) * 1000));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                float pitch = (seekBar.getProgress() / 1000.0f) + minPitch;
                pitchLabel.setText(String.format(Locale.getDefault(), "%1$.2f", pitch));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float pitch = (seekBar.getProgress() / 1000.0f) + minPitch;
                applyPitch(pitch);
            }
        });

        pitchReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyPitch(1.0f);
                // As with speed, moving the bar here updates the label without applying the pitch
                // again.
                seekBar.setProgress((int) ((1.0f - minPitch) * 1000));
                pitchLabel.setText(String.format(Locale.getDefault(), "%1$.2f", musicSettings.getPitch()));
            }
        });


        cbPitch.setChecked(musicSettings.isPitchEnabled());

        cbPitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setPitchEnabled(cbPitch.isChecked());
                if (cbPitch.isChecked()) {
                    pitchIcon.setAlpha(1.0f);
                } else {
                    pitchIcon.setAlpha(0.4f);
                }
            }
        });

        // The panel is revealed only after both sliders and checkboxes are wired.
        revealCircular(source, view, container);
    }

}
