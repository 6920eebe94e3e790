package com.quaravia.xiuxiu.outViewPager;

import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Test helper (not a test): what other users did (publish into a sub-classification, like)
 * and what the user does and sees while browsing: open a classification, its tab's
 * list, a row by its title, the page at a pager position.
 */
public final class Browse {
    private Browse() {
    }

    /** A picture of this size, as PNG. */
    public static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** A published item of classify 0..3 marked with this sub-classification id (fields as Fixtures.publish). */
    public static int publish(AppHost device, Fixtures.User u, int classifyId, String title, int subClassifyId, String... fields) {
        int id = Fixtures.publish(device.app, u, classifyId, title, "c", fields);
        Map<String, Object> p = new HashMap<>();
        p.put("dataId", id);
        try {
            Fixtures.post(device.app, "/publish/setDataSubClassify", p, u.token,
                    new JSONArray().put(new JSONObject().put("subclassifyid", subClassifyId)));
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        return id;
    }

    /** Guests like the item so many times. */
    public static void like(AppHost device, int dataId, int times) {
        Map<String, Object> p = new HashMap<>();
        p.put("accountId", -1);
        p.put("dataId", dataId);
        p.put("flag", 1);
        p.put("devSign", "guest");
        for (int k = 0; k < times; k++) Fixtures.post(device.app, "/my/setZan", p, null, null);
    }

    /** Likes enough for an item to lead the banner: one more than the most-liked item has. */
    public static int topLikes(AppHost device) {
        Map<String, Object> p = new HashMap<>();
        p.put("type", "zancnt");
        try {
            JSONArray top = Fixtures.post(device.app, "/show/getDataListMaxCnt", p, null, null).getJSONArray("data");
            return top.length() == 0 ? 1 : top.getJSONObject(0).getInt("zancnt") + 1;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    /** On the home screen, taps a classification's card; its page once shown. */
    public static ClassifyFragment open(AppHost host, int card) {
        OutActivity home = host.waitFor(OutActivity.class);
        home.findViewById(card).performClick();
        OutViewPager pager = home.findViewById(R.id.containerVp);
        host.runUntil(() -> page(pager, pager.getCurrentItem()) != null);
        for (android.support.v4.app.Fragment f : home.getSupportFragmentManager().getFragments())
            if (f.getView() == page(pager, pager.getCurrentItem())) return (ClassifyFragment) f;
        throw new AssertionError("no classification shown");
    }

    /** The page at this position of a pager, while it exists. */
    public static View page(ViewPager pager, int position) {
        for (int i = 0; i < pager.getChildCount(); i++)
            if (pager.getChildAt(i).getLeft() == position * pager.getWidth()) return pager.getChildAt(i);
        return null;
    }

    /** The list of a classification's tab, while it exists. */
    public static RecyclerView list(ClassifyFragment page, int tab) {
        View v = page(page.getView().findViewById(R.id.container), tab);
        return v == null ? null : v.findViewById(R.id.rvSubClassify);
    }

    /** The row titled so in the list, scrolled to; null while there is none. */
    public static View row(AppHost host, RecyclerView rv, String title) {
        if (rv == null) return null;
        for (int pos = 0; pos < rv.getAdapter().getItemCount(); pos++) {
            rv.scrollToPosition(pos);
            host.step();
            RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(pos);
            if (holder != null && title.equals(text(holder.itemView, R.id.tvItemTitle))) return holder.itemView;
        }
        return null;
    }

    /** The position of the row titled so in the list, -1 while there is none. */
    public static int at(AppHost host, RecyclerView rv, String title) {
        View v = row(host, rv, title);
        return v == null ? -1 : rv.getChildAdapterPosition(v);
    }

    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
