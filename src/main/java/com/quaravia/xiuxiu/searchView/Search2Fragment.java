/*
 * Shows a horizontal row of hot search terms and a two-column grid of the user's search history
 * for one classify id. Both are loaded from the server, and a tapped term is passed to the host
 * activity through OnS2FragInterListener. newInstance stores the account id and classify id, and
 * onCreate reads them back. onCreateView builds both adapters over the fragment's own lists and
 * then starts the hot and history requests. Their callbacks parse the JSON and post the list swap
 * and adapter refresh through outHandler. History is skipped for the no-login account id: a note
 * invites login, and onActivityResult loads history once a real account id is known.
 */
package com.quaravia.xiuxiu.searchView;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.login.LoginActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class Search2Fragment extends Fragment {
    /**
     * Bundle keys shared by newInstance and onCreate, so writing and reading the arguments must go
     * through these same constants.
     */
    private static final String ARG_PARAM1 = "accountId";
    private static final String ARG_PARAM2 = "classifyId";

    private int accountId;
    private int classifyId;
    /**
     * Account id meaning "not logged in", read from an integer resource in onCreateView; every
     * history call and visibility check compares accountId against it.
     */
    private int noLoginAccountId;

    private RecyclerView hisSearchRecyclerView;
    private TextView tvSearchHisNote;
    private TextView tvSearchHisNoteDes;
    private Search2HisRvAdapter rvHisSearch2HisRvAdapter;
    private Search2HotRvAdapter rvHotSearchViewAdapter;
    /**
     * Set to true by the history adapter on a long-press; the next touch-down on the history grid
     * re-attaches the adapter and resets it to false.
     */
    private boolean delTag = false;

    private Context context;

    /**
     * Built with the no-argument constructor, so it posts to the Looper of the thread that creates
     * the fragment; network callbacks use it for toasts and list updates.
     */
    private final Handler outHandler = new Handler();
    /**
     * Only notifies the history adapter; hisDataList must already hold the new rows when this
     * runs.
     */
    private final Runnable refreshSearchHis = new Runnable() {
        public void run() {
            rvHisSearch2HisRvAdapter.notifyDataSetChanged();
        }
    };
    /**
     * Host activity, set in onAttach and cleared in onDetach; both adapters receive the value it
     * has when onCreateView runs.
     */
    private OnS2FragInterListener mListener;

    private static final int REQUEST_CODE_LOGIN = 11;
    /**
     * Both lists are handed to the adapters by reference, so they are cleared and refilled in
     * place and never replaced.
     */
    private final List<String> hotDataList = new ArrayList<>();
    private final List<Search2RvHolder> hisDataList = new ArrayList<>();

    public Search2Fragment() {
    }

    /**
     * Posts accountId and type to the clear-history endpoint with the saved token. It returns at
     * once for the no-login id. Only a timeout result is acted on; any other reply is ignored.
     */
    private void clearHisSearchData(int accountId, int type) {
        if (accountId == noLoginAccountId) {
            return;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("accountId", accountId);

        HttpURLConnectionUtil.post(context, "/search/clearHis", map,
                UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        if (result.equals("timeOut")) {
                            // Toast needs a Looper, so it is shown on the handler's thread.
                            outHandler.post(new Runnable() {
                                public void run() {
                                    // context is the value captured in onCreate; the check skips
                                    // the toast if it was never set.
                                    if (context != null) {
                                        Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                });

    }

    /**
     * Requests this account's history for the classify type and returns at once for the no-login
     * id. hisDataList is cleared immediately, so the grid empties before the reply arrives, and it
     * is cleared again on the handler's thread before the parsed rows are added.
     */
    private void loadHisSearchData(int accountId, int type) {
        if (accountId == noLoginAccountId) {
            return;
        }
        hisDataList.clear();
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);
        map.put("accountId", accountId);

        HttpURLConnectionUtil.post(context, "/search/queryUserSearchHis", map,
                UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        if (result.equals("timeOut")) {
                            outHandler.post(new Runnable() {
                                public void run() {
                                    if (context != null) {
                                        Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            try {
                                JSONObject jsonObjectAll = new JSONObject(result.toString());
                                // Any status other than 200 posts nothing, so the history list
                                // stays as cleared above.
                                if (jsonObjectAll.getInt("status") == 200) {
                                    JSONArray jsonArrayData = jsonObjectAll.getJSONArray("data");
                                    int max = 50;
                                    // Caps the entries read: with 73 entries in data, rvSize is 50
                                    // and the last 23 are never looked at; with 12, all 12 are
                                    // read.
                                    int rvSize = jsonArrayData.length() > max ? max : jsonArrayData.length();
                                    String name;
                                    int id;
                                    final List<Search2RvHolder> rows = new ArrayList<>();
                                    for (int i = 0; i < rvSize; i++) {
                                        JSONObject jsonObject = jsonArrayData.getJSONObject(i);
                                        name = jsonObject.getString("searchcontent");
                                        // Drops blank names and names made of just two
                                        // double-quote characters; dropped entries still count
                                        // toward the 50-entry cap, so fewer than 50 rows can show.
                                        if (name != null && !name.equals("") && !name.equals("\"\"")) {
                                            id = jsonObject.getInt("id");
                                            rows.add(new Search2RvHolder(id, name));
                                        }
                                    }
                                    // The rows were read on the callback thread; the list is
                                    // replaced and the adapter notified on the handler's thread.
                                    outHandler.post(new Runnable() {
                                        public void run() {
                                            hisDataList.clear();
                                            hisDataList.addAll(rows);
                                            refreshSearchHis.run();
                                        }
                                    });
                                }
                            } catch (JSONException e) {
                                // A malformed reply or a missing key stops parsing here; nothing
                                // is posted, so the list stays empty.
                                e.printStackTrace();
                            }

                        }
                    }
                });
    }

    /**
     * Hot terms are requested with no token, so they load for logged-in and logged-out users
     * alike; unlike history, there is no cap on how many rows are kept.
     */
    private void loadHotSearchData(int type) {
        hotDataList.clear();
        Map<String, Object> map = new HashMap<>();
        map.put("type", type);

        HttpURLConnectionUtil.post(context, "/search/queryHotSearch", map, null,
                null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        if (result.equals("timeOut")) {
                            outHandler.post(new Runnable() {
                                public void run() {
                                    if (context != null) {
                                        Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            try {
                                JSONObject jsonObjectAll = new JSONObject(result.toString());
                                if (jsonObjectAll.getInt("status") == 200) {
                                    JSONArray jsonArrayData = jsonObjectAll.getJSONArray("data");

                                    String name;
                                    final List<String> rows = new ArrayList<>();
                                    for (int i = 0; i < jsonArrayData.length(); i++) {
                                        JSONObject jsonObject = jsonArrayData.getJSONObject(i);
                                        name = jsonObject.getString("searchcontent");
                                        if (name != null && !name.equals("") && !name.equals("\"\"")) {
                                            rows.add(name);
                                        }
                                    }
                                    outHandler.post(new Runnable() {
                                        public void run() {
                                            hotDataList.clear();
                                            hotDataList.addAll(rows);
                                            refreshSearchHot.run();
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

    /**
     * Declared after the methods that use it, but field initialisers run at construction, so it is
     * set before any callback can run it.
     */
    private final Runnable refreshSearchHot = new Runnable() {
        public void run() {
            rvHotSearchViewAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Puts both ids into the argument bundle. The framework keeps this bundle when it re-creates
     * the fragment, so onCreate reads the ids back from it.
     */
    public static Search2Fragment newInstance(int accountId, int classifyId) {
        Search2Fragment fragment = new Search2Fragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, accountId);
        args.putInt(ARG_PARAM2, classifyId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles the return from the LoginActivity that is started by tapping the login note. On
        // RESULT_OK the stored account id is read again. In either case, if the id is now a real
        // account, the note hides, history loads and the id goes to Search2Activity.
        if (requestCode == REQUEST_CODE_LOGIN) {
            if (resultCode == Activity.RESULT_OK) {
                accountId = UpdateAccountId.readAccountId(context);
            }
            if (accountId != noLoginAccountId) {
                tvSearchHisNote.setVisibility(View.GONE);
                tvSearchHisNoteDes.setVisibility(View.GONE);
                loadHisSearchData(accountId, classifyId);
                // Runs right after loadHisSearchData has cleared the list, so the grid shows empty
                // until the parsed rows are posted.
                rvHisSearch2HisRvAdapter.notifyDataSetChanged();
                //把accountId传回给Search2Activity
                if (getActivity() != null) {
                    ((Search2Activity) getActivity()).setAccountId(accountId);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time when the host does not implement the listener, because both
        // adapters call it on every tap.
        if (context instanceof OnS2FragInterListener) {
            mListener = (OnS2FragInterListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            accountId = getArguments().getInt(ARG_PARAM1);
            classifyId = getArguments().getInt(ARG_PARAM2);
        }
        // Captured once and used afterwards by every request, adapter and toast in this fragment.
        context = getContext();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.search2_fragment, container, false);

        // Must be read before the visibility check and loadHisSearchData below, which both compare
        // against it.
        noLoginAccountId = getResources().getInteger(R.integer.nologin_accountid);
        TextView tvClearHis = rootView.findViewById(R.id.tvClearHis);

        tvSearchHisNote = rootView.findViewById(R.id.tvSearchHisNote);
        tvSearchHisNoteDes = rootView.findViewById(R.id.tvSearchHisNoteDes);

        //热门搜索
        RecyclerView rvHotSearchRecyclerView = rootView.findViewById(R.id.rvHotSearch);
        LinearLayoutManager layoutManager =
                new LinearLayoutManager(context);
        // A horizontal linear layout puts all hot terms in one sideways-scrolling row.
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        rvHotSearchRecyclerView.setLayoutManager(layoutManager);

        rvHotSearchViewAdapter =
                new Search2HotRvAdapter(context, hotDataList, mListener);
        rvHotSearchRecyclerView.setAdapter(rvHotSearchViewAdapter);
        // The adapter is attached before the request starts, so refreshSearchHot always has an
        // adapter to notify when the reply is posted.
        loadHotSearchData(classifyId);
        //历史搜索
        if (accountId == noLoginAccountId) {
            tvSearchHisNote.setVisibility(View.VISIBLE);
            tvSearchHisNoteDes.setVisibility(View.VISIBLE);
        } else {
            tvSearchHisNote.setVisibility(View.GONE);
            tvSearchHisNoteDes.setVisibility(View.GONE);
        }
        hisSearchRecyclerView = rootView.findViewById(R.id.rvHisSearch);
        StaggeredGridLayoutManager hisLayoutManager =
                new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        hisSearchRecyclerView.setLayoutManager(hisLayoutManager);
        rvHisSearch2HisRvAdapter =
                new Search2HisRvAdapter(context, hisDataList, mListener, this);
        hisSearchRecyclerView.setAdapter(rvHisSearch2HisRvAdapter);
        // For the no-login id this returns at once, leaving the grid empty.
        loadHisSearchData(accountId, classifyId);

        tvClearHis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The grid empties at once, whatever the server replies; for the no-login id
                // clearHisSearchData sends nothing, so only the local list is cleared.
                hisDataList.clear();
                rvHisSearch2HisRvAdapter.notifyDataSetChanged();
                clearHisSearchData(accountId, classifyId);
            }
        });

        hisSearchRecyclerView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a touch-down ends delete mode. Returning false leaves the event to the
                // RecyclerView, so scrolling and item clicks still work.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (delTag) {
                        // Re-attaching the same adapter makes the RecyclerView rebuild its item
                        // views after a long-press turned on delete mode.
                        hisSearchRecyclerView.setAdapter(rvHisSearch2HisRvAdapter);
                        delTag = false;
                    }
                }
                return false;
            }
        });

        tvSearchHisNote.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (accountId == noLoginAccountId) {
                    Intent intentLogin = new Intent(context, LoginActivity.class);
                    startActivityForResult(intentLogin, REQUEST_CODE_LOGIN);
                }
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment no longer references the activity after detaching.
        mListener = null;
    }

    /**
     * Called by the history adapter when an item is long-pressed.
     */
    public void setDelTag(boolean delTag) {
        this.delTag = delTag;
    }

    /**
     * Implemented by the host activity; it receives the text of a tapped hot term or history
     * entry.
     */
    public interface OnS2FragInterListener {
        void onS2FragHotListener(String name);

        void onS2FragHisListener(String name);
    }


}
