/*
 * Registration step where the user picks a head picture, crops it, sees it scaled in an image view
 * and uploads it when tapping done. Tapping the image or its caption opens a bottom sheet. The
 * album choice goes straight to cropping. The camera choice first runs a permission activity, then
 * a capture into a temp file, then cropping. All results come back through onActivityResult, keyed
 * by request code. The fields cropInFile and cropInFileUri carry the temp photo from the
 * permission step through capture and crop until the file is deleted after cropping.
 */
package com.quaravia.xiuxiu.login;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.CropImageActivity;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.UpdateAccountId;
import com.quaravia.xiuxiu.common.common;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import static android.app.Activity.RESULT_OK;

public class RegistSetHeadPicFrag extends Fragment {

/**
 * Bundle keys written by newInstance and read back in onCreate.
 */
private static final String ARG_PARAM1 = "accountId";
private static final String ARG_PARAM2 = "presentColorMode";//存储当前皮肤模式
private static final String ARG_PARAM3 = "presentStyle";

private ImageView ivRegSetHeadPic;
private int accountId;
private Context context;
private int presentColorMode;
private int presentStyle;
/**
 * Request codes let onActivityResult tell the album, camera and permission results apart; the crop
 * step uses the literal 444 instead.
 */
private static final int FROM_ALBUM_REQUEST = 111;
private static final int TAKE_PHOTO_REQUEST = 222;
/**
 * Width and height in pixels of the displayed bitmap; both sides get this value, so aspect ratio
 * is not kept.
 */
private static final int headPicSize=120;
private static final int REQUEST_PERMISSION_CODE=333;
/**
 * Camera output file in the external cache, recreated empty on each permission result and deleted
 * once cropping succeeds or fails.
 */
private File cropInFile;
/**
 * A content Uri on API 24 and above, otherwise a file Uri; passed to the camera as EXTRA_OUTPUT
 * and later to the crop activity.
 */
private Uri cropInFileUri;

public RegistSetHeadPicFrag() {
// Required empty public constructor
}

//获取图片并设置
private void getHeadPic(Uri uri) {
// Decodes the cropped image and stretches it to 120x120, so a 640x480 crop shows distorted. It
// then removes the temp camera file. Any exception is only printed, and the image view keeps its
// old picture.
if (uri != null) {
try (InputStream in = context.getContentResolver().openInputStream(uri)) {
Bitmap img1 = BitmapFactory.decodeStream(in);
Bitmap img2=Bitmap.createScaledBitmap(img1,headPicSize,headPicSize,true);
ivRegSetHeadPic.setImageBitmap(img2);
if (cropInFile.exists()){
cropInFile.delete();
}
cropInFileUri=null;
} catch (Exception e) {
e.printStackTrace();
String ex = e.getMessage();
}
}
}

private void myPicCrop(Uri uri){
// Starts CropImageActivity with the source Uri as a string and mode 1; its result returns under
// request code 444 with the extra CROPRESULTURI.
Intent intent = new Intent(context, CropImageActivity.class);
//传递源图片的uri
intent.putExtra("IMAGEURISTR", uri.toString());
//传递模式
intent.putExtra("CROPSHATE",1);
//跳转
startActivityForResult(intent, 444);
}

/**
 * Use this instead of the constructor so the arguments are kept when the fragment is recreated.
 */
public static RegistSetHeadPicFrag newInstance(int accountId,int presentColorMode,int presentStyle) {
RegistSetHeadPicFrag fragment = new RegistSetHeadPicFrag();
Bundle args = new Bundle();
args.putInt(ARG_PARAM1, accountId);
args.putInt(ARG_PARAM2,presentColorMode);
args.putInt(ARG_PARAM3,presentStyle);
fragment.setArguments(args);
return fragment;
}

//底部弹出框设置头像
private void setHeadPic(Context context){
//底部dialog设置头像
final BottomSheetDialog bottomSheetDialogHeadPic = new BottomSheetDialog(context, R.style.BottomSheetEdit);
// Reuses a confirm-dialog layout: the title view acts as the album button, the OK view as the
// camera button and the No view as cancel.
View viewBSD = View.inflate(context, R.layout.delete_conform_bsd, null);
TextView tvBsdTitle = viewBSD.findViewById(R.id.tvBsdTitleMydetail);
TextView tvBSDNo = viewBSD.findViewById(R.id.tvBsdNoMydetail);//取消按钮

tvBsdTitle.setText("手机相册");
tvBsdTitle.setTextColor(getResources().getColor(R.color.colordiagblue));
TextView tvBsdOK = viewBSD.findViewById(R.id.tvBsdOkMydetail);//拍照按钮
tvBsdOK.setText("拍照");
tvBsdOK.setTextColor(getResources().getColor(R.color.colordiagblue));
bottomSheetDialogHeadPic.setContentView(viewBSD);
Window window = bottomSheetDialogHeadPic.getWindow();
if (window != null) {//设置背景
// Clears the bottom sheet's own background so only the inflated layout's background shows.
window.findViewById(R.id.design_bottom_sheet).setBackgroundResource(android.R.color.transparent);
}
bottomSheetDialogHeadPic.show();
//相册按钮
tvBsdTitle.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
// Picks from the external image store; the chosen item's Uri comes back as data.getData() under
// FROM_ALBUM_REQUEST.
Intent innerIntent = new Intent(Intent.ACTION_PICK);
innerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
innerIntent.putExtra("return-data",true);
startActivityForResult(innerIntent,FROM_ALBUM_REQUEST);
bottomSheetDialogHeadPic.dismiss();
}
});

