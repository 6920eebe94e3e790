/*
 * Tests video playback on the video-detail screen. It publishes a video article with 50,000 bytes
 * of content and a cover, and registers media info under the proxy address built for that content.
 * It waits for buffering to end and checks that the seek bar's maximum equals the 5000 ms
 * duration. Pausing must freeze progress and playing must switch the icon back, and a seek to four
 * fifths must run on to the end, where the play icon shows again.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowContentVideoActivityTest {
    /**
     * Returns the resource id the play control's drawable was created from, so the play and pause
     * icons can be compared by id.
     */
    private static int icon(View page) {
        return shadowOf(((ImageView) page.findViewById(R.id.ivClassifyDetailPlay)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsThroughTheCacheProxyPausesAndSeeks() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String title = "Film" + System.nanoTime();
        byte[] film = new byte[50000];
        // Fills a non-zero byte pattern, wrapping on the cast: i = 37 gives 259, which is stored
        // as 3.
        for (int i = 0; i < film.length; i++) film[i] = (byte) (i * 7);
        int id = Fixtures.publish(device.app, author, 3, title, "v.mp4", "datapic", "cover.png");
        Fixtures.upload(device.app, author, "dataContent", id, "v.mp4", film);
        Fixtures.upload(device.app, author, "dataCoverPic", id, "cover.png", Show.png(0xff888800));
        // the player knows the film only under the proxy's address
        String proxied = App.getProxy(device.app).getProxyUrl(HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/dataContent/"
                + id + "/v.mp4" + HttpURLConnectionUtil.getdTokenParmStr());
        // Registers 5000 ms of duration and a 300 ms preparation delay; the shadow player only
        // knows sources registered under this exact string.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(proxied), new ShadowMediaPlayer.MediaInfo(5000, 300));
        device.home();
        Activity a = Show.open(device, 4, title);
        RecyclerView list = a.findViewById(R.id.rvShowContentVideo);
        device.runUntil(() -> list.getChildCount() > 0);
        View page = list.getChildAt(0);
        device.showSurfaces();
        assertEquals(View.VISIBLE, page.findViewById(R.id.pgbClassifyDetail).getVisibility());   // buffering
        SeekBar seek = page.findViewById(R.id.skbClassifyDetail);
        // Waits for the progress bar to go and for progress to advance, which shows playback
        // started.
        device.runUntil(() -> page.findViewById(R.id.pgbClassifyDetail).getVisibility() == View.GONE && seek.getProgress() > 0);
        assertEquals(5000, seek.getMax());

        page.findViewById(R.id.svClassifyDetailPlay).performClick();   // the control shows
        page.findViewById(R.id.ivClassifyDetailPlay).performClick();   // pause
        assertEquals(R.drawable.videoplay, icon(page));
        // Progress is sampled and then checked unchanged after 600 ms of running, which proves the
        // pause held.
        int at = seek.getProgress();
        device.run(600);
        assertEquals(at, seek.getProgress());
        page.findViewById(R.id.ivClassifyDetailPlay).performClick();   // play on
        assertEquals(R.drawable.videopause, icon(page));

        // The last argument is four fifths of the bar's width, so on a 5000 maximum the target
        // lands near 4000.
        Show.swipe(device, seek, 5, seek.getWidth() * 4 / 5);
        device.runUntil(() -> seek.getProgress() >= 4000);
        // The remaining stretch plays out, after which the control is visible again with the play
        // icon.
        device.runUntil(() -> page.findViewById(R.id.ivClassifyDetailPlay).getVisibility() == View.VISIBLE && icon(page) == R.drawable.videoplay);
    }
}
