/*
 * Runs the bottom action bar of a content detail screen, with like and favorite checkboxes, a
 * comment entry and a share entry, all handled by onClick. Callers first push state in through the
 * setters (account, data, classify, publisher, share data, fragment manager) and then call
 * initCommonState, which fetches counts from the server and the local like and favorite flags. A
 * checkbox click toggles the box at once, and updateData then sends the change to the server.
 * Network callbacks update the views by posting OutHandler messages, which undo the toggle on
 * failure or adjust the count on success. Sharing draws an off-screen card into a PNG in the
 * external cache and sends it with ACTION_SEND.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lljjcoder.citylist.Toast.ToastUtils;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.comment.CommentBsdFrag;
import com.quaravia.xiuxiu.common.AccCommonData;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 分类显示详情的底部按钮栏
 */

public class ShowContentBBar extends ConstraintLayout implements View.OnClickListener, ListenerClass.ListenerInterface {

    /**
     * Message what codes for OutHandler; each value only has to differ from the others. The two
     * STATE codes carry a result in arg1, and the two SET codes carry the requested flag (1 add, 2
     * remove) in arg1 and the outcome (1 success, 2 failure) in arg2.
     */
    private final static int HANDLER_UPDATE_FAVORITE_STATE = 11;

    private final static int HANDLER_UPDATE_CNT = 222;
    private final static int HANDLER_SET_FAVORITE = 333;
    private final static int HANDLER_UPDATE_ZAN_STATE = 444;
    private final static int HANDLER_SET_ZAN = 555;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the view, which for an
     * inflated view is the main thread, so network callbacks can hand UI updates back through it.
     */
    private final OutHandler outHandler = new OutHandler(this);
    /**
     * Set only in the attribute-set constructor, which is the one used when the bar is inflated
     * from a layout; the report action starts its activity with it.
     */
    private Context context;
    private CheckBox cbClassifyDetailZan;
    private CheckBox cbClassifyDetailFavorate;
    private TextView tvClassifyDetailPinglu;
    private TextView tvClassifyDetailShare;
    private ConstraintLayout clClassifyBBar;
    private View vvClassifyBBar;

    /**
     * Negative ids are treated as a guest: the handler shows a guest's favorite as unchecked, and
     * initCommonState reads the local favorite flag only for positive ids.
     */
    private int mAccountID;
    private int mDataID;
    /**
     * Selects how getShareUri fills the share card: 1 shows shortened text, 2 takes an image from
     * drawableList at pos, 3 and 4 show the play flag icon, and any other value falls back to the
     * default logo image.
     */
    private int mClassifyID;
    /**
     * Read only when the classify id is 2, together with pos as the index into it.
     */
    private List<Drawable> drawableList;
    private int pos = 0;
    /**
     * Filled by queryData and shown by HANDLER_UPDATE_CNT. From then on the checkbox texts are the
     * live counts, which the SET messages adjust by one.
     */
    private int favoriteNum;
    private int zanNum;
    private int commentNum;
    private String shareTitle;
    private String shareContent;
    private Drawable shareDrawable;
    private int publisherID;
    private FragmentManager fragmentManager;
    private CommentBsdFrag commentBsdFrag;
    private BottomSheetDialog bottomSheetDialog;
    private ComponentName comp;
    private boolean isFavorite;
    /**
     * The last share card written to the cache. It is deleted before a new one is created, so this
     * field tracks at most one file at a time.
     */
    private File shareViewBmpFile = null;
    /**
     * True while the bar is registered with ListenerClass after a count query timed out. It keeps
     * repeated timeouts from registering again, and it is cleared on the next answer that is not a
     * timeout.
     */
    private boolean timeOutRefreshReg;


    public ShowContentBBar(Context context) {
        super(context);
    }

    public ShowContentBBar(Context context, AttributeSet attrs) {
        // Inflating with attachToRoot true makes the layout's views children of this
        // ConstraintLayout; every other method relies on the view fields found here.
        super(context, attrs);
        //加载相关布局
        View view = LayoutInflater.from(context).inflate(R.layout.show_content_bbar, this, true);
        cbClassifyDetailZan = view.findViewById(R.id.cbClassifyDetailZan);
        cbClassifyDetailFavorate = view.findViewById(R.id.cbClassifyDetailFavorate);
        tvClassifyDetailPinglu = view.findViewById(R.id.tvClassifyDetailPinglu);
        tvClassifyDetailShare = view.findViewById(R.id.tvClassifyDetailShare);
        clClassifyBBar = view.findViewById(R.id.clClassifyBBar);
        vvClassifyBBar = view.findViewById(R.id.vvClassifyBBar);
        this.context = context;
    }

