/*
 * Robolectric tests of the article publish screen, opened with index 0. The first builds styled
 * text with undo and redo, a line, a link and two cropped pictures, one from the album and one
 * from the camera. It then publishes and reads the article back from the user's own list. Others
 * check the title and content checks, discarding on back, saving a draft and publishing it after
 * editing, and the refusals for a draft with a missing picture or one opened on another device.
 * The private helpers seed server data through Fixtures.post and count or extract spans.
 */
package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;
import com.quaravia.xiuxiu.common.CropImageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import static com.quaravia.xiuxiu.my.Publish.click;
import static com.quaravia.xiuxiu.my.Publish.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublishWriteFragmentTest {
    @Test
    public void articleWithStylesLineLinkAndCroppedPictureIsPublishedAndReadsBack() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        Uri photo = Publish.picture(host.app, "photo.jpg", 400, 300, Color.RED);
        PublishActivity pa = Publish.open(host, me, 0);
        EditText title = pa.findViewById(R.id.etPlTitle), content = pa.findViewById(R.id.etPlWriteContent);
        title.requestFocus();
        title.getText().append("春天");          // typed in the title's own bold A1
        content.requestFocus();
        content.getText().append("Hello world");
        content.setSelection(0, 5);
        click(pa, R.id.tvPublishToolText);
        click(pa, R.id.cbPubToolTxtBold);
        click(pa, R.id.tvPublishToolUndo);
        // Bold was applied to "Hello" and then undone, so no bold span is left; the redo after
        // this brings it back, and the read-back below expects "Hello" in bold.
        assertEquals(0, styles(content.getText(), Typeface.BOLD));
        click(pa, R.id.tvPublishToolRedo);
        content.setSelection(content.length());
        // With the cursor collapsed at the end, italic applies only to what is typed after it, so
        // the italic run read back starts with " more".
        click(pa, R.id.cbPubToolTxtItalic);      // for what is typed next
        content.getText().append(" more");
        click(pa, R.id.tvPublishToolLine);
        click(pa, R.id.tvPublishToolLink);
        ((EditText) dialog().findViewById(R.id.etPubFragBsdName)).setText("站点");
        ((EditText) dialog().findViewById(R.id.etPubFragBsdValue)).setText("example.com");
        // The link sheet takes a display name and an address; confirming it inserts the name as
        // linked text.
        click(dialog(), R.id.tvTitleBarThreeBsdButton);
        click(pa, R.id.tvPublishToolPic);
        click(dialog(), R.id.tvBsdTitleMydetail);   // 手机相册
        // The album choice leaves the app with ACTION_PICK, and the answer passes the prepared
        // 400x300 photo, which then opens in the crop screen.
        assertEquals(Intent.ACTION_PICK, host.outsideRequest().getAction());
        host.answer(Activity.RESULT_OK, new Intent().setData(photo));
        CropImageActivity crop = host.waitFor(CropImageActivity.class);
        host.run(600);
        click(crop, R.id.ivPicCropYes);
        host.waitFor(PublishActivity.class);
        click(pa, R.id.tvPublishToolPic);
        click(dialog(), R.id.tvBsdOkMydetail);      // 拍照
        // For the camera the app names the output file in EXTRA_OUTPUT; the test writes a JPEG
        // under that file name in the external cache directory and answers with no data, since the
        // photo is already in the file.
        Uri output = host.outsideRequest().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        shoot(new File(host.app.getExternalCacheDir(), output.getLastPathSegment()));
        host.answer(Activity.RESULT_OK, null);
        host.run(600);
        click(host.waitFor(CropImageActivity.class), R.id.ivPicCropYes);
        host.waitFor(PublishActivity.class);
        // Three image spans are expected: one from the line tool and one for each cropped picture.
        assertEquals(3, content.getText().getSpans(0, content.length(), ImageSpan.class).length);   // line, pictures

        // Done opens the sub-classification sheet because none was chosen yet, and
        // Publish.subClass then picks position 0 and confirms, which publishes.
        click(pa, R.id.tvTitleBarSelectDone);    // no sub-classification yet: the sheet opens
        Publish.subClass(host, 0);               // 散文, and OK publishes
        Publish.dialogSays(host, "发布成功！");
        host.runUntil(pa::isFinishing);

        TextView row = Publish.openMine(host, host.waitFor(MyActivity.class), 1, "春天").findViewById(R.id.tvItemSubClassify);
        assertEquals("散文", row.getText().toString());
        ShowContentWriteActivity show = host.waitFor(ShowContentWriteActivity.class);
        TextView readTitle = show.findViewById(R.id.tvClassifyTitle), read = show.findViewById(R.id.tvClassifyDetailContent);
        // The read-back content is filled in later, so the wait lasts until it is a Spanned
        // holding all three image spans before any style is checked.
        host.runUntil(() -> read.getText() instanceof Spanned && ((Spanned) read.getText()).getSpans(0, read.length(), ImageSpan.class).length == 3);
        Spanned text = (Spanned) read.getText();
        // The title keeps exactly one bold span, the bold the title field applies to what is typed
        // in it.
        assertEquals(1, styles((Spanned) readTitle.getText(), Typeface.BOLD));
        assertEquals("Hello", span(text, styleSpan(text, Typeface.BOLD)));
        assertTrue(span(text, styleSpan(text, Typeface.ITALIC)).startsWith(" more"));
        URLSpan link = text.getSpans(0, text.length(), URLSpan.class)[0];
        assertEquals("站点", span(text, link));
        assertEquals("http://example.com", link.getURL());
    }

    @Test
    public void publishNeedsTitleAndTextAndNotSavingKeepsNothing() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        PublishActivity pa = Publish.open(host, me, 0);
        EditText title = pa.findViewById(R.id.etPlTitle);
        click(pa, R.id.tvTitleBarSelectDone);
        // Title is checked before content, so the empty form is first refused for the title and,
        // once a title is typed, for the content.
        assertEquals("请输入标题", ShadowToast.getTextOfLatestToast());
        title.getText().append("只有标题");
        click(pa, R.id.tvTitleBarSelectDone);
        assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
        // Back on an unsaved form opens a sheet; the not-save choice closes the screen and leaves
        // no record on the server.
        host.back();
        click(dialog(), R.id.tvBsdOkMydetail);   // 不保存
        host.runUntil(pa::isFinishing);
        assertEquals(0, Publish.mine(host, me).length());
    }

    @Test
    public void draftIsSavedThenReopenedFromMyDraftsEditedAndPublished() throws JSONException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        // The screen is opened from the user's own space, so after saving, the draft can be
        // reopened from that same activity.
        MyActivity my = Publish.mySpace(host, me);
        PublishActivity pa = Publish.open(host, my, 0);
        EditText title = pa.findViewById(R.id.etPlTitle), content = pa.findViewById(R.id.etPlWriteContent);
        title.getText().append("草稿一");
        content.requestFocus();
        content.getText().append("第一段");
        content.setSelection(0, 3);
        click(pa, R.id.cbPubToolTxtBold);
        host.back();
        click(dialog(), R.id.tvBsdTitleMydetail);   // 保存更改
        Publish.dialogSays(host, "保存成功！");
        host.runUntil(pa::isFinishing);
        // A saved draft is stored with status 0.
        assertEquals(0, Publish.mine(host, me).getJSONObject(0).getInt("status"));

        Publish.openMine(host, my, 0, "草稿一");
        // Reopening the draft starts a new PublishActivity, so the wait skips the finished one.
        host.runUntil(() -> host.top() instanceof PublishActivity && host.top() != pa);
        PublishActivity edit = (PublishActivity) host.top();
        EditText content2 = edit.findViewById(R.id.etPlWriteContent);
        // Editing is possible only once the content is enabled and loaded and the
        // sub-classifications have come, shown by the floating button becoming clickable.
        host.runUntil(() -> content2.isEnabled() && content2.length() > 0
                && edit.findViewById(R.id.mivPublishSubclassify).isClickable());   // its sub-classifications came
        assertEquals("第一段", span(content2.getText(), styleSpan(content2.getText(), Typeface.BOLD)));
        content2.requestFocus();
        content2.setSelection(content2.length());
        content2.getText().append("，第二段");
        click(edit, R.id.tvTitleBarSelectDone);
        Publish.subClass(host, 1);
        Publish.dialogSays(host, "发布成功！");
        host.runUntil(edit::isFinishing);
        JSONObject saved = Publish.mine(host, me).getJSONObject(0);
        // There is still only one record, so publishing the draft updated it instead of adding
        // another.
        assertEquals(1, Publish.mine(host, me).length());
        assertEquals("第一段，第二段", saved.getString("content"));
        assertEquals("诗歌", saved.getString("subclassifyname"));
    }

    @Test
    public void editOfADraftWithAMissingPictureOrOpenedElsewhereIsRefused() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        // The seeded draft's span entry names a picture file gone.png that is never uploaded, so
        // loading that picture fails.
        int id = draft(host, me, "旧稿", "图", "ImageSpan|0|1|gone.png;");
        Publish.openMine(host, Publish.mySpace(host, me), 0, "旧稿");
        PublishActivity edit = host.waitFor(PublishActivity.class);
        EditText content = edit.findViewById(R.id.etPlWriteContent);
        TextView done = edit.findViewById(R.id.tvTitleBarSelectDone);
        // The content field is enabled once loading ends, even though the picture failed.
        host.runUntil(() -> content.isEnabled()   // the picture failed to load
                && edit.findViewById(R.id.mivPublishSubclassify).isClickable());
        content.requestFocus();
        content.setSelection(content.length());
        content.getText().append("，补充");
        click(edit, R.id.tvTitleBarSelectDone);
        // Publishing with the missing picture fails with the network-error dialog, and the toast
        // asks the user to check for empty pictures.
        Publish.dialogSays(host, "数据发布出错，请检查网络或稍后再试！");
        assertEquals("请检查是否存在空图片！！", ShadowToast.getTextOfLatestToast());
        host.runUntil(() -> !dialog().isShowing());

        // Fetching the item with a different devSign counts as opening it on another device, so
        // the next save is refused with the matching toast.
        post(host, me, "/publish/getData", "dataid", id, "devSign", "other");   // opened on another phone
        click(edit, R.id.tvTitleBarSelectDone);
        host.runUntil(() -> ShadowToast.getTextOfLatestToast().startsWith("保存失败：数据已在其他终端再次打开"));
        // After that refusal the Done button becomes clickable again.
        host.runUntil(done::isClickable);
    }

    /** The camera writes a photo where the app asked. */
    private static void shoot(File file) {
        // A plain 200x150 bitmap is written as JPEG at quality 90; a write failure fails the test
        // through AssertionError.
        Bitmap photo = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A draft of mine made on another phone, with its content spans and sub-classification 1. */
    private static int draft(AppHost host, Fixtures.User me, String title, String content, String contentSpan) {
        try {
            // dataid -1 together with oprType "insert" makes a new record; the new id comes back
            // in the response's "data" field.
            JSONObject record = new JSONObject().put("dataid", -1).put("title", title).put("content", content)
                    .put("contentspan", contentSpan).put("publisherid", me.id).put("classifyid", 0).put("status", 0);
            int id = Fixtures.post(host.app, "/publish/setData", params("publisherId", me.id, "oprType", "insert",
                    "devSign", "fixture"), me.token, new JSONArray().put(record)).getInt("data");
            // The draft is given sub-classification 1 so the edit screen's sub-classification load
            // has something to return.
            Fixtures.post(host.app, "/publish/setDataSubClassify", params("dataId", id), me.token,
                    new JSONArray().put(new JSONObject().put("subclassifyid", 1).put("classifyid", 0).put("dataid", id)));
            post(host, me, "/publish/delDevEditData", "dataId", id, "devSign", "fixture");
            return id;
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
    }

    private static void post(AppHost host, Fixtures.User me, String path, Object... kv) {
        Fixtures.post(host.app, path, params(kv), me.token, null);
    }

    private static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        // Arguments are read as key, value pairs: an odd count throws
        // ArrayIndexOutOfBoundsException on the missing value, a non-String key throws
        // ClassCastException, and a repeated key keeps its last value.
        for (int k = 0; k < kv.length; k += 2) m.put((String) kv[k], kv[k + 1]);
        return m;
    }

    private static int styles(Spanned text, int style) {
        int n = 0;
        // Only spans whose style equals the given one are counted, so a BOLD_ITALIC span is not
        // counted as BOLD.
        for (StyleSpan s : text.getSpans(0, text.length(), StyleSpan.class)) if (s.getStyle() == style) n++;
        return n;
    }

    private static StyleSpan styleSpan(Spanned text, int style) {
        // The first matching span returned by getSpans is used; when there is none the test fails
        // with the text in the message.
        for (StyleSpan s : text.getSpans(0, text.length(), StyleSpan.class)) if (s.getStyle() == style) return s;
        throw new AssertionError("no style " + style + " in " + text);
    }

    private static String span(Spanned text, Object span) {
        // The span must be attached to this text; otherwise getSpanStart and getSpanEnd give -1
        // and subSequence throws.
        return text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString();
    }
}
