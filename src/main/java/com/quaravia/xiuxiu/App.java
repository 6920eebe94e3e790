/*
 * Application subclass that initialises MobSDK when the process starts, holds the chosen page
 * style and colour mode as plain fields, and lazily builds one video caching proxy that every
 * caller shares through getProxy.
 */
package com.quaravia.xiuxiu;

import android.app.Application;
import android.content.Context;

import com.danikula.videocache.HttpProxyCacheServer;
import com.mob.MobSDK;

/**
 * 应用入口：保存当前界面风格与颜色模式，并持有全应用唯一的视频缓存代理。
 */
public class App extends Application {
    private int presentStyle;       //界面风格 0单页 1多页 2滚动
    private int presentColorMode;   //颜色模式 0晴 1阴 2夜
    private HttpProxyCacheServer proxy;

    @Override
    public void onCreate() {
        super.onCreate();
        // 短信验证等服务靠 MobSDK.getContext() 取得应用上下文
        MobSDK.init(this);
    }

    /**
     * 视频缓存代理只建一个，第一次用到时创建。
     */
    public static HttpProxyCacheServer getProxy(Context context) {
        App app = (App) context.getApplicationContext();
        // Locking on the application instance makes the null check and the creation one step, so
        // two threads asking at once still get the same proxy.
        synchronized (app) {
            if (app.proxy == null) {
                app.proxy = new HttpProxyCacheServer(app);
            }
            return app.proxy;
        }
    }

    public void setPresentStyle(int presentStyle) {
        this.presentStyle = presentStyle;
    }

    public int getPresentColorMode() {
        return presentColorMode;
    }

    public void setPresentColorMode(int presentColorMode) {
        this.presentColorMode = presentColorMode;
    }
}
