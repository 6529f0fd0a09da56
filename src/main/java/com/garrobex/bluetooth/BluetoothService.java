/*
 * Manages one Bluetooth RFCOMM link, either dialled out to a device or accepted on a listening
 * server socket, and reports progress to a Handler. Callers drive it through listen(), connect(),
 * write() and stop(), while worker threads do the blocking work: WaitConnectionThread accepts,
 * ConnectThread dials, and ConnectedThread reads. Both connecting threads hand their open socket
 * to connected(), which starts the reader. Every state change goes through setState, which posts
 * message 113 with the new code and current address, and each received chunk is posted as message
 * 112. The service monitor guards the thread fields and state, and the stopping flag is shared
 * with the reader so it can tell a requested shutdown from a lost link.
 */
package com.garrobex.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.garrobex.loggerlib.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.UUID;

public class BluetoothService {

    private static final String TAG = "BluetoothService";

    /**
     * Used for the last-resort outgoing socket when both reflective socket creations give null,
     * and as the service record the server socket listens under.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // Indexed by state code: 0 none, 1 fail, 2 connecting, 3 connected, 4 lost
    private static final String[] STATE_NAMES = new String[]{
            "Disconnected", "Fail", "Connecting", "Connected", "Lost", "Disconnecting", "Trying..."};

    /**
     * The constructor replaces this default with its logger argument.
     */
    Logger logger = new Logger();

    /**
     * Remote device of the last accepted incoming connection; only WaitConnectionThread sets it.
     */
    private BluetoothDevice connectedDevice = null;
	private WaitConnectionThread waitConnectionThread = null;
	private final BluetoothAdapter bluetoothAdapter;
    private Handler handler;
    private int state;
    /**
     * Sent in every state and data message. It starts as the constructor's value and is
     * overwritten with the peer's address when an incoming connection is accepted; connect() does
     * not change it.
     */
    private String deviceAddress = "";
	/**
	 * When false, a failed outgoing connect calls start() afterwards; every connect() call
	 * overwrites it.
	 */
	private boolean manualConnection = false;
    private ConnectThread connectThread;
    private ConnectedThread connectedThread;
    /**
     * stop() sets this before closing sockets, so the reader's loop exits and its read failure is
     * reported as an interruption rather than a loss; connected() resets it before starting a new
     * reader.
     */
    boolean stopping = false;

    /**
     * bluetoothNumber only becomes the address carried in messages; it is not dialled. State
     * starts at 0 without posting a message.
     */
    public BluetoothService(Handler handler, String bluetoothNumber, Logger logger) {
        deviceAddress = bluetoothNumber;
        bluetoothAdapter=BluetoothAdapter.getDefaultAdapter();
        this.state = 0;
        this.handler = handler;
        this.logger = logger;
    }
    
    /**
     * Only writes the flag and message to the logger; it does not switch any logging on or off.
     */
    public void log(boolean enabled, String message) {
        logger.putt("BluetoothThread:Logging: %B (%s)\n",enabled,message);
    }

    /**
     * Maps a state code to its display name, treating -1 like 0; for example 3 gives Connected.
     * Callers must pass -1 or 0 to 6, as other values throw ArrayIndexOutOfBoundsException.
     */
    public static String getStateName(int state) {
        return state == -1 ? STATE_NAMES[0] : STATE_NAMES[state];
    }

