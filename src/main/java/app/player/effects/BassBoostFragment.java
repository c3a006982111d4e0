/*
 * Drives a bass-boost panel: a rotatable circular knob that shows the current song's artwork, a
 * progress bar that mirrors the knob, and an on/off label. State lives in the player effects held
 * by AppSettings. onLayoutReady pulls the enabled flag and stored level into the views. Turning
 * the knob pushes each level through adjustBassBoost and stores the final one when rotation ends,
 * and tapping the label toggles the flag. Methods after initViews dereference its views without
 * null checks.
 */
package app.player.effects;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import effects.Equalizer;
import audio.PlayerEffects;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.player.BasePlayerFragment;
import com.jallevia.app.x.item.song.Song;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.view.CircleProgressImageView;

import app.image.ImageLoader;

import app.settings.AppSettings;

import app.theme.ThemeManager;

public class BassBoostFragment extends BasePlayerFragment {
    private CircleProgressImageView bassBoostView;
    private ProgressBar progressBar;

    private TextView bassBoostLabel;
    private View bassBoostContainer;

    @Override
    protected int getLayoutId() {
        return R.layout.w;
    }

    @Override
    protected void initViews() {
        bassBoostView = findViewById(R.id.h0);
        if (bassBoostView != null) {
            // Knob and bar share the equalizer's maximum level as their range, so one integer
            // level marks the same position on both.
            bassBoostView.setMax(Equalizer.getMaxLevel());
        }

        progressBar = findViewById(R.id.d1);
        if (progressBar != null) {
            progressBar.setMax(Equalizer.getMaxLevel());
        }

        bassBoostLabel = findViewById(R.id.G1);
        bassBoostContainer = findViewById(R.id.Q2);
    }

    private void applyBassBoostEnabled() {
        PlayerEffects effect = AppSettings.getInstance().getPlayerEffects();
        // With no stored effects, the label and container keep their current look.
        if (effect == null) return;

        updateBassBoostUi(effect.isBassBoostEnabled());
    }

    /**
     * On shows the R.string.x1 text at full opacity. Off shows R.string.v1 and dims both the label
     * and the container to 45% opacity. Each render also logs a config event.
     */
    private void updateBassBoostUi(boolean enabled) {
        if (enabled) {
            bassBoostLabel.setText(getString(R.string.x1));
            bassBoostLabel.setAlpha(1);
            bassBoostContainer.setAlpha(1);
            logConfigEvent("bass_boost", "on");
        } else {
            bassBoostLabel.setText(getString(R.string.v1));
            bassBoostLabel.setAlpha(.45f);
            bassBoostContainer.setAlpha(.45f);
            logConfigEvent("bass_boost", "off");
        }
    }

    private void loadCurrentSongArt() {
        ImageLoader.getInstance()
                .newRequest(bassBoostView)
                .setSong(getCurrentSong())
                .setPlaceholder(R.drawable.K)
                .load();
    }

    private void syncBassBoostProgress() {
        PlayerEffects effects = AppSettings.getInstance().getPlayerEffects();
        if (effects == null) return;

        // The same stored level goes to both views, so bar and knob agree when the panel opens.
        progressBar.setProgress(effects.getBassBoostLevel());
        bassBoostView.setProgress(effects.getBassBoostLevel());
    }

    @Override
    protected void onLayoutReady() {
        super.onLayoutReady();

        applyBassBoostEnabled();
        loadCurrentSongArt();
        syncBassBoostProgress();
    }

    @Override
    public void onSongPrepared(int pos, Song song, int duration) {
        super.onSongPrepared(pos, song, duration);
        // A new song only refreshes the artwork; the level and enabled state stay as they are.
        loadCurrentSongArt();
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme == null) return;
        ((CardView) mRootView).setCardBackgroundColor(theme.getDialogColor());
        // The container's accent background is set after tinting the root group.
        ThemeManager.getInstance().tintViewGroup((ViewGroup) mRootView);

        bassBoostContainer.setBackgroundColor(theme.getAccentColor());
    }

    @Override
    protected void setupViews() {
        bassBoostLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PlayerEffects data = AppSettings.getInstance().getPlayerEffects();
                if (data == null) {
                    return;
                }

                // The stored flag is flipped first, then applied to the player, then the label is
                // redrawn from the stored value.
                data.setBassBoostEnabled(!data.isBassBoostEnabled());
                setBassBoostEnable(data.isBassBoostEnabled());
                applyBassBoostEnabled();
            }
        });

        bassBoostView.setOnRotatedListener(new CircleProgressImageView.OnRotatedListener() {
            @Override
            public void onRotationChanged(double angle, boolean manual) {
                // The angle is truncated toward zero and used directly as the level, e.g. 37.9
                // gives 37.
                int progress = (int) angle;

                progressBar.setProgress(progress);
                // The level is applied live on every rotation step. This listener writes the
                // stored setting only in onRotationFinished.
                adjustBassBoost(progress);

                // Keep the parent from stealing the touch while the knob is being turned.
                if (manual && bassBoostView.getParent() != null) {
                    bassBoostView.getParent().requestDisallowInterceptTouchEvent(true);
                }
            }

            @Override
            public void onRotationFinished(double angle, boolean manual) {
                PlayerEffects data = AppSettings.getInstance().getPlayerEffects();
                if (data != null) {
                    // Only the final angle is persisted, with the same truncation as during
                    // rotation.
                    data.setBassBoostLevel((int) angle);
                }

                if (bassBoostView.getParent() != null) {
                    // Releases the touch lock taken during manual rotation. It runs even when the
                    // rotation was not manual.
                    bassBoostView.getParent().requestDisallowInterceptTouchEvent(false);
                }
            }
        });
    }
}
