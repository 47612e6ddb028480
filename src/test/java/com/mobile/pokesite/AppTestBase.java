/*
 * Gives each Robolectric test a new BackendStub with GlobalAPI pointed at it. Resets the static
 * GlobalData fields the app reads, so nothing from an earlier test leaks in. The helpers drive the
 * app the way a user or Android would. call and addUser talk to the backend through HttpApi,
 * signIn stores a registered user's preferences, and deliverSighting starts the GCM listener.
 * launch, dialog, ok and answer operate MainActivity and its latest AlertDialog, while waitFor
 * bridges the app's real background threads and Robolectric's paused main looper.
 */
package com.mobile.pokesite;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.EditText;

import com.mobile.pokesite.adapter.ViewPagerAdapter;
import com.mobile.pokesite.backend.BackendStub;
import com.mobile.pokesite.gcm.MyGcmListenerService;
import com.mobile.pokesite.net.HttpApi;
import com.mobile.pokesite.util.GlobalData;
import com.mobile.pokesite.util.PreferenceUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/* Runs each test against a fresh backend stand-in, with the app's globals as at a cold start. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendStub backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BackendStub();
        backend.pointGlobalApiHere();
        // These fields are static; without this reset, values written by an earlier test would be
        // seen by the next one.
        GlobalData.user_id = 0;
        GlobalData.arrMyLocation = GlobalData.arrFriendLocation = GlobalData.arrWorldLocation = null;
        GlobalData.friendInfo = null;
        GlobalData.timeZoneId = null;
        GlobalData.isActive = false;
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /* Runs the main looper until done holds; the app's AsyncTasks work on real threads. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Waits at most 500 rounds of 10 ms, about five seconds; the final assert then fails the
        // test if done still does not hold.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            // Idling runs whatever the background threads posted to the main thread, such as
            // AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /* Sends one request to the backend as the app does and returns the reply's msg. */
    protected static String call(String action, String data) throws Exception {
        // data is inserted unquoted, so it must already be JSON text. An empty reply from a failed
        // request makes the JSONObject constructor throw.
        return new JSONObject(HttpApi.getJSONResponse("{\"action\":\"" + action + "\",\"data\":" + data + "}")).getString("msg");
    }

    protected static int addUser(String nickname) throws Exception {
        // The reply's msg is the new user's id as text; the empty gcm_regid registers the user
        // without a token.
        return Integer.parseInt(call("add_user", "{\"nickname\":\"" + nickname + "\",\"gcm_regid\":\"\"}"));
    }

    /* Stores a registered user as the app would, past the first-run welcome. */
    protected static int signIn(String nickname) throws Exception {
        int id = addUser(nickname);
        PreferenceUtil.putId(RuntimeEnvironment.getApplication(), id);
        PreferenceUtil.putName(RuntimeEnvironment.getApplication(), nickname);
        // Turning first run off keeps launch() from opening the welcome dialog.
        PreferenceUtil.enableFirstRun(RuntimeEnvironment.getApplication(), false);
        return id;
    }

    /* A GCM message of a friend's sighting, delivered as Android would start the listener. */
    protected static void deliverSighting(String from) {
        // Uses location 7 when no location is given.
        deliverSighting(from, "7");
    }

    protected static void deliverSighting(String from, String locationId) {
        // Every extra is a string, matching how values arrive in a GCM message's data.
        Intent message = new Intent(RuntimeEnvironment.getApplication(), MyGcmListenerService.class)
                .putExtra("from", from).putExtra("user_id", "2").putExtra("location_id", locationId)
                .putExtra("name", "misty").putExtra("latitude", "1.5").putExtra("longtitude", "2.5");
        // Building and starting the service calls its onCreate and onStartCommand, as Android
        // would for a received message; tests check the results right after this returns.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
    }

    /* A tab's map: a list of its markers, one a line. */
    protected static ViewGroup map(MainActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.viewPager);
        // getView is null until the fragment's view exists, which the callers treat as an empty
        // map.
        return (ViewGroup) ((ViewPagerAdapter) pager.getAdapter()).getItem(tab).getView();
    }

    protected static MainActivity launch() {
        // setup() takes the activity through create, start, resume and visible, so its views and
        // dialogs exist on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    protected static AlertDialog dialog() {
        // Null when no dialog has been shown during this test.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /* Presses the latest dialog's OK. */
    protected static void ok() {
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets work the click posted to the main thread run before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Types into the latest dialog's text field and presses OK. */
    protected static void answer(String text) {
        ((EditText) shadowOf(dialog()).getView()).setText(text);
        ok();
    }
}
