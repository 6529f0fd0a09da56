/*
 * Carries out each command from BCRBaseCommands on the ScanEngine singleton. The outcome is posted
 * back through done as an AsyncResult on the caller's Message. A command the engine or the input
 * system refuses completes with a CommandException of GENERIC_FAILURE, and a successful one
 * completes with a null exception. The constructor makes this object the engine's listener, so
 * decoded records reach onDecoded.
 */
package com.zallalio.barcode;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.AsyncResult;
import android.os.Message;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import com.android.internal.telephony.CommandException;

import java.nio.charset.StandardCharsets;

/**
 * The scan engine's driver: powers it, sends it commands and hands its decoded records on as new
 * data (BCRTracker turns them into broadcasts).
 */
public class BCR extends BCRBaseCommands implements ScanEngine.Listener {
    private final ScanEngine mEngine = ScanEngine.get();

    public BCR(Context context) {
        super(context);
        mEngine.setListener(this);
    }

    @Override
    public void BCREnable(Message response) {
        mEngine.power(true);
        setBCRState(BCRState.BCR_ON);
        done(response, null, null);
    }

    @Override
    public void BCRDisable(Message response) {
        mEngine.power(false);
        setBCRState(BCRState.BCR_OFF);
        done(response, null, null);
    }

    @Override
    public void BCRSendCommand(String atString, Message response) {
        // send returns only success or failure, so the reply carries no result object.
        done(response, null, mEngine.send(atString) ? null : new CommandException(CommandException.Error.GENERIC_FAILURE));
    }

    @Override
    public void BCRSendCommandWithResult(String atString, Message response) {
        // Takes the same path as BCRSendCommand, so the response holds no reply text from the
        // engine.
        BCRSendCommand(atString, response);
    }

    @Override
    public void BCRGetFirmwareVersion(Message result) {
        done(result, mEngine.firmwareVersion(), null);
    }

    /** Types the bytes as key presses into the focused window. */
    @Override
    public void BCRSimulateKeycode(byte[] keycodes, Message result) {
        // The bytes are decoded as UTF-8 and turned into key events through the virtual keyboard
        // map. getEvents returns null when a character cannot be typed, and the command then
        // reports failure.
        KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD)
                .getEvents(new String(keycodes, StandardCharsets.UTF_8).toCharArray());
        InputManager input = mContext.getSystemService(InputManager.class);
        boolean injected = events != null;
        // Stops at the first event the InputManager refuses, so later keys are not sent and
        // failure is reported.
        for (int i = 0; injected && i < events.length; i++) {
            injected = input.injectInputEvent(events[i], InputManager.INJECT_INPUT_EVENT_MODE_ASYNC);
        }
        done(result, null, injected ? null : new CommandException(CommandException.Error.GENERIC_FAILURE));
    }

    @Override
    public void onDecoded(byte[] rawRecord) {
        // A record that arrives while no one is registered is dropped.
        if (mNewDataRegistrants != null) {
            mNewDataRegistrants.notifyRegistrant(new AsyncResult(null, rawRecord, null));
        }
    }

    /**
     * A null Message means the caller wants no reply. forMessage stores the AsyncResult in the
     * message's obj before it is sent to its handler.
     */
    private static void done(Message response, Object result, Throwable exception) {
        if (response != null) {
            AsyncResult.forMessage(response, result, exception);
            response.sendToTarget();
        }
    }
}