    public ShowContentBBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * 获取分享图片的路径
     */
    private Uri getShareUri(String shareTitle, String shareContent, Drawable shareDrawable, List<Drawable> drawableList, int pos) {
        //加载分享视图
        final Drawable drawable;
        // Inflates the card detached (attachToRoot false) so it never appears in the bar. It fills
        // the card by classify id, draws it into a bitmap, writes that as a PNG into the external
        // cache dir and returns a Uri for the file, or null when there is no file.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.shared_view, this, false);
        View clShare = view.findViewById(R.id.clShare);
        TextView tvShareViewTitle = view.findViewById(R.id.tvShareViewTitle);
        TextView tvShareWriteContent = view.findViewById(R.id.tvShareWriteContent);
        TextView tvShareViewRemark = view.findViewById(R.id.tvShareViewRemark);
        ImageView ivSharePicFlag = view.findViewById(R.id.ivSharePicFlag);
        switch (mClassifyID) {
            case 3:
                ivSharePicFlag.setImageDrawable(getResources().getDrawable(R.drawable.videoplay));
                drawable = shareDrawable;
                tvShareViewRemark.setText(getContext().getResources().getString(R.string.shareAudioDesc));
                break;
            case 2:
                if (drawableList != null) {
                    // pos must be a valid index into drawableList; List.get throws
                    // IndexOutOfBoundsException otherwise.
                    drawable = drawableList.get(pos);
                } else {
                    drawable = null;
                }
                ivSharePicFlag.setVisibility(View.GONE);
                tvShareViewRemark.setText(getContext().getResources().getString(R.string.sharePicDesc));
                break;
            case 1:
                drawable = shareDrawable;
                tvShareWriteContent.setVisibility(View.VISIBLE);
                ivSharePicFlag.setVisibility(View.GONE);
                // For example, a 55-character text is cut to its first 40 characters and a
                // 12-character text is shown whole; null or empty text leaves the view as
                // inflated.
                if (shareContent != null && shareContent.length() > 0) {
                    //分享最多显示40个字
                    String shareText = shareContent.length() > 40 ? shareContent.substring(0, 40) : shareContent;
                    tvShareWriteContent.setText(shareText);
                }
                tvShareViewRemark.setText(getContext().getResources().getString(R.string.shareWriteDesc));
                break;
            case 4:
                ivSharePicFlag.setImageDrawable(getResources().getDrawable(R.drawable.videoplay));
                drawable = shareDrawable;
                tvShareViewRemark.setText(getContext().getResources().getString(R.string.shareVedioDesc));
                break;
            default:
                drawable = null;
        }
        ImageView ivShareViewPic = view.findViewById(R.id.ivShareViewPic);
        tvShareViewTitle.setText(shareTitle);
        if (drawable != null) {
            // The cast requires a BitmapDrawable; any other Drawable subclass throws
            // ClassCastException here.
            Bitmap bmp = ((BitmapDrawable) drawable).getBitmap();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            // Starting at quality 100, each pass recompresses 10 points lower while the JPEG is
            // over 20 MB and the quality is above 10. Because of the integer division, 20.9 MB
            // counts as 20 and stops the loop. The loop runs at most 9 passes and ends no lower
            // than quality 10.
            int options = 100;
            //判断如果图片大于20M,进行质量压缩
            while (baos.toByteArray().length / 1024 / 1024 > 20 && options > 10) {
                //重置baos即清空baos
                baos.reset();
                //每次都减少10
                options -= 10;
                //这里压缩options%，把压缩后的数据存放到baos中
                bmp.compress(Bitmap.CompressFormat.JPEG, options, baos);
            }
            //把压缩后 baos 重新生成新的bitmap
            Bitmap newBitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(baos.toByteArray()), null, null);
            //高大图处理
            ImageView.ScaleType scaleType;
            // Aspect ratio: a 1200x800 image gives 1.5, so the whole picture is fitted inside; a
            // square or tall image (600x900 gives 0.67) is center-cropped to fill the view.
            float flag = (float) drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
            if (flag > 1) {
                scaleType = ImageView.ScaleType.FIT_CENTER;
            } else {
                scaleType = ImageView.ScaleType.CENTER_CROP;
            }
            ivShareViewPic.setScaleType(scaleType);
            ivShareViewPic.setImageBitmap(newBitmap);
        } else {
            //设置缺省图片
            ivShareViewPic.setImageDrawable(getResources().getDrawable(R.mipmap.ic_logo_white_little));
        }

