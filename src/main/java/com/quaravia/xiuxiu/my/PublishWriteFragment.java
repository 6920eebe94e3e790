package com.quaravia.xiuxiu.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.CharacterStyle;
import android.text.style.ClickableSpan;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.BrowserActivity;
import com.quaravia.xiuxiu.common.CropImageActivity;
import com.quaravia.xiuxiu.common.CustEditText;
import com.quaravia.xiuxiu.common.CustImageSpan;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.MovableImageButton;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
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
 * A simple {@link Fragment} subclass.
 * Use the {@link PublishWriteFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class PublishWriteFragment extends Fragment implements View.OnClickListener, PublishSelectSubClassifyBSD.OnBsdCallPublishFragInter {
    private final String TAG = PublishWriteFragment.class.toString();

    /**
     * Bundle keys written by newInstance and read back in onCreate: classify id, a second int,
     * publisher id, the edit-existing flag, the record id and the colour mode, in that order.
     */
    private final static String ARG_PARAM1 = "param1";
    private final static String ARG_PARAM2 = "param2";
    private final static String ARG_PARAM3 = "param3";
    private final static String ARG_PARAM4 = "param4";
    private final static String ARG_PARAM5 = "param5";
    private final static String ARG_PARAM6 = "param6";

    /**
     * Style codes that toolTxtCbClick and the focus handlers queue in newSpanStyleList and that
     * the TextWatcher consumes on the next text change. The plain SPAN_ codes add a span over the
     * typed text and the UN_ codes strip that kind from it. Their values only need to differ from
     * one another within that list; several share values with the HANDLER_ message codes, which
     * are used in a different place.
     */
    private final static int SPAN_STYLESPAN_BOLD = 1111;
    private final static int SPAN_STYLESPAN_ITALIC = 2222;
    private final static int SPAN_ABSOLUTESIZESPAN_SIZE1 = 3333;
    private final static int SPAN_ABSOLUTESIZESPAN_SIZE2 = 4444;
    private final static int SPAN_ABSOLUTESIZESPAN_SIZE3 = 5555;
    private final static int SPAN_UNDERLINESPAN = 6666;
    private final static int SPAN_STRIKETHROUGHSPAN = 7777;
    private final static int UN_SPAN_STYLESPAN_BOLD = 11111;
    private final static int UN_SPAN_STYLESPAN_ITALIC = 22222;
    private final static int UN_SPAN_ABSOLUTESIZESPAN_SIZE1 = 33333;
    private final static int UN_SPAN_ABSOLUTESIZESPAN_SIZE2 = 44444;
    private final static int UN_SPAN_UNDERLINESPAN = 66666;
    private final static int UN_SPAN_STRIKETHROUGHSPAN = 77777;
    /**
     * Queued by the Normal checkbox when nothing is selected. In the TextWatcher,
     * SPAN_TITLE_NORMAL keeps or adds bold and size A1 on the typed text and strips every other
     * tracked span, while SPAN_CONTENT_NORMAL strips every tracked span from it.
     */
    private final static int SPAN_TITLE_NORMAL = 8888;
    private final static int SPAN_CONTENT_NORMAL = 9999;

    /**
     * Operation kinds stored in PublishWriteUnReItem. UNRE_MODIFY is a text replacement recorded
     * by the TextWatcher with the old and new text; UNRE_SET_SPAN and UNRE_UNSET_SPAN are spans
     * added to or removed from a selection, stored together with the span objects involved.
     */
    private final static int UNRE_MODIFY = 1;
    private final static int UNRE_SET_SPAN = 2;
    private final static int UNRE_UNSET_SPAN = 3;
    /**
     * Upper bound on real pictures in the body, checked before the picture picker opens; divider
     * lines and loading or error placeholders are not counted.
     */
    private final static int insertPicMaxNum = 20;

    /**
     * Modes for getAndSetSpan. OPR_INPUT reads the style of the character before the cursor and
     * OPR_SELECT reads the first selected character. OPR_INPUT's value 0 is also passed to
     * PublishSelectSubClassifyBSD as the save status and as the sheet origin.
     */
    private final static int OPR_INPUT = 0;
    private final static int OPR_SELECT = 2;

    /**
     * Message codes handled by OutHandler. HANDLER_SAVE_OTHER follows a successful record write,
     * PUBLISH_FINISH carries the final outcome, TIMEOUT and ERROR report a failed record write,
     * and PUBLISH_CLOSE either finishes the activity or resets state for a retry.
     */
    private final static int HANDLER_SAVE_OTHER = 3333;
    private final static int HANDLER_MSG_PUBLISH_CLOSE = 222;
    private final static int HANDLER_MSG_PUBLISH_FINISH = 333;
    private final static int HANDLER_MSG_PUBLISH_TIMEOUT = 4444;
    private final static int HANDLER_MSG_PUBLISH_ERROR = 5555;

    /**
     * Record context from the arguments. dataid is -1 for a new record and is replaced by the id
     * the server returns from /publish/setData.
     */
    private int classifyID;
    private int publisherid;
    private int dataid;

    /**
     * isMyHyFlag selects the existing-record path: data is loaded on start and saves use update
     * with an edit-state check; it is also set after a failed final step, since the record exists
     * by then. isEditPasterFlag sends the next text change through the paste branch of the
     * TextWatcher. isEditFlag records that the text or its styling changed, which decides between
     * a full write and the short sub-classify-only path.
     */
    private boolean isMyHyFlag;
    private boolean isEditPasterFlag;
    private boolean isEditFlag;
    /**
     * Progress and result dialog; tvDiagText is its message view, and outHandlerStatic updates it
     * for the network callbacks.
     */
    private AlertDialog alertDialog;
    private OutHandler outHandlerStatic;
    /**
     * Load handshake for an existing record: each query sets its own flag, and applySpanFinish
     * makes isLoadFinDo fill the editors at most once.
     */
    private boolean baseThreadFin;
    private boolean spanThreadFin;
    private boolean applySpanFinish;
    /**
     * Span strings from the backend, each a ';'-separated list of 'Kind|start|end' entries, some
     * with a fourth field such as a size, picture name, alignment or URL.
     */
    private String titlespan;
    private String contentspan;
    /**
     * Plain title and body text from /publish/getData, put into the editors before the spans are
     * rebuilt over them.
     */
    private String title;
    private String content;
    private TextView tvDiagText;
    /**
     * saveSubClassifyFin, dataPicUploaded and updateDbContentSpanFin are the three completion
     * flags ifFinshedDo waits for. saveExistErr stays set once any step of a save fails and is
     * cleared by the close handler.
     */
    private boolean saveSubClassifyFin;
    private boolean saveExistErr = false;
    /**
     * Colour mode from the arguments: 1 light, 2 dark, any other value the default scheme, as
     * applied by setPresentColorMode.
     */
    private int presentColorMode;

    /**
     * Plain Handler bound to the looper of the thread that constructs the fragment; the query
     * callbacks post their toasts and mUpdateDataBase to it.
     */
    private final Handler outHandler = new Handler();
    /**
     * Posted by both query callbacks; isLoadFinDo acts only when both flags are set, so whichever
     * reply arrives second fills the editors.
     */
    private final Runnable mUpdateDataBase = new Runnable() {
        @Override
        public void run() {
            isLoadFinDo();
        }
    };

    private Context context;
    private EditText etPublishTitle;
    private CustEditText etPlWriteContent;
    private TextView tvPublishToolText;
    private TextView tvPublishToolPic;
    private TextView tvPublishToolUndo;
    private TextView tvPublishToolRedo;

    private TextView tvPublishToolLine;
    private TextView tvPublishToolLink;

    private CheckBox cbPubToolTxtNormal;
    private CheckBox cbPubToolTxtBold;
    private CheckBox cbPubToolTxtItalic;
    private CheckBox cbPubToolTxtUnderline;
    private CheckBox cbPubToolTxtStrikethrough;
    private CheckBox cbPubToolTxtA1;
    private CheckBox cbPubToolTxtA2;
    private CheckBox cbPubToolTxtA3;

    private LinearLayout llPubTxtTool;
    private TextView tvPlCancel;
    private TextView tvPlComfirm;
    private TextView tvPlHeadTitle;
    private TextView tvPlHeadTxtNum;
    /**
     * Ids of the style checkboxes currently checked, kept in step with the setChecked calls. Its
     * size decides whether Normal is shown: exactly bold and A1 for the title, exactly A3 for the
     * body.
     */
    private List<Integer> spanStyleList;
    /**
     * Set at once for a new record, and for an existing one when its text and pictures are fully
     * in place; it also gates isEditFlag for selection clicks in toolTxtCbClick.
     */
    private boolean isSetContentText;
    /**
     * Targets of getSpansAndUpload: titleBuffer holds the serialized title spans and contentBuffer
     * the body spans; updateDbContentSpan sends both.
     */
    private final StringBuffer titleBuffer = new StringBuffer();
    private final StringBuffer contentBuffer = new StringBuffer();

    /**
     * Pixel sizes from the dimens resources, truncated to int so they compare equal to
     * AbsoluteSizeSpan sizes read back. A3 is the body size and is represented by having no size
     * span at all.
     */
    private int dimenSizeA1;
    private int dimenSizeA2;
    private int dimenSizeA3;
    /**
     * Pending style codes for the next typed text; cleared after the TextWatcher applies them and
     * whenever getAndSetSpan refreshes the toolbar from non-empty text.
     */
    private List<Integer> newSpanStyleList;
    /**
     * Undo and redo stacks for the focused editor; the TextWatcher caps undo at 30 entries, and
     * focus changes clear both because the stored offsets belong to one editor.
     */
    private List<PublishWriteUnReItem> undoItems;
    private List<PublishWriteUnReItem> redoItems;
    private TextWatcher textWatcher;
    /**
     * Display width in pixels; pictures and dividers are drawn 60 px narrower than this.
     */
    private int screenWidth;

    /**
     * Replies counted against the uploads uploadImage starts; dataPicUploaded is set when the two
     * meet.
     */
    private int uploadPicNum = 0;
    private int needUploadPicNum = 0;
    /**
     * Glide completion counter for loadImageSpan; editing is enabled when loadedNum reaches
     * needLoadImaNum, which divider entries reduce because they are drawn at once.
     */
    private int loadedNum;
    private int needLoadImaNum;
    /**
     * loadImageSpanList maps each picture loaded from the server to its server file name (oraName)
     * and the unique span source it was given (newName). getImageSpanList holds the real pictures
     * found by the last body serialization, and notNeedUploadList the subset already on the
     * server.
     */
    private List<Map<String, Object>> loadImageSpanList;
    private List<ImageSpan> getImageSpanList;
    private List<ImageSpan> notNeedUploadList;
    /**
     * Name of the earliest picture in the body, sent as datapic with the record and with the
     * content span update; null when the body has no picture.
     */
    private String dataPicName;
    private boolean dataPicUploaded;
    private boolean updateDbContentSpanFin;
    /**
     * Makes ifFinshedDo act once per save even when completions race; reset by the close handler
     * after a failure.
     */
    private boolean activityFinished;
    /**
     * Request codes for onActivityResult; the crop request uses the literal 444 in myPicCrop.
     */
    private final static int REQUEST_PERMISSION_CODE = 333;
    private final static int FROM_ALBUM_REQUEST = 111;
    private final static int TAKE_PHOTO_REQUEST = 222;
    /**
     * Camera output file in the external cache and the URI handed to the camera, read back as the
     * crop input on TAKE_PHOTO_REQUEST.
     */
    private File cropInFile;
    private Uri cropInFileUri;
    /**
     * Sub-classify picker sheet, created in onCreateView with this fragment as its callback; it
     * writes the sub-classify choice during saves.
     */
    private PublishSelectSubClassifyBSD publishSelectSubClassifyBSD;
    private MovableImageButton mivPublishSubclassify;

    public PublishWriteFragment() {
        // Required empty public constructor
    }

    /**
     * Runs the save and publish steps that touch views, on the looper of the thread that creates
     * it in onCreateView. It reaches the fragment only through a WeakReference, so pending delayed
     * messages do not keep the fragment reachable. Network callbacks post here with what set to a
     * HANDLER_ code, and arg1 and arg2 carry status and outcome as described per case.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<PublishWriteFragment> mTarget;

        OutHandler(PublishWriteFragment ra) {
            mTarget = new WeakReference<>(ra);
        }

        @Override
        public void handleMessage(Message msg) {
            PublishWriteFragment ra = mTarget.get();
            Handler rah = ra.outHandlerStatic;
            AlertDialog ad = ra.alertDialog;
            TextView tv = ra.tvDiagText;
            TextView tvPlComfirm = ra.tvPlComfirm;
            switch (msg.what) {
                // After the record write succeeds: a new record's sheet is given the id the write
                // returned, and the sheet writes its choice; the body spans are serialized and
                // pictures uploaded; and the content span update is sent. Each of the three ends
                // in ifFinshedDo. getSpansAndUpload must run before updateDbContentSpan because it
                // fills contentBuffer and dataPicName, which that request sends.
                case HANDLER_SAVE_OTHER:
                    final int status = msg.arg1;
                    int dataid = ra.dataid;

                    final PublishSelectSubClassifyBSD subBsd = ra.publishSelectSubClassifyBSD;
                    if (!ra.isMyHyFlag) {
                        subBsd.setDataid(dataid);
                    }
                    subBsd.setStatus(status);
                    subBsd.writeToDb();

                    // Read from the body editor; when it returns null, neither the serialization
                    // nor the span update is started.
                    Editable editTitle = ra.etPlWriteContent.getText();

                    if (editTitle != null) {
                        ra.getSpansAndUpload(editTitle, ra.contentBuffer, dataid, status);
                        ra.updateDbContentSpan(dataid, ra.contentBuffer, status);
                    }

                    break;
                // arg1 1 means success: the activity gets RESULT_OK with EDITRESULT and finishes.
                // Any other arg1, or a detached fragment, closes the dialog, re-enables Done and
                // clears the error and completion flags so the next save starts clean.
                case HANDLER_MSG_PUBLISH_CLOSE:
                    if (msg.arg1 != 1 || ra.getActivity() == null) {
                        ad.dismiss();

                        tvPlComfirm.setClickable(true);

                        ra.saveExistErr = false;

                        ra.dataPicUploaded = false;
                        ra.activityFinished = false;
                        ra.updateDbContentSpanFin = false;
                        ra.saveSubClassifyFin = false;

                        break;
                    }

                    Activity activity = ra.getActivity();

                    Intent intent = new Intent();

                    intent.putExtra("EDITRESULT", msg.arg2);   // arg2为1表示发布操作，0表示保存操作
                    activity.setResult(Activity.RESULT_OK, intent);
                    // After a publish, listeners registered under these names are told to refresh;
                    // a name with no registered listener is skipped.
                    if (msg.arg2 == 1) {
                        ListenerClass.ListenerInterface listenerInterface = ListenerClass.getListener("SubClassifyFragment");
                        if (listenerInterface != null) {
                            listenerInterface.listenerInterfaceCall();
                        }

                        listenerInterface = ListenerClass.getListener("MainLoopPagerFrg");
                        if (listenerInterface != null) {
                            listenerInterface.listenerInterfaceCall();
                        }
                    }
                    activity.finish();
                    break;
                // arg1 is the status (1 publish, 0 save) and arg2 the outcome (0 success, 1
                // error). Success shows a message and closes with arg1 1 after 1000 ms, passing
                // the status on as arg2; an error shows a message and closes with arg1 0 after
                // 2000 ms.
                case HANDLER_MSG_PUBLISH_FINISH:
                    if (msg.arg2 == 0) {
                        if (msg.arg1 == 1) {
                            tv.setText("发布成功！");
                        } else {
                            tv.setText("保存成功！");
                        }

                        rah.sendMessageDelayed(rah.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 1, msg.arg1), 1000);
                    } else if (msg.arg2 == 1) {
                        if (msg.arg1 == 1) {
                            tv.setText("数据发布出错，请检查网络或稍后再试！");
                        } else {
                            tv.setText("数据保存出错，请检查网络或稍后再试！");
                        }

                        // Every sender of an error to this case runs after the record was written,
                        // so later saves take the update path with the returned dataid.
                        ra.isMyHyFlag = true;

                        rah.sendMessageDelayed(rah.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                    }
                    break;
                // The record write timed out: Done is re-enabled here, and the close message with
                // arg1 0 resets the remaining state after 2000 ms.
                case HANDLER_MSG_PUBLISH_TIMEOUT:
                    tv.setText("连接超时，请检查网络！");
                    tvPlComfirm.setClickable(true);
                    rah.sendMessageDelayed(rah.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                    break;
                // The record write was rejected or its reply unreadable; arg1 picks the publish or
                // save wording, and the close message resets state after 2000 ms.
                case HANDLER_MSG_PUBLISH_ERROR:
                    if (msg.arg1 == 1) tv.setText("发布失败，请检查网络或稍后再试！");
                    else tv.setText("保存失败，请检查网络或稍后再试！");
                    rah.sendMessageDelayed(rah.obtainMessage(HANDLER_MSG_PUBLISH_CLOSE, 0, -1), 2000);
                    break;
            }
        }
    }

    /**
     * Called as each save task completes, with the save status (1 publish, 0 save). It returns
     * until all three completion flags are set, and activityFinished lets the rest run only once.
     * With an error it reports failure through PUBLISH_FINISH with arg2 1; otherwise a publish
     * still needs setDataStatus to switch the record's status, while a save reports success at
     * once.
     */
    private void ifFinshedDo(int status) {
        if (!saveSubClassifyFin || !dataPicUploaded || !updateDbContentSpanFin || activityFinished) return;

        activityFinished = true;

        if (saveExistErr) {
            //异常，保持文章为编辑状态
            outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 1));
        } else {
            // Example: a publish with no errors calls setDataStatus(dataid, 1), whose reply sends
            // the PUBLISH_FINISH message instead of this method.
            if (status == 1) {
                setDataStatus(dataid, status);
            } else {
                outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, status, 0));
            }
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param classifyID 分类ID.
     * @param param2     Parameter 2.
     * @param param3     发布者ID.
     * @param isMyHyFlag
     * @param dataid
     * @return A new instance of fragment PublishWriteFragment.
     */
    public static PublishWriteFragment newInstance(int classifyID, int param2, int param3, boolean isMyHyFlag, int dataid, int colorMode) {
        // Packs the arguments into the Bundle so they are kept when the fragment is re-created;
        // onCreate reads them back.
        PublishWriteFragment fragment = new PublishWriteFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, classifyID);
        args.putInt(ARG_PARAM2, param2);
        args.putInt(ARG_PARAM3, param3);
        args.putBoolean(ARG_PARAM4, isMyHyFlag);
        args.putInt(ARG_PARAM5, dataid);
        args.putInt(ARG_PARAM6, colorMode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fetches the plain title and body of record dataId from /publish/getData with the device
     * sign. On status 200 it stores both and sets baseThreadFin before posting mUpdateDataBase, so
     * isLoadFinDo sees the flag. A timeout or unreadable reply shows a toast and backs out of the
     * screen; another status leaves the flag unset, and the editors stay empty and disabled.
     */
    private void queryData(final Context ctx, int dataId) {
        Map<String, Object> params = new HashMap<>();

        params.put("dataid", dataId);
        params.put("devSign", common.getDeviceSign(ctx));

        HttpURLConnectionUtil.post(ctx, "/publish/getData", params, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // The util reports a timeout as the string timeOut instead of a JSON reply.
                if (result.equals("timeOut")) {
                    // A Toast and the back press need the UI thread, so they are posted to it.
                    outHandler.post(() -> {
                        if (getActivity() == null) return;
                        Toast timeoutToast = Toast.makeText(ctx, "网络连接超时，请检查网络...", Toast.LENGTH_SHORT);
                        timeoutToast.setGravity(Gravity.CENTER, 0, 0);
                        timeoutToast.show();
                        getActivity().onBackPressed();
                    });
                } else {

                    try {
                        JSONObject resultJson = new JSONObject(result.toString());
                        if (resultJson.getInt("status") == 200) {
                            JSONObject data = resultJson.getJSONObject("data");

                            title = data.getString("title");
                            content = data.getString("content");

                            baseThreadFin = true;
                            outHandler.post(mUpdateDataBase);

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        outHandler.post(() -> {
                            if (getActivity() == null) return;
                            Toast errorToast = Toast.makeText(ctx, "数据获取出错，请检查网络或稍候再试...", Toast.LENGTH_SHORT);
                            errorToast.setGravity(Gravity.CENTER, 0, 0);
                            errorToast.show();
                            getActivity().onBackPressed();
                        });
                    }
                }
            }
        });
    }

    /**
     * Fetches the serialized title and body spans from /show/getDataSpan. Unlike queryData, it
     * sets spanThreadFin and posts mUpdateDataBase after any reply other than a timeout, so a
     * failed or non-200 reply leaves titlespan and contentspan null and the text is shown
     * unstyled; setDataStyleBySpanInfo accepts the nulls.
     */
    private void queryDataSpan(final Context ctx, int dataId) {
        Map<String, Object> params = new HashMap<>();

        params.put("dataid", dataId);

        HttpURLConnectionUtil.post(ctx, "/show/getDataSpan", params, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (result.equals("timeOut")) {
                    outHandler.post(() -> {
                        if (getActivity() != null) {
                            Toast toast = Toast.makeText(ctx, "网络连接超时，请检查网络...", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                            getActivity().onBackPressed();
                        }
                    });
                } else {
                    try {
                        JSONObject resultJson = new JSONObject(result.toString());
                        if (resultJson.getInt("status") == 200) {
                            JSONObject data = resultJson.getJSONObject("data");

                            titlespan = data.getString("titlespan");

                            contentspan = data.getString("contentspan");

                        }
                    } catch (JSONException e) {
                        e.printStackTrace();

                        outHandler.post(() -> {
                            if (getActivity() != null) {
                                Toast toast = Toast.makeText(ctx, "数据获取出错，请检查网络或稍候再试...", Toast.LENGTH_SHORT);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();

                                getActivity().onBackPressed();
                            }
                        });
                    }

                    spanThreadFin = true;
                    outHandler.post(mUpdateDataBase);
                }
            }
        });
    }

    /**
     * Serializes the title spans into titleBuffer first (dataid -1 and the title Editable, so no
     * picture handling), then writes the record; titleBuffer is read later by updateDbContentSpan.
     * A new record is inserted and an existing one updated.
     */
    private void saveData(int status) {
        getSpansAndUpload(etPublishTitle.getText(), titleBuffer, -1, status);
        writeToDb(isMyHyFlag ? "update" : "insert", status);
    }

    /**
     * Sends the span strings and datapic for dataid to /publish/setData as an update; publisherid,
     * classifyid, status and duration go as -1, and only dataid, datapic and the two span strings
     * carry values. A timeout, a non-200 status or an unreadable reply marks saveExistErr; either
     * way updateDbContentSpanFin is set and ifFinshedDo is called, so a failure still lets the
     * save reach its result message.
     */
    private void updateDbContentSpan(int dataid, StringBuffer contentBuffer, final int status) {
        JSONObject objData = new JSONObject();
        try {
            objData.put("dataid", dataid);
            objData.put("datapic", dataPicName);
            objData.put("titlespan", titleBuffer.toString());
            objData.put("publisherid", -1);
            objData.put("classifyid", -1);
            objData.put("contentspan", contentBuffer.toString());
            objData.put("status", -1);
            objData.put("duration", -1);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray arrData = new JSONArray();
        arrData.put(objData);

        Map<String, Object> params = new HashMap<>();
        params.put("publisherId", publisherid);
        params.put("oprType", "update");
        params.put("devSign", common.getDeviceSign(context));
        params.put("devDesc", common.getDevDesc());

        HttpURLConnectionUtil.post(context, "/publish/setData", params, UpdateAccountId.getToken(context), arrData, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (result.equals("timeOut")) {
                    if (!saveExistErr) {
                        saveExistErr = true;
                    }
                } else {
                    try {
                        JSONObject resultJson = new JSONObject(result.toString());
                        if (resultJson.getInt("status") != 200) {
                            if (!saveExistErr) {
                                saveExistErr = true;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        saveExistErr = true;
                    }
                }

                updateDbContentSpanFin = true;
                ifFinshedDo(status);
            }
        });
    }

    /**
     * Brings the server's pictures in line with the body. Pictures loaded from the server that no
     * longer appear in getImageSpanList are deleted by their server name; those replies only mark
     * errors and are not waited for. Current pictures not in notNeedUploadList are then uploaded
     * under their span source, and dataPicUploaded is set once as many replies as uploads have
     * come back. Example: the body holds new picture A and server pictures B and C, so one upload
     * starts and its reply completes the step.
     */
    private void uploadImage(final int status, final int dataId) {
        for (int i = 0; i < loadImageSpanList.size(); i++) {
            String oraName = (String) loadImageSpanList.get(i).get("oraName");
            ImageSpan is = (ImageSpan) loadImageSpanList.get(i).get("imageSpan");
            if (!getImageSpanList.contains(is)) {
                Map<String, Object> params = new HashMap<>();
                params.put("type", "dataContent");
                params.put("id", dataId);
                if (oraName != null) params.put("fileName", oraName);

                HttpURLConnectionUtil.post(context, "/file/delFile", params, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
                    @Override
                    public void onRequestComplete(Object result) {
                        try {
                            JSONObject resultJson = new JSONObject(result.toString());
                            if (resultJson.getInt("status") != 200) {
                                if (!saveExistErr) {
                                    saveExistErr = true;
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

        // Current pictures minus those already on the server, counted before any upload starts so
        // the completion target is fixed.
        ArrayList<ImageSpan> whichNeedUpload = new ArrayList<>(getImageSpanList);

        whichNeedUpload.removeAll(notNeedUploadList);

        uploadPicNum = 0;
        needUploadPicNum = whichNeedUpload.size();

        if (whichNeedUpload.size() > 0) {
            for (int i = 0; i < whichNeedUpload.size(); i++) {
                BitmapDrawable bd = (BitmapDrawable) whichNeedUpload.get(i).getDrawable();
                Bitmap bitmap = bd.getBitmap();
                if (bitmap != null) {
                    Map<String, Object> params = new HashMap<>();

                    params.put("type", "dataContent");
                    params.put("id", dataId);
                    // The span source is the upload name; getSpansAndUpload writes the same source
                    // into contentBuffer, so the stored span entry and the file match.
                    params.put("fileName", Objects.requireNonNull(whichNeedUpload.get(i).getSource()));

                    HttpURLConnectionUtil.postUploadPic(context, "/file/uploadPic", params, UpdateAccountId.getToken(context), bitmap, new HttpURLConnectionUtil.CallBack() {
                        @Override
                        public void onRequestComplete(Object result) {
                            // postUploadPic follows each reply with "disconnect", which is not a reply.
                            if (result.equals("disconnect")) {
                                return;
                            }
                            try {
                                JSONObject resultJson = new JSONObject(result.toString());
                                if (resultJson.getInt("status") != 200) {
                                    if (!saveExistErr) {
                                        saveExistErr = true;
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                saveExistErr = true;
                            }
                            // Failed and successful replies both count, so an upload error still
                            // completes the step with saveExistErr set.
                            uploadPicNum++;

                            // Completion is signalled once, when the last reply brings the count
                            // to the target.
                            if (uploadPicNum == needUploadPicNum && !dataPicUploaded) {
                                dataPicUploaded = true;
                                ifFinshedDo(status);
                            }
                        }
                    });
                }
            }
        } else {
            // Nothing to upload, e.g. a body without new pictures: the step completes at once.
            dataPicUploaded = true;
            ifFinshedDo(status);
        }
    }

    /**
     * Rebuilds stringBuffer from the spans of editable as 'Kind|start|end[|extra];' entries in the
     * order styles, underline, strikethrough, size, then, for the body only, pictures, alignment
     * and links. Example: bold over 0–4 plus size 48 over 0–4 gives
     * 'Typeface.BOLD|0|4;AbsoluteSizeSpan|0|4|48;'. For the body it also refreshes the picture
     * lists and dataPicName and starts uploadImage with dataid and status; setDataStyleBySpanInfo
     * parses the same format back.
     */
    private void getSpansAndUpload(Editable editable, StringBuffer stringBuffer, int dataid, final int status) {
        // Cleared first so a repeated save does not append to the previous string.
        stringBuffer.delete(0, stringBuffer.length());

        int start = 0;
        int end = editable.length();

        StyleSpan[] styleSpans = editable.getSpans(start, end, StyleSpan.class);
        if (styleSpans.length > 0) {
            for (StyleSpan styleSpan : styleSpans) {
                // Only plain bold and italic are written; any other style value is skipped by
                // continue before its offsets are appended.
                switch (styleSpan.getStyle()) {
                    case Typeface.BOLD:
                        stringBuffer.append("Typeface.BOLD|");
                        break;
                    case Typeface.ITALIC:
                        stringBuffer.append("Typeface.ITALIC|");
                        break;
                    default:
                        continue;
                }

                stringBuffer.append(editable.getSpanStart(styleSpan)).append("|");
                stringBuffer.append(editable.getSpanEnd(styleSpan)).append(";");
            }
        }

        UnderlineSpan[] underlineSpans = editable.getSpans(start, end, UnderlineSpan.class);
        if (underlineSpans.length > 0) {
            for (UnderlineSpan underlineSpan : underlineSpans) {
                stringBuffer.append("UnderlineSpan").append("|");

                stringBuffer.append(editable.getSpanStart(underlineSpan)).append("|");
                stringBuffer.append(editable.getSpanEnd(underlineSpan)).append(";");
            }
        }

        StrikethroughSpan[] strikethroughSpans = editable.getSpans(start, end, StrikethroughSpan.class);
        if (strikethroughSpans.length > 0) {
            for (StrikethroughSpan strikethroughSpan : strikethroughSpans) {
                stringBuffer.append("StrikethroughSpan").append("|");

                stringBuffer.append(editable.getSpanStart(strikethroughSpan)).append("|");
                stringBuffer.append(editable.getSpanEnd(strikethroughSpan)).append(";");
            }
        }

        AbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(start, end, AbsoluteSizeSpan.class);
        if (absoluteSizeSpans.length > 0) {
            for (AbsoluteSizeSpan absoluteSizeSpan : absoluteSizeSpans) {
                stringBuffer.append("AbsoluteSizeSpan").append("|");

                stringBuffer.append(editable.getSpanStart(absoluteSizeSpan)).append("|");
                stringBuffer.append(editable.getSpanEnd(absoluteSizeSpan)).append("|");
                stringBuffer.append(absoluteSizeSpan.getSize()).append(";");
            }
        }

        // Identity check against the body editor's Editable: pictures, alignment and links are
        // handled only for the body, and the title call from saveData never starts uploads.
        if (editable == etPlWriteContent.getText()) {
            ImageSpan[] imageSpans = editable.getSpans(start, end, ImageSpan.class);
            // The lists describe only this serialization, so they are emptied before the scan.
            getImageSpanList.clear();
            notNeedUploadList.clear();
            dataPicName = null;
            if (imageSpans.length > 0) {
                // minStart begins at the text length so the first real picture qualifies;
                // dataPicName ends as the picture with the lowest start, e.g. pictures at 10 and 3
                // give the one at 3 whatever the array order.
                int minStart = editable.length();
                for (int i = 0; i < imageSpans.length; i++) {
                    String name = null;

                    ImageSpan imageSpan = imageSpans[i];

                    String source = imageSpan.getSource();

                    // The divider is stored under its resource-name source and is neither uploaded
                    // nor a datapic candidate.
                    if (source != null && !source.equals("") && source.equals("R.drawable.hbar_border_shape")) {
                        name = source;
                    } else if (source != null && !source.equals("") && source.equals("R.drawable.image_loading")) {
                        if (!saveExistErr) {
                            saveExistErr = true;
                            Toast.makeText(context, "请检查是否存在空图片！！", Toast.LENGTH_SHORT).show();
                        }
                    } else if (source != null && !source.equals("") && source.equals("R.drawable.image_load_error")) {
                        if (!saveExistErr) {
                            saveExistErr = true;
                            Toast.makeText(context, "请检查是否存在空图片！！", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A real picture: if it came from the server, its newName maps back to the
                        // server name oraName and it joins notNeedUploadList; otherwise its own
                        // source is both the stored name and the upload name.
                        name = imageSpan.getSource();

                        for (int j = 0; j < loadImageSpanList.size(); j++) {
                            if (name != null && name.equals(loadImageSpanList.get(j).get("newName"))) {
                                name = Objects.requireNonNull((String) loadImageSpanList.get(j).get("oraName"));
                                notNeedUploadList.add(imageSpan);
                            }
                        }

                        if (editable.getSpanStart(imageSpan) < minStart) {
                            minStart = editable.getSpanStart(imageSpan);
                            dataPicName = name;
                        }
                        getImageSpanList.add(imageSpan);
                    }

                    // Every picture entry is written, dividers and placeholders included, as
                    // 'ImageSpan|start|end|name;'.
                    stringBuffer.append("ImageSpan").append("|");

                    stringBuffer.append(editable.getSpanStart(imageSpan)).append("|");
                    stringBuffer.append(editable.getSpanEnd(imageSpan)).append("|");
                    stringBuffer.append(name).append(";");
                }

            }

            // Alignment is written by its enum name, e.g. ALIGN_CENTER; setDataStyleBySpanInfo
            // restores only that value.
            AlignmentSpan[] alignmentSpans = editable.getSpans(start, end, AlignmentSpan.class);
            if (alignmentSpans.length > 0) {
                for (AlignmentSpan alignmentSpan : alignmentSpans) {
                    stringBuffer.append("AlignmentSpan").append("|");

                    stringBuffer.append(editable.getSpanStart(alignmentSpan)).append("|");
                    stringBuffer.append(editable.getSpanEnd(alignmentSpan)).append("|");
                    stringBuffer.append(alignmentSpan.getAlignment().toString()).append(";");
                }
            }

            URLSpan[] urlSpans = editable.getSpans(start, end, URLSpan.class);
            if (urlSpans.length > 0) {
                for (URLSpan urlSpan : urlSpans) {
                    stringBuffer.append("URLSpan").append("|");

                    stringBuffer.append(editable.getSpanStart(urlSpan)).append("|");
                    stringBuffer.append(editable.getSpanEnd(urlSpan)).append("|");
                    stringBuffer.append(urlSpan.getURL()).append(";");
                }
            }

            // Runs after the lists above are filled, since uploadImage reads getImageSpanList and
            // notNeedUploadList.
            uploadImage(status, dataid);

        }
    }

    /**
     * Fills the editors once both queries are done. Plain text goes in first because the stored
     * span offsets refer to it; setDataStyleBySpanInfo then rebuilds the styles and starts picture
     * loading, and the cursor is put at the end of the title.
     */
    private void isLoadFinDo() {
        if (baseThreadFin && spanThreadFin && !applySpanFinish) {
            etPublishTitle.setText(title);
            etPlWriteContent.setText(content);

            setDataStyleBySpanInfo();

            applySpanFinish = true;

            etPublishTitle.setSelection(etPublishTitle.getText().length());
        }
    }

    /**
     * Parses titlespan and contentspan back into spans over the text already in the editors,
     * attaches the TextWatcher, updates the counter and hands the picture entries to
     * loadImageSpan. Entries use SPAN_EXCLUSIVE_INCLUSIVE like spans applied while typing, so text
     * typed at the end of a restored span takes its style.
     */
    private void setDataStyleBySpanInfo() {
        // Now is the time to set the style text got from backend.
        String[] titleStyles = (titlespan != null ? titlespan : "").split(";");
        // Title entries are applied to a SpannableString of the title; a null or empty titlespan
        // splits into one empty entry, which matches no case.
        SpannableString titleSS = new SpannableString(etPublishTitle.getText().toString());
        String[] detail;
        CharacterStyle span;
        for (String titlestyle : titleStyles) {
            // '|' is escaped because split takes a regex. Example: 'AbsoluteSizeSpan|0|5|48' gives
            // size 48 over 0–5.
            detail = titlestyle.split("\\|");
            switch (detail[0]) {
                case "Typeface.BOLD"://粗体
                    span = new StyleSpan(Typeface.BOLD);
                    titleSS.setSpan(span, Integer.parseInt(detail[1]), Integer.parseInt(detail[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case "Typeface.ITALIC"://斜体
                    span = new StyleSpan(Typeface.ITALIC);
                    titleSS.setSpan(span, Integer.parseInt(detail[1]), Integer.parseInt(detail[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case "UnderlineSpan":
                    span = new UnderlineSpan();
                    titleSS.setSpan(span, Integer.parseInt(detail[1]), Integer.parseInt(detail[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case "StrikethroughSpan":
                    span = new StrikethroughSpan();
                    titleSS.setSpan(span, Integer.parseInt(detail[1]), Integer.parseInt(detail[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
                case "AbsoluteSizeSpan":
                    span = new AbsoluteSizeSpan(Integer.parseInt(detail[3]));
                    titleSS.setSpan(span, Integer.parseInt(detail[1]), Integer.parseInt(detail[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    break;
            }
        }
        etPublishTitle.setText(titleSS);

        // Stays null when the body has no span string, which loadImageSpan treats as nothing to
        // load.
        List<Map<String, String>> imageSpanInfoList = null;

        if (contentspan != null && contentspan.length() > 0 && etPlWriteContent.getText() != null) {
            // Now is the time to set the style text got from backend.
            String[] contentStyles = contentspan.split(";");
            // A builder over the plain body text receives the styles, then replaces the editor
            // content in one setText.
            SpannableStringBuilder contentSS = new SpannableStringBuilder(etPlWriteContent.getText().toString());
            imageSpanInfoList = new ArrayList<>();

            for (String contentstyle : contentStyles) {
                String[] detailInfoArray = contentstyle.split("\\|");
                switch (detailInfoArray[0]) {
                    case "Typeface.BOLD"://粗体
                        span = new StyleSpan(Typeface.BOLD);
                        contentSS.setSpan(span, Integer.parseInt(detailInfoArray[1]), Integer.parseInt(detailInfoArray[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        break;
                    case "Typeface.ITALIC"://斜体
                        span = new StyleSpan(Typeface.ITALIC);
                        contentSS.setSpan(span, Integer.parseInt(detailInfoArray[1]), Integer.parseInt(detailInfoArray[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        break;
                    case "StrikethroughSpan":
                        span = new StrikethroughSpan();
                        contentSS.setSpan(span, Integer.parseInt(detailInfoArray[1]), Integer.parseInt(detailInfoArray[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        break;
                    case "UnderlineSpan":
                        span = new UnderlineSpan();
                        contentSS.setSpan(span, Integer.parseInt(detailInfoArray[1]), Integer.parseInt(detailInfoArray[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        break;
                    case "AbsoluteSizeSpan":
                        span = new AbsoluteSizeSpan(Integer.parseInt(detailInfoArray[3]));
                        contentSS.setSpan(span, Integer.parseInt(detailInfoArray[1]), Integer.parseInt(detailInfoArray[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        break;
                    // Picture entries are only collected here; loadImageSpan places them after the
                    // text is set, first as placeholders.
                    case "ImageSpan":
                        Map<String, String> imageSpanInfoMap = new HashMap<>();
                        imageSpanInfoMap.put("start", detailInfoArray[1]);
                        imageSpanInfoMap.put("end", detailInfoArray[2]);
                        imageSpanInfoMap.put("name", detailInfoArray[3]);
                        imageSpanInfoList.add(imageSpanInfoMap);
                        break;
                    // Only centred alignment is restored; other alignment names are ignored.
                    case "AlignmentSpan":
                        if ("ALIGN_CENTER".equals(detailInfoArray[3])) {
                            contentSS.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), Integer.parseInt(detailInfoArray[1]), Integer.parseInt(detailInfoArray[2]), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        }
                        break;
                    // A link gets two spans over the same range: the URLSpan, which serialization
                    // writes back, and a ClickableSpan that opens BrowserActivity with the URL.
                    // LinkMovementMethod lets taps reach the clickable spans.
                    case "URLSpan":
                        span = new URLSpan(detailInfoArray[3]);
                        contentSS.setSpan(span, Integer.parseInt(detailInfoArray[1]), Integer.parseInt(detailInfoArray[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                        ClickableSpan clickableSpan = new ClickableSpan() {
                            //链接点击事件
                            public void onClick(@NonNull View widget) {
                                String url = detailInfoArray[3];
                                final Uri policyUri = Uri.parse(url);
                                url = policyUri.toString();
                                Intent policyActivity = new Intent(context, BrowserActivity.class);
                                policyActivity.putExtra("netAddressUri", url);
                                startActivity(policyActivity);
                            }
                        };
                        contentSS.setSpan(clickableSpan, Integer.parseInt(detailInfoArray[1]), Integer.parseInt(detailInfoArray[2]), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        etPlWriteContent.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                }
            }

            // EDITABLE keeps the text modifiable with the spans attached.
            etPlWriteContent.setText(contentSS, TextView.BufferType.EDITABLE);
        }

        // Watchers are attached only now, so restoring the text and spans adds no undo entries.
        etPlWriteContent.addTextChangedListener(textWatcher);
        etPublishTitle.addTextChangedListener(textWatcher);

        // The counter shows the body length out of 4000, e.g. （120/4000）.
        tvPlHeadTxtNum.setText(String.format(Locale.CHINA, "（%d/4000）", etPlWriteContent.length()));

        // Called even with a null list, which is how editing gets enabled when there are no
        // pictures.
        loadImageSpan(imageSpanInfoList);
    }

    /**
     * Places the pictures from the span entries into the body. Divider entries are drawn at once
     * from the resource; others load through Glide from this record's dataContent folder, first as
     * a loading placeholder, then as the picture or an error image. Both editors are enabled when
     * the load count reaches needLoadImaNum, with failures counted as done.
     */
    @SuppressLint("CheckResult")
    private void loadImageSpan(List<Map<String, String>> imageSpanInfoList) {
        if (imageSpanInfoList == null || imageSpanInfoList.size() <= 0) {
            isSetContentText = true;
            etPlWriteContent.setEnabled(true);
            etPublishTitle.setEnabled(true);
            return;
        }

        int imaNum = 0;
        // Example: root R, dataid 42 and name p.jpg give R/dataContent/42/p.jpg, before the token
        // parameter string is appended.
        String basePicUrl = HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/dataContent/" + dataid + "/";
        // Starts as the entry count and drops by one per divider, so it ends as the number of
        // Glide loads.
        needLoadImaNum = imageSpanInfoList.size();
        loadedNum = 0;
        for (int i = 0; i < imageSpanInfoList.size(); i++) {
            Map<String, String> map = imageSpanInfoList.get(i);

            int start = Integer.valueOf(Objects.requireNonNull(map.get("start")));
            int end = Integer.valueOf(Objects.requireNonNull(map.get("end")));

            String url = map.get("name");

            // Divider width is screenWidth - 60 and height 3 px, the same as the toolbar's divider
            // insert.
            if (url != null && url.equals("R.drawable.hbar_border_shape")) {
                Drawable drawable = getResources().getDrawable(R.drawable.hbar_border_shape);
                drawable.setBounds(0, 0, screenWidth - 60, 3);
                CustImageSpan imageSpan = new CustImageSpan(drawable, "R.drawable.hbar_border_shape", DynamicDrawableSpan.ALIGN_BASELINE);
                Objects.requireNonNull(etPlWriteContent.getText()).setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                needLoadImaNum--;
                // Needed when the last entries processed are dividers, e.g. a list of only
                // dividers reaches 0 == 0 here with no Glide callback to follow.
                if (loadedNum == needLoadImaNum) {
                    isSetContentText = true;
                    etPlWriteContent.setEnabled(true);
                    etPublishTitle.setEnabled(true);
                }
            } else if (url != null) {
                imaNum++;
                String picUrl = basePicUrl + url;

                // The first two pictures load at IMMEDIATE, the third and fourth at HIGH and the
                // rest at Glide's default; priority is set on the options object and its return
                // value is not used, which the CheckResult suppression allows.
                BaseRequestOptions idlePriority = new RequestOptions();
                if (imaNum < 3) {
                    idlePriority.priority(Priority.IMMEDIATE);
                } else if (imaNum < 5) {
                    idlePriority.priority(Priority.HIGH);
                }

                Glide.with(context)
                        .load(picUrl + HttpURLConnectionUtil.getdTokenParmStr())
                        .placeholder(R.drawable.image_loading)
                        .error(R.drawable.image_load_error)
                        .apply(idlePriority)
                        .transition(new DrawableTransitionOptions().crossFade())
                        .into(new CustomTarget<Drawable>() {
                            // The span currently shown for this picture, first the placeholder, so
                            // onResourceReady can remove it before adding the real one.
                            CustImageSpan imageSpan = null;

                            @Override
                            public void onLoadFailed(@Nullable Drawable errorDrawable) {
                                // Scaled to screenWidth - 60 keeping the aspect ratio; multiplying
                                // before dividing keeps integer precision, e.g. 200x100 on a 1080
                                // px screen gives 1020x510.
                                if (errorDrawable != null) {
                                    int errorWidth = screenWidth - 60;
                                    int errorHeight = errorDrawable.getIntrinsicHeight() * errorWidth / errorDrawable.getIntrinsicWidth();
                                    errorDrawable.setBounds(0, 0, errorWidth, errorHeight);
                                    // This source marks the picture as failed, so serialization
                                    // flags the save as failed and the picture tool does not count
                                    // it.
                                    imageSpan = new CustImageSpan(errorDrawable, "R.drawable.image_load_error");
                                    Objects.requireNonNull(etPlWriteContent.getText()).setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                                loadedNum++;

                                if (loadedNum == needLoadImaNum) {
                                    isSetContentText = true;
                                    etPlWriteContent.setEnabled(true);
                                    etPublishTitle.setEnabled(true);
                                }
                            }

                            @Override
                            public void onLoadStarted(@Nullable Drawable placeholder) {
                                // The placeholder is drawn the same way and tagged with the
                                // loading source until the picture arrives.
                                if (placeholder != null) {
                                    int loadingWidth = screenWidth - 60;
                                    int loadingHeight = placeholder.getIntrinsicHeight() * loadingWidth / placeholder.getIntrinsicWidth();
                                    placeholder.setBounds(0, 0, loadingWidth, loadingHeight);
                                    imageSpan = new CustImageSpan(placeholder, "R.drawable.image_loading");
                                    Objects.requireNonNull(etPlWriteContent.getText()).setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                }
                            }

                            @Override
                            public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                                if (imageSpan != null) {
                                    Objects.requireNonNull(etPlWriteContent.getText()).removeSpan(imageSpan);
                                    imageSpan = null;
                                }

                                // Example: 800x600 on a 1080 px screen gives 1020x765.
                                int picWidth = resource.getIntrinsicWidth();
                                int picHeight = resource.getIntrinsicHeight();
                                int width = screenWidth - 60;
                                int height = picHeight * width / picWidth;
                                resource.setBounds(0, 0, width, height);
                                // The drawable's string form plus the current time gives a unique
                                // source, recorded as newName so a save maps it back to the server
                                // name and skips its upload.
                                imageSpan = new CustImageSpan(resource, resource.toString() + System.currentTimeMillis(), DynamicDrawableSpan.ALIGN_BASELINE);
                                Objects.requireNonNull(etPlWriteContent.getText()).setSpan(imageSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                                Map<String, Object> imaParamsMap = new HashMap<>();
                                imaParamsMap.put("oraName", url);
                                imaParamsMap.put("newName", Objects.requireNonNull(imageSpan.getSource()));
                                imaParamsMap.put("imageSpan", imageSpan);
                                // Only pictures that loaded are recorded; uploadImage compares
                                // this list with the body to find server pictures that were
                                // removed.
                                loadImageSpanList.add(imaParamsMap);

                                loadedNum++;

                                if (loadedNum == needLoadImaNum) {
                                    isSetContentText = true;
                                    etPlWriteContent.setEnabled(true);
                                    etPublishTitle.setEnabled(true);
                                }
                            }

                            @Override
                            public void onLoadCleared(@Nullable Drawable placeholder) {
                            }
                        });
            }
        }
    }

    /**
     * Decodes the cropped picture from uri, scales it to screenWidth - 60 keeping the aspect
     * ratio, and inserts it at the cursor of the focused editor as a single placeholder character
     * carrying a CustImageSpan, on its own line. Its source is new, so the next save uploads it
     * under that name.
     */
    private void insertCropedImage(Uri uri) {
        EditText editText = (EditText) Objects.requireNonNull(getView()).findFocus();

        Drawable drawable = null;
        if (uri != null) {
            try (InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                drawable = BitmapDrawable.createFromStream(inputStream, null);
            } catch (IOException e) {
                e.printStackTrace();
            }

            int width = screenWidth - 60;
            // Height is 0 when decoding failed; the picture is then not inserted.
            int height = drawable != null ? drawable.getIntrinsicHeight() * width / drawable.getIntrinsicWidth() : 0;

            if (drawable != null) {
                drawable.setBounds(0, 0, width, height);
            }

            Editable editable = editText.getEditableText();

            int start = editText.getSelectionStart();

            // Start the picture on its own line
            Layout layout = editText.getLayout();
            // A break is inserted when the cursor's line has width and does not start with a
            // newline, and either the cursor is past the start of the first line or the line
            // holding the previous character does not start with a newline.
            if (((layout.getLineForOffset(start) == 0 && layout.getOffsetToLeftOf(start) > 0)
                    || (layout.getLineForOffset(start) > 0 && editable.charAt(layout.getLineStart(layout.getLineForOffset(start - 1))) != '\n'))
                    && layout.getLineWidth(layout.getLineForOffset(start)) != 0
                    && editable.charAt(layout.getLineStart(layout.getLineForOffset(start))) != '\n') {
                editable.insert(start, "\r\n");
            }

            // Read again because inserting the break moved the cursor past it.
            int picStart = editText.getSelectionStart();
            if (getContext() != null && drawable != null) {
                SpannableString ss = new SpannableString("图");
                CustImageSpan imageSpan = new CustImageSpan(drawable, drawable.toString() + System.currentTimeMillis(), DynamicDrawableSpan.ALIGN_BASELINE);

                int length = ss.length();

                // The span covers the whole one-character string, so the text holds the picture as
                // one character, e.g. offsets 12–13 in its serialized entry.
                ss.setSpan(imageSpan, 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                editable.insert(picStart, ss);
                picStart += length;
                // A picture at the very end gets a trailing break so typing can continue below it.
                if (picStart == editable.length()) editable.insert(picStart, "\r\n");
            }
        }
    }

    /**
     * Bottom sheet shown when leaving with changes: its title view acts as the save button, the OK
     * view discards and finishes, and the NO view closes the sheet.
     */
    private void showConfromBSD() {
        final BottomSheetDialog bsd = new BottomSheetDialog(context, R.style.BottomSheetEdit);
        View bsdView = View.inflate(context, R.layout.delete_conform_bsd, null);

        TextView tvBsdOKDelMD = bsdView.findViewById(R.id.tvBsdOkMydetail);
        TextView tvBsdNODelMD = bsdView.findViewById(R.id.tvBsdNoMydetail);
        TextView tvBsdTitle = bsdView.findViewById(R.id.tvBsdTitleMydetail);

        tvBsdOKDelMD.setLetterSpacing(0.0f);

        tvBsdTitle.setText("保存更改");
        tvBsdOKDelMD.setText("不保存");
        tvBsdNODelMD.setText("取消");

        bsd.setContentView(bsdView);

        tvBsdTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving needs a title. An existing record with untouched text only needs the
                // sub-classify choice written: the picture and span flags are preset so
                // ifFinshedDo waits on subClassifySaveResult alone, or success is reported at once
                // when nothing changed. Otherwise a full save with status 0 runs.
                if (etPublishTitle.length() > 0) {
                    if (isMyHyFlag && !isEditFlag) {
                        tvPlComfirm.setClickable(false);

                        alertDialog.show();
                        tvDiagText.setText("正在保存...");

                        dataPicUploaded = true;
                        updateDbContentSpanFin = true;

                        if (publishSelectSubClassifyBSD.isSubClassifyChanged()) {
                            publishSelectSubClassifyBSD.setStatus(OPR_INPUT);
                            publishSelectSubClassifyBSD.writeToDb();
                        } else {
                            saveSubClassifyFin = true;
                            outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, OPR_INPUT, 0));
                        }
                    } else {
                        saveData(0);
                    }

                } else {
                    etPublishTitle.requestFocus();

                    Toast.makeText(context, "请输入标题！", Toast.LENGTH_SHORT).show();
                }

                bsd.dismiss();
            }
        });

        tvBsdOKDelMD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are cleared and the activity finishes; nothing is sent.
                etPublishTitle.setText("");
                etPlWriteContent.setText("");
                bsd.dismiss();

                if (getActivity() != null) getActivity().finish();
            }
        });

        tvBsdNODelMD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bsd.dismiss();
            }
        });

        // The support library's sheet container is made transparent so the layout's own background
        // shows.
        Window window = bsd.getWindow();
        if (window != null) {
            View bsdRootView = window.findViewById(R.id.design_bottom_sheet);
            bsdRootView.setBackgroundResource(android.R.color.transparent);
        }

        bsd.show();
    }

    /**
     * Chains picture input: an album pick or camera shot goes to myPicCrop, an OK from the
     * permission screen opens the camera, and the crop result (444) is inserted into the body.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri imageUri = null;

        switch (requestCode) {
            case FROM_ALBUM_REQUEST:
                if (resultCode == Activity.RESULT_OK && data.getData() != null) {
                    imageUri = data.getData();
                    myPicCrop(imageUri);
                }
                break;
            case TAKE_PHOTO_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    // The camera wrote into cropInFileUri, so that URI is cropped.
                    imageUri = cropInFileUri;
                    myPicCrop(imageUri);
                }
                break;
            case REQUEST_PERMISSION_CODE:
                // On RESULT_OK from the permission screen, a cache file is prepared for the photo
                // and the camera is started.
                if (resultCode == Activity.RESULT_OK) {
                    Intent takePhotoIntent = new Intent();

                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // The file is deleted and created again so each photo starts from an empty
                        // file.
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

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        cropInFileUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", cropInFile);
                    } else {
                        cropInFileUri = Uri.fromFile(cropInFile);
                    }

                    takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                    // 根据拍照 URI 设置 output extras
                    takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, cropInFileUri);
                    // 增加读权限
                    takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // 永远要使用优先判断，以避免向应用抛出异常
                    if (takePhotoIntent.resolveActivity(context.getPackageManager()) != null) {
                        // 在寻找到相机时才会执行
                        startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST);
                    } else {
                        Toast.makeText(context, "打开手机照相机出错！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Crop result; the URI string comes back under CROPRESULTURI. This case falls through
            // into default, which only breaks.
            case 444:
                if (resultCode == Activity.RESULT_OK) {
                    String resultUriStr = data.getStringExtra("CROPRESULTURI");
                    Uri resultUri = Uri.parse(resultUriStr);
                    insertCropedImage(resultUri);
                }
            default:
                break;
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Called by the host on back. An existing record prompts only when text, styling or the
     * sub-classify choice changed; a new one prompts when either editor has text. Otherwise the
     * activity finishes.
     */
    public void onBackPress() {
        if (isMyHyFlag) {
            if (isEditFlag || (publishSelectSubClassifyBSD != null && publishSelectSubClassifyBSD.isSubClassifyChanged())) {
                showConfromBSD();
            } else {
                if (getActivity() == null) return;
                getActivity().finish();
            }
        } else {
            if (etPublishTitle.length() > 0 || etPlWriteContent.length() > 0) {
                showConfromBSD();
            } else {
                if (getActivity() == null) return;
                getActivity().finish();
            }
        }
    }

    /**
     * Dispatches toolbar, checkbox and title bar clicks for the focused editor; a second switch
     * then refreshes the checkboxes when an editor itself is tapped.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cbPubToolTxtBold:
                toolTxtCbClick(cbPubToolTxtBold);
                break;
            case R.id.cbPubToolTxtItalic:
                toolTxtCbClick(cbPubToolTxtItalic);
                break;
            case R.id.cbPubToolTxtUnderline:
                toolTxtCbClick(cbPubToolTxtUnderline);
                break;
            case R.id.cbPubToolTxtStrikethrough:
                toolTxtCbClick(cbPubToolTxtStrikethrough);
                break;
            case R.id.cbPubToolTxtA1:
                toolTxtCbClick(cbPubToolTxtA1);
                break;
            case R.id.cbPubToolTxtA2:
                toolTxtCbClick(cbPubToolTxtA2);
                break;
            case R.id.cbPubToolTxtA3:
                toolTxtCbClick(cbPubToolTxtA3);
                break;
            case R.id.cbPubToolTxtNormal:
                // The click has already toggled the box: unchecked now means Normal was checked,
                // so it is re-checked and nothing else happens; Normal cannot be turned off by
                // clicking it.
                if (!cbPubToolTxtNormal.isChecked()) {
                    cbPubToolTxtNormal.setChecked(true);
                    break;
                }

                cbPubToolTxtNormal.setChecked(true);

                // The boxes are cleared before the normal styles are shown or applied.
                resetToolTxtStatus();

                if (Objects.requireNonNull(getView()).findFocus() instanceof EditText) {
                    EditText editText = (EditText) getView().findFocus();
                    Editable editable = editText.getEditableText();
                    int start = editText.getSelectionStart();
                    int end = editText.getSelectionEnd();

                    // A selection counts as an edit.
                    if ((start != end) && !isEditFlag) {
                        isEditFlag = true;
                    }

                    if (editText == etPublishTitle) {
                        if (end - start > 0) {
                            // With a selection, every tracked span over it is trimmed out,
                            // splitting spans that reach past either end, and the removed spans
                            // are recorded for undo. Neighbours are then merged at both ends.
                            Object[] spans = getSpanInfo(editable, start, end).toArray(new Object[0]);

                            for (Object span : spans) {
                                unSetSpanById(editable, start, end, span);
                            }

                            undoItems.add(new PublishWriteUnReItem(UNRE_UNSET_SPAN, start, end, 0, null, null, spans));
                            redoItems.clear();

                            if (start > 0) combineSpan(editable, start);
                            if (end < editable.length()) combineSpan(editable, end);
                        } else {
                            // Without a selection, the title's normal style is queued for the next
                            // typed text and bold and A1 are shown checked.
                            newSpanStyleList.add(SPAN_TITLE_NORMAL);

                            if (!spanStyleList.contains(cbPubToolTxtBold.getId())) {
                                cbPubToolTxtBold.setChecked(true);
                                spanStyleList.add(cbPubToolTxtBold.getId());
                            }

                            if (!spanStyleList.contains(cbPubToolTxtA1.getId())) {
                                cbPubToolTxtA1.setChecked(true);
                                spanStyleList.add(cbPubToolTxtA1.getId());
                            }
                        }
                    } else if (editText == etPlWriteContent) {
                        // The body gets the same trimming over a selection; no neighbour merge
                        // follows here.
                        if (end - start > 0) {
                            Object[] spans = getSpanInfo(editable, start, end).toArray(new Object[0]);

                            for (Object span : spans) {
                                unSetSpanById(editable, start, end, span);
                            }

                            undoItems.add(new PublishWriteUnReItem(UNRE_UNSET_SPAN, start, end, 0, null, null, spans));
                            redoItems.clear();
                        } else {
                            // Queued body normal shows A3, the size that has no span.
                            newSpanStyleList.add(SPAN_CONTENT_NORMAL);

                            if (!spanStyleList.contains(cbPubToolTxtA3.getId())) {
                                cbPubToolTxtA3.setChecked(true);
                                spanStyleList.add(cbPubToolTxtA3.getId());
                            }
                        }
                    }
                }

                // The undo and redo buttons follow the stacks; the isEnabled checks avoid
                // redundant calls.
                if (undoItems.size() == 0) {
                    if (tvPublishToolUndo.isEnabled()) tvPublishToolUndo.setEnabled(false);
                } else {
                    if (!tvPublishToolUndo.isEnabled()) tvPublishToolUndo.setEnabled(true);
                }

                if (redoItems.size() == 0) {
                    if (tvPublishToolRedo.isEnabled()) tvPublishToolRedo.setEnabled(false);
                } else {
                    if (!tvPublishToolRedo.isEnabled()) tvPublishToolRedo.setEnabled(true);
                }
                break;
            // Unlike onBackPress, this checks only for text, for new and existing records alike.
            case R.id.tvTitleBarSelectBack:
                if (etPublishTitle.length() > 0 || etPlWriteContent.length() > 0) {
                    showConfromBSD();
                } else {
                    if (getActivity() == null) return;
                    getActivity().finish();
                }
                break;
            // Publishing needs a title, body text and at least one sub-classify; the first one
            // missing gets the focus or the sheet.
            case R.id.tvTitleBarSelectDone:
                int subClassifySize = publishSelectSubClassifyBSD.getSelectList().size();

                if (etPublishTitle.length() > 0 && etPlWriteContent.length() > 0 && subClassifySize > 0) {

                    //先判断是否子分类是否有修改
                    boolean isChanged = publishSelectSubClassifyBSD.isSubClassifyChanged();

                    // Existing record with untouched text: only the sub-classify choice and the
                    // status change remain. The picture and span flags are preset; a changed
                    // choice is written with status 1 and completes through subClassifySaveResult
                    // and ifFinshedDo, which calls setDataStatus, while an unchanged one goes to
                    // setDataStatus directly.
                    if (isMyHyFlag && !isEditFlag) {
                        tvPlComfirm.setClickable(false);

                        alertDialog.show();
                        tvDiagText.setText("正在发布......");

                        dataPicUploaded = true;
                        updateDbContentSpanFin = true;

                        if (isChanged) {
                            publishSelectSubClassifyBSD.setStatus(1);
                            publishSelectSubClassifyBSD.writeToDb();
                        } else {
                            saveSubClassifyFin = true;
                            setDataStatus(dataid, 1);
                        }
                    } else {
                        // Full write with status 1; setDataStatus follows once the three save
                        // tasks finish.
                        saveData(1);
                    }
                } else {
                    if (etPublishTitle.length() == 0) {
                        etPublishTitle.requestFocus();

                        Toast.makeText(context, "请输入标题", Toast.LENGTH_SHORT).show();

                    } else if (etPlWriteContent.length() == 0) {
                        etPlWriteContent.requestFocus();

                        Toast.makeText(context, "请输入内容", Toast.LENGTH_SHORT).show();

                    } else if (subClassifySize == 0) {
                        // Opens the sheet with origin 1; execPublish, from the sheet's callback
                        // interface, performs this click again.
                        publishSelectSubClassifyBSD.setOrigin(1);
                        publishSelectSubClassifyBSD.show();
                    }
                }

                break;
            // Shows or hides the style row, only while an editor has focus.
            case R.id.tvPublishToolText:
                if (Objects.requireNonNull(getView()).findFocus() instanceof EditText) {
                    if (llPubTxtTool.getVisibility() != View.VISIBLE) {
                        llPubTxtTool.setVisibility(View.VISIBLE);
                    } else {
                        llPubTxtTool.setVisibility(View.GONE);
                    }
                }
                break;
            // Pictures are inserted only into the body.
            case R.id.tvPublishToolPic:
                if (getView() == null || !(getView().findFocus() instanceof EditText)) break;
                if (getView().findFocus() == etPlWriteContent) {
                    int imaNum = 0;
                    if (etPlWriteContent.getText() != null) {
                        ImageSpan[] imageSpans = etPlWriteContent.getText().getSpans(0, etPlWriteContent.length(), ImageSpan.class);
                        for (ImageSpan imageSpan : imageSpans) {
                            String source = imageSpan.getSource();
                            // Counts real pictures: a null source or any source other than the
                            // divider, loading and error ones. Example: with 19 pictures the
                            // picker opens, with 20 the limit toast shows.
                            if (source == null || (!source.equals("R.drawable.hbar_border_shape") && !source.equals("R.drawable.image_loading") && !source.equals("R.drawable.image_load_error")))
                                imaNum++;
                        }
                    }

                    if (imaNum < insertPicMaxNum) {
                        addPicFromAlbumOrTake();
                    } else {
                        Toast.makeText(context, "图片数量不能超过20张！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            // Undo takes the newest item and applies its inverse to the focused editor; the stacks
            // belong to that editor because focus changes clear them.
            case R.id.tvPublishToolUndo:
                if (!(Objects.requireNonNull(getView()).findFocus() instanceof EditText)
                        || undoItems.size() <= 0) {
                    break;
                }
                EditText editText = (EditText) getView().findFocus();
                Editable editable = editText.getText();

                PublishWriteUnReItem unReItem = undoItems.get(undoItems.size() - 1);
                Object[] items = unReItem.getSpans();
                int start = unReItem.getStart();
                // For UNRE_MODIFY, start..before was the replaced range and start..after is the
                // new text; for span items, before is the selection end.
                int end = unReItem.getBefore();
                int endAfter = unReItem.getAfter();
                int operation = unReItem.getOprType();
                switch (operation) {
                    case UNRE_MODIFY:
                        // The watcher is detached so the undo itself is not recorded as a new
                        // edit.
                        editText.removeTextChangedListener(textWatcher);

                        // beforeCs is the replaced text taken with subSequence, cast here to
                        // Editable to read its spans.
                        Editable textBefore = (Editable) unReItem.getBeforeCs();
                        List<Object> spansBefore = getSpanInfo(textBefore, 0, unReItem.getBeforeCs().length());

                        // Example: typing 'ab' at 5 was stored as start 5, before 5, after 7 with
                        // an empty beforeCs, so undo replaces 5–7 with nothing.
                        editable.replace(start, endAfter, unReItem.getBeforeCs());

                        // Spans over the restored range that the old text did not have, such as
                        // ones stretched over it, are trimmed off.
                        List<Object> spansNow = getSpanInfo(editable, start, end);
                        if (spansNow.size() > 0) {
                            for (Object span : spansNow) {
                                if (!spansBefore.contains(span) && editable.getSpanStart(span) >= 0) {
                                    unSetSpanById(editable, start, end, span);
                                }
                            }
                        }

                        // Old spans go back at their offsets shifted by start, e.g. 0–2 in
                        // beforeCs with start 5 becomes 5–7. A span object still attached
                        // elsewhere is copied by setNewSpanByObject, since setSpan would move it.
                        if (spansBefore.size() > 0) {
                            for (Object span : spansBefore) {
                                if (editable.getSpanStart(span) < 0) {
                                    editable.setSpan(span, textBefore.getSpanStart(span) + start, textBefore.getSpanEnd(span) + start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                } else {
                                    setNewSpanByObject(editable, textBefore.getSpanStart(span) + start, span, textBefore.getSpanEnd(span) + start);
                                }
                            }
                        }

                        editText.addTextChangedListener(textWatcher);
                        break;
                    // Undoing a span set removes those span objects wherever they are still
                    // attached.
                    case UNRE_SET_SPAN:
                        if (items.length > 0) {
                            for (Object span : items) {
                                if (editable.getSpanStart(span) >= 0) {
                                    unSetSpanById(editable, start, end, span);
                                }
                            }
                        }
                        break;
                    // Undoing a removal puts the recorded spans back over the selection range,
                    // reusing detached objects and copying attached ones.
                    case UNRE_UNSET_SPAN:
                        if (items.length > 0) {
                            for (Object span : items) {
                                if (editable.getSpanStart(span) < 0) {
                                    editable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                } else {
                                    setNewSpanByObject(editable, start, span, end);
                                }
                            }
                        }
                        break;
                    default:
                        break;
                }

                // Merges the restored spans with same-kind neighbours at both ends of the range.
                if (unReItem.getStart() > 0) combineSpan(editable, start);
                if (unReItem.getBefore() < editable.length()) combineSpan(editable, end);

                // The item moves to the redo stack unchanged so redo can replay it.
                redoItems.add(unReItem);
                undoItems.remove(unReItem);

                // The checkboxes are refreshed from the selection or from the character before the
                // cursor.
                if (editText.getSelectionEnd() > editText.getSelectionStart()) {
                    getAndSetSpan(OPR_SELECT);
                } else {
                    getAndSetSpan(OPR_INPUT);
                }

                tvPublishToolRedo.setEnabled(true);
                if (undoItems.size() == 0) tvPublishToolUndo.setEnabled(false);
                else tvPublishToolUndo.setEnabled(true);

                if (redoItems.size() > 0) tvPublishToolRedo.setEnabled(true);
                else tvPublishToolRedo.setEnabled(false);

                break;
            // Redo replays the newest redo item forward; its UNRE_MODIFY branch repeats what the
            // TextWatcher does after an edit.
            case R.id.tvPublishToolRedo:
                if (!(Objects.requireNonNull(getView()).findFocus() instanceof EditText)
                        || redoItems.size() <= 0) {
                    break;
                }
                EditText edit = (EditText) getView().findFocus();
                Editable edi = edit.getText();

                PublishWriteUnReItem unReI = redoItems.get(redoItems.size() - 1);
                Object[] object = unReI.getSpans();
                int st = unReI.getStart();
                int en = unReI.getBefore();
                int enA = unReI.getAfter();
                int oper = unReI.getOprType();
                switch (oper) {
                    case UNRE_MODIFY:
                        edit.removeTextChangedListener(textWatcher);

                        // Spans that belong to the new text itself, kept so that only foreign
                        // spans are trimmed below.
                        List<Object> objectsBefore = getSpanInfo((Editable) unReI.getAfterCs(), 0, unReI.getAfterCs().length());

                        // Replaces the old extent start..before with the new text, e.g. 5–5 with
                        // 'ab' giving 5–7.
                        edi.replace(st, en, unReI.getAfterCs());

                        List<Object> objectsAfter = getSpanInfo(edi, st, enA);
                        if (objectsAfter.size() > 0) {
                            for (Object span : objectsAfter) {
                                if (!objectsBefore.contains(span)) {
                                    if (edi.getSpanStart(span) >= 0) {
                                        unSetSpanById(edi, st, enA, span);
                                    }
                                }
                            }
                        }

                        // For a deletion the watcher's clean-up runs again: spans at the cursor
                        // are cut there and zero-length ones dropped.
                        if (st == enA) {
                            List<Object> spanInfo = getSpanInfo(edi, st, st);
                            if (spanInfo.size() > 0) {
                                for (Object span : spanInfo) {
                                    if (edi.getSpanStart(span) >= 0) {
                                        unSetSpanById(edi, st, st, span);
                                    }
                                }
                            }
                        }

                        edit.addTextChangedListener(textWatcher);

                        if (unReI.getStart() > 0) combineSpan(edi, st);
                        if (enA < edi.length()) combineSpan(edi, enA);
                        break;
                    case UNRE_SET_SPAN:
                        if (object.length > 0) {
                            for (Object span : object) {
                                if (edi.getSpanStart(span) < 0) {
                                    // Re-sets the added spans over start..before, copying the ones
                                    // still attached.
                                    edi.setSpan(span, st, en, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                                } else {
                                    setNewSpanByObject(edi, st, span, en);
                                }
                            }
                        }

                        if (unReI.getStart() > 0) combineSpan(edi, st);
                        if (enA < edi.length()) combineSpan(edi, en);
                        break;
                    case UNRE_UNSET_SPAN:
                        if (object.length > 0) {
                            for (Object span : object) {
                                if (edi.getSpanStart(span) >= 0) {
                                    unSetSpanById(edi, st, en, span);
                                }
                            }
                        }

                        if (unReI.getStart() > 0) combineSpan(edi, st);
                        if (enA < edi.length()) combineSpan(edi, en);
                        break;
                    default:
                        break;
                }

                undoItems.add(unReI);
                redoItems.remove(unReI);

                if (edit.getSelectionEnd() > edit.getSelectionStart()) {
                    getAndSetSpan(OPR_SELECT);
                } else {
                    getAndSetSpan(OPR_INPUT);
                }

                tvPublishToolRedo.setEnabled(true);

                if (undoItems.size() == 0) tvPublishToolUndo.setEnabled(false);
                else tvPublishToolUndo.setEnabled(true);

                if (redoItems.size() > 0) tvPublishToolRedo.setEnabled(true);
                else tvPublishToolRedo.setEnabled(false);

                break;
            // Divider tool: inserts two placeholder characters carrying a 3 px high divider
            // picture on their own line in the body, followed by a newline.
            case R.id.tvPublishToolLine:
                Drawable drawable = getResources().getDrawable(R.drawable.hbar_border_shape);
                drawable.setBounds(0, 0, screenWidth - 60, 3);

                // The source is the divider's resource name, which serialization writes and
                // loadImageSpan recognizes.
                CustImageSpan imageSpan = new CustImageSpan(drawable, "R.drawable.hbar_border_shape");
                if (Objects.requireNonNull(getView()).findFocus() instanceof EditText) {
                    EditText edttxt = (EditText) getView().findFocus();
                    if (edttxt == etPlWriteContent) {
                        Editable editxt = edttxt.getText();

                        int start2 = edttxt.getSelectionStart();

                        // Start the line on its own line
                        Layout layout = edttxt.getLayout();
                        // Same line-start test as in insertCropedImage, here followed by a single
                        // newline.
                        if (((layout.getLineForOffset(start2) == 0 && layout.getOffsetToLeftOf(start2) > 0)
                                || (layout.getLineForOffset(start2) > 0 && editxt.charAt(layout.getLineStart(layout.getLineForOffset(start2 - 1))) != '\n'))
                                && layout.getLineWidth(layout.getLineForOffset(start2)) != 0
                                && editxt.charAt(layout.getLineStart(layout.getLineForOffset(start2))) != '\n') {
                            editxt.insert(start2, "\n");
                        }

                        int lineStart = edttxt.getSelectionStart();
                        // The span covers both placeholder characters, lineStart..lineStart + 2.
                        editxt.insert(lineStart, "图片");
                        Editable editable2 = edttxt.getEditableText();
                        editable2.setSpan(imageSpan, lineStart, lineStart + 2, SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);

                        editxt.insert(lineStart + 2, "\n");
                    }
                }
                break;

            // Link tool for the body: a bottom sheet takes a link name and URL and replaces the
            // selection with the linked name.
            case R.id.tvPublishToolLink:
                if (!(Objects.requireNonNull(getView()).findFocus() instanceof EditText)) break;
                EditText editTxt = (EditText) getView().findFocus();
                if (editTxt != etPlWriteContent) break;

                final BottomSheetDialog bsd = new BottomSheetDialog(context, R.style.BottomSheetEdit);

                View bsdView = View.inflate(getContext(), R.layout.publish_fragment_bsd, null);

                TextView tvTitleBarBtn = bsdView.findViewById(R.id.tvTitleBarThreeBsdButton);
                TextView tvTitleBarBack = bsdView.findViewById(R.id.tvTitleBarThreeBsdBack);
                TextView tvTitleBarTitle = bsdView.findViewById(R.id.tvTitleBarThreeBsdTitle);
                tvTitleBarTitle.setText(getResources().getString(R.string.inputUrlInfo));

                final EditText etBsdName = bsdView.findViewById(R.id.etPubFragBsdName);
                ImageView ivBsdNameClear = bsdView.findViewById(R.id.ivPubFragBsdNameClear);
                final EditText etBsdValue = bsdView.findViewById(R.id.etPubFragBsdValue);
                ImageView ivBsdValueClear = bsdView.findViewById(R.id.ivPubFragBsdValueClear);

                int selectionStart = editTxt.getSelectionStart();
                int selectionEnd = editTxt.getSelectionEnd();
                Editable editTxtEditable = editTxt.getText();

                if (selectionEnd != selectionStart) {
                    // The name is prefilled with the selection capped at 40 characters, e.g. a
                    // selection 5–100 gives characters 5–45.
                    CharSequence charSequence = (Math.abs(selectionEnd - selectionStart) < 40) ? editTxt.getText().subSequence(selectionStart, selectionEnd) : editTxt.getText().subSequence(selectionStart, selectionStart + 40);
                    etBsdName.setText(charSequence.toString());
                    etBsdName.setSelection(etBsdName.length());
                }

                // The URL is prefilled from a link span covering the whole selection; with
                // several, the last in the array wins.
                URLSpan[] urlSpans = editTxtEditable.getSpans(selectionStart, selectionEnd, URLSpan.class);
                for (URLSpan urlSpan : urlSpans) {
                    int spanStart = editTxtEditable.getSpanStart(urlSpan);
                    int spanEnd = editTxtEditable.getSpanEnd(urlSpan);
                    if (spanStart <= selectionStart && spanEnd >= selectionEnd) {
                        etBsdValue.setText(urlSpan.getURL());
                    }
                }

                bsd.setContentView(bsdView);

                Window window = bsd.getWindow();
                if (window != null) {
                    View bsdRootView = window.findViewById(R.id.design_bottom_sheet);
                    bsdRootView.setBackgroundResource(android.R.color.transparent);

                    DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                    int pHeight = displayMetrics.heightPixels;
                    BottomSheetBehavior<View> behavior = BottomSheetBehavior.from((View) window.findViewById(R.id.design_bottom_sheet));
                    // A peek height equal to the screen height makes the sheet open fully
                    // expanded.
                    behavior.setPeekHeight((int) (pHeight * 1.0));
                }

                ivBsdNameClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etBsdName.setText("");
                    }
                });

                ivBsdValueClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etBsdValue.setText("");
                    }
                });

                tvTitleBarBack.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        bsd.dismiss();
                    }
                });

                etBsdValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        if (hasFocus) {
                            if (etBsdValue.length() == 0) {
                                // An empty URL field is prefilled with the http prefix resource
                                // when it gains focus.
                                etBsdValue.setText(getString(R.string.httpPrefix));
                                etBsdValue.setSelection(etBsdValue.length());
                            }
                        }
                    }
                });

                tvTitleBarBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A name is required; the URL may be empty, which removes links from the
                        // inserted name.
                        if (etBsdName.length() == 0) {
                            Toast.makeText(getContext(), "请检查是否输入连接名称", Toast.LENGTH_SHORT).show();
                        } else {
                            int editTxtStart = editTxt.getSelectionStart();
                            int editTxtEnd = editTxt.getSelectionEnd();

                            // The replace below goes through the paste branch of the TextWatcher,
                            // which strips styles inherited from the preceding character and
                            // merges the edges.
                            isEditPasterFlag = true;

                            String inputUrl = etBsdValue.getText().toString();
                            Editable editable = etBsdName.getText();
                            if (inputUrl.length() > 0) {
                                // A URL containing neither prefix anywhere gets the http prefix
                                // put in front.
                                if (!inputUrl.contains(getString(R.string.httpPrefix)) &&
                                        !inputUrl.contains(getString(R.string.httpsPrefix))) {
                                    inputUrl = getString(R.string.httpPrefix) + inputUrl;
                                }

                                // The link covers the whole name, and replace carries the span
                                // into the body with the text.
                                editable.setSpan(new URLSpan(inputUrl), 0, etBsdName.getText().toString().length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);

                                editTxtEditable.replace(editTxtStart, editTxtEnd, editable);
                            } else {
                                editTxtEditable.replace(editTxtStart, editTxtEnd, editable);
                                // Without a URL, links inside the inserted range are trimmed,
                                // splitting any that reach outside it.
                                unsetUrlSpan(editTxtEditable, editTxtStart, editTxtStart + editable.length());
                            }
                            // The cursor goes after the inserted name; editTxtStart was read when
                            // the button was pressed, not when the sheet opened.
                            editTxt.setSelection(editTxtStart + editable.length());

                            bsd.dismiss();
                        }
                    }
                });

                bsd.show();
            default:
                break;
        }

        // Taps on an editor refresh the checkboxes from the character before the cursor.
        switch (v.getId()) {
            case R.id.etPlTitle:
            case R.id.etPlWriteContent:
                getAndSetSpan(OPR_INPUT);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the arguments and creates the state that does not depend on the view; dataid stays -1
     * when there are no arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataid = -1;
        if (getArguments() != null) {
            classifyID = getArguments().getInt(ARG_PARAM1);
            publisherid = getArguments().getInt(ARG_PARAM3);
            isMyHyFlag = getArguments().getBoolean(ARG_PARAM4);
            dataid = Objects.requireNonNull(getArguments()).getInt(ARG_PARAM5);
            presentColorMode = Objects.requireNonNull(getArguments()).getInt(ARG_PARAM6);
        }

        context = getContext();

        spanStyleList = new ArrayList<>();

        // getDimension returns pixels, which AbsoluteSizeSpan's int constructor also takes, so
        // these values are used directly as span sizes.
        dimenSizeA1 = (int) getResources().getDimension(R.dimen.etPlFontSizeA1);
        dimenSizeA2 = (int) getResources().getDimension(R.dimen.etPlFontSizeA2);
        dimenSizeA3 = (int) getResources().getDimension(R.dimen.etPlFontSizeA3);

        // Load and display flags start cleared; onCreateView sets isSetContentText at once for a
        // new record.
        baseThreadFin = false;
        spanThreadFin = false;
        applySpanFinish = false;
        isSetContentText = false;

        loadImageSpanList = new ArrayList<>();
        getImageSpanList = new ArrayList<>();
        notNeedUploadList = new ArrayList<>();
    }

    /**
     * Binds the views, installs the TextWatcher and the focus and selection callbacks, and either
     * enables editing for a new record or starts the two queries for an existing one.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.publish_write_fragment, container, false);

        // Created during onCreateView on the main thread, so its messages run there.
        outHandlerStatic = new OutHandler(this);

        ConstraintLayout constraintLayout = view.findViewById(R.id.clPublishBbar);

        int statusHeight = common.getStatusBarHeight(context);
        // Top padding by the status bar height keeps the title bar below it.
        constraintLayout.setPadding(0, statusHeight, 0, 0);

        etPublishTitle = view.findViewById(R.id.etPlTitle);
        etPlWriteContent = view.findViewById(R.id.etPlWriteContent);

        tvPlComfirm = view.findViewById(R.id.tvTitleBarSelectDone);
        tvPlCancel = view.findViewById(R.id.tvTitleBarSelectBack);
        tvPlHeadTitle = view.findViewById(R.id.tvTitleBarSelectTitle);
        tvPlHeadTitle.setText(getResources().getString(R.string.publishWrite));
        tvPlHeadTxtNum = view.findViewById(R.id.tvTitleBarSelectCnt);
        tvPlHeadTxtNum.setText(getResources().getString(R.string.publishWriteWordNum));

        tvPublishToolText = view.findViewById(R.id.tvPublishToolText);
        tvPublishToolPic = view.findViewById(R.id.tvPublishToolPic);
        tvPublishToolUndo = view.findViewById(R.id.tvPublishToolUndo);
        tvPublishToolRedo = view.findViewById(R.id.tvPublishToolRedo);
        tvPublishToolLine = view.findViewById(R.id.tvPublishToolLine);
        tvPublishToolLink = view.findViewById(R.id.tvPublishToolLink);

        cbPubToolTxtNormal = view.findViewById(R.id.cbPubToolTxtNormal);
        cbPubToolTxtBold = view.findViewById(R.id.cbPubToolTxtBold);
        cbPubToolTxtItalic = view.findViewById(R.id.cbPubToolTxtItalic);
        cbPubToolTxtUnderline = view.findViewById(R.id.cbPubToolTxtUnderline);
        cbPubToolTxtStrikethrough = view.findViewById(R.id.cbPubToolTxtStrikethrough);
        cbPubToolTxtA1 = view.findViewById(R.id.cbPubToolTxtA1);
        cbPubToolTxtA2 = view.findViewById(R.id.cbPubToolTxtA2);
        cbPubToolTxtA3 = view.findViewById(R.id.cbPubToolTxtA3);
        llPubTxtTool = view.findViewById(R.id.llPubTxtTool);

        mivPublishSubclassify = view.findViewById(R.id.mivPublishSubclassify);
        mivPublishSubclassify.setImageTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.greenTabText)));

        tvPlComfirm.setOnClickListener((View.OnClickListener) this);
        tvPlCancel.setOnClickListener((View.OnClickListener) this);

        tvPublishToolText.setOnClickListener((View.OnClickListener) this);
        tvPublishToolPic.setOnClickListener((View.OnClickListener) this);
        tvPublishToolUndo.setOnClickListener((View.OnClickListener) this);
        tvPublishToolRedo.setOnClickListener((View.OnClickListener) this);
        tvPublishToolLine.setOnClickListener((View.OnClickListener) this);
        tvPublishToolLink.setOnClickListener((View.OnClickListener) this);

        cbPubToolTxtNormal.setOnClickListener((View.OnClickListener) this);
        cbPubToolTxtBold.setOnClickListener((View.OnClickListener) this);
        cbPubToolTxtItalic.setOnClickListener((View.OnClickListener) this);
        cbPubToolTxtUnderline.setOnClickListener((View.OnClickListener) this);
        cbPubToolTxtStrikethrough.setOnClickListener((View.OnClickListener) this);
        cbPubToolTxtA1.setOnClickListener((View.OnClickListener) this);
        cbPubToolTxtA2.setOnClickListener((View.OnClickListener) this);
        cbPubToolTxtA3.setOnClickListener((View.OnClickListener) this);

        etPlWriteContent.setOnClickListener(this);
        etPublishTitle.setOnClickListener((View.OnClickListener) this);
        // CustEditText's callback sets isEditPasterFlag, sending the next text change through the
        // paste branch of the TextWatcher.
        etPlWriteContent.setListener(new CustEditText.CustEditTextCallInterface() {
            @Override
            public void onCustEditTextCall() {
                isEditPasterFlag = true;
            }
        });

        setPresentColorMode(presentColorMode);

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        newSpanStyleList = new ArrayList<>();
        undoItems = new ArrayList<>();
        redoItems = new ArrayList<>();

        // One watcher serves both editors. It turns each change into an UNRE_MODIFY undo item,
        // applies queued styles to typed text, strips inherited styles from pasted text, cleans up
        // after deletions, and updates the counter and the edit flag.
        textWatcher = new TextWatcher() {
            int oprStart;
            int oprBefore;
            int oprAfter;
            List<Object> spanList;
            CharSequence beforeCs;
            CharSequence afterCs;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Captures the change: oprStart..oprBefore is the replaced text and
                // oprStart..oprAfter the new text. Example: replacing 2 characters at 4 with 5
                // gives 4, 6 and 9.
                oprStart = start;
                oprBefore = oprStart + count;
                oprAfter = oprStart + after;

                beforeCs = s.subSequence(oprStart, oprBefore);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Something was inserted; pure deletions skip the style handling.
                if (oprAfter != oprStart) {
                    if (isEditPasterFlag) {
                        //粘贴操作：去掉前一字符的Span在粘贴内容上的部分
                        spanList = getSpanInfo(s, oprStart - 1, oprStart);

                        // Spans on the character before the paste would stretch over the pasted
                        // text, so they are trimmed from it.
                        if (spanList.size() > 0) {
                            for (Object span : spanList) {
                                unSetSpanById(s, oprStart, oprAfter, span);
                            }
                        }

                        isEditPasterFlag = false;

                        combineSpan(s, oprStart);
                        combineSpan(s, oprAfter);

                        //刷新文字工具状态
                        getAndSetSpan(OPR_INPUT);
                    } else {
                        // 先判断是否有新增span
                        if (newSpanStyleList.size() > 0) {
                            // Queued codes apply in list order to the new text, so a removal
                            // queued before an addition strips inherited spans first. Example:
                            // bold queued and 'x' typed at 7 sets bold over 7–8.
                            for (int spanId : newSpanStyleList) {
                                CharacterStyle characterStyle = null;
                                switch (spanId) {
                                    // Body normal: every tracked span over the new text is trimmed
                                    // off.
                                    case SPAN_CONTENT_NORMAL:
                                        spanList = getSpanInfo(s, oprStart, oprAfter);
                                        if (spanList.size() > 0) {
                                            for (Object span : spanList) {
                                                unSetSpanById(s, oprStart, oprAfter, span);
                                            }
                                        }
                                        break;
                                    // Title normal keeps an existing bold or A1 span, trims every
                                    // other span, and adds bold or A1 where it is absent.
                                    case SPAN_TITLE_NORMAL:
                                        spanList = getSpanInfo(s, oprStart, oprAfter);

                                        boolean bold = false;
                                        boolean ae1 = false;
                                        if (spanList.size() > 0) {
                                            for (Object span : spanList) {
                                                if (span instanceof StyleSpan && ((StyleSpan) span).getStyle() == Typeface.BOLD) {
                                                    bold = true;
                                                } else if (span instanceof AbsoluteSizeSpan && ((AbsoluteSizeSpan) span).getSize() == dimenSizeA1) {
                                                    ae1 = true;
                                                } else {
                                                    unSetSpanById(s, oprStart, oprAfter, span);
                                                }
                                            }
                                        }

                                        if (!bold) s.setSpan(new StyleSpan(Typeface.BOLD), oprStart, oprAfter, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

                                        if (!ae1) {
                                            s.setSpan(new AbsoluteSizeSpan(dimenSizeA1), oprStart, oprAfter, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                                        }

                                        break;
                                    case SPAN_STYLESPAN_BOLD:
                                        characterStyle = new StyleSpan(Typeface.BOLD);
                                        break;
                                    case SPAN_STYLESPAN_ITALIC:
                                        characterStyle = new StyleSpan(Typeface.ITALIC);
                                        break;
                                    case SPAN_UNDERLINESPAN:
                                        characterStyle = new UnderlineSpan();
                                        break;
                                    case SPAN_STRIKETHROUGHSPAN:
                                        characterStyle = new StrikethroughSpan();
                                        break;
                                    case SPAN_ABSOLUTESIZESPAN_SIZE1:
                                        characterStyle = new AbsoluteSizeSpan(dimenSizeA1);
                                        break;
                                    case SPAN_ABSOLUTESIZESPAN_SIZE2:
                                        characterStyle = new AbsoluteSizeSpan(dimenSizeA2);
                                        break;
                                    case UN_SPAN_STYLESPAN_ITALIC:
                                        unSetStyleSpan(s, Typeface.ITALIC, oprStart, oprAfter);
                                        break;
                                    case UN_SPAN_STYLESPAN_BOLD:
                                        unSetStyleSpan(s, Typeface.BOLD, oprStart, oprAfter);
                                        break;
                                    case UN_SPAN_UNDERLINESPAN:
                                        unsetUnderlineSpan(s, oprStart, oprAfter);
                                        break;
                                    case UN_SPAN_STRIKETHROUGHSPAN:
                                        unsetStrikethroughSpan(s, oprStart, oprAfter);
                                        break;
                                    // Both size removal codes strip every size span from the new
                                    // text.
                                    case UN_SPAN_ABSOLUTESIZESPAN_SIZE1:
                                    case UN_SPAN_ABSOLUTESIZESPAN_SIZE2:
                                        unsetAbsoluteSizeSpan(s, oprStart, oprAfter);
                                        break;
                                }

                                // EXCLUSIVE_INCLUSIVE lets the next character typed at the end
                                // extend the span.
                                if (characterStyle != null)
                                    s.setSpan(characterStyle, oprStart, oprAfter, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                            }

                            // The queue applies to one change only.
                            newSpanStyleList.clear();
                        }

                        // Merges the new span with a same-kind span that follows it.
                        if (oprAfter < s.length()) combineSpan(s, oprAfter);
                    }
                }

                afterCs = s.subSequence(oprStart, oprAfter);

                // Every change is recorded, including the link tool's replace; undo and redo
                // detach the watcher, so their own replacements are not.
                undoItems.add(new PublishWriteUnReItem(UNRE_MODIFY, oprStart, oprBefore, oprAfter, beforeCs, afterCs, null));

                // After a deletion, spans touching the cursor are cut at it: zero-length ones
                // disappear and spans crossing it are split, then joined again by combineSpan.
                // Example: deleting a whole bold word leaves no empty bold span to style the next
                // typed text.
                if (oprAfter == oprStart) {
                    spanList = getSpanInfo(s, oprStart, oprStart);
                    if (spanList.size() > 0) {
                        for (Object span : spanList) {
                            unSetSpanById(s, oprStart, oprStart, span);
                        }
                    }
                    if (oprStart > 0) combineSpan(s, oprStart);

                    getAndSetSpan(OPR_INPUT);
                }

                // A new edit invalidates redo.
                if (redoItems.size() > 0) {
                    redoItems.clear();
                    tvPublishToolRedo.setEnabled(false);
                }

                // Keeps at most 30 undo items by dropping the oldest.
                if (undoItems.size() > 30) undoItems.remove(0);
                if (undoItems.size() > 0) tvPublishToolUndo.setEnabled(true);

                // Changes count as edits only while isSetContentText is set, which happens at once
                // for a new record and once a loaded record is fully shown. Restoring a record
                // therefore does not mark it as changed.
                if (!isEditFlag && isSetContentText) isEditFlag = true;

                // The counter shows the body length whichever editor changed.
                tvPlHeadTxtNum.setText(String.format(Locale.CHINA, "（%d/4000）", etPlWriteContent.length()));
            }
        };

        // A new record is editable at once; an existing one stays disabled until loadImageSpan
        // enables it, and its watcher is attached after the restored spans.
        if (!isMyHyFlag) {
            isSetContentText = true;
            etPlWriteContent.addTextChangedListener(textWatcher);
            etPublishTitle.addTextChangedListener(textWatcher);
        } else {
            etPlWriteContent.setEnabled(false);
            etPublishTitle.setEnabled(false);
            queryDataSpan(context, dataid);
            queryData(context, dataid);
        }

        // The sheet gets this fragment as callback for execPublish, subClassifyInitFin and
        // subClassifySaveResult.
        publishSelectSubClassifyBSD = new PublishSelectSubClassifyBSD(context, R.style.BottomSheetEdit, classifyID, dataid, isMyHyFlag, this);

        // Dialog for progress and result messages.
        View diagView = View.inflate(context.getApplicationContext(), R.layout.diag_for_toast, null);

        alertDialog = new AlertDialog.Builder(context).setView(diagView).create();
        // Outside taps do not dismiss it; its window is transparent and does not dim the screen.
        alertDialog.setCanceledOnTouchOutside(false);

        Window dialogWindow = alertDialog.getWindow();

        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        tvDiagText = diagView.findViewById(R.id.tv_dialog);

        mivPublishSubclassify.setOnMyClickListener(new MovableImageButton.OnMyListener() {
            @Override
            public void myClick() {
                publishSelectSubClassifyBSD.setOrigin(OPR_INPUT);
                publishSelectSubClassifyBSD.show();
            }
        });

        // Made clickable by subClassifyInitFin.
        mivPublishSubclassify.setClickable(false);

        etPublishTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Title focus: picture, divider and link tools are body-only, and both stacks are
                // cleared because their offsets belong to the other editor.
                if (hasFocus) {
                    cbPubToolTxtNormal.setButtonDrawable(getResources().getDrawable(R.drawable.pub_tool_text_h_selector));

                    tvPublishToolPic.setEnabled(false);
                    tvPublishToolLine.setEnabled(false);
                    tvPublishToolLink.setEnabled(false);
                    tvPublishToolRedo.setEnabled(false);
                    tvPublishToolUndo.setEnabled(false);

                    redoItems.clear();
                    undoItems.clear();

                    // Empty title: bold and A1 are checked and queued so the first character gets
                    // the title style; otherwise the boxes follow the text at the cursor.
                    if (etPublishTitle.getText().length() == 0) {
                        resetToolTxtStatus();

                        cbPubToolTxtNormal.setChecked(true);

                        cbPubToolTxtA1.setChecked(true);
                        spanStyleList.add(cbPubToolTxtA1.getId());

                        cbPubToolTxtBold.setChecked(true);
                        spanStyleList.add(cbPubToolTxtBold.getId());

                        newSpanStyleList.add(SPAN_ABSOLUTESIZESPAN_SIZE1);
                        newSpanStyleList.add(SPAN_STYLESPAN_BOLD);
                    } else {
                        getAndSetSpan(OPR_INPUT);
                    }
                }
            }
        });

        etPlWriteContent.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Body focus: the body tools are enabled, the stacks cleared and the Normal icon
                // switched to the body variant.
                if (hasFocus) {
                    tvPublishToolPic.setEnabled(true);
                    tvPublishToolLine.setEnabled(true);
                    tvPublishToolLink.setEnabled(true);
                    tvPublishToolRedo.setEnabled(false);
                    tvPublishToolUndo.setEnabled(false);

                    redoItems.clear();
                    undoItems.clear();

                    cbPubToolTxtNormal.setButtonDrawable(getResources().getDrawable(R.drawable.pub_tool_text_z_selector));

                    // Empty body: only A3 is checked and nothing is queued, since the body size
                    // needs no span.
                    if (etPlWriteContent.length() == 0) {
                        resetToolTxtStatus();

                        cbPubToolTxtNormal.setChecked(true);

                        cbPubToolTxtA3.setChecked(true);
                        spanStyleList.add(cbPubToolTxtA3.getId());
                    } else {
                        getAndSetSpan(OPR_INPUT);
                    }
                }
            }
        });

        // Selection callback for the body: onPrepareActionMode refreshes the checkboxes from the
        // selection and returns false to report the menu unchanged, while onCreateActionMode
        // returns true so the action mode starts.
        etPlWriteContent.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                if (etPlWriteContent.getSelectionEnd() - etPlWriteContent.getSelectionStart() > 0)
                    getAndSetSpan(OPR_SELECT);
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        // Same selection callback for the title.
        etPublishTitle.setCustomSelectionActionModeCallback(new ActionMode.Callback() {

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                if (etPublishTitle.getSelectionEnd() - etPublishTitle.getSelectionStart() > 0)
                    getAndSetSpan(OPR_SELECT);
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });

        return view;
    }

    /**
     * Bottom sheet reusing the confirm layout: the title view picks from the album, the OK view
     * takes a photo after the camera permission screen, and the NO view cancels; results arrive in
     * onActivityResult.
     */
    private void addPicFromAlbumOrTake() {

        BottomSheetDialog bottomSheetDialogHeadPic = new BottomSheetDialog(context, R.style.BottomSheetEdit);

        View contentView = android.view.View.inflate(getContext(), R.layout.delete_conform_bsd, null);

        TextView tvFromAlbum = contentView.findViewById(R.id.tvBsdTitleMydetail);
        TextView tvCancel = contentView.findViewById(R.id.tvBsdNoMydetail);

        tvFromAlbum.setText("手机相册");
        int blue1 = getResources().getColor(R.color.colordiagblue);
        tvFromAlbum.setTextColor(blue1);
        TextView tvTakePhoto = contentView.findViewById(R.id.tvBsdOkMydetail);
        tvTakePhoto.setText("拍照");
        tvTakePhoto.setTextColor(blue1);

        bottomSheetDialogHeadPic.setContentView(contentView);
        Window window = bottomSheetDialogHeadPic.getWindow();
        if (window != null) {
            View bsdRootView = window.findViewById(R.id.design_bottom_sheet);
            bsdRootView.setBackgroundResource(android.R.color.transparent);
        }
        bottomSheetDialogHeadPic.show();

        tvFromAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //   相册中
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                intent.putExtra("return-data", true);

                // 判断手机是否含有一个专门用于选择图片的活动
                if (intent.resolveActivity(context.getPackageManager()) != null) { // 确保有安装用于选择图片的活动
                    startActivityForResult(intent, FROM_ALBUM_REQUEST); // 打开相册选择
                } else {
                    Toast.makeText(context, "没有找到手机里的相册！", Toast.LENGTH_SHORT).show();
                }

                bottomSheetDialogHeadPic.dismiss();
            }
        });

        tvTakePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //拍照, 首先申请摄像机权限
                String[] permissionArray = new String[]{Manifest.permission.CAMERA};
                String[] mustPermissionArray = new String[]{Manifest.permission.CAMERA};

                // RequestPemssionAty is started with the permissions to ask for and those
                // required; its result returns as REQUEST_PERMISSION_CODE.
                Intent reqPermission = new Intent(getContext(), RequestPemssionAty.class);
                reqPermission.putExtra("permissionArray", permissionArray);
                reqPermission.putExtra("mustPermissionArray", mustPermissionArray);
                reqPermission.putExtra("needGotoPermissionWin", true);

                startActivityForResult(reqPermission, REQUEST_PERMISSION_CODE);

                bottomSheetDialogHeadPic.dismiss();
            }
        });

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialogHeadPic.dismiss();
            }
        });
    }

    /**
     * Dismisses the dialog so its window does not outlive the fragment, then posts dataId and the
     * device sign to /publish/delDevEditData, the same sign writeToDb sends to checkDataEditState;
     * the reply is ignored.
     */
    @Override
    public void onDestroy() {
        if (alertDialog != null) alertDialog.dismiss();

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
    }

    /**
     * Colours the title bar text and the back-arrow tint by mode; the tint call exists from
     * Android 6.0, so older versions keep the default tint.
     */
    private void setPresentColorMode(int presentColorMode) {
        int white = getResources().getColor(R.color.colorWhiteLittleTrans);
        int gray = getResources().getColor(R.color.colorDarkGray);
        int darkGray = getResources().getColor(R.color.colorDarkGray);
        if (presentColorMode == 1) {// Normal light
            tvPlCancel.setTextColor(gray);
            tvPlComfirm.setTextColor(gray);

            tvPlHeadTitle.setTextColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvPlCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
            }
        } else if (presentColorMode == 2) {// dark mode
            tvPlCancel.setTextColor(white);
            tvPlComfirm.setTextColor(white);

            tvPlHeadTitle.setTextColor(Color.WHITE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvPlCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.WHITE));
            }
        } else {// any other mode
            tvPlCancel.setTextColor(darkGray);
            tvPlComfirm.setTextColor(darkGray);

            tvPlHeadTitle.setTextColor(Color.BLACK);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvPlCancel.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
            }
        }
    }

    /**
     * Sheet callback: clicking Done again reruns the publish checks and the save.
     */
    @Override
    public void execPublish() {
        tvPlComfirm.performClick();
    }

    /**
     * Sheet callback; from here on the floating button opens the sheet.
     */
    @Override
    public void subClassifyInitFin(boolean initFin) {
        mivPublishSubclassify.setClickable(true);
    }

    /**
     * Sheet callback after writing the sub-classify choice: a failure marks the save as failed,
     * and the completion flag is set either way before ifFinshedDo runs with the status the sheet
     * was given.
     */
    @Override
    public void subClassifySaveResult(boolean saveResult, int oprFlag) {
        if (!saveResult) saveExistErr = true;

        saveSubClassifyFin = true;
        ifFinshedDo(oprFlag);
    }

    /**
     * Posts the new status for dataid to /publish/setDataStatus and reports through
     * PUBLISH_FINISH, with arg2 0 for status 200 or 400 and arg2 1 for a timeout, an unreadable
     * reply or any other status. -501 also shows a long toast about the account state.
     */
    private void setDataStatus(final int dataid, final int oprFlag) {
        Map<String, Object> params = new HashMap<>();
        params.put("dataId", dataid);
        params.put("status", oprFlag);
        params.put("publisherId", publisherid);
        params.put("userId", -1);
        params.put("devSign", common.getDeviceSign(context));
        params.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(context, "/publish/setDataStatus", params, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (result.equals("timeOut")) {
                    outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, oprFlag, 1));
                } else {
                    try {
                        int responseFlag = new JSONObject(result.toString()).getInt("status");
                        if (responseFlag == 200 || responseFlag == 400) {
                            outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, oprFlag, 0));
                        } else if (responseFlag == -501) {   // 账号状态异常
                            outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, oprFlag, 1));
                            outHandlerStatic.post(() -> Toast.makeText(context, "您的帐户状态异常，暂不能进行发布操作！", Toast.LENGTH_LONG).show());
                        } else {
                            outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, oprFlag, 1));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_FINISH, oprFlag, 1));
                    }
                }
            }
        });
    }

    /**
     * Disables Done against repeated taps, then writes. An update first asks
     * /publish/checkDataEditState whether this device may still save the record: 200 continues,
     * 300 or 400 re-enables Done and shows a toast, and a timeout only re-enables Done. An insert
     * writes at once.
     */
    private void writeToDb(String oprType, final int status) {
        tvPlComfirm.setClickable(false);

        if (oprType.equals("update")) {
            Map<String, Object> params = new HashMap<>();

            params.put("devSign", common.getDeviceSign(context));
            params.put("dataId", dataid);
            params.put("devDesc", common.getDevDesc());

            HttpURLConnectionUtil.post(context, "/publish/checkDataEditState", params, null, null, new HttpURLConnectionUtil.CallBack() {
                @Override
                public void onRequestComplete(Object result) {
                    if (result.toString().equals("timeOut")) {
                        tvPlComfirm.setClickable(true);
                    } else {
                        try {
                            JSONObject resultJson = new JSONObject(result.toString());
                            int flag = resultJson.getInt("status");
                            if (flag == 200) {
                                // writeToDbReal shows the dialog, so it is run on the main looper
                                // through a one-off Handler whose callback reacts to message 1111.
                                new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message msg) {
                                        if (msg.what == 1111)
                                            writeToDbReal(status, oprType);
                                        return false;
                                    }
                                }).sendEmptyMessage(1111);

                            } else if (flag == 300 || flag == 400) {
                                tvPlComfirm.post(() -> tvPlComfirm.setClickable(true));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "保存失败：数据已在其他终端再次打开，为确保数据一致性，这里不能再进行保存！", Toast.LENGTH_SHORT).show());
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            tvPlComfirm.post(() -> tvPlComfirm.setClickable(true));
                        }
                    }
                }
            });
        } else {
            writeToDbReal(status, oprType);
        }

    }

    /**
     * Shows the progress dialog and writes the title, body text, datapic, publisher and classify
     * ids and the current local time to /publish/setData. The record goes out with status 0 and
     * duration 0 even for a publish; the publish status is set later by setDataStatus. On 200 the
     * returned id replaces dataid and HANDLER_SAVE_OTHER continues with the status.
     */
    private void writeToDbReal(final int status, String oprType) {

        alertDialog.show();

        if (status == 1) {
            tvDiagText.setText("正在发布......");
        } else if (status == 0) {
            tvDiagText.setText("正在保存......");
        }

        JSONObject objData = new JSONObject();
        try {
            objData.put("dataid", dataid);
            // dataPicName here comes from the previous body serialization, or is null;
            // updateDbContentSpan later sends the current value.
            objData.put("datapic", dataPicName);
            objData.put("title", etPublishTitle.getText().toString());
            objData.put("publisherid", publisherid);
            objData.put("classifyid", classifyID);
            if (etPlWriteContent.getText() != null)
                objData.put("content", etPlWriteContent.getText().toString());

            // Formatted as year-month-day hours:minutes:seconds in the device's default time zone.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            objData.put("publishdate", dateFormat.format(new Date()));
            objData.put("status", 0);
            objData.put("duration", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        JSONArray arrData = new JSONArray();
        arrData.put(objData);

        Map<String, Object> params = new HashMap<>();
        params.put("publisherId", publisherid);
        params.put("oprType", oprType);
        params.put("devSign", common.getDeviceSign(context));
        params.put("devDesc", common.getDevDesc());

        HttpURLConnectionUtil.post(context, "/publish/setData", params, UpdateAccountId.getToken(context), arrData, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if (result.equals("timeOut")) {
                    outHandlerStatic.sendEmptyMessage(HANDLER_MSG_PUBLISH_TIMEOUT);
                } else {
                    try {
                        JSONObject resultJson = new JSONObject(result.toString());
                        int flag = resultJson.getInt("status");
                        if (flag == 200) {//成功发布了数据, 获取返回的数据ID
                            // The id is stored before HANDLER_SAVE_OTHER reads it; for an insert
                            // this is the new record's id.
                            dataid = resultJson.getInt("data");
                            outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_SAVE_OTHER, status, -1));
                        } else if (flag == -501) {   // 账号状态异常：
                            outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, status, -1));
                            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "您的帐户状态异常，暂不能进行发布操作！", Toast.LENGTH_LONG).show());
                        } else {
                            outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, status, -1));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        outHandlerStatic.sendMessage(outHandlerStatic.obtainMessage(HANDLER_MSG_PUBLISH_ERROR, status, -1));
                    }
                }
            }
        });
    }

    /**
     * Joins same-kind spans that meet at position: spans on the character before are paired with
     * spans on the character after, and a pair with the same style, size, underline, strikethrough
     * or URL becomes the first span stretched to the later end. Example: bold 0–3 and bold 3–6 at
     * position 3 become one bold 0–6.
     */
    private void combineSpan(Editable editable, int position) {
        List<Object> spansIn = getSpanInfo(editable, position - 1, position);
        List<Object> spanInI = getSpanInfo(editable, position, position + 1);

        if (spansIn.size() > 0 && spanInI.size() > 0) {
            // Check Span style..
            for (Object spanIn : spansIn) {
                for (Object spanI : spanInI) {
                    // A span crossing position shows up in both lists and is not paired with
                    // itself.
                    if (spanI != spanIn) {
                        if ((spanIn instanceof StyleSpan && spanI instanceof StyleSpan && ((StyleSpan) spanIn).getStyle() == ((StyleSpan) spanI).getStyle())
                                || (spanIn instanceof AbsoluteSizeSpan && spanI instanceof AbsoluteSizeSpan && ((AbsoluteSizeSpan) spanIn).getSize() == ((AbsoluteSizeSpan) spanI).getSize())
                                || (spanIn instanceof UnderlineSpan && spanI instanceof UnderlineSpan)
                                || (spanIn instanceof StrikethroughSpan && spanI instanceof StrikethroughSpan)
                                || (spanIn instanceof URLSpan && spanI instanceof URLSpan && ((URLSpan) spanIn).getURL().equals(((URLSpan) spanI).getURL()))) {
                            int start = editable.getSpanStart(spanIn);

                            // Skips a span already removed by an earlier pair in this loop.
                            if (start < 0) continue;

                            int endOne = editable.getSpanEnd(spanIn);
                            int endI = editable.getSpanEnd(spanI);

                            int end = endOne > endI ? endOne : endI;

                            editable.removeSpan(spanIn);
                            editable.removeSpan(spanI);

                            // Links are re-set INCLUSIVE_INCLUSIVE, as unsetUrlSpan does; other
                            // kinds use EXCLUSIVE_INCLUSIVE.
                            if (spanIn instanceof URLSpan) {
                                editable.setSpan(spanIn, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            } else {
                                editable.setSpan(spanIn, start, end, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                            }
                        }

                    }
                }
            }
        }
    }

    /**
     * Collects the style, underline, strikethrough, size, picture and link spans over start..end,
     * in that order. Alignment and plain clickable spans are left out, so the formatting and undo
     * code built on this list leaves them in place.
     */
    private List<Object> getSpanInfo(Editable editable, int start, int end) {
        List<Object> spans = new ArrayList<>();

        StyleSpan[] styleSpans = editable.getSpans(start, end, StyleSpan.class);
        UnderlineSpan[] underlineSpans = editable.getSpans(start, end, UnderlineSpan.class);
        StrikethroughSpan[] strikethroughSpans = editable.getSpans(start, end, StrikethroughSpan.class);
        AbsoluteSizeSpan[] absoluteSizeSpans = editable.getSpans(start, end, AbsoluteSizeSpan.class);
        ImageSpan[] imageSpans = editable.getSpans(start, end, ImageSpan.class);
        URLSpan[] urlSpans = editable.getSpans(start, end, URLSpan.class);

        if (styleSpans.length > 0) {
            spans.addAll(Arrays.asList(styleSpans));
        }

        if (underlineSpans.length > 0) {
            spans.addAll(Arrays.asList(underlineSpans));
        }

        if (strikethroughSpans.length > 0) {
            spans.addAll(Arrays.asList(strikethroughSpans));
        }

        if (absoluteSizeSpans.length > 0) {
            spans.addAll(Arrays.asList(absoluteSizeSpans));
        }

        if (imageSpans.length > 0) {
            spans.addAll(Arrays.asList(imageSpans));
        }

        if (urlSpans.length > 0) {
            spans.addAll(Arrays.asList(urlSpans));
        }

        return spans;
    }

    /**
     * Sets the checkboxes from the spans at one character of the focused editor and discards the
     * queued styles. An empty editor returns before anything changes, so the presets from the
     * focus handlers stay queued.
     */
    private void getAndSetSpan(int operate) {
        if (!(Objects.requireNonNull(getView()).findFocus() instanceof EditText)) return;
        EditText editText = (EditText) getView().findFocus();

        if (editText.getText().length() == 0) return;

        // Initialize all checkbox View
        resetToolTxtStatus();

        int position;

        if (operate == OPR_INPUT) {//输入操作，获取的字符是cursor前面那个
            position = editText.getSelectionStart();
        } else if (operate == UNRE_MODIFY) {
            position = editText.getSelectionStart() - 1;
        } else {
            // OPR_SELECT looks at the first selected character, since the spans are read over
            // position - 1..position.
            position = editText.getSelectionStart() + 1;
        }

        // At the very start there is no character to read, so the editor's normal style is shown.
        if (position <= 0) {
            if (editText == etPublishTitle) {
                cbPubToolTxtBold.setChecked(true);
                spanStyleList.add(cbPubToolTxtBold.getId());

                cbPubToolTxtA1.setChecked(true);
                spanStyleList.add(cbPubToolTxtA1.getId());
            } else if (editText == etPlWriteContent) {
                cbPubToolTxtA3.setChecked(true);
                spanStyleList.add(cbPubToolTxtA3.getId());
            }
        } else {
            Editable editable = editText.getEditableText();

            StyleSpan[] styleSpans = editable.getSpans(position - 1, position, StyleSpan.class);
            UnderlineSpan[] underlineSpans = editText.getEditableText().getSpans(position - 1, position, UnderlineSpan.class);
            StrikethroughSpan[] strikethroughSpans = editText.getEditableText().getSpans(position - 1, position, StrikethroughSpan.class);
            AbsoluteSizeSpan[] absoluteSizeSpans = editText.getEditableText().getSpans(position - 1, position, AbsoluteSizeSpan.class);

            for (StyleSpan styleSpan : styleSpans) {
                switch (styleSpan.getStyle()) {
                    case Typeface.BOLD:
                        cbPubToolTxtBold.setChecked(true);
                        spanStyleList.add(cbPubToolTxtBold.getId());
                        break;

                    case Typeface.ITALIC:
                        cbPubToolTxtItalic.setChecked(true);
                        spanStyleList.add(cbPubToolTxtItalic.getId());
                        break;
                }
            }

            if (underlineSpans.length > 0) {
                cbPubToolTxtUnderline.setChecked(true);
                spanStyleList.add(cbPubToolTxtUnderline.getId());
            }

            if (strikethroughSpans.length > 0) {
                cbPubToolTxtStrikethrough.setChecked(true);
                spanStyleList.add(cbPubToolTxtStrikethrough.getId());
            }

            if (absoluteSizeSpans.length > 0) {
                // The last size span returned decides the box; no size span means A3.
                int sizeValue = absoluteSizeSpans[absoluteSizeSpans.length - 1].getSize();
                if (sizeValue != dimenSizeA3) {
                    if (sizeValue == dimenSizeA2) {
                        cbPubToolTxtA2.setChecked(true);
                        spanStyleList.add(cbPubToolTxtA2.getId());
                    } else if (sizeValue == dimenSizeA1) {
                        cbPubToolTxtA1.setChecked(true);
                        spanStyleList.add(cbPubToolTxtA1.getId());
                    }
                }
            } else {
                cbPubToolTxtA3.setChecked(true);
                spanStyleList.add(cbPubToolTxtA3.getId());
            }

            // Normal is checked when the boxes match the editor's default, e.g. a title character
            // with exactly bold and A1; adding italic makes three entries and unchecks it.
            if (editText == etPublishTitle &&
                    (spanStyleList.size() == 2 && cbPubToolTxtA1.isChecked() && cbPubToolTxtBold.isChecked())) {
                cbPubToolTxtNormal.setChecked(true);
            } else if (editText == etPlWriteContent && (spanStyleList.size() == 1 && cbPubToolTxtA3.isChecked())) {
                cbPubToolTxtNormal.setChecked(true);
            } else {
                cbPubToolTxtNormal.setChecked(false);
            }
        }

        newSpanStyleList.clear();
    }

    /**
     * Unchecks the style boxes, leaving Normal alone; skipped when no checked id is recorded.
     */
    private void resetToolTxtStatus() {
        if (spanStyleList.size() > 0) {
            cbPubToolTxtBold.setChecked(false);
            cbPubToolTxtItalic.setChecked(false);
            cbPubToolTxtUnderline.setChecked(false);
            cbPubToolTxtStrikethrough.setChecked(false);
            cbPubToolTxtA1.setChecked(false);
            cbPubToolTxtA2.setChecked(false);
            cbPubToolTxtA3.setChecked(false);

            spanStyleList.clear();
        }
    }

    /**
     * Adds a fresh span of the same kind and value as span over start..end; used when span itself
     * is still attached elsewhere, since setSpan would move it. Kinds other than style, size,
     * underline, strikethrough and link, such as pictures, are not copied.
     */
    private void setNewSpanByObject(Editable editable, int start, Object span, int end) {
        CharacterStyle characterStyle = null;
        if (span instanceof StyleSpan) {
            characterStyle = new StyleSpan(((StyleSpan) span).getStyle());
        } else if (span instanceof AbsoluteSizeSpan) {
            characterStyle = new AbsoluteSizeSpan(((AbsoluteSizeSpan) span).getSize());
        } else if (span instanceof UnderlineSpan) {
            characterStyle = new UnderlineSpan();

            editable.setSpan(characterStyle, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return;
        } else if (span instanceof StrikethroughSpan) {
            characterStyle = new StrikethroughSpan();

            editable.setSpan(characterStyle, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            return;
        } else if (span instanceof URLSpan) {
            characterStyle = new URLSpan(((URLSpan) span).getURL());
        } else {
            return;
        }

        editable.setSpan(characterStyle, start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
    }

    /**
     * Applies one style checkbox click to the focused editor. With a selection the span is added
     * or trimmed at once, recorded for undo and merged with its neighbours; without one the change
     * is queued in newSpanStyleList for the next typed text, where a pending opposite code is
     * cancelled instead of both being queued. Example: checking then unchecking bold before typing
     * leaves the queue empty.
     */
    private void toolTxtCbClick(View view) {
        if (!(Objects.requireNonNull(getView()).findFocus() instanceof EditText)) return;

        EditText editText = (EditText) getView().findFocus();

        Editable editable = editText.getEditableText();
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();

        if ((start != end) && !isEditFlag && isSetContentText) {
            isEditFlag = true;
        }

        if (view == cbPubToolTxtBold) {
            if (!((CheckBox) view).isChecked()) {
                if (end - start > 0) {
                    StyleSpan[] styleSpans = unSetStyleSpan(editable, Typeface.BOLD, start, end);

                    undoItems.add(new PublishWriteUnReItem(UNRE_UNSET_SPAN, start, end, 0, null, null, styleSpans));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    // The Integer cast selects remove(Object) over remove(int index), so the id is
                    // removed by value.
                    spanStyleList.remove((Integer) cbPubToolTxtBold.getId());
                    if (!newSpanStyleList.contains(SPAN_STYLESPAN_BOLD)) {
                        newSpanStyleList.add(UN_SPAN_STYLESPAN_BOLD);
                    } else {
                        newSpanStyleList.remove((Integer) SPAN_STYLESPAN_BOLD);
                    }
                }
            } else {
                if (end - start > 0) {
                    StyleSpan styleSpan = new StyleSpan(Typeface.BOLD);
                    editable.setSpan(styleSpan, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);

                    StyleSpan[] styleSpans = new StyleSpan[]{styleSpan};

                    undoItems.add(new PublishWriteUnReItem(UNRE_SET_SPAN, start, end, 0, null, null, styleSpans));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    spanStyleList.add((Integer) cbPubToolTxtBold.getId());
                    if (!newSpanStyleList.contains(UN_SPAN_STYLESPAN_BOLD)) {
                        newSpanStyleList.add(SPAN_STYLESPAN_BOLD);
                    } else {
                        newSpanStyleList.remove((Integer) UN_SPAN_STYLESPAN_BOLD);
                    }
                }
            }

        } else if (view == cbPubToolTxtItalic) {
            if (!((CheckBox) view).isChecked()) {
                if (end - start > 0) {
                    StyleSpan[] spanList = unSetStyleSpan(editable, Typeface.ITALIC, start, end);
                    undoItems.add(new PublishWriteUnReItem(UNRE_UNSET_SPAN, start, end, 0, null, null, spanList));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    spanStyleList.remove((Integer) cbPubToolTxtItalic.getId());
                    if (!newSpanStyleList.contains(SPAN_STYLESPAN_ITALIC)) {
                        newSpanStyleList.add(UN_SPAN_STYLESPAN_ITALIC);
                    } else {
                        newSpanStyleList.remove((Integer) SPAN_STYLESPAN_ITALIC);
                    }
                }
            } else {
                if (end - start > 0) {
                    StyleSpan styleSpan = new StyleSpan(Typeface.ITALIC);
                    editable.setSpan(styleSpan, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                    StyleSpan[] spans = new StyleSpan[]{styleSpan};
                    undoItems.add(new PublishWriteUnReItem(UNRE_SET_SPAN, start, end, 0, null, null, spans));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    spanStyleList.add((Integer) cbPubToolTxtItalic.getId());

                    if (!newSpanStyleList.contains(UN_SPAN_STYLESPAN_ITALIC)) {
                        newSpanStyleList.add(SPAN_STYLESPAN_ITALIC);
                    } else {
                        newSpanStyleList.remove((Integer) UN_SPAN_STYLESPAN_ITALIC);
                    }
                }
            }

        } else if (view == cbPubToolTxtUnderline) {
            if (!((CheckBox) view).isChecked()) {
                if (end - start > 0) {
                    UnderlineSpan[] spanList = unsetUnderlineSpan(editable, start, end);
                    undoItems.add(new PublishWriteUnReItem(UNRE_UNSET_SPAN, start, end, 0, null, null, spanList));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    spanStyleList.remove((Integer) cbPubToolTxtUnderline.getId());
                    if (!newSpanStyleList.contains(SPAN_UNDERLINESPAN)) {
                        newSpanStyleList.add(UN_SPAN_UNDERLINESPAN);
                    } else {
                        newSpanStyleList.remove((Integer) SPAN_UNDERLINESPAN);
                    }
                }
            } else {
                if (end - start > 0) {
                    UnderlineSpan underlineSpan = new UnderlineSpan();
                    editable.setSpan(underlineSpan, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                    UnderlineSpan[] spanList = new UnderlineSpan[]{underlineSpan};
                    undoItems.add(new PublishWriteUnReItem(UNRE_SET_SPAN, start, end, 0, null, null, spanList));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    spanStyleList.add((Integer) cbPubToolTxtUnderline.getId());
                    if (!newSpanStyleList.contains(UN_SPAN_UNDERLINESPAN)) {
                        newSpanStyleList.add(SPAN_UNDERLINESPAN);
                    } else {
                        newSpanStyleList.remove((Integer) UN_SPAN_UNDERLINESPAN);
                    }
                }
            }

        } else if (view == cbPubToolTxtStrikethrough) {
            if (!((CheckBox) view).isChecked()) {
                if (end - start > 0) {
                    StrikethroughSpan[] spans = unsetStrikethroughSpan(editable, start, end);
                    undoItems.add(new PublishWriteUnReItem(UNRE_UNSET_SPAN, start, end, 0, null, null, spans));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    spanStyleList.remove((Integer) cbPubToolTxtStrikethrough.getId());

                    if (!newSpanStyleList.contains(SPAN_STRIKETHROUGHSPAN)) {
                        newSpanStyleList.add(UN_SPAN_STRIKETHROUGHSPAN);
                    } else {
                        newSpanStyleList.remove((Integer) SPAN_STRIKETHROUGHSPAN);
                    }
                }
            } else {
                if (end - start > 0) {
                    StrikethroughSpan strikethroughSpan = new StrikethroughSpan();
                    editable.setSpan(strikethroughSpan, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                    StrikethroughSpan[] spans = new StrikethroughSpan[]{strikethroughSpan};
                    undoItems.add(new PublishWriteUnReItem(UNRE_SET_SPAN, start, end, 0, null, null, spans));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    spanStyleList.add((Integer) cbPubToolTxtStrikethrough.getId());

                    if (!newSpanStyleList.contains(UN_SPAN_STRIKETHROUGHSPAN)) {
                        newSpanStyleList.add(SPAN_STRIKETHROUGHSPAN);
                    } else {
                        newSpanStyleList.remove((Integer) UN_SPAN_STRIKETHROUGHSPAN);
                    }
                }
            }

        } else if (view == cbPubToolTxtA1) {
            // Size boxes act like radio buttons: clicking the checked one re-checks it and changes
            // nothing.
            if (!((CheckBox) view).isChecked()) {
                ((CheckBox) view).setChecked(true);
            } else {
                cbPubToolTxtA2.setChecked(false);
                spanStyleList.remove((Integer) cbPubToolTxtA2.getId());
                cbPubToolTxtA3.setChecked(false);
                spanStyleList.remove((Integer) cbPubToolTxtA3.getId());

                cbPubToolTxtNormal.setChecked(false);

                // With a selection an A1 span is added over it; overlapping size spans stay, and
                // getAndSetSpan reads the last one.
                if (end - start > 0) {
                    AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(dimenSizeA1);
                    editable.setSpan(absoluteSizeSpan, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                    AbsoluteSizeSpan[] spans = new AbsoluteSizeSpan[]{absoluteSizeSpan};

                    undoItems.add(new PublishWriteUnReItem(UNRE_SET_SPAN, start, end, 0, null, null, spans));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);
                } else {
                    spanStyleList.add((Integer) cbPubToolTxtA1.getId());

                    // Without a selection any pending A2 is dropped, then removal of inherited
                    // sizes and A1 are queued in that order, so the watcher strips old sizes
                    // before adding A1.
                    if (newSpanStyleList.contains(SPAN_ABSOLUTESIZESPAN_SIZE2))
                        newSpanStyleList.remove((Integer) SPAN_ABSOLUTESIZESPAN_SIZE2);

                    newSpanStyleList.add(UN_SPAN_ABSOLUTESIZESPAN_SIZE2);
                    newSpanStyleList.add(SPAN_ABSOLUTESIZESPAN_SIZE1);
                }
            }

        } else if (view == cbPubToolTxtA2) {
            if (!((CheckBox) view).isChecked()) {
                ((CheckBox) view).setChecked(true);
            } else {
                cbPubToolTxtA1.setChecked(false);
                spanStyleList.remove((Integer) cbPubToolTxtA1.getId());
                cbPubToolTxtA3.setChecked(false);
                spanStyleList.remove((Integer) cbPubToolTxtA3.getId());

                cbPubToolTxtNormal.setChecked(false);
                // A pending A1 is dropped even when a selection is styled now.
                newSpanStyleList.remove((Integer) SPAN_ABSOLUTESIZESPAN_SIZE1);

                if (end - start > 0) {
                    AbsoluteSizeSpan absoluteSizeSpan = new AbsoluteSizeSpan(dimenSizeA2);
                    editable.setSpan(absoluteSizeSpan, start, end, SpannableStringBuilder.SPAN_EXCLUSIVE_INCLUSIVE);
                    AbsoluteSizeSpan[] spans = new AbsoluteSizeSpan[]{absoluteSizeSpan};
                    undoItems.add(new PublishWriteUnReItem(UNRE_SET_SPAN, start, end, 0, null, null, spans));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);

                } else {
                    spanStyleList.add((Integer) cbPubToolTxtA2.getId());
                    if (newSpanStyleList.contains(SPAN_ABSOLUTESIZESPAN_SIZE1)) {
                        newSpanStyleList.remove((Integer) SPAN_ABSOLUTESIZESPAN_SIZE1);
                    }

                    newSpanStyleList.add(UN_SPAN_ABSOLUTESIZESPAN_SIZE1);
                    newSpanStyleList.add(SPAN_ABSOLUTESIZESPAN_SIZE2);
                }
            }

        } else if (view == cbPubToolTxtA3) {
            if (!((CheckBox) view).isChecked()) {
                ((CheckBox) view).setChecked(true);
            } else {
                cbPubToolTxtA1.setChecked(false);
                spanStyleList.remove((Integer) cbPubToolTxtA1.getId());
                cbPubToolTxtA2.setChecked(false);
                spanStyleList.remove((Integer) cbPubToolTxtA2.getId());

                cbPubToolTxtNormal.setChecked(false);

                // A3 is the body size without a span, so a selection loses its size spans.
                if (end - start > 0) {
                    AbsoluteSizeSpan[] spans = unsetAbsoluteSizeSpan(editable, start, end);
                    undoItems.add(new PublishWriteUnReItem(UNRE_UNSET_SPAN, start, end, 0, null, null, spans));
                    redoItems.clear();

                    if (start > 0) combineSpan(editable, start);
                    if (end < editable.length()) combineSpan(editable, end);

                } else {
                    // Pending sizes are dropped and both removal codes queued, so the next typed
                    // text carries no size span.
                    if (newSpanStyleList.contains(SPAN_ABSOLUTESIZESPAN_SIZE2)) {
                        newSpanStyleList.remove((Integer) SPAN_ABSOLUTESIZESPAN_SIZE2);
                    }

                    if (newSpanStyleList.contains(SPAN_ABSOLUTESIZESPAN_SIZE1)) {
                        newSpanStyleList.remove((Integer) SPAN_ABSOLUTESIZESPAN_SIZE1);
                    }

                    newSpanStyleList.add(UN_SPAN_ABSOLUTESIZESPAN_SIZE2);
                    newSpanStyleList.add(UN_SPAN_ABSOLUTESIZESPAN_SIZE1);
                }

                spanStyleList.add((Integer) cbPubToolTxtA3.getId());
                newSpanStyleList.add(SPAN_ABSOLUTESIZESPAN_SIZE3);
            }

        }

        // Normal follows the same default test as in getAndSetSpan.
        if (editText == etPublishTitle &&
                (spanStyleList.size() == 2 && cbPubToolTxtA1.isChecked() && cbPubToolTxtBold.isChecked())) {
            cbPubToolTxtNormal.setChecked(true);
        } else if (editText == etPlWriteContent && (spanStyleList.size() == 1 && cbPubToolTxtA3.isChecked())) {
            cbPubToolTxtNormal.setChecked(true);
        } else {
            cbPubToolTxtNormal.setChecked(false);
        }

        if (undoItems.size() == 0) {
            if (tvPublishToolUndo.isEnabled()) tvPublishToolUndo.setEnabled(false);
        } else {
            if (!tvPublishToolUndo.isEnabled()) tvPublishToolUndo.setEnabled(true);
        }

        if (redoItems.size() == 0) {
            if (tvPublishToolRedo.isEnabled()) tvPublishToolRedo.setEnabled(false);
        } else {
            if (!tvPublishToolRedo.isEnabled()) tvPublishToolRedo.setEnabled(true);
        }
    }

    /**
     * Removes spans of one style over start..end and re-adds their parts outside the range as new
     * spans. Example: bold 0–10 unset over 3–6 leaves bold 0–3 and 6–10. Returns null for an empty
     * range, otherwise every StyleSpan found in the range whatever its style, which callers store
     * in the undo item.
     */
    private StyleSpan[] unSetStyleSpan(Editable s, int styleValue, int start, int end) {
        if (start >= end) return null;

        StyleSpan[] spanList = s.getSpans(start, end, StyleSpan.class);
        if (spanList.length > 0) {
            List<PublishWriteFragSpanPart> partSpanList = new ArrayList<>();
            for (StyleSpan span : spanList) {
                if (span.getStyle() == styleValue) {
                    partSpanList.add(new PublishWriteFragSpanPart(s.getSpanStart(span), s.getSpanEnd(span)));
                    s.removeSpan(span);
                }
            }

            for (PublishWriteFragSpanPart span : partSpanList) {
                if (span.getSpanStart() < start) {
                    s.setSpan(new StyleSpan(styleValue), span.getSpanStart(), start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (span.getSpanEnd() > end) {
                    s.setSpan(new StyleSpan(styleValue), end, span.getSpanEnd(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }

        return spanList;
    }

    /**
     * Trims one span out of start..end. The object itself is re-attached to the part before start;
     * the part after end then gets a copy, since the object may already be in use. Example:
     * underline 0–10 trimmed over 3–6 keeps the object on 0–3 and puts a new underline on 6–10; a
     * span lying inside the range is simply removed.
     */
    private void unSetSpanById(Editable editable, int start, int end, Object targetSpan) {
        int spanStart = editable.getSpanStart(targetSpan);
        int spanEnd = editable.getSpanEnd(targetSpan);

        editable.removeSpan(targetSpan);

        if (spanStart < start) {
            if (editable.getSpanStart(targetSpan) < 0) {
                editable.setSpan(targetSpan, spanStart, start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                setNewSpanByObject(editable, spanStart, targetSpan, start);
            }
        }

        if (spanEnd > end) {
            if (editable.getSpanStart(targetSpan) < 0) {
                editable.setSpan(targetSpan, end, spanEnd, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
            } else {
                setNewSpanByObject(editable, end, targetSpan, spanEnd);
            }
        }
    }

    /**
     * Removes every size span over start..end and re-creates the parts outside the range; each
     * remnant gets the size read from the last span in the array. Returns null for an empty range,
     * otherwise the spans found.
     */
    private AbsoluteSizeSpan[] unsetAbsoluteSizeSpan(Editable editable, int start, int end) {
        if (start >= end) return null;

        AbsoluteSizeSpan[] spanList = editable.getSpans(start, end, AbsoluteSizeSpan.class);
        if (spanList.length > 0) {
            int size = spanList[spanList.length - 1].getSize();

            List<PublishWriteFragSpanPart> partSpanList = new ArrayList<>();

            for (AbsoluteSizeSpan span : spanList) {
                partSpanList.add(new PublishWriteFragSpanPart(editable.getSpanStart(span), editable.getSpanEnd(span)));

                editable.removeSpan(span);
            }

            for (PublishWriteFragSpanPart span : partSpanList) {
                if (span.getSpanStart() < start) {
                    editable.setSpan(new AbsoluteSizeSpan(size), span.getSpanStart(), start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (span.getSpanEnd() > end) {
                    editable.setSpan(new AbsoluteSizeSpan(size), end, span.getSpanEnd(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }

        return spanList;
    }

    /**
     * Underline version of the trimming: spans over the range are removed and their parts outside
     * come back as new spans. Example: underline 2–8 trimmed over 4–6 gives 2–4 and 6–8.
     */
    private UnderlineSpan[] unsetUnderlineSpan(Editable editable, int start, int end) {
        if (start >= end) return null;

        UnderlineSpan[] spanList = editable.getSpans(start, end, UnderlineSpan.class);
        if (spanList.length > 0) {
            List<PublishWriteFragSpanPart> partSpanList = new ArrayList<>();

            for (UnderlineSpan span : spanList) {
                partSpanList.add(new PublishWriteFragSpanPart(editable.getSpanStart(span), editable.getSpanEnd(span)));
                editable.removeSpan(span);
            }

            for (PublishWriteFragSpanPart span : partSpanList) {
                if (span.getSpanStart() < start) {
                    editable.setSpan(new UnderlineSpan(), span.getSpanStart(), start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (span.getSpanEnd() > end) {
                    editable.setSpan(new UnderlineSpan(), end, span.getSpanEnd(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }

        return spanList;
    }

    /**
     * Strikethrough version of the same trimming; returns null for an empty range, otherwise the
     * spans found, for undo.
     */
    private StrikethroughSpan[] unsetStrikethroughSpan(Editable editable, int start, int end) {
        if (start >= end) return null;

        StrikethroughSpan[] spanList = editable.getSpans(start, end, StrikethroughSpan.class);
        if (spanList.length > 0) {
            List<PublishWriteFragSpanPart> partSpanList = new ArrayList<>();

            for (StrikethroughSpan span : spanList) {
                partSpanList.add(new PublishWriteFragSpanPart(editable.getSpanStart(span), editable.getSpanEnd(span)));
                editable.removeSpan(span);
            }

            for (PublishWriteFragSpanPart span : partSpanList) {
                if (span.getSpanStart() < start) {
                    editable.setSpan(new StrikethroughSpan(), span.getSpanStart(), start, Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }

                if (span.getSpanEnd() > end) {
                    editable.setSpan(new StrikethroughSpan(), end, span.getSpanEnd(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                }
            }
        }

        return spanList;
    }

    /**
     * Link version of the trimming: the original URLSpan object keeps the part before start, and a
     * copy with the same URL gets the part after end; INCLUSIVE_INCLUSIVE matches combineSpan.
     * Example: link 0–10 trimmed over 4–8 gives the object on 0–4 and a copy on 8–10.
     */
    private void unsetUrlSpan(Editable editable, int start, int end) {
        if (start >= end) return;

        URLSpan[] spanList = editable.getSpans(start, end, URLSpan.class);
        if (spanList.length > 0) {
            for (URLSpan span : spanList) {
                int start1 = editable.getSpanStart(span);
                int end1 = editable.getSpanEnd(span);

                editable.removeSpan(span);

                if (start1 < start) {
                    if (editable.getSpanStart(span) < 0) {
                        editable.setSpan(span, start1, start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        editable.setSpan(new URLSpan(span.getURL()), start1, start, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }

                if (end1 > end) {
                    if (editable.getSpanStart(span) < 0) {
                        editable.setSpan(span, end, end1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    } else {
                        editable.setSpan(new URLSpan(span.getURL()), end, end1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }

    }

    /**
     * Starts CropImageActivity on the picture; the result comes back to onActivityResult under
     * request 444 and is inserted into the body.
     */
    private void myPicCrop(Uri uri) {
        Intent intent = new Intent(getContext(), CropImageActivity.class);
        intent.putExtra("IMAGEURISTR", uri.toString());
        startActivityForResult(intent, 444);
    }
}
