/*
 * Builds the account page of the settings screen as a list of text rows, each wired in setupViews
 * to one action on the hosting BaseActivity or on AppFacade. Most click handlers are static and
 * receive the activity captured once when the views are set up, so they reach no fragment state.
 * Only the change-email handler uses the fragment itself, for its child fragment manager. On every
 * resume, onResume switches the log-in/out label and hides the settings and premium rows according
 * to AppFacade.isAdLoaded and AppFacade.isPremium.
 */
package settings;

import android.view.View;

import app.util.AppFacade;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.view.MyTextView;

public class AccountSettingsFragment extends SettingPageFragment {

    /**
     * The rows are looked up in setupViews, so they stay null until
     * SettingPageFragment.onCreateView has inflated the layout; onResume relies on that having
     * already happened.
     */
    MyTextView shareView;
    MyTextView helpView;
    MyTextView privacyView;
    MyTextView termsView;
    MyTextView signInView;
    MyTextView changeEmailView;
    MyTextView changePasswordView;
    MyTextView deleteAccountView;
    MyTextView logInOutView;
    MyTextView settingsView;
    MyTextView premiumView;

    @Override
    public String getFragmentName() {
        return null;
    }

    @Override
    protected void initViews() {
        // No initViews
    }

    @Override
    public String getTitle() {
        return getString(R.string.c2);
    }

    @Override
    protected void setupViews() {
        shareView = (MyTextView) findViewById(R.id.g2);
        helpView = (MyTextView) findViewById(R.id.c2);
        privacyView = (MyTextView) findViewById(R.id.f2);
        termsView = (MyTextView) findViewById(R.id.d2);
        signInView = (MyTextView) findViewById(R.id.u2);
        changeEmailView = (MyTextView) findViewById(R.id.q2);
        changePasswordView = (MyTextView) findViewById(R.id.l2);
        deleteAccountView = (MyTextView) findViewById(R.id.D2);
        logInOutView = (MyTextView) findViewById(R.id.e2);
        settingsView = (MyTextView) findViewById(R.id.s2);
        premiumView = (MyTextView) findViewById(R.id.J1);

        // requireActivity throws if the fragment is not attached, and the cast assumes the host is
        // a BaseActivity; this one activity object is captured by the lambdas below.
        BaseActivity activity = (BaseActivity) requireActivity();
        shareView.setOnClickListener(v -> onShareClicked(activity, v));
        helpView.setOnClickListener(v -> onHelpClicked(activity, v));
        privacyView.setOnClickListener(v -> onPrivacyClicked(activity, v));
        termsView.setOnClickListener(v -> onTermsClicked(activity, v));
        signInView.setOnClickListener(v -> onSignInClicked(activity, v));
        // Unlike the other rows, this handler needs the fragment instance, hence a method
        // reference to a non-static method.
        changeEmailView.setOnClickListener(this::onChangeEmailClicked);
        changePasswordView.setOnClickListener(v -> onChangePasswordClicked(activity, v));
        deleteAccountView.setOnClickListener(v -> onDeleteAccountClicked(activity, v));
        logInOutView.setOnClickListener(v -> onLogInOutClicked(activity, v));
        settingsView.setOnClickListener(v -> onSettingsClicked(activity, v));
        premiumView.setOnClickListener(v -> onPremiumClicked(activity, v));
    }

    private static void onSettingsClicked(BaseActivity activity, View v) {
        AppFacade.openSettings(activity, "settings");
    }

    private static void onLogInOutClicked(BaseActivity activity, View v) {
        AppFacade.logInOrOut(activity);
    }

    private static void onDeleteAccountClicked(BaseActivity activity, View v) {
        AppFacade.deleteAccount(activity);
    }

    private static void onChangePasswordClicked(BaseActivity activity, View v) {
        AppFacade.changePassword(activity);
    }

    private void onChangeEmailClicked(View v) {
        AppFacade.changeEmail(getChildFragmentManager());
    }

    private static void onSignInClicked(BaseActivity activity, View v) {
        AppFacade.signIn(activity);
    }

    private static void onHelpClicked(BaseActivity activity, View v) {
        activity.showHelp();
    }

    private static void onShareClicked(BaseActivity activity, View v) {
        activity.share();
    }

    private static void onTermsClicked(BaseActivity activity, View v) {
        activity.showTerms();
    }

    private static void onPremiumClicked(BaseActivity activity, View v) {
        AppFacade.openPremium(activity);
    }

    private static void onPrivacyClicked(BaseActivity activity, View v) {
        activity.showPrivacyPolicy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.S;
    }

    /**
     * Runs after the rows are bound and again on each resume, so the rows reflect AppFacade's
     * current state whenever the page comes back.
     */
    @Override
    public void onResume() {
        super.onResume();

        // When isAdLoaded is true, the row shows R.string.t2 and both the settings and premium
        // rows are hidden. Otherwise it shows R.string.z and settings is made visible, while
        // premium is hidden only when isPremium is false and otherwise keeps its current
        // visibility.
        if (AppFacade.isAdLoaded()) {
            logInOutView.setText(R.string.t2);
            settingsView.setVisibility(View.GONE);
            premiumView.setVisibility(View.GONE);
        } else {
            logInOutView.setText(R.string.z);
            settingsView.setVisibility(View.VISIBLE);

            if (!AppFacade.isPremium()) {
                premiumView.setVisibility(View.GONE);
            }
        }
    }
}
