/*
 * Binds a list of video items into RecyclerView rows, and each row owns its own MediaPlayer, which
 * plays into a SurfaceView. onBindViewHolder copies the item's fields into the holder and loads a
 * cover image with Glide. onViewAttachedToWindow configures the row's bottom bar and info view.
 * The surface callbacks start or pause playback, and onViewRecycled releases the player. One
 * OutHandler serves every row: it runs a 200 ms polling loop per holder that moves the seek bar
 * and shows a loading spinner when the position stalls, and it hides the play button after a
 * delay; each message carries its holder as obj.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.HttpURLConnectionUtil;
import com.quaravia.xiuxiu.common.UpdateAccountId;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;

/**
 * Keeps per-adapter settings that are applied to every row. The caller passes in holderList, and
 * each bound holder is added to it once.
 */
class ShowContentVideoRvAdapter extends RecyclerView.Adapter<ShowContentVideoRvAdapter.ViewHolder> {
    private final List<SubClassifyRvHolder> dataList;
    /**
     * The caller shares this list. onBindViewHolder appends a holder the first time it is bound,
     * so the caller can reach every row created so far.
     */
    private final List<ViewHolder> holderList;
    private final Context context;
    private final boolean isMySpace, isMyHyFlag;
    /**
     * Screen width in pixels, read once in the constructor. Cover and video heights are scaled so
     * their width matches this value.
     */
    private final int screenW;
    private final FragmentManager fragmentManager;
    /**
     * mAccountID is read again from UpdateAccountId on every attach and refresh, so the
     * constructor value holds only until the first attach.
     */
    private int mAccountID, mClassifyId;
    /**
     * The last holder passed to onViewAttachedToWindow. Both refresh methods dereference it, so at
     * least one row must have been attached before either is called.
     */
    private ViewHolder curViewHolder;

    /**
     * One handler for all rows. Each message's obj is its ViewHolder, so removeMessages(what,
     * holder) cancels only that row's messages. onDetachedFromRecyclerView sets it to null.
     */
    private OutHandler mHandler;
    private static final int UPDATE_TIME = 1;
    private static final int HIDE_CONTROL = 2;
    /**
     * Interval in milliseconds between ticks of the UPDATE_TIME polling loop.
     */
    private final int UPDATE_TIME_DELAY_TIME = 200;

    ShowContentVideoRvAdapter(List<SubClassifyRvHolder> dataList, List<ViewHolder> holderList,
                              Context context, int mAccountID, boolean isMyHyFlag, boolean isMySpace, int classifyId,
                              FragmentManager fragmentManager) {
        this.dataList = dataList;
        this.holderList = holderList;
        this.context = context;
        this.mAccountID = mAccountID;
        this.isMyHyFlag = isMyHyFlag;
        this.isMySpace = isMySpace;
        this.mClassifyId = classifyId;
        this.fragmentManager = fragmentManager;
        // Reads the display width once here and never updates it afterwards.
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        screenW = dm.widthPixels;
        mHandler = new OutHandler(this);
    }

    @Override
    public int getItemCount() {
        return this.dataList.size();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder viewHolder, int i) {
        final SubClassifyRvHolder dh = this.dataList.get(i);
        viewHolder.content = dh.getContent();
        viewHolder.contentProxyUrl = dh.getVideoUrlStr();
        viewHolder.mDataID = dh.getId();
        viewHolder.publisherID = dh.getItemAuthorID();
        viewHolder.dataPicFileName = dh.getItemImagePath();
        viewHolder.title = dh.getItemTitle();
        // The cover URL is the root media URL, then /dataCoverPic/, the item id, a slash, the
        // image file name and the token query string.
        String dataCoverPicUrl = HttpURLConnectionUtil.getRootAudioAndVideoUrl()
                + "/dataCoverPic/" + viewHolder.mDataID + "/" + viewHolder.dataPicFileName
                + HttpURLConnectionUtil.getdTokenParmStr();
        // Cancels the previous cover request for this holder, so a recycled row never receives the
        // cover of the item it showed before.
        Glide.with(context).clear(viewHolder.coverTarget);
        viewHolder.coverTarget = Glide.with(context).load(dataCoverPicUrl)
                .transition(new DrawableTransitionOptions().crossFade())
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }

