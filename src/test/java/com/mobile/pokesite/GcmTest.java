/*
 * Checks the GCM paths against the backend from end to end. A signed-in launch must start
 * RegistrationIntentService, and the token it gets must reach the backend for that user. A
 * sighting from the app's sender must raise a notification that opens the Friends tab, and a later
 * sighting must change which location the notice opens. A message from any other sender must be
 * dropped.
 */
package com.mobile.pokesite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;

import com.mobile.pokesite.gcm.RegistrationIntentService;
import com.mobile.pokesite.util.PreferenceUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class GcmTest extends AppTestBase {
    /**
     * The Robolectric application serves as the context for preferences, strings and system
     * services.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void registrationSendsTheTokenOfARegisteredUser() throws Exception {
        int id = signIn("ash");
        launch();
        // Robolectric only records started services, so the test takes the recorded intent and
        // runs the IntentService's handler itself.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, started).create().handleIntent();
        String token = PreferenceUtil.getGCMToken(app);
        assertTrue(token.length() > 0);
        // The toast appears only after the backend answers on a background thread, hence waitFor.
        // After it, the backend must hold this user's stored token.
        waitFor(() -> "GCM Token successfully registered to server.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(token, backend.gcmRegidOf(id));
    }

    @Test
    public void aSightingInTheBackgroundNotifiesAndOpensTheFriendsTab() throws Exception {
        signIn("ash");
        deliverSighting(app.getString(R.string.sender_id));
        // The content text is the sender's name plus " sighting", and tapping the notification
        // must target MainActivity.
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        assertEquals("misty sighting", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        // Launching with the notification's intent must show the same text as a toast and select
        // page 1, the Friends tab.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        waitFor(() -> "misty sighting".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.viewPager)).getCurrentItem());
    }

    @Test
    public void aSecondNoticeOpensTheSecondSighting() throws Exception {
        signIn("ash");
        deliverSighting(app.getString(R.string.sender_id), "7");
        deliverSighting(app.getString(R.string.sender_id), "8");
        Notification notification = shadowOf(notifications()).getAllNotifications().get(0);
        // After two messages, the notification at index 0 must carry the second location, 8, as an
        // int extra, although it was delivered as the string "8".
        assertEquals(8, shadowOf(notification.contentIntent).getSavedIntent().getIntExtra("location_id", 0));
    }

    @Test
    public void aMessageFromAnotherSenderIsIgnored() {
        // This sender does not match R.string.sender_id, so neither a notification nor any
        // broadcast may result.
        deliverSighting("123");
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().isEmpty());
    }
}
