/*
 * Wraps one MediaPlayer in a bound service that plays a sound from a path string and reports
 * progress to a single registered listener. A client binds, gets the service from the binder,
 * registers its listener with setFromObject, then calls playOrPause. The first call prepares the
 * sound asynchronously, and onPrepared reports the duration and starts playback. Later calls
 * toggle between pause and play until stopPlay clears the prepared flag. Button states sent to the
 * listener are 0 stopped, 1 preparing, 2 playing and 3 paused.
 */
package com.quaravia.xiuxiu.common;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.io.IOException;

//播放语音服务类
public class PlaySoundService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener {

    private CallFromActionInterface listener;
    private MediaPlayer mediaPlayer;
    /**
     * True only between onPrepared and stopPlay; it decides whether playOrPause toggles or
     * prepares a new source.
     */
    private boolean isPrepared;
    private MyBinder myBinder=new MyBinder();

    public PlaySoundService() {
    }

    //缓冲进度，0-100
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (listener!=null)
            listener.refreshProcess(percent);
    }
    //播放结束，状态0
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (listener!=null)
            listener.refreshPlayButton(0);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer!=null)
        {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer=null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before startPlay so that a playOrPause arriving after this toggles playback instead
        // of preparing again.
        isPrepared=true;
        if (listener!=null)
            listener.setDruation(mp.getDuration());
        startPlay();
    }
    public void setFromObject(CallFromActionInterface listener)
    {
        this.listener=listener;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return myBinder;
    }
    //开始播放，状态2
    private void startPlay() {
        mediaPlayer.start();
        if (listener!=null)
            listener.refreshPlayButton(2);
    }

    //暂停播放，状态3
    private void pausePlay() {
        mediaPlayer.pause();
        if (listener!=null)
            listener.refreshPlayButton(3);
    }

    //停止播放，状态0
    public void stopPlay() {
        mediaPlayer.stop();
        isPrepared=false;
        if (listener!=null)
            listener.refreshPlayButton(0);
    }

    /**
     * soundPath is used only when nothing is prepared; while prepared it is ignored, so switching
     * to another sound needs stopPlay first.
     */
    public void playOrPause(String soundPath)
    {
        if(isPrepared){
            if(mediaPlayer.isPlaying()){
                pausePlay();
            }else{
                startPlay();
            }
        }else{
            preParePlay(soundPath);
        }
    }

    //准备播放，状态1
    private void preParePlay(String soundPath){
        try {
            if(mediaPlayer==null){
                mediaPlayer=new MediaPlayer();
            }else {
                // reset returns the player to the idle state, which setDataSource requires after
                // an earlier stop or playback.
                mediaPlayer.reset();
            }
            mediaPlayer.setDataSource(soundPath);
            // Returns at once and onPrepared fires later. Until then isPrepared stays false, so a
            // playOrPause call in between prepares again.
            mediaPlayer.prepareAsync();
            if (listener!=null)
                listener.refreshPlayButton(1);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //回调接口
    public interface CallFromActionInterface
    {
        void refreshProcess(int time);
        void refreshPlayButton(int state);
        void setDruation(int dru);
    }

    public class MyBinder extends Binder
    {
        /**
         * Lets a client in the same process reach the service object directly.
         */
        public PlaySoundService getService()
        {
            return PlaySoundService.this;
        }
    }

}
