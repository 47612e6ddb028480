/*
 * Checks and requests runtime permissions for an Activity, with one check method and one request
 * method per permission group. A check method returns true only when every permission it tests is
 * granted. A request method either shows a toast or asks the system, passing a fixed request code
 * so the Activity's result callback can tell the groups apart. The codes come back in
 * onRequestPermissionsResult, or in onActivityResult for the overlay settings screen on API 23 and
 * up.
 */
package com.mobile.pokesite.util;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

public class MarshmallowPermissions {
    /**
     * These codes must stay distinct so that a shared result callback can tell which request
     * answered.
     */
    public static final int NETWORK_PERMISSION_REQUEST_CODE = 101;
    public static final int LOCATION_PERMISSION_REQUEST_CODE = 102;
    public static final int READ_STORAGE_PERMISSION_REQUEST_CODE = 103;
    public static final int WRITE_STORAGE_PERMISSION_REQUEST_CODE = 104;
    public static final int CAMERA_PERMISSION_REQUEST_CODE = 105;
    public static final int ACCOUNT_PERMISSION_REQUEST_CODE = 106;
    public static final int CONTACT_PERMISSION_REQUEST_CODE = 107;
    public static final int ALERT_PERMISSION_REQUEST_CODE = 108;

    /**
     * These arrays are what the request methods ask for, and some hold more than the matching
     * check tests: READ_STORAGE_PERMS also asks for write access and CAMERA_PERMS for storage.
     */
    private static final String[] NETWORK_PERMS = {
            Manifest.permission.ACCESS_NETWORK_STATE};

    private static final String[] LOCATION_PERMS = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};

    private static final String[] READ_STORAGE_PERMS={
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] WRITE_STORAGE_PERMS={
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] CAMERA_PERMS = {
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    private static final String[] ACCOUNT_PERMS = {
            Manifest.permission.GET_ACCOUNTS
    };

    private static final String[] CONTACT_PERMS = {
            Manifest.permission.READ_CONTACTS
    };

    /**
     * Used only below API 23; newer versions go through the overlay settings screen instead.
     */
    private static final String[] ALERT_PERMS = {
            Manifest.permission.SYSTEM_ALERT_WINDOW
    };

    /**
     * ACCESS_NETWORK_STATE is a normal permission, so it is granted whenever the manifest declares
     * it.
     */
    public static boolean checkPermissionForNetwork(Activity activity){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Fine and coarse location must both be granted; coarse alone returns false.
     */
    public static boolean checkPermissionForLocation(Activity activity){
        int result1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        int result2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
        if (result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tests only read access, even though the matching request also asks for write access.
     */
    public static boolean checkPermissionForReadStorage(Activity activity){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkPermissionForWriteStorage(Activity activity){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    /**
     * Camera and write storage must both be granted, matching CAMERA_PERMS.
     */
    public static boolean checkPermissionForCamera(Activity activity){
        int result1 = ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA);
        int result2 = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (result1 == PackageManager.PERMISSION_GRANTED && result2 == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkPermissionForAccount(Activity activity){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkPermissionForContact(Activity activity){
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    public static boolean checkPermissionForAlert(Activity activity){
        // From API 23 the overlay permission is granted on its own settings screen, not at runtime.
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.canDrawOverlays(activity);
        // Below API 23 the ordinary grant check is used.
        int result = ContextCompat.checkSelfPermission(activity, Manifest.permission.SYSTEM_ALERT_WINDOW);
        if (result == PackageManager.PERMISSION_GRANTED){
            return true;
        } else {
            return false;
        }
    }

    public static void requestPermissionForNetwork(Activity activity){
        // shouldShowRequestPermissionRationale is true once the user has denied the request. In
        // that case this method only shows the toast and does not ask again, which leaves the
        // grant to App Settings. Location, storage and camera follow the same pattern.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_NETWORK_STATE)){
            Toast.makeText(activity, "Location permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, NETWORK_PERMS,NETWORK_PERMISSION_REQUEST_CODE);
        }
    }

    public static void requestPermissionForLocation(Activity activity){
        // Only the fine permission decides whether the rationale is shown, but both location
        // permissions are requested.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)){
            Toast.makeText(activity, "Location permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, LOCATION_PERMS,LOCATION_PERMISSION_REQUEST_CODE);
        }
    }

    /**
     * Only read access decides whether the rationale is shown, yet both storage permissions are
     * requested together.
     */
    public static void requestPermissionForReadStorage(Activity activity){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_EXTERNAL_STORAGE)){
            Toast.makeText(activity, "External Storage permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, READ_STORAGE_PERMS,READ_STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    public static void requestPermissionForWriteStorage(Activity activity){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            Toast.makeText(activity, "External Storage permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, WRITE_STORAGE_PERMS,WRITE_STORAGE_PERMISSION_REQUEST_CODE);
        }
    }

    public static void requestPermissionForCamera(Activity activity){
        // Only CAMERA decides whether the rationale is shown, so a user who denied storage alone
        // still gets the request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)){
            Toast.makeText(activity, "Camera permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(activity, CAMERA_PERMS,CAMERA_PERMISSION_REQUEST_CODE);
        }
    }

    public static void requestPermissionForAccount(Activity activity){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.GET_ACCOUNTS)){
            Toast.makeText(activity, "Account permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        }
        // Unlike the methods above, the request is sent whether or not the toast was shown, so a
        // user who denied once sees the dialog again. Contacts and overlay work the same way.
        ActivityCompat.requestPermissions(activity, ACCOUNT_PERMS,ACCOUNT_PERMISSION_REQUEST_CODE);
    }

    public static void requestPermissionForContact(Activity activity){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.READ_CONTACTS)){
            Toast.makeText(activity, "Contact permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        }
        ActivityCompat.requestPermissions(activity, CONTACT_PERMS,CONTACT_PERMISSION_REQUEST_CODE);
    }

    public static void requestPermissionForAlert(Activity activity){
        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.SYSTEM_ALERT_WINDOW)){
            Toast.makeText(activity, "System Alert permission needed. Please allow in App Settings for additional functionality.",
                    Toast.LENGTH_LONG).show();
        }
        // On API 23 and up the overlay grant lives on a system settings screen opened for this
        // package. The answer arrives in onActivityResult with ALERT_PERMISSION_REQUEST_CODE and
        // no grant result, so it must be read back with checkPermissionForAlert.
        if (Build.VERSION.SDK_INT >= 23)
            activity.startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName())), ALERT_PERMISSION_REQUEST_CODE);
        else
            ActivityCompat.requestPermissions(activity, ALERT_PERMS,ALERT_PERMISSION_REQUEST_CODE);
    }
}
