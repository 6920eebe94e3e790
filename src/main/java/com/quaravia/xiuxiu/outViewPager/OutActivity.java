/*
 * Hosts the main screen in one of three layouts, chosen by the "presentStyle" intent extra: a
 * pager of four classify pages with tabs, a pager with a main page followed by four classify
 * pages, or a single frame where a main fragment swaps in classify fragments on a back stack.
 * onCreate checks the app's own signing digest, reads the stored account id, builds the chosen
 * layout, applies the color mode and asks the server for the latest version. Toolbar buttons,
 * fragment callbacks and list taps start login, personal space, search, setup and detail screens
 * under request codes that onActivityResult routes back, mostly re-reading the account id. The
 * version dialog downloads a package, relays progress through OutHandler, and installs it only
 * when its signers match the installed app.
 */
package com.quaravia.xiuxiu.outViewPager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.bumptech.glide.request.transition.Transition;
import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.ShowContentAudioActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentPicActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentVideoActivity;
import com.quaravia.xiuxiu.classifyActivity.ShowContentWriteActivity;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyFragment;
import com.quaravia.xiuxiu.classifyActivity.SubClassifyRvHolder;
import com.quaravia.xiuxiu.common.AccCommonData;
import com.quaravia.xiuxiu.common.ButtonUtils;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.SaveContent;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;
import com.quaravia.xiuxiu.login.LoginActivity;
import com.quaravia.xiuxiu.mainFragment.MainLoopPagerFrg;
import com.quaravia.xiuxiu.my.MyActivity;
import com.quaravia.xiuxiu.my.MySetupActivity;
import com.quaravia.xiuxiu.searchView.Search2Activity;
import com.quaravia.xiuxiu.toolbar.AniToolBar;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class OutActivity extends ContainerActivity implements
        MainLoopPagerFrg.OnMainLoopPagerFrgClickListener,
        SubClassifyFragment.OnListFragmentInteractionListener,
        MainFragment.OnHolderInteractionListener,
        ListenerClass.ListenerInterface {


    /**
     * Replaced by showContent on every detail launch and told the outcome in the
     * REQUEST_CODE_DETAIL branch of onActivityResult; it is null when the tap came from the
     * banner, so nothing is notified then.
     */
    private SubClassifyFragment.AtyCallBackAdapterInterface callBackAdapterInterface;

    /**
     * Pager used by the single and scroll layouts; in the multi layout it is hidden and only its
     * sub-scroll flag is set, so any code that reads its current item reads a page that is not
     * shown.
     */
    private OutViewPager mViewPager;

    /**
     * Built only in the single and scroll branches of onCreate; enterSinglePageMode attaches the
     * same instance again after resizing the pager.
     */
    private OutSectionsPagerAdapter mSectionsPagerAdapter;

    private RelativeLayout rlOut;

    /**
     * Main fragment placed in flOut for the multi layout; listenerCallSetColorMode writes the new
     * color mode into its arguments.
     */
    private Fragment main01;

    private AniToolBar aniToolBar;

    /**
     * Re-read from UpdateAccountId after each login, personal-space, search or detail result; when
     * it equals noLoginAccountId the toolbar "me" button and entry 5 open login instead of
     * personal space.
     */
    private int accountId;

    /**
     * Resource value that marks the logged-out state; it is only compared with accountId, never
     * stored.
     */
    private int noLoginAccountId;

    /**
     * Request codes that onActivityResult switches on; a successful login result chains straight
     * into personal space, under REQUEST_CODE_MY here and REQUEST_CODE_MY_ANI_TOOL for the toolbar
     * variant.
     */
    private static final int REQUEST_CODE_LOGIN = 1;

    private static final int REQUEST_CODE_MY = 2;

    private static final int REQUEST_CODE_DETAIL = 111;

    /**
     * Toolbar variants of the login and personal-space codes; their results also refresh the
     * toolbar's person picture, which the plain codes do not.
     */
    private static final int REQUEST_CODE_LOGIN_ANI_TOOL = 11;

    private static final int REQUEST_CODE_MY_ANI_TOOL = 22;

    private static final int REQUEST_CODE_SEARCH = 333;


    private static final int REQUEST_CODE_SETUP = 4;

    /**
     * Result of the unknown-sources settings screen; whatever the user chose, the install is
     * retried with the permission check skipped.
     */
    private final int REQUEST_CODE_GET_INSTALL_PERMISSION = 8888;

    /**
     * OutHandler message kinds: progress carries the download value in arg1 for the progress bar,
     * completion hides the bar and starts the install.
     */
    private static final int HANDLE_DOWNFILE_PROGRESS = 9999;

    private static final int HANDLE_DOWNFILE_COMPLETE = 10000;

    /**
     * Views of the version dialog, assigned the first time showVersionDiag builds it and read
     * later by downloadAPK and OutHandler.
     */
    private ProgressBar proBar;

    private TextView tvDownload;

    private TextView tvMark;

    /**
     * Created in onCreate on the main thread, so its messages are handled on the main looper.
     */
    private OutHandler outHandler;

    /**
     * Built once by showVersionDiag and reused; later calls only rebind the download button and
     * show it again.
     */
    private AlertDialog versionDialog;

    private String[] tabTitle;


    /**
     * Values of presentStyle; SINGLESHEET and SCROLLSHEET are also passed to
     * OutSectionsPagerAdapter to pick its page count rule.
     */
    private static final int SINGLESHEET = 0;

    private static final int MULTISHEET = 1;

    private static final int SCROLLSHEET = 2;

    /**
     * Stays SCROLLSHEET when the launching intent has no "presentStyle" extra.
     */
    private int presentStyle = SCROLLSHEET;

    /**
     * 0, 1 and 2 are handled by setPresentColorMode; any other value leaves the colors untouched.
     */
    private int presentColorMode;

    private TabLayout vvTabOut;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every branch except setup and install ignores results other than RESULT_OK (detail also
        // accepts RESULT_CANCELED), so backing out of a screen keeps the previous account id.
        switch (requestCode) {
            case REQUEST_CODE_LOGIN:
                if (resultCode != RESULT_OK) {
                    break;
                }
                // Login succeeded, so the new id is read before opening personal space; that
                // screen's own result comes back as REQUEST_CODE_MY.
                accountId = UpdateAccountId.readAccountId(this);//读取当前登录用户数据
                Intent intent2 = new Intent(OutActivity.this, MyActivity.class);
                intent2.putExtra("ISTOMYSPACE", true);
                intent2.putExtra("presentColorMode",presentColorMode);
                startActivityForResult(intent2, REQUEST_CODE_MY);
                break;
            case REQUEST_CODE_MY:
                if (resultCode != RESULT_OK) {
                    break;
                }
                accountId = UpdateAccountId.readAccountId(this);
                break;
            // The search screen can change login state, so the id and the toolbar person picture
            // are both refreshed.
            case REQUEST_CODE_SEARCH:
                if (resultCode != RESULT_OK) {
                    break;
                }
                accountId = UpdateAccountId.readAccountId(this);
                //更新用户AniToolBar中的“我”图片
                setAniToolBarLoginPic();
                break;
            // Same chain as REQUEST_CODE_LOGIN, but the toolbar picture is updated first and the
            // personal-space result returns as REQUEST_CODE_MY_ANI_TOOL.
            case REQUEST_CODE_LOGIN_ANI_TOOL:
                if (resultCode != RESULT_OK) {
                    break;
                }
                accountId = UpdateAccountId.readAccountId(this);
                setAniToolBarLoginPic();
                Intent intent1 = new Intent(OutActivity.this, MyActivity.class);
                intent1.putExtra("ISTOMYSPACE", true);
                intent1.putExtra("presentColorMode",presentColorMode);
                startActivityForResult(intent1, REQUEST_CODE_MY_ANI_TOOL);
                break;
            case REQUEST_CODE_MY_ANI_TOOL://AniToolBar中的“我”图片按钮
                if (resultCode != RESULT_OK) {
                    break;
                }
                accountId = UpdateAccountId.readAccountId(this);
                setAniToolBarLoginPic();
                break;
            case REQUEST_CODE_DETAIL:
                // A detail screen returning OK with timeOut = true is ignored. OK tells the
                // adapter callback 0, and canceled tells it 1. Any other result code leaves
                // the account id unchanged.
                if (resultCode == RESULT_OK){
                    if(intent != null && intent.getBooleanExtra("timeOut",false))
                        break;
                    if (callBackAdapterInterface != null) {
                        callBackAdapterInterface.onAtyCallBackAdapter(0);
                    }
                }else if (resultCode == RESULT_CANCELED){
                    if (callBackAdapterInterface != null) {
                        callBackAdapterInterface.onAtyCallBackAdapter(1);
                    }
                }else
                    break;
                // Reached only for OK without timeOut or for canceled, after the adapter callback
                // has been told.
                accountId = UpdateAccountId.readAccountId(this);
                break;
            // Setup returning OK closes this activity; any other result keeps it open.
            case  REQUEST_CODE_SETUP:
                if(resultCode == RESULT_OK){
                    finish();
                }
                break;
            // Passing true stops installAPK from opening the settings screen again, so a user who
            // denied the permission is not sent back there in a loop.
            case REQUEST_CODE_GET_INSTALL_PERMISSION:
                installAPK(this, apkFile, true);
                break;
            default:
                break;
        }
    }

    @Override
    public void listenerInterfaceCall() {

    }

    /**
     * Only called from the API 26 branch of installAPK; its result arrives as
     * REQUEST_CODE_GET_INSTALL_PERMISSION.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        startActivityForResult(intent, REQUEST_CODE_GET_INSTALL_PERMISSION);
    }

    /**
     * Returns true only when the archive parses, declares this app's package name and has a signer
     * array equal, element by element and in order, to the installed app's non-empty signer array;
     * a missing package or unreadable archive gives false.
     */
    private boolean isSignedLikeInstalledApp(Context context, File file) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archiveInfo == null || archiveInfo.signatures == null
                    || !context.getPackageName().equals(archiveInfo.packageName)) {
                return false;
            }
            // Arrays.equals compares each Signature with equals, which compares the encoded
            // certificate bytes, so a package signed with any other key is refused.
            Signature[] installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            return installed != null && installed.length > 0 && Arrays.equals(installed, archiveInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing when the file is missing or its signers differ from the installed app;
     * otherwise builds a view intent for the package and hands it to the system installer.
     */
    private void installAPK(Context context, File apkFile, boolean isCheckedContinue) {
        if (!apkFile.exists()) {
            return;
        }
        if (!isSignedLikeInstalledApp(context, apkFile)) {
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // From API 24 a plain file URI cannot be handed to another app, so a FileProvider
            // content URI is used with a read grant; the authority "<package>.fileprovider" must
            // match the provider declared for this app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apkFile);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");

                //如果SDK版本>=26，判断是否具有对应权限（8.0新权限）
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //android8.0以上 检查是否有安装权限，如果没有申请安装权限
                    boolean hasInstallPermission = context.getPackageManager().canRequestPackageInstalls();
                    // Without the install permission the first attempt opens settings and stops;
                    // the retry from onActivityResult passes true and goes on, leaving the
                    // installer to handle a still-missing permission.
                    if (!hasInstallPermission && !isCheckedContinue) {
                        startInstallPermissionSettingActivity();
                        return;
                    }
                }
            } else {
                // Before API 24 the raw file URI is used and a new-task flag is set.
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            // The installer is only started when some activity resolves the intent; otherwise the
            // call ends silently.
            if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                context.startActivity(intent);
            }

        } catch (Throwable e) {
            // Any failure, such as FileProvider rejecting a path outside its configured roots, is
            // only logged.
            e.printStackTrace();
        }
    }

    /**
     * Posts an empty body to "/user/getLastVersion"; the callback gets either the string "timeOut"
     * or a JSON reply whose data holds "version" and "mustupdate".
     */
    private void getLastVersion() {
        Map<String, Object> map = new HashMap<>();
        HttpURLConnectionUtil.post(this, "/user/getLastVersion", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(final Object result) {
                // A timeout shows a toast and nothing else, so no dialog appears and the check is
                // not retried.
                if (result.equals("timeOut")){
                    // Toast needs a Looper, so it is posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(OutActivity.this, "连接超时，请检查网络！", Toast.LENGTH_SHORT).show());
                    return;
                }
                try {
                    // A reply whose status is not 200, or whose version is empty, ends the check
                    // with no dialog.
                    JSONObject jsonObject = new JSONObject(result.toString());
                    if (jsonObject.getInt("status") == 200) {
                        JSONObject data = jsonObject.getJSONObject("data");
                        final String version = data.getString("version");
                        final int mustupdate = data.getInt("mustupdate");
                        if (!TextUtils.isEmpty(version)) {
                            // The version travels in Message.obj to a handler on the main looper,
                            // so the dialog is built on the main thread whichever thread delivered
                            // the reply.
                            Message m = new Message();
                            m.obj =  version;
                            new Handler(Looper.getMainLooper(), new Handler.Callback() {
                                @Override
                                public boolean handleMessage(@NonNull Message msg) {
                                    //与当前版本比较
                                    if (!msg.obj.toString().equals("V1.0.01")) {
                                        // "versionShowed" is saved when the user dismisses an
                                        // optional update, so that version stops prompting.
                                        String versionShowed = SaveContent.read(OutActivity.this,"versionShowed");
                                        // Example: server "V1.0.02" with mustupdate 0 and
                                        // versionShowed "V1.0.02" shows nothing; with mustupdate 1
                                        // the dialog appears on every launch regardless of what
                                        // was saved.
                                        if (mustupdate == 1 || versionShowed == null || !versionShowed.equals(msg.obj.toString()))
                                            showVersionDiag(OutActivity.this, "V1.0.01", msg.obj.toString(),mustupdate);
                                    }
                                    return false;
                                }
                            }).sendMessage(m);
                        }
                    }
                } catch (JSONException e) {
                    // A reply missing any of the keys, or not JSON at all, throws here and only
                    // gets logged.
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Set by downloadAPK and read by installAPK, both when the download completes and when the
     * permission screen returns.
     */
    private File apkFile;

    /**
     * Holds the activity weakly so queued download messages do not keep a closed activity in
     * memory.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<OutActivity> mTarget;

        OutHandler(OutActivity activity) {
            mTarget = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            OutActivity activity = mTarget.get();
            switch (msg.what) {
                // arg1 is the value onProgress received, passed straight to setProgress.
                case HANDLE_DOWNFILE_PROGRESS:
                    activity.proBar.setProgress(msg.arg1);
                    break;
                // The first install attempt passes false, so on API 26+ without permission it
                // opens settings before the button is re-enabled.
                case HANDLE_DOWNFILE_COMPLETE:
                    activity.proBar.setVisibility(View.INVISIBLE);
                    activity.installAPK(activity, activity.apkFile,false);
                    activity.tvDownload.setEnabled(true);
                    activity.tvDownload.setText("下载完成");
                    break;
            }
        }
    }

    /**
     * Disables the download button, recreates an empty "app-release.apk" in the external cache
     * directory, then streams the package into it; progress and completion come back through
     * outHandler.
     */
    private void downloadAPK(final String apkUrlStr) {
        tvDownload.setEnabled(false);
        tvDownload.setText("正在下载");
        proBar.setVisibility(View.VISIBLE);
        proBar.setVisibility(View.VISIBLE);
        // With external storage not mounted the button is re-enabled with a failure label and no
        // request is made.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            apkFile = new File(getExternalCacheDir(), "app-release.apk");
            try {
                // Deleting and recreating the file ensures a leftover from an earlier download is
                // not installed; a failure here is only logged and the download still starts.
                if (apkFile.exists())
                    apkFile.delete();
                apkFile.createNewFile();

            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tvDownload.setEnabled(true);
            tvDownload.setText("下载失败");
            Toast.makeText(OutActivity.this, "没有安装SD卡", Toast.LENGTH_SHORT).show();
            return;
        }

        HttpURLConnectionUtil.getDownloadFile(OutActivity.this, apkUrlStr, apkFile, new HttpURLConnectionUtil.CallBackProgress() {
            @Override
            public void onProgress(int p) {
                // Values of zero or below are dropped, so the bar only moves once data arrives.
                if (p > 0)
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLE_DOWNFILE_PROGRESS, p, -1));
            }

            @Override
            public void onRequestComplete(final Object result) {
                // Completion is recognised only by the exact string "sucess", which must match
                // what HttpURLConnectionUtil reports; anything else shows a failure toast and
                // leaves the button disabled.
                if (result.toString().equals("sucess"))
                    outHandler.sendEmptyMessage(HANDLE_DOWNFILE_COMPLETE);
                else {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(OutActivity.this, "下载失败！", Toast.LENGTH_SHORT).show());
                }
            }
        });
    }

    /**
     * Start page of the pager, computed as count/2 rounded down to a multiple of the fragment
     * count; with 5 fragments that is 2 - 2 % 5 = 0, and with 4 it is 2 - 2 % 4 = 0, so it is page
     * 0 in both layouts. Back presses and onHolerInteraction use it as the home page.
     */
    private int index;

    /**
     * Concatenates the character form of every signer of the installed app, hashes it with
     * common.md5Encrypt and returns true only when that equals the fixed hex digest; a lookup
     * failure returns false.
     */
    private boolean getSingInfo(@NonNull Context context) {
        String defSign = "25ebdcfb22cdbda1604b36c727d7ae04";
        Signature[] signatures;

        try {
            // From API 28 signers come from SigningInfo.getApkContentsSigners; older releases use
            // the GET_SIGNATURES array.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                @SuppressLint("WrongConstant") SigningInfo signingInfo = context.getPackageManager().
                        getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES).signingInfo;
                signatures = signingInfo.getApkContentsSigners();
            } else {
                signatures = context.getPackageManager().
                        getPackageInfo(context.getPackageName(),PackageManager.GET_SIGNATURES).signatures;
            }

            StringBuilder builder = new StringBuilder();
            for (Signature signature : signatures) {
                builder.append(signature.toCharsString());
            }
            String signInfo = common.md5Encrypt(builder.toString()) ;

            // The comparison is case-sensitive, so md5Encrypt must produce lowercase hex for a
            // match.
            return defSign.equals(signInfo);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Order matters: the signature check runs first, the account and device are recorded, views
     * are found, initWindow runs before the layout branch, and the color mode and version check
     * come last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.out_activity);

        // On a digest mismatch a decoded message is toasted, on API 26+ only because
        // java.util.Base64 needs it, and the activity is finished.
        if(!getSingInfo(this)){
            //签名信息不对
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Toast.makeText(this, new String(Base64.getMimeDecoder().decode("6L2v5Lu26KKr56+h5pS577yM6K+35LuO5q2j6KeE6YCU5b6E5LiL6L2977yB")
                        ,StandardCharsets.UTF_8), Toast.LENGTH_SHORT).show();
            }
            finish();
        }

        Intent it = getIntent();
        // Intent extras decide the layout and color mode for the whole life of this activity.
        presentStyle = it.getIntExtra("presentStyle",SCROLLSHEET);
        presentColorMode = it.getIntExtra("presentColorMode", 0);
        accountId = UpdateAccountId.readAccountId(this);//读取本地登录用户数据
        // Only a positive id triggers AccCommonData.clearAccLocData for that account.
        if (accountId > 0)
            AccCommonData.clearAccLocData(this,accountId);

        // Resource value representing the logged-out user, compared with accountId in the toolbar
        // and entry handlers.
        noLoginAccountId = this.getResources().getInteger(R.integer.nologin_accountid);

        // Fire-and-forget report of the device sign; its reply is ignored.
        recordDevConnect(this,common.getDeviceSign(this));

        //获取标题名文字
        tabTitle = getResources().getStringArray(R.array.classifyArray);

        // Views must be found before initWindow and the layout branch, both of which use them.
        mViewPager = findViewById(R.id.containerVp);
        rlOut = findViewById(R.id.rlOut);
        vvTabOut = findViewById(R.id.vvTabOut);
        aniToolBar = findViewById(R.id.aniToolBar);
        TextView tvBack = findViewById(R.id.tvBackButton);

        // Must exist before any download can post progress to it.
        outHandler = new OutHandler(this);

        // Needs presentStyle and aniToolBar already set, since it picks the toolbar mode and
        // margins from them.
        initWindow();

        // Multi layout: the pager is hidden and the main fragment fills flOut with fade
        // animations; no pager adapter or fragments list is built.
        if(presentStyle == MULTISHEET){
            mViewPager.setVisibility(View.GONE);
            (findViewById(R.id.flOut)).setVisibility(View.VISIBLE);
            mViewPager.setSubPriorScroll(true);
            rlOut.setPadding(0,0,0,0);
            vvTabOut.setVisibility(View.GONE);
            // main01 is null on a fresh onCreate, so a new main fragment is always made here.
            if(main01 == null)
                main01 = MainFragment.newInstance(1,presentColorMode, presentStyle);
            getSupportFragmentManager().beginTransaction().
                    setCustomAnimations(R.anim.frag_alpha_in,R.anim.frag_alpha_out,
                            R.anim.frag_alpha_in,R.anim.frag_alpha_out).
                    replace(R.id.flOut, main01).commit();
            tvBack.setVisibility(View.VISIBLE);

        }else if(presentStyle != SCROLLSHEET){
            mViewPager.setSubPriorScroll(true);

            if(vvTabOut.getVisibility() != View.VISIBLE)
                vvTabOut.setVisibility(View.VISIBLE);
            rlOut.setPadding(0,0,0,0);
            //获取标题名文字
            String[] ss = Arrays.copyOf(tabTitle, tabTitle.length);
            tvBack.setVisibility(View.GONE);
            // Four classify fragments with classify ids 1 to 4, each titled from the matching tab
            // title.
            fragments = new ArrayList<>();
            Fragment classify01 = ClassifyFragment.newInstance(1,ss[0],presentStyle,presentColorMode);
            Fragment classify02 = ClassifyFragment.newInstance(2,ss[1],presentStyle,presentColorMode);
            Fragment classify03 = ClassifyFragment.newInstance(3,ss[2],presentStyle,presentColorMode);
            Fragment classify04 = ClassifyFragment.newInstance(4,ss[3],presentStyle,presentColorMode);

            fragments.add(classify01);
            fragments.add(classify02);
            fragments.add(classify03);
            fragments.add(classify04);

            // SINGLESHEET makes getCount return the list size, so the pager has exactly four
            // pages.
            mSectionsPagerAdapter = new OutSectionsPagerAdapter(getSupportFragmentManager(),fragments,tabTitle, SINGLESHEET);

            // With four pages this gives index 0, the first classify page.
            index = mSectionsPagerAdapter.getCount() / 2;
            int k = index % mSectionsPagerAdapter.fragments.size();
            index = index - k;
            mViewPager.setAdapter(mSectionsPagerAdapter);
            // Tab taps move the pager without animation; the position check avoids re-setting the
            // page when the pager itself selected the tab.
            if(presentStyle == SINGLESHEET)
            vvTabOut.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                @Override
                public void onTabSelected(TabLayout.Tab tab) {
                    // Tab positions line up with pager pages because both hold the four classify
                    // pages in the same order.
                    int position = tab.getPosition();
                    if (mViewPager.getCurrentItem() != position) {
                        if(presentStyle == SINGLESHEET)
                            mViewPager.setCurrentItem(tab.getPosition(),false);
                    }

                }

                @Override
                public void onTabUnselected(TabLayout.Tab tab) {

                }

                @Override
                public void onTabReselected(TabLayout.Tab tab) {

                }
            });

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {//position 0开始
                    if(presentStyle == SINGLESHEET) {
                        TabLayout.Tab tab = vvTabOut.getTabAt(position);
                        if (tab != null) {
                            tab.select();//设置到视图
                        }
                    }

                    // In this branch only a non-single style would reach this; color mode 1 on any
                    // page but the first passes true to setStatusBarTextColor.
                    if (presentStyle != SINGLESHEET){
                        if( presentColorMode == 1 && position != 0) {
                            common.setStatusBarTextColor(OutActivity.this,true);
                        }else
                            common.setStatusBarTextColor(OutActivity.this,false);
                    }
                }
            });
            // Jumps to the start page without animation once the listeners are attached, so the
            // tab and status bar follow the first selection.
            mViewPager.setCurrentItem(index,false);

            // A single tap on the pager calls enterSinglePageMode, which acts only while
            // transfromMode is true.
            mViewPager.setOnViewPagerTouchEventListener(new OutViewPager.OnViewPagerTouchEvent() {
                @Override
                public void onSingleClick() {
                    enterSinglePageMode();
                }
            });

        }else if(presentStyle == SCROLLSHEET){
            // Scroll layout: the tab row is hidden and a main page is placed ahead of the four
            // classify pages.
            mViewPager.setSubPriorScroll(true);

            vvTabOut.setVisibility(View.GONE);
            //获取标题名文字
            String[] ss = Arrays.copyOf(tabTitle, tabTitle.length);
            tvBack.setVisibility(View.GONE);
            fragments = new ArrayList<>();
            // Page 0 is the main fragment, so pager page p shows classify id p for p from 1 to 4.
            Fragment main00 = MainFragment.newInstance(1,presentColorMode, presentStyle);
            Fragment classify01 = ClassifyFragment.newInstance(1,ss[0],presentStyle,presentColorMode);
            Fragment classify02 = ClassifyFragment.newInstance(2,ss[1],presentStyle,presentColorMode);
            Fragment classify03 = ClassifyFragment.newInstance(3,ss[2],presentStyle,presentColorMode);
            Fragment classify04 = ClassifyFragment.newInstance(4,ss[3],presentStyle,presentColorMode);

            fragments.add(main00);
            fragments.add(classify01);
            fragments.add(classify02);
            fragments.add(classify03);
            fragments.add(classify04);

            // SCROLLSHEET makes getCount return the list size, so the pager has five pages.
            mSectionsPagerAdapter = new OutSectionsPagerAdapter(getSupportFragmentManager(),fragments,tabTitle, SCROLLSHEET);

            // With five pages, 5 / 2 = 2 and 2 - 2 % 5 = 0, so the start page is the main page.
            index = mSectionsPagerAdapter.getCount() / 2;
            int k = index % mSectionsPagerAdapter.fragments.size();
            index = index - k;
            mViewPager.setAdapter(mSectionsPagerAdapter);
            if(presentStyle == SINGLESHEET)
                vvTabOut.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
                    @Override
                    public void onTabSelected(TabLayout.Tab tab) {
                        int position = tab.getPosition();
                        if (mViewPager.getCurrentItem() != position) {
                            if(presentStyle == SINGLESHEET)
                                mViewPager.setCurrentItem(tab.getPosition(),false);
                        }

                    }

                    @Override
                    public void onTabUnselected(TabLayout.Tab tab) {

                    }

                    @Override
                    public void onTabReselected(TabLayout.Tab tab) {

                    }
                });

            mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int i, float v, int i1) {

                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }

                @Override
                public void onPageSelected(int position) {//position 0开始
                    if(presentStyle == SINGLESHEET) {
                        TabLayout.Tab tab = vvTabOut.getTabAt(position);
                        if (tab != null) {
                            tab.select();//设置到视图
                        }
                    }

                    // Color mode 1 passes true everywhere except the main page at position 0,
                    // which passes false.
                    if (presentStyle != SINGLESHEET) {
                        if (presentColorMode == 1 && position != 0) {
                            common.setStatusBarTextColor(OutActivity.this,true);
                        } else
                            common.setStatusBarTextColor(OutActivity.this,false);
                    }
                }
            });
            // Starts on the main page without animation.
            mViewPager.setCurrentItem(index,false);

            mViewPager.setOnViewPagerTouchEventListener(new OutViewPager.OnViewPagerTouchEvent() {
                @Override
                public void onSingleClick() {
                    enterSinglePageMode();
                }
            });

        }

        // Applied after the pager exists, since color mode 1 reads its current item.
        setPresentColorMode(presentColorMode);

        // The toolbar is shown in every layout.
        aniToolBar.setVisibility(View.VISIBLE);
        //注册监听
        ListenerClass.addColorModeListener(this);

        // The server version check runs last, once the layout is in place for the dialog.
        getLastVersion();
    }

    /**
     * Unregisters the listener added in onCreate so color-mode changes stop reaching a destroyed
     * activity.
     */
    @Override
    protected void onDestroy() {
        ListenerClass.removeColorModeListener(this);
        super.onDestroy();
    }

    /**
     * Posts the device sign to "/user/devConnect" with an empty callback, so failures are not
     * noticed.
     */
    private void recordDevConnect(Context context, String sign) {
        Map<String,Object> map = new HashMap<>();
        map.put("devSign", sign);
        HttpURLConnectionUtil.post(context, "/user/devConnect", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {

            }
        });
    }

    /**
     * Places the toolbar and back text below the status bar and wires the toolbar's four buttons
     * to navigation.
     */
    private void initWindow(){
        int statusBarHeight;
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) aniToolBar.getLayoutParams();
        // The single layout takes its height from common.getStatusBarHeight and uses the "single"
        // toolbar mode; the others use ContainerActivity's height and the "multi" mode.
        if(presentStyle == SINGLESHEET){
            statusBarHeight = common.getStatusBarHeight(this);
            aniToolBar.setMode("single");
        }else{
            statusBarHeight = ContainerActivity.getStatusBarHeight(this);
            aniToolBar.setMode("multi");
        }
        // Margins are in pixels: 20 on the left and the status bar height on top.
        param.setMargins(20,statusBarHeight,0,0);//(marginLeft, marginTop, marginRight, marginBottom)单位是像素
        aniToolBar.setLayoutParams(param);

        aniToolBar.setOnAniToolBarClickListener(new AniToolBar.OnAniToolBarClickListener() {
            @Override
            public void OnAniToolBarClick(int buttonIndex) {
                switch (buttonIndex){
                    case 1://返回回上一级
                        // Scroll jumps back to the main page; the single layout has no back action
                        // here.
                        if (presentStyle == SCROLLSHEET) {
                            mViewPager.setCurrentItem(0, false);
                        }else if(presentStyle == MULTISHEET){
                            // In the multi layout the back action only pops when a classify
                            // fragment is stacked, so it never reaches the exit prompt.
                            int backCnt = getSupportFragmentManager().getBackStackEntryCount();
                            if (backCnt > 0){
                                onBackPressed();
                            }
                        }
                        break;
                    case 2://搜索
                        Intent intent = new Intent(OutActivity.this, Search2Activity.class);
                        intent.putExtra("accountId", accountId);
                        intent.putExtra("presentColorMode", presentColorMode);
                        intent.putExtra("presentStyle", presentStyle);
                        // The classifyId extra is zero-based and -1 when no classify page is
                        // showing. Single: current page 0 to 3. Multi: the shown
                        // ClassifyFragment's id minus 1, or -1 for the main fragment. Scroll: page
                        // minus 1, so page 2 gives 1 and the main page gives -1.
                        int index = -1;
                        switch (presentStyle){
                            case SINGLESHEET:
                                index = mViewPager.getCurrentItem();
                                break;
                            case MULTISHEET:
                                Fragment fg = getSupportFragmentManager().findFragmentById(R.id.flOut);
                                if(fg instanceof ClassifyFragment)
                                    index = ((ClassifyFragment)fg).getClassifyId() - 1;
                                break;
                            case SCROLLSHEET:
                                index = mViewPager.getCurrentItem() - 1;
                                break;
                            default:
                                break;
                        }
                        intent.putExtra("classifyId", index);
                        startActivityForResult(intent, REQUEST_CODE_SEARCH);
                        break;
                    case 3://设置
                        Intent intent2 = new Intent(OutActivity.this, MySetupActivity.class);
                        intent2.putExtra("accountId", accountId);
                        intent2.putExtra("presentStyle", presentStyle);
                        intent2.putExtra("presentColorMode", presentColorMode);
                        startActivityForResult(intent2, REQUEST_CODE_SETUP);
                        break;
                    case 4:
                        //判断用户是否已登录过
                        if (accountId == noLoginAccountId) {
                            // A logged-out user goes to login first; a successful login then opens
                            // personal space from onActivityResult.
                            startLoginActivity(REQUEST_CODE_LOGIN_ANI_TOOL);
                        } else {
                            Intent intent1 = new Intent(OutActivity.this, MyActivity.class);
                            intent1.putExtra("ISTOMYSPACE", true);
                            intent1.putExtra("presentColorMode",presentColorMode);
                            startActivityForResult(intent1, REQUEST_CODE_MY_ANI_TOOL);
                        }
                        break;
                }
            }
        });

        // The back text gets the same offset as the toolbar, using the status bar height chosen
        // above.
        TextView tvBack = findViewById(R.id.tvBackButton);
        param = (RelativeLayout.LayoutParams) tvBack.getLayoutParams();
        param.setMargins(20,statusBarHeight,0,0);//(marginLeft, marginTop, marginRight, marginBottom)单位是像素
        tvBack.setLayoutParams(param);
    }


    /**
     * Time of the last exit-warning press; 0 means no warning shown yet.
     */
    private long pressTime = 0;

    /**
     * Exit needs two back presses within 2000 ms; example: a warning at time t, then a press at
     * t+1500 finishes, while a press at t+2500 only warns again and resets the timer.
     */
    @Override
    public void onBackPressed() {
        switch (presentStyle){
            case SINGLESHEET:
                if (pressTime == 0 || System.currentTimeMillis() - pressTime > 2000) {
                    Toast.makeText(this, "再按一次将退出程序", Toast.LENGTH_SHORT).show();
                    pressTime = System.currentTimeMillis();
                }else
                    finish();
                break;
            case MULTISHEET:
                int backCnt = getSupportFragmentManager().getBackStackEntryCount();
                // A stacked classify fragment is popped first; exit is only considered once the
                // stack is empty.
                if (backCnt != 0){
                    getSupportFragmentManager().popBackStack();
                    // Resets the status bar text color on API 23+ when flOut holds a classify
                    // fragment as the pop is processed.
                    if ((getSupportFragmentManager().findFragmentById(R.id.flOut) instanceof ClassifyFragment) &&
                            Build.VERSION.SDK_INT >= 23) {
                            common.setStatusBarTextColor(OutActivity.this,false);
                    }
                }else if (System.currentTimeMillis() - pressTime > 2000) {
                    Toast.makeText(this, "再按一次将退出程序", Toast.LENGTH_SHORT).show();
                    pressTime = System.currentTimeMillis();
                }else
                    finish();
                break;
            case SCROLLSHEET:
                // Away from the start page, back first returns there without animation; only on
                // the start page does the exit prompt apply.
                if (mViewPager.getCurrentItem() != index) {
                    mViewPager.setCurrentItem(index, false);
                } else {
                    if (pressTime == 0 || System.currentTimeMillis() - pressTime > 2000) {
                        Toast.makeText(this, "再按一次将退出程序", Toast.LENGTH_SHORT).show();
                        pressTime = System.currentTimeMillis();
                    } else
                        finish();
                }
                break;
            default:
                break;

        }

    }

    /**
     * enterSinglePageMode acts only while this is true and clears it when done.
     */
    private boolean transfromMode = false;

    /**
     * Undoes multi-page display: restores clipping, removes the page transformer, makes the pager
     * full size, reattaches the adapter, turns off multi-page mode and flattens the card corners.
     */
    private void enterSinglePageMode(){
        if(transfromMode) {
            mViewPager.setClipChildren(true);
            rlOut.setClipChildren(true);
            mViewPager.setPageTransformer(true, null);
            ViewGroup.LayoutParams params = mViewPager.getLayoutParams();
            params.height = ViewGroup.LayoutParams.MATCH_PARENT;
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            mViewPager.setLayoutParams(params);
            // Setting the adapter again resets the shown page, so the current item is saved first
            // and restored afterwards.
            int k = mViewPager.getCurrentItem();
            mViewPager.setAdapter(mSectionsPagerAdapter);
            mViewPager.setCurrentItem(k);
            mViewPager.setMultiPageMode(false);
            mViewPager.setFlag(0);
            transfromMode = false;
            // Radius and elevation 0 make the page cards flat to fill the full-size pager.
            setFragmentCvRadius(0, 0);
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so a text size changed on another screen applies when returning.
        common.setGlobalTextSize(this);
        // Only the single layout refreshes the toolbar picture here; the others rely on
        // onActivityResult.
        if(presentStyle == SINGLESHEET){
            setAniToolBarLoginPic();
        }
    }

    /**
     * Shows the plain person icon when logged out and the checked icon otherwise.
     */
    private void setAniToolBarLoginPic(){
        aniToolBar.getTvAniBarMessage().setImageResource(accountId == noLoginAccountId?
                R.drawable.ic_persion_b
                :R.drawable.ic_persion_b_checked);
    }

    /**
     * A list tap from a classify page; the holder's like and hot counts are strings parsed with
     * Integer.valueOf, which throws on non-numeric text.
     */
    @Override
    public void onListFragmentInteraction(SubClassifyRvHolder holder, int classifyId, int subClassifyId, boolean isMyHyFlag, int myItemFlag, String itemImagePath, ImageView mImImageView,int sortFlag, int flag, SubClassifyFragment.AtyCallBackAdapterInterface callBackAdapterInterface) {
        int dataId = holder.getId();
        String videoUrlStr = holder.getVideoUrlStr();
        showContent(dataId, holder.getItemAuthorID(),classifyId,subClassifyId,videoUrlStr, holder.getItemTitle(),holder.getContent(),
                itemImagePath,mImImageView,holder.getPublishDate(),Integer.valueOf(holder.getItemDianZanNum()),
                Integer.valueOf(holder.getItemHotNum()),sortFlag,flag,callBackAdapterInterface);
    }

    /**
     * A banner tap: the holder's classify id is zero-based so 1 is added, -1 marks a top-level
     * item, and with no image view or callback there is no shared-element transition and no list
     * refresh.
     */
    @Override
    public void onMainLoopPagerFrgClick(SubClassifyRvHolder holder) {
        String videoUrlStr = holder.getVideoUrlStr();
        showContent(holder.getId(), holder.getItemAuthorID(), holder.getItemClassifyId() + 1, -1, videoUrlStr,
                holder.getItemTitle(), holder.getContent(), holder.getItemImagePath(), null, holder.getPublishDate(),
                Integer.valueOf(holder.getItemDianZanNum()), Integer.valueOf(holder.getItemHotNum()), 0,
                holder.getCommentFlag(), null);
    }

    @Override
    public void onItemEdit(int accountId, int dataId, boolean isMyHyFlag, int myItemFlag, SubClassifyFragment.AtyCallBackAdapterInterface callBackAdapterInterface) {

    }

    @Override
    public void onLongClick() {

    }

    @Override
    public void onRecycleViewScroll(int dy) {

    }

    @Override
    public void onRefreshClassifyPage() {

    }

    //主页分类入口：0-4 进入对应分类，5 进入“我”
    @Override
    public void onHolerInteraction(int position) {
        // Multi layout: entries 0 to 4 swap in the classify fragment tagged "classify0" plus
        // position+1; example: position 2 uses tag "classify03" and classify id 3, and an already
        // added fragment is left alone.
        if (presentStyle == MULTISHEET) {
            if (position >= 0 && position <= 4) {
                String tag = "classify0" + (position + 1);
                Fragment fragment = getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null)
                    fragment = ClassifyFragment.newInstance(position + 1, tabTitle[position], presentStyle, presentColorMode);
                if (fragment.isAdded())
                    return;
                // addToBackStack lets back and the toolbar back button return to the main
                // fragment.
                getSupportFragmentManager().beginTransaction().
                        setCustomAnimations(R.anim.frag_alpha_in,R.anim.frag_alpha_out,
                                R.anim.frag_alpha_in,R.anim.frag_alpha_out).
                        replace(R.id.flOut, fragment, tag).
                        addToBackStack(null).commit();
                return;
            }
        } else if (presentStyle == SCROLLSHEET) {
            // Scroll layout: the page is start page plus position plus 1; with index 0, position 0
            // opens page 1, the first classify page.
            if (position >= 0 && position <= 4) {
                mViewPager.setCurrentItem(index + position + 1, false);
                return;
            }
        } else {
            return;
        }
        // Only position 5 continues, and only from the multi or scroll layout.
        if (position != 5)
            return;
        // Logged out opens login, whose success chains into personal space under REQUEST_CODE_MY.
        if (accountId == noLoginAccountId) {
            startLoginActivity(REQUEST_CODE_LOGIN);
            return;
        }
        Intent intent = new Intent(OutActivity.this, MyActivity.class);
        intent.putExtra("ISTOMYSPACE", true);
        intent.putExtra("presentColorMode", presentColorMode);
        startActivityForResult(intent, REQUEST_CODE_MY);
    }

    /**
     * Loads the main background from the media root, under a folder named for the current style,
     * with the token parameter appended; failure falls back to a configured color.
     */
    private void setBackgroundPic(String backPicName){
        //设置主界面背景图片
        String picName = HttpURLConnectionUtil.getRootAudioAndVideoUrl()+"/mainPage/outBackgroup/"
                +presentStyle + "/"+ backPicName
                + HttpURLConnectionUtil.getdTokenParmStr();

        //淡入淡出动画
        DrawableCrossFadeFactory factory = new DrawableCrossFadeFactory.Builder(300).setCrossFadeEnabled(true).build();
        // A 300 ms cross-fade is applied when the picture arrives, and the drawable is set as the
        // root layout's background.
        Glide.with(this)
                .load(picName)
                .transition(DrawableTransitionOptions.with(factory))
                .into(new CustomTarget<Drawable>(){
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        rlOut.setBackground(resource);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        // The fallback color comes from common.paramMap; it must parse with
                        // Color.parseColor or an exception is thrown.
                        String colorS = common.paramMap.get("outAtyBackColor");
                        // The value "\"\"", two quote characters, counts as unset and leaves the
                        // background unchanged.
                        if (colorS != null && !colorS.equals("\"\"")) {
                            rlOut.setBackgroundColor(Color.parseColor(colorS.trim()));
                        }
                        super.onLoadFailed(errorDrawable);
                    }

                });
    }

    /**
     * Reads the saved mode, applies it, and writes it into every page fragment's arguments so
     * fragments built later from those arguments use the new mode.
     */
    @Override
    public void listenerCallSetColorMode() {
        //设置colorMode
        int newColorMode = SaveContent.readInt(OutActivity.this,"presentColorMode");
        presentColorMode = newColorMode;
        setPresentColorMode(newColorMode);
        // fragments is null in the multi layout, where only main01 is updated.
        if (fragments != null && fragments.size() > 0) {
            for(Fragment fg : fragments){
                if (fg.getArguments() != null) {
                    fg.getArguments().putInt("presentColorMode",newColorMode);
                }
            }
        }
        if(main01 != null) {
            if(main01.getArguments() != null)
                main01.getArguments().putInt("presentColorMode", newColorMode);
        }
    }


    @Override
    public void listenerInterfaceCallBack() {

    }

    /**
     * Mode 0 uses the style's configured color and picture with white toolbar buttons; mode 1
     * clears the background and uses gray buttons; mode 2 clears it with white buttons. Only the
     * single layout recolors its tab row.
     */
    private void setPresentColorMode(int mode) {
        switch (mode){
            case 0:
                if(Build.VERSION.SDK_INT >= 23)
                common.setStatusBarTextColor(this,false);
                // Keys end with the style number, so each layout can have its own configured color
                // and picture.
                String colorS = common.paramMap.get("outAtyBackColorS"+presentStyle);
                if (colorS != null) {
                    rlOut.setBackgroundColor(Color.parseColor(colorS.trim()));
                }
                // The picture loads after the plain color is set, so the color shows until the
                // picture arrives or fails.
                String backPicName = common.paramMap.get("outAtyBackPicS"+presentStyle);
                if(backPicName != null) {
                    setBackgroundPic(backPicName);
                }
                aniToolBar.setButtonTintColor(Color.WHITE);
                // Without a configured color the single layout's tab row uses a light translucent
                // color.
                if(presentStyle == SINGLESHEET) {
                    if (colorS != null) {
                        vvTabOut.setBackgroundColor(Color.parseColor(colorS.trim()));
                    } else
                        vvTabOut.setBackgroundColor(getResources().getColor(R.color.colorWhiteLittleTrans));
                }
                break;
            // Mode 1 chooses the status bar text color for the page now showing, matching the
            // page-change listener.
            case 1:
                // In the multi layout the pager is hidden, so this reads the hidden pager's
                // current item.
                if(presentStyle == SINGLESHEET || mViewPager.getCurrentItem() != 0)
                    common.setStatusBarTextColor(this,true);
                else
                    common.setStatusBarTextColor(this,false);
                // Clearing the background removes any picture set while in mode 0.
                rlOut.setBackground(null);
                aniToolBar.setButtonTintColor(getResources().getColor(R.color.colorDarkLittleGray));
                if(presentStyle == SINGLESHEET) {
                    vvTabOut.setBackgroundColor(ContextCompat.getColor(this,R.color.colorWhite));

                }
                break;
            // Mode 2 always passes false for the status bar text and uses a black tab row in the
            // single layout.
            case 2:
                common.setStatusBarTextColor(this,false);
                rlOut.setBackground(null);
                aniToolBar.setButtonTintColor(Color.WHITE);
                if(presentStyle == SINGLESHEET) {
                    vvTabOut.setBackgroundColor(ContextCompat.getColor(this,R.color.colorBlack));
                }
                break;
            default:
                break;
        }

    }

    /**
     * Serves the activity's fragment list to the pager; FragmentStatePagerAdapter saves and
     * recreates page state as pages leave and return.
     */
    class OutSectionsPagerAdapter extends FragmentStatePagerAdapter {

        private final ArrayList<Fragment> fragments;

        private final String[] titles;

        private final int presentStyle;

        /**
         * Keeps the list reference, not a copy, so the list the activity holds is the one shown.
         */
        OutSectionsPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList,String[] titles,
                                int style) {
            super(fm);
            fragments = fragmentList;
            this.titles = titles;
            presentStyle = style;
        }

        @Override
        public Fragment getItem(int position) {

            // Positions wrap by the list size, so with 5 fragments position 7 would show fragment
            // 2.
            return fragments.get(position % fragments.size());
        }

        @Override
        public int getCount() {
            // Single and scroll layouts report the list size; any other style gives 0 pages.
            switch (presentStyle) {
                case SINGLESHEET:
                    return fragments.size();
                case SCROLLSHEET:
                    return fragments.size();
                default:
                    return 0;
            }
        }

    }


    /**
     * Sets the corner radius of the main card and the radius and elevation of classify cards;
     * fragments whose views do not exist yet are skipped.
     */
    private void setFragmentCvRadius(final int radius, final int elevation){
        // Assumes fragments was built, which happens only in the pager layouts.
        Fragment mainFg = fragments.get(0);
        if (mainFg instanceof MainFragment){
            if (mainFg.getView() != null) {
                CardView cv = mainFg.getView().findViewById(R.id.cvMain);
                cv.setRadius(radius);
            }
        }
        for (int i = 1; i < fragments.size()-1; i++)
        {
            Fragment f = fragments.get(i);
            if (f instanceof ClassifyFragment) {
                if(f.getView() != null) {
                    CardView cv = f.getView().findViewById(R.id.cvClassify);
                    cv.setRadius(radius);
                    cv.setCardElevation(elevation);
                }
            }
        }
    }

    /**
     * Page fragments in pager order; null in the multi layout.
     */
    private ArrayList<Fragment> fragments;


    @Override
    public void refreshAniToolBarBack() {

    }

    /**
     *
     * @param classifyId [1:文章；2：图片；3：音频；4：视频]
     * @param subClfId [-1 一级分类，其他二级分类]
     */

    private void showContent(int dataId, int publisherId, int classifyId, int subClfId,String videoUrlStr, String mTitle, String mContent, String itemImagePath, ImageView mImImageView,
                             String publishDate, int dianZanCnt, int readCnt, int sortFlag, int flag,
                             SubClassifyFragment.AtyCallBackAdapterInterface atyCallBackAdapter){
        // The same extras go to every detail screen inside one "BUNDLE" extra; only the target
        // class and transition depend on classifyId.
        Intent intent;
        Bundle bundle = new Bundle();

        bundle.putInt("DATAID",dataId);
        bundle.putInt("PUBLISHERID",publisherId);

        bundle.putString("CONTENTPROXYURL",videoUrlStr);

        bundle.putInt("CLASSIFYID",classifyId);
        bundle.putInt("SUBCLASSIFYID",subClfId);
        bundle.putBoolean("ISMYHYFLAG",false);
        bundle.putInt("MYITEMFLAG",-1);
        bundle.putString("IMITEMIMAGEPATH",itemImagePath);

        bundle.putString("PUBLISHDATE",publishDate);
        bundle.putInt("ZANCNT",dianZanCnt);
        bundle.putInt("READCNT",readCnt);
        bundle.putInt("SORTFLAG",sortFlag);
        bundle.putString("ITEMTITLE",mTitle);
        bundle.putString("ITEMCONTENT",mContent);
        bundle.putInt("commentFlag",flag);
        ActivityOptionsCompat activityOptionsCompat = null;

        // Classify ids 1 to 4 pick the text, picture, audio or video screen.
        switch (classifyId){
            case 1:
                intent = new Intent(OutActivity.this,ShowContentWriteActivity.class);
                break;
            case 2:
                intent = new Intent(OutActivity.this,ShowContentPicActivity.class);
                // A picture item with an image view gets a shared-element transition using that
                // view's transition name, and requireNonNull throws if the view has none.
                if (mImImageView != null)
                activityOptionsCompat = ActivityOptionsCompat.makeSceneTransitionAnimation(
                        this, mImImageView, Objects.requireNonNull(ViewCompat.getTransitionName(mImImageView)));
                break;
            case 3:
                intent = new Intent(OutActivity.this,ShowContentAudioActivity.class);
                break;
            case 4:
                intent = new Intent(OutActivity.this,ShowContentVideoActivity.class);
                break;
            // Any other classify id leaves intent null.
            default:
                intent = null;
        }
        // The extras are attached only when a target screen was chosen.
        if(intent != null) {
            intent.putExtra("BUNDLE", bundle);
        }
        // The callback is replaced on every call; a banner item gives none, so no list row is
        // refreshed or removed when it returns.
        this.callBackAdapterInterface = atyCallBackAdapter;
        // The options bundle exists exactly when classifyId is 2 and an image view was given,
        // matching the condition above.
        if(classifyId == 2 && mImImageView != null)
            startActivityForResult(intent, REQUEST_CODE_DETAIL, activityOptionsCompat.toBundle());
        else
            startActivityForResult(intent, REQUEST_CODE_DETAIL);

    }

    /**
     * Login gets the current style and color mode; the request code decides which result branch
     * runs afterwards.
     */
    private void startLoginActivity(int requestCode) {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("presentColorMode",presentColorMode);
        intent.putExtra("presentStyle",presentStyle);
        startActivityForResult(intent, requestCode);
    }


    @Override
    public void onClassifyItemLongClick() {

    }

    /**
     * Builds the update dialog once, then on each call rebinds the download button and shows it;
     * the back button closes it, ending the app for a forced update or otherwise saving the new
     * version so it is not offered again.
     */
    private void showVersionDiag(Context context,String ver,final String newVer,final int mustUpdate){
        if(versionDialog == null) {
            final View view = View.inflate(this, R.layout.version_diag, null);
            versionDialog = new AlertDialog.Builder(context)
                    .setView(view)
                    .create();
            // The dialog cannot be dismissed by touch or the system back key, so the back button
            // in the layout is the only exit.
            versionDialog.setCanceledOnTouchOutside(false);
            versionDialog.setCancelable(false);
            final ConstraintLayout cl = view.findViewById(R.id.clVerion);
            TextView tvTitle = view.findViewById(R.id.tvTitle);
            // The title font comes from the app's assets; a missing font file throws here.
            Typeface typeFace = Typeface.createFromAsset(getResources().getAssets(),"fonts/shishangzhongheijian.ttf");
            tvTitle.setTypeface(typeFace);

            final TextView tvVer = view.findViewById(R.id.tvVersion);
            tvVer.setText(String.format("版本：%s", ver));
            tvMark = view.findViewById(R.id.tvMark);
            // A transparent window background lets the layout's own background and corners show.
            Window window = versionDialog.getWindow();
            if (window != null) {
                window.setBackgroundDrawable(new ColorDrawable(0));
            }
            String proxyBackPicUrl = HttpURLConnectionUtil.getHttpRootUrl()+"/download/downloadback.png";
            // The dialog background is fetched with caching off, so each build loads it fresh from
            // the server.
            Glide.with(this)
                    .load(proxyBackPicUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .skipMemoryCache(true)
                    .into(new CustomTarget<Drawable>() {
                        @Override
                        public void onLoadCleared(@Nullable Drawable placeholder) {
                        }

                        @Override
                        public void onResourceReady(@NonNull Drawable resource,
                                                    @Nullable Transition<? super Drawable> transition) {
                            cl.setBackground(resource);
                        }

                        // If the background fails to load, the title and version texts are made
                        // visible instead.
                        @Override
                        public void onLoadFailed(@Nullable Drawable errorDrawable) {
                            tvTitle.setVisibility(View.VISIBLE);
                            tvVer.setVisibility(View.VISIBLE);
                            super.onLoadFailed(errorDrawable);
                        }
                    });

            // These views are stored in fields because downloadAPK and OutHandler update them
            // after the dialog is built.
            tvDownload = view.findViewById(R.id.tvDownload);
            TextView tvBack = view.findViewById(R.id.tvBack);
            proBar = view.findViewById(R.id.proBar);
            proBar.setVisibility(View.INVISIBLE);

            // The back listener keeps the mustUpdate and version from the first build, since it is
            // not rebound on later calls.
            tvBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (versionDialog.isShowing())
                        versionDialog.dismiss();
                    // A forced update closes the activity; an optional one is recorded under
                    // "versionShowed" so getLastVersion skips it next time.
                    if(mustUpdate == 1) {
                        finish();
                    }else
                        SaveContent.save(OutActivity.this,"versionShowed",newVer);
                }
            });

        }
        // Rebound on every call, so it always downloads from HttpURLConnectionUtil.downApkUrl.
        tvDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ButtonUtils.isFastClick filters repeated taps so one press starts one download.
                if (ButtonUtils.isFastClick(-1)) {
                    return;
                }
                //下载更新APK
                downloadAPK(HttpURLConnectionUtil.downApkUrl);
                tvMark.setVisibility(View.GONE);

            }
        });
        // Shown after either building or reusing the dialog.
        versionDialog.show();
    }

}
