/*
 * A screen with a translucent status bar that asks for the runtime permissions passed in its
 * intent and finishes with RESULT_OK or RESULT_CANCELED. onCreate reads the full list, the
 * mandatory subset and a flag for opening a settings screen. checkPermission then sorts the
 * ungranted permissions and either finishes at once or calls requestPermission. The system dialog
 * answers in onRequestPermissionsResult, which may ask again for denied mandatory permissions with
 * the same code, so that method can run several times before the activity finishes. isPermit
 * carries the outcome across these steps.
 */
package com.quaravia.xiuxiu.common;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.WindowManager;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequestPemssionAty extends Activity {

    /**
     * Both the first request and any repeated request use this code, so every answer lands in the
     * same branch.
     */
    private static final int REQUEST_PERMISSION_CODE = 0;
    private List<String> requestPermissionList;
    private List<String> denyPermissionList;
    private String[] permissionArray;
    private String[] mustPermissionArray;
    private boolean needGotoPermissionWin;

    /**
     * Cleared when a mandatory permission is found denied, and reset to true at the start of each
     * non-empty result callback.
     */
    private boolean isPermit=true;

    /**
     * Each permission not yet granted goes into one of two lists. denyPermissionList holds the
     * optional ones where the rationale flag is true (denied before but still askable).
     * requestPermissionList holds the rest: mandatory ones that can still be asked for, and those
     * never asked or with "don't ask again" chosen.
     */
    private void checkPermission(Context context) {
        // Cleared first so that a repeated check carries no stale entries.
        denyPermissionList.clear();
        requestPermissionList.clear();
        for (String permission : permissionArray) {
            int result = ContextCompat.checkSelfPermission(this, permission);
            if (result != PackageManager.PERMISSION_GRANTED) {
                boolean showRequ = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                if (showRequ && !Arrays.asList(mustPermissionArray).contains(permission))
                    denyPermissionList.add(permission);
                else
                    requestPermissionList.add(permission);
            }
        }
        // Nothing is missing, for example when every permission is already granted, so the
        // activity finishes with RESULT_OK and shows no dialog.
        if (denyPermissionList.size() == 0 && requestPermissionList.size() == 0) {
            setResult(Activity.RESULT_OK);
            finish();
            return;
        }
        requestPermission(context);
    }

    /**
     * Builds the platform's app-details settings screen for this package. It is the fallback when
     * the fixed component below cannot be started.
     */
    private Intent getAppDetailSettingIntent() {
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        return intent;
    }

    /**
     * Tries to open a fixed permission-manager component in another package. If starting it
     * throws, for example because that package is absent, it opens the app's details settings
     * instead. In both cases it shows msg as a toast.
     */
    private void gotoPermissionWin(Context context,String msg)
    {
        try {
            Intent localIntent = new Intent();
            localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            localIntent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.permissionmanager.ui.MainActivity"));
            startActivity(localIntent);
        } catch (Exception e) {
            e.printStackTrace();
            startActivity(getAppDetailSettingIntent());
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    private void requestPermission(Context context) {
        // Permissions in requestPermissionList go to the system dialog. Its answer arrives in
        // onRequestPermissionsResult, which also handles the deny list.
        if (requestPermissionList.size() > 0)
            ActivityCompat.requestPermissions(this, requestPermissionList.toArray(new String[0]), REQUEST_PERMISSION_CODE);
        else {
            // Reached only when every ungranted permission is in the deny list. The result depends
            // only on whether one of them is mandatory, so optional denials alone still give
            // RESULT_OK.
            for (String deny : denyPermissionList) {
                if (Arrays.asList(mustPermissionArray).contains(deny)) {
                    isPermit = false;
                    break;
                }
            }
            if (isPermit)
                setResult(Activity.RESULT_OK);
            else {
                setResult(Activity.RESULT_CANCELED);
                if (needGotoPermissionWin)
                    gotoPermissionWin(context,"需要手工打开权限，才能继续使用！");
                else
                    Toast.makeText(context, "需要手工打开权限，才能继续使用！", Toast.LENGTH_SHORT).show();
            }
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.request_pemssion_aty);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        Intent intent = getIntent();
        if (intent != null) {
            // permissionArray lists every permission to check; mustPermissionArray is the subset
            // without which the result is RESULT_CANCELED.
            permissionArray = intent.getStringArrayExtra("permissionArray");
            mustPermissionArray=intent.getStringArrayExtra("mustPermissionArray");
            // Defaults to false, in which case requestPermission only shows a toast on a mandatory
            // denial instead of opening settings.
            needGotoPermissionWin=intent.getBooleanExtra("needGotoPermissionWin",false);
        }
        requestPermissionList = new ArrayList<>();
        denyPermissionList = new ArrayList<>();
        checkPermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == REQUEST_PERMISSION_CODE) {
            // An empty result array, which the platform gives when the request is interrupted,
            // skips the loop, and isPermit keeps its earlier value.
            if (grantResults.length > 0) {
                isPermit = true;
                List<String> askAgain = new ArrayList<>();
                for (int i = 0; i < grantResults.length; i++) {
                    // Optional permissions are skipped, so denying them never cancels. Example:
                    // for a request of camera and location with only camera mandatory, a denied
                    // camera permission whose rationale flag is true leads to a new request for
                    // camera alone.
                    if (!Arrays.asList(mustPermissionArray).contains(permissions[i])) continue;
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        isPermit = false;
                        // If the rationale flag is true, the denied mandatory permission is asked
                        // for again, together with the others denied so, in one request with the
                        // same request code, which brings a new call to this method. If it is
                        // false, asking again shows nothing, so the user is sent to settings and
                        // the screen closes cancelled.
                        boolean showRequ = ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
                        if (showRequ)
                            askAgain.add(permissions[i]);
                        else {
                            if (needGotoPermissionWin)
                                gotoPermissionWin(this,"需要手工打开权限，才能继续使用！");
                            setResult(Activity.RESULT_CANCELED);
                            finish();
                            break;
                        }
                    }
                }
                // The isFinishing check stops a new request when the loop's break path has already
                // finished the activity.
                if (askAgain.size() > 0 && !isFinishing())
                    ActivityCompat.requestPermissions(this, askAgain.toArray(new String[0]), REQUEST_PERMISSION_CODE);
            }
            // Permissions denied before the dialog were not part of this request. Only optional
            // ones are left there, so they do not change the result.
            if (denyPermissionList.size() > 0)
                for (String deny : denyPermissionList) {
                    if (Arrays.asList(mustPermissionArray).contains(deny)) {
                        if (needGotoPermissionWin)
                            gotoPermissionWin(this,"需要手工打开权限，才能继续使用！");
                        isPermit = false;
                        setResult(Activity.RESULT_CANCELED);
                        finish();
                        break;
                    }

                }
            // Reached only when every mandatory permission in this answer was granted. While a
            // repeat request is pending, isPermit is false, so the activity stays open for the
            // next callback.
            if (isPermit) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }
}
