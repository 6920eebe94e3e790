/*
 * Performs the app's HTTP(S) traffic with one server: request URLs are built from the static host,
 * port and path constants, each request runs on a newly started background thread, and the outcome
 * goes to a CallBack or CallBackProgress. Every request aimed at rootUrl carries the dToken query
 * suffix and a Base64 Authorization header, and SSLConnection.init is called before each
 * connection is opened. Status handling follows one pattern: 200 hands over the body, a decoded
 * Bitmap or "sucess"; 401 hands over "401" and shows a re-login toast; get and post also end the
 * process on 403. Most other failures report "timeOut". Callbacks run on the worker thread, so
 * callers must post any UI work back to the main thread.
 */
package com.quaravia.xiuxiu.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// http  网络请求基类
public class HttpURLConnectionUtil {
    /**
     * Host shared by every URL built below, and public so other classes can read it.
     */
    public static final String serverIp="www.server.example";
    private static final String serverPort=":8080";    //https端口
    private static final String connectPrefix="https://";    //连接前缀
    private static final String httpConnectPrefix="http://";    //连接前缀
    private static final String serverHttpPort=":8089";    //http端口
    /**
     * Spelled out in full rather than built from serverIp and serverHttpPort, so changing those
     * constants does not change this address.
     */
    public static final String downloadUrlStr="http://www.server.example:8089/download/";
    /**
     * Base for get, post, postUploadPic, postUploadFile and postDownloadPic, which append a path
     * and then dTokenParmStr, e.g. rootUrl + "/user/checkToken" + "?dToken=…".
     */
    private static final String rootUrl=connectPrefix+serverIp+serverPort;
    /**
     * Plain-HTTP counterpart of rootUrl, on the separate HTTP port, exposed only through
     * getHttpRootUrl.
     */
    private static final String httpRootUrl=httpConnectPrefix+serverIp+serverHttpPort;
    private static final String rootAudioAndVideo=connectPrefix+serverIp+serverPort+"/upload";
    private static final String httpRootAuditAndVideo=httpConnectPrefix+serverIp+serverHttpPort+"/upload";
    private static final String dataCoverPicUrlStr=connectPrefix+serverIp+serverPort+"/upload/dataCoverPic/";
    private static final String dataContentUrlStr=connectPrefix+serverIp+serverPort+"/upload/dataContent/";
    private static final String headPicUrlStr=connectPrefix+serverIp+serverPort+"/upload/headPic/";
    private static final String mainPageAnnouncePicUrlStr=connectPrefix+serverIp+serverPort+"/upload/mainPage/announcePic/";
    /**
     * Query value sent on every rootUrl request through dTokenParmStr and on the APK download link
     * below.
     */
    private static final String dToken="YOUR_DTOKEN";
    public static final String downApkUrl=connectPrefix+serverIp+serverPort+"/download/apk/app-release.apk?dToken="+dToken;

    /**
     * Starts with '&' because it is always appended after dTokenParmStr, which already opened the
     * query with '?'.
     */
    private static final String TokenStr="&dAuth=";

    // 回调接口
    public interface CallBack {
        /**
         * Receives a String status or body for most calls, but a Bitmap, possibly null, from
         * postDownloadPic, so implementations must check the type.
         */
        void onRequestComplete(Object result);
    }
    // 回调接口
    public interface CallBackProgress {
        /**
         * Used only by getDownloadFile: onProgress fires once per chunk read, before
         * onRequestComplete.
         */
        void onProgress(int progress);
        void onRequestComplete(Object result);
    }

    private static final String TAG = "xiuxiu";

    // 在主线程显示提示
    private static void showToast(final Context context, final String text, final int duration) {
        // Toast needs a thread with a Looper, and the request methods run on plain worker threads,
        // so the toast is posted to the main looper instead of shown directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    public static String getRootAudioAndVideoUrl() {
        return rootAudioAndVideo;
    }

    public static String getHttpRootAuditAndVideo() {
        return httpRootAuditAndVideo;
    }

    // 获取封面图片URL地址
    public static String getDataCoverPicUrlStr() {
        return dataCoverPicUrlStr;
    }

