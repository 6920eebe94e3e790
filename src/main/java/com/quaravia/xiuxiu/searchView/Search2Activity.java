/*
 * Runs a search screen: a SearchView in a header bar above a container that first holds
 * Search2Fragment. On submit, a Search2ResultFragment is pushed onto the back stack. Each
 * non-empty text change posts the query to the server's search-history endpoint, and the returned
 * titles fill a suggestion ListView over the fragment; tapping one submits it. Choosing a result
 * opens one of four content activities for result, and on return the result fragment's listener is
 * called back. The background follows the app's colour mode, updated through ListenerClass from
 * onCreate until onDestroy.
 */
package com.quaravia.xiuxiu.searchView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentAudioActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentPicActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentVideoActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.common;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Search2Activity extends ContainerActivity implements Search2ResultFragment.OnS2ResultFragListener,
        Search2Fragment.OnS2FragInterListener, ListenerClass.ListenerInterface {
    /**
     * Request code for the content activities; onActivityResult acts only on this code.
     */
    private final int REQUEST_CODE_FOR_SHOW_ACTIVITY = 1111;

    private int accountId;
    private int classifyId;
    private int presentStyle;
    /**
     * Set when a suggestion is tapped, so the text change from filling in that title starts no new
     * history request; onQueryTextChange clears it again.
     */
    private boolean listSelected;
    private SearchView searchView;
    private EditText textView;
    private ConstraintLayout llSerchAty;
    private ListView lvSearchView;
    private Search2ListAdapter adapter;
    private final Handler outHandler = new Handler();
    /**
     * Shared with the adapter and changed only on the main thread; network results reach it
     * through outHandler.
     */
    private final List<Map<String, String>> searchHisList = new ArrayList<>();
    /**
     * The result fragment's listener, stored when a result opens a content activity and called
     * when that activity returns.
     */
    private Search2ResultFragment.OnS2ResultFragListener listener;

    private final Runnable refreshSearchList = new Runnable() {
        @Override
        public void run() {
            // Hides the suggestion list when the list is empty and shows it otherwise.
            if (searchHisList.size() <= 0) {
                lvSearchView.setVisibility(View.GONE);
            } else {
                lvSearchView.setVisibility(View.VISIBLE);
            }
            adapter.notifyDataSetChanged();
        }
    };

    /**
     * Sends the category as type and the typed text as queryText. The callback does no UI work
     * directly; everything visible goes through outHandler, which was created on the main thread
     * with the activity.
     */
    private void getSearchHisList(final int classifyId, final String queryText) {
        String url = "/search/searchHisByTitle";
        Map<String, Object> map = new HashMap<>();
        map.put("type", classifyId);
        map.put("queryText", queryText);
        HttpURLConnectionUtil.post(this, url, map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // The utility reports a timeout as the string timeOut rather than a response body.
                if (result.equals("timeOut")) {
                    // Toast needs a Looper, so it is shown on the main thread.
                    outHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(Search2Activity.this, "连接超时！", Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    try {
                        JSONObject resultJsonObj = new JSONObject(result.toString());
                        // Only a body whose status field is 200 is used. Other statuses change
                        // nothing, and malformed JSON is caught below and only logged.
                        if (resultJsonObj.getInt("status") == HttpURLConnection.HTTP_OK) {
                            JSONArray jsonArray = resultJsonObj.getJSONArray("data");
                            final List<Map<String, String>> newList = new ArrayList<>();
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObj = jsonArray.getJSONObject(i);
                                Map<String, String> map = new HashMap<>();
                                map.put("type", jsonObj.getString("type"));
                                // searchcontent is stored under title, the key that item clicks
                                // read back.
                                map.put("title", jsonObj.getString("searchcontent"));
                                map.put("num", jsonObj.getString("num"));
                                newList.add(map);
                            }
                            outHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Shown only for the present query, and not over the results.
                                    Fragment present = getSupportFragmentManager().findFragmentById(R.id.flSearch);
                                    // Responses for text the user has already changed are dropped
                                    // by comparing against the current query.
                                    if (queryText.equals(searchView.getQuery().toString())
                                            && present instanceof Search2Fragment && !present.isHidden()) {
                                        searchHisList.addAll(newList);
                                        refreshSearchList.run();
                                    }
                                }
                            });
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private void setPresentColorMode(int presentColorMode) {
        // Mode 0 reads a per-style colour from common.paramMap under searchAtyBackColorS plus
        // presentStyle, for example searchAtyBackColorS2 for style 2. It falls back to light grey
        // when the entry is missing or is just a pair of quote characters. Mode 1 is light grey,
        // mode 2 dark grey, and any other mode leaves the background unchanged.
        switch (presentColorMode) {
            case 0:
                String strLLSerch;
                strLLSerch = common.paramMap.get("searchAtyBackColor" + 'S' + presentStyle);
                if (strLLSerch != null && !strLLSerch.equals("\"\"")) {
                    // The stored value must be a colour string Color.parseColor accepts, such as
                    // #RRGGBB, or the call throws.
                    llSerchAty.setBackgroundColor(Color.parseColor(strLLSerch.trim()));
                    return;
                }
                llSerchAty.setBackgroundColor(getResources().getColor(R.color.colorElightGray));
                break;
            case 1:
                llSerchAty.setBackgroundColor(getResources().getColor(R.color.colorElightGray));
                break;
            case 2:
                llSerchAty.setBackgroundColor(getResources().getColor(R.color.colorDarkLittleGray));
                break;
            default:
        }
    }

    @Override
    public void listenerCallSetColorMode() {
        // Called by ListenerClass when the app's colour mode changes; the current mode is read
        // from App, not from the intent.
        int presentColorMode = ((App) getApplication()).getPresentColorMode();
        setPresentColorMode(presentColorMode);
    }

    @Override
    public void listenerInterfaceCall() {
    }

    @Override
    public void listenerInterfaceCallBack() {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listener was stored in onS2ResultFragListener just before this request code was
        // used.
        if (requestCode == REQUEST_CODE_FOR_SHOW_ACTIVITY) {
            listener.onS2ResultFragCallBack();
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a visible suggestion list over the search fragment. Otherwise it sets
        // RESULT_OK and the default handling pops the result fragment or finishes the activity.
        Fragment present = getSupportFragmentManager().findFragmentById(R.id.flSearch);
        if (present instanceof Search2Fragment) {
            if (!present.isHidden() && lvSearchView.getVisibility() == View.VISIBLE) {
                lvSearchView.setVisibility(View.GONE);
                return;
            }
        }
        setResult(Activity.RESULT_OK, new Intent());
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search2_activity);

        Intent intent = getIntent();
        // -1 stands for an absent account or category id, and 0 for absent colour mode or style.
        this.accountId = intent.getIntExtra("accountId", -1);
        this.classifyId = intent.getIntExtra("classifyId", -1);
        int presentColorMode = intent.getIntExtra("presentColorMode", 0);
        this.presentStyle = intent.getIntExtra("presentStyle", 0);

        llSerchAty = findViewById(R.id.llSerchAty);
        setPresentColorMode(presentColorMode);
        final LinearLayout llSearchHeadBar = findViewById(R.id.llSearchHeadBar);
        final TextView tvSearchConform = findViewById(R.id.tvSearchConform);
        final TextView tvSearchCancle = findViewById(R.id.tvSearchCancle);
        // Top padding equal to the status bar height keeps the header below it.
        llSearchHeadBar.setPadding(0, common.getStatusBarHeight(this), 0, 0);

        searchView = findViewById(R.id.searchView);
        searchView.setIconifiedByDefault(false);
        searchView.onActionViewExpanded();
        searchView.setQueryHint("请输入搜索内容");
        // search_src_text is the SearchView's inner EditText; the rest of the activity reads and
        // writes the query through it.
        textView = searchView.findViewById(R.id.search_src_text);
        textView.setTextSize(15);
        textView.setBackground(null);
        textView.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        textView.setTextColor(getResources().getColor(R.color.colorDarkGray));
        ImageView search_close_btn = findViewById(R.id.search_close_btn);
        search_close_btn.setImageResource(R.drawable.ic_select_remove);
        ImageView search_mag_icon = findViewById(R.id.search_mag_icon);
        search_mag_icon.setImageResource(R.drawable.ic_bar_search_dark);
        Search2Fragment search2Fragment = Search2Fragment.newInstance(accountId, classifyId);
        // The first fragment is not added to the back stack, so back from it finishes the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(R.id.flSearch, search2Fragment, "Search2Fragment")
                .setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_left_out, R.anim.frag_slide_left_in, R.anim.frag_slide_right_out)
                .commit();

        lvSearchView = findViewById(R.id.lvSearView);
        adapter = new Search2ListAdapter(this, searchHisList);
        lvSearchView.setAdapter(adapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                lvSearchView.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(query)) {
                    // Each non-empty submit pushes a new result fragment so back returns to the
                    // previous one; an empty submit only hides the suggestions.
                    Search2ResultFragment search2ResultFragment = Search2ResultFragment.newInstance(accountId, classifyId, query);
                    getSupportFragmentManager().beginTransaction()
                            .setCustomAnimations(R.anim.frag_slide_right_in, R.anim.frag_slide_left_out, R.anim.frag_slide_left_in, R.anim.frag_slide_right_out)
                            .replace(R.id.flSearch, search2ResultFragment)
                            .addToBackStack(null)
                            .commit();
                    textView.clearFocus();
                    searchView.clearFocus();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Stale suggestions are cleared at once for any non-empty text. Then either new
                // ones are requested or, right after a suggestion tap, the request is skipped and
                // listSelected is reset.
                if (!TextUtils.isEmpty(newText) || newText.length() != 0) {
                    searchHisList.clear();
                    adapter.notifyDataSetChanged();
                    if (!listSelected) {
                        getSearchHisList(classifyId, newText);
                    } else {
                        adapter.notifyDataSetChanged();
                        listSelected = false;
                        lvSearchView.setVisibility(View.GONE);
                    }
                } else {
                    // Clearing the field empties the suggestions and, if the result fragment is
                    // showing, goes back to the search fragment through onBackPressed.
                    searchHisList.clear();
                    lvSearchView.setVisibility(View.GONE);
                    Fragment present = getSupportFragmentManager().findFragmentById(R.id.flSearch);
                    if (present instanceof Search2ResultFragment) {
                        if (!present.isHidden()) {
                            onBackPressed();
                        }
                    }
                }
                return true;
            }
        });

        tvSearchCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tvSearchConform.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submits the current text through the same path as the keyboard's search key.
                searchView.setQuery(textView.getText(), true);
            }
        });

        lvSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Must be set before setText, whose text-change callback reads and clears it, so
                // no history request starts for the chosen title.
                listSelected = true;
                textView.setText(searchHisList.get(position).get("title"));
                searchView.setQuery(textView.getText(), true);
            }
        });

        // Paired with the removal in onDestroy, so colour callbacks stop once the activity is
        // destroyed.
        ListenerClass.addColorModeListener(this);
    }

    @Override
    protected void onDestroy() {
        ListenerClass.removeColorModeListener(this);
        super.onDestroy();
    }

    @Override
    public void onS2FragHisListener(String s) {
        // setText triggers onQueryTextChange, which requests suggestions for this history entry;
        // the cursor is moved to the end.
        textView.setText(s);
        textView.setSelection(textView.length());
    }

    @Override
    public void onS2FragHotListener(String s) {
        textView.setText(s);
        textView.setSelection(textView.length());
    }

    @Override
    public void onS2ResultFragCallBack() {

    }

    @Override
    public void onS2ResultFragListener(int dataId, SubClassifyRvHolder subClassifyRvHolder, int classifyId, Search2ResultFragment.OnS2ResultFragListener listener) {
        this.listener = listener;
        Intent intent = null;
        switch (classifyId) {
            case 1:
                intent = new Intent(this, ShowContentWriteActivity.class);
                break;
            case 2:
                intent = new Intent(this, ShowContentPicActivity.class);
                break;
            case 3:
                intent = new Intent(this, ShowContentAudioActivity.class);
                break;
            case 4:
                intent = new Intent(this, ShowContentVideoActivity.class);
        }

        Bundle bundle = new Bundle();
        bundle.putInt("DATAID", dataId);
        bundle.putInt("PUBLISHERID", subClassifyRvHolder.getItemAuthorID());
        bundle.putString("CONTENTPROXYURL", null);
        bundle.putInt("CLASSIFYID", classifyId);
        bundle.putBoolean("ISMYHYFLAG", false);
        bundle.putInt("MYITEMFLAG", -1);
        bundle.putString("IMITEMIMAGEPATH", subClassifyRvHolder.getItemImagePath());
        bundle.putString("PUBLISHDATE", subClassifyRvHolder.getPublishDate());
        bundle.putInt("ZANCNT", Integer.valueOf(subClassifyRvHolder.getItemDianZanNum()));
        bundle.putInt("READCNT", Integer.valueOf(subClassifyRvHolder.getItemHotNum()));
        bundle.putInt("SORTFLAG", -1);
        bundle.putString("ITEMCONTENT", subClassifyRvHolder.getContent());
        if (intent != null) {
            intent.putExtra("BUNDLE", bundle);
        }
        startActivityForResult(intent, REQUEST_CODE_FOR_SHOW_ACTIVITY);
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }
}
