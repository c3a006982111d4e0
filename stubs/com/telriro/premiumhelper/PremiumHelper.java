package com.telriro.premiumhelper;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Stand-in for the billing SDK. The user has not paid: R() answers false, and opening the
 * upgrade (b0) does nothing. Only test code may set the premium flag.
 */
public final class PremiumHelper {
    private static final PremiumHelper INSTANCE = new PremiumHelper();

    private boolean premium;

    private PremiumHelper() {
    }

    /** The instance. */
    public static PremiumHelper C() {
        return INSTANCE;
    }

    /** Whether the user has paid. */
    public boolean R() {
        return premium;
    }

    /** Opens the upgrade: nothing to open here. */
    public void b0(AppCompatActivity activity) {
    }
}
