/*
 * Checks the home sheet's four classification cards, the banner refresh and two entry cards in one
 * Robolectric run. One author with a 30x30 head picture publishes an item in each classification 0
 * to 3, all titled from one unique prefix. The test then starts the app and waits until each card
 * shows its title, the author's name and both images. Next it publishes a fresh item, pulls to
 * refresh and waits for that item on the banner. Last, it taps the pictures entry and the "me"
 * entry.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainFragmentTest {
    /**
     * Row c holds the views of the card for classification c: title text, author text (the avatar
     * is its left compound drawable) and picture image. The publishing loop uses the same c, so
     * each row is matched with the item published under that classification.
     */
    private static final int[][] CARDS = {{R.id.tvItemTitleW, R.id.tvItemAuthorW, R.id.imItemImaW},
            {R.id.tvItemTitleP, R.id.tvItemAuthorP, R.id.imItemImaP}, {R.id.tvItemTitleA, R.id.tvItemAuthorA, R.id.imItemImaA},
            {R.id.tvItemTitleV, R.id.tvItemAuthorV, R.id.imItemImaV}};

    @Test
    public void cardsShowTheNewestOfEachClassificationEntriesOpenAndPullReloadsTheBanner() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        Fixtures.upload(device.app, author, "headPic", author.id, "h.png", Browse.png(30, 30));
        // The nanoTime prefix keeps the titles apart from any items already on the server, so a
        // matching card can only show what this test published.
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), title = "Card" + System.nanoTime() + "-";
        for (int c = 0; c < 4; c++) {
            int id = Fixtures.publish(device.app, author, c, title + c, "Content" + c, "publishdate", now, "datapic", "p.png");
            // Classifications 0 and 1 get a 20x20 "dataContent" upload and 2 and 3 a
            // "dataCoverPic" one, so every card has a picture to load.
            Fixtures.upload(device.app, author, c < 2 ? "dataContent" : "dataCoverPic", id, "p.png", Browse.png(20, 20));
        }
        AppHost host = AppHost.start();
        OutActivity home = (OutActivity) host.top();
        for (int c = 0; c < 4; c++) {
            int[] card = CARDS[c];
            String t = title + c;
            // Text and images arrive asynchronously, so all three must be present before anything
            // is asserted.
            host.runUntil(() -> t.equals(Browse.text(home.getWindow().getDecorView(), card[0]))
                    && ((TextView) home.findViewById(card[1])).getCompoundDrawables()[0] != null
                    && ((ImageView) home.findViewById(card[2])).getDrawable() != null);
            // The author's shown name is "u" plus 100000 + id; for example, id 7 gives "u100007".
            assertEquals("u" + (100000 + author.id), Browse.text(home.getWindow().getDecorView(), card[1]));
            // A width of 30 ties the avatar to the 30x30 head picture uploaded at the start, since
            // the posts' own pictures are 20x20.
            BitmapDrawable avatar = (BitmapDrawable) ((TextView) home.findViewById(card[1])).getCompoundDrawables()[0];
            assertEquals(30, avatar.getBitmap().getWidth());   // the author's picture, not the stand-in one
        }
        // Only the classification-0 card shows content text, and it holds the first item's
        // content.
        assertEquals("Content0", Browse.text(home.getWindow().getDecorView(), R.id.tvItemContentW));

        // pull down: the banner reloads, with an item liked most since the start
        int hot = Fixtures.publish(device.app, author, 0, "Hot" + title, "c");
        Browse.like(device, hot, Browse.topLikes(device));
        SwipeRefreshLayout wsr = home.findViewById(R.id.wsrMain);
        host.pullDown(wsr);
        // The flag is set at once by the pull, and the next wait needs it to clear, which shows
        // the reload finished.
        assertTrue(wsr.isRefreshing());
        host.runUntil(() -> !wsr.isRefreshing());
        host.run(1500);
        ViewPager banner = home.findViewById(R.id.view_pager);
        // Moving to page 1 makes the pager create its neighbour at index 2, which is null until
        // then and is the page the wait reads.
        banner.setCurrentItem(1);
        host.runUntil(() -> Browse.page(banner, 2) != null && ("Hot" + title).equals(Browse.text(Browse.page(banner, 2), R.id.tvMainPagerTitle)));

        // entry cards: the pictures classification, and "me" (not logged in: the login screen)
        OutViewPager pages = home.findViewById(R.id.containerVp);
        home.findViewById(R.id.ivMainItemPic).performClick();
        // The pictures entry moves the outer pager to page 2.
        assertEquals(2, pages.getCurrentItem());
        host.back();
        // The 600 ms give the home screen time to settle after back before the next tap.
        host.run(600);
        home.findViewById(R.id.ivMainItemMy).performClick();
        // No login was saved, so the "me" entry leads to the login screen.
        host.waitFor(LoginActivity.class);
    }
}
