package app.ads.reward;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.rewarded.RewardItem;

/**
 * RewardItem with a fixed amount of one and an empty type.
 *
 */
public class DefaultRewardItem implements RewardItem {

    @Override
    public int getAmount() {
        // Constant: every instance reports exactly one unit.
        return 1;
    }

    @NonNull
    @Override
    public String getType() {
        return "";
    }
}
