/*
 * Robolectric tests that drive the audio publish screen the way a user would. Audio files are put
 * in the media store and registered with the shadow media player under their duration. The
 * recorder and the album are answered through the host's outside requests, and the saved
 * publication is read back with Publish.mine and Publish.uploaded. The first test walks through
 * picking, previewing, recording, choosing a cover and publishing, then checks each stored field
 * and uploaded byte against the phone's files. The second test checks the toasts shown while the
 * description or the audio is still missing.
 */
package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

import static com.quaravia.xiuxiu.my.Publish.click;
import static com.quaravia.xiuxiu.my.Publish.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class PublishAudioFragmentTest {
    @Test
    public void audioPickedPreviewedAndRecordedIsPublishedWithItsCover() throws JSONException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        // The song lasts 3000 ms and the second file 16 minutes; the picker lists both, but the
        // long one can never be checked.
        File song = audio(host, "song.mp3", "春之歌", 3000);
        audio(host, "long.mp3", "长曲", 16 * 60 * 1000);
        // Classify 2 is the audio type among Publish.open's types (0 article .. 3 video).
        PublishActivity pa = Publish.open(host, me, 2);

        RecyclerView picker = pa.findViewById(R.id.rvPublishGetAudio);   // oldest first: song, long
        host.runUntil(() -> picker.getChildCount() == 2);
        click(pa, R.id.mivPubAudioGetMaike);                             // a recording over ten minutes stays out
        host.outsideRequest();
        // The answered recording lasts 11 * 60 * 1000 = 660000 ms, past the 600000 ms of ten
        // minutes, so the app only shows the toast checked next and adds nothing to the picker.
        host.answer(Activity.RESULT_OK, new Intent().setData(audioUri(host, "big.m4a", "大", 11 * 60 * 1000, new File[1])));
        assertEquals("音频已保存到本地，但由于太大不能上传。。。", ShadowToast.getTextOfLatestToast());
        picker.getChildAt(0).performClick();                             // listen first
        Dialog preview = dialog();
        // The preview plays for the 3000 ms registered for song.mp3 in audioUri, so the host must
        // keep running the app until that time has passed.
        host.runUntil(() -> !preview.isShowing());                       // closes when the song ends
        // Checking the 16-minute row is refused: a toast appears and the box stays unchecked.
        picker.getChildAt(1).findViewById(R.id.cbPublishAudio).performClick();
        assertEquals("这段音频忒长了。。。", ShadowToast.getTextOfLatestToast());
        assertFalse(((CheckBox) picker.getChildAt(1).findViewById(R.id.cbPublishAudio)).isChecked());
        picker.getChildAt(0).findViewById(R.id.cbPublishAudio).performClick();
        click(pa, R.id.tvTitleBarSelectDone);
        EditText des = pa.findViewById(R.id.etAudioDes);
        // The description starts as the media store TITLE of the first chosen audio.
        host.runUntil(() -> "春之歌".equals(des.getText().toString()));  // the first title

        RecyclerView audios = pa.findViewById(R.id.rvPublishAudio);
        host.runUntil(() -> audios.getChildCount() == 2);               // song and "add"
        // the chosen song plays on a player that keeps a phone's states (a wrong call is an error)
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        audios.getChildAt(0).performClick();
        Dialog listen = dialog();
        host.runUntil(() -> !listen.isShowing());                       // closes when the song ends
        // The listener is cleared so that only players created for this playback get the emulated
        // phone states.
        ShadowMediaPlayer.setCreateListener(null);
        // The last row is "add", which shows the picker again with its microphone button.
        audios.getChildAt(1).performClick();
        host.runUntil(() -> pa.findViewById(R.id.mivPubAudioGetMaike) != null);
        click(pa, R.id.mivPubAudioGetMaike);                             // record one
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, host.outsideRequest().getAction());
        File[] recording = new File[1];
        // recording[0] receives the file behind the Uri; its name and bytes are compared with the
        // server's copy below.
        Uri recorded = audioUri(host, "rec.m4a", "录音", 2000, recording);
        host.answer(Activity.RESULT_OK, new Intent().setData(recorded));
        // Three rows now: the song, the recording and "add".
        host.runUntil(() -> audios.getChildCount() == 3);

        Uri cover = Publish.picture(host.app, "cover.jpg", 200, 200, Color.YELLOW);
        // The cover button opens a sheet; its album entry sends an outside request that is
        // answered with the yellow picture.
        click(pa, R.id.ivPublishAudioBackPic);                           // a cover from the album
        click(dialog(), R.id.tvBsdTitleMydetail);
        host.outsideRequest();
        host.answer(Activity.RESULT_OK, new Intent().setData(cover));

        // Publishing ignores a tap within half a second of the last one, so the clock is moved 600
        // ms first.
        host.run(600);
        click(pa, R.id.tvTitleBarButtonThree);
        // Cell 2 of the sheet is saved as the sub-classification "民谣", checked below.
        Publish.subClass(host, 2);
        Publish.dialogSays(host, "发布成功！");
        host.runUntil(pa::isFinishing);

        // The server lists the newest publication first, so index 0 is the one just made.
        JSONObject saved = Publish.mine(host, me).getJSONObject(0);
        int id = saved.getInt("dataid");
        assertEquals("春之歌", saved.getString("title"));
        // Content, otherinfo and duration each join the audio rows in their on-screen order (song,
        // then recording) with ";".
        assertEquals(song.getName() + ";" + recording[0].getName(), saved.getString("content"));
        assertEquals("春之歌;录音", saved.getString("otherinfo"));
        assertEquals("3000;2000", saved.getString("duration"));
        assertEquals("民谣", saved.getString("subclassifyname"));
        assertArrayEquals(Publish.read(song), Publish.uploaded("dataContent", id, song.getName()));
        assertArrayEquals(Publish.read(recording[0]), Publish.uploaded("dataContent", id, recording[0].getName()));
        // The cover is stored under the file name given in datapic, with the same bytes as the
        // picked picture.
        assertArrayEquals(Publish.read(Publish.file(host.app, cover)), Publish.uploaded("dataCoverPic", id, saved.getString("datapic")));
    }

    @Test
    public void publishNeedsADescriptionAndAnAudio() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        PublishActivity pa = Publish.open(host, me, 2);
        host.runUntil(() -> pa.findViewById(R.id.tvTitleBarSelectBack) != null);
        // With no audio on the phone, the picker is left empty through its back button.
        click(pa, R.id.tvTitleBarSelectBack);                            // no audio on the phone
        TextView publish = pa.findViewById(R.id.tvTitleBarButtonThree);
        host.run(600);
        publish.performClick();
        // The description is checked first: with it empty, publish stops at this toast.
        assertEquals("请输入描述内容！", ShadowToast.getTextOfLatestToast());
        ((EditText) pa.findViewById(R.id.etAudioDes)).setText("无声");
        host.run(600);
        publish.performClick();
        // With a description, publish opens the sub-classification sheet, and its OK reports the
        // missing audio.
        Publish.subClass(host, 0);                                       // OK publishes again
        assertEquals("请选择要发布的声音", ShadowToast.getTextOfLatestToast());
    }

    /** An audio file in the media store, playable for so long (ms), as the media scanner lists it. */
    private static File audio(AppHost host, String name, String title, int ms) {
        // A one-element array receives the file that audioUri creates.
        File[] f = new File[1];
        audioUri(host, name, title, ms, f);
        return f[0];
    }

    /**
     * The media store file holds 64 zero bytes; its MIME type is audio/mpeg for a name ending in
     * .mp3 and audio/mp4 otherwise.
     */
    private static Uri audioUri(AppHost host, String name, String title, int ms, File[] file) {
        ContentValues v = new ContentValues();
        v.put(MediaStore.Audio.Media.TITLE, title);
        v.put(MediaStore.Audio.Media.DURATION, ms);
        v.put(MediaStore.Audio.Media.SIZE, 64);
        Uri uri = Publish.media(host.app, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, name,
                name.endsWith(".mp3") ? "audio/mpeg" : "audio/mp4", v, out -> out.write(new byte[64]));
        file[0] = Publish.file(host.app, uri);
        // A player given this path reports ms as its duration and takes 10 ms to prepare.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file[0].getPath()), new ShadowMediaPlayer.MediaInfo(ms, 10));
        return uri;
    }
}
