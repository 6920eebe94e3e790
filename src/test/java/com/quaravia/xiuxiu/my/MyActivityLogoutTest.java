/*
 * Logs a saved user out through the personal space menu and checks the results: the screen
 * finishes with an "isExit" result, the saved account id reads -1, the server answers the old
 * token with status 300, and the home message button then leads to the login screen.
 */
package com.quaravia.xiuxiu.my;

import android.support.v7.widget.RecyclerView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.login.LoginActivity;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MyActivityLogoutTest {
    @Test
    public void logOutEndsTheTokenAndClearsTheSavedLogin() throws JSONException {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app);
        Fixtures.saveLogin(host.app, u);
        host.home().findViewById(R.id.tvAniBarMessage).performClick();
        MyActivity my = host.waitFor(MyActivity.class);
        RecyclerView menu = my.findViewById(R.id.rvMyList);
        // Row 5 is the logout entry; the menu fills in after layout, so the test waits for its
        // holder before clicking.
        host.runUntil(() -> menu.findViewHolderForAdapterPosition(5) != null);
        menu.findViewHolderForAdapterPosition(5).itemView.performClick();   // 退出登录
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        host.runUntil(my::isFinishing);
        assertEquals(-1, UpdateAccountId.readAccountId(host.app));
        assertTrue(shadowOf(my).getResultIntent().getBooleanExtra("isExit", false));

        Map<String, Object> params = new HashMap<>();
        params.put("accountId", u.id);
        // The old token is sent straight to the server's checkToken; 300 is the status the test
        // takes to mean the token has ended.
        assertEquals(300, Fixtures.post(host.app, "/user/checkToken", params, u.token, null).getInt("status"));
        host.waitFor(OutActivity.class).findViewById(R.id.tvAniBarMessage).performClick();
        host.waitFor(LoginActivity.class);
    }
}
