/*
 * Robolectric tests that drive the picture-detail screen end to end. Fixtures publish an article
 * whose content names three pictures and upload a solid-colour PNG for each, then the screen is
 * opened and driven by swipes and taps. The first test checks the page counter, that tapping the
 * pager hides and restores the bottom bar, that a guest's follow is refused, and that only a long
 * pull past the last picture finishes the activity. The second test signs a different user in,
 * follows the renamed author, sees the follower count go from 0 to 1, and opens the author's
 * space, which shows the same count.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.my.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.quaravia.xiuxiu.classifyActivity.Show.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowContentPicActivityTest {
    @Test
    public void viewsPicturesSwipesTogglesBarsAndClosesPastTheEnd() {
        // The device host only seeds server data here; the screen runs in the host started below,
        // and this test saves no login, so it runs as the guest the follow check expects.
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        // The nanoTime suffix keeps the title distinct from titles published by other tests.
        String title = "Pics" + System.nanoTime();
        // The content field lists three picture names separated by semicolons; the trailing pair
        // sets datapic to a.png.
        int id = Fixtures.publish(device.app, author, 1, title, "a.png;b.png;c.png", "datapic", "a.png");
        for (String name : new String[]{"a.png", "b.png", "c.png"})
            Fixtures.upload(device.app, author, "dataContent", id, name, Show.png(0xff00aa00));
        AppHost host = AppHost.start();
        Activity a = Show.open(host, 2, title);
        ViewPager pager = a.findViewById(R.id.vpClassifyDetailContent);
        // Waits until the first page exists and its image has a drawable, so the counter below
        // belongs to a loaded article.
        host.runUntil(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertEquals("1/3", text(a, R.id.tvClassifyDetailCnt));

        // Each of the two swipes advances one picture, so the counter goes from 1/3 through 2/3 to
        // 3/3.
        Show.swipe(host, pager, 300, 20);
        Show.swipe(host, pager, 300, 20);
        assertEquals("3/3", text(a, R.id.tvClassifyDetailCnt));

        // The tap toggles the bar: the first sets its alpha to 0 and the second back to 1, and the
        // zero delta demands exact values.
        Show.tap(host, pager);
        assertEquals(0f, a.findViewById(R.id.showContentPicBBar).getAlpha(), 0f);
        Show.tap(host, pager);
        assertEquals(1f, a.findViewById(R.id.showContentPicBBar).getAlpha(), 0f);

        // a guest may not follow the author
        a.findViewById(R.id.cbClassDetailGuanzhuT).performClick();
        assertEquals("需要登录后才能关注!", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        Show.swipe(host, pager, 310, 160);   // a short pull past the last picture bounces back
        assertFalse(a.isFinishing());
        Show.swipe(host, pager, 310, 10);   // a long one closes the screen
        assertTrue(a.isFinishing());
    }

    @Test
    public void followsTheAuthorAndOpensTheAuthorsSpace() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        // The author gets a display name so the author label and the space screen can be matched
        // against it.
        Fixtures.post(device.app, "/my/setMyInfo", java.util.Map.of("id", author.id, "property", "name", "value", "摄影师"), author.token, null);
        String title = "Follow" + System.nanoTime();
        int id = Fixtures.publish(device.app, author, 1, title, "a.png", "datapic", "a.png");
        Fixtures.upload(device.app, author, "dataContent", id, "a.png", Show.png(0xffaa0000));
        // A second, fresh user is signed in, so the one who follows is not the author.
        Fixtures.saveLogin(device.app, Fixtures.user(device.app));
        device.home();
        Activity a = Show.open(device, 2, title);
        CheckBox follow = a.findViewById(R.id.cbClassDetailGuanzhuT);
        // Waits for both the author's name and the unfollowed label before reading the count of 0.
        device.runUntil(() -> text(a, R.id.tvClassifyDetaiAuthor).equals("摄影师") && follow.getText().toString().equals("+关注"));
        assertEquals("0", text(a, R.id.tvClassDetailGuanzhuV));
        device.run(1000);   // the user waits: the follow state is asked again once the author is known

        follow.performClick();
        device.runUntil(() -> follow.getText().toString().equals("已关注"));
        assertEquals("1", text(a, R.id.tvClassDetailGuanzhuV));

        a.findViewById(R.id.tvClassifyDetaiAuthor).performClick();
        MyActivity space = device.waitFor(MyActivity.class);
        device.runUntil(() -> text(space, R.id.tvName).equals("摄影师"));
        // The space screen reads the count from the server, so 1 confirms the follow was stored.
        device.runUntil(() -> text(space, R.id.tvMyGuanzhuV).equals("关注:1"));
    }
}
