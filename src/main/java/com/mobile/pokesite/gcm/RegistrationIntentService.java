/*
 * Runs once for each start request, asking InstanceID for a token scoped to the app's sender id,
 * then storing it and broadcasting only after the token is in place.
 */
package com.mobile.pokesite.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;
import com.mobile.pokesite.R;
import com.mobile.pokesite.util.AppLogger;
import com.mobile.pokesite.util.GlobalData;
import com.mobile.pokesite.util.PreferenceUtil;

import java.io.IOException;

/**
 * Gets this install's GCM token for the app's sender id, stores it and announces
 * GlobalData.REGISTRATION_COMPLETE, on which GCMRegistrationReceiver sends it to the backend.
 */
public class RegistrationIntentService extends IntentService {
    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            // getToken blocks on the network, which is acceptable here because onHandleIntent runs
            // on the IntentService's worker thread, not the main thread.
            String token = InstanceID.getInstance(this).getToken(getString(R.string.sender_id), "GCM", null);
            PreferenceUtil.putGCMToken(this, token);
            sendBroadcast(new Intent(GlobalData.REGISTRATION_COMPLETE));
        } catch (IOException e) {
            // On failure nothing is stored and no broadcast is sent, so listeners only ever hear
            // of a completed registration.
            AppLogger.e(TAG, "Failed to get the GCM token", e);
        }
    }
}
