package com.quaravia.xiuxiu;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSigningInfo;

import com.quaravia.xiuxiu.outViewPager.OutActivity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper (not a test): plays the part of the phone and its user, and no more. It grants the
 * dangerous permissions as a user tapping "Allow" would, gives the installed package a signature as
 * every installed app has one (Robolectric gives none), starts the backend stand-in, launches the
 * app as the launcher does, and then runs it as the system would: the main looper idled, replies
 * from the app's own threads awaited, every activity the app starts opened on top, and every
 * finishing activity closed with its result handed back to the one that asked for it.
 */
public final class AppHost {
    private static final String[] DANGEROUS = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE};

    /** An open activity, with the intent and request code it was started with (-1: no result asked). */
    private static final class Entry {
        final ActivityController<? extends Activity> controller;
        final Entry requester;
        final Intent intent;
        /** Finished during its own creation with no one waiting for a result: Robolectric keeps it. */
        boolean kept;

        Entry(ActivityController<? extends Activity> controller, Entry requester, Intent intent) {
            this.controller = controller;
            this.requester = requester;
            this.intent = intent;
        }
    }

    public final Application app;
    private final List<Entry> stack = new ArrayList<>();

    private AppHost(Application app) {
        this.app = app;
    }

    /** The phone: backend reachable, permissions granted, the package signed. Nothing started. */
    public static AppHost device() {
        Backend.start();
        freshProcess();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(DANGEROUS);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Signature signature = new Signature("3082");
        info.signatures = new Signature[]{signature};
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(info.signatures);
        phoneApps(app);
        services(app);
        // the phone's shared storage (its "SD card") is mounted
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        return new AppHost(app);
    }

    /**
     * What every phone has besides the app: the media store (pictures, audio and videos the test
     * adds through it, as the camera or the media scanner would), and a gallery, a camera and a
     * sound recorder that answer the app's requests through outsideRequest()/answer().
     */
    private static void phoneApps(Application app) {
        Robolectric.setupContentProvider(org.robolectric.fakes.FakeMediaProvider.class, android.provider.MediaStore.AUTHORITY);
        String[][] apps = {{"gallery", Intent.ACTION_PICK, "image/*"}, {"gallery", Intent.ACTION_PICK, "video/*"},
                {"camera", android.provider.MediaStore.ACTION_IMAGE_CAPTURE, null},
                {"camera", android.provider.MediaStore.ACTION_VIDEO_CAPTURE, null},
                {"recorder", android.provider.MediaStore.Audio.Media.RECORD_SOUND_ACTION, null}};
        for (String[] a : apps) {
            android.content.ComponentName c = new android.content.ComponentName("com.android." + a[0], "com.android." + a[0] + ".Main");
            android.content.IntentFilter filter = a[2] == null ? new android.content.IntentFilter(a[1])
                    : android.content.IntentFilter.create(a[1], a[2]);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
            shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, filter);
        }
    }

    /** The system brings up the app's own services when the app binds them, and hands back their binders. */
    @SuppressWarnings("unchecked")
    private static void services(Application app) {
        try {
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_SERVICES);
            if (info.services == null) return;
            for (android.content.pm.ServiceInfo s : info.services) {
                bindable(app, (Class<? extends android.app.Service>) Class.forName(s.name));
            }
        } catch (ReflectiveOperationException | android.content.pm.PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The system brings up the app's own service when the app binds it, and hands back its binder. */
    public void bindable(Class<? extends android.app.Service> cls) {
        bindable(app, cls);
    }

    private static void bindable(Application app, Class<? extends android.app.Service> cls) {
        Intent intent = new Intent(app, cls);
        android.app.Service service = Robolectric.buildService(cls, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    /**
     * Each run of the app on a phone is a new process whose classes start with empty statics;
     * Robolectric keeps the app's classes loaded from one test to the next, so their static
     * registries and fields are emptied here, as a new process would have them.
     */
    private static void freshProcess() {
        for (String name : new String[]{"com.quaravia.xiuxiu.common.ListenerClass",
                "com.quaravia.xiuxiu.common.common", "com.quaravia.xiuxiu.common.ButtonUtils",
                "cn.smssdk.SMSSDK", "android.support.v4.content.FileProvider"}) {
            try {
                for (Field f : Class.forName(name).getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) continue;
                    f.setAccessible(true);
                    Object v = f.get(null);
                    if (v instanceof Map) ((Map<?, ?>) v).clear();
                    else if (v instanceof Collection) ((Collection<?>) v).clear();
                    else if (Modifier.isFinal(f.getModifiers())) continue;
                    else if (f.getType() == long.class) f.setLong(null, 0);
                    else if (!f.getType().isPrimitive()) f.set(null, null);
                }
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Launches the app from the launcher and runs it to the home screen, the user agreeing to the
     * privacy dialog if it shows.
     */
    public static AppHost start() {
        AppHost host = device();
        host.home();
        return host;
    }

    /** Launches the app on this phone and runs it to the home screen, agreeing as start() does. */
    public OutActivity home() {
        launch();
        runUntil(() -> top() instanceof OutActivity || privacyDialog() != null);
        if (privacyDialog() != null) privacyDialog().findViewById(R.id.tvAgree).performClick();
        return waitFor(OutActivity.class);
    }

    /** The splash's privacy dialog while it shows, else null. */
    public static Dialog privacyDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.tvAgree) != null ? d : null;
    }

    /** Taps the launcher icon: the launch intent of the package, as the launcher sends it. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(intent, null);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the app until an activity of this class is on top. */
    public <T extends Activity> T waitFor(Class<T> cls) {
        runUntil(() -> cls.isInstance(top()));
        return cls.cast(top());
    }

    /** Runs the app until the condition holds; fails after 60 s. */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            step();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out; activities: " + stack.stream().map(e -> e.controller.get()).collect(java.util.stream.Collectors.toList()));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // the app's clock goes on with the real one, so delayed posts come due
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Runs the app for a while (e.g. to let delayed posts and replies come in). */
    public void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        runUntil(() -> System.currentTimeMillis() >= end);
    }

    /** Presses the back key on the top activity. */
    public void back() {
        top().onBackPressed();
        step();
    }

    /** The user pulls this view down with a finger and lets go (pull to refresh). */
    public void pullDown(android.view.View v) {
        long t = android.os.SystemClock.uptimeMillis();
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 50, 10, 0));
        for (int y = 40; y <= 1000; y += 30)
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + y, android.view.MotionEvent.ACTION_MOVE, 50, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 1100, android.view.MotionEvent.ACTION_UP, 50, 1000, 0));
        step();
    }

    /** The user answers the system's dialog for the permissions the top activity asked: Allow or Deny. */
    public void answerPermissions(boolean allow) {
        ShadowActivity.PermissionsRequest r = shadowOf(top()).getLastRequestedPermission();
        int[] results = new int[r.requestedPermissions.length];
        java.util.Arrays.fill(results, allow ? android.content.pm.PackageManager.PERMISSION_GRANTED
                : android.content.pm.PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf(app).grantPermissions(r.requestedPermissions);
        top().onRequestPermissionsResult(r.requestCode, r.requestedPermissions, results);
        step();
    }

    /** One turn of the system: looper idled, started activities opened, finished ones closed. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                // Robolectric records a start, then its request code: an app thread that starts an
                // activity may be between the two, and its request code follows at once.
                ShadowActivity.IntentForResult forResult = null;
                for (long end = System.currentTimeMillis() + 1000; !stack.isEmpty() && forResult == null
                        && System.currentTimeMillis() < end; )
                    forResult = shadowOf(top()).peekNextStartedActivityForResult();
                Entry requester = null;
                if (forResult != null && forResult.intent.filterEquals(started)) {
                    shadowOf(top()).getNextStartedActivityForResult();
                    requester = stack.get(stack.size() - 1);
                }
                if (started.getComponent() != null
                        && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    // startActivity is recorded with request code -1: no result asked
                    open(started, forResult != null && forResult.requestCode < 0 ? null : requester);
                } else if (requester != null) {
                    // an outside app (camera, album, browser...): the test answers it through answer()
                    outside.add(new Entry(null, requester, started));
                }
                changed = true;
            }
            // A finishing activity closes, but for the last one left and for one that finished in
            // its own onCreate with no result asked (OutActivity's failed signature check): as
            // Robolectric keeps those, the run goes on behind them.
            for (int i = 0; i < stack.size() && stack.size() > 1; i++) {
                Entry e = stack.get(i);
                if (e.controller.get().isFinishing() && !e.kept) {
                    close(i);
                    changed = true;
                    break;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private final List<Entry> outside = new ArrayList<>();

    /** The last intent the app sent to an outside app for a result (camera, album...), or null. */
    public Intent outsideRequest() {
        step();
        return outside.isEmpty() ? null : outside.get(outside.size() - 1).intent;
    }

    /** The outside app answers the app's last request for a result, as the user's choice there. */
    public void answer(int resultCode, Intent data) {
        Entry e = outside.remove(outside.size() - 1);
        shadowOf(e.requester.controller.get()).receiveResult(e.intent, resultCode, data);
        step();
    }

    @SuppressWarnings("unchecked")
    private void open(Intent intent, Entry requester) {
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        Entry below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) below.controller.pause();
        ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
        Entry entry = new Entry(c, requester, intent);
        entry.kept = requester == null && c.get().isFinishing();
        stack.add(entry);
        if (below != null && (below.kept || !below.controller.get().isFinishing())) below.controller.stop();
    }

    private void close(int index) {
        Entry e = stack.remove(index);
        Activity a = e.controller.get();
        boolean wasTop = index == stack.size();
        if (wasTop) e.controller.pause();
        if (e.requester != null && stack.contains(e.requester)) {
            ShadowActivity shadow = shadowOf(a);
            shadowOf(e.requester.controller.get()).receiveResult(e.intent, shadow.getResultCode(), shadow.getResultIntent());
        }
        if (wasTop && !stack.isEmpty()) {
            Entry top = stack.get(stack.size() - 1);
            if (top.kept || !top.controller.get().isFinishing()) top.controller.restart().resume();
        }
        e.controller.stop().destroy();
    }

    /** The user installs another app (e.g. a share target) with this activity of it. */
    public void install(String packageName, String activity) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new android.content.ComponentName(packageName, activity));
    }

    private final java.util.Set<android.view.SurfaceView> surfaced = new java.util.HashSet<>();

    /**
     * The display gives each SurfaceView on the top screen its surface, as Robolectric makes
     * none: the view's callbacks hear surfaceCreated, once per view.
     */
    public void showSurfaces() {
        surfaces(top().getWindow().getDecorView());
        step();
    }

    private void surfaces(android.view.View v) {
        if (v instanceof android.view.SurfaceView && v.isAttachedToWindow() && surfaced.add((android.view.SurfaceView) v)) {
            android.view.SurfaceHolder holder = ((android.view.SurfaceView) v).getHolder();
            for (android.view.SurfaceHolder.Callback c : new ArrayList<>(shadowOf((android.view.SurfaceView) v).getFakeSurfaceHolder().getCallbacks()))
                c.surfaceCreated(holder);
        }
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) surfaces(((android.view.ViewGroup) v).getChildAt(i));
    }

    /**
     * The phone's speech engine with a Chinese voice, for tests that use @Config(shadows =
     * AppHost.SpeechEngine.class): Robolectric's own answers nothing by itself. As a real engine
     * does, it reports itself ready a moment after the app creates a TextToSpeech, and reports a
     * file the app asked it to write (Robolectric writes the text into it, and the media player
     * plays it) as started and done.
     */
    @org.robolectric.annotation.Implements(android.speech.tts.TextToSpeech.class)
    public static class SpeechEngine extends org.robolectric.shadows.ShadowTextToSpeech {
        @org.robolectric.annotation.Implementation
        protected void __constructor__(android.content.Context context, android.speech.tts.TextToSpeech.OnInitListener listener,
                                       String engine, String packageName, boolean useFallback) {
            super.__constructor__(context, listener, engine, packageName, useFallback);
            addLanguageAvailability(java.util.Locale.CHINA);
            new android.os.Handler(Looper.getMainLooper()).post(() -> listener.onInit(android.speech.tts.TextToSpeech.SUCCESS));
        }

        @org.robolectric.annotation.Implementation
        protected int synthesizeToFile(CharSequence text, android.os.Bundle params, java.io.File file, String utteranceId)
                throws java.io.IOException {
            int result = super.synthesizeToFile(text, params, file, utteranceId);
            new android.os.Handler(Looper.getMainLooper()).post(() -> {
                android.speech.tts.UtteranceProgressListener done = getUtteranceProgressListener();
                if (done != null) {
                    done.onStart(utteranceId);
                    done.onDone(utteranceId);
                }
            });
            return result;
        }
    }

    /**
     * The end of every test (robolectric.properties names this shadow): a phone's process lives on
     * after its screens close, so the app's own request threads finish their work here, before the
     * host is reset, and none of their replies lands in the next test's start. A thread that runs
     * a looper of its own (to show a toast) never ends, and is not awaited.
     */
    @org.robolectric.annotation.Implements(Application.class)
    public static class ProcessEnd extends org.robolectric.shadows.ShadowApplication {
        @org.robolectric.annotation.Implementation
        protected void onTerminate() throws InterruptedException {
            long end = System.currentTimeMillis() + 20000;
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                if (!t.getClass().getName().startsWith("com.quaravia.xiuxiu.")) continue;
                while (t.isAlive() && System.currentTimeMillis() < end
                        && java.util.Arrays.stream(t.getStackTrace()).noneMatch(f -> f.getClassName().equals("android.os.Looper")))
                    t.join(20);
            }
        }
    }

    /**
     * The phone's audio effects, for tests that use @Config(shadows = AppHost.AudioEffects.class):
     * Robolectric's Visualizer answers null for the capture sizes a phone supports; a phone
     * reports its range.
     */
    @org.robolectric.annotation.Implements(android.media.audiofx.Visualizer.class)
    public static class AudioEffects extends org.robolectric.shadows.ShadowVisualizer {
        @org.robolectric.annotation.Implementation
        protected static int[] getCaptureSizeRange() {
            return new int[]{128, 1024};
        }
    }
}
