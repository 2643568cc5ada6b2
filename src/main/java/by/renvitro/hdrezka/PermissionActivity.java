/*
 * Lets a subclass ask for external storage write access and run a callback once it is granted. The
 * pending callback waits in a field until the result arrives; only a grant of the first requested
 * permission runs it, and a denial does nothing.
 */
package by.renvitro.hdrezka;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;

abstract class PermissionActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {

    private PermissionCallback callback;

    public void requestStoragePermission(PermissionCallback onGrant) {
        callback = onGrant;
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 555);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,String permissions[],int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            callback.onGranted();
        }
    }

    interface  PermissionCallback {
        void onGranted();
    }
}
