/*
 * Bottom sheet that shows the sub-classes of one class as a grid of names and lets the user mark
 * which of them apply to a piece of data. The dataid value picks one of two modes. When it is
 * -100, the available sub-classes and the saved marks come from SaveContent, and confirm writes
 * the marks back there. Any other value fetches both lists with HttpURLConnectionUtil, and
 * writeToDb saves the marks. Construction calls init, which builds the grid and loads the
 * sub-class list, then the marked ids if requested, then runs mRefreshRV to redraw the grid and
 * report through OnBsdCallPublishFragInter. Three lists track the marks: selectList is live,
 * selectBakList is the snapshot that cancel restores, and selectOriList holds the ids as first
 * loaded.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.SaveContent;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 文件说明：选择数据的子分类
 */

@SuppressWarnings({"deprecation", "WeakerAccess"})
public class PublishSelectSubClassifyBSD extends BottomSheetDialog {
    private Context context;
    private TextView tvTitle;
    // Both start at -1; init overwrites them. A dataid of -100 switches every load and save to
    // local storage.
    private int classifyId = -1, dataid = -1;
    private int origin;     //来源，为1时确认后执行发布
    private int status;     //状态，随保存结果回传
    private final List<HashMap<String, Object>> subClassifyList = new ArrayList<>();
    private BaseAdapter adapter;
    private final String TAG = PublishSelectSubClassifyBSD.class.toString();
    // selectList is the current marking and backs the grid highlight. selectBakList is the state
    // that cancel returns to. selectOriList keeps the loaded ids for the comparison in
    // writeLocalSubs, isSubClassifyChanged and writeToDb.
    private List<Integer> selectList, selectBakList, selectOriList;

    private PublishSelectSubClassifyBSD.OnBsdCallPublishFragInter onBsdCallPublishFragInter;

    // Callbacks to the screen that opens this sheet: publish on confirm when origin is 1, report
    // that loading finished, and report the result of a save along with the caller's status value.
    public interface OnBsdCallPublishFragInter {
        /**
         * 执行发布
         */
        void execPublish();

        /**
         * 子分类载入完成，刷新界面
         *
         * @param finished true完成，false失败
         */
        void subClassifyInitFin(boolean finished);

        /**
         * 子分类保存返回
         *
         * @param finished true完成，false失败
         * @param status   int 当前状态
         */
        void subClassifySaveResult(boolean finished, int status);
    }

    public PublishSelectSubClassifyBSD(@NonNull Context context, int classifyId, int dataid,
                                       boolean isSelectClassify, OnBsdCallPublishFragInter onBsdCallPublishFragInter) {
        super(context);
        // init runs after super so that setContentView and getWindow act on a dialog that is
        // already built.
        init(context, classifyId, dataid, isSelectClassify, onBsdCallPublishFragInter);
    }

    public PublishSelectSubClassifyBSD(@NonNull Context context, int themeResId, int classifyId, int dataid,
                                       boolean isSelectClassify, OnBsdCallPublishFragInter onBsdCallPublishFragInter) {
        super(context, themeResId);
        init(context, classifyId, dataid, isSelectClassify, onBsdCallPublishFragInter);
    }

    protected PublishSelectSubClassifyBSD(@NonNull Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // This constructor skips init, so the view, adapter, lists and callback stay unset.
        super(context, cancelable, cancelListener);
    }

