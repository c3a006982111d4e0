/*
 * Robolectric tests that launch the player screen through the TestLibrary helpers and check which
 * control and body fragments are shown for each skin. They open the options dialog, then the skin
 * chooser or the settings screen, and tap the views a user would tap. Each chosen skin or colour
 * theme is then checked in ThemeManager, on screen, in the saved file "c_theme" and after a
 * simulated restart. setUp gives each test a fresh app with one song, and tearDown turns the
 * premium flag off again on the shared PremiumHelper instance.
 */
package com.jallevia.app.x.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.jallevia.app.x.R;
import com.jallevia.app.x.screen.main.fragment.body.BasePlayerBodyFragment;
import com.jallevia.app.x.screen.main.fragment.body.DefaultPlayerBodyFragment;
import com.jallevia.app.x.screen.main.fragment.control.BasePlayerControlFragment;
import com.jallevia.app.x.screen.main.fragment.control.DefaultPlayerControlFragment;
import com.jallevia.app.x.screen.main.fragment.control.young.YoungControlFragment;
import com.jallevia.app.x.screen.setting.SettingActivity;
import com.jallevia.app.x.theme.XTheme;
import com.jallevia.app.x.theme.module.XThemeModule;
import com.telriro.premiumhelper.PremiumHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import app.player.options.ThemeChooserDialog;
import app.theme.ThemeManager;
import app.x.cover.NowPlayingCoverFragment;
import provider.ThemeModuleProvider;
import stylecontrol.StyleControlFragment;
import testsupport.TestLibrary;
import youngbody.YoungPlayerBodyFragment;

