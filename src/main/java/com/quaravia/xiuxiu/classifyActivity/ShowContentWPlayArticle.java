/*
 * Shows a tap-to-listen control that reads an article aloud. The caller first passes a
 * TextToSpeech engine and the text through setActicle. The first tap synthesizes the text to a WAV
 * file in the cache directory, and when the engine reports done, the file path goes to the bound
 * PlaySoundService for playback. The service reports state changes through refreshPlayButton,
 * which stores status and posts refreshButton to update the label, icon and stop button. The
 * service is bound in the constructor and unbound when the view is detached.
 */
package com.quaravia.xiuxiu.classifyActivity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaravia.xiuxiu.R;
import com.quaravia.xiuxiu.common.PlaySoundService;
import com.quaravia.xiuxiu.common.common;

import java.io.File;

public class ShowContentWPlayArticle  extends LinearLayout implements PlaySoundService.CallFromActionInterface {
    private TextView tvPlay;
    private ImageView ivStop;
    private TextToSpeech tts;
    private Context context;
    private Handler handler;
    private MyConnection conn;
    /**
     * Assigned only in onServiceConnected; every playback and stop request goes through this
     * reference.
     */
    PlaySoundService soundService;
    private String acticleStr;
    private String soundPath;
    /**
     * Becomes true only when synthesis for the current text finishes; setActicle clears it so new
     * text is synthesized again.
     */
    private boolean isSoundFileExist;
    private int status;         //0 未播放；1 请稍等；2 播放中；3 已暂停。

    public ShowContentWPlayArticle(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        // With attachToRoot true the layout's children are added straight into this LinearLayout,
        // and the returned view is this layout.
        View view = layoutInflater.inflate(R.layout.show_content_play_article_layout, this, true);
        tvPlay = view.findViewById(R.id.tvPlay);
        Typeface typeface = Typeface.createFromAsset(context.getResources().getAssets(),
                "fonts/jindianzhongyijian.TTF");
        tvPlay.setTypeface(typeface);
        ivStop = view.findViewById(R.id.ivStop);
        this.context = context;
        // Created on the constructor's thread, so refreshButton posted from TTS or service
        // callbacks runs there rather than on the caller's thread.
        handler = new Handler();
        Intent intent = new Intent(context, PlaySoundService.class);
        conn = new MyConnection();
        // BIND_AUTO_CREATE creates the service if needed; binding completes later, in
        // MyConnection.onServiceConnected.
        context.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        tvPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once the file exists, taps only toggle playback of the cached file, with no new
                // synthesis.
                if (isSoundFileExist) {
                    soundService.playOrPause(soundPath);
                } else {
                    getAndPlaySoundFile();
                    //当 tts 转换成功时会在 UtteranceProgressListener 中调用服务中播放音频的方法。
                    status = 1;
                    handler.post(refreshButton);
                }
            }
        });
        ivStop.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                soundService.stopPlay();
            }
        });
    }

    private void getAndPlaySoundFile() {
        String filePathStr = context.getCacheDir() +"/" + "playArticleFile.wav";
        final File file = new File(context.getCacheDir(), "playArticleFile" + ".wav");
        try {
            // Deleting and recreating the fixed file keeps audio from a previous article from
            // being reused; any failure here is only printed and synthesis still runs.
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The listener is replaced on every call; view changes in it go through the handler rather
        // than touching views directly.
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {

            }

            @Override
            public void onDone(String utteranceId) {
                // Caching the path first means later taps take the playOrPause branch; playing
                // status then arrives from the service through refreshPlayButton.
                isSoundFileExist = true;
                soundPath = file.getAbsolutePath();
                soundService.playOrPause(file.getAbsolutePath());
            }

            @Override
            public void onError(String utteranceId) {
                // Status 0 restores the idle label and makes it clickable again so the user can
                // retry.
                status = 0;
                handler.post(refreshButton);
                common.logi("语音文件生成失败！");
            }
        });
        // Synthesis is asynchronous and this returns at once; the flow continues in the listener
        // above, which receives this utterance id.
        tts.synthesizeToFile(acticleStr, null, file, "utteranceId");
    }

    /**
     * Maps status to label text, icon and clickability; an unknown value returns early and leaves
     * the stop icon as it was.
     */
    private final Runnable refreshButton = new Runnable() {
        @Override
        public void run() {
            if (status == 0) {
                tvPlay.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_play_sound), null, null, null);
                tvPlay.setText("听文章");
                tvPlay.setClickable(true);
            } else if (status == 1) {
                tvPlay.setText("请稍等");
                tvPlay.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_pause_sound), null, null, null);
                tvPlay.setClickable(false);
            } else if (status == 2) {
                tvPlay.setText("播放中");
                tvPlay.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_pause_sound), null, null, null);
                tvPlay.setClickable(true);
            } else if (status == 3) {
                tvPlay.setCompoundDrawablesWithIntrinsicBounds(context.getDrawable(R.drawable.ic_play_sound), null, null, null);
                tvPlay.setText("已暂停");
                tvPlay.setClickable(true);
            } else {
                return;
            }
            // The stop icon is visible only while playing (2) or paused (3).
            ivStop.setVisibility((status == 2 || status == 3) ?
                    View.VISIBLE : View.GONE);
        }
    };

    private class MyConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Registering this view with the service is what lets the service call
            // refreshPlayButton later.
            soundService = ((PlaySoundService.MyBinder) service).getService();
            soundService.setFromObject(ShowContentWPlayArticle.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            //在断开连接的时执行此方法。
        }
    }

    @Override
    public void refreshPlayButton(int playStatus) {
        // Status comes from the service; the redraw is posted so views are changed on the
        // handler's thread.
        status = playStatus;
        handler.post(refreshButton);
    }

    @Override
    public void refreshProcess(int progress) {
        //文章试听此值不需要。
    }

    @Override
    public void setDruation(int druation) {
        //文章试听此值不需要。
    }

    /**
     * Must be called before the first tap. It resets pitch and rate to 1.0 and marks the sound
     * file as absent so the next tap synthesizes this text.
     */
    public void setActicle(TextToSpeech tts, String acticle) {
        this.tts = tts;
        this.tts.setPitch(1.0f);
        this.tts.setSpeechRate(1.0f);
        this.acticleStr = acticle;
        this.isSoundFileExist = false;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Pairs with the bindService call made in the constructor.
        context.unbindService(conn);
        super.onDetachedFromWindow();
    }
}
