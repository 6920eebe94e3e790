/*
 * Tests the text-article screen. It publishes an article whose title and content spans are encoded
 * as semicolon-separated kind|start|end|extra entries and opens it in a fresh host. It then checks
 * that each span kind sits at its offset and that the author and read count are shown. Listening
 * runs through the shadowed speech engine until the label returns to its idle text. Tapping the
 * URL span opens the browser on the link, and the server's read count ends at 1. A second test
 * checks that a plain article shows the pcContent view.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.CustImageSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static com.quaravia.xiuxiu.classifyActivity.Show.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.SpeechEngine.class)
public class ShowContentWriteActivityTest {
    /**
     * Must match the URLSpan value in the published content, since the browser's last loaded URL
     * is compared with it.
     */
    private static final String LINK = "http://www.server.example:8089/upload/userServiceAgreement/privacyPolicy.txt";

    /**
     * Queries the range from at to at + 1 so a span covering that character is found; when several
     * match the last is returned, and when none match it returns null.
     */
    private static <T> T span(Spanned s, int at, Class<T> kind) {
        T[] found = s.getSpans(at, at + 1, kind);
        return found.length == 0 ? null : found[found.length - 1];
    }

    @Test
    public void readsStyledArticleAndListensToIt() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        Fixtures.post(device.app, "/my/setMyInfo", java.util.Map.of("id", author.id, "property", "name", "value", "作者甲"), author.token, null);
        String title = "Title" + System.nanoTime();
        // The offsets follow the content: Italic 0-6, under 7-12, strike 13-19, big 20-23, #
        // 24-25, - 26-27, centre 28-34 and link 35-39, with a newline or space between each.
        int id = Fixtures.publish(device.app, author, 0, title, "Italic under strike big\n#\n-\ncentre\nlink",
                "titlespan", "Typeface.BOLD|0|5",
                "contentspan", "Typeface.ITALIC|0|6;UnderlineSpan|7|12;StrikethroughSpan|13|19;AbsoluteSizeSpan|20|23|30;"
                        + "ImageSpan|24|25|p1.png;ImageSpan|26|27|R.drawable.hbar_border_shape;"
                        + "AlignmentSpan|28|34|ALIGN_CENTER;URLSpan|35|39|" + LINK + ";");
        Fixtures.upload(device.app, author, "dataContent", id, "p1.png", Show.png(0xff3366cc));
        AppHost host = AppHost.start();
        Activity a = Show.open(host, 1, title);
        TextView content = a.findViewById(R.id.tvClassifyDetailContent);
        // Pictures load after the text, so the test waits until the image span at 24 exists before
        // checking the other spans.
        host.runUntil(() -> content.getText() instanceof Spanned && span((Spanned) content.getText(), 24, CustImageSpan.class) != null);

        assertEquals(Typeface.BOLD, span((Spanned) ((TextView) a.findViewById(R.id.tvClassifyTitle)).getText(), 0, StyleSpan.class).getStyle());
        Spanned s = (Spanned) content.getText();
        assertEquals(Typeface.ITALIC, span(s, 0, StyleSpan.class).getStyle());
        assertTrue(span(s, 7, UnderlineSpan.class) != null && span(s, 13, StrikethroughSpan.class) != null);
        assertEquals(30, span(s, 20, AbsoluteSizeSpan.class).getSize());
        // The span with a resource-style source keeps that string verbatim as its source.
        assertEquals("R.drawable.hbar_border_shape", span(s, 26, CustImageSpan.class).getSource());
        assertEquals(Layout.Alignment.ALIGN_CENTER, span(s, 28, AlignmentSpan.class).getAlignment());
        assertEquals("作者甲", text(a, R.id.tvClassifyDetaiAuthor));
        assertEquals("2026-12-01 10:00:00", text(a, R.id.tvClassifyDetailDate));
        // This opening is the first read, so the count shows 1.
        assertEquals("1", text(a, R.id.tvClassDetailReadV));

        // listening: the engine writes the article to a file and the player plays it to the end
        TextView play = a.findViewById(R.id.tvPlay);
        play.performClick();
        // One step is enough for the label to switch to its playing text and for the stop control
        // to show.
        host.step();
        assertEquals("播放中", play.getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivStop).getVisibility());
        // Playback has ended once the label returns to its idle text.
        host.runUntil(() -> play.getText().toString().equals("听文章"));

        // The click handler of the URL span at offset 35 is called directly, not through a touch.
        span(s, 35, ClickableSpan.class).onClick(content);
        WebView page = host.waitFor(BrowserActivity.class).findViewById(R.id.wvBrowser);
        assertEquals(LINK, shadowOf(page).getLastLoadedUrl());

        // the server counted the reading
        assertEquals(1, Show.counts(device, id).optInt("readcnt"));
    }

    @Test
    public void textOnlyArticleOffersReadingAloud() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String title = "Plain" + System.nanoTime();
        Fixtures.publish(device.app, author, 0, title, "Only words here.");
        AppHost host = AppHost.start();
        Activity a = Show.open(host, 1, title);
        // Waits for the plain content to arrive, then runs 200 ms more before checking the
        // visibility.
        host.runUntil(() -> text(a, R.id.tvClassifyDetailContent).equals("Only words here."));
        host.run(200);
        assertEquals(View.VISIBLE, a.findViewById(R.id.pcContent).getVisibility());
    }
}
