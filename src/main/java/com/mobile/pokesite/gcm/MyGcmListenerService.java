/*
 * Handles incoming push messages from the configured sender and turns each one into a sighting for
 * the user. onMessageReceived parses the user, location, name and coordinates into instance
 * fields. When GlobalData.isActive is set it broadcasts them under
 * GlobalData.NOTIFICATION_RECEIVED; otherwise it calls sendNotification. That method reads those
 * same fields to build a notification that opens MainActivity, so they must be filled before it
 * runs.
 */
package com.mobile.pokesite.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.mobile.pokesite.MainActivity;
import com.mobile.pokesite.R;
import com.mobile.pokesite.util.GlobalData;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";
    int friend_id;
    int location_id;
    String friend_name;
    double latitude;
    double longtitude;

    @Override
    public void onMessageReceived(String from, Bundle data) {
        Log.d(TAG, "sender_id: " + from);

        // Messages from any other sender are ignored without error.
        if(from.contentEquals(getResources().getText(R.string.sender_id))){
            // Integer.valueOf and Double.valueOf throw when a key is missing or not a number, so
            // the payload must carry user_id, location_id, latitude and longtitude as numeric
            // strings.
            friend_id = Integer.valueOf(data.getString("user_id"));
            location_id = Integer.valueOf(data.getString("location_id"));
            friend_name = data.getString("name");
            latitude = Double.valueOf(data.getString("latitude"));
            longtitude = Double.valueOf(data.getString("longtitude"));

            if (GlobalData.isActive){
                Intent intent = new Intent(GlobalData.NOTIFICATION_RECEIVED);
                intent.putExtra("location_id", location_id);
                intent.putExtra("friend_name", friend_name);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longtitude", longtitude);
                sendBroadcast(intent);
            }
            else {
                sendNotification();
            }
        }
    }

    private void sendNotification() {
        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        resultIntent.putExtra("location_id", location_id);
        resultIntent.putExtra("friend_name", friend_name);
        resultIntent.putExtra("latitude", latitude);
        resultIntent.putExtra("longtitude", longtitude);

        // FLAG_UPDATE_CURRENT replaces the extras of a pending intent already held for request
        // code 0, so a tap opens the latest sighting, and FLAG_ONE_SHOT lets it fire only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle(getString(R.string.app_name));
        mBuilder.setContentText(friend_name + " sighting");
        mBuilder.setPriority(1);
        mBuilder.setVibrate(new long[]{1000, 1000, 1000, 1000, 1000});
        mBuilder.setAutoCancel(true);
        mBuilder.setSound(defaultSoundUri);
        mBuilder.setLights(Color.BLUE, 3000, 3000);
        mBuilder.setContentIntent(pendingIntent);

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // A fixed id makes each new sighting replace the previous notification instead of
        // stacking.
        int notificationID = 101;

        mNotificationManager.notify(notificationID, mBuilder.build());
    }
}
