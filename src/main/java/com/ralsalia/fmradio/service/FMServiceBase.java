/*
 * Gives the FM service a self-stopping lifecycle. The service stays alive while a client is bound
 * or setServiceInUse(true) is in effect, and stops itself once neither holds. onCreate starts it
 * through startService using the class from onGetClass, so as a started service it outlives
 * unbinding. Losing the last client or use schedules a stop message, and binding or marking use
 * cancels it.
 */
package com.ralsalia.fmradio.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.ralsalia.fmradio.utils.LogUtils;

public abstract class FMServiceBase extends Service {

    private static final String TAG = "FMRadio.FMServiceBase";

    protected static final long IDLE_DELAY = 0L;
    protected boolean mIsClientConnected = false;
    private boolean mIsIdleState = false;
    protected boolean mIsUsing = false;

    /**
     * Created with the service object, which Android constructs on the main thread, so the stop
     * check runs there.
     */
    protected Handler mDelayedStopHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Check again to make sure the service is still unused
            if (mIsUsing || mIsClientConnected) {
                return;
            }

            try {
                stopSelf();
            } catch (Exception e) {
                LogUtils.e(TAG, e, "FMServiceBase stop self failed.");
            }
        }
    };

    protected void setServiceInUse(boolean bUsing) {
        mIsUsing = bUsing;

        if (mIsUsing) {
            exitIdleState();
        } else {
            gotoIdleState();
        }
    }

    /**
     * An IDLE_DELAY of 0 still queues the stop instead of stopping at once. Removing earlier
     * messages first leaves at most one stop pending.
     */
    protected void gotoIdleState() {
        if (mIsUsing || mIsClientConnected) {
            return;
        }

        mDelayedStopHandler.removeCallbacksAndMessages(null);
        Message msg = mDelayedStopHandler.obtainMessage();
        mDelayedStopHandler.sendMessageDelayed(msg, IDLE_DELAY);
        mIsIdleState = true;
    }

    protected void exitIdleState() {
        mDelayedStopHandler.removeCallbacksAndMessages(null);
        mIsIdleState = false;
    }

    protected boolean isIdleState() {
        return mIsIdleState;
    }

    @Override
    public void onCreate() {
        startService(new Intent(getApplicationContext(), onGetClass()));
    }

    @Override
    public IBinder onBind(Intent intent) {
        exitIdleState();
        mIsClientConnected = true;
        return null;
    }

    @Override
    public void onRebind(Intent intent) {
        exitIdleState();
        mIsClientConnected = true;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mIsClientConnected = false;
        gotoIdleState();
        // Returning true makes the system call onRebind, not onBind, when a client binds again, so
        // both paths clear the idle state.
        return true;
    }

    @Override
    public void onDestroy() {
        // Cancels any pending stop so that no stopSelf call arrives after destruction.
        exitIdleState();
    }

    protected abstract Class<?> onGetClass();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
