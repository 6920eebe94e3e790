/*
 * Publishes a new video post or edits an existing one: the user picks a device video, an optional
 * cover picture, a title and subcategories, then saves (flag 0) or publishes (flag 1).
 * onCreateView fills the activity-owned video list from MediaStore, and GetVideoThumbAsyncTask
 * adds thumbnails and refreshes the picker fragment's list. Saving runs writeToDb, then (in update
 * mode) an edit-lock check, then writeToDbReal and writeToDbNext, which posts the record. After a
 * good reply, the subcategory save, video and cover uploads and old-file deletions each set a
 * completion flag and call ifFinishDo. Once all six flags are set, ifFinishDo triggers
 * setDataStatus or an OutHandler message, which reports the result and then either closes the
 * activity or clears the flags for a retry.
 */
package com.quaravia.xiuxiu.my;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.GetPicPathFromUri;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.MovableImageButton;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the subcategory bottom sheet's callback target: it is told when the sheet is
 * ready, when subcategories were saved, and when publishing should be retried after the user picks
 * them.
 */
public class PublishVideoFragment extends Fragment implements PublishSelectSubClassifyBSD.OnBsdCallPublishFragInter {
    /**
     * Bundle keys written by newInstance, in the order of its parameters: classify id, subclassify
     * id, publisher id, edit flag, data id, title, colour mode.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";
    private static final String ARG_PARAM6 = "param6";
    private static final String ARG_PARAM7 = "param7";
    /**
     * Both stay -1 unless arguments supply them, and writeToDb returns early without sending
     * anything while either is -1.
     */
    private int classifyID = -1;
    private int publisherid = -1;
    private final String TAG = PublishVideoFragment.class.toString();

    private PublishActivity publishActivity; //所在的发布activity
    /**
     * The activity owns this list, so thumbnails that the background task puts into its maps are
     * the same objects the picker fragment's adapter displays.
     */
    private List<HashMap<String,Object>> videoInfoListMapAty;  //视频列表，取自所在activity
    private GetVideoThumbAsyncTask getVideoThumbAsyncTask;
    /**
     * The selected video's map, re-read from the activity before each use. Keys read here include
     * videoPath, videoDuration, videoSize, videoThumbPic (a Bitmap), dataCoverPicSpec (a local
     * file path), videoThumbPicFOri, dataCoverPicSpecFOri and dataCoverPic.
     */
    private HashMap<String, Object> videoInfoMapAty;
    /**
     * Holds the names stored on the server before editing; the upload callbacks read
     * videoThumbPicFOri, dataCoverPicSpecFOri and videoPath from it to delete replaced remote
     * files.
     */
    private HashMap<String, Object> videoInfoMapAtyOld;

    /**
     * Starts as "insert" or "update" depending on isMyHyFlag; OutHandler switches it to "update"
     * after a failed round, because the record then already exists on the server.
     */
    private String oprType;  //数据操作类型,insert-发插数据，update-修改数据

    private TextView tvPublishVideoPub; //发表
    private TextView tvPublishVideoCancel;  //取消
    private TextView tvPublishVideoTitle;  //标题

    private ImageView ivPublishVideoThumb;
    private MovableImageButton mivPublishSubclassify;

    private Context context;

    private EditText etPublishVideoDes;

    private String title;
    private boolean isMyHyFlag;  //判断是否从我的活跃进入编辑
    /**
     * Comes from the arguments and is overwritten with the id returned by /publish/setData, so
     * later uploads and status calls use the server's id.
     */
    private int dataid;
    /**
     * Passed on to PublishVideoGetFragment so the picker does not have to work out the display
     * mode again.
     */
    private int presentColorMode;  //当前夜间模式，以防进入选取视频界面还要重新确定显示类型
    /**
     * Builds a thumbnail Bitmap for every entry of the shared video list off the main thread, then
     * refreshes the picker fragment's RecyclerView in batches.
     */
    static class GetVideoThumbAsyncTask extends AsyncTask<Void, Integer, Void>
    {
        //弱引用  有效解决内存泄漏问题
        private final WeakReference<PublishVideoFragment> weakFragment;

