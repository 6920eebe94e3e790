/*
 * Tests registration, reached through the login screen's title bar button: SMS code, then
 * password, then head picture. picture writes a 60 by 40 red PNG into the external cache and
 * returns its file Uri. regist opens the screen with the phone and agreement filled, and
 * codeAndSubmit fetches the code through LoginByVerifyCodeFrgTest.smsCode and waits for the
 * password fields. One test registers with a gallery picture and then logs in; the other checks
 * refusals for a taken number, a wrong code, a password without digits and mismatched passwords.
 */
package com.quaravia.xiuxiu.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.CropImageActivity;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.my.MyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RegistActivityTest {
    /** A picture in the phone's gallery: a small PNG the album hands back as a file Uri. */
    private static Uri picture(Activity a) {
        // System.nanoTime in the name keeps files from separate calls apart, so one picture never
        // overwrites another.
        File f = new File(a.getExternalCacheDir(), "album" + System.nanoTime() + ".png");
        Bitmap b = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.RED);
        // try-with-resources closes the stream even when compress throws; an IOException becomes
        // an AssertionError so the test fails at once.
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return Uri.fromFile(f);
    }

    private static RegistActivity regist(AppHost host, String phone) {
        host.top().findViewById(R.id.tvAniBarMessage).performClick();
        host.waitFor(LoginActivity.class).findViewById(R.id.tvTitleBarButtonThree).performClick();
        RegistActivity r = host.waitFor(RegistActivity.class);
        ((EditText) r.findViewById(R.id.etRegAccount)).setText(phone);
        ((CheckBox) r.findViewById(R.id.cbRegAgreement)).setChecked(true);
        return r;
    }

    private static void codeAndSubmit(AppHost host, RegistActivity r, String phone) {
        r.findViewById(R.id.tvRegGetVerifyCode).performClick();
        ((EditText) r.findViewById(R.id.etRegVerifyCode)).setText(LoginByVerifyCodeFrgTest.smsCode(host, phone));
        r.findViewById(R.id.tvRegButton).performClick();
        // The password step is detected by its field entering the view tree, since findViewById
        // returns null until then.
        host.runUntil(() -> r.findViewById(R.id.etRegSetPass) != null);
    }

    @Test
    public void registerWithCodePasswordAndHeadPictureThenLogIn() {
        AppHost host = AppHost.start();
        String phone = Fixtures.freshPhone();
        RegistActivity r = regist(host, phone);
        codeAndSubmit(host, r, phone);
        ((EditText) r.findViewById(R.id.etRegSetPass)).setText("abc123");
        ((EditText) r.findViewById(R.id.etRegSetPass2)).setText("abc123");
        r.findViewById(R.id.tvRegSetPassConform).performClick();
        // A valid, matching pair moves on to the head picture step, detected the same way.
        host.runUntil(() -> r.findViewById(R.id.ivRegSetHeadPic) != null);

        r.findViewById(R.id.ivRegSetHeadPic).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdTitleMydetail).performClick();   // 手机相册
        // The gallery pick is a request sent outside the app; outsideRequest is that intent, and
        // answer returns the picture's Uri as its result.
        assertEquals(Intent.ACTION_PICK, host.outsideRequest().getAction());
        host.answer(Activity.RESULT_OK, new Intent().setData(picture(r)));
        CropImageActivity crop = host.waitFor(CropImageActivity.class);
        host.run(500);   // the user looks at the frame: no quick second tap
        crop.findViewById(R.id.ivPicCropYes).performClick();
        host.waitFor(RegistActivity.class);
        ImageView head = r.findViewById(R.id.ivRegSetHeadPic);
        // The asserted 120 differs from the 60-pixel width of the source, so the check fails if
        // the raw picture is shown unchanged.
        assertEquals(120, head.getDrawable().getIntrinsicWidth());
        r.findViewById(R.id.tvTitleBarButtonThree).performClick();   // 完成

        LoginActivity login = host.waitFor(LoginActivity.class);
        // Finishing registration lands on the login screen without saving a login, so the id still
        // reads -1.
        assertEquals(-1, UpdateAccountId.readAccountId(host.app));
        host.run(500);   // the user types: no quick second tap
        ((EditText) login.findViewById(R.id.etLgAccount)).setText(phone);
        ((EditText) login.findViewById(R.id.etLgPass)).setText("abc123");
        ((CheckBox) login.findViewById(R.id.cbLoginAgreement)).setChecked(true);
        login.findViewById(R.id.tvLgLgButton).performClick();
        MyActivity my = host.waitFor(MyActivity.class);
        // The head picture set during registration shows as a RoundedBitmapDrawable once it has
        // loaded in the personal space.
        host.runUntil(() -> my.getIvHeadPic().getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void aTakenNumberAWrongCodeAndBadPasswordsAreRefused() {
        AppHost host = AppHost.start();
        Fixtures.User u = Fixtures.user(host.app);
        RegistActivity r = regist(host, u.phone);
        r.findViewById(R.id.tvRegGetVerifyCode).performClick();
        // A registered phone is refused as soon as a code is asked for.
        host.runUntil(() -> "用户已存在！".equals(ShadowToast.getTextOfLatestToast()));

        String phone = Fixtures.freshPhone();
        ((EditText) r.findViewById(R.id.etRegAccount)).setText(phone);
        r.findViewById(R.id.tvRegGetVerifyCode).performClick();
        String code = LoginByVerifyCodeFrgTest.smsCode(host, phone);
        ((EditText) r.findViewById(R.id.etRegVerifyCode)).setText(code.equals("0000") ? "0001" : "0000");
        r.findViewById(R.id.tvRegButton).performClick();
        host.runUntil(() -> "验证码错误！".equals(ShadowToast.getTextOfLatestToast()));
        // Half a second passes so the next tap is not taken as a quick repeat.
        host.run(500);
        codeAndSubmit(host, r, phone);

        ((EditText) r.findViewById(R.id.etRegSetPass)).setText("abcdef");
        ((EditText) r.findViewById(R.id.etRegSetPass2)).setText("abcdef");
        r.findViewById(R.id.tvRegSetPassConform).performClick();
        // "abcdef" has no digit; the toast is asserted without waiting, so this refusal happens on
        // the tap itself.
        assertEquals("密码至少要包含字母、数字，且长度6位以上！", ShadowToast.getTextOfLatestToast());
        ((EditText) r.findViewById(R.id.etRegSetPass)).setText("abc123");
        ((EditText) r.findViewById(R.id.etRegSetPass2)).setText("abc124");
        r.findViewById(R.id.tvRegSetPassConform).performClick();
        assertEquals("输入密码不一致！", ShadowToast.getTextOfLatestToast());
        host.run(500);
        // Neither bad pair moved on: the head picture view never appeared.
        assertTrue(r.findViewById(R.id.ivRegSetHeadPic) == null);
    }
}
