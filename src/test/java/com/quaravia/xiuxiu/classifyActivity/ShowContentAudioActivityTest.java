/*
 * Publishes two audio items by one fresh author and registers every uploaded file with
 * ShadowMediaPlayer under the URL the app plays it from. It opens the two-file item from the home
 * screen and works the first page's controls: pause, seek, skip between sounds, loop, mute, a
 * volume key, and auto-play onto the next item. Progress is read from the counter text ("1/2"
 * means the first of two sounds) and from the seek bar. The class config adds the
 * AppHost.AudioEffects shadow.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.AudioEffects.class)
public class ShowContentAudioActivityTest {
    /** An audio item: each file uploaded, and known to the player as a sound of this length. */
    private static void audio(AppHost device, Fixtures.User author, String title, int millis, String... files) {
        // Classification 2 is audio; the content is the file names joined by semicolons, for
        // example "s1.mp3;s2.mp3".
        int id = Fixtures.publish(device.app, author, 2, title, String.join(";", files));
        for (String f : files) {
            Fixtures.upload(device.app, author, "dataContent", id, f, new byte[]{1, 2, 3});
            // The registered source must match the app's URL exactly: the audio root, then
            // /dataContent/, the id, the file name and the token parameter string. MediaInfo gives
            // each sound a length of millis and a 100 ms preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/dataContent/"
                    + id + "/" + f + HttpURLConnectionUtil.getdTokenParmStr()), new ShadowMediaPlayer.MediaInfo(millis, 100));
        }
    }

    private static String text(View page, int id) {
        return ((android.widget.TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Returns the resource id the shown drawable was created from, so the play/pause state can be
     * compared with R.drawable values.
     */
    private static int icon(View page, int id) {
        return shadowOf(((ImageView) page.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playsPausesSeeksSkipsLoopsSetsVolumeAndPlaysOn() {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String title = "Song" + System.nanoTime();
        // A one-file, two-second item, so when auto-play reaches it its counter reads 1/1.
        audio(device, author, "Next" + title, 2000, "n1.mp3");
        audio(device, author, title, 3000, "s1.mp3", "s2.mp3");
        AudioManager audio = (AudioManager) device.app.getSystemService(Context.AUDIO_SERVICE);
        // Volume 5 makes the mute (0), the restore (5) and the key press (4) each give a
        // different, checkable value.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        device.home();
        Activity a = Show.open(device, 3, title);
        RecyclerView list = a.findViewById(R.id.rvShowContentAudio);
        device.runUntil(() -> list.getChildCount() > 0 && text(list.getChildAt(0), R.id.tvClassifyDetailCnt).equals("1/2"));
        View page = list.getChildAt(0);
        SeekBar seek = page.findViewById(R.id.skbClassifyDetail);
        // The seek bar's maximum is the 3000 ms length registered for the item's sounds.
        assertEquals(3000, seek.getMax());
        assertNotEquals("需要打开录音权限！", ShadowToast.getTextOfLatestToast());   // the visualizer got the microphone

        page.findViewById(R.id.ivClassifyDetailPlay).performClick();   // pause
        assertEquals(R.drawable.soundplay, icon(page, R.id.ivClassifyDetailPlay));
        int at = seek.getProgress();
        device.run(600);
        // With playback paused, 600 ms of running leaves the progress exactly where it was.
        assertEquals(at, seek.getProgress());
        page.findViewById(R.id.ivClassifyDetailPlay).performClick();   // play on
        assertEquals(R.drawable.soundpause, icon(page, R.id.ivClassifyDetailPlay));

        // The drag runs from x=5 to two thirds of the bar's width; with a maximum of 3000, two
        // thirds is about 2000, hence the wait for progress of at least 2000.
        Show.swipe(device, seek, 5, seek.getWidth() * 2 / 3);   // dragged to two thirds
        device.runUntil(() -> seek.getProgress() >= 2000 && text(page, R.id.tvClassifyDetailDuration).equals("00:00:00"));

        // End goes from the first sound to the second, Last steps back, End goes forward again and
        // Begin returns to the first; each step is confirmed by the counter.
        page.findViewById(R.id.ivClassifyDetailEnd).performClick();
        device.runUntil(() -> text(page, R.id.tvClassifyDetailCnt).equals("2/2"));
        page.findViewById(R.id.ivClassifyDetailLast).performClick();
        device.runUntil(() -> text(page, R.id.tvClassifyDetailCnt).equals("1/2"));
        page.findViewById(R.id.ivClassifyDetailEnd).performClick();
        device.runUntil(() -> text(page, R.id.tvClassifyDetailCnt).equals("2/2"));
        page.findViewById(R.id.ivClassifyDetailBegin).performClick();
        device.runUntil(() -> text(page, R.id.tvClassifyDetailCnt).equals("1/2"));

        page.findViewById(R.id.cbClassifyDetailRound).performClick();
        assertEquals("开启循环播放", ShadowToast.getTextOfLatestToast());
        // 4000 ms runs past the 3000 ms sound; the counter staying at 1/2 rather than moving to
        // 2/2 shows that the first sound restarted.
        device.run(4000);   // past the end of the first sound: it starts over
        assertEquals("1/2", text(page, R.id.tvClassifyDetailCnt));
        // Looping is turned off again so it cannot hold the player on one sound in the auto-play
        // step.
        page.findViewById(R.id.cbClassifyDetailRound).performClick();

        page.findViewById(R.id.ivClassifyDetailVol).performClick();   // mute
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        page.findViewById(R.id.ivClassifyDetailVol).performClick();   // sound again
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // onKeyDown is called directly on the activity; one press lowers the music stream by one
        // step, from 5 to 4.
        a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // with auto-play on, the end of the last sound moves on to the next item, which plays
        a.findViewById(R.id.cbShowContentAuto).performClick();
        // End jumps to the last sound; when it finishes, auto-play scrolls the list until position
        // 1 is the first fully visible item.
        page.findViewById(R.id.ivClassifyDetailEnd).performClick();
        device.runUntil(() -> ((LinearLayoutManager) list.getLayoutManager()).findFirstCompletelyVisibleItemPosition() == 1);
        View next = list.getLayoutManager().findViewByPosition(1);
        device.runUntil(() -> text(next, R.id.tvClassifyDetailCnt).equals("1/1"));
    }
}
