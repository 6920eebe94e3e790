/*
 * Tests the personal space screen at a 360 by 800 dp size. The first test seeds a follow, a like,
 * a read and two messages from a second user, then checks the header counts, the round head
 * picture and the message badge on menu row 4, and that a pull-down refresh picks up a new
 * favourite. The second opens the fan's space from the message list, checks that only the
 * published item shows, and follows and unfollows with the server's follow state checked after
 * each.
 */
package com.quaravia.xiuxiu.my;

import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;

import static com.quaravia.xiuxiu.my.MySpace.act;
import static com.quaravia.xiuxiu.my.MySpace.row;
import static com.quaravia.xiuxiu.my.MySpace.shows;
import static com.quaravia.xiuxiu.my.MySpace.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MyActivityTest {
    @Test
    public void headerShowsNameCountsPictureAndNewMessagesAndRefreshes() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), fan = Fixtures.user(host.app);
        int item = Fixtures.publish(host.app, me, 0, "我的短文", "内容");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        // The head picture is stored under the user's id with the name "headPic." plus the id,
        // "headPic.7" for id 7.
        Fixtures.upload(host.app, me, "headPic", me.id, "headPic." + me.id, png.toByteArray());
        act(host, fan, "/my/setGuanZhu", "accountId", fan.id, "publisherId", me.id, "setFlag", 1);
        act(host, fan, "/my/setZan", "accountId", fan.id, "dataId", item, "flag", 1);
        act(host, fan, "/my/setRead", "accountId", fan.id, "dataId", item);
        MySpace.message(host, fan, me, -1, "guanzhu");
        MySpace.message(host, fan, me, item, "zan");

        MyActivity my = MySpace.open(host, me);
        // The follow count is polled as the sign that the counts have loaded; the other counts are
        // then asserted once.
        host.runUntil(() -> "关注:1".equals(text(my, R.id.tvMyGuanzhuV)));
        assertEquals("我的空间", text(my, R.id.tvTitleBarTitleTwo));
        assertEquals("u" + (100000 + me.id), text(my, R.id.tvName));
        assertEquals("喜欢:1", text(my, R.id.tvMyDianzanV));
        assertEquals("欣赏:1", text(my, R.id.tvMyLiuLanV));
        assertEquals("收藏:0", text(my, R.id.tvMyFavoriteV));
        host.runUntil(() -> my.getIvHeadPic().getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(((RoundedBitmapDrawable) my.getIvHeadPic().getDrawable()).isCircular());
        RecyclerView menu = my.findViewById(R.id.rvMyList);
        host.runUntil(() -> row(menu, 4) != null && badge(menu).getVisibility() == View.VISIBLE);
        // Two messages were sent to me, the follow and the like, so the badge reads 2.
        assertEquals("2", badge(menu).getText().toString());

        act(host, fan, "/my/setFavorite", "accountId", fan.id, "dataId", item, "setFlag", 1);
        MySpace.message(host, fan, me, item, "favorite");
        // The pull-down refreshes the whole screen: the favourite count and the badge, now 3 with
        // the favourite message, must both update.
        host.pullDown(my.findViewById(R.id.wsrMyList));
        host.runUntil(() -> "收藏:1".equals(text(my, R.id.tvMyFavoriteV)) && "3".equals(badge(menu).getText().toString()));
    }

    @Test
    public void anotherPublishersSpaceShowsTheirItemsAndFollowsAndUnfollows() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), fan = Fixtures.user(host.app);
        Fixtures.publish(host.app, fan, 0, "粉丝的作品", "内容");
        int draft = Fixtures.publish(host.app, fan, 0, "粉丝的草稿", "内容");
        // Status 0 turns the second item into a draft, which the fan's space must not show.
        Fixtures.setStatus(host.app, fan, draft, 0);
        MySpace.message(host, fan, me, -1, "guanzhu");

        MyActivity my = MySpace.open(host, me);
        MySpace.menu(host, my, 4);
        host.runUntil(() -> my.findViewById(R.id.rvMyDetailHis) != null && row(my.findViewById(R.id.rvMyDetailHis), 0) != null);
        row(my.findViewById(R.id.rvMyDetailHis), 0).findViewById(R.id.tvMyDetailMsgItemName).performClick();
        MyActivity space = MySpace.next(host, my, MyActivity.class);
        host.runUntil(() -> "+关注".equals(text(space, R.id.cbGuanzhuT)) && shows(space.findViewById(R.id.flMy), "粉丝的作品")
                && !text(space, R.id.tvTitleBarTitleTwo).isEmpty());   // the title comes with the counts' reply
        assertEquals("他（她）的空间", text(space, R.id.tvTitleBarTitleTwo));
        assertEquals("关注:0", text(space, R.id.tvMyGuanzhuV));
        assertFalse(shows(space.findViewById(R.id.flMy), "粉丝的草稿"));
        host.run(1000);   // the box reads "+关注" from the start: the user waits for the state to load

        space.findViewById(R.id.cbGuanzhuT).performClick();
        // After a toggle the follow count is written with a full-width colon ("关注：1"), unlike the
        // ASCII colon asserted at load.
        host.runUntil(() -> "已关注".equals(text(space, R.id.cbGuanzhuT)) && "关注：1".equals(text(space, R.id.tvMyGuanzhuV)));
        // The server agrees: getGuanZhu gives 200 while following and 300 after the unfollow
        // below.
        assertEquals(200, act(host, me, "/my/getGuanZhu", "accountId", me.id, "publisherId", fan.id).optInt("status"));
        space.findViewById(R.id.cbGuanzhuT).performClick();
        host.runUntil(() -> "+关注".equals(text(space, R.id.cbGuanzhuT)) && "关注：0".equals(text(space, R.id.tvMyGuanzhuV)));
        assertEquals(300, act(host, me, "/my/getGuanZhu", "accountId", me.id, "publisherId", fan.id).optInt("status"));
    }

    /**
     * Menu row 4's message count view; it expects the row to be laid out, since row can return
     * null.
     */
    private static TextView badge(RecyclerView menu) {
        return row(menu, 4).findViewById(R.id.tvMyItemMsgNum);
    }
}
