/*
 * Checks the overlay-permission helper on a plain activity. Without the grant the check fails, and
 * a request opens the system screen for this package's overlay permission with the helper's
 * request code. Once Robolectric's settings shadow grants overlays, the check passes.
 */
package com.mobile.pokesite.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MarshmallowPermissionsTest {

    @Test
    public void theOverlayPermissionIsAskedForAndReadOnItsSettingsScreen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertFalse(MarshmallowPermissions.checkPermissionForAlert(activity));
        MarshmallowPermissions.requestPermissionForAlert(activity);
        // The request is started for a result, so it is read from that queue along with its code.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.intent.getAction());
        // The package URI makes the screen open on this app.
        assertEquals("package:" + activity.getPackageName(), asked.intent.getDataString());
        assertEquals(MarshmallowPermissions.ALERT_PERMISSION_REQUEST_CODE, asked.requestCode);

        ShadowSettings.setCanDrawOverlays(true);
        assertTrue(MarshmallowPermissions.checkPermissionForAlert(activity));
    }
}
