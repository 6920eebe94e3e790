/*
 * Lets the user compose a picture post, with a title, a reorderable grid of pictures and
 * sub-classifications, and then save (status 0) or publish (status 1) it to the server. The
 * picture lists are shared with PublishActivity. The album paths are read in onCreate, and
 * GetPicAsyncTask turns them into thumbnails for the picker fragment. A submit goes writeToDb,
 * then writeToDbReal (/publish/setData), then OutHandler's HANDLER_SAVE_OTHER, which writes the
 * sub-classes and starts delAndUploadFile. Deletes, uploads and the sub-class save each finish
 * asynchronously and set a flag. ifFinishDo waits for all three flags, then either calls
 * setDataStatus or reports back through OutHandler, which closes the screen or resets the flags
 * for another attempt.
 */
package com.quaravia.xiuxiu.my;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.AlertDiagForToast;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.MovableImageButton;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.io.File;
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
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishPicFragment extends Fragment implements PublishSelectSubClassifyBSD.OnBsdCallPublishFragInter {

    /**
     * Bundle keys, one for each parameter of newInstance; onCreate copies them into the fields
     * below.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";
    private static final String ARG_PARAM4 = "param4";
    private static final String ARG_PARAM5 = "param5";
    private static final String ARG_PARAM6 = "param6";
    private static final String ARG_PARAM7 = "param7";
    /**
     * Stays -1 when no argument supplies it; writeToDbReal sends nothing to the server unless both
     * this and publisherid differ from -1.
     */
    private int classifyID = -1;
    private RecyclerView rvPublishPic;
    private String oprType;
    private int publisherid = -1;
    /**
     * Message codes handled by OutHandler; where a message carries a status in arg1, 1 means
     * publish and 0 means save.
     */
    private static final int HANDLER_MSG_PUBLISH_FINISH = 3333;
    private static final int HANDLER_MSG_PUBLISH_CLOSE = 2222;
    private static final int HANDLER_MSG_PUBLISH_TIMEOUT = 4444;
    private static final int HANDLER_MSG_PUBLISH_ERROR = 5555;
    private static final int HANDLER_SAVE_OTHER = 333;
    private AlertDiagForToast diagForToast;
    /**
     * Both lists belong to PublishActivity and are fetched in onCreate; pickImageFromAlbum appends
     * album paths to picGetPathListAty, and GetPicAsyncTask appends one thumbnail holder per path
     * to itemListAty.
     */
    private List<PublishPicGetListHolder> itemListAty;
    private List<String> picGetPathListAty;
    private MovableImageButton mivPublishSubclassify;
    // 从{PublishActivity中}获取
    private List<HashMap<String, String>> picPathListAty;
    /**
     * Each entry is a map with "dataPath" and "saveName" keys; delAndUploadFile compares the
     * current list against this one to find pictures that were removed and pictures that were
     * added.
     */
    private List<HashMap<String, String>> picPathListAtyOld;
    private ConstraintLayout rlPublishPicBbar;
    private EditText etPictrueDes;
    /**
     * Display size in pixels, read in onCreateView and used only to size the preview dialog.
     */
    private int screenH;
    private int screenW;

    private String title;
    private GetPicAsyncTask getPicAsyncTask;
    private PublishPicGetFragment picGetFragment;
    private boolean isMyHyFlag; //是否是在{“我”的页面中}查看编辑
    private int presentColorMode;   //0 未指定，1 白天模式，2 夜晚模式
    private TextView tvPublishPicPub;
    private TextView tvPublishPicCancel;
    private TextView tvPublishPicTitle;
    private PublishSelectSubClassifyBSD publishSelectSubClassifyBSD;
    /**
     * Starts as the argument value and is overwritten by the id the server returns from
     * /publish/setData; every later delete, upload, status and onDestroy request then uses the new
     * id.
     */
    private int dataid;
    private Context context;
    private final String TAG = PublishPicFragment.class.toString();
    /**
     * One of the three completion flags that ifFinishDo waits for; it is set when every remote
     * delete has answered, or at once when there is nothing to delete.
     */
    private boolean delRemoteDataPicFin;
    /**
     * Raised by any failed delete, upload, missing local file or sub-class save; ifFinishDo then
     * reports failure instead of calling setDataStatus.
     */
    private boolean saveExistErr = false;
    private OutHandler outHandler;
    private boolean uploadDataPicFin;
    /**
     * Gets one entry for each finished upload, success or failure; its size is compared with the
     * batch size to detect the last one.
     */
    private final List<Integer> uploadNumList = new CopyOnWriteArrayList<>();
    /**
     * Completion counter shared by all remote delete callbacks. Cleared before each batch.
     */
    private final List<Integer> delNumList = new CopyOnWriteArrayList<>();
    /**
     * Latch that lets ifFinishDo act only once per attempt; it is cleared when OutHandler resets a
     * failed attempt.
     */
    private boolean activityCloseFin;
    /**
     * Working copies, so that the removeAll diffing in delAndUploadFile never alters the shared
     * lists.
     */
    private final List<HashMap<String, String>> picPathListAtyCopy = new ArrayList<>();

    private final List<HashMap<String, String>> picPathListAtyOldCopy = new ArrayList<>();
    private boolean saveSubClassifyFin;

    /**
     * Runs after each async step; only the call that finds all three flags set goes on. With no
     * error and status 1 it calls setDataStatus; with no error and status 0 it sends FINISH with
     * arg2 0 (success). With any error it sends FINISH with arg2 1 (failure), whatever the status.
     */
    private void ifFinishDo(final int status) {
        String logstr = "ifFinishDo: saveSubClassifyFin" + saveSubClassifyFin
                + "delRemoteDataPicFin" + delRemoteDataPicFin
                + "uploadDataPicFin" + uploadDataPicFin
                + "activityCloseFin" + activityCloseFin
                + "dataid" + dataid;
        // The last of the sub-class save, delete batch and upload batch to finish is the one that
        // passes; setting activityCloseFin first stops any later callback from passing again.
        if (saveSubClassifyFin && delRemoteDataPicFin && uploadDataPicFin && !activityCloseFin) {
            activityCloseFin = true;

            if (saveExistErr) {
                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
            } else {
                if (status == 1) {
                    setDataStatus(dataid, status);
                } else {
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 0));
                }
            }
        }
    }

    /**
     * Runs once setData has succeeded. An empty picture list skips all file work and goes straight
     * to setDataStatus for a publish, or to FINISH for a save. Otherwise the remote deletes and
     * the uploads are both started, and each batch's last callback sets its flag and calls
     * ifFinishDo.
     */
    private void delAndUploadFile(String oprType, final int status) {
        if (picPathListAty.size() > 0) {
            picPathListAtyCopy.clear();
            picPathListAtyOldCopy.clear();
            picPathListAtyCopy.addAll(picPathListAty);
            picPathListAtyOldCopy.addAll(picPathListAtyOld);
            // For an update, old minus current gives the removed pictures, and current minus old
            // gives the new ones; for example, old [A,B,C] and current [B,C,D] delete A and upload
            // D. Entries match only when both their dataPath and saveName are equal.
            if (oprType.equals("update")) {
                // 先删除需要删除的远程文件
                picPathListAtyOldCopy.removeAll(picPathListAtyCopy);
                delNumList.clear();
                int delSize = 0;
                // Only entries with a saveName get a delete request, so the completion target
                // counts just those.
                for (HashMap<String, String> oldPic : picPathListAtyOldCopy) {
                    if (oldPic.get("saveName") != null) delSize++;
                }
                final int finalDelSize = delSize;
                if (finalDelSize > 0) {
                    for (int i = 0; i < picPathListAtyOldCopy.size(); i++) {
                        String saveName = picPathListAtyOldCopy.get(i).get("saveName");
                        if (saveName != null) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("type", "dataContent");
                            params.put("id", dataid);
                            params.put("fileName", saveName);
                            final int finalI = i;
                            HttpURLConnectionUtil.post(context, "/file/delFile", params, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                                @Override
                                public void onRequestComplete(Object result) {
                                    // A timeout still counts as a finished delete, so the batch
                                    // can complete while the error is recorded.
                                    if (result.toString().equals("timeOut")) {
                                        if (!saveExistErr) {
                                            saveExistErr = true;
                                        }
                                    } else {
                                        try {
                                            JSONObject jsonObject = new JSONObject(result.toString());
                                            int status1 = jsonObject.getInt("status");
                                            if (status1 != 200) {
                                                if (!saveExistErr) {
                                                    saveExistErr = true;
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            saveExistErr = true;
                                        }
                                    }
                                    // Counted after every outcome; once the count reaches
                                    // finalDelSize the delete flag is set, so one failing request
                                    // cannot stall the finish.
                                    delNumList.add(1);
                                    if (delNumList.size() == finalDelSize) {
                                        delRemoteDataPicFin = true;
                                        ifFinishDo(status);
                                    }
                                }
                            });
                        }
                    }
                } else {
                    // Nothing to delete; this flag is checked later by the upload path's call to
                    // ifFinishDo rather than here.
                    delRemoteDataPicFin = true;
                }
                // Removing the old entries leaves only the newly added pictures, which are the
                // ones uploaded below; for an insert every current picture is uploaded.
                picPathListAtyCopy.removeAll(picPathListAtyOld);
            } else {
                delRemoteDataPicFin = true;
            }
            uploadNumList.clear();
            // Each upload is told the batch size so that its callback can tell when it is the last
            // to finish.
            if (picPathListAtyCopy.size() > 0) {
                for (int i = 0; i < picPathListAtyCopy.size(); i++) {
                    uploadDataContentPic(picPathListAtyCopy.get(i).get("dataPath"), dataid, picPathListAtyCopy.get(i).get("saveName"), status, picPathListAtyCopy.size());
                }
            } else {
                // With no uploads this path calls ifFinishDo itself, since no upload callback will
                // call it.
                uploadDataPicFin = true;
                ifFinishDo(status);
            }
        } else {
            if (status == 1) {
                setDataStatus(dataid, status);
            } else {
                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 0));
            }
        }
    }

    /**
     * Runs the publish results on the thread that created it, which is onCreateView's thread; it
     * holds the fragment only through a weak reference, so queued or delayed messages do not keep
     * the fragment alive.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<PublishPicFragment> mTarget;

        OutHandler(PublishPicFragment pub) {
            mTarget = new WeakReference<>(pub);
        }

        @Override
        public void handleMessage(Message msg) {
            PublishPicFragment outerFrg = mTarget.get();
            Handler handler = outerFrg.outHandler;
            TextView tvPub = outerFrg.tvPublishPicPub;
            switch (msg.what) {
                // Sent after setData succeeds. A new post hands the fresh dataid to the sub-class
                // sheet, and the sheet's save then reports back through subClassifySaveResult,
                // which sets the third flag. The file work starts only after the sheet has been
                // told to write.
                case HANDLER_SAVE_OTHER:
                    int status = msg.arg1;
                    int dataid = outerFrg.dataid;
                    PublishSelectSubClassifyBSD subClassifyBSD = outerFrg.publishSelectSubClassifyBSD;
                    if (!outerFrg.isMyHyFlag) {
                        subClassifyBSD.setDataid(dataid);
                    }
                    subClassifyBSD.setStatus(status);
                    subClassifyBSD.writeToDb();
                    outerFrg.delAndUploadFile(outerFrg.oprType, status);
                    break;
                case HANDLER_MSG_PUBLISH_FINISH:
                    // arg2 0 is success: after one second the screen closes, with the status as
                    // its result. arg2 1 is failure: the screen stays open after two seconds.
                    // These messages come only after setData has returned an id, so a retry has to
                    // update that record instead of inserting a new one.
                    switch (msg.arg2) {
                        case 0:
                            //处理发布(保存)成功
                            outerFrg.diagForToast.setShowText(msg.arg1 == 1 ? "发布成功！" : "保存成功！");
                            handler.sendMessageDelayed(handler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 1, msg.arg1), 1000);
                            break;
                        case 1:
                            outerFrg.diagForToast.setShowText(msg.arg1 == 1 ? "数据发布出错，请检查网络或稍后再试！" : "数据保存出错，请检查网络或稍后再试！");
                            outerFrg.isMyHyFlag = true;//发布失败，若继续保存或者发布，需要走更新流程
                            outerFrg.oprType = "update";
                            handler.sendMessageDelayed(handler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                            break;
                    }
                    break;
                // arg1 1 finishes the activity with RESULT_OK and EDITRESULT set to the status.
                // Any other value keeps the screen, hides the progress dialog, re-enables
                // publishing and clears every flag, so the next attempt starts from scratch.
                case HANDLER_MSG_PUBLISH_CLOSE:
                    if (msg.arg1 == 1 && outerFrg.getActivity() != null) {//关闭界面
                        Intent intent = new Intent();
                        intent.putExtra("EDITRESULT", msg.arg2);  //0：保存、1：发布
                        outerFrg.getActivity().setResult(Activity.RESULT_OK, intent);
                        outerFrg.getActivity().finish();
                    } else {
                        outerFrg.diagForToast.dismiss();
                        tvPub.setClickable(true);

                        outerFrg.saveExistErr = false;
                        outerFrg.uploadDataPicFin = false;
                        outerFrg.activityCloseFin = false;
                        outerFrg.delRemoteDataPicFin = false;
                        outerFrg.saveSubClassifyFin = false;
                    }
                    break;
                // setData timed out before any file work started, so publishing is re-enabled at
                // once and the dialog closes after two seconds.
                case HANDLER_MSG_PUBLISH_TIMEOUT:
                    outerFrg.diagForToast.setShowText("连接超时，请检查网络！");
                    tvPub.setClickable(true);
                    handler.sendMessageDelayed(handler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                    break;
                // setData answered with a non-200 status or unreadable JSON; no files were
                // touched, so only the dialog is shown and then closed.
                case HANDLER_MSG_PUBLISH_ERROR:
                    outerFrg.diagForToast.setShowText(msg.arg1 == 1 ? "发布失败，请检查网络或稍后再试！" : "保存失败，请检查网络或稍后再试！");
                    handler.sendMessageDelayed(handler.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                    break;
            }
        }
    }

    /**
     * Builds a 250x250 square thumbnail for the picker. The first decode reads only the bounds;
     * the sample size is the smaller of width/250 and height/250, with 1 as the floor. For
     * example, 4000x3000 gives ratios 16 and 12, so 12 is requested, and 200x150 gives 0, which
     * becomes 1. extractThumbnail then crops the result to 250x250.
     */
    private Bitmap getBitmap(String pathName) {
        int newHeight = 250;
        int newWidth = 250;
        final BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
        int widthRatio = options.outWidth / newWidth;
        int heightRatio = options.outHeight / newHeight;
        options.inSampleSize = Math.min(widthRatio, heightRatio);
        options.inSampleSize = options.inSampleSize > 0 ? options.inSampleSize : 1;
        options.inJustDecodeBounds = false;
        bitmap = BitmapFactory.decodeFile(pathName, options);

        return ThumbnailUtils.extractThumbnail(bitmap, newWidth, newHeight);

    }

    /**
     * 从媒体库读取jpeg、png、gif图片的路径
     */
    private void pickImageFromAlbum() {
        // Rows come back in ascending DATE_MODIFIED order and are appended to the shared list
        // without clearing it; GetPicAsyncTask reads them from the end, so the picker shows the
        // newest first.
        ContentResolver contentResolver = context.getContentResolver();
        Cursor cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                null,
                MediaStore.Images.Media.MIME_TYPE + "=? or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?" + " or "
                        + MediaStore.Images.Media.MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png", "image/gif"}, MediaStore.Images.Media.DATE_MODIFIED);

        // 循环读取图片
        //noinspection TryFinallyCanBeTryWithResources
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {

                    try {// 获取图片路径
                        // Each row is read in its own try block, so a row that fails is only
                        // logged and the loop goes on.
                        String pictureUri = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
                        picGetPathListAty.add(pictureUri);
                    } catch (Throwable e) {
                        Log.d(TAG, "getVideoPath: " + e.getMessage());
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Last server step of a publish. A status of 200 or 400 is reported as success. A timeout,
     * unreadable JSON or any other status is reported as failure, and -501 also shows an
     * account-state toast.
     */
    private void setDataStatus(final int dataid, final int status) {
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", dataid);
        params.put("status", status);
        params.put("publisherId", publisherid);
        params.put("userId", -1);
        params.put("devSign", common.getDeviceSign(context));
        params.put("devDesc", common.getDevDesc());

        HttpURLConnectionUtil.post(context, "/publish/setDataStatus", params, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (result.equals("timeOut")) {
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        int resultStatus = jsonObject.getInt("status");
                        if (resultStatus == 200 || resultStatus == 400) {
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 0));
                        } else if (resultStatus == -501) {
                            // The message goes out before the Toast is posted.
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
                            // Toast needs a Looper, and this callback thread has none, so it is
                            // shown on the main looper.
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "您的帐户状态异常，暂不能进行发布操作！", Toast.LENGTH_LONG).show());
                        } else {
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
                    }
                }
            }
        });

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment PublishPicFragment.
     */
    public static PublishPicFragment newInstance(int param1, int param2, int param3, boolean param4, int param5, String param6, int param7) {
        PublishPicFragment fragment = new PublishPicFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        args.putInt(ARG_PARAM3, param3);
        args.putBoolean(ARG_PARAM4, param4);
        args.putInt(ARG_PARAM5, param5);
        args.putString(ARG_PARAM6, param6);
        args.putInt(ARG_PARAM7, param7);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mode 2 uses white title-bar text; mode 1 and every other value use dark gray and black. The
     * cancel icon tint is applied only on API 23 or later, the level that
     * setCompoundDrawableTintList requires.
     */
    private void setPresentColorMode(int presentColorMode) {
        if (presentColorMode == 1) {
            tvPublishPicCancel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishPicPub.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishPicTitle.setTextColor(getResources().getColor(R.color.colorBlack));
            if (Build.VERSION.SDK_INT >= 23) {
                tvPublishPicCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
            }
        } else if (presentColorMode == 2) {
            tvPublishPicCancel.setTextColor(getResources().getColor(R.color.colorWhiteLittleTrans));
            tvPublishPicPub.setTextColor(getResources().getColor(R.color.colorWhiteLittleTrans));
            tvPublishPicTitle.setTextColor(getResources().getColor(R.color.colorWhite));
            if (Build.VERSION.SDK_INT >= 23) {
                tvPublishPicCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
            }
        } else {
            tvPublishPicCancel.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishPicPub.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvPublishPicTitle.setTextColor(getResources().getColor(R.color.colorBlack));
            if (Build.VERSION.SDK_INT >= 23) {
                tvPublishPicCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
            }
        }

    }

    /**
     * Confirmation sheet for leaving with unsaved work. The title view is the save action (status
     * 0, insert or update by mode), and it saves only when the title text is non-empty. The "不保存"
     * button empties the shared picture list and finishes the activity. "取消" only closes the
     * sheet.
     */
    private void showConfromBSD(final String oprFlag) {

        final BottomSheetDialog deleteconformBSD = new BottomSheetDialog(context, R.style.BottomSheetEdit);
        View bsdView = View.inflate(context, R.layout.delete_conform_bsd, null);
        TextView tvBsdOk = bsdView.findViewById(R.id.tvBsdOkMydetail);
        TextView tvBsdNo = bsdView.findViewById(R.id.tvBsdNoMydetail);
        TextView tvBsdTitle = bsdView.findViewById(R.id.tvBsdTitleMydetail);

        tvBsdOk.setLetterSpacing(0f);
        tvBsdTitle.setText("保存更新");
        tvBsdOk.setText("不保存");
        tvBsdNo.setText("取消");

        deleteconformBSD.setContentView(bsdView);
        tvBsdTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonUtils.isFastClick(-1)) {
                    return;
                }
                if (etPictrueDes.getText().toString().trim().length() > 0) {
                    // A new post is inserted; one opened from the "我" page, or one switched to
                    // update after a failed attempt, is updated.
                    writeToDb(0, classifyID, publisherid, !isMyHyFlag ? "insert" : "update");
                } else {
                    etPictrueDes.requestFocus();
                    Toast.makeText(context, "请输入标题！", Toast.LENGTH_SHORT).show();
                }
                deleteconformBSD.dismiss();
            }
        });
        tvBsdOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonUtils.isFastClick(-1)) {
                    return;
                }
                picPathListAty.clear();
                if (getActivity() != null)
                    getActivity().finish();
                deleteconformBSD.dismiss();
            }
        });
        tvBsdNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ButtonUtils.isFastClick(-1)) {
                    return;
                }
                deleteconformBSD.dismiss();

            }
        });

        // Makes the sheet container transparent, so that the inflated layout's own background
        // shows.
        Window window = deleteconformBSD.getWindow();
        if (window != null) {
            window.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
        }
        deleteconformBSD.show();
    }

    /**
     * Sends one picture file for the record dataid under saveName. The upload callback and the
     * missing-file branch both count a completion; when the count reaches actualSize they set
     * uploadDataPicFin and call ifFinishDo.
     */
    private void uploadDataContentPic(final String dataPath, int dataid, final String saveName, final int status, final int actualSize) {
        final File passPortFile;
        // A path with no local file gets no request and is counted as a failed upload.
        if ((passPortFile = new File(dataPath)).exists()) {
            Map<String, Object> params = new HashMap<>();
            params.put("type", "dataContent");
            params.put("id", dataid);
            params.put("fileName", saveName);
            HttpURLConnectionUtil.postUploadFile(context, "/file/uploadPic", params, UpdateAccountId.getToken(context), passPortFile, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object result) {
                    // Counted before the response is parsed, so every outcome moves the batch
                    // toward completion.
                    uploadNumList.add(1);
                    if (result.toString().equals("timeOut")) {
                        if (!saveExistErr) saveExistErr = true;
                        Log.d(TAG, "onRequestComplete: uploadUrl error!");
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result.toString());
                            // This local shadows the parameter only inside the try block; the
                            // ifFinishDo call below gets the method's status argument (publish or
                            // save), not the server code.
                            int status = jsonObject.getInt("status");
                            if (status != 200) {
                                if (!saveExistErr) saveExistErr = true;
                                Log.d(TAG, "onRequestComplete: uploadUrl error!");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            saveExistErr = true;
                        }
                    }
                    // Only the callback that brings the count to actualSize sets the flag; earlier
                    // ones return without effect.
                    if (uploadNumList.size() == actualSize) {  //上传成功或失败都需要标记上传数据完成
                        uploadDataPicFin = true;
                        ifFinishDo(status);

                    }
                }

            });
        } else {
            saveExistErr = true;
            uploadNumList.add(1);
            if (uploadNumList.size() == actualSize) {
                uploadDataPicFin = true;
                ifFinishDo(status);
            }
        }

    }

    private void writeToDb(final int status, final int classifyid, final int publisherid, final String oprtype) {

        tvPublishPicPub.setClickable(false);//只要点击了，就不能再次点击

        // An update first asks /publish/checkDataEditState. Status 200 or 300 goes on to
        // writeToDbReal, 400 refuses with a toast, and a timeout or any other answer only
        // re-enables the publish button. An insert goes straight to writeToDbReal.
        if (oprtype.equals("update")) {
            Map<String, Object> params = new HashMap<>();
            params.put("dataId", dataid);
            params.put("devSign", common.getDeviceSign(context));
            params.put("devDesc", common.getDevDesc());

            HttpURLConnectionUtil.post(context, "/publish/checkDataEditState", params, null, null, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object result) {
                    if (result.toString().equals("timeOut")) {
                        tvPublishPicPub.setClickable(true);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result.toString());
                            int editState = jsonObject.getInt("status");

                            if (editState == 300) {
                                // writeToDbReal shows the dialog and reads the EditText, so it is
                                // posted to the main looper rather than run on the callback
                                // thread.
                                Handler uiMsg = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (msg.what == 1111) {
                                            writeToDbReal(status, classifyid, publisherid, oprtype);
                                        }
                                        return false;
                                    }
                                });
                                uiMsg.sendEmptyMessage(1111);
                            } else if (editState == 200) {
                                Handler uiMsg = new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (msg.what == 1111) {
                                            writeToDbReal(status, classifyid, publisherid, oprtype);
                                        }
                                        return false;
                                    }
                                });
                                uiMsg.sendEmptyMessage(1111);
                            } else if (editState == 400) {
                                tvPublishPicPub.post(() -> tvPublishPicPub.setClickable(true));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "保存失败：数据已在其他终端再次打开，为确保数据一致性，这里不能再进行保存！", Toast.LENGTH_SHORT).show());
                            } else {
                                tvPublishPicPub.post(() -> tvPublishPicPub.setClickable(true));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tvPublishPicPub.post(() -> tvPublishPicPub.setClickable(true));
                        }
                    }
                }
            });
        } else {
            writeToDbReal(status, classifyid, publisherid, oprtype);
        }
    }

    /**
     * Shows the progress dialog and sends one JSON record to /publish/setData. The record's status
     * is always 0; a publish sets the real status later through setDataStatus. On success the
     * server id is stored and HANDLER_SAVE_OTHER starts the sub-class and file steps.
     */
    private void writeToDbReal(final int status, final int classifyid, final int publisherid, final String oprtype) {
        diagForToast.show();
        if (status == 1) {
            diagForToast.setShowText("正在发布...");
        } else if (status == 0) {
            diagForToast.setShowText("正在保存...");
        }
        String mTitle = etPictrueDes.getText().toString();
        if (classifyid != -1 && publisherid != -1) {
            // For an update the activity result is set to RESULT_OK with EDITRESULT 0 before the
            // request, so the caller sees an edit even if the screen is left before publishing
            // finishes.
            if (oprtype.equals("update")) {
                Intent intent = new Intent();
                intent.putExtra("EDITRESULT", 0);
                if (getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK, intent);
                }
            }
            StringBuilder imgPathBuilder = new StringBuilder();
            String datapic = "";
            int size = picPathListAty.size();
            // The content is every saveName joined by ";" in grid order, and datapic is the first
            // one; for example, saveNames a, b and c give content "a;b;c" and datapic "a".
            for (int i = 0; i < size; i++) {
                String dataPath = picPathListAty.get(i).get("saveName");
                if (i == 0 && dataPath != null)
                    datapic = dataPath;
                String paddingStr = i < size - 1 ? ";" : "";
                imgPathBuilder.append(dataPath).append(paddingStr);
            }
            JSONObject jsonObj = new JSONObject();
            try {
                jsonObj.put("dataid", dataid);
                jsonObj.put("title", mTitle);
                jsonObj.put("publisherid", publisherid);
                jsonObj.put("classifyid", classifyid);
                jsonObj.put("datapic", datapic);
                jsonObj.put("content", imgPathBuilder.toString());
                jsonObj.put("publishdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date()));
                jsonObj.put("status", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            JSONArray arr = new JSONArray();
            arr.put(jsonObj);
            Map<String, Object> params = new HashMap<>();
            params.put("publisherId", publisherid);
            params.put("oprType", oprtype);
            params.put("devSign", common.getDeviceSign(context));
            params.put("devDesc", common.getDevDesc());
            HttpURLConnectionUtil.post(context, "/publish/setData", params, UpdateAccountId.getToken(context), arr, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object result) {
                    if (result.equals("timeOut")) {
                        outHandler.sendEmptyMessage(HANDLER_MSG_PUBLISH_TIMEOUT);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result.toString());
                            int resultStatus = jsonObject.getInt("status");
                            if (resultStatus == 200) {
                                //上传图片
                                dataid = jsonObject.getInt("data");
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SAVE_OTHER, status, -1));
                            } else if (resultStatus == -501) {
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, status, -1));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "您的帐户状态异常，暂不能进行发布操作！", Toast.LENGTH_LONG).show());
                            } else {
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, status, -1));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            outHandler.sendMessage(outHandler.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, status, -1));
                        }
                    }
                }
            });
        }
    }

    @Override
    public void execPublish() {
        tvPublishPicPub.performClick();
    }

    @Override
    public void subClassifyInitFin(boolean finSuc) {
        // Enables the floating sub-class button once the sheet has finished loading, whether or
        // not the load succeeded.
        mivPublishSubclassify.setClickable(true);
    }

    @Override
    public void subClassifySaveResult(boolean saveSuc, int status) {
        // Sets the third completion flag; a failed sub-class save turns the whole attempt into a
        // failure.
        if (!saveSuc) {
            saveExistErr = true;
        }
        saveSubClassifyFin = true;
        ifFinishDo(status);
    }

    /**
     * Builds the items of picGetPathListAty off the main thread, newest first, and adds them to
     * itemListAty on the main thread at each progress update, where the picker reads it. Both lists
     * are the ones shared through PublishActivity, captured in onPreExecute on the main thread.
     */
    static class GetPicAsyncTask extends AsyncTask<Void, Integer, Void> {
        /**
         * The paths and target list are captured in onPreExecute; built collects holders between
         * progress updates.
         */
        private final WeakReference<PublishPicFragment> weakFrag;
        private List<String> picGetPathList;
        private List<PublishPicGetListHolder> itemList;
        private final List<PublishPicGetListHolder> built = new ArrayList<>();
        private boolean isFirstUpdate = true;

        GetPicAsyncTask(PublishPicFragment frag) {
            weakFrag = new WeakReference<>(frag);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            PublishPicFragment outerFrg = weakFrag.get();
            // Walks from the last path to the first. A progress update is published at each index
            // divisible by 40, except when that index is the first one visited, and index 0 is
            // always published. For example, 85 paths publish at 80, 40 and 0, while 81 paths skip
            // 80 and publish at 40 and 0. The update at index 0 flushes whatever is left.
            for (int i = picGetPathList.size() - 1; i >= 0; i--) {
                if (isCancelled()) return null;

                Bitmap bitmap = outerFrg.getBitmap(picGetPathList.get(i));
                // Stops if the shared list has been emptied while the bitmap was being decoded.
                if (picGetPathList.size() == 0) break;
                // Guarded because onProgressUpdate drains this list on the main thread while this
                // loop fills it.
                synchronized (built) {
                    built.add(new PublishPicGetListHolder(picGetPathList.get(i), bitmap, false));
                }
                //每40张图片更新一次
                if (i != picGetPathList.size() - 1 || i == 0) {
                    if (i % 40 == 0) {
                        publishProgress(i);
                    }
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Reads the fragment's lists on the main thread before the background loop starts.
            PublishPicFragment outerFrg = weakFrag.get();
            if (outerFrg != null) {
                picGetPathList = outerFrg.picGetPathListAty;
                itemList = outerFrg.itemListAty;
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // Moves the pending holders into the shared list and empties the buffer in one locked
            // step, so no holder is lost or added twice.
            synchronized (built) {
                itemList.addAll(built);
                built.clear();
            }
            PublishPicFragment outerFrg = weakFrag.get();
            // The picker is refreshed only while it is resumed; its progress bar is hidden on the
            // first such update, and later updates only notify the grid and refresh its count.
            if (outerFrg.getFragmentManager() != null) {
                PublishPicGetFragment publishPicGetFragment = (PublishPicGetFragment) outerFrg.getFragmentManager().findFragmentByTag("PublishPicGetFragment");
                if (publishPicGetFragment != null && publishPicGetFragment.isResumed()) {
                    if (isFirstUpdate) {
                        ProgressBar pgbPublishGetPic = Objects.requireNonNull(publishPicGetFragment.getView()).findViewById(R.id.pgbPublishGetPic);
                        if (pgbPublishGetPic.getVisibility() == View.VISIBLE)
                            pgbPublishGetPic.setVisibility(View.GONE);
                        isFirstUpdate = false;
                    }
                    RecyclerView rvPublishGetPic = Objects.requireNonNull(publishPicGetFragment.getView()).findViewById(R.id.rvPublishGetPic);
                    Objects.requireNonNull(rvPublishGetPic.getAdapter()).notifyDataSetChanged();
                    publishPicGetFragment.refreshCnt();
                }
            }
        }
    }

    /**
     * A simple {@link Fragment} subclass.
     * Use the {@link PublishPicFragment#newInstance} factory method to
     * create an instance of this fragment.
     */
    public PublishPicFragment() {
        // Required empty public constructor
    }

    /**
     * More than one grid item means at least one picture besides the add cell; that, or a
     * non-empty title, asks for confirmation before leaving.
     */
    public void onBackPress() {
        if (Objects.requireNonNull(rvPublishPic.getAdapter()).getItemCount() > 1 || etPictrueDes.getText().toString().trim().length() > 0) {
            showConfromBSD("cancel");
        } else {
            if (getActivity() != null) getActivity().finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws the grid after a successful result for request 111, since the shared picture
        // list may have changed.
        if (requestCode == 111 && resultCode == Activity.RESULT_OK) {
            Objects.requireNonNull(rvPublishPic.getAdapter()).notifyDataSetChanged();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The context is cached here and used by every request and dialog after this point.
        context = getContext();
        if (getArguments() != null) {
            classifyID = getArguments().getInt(ARG_PARAM1);
            publisherid = getArguments().getInt(ARG_PARAM3);
            isMyHyFlag = getArguments().getBoolean(ARG_PARAM4);
            dataid = getArguments().getInt(ARG_PARAM5);
            title = getArguments().getString(ARG_PARAM6);
            presentColorMode = getArguments().getInt(ARG_PARAM7);
        }

        // Points the fragment at the activity's lists; every later step reads and edits these same
        // list objects.
        PublishActivity publishAty = (PublishActivity) getActivity();
        if (publishAty != null) {
            picPathListAty = publishAty.getPicPathListAty();
            picPathListAtyOld = publishAty.getPicPathListAtyOld();
            picGetPathListAty = publishAty.getPicGetPathListAty();
            itemListAty = publishAty.getItemListAty();
        }
        // Filled here, before onCreateView starts GetPicAsyncTask, which reads this list.
        pickImageFromAlbum();

        // A new post opens the picture picker on top at once; an edit starts on the grid.
        if (!isMyHyFlag) {
            if (picGetFragment == null) {
                picGetFragment = PublishPicGetFragment.newInstance(dataid, presentColorMode);
                if (getFragmentManager() != null)
                    getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                            .add(R.id.flPublish, picGetFragment, "PublishPicGetFragment")
                            .addToBackStack(null)
                            .commit();
            }
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.publish_pic_fragment, container, false);
        rvPublishPic = view.findViewById(R.id.rvPublishPic);

        tvPublishPicPub = view.findViewById(R.id.tvTitleBarButtonThree);
        tvPublishPicCancel = view.findViewById(R.id.tvTitleBarBackThree);
        tvPublishPicTitle = view.findViewById(R.id.tvTitleBarTitleThree);
        tvPublishPicTitle.setText(getResources().getString(R.string.publishPic));
        tvPublishPicPub.setText(getString(R.string.publish));

        rlPublishPicBbar = view.findViewById(R.id.rlPublishPicBbar);
        etPictrueDes = view.findViewById(R.id.etPictrueDes);
        etPictrueDes.setInputType(InputType.TYPE_CLASS_TEXT);
        mivPublishSubclassify = view.findViewById(R.id.mivPublishSubclassify); //这个可以随意移动，用户可以手动滑动到不遮挡的地方
        mivPublishSubclassify.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blueTabText)));
        // Pushes the title bar below the status bar.
        rlPublishPicBbar.setPadding(0, common.getStatusBarHeight(context), 0, 0);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(displayMetrics);
        screenW = displayMetrics.widthPixels;
        screenH = displayMetrics.heightPixels;

        setPresentColorMode(presentColorMode);

        // Created here, so the publish flow needs the view to exist before any result message
        // arrives.
        outHandler = new OutHandler(this);

        // Edit mode starts as an update and shows the existing title; otherwise the first submit
        // inserts.
        oprType = isMyHyFlag ? "update" : "insert";
        if (isMyHyFlag) etPictrueDes.setText(title);

        diagForToast = new AlertDiagForToast(context, "", 0, 1);

        publishSelectSubClassifyBSD = new PublishSelectSubClassifyBSD(context, R.style.BottomSheetEdit, classifyID, dataid, isMyHyFlag, this);
        mivPublishSubclassify.setOnMyClickListener(new MovableImageButton.OnMyListener() {
            @Override
            public void myClick() {
                publishSelectSubClassifyBSD.setOrigin(0);/*直接点击*/
                publishSelectSubClassifyBSD.show();
            }
        });
        // Re-enabled when the sheet calls subClassifyInitFin.
        mivPublishSubclassify.setClickable(false);    //初始化数据之前，设置子分类选择功能不可用

        tvPublishPicCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ButtonUtils.isFastClick(-1)) {
                    return;
                }
                // Same rule as onBackPress: leaving with pictures or a title asks for confirmation
                // first.
                if (Objects.requireNonNull(rvPublishPic.getAdapter()).getItemCount() > 1 || etPictrueDes.getText().toString().trim().length() > 0) {
                    showConfromBSD("cancel");
                } else {
                    if (getActivity() != null) getActivity().finish();
                }
            }
        });

        tvPublishPicPub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ButtonUtils.isFastClick(-1)) {
                    return;
                }

                // The sub-classes currently chosen in the sheet; publishing needs at least one.
                List<Integer> picdata = publishSelectSubClassifyBSD.getSelectList();
                int desTxLen = etPictrueDes.getText().toString().trim().length();
                // Only the visible grid cells are checked; any cell with no drawable stops the
                // publish.
                if (rvPublishPic.getChildCount() > 0) {
                    for (int i = 0; i < rvPublishPic.getChildCount(); i++) {
                        ConstraintLayout clItem = (ConstraintLayout) rvPublishPic.getChildAt(i);
                        ImageView ivPic = clItem.findViewById(R.id.ivPictureItem);
                        if (ivPic.getDrawable() == null) {
                            Toast.makeText(context, "请检查是否存在空图片！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                }

                // A publish needs more than two pictures, a title and at least one sub-class. The
                // first failing check decides the message, in this order: title, no pictures,
                // fewer than three pictures, then no sub-class, which opens the sheet with origin
                // 1.
                if (!(picPathListAty.size() > 2 && etPictrueDes.getText().toString().trim().length() > 0 && picdata.size() > 0)) {
                    if (desTxLen == 0) {
                        Toast.makeText(context, "请填写描述！", Toast.LENGTH_SHORT).show();
                        etPictrueDes.requestFocus();
                    } else if (picPathListAty.size() == 0) {
                        Toast.makeText(context, "请添加要发布的图片！", Toast.LENGTH_SHORT).show();
                    } else if (picPathListAty.size() < 3) {
                        Toast.makeText(context, "发布的图片数量不能小于3张！", Toast.LENGTH_SHORT).show();
                    } else if (picdata.size() == 0) {
                        publishSelectSubClassifyBSD.setOrigin(1);/*发布提交产生*/
                        publishSelectSubClassifyBSD.show();
                    }
                } else {
                    // All checks passed; a publish (status 1) is submitted, inserting or updating
                    // by mode.
                    writeToDb(1, classifyID, publisherid, !isMyHyFlag ? "insert" : "update");
                }
            }
        });

        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 4);
        rvPublishPic.setLayoutManager(layoutManager);
        PicRecycleViewAdapter mAdapter = new PicRecycleViewAdapter();
        rvPublishPic.setAdapter(mAdapter);

        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(mAdapter);
        ItemTouchHelper mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rvPublishPic);
        // Started after the adapter is set, so thumbnails stream into the shared list while the
        // grid is already usable.
        getPicAsyncTask = new GetPicAsyncTask(this);
        // 执行异步Task
        getPicAsyncTask.execute();

        return view;

    }

    @Override
    public void onDestroy() {
        // Stops the thumbnail loop, closes the progress dialog and sends /publish/delDevEditData
        // for this dataid and device without waiting for the answer.
        if (getPicAsyncTask != null && !getPicAsyncTask.isCancelled()) {
            getPicAsyncTask.cancel(true);
            getPicAsyncTask = null;
        }
        if (diagForToast != null) diagForToast.dismiss();
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", dataid);
        params.put("devSign", common.getDeviceSign(context));
        HttpURLConnectionUtil.post(context, "/publish/delDevEditData", params, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
            }
        });
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the references to the activity's lists once the fragment is detached.
        picPathListAty = null;
        picGetPathListAty = null;
        itemListAty = null;
    }

    /**
     * Connects the drag gestures in SimpleItemTouchHelperCallback to the grid adapter.
     */
    interface ItemTouchHelperAdapter {
        void onItemMove(RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder dstViewHolder);

        void onItemSelect(RecyclerView.ViewHolder selectViewHolder);

        void onItemDissmiss(RecyclerView.ViewHolder dishViewHolder);

        void onItemClear(RecyclerView.ViewHolder clearViewHolder);
    }

    /**
     * Enables long-press dragging in all four directions and turns swiping off; moves, selection
     * and release are passed to the adapter.
     */
    class SimpleItemTouchHelperCallback extends ItemTouchHelper.Callback {
        private final ItemTouchHelperAdapter mAdapter;

        SimpleItemTouchHelperCallback(ItemTouchHelperAdapter mAdapter) {
            this.mAdapter = mAdapter;
        }

        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }

        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {                //设置拖拽的方向
            //支持上下左右的拖动
            final int dragFlags = ItemTouchHelper.LEFT | ItemTouchHelper.UP
                    | ItemTouchHelper.RIGHT | ItemTouchHelper.DOWN;
            return makeMovementFlags(dragFlags, 0);
        }

        @Override
        public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

        }

        @Override
        public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder srcViewHolder, @NonNull RecyclerView.ViewHolder dstViewHolder) {
            mAdapter.onItemMove(srcViewHolder, dstViewHolder);
            return true;
        }

        @Override
        public void onSelectedChanged(RecyclerView.ViewHolder selectViewHolder, int actionState) {
            super.onSelectedChanged(selectViewHolder, actionState);
            // Any non-idle state (dragging) enlarges the cell; clearView shrinks it back after the
            // drop.
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {  //ItemTouchHelper.ACTION_STATE_IDLE == 0
                mAdapter.onItemSelect(selectViewHolder);
            }
        }

        @Override
        public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder clearViewHolder) {
            super.clearView(recyclerView, clearViewHolder);
            // The reset is skipped while the RecyclerView is computing a layout.
            if (!recyclerView.isComputingLayout()) mAdapter.onItemClear(clearViewHolder);
        }
    }

    /**
     * Shows one cell for each entry of picPathListAty, followed by a final add cell. A picture
     * cell opens a preview and has a remove button. The add cell opens the picker fragment.
     */
    private class PicRecycleViewAdapter extends RecyclerView.Adapter<PicRecycleViewAdapter.ViewHolder> implements ItemTouchHelperAdapter {

        private Context context;

        class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView ivPictureItem;
            final ImageView ivPictureItemRemove;

            ViewHolder(View view) {
                super(view);
                ivPictureItem = view.findViewById(R.id.ivPictureItem);
                ivPictureItemRemove = view.findViewById(R.id.ivPictureItemRemove);
            }
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.publish_pic_holder, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {     //回填
            if (position < picPathListAty.size()) {  //已有图片
                String dataPath = picPathListAty.get(position).get("dataPath");

                if (dataPath != null) {
                    // Remote addresses get the token query string appended before Glide loads
                    // them; local paths are used as they are.
                    if (dataPath.contains(HttpURLConnectionUtil.getConnectPrefix())) {    //远程链接地址需附加token参数
                        dataPath += HttpURLConnectionUtil.getdTokenParmStr();
                    }
                    // Loads a 200x200 center-cropped copy into the grid cell.
                    RequestOptions requestOptions = new RequestOptions()
                            .override(200, 200)
                            .centerCrop();
                    Glide.with(context)
                            .load(dataPath)
                            .apply(requestOptions)
                            .into(holder.ivPictureItem);
                }
                holder.ivPictureItemRemove.setVisibility(View.VISIBLE);

                final String finalDataPath = dataPath;
                //非添加按钮子view点击事件：预览图片
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        LayoutInflater inflater = LayoutInflater.from(context);
                        View dialog = inflater.inflate(R.layout.publish_pic_preview_diag, new RelativeLayout(context), false);

                        ImageView ivPubPicGetShowDiagClose = dialog.findViewById(R.id.ivPubPicGetShowDiagClose);
                        final ImageView ivPubPicGetShowDiag = dialog.findViewById(R.id.ivPubPicGetShowDiag);

                        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) ivPubPicGetShowDiag.getLayoutParams();
                        // The preview is three quarters of the screen wide, and its height is set
                        // when the image is ready.
                        layoutParams.width = 3 * screenW / 4;

                        Glide.with(PublishPicFragment.this).load(finalDataPath)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        Toast.makeText(context, "加载出错！", Toast.LENGTH_SHORT).show();
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        int imageWidth = resource.getIntrinsicWidth();
                                        int imageHeight = resource.getIntrinsicHeight();
                                        float imageScale = (float) imageWidth / (float) imageHeight;
                                        float screenScale = (float) screenW / (float) screenH;
                                        // For example, on a 1080x1920 screen (ratio 0.5625) the
                                        // preview is 810 wide. A 1200x800 image (ratio 1.5) gets a
                                        // height of 810*800/1200 = 540 and is fitted. An 800x2000
                                        // image (ratio 0.4) gets a height of 810*1920/1080 = 1440
                                        // and is center-cropped.
                                        if (imageScale > screenScale) {   //图片比屏幕宽：按宽度铺满
                                            layoutParams.height = layoutParams.width * imageHeight / imageWidth;
                                            ivPubPicGetShowDiag.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        } else {  //图片比屏幕高：按屏幕比例裁剪
                                            layoutParams.height = layoutParams.width * screenH / screenW;
                                            ivPubPicGetShowDiag.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        }
                                        return false;
                                    }
                                })
                                .transition(new DrawableTransitionOptions().crossFade())
                                .into(ivPubPicGetShowDiag);
                        final AlertDialog alertDialog = new AlertDialog.Builder(context).setView(dialog).create();
                        ivPubPicGetShowDiagClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                alertDialog.dismiss();
                            }
                        });
                        Window window = alertDialog.getWindow();
                        if (window != null) {
                            window.setLayout(screenW, ViewGroup.LayoutParams.WRAP_CONTENT);
                            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }
                        alertDialog.show();
                        alertDialog.setCanceledOnTouchOutside(true);
                    }
                });
            } else {
                // The cell after the last picture always shows the add-picture icon, and it has no
                // remove button.
                holder.ivPictureItem.setImageResource(R.drawable.addpic);
                holder.ivPictureItemRemove.setVisibility(View.GONE);

                //添加按钮点击事件
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks the position when clicked, so the action runs only while this
                        // cell is still the add cell.
                        if (holder.getAdapterPosition() == picPathListAty.size()) {
                            // No picker opens once more than 20 pictures are in the list; the same
                            // picker fragment is reused when it exists.
                            if (picPathListAty.size() > 20) {
                                Toast.makeText(context, "一次发布图片不要超过20张！", Toast.LENGTH_SHORT).show();
                            } else {
                                if (picGetFragment == null)
                                    picGetFragment = PublishPicGetFragment.newInstance(dataid, presentColorMode);/*创建新的getPic界面*/

                                if (getFragmentManager() != null)
                                    getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE)
                                            .add(R.id.flPublish, picGetFragment, "PublishPicGetFragment")
                                            .addToBackStack(null).commit();
                            }
                        }
                    }
                });
            }

            holder.ivPictureItemRemove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemDissmiss(holder);
                }
            });
        }

        @Override
        public int getItemCount() {
            // One more than the picture count, for the add cell; with no list there is only the
            // add cell.
            return picPathListAty != null ? picPathListAty.size() + 1 : 1;
        }

        //接口方法

        @Override
        public void onItemMove(RecyclerView.ViewHolder srcViewHolder, RecyclerView.ViewHolder dstViewHolder) {
            int fromPosition = srcViewHolder.getAdapterPosition();
            int toPosition = dstViewHolder.getAdapterPosition();

            // Moves happen only between picture cells, so the add cell always stays last. Swapping
            // with the target reorders the shared list, which later sets the upload and content
            // order.
            if (fromPosition < picPathListAty.size() && toPosition < picPathListAty.size()) {

                //更新数据
                Collections.swap(picPathListAty, fromPosition, toPosition);

                notifyItemMoved(fromPosition, toPosition);
                // Rebinds every cell, so that click listeners captured in onBindViewHolder pick up
                // the new positions and paths.
                notifyItemRangeChanged(0, Objects.requireNonNull(rvPublishPic.getAdapter()).getItemCount());
            }
        }

        @Override
        public void onItemSelect(RecyclerView.ViewHolder selectViewHolder) {
            selectViewHolder.itemView.setScaleX(1.1f);
            selectViewHolder.itemView.setScaleY(1.1f);
        }

        @Override
        public void onItemDissmiss(RecyclerView.ViewHolder dishViewHolder) {
            int pos = dishViewHolder.getAdapterPosition();
            // Ignores a holder that is no longer bound, and the add cell; the removal edits the
            // shared list, which delAndUploadFile later compares with the old list.
            if (pos != RecyclerView.NO_POSITION && pos != picPathListAty.size()) {
                picPathListAty.remove(pos);
                notifyItemRemoved(pos);
                notifyItemRangeChanged(0, Objects.requireNonNull(rvPublishPic.getAdapter()).getItemCount());
            }
        }

        @Override
        public void onItemClear(RecyclerView.ViewHolder clearViewHolder) {
            clearViewHolder.itemView.setScaleX(1.0f);
            clearViewHolder.itemView.setScaleY(1.0f);
        }
    }
}
