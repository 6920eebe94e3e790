/*
 * A Robolectric test of the picture publish screen (type 1). It picks three pictures from the
 * media store and removes one, then checks the description and minimum-count toasts in that order.
 * It adds a camera shot, reorders by dragging, publishes, and compares the server's stored names
 * and bytes with the files in their final order.
 */
package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static com.quaravia.xiuxiu.my.Publish.click;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PublishPicFragmentTest {
    @Test
    public void picturesPickedAndShotAreReorderedDescribedAndPublished() throws JSONException, IOException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        File a = Publish.file(host.app, Publish.picture(host.app, "a.jpg", 300, 200, Color.RED));
        File b = Publish.file(host.app, Publish.picture(host.app, "b.jpg", 200, 300, Color.GREEN));
        Publish.picture(host.app, "c.jpg", 100, 100, Color.BLUE);
        PublishActivity pa = Publish.open(host, me, 1);

        RecyclerView picker = pa.findViewById(R.id.rvPublishGetPic);   // newest first: c, b, a
        host.runUntil(() -> picker.getChildCount() == 3);
        // Checking all three rows sets the counter to "(3/3)".
        for (int i = 0; i < 3; i++) picker.getChildAt(i).findViewById(R.id.cbPubPicGetItem).performClick();
        assertEquals("(3/3)", ((TextView) pa.findViewById(R.id.tvTitleBarSelectCnt)).getText().toString());
        click(pa, R.id.tvTitleBarSelectDone);
        RecyclerView pictures = pa.findViewById(R.id.rvPublishPic);
        host.runUntil(() -> pictures.getChildCount() == 4);             // c, b, a and "add"
        // Removing child 0 (c) leaves b, a and "add".
        pictures.getChildAt(0).findViewById(R.id.ivPictureItemRemove).performClick();
        host.runUntil(() -> pictures.getChildCount() == 3);

        TextView publish = pa.findViewById(R.id.tvTitleBarButtonThree);
        host.run(600);
        publish.performClick();
        assertEquals("请填写描述！", ShadowToast.getTextOfLatestToast());
        ((EditText) pa.findViewById(R.id.etPictrueDes)).setText("我的照片");
        host.run(600);
        publish.performClick();
        // The description check comes first; with only two pictures, the count rule fires next.
        assertEquals("发布的图片数量不能小于3张！", ShadowToast.getTextOfLatestToast());

        // With two pictures left, child 2 is the "add" row.
        pictures.getChildAt(2).performClick();                           // "add": the picker again
        host.runUntil(() -> pa.findViewById(R.id.mivPubPicGetCamera) != null);
        click(pa, R.id.mivPubPicGetCamera);
        // The camera request names an output Uri, and the test writes the 120x90 JPEG to its file,
        // as a camera would.
        Uri shotUri = host.outsideRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File shot = Publish.file(host.app, shotUri);                     // the camera writes its photo there
        Bitmap photo = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The answer carries no data, because the app reads the shot from the Uri it gave the
        // camera.
        host.answer(Activity.RESULT_OK, null);
        host.runUntil(() -> pictures.getChildCount() == 4);             // b, a, shot and "add"
        // Dragging b onto a swaps them, giving the order a, b, shot.
        Publish.dragOntoNext(host, pictures, 0);                         // a, b, shot

        host.run(600);
        publish.performClick();                                          // no sub-classification: the sheet
        // Cell 1 of the sheet is saved as "人物".
        Publish.subClass(host, 1);
        Publish.dialogSays(host, "发布成功！");
        host.runUntil(pa::isFinishing);

        JSONObject saved = Publish.mine(host, me).getJSONObject(0);
        // Content lists the uploaded names in on-screen order, joined with ";"; datapic repeats
        // the first one.
        String[] names = saved.getString("content").split(";");
        assertEquals("我的照片", saved.getString("title"));
        assertEquals(names[0], saved.getString("datapic"));
        assertEquals("人物", saved.getString("subclassifyname"));
        File[] order = {a, b, shot};
        for (int i = 0; i < 3; i++)
            assertArrayEquals(Publish.read(order[i]), Publish.uploaded("dataContent", saved.getInt("dataid"), names[i]));
        // Exactly three names: the removed picture c was never uploaded.
        assertEquals(3, names.length);
    }
}
