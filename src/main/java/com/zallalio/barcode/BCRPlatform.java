package com.zallalio.barcode;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.android.internal.util.AsyncChannel;

import java.io.File;

/**
 * Keeps the reader's BCRConfig for the "bcr" service: BCRInterfaceManager asks for it and stores it
 * over an AsyncChannel, and each stored config is also written to a file so that it survives a
 * restart. It runs on its own thread, so that the service's thread can wait for its answers.
 */
public class BCRPlatform extends Handler {
    private final AsyncChannel mReplyChannel = new AsyncChannel();
    private final File mFile;
    private BCRConfig mConfig = new BCRConfig();

    private BCRPlatform(Context context, Looper looper) {
        super(looper);
        mFile = new File(context.getFilesDir(), "bcr_config.xml");
    }

    public static BCRPlatform create(Context context) {
        HandlerThread thread = new HandlerThread("BCRPlatform");
        thread.start();
        return new BCRPlatform(context, thread.getLooper());
    }

    public void init() {
        if (!mConfig.loadBCRConfig(mFile.getPath())) {
            mConfig.resetFactory();
        }
    }

    public Messenger getMessenger() {
        return new Messenger(this);
    }

    @Override
    public void handleMessage(Message msg) {
        if (msg.what == BCRInterfaceManager.CMD_REQUEST_BCR_CONFIG) {
            mReplyChannel.replyToMessage(msg, BCRInterfaceManager.CMD_RESPONSE_BCR_CONFIG, copy(mConfig));
        } else if (msg.what == BCRInterfaceManager.CMD_SET_BCR_CONFIG && msg.obj instanceof BCRConfig) {
            mConfig = copy((BCRConfig) msg.obj);
            mConfig.backup(mFile.getPath());
        }
    }

    /** Each side keeps its own copy, as across the service's binder. */
    private static BCRConfig copy(BCRConfig config) {
        BCRConfig copy = new BCRConfig();
        copy.copyFrom(config);
        return copy;
    }
}
