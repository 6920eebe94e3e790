/*
 * Tests login by SMS code. smsCode polls the Robolectric log under the "SMSSDK" tag for a line
 * naming the phone and takes its last four characters as the code. codeLogin opens the login
 * screen, fills the account, switches to code mode and checks the agreement box. One test logs in
 * and checks that the account id is saved by the time the login screen finishes; the other walks
 * through a malformed number, an unregistered number and a wrong code before the right code
 * succeeds.
 */
package com.quaravia.xiuxiu.login;

import android.os.Looper;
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
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginByVerifyCodeFrgTest {
    /** The code the SMS stand-in sent to this phone, once it has come. */
    public static String smsCode(AppHost host, String phone) {
        // A one-element array, so the lambda, which may only capture effectively final locals, can
        // hand the found code back out.
        String[] code = new String[1];
        host.runUntil(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("SMSSDK");
            // Every matching line overwrites the slot, so the last one logged for this phone wins;
            // a line ending in "4821" yields "4821".
            for (ShadowLog.LogItem l : logs) if (l.msg.contains(phone)) code[0] = l.msg.substring(l.msg.length() - 4);
            return code[0] != null;
        });
        return code[0];
    }

    private static LoginActivity codeLogin(AppHost host, String account) {
        host.top().findViewById(R.id.tvAniBarMessage).performClick();
        LoginActivity login = host.waitFor(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etLgAccount)).setText(account);
        // Switches the form to code mode; step() runs the pending work so the switch has taken
        // effect before the agreement box is checked.
        login.findViewById(R.id.tvLgLoginMode).performClick();
        host.step();
        ((CheckBox) login.findViewById(R.id.cbLoginAgreement)).setChecked(true);
        return login;
    }

    @Test
    public void logInWithTheSmsCodeSavesTheLoginBeforeReturning() throws InterruptedException {
        AppHost host = AppHost.start();
        Fixtures.User u = Fixtures.user(host.app);
        LoginActivity login = codeLogin(host, u.phone);
        assertEquals(u.phone, ((EditText) login.findViewById(R.id.etLgAccount)).getText().toString());
        login.findViewById(R.id.tvLgGetVerifyCode).performClick();
        ((EditText) login.findViewById(R.id.etLgVerifyCode)).setText(smsCode(host, u.phone));
        login.findViewById(R.id.tvLgLgButton).performClick();
        // the screen goes back only once the login is saved: watched after each task of the main looper
        for (int turn = 0; !login.isFinishing() && turn < 2000; turn++) {
            // Runs one main-looper task at a time so isFinishing is seen right after the task that
            // finishes the screen; 2000 turns with 5 ms sleeps cap the wait at about ten seconds.
            shadowOf(Looper.getMainLooper()).runOneTask();
            Thread.sleep(5);
        }
        // Read before MyActivity is awaited: the id must already be saved at the moment the login
        // screen finishes.
        assertEquals(u.id, UpdateAccountId.readAccountId(host.app));
        MyActivity my = host.waitFor(MyActivity.class);
        host.runUntil(() -> ((TextView) my.findViewById(R.id.tvName)).getText().toString().equals("u" + (100000 + u.id)));
    }

    @Test
    public void aBadNumberAnUnknownNumberAndAWrongCodeAreRefusedThenTheRightCodeLogsIn() {
        AppHost host = AppHost.start();
        Fixtures.User u = Fixtures.user(host.app);
        // Replacing the leading digit with 2 gives a number the screen refuses at once, so the
        // toast is asserted without waiting.
        LoginActivity login = codeLogin(host, "2" + u.phone.substring(1));
        login.findViewById(R.id.tvLgGetVerifyCode).performClick();
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.etLgAccount)).setText(Fixtures.freshPhone());
        login.findViewById(R.id.tvLgGetVerifyCode).performClick();
        host.runUntil(() -> "该号码尚未注册！".equals(ShadowToast.getTextOfLatestToast()));

        ((EditText) login.findViewById(R.id.etLgAccount)).setText(u.phone);
        login.findViewById(R.id.tvLgGetVerifyCode).performClick();
        String code = smsCode(host, u.phone);
        ((EditText) login.findViewById(R.id.etLgVerifyCode)).setText(code.equals("0000") ? "0001" : "0000");
        login.findViewById(R.id.tvLgLgButton).performClick();
        host.runUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(-1, UpdateAccountId.readAccountId(host.app));
        // Leaves 600 ms before tapping again, since a tap within half a second of the last one is
        // ignored.
        host.run(600);
        ((EditText) login.findViewById(R.id.etLgVerifyCode)).setText(code);   // the right code still logs in
        login.findViewById(R.id.tvLgLgButton).performClick();
        // Success is seen as the saved id becoming the user's, not as a toast.
        host.runUntil(() -> UpdateAccountId.readAccountId(host.app) == u.id);
    }
}
