/*
 * Connects to a built-in RFID reader obtained from ReaderManager2 and posts each tag it reads with
 * type code 3. initReader fetches the shared reader, attaches a listener and requests a
 * connection. The listener's Connected state sets bBuiltItReady, logs the reader's power and
 * timing values and stores the firmware version, while any other state clears the flag. Single
 * reads and continuous inventory start through the trigger methods and CModeCommand and end with
 * stopOperation. Tags come back only through the listener's read-tag callback, and power is only
 * cached, never sent to the reader.
 */
package com.garrobex.serialdevicemanager.builtinreaders;

import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import com.ellevio.lib.device.error.CommException;
import com.ellevio.lib.reader.Reader;
import com.ellevio.lib.reader.ReaderManager2;
import com.ellevio.lib.reader.event.ReaderListener;
import com.ellevio.lib.reader.rfid.params.PowerRange;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;
import com.ellevio.lib.reader.rfid.types.ReaderState;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;

public class XC1003Reader extends BuiltInReader {

    /**
     * Stays empty until the Connected state reads the firmware version; getFirmwareVersion returns
     * this string.
     */
    String version = "";
    protected void setWakeUp( boolean wakeUpFlag ){
        SdmHandler.gLogger.putt("XC1003Reader. setWakeUp not implemented\n");
    }
    protected void writeEPCTagData(byte[] oldTagID, byte[] newTagID ){
        SdmHandler.gLogger.putt("XC1003Reader. writeEPCTagData not implemented\n");
    }

    boolean isReaderPresent;
    ReaderListener pRfidReaderEventListener;
    /**
     * Static, so all instances share one reader, and releaseReaderResource does not reset it to
     * null.
     */
    public static Reader atRfidReader = null;

    XC1003Reader(Context contx){
        super(contx);
    }
    protected void initReader(){

        // getInstance is attempted only on a model whose name contains XC1003; an exception is
        // logged and leaves the field as it was.
        if ( Build.MODEL.contains("XC1003")){
            try {
                atRfidReader = ReaderManager2.getInstance();
            }catch(Exception e){
                SdmHandler.gLogger.putt("XC1003Reader init exception: %s\n", e.getMessage().toString());
            }
        }
        // Because the field is static, a reader left by an earlier instance also passes this
        // check.
        if ( atRfidReader != null ){
            boolean bResult;
            isReaderPresent = true;
            pRfidReaderEventListener = new MyRfidReaderEventListener();
            atRfidReader.addListener(pRfidReaderEventListener);

            // The connect result is only logged; readiness is signalled later through the
            // listener's Connected state, not by this return value.
            bResult = atRfidReader.connect();
            SdmHandler.gLogger.putt(" XC1003Reader  atRfidReader.connect() %b\n", bResult );
        }
        else{
            SdmHandler.gLogger.putt("XC1003Reader NULL\n");
            isReaderPresent = false;

        }
    }

    /**
     * Requests a single tag read without checking bBuiltItReady, unlike the continuous start
     * below; the returned ReaderError is only logged.
     */
    protected void startTriggerScan(){
        if ( atRfidReader != null) {
            ReaderError error = atRfidReader.readEpc6cTag();
            SdmHandler.gLogger.putt(" XC1003Reader startTriggerScan atRfidReader.readEpc6cTag() %s\n", error.toString() );
        }
        else{
            SdmHandler.gLogger.putt(" XC1003Reader startConstantTriggerScan atRfidReader is NULL\n");
        }
    }
    /**
     * Starts continuous inventory only after the listener has reported Connected; otherwise it
     * just logs.
     */
    protected void startConstantTriggerScan(){
        if ( atRfidReader != null && bBuiltItReady) {
            ReaderError error = atRfidReader.inventory6cTag();
            SdmHandler.gLogger.putt(" XC1003Reader doSendScanCommand atRfidReader.inventory6cTag() %s\n", error.toString() );
        }
        else{
            SdmHandler.gLogger.putt(" XC1003Reader startConstantTriggerScan atRfidReader is NULL, bBuiltItReady=%B\n",bBuiltItReady);
        }
    }
    protected void stopTriggerScan(){
        if ( atRfidReader != null ){
            ReaderError error = atRfidReader.stopOperation();
            SdmHandler.gLogger.putt(" XC1003Reader stopTriggerScan atRfidReader.stop %s\n", error.toString() );
        }
        else{
            SdmHandler.gLogger.putt(" XC1003Reader stopTriggerScan atRfidReader is NULL\n"	);
        }
    }
    /**
     * Returns the value cached by setPower, or the base class default; the reader's own level is
     * never queried here.
     */
    protected int	getPower(){

        SdmHandler.gLogger.putt(" XC1003Reader  getPower NOT IMPLEMENTED FOR THIS SCANNER\n");
        return power;
    }
    protected void	setPower( int val ){
        power = val;
        SdmHandler.gLogger.putt(" XC1003Reader  setPower NOT IMPLEMENTED FOR THIS SCANNER\n");
    }
    protected boolean isReaderPresent(){ return isReaderPresent; }
    protected int getType(){ return 3; }
    protected boolean setRegion( String regionStr ){ return false;}
    protected String getRegion(){ return null;}
    protected String getTemperature(){ return null;}
    protected String getFirmwareVersion(){ return version; }
    protected int getTriggerScanKeyCode(){ return triggerScanKeyCode; }
    protected void setTriggerScanKeyCode( int keyCode ){triggerScanKeyCode = keyCode;}
    /**
     * Only logs; continuous reading is switched through CModeCommand.
     */
    protected void setConstantRead( boolean flag ){
        SdmHandler.gLogger.putt("XC1003Reader setConstantRead: %B\n", flag );
    }
    /**
     * true starts continuous inventory, which is skipped if the reader is not ready; false stops
     * whatever operation is running.
     */
    protected void CModeCommand(boolean flag)  {
        SdmHandler.gLogger.putt("XC1003Reader [bBuiltItReady:%B] CModeCommand: %B\n", bBuiltItReady,flag );
        if ( flag ){
            startConstantTriggerScan();
        }
        else{
            stopTriggerScan();
        }
    }
    /**
     * Removes the listener before disconnecting, then releases the manager; does nothing if no
     * reader was ever obtained.
     */
    protected void releaseReaderResource(){
        if ( atRfidReader != null ){
            atRfidReader.removeListener(pRfidReaderEventListener);
            atRfidReader.disconnect();
            ReaderManager2.release();
        }
    }

