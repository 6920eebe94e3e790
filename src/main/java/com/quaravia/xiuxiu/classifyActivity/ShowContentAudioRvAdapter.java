/*
 * A paging RecyclerView adapter in which each page plays one item's audio files in turn and shows
 * a cover image, a seek bar, a volume bar and an audio visualizer. onBindViewHolder copies the
 * item into its ViewHolder, loads the cover with Glide and calls mInitWidget, which splits content
 * on ';' into file names and wires the controls. Each ViewHolder owns one MediaPlayer, driven by
 * startPlay, pausePlay, stopPlay and the player callbacks, plus the player's Visualizer and
 * Equalizer. A single OutHandler loop, carrying the holder in each message, moves the seek bar.
 * Volume state is shared by all holders and written straight to the music stream.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.AppCompatSeekBar;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holders are created once and reused across binds, with only the player being reset; the context
 * passed in must be a ShowContentAudioActivity, because the constructor casts it.
 */
class ShowContentAudioRvAdapter extends RecyclerView.Adapter<ShowContentAudioRvAdapter.ViewHolder> {

    /**
     * One entry per page; both onBindViewHolder and mInitWidget index it by the holder's adapter
     * position.
     */
    private final List<SubClassifyRvHolderAudio> dataList;
    private final Context context;
    /**
     * The same object as context, kept as its activity type so that onCompletion can read the
     * auto-play switch and call autoPlayNext.
     */
    private final ShowContentAudioActivity showContentAudioActivity;
    /**
     * Re-read from UpdateAccountId on every mInitWidget and refreshCommonInfoAndBBar, so the
     * constructor value holds only until the first bind.
     */
    private int mAccountID;
    private final boolean isMyHyFlag;
    private final boolean isMySpace;
    private final int mClassifyId;
    private final FragmentManager fragmentManager;
    /**
     * Drives STREAM_MUSIC, which is the device-wide music volume, so a change made here affects
     * all music playback and not only these pages.
     */
    private final AudioManager audioManager;
    /**
     * maxVolume is the volume bar's max. saveVolume keeps the level from before a mute so that the
     * speaker icon can restore it. currentVolume is shared by all holders and mirrors the stream:
     * at 7, a tap on the icon stores 7 and mutes, and a second tap restores 7.
     */
    private int maxVolume, saveVolume, currentVolume;
    // Every holder made, so that its player and effects can be released with the screen.
    private final List<ViewHolder> holders = new ArrayList<>();

    /**
     * 获取信息，保存播放歌曲基本信息
     */
    ShowContentAudioRvAdapter(List<SubClassifyRvHolderAudio> dataList, Context context,
                              int mAccountID,
                              boolean isMyHyFlag, boolean isMySpace, int mClassifyId,
                              FragmentManager fragmentManager) {

        this.dataList = dataList;
        this.context = context;
        // Throws ClassCastException unless the context is a ShowContentAudioActivity.
        this.showContentAudioActivity = (ShowContentAudioActivity) context;
        this.mAccountID = mAccountID;
        this.isMyHyFlag = isMyHyFlag;
        this.isMySpace = isMySpace;
        this.mClassifyId = mClassifyId;
        this.fragmentManager = fragmentManager;
        // The screen size in pixels is captured once here; the default-cover listener compares the
        // image's aspect ratio against it.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(dm);
        screenW = dm.widthPixels;
        screenH = dm.heightPixels;
        // Holds the adapter only weakly, so delayed progress messages still in the queue do not
        // keep it reachable.
        mHandler = new OutHandler(this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // If the service is missing, both volumes stay 0, which makes the volume bar's max 0.
        if (audioManager != null) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        }
    }

