/*
 * Tests the article list on the home page. Opening a row shows its detail with a read count of 1,
 * and coming back updates the row's hot value from 0 to 1. An article withdrawn while listed makes
 * its detail screen return home with a toast, and its row leaves the list while the other row
 * stays. A second test publishes 22 articles, sees the first 20 listed, and flings the list until
 * more load, after which every title must be present.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.outViewPager.Browse;
import com.quaravia.xiuxiu.outViewPager.ClassifyFragment;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.quaravia.xiuxiu.outViewPager.Browse.at;
import static com.quaravia.xiuxiu.outViewPager.Browse.list;
import static com.quaravia.xiuxiu.outViewPager.Browse.row;
import static com.quaravia.xiuxiu.outViewPager.Browse.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SubClassifyFragmentTest {

    @Test
    public void rowOpensItsDetailAndComingBackRefreshesOrDropsIt() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        // Both titles carry a nanoTime suffix so that rows are found only for these articles.
        String read = "Read" + System.nanoTime(), gone = "Gone" + System.nanoTime();
        Browse.publish(device, author, 0, read, 1);
        int goneId = Browse.publish(device, author, 0, gone, 1);
        AppHost host = AppHost.start();
        OutActivity home = (OutActivity) host.top();
        ClassifyFragment page = Browse.open(host, R.id.ivMainItemWrite);
        // A one-element array lets the lambda keep the row it found, since a lambda cannot assign
        // a local variable.
        View[] r = new View[1];
        host.runUntil(() -> (r[0] = row(host, list(page, 0), read)) != null);
        assertEquals("0", text(r[0], R.id.tvItemHotValue));

        host.run(500);   // taps closer than 0.5 s to the last one are ignored
        r[0].performClick();
        ShowContentWriteActivity detail = host.waitFor(ShowContentWriteActivity.class);
        // Waits until the detail shows this article and the server has counted the read.
        host.runUntil(() -> read.equals(text(detail.getWindow().getDecorView(), R.id.tvClassifyTitle))
                && "1".equals(text(detail.getWindow().getDecorView(), R.id.tvClassDetailReadV)));
        host.run(1000);   // reading
        host.back();
        // After going back, the home screen must be on top and the row must show the new hot value
        // of 1.
        host.runUntil(() -> host.top() == home && "1".equals(text(row(host, list(page, 0), read), R.id.tvItemHotValue)));

        // withdrawn by its publisher while listed: its screen finds it gone, and the row goes
        Fixtures.setStatus(device.app, author, goneId, 0);
        row(host, list(page, 0), gone).performClick();
        // Waits until the withdrawn row is gone and the read row is still listed.
        host.runUntil(() -> host.top() == home && at(host, list(page, 0), gone) == -1 && at(host, list(page, 0), read) >= 0);
        assertEquals("抱歉！没有取到数据，可能发布者已撤消发布...", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextPageLoadsAsTheListNearsItsEnd() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String title = "Page" + System.nanoTime() + "-";
        // Publishes 22 articles, two more than the 20 the first page is expected to hold.
        for (int k = 0; k < 22; k++) Fixtures.publish(device.app, author, 0, title + k, "c");
        AppHost host = AppHost.start();
        ClassifyFragment page = Browse.open(host, R.id.ivMainItemWrite);
        host.runUntil(() -> list(page, 0) != null && list(page, 0).getAdapter().getItemCount() == 20);
        RecyclerView rv = list(page, 0);
        // Each pass is one fling: a press 10 px above the bottom, ten moves 30 ms apart that end
        // at y 10, then a release at 400 ms. With a height of 800 each move climbs 78 px, from 790
        // down to 10. It stops once more than 20 items exist, or after 40 passes.
        for (int k = 0; k < 40 && rv.getAdapter().getItemCount() == 20; k++) {
            long t = SystemClock.uptimeMillis();
            int x = rv.getWidth() / 2, h = rv.getHeight();
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, h - 10, 0));
            for (int m = 1; m <= 10; m++)
                rv.dispatchTouchEvent(MotionEvent.obtain(t, t + m * 30, MotionEvent.ACTION_MOVE, x, h - 10 - m * (h - 20) / 10f, 0));
            rv.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, x, 10, 0));
            host.run(100);
        }
        host.runUntil(() -> rv.getAdapter().getItemCount() > 20);
        // Every published title must be found once the second page has loaded.
        for (int k = 0; k < 22; k++) assertTrue(title + k, at(host, rv, title + k) >= 0);
    }
}
