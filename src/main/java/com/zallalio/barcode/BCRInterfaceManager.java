/*
 * Binder service that turns synchronous IPC calls into asynchronous reader commands. A caller
 * thread wraps its argument in a SyncRequest, posts a CMD_ message to MainThreadHandler and
 * blocks. The handler, on the Looper that built the manager, issues the command with an EVENT_
 * completion message. When that completes, the handler stores the AsyncResult in the request and
 * wakes the caller, which maps any CommandException to a non-positive int. Config calls bypass
 * this path and go over an AsyncChannel to the platform's messenger. Enable, disable, status and
 * barcode reads call the command object directly.
 */
package com.zallalio.barcode;

import android.os.AsyncResult;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ServiceManager;
import android.util.Log;

import com.android.internal.telephony.CommandException;
import com.android.internal.util.AsyncChannel;

public class BCRInterfaceManager extends IBarcodeReader.Stub {
    private static final String LOG_TAG = "BCRInterfaceManager";

    //***** Constants

    private static final boolean DBG = false;

    private static BCRInterfaceManager sInstance;

    /**
     * Connected in the constructor to the platform messenger; carries only the config request and
     * set messages.
     */
    private AsyncChannel mBCRConfigChannel = new AsyncChannel();
    BCRBaseCommands mBCR;
    MainThreadHandler mMainThreadHandler;

    private static final int BCR_BASE = 0;
    //***** Message codes

    static final int CMD_SEND_COMMAND = BCR_BASE + 1;
    static final int EVENT_SEND_COMMAND = BCR_BASE + 2;

    static final int CMD_SEND_COMMAND_WITH_RESULT = BCR_BASE + 9;
    static final int EVENT_SEND_COMMAND_WITH_RESULT = BCR_BASE + 10;

    static final int CMD_GETFIRMWAREVERSION = BCR_BASE + 7;
    static final int EVENT_GETFIRMWAREVERSION = BCR_BASE + 8;

    // BCRConfig
    static final int CMD_SET_BCR_CONFIG = BCR_BASE + 3;
    static final int CMD_SET_BCR_CONFIG_COMPLETED = BCR_BASE + 4;

    static final int CMD_REQUEST_BCR_CONFIG = BCR_BASE + 5;
    static final int CMD_RESPONSE_BCR_CONFIG = BCR_BASE + 6;

    static final int CMD_SIMULATE_KEYCODE = BCR_BASE + 11;
    static final int EVENT_CMD_SIMULATE_KEYCODE = BCR_BASE + 12;

    /**
     * result stays null until the completion arrives; the object itself is the monitor the caller
     * waits on.
     */
    private static final class SyncRequest {
        public Object request;
        public Object result;

        public SyncRequest(Object request) {
            this.request = request;
        }
    }

    /**
     * Constructed with no Looper argument, so it runs on the thread that built the manager, the
     * Looper thread in the factory. Each CMD_ case starts a command and each EVENT_ case finishes
     * one.
     */
    protected class MainThreadHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
            SyncRequest syncRequest;
            Message onCompleted;

