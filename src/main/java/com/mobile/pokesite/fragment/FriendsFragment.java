/*
 * Shows friends' sightings as markers on a map fragment. When the view is created, it sends a
 * request for the friend sightings (only if a user id is set) and asks for the map asynchronously.
 * Both the task's onPostExecute and onMapReady call showAllSights, so the markers are redrawn from
 * the global list on each path. Shared state lives in GlobalData: the fetched list, the user id,
 * the time zone, and an optional selected friend sighting that recenters the map once and is then
 * cleared.
 */
package com.mobile.pokesite.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobile.pokesite.R;
import com.mobile.pokesite.model.LocationInfo;
import com.mobile.pokesite.net.BaseAsyncTask;
import com.mobile.pokesite.net.GlobalAPI;
import com.mobile.pokesite.util.GFunctions;
import com.mobile.pokesite.util.GlobalData;
import com.mobile.pokesite.util.MarshmallowPermissions;
import com.mobile.pokesite.util.PreferenceUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FriendsFragment extends SupportMapFragment implements OnMapReadyCallback {

    /**
     * Set in onMapReady and null until then; showAllSights draws on it.
     */
    private GoogleMap mMap;
    /**
     * Camera target. It stays 0 when the stored preference cannot be parsed, and a 0 coordinate
     * skips the initial camera move in onMapReady.
     */
    private double mylat = 0;
    private double mylng = 0;

    public FriendsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a positive user id no request is sent, so the map shows only what
        // GlobalData.arrFriendLocation already holds.
        if (GlobalData.user_id > 0)
            getFriendsSightTask();

        // Stored coordinates are strings; a value that does not parse leaves the matching field at
        // 0.
        try {
            mylat = Double.valueOf(PreferenceUtil.getLat(getContext()));
            mylng = Double.valueOf(PreferenceUtil.getLng(getContext()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }

        // A selected friend sighting overrides the stored location as the camera target. It has to
        // be read here, before getMapAsync, because onMapReady clears it.
        if (GlobalData.friendInfo != null) {
            Toast.makeText(getContext(), GlobalData.friendInfo.place + " sighting", Toast.LENGTH_LONG).show();
            mylat = GlobalData.friendInfo.latitude;
            mylng = GlobalData.friendInfo.longtitude;
        }
        getMapAsync(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Builds a request of the form {"action": get_friend_sights, "data": {"user_id": id}} and
     * hands it as a string to the task, whose onPostExecute handles the reply.
     */
    void getFriendsSightTask() {
        JSONObject jsonObject = new JSONObject();

        JSONObject post_dict = new JSONObject();

        try {
            post_dict.put("user_id", GlobalData.user_id);

            jsonObject.put("action", GlobalAPI.get_friend_sights);
            jsonObject.put("data", post_dict);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        FriendsSightAsyncTask task = new FriendsSightAsyncTask(getContext());
        task.execute(String.valueOf(jsonObject));
    }

    public class FriendsSightAsyncTask extends BaseAsyncTask {
        public FriendsSightAsyncTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The list is reset first, so a null, "Fail" or unparsable reply leaves an empty list
            // rather than the previous results.
            GlobalData.arrFriendLocation = new ArrayList<>();
            if (response != null) {
                try {
                    if (!response.equals("Fail")) {
                        JSONArray js = new JSONArray(response);
                        // Gson maps each array element onto LocationInfo fields. Building a
                        // JSONArray first means a reply that is not an array throws, and the catch
                        // skips drawing.
                        GlobalData.arrFriendLocation = new Gson().fromJson(String.valueOf(js),
                                new TypeToken<ArrayList<LocationInfo>>() {
                                }.getType());
                        showAllSights();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Clears every marker, then adds one per entry in GlobalData.arrFriendLocation, with a snippet
     * showing the entry's time converted into GlobalData.timeZoneId.
     */
    void showAllSights() {
        mMap.clear();
        for (int i = 0; i < GlobalData.arrFriendLocation.size(); i++) {
            double lat = GlobalData.arrFriendLocation.get(i).latitude;
            double lng = GlobalData.arrFriendLocation.get(i).longtitude;
            String place = GlobalData.arrFriendLocation.get(i).place;
            String time = GFunctions.convertDatetoViewType(GlobalData.arrFriendLocation.get(i).time, GlobalData.timeZoneId);
            long tm = GFunctions.getTimeStamp(GlobalData.arrFriendLocation.get(i).time);
            long now = GFunctions.getDbTimeStamp(GlobalData.arrFriendLocation.get(i).now);

            int circleWidth = 25;
            int circleHeight = 25;
            BitmapDescriptor bd;

            // Gym and Pokestop places get fixed 25x25 green and blue icons, and any other place is
            // colored by age. For example, now 5,000,000 and time 3,000,000 give 2,000,000 >
            // 1200000, so a cyan icon; a gap of 1200000 or less gets the default red marker.
            if (place.equals("Gym")) {
                bd = BitmapDescriptorFactory.fromBitmap(GFunctions.drawableToBitmap(getContext(), R.drawable.green, circleWidth, circleHeight));
            } else if (place.equals("Pokestop")) {
                bd = BitmapDescriptorFactory.fromBitmap(GFunctions.drawableToBitmap(getContext(), R.drawable.blue, circleWidth, circleHeight));
            } else {
                long duaration = now - tm;
                if (duaration > 1200000) {
                    bd = BitmapDescriptorFactory.fromBitmap(GFunctions.drawableToBitmap(getContext(), R.drawable.cyan, circleWidth, circleHeight));
                } else {
                    bd = BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED);
                }
            }

            MarkerOptions mo = new MarkerOptions().position(new LatLng(lat, lng)).title(place)
                    .icon(bd).snippet(time);
            mMap.addMarker(mo);
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The my-location layer is enabled only when location permission is held.
        if (MarshmallowPermissions.checkPermissionForLocation(getActivity()))
            mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(mylat, mylng))      // Sets the center of the map to location user
                .zoom(10)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        // Animates only when both coordinates are nonzero, so with no parsed location the camera
        // keeps the map's default position.
        if (mylat != 0 && mylng != 0)
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Draws results already in the global list, which may come from an earlier fetch; a later
        // reply redraws them through onPostExecute.
        if (GlobalData.arrFriendLocation != null)
            showAllSights();

        // Clearing the selection makes it apply to this one map creation; the next onCreateView
        // falls back to the stored location.
        GlobalData.friendInfo = null;
    }
}
