/*
 * Drives MainActivity through Robolectric against the fresh backend that AppTestBase provides.
 * Covers the first-run welcome and nickname registration, the help, share and add-friend menu
 * items, dropping and removing sightings, location updates across pause and resume, each tab's
 * marker list and the time-zone lookup. Tests seed the backend directly with call and addUser.
 * They read the app's results from toasts, dialogs, preferences, GlobalData and the text of each
 * tab's marker views. They use waitFor wherever the app answers from a background request.
 */
package com.mobile.pokesite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.mobile.pokesite.net.GlobalAPI;
import com.mobile.pokesite.util.GlobalData;
import com.mobile.pokesite.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    /**
     * Null until some toast has been shown, so comparisons put the expected text first.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Joins every marker view's text, with a newline after each. A tab with no view yet gives "",
     * and a child that is not a TextView throws ClassCastException.
     */
    static String lines(MainActivity activity, int tab) {
        ViewGroup map = map(activity, tab);
        StringBuilder text = new StringBuilder();
        for (int i = 0; map != null && i < map.getChildCount(); i++)
            text.append(((TextView) map.getChildAt(i)).getText()).append('\n');
        return text.toString();
    }

    /**
     * Grants both location permissions, enables GPS and sets what getLastKnownLocation returns;
     * null means no known location.
     */
    private static void enableLocation(Location lastKnown) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, lastKnown);
    }

    static Location location(double lat, double lng) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        return location;
    }

    @Test
    public void launchShowsThreeTabsAndTheWelcome() {
        MainActivity activity = launch();
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabMap);
        assertEquals(3, tabs.getTabCount());
        assertEquals("My sightings", tabs.getTabAt(0).getText());
        assertEquals("Friends", tabs.getTabAt(1).getText());
        assertEquals("World", tabs.getTabAt(2).getText());
        // With no stored user, launch opens the welcome dialog at once.
        assertEquals("Welcome!", shadowOf(dialog()).getTitle());
        assertEquals(activity.getString(R.string.message_welcome), message(dialog()));
    }

    @Test
    public void welcomeAsksForANicknameAndAnEmptyOneSendsNothing() throws Exception {
        MainActivity activity = launch();
        // Pressing OK on the welcome must lead to the nickname prompt.
        ok();
        assertEquals("Nickname", shadowOf(dialog()).getTitle());
        answer("");
        // Uses a fixed pause instead of waitFor because the expected outcome is that nothing
        // happens; idling then runs anything posted meanwhile.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, PreferenceUtil.getId(activity));
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // A fresh backend gives its first user id 1, so a reply of "1" here proves the empty
        // nickname added no user.
        assertEquals("1", call("add_user", "{\"nickname\":\"ash\",\"gcm_regid\":\"\"}"));
    }

    @Test
    public void nicknameFromTheFirstRunRegisters() throws Exception {
        final MainActivity activity = launch();
        ok();
        answer("ash");
        waitFor(() -> PreferenceUtil.getId(activity) != 0);
        // This is the first user on a fresh backend, so the id is 1.
        assertEquals(1, GlobalData.user_id);
        assertEquals("ash", PreferenceUtil.getName(activity));

        // The location request was started last; before it, the overlay settings screen, which
        // answers RESULT_CANCELED even when the user allows it.
        shadowOf(activity).getNextStartedActivityForResult();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // Although the result is RESULT_CANCELED, the floating window must end up enabled once
        // overlay drawing is allowed.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(PreferenceUtil.isFloatingEnabled(activity));
    }

    @Test
    public void aTakenNicknameIsRefused() throws Exception {
        // Registered directly on the backend, so the nickname is already taken before the app asks
        // for it.
        addUser("misty");
        MainActivity activity = launch();
        // The prompt becomes the latest dialog, opened on top of the welcome that launch showed.
        activity.showNameDialog();
        answer("misty");
        // The refusal arrives as a dialog after the backend answers, and no id is stored.
        waitFor(() -> message(dialog()).equals("User named misty already exists."));
        assertEquals(0, PreferenceUtil.getId(activity));
    }

    @Test
    public void helpShowsTheWelcomeAgain() throws Exception {
        signIn("ash");
        MainActivity activity = launch();
        // The user is signed in with first run off, so no dialog exists until help is chosen.
        assertNull(dialog());
        shadowOf(activity).clickMenuItem(R.id.action_help);
        assertEquals("Welcome!", shadowOf(dialog()).getTitle());
    }

    @Test
    public void shareOffersTheShareText() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(activity.getString(R.string.subject_share), send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.message_share), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void addingAFriendNeedsANickname() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_follow);
        // Without a signed-in user, the follow item shows this message instead of a prompt.
        assertEquals("Please add your nickname.", message(dialog()));
    }

    @Test
    public void addingAFriendOpensTheFriendsTab() throws Exception {
        signIn("ash");
        addUser("misty");
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_follow);
        // brock is not registered, so the lookup must end in a toast; misty then succeeds, and the
        // pager must move to page 1.
        answer("brock");
        waitFor(() -> "Cannot find brock".equals(toast()));
        shadowOf(activity).clickMenuItem(R.id.action_follow);
        answer("misty");
        waitFor(() -> "misty has been added to your friends list.".equals(toast()));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aSightItemDropsTheSightingWhereTheUserStands() throws Exception {
        int id = signIn("ash");
        enableLocation(location(35.6, 139.7));
        final MainActivity activity = launch();
        // Menu item id 2 must sight the current location with place Gym. The backend's record must
        // carry those coordinates and that place, and the sighting must then head tab 0's list.
        shadowOf(activity).clickMenuItem(2);
        waitFor(() -> "Your location has been sighted successfully.".equals(toast()));
        String sightings = call("get_user", "{\"user_id\":" + id + "}");
        assertTrue(sightings, sightings.contains("\"latitude\":35.6,\"longtitude\":139.7"));
        assertTrue(sightings, sightings.contains("\"place\":\"Gym\""));
        waitFor(() -> lines(activity, 0).startsWith("Gym\n"));
    }

    @Test
    public void locationUpdatesRunOnlyWhileTheScreenIsShown() {
        enableLocation(location(35.6, 139.7));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLocationManager manager = shadowOf((LocationManager) controller.get().getSystemService(Context.LOCATION_SERVICE));
        // One GPS listener while resumed, none after pause, and exactly one again after resume, so
        // updates are never registered twice.
        assertEquals(1, manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        controller.pause();
        assertTrue(manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        controller.resume();
        assertEquals(1, manager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void noLocationFixDropsNothing() throws Exception {
        signIn("ash");
        enableLocation(null);
        MainActivity activity = launch();
        // With no last known location, the toast must already be showing when the click returns,
        // without any backend round trip.
        shadowOf(activity).clickMenuItem(1);
        assertEquals("Cannot get your location info.", toast());
    }

    @Test
    public void friendsTabShowsFriendsWhoShareAndWorldTabThoseWhoShareWithTheWorld() throws Exception {
        int ash = signIn("ash");
        int misty = addUser("misty");
        int brock = addUser("brock");
        int gary = addUser("gary");
        call("drop_location", "{\"user_id\":" + misty + ",\"lat\":1.5,\"lng\":2.5,\"place\":\"Gym\"}");
        call("drop_location", "{\"user_id\":" + brock + ",\"lat\":3.5,\"lng\":4.5,\"place\":\"Pokestop\"}");
        call("drop_location", "{\"user_id\":" + gary + ",\"lat\":5.5,\"lng\":6.5,\"place\":\"Pokemon\"}");
        // misty keeps both kinds of sharing, brock stops sharing with friends, and gary stops
        // sharing with the world; ash follows misty and brock.
        call("share_friends", "{\"user_id\":" + brock + ",\"friend_share\":\"false\"}");
        call("share_world", "{\"user_id\":" + gary + ",\"world_share\":\"false\"}");
        call("add_friend", "{\"user_id\":" + ash + ",\"nickname\":\"misty\"}");
        call("add_friend", "{\"user_id\":" + ash + ",\"nickname\":\"brock\"}");

        final MainActivity activity = launch();
        // The Friends tab must show only misty's Gym, because brock no longer shares with friends
        // and gary is not a friend.
        waitFor(() -> lines(activity, 1).startsWith("Gym\n"));
        // Counts the occurrences of "lat/lng": text holding one marker splits into two pieces, and
        // 2 - 1 = 1 marker.
        assertEquals(1, lines(activity, 1).split("lat/lng").length - 1);
        ((ViewPager) activity.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Selecting the World page and waiting again gives its list time to fill. It must hold
        // misty and brock but not gary, who stopped sharing with the world.
        waitFor(() -> lines(activity, 2).contains("Pokestop\n"));
        assertTrue(lines(activity, 2).contains("Gym\n"));
        assertFalse(lines(activity, 2).contains("Pokemon"));
    }

    @Test
    public void aConfirmedLongPressRemovesASighting() throws Exception {
        int id = signIn("ash");
        call("drop_location", "{\"user_id\":" + id + ",\"lat\":1.5,\"lng\":2.5,\"place\":\"Gym\"}");
        final MainActivity activity = launch();
        waitFor(() -> !lines(activity, 0).isEmpty());
        // A long press on the first marker must ask for confirmation before anything is deleted.
        map(activity, 0).getChildAt(0).performLongClick();
        assertEquals("Confirm", shadowOf(dialog()).getTitle());
        ok();
        waitFor(() -> "Selected site has been removed successfully.".equals(toast()));
        // The user's sightings on the backend must now be an empty JSON array, and the tab's list
        // must empty afterwards.
        assertEquals("[]", call("get_user", "{\"user_id\":" + id + "}"));
        waitFor(() -> lines(activity, 0).isEmpty());
    }

    @Test
    public void aLocationFixLooksUpTheTimeZone() throws Exception {
        MainActivity activity = launch();
        // Feeds a location straight to the activity's location callback. The lookup must set
        // GlobalData.timeZoneId to Etc/GMT-9, the zone nine hours ahead of UTC.
        activity.onLocationChanged(location(35.6, 139.7));
        waitFor(() -> "Etc/GMT-9".equals(GlobalData.timeZoneId));

        ContentValues values = new ContentValues();
        // A location value that is not a pair of coordinates must leave timeZoneId null, replacing
        // the zone set by the first lookup.
        values.put("url", GlobalAPI.get_timezone_from_gps);
        values.put("location", "north");
        activity.new TimezoneAsyncTask(activity).execute(values);
        waitFor(() -> GlobalData.timeZoneId == null);
    }
}
