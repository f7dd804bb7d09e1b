/*
 * Base activity that asks for a fixed set of permissions each time it starts and reacts to the
 * answer. onStart checks the set from getRequiredPermissions and, if any is missing, requests it
 * under code 1. onRequestPermissionsResult finishes the activity with a toast when any of those is
 * denied and recreates it once all are granted. Results for other codes go to
 * onOtherPermissionResult, which subclasses override.
 */
package com.dormero.facecensor;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsActivity extends AppCompatActivity {
    private final String[] requiredPermissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Returns false at the first permission not granted; with no permissions given the loop is
     * skipped and it returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /*
     * Called for permission results of other request codes
     */
    protected void onOtherPermissionResult(int requestCode, String[] permissions, int[] grantResults)
    {
    }

    public String[] getRequiredPermissions()
    {
        return requiredPermissions;

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the one onStart uses, so any other code belongs to a subclass request.
        if(requestCode != 1)
        {
            onOtherPermissionResult(requestCode, permissions, grantResults);
            return;
        }

        boolean fail = false;
        // An empty result array, as when the request is interrupted, leaves fail false and leads
        // to a recreate.
        for(int result: grantResults)
        {
            if (result == PackageManager.PERMISSION_DENIED) {
                fail = true;
                break;
            }
        }
        // We CAN'T run without permission
        if(fail)
        {
            Toast.makeText(this, "Missing permisions", Toast.LENGTH_LONG).show();
            finish();
        }else // All  permission granted -> change UI
        {
            // Recreating reruns the lifecycle, so onStart finds the permissions granted and skips
            // the request.
            recreate();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // We need to have permission
        if(!hasPermissions(this, getRequiredPermissions())) {
            ActivityCompat.requestPermissions(this,
                    getRequiredPermissions(), 1);
        }
    }
}
