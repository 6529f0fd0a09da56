/*
 * Runs BLE operations for many connections one at a time through a single command queue. Callers
 * enqueue with an addCommand overload and then call triggerNextCommand, which sends nothing while
 * a command is in progress. processNextCommand peeks at the head and hands it to SendCommandToBLE,
 * which looks up the connection and characteristic and returns a status code. Non-write commands
 * are removed before sending, while a write command can stay at the head for another try. The
 * in-progress flag, the queue, the current command and the retry count are shared state guarded by
 * mCommandLock. The flag is set only after a successful send, and is cleared here only when the
 * queue is found empty or emptied by clearQueue.
 */
package com.garrobex.blelib;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import java.nio.ByteBuffer;
import java.util.NoSuchElementException;

/**============================================================================
 * Name        : BLEQueueHandler.java
 * ============================================================================
 * Description :
 * this class handles all BLE queue commands.
 * ===========================================================================*/

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BLEQueueHandler {

    // SendCommandToBLE status codes
    private static final int BLE_SUCCESSFUL = 0;
    /**
     * Codes 1 to 3 come from the checks before the switch, in this order: no connection list, no
     * connection for the address, then a connection that isn't in STATE_CONNECTED, as tested by
     * isGattConnected.
     */
    private static final int BLE_LIST_NULL = 1;
    private static final int BLE_CONNECTION_NULL = 2;
    private static final int BLE_GATT_NULL = 3;
    private static final int BLE_GATT_CONNECT_ERROR = 4;
    private static final int BLE_GATT_DISCONNECT_ERROR = 5;
    private static final int BLE_GATT_SERVICE_ERROR = 6;
    private static final int BLE_GATT_READ_ERROR = 7;
    private static final int BLE_GATT_WRITE_ERROR = 8;
    private static final int BLE_GATT_WRITE_BYTES_ERROR = 9;
    /**
     * This code is also the value left in errStatus when a NOTIFY, READ or write command names a
     * characteristic the connection can't find, because those cases assign nothing then.
     */
    private static final int BLE_GATT_NO_CHARACTERISTIC = 10;
    /**
     * Returned for any command type the switch does not handle.
     */
    private static final int BLE_GATT_NO_SUCH_CMD = 11;

    // queue
    private BLECommand mCurrentCommand;
    /**
     * Stays true from a successful send until setCommandInProgress(false) is called; while it is
     * set, triggerNextCommand sends nothing, so at most one GATT operation is outstanding.
     */
    private boolean mCommandInProgress = false;
    /**
     * Guards the flag, the queue and the current command. Java monitors are reentrant, so methods
     * here that call each other while holding it do not deadlock.
     */
    public volatile Object mCommandLock = new Object();

    /**
     * Connections looked up by address. If this is null, every send returns BLE_LIST_NULL and
     * isGattConnected returns false.
     */
    BLEConnectionList mConnList;

    // command queue
    private CommandQueue mQueue;

    // buffers
    private final int RETRY_COUNT_MAX = 3;
    /**
     * Counts string-write failures of the head command and is reset to 0 whenever a write command
     * is dequeued. Example: three failures leave it at 3 with the command still queued; a fourth
     * failure finds 3 not below RETRY_COUNT_MAX, so the command is dequeued and the count reset.
     */
    private int mRetryCount = 0;

    /**
     * Starts with an empty queue and no command in progress.
     */
    BLEQueueHandler(BLEConnectionList connList) {
        mConnList = connList;

        // init queue
        mQueue = new CommandQueue();
    }

    /**
     * Every change is logged, so the trigger and release sequence can be followed in the log.
     */
    void setCommandInProgress(boolean flag) {
        synchronized (mCommandLock) {
            mCommandInProgress = flag;
            BLEService.gLogger.putt("BLEQueueHandler:setCommandInProgress=%B\n", flag);
        }
    }

    boolean isCommandInProgress() {
        synchronized (mCommandLock) {
            return mCommandInProgress;
        }
    }

    /**
     * Removes the queued commands that removeMatching selects for info. If the queue ends up empty
     * the flag is cleared; otherwise it is left as it was.
     */
    public void clearQueue(final String info) {
        BLEService.gLogger.putt("BLEQueueHandler:clearQueue commands: %s\n", info);
        synchronized (this.mCommandLock) {
            mQueue.removeMatching(info);
            if (mQueue.size() == 0)
                setCommandInProgress(false);
        }
    }

    /**
     * plz add command first, then trigger next command
     */
    public BLECommand triggerNextCommand() {
        // Add the command first, then call this. Each call sends at most one command.
        BLECommand cmd = null;
        synchronized (this.mCommandLock) {
            if (this.mCommandInProgress == false) {
                cmd = this.processNextCommand();
                // Only a send that returned BLE_SUCCESSFUL marks a command in progress. A failed
                // send leaves the flag clear so the next call moves on, and a null result means
                // the queue was empty.
                if (cmd != null && cmd.getState() == BLE_SUCCESSFUL)
                    this.setCommandInProgress(true);
            } else {
                BLEService.gLogger.putt("BLEQueueHandler:Command in progress, not triggering\n");
            }
        }
        // The command is returned even when its send failed, and its state holds the status code.
        return cmd;
    }

    /**
     * Removes and returns the head. The catch turns a NoSuchElementException from dequeue into
     * null.
     */
    BLECommand getNextCommand() {
        synchronized (this.mCommandLock) {
            BLECommand cmd = null;

            try {
                // get next command from queue
                cmd = mQueue.dequeue();
            } catch (NoSuchElementException e) {
                // queue is empty
            }

            return cmd;
        }
    }

    /**
     * Like getNextCommand, but leaves the head in place.
     */
    BLECommand getNextElementCommand() {
        synchronized (this.mCommandLock) {
            BLECommand cmd = null;

            try {
                // get next command from queue
                cmd = mQueue.peek();
            } catch (NoSuchElementException e) {
                // queue is empty
            }

            return cmd;
        }
    }

    /**
     * invoke the next command of the queue
     * @return the processed command, or null if the queue is empty
     */
    BLECommand processNextCommand() {
        // Peeking first lets a write command remain at the head for a retry, while every other
        // command is removed before its send so it can't be sent twice.
        synchronized (mCommandLock) {

            // get command from queue
            BLECommand command = getNextElementCommand();
            // Set to null once the queue is found empty.
            mCurrentCommand = command;

            if (command != null) {
                // non-WRITE commands are dequeued right away, WRITE commands stay queued until written
                if (command.getCmdType() != BLEcmdType.WRITE_BYTES && command.getCmdType() != BLEcmdType.WRITE_STRING) {
                    // Safe to pair with the peek above, because the lock stops any other thread
                    // from changing the head in between.
                    getNextCommand();
                }
                int err = SendCommandToBLE(command);
                // The status is stored on the command, where triggerNextCommand tests it against
                // BLE_SUCCESSFUL.
                command.setState(err);
                BLEService.gLogger.putt("status :%d\n", err);

                // if WRITE dequeue data if no error
                if (command.getCmdType() == BLEcmdType.WRITE_BYTES || command.getCmdType() == BLEcmdType.WRITE_STRING) {
                    // Only BLE_GATT_WRITE_ERROR, the code the WRITE_STRING case returns, can keep
                    // the command queued. Success, the byte-write code 9 and every other code go
                    // to the else branch and dequeue it.
                    if ((err == BLE_GATT_WRITE_ERROR) && (mRetryCount < RETRY_COUNT_MAX)) {
                        BLEService.gLogger.putt("BLEQueueHandler:processNextCommand. write error. (RetryCount=%d) \n", mRetryCount);
                        if (mRetryCount < RETRY_COUNT_MAX) {
                            // The command stays at the head, so the next processNextCommand sends
                            // it again.
                            mRetryCount++;
                            BLEService.gLogger.putt("BLEQueueHandler:processNextCommand. mRetryCount < RETRY_COUNT_MAX \n");
                        } else {
                            getNextCommand();
                        }
                    } else {
                        // reset retry counter
                        mRetryCount = 0;
                        // dequeue command
                        getNextCommand();
                    }
                }
            } else {
                // dequeue command
                getNextCommand();
                // release lock
                setCommandInProgress(false);
                // Empty queue: the dequeue above returns null, the flag is cleared and no command
                // is current.
                mCurrentCommand = null;
            }
            return command;
        }
    }

    /**
     * True only when the list holds a connection for the address and that connection reports
     * STATE_CONNECTED.
     */
    public boolean isGattConnected(String bleAddress) {

        boolean result = false;
        if (mConnList != null) {
            BLEConnection conn = mConnList.findConnection(bleAddress);
            if (conn != null && conn.getConnectionStatus() == ConstBleLib.STATE_CONNECTED)
                result = true;
        }
        return result;
    }

    /**
     * Turns one command into one call on its connection and returns a status code; it doesn't
     * touch the queue, the flag or the retry count. The first failing check, in the order list,
     * connection, connected state, decides the code.
     */
    int SendCommandToBLE(BLECommand command) {

        String address = command.getAddress();
        BLEcmdType type = command.getCmdType();
        boolean disableNotification = command.isDisableNotification();
        String info = command.getInfo();

        // stays set if the characteristic of a GATT command is not found
        int errStatus = BLE_GATT_NO_CHARACTERISTIC;
        if (mConnList != null) {

            // find connection
            BLEConnection conn = mConnList.findConnection(address);
            if (conn != null) {

                // test if Gatt is created, exception for CONNECT command
                if ((type == BLEcmdType.CONNECT) || isGattConnected(address)) {

                    // get characteristic object
                    BluetoothGattCharacteristic characteristic = conn.findCharacteristic(info);
                    // The characteristic's display name is looked up only for the log message.
                    String sLogKey = "";
                    if (characteristic != null)
                        sLogKey = BLEGattAttributes.lookup(info.toString(), "Unknown device");
                    String sLogMsg = String.format("SendBLECommand.[characteristic=%s]:\n[addr=%s] [type=%s]\n", sLogKey, address, type.toString());

                    switch (type) {
                        case CONNECT:
                            sLogMsg += " CONNECT\n";
                            // CONNECT is exempt from the connected-state check above, since
                            // reaching that state is its purpose. The command's notification flag
                            // is passed to connect.
                            if (conn.connect(address, disableNotification) == false) {
                                errStatus = BLE_GATT_CONNECT_ERROR;
                            } else {
                                errStatus = BLE_SUCCESSFUL;
                            }
                        break;
                        case DISCONNECT:
                            sLogMsg += " DISCONNECT\n";
                            if (conn.disconnect() == false) {
                                errStatus = BLE_GATT_DISCONNECT_ERROR;
                            } else {
                                errStatus = BLE_SUCCESSFUL;
                            }
                            break;
                        case NOTIFY:
                            if (characteristic != null) {
                                // For NOTIFY, the command's isDisableNotification value is what is
                                // passed to setCharacteristicNotification.
                                sLogMsg += String.format(" NOTIFY: %B\n", command.isDisableNotification());
                                if (conn.setCharacteristicNotification(characteristic, command.isDisableNotification()) == false) {
                                    errStatus = BLE_GATT_SERVICE_ERROR;
                                } else {
                                    errStatus = BLE_SUCCESSFUL;
                                }
                            }
                            break;
                        case READ:
                            if (characteristic != null) {
                                sLogMsg += " READ\n";
                                if (conn.readCharacteristic(characteristic) == false) {
                                    errStatus = BLE_GATT_READ_ERROR;
                                } else {
                                    errStatus = BLE_SUCCESSFUL;
                                }
                            }
                            break;
                        case WRITE_STRING:
                            if (characteristic != null) {
                                // write string
                                String str = command.getExtra();
                                sLogMsg += String.format(" WRITE_STRING[%d]: %s\n", str.length(), str);
                                characteristic.setValue(str);
                                if (conn.writeCharacteristic(characteristic) == false) {
                                    errStatus = BLE_GATT_WRITE_ERROR;
                                } else {
                                    errStatus = BLE_SUCCESSFUL;
                                }
                            }
                            break;
                        case WRITE_BYTES:
                            if (characteristic != null) {
                                // write byte array
                                byte[] data = command.getData().array();
                                sLogMsg += String.format(" WRITE_BYTES:[%d] ", data.length);
                                for (int i = 0; i < data.length; i++) {
                                    sLogMsg += String.format("[%02X]", data[i]);
                                }
                                sLogMsg += "\n";
                                characteristic.setValue(command.getData().array());
                                if (conn.writeCharacteristic(characteristic) == false) {
                                    // Byte writes report code 9, which is separate from the
                                    // string-write code 8.
                                    errStatus = BLE_GATT_WRITE_BYTES_ERROR;
                                } else {
                                    errStatus = BLE_SUCCESSFUL;
                                }
                            }
                            break;
                        default:
                            errStatus = BLE_GATT_NO_SUCH_CMD;
                            break;
                    } // END switch
                    // Logged once for each command that passed the connection checks.
                    BLEService.gLogger.putt(sLogMsg);
                } else {
                    BLEService.gLogger.putt("GATT == null\n");
                    errStatus = BLE_GATT_NULL;
                }
            } else {
                BLEService.gLogger.putt("Connection == null\n");
                errStatus = BLE_CONNECTION_NULL;
            }
        } else {
            BLEService.gLogger.putt("ConnectionList == null\n");
            errStatus = BLE_LIST_NULL;
        }

        BLEService.gLogger.putt("*** BLEQueueHandler:SendCommandToBLE.End. Status:%d ****\n", errStatus);
        return errStatus;
    }

    /**
     * Each overload only enqueues under the lock; nothing is sent until triggerNextCommand runs.
     * The return value is whatever enqueue reports.
     */
    boolean addCommand(String address, BLEcmdType type) {
        synchronized (mCommandLock) {
            return mQueue.enqueue(new BLECommand(address, type));
        }
    }

    boolean addCommand(String address, BLEcmdType type, boolean disableNotification) {
        synchronized (mCommandLock) {
            return mQueue.enqueue(new BLECommand(address, type, disableNotification));
        }
    }

    boolean addCommand(String address, BLEcmdType type, String info) {
        synchronized (mCommandLock) {
            return mQueue.enqueue(new BLECommand(address, type, info));
        }
    }

    boolean addCommand(String address, BLEcmdType type, String info, boolean disableNotification) {
        synchronized (mCommandLock) {
            return mQueue.enqueue(new BLECommand(address, type, info, disableNotification));
        }
    }

    boolean addCommand(String address, BLEcmdType type, String info, String data) {
        synchronized (mCommandLock) {
            return mQueue.enqueue(new BLECommand(address, type, info, data));
        }
    }

    boolean addCommand(String address, BLEcmdType type, String info, ByteBuffer data) {
        synchronized (mCommandLock) {
            return mQueue.enqueue(new BLECommand(address, type, info, data));
        }
    }

    private void resetBuffers() {
        mRetryCount = 0;
    }
}
