/*
 * Tests the comment sheet opened by tapping an article's comment count. Comments are seeded
 * through the server, the article is opened as a signed-in user, and the sheet's title shows how
 * many comments are loaded. That count starts at 50 and reaches all 55 as the list is scrolled.
 * Posting empty text is refused, two posts raise the count to 57, and a third is refused because
 * five of the loaded comments are the user's. The newest row is liked and disliked, and both
 * counts are read back from the server before it is deleted. A second test checks that a recycled
 * row holder starts unliked and that a double delete removes one row.
 */
package com.quaravia.xiuxiu.comment;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.Show;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CommentBsdFragTest {
    private static void comment(AppHost host, Fixtures.User who, int dataId, String text) {
        // Posts one comment through the server on behalf of who.
        Show.act(host, who, "/my/setComment", "accountId", who.id, "dataId", dataId, "content", text, "devSign", "other", "devDesc", "other");
    }

    /** Signed in as who, opens the article from the home page once it counts so many comments, and taps them open. */
    private static Activity openAs(AppHost device, Fixtures.User who, String title, String comments) {
        Fixtures.saveLogin(device.app, who);
        device.home();
        Activity a = Show.open(device, 1, title);
        // Waits until the article shows the expected count before tapping it, so the sheet opens
        // on comments already stored.
        device.runUntil(() -> Show.text(a, R.id.tvClassifyDetailPinglu).equals(comments));
        Show.click(device, a.findViewById(R.id.tvClassifyDetailPinglu));
        return a;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void readsPagesPostsRatesAndDeletesComments() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app), me = Fixtures.user(device.app);
        String title = "Talk" + System.nanoTime();
        int id = Fixtures.publish(device.app, author, 0, title, "Say something.");
        // 52 comments from the author, then 3 from the user, make 55, with the user's newest
        // first.
        for (int i = 0; i < 52; i++) comment(device, author, id, "c" + i);
        for (int i = 0; i < 3; i++) comment(device, me, id, "mine" + i);
        Activity a = openAs(device, me, title, "55");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView list = sheet.findViewById(R.id.rvComment);
        // The first load holds 50 comments, so the title shows 50 before any scrolling.
        device.runUntil(() -> text(sheet, R.id.tvCommentTitle).equals("评 论 (50)"));
        while (!text(sheet, R.id.tvCommentTitle).equals("评 论 (55)")) {   // read on to the end: the rest loads
            // Scrolls 400 px and runs 100 ms per pass; the loop has no cap and ends only when all
            // 55 are loaded.
            list.scrollBy(0, 400);
            device.run(100);
        }

        EditText input = sheet.findViewById(R.id.etCommentContent);
        Show.click(device, sheet.findViewById(R.id.tvCommentPublish));
        assertEquals("请输入评论内容", ShadowToast.getTextOfLatestToast());
        input.setText("my fourth");
        Show.click(device, sheet.findViewById(R.id.tvCommentPublish));
        device.runUntil(() -> text(sheet, R.id.tvCommentTitle).equals("评 论 (56)"));
        // The count on the article screen follows the new comment as well.
        device.runUntil(() -> Show.text(a, R.id.tvClassifyDetailPinglu).equals("56"));
        input.setText("my fifth");
        Show.click(device, sheet.findViewById(R.id.tvCommentPublish));
        device.runUntil(() -> text(sheet, R.id.tvCommentTitle).equals("评 论 (57)"));
        input.setText("my sixth");   // five of the loaded ones are mine
        Show.click(device, sheet.findViewById(R.id.tvCommentPublish));
        assertEquals("不要独宠这一个！", ShadowToast.getTextOfLatestToast());

        // The list is newest first, so position 0 holds the last post.
        list.scrollToPosition(0);
        device.step();
        View top = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("my fifth", text(top, R.id.tvCommentContent));
        // Like, then dislike: the like count stays at 1 and both ratings are stored, as the server
        // reply below shows.
        Show.click(device, top.findViewById(R.id.tvCommentZan));
        Show.click(device, top.findViewById(R.id.tvCommentCai));
        assertEquals("1", text(top, R.id.tvCommentZan));
        // Gives the rating requests 300 ms to reach the server before it is asked.
        device.run(300);
        // begin 0 and end 1 fetch only the newest comment.
        JSONObject rated = Show.act(device, me, "/my/getComment", "dataId", id, "begin", 0, "end", 1).optJSONArray("data").optJSONObject(0);
        assertEquals(1, rated.optInt("zannum"));
        assertEquals(1, rated.optInt("cainum"));

        Show.click(device, top.findViewById(R.id.tvDel));
        // Deleting the newest row takes the list from 57 to 56.
        device.runUntil(() -> list.getAdapter().getItemCount() == 56);
        JSONArray left = Show.act(device, me, "/my/getComment", "dataId", id).optJSONArray("data");
        // With the newest comment deleted, the earlier post is first again.
        assertEquals("my fourth", left.optJSONObject(0).optString("commentcontent"));
    }

    @Test
    public void aRecycledRowStartsUnratedAndDeleteTappedTwiceRemovesOneRow() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app), me = Fixtures.user(device.app);
        String title = "Rows" + System.nanoTime();
        int id = Fixtures.publish(device.app, author, 0, title, "Say something.");
        // 30 comments from the author and then one from the user make 31, with the user's at
        // position 0.
        for (int i = 0; i < 30; i++) comment(device, author, id, "c" + i);
        comment(device, me, id, "mine");
        openAs(device, me, title, "31");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        RecyclerView list = sheet.findViewById(R.id.rvComment);
        device.runUntil(() -> text(sheet, R.id.tvCommentTitle).equals("评 论 (31)"));

        // a liked row scrolls away and its holder comes back for another comment: that one is not liked yet
        RecyclerView.ViewHolder liked = list.findViewHolderForAdapterPosition(1);
        Show.click(device, liked.itemView.findViewById(R.id.tvCommentZan));
        assertEquals("1", text(liked.itemView, R.id.tvCommentZan));
        // Scrolls 200 px a step, up to 100 steps, until the liked holder is attached again at a
        // position past 1, which means it was rebound to another comment.
        for (int i = 0; i < 100 && (liked.getAdapterPosition() <= 1 || liked.itemView.getParent() == null); i++) {
            list.scrollBy(0, 200);
            device.step();
        }
        // The rebound holder must show 0 likes, not the 1 from the comment it showed before.
        assertEquals("0", text(liked.itemView, R.id.tvCommentZan));
        Show.click(device, liked.itemView.findViewById(R.id.tvCommentZan));
        assertEquals("1", text(liked.itemView, R.id.tvCommentZan));

        // delete tapped twice before the replies: only my comment goes
        list.scrollToPosition(0);
        device.step();
        View del = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvDel);
        // Two taps go out before either reply comes back.
        del.performClick();
        del.performClick();
        device.runUntil(() -> list.getAdapter().getItemCount() < 31);
        // Runs 500 ms more so a second removal, if any, would have shown before the count is
        // checked at 30.
        device.run(500);
        assertEquals(30, list.getAdapter().getItemCount());
        // After the user's comment goes, the author's newest, c29, is first.
        assertEquals("c29", text(list.findViewHolderForAdapterPosition(0).itemView, R.id.tvCommentContent));
    }
}
