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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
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
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(DANGEROUS);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        Signature signature = new Signature("3082");
        info.signatures = new Signature[]{signature};
        info.signingInfo = new SigningInfo();
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo)).setSignatures(info.signatures);
        return new AppHost(app);
    }

    /**
     * Launches the app from the launcher and runs it to the home screen, the user agreeing to the
     * privacy dialog if it shows.
     */
    public static AppHost start() {
        AppHost host = device();
        host.launch();
        host.runUntil(() -> host.top() instanceof OutActivity || privacyDialog() != null);
        if (privacyDialog() != null) privacyDialog().findViewById(R.id.tvAgree).performClick();
        host.waitFor(OutActivity.class);
        return host;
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

    /** Runs the app until the condition holds; fails after 20 s. */
    public void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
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

    /** One turn of the system: looper idled, started activities opened, finished ones closed. */
    public void step() {
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = true;
        while (changed) {
            changed = false;
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null) {
                ShadowActivity.IntentForResult forResult = stack.isEmpty() ? null
                        : shadowOf(top()).peekNextStartedActivityForResult();
                Entry requester = null;
                if (forResult != null && forResult.intent.filterEquals(started)) {
                    shadowOf(top()).getNextStartedActivityForResult();
                    requester = stack.get(stack.size() - 1);
                }
                if (started.getComponent() != null
                        && started.getComponent().getPackageName().equals(app.getPackageName())) {
                    open(started, requester);
                } else if (requester != null) {
                    // an outside app (camera, album, browser...): the test answers it through answer()
                    outside.add(new Entry(null, requester, started));
                }
                changed = true;
            }
            // A finishing activity closes, but for the last one left: as Robolectric keeps it,
            // the run goes on behind it (e.g. after OutActivity's signature check fails).
            for (int i = 0; i < stack.size() && stack.size() > 1; i++) {
                Entry e = stack.get(i);
                if (e.controller.get().isFinishing()) {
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
        stack.add(new Entry(c, requester, intent));
        if (below != null && !below.controller.get().isFinishing()) below.controller.stop();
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
            if (!top.controller.get().isFinishing()) top.controller.restart().resume();
        }
        e.controller.stop().destroy();
    }
}