    // 获取头像图片URL地址
    public static String getHeadPicUrlStr() {
        return headPicUrlStr;
    }
    // 获取公告图片URL地址
    public static String getMainPageAnnouncePicUrlStr() {
        return mainPageAnnouncePicUrlStr;
    }

    public static String getDataContentUrlStr() {
        return dataContentUrlStr;
    }

    // 获取连接地址前缀
    public static String getConnectPrefix() {
        return connectPrefix;
    }

    // 对外获取携带dToken的参数后缀
    public static String getdTokenParmStr() {
        // Returns the dTokenParmStr field declared further down. Both it and dToken are
        // compile-time constants, so the later declaration does not leave this getter returning
        // null.
        return dTokenParmStr;
    }

    // 对外获取Http协议的根地址
    public static String getHttpRootUrl() {
        return httpRootUrl;
    }

    // http加携带token  的后缀
    private static final String dTokenParmStr="?dToken="+dToken;

    // 下载文件方法
    public static void getDownloadFile(final Context context, final String urlString, final File file, final CallBackProgress callback) {
        // Precondition: the target file must already exist. Otherwise the method returns without
        // starting a thread and without any callback.
        if (!file.exists()){
            return;
        } new Thread() {
            // Runs on a new thread, so callback.onProgress and onRequestComplete are invoked off
            // the main thread.
            public void run() {
                HttpURLConnection conn = null;
                try {
                    URL url = new URL(urlString);
                    SSLConnection.init(context);
                    conn = (HttpURLConnection) url.openConnection();
                    //设置请求方式
                    conn.setRequestMethod("GET");
                    //设置连接超时的时间
                    conn.setConnectTimeout(4000);
                    // Reading the length connects the request; it is -1 when the server sends no
                    // length, which the progress formula below turns into a constant 0.
                    int contentLength = conn.getContentLength();
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                        byte[] buffer = new byte[1024]; // 定义缓冲区大小
                        int bytesRead;
                        int totalRead = 0;
                        while ((bytesRead = inputStream.read(buffer)) != -1
                        ) {
                            totalRead = totalRead + bytesRead;
                            // Multiplying in long keeps totalRead*100 from overflowing int on
                            // files above about 21 MB; e.g. 1024 bytes read of 2000 gives
                            // 102400/2000 = 51 percent.
                            int progress = contentLength > 0 ? (int) ((totalRead * 100L) / contentLength) : 0;
                            // Called for every chunk of up to 1024 bytes, so a large file produces
                            // many calls with repeated percentage values.
                            callback.onProgress(progress); // 设置进度值
                            fos.write(buffer, 0, bytesRead);
                        }
                        } finally {
                            // The file stream is closed even if reading throws; the network stream
                            // is closed separately in the outer finally.
                            fos.close();
                        }
                        // The literal "sucess" is the success marker callers must compare against,
                        // spelled exactly this way.
                        callback.onRequestComplete("sucess");
                    } else if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // 401 表示未授权
                        callback.onRequestComplete("401");
                        showToast(context, "登录超时，请重新登录！", Toast.LENGTH_SHORT);
                    } else {
                        // 处理其他响应代码
                        throw new IOException("HTTP POST Request Failed with Error code : " + responseCode);
                    }
                } catch (SocketTimeoutException e) {
                    // Timeouts are reported through common.sendErrInfo with the device sign before
                    // the caller is told "timeOut".
                    common.sendErrInfo(context, common.getDeviceSign(context), "getDownloadFile:SocketTimeoutException" + e.getMessage(), "");
                    callback.onRequestComplete("timeOut");
                } catch (IOException e) {
                    // Also reached for status codes other than 200 and 401, because those are
                    // rethrown above as IOException, so callers see them as "timeOut".
                    callback.onRequestComplete("timeOut");
                    common.sendErrInfo(context, common.getDeviceSign(context), "getDownloadFile:IOException  e"+e.getMessage(), "");
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        try {
                            // For a failed request getInputStream itself throws; that is caught
                            // and printed here, and disconnect still runs afterwards.
                            conn.getInputStream().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    // 发送get请求方式，携带参数
    public static void get(final Context context, String pathUrl, final Map<String,Object> params, final CallBack callback) {
        // 回调数据
        final StringBuilder response = new StringBuilder();
        // Nothing happens on the calling thread; the query string, connection and response are all
        // handled on this new thread.
        new Thread() {
            public void run() {

                HttpsURLConnection conn = null;
                try {
                    StringBuilder httpParams = new StringBuilder();
                    // Builds key=value pairs joined by '&', e.g. {page=1, size=10} gives
                    // "page=1&size=10&" before the trailing separator is removed; values are taken
                    // with toString as is.
                    for (Map.Entry<String, Object> entry : params.entrySet()) {
                        httpParams.append(entry.getKey());
                        //多个参数用&分割，最后一个不用
                        httpParams.append("=");
                        httpParams.append(entry.getValue().toString());
                        httpParams.append("&");
                    }
                    if (httpParams.length() > 0) {
                        // Drops only the final '&'; skipped for an empty map so lastIndexOf is
                        // never called on an empty builder.
                        httpParams.deleteCharAt(httpParams.lastIndexOf("&"));
                    }
                    // Parameters follow the dToken suffix with a leading '&', e.g. rootUrl +
                    // "/list?dToken=…&page=1&size=10"; with no parameters only the dToken suffix
                    // is added.
                    URL url = new URL(rootUrl + pathUrl + dTokenParmStr + (httpParams.length() > 0 ? "&" + httpParams.toString() : ""));
                    SSLConnection.init(context);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("GET");
                    //设置请求Auth
                    String username = "YOUR_AUTH_USER";
                    String password = "YOUR_AUTH_PASSWORD";
                    String auth = username + ":" + password;
                    // NO_WRAP keeps Base64 from adding a line break, which would be invalid inside
                    // an HTTP header value.
                    conn.setRequestProperty("Authorization", Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));   //头带的凭证
                    conn.setRequestProperty("Accept", "application/json");
                    //设置连接超时的时间
                    conn.setConnectTimeout(4000);
                    // Asking for the status code is what sends the GET and waits for the reply, so
                    // the connect timeout applies here.
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        InputStream inputStream = conn.getInputStream();
                        int len = -1;
                        byte[] bytes = new byte[1024];
                        while ((len = inputStream.read(bytes)) != -1) {
                            // Each chunk of up to 1024 bytes is turned into text and appended, so
                            // the callback gets the whole body as one String.
                            String message = new String(bytes, 0, len);
                            response.append(message);
                        }
                        callback.onRequestComplete(response.toString());
                    } else if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        // 401 表示未授权
                        callback.onRequestComplete("401");
                        showToast(context, "登录超时，请重新登录！", Toast.LENGTH_SHORT);
                    }else if (responseCode == HttpsURLConnection.HTTP_FORBIDDEN ){
                        // 403 表示为非法访问
                        Looper.prepare();
                        // Looper.prepare lets this worker thread show a toast; the handler then
                        // ends the process after 500 ms, and Looper.loop blocks this thread until
                        // then, so no callback is made for 403.
                        Toast.makeText(context, "该地址被限制访问！", Toast.LENGTH_LONG).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 延迟后执行的代码
                                System.exit(0);
                            }
                        }, 500);
                        Looper.loop();
                    } else {
                        // 处理其他响应代码
                        throw new IOException("HTTP POST Request Failed with Error code : " + responseCode);
                    }
                } catch (SocketTimeoutException e) {
                    // 连接超时，不回调
                } catch (IOException e) {
                    // Covers network failures and unexpected status codes alike.
                    callback.onRequestComplete("timeOut");
                    e.printStackTrace();
                } finally {
                    if (conn != null) {
                        try {
                            conn.getInputStream().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    // 发送post请求方式，携带json参数 可携带Auth
    public static void post(final Context context, String url, final Map<String,Object> params, String dAuth, JSONArray context_blobs, final CallBack callback) {
        // 回调数据
        final StringBuilder response = new StringBuilder();
        // Request body, URL and response are all handled on this new thread; the result or status
        // string goes to callback.
        new Thread() {
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    // 创建JSON对象
                    JSONObject jsonBody = new JSONObject();
                    // 设置参数
                    if (params != null && !params.isEmpty()) {
                        // Parameters are nested under "params", e.g. {id=3} becomes
                        // {"params":{"id":3}}.
                        jsonBody.put("params", new JSONObject(params));
                    }
                    // 设置 data JSON数组
                    if (context_blobs != null && context_blobs.length() > 0) {
                        // The array goes under "data" only when it has elements, so the body may
                        // hold "params", "data", both or neither.
                        jsonBody.put("data", context_blobs);
                    }
                    String urlStr = rootUrl + url + dTokenParmStr;
                    // A non-null dAuth is appended as "&dAuth=<value>" after the dToken suffix.
                    if (dAuth != null) {
                        // 将 dAuth 添加到 URL 中
                        urlStr = urlStr + TokenStr + dAuth;
                    }
                    // 初始化 URL 对象
                    URL Url = new URL(urlStr);

                    SSLConnection.init(context);
                    conn = (HttpsURLConnection) Url.openConnection();

                    // 设置请求方法和请求头
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Accept", "application/json");
                    // Declares UTF-8 to match the OutputStreamWriter charset used when writing the
                    // body.
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    // 设置请求Auth
                    String username = "YOUR_AUTH_USER";
                    String password = "YOUR_AUTH_PASSWORD";
                    String auth = username + ":" + password;
                    conn.setRequestProperty("Authorization", Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

                    // Needed before getOutputStream can be used to send a body.
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(4000);

                    // 发送数据
                    if (jsonBody.length() > 0) {
                        // The body is written only when it has at least one key; with no params
                        // and no data the POST is sent with an empty body.
                        String jsonString = jsonBody.toString();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
                        writer.write(jsonString);
                        writer.flush();
                        writer.close();
                    }

                    // 检查返回的 HttpStatus
                    if (conn.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                        // 读取返回的数据
                        InputStream inputStream = conn.getInputStream();
                        // Reads line by line and joins the lines without separators, so line
                        // breaks in the response are dropped.
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                        String line;
                        while ((line = reader.readLine()) != null) {
                            response.append(line);
                        }
                        reader.close();
                        // 调用回调函数
                        callback.onRequestComplete(response.toString());
                    } else if (conn.getResponseCode() == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        // 处理未授权的情况
                        callback.onRequestComplete("401");
                        // For the token check a 401 is an expected answer, so only the "401"
                        // result is delivered and no re-login toast is shown.
                        if (!url.equals("/user/checkToken")) {
                            // 提示用户登录超时，需重新登录
                            showToast(context, "登录超时，请重新登录！", Toast.LENGTH_LONG);
                        }
                    }else if (conn.getResponseCode() == HttpsURLConnection.HTTP_FORBIDDEN ){
                        // 403 表示为非法访问
                        Looper.prepare();
                        // Same handling as in get: toast, exit after 500 ms, and this thread stays
                        // in Looper.loop until the process ends.
                        Toast.makeText(context, "该地址被限制访问！", Toast.LENGTH_LONG).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // 延迟后执行的代码
                                System.exit(0);
                            }
                        }, 500);
                        Looper.loop();
                    } else {
                        // 处理其他响应代码
                        throw new IOException("HTTP POST Request Failed with Error code : " + conn.getResponseCode());
                    }
                } catch (SocketTimeoutException e) {
                    // 处理连接超时的情况
                    callback.onRequestComplete("timeOut");
                } catch (IOException | JSONException e) {
                    // 处理网络异常或其它异常
                    callback.onRequestComplete("timeOut");
                    // JSONException from building the body is reported the same way as a network
                    // failure, as "timeOut".
                    e.printStackTrace();
                } finally {
                    // 关闭连接
                    if (conn != null) {
                        try {
                            conn.getInputStream().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }


    // 上传图片 可携带Auth
    public static void postUploadPic(final Context context, final String pathUrl, final Map<String, Object> params, final String dAuth, final Bitmap bitmap, final CallBack callback) {
        // A null bitmap returns at once, with no thread and no callback.
        if (bitmap == null) {
            return;
        }
        // Pieces of the multipart body; prestr and twoHyphens are both "--", so each part starts
        // with "--#" and the body ends with "--#--".
        final String prestr = "--";
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "#";
        new Thread() {
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    StringBuilder imgparams = new StringBuilder();
                    if (params != null) {
                        // Each parameter becomes its own part: "--#\r\nContent-Disposition:
                        // form-data; name=\"key\"\r\n\r\nvalue\r\n", with the value written
                        // through its string form.
                        for (String key : params.keySet()) {
                            // 上传的 UTF-8 表单项
                            imgparams.append(prestr + boundary + lineEnd);
                            imgparams.append("Content-Disposition: form-data; name=\""
                                    + key + "\"");
                            imgparams.append(lineEnd);
                            imgparams.append(lineEnd);
                            imgparams.append(params.get(key));
                            imgparams.append(lineEnd);
                        }
                    }
                    // 头部
                    imgparams.append(prestr + boundary + lineEnd);
                    // The image always goes in the form field "fileFormName" with the file name
                    // "newFileName", whatever the source.
                    imgparams.append("Content-Disposition: form-data; name=\"fileFormName\"; filename=\"newFileName\"" + lineEnd);
                    imgparams.append(lineEnd);
                    byte[] linehead = imgparams.toString().getBytes(StandardCharsets.UTF_8);
                    // Closing boundary "\r\n--#--\r\n", 9 bytes, counted in Content-Length below.
                    byte[] endline = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes(StandardCharsets.UTF_8);
                    // The URL follows the same pattern as post: rootUrl, path, dToken suffix, and
                    // "&dAuth=" only when dAuth is not null.
                    String urlStr = rootUrl+ pathUrl + dTokenParmStr;
                    if (dAuth != null) {
                        urlStr=urlStr+TokenStr+dAuth;
                    }
                    URL url = new URL(urlStr);
                    SSLConnection.init(context);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(5000);
                    conn.setRequestProperty("Accept", "*/*");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    String username = "YOUR_AUTH_USER";
                    String password = "YOUR_AUTH_PASSWORD";
                    String auth = username + ":" + password;
                    conn.setRequestProperty("Authorization", Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                    // The boundary here must equal the one used in linehead and endline, or the
                    // server cannot split the parts.
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // 首先将Bitmap压缩成PNG，储存到byteArrayOutputStream中
                    final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // PNG is lossless, so Android ignores the quality value 10; the whole image is
                    // held in memory before sending.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 10, byteArrayOutputStream);
                    // 然后将 UTF-8 表单项和 Bitmap 中内容的长度作为 Content-Length 传输
                    conn.setRequestProperty("Content-Length", String.valueOf(linehead.length + byteArrayOutputStream.size() + endline.length));
                    // Content-Length was set to exactly the header bytes plus the PNG bytes plus
                    // the 9-byte trailer, which is what the next three writes send.
                    OutputStream os = conn.getOutputStream();
                    DataOutputStream ds = new DataOutputStream(os);
                    // 往服务器发送内容
                    ds.write(linehead);
                    // 输出 Bitmap 流数据写入到 DataOutputStream
                    byteArrayOutputStream.writeTo(ds);
                    // 往服务器发送内容结尾
                    ds.write(endline);
                    // 刷新流数据
                    ds.flush();
                    // 关闭流
                    ds.close();
                    // Both streams are closed before the status is read, ending the request body.
                    os.close();
                    // 接收服务器响应
                    int responseCode = conn.getResponseCode();
                    // 请求成功
                    if (responseCode == 200) {
                        InputStream is = conn.getInputStream();
                        byte[] buffer = new byte[1024];
                        int len = -1;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Collects the raw bytes first and decodes them as UTF-8 once, so
                        // multi-byte characters are not split across buffer boundaries.
                        while ((len = is.read(buffer)) > 0) {
                            baos.write(buffer, 0, len);
                        }
                        String response = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                        baos.close();
                        callback.onRequestComplete(response);
                    } else if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        // 处理未授权的情况
                        // 提示用户登录超时，需重新登录
                        callback.onRequestComplete("401");
                        showToast(context, "登录超时，请重新登录！", Toast.LENGTH_SHORT);
                    } else {
                        // 处理其他响应代码
                        throw new RuntimeException("HTTP POST Request Failed with Error code : " + responseCode);
                    }
                } catch (SocketTimeoutException e) {
                    callback.onRequestComplete("timeOut");
                } catch (Exception e) {
                    // Also catches the RuntimeException thrown for unexpected status codes, so
                    // those reach the caller as "timeOut".
                    e.printStackTrace();
                    callback.onRequestComplete("timeOut");
                } finally {
                    // Runs after every outcome; closing the input stream fails for error
                    // responses, and that failure is only printed.
                    if (conn != null) {
                        try {
                            conn.getInputStream().close();
                            callback.onRequestComplete("disconnect");
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    // 上传文件 可携带Auth
    public static void postUploadFile(final Context context, final String pathUrl, final Map<String, Object> params, final String dAuth, final File file, final CallBack callback) {
        // The file must exist before the call; otherwise nothing is sent and no callback fires.
        if (!file.exists()) {
            return;
        }
        final String prestr = "--";
        final String lineEnd = "\r\n";
        final String twoHyphens = "--";
        final String boundary = "#";
        new Thread() {
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    StringBuilder imgParams = new StringBuilder();
                    if (params != null) {
                        for (String key : params.keySet()) {
                            // 上传的 UTF-8 表单项
                            imgParams.append(prestr + boundary + lineEnd);
                            imgParams.append("Content-Disposition: form-data; name=\""
                                    + key + "\"");
                            imgParams.append(lineEnd);
                            imgParams.append(lineEnd);
                            imgParams.append(params.get(key));
                            imgParams.append(lineEnd);
                        }
                    }
                    // 头部
                    imgParams.append(prestr + boundary + lineEnd);
                    imgParams.append("Content-Disposition: form-data; name=\"fileFormName\"; filename=\"newFileName\"" + lineEnd);
                    imgParams.append(lineEnd);
                    // The part headers are built exactly as in postUploadPic; only the payload
                    // source differs.
                    byte[] linehead = imgParams.toString().getBytes(StandardCharsets.UTF_8);
                    byte[] endLine = (lineEnd + twoHyphens + boundary + twoHyphens + lineEnd).getBytes(StandardCharsets.UTF_8);
                    String urlStr = rootUrl+ pathUrl + dTokenParmStr;
                    if (dAuth != null) {
                        urlStr=urlStr+TokenStr+dAuth;
                    }
                    URL url = new URL(urlStr);
                    SSLConnection.init(context);
                    conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(5000);
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("Charset", "UTF-8");
                    String username = "YOUR_AUTH_USER";
                    String password = "YOUR_AUTH_PASSWORD";
                    String auth = username + ":" + password;
                    conn.setRequestProperty("Authorization", Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
                    conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                    // 将 UTF-8 表单项和文件内容的长度作为 Content-Length 传输
                    conn.setRequestProperty("Content-Length", String.valueOf(linehead.length + file.length() + endLine.length));
                    // Content-Length used file.length() at this moment, so the file must not
                    // change size while it is streamed.
                    OutputStream os = conn.getOutputStream();
                    //写入 byte[]
                    DataOutputStream ds = new DataOutputStream(os);
                    // Closed in the inner finally even if writing to the server fails partway
                    // through.
                    FileInputStream fStream = new FileInputStream(file);
                    try {
                    // 往服务器发送内容
                    ds.write(linehead);
                    byte[] buffer = new byte[1024];
                    int len;
                    // Streams the file in chunks of up to 1024 bytes rather than loading it whole,
                    // unlike the Bitmap path.
                    while ((len = fStream.read(buffer)) != -1) {
                        ds.write(buffer, 0, len);
                    }
                    } finally {
                        fStream.close();
                    }
                    // 往服务器发送内容结尾
                    ds.write(endLine);
                    // 刷新流数据
                    ds.flush();
                    // 关闭流
                    ds.close();
                    os.close();
                    // 接收服务器响应
                    int responseCode = conn.getResponseCode();
                    // The response is decoded as UTF-8 only after all bytes are collected, and is
                    // handed over before the streams are closed.
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                        InputStream is = conn.getInputStream();
                        byte[] buffer2 = new byte[1024];
                        int len2;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ((len2 = is.read(buffer2)) > 0) {
                            baos.write(buffer2, 0, len2);
                        }
                        String response = new String(baos.toByteArray(), StandardCharsets.UTF_8);
                        callback.onRequestComplete(response);
                        is.close();
                        baos.flush();
                        baos.close();
                    } else if (responseCode == 401) {
                        // Delivers "401" first, then shows the re-login toast on the main thread.
                        callback.onRequestComplete("401");
                        // 处理未授权的情况
                        showToast(context, "登录超时，请重新登录！", Toast.LENGTH_SHORT);
                    } else {
                        // 处理其他响应代码
                        throw new RuntimeException("HTTP POST Request Failed with Error code : " + responseCode);
                    }
                } catch (SocketTimeoutException e) {
                    // Unexpected status codes end in the generic catch below as RuntimeException
                    // and are also reported as "timeOut".
                    callback.onRequestComplete("timeOut");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.onRequestComplete("timeOut");
                } finally {

                    if (conn != null) {
                        try {
                            conn.getInputStream().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

    // 以post方式获取图片
    public static void postDownloadPic(final Context context, String pathUrl, final Map<String, Object> params, final CallBack callback) {
        // Sends the same JSON body shape as post, but with no dAuth and no "data" array, and
        // expects image bytes back.
        new Thread() {
            public void run() {
                HttpsURLConnection conn = null;
                try {
                    // 创建JSON对象
                    JSONObject jsonBody = new JSONObject();
                    // 设置参数
                    if (params != null && !params.isEmpty()) {
                        // Parameters are wrapped under "params"; an empty or null map sends no
                        // body at all.
                        jsonBody.put("params", new JSONObject(params));
                    }
                    // Only the dToken suffix is appended; this request has no dAuth parameter.
                    URL url = new URL(rootUrl + pathUrl + dTokenParmStr);
                    SSLConnection.init(context);
                    conn = (HttpsURLConnection) url.openConnection();
                    // 设置请求方法和请求头
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setConnectTimeout(4000);
                    conn.setRequestProperty("Accept", "application/json");
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");

                    // 设置请求Auth
                    String username = "YOUR_AUTH_USER";
                    String password = "YOUR_AUTH_PASSWORD";
                    String auth = username + ":" + password;
                    conn.setRequestProperty("Authorization", Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));

                    // 发送数据
                    if (jsonBody.length() > 0) {
                        String jsonString = jsonBody.toString();
                        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), StandardCharsets.UTF_8));
                        writer.write(jsonString);
                        writer.flush();
                        writer.close();
                    }
                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK) {
                       // 调用回调函数
                        InputStream inputStream = conn.getInputStream();
                        // BitmapFactory.decodeStream returns null when the bytes are not a
                        // decodable image, so the callback may receive null instead of a Bitmap.
                        Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                        callback.onRequestComplete(bitmap);
                        inputStream.close();
                    }else if (responseCode == HttpsURLConnection.HTTP_UNAUTHORIZED) {
                        // 处理未授权的情况
                        // 提示用户登录超时，需重新登录
                        callback.onRequestComplete("401");
                        showToast(context, "登录超时，请重新登录！", Toast.LENGTH_SHORT);
                    } else {
                        // 处理其他响应代码
                        throw new IOException("HTTP POST Request Failed with Error code : " + responseCode);
                    }
                } catch (SocketTimeoutException e) {
                    // 处理连接超时的情况
                    callback.onRequestComplete("timeOut post");
                } catch (IOException e) {
                    // 处理网络异常
                    callback.onRequestComplete("timeOut");
                    // Unexpected status codes are thrown above as IOException and land here,
                    // reaching the caller as "timeOut".
                    e.printStackTrace();
                } catch (JSONException e) {
                    // A JSON error while building the body is only printed, so the callback is
                    // never called in that case.
                    e.printStackTrace();
                } finally {
                    // 关闭连接
                    if (conn != null) {
                        try {
                            // Runs after every outcome; the close fails for error responses, that
                            // failure is printed, and the connection is still disconnected.
                            conn.getInputStream().close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        conn.disconnect();
                    }
                }
            }
        }.start();
    }

}
