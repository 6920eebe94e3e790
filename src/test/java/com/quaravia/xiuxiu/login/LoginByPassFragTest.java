/*
 * Drives the password login screen, reached from the main screen's message button. One test logs
 * in with phone and password and expects the personal space to open, the account id to be saved
 * and the name to read "u" plus 100000 plus the id. The other checks that a tap with the agreement
 * box unchecked shows no toast, and that a wrong password shows its toast and leaves no saved
 * login.
 */
package com.quaravia.xiuxiu.login;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.my.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoginByPassFragTest {
    @Test
    public void logInByPhoneAndPasswordOpensMySpace() {
        AppHost host = AppHost.start();
        Fixtures.User u = Fixtures.user(host.app);
        host.top().findViewById(R.id.tvAniBarMessage).performClick();
        LoginActivity login = host.waitFor(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etLgAccount)).setText(u.phone);
        ((EditText) login.findViewById(R.id.etLgPass)).setText(u.password);
        ((CheckBox) login.findViewById(R.id.cbLoginAgreement)).setChecked(true);
        login.findViewById(R.id.tvLgLgButton).performClick();
        MyActivity my = host.waitFor(MyActivity.class);
        assertEquals(u.id, UpdateAccountId.readAccountId(host.app));
        // Example: id 7 gives the name "u100007"; the name is polled, not asserted once, because
        // it can appear after the screen opens.
        host.runUntil(() -> ((TextView) my.findViewById(R.id.tvName)).getText().toString().equals("u" + (100000 + u.id)));
    }

    @Test
    public void withoutAgreementNothingIsSentAndAWrongPasswordShowsTheServersMessage() {
        AppHost host = AppHost.start();
        Fixtures.User u = Fixtures.user(host.app);
        host.top().findViewById(R.id.tvAniBarMessage).performClick();
        LoginActivity login = host.waitFor(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etLgAccount)).setText("u" + (100000 + u.id));
        ((EditText) login.findViewById(R.id.etLgPass)).setText(u.password);
        // The toast count taken before the tap; an equal count afterwards means the tap with the
        // agreement unchecked showed no toast at all.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.tvLgLgButton).performClick();
        // Lets a second pass so that any late toast would be counted before the comparison.
        host.run(1000);
        assertEquals(toasts, ShadowToast.shownToastCount());

        ((CheckBox) login.findViewById(R.id.cbLoginAgreement)).setChecked(true);
        ((EditText) login.findViewById(R.id.etLgPass)).setText("abc124");
        login.findViewById(R.id.tvLgLgButton).performClick();
        // The account field still holds the "u" name here, not the phone, and the wrong-password
        // toast is still what the test waits for.
        host.runUntil(() -> "密码错误！".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, UpdateAccountId.readAccountId(host.app));
    }
}