			switch (msg.what) {
                case CMD_GETFIRMWAREVERSION:
                    syncRequest = (SyncRequest) msg.obj;
                    // The SyncRequest rides on the completion message; handleEventResult expects
                    // it back as the userObj of an AsyncResult in msg.obj.
                    onCompleted = obtainMessage(EVENT_GETFIRMWAREVERSION, syncRequest);
                    mBCR.BCRGetFirmwareVersion(onCompleted);
                    break;

                case EVENT_GETFIRMWAREVERSION:
                    handleEventResult(msg);
                    break;

                case CMD_SEND_COMMAND:
                    syncRequest = (SyncRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_SEND_COMMAND, syncRequest);
                    mBCR.BCRSendCommand((String)syncRequest.request, onCompleted);
                    break;

                case EVENT_SEND_COMMAND:
                    handleEventResult(msg);
                    break;

                case CMD_SEND_COMMAND_WITH_RESULT:
                    syncRequest = (SyncRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_SEND_COMMAND_WITH_RESULT, syncRequest);
                    mBCR.BCRSendCommandWithResult((String)syncRequest.request, onCompleted);
                    break;

                case EVENT_SEND_COMMAND_WITH_RESULT:
                    handleEventResult(msg);
                    break;

                case CMD_SIMULATE_KEYCODE:
                    syncRequest = (SyncRequest) msg.obj;
                    onCompleted = obtainMessage(EVENT_CMD_SIMULATE_KEYCODE, syncRequest);
                    mBCR.BCRSimulateKeycode((byte[]) syncRequest.request, onCompleted);
                    break;

                case EVENT_CMD_SIMULATE_KEYCODE:
                    handleEventResult(msg);
                    break;

                // Config messages arrive through the AsyncChannel and are accepted here without
                // action.
                case CMD_SET_BCR_CONFIG:
                case CMD_SET_BCR_CONFIG_COMPLETED:
                case CMD_REQUEST_BCR_CONFIG:
                case CMD_RESPONSE_BCR_CONFIG:
                    break;

                default:
                    Log.w(LOG_TAG, "MainThreadHandler: unexpected message code: " + msg.what);
                    break;
            }
		}

        // Hands the result to the waiting caller of sendRequest and wakes it up
        private void handleEventResult(Message msg) {
            AsyncResult ar = (AsyncResult) msg.obj;
            SyncRequest request = (SyncRequest) ar.userObj;
            // Set before notifyAll so the waiter's result check sees a non-null value and leaves
            // its loop.
            request.result = ar;
            synchronized (request) {
                request.notifyAll();
            }
        }
	};

    private BCRInterfaceManager(BCRBaseCommands BCR, BCRPlatform platform) {
        mBCR = BCR;

        mMainThreadHandler = new MainThreadHandler();

        // Connected before publish so config calls already work once the service becomes visible.
        mBCRConfigChannel.connectSync(mBCR.getContext(), mMainThreadHandler, platform.getMessenger());
        publish();
    }

    /**
     * Blocks the calling binder thread until the handler fills in the result. Calling from the
     * handler's own Looper would deadlock, because the posted message could never be processed
     * while this thread waits.
     */
    private Object sendRequest(int command, Object argument) {
        if (Looper.myLooper() == mMainThreadHandler.getLooper()) {
            throw new RuntimeException("This method will deadlock if called from the main thread.");
        }

        SyncRequest syncRequest = new SyncRequest(argument);
        mMainThreadHandler.obtainMessage(command, syncRequest).sendToTarget();

        synchronized (syncRequest) {
            // The loop re-checks after every wakeup, covers a result that arrived before wait was
            // entered, and keeps waiting through interrupts.
            while (syncRequest.result == null) {
                try {
                    syncRequest.wait();
                } catch (InterruptedException e) {
                    // do nothing
                }
            }
        }

        return syncRequest.result;
    }

    //***** Public Methods
    static BCRInterfaceManager init(BCRBaseCommands BCR,
            BCRPlatform platform) {
        synchronized (BCRInterfaceManager.class) {
            // Only the first call builds the instance; later calls log and return the existing
            // one, ignoring their arguments.
            if (sInstance == null) {
                sInstance = new BCRInterfaceManager(BCR, platform);
            } else {
                Log.wtf(LOG_TAG, "init() called multiple times!  sInstance = " + sInstance);
            }
            return sInstance;
        }
    }

    private void publish() {
        // Registered with the system service manager under the name "bcr".
        ServiceManager.addService("bcr", this);
    }

    public int BCREnable() {
        // No response message is passed, so completion is not reported and the method returns 1
        // whatever happens.
        mBCR.BCREnable(null);

        return 1;
    }

    public int BCRDisable() {
        mBCR.BCRDisable(null);

        return 1;
    }

    public int BCRGetStatus() {
        // Returns 1 only for BCR_ON; both BCR_OFF and BCR_UNAVAILABLE give 0.
        return (mBCR.getBCRState() == BCRBaseCommands.BCRState.BCR_ON) ? 1 : 0;
    }

    public int BCRSendCommand(String command) {
        int ret = 0;

        try {
            AsyncResult result = (AsyncResult) sendRequest(CMD_SEND_COMMAND, command);

            if (result.exception == null) {
                ret = 0;
            } else {
                // The error enum's ordinal is negated so failures are non-positive; an ordinal of
                // 4 becomes -4, while ordinal 0 stays 0 and reads like success.
                ret = ((CommandException)result.exception).getCommandError().ordinal();
                if (ret > 0) ret *= -1;
            }
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "BCRSendCommand: Runtime Exception");
            // A runtime failure while waiting is reported as the negated generic-failure ordinal.
            ret = CommandException.Error.GENERIC_FAILURE.ordinal();
            if (ret > 0) ret *= -1;
        }

        return ret;
    }

    public String BCRGetFirmwareVersion() {
        String ret = "";
        try {
            AsyncResult result = (AsyncResult) sendRequest(CMD_GETFIRMWAREVERSION, null);

            if (result.exception == null) {
                // On a command error the empty string is returned instead of a version.
                ret = (String)result.result;
            }
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "BCRGetFirmwareVersion: Runtime Exception", ex);
        }

        return ret;
    }

    public byte[] BCRReadBarcode() {
        byte[] ret = null;

        ret = mBCR.getBarcodeByteArray();

        return ret;
    }

    // BCRConfig

    public BCRConfig getBCRConfig() {
        // Blocks until the platform replies; the reply is recycled only after its config object
        // has been read.
        Message response =
            (Message)mBCRConfigChannel.sendMessageSynchronously(BCRInterfaceManager.CMD_REQUEST_BCR_CONFIG);

        BCRConfig config = (BCRConfig)response.obj;
        response.recycle();

        return config;
    }
    public void setBCRConfig(BCRConfig config) {
        // Fire-and-forget: the platform's completion reply is not awaited.
        mBCRConfigChannel.sendMessage(BCRInterfaceManager.CMD_SET_BCR_CONFIG, config);
    }

    public int BCRSendCommandWithResult(String command) {
        int ret = 0;

        try {
            AsyncResult result = (AsyncResult) sendRequest(CMD_SEND_COMMAND_WITH_RESULT, command);

            if (result.exception == null) {
                ret = 0;
            } else {
                ret = ((CommandException)result.exception).getCommandError().ordinal();
                if (ret > 0) ret *= -1;
            }
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "BCRSendCommandWithResult: Runtime Exception");
            ret = CommandException.Error.GENERIC_FAILURE.ordinal();
            if (ret > 0) ret *= -1;
        }

        return ret;
    }

    public int BCRSimulateKeycode(byte[] data) {
        // Throws SecurityException for callers without INJECT_EVENTS, before any request is
        // queued.
        mBCR.getContext().enforceCallingOrSelfPermission(android.Manifest.permission.INJECT_EVENTS, "BCRSimulateKeycode");
        int ret = 0;

        try {
            AsyncResult result = (AsyncResult) sendRequest(CMD_SIMULATE_KEYCODE, data);

            if (result.exception == null) {
                ret = 0;
            } else {
                ret = ((CommandException)result.exception).getCommandError().ordinal();
                if (ret > 0) ret *= -1;
            }
        } catch (RuntimeException ex) {
            Log.w(LOG_TAG, "BCRSimulateKeycode: Runtime Exception");
            ret = CommandException.Error.GENERIC_FAILURE.ordinal();
            if (ret > 0) ret *= -1;
        }

        return ret;
    }
}