    /*展示用户操作音量*/
    private void updateVolume(ShowContentAudioRvAdapter.ViewHolder holder, int index, boolean mute) {
        // Muting leaves saveVolume alone; the mute click stores it before calling here. Flag 0
        // changes the stream without showing the system volume UI.
        if (mute) {
            holder.skbClassifyDetailVol.setProgress(0);
            currentVolume = 0;
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        } else {
            currentVolume = index;
            holder.skbClassifyDetailVol.setProgress(currentVolume);
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
        }
        //选择音量小图标
        holder.ivClassifyDetailVol.setImageResource(currentVolume > 0 ? R.drawable.volum_pic_audio : R.drawable.volum_pic_audio_shut);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ShowContentAudioRvAdapter.ViewHolder holder, int position) {
        // The item's fields are copied into the holder because the listeners, the URL builders and
        // the player callbacks read them from the holder later.
        SubClassifyRvHolderAudio holderAudio = dataList.get(position);
        holder.content = holderAudio.getContent();
        holder.mDataID = holderAudio.getId();
        holder.publisherID = holderAudio.getItemAuthorID();
        holder.backpicpath = holderAudio.getItemImagePath();
        holder.title = holderAudio.getItemTitle();
        // A reused holder may still show the previous page's progress, so the seek bar starts
        // again from zero.
        if (holder.skbClassifyDetail != null) {
            holder.skbClassifyDetail.setProgress(0);
        }
        /*************加载背景图片***********/
        RequestBuilder<Drawable> requestBuilder;
        // With no cover file name, the shared default cover on the server is used instead, with a
        // shorter 300 ms cross-fade.
        if (holder.backpicpath == null || holder.backpicpath.equals("")) {
            DrawableCrossFadeFactory factory =
                    new DrawableCrossFadeFactory
                            .Builder(300)
                            .setCrossFadeEnabled(true)
                            .build();
            // Kept on the holder; the request then appends the token query string to it, as every
            // server URL in this adapter does.
            holder.defaultBackPicUrl = HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/dataCoverPic/defaultSoundBackPic/soundbackgroup.jpg";
            requestBuilder = Glide.with(context)
                    .load(holder.defaultBackPicUrl + HttpURLConnectionUtil.getdTokenParmStr())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            // Returning false lets Glide carry on with its normal failure handling
                            // after the toast.
                            Toast.makeText(context, "背景加载出错！", Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            // For example, a 1920x1080 image (1.78) on a 1080x1920 screen (0.56)
                            // is wider, so FIT_CENTER shows all of it with bars. A taller image
                            // gets CENTER_CROP and fills the view. Returning false lets Glide
                            // still set the drawable.
                            if ((float) resource.getIntrinsicWidth() / resource.getIntrinsicHeight() > (float) screenW / screenH) {
                                holder.ivClassifyDetailBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            } else {
                                holder.ivClassifyDetailBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            // The loaded cover also becomes the share image on the bottom bar,
                            // along with the title.
                            holder.showContentBBarAudio.setShareData(holder.title, null, resource);
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.with(factory));
        } else {
            // Cover URL: root + "/dataCoverPic/" + item id + "/" + cover file name + token.
            String complete_path = HttpURLConnectionUtil.getRootAudioAndVideoUrl()
                    + "/dataCoverPic/" + holder.mDataID + "/" + holder.backpicpath
                    + HttpURLConnectionUtil.getdTokenParmStr();
            DrawableCrossFadeFactory factory =
                    new DrawableCrossFadeFactory
                            .Builder(600)
                            .setCrossFadeEnabled(true)
                            .build();
            requestBuilder = Glide.with(context)
                    .load(complete_path)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e,
                                                    Object model,
                                                    Target<Drawable> target,
                                                    boolean isFirstResource) {
                            Toast.makeText(context, "背景加载出错！", Toast.LENGTH_SHORT).show();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource,
                                                       Object model,
                                                       Target<Drawable> target,
                                                       DataSource dataSource,
                                                       boolean isFirstResource) {
                            // Compares against the measured size of viImageBack rather than the
                            // screen. If that view is not measured yet, areaH is 0, so areaWH is
                            // Infinity, or NaN when both sides are 0. The comparison is then false
                            // and CENTER_CROP is chosen.
                            int imgW = resource.getIntrinsicWidth();
                            int imgH = resource.getIntrinsicHeight();
                            double imgWH = (double) imgW / (double) imgH;
                            int areaH = holder.viImageBack.getMeasuredHeight();
                            int areaW = holder.viImageBack.getMeasuredWidth();
                            double areaWH = (double) areaW / (double) areaH;
                            if (imgWH > areaWH) {
                                holder.ivClassifyDetailBack.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            } else {
                                holder.ivClassifyDetailBack.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            }
                            holder.showContentBBarAudio.setShareData(holder.title, null, resource);
                            return false;
                        }
                    }).transition(DrawableTransitionOptions.with(factory));
        }
        // Either branch ends here, so the image always goes into the background view; the listener
        // adjusts the scale type when the image arrives.
        requestBuilder.into(holder.ivClassifyDetailBack);
        // Must run after the fields above are copied, since it splits holder.content and uses
        // holder.mDataID and publisherID.
        holder.mInitWidget(holder);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.show_content_audio_rv_holder, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Recorded so that releaseHolders can reach every player, including those of holders that
        // are currently off screen.
        holders.add(holder);
        return holder;
    }

    /**
     * Releases each holder's player, visualizer and equalizer, once the screen is destroyed.
     */
    void releaseHolders() {
        // Pending updates are cancelled first, so that no queued message reads a released player.
        // This form drops UPDATE_TIME messages for all holders. It uses mHandler, so it has to run
        // before onDetachedFromRecyclerView sets the handler to null.
        mHandler.removeMessages(UPDATE_TIME);
        for (ViewHolder holder : holders) {
            // Unhooks the visualizer view before the player whose session it captures is released.
            holder.mBaseVisualizerView.setVisualizer(null);
            if (holder.mEqualizer != null) {
                holder.mEqualizer.release();
            }
            // A released MediaPlayer cannot be reused, so no holder may be bound or played after
            // this call.
            holder.mediaPlayer.release();
        }
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Stops the progress loop of every holder and drops the handler; any later call that posts
        // or removes messages needs a handler again.
        mHandler.removeMessages(UPDATE_TIME);
        mHandler = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ShowContentAudioRvAdapter.ViewHolder holder) {
        // Clears the paused flag and shows the pause icon, the playing-state icon. The flag lets a
        // prepare that finishes later start playback. The player itself is not started here.
        holder.playIsPause = false;
        holder.ivClassifyDetailPlay.setImageResource(R.drawable.soundpause);
        // The volume is shared, so a page coming into view takes the level that another page or
        // the hardware keys may have set.
        holder.skbClassifyDetailVol.setProgress(currentVolume);
        holder.ivClassifyDetailVol.setImageResource(currentVolume > 0 ? R.drawable.volum_pic_audio : R.drawable.volum_pic_audio_shut);
        // Re-enables the effects that onViewDetachedFromWindow switched off.
        if (holder.mVisualizer != null) {
            holder.mVisualizer.setEnabled(true);
        }
        if (holder.mEqualizer != null) {
            holder.mEqualizer.setEnabled(true);
        }
        // getDuration is only meaningful once the current file is prepared, so the seek bar's max
        // is restored only in that case.
        if (holder.completePrepare) {
            holder.skbClassifyDetail.setMax(holder.mediaPlayer.getDuration());
        }
        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ShowContentAudioRvAdapter.ViewHolder holder) {
        // Setting the flag does not pause a player that is already playing; it only stops
        // onPrepared and startPlay's resume branch from starting one.
        holder.playIsPause = true;
        if (holder.mVisualizer != null) {
            holder.mVisualizer.setEnabled(false);
        }
        if (holder.mEqualizer != null) {
            holder.mEqualizer.setEnabled(false);
        }
        super.onViewDetachedFromWindow(holder);
    }

    @Override
    public void onViewRecycled(@NonNull ShowContentAudioRvAdapter.ViewHolder holder) {
        // stopPlay resets the player and sets setCompleteByMpRecycle. clearData empties the info
        // view before the holder is bound to another item.
        holder.stopPlay(holder);
        holder.showContentAudioCommon.clearData();
        super.onViewRecycled(holder);
    }

    private static class OutHandler extends Handler {
        private final WeakReference<ShowContentAudioRvAdapter> mTarget;

        OutHandler(ShowContentAudioRvAdapter target) {
            mTarget = new WeakReference<>(target);
        }

        @Override
        public void handleMessage(Message message) {
            ShowContentAudioRvAdapter adapter = mTarget.get();
            // The holder travels in message.obj, so one handler serves every holder;
            // removeMessages(UPDATE_TIME, holder) cancels the loop of that holder only.
            ViewHolder holder = (ViewHolder) message.obj;
            if (message.what == UPDATE_TIME && holder != null) {
                // The bar moves only while the player is playing; a paused or preparing player
                // leaves it where it is.
                if (holder.mediaPlayer != null && holder.mediaPlayer.isPlaying()) {
                    float curPosition = holder.mediaPlayer.getCurrentPosition();
                    // A position exactly equal to the duration is not written, so the bar is not
                    // set to its end value here.
                    if (curPosition != holder.mediaPlayer.getDuration()) {
                        holder.skbClassifyDetail.setProgress((int) curPosition);
                    }
                }
                // The update message re-posts itself every UPDATE_TIME_DELAY_TIME ms, even while
                // the player is not playing. The loop stops only through removeMessages in
                // pausePlay, stopPlay, the end-of-list branch of onCompletion,
                // onDetachedFromRecyclerView, or releaseHolders.
                adapter.mHandler.sendMessageDelayed(obtainMessage(UPDATE_TIME, holder), adapter.UPDATE_TIME_DELAY_TIME);
            }
        }
    }

    /***************下面代码是用于音频初始化、播放、暂停以及时间显示的代码********/

    public class ViewHolder extends RecyclerView.ViewHolder implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener,
            SeekBar.OnSeekBarChangeListener,
            MediaPlayer.OnSeekCompleteListener {

        /**
         * content is a ';'-separated list of file names under the item's dataContent folder;
         * backpicpath is the cover file name and may be empty.
         */
        private String content, backpicpath, title, defaultBackPicUrl;
        /**
         * Built from content.split(";"), for example "a.mp3;b.mp3" gives two entries and a counter
         * of "1/2". Java's split drops trailing empty entries, so a trailing ';' adds no file.
         */
        private String[] dataPathArray;
        /**
         * current_item indexes dataPathArray and stays between 0 and length - 1 through the
         * buttons and onCompletion.
         */
        private int current_item, mDataID, publisherID;

        private final ImageView ivClassifyDetailBack, ivClassifyDetailLast,
                ivClassifyDetailBegin, ivClassifyDetailPlay, ivClassifyDetailEnd, ivClassifyDetailVol;
        private final View viImageBack;
        private final CheckBox cbClassifyDetailRound;
        private final AppCompatSeekBar skbClassifyDetail, skbClassifyDetailVol;
        private final TextView tvClassifyDetailDuration;
        /**
         * Created once per holder and reused across binds; startPlay and stopPlay call reset
         * before each new file.
         */
        private final MediaPlayer mediaPlayer;
        private final ShowContentBBar showContentBBarAudio;
        private final ShowContentCommonInfo showContentAudioCommon;
        private Visualizer mVisualizer;
        private Equalizer mEqualizer;
        /**
         * beginPrepare true with completePrepare false means prepareAsync is pending, and both
         * true means the file is ready. playIsPause blocks any automatic start. noRecordPermission
         * keeps the visualizer hidden. needRefreshCommonInfo is cleared on each bind and read
         * through its accessor.
         */
        private boolean playIsPause = false, completePrepare,
                setCompleteByMpRecycle, beginPrepare,
                noRecordPermission, needRefreshCommonInfo;
        private TextView tvClassifyDetailCnt;
        final VisualizerView mBaseVisualizerView;
        final View mView;

        ViewHolder(View itemView) {
            super(itemView);
            mView = itemView;
            tvClassifyDetailCnt = itemView.findViewById(R.id.tvClassifyDetailCnt);
            showContentBBarAudio = itemView.findViewById(R.id.showContentAudioBBar);
            showContentAudioCommon = itemView.findViewById(R.id.showContentAudioCommon);
            ivClassifyDetailBack = itemView.findViewById(R.id.ivClassifyDetailBack);
            viImageBack = itemView.findViewById(R.id.viImageBack);
            ivClassifyDetailLast = itemView.findViewById(R.id.ivClassifyDetailLast);
            ivClassifyDetailBegin = itemView.findViewById(R.id.ivClassifyDetailBegin);
            ivClassifyDetailPlay = itemView.findViewById(R.id.ivClassifyDetailPlay);
            ivClassifyDetailEnd = itemView.findViewById(R.id.ivClassifyDetailEnd);
            cbClassifyDetailRound = itemView.findViewById(R.id.cbClassifyDetailRound);
            tvClassifyDetailCnt = itemView.findViewById(R.id.tvClassifyDetailCnt);
            tvClassifyDetailDuration = itemView.findViewById(R.id.tvClassifyDetailDuration);
            skbClassifyDetail = itemView.findViewById(R.id.skbClassifyDetail);
            ivClassifyDetailVol = itemView.findViewById(R.id.ivClassifyDetailVol);
            mBaseVisualizerView = itemView.findViewById(R.id.vlvShowAudio);
            skbClassifyDetailVol = itemView.findViewById(R.id.skbClassifyDetailVol);
            /*
                创建多媒体播放器
             */
            mediaPlayer = new MediaPlayer();
            // The holder itself handles completion, error, prepared and seek-complete events, so
            // each callback works on this holder's own state.
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setScreenOnWhilePlaying(true);//播放时保持屏幕常亮
            // The main seek bar's changes come back to this holder: onProgressChanged updates the
            // time label and onStopTrackingTouch seeks.
            skbClassifyDetail.setOnSeekBarChangeListener(this);
            mediaPlayer.setLooping(false);
            // The effects attach to this player's audio session; if creating them throws, the
            // error is handled inside setVisualizer.
            setVisualizer(this);
        }

        /**
         * 切换播放/暂停状态
         */
        private void changePlayState() {
            if (mediaPlayer == null) {
                return;
            }
            // A playing but unprepared player cannot occur after a reset, so only a prepared one
            // is paused; any other state is handed to startPlay.
            if (mediaPlayer.isPlaying()) {
                if (completePrepare) {
                    pausePlay(this);
                }
            } else {
                // Clears the pause before startPlay, because startPlay's resume branch and
                // onPrepared both refuse to start while playIsPause is true.
                ivClassifyDetailPlay.setImageResource(R.drawable.soundpause);
                playIsPause = false;
                startPlay(this);
            }
        }

        private void setVisualizer(ViewHolder holder) {
            // The visualizer is created first. If it throws, typically because RECORD_AUDIO is
            // missing, the equalizer is not created either, and both stay null.
            try {
                setupVisualizerFxAndUi(holder);
                setupEqualizeFxAndUi(holder);
            } catch (Exception e) {
                Toast.makeText(context, "需要打开录音权限！", Toast.LENGTH_SHORT).show();
                holder.noRecordPermission = true;
            }
        }

        /**
         * 声音均衡器
         */
        private void setupEqualizeFxAndUi(ViewHolder holder) {
            if (holder.mEqualizer == null) {
                // Priority 0 on the player's audio session, created only once per holder.
                holder.mEqualizer = new Equalizer(0, holder.mediaPlayer.getAudioSessionId());
            }
        }

        private void setupVisualizerFxAndUi(ViewHolder holder) {
            if (holder.mVisualizer == null) {
                // Index 1 of getCaptureSizeRange is the largest supported capture size, which
                // gives the visualizer view the most samples per capture.
                holder.mVisualizer = new Visualizer(holder.mediaPlayer.getAudioSessionId());
                holder.mVisualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
                holder.mBaseVisualizerView.setVisualizer(holder.mVisualizer);
            }
        }

        boolean isNeedRefreshCommonInfo() {
            return needRefreshCommonInfo;
        }

        void setNeedRefreshCommonInfo(boolean needRefreshCommonInfo) {
            this.needRefreshCommonInfo = needRefreshCommonInfo;
        }

        /**
         * Runs on every bind; it replaces all listeners so that they point at this holder, and it
         * resets the file index for the new item.
         */
        void mInitWidget(final ViewHolder holder) {
            // Re-reads the account id, so a login or logout since the last bind shows up in both
            // info views.
            mAccountID = UpdateAccountId.readAccountId(context);
            holder.showContentBBarAudio.setFragmentManager(fragmentManager);
            holder.showContentBBarAudio.setmAccountID(mAccountID);
            holder.showContentBBarAudio.setmClassifyID(mClassifyId);
            holder.showContentBBarAudio.setmDataID(holder.mDataID);
            holder.showContentBBarAudio.setPublisherID(holder.publisherID);
            holder.showContentBBarAudio.initCommonState(context);
            holder.showContentBBarAudio.setColorStyle("DARK");
            // Reads the item again by adapter position to get its commentFlag; this depends on the
            // holder being bound.
            SubClassifyRvHolderAudio holderA = dataList.get(holder.getAdapterPosition());
            // Items with commentFlag 1 get comment, favourite, share and like turned off.
            if (holderA.getCommentFlag() == 1) {
                holder.showContentBBarAudio.setCommentEnable(false);
                holder.showContentBBarAudio.setFavoriteEnable(false);
                holder.showContentBBarAudio.setShareEnable(false);
                holder.showContentBBarAudio.setZanEnable(false);
            }
            holder.showContentAudioCommon.setmAccountID(mAccountID);
            holder.showContentAudioCommon.setmClassifyID();
            holder.showContentAudioCommon.setmDataID(holder.mDataID);
            holder.showContentAudioCommon.setPublisherID(holder.publisherID);
            holder.showContentAudioCommon.setMyHyFlag(isMyHyFlag);
            holder.showContentAudioCommon.setIsMySpace(isMySpace);
            holder.showContentAudioCommon.setReadT("收听：");
            holder.showContentAudioCommon.setColorStyle("DARK");
            // "init" here, in contrast to the "refresh" that refreshCommonInfoAndBBar passes for
            // the same view.
            holder.showContentAudioCommon.initCommonState(context, "init");
            holder.needRefreshCommonInfo = false;
            // Kept invisible until playback starts; onPrepared and startPlay fade it in only when
            // the effects were created.
            mBaseVisualizerView.setAlpha(0f);
            holder.dataPathArray = holder.content.split(";");
            // Every bind starts from the first file, with no hand-off left suppressed by a recycle
            // (reset never reports a completion, so the flag would swallow this page's real end).
            holder.current_item = 0;
            holder.setCompleteByMpRecycle = false;
            //上一首音频
            holder.ivClassifyDetailLast.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The lower bound keeps current_item at 0 or above. Clearing both prepare
                    // flags makes startPlay reset the player and load the previous file.
                    if (holder.current_item > 0) {
                        holder.current_item--;
                        // Another file: with the prepare flags cleared, startPlay loads it.
                        holder.completePrepare = holder.beginPrepare = false;
                        if (holder.playIsPause) {
                            holder.playIsPause = false;
                            holder.ivClassifyDetailPlay.setImageResource(R.drawable.soundpause);
                        }
                        holder.startPlay(holder);
                    }
                }
            });
            /*最初音频*/
            holder.ivClassifyDetailBegin.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Always reloads the first file, even if it is the one already loaded, because
                    // clearing the prepare flags forces a new prepare.
                    holder.current_item = 0;
                    holder.completePrepare = holder.beginPrepare = false;
                    if (holder.playIsPause) {
                        holder.playIsPause = false;
                        holder.ivClassifyDetailPlay.setImageResource(R.drawable.soundpause);
                    }
                    holder.startPlay(holder);
                }
            });
            /*播放/暂停控制*/
            holder.ivClassifyDetailPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps during a pending prepareAsync are ignored, so the play state cannot
                    // change in the middle of a load.
                    if (beginPrepare && !completePrepare) {
                        return;
                    }
                    holder.changePlayState();
                }
            });
            /*最后一个音频*/
            holder.ivClassifyDetailEnd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves forward by one file, up to the last index; at the last file a tap does
                    // nothing.
                    if (holder.current_item < holder.dataPathArray.length - 1) {
                        holder.current_item++;
                        holder.completePrepare = holder.beginPrepare = false;
                        if (holder.playIsPause) {
                            holder.playIsPause = false;
                            holder.ivClassifyDetailPlay.setImageResource(R.drawable.soundpause);
                        }
                        holder.startPlay(holder);
                    }
                }
            });
            /*循环播放控制*/
            holder.cbClassifyDetailRound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // With looping on, onCompletion skips its advance branch, so the current file
                    // repeats.
                    if (isChecked) {
                        holder.mediaPlayer.setLooping(true);
                        Toast.makeText(context, "开启循环播放", Toast.LENGTH_SHORT).show();
                    } else {
                        holder.mediaPlayer.setLooping(false);
                        Toast.makeText(context, "关闭循环播放", Toast.LENGTH_SHORT).show();
                    }
                }
            });
            // Runs after the listener is set, so a holder reused while looping is checked fires
            // the listener, turns looping off and shows the "off" toast.
            holder.cbClassifyDetailRound.setChecked(false);
            /*
             *
             * 音量调整
             */
            skbClassifyDetailVol.setMax(maxVolume);
            ivClassifyDetailVol.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The live stream volume is read first, so a level changed with the hardware
                    // keys is respected. A level above 0 is saved and muted; 0 restores
                    // saveVolume.
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    if (currentVolume > 0) {
                        saveVolume = currentVolume;
                        updateVolume(holder, 0, true);
                    } else {
                        updateVolume(holder, saveVolume, false);
                    }
                }
            });
            //音量控制栏
            skbClassifyDetailVol.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // fromUser is not checked, so programmatic setProgress calls, such as the one
                    // in onViewAttachedToWindow, also write the stream volume.
                    currentVolume = progress;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, 0);
                    ivClassifyDetailVol.setImageResource(currentVolume > 0 ? R.drawable.volum_pic_audio : R.drawable.volum_pic_audio_shut);
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    // The bar is synced to the real stream level before a drag starts, in case it
                    // changed outside this view.
                    currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    skbClassifyDetailVol.setProgress(currentVolume);
                    ivClassifyDetailVol.setImageResource(currentVolume > 0 ? R.drawable.volum_pic_audio : R.drawable.volum_pic_audio_shut);
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        /**
         * 当播放器播放完成后调用
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Also reached after onError, which returns false.
            if (mp == null) {
                return;
            }
            skbClassifyDetail.setProgress(0);
            // A looping player repeats its own file, so only a non-looping one moves to the next
            // file or ends the page.
            if (!mp.isLooping()) {
                // A next file exists: advance, clear any pause so the new file starts on its own,
                // and clear both prepare flags so startPlay loads it.
                if (current_item < dataPathArray.length - 1) {
                    current_item++;
                    if (playIsPause) {
                        playIsPause = false;
                        ivClassifyDetailPlay.setImageResource(R.drawable.soundpause);
                        completePrepare = false;
                    } else {
                        completePrepare = false;
                    }
                    beginPrepare = false;
                    startPlay(this);
                } else {
                    // The last file ended: pause, show the play icon and stop this holder's
                    // progress loop.
                    mp.pause();
                    playIsPause = true;
                    ivClassifyDetailPlay.setImageResource(R.drawable.soundplay);
                    mHandler.removeMessages(UPDATE_TIME, this);
                    // With several files, the index goes back to 0 and the flags are cleared, so
                    // the next play reloads the first file. With one file, the player stays
                    // prepared, and start on a completed player plays it again from the beginning.
                    if (current_item != 0) {
                        completePrepare = false;
                        beginPrepare = false;
                        current_item = 0;
                    }
                    mBaseVisualizerView.animate().alpha(0f).setDuration(500L).start();
                    // Hands over to the activity's auto-play only for a natural end. After
                    // stopPlay the flag is set, and it suppresses one hand-off before being
                    // cleared here or by the next bind.
                    if (showContentAudioActivity.getAutoSw() && !setCompleteByMpRecycle) {
                        showContentAudioActivity.autoPlayNext();
                    } else if (setCompleteByMpRecycle) {
                        setCompleteByMpRecycle = false;
                    }
                }
            }
        }

        /**
         * 播放出错处理
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Returning false makes MediaPlayer call onCompletion next, so an error takes the same
            // path as the natural end of a file.
            return false;
        }

        /**
         * 用户按下按钮控制音量
         */
        void onKeyDown(int keyCode, KeyEvent event) {
            // One step per key press, kept within 0..maxVolume; with maxVolume 15 and
            // currentVolume 15, volume-up returns without changing anything. Other keys are
            // ignored.
            if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
                if (currentVolume <= 0) {
                    return;
                }
                currentVolume--;
            } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
                if (currentVolume >= maxVolume) {
                    return;
                }
                currentVolume++;
            } else {
                return;
            }
            updateVolume(this, currentVolume, false);
        }

        /**
         * 当播放器就绪可以播放时调用
         */
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Reached only after prepareAsync in startPlay; the flags set here make startPlay's
            // resume branch usable from now on.
            completePrepare = true;
            if (mVisualizer != null) {
                mVisualizer.setEnabled(true);
            }
            if (mEqualizer != null) {
                mEqualizer.setEnabled(true);
            }
            // While paused, for example after a detach, the file stays prepared but silent; a
            // later startPlay with playIsPause false starts it through its first branch.
            if (!playIsPause) {
                mp.start();
                if (!noRecordPermission) {
                    mBaseVisualizerView.animate().alpha(1f).setDuration(1000L).start();
                }
                // The counter is 1-based: the second of three files shows "2/3".
                String current_count_str = (current_item + 1) + "/" + dataPathArray.length;
                tvClassifyDetailCnt.setText(current_count_str);
                // The seek bar works in milliseconds, the unit of getDuration and of seekTo.
                skbClassifyDetail.setMax(mp.getDuration());
                skbClassifyDetail.setProgress(0);
                // Starts this holder's progress loop, which reposts itself until it is removed.
                mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_TIME, this), UPDATE_TIME_DELAY_TIME);
            }
        }

        /**
         * 计算播放音频的剩余时间！
         */
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // totalSeconds holds the remaining milliseconds, not seconds. For a 200000 ms file at
            // progress 65000, it is 135000, shown as 00:02:15. If getDuration throws or is not
            // above progress, the label shows 00:00:00.
            int totalSeconds = 0;
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.getDuration() > progress) {
                        totalSeconds = (mediaPlayer.getDuration() - progress);
                    }
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            int seconds = totalSeconds / 1000 % 60;
            int minutes = totalSeconds / 1000 / 60 % 60;
            int hours = totalSeconds / 1000 / 60 / 60 % 60;
            tvClassifyDetailDuration.setText(String.format(Locale.CHINA, "%02d:%02d:%02d",
                    hours, minutes, seconds));
            /**
             * 时间跟着进度滚动
             */
            int position = skbClassifyDetail.getThumb().getBounds().centerX();
            tvClassifyDetailDuration.setTranslationX(position - 15);
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Dragging moves only the bar and the label; the player seeks once, when the finger is
            // lifted.
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(skbClassifyDetail.getProgress());
            }
        }

        void pausePlay(ViewHolder holder) {
            // The flag and the icon are set even when nothing is playing, so a prepare still
            // pending will not start playback in onPrepared.
            holder.playIsPause = true;
            holder.ivClassifyDetailPlay.setImageResource(R.drawable.soundplay);
            if (holder.mediaPlayer != null && holder.mediaPlayer.isPlaying()) {
                holder.mediaPlayer.pause();
                mHandler.removeMessages(UPDATE_TIME, holder);
            }
        }

        /**
         * Three cases: a prepared and unpaused player resumes; when no prepare has begun, the
         * current file is loaded and onPrepared starts it; while a prepare is pending, nothing
         * happens.
         */
        void startPlay(ViewHolder holder) {
            if (holder.mediaPlayer != null) {
                if (holder.completePrepare && !holder.mediaPlayer.isPlaying() && !holder.playIsPause) {
                    holder.mediaPlayer.start();
                    if (!noRecordPermission) {
                        mBaseVisualizerView.animate().alpha(1f).setDuration(1000L).start();
                    }
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_TIME, this), UPDATE_TIME_DELAY_TIME);
                } else if (!holder.beginPrepare) {
                    // Clears any earlier data source, because setDataSource is only allowed on a
                    // player in its idle state.
                    holder.mediaPlayer.reset();
                    // For example, item 42 and file "b.mp3" give root + "/dataContent/42/b.mp3"
                    // followed by the token.
                    String url = HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/dataContent/" + mDataID + "/" + dataPathArray[current_item];
                    Uri uri = Uri.parse(url + HttpURLConnectionUtil.getdTokenParmStr());
                    try {
                        holder.mediaPlayer.setDataSource(context, uri);
                        // beginPrepare is set only after setDataSource succeeds, so a failed load
                        // leaves it false and a later tap tries again.
                        beginPrepare = true;
                        holder.mediaPlayer.prepareAsync();
                    } catch (IOException e) {
                        e.printStackTrace();
                        holder.ivClassifyDetailPlay.setImageResource(R.drawable.soundplay);
                        Toast.makeText(context, "音频加载出错！", Toast.LENGTH_SHORT).show();
                    }
                }
            }else{
                 holder.mInitWidget(holder);
            }
        }

        void stopPlay(ViewHolder holder) {
            if (holder.mediaPlayer != null) {
                // Marks the coming completion as caused by a recycle, so that one end-of-list
                // hand-off to autoPlayNext is suppressed.
                setCompleteByMpRecycle = true;
                if (holder.skbClassifyDetail != null) {
                    holder.skbClassifyDetail.setProgress(0);
                }
                // reset returns the player to its idle state, so the next startPlay has to prepare
                // again; the flags are cleared to match.
                holder.mediaPlayer.reset();
                holder.playIsPause = false;
                holder.completePrepare = false;
                holder.beginPrepare = false;
                mHandler.removeMessages(UPDATE_TIME, holder);
            }
        }
    }

    /*************音频/视频音乐播放定义部分*****************/
    private final static int UPDATE_TIME = 0x1;
    /**
     * Shared by all holders; it is null after onDetachedFromRecyclerView.
     */
    private OutHandler mHandler;
    /**
     * 200 ms between updates moves the seek bar about five times a second.
     */
    private final int UPDATE_TIME_DELAY_TIME = 200;
    private final int screenW, screenH;

    /**
     * Re-reads the account and reloads both info views with "refresh"; unlike mInitWidget, it
     * leaves the listeners, the file index and the player alone.
     */
    void refreshCommonInfoAndBBar(ShowContentAudioRvAdapter.ViewHolder holder) {
        mAccountID = UpdateAccountId.readAccountId(context);
        holder.showContentBBarAudio.setmAccountID(mAccountID);
        holder.showContentBBarAudio.initCommonState(context);
        holder.showContentAudioCommon.setmAccountID(mAccountID);
        holder.showContentAudioCommon.initCommonState(context, "refresh");
    }

    /**
     * Syncs the shared level and this holder's volume bar with the real stream volume, for example
     * after it changed outside the adapter.
     */
    void refreshVolSeekBar(ShowContentAudioRvAdapter.ViewHolder holder) {
        if (holder != null && audioManager != null) {
            currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            holder.skbClassifyDetailVol.setProgress(currentVolume);
        }
    }

}
