/*
 * Drives the screen for composing or editing an audio post: a list of up to five audio items
 * shared with PublishActivity, a description, an optional cover picture from the album or camera,
 * and sub-classifies chosen in PublishSelectSubClassifyBSD. A publish (flag 1) or save (flag 0)
 * goes through writeToDb, which for updates first asks the server whether the record may be
 * edited, then writeToDbReal posts the record to /publish/setData. On success OutHandler's
 * HANDLER_SAVE_OTHER writes the sub-classifies and starts deleting and uploading audio files and
 * the cover picture in parallel. Each of those steps sets its own boolean flag, and ifFinshedDo
 * fires once when all are set, optionally setting the data status, before OutHandler reports the
 * outcome and either finishes the activity or resets the flags for another attempt. A RecyclerView
 * adapter shows the audio rows plus a trailing add row, with long-press drag reordering and swipe
 * removal wired through ItemTouchHelper.
 */
package com.quaravia.xiuxiu.my;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.GetPicPathFromUri;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.MovableImageButton;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the bottom-sheet callback interface, so sub-classify initialisation, the sub-classify
 * save result and a publish request raised from the sheet all arrive back in this fragment through
 * subClassifyInitFin, subClassifySaveResult and execPublish.
 */
public class PublishAudioFragment extends Fragment implements PublishSelectSubClassifyBSD.OnBsdCallPublishFragInter {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";
    private static final String ARG_PARAM6 = "param6";
    private static final String ARG_PARAM7 = "param7";
    private static final String ARG_PARAM8 = "param8";
    /**
     * Request code whose OK result makes onActivityResult redraw the audio list; it has the same
     * value as HANDLER_SAVE_OTHER, but one is an activity request code and the other a
     * Message.what, so the two are never compared with each other.
     */
    private static final int RV_REFRESH_REQUEST = 333;
    // handler message codes
    private static final int HANDLER_MSG_PUBLISH_CLOSE = 2222, HANDLER_MSG_PUBLISH_FINISH = 3333, HANDLER_MSG_PUBLISH_TIMEOUT = 4444,
            HANDLER_MSG_PUBLISH_ERROR = 5555, HANDLER_SAVE_OTHER = 333;
    private static final int FROM_ALBUM_REQUEST = 111;   //request code for picture select
    private static final int TAKE_PHOTO_REQUEST = 222;   //request code for take photo
    /**
     * Only an OK result under this code, returned by RequestPemssionAty after the camera
     * permission request, leads onActivityResult to create the temporary photo file and launch the
     * camera.
     */
    private static final int REQUEST_PERMISSION_CODE = 6666;       //requestPermission for back taking photo
    /**
     * Assigned from getContext() at the end of onCreate and used afterwards for every request,
     * dialog, toast and Glide load; views built in onCreateView depend on it already being set.
     */
    private Context context;  //context
    /**
     * On Android N and later a FileProvider content URI, otherwise a plain file URI; it is passed
     * to the camera as EXTRA_OUTPUT and read back under TAKE_PHOTO_REQUEST to find the captured
     * image.
     */
    private Uri takePicFileUri;  //photo file to take
    private File takePicFile;
    /**
     * Starts as the id passed to newInstance and is replaced by the "data" field of a successful
     * /publish/setData reply, so every later delete, upload, status change and preview URL uses
     * the id the server assigned.
     */
    private int dataid;
    /**
     * "insert" for a new record and "update" when editing; HANDLER_MSG_PUBLISH_FINISH switches it
     * to "update" after a failed finish, because the record already exists on the server by then.
     */
    private String oprType; //insert or update
    /**
     * Generated in writeToDbReal only when a local picture was chosen, so the datapic value stored
     * with the record and the fileName sent with the cover upload are the same string.
     */
    private String backPicName;  //需要上传到服务器的图片名称
    /**
     * Counts finished audio uploads, including local files found missing; delAndUploadFile resets
     * it to 0 before queuing, and uploadAudioData compares it with the number queued.
     */
    private int uploadAudioNum;  //已上传音频的个数
    /**
     * The same list instance the hosting PublishActivity returns; the adapter, the swipe and
     * remove handlers and the publish code all read and change it in place, so edits here are seen
     * by the activity. Each map is read through the keys "audioPath", "audioTitle" and
     * "audioDuration".
     */
    private List<HashMap<String, String>> audioInfoListAty;
    /**
     * Created lazily and added into R.id.flPublish with a back-stack entry, both when a new record
     * opens and when the add row is tapped.
     */
    private PublishAudioGetFragment audioGetFragment;
    /**
     * tvDiagText lives inside the progress dialog's view rather than the fragment layout, and
     * OutHandler rewrites it with each progress or result message.
     */
    private TextView tvPublishAudioTitle, tvPublishAudioPub, tvPublishAudioCancel, tvDiagText;
    private EditText etAudioDes;
    private RecyclerView rvPublishAudio;
    private ImageView ivPublishAudioBackPic;
    private MovableImageButton mivPublishSubclassify;
    private String title;
    /**
     * Holds one of three forms that the upload and delete checks tell apart: null or empty for no
     * picture, a local file path for a newly chosen picture, or a remote URL containing
     * HttpURLConnectionUtil.getConnectPrefix() for the picture already stored with the record.
     */
    private String backPicPath;
    /**
     * Rebuilt in every onCreateView; background request callbacks post through it so that all view
     * and dialog changes run on the thread that created it.
     */
    private OutHandler outHandler;
    /**
     * Created in onCreateView with the current classify and data ids; it writes the chosen
     * sub-classifies during HANDLER_SAVE_OTHER and reports back through subClassifySaveResult.
     */
    private PublishSelectSubClassifyBSD publishSelectSubClassifyBSD;
    /**
     * One-shot guard so the description and cover picture are prefilled from the arguments only on
     * the first onCreateView, and a later view re-creation does not overwrite what the user typed
     * or picked.
     */
    private boolean isInit = true;
    /**
     * saveExistErr latches any failure during the save; the other five flags each mark one
     * finished phase (cover upload, audio upload, cover delete, audio delete, sub-classify save)
     * and activityCloseFin marks that the final step already ran. The CLOSE message clears all of
     * them when the fragment stays open.
     */
    private boolean saveExistErr = false, uploadDataPicFin, uploadDataAudioFin, activityCloseFin,
            delRemoteDataPicFin, delRemoteDataAudioFin, saveSubClassifyFin;
    /**
     * 2 selects white title-bar text and tint, any other value dark text; it is also forwarded to
     * PublishAudioGetFragment.
     */
    private int presentColorMode;
    /**
     * The server-side file name of the cover picture the record had when opened for editing, saved
     * before backPicPath is turned into a URL; it names the file to delete and is resent as
     * datapic when the cover is unchanged.
     */
    private String BackPicPathBak;
    /**
     * Compared with the current list through HashMap equality, so removed entries become deletions
     * and added entries become uploads.
     */
    private List<HashMap<String, String>> audioInfoListAtyOld; //上一次的音频列表，原始的
    /**
     * -1 means the argument was not supplied; writeToDbReal sends the record only when both ids
     * differ from -1.
     */
    private int classifyID = -1, publisherid = -1;
    private final String TAG = PublishAudioFragment.class.toString();
    /**
     * Scratch copies refilled on every delAndUploadFile call, so removeAll can compute differences
     * without changing the shared lists themselves.
     */
    private final List<HashMap<String, String>> audioInfoListAtyCopy = new ArrayList<>();
    private final List<HashMap<String, String>> audioInfoListAtyOldCopy = new ArrayList<>();
    /**
     * Non-cancellable progress dialog with a transparent, undimmed window, shown while saving and
     * dismissed or left to the activity finish by OutHandler.
     */
    private AlertDialog alertDialog;
    /**
     * True when an existing record is edited; it chooses "update" in the click handlers, the
     * prefill in onCreateView and whether the bottom sheet is given the new dataid.
     */
    private boolean isMyHyFlag;

