/*
 * Static helpers for an Android client: photo orientation correction, input validation,
 * phone-number encoding, device identification, UI tweaks and a set of server calls. Each network
 * helper builds a parameter map, posts it to a relative path through HttpURLConnectionUtil.post,
 * and reports the outcome through CommonResultCallInterface. Some helpers only send and ignore the
 * reply. getDeviceSign and getUUID share the static uuid field and the "uuid" preferences file, so
 * a device keeps the same fallback identifier across launches. paramMap and list are mutable
 * statics shared by every caller of the class.
 */
package com.quaravia.xiuxiu.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.media.ExifInterface;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public final class common {
    private static final String TAG = "xiuxiu";
    private static final String encodeKey = "M6K3";
    public static final String remindStr = "6L2v5Lu26KKr56+h5pS577yM6K+35LuO5q2j6KeE6YCU5b6E5LiL6L2977yB";
    public static final String version = "V1.0.01";
    public static final String packageKey = "YOUR_PACKAGE_KEY";
    private static String uuid;
    /**
     * One shared instance; getList returns this same list, so changes made by any caller are seen
     * by all.
     */
    private static final List<int[]> list = new ArrayList<>();
    public static final Map<String, String> paramMap = new HashMap<>();
    /**
     * These are boxed Long values, so they stay null until some caller assigns a start time.
     */
    public static Long loginVerifyCodeStartTime;
    public static Long RegVerifyCodeStartTime;
    /**
     * Network helpers pass a string result code here, such as "0" or "1", or the token returned at
     * login.
     */
    public interface CommonResultCallInterface{
        void callback(String result);
    }

    /**
     * Builds a "[Class::method::line] " prefix from the calling frame so log text can show where
     * it came from.
     */
    private static String getFlag() {
        String className;
        StackTraceElement[] elements = Thread.currentThread().getStackTrace();
        // The frame index is a fixed depth of four. Adding or removing a wrapper between the real
        // caller and this method changes which frame is reported.
        StackTraceElement currentStack = elements[4];
        className = currentStack.getClassName();
        // Keeps only the simple class name. For example, "a.b.Foo" becomes "Foo", because
        // lastIndexOf('.') + 1 points just past the last dot.
        String clazz = className == null ? null : className.substring(className.lastIndexOf('.') + 1);
        return new StringBuilder().append("[")
                .append(clazz)
                .append("::")
                .append(currentStack.getMethodName())
                .append("::")
                .append(currentStack.getLineNumber())
                .append("] ").toString();
    }

    /**
     * Turns the EXIF orientation tag into a clockwise rotation in degrees. It returns 0 when the
     * file can't be read or the tag is missing, mirrored or transposed.
     */
    static int getPictureDegree(String picPath) {
        ExifInterface exifInterface = null;
        try {
            exifInterface = new ExifInterface(picPath);
        } catch (IOException e) {
            e.printStackTrace();
        }
        int degree = 0;
        if (exifInterface != null) {
            int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90: {
                    degree = 90;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180: {
                    degree = 180;
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270: {
                    degree = 270;
                    break;
                }
                case ExifInterface.ORIENTATION_NORMAL: {
                    degree = 0;
                    break;
                }
            }
        }
        return degree;
    }

    /**
     * Decodes the file and returns a copy rotated by orientationDegree. It is meant to take the
     * value from getPictureDegree.
     */
    static Bitmap rotateBitmap(String picPath, int orientationDegree) {
        Matrix matrix = new Matrix();
        Bitmap oriBitmap = BitmapFactory.decodeFile(picPath);

        matrix.postRotate(orientationDegree);
        Bitmap bitmap = Bitmap.createBitmap(oriBitmap, 0, 0, oriBitmap.getWidth(), oriBitmap.getHeight(), matrix, true);
        // createBitmap can hand back the source itself when no change is needed. Recycling in that
        // case would invalidate the bitmap being returned.
        if (oriBitmap != bitmap)
            oriBitmap.recycle();
        return bitmap;
    }

    public static boolean checkEmail(String email) {
        String pattern = "^[a-zA-Z0-9][\\w.-]*[a-zA-Z0-9]@[a-zA-Z0-9][\\w.-]*[a-zA-Z0-9]\\.[a-zA-Z][a-zA-Z.]*[a-zA-Z]$";
        if (TextUtils.isEmpty(pattern))
            return false;
        return email.matches(pattern);
    }

    /**
     * Returns true when the number is rejected, that is, when it is empty or is not 11 digits
     * starting with 1 followed by 3, 4, 5, 7 or 8. For example, "13812345678" gives false and
     * "12812345678" gives true.
     */
    public static boolean checkPhoneNumPattern(String phoneNum) {
        if (TextUtils.isEmpty(phoneNum))
            return true;
        String pattern = "[1][34578]\\d{9}";
        return !phoneNum.matches(pattern);
    }

    /**
     * Asks the server whether the token is still valid for the account. It calls back "1" on
     * status 200 and "0" on timeout, HTTP 401 or any other status.
     */
    public static void checkToken(Context context, int accountId, String token, CommonResultCallInterface callback){
        Map<String, Object> map = new HashMap<>();
        map.put("accountId", accountId);
        HttpURLConnectionUtil.CallBack callBack = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // The transport layer reports failures with these literal strings instead of JSON,
                // so they are checked before parsing.
                if (result.toString().equals("timeOut") || result.toString().equals("401")){
                    if (callback != null){
                        callback.callback("0");
                    }
                }else {
                    try {
                        JSONObject jo = new JSONObject(result.toString());
                        if (jo.getInt("status") == 200){
                            if (callback != null){
                                callback.callback("1");
                            }

                        }else {
                            if (callback != null){
                                callback.callback("0");
                            }
                        }
                    } catch (JSONException e) {
                        // When the reply is not valid JSON, the callback is never invoked, so the
                        // caller gets no result at all.
                        e.printStackTrace();
                    }
                }
            }
        };
        HttpURLConnectionUtil.post(context, "/user/checkToken", map, token, null, callBack);
    }
    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever view in the window
     * has focus.
     */
    public static void closeKeybord(Activity activity) {
        if (activity != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null)
                imm.hideSoftInputFromWindow(activity.getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    /**
     * Reverses encryptionPhoneNum. The first two and last two characters stay as they are, and the
     * middle is Base64-decoded with encodeKey removed. Below API 26 the input is returned
     * unchanged, because java.util.Base64 is not available there.
     */
    public static String deCodePhoneNum(String encodeNum) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String base64Str = encodeNum.substring(2, encodeNum.length() - 2);
            // encryptionPhoneNum removes '=' padding, so one '=' is added back before decoding.
            String decodeStr = base64Str + "=";
            decodeStr = new String(Base64.getMimeDecoder().decode(decodeStr));
            encodeNum = encodeNum.replace(base64Str, decodeStr.replace(encodeKey, "")).replace("\n", "").replace("\r", "");
        }
        return encodeNum;
    }

    /**
     * Keeps the first two and last two characters in clear text and encodes the middle. For
     * "13812345678", substring(2, 9) gives "8123456"; encodeKey is prefixed to it, the result is
     * Base64-encoded, and it replaces the middle.
     */
    public static String encryptionPhoneNum(String phoneNo) {
        String phoneNum = phoneNo.substring(2, phoneNo.length() - 2);
        String qryNum = encodeKey + phoneNum;
        // The DEFAULT flag can add a trailing line break, which is why "\n" and "\r" are stripped
        // from the result below.
        String re = android.util.Base64.encodeToString(qryNum.getBytes(), android.util.Base64.DEFAULT).replace("=", "");
        String ret = phoneNo.replace(phoneNum, re).replace("\n", "").replace("\r", "");
        return ret;
    }

    /**
     * Formats milliseconds as HH:MM:SS. For example, 3723000 gives 3723 seconds, so sec = 3, min =
     * 62, hour = 1, then min = 2, giving "01:02:03". Any part of a second is dropped by the
     * integer division.
     */
    public static String formatDuration(int millSecond) {
        millSecond = millSecond / 1000;
        int sec = millSecond % 60;
        int min = millSecond / 60;
        int hour = min / 60;
        min = min % 60;
        hour = hour % 60;
        String text = String.format(Locale.CHINA, "%02d:%02d:%02d", hour, min, sec);
        return text;
    }

    public static String getDevDesc(){
        return "品牌:" + SystemUtil.getDeviceBrand() + "型号:" + SystemUtil.getSystemModel() + "系统版本" + SystemUtil.getSystemVersion();
    }

    /**
     * Builds an identifier starting with "a", followed by a tag and a value. It uses the IMEI
     * first, then the SIM serial, and both need READ_PHONE_STATE. Otherwise it falls back to the
     * stored UUID, giving for example "aid" + uuid.
     */
    public static String getDeviceSign(Context context) {
        StringBuilder sb = new StringBuilder("a");
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            String imei = "";
            String sn = "";
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                imei = telephonyManager.getDeviceId();
                if (!TextUtils.isEmpty(imei)) {
                    return sb.append("imei").append(imei).toString();
                }
                sn = telephonyManager.getSimSerialNumber();
                if (!TextUtils.isEmpty(sn)) {
                    return sb.append("sn").append(sn).toString();
                }
            }
            String deviceUuid = getUUID(context);
            if (!TextUtils.isEmpty(deviceUuid)) {
                return sb.append("id").append(deviceUuid).toString();
            }

        } catch (Exception e) {
            e.printStackTrace();
            sb.append("id").append(getUUID(context));
            return sb.toString();
        }
        return sb.toString();
    }


    /**
     * Returns the text after the last '/'. For example, "a/b/c.jpg" gives "c.jpg", and a name with
     * no slash is returned as given.
     */
    public static String getFileNameWithSuffix(String pathandname) {
        if (pathandname.contains("/")) {
            int start = pathandname.lastIndexOf("/");
            if (start != -1) {
                return pathandname.substring(start + 1);
            } else
                return null;
        }
        return pathandname;
    }

    public static List<int[]> getList() {
        return list;
    }

    /**
     * Each character is drawn independently from 62 letters and digits with java.util.Random. A
     * length of 0 or less returns "".
     */
    public static String getRandomString(int length) { //length表示生成字符串的长度
        String base = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        Random random = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            int number = random.nextInt(base.length());
            sb.append(base.charAt(number));
        }
        return sb.toString();
    }

    /**
     * Reads the platform's status_bar_height dimension in pixels. It returns 0 when the resource
     * id can't be found.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public static String getTAG() {
        return TAG;
    }

    /**
     * Reads the stored id from the "uuid" preferences on every call. Only when that value is empty
     * does it create a random UUID and persist it with apply(), so later calls and later launches
     * return the same value.
     */
    private static String getUUID(final Context context) {
        SharedPreferences mShare = context.getSharedPreferences("uuid", Context.MODE_PRIVATE);
        if (mShare != null) {
            uuid = mShare.getString("uuid", "");
        }
        if (TextUtils.isEmpty(uuid)) {
            uuid = UUID.randomUUID().toString();
            if (mShare != null) {
                mShare.edit().putString("uuid", uuid).apply();
            }
        }
        return uuid;
    }

    /**
     * Returns true when the lists differ, despite the name, and false when they hold the same
     * elements. The same reference, or matching size plus mutual containment, counts as equal.
     * Counts are not compared, so [a,a,b] and [a,b,b] come out equal.
     */
    public static boolean isListEqual(List l1, List l2) {
        if (l1 == l2) {
            return false;
        }
        // Only one of them can be null here, because two nulls were already caught by the
        // reference check.
        if (l1 == null || l2 == null) {
            return true;
        }
        int count = l1.size();
        int count2 = l2.size();
        if (count != count2) {
            return true;
        }
        for (Object object : l1) {
            if (!l2.contains(object)) {
                return true;
            }
        }
        for (Object object : l2) {
            if (!l1.contains(object)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 该为6-12位，必须由英文+数字组成
     * ^                 # 字符串开头
     * (?![0-9]+$)       # 预测该位置后面不全是数字
     * (?![a-zA-Z]+$)    # 预测该位置后面不全是字母
     * [0-9A-Za-z!@#$%^&*(){}\[\]+-=|;:'<,>.?\/]{6,12}      # 由6-12位数字、大小写字母或下面符号‘!@#$%^&*(){}[]|;:'<,>.?/’组成。
     * $                 # 字符串结尾
     */
    public static boolean isPassword(String pwd) {
        // The two lookaheads reject strings that are only digits or only letters.
        String rex = "^(?![0-9]+$)(?![a-zA-Z]+$)[0-9A-Za-z!@#$%^&*(){}\\[\\]+-=|;:'<,>.?/]{6,12}$";
        Pattern pattern = Pattern.compile(rex);
        Matcher matcher = pattern.matcher(pwd);
        // The result is inverted: it returns true when the password does not meet the rule. For
        // example, "abc123" gives false and "123456" gives true.
        return !matcher.matches();
    }

    /**
     * 列表拼接
     *
     * @param list
     * @param key
     * @param spacetag
     * @return
     */
    public static String listHashMapToString(List<HashMap<String, String>> list, char spacetag, String key) {
        // Appends each map's value for key followed by spacetag, then cuts the final separator. A
        // missing key appends "null", and an empty list yields "".
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            str.append(list.get(i).get(key));
            str.append(spacetag);
        }
        String result = str.toString();
        // Math.max prevents a negative end index when nothing was appended.
        String s = result.substring(0, Math.max(0, result.length() - 1));
        return s;
    }

    /**
     * Puts the separator only between items. With a null separator the items are simply joined
     * together.
     */
    public static String listToString(List list, Character separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            sb.append(list.get(i));
            if (separator != null && i < list.size() - 1) sb.append(separator);
        }
        return sb.toString();
    }

    /**
     * Builds the tagged message through getFlag, but the string is not written anywhere.
     */
    public static void logi(String message){
            String flag = getFlag();
            String result = "logi: " + flag + "：" + message;

    }

    /**
     * md5加密算法
     */
    public static String md5Encrypt(String str) {

        // Null and empty input are returned as they are, without hashing.
        if (str == null || str.equals("")) {
            return str;
        } else {
            String md5 = str;
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                //加密后的字符串
                byte[] bytes = digest.digest(str.getBytes(StandardCharsets.UTF_8));
                char[] chars = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
                StringBuilder sb = new StringBuilder();
                for (byte b : bytes) {
                    // Each byte becomes two lowercase hex digits. The & 15 mask undoes sign
                    // extension, so byte 0xAB gives 'a' then 'b'.
                    sb.append(chars[(b >> 4) & 15]);
                    sb.append(chars[b & 15]);
                }
                md5 = sb.toString();
            } catch (Exception e) {
                //加密异常处理
            }
            // If the digest can't be created, the original input is returned in place of a hash.
            return md5;
        }

    }

    /**
     * Registers a login for the publisher with the device signature. On status 200 it passes the
     * server's "data" token to callback. Unlike checkToken, callback is called directly here, so
     * it must be non-null.
     */
    public static void recordUserLogin(Context context, int userId, String devSign, CommonResultCallInterface callback){
        Map<String, Object> map = new HashMap<>();
        map.put("devSign", devSign);
        map.put("publisherId", userId);
        HttpURLConnectionUtil.CallBack cb = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // A timeout ends the request silently, and the callback is not invoked.
                if (result.toString().equals("timeOut"))
                    return;

                try {
                    JSONObject jo = new JSONObject(result.toString());
                    if (jo.getInt("status") == 200) {
                        String userToken = jo.getString("data");
                        callback.callback(userToken);
                    }else{
                        String msg = jo.getString("msg");
                        // Posted to the main looper so the toast is shown on the UI thread,
                        // whatever thread delivers the reply.
                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, msg, Toast.LENGTH_SHORT).show());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };
        HttpURLConnectionUtil.post(context, "/user/publisherLogin", map, null,null, cb);
    }

    /**
     * Tells the server the publisher's session on this device has ended. It sends the token both
     * as a parameter and as the request token. c gets "1" on status 200 and "0" on timeout or
     * another status.
     */
    public static void recordUserLogout(Context context, int userId, String userToken, String devSign, CommonResultCallInterface c) {
        Map<String, Object> map = new HashMap<>();
        map.put("devSign", devSign);
        map.put("publisherId", userId);
        map.put("token", userToken);
        HttpURLConnectionUtil.CallBack cb = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (result.toString().equals("timeOut")) {
                    if (c != null) {
                        c.callback("0");
                    }
                } else {
                    try {
                        JSONObject jo = new JSONObject(result.toString());
                        if (jo.getInt("status") == 200) {
                            if (c != null) {
                                c.callback("1");
                            }
                        } else {
                            if (c != null) {
                                c.callback("0");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        HttpURLConnectionUtil.post(context, "/user/publisherLogout", map,userToken,null, cb);
    }

    /**
     * Reports an error with the app version attached and ignores the reply.
     */
    public static void sendErrInfo(Context context, String devSign, String errMsg, String otherInfo){
        Map<String, Object> map = new HashMap<>();
        map.put("devSign", devSign);
        map.put("errMsg", errMsg);
        map.put("version", version);
        map.put("otherInfo", otherInfo);
        HttpURLConnectionUtil.CallBack cb = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {

            }
        };
        HttpURLConnectionUtil.post(context, "/user/devErrInfo", map, null, null, cb);
    }

    /**
     * 避免手机版本更改字体大小后影响字体
     *
     * @param activity
     */
    public static void setGlobalTextSize(Context activity) {
        Resources resource = activity.getResources();
        Configuration config = resource.getConfiguration();
        if (config.fontScale > 1.2f) { // 根据自己实际情况修改适配
            config.fontScale = 1.2f;
            resource.updateConfiguration(config, resource.getDisplayMetrics());
        }
    }

    /**
     * Sends a message record and ignores the reply. The operate argument is sent under the key
     * "oprate".
     */
    public static void setMessage(Context context, int accountId, int publisherId, int dataId, int newFlag, String operate) {
        Map<String, Object> map = new HashMap<>();
        map.put("accountId", accountId);
        map.put("publisherId", publisherId);
        map.put("oprate", operate);
        map.put("dataId", dataId);
        map.put("newFlag", newFlag);
        HttpURLConnectionUtil.CallBack cb = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                
            }
        };
        HttpURLConnectionUtil.post(context, "/my/setMessage", map, null, null, cb);
    }

    /**
     * Marks the item as read for the account, without checking the reply.
     */
    public static void setRead(Context context, int accountId, int dataId) {
        Map<String, Object> map = new HashMap<>();
        map.put("accountId", accountId);
        map.put("dataId", dataId);
        HttpURLConnectionUtil.CallBack cb = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {

            }
        };
        HttpURLConnectionUtil.post(context, "/my/setRead", map, null, null, cb);
    }

    /**
     * 设置状态栏文字颜色，深色状态栏
     * @param activity
     * @param darkTextColor
     */
    public static void setStatusBarTextColor(Activity activity, boolean darkTextColor) {
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            if (darkTextColor) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            } else {
                // This replaces all system UI flags, which also clears the light-status-bar flag
                // set by an earlier call.
                decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }
        }
    }


    /**
     * 设置关注状态
     *
     * @param followState
     * @param publisherId
     * @param callback
     */
    public static void updateDbGuanZhuStatus(Context context, int followState, int accountId, int publisherId
            , CommonResultCallInterface callback) {
        Map<String, Object> map = new HashMap<>();
        map.put("accountId", accountId);
        map.put("publisherId", publisherId);
        map.put("setFlag", followState);
        map.put("devSign", getDeviceSign(context));
        map.put("devDesc", getDevDesc());
        HttpURLConnectionUtil.CallBack cb = new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // On timeout the user sees a toast, but callback is not invoked.
                if (result.toString().equals("timeOut")) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "设置关注状态超时！", Toast.LENGTH_SHORT).show());
                }else{
                    try {
                        JSONObject jo = new JSONObject(result.toString());
                        if (jo.getInt("status") == 200) {
                            // "1" means the server accepted the change. "2" means it answered with
                            // another status, and a toast is also shown.
                            callback.callback("1");
                        }else{
                            callback.callback("2");
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "发布者帐户状态异常，关注失败！", Toast.LENGTH_SHORT).show());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        HttpURLConnectionUtil.post(context, "/my/setGuanZhu", map, UpdateAccountId.getToken(context), null, cb);
    }
}
