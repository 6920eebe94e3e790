/*
 * Stand-in for the SMS verification SDK (cn.smssdk, a sign-in service): a plain local version
 * that lets the app run. getVerificationCode makes a random code for the phone and delivers it
 * to the log (tag "SMSSDK"), as the phone would receive it by SMS, then tells the handlers the
 * event is complete. submitVerificationCode tells them complete when the code matches the last
 * one sent to that phone, and an error with a Throwable otherwise.
 */
package cn.smssdk;

import android.util.Log;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class SMSSDK {
    public static final int EVENT_GET_VERIFICATION_CODE = 2;
    public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
    public static final int RESULT_COMPLETE = -1;
    public static final int RESULT_ERROR = 0;

    private static final String TAG = "SMSSDK";
    private static final CopyOnWriteArrayList<EventHandler> handlers = new CopyOnWriteArrayList<>();
    // last code sent, by "country phone"
    private static final Map<String, String> sentCodes = new HashMap<>();
    private static final SecureRandom random = new SecureRandom();

    public static void registerEventHandler(EventHandler handler) {
        handlers.addIfAbsent(handler);
    }

    public static void unregisterEventHandler(EventHandler handler) {
        handlers.remove(handler);
    }

    public static void getVerificationCode(String country, String phone) {
        if (phone == null || phone.trim().length() == 0) {
            afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_ERROR, new Throwable("no phone number"));
            return;
        }
        String code = String.format(Locale.US, "%04d", random.nextInt(10000));
        synchronized (sentCodes) {
            sentCodes.put(country + " " + phone, code);
        }
        Log.i(TAG, "SMS to +" + country + " " + phone + ": verification code " + code);
        afterEvent(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, null);
    }

    public static void submitVerificationCode(String country, String phone, String code) {
        boolean matches;
        synchronized (sentCodes) {
            String key = country + " " + phone;
            matches = code != null && code.equals(sentCodes.get(key));
            if (matches) {
                sentCodes.remove(key);    // a code is used once
            }
        }
        if (matches) {
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_COMPLETE, null);
        } else {
            afterEvent(EVENT_SUBMIT_VERIFICATION_CODE, RESULT_ERROR,
                    new Throwable("verification code does not match the one sent to " + phone));
        }
    }

    private static void afterEvent(int event, int result, Object data) {
        for (EventHandler handler : handlers) {
            handler.afterEvent(event, result, data);
        }
    }
}