    /**
     * Static with a WeakReference to the fragment, so delayed messages queued for up to two
     * seconds do not keep the fragment itself reachable. Its no-argument Handler constructor binds
     * to the looper of the thread creating it, which is onCreateView's main thread.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<PublishAudioFragment> mTarget;

        OutHandler(PublishAudioFragment target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            PublishAudioFragment target = mTarget.get();
            Handler outHandler = target.outHandler;
            AlertDialog diag = target.alertDialog;
            TextView tvDiagText = target.tvDiagText;
            TextView tvPublishAudioPub = target.tvPublishAudioPub;
            switch (msg.what) {
                // Sent after /publish/setData succeeded, with arg1 the publish flag. A new record
                // first hands the server-assigned dataid to the bottom sheet, then the
                // sub-classifies are written and both file phases start; all three report back to
                // ifFinshedDo.
                case HANDLER_SAVE_OTHER:
                    int status = msg.arg1;
                    int dataid = target.dataid;
                    PublishSelectSubClassifyBSD publishSelectSubClassifyBSD = target.publishSelectSubClassifyBSD;
                    if (!target.isMyHyFlag) {
                        publishSelectSubClassifyBSD.setDataid(dataid);
                    }
                    publishSelectSubClassifyBSD.setStatus(status);
                    publishSelectSubClassifyBSD.writeToDb();//只有入库成功，才能进行下面的操作。
                    // Audio and cover phases start one after the other but may finish in any
                    // order, since ifFinshedDo waits for every flag before acting.
                    target.delAndUploadFile(target.oprType, status);
                    target.delAndUploadPic(target.oprType, status);
                    break;
                // arg1 is the publish flag (1 publish, 0 save) and arg2 the outcome: 0 success, 1
                // error, and any other value is ignored.
                case HANDLER_MSG_PUBLISH_FINISH:
                    if (msg.arg2 == 0) {
                        tvDiagText.setText(msg.arg1 == 1 ? "发布成功！" : "保存成功！");
                        // Success closes after one second with arg1 1, so the CLOSE branch
                        // finishes the activity and returns the publish flag in arg2 as the
                        // EDITRESULT extra.
                        outHandler.sendMessageDelayed(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 1, msg.arg1), 1000);
                        return;
                    } else if (msg.arg2 != 1) return;
                    tvDiagText.setText(msg.arg1 == 1 ? "数据发布出错，请检查网络或稍后再试！" : "数据保存出错，请检查网络或稍后再试！");
                    // The record was already created by setData, so a retry must go through the
                    // update path: isMyHyFlag makes the click handlers pick "update" and stops the
                    // sheet's dataid being reset.
                    target.isMyHyFlag = true;
                    target.oprType = "update";

                    // arg1 0 sends CLOSE to its dismiss branch, which keeps the fragment open for
                    // another attempt.
                    outHandler.sendMessageDelayed(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                    break;
                // Sent when setData itself timed out; nothing was written, so the button is
                // re-enabled at once and the dialog closes after two seconds.
                case HANDLER_MSG_PUBLISH_TIMEOUT:
                    tvDiagText.setText("连接超时，请检查网络！");
                    tvPublishAudioPub.setClickable(true);
                    outHandler.sendMessageDelayed(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                    break;
                // Sent when setData answered with a non-200 status or an unparsable reply; the
                // CLOSE that follows re-enables the button and clears the flags.
                case HANDLER_MSG_PUBLISH_ERROR:
                    tvDiagText.setText(msg.arg1 == 1 ? "发布失败，请检查网络或稍后再试！" : "保存失败，请检查网络或稍后再试！");
                    outHandler.sendMessageDelayed(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                    break;
                case HANDLER_MSG_PUBLISH_CLOSE:
                    // With arg1 1 and a live activity the activity ends with RESULT_OK; with a
                    // detached fragment even a success falls into the else branch, which just
                    // dismisses the dialog.
                    if (msg.arg1 == 1 && target.getActivity() != null) {
                        Intent backIntent = new Intent();
                        backIntent.putExtra("EDITRESULT", msg.arg2);
                        target.getActivity().setResult(Activity.RESULT_OK, backIntent);
                        target.getActivity().finish();
                    } else {
                        diag.dismiss();
                        tvPublishAudioPub.setClickable(true);
                        target.saveExistErr = false;
                        // Clearing every phase flag and activityCloseFin lets the next publish or
                        // save run the whole completion sequence again from the start.
                        target.uploadDataPicFin = target.uploadDataAudioFin
                                = target.activityCloseFin
                                = target.delRemoteDataPicFin
                                = target.delRemoteDataAudioFin
                                = target.saveSubClassifyFin
                                = false;
                    }
                    break;
            }
        }
    }

    /**
     * The framework re-creates fragments through this constructor, which is why all inputs travel
     * in the arguments Bundle built by newInstance.
     */
    public PublishAudioFragment() {
        // Required empty public constructor
    }

