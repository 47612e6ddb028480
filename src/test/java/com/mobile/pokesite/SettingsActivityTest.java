/*
 * Robolectric tests of the settings screen, reached as the user reaches it: the main activity's
 * settings item is clicked, and the activity it started for a result is built and set up. Each
 * change is made by calling the preference's change listener, so what follows shows what the
 * activity does with the backend's answer. That answer can arrive later, so it is awaited with
 * waitFor.
 */
package com.mobile.pokesite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.preference.Preference;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.mobile.pokesite.util.GlobalData;
import com.mobile.pokesite.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

public class SettingsActivityTest extends AppTestBase {
    private final Context app = RuntimeEnvironment.getApplication();

    /* Opens Settings from the main screen's menu, as the user does. */
    private static ActivityController<SettingsActivity> openSettings(MainActivity main) {
        // The menu starts settings for a result, so its intent is read from that queue; setup then
        // runs the activity up to resumed.
        shadowOf(main).clickMenuItem(R.id.action_settings);
        return Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
    }

    /**
     * This skips Preference's own storing: the return value (true accepts, false keeps the old
     * value) comes straight from the app's listener, and any change to the preference itself is
     * left to the app.
     */
    private static boolean change(Preference preference, Object value) {
        return preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
    }

    @Test
    public void renamingSendsTheNewNameAndShowsIt() throws Exception {
        signIn("ash");
        final SettingsActivity settings = openSettings(launch()).get();
        assertTrue((settings.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals("ash", settings.editName.getSummary());
        change(settings.editName, "ashley");
        // The summary may change only once the backend answers, so it is awaited.
        waitFor(() -> "ashley".equals(String.valueOf(settings.editName.getSummary())));
        assertEquals("ashley", PreferenceUtil.getName(settings));
        assertEquals("Failed", call("add_user", "{\"nickname\":\"ashley\",\"gcm_regid\":\"\"}"));
    }

    @Test
    public void floatingWindowShowsWhileSettingsIsAwayAndMovesByDrag() throws Exception {
        signIn("ash");
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<SettingsActivity> controller = openSettings(launch());
        // Earlier starts are dropped so that the next service read is the one started on pause.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        assertTrue(change(controller.get().switchFloating, true));
        assertTrue(PreferenceUtil.isFloatingEnabled(app));

        controller.pause();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        // Only create runs, so the icon must be added there; the icon is the last view added.
        ServiceController<FloatingWindowService> service = Robolectric.buildService(FloatingWindowService.class, started).create();
        ShadowWindowManagerImpl windows = Shadow.extract(service.get().getSystemService(Context.WINDOW_SERVICE));
        View icon = windows.getViews().get(windows.getViews().size() - 1);
        assertTrue(icon instanceof ImageView);
        WindowManager.LayoutParams place = (WindowManager.LayoutParams) icon.getLayoutParams();
        assertEquals(300, place.x);
        assertEquals(0, place.y);

        // Drag trace: the touch goes down at 10,10 and moves to 60,30, a shift of 50 by 20, so the
        // icon goes from 300,0 to 350,20, and that place ends up stored in the preferences.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 30, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 30, 0));
        assertEquals(350, PreferenceUtil.getFloatingX(app));
        assertEquals(20, PreferenceUtil.getFloatingY(app));
        // A down and an up at one point, with no move between, counts as a tap and opens
        // MainActivity.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 30, MotionEvent.ACTION_DOWN, 60, 30, 0));
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_UP, 60, 30, 0));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());

        controller.resume();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(FloatingWindowService.class.getName(), stopped.getComponent().getClassName());
        service.destroy();
        assertFalse(windows.getViews().contains(icon));
    }

    @Test
    public void floatingSwitchFlipsBelowAndroid6() throws Exception {
        signIn("ash");
        SettingsActivity settings = openSettings(launch()).get();
        int sdk = Build.VERSION.SDK_INT;
        // API 22 is below Android 6, where overlays need no runtime grant; canDrawOverlays is not
        // set in this test, so acceptance shows the check is skipped.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertTrue(change(settings.switchFloating, true));
        } finally {
            // SDK_INT is static and shared by the whole run, so it is always restored.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertTrue(PreferenceUtil.isFloatingEnabled(app));
    }

    @Test
    public void floatingWindowNeedsANickname() {
        ShadowSettings.setCanDrawOverlays(true);
        SettingsActivity settings = openSettings(launch()).get();
        // There is no signIn here, so there is no nickname: the switch refuses, a dialog explains
        // why, and nothing is stored.
        assertFalse(change(settings.switchFloating, true));
        assertEquals("Please add your nickname first.", message(dialog()));
        assertFalse(PreferenceUtil.isFloatingEnabled(app));
    }

    @Test
    public void aSightingNoticeWhileSettingsIsOpenShowsTheFriendsTab() throws Exception {
        signIn("ash");
        // MainActivity is built directly, not with launch, so the test can pause and resume it.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingsActivity> settings = openSettings(main.get());
        main.pause();
        settings.resume();

        deliverSighting(app.getString(R.string.sender_id));
        waitFor(() -> settings.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(settings.get()).getResultCode());
        // Robolectric does not pass a result back by itself; receiveResult matches this intent to
        // the one the menu started to find the request code, then hands main the result that
        // settings set.
        shadowOf(main.get()).receiveResult(new Intent(main.get(), SettingsActivity.class),
                Activity.RESULT_OK, shadowOf(settings.get()).getResultIntent());
        main.resume();
        waitFor(() -> "misty sighting".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((ViewPager) main.get().findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void sharingSwitchesFlipOnlyWhenTheBackendAgrees() throws Exception {
        int id = signIn("ash");
        call("drop_location", "{\"user_id\":" + id + ",\"lat\":1.5,\"lng\":2.5,\"place\":\"Gym\"}");
        final SettingsActivity settings = openSettings(launch()).get();
        assertTrue(settings.switchWorld.isChecked());
        // The listener refuses, so the preference stays as it was; the activity unchecks it once
        // the backend agrees.
        assertFalse(change(settings.switchWorld, false));
        waitFor(() -> !settings.switchWorld.isChecked());
        assertFalse(PreferenceUtil.isShareWorld(settings));
        assertEquals("[]", call("get_world", "{}"));

        GlobalData.user_id = 99;
        change(settings.switchFriends, false);
        waitFor(() -> "Cannot save your setting.".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.switchFriends.isChecked());
        assertTrue(PreferenceUtil.isShareFriends(settings));
    }
}