//拍照
tvBsdOK.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v){

//申请权限
String needPermissionArray[ ]={Manifest.permission.CAMERA};//需要的权限
String mustPermissionArray[]={Manifest.permission.CAMERA};//必须的权限
Intent requestPermission=new Intent(getContext(),RequestPemssionAty.class);
requestPermission.putExtra("permissionArray",needPermissionArray);
requestPermission.putExtra("mustPermissionArray",mustPermissionArray);
requestPermission.putExtra("needGotoPermissionWin",true);
startActivityForResult(requestPermission, REQUEST_PERMISSION_CODE);
bottomSheetDialogHeadPic.dismiss();
}
});
//取消按钮
tvBSDNo.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
bottomSheetDialogHeadPic.dismiss();
}
});
}

/**
* 上传头像到服务器
* @param accountId 用户id
* @param context 上下文
* @param picDate 头像图片
*/
private void uploadHeadPic(int accountId,Context context,Bitmap picDate) {
if (picDate!=null) {
// Server file name is built from the account and the current time in milliseconds, e.g. id 42
// gives "headPic.42.<millis>".
String fileName="headPic."+accountId+"."+System.currentTimeMillis();
//准备数据
Map<String, Object> params = new HashMap<>();
params.put("type","headPic");//文件传到服务器类型
params.put("id", accountId);//用户id
params.put("fileName", fileName);//文件名
params.put("devSign", common.getDeviceSign(context));
params.put("devDesc", common.getDevDesc());
String token = UpdateAccountId.getToken(context);
// The callback gets either the literal "timeOut" or a JSON body whose "status" must be 200; any
// other status shows a failure toast.
HttpURLConnectionUtil.postUploadPic(context, "/file/uploadPic", params, token, picDate,
new HttpURLConnectionUtil.CallBack() {
@Override
public void onRequestComplete(Object result) {
//连接超时
if (result.toString().equals("timeOut")) {
// Toast needs a Looper, so it is posted to the main looper.
new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "连接超时，头像上传失败，可以个人信息中进行更新！", Toast.LENGTH_SHORT).show());
} else {
try {
JSONObject jsonObject = new JSONObject(result.toString());
int status = jsonObject.getInt("status");
if (status != 200) {
new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, "头像上传失败，可以个人信息中进行更新！", Toast.LENGTH_SHORT).show());
}
} catch (JSONException e) {
// A body that is not valid JSON is only printed, so the user sees no message.
e.printStackTrace();
}
}
}
});
}
}

