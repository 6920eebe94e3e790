/*
 * Tests the network listener's effect on the home list. With the network down and the server
 * stopped, a pull-to-refresh times out. A new server and article then stay unseen until the
 * network comes back, at which point the list reloads and shows the article. Once that reload has
 * succeeded, a later drop and return of the network brings no further reload, so an article
 * published afterwards stays unlisted.
 */
package com.quaravia.xiuxiu.common;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Backend;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.outViewPager.Browse;
import com.quaravia.xiuxiu.outViewPager.ClassifyFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import static com.quaravia.xiuxiu.outViewPager.Browse.at;
import static com.quaravia.xiuxiu.outViewPager.Browse.list;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ListenerClassTest {
    /** The phone's network goes down or comes back, and the system tells the apps as it does. */
    static void network(AppHost host, boolean up) {
        ConnectivityManager cm = host.app.getSystemService(ConnectivityManager.class);
        // The active network is set before the broadcast so a receiver that queries the
        // connectivity manager sees the new state.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up));
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        intent.putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up);
        host.app.sendStickyBroadcast(intent);
        // One step delivers the broadcast to registered receivers.
        host.step();
    }

    @Test
    public void aListWhoseLoadTimedOutReloadsWhenTheNetworkIsBackAndNotOnceThatSucceeded() {
        AppHost host = AppHost.start();
        ClassifyFragment page = Browse.open(host, R.id.ivMainItemWrite);
        host.runUntil(() -> list(page, 0) != null);
        network(host, false);
        Backend.stop();
        host.pullDown(page.getView().findViewById(R.id.wsrClassFrag));
        // The refresh has failed once the timeout toast shows; the 500 ms after it let the failure
        // settle.
        host.runUntil(() -> "连接超时！".equals(ShadowToast.getTextOfLatestToast()));
        host.run(500);

        Backend.start();   // a fresh server: only what is published now
        Fixtures.User author = Fixtures.user(host.app);
        String back = "Back" + System.nanoTime(), later = "Later" + System.nanoTime();
        Fixtures.publish(host.app, author, 0, back, "c");
        host.run(1000);
        // The network is still down, so a server that is back alone brings no reload.
        assertEquals(-1, at(host, list(page, 0), back));
        network(host, true);
        // The network coming back makes the failed list load again, now listing the new article.
        host.runUntil(() -> at(host, list(page, 0), back) >= 0);

        Fixtures.publish(host.app, author, 0, later, "c");
        network(host, false);
        network(host, true);
        host.run(2000);
        // The last load succeeded, so this network change must not reload the list, and the later
        // article stays unlisted.
        assertEquals(-1, at(host, list(page, 0), later));
    }
}
