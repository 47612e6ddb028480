/*
 * Shows a preference screen with world-sharing, friend-sharing and floating-window switches plus a
 * nickname field, and sends each sharing or nickname change to a server before storing it. Each
 * listener builds a JSON request of the form {action, data}, hands it to an async task and returns
 * false, so nothing changes on screen until that task's onPostExecute reads the reply. A reply of
 * "Success" flips the stored flag and the switch; a numeric nickname reply is taken as a new user
 * id and turns the floating window on. Registration state is shared through PreferenceUtil and the
 * static GlobalData.user_id. While the screen is in the foreground it stops the floating window
 * service, sets GlobalData.isActive and closes itself when a notification broadcast arrives.
 */
package com.mobile.pokesite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.Toast;

import com.mobile.pokesite.net.BaseAsyncTask;
import com.mobile.pokesite.net.GlobalAPI;
import com.mobile.pokesite.util.AlertDialogHelper;
import com.mobile.pokesite.util.GlobalData;
import com.mobile.pokesite.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings
 */

public class SettingsActivity extends AppCompatPreferenceActivity {
    /**
     * Request code for the overlay permission screen. Both the floating switch and UserAsyncTask
     * start that screen with it, and onActivityResult matches it.
     */
    public static int OVERLAY_PERMISSION_REQ_CODE = 501;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so it only receives
     * broadcasts while the screen is in the foreground.
     */
    BroadcastReceiver broadcastReceiver;
    SwitchPreference switchWorld, switchFriends, switchFloating;
    /**
     * Each flag holds a switch's state from before a requested change, and is flipped only once
     * the change is confirmed.
     */
    boolean isWorldEnabled, isFriendsEnabled, isFloatingEnabled;
    EditTextPreference editName;
    /**
     * Kept in a field so UserAsyncTask can store and display it once the server replies.
     */
    String nickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupActionBar();
        // Must run before the findPreference calls below, which only find keys declared in
        // pref_general.
        addPreferencesFromResource(R.xml.pref_general);


        switchWorld = (SwitchPreference) findPreference("world_switch");
        switchFriends = (SwitchPreference) findPreference("friend_switch");
        switchFloating = (SwitchPreference) findPreference("floating_switch");
        editName = (EditTextPreference) findPreference("nickname_text");
        switchWorld.setChecked(PreferenceUtil.isShareWorld(this));
        switchFriends.setChecked(PreferenceUtil.isShareFriends(this));
        isFloatingEnabled = PreferenceUtil.isFloatingEnabled(this);
        switchFloating.setChecked(isFloatingEnabled);

        // An empty stored name leaves the field's summary as the XML defines it.
        if (!PreferenceUtil.getName(this).equals("")) {
            editName.setSummary(PreferenceUtil.getName(this));
            editName.setText(PreferenceUtil.getName(this));
        }

