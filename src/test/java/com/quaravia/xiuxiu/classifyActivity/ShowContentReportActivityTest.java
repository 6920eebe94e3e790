/*
 * Tests the report screen reached from an article's share dialog. A text article is published and
 * opened, share then report are tapped, and the test waits until eleven category radio buttons are
 * laid out. Whether a submission started is judged by the latest dialog showing: it must stay
 * hidden with no category and with category 8 and no detail. After category 2 is chosen, a detail
 * is written and a picture is returned from the album, submit shows a dialog that reports success,
 * and the activity finishes.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ShowContentReportActivityTest {
    /** The category buttons, two to a row, in the order the server listed them. */
    private static List<RadioButton> categories(Activity report) {
        // Walks rows, then the buttons in each row, so list indexes follow reading order; with two
        // to a row, index 8 is the first button of the fifth row.
        List<RadioButton> buttons = new ArrayList<>();
        ViewGroup group = report.findViewById(R.id.rgReportQuestV);
        for (int r = 0; r < group.getChildCount(); r++)
            for (int c = 0; c < ((ViewGroup) group.getChildAt(r)).getChildCount(); c++)
                buttons.add((RadioButton) ((ViewGroup) group.getChildAt(r)).getChildAt(c));
        return buttons;
    }

    private static boolean submitting() {
        // Before any submission the latest dialog is the share dialog opened earlier, so this is
        // false only while that one is no longer showing.
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void reportsWithCategoryDetailsAndPictureAndRefusesWithoutCategory() throws IOException {
        AppHost device = AppHost.device();
        Fixtures.User author = Fixtures.user(device.app);
        String title = "Bad" + System.nanoTime();
        Fixtures.publish(device.app, author, 0, title, "Something to report.");
        device.home();
        Activity a = Show.open(device, 1, title);
        device.runUntil(() -> Show.text(a, R.id.tvClassifyTitle).equals(title));
        Show.click(device, a.findViewById(R.id.tvClassifyDetailShare));
        Show.click(device, ShadowDialog.getLatestDialog().findViewById(R.id.ivShowContentBbarReport));
        Activity report = device.waitFor(ShowContentReportActivity.class);
        // The categories arrive asynchronously, so the test waits for all eleven before indexing
        // into them.
        device.runUntil(() -> categories(report).size() == 11);
        View submit = report.findViewById(R.id.tvSubmitButton);

        Show.click(device, submit);   // no category chosen
        assertFalse(submitting());
        categories(report).get(8).performClick();   // a copy: needs the original's address
        assertEquals("需要说明原创作品的连接地址或其他可直接访问的方式以及证明信息，以便核实。", ((EditText) report.findViewById(R.id.etReportDetail)).getHint().toString());
        // The hint changed with the category, but with the detail still empty this submit must not
        // start either.
        Show.click(device, submit);
        assertFalse(submitting());

        categories(report).get(2).performClick();
        ((EditText) report.findViewById(R.id.etReportDetail)).setText("It breaks the law");
        Show.click(device, report.findViewById(R.id.ivReportPicV));
        Show.click(device, ShadowDialog.getLatestDialog().findViewById(R.id.tvBsdTitleMydetail));   // 手机相册
        // The album choice leaves an outside request behind, and its action must be ACTION_PICK.
        assertEquals(Intent.ACTION_PICK, device.outsideRequest().getAction());
        // A real PNG is written to the cache directory and answered as the picked data, so the
        // screen has a readable picture to attach.
        File picture = new File(report.getCacheDir(), "proof.png");
        Files.write(picture.toPath(), Show.png(0xffcc0000));
        device.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        Show.click(device, submit);
        TextView said = ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog);
        // Waits on the text of the submit dialog, which turns to the success message once the
        // server answers.
        device.runUntil(() -> said.getText().toString().equals("提交成功"));
        device.runUntil(report::isFinishing);
    }
}
