/*
 * Tests the home screen's banner pager. Pages are read through Browse.page and titles through
 * title; a device host seeds content and likes, and a separately started host shows the app. The
 * tests cover the two leading pictures without titles followed by the most liked items, a manual
 * swipe and the automatic turn, opening a video item, the jump away from the first page, and a
 * banner item found withdrawn that leaves a list row in place.
 */
package com.quaravia.xiuxiu.mainFragment;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentVideoActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;
import com.quaravia.xiuxiu.outViewPager.Browse;
import com.quaravia.xiuxiu.outViewPager.ClassifyFragment;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.quaravia.xiuxiu.outViewPager.Browse.at;
import static com.quaravia.xiuxiu.outViewPager.Browse.list;
import static com.quaravia.xiuxiu.outViewPager.Browse.page;
import static com.quaravia.xiuxiu.outViewPager.Browse.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainLoopPagerFrgTest {
    /**
     * Null while the pager has no view for that position, so callers can poll on it without their
     * own null check.
     */
    static String title(ViewPager banner, int position) {
        View v = page(banner, position);
        return v == null ? null : Browse.text(v, R.id.tvMainPagerTitle);
    }

    @Test
    public void announcementsThenTheMostLikedAdvancingByItselfAndATapOpensTheItem() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String top = "Top" + System.nanoTime(), second = "Second" + System.nanoTime();
        int topId = Fixtures.publish(device.app, author, 0, top, "c", "datapic", "a.png");
        Fixtures.upload(device.app, author, "dataContent", topId, "a.png", Browse.png(30, 20));
        int videoId = Fixtures.publish(device.app, author, 3, second, "v.mp4", "datapic", "c.png");
        Fixtures.upload(device.app, author, "dataCoverPic", videoId, "c.png", Browse.png(30, 20));
        // With L the current top count, topId gets L + 1 likes and the video L; the test then
        // expects topId's title on page 2 and the video's on page 3.
        int likes = Browse.topLikes(device);
        Browse.like(device, topId, likes + 1);
        Browse.like(device, videoId, likes);
        // The app starts only after the likes are set, so the banner loads with them in place.
        AppHost host = AppHost.start();
        ViewPager banner = host.top().findViewById(R.id.view_pager);
        // Waits until the second page has its picture, so layout and the first load are done
        // before the titles are read.
        host.runUntil(() -> page(banner, 1) != null
                && ((ImageView) page(banner, 1).findViewById(R.id.ivMainPagerItem)).getDrawable() != null);
        assertEquals("", title(banner, 0));   // the two announcements: a picture, no title
        assertEquals("", title(banner, 1));

        // a swipe to the left turns one page
        long t = SystemClock.uptimeMillis();
        int w = banner.getWidth(), y = banner.getHeight() / 2;
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w - 10, y, 0));
        // Ten moves of (w - 20)/10 each carry the finger from w - 10 to 10 over 200 ms; for w =
        // 1080 each step is 106 px.
        for (int k = 1; k <= 10; k++)
            banner.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 20, MotionEvent.ACTION_MOVE, w - 10 - k * (w - 20) / 10f, y, 0));
        banner.dispatchTouchEvent(MotionEvent.obtain(t, t + 220, MotionEvent.ACTION_UP, 10, y, 0));
        assertEquals(1, banner.getCurrentItem());

        long since = System.currentTimeMillis();
        // Timed from just after the swipe, so the wait covers the whole gap before the automatic
        // turn.
        host.runUntil(() -> banner.getCurrentItem() == 2);
        assertTrue(System.currentTimeMillis() - since >= 4500);   // by itself, every 5 s
        host.runUntil(() -> top.equals(title(banner, 2)) && second.equals(title(banner, 3)));

        page(banner, 3).performClick();
        // The video item opens its own screen, whose bundle carries a content address built from
        // the item id and the file name.
        ShowContentVideoActivity video = host.waitFor(ShowContentVideoActivity.class);
        assertEquals("https://www.server.example:8080/upload/dataContent/" + videoId + "/v.mp4?dToken=YOUR_DTOKEN",
                video.getIntent().getBundleExtra("BUNDLE").getString("CONTENTPROXYURL"));
    }

    @Test
    public void theFirstPageJumpsToTheSamePictureMidwayAndLayingItOutAgainAddsNoPage() {
        AppHost host = AppHost.start();
        ViewPager banner = host.top().findViewById(R.id.view_pager);
        host.runUntil(() -> page(banner, 1) != null);
        banner.setCurrentItem(1, false);
        host.step();
        banner.setCurrentItem(0, false);
        host.step();
        // Asking for page 0 without animation makes the pager move on to a later page showing the
        // same picture, so the current item ends above 1.
        assertTrue(banner.getCurrentItem() > 1);
        // The child count before three more layout passes; an equal count afterwards means laying
        // out again adds no page views.
        int pages = banner.getChildCount();
        for (int i = 0; i < 3; i++) {
            banner.requestLayout();
            host.step();
        }
        assertEquals(pages, banner.getChildCount());
    }

    /** A banner item gives no list row to refresh: coming back from it leaves the last opened row alone. */
    @Test
    public void aBannerItemFoundWithdrawnLeavesTheLastOpenedRowAlone() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String kept = "Kept" + System.nanoTime();
        Browse.publish(device, author, 0, kept, 1);
        int goneId = Fixtures.publish(device.app, author, 0, "Gone" + System.nanoTime(), "c");
        // Liked up to the current top count so it can come up in the banner; page 2 is tapped for
        // it below.
        Browse.like(device, goneId, Browse.topLikes(device));
        AppHost host = AppHost.start();
        OutActivity home = (OutActivity) host.top();
        ClassifyFragment page = Browse.open(host, R.id.ivMainItemWrite);
        View[] r = new View[1];
        // row returns null until kept's row is laid out; the assignment inside the condition keeps
        // the found view for the click.
        host.runUntil(() -> (r[0] = row(host, list(page, 0), kept)) != null);
        host.run(500);
        r[0].performClick();
        host.waitFor(ShowContentWriteActivity.class);
        host.run(1000);
        host.back();
        host.back();   // to the main page

        // The status changes only after the app has loaded its banner, so the banner still holds
        // the item when it is tapped.
        Fixtures.setStatus(device.app, author, goneId, 0);
        ViewPager banner = home.findViewById(R.id.view_pager);
        banner.setCurrentItem(1);
        host.runUntil(() -> page(banner, 2) != null);
        page(banner, 2).performClick();
        // Both the toast and the return to home are required, so the item screen must not stay
        // open.
        host.runUntil(() -> "抱歉！没有取到数据，可能发布者已撤消发布...".equals(ShadowToast.getTextOfLatestToast()) && host.top() == home);
        host.run(1000);
        // at gives a negative index when kept is missing, so this proves the last opened row
        // survived the return from the banner item.
        assertTrue(at(host, list(page, 0), kept) >= 0);
    }
}
