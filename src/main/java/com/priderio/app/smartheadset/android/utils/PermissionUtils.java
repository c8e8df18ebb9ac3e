/*
 * Checks and requests runtime permissions for an Activity and reports the outcome through
 * PermissionCallback2. requestPermissions and requestBluetoothPermissions split the missing
 * permissions into two groups. Those with no rationale due are requested at once, and those with a
 * rationale due are requested after a confirm dialog. When nothing is missing, the callback fires
 * immediately with request code 100 or 130. The activity must forward its result to
 * onRequestPermissionsResult, which reports success or offers a dialog that opens the app's
 * settings page; cancelling that dialog reports -100.
 */
package com.priderio.app.smartheadset.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.widget.Toast;

import com.priderio.app.smartheadset.android.R;
import com.priderio.app.smartheadset.android.pwm.log.DebugLog;
import com.priderio.app.smartheadset.android.view.ConfirmDialog2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PermissionUtils 
{
    /**
     * Full set checked by findDeniedPermissions. Its length of 14 also bounds the
     * single-permission request codes that onRequestPermissionsResult accepts, 0 to 13.
     */
    private static final String[] requiredPermissions ={
    	Manifest.permission.MODIFY_AUDIO_SETTINGS, 
    	Manifest.permission.INTERNET, 
    	Manifest.permission.ACCESS_NETWORK_STATE, 
    	Manifest.permission.ACCESS_WIFI_STATE, 
    	Manifest.permission.READ_PHONE_STATE, 
    	Manifest.permission.WRITE_EXTERNAL_STORAGE,
    	Manifest.permission.READ_EXTERNAL_STORAGE,
    	Manifest.permission.RECORD_AUDIO,
    	Manifest.permission.WAKE_LOCK,
    	Manifest.permission.BLUETOOTH, 
    	Manifest.permission.BLUETOOTH_ADMIN,
    	Manifest.permission.CAMERA,
    	Manifest.permission.VIBRATE,
    	Manifest.permission.ACCESS_FINE_LOCATION
    };
    private static final String[] networkPermissions = {
    	Manifest.permission.READ_PHONE_STATE,Manifest.permission.INTERNET,
    	Manifest.permission.ACCESS_WIFI_STATE,
    	Manifest.permission.CHANGE_WIFI_STATE,
    	Manifest.permission.ACCESS_NETWORK_STATE,
    	Manifest.permission.WRITE_EXTERNAL_STORAGE,
    	Manifest.permission.READ_EXTERNAL_STORAGE, 
    	Manifest.permission.BLUETOOTH, 
    	Manifest.permission.BLUETOOTH_ADMIN,
    	Manifest.permission.ACCESS_COARSE_LOCATION
    };
    private static final String[] locationPermissions = {
    	Manifest.permission.ACCESS_FINE_LOCATION,
    	Manifest.permission.ACCESS_COARSE_LOCATION,
    	Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS
    };
    /**
     * Set checked by findDeniedBluetoothPermissions and requested with code 130.
     */
    private static final String[] bluetoothPermissions = {
    	Manifest.permission.BLUETOOTH, 
    	Manifest.permission.BLUETOOTH_ADMIN,
    	Manifest.permission.ACCESS_COARSE_LOCATION
    };
    
    /**
     * Returns the checkSelfPermission result, or -1 if the check throws. -1 equals
     * PackageManager.PERMISSION_DENIED, so a failed check reads as denied.
     */
    public static int checkPermission(Context context, String permission) {
        int result = -1;
        try {
            result = ActivityCompat.checkSelfPermission(context, permission);
        } catch (RuntimeException e) {
        }
        return result;
    }
    
    /**
     * Collects the Bluetooth permissions that are not granted.
     * @param activity
     * @param showRationale true for those whose rationale should be shown, false for the rest
     * @return the permissions, or null if they could not be checked
     */
    public static ArrayList<String> findDeniedBluetoothPermissions(Activity activity, boolean showRationale) {
    	// Walks the whole array. With showRationale true it keeps missing permissions for which
    	// Android wants a rationale; with false it keeps the missing ones it does not, which
    	// covers both never-asked and don't-ask-again permissions. Granted permissions are never
    	// listed.
    	ArrayList<String> list = new ArrayList<String>();
    	for (int i = 0; i < bluetoothPermissions.length; i++) {
    		String permission = bluetoothPermissions[i];
    		int result = -1;
    		try {
                result = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                Toast.makeText(activity, "please open those permission",
                        Toast.LENGTH_SHORT).show();
                // Stops at the first failed check after showing a toast; callers treat null as a
                // signal to give up.
                return null;
            }
            // If permission is not granted
            if (result != PackageManager.PERMISSION_GRANTED) {
                // If permission denied previously
				if (ActivityCompat.shouldShowRequestPermissionRationale(
						activity, permission)) {
					if (showRationale) {
						list.add(permission);
					}
				} else {// Shouldn't show rationale
					if (!showRationale) {
						list.add(permission);
					}
				}
   		}
    	}
    	return list;
    }
    
    public static void requestBluetoothPermissions(final Activity activity , final PermissionCallback2 callback) {
    	// Two passes over the same array. The first list holds missing permissions with no
    	// rationale due, including ones never asked before.
    	final List<String> listNeverAskAgain = findDeniedBluetoothPermissions(activity, false);
    	final List<String> listDenied = findDeniedBluetoothPermissions(activity, true);
    	if (listNeverAskAgain == null || listDenied == null) {
    		// On a failed check, no request is made and the callback is not called.
    		return;
    	}

    	// The no-rationale group takes precedence: while it is non-empty, the rationale group
    	// waits for a later call.
    	if (listNeverAskAgain.size() > 0) {
    		ActivityCompat.requestPermissions(activity,
    				listNeverAskAgain.toArray(new String[listNeverAskAgain.size()]),
    				130);
    	} else if (listDenied.size() > 0) {
    		showRationaleDialog(activity, activity.getString(R.string.should_open_those_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                            		listDenied.toArray(new String[listDenied.size()]),
                            		130);
                        }
                    });
    	} else {
			// Nothing is missing, so success is reported at once with the same code a request
			// would use.
			callback.onResult(130);
		}
    }
    
    /**
     * Confirm forwards to the listener with the dialog and 0 as which. Cancel does nothing, so on
     * that path the caller's callback is never invoked.
     */
    private static void showRationaleDialog(final Activity activity, String message,
            final DialogInterface.OnClickListener onClickListener) {
    	final ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
		confirmDialog.setContent(message, activity.getString(R.string.cancel), activity.getString(R.string.confirm));
		confirmDialog.setListener(new ConfirmDialog2.ConfirmDialogListener() {

			@Override
			public void onConfirm() {
				onClickListener.onClick(confirmDialog, 0);
			}

			@Override
			public void onCancel() {
			}
		});
		confirmDialog.show();
    }
    
    /**
     * Confirm opens the system app-details page for this package with request code 100, whose
     * result reaches the activity's onActivityResult rather than this class. Cancel reports -100
     * to the callback.
     */
    private static void showSettingsDialog(final Activity activity, String message, final PermissionCallback2 callback) {
    	final ConfirmDialog2 confirmDialog = new ConfirmDialog2(activity);
		confirmDialog.setContent(message, activity.getString(R.string.cancel), activity.getString(R.string.confirm));
		confirmDialog.setListener(new ConfirmDialog2.ConfirmDialogListener() {

			@Override
			public void onConfirm() {
				Intent intent = new Intent();
				intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
				intent.setData(Uri.fromParts("package", activity.getPackageName(), null));
				activity.startActivityForResult(intent, 100);
			}

			@Override
			public void onCancel() {
				callback.onResult(-100);
			}
		});
		confirmDialog.show();
    }
    
    /**
     * Same split as findDeniedBluetoothPermissions, done over requiredPermissions.
     */
    public static ArrayList<String> findDeniedPermissions(Activity activity, boolean showRationale) {
    	ArrayList<String> list = new ArrayList<String>();
    	for (int i = 0; i < requiredPermissions.length; i++) {
    		String permission = requiredPermissions[i];
    		int result = -1;
    		try {
                result = ActivityCompat.checkSelfPermission(activity, permission);
            } catch (RuntimeException e) {
                Toast.makeText(activity, "please open those permission",
                        Toast.LENGTH_SHORT).show();
                return null;
            }
            // If permission is not granted
            if (result != PackageManager.PERMISSION_GRANTED) {
                // If permission denied previously
				if (ActivityCompat.shouldShowRequestPermissionRationale(
						activity, permission)) {
					if (showRationale) {
						list.add(permission);
					}
				} else {// Shouldn't show rationale
					if (!showRationale) {
						list.add(permission);
					}
				}
   		}
    	}
    	return list;
    }
    
    /**
     * Same flow as requestBluetoothPermissions, using requiredPermissions and request code 100.
     */
    public static void requestPermissions(final Activity activity , final PermissionCallback2 callback) {
    	final List<String> listNeverAskAgain = findDeniedPermissions(activity, false);
    	final List<String> listDenied = findDeniedPermissions(activity, true);
    	if (listNeverAskAgain == null || listDenied == null) {
    		return;
    	}

    	if (listNeverAskAgain.size() > 0) {
    		ActivityCompat.requestPermissions(activity,
    				listNeverAskAgain.toArray(new String[listNeverAskAgain.size()]),
    				100);
    	} else if (listDenied.size() > 0) {
    		showRationaleDialog(activity, activity.getString(R.string.should_open_those_permission),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ActivityCompat.requestPermissions(activity,
                            		listDenied.toArray(new String[listDenied.size()]),
                            		100);
                        }
                    });
    	} else {
			callback.onResult(100);
		}
    }
    
    /**
     * Receives the request code on success, or -100 when the settings dialog is cancelled.
     */
    public interface PermissionCallback2 {
        void onResult(int requestCode);
    }

    public static void onRequestPermissionsResult(final Activity activity,
            int requestCode, String permissions[], int[] grantResults, PermissionCallback2 callback) {
        if (activity == null) {
            return;
        }
        DebugLog.debug("xjp", "requestPermissionsResult requestCode:" + requestCode);
        
        // Codes 100 and 130 are the batch requests. Codes 0 to 13 are treated as single-permission
        // requests and need exactly one granted result, so code 5 with one PERMISSION_GRANTED
        // reports 5. Any other code only shows a toast.
        if (requestCode == 100 || requestCode == 130) {
        	handlePermissionResult(activity, requestCode, permissions, grantResults, callback);
		} else if (requestCode >=0 && requestCode < requiredPermissions.length) {
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                callback.onResult(requestCode);
            } else {
                DebugLog.debug("xjp", "requestPermissionsResult requestCode = " + requestCode);
                showSettingsDialog(activity, activity.getString(R.string.those_permission_need_granted), callback);
            }
        } else {
            Toast.makeText(activity,
                    "illegal requestCode:" + requestCode,
                    Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * Any permission not granted, whatever its rationale state, leads to the settings dialog. The
     * callback fires with the request code only when every result is granted.
     */
    private static void handlePermissionResult(final Activity activity, int requestCode, String permissions[],
    		int[] grantResults, PermissionCallback2 callback) {
    	if (activity == null) {
    		return;
    	}
    	final Map<String, Integer> perms = new HashMap<String, Integer>();
        final ArrayList<String> neverAskPermission = new ArrayList<String>();
        // Assumes grantResults is at least as long as permissions. Empty arrays count as all
        // granted and report the request code.
        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
            	neverAskPermission.add(permissions[i]);
            }
        }
        if (neverAskPermission.size() == 0) {
            callback.onResult(requestCode);
        } else {
            showSettingsDialog(activity, activity.getString(R.string.those_permission_need_granted), callback);
        }
    }
}