        GetVideoThumbAsyncTask(PublishVideoFragment fragment)
        {
            weakFragment = new WeakReference<>(fragment);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // If the fragment has already been collected, the task does nothing and ends.
            PublishVideoFragment fragment = weakFragment.get();
            if (fragment != null){
                List<HashMap<String,Object>> videoInfoListMapAty = fragment.videoInfoListMapAty;
                if (videoInfoListMapAty.size()>0){
                    for (int i  = 0; i < videoInfoListMapAty.size(); i++){
                        // Checked before each video, so cancel(true) from onDestroy stops the loop
                        // between thumbnails.
                        if (isCancelled()){
                            return null;
                        }

                        String videoPath = (String) videoInfoListMapAty.get(i).get("videoPath");
                        Bitmap videoThumb;
                        // The same map object as the one at index i, so putting videoThumbPic here
                        // changes the shared list in place.
                        HashMap<String, Object> tmpHashMap = fragment.videoInfoListMapAty.get(i);
                        try {
                            //适配器中不能进行初始化bitmap操作，要进行优化处理，在这里初始化
                            videoThumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
                            tmpHashMap.put("videoThumbPic",videoThumb);
                        }catch (Exception e){
                            videoThumb = BitmapFactory.decodeResource(fragment.getResources(), R.drawable.ic_read_fail);
                            tmpHashMap.put("videoThumbPic",videoThumb);
                            e.printStackTrace();
                        }
                        // Publishes progress on every sixth item and on the last one. For 14
                        // videos, i = 0, 6, 12 and 13 trigger a refresh, which limits adapter
                        // redraws.
                        if (i%6==0 || i == videoInfoListMapAty.size()-1){
                            publishProgress(i);
                        }
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            PublishVideoFragment fragment = weakFragment.get();
            // Skips the update while this fragment is hidden or detached; the picker is looked up
            // by the tag it was added with in onCreate and in the thumbnail click handler.
            if (fragment != null && !fragment.isHidden() && fragment.getFragmentManager() != null){
                PublishVideoGetFragment videoGetFragment = (PublishVideoGetFragment) fragment.getFragmentManager().findFragmentByTag("PublishVideoGetFragment");
                if (videoGetFragment != null && videoGetFragment.isResumed()){
                    ProgressBar pgbPublishGetVideo = Objects.requireNonNull(videoGetFragment.getView()).findViewById(R.id.pgbPublishGetVideo);
                    if (pgbPublishGetVideo.getVisibility() == View.VISIBLE){
                        pgbPublishGetVideo.setVisibility(View.GONE);
                    }
                    Objects.requireNonNull(((RecyclerView)videoGetFragment.getView().findViewById(R.id.rvPublishGetVideo)).getAdapter()).notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            PublishVideoFragment fragment = weakFragment.get();
            if (fragment != null && !fragment.isHidden() && fragment.getFragmentManager() != null){
                PublishVideoGetFragment videoGetFragment = (PublishVideoGetFragment) fragment.getFragmentManager().findFragmentByTag("PublishVideoGetFragment");
                if (videoGetFragment != null && videoGetFragment.isResumed()){
                    if (fragment.videoInfoListMapAty.size() == 0){
                        Toast.makeText(videoGetFragment.getContext(),"没有发现视频...",Toast.LENGTH_SHORT).show();
                        ProgressBar pgbPublishGetVideo = Objects.requireNonNull(videoGetFragment.getView()).findViewById(R.id.pgbPublishGetVideo);
                        if (pgbPublishGetVideo.getVisibility() == View.VISIBLE){
                            pgbPublishGetVideo.setVisibility(View.GONE);
                        }
                    }
                }
            }

        }
    }

    /**
     * Request codes that onActivityResult uses to tell album picks, camera shots and the
     * permission screen apart.
     */
    private int REQUEST_PERMISSION_CODE = 333;
    private int FROM_ALBUM_REQUEST = 111;
    private int TAKE_PHOTO_REQUEST = 222;

    /**
     * The camera writes its photo to this file in the external cache dir; takePicFileUri is the
     * URI handed to the camera and read back on TAKE_PHOTO_REQUEST.
     */
    private File takePicFile;
    private Uri takePicFileUri;
    //dialog
    private AlertDialog alertDialog;
    private TextView tvDiagText;

    /**
     * OutHandler message ids. For FINISH, arg1 carries the save/publish flag and arg2 is 0 for
     * success or 1 for error. For CLOSE, arg1 1 means close the activity and arg1 0 means reset
     * for a retry.
     */
    private static final int HANDLER_MSG_PUBLISH_CLOSE = 2222;
    private static final int HANDLER_MSG_PUBLISH_FINISH = 3333;
    private static final int HANDLER_MSG_PUBLISH_TIMEOUT = 4444;
    private static final int HANDLER_MSG_PUBLISH_ERROR = 5555;

    private PublishSelectSubClassifyBSD publishSelectSubClassifyBSD;

    /**
     * Receives the result messages of a save/publish round. It shows the text in the progress
     * dialog, then posts a delayed CLOSE message to itself.
     */
    private static class OutHandler extends Handler{
        private final WeakReference<PublishVideoFragment> mTarget;

        OutHandler(PublishVideoFragment publishVideoFragment){
            mTarget = new WeakReference<>(publishVideoFragment);
        }
        @Override
        public void handleMessage(Message msg) {
            PublishVideoFragment publishVideoFragment = mTarget.get();
            if (publishVideoFragment == null){
                return;
            }
            Handler outHandler = publishVideoFragment.outHandler;
            AlertDialog alertDialog = publishVideoFragment.alertDialog;
            TextView tvDiagText = publishVideoFragment.tvDiagText;
            TextView tvPublishVideoPub = publishVideoFragment.tvPublishVideoPub;
            // A FINISH with arg2 0 leads to CLOSE(1, flag) after 1 s. Errors, timeouts and setData
            // failures lead to CLOSE(0, -1) after 2 s.
            switch (msg.what){
                case HANDLER_MSG_PUBLISH_FINISH:
                    // Any other arg2 value shows nothing and schedules no CLOSE.
                    if (msg.arg2 == 0){
                        tvDiagText.setText(msg.arg1==1?"发布成功！" : "保存成功！");
                        // Passes the flag on as arg2 so the activity result can say whether this
                        // was a publish (1) or a save (0).
                        outHandler.sendMessageDelayed(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE,1,msg.arg1),1000);
                    }else if (msg.arg2 == 1){
                        tvDiagText.setText(msg.arg1==1?"数据发布出错，请检查网络或稍后再试！" : "数据保存出错，请检查网络或稍后再试！");
                        // The record was already written, so this switches the fragment to edit
                        // mode; the next attempt then goes through the edit-state check and sends
                        // oprType "update".
                        publishVideoFragment.isMyHyFlag = true;
                        publishVideoFragment.oprType = "update";
                        outHandler.sendMessageDelayed(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE,0,-1),2000);
                    }
                    break;
                case HANDLER_MSG_PUBLISH_TIMEOUT:
                    tvDiagText.setText("连接超时，请检查网络！");
                    // Re-enables the publish button right away, because writeToDb disabled it
                    // before the request.
                    tvPublishVideoPub.setClickable(true);
                    outHandler.sendMessageDelayed(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE,0,-1),2000);
                    break;
                case HANDLER_MSG_PUBLISH_ERROR:
                    tvDiagText.setText(msg.arg1==1?"发布失败，请检查网络或稍后再试！" : "保存失败，请检查网络或稍后再试！");
                    outHandler.sendMessageDelayed(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE,0,-1),2000);
                    break;
                // arg1 1 means the round succeeded. Any other value keeps the fragment open, hides
                // the dialog and clears every completion flag, so the next round's ifFinishDo can
                // fire again.
                case HANDLER_MSG_PUBLISH_CLOSE:
                    if (msg.arg1 == 1 && publishVideoFragment.getActivity() != null){
                        Intent intent = new Intent();
                        // EDITRESULT carries 1 for publish or 0 for save back to the caller.
                        intent.putExtra("EDITRESULT",msg.arg2);
                        publishVideoFragment.getActivity().setResult(Activity.RESULT_OK,intent);
                        publishVideoFragment.getActivity().finish();
                    }else {
                        alertDialog.dismiss();
                        tvPublishVideoPub.setClickable(true);
                        // These resets must cover every flag that ifFinishDo checks. Otherwise a
                        // retry would either never finish or, with activityCloseFin still true,
                        // never report.
                        publishVideoFragment.saveExistErr = false;
                        publishVideoFragment.uploadDataPicFin = false;
                        publishVideoFragment.uploadDataPicSpecFin = false;
                        publishVideoFragment.uploadDataVideoFin = false;
                        publishVideoFragment.activityCloseFin = false;

                        publishVideoFragment.delRemoteDataPicFin = false;
                        publishVideoFragment.delRemoteDataVideoFin = false;

                        publishVideoFragment.saveSubClassifyFin = false;
                    }
                    break;
                default:break;
            }
        }
    }

    /**
     * The video file name sent to the server: either a new "video" plus milliseconds name, or the
     * existing remote name with urlStrPrefix removed.
     */
    private String content;   //用于数据库
    /**
     * Set by writeToDbNext. The "default cover" choice may also set it in advance to the remote
     * original thumbnail name, and writeToDbNext then keeps it.
     */
    private String dataPic;  //封面图文件名
    private OutHandler outHandler;   //发表、保存用

    private boolean saveExistErr = false; //保存时是否有错误，包括上传图片及删除操作，不管是远程图片的还是改变的原图，，只记录存在错误，而不区别哪里的错误
    /**
     * One-shot guard for ifFinishDo: it is set when the finish step starts and cleared only by a
     * CLOSE message with arg1 other than 1.
     */
    private boolean activityCloseFin = false;

    /**
     * The six *Fin flags mark the parts of a save/publish round. Each is set by its callback or
     * skip path, and ifFinishDo proceeds only when all six are true.
     */
    private boolean delRemoteDataPicFin = false;   //删除远程服务器文件操作完成
    private boolean delRemoteDataVideoFin;
    private boolean uploadDataPicFin = false;
    private boolean uploadDataPicSpecFin = false;
    private boolean uploadDataVideoFin = false;

    private boolean saveSubClassifyFin = false;
    /**
     * Built from the argument dataid in onCreate. Removing it from a remote video URL leaves only
     * the stored file name.
     */
    private String urlStrPrefix; //dataid替代的前缀，用于替换content的字段内容
    /**
     * These names are generated per round in writeToDbNext, with a prefix and the current
     * milliseconds, and are used both in the record and as upload file names.
     */
    private String videoThumbPicF;  //视频中选出的缩略图文件名
    private String dataCoverPicSpecF; //数据封面特指图

    public PublishVideoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PublishVideoFragment.
     */
    public static PublishVideoFragment newInstance(int classifyid, int subclassifyid,
                                                   int publisherid,boolean isMyHy,
                                                   int dataid,String title,int colorMode) {
        // Packs all parameters into the arguments Bundle so that onCreate can read them back when
        // the system re-creates the fragment.
        PublishVideoFragment fragment = new PublishVideoFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, classifyid);  //大类别ID
        args.putInt(ARG_PARAM2, subclassifyid);   //小类别ID
        args.putInt(ARG_PARAM3, publisherid);  //用户ID
        args.putBoolean(ARG_PARAM4,isMyHy);   //是否是从我的活跃进入编辑
        args.putInt(ARG_PARAM5,dataid);
        args.putString(ARG_PARAM6,title);
        args.putInt(ARG_PARAM7,colorMode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            classifyID = getArguments().getInt(ARG_PARAM1);
            publisherid = getArguments().getInt(ARG_PARAM3);
            isMyHyFlag = getArguments().getBoolean(ARG_PARAM4);
            dataid = getArguments().getInt(ARG_PARAM5);
            title = getArguments().getString(ARG_PARAM6);
            presentColorMode = getArguments().getInt(ARG_PARAM7);
        }

        // Uses the dataid from the arguments; in insert mode that is whatever the caller passed.
        urlStrPrefix = HttpURLConnectionUtil.getDataContentUrlStr()+dataid+"/";
        if (!isMyHyFlag){  //插入模式
            oprType = "insert";
            // The picker is added to the back stack, so Back removes it and shows this form.
            if (videoGetFragment == null){
                videoGetFragment = PublishVideoGetFragment.newInstance(null, presentColorMode);
            }
            if (getFragmentManager() != null){
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                        .add(R.id.flPublish,videoGetFragment,
                                "PublishVideoGetFragment")
                        .addToBackStack(null)
                        .commit();
            }
        }else {
            oprType = "update";
        }
        // Kept for the dialogs, Glide calls and HTTP requests; it is taken after super.onCreate,
        // once the fragment is attached.
        context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Wires the title bar, loads the device's videos, builds the progress dialog and
        // subcategory sheet, and installs all click handlers. It relies on onCreate having set
        // context and isMyHyFlag.
        View rootView = inflater.inflate(R.layout.publish_video_fragment, container, false);