//相册和拍照结果照片获取
@Override
public void onActivityResult(int requestCode, int resultCode, Intent data){
super.onActivityResult(requestCode,resultCode,data);
Uri uri=null;
switch (requestCode){
//相册
case FROM_ALBUM_REQUEST:
if (resultCode==RESULT_OK){
//判断相册选中结果是否有效
if (data.getData()!=null){
uri = data.getData();
myPicCrop(uri);
}
}
break;
//拍照
case TAKE_PHOTO_REQUEST:
if (resultCode==RESULT_OK) {
//拍照result条件下，默认在cropInFileUri路径下有图片保存，所以此处直接进入下步
uri=cropInFileUri;
myPicCrop(uri);
}
break;
//申请权限
case REQUEST_PERMISSION_CODE:
if (resultCode==RESULT_OK){
//判断SD卡是否挂载
if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
//头像file路径
cropInFile=new File(context.getExternalCacheDir(),"headPicCropInTmp.jpg");
//判断文件是否存在，存在即删除
try {
if (cropInFile.exists()) {
cropInFile.delete();
}
// Deleting first and then creating gives the camera a fresh empty file each time.
cropInFile.createNewFile();
} catch (Exception e) {
e.printStackTrace();
}
} else {
Toast.makeText(context, "没有安装SD卡", Toast.LENGTH_SHORT).show();
break;
}
//适应7.0以上拍照获取指定文件
if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
//转换为FileProvider获取的file路径
//获取fileProvider获取的file路径，需要manifest配置provider
cropInFileUri= FileProvider.getUriForFile(context,context.getPackageName()+".fileprovider",cropInFile);
}else{
cropInFileUri= Uri.fromFile(cropInFile);
}
//拍照
Intent takePhotoIntent =new Intent();
takePhotoIntent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT,cropInFileUri);
// Grants the camera app access to the content Uri it must write into.
takePhotoIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
startActivityForResult(takePhotoIntent, TAKE_PHOTO_REQUEST);
}
break;
//剪切返回
case 444:
if (resultCode==RESULT_OK){
String uriStr=data.getStringExtra("CROPRESULTURI");
uri=Uri.parse(uriStr);
getHeadPic(uri);
}else {
Toast.makeText(context, "无法剪切选择图片",Toast.LENGTH_SHORT).show();
//删除剪切前图片
try {
//判断文件是否存在，存在即删除
if (cropInFile.exists()){
cropInFile.delete();
}
cropInFileUri=null;
} catch (Exception e) {
e.printStackTrace();
String ex = e.getMessage();
}
}
break;
default:
break;
}
}

@Override
public void onCreate(Bundle savedInstanceState){
super.onCreate(savedInstanceState);
// Without arguments all three fields stay 0, so colour mode 0 with style 0 is used.
if (getArguments()!=null){
accountId=getArguments().getInt(ARG_PARAM1);
presentColorMode=getArguments().getInt(ARG_PARAM2);
presentStyle=getArguments().getInt(ARG_PARAM3);
}
context = getContext();
}

@Override
public View onCreateView(final @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedIntstanceState){
View view=inflater.inflate(R.layout.regist_set_head_pic_frag,container,false);
ivRegSetHeadPic=view.findViewById(R.id.ivRegSetHeadPic);
TextView tvRegSetHeadPic=view.findViewById(R.id.tvRegSetHeadPic);
TextView tvTitleBarBack=view.findViewById(R.id.tvTitleBarBackThree);
TextView tvTitleBarButton=view.findViewById(R.id.tvTitleBarButtonThree);
TextView tvTitleBarTitle=view.findViewById(R.id.tvTitleBarTitleThree);
tvTitleBarTitle.setText(getResources().getString(R.string.setHeadPic));
tvTitleBarButton.setText(getResources().getString(R.string.done));
ConstraintLayout rlRegTitle=view.findViewById(R.id.rlRegTitle);
// Top padding equals the status bar height so the title bar is not drawn under it.
rlRegTitle.setPadding(0, common.getStatusBarHeight(context),0,0);//为状态栏留出高度
int colorT;
// Mode 0 reads a hex colour from paramMap under "registAtyTextColorS" plus the style, e.g. style 2
// uses "registAtyTextColorS2", falling back to dark gray. Mode 1 is dark gray, mode 2 is white,
// and other modes keep the layout's colour.
switch (presentColorMode){
case 0:
String hexTextColor=common.paramMap.get("registAtyTextColorS"+presentStyle);
if (hexTextColor!=null){
colorT=Color.parseColor(hexTextColor);
}else{
colorT=getResources().getColor(R.color.colorDarkGray);
}
tvRegSetHeadPic.setTextColor(colorT);
break;
case 1:
colorT=getResources().getColor(R.color.colorDarkGray);
tvRegSetHeadPic.setTextColor(colorT);
break;
case 2:
colorT=Color.WHITE;
tvRegSetHeadPic.setTextColor(colorT);
break;
default:
break;
}

ivRegSetHeadPic.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
setHeadPic(context);
}
});

tvRegSetHeadPic.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
setHeadPic(context);
}
});

//标题done按钮
tvTitleBarButton.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
//上传头像到服务器
Bitmap bitmap= ((BitmapDrawable)ivRegSetHeadPic.getDrawable()).getBitmap();
uploadHeadPic(accountId,context,bitmap);
//结束fragment所在的activity
if (getActivity()!=null){
getActivity().finish();
}
}
});

//头部返回按钮
tvTitleBarBack.setOnClickListener(new View.OnClickListener() {
@Override
public void onClick(View v) {
if (getActivity()!=null){
// Back is handed to the host activity's normal back handling.
getActivity().onBackPressed();
}
}
});

return view;
}

@Override
public void onDetach(){
super.onDetach();
}

}
