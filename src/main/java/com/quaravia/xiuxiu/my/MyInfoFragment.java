/*
 * Shows and edits the signed-in account's profile as a RecyclerView list of nine rows (head
 * picture, name, hyid, phone number, password, sex, birth date, address, email) and sends each
 * change to the server. When the item argument is "myInfo", getMyInfoData posts to /my/getMyInfo,
 * caches the fields, rebuilds itemsList on the main thread and then asks OutHandler to refresh the
 * adapter. A row tap arrives through OnMyInfoRvAdapterInteraction, which opens a bottom sheet, the
 * city picker or the photo flow, and every single-value edit ends in updateMyInfoValue. Phone
 * changes pass a server existence check and an SMSSDK verification code, and a CountTimer whose
 * progress is kept in common.loginVerifyCodeStartTime throttles code requests. Head pictures come
 * from the camera or album, are cropped by CropImageActivity, then shown and uploaded, with the
 * previous remote file deleted first.
 */
package com.quaravia.xiuxiu.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.NumberKeyListener;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.lljjcoder.citypickerview.widget.CityPicker;
import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.CropImageActivity;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.PasswdEditText;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import jp.co.recruit_lifestyle.android.widget.WaveSwipeRefreshLayout;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInfoFragment extends Fragment implements MyInfoRvAdapter.OnMyInfoRvAdapterIntListener, ListenerClass.ListenerInterface {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "accountId";
    /**
     * Bundle key for the string that selects the adapter mode; the same string is stored in
     * myItem.
     */
    private static final String ARG_PARAM2 = "myItem";
    /**
     * Bundle key for the colour mode passed to setPresentColorMode when the view is built.
     */
    private static final String ARG_PARAM3 = "presentColorMode";
    /**
     * Account id sent as "id" in the load, update, delete and upload requests.
     */
    private int mAccountId;
    /**
     * Adapter mode string; only "myInfo" triggers the profile load and is handled by the row-click
     * callback.
     */
    private String myItem;
    /**
     * Colour mode: 2 and 1 select fixed wave colours, any other value falls back to
     * common.paramMap or a default colour.
     */
    private int presentColorMode;

    /**
     * what HANDLER_MSG_MYINFO reloads is the whole list, while HANDLER_MSG_MYINFO_ITEM below
     * refreshes the single row whose index travels in arg1.
     */
    private static final int HANDLER_MSG_MYINFO = 2222; //界面更新消息体标识
    private static final int HANDLER_MSG_MYINFO_ITEM = 3333; //界面更新消息体标识

    private static final int REQUEST_PERMISSION_CODE = 333; //获取对应权限请求码
    private static final int TAKE_PHOTO_REQUEST = 222; //相机请求码
    /**
     * The crop step has no constant here; it uses the literal request code 444 in both myPicCrop
     * and onActivityResult, so the two must stay equal.
     */
    private static final int FROM_ALBUM_REQUEST = 111; //相册图片请求码
    /**
     * Rows shown by the adapter. Each row's index is its position (0 head picture through 8
     * email), and updateMyInfoValue and getHeadPic write into it by that index, so the order built
     * in getMyInfoData must not change.
     */
    private List<MyInfoFrgHolder> itemsList = new ArrayList<>();
    private MyInfoRvAdapter adapter;

    /**
     * Cached profile values, filled by getMyInfoData and replaced by updateMyInfoValue after each
     * successful change.
     */
    private String name;
    /**
     * Holds the phone number in the encrypted form the server returns; bsdForMyInfoUpdate decodes
     * it with common.deCodePhoneNum before showing it.
     */
    private String phonenum;
    private String hyid;
    private Drawable headPic;
    private String headPicStr;
    /**
     * Not loaded from the server; it only receives the value sent by a successful password change,
     * so row 4 starts with a null value.
     */
    private String passwd;
    private String sexdesc;
    private String birthdate;
    private String address;
    private String email;
    /**
     * Dialog reused for every text, password and date edit; it gets a freshly inflated view on
     * each opening.
     */
    private BottomSheetDialog bottomSheetDialog;
    /**
     * Created anew on each head-picture tap.
     */
    private BottomSheetDialog bottomSheetDialogHeadPic;
    /**
     * Created once and reused, but given a new content view on every opening.
     */
    private BottomSheetDialog bottomSheetDialogSex;

    /**
     * Cached in onCreateView and used by the network callbacks, toasts and dialogs.
     */
    private Context context;

    /**
     * Read from resources; used both as the CountTimer length and to turn the saved start time
     * back into a remaining time in onResume.
     */
    private int verifyCodeReGetMillis; //重新获取验证码间隔毫秒数
    private TextView tvMyinfoGetVerifyCode; // 获取验证码
    private EditText etMyinfoVerifyCode; //验证码
    private CountTimer countTimer;
    private EventHandler eventHandler;
    /**
     * Plain phone number typed when a code was requested; the code request and the later submit
     * both use this value, unlike the encrypted phonenum.
     */
    private String phoneNum;

    private WaveSwipeRefreshLayout wsrMyInfo; //下拉刷新
    private OnFragMyInfoListener mListener;
    /**
     * Raw sex code from the server ("1" or "2"); a successful sex change updates sexdesc but not
     * this field.
     */
    private String sexid;

    private Uri cropInFileUri;
    /**
     * Temporary camera output in the external cache directory; deleted when cropping is cancelled
     * or the upload reports "disconnect".
     */
    private File cropInFile; //裁剪输入文件
    private Uri cropOutFileUri; //裁剪后图片

    /**
     * Created on the main thread in onCreateView, so runnables and messages posted to it run on
     * the UI thread.
     */
    private OutHandler outHandler;

    /**
     * True while this fragment is registered with ListenerClass for an automatic retry after a
     * load timeout; keeps registration to one and tells onDestroy whether to remove it.
     */
    private boolean timeOutRefreshReg;

    public MyInfoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param accountId 用户Id
     * @param param2 父类Activity跳转位置
     * @return A new instance of fragment MyInfoFragment.
     */
    public static MyInfoFragment newInstance(int accountId, String param2, int presentColorMode) {
        // Arguments go into a Bundle so the values survive when the system recreates the fragment
        // through the empty constructor.
        MyInfoFragment fragment = new MyInfoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, accountId);
        args.putString(ARG_PARAM2, param2);
        args.putInt(ARG_PARAM3, presentColorMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the three fields keep their Java defaults.
        if (getArguments() != null) {
            mAccountId = getArguments().getInt(ARG_PARAM1);
            myItem = getArguments().getString(ARG_PARAM2);
            presentColorMode = getArguments().getInt(ARG_PARAM3);
            // Installs a process-wide StrictMode VM policy built from a new builder.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View myItemView = inflater.inflate(R.layout.my_info_fragment, container, false);
        // Stored so callbacks that run after the view is built can still show toasts and make
        // requests.
        context = getContext();

        // The fragment instance and its list can outlive a destroyed view, so old rows are dropped
        // before a new adapter is created.
        itemsList.clear();

        //下拉刷新
        wsrMyInfo = myItemView.findViewById(R.id.wsrMyInfo);
        // Must follow the wsrMyInfo lookup because setPresentColorMode calls methods on it.
        setPresentColorMode(presentColorMode);

        verifyCodeReGetMillis = getResources().getInteger(R.integer.verify_code_reget_millis);
        // Counts down the full re-request interval, ticking once per second to update the button
        // label.
        countTimer = new CountTimer(verifyCodeReGetMillis, 1000);

        // Unregisters the handler of an earlier view before registering a new one, so re-creating
        // the view does not leave two handlers receiving SMSSDK events.
        if (eventHandler != null) {
            SMSSDK.unregisterEventHandler(eventHandler);
        }
        eventHandler = new EventHandler(){
            @SuppressLint("HandlerLeak")
            @Override
            public void afterEvent(int event, int result, Object data) {
                // The SDK event, result and payload are packed into a Message so they can be
                // handled on the main looper, where views may be touched.
                Message message = new Message();
                message.arg1 = event;
                message.arg2 = result;
                message.obj = data;
                /** 使用Handler来分发Message对象到主线程 */
                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        int event = msg.arg1;
                        int result = msg.arg2;
                        Object data = msg.obj;
                        // A completed code request starts the countdown; a failure carries a
                        // Throwable, which is only printed.
                        if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE){
                            if (result == SMSSDK.RESULT_COMPLETE){
                                countTimer.start();
                            }else {
                                ((Throwable)data).printStackTrace();
                            }
                        }else if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE){
                            // Only after the SDK accepts the code is the number sent to the
                            // server, encrypted as the server stores it, for row 3; then the edit
                            // dialog closes.
                            if (result == SMSSDK.RESULT_COMPLETE){
                                updateMyInfoValue("phonenum", common.encryptionPhoneNum(phoneNum), 3);
                                bottomSheetDialog.dismiss();
                            }else {
                                Toast.makeText(getContext(), "验证码错误", Toast.LENGTH_SHORT).show();
                                ((Throwable)data).printStackTrace();
                            }

                        }
                        // Returning false lets the Handler also run its own handleMessage, which
                        // does nothing here.
                        return false;
                    }
                }).sendMessage(message);
            }
        };
        SMSSDK.registerEventHandler(eventHandler);

        RecyclerView rvMyInfo = myItemView.findViewById(R.id.rvMyInfoList);
        rvMyInfo.setLayoutManager(new LinearLayoutManager(getContext()));
        // The fragment passes itself as the click listener, and the adapter gets the mode string
        // so taps report it back.
        adapter = new MyInfoRvAdapter(itemsList, this, myItem);
        rvMyInfo.setAdapter(adapter);

        // Must exist before getMyInfoData runs, because its callback posts through outHandler.
        outHandler = new OutHandler(this);

        // Other modes show an empty list, since nothing else fills itemsList here.
        if (myItem.equals("myInfo")) {
            getMyInfoData(mAccountId, this);
        }

        rvMyInfo.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {

                int firstVisibleItemTop;
                // An empty list counts as being at the top, so pull-to-refresh stays enabled.
                if (recyclerView.getChildCount() == 0) {
                    firstVisibleItemTop = 0;
                }else {
                    firstVisibleItemTop = recyclerView.getChildAt(0).getTop();
                }
                if (wsrMyInfo != null) {
                    // Refresh is allowed only while the first attached row has not slid above the
                    // top edge; for example, a top of -20 disables it and a top of 0 enables it.
                    wsrMyInfo.setEnabled(firstVisibleItemTop >= 0);
                }
            }
        });

        //下拉刷新
        wsrMyInfo.setColorSchemeColors(Color.WHITE, context.getResources().getColor(R.color.colorWhiteTrans));
        wsrMyInfo.setOnRefreshListener(new WaveSwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a one-second delay, the host activity is asked to refresh, and the spinner
                // is stopped if it is still running.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mListener.myInfolFragCallRefresh();
                        if (wsrMyInfo.isRefreshing()) {
                            wsrMyInfo.setRefreshing(false);
                        }
                    }

                }, 1000);
            }

        });

        // Registers for colour-mode changes; onDestroyView removes the registration.
        ListenerClass.addColorModeListener(this);

        return myItemView;
    }

    @Override
    public void onAttach(Context context){
        super.onAttach(context);
        // The host activity must implement OnFragMyInfoListener, because the refresh callback
        // calls it without a null check; any other host fails here at attach time.
        if (context instanceof OnFragMyInfoListener){
            mListener = (OnFragMyInfoListener) context;
        }else {
            throw new RuntimeException(context.toString()
                    +" must implement OnMyDetailFrag2InteractListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the SMS handler and timer, and resets the shared start time to 0 so a later
        // onResume does not restore this countdown.
        SMSSDK.unregisterEventHandler(eventHandler);
        countTimer.cancel();
        common.loginVerifyCodeStartTime = 0L;

        // Drops the timeout retry registration only if getMyInfoData made one.
        if (timeOutRefreshReg){
            ListenerClass.removeAutoListener(MyInfoFragment.class.getName());
            timeOutRefreshReg = false;
        }
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView, so a destroyed view no longer gets
        // colour-mode calls.
        ListenerClass.removeColorModeListener(this);
        super.onDestroyView();
    }

    /**
     * 页面切换交互类
     */
    public interface OnFragMyInfoListener{
        /**
         * Called by the pull-to-refresh handler after its one-second delay.
         */
        void myInfolFragCallRefresh();
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished fragment in memory.
     */
    private static class OutHandler extends Handler{
        private final WeakReference<MyInfoFragment> mTarget;
        OutHandler(MyInfoFragment myInfoFragment){
            mTarget = new WeakReference<>(myInfoFragment);
        }

        @Override
        public void handleMessage(Message message){
            MyInfoFragment frg = mTarget.get();
            // Full reload: redraws every row and stops the pull-to-refresh spinner, but only while
            // the fragment is still reachable.
            if(message.what == HANDLER_MSG_MYINFO){ //清空Item，更新数据
                if (frg != null) {
                    frg.adapter.notifyDataSetChanged();
                    if (frg.wsrMyInfo.isRefreshing()) {
                        frg.wsrMyInfo.setRefreshing(false);
                    }
                }
            }else if(message.what == HANDLER_MSG_MYINFO_ITEM){ //更新Item值
                // arg1 is the changed row; for row 1 (the name), the new name in message.obj is
                // also pushed to the MyActivity header.
                int position = message.arg1;
                frg.adapter.notifyItemChanged(position);
                if (position == 1){
                    MyActivity act = (MyActivity)frg.getActivity();
                    if (act != null){
                        act.setName((String) message.obj);
                    }

                }
            }
        }
    }

    //=================================根据 Item值 获取数据
    private void getMyInfoData(final int mAccountId, final ListenerClass.ListenerInterface listener) {
        // Request body for the profile load; the same account id goes to ListenerClass if the call
        // times out.
        Map<String, Object> params = new HashMap<>();
        params.put("id", mAccountId);         //查询的账号ID
        // Sent as -1 in the audStatus field.
        params.put("audStatus", -1);         //审查状态

        HttpURLConnectionUtil.post(context, "/my/getMyInfo", params, null, null,new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // On the "timeOut" result, the fragment registers itself once with ListenerClass,
                // which can later call listenerInterfaceCall to retry the load; then it shows a
                // toast.
                if (result.equals("timeOut")){
                    if (!timeOutRefreshReg){
                        ListenerClass.addAutoListener(context, MyInfoFragment.class.getName(), listener);
                        timeOutRefreshReg = true;
                    }
                    showToast("连接超时！");
                    return;
                }

                try {
                    // Any non-timeout reply ends the retry registration, even if the status turns
                    // out not to be 200.
                    if (timeOutRefreshReg){
                        ListenerClass.removeAutoListener(MyInfoFragment.class.getName());
                        timeOutRefreshReg = false;
                    }

                    JSONObject json = new JSONObject(result.toString());
                    // Status 200 fills the cached fields from "data"; any other status shows the
                    // server's "msg" text.
                    if (json.getInt("status") == 200){
                        JSONObject jsonData = json.getJSONObject("data");
                        name = jsonData.getString("name");
                        headPicStr = jsonData.getString("headpic");
                        hyid = jsonData.getString("hyid");
                        phonenum = jsonData.getString("phonenum");
                        sexid = jsonData.getString("sexid");
                        // Maps the sex code to its display label: "1" gives 男, "2" gives 女,
                        // anything else an empty label.
                        switch (sexid){
                            case "2":
                                sexdesc = "女";
                                break;
                            case "1":
                                sexdesc = "男";
                                break;
                            default:
                                sexdesc = "";
                        }
                        // A non-empty date is normalised to yyyy-MM-dd, for example "1995-3-7"
                        // becomes "1995-03-07", and trailing text after the date is ignored by
                        // parse. bsdForMyInfoUpdate relies on this fixed layout when it cuts the
                        // year, month and day by position.
                        if (jsonData.getString("birthdate").length() > 0){
                            SimpleDateFormat riqiF = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                            birthdate = riqiF.format(riqiF.parse(jsonData.getString("birthdate")));
                        }else {
                            birthdate = "";
                        }
                        address = jsonData.getString("address");
                        email = jsonData.getString("email");
                        // The rows are rebuilt on the main thread, before the message that shows them.
                        outHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                MyActivity myAct = (MyActivity)getActivity();
                                if (myAct != null) {
                                    ImageView iv = myAct.getIvHeadPic();
                                    headPic = iv.getDrawable();
                                }

                                // Rows are added in position order; row 0 has a Drawable and no
                                // text, and the other rows show text only.
                                itemsList.clear();
                                itemsList.add(new MyInfoFrgHolder(0, "头像", null, headPic));
                                itemsList.add(new MyInfoFrgHolder(1, "昵称", name, null));
                                itemsList.add(new MyInfoFrgHolder(2, "花样ID", hyid, null));
                                itemsList.add(new MyInfoFrgHolder(3, "手机号", phonenum, null));
                                itemsList.add(new MyInfoFrgHolder(4, "修改密码", passwd, null));
                                itemsList.add(new MyInfoFrgHolder(5, "性别", sexdesc, null));
                                itemsList.add(new MyInfoFrgHolder(6, "生日", birthdate, null));
                                itemsList.add(new MyInfoFrgHolder(7, "地址", address, null));
                                itemsList.add(new MyInfoFrgHolder(8, "邮箱", email, null));
                            }
                        });

                        // Queued on the same handler after the rebuild runnable, so
                        // notifyDataSetChanged runs only after itemsList holds the new rows.
                        outHandler.sendEmptyMessage(HANDLER_MSG_MYINFO);
                    }else {
                        String msg = json.getString("msg");
                        showToast(msg);
                    }
                } catch (JSONException | ParseException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    //===============================修改用户信息单个值
    private void updateMyInfoValue(final String keyStr, final Object ValueStr, final int position){
        // Builds a one-property update: the field name, its new value, and the device sign and
        // description.
        Map<String, Object> params = new HashMap<>();
        params.put("id", mAccountId);         //修改的ID
        params.put("property", keyStr);         //属性名称
        params.put("devSign", common.getDeviceSign(context));
        params.put("devDesc", common.getDevDesc());

        // Sex is sent as a number: the label 男 gives 1 and 女 gives 2; any other value adds no
        // "value" entry.
        if (keyStr.equals("sexid")){ //性别微调
            if (ValueStr.equals("男")){
                params.put("value", 1);
            }else if(ValueStr.equals("女")){
                params.put("value", 2);
            }
        }else if (keyStr.equals("phonenum")){ //手机号已加密，与服务器返回的一致
            params.put("value", ValueStr);
        }else {
            params.put("value", ValueStr);
        }

        // Unlike the profile load, this request carries the account token.
        HttpURLConnectionUtil.post(context, "/my/setMyInfo", params, UpdateAccountId.getToken(context), null,new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // A timeout only shows a toast; no retry is registered for updates.
                if (result.equals("timeOut")){
                    showToast("连接超时！");
                    return;
                }
                try {
                    JSONObject json = new JSONObject(result.toString());
                    int status = json.getInt("status");
                    String msg = json.getString("msg");
                    // On status 200, the row at position and the matching cached field take the
                    // sent value, and a row-update message is queued. For "sexid" the label is
                    // cached in sexdesc; for "passwd" the cached value is the Base64 text that was
                    // sent.
                    if (status == 200){
                        itemsList.get(position).setItemValue(ValueStr.toString());
                        outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_MYINFO_ITEM,
                                position, -1, ValueStr.toString()));
                        switch (keyStr){
                            case "name":
                                name = ValueStr.toString();
                                break;
                            case "hyid":
                                hyid = ValueStr.toString();
                                break;
                            case "phonenum":
                                phonenum = ValueStr.toString();
                                break;
                            case "passwd":
                                passwd = ValueStr.toString();
                                break;
                            case "sexid":
                                sexdesc = ValueStr.toString();
                                break;
                            case "birthdate":
                                birthdate = ValueStr.toString();
                                break;
                            case "address":
                                address = ValueStr.toString();
                                break;
                            case "email":
                                email = ValueStr.toString();
                                break;
                        }
                    }else {
                        showToast(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
    }

    //=================================点击Rv Item 事件实现接口回调
    @Override
    public void OnMyInfoRvAdapterInteraction(int position, String frag) {
        // Row taps are handled only in "myInfo" mode; valueC collects the property key for the
        // generic edit sheet.
        if (frag.equals("myInfo")) { //设置页面
            String valueC = "";
            switch (position) {
                case 0: //头像
                    // Reuses the shared two-button layout: its title text opens the album, its OK
                    // text starts the camera, and its "no" text only closes the sheet.
                    bottomSheetDialogHeadPic = new BottomSheetDialog(context, R.style.BottomSheetEdit);

                    @SuppressLint("InflateParams")
                    View viewHeadPic = View.inflate(context, R.layout.delete_conform_bsd, null);
                    TextView bsdTitleHeadPic = viewHeadPic.findViewById(R.id.tvBsdTitleMydetail);
                    TextView bsdNoHeadPic = viewHeadPic.findViewById(R.id.tvBsdNoMydetail);
                    bsdTitleHeadPic.setText("手机相册");
                    bsdTitleHeadPic.setTextColor(getResources().getColor(R.color.colordiagblue));
                    TextView bsdOkHeadPic = viewHeadPic.findViewById(R.id.tvBsdOkMydetail);
                    bsdOkHeadPic.setText("拍照");
                    bsdOkHeadPic.setTextColor(getResources().getColor(R.color.colordiagblue));
                    bottomSheetDialogHeadPic.setContentView(viewHeadPic);
                    Window windowHeadPic = bottomSheetDialogHeadPic.getWindow();
                    if (windowHeadPic != null) {
                        // Clears the background of the design_bottom_sheet container so only the
                        // inflated layout's own background shows.
                        windowHeadPic.findViewById(R.id.design_bottom_sheet).
                                setBackgroundResource(android.R.color.transparent);
                    }
                    bottomSheetDialogHeadPic.show();
                    bsdTitleHeadPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the image picker; the chosen picture returns through
                            // onActivityResult as FROM_ALBUM_REQUEST.
                            Intent albumIntent = new Intent("android.intent.action.PICK");//跳转到手机相册
                            albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");//相片类型
                            albumIntent.putExtra("return-data", true);
                            startActivityForResult(albumIntent, FROM_ALBUM_REQUEST);
                            bottomSheetDialogHeadPic.dismiss();
                        }
                    });
                    bsdOkHeadPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The camera starts only after RequestPemssionAty returns RESULT_OK
                            // for REQUEST_PERMISSION_CODE; onActivityResult then creates the
                            // temporary file and launches the capture.
                            String[] rPermissions = new String[]{Manifest.permission.CAMERA};//运行需要的权限 CAMERA
                            String[] mustPermissions = new String[]{Manifest.permission.CAMERA};
                            Intent intentRP = new Intent(getContext(), RequestPemssionAty.class);//请求权限
                            intentRP.putExtra("permissionArray", rPermissions);
                            intentRP.putExtra("mustPermissionArray", mustPermissions);
                            intentRP.putExtra("needGotoPermissionWin", true);
                            startActivityForResult(intentRP, REQUEST_PERMISSION_CODE);
                            bottomSheetDialogHeadPic.dismiss();
                        }
                    });
                    bsdNoHeadPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomSheetDialogHeadPic.dismiss();
                        }
                    });
                    // Head picture, sex and address handle their own UI here, so they return
                    // before bsdForMyInfoUpdate.
                    return;
                case 1: //昵称
                    // Positions 1 to 4, 6 and 8 map to the property names the server update
                    // expects and that bsdForMyInfoUpdate switches on.
                    valueC = "name";
                    break;
                case 2: //花样ID
                    valueC = "hyid";
                    break;
                case 3: //手机号
                    valueC = "phonenum";
                    break;
                case 4: //密码
                    valueC = "passwd";
                    break;
                case 5: //性别
                    // The dialog object is kept between taps, but its view is inflated again, so
                    // old click listeners are not reused.
                    if (bottomSheetDialogSex == null){
                        bottomSheetDialogSex = new BottomSheetDialog(context, R.style.BottomSheetEdit);
                    }

                    @SuppressLint("InflateParams")
                    View view = View.inflate(context, R.layout.delete_conform_bsd, null);
                    TextView bsdTitle = view.findViewById(R.id.tvBsdTitleMydetail);
                    TextView bsdNo = view.findViewById(R.id.tvBsdNoMydetail);
                    bsdTitle.setText("男");
                    bsdTitle.setTextColor(getResources().getColor(R.color.colordiagblue));
                    TextView bsdOk = view.findViewById(R.id.tvBsdOkMydetail);
                    bsdOk.setText("女");
                    bsdOk.setTextColor(getResources().getColor(R.color.colordiagblue));
                    bottomSheetDialogSex.setContentView(view);

                    Window windowSex = bottomSheetDialogSex.getWindow();
                    if (windowSex != null) {
                        windowSex.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
                    }
                    bottomSheetDialogSex.show();
                    bsdTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // A request is sent only when the chosen label differs from the cached
                            // one, so choosing the current sex just closes the sheet.
                            if (!sexdesc.equals("男")){
                                updateMyInfoValue("sexid", "男", 5);
                            }
                            bottomSheetDialogSex.dismiss();
                        }
                    });
                    bsdOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (!sexdesc.equals("女")){
                                updateMyInfoValue("sexid", "女",5);
                            }
                            bottomSheetDialogSex.dismiss();
                        }
                    });
                    bsdNo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            bottomSheetDialogSex.dismiss();
                        }
                    });
                    return;
                case 6: //生日
                    valueC = "birthdate";
                    break;
                case 7: //地址
                    // The picker opens on a preset province, city and district, with only the
                    // province wheel cycling.
                    CityPicker cityPicker = new CityPicker.Builder(context)
                            .textSize(14)
                            .title("地址选择")
                            .titleTextColor("#666666")
                            .titleBackgroundColor("#FFFFFF")
                            .confirTextColor("#666666")
                            .cancelTextColor("#666666")
                            .province("北京市")
                            .city("北京市")
                            .district("朝阳区")
                            .textColor(Color.parseColor("#000000"))
                            .provinceCyclic(true)
                            .cityCyclic(false)
                            .districtCyclic(false)
                            .visibleItemsCount(7)
                            .itemPadding(15)
                            .onlyShowProvinceAndCity(false)
                            .build();
                    cityPicker.show();
                    cityPicker.setOnCityItemClickListener(new CityPicker.OnCityItemClickListener() {
                        @Override
                        public void onSelected(String... strings) {
                            // With onlyShowProvinceAndCity(false), the picker passes province,
                            // city and district in that order.
                            String province = strings[0];
                            String city = strings[1];
                            String distric = strings[2];

                            // The three trimmed names are joined with no separator into one
                            // address string.
                            String sValue = province.trim() + city.trim() + distric.trim();
                            // A null address is treated as empty; an empty cache always sends an
                            // update, and otherwise an update is sent only when the joined text
                            // differs.
                            if (address == null){
                                address = "";
                            }
                            if (address.equals("") || !address.equals(sValue)){
                                updateMyInfoValue("address", sValue,7);
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    });

                    return;
                case 8: //邮箱
                    valueC = "email";
                    break;
                default:
                    // Positions outside 0 to 8 do nothing.
                    return;
            }

            bsdForMyInfoUpdate(valueC);
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private void bsdForMyInfoUpdate(final String valueC) {
        // Created once; each call inflates a new view, so the listeners below always belong to the
        // current editor.
        if (bottomSheetDialog == null){
            bottomSheetDialog = new BottomSheetDialog(context, R.style.BottomSheetEdit);
        }

        @SuppressLint("InflateParams")
        View view = View.inflate(context, R.layout.my_info_frag_bsd, null);
        TextView btnTitle = view.findViewById(R.id.tvTitleBarThreeBsdButton);
        TextView btnBack = view.findViewById(R.id.tvTitleBarThreeBsdBack);
        TextView bsdTitle = view.findViewById(R.id.tvTitleBarThreeBsdTitle);
        RelativeLayout rlValue = view.findViewById(R.id.rlMyinfoValue); //设置文本输入框
        final EditText etValue = view.findViewById(R.id.etMyinfoValue);//值输入框
        final ImageView ivClear = view.findViewById(R.id.ivMyinfoValueClear);
        final TextView tvValueCnt = view.findViewById(R.id.tvMyinfoValueCnt); //输入框长度限制标题
        final TextView tvDetailHaryId = view.findViewById(R.id.tvMyinfoHyidNote);
        final TextView tvDetailValueCntV = view.findViewById(R.id.tvMyinfoValueCntV);

        final DatePicker dpDetailBrith = view.findViewById(R.id.dpMyinfoDetailBrith); //日期

        LinearLayout llDetailPass = view.findViewById(R.id.llMyinfoPass); //密码设置

        final PasswdEditText etPass = view.findViewById(R.id.petMyinfoPass);         //新密码
        final PasswdEditText etPassConform = view.findViewById(R.id.petMyinfoPassConfrom); //确认密码
        etMyinfoVerifyCode = view.findViewById(R.id.etMyinfoVerifyCode); //验证码
        tvMyinfoGetVerifyCode = view.findViewById(R.id.tvMyinfoGetVerifyCode); // 获取验证码

        // Baseline state: text box with a length counter, hyid note hidden, and password and date
        // pickers hidden; each case below changes only what it needs.
        rlValue.setVisibility(View.VISIBLE);
        tvValueCnt.setVisibility(View.VISIBLE);
        tvDetailHaryId.setVisibility(View.INVISIBLE);
        tvDetailValueCntV.setVisibility(View.VISIBLE);
        llDetailPass.setVisibility(View.GONE);
        dpDetailBrith.setVisibility(View.GONE);

        String title = "";
        String value = "";
        switch (valueC) {
            case "name": //昵称
                title = "昵称";
                value = name;
                // Nicknames are limited to 15 characters.
                etValue.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(15)}); //过滤器
                break;
            case "hyid": //花样ID
                title = "花样ID";
                tvDetailHaryId.setVisibility(View.VISIBLE);
                // The hyid length limit comes from resources, and the key listener accepts only
                // ASCII letters, digits, underscore and hyphen.
                etValue.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(getResources().getInteger(R.integer.hyid_length))}); //过滤器
                value = hyid; //花样ID
                etValue.setKeyListener(new NumberKeyListener() {
                    @NonNull
                    @Override
                    protected char[] getAcceptedChars() {
                        String cha = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-";
                        char[] charArray = cha.toCharArray();
                        return charArray;
                    }

                    @Override
                    public int getInputType() {
                        return InputType.TYPE_CLASS_TEXT;
                    }
                });
                etValue.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // Deletes a leading character that is not an ASCII letter. The edit fires
                        // this watcher again, so several bad leading characters are removed in
                        // turn; for example, "_9ab" becomes "9ab" and then "ab".
                        if(s != null && s.length() > 0) {
                            char ws = s.toString().charAt(0);
                            if (s.toString().length() > 0) {
                                if (!((ws >= 'a' && ws <= 'z') || (ws >= 'A' && ws <= 'Z'))) { //判断首字符
                                    s.replace(0, 1, ""); //如果首字符不符合要求，将首字符替换掉
                                }
                            }
                        }
                    }
                });
                break;
            case "phonenum": //手机号
                // The phone editor hides the counter and shows the verification-code box and its
                // request button; the stored number is decoded for display.
                tvValueCnt.setVisibility(View.INVISIBLE);
                tvDetailValueCntV.setVisibility(View.INVISIBLE);
                tvDetailHaryId.setVisibility(View.INVISIBLE);
                etMyinfoVerifyCode.setVisibility(View.VISIBLE);//验证码输入框显示
                tvMyinfoGetVerifyCode.setVisibility(View.VISIBLE);
                title = "手机号";
                value = common.deCodePhoneNum(phonenum); //手机号
                etValue.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            case "passwd": //密码
                // The password editor swaps the single text box for the two password fields, each
                // limited to the passwd_length resource.
                rlValue.setVisibility(View.GONE);
                tvDetailValueCntV.setVisibility(View.GONE);
                tvValueCnt.setVisibility(View.GONE);
                tvDetailHaryId.setVisibility(View.GONE);
                llDetailPass.setVisibility(View.VISIBLE);
                dpDetailBrith.setVisibility(View.GONE);
                title = "密码";

                etPass.getEtPass().setHint("请输入新密码");
                etPass.getEtPass().setFilters(new InputFilter[]{ new InputFilter.LengthFilter(getResources().getInteger(R.integer.passwd_length))});
                etPassConform.getEtPass().setHint("请再次输入新密码");
                etPassConform.getEtPass().setFilters(new InputFilter[]{ new InputFilter.LengthFilter(getResources().getInteger(R.integer.passwd_length))});
                break;
            case "birthdate": //生日
                rlValue.setVisibility(View.GONE);
                tvValueCnt.setVisibility(View.GONE);
                tvDetailValueCntV.setVisibility(View.GONE);
                tvDetailHaryId.setVisibility(View.GONE);
                llDetailPass.setVisibility(View.GONE);
                dpDetailBrith.setVisibility(View.VISIBLE);
                title = "出生日期";
                // Reads the cached date by position, which requires yyyy-MM-dd. For example,
                // "1995-03-07" gives init(1995, 2, 7) because DatePicker months start at 0. With
                // no date, the picker starts on 2000-01-01.
                if (birthdate != null && !birthdate.equals("")) {
                    dpDetailBrith.init(Integer.parseInt(birthdate.substring(0, 4)),
                            Integer.parseInt(birthdate.substring(5, 7))-1,
                            Integer.parseInt(birthdate.substring(8, 10)),null);
                }else {
                    dpDetailBrith.init(2000, 0, 1, null);
                }
                break;
            case "email": //邮箱
                title = "邮箱";
                value = email;
                tvValueCnt.setVisibility(View.INVISIBLE);
                tvDetailValueCntV.setVisibility(View.INVISIBLE);
                tvDetailHaryId.setVisibility(View.INVISIBLE);
                etValue.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                etValue.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(30)}); //过滤器

                break;
            default:
                title = "修改个人信息";
                break;
        }

        // The chosen title is inserted after a fixed prefix.
        bsdTitle.setText(String.format("修改%s", title));
        etValue.setText(value);
        // The counter starts at the current value's length, or 0 when the cached value is null.
        tvDetailValueCntV.setText(String.valueOf(value != null ? value.length() : 0));
        bottomSheetDialog.setContentView(view);
        Window window = bottomSheetDialog.getWindow();
        if (window != null) {
            window.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
            // Expanded state shows the whole form at once instead of a peek height.
            BottomSheetBehavior.from(window.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
        }

        //监听返回按钮，隐藏对话框
        bottomSheetDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Handles the back key on key-up only, and returns true so the dialog's default
                // back handling does not run as well.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK && bottomSheetDialog.isShowing()) {
                    bottomSheetDialog.dismiss();
                    return true;
                }
                return false;
            }
        });
        bottomSheetDialog.show();
        //右上角按钮响应
        btnTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sValue;
                switch (valueC){
                    case "birthdate":
                        // Builds the date in the cached layout with two-digit month and day; for
                        // example, year 1995, getMonth 2 and day 7 give "1995-03-07". An unchanged
                        // date therefore matches birthdate and sends nothing.
                        sValue = String.format(Locale.CHINA, "%d-%s-%s",
                                dpDetailBrith.getYear(), timeFormat(dpDetailBrith.getMonth()+1), timeFormat(dpDetailBrith.getDayOfMonth()));
                        if (!sValue.equals(birthdate)) { //更新单个个人资料
                            updateMyInfoValue("birthdate", sValue, 6);
                        }
                        break;
                    case "passwd":
                        sValue = etPass.getEtPassString().trim();
                        // Each rejected case returns before the dismiss at the end of this
                        // handler, so the sheet stays open for correction.
                        if (common.isPassword(sValue)){
                            Toast.makeText(context, "密码至少要包含字母、数字，且长度6位以上！", Toast.LENGTH_SHORT).show();
                            return;
                        }else {

                            String sConf = etPassConform.getEtPassString().trim();
                            if (!sValue.equals(sConf)){
                                Toast.makeText(context, "输入密码不一致！", Toast.LENGTH_SHORT).show();
                                return;
                            }else if(sValue.equals("") || sValue.length() == 0){ //判断是否为空字符串
                                Toast.makeText(context, "密码不能为空！", Toast.LENGTH_SHORT).show();
                                return;
                            }else if (sValue.equals(passwd)){
                                return;
                            }else {
                                // The new password is sent Base64-encoded; with Base64.DEFAULT the
                                // encoded text ends with a newline, which is sent as part of the
                                // value.
                                String base64PwdS = Base64.encodeToString(sValue.getBytes(), Base64.DEFAULT);
                                updateMyInfoValue("passwd", base64PwdS, 4);
                            }
                        }
                        break;
                    default:
                        // Text-based edits use the trimmed text; the name is sent as typed, with
                        // no emptiness check.
                        sValue = etValue.getText().toString().trim();
                        switch (valueC) {
                            case "name": //昵称
                                updateMyInfoValue("name", sValue,1); //更新单个个人资料
                                break;
                            case "hyid": //花样ID
                                if (sValue.length() == 0) {
                                    Toast.makeText(context, "花样ID不能为空！", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                updateMyInfoValue("hyid", sValue,2); //更新花样ID
                                break;
                            // the submit uses phoneNum as captured when the code was requested,
                            // not the text currently in the box.
                            case "phonenum": //手机号，验证通过后在短信回调中提交并关闭对话框
                                String sVerifyCode = etMyinfoVerifyCode.getText().toString().trim();
                                if (sVerifyCode.length() > 0){
                                    SMSSDK.submitVerificationCode("86", phoneNum, sVerifyCode);
                                }else {
                                    Toast.makeText(context, "请输入验证码！", Toast.LENGTH_SHORT).show();
                                }
                                return;
                            case "email": //邮箱
                                // common.checkEmail decides whether the address is accepted; a
                                // rejected address keeps the sheet open.
                                if (!common.checkEmail(sValue)){
                                    Toast.makeText(context, "请输入正确的邮箱地址", Toast.LENGTH_SHORT).show();
                                    return;
                                }else {
                                    updateMyInfoValue("email", sValue, 8);
                                }
                                break;
                            default:
                                return;
                        }
                }
                // Reached only after a request was sent or nothing needed changing; the sheet
                // closes without waiting for the server reply.
                bottomSheetDialog.dismiss();
            }
        });

        //返回键，清空输入并关闭对话框
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back discards the typed text and closes the sheet without sending anything.
                etValue.setText(""); //清空文本
                bottomSheetDialog.dismiss();
            }
        });

        if (!(valueC.equals("birthdate") || valueC.equals("passwd") ) ){ //排除日期设置，排除修改密码
            //根据是否有焦点显示隐藏删除  ，   输入变化是显示隐藏删除    获取字数
            etValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        if (etValue.getText().length() > 0) {
                            ivClear.setVisibility(View.VISIBLE);
                        } else {
                            ivClear.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
            etValue.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Keeps the clear icon and the character counter in step with every change.
                    if (etValue.getText().length() > 0) {
                        ivClear.setVisibility(View.VISIBLE);
                    } else {
                        ivClear.setVisibility(View.INVISIBLE);
                    }
                    tvDetailValueCntV.setText(String.valueOf(etValue.getText().length()));
                }

                @Override
                public void afterTextChanged(Editable s) {

                }

            });
            //清空
            ivClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    etValue.setText("");
                }
            });
        }

        //获取验证码
        tvMyinfoGetVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the typed number in phoneNum and rejects a number equal to the decoded
                // current one. Otherwise common.checkPhoneNumPattern chooses between sending the
                // encrypted number to checkPhoneNum and showing the invalid-number toast.
                phoneNum = etValue.getText().toString().trim();
                if (phoneNum.equals(common.deCodePhoneNum(phonenum))){ //判断手机号未更改
                    Toast.makeText(context, "手机号未改变！", Toast.LENGTH_SHORT).show();
                }else if (!common.checkPhoneNumPattern(phoneNum)){
                    checkPhoneNum(common.encryptionPhoneNum(phoneNum)); //给填写的手机号发送验证码
                }else {
                    Toast.makeText(context, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
                }
            }
        });

    }

    //====================根据手机号发送验证码
    private void checkPhoneNum(final String phoneNum){
        // Asks the server whether the encrypted number is already used before any SMS is sent.
        Map<String, Object> params = new HashMap<>();
        params.put("phoneNum", phoneNum);//手机号
        params.put("devSign", common.getDeviceSign(context));
        params.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(context, "/user/checkPhoneNumIsExist", params,null, null,new HttpURLConnectionUtil.CallBack() {
			@Override
			public void onRequestComplete(Object result) {
                if (result.equals("timeOut")){
                    showToast("连接超时，请检查网络！");
                }else {
                    try {
                        JSONObject json = new JSONObject(result.toString());
                        int status = json.getInt("status");
                        // Status 300 means the number is free, so the code is requested for the
                        // plain number in the field phoneNum; the parameter of the same name holds
                        // the encrypted form. Status 403 and every other status only show a toast.
                        if (status == 300){ //号码能注册，未被占用
                            SMSSDK.getVerificationCode("86", MyInfoFragment.this.phoneNum);
                        }else {
                            if (status == 403){
                                showToast("该号码禁止注册！");
                            }else {
                                showToast("手机号已存在！");
                            }

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

			}
		});

    }

    //===============验证码倒计时===========//
    class CountTimer extends CountDownTimer {

        /**
         * Inner (non-static) class, because its ticks update the fragment's button and the shared
         * start time.
         */
        CountTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // Shows the whole seconds left, blocks new requests, and records when the countdown
            // began. For example, with a 60000 ms interval and 45000 ms left at time T, the start
            // time becomes T - 15000.
            tvMyinfoGetVerifyCode.setText(String.format(Locale.CHINA, "%d秒", (millisUntilFinished / 1000)));
            tvMyinfoGetVerifyCode.setClickable(false);
            common.loginVerifyCodeStartTime = System.currentTimeMillis() + millisUntilFinished - verifyCodeReGetMillis;
        }

        @Override
        public void onFinish() {
            tvMyinfoGetVerifyCode.setText("重新获取");
            // Clickable again once the interval has passed.
            tvMyinfoGetVerifyCode.setClickable(true);
        }

    }

    private String timeFormat(int month){
        // Pads to two digits for the date text: 3 gives "03" and 12 gives "12".
        return (month >= 10 ? "" : "0") + month;
    }

    private void showToast(final String msg){
        // Posts to the main looper so that network and SDK callbacks on other threads can show
        // toasts.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //恢复验证码倒计时显示
    @Override
    public void onResume() {
        super.onResume();
        // Rebuilds the remaining time from the saved start: start + interval - now. For example, a
        // start at T - 15000 with a 60000 ms interval, seen at T, gives 45000, and onTick then
        // shows 45 seconds and disables the button. Only the label and clickability are set here;
        // the timer is not restarted.
        if (countTimer != null){
            Long loginVerifyCodeStartTime = common.loginVerifyCodeStartTime;
            if (loginVerifyCodeStartTime != null && loginVerifyCodeStartTime != 0){
                long diff = common.loginVerifyCodeStartTime + verifyCodeReGetMillis - System.currentTimeMillis();
                if (diff > 1){
                    countTimer.onTick(diff);
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri;
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE: //权限获取
                if (resultCode == Activity.RESULT_OK) {
                    // The camera output needs mounted external storage; any old temporary file is
                    // deleted and an empty one created, and without storage a toast ends the flow.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) { //SD卡是否安装
                        cropInFile = new File(context.getExternalCacheDir(), "headPicCropInTmp.jpg");
                        try {
                            if (cropInFile.exists()) {
                                cropInFile.delete();
                            }
                            cropInFile.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(context, "没有安装SD卡", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    //兼容Android 7.0以上版本
                    if (Build.VERSION.SDK_INT >= 24) {
                        cropInFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cropInFile);
                    } else {
                        cropInFileUri = Uri.fromFile(cropInFile);
                    }

                    Intent takePictureIntent = new Intent();//跳转到系统相机
                    takePictureIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropInFileUri);
                    // Lets the camera app use the granted URI when it writes the photo.
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivityForResult(takePictureIntent, TAKE_PHOTO_REQUEST);
                    break;
                }
                break;
            //相机
            case TAKE_PHOTO_REQUEST:
                // A cancelled capture stops here; a successful one crops the temporary file
                // through its saved URI.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                uri = cropInFileUri;
                myPicCrop(uri);
                break;
            //相册
            case FROM_ALBUM_REQUEST:
                // The picker must return RESULT_OK and a data URI before the picture goes to
                // cropping.
                if (resultCode != Activity.RESULT_OK || data.getData() == null) {
                    return;
                }
                uri = data.getData();
                myPicCrop(uri);
                break;
            //裁剪生成的图片
            case 444:
                // A cancelled or failed crop deletes the temporary camera file and forgets both
                // crop URIs; success reads the result location from the "CROPRESULTURI" extra.
                if (resultCode != Activity.RESULT_OK) { //未成功完成
                    try {
                        if (cropInFile.exists()) {
                            cropInFile.delete();
                        }
                        cropInFileUri = null;
                        cropOutFileUri = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    uri = Uri.parse(data.getStringExtra("CROPRESULTURI"));    //获取裁剪结果地址
                    getHeadPic(uri);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Asks the server to delete the named head-picture file; the reply is ignored.
     */
    private void delRemoteHeadPic(int id, final String sAttrName){
        String token = UpdateAccountId.getToken(context);

        Map<String, Object> params = new HashMap<>();
        params.put("type", "headPic"); //请求类型PicHead
        params.put("id", id);
        params.put("fileName", sAttrName);

        HttpURLConnectionUtil.post(context, "/file/delFile", params, token, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
            }
        });

    }

    private void getHeadPic(final Uri nUri){
        if (nUri != null){
            Bitmap iBitmap = null;
            int HeadPicSize = getResources().getInteger(R.integer.headpic_big_size);
            Bitmap headPic = null;
            InputStream headPicIs = null;
            try {
                // Decodes the cropped image from its URI; a missing file leaves iBitmap null, and
                // nothing else happens.
                headPicIs = context.getContentResolver().openInputStream(nUri);
                iBitmap = BitmapFactory.decodeStream(headPicIs);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                if (headPicIs != null) {
                    try {
                        headPicIs.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (iBitmap != null){
                // Scales to a square whose side is the headpic_big_size resource, then shows it as
                // a circular drawable in row 0 and in MyActivity.
                headPic = Bitmap.createScaledBitmap(iBitmap,  HeadPicSize, HeadPicSize, true);
            }
            if (headPic != null){
                Drawable headPicDrawable = RoundedBitmapDrawableFactory.create(getResources(), headPic);
                ((RoundedBitmapDrawable)headPicDrawable).setCircular(true);
                itemsList.set(0, new MyInfoFrgHolder(0, "头像", null, headPicDrawable));
                // Row 0 is refreshed with no message object; OutHandler reads message.obj only for
                // row 1.
                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_MYINFO_ITEM,
                        0, -1));

                MyActivity myAct = (MyActivity)getActivity();
                if (myAct != null){
                    myAct.setIvHeadPic(headPicDrawable);
                }

                //上传头像到网络
                if (headPicStr != null && !headPicStr.equals("")){
                    delRemoteHeadPic(mAccountId, headPicStr);
                }

                // The new remote name joins the prefix, account id and current millisecond time;
                // for example, id 42 at 123456 ms gives "headPic.42.123456".
                final String attrName = "headPic" + "." + mAccountId + "." + System.currentTimeMillis();
                String token = UpdateAccountId.getToken(context);

                Map<String, Object> params = new HashMap<>();
                params.put("type", "headPic"); //请求类型PicHead
                params.put("id", mAccountId);
                params.put("fileName", attrName);
                params.put("devSign", common.getDeviceSign(context));
                params.put("devDesc", common.getDevDesc());

                HttpURLConnectionUtil.postUploadPic(context, "/file/uploadPic", params, token, headPic, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        // "timeOut" only warns; "disconnect" clears the crop URIs and temporary
                        // file; any other reply is parsed as JSON.
                        if (result.toString().equals("timeOut")){
                            showToast("连接超时，上传头像失败！");
                        }else if (result.toString().equals("disconnect")){
                            if (cropOutFileUri != null){
                                cropOutFileUri = null;
                            }
                            if (cropInFile != null){
                                if (cropInFile.exists()){
                                    cropInFile.delete(); //先清除之前的
                                    cropInFileUri = null;
                                }
                            }
                        }else {

                            try {
                                JSONObject json = new JSONObject(result.toString());
                                int status = json.getInt("status");

                                if (status != 200) {
                                    showToast("头像上传失败，请检查网络稍候再试！");
                                } else {
                                    // Remembered so that the next head-picture change deletes this
                                    // upload.
                                    headPicStr = attrName;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                        }
                    }
                });

            }
        }
    }

    //Image Crop
    private void myPicCrop(Uri imageUri){
        // Sends the source URI as a string plus the "CROPSHATE" value 1; the result comes back as
        // request 444.
        Intent intent = new Intent(getContext(), CropImageActivity.class);//跳到图片裁剪页面
        intent.putExtra("IMAGEURISTR", imageUri.toString());
        intent.putExtra("CROPSHATE",1);
        startActivityForResult(intent, 444);

    }

    private void setPresentColorMode(int presentColorMode){
        //设置下拉刷新背景颜色
        if (presentColorMode == 2) {
            wsrMyInfo.setWaveColor(getResources().getColor(R.color.colorDarkGray));
        }else if (presentColorMode == 1){
            wsrMyInfo.setWaveColor(getResources().getColor(R.color.colorElightGray));
        } else {
            String traColorBack = common.paramMap.get("swipeBackColorMy");
            // A missing entry, or one that is just two double-quote characters, uses the default
            // colour; any other text goes to Color.parseColor, which throws
            // IllegalArgumentException on an unknown format.
            if (traColorBack == null || traColorBack.equals("\"\"")){
                wsrMyInfo.setWaveColor(getResources().getColor(R.color.colorMyBackCenter));
            }else {
                int iBackColor = Color.parseColor(traColorBack);
                wsrMyInfo.setWaveColor(iBackColor);
            }

        }
    }

    //里面执行要在onCreateView执行完后进行，不然会报空指针
    @Override
    public void listenerCallSetColorMode() {
        // requireNonNull throws if the fragment is not attached; the mode is read from the App
        // instance, not from the arguments.
        App app = (App) Objects.requireNonNull(getActivity()).getApplication();
        setPresentColorMode(app.getPresentColorMode());
    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    @Override
    public void listenerInterfaceCall() {
        // ListenerInterface entry used for the timeout retry: it reloads the profile only in
        // "myInfo" mode, and on success getMyInfoData removes the retry registration again.
        if (myItem.equals("myInfo")) {
            getMyInfoData(mAccountId, this);
        }

    }
}
