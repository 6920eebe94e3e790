/*
 * Stand-in for the SMS verification SDK's event handler (cn.smssdk, a sign-in service).
 * The app subclasses it and registers it with SMSSDK.registerEventHandler; SMSSDK calls
 * afterEvent on the thread that made the request (the app's handlers post to the main thread).
 */
package cn.smssdk;

public abstract class EventHandler {

    // event: SMSSDK.EVENT_*; result: SMSSDK.RESULT_COMPLETE, or SMSSDK.RESULT_ERROR with a
    // Throwable as data.
    public abstract void afterEvent(int event, int result, Object data);
}
