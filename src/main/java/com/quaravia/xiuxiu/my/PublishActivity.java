/*
 * Hosts one of four publishing fragments (write, picture, audio, video) in the flPublish
 * container, chosen by the CLASSIFYID extra; any other value adds no fragment. When ISMYHYFLAG is
 * false, or for type 0, the fragment is committed straight away. For types 1 to 3 with the flag
 * set, the fragment is committed only after a POST to /publish/getData has filled the activity's
 * lists and maps. Follow-up POSTs to /file/getFileList then drop audio entries, or clear the video
 * map, when their files are not in the remote list, and fill the matching "Old" copies. The public
 * getters hand out these same objects, and the colour mode is applied at creation and again each
 * time the registered colour-mode listener fires.
 */
package com.quaravia.xiuxiu.my;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.ContainerActivity;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.WindowSoftModeAdjustResizeExecutor;
import com.quaravia.xiuxiu.common.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PublishActivity extends ContainerActivity implements ListenerClass.ListenerInterface {
    /**
     * Taken from the PUBLISHERID extra (0 when absent) and passed unchanged to whichever fragment
     * is created.
     */
    private int publisherid;
    private int classifyid;
    private boolean isMyHyFlag;
    /**
     * title through backpicpath are set only by the getData response, so the new-item fragments
     * built in onCreate receive null title and cover values.
     */
    private String title;
    private String content;
    private String duration;
    private String otherinfo;
    private String dataCoverPic;
    private String backpicpath;
    /**
     * Colour mode from the starting intent; setPresentColorMode treats 2 and 1 specially and
     * handles every other value through the parameter map.
     */
    private int presentColorMode;
    /**
     * Content base URL from HttpURLConnectionUtil, then the data id and a slash; for example, data
     * id 7 gives the base followed by "7/". Picture paths are built by appending file names to it.
     */
    private String urlStrPrefix;
    /**
     * The next four arrays hold the parts of the semicolon-separated response fields, each indexed
     * in step with the file names in content.
     */
    private String[] dataPathArray;
    private String[] nameArray;
    private String[] durationArray;
    private String[] picArray;
    private FrameLayout clPublish;

    /**
     * Each map holds "dataPath" (the full URL) and "saveName" (the bare file name) for one
     * picture; the Old list holds references to the same map objects.
     */
    private List<HashMap<String, String>> picPathListAty;
    private List<HashMap<String, String>> picPathListAtyOld;
    /**
     * For video, this holds duration, cover, path and optional thumbnail keys. It is emptied by
     * getRemoteVideoList when the content or cover file is not listed remotely.
     */
    private HashMap<String,Object> videoInfoMapAty;
    private HashMap<String,Object> videoInfoMapAtyOld;
    /**
     * Created in onCreate for type 3 but never filled in this class.
     */
    private List<HashMap<String,Object>> videoInfoListAty;
    /**
     * Each map holds "audioPath", "audioTitle" and "audioDuration"; the Old list holds the entries
     * that survive the remote file check.
     */
    private List<HashMap<String,String>> audioInfoListAty;
    private List<HashMap<String,String>> audioInfoListAtyOld;
    private List<String> picGetPathListAty;
    private List<PublishPicGetListHolder> itemListAty;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_activity);
        WindowSoftModeAdjustResizeExecutor.assistActivity(this);

        Intent intent = getIntent();
        publisherid = intent.getIntExtra("PUBLISHERID",0);
        classifyid = intent.getIntExtra("CLASSIFYID",0);
        isMyHyFlag = intent.getBooleanExtra("ISMYHYFLAG",false);
        presentColorMode = intent.getIntExtra("presentColorMode",0);
        // Defaults to -1 when the extra is missing, which makes urlStrPrefix end in "-1/".
        int dataid = intent.getIntExtra("DATAID",-1);
        String daEnum = HttpURLConnectionUtil.getDataContentUrlStr();
        urlStrPrefix = daEnum + dataid +"/";
        clPublish = findViewById(R.id.flPublish);
        // Must run after findViewById, because setPresentColorMode sets the background on
        // clPublish.
        setPresentColorMode(presentColorMode);

        FragmentTransaction transaction ;
        PublishWriteFragment publishWriteFragment;
        PublishPicFragment publishPicFragment;
        PublishAudioFragment publishAudioFragment;
        PublishVideoFragment publishVideoFragment;
        switch(classifyid){
            case 0:
                // Type 0 ignores isMyHyFlag and always shows the write fragment at once, passing
                // the data id through.
                publishWriteFragment = PublishWriteFragment.newInstance(classifyid,1,publisherid,isMyHyFlag,dataid,presentColorMode);
                transaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.replace(R.id.flPublish,publishWriteFragment, "PublishWriteFragment").addToBackStack(null).commit();
                break;
            case 1:
                // The lists are created before any fragment or query, because the getData callback
                // adds to picPathListAty and the getters return these fields.
                picPathListAty = new ArrayList<>();
                picPathListAtyOld = new ArrayList<>();
                picGetPathListAty = new ArrayList<>();
                itemListAty = new ArrayList<>();
                // New items get the fragment immediately; the break inside the if skips the query.
                // Editing an existing item falls through to queryData, and its fragment is
                // committed from the callback.
                if(!isMyHyFlag){
                    publishPicFragment = PublishPicFragment.newInstance(classifyid,2,publisherid,false,dataid,title,presentColorMode);
                    transaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.flPublish,publishPicFragment, "PublishPicFragment").addToBackStack(null).commit();
                    break;
                }
                queryData(this,classifyid,dataid,publisherid);
                break;
            case 2:
                audioInfoListAty = new ArrayList<>();
                audioInfoListAtyOld = new ArrayList<>();
                if(!isMyHyFlag){
                    publishAudioFragment = PublishAudioFragment.newInstance(classifyid,1,publisherid,false,dataid,title,dataCoverPic,presentColorMode);
                    transaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.flPublish,publishAudioFragment, "PublishAudioFragment").addToBackStack(null).commit();
                    break;
                }
                queryData(this,classifyid,dataid,publisherid);
                break;
            case 3:
                // The video maps must exist before getRemoteVideoList runs, because that method
                // clears videoInfoMapAtyOld as soon as it is called.
                videoInfoMapAty = new HashMap<>();
                videoInfoMapAtyOld = new HashMap<>();
                videoInfoListAty = new ArrayList<>();
                if(!isMyHyFlag){
                    publishVideoFragment = PublishVideoFragment.newInstance(classifyid,2,publisherid,false,dataid,title,presentColorMode);
                    transaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.replace(R.id.flPublish,publishVideoFragment, "PublishVideoFragment").addToBackStack(null).commit();
                    break;
                }
                queryData(this,classifyid,dataid,publisherid);
                break;
        }
        // Registered after the view is set up; onDestroy removes it again so that later colour
        // changes do not reach a destroyed activity.
        ListenerClass.addColorModeListener(this);

    }

    @Override
    protected void onDestroy(){
        ListenerClass.removeColorModeListener(this);
        super.onDestroy();
    }
    @Override
    protected void onResume(){
        super.onResume();
        // Reapplied on every resume, so a text-size change made elsewhere shows up when the user
        // returns.
        common.setGlobalTextSize(this);
    }
    /**
     * Sends the data id and device sign to /publish/getData. The callback fills the fields for the
     * given type and then commits that type's fragment, so the fragment is shown only after the
     * data is in place.
     */
    private void queryData(final Context act , final int classifyid , int dataid , int publisherid){
        String devSign = common.getDeviceSign(act);
        Map<String, Object> params = new HashMap<>();
        params.put("dataid",dataid);
        params.put("devSign",devSign);

        HttpURLConnectionUtil.post(act,"/publish/getData",params,null,null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                // A result equal to "timeOut" marks a timeout; the activity shows a toast and
                // finishes without parsing.
                if(result.equals("timeOut")){
                    String errorInfo = "网络连接超时，请检查网络...";
                    // Toast needs a Looper, so it is shown from the main looper.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast toast = Toast.makeText(act,errorInfo,Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        finish();
                    });
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    int status = jsonObject.getInt("status");
                    if(status == 200){
                        JSONObject data = jsonObject.getJSONObject("data");
                        // getString throws JSONException when a key is missing, so every one of
                        // these six keys must be present. Otherwise the catch below shows a toast
                        // and finishes the activity.
                        title = data.getString("title");
                        content = data.getString("content");
                        otherinfo = data.getString("otherinfo");
                        duration = data.getString("duration");
                        dataCoverPic = data.getString("datapic");
                        backpicpath = data.getString("backpicpath");
                        //------数据获取之后在进行fragment的载入------
                        if(null==content ){
                            return;
                        }
                        switch(classifyid){
                            case 1:
                                // content lists picture file names separated by semicolons. For
                                // example, "a.jpg;b.jpg" gives two maps, with dataPath set to
                                // urlStrPrefix+"a.jpg" and then urlStrPrefix+"b.jpg".
                                picArray = content.split(";");
                                for (String aPicArray : picArray) {
                                    HashMap<String, String> map = new HashMap<>();
                                    String url = urlStrPrefix + aPicArray;
                                    map.put("dataPath", url);
                                    map.put("saveName", aPicArray);
                                    picPathListAty.add(map);
                                }
                                picPathListAtyOld.addAll(picPathListAty);
                                // Replaces the lists created in onCreate with fresh empty ones, so
                                // any earlier references to them no longer match these fields.
                                picGetPathListAty = new ArrayList<>();
                                itemListAty = new ArrayList<>();
                                PublishPicFragment publishPicFragment = PublishPicFragment.newInstance(classifyid,2,publisherid,isMyHyFlag,dataid,title,presentColorMode);
                                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                // commitAllowingStateLoss does not throw if the activity state has
                                // already been saved, which can happen because the response
                                // arrives at an arbitrary time.
                                transaction.replace(R.id.flPublish,publishPicFragment, "PublishPicFragment").addToBackStack(null).commitAllowingStateLoss();
                                break;
                            case 2:
                                // Entry i pairs path i, name i and duration i, so otherinfo and
                                // duration need at least as many semicolon parts as content.
                                dataPathArray = content.split(";");
                                nameArray = otherinfo.split(";");
                                durationArray = duration.split(";");
                                for(int i = 0; i<dataPathArray.length;i++){
                                    HashMap<String,String> map = new HashMap<>();
                                    map.put("audioPath",dataPathArray[i]);
                                    map.put("audioTitle",nameArray[i]);
                                    map.put("audioDuration",durationArray[i]);
                                    audioInfoListAty.add(map);
                                }
                                // The file check runs asynchronously, and the fragment is
                                // committed right after it starts. Entries can therefore disappear
                                // from audioInfoListAty after the fragment is already showing.
                                getRemoteAudioList(String.valueOf(dataid),audioInfoListAty);
                                PublishAudioFragment publishAudioFragment = PublishAudioFragment.newInstance(classifyid,1,publisherid,isMyHyFlag,dataid,title,dataCoverPic,presentColorMode);
                                FragmentTransaction transaction_audio = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                transaction_audio.replace(R.id.flPublish,publishAudioFragment, "PublishAudioFragment").addToBackStack(null).commitAllowingStateLoss();

                                break;
                            case 3:

                                videoInfoMapAty.put("videoDuration",duration);
                                videoInfoMapAty.put("dataCoverPic",dataCoverPic);
                                // Unlike the picture paths, the video path is built from the base
                                // URL again rather than from urlStrPrefix; both give the same
                                // prefix for this data id.
                                videoInfoMapAty.put("videoPath",HttpURLConnectionUtil.getDataContentUrlStr() + dataid + "/" + content);
                                // Skipped when backpicpath is null, empty, or the two-character
                                // string of a pair of quotes. A comma split into one part sets
                                // only the thumbnail, two parts set the thumbnail and the special
                                // cover, and more than two set neither.
                                if(backpicpath!=null && !backpicpath.equals("") && !backpicpath.equals("\"\"")){
                                    String[] backPics = backpicpath.split(",");
                                    if(backPics.length==1){
                                        videoInfoMapAty.put("videoThumbPicFOri",backPics[0]);
                                    }else if(backPics.length==2){
                                        videoInfoMapAty.put("videoThumbPicFOri",backPics[0]);
                                        videoInfoMapAty.put("dataCoverPicSpecFOri",backPics[1]);
                                    }
                                }
                                // Two separate checks, one for the video file under "dataContent"
                                // and one for the cover under "dataCoverPic"; if either file is
                                // missing, videoInfoMapAty is cleared.
                                getRemoteVideoList("dataContent",String.valueOf(dataid),content);
                                getRemoteVideoList("dataCoverPic",String.valueOf(dataid),dataCoverPic);
                                PublishVideoFragment publishVideoFragment = PublishVideoFragment.newInstance(classifyid,2,publisherid,isMyHyFlag,dataid,title,presentColorMode);
                                FragmentTransaction transaction_video = getSupportFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                                transaction_video.replace(R.id.flPublish,publishVideoFragment, "PublishVideoFragment").addToBackStack(null).commitAllowingStateLoss();
                                break;
                            default:
                                break;
                        }

                    }else{
                        // Any status other than 200 shows a toast and finishes the activity, so no
                        // fragment is added.
                        String errorInfo = "没有获取数据，请检查网络或稍候再试...";
                        new Handler(Looper.getMainLooper()).post(() -> {
                            Toast toast = Toast.makeText(act,errorInfo,Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER,0,0);
                            toast.show();
                            finish();
                        });
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    String errorInfo = "数据获取出错，请检查网络或稍候再试...";
                    new Handler(Looper.getMainLooper()).post(() -> {
                        Toast toast = Toast.makeText(act,errorInfo,Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                        finish();
                    });
                }
            }
        });
    }
    /**
     * Posts the type and the data id as subType to /file/getFileList. videoInfoMapAty is kept only
     * if the returned name array contains fileName exactly. videoInfoMapAtyOld is emptied now,
     * when the request is sent, and only added to in the callback.
     */
    private void getRemoteVideoList(String type, String subType, final String fileName){
        videoInfoMapAtyOld.clear();
        Map<String, Object> params = new HashMap<>();
        params.put("type",type);
        params.put("subType",subType);

        HttpURLConnectionUtil.post(PublishActivity.this,"/file/getFileList",params,null,null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> {
                        String errorInfo = "连接超时，请检查网络！";
                        Toast toast = Toast.makeText(PublishActivity.this, errorInfo, Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                    });
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // the remote file list must contain the file, otherwise the video info is dropped
                        int hasFlag = 0;
                        // Counts exact matches; any count above zero keeps the map, so duplicate
                        // names in the list make no difference.
                        for (int i = 0; i < data.length(); i++) {
                            String nameStr = data.getString(i);
                            if(nameStr.equals(fileName)){
                                hasFlag += 1;
                            }
                        }
                        if(hasFlag==0){
                            videoInfoMapAty.clear();
                        }
                    } else {
                        videoInfoMapAty.clear();
                    }
                    // putAll only adds, so an entry copied here by the first of the two callbacks
                    // stays in the Old map even if the second callback clears videoInfoMapAty.
                    videoInfoMapAtyOld.putAll(videoInfoMapAty);
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        String errorInfo = "获取数据出错，请检查网络或稍候再试！";
                        Toast toast = Toast.makeText(PublishActivity.this, errorInfo, Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                    });
                    return;
                }
            }
        });
    }
    /**
     * These getters return the live fields, not copies. A field belonging to another type stays
     * null; for example, the audio list is null when the type is 1.
     */
    public List<HashMap<String,String>> getAudioInfoListAty(){
        return audioInfoListAty;
    }
    public List<HashMap<String,String>> getAudioInfoListAtyOld(){
        return audioInfoListAtyOld;
    }
    public List<PublishPicGetListHolder> getItemListAty(){
        return itemListAty;
    }

    public List<String> getPicGetPathListAty(){
        return picGetPathListAty;
    }

    public List<HashMap<String, String>> getPicPathListAty() {
        return picPathListAty;
    }

    public List<HashMap<String, String>> getPicPathListAtyOld() {
        return picPathListAtyOld;
    }
    public List<HashMap<String,Object>> getVideoInfoListAty(){
        return videoInfoListAty;
    }

    public HashMap<String, Object> getVideoInfoMapAty() {
        return videoInfoMapAty;
    }

    /**
     * The pending file-list callbacks read the field, so if the map is replaced before they run,
     * they clear and copy from the new map.
     */
    public void setVideoInfoMapAty(HashMap<String, Object> videoInfoMapAty) {
        this.videoInfoMapAty = videoInfoMapAty;
    }

    public HashMap<String, Object> getVideoInfoMapAtyOld() {
        return videoInfoMapAtyOld;
    }
    /**
     * Keeps only the entries whose audioPath (the bare name from content, without the URL prefix)
     * appears in the remote "dataContent" list for this data id. A non-200 status empties the
     * list.
     */
    private void getRemoteAudioList(String subType, final List<HashMap<String,String>> holderList){

        Map<String, Object> params = new HashMap<>();
        params.put("type","dataContent");
        params.put("subType",subType);

        HttpURLConnectionUtil.post(PublishActivity.this,"/file/getFileList",params,null,null, new HttpURLConnectionUtil.CallBack() {
            @Override
            public void onRequestComplete(Object result) {
                if(result.equals("timeOut")){
                    new Handler(Looper.getMainLooper()).post(() -> {
                        String errorInfo = "连接超时，请检查网络！";
                        Toast toast = Toast.makeText(PublishActivity.this, errorInfo, Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                    });
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(result.toString());
                    int status = jsonObject.getInt("status");
                    if (status == 200) {
                        JSONArray data = jsonObject.getJSONArray("data");
                        // drop entries whose audio file is missing from the remote list
                        int size = holderList.size();

                        // Runs from the last index down, so removing index j does not shift
                        // entries that are still unchecked. With three entries, removing index 2
                        // leaves indices 0 and 1 in place for the next checks.
                        for(int j=size-1;j>=0;j--){
                            int flagtemp = 0;
                            for (int i = 0; i < data.length(); i++) {
                                if(data.getString(i).equals(holderList.get(j).get("audioPath"))){
                                    flagtemp +=1;
                                }
                            }
                            if(flagtemp == 0){
                                holderList.remove(j);
                            }
                        }



                    } else {
                        holderList.clear();
                    }
                    // Adds the surviving map objects rather than replacing the list, so the Old
                    // list matches only when this runs once per query.
                    audioInfoListAtyOld.addAll(holderList);
                } catch (JSONException e) {
                    e.printStackTrace();
                    new Handler(Looper.getMainLooper()).post(() -> {
                        String errorInfo = "获取数据出错，清稍候再试！";
                        Toast toast = Toast.makeText(PublishActivity.this, errorInfo, Toast.LENGTH_SHORT);
                        toast.show();
                        finish();
                    });
                    return;
                }
            }
        });
    }
    //重写backPressed方法---------------start
    @Override
    public void onBackPressed() {
        // Looks up the fragment now in the container and passes Back to its own onBackPress when
        // it is one of the four publish fragments and is visible. Otherwise the default handling
        // runs and pops the back stack entry added by the transactions.
        Fragment writeFrag = getSupportFragmentManager().findFragmentById(R.id.flPublish);
        if ((writeFrag instanceof PublishWriteFragment) && !writeFrag.isHidden()){
            ((PublishWriteFragment) writeFrag).onBackPress();
        }else if((writeFrag instanceof PublishPicFragment) && !writeFrag.isHidden()){
            ((PublishPicFragment) writeFrag).onBackPress();
        }else if((writeFrag instanceof PublishAudioFragment) && !writeFrag.isHidden()){
            ((PublishAudioFragment) writeFrag).onBackPress();
        }else if((writeFrag instanceof PublishVideoFragment) && !writeFrag.isHidden()){
            ((PublishVideoFragment) writeFrag).onBackPress();
        }else{
            super.onBackPressed();
        }
    }
    //重写backPressed-------------------end

    @Override
    public void listenerInterfaceCall(){

    }
    @Override
    public void listenerInterfaceCallBack(){

    }
    /**
     * Reads the current mode from the App object and reapplies it. The presentColorMode field is
     * not updated here, so later fragments are still created with the mode from the intent.
     */
    @Override
    public void listenerCallSetColorMode(){
        App application = (App)getApplication();
        int tempColorMode = application.getPresentColorMode();
        setPresentColorMode(tempColorMode);
    }
    /**
     * Mode 2 sets a drawable background and mode 1 a white one. Every other mode uses the
     * "publishAtyBackColor" parameter, falling back to the default drawable when it is null or the
     * literal two-quote string. On API 23 and above, mode 1, or a "publishAtyTextColorDark" value
     * of "1", calls setStatusBarTextColor with true.
     */
    private void setPresentColorMode(int colorMode){


        if(colorMode==2){
            clPublish.setBackground(getDrawable(R.drawable.my_activity_back_b_layerlist));
        }else if(colorMode==1){
            clPublish.setBackgroundColor(getResources().getColor(R.color.colorWhite));
            if(Build.VERSION.SDK_INT>=23){
                //setLightStatusBar
                common.setStatusBarTextColor(this,true);
            }
        }else{
            String colorStr = common.paramMap.get("publishAtyBackColor");
            if(colorStr==null || colorStr.equals("\"\"")){
                clPublish.setBackground(getDrawable(R.drawable.my_activity_back_layerlist));
            }else{
                // Color.parseColor throws IllegalArgumentException for a string it cannot parse,
                // such as one that is not in #RRGGBB or #AARRGGBB form.
                clPublish.setBackgroundColor(Color.parseColor(colorStr.trim()));
            }
            String textDark = common.paramMap.get("publishAtyTextColorDark");
            if(textDark!=null && textDark.equals("1") && Build.VERSION.SDK_INT>=23){
                //setLightStatusBar
                common.setStatusBarTextColor(this,true);
            }
        }

    }
}
