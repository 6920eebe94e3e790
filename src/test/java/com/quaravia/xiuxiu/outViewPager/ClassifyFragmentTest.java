/*
 * Robolectric tests of a classification page reached from a home-screen card, using the Browse
 * helpers. Each test seeds items through one AppHost and then drives the app through another one
 * started afterwards. The tests check the default tab names, the row fields, which tabs a
 * sub-classification's items appear in, and pull-to-refresh. They also check that the sort sheet's
 * like-count choice reorders the tabs checked, and that the tabs shrink to the sub-classifications
 * chosen in the display sheet. Titles are suffixed with System.nanoTime() so rows from other runs
 * cannot match.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.app.Dialog;
import android.support.design.widget.TabLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.quaravia.xiuxiu.outViewPager.Browse.at;
import static com.quaravia.xiuxiu.outViewPager.Browse.list;
import static com.quaravia.xiuxiu.outViewPager.Browse.row;
import static com.quaravia.xiuxiu.outViewPager.Browse.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ClassifyFragmentTest {

    /**
     * The tab names are joined with single spaces and the trailing space is trimmed, so five tabs
     * read "推荐 风景 人物 动物 美食".
     */
    static String tabs(ClassifyFragment page) {
        TabLayout tabs = page.getView().findViewById(R.id.mytab);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) names.append(tabs.getTabAt(i).getText()).append(' ');
        return names.toString().trim();
    }

    @Test
    public void tabsListRowsAndPullToRefresh() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String title = "Portrait" + System.nanoTime();
        // The item goes into classify 1 with sub-classification 6, which the tabs below place
        // under 人物, with a.png as its picture; the upload gives that picture real bytes.
        int id = Browse.publish(device, author, 1, title, 6, "datapic", "a.png");   // 人物
        Fixtures.upload(device.app, author, "dataContent", id, "a.png", Browse.png(30, 20));
        Browse.like(device, id, 2);
        AppHost host = AppHost.start();
        ClassifyFragment page = Browse.open(host, R.id.ivMainItemPic);
        host.runUntil(() -> tabs(page).equals("推荐 风景 人物 动物 美食"));

        View[] r = new View[1];
        // The one-element array carries the found row out of the lambda; the wait ends only once
        // the cover and the author's left drawable have both loaded.
        host.runUntil(() -> (r[0] = row(host, list(page, 0), title)) != null   // cover and avatar loaded
                && ((ImageView) r[0].findViewById(R.id.imItemIma)).getDrawable() != null
                && ((TextView) r[0].findViewById(R.id.tvItemAuthor)).getCompoundDrawables()[0] != null);
        assertEquals("0", text(r[0], R.id.tvItemHotValue));
        assertEquals("2", text(r[0], R.id.tvItemDianzanNum));
        // The author is shown with a leading space, "u" and 100000 plus the user's id, so id 7
        // would show " u100007".
        assertEquals(" u" + (100000 + author.id), text(r[0], R.id.tvItemAuthor));
        // A sub-classification 6 item is not listed under tab 1, 风景, but does appear once tab 2,
        // 人物, is selected.
        assertEquals(-1, at(host, list(page, 1), title));
        ((TabLayout) page.getView().findViewById(R.id.mytab)).getTabAt(2).select();
        host.runUntil(() -> row(host, list(page, 2), title) != null);

        String later = "Later" + System.nanoTime();
        Browse.publish(device, author, 1, later, 6);
        SwipeRefreshLayout wsr = page.getView().findViewById(R.id.wsrClassFrag);
        // The item added after the first load shows only after the pull; the wait also needs the
        // refresh to end and the page's up-arrow image to be set.
        host.pullDown(wsr);
        assertTrue(wsr.isRefreshing());
        host.runUntil(() -> !wsr.isRefreshing() && row(host, list(page, 2), later) != null
                && ((ImageView) page.getView().findViewById(R.id.ivClassifyUp)).getDrawable() != null);
    }

    @Test
    public void sortByLikesReloadsEveryTab() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String liked = "Liked" + System.nanoTime(), fresh = "Fresh" + System.nanoTime();
        Browse.like(device, Browse.publish(device, author, 1, liked, 5), 3);   // 风景
        Browse.publish(device, author, 1, fresh, 5);
        AppHost host = AppHost.start();
        ClassifyFragment page = Browse.open(host, R.id.ivMainItemPic);
        for (int tab = 0; tab < 2; tab++) {
            int t = tab;
            // In the default order the later item, fresh, is above the liked one in both 推荐 and 风景
            // (tabs 0 and 1); the check on fresh being at 0 or more keeps a missing row from
            // passing, since at gives -1 for a missing row.
            host.runUntil(() -> at(host, list(page, t), liked) > at(host, list(page, t), fresh) && at(host, list(page, t), fresh) >= 0);
        }

        page.getView().findViewById(R.id.tvClassifySort).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("请选择排序方式", text(sheet.findViewById(android.R.id.content), R.id.tvBsdTitleMydetail));
        TextView byLikes = sheet.findViewById(R.id.tvBsdOkMydetail);
        assertEquals("按点赞数排序", byLikes.getText().toString());
        byLikes.performClick();
        for (int tab = 0; tab < 2; tab++) {
            int t = tab;
            // After sorting by likes, the item with three likes has to move above the fresh one in
            // both tabs.
            host.runUntil(() -> at(host, list(page, t), liked) < at(host, list(page, t), fresh) && at(host, list(page, t), liked) >= 0);
        }
    }

    @Test
    public void chosenSubClassificationsAreTheTabs() {
        AppHost host = AppHost.start();
        ClassifyFragment page = Browse.open(host, R.id.ivMainItemPic);
        host.runUntil(() -> tabs(page).equals("推荐 风景 人物 动物 美食"));
        page.getView().findViewById(R.id.tvClassifyCustSub).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("显示分类", text(sheet.findViewById(android.R.id.content), R.id.tvBsdTitleNoteSubclassify));
        GridView grid = sheet.findViewById(R.id.gvBsdNoteSubclassify);
        host.runUntil(() -> grid.getChildCount() == 4);
        // Grid positions 1 and 3 are chosen; the tabs then read 推荐, 人物 and 美食, so 推荐 stays first
        // and the unchosen ones are dropped.
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        sheet.findViewById(R.id.tvBsdYesNoteSubclassify).performClick();
        host.runUntil(() -> tabs(page).equals("推荐 人物 美食"));
    }
}
