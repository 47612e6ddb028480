/*
 * Runs the app's main screen: three fragment tabs in a pager, a banner ad, and an options menu for
 * sharing, adding a friend and recording a sighting at the current position. Dialogs collect a
 * nickname or a friend's name. The input is wrapped into an {"action", "data"} JSON request and
 * sent by one of the inner BaseAsyncTask subclasses, whose onPostExecute reads a plain-text reply
 * and refreshes a tab. Location comes from LocationManager updates that this activity receives as
 * listener; each fix is saved to preferences and starts a time-zone lookup whose result goes into
 * GlobalData. The registration and notification receivers are registered in onResume and
 * unregistered in onPause.
 */
package com.mobile.pokesite;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.mobile.pokesite.adapter.ViewPagerAdapter;
import com.mobile.pokesite.fragment.FriendsFragment;
import com.mobile.pokesite.fragment.UserFragment;
import com.mobile.pokesite.fragment.WorldFragment;
import com.mobile.pokesite.gcm.GCMRegistrationReceiver;
import com.mobile.pokesite.gcm.RegistrationIntentService;
import com.mobile.pokesite.model.LocationInfo;
import com.mobile.pokesite.net.BaseAsyncTask;
import com.mobile.pokesite.net.GlobalAPI;
import com.mobile.pokesite.net.HttpApi;
import com.mobile.pokesite.util.AlertDialogHelper;
import com.mobile.pokesite.util.AppLogger;
import com.mobile.pokesite.util.GlobalData;
import com.mobile.pokesite.util.MarshmallowPermissions;
import com.mobile.pokesite.util.PreferenceUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the LocationListener passed to requestLocationUpdates, so each new fix lands in
 * onLocationChanged here.
 */
