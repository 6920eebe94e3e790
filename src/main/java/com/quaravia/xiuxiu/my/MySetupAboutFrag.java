/*
 * Shows the about screen: a fixed version label, links to the service agreement and privacy policy
 * pages, and an update control that downloads and installs a newer package. initData asks the
 * server for the latest version and switches to a main-thread Handler, which marks tvVerIsLast as
 * current or updatable and sets isLast; isLast decides whether a tap starts downloadAPK. Download
 * progress and completion go through OutHandler, which holds the fragment weakly and calls
 * installAPK on completion. installAPK checks the file's package name and signatures against the
 * installed app and, on Android 8.0 and later, may first send the user to the unknown-sources
 * setting, then resumes from onActivityResult.
 */
package com.quaravia.xiuxiu.my;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.classifyActivity.BrowserActivity;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.common;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MySetupAboutFrag extends Fragment {
    private final String TAG = MySetupAboutFrag.class.toString();

    private Context context;
    private TextView tvVerIsLast;
    private ProgressBar proBar;
    private String versionValue;
    private OutHandler outHandler;

    private File apkFile;
    /**
     * Starts true, so taps do nothing until initData has compared versions and found a difference.
     */
    private boolean isLast = true;

    /**
     * These what codes are read by OutHandler, and the request code is matched in
     * onActivityResult; they only need to stay distinct from each other.
     */
    private static final int HANDLE_DOWNFILE_PROGRESS = 9999;
    private static final int HANDLE_DOWNFILE_COMPLETE = 10000;
    private static final int REQUEST_CODE_GET_INSTALL_PERMISSION = 8888;

    /**
     * Static and holding a WeakReference, so queued messages do not keep a finished fragment
     * reachable; a message that arrives after the fragment is collected is dropped.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<MySetupAboutFrag> mTarget;

        OutHandler(MySetupAboutFrag fragment) {
            mTarget = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            MySetupAboutFrag fragment = mTarget.get();
            if (fragment == null) {
                return;
            }
            switch (msg.what) {
                case HANDLE_DOWNFILE_PROGRESS:
                    // arg1 carries the value reported to onProgress.
                    fragment.proBar.setProgress(msg.arg1);
                    break;
                case HANDLE_DOWNFILE_COMPLETE:
                    fragment.tvVerIsLast.setEnabled(true);
                    fragment.tvVerIsLast.setText("下载完成");
                    fragment.proBar.setVisibility(View.INVISIBLE);
                    // Passes false, so a missing install permission on Android 8.0 and later opens
                    // the settings screen instead of the installer.
                    fragment.installAPK(fragment.context, fragment.apkFile, false);
                    break;
            }
        }
    }

    // 下载APK程序
    private void downloadAPK(final String downURL) {
        // Disabled so a second tap cannot start another download into the same file while this one
        // runs.
        tvVerIsLast.setEnabled(false);
        tvVerIsLast.setText("正在下载");
        proBar.setVisibility(View.VISIBLE);

        String state = Environment.getExternalStorageState();
        // Only mounted external storage is used; otherwise the control is re-enabled, the failure
        // is shown, and no request is made.
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            apkFile = new File(context.getExternalCacheDir(), "app-release.apk");
            try {
                // Any older file is deleted and an empty one created, so the download starts from
                // zero bytes; a failure here is only logged, and the download still goes ahead.
                if (apkFile.exists()) {
                    apkFile.delete();
                }
                apkFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            tvVerIsLast.setEnabled(true);
            tvVerIsLast.setText("下载失败");
            Toast.makeText(context, "没有安装SD卡", Toast.LENGTH_SHORT).show();
            return;
        }

        HttpURLConnectionUtil.getDownloadFile(context, downURL, apkFile, new HttpURLConnectionUtil.CallBackProgress() {// 下载文件类

            @Override
            public void onProgress(int ProgressBarValue) {
                // Reports of zero are skipped; each positive value becomes a
                // HANDLE_DOWNFILE_PROGRESS message with the value in arg1.
                if (ProgressBarValue > 0) {
                    outHandler.sendMessage(outHandler.obtainMessage(HANDLE_DOWNFILE_PROGRESS, ProgressBarValue, -1));
                }
            }

            @Override
            public void onRequestComplete(Object obj) {
                // Success is recognised only by this exact string from the download helper. Any
                // other result shows a toast through the main Looper, and tvVerIsLast stays
                // disabled with its downloading text.
                if (obj.toString().equals("sucess")) {
                    outHandler.sendEmptyMessage(HANDLE_DOWNFILE_COMPLETE);
                } else {
                    //下载失败的内容
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "下载失败！", Toast.LENGTH_SHORT).show());
                }

            }
        });
    }

    /**
     * @description 获取服务器中的版本号，并检查是否已经为最新。
     */
    private void initData() {
        // 从服务器读取最新版本号
        Map<String, Object> map = new HashMap<>();

        // Sends an empty parameter map; a timeout only shows a toast, and a non-200 status or a
        // JSON error leaves the label and isLast unchanged.
        HttpURLConnectionUtil.post(context, "/user/getLastVersion", map, null, null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object obj) {
                if (obj.equals("timeOut")) {
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时，请检查网络！", Toast.LENGTH_SHORT).show());
                } else {
                    try {
                        JSONObject jsonObject = new JSONObject(obj.toString());
                        int status = jsonObject.getInt("status");

                        if (status == 200) {
                            JSONObject jsonData = jsonObject.getJSONObject("data");

                            // Carries the server's version string in msg.obj to the main-thread
                            // callback below, which compares it with versionValue by exact string
                            // equality, so any difference, even in case or spacing, marks an
                            // update.
                            Message msg = new Message();
                            msg.obj = jsonData.getString("version");

                            Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {

                                @Override
                                public boolean handleMessage(Message msg) {
                                    // isAdded guards against the reply arriving after the fragment
                                    // has left its Activity, when getResources would throw.
                                    if (isAdded()) {
                                        if (msg.obj.equals(versionValue)) {// 已是最新版本
                                            tvVerIsLast.setText("（已是最新）");
                                            tvVerIsLast.setTextColor(getResources().getColor(R.color.colorDarkGray));
                                            isLast = true;
                                        } else {
                                            tvVerIsLast.setText("（更新）");
                                            tvVerIsLast.setTextColor(Color.BLUE);
                                            isLast = false;
                                        }
                                    }
                                    return false;
                                }

                            });
                            handler.sendMessage(msg);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }
        });
    }

    // 安装APK
    private void installAPK(Context context, File file, boolean isFromOnActivityResult) {
        // Returns without any message when the file is gone or when its package name or signatures
        // differ from the installed app.
        if (!file.exists()) return;
        if (!isSignedLikeInstalled(context, file)) return;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            // From Android 7.0 a FileProvider content Uri with a read grant is used, because the
            // platform rejects file Uris passed to other apps there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7.0以上
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // 参数1 上下文, 参数2 在AndroidManifest中的authorities，参数3  共享的文件
                Uri apkUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider", file);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // 8.0以上
                    boolean installAllowed = context.getPackageManager().canRequestPackageInstalls();// 安装APK请求权限

                    // On the first attempt without install permission, the settings screen opens
                    // and onActivityResult calls back with true. That call goes on to the
                    // installer even if permission is still off, so settings opens at most once
                    // per download.
                    if (!installAllowed && !isFromOnActivityResult) {
                        // 未开启权限时打开设置页面
                        startInstallPermissionSettingActivity();
                        return;
                    }
                }

            } else {// 低于7.0，直接使用文件Uri
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }

            // The installer starts only if some Activity can handle the intent; otherwise nothing
            // happens, and any exception in this block is only logged.
            List<ResolveInfo> resInfoList = context.getPackageManager().queryIntentActivities(intent, 0);
            if (resInfoList.size() > 0) {
                context.startActivity(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    // 安装包须与当前应用包名及签名一致
    private static boolean isSignedLikeInstalled(Context context, File file) {
        PackageManager pm = context.getPackageManager();
        // GET_SIGNATURES fills signatures for both the archive and the installed package;
        // Arrays.equals needs the same signatures in the same order.
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || archiveInfo.signatures == null
                || !context.getPackageName().equals(archiveInfo.packageName)) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installedInfo.signatures != null && Arrays.equals(archiveInfo.signatures, installedInfo.signatures);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * @description 打开安装未知来源权限设置界面，给用户选择，8.0新添加功能
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private void startInstallPermissionSettingActivity() {
        // Started for result so that onActivityResult can retry the install when the user comes
        // back, whatever they chose.
        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityForResult(intent, REQUEST_CODE_GET_INSTALL_PERMISSION);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is ignored. The retry passes true, so installAPK goes to the installer
        // without opening settings again.
        if (requestCode == REQUEST_CODE_GET_INSTALL_PERMISSION) {
            installAPK(context, apkFile, true);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_setup_about_frag, container, false);
        context = this.getContext();

        TextView tvVerValue = view.findViewById(R.id.tvVerValue);

        TextView tvTitleBarBackTwo = view.findViewById(R.id.tvTitleBarBackTwo);
        TextView tvTitleBarTitleTwo = view.findViewById(R.id.tvTitleBarTitleTwo);
        tvTitleBarTitleTwo.setText(getResources().getString(R.string.aboutTitle));
        tvTitleBarTitleTwo.setLetterSpacing(1.05f);

        ConstraintLayout rlAboutTitle = view.findViewById(R.id.rlAboutTitle);
        rlAboutTitle.setPadding(0, common.getStatusBarHeight(context), 0, 0);// 设置与顶端的间距，使其他元素居中

        tvVerIsLast = view.findViewById(R.id.tvVerIsLast);
        TextView tvUserServiceAgreement = view.findViewById(R.id.tvUserServiceAgreement);
        TextView tvPrivacyPolicy = view.findViewById(R.id.tvPrivacyPolicy);
        proBar = view.findViewById(R.id.proBar);
        proBar.setVisibility(View.INVISIBLE);

        // This label is also the value initData compares the server's version against.
        versionValue = "V1.0.01";
        tvVerValue.setText(versionValue);
        // Created before initData runs and before any download can start, so every callback finds
        // it set.
        outHandler = new OutHandler(this);

        tvTitleBarBackTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        tvVerIsLast.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap only downloads after initData has found the server's version different
                // from the label.
                if (!isLast) {
                    downloadAPK(HttpURLConnectionUtil.downApkUrl);
                }
            }
        });

        tvUserServiceAgreement.setOnClickListener(new View.OnClickListener() {// 用户服务条款

            @Override
            public void onClick(View v) {
                // Both links build the page address from the server root, a fixed path and the
                // token parameter string, then open it in BrowserActivity with upClassName naming
                // the page.
                String userServiceAgreementAddress = HttpURLConnectionUtil.getHttpRootAuditAndVideo() + "/userServiceAgreement/userServiceAgreement.txt" + HttpURLConnectionUtil.getdTokenParmStr();
                String netAddressUri = Uri.parse(userServiceAgreementAddress).toString();
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("netAddressUri", netAddressUri);
                intent.putExtra("upClassName", "userServiceAgreement");
                startActivity(intent);
            }
        });

        tvPrivacyPolicy.setOnClickListener(new View.OnClickListener() {// 隐私政策

            @Override
            public void onClick(View v) {
                String privacyPolicyAddress = HttpURLConnectionUtil.getHttpRootAuditAndVideo() + "/userServiceAgreement/privacyPolicy.txt" + HttpURLConnectionUtil.getdTokenParmStr();
                String netAddressUri = Uri.parse(privacyPolicyAddress).toString();
                Intent intent = new Intent(context, BrowserActivity.class);
                intent.putExtra("netAddressUri", netAddressUri);
                intent.putExtra("upClassName", "privacyPolicy");
                startActivity(intent);
            }
        });

        // Runs after tvVerIsLast and versionValue are set, because its main-thread callback reads
        // both.
        initData();

        // Consumes every touch so touches do not pass through to views beneath this fragment's
        // view.
        view.setOnTouchListener(new View.OnTouchListener() {

            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        return view;
    }
}
