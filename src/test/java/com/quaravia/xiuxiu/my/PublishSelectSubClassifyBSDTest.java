/*
 * Robolectric test of the sub-classification sheet on the publish screen opened with index 0,
 * after a title and content are filled in. The floating button stays locked until the
 * sub-classifications have loaded. The test opens the sheet and checks that picking four grid
 * items is refused with a toast. It then cancels, reopens the same dialog, picks one item and
 * confirms it, which does not publish. A later press of Done publishes straight away without
 * asking again, and the saved record carries the chosen sub-classification name.
 */
package com.quaravia.xiuxiu.my;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.GridView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.MovableImageButton;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.quaravia.xiuxiu.my.Publish.click;
import static com.quaravia.xiuxiu.my.Publish.dialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublishSelectSubClassifyBSDTest {
    @Test
    public void floatingButtonOpensTheSheetUpToThreeCancelRestoresAndTheChoiceIsPublished() throws JSONException {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app);
        PublishActivity pa = Publish.open(host, me, 0);
        ((EditText) pa.findViewById(R.id.etPlTitle)).setText("夜");
        ((EditText) pa.findViewById(R.id.etPlWriteContent)).setText("月光");
        MovableImageButton button = pa.findViewById(R.id.mivPublishSubclassify);
        host.runUntil(button::isClickable);                // unlocked once the sub-classifications came
        button.performClick();
        Dialog sheet = dialog();
        assertTrue(sheet.isShowing());
        GridView grid = sheet.findViewById(R.id.gvBsdNoteSubclassify);
        host.runUntil(() -> grid.getChildCount() == 4);
        // Each grid item is clicked with its position as both position and id; the fourth click
        // goes past the limit of three, so the latest toast is the limit warning.
        for (int i = 0; i < 4; i++) grid.performItemClick(grid.getChildAt(i), i, i);
        assertEquals("最多标识3个子类，建议标识1个！", ShadowToast.getTextOfLatestToast());
        click(sheet, R.id.tvBsdNoNoteSubclassify);         // cancel: none chosen again
        assertFalse(sheet.isShowing());

        button.performClick();
        // The second press reuses the same Dialog instance, which is why the grid found during the
        // first opening still refers to the live grid here.
        assertSame(sheet, dialog());
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        click(sheet, R.id.tvBsdYesNoteSubclassify);        // kept, not published yet
        assertFalse(pa.isFinishing());
        // Because a sub-classification is already confirmed, Done publishes without reopening the
        // sheet, and the sheet stays closed as asserted next.
        click(pa, R.id.tvTitleBarSelectDone);              // chosen: publishes at once
        Publish.dialogSays(host, "发布成功！");
        assertFalse(sheet.isShowing());
        // The user has published only this one item, so index 0 of their records is it; grid
        // position 3 is expected to be 随笔.
        assertEquals("随笔", Publish.mine(host, me).getJSONObject(0).getString("subclassifyname"));
    }
}