/**
 * The player skins and colour themes, chosen the way the user chooses them on the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinTest {
    /**
     * Set in setUp and used to launch the screen, open the saved theme file and read the intents
     * the app starts.
     */
    private Application app;

    @Before
    public void setUp() {
        app = TestLibrary.freshApp();
        TestLibrary.addSong(TestLibrary.musicFolder("Music"), "a.mp3", "Alpha", "Ann Lee", "First", "Pop", 200_000);
    }

    @After
    public void tearDown() {
        // paidSkinsRebuildTheScreenAndAreKept turns premium on in the PremiumHelper singleton, so
        // it is turned off here to keep that state from reaching the tests that expect locked
        // skins.
        TestLibrary.setField(PremiumHelper.C(), "premium", false);
    }

    private static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task that falls due by
        // then, so posted UI work happens before the next assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The app started again: a new process reads the saved theme and skin. */
    private PlayerActivity restart() {
        // freshApp is called for its effect only; its return value is dropped, and the launch
        // below uses the app kept from setUp.
        TestLibrary.freshApp();
        return TestLibrary.startFromLauncher(app);
    }

    private static Fragment control(FragmentActivity player) {
        // Null when no fragment has this tag, which would fail assertSkin with a
        // NullPointerException rather than an assertion message.
        return player.getSupportFragmentManager().findFragmentByTag(BasePlayerControlFragment.TAG);
    }

    private static Fragment body(FragmentActivity player) {
        return player.getSupportFragmentManager().findFragmentByTag(BasePlayerBodyFragment.TAG);
    }

    /** Opens the options dialog with its button and taps one of its rows. */
    private static void openOption(PlayerActivity player, int row) {
        player.findViewById(R.id.ib_open_quick_setting).performClick();
        // Gives the dialog time to be added, since findFragmentByTag does not see it until the
        // transaction has run.
        idle(100);
        DialogFragment options = (DialogFragment) player.getSupportFragmentManager().findFragmentByTag("QuickSettingDialog");
        options.requireView().findViewById(row).performClick();
        // The longer wait lets whatever the tapped row starts (a dialog, a new activity) finish
        // before the caller looks for it.
        idle(1000);
    }

    /** Shows the skin chooser from the options dialog and swipes to the card at that place. */
    private static Fragment skinCard(PlayerActivity player, int position) {
        openOption(player, R.id.second_option);
        ThemeChooserDialog chooser = (ThemeChooserDialog) player.getSupportFragmentManager()
                .findFragmentByTag("ThemeChooserDialog");
        ViewPager pager = chooser.requireView().findViewById(R.id.c1);
        // Jumps straight to the page, with no scroll animation to wait for; the short idle lets
        // the pager create that page's fragment.
        pager.setCurrentItem(position, false);
        idle(100);
        // The child manager holds only the pages the pager has created, and its order need not
        // follow page order, so the card is matched by the module id stored under "module_id" in
        // its arguments.
        int id = ThemeModuleProvider.getInstance().getModules(player).get(position).getId();
        for (Fragment card : chooser.getChildFragmentManager().getFragments()) {
            XThemeModule module = card.getArguments().getParcelable("module_id");
            if (module.getId() == id) {
                return card;
            }
        }
        throw new AssertionError("no card at " + position);
    }

    /** Picks the skin at that place in the chooser; the screen is built again with it. */
    private static PlayerActivity chooseSkin(PlayerActivity player, int position, int id) {
        // Captured before the tap, because after the screen is rebuilt the controller returns the
        // new activity; comparing it with the old one shows the rebuild has happened.
        ActivityController<PlayerActivity> controller = controller(player);
        skinCard(player, position).requireView().findViewById(R.id.W2).performClick();
        TestLibrary.waitFor(() -> controller.get() != player);
        assertEquals(id, ThemeManager.getInstance().getThemeModule().getId());
        return controller.get();
    }

    /** Robolectric's driver of the activity's lifecycle. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> ActivityController<T> controller(T activity) {
        try {
            // Robolectric's shadow keeps its controller in a private field named "controller";
            // reading it needs reflection, and a missing field surfaces as IllegalStateException.
            java.lang.reflect.Field field = shadowOf(activity).getClass().getDeclaredField("controller");
            field.setAccessible(true);
            return (ActivityController<T>) field.get(shadowOf(activity));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Fragment findFragment(FragmentManager manager, String tag) {
        for (Fragment fragment : manager.getFragments()) {
            // Depth-first: each fragment is checked by tag first, then its own child fragments, so
            // a dialog shown from inside another fragment is still found. The first match wins,
            // and null means none at any depth.
            Fragment found = tag.equals(fragment.getTag()) ? fragment : findFragment(fragment.getChildFragmentManager(), tag);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static int background(FragmentActivity player) {
        // Assumes the control fragment's root background is a plain ColorDrawable; any other
        // drawable throws ClassCastException.
        return ((ColorDrawable) control(player).requireView().getBackground()).getColor();
    }

    /** Whether the colour theme in the saved file, read once, passes the check; false while it is being written. */
    private boolean saved(java.util.function.Predicate<XTheme> check) {
        // Reads one Java-serialized XTheme from the app's private file "c_theme".
        try (java.io.ObjectInputStream in = new java.io.ObjectInputStream(app.openFileInput("c_theme"))) {
            return check.test((XTheme) in.readObject());
        } catch (Exception e) {
            // Any failure (no file yet, half-written data, wrong class) counts as false, so
            // waitFor simply polls again.
            return false;
        }
    }

    private static void assertSkin(FragmentActivity player, Class<?> control, Class<?> body) {
        // Exact class match, so a subclass of the expected fragment would fail.
        assertEquals(control, control(player).getClass());
        assertEquals(body, body(player).getClass());
        assertTrue(control(player).isVisible() && body(player).isVisible());
    }

    @Test
    public void defaultSkinAndLockedPremiumSkins() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        assertSkin(player, DefaultPlayerControlFragment.class, DefaultPlayerBodyFragment.class);

        // Place 1 holds module 100, as the paid test shows, so without premium it is a locked
        // card.
        Fragment style = skinCard(player, 1);
        for (Fragment card : style.getParentFragment().getChildFragmentManager().getFragments()) {
            int id = card.getArguments().<XThemeModule>getParcelable("module_id").getId();
            // Only module 1, the default, hides its lock view j1. The check covers only the cards
            // the pager has created.
            assertEquals(id == 1 ? View.GONE : View.VISIBLE, card.requireView().findViewById(R.id.j1).getVisibility());
        }
        style.requireView().findViewById(R.id.W2).performClick();
        idle(1000);
        // Tapping the locked card without premium leaves module 1 in place and keeps the default
        // fragments.
        assertEquals(1, ThemeManager.getInstance().getThemeModule().getId());
        assertSkin(player, DefaultPlayerControlFragment.class, DefaultPlayerBodyFragment.class);
    }

    @Test
    public void turningThePhoneWhileTheChosenSkinLoadsKeepsTheChooserOpen() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        Fragment card = skinCard(player, 0);
        // AsyncTask work goes to this paused executor and is held until runAll, so the recreate
        // below happens while the chosen skin is still loading.
        PausedExecutorService loads = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(loads);
        card.requireView().findViewById(R.id.W2).performClick();
        ActivityController<PlayerActivity> controller = controller(player);
        controller.recreate();
        // The held load runs only after the activity has been rebuilt, and the chooser must still
        // be attached to the new activity.
        loads.runAll();
        idle(1000);
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("ThemeChooserDialog").isAdded());
        assertEquals(1, ThemeManager.getInstance().getThemeModule().getId());
    }

    /** An icon that keeps the tint it is given. */
    private static class Icon extends ColorDrawable {
        private ColorStateList tint;

        @Override
        public void setTintList(ColorStateList tint) {
            this.tint = tint;
        }
    }

    @Test
    public void iconsOnEitherSideOfATextTakeTheThemesIconColour() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        TextView text = new TextView(player);
        Icon left = new Icon();
        Icon right = new Icon();
        text.setCompoundDrawables(left, null, right, null);
        ThemeManager.getInstance().tintTextDrawables(true, text);
        int colour = ThemeManager.getInstance().getTheme().getPrimaryIconColor();
        // Checks for null first, so a missing tint fails here with a clear message rather than a
        // NullPointerException on getDefaultColor.
        assertNotNull(left.tint);
        assertEquals(colour, left.tint.getDefaultColor());
        assertEquals(colour, right.tint.getDefaultColor());
    }

    @Test
    public void paidSkinsRebuildTheScreenAndAreKept() {
        // Set before launch so the screen starts with the paid skins unlocked.
        TestLibrary.setField(PremiumHelper.C(), "premium", true);
        PlayerActivity player = TestLibrary.startFromLauncher(app);

        // Place 1 is module 100, shown as StyleControlFragment and NowPlayingCoverFragment; place
        // 2 below is module 200, the Young fragments. Each skin is checked again after restart()
        // to prove it was saved.
        player = chooseSkin(player, 1, 100);
        assertSkin(player, StyleControlFragment.class, NowPlayingCoverFragment.class);
        player = restart();
        assertSkin(player, StyleControlFragment.class, NowPlayingCoverFragment.class);

        player = chooseSkin(player, 2, 200);
        assertSkin(player, YoungControlFragment.class, YoungPlayerBodyFragment.class);
        player = restart();
        assertSkin(player, YoungControlFragment.class, YoungPlayerBodyFragment.class);
        // The Young skin's own options button leads back to the chooser.
        assertSkin(chooseSkin(player, 0, 1), DefaultPlayerControlFragment.class, DefaultPlayerBodyFragment.class);
    }

    @Test
    public void colourThemeRethemesTheOpenScreensAndIsKept() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        // The options dialog's header opens the settings index, whose colours row lists the themes.
        openOption(player, R.id.X);
        // Paused because the settings activity now takes the foreground; the player's background
        // colour is checked only after resume.
        controller(player).pause();
        // Robolectric records the started intent without launching it, so the settings activity is
        // built from that intent by hand.
        Intent index = shadowOf(app).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, index).setup().get();
        idle(500);
        settings.findViewById(R.id.extra_colors).performClick();
        idle(100);
        DialogFragment colours = (DialogFragment) findFragment(settings.getSupportFragmentManager(), "ThemeColorDialog");
        RecyclerView grid = colours.requireView().findViewById(R.id.k1);
        // Waits until the theme list has loaded with more than one entry, since index 1 is used
        // below.
        TestLibrary.waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 1);
        // Without an exact measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1000, 1000);
        // The theme at index 1 of loadThemes is taken to be the one shown at adapter position 1 in
        // the grid.
        XTheme red = ThemeManager.getInstance().loadThemes(app)[1];
        grid.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.S2).performClick();
        idle(100);

        assertEquals(red.getId(), ThemeManager.getInstance().getTheme().getId());
        // The already open settings screen is rethemed at once: its status bar takes the new
        // primary colour.
        assertEquals(red.getPrimaryColor(), settings.getWindow().getStatusBarColor());
        controller(player).resume();
        assertEquals(red.getBackgroundColor(), background(player));
        // The restart is done only after the file shows the new theme id, so it cannot read the
        // old one.
        TestLibrary.waitFor(() -> saved(theme -> theme.getId() == red.getId()));
        player = restart();
        assertEquals(red.getId(), ThemeManager.getInstance().getTheme().getId());
        assertEquals(red.getBackgroundColor(), background(player));
    }

    @Test
    public void colourChangeKeepsTheSkin() {
        PlayerActivity player = TestLibrary.startFromLauncher(app);
        // Module 200, the Young skin in the paid test, is set straight through ThemeManager and
        // not through the chooser.
        ThemeManager.getInstance().setThemeModule(app, ThemeModuleProvider.getInstance().getModule(app, 200));
        TestLibrary.waitFor(() -> saved(theme -> theme.getSelectedModule() == 200));
        XTheme red = ThemeManager.getInstance().loadThemes(app)[1];
        player.selectTheme(red);
        TestLibrary.waitFor(() -> saved(theme -> theme.getId() == red.getId()));
        // Saving a new colour theme must keep the selected module, so the Young fragments come
        // back after restart.
        assertSkin(restart(), YoungControlFragment.class, YoungPlayerBodyFragment.class);
    }
}
