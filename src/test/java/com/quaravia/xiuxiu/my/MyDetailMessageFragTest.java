/*
 * Checks the message page of the "me" screen. A fan follows, likes, comments on and favourites an
 * item of mine through the API, and each action is recorded by a message call. The menu badge must
 * count the unread messages. The page must list them newest first with their new marks, open the
 * item from a message, and mark all of them read on leaving; the badge then hides after a
 * pull-to-refresh. A second test pages the list by scrolling up to its cap of 100.
 */
package com.quaravia.xiuxiu.my;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import static com.quaravia.xiuxiu.my.MySpace.act;
import static com.quaravia.xiuxiu.my.MySpace.message;
import static com.quaravia.xiuxiu.my.MySpace.row;
import static com.quaravia.xiuxiu.my.MySpace.shows;
import static com.quaravia.xiuxiu.my.MySpace.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MyDetailMessageFragTest {
    @Test
    public void messagesShowWhatOthersDidOpenTheItemAndClear() {
        AppHost host = AppHost.device();
        // Each action is paired with a message of its kind, giving four messages; the follow
        // message has no item, so it passes -1.
        Fixtures.User me = Fixtures.user(host.app), fan = Fixtures.user(host.app);
        int item = Fixtures.publish(host.app, me, 0, "我的文章", "内容");
        act(host, fan, "/my/setGuanZhu", "accountId", fan.id, "publisherId", me.id, "setFlag", 1);
        message(host, fan, me, -1, "guanzhu");
        act(host, fan, "/my/setZan", "accountId", fan.id, "dataId", item, "flag", 1);
        message(host, fan, me, item, "zan");
        act(host, fan, "/my/setComment", "accountId", fan.id, "dataId", item, "content", "写得好");
        message(host, fan, me, item, "comment");
        act(host, fan, "/my/setFavorite", "accountId", fan.id, "dataId", item, "setFlag", 1);
        message(host, fan, me, item, "favorite");

        MyActivity my = MySpace.open(host, me);
        RecyclerView menu = my.findViewById(R.id.rvMyList);
        // Menu row 4 carries the unread-count badge, here 4.
        host.runUntil(() -> row(menu, 4) != null && badge(menu).getVisibility() == View.VISIBLE);
        assertEquals("4", text(badge(menu)));
        // The message page uses the same recycler id as the history page.
        MySpace.menu(host, my, 4);
        host.runUntil(() -> my.findViewById(R.id.rvMyDetailHis) != null);
        RecyclerView msgs = my.findViewById(R.id.rvMyDetailHis);
        host.runUntil(() -> row(msgs, 3) != null);
        assertEquals("我的消息", text(my, R.id.tvTitleBarTitleTwo));
        // Newest first: favourite, comment, like, then follow, the reverse of the order they were
        // sent.
        String[] oprs = {"收藏了你的", "评论了你的", "赞了你的", "关注了你"};
        for (int i = 0; i < 4; i++) {
            assertTrue(shows(row(msgs, i), oprs[i]));
            assertTrue(shows(row(msgs, i), "新"));
            // Only the follow message has no item, so its item text is empty.
            assertEquals(i < 3 ? "我的文章" : "", text(row(msgs, i).findViewById(R.id.tvMyDetailMsgItemData)));
        }

        // Tapping the item text of the comment message opens the commented item.
        row(msgs, 1).findViewById(R.id.tvMyDetailMsgItemData).performClick();
        ShowContentWriteActivity show = MySpace.next(host, my, ShowContentWriteActivity.class);
        assertEquals(1, show.getIntent().getBundleExtra("BUNDLE").getInt("CLASSIFYID"));
        host.runUntil(() -> "我的文章".equals(text(show, R.id.tvClassifyTitle)));
        host.back();
        host.waitFor(MyActivity.class);
        // The first back closes the item; the second leaves the message page for the menu.
        host.back();
        host.runUntil(() -> my.findViewById(R.id.rvMyList) != null && row(my.<RecyclerView>findViewById(R.id.rvMyList), 4) != null);
        // leaving the messages marks them read while the menu asks for the count at once, and the
        // two requests may be served in either order: the user pulls the menu down to refresh it
        host.run(1000);
        WaveSwipeRefreshLayout pull = my.findViewById(R.id.wsrMyList);
        host.pullDown(pull);
        // After the refresh the badge is hidden, since leaving the page marked the messages read.
        host.runUntil(() -> !pull.isRefreshing() && badge(my.findViewById(R.id.rvMyList)).getVisibility() == View.GONE);

        MySpace.menu(host, my, 4);
        host.runUntil(() -> my.findViewById(R.id.rvMyDetailHis) != null && row(my.findViewById(R.id.rvMyDetailHis), 3) != null);
        // Reopened, none of the four rows carries the new mark.
        assertFalse(shows(my.findViewById(R.id.rvMyDetailHis), "新"));
        host.run(600);
        my.findViewById(R.id.ivClear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        // The confirmed clear leaves the message list empty.
        host.runUntil(() -> ((RecyclerView) my.findViewById(R.id.rvMyDetailHis)).getAdapter().getItemCount() == 0);
    }

    /** Pages of 60 as the list scrolls, and no more than 100 messages shown. */
    @Test
    public void messagesPageAsTheListScrollsUpTo100() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), fan = Fixtures.user(host.app);
        int item = Fixtures.publish(host.app, me, 0, "热门文章", "内容");
        // 101 read messages on one item, one more than the page may show.
        for (int i = 0; i < 101; i++) message(host, fan, me, item, "read");

        MyActivity my = MySpace.open(host, me);
        MySpace.menu(host, my, 4);
        // The first page holds 60 rows.
        host.runUntil(() -> my.findViewById(R.id.rvMyDetailHis) != null
                && ((RecyclerView) my.findViewById(R.id.rvMyDetailHis)).getAdapter().getItemCount() == 60);
        RecyclerView msgs = my.findViewById(R.id.rvMyDetailHis);
        host.runUntil(() -> row(msgs, 0) != null && shows(row(msgs, 0), "欣赏了你的"));
        // Scrolling to the end asks for the next page, but only 40 more appear. 60 plus 40 reaches
        // the cap of 100, and the 101st message is never shown; the loading line reads done and a
        // toast names the limit.
        msgs.scrollBy(0, 100000);
        host.runUntil(() -> msgs.getAdapter().getItemCount() == 100 && "加载完成......".equals(text(my, R.id.tvLoading)));
        assertEquals("最多只能显示100条记录！", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The unread-count view inside the messages row, position 4 of the menu list.
     */
    private static View badge(RecyclerView menu) {
        return row(menu, 4).findViewById(R.id.tvMyItemMsgNum);
    }
}