    /**
     * Stores the new code and posts message 113 with the code as arg1, plus a bundle holding the
     * address and inSocket, which is true when the change comes from the listening side. It posts
     * even when the code is unchanged, so the Handler can see repeats.
     */
    private synchronized void setState(int state, boolean inSocket) {
        Log.d(TAG, "setState() " + this.state + " -> " + state);
        logger.putt("setState %d -> %d\n",this.state,state);
        this.state = state;
        // 113: state changed message
        Message msg=handler.obtainMessage(113,state, 0);
        Bundle bundle = new Bundle();
        bundle.putString("address", deviceAddress);
        bundle.putBoolean("wait_connection", inSocket);
        msg.setData(bundle);
        msg.sendToTarget();
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * Closes and drops any reader and dialer without posting a state change and without touching a
     * listening thread. ConnectThread calls it after a failed non-manual connect.
     */
    public synchronized void start() {
        
        Log.d(TAG, "start");
        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        if (connectThread != null) {
            // Locks the thread object as well as the service, as every other place that cancels a
            // ConnectThread does.
            synchronized (connectThread) {
                connectThread.cancel();
                connectThread = null;
            }
        }
    }

    /**
     * Starts a daemon thread that accepts one incoming connection, then posts Connecting with
     * inSocket true.
     */
    public synchronized void listen() {
        // The constructor cancels discovery and opens the server socket here, on the caller's
        // thread and under the service lock.
        waitConnectionThread = new WaitConnectionThread();
        waitConnectionThread.setDaemon(true);
        waitConnectionThread.start();
        this.setState(2, true);

    }

    /**
     * bluetoothDevice is a hardware address string passed to getRemoteDevice. An old dialer is
     * cancelled only while state is 2; a running reader is closed before the new dialer starts.
     */
    public synchronized void connect(String bluetoothDevice, boolean manual) {
        Log.d(TAG, "connect to: " + bluetoothDevice);
        manualConnection=manual;
        if (state == 2) {
            if (connectThread != null) {
                synchronized (connectThread) {
                    connectThread.cancel();
                    connectThread=null;
                }
            }
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Socket creation happens in the ConnectThread constructor, so it runs here under the
        // service lock.
        connectThread = new ConnectThread(bluetoothDevice);
        connectThread.setDaemon(true);
        connectThread.start();
        this.setState(2,false);
    }

    /**
     * Called by a connecting thread that holds an open socket. It clears any dialer and old
     * reader, starts a new reader and posts Connected with inSocket true for an accepted link and
     * false for a dialled one; device is not used.
     */
    public synchronized void connected(BluetoothSocket socket, BluetoothDevice
                                       device, boolean inSocket) {
        Log.d(TAG, "connected");

        // When the caller is ConnectThread.run, connectThread is already null, so this does not
        // close the socket just handed in.
        if (connectThread != null) {
            synchronized (connectThread) {
                connectThread.cancel();
                connectThread = null;
            }
        }

        if (connectedThread != null) {
            connectedThread.cancel();
            connectedThread = null;
        }

        // Must come before the reader starts, because a previous stop() leaves stopping true and
        // the new loop would exit at once.
        stopping = false;
        connectedThread = new ConnectedThread(socket);
        connectedThread.setDaemon(true);
        connectedThread.start();
        this.setState(3,inSocket);
    }

    /**
     * Public shutdown: marks stopping, closes all threads and posts Disconnected (0).
     */
    public void stop() {
        stopThreads(false);
    }

    /**
     * Closes the listener, reader and dialer in that order and clears their fields. internal is
     * true on failure paths inside the service; then stopping is left alone and no state is
     * posted, and the caller posts Fail, Lost or Disconnected itself.
     */
    private synchronized void stopThreads(boolean internal) {
        Log.d(TAG, String.format("stop: Local:%B", internal));

        if (!internal)
            stopping = true;

        if (waitConnectionThread != null) {
            logger.putt("try to stop WaitConnection thread\n");
            waitConnectionThread.cancel();
            logger.putt("stopped\n");
            waitConnectionThread = null;
        }

        if (connectedThread != null) {
            logger.putt("try to stop Connected thread\n");
            connectedThread.cancel();
            logger.putt("stopped\n");
            connectedThread = null;
        }

        if (connectThread != null) {
            synchronized (connectThread) {
                connectThread.cancel();
                connectThread = null;
            }
        }
        
        if (!internal) {
            this.setState(0,false);
        }
    }

    /**
     * Drops the data unless state is 3. The reader reference is taken under the lock, but the
     * write runs outside it so a slow write does not block state changes.
     */
    public void write(byte[] out) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3)
                return;
            r = connectedThread;
        }
        r.write(out);
    }

    /**
     * Same as write() for one byte, wrapped in a one-element array.
     */
    public void writeByte(byte out) {
        ConnectedThread r;
        synchronized (this) {
            if (state != 3)
                return;
            r = connectedThread;
        }
        r.write(new byte[]{out});
    }

    /**
     * Runs on ConnectThread after socket.connect() fails; tears everything down without a
     * Disconnected message, then posts Fail (1).
     */
    private void connectionFailed() {
        
        logger.putt("BluetoothService.connectionFailed\n");
        stopThreads(true);
        this.setState(1,false);
    }

    /**
     * Runs on the reader after a read fails without a user stop; posts Lost (4). stopThreads also
     * cancels the calling reader, closing its already broken streams.
     */
    private void connectionLost() {
        logger.putt("BluetoothService.connectionLost\n");
        stopThreads(true);
        this.setState(4,false);
    }

    /**
     * Runs on the reader after stop() closed its socket. stop() has normally already posted 0, so
     * the check avoids a second Disconnected message.
     */
    private void connectionInterrupted() {
        logger.putt("BluetoothService.connectionInterrupted\n");
        stopThreads(true);
        if (state != 0) {
            this.setState(0,false);
        }
    }

    /**
     * Owns the open socket: run() reads chunks and posts them, and write() sends on the caller's
     * thread.
     */
    private class ConnectedThread extends Thread {
        private final InputStream mmInStream;
        private final OutputStream mmOutStream;

        BluetoothSocket socket=null;



        /**
         * If the streams cannot be obtained, the error is only logged and both stream fields stay
         * null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            Log.d(TAG, "create ConnectedThread");
            logger.putt("create connectedthread\n");
            InputStream tmpIn = null;
            OutputStream tmpOut = null;

            try {
                tmpIn = socket.getInputStream();
                tmpOut = socket.getOutputStream();
                this.socket=socket;
            } catch (IOException e) {
                Log.e(TAG, "temp sockets not created", e);
            }

            mmInStream = tmpIn;
            mmOutStream = tmpOut;
        }

        @Override
        public void run() {
            Log.i(TAG, "BEGIN mConnectedThread");
            logger.putt("connected thread run\n");
            // One 2048-byte buffer is reused for every read, so each chunk is copied into its own
            // array before posting; later reads then cannot overwrite data the Handler still
            // holds.
            byte[] buffer = new byte[2048];
            int bytes=0;
            // stopping is checked only between reads; a blocked read ends when cancel() closes the
            // stream and raises the IOException handled below.
            while(!stopping) {
                try {
                    // A result of 0 or -1 only logs no data, and the loop reads again.
                    bytes = mmInStream.read(buffer);
                    if (bytes > 0) {
                        logger.putt("Raw data (%d)\n",bytes);
                        logger.putHex(buffer,bytes);
                        byte[] buffercopy=new byte[bytes];
                        System.arraycopy(buffer,0,buffercopy,0,bytes);
                        // The message carries the byte count as arg1 and the copy under data, so a
                        // 5-byte read gives arg1 5 and a 5-byte array.
                        synchronized (BluetoothService.this) {
                            // 112: data read message
                            Message msg = Message.obtain(handler, 112, bytes, 0);
                            Bundle b = new Bundle();
                            b.putString("address", deviceAddress);
                            b.putByteArray("data", buffercopy);
                            msg.setData(b);
                            msg.sendToTarget();
                        }
                    }
                    else {
                        logger.putt("no data\n");
                    }
                } catch (IOException e) {
                    logger.putt("Connected thread exception: %s\n", e.getMessage());
                    // A user stop is recognised only when stopping is set and the exception text
                    // contains one of the two phrases; any other failure, including a stop with
                    // different text, is reported as a lost link.
                    if (stopping && (e.getMessage().contains("Operation Canceled") || e.getMessage().contains("bt socket closed"))) {
                        logger.putt("WARNING: connection interrupted by user!\n");
                        connectionInterrupted();
                    }
                    else {
                        logger.putt("WARNING: connection lost but not canceled!\n");
                        connectionLost();
                    }
                    break;
                }
            }
        }

        /**
         * write errors are logged and swallowed, so BluetoothService.write gives its caller no
         * failure signal.
         */
        public void write(byte[] buffer) {
            logger.putt("Send raw data (%d)\n",buffer.length);
            logger.putHex(buffer,-1);
            try {
                mmOutStream.write(buffer);
            } catch (IOException e) {
                Log.e(TAG, "Exception during write", e);
            }
        }

        /**
         * Closing the input stream unblocks the read in run(); the socket is closed last.
         */
        public void cancel() {
            logger.putt("connected thread. cancel\n");
            try {
                mmInStream.close();
                mmOutStream.close();
                logger.putt("streams closed closed.\n");
                socket.close();
            } catch (IOException e) {
                logger.putt("close. exception:%s\n",e.toString());
                Log.e(TAG, "close() of connect socket failed", e);
            }
        }
    }

    /**
     * Dials one device: the constructor picks a socket type, and run() connects it and hands it to
     * connected().
     */
    private class ConnectThread extends Thread {

        /**
         * Set by cancel() and by connect failures so run() does not call connected() after a
         * cancel.
         */
        boolean cancelled=true;
        private final BluetoothDevice btAddress;
        private BluetoothSocket socket;

        /**
         * Tries socket kinds in order and keeps the first non-null: an insecure RFCOMM socket via
         * reflection for names matching the listed substrings, then a regular reflective RFCOMM
         * socket, both with argument 1, then a service-record socket for SPP_UUID.
         */
        public ConnectThread(String bluetoothDevice) {
            logger.putt("BluetoothService.ConnectThread\n");
            BluetoothSocket tmp = null;
            btAddress = bluetoothAdapter.getRemoteDevice(bluetoothDevice);
            cancelled=false;

            String name = btAddress.getName();
            // Build.VERSION.SDK is the API level as a string; on an API-18 system it parses to 18,
            // which passes the > 8 check.
            int sdk = Integer.parseInt(Build.VERSION.SDK);

            // These device models are opened through an insecure RFCOMM socket when available
            if (name != null && (name.contains("KDC200") || name.contains("KDC300") || name.contains("idchamp")
                    || name.contains("idChamp-1128") || name.contains("-US-1128") || name.contains("Socket CHS") ||
                    name.contains("iRunt") || name.contains("Scanfob") || name.contains("OPN-3002i")) && sdk > 8 && !Build.MODEL.contentEquals("ME173X")) {

                try {
                    logger.putt("try to create insecure RFCOMM socket to device (%s) using reflection\n", btAddress.getAddress());
                    Method m = btAddress.getClass().getMethod("createInsecureRfcommSocket", new Class[]{int.class});
                    tmp = (BluetoothSocket) m.invoke(btAddress, 1);
                    logger.putt("insecure socket created\n");
                } catch (SecurityException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    logger.putt("insecure socket fail: %s\n", e.toString());
                }

            }

            // Devices with a null name, or a name containing the excluded substring, skip this
            // step and go straight to the service-record socket.
            if (tmp == null && name != null && !name.contains("1862U")) {
                try {
                    logger.putt("try to create RFCOMM socket to device (%s) using reflection\n", btAddress.getAddress());
                    Method m = btAddress.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
                    tmp = (BluetoothSocket) m.invoke(btAddress, 1);
                    logger.putt("socket created\n");
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (NoSuchMethodException e) {
                    e.printStackTrace();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                    logger.putt("socket fail: %s\n", e.toString());
                }
            }

            if (tmp == null) {

                logger.putt("Reflection failed\n");
                logger.putt("try to create RFCOMM socket to device (%s) using RDP\n", btAddress.getAddress());
                try {
                    tmp = btAddress.createRfcommSocketToServiceRecord(SPP_UUID);
                } catch (IOException e) {
                    e.printStackTrace();
                    logger.putt("ERROR createRfcommToServiceRecord: %s\n", e.toString());
                }
            }
            this.socket=tmp;
        }

        /**
         * socket.connect() blocks until the link is up or fails; discovery is cancelled first.
         */
        @Override
        public void run() {
            logger.putt("BluetoothService.ConnectThread.run\n");
            Log.i(TAG, "BEGIN mConnectThread");
            setName("ConnectThread");

            cancelled=false;
            bluetoothAdapter.cancelDiscovery();

            logger.putt("try to connect to socket\n");
            try {
                socket.connect();
                logger.putt("after connection\n");
            } catch (IOException e) {
                cancelled=true;
                logger.putt("couldn't connect to socket: %s\n", e.toString());
                // connectThread is still set here, so the stopThreads call inside connectionFailed
                // also closes this thread's socket before the close below.
                connectionFailed();
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "unable to close() socket during connection failure", e2);
                    logger.putt("couldn't close socket during connection fail: %s\n",e.toString());
                }
                // Automatic connections call start(), which only clears the reader and dialer
                // fields; it does not dial again.
                if (!manualConnection) {
                    logger.putt("This is not manual connection. Try to restart service\n");
                    BluetoothService.this.start();
                }
                return;
            }
            catch (Exception e) {
                cancelled=true;
                return;
            }

            // Cleared before connected() so neither it nor a later stop cancels this thread's
            // now-open socket.
            synchronized (BluetoothService.this) {
                connectThread = null;
            }

            if (!cancelled) {
                connected(socket, btAddress, false);
            }
        }

        /**
         * Sets cancelled before closing so run() does not hand over a socket; closing the socket
         * makes a blocked connect() throw.
         */
        public void cancel() {
            logger.putt("ConnectThread.cancel\n");
            try {
                cancelled=true;
                socket.close();
                logger.putt("socket closed\n");
            } catch (IOException e) {
                Log.e(TAG, "close() of connect socket failed", e);
                logger.putt("close socket exception: %s\n", e.toString());
            }
        }
    }

    /**
     * Accepts one incoming connection on a server socket registered as Server under SPP_UUID, then
     * closes the server socket so no further clients are accepted.
     */
    private class WaitConnectionThread extends Thread {
        private BluetoothServerSocket serverSocket;
        private BluetoothSocket clientSocket;

        public WaitConnectionThread() {
            logger.putt("WaitConnectionThread\n");
            bluetoothAdapter.cancelDiscovery();
            try {
                serverSocket = bluetoothAdapter.listenUsingRfcommWithServiceRecord("Server", SPP_UUID);
                logger.putt("server socket created\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void run() {
            logger.putt("WaitConnectionThread.run\n");
            // Posts Connecting with inSocket true a second time, now from this thread.
            setState(2,true);
            try {
                logger.putt("waiting for connection...\n");
                // Blocks until a client connects or cancel() closes the server socket; in the
                // second case accept throws and Fail is posted, so a stop() while listening is
                // followed by Fail after Disconnected.
                clientSocket = serverSocket.accept();
                logger.putt("socket accepted\n");
                // From here on, every message carries the peer's address instead of the
                // constructor's value.
                connectedDevice = clientSocket.getRemoteDevice();
                deviceAddress = connectedDevice.getAddress();
                connected(clientSocket, connectedDevice, true);
            } catch (IOException e) {
                logger.putt("connection failed: %s\n", e.toString());
                setState(1, true);
            }
            // Closed on both paths; after a successful accept only the client socket stays open,
            // owned by ConnectedThread.
            try {
                serverSocket.close();
                logger.putt("server socket closed\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Only closes the server socket; an accepted client socket is closed through
         * ConnectedThread.cancel.
         */
        public void cancel() {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
