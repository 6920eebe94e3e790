/*
 * Checks the recently viewed page of the "me" screen. Two items are published and marked read
 * through the API. The page, opened from menu position 3, must list them newest first, open one of
 * them, and clear the whole list after a confirm dialog. A second clear on the empty list gives
 * only a toast.
 */
package com.quaravia.xiuxiu.my;

import android.support.v7.widget.RecyclerView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.quaravia.xiuxiu.my.MySpace.act;
import static com.quaravia.xiuxiu.my.MySpace.row;
import static com.quaravia.xiuxiu.my.MySpace.text;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MyDetailHisFragTest {
    @Test
    public void recentlyViewedListsNewestFirstOpensAnItemAndClears() throws JSONException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), author = Fixtures.user(host.app);
        // Type 0 is shown as 短文 and type 1 as 图片, as the classify assertions below expect.
        int article = Fixtures.publish(host.app, author, 0, "读过的短文", "内容");
        int pictures = Fixtures.publish(host.app, author, 1, "看过的图片", "a.png");
        act(host, me, "/my/setRead", "accountId", me.id, "dataId", article);
        // The pictures are read last, so they must come first in the list.
        act(host, me, "/my/setRead", "accountId", me.id, "dataId", pictures);

        MyActivity my = MySpace.open(host, me);
        MySpace.menu(host, my, 3);
        // Waits until the page has replaced the menu and bound its second row.
        host.runUntil(() -> my.findViewById(R.id.rvMyDetailHis) != null && row(my.findViewById(R.id.rvMyDetailHis), 1) != null);
        RecyclerView his = my.findViewById(R.id.rvMyDetailHis);
        assertEquals("最近观看", text(my, R.id.tvTitleBarTitleTwo));
        assertEquals("看过的图片", text(row(his, 0).findViewById(R.id.tvItemTitle)));
        assertEquals("图片", text(row(his, 0).findViewById(R.id.tvItemClassify)));
        assertEquals("读过的短文", text(row(his, 1).findViewById(R.id.tvItemTitle)));
        assertEquals("短文", text(row(his, 1).findViewById(R.id.tvItemClassify)));

        // Opening the article leads to its content screen, which is titled with the article's
        // title.
        row(his, 1).performClick();
        ShowContentWriteActivity show = MySpace.next(host, my, ShowContentWriteActivity.class);
        host.runUntil(() -> "读过的短文".equals(text(show, R.id.tvClassifyTitle)));
        host.back();
        host.waitFor(MyActivity.class);
        // App time runs on before the clear tap.
        host.run(600);
        my.findViewById(R.id.ivClear).performClick();
        assertEquals("确认全部清除", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdTitleMydetail)));
        // Confirming empties the list and also the stored history, as the API call below shows.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        host.runUntil(() -> his.getAdapter().getItemCount() == 0);
        assertEquals(0, act(host, me, "/my/getRecentData", "accountId", me.id, "begin", 0, "end", 50).getJSONArray("data").length());
        host.run(600);
        // Clearing again with nothing left brings only the empty-list toast.
        my.findViewById(R.id.ivClear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        assertEquals("已为空！", ShadowToast.getTextOfLatestToast());
    }
}
