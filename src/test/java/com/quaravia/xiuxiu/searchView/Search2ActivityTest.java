/*
 * Robolectric tests of the search screen: paged results, the hot list, history kept per login,
 * suggestions, search bound to a classify in multi-sheet style, and the logged-out history note.
 * Helpers open the screen from the home tool bar, saving a login first when given a user. Others
 * type and confirm a query and then wait for the result-count line, scroll the results to load the
 * next page, and read rows of the recycler views. Test items are published through Fixtures under
 * a nanoTime word, so only they match.
 */
package com.quaravia.xiuxiu.searchView;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quaravia.xiuxiu.AppHost;
import com.quaravia.xiuxiu.Fixtures;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;
import com.quaravia.xiuxiu.login.LoginActivity;
import com.quaravia.xiuxiu.outViewPager.OutActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class Search2ActivityTest {
    /** Logged in as u (when not null), from the home tool bar's search button. */
    private static Search2Activity open(AppHost host, Fixtures.User u) {
        // With a null user the stored login, if any, is left as it is.
        if (u != null) Fixtures.saveLogin(host.app, u);
        host.home().findViewById(R.id.tvAnibarSearch).performClick();
        return host.waitFor(Search2Activity.class);
    }

    private static TextView row(RecyclerView rv, int pos, int id) {
        // The view holder is null for a row that is not laid out, so callers step or scroll first.
        return rv.findViewHolderForAdapterPosition(pos).itemView.findViewById(id);
    }

    private static String count(Search2Activity s) {
        TextView tv = s.findViewById(R.id.tvSearchResultNull);
        // An empty string while the count view is absent lets the wait go on instead of failing on
        // null.
        return tv == null ? "" : tv.getText().toString();
    }

    /** Types the query and taps 搜索; waits for the result count. */
    private static void search(AppHost host, Search2Activity s, String query, String count) {
        ((EditText) s.findViewById(R.id.search_src_text)).setText(query);
        s.findViewById(R.id.tvSearchConform).performClick();
        // The count line reads "共搜到N条" ("N items found"). The wait ends only on the exact expected
        // text.
        host.runUntil(() -> count.equals(count(s)));
    }

    /** Scrolls the results down, as far as the next page. */
    private static void scroll(AppHost host, Search2Activity s, String count) {
        ((RecyclerView) s.findViewById(R.id.rvSearchResult)).scrollBy(0, 20000);
        // 20000 px is far past the end of any page, which reaches the point where the next page
        // loads.
        host.runUntil(() -> count.equals(count(s)));
    }

    @Test
    public void queryGivesPagedResultsOfTheClassifyAndARowOpensItsDetail() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), other = Fixtures.user(host.app);
        String word = "q" + System.nanoTime();
        // The test publishes 22 items. The first page shows 20 and the scroll adds the last 2,
        // giving the counts expected later.
        for (int i = 0; i < 22; i++) Fixtures.publish(host.app, other, 0, word + " " + i, "text " + i);
        Search2Activity s = open(host, me);
        RecyclerView hot = s.findViewById(R.id.rvHotSearch);
        // The hot list loads asynchronously.
        host.runUntil(() -> hot.getAdapter().getItemCount() > 0);
        hot.findViewHolderForAdapterPosition(0).itemView.performClick();   // fills the query in
        assertEquals(row(hot, 0, R.id.tvHotSearchItem).getText().toString(),
                ((EditText) s.findViewById(R.id.search_src_text)).getText().toString());
        ((EditText) s.findViewById(R.id.search_src_text)).setText("");
        s.findViewById(R.id.tvSearchConform).performClick();   // an empty query sends nothing
        host.step();
        // The results fragment stays in place, so the empty query changed nothing.
        assertTrue(s.getSupportFragmentManager().findFragmentById(R.id.flSearch) instanceof Search2Fragment);

        search(host, s, word, "共搜到20条");
        scroll(host, s, "共搜到22条");
        RecyclerView rv = s.findViewById(R.id.rvSearchResult);
        rv.scrollToPosition(0);
        // Scrolling back and stepping lays row 0 out again, so its holder exists.
        host.step();
        // Classification 0 is labelled "短文" (short text).
        assertEquals("短文", row(rv, 0, R.id.tvItemClassify).getText().toString());
        // No one has read the item yet, so its hot value starts at 0.
        assertEquals("0", row(rv, 0, R.id.tvItemHotValue).getText().toString());
        rv.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShowContentWriteActivity detail = host.waitFor(ShowContentWriteActivity.class);
        // The row stays bound under the opened detail, so its title can be read now.
        String title = row(rv, 0, R.id.tvItemTitle).getText().toString();
        host.runUntil(() -> title.equals(((TextView) detail.findViewById(R.id.tvClassifyTitle)).getText().toString()));
        host.back();
        host.waitFor(Search2Activity.class);
        host.runUntil(() -> !"0".equals(row(rv, 0, R.id.tvItemHotValue).getText().toString()));   // its read counted
    }

    private static List<String> history(AppHost host, int size) {
        RecyclerView his = host.top().findViewById(R.id.rvHisSearch);
        // Waiting for the count, then stepping, makes sure every row has a laid-out holder before
        // it is read.
        host.runUntil(() -> his.getAdapter().getItemCount() == size);
        host.step();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < size; i++) names.add(row(his, i, R.id.tvItemName).getText().toString());
        return names;
    }

    /** Leaves the search screen, opens the app again and its search screen. */
    private static void reopen(AppHost host) {
        // Back leaves the search screen, and open with null keeps the saved login.
        host.back();
        open(host, null);
    }

    @Test
    public void historyHoldsEachQueryOnceFillsTheFieldWhenTappedAndDeletesOneOrAll() {
        AppHost host = AppHost.device();
        Fixtures.User me = Fixtures.user(host.app), other = Fixtures.user(host.app);
        String a = "a" + System.nanoTime(), b = "b" + System.nanoTime();
        // There are 21 items, so the scroll loads a second page of one.
        for (int i = 0; i < 21; i++) Fixtures.publish(host.app, other, 0, a + " " + i, "text");
        Search2Activity s = open(host, me);
        search(host, s, a, "共搜到20条");
        scroll(host, s, "共搜到21条");   // a second page is no second search
        host.back();
        // A query with no results is still recorded.
        search(host, s, b, "共搜到0条");
        host.back();
        // History lists the newest query first and holds each query once, even though a was paged
        // twice.
        assertEquals(Arrays.asList(b, a), history(host, 2));
        ((EditText) s.findViewById(R.id.search_src_text)).setText(a);   // typed, not sent: it is suggested
        ListView suggested = s.findViewById(R.id.lvSearView);
        // Exactly one suggestion, from the one stored query that matches what was typed.
        host.runUntil(() -> suggested.getVisibility() == View.VISIBLE && suggested.getCount() == 1);
        host.back();   // closes the suggestions only
        assertEquals(View.GONE, suggested.getVisibility());

        RecyclerView his = s.findViewById(R.id.rvHisSearch);
        // Row 1 is the older query, a.
        row(his, 1, R.id.tvItemName).performClick();   // a tapped entry fills the search field
        assertEquals(a, ((EditText) s.findViewById(R.id.search_src_text)).getText().toString());
        // A long press on b, then a tap on its picture view, deletes that entry, which leaves only
        // a.
        row(his, 0, R.id.tvItemName).performLongClick();
        his.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.ivItemPic).performClick();
        assertEquals(Arrays.asList(a), history(host, 1));
        reopen(host);   // the server holds the same
        assertEquals(Arrays.asList(a), history(host, 1));

        // Clearing empties the list here, and after reopening it stays empty.
        host.top().findViewById(R.id.tvClearHis).performClick();
        history(host, 0);
        reopen(host);
        // The second gives the server's history reply time to arrive before the count is checked.
        host.run(1000);
        assertEquals(0, ((RecyclerView) host.top().findViewById(R.id.rvHisSearch)).getAdapter().getItemCount());
    }

    @Test
    public void searchFromAClassifyInMultiSheetStyleKeepsToThatClassify() {
        AppHost host = AppHost.device();
        Fixtures.User other = Fixtures.user(host.app);
        String word = "m" + System.nanoTime();
        Fixtures.publish(host.app, other, 0, word + " article", "text");
        Fixtures.publish(host.app, other, 1, word + " pictures", "");
        // Style 1 is the multi-sheet style.
        host.app.getSharedPreferences("splash_pref", 0).edit().putInt("presentStyle", 1).commit();
        OutActivity out = host.home();
        // The entry view exists only once the home fragment is in place.
        host.runUntil(() -> out.findViewById(R.id.ivMainItemWrite) != null);
        out.findViewById(R.id.ivMainItemWrite).performClick();   // the 短文 sheet
        host.run(500);
        out.findViewById(R.id.tvAnibarSearch).performClick();
        Search2Activity s = host.waitFor(Search2Activity.class);
        // Both items contain the word, but only the one in classify 0 is counted.
        search(host, s, word, "共搜到1条");
        host.step();
        assertEquals("短文", row(s.findViewById(R.id.rvSearchResult), 0, R.id.tvItemClassify).getText().toString());
    }

    @Test
    public void loggedOutTheHistoryAsksForALoginAndKeepsSearchesAfterIt() {
        AppHost host = AppHost.device();
        Fixtures.User u = Fixtures.user(host.app);
        Search2Activity s = open(host, null);
        TextView note = s.findViewById(R.id.tvSearchHisNote);
        // Logged out, the note asking for a login shows where the history would be.
        assertEquals(View.VISIBLE, note.getVisibility());
        note.performClick();
        LoginActivity login = host.waitFor(LoginActivity.class);
        ((EditText) login.findViewById(R.id.etLgAccount)).setText(u.phone);
        ((EditText) login.findViewById(R.id.etLgPass)).setText(u.password);
        ((CheckBox) login.findViewById(R.id.cbLoginAgreement)).setChecked(true);
        login.findViewById(R.id.tvLgLgButton).performClick();
        host.waitFor(Search2Activity.class);
        // Once the login succeeds the note hides, on the same screen that was open before.
        assertEquals(View.GONE, note.getVisibility());
        String word = "l" + System.nanoTime();
        search(host, s, word, "共搜到0条");
        host.back();
        // The search made after logging in is kept in that user's history.
        assertEquals(Arrays.asList(word), history(host, 1));
    }
}
