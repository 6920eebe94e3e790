package com.quaravia.xiuxiu.my;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Test helper (not a test): the way into the publish screens, as the user goes (logged in, my
 * space, the publish button, a type), and files on the phone that the media store lists, as a
 * camera or the media scanner leaves them.
 */
public final class Publish {
    private Publish() {
    }

    /** Launched logged in as me, to the home screen, then "me" and my space. */
    public static MyActivity mySpace(AppHost host, Fixtures.User me) {
        Fixtures.saveLogin(host.app, me);
        host.launch();
        host.runUntil(() -> host.top() instanceof OutActivity || AppHost.privacyDialog() != null);
        if (AppHost.privacyDialog() != null) AppHost.privacyDialog().findViewById(R.id.tvAgree).performClick();
        host.waitFor(OutActivity.class).findViewById(R.id.tvAniBarMessage).performClick();
        return host.waitFor(MyActivity.class);
    }

    /** From my space: the publish button, the type (0 article .. 3 video). */
    public static PublishActivity open(AppHost host, MyActivity my, int classify) {
        host.runUntil(() -> my.findViewById(R.id.tvMyPublish) != null);
        my.findViewById(R.id.tvMyPublish).performClick();
        host.step();
        ListView types = dialog().findViewById(R.id.lvSelectClass);
        types.performItemClick(null, classify, classify);
        return host.waitFor(PublishActivity.class);
    }

    public static PublishActivity open(AppHost host, Fixtures.User me, int classify) {
        return open(host, mySpace(host, me), classify);
    }

    /** From my space: my drafts (0) or my publications (1), the row titled so tapped; the row. */
    public static View openMine(AppHost host, MyActivity my, int list, String title) {
        host.waitFor(MyActivity.class);
        host.run(600);   // the lists ignore a second tap within half a second
        android.support.v7.widget.RecyclerView menu = my.findViewById(R.id.rvMyList);
        host.runUntil(() -> menu.findViewHolderForAdapterPosition(list) != null);
        menu.findViewHolderForAdapterPosition(list).itemView.performClick();
        View[] row = new View[1];
        host.runUntil(() -> (row[0] = row(host, my.getWindow().getDecorView(), title)) != null);
        host.run(600);
        row[0].performClick();
        return row[0];
    }

    /** In the sub-classification sheet on top: the cell tapped, then OK. */
    public static void subClass(AppHost host, int cell) {
        android.widget.GridView grid = dialog().findViewById(R.id.gvBsdNoteSubclassify);
        host.runUntil(() -> grid.getChildCount() > cell);
        grid.performItemClick(grid.getChildAt(cell), cell, cell);
        host.run(600);   // OK taps publish again, which ignores a second tap within half a second
        click(dialog(), R.id.tvBsdYesNoteSubclassify);
    }

    /** The text of the progress dialog on top, once it reads so (e.g. "发布成功！"). */
    public static void dialogSays(AppHost host, String text) {
        host.runUntil(() -> dialog().findViewById(R.id.tv_dialog) != null
                && text.equals(((android.widget.TextView) dialog().findViewById(R.id.tv_dialog)).getText().toString()));
    }

    /** My publications on the server, newest first (any status), as the app's list request gets them. */
    public static org.json.JSONArray mine(AppHost host, Fixtures.User me) {
        java.util.Map<String, Object> p = new java.util.HashMap<>();
        p.put("publisherId", me.id);
        try {
            return Fixtures.post(host.app, "/show/getDataListMy", p, null, null).getJSONArray("data");
        } catch (org.json.JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** The row titled so in a list of publications on screen; null while there is none. */
    private static View row(AppHost host, View v, String title) {
        if (v instanceof android.support.v7.widget.RecyclerView && v.isShown()
                && ((android.support.v7.widget.RecyclerView) v).getAdapter() instanceof com.quaravia.xiuxiu.classifyActivity.SubClassifyRvAdapter) {
            android.support.v7.widget.RecyclerView rv = (android.support.v7.widget.RecyclerView) v;
            for (int i = 0; i < rv.getChildCount(); i++) {
                android.widget.TextView t = rv.getChildAt(i).findViewById(R.id.tvItemTitle);
                if (t != null && title.equals(t.getText().toString())) return rv.getChildAt(i);
            }
        }
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = row(host, ((android.view.ViewGroup) v).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /** A file in the phone's media store (e.g. Images.Media.EXTERNAL_CONTENT_URI), its content given. */
    public static Uri media(Context c, Uri collection, String name, String mime, ContentValues more, Writer content) {
        ContentValues v = more == null ? new ContentValues() : more;
        v.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        v.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        Uri uri = c.getContentResolver().insert(collection, v);
        try (android.database.Cursor row = c.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            java.io.File file = new java.io.File(row.getString(0));
            file.getParentFile().mkdirs();
            try (OutputStream out = new java.io.FileOutputStream(file)) {
                content.write(out);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return uri;
    }

    /** A JPEG picture of one colour in the media store. */
    public static Uri picture(Context c, String name, int w, int h, int color) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        return media(c, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, name, "image/jpeg", null,
                out -> b.compress(Bitmap.CompressFormat.JPEG, 90, out));
    }

    /** The file behind a media store Uri (the camera writes a shot there). */
    public static java.io.File file(Context c, Uri uri) {
        try (android.database.Cursor row = c.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            row.moveToFirst();
            return new java.io.File(row.getString(0));
        }
    }

    /** A file the app uploaded (type dataContent or dataCoverPic), as the server serves it. */
    public static byte[] uploaded(String type, int dataId, String name) {
        try {
            java.net.URL url = new java.net.URL(com.quaravia.xiuxiu.common.HttpURLConnectionUtil.getRootAudioAndVideoUrl()
                    + "/" + type + "/" + dataId + "/" + name + com.quaravia.xiuxiu.common.HttpURLConnectionUtil.getdTokenParmStr());
            try (java.io.InputStream in = url.openStream()) {
                return readAll(in);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    public static byte[] read(java.io.File f) {
        try (java.io.InputStream in = new java.io.FileInputStream(f)) {
            return readAll(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** The user presses an item of a list long, drags it onto the next one and lets go. */
    public static void dragOntoNext(AppHost host, android.support.v7.widget.RecyclerView list, int from) {
        View a = list.getChildAt(from), b = list.getChildAt(from + 1);
        boolean across = b.getTop() == a.getTop();
        float x0 = a.getLeft() + a.getWidth() / 2f, y0 = a.getTop() + a.getHeight() / 2f;
        float x1 = across ? b.getRight() - 4f : x0, y1 = across ? y0 : b.getBottom() - 4f;
        long t = android.os.SystemClock.uptimeMillis();
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x0, y0, 0));
        host.run(800);
        for (int k = 1; k <= 10; k++) {
            list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(),
                    android.view.MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * k / 10, y0 + (y1 - y0) * k / 10, 0));
            host.run(30);
        }
        list.dispatchTouchEvent(android.view.MotionEvent.obtain(t, android.os.SystemClock.uptimeMillis(), android.view.MotionEvent.ACTION_UP, x1, y1, 0));
        host.run(300);
    }

    /** The dialog on top (a bottom sheet, the progress dialog...). */
    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    public static void click(android.app.Activity a, int id) {
        a.findViewById(id).performClick();
    }

    public static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
    }

    public interface Writer {
        void write(OutputStream out) throws IOException;
    }
}
