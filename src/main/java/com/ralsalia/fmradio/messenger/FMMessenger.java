package com.ralsalia.fmradio.messenger;

import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.ralsalia.fmradio.utils.LogUtils;

import java.util.ArrayList;

public class FMMessenger {

    private static final String TAG = "FMRadio.FMMessenger";

    /**
     * Internal codes used only to add or remove peers; they never reach a listener.
     */
    private static class Control {
        public static final int CONNECT = 0;
        public static final int DISCONNECT = 1;
    }

    public static class Action {
        public static final int POWER_ON = 0;
        public static final int SET_FREQUENCY = 1;
        public static final int SET_AUDIO_MODE = 2;
        public static final int GET_STATUS = 3;
        public static final int SEEK = 4;
        public static final int SEEK_ALL = 5;
        public static final int MUTE = 6;
        public static final int SET_NFL = 7;
        public static final int ENABLE_RDS = 8;
        public static final int ABORT_SEEK = 9;
        public static final int SET_RDS_TEXT = 10;
        public static final int INTERRUPT_FM = 11;
    }

    public static class Status {
        public static final int POWER_ON = 0;
        public static final int FREQUENCY = 1;
        public static final int RDS_PS = 2;
        public static final int RDS_AF = 3;
        public static final int RDS_RT = 4;
        public static final int AUDIO_MODE = 5;
        public static final int MUTE = 6;
        public static final int NFL = 7;
        public static final int RDS_ENABLED = 8;
        public static final int HEADSET_PLUGGED = 9;
        public static final int AIRPLANEMODE_ON = 10;
        public static final int TELEPHONE_CALL = 11;
        public static final int SEARCH_STATUS = 12;
        public static final int SEARCH_ALL = 13;
        public static final int SEARCH_ONE = 14;
    }

    public static class Result {
        public static final int LAUNCHED = 0;
        public static final int SUCCESS = 1;
        public static final int FAILED = 2;
    }

    /**
     * Stored in Message.what to choose which decoder and which listener handle an incoming
     * message.
     */
    private static class Type {
        public static final int ACTION = 0;
        public static final int RESULT = 1;
        public static final int STATUS = 2;
        public static final int CONTROL = 3;
    }

    public static class AudioMode {
        public static final int HEADSET = 0;
        public static final int SPEAKER = 1;
        public static final int INVALID = -1;
    }

    public static class NFL {
        public static final int NORMAL = 0;
        public static final int HIGH = 1;
    }

    public interface OnActionListener {
        public void onAction(IBinder binder, int action, Object param);
    }

    public interface OnResultListener {
        public void onResult(IBinder binder, int action, int result, Object param);
    }

    public interface OnStatusListener {
        public void onStatus(IBinder binder, int status, Object param);
    }

    /**
     * Each listener may be null, in which case the handler silently drops incoming messages of
     * that kind.
     */
    private OnActionListener mLocalActionListener = null;
    private OnResultListener mLocalResultListener = null;
    private OnStatusListener mLocalStatusListener = null;
    /**
     * Its binder is what peers use to reach this instance, and it is set as replyTo on every
     * outgoing message.
     */
    private Messenger mLocalMessenger = null;

    /**
     * Changed by connect, disconnect and disconnectAll, and by incoming CONTROL messages on the
     * handler's looper; contains checks keep each binder in it at most once.
     */
    public ArrayList<IBinder> mRemoteMessengerBinders = new ArrayList<IBinder>();

    public FMMessenger(
            Looper looper,
            OnActionListener actionListener,
            OnResultListener resultListener,
            OnStatusListener statusListener) {
        mLocalActionListener = actionListener;
        mLocalResultListener = resultListener;
        mLocalStatusListener = statusListener;
        mLocalMessenger = new Messenger(new FMMessengerHandler(looper));
    }

    /**
     * Uses the calling thread's looper, so it must be called on a thread that has one.
     */
    public FMMessenger() {
        this(Looper.myLooper());
    }

