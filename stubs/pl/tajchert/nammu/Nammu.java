// Stand-in for the Nammu permission library (pl.tajchert.nammu), written from its callers: checks
// and requests runtime permissions through the support library and calls back on the result.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

public class Nammu {

    private static Context context;
    private static final SparseArray<PermissionCallback> pending = new SparseArray<>();
    private static int nextRequestCode = 1;

    public static void init(Context context) {
        Nammu.context = context;
    }

    public static boolean checkPermission(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        int requestCode;
        synchronized (pending) {
            requestCode = nextRequestCode++;
            pending.put(requestCode, callback);
        }
        ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
    }

    /** Reports a result to the callback of its request; results of other requests are ignored. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback;
        synchronized (pending) {
            callback = pending.get(requestCode);
            pending.remove(requestCode);
        }
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
