/*
 * Drives the follow list of the "me" screen under Robolectric. Follows are created through the
 * backend API with act before the screen opens. Each test builds a device host, seeds users and
 * opens MyActivity for one of them, then polls with runUntil until the asynchronously loaded rows
 * show the expected text. The tests cover the new-post mark, opening a followed publisher's space,
 * unfollowing from the list or from inside the space, and paging as the list scrolls.
 */
package com.quaravia.xiuxiu.my;

import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.quaravia.xiuxiu.my.MySpace.act;
import static com.quaravia.xiuxiu.my.MySpace.row;
import static com.quaravia.xiuxiu.my.MySpace.shows;
import static com.quaravia.xiuxiu.my.MySpace.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MyDetailGuanZhuFragTest {
    @Test
    public void followsShowNewMarksOpenTheSpaceAndUnfollow() throws JSONException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), quiet = Fixtures.user(host.app), busy = Fixtures.user(host.app);
        // Two follows are made, quiet first and busy second; only busy then publishes, so only
        // busy's row should carry the new mark.
        act(host, me, "/my/setGuanZhu", "accountId", me.id, "publisherId", quiet.id, "setFlag", 1);
        act(host, me, "/my/setGuanZhu", "accountId", me.id, "publisherId", busy.id, "setFlag", 1);
        Fixtures.publish(host.app, busy, 0, "关注后的新作", "内容");

        MyActivity my = MySpace.open(host, me);
        RecyclerView follows = my.findViewById(R.id.rvMyDetailFrag2);
        // newest follow first; both rows drawn (the reply fills the list off the main thread)
        host.runUntil(() -> row(follows, 1) != null && shows(row(follows, 1), "u" + (100000 + quiet.id))
                && row(follows, 0) != null && shows(row(follows, 0), "u" + (100000 + busy.id)));
        // A row names its publisher as "u" plus 100000 plus the user id, so id 7 shows "u100007";
        // busy, followed last, sits at position 0 and is the only row marked 新.
        assertTrue(shows(row(follows, 0), "新"));
        assertFalse(shows(row(follows, 1), "新"));
        // No third position offers the unfollow label, so only the two follows are listed.
        assertFalse(shows(row(follows, 2), "取消关注"));

        row(follows, 0).performClick();
        // Tapping the row opens a second MyActivity, the publisher's space, on top of the list.
        MyActivity space = MySpace.next(host, my, MyActivity.class);
        host.runUntil(() -> "已关注".equals(text(space, R.id.cbGuanzhuT)) && shows(space.findViewById(R.id.flMy), "关注后的新作")
                && !text(space, R.id.tvTitleBarTitleTwo).isEmpty());
        assertEquals("他（她）的空间", text(space, R.id.tvTitleBarTitleTwo));
        host.back();
        // Back on the list, busy's new mark must be gone, and the server's newflag for the first
        // follow must read 0.
        host.runUntil(() -> host.top() == my && !shows(row(follows, 0), "新"));
        assertEquals(0, act(host, me, "/my/getMyGuanZhu", "accountId", me.id, "begin", 0, "end", 50)
                .getJSONArray("data").getJSONObject(0).getInt("newflag"));

        // Unfollowing busy leaves quiet's row at the top.
        row(follows, 0).findViewById(R.id.btnDelete).performClick();
        host.runUntil(() -> shows(row(follows, 0), "u" + (100000 + quiet.id)));
        // the deleted follow's place is a filler row now, and a tap on it opens nothing
        row(follows, 1).findViewById(R.id.clGuanZhu).performClick();
        // One step is enough for a launch to start, so the list must still be on top.
        host.step();
        assertSame(my, host.top());
        // Polls the server until one follow remains; the condition lambda cannot throw the checked
        // JSONException, so it is rethrown as an AssertionError, which fails the test.
        host.runUntil(() -> {
            try {
                return act(host, me, "/my/getMyGuanZhu", "accountId", me.id, "begin", 0, "end", 50).getJSONArray("data").length() == 1;
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
    }

    /** Pages of 50 as the list scrolls. */
    @Test
    public void followsPageAsTheListScrolls() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        // 55 follows, each with a freshly made publisher: one full page of 50 and a remainder of
        // 5.
        for (int i = 0; i < 55; i++)
            act(host, me, "/my/setGuanZhu", "accountId", me.id, "publisherId", Fixtures.user(host.app).id, "setFlag", 1);

        MyActivity my = MySpace.open(host, me);
        RecyclerView follows = my.findViewById(R.id.rvMyDetailFrag2);
        host.runUntil(() -> follows.getAdapter().getItemCount() == 50);
        follows.scrollToPosition(30);   // the list is laid out with the rows it now holds (its redraw comes later)
        host.step();
        // Scrolling far past the end reaches the last row, which asks for the next page; 50 plus
        // the 5 left gives 55.
        follows.scrollBy(0, 100000);
        host.runUntil(() -> follows.getAdapter().getItemCount() == 55);
    }

    /** S4: unfollowing inside the followed publisher's space removes the row on the way back. */
    @Test
    public void unfollowInTheSpaceRemovesTheRow() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), other = Fixtures.user(host.app);
        act(host, me, "/my/setGuanZhu", "accountId", me.id, "publisherId", other.id, "setFlag", 1);

        MyActivity my = MySpace.open(host, me);
        RecyclerView follows = my.findViewById(R.id.rvMyDetailFrag2);
        // The single follow shows its unfollow button once it has loaded.
        host.runUntil(() -> row(follows, 0) != null && shows(row(follows, 0), "取消关注"));
        row(follows, 0).performClick();
        MyActivity space = MySpace.next(host, my, MyActivity.class);
        host.runUntil(() -> "已关注".equals(text(space, R.id.cbGuanzhuT)) && "关注:1".equals(text(space, R.id.tvMyGuanzhuV)));
        // Unchecking the follow box inside the space turns its label back to "+关注" and drops the
        // space's follow count from 1 to 0.
        space.findViewById(R.id.cbGuanzhuT).performClick();
        host.runUntil(() -> "+关注".equals(text(space, R.id.cbGuanzhuT)) && "关注：0".equals(text(space, R.id.tvMyGuanzhuV)));
        assertFalse(((CheckBox) space.findViewById(R.id.cbGuanzhuT)).isChecked());
        host.back();
        // After returning, the follow list no longer shows the unfollow label, so the row was
        // dropped.
        host.runUntil(() -> host.top() == my && !shows(row(follows, 0), "取消关注"));
    }
}