        tvPublishVideoPub = rootView.findViewById(R.id.tvTitleBarButtonThree);  //发表
        tvPublishVideoCancel = rootView.findViewById(R.id.tvTitleBarBackThree);  //取消标签
        tvPublishVideoTitle = rootView.findViewById(R.id.tvTitleBarTitleThree);
        tvPublishVideoTitle.setText(getResources().getString(R.string.publishVideo));
        tvPublishVideoPub.setText(getResources().getString(R.string.publish));

        etPublishVideoDes = rootView.findViewById(R.id.etPublishVideoDes);

        TextView tvPubVideoDuration = rootView.findViewById(R.id.tvPubVideoDuration);
        TextView tvPublishVideoSpecPic = rootView.findViewById(R.id.tvPublishVideoSpecPic);  //视频封面特指图

        ivPublishVideoThumb = rootView.findViewById(R.id.ivPublishVideoThumb); //视频略缩图

        mivPublishSubclassify = rootView.findViewById(R.id.mivPublishSubclassify); //移动子分类
        ConstraintLayout rlPublishVideoBbar = rootView.findViewById(R.id.rlPublishVideoBbar); //布局
        mivPublishSubclassify.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context,R.color.darkRedTabText)));
        // Top padding equal to the status bar height keeps the title bar below the status bar.
        rlPublishVideoBbar.setPadding(0,common.getStatusBarHeight(context),0,0);

        setPresentColorMode(presentColorMode);

        //初始化videoList 和 videoinfo
        publishActivity = (PublishActivity) getActivity();
        // The list is cleared before getVideoPath refills it, so re-creating the view does not add
        // every video twice.
        if (publishActivity != null){
            videoInfoListMapAty = publishActivity.getVideoInfoListAty();
            videoInfoMapAty = publishActivity.getVideoInfoMapAty();
            videoInfoMapAtyOld = publishActivity.getVideoInfoMapAtyOld();
            videoInfoListMapAty.clear();
        }

        // Created before any save can start, because the HTTP callbacks report through it.
        outHandler = new OutHandler(this);

        // Edit mode pre-fills the title and shows the remote cover. Duration is stored as a String
        // in this map, hence the parse.
        if (isMyHyFlag){
            etPublishVideoDes.setText(title);
            String backPic = (String) videoInfoMapAty.get("dataCoverPic");
            if (backPic != null && !backPic.equals("")){
                // The remote cover URL is the cover base URL, then the data id, then "/", then the
                // file name, then the token parameter.
                String backPicUrl = HttpURLConnectionUtil.getDataCoverPicUrlStr() + dataid + "/";
                backPicUrl = backPicUrl + backPic + HttpURLConnectionUtil.getdTokenParmStr();
                Glide.with(context)
                        .load(backPicUrl)
                        .override(450, 550)
                        .centerCrop()
                        .transition(new DrawableTransitionOptions().crossFade())
                        .into(ivPublishVideoThumb);
                tvPubVideoDuration.setText(common.formatDuration(Integer.valueOf((String) Objects.requireNonNull(videoInfoMapAty.get("videoDuration")))));
            }
        }

        // The sheet gets the data id and edit flag so it can load or save subcategories for this
        // record. Its callbacks come back to this fragment.
        publishSelectSubClassifyBSD = new PublishSelectSubClassifyBSD(context,R.style.BottomSheetEdit,classifyID,dataid,isMyHyFlag,this);

        //dialog
        View diagloview = View.inflate(context.getApplicationContext(), R.layout.diag_for_toast, null);
        // A non-cancellable progress dialog whose single TextView OutHandler rewrites with status
        // messages.
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setView(diagloview);
        alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        Window window = alertDialog.getWindow();
        if (window != null) {
            // A transparent window background with no dim, so only the custom toast-style view is
            // visible.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        tvDiagText = diagloview.findViewById(R.id.tv_dialog);

        mivPublishSubclassify.setOnMyClickListener(new MovableImageButton.OnMyListener() {
            @Override
            public void myClick() {
                // Origin 0 means editing the selection. Origin 1, set from the publish button, is
                // the path in which the sheet can call execPublish.
                publishSelectSubClassifyBSD.setOrigin(0);  //设置为修改小类别ID
                publishSelectSubClassifyBSD.show();
            }
        });

        // Stays unclickable until subClassifyInitFin reports that the sheet has loaded its data.
        mivPublishSubclassify.setClickable(false);

        // Fills the shared list synchronously on the main thread; thumbnails are generated
        // afterwards by the task.
        getVideoPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        // With no videos the task is not started, so the picker's loading bar is never hidden by
        // it.
        if (videoInfoListMapAty.size()>0){
            getVideoThumbAsyncTask = new GetVideoThumbAsyncTask(PublishVideoFragment.this);
            getVideoThumbAsyncTask.execute();
        }

        tvPublishVideoCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoInfoMapAty = publishActivity.getVideoInfoMapAty();
                // Without a chosen video and with an empty title, Cancel closes the activity at
                // once; otherwise it asks whether to save.
                if (videoInfoMapAty == null || videoInfoMapAty.get("videoPath") == null){
                    if (etPublishVideoDes.getText().toString().trim().length()>0){
                        showConfromBSD("cancel",PublishVideoFragment.this);
                    }else {
                        if (getActivity() != null){
                            getActivity().finish();
                        }
                    }
                }else {
                    showConfromBSD("cancel",PublishVideoFragment.this);
                }
            }
        });

        tvPublishVideoPub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoInfoMapAty = publishActivity.getVideoInfoMapAty();

                List<Integer> subClassifyIDs;  //选择小类别
                String title;  //用户输入字段
                int length;  //用户输入文本长度

                // A round starts only after all of these checks pass; an empty subcategory
                // selection opens the sheet instead of sending.
                subClassifyIDs = publishSelectSubClassifyBSD.getSelectList();
                title = etPublishVideoDes.getText().toString().trim();
                length = title.length();

                int videoDurMli;
                // Duration may arrive as a String (from edit mode) or as an Integer (from the
                // MediaStore query in getVideoPath), so both forms are turned into milliseconds;
                // null or empty gives 0.
                if (videoInfoMapAty.get("videoDuration") instanceof String){
                    if (videoInfoMapAty.get("videoDuration") != null && !Objects.equals(videoInfoMapAty.get("videoDuration"), "")){
                        videoDurMli = Integer.valueOf(Objects.requireNonNull((String) videoInfoMapAty.get("videoDuration")));
                    }else {
                        videoDurMli = 0;
                    }
                }else {
                    videoDurMli = videoInfoMapAty.get("videoDuration") == null ? 0 : (int)videoInfoMapAty.get("videoDuration");  //视频时长毫秒
                }
                // Checks run in order and stop at the first failure. For example, a 90000000-byte
                // file shows the 80M message even if the title is empty, and a 650000 ms video
                // fails the 600000 ms (10 minute) limit.
                if (videoInfoMapAty.get("videoSize")!=null && (int)videoInfoMapAty.get("videoSize") > 80000000){  //视频大小字节
                    Toast.makeText(context,"选择视频大小不能超过80M！",Toast.LENGTH_SHORT).show();
                }else if (videoInfoMapAty.get("videoDuration")!=null && videoDurMli > 600000){  //视频时长10分钟限制
                    Toast.makeText(context,"选择视频不能超过10分钟！",Toast.LENGTH_SHORT).show();
                }else if (length <=0){
                    etPublishVideoDes.requestFocus();
                    Toast.makeText(context,"请输入标题！",Toast.LENGTH_SHORT).show();
                }else if (videoInfoMapAty == null || videoInfoMapAty.get("videoPath") == null || Objects.equals(videoInfoMapAty.get("videoPath"), "")){  //没有选择要发布的视频
                    Toast.makeText(context,"请选择要发布的视频！",Toast.LENGTH_SHORT).show();
                }else {
                    // In that case the publish round continues through execPublish, called from
                    // the sheet, which clicks this button again.
                    if (subClassifyIDs.size()==0){
                        publishSelectSubClassifyBSD.setOrigin(1);  //设置为发布小类别ID
                        publishSelectSubClassifyBSD.show();
                    }else {
                        if (!isMyHyFlag){
                            writeToDb(1, classifyID,publisherid, "insert");
                        }else {
                            writeToDb(1, classifyID,publisherid, "update");
                        }
                    }
                }
            }
        });

        // Re-opens the video picker over the form, using the same tag that the thumbnail task
        // looks up.
        ivPublishVideoThumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (videoGetFragment == null){
                    videoGetFragment = PublishVideoGetFragment.newInstance(null, presentColorMode);
                }
                if (getFragmentManager() != null){
                    getFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(R.id.flPublish,videoGetFragment,
                                    "PublishVideoGetFragment")
                            .addToBackStack(null)
                            .commit();
                }
            }
        });

        tvPublishVideoSpecPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPicFromAlbumOrTake();
            }
        });
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == FROM_ALBUM_REQUEST){
            if (resultCode != Activity.RESULT_CANCELED){
                if (data.getData()!=null){
                    Uri imageUri;
                    try {
                        imageUri = data.getData();
                        // Stores the resolved file path instead of the content URI, because
                        // uploadDataCoverPic opens it as a File.
                        String tmpFilePathStr = GetPicPathFromUri.getRealPathFromUri(getContext(),imageUri);
                        videoInfoMapAty.put("dataCoverPicSpec",tmpFilePathStr);
                        Glide.with(context)
                                .load(imageUri)
                                .centerCrop()
                                .transition(new DrawableTransitionOptions().crossFade())
                                .into(ivPublishVideoThumb);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }else if (requestCode == TAKE_PHOTO_REQUEST){
            // takePicFileUri was set when the camera was launched; if the fragment was re-created
            // in between it is null and the shot is ignored.
            if (resultCode == Activity.RESULT_OK){
                if (takePicFileUri != null){
                    String tmpFilePathStr = GetPicPathFromUri.getRealPathFromUri(context,takePicFileUri);
                    videoInfoMapAty.put("dataCoverPicSpec",tmpFilePathStr);
                    Glide.with(context)
                            .load(takePicFileUri)
                            .centerCrop()
                            .transition(new DrawableTransitionOptions().crossFade())
                            .into(ivPublishVideoThumb);
                }

            }
        }else if (requestCode == REQUEST_PERMISSION_CODE){
            // RESULT_OK from RequestPemssionAty means the camera permission was granted; only then
            // is the camera launched.
            if (resultCode == Activity.RESULT_OK){
                String SDState = Environment.getExternalStorageState();
                if (SDState.equals(Environment.MEDIA_MOUNTED)) {// 判断是否插入了SD卡
                    // The same file name is reused each time; an existing file is deleted first,
                    // so the camera writes into a fresh empty file.
                    takePicFile = new File(context.getExternalCacheDir(), "backPicInTmp.jpg");
                    try {
                        if (takePicFile.exists()) {
                            takePicFile.delete();
                        }
                        takePicFile.createNewFile();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(context, "没有安装SD卡", Toast.LENGTH_SHORT).show();
                    return;
                }

                // From API 24 the camera receives a FileProvider content URI instead of a file
                // URI.
                if (Build.VERSION.SDK_INT >= 24){
                    takePicFileUri = FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider", takePicFile);
                }else {
                    takePicFileUri = Uri.fromFile(takePicFile);
                }
                // 启动拍照程序
                Intent takePicIntent = new Intent();
                takePicIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT,takePicFileUri);
                // Read permission is granted to the camera app for the duration of this intent.
                takePicIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);// 添加这一句表示对目标应用临时授权该Uri所代表的文件
                // Checks that some app can handle image capture before starting it.
                if ( takePicIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivityForResult(takePicIntent, TAKE_PHOTO_REQUEST);
                }else {
                    Toast.makeText(context,"打开手机照相机出错！",Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Called by the hosting activity on Back. It mirrors the Cancel button: it closes directly
     * only when no video is chosen and the title is blank.
     */
    public void onBackPress(){
        videoInfoMapAty = publishActivity.getVideoInfoMapAty();
        if(videoInfoMapAty == null || videoInfoMapAty.get("videoPath") == null){
            if (etPublishVideoDes.getText().toString().trim().length()>0){
                //显示确定保存编辑dialog
                showConfromBSD("cancel",PublishVideoFragment.this);
            }else {
                if (getActivity() != null){
                    getActivity().finish();
                }
            }
        }else {
            //显示确定保存编辑dialog
            showConfromBSD("cancel",PublishVideoFragment.this);
        }
    }

    @Override
    public void onDestroy() {
        if (getVideoThumbAsyncTask != null && !getVideoThumbAsyncTask.isCancelled()){
            getVideoThumbAsyncTask.cancel(true);
            getVideoThumbAsyncTask = null;
        }
        if (alertDialog != null){
            alertDialog.dismiss();
        }

        // Uses dataid as it is now, so after a successful insert it names the server's new record.
        Map<String,Object> params = new HashMap<>();
        params.put("dataId",dataid);
        params.put("devSign",common.getDeviceSign(context));
        HttpURLConnectionUtil.post(context,
                "/publish/delDevEditData",
                params,
                null,
                null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object response) {
                    }
        });
        super.onDestroy();
    }

    /**
     * Created once and reused, so the picker kept on the back stack is the same instance found by
     * tag.
     */
    private PublishVideoGetFragment videoGetFragment;

    /**
     * A three-button sheet reused from the delete-confirm layout. The title row acts as "save
     * update", the OK row as "don't save" (closes the activity), and the No row as cancel.
     */
    private void showConfromBSD(final String oprType, final PublishSelectSubClassifyBSD.OnBsdCallPublishFragInter listener){
        final BottomSheetDialog confirmBSD = new BottomSheetDialog(context,R.style.BottomSheetEdit);
        View confirmBSDView = View.inflate(context,R.layout.delete_conform_bsd,null);
        final TextView tvBsdOkMydetail = confirmBSDView.findViewById(R.id.tvBsdOkMydetail);
        tvBsdOkMydetail.setLetterSpacing(0f);
        final TextView tvBsdNoMydetail = confirmBSDView.findViewById(R.id.tvBsdNoMydetail);
        TextView tvBsdTitleMydetail = confirmBSDView.findViewById(R.id.tvBsdTitleMydetail);
        tvBsdTitleMydetail.setText("保存更新");
        tvBsdOkMydetail.setText("不保存");
        tvBsdNoMydetail.setText("取消");

        confirmBSD.setContentView(confirmBSDView);
        // Saving runs the same size and duration checks as publishing, but requires only a
        // non-empty title, with no subcategories, and calls writeToDb with flag 0.
        tvBsdTitleMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                videoInfoMapAty = publishActivity.getVideoInfoMapAty();

                int videoDurMli;
                if (videoInfoMapAty.get("videoDuration") instanceof String){
                    String tmpVideoDur = (String) videoInfoMapAty.get("videoDuration");
                    if (tmpVideoDur!=null && !tmpVideoDur.equals("")){
                        videoDurMli = Integer.valueOf(tmpVideoDur);
                    }else {
                        videoDurMli = 0;
                    }
                }else {
                    videoDurMli = videoInfoMapAty.get("videoDuration") == null ? 0 : (int)videoInfoMapAty.get("videoDuration");  //视频时长毫秒
                }
                if (videoInfoMapAty.get("videoSize")!=null && (int)videoInfoMapAty.get("videoSize") > 80000000){  //视频大小字节
                    Toast.makeText(context,"选择视频大小不能超过80M！",Toast.LENGTH_SHORT).show();
                }else if (videoInfoMapAty.get("videoDuration")!=null && videoDurMli > 600000){  //视频时长10分钟限制
                    Toast.makeText(context,"选择视频不能超过10分钟！",Toast.LENGTH_SHORT).show();
                }else if (etPublishVideoDes.length()>0){
                    if (!isMyHyFlag){
                        writeToDb(0, classifyID,publisherid, "insert");
                    }else {
                        writeToDb(0, classifyID,publisherid, "update");
                    }
                }else {
                    etPublishVideoDes.requestFocus();
                    Toast.makeText(context,"请输入标题！",Toast.LENGTH_SHORT).show();
                }
                // Dismissed on every branch, including when a check fails and shows a toast.
                confirmBSD.dismiss();
            }
        });
        tvBsdOkMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //点击了不保存，直接关闭
                if (getActivity() != null){
                    getActivity().finish();
                }
                confirmBSD.dismiss();
            }
        });
        tvBsdNoMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmBSD.dismiss();
            }
        });

        // Clears the default bottom-sheet background so the layout's own shape shows through.
        Window dialogWindow = confirmBSD.getWindow();
        if (dialogWindow != null) {
            View bottomSheet = dialogWindow.findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        confirmBSD.show();
    }

    //根据显示模式改变标题栏颜色
    private void setPresentColorMode(int presentColorMode){
        // Mode 2 gives white text and tint; mode 1 and any other value give the same
        // dark-gray/black styling. Compound-drawable tint is applied only on API 23 and above.
        if (presentColorMode == 1){
            tvPublishVideoCancel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishVideoPub.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishVideoTitle.setTextColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= 23){
                tvPublishVideoCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
            }
        }else if (presentColorMode == 2){
            tvPublishVideoCancel.setTextColor(getResources().getColor(R.color.colorWhiteLittleTrans));
            tvPublishVideoPub.setTextColor(getResources().getColor(R.color.colorWhiteLittleTrans));
            tvPublishVideoTitle.setTextColor(Color.WHITE);

            if (Build.VERSION.SDK_INT >= 23){
                tvPublishVideoCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
            }
        }else {
            tvPublishVideoCancel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishVideoPub.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishVideoTitle.setTextColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= 23){
                tvPublishVideoCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
            }
        }
    }

    //选择封面图来源：相册、拍照或默认缩略图
    private void addPicFromAlbumOrTake() {
        // Needs a chosen video, because the "default" option falls back to that video's thumbnail.
        videoInfoMapAty = publishActivity.getVideoInfoMapAty();
        if (videoInfoMapAty.get("videoPath") == null){
            Toast.makeText(context,"请先选择要发布的视频！",Toast.LENGTH_SHORT).show();
            return;
        }
        // Reuses the confirm layout: the title row becomes "album", the OK row "camera", the extra
        // default row is made visible, and No cancels.
        final BottomSheetDialog addBackPicMethodChooseBSD = new BottomSheetDialog(context,R.style.BottomSheetEdit);
        View addBackPicMethodChooseBSDView = View.inflate(getContext(),R.layout.delete_conform_bsd,null);
        TextView tvBsdTitleMydetail = addBackPicMethodChooseBSDView.findViewById(R.id.tvBsdTitleMydetail);
        TextView tvBsdNoMydetail = addBackPicMethodChooseBSDView.findViewById(R.id.tvBsdNoMydetail);
        tvBsdTitleMydetail.setText("手机相册");
        tvBsdTitleMydetail.setTextColor(getResources().getColor(R.color.colordiagblue));
        TextView tvBsdOkMydetail = addBackPicMethodChooseBSDView.findViewById(R.id.tvBsdOkMydetail);
        tvBsdOkMydetail.setText("拍照");
        tvBsdOkMydetail.setTextColor(getResources().getColor(R.color.colordiagblue));

        addBackPicMethodChooseBSD.setContentView(addBackPicMethodChooseBSDView);
        TextView tvBsdDefault = addBackPicMethodChooseBSDView.findViewById(R.id.tvBsdDefault);
        tvBsdDefault.setVisibility(View.VISIBLE);
        tvBsdDefault.setTextColor(getResources().getColor(R.color.colordiagblue));

        Window dialogWindow = addBackPicMethodChooseBSD.getWindow();
        if (dialogWindow != null) {
            View bottomSheet = dialogWindow.findViewById(R.id.design_bottom_sheet);
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }
        addBackPicMethodChooseBSD.show();
        tvBsdTitleMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent pickIntent = new Intent(Intent.ACTION_PICK);
                pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // The "return-data" extra is passed along to the album app; the result is read
                // from data.getData() in onActivityResult.
                pickIntent.putExtra("return-data",true);
                if ( pickIntent.resolveActivity(context.getPackageManager()) != null) {
                    startActivityForResult(pickIntent, FROM_ALBUM_REQUEST);
                }else {
                    Toast.makeText(context,"没有找到手机里的相册！",Toast.LENGTH_SHORT).show();
                }
                addBackPicMethodChooseBSD.dismiss();
            }
        });
        tvBsdOkMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Camera permission is both requested and marked mandatory. The camera starts only
                // from onActivityResult once RequestPemssionAty returns RESULT_OK.
                String[] reqPermissions = new String[]{Manifest.permission.CAMERA};
                String[] reQPermissionsMust = new String[]{Manifest.permission.CAMERA};//必须权限

                Intent requestPermissionIntent = new Intent(getContext(), RequestPemssionAty.class);
                requestPermissionIntent.putExtra("permissionArray", reqPermissions);
                requestPermissionIntent.putExtra("mustPermissionArray", reQPermissionsMust);
                requestPermissionIntent.putExtra("needGotoPermissionWin",true);  //若没有权限，跳转到本应用管理权限界面
                startActivityForResult(requestPermissionIntent,REQUEST_PERMISSION_CODE);  //请求权限

                addBackPicMethodChooseBSD.dismiss();
            }
        });

        // Reverts to the video thumbnail by removing dataCoverPicSpec, so uploadDataCoverPic skips
        // the special picture.
        tvBsdDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //如果存在videoThumbPic或videoThumbPicFOri，就用它们作为默认图，否则不改变什么
                if (videoInfoMapAty.get("videoThumbPic") != null){
                    Glide.with(context)
                            .load(videoInfoMapAty.get("videoThumbPic"))
                            .centerCrop()
                            .transition(new DrawableTransitionOptions().crossFade())
                            .into(ivPublishVideoThumb);
                    if (videoInfoMapAty.get("dataCoverPicSpec")!= null){
                        videoInfoMapAty.remove("dataCoverPicSpec");
                    }
                }else if (videoInfoMapAty.get("videoThumbPicFOri") != null){
                    // Loads the original remote thumbnail by URL, and presets dataPic so
                    // writeToDbNext keeps that name as the cover.
                    String backPicUrl = HttpURLConnectionUtil.getDataCoverPicUrlStr() + dataid + "/";
                    backPicUrl = backPicUrl + videoInfoMapAty.get("videoThumbPicFOri") + HttpURLConnectionUtil.getdTokenParmStr();

                    Glide.with(context)
                            .load(backPicUrl)
                            .centerCrop()
                            .transition(new DrawableTransitionOptions().crossFade())
                            .into(ivPublishVideoThumb);

                    if (videoInfoMapAty.get("dataCoverPicSpec")!= null){
                        videoInfoMapAty.remove("dataCoverPicSpec");
                    }
                    dataPic = (String) videoInfoMapAty.get("videoThumbPicFOri");
                }
                addBackPicMethodChooseBSD.dismiss();
            }
        });
        tvBsdNoMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addBackPicMethodChooseBSD.dismiss();
            }
        });
    }

    /**
     * Queries the given MediaStore URI for path, duration and size, newest first, and appends one
     * map per video to the shared list.
     */
    private void getVideoPath(Uri uri){
        String[] projection = {MediaStore.Video.Media.DATA,MediaStore.Video.Media.DURATION,
                MediaStore.Video.Media.SIZE};  //视频路径、时长、大小三列
        //按修改时间倒序排列
        Cursor videoCursor =context.getContentResolver().query(uri, projection, null, null, MediaStore.Video.Media.DATE_MODIFIED+" DESC");

        // A null cursor leaves the list empty, which onPostExecute never reaches because the task
        // is not started.
        if (videoCursor != null){
            while (videoCursor.moveToNext()){
                String videoPathStr = videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                HashMap<String,Object> tmpHashMap = new HashMap<>();
                tmpHashMap.put("videoPath",videoPathStr);
                // Duration is stored as an Integer in milliseconds, which the publish checks read
                // with an int cast.
                tmpHashMap.put("videoDuration",videoCursor.getInt(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                // The long size is clamped before the int cast. For example, a 3000000000-byte
                // file becomes 2147483647, which still fails the 80000000-byte check.
                tmpHashMap.put("videoSize",(int) Math.min(videoCursor.getLong(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)), Integer.MAX_VALUE));

                // The title is the path with ".mp4" removed, reduced to its last name part by
                // common.getFileNameWithSuffix.
                videoPathStr = videoPathStr.replace(".mp4","");
                videoPathStr = common.getFileNameWithSuffix(videoPathStr);
                tmpHashMap.put("videoTitle",videoPathStr);

                videoInfoListMapAty.add(tmpHashMap);
            }
            videoCursor.close();
        }
    }

    /**
     *
     * @param oldPicName  删除原图名称
     * @param flag 1表示发布，0表示保存
     */
    private void delRemDataCoverPic(String oldPicName, final int dataId, final int flag) {
        //如果oldPic为空，不用将其删除，直接将本地版本提交发布
        if (oprType.equals("update")){
            // Deletes the replaced remote cover thumbnail only in update mode and only when there
            // was an old name; every path ends by setting delRemoteDataPicFin and calling
            // ifFinishDo.
            if (oldPicName !=null && !oldPicName.equals("")){
                Map<String,Object> params = new HashMap<>();
                params.put("type","dataCoverPic");
                params.put("id",dataId);
                params.put("fileName",oldPicName);

                // The server is given the file kind, the record id and the file name to delete.
                HttpURLConnectionUtil.post(context,"/file/delFile",
                        params,
                        UpdateAccountId.getToken(context),
                        null,new HttpURLConnectionUtil.CallBack() {
                            @Override
                            public void onRequestComplete(Object response) {
                                // A timeout, or a non-200 status, marks the round as failed but
                                // still completes this step. A reply that fails to parse as JSON
                                // leaves saveExistErr unchanged.
                                if (response.toString().equals("timeOut")){
                                    if (!saveExistErr){
                                        saveExistErr = true;
                                    }
                                }else {
                                    try {
                                        JSONObject res = new JSONObject(response.toString());
                                        if (res.getInt("status")!=200){
                                            if (!saveExistErr){
                                                saveExistErr = true;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                delRemoteDataPicFin = true;
                                ifFinishDo(flag);
                            }
                        });
            }else {
                delRemoteDataPicFin = true;
                ifFinishDo(flag);
            }
        }else {
            delRemoteDataPicFin = true;
            ifFinishDo(flag);
        }

    }

    /**
     * Deletes the replaced remote special cover picture. It follows the same rules as
     * delRemDataCoverPic and reports completion through the same delRemoteDataPicFin flag.
     */
    private void delRemOriCoverPic(String oldPicName, final int dataId, final int flag) {
        // In insert mode there is nothing old to delete, so the step completes at once.
        if (oprType.equals("update")){
            if (oldPicName !=null && !oldPicName.equals("")){
                Map<String,Object> params = new HashMap<>();
                params.put("type","dataCoverPic");
                params.put("id",dataId);
                params.put("fileName",oldPicName);

                HttpURLConnectionUtil.post(context,"/file/delFile",
                        params,
                        UpdateAccountId.getToken(context),
                        null,new HttpURLConnectionUtil.CallBack() {
                            @Override
                            public void onRequestComplete(Object response) {
                                if (response.toString().equals("timeOut")){
                                    if (!saveExistErr){
                                        saveExistErr = true;
                                    }
                                }else {
                                    try {
                                        JSONObject res = new JSONObject(response.toString());
                                        if (res.getInt("status")!=200){
                                            if (!saveExistErr){
                                                saveExistErr = true;
                                            }
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // Shares delRemoteDataPicFin with delRemDataCoverPic, so either
                                // deletion finishing sets the flag.
                                delRemoteDataPicFin = true;
                                ifFinishDo(flag);
                            }
                        });
            }else {
                delRemoteDataPicFin = true;
                ifFinishDo(flag);
            }
        }else {
            delRemoteDataPicFin = true;
            ifFinishDo(flag);
        }

    }

    @Override
    public void subClassifyInitFin(boolean initFin) {
        // The subcategory button becomes usable only after the sheet reports that its data is
        // loaded; the initFin value is not checked.
        mivPublishSubclassify.setClickable(true);
    }

    @Override
    public void subClassifySaveResult(boolean saveFin,int flag) {
        // A failed subcategory save counts as a round error, but still completes the step so the
        // round can finish.
        if (!saveFin){
            saveExistErr = true;
        }
        // This is the only place saveSubClassifyFin is set, so every round waits for this
        // callback.
        saveSubClassifyFin = true;
        ifFinishDo(flag);
    }

    /**
     * Uploads two cover images in order: the in-memory thumbnail Bitmap as fileName1, then the
     * chosen special picture file as fileName2. Each upload or skip completes its own flag.
     */
    private void uploadDataCoverPic(final int dataId, final String fileName1,final String fileName2, final int flag) {

        //先上传封面图
        Bitmap coverPicBmp = (Bitmap) videoInfoMapAty.get("videoThumbPic");
        // With no generated thumbnail, both the thumbnail upload and its old-file deletion are
        // marked done at once.
        if (coverPicBmp != null){
            Map<String,Object> params = new HashMap<>();
            params.put("type","dataCoverPic");
            params.put("id",dataId);
            params.put("fileName",fileName1);
            HttpURLConnectionUtil.postUploadPic(context,"/file/uploadPic", params,
                    UpdateAccountId.getToken(context), coverPicBmp,
                    new HttpURLConnectionUtil.CallBack() {
                        @Override
                        public void onRequestComplete(Object response) {
                            // postUploadPic follows each reply with "disconnect", which is not a reply.
                            if (response.toString().equals("disconnect")){
                                return;
                            }
                            // After a failed upload the old remote thumbnail is kept, and the
                            // deletion flag is set here because delRemDataCoverPic is not called.
                            if (response.toString().equals("timeOut")){
                                if(!saveExistErr){
                                    saveExistErr = true;
                                }
                                delRemoteDataPicFin = true;
                            }else {
                                try {
                                    JSONObject res = new JSONObject(response.toString());
                                    if (res.getInt("status") !=200){
                                        if (!saveExistErr){
                                            saveExistErr = true;
                                        }
                                        delRemoteDataPicFin = true;
                                    }else {
                                        // Only after a successful upload is the previous remote
                                        // thumbnail, named in the old map, deleted.
                                        String oldPic = (String) videoInfoMapAtyOld.get("videoThumbPicFOri");
                                        delRemDataCoverPic(oldPic,dataId, flag);
                                    }
                                } catch (JSONException e) {
                                    saveExistErr = true;
                                    delRemoteDataPicFin = true;
                                    e.printStackTrace();
                                }
                            }

                            // Set after the deletion request has been started, so ifFinishDo may
                            // still wait for delRemoteDataPicFin from that request.
                            uploadDataPicFin = true;
                            ifFinishDo(flag);
                        }
                    });
        }else {
            delRemoteDataPicFin = true;
            uploadDataPicFin = true;
            ifFinishDo(flag);
        }

        // A path is present only when the user picked an album or camera image; a missing file is
        // treated the same as no pick.
        String tmpFilePathStr = (String) videoInfoMapAty.get("dataCoverPicSpec");
        File tmpFile=null;
        if (tmpFilePathStr != null){
            tmpFile = new File(tmpFilePathStr);
        }
        //再上传特殊图
        if (tmpFile != null && tmpFile.exists()){
            // Uses the same upload endpoint and file kind as the thumbnail, but sends the file
            // itself.
            Map<String,Object> params = new HashMap<>();
            params.put("type","dataCoverPic");
            params.put("id",dataId);
            params.put("fileName",fileName2);
            HttpURLConnectionUtil.postUploadFile(context,"/file/uploadPic", params,
                    UpdateAccountId.getToken(context), tmpFile,
                    new HttpURLConnectionUtil.CallBack() {
                        @Override
                        public void onRequestComplete(Object response) {
                            try {
                                if (response.toString().equals("timeOut")){
                                    if (!saveExistErr){
                                        saveExistErr = true;
                                    }
                                }else {
                                    JSONObject res = new JSONObject(response.toString());
                                    if (res.getInt("status") !=200){
                                        if (!saveExistErr){
                                            saveExistErr = true;
                                        }
                                    }else {
                                        // After a successful upload, the old special picture named
                                        // in the old map is deleted.
                                        String oldPic = (String) videoInfoMapAtyOld.get("dataCoverPicSpecFOri");
                                        delRemOriCoverPic(oldPic,dataId, flag);
                                    }
                                }
                            } catch (JSONException e) {
                                if (!saveExistErr){
                                    saveExistErr = true;
                                }
                                e.printStackTrace();
                            }

                            // This flag is set for timeouts, errors and successes alike; the
                            // outcome is recorded in saveExistErr.
                            uploadDataPicSpecFin = true;
                            ifFinishDo(flag);

                        }
                    });
        }else {
            uploadDataPicSpecFin = true;
            ifFinishDo(flag);
        }
    }

    /**
     * The join point of a round. It acts once when all six step flags are true: on any error it
     * reports failure; otherwise a publish (flag 1) first sets the record status and a save
     * reports success directly.
     */
    private void ifFinishDo(int flag){
        if (delRemoteDataPicFin && delRemoteDataVideoFin && uploadDataPicFin
                && uploadDataPicSpecFin && uploadDataVideoFin && saveSubClassifyFin
                && !activityCloseFin){
            // Set before anything is sent, so a late callback that calls this method again does
            // not report twice.
            activityCloseFin = true;
            if (saveExistErr){
                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH,flag,1));
            }else {
                if (flag == 1){
                    setDataStatus(dataid,flag,publisherid);
                }else {
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH,flag,0));
                }
            }
        }
    }

    /**
     * Marks the record with the given status after a clean publish round and reports the outcome
     * through OutHandler.
     */
    private void setDataStatus(final int dataId, final int flag, int publisherid){
        Map<String,Object> params = new HashMap<>();
        params.put("dataId",dataId);
        params.put("status",flag);
        // userId is sent as -1, and the publisher is identified by publisherId and the device sign
        // instead.
        params.put("userId",-1);
        params.put("devSign", common.getDeviceSign(context));
        params.put("publisherId",publisherid);
        params.put("devDesc",common.getDevDesc());
        HttpURLConnectionUtil.post(context,"/publish/setDataStatus",
                params,
                UpdateAccountId.getToken(context),
                null,new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object response) {
                        if (response.equals("timeOut")){
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH,flag,1));
                        }else {
                            try {
                                JSONObject res = new JSONObject(response.toString());
                                // Both 200 and 400 count as success. -501 is reported as an error
                                // plus an account-state toast, and any other status as a plain
                                // error.
                                if (res.getInt("status")!=200 && res.getInt("status") !=400){
                                    if (res.getInt("status") == -501){
                                        outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH,flag,1));
                                        new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"您的帐户状态异常，暂不能进行发布操作！",Toast.LENGTH_LONG).show());
                                    }else {
                                        outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH,flag,1));
                                    }
                                }else {
                                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH,flag,0));
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH,flag,1));
                            }
                        }
                    }
                });
    }

    /**
     * Uploads the local video as fileName. In update mode it first deletes the old remote video.
     * Each branch completes delRemoteDataVideoFin and uploadDataVideoFin.
     */
    private void uploadVedioData(String videoPathStr, final int dataId, final String fileName, final int flag) {
        File tmpFile=null;
        if (videoPathStr != null){
            tmpFile = new File(videoPathStr);
        }
        if (tmpFile != null && tmpFile.exists()){
            //删除原有，如果有
            String ori = (String) videoInfoMapAtyOld.get("videoPath");
            // The old remote path with urlStrPrefix stripped gives the server-side file name to
            // delete.
            if (ori != null){
                ori = ori.replace(urlStrPrefix,"");
            }

            // The old video is deleted only when editing, the new path looks like a local file
            // path (contains "/"), and an old name exists.
            if (oprType.equals("update") && !videoPathStr.equals("") && videoPathStr.contains("/")
                    && ori != null && !ori.equals("")){
                Map<String,Object> params = new HashMap<>();
                params.put("type","dataContent");
                params.put("id",dataId);
                params.put("fileName",ori);
                HttpURLConnectionUtil.post(context,"/file/delFile",
                        params,
                        UpdateAccountId.getToken(context),
                        null,new HttpURLConnectionUtil.CallBack() {
                            @Override
                            public void onRequestComplete(Object response) {
                                if (response.toString().equals("timeOut")){
                                    if (!saveExistErr){
                                        saveExistErr = true;
                                    }
                                }else {
                                    try {
                                        JSONObject res = new JSONObject(response.toString());
                                        if (res.getInt("status")!=200){
                                            if (!saveExistErr){
                                                saveExistErr = true;
                                            }
                                        }

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                delRemoteDataVideoFin = true;
                                ifFinishDo(flag);
                            }
                        });
            }else {
                // Without a deletion, the deletion step is complete at once; the upload still runs
                // below.
                delRemoteDataVideoFin = true;
                ifFinishDo(flag);
            }

            // The upload starts right away, in parallel with any deletion request above.
            Map<String,Object> params = new HashMap<>();
            params.put("type","dataContent");
            params.put("id",dataId);
            params.put("fileName",fileName);
            HttpURLConnectionUtil.postUploadFile(context,"/file/uploadPic", params,
                    UpdateAccountId.getToken(context), tmpFile,
                    new HttpURLConnectionUtil.CallBack() {
                        @Override
                        public void onRequestComplete(Object response) {
                            if (response.toString().equals("timeOut")){
                                if (!saveExistErr){
                                    saveExistErr = true;
                                }
                            }else {
                                JSONObject res;
                                try {
                                    res = new JSONObject(response.toString());
                                    if (res.getInt("status") !=200){
                                        if (!saveExistErr){
                                            saveExistErr = true;
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }

                            uploadDataVideoFin = true;
                            ifFinishDo(flag);
                        }
                    });
        } else {
            // A missing local file fails the round but still completes both video steps, so
            // ifFinishDo can report the error.
            saveExistErr = true;
            delRemoteDataVideoFin = true;
            uploadDataVideoFin = true;
            ifFinishDo(flag);
        }
    }

    //已选视频且类别、发布者有效时才写入；修改模式下先检查数据是否在其他终端打开
private void writeToDb(final int originFlag, final int classifyId, final int publisherId, final String oprType) {
    // Nothing is sent without a chosen video and valid classify and publisher ids; the publish
    // button stays enabled in that case.
    if (videoInfoMapAty.get("videoPath") == null || Objects.requireNonNull(videoInfoMapAty.get("videoPath")).equals("") || classifyId == -1 || publisherId == -1) {
        return;
    }
    //将发布按钮设为不可用，点击后下面显示发布中，不可以取消
    tvPublishVideoPub.setClickable(false);  //发送数据库前首先设为不可用

    // In update mode the server is asked first whether this record is open on another device; only
    // a status 200 reply lets the save continue.
    if (oprType.equals("update")) {
        //检查是否有在别的终端重复打开
        Map<String, Object> params = new HashMap<>();
        // The device sign and description identify this device to the edit-state check.
        params.put("devSign", common.getDeviceSign(context));
        params.put("dataId", dataid);
        params.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(context,
                "/publish/checkDataEditState",
                params,
                null,
                null,
                new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object response) {
                        if (response.toString().equals("timeOut")) {
                            // Re-enables the button and shows the toast through main-looper
                            // handlers, since these touch views.
                            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    if (message.what == 1111) {
                                        tvPublishVideoPub.setClickable(true);
                                    }
                                    return false;
                                }
                            }).sendEmptyMessage(1111);
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context,"连接超时！",Toast.LENGTH_SHORT).show());
                        } else {
                            try {
                                JSONObject res = new JSONObject(response.toString());
                                if (res.getInt("status") == 200) {
                                    // Continues the round on the main looper, because
                                    // writeToDbReal shows the dialog and reads views.
                                    new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message message) {
                                            if (message.what == 1111) {
                                                writeToDbReal(originFlag, classifyId, publisherId, oprType);
                                            }
                                            return false;
                                        }
                                    }).sendEmptyMessage(1111);
                                } else {
                                    // Any other status keeps the data unsaved and re-enables the
                                    // button so the user can leave or retry.
                                    tvPublishVideoPub.post(() -> tvPublishVideoPub.setClickable(true));
                                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "保存失败：数据已在其他终端再次打开，为确保数据一致性，这里不能再进行保存！", Toast.LENGTH_SHORT).show());
                                }
                            } catch (JSONException e) {
                                tvPublishVideoPub.post(() -> tvPublishVideoPub.setClickable(true));
                                e.printStackTrace();
                            }

                        }
                    }
                });
    } else {
        // Insert mode has no record to check, so it goes straight to sending.
        writeToDbReal(originFlag, classifyId, publisherId, oprType);
    }
}

