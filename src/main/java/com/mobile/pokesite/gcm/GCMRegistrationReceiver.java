/*
 * Sends the stored push token to the backend whenever this receiver fires, but only for a user
 * whose saved id is positive. onReceive builds a request object holding the action name and a data
 * object with the id and token read from PreferenceUtil. It then hands the request's string form
 * to RegisterAsyncTask. BaseAsyncTask runs the request off the main thread, and onPostExecute
 * shows a toast telling whether the server answered Success.
 */
package com.mobile.pokesite.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.mobile.pokesite.net.BaseAsyncTask;
import com.mobile.pokesite.net.GlobalAPI;
import com.mobile.pokesite.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class GCMRegistrationReceiver extends BroadcastReceiver {
    Context context;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;

        // An id of 0 is PreferenceUtil's default, so nothing is sent until a user id has been
        // stored.
        if(PreferenceUtil.getId(context) > 0) {
            JSONObject tokenObj = new JSONObject();
            JSONObject data = new JSONObject();

            try {
                data.put("id", PreferenceUtil.getId(context));
                data.put("gcm_regid", PreferenceUtil.getGCMToken(context));
                tokenObj.put("action", GlobalAPI.put_gcmtoken);
                tokenObj.put("data", data);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The JSON goes out as its string form, which is the single parameter that
            // BaseAsyncTask reads.
            new RegisterAsyncTask(context).execute(tokenObj + "");
        }
    }

    public class RegisterAsyncTask extends BaseAsyncTask {

        public RegisterAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if(result != null) {
                try {
                    if(result.equals("Success")) {
                        Toast.makeText(context, "GCM Token successfully registered to server.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(context, "Cannot register gcm token to server.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Toast.makeText(context, "Cannot register gcm token to server.", Toast.LENGTH_LONG).show();
            }
        }
    }
}
