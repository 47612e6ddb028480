/*
 * Shows sightings from every user on a world-scale map. onCreateView always requests the world
 * list, since no user id is needed or sent, and asks for the map. The task's onPostExecute and
 * onMapReady both draw GlobalData.arrWorldLocation, so markers are redrawn on each path. Markers
 * are colored by place type and by age with the same rules as the user and friend maps.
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

public class WorldFragment extends SupportMapFragment implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * Camera target from stored preferences; it stays 0 when parsing fails, which suppresses the
     * camera move.
     */
    private double mylat = 0;
    private double mylng = 0;

    public WorldFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Runs regardless of GlobalData.user_id, because the request carries an empty data object.
        getWorldSightTask();
        // A stored coordinate that does not parse leaves the matching field at 0.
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
     * Sends {"action": get_world_sights, "data": {}}; post_dict is left empty. WorldSightAsyncTask
     * handles the reply.
     */
    void getWorldSightTask() {
        JSONObject jsonObject = new JSONObject();

        JSONObject post_dict = new JSONObject();

        try {

            jsonObject.put("action", GlobalAPI.get_world_sights);
            jsonObject.put("data", post_dict);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        WorldSightAsyncTask task = new WorldSightAsyncTask(getContext());
        task.execute(String.valueOf(jsonObject));
    }

    public class WorldSightAsyncTask extends BaseAsyncTask {
        public WorldSightAsyncTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            // The list is reset first, so a null, "Fail" or unparsable reply leaves an empty list
            // instead of stale results.
            GlobalData.arrWorldLocation = new ArrayList<>();
            if (response != null) {
                try {
                    if (!response.equals("Fail")) {
                        // Building a JSONArray first means a reply that is not an array throws,
                        // and the catch skips both parsing and drawing.
                        JSONArray js = new JSONArray(response);
                        GlobalData.arrWorldLocation = new Gson().fromJson(String.valueOf(js),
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
     * On the exact reply "Success" it rebuilds this fragment by detaching and reattaching it,
     * which reruns onCreateView and refetches the world list. Any other reply, or null, shows a
     * failure toast.
     */
    public class RemoveAsyncTask extends BaseAsyncTask {
        public RemoveAsyncTask(Context ctx) {
            super(ctx);
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);

            if (response != null) {
                try {
                    if (response.equals("Success")) {
                        FragmentTransaction ft = getFragmentManager().beginTransaction();
                        ft.detach(WorldFragment.this);
                        ft.attach(WorldFragment.this);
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
     * Clears the map and adds one marker per entry of GlobalData.arrWorldLocation, with the time
     * in GlobalData.timeZoneId as the snippet.
     */
    void showAllSights() {
        mMap.clear();
        for (int i = 0; i < GlobalData.arrWorldLocation.size(); i++) {
            double lat = GlobalData.arrWorldLocation.get(i).latitude;
            double lng = GlobalData.arrWorldLocation.get(i).longtitude;
            String place = GlobalData.arrWorldLocation.get(i).place;
            String time = GFunctions.convertDatetoViewType(GlobalData.arrWorldLocation.get(i).time, GlobalData.timeZoneId);
            long tm = GFunctions.getTimeStamp(GlobalData.arrWorldLocation.get(i).time);
            long now = GFunctions.getDbTimeStamp(GlobalData.arrWorldLocation.get(i).now);

            int circleWidth = 25;
            int circleHeight = 25;
            BitmapDescriptor bd;

            // Gym and Pokestop get fixed green and blue 25x25 icons. Other places are cyan when
            // now minus time exceeds 1200000 (for example 3,000,000 − 1,000,000 = 2,000,000) and
            // default red otherwise.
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

        // Zoom 3 shows a wide area around the user, suited to sightings from everywhere.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(mylat, mylng))      // Sets the center of the map to location user
                .zoom(3)                   // Sets the zoom
                .build();                   // Creates a CameraPosition from the builder
        // Animates only when both coordinates are nonzero; otherwise the map keeps its default
        // view.
        if (mylat != 0 && mylng != 0)
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

        // Draws any list from an earlier fetch now; the pending reply redraws it when it arrives.
        if (GlobalData.arrWorldLocation != null)
            showAllSights();
    }
}
