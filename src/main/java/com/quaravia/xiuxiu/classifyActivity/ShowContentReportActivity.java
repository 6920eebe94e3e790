/*
 * Lets the user report a piece of content. It fetches the report reasons from the server, shows
 * them as a two-column grid of radio buttons, takes optional detail text and an optional picture
 * from the gallery or camera, and posts the report. Network callbacks report back by sending coded
 * messages to a Handler that holds the activity weakly. That Handler builds the reason grid,
 * updates the progress dialog, chains the picture upload and closes the screen. The report record
 * is posted first; the picture is uploaded only after the server returns status 200, using the
 * record id it sends back. The chosen reason id, the picture path and the generated picture name
 * are activity fields shared by the listeners, the result callbacks and the Handler.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.GetPicPathFromUri;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.common;

import java.io.File;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowContentReportActivity extends ContainerActivity implements View.OnClickListener {

    /**
     * Message codes for OutHandler; each case in handleMessage switches on one of these values, so
     * they must stay distinct.
     */
    private static final int HANDLER_REFRESH_QUEST_CLASSIFY = 11111;
    private static final int HANDLER_SUBMIT_SUCESS = 99999;

    /**
     * Sent when the record was saved but the picture upload timed out or returned a non-200
     * status; the screen still closes.
     */
    private static final int HANDLER_SUBMIT_SUCESS_UPLOADPIC_FAIL = 77777;

    private static final int HANDLER_SAVE_OTHER = 55555;
    private static final int HANDLER_SUBMIT_FAIL_TIMEOUT = 66666;
    private static final int HANDLER_SUBMIT_FAIL = 88888;

    /**
     * Closes the progress dialog. arg1 equal to 1 also finishes the activity, while -1 keeps the
     * user on the form.
     */
    private static final int HANDLER_CLOSE_ALERTDIAG = 100000;

    private int dataId;
    private int accountId;
    /**
     * Server id of the chosen reason, or -1 while nothing usable is chosen; the submit listener
     * returns early while it is -1.
     */
    private int reportClassifyId=-1;
    private TextView tvReportObjectV;
    private RadioGroup rgReportQuestV;
    private EditText etReportDetail;
    private ImageView ivReportPicV;
    private TextView tvSubmitButton;
    /**
     * Filled by the classification callback and read by the Handler; a button's list position and
     * its view id (the server id) are separate values.
     */
    private List<RadioButton> rbList;
    /**
     * Absolute path of the chosen picture, or null after "delete picture"; writeToDb uploads a
     * picture only when this is non-empty.
     */
    private String reportPicPath;
    /**
     * Set in writeToDb and sent both with the record and with the later upload, so both requests
     * carry the same name.
     */
    private String reportPicName;

    private Handler outHandler;
    private AlertDialog alertDialog;
    private TextView tvDiagText;

    /**
     * Temporary camera output file, recreated each time the camera permission flow succeeds.
     */
    private File takePicFile;
    private Uri takePicFileUri;

    /**
     * Request codes passed to startActivityForResult and matched again in onActivityResult.
     */
    private static final int FROM_ALBUM_REQUEST=22222;
    private static final int TAKE_PHOTO_REQUEST=33333;
    private static final int REQUEST_PERMISSION_CODE=44444;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.show_content_report_activity);

        Intent intent = getIntent();
        // Missing extras fall back to -1 for both ids.
        dataId=intent.getIntExtra("dataId",-1);
        String title = intent.getStringExtra("dataTitle");
        accountId=intent.getIntExtra("accountId",-1);

        TextView tvTitleBarBackTwo = findViewById(R.id.tvTitleBarBackTwo);
        TextView tvTitleBarTitleTwo = findViewById(R.id.tvTitleBarTitleTwo);
        tvReportObjectV = findViewById(R.id.tvReportObjectV);
        rgReportQuestV = findViewById(R.id.rgReportQuestV);
        etReportDetail = findViewById(R.id.etReportDetail);
        ivReportPicV = findViewById(R.id.ivReportPicV);
        tvSubmitButton = findViewById(R.id.tvSubmitButton);

        outHandler = new OutHandler(this);

        View llReportHead = findViewById(R.id.llReportHead);
        // Adds top padding equal to the status bar height so the header starts below the status
        // bar.
        llReportHead.setPadding(0,common.getStatusBarHeight(this),0,0);

        tvTitleBarTitleTwo.setText(getString(R.string.report));
        tvReportObjectV.setText(title);


        // Must exist before queryQuestClassify runs, because its callback appends buttons to this
        // list.
        rbList =new ArrayList<RadioButton>();

        //查询举报问题分类
        queryQuestClassify();

        tvTitleBarBackTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ivReportPicV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addPicFromAlbumOrTake();
            }
        });

        tvSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               //检查输入
                if(reportClassifyId==-1){
                    return;
                }else{
                    if(reportClassifyId==8){
                        if(etReportDetail.getText().length()<=0){
                            return;
                        }
                    }
                }
                //写入数据库
                writeToDb(dataId,reportClassifyId,"作品标题："+tvReportObjectV.getText().toString().trim()+"\n\n举报详情："+etReportDetail.getText().toString().trim(),accountId);

            }
        });

        //弹出框相关
        View diagView = View.inflate(getApplicationContext(), R.layout.diag_for_toast, null);
        // One dialog is built here and reused for every submit; writeToDb shows it and
        // HANDLER_CLOSE_ALERTDIAG dismisses it.
        alertDialog = new AlertDialog.Builder(this).setView(diagView).create();
        // Stops a tap outside from closing the dialog, so it stays up until the Handler closes it.
        alertDialog.setCanceledOnTouchOutside(false);
        Window win = alertDialog.getWindow();
        if (win != null) {
            win.setBackgroundDrawable(new ColorDrawable(0));//支持透明度
            win.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);//弹出对话框之后 ActionBar和输入框 不变暗
        }

        // Text view inside the dialog that the Handler rewrites with progress, success and failure
        // messages.
        tvDiagText = diagView.findViewById(R.id.tv_dialog);
    }



    /**
     * Static nested class holding the activity through a WeakReference, so queued or delayed
     * messages do not keep a strong reference to the activity.
     */
    private static class OutHandler extends Handler {

        private final WeakReference<ShowContentReportActivity> mTarget;

        OutHandler(ShowContentReportActivity activity) {
            mTarget = new WeakReference<ShowContentReportActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            final ShowContentReportActivity target = mTarget.get();
            Message handlerMsg=null;
            switch (msg.what) {
                case HANDLER_REFRESH_QUEST_CLASSIFY:
                    // Row count is size/2 rounded half up. For example, 5 buttons give 2.5, which
                    // rounds to 3 rows, and 6 give 3 rows; Math.ceil has no further effect at
                    // scale 0.
                    BigDecimal rbNum=new BigDecimal(target.rbList.size());
                    BigDecimal rNum=new BigDecimal(2);
                    int rowNum=(int) Math.ceil((rbNum.divide(rNum,0,BigDecimal.ROUND_HALF_UP)).doubleValue());
                    for(int i=0;i<rowNum;i++){
                        //添加TableRow
                        TableRow tableRow=new TableRow(target);
                        // The buttons sit inside TableRows rather than directly inside the
                        // RadioGroup, so the group's own single-choice handling does not reach
                        // them; the listeners below enforce it by hand.
                        target.rgReportQuestV.addView(tableRow);
                        //一个TableRow里每行两个 Radiobutton
                        tableRow.addView(target.rbList.get(i*2));
                        // On the last row of an odd-sized list only the left button exists; this
                        // guard skips the missing right-hand one.
                        if((i*2+1)<target.rbList.size()){
                            TableRow.LayoutParams params=new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,TableRow.LayoutParams.WRAP_CONTENT);
                            // Left margin of 40 pixels separates the second column from the first.
                            params.setMargins(40,0,0,0);
                            tableRow.addView(target.rbList.get(i*2+1),params);
                        }
                    }

                    for (int i = 0; i <target.rbList.size() ; i++) {
                        final  int finalI = i;
                        target.rbList.get(i).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                if(isChecked){
                                    // Unchecks every other button, so only one reason stays
                                    // checked.
                                    for (int j = 0; j < target.rbList.size(); j++) {
                                        if(j!=finalI){
                                            target.rbList.get(j).setChecked(false);
                                        }
                                    }
                                    // The tenth button, by list position, opens the infringement
                                    // document in BrowserActivity instead of becoming the reason;
                                    // it clears reportClassifyId and disables submit, so the user
                                    // must pick another reason.
                                    if(finalI ==9){
                                        Uri uri =Uri.parse(HttpURLConnectionUtil.downloadUrlStr + "/doc/infringement.txt");
                                        String netAddressUri=uri.toString();
                                        Intent intent = new Intent(target, BrowserActivity.class);
                                        intent.putExtra("netAddressUri",netAddressUri);
                                        intent.putExtra("upClassName","infringement");
                                        target.startActivity(intent);
                                        target.reportClassifyId=-1;
                                        target.tvSubmitButton.setEnabled(false);
                                        target.etReportDetail.setHint("补充详细信息（可选）");
                                        target.etReportDetail.setHintTextColor(target.getResources().getColor(R.color.colorLightGray));
                                    }else{
                                        // The button's view id was set from the server's "id"
                                        // field, so it becomes the classification id that is sent.
                                        target.reportClassifyId=target.rbList.get(finalI).getId();
                                        target.tvSubmitButton.setEnabled(true);
                                        // The ninth button, by list position, gets a red hint
                                        // asking for the original work's address and proof; every
                                        // other reason gets the grey optional hint.
                                        if(finalI ==8) {
                                            target.etReportDetail.setHint("需要说明原创作品的连接地址或其他可直接访问的方式以及证明信息，以便核实。");
                                            target.etReportDetail.setHintTextColor(target.getResources().getColor(R.color.colordiagred));
                                        } else{
                                            target.etReportDetail.setHint("补充详细信息（可选）");
                                            target.etReportDetail.setHintTextColor(target.getResources().getColor(R.color.colorLightGray));
                                        }
                                    }
                                }
                            }
                        });
                    }

                    break;
                case HANDLER_SUBMIT_FAIL :
                    target.tvDiagText.setText("发生错误，提交失败！");
                    // Shows the error for one second, then closes the dialog with arg1 = -1 so the
                    // form stays open for another try.
                    handlerMsg = target.outHandler.obtainMessage(HANDLER_CLOSE_ALERTDIAG,-1,-1);
                    handlerMsg.obj=null;
                    target.outHandler.sendMessageDelayed(handlerMsg,1*1000);
                    break;
                case HANDLER_SUBMIT_FAIL_TIMEOUT :
                    target.tvDiagText.setText("网络超时，提交失败！");
                    handlerMsg = target.outHandler.obtainMessage(HANDLER_CLOSE_ALERTDIAG,-1,-1);
                    handlerMsg.obj=null;
                    target.outHandler.sendMessageDelayed(handlerMsg,1*1000);
                    break;
                case HANDLER_SUBMIT_SUCESS:
                    target.tvDiagText.setText("提交成功");
                    // Success closes the dialog after one second with arg1 = 1, which finishes the
                    // activity.
                    handlerMsg = target.outHandler.obtainMessage(HANDLER_CLOSE_ALERTDIAG,1,-1);
                    handlerMsg.obj=null;
                    target.outHandler.sendMessageDelayed(handlerMsg,1*1000);
                    break;
                case HANDLER_SUBMIT_SUCESS_UPLOADPIC_FAIL:
                    target.tvDiagText.setText("提交成功，但图片上传失败！");
                    handlerMsg = target.outHandler.obtainMessage(HANDLER_CLOSE_ALERTDIAG,1,-1);
                    handlerMsg.obj=null;
                    target.outHandler.sendMessageDelayed(handlerMsg,1*1000);
                    break;
                case HANDLER_SAVE_OTHER:
                    // Carries the picture name in obj and, in arg1, the report id that writeToDb
                    // read from the server's "data" field.
                    String reportPicName=(String)msg.obj;
                    int reportId=msg.arg1;
                    // The picture path is read from the activity field at this moment, so a change
                    // made after submit would be used here.
                    target.uploadReportPic(reportId,target.reportPicPath,reportPicName);
                    break;
                case HANDLER_CLOSE_ALERTDIAG:
                    // Dismisses only a showing dialog.
                    if(target.alertDialog.isShowing()){
                        target.alertDialog.dismiss();
                    }
                    int status=msg.arg1;
                    if(status==1){
                        target.finish();
                    }
                    break;
                default:
                    break;
            }


        }
    }


    /**
     * Reuses the delete-confirm bottom sheet layout: its title view becomes "album", its ok view
     * "camera", its default view "delete picture", and its no view plain cancel.
     */
    private void addPicFromAlbumOrTake(){
        final BottomSheetDialog bottomSheetDialogBackPic = new BottomSheetDialog(this, R.style.BottomSheetEdit);
        final View bottomSheetView = View.inflate(this, R.layout.delete_conform_bsd, null);
        final TextView cancelDialogFromFile = bottomSheetView.findViewById(R.id.tvBsdTitleMydetail);
        final TextView cancelToFile = bottomSheetView.findViewById(R.id.tvBsdNoMydetail);
        cancelDialogFromFile.setText("手机相册");
        cancelDialogFromFile.setTextColor(getResources().getColor(R.color.colordiagblue));
        final TextView useCameraTakePic = bottomSheetView.findViewById(R.id.tvBsdOkMydetail);
        useCameraTakePic.setText("拍照");
        useCameraTakePic.setTextColor(getResources().getColor(R.color.colordiagblue));
        bottomSheetDialogBackPic.setContentView(bottomSheetView);
        final TextView tvBsdDefault = bottomSheetView.findViewById(R.id.tvBsdDefault);
        tvBsdDefault.setVisibility(View.VISIBLE);
        tvBsdDefault.setTextColor(getResources().getColor(R.color.colordiagblue));
        tvBsdDefault.setText("删除图片");
        Window win = bottomSheetDialogBackPic.getWindow();
        if (win != null) {
            View bottomSheet = win.findViewById(R.id.design_bottom_sheet);
            // Makes the sheet container transparent so only the inflated layout's own background
            // shows.
            bottomSheet.setBackgroundResource(android.R.color.transparent);
        }

        bottomSheetDialogBackPic.show();
        cancelDialogFromFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //从相册中选取
                Intent intentFromAlbum = new Intent(Intent.ACTION_PICK);
                intentFromAlbum.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                intentFromAlbum.putExtra("return-data", true);
                // Starting an intent that no app handles would throw ActivityNotFoundException, so
                // the code shows a toast instead.
                if (intentFromAlbum.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intentFromAlbum, FROM_ALBUM_REQUEST);
                } else {
                    Toast.makeText(ShowContentReportActivity.this, "没有找到手机里的相册！", Toast.LENGTH_SHORT).show();
                }
                bottomSheetDialogBackPic.dismiss();
            }
        });

        useCameraTakePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //拍照
                String[] permissionArray={Manifest.permission.CAMERA};
                String[] mustPermissionArray={Manifest.permission.CAMERA};
                // The camera is not opened here; RequestPemssionAty asks for CAMERA, and its
                // RESULT_OK in onActivityResult is what launches the camera.
                Intent intent = new Intent(ShowContentReportActivity.this, RequestPemssionAty.class);
                intent.putExtra("permissionArray", permissionArray);
                intent.putExtra("mustPermissionArray", mustPermissionArray);
                intent.putExtra("needGotoPermissionWin", true);
                startActivityForResult(intent,REQUEST_PERMISSION_CODE);
                bottomSheetDialogBackPic.dismiss();
            }
        });

        tvBsdDefault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the path means the next submit sends no picture name and skips the
                // upload.
                reportPicPath=null;
                ivReportPicV.setImageDrawable(getResources().getDrawable(R.drawable.addpic));

                bottomSheetDialogBackPic.dismiss();

            }
        });

        cancelToFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bottomSheetDialogBackPic.dismiss();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_PERMISSION_CODE:
                if (resultCode == RESULT_OK) {
                    // Without mounted external storage the toast shows and the break leaves the
                    // switch, so the camera is never started.
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        takePicFile = new File(getExternalCacheDir(), "reportPicInTmp.jpg");//写入外部存储临时文件
                        try {
                            // Any earlier photo is deleted first, so the camera writes into an
                            // empty file.
                            if (takePicFile.exists()) { //文件已存在则先删除
                                takePicFile.delete();
                            }
                            takePicFile.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        Toast.makeText(ShowContentReportActivity.this, "没有安装SD卡", Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if (Build.VERSION.SDK_INT >= 24) {
                        takePicFileUri = FileProvider.getUriForFile(ShowContentReportActivity.this, getPackageName() + ".fileprovider", takePicFile);
                    } else {
                        takePicFileUri = Uri.fromFile(takePicFile);
                    }
                    Intent intent2 = new Intent();
                    intent2.setAction(MediaStore.ACTION_IMAGE_CAPTURE);//系统自带的Action，启动照相机
                    intent2.putExtra(MediaStore.EXTRA_OUTPUT, takePicFileUri);
                    // Lets the camera app access the content URI it was given.
                    intent2.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    if (intent2.resolveActivity(getPackageManager()) != null) {
                        startActivityForResult(intent2, TAKE_PHOTO_REQUEST);
                    } else {
                        Toast.makeText(ShowContentReportActivity.this, "打开手机照相机出错！", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case TAKE_PHOTO_REQUEST:
                // The photo is read from takePicFileUri, because the camera writes to EXTRA_OUTPUT
                // instead of returning data.
                if (resultCode == RESULT_OK && takePicFileUri != null) {
                    reportPicPath= GetPicPathFromUri.getRealPathFromUri(this,takePicFileUri);
                    // Glide loads the file scaled and center-cropped to 300x300 into the picture
                    // slot.
                    Glide.with(this)
                            .load(new File(reportPicPath))
                            .override(300, 300)
                            .centerCrop()
                            .into(ivReportPicV);
                }
                break;
            case FROM_ALBUM_REQUEST:
                // A resultCode of 0 is RESULT_CANCELED; any other result with a data URI is
                // treated as a picked image.
                if (resultCode != 0 && data.getData() != null) {
                    try {
                        reportPicPath= GetPicPathFromUri.getRealPathFromUri(this,data.getData());
                        Glide.with(this)
                                .load(new File(reportPicPath))
                                .override(300, 300)
                                .centerCrop()
                                .into(ivReportPicV);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * Posts without parameters. On status 200 with a non-empty "data" array it creates one
     * RadioButton per entry, using "id" as the view id and "questTitle" as the label, then asks
     * the Handler to lay them out.
     */
    private void queryQuestClassify(){

        Map<String,Object> paramUrl=null;
        Map<String,Object> paramSubmitMap=null;
        String paramJsonStr=null;
        HttpURLConnectionUtil.CallBack callBack=new HttpURLConnectionUtil.CallBack(){
            @Override
            public void onRequestComplete(Object result) {
                JSONObject jsonObject = null;
                // The callback's thread has no Looper of its own, and a Toast needs one, so the
                // message is posted to the main looper.
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(ShowContentReportActivity.this,"连接超时！", Toast.LENGTH_SHORT).show());
                    return;
                }
                try {
                    jsonObject = new JSONObject(result.toString());
                    int resultStatus = jsonObject.getInt("status");
                    if (resultStatus == 200) {
                        JSONArray jsonArray=jsonObject.getJSONArray("data");
                        if(jsonArray.length()>0){

                            for(int i=0;i<jsonArray.length();i++){
                                // The loop reuses jsonObject for each array entry.
                                jsonObject=jsonArray.getJSONObject(i);
                                RadioButton rb = new RadioButton(ShowContentReportActivity.this);
                                rb.setId(jsonObject.getInt("id"));
                                rb.setText(jsonObject.getString("questTitle"));
                                rbList.add(rb);
                            }

                            // Layout runs only when at least one reason came back; an empty array
                            // leaves the group blank.
                            Message msg = new Message();
                            msg.what = HANDLER_REFRESH_QUEST_CLASSIFY;
                            outHandler.sendMessage(msg);

                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        };

        HttpURLConnectionUtil.post(this,"/show/getReportQuestClassify",paramUrl,null,null,callBack);

    }
    /**
     * Uploads the chosen picture tied to the saved report id. A null, empty or missing path
     * returns without sending any message.
     */
    private void uploadReportPic(int id, String reportPicPath, final String reportPicName){

        if(reportPicPath==null||reportPicPath.equals("")){
            return;
        }
        File file=new File(reportPicPath);
        if(!file.exists()){
            return;
        }

        final HttpURLConnectionUtil.CallBack callBack =  new HttpURLConnectionUtil.CallBack(){
            @Override
            public void onRequestComplete(Object result) {
                // A timeout or a non-200 status still counts as a saved report with a failed
                // picture; only status 200 gives plain success.
                if(result.toString().equals("timeOut")){
                    Message msg = outHandler.obtainMessage(HANDLER_SUBMIT_SUCESS_UPLOADPIC_FAIL);
                    msg.obj = null;
                    outHandler.sendMessage(msg);
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        if (jsonObject.getInt("status") == 200) {
                            Message msg = outHandler.obtainMessage(HANDLER_SUBMIT_SUCESS);
                            msg.obj = null;
                            outHandler.sendMessage(msg);
                        }else{
                            Message msg = outHandler.obtainMessage(HANDLER_SUBMIT_SUCESS_UPLOADPIC_FAIL);
                            msg.obj = null;
                            outHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        };

        Map<String,Object> params=new HashMap<String,Object>();
        // Upload parameters: the "reportPic" type, the report id returned when the record was
        // saved, and the same file name that was sent with the record.
        params.put("type","reportPic");
        params.put("id",id);
        params.put("fileName",reportPicName);
        HttpURLConnectionUtil.postUploadFile(this,"/file/uploadPic",params,null,file,callBack);

    }
    /**
     * Shows the progress dialog, then posts the report record. The reply decides whether to chain
     * the picture upload, report success, or report failure.
     */
    private void writeToDb(int dataId,int reportClassifyId,String reportDetail,int accountId){

        alertDialog.show();
        tvDiagText.setText("正在提交...");


        String submitUrl="/show/submitReportRecord";
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("dataId",dataId);
        params.put("reportClassifyId",reportClassifyId);
        params.put("reportDetail",reportDetail);
        params.put("accountId",accountId);
        params.put("devSign",common.getDeviceSign(this));
        params.put("devDesc",common.getDevDesc());
        if(!TextUtils.isEmpty(reportPicPath)){
            // Name format is "rtPic.dataId" + dataId + "." + millis + ".jpg"; for example, dataId
            // 42 gives "rtPic.dataId42.<current millis>.jpg".
            reportPicName="rtPic"+".dataId"+dataId+"."+System.currentTimeMillis()+".jpg";
            params.put("reportPicName",reportPicName);
        }
        HttpURLConnectionUtil.CallBack callBack =  new HttpURLConnectionUtil.CallBack() {

            @Override
            public void onRequestComplete(Object result) {
                // A "timeOut" result shows the timeout text; any other result is parsed as JSON
                // with a "status" field.
                if(result.equals("timeOut")){
                    Message msg = outHandler.obtainMessage(HANDLER_SUBMIT_FAIL_TIMEOUT);
                    msg.obj = null;
                    outHandler.sendMessage(msg);
                }else{
                    try {
                        JSONObject jsonObject = new JSONObject(result.toString());
                        if (jsonObject.getInt("status") == 200) {
                            // With a picture, success is not shown yet: the Handler first runs the
                            // upload, and the upload's reply sends the final success message.
                            if(!TextUtils.isEmpty(reportPicPath)){
                                //上传图片 上传完毕后直接结束界面
                                int reportId=jsonObject.getInt("data");
                                Message msg=  outHandler.obtainMessage(HANDLER_SAVE_OTHER,reportId,-1,reportPicName);
                                outHandler.sendMessage(msg);
                            }else{
                                Message msg=  outHandler.obtainMessage(HANDLER_SUBMIT_SUCESS);
                                outHandler.sendMessage(msg);
                            }
                        } else {
                            // Any non-200 status shows the generic failure and keeps the form
                            // open.
                            Message msg=  outHandler.obtainMessage(HANDLER_SUBMIT_FAIL);
                            outHandler.sendMessage(msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }


            }
        };

        HttpURLConnectionUtil.post(this,submitUrl,params,null,null,callBack);

    }
    /**
     * Required by View.OnClickListener; every view here uses its own anonymous listener, so this
     * method does nothing.
     */
    @Override
    public void onClick(View v) {

    }
}