    public FMMessenger(Looper looper) {
        this(looper, null, null, null);
    }

    /**
     * A null list gives a null array rather than an empty one; for example, [3, 5] becomes {3, 5}.
     */
    private int[] toArray(ArrayList<Integer> list) {
        int[] buffer = list == null ? null : new int[list.size()];
        if (buffer != null) {
            for (int i = 0; i < buffer.length; i++) {
                buffer[i] = list.get(i);
            }
        }
        return buffer;
    }

    /**
     * A null array gives an empty list, so a GET_STATUS sent with a null list arrives as an empty
     * list, not null.
     */
    private ArrayList<Integer> toArrayList(int[] buffer) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        if (buffer != null) {
            for (int i = 0; i < buffer.length; i++) {
                list.add(buffer[i]);
            }
        }
        return list;
    }

    /**
     * The only key any payload uses, so each message carries at most one value.
     */
    public final static String DATA_PARAM = "data-parameter";

    /**
     * Boolean for POWER_ON, ENABLE_RDS, SEEK, INTERRUPT_FM and MUTE; Integer for SET_AUDIO_MODE,
     * SET_FREQUENCY and SET_NFL; ArrayList<Integer> for GET_STATUS. An object of another type
     * fails the cast, and a null Boolean or Integer fails when unboxed. SEEK_ALL and ABORT_SEEK
     * carry nothing, and an unknown code is logged and sent with an empty bundle.
     */
    private Bundle toActionData(int action, Object object) {
        Bundle data = new Bundle();
        switch (action) {
        case Action.POWER_ON:
        case Action.ENABLE_RDS:
        case Action.SEEK:
        case Action.INTERRUPT_FM:
        case Action.MUTE:
            data.putBoolean(DATA_PARAM, (Boolean) object);
            break;
        case Action.SET_AUDIO_MODE:
        case Action.SET_FREQUENCY:
        case Action.SET_NFL:
            data.putInt(DATA_PARAM, (Integer) object);
            break;
        case Action.GET_STATUS:
            data.putIntArray(DATA_PARAM, toArray((ArrayList<Integer>) object));
            break;
        case Action.SEEK_ALL:
        case Action.ABORT_SEEK:
            break;
        default:
            LogUtils.w(TAG, "Invalid param action : %d in FMMessenger.toActionData.", action);
        }
        return data;
    }

    /**
     * Mirror of toActionData; when the key is absent, the Bundle getters yield false or 0 instead
     * of failing.
     */
    private Object fromActionData(int action, Bundle data) {
        Object object = null;
        switch (action) {
        case Action.POWER_ON:
        case Action.ENABLE_RDS:
        case Action.SEEK:
        case Action.INTERRUPT_FM:
        case Action.MUTE:
            object = (data.getBoolean(DATA_PARAM));
            break;
        case Action.SET_AUDIO_MODE:
        case Action.SET_FREQUENCY:
        case Action.SET_NFL:
            object = data.getInt(DATA_PARAM);
            break;
        case Action.GET_STATUS: {
            int[] buffer = data.getIntArray(DATA_PARAM);
            object = toArrayList(buffer);
        }
            break;
        case Action.SEEK_ALL:
        case Action.ABORT_SEEK:
            break;
        default:
            LogUtils.w(TAG, "Invalid param action : %d in fromActionData", action);
        }
        return object;
    }

    /**
     * CONNECT and DISCONNECT both carry the sender's own binder, which the receiver adds to or
     * removes from its peer list.
     */
    private Bundle toControlData(int control, Object object) {
        Bundle data = new Bundle();
        switch (control) {
        case Control.CONNECT:
            data.putBinder(DATA_PARAM, (IBinder) object);
            break;
        case Control.DISCONNECT:
            data.putBinder(DATA_PARAM, (IBinder) object);
            break;
        default:
            LogUtils.w(TAG, "Invalid param control : %d in toControlData", control);
        }
        return data;
    }

    private Object fromControlData(int control, Bundle data) {
        Object object = null;
        switch (control) {
        case Control.CONNECT:
            object = data.getBinder(DATA_PARAM);
            break;
        case Control.DISCONNECT:
            object = data.getBinder(DATA_PARAM);
            break;
        default:
            LogUtils.w(TAG, "Invalid param control : %d in fromControlData", control);
        }
        return object;
    }

    /**
     * Only a SUCCESS result for SEEK_ALL carries a payload, an int[] of found frequencies. FAILED,
     * LAUNCHED and any other action send an empty bundle, whatever object is passed.
     */
    private Bundle toResultData(int result, int action, Object object) {
        Bundle data = new Bundle();
        switch (result) {
        case Result.FAILED:
            break;
        case Result.LAUNCHED:
            break;
        case Result.SUCCESS:
            if (action == Action.SEEK_ALL) {
                data.putIntArray(DATA_PARAM, (int[]) object);
            }
            break;
        default:
            LogUtils.w(TAG, "Invalid param result : %d in toResultData", result);
        }
        return data;
    }

    /**
     * Takes result before action, the reverse of obtainResultMessage; the handler passes arg2 then
     * arg1 to match.
     */
    private Object fromResultData(int result, int action, Bundle data) {
        Object object = null;
        switch (result) {
        case Result.FAILED:
            break;
        case Result.LAUNCHED:
            break;
        case Result.SUCCESS:
            if (action == Action.SEEK_ALL) {
                object = data.getIntArray(DATA_PARAM);
            }
            break;
        default:
            LogUtils.w(TAG, "Invalid param result : %d in fromResultData", result);
        }
        return object;
    }

    /**
     * Boolean for on/off and search flags, Integer for FREQUENCY, AUDIO_MODE and NFL, String for
     * RDS_PS and RDS_RT, and int[] for RDS_AF. SEARCH_STATUS carries no value.
     */
    private Bundle toStatusData(int status, Object object) {
        Bundle data = new Bundle();
        switch (status) {
        case Status.POWER_ON:
        case Status.MUTE:
        case Status.RDS_ENABLED:
        case Status.HEADSET_PLUGGED:
        case Status.AIRPLANEMODE_ON:
        case Status.TELEPHONE_CALL:
        case Status.SEARCH_ALL:
        case Status.SEARCH_ONE:
            data.putBoolean(DATA_PARAM, (Boolean) object);
            break;
        case Status.FREQUENCY:
        case Status.AUDIO_MODE:
        case Status.NFL:
            data.putInt(DATA_PARAM, (Integer) object);
            break;
        case Status.RDS_PS:
        case Status.RDS_RT:
            data.putString(DATA_PARAM, (String) object);
            break;
        case Status.RDS_AF:
            data.putIntArray(DATA_PARAM, (int[]) object);
            break;
        case Status.SEARCH_STATUS:
            break;
        default:
            LogUtils.w(TAG, "Invalid param status : %d has received when the method toStatusData running.", status);
        }
        return data;
    }

    /**
     * An absent key decodes as false, 0 or null depending on the status type, and SEARCH_STATUS
     * always decodes as null.
     */
    private Object fromStatusData(int status, Bundle data) {
        Object object = null;
        switch (status) {
        case Status.POWER_ON:
        case Status.MUTE:
        case Status.RDS_ENABLED:
        case Status.HEADSET_PLUGGED:
        case Status.AIRPLANEMODE_ON:
        case Status.TELEPHONE_CALL:
        case Status.SEARCH_ALL:
        case Status.SEARCH_ONE:
            object = data.getBoolean(DATA_PARAM);
            break;
        case Status.FREQUENCY:
        case Status.AUDIO_MODE:
        case Status.NFL:
            object = data.getInt(DATA_PARAM);
            break;
        case Status.RDS_PS:
        case Status.RDS_RT:
            object = data.getString(DATA_PARAM);
            break;
        case Status.RDS_AF:
            object = data.getIntArray(DATA_PARAM);
            break;
        case Status.SEARCH_STATUS:
            break;
        default:
            LogUtils.w(TAG, "Invalid param status : %d when fromStatusData running.", status);
        }
        return object;
    }

    public void setOnActionListener(OnActionListener listener) {
        mLocalActionListener = listener;
    }

    public void setOnResultListener(OnResultListener listener) {
        mLocalResultListener = listener;
    }

    public void setOnStatusListener(OnStatusListener listener) {
        mLocalStatusListener = listener;
    }

    public IBinder getLocalBinder() {
        return mLocalMessenger.getBinder();
    }

    /**
     * A null binder is only logged. A binder already in the list sends nothing, so a repeated
     * connect has no effect. Otherwise, sending CONNECT with the local binder makes the peer's
     * onControl add this instance to its own list, so both sides can then broadcast to each other.
     */
    public void connect(IBinder remoteBinder) {
        if (remoteBinder == null) {
            LogUtils.w(TAG, "remote should not be null when connecting remote.");
        } else {
            if (mRemoteMessengerBinders.contains(remoteBinder)) {
            } else {
                mRemoteMessengerBinders.add(remoteBinder);
                postControl(remoteBinder, Control.CONNECT, mLocalMessenger.getBinder());
            }
        }
    }

    /**
     * An unknown binder sends nothing; a known one is removed first and then told to drop this
     * instance.
     */
    public void disconnect(IBinder remoteBinder) {
        if (mRemoteMessengerBinders.contains(remoteBinder)) {
            mRemoteMessengerBinders.remove(remoteBinder);
            postControl(remoteBinder, Control.DISCONNECT, mLocalMessenger.getBinder());
        }
    }

    /**
     * The list is cleared only after the loop, because changing it while iterating would throw
     * ConcurrentModificationException.
     */
    public void disconnectAll() {
        for (IBinder remoteBinder : mRemoteMessengerBinders) {
            postControl(remoteBinder, Control.DISCONNECT, mLocalMessenger.getBinder());
        }
        mRemoteMessengerBinders.clear();
    }

    /**
     * The message is built even when remoteBinder is null and is then simply never sent.
     */
    public void postAction(IBinder remoteBinder, int action, Object object) {
        Message message = obtainActionMessage(action, object);
        if (remoteBinder != null) {
            post(remoteBinder, message);
        }
    }

    public void postResult(IBinder remoteBinder, int action, int result, Object object) {
        Message message = obtainResultMessage(action, result, object);
        if (remoteBinder != null) {
            post(remoteBinder, message);
        }
    }

    public void postStatus(IBinder remoteBinder, int status, Object object) {
        Message message = obtainStatusMessage(status, object);
        if (remoteBinder != null) {
            post(remoteBinder, message);
        }
    }

    private void postControl(IBinder remoteBinder, int control, Object object) {
        Message message = obtainControlMessage(control, object);
        if (remoteBinder != null) {
            post(remoteBinder, message);
        }
    }

    /**
     * A new Messenger wraps the binder on each call. Send failures, such as a RemoteException from
     * a dead peer, are logged and swallowed, so callers never learn of them and the binder stays
     * in the list.
     */
    private void post(IBinder remoteBinder, Message message) {
        Messenger remote = new Messenger(remoteBinder);
        try {
            remote.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            LogUtils.e(TAG, e, "An IllegalStateException occurred when post message.");
        } catch (Exception e) {
            LogUtils.e(TAG, e, "An Exception occurred when post message.");
        }
    }

    public void broadcastAction(int action, Object object) {
        Message message = obtainActionMessage(action, object);
        broadcast(message);
    }

    public void broadcastResult(int action, int result, Object object) {
        Message message = obtainResultMessage(action, result, object);
        broadcast(message);
    }

    public void broadcastStatus(int status, Object object) {
        Message message = obtainStatusMessage(status, object);
        broadcast(message);
    }

    private void broadcastControl(int control, Object object) {
        Message message = obtainControlMessage(control, object);
        broadcast(message);
    }

    /**
     * Every peer receives its own copy from Message.obtain(message), since a Message already in
     * use can't be enqueued again; the template itself is never sent.
     */
    private void broadcast(Message message) {
        for (IBinder remoteBinder : mRemoteMessengerBinders) {
            post(remoteBinder, Message.obtain(message));
        }
    }

    /**
     * what = ACTION, arg1 = action code, and replyTo set so the receiver can answer the sender.
     */
    private Message obtainActionMessage(int action, Object object) {
        Message message = Message.obtain();
        message.replyTo = mLocalMessenger;
        message.what = Type.ACTION;
        message.arg1 = action;
        message.setData(toActionData(action, object));
        return message;
    }

    /**
     * arg1 holds the action and arg2 the result, the order in which the handler reads them back.
     */
    private Message obtainResultMessage(int action, int result, Object object) {
        Message message = Message.obtain();
        message.replyTo = mLocalMessenger;
        message.what = Type.RESULT;
        message.arg1 = action;
        message.arg2 = result;
        message.setData(toResultData(result, action, object));
        return message;
    }

    private Message obtainStatusMessage(int status, Object object) {
        Message message = Message.obtain();
        message.replyTo = mLocalMessenger;
        message.what = Type.STATUS;
        message.arg1 = status;
        message.setData(toStatusData(status, object));
        return message;
    }

    private Message obtainControlMessage(int control, Object object) {
        Message message = Message.obtain();
        message.replyTo = mLocalMessenger;
        message.what = Type.CONTROL;
        message.arg1 = control;
        message.setData(toControlData(control, object));
        return message;
    }

    /**
     * Receiving side of connect and disconnect. It only updates the list and posts nothing back,
     * so one CONNECT never starts a ping-pong between peers.
     */
    private void onControl(int control, Object object) {
        switch (control) {
        case Control.CONNECT: {
            IBinder remoteBinder = (IBinder) object;
            if (mRemoteMessengerBinders.contains(remoteBinder)) {
            } else {
                mRemoteMessengerBinders.add(remoteBinder);
            }
        }
            break;
        case Control.DISCONNECT: {
            IBinder remoteBinder = (IBinder) object;
            if (mRemoteMessengerBinders.contains(remoteBinder)) {
                mRemoteMessengerBinders.remove(remoteBinder);
            }
        }
            break;
        default:
            LogUtils.w(TAG, "Invalid param control received when the method onControl is running.");
        }
    }

    /**
     * Runs on the looper given to the constructor, so every listener call happens on that thread.
     */
    class FMMessengerHandler extends Handler {

        public FMMessengerHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
            case Type.ACTION:
                if (mLocalActionListener != null) {
                    Object object = fromActionData(message.arg1, message.getData());
                    // The sender's binder comes from replyTo, which every obtain*Message sets, so
                    // the listener can postResult straight back to it.
                    mLocalActionListener.onAction(message.replyTo.getBinder(), message.arg1, object);
                }
                break;
            case Type.RESULT:
                if (mLocalResultListener != null) {
                    Object object = fromResultData(message.arg2, message.arg1, message.getData());
                    mLocalResultListener.onResult(message.replyTo.getBinder(), message.arg1,
                            message.arg2, object);
                }
                break;
            case Type.STATUS:
                if (mLocalStatusListener != null) {
                    Object object = fromStatusData(message.arg1, message.getData());
                    mLocalStatusListener.onStatus(message.replyTo.getBinder(), message.arg1, object);
                }
                break;
            // Handled regardless of which listeners are set, so peer registration always works.
            case Type.CONTROL:
                Object object = fromControlData(message.arg1, message.getData());
                onControl(message.arg1, object);
                break;
            default:
                LogUtils.w(TAG, "Invalid message type :%d when FMMessengerHandler received a message.", message.what);
            }
        }
    }
}
