/*
 * Rewarded mediation adapter that differs from its base class only by reporting the rewarded
 * interstitial ad experience type; the configuration and load callback go straight to the base
 * constructor, and all other behavior is inherited.
 */
package app.ads.reward;

import androidx.annotation.NonNull;

import com.facebook.ads.AdExperienceType;
import com.google.android.gms.ads.mediation.MediationAdLoadCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAd;
import com.google.android.gms.ads.mediation.MediationRewardedAdCallback;
import com.google.android.gms.ads.mediation.MediationRewardedAdConfiguration;

/**
 * Mediation rewarded adapter that uses the Facebook rewarded interstitial ad experience.
 *
 */
public class RewardedInterstitialAdapter extends BaseRewardedAdapter {

    public RewardedInterstitialAdapter(
        MediationRewardedAdConfiguration mediationRewardedAdConfiguration,
        MediationAdLoadCallback<MediationRewardedAd, MediationRewardedAdCallback>
            mediationAdLoadCallback) {
        // Both arguments are handed to the base class unchanged, and this subclass keeps no state
        // of its own.
        super(mediationRewardedAdConfiguration, mediationAdLoadCallback);
    }


    @NonNull
    @Override
    AdExperienceType getAdExperienceType() {
        // Returning a different AdExperienceType here is the one thing that sets this adapter
        // apart from other subclasses of the same base.
        return AdExperienceType.AD_EXPERIENCE_TYPE_REWARDED_INTERSTITIAL;
    }
}