        //转换为图片
        clShare.setDrawingCacheEnabled(true);
        // The detached card never gets a layout pass of its own. Measuring with UNSPECIFIED gives
        // it its natural size, and the explicit layout call sizes it before the drawing cache is
        // read.
        clShare.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        clShare.layout(0, 0, clShare.getMeasuredWidth(), clShare.getMeasuredHeight());
        Bitmap bitmap = Bitmap.createBitmap(clShare.getDrawingCache());
        clShare.setDrawingCacheEnabled(false);

        //将图片放入外部的应用程序专用目录
        if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            //删除之前的文件
            try {
                // The new file gets a different name below, so without this delete each share
                // would leave another card in the cache.
                if (shareViewBmpFile != null && shareViewBmpFile.exists()) {
                    shareViewBmpFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The file name gets a suffix from common.getRandomString(3) and is written under
            // getExternalCacheDir.
            shareViewBmpFile = new File(getContext().getExternalCacheDir(), "简趣生活" + common.getRandomString(3) + ".png");
            try {
                // Any failure while writing is only logged; the exists check below then decides
                // whether a Uri is returned.
                if (shareViewBmpFile.exists()) {
                    shareViewBmpFile.delete();
                }
                FileOutputStream out = new FileOutputStream(shareViewBmpFile);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // No file is written in this branch, and shareViewBmpFile keeps whatever it held
            // before.
            Toast.makeText(getContext(), "没有安装SD卡", Toast.LENGTH_SHORT).show();
        }
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= 24) {
            if (shareViewBmpFile != null && shareViewBmpFile.exists()) {
                uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", shareViewBmpFile);
            }
        } else if (shareViewBmpFile != null) {
            uri = Uri.fromFile(shareViewBmpFile);
        }
        return uri;
    }

