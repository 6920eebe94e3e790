/*
 * Tests the lists behind the personal space menu: drafts at row 0, published items at row 1 and
 * favourites at row 2, each row found by title through MySpace.item. The tests open a draft in the
 * editor, confirm opening a draft still open in an editor elsewhere, withdraw a publication into
 * the drafts, delete a draft, remove a favourite, and check that a delete confirmed after the list
 * has shifted removes the row it was asked on. Pauses of 600 ms or more before taps keep a tap
 * from falling within half a second of the last one.
 */
package com.quaravia.xiuxiu.my;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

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

import static com.quaravia.xiuxiu.my.MySpace.act;
import static com.quaravia.xiuxiu.my.MySpace.item;
import static com.quaravia.xiuxiu.my.MySpace.shows;
import static com.quaravia.xiuxiu.my.MySpace.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp")
public class MyDetail1FragmentTest {
    @Test
    public void draftsShowTheirStatusAndADraftOpensInTheEditor() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        // The last argument is the status; the status-3 item must show the "审核未通过" label.
        MySpace.article(host, me, "我的草稿", 0);
        MySpace.article(host, me, "被退回的", 3);

        MyActivity my = MySpace.open(host, me);
        MySpace.menu(host, my, 0);
        host.runUntil(() -> item(host, "我的草稿") != null && item(host, "被退回的") != null);
        assertEquals("我的草稿", text(my, R.id.tvTitleBarTitleTwo));
        assertTrue(shows(item(host, "被退回的"), "审核未通过"));
        host.run(600);
        item(host, "我的草稿").performClick();
        PublishActivity editor = host.waitFor(PublishActivity.class);
        // The editor's title field may not exist yet when the screen opens, so both its presence
        // and its text are polled.
        host.runUntil(() -> editor.findViewById(R.id.etPlTitle) != null
                && "我的草稿".equals(((EditText) editor.findViewById(R.id.etPlTitle)).getText().toString()));
    }

    /** A draft still open in an editor on another phone opens here once the user confirms. */
    @Test
    public void draftEditedOnAnotherPhoneOpensAfterConfirming() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        int draft = Fixtures.publish(host.app, me, 0, "别处在编辑", "内容");   // its editor ("fixture") still open
        Fixtures.setStatus(host.app, me, draft, 0);

        MyActivity my = MySpace.open(host, me);
        MySpace.menu(host, my, 0);
        host.runUntil(() -> item(host, "别处在编辑") != null);
        host.run(600);
        item(host, "别处在编辑").performClick();
        // the sheet is built on the request's thread: its buttons answer once their listeners are set
        host.runUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdNoMydetail) != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdNoMydetail).hasOnClickListeners());
        assertEquals("数据正在其他终端编辑，如继续，其他终端未保存的更新将丢失！",
                text(ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdTitleMydetail)));
        // Confirming the sheet opens the editor with the draft's title.
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        PublishActivity editor = host.waitFor(PublishActivity.class);
        host.runUntil(() -> editor.findViewById(R.id.etPlTitle) != null
                && "别处在编辑".equals(((EditText) editor.findViewById(R.id.etPlTitle)).getText().toString()));
    }

    @Test
    public void publicationGoesBackToDraftsDraftIsDeletedFavouriteIsRemoved() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), author = Fixtures.user(host.app);
        MySpace.article(host, me, "发布的作品", 2);
        int draft = MySpace.article(host, me, "要删的草稿", 0);
        int liked = Fixtures.publish(host.app, author, 0, "收藏的作品", "内容");
        act(host, me, "/my/setFavorite", "accountId", me.id, "dataId", liked, "setFlag", 1);

        MyActivity my = MySpace.open(host, me);
        MySpace.menu(host, my, 1);
        host.runUntil(() -> item(host, "发布的作品") != null);
        host.run(600);
        // Withdrawing a published item asks nothing: there is no dialog, and the toast says it
        // went to the drafts.
        item(host, "发布的作品").findViewById(R.id.ivRemoveItem).performClick();
        host.runUntil(() -> item(host, "发布的作品") == null);
        assertEquals("已撤消发布，转移到您的草稿箱！", ShadowToast.getTextOfLatestToast());

        // back() returns from the list to the personal space so another menu row can be opened.
        host.back();
        MySpace.menu(host, my, 0);
        // The withdrawn item now shows among the drafts, next to the one to delete.
        host.runUntil(() -> item(host, "发布的作品") != null && item(host, "要删的草稿") != null);
        host.run(600);
        item(host, "要删的草稿").findViewById(R.id.ivDeleteItem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        host.runUntil(() -> item(host, "要删的草稿") == null);
        // The server answers getData for the deleted id with 300, so the delete reached the
        // server, not only the list.
        assertEquals(300, act(host, me, "/show/getData", "dataid", draft, "status", -1).optInt("status"));

        host.back();
        MySpace.menu(host, my, 2);
        host.runUntil(() -> item(host, "收藏的作品") != null);
        // The favourite row shows the author's name after a space, " u100007" for id 7.
        assertTrue(shows(item(host, "收藏的作品"), " u" + (100000 + author.id)));
        host.run(600);
        item(host, "收藏的作品").performClick();
        ShowContentWriteActivity show = MySpace.next(host, my, ShowContentWriteActivity.class);
        host.runUntil(() -> "收藏的作品".equals(text(show, R.id.tvClassifyTitle)));
        host.back();
        host.waitFor(MyActivity.class);
        // A second passes after the return so any reload of the list has ended before the row is
        // checked and tapped.
        host.run(1000);
        assertTrue(item(host, "收藏的作品") != null);
        item(host, "收藏的作品").findViewById(R.id.ivRemoveItem).performClick();
        // Unlike withdrawing, removing a favourite asks first.
        assertEquals("确定取消收藏？", text(ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdTitleMydetail)));
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        host.runUntil(() -> item(host, "收藏的作品") == null);
        assertEquals("已取消收藏", ShadowToast.getTextOfLatestToast());
    }

    /** A delete asked on a row and confirmed after the row above it has gone deletes that row. */
    @Test
    public void aDeleteConfirmedAfterTheRowAboveLeftDeletesTheRowItWasAskedOn() throws InterruptedException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        MySpace.article(host, me, "草稿一", 0);
        MySpace.article(host, me, "草稿二", 0);
        MySpace.article(host, me, "草稿三", 0);

        MyActivity my = MySpace.open(host, me);
        MySpace.menu(host, my, 0);
        host.runUntil(() -> item(host, "草稿一") != null && item(host, "草稿二") != null && item(host, "草稿三") != null);
        RecyclerView list = (RecyclerView) item(host, "草稿一").getParent();
        String[] rows = new String[3];
        // Rows are named by on-screen position, so the test does not depend on the list's sort
        // order.
        for (int i = 0; i < 3; i++) rows[i] = text(MySpace.row(list, i).findViewById(R.id.tvItemTitle));
        host.run(600);
        item(host, rows[0]).findViewById(R.id.ivDeleteItem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        Thread.sleep(600);   // a tap within half a second of the last one is ignored; the first row goes at the next turn
        item(host, rows[1]).findViewById(R.id.ivDeleteItem).performClick();
        // The dialog is kept now: by the time it is confirmed, rows[0] is gone and rows[1] has
        // moved up into the first position.
        Dialog ask = ShadowDialog.getLatestDialog();
        host.runUntil(() -> item(host, rows[0]) == null);
        ask.findViewById(R.id.tvBsdOkMydetail).performClick();
        // Waits for either row to go, so a delete of the wrong row also ends the wait and fails
        // the checks below.
        host.runUntil(() -> item(host, rows[1]) == null || item(host, rows[2]) == null);
        host.run(600);
        // rows[2], which moved up into the place rows[1] held when the delete was asked, must
        // survive.
        assertNotNull(item(host, rows[2]));
        assertNull(item(host, rows[1]));
    }
}
