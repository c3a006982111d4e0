/*
 * Hosts one settings page under a themed header with a title and a back button. onCreate chooses
 * the page: either the one restored by its fragment tag after recreation, or a new one selected by
 * the integer type in the arguments. It finishes the activity when neither yields a page;
 * otherwise the page is placed into R.id.v0 through the child fragment manager. onCreateView
 * inflates the header layout, and the page later calls setTitle from its own onCreateView, which
 * needs titleView to be set by then.
 */
package settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import app.extra.ExtraSettingsFragment;
import app.theme.ThemeManager;
import app.util.AppFacade;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.theme.XTheme;

public class SettingContainerFragment extends BaseFragment {

    private TextView titleView;
    private SettingPageFragment currentPage;
    private View backButton;

    /**
     * Delegates to the activity's back handling; the cast assumes the host is SettingActivity.
     */
    private void onBackClicked(View backView) {
        if (getActivity() != null) {
            ((SettingActivity) getActivity()).onBackPressed();
        }
    }

    @Override
    protected void applyXTheme(XTheme theme) {
        super.applyXTheme(theme);

        if (theme == null) {
            return;
        }

        // The header is looked up on each theme change rather than kept in a field. Its background
        // takes the primary colour, and the title takes the matching text colour.
        View headerView = findViewById(R.id.D0);
        titleView.setTextColor(theme.getTextUsedWithPrimaryColor());
        headerView.setBackgroundColor(theme.getPrimaryColor());
        ThemeManager.getInstance().tintIcons(backButton);
    }

    @Override
    public String getFragmentName() {
        return null;
    }

    protected void initViews() {
        titleView = findViewById(R.id.F2);
        backButton = findViewById(R.id.E);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater layoutInflater, @Nullable ViewGroup container, @Nullable Bundle savedState) {
        mRootView = layoutInflater.inflate(R.layout.Q, container, false);
        initViews();
        setupViews();

        return mRootView;
    }

    protected void setupViews() {
        backButton.setOnClickListener(this::onBackClicked);
    }

    protected SettingPageFragment createPage() {
        if (getArguments() == null) {
            return null;
        }

        // A missing key gives -1, which falls to the default branch. For example, type 20 yields a
        // LibrarySettingsFragment, while 2 or -1 yields null.
        int type = getArguments().getInt("com.jallevia.app.x.screen.setting.type", -1);

        SettingPageFragment page;

        switch (type) {
            case 0:
                page = new AccountSettingsFragment();
                break;

            case 1:
                // Every type except 0 calls AppFacade.onSettingPageOpened before its page is
                // created.
                AppFacade.onSettingPageOpened(getActivity());
                page = new ExtraSettingsFragment();
                break;

            case 10:
                AppFacade.onSettingPageOpened(getActivity());
                page = new PlaybackSettingsFragment();
                break;

            case 20:
                AppFacade.onSettingPageOpened(getActivity());
                page = new LibrarySettingsFragment();
                break;

            case 30:
                AppFacade.onSettingPageOpened(getActivity());
                page = new PlaybackTuningFragment();
                break;

            default:
                page = null;
                break;
        }

        return page;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);

        // After recreation, the child fragment manager has already restored the page, so it is
        // looked up by tag instead of being created again.
        if (savedState != null) {
            currentPage = (SettingPageFragment)
                getChildFragmentManager().findFragmentByTag("setting_frag_tag");
        }

        if (currentPage == null) {
            currentPage = createPage();
        }

        // With no arguments or an unknown type there is no page to show, so the activity is
        // finished and no transaction runs.
        if (currentPage == null) {
            getActivity().finish();
            return;
        }

        getChildFragmentManager().beginTransaction()
            .replace(R.id.v0, currentPage, "setting_frag_tag")
            .commit();
    }
}
