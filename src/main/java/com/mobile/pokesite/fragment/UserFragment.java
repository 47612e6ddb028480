/*
 * Shows the signed-in user's own sightings on a map and lets the user delete one. onCreateView
 * requests the user's sightings and asks for the map, and both the task's onPostExecute and
 * onMapReady draw the global list GlobalData.arrMyLocation. While drawing, each marker's id is
 * recorded against its location id in mMarkers. A long press on an info window can then confirm
 * and send a delete request for that location. A successful delete detaches and reattaches the
 * fragment, which recreates the view and fetches the list again.
 */
package com.mobile.pokesite.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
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
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mobile.pokesite.R;
import com.mobile.pokesite.model.LocationInfo;
import com.mobile.pokesite.net.BaseAsyncTask;
import com.mobile.pokesite.net.GlobalAPI;
import com.mobile.pokesite.util.AlertDialogHelper;
import com.mobile.pokesite.util.GFunctions;
import com.mobile.pokesite.util.GlobalData;
import com.mobile.pokesite.util.MarshmallowPermissions;
import com.mobile.pokesite.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserFragment extends SupportMapFragment implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * Camera target from stored preferences; it stays 0 when parsing fails.
     */
    private double mylat = 0;
    private double mylng = 0;
    /**
     * Holds the marker chosen for removal; it is assigned right after the delete request is sent.
     */
    private Marker marker;

    public UserFragment() {

    }

    /**
     * Maps a map marker id (Marker.getId) to the server location id. It is filled in showAllSights
     * and read when a removal is confirmed.
     */
    HashMap<String, Integer> mMarkers = new HashMap<String, Integer>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // No request is sent without a positive user id, leaving whatever GlobalData.arrMyLocation
        // already holds.
        if (GlobalData.user_id > 0)
            getMySightTask();

        // A stored coordinate that does not parse stays 0, which later skips the camera move.
        try {
            mylat = Double.valueOf(PreferenceUtil.getLat(getContext()));
            mylng = Double.valueOf(PreferenceUtil.getLng(getContext()));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        getMapAsync(this);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Sends {"action": get_user_sights, "data": {"user_id": id}} to UserAsyncTask, which parses
     * the reply and redraws.
     */
    void getMySightTask() {
        JSONObject jsonObject = new JSONObject();

        JSONObject post_dict = new JSONObject();

        try {
            post_dict.put("user_id", GlobalData.user_id);

            jsonObject.put("action", GlobalAPI.get_user_sights);
            jsonObject.put("data", post_dict);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UserAsyncTask task = new UserAsyncTask(getContext());
        task.execute(String.valueOf(jsonObject));
    }

    public class UserAsyncTask extends BaseAsyncTask {
        public UserAsyncTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The list is reset before parsing, so a null reply, or one that is not a JSON array
            // such as an error word, leaves it empty. There is no separate "Fail" check here; the
            // JSONArray constructor throwing covers that case.
            GlobalData.arrMyLocation = new ArrayList<>();
            if (response != null) {
                try {
                    JSONArray js = new JSONArray(response);
                    GlobalData.arrMyLocation = new Gson().fromJson(String.valueOf(js),
                            new TypeToken<ArrayList<LocationInfo>>() {
                            }.getType());
                    showAllSights();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends {"action": delete_location, "data": {"location_id": map_id}}; the outcome is handled
     * by RemoveAsyncTask.
     */
    void removeTask(int map_id) {
        JSONObject jsonObject = new JSONObject();

        JSONObject post_dict = new JSONObject();

        try {
            post_dict.put("location_id", map_id);

            jsonObject.put("action", GlobalAPI.delete_location);
            jsonObject.put("data", post_dict);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        RemoveAsyncTask task = new RemoveAsyncTask(getContext());
        task.execute(String.valueOf(jsonObject));
    }

    public class RemoveAsyncTask extends BaseAsyncTask {
        public RemoveAsyncTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // Only the exact reply "Success" counts; any other reply, or null, shows the failure
            // toast.
            if (response != null) {
                try {
                    if (response.equals("Success")) {
                        // Detaching and reattaching this fragment rebuilds its view, so
                        // onCreateView runs again and refetches the list without the removed
                        // sighting.
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.detach(UserFragment.this);
                        ft.attach(UserFragment.this);
                        ft.commit();
                        Toast.makeText(getContext(), "Selected site has been removed successfully.", Toast.LENGTH_LONG).show();
                    } else
                        Toast.makeText(getContext(), "Cannot remove selected site.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else
                Toast.makeText(getContext(), "Cannot remove selected site.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Clears the map, then adds one marker per entry: a 25x25 green icon for Gym and a blue one
     * for Pokestop. Other places get cyan when now minus time exceeds 1200000 (for example
     * 2,000,000), or a red default marker otherwise (for example 1,000,000).
     */
    void showAllSights() {
        mMap.clear();
        for (int i = 0; i < GlobalData.arrMyLocation.size(); i++) {
            double lat = GlobalData.arrMyLocation.get(i).latitude;
            double lng = GlobalData.arrMyLocation.get(i).longtitude;
            String place = GlobalData.arrMyLocation.get(i).place;
            String time = GFunctions.convertDatetoViewType(GlobalData.arrMyLocation.get(i).time, GlobalData.timeZoneId);
            long tm = GFunctions.getTimeStamp(GlobalData.arrMyLocation.get(i).time);
            long now = GFunctions.getDbTimeStamp(GlobalData.arrMyLocation.get(i).now);

            int circleWidth = 25;
            int circleHeight = 25;
            BitmapDescriptor bd;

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
            Marker mkr = mMap.addMarker(mo);
            // Records which location this marker shows, keyed by the marker's id, so the removal
            // dialog can find the location id to delete.
            mMarkers.put(mkr.getId(), GlobalData.arrMyLocation.get(i).id);

            // Returning false keeps the default click behavior, which opens the info window that
            // the long-press listener below relies on.
            mMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    return false;
                }
            });

            // Listeners belong to the whole map, so the one set here handles every marker; each
            // pass of the loop sets an identical one.
            mMap.setOnInfoWindowLongClickListener(new GoogleMap.OnInfoWindowLongClickListener() {
                @Override
                public void onInfoWindowLongClick(final Marker selmarker) {
                    // The dialog only confirms; nothing is sent until the positive button is
                    // pressed.
                    final AlertDialogHelper alertDialogHelper = new AlertDialogHelper(getContext(), "Confirm", "Are you sure to remove this sight?", R.mipmap.ic_launcher, 1, "remove_location");
                    alertDialogHelper.setOnAlertDialogListener(new AlertDialogHelper.OnAlertDialogListener() {
                        @Override
                        public void onDialogPositiveClick(String code) {
                            try {
                                // If the marker has no entry, unboxing the null Integer throws and
                                // the catch skips the request.
                                int map_id = mMarkers.get(selmarker.getId());
                                removeTask(map_id);
                                marker = selmarker;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onDialogPositiveClick(String code, String value) {
                        }

                        @Override
                        public void onDialogNegativeClick(String code) {
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // The my-location layer is enabled only when location permission is held.
        if (MarshmallowPermissions.checkPermissionForLocation(getActivity()))
            mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setZoomControlsEnabled(true);

        // Zoom 13 frames the area around the user's own sightings.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(mylat, mylng))      // Sets the center of the map to location user
                .zoom(13)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        // The camera moves only when both coordinates are nonzero, so an unparsed location leaves
        // the map's default view.
        if (mylat != 0 && mylng != 0)
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Draws any list left from an earlier fetch; the pending reply redraws it through
        // UserAsyncTask.
        if (GlobalData.arrMyLocation != null)
            showAllSights();
    }
}
