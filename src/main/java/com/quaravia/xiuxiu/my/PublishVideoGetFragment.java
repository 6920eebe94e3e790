/*
 * Shows the videos held in the host PublishActivity's shared list as a two-column grid, previews
 * one in a dialog, and hands the chosen entry back to PublishVideoFragment and the activity. The
 * map and list come from the activity in onCreate and are changed in place, so new or chosen
 * entries are visible to the rest of the publish flow. Recording goes through a permission
 * activity, then the camera, then a MediaStore query that appends a row and selects it at once.
 * Preview builds a MediaPlayer per dialog and starts it in onPrepared. OutHandler moves the seek
 * bar, touches on the surface pause, change volume or seek, and dismissing the dialog releases the
 * player.
 */
package com.quaravia.xiuxiu.my;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.quaravia.xiuxiu.App;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.ListenerClass;
import com.quaravia.xiuxiu.common.MovableImageButton;
import com.quaravia.xiuxiu.common.RequestPemssionAty;
import com.quaravia.xiuxiu.common.common;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * The fragment itself is the callback for the player, the surface, the seek bar, the gesture
 * detector and the surface touches, all wired up in prevPlayBsd and onPrepared, so these callbacks
 * share the fields below.
 */
public class PublishVideoGetFragment extends Fragment implements View.OnClickListener, ListenerClass.ListenerInterface,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        SurfaceHolder.Callback
        , SeekBar.OnSeekBarChangeListener, GestureDetector.OnGestureListener, View.OnTouchListener {
    private final String TAG = PublishVideoGetFragment.class.toString();
    /**
     * The same code is used to post polling ticks and, through removeMessages, to cancel every
     * pending tick.
     */
    private static final int UPDATE_TIME = 1; //更新时间控件，并判断已经播放到最后一个时间位置
    private int presentColorMode;//当前的颜色模式
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * These two request codes tell onActivityResult whether a result comes from the camera capture
     * or from the permission activity.
     */
    private static final int TAKE_VIDEO_REQUEST = 222;
    private static final int REQUEST_PERMISSION_CODE = 333;//打开权限窗口的requestCode

    /**
     * Created in onCreateView, so preview and playback callbacks rely on the view having been
     * built first.
     */
    private OutHandler mHandler;
    private View view;
    private TextView tvVideoGetBack;
    private MediaPlayer mediaPlayer;
    private TextView tvClassifyDetailDuration;//显示进度条右边的当前时间
    private AppCompatSeekBar skbClassifyDetail;
    private SurfaceView surfaceView;
    /**
     * Lets the polling tick skip setProgress when the player position has not moved since the last
     * tick.
     */
    private int oldPosition;//进度条刷新时的上一位置
    private Context context;
    /**
     * The entry currently chosen. The adapter and selectVideoResult replace it, and it is pushed
     * back to the activity on selection.
     */
    private HashMap<String, Object> videoInfoMapAty;//aty中的记录
    /**
     * Same list object as the activity's, so entries appended by getVideoPath are seen by the
     * activity as well.
     */
    private List<HashMap<String, Object>> videoInfoListMapAty;
    private AlertDialog prevDiag;//根据单击rv任条目弹出的框
    /**
     * Static and holding the fragment only through a WeakReference, so a delayed message still in
     * the queue does not keep the fragment reachable.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<PublishVideoGetFragment> mTarget;

        OutHandler(PublishVideoGetFragment mTarget) {
            this.mTarget = new WeakReference<>(mTarget);
        }

        @Override
        public void handleMessage(Message msg) {
            // Polling ends once the fragment is gone or mediaPlayer is null, which the dialog's
            // dismiss listener sets after releasing the player.
            PublishVideoGetFragment mActivityTarget = mTarget.get();
            if (msg.what == UPDATE_TIME && mActivityTarget != null && mActivityTarget.mediaPlayer != null) {
                if (mActivityTarget.mediaPlayer.isPlaying()) {
                    int currentPostion = mActivityTarget.mediaPlayer.getCurrentPosition();
                    // At or past the end, onCompletion rewinds and pauses, and the early return
                    // leaves no further tick queued.
                    if (currentPostion >= mActivityTarget.mediaPlayer.getDuration()) {
                        if (mActivityTarget.mediaPlayer.isPlaying()) {
                            mActivityTarget.onCompletion(mActivityTarget.mediaPlayer);
                        }
                        return;
                    } else {
                        // Example: with 20 ms ticks, a position that stays at 4980 across two
                        // ticks updates the bar only once.
                        if (currentPostion != mActivityTarget.oldPosition) {
                            mActivityTarget.skbClassifyDetail.setProgress(currentPostion);
                            mActivityTarget.oldPosition = currentPostion;
                        }
                    }
                }
                // Also reached while paused, so ticks keep coming every 20 ms until a caller
                // removes UPDATE_TIME.
                mActivityTarget.mHandler.sendEmptyMessageDelayed(UPDATE_TIME, 20);
            }
        }
    }

    public PublishVideoGetFragment() {
        // Required empty public constructor
    }

    /**
     * Only the color mode event below has work to do here.
     */
    @Override
    public void listenerInterfaceCall() {

    }

    @Override
    public void listenerInterfaceCallBack() {

    }

    /**
     * Runs while registered, from onCreateView until onDestroyView, so view and tvVideoGetBack are
     * already set when this repaints.
     */
    @Override
    public void listenerCallSetColorMode() {
        setPresentColorMode(((App) Objects.requireNonNull(getActivity()).getApplication()).getPresentColorMode());
    }

    /**
     * The host must be a PublishActivity: any other activity fails the cast with a
     * ClassCastException. The color mode comes from the int stored by newInstance under
     * ARG_PARAM2.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            presentColorMode = getArguments().getInt(ARG_PARAM2);
        }
        PublishActivity publishActivity = (PublishActivity) getActivity();
        if (publishActivity != null) {
            videoInfoMapAty = publishActivity.getVideoInfoMapAty();
            videoInfoListMapAty = publishActivity.getVideoInfoListAty();
        }
        // Cached here and used later by the adapter clicks, the preview dialog and the toasts.
        context = getContext();
    }

    /**
     * getItemCount counts the constructor's list, while binding reads videoInfoListMapAty.
     * onCreateView passes that same list, so both refer to one list.
     */
    private class VideoRecycleViewAdapter extends RecyclerView.Adapter<VideoRecycleViewAdapter.ViewHolder> {
        private final List<HashMap<String, Object>> list;
        private Context context;

        VideoRecycleViewAdapter( List<HashMap<String, Object>> list) {
            this.list = list;
        }

        @Override

        @NonNull
        public VideoRecycleViewAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Captured from the parent so that Glide and the click toasts use the RecyclerView's
            // context.
            context = parent.getContext();
            View view = LayoutInflater.from(context).inflate(R.layout.publish_video_holder, parent, false);
            return new VideoRecycleViewAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull final ViewHolder holder, final int position) {
                // Each entry must hold a non-null Integer under videoDuration. Otherwise the
                // unboxing cast throws.
                Glide.with(context).load((Bitmap) videoInfoListMapAty.get(position).get("videoThumbPic")).centerCrop().transition(new DrawableTransitionOptions().crossFade()).into(holder.ivPubVideoItem);
                holder.tvPubVideoItemDuration.setText(common.formatDuration((int) (videoInfoListMapAty.get(position).get("videoDuration"))));
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // getAdapterPosition is read at click time, so a row that has since moved
                        // still opens its current entry. A path that is not a String is ignored.
                        Object videoPath = videoInfoListMapAty.get(holder.getAdapterPosition()).get("videoPath");
                        if (videoPath instanceof String) {
                            prevPlayBsd((String) videoPath);
                        }
                    }
                });
                holder.ivPublishVideo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The checks run in order: more than 80,000,000 bytes, more than 600,000
                        // ms (10 minutes), then a size that is missing or zero. For example, a
                        // 5-minute file whose size reads 0 passes the first two checks and is
                        // rejected by the third.
                        videoInfoMapAty = videoInfoListMapAty.get(holder.getAdapterPosition());
                        if (videoInfoMapAty.get("videoSize") != null && (int) videoInfoMapAty.get("videoSize") > 80000000) {
                            Toast.makeText(VideoRecycleViewAdapter.this.context, "选择视频大小不能超过80M！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (videoInfoMapAty.get("videoDuration") != null && (int) videoInfoMapAty.get("videoDuration") > 600000) {
                            Toast.makeText(VideoRecycleViewAdapter.this.context, "选择视频不能超过10分钟！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (videoInfoMapAty.get("videoSize") == null || (int) videoInfoMapAty.get("videoSize") == 0) {
                            Toast.makeText(VideoRecycleViewAdapter.this.context, "文件读取失败！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        selectVideoResult(holder.getAdapterPosition());
                    }
                });
        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        /**
         * Caches the three child views once per inflated row so binding does not look them up
         * again.
         */
        class ViewHolder extends RecyclerView.ViewHolder {
            final TextView tvPubVideoItemDuration;
            final ImageView ivPubVideoItem;
            final ImageView ivPublishVideo;
            ViewHolder(View view) {
                super(view);
                tvPubVideoItemDuration = view.findViewById(R.id.tvPubVideoItemDuration);
                ivPubVideoItem = view.findViewById(R.id.ivPubVideoItem);
                ivPublishVideo = view.findViewById(R.id.ivPublishVideo);
            }
        }
    }

    /**
     * 获得视频的duration,videoSize，
     */
    private void getVideoPath(Uri uri) {
        // The rows are ordered newest-modified first. Each row becomes a map with path, duration
        // and size, appended to the shared list. The caller compares list sizes to see whether
        // anything was added.
        String[] projection = new String[]{MediaStore.Video.Media.DATA,
                MediaStore.Video.Media.DURATION, MediaStore.Video.Media.SIZE};
        Cursor cursor = this.context.getContentResolver().query(uri, projection, null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                try {
                    String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                    HashMap<String, Object> videoDataMap = new HashMap<>();
                    videoDataMap.put("videoPath", videoPath);
                    videoDataMap.put("videoDuration", cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)));
                    // Clamped before the int cast so large files do not wrap negative. For
                    // example, 3,000,000,000 bytes becomes 2147483647, which the 80,000,000 check
                    // then rejects.
                    videoDataMap.put("videoSize", (int) Math.min(cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)), Integer.MAX_VALUE));
                    videoInfoListMapAty.add(videoDataMap);
                } catch (Throwable e) {
                    String err = "getVideoPath: " + e.getMessage();
                }
            }
            cursor.close();
        }
    }

    /**
     * Set in prevPlayBsd and used by updateVolume and onDown, so volume gestures need a preview to
     * have been opened.
     */
    private AudioManager audioManager;//播放媒体控制对象 用于控制音量
    private int maxVolume;//当前手机可以支持的最大音量
    private int currentVolume;//当前音量
    /**
     * Measured on each preview and used by onPrepared to size the surface to three quarters of
     * this width.
     */
    private int screenW;//屏幕宽度

    /**
     * 弹出视频预览dialog
     */
    private void prevPlayBsd(String videoPath) {
        final DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;//屏幕宽度
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        @SuppressLint({"InflateParams", "ServiceCast"}) final View vLay = layoutInflater.inflate(R.layout.publish_video_preview_diag, new LinearLayout(context), false);
        ImageView ivPubAudioGetShowDiagClose = vLay.findViewById(R.id.ivPubAudioGetShowDiagClose);
        surfaceView = vLay.findViewById(R.id.svClassifyDetailPlay);
        tvClassifyDetailDuration = vLay.findViewById(R.id.tvClassifyDetailDuration);
        skbClassifyDetail = vLay.findViewById(R.id.skbClassifyDetail);
        // Registering the fragment as the holder callback makes surfaceCreated attach the display
        // once the dialog shows the surface.
        final SurfaceHolder holder = surfaceView.getHolder();
        holder.addCallback(this);

        // A new player for each preview. The dismiss listener releases it and sets the field back
        // to null.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnInfoListener(this);
        mediaPlayer.setScreenOnWhilePlaying(true);
        skbClassifyDetail.setOnSeekBarChangeListener(this);
        // Fed from onTouch; drives onDown and onScroll for the volume and seek drags.
        gestureDetector = new GestureDetector(context, this);
        holder.setKeepScreenOn(true);

        //音量调节
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);//音量管理器
        // Snapshot of the music stream range that onScroll clamps to and onTouch restores.
        if (audioManager != null) {
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        }
        prevDiag = new AlertDialog.Builder(context).setView(vLay).create();
        ivPubAudioGetShowDiagClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevDiag.dismiss();//此时会调用dialog的dismiss listner
            }
        });
        // The one place the preview player is released. Ticks are removed first so the handler
        // never touches a released player. Stop is called only while playing, then reset and
        // release, and null lets the handler and touch paths see that it is gone.
        prevDiag.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (mediaPlayer != null) {
                    mHandler.removeMessages(PublishVideoGetFragment.UPDATE_TIME);
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
            }
        });
        //dialog的window设为透明背景
        Window dialogWindow = prevDiag.getWindow();
        if (dialogWindow != null) {
            dialogWindow.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        }
        // Touching outside the dialog cancels it, which also runs the dismiss listener and
        // releases the player.
        prevDiag.setCanceledOnTouchOutside(true);//设置触摸对话框意外的地方取消对话框
        try {
            // prepareAsync returns at once and onPrepared starts playback later. If setDataSource
            // throws, the dialog still shows but nothing plays.
            mediaPlayer.setDataSource(videoPath);
            mediaPlayer.prepareAsync();
        } catch (IllegalArgumentException | IllegalStateException | IOException e) {
            e.printStackTrace();
        }
        prevDiag.show();
    }

    /**
     * Finds PublishVideoFragment by its tag and fills its thumbnail, duration and description
     * views from the chosen entry. Each view is skipped when that fragment is absent.
     */
    private void selectVideoResult(int position) {
        videoInfoMapAty = videoInfoListMapAty.get(position);
        PublishVideoFragment publishVideoFragment = null;
        ImageView ivPublishVideoThumb = null;
        TextView tvPubVideoDuration = null;
        EditText etPublishVideoDes = null;
        if (getFragmentManager() != null) {
            publishVideoFragment = (PublishVideoFragment) getFragmentManager().findFragmentByTag("PublishVideoFragment");
        }
        if (publishVideoFragment != null) {
            // requireNonNull throws if PublishVideoFragment exists but has no view yet.
            ivPublishVideoThumb = Objects.requireNonNull(publishVideoFragment.getView()).findViewById(R.id.ivPublishVideoThumb);
        }
        if (publishVideoFragment != null) {
            tvPubVideoDuration = publishVideoFragment.getView().findViewById(R.id.tvPubVideoDuration);
        }
        if (publishVideoFragment != null) {
            etPublishVideoDes = publishVideoFragment.getView().findViewById(R.id.etPublishVideoDes);
        }
        if (ivPublishVideoThumb != null) {
            Glide.with(context).load(videoInfoMapAty.get("videoThumbPic")).centerCrop().transition(new DrawableTransitionOptions().crossFade()).into(ivPublishVideoThumb);
            // The dataCoverPicSpec entry is dropped only when the thumbnail view was found and
            // filled.
            if (videoInfoMapAty.get("dataCoverPicSpec") != null) {
                videoInfoMapAty.remove("dataCoverPicSpec");
            }
        }
        if (tvPubVideoDuration != null) {
            tvPubVideoDuration.setText(common.formatDuration((int)videoInfoMapAty.get("videoDuration")));
        }
        // The title is copied only into an empty description, so text the user already typed is
        // kept.
        if (etPublishVideoDes != null && etPublishVideoDes.getText().length() == 0) {
            etPublishVideoDes.setText((String)videoInfoMapAty.get("videoTitle"));
        }
        PublishActivity publishActivity = (PublishActivity) getActivity();
        if (publishActivity != null) {
            publishActivity.setVideoInfoMapAty(videoInfoMapAty);
        }
        if (getFragmentManager() != null) {
            // Removes whatever fragment occupies flPublish; requireNonNull throws if that
            // container is empty.
            getFragmentManager().beginTransaction().remove(Objects.requireNonNull(getFragmentManager().findFragmentById(R.id.flPublish))).commit();
        }
    }

    /**
     * Two-step recording flow: REQUEST_PERMISSION_CODE returning OK launches the camera, and
     * TAKE_VIDEO_REQUEST returning OK queries, thumbnails and selects the new clip.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == TAKE_VIDEO_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {

                // getVideoPath reports nothing, so a list that has not grown means the query added
                // no row.
                int oldSize = videoInfoListMapAty.size();
                getVideoPath(data.getData());//通过onActivityResult的方法获取视频路径,存在videoInfoListMapAty
                if (videoInfoListMapAty.size() == oldSize) {
                    Toast.makeText(context, "文件读取失败！", Toast.LENGTH_SHORT).show();
                    return;
                }
                // getVideoPath appends, so the new clip is the last entry.
                HashMap<String, Object> map = videoInfoListMapAty.get(videoInfoListMapAty.size() - 1);
                Object videoPath = map.get("videoPath");
                String path = null;
                if (videoPath != null) {
                    path = videoPath.toString();
                }
                // The query gives no thumbnail, so one is made here from the file path for the
                // grid and the publish view.
                Bitmap videoThumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
                map.put("videoThumbPic", videoThumb);
                if (map.get("dataCoverPicSpec") != null) {
                    map.remove("dataCoverPicSpec");
                }
                selectVideoResult(videoInfoListMapAty.size() - 1);//选中刚拍的视频
            }
        } else if (requestCode == REQUEST_PERMISSION_CODE) {
            //获得权限后打开相机拍摄视频
            if (resultCode == Activity.RESULT_OK) {
                Intent takeVideo = new Intent();
                takeVideo.setAction(MediaStore.ACTION_VIDEO_CAPTURE);
                // The camera is launched only if some activity can handle ACTION_VIDEO_CAPTURE.
                // Otherwise nothing happens.
                if (takeVideo.resolveActivity(context.getPackageManager()) != null) {
                    startActivityForResult(takeVideo, TAKE_VIDEO_REQUEST);
                }
            }
        }
    }

    /**
     * Back does the same removal as a selection but leaves the chosen entry untouched.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvVideoGetBack:
                if (getFragmentManager() != null) {
                    getFragmentManager().beginTransaction().remove(Objects.requireNonNull(getFragmentManager().findFragmentById(R.id.flPublish))).commit();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reached from the player or from the handler at the end. It stops ticks, rewinds to 0 and
     * pauses, so the next tap in onTouch plays from the start.
     */
    @Override//mediaplay的完成监听
    public void onCompletion(MediaPlayer mp) {
        mHandler.removeMessages(UPDATE_TIME);
        mp.seekTo(0);
        skbClassifyDetail.setProgress(0);
        if (mp.isPlaying()) {
            mp.pause();
        }
    }

    /**
     * Only the rendering-start case acts. Returning false leaves all other info events unhandled.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        switch (what) {
            case MediaPlayer.MEDIA_ERROR_IO:

                break;
            case MediaPlayer.MEDIA_ERROR_MALFORMED:

                break;
            case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:

                break;
            case MediaPlayer.MEDIA_ERROR_SERVER_DIED:

                break;
            case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:

                break;
            case MediaPlayer.MEDIA_ERROR_TIMED_OUT:

                break;
            case MediaPlayer.MEDIA_INFO_BAD_INTERLEAVING:

                break;
            case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:

                break;
            case 701:   //开始缓存数据
                break;
            case 702:   //缓存数据完毕
                break;
            case MediaPlayer.MEDIA_INFO_NETWORK_BANDWIDTH:

                break;
            case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE://直播时禁止拖动进度条

                break;
            case MediaPlayer.MEDIA_INFO_UNKNOWN:

                break;
            case MediaPlayer.MEDIA_INFO_UNSUPPORTED_SUBTITLE:

                break;
            // Clearing the surface background once frames arrive lets the video show through.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                surfaceView.setBackground(null);//取消背景
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Scales the surface so its width is three quarters of the screen width. Example: screenW 1080
     * gives 810; a 1620x900 video has ratio 2.0, so the surface becomes 810x450. A video exactly
     * 810 wide keeps the layout size.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onPrepared(MediaPlayer mp) {
        int videoWidth = mp.getVideoWidth();
        int videoHeight = mp.getVideoHeight();
        if (videoWidth != screenW * 3 / 4) {//按屏幕宽度的3/4缩放视频显示区域
            float widthRatio = (float) videoWidth / ((float) screenW * 3 / 4);
            int videoWidthFinal = (int) Math.ceil(videoWidth / widthRatio);
            int videoHeightFinal = (int) Math.ceil(videoHeight / widthRatio);
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            lp.height = videoHeightFinal;
            lp.width = videoWidthFinal;
            surfaceView.setLayoutParams(lp);
        }
        // Shows the raw millisecond count until onProgressChanged replaces it with the remaining
        // time once the bar moves.
        tvClassifyDetailDuration.setText(String.valueOf(mp.getDuration()));
        skbClassifyDetail.setMax(mp.getDuration());
        skbClassifyDetail.setProgress(0);
        // The first tick is queued before start; ticks reschedule themselves every 20 ms after
        // that.
        mHandler.sendEmptyMessage(UPDATE_TIME);
        mp.start();
        // Touch handling is attached only after preparation, so gestures never reach an unprepared
        // player.
        surfaceView.setOnTouchListener(this);
        // A click listener makes the surface clickable, so its own touch handling consumes
        // ACTION_DOWN even though onDown returns false. That keeps the move and up events coming
        // to onTouch.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Called after the dialog shows the surface; the player was created before that in
     * prevPlayBsd.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mediaPlayer.setDisplay(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    /**
     * Losing the surface pauses playback and stops ticks only if the player exists and is playing.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.getCurrentPosition();
            mediaPlayer.pause();
            mHandler.removeMessages(UPDATE_TIME);
        }
    }

    /**
     * Shows the remaining time, not the elapsed time, on every progress change, including handler
     * ticks. Example: duration 125000 ms and progress 5000 give 120 s, shown as 00:02:00. Hours
     * wrap past 59.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int sumTime = mediaPlayer.getDuration();
        int time = (sumTime - progress) / 1000;
        int sec = time % 60;
        int minute = time / 60;
        int minu = minute % 60;
        int hour = minute / 60 % 60;
        tvClassifyDetailDuration.setText(String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minu, sec));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Seeks only when the drag ends, not on each intermediate progress change.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mediaPlayer != null) {
            int SeekBarProgress = skbClassifyDetail.getProgress();
            mediaPlayer.seekTo(SeekBarProgress);
        }
    }
    /**
     * isPause records whether playback was already paused when a horizontal drag began. dragMode
     * is 0 for none or tap, 1 for vertical volume and 2 for horizontal seek, and onDown resets it.
     */
    private GestureDetector gestureDetector;
    private boolean isPause = false;
    private int dragMode = 0;
    /**
     * Mute forces 0 whatever the index. Flag 0 changes the stream without showing system volume
     * UI.
     */
    private void updateVolume(int index, boolean mute) {
        if (mute) {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        }
    }
    /**
     * On release, no drag toggles play and pause. A seek drag restores the volume saved in
     * currentVolume and resumes unless playback was paused before the drag. A volume drag needs
     * nothing more. Every event still goes to the gesture detector.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                v.performClick();
                break;
            case MotionEvent.ACTION_UP:
                    if (dragMode == 0) {
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.pause();
                            mHandler.removeMessages(UPDATE_TIME);
                        } else if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                            mHandler.sendEmptyMessage(UPDATE_TIME);
                        }
                    } else if (dragMode == 2) {
                        updateVolume(currentVolume, false);
                        if (!isPause) {
                            mediaPlayer.start();
                            mHandler.sendEmptyMessage(UPDATE_TIME);
                        }
                    }
                break;
            default:
                break;
        }
        //交给手势检测器处理滑动，用于调节音量和进度
        return gestureDetector.onTouchEvent(event);
    }
    /**
     * The volume is read at the start of each gesture so the restore after a seek drag returns to
     * it.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        dragMode = 0;
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    /**
     * distanceX and distanceY are the previous minus the current position, so a positive distanceY
     * means the finger moved up. The first movement over 5 px on its dominant axis fixes the mode
     * for the rest of the gesture.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (Math.abs(distanceY) > Math.abs(distanceX ) && Math.abs(distanceY) > 5) {//纵向滑动：调节音量
            if (dragMode == 0) {
                dragMode = 1;
            }
        } else if (Math.abs(distanceY) < Math.abs(distanceX ) && Math.abs(distanceX) > 5) {//横向滑动：调节进度
            if (dragMode == 0) {
                dragMode = 2;
                // Seeking mutes the sound and pauses. isPause keeps the earlier state so onTouch
                // knows whether to resume.
                updateVolume(0, true);
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    mHandler.removeMessages(UPDATE_TIME);
                    isPause = false;
                } else {
                    //原为暂停状态，拖动结束后不恢复播放
                    isPause = true;
                }
            }
        }
        // Each scroll event past 5 px moves the volume by one step, clamped to 0..maxVolume.
        if (dragMode == 1 && Math.abs(distanceY) > 5) {
            if (distanceY > 0 && currentVolume < maxVolume) {//向上滚动距离为正
                currentVolume = currentVolume + 1;
            } else if (distanceY < 0 && currentVolume > 0) {
                currentVolume = currentVolume - 1;
            }
            if (currentVolume < 0) {
                currentVolume = 0;
            }
            if (currentVolume > maxVolume) {
                currentVolume = maxVolume;
            }
            updateVolume(currentVolume, false);
        } else if (dragMode == 2) {
            // The offset is max times distanceX over the bar width. Example: max 60000, width 600,
            // finger moves right 30 px (distanceX -30) gives +3000 ms, then the result is clamped
            // to 0..max.
            int seekTimer = skbClassifyDetail.getProgress() - skbClassifyDetail.getMax() * (int)distanceX / skbClassifyDetail.getWidth();
            if (seekTimer < 0) {
                seekTimer = 0;
            }
            if (seekTimer > skbClassifyDetail.getMax()) {
                seekTimer = skbClassifyDetail.getMax();
            }
            // SEEK_CLOSEST exists from API 26. The plain seekTo seeks to the previous sync frame.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)) {
                mediaPlayer.seekTo(seekTimer, MediaPlayer.SEEK_CLOSEST);
            } else {
                mediaPlayer.seekTo(seekTimer);
            }
            skbClassifyDetail.setProgress(seekTimer);
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }
    /**
     * Needs view and tvVideoGetBack, so it is only called after onCreateView inflates them. Mode 2
     * sets only the background. Mode 1 also darkens the back button, and its drawable tint needs
     * API 23. Any other mode uses publishAtyBackColor if present, and parseColor throws on an
     * unparsable value.
     */
    private void setPresentColorMode(int presentColorMode) {
        if (presentColorMode == 2) {
            view.setBackgroundColor(context.getResources().getColor(R.color.colorDarkLittleGray));
        } else if (presentColorMode == 1) {
            view.setBackgroundColor(context.getResources().getColor(R.color.colorElightGray));
            tvVideoGetBack.setTextColor(getResources().getColor(R.color.colorDarkGray));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                tvVideoGetBack.setCompoundDrawableTintList(ColorStateList.valueOf(Color.DKGRAY));
            }
        } else {
            String color = common.paramMap.get("publishAtyBackColor");
            if (color != null) {
                view.setBackgroundColor(Color.parseColor(color.trim()));
            } else {
                view.setBackground(getResources().getDrawable(R.drawable.my_activity_back_shape));
            }
        }
    }
    /**
     * param2 becomes the color mode that onCreate reads.
     */
    public static PublishVideoGetFragment newInstance(String param1, int param2) {
        PublishVideoGetFragment fragment = new PublishVideoGetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putInt(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.publish_video_get_fragment, container, false);
        ConstraintLayout rlVideoGetHead = view.findViewById(R.id.rlVideoGetHead);
        // The top padding equal to the status bar height keeps the header below the status bar.
        rlVideoGetHead.setPadding(0, common.getStatusBarHeight(context), 0, 0);
        tvVideoGetBack = view.findViewById(R.id.tvVideoGetBack);
        RecyclerView rvPublishGetVideo = view.findViewById(R.id.rvPublishGetVideo);
        ProgressBar pgbPublishGetVideo = view.findViewById(R.id.pgbPublishGetVideo);
        TextView tvPubGetVideoCnt = view.findViewById(R.id.tvPubGetVideoCnt);
        TextView tvPublishGetVideoLoad = view.findViewById(R.id.tvPublishGetVideoLoad);
        MovableImageButton mivPubVideoGetTakeVideo = view.findViewById(R.id.mivPubVideoGetTakeVideo);
        setPresentColorMode(presentColorMode);
        mHandler = new OutHandler(this);

        view.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;//截取所有onTouch事件，不传给下层视图
            }
        });
        tvVideoGetBack.setOnClickListener(this);
        rvPublishGetVideo.setLayoutManager(new GridLayoutManager(context, 2));
        // The adapter wraps the shared list, and the count shows the size at creation.
        rvPublishGetVideo.setAdapter(new PublishVideoGetFragment.VideoRecycleViewAdapter(videoInfoListMapAty));
        tvPubGetVideoCnt.setText(String.format(Locale.CHINA, "(%d)", videoInfoListMapAty.size()));
        // An empty list shows the load text. Otherwise the progress bar shows while the first
        // entry still has no videoThumbPic.
        if (videoInfoListMapAty.size() == 0) {
            tvPublishGetVideoLoad.setVisibility(View.VISIBLE);
        } else {
            tvPublishGetVideoLoad.setVisibility(View.GONE);
            if (videoInfoListMapAty.get(0).get("videoThumbPic") == null) {
                pgbPublishGetVideo.setVisibility(View.VISIBLE);
            } else {
                pgbPublishGetVideo.setVisibility(View.GONE);
            }
        }
        // CAMERA is both requested and required. The permission activity's result comes back as
        // REQUEST_PERMISSION_CODE, which then launches the camera.
        mivPubVideoGetTakeVideo.setOnMyClickListener(new MovableImageButton.OnMyListener() {
            @Override
            public void myClick() {
                String[] permissionArray = new String[]{Manifest.permission.CAMERA};
                String[] mustPermissionArray = new String[]{Manifest.permission.CAMERA};
                Intent requestPermission = new Intent(PublishVideoGetFragment.this.getContext(), RequestPemssionAty.class);
                requestPermission.putExtra("permissionArray", permissionArray);
                requestPermission.putExtra("mustPermissionArray", mustPermissionArray);
                requestPermission.putExtra("needGotoPermissionWin", true);
                startActivityForResult(requestPermission, REQUEST_PERMISSION_CODE);
            }
        });

        // Paired with removal in onDestroyView, so color callbacks never reach a destroyed view.
        ListenerClass.addColorModeListener(this);
        return view;
    }

    @Override
    public void onDestroyView() {
        ListenerClass.removeColorModeListener(this);
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