private void writeToDbReal(final int originFlag, final int classifyId, final int publisherId, final String oprType) {
    // The dialog stays up until OutHandler's CLOSE message dismisses it or closes the activity.
    alertDialog.show();  //显示发布中、保存中
    if (originFlag == 1) {
        tvDiagText.setText("发布中......");
    } else if (originFlag == 0) {
        tvDiagText.setText("保存中......");
    }
    // Re-reads the path because writeToDb only checked it before the asynchronous edit-state call.
    final String videoPathStr = (String) videoInfoMapAty.get("videoPath");  //获取选择的视频路径
    if (videoPathStr != null) {
        writeToDbNext(originFlag, classifyId, publisherId, oprType, videoPathStr);
    }
}

/**
 * Builds the record JSON with file names for the video, cover and backup pictures, and posts it.
 * On a 200 reply it starts the subcategory save and the uploads that this round needs.
 */
private void writeToDbNext(final int originFlag, final int classifyId, final int publisherId, final String oprType, final String videoPathStr) {
    String title = etPublishVideoDes.getText().toString();  //用户输入标题

    // New names are generated for every round, so a retry uploads under fresh names.
    dataCoverPicSpecF = "videoPicSpec" + System.currentTimeMillis();  //video特指图片名称
    videoThumbPicF = "videoPicDef" + System.currentTimeMillis();  //default 视频缩略图片名称
    content = videoPathStr;

    // backpicpath lists the thumbnail name, then a comma, then the special picture name, when one
    // exists.
    String backUpPic = null;
    // A newly picked special picture becomes the cover. For example, with a fresh thumbnail Bitmap
    // the record gets datapic "videoPicSpec…" and backpicpath "videoPicDef…,videoPicSpec…".
    if ((String) videoInfoMapAty.get("dataCoverPicSpec") != null) {
        dataPic = dataCoverPicSpecF;
        if (videoInfoMapAty.get("videoThumbPic") != null) {
            backUpPic = videoThumbPicF + "," + dataCoverPicSpecF;
        } else {
            backUpPic = videoInfoMapAty.get("videoThumbPicFOri") + "," + dataCoverPicSpecF;
        }
    } else {
        // With no new special picture, a fresh thumbnail becomes the cover, and any original
        // special picture name is kept in the backup list.
        if (videoInfoMapAty.get("videoThumbPic") != null) {
            dataPic = videoThumbPicF;
            // Null, an empty string, or a pair of quote characters all mean that there is no
            // original special picture.
            if (videoInfoMapAty.get("dataCoverPicSpecFOri") == null || Objects.equals(videoInfoMapAty.get("dataCoverPicSpecFOri"), "") || Objects.equals(videoInfoMapAty.get("dataCoverPicSpecFOri"), "\"\"")) {
                backUpPic = videoThumbPicF;
            } else {
                backUpPic = videoThumbPicF + "," + videoInfoMapAty.get("dataCoverPicSpecFOri");
            }
        } else {
            // If neither image changed, dataPic keeps a value preset by the "default cover"
            // choice; otherwise it takes the existing remote cover name.
            if (dataPic == null) {
                dataPic = (String) videoInfoMapAty.get("dataCoverPic");
            }
            if (videoInfoMapAty.get("dataCoverPicSpecFOri") == null || Objects.equals(videoInfoMapAty.get("dataCoverPicSpecFOri"), "") || Objects.equals(videoInfoMapAty.get("dataCoverPicSpecFOri"), "\"\"")) {
                backUpPic = (String) videoInfoMapAty.get("videoThumbPicFOri");
            } else {
                backUpPic = videoInfoMapAty.get("videoThumbPicFOri") + "," + videoInfoMapAty.get("dataCoverPicSpecFOri");
            }
        }
    }

    //content中包含连接前缀时去掉前缀只取文件名，否则生成新的视频文件名
    if (content != null && content.contains(HttpURLConnectionUtil.getConnectPrefix())) {
        // A remote video keeps its stored file name. Any other path, meaning a local file, gets a
        // new "video" plus milliseconds name.
        content = videoPathStr.replace(urlStrPrefix, "");
    } else if (content != null) {
        content = "video" + System.currentTimeMillis();
    }

    // The record is sent as a one-element JSON array in the request body, with operation details
    // as form parameters.
    JSONObject datainfo = new JSONObject();  //组织数据包文件
    try {
        datainfo.put("dataid", dataid);
        datainfo.put("title", title);  //用户输入
        datainfo.put("datapic", dataPic);  //封面图文件名
        datainfo.put("publisherid", publisherId);
        datainfo.put("classifyid", classifyId); //大类别ID
        datainfo.put("content", content);  //视频文件名
        // The publish time is the device's local clock in the default locale.
        datainfo.put("publishdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));   //获取系统时间存入数据库
        datainfo.put("status", 0);  //初次发布为0，若发布完成或者提交编辑数据完成修改为1
        datainfo.put("duration", videoInfoMapAty.get("videoDuration"));
        datainfo.put("backpicpath", backUpPic);  //缩略图和特指图文件名，逗号分隔
    } catch (JSONException e) {
        e.printStackTrace();
    }
    JSONArray dataJSONAry = new JSONArray();
    dataJSONAry.put(datainfo);
    Map<String, Object> params = new HashMap<>();
    params.put("publisherId", publisherId);
    params.put("oprType", oprType);
    params.put("devSign", common.getDeviceSign(context));
    params.put("devDesc", common.getDevDesc());

    HttpURLConnectionUtil.post(context, "/publish/setData",
            params,
            UpdateAccountId.getToken(context),
            dataJSONAry,
            new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object response) {
                    // A timeout happens before any file work has started, so OutHandler only
                    // re-enables the button and resets.
                    if (response.equals("timeOut")) {
                        outHandler.sendEmptyMessage(HANDLER_MSG_PUBLISH_TIMEOUT);
                    } else {
                        try {
                            JSONObject res = new JSONObject(response.toString());
                            int state = res.getInt("status");
                            if (state == 200) {
                                // The server returns the record id, which replaces dataid for
                                // every later request in this round.
                                dataid = res.getInt("data");
                                //保存子类别
                                if (!isMyHyFlag){
                                    // A new record's id becomes known only now, so the sheet
                                    // receives it before saving subcategories; in edit mode it
                                    // already has the id.
                                    publishSelectSubClassifyBSD.setDataid(dataid);
                                }
                                // The sheet is given the save/publish flag, which is the same
                                // value it passes back to subClassifySaveResult.
                                publishSelectSubClassifyBSD.setStatus(originFlag);
                                publishSelectSubClassifyBSD.writeToDb();

                                // A local video is uploaded together with both cover images.
                                if (videoPathStr != null && !videoPathStr.contains(HttpURLConnectionUtil.getConnectPrefix())) {
                                    uploadVedioData(videoPathStr, dataid, content, originFlag);
                                    uploadDataCoverPic(dataid, videoThumbPicF, dataCoverPicSpecF, originFlag);
                                } else if (videoPathStr != null) {
                                    // For an unchanged remote video with no new special picture,
                                    // every file step is marked done, so only the subcategory save
                                    // is still awaited.
                                    if (videoInfoMapAty.get("dataCoverPicSpec") == null) {  //描述图和视频文件内容没有改变不用重新提交
                                        uploadDataPicFin = true;
                                        uploadDataPicSpecFin = true;
                                        delRemoteDataPicFin = true;
                                        delRemoteDataVideoFin = true;
                                        uploadDataVideoFin = true;
                                        ifFinishDo(originFlag);
                                    } else {  //image desc 图改变了要重新提交
                                        // The remote video stays as it is, so only the cover
                                        // uploads run.
                                        delRemoteDataVideoFin = true;
                                        uploadDataVideoFin = true;
                                        uploadDataCoverPic(dataid, videoThumbPicF, dataCoverPicSpecF, originFlag);
                                    }
                                } else {
                                    // No round flags are set on this branch.
                                    Toast.makeText(context, "请重新选择视频！", Toast.LENGTH_SHORT).show();
                                }
                            } else if (state == -501) {
                                // A failed record write shows an error and, via CLOSE(0), clears
                                // the flags for a retry.
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, originFlag, -1));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "您的帐户状态异常，暂不能进行发布操作！", Toast.LENGTH_LONG).show());
                            } else {
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, originFlag, -1));
                            }
                        } catch (JSONException e) {
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, originFlag, -1));
                            e.printStackTrace();
                        }
                    }
                }
            });
}

@Override
public void execPublish() {
    // Called by the subcategory sheet; it re-runs the publish button's checks, which now find the
    // selected subcategories and start writeToDb.
    tvPublishVideoPub.performClick();
}

}