                    @Override
                    public void onResourceReady(@NonNull Drawable resource,
                                                @Nullable Transition<? super Drawable> transition) {
                        // Scales the height to the screen width and keeps the aspect ratio,
                        // multiplying before dividing in integer math. For example, an 800x600
                        // cover on a 1080-pixel screen gives 600*1080/800 = 810.
                        int h = resource.getIntrinsicHeight();
                        int w = resource.getIntrinsicWidth();
                        int sfvH = h * screenW / w;
                        // Edits the surface's current LayoutParams object in place.
                        ViewGroup.LayoutParams layoutParams = viewHolder.surfaceView.getLayoutParams();
                        layoutParams.height = sfvH;
                        layoutParams.width = screenW;
                        // The cover stays as the surface background until onInfo clears it at
                        // MEDIA_INFO_VIDEO_RENDERING_START.
                        viewHolder.surfaceView.setBackground(resource);
                        if (viewHolder.showContentBBarVideo != null) {
                            // Also hands the title and cover drawable to the bottom bar as share
                            // data.
                            viewHolder.showContentBBarVideo.setShareData(viewHolder.title, null, resource);
                        }
                    }
                });

        // The same holder is bound many times as it is recycled; the contains check keeps it in
        // the list only once.
        if (!holderList.contains(viewHolder)) {
            holderList.add(viewHolder);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
        View view = inflater.inflate(R.layout.show_content_video_rv_holder, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        // Drops pending messages from every row before nulling the handler. After this, stopPlay
        // skips message removal.
        mHandler.removeMessages(HIDE_CONTROL);
        mHandler.removeMessages(UPDATE_TIME);
        mHandler = null;
        super.onDetachedFromRecyclerView(recyclerView);
    }


    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        // The newest attached row becomes the target of refreshBBar and refreshCommonInfoAndBBar.
        curViewHolder = holder;
        // Reads the account id fresh on each attach, so rows shown later pick up a changed login.
        mAccountID = UpdateAccountId.readAccountId(context);
        holder.showContentBBarVideo.setFragmentManager(fragmentManager);
        holder.showContentBBarVideo.setmAccountID(mAccountID);
        holder.showContentBBarVideo.setmClassifyID(mClassifyId);
        holder.showContentBBarVideo.setmDataID(holder.mDataID);
        holder.showContentBBarVideo.setPublisherID(holder.publisherID);
        // Items with getCommentFlag() == 1 get zan, favorite, share and comment turned off before
        // initCommonState runs.
        if (dataList.get(holder.getAdapterPosition()).getCommentFlag() == 1) {
            holder.showContentBBarVideo.setZanEnable(false);
            holder.showContentBBarVideo.setFavoriteEnable(false);
            holder.showContentBBarVideo.setShareEnable(false);
            holder.showContentBBarVideo.setCommentEnable(false);
        }
        holder.showContentBBarVideo.initCommonState(context);

        // The info view gets the same account, data id and publisher as the bar, plus the two
        // space flags from the constructor.
        holder.showContentVideoCommon.setmAccountID(mAccountID);
        holder.showContentVideoCommon.setmClassifyID();
        holder.showContentVideoCommon.setmDataID(holder.mDataID);
        holder.showContentVideoCommon.setPublisherID(holder.publisherID);
        holder.showContentVideoCommon.setMyHyFlag(isMyHyFlag);
        holder.showContentVideoCommon.setIsMySpace(isMySpace);
        holder.showContentVideoCommon.setReadT("观看：");
        // Uses the "init" mode on attach; refreshCommonInfoAndBBar passes "refresh" for the same
        // view.
        holder.showContentVideoCommon.initCommonState(context, "init");

        super.onViewAttachedToWindow(holder);
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Releases the row's player and cancels its timer and hide messages before the holder is
        // reused for another item.
        holder.stopPlay(holder);
        super.onViewRecycled(holder);
    }

    /* package */ void refreshBBar() {
        // Only curViewHolder's bar is refreshed. Other rows keep the account id they got at their
        // last attach.
        mAccountID = UpdateAccountId.readAccountId(context);
        curViewHolder.showContentBBarVideo.setmAccountID(mAccountID);
        curViewHolder.showContentBBarVideo.initCommonState(context);
    }

    /* package */ void refreshCommonInfoAndBBar(String refresh) {
        // Does what refreshBBar does, then updates and reinitialises the same row's info view in
        // "refresh" mode.
        mAccountID = UpdateAccountId.readAccountId(context);
        curViewHolder.showContentBBarVideo.setmAccountID(mAccountID);
        curViewHolder.showContentBBarVideo.initCommonState(context);
        curViewHolder.showContentVideoCommon.setmAccountID(mAccountID);
        curViewHolder.showContentVideoCommon.initCommonState(context, "refresh");
    }

    /**
     * Each row acts as its own MediaPlayer, SurfaceHolder and SeekBar listener. mediaPlayer stays
     * null until mInitWidget runs. completePrepare becomes true in onPrepared. playIsPause records
     * a pause by the user or by the surface. playerIsCompleted marks the end of playback.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
            MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener,
            MediaPlayer.OnVideoSizeChangedListener, SurfaceHolder.Callback, SeekBar.OnSeekBarChangeListener {

        final View mView;
        private String content, contentProxyUrl;
        /**
         * curPosition and oldPosition, both in milliseconds, let the polling loop tell whether
         * playback moved. updataTimeCnt counts ticks with no movement.
         */
        private int mDataID, oldPosition;
        private int curPosition, updataTimeCnt;
        /**
         * A true playIsPause makes onPrepared skip its automatic start. A false completePrepare
         * makes changePlayState do nothing.
         */
        private boolean playIsPause = false, completePrepare;
        boolean playerIsCompleted = false;
        private MediaPlayer mediaPlayer;
        private final ShowContentBBar showContentBBarVideo;
        private final ShowContentCommonInfo showContentVideoCommon;
        private String dataPicFileName, title;
        /**
         * Glide target of the current cover request, kept so the next bind can clear it.
         */
        private CustomTarget<Drawable> coverTarget;
        private int publisherID;
        private final SurfaceView surfaceView;
        private final ImageView ivClassifyDetailPlay;
        private final SeekBar skbClassifyDetail;
        private final TextView tvClassifyDetailDuration;
        private final ProgressBar pgbClassifyDetail;
        private final TextView tvClassifyLoadPercent;
        private final SurfaceHolder holder;

        ViewHolder(View view) {
            super(view);
            mView = view;
            showContentBBarVideo = view.findViewById(R.id.showContentVideoBBar);
            showContentVideoCommon = view.findViewById(R.id.showContentVideoCommon);
            surfaceView = view.findViewById(R.id.svClassifyDetailPlay);
            ivClassifyDetailPlay = view.findViewById(R.id.ivClassifyDetailPlay);
            skbClassifyDetail = view.findViewById(R.id.skbClassifyDetail);
            tvClassifyDetailDuration = view.findViewById(R.id.tvClassifyDetailDuration);
            pgbClassifyDetail = view.findViewById(R.id.pgbClassifyDetail);
            tvClassifyLoadPercent = view.findViewById(R.id.tvClassifyLoadPercent);
            holder = surfaceView.getHolder();
            // Registering this holder as the callback makes surfaceCreated fire when the row's
            // surface appears, so playback starts without a tap.
            holder.addCallback(this);
        }

        private void changePlayState() {
            // Acts only after onPrepared has run, because start and pause are invalid in
            // MediaPlayer states before Prepared.
            if (mediaPlayer != null && completePrepare) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                    playIsPause = true;
                    ivClassifyDetailPlay.setImageResource(R.drawable.videoplay);
                    // Stops this row's polling and any pending hide, so the play icon stays
                    // visible while paused.
                    mHandler.removeMessages(UPDATE_TIME, this);
                    mHandler.removeMessages(HIDE_CONTROL, this);
                } else {
                    mediaPlayer.start();
                    playIsPause = false;
                    ivClassifyDetailPlay.setImageResource(R.drawable.videopause);
                    // Hides the button 2 s after resuming and restarts the polling loop
                    // immediately.
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(HIDE_CONTROL, ViewHolder.this), 2000);
                    mHandler.sendMessage(mHandler.obtainMessage(UPDATE_TIME, ViewHolder.this));
                }
            }
        }

        /**
         * Creates and wires a new player, attaches it to the surface and starts asynchronous
         * preparation; onPrepared finishes the start. startPlay calls it as
         * viewHolder.mInitWidget(viewHolder), so viewHolder and this are the same holder.
         */
        void mInitWidget(final ViewHolder viewHolder) {
            viewHolder.mediaPlayer = new MediaPlayer();
            viewHolder.mediaPlayer.setOnCompletionListener(this);
            viewHolder.mediaPlayer.setOnErrorListener(this);
            viewHolder.mediaPlayer.setOnInfoListener(this);
            viewHolder.mediaPlayer.setOnPreparedListener(this);
            viewHolder.mediaPlayer.setOnSeekCompleteListener(this);
            viewHolder.mediaPlayer.setOnVideoSizeChangedListener(this);
            viewHolder.mediaPlayer.setOnInfoListener(this);
            viewHolder.mediaPlayer.setOnBufferingUpdateListener(this);
            // Keeps the screen on during playback; the surface holder also sets keep-screen-on
            // just below.
            viewHolder.mediaPlayer.setScreenOnWhilePlaying(true);
            viewHolder.skbClassifyDetail.setOnSeekBarChangeListener(this);

            this.holder.setKeepScreenOn(true);
            viewHolder.mediaPlayer.setDisplay(this.holder);
            viewHolder.ivClassifyDetailPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    changePlayState();
                }
            });
            // Tapping the video shows the play/pause button for 4 s.
            viewHolder.surfaceView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ivClassifyDetailPlay.setVisibility(View.VISIBLE);
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(HIDE_CONTROL, viewHolder), 4000);
                }
            });

            // 设置播放的内容
            String audioAndVideoUrl = viewHolder.contentProxyUrl;
            // When the proxy URL is null, the address is built from the root media URL,
            // /dataContent/, the item id, the content name and the token query string.
            if (audioAndVideoUrl == null) { //在线视频
                audioAndVideoUrl = HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/dataContent/" + viewHolder.mDataID +
                        "/" + viewHolder.content + HttpURLConnectionUtil.getdTokenParmStr();
            }
            try {
                viewHolder.mediaPlayer.setDataSource(audioAndVideoUrl);
                // The spinner shows and the button hides while the player prepares. The polling
                // loop started below hides the spinner again on a later tick.
                viewHolder.pgbClassifyDetail.setVisibility(View.VISIBLE);
                ivClassifyDetailPlay.setVisibility(View.GONE);
                viewHolder.mediaPlayer.prepareAsync();
                mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_TIME, viewHolder), UPDATE_TIME_DELAY_TIME);
            } catch (IllegalArgumentException | IllegalStateException | IOException e) {
                // On failure only the stack trace is printed, and completePrepare stays false.
                e.printStackTrace();
            }
        }


        @Override
        public void onBufferingUpdate(MediaPlayer mediaPlayer, int i) {
            // Shows the buffered percent only while playing; for example, 45 becomes "45%".
            if (mediaPlayer.isPlaying()) {
                tvClassifyLoadPercent.setText(String.format("%s%%", String.valueOf(i)));
            }
        }

        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            // Ends this row's polling loop and leaves any HIDE_CONTROL message in place.
            mHandler.removeMessages(UPDATE_TIME, this);

            playerIsCompleted = true;

            skbClassifyDetail.setProgress(0);
            ivClassifyDetailPlay.setImageResource(R.drawable.videoplay);
            // The button is shown only if the player had been prepared.
            if (completePrepare) {
                ivClassifyDetailPlay.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
            // Returning false lets MediaPlayer go on to call onCompletion after an error.
            return false;
        }

        @Override
        public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
            switch (what) {
                case MediaPlayer.MEDIA_INFO_BUFFERING_START:

                    break;
                case MediaPlayer.MEDIA_INFO_BUFFERING_END:

                    break;
                case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                    // The first video frame has been drawn, so the cover background is removed and
                    // the frames are no longer hidden behind it.
                    surfaceView.setBackground(null);
                    break;
            }
            return false;
        }

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public void onPrepared(MediaPlayer mediaPlayer) {
            completePrepare = true;
            int vW = mediaPlayer.getVideoWidth();
            int vH = mediaPlayer.getVideoHeight();
            // Scales the video to the screen width, keeps the aspect ratio and rounds up. For
            // example, 1920x1080 on a 1080-pixel screen gives scaleW 1.777…, width 1080 and height
            // ceil(607.5) = 608. Smaller videos are scaled up the same way.
            if (vW != screenW) {
                float scaleW = (float) vW / (float) screenW;
                vW = (int) Math.ceil(vW / scaleW);
                vH = (int) Math.ceil(vH / scaleW);
                ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
                layoutParams.height = vH;
                layoutParams.width = vW;
                surfaceView.setLayoutParams(layoutParams);
            }
            // The seek bar range is the duration in milliseconds, so progress values are playback
            // positions.
            skbClassifyDetail.setMax(mediaPlayer.getDuration());
            skbClassifyDetail.setProgress(0);
            playerIsCompleted = false;
            // A pause recorded before preparation finished, by the user or by surfaceDestroyed,
            // keeps the player from starting here.
            if (!playIsPause) {
                mediaPlayer.start();
                playIsPause = false;
            }
            ivClassifyDetailPlay.setVisibility(View.GONE);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
            int duration = 0;
            if (mediaPlayer != null) {
                duration = mediaPlayer.getDuration() - i;
            }
            duration = duration / 1000;
            int second = duration % 60;
            duration = duration / 60;
            int minute = duration % 60;
            int hour = duration / 60 % 60;
            String duaction = String.format(Locale.CHINA, "%02d:%02d:%02d", hour, minute, second);
            tvClassifyDetailDuration.setText(duaction);
        }

        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeks only when the thumb is released, not on every progress change; progress is in
            // milliseconds.
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(skbClassifyDetail.getProgress());
            }
        }

        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, int i, int i1) {
        }

        /**
         * Picks one of three cases. A prepared player that is not playing resumes. An existing but
         * unprepared player is given its source and prepared. No player at all means mInitWidget
         * builds one.
         */
        void startPlay(ViewHolder viewHolder) {
            if (viewHolder.mediaPlayer != null) {
                // 如果已经播放完毕，从头播放
                if (completePrepare && !viewHolder.mediaPlayer.isPlaying()) {
                    viewHolder.mediaPlayer.start();
                    mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_TIME, viewHolder), UPDATE_TIME_DELAY_TIME);
                    viewHolder.ivClassifyDetailPlay.setVisibility(View.INVISIBLE);
                    viewHolder.ivClassifyDetailPlay.setImageResource(R.drawable.videopause);
                    viewHolder.playIsPause = false;
                    viewHolder.playerIsCompleted = false;
                } else if (!completePrepare) {
                    String audioAndVideoUrl = viewHolder.contentProxyUrl;
                    if (audioAndVideoUrl == null) { //在线视频
                        audioAndVideoUrl = HttpURLConnectionUtil.getRootAudioAndVideoUrl() + "/dataContent/" + viewHolder.mDataID +
                                "/" + viewHolder.content + HttpURLConnectionUtil.getdTokenParmStr();
                    }
                    try {
                        viewHolder.mediaPlayer.setDataSource(audioAndVideoUrl);
                        viewHolder.mediaPlayer.prepareAsync();
                        mHandler.sendMessageDelayed(mHandler.obtainMessage(UPDATE_TIME, viewHolder), UPDATE_TIME_DELAY_TIME);
                    } catch (IOException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                viewHolder.mInitWidget(viewHolder);
            }
        }

        /**
         * Releases the player and resets the row, so the next startPlay goes through mInitWidget.
         * If progress was non-zero, the reset fires onProgressChanged, which then shows 00:00:00
         * because mediaPlayer is already null.
         */
        void stopPlay(ViewHolder viewHolder) {
            if (viewHolder.mediaPlayer != null) {
                viewHolder.mediaPlayer.stop();
                viewHolder.mediaPlayer.release();
                viewHolder.mediaPlayer = null;
                viewHolder.playIsPause = false;
                viewHolder.completePrepare = false;
                viewHolder.skbClassifyDetail.setProgress(0);
            }
            // mHandler is null once the adapter has been detached.
            if (mHandler != null) {
                mHandler.removeMessages(UPDATE_TIME, viewHolder);
                mHandler.removeMessages(HIDE_CONTROL, viewHolder);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {
        }

        @Override
        public void surfaceCreated(SurfaceHolder surfaceHolder) {
            // Each new surface clears the pause flag, so startPlay resumes or prepares and
            // onPrepared starts automatically.
            playIsPause = false;
            if (mediaPlayer != null) {
                // Attaches the player to the new surface, since the previous surface was
                // destroyed.
                mediaPlayer.setDisplay(surfaceHolder);
            }
            startPlay(this);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
            // Pauses when the surface goes away, for example when the row scrolls off screen.
            // Setting playIsPause also stops onPrepared from starting playback with no surface.
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            playIsPause = true;
        }
    }

    /**
     * Holds the adapter only through a WeakReference, so pending delayed messages do not keep it
     * reachable. It uses the constructing thread's Looper, so every message runs on that thread.
     */
    private static class OutHandler extends Handler {
        private final WeakReference<ShowContentVideoRvAdapter> mTarget;

        OutHandler(ShowContentVideoRvAdapter adapter) {
            mTarget = new WeakReference<>(adapter);
        }

        @Override
        public void handleMessage(Message msg) {
            // target is needed only to repost the next tick at the end of UPDATE_TIME.
            ShowContentVideoRvAdapter target = mTarget.get();
            ViewHolder holder = (ViewHolder) msg.obj;
            switch (msg.what) {
                case UPDATE_TIME:
                    if (holder != null) {
                        if (holder.mediaPlayer != null && holder.mediaPlayer.isPlaying()) {
                            holder.curPosition = holder.mediaPlayer.getCurrentPosition();
                            // A position at or past the duration counts as the end. onCompletion
                            // runs and the method returns without reposting, which ends the loop.
                            if (holder.curPosition >= holder.mediaPlayer.getDuration()) {
                                if (holder.mediaPlayer.isPlaying()) {
                                    holder.onCompletion(holder.mediaPlayer);
                                }
                                return;
                            }
                            // The position moved, so the spinner is hidden and the seek bar is
                            // moved; onProgressChanged then updates the remaining-time text.
                            if (holder.curPosition != holder.oldPosition) {
                                if (holder.pgbClassifyDetail.getVisibility() == View.VISIBLE) {
                                    holder.pgbClassifyDetail.setVisibility(View.GONE);
                                    holder.tvClassifyLoadPercent.setVisibility(View.GONE);
                                }
                                holder.skbClassifyDetail.setProgress(holder.curPosition);
                                holder.oldPosition = holder.curPosition;
                            } else if (!holder.playerIsCompleted) {
                                holder.updataTimeCnt++;
                                if (holder.updataTimeCnt > 3 && holder.pgbClassifyDetail.getVisibility() != View.VISIBLE) {
                                    holder.pgbClassifyDetail.setVisibility(View.VISIBLE);
                                    holder.tvClassifyLoadPercent.setVisibility(View.VISIBLE);
                                    holder.updataTimeCnt = 0;
                                }
                            }
                        } else {
                            // The player is not playing, because it is paused or still preparing,
                            // so the spinner is hidden unless playback has completed.
                            if (!holder.playerIsCompleted && holder.pgbClassifyDetail.getVisibility() == View.VISIBLE) {
                                holder.pgbClassifyDetail.setVisibility(View.GONE);
                                holder.tvClassifyLoadPercent.setVisibility(View.GONE);
                            }
                        }
                        // Reposts itself every 200 ms, including while paused. The loop stops only
                        // through removeMessages or the end-of-playback return above.
                        target.mHandler.sendMessageDelayed(target.mHandler.obtainMessage(UPDATE_TIME, holder), target.UPDATE_TIME_DELAY_TIME);
                    }
                    break;
                case HIDE_CONTROL:
                    if (holder != null) {
                        // Hides the play/pause button whatever the current play state is.
                        holder.ivClassifyDetailPlay.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
