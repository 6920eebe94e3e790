/*
 * Robolectric tests of the start-up path: the splash picture, the privacy agreement dialog, the
 * storage permission screen, the check of a saved login's token, and starting without a server.
 * Each test launches the splash through AppHost and follows where it leads. Agreeing, with
 * permissions granted, goes to home. Disagreeing, denying storage or having no backend finishes
 * the splash. State carried between launches is checked through SaveContent and UpdateAccountId.
 */
package com.quaravia.xiuxiu.splashActivity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Backend;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.SaveContent;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    /**
     * Both permissions are requested together in this order, which the array comparisons depend
     * on.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Test
    public void firstStartShowsPictureAsksAgreementAndPermissionsThenGoesHome() {
        AppHost host = AppHost.device();
        SplashActivity splash = (SplashActivity) host.launch();
        host.runUntil(() -> AppHost.privacyDialog() != null);
        Dialog privacy = AppHost.privacyDialog();
        ImageView ivSplash = splash.findViewById(R.id.ivSplash);
        host.runUntil(() -> ivSplash.getDrawable() != null);
        // Before the user agrees, the server's current policy version "1" is already in
        // common.paramMap.
        assertEquals("1", common.paramMap.get("privacyPolicyVer"));

        privacy.findViewById(R.id.tvAgree).performClick();
        host.waitFor(OutActivity.class);
        // The first start opens home with presentStyle 2.
        assertEquals(2, host.top().getIntent().getIntExtra("presentStyle", -1));
        // The agreed policy version is saved, so a later start can compare it with the server's.
        assertEquals(1, SaveContent.readInt(host.app, "privacyPolicyVer"));

        // agreed to this version: the next start asks nothing and goes home
        OutActivity first = (OutActivity) host.top();
        host.launch();
        host.runUntil(() -> host.top() instanceof OutActivity && host.top() != first);
        // The latest dialog is still the first privacy dialog, so the second start showed none.
        assertSame(privacy, ShadowDialog.getLatestDialog());
    }

    @Test
    public void permissionScreenGoesOnWhenAllowedAndClosesTheAppWhenStorageIsDenied() {
        AppHost host = AppHost.device();
        // With storage denied, agreeing leads to the permission screen instead of home.
        shadowOf(host.app).denyPermissions(STORAGE);
        host.launch();
        host.runUntil(() -> AppHost.privacyDialog() != null);
        AppHost.privacyDialog().findViewById(R.id.tvAgree).performClick();
        host.waitFor(RequestPemssionAty.class);
        assertArrayEquals(STORAGE, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions);
        // Granting both permissions continues on to home.
        host.answerPermissions(true);
        host.waitFor(OutActivity.class);

        // the user turns storage off in the phone's settings; the next start asks again
        shadowOf(host.app).denyPermissions(STORAGE);
        Activity home = host.top();
        SplashActivity splash = (SplashActivity) host.launch();
        host.waitFor(RequestPemssionAty.class);
        host.answerPermissions(false);
        // Denying finishes the splash.
        host.runUntil(splash::isFinishing);
        host.run(1000);
        // The toast says permissions must be turned on by hand to go on using the app.
        assertEquals("需要手工打开权限，才能继续使用！", ShadowToast.getTextOfLatestToast());
        // The earlier home screen is still on top, so no new home was opened.
        assertSame(home, host.top());
    }

    @Test
    public void storageDeniedBeforeIsAskedForAgainBothPermissionsTogether() {
        AppHost host = AppHost.device();
        shadowOf(host.app).denyPermissions(STORAGE);
        for (String permission : STORAGE)   // denied once before, and the phone still lets the app ask
            shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        host.launch();
        host.runUntil(() -> AppHost.privacyDialog() != null);
        AppHost.privacyDialog().findViewById(R.id.tvAgree).performClick();
        host.waitFor(RequestPemssionAty.class);
        assertArrayEquals(STORAGE, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(false);
        // After a denial the same pair is requested again, and a grant then goes on to home.
        assertArrayEquals(STORAGE, shadowOf(host.top()).getLastRequestedPermission().requestedPermissions);
        host.answerPermissions(true);
        host.waitFor(OutActivity.class);
    }

    @Test
    public void disagreeClosesTheApp() {
        AppHost host = AppHost.device();
        SplashActivity splash = (SplashActivity) host.launch();
        host.runUntil(() -> AppHost.privacyDialog() != null);
        AppHost.privacyDialog().findViewById(R.id.tvDisagree).performClick();
        host.run(1000);
        // Disagreeing finishes the splash and opens no other screen.
        assertTrue(splash.isFinishing());
        assertSame(splash, host.top());
        // "privacyPolicyShowed" stays 0, so the agreement is asked again on the next start.
        assertEquals(0, SaveContent.readInt(host.app, "privacyPolicyShowed"));
    }

    @Test
    public void savedLoginIsKeptWhileItsTokenIsValidAndClearedOnceItIsNot() {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app);
        Fixtures.saveLogin(host.app, u);
        host.home();
        // With a valid token the saved account id is kept.
        assertEquals(u.id, UpdateAccountId.readAccountId(host.app));

        // the user logs out on another phone: the token no longer holds
        Map<String, Object> params = new HashMap<>();
        params.put("devSign", "other phone");
        params.put("publisherId", u.id);
        params.put("token", u.token);
        // Logging out under a different devSign with the user's token invalidates that token.
        Fixtures.post(host.app, "/user/publisherLogout", params, u.token, null);
        host.home();
        // -1 shows that the next start cleared the saved login.
        assertEquals(-1, UpdateAccountId.readAccountId(host.app));
    }

    @Test
    public void withoutTheServerShowsTheDisconnectPictureAndCloses() {
        AppHost host = AppHost.device();
        // The backend is stopped before launch, so the splash cannot reach the server.
        Backend.stop();
        SplashActivity splash = (SplashActivity) host.launch();
        host.runUntil(splash::isFinishing);
        ImageView ivSplash = splash.findViewById(R.id.ivSplash);
        assertNotNull(ivSplash.getDrawable());
        // The picture shown is the disconnect drawable.
        assertEquals(R.drawable.disconnect, shadowOf(ivSplash.getDrawable()).getCreatedFromResId());
        // The finishing splash opens nothing else, so it stays on top.
        assertSame(splash, host.top());
    }
}
