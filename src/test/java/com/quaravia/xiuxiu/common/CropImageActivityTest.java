/*
 * Tests the crop screen reached from the publish editor's picture button through the album. A
 * cropped picture is inserted into the article's text as an image span. The first test crops a 400
 * by 300 red photo square, zoomed, rotated right then left, and flipped both ways, and expects one
 * square span under 300 px a side; a cancelled crop adds none. The second test checks that a
 * deleted picture gives a toast and no crop screen, and that an undecodable file ends the crop
 * with its message, closes the progress dialog and inserts nothing.
 */
package com.quaravia.xiuxiu.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.style.ImageSpan;
import android.widget.EditText;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.my.Publish;
import com.quaravia.xiuxiu.my.PublishActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import static com.quaravia.xiuxiu.my.Publish.click;
import static com.quaravia.xiuxiu.my.Publish.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class CropImageActivityTest {
    @Test
    public void squareZoomedRotatedFlippedCropIsInsertedAndCancelInsertsNothing() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        Uri photo = Publish.picture(host.app, "photo.jpg", 400, 300, Color.RED);
        PublishActivity pa = Publish.open(host, me, 0);
        EditText content = pa.findViewById(R.id.etPlWriteContent);

        CropImageActivity crop = cropFromAlbum(host, pa, photo);
        CropedImageView picture = crop.findViewById(R.id.ivPicBeCroped);
        // The crop works only once the picture has a drawable, so the test waits for it.
        host.runUntil(() -> picture.getDrawable() != null);
        click(crop, R.id.rbCropRatio1v1);                  // the ratio tools show first
        click(crop, R.id.rbPicCropZoom);
        // A step after switching tools lets the zoom panel appear before its button is clicked.
        host.step();
        click(crop, R.id.rbCropZoom2);
        click(crop, R.id.rbPicCropRotate);
        host.step();
        click(crop, R.id.tvCropRotateRight);
        // Right then left cancel out, leaving only the two flips to change the view.
        click(crop, R.id.tvCropRotateLeft);
        click(crop, R.id.tvCropFlipHorizontal);
        // A horizontal flip makes the image matrix's x scale negative.
        assertTrue(scaleX(picture) < 0);                    // shown mirrored
        click(crop, R.id.tvCropFlipVertical);
        // Runs 600 ms before confirming, and the same wait is used before each later confirm or
        // cancel.
        host.run(600);
        click(crop, R.id.ivPicCropYes);
        host.waitFor(PublishActivity.class);
        ImageSpan[] inserted = content.getText().getSpans(0, content.length(), ImageSpan.class);
        assertEquals(1, inserted.length);
        Rect size = new Rect(0, 0, inserted[0].getDrawable().getIntrinsicWidth(), inserted[0].getDrawable().getIntrinsicHeight());
        assertEquals(size.width(), size.height());          // square
        // A square crop of a 300 px high photo is at most 300 a side without zoom, so a smaller
        // side shows the zoom took effect.
        assertTrue(size.width() < 300);                     // zoomed in: fewer of the photo's pixels

        crop = cropFromAlbum(host, pa, photo);
        host.run(600);
        click(crop, R.id.ivPicCropCancel);
        host.waitFor(PublishActivity.class);
        // Cancelling leaves the one span from the first crop and adds none.
        assertEquals(1, content.getText().getSpans(0, content.length(), ImageSpan.class).length);
    }

    @Test
    public void aPictureThatCannotBeReadEndsTheCropWithItsMessage() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        Uri gone = Publish.picture(host.app, "gone.jpg", 40, 30, Color.RED);
        host.app.getContentResolver().delete(gone, null, null);      // deleted in another app
        Uri broken = Publish.media(host.app, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "broken.jpg", "image/jpeg",
                null, out -> out.write("no picture".getBytes()));
        ShadowBitmapFactory.setAllowInvalidImageData(false);         // the phone decodes no picture from it
        PublishActivity pa = Publish.open(host, me, 0);
        EditText content = pa.findViewById(R.id.etPlWriteContent);

        cropFromAlbum(host, pa, gone);                                // no path: no crop screen
        // Waits until the editor is back on top before reading the toast.
        host.runUntil(() -> host.top() == pa);
        assertEquals("裁剪失败！", ShadowToast.getTextOfLatestToast());

        CropImageActivity crop = cropFromAlbum(host, pa, broken);
        host.run(600);
        click(crop, R.id.ivPicCropYes);
        host.waitFor(PublishActivity.class);
        assertEquals("裁剪失败,请重试", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());                            // "正在剪裁..." closed
        assertEquals(0, content.getText().getSpans(0, content.length(), ImageSpan.class).length);
    }

    /** In the article's text: the picture button, the album, this picture chosen there. */
    private static CropImageActivity cropFromAlbum(AppHost host, PublishActivity pa, Uri picture) {
        // Focus on the content field makes the picture go into the article's text.
        EditText content = pa.findViewById(R.id.etPlWriteContent);
        content.requestFocus();
        click(pa, R.id.tvPublishToolPic);
        click(dialog(), R.id.tvBsdTitleMydetail);
        // The pending album request is taken before it is answered with the chosen picture.
        host.outsideRequest();
        host.answer(Activity.RESULT_OK, new Intent().setData(picture));
        // Returns null when no crop screen opened, as in the deleted-picture case.
        return host.top() instanceof CropImageActivity ? (CropImageActivity) host.top() : null;
    }

    /**
     * Reads the x scale from the image matrix; it is negative when the image is shown mirrored.
     */
    private static float scaleX(CropedImageView v) {
        float[] m = new float[9];
        v.getImageMatrix().getValues(m);
        return m[Matrix.MSCALE_X];
    }
}
