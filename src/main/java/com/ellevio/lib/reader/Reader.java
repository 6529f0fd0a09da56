/*
 * Abstract base for an RFID reader driver. Subclasses implement connection, tag operations and
 * queries, and report progress through setState, postAction, postReadTag and postResult. Those
 * methods only wrap their values in Handler messages. handleMessage later unpacks each message by
 * its code and forwards it through the ReaderEventDispatcher to a ReaderListener, so callbacks run
 * on the thread that constructed the reader rather than the reporting thread.
 */
package com.ellevio.lib.reader;

import android.os.Handler;
import android.os.Message;

import com.ellevio.lib.log.Log2;
import com.ellevio.lib.reader.event.ReaderEventDispatcher;
import com.ellevio.lib.reader.event.ReaderListener;
import com.ellevio.lib.rfid.LogLevel;
import com.ellevio.lib.device.model.Header;
import com.ellevio.lib.device.model.PortInfo;
import com.ellevio.lib.device.error.CommException;
import com.ellevio.lib.reader.rfid.params.PowerRange;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;
import com.ellevio.lib.reader.rfid.types.ReaderState;
import com.ellevio.lib.system.codes.DeviceModel;
import com.ellevio.lib.system.device.DeviceTypeDetector;

/**
 * 1. EVT_. RFID Module의 상태, 동작, 응답 메시지 및 데이터를 전달
 * ** 이 클래스는 RFID Module 상태를 관리하는 기본 클래스로써 4가지 동작을 일반화 하여 제공하고 있다.
 * 
 */

public abstract class Reader implements Handler.Callback {
    private static final String TAG = Reader.class.getSimpleName();
    private ReaderEventDispatcher listeners = new ReaderEventDispatcher();
    /**
     * Requires the constructing thread to have a Looper, such as the main thread; otherwise
     * construction fails.
     */
    private Handler handler = new Handler(this);
    private ReaderState state = ReaderState.Disconnected;

    public void destroy() {
        // Only the listeners are dropped; messages already queued still reach handleMessage but
        // find an empty list, so nothing is delivered.
        listeners.clear();

        if (LogLevel.isEnabled(1)) {
            Log2.info(TAG, "INFO. destroy()");
        }
    }

    public ReaderState getState() {
        return state;
    }

    public void addListener(ReaderListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ReaderListener listener) {
        // Any running operation is stopped before removal, whichever listener is being removed.
        if (getAction() != ReaderAction.Stop) {
            stopOperation();
        }

        listeners.remove(listener);
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean ret = true;

        // Codes 1000 to 1003 pair with setState, postAction, postReadTag and postResult below; any
        // other code returns false, so the Handler treats the message as unhandled.
        switch (message.what) {
        case 1000:
            listeners.notifyStateChanged(this, (ReaderState) message.obj);
            break;
        case 1001:
            listeners.notifyActionChanged(this, (ReaderAction) message.obj);
            break;
        case 1002:
            final Header packet = (Header) message.obj;
            // The Header getters are scaled on delivery: the code is divided by 10 and the count
            // multiplied by 2.8125, so a code of -655 and a count of 4 reach the listener as -65.5
            // and 11.25.
            listeners.notifyReadTag(this, packet.getName(), packet.getCode() / 10.0f, packet.getCount() * 2.8125f);
            break;
        case 1003:
            final PortInfo result = (PortInfo) message.obj;
            // Uses the same scaling as tag reads: speed divided by 10, flags multiplied by 2.8125.
            listeners.notifyResult(this, result.getCategory(), result.getMode(), result.getLabel(),
                    result.getDetail(), result.getSpeed() / 10.0f, result.getFlags() * 2.8125f);
            break;
        default:
            ret = false;
            break;
        }

        return ret;
    }

    // #region Handler

    protected void setState(ReaderState value) {
        // The field changes at once, but listeners hear of it later on the handler thread; setting
        // the same state again posts nothing.
        if (state != value) {
            state = value;

            handler.sendMessage(handler.obtainMessage(1000, value));
        }
    }

    protected void postAction(ReaderAction value) {
        // Posted on every call, even when the action is unchanged.
        handler.sendMessage(handler.obtainMessage(1001, value));
    }

    protected void postReadTag(String epc, int index, int rssi) {
        handler.sendMessage(handler.obtainMessage(1002, new Header(epc, index, rssi)));
    }

    protected void postResult(ReaderError code, ReaderAction action, String epc, String data, int index, int rssi) {
        handler.sendMessage(handler.obtainMessage(1003, new PortInfo(code, action, epc, data, index, rssi)));
    }

    // #endregion

    protected abstract boolean check();

    public abstract boolean connect();

    public abstract void disconnect();

    public abstract ReaderAction getAction();

    public abstract ReaderError readEpc6cTag();

    public abstract ReaderError inventory6cTag();

    public abstract ReaderError stopOperation();

    public abstract int getPowerLevel() throws CommException;

    public abstract PowerRange getPowerRange() throws CommException;

    public abstract int getOperationTime() throws CommException;

    public abstract String getFirmwareVersion() throws CommException;

    protected String getPortName() {
        DeviceModel model = DeviceTypeDetector.detect();
        String portName = "";

        switch (model) {
        case AT312:
            portName = "/dev/ttyMT1";
            break;
        case AT911:
            portName = "/dev/ttyS3";
            break;
        case AT911N:
            portName = "/dev/ttyS4";
            break;
        case XCRF1003:
            portName = "/dev/ttyMT1";
            break;
        default:
            Log2.error(TAG, "ERROR. getPortName() - Not supported device [%s]", model);
            return "";
        }

        if (LogLevel.isEnabled(1)) {
            Log2.info(TAG, "INFO. getPortName() - [%s]", portName);
        }

        return portName;
    }
}