    /**
     * 检测应用是否安装，已安装时返回false
     */
    private static boolean isAppInstall(Context context, String packageName) {
        //获取packagemanager
        PackageManager packageManager = context.getPackageManager();
        //获取所有已安装程序的包信息
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
        // Linear scan of the installed package list. It returns false as soon as a package name
        // matches and true when the list is null or nothing matches, so callers read true as not
        // installed.
        if (installedPackages != null) {
            for (int i = 0; i < installedPackages.size(); i++) {
                if (packageName.equals(installedPackages.get(i).packageName)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 查询赞、收藏及评论数
     */
    private void queryData(Context context, int dataId) {
        // Posts only the data id, with no token. The callback records the three counts and posts
        // HANDLER_UPDATE_CNT so the view text is set on the handler's thread.
        Map<String, Object> map = new HashMap<>();
        map.put("dataId", dataId);
        HttpURLConnectionUtil.post(context, "/my/getDataCnt", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object obj) {
                String result = obj.toString();
                // "timeOut" is the text HttpURLConnectionUtil passes on a timeout. Inside the
                // anonymous CallBack, this.getClass() is the callback's own class; the add and the
                // remove both use that same expression, so their keys match.
                if (result.equals("timeOut")) {
                    if (!timeOutRefreshReg) {
                        ListenerClass.addAutoListener(context, this.getClass().getName(), ShowContentBBar.this);
                        timeOutRefreshReg = true;
                    }
                } else {
                    if (timeOutRefreshReg) {
                        ListenerClass.removeAutoListener(this.getClass().getName());
                        timeOutRefreshReg = false;
                    }
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        // Only status 200 updates the counts. A missing field throws
                        // JSONException, which is logged, and the counts keep their old values.
                        if (jsonObject.getInt("status") == 200) {
                            JSONObject data = jsonObject.getJSONObject("data");
                            zanNum = data.getInt("zancnt");
                            favoriteNum = data.getInt("favoritecnt");
                            commentNum = data.getInt("commentcnt");
                            outHandler.sendEmptyMessage(HANDLER_UPDATE_CNT);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 设置收藏状态
     * 1 收藏 2 取消收藏
     */
    private void setFavorite(Context context, int accountId, int dataId, int setFlag) {
        // setFlag 1 adds and 2 removes the favorite. The request carries the login token plus
        // device sign and description. Every reply except a JSON error or a setFlag other than 1
        // or 2 ends in a HANDLER_SET_FAVORITE message, with arg2 set to 1 for success or 2 for
        // failure.
        Map<String, Object> map = new HashMap<>();
        map.put("accountId", accountId);
        map.put("dataId", dataId);
        map.put("setFlag", setFlag);
        map.put("devSign", common.getDeviceSign(context));
        map.put("devDesc", common.getDevDesc());
        HttpURLConnectionUtil.post(context, "/my/setFavorite", map, UpdateAccountId.getToken(context), null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object obj) {

                String result = obj.toString();
                if ("timeOut".equals(result)) {
                    // A failure message (arg2 2) makes the handler flip the checkbox back, undoing
                    // the toggle from the click.
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_FAVORITE, setFlag, 2));
                    // Toast needs a Looper, so it is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                } else {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (setFlag == 1) {
                            // Statuses 300 and -503 mean the publisher withdrew the content, and
                            // -501 an account problem. Any other status other than 200 is a plain
                            // failure; each of these cases undoes the toggle and shows its own
                            // toast.
                            if (status == 300 || status == -503) {
                                //发布者已撤消发布
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_FAVORITE, setFlag, 2));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "抱歉，发布者已撤消发布，暂不能收藏", Toast.LENGTH_SHORT).show());
                            } else if (status == -501) {
                                //账户状态异常
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_FAVORITE, setFlag, 2));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "您的帐户状态异常，收藏失败！", Toast.LENGTH_SHORT).show());
                            } else if (status == 200) {
                                //添加收藏数据成功
                                //保存到本地
                                AccCommonData.saveAccDataToLocal(context, "FAVORITE", accountId, mDataID);
                                // The local save uses the accountId argument while setMessage uses
                                // the mAccountID field; updateData always passes mAccountID, so
                                // both refer to the same account.
                                common.setMessage(getContext(), mAccountID, publisherID, mDataID, 0, "favorite");
                                // On success the handler adds one to the shown count, and return
                                // skips any further handling.
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_FAVORITE, setFlag, 1));
                                return;
                            } else {
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_FAVORITE, setFlag, 2));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "收藏失败！", Toast.LENGTH_SHORT).show());
                            }
                        } else if (setFlag == 2) {
                            if (status == 200) {
                                //取消收藏数据成功
                                //从本地数据库删除收藏项
                                AccCommonData.removeAccDataFormLocal(context, "FAVORITE", accountId, mDataID);
                                // Removal mirrors adding: the local record is deleted first, and
                                // then the publisher is notified with "unfavorite".
                                common.setMessage(getContext(), mAccountID, publisherID, mDataID, 0, "unfavorite");
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_FAVORITE, setFlag, 1));
                                return;
                            } else {
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_FAVORITE, setFlag, 2));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "操作失败！", Toast.LENGTH_SHORT).show());
                            }
                        } else {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * A static nested class holding the bar only through a WeakReference, so queued messages do
     * not keep the view alive. Once the bar is collected, its messages are ignored.
     */
    private static class OutHandler extends Handler {

        private final WeakReference<ShowContentBBar> mTarget;

        OutHandler(ShowContentBBar bar) {
            mTarget = new WeakReference<>(bar);
        }

        @Override
        public void handleMessage(Message msg) {
            ShowContentBBar showContentBBar = mTarget.get();
            if (showContentBBar == null) {
                return;
            }
            switch (msg.what) {
                case HANDLER_UPDATE_FAVORITE_STATE:
                    if (showContentBBar == null) {
                        return;
                    }
                    // A guest always sees an unchecked favorite, whatever the local lookup
                    // returned.
                    if (showContentBBar.mAccountID < 0) {
                        //游客
                        showContentBBar.cbClassifyDetailFavorate.setChecked(false);
                        break;
                    }
                    // A result of 1 checks the box, and any other value unchecks it.
                    boolean favoriteStatus = msg.arg1 == 1;
                    showContentBBar.cbClassifyDetailFavorate.setChecked(favoriteStatus);
                    break;
                case HANDLER_UPDATE_CNT:
                    showContentBBar.cbClassifyDetailZan.setText(String.valueOf(showContentBBar.zanNum));
                    showContentBBar.cbClassifyDetailFavorate.setText(String.valueOf(showContentBBar.favoriteNum));
                    showContentBBar.tvClassifyDetailPinglu.setText(String.valueOf(showContentBBar.commentNum));
                    break;
                case HANDLER_SET_FAVORITE:
                    int setFlag = msg.arg1;
                    int result = msg.arg2;
                    // Reads the current count back from the checkbox text, so an integer must
                    // already be there (from HANDLER_UPDATE_CNT or the layout); any other text
                    // throws NumberFormatException on the handler thread.
                    int num = Integer.parseInt(showContentBBar.cbClassifyDetailFavorate.getText().toString());
                    // Failure flips the box back to its state before the click. Success changes
                    // the count by one: 7 becomes 8 after adding, 7 becomes 6 after removing, and
                    // 0 stays 0 on removal.
                    if (result == 2) {
                        //设置收藏状态失败
                        showContentBBar.cbClassifyDetailFavorate.setChecked(!showContentBBar.cbClassifyDetailFavorate.isChecked());
                    } else if (result == 1) {
                        //设置收藏状态成功
                        if (setFlag == 1) {
                            showContentBBar.cbClassifyDetailFavorate.setText(String.valueOf(num + 1));
                        } else if (setFlag == 2) {
                            if (num > 0) {
                                showContentBBar.cbClassifyDetailFavorate.setText(String.valueOf(num - 1));
                            }
                        } else {
                            break;
                        }
                    } else {
                        //未知原因
                        break;
                    }
                    break;
                case HANDLER_UPDATE_ZAN_STATE:
                    // A result of 1 checks the like box, and any other value unchecks it. Unlike
                    // favorites, there is no guest override here.
                    boolean zanStatus = msg.arg1 == 1;
                    showContentBBar.cbClassifyDetailZan.setChecked(zanStatus);
                    break;
                case HANDLER_SET_ZAN:
                    setFlag = msg.arg1;
                    result = msg.arg2;
                    // Same steps as HANDLER_SET_FAVORITE, applied to the like checkbox and its
                    // count text.
                    num = Integer.parseInt(showContentBBar.cbClassifyDetailZan.getText().toString());
                    if (result == 2) {
                        //设置赞状态失败
                        showContentBBar.cbClassifyDetailZan.setChecked(!showContentBBar.cbClassifyDetailZan.isChecked());
                    } else if (result == 1) {
                        //设置赞状态成功
                        if (setFlag == 1) {
                            showContentBBar.cbClassifyDetailZan.setText(String.valueOf(num + 1));
                        } else if (setFlag == 2) {
                            if (num > 0) {
                                showContentBBar.cbClassifyDetailZan.setText(String.valueOf(num - 1));
                            }
                        } else {
                            break;
                        }
                    } else {
                        //未知原因
                        break;
                    }
                    break;
            }
        }
    }

    /**
     * 设置赞状态
     * 1 载入赞 2 取消赞
     */
    private void setZan(Context context, int accountId, int dataId, int flag) {
        // flag 1 adds a like and 2 removes it, and no token is sent. On a timeout only a toast is
        // shown and no HANDLER_SET_ZAN is posted, so the checkbox keeps its clicked state.
        Map<String, Object> map = new HashMap<>();
        map.put("accountId", accountId);
        map.put("dataId", dataId);
        map.put("flag", flag);
        map.put("devSign", common.getDeviceSign(context));
        HttpURLConnectionUtil.post(context, "/my/setZan", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object obj) {
                String result = obj.toString();
                if ("timeOut".equals(result)) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时！", Toast.LENGTH_SHORT).show());
                } else {
                    JSONObject jsonObject;
                    try {
                        jsonObject = new JSONObject(result);
                        int status = jsonObject.getInt("status");
                        if (flag == 1) {
                            if (status == 200) {
                                //添加赞成功
                                //保存到本地
                                AccCommonData.saveAccDataToLocal(context, "ZAN", accountId, dataId);
                                // The local like record is saved even for a guest (-1); only ids
                                // above -1 notify the publisher, using the mAccountID field that
                                // updateData passed in as accountId.
                                if (accountId > -1) {
                                    common.setMessage(getContext(), mAccountID, publisherID, dataId, 0, "zan");
                                }
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_ZAN, flag, 1));
                                return;
                            } else if ((status == -1) || (status == -503)) {
                                //发布者已撤消发布
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_ZAN, flag, 2));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "抱歉，发布者已撤消发布，点赞已无效", Toast.LENGTH_SHORT).show());
                            } else if (status == -501) {
                                //账户状态异常
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_ZAN, flag, 2));
                                new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "抱歉，您的帐户状态异常，点赞已无效", Toast.LENGTH_SHORT).show());
                            } else {
                                // Other statuses send a failure message without a toast.
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_ZAN, flag, 2));
                                return;
                            }
                        } else if (flag == 2) {
                            if (status == 200) {
                                //取消赞成功
                                //从本地数据库删除赞数据
                                AccCommonData.removeAccDataFormLocal(context, "ZAN", accountId, dataId);
                                // On removal, only positive account ids notify the publisher.
                                if (accountId > 0) {
                                    common.setMessage(getContext(), accountId, publisherID, dataId, 0, "unzan");
                                }
                                //设置赞状态和界面
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_ZAN, flag, 1));
                            } else {
                                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_SET_ZAN, flag, 2));
                            }
                        } else {
                            return;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 分享功能
     */
    private void shareData(boolean isWeibo) {
        // Builds an image ACTION_SEND intent. FLAG_ACTIVITY_NEW_TASK is needed because the view's
        // context may not be an Activity. FLAG_GRANT_READ_URI_PERMISSION lets the receiving app
        // open the FileProvider content Uri.
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Uri uri = getShareUri(shareTitle, shareContent, shareDrawable, drawableList, pos);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
        // The text-and-package path targets one app by package only. Every other target needs
        // comp, which onClick sets just before calling this method.
        if (isWeibo) {
            //微博分享附带一段文本
            shareIntent.putExtra(Intent.EXTRA_TEXT, "分享");
            shareIntent.setPackage("com.sina.weibo");
        } else {
            shareIntent.setComponent(comp);
        }

        // If no activity matches the intent, nothing happens and no message is shown; otherwise
        // the intent is shown through a chooser.
        if (shareIntent.resolveActivity(getContext().getPackageManager()) != null) {
            getContext().startActivity(Intent.createChooser(shareIntent, "分享"));
        }
    }

    /**
     * 规则定义
     */
    private void updateData(String designAction, int operationId)  {
        // Turns a click into a server call. "dianzan" accepts only 1 or 2. "favorite" passes
        // operationId straight to setFavorite, which still sends the request but ignores the reply
        // when the value is not 1 or 2.
        switch (designAction) {
            case "dianzan":
                switch (operationId) {
                    case 1:
                        //设置赞状态
                        setZan(getContext(), mAccountID, mDataID, 1);
                        break;
                    case 2:
                        //取消赞状态
                        setZan(getContext(), mAccountID, mDataID, 2);
                        break;
                    default:
                        break;
                }
                break;
            case "favorite":
                //设置收藏状态
                setFavorite(getContext(), mAccountID, mDataID, operationId);
                break;
            default:
                break;
        }
    }

    /**
     * 获取点赞状态
     */
    public boolean getZanStatus() {
        // Returns the box's current state, which can include a toggle the server has not yet
        // confirmed.
        return cbClassifyDetailZan.isChecked();
    }

    public void initCommonState(Context context) {
        //初始化赞及收藏数
        queryData(context, mDataID);
        if (mAccountID > 0) {
            //查询收藏状态
            AccCommonData.getAccDataFromLocal(context, "FAVORITE", mAccountID, mDataID, this, new AccCommonData.AccComDataCallInter() {
                @Override
                public void call(int favoriteResult) {
                    // The local lookup's result goes through outHandler, so the checkbox changes
                    // on the handler's thread, where the guest override is also applied.
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLER_UPDATE_FAVORITE_STATE, favoriteResult, -1));
                }
            });
        } else {
            //游客
            cbClassifyDetailFavorate.setChecked(false);
        }
        //查询赞状态
        AccCommonData.getAccDataFromLocal(context, "ZAN", mAccountID, mDataID, this, new AccCommonData.AccComDataCallInter() {
            @Override
            public void call(int zanResult) {
                // The like lookup runs for every account, guests included.
                outHandler.sendMessage(outHandler.obtainMessage(HANDLER_UPDATE_ZAN_STATE, zanResult, -1));
            }
        });
    }

    /**
     * 通知接口
     */
    @Override
    public void listenerInterfaceCall() {

    }

    /**
     * 通知接口
     */
    @Override
    public void listenerCallSetColorMode() {

    }

    /**
     * 点击事件处理
     */
    @Override
    public void onClick(View v) {
        // One handler serves the four bar buttons and the six icons of the share sheet; the share
        // case registers those icons with this same listener.
        switch (v.getId()) {
            case R.id.cbClassifyDetailFavorate:
                //是否快速点击
                if (ButtonUtils.isFastClick(-1)) {
                    // A CheckBox toggles itself before its click listener runs, so on a fast
                    // repeat click flipping it back cancels the click without sending a request.
                    if (((CheckBox) v).isChecked()) {
                        ((CheckBox) v).setChecked(false);
                    } else {
                        ((CheckBox) v).setChecked(true);
                    }
                    return;
                }
                // A guest cannot add a favorite: a box the click just checked is unchecked again
                // and a login prompt is shown. Likes have no such check and reach setZan with the
                // guest id.
                if (mAccountID == -1) {
                    if (cbClassifyDetailFavorate.isChecked()) {
                        cbClassifyDetailFavorate.setChecked(false);
                        Toast.makeText(getContext(), "需要登录后才能收藏!", Toast.LENGTH_SHORT).show();
                    }
                    return;
                }
                // The state after the click decides the request: checked means add (1) and
                // unchecked means remove (2).
                if (cbClassifyDetailFavorate.isChecked()) {
                    updateData("favorite", 1);
                } else {
                    updateData("favorite", 2);
                }
                break;
            case R.id.cbClassifyDetailZan:
                //是否快速点击
                if (ButtonUtils.isFastClick(-1)) {
                    if (((CheckBox) v).isChecked()) {
                        ((CheckBox) v).setChecked(false);
                    } else {
                        ((CheckBox) v).setChecked(true);
                    }
                    return;
                }
                if (cbClassifyDetailZan.isChecked()) {
                    updateData("dianzan", 1);
                } else {
                    updateData("dianzan", 2);
                }
                break;
            case R.id.tvClassifyDetailShare:
                // The dialog is created once and reused, but its content is inflated fresh on each
                // tap. The bottom-sheet container is made transparent so the layout's own
                // background shows.
                if (bottomSheetDialog == null) {
                    bottomSheetDialog = new BottomSheetDialog(getContext(), R.style.BottomSheetEdit);
                }
                @SuppressLint("InflateParams") final View bottomView = View.inflate(getContext(), R.layout.show_content_bbar_share_bsd, null);
                ImageView ivShowContentBbarQQ = bottomView.findViewById(R.id.ivShowContentBbarQQ);
                ImageView ivShowContentBbarZone = bottomView.findViewById(R.id.ivShowContentBbarZone);
                ImageView ivShowContentBbarWeixin = bottomView.findViewById(R.id.ivShowContentBbarWeixin);
                ImageView ivShowContentBbarFriends = bottomView.findViewById(R.id.ivShowContentBbarFriends);
                ImageView ivShowContentBbarWeibo = bottomView.findViewById(R.id.ivShowContentBbarWeibo);
                ImageView ivShowContentBbarReport = bottomView.findViewById(R.id.ivShowContentBbarReport);
                bottomSheetDialog.setContentView(bottomView);
                @SuppressLint("RestrictedApi") Window window = bottomSheetDialog.getWindow();
                if (window != null) {
                    window.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
                }
                bottomSheetDialog.show();
                ivShowContentBbarQQ.setOnClickListener(this);
                ivShowContentBbarZone.setOnClickListener(this);
                ivShowContentBbarWeixin.setOnClickListener(this);
                ivShowContentBbarFriends.setOnClickListener(this);
                ivShowContentBbarWeibo.setOnClickListener(this);
                ivShowContentBbarReport.setOnClickListener(this);
                break;
            case R.id.tvClassifyDetailPinglu:
                // The fragment is built once, with the publisher and data ids that are set at the
                // first tap. setFragmentManager must have been called before the comment button is
                // tapped.
                if (commentBsdFrag == null) {
                    commentBsdFrag = CommentBsdFrag.newInstance(publisherID, mDataID);
                }
                commentBsdFrag.show(fragmentManager, "Diag");
                break;
            case R.id.ivShowContentBbarWeixin:
                // Each share icon dismisses the sheet, checks that the target app is installed
                // (true means it is missing), sets comp to the target's component and then calls
                // shareData, which reads comp.
                bottomSheetDialog.dismiss();
                if (isAppInstall(getContext(), "com.tencent.mm")) {
                    ToastUtils.showShortToast(getContext(), "您还没有安装微信");
                } else {
                    comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
                    shareData(false);
                }
                break;
            case R.id.ivShowContentBbarFriends:
                bottomSheetDialog.dismiss();
                if (isAppInstall(getContext(), "com.tencent.mm")) {
                    ToastUtils.showShortToast(getContext(), "您还没有安装微信");
                } else {
                    comp = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI");
                    shareData(false);
                }
                break;
            case R.id.ivShowContentBbarWeibo:
                bottomSheetDialog.dismiss();
                if (isAppInstall(getContext(), "com.sina.weibo")) {
                    ToastUtils.showShortToast(getContext(), "您还没有安装新浪微博");
                } else {
                    shareData(true);
                }
                break;
            case R.id.ivShowContentBbarQQ:
                bottomSheetDialog.dismiss();
                if (isAppInstall(getContext(), "com.tencent.mobileqq")) {
                    ToastUtils.showShortToast(getContext(), "您还没有安装QQ");
                } else {
                    comp = new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity");
                    shareData(false);
                }
                break;
            case R.id.ivShowContentBbarZone:
                bottomSheetDialog.dismiss();
                if (isAppInstall(getContext(), "com.qzone")) {
                    ToastUtils.showShortToast(getContext(), "您还没有安装QQ空间");
                } else {
                    comp = new ComponentName("com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity");
                    shareData(false);
                }
                break;
            case R.id.ivShowContentBbarReport:
                // 举报
                bottomSheetDialog.dismiss();
                // Uses the context field, which is set only by the attribute-set constructor, and
                // passes the data id, share title and account id to the report screen.
                Intent intent = new Intent(context, ShowContentReportActivity.class);
                intent.putExtra("dataId", mDataID);
                intent.putExtra("dataTitle", shareTitle);
                intent.putExtra("accountId", mAccountID);
                context.startActivity(intent);
                break;
        }
    }

    /**
     * 设置点击监听
     */
    @Override
    protected void onFinishInflate() {
        // Runs after the bar has been inflated from XML, once the constructor has found the child
        // views, so the listeners can be attached to those views.
        super.onFinishInflate();
        cbClassifyDetailZan.setOnClickListener(this);
        cbClassifyDetailFavorate.setOnClickListener(this);
        tvClassifyDetailPinglu.setOnClickListener(this);
        tvClassifyDetailShare.setOnClickListener(this);
    }

    /**
     * 通知接口
     */
    @Override
    public void listenerInterfaceCallBack() {

    }

    /**
     * 设置D/N模式
     */
    public void setColorStyle(String style) {
        // Only "DARK" changes anything; any other value keeps the layout's styling. A null style
        // throws NullPointerException.
        if (style.equals("DARK")) {
            clClassifyBBar.setBackgroundResource(R.color.colorWhiteTrans);
            vvClassifyBBar.setBackgroundResource(R.color.colorDarkHalfTrans);
            cbClassifyDetailZan.setButtonDrawable(R.drawable.ic_zan_b_selector);
            cbClassifyDetailZan.setTextColor(Color.GRAY);
            cbClassifyDetailFavorate.setButtonDrawable(R.drawable.ic_favorite_selector);
            cbClassifyDetailFavorate.setTextColor(Color.GRAY);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_comment_unselected_b);
            tvClassifyDetailPinglu.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            tvClassifyDetailPinglu.setTextColor(Color.GRAY);
            drawable = getResources().getDrawable(R.drawable.ic_share_unselected_b);
            tvClassifyDetailShare.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            tvClassifyDetailShare.setTextColor(Color.GRAY);
        }
    }

    /**
     * 设置点赞使能
     */
    public void setZanEnable(boolean enable) {
        cbClassifyDetailZan.setEnabled(enable);
    }

    /**
     * 设置收藏使能
     */
    public void setFavoriteEnable(boolean enable) {
        cbClassifyDetailFavorate.setEnabled(enable);
    }

    /**
     * 设置评论使能
     */
    public void setCommentEnable(boolean enable) {
        tvClassifyDetailPinglu.setEnabled(enable);
    }

    /**
     * 设置分享使能
     */
    public void setShareEnable(boolean enable) {
        tvClassifyDetailShare.setEnabled(enable);
    }

    /**
     * Read by initCommonState, every request and the guest checks in onClick and OutHandler.
     */
    public void setmAccountID(int mAccountID) {
        this.mAccountID = mAccountID;
    }

    /**
     * Read only by getShareUri.
     */
    public void setmClassifyID(int mClassifyID) {
        this.mClassifyID = mClassifyID;
    }

    public void setDrawableList(List<Drawable> drawableList) {
        this.drawableList = drawableList;
    }

    /**
     * Sets all three share values together; setShareTitle below replaces only the title.
     */
    public void setShareData(String shareTitle, String shareContent, Drawable shareDrawable) {
        this.shareTitle = shareTitle;
        this.shareContent = shareContent;
        this.shareDrawable = shareDrawable;
    }

    /**
     * Index into drawableList, used only when the classify id is 2.
     */
    public void setPos(int pos) {
        this.pos = pos;
    }

    /**
     * Passed to the comment fragment and to every like and favorite notification.
     */
    public void setPublisherID(int publisherID) {
        this.publisherID = publisherID;
    }

    /**
     * Needed before the comment button is tapped, since the fragment is shown with it.
     */
    public void setFragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
    }

    public void setShareTitle(String shareTitle) {
        this.shareTitle = shareTitle;
    }

    /**
     * Read by initCommonState, the like and favorite requests, the comment fragment and the report
     * screen.
     */
    public void setmDataID(int mDataID) {
        this.mDataID = mDataID;
    }
}
