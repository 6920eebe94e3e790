/*
 * Launches a fresh device, waits for the privacy dialog on the splash screen and clicks each of
 * its three links. For each link it checks the browser screen's title and that the loaded URL lies
 * under the server's user-agreement folder. It then goes back to the splash screen, where the
 * dialog must still be waiting for an answer.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.splashActivity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {
    @Test
    public void privacyDialogLinksOpenTheServersTexts() {
        AppHost host = AppHost.device();
        host.launch();
        host.runUntil(() -> AppHost.privacyDialog() != null);
        TextView tvContent = AppHost.privacyDialog().findViewById(R.id.tvContent);
        Spanned content = (Spanned) tvContent.getText();
        // Each pair holds the link as it appears in the dialog text, with its bracket marks, and
        // the title the browser screen should then show.
        String[][] links = {{"《服务协议》", "服务协议"}, {"《隐私政策》", "隐私政策"}, {"《权限说明》", "权限说明"}};
        for (String[] link : links) {
            int at = content.toString().indexOf(link[0]);
            // The first ClickableSpan covering the link's text is clicked by calling onClick with
            // the text view, which is what a tap on it would do.
            content.getSpans(at, at + link[0].length(), ClickableSpan.class)[0].onClick(tvContent);
            BrowserActivity browser = host.waitFor(BrowserActivity.class);
            assertEquals(link[1], ((TextView) browser.findViewById(R.id.tvBrowserTitle)).getText().toString());
            String url = shadowOf((WebView) browser.findViewById(R.id.wvBrowser)).getLastLoadedUrl();
            assertTrue(url, url.startsWith("http://www.server.example:8089/upload/userServiceAgreement/"));
            browser.findViewById(R.id.tvBrowserBack).performClick();
            // Back must return to SplashActivity before the next link, so every round starts from
            // the same dialog.
            host.waitFor(SplashActivity.class);
        }
        assertNotNull(AppHost.privacyDialog());   // still to be answered
    }
}
