/*
 * Robolectric tests of the home activity: the tool bar buttons, the version update dialog and the
 * three present styles. The update tests restart the backend with chosen version settings and stop
 * it in finally. The style tests write "presentStyle" to the "splash_pref" preferences before
 * opening home. Style 0 shows tabs over four classify pages. Style 1 swaps a classify fragment for
 * the home fragment in one container. The style that AppHost.start gives pages the home fragment
 * followed by four classifies. Shared helpers find the update dialog by its download view and
 * check that back needs two presses to exit.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Backend;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.SaveContent;
import com.quaravia.xiuxiu.my.MySetupActivity;
import com.quaravia.xiuxiu.searchView.Search2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class OutActivityTest {
    /** Starts the app in a present style, saved as the setup screen saves it. */
    private static OutActivity home(AppHost host, int presentStyle) {
        // commit() writes synchronously, so the style is stored before home starts and reads it.
        host.app.getSharedPreferences("splash_pref", Context.MODE_PRIVATE).edit()
                .putInt("presentStyle", presentStyle).commit();
        return host.home();
    }

    /** The update dialog while it shows, else null. */
    private static Dialog versionDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may be some other dialog, or one already dismissed. It counts only
        // while it shows and holds the download view.
        return d != null && d.isShowing() && d.findViewById(R.id.tvDownload) != null ? d : null;
    }

    /** Back on the home page shows a hint first; a second press at once exits (no new hint). */
    private static void backTwiceExits(AppHost host) {
        host.back();
        // The hint says that pressing once more will exit the app.
        assertEquals("再按一次将退出程序", ShadowToast.getTextOfLatestToast());
        int hints = ShadowToast.shownToastCount();
        host.back();
        // An unchanged toast count shows that the second press raised no new hint.
        assertEquals(hints, ShadowToast.shownToastCount());
    }

    @Test
    public void toolBarGoesHomeAndOpensSearchAndSetup() {
        AppHost host = AppHost.start();
        OutActivity out = (OutActivity) host.top();
        ViewPager pager = out.findViewById(R.id.containerVp);
        pager.setCurrentItem(3);   // the user swipes to the music page
        // The home button returns the pager to page 0 from any page.
        out.findViewById(R.id.tvAniBarHomePage).performClick();
        assertEquals(0, pager.getCurrentItem());

        pager.setCurrentItem(1);
        out.findViewById(R.id.tvAnibarSearch).performClick();
        // The -2 default tells a missing extra apart from the classify id the search screen should
        // get.
        assertEquals(0, host.waitFor(Search2Activity.class).getIntent().getIntExtra("classifyId", -2));
        host.back();   // (home closed behind the new screen after its signature check: start again)
        // host.home() starts the app again, so the setup button is on a fresh home screen.
        host.home().findViewById(R.id.tvAniBarSetup).performClick();
        host.waitFor(MySetupActivity.class);
    }

    @Test
    public void anotherVersionIsOfferedAndItsPackageDownloadsWithProgress() throws Exception {
        Backend.stop();
        // The backend now reports version V1.0.02, which makes the app offer an update.
        Backend.start("version=V1.0.02");
        try {
            AppHost host = AppHost.start();
            host.runUntil(() -> versionDialog() != null);
            Dialog dialog = versionDialog();
            TextView tvDownload = dialog.findViewById(R.id.tvDownload);
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);   // no storage: only the message
            tvDownload.performClick();
            // With storage unmounted the tap only shows the "no SD card installed" toast and the
            // label turns to "download failed".
            assertEquals("没有安装SD卡", ShadowToast.getTextOfLatestToast());
            assertEquals("下载失败", tvDownload.getText().toString());
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
            // The pause lets the failed attempt finish before the retry with storage mounted.
            host.run(600);
            tvDownload.performClick();
            // The label changes to "download complete" once the file is saved.
            host.runUntil(() -> "下载完成".contentEquals(tvDownload.getText()));
            assertEquals(100, ((ProgressBar) dialog.findViewById(R.id.proBar)).getProgress());
            try (InputStream served = new URL("http://www.server.example:8089/download/apk/app-release.apk").openStream()) {
                // The bytes served by the backend must equal the file saved in the external cache
                // directory.
                assertArrayEquals(served.readAllBytes(),
                        Files.readAllBytes(new File(host.app.getExternalCacheDir(), "app-release.apk").toPath()));
            }

            dialog.findViewById(R.id.tvBack).performClick();   // "later": not offered again
            assertFalse(dialog.isShowing());
            host.home();
            host.run(1500);
            // The same dialog is still the latest after a restart and 1.5 s, so no new update
            // dialog was created.
            assertSame(dialog, ShadowDialog.getLatestDialog());
        } finally {
            Backend.stop();
        }
    }

    @Test
    public void aMandatoryUpdateCannotBeDismissed() {
        Backend.stop();
        // "mustupdate=1" marks the update as mandatory.
        Backend.start("version=V1.0.02", "mustupdate=1");
        try {
            AppHost host = AppHost.start();
            host.runUntil(() -> versionDialog() != null);
            Dialog dialog = versionDialog();
            // Back is ignored on a mandatory dialog.
            dialog.onBackPressed();
            assertTrue(dialog.isShowing());
            dialog.findViewById(R.id.tvBack).performClick();   // leaves the app, offered again next time
            // "versionShowed" is not saved, so the next start offers the update again.
            assertNull(SaveContent.read(host.app, "versionShowed"));
            host.home();
            // Only a new dialog instance counts, not the one from the first start.
            host.runUntil(() -> versionDialog() != null && versionDialog() != dialog);
        } finally {
            Backend.stop();
        }
    }

    @Test
    public void singleSheetTabsFourClassifyPagesAndBackExitsOnTheSecondPress() {
        AppHost host = AppHost.device();
        OutActivity out = home(host, 0);
        TabLayout tabs = out.findViewById(R.id.vvTabOut);
        ViewPager pager = out.findViewById(R.id.containerVp);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        // Style 0 pages only the four classifies, with no home page.
        assertEquals(4, pager.getAdapter().getCount());
        tabs.getTabAt(2).select();
        // Selecting a tab moves the pager after one step of the main looper.
        host.step();
        assertEquals(2, pager.getCurrentItem());
        // instantiateItem returns the fragment already made for position 2, whose title reads
        // "music".
        ClassifyFragment music = (ClassifyFragment) pager.getAdapter().instantiateItem(pager, 2);
        assertEquals("音乐", ((TextView) music.getView().findViewById(R.id.tvClassifyTitle)).getText().toString());
        backTwiceExits(host);
    }

    @Test
    public void multiSheetOpensAClassifyOverHomeAndBackReturnsThere() {
        AppHost host = AppHost.device();
        OutActivity out = home(host, 1);
        FragmentManager fm = out.getSupportFragmentManager();
        // Style 1 hides the pager and shows the sheets in the flOut container.
        assertEquals(View.GONE, out.findViewById(R.id.containerVp).getVisibility());
        assertTrue(fm.findFragmentById(R.id.flOut) instanceof MainFragment);
        out.findViewById(R.id.ivMainItemPic).performClick();
        host.step();
        // The pictures entry puts classify 2 in place of the home fragment.
        assertEquals(2, ((ClassifyFragment) fm.findFragmentById(R.id.flOut)).getClassifyId());
        // Back brings the home fragment back rather than leaving the app.
        host.back();
        assertTrue(fm.findFragmentById(R.id.flOut) instanceof MainFragment);
        backTwiceExits(host);
    }

    @Test
    public void scrollSheetPagesHomeThenTheClassifiesAndBackReturnsHomeFirst() {
        AppHost host = AppHost.start();
        OutActivity out = (OutActivity) host.top();
        ViewPager pager = out.findViewById(R.id.containerVp);
        PagerAdapter pages = pager.getAdapter();
        // The home page plus four classify pages.
        assertEquals(5, pages.getCount());
        assertTrue(pages.instantiateItem(pager, 0) instanceof MainFragment);
        out.findViewById(R.id.ivMainItemVideo).performClick();
        // The video entry jumps to the last page, which holds classify 4.
        assertEquals(4, pager.getCurrentItem());
        assertEquals(4, ((ClassifyFragment) pages.instantiateItem(pager, 4)).getClassifyId());
        host.back();
        // Back first returns to the home page; only there does the two-press exit apply.
        assertEquals(0, pager.getCurrentItem());
        backTwiceExits(host);
    }
}
