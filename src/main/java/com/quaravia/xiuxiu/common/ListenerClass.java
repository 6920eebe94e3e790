/*
 * Holds three static registries shared by the whole process: named listeners that callers look up,
 * color-mode listeners notified in registration order, and auto-retry listeners keyed by string.
 * The first auto-retry registration made with a context registers a single connectivity receiver
 * on the application context. This class never unregisters it, and each later connectivity
 * broadcast that finds a connected active network calls every auto listener once. Entries stay
 * until their owners remove them.
 */
package com.quaravia.xiuxiu.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * 监听登记处：按名字登记的监听、颜色模式监听，以及连接超时后登记、网络恢复时自动重试的监听。
 * 登记可能来自网络回调线程，所以都用线程安全的容器；空监听不登记。
 */
public class ListenerClass {
    /**
     * A second registration under the same name replaces the first.
     */
    private static final Map<String, ListenerInterface> listenerMap = new ConcurrentHashMap<>();
    private static final CopyOnWriteArrayList<ListenerInterface> colorModeList = new CopyOnWriteArrayList<>();
    private static final Map<String, ListenerInterface> autoListenerMap = new ConcurrentHashMap<>();
    private static BroadcastReceiver netReceiver;

    public interface ListenerInterface {
        void listenerInterfaceCall();       //全部服务连接恢复时自动调用

        void listenerInterfaceCallBack();

        void listenerCallSetColorMode();    //颜色模式变化时调用
    }

    public static void addListener(String name, ListenerInterface listener) {
        if (name != null && listener != null) {
            listenerMap.put(name, listener);
        }
    }

    public static void removeListener(String name) {
        if (name != null) {
            listenerMap.remove(name);
        }
    }

    /**
     * 没有登记时返回 null。
     */
    public static ListenerInterface getListener(String name) {
        return name == null ? null : listenerMap.get(name);
    }

    public static void addColorModeListener(ListenerInterface listener) {
        if (listener != null) {
            // addIfAbsent compares with equals, so registering the same listener twice still
            // notifies it once.
            colorModeList.addIfAbsent(listener);
        }
    }

    public static void removeColorModeListener(ListenerInterface listener) {
        colorModeList.remove(listener);
    }

    /**
     * 颜色模式已写入 App 之后调用，通知每个颜色模式监听重新着色。
     */
    public static void setColorMode() {
        // Iterates a snapshot of the copy-on-write list, so a listener may remove itself during
        // the callback without error.
        for (ListenerInterface listener : colorModeList) {
            listener.listenerCallSetColorMode();
        }
    }

    /**
     * 连接超时后登记，网络恢复时调用其 listenerInterfaceCall；直到调用方自己移除为止一直有效。
     */
    public static void addAutoListener(Context context, String key, ListenerInterface listener) {
        if (key == null || listener == null) {
            return;
        }
        // The same key replaces the earlier listener. The entry is stored even without a context,
        // but then this call sets up no receiver.
        autoListenerMap.put(key, listener);
        if (context != null) {
            registerNetReceiver(context.getApplicationContext());
        }
    }

    public static void removeAutoListener(final String key) {
        if (key == null) {
            return;
        }
        autoListenerMap.remove(key);
    }

    /**
     * synchronized plus the null check make the receiver register only once, even when several
     * threads add auto listeners together.
     */
    private static synchronized void registerNetReceiver(Context appContext) {
        if (netReceiver != null || appContext == null) {
            return;
        }
        netReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 注册时补发的当前网络状态不是恢复
                if (isInitialStickyBroadcast()) {
                    return;
                }
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
                // Disconnect broadcasts arrive here too; only a connected active network triggers
                // the retry.
                if (info != null && info.isConnected()) {
                    callAutoListeners();
                }
            }
        };
        appContext.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * 在主线程调用；同一个监听登记在几个 key 下也只调用一次。
     */
    private static void callAutoListeners() {
        // The identity set collapses duplicates by reference, not by equals, so two equal but
        // distinct listeners are both called.
        Set<ListenerInterface> listeners = Collections.newSetFromMap(new IdentityHashMap<ListenerInterface, Boolean>());
        listeners.addAll(autoListenerMap.values());
        for (ListenerInterface listener : listeners) {
            listener.listenerInterfaceCall();
        }
    }
}
