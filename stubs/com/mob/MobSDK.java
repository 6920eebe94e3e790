/*
 * Stand-in for the MobSDK core of the SMS verification service (com.mob, a sign-in service):
 * a plain local version. init keeps the application context that getContext hands out;
 * submitPolicyGrantResult records whether the user agreed to the privacy policy.
 */
package com.mob;

import android.content.Context;
import android.util.Log;

public class MobSDK {
    private static Context context;
    private static boolean policyGranted;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    // The app passes no callback (null); this stand-in has nothing to report back to one.
    public static void submitPolicyGrantResult(boolean granted, Object callback) {
        policyGranted = granted;
        Log.i("MobSDK", "privacy policy granted: " + policyGranted);
    }
}
