/*
 * Shows the available theme modules in a dialog as swipeable cards, one ThemeModuleFragment per
 * module, each built from a module parcelable in its arguments. The modules come from
 * ThemeModuleProvider once the activity is created. A card's select button either shows the
 * upgrade screen, or asks this dialog to load the module's settings on a background thread and
 * then shows the paywall. When the load finishes and the dialog is still added, onModuleSelected
 * applies the module on the host BaseActivity, records it as a user property and dismisses the
 * dialog. The loadTask field allows only one load at a time.
 */
package app.player.options;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.base.BaseActivity;
import com.jallevia.app.x.base.BaseFragment;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.google.android.material.card.MaterialCardView;

import app.theme.ThemeManager;
import provider.ThemeModuleProvider;
import transform.DepthPageTransformer;
import app.util.AppFacade;
import app.util.DensityUtils;

import java.util.List;

public class ThemeChooserDialog extends BaseFragment2 {
    private ViewPager pager;
    private ImageView backgroundImage;
    /**
     * Non-null only while a theme load runs; onPostExecute clears it.
     */
    private AsyncTask<Void, Void, Boolean> loadTask;

    @Override
    public int getLayoutId() {
        return R.layout.r;
    }

    @Override
    public int getTheme() {
        return R.style.a;
    }

    @Override
    protected void initViews() {
        super.initViews();

        pager = findViewById(R.id.c1);

        // px is 24 dp in pixels, e.g. 48 at density 2; the side padding lets neighbouring cards
        // show, and the margin of -24 makes them overlap by half the padding.
        int px = (int) DensityUtils.dpToPx(getActivity(), 24);
        pager.setPadding(px, 0, px, 0);
        pager.setPageMargin(-px / 2);
        pager.setPageTransformer(false, new DepthPageTransformer((int) px));
        backgroundImage = findViewById(R.id.i0);
    }

    @Override
    protected void applyTheme(XTheme theme) {
        super.applyTheme(theme);

        if (theme == null) {
            return;
        }

        ThemeManager.getInstance().setBackgroundColor(theme.getDialogColor(), backgroundImage);
    }

    @Override
    public boolean allowsDismissOnTouch() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The pager is filled once here, with every module the provider returns for this context.
        setupPager(ThemeModuleProvider.getInstance().getModules(getContext()));
    }

    private void setupPager(List<XThemeModule> modules) {
        ThemeModulePagerAdapter pagerAdapter = new ThemeModulePagerAdapter(getChildFragmentManager(), modules);
        pager.setAdapter(pagerAdapter);
    }

    public void onModuleSelected(XThemeModule module) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).applyThemeModule(module);
            ((BaseActivity) getActivity()).setUserProperty("theme_module", XThemeModule.getTypeName(module.getId()));
        }

        // dismissAllowingStateLoss does not throw when the activity has already saved its state,
        // which can happen when this runs after a background load.
        dismissAllowingStateLoss();
    }

    private void loadTheme(final XThemeModule module) {
        // Taps that arrive while a load is running are dropped, not queued.
        if (loadTask != null) {
            return;
        }

        loadTask = new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Create a few XTheme instances; they are not used afterwards
                XTheme[] themes = new XTheme[5];
                for (int i = 0; i < themes.length; i++) {
                    themes[i] = new XTheme();
                }

                // The module settings load only while the fragment is attached, and
                // onModuleSelected runs only while it is still added.
                if (getActivity() != null) {
                    // loadSetting runs on a thread-pool thread, not the main thread.
                    module.loadSetting(getActivity());
                }

                return true;
            }

            @Override
            protected void onPostExecute(Boolean loaded) {
                // A dialog left behind by a configuration change has no manager to dismiss it.
                if (isAdded()) {
                    onModuleSelected(module);
                }
                // Cleared whether or not the module was applied, so a later tap can start a new
                // load.
                loadTask = null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static class ThemeModuleFragment extends BaseFragment {
        private TextView nameView;
        private XThemeModule module;
        private View selectButton;

        @Override
        protected void applyXTheme(XTheme theme) {
            super.applyXTheme(theme);

            if (theme == null) {
                return;
            }

            ThemeManager.getInstance().setTextColor(theme.getPrimaryTextColor(), nameView);

            ThemeManager.getInstance().applyRippleToViews(selectButton);
        }

        @Override
        public String getFragmentName() {
            return null;
        }

        @Nullable
        @Override
        public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup parent, @Nullable Bundle savedInstanceState) {
            // Inflates with the parent's context, so parent must be non-null here.
            mRootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.W, parent, false);

            Bundle bundle = getArguments();

            if (bundle != null) {
                // Despite the key name, the whole module parcelable is stored under it, as
                // ThemeModulePagerAdapter.getItem does.
                module = bundle.getParcelable("module_id");

                if (module != null) {
                    nameView = mRootView.findViewById(R.id.E2);
                    if (nameView != null) {
                        nameView.setText(module.getName());
                        ImageView coverImage = mRootView.findViewById(R.id.n0);
                        int cover = module.getIconResId(getActivity());
                        // A non-positive icon id means the module has no cover, and the layout's
                        // image is kept.
                        if (coverImage != null && cover > 0) {
                            coverImage.setImageResource(cover);
                        }
                        selectButton = mRootView.findViewById(R.id.W2);

                        if (selectButton != null) {
                            selectButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // A supported module while no ad is loaded leads to the
                                    // upgrade screen; in any other case the module is loaded
                                    // through the parent dialog and the paywall is shown as well.
                                    if (module.isSupported() && !AppFacade.isAdLoaded()) {
                                        AppFacade.showUpgrade(getActivity(), "theme");
                                    } else {
                                        // The parent is this dialog because
                                        // ThemeModulePagerAdapter is built on the dialog's child
                                        // fragment manager.
                                        if (getParentFragment() instanceof ThemeChooserDialog) {
                                            ((ThemeChooserDialog) getParentFragment()).loadTheme(module);
                                        }
                                        AppFacade.showPaywall((AppCompatActivity) requireActivity());
                                    }
                                }
                            });
                        }
                    }

                    // The card for the currently selected module gets a 2 dp stroke.
                    if (ThemeManager.getInstance().getSelectedModuleId() == module.getId()) {
                        MaterialCardView cardView = findViewById(R.id.a);
                        cardView.setStrokeWidth((int) DensityUtils.dpToPx(requireActivity(), 2));
                    }
                }
            }

            return mRootView;
        }

        @Override
        public void onResume() {
            super.onResume();

            if (module != null) {
                // The lock view shows for every module except id 1 while no ad is loaded; it is
                // checked on each resume, so a change made elsewhere shows up on return.
                boolean lock = !AppFacade.isAdLoaded() && module.getId() != 1;
                findViewById(R.id.j1).setVisibility(lock ? View.VISIBLE : View.GONE);
            }
        }
    }

    class ThemeModulePagerAdapter extends FragmentPagerAdapter {
        List<XThemeModule> modules;

        public ThemeModulePagerAdapter(FragmentManager fm, List<XThemeModule> modules) {
            super(fm);

            this.modules = modules;
        }

        @Override
        public int getCount() {
            // A null module list gives an empty pager, not an exception.
            return modules == null ? 0 : modules.size();
        }

        @Override
        public Fragment getItem(int position) {
            ThemeModuleFragment fragment = new ThemeModuleFragment();
            Bundle bundle = new Bundle();
            bundle.putParcelable("module_id", modules.get(position));
            fragment.setArguments(bundle);

            return fragment;
        }
    }
}
