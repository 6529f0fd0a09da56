/*
 * Abstract base for a barcode reader's command layer: it keeps the reader's power state, the last
 * decoded barcode and the lists of handlers that want to hear about changes. Subclasses call
 * setBCRState and setBarcode; those calls fan out to the registrant lists, and the register
 * methods notify a new listener at once when the current state already matches. State and the
 * state lists are guarded by mStateMonitor, so a registration cannot interleave with a transition.
 * The abstract methods are the hardware commands, each reporting completion through the Message it
 * is given.
 */
package com.zallalio.barcode;

import android.content.Context;
import android.os.AsyncResult;
import android.os.Handler;
import android.os.Message;
import android.os.Registrant;
import android.os.RegistrantList;
import android.util.Log;

public abstract class BCRBaseCommands {
    static final String LOG_TAG = "BCRB";

    //***** Member Variables

    protected Context mContext;
    /**
     * Starts as BCR_OFF; setBCRState is the only method here that changes it, and it does so while
     * holding mStateMonitor.
     */
    protected BCRState mState = BCRState.BCR_OFF;
    /**
     * Guards mState together with the state-changed, on and off lists, so a new registrant either
     * sees the current state in its immediate check or receives the later transition, never both
     * for the same change.
     */
    protected Object mStateMonitor = new Object();
    protected Object mBarcodeMonitor = new Object();
    protected Barcode mBarcode = null;

    protected RegistrantList mBCRStateChangedRegistrants = new RegistrantList();

    protected RegistrantList mOnRegistrants = new RegistrantList();
    protected RegistrantList mAvailRegistrants = new RegistrantList();
    protected RegistrantList mOffOrNotAvailRegistrants = new RegistrantList();
    protected RegistrantList mBCRConnectedRegistrants = new RegistrantList();

    /**
     * A single registrant rather than a list: each registerForNewData call replaces whichever
     * handler registered before it.
     */
    protected Registrant mNewDataRegistrants;

    /**
     * -1 means no version is known yet; registerForBCRConnected notifies immediately only once
     * this holds a real value.
     */
    protected int mBCRVersion = -1;

    //***** Constructor

    public BCRBaseCommands(Context context) {
        mContext = context;
    }

    //***** Instance Methods

    /**
     * Get Context for this BCR.
     *
     * @return Context
     */
    public Context getContext() {
        return mContext;
    }

    public BCRState getBCRState() {
        return mState;
    }

    /**
     * Registration point for BCR state changes.
     */
    public void registerForBCRStateChanged(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);

        synchronized (mStateMonitor) {
            mBCRStateChangedRegistrants.add(r);

            // Notifies immediately so a new listener can read the current state without waiting
            // for the next transition.
            r.notifyRegistrant();
        }
    }

    /**
     * Unregisters for BCR state changes.
     */
    public void unregisterForBCRStateChanged(Handler h) {
        synchronized (mStateMonitor) {
            mBCRStateChangedRegistrants.remove(h);
        }
    }

    /**
     * Registration point for BCR On.
     */
    public void registerForOn(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);

        synchronized (mStateMonitor) {
            mOnRegistrants.add(r);

            // A listener that registers while the reader is already on is told at once, since no
            // further off-to-on edge may come.
            if (mState.isOn()) {
                r.notifyRegistrant(new AsyncResult(null, null, null));
            }
        }
    }

    /**
     * Unregisters for BCR On
     */
    public void unregisterForOn(Handler h) {
        synchronized (mStateMonitor) {
            mOnRegistrants.remove(h);
        }
    }

    /**
     * Registration point for BCR Off
     */
    public void registerForOff(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);

        synchronized (mStateMonitor) {
            mOffOrNotAvailRegistrants.add(r);

            if (mState.isOff()) {
                r.notifyRegistrant(new AsyncResult(null, null, null));
            }
        }
    }

    /**
     * Unregisters for BCR off.
     */
    public void unregisterForOff(Handler h) {
        synchronized (mStateMonitor) {
            mOffOrNotAvailRegistrants.remove(h);
        }
    }

    /**
     * Registration point for BCR connected.
     */
    public void registerForBCRConnected(Handler h, int what, Object obj) {
        Registrant r = new Registrant(h, what, obj);

        Log.d(LOG_TAG, "registerForBCRConnected h=" + h + " w=" + what);
        mBCRConnectedRegistrants.add(r);

        if (mBCRVersion != -1) {
            Log.d(LOG_TAG, "Notifying: bcr connected mBCRVersion=" + mBCRVersion);
            // The version travels as the AsyncResult's result so the handler can read it from
            // msg.obj.
            r.notifyRegistrant(new AsyncResult(null, new Integer(mBCRVersion), null));
        }
    }

    /**
     * Unregisters for BCR connected.
     */
    public void unregisterForBCRConnected(Handler h) {
        mBCRConnectedRegistrants.remove(h);
    }

    /**
     * Registers for new barcode data reception
     */
    public void registerForNewData(Handler h, int what, Object obj) {
        mNewDataRegistrants = new Registrant(h, what, obj);
    }

    /**
     * Unregisters for barcode data reception
     */
    public void unregisterForNewData(Handler h, int what, Object obj) {
        // Clears the single data registrant whatever handler or arguments are passed.
        mNewDataRegistrants.clear();
    }

    /**
     * Notifies the state-changed list on any real change and the on and off lists only on edges.
     * Example: OFF to UNAVAILABLE fires just the state-changed list; UNAVAILABLE to OFF also fires
     * the off list; setting the same state twice fires nothing.
     */
    protected void setBCRState(BCRState state) {
        synchronized (mStateMonitor) {
            BCRState oldState = mState;

            mState = state;

            if (oldState != mState) {
                mBCRStateChangedRegistrants.notifyRegistrants();

                if (mState.isOn() && !oldState.isOn()) {
                    Log.d(LOG_TAG, "Notifying: BCR On");
                    mOnRegistrants.notifyRegistrants();
                }

                if (mState.isOff() && !oldState.isOff()) {
                    Log.d(LOG_TAG, "Notifying: barcode reader off or not available");
                    mOffOrNotAvailRegistrants.notifyRegistrants();
                }
            }
        }
    }

    protected void setBarcode(Barcode barcode) {
        synchronized (mBarcodeMonitor) {
            // A null barcode is ignored, so readers keep getting the previously stored one.
            if (barcode != null) {
                mBarcode = barcode;
            }
        }
    }

    /**
     * Returns the data of the most recently stored barcode, or null if none has been stored yet.
     */
    public byte[] getBarcodeByteArray() {
        byte[] result = null;

        if (mBarcode != null) {
            result = mBarcode.mData;
        }

        return result;
    }

    public abstract void BCREnable(Message response);

    public abstract void BCRDisable(Message response);

    public abstract void BCRSendCommand(String atString, Message response);

    public abstract void BCRSendCommandWithResult(String atString, Message response);

    public abstract void BCRGetFirmwareVersion(Message result);

    public abstract void BCRSimulateKeycode(byte[] keycodes, Message result);

    /**
     * BCR_UNAVAILABLE counts as neither on nor off, so entering it never fires the on or off
     * lists.
     */
    enum BCRState {
        BCR_OFF,
        BCR_UNAVAILABLE,
        BCR_ON;

        public boolean isOn() {
            return this == BCR_ON;
        }

        public boolean isOff() {
            return this == BCR_OFF;
        }
    }
}
