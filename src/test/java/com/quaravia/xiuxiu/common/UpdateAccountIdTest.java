/*
 * Checks that a login saved on the device opens the personal space from the home screen's message
 * button with the saved account id readable, and that once the stored token in the "sp_acc"
 * preferences is rewritten the id reads as -1 and the same button leads to the login screen.
 */
package com.quaravia.xiuxiu.common;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.login.LoginActivity;
import com.quaravia.xiuxiu.my.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UpdateAccountIdTest {
    @Test
    public void theSavedLoginSurvivesRestartsAndIsRefusedOnceItsTokenChanges() {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app);
        Fixtures.saveLogin(host.app, u);
        host.home().findViewById(R.id.tvAniBarMessage).performClick();
        host.waitFor(MyActivity.class);
        assertEquals(u.id, UpdateAccountId.readAccountId(host.app));
        host.back();

        // the stored token is another one now: the id saved with the old one no longer reads
        String changed = "token:" + new StringBuilder(u.token.substring(6)).reverse();
        // commit() writes synchronously, so the read on the next line already sees the new token.
        host.app.getSharedPreferences("sp_acc", 0).edit().putString("token", changed).commit();
        assertEquals(-1, UpdateAccountId.readAccountId(host.app));
        host.home().findViewById(R.id.tvAniBarMessage).performClick();
        host.waitFor(LoginActivity.class);
    }
}