    /**
     * Stores every input under the ARG_PARAM keys; onCreate reads them back, also after the system
     * re-creates the fragment.
     */
    public static PublishAudioFragment newInstance(int MainClassifyId, int secondClassifyId, int publisherId, boolean isMyHyFlag, int dataid, String datatitle, String datapic, int presentColorMode) {
        PublishAudioFragment fragment = new PublishAudioFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, MainClassifyId);
        args.putInt(ARG_PARAM2, secondClassifyId);
        args.putInt(ARG_PARAM3, publisherId);
        args.putBoolean(ARG_PARAM4, isMyHyFlag);
        args.putInt(ARG_PARAM5, dataid);
        args.putString(ARG_PARAM6, datatitle);
        args.putString(ARG_PARAM7, datapic);
        args.putInt(ARG_PARAM8, presentColorMode);
        fragment.setArguments(args);
        return fragment;
    }

    //删除和上传音频和图片都必须在调入MP保存之后，也就是finish后执行
    private void delAndUploadFile(String oprType, int status) {
        // Both copies are cleared and refilled from the shared lists so the removeAll calls below
        // work on snapshots of this save.
        this.audioInfoListAtyCopy.clear();
        this.audioInfoListAtyOldCopy.clear();
        this.audioInfoListAtyCopy.addAll(this.audioInfoListAty);
        this.audioInfoListAtyOldCopy.addAll(this.audioInfoListAtyOld);
        //delete。
        if (oprType.equals("update")) {
            //获取需要删除的文件
            this.audioInfoListAtyOldCopy.removeAll(this.audioInfoListAty);//两次结果比较动态运行，此行获取需要删除的数据
            // Old minus current gives the entries to delete. Example: old [A, B, C] and current
            // [B, D] leave A and C here, and current minus old below leaves D to upload. Since
            // maps compare by all entries, an item whose title changed counts as both removed and
            // added.
            if (this.audioInfoListAtyOldCopy.size() > 0) {
                // The counter is atomic because each delete reply arrives in its own callback, and
                // the total is fixed before the loop so the last reply can be recognised.
                final AtomicInteger delAudioNum = new AtomicInteger();
                final int delAudioTotal = this.audioInfoListAtyOldCopy.size();
                for (int i = 0; i < audioInfoListAtyOldCopy.size(); i++) {
                    //数据id、 文件名称、文件夹（可根据文件类型自动选取）
                    String audioPath = this.audioInfoListAtyOldCopy.get(i).get("audioPath");
                    // Each removed item gets its own /file/delFile request with the record id and
                    // the stored file name.
                    Map<String, Object> deleForm = new HashMap<>(); //delete file
                    deleForm.put("type", "dataContent");
                    deleForm.put("id", this.dataid);
                    if (audioPath != null) deleForm.put("fileName", audioPath);
                    final int indexFinal = i;
                    Context context = this.context;
                    HttpURLConnectionUtil.post(context, "/file/delFile", deleForm, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            // A "timeOut" reply skips parsing and does not set the error latch,
                            // but it still counts toward delAudioTotal.
                            if (!result.toString().equals("timeOut")) {
                                try {
                                    JSONObject jsonResult = new JSONObject(result.toString());
                                    int status = jsonResult.getInt("status");
                                    // Only status 300 marks an error for audio deletes; any other
                                    // parsed status lets the save go on as successful.
                                    if (status == 300) {
                                        if (!saveExistErr) saveExistErr = true;
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Only the last callback to return marks the audio deletions as
                            // finished, and then repeats the completion check from ifFinshedDo.
                            // activityCloseFin keeps that final step from running twice.
                            if (delAudioNum.incrementAndGet() == delAudioTotal) {
                                delRemoteDataAudioFin = true;
                                if (delRemoteDataPicFin && uploadDataPicFin && uploadDataAudioFin
                                        && saveSubClassifyFin && !activityCloseFin) {
                                    activityCloseFin = true;
                                    if (saveExistErr)
                                        outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
                                    else if (status == 1) setDataStatus(dataid, status);//发布时，再次设置数据状态
                                    else
                                        outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 0));
                                }
                            }
                        }
                    });
                }
            } else {
                // Nothing was removed, so the audio delete phase finishes at once.
                delRemoteDataAudioFin = true;
                ifFinshedDo(status);
            }
            //获取需要上传的文件。
            this.audioInfoListAtyCopy.removeAll(this.audioInfoListAtyOld);
        } else {
            // An insert has no remote audio yet, so the delete phase is marked done straight away.
            this.delRemoteDataAudioFin = true;
            ifFinshedDo(status);
        }
        // Reset before queuing so uploadAudioData can compare the reply count with the size of
        // this batch only.
        this.uploadAudioNum = 0;
        // For an insert the copy is the whole current list; for an update it holds only items not
        // in the old list.
        if (this.audioInfoListAtyCopy.size() > 0) {
            for (int i = 0; i < audioInfoListAtyCopy.size(); i++) {
                String audioPath = this.audioInfoListAtyCopy.get(i).get("audioPath");
                // Each file is sent under the name with suffix taken from its local path, the same
                // name writeToDbReal put into the record's content field.
                String audioNameNew = common.getFileNameWithSuffix(Objects.requireNonNull(audioPath));
                uploadAudioData(this.audioInfoListAtyCopy.get(i).get("audioPath"), this.dataid, audioNameNew, status, this.audioInfoListAtyCopy.size());
            }
        } else {
            // No new audio, so the upload phase is complete without any request.
            uploadDataAudioFin = true;
            ifFinshedDo(status);
        }
    }

    /**
     * The old cover is deleted only when updating, an old cover exists, and backPicPath is no
     * longer the remote URL (a new local picture or a reset). Example: BackPicPathBak "x.jpg" with
     * backPicPath set to a local file deletes x.jpg and uploads the new file; an unchanged URL
     * deletes nothing.
     */
    private void delAndUploadPic(String oprType, final int status) {//删除和调入图片都必须在调入MP保存之后，也就是finish后执行
        //delete file
        if (oprType.equals("update") && this.BackPicPathBak != null && (this.backPicPath == null || !this.backPicPath.contains(HttpURLConnectionUtil.getConnectPrefix()) || this.backPicPath.equals(""))) {
            //数据id、 文件名称、文件夹（可根据文件类型自动选取）
            Map<String, Object> deleForm = new HashMap<>(); //delete file
            deleForm.put("type", "dataCoverPic");
            deleForm.put("id", this.dataid);
            deleForm.put("fileName", this.BackPicPathBak);
            Context context = this.context;
            HttpURLConnectionUtil.post(context, "/file/delFile", deleForm, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object result) {
                    try {
                        JSONObject jsonResult = new JSONObject(result.toString());
                        int resultStatus = jsonResult.getInt("status");
                        // Unlike the audio deletes, any status other than 200 sets the error latch
                        // here.
                        if (resultStatus != 200) {
                            if (!saveExistErr) saveExistErr = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A reply that is not JSON, such as a timeout, is only logged; the phase is
                    // still marked finished so the gate can complete.
                    delRemoteDataPicFin = true;
                    ifFinshedDo(status);
                }
            });
        } else {
            // No old cover to remove, so the delete phase is finished immediately.
            this.delRemoteDataPicFin = true;
            ifFinshedDo(status);
        }
        // The upload starts without waiting for the delete reply; uploadDataCoverPic decides for
        // itself whether anything needs sending.
        uploadDataCoverPic(this.dataid, this.backPicPath, status);
    }

    /**
     * Completion gate called at the end of every phase; activityCloseFin lets only the first call
     * that sees all five phase flags act. With an error it reports failure, a clean publish
     * (status 1) goes on to setDataStatus, whose reply sends FINISH, and a clean save reports
     * success directly.
     */
    private void ifFinshedDo(int status) {
        if (delRemoteDataPicFin && delRemoteDataAudioFin && uploadDataPicFin
                && uploadDataAudioFin && saveSubClassifyFin && !activityCloseFin) {
            activityCloseFin = true;
            if (saveExistErr)
                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
            else if (status == 1) setDataStatus(dataid, status);//发布时，再次设置数据状态
            else
                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 0));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // A cancelled pick or an empty result changes nothing; if resolving the path throws,
            // backPicPath keeps its previous value and the thumbnail is not reloaded.
            case FROM_ALBUM_REQUEST:
                if (resultCode != Activity.RESULT_CANCELED && data.getData() != null) {
                    try {
                        Uri uri = data.getData();
                        this.backPicPath = GetPicPathFromUri.getRealPathFromUri(this.context, uri);
                        //加载图片
                        Glide.with(this.context).load(new File(this.backPicPath)).override(100, 100).centerCrop().into(ivPublishAudioBackPic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // The camera wrote straight into takePicFile through EXTRA_OUTPUT, so the path comes
            // from takePicFileUri and not from the returned intent.
            case TAKE_PHOTO_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    if (this.takePicFileUri != null) {
                        this.backPicPath = GetPicPathFromUri.getRealPathFromUri(this.context, this.takePicFileUri);
                        //加载图片
                        Glide.with(this.context).load(new File(this.backPicPath)).override(100, 100).centerCrop().into(ivPublishAudioBackPic);
                    }
                }
                break;
            // Redraws the list after an activity that may have changed the shared audio list.
            case RV_REFRESH_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Objects.requireNonNull(this.rvPublishAudio.getAdapter()).notifyDataSetChanged();
                }
                break;
            // Reached only after RequestPemssionAty reported the camera permission as granted.
            case REQUEST_PERMISSION_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // 拍照的照片存放在外部缓存目录
                        this.takePicFile = new File(this.context.getExternalCacheDir(), "backPicInTmp.jpg");
                        try {
                            if (takePicFile.exists()) takePicFile.delete();
                            takePicFile.createNewFile();//如果拍过重名的，要先删除，再创建。
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(this.context, "没有安装SD卡", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    // From Android N on, passing a file URI to another app raises
                    // FileUriExposedException, so a FileProvider URI is used; its authority,
                    // package name plus ".fileprovider", has to match the provider declared for
                    // the app.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        this.takePicFileUri = FileProvider.getUriForFile(this.context, this.context.getPackageName() + ".fileprovider", takePicFile);
                    else this.takePicFileUri = Uri.fromFile(takePicFile);
                    Intent takePicIntent = new Intent();
                    takePicIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    takePicIntent.putExtra(MediaStore.EXTRA_OUTPUT, this.takePicFileUri);
                    // Lets the camera app access the provided URI.
                    takePicIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//授予读取Uri的权限
                    // resolveActivity returns null when no app can handle image capture, in which
                    // case only a toast is shown.
                    if (takePicIntent.resolveActivity(this.context.getPackageManager()) != null)
                        startActivityForResult(takePicIntent, TAKE_PHOTO_REQUEST);
                    else
                        Toast.makeText(this.context, "打开手机照相机出错！", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * An item count above 1 means at least one audio row besides the add row; any audio or
     * non-blank description asks whether to save, otherwise the activity just ends.
     */
    public void onBackPress() {
        if (Objects.requireNonNull(this.rvPublishAudio.getAdapter()).getItemCount() > 1 || this.etAudioDes.getText().toString().trim().length() > 0)
            showConfromBSD("cancel");
        else {
            if (getActivity() != null) getActivity().finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ARG_PARAM2 is not read here; classifyID comes from ARG_PARAM1.
        if (getArguments() != null) {
            this.classifyID = getArguments().getInt(ARG_PARAM1);
            this.publisherid = getArguments().getInt(ARG_PARAM3);
            this.isMyHyFlag = getArguments().getBoolean(ARG_PARAM4);
            this.dataid = getArguments().getInt(ARG_PARAM5);
            this.title = getArguments().getString(ARG_PARAM6);
            this.backPicPath = getArguments().getString(ARG_PARAM7);
            this.presentColorMode = getArguments().getInt(ARG_PARAM8);
        }
        // A new record opens the audio picker fragment on top of this one at once, with a
        // back-stack entry so back returns here.
        if (!this.isMyHyFlag) {
            this.oprType = "insert";
            if (this.audioGetFragment == null) {
                this.audioGetFragment = PublishAudioGetFragment.newInstance(null, this.presentColorMode);
            }
            if (getFragmentManager() != null) getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                    .add(R.id.flPublish, this.audioGetFragment, "PublishAudioGetFragment").addToBackStack(null).commit();
        } else this.oprType = "update";
        // Assigned last, so nothing earlier in onCreate may use this.context.
        this.context = getContext();
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.publish_audio_fragment, container, false);
        this.rvPublishAudio = root.findViewById(R.id.rvPublishAudio);
        this.tvPublishAudioPub = root.findViewById(R.id.tvTitleBarButtonThree);
        this.tvPublishAudioCancel = root.findViewById(R.id.tvTitleBarBackThree);
        this.tvPublishAudioTitle = root.findViewById(R.id.tvTitleBarTitleThree);
        this.tvPublishAudioTitle.setText(getResources().getString(R.string.publishAudio));
        this.tvPublishAudioPub.setText(getResources().getString(R.string.publish));
        this.tvPublishAudioCancel.setText(getResources().getString(R.string.cancel));
        this.etAudioDes = root.findViewById(R.id.etAudioDes);
        this.ivPublishAudioBackPic = root.findViewById(R.id.ivPublishAudioBackPic);
        this.mivPublishSubclassify = root.findViewById(R.id.mivPublishSubclassify);
        // The title bar is padded by the status bar height so its content is not drawn underneath
        // it.
        ConstraintLayout clBar = root.findViewById(R.id.rlPublishAudioBbar);
        this.mivPublishSubclassify.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.orangeTabText)));
        clBar.setPadding(0, common.getStatusBarHeight(this.context), 0, 0);//留出状态栏的高度
        setPresentColorMode(this.presentColorMode);
        // A new handler per view creation, bound to the main thread that runs onCreateView.
        this.outHandler = new OutHandler(PublishAudioFragment.this);
        if (this.isMyHyFlag && isInit) {
            this.etAudioDes.setText(this.title);
            // Only a non-empty stored name is turned into a URL of the form cover prefix + dataid
            // + "/" + name + token parameter; the bare name stays in BackPicPathBak.
            if (this.backPicPath != null && !this.backPicPath.equals("")) {
                //需要先保存一个数据
                this.BackPicPathBak = this.backPicPath;
                //加载网络图片
                this.backPicPath = HttpURLConnectionUtil.getDataCoverPicUrlStr() + this.dataid + "/" + this.backPicPath + HttpURLConnectionUtil.getdTokenParmStr();
                // On a failed load Glide shows the default picture, while backPicPath keeps the
                // URL so no upload or delete is triggered for the cover.
                Glide.with(Objects.requireNonNull(getContext())).load(this.backPicPath).error(R.drawable.selectaudiobackpic).override(100, 100).centerCrop().into(ivPublishAudioBackPic);
            } else {
                this.ivPublishAudioBackPic.setImageDrawable(getResources().getDrawable(R.drawable.selectaudiobackpic));
            }
            isInit = false;
        }
        //audioInfoListAty
        PublishActivity publishActivity = ((PublishActivity) getActivity());
        if (publishActivity != null) {
            this.audioInfoListAty = publishActivity.getAudioInfoListAty();
            this.audioInfoListAtyOld = publishActivity.getAudioInfoListAtyOld();
        }
        // Created with the dataid known now; for a new record HANDLER_SAVE_OTHER later passes the
        // server-assigned id through setDataid.
        this.publishSelectSubClassifyBSD = new PublishSelectSubClassifyBSD(context, R.style.BottomSheetEdit, this.classifyID, this.dataid, this.isMyHyFlag, this);
        // The progress dialog's view is inflated separately so tvDiagText can be reached from
        // OutHandler.
        View view = View.inflate(context.getApplicationContext(), R.layout.diag_for_toast, null);
        this.alertDialog = new AlertDialog.Builder(context).setView(view).create();
        this.alertDialog.setCanceledOnTouchOutside(false);
        Window window = this.alertDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));//remove background
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);//remove shadow
        }
        this.tvDiagText = view.findViewById(R.id.tv_dialog);
        this.mivPublishSubclassify.setOnMyClickListener(new MovableImageButton.OnMyListener() {
            @Override
            public void myClick() {
                // ButtonUtils.isFastClick drops repeated taps so the sheet is not opened twice.
                if (ButtonUtils.isFastClick(-1)) return;
                publishSelectSubClassifyBSD.setOrigin(0);
                publishSelectSubClassifyBSD.show();
            }
        });
        // Locked until the sheet calls subClassifyInitFin.
        this.mivPublishSubclassify.setClickable(false);//初始化的时候锁定，等初始化完成自动解锁。
        this.tvPublishAudioCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same check as onBackPress, so the cancel button and the back key behave alike.
                if (Objects.requireNonNull(rvPublishAudio.getAdapter()).getItemCount() > 1 || etAudioDes.getText().toString().trim().length() > 0)
                    showConfromBSD("cancel");
                else if (getActivity() != null) getActivity().finish();
            }
        });
        this.tvPublishAudioPub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks in order: all three inputs present publishes; empty description shows a
                // toast and focuses the field; no sub-classify opens the sheet with origin 1;
                // otherwise the missing audio is reported. The sheet can run this again through
                // execPublish.
                if (ButtonUtils.isFastClick(-1)) return;
                List<Integer> selectSubClassifyIds = publishSelectSubClassifyBSD.getSelectList();
                if (audioInfoListAty.size() > 0 && etAudioDes.length() > 0 && selectSubClassifyIds.size() > 0) {
                    // Both branches yield classifyID; only oprType depends on isMyHyFlag.
                    int classifyId = isMyHyFlag ? classifyID : classifyID;
                    String oprType = isMyHyFlag ? "update" : "insert";
                    writeToDb(1, classifyId, publisherid, oprType);
                } else if (etAudioDes.length() == 0) {
                    Toast.makeText(getContext(), "请输入描述内容！", Toast.LENGTH_SHORT).show();
                    etAudioDes.requestFocus();
                } else if (selectSubClassifyIds.size() == 0) {
                    publishSelectSubClassifyBSD.setOrigin(1);
                    publishSelectSubClassifyBSD.show();
                } else {
                    Toast.makeText(getContext(), "请选择要发布的声音", Toast.LENGTH_SHORT).show();
                }
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        this.rvPublishAudio.setLayoutManager(linearLayoutManager);
        // The adapter is built over the same shared list, so its row count follows every change
        // made by the activity and the picker.
        AudioRecycleViewAdapter audioRecycleViewAdapter = new AudioRecycleViewAdapter(this.audioInfoListAty);
        this.rvPublishAudio.setAdapter(audioRecycleViewAdapter);
        //拖动排序和滑动删除
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(audioRecycleViewAdapter);
        ItemTouchHelper itemtouchhelper = new ItemTouchHelper(callback);
        itemtouchhelper.attachToRecyclerView(this.rvPublishAudio);
        this.ivPublishAudioBackPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPicFromAlbumOrTake();
            }
        });
        return root;
    }

    /**
     * Dismissing the dialog keeps its window from outliving the fragment; the
     * /publish/delDevEditData request with dataid and device sign is sent on every destroy and its
     * reply is ignored.
     */
    @Override
    public void onDestroy() {
        if (this.alertDialog != null) this.alertDialog.dismiss();
        Map<String, Object> deleForm = new HashMap<>();
        deleForm.put("dataId", this.dataid);
        deleForm.put("devSign", common.getDeviceSign(this.context));
        HttpURLConnectionUtil.post(this.context, "/publish/delDevEditData", deleForm, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
            }
        });
        super.onDestroy();
    }

    /**
     * The fragment drops its reference to the shared list once detached from the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        this.audioInfoListAty = null;
    }

    /**
     * The err argument is not consulted; the button is unlocked in every case.
     */
    @Override
    public void subClassifyInitFin(boolean err) {
        this.mivPublishSubclassify.setClickable(true);//子分类初始化结束，则解锁。
    }

    /**
     * Marks the sub-classify phase as finished and runs the gate, so the save completes only after
     * the sheet has replied.
     */
    @Override
    public void subClassifySaveResult(boolean saveExistErr, int status) {
        if (!saveExistErr) this.saveExistErr = true;
        this.saveSubClassifyFin = true;
        ifFinshedDo(status);
    }

    //界面样式
    private void addPicFromAlbumOrTake() {
        //添加图片
        final BottomSheetDialog bottomSheetDialogBackPic = new BottomSheetDialog(this.context, R.style.BottomSheetEdit);
        // Reuses the delete-confirm layout: the title row opens the album, the OK row the camera,
        // the default row resets the picture, and the No row cancels.
        View RelativeLayout1 = View.inflate(getContext(), R.layout.delete_conform_bsd, null);
        final TextView tvBsdTitleMydetail = RelativeLayout1.findViewById(R.id.tvBsdTitleMydetail);
        final TextView tvBsdNoMydetail = RelativeLayout1.findViewById(R.id.tvBsdNoMydetail);
        tvBsdTitleMydetail.setText("手机相册");
        tvBsdTitleMydetail.setTextColor(getResources().getColor(R.color.colordiagblue));
        TextView tvBsdOkMydetail = RelativeLayout1.findViewById(R.id.tvBsdOkMydetail);
        tvBsdOkMydetail.setText("拍照");
        tvBsdOkMydetail.setTextColor(getResources().getColor(R.color.colordiagblue));
        bottomSheetDialogBackPic.setContentView(RelativeLayout1);
        TextView tvBsdDefault = RelativeLayout1.findViewById(R.id.tvBsdDefault);
        tvBsdDefault.setVisibility(View.VISIBLE);
        tvBsdDefault.setTextColor(getResources().getColor(R.color.colordiagblue));
        Window window = bottomSheetDialogBackPic.getWindow();
        if (window != null) window.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);//把系统默认背景设置透明，防止圆角挡住
        bottomSheetDialogBackPic.show();
        tvBsdTitleMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent getPictureIntent = new Intent(Intent.ACTION_PICK);
                // Picks from the external images collection, and the result arrives under
                // FROM_ALBUM_REQUEST.
                getPictureIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                // "return-data" is only a request to the picker; the result is still read through
                // data.getData().
                getPictureIntent.putExtra("return-data", true);
                if (getPictureIntent.resolveActivity(context.getPackageManager()) != null)
                    startActivityForResult(getPictureIntent, FROM_ALBUM_REQUEST);
                else
                    Toast.makeText(context, "没有找到手机里的相册！", Toast.LENGTH_SHORT).show();
                bottomSheetDialogBackPic.dismiss();
            }
        });
        tvBsdOkMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera is launched only after RequestPemssionAty returns OK under
                // REQUEST_PERMISSION_CODE, where the temporary file is prepared.
                String[] requestPermission = new String[]{Manifest.permission.CAMERA};
                String[] mustPermissionArray = new String[]{Manifest.permission.CAMERA};
                Intent requestPermissionIntent = new Intent(getContext(), RequestPemssionAty.class);
                requestPermissionIntent.putExtra("permissionArray", requestPermission);
                requestPermissionIntent.putExtra("mustPermissionArray", mustPermissionArray);
                requestPermissionIntent.putExtra("needGotoPermissionWin", true);
                startActivityForResult(requestPermissionIntent, REQUEST_PERMISSION_CODE);
                bottomSheetDialogBackPic.dismiss();
            }
        });
        tvBsdDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the path makes the next save send an empty datapic and, for an update,
                // delete the old cover.
                backPicPath = null;
                ivPublishAudioBackPic.setImageDrawable(getResources().getDrawable(R.drawable.selectaudiobackpic));
                bottomSheetDialogBackPic.dismiss();
            }
        });
        tvBsdNoMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialogBackPic.dismiss();
            }
        });
    }

    /**
     * Called only by the gate after an error-free publish. A timeout, -501, any other status or an
     * unparsable reply report failure; 200 and 400 report success. -501 also shows a toast.
     */
    private void setDataStatus(int dataid, final int status) {
        final Map<String, Object> setDataStatusForm = new HashMap<>();
        setDataStatusForm.put("dataId", dataid);
        setDataStatusForm.put("status", status);
        setDataStatusForm.put("publisherId", publisherid);
        // userId is always sent as -1; the publisher is identified by publisherId.
        setDataStatusForm.put("userId", -1);
        setDataStatusForm.put("devSign", common.getDeviceSign(this.context));
        setDataStatusForm.put("devDesc", common.getDevDesc());
        Context context = this.context;
        HttpURLConnectionUtil.post(context, "/publish/setDataStatus", setDataStatusForm, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // The reply object is compared directly with "timeOut" before being parsed.
                if (result.equals("timeOut"))
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));//status=1表示发布
                else {
                    try {
                        JSONObject jsonResult = new JSONObject(result.toString());
                        int resultStatus = jsonResult.getInt("status");
                        if (resultStatus == 200 || resultStatus == 400)
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 0));
                        else if (resultStatus == -501) {
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
                            // The Toast is posted to the main looper, as the callback may run
                            // off the main thread.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "您的帐户状态异常，暂不能进行发布操作！", Toast.LENGTH_LONG).show());
                        } else
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
                    }
                }
            }
        });
    }

    /**
     * Mode 2 gives white text and a white tint for the back icon; mode 1 and any other value give
     * dark text with a dark gray tint.
     */
    private void setPresentColorMode(int presentColorMode) {
        int color = Color.DKGRAY;
        if (presentColorMode == 1) {
            tvPublishAudioCancel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishAudioPub.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishAudioTitle.setTextColor(Color.BLACK);
            // setCompoundDrawableTintList exists from API 23, so older devices return before
            // tinting.
            if (Build.VERSION.SDK_INT < 23) return;
        } else if (presentColorMode == 2) {
            tvPublishAudioCancel.setTextColor(getResources().getColor(R.color.colorWhite));
            tvPublishAudioPub.setTextColor(getResources().getColor(R.color.colorWhite));
            tvPublishAudioTitle.setTextColor(Color.WHITE);
            color = Color.WHITE;
            if (Build.VERSION.SDK_INT < 23) return;
        } else {
            tvPublishAudioCancel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishAudioPub.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishAudioTitle.setTextColor(Color.BLACK);
            if (Build.VERSION.SDK_INT < 23) return;
        }
        tvPublishAudioCancel.setCompoundDrawableTintList(ColorStateList.valueOf(color));
    }

    /**
     * The title row saves as a draft (flag 0), the OK row discards and ends the activity, and the
     * No row only closes the sheet.
     */
    private void showConfromBSD(final String operation) {
        final BottomSheetDialog bottomSheetDia = new BottomSheetDialog(this.context, R.style.BottomSheetEdit);
        View bottomView = View.inflate(context, R.layout.delete_conform_bsd, null);
        final TextView tvBsdOkMydetail = bottomView.findViewById(R.id.tvBsdOkMydetail);
        final TextView tvBsdNoMydetail = bottomView.findViewById(R.id.tvBsdNoMydetail);
        final TextView tvBsdTitleMydetail = bottomView.findViewById(R.id.tvBsdTitleMydetail);
        tvBsdOkMydetail.setLetterSpacing(0);
        tvBsdTitleMydetail.setText("保存更改");
        tvBsdOkMydetail.setText("不保存");
        tvBsdNoMydetail.setText("取消");
        bottomSheetDia.setContentView(bottomView);
        tvBsdTitleMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A save needs a description; otherwise the field gets focus and a toast is shown.
                if (etAudioDes.length() > 0) {
                    int classifyId = isMyHyFlag ? classifyID : classifyID;
                    String oprType = isMyHyFlag ? "update" : "insert";
                    writeToDb(0, classifyId, publisherid, oprType);
                } else {
                    etAudioDes.requestFocus();
                    Toast.makeText(context, "请输入标题！", Toast.LENGTH_SHORT).show();
                }
                bottomSheetDia.dismiss();
            }
        });
        tvBsdOkMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) getActivity().finish();
                bottomSheetDia.dismiss();
            }
        });
        tvBsdNoMydetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDia.dismiss();
            }
        });
        Window window = bottomSheetDia.getWindow();
        if (window != null)
            window.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);//把系统默认背景设置透明，防止圆角挡住
        bottomSheetDia.show();
    }

    /**
     * One upload per file. A missing local file counts as an error and as a finished upload, so
     * the count still reaches the total. Example: three queued with one missing gives two replies
     * plus the missing one, 3 == 3, and the phase ends.
     */
    private void uploadAudioData(String audioPath, int dataid, String fileName, int status, int audioInfoListAtyNum) {
        File file = new File(audioPath);
        if (file.exists()) {
            Map<String, Object> uploadAudioForm = new HashMap<>();
            uploadAudioForm.put("type", "dataContent");
            uploadAudioForm.put("id", dataid);
            uploadAudioForm.put("fileName", fileName);
            Context context = this.context;
            // Audio files go to the /file/uploadPic endpoint as well, told apart from covers by
            // the "dataContent" type.
            HttpURLConnectionUtil.postUploadFile(context, "/file/uploadPic", uploadAudioForm, UpdateAccountId.getToken(context), file, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object result) {
                    try {
                        JSONObject jsonResult = new JSONObject(result.toString());
                        int status = jsonResult.getInt("status");
                        if (status != 200) {
                            if (!saveExistErr) saveExistErr = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        if (!saveExistErr) saveExistErr = true;
                    }
                    uploadAudioNum++;
                    // The upload phase finishes when the count of responses equals the
                    // number of files queued (audioInfoListAtyNum). Here, too, status after the
                    // try block is the method's publish flag, not the server status.
                    if (uploadAudioNum == audioInfoListAtyNum) {
                        uploadDataAudioFin = true;
                        ifFinshedDo(status);
                    }
                }
            });
        } else {
            if (!this.saveExistErr) this.saveExistErr = true;
            uploadAudioNum++;
            if (uploadAudioNum == audioInfoListAtyNum) {
                uploadDataAudioFin = true;
                ifFinshedDo(status);
            }
        }
    }

    /**
     * Only a non-empty local path is uploaded; null, empty or the remote URL finish the phase
     * immediately. A missing local file sets the error latch but still finishes the phase.
     */
    private void uploadDataCoverPic(int dataid, String backPicPath, int status) {
        if (backPicPath != null && !backPicPath.equals("") && !backPicPath.contains(HttpURLConnectionUtil.getConnectPrefix())) {
            File file = new File(backPicPath);
            if (file.exists()) {
                Map<String, Object> uploadPicForm = new HashMap<>();
                uploadPicForm.put("type", "dataCoverPic");
                uploadPicForm.put("id", dataid);
                // backPicName was set in writeToDbReal for this same path, so the uploaded name
                // matches the record's datapic.
                if (this.backPicName != null) uploadPicForm.put("fileName", this.backPicName);
                Context context = this.context;
                HttpURLConnectionUtil.postUploadFile(context, "/file/uploadPic", uploadPicForm, UpdateAccountId.getToken(context), file, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        try {
                            JSONObject jsonResult = new JSONObject(result.toString());
                            int status = jsonResult.getInt("status");
                            if (status != 200) {
                                if (!saveExistErr) saveExistErr = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The status passed to ifFinshedDo is the method's publish flag; the
                        // server status lives only inside the try block.
                        uploadDataPicFin = true;
                        ifFinshedDo(status);
                    }
                });
            } else {
                if (!this.saveExistErr) this.saveExistErr = true;
                this.uploadDataPicFin = true;
                ifFinshedDo(status);
            }
        } else {
            this.uploadDataPicFin = true;
            ifFinshedDo(status);
        }
    }

    /**
     * Disables the publish button until the attempt ends. An update first asks
     * /publish/checkDataEditState: 200 continues to writeToDbReal, 300 and 400 show toasts, and
     * any non-200, parse failure or timeout re-enables the button.
     */
    private void writeToDb(final int publishFlag, final int classifyId, final int publisherId, final String operation) {
        tvPublishAudioPub.setClickable(false);
        if (operation.equals("update")) {
            Map<String, Object> checkDataEditStateForm = new HashMap<>();
            checkDataEditStateForm.put("dataId", this.dataid);
            checkDataEditStateForm.put("devSign", common.getDeviceSign(this.context));
            checkDataEditStateForm.put("devDesc", common.getDevDesc());
            HttpURLConnectionUtil.post(this.context, "/publish/checkDataEditState", checkDataEditStateForm, null, null, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object result) {
                    if (result.toString().equals("timeOut")) tvPublishAudioPub.setClickable(true);
                    else {
                        try {
                            JSONObject jsonResult = new JSONObject(result.toString());
                            final int status = jsonResult.getInt("status");
                            // Posting through the button runs setClickable on its UI thread even
                            // when this callback is not on it.
                            if (status != 200) tvPublishAudioPub.post(() -> tvPublishAudioPub.setClickable(true));
                            if (status == 200) {
                                // writeToDbReal shows the dialog and reads views, so it is handed
                                // to the main looper through a one-off message 1111.
                                Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(@NonNull Message msg) {
                                        if (msg.what == 1111)
                                            writeToDbReal(publishFlag, classifyId, publisherId, operation);
                                        return false;
                                    }
                                });
                                handler.sendEmptyMessage(1111);
                            } else if (status == 300) {
                                // The Toast is posted to the main looper, as this callback may
                                // run off the main thread.
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "保存失败：数据已在其他终端再次打开，为确保数据一致性，这里不能再进行保存！", Toast.LENGTH_SHORT).show());
                            } else if (status == 400) {
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "保存失败：数据正在被其他终端编辑，为确保数据一致性，这里不能再进行保存！", Toast.LENGTH_SHORT).show());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tvPublishAudioPub.post(() -> tvPublishAudioPub.setClickable(true));
                        }
                    }
                }
            });
        } else
            writeToDbReal(publishFlag, classifyId, publisherId, operation);
    }

    /**
     * Shows the progress dialog, builds one record from the current inputs and posts it to
     * /publish/setData inside a JSONArray; the reply leads either to HANDLER_SAVE_OTHER or to a
     * timeout or error message.
     */
    private void writeToDbReal(final int publishFlag, final int classifyId, final int publisherId, final String operation) {
        String title = this.etAudioDes.getText().toString();
        StringBuilder audioContentNew = new StringBuilder();
        String tag = null, duration = null;
        this.alertDialog.show();

        if (publishFlag == 1) tvDiagText.setText("正在发布...");
        else if (publishFlag == 0) tvDiagText.setText("正在保存...");

        if (classifyId != -1 && publisherId != -1) {
            int audioInfoNum = this.audioInfoListAty.size();
            if (this.audioInfoListAty.size() > 0) {
                for (int i = 0; i < audioInfoNum; i++) {
                    String audioPath = this.audioInfoListAty.get(i).get("audioPath");
                    String separator = "";
                    String audioNameNew = common.getFileNameWithSuffix(Objects.requireNonNull(audioPath));
                    // Every name but the last gets ';', so ["a.mp3", "b.mp3", "c.mp3"] becomes
                    // "a.mp3;b.mp3;c.mp3".
                    if (i < audioInfoNum - 1) separator = ";";
                    audioContentNew.append(audioNameNew).append(separator);
                }
                // Titles and durations are joined with ';' in list order, matching the content
                // names; with an empty list both stay null.
                tag = common.listHashMapToString(this.audioInfoListAty, ';', "audioTitle");
                duration = common.listHashMapToString(this.audioInfoListAty, ';', "audioDuration");
            }
            JSONObject orderJSOB = new JSONObject();
            try {
                orderJSOB.put("dataid", this.dataid);
                orderJSOB.put("title", title);
                orderJSOB.put("publisherid", publisherId);
                orderJSOB.put("classifyid", classifyId);
                orderJSOB.put("content", audioContentNew);
                Locale loc = Locale.getDefault();
                // The time is the device's local time formatted as "yyyy-MM-dd HH:mm:ss".
                orderJSOB.put("publishdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", loc).format(new Date()));
                // The record is always written with status 0; a publish raises it afterwards
                // through setDataStatus.
                orderJSOB.put("status", 0);
                orderJSOB.put("otherinfo", tag);//音频中包含的标题列表
                orderJSOB.put("duration", duration);
                // A new local picture gets a fresh "audeoBackPic" plus milliseconds name; no
                // picture sends ""; an unchanged remote cover resends BackPicPathBak.
                if (this.backPicPath != null && !this.backPicPath.equals("") && !this.backPicPath.contains(HttpURLConnectionUtil.getConnectPrefix())) {
                    //需要上传到服务器的图片命名
                    this.backPicName = "audeoBackPic" + System.currentTimeMillis();
                    orderJSOB.put("datapic", this.backPicName);
                } else if (this.backPicPath == null || this.backPicPath.equals(""))
                    orderJSOB.put("datapic", "");
                else orderJSOB.put("datapic", this.BackPicPathBak);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            JSONArray orderJSAR = new JSONArray();
            orderJSAR.put(orderJSOB);
            Map<String, Object> setDataForm = new HashMap<>();
            setDataForm.put("publisherId", publisherId);
            setDataForm.put("oprType", operation);
            setDataForm.put("devSign", common.getDeviceSign(this.context));
            setDataForm.put("devDesc", common.getDevDesc());
            Context context = this.context;
            HttpURLConnectionUtil.post(context, "/publish/setData", setDataForm, UpdateAccountId.getToken(context), orderJSAR, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object result) {
                    // A timeout sends TIMEOUT; 200 stores the returned id and sends
                    // HANDLER_SAVE_OTHER with the publish flag; -501 and every other status or
                    // parse failure send ERROR, and -501 also shows a toast.
                    if (result.equals("timeOut"))
                        outHandler.sendEmptyMessage(HANDLER_MSG_PUBLISH_TIMEOUT);
                    else {
                        try {
                            JSONObject jsonResult = new JSONObject(result.toString());
                            int status = jsonResult.getInt("status");
                            if (status == 200) {
                                // Every later file request and the status change use this server
                                // id.
                                dataid = jsonResult.getInt("data");//需要重新赋值
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SAVE_OTHER, publishFlag, -1));
                            } else if (status == -501) {
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, publishFlag, -1));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "您的帐户状态异常，暂不能进行发布操作！", Toast.LENGTH_LONG).show());
                            } else
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, publishFlag, -1));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, publishFlag, -1));
                        }
                    }
                }
            });
        }
    }

    /**
     * Called by the sub-classify sheet; simulating the tap runs the same validation and debounce
     * as a real press.
     */
    @Override
    public void execPublish() {
        tvPublishAudioPub.performClick();
    }

    /**
     * Enables long-press dragging up and down and swiping left or right, forwarding each event to
     * the adapter.
     */
    class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final ItemTouchHelperAdapter mAdapter;

        SimpleItemTouchHelperCallback(ItemTouchHelperAdapter adapter) {
            mAdapter = adapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return true;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            final int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
            final int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
            return makeMovementFlags(dragFlags, swipeFlags);
        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
            mAdapter.onItemMove(source, target);
            // 告诉 Adapter 更新数据
            return true;
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder holder, int i) {
            mAdapter.onItemDissmiss(holder);
        }

        /**
         * Any non-idle state (drag or swipe) enlarges the touched row; clearView shrinks it back.
         */
        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
            super.onSelectedChanged(viewHolder, actionState);
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) mAdapter.onItemSelect(viewHolder);
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // The row is reset only when the RecyclerView is not in a layout pass.
            if (!recyclerView.isComputingLayout()) mAdapter.onItemClear(viewHolder);
        }


    }

    /**
     * Callbacks the touch helper uses to move, remove and highlight rows without knowing the
     * adapter class.
     */
    interface ItemTouchHelperAdapter {
        void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target);

        void onItemClear(RecyclerView.ViewHolder viewHolder);

        void onItemDissmiss(RecyclerView.ViewHolder viewHolder);

        void onItemSelect(RecyclerView.ViewHolder viewHolder);
    }

    /**
     * Shows one row per audio item plus a trailing add row at index size(); drag, swipe and the
     * remove icon change the shared list directly.
     */
    private class AudioRecycleViewAdapter extends RecyclerView.Adapter<AudioRecycleViewAdapter.ViewHolder> implements ItemTouchHelperAdapter {
        /**
         * Loaded once for the add row; onCreateViewHolder sets its bounds, which
         * setCompoundDrawables needs to draw it.
         */
        final Drawable drawable = getResources().getDrawable(R.drawable.addaudio);
        private final List<HashMap<String, String>> list;
        /**
         * A fresh player is created for each preview dialog and released when that dialog is
         * dismissed.
         */
        MediaPlayer mediaPlayer;
        private Context context;
        boolean playIsPause;

        AudioRecycleViewAdapter(List<HashMap<String, String>> audioInfoListAty) {
            this.list = audioInfoListAty;
        }

        /**
         * Resets the player and prepares the source asynchronously; playback starts in the
         * OnPreparedListener attached after this call.
         */
        private void play(String audioPath) {
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                }
                if (playIsPause) mediaPlayer.start();
                else {
                    mediaPlayer.reset();
                    if (mediaPlayer != null) {
                        mediaPlayer.setDataSource(audioPath);
                        mediaPlayer.prepareAsync();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // One extra row for the add button.
            return audioInfoListAty.size() + 1;
        }


        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int i) {
            // Data rows show their zero-based index and title; padding and drawables are cleared
            // because a recycled holder may previously have shown the add row.
            if (i < audioInfoListAty.size()) {
                holder.tvPublishAudioID.setText(String.valueOf(i));
                holder.tvPublishAudioID.setPadding(0, 0, 0, 0);
                holder.tvPublishAudioID.setCompoundDrawables(null, null, null, null);
                holder.tvPublishAudioName.setText(audioInfoListAty.get(i).get("audioTitle"));
                holder.ivPublishAudioRemove.setVisibility(View.VISIBLE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {//播放声音
                    @Override
                    public void onClick(View v) {
                        //播放声音控件dialog
                        View view = LayoutInflater.from(context).inflate(R.layout.publish_audio_preview_diag, new LinearLayout(context), false);//更换新布局时自己设置对应控件
                        // A new player is created for every preview; the dismiss listener stops
                        // and releases it.
                        mediaPlayer = new MediaPlayer();
                        final android.support.v7.app.AlertDialog playAudioControlDiag = (new android.support.v7.app.AlertDialog.Builder(context)).setView(view).create();
                        playAudioControlDiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }
                            }
                        });
                        Window window = playAudioControlDiag.getWindow();
                        if (window != null) {
                            window.setBackgroundDrawable(new ColorDrawable(0));//remove background
                            window.getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;//设置底部居中对齐。
                        }
                        playAudioControlDiag.show();
                        playAudioControlDiag.setCanceledOnTouchOutside(true);
                        String audioPath = list.get(holder.getAdapterPosition()).get("audioPath");
                        // A path without '/' is a server file name from an existing record and
                        // becomes a stream URL: root + "/dataContent/" + dataid + '/' + name +
                        // token parameter.
                        if (audioPath != null && !audioPath.contains("/"))
                            audioPath = HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/dataContent/" + dataid + '/' + audioPath + HttpURLConnectionUtil.getdTokenParmStr();

                        play(audioPath);//开始播放
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                          @Override
                          public void onPrepared(MediaPlayer mp) {
                            mp.start();
                          }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                          @Override
                          public void onCompletion(MediaPlayer mp) {
                            playAudioControlDiag.dismiss();
                          }
                        });
                        // Returning true marks the error as handled, so the completion listener is
                        // not called and the dialog stays open.
                        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                          @Override
                          public boolean onError(MediaPlayer mp, int what, int extra) {
                            return true;
                          }
                        });
                    }
                });
            } else {
                // The add row shows the plus drawable, hint text and no remove icon.
                holder.tvPublishAudioID.setPadding(0, 0, 20, 0);
                holder.tvPublishAudioID.setCompoundDrawables(null, null, drawable, null);
                holder.tvPublishAudioID.setText(null);
                holder.tvPublishAudioName.setText("点击添加你要分享的好声音......");
                holder.ivPublishAudioRemove.setVisibility(View.GONE);
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //取得适配器中最后一个的item的-position
                        if (holder.getAdapterPosition() == audioInfoListAty.size()) {
                            // At most five audio items per post; the picker is not opened beyond
                            // that.
                            if (audioInfoListAty.size() >= 5)
                                Toast.makeText(context, "每次发布不要超过5个音频。。。", Toast.LENGTH_SHORT).show();
                            else {
                                //跳至PAG（获取音频）界面
                                if (audioGetFragment == null) {
                                    audioGetFragment = PublishAudioGetFragment.newInstance(null, presentColorMode);
                                }
                                if (getFragmentManager() != null)
                                    getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE).add(R.id.flPublish, audioGetFragment, "PublishAudioGetFragment").addToBackStack(null).commit();
                            }
                        }

                    }
                });
            }
            // Set on every row although hidden on the add row; after removal the whole list is
            // redrawn so the index labels are renumbered.
            holder.ivPublishAudioRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    audioInfoListAty.remove(holder.getAdapterPosition());
                    notifyDataSetChanged();
                }
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The context is captured here for dialogs and toasts started from row clicks.
            context = viewGroup.getContext();
            View view = LayoutInflater.from(this.context).inflate(R.layout.publish_audio_holder, viewGroup, false);
            Drawable drawable = this.drawable;
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            return new ViewHolder(view);
        }

        /**
         * Swaps only when both positions are data rows, so the add row never moves. Example: with
         * two items, dragging row 0 onto row 1 swaps them, while dragging onto row 2 swaps
         * nothing. The range refresh redraws every index label.
         */
        @Override
        public void onItemMove(RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
            int fromPosition = source.getAdapterPosition();
            int toPosition = target.getAdapterPosition();
            if (fromPosition < audioInfoListAty.size() && toPosition < audioInfoListAty.size()) {
                Collections.swap(audioInfoListAty, fromPosition, toPosition);
                notifyItemMoved(fromPosition, toPosition);
            }
            notifyItemRangeChanged(0, Objects.requireNonNull(rvPublishAudio.getAdapter()).getItemCount());//此行控制位置，影响最后一位置的编序问题，必须要有！
        }

        @Override
        public void onItemClear(RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setScaleX(1);
            viewHolder.itemView.setScaleY(1);
        }

        /**
         * Swiping the add row removes nothing, and the full refresh redraws it in place.
         */
        @Override
        public void onItemDissmiss(RecyclerView.ViewHolder viewHolder) {
            int positon = viewHolder.getAdapterPosition();
            if (positon != RecyclerView.NO_POSITION && positon != audioInfoListAty.size()) {
                audioInfoListAty.remove(positon);
                notifyItemRemoved(positon);
            }
            notifyItemRangeChanged(0, Objects.requireNonNull(rvPublishAudio.getAdapter()).getItemCount());//此行控制位置，影响最后一位置的编序问题，必须要有！
        }

        @Override
        public void onItemSelect(RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setScaleX(1.1f);
            viewHolder.itemView.setScaleY(1.1f);

        }

        /**
         * The selection checkbox is hidden on every row.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final CheckBox cbPublishAudioSelect;
            final ImageView ivPublishAudioRemove;
            final TextView tvPublishAudioID, tvPublishAudioName;

            ViewHolder(View itemView) {
                super(itemView);
                this.tvPublishAudioID = itemView.findViewById(R.id.tvPublishAudioID);
                this.tvPublishAudioName = itemView.findViewById(R.id.tvPublishAudioName);
                this.ivPublishAudioRemove = itemView.findViewById(R.id.ivPublishAudioRemove);
                this.cbPublishAudioSelect = itemView.findViewById(R.id.cbPublishAudio);
                this.cbPublishAudioSelect.setVisibility(View.GONE);
            }
        }
    }

}
