package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Test helper (not a test): the start of the "my space" jobs, a logged-in user opening "me" on
 * the home tool bar, and what other users do to that user's items, sent as their app sends it.
 */
final class MySpace {
    private MySpace() {
    }

    /** Launches the app logged in as this user, runs it to the home screen and taps "me". */
    static MyActivity open(AppHost host, Fixtures.User me) {
        Fixtures.saveLogin(host.app, me);
        host.home().findViewById(R.id.tvAniBarMessage).performClick();
        return host.waitFor(MyActivity.class);
    }

    /** One request of another user (dAuth: that user's token), as that user's app sends it. */
    static JSONObject act(AppHost host, Fixtures.User who, String path, Object... kv) {
        Map<String, Object> params = new HashMap<>();
        for (int k = 0; k < kv.length; k += 2) params.put((String) kv[k], kv[k + 1]);
        params.put("devSign", "other");
        params.put("devDesc", "other");
        return Fixtures.post(host.app, path, params, who.token, null);
    }

    /**
     * An article of this user left in this status (0 draft, 3 rejected...): published as
     * Fixtures.publish does, its editor then closed (which frees the item's edit lock).
     */
    static int article(AppHost host, Fixtures.User u, String title, int status) {
        int id = Fixtures.publish(host.app, u, 0, title, "内容");
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", id);
        params.put("devSign", "fixture");
        Fixtures.post(host.app, "/publish/delDevEditData", params, null, null);
        if (status != 2)
            Fixtures.setStatus(host.app, u, id, status);
        return id;
    }

    /** The message another user's app records for the publisher after acting on their item. */
    static void message(AppHost host, Fixtures.User who, Fixtures.User publisher, int dataId, String oprate) {
        act(host, who, "/my/setMessage", "accountId", who.id, "publisherId", publisher.id, "dataId", dataId,
                "newFlag", 0, "oprate", oprate);
    }

    /** Whether a shown text view under this view reads exactly this text. */
    static boolean shows(View v, String text) {
        if (!v.isShown()) return false;
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** The row at this adapter position, or null while it is not laid out. */
    static View row(RecyclerView rv, int position) {
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(position);
        return h == null ? null : h.itemView;
    }

    /** In the top screen's lists, the shown row whose title reads so, or null. */
    static View item(AppHost host, String title) {
        return item(host.top().getWindow().getDecorView(), title);
    }

    private static View item(View v, String title) {
        if (!v.isShown()) return null;
        TextView t = v.findViewById(R.id.tvItemTitle);
        if (v.getParent() instanceof RecyclerView && t != null && t.getText().toString().equals(title)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = item(((ViewGroup) v).getChildAt(i), title);
                if (found != null) return found;
            }
        return null;
    }

    /** In the menu of one's own space, the user taps entry 0..5 (drafts ... log out). */
    static void menu(AppHost host, MyActivity my, int entry) {
        host.runUntil(() -> my.findViewById(R.id.rvMyList) != null && row(my.findViewById(R.id.rvMyList), entry) != null);
        host.run(600);   // a tap within half a second of the last one is ignored
        row(my.findViewById(R.id.rvMyList), entry).performClick();
        host.step();
    }

    /** Runs the app until another screen than this one is on top, of this class. */
    static <T extends Activity> T next(AppHost host, Activity from, Class<T> cls) {
        host.runUntil(() -> host.top() != from && cls.isInstance(host.top()));
        return cls.cast(host.top());
    }

    static String text(Activity a, int id) {
        return text(a.findViewById(id));
    }

    static String text(View v) {
        return v == null ? null : ((TextView) v).getText().toString();
    }
}
