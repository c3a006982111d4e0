/*
 * Turns the device's active SIM subscriptions, fetched from the telephony subscription service,
 * into a list of SimInfo records holding each subscription's MCC, MNC, data-roaming flag and
 * carrier name; a null result from the service lookup yields an empty list.
 */
package com.yandex.metrica.impl.telephony;

import android.annotation.TargetApi;
import android.content.Context;
import android.telephony.SubscriptionInfo;

import com.yandex.metrica.DoNotInline;

import collections.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(23)
@DoNotInline
public final class SubscriptionInfoHelper {
    public static final SubscriptionInfoHelper instance = new SubscriptionInfoHelper();

    private SubscriptionInfoHelper() { }

    /**
     * Entries keep the order in which the lookup returned the subscriptions, and the method never
     * returns null.
     */
    public static final List<SimInfo> getActiveSubscriptions(Context context) {
        List<SubscriptionInfo> systemServiceSafely = ServiceUtils.getSystemServiceSafely(
                SystemServiceGetter.instance,
                context,
                "telephony_subscription_service",
                "getting active subcription info list",
                "SubscriptionManager");
        List<SimInfo> result;
        if (systemServiceSafely != null) {
            result = new ArrayList<>(CollectionUtils.collectionSizeOrDefault(systemServiceSafely, 10));
            // Only a data-roaming value of exactly 1 counts as roaming; any other value gives
            // false.
            for (SubscriptionInfo subscriptionInfo : systemServiceSafely) {
                // A null carrier name is passed on as null rather than turned into a string.
                CharSequence carrierName = subscriptionInfo.getCarrierName();
                // From API 29 the MCC/MNC are read through the string-based accessors
                result.add(new SimInfo(ServiceUtils.isApiLevelAtLeast(29) ? SubscriptionInfoCompat.getMcc(subscriptionInfo) : Integer.valueOf(subscriptionInfo.getMcc()),
                        ServiceUtils.isApiLevelAtLeast(29) ? SubscriptionInfoCompat.getMnc(subscriptionInfo) : Integer.valueOf(subscriptionInfo.getMnc()),
                        subscriptionInfo.getDataRoaming() == 1,
                        carrierName != null ? carrierName.toString() : null));
            }
        } else {
            result = CollectionUtils.emptyList();
        }
        return result;
    }
}