public class MainActivity extends BaseActivity
implements LocationListener {

    private static final String TAG = "MainActivity";
    /**
     * Request code handed to the Play services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Set by initLocation and null until location is first started, which is why onPause checks it
     * before removing updates.
     */
    LocationManager mLocationManager;

    private TabLayout tabLayout;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    /**
     * Request codes that tell results apart in onActivityResult: a return from the system location
     * settings, and a return from SettingsActivity.
     */
    private int ENABLE_LOCATION = 101;
    private int SETTINGS_REQUEST = 201;

    /**
     * Latest fix, filled by initLocation and onLocationChanged; it stays 0,0 until a location
     * arrives, and it is what a sighting and the time-zone lookup send.
     */
    private double latitude = 0;
    private double longtitude = 0;
    /**
     * Provider states from the last initLocation; a check that throws leaves the previous value,
     * which is false at start.
     */
    private boolean isGPSEnabled;
    private boolean isNetworkEnabled;

    /**
     * Names typed into the dialogs, kept here because the async replies that use them in messages
     * and preferences arrive later.
     */
    private String nick_name, friend_name;

    /**
     * Sight names from resources; entry i is the submenu item with id i+1 and is sent as the place
     * of a sighting.
     */
    private String[] nameArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_launcher);

        // Registration starts only when Play services are usable and no token is saved yet.
        // checkPlayServices may show a dialog or finish the activity and then return false.
        if(checkPlayServices() && PreferenceUtil.getGCMToken(this).contentEquals("")) {
            // Start IntentService to register this application with GCM.
            Intent intent = new Intent(this, RegistrationIntentService.class);
            startService(intent);
        }

        // Created once here, but registered in onResume and unregistered in onPause, so they only
        // fire while the activity is in the foreground.
        registrationReceiver = new GCMRegistrationReceiver();
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A notification broadcast carries the same extras as a notification launch, and
                // it opens the friends tab.
                gotoNotificationTab(intent);
            }
        };

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        tabLayout = (TabLayout) findViewById(R.id.tabMap);

        nameArray = getResources().getStringArray(R.array.sight_names);
        // A 0 from preferences means no nickname has been registered yet; the menu handlers test
        // for that value.
        GlobalData.user_id = PreferenceUtil.getId(this);

        // The adapter must be set before setupWithViewPager, which builds the tabs from the
        // adapter's page titles.
        setupViewPager(viewPager);
        tabLayout.setupWithViewPager(viewPager);

        // The selected tab's fragment is attached and the one left behind is detached, so only the
        // visible tab keeps a view. Reselecting a tab detaches and reattaches its fragment in one
        // transaction to rebuild its view.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
                Fragment fragment = adapter.getItem(tab.getPosition());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.attach(fragment);
                ft.commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                Fragment fragment = adapter.getItem(tab.getPosition());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // Detaching keeps the fragment in the manager but destroys its view hierarchy.
                ft.detach(fragment);
                ft.commit();
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

                viewPager.setCurrentItem(tab.getPosition());
                Fragment fragment = adapter.getItem(tab.getPosition());
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.detach(fragment);
                ft.attach(fragment);
                ft.commit();
            }
        });

        // A launch from a notification carries a positive location_id, which opens the friends tab
        // on that location. A missing extra reads as 0 and is ignored. It waits for the pager's
        // first layout, which adds the tab fragments that gotoNotificationTab detaches and attaches.
        if(getIntent().getIntExtra("location_id", 0) > 0) {
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    gotoNotificationTab(getIntent());
                }
            });
        }

        // Google AdMob
        MobileAds.initialize(getApplicationContext(), getResources().getString(R.string.banner_app_id));
        // The banner becomes visible only once an ad loads; a failure sets it to GONE so it takes
        // no layout space.
        final AdView mAdView = (AdView) findViewById(R.id.adView);
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                mAdView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                mAdView.setVisibility(View.GONE);
            }
        });
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        // The flag is cleared before the dialog shows, so the welcome appears on the first launch
        // only, even if it is dismissed. Confirming it leads straight to the nickname dialog.
        if(PreferenceUtil.isFirstRun(this)) {
            PreferenceUtil.enableFirstRun(this, false);
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, "Welcome!", getResources().getString(R.string.message_welcome), R.mipmap.ic_launcher, 0, "welcome");
            alertDialogHelper.setOnAlertDialogListener(new AlertDialogHelper.OnAlertDialogListener() {
                @Override
                public void onDialogPositiveClick(String requestCode) {
                    showNameDialog();
                }

                @Override
                public void onDialogPositiveClick(String requestCode, String value) {

                }

                @Override
                public void onDialogNegativeClick(String requestCode) {

                }
            });
        }
    }

    /**
     * Opens the friends tab (position 1) for a location described by the intent's extras. The
     * extras are copied into GlobalData.friendInfo first, giving 0, 0.0 or null for any extra that
     * is missing. The tab fragment is then detached and attached in one transaction, so its view
     * is rebuilt after friendInfo is set. The result from SettingsActivity also goes through here.
     */
    void gotoNotificationTab(Intent data) {
        int tab = 1;

        viewPager.setCurrentItem(tab);
        Fragment oldFragment = adapter.getItem(viewPager.getCurrentItem());
        Fragment newFragment = adapter.getItem(tab);
        GlobalData.friendInfo = new LocationInfo();
        GlobalData.friendInfo.id = data.getIntExtra("location_id", 0);
        GlobalData.friendInfo.place = data.getStringExtra("friend_name");
        GlobalData.friendInfo.latitude = data.getDoubleExtra("latitude", 0.0);
        GlobalData.friendInfo.longtitude = data.getDoubleExtra("longtitude", 0.0);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.detach(oldFragment);
        ft.detach(newFragment);
        ft.attach(newFragment);
        ft.commit();
    }

    /**
     * Asks for a nickname and sends a put_user request with that nickname and the saved GCM token.
     * An empty entry sends nothing. The name is kept in nick_name so UserAsyncTask can store it
     * when the reply arrives.
     */
    void showNameDialog() {
        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, "Nickname", "Please add your nickname:", R.mipmap.ic_launcher, 3, "add_user");
        alertDialogHelper.setOnAlertDialogListener(new AlertDialogHelper.OnAlertDialogListener() {
            @Override
            public void onDialogPositiveClick(String requestCode) {

            }

            @Override
            public void onDialogPositiveClick(String requestCode, String name) {
                if(!name.equals("")) {
                    nick_name = name;
                    // Every request here has the shape {"action": ..., "data": {...}} and is sent
                    // as its JSON string.
                    JSONObject jsonObject = new JSONObject();
                    JSONObject post_dict = new JSONObject();

                    try {
                        post_dict.put("nickname", nick_name);
                        post_dict.put("gcm_regid", PreferenceUtil.getGCMToken(MainActivity.this));
                        jsonObject.put("action", GlobalAPI.put_user);
                        jsonObject.put("data", post_dict);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    UserAsyncTask userAsyncTask = new UserAsyncTask(MainActivity.this);
                    userAsyncTask.execute(String.valueOf(jsonObject));

                }
            }

            @Override
            public void onDialogNegativeClick(String requestCode) {

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);

        // The submenu is cleared and refilled from nameArray each time the menu is created, so
        // items never repeat. Ids start at 1: with three names they are 1, 2 and 3, which map to
        // nameArray[0..2] in onOptionsItemSelected.
        SubMenu subm = menu.findItem(R.id.action_site).getSubMenu();
        subm.clear();
        int index = 0;
        for(String name : nameArray) {
            subm.add(0, ++index, 0, name);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // Picking the site item only opens its submenu; its children arrive later as separate
        // selections.
        if(id == R.id.action_site) {

        } else if(id == R.id.action_share) {
            Intent sharingIntent = new Intent(Intent.ACTION_SEND);
            sharingIntent.setType("text/plain");
            sharingIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.subject_share));
            sharingIntent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.message_share));
            // A chooser lets the user pick the app that sends the plain-text share.
            startActivity(Intent.createChooser(sharingIntent, "Share using"));
            
        } else if(id == R.id.action_follow) {
            // Adding a friend needs a registered user id; with id 0 only a notice appears.
            if(PreferenceUtil.getId(this) == 0) {
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, null, "Please add your nickname.");
            } else {
                // Sends put_friend with this user's id and the typed nickname; FriendAsyncTask
                // handles the reply.
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, "Add friend", "Friend's nickname:", R.mipmap.ic_launcher, 3, "add_friend");
                alertDialogHelper.setOnAlertDialogListener(new AlertDialogHelper.OnAlertDialogListener() {
                    @Override
                    public void onDialogPositiveClick(String requestCode) {

                    }

                    @Override
                    public void onDialogPositiveClick(String requestCode, String name) {
                        if(!name.equals("")) {
                            friend_name = name;

                            JSONObject jsonObject = new JSONObject();
                            JSONObject post_dict = new JSONObject();

                            try {
                                post_dict.put("user_id", GlobalData.user_id);
                                post_dict.put("nickname", name);
                                jsonObject.put("action", GlobalAPI.put_friend);
                                jsonObject.put("data", post_dict);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            FriendAsyncTask friendAsyncTask = new FriendAsyncTask(MainActivity.this);
                            friendAsyncTask.execute(String.valueOf(jsonObject));

                        }
                    }

                    @Override
                    public void onDialogNegativeClick(String requestCode) {

                    }
                });
            }
        } else if(id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            // The result comes back to onActivityResult under SETTINGS_REQUEST.
            startActivityForResult(intent, SETTINGS_REQUEST);
        } else if(id == R.id.action_help) {
            // Help shows the same welcome text as the first run, but confirming it here does
            // nothing more.
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, "Welcome!", getResources().getString(R.string.message_welcome), R.mipmap.ic_launcher, 0, "welcome");
            alertDialogHelper.setOnAlertDialogListener(new AlertDialogHelper.OnAlertDialogListener() {
                @Override
                public void onDialogPositiveClick(String requestCode) {

                }

                @Override
                public void onDialogPositiveClick(String requestCode, String value) {

                }

                @Override
                public void onDialogNegativeClick(String requestCode) {

                }
            });
        } else if(id >= 1 && id <= nameArray.length) {
            // Sight items of the submenu have ids 1..nameArray.length
            if(PreferenceUtil.getId(this) == 0) {
                // The checks run in order and stop at the first failure: a registered id, then
                // location permission, then a usable fix. Without an id, confirming this notice
                // opens SettingsActivity.
                AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, null, "Please add your nickname.", R.mipmap.ic_launcher, 1, "add_user");
                alertDialogHelper.setOnAlertDialogListener(new AlertDialogHelper.OnAlertDialogListener() {
                    @Override
                    public void onDialogPositiveClick(String requestCode) {
                        Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                        startActivityForResult(intent, SETTINGS_REQUEST);
                    }

                    @Override
                    public void onDialogPositiveClick(String requestCode, String value) {

                    }

                    @Override
                    public void onDialogNegativeClick(String requestCode) {

                    }
                });
            } else if(!MarshmallowPermissions.checkPermissionForLocation(this)) {
                // The answer arrives in onRequestPermissionsResult, which only starts location, so
                // the user must pick the sight again afterwards.
                MarshmallowPermissions.requestPermissionForLocation(this);
            } else if(!initLocation()) {
                // initLocation returns false when both providers are off (it then shows its own
                // dialog) or when no last known location exists yet.
                Toast.makeText(this, "Cannot get your location info.", Toast.LENGTH_LONG).show();
            } else {

                // Sends the fix held in latitude and longtitude with the chosen sight name; for
                // example item id 2 sends nameArray[1].
                JSONObject jsonObject = new JSONObject();
                JSONObject post_dict = new JSONObject();

                try {
                    post_dict.put("user_id", GlobalData.user_id);
                    post_dict.put("lat", latitude);
                    post_dict.put("lng", longtitude);
                    post_dict.put("place", nameArray[id - 1]);
                    jsonObject.put("action", GlobalAPI.put_location);
                    jsonObject.put("data", post_dict);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                DropAsyncTask dropAsyncTask = new DropAsyncTask(MainActivity.this);
                dropAsyncTask.execute(String.valueOf(jsonObject));
            }
        }

        // Every branch falls through to the superclass, so the return value is whatever it
        // returns.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created in onCreate and registered only between onResume and onPause.
     */
    GCMRegistrationReceiver registrationReceiver;
    BroadcastReceiver notificationReceiver;

    @Override
    protected void onResume() {
        super.onResume();

        // Location restarts only when permission is already granted, because onPause removed the
        // updates.
        if(MarshmallowPermissions.checkPermissionForLocation(this))
            initLocation();

        registerReceiver(registrationReceiver, new IntentFilter(GlobalData.REGISTRATION_COMPLETE));
        registerReceiver(notificationReceiver, new IntentFilter(GlobalData.NOTIFICATION_RECEIVED));

        // Marks the activity as being in the foreground; onPause clears the flag.
        GlobalData.isActive = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(registrationReceiver);
        unregisterReceiver(notificationReceiver);
        // onResume requests the updates again.
        if(mLocationManager != null)
            mLocationManager.removeUpdates(this);

        GlobalData.isActive = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            // Only the location request is handled. Location starts if the first permission was
            // granted; any other code or a denial is ignored.
            case MarshmallowPermissions.LOCATION_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initLocation();
                }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored, except from the overlay permission screen,
        // which never returns RESULT_OK; there the permission itself is checked.
        if (resultCode == Activity.RESULT_OK || requestCode == SettingsActivity.OVERLAY_PERMISSION_REQ_CODE) {
            // Back from the system location settings: try once more to start location.
            if(requestCode == ENABLE_LOCATION) {
                initLocation();
            } else if(requestCode == SettingsActivity.OVERLAY_PERMISSION_REQ_CODE) {
                // canDrawOverlays exists from API 23; floating display is enabled only if the
                // permission was granted on that screen.
                if (Build.VERSION.SDK_INT >= 23) {
                    if (Settings.canDrawOverlays(this)) {
                        PreferenceUtil.enableFloating(this, true);
                    }
                }
            } else if(requestCode == SETTINGS_REQUEST) {
                // The data returned by SettingsActivity is read as if it were a notification
                // intent.
                gotoNotificationTab(data);
            }
        }
    }

    /**
     * Called by LocationManager for each update requested in initLocation. The new fix is saved,
     * replaces the fields and starts a fresh time-zone lookup, so every update costs one network
     * request.
     */
    @Override
    public void onLocationChanged(Location location) {
        PreferenceUtil.putLocation(this, location);

        latitude = location.getLatitude();
        longtitude = location.getLongitude();

        getMyTimeZone();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Builds the parameters for the time-zone request from the current fields. The location goes
     * as "lat,lng" text, so 48.85 and 2.35 give "48.85,2.35". The timestamp is in whole seconds,
     * so 12,345,678 ms becomes 12,345. The url entry travels with the other values to
     * HttpApi.getGetResponse.
     */
    public void getMyTimeZone() {
        ContentValues getParameters = new ContentValues();
        getParameters.put("url", GlobalAPI.get_timezone_from_gps);
        getParameters.put("location", latitude + "," + longtitude);
        getParameters.put("timestamp", System.currentTimeMillis() / 1000); //current timestamp
        getParameters.put("key", getResources().getString(R.string.google_timezone_key));

        //sending the parameters to TimezoneAsyncTask
        TimezoneAsyncTask timeTask = new TimezoneAsyncTask(this);
        timeTask.execute(getParameters);
    }

    /**
     * Fetches the time zone off the main thread. doInBackground returns timeZoneId only when the
     * reply's status is "OK". An empty reply, another status or unparsable JSON yields null, which
     * onPostExecute still writes, so GlobalData.timeZoneId becomes null.
     */
    public class TimezoneAsyncTask extends AsyncTask<ContentValues, Void, String> {
        Context mContext;
        private String response;

        public TimezoneAsyncTask(Context context) {
            this.mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(ContentValues... contentValues) {
            response = HttpApi.getGetResponse(contentValues);

            if(!response.equals("")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    String status = jsonObject.getString("status");
                    if(status.equals("OK")) {
                        return jsonObject.getString("timeZoneId");
                    }
                    AppLogger.d("error fetching data", status);
                } catch(JSONException je) {
                    AppLogger.d("error fetching data", response);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            GlobalData.timeZoneId = result;
        }
    }

    /**
     * Adds the tabs in a fixed order, so position 0 is the user tab, 1 friends and 2 world; the
     * hard-coded indices in gotoNotificationTab and the async tasks depend on this order.
     */
    private void setupViewPager(ViewPager viewPager) {
        adapter = new ViewPagerAdapter(getSupportFragmentManager());
        Fragment fragment = new UserFragment();
        adapter.addFragment(fragment, getString(R.string.tab1_name));
        fragment = new FriendsFragment();
        adapter.addFragment(fragment, getString(R.string.tab2_name));
        fragment = new WorldFragment();
        adapter.addFragment(fragment, getString(R.string.tab3_name));
        viewPager.setAdapter(adapter);
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Starts location updates and reads a first fix, preferring GPS over network. Updates come at
     * most every 10 s, with no minimum distance. Returns true only when a last known location was
     * found, after starting a time-zone lookup. Returns false when both providers are off or when
     * no fix is known yet.
     */
    boolean initLocation() {
        mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        // A provider check that throws leaves its flag at the earlier value.
        try {
            isGPSEnabled = mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch(Exception ex) {
        }

        try {
            isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch(Exception ex) {
        }

        if(!isGPSEnabled && !isNetworkEnabled) {
            // With both providers off, the dialog offers the system location settings; returning
            // with RESULT_OK under ENABLE_LOCATION calls this method again.
            AlertDialogHelper alertDialogHelper = new AlertDialogHelper(this, null, "Location is not enabled.", 0, 1, "enable_location");
            alertDialogHelper.setOnAlertDialogListener(new AlertDialogHelper.OnAlertDialogListener() {
                @Override
                public void onDialogPositiveClick(String requestCode) {
                    try {
                        Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(myIntent, ENABLE_LOCATION);
                    } catch (Exception oException) {
                        oException.printStackTrace();
                    }
                }

                @Override
                public void onDialogPositiveClick(String requestCode, String value) {

                }

                @Override
                public void onDialogNegativeClick(String requestCode) {

                }
            });

        } else {
            Location location = null;
            if(isGPSEnabled) {
                // Updates keep arriving in onLocationChanged until onPause removes them; each call
                // here requests them again.
                mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 0, this);
                location = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                // Falls back to the last network fix when GPS has none yet.
                if(location == null)
                    location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                // The result is saved even when it is null.
                PreferenceUtil.putLocation(this, location);

                if(location != null) {
                    latitude = location.getLatitude();
                    longtitude = location.getLongitude();
                }
            } else if(isNetworkEnabled) {
                mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 0, this);
                location = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                PreferenceUtil.putLocation(this, location);

                if(location != null) {
                    latitude = location.getLatitude();
                    longtitude = location.getLongitude();
                }
            }

            if(location != null) {
                getMyTimeZone();
                return true;
            }
        }

        return false;
    }

    /**
     * Handles the put_user reply. "Success" saves the name and "Failed" means the nickname is
     * taken; any other text is read as the new user id. A numeric id is saved to preferences and
     * GlobalData, and then floating display is enabled. On API 23 and up the overlay permission is
     * asked for first, and its result arrives in onActivityResult. Text that is not a number shows
     * a toast. In every case, location permission is requested afterwards if it is missing.
     */
    public class UserAsyncTask extends BaseAsyncTask {
        public UserAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if(response != null) {
                try {
                    if(response.equals("Success")) {
                        PreferenceUtil.putName(MainActivity.this, nick_name);
                    } else if(response.equals("Failed")) {
                        AlertDialogHelper alertDialogHelper = new AlertDialogHelper(MainActivity.this, null, "User named " + nick_name + " already exists.");
                    } else {
                        try {
                            int id = Integer.valueOf(response);
                            PreferenceUtil.putId(MainActivity.this, id);
                            GlobalData.user_id = id;
                            PreferenceUtil.putName(MainActivity.this, nick_name);
                            if (Build.VERSION.SDK_INT >= 23) {
                                if (Settings.canDrawOverlays(MainActivity.this)) {
                                    PreferenceUtil.enableFloating(MainActivity.this, true);
                                } else {
                                    // The package URI opens the overlay setting for this app
                                    // directly.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                    startActivityForResult(intent, SettingsActivity.OVERLAY_PERMISSION_REQ_CODE);
                                }
                            } else {
                                PreferenceUtil.enableFloating(MainActivity.this, true);
                            }
                        } catch(Exception ex) {
                            Toast.makeText(MainActivity.this, "Cannot save your setting.", Toast.LENGTH_LONG).show();
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(MainActivity.this, "Cannot save your setting.", Toast.LENGTH_LONG).show();
            }

            if(!MarshmallowPermissions.checkPermissionForLocation(MainActivity.this))
                MarshmallowPermissions.requestPermissionForLocation(MainActivity.this);
        }
    }

    /**
     * Handles the put_friend reply. "Success" switches to the friends tab and rebuilds it, "User"
     * means no such nickname exists and "Friend" means the friend was already added. Any other
     * text shows nothing, and null shows a failure toast.
     */
    public class FriendAsyncTask extends BaseAsyncTask {
        public FriendAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if(response != null) {
                try {
                    if(response.equals("Success")) {
                        viewPager.setCurrentItem(1);
                        // Index 1 is the friends fragment added in setupViewPager; the cast relies
                        // on that order.
                        FriendsFragment fragment = (FriendsFragment)adapter.getItem(1);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.detach(fragment);
                        ft.attach(fragment);
                        ft.commit();

                        Toast.makeText(MainActivity.this, friend_name + " has been added to your friends list.", Toast.LENGTH_LONG).show();
                    } else if(response.equals("User")) {
                        Toast.makeText(MainActivity.this, "Cannot find " + friend_name, Toast.LENGTH_LONG).show();
                    } else if(response.equals("Friend")) {
                        Toast.makeText(MainActivity.this, "You already added " + friend_name, Toast.LENGTH_LONG).show();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }
            } else {
                Toast.makeText(MainActivity.this, "Failed to add your friend.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Handles the put_location reply: only "Success" switches to the user tab and rebuilds it,
     * while any other text or null is reported as a failure.
     */
    public class DropAsyncTask extends BaseAsyncTask {
        public DropAsyncTask(Context context) {
            super(context);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if(response != null) {
                try {
                    if(response.equals("Success")) {
                        viewPager.setCurrentItem(0);
                        // Index 0 is the user fragment added in setupViewPager; the cast relies on
                        // that order.
                        UserFragment fragment = (UserFragment)adapter.getItem(0);
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.detach(fragment);
                        ft.attach(fragment);
                        ft.commit();

                        Toast.makeText(MainActivity.this, "Your location has been sighted successfully.", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MainActivity.this, "Failed to sight your location.", Toast.LENGTH_LONG).show();
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(MainActivity.this, ex.toString(), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(MainActivity.this, "Failed to sight your location.", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Returns true only when Play services are available. A resolvable problem shows the Play
     * services error dialog; otherwise the activity is finished. Both cases return false, and
     * onCreate then carries on without starting registration.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
}
