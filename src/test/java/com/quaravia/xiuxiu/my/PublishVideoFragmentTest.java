/*
 * Robolectric tests of the video publish screen, opened with index 3. The private video helper
 * puts a clip into the media store with a chosen duration and size, and registers fake metadata
 * and a frame for its file. This lets the in-app picker list the clip and lets a thumbnail be
 * produced from it. The first test picks a listed clip, adds its own cover from the album,
 * publishes and checks the stored fields and the uploaded bytes. The second records a clip after
 * being refused twice. The third shows that a clip whose recorded size is too large is refused
 * while the picker stays open.
 */
package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static com.quaravia.xiuxiu.my.Publish.click;
import static com.quaravia.xiuxiu.my.Publish.dialog;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublishVideoFragmentTest {
    @Test
    public void videoPickedWithItsDurationThumbnailAndCoverIsPublished() throws JSONException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        // The clip is made before the publish screen opens, so the picker's first load already
        // lists it.
        File clip = Publish.file(host.app, video(host, "clip.mp4", 65000, 4096));
        PublishActivity pa = Publish.open(host, me, 3);

        RecyclerView picker = pa.findViewById(R.id.rvPublishGetVideo);
        host.runUntil(() -> picker.getChildCount() == 1);
        // The list shows the media-store duration as hours, minutes and seconds: 65000 ms is 65 s,
        // which is 1 minute 5 seconds, so "00:01:05".
        assertEquals("00:01:05", ((TextView) picker.getChildAt(0).findViewById(R.id.tvPubVideoItemDuration)).getText().toString());
        picker.getChildAt(0).findViewById(R.id.ivPublishVideo).performClick();
        TextView duration = pa.findViewById(R.id.tvPubVideoDuration);
        // Picking a clip removes the picker from the layout, and this wait ends only then; the
        // duration view below has by then taken the picked clip's value.
        host.runUntil(() -> pa.findViewById(R.id.rvPublishGetVideo) == null);
        assertEquals("00:01:05", duration.getText().toString());
        EditText title = pa.findViewById(R.id.etPublishVideoDes);
        assertTrue(title.getText().toString().startsWith("clip"));       // the file's name
        title.setText("海边");

        Uri cover = Publish.picture(host.app, "cover.jpg", 160, 90, Color.CYAN);
        click(pa, R.id.tvPublishVideoSpecPic);                           // its own cover, from the album
        click(dialog(), R.id.tvBsdTitleMydetail);
        // The album pick leaves the app, and the test answers it with the cover picture's uri as
        // the chosen image.
        host.outsideRequest();
        host.answer(Activity.RESULT_OK, new Intent().setData(cover));

        click(pa, R.id.tvTitleBarButtonThree);
        Publish.subClass(host, 1);
        Publish.dialogSays(host, "发布成功！");
        host.runUntil(pa::isFinishing);

        JSONObject saved = Publish.mine(host, me).getJSONObject(0);
        int id = saved.getInt("dataid");
        String[] covers = saved.getString("backpicpath").split(",");   // thumbnail, own cover
        assertEquals("海边", saved.getString("title"));
        // The duration is stored as the raw millisecond count, not as the formatted text shown on
        // screen.
        assertEquals("65000", saved.getString("duration"));
        assertEquals("旅行", saved.getString("subclassifyname"));
        // The item's main picture is the second cover path, the one chosen from the album, not the
        // generated thumbnail.
        assertEquals(covers[1], saved.getString("datapic"));
        // The uploaded content and own cover must match the source files byte for byte; the
        // generated thumbnail can only be checked as non-empty, since it comes from the fake grey
        // frame.
        assertArrayEquals(Publish.read(clip), Publish.uploaded("dataContent", id, saved.getString("content")));
        assertArrayEquals(Publish.read(Publish.file(host.app, cover)), Publish.uploaded("dataCoverPic", id, covers[1]));
        assertTrue(Publish.uploaded("dataCoverPic", id, covers[0]).length > 0);
    }

    @Test
    public void publishingWithoutAVideoIsRefusedThenARecordedOneIsPublished() throws JSONException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        PublishActivity pa = Publish.open(host, me, 3);
        // With no video in the media store the picker shows its back control instead of a list,
        // and this wait is for that control.
        host.runUntil(() -> pa.findViewById(R.id.tvVideoGetBack) != null);
        click(pa, R.id.tvVideoGetBack);                                  // no video on the phone
        TextView publish = pa.findViewById(R.id.tvTitleBarButtonThree);
        publish.performClick();
        // Validation checks the title before the video, so the first refusal is about the missing
        // title even though no video was picked either.
        assertEquals("请输入标题！", ShadowToast.getTextOfLatestToast());
        ((EditText) pa.findViewById(R.id.etPublishVideoDes)).setText("录像");
        publish.performClick();
        assertEquals("请选择要发布的视频！", ShadowToast.getTextOfLatestToast());

        click(pa, R.id.ivPublishVideoThumb);                             // the picker again, then record
        host.runUntil(() -> pa.findViewById(R.id.mivPubVideoGetTakeVideo) != null);
        click(pa, R.id.mivPubVideoGetTakeVideo);
        // Recording goes out through the standard video-capture intent; the clip is added to the
        // media store only afterwards, so it exists by the time the result comes back.
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, host.outsideRequest().getAction());
        Uri recorded = video(host, "rec.mp4", 3000, 4096);
        host.answer(Activity.RESULT_OK, new Intent().setData(recorded));
        // 3000 ms is shown as "00:00:03" once the recorded clip is taken up.
        host.runUntil(() -> "00:00:03".equals(((TextView) pa.findViewById(R.id.tvPubVideoDuration)).getText().toString()));

        publish.performClick();
        Publish.subClass(host, 0);
        Publish.dialogSays(host, "发布成功！");
        JSONObject saved = Publish.mine(host, me).getJSONObject(0);
        assertEquals("录像", saved.getString("title"));
        assertArrayEquals(Publish.read(Publish.file(host.app, recorded)),
                Publish.uploaded("dataContent", saved.getInt("dataid"), saved.getString("content")));
    }

    @Test
    public void aVideoOverTheSizeLimitIsRefused() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        // The file written is still only 4096 bytes; the media store's SIZE value alone carries
        // the oversized figure that the picker checks.
        video(host, "long.mp4", 65000, 3_000_000_000L);   // more bytes than an int holds
        PublishActivity pa = Publish.open(host, me, 3);
        RecyclerView picker = pa.findViewById(R.id.rvPublishGetVideo);
        host.runUntil(() -> picker.getChildCount() == 1);
        picker.getChildAt(0).findViewById(R.id.ivPublishVideo).performClick();
        assertEquals("选择视频大小不能超过80M！", ShadowToast.getTextOfLatestToast());
        // After the refusal the picker is still in the layout, so the user can go on choosing.
        assertTrue(pa.findViewById(R.id.rvPublishGetVideo) != null);   // still choosing
    }

    /** A video in the media store as the camera or the media scanner records it, its frames readable. */
    private static Uri video(AppHost host, String name, int ms, long size) {
        // DURATION and SIZE go into the media-store row; the picker's duration text and size check
        // read them from there.
        ContentValues v = new ContentValues();
        v.put(MediaStore.Video.Media.DURATION, ms);
        v.put(MediaStore.Video.Media.SIZE, size);
        Uri uri = Publish.media(host.app, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, name, "video/mp4", v,
                out -> out.write(new byte[4096]));
        // The metadata and frame below are keyed by the clip's file path, so a
        // MediaMetadataRetriever set to that path sees a 320x240 clip of the given length.
        String path = Publish.file(host.app, uri).getPath();
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(ms));
        Bitmap frame = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        // The frame is registered at the clip's midpoint in microseconds, the unit of
        // getFrameAtTime; for 65000 ms that is 32,500,000 µs, and the 1000L keeps the product in
        // long.
        ShadowMediaMetadataRetriever.addFrame(path, ms * 1000L / 2, frame);
        return uri;
    }
}