        // Any broadcast matching GlobalData.NOTIFICATION_RECEIVED closes this screen and hands the
        // received intent back to the caller as RESULT_OK data.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SettingsActivity.this.setResult(Activity.RESULT_OK, intent);
                finish();
            }
        };

        switchWorld.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Reads the id saved through PreferenceUtil, while the other listeners read
                // GlobalData.user_id; UserAsyncTask sets both after registration.
                if (PreferenceUtil.getId(SettingsActivity.this) == 0)
                    new AlertDialogHelper(SettingsActivity.this, null, "Please add your nickname first.");
                else {
                    // The change listener runs before the switch updates, so isChecked() still
                    // gives the old state. The request asks for its opposite: for example, an
                    // unchecked switch sends world_share "true".
                    isWorldEnabled = ((SwitchPreference) preference).isChecked();

                    JSONObject jsonObject = new JSONObject();
                    JSONObject post_dict = new JSONObject();

                    try {
                        post_dict.put("user_id", GlobalData.user_id);
                        post_dict.put("world_share", String.valueOf(!isWorldEnabled));
                        jsonObject.put("action", GlobalAPI.update_world);
                        jsonObject.put("data", post_dict);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new WorldAsyncTask(SettingsActivity.this).execute(String.valueOf(jsonObject));
                }
                // Returning false keeps the switch as it is; WorldAsyncTask sets it only after a
                // "Success" reply.
                return false;
            }
        });
        switchFriends.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                if (GlobalData.user_id == 0)
                    new AlertDialogHelper(SettingsActivity.this, null, "Please add your nickname first.");
                else {
                    // Holds the old state here too, so friend_share carries the opposite value as
                    // a string.
                    isFriendsEnabled = ((SwitchPreference) preference).isChecked();
                    JSONObject jsonObject = new JSONObject();
                    JSONObject post_dict = new JSONObject();

                    try {
                        post_dict.put("user_id", GlobalData.user_id);
                        post_dict.put("friend_share", String.valueOf(!isFriendsEnabled));
                        jsonObject.put("action", GlobalAPI.update_friend);
                        jsonObject.put("data", post_dict);
                    } catch (JSONException e) {
                        e.printStackTrace();

                    }
                    new FriendsAsyncTask(SettingsActivity.this).execute(String.valueOf(jsonObject));
                }
                // Returning false keeps the switch as it is until FriendsAsyncTask confirms the
                // change.
                return false;
            }
        });

        switchFloating.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // Stays false when the permission screen is opened, so the switch is not flipped
                // here; onActivityResult flips it if permission is granted.
                boolean result = false;
                isFloatingEnabled = ((SwitchPreference) preference).isChecked();
                // Turning the window off is allowed without an id, but turning it on (switch
                // currently off) needs a registered user.
                if (GlobalData.user_id == 0 && !isFloatingEnabled)
                    new AlertDialogHelper(SettingsActivity.this, null, "Please add your nickname first.");
                else {
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (Settings.canDrawOverlays(SettingsActivity.this)) {
                            PreferenceUtil.enableFloating(SettingsActivity.this, !isFloatingEnabled);
                            // From API 23, only when overlay permission is already granted does the
                            // switch flip immediately.
                            result = true;
                        } else { //If the draw over permission is not available open the settings screen to grant the overlay permission
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                    Uri.parse("package:" + getPackageName()));
                            // The switch is left unchanged; onActivityResult checks the permission
                            // again when this screen returns.
                            startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                        }
                    } else {
                        // Before API 23 there is no runtime overlay check here, so the opposite of
                        // the old state is stored and the switch flips at once.
                        PreferenceUtil.enableFloating(SettingsActivity.this, !isFloatingEnabled);
                        result = true;
                    }
                }
                return result;
            }
        });

        editName.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object o) {
                // o is the text just entered in the dialog; the field still shows the previous
                // value.
                nickname = o.toString();
                JSONObject jsonObject = new JSONObject();
                JSONObject post_dict = new JSONObject();

                try {
                    post_dict.put("nickname", nickname);
                    // The GCM token goes with both the create request and the rename request.
                    post_dict.put("gcm_regid", PreferenceUtil.getGCMToken(SettingsActivity.this));
                    // An id of 0 means no user exists yet, so put_user asks the server to create
                    // one. Otherwise update_name renames the user, and user_id is added to
                    // identify them.
                    if (GlobalData.user_id == 0) {
                        jsonObject.put("action", GlobalAPI.put_user);

                    } else {
                        post_dict.put("user_id", GlobalData.user_id);
                        jsonObject.put("action", GlobalAPI.update_name);
                    }
                    jsonObject.put("data", post_dict);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                new UserAsyncTask(SettingsActivity.this).execute(String.valueOf(jsonObject));
                // Returning false leaves the field unchanged until UserAsyncTask accepts the
                // reply.
                return false;

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The floating window is hidden while this screen is shown. onPause starts it again if it
        // is still enabled.
        if (PreferenceUtil.isFloatingEnabled(this)) {
            Intent intent = new Intent(SettingsActivity.this, FloatingWindowService.class);
            stopService(intent);
        }
        registerReceiver(broadcastReceiver, new IntentFilter(GlobalData.NOTIFICATION_RECEIVED));
        GlobalData.isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (PreferenceUtil.isFloatingEnabled(this)) {
            Intent intent = new Intent(SettingsActivity.this, FloatingWindowService.class);
            startService(intent);
        }
        // Balances the registerReceiver in onResume. Unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(broadcastReceiver);
        GlobalData.isActive = false;
    }

    //Toggle the floating window once the overlay permission has been granted
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reached after the overlay permission screen returns, whether the floating switch or
        // UserAsyncTask opened it.
        if (requestCode == OVERLAY_PERMISSION_REQ_CODE) {
            if (Build.VERSION.SDK_INT >= 23) {
                if (Settings.canDrawOverlays(this)) {
                    // Toggles from the last recorded state, so false becomes true and is stored
                    // and shown. If permission is still denied, nothing changes.
                    isFloatingEnabled = !isFloatingEnabled;
                    PreferenceUtil.enableFloating(SettingsActivity.this, isFloatingEnabled);
                    switchFloating.setChecked(isFloatingEnabled);

                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow, enabled in setupActionBar, closes this screen.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onIsMultiPane() {
        // Headers and settings appear side by side only on extra-large screens.
        return isXLargeTablet(this);
    }

    private static boolean isXLargeTablet(Context context) {
        // Masking screenLayout keeps only the size bits, so the comparison is true for the
        // extra-large size class and any size value above it.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Handles the server's reply to a world-sharing update sent from the world switch listener.
     */
    public class WorldAsyncTask extends BaseAsyncTask {
        public WorldAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String jsonData) {
            super.onPostExecute(jsonData);
            // A null reply and any reply other than "Success" both leave the stored value and the
            // switch untouched and show a toast.
            if (jsonData != null) {
                try {
                    if (jsonData.equals("Success")) {
                        // Turns the old-state snapshot into the requested state. Calling
                        // setChecked from code does not fire the change listener, so no second
                        // request is sent.
                        isWorldEnabled = !isWorldEnabled;
                        PreferenceUtil.enableShareWorld(SettingsActivity.this, isWorldEnabled);
                        switchWorld.setChecked(isWorldEnabled);
                    } else {
                        Toast.makeText(SettingsActivity.this, "Cannot save your setting.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(SettingsActivity.this, "Cannot save your setting.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles the reply to a friend-sharing update, in the same way as WorldAsyncTask.
     */
    public class FriendsAsyncTask extends BaseAsyncTask {
        public FriendsAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String jsonData) {
            super.onPostExecute(jsonData);
            if (jsonData != null) {
                try {
                    if (jsonData.equals("Success")) {
                        // Turns the old-state snapshot into the requested state, then stores it
                        // and shows it on the switch.
                        isFriendsEnabled = !isFriendsEnabled;
                        PreferenceUtil.enableShareFriends(SettingsActivity.this, isFriendsEnabled);
                        switchFriends.setChecked(isFriendsEnabled);
                    } else {
                        Toast.makeText(SettingsActivity.this, "Cannot save your setting.", Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(SettingsActivity.this, "Cannot save your setting.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the reply to a put_user or update_name request in one of three ways: "Success",
     * "Failed", or a numeric id.
     */
    public class UserAsyncTask extends BaseAsyncTask {

        public UserAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String jsonData) {
            super.onPostExecute(jsonData);
            if (jsonData != null) {
                try {
                    // "Success" answers a rename: the new nickname is saved and shown.
                    if (jsonData.equals("Success")) {
                        PreferenceUtil.putName(SettingsActivity.this, nickname);
                        editName.setSummary(nickname);
                        editName.setText(nickname);
                    } else if (jsonData.equals("Failed")) {
                        // "Failed" means the server refused the nickname; the alert reports that
                        // the name already exists.
                        new AlertDialogHelper(SettingsActivity.this, null, "User named " + nickname + " already exists.");
                    } else {
                        try {
                            // Any other reply is parsed as the id of the newly created user. For
                            // example, "42" stores id 42 in preferences and in GlobalData.user_id.
                            // A non-numeric reply throws NumberFormatException and ends in the
                            // toast below.
                            int id = Integer.valueOf(jsonData);
                            PreferenceUtil.putId(SettingsActivity.this, id);
                            GlobalData.user_id = id;
                            PreferenceUtil.putName(SettingsActivity.this, nickname);
                            editName.setSummary(nickname);

                            // A newly created user gets the floating window switched on at once.
                            // On API 23 and later without overlay permission, the permission
                            // screen opens first.
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (Settings.canDrawOverlays(SettingsActivity.this)) {
                                    PreferenceUtil.enableFloating(SettingsActivity.this, true);
                                    switchFloating.setChecked(true);

                                } else {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                            Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, OVERLAY_PERMISSION_REQ_CODE);
                                }
                            } else {
                                PreferenceUtil.enableFloating(SettingsActivity.this, true);
                                switchFloating.setChecked(true);
                            }


                        } catch (Exception e) {
                            // Shown when the reply is neither a known word nor a number, or when
                            // storing the new user fails.
                            Toast.makeText(SettingsActivity.this, "Cannot save your setting.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else Toast.makeText(SettingsActivity.this, "Cannot save your setting.", Toast.LENGTH_LONG).show();
        }
    }
}