    /**
     * 获取数据标记的子分类ID，dataid为-100时从本地读取
     */
    private void getSelectSubClassifyId(int dataid) {
        // The remote branch clears selectList and selectBakList before it asks. selectOriList is
        // not cleared and only grows with the ids returned.
        if (dataid != -100) {
            selectList.clear();
            selectBakList.clear();
            Map<String, Object> map = new HashMap<>();
            map.put("dataid", dataid);
            HttpURLConnectionUtil.post(context, "/publish/getSelectSubClassifyId", map, null, null, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object results) {
                    // A result equal to "timeOut" is treated as a timeout. Every other result is
                    // parsed as JSON with a status field.
                    if (results.equals("timeOut")) {
                        // Toast needs a Looper, so showToast posts it to outHandler.
                        showToast("连接超时！");
                    } else {
                        try {
                            JSONObject mJSONObject = new JSONObject(results.toString());
                            int status = mJSONObject.getInt("status");
                            if (status == 200) {    //存在
                                //获取Json数组
                                JSONArray jsonArray = mJSONObject.getJSONArray("data");
                                final List<Integer> ids = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // The id is read with getString and then parsed, so it may be
                                    // sent as a number or as a numeric string. A non-numeric value
                                    // throws NumberFormatException.
                                    ids.add(Integer.valueOf(jsonObject.getString("subclassifyid")));
                                }
                                // A non-200 status or bad JSON posts nothing, so
                                // subClassifyInitFin is not called on those paths. The ids join
                                // the lists on the main thread.
                                outHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        selectList.addAll(ids);
                                        if (selectList != null && selectList.size() > 0) {
                                            selectBakList.addAll(selectList);
                                            selectOriList.addAll(selectList);
                                        }
                                        // mRefreshRV runs directly because this code is already on
                                        // the handler's thread. It redraws the grid and reports
                                        // that loading finished.
                                        mRefreshRV.run();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // The saved text has the form that writeLocalSubs writes, such as "[3,7]". The
            // brackets are stripped to give "3,7", which splits into 3 and 7.
            String jsonStringData = SaveContent.read(context, "subClassifyIdsFor" + classifyId);
            if (jsonStringData != null && jsonStringData.trim().length() > 0) {
                jsonStringData = jsonStringData.replace("[", "").replace("]", "");
                if (jsonStringData.replace(",", "").length() > 0) {     //[,,]去掉中括号逗号即为空
                    String[] ids = jsonStringData.split(",");
                    for (String id : ids) {
                        selectList.add(Integer.valueOf(id.trim()));
                    }
                    if (selectList != null && selectList.size() > 0) {
                        selectBakList.addAll(selectList);
                        selectOriList.addAll(selectList);
                    }
                }
            }
            // The refresh runs even when nothing was saved, so the grid is always redrawn and the
            // finished callback always fires in local mode.
            outHandler.post(mRefreshRV);
        }
    }

    /**
     * 载入子分类，载入成功后，如需要则初始化已选择的子分类
     *
     * @param classifyId int 大分类ID
     */
    private void getSubClassifyList(int classifyId, boolean isSelectClassify) {
        subClassifyList.clear();
        String jsonStringData;
        // This branch tests the dataid field. getSelectSubClassifyId receives that same field
        // value.
        if (dataid != -100) {
            //从数据库中取得该大分类的所有子分类数据
            Map<String, Object> map = new HashMap<>();
            map.put("classifyId", classifyId);
            HttpURLConnectionUtil.post(context, "/publish/getSubClassifyByClassify", map, null, null, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object results) {
                    if (results.equals("timeOut")) {
                        showToast("连接超时，请检查网络！");
                    } else {
                        try {
                            JSONObject mJSONObject = new JSONObject(results.toString());
                            int status = mJSONObject.getInt("status");
                            if (status == 200) {
                                //获取Json数组
                                JSONArray jsonArray = mJSONObject.getJSONArray("data");
                                final List<HashMap<String, Object>> items = new ArrayList<>();
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    HashMap<String, Object> item = new HashMap<>();
                                    item.put("subclassifyid", Integer.valueOf(jsonObject.getString("subclassifyid")));
                                    item.put("name", jsonObject.getString("name"));
                                    items.add(item);
                                }
                                // The items join subClassifyList on the handler's thread because
                                // the adapter reads that list. The marked ids are loaded only
                                // after this, so the highlight can match items that already exist.
                                outHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        subClassifyList.addAll(items);
                                        adapter.notifyDataSetChanged();
                                        if (isSelectClassify) {
                                            getSelectSubClassifyId(dataid);
                                        } else outHandler.post(mRefreshRV);
                                    }
                                });
                            } else {
                                // A non-200 reply shows the server's msg as a toast, and
                                // subClassifyInitFin is not called.
                                String msg = mJSONObject.getString("msg");
                                showToast(msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            // The local list is keyed by classifyId + 1, while the local marks use classifyId. Its
            // entries use the key "subClassifyId", which is stored under "subclassifyid" so that
            // the adapter and click handler read a single key.
            jsonStringData = SaveContent.read(context, "avaiableSubsFor" + (classifyId + 1));
            if (jsonStringData != null) {
                try {
                    JSONObject mJSONObject = new JSONObject(jsonStringData);
                    int status = mJSONObject.getInt("status");
                    if (status == 200) {
                        // 获取Json数组
                        JSONArray jsonArray = mJSONObject.getJSONArray("data");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                            HashMap<String, Object> item = new HashMap<>();
                            item.put("subclassifyid", Integer.valueOf(jsonObject.getString("subClassifyId")));
                            item.put("name", jsonObject.getString("name"));
                            subClassifyList.add(item);
                        }
                        // In local mode the grid is redrawn only through the refresh that
                        // getSelectSubClassifyId posts.
                        if (isSelectClassify) {
                            getSelectSubClassifyId(dataid);
                        }
                    } else {
                        String msg = mJSONObject.getString("msg");
                        showToast(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // A Handler with no Looper argument binds to the Looper of the thread that builds the dialog.
    // Request callbacks post through it to reach that thread.
    private final Handler outHandler = new Handler();

    // Shared final step of loading: it redraws every cell against selectList and reports success
    // through subClassifyInitFin(true).
    private final Runnable mRefreshRV = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            onBsdCallPublishFragInter.subClassifyInitFin(true);
        }
    };

    // The toast is posted so that request callbacks can call this from any thread.
    private void showToast(final String msg) {
        outHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 初始化界面并载入子分类
     *
     * @param mContext       上下文
     * @param mClassifyId    保存的分类ID
     * @param isSelectClyIds 是否要读取数据已有的子分类
     */
    private void init(final Context mContext, final int mClassifyId, final int dataid,
                      final boolean isSelectClyIds, final OnBsdCallPublishFragInter onBsdCallPublishFragInter) {
        View dialogView = View.inflate(mContext, R.layout.publish_note_subclassify_bsd, null);
        GridView gvSubClassify = dialogView.findViewById(R.id.gvBsdNoteSubclassify);
        TextView tvNo = dialogView.findViewById(R.id.tvBsdNoNoteSubclassify);
        tvTitle = dialogView.findViewById(R.id.tvBsdTitleNoteSubclassify);
        TextView tvYes = dialogView.findViewById(R.id.tvBsdYesNoteSubclassify);
        tvTitle.setText("标记子类");
        context = mContext;
        classifyId = mClassifyId;
        this.dataid = dataid;
        // The listeners below capture the dataid parameter, not the field, so a later setDataid
        // does not change how taps and confirm behave.
        this.onBsdCallPublishFragInter = onBsdCallPublishFragInter;
        setContentView(dialogView);

        if (selectList == null) selectList = new ArrayList<>();
        if (selectBakList == null) selectBakList = new ArrayList<>();
        // The three lists are created here before the adapter and the loads use them.
        if (selectOriList == null) selectOriList = new ArrayList<>();

        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return subClassifyList.size();
            }

            @Override
            public HashMap<String, Object> getItem(int position) {
                return subClassifyList.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView textView;
                if (convertView != null) {
                    textView = (TextView) convertView;
                } else {
                    textView = new TextView(mContext);
                }
                textView.setText(Objects.requireNonNull(getItem(position).get("name")).toString());
                textView.setGravity(Gravity.CENTER);
                textView.setBackground(null);
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                textView.setMaxLines(1);

                Integer subclassifyid = (Integer) getItem(position).get("subclassifyid");
                if (selectList.contains(subclassifyid)) {
                    textView.setBackground(mContext.getResources().getDrawable(R.drawable.select_subclass_item_shape));
                } else {
                    textView.setBackground(null);
                }
                return textView;
            }
        };

        gvSubClassify.setAdapter(adapter);
        // The list is empty on every fresh dialog, so construction always starts the load.
        if (subClassifyList.size() == 0) getSubClassifyList(mClassifyId, isSelectClyIds);

        gvSubClassify.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping a cell toggles its id in selectList and sets that cell's background
                // directly, using the same drawable that getView applies, so a later redraw gives
                // the same result.
                Integer subclassifyid = (Integer) subClassifyList.get(position).get("subclassifyid");
                Drawable drawable;
                if (selectList.contains(subclassifyid)) {
                    // subclassifyid is an Integer, so this call removes by value and not by index.
                    selectList.remove(subclassifyid);
                    drawable = null;
                } else {
                    // In remote mode a fourth mark is refused: a size above 2 means three are
                    // already marked. Local mode has no limit.
                    if (dataid != -100 && selectList.size() > 2) {
                        Toast.makeText(mContext, "最多标识3个子类，建议标识1个！", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    selectList.add(subclassifyid);
                    // The cell scales to 110% around its own centre over 80 ms. It repeats once in
                    // reverse, so it grows and then shrinks back over about 160 ms.
                    Animation scaleAnimation = new ScaleAnimation(1.0f, 1.1f, 1.0f, 1.1f, Animation.ABSOLUTE,
                            view.getWidth() / 2.0f, Animation.ABSOLUTE, view.getHeight() / 2.0f);
                    scaleAnimation.setDuration(80);
                    scaleAnimation.setRepeatCount(1);
                    scaleAnimation.setRepeatMode(Animation.REVERSE);

                    view.startAnimation(scaleAnimation);
                    drawable = mContext.getResources().getDrawable(R.drawable.select_subclass_item_shape);
                }
                view.setBackground(drawable);
            }
        });

        tvYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In remote mode, confirm either asks the caller to publish (origin 1) or makes
                // the current marks the new cancel point. Local mode saves at once.
                if (dataid != -100) {
                    if (origin == 1) {     //执行发布
                        onBsdCallPublishFragInter.execPublish();
                    } else {                        //备份当前选择
                        if (selectList != null && selectList.size() > 0) {
                            selectBakList.clear();
                            selectBakList.addAll(selectList);
                        } else {
                            selectBakList.clear();
                        }
                    }
                } else {
                    writeLocalSubs();
                }
                dismiss();
            }
        });

        tvNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel restores the marks from the last confirm or the last load, so taps made
                // since then are dropped.
                selectList.clear();
                selectList.addAll(selectBakList);
                dismiss();
            }
        });

