package com.quaravia.xiuxiu.classifyActivity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import com.quaravia.xiuxiu.Fixtures;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper (not a test): the way to a detail screen, as the user goes: on the home screen the
 * classification's card, then in its list the row of the item, found by its title.
 */
public final class Show {
    private static final int[] CARDS = {R.id.ivMainItemWrite, R.id.ivMainItemPic, R.id.ivMainItemSound, R.id.ivMainItemVideo};

    private Show() {
    }

    /** From the home screen: opens classification 1..4 and taps the row titled so; the screen opened. */
    public static Activity open(AppHost host, int classify, String title) {
        OutActivity home = host.waitFor(OutActivity.class);
        home.findViewById(CARDS[classify - 1]).performClick();
        View row = row(host, title);
        host.run(600);   // the user looks before tapping
        row.performClick();
        host.runUntil(() -> host.top() != home);
        return host.top();
    }

    /** The row titled so in a list of the top screen, scrolled to, once it shows. */
    public static View row(AppHost host, String title) {
        View[] row = new View[1];
        host.runUntil(() -> (row[0] = find(host, host.top().getWindow().getDecorView(), title)) != null);
        return row[0];
    }

    private static View find(AppHost host, View v, String title) {
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() instanceof SubClassifyRvAdapter) {
            RecyclerView rv = (RecyclerView) v;
            for (int pos = 0; pos < rv.getAdapter().getItemCount(); pos++) {
                rv.scrollToPosition(pos);
                host.step();
                RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
                if (holder != null && title.equals(((TextView) holder.itemView.findViewById(R.id.tvItemTitle)).getText().toString()))
                    return holder.itemView;
            }
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(host, ((ViewGroup) v).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /** A picture file of one colour, as an editor uploads it. */
    public static byte[] png(int color) {
        Bitmap b = Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A tap on a button, a moment after the last one (the app ignores taps within half a second). */
    public static void click(AppHost host, View v) {
        host.run(600);
        v.performClick();
        host.step();
    }

    /** Something another user did on the server, with that user's token. */
    public static JSONObject act(AppHost host, Fixtures.User who, String path, Object... kv) {
        Map<String, Object> params = new HashMap<>();
        for (int k = 0; k < kv.length; k += 2) params.put((String) kv[k], kv[k + 1]);
        return Fixtures.post(host.app, path, params, who.token, null);
    }

    /** A finger moving across the view from one x to another at mid height, then lifting. */
    public static void swipe(AppHost host, View v, int fromX, int toX) {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
        int steps = 10;
        for (int i = 1; i <= steps; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / steps, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, toX, y, 0));
        host.run(500);
    }

    /** A finger tapping the middle of the view. */
    public static void tap(AppHost host, View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        host.run(800);
    }

    /** The item's counts the server holds (reads, likes, favourites, comments). */
    public static JSONObject counts(AppHost host, int dataId) {
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", dataId);
        return Fixtures.post(host.app, "/my/getDataCnt", params, null, null).optJSONObject("data");
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