    class MyRfidReaderEventListener implements ReaderListener{

        /*
         * The event method which called when a reader state changed.
         */
        @Override
        public void onReaderStateChanged(Reader reader,ReaderState state) {

            int intState = state.getCode();

            SdmHandler.gLogger.putt("XC1003Reader EVENT. onReaderStateChanged(state:%d)\n",intState );
            // Only Connected sets readiness; every other state clears it, so continuous scans are
            // refused until the reader reports Connected again.
            switch(state)
            {
                case Connected:
                    bBuiltItReady = true;
                    PowerRange pr;
                    // Each query has its own try, so one CommException does not skip the others;
                    // the range, level and operation time are only logged.
                    try {
                        pr = reader.getPowerRange();
                        SdmHandler.gLogger.putt("XC1003Reader - [Power Range : %d, %d]\n", pr.getMin(), pr.getMax());
                    } catch (CommException ex){
                        SdmHandler.gLogger.putt("XC1003Reader.Failed to get power range: %s\n", ex.getMessage().toString());
                    }

                    try {
                        int nPower = reader.getPowerLevel();
                        SdmHandler.gLogger.putt("XC1003Reader - [Power Level : %d]\n", nPower);

                    } catch (CommException ex){
                        SdmHandler.gLogger.putt("XC1003Reader.Failed to get power level: %s\n",ex.getMessage().toString());
                    }

                    try {
                        int nOperationTime = reader.getOperationTime();
                        SdmHandler.gLogger.putt("XC1003Reader - [Operation Time : %d]\n", nOperationTime);
                    } catch (CommException ex){
                        SdmHandler.gLogger.putt("XC1003Reader.Failed to get operation time: %s\n", ex.getMessage().toString());
                    }

                    // On success the version is stored for getFirmwareVersion and shown in a short
                    // toast; failing to read it disconnects the reader.
                    try {
                        version = reader.getFirmwareVersion();
                        SdmHandler.gLogger.putt("XC1003Reader onReaderStateChanged(Connected) firmware version (%s)\n)", version);
                        Toast.makeText(context, "XC1003Reader. FW: " + version, Toast.LENGTH_SHORT).show();
                    }catch(CommException ex)
                    {
                        SdmHandler.gLogger.putt("XC1003Reader ERROR - Failed to get firmware version\n");
                        reader.disconnect();
                    }
                    break;
                default:
                    bBuiltItReady = false;
            }

            SdmHandler.gLogger.putt("XC1003Reader bBuiltItReady:%B\n",bBuiltItReady);
        }

        /*
         * The event method which called when a reader action changed.
         */
        @Override
        public void onReaderActionChanged(Reader reader,ReaderAction action) {

            SdmHandler.gLogger.putt("XC1003Reader EVENT. onReaderActionchanged(%s)\n",action);
        }

        /*
         * The event method which called when a reader has read tags.
         */
        @Override
        public void onReaderReadTag(Reader reader, String tagString, float firstValue, float secondValue) {

            SdmHandler.gLogger.putt("XC1003Reader EVENT. onReaderReadTag [%s]\n",tagString);
            // A null tag string is logged and not posted.
            if (tagString != null )
            {
                postScanData( 3, tagString );
            }
            else{
                SdmHandler.gLogger.putt("Invengo XC-1003 EVENT. onReaderReadTag tag= NULL\n");
            }
        }

        /*
         * The event method which called with the result of a reader action.
         */
        @Override
        public void onReaderResult(Reader reader, ReaderError result,ReaderAction action, String resultData, String resultInfo, float firstValue, float secondValue) {

            // Action results are only logged; tag data is posted only from onReaderReadTag.
            SdmHandler.gLogger.putt("Invengo XC-1003 EVENT. onReaderResult(%s, %s, [%s], [%s]\n",result,action,resultData,resultInfo);
        }
    }
}
