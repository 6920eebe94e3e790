/*
 * Exercises the personal info page of the "me" screen, reached by logging in, opening "me" from
 * home and tapping the header. Private helpers read a row's value text, forcing a layout so that
 * the row is bound. They also open a row's editor dialog, and type and confirm a value in it. As
 * these tests use them, the row positions are 0 head picture, 1 name, 2 member ID, 3 phone, 4
 * password, 5 sex, 6 birth date, 7 region and 8 email. Each test edits through the dialogs, then
 * leaves and reopens the page to see what was stored.
 */
package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.CropImageActivity;
import com.quaravia.xiuxiu.common.PasswdEditText;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.login.LoginActivity;
import com.quaravia.xiuxiu.login.LoginByVerifyCodeFrgTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MyInfoFragmentTest {
    /** Logged in as u, the app started and "me", then the header tapped: the info screen. */
    private static MyActivity info(AppHost host, Fixtures.User u) {
        // The login is saved before home is used, so the message button opens MyActivity; without
        // a login it opens LoginActivity, as the countdown test shows.
        Fixtures.saveLogin(host.app, u);
        host.home().findViewById(R.id.tvAniBarMessage).performClick();
        MyActivity my = host.waitFor(MyActivity.class);
        my.findViewById(R.id.clMyinfo).performClick();
        // Row 8 is the last row used, and once it has a value the list is loaded.
        host.runUntil(() -> value(my, 8) != null);
        return my;
    }

    /** The value shown on row i (scrolled to), or null while the list is not there. */
    private static String value(MyActivity my, int i) {
        TextView v = row(my, i);
        return v == null ? null : v.getText().toString();
    }

    private static TextView row(MyActivity my, int i) {
        RecyclerView rv = my.findViewById(R.id.rvMyInfoList);
        // Returns null while the list is absent, has no adapter or holds fewer than i+1 rows, so
        // callers can poll with it.
        if (rv == null || rv.getAdapter() == null || rv.getAdapter().getItemCount() <= i) return null;
        rv.scrollToPosition(i);
        // Measure and layout run at once so that the scrolled-to holder exists without waiting for
        // a frame. OR-ing the current size with EXACTLY builds an exact spec, because the size
        // fits in the spec's low bits.
        rv.measure(rv.getWidth() | View.MeasureSpec.EXACTLY, rv.getHeight() | View.MeasureSpec.EXACTLY);
        rv.layout(rv.getLeft(), rv.getTop(), rv.getRight(), rv.getBottom());
        // Still null if the row did not get laid out, for example while the list has no size yet.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(i);
        return h == null ? null : h.itemView.findViewById(R.id.tvMyInfoItemV);
    }

    /** Taps the value of row i and returns the editor that opens. */
    private static Dialog edit(AppHost host, MyActivity my, int i) {
        row(my, i).performClick();
        // One step lets the dialog show, so the latest dialog is this row's editor.
        host.step();
        return ShadowDialog.getLatestDialog();
    }

    private static void type(AppHost host, MyActivity my, int row, String text) {
        Dialog d = edit(host, my, row);
        ((EditText) d.findViewById(R.id.etMyinfoValue)).setText(text);
        // The title bar's confirm button saves the typed value.
        d.findViewById(R.id.tvTitleBarThreeBsdButton).performClick();
    }

    private static <T extends View> List<T> views(View v, Class<T> cls, List<T> out) {
        // Depth-first: the view itself comes first, then each child in order, with every match
        // added to out.
        if (cls.isInstance(v)) out.add(cls.cast(v));
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) views(((ViewGroup) v).getChildAt(k), cls, out);
        return out;
    }

    @Test
    public void eachFieldIsSavedAndShownAgainAfterAReload() {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app);
        MyActivity my = info(host, u);
        String hyid = "z" + u.id + "_x";
        type(host, my, 1, "小明");
        host.runUntil(() -> "小明".equals(value(my, 1)));
        // The new name also shows in the screen's name text.
        assertEquals("小明", ((TextView) my.findViewById(R.id.tvName)).getText().toString());
        type(host, my, 2, hyid);
        host.runUntil(() -> hyid.equals(value(my, 2)));
        edit(host, my, 5).findViewById(R.id.tvBsdOkMydetail).performClick();   // 女
        host.runUntil(() -> "女".equals(value(my, 5)));
        Dialog birth = edit(host, my, 6);
        ((DatePicker) birth.findViewById(R.id.dpMyinfoDetailBrith)).updateDate(1990, 4, 6);
        birth.findViewById(R.id.tvTitleBarThreeBsdButton).performClick();
        host.runUntil(() -> "1990-05-06".equals(value(my, 6)));
        View picker = edit(host, my, 7).getWindow().getDecorView();
        // The region picker holds several lists; the first is tapped at position 1 and the third
        // at position 4, and the second is left as it was.
        List<ListView> lists = views(picker, ListView.class, new ArrayList<>());
        lists.get(0).performItemClick(null, 1, 1);   // 上海市
        lists.get(2).performItemClick(null, 4, 4);   // 浦东新区
        // Each TextView reading 确定 is tapped, which confirms the picker.
        for (TextView t : views(picker, TextView.class, new ArrayList<>())) if ("确定".contentEquals(t.getText())) t.performClick();
        // The shown region joins the chosen names, the city part included, so 上海市 appears twice.
        host.runUntil(() -> "上海市上海市浦东新区".equals(value(my, 7)));
        type(host, my, 8, "ming.x@mail.cn");
        host.runUntil(() -> "ming.x@mail.cn".equals(value(my, 8)));

        // Back closes the info page; tapping the header again reloads every value, and the values
        // are checked below.
        host.back();
        my.findViewById(R.id.clMyinfo).performClick();
        host.runUntil(() -> value(my, 8) != null);
        assertEquals("小明", value(my, 1));
        assertEquals(hyid, value(my, 2));
        assertEquals("女", value(my, 5));
        assertEquals("1990-05-06", value(my, 6));
        assertEquals("上海市上海市浦东新区", value(my, 7));
        assertEquals("ming.x@mail.cn", value(my, 8));
    }

    @Test
    public void thePhoneChangesWithAnSmsCodeToTheNewNumberAndThePasswordChanges() throws Exception {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app);
        MyActivity my = info(host, u);
        assertEquals(u.phone, value(my, 3));
        String phone = Fixtures.freshPhone();
        Dialog d = edit(host, my, 3);
        // The phone editor starts with the current number.
        assertEquals(u.phone, ((EditText) d.findViewById(R.id.etMyinfoValue)).getText().toString());
        ((EditText) d.findViewById(R.id.etMyinfoValue)).setText(phone);
        d.findViewById(R.id.tvMyinfoGetVerifyCode).performClick();
        ((EditText) d.findViewById(R.id.etMyinfoVerifyCode)).setText(LoginByVerifyCodeFrgTest.smsCode(host, phone));
        d.findViewById(R.id.tvTitleBarThreeBsdButton).performClick();
        // The change has taken effect once the row shows the new number and the dialog has closed.
        host.runUntil(() -> phone.equals(value(my, 3)) && !d.isShowing());

        Dialog p = edit(host, my, 4);
        ((PasswdEditText) p.findViewById(R.id.petMyinfoPass)).getEtPass().setText("xyz789");
        ((PasswdEditText) p.findViewById(R.id.petMyinfoPassConfrom)).getEtPass().setText("xyz789");
        p.findViewById(R.id.tvTitleBarThreeBsdButton).performClick();
        // A second of app time passes for the password save before the page is left.
        host.run(1000);
        host.back();
        my.findViewById(R.id.clMyinfo).performClick();
        host.runUntil(() -> value(my, 8) != null);
        assertEquals(phone, value(my, 3));
        Map<String, Object> params = new HashMap<>();
        // A password login through the API must answer status 200. It uses the new number,
        // encrypted as the app does, and the new password in Base64, so both changes were stored.
        params.put("account", common.encryptionPhoneNum(phone));
        params.put("passwd", Base64.encodeToString("xyz789".getBytes(), Base64.DEFAULT));
        assertEquals(200, Fixtures.post(host.app, "/user/loginByPass", params, null, null).getInt("status"));
    }

    @Test
    public void aCameraShotIsCroppedRoundAndUploadedAsTheHeadPicture() throws Exception {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app);
        MyActivity my = info(host, u);
        // The first option of the head-picture dialog is the camera.
        edit(host, my, 0).findViewById(R.id.tvBsdOkMydetail).performClick();   // 拍照
        // Waits until the host has recorded an outside request, the capture intent.
        host.runUntil(() -> host.outsideRequest() != null);
        Intent camera = host.outsideRequest();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri out = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Bitmap shot = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.BLUE);
        // An 80 by 60 blue JPEG is written to the external cache dir under the last path segment
        // of the capture Uri, taking the camera's part.
        try (FileOutputStream f = new FileOutputStream(new File(my.getExternalCacheDir(), out.getLastPathSegment()))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 90, f);
        }
        // Answers OK with no data intent, since the picture already sits in the output file.
        host.answer(Activity.RESULT_OK, null);
        CropImageActivity crop = host.waitFor(CropImageActivity.class);
        assertEquals(1, crop.getIntent().getIntExtra("CROPSHATE", 0));
        host.run(500);   // the user looks at the frame: no quick second tap
        crop.findViewById(R.id.ivPicCropYes).performClick();
        host.waitFor(MyActivity.class);
        // Once the crop is accepted, the head picture becomes a circular rounded drawable.
        host.runUntil(() -> my.getIvHeadPic().getDrawable() instanceof RoundedBitmapDrawable);
        assertTrue(((RoundedBitmapDrawable) my.getIvHeadPic().getDrawable()).isCircular());

        // Time passes, then two backs reach home; reopening "me" must show the round head picture
        // again.
        host.run(1000);
        host.back();
        host.back();
        host.home().findViewById(R.id.tvAniBarMessage).performClick();
        MyActivity again = host.waitFor(MyActivity.class);
        host.runUntil(() -> again.getIvHeadPic().getDrawable() instanceof RoundedBitmapDrawable);
    }

    @Test
    public void badInputIsRefusedWithItsMessage() {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app), other = Fixtures.user(host.app);
        MyActivity my = info(host, u);
        // The toast comes at once, with no wait, for an address that has no domain suffix.
        type(host, my, 8, "ming@mail");
        assertEquals("请输入正确的邮箱地址", ShadowToast.getTextOfLatestToast());
        type(host, my, 2, "");
        assertEquals("花样ID不能为空！", ShadowToast.getTextOfLatestToast());
        // Another user's default member ID, "u" plus 100000 plus that user's id, is already taken;
        // this check answers later, hence the polling.
        type(host, my, 2, "u" + (100000 + other.id));
        host.runUntil(() -> "该会员号已被使用！".equals(ShadowToast.getTextOfLatestToast()));
        // A digits-only password is too weak, and letters and digits that differ between the two
        // boxes are a mismatch.
        for (String[] pass : new String[][]{{"123456", "123456", "密码至少要包含字母、数字，且长度6位以上！"}, {"abc123", "abc124", "输入密码不一致！"}}) {
            Dialog p = edit(host, my, 4);
            ((PasswdEditText) p.findViewById(R.id.petMyinfoPass)).getEtPass().setText(pass[0]);
            ((PasswdEditText) p.findViewById(R.id.petMyinfoPassConfrom)).getEtPass().setText(pass[1]);
            p.findViewById(R.id.tvTitleBarThreeBsdButton).performClick();
            assertEquals(pass[2], ShadowToast.getTextOfLatestToast());
        }
        // When asking for a code, the editor refuses the unchanged number, a number starting with
        // 2, and another user's number.
        for (String[] phone : new String[][]{{u.phone, "手机号未改变！"}, {"2" + u.phone.substring(1), "请输入正确的手机号！"}, {other.phone, "手机号已存在！"}}) {
            Dialog d = edit(host, my, 3);
            ((EditText) d.findViewById(R.id.etMyinfoValue)).setText(phone[0]);
            d.findViewById(R.id.tvMyinfoGetVerifyCode).performClick();
            host.runUntil(() -> phone[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        host.back();
        my.findViewById(R.id.clMyinfo).performClick();
        host.runUntil(() -> value(my, 8) != null);
        // None of the refused values was stored: the member ID keeps its default and the email
        // stays empty.
        assertEquals("u" + (100000 + u.id), value(my, 2));
        assertEquals("", value(my, 8));
    }

    @Test
    public void theInfoScreensCountdownLeavesTheSmsLoginCodeButtonFree() {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app);
        MyActivity my = info(host, u);
        Dialog d = edit(host, my, 3);
        ((EditText) d.findViewById(R.id.etMyinfoValue)).setText(Fixtures.freshPhone());
        TextView getCode = d.findViewById(R.id.tvMyinfoGetVerifyCode);
        getCode.performClick();
        // Once a code is asked for, the code button counts down in seconds.
        host.runUntil(() -> getCode.getText().toString().endsWith("秒"));
        // The dialog is closed and the page left while the countdown still runs.
        d.findViewById(R.id.tvTitleBarThreeBsdBack).performClick();
        host.back();
        RecyclerView menu = my.findViewById(R.id.rvMyList);
        host.runUntil(() -> menu.findViewHolderForAdapterPosition(5) != null);
        menu.findViewHolderForAdapterPosition(5).itemView.performClick();   // 退出登录
        ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdOkMydetail).performClick();
        // Confirming the logout finishes MyActivity.
        host.runUntil(my::isFinishing);

        host.home().findViewById(R.id.tvAniBarMessage).performClick();
        LoginActivity login = host.waitFor(LoginActivity.class);
        // Switches the login screen to SMS-code mode; there the code button must not be counting
        // down and must still take taps.
        login.findViewById(R.id.tvLgLoginMode).performClick();
        host.step();
        TextView loginCode = login.findViewById(R.id.tvLgGetVerifyCode);
        assertFalse(loginCode.getText().toString().endsWith("秒"));
        assertTrue(loginCode.isClickable());
    }
}