        Window window = getWindow();
        if (window != null) {
            // The standard bottom sheet container is made transparent so that only the inflated
            // layout's own background shows.
            window.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        }
    }

    /**
     * 数据来自本地端，写入本地保存
     */
    private void writeLocalSubs() {
        // Saves only when common.isListEqual(selectList, selectOriList) returns true. For example,
        // marks 3 and 7 are stored as "[3,7]", the same form that getSelectSubClassifyId parses.
        // When that call returns false, it reports false with the caller's status.
        boolean cyListChanged = common.isListEqual(selectList, selectOriList);
        if (cyListChanged) {
            SaveContent.save(context, "subClassifyIdsFor" + classifyId, Arrays.toString(selectList.toArray()).replace(" ", ""));
            onBsdCallPublishFragInter.subClassifySaveResult(true, status);
        } else {
            onBsdCallPublishFragInter.subClassifySaveResult(false, status);
        }
    }

    List<Integer> getSelectList() {
        // Returns the live list, not a copy, so a caller's changes alter what the grid highlights
        // and what gets saved.
        return selectList;
    }

    /**
     * @return 列表是否有变化
     */
    boolean isSubClassifyChanged() {
        // Returns the same comparison that writeLocalSubs and writeToDb use to decide whether to
        // save.
        return common.isListEqual(selectList, selectOriList);
    }

    public void setClassifyID(int mClassifyID) {
        this.classifyId = mClassifyID;
    }

    public void setDataid(int mDataid) {
        this.dataid = mDataid;
    }

    void setOrigin(int origin) {
        this.origin = origin;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTitle(String title) {
        // tvTitle is set in init, so a call made before init does nothing.
        if (tvTitle != null) tvTitle.setText(title);
    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * 提交云端，将选择的子分类id写入云端数据库，带token
     */
    void writeToDb() {
        // When the comparison is true, it sends one object per marked id, each carrying that id
        // with the current classifyId and dataid. An empty selection sends an empty array. When
        // the comparison is false, it reports success without any request.
        boolean cyListChanged = common.isListEqual(selectList, selectOriList);
        if (cyListChanged) {
            //循环将选择项的subclassifyid,classifyid,dataid存入json发送，带token
            JSONArray jsonArray = new JSONArray();
            for (int i = 0; i < selectList.size(); i++) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("subclassifyid", selectList.get(i));
                    jsonObject.put("classifyid", classifyId);
                    jsonObject.put("dataid", dataid);
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            Map<String, Object> map = new HashMap<>();
            map.put("dataId", dataid);
            // The request carries the account token from UpdateAccountId, and dataId is also sent
            // as a separate parameter.
            HttpURLConnectionUtil.post(context, "/publish/setDataSubClassify", map, UpdateAccountId.getToken(context), jsonArray, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object results) {
                    if (results.equals("timeOut")) {
                        onBsdCallPublishFragInter.subClassifySaveResult(false, status);
                    } else {
                        try {
                            JSONObject mJSONObject = new JSONObject(results.toString());
                            // This local status shadows the field, so the callbacks below pass the
                            // caller's value through PublishSelectSubClassifyBSD.this.status.
                            int status = mJSONObject.getInt("status");
                            if (status == 200) {
                                onBsdCallPublishFragInter.subClassifySaveResult(true, PublishSelectSubClassifyBSD.this.status);
                            } else {
                                onBsdCallPublishFragInter.subClassifySaveResult(false, PublishSelectSubClassifyBSD.this.status);
                            }
                        } catch (JSONException e) {
                            // An unparsable reply only prints the stack trace, and
                            // subClassifySaveResult is not called.
                            e.printStackTrace();
                        }
                    }
                }
            });
        } else {
            onBsdCallPublishFragInter.subClassifySaveResult(true, status);
        }
    }
}
