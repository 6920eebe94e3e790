package com.quaravia.xiuxiu;

import android.content.Context;
import android.util.Base64;

import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper (not a test): what other users have done on the backend before a test begins
 * (registered, published), sent through the app's own request code, and a saved login as the
 * login screens leave it. Every call makes fresh data, so tests never share any.
 */
public final class Fixtures {
    private Fixtures() {
    }

    /** A registered user: account id, phone (as typed), password (as typed), token once logged in. */
    public static final class User {
        public int id;
        public String phone;
        public String password;
        public String token;
    }

    /** A fresh 11-digit phone number no other test uses. */
    public static String freshPhone() {
        long n = System.nanoTime() % 100000000L;
        return "138" + String.format("%08d", n);
    }

    /** Registers a fresh phone with a password and logs it in by password. */
    public static User user(Context context) {
        User u = new User();
        u.phone = freshPhone();
        u.password = "abc123";
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNum", common.encryptionPhoneNum(u.phone));
        params.put("passwd", Base64.encodeToString(u.password.getBytes(), Base64.DEFAULT));
        JSONObject reg = post(context, "/user/registByPhoneNum", params, null, null);
        try {
            u.id = reg.getJSONObject("data").getInt("id");
            params.clear();
            params.put("account", common.encryptionPhoneNum(u.phone));
            params.put("passwd", Base64.encodeToString(u.password.getBytes(), Base64.DEFAULT));
            u.token = post(context, "/user/loginByPass", params, null, null).getJSONArray("data").getString(1);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return u;
    }

    /** The login saved on this phone, as the login screens save it. */
    public static void saveLogin(Context context, User u) {
        UpdateAccountId.updateAccountId(context, u.id, u.token);
    }

    /**
     * A published item of this user: classify 0 article, 1 pictures, 2 audio, 3 video (content as
     * that editor writes it; fields: more record fields as name, value, ...). Returns its data id.
     */
    public static int publish(Context context, User u, int classifyId, String title, String content, String... fields) {
        try {
            JSONObject record = new JSONObject();
            record.put("dataid", -1);
            record.put("title", title);
            record.put("publisherid", u.id);
            record.put("classifyid", classifyId);
            record.put("content", content);
            record.put("publishdate", "2026-12-01 10:00:00");
            record.put("status", 0);
            for (int k = 0; k < fields.length; k += 2) record.put(fields[k], fields[k + 1]);
            Map<String, Object> params = new HashMap<>();
            params.put("publisherId", u.id);
            params.put("oprType", "insert");
            params.put("devSign", "fixture");
            params.put("devDesc", "fixture");
            int dataId = post(context, "/publish/setData", params, u.token, new JSONArray().put(record)).getInt("data");
            setStatus(context, u, dataId, 1);
            return dataId;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The publisher sets an item's status (1 publishes it, 0 withdraws it to the drafts). */
    public static void setStatus(Context context, User u, int dataId, int status) {
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", dataId);
        params.put("status", status);
        params.put("publisherId", u.id);
        params.put("userId", -1);
        params.put("devSign", "fixture");
        params.put("devDesc", "fixture");
        post(context, "/publish/setDataStatus", params, u.token, null);
    }

    /** A file of an item (type dataContent or dataCoverPic) uploaded as the editors upload it. */
    public static void upload(Context context, User u, String type, int dataId, String fileName, byte[] bytes) {
        BlockingQueue<Object> reply = new ArrayBlockingQueue<>(4);
        Map<String, Object> params = new HashMap<>();
        params.put("type", type);
        params.put("id", dataId);
        params.put("fileName", fileName);
        try {
            File file = File.createTempFile("upload", fileName);
            Files.write(file.toPath(), bytes);
            HttpURLConnectionUtil.postUploadFile(context, "/file/uploadPic", params, u.token, file, reply::offer);
            Object r = reply.poll(20, TimeUnit.SECONDS);
            if (r == null || !r.toString().contains("\"status\":200")) throw new AssertionError("upload: " + r);
        } catch (IOException | InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** One request through HttpURLConnectionUtil.post, waited for; the reply envelope. */
    public static JSONObject post(Context context, String path, Map<String, Object> params, String dAuth, JSONArray data) {
        BlockingQueue<Object> reply = new ArrayBlockingQueue<>(1);
        HttpURLConnectionUtil.post(context, path, params, dAuth, data, reply::offer);
        try {
            Object r = reply.poll(20, TimeUnit.SECONDS);
            if (r == null) throw new AssertionError(path + ": no reply");
            return new JSONObject(r.toString());
        } catch (InterruptedException | JSONException e) {
            throw new AssertionError(path, e);
        }
    }
}
