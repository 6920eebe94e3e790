/*
 * Exercises the bottom bar of an article's detail screen. It checks the like, favourite and
 * comment counts that another user left, and that a guest can like and unlike but is refused
 * favouring and commenting. It tries the share sheet's Weixin option before and after its package
 * is installed, and the report entry. A second test has a logged-in user favour the article and
 * take it back. After each toggle the server's counts, read through Show.counts, must match what
 * the screen shows.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.EditText;
import android.widget.CheckBox;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.quaravia.xiuxiu.classifyActivity.Show.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowContentBBarTest {
    /** An article another user liked, favoured and commented on; its data id. */
    private static int liked(AppHost device, String title) {
        // Two fresh users, so the article's likes, favourites and comments each start at exactly
        // one, all from the reader.
        Fixtures.User author = Fixtures.user(device.app), reader = Fixtures.user(device.app);
        int id = Fixtures.publish(device.app, author, 0, title, "Words to share.");
        // The reader acts with its own token; flag 1 and setFlag 1 set the like and the favourite.
        Show.act(device, reader, "/my/setZan", "accountId", reader.id, "dataId", id, "flag", 1, "devSign", "other");
        Show.act(device, reader, "/my/setFavorite", "accountId", reader.id, "dataId", id, "setFlag", 1, "devSign", "other", "devDesc", "other");
        Show.act(device, reader, "/my/setComment", "accountId", reader.id, "dataId", id, "content", "nice", "devSign", "other", "devDesc", "other");
        return id;
    }

    /**
     * The newest dialog is taken as the sheet, so it must be the one the share tap just opened.
     */
    private static Dialog shareSheet(AppHost host, Activity a) {
        Show.click(host, a.findViewById(R.id.tvClassifyDetailShare));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void guestSeesCountsLikesSharesAndReports() {
        AppHost device = AppHost.device();
        String title = "Bar" + System.nanoTime();
        int id = liked(device, title);
        device.home();
        Activity a = Show.open(device, 1, title);
        CheckBox zan = a.findViewById(R.id.cbClassifyDetailZan), favourite = a.findViewById(R.id.cbClassifyDetailFavorate);
        // The comment count is waited for; the like and favourite counts are then asserted without
        // waiting, so they must already be filled in by the same load.
        device.runUntil(() -> text(a, R.id.tvClassifyDetailPinglu).equals("1"));
        assertEquals("1", zan.getText().toString());
        assertEquals("1", favourite.getText().toString());

        // A guest can like: the count goes from 1 to 2 and back to 1, and the server's zancnt
        // follows each step.
        Show.click(device, zan);
        device.runUntil(() -> zan.getText().toString().equals("2"));
        assertTrue(zan.isChecked());
        assertEquals(2, Show.counts(device, id).optInt("zancnt"));
        Show.click(device, zan);
        device.runUntil(() -> zan.getText().toString().equals("1"));
        assertEquals(1, Show.counts(device, id).optInt("zancnt"));

        Show.click(device, favourite);
        // Favouring is refused for a guest: the box stays unchecked and a login message is shown.
        assertFalse(favourite.isChecked());
        assertEquals("需要登录后才能收藏!", ShadowToast.getTextOfLatestToast());

        Show.click(device, a.findViewById(R.id.tvClassifyDetailPinglu));   // comments, but not from a guest
        View comments = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((EditText) comments.findViewById(R.id.etCommentContent)).setText("me too");
        Show.click(device, comments.findViewById(R.id.tvCommentPublish));
        assertEquals("登录才能发表评论", ShadowToast.getTextOfLatestToast());
        // The comment dialog is dismissed so the detail screen is in front for the share sheet.
        ShadowDialog.getLatestDialog().dismiss();

        Show.click(device, shareSheet(device, a).findViewById(R.id.ivShowContentBbarWeixin));
        assertEquals("您还没有安装微信", ShadowToast.getTextOfLatestToast());
        // Registers the package and its share activity, so the second tap finds it installed.
        device.install("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        Show.click(device, shareSheet(device, a).findViewById(R.id.ivShowContentBbarWeixin));
        // The share writes a PNG, named with the app's prefix, into the external cache directory;
        // exactly one must exist, and it must decode as a bitmap.
        File[] written = a.getExternalCacheDir().listFiles((dir, name) -> name.startsWith("简趣生活") && name.endsWith(".png"));
        assertEquals(1, written.length);
        assertNotNull(BitmapFactory.decodeFile(written[0].getPath()));

        Show.click(device, shareSheet(device, a).findViewById(R.id.ivShowContentBbarReport));
        Activity report = device.waitFor(ShowContentReportActivity.class);
        // The report screen names its object by the article's title.
        assertEquals(title, text(report, R.id.tvReportObjectV));
    }

    @Test
    public void loggedInUserFavoursAndTakesItBack() {
        AppHost device = AppHost.device();
        String title = "Fav" + System.nanoTime();
        int id = liked(device, title);
        // A third, freshly registered user is saved as the login, so favouring is allowed.
        Fixtures.saveLogin(device.app, Fixtures.user(device.app));
        device.home();
        Activity a = Show.open(device, 1, title);
        CheckBox favourite = a.findViewById(R.id.cbClassifyDetailFavorate);
        device.runUntil(() -> favourite.getText().toString().equals("1"));

        Show.click(device, favourite);
        device.runUntil(() -> favourite.getText().toString().equals("2"));
        assertTrue(favourite.isChecked());
        // The server's favoritecnt must agree with the screen: 2 after favouring, 1 after taking
        // it back.
        assertEquals(2, Show.counts(device, id).optInt("favoritecnt"));
        Show.click(device, favourite);
        device.runUntil(() -> favourite.getText().toString().equals("1"));
        assertEquals(1, Show.counts(device, id).optInt("favoritecnt"));
    }
}
