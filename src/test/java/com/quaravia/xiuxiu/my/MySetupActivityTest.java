/*
 * Tests the setup screen opened from the home tool bar: the present-style page, the cache row, the
 * advice form, and the about page with its agreements and version download. The present helper
 * opens row 0, clicks the given radio buttons and confirms. A style change restarts the app
 * through the splash screen. A colour-mode change alone repaints the open home screen in place.
 * The download test restarts the backend so that it serves a newer version.
 */
package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Backend;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.BrowserActivity;
import com.quaravia.xiuxiu.outViewPager.OutActivity;
import com.quaravia.xiuxiu.splashActivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MySetupActivityTest {
    /** From the home tool bar's setup button, the setup list. */
    private static MySetupActivity setup(AppHost host) {
        host.top().findViewById(R.id.tvAniBarSetup).performClick();
        MySetupActivity setup = host.waitFor(MySetupActivity.class);
        // One step lets the list lay out, so that row can find its holders.
        host.step();
        return setup;
    }

    /** The present style page of the setup screen: the choices ticked, then "OK". */
    private static MySetupActivity present(AppHost host, int... choices) {
        MySetupActivity setup = setup(host);
        row(setup, 0).performClick();
        host.step();
        for (int choice : choices) setup.findViewById(choice).performClick();
        setup.findViewById(R.id.tvTitleBarButtonThree).performClick();
        return setup;
    }

    private static View row(MySetupActivity setup, int pos) {
        // Only bound rows are found; for an unbound position the holder is null and the call fails
        // with a NullPointerException.
        return ((RecyclerView) setup.findViewById(R.id.rvMySetupList)).findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(MySetupActivity setup, int id) {
        return ((TextView) setup.findViewById(id)).getText().toString();
    }

    @Test
    public void presentStyleAndColourModeAreSavedAndTheAppRestartsInTheNewStyle() {
        AppHost host = AppHost.start();
        present(host, R.id.rbPresentStyleMulti, R.id.rbColorModeLight);
        // The style change goes back through the splash screen to the home screen.
        host.waitFor(SplashActivity.class);
        OutActivity out = host.waitFor(OutActivity.class);
        // Both choices are stored: style 1 in the splash_pref preferences and colour mode 1 in
        // App.
        assertEquals(1, host.app.getSharedPreferences("splash_pref", 0).getInt("presentStyle", -1));
        assertEquals(1, ((App) host.app).getPresentColorMode());
        // In the new style, home shows the flOut frame instead of the containerVp pager.
        assertEquals(View.GONE, out.findViewById(R.id.containerVp).getVisibility());
        assertEquals(View.VISIBLE, out.findViewById(R.id.flOut).getVisibility());
    }

    /** The colour mode is saved and every open screen (home, its main and classify pages) repaints at once, also back to the style's theme. */
    @Test
    public void aColourModeChangeAloneIsSavedAndRepaintsEveryOpenScreenWithoutARestart() {
        AppHost host = AppHost.start();
        OutActivity home = (OutActivity) host.top();
        // Waits for the classify page and the style's header picture before any colour is read.
        host.runUntil(() -> home.findViewById(R.id.tvClassifyTitle) != null
                && ((ImageView) home.findViewById(R.id.ivClassifyUp)).getDrawable() != null);   // the style's header picture
        TextView mainTitle = home.findViewById(R.id.ivMainItemTitle), classifyTitle = home.findViewById(R.id.tvClassifyTitle);
        assertEquals(Color.WHITE, classifyTitle.getCurrentTextColor());
        MySetupActivity setup = present(host, R.id.rbColorModeLight);
        host.run(1000);
        // With only the colour changed, setup finishes and the same home instance stays on top, so
        // no restart took place.
        assertTrue(setup.isFinishing());
        assertEquals(home, host.top());
        assertEquals(1, host.app.getSharedPreferences("splash_pref", 0).getInt("presentColorMode", -1));
        assertEquals(1, ((App) host.app).getPresentColorMode());
        // Light mode retints the search icon, the main title and the classify title in place.
        assertEquals(ContextCompat.getColor(host.app, R.color.colorDarkLittleGray),
                ((ImageView) home.findViewById(R.id.tvAnibarSearch)).getImageTintList().getDefaultColor());
        assertEquals(ContextCompat.getColor(host.app, R.color.colorDarkGray), mainTitle.getCurrentTextColor());
        assertEquals(Color.BLACK, classifyTitle.getCurrentTextColor());

        present(host, R.id.rbColorModeDefault);
        host.run(1000);
        assertEquals(0, ((App) host.app).getPresentColorMode());
        // Default mode brings back the style's theme: a background on rlOut, a white container and
        // a white classify title.
        assertNotNull(home.findViewById(R.id.rlOut).getBackground());
        assertEquals(Color.WHITE, ((ColorDrawable) home.findViewById(R.id.container).getBackground()).getColor());
        assertEquals(Color.WHITE, classifyTitle.getCurrentTextColor());
    }

    @Test
    public void cacheSizeIsShownAndClearingEmptiesIt() throws Exception {
        AppHost host = AppHost.start();
        // 4096 bytes in the cache dir make the shown size something other than 0K.
        Files.write(new File(host.app.getCacheDir(), "picture.cache").toPath(), new byte[4096]);
        MySetupActivity setup = setup(host);
        TextView value = row(setup, 1).findViewById(R.id.tvMyInfoItemV);
        assertNotEquals("0K", value.getText().toString());
        // One tap clears the cache; the row then shows 0K and the dir holds no files.
        row(setup, 1).performClick();
        host.step();
        assertEquals("0K", ((TextView) row(setup, 1).findViewById(R.id.tvMyInfoItemV)).getText().toString());
        assertEquals(0, host.app.getCacheDir().list().length);
    }

    @Test
    public void adviceNeedsTitleAndTextAndIsSent() {
        AppHost host = AppHost.start();
        MySetupActivity setup = setup(host);
        row(setup, 2).performClick();
        host.step();
        EditText title = setup.findViewById(R.id.etAdviseTitle), content = setup.findViewById(R.id.etAdviseContent);
        title.setText("页面");
        setup.findViewById(R.id.tvTitleBarButtonThree).performClick();
        // A title alone is refused, and below, text alone is refused with the same toast.
        assertEquals("请输入标题和内容!", ShadowToast.getTextOfLatestToast());
        title.setText("");
        content.setText("希望加上夜间模式的定时切换");
        setup.findViewById(R.id.tvTitleBarButtonThree).performClick();
        assertEquals("请输入标题和内容!", ShadowToast.getTextOfLatestToast());
        title.setText("页面");
        ((EditText) setup.findViewById(R.id.etAdviseContact)).setText("13800000000");
        // With title, text and a contact filled in, sending closes the form back to the setup list
        // and shows the thanks toast.
        setup.findViewById(R.id.tvTitleBarButtonThree).performClick();
        host.runUntil(() -> setup.findViewById(R.id.rvMySetupList) != null);
        assertEquals("非常感谢您的宝贵意见！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutShowsTheVersionAsLatestAndOpensTheAgreements() {
        AppHost host = AppHost.start();
        MySetupActivity setup = setup(host);
        row(setup, 3).performClick();
        host.step();
        // The installed version shows at once, while the latest-version check answers later, hence
        // the polling.
        assertEquals("V1.0.01", text(setup, R.id.tvVerValue));
        host.runUntil(() -> "（已是最新）".equals(text(setup, R.id.tvVerIsLast)));
        setup.findViewById(R.id.tvVerIsLast).performClick();   // nothing to download
        host.step();
        assertEquals("（已是最新）", text(setup, R.id.tvVerIsLast));
        // No progress bar shows, since nothing downloads.
        assertEquals(View.INVISIBLE, setup.findViewById(R.id.proBar).getVisibility());

        setup.findViewById(R.id.tvUserServiceAgreement).performClick();
        BrowserActivity browser = host.waitFor(BrowserActivity.class);
        assertEquals("服务协议", ((TextView) browser.findViewById(R.id.tvBrowserTitle)).getText().toString());
        // The service agreement opens in a browser screen titled 服务协议 whose WebView loads the
        // agreement text from the backend.
        assertTrue(shadowOf((WebView) browser.findViewById(R.id.wvBrowser)).getLastLoadedUrl()
                .startsWith("http://www.server.example:8089/upload/userServiceAgreement/userServiceAgreement.txt"));
        host.back();
        // Back returns to the setup screen, and its privacy link opens the browser again.
        host.waitFor(MySetupActivity.class).findViewById(R.id.tvPrivacyPolicy).performClick();
        browser = host.waitFor(BrowserActivity.class);
        assertEquals("隐私政策", ((TextView) browser.findViewById(R.id.tvBrowserTitle)).getText().toString());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void aboutOffersAnotherVersionAndDownloadsIt() throws Exception {
        Backend.stop();
        // The backend restarts and reports V1.0.02, which differs from the installed V1.0.01, so
        // the about page offers an update in blue.
        Backend.start("version=V1.0.02");
        try {
            AppHost host = AppHost.start();
            MySetupActivity setup = setup(host);
            row(setup, 3).performClick();
            host.runUntil(() -> "（更新）".equals(text(setup, R.id.tvVerIsLast)));
            assertEquals(Color.BLUE, ((TextView) setup.findViewById(R.id.tvVerIsLast)).getCurrentTextColor());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);   // no storage: only the message
            setup.findViewById(R.id.tvVerIsLast).performClick();
            assertEquals("没有安装SD卡", ShadowToast.getTextOfLatestToast());
            // With no storage the label reads 下载失败, and the toast gives the reason.
            assertEquals("下载失败", text(setup, R.id.tvVerIsLast));
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            setup.findViewById(R.id.tvVerIsLast).performClick();
            // With storage back, the tap starts the download at once; polling then waits for 下载完成
            // and a hidden progress bar.
            assertEquals("正在下载", text(setup, R.id.tvVerIsLast));
            host.runUntil(() -> "下载完成".equals(text(setup, R.id.tvVerIsLast)));
            assertEquals(View.INVISIBLE, setup.findViewById(R.id.proBar).getVisibility());
            try (InputStream served = new URL("http://www.server.example:8089/download/apk/app-release.apk").openStream()) {
                // The apk saved in the external cache must match the served file byte for byte.
                assertArrayEquals(served.readAllBytes(),
                        Files.readAllBytes(new File(host.app.getExternalCacheDir(), "app-release.apk").toPath()));
            }
        } finally {
            // The backend is stopped whether the test passes or fails.
            Backend.stop();
        }
    }
}
