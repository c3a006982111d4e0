/*
 * Public methods of an app open ad each call a() on the thread checker first, then either act on
 * the ad wrapper directly or hand loading and showing to the executor as tasks. The wrapper is
 * built once in the constructor by an ow factory given the context, and holds the ad unit id,
 * listener and loaded state that loadAd, show and isLoaded share.
 */
package com.yandex.mobile.ads.appopenad;

import android.content.Context;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.impl.ba_2;
import com.yandex.mobile.ads.impl.jw;
import com.yandex.mobile.ads.impl.kv;
import com.yandex.mobile.ads.impl.m80;
import com.yandex.mobile.ads.impl.o80;
import com.yandex.mobile.ads.impl.ow;
import com.yandex.mobile.ads.impl.s50;

@MainThread
final class AppOpenAd extends kv {

    @NonNull
    private final m80 executor = new m80();

    @NonNull
    private final o80 threadChecker;

    @NonNull
    private final jw<AppOpenAdEventListener> adWrapper;

    AppOpenAd(@NonNull final Context context) {
        super(context);
        threadChecker = new o80(context);
        threadChecker.a();
        adWrapper = new ow<>(new ba_2()).a(context);
    }

    public void destroy() {
        threadChecker.a();
        executor.a();
        adWrapper.c();
    }

    public boolean isLoaded() {
        threadChecker.a();
        return adWrapper.a();
    }

    public void loadAd(@NonNull final AdRequest adRequest) {
        threadChecker.a();
        // The request is captured by the lambda and passed unchanged to the wrapper when the
        // executor runs the task.
        executor.a(() -> loadAdInternal(adRequest));
    }

    public void setAdUnitId(@NonNull final String adUnitId) {
        threadChecker.a();
        adWrapper.b(adUnitId);
    }

    public void setAppOpenAdEventListener(@Nullable final AppOpenAdEventListener appOpenAdEventListener) {
        threadChecker.a();
        adWrapper.b(appOpenAdEventListener);
    }

    void setShouldOpenLinksInApp(final boolean shouldOpenLinksInApp) {
        threadChecker.a();
        adWrapper.setShouldOpenLinksInApp(shouldOpenLinksInApp);
    }

    public void show() {
        threadChecker.a();
        executor.a(this::showInternal);
    }

    private void loadAdInternal(final AdRequest adRequest) {
        adWrapper.a(adRequest);
    }

    private void showInternal() {
        // The loaded state is checked again here, when the executor runs the task, not when show()
        // was called; an unloaded ad only gets a log message.
        if (adWrapper.a()) {
            adWrapper.b();
        } else {
            s50.a("Failed to show not loaded ad", new Object[0]);
        }
    }
}
