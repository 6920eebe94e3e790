/*
 * Shows the audio files found in the device media store as a tickable list, plays a preview of a
 * row in a bottom dialog through a bound playback service, and lets the user record new audio
 * after a permission screen. Ticks collect in a pending list. Done moves them into the host
 * activity's audio list, which is shared by reference, refreshes the sibling PublishAudioFragment,
 * and removes the fragment in the flPublish container. A returned recording is checked against its
 * own duration and size limits and appended straight to the activity list. The color mode is
 * applied when the view is built and again on each ListenerClass notification, with the listener
 * registered in onCreateView and removed in onDestroyView.
 */
package com.quaravia.xiuxiu.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.MovableImageButton;
import com.quaravia.xiuxiu.common.PlaySoundService;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class PublishAudioGetFragment extends Fragment implements View.OnClickListener , ListenerClass.ListenerInterface {
    private final String TAG = PublishAudioGetFragment.class.toString();

    /**
     * Bundle keys used by newInstance for the path and the color mode; onCreate reads back only
     * the color mode under ARG_PARAM2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private View view;
    /**
     * Color mode from the arguments. Mode 2 and mode 1 choose fixed backgrounds, and any other
     * value uses the configured publishAtyBackColor or a drawable.
     */
    private int presentColorMode;
    /**
     * Captured in onCreate and used for the media store queries, toasts and status bar height.
     */
    private Context context;
    private boolean playIsPause = false;
    /**
     * Every audio row read by getAudio. Each row is a map with keys audioPath, audioTitle,
     * audioDuration and audioSize, all held as strings. The adapter holds this same list object,
     * so refilling it and notifying the adapter updates the picker.
     */
    private List<HashMap<String,String>> audioInfoList;
    /**
     * The host PublishActivity's list, shared by reference, so anything added here is what the
     * publish screen sees. It is set only in onCreateView and stays null if the host is not
     * available then.
     */
    private List<HashMap<String,String>> audioInfoListAty;
    /**
     * Rows ticked but not yet confirmed. It holds the same map objects as audioInfoList, and
     * contains and remove compare maps by their entries.
     */
    private List<HashMap<String,String>> audioInfoTempList;

    private TextView tvAudioGetBack;
    private TextView tvAudioGetDone;
    private MediaPlayer mediaPlayer;
    /**
     * Request code for the system recorder. Its result is read in onActivityResult.
     */
    private static final int REQUEST_RECORDER = 100;


    /**
     * Request code for the permission screen. A RESULT_OK under this code is what starts the
     * recorder, so the order is permission screen first and recorder second.
     */
    private static final int REQUEST_PERMISSION_CODE = 333;
    public PublishAudioGetFragment() {
        // Required empty public constructor
    }

    /**
     * Opens whatever activity handles RECORD_SOUND_ACTION. The recording comes back as a content
     * Uri in onActivityResult under REQUEST_RECORDER.
     */
    private void AudioRecord() {
        Intent audioRecordIntent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
        //启动录制
        startActivityForResult(audioRecordIntent, REQUEST_RECORDER);
    }


    /**
     * 从媒体库查询所有的音频。
     * */
    private void getAudio(){
        // Cleared first so that repeated calls, such as the one after a recording, replace the
        // rows instead of appending duplicates.
        audioInfoList.clear();

        final ContentResolver contentResolver = context.getContentResolver();
        // A null projection returns all columns, and sorting by DATE_ADDED with no direction lists
        // the oldest files first.
        Cursor cursor = contentResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,MediaStore.Audio.Media.DATE_ADDED);
        if (cursor!=null) {
            while (cursor.moveToNext()) {
                // Each row is read inside its own try, so a row that fails to read is skipped
                // while the rest are still added.
                try {
                    HashMap<String,String> map = new HashMap<>();

                    // All four values are kept as strings. Duration is in milliseconds and size is
                    // in bytes, and the checkbox handler parses both back to int.
                    String audioPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                    String audioName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                    String audioDuration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                    String audioSize = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));

                    map.put("audioPath",audioPath);
                    map.put("audioTitle",audioName);
                    map.put("audioDuration",audioDuration);
                    map.put("audioSize",audioSize);

                    audioInfoList.add(map);
                } catch (Throwable e) {
                    String ee = "getVideoPath: " + e.getMessage();
                }
            }
        }
        if (cursor != null) {
            cursor.close();
        }

    }
    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param colorMode 颜色模式
     * @return A new instance of fragment PublishAudioGetFragment.
     */
    public static PublishAudioGetFragment newInstance(String cropAudioPath,int colorMode) {
        // The path goes under ARG_PARAM1 and the color mode under ARG_PARAM2. Only the color mode
        // is read in onCreate.
        PublishAudioGetFragment fragment = new PublishAudioGetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, cropAudioPath);
        args.putInt(ARG_PARAM2,colorMode);

        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Mode 2 sets only the background. Mode 1 also darkens both title bar texts and, on API 23 and
     * up, tints the back text view's drawable. Any other mode uses the configured color string
     * when it is usable, or else falls back to a drawable.
     */
    private void setPresentColorMode(int colorMode){
        if(colorMode == 2){
            view.setBackgroundColor(context.getResources().getColor(R.color.colorDarkLittleGray));

        }else if(colorMode == 1) {
            view.setBackgroundColor(context.getResources().getColor(R.color.colorElightGray));
            tvAudioGetBack.setTextColor(getResources().getColor(R.color.colorDarkGray));
            tvAudioGetDone.setTextColor(getResources().getColor(R.color.colorDarkGray));
            // setCompoundDrawableTintList exists only from API 23, so older devices keep the
            // default tint.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//版本判断
                tvAudioGetBack.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
            }
        }else {
            String publishAtyBackColor = common.paramMap.get("publishAtyBackColor");
            // A missing value or the literal two-quote string falls back to the drawable. Any
            // other value is trimmed and must be a form Color.parseColor accepts, such as #RRGGBB,
            // or it throws.
            if(publishAtyBackColor != null && !publishAtyBackColor.equals("\"\"")) {
                view.setBackgroundColor(Color.parseColor(publishAtyBackColor.trim()));
            }else{
                view.setBackground(getResources().getDrawable(R.drawable.my_activity_back_shape));
            }
        }
    }

    @Override
    public void listenerInterfaceCall() {

    }

    @Override
    public void listenerCallSetColorMode() {
        // Reads the current mode from App and reapplies it. requireNonNull throws if the fragment
        // is no longer attached to an activity.
        int colorMode = ((App) Objects.requireNonNull(getActivity()).getApplication()).getPresentColorMode();
        setPresentColorMode(colorMode);
    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQUEST_RECORDER:
                    // Only a confirmed recording that carries data is processed; a cancelled one
                    // leaves the picker unchanged.
                    if(resultCode == Activity.RESULT_OK && data!=null){
                    //确定录音
                    audioInfoList.clear();
                    // The picker's rows are read again from the media store, the recording among
                    // them, and its adapter is told, so a recording kept out leaves the picker usable.
                    getAudio();
                    Objects.requireNonNull(((RecyclerView) view.findViewById(R.id.rvPublishGetAudio)).getAdapter()).notifyDataSetChanged();
                    Uri uri = data.getData();
                    if(uri!=null) {
                        ContentResolver contentResolver = context.getContentResolver();
                        // The recorder's Uri is queried for its own row so that its duration and
                        // size can be checked before it is accepted.
                        Cursor cursor = contentResolver.query(uri, null, null, null, null);
                        if (cursor != null) {
                            while (cursor.moveToNext()) {
                                HashMap<String,String> map = new HashMap<>();
                                // Recordings have their own limits: 600000 ms, which is 10
                                // minutes, and 20000000 bytes. For example, a 9.5-minute recording
                                // of 25000000 bytes fails only the size test, so it gets the toast
                                // and is not added. A toast reports that the file stays saved on
                                // the device but will not be uploaded.
                                int intD = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                                long intS = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                                if (intD > 600000 || intS > 20000000) {
                                    Toast.makeText(context,"音频已保存到本地，但由于太大不能上传。。。",Toast.LENGTH_SHORT).show();
                                } else {


                                    // These fields are read as strings so the map has the same
                                    // shape as the rows built by getAudio.
                                    String audioPath = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                                    String audioName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));

                                    String audioDuration = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                                    String audioSize = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));


                                    map.put("audioPath", audioPath);
                                    map.put("audioTitle", audioName);
                                    map.put("audioDuration", audioDuration);
                                    map.put("audioSize", audioSize);

                                    (audioInfoListAty).add(map);

                                    //更新publishAudioFrame
                                    if (getFragmentManager() != null) {
                                        // The sibling fragment is found by its tag and its audio
                                        // list is redrawn to show the new entry.
                                        PublishAudioFragment pvFragment = (PublishAudioFragment) getFragmentManager().findFragmentByTag("PublishAudioFragment");
                                        RecyclerView publishAudioCropRecycle = null;
                                        if (pvFragment != null) {
                                            publishAudioCropRecycle = Objects.requireNonNull(pvFragment.getView()).findViewById(R.id.rvPublishAudio);
                                        }
                                        if (publishAudioCropRecycle != null) {
                                            Objects.requireNonNull(publishAudioCropRecycle.getAdapter()).notifyDataSetChanged();
                                        }

                                    }


                                    if (getFragmentManager() != null) {
                                        // Removes the fragment currently in flPublish, and
                                        // requireNonNull throws if that container is empty. Any
                                        // pending ticks are then dropped.
                                        getFragmentManager().beginTransaction()
                                                .remove(Objects.requireNonNull(getFragmentManager().findFragmentById(R.id.flPublish))).commit();

                                        (audioInfoTempList).clear();
                                    }
                                }
                            }
                        }
                        if (cursor != null) {
                            cursor.close();
                        }
                    }

                }
                break;
            case REQUEST_PERMISSION_CODE:
                    if(resultCode == Activity.RESULT_OK){
                        // The permission screen reported success, so the recorder can start.
                        AudioRecord();
                    }
                    break;
            default:
                    break;
        }

    }




    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tvTitleBarSelectBack:

                // Back removes the fragment in flPublish without copying any pending ticks into
                // the activity list.
                if (getFragmentManager() != null) {

                    getFragmentManager().beginTransaction()
                            .remove(Objects.requireNonNull(getFragmentManager().findFragmentById(R.id.flPublish))).commit();
                }
                break;
            case R.id.tvTitleBarSelectDone:
                // With nothing ticked, Done does nothing and the picker stays open.
                if(audioInfoTempList.size()>0) {
                    if (getActivity() != null) {
                        (audioInfoListAty).addAll(audioInfoTempList);
                        (audioInfoTempList).clear();

                        if (getFragmentManager() != null) {
                            PublishAudioFragment pvFragment = (PublishAudioFragment) getFragmentManager().findFragmentByTag("PublishAudioFragment");
                            RecyclerView publishCropAudioRecycle = null;
                            EditText audioDes = null;
                            if (pvFragment != null) {
                                publishCropAudioRecycle = Objects.requireNonNull(pvFragment.getView()).findViewById(R.id.rvPublishAudio);
                                audioDes = ((EditText) pvFragment.getView().findViewById(R.id.etAudioDes));
                            }
                            if (publishCropAudioRecycle != null) {
                                Objects.requireNonNull(publishCropAudioRecycle.getAdapter()).notifyDataSetChanged();
                            }
                            if (audioDes != null) {
                                // The description takes the title at index 0 of the activity list,
                                // which is its earliest entry. For example, if the list already
                                // held A and the user picks B and C, the description becomes A's
                                // title.
                                audioDes.setText(audioInfoListAty.get(0).get("audioTitle"));
                            }
                        }

                        if (getFragmentManager() != null) {
                            getFragmentManager().beginTransaction()
                                    .remove(Objects.requireNonNull(getFragmentManager().findFragmentById(R.id.flPublish))).commit();
                        }
                    }
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the color mode is read back from the arguments.
        if (getArguments() != null) {
            presentColorMode = getArguments().getInt(ARG_PARAM2);
        }

        // Created in onCreate rather than onCreateView, so pending ticks survive the view being
        // rebuilt while this fragment instance lives.
        audioInfoTempList = new ArrayList<>();

        context = getContext();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.publish_audio_get_fragment, container, false);
        // The configured color is applied first, and setPresentColorMode below may override it
        // depending on the mode.
        String publishAtyBackColor = common.paramMap.get("publishAtyBackColor");
        if(publishAtyBackColor != null && !publishAtyBackColor.equals("\"\"")) {
            view.setBackgroundColor(Color.parseColor(publishAtyBackColor.trim()));
        }
        tvAudioGetBack = view.findViewById(R.id.tvTitleBarSelectBack);
        tvAudioGetDone = view.findViewById(R.id.tvTitleBarSelectDone);
        TextView tvTitle = view.findViewById(R.id.tvTitleBarSelectTitle);
        tvTitle.setText(getResources().getString(R.string.selectAudio));
        ConstraintLayout rlHead = view.findViewById(R.id.rlAudioGetHead);
        RecyclerView publishGetAudioRecycle = view.findViewById(R.id.rvPublishGetAudio);
        MovableImageButton mivMaike = view.findViewById(R.id.mivPubAudioGetMaike);
        TextView tvAudioCnt = view.findViewById(R.id.tvTitleBarSelectCnt);
        TextView tvLoading = view.findViewById(R.id.tvPublishGetAudioLoad);
        tvAudioGetBack.setOnClickListener(this);
        tvAudioGetDone.setOnClickListener(this);

        //设置背景颜色。
        setPresentColorMode(presentColorMode);

        // The header is pushed down by the status bar height so the title bar sits below it.
        rlHead.setPadding(0, common.getStatusBarHeight(context), 0, 0);//设置上电量格宽度

        //拦截触摸事件，不传给下方界面。
        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }

        });

        // The host is cast to PublishActivity, which throws ClassCastException for any other
        // activity.
        PublishActivity publishActivity = (PublishActivity) getActivity();
        if(publishActivity != null) {
            audioInfoListAty = publishActivity.getAudioInfoListAty();
        }

        audioInfoList = new ArrayList<>();

        getAudio();
        // The media store query runs synchronously above, so this text is shown only when the
        // device has no audio rows.
        if(audioInfoList.size() == 0){
            tvLoading.setVisibility(View.VISIBLE);
        }else {
            tvLoading.setVisibility(View.GONE);
        }

        //设置获取的音频列表
        publishGetAudioRecycle.setLayoutManager(new LinearLayoutManager(context));
        // The adapter holds audioInfoList itself rather than a copy, which is what lets getAudio's
        // later refill appear after notifyDataSetChanged.
        AudioRecycleViewAdapter audioRecycleViewTempAdapter = new AudioRecycleViewAdapter(audioInfoList);
        publishGetAudioRecycle.setAdapter(audioRecycleViewTempAdapter);
        // Displays the count in parentheses, for example (12). The count is set once here.
        tvAudioCnt.setText(String.format(Locale.CHINA,"(%d)",audioInfoList.size()));


        Objects.requireNonNull(publishGetAudioRecycle.getAdapter()).notifyDataSetChanged();

        /* 点击录制按钮 */
        mivMaike.setOnMyClickListener(new MovableImageButton.OnMyListener() {
            @Override
            public void myClick() {
                // RECORD_AUDIO is passed both as a requested and as a required permission under
                // these extra keys. The answer arrives in onActivityResult under
                // REQUEST_PERMISSION_CODE.
                String[] normal = {Manifest.permission.RECORD_AUDIO};
                String[] must = {Manifest.permission.RECORD_AUDIO};
                Intent requestPermissionAty = new Intent(getContext(), RequestPemssionAty.class);
                requestPermissionAty.putExtra("permissionArray", normal);
                requestPermissionAty.putExtra("mustPermissionArray",must);
                requestPermissionAty.putExtra("needGotoPermissionWin",true);
                //通过startActivityForResult来跳转。
                startActivityForResult(requestPermissionAty, REQUEST_PERMISSION_CODE);
            }
        });



        //增加颜色模式变化监听
        ListenerClass.addColorModeListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateView so a destroyed view no longer receives color
        // mode calls.
        ListenerClass.removeColorModeListener(this);
        super.onDestroyView();
    }

    /*
        这里的每一个音频文件选择列表处理
    */
    private class AudioRecycleViewAdapter extends RecyclerView.Adapter<AudioRecycleViewAdapter.ViewHolder> {

        /**
         * This is the fragment's audioInfoList, which the checkbox handler also reads directly.
         */
        private final List<HashMap<String,String>> list;
        /**
         * Taken from the parent in onCreateViewHolder and used for preview dialogs, service
         * binding and toasts.
         */
        private Context context;

        /**
         * Set by whichever preview connection most recently connected.
         */
        private PlaySoundService playSoundService;



        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPublishAudioID;
            final TextView tvPublishAudioName;
            final CheckBox ckPublishAudio;
            final ImageView ivPublishAudioRemove;

            ViewHolder(View view) {
                super(view);
                tvPublishAudioID= view.findViewById(R.id.tvPublishAudioID);
                tvPublishAudioName = view.findViewById(R.id.tvPublishAudioName);
                ckPublishAudio = view.findViewById(R.id.cbPublishAudio);
                ivPublishAudioRemove = view.findViewById(R.id.ivPublishAudioRemove);

            }
        }

        AudioRecycleViewAdapter(List<HashMap<String,String>> list) {
            this.list = list;
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {


            // Rows are numbered from 0 by their adapter position.
            String publishTmpID = String.valueOf(position);
            holder.tvPublishAudioID.setText(publishTmpID);

            String strPublishAudioName = list.get(position).get("audioTitle");
            holder.tvPublishAudioName.setText(strPublishAudioName);

            //去除移除按钮显示。
            ((holder.ivPublishAudioRemove) ).setVisibility(View.GONE);


            // Holders are recycled, so the tick is recomputed from the pending list for each bind.
            // Without this, a reused row would keep the previous row's tick.
            if(audioInfoTempList.contains(list.get(position))){
                holder.ckPublishAudio.setChecked(true);
            }else{
                holder.ckPublishAudio.setChecked(false);
            }

            //设置监听
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    //弹出自定义对话框，播放音频
                    LayoutInflater inflater = LayoutInflater.from(context);
                    View playAudioStyleDialog = inflater.inflate(R.layout.publish_audio_preview_diag, new LinearLayout(context),false);
                    AlertDialog playAudioDialog = new AlertDialog.Builder(context).setView(playAudioStyleDialog).create();
                    Intent intent = new Intent(context, PlaySoundService.class);

                    // The path is read by the position at tap time, not by the position captured
                    // when the row was bound.
                    MyConnect conn = new MyConnect(list.get(holder.getAdapterPosition()).get("audioPath"),playAudioDialog);
                    context.bindService(intent, conn, Context.BIND_AUTO_CREATE);

                    playAudioDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            context.unbindService(conn);
                        }
                    });
                    Window window = playAudioDialog.getWindow();
                    if (window != null) {
                        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        // Window attributes are set before show so the dialog opens at the bottom
                        // with a transparent frame.
                        window.getAttributes().gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;	//总是在空间底部。
                    }
                    playAudioDialog.show();
                    //通过屏幕触摸点去判断是否要关闭对话框。
                    playAudioDialog.setCanceledOnTouchOutside(true);



                }
            });
            holder.ckPublishAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The CheckBox has already toggled when onClick runs, so isChecked reports the
                    // new state.
                    if(holder.ckPublishAudio.isChecked()) {

                        String strAudioSize = audioInfoList.get(holder.getAdapterPosition()).get("audioSize");
                        String strAudioDuration = audioInfoList.get(holder.getAdapterPosition()).get("audioDuration");
                        if(strAudioSize != null && strAudioDuration != null) {
                            // A value that is not an integer, or a size above 2147483647 bytes,
                            // makes Integer.valueOf throw NumberFormatException.
                            int audioSize = Integer.valueOf(strAudioSize);
                            int duration = Integer.valueOf(strAudioDuration);

                            // The checks run in order: duration over 900000 ms (15 minutes), then
                            // the count, then size over 35000000 bytes, then a size of zero. Any
                            // failure shows a toast and unticks the box.
                            if (duration > 900 * 1000) {
                                Toast.makeText(context,"这段音频忒长了。。。",Toast.LENGTH_SHORT).show();
                                holder.ckPublishAudio.setChecked(false);
                            }else if (audioInfoListAty.size()+audioInfoTempList.size() >= 5) {
                                Toast.makeText(context,"每次发布不要超过5个音频。。。",Toast.LENGTH_SHORT).show();
                                holder.ckPublishAudio.setChecked(false);
                            } else if (audioSize > 35000000) {
                                Toast.makeText(context,"文件太大了。。。",Toast.LENGTH_SHORT).show();
                                holder.ckPublishAudio.setChecked(false);
                            }else if(audioSize ==0){
                                Toast.makeText(context,"文件读取失败！",Toast.LENGTH_SHORT).show();
                                holder.ckPublishAudio.setChecked(false);
                            } else{
                                // The same map object is stored, so a later untick can remove it
                                // with remove.
                                audioInfoTempList.add(list.get(holder.getAdapterPosition()));
                            }
                        }else{
                            Toast.makeText(context,"文件读取失败！",Toast.LENGTH_SHORT).show();
                            holder.ckPublishAudio.setChecked(false);
                        }
                    } else{
                        (audioInfoTempList).remove(list.get(holder.getAdapterPosition()));
                    }
                }
            });
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            context = parent.getContext();

            View view = LayoutInflater.from(context).inflate(R.layout.publish_audio_holder, parent, false);
            return new ViewHolder(view);
        }

        /**
         * One connection per preview tap, carrying the file to play and the dialog to close when
         * playback stops.
         */
        public class MyConnect implements ServiceConnection{
            String soundPath;
            AlertDialog dialog;
            MyConnect(String soundPath,AlertDialog dialog){
                this.soundPath = soundPath;
                this.dialog = dialog;
            }
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // The binder is cast to the service's own MyBinder type to reach the service
                // object directly.
                playSoundService = ((PlaySoundService.MyBinder)service).getService();
                playSoundService.setFromObject(new PlaySoundService.CallFromActionInterface() {

                    @Override
                    public void refreshPlayButton(int isPlaying) {
                        // A state of 0 closes the dialog, and its dismiss listener then unbinds
                        // this connection.
                        if(isPlaying == 0) {
                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }

                    }

                    @Override
                    public void refreshProcess(final int addProcess) {


                    }

                    @Override
                    public void setDruation(final int processMax) {

                    }



                });

                // Playback starts only after the callback is installed, so the first state change
                // can already close the dialog.
                playSoundService.playOrPause(soundPath);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }
    }


}
