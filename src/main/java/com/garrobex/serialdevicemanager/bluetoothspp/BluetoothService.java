/*
 * Runs as an Android service that keeps a registry of serial scanners keyed by address and links
 * each one over Bluetooth (ChatService) or USB (SioUSB). Client commands arrive through
 * IncomingProc, and link events arrive through mHandler. Both look up the device in ListDevices
 * and then either open or close its link or pass the command to the device's ScannerHandler. When
 * a link reports state 3, processConnected creates a ScannerHandler and a parse thread, and
 * incoming bytes then flow to that thread. Results come back through ScannerLibCallbacks or the
 * packet listener, and sendDataToClients forwards them to the BtServiceCmdHandlerInterface.
 * SetContext and SetDeviceHandlerInterface must be called before events arrive, or results are
 * dropped and context-dependent calls receive null.
 */
package com.garrobex.serialdevicemanager.bluetoothspp;

import android.annotation.TargetApi;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.garrobex.bluetooth.ChatService;
import com.garrobex.contactless.RS4ContactlessConfig;
import com.garrobex.loggerlib.LoggerSinglton;
import com.garrobex.scanners.ByteArrayBuffer;
import com.garrobex.scanners.ScannerCallbacks;
import com.garrobex.scanners.ScannerHandler;
import com.garrobex.scanners.ScannerParams;
import com.garrobex.serialdevicemanager.devicemanager.ConstantsSdm;
import com.garrobex.serialdevicemanager.devicemanager.SdmHandler;
import com.garrobex.serialdevicemanager.devicemanager.SioDevice;
import com.garrobex.serialdevicemanager.utilssio.SearchableList;
import com.garrobex.siousblib.SioUSB;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Implements the parse thread's packet listener through sendDataToClients(ByteArrayBuffer,
 * String), so each started parse thread can post packets back through this service.
 */
public class BluetoothService extends Service implements ParseThread.IPacketListener {
	
    /**
     * Filled lazily by startService from onCreate and set back to null in releaseResources.
     * WaitConnectionStatus and processConnected use it to resolve a remote device's name from its
     * address.
     */
    private BluetoothAdapter m_BtAdapter = null;	
	/**
	 * Registry of every known device, queried with get(address), which returns null for an unknown
	 * address. The special key "wait_connection" holds the listening placeholder that
	 * WaitConnection creates. Entries are added on connect requests and removed only by
	 * processNone or releaseResources.
	 */
	SearchableList<BtDevice> ListDevices = new SearchableList<>();
	
	/**
	 * Stays null until SetContext is called. It is handed to every ScannerHandler, to SioUSB and
	 * to LocalBroadcastManager, so it must be set before any USB connect or scanner creation.
	 */
	Context mContext;
	
	/**
	 * One callback object is shared by every ScannerHandler built in processConnected, so all
	 * scanners report through the same ScannerLibCallbacks.SendMessage switch.
	 */
	ScannerLibCallbacks scannerCallbacks = new ScannerLibCallbacks();
	
	/**
	 * Returned unchanged from every onBind call, so all bound clients reach the same service
	 * instance through getService.
	 */
	BTServiceBinder binder = new BTServiceBinder();
	/**
	 * Sole destination for outgoing messages. While it is null, sendDataToClients builds the
	 * message and then drops it.
	 */
	BtServiceCmdHandlerInterface mDHInterface;

	public void SetDeviceHandlerInterface(BtServiceCmdHandlerInterface mDHInterface) {
		this.mDHInterface = mDHInterface;
	}

	public void SetContext(Context Ctx) {
		mContext = Ctx;
	}
		
	/**
	 * Local binder whose getService is package-private, so only callers in this package can reach
	 * the service object after binding.
	 */
	public class BTServiceBinder extends Binder {
		BluetoothService getService() {
			return BluetoothService.this;
		}		
	}

	/**
	 * Receives events from the link objects, because mHandler is passed to every ChatService and
	 * to SioUSB. It handles registration, raw received data and connection status. All other codes
	 * go to the base Handler.
	 */
	class IncomingHandler extends Handler {
		 
        @Override
        @TargetApi(12)
        public void handleMessage(Message msg) {
        	int iConnect;
        	// Defaults to an empty string so that the length check in the status branch works even
        	// when the message carries no bundle.
        	String strDeviceAddress = "";
        	boolean bWaitConn = false;
        	Bundle data = msg.getData();
        	if(data!=null) {
                strDeviceAddress = data.getString("address", "");
                bWaitConn = data.getBoolean("wait_connection", false);
        	}
                
            switch (msg.what) {
            // Registration is acknowledged by echoing code 100 to the clients with an empty
            // address and both arguments set to -1.
            case 100: // MSG_REGISTER_CLIENT
            	SdmHandler.gLogger.putt("BluetoothService.IncomingHandler.handleMessage: MSG_REGISTER_CLIENT\n");
            	sendDataToClients(100, "", -1, -1, null, null);
            	break;
            	
            case 101: // MSG_UNREGISTER_CLIENT
            	SdmHandler.gLogger.putt("BluetoothService.handleMessage: MSG_UNREGISTER_CLIENT\n");
             	break;
    
            // The array may be larger than the payload: msg.arg1 is the valid byte count. For
            // example, with arg1 = 5 and a 1024-byte array, only the first 5 bytes are copied into
            // the new buffer and passed to processData.
            case 112: // received data
            	if(data!=null) {
            		byte[] btDataBuffer = data.getByteArray("data");
                
            		if(strDeviceAddress != null) {
            			ByteArrayBuffer oByteArray = new ByteArrayBuffer(0);
            			oByteArray.append(btDataBuffer, 0, msg.arg1);
            			processData(strDeviceAddress,oByteArray);
            		}  
            	}
                break;   
                
            // The wait_connection flag marks status from the listening placeholder, which
            // WaitConnectionStatus handles so the entry can take the real remote name and address.
            // Otherwise a non-empty address is required, and the device state is updated before
            // code 113 is relayed to clients.
            case 113: // MSG_CONNECTION_STATUS
            	iConnect = msg.arg1;
            	if(bWaitConn) {
            		SdmHandler.gLogger.putt("BluetoothService.IncomingHandler.MSG_CONNECTION_STATUS.bWaitConn. Address=%s\n", strDeviceAddress);
            		WaitConnectionStatus(iConnect, strDeviceAddress);
            	}
            	else if(strDeviceAddress.length() > 0) {
            		SdmHandler.gLogger.putt("BluetoothService.IncomingHandler.MSG_CONNECTION_STATUS [%s] State=%s\n",strDeviceAddress, ChatService.getStateName(iConnect));
            		processConnectionStatus(iConnect, strDeviceAddress);
            		sendDataToClients(113, strDeviceAddress, iConnect, 0, null, null);
            	}
            	break;
            	
                
            default:
                super.handleMessage(msg);
            }
        }
	}
	
    /**
     * Command entry point for clients. It runs synchronously on the calling thread. Most commands
     * look up the device by address and call its ScannerHandler. They do nothing when the address
     * is unknown or when no scanner exists yet, because a scanner is only created once the link
     * reaches state 3.
     */
    @TargetApi(12)
    public void IncomingProc(Message msg) {
    	int iConnect;
    	String strDeviceAddress = "";
    	Bundle data = msg.getData();
    	if(data!=null)
    		strDeviceAddress = data.getString("address", "");
    	
    	switch (msg.what) {
    	
        case 100: // MSG_REGISTER_CLIENT
        	SdmHandler.gLogger.putt("BluetoothService.IncomingProc.MSG_REGISTER_CLIENT\n");
        	break;

        case 101: // MSG_UNREGISTER_CLIENT
        	SdmHandler.gLogger.putt("BluetoothService.IncomingProc.MSG_UNREGISTER_CLIENT\n");
        	break;

        // A positive arg1 means connect, and zero or a negative value means disconnect. The device
        // type defaults to 1 when absent.
        case 102: { // MSG_CONNECT_DISCONNECT
        	iConnect = msg.arg1;
        	int iDeviceType = data.getInt("device_type", 1);
        	SdmHandler.gLogger.putt("BluetoothService:MSG_CONNECT_DISCONNECT Address:%s  iConnect=%d  deive_type=%d\n",
        			strDeviceAddress, iConnect, iDeviceType);
        	BtDevice oBtDevice;
        	if(iConnect > 0) {
        		// A new entry is created only for an unseen address. A repeated connect for a
        		// known address reuses the existing entry and only changes its type, keeping its
        		// name and scanner.
        		if(ListDevices.get(strDeviceAddress) == null) {
        			SdmHandler.gLogger.putt("BluetoothService: Create BtDevice\n");
        			oBtDevice = new BtDevice(strDeviceAddress, data.getString("name"), data.getString("ble_name"), iDeviceType);
        			ListDevices.add(oBtDevice);
        		}
        		else {
        			SdmHandler.gLogger.putt("BluetoothService: Try to reuse BtDevice\n");
        			oBtDevice = ListDevices.get(strDeviceAddress);
        			oBtDevice.setDeviceType(iDeviceType);
        		}
        		// Type 1 opens a Bluetooth link and type 4 opens a USB link. Any other type is
        		// registered but no link is opened here.
        		if(oBtDevice != null && oBtDevice.getDeviceType() == 1) {
        			connectTo(oBtDevice.getAddress());
        		}
        		else if(oBtDevice != null && oBtDevice.getDeviceType() == 4) {
        			connectToUSBDevice(oBtDevice.getAddress());
        		}
        	}
        	else {
        		// On disconnect the entry stays in the list. It is removed later by processNone,
        		// when the link reports state 0 or 4.
        		oBtDevice = ListDevices.get(strDeviceAddress);
        		if(oBtDevice != null) {
        			ScannerHandler scanner = oBtDevice.getScanner();
        			if(scanner != null) {
        				// The scanner is told to start disconnecting before the underlying link is
        				// stopped, so it can act while the link is still open.
        				scanner.startDisconnect();
        			}
        			if(oBtDevice.getDeviceType() == 1) {
        				disconnectFrom(oBtDevice.getAddress());
        			}
        			if(oBtDevice.getDeviceType() == 4) {
        				disconnectFromUSB(oBtDevice.getAddress());
        			}
        		}
        	}
        	break;
        }
   
        // The BLE name is updated on the registry entry and, if one exists, on the live scanner,
        // so a later scanner rebuild also uses the new name.
        case 144: // MSG_SET_NAME_FOR_BLE_DEVICE
        	SdmHandler.gLogger.putt("BluetoothService:MSG_SET_NAME_FOR_BLE_DEVICE\n");
        	if(data != null) {
        		String strBleName = data.getString("ble_name");
        		SdmHandler.gLogger.putt("BluetoothService:MSG_SET_NAME_FOR_BLE_DEVICE Address:%s ble_name=%s\n",strDeviceAddress,strBleName);
        		BtDevice oBtDevice = ListDevices.get(strDeviceAddress);
        		if(oBtDevice != null) {
        			oBtDevice.setBleName(strBleName);
        			ScannerHandler scanner = oBtDevice.getScanner(); 
        			if(scanner != null) {
        				scanner.setBleName(strBleName);
        			}
        		}
        	}
        	break;
        	
        // Uses a delay of 0, so sendTo writes the whole buffer in one call rather than byte by
        // byte.
        case 103: // MSG_SEND_DATA
        	SdmHandler.gLogger.putt("BluetoothService.MSG_SEND_DATA\n");
        	BtDevice oBtDevice = ListDevices.get(strDeviceAddress);
        	if(oBtDevice != null) {
        		byte[] btDataBuffer = data.getByteArray("data");
        		sendTo(strDeviceAddress, 0, btDataBuffer);
        	}
        	break;

        case 114: // MSG_START_BATCH
        	SdmHandler.gLogger.putt("BluetoothService:MSG_START_BATCH Address:%s\n",strDeviceAddress);
        	oBtDevice = ListDevices.get(strDeviceAddress);
        	if(oBtDevice != null) {
        		ScannerHandler scanner = oBtDevice.getScanner(); 
        		if(scanner != null) {
        			scanner.startBatch();
        		}
        	}
        	break;
        	
        // Builds only the search-related part of ScannerParams. A missing boolean key reads as
        // false and a missing string key reads as null, so the scanner receives those values
        // as-is.
        case 104: // MSG_RFID_START_SEARCHTAGS
        	if(data != null) {
        		ScannerParams params = new ScannerParams();
        		params.rfid_constant_read = data.getBoolean("rfid_constant_read");
        		params.tag_type = data.getString("tag_type");
        		params.epc_posting_format = data.getString("epc_posting_format");
        		params.tid_posting_format = data.getString("tid_posting_format");
        		params.utidu_posting_format = data.getString("utidu_posting_format");
        		params.userdata_posting_format = data.getString("userdata_posting_format");
        		params.rfid_delimiter = data.getString("rfid_delimiter");
        		
        		SdmHandler.gLogger.putt("BluetoothService.setTidPostingFormat: %s\n",params.tid_posting_format);
        		SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_START_SEARCHTAGS Address:%s\n" +
					"bConstantRead=%B "+
					"strTAG=%s "+
					"strEpcPostingFormat=%s "+
					"strTidPostingFormat=%s "+
					"strUTidUPostingFormat=%s "+
					"strUserDataPostingFormat=%s "+
					"strDelimiter=%s"+
					"\n",
					strDeviceAddress,
					params.rfid_constant_read,
					params.tag_type,
					params.epc_posting_format,
					params.tid_posting_format,
					params.utidu_posting_format,
					params.userdata_posting_format,
					params.rfid_delimiter
				);
        
        		oBtDevice = ListDevices.get(strDeviceAddress);
        		if(oBtDevice != null) {
        			ScannerHandler scanner = oBtDevice.getScanner(); 
        			if(scanner != null) {
        				scanner.StartRfidSearchTag(params);
        			}
        		}
        	}
        	break;
        
        case 105: // MSG_RFID_STOP_SEARCHTAGS
        	SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS\n");
        	SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS Address:%s\n",strDeviceAddress);
        	oBtDevice = ListDevices.get(strDeviceAddress);
        	if(oBtDevice != null) {
        		ScannerHandler scanner = oBtDevice.getScanner(); 
        		if(scanner != null) {
        			scanner.sendStopSearchTags();
        		}
        	}
        	break;
        	
        // The config travels as a Serializable. The command is skipped when it is missing or the
        // device has no scanner.
        case 164: // MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_WRITING
        	SdmHandler.gLogger.putt("BluetoothService:MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_WRITING\n");
        	if(data != null) {
	        	RS4ContactlessConfig config = (RS4ContactlessConfig)data.getSerializable("rs4_contactless_config");
	         	BtDevice oBtDeviceR = ListDevices.get(strDeviceAddress);
	        	if(oBtDeviceR != null && config != null) {
	        		ScannerHandler scanner = oBtDeviceR.getScanner();
	        		if(scanner != null) {
	        			scanner.setupRS4ContactlessConfig(config);
	        		}
	        	}
         	}
        	break;
        	
        case 165: // MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_READING
        	SdmHandler.gLogger.putt("BluetoothService:MESSAGE_RS4_CONTACTLESS_CONFIG_FOR_READING\n");
        	if(data != null) {
	        	BtDevice oBtDeviceR = ListDevices.get(strDeviceAddress);
	        	if(oBtDeviceR != null) {
	        		ScannerHandler scanner = oBtDeviceR.getScanner();
	        		if(scanner != null) {
	        			scanner.startRS4ContactlessConfigReading();
	        		}
	        	}
         	}
        	break;        	
        	
        // The two response codes are only logged here. No further action is taken.
        case 106: // MSG_RFID_START_SEARCHTAGS_RESP
          	SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_START_SEARCHTAGS_RESP Address:%s\n",strDeviceAddress);
        	break;
        	
        case 107: // MSG_RFID_STOP_SEARCHTAGS_RESP
           	SdmHandler.gLogger.putt("BluetoothService:MSG_RFID_STOP_SEARCHTAGS_RESP\n");
         	break;      	
        	
        // The show_batt flag reads false when absent, so a message without it turns the battery
        // display off.
        case 108: // MSG_SET_SHOW_BATTERY
        	SdmHandler.gLogger.putt("BluetoothService.MSG_SET_SHOW_BATTERY\n");
        	if(data != null) {
        		SdmHandler.gLogger.putt("BluetoothService:MSG_SET_SHOW_BATTERY Address:%s\n",strDeviceAddress);
            	oBtDevice = ListDevices.get(strDeviceAddress);
            	if(oBtDevice != null) {
                	boolean bShowBatt = data.getBoolean("show_batt");
                	ScannerHandler scanner = oBtDevice.getScanner();
                	if(scanner != null) {
                		scanner.setShowBatt(bShowBatt);
             	}
         	}
        	}
        	break;

        case 126: // MSG_WRITE_EPC
        	SdmHandler.gLogger.putt("BluetoothService.MSG_WRITE_EPC\n");
        	if(data != null) {
        		String strNewTag = data.getString("tag");
        		SdmHandler.gLogger.putt("BluetoothService:MSG_WRITE_EPC Address:%s strNewTag=%s\n",strDeviceAddress,strNewTag);
            	oBtDevice = ListDevices.get(strDeviceAddress);
            	if(oBtDevice != null) {
            		ScannerHandler scanner = oBtDevice.getScanner();
            		if(scanner != null) {
            			scanner.writeEPC(strNewTag);
            		}
            	}
        	}
           	break;
        	
          case 124: // MESSAGE_SETTIME
            SdmHandler.gLogger.putt("BluetoothService:MESSAGE_SETTIME Address:%s\n",strDeviceAddress);
            oBtDevice = ListDevices.get(strDeviceAddress);
            if(oBtDevice != null) {
                ScannerHandler scanner = oBtDevice.getScanner();
                if(scanner != null) {
                    scanner.setCurrentTime();
                }
            }
          	break;

          // A start_stop value of true opens a listening placeholder and false tears it down. A
          // message without a bundle counts as stop.
          case 133: // MSG_WAIT_CONNECTION
          	boolean bStart = false;
          
          	if(data!=null) {
          		bStart = data.getBoolean("start_stop", false);
          	}
        	SdmHandler.gLogger.putt("BluetoothService:MSG_WAIT_CONNECTION. Start:%B\n", bStart);
        	WaitConnection(bStart);
          	break;

          case 122: // MSG_SCAN
            SdmHandler.gLogger.putt("BluetoothService:MSG_SCAN Address:%s\n",strDeviceAddress);
            oBtDevice = ListDevices.get(strDeviceAddress);
            if(oBtDevice != null) { 
                ScannerHandler scannerHandler = oBtDevice.getScanner();
                if(scannerHandler!=null) {
                    scannerHandler.issueBeam();
                }
            }     
            break;
      
         case 128: // MSG_WRITE_USERDATA
        	 SdmHandler.gLogger.putt("MSG_WRITE_USERDATA\n");
         if (data != null) {
        	 String strUserData;
        	 String strTag = data.getString("tag");
        	 strUserData = data.getString("user_data");
        	 int iOffset = data.getInt("offset");
        	 SdmHandler.gLogger.putt("BluetoothService:MSG_WRITE_USERDATA Address:%s Tag=%s UD=%s Offset=%d\n",strDeviceAddress, strTag, strUserData,iOffset);
        	 oBtDevice = ListDevices.get(strDeviceAddress);
             if(oBtDevice != null) {
          		ScannerHandler scannerHandler = oBtDevice.getScanner();
        		if(scannerHandler!=null) {
        			scannerHandler.writeUserData(strTag, strUserData, iOffset);
        		}
        	 }
        	}
        break;
        
            case 148: // MSG_READ_USERDATA
            	SdmHandler.gLogger.putt("MSG_READ_USERDATA\n");
            if (data != null) {
            	 int iOffset = data.getInt("offset");
            	 int iLength = data.getInt("length");
            	 String strTag = data.getString("tag");
                	
            	 SdmHandler.gLogger.putt("BluetoothService:MSG_READ_USERDATA Address:%s Tag=%s length=%s offset=%d\n",strDeviceAddress, strTag, iLength,iOffset);
            	 oBtDevice = ListDevices.get(strDeviceAddress);
                 if(oBtDevice!=null) {
                	 ScannerHandler scannerHandler = oBtDevice.getScanner();
                	 if(scannerHandler!=null) {
                		 scannerHandler.readUserData(iOffset,iLength,strTag);
            		}
            	}
            }
            break;

            case 149: // MESSAGE_LOCK_TAG
            	SdmHandler.gLogger.putt("MESSAGE_LOCK_TAG\n");
            if (data != null) {
            	 String payload = data.getString("payload");
            	 SdmHandler.gLogger.putt("BluetoothService:MESSAGE_LOCK_TAG Address:%s payload=%s\n",strDeviceAddress, payload);
            	 oBtDevice = ListDevices.get(strDeviceAddress);
                 if(oBtDevice!=null) {
                	 ScannerHandler scannerHandler = oBtDevice.getScanner();
        			 if(scannerHandler!=null) {
        			 	scannerHandler.lockTag(payload);
        			 }
        		 }
            }
            break;

        case 151: // MESSAGE_WRITE_NDEF
            SdmHandler.gLogger.putt("MESSAGE_WRITE_NDEF\n");
            if (data != null) {
           	 byte[] bNDEFByte = data.getByteArray("ndef_data");
           	 String strId = data.getString("id");
           	 int iOffset = data.getInt("offset");
           	 SdmHandler.gLogger.putt("BluetoothService:MESSAGE_WRITE_NDEF Address:%s data=%s strId=%s iOffset=%d\n",
           			 strDeviceAddress, Arrays.toString(bNDEFByte),strId,iOffset);

           	oBtDevice = ListDevices.get(strDeviceAddress);
            if(oBtDevice!=null) {
           	 	ScannerHandler scannerHandler = oBtDevice.getScanner();
                if(scannerHandler!=null) {
                	scannerHandler.writeNDEFMessage(strId,bNDEFByte,iOffset);
                }
           	}
        }
        break;

        case 202: // MESSAGE_WRITE_NDEF_WITH_READ_CHECK
            SdmHandler.gLogger.putt("MESSAGE_WRITE_NDEF_WITH_READ_CHECK\n");
            if (data != null) {
           	 byte[] bNDEFByte = data.getByteArray("ndef_data");
           	 String strId = data.getString("id");
           	 int iOffset = data.getInt("offset");
           	 SdmHandler.gLogger.putt("BluetoothService:MESSAGE_WRITE_NDEF_WITH_READ_CHECK Address:%s data=%s strId=%s iOffset=%d\n",
           			 strDeviceAddress, Arrays.toString(bNDEFByte),strId,iOffset);

           	oBtDevice = ListDevices.get(strDeviceAddress);
            if(oBtDevice!=null) {
           	 	ScannerHandler scannerHandler = oBtDevice.getScanner();
                if(scannerHandler!=null) {
                	scannerHandler.writeNDEFMessageWithReadCheck(strId,bNDEFByte,iOffset);
                }
           	}
        }
        break;

        case 157: // MESSAGE_TIMEOUT_WRITE_EPC
        	SdmHandler.gLogger.putt("BluetoothService:MESSAGE_TIMEOUT_WRITE_EPC Address:%s \n",strDeviceAddress);
        	oBtDevice = ListDevices.get(strDeviceAddress);
            if(oBtDevice!=null) {
                ScannerHandler scannerHandler = oBtDevice.getScanner();
                if(scannerHandler!=null) {
                	scannerHandler.TimeoutWriteEPC();
                }
            } 
        	break;
	 
        case 152: // MESSAGE_SET_RAW_MODE
        	boolean bRawMode;
            SdmHandler.gLogger.putt("MESSAGE_SET_RAW_MODE\n");
            if (data != null) {
            	bRawMode = data.getBoolean("rawmode");
            	SdmHandler.gLogger.putt("BluetoothService:MESSAGE_SET_RAW_MODE Address:%s RawMode=%B\n",strDeviceAddress,bRawMode);
            	oBtDevice = ListDevices.get(strDeviceAddress);
 			if(oBtDevice!=null) {
 				ScannerHandler scannerHandler = oBtDevice.getScanner();
 				if(scannerHandler!=null) {
 					scannerHandler.setRawMode(bRawMode);
 				}
 			}
            }
            break;

          // arg2 == 1 turns constant read on and any other value turns it off. User-data posting
          // is switched to "OFF" before constant read is set. The beep flag defaults to false.
          case 145: // MESSAGE_SET_CONSTANT_READ
			boolean bBeep_rfid;
			SdmHandler.gLogger.putt("BluetoothService:MESSAGE_SET_CONSTANT_READ\n");
			if (data != null) {
				bBeep_rfid = data.getBoolean("beep", false);
				SdmHandler.gLogger
						.putt("MESSAGE_SET_CONSTANT_READ. Address:%s bBeep_rfid=%B\n",
								strDeviceAddress, bBeep_rfid);

				oBtDevice = ListDevices.get(strDeviceAddress);
				{
					if (oBtDevice != null) {
						ScannerHandler scannerHandler = oBtDevice.getScanner();
						if (scannerHandler != null) {
							scannerHandler.setUserDataPostingFormat("OFF");
							scannerHandler.setConstantRead((msg.arg2 == 1) ? true: false,bBeep_rfid,true);
						}
					}
				}
			}
			break;

        // Both values read 0 when their keys are absent. They are passed unchanged to the
        // scanner's RTS control.
        case 182: // MESSAGE_SET_RTS_LINE
        	SdmHandler.gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_RTS_LINE\n");
        	if (data != null) {
           	 	int iCmd = data.getInt("cmd");
        		int iMS = data.getInt("ms");
            	SdmHandler.gLogger.putt("BluetoothService:MESSAGE_MESSAGE_SET_RTS_LINE Address:%s cmd=%d mime ms=%d\n",strDeviceAddress, iCmd, iMS);
        		oBtDevice = ListDevices.get(strDeviceAddress);
                if(oBtDevice!=null) {
                	ScannerHandler scannerHandler = oBtDevice.getScanner();
                	if(scannerHandler!=null) {
                		scannerHandler.setRTSline(iCmd,iMS);
                	}
                }
        	}
        	break;
        	
        // Builds the complete scanner configuration from the bundle. Missing ints read as 0,
        // except auto_off_time, which falls back to 5*60. StartConfig runs only if the device
        // already has a scanner.
        case 120: // MSG_RFID_SET_SETTINGS
        	SdmHandler.gLogger.putt("BluetoothService.MSG_RFID_SET_SETTINGS\n");
        	if(data != null) {
        		ScannerParams params = new ScannerParams();
        		params.rfid_constant_read = data.getBoolean("rfid_constant_read");
        		params.rfid_rssi_post = data.getBoolean("rfid_rssi_post");
        		params.show_batt = data.getBoolean("show_batt");
        		params.rfid_scanning_time = data.getInt("rfid_scanning_time");
        		params.rfid_interval_time = data.getInt("rfid_interval_time");
        		params.rfid_reader_power = data.getInt("rfid_reader_power");
        		params.rfid_scanfob_nfc_mode = data.getString("rfid_scanfob_nfc_mode"); 
        		params.epc_posting_format = data.getString("epc_posting_format");
        		params.byteOrderPost = data.getString("byte_order_post");
        		params.tid_posting_format = data.getString("tid_posting_format");
        		params.utidu_posting_format = data.getString("utidu_posting_format");
        		params.userdata_posting_format = data.getString("userdata_posting_format");
        		params.userdata_size = data.getString("userdata_size");
        		params.tag_type = data.getString("tag_type");
        		params.rfid_delimiter = data.getString("rfid_delimiter");
        		params.iStartByte = data.getInt("start_byte");
        		params.iActionByte = data.getInt("action_byte");
        		params.bBeep = data.getBoolean("beep");
        		params.batch_mode = data.getBoolean("batch_mode");
        		params.autoclear_batch = data.getBoolean("autoclear_batch");
        		params.setup_time = data.getBoolean("setup_time");
        		params.bRawMode = data.getBoolean("raw_mode");
        		params.packet_by_timer = data.getInt("packet_by_timer");
        		params.RS4BLEMode = data.getBoolean("rs4_ble_mode");
        		params.auto_off_time = data.getInt("auto_off_time",5*60); //300
        		params.RS4PACSCredentialFormat = data.getString("rs4_pacs_credential_format");
         		
               	SdmHandler.gLogger.putt("\nBluetoothService:MSG_RFID_SET_SETTINGS Address:%s\n" +
						"rfid_constant_read=%B\n" +
						"beep=%B\n" +
						"rfid_rssi_post=%B\n" +
						"show_batt=%B\n" +
						"rfid_scanning_time=%d\n" +
						"rfid_interval_time=%d\n" +
						"rfid_reader_power=%d\n" +
						"rfid_scanfob_nfc_mode=%s\n" +
						"epc_posting_format=%s\n" +
						"tid_posting_format=%s\n" +
						"utidu_posting_format=%s\n" +
						"strUserDataPostingFormast=%s\n" +
						"userdata_size=%s\n" +
					 	"tag_type=%s\n" +
						"rfid_delimiter=%s\n" +
						"start_byte=%d\n" +
						"action_byte=%d\n" +
						"batch_mode=%B\n" +
						"autoclear_batch=%B\n" +
						"setup_time=%B\n" +
						"packet_by_timer=%B\n" +
						"rs4_BLE_Mode=%B\n" +
						"auto_off_time=%d\n" +
						"RS4PACSCredentialFormat=%s\n" +
						"byte_order_post = %s\n",				
						strDeviceAddress,
						params.rfid_constant_read,
						params.bBeep,
						params.rfid_rssi_post,
						params.show_batt,
						params.rfid_scanning_time,
						params.rfid_interval_time,
						params.rfid_reader_power,
						params.rfid_scanfob_nfc_mode,
						params.epc_posting_format,
						params.tid_posting_format,
						params.utidu_posting_format,
						params.userdata_posting_format,
						params.userdata_size,
						params.tag_type,
						params.rfid_delimiter,
						params.iStartByte,
						params.iActionByte,
						params.batch_mode,
						params.autoclear_batch,
						params.setup_time,
						params.packet_by_timer,
						params.RS4BLEMode,
						params.auto_off_time,
						params.RS4PACSCredentialFormat,
						params.byteOrderPost
 						);
        		oBtDevice = ListDevices.get(strDeviceAddress);
        		if(oBtDevice != null) {
        			ScannerHandler scanner = oBtDevice.getScanner(); 
        			if(scanner != null) {
        				scanner.StartConfig(params);
        			}
        		}
        	}
        	break;
        	
        // Same status handling as in IncomingHandler, but without the wait-connection branch, so
        // status for the listening placeholder is not rekeyed when it arrives this way.
        case 113: // MSG_CONNECTION_STATUS
            iConnect = msg.arg1;
               if(strDeviceAddress.length() > 0) {
            	   SdmHandler.gLogger.putt("BluetoothService.MSG_CONNECTION_STATUS [%s] State=%s\n",strDeviceAddress, ChatService.getStateName(iConnect));
            	   processConnectionStatus(iConnect, strDeviceAddress);
            	   sendDataToClients(113, strDeviceAddress, iConnect, 0, null, null);
               }
            break;
            
        	// Relays both arguments and msg.obj to clients. msg.obj must be a String or null,
        	// because it is cast before forwarding.
        	case 123: // MESSAGE_BAD_DATA_FORMAT
        		SdmHandler.gLogger.putt("BluetoothService:MESSAGE_BAD_DATA_FORMAT Address:%s\n",strDeviceAddress);
        		sendDataToClients(123,strDeviceAddress, msg.arg1, msg.arg2, (String)msg.obj, null);
            break;
            
           // Rebuilds the scanner in place. It stops the parse thread, releases the old scanner,
           // applies the new names, and then processConnected creates a fresh scanner and parse
           // thread. This runs whatever the current link state is.
           case 160: // MSG_UPDATE_DEVICE
            SdmHandler.gLogger.putt("BluetoothService:MSG_UPDATE_DEVICE\n"); 
            if (data != null) {
                   oBtDevice = ListDevices.get(strDeviceAddress);
                   if(oBtDevice!=null) {
                	   String str = data.getString("name");
                	   String strBleName = data.getString("ble_name");
                	   oBtDevice.stopParsingThread();
                	   ScannerHandler scanner = oBtDevice.getScanner();
                	   if(scanner != null) {
                		   scanner.releaseResource();
                	   }
                	   oBtDevice.setName(str);
                	   oBtDevice.setBleName(strBleName);
                	   processConnected(strDeviceAddress);
                   }
                }
           break;           

           case 153: // MESSAGE_GET_PACKET_FLAGS
               SdmHandler.gLogger.putt("BluetoothService:MESSAGE_GET_PACKET_FLAGS\n");          
               SendPacketFlagsToClient(strDeviceAddress);
              break;

           // The PIN is passed to the scanner but replaced by asterisks in the log.
           case 155: // MSG_BLUESNAP_SETUP
        	   SdmHandler.gLogger.putt("BluetoothService:MSG_BLUESNAP_SETUP\n");
        	   if (data != null) {
        		   String strRemoteAddr = data.getString("remote_addr");
        		   String strPin = data.getString("pin");
        		   boolean bAutoConnect = data.getBoolean("auto_connect");
        		   boolean bAuthen = data.getBoolean("authen");
        		   SdmHandler.gLogger.putt("BluetoothService:MSG_BLUESNAP_SETUP Address:%s remote_addr=%s pin=%s auto_connect=%B authen=%B\n",
        				   strDeviceAddress, strRemoteAddr, "****", bAutoConnect, bAuthen);
        		   oBtDevice = ListDevices.get(strDeviceAddress);
        		   if(oBtDevice!=null) {
        			   ScannerHandler scannerHandler = oBtDevice.getScanner();
        			   if(scannerHandler!=null) {
        				   scannerHandler.BlueSnapSetup(strRemoteAddr, strPin, bAutoConnect, bAuthen);
        			   }
        		   }
        	   }
        	   break;

           // Like raw received data, but with a characteristic identifier that the parse thread
           // receives with the bytes. The address must already be registered, and msg.arg1 again
           // gives the valid byte count.
           case 212: // received data with characteristic identifier
        	   if (data != null) {
        		   byte[] btDataBuffer = data.getByteArray("data");
        		   String strIdentifier = data.getString("characteristic", "");
        		   if(ListDevices.get(strDeviceAddress) != null) {
        			   ByteArrayBuffer oByteArray = new ByteArrayBuffer(0);
        			   if(btDataBuffer != null) {
        				   oByteArray.append(btDataBuffer, 0, msg.arg1);
        				   processData(strDeviceAddress, strIdentifier, oByteArray);
        			   }
        			   else {
        				   SdmHandler.gLogger.putt("data = NULL!!!\n");
        			   }
        		   }
        		   else {
        			   SdmHandler.gLogger.putt("BluetoothService.handleMessage: MSG_RECEIVE_DATA_B - NULL data detected!\n");
        		   }
        	   }
        	   break;
             
            	default:
            		SdmHandler.gLogger.putt("BluetoothService:UNKNOWN_COMMAND [%d]\n",msg.what);
            	break;
    	}
    }
    
    /**
     * Outbound path from the scanner library. SendMessage drops every message unless the device's
     * state is 3. An unknown address counts as state 0 and is therefore ignored too.
     */
    public class ScannerLibCallbacks implements ScannerCallbacks {
    	 
        @Override
        public void SendMessage(String strAddress,int iMsg, int iObj1, Object obj2) {
     	   int iConnectedState = 0;
     	   BtDevice oBtDevice = ListDevices.get(strAddress);
    		
     	   if(oBtDevice != null) {
			   iConnectedState = oBtDevice.getDeviceState();
     	   }
    		
     	   if(iConnectedState != 3) {
     	   	  SdmHandler.gLogger.putt("ScannerLibCallbacks. Scanner %s not connected. command ignored\n",strAddress);
     	   }
     	   else {
           
        	   switch (iMsg) {
              	   // For sends, iObj1 is the per-byte delay given to sendTo. A value of 0 or less
              	   // writes the whole buffer at once.
              	   case 103: // MSG_SEND_DATA
             		if(obj2!=null) {
             			byte[] btDataBuffer = (byte [])obj2;              		
             			SdmHandler.gLogger.putt("ScannerLibCallbacks.MSG_SEND_DATA: Length data=%d\n",btDataBuffer.length);
             			sendTo(strAddress,iObj1, btDataBuffer);
             		}
             		else {
             			SdmHandler.gLogger.putt("ScannerLibCallbacks.handleMessage: MSG_SEND_DATA - NULL data detected!\n");
             		}
             		break;
             
                // String results are relayed with arg1 set to the string's length and arg2 set to
                // iObj1. obj2 must be a non-null String for these codes.
                case 12:
                case 13:
                case 14:
                case 109:
                case 111:
                case 116:
                case 119:
                case 125:
		            String str = (String) obj2;
		            sendDataToClients(iMsg, strAddress, str.length(), iObj1,str, null);
		            break;

                // The batch contents are read from the scanner at this moment, not taken from
                // obj2.
                case 41:
                	sendBatchToClients(strAddress);
                	break;

                case 117:
                	sendDataToClients(117, strAddress, -1, -1, null, null);
                	break;

                // Numeric results are carried in arg1, with arg2 set to -1 and no payload.
                case 127:
                case 129:
                case 130:
                case 150:
                case 166:
                case 180:
                	sendDataToClients(iMsg, strAddress, iObj1, -1, null, null);
                	break;

                // Bare notifications that carry only the code and address.
                case 134:
                case 156:
                case 158:
                case 159:
                case 170:
                case 171:
                case 172:
                case 181:
                	sendDataToClients(iMsg, strAddress, -1, -1, null, null);
                	break;
             
				// These codes are accepted but not forwarded to clients.
				case 148:
				case 149:
     	    	    break;

                case 161:
                	str = (String) obj2;
                	sendDataToClients(iMsg, strAddress, str.length(), iObj1, str, null);
                	break;

                case 162:
                	sendDataToClients(iMsg, strAddress, -1, -1, null, null);
                	break;
         		
	      		// The RS4 configuration is sent as a local broadcast with action
	      		// "rs4_configuration" instead of through mDHInterface. This needs mContext to have
	      		// been set.
	      		case 163: // RS4 configuration read from the reader
             			Intent intent = new Intent("rs4_configuration");
          			RS4ContactlessConfig config = (RS4ContactlessConfig)obj2;
             		intent.putExtra ("rs4_config", config);
             		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
             		break;

                case 167:
                	sendDataToClients(iMsg, strAddress, -1, iObj1, null, null);
                	break;
          		
             	// Passes the object straight to the handler interface, with no conversion to a
             	// Message.
             	case 168:
            		if(mDHInterface != null) {
            			mDHInterface.BtCmdProcDataObj(strAddress,iMsg,obj2);
            		}            		
            		break;

	      		case 169:
             		str = (String)obj2;
             		sendDataToClients(iMsg, strAddress,str.length(), iObj1, str, null);
             		break;
         		
             	// Raw bytes go out in the bundle under "data", with an empty string and arg1 set
             	// to the byte count. A null array is silently skipped.
             	case 115: // MSG_POST_RAWDATA
            		byte[] btDataBuffer = (byte [])obj2;
            		SdmHandler.gLogger.putt("ScannerLibCallbacks.MSG_POST_RAWDATA\n");
            		if(btDataBuffer!=null) {
            			Bundle data2 = new Bundle();
            			data2.putByteArray("data", btDataBuffer);
          		      sendDataToClients(115,strAddress,btDataBuffer.length, 0, "", data2);
            		}
              	   	 break;
	   				
				default:
					SdmHandler.gLogger.putt("***** ScannerLibCallbacks.SendMessage!!! *****\n");
				break;
			} 
		}
	}

        /**
         * Relays a name/value pair as code 201 with both arguments set to -1. Unlike SendMessage,
         * it is not gated on the connection state.
         */
        @Override
        public void MgapPushVariable(String strAddress, String strName, String strValue) {
        	Bundle bundle = new Bundle();
        	bundle.putString("mgap_name", strName);
        	bundle.putString("mgap_value", strValue);
        	sendDataToClients(201, strAddress, -1, -1, null, bundle);
        }
    }
    
    /**
     * Created at field initialisation, so it is bound to the looper of the thread that constructs
     * the service. Every link event from ChatService and SioUSB is delivered through it.
     */
    final Handler mHandler = new IncomingHandler();
    
 	@Override
	 public IBinder onBind(Intent intent) {
		SdmHandler.gLogger.putt("BluetoothService.onBind\n" );
		return binder;
  	 }

    /**
     * Builds a pooled Message with what = iMsg and the two arguments, and hands it synchronously
     * to mDHInterface. A bundle supplied by the caller is changed in place: "address" is always
     * set, and "string" is set only when strData is non-null.
     */
    public void sendDataToClients(int iMsg, String strAddress,int iArg1, int iArg2, String strData,Bundle data ) {
    	SdmHandler.gLogger.putt("BluetoothService.sendDataToClients [Addr:%s] Msg:%d \n",strAddress,iMsg);
    	Log.d("sendDataToClients",String.format("Msg=%d Arg1=%d, Arg2=%d",iMsg,iArg1,iArg2));
    
    	Bundle CallBackData;
    	if(data == null) {
    		CallBackData = new Bundle();
    		CallBackData.putString("address", strAddress);
    	}
    	else {
    		CallBackData = data;
    		CallBackData.putString("address", strAddress);
    	}
    		
    	if(strData!=null)
    		CallBackData.putString("string", strData);
    		
	   	
		Message msg = Message.obtain(null, iMsg, iArg1, iArg2);
		msg.setData(CallBackData);
		
		if(mDHInterface != null)
			mDHInterface.BtCmdProcData(msg);    	
    }
    
    /**
     * Sends code 41 with the scanner's current batch list under "scans". Nothing is sent if the
     * device or scanner is missing.
     */
    private void sendBatchToClients(String strAddress) { 
        BtDevice oBtDevice = ListDevices.get(strAddress);
        if(oBtDevice != null) {
        	ScannerHandler scanner = oBtDevice.getScanner(); 
        	if(scanner != null) {
                Bundle bundle = new Bundle();
                ArrayList<String> list = scanner.getBatchBarcodes();
                bundle.putStringArrayList("scans", list);
        		sendDataToClients(41, strAddress,0, 0,null,bundle);
        	}
        }
   }
 
	/**
	 * Start creates a type-1 placeholder keyed "wait_connection", attaches a new ChatService bound
	 * to mHandler, and calls listen. A second start while the placeholder exists only logs. Stop
	 * closes the placeholder's link and removes its entry through processNone.
	 */
	private void WaitConnection(boolean bStart) {
		SdmHandler.gLogger.putt("BluetoothService.WaitConnection. bStart\n", bStart);
    	if(bStart) {
    		BtDevice oBtDevice = ListDevices.get("wait_connection");
    		if(oBtDevice == null) {
    			SdmHandler.gLogger.putt("BluetoothService: Create BtDevice\n" );
    			// placeholder device that listens for an incoming connection
    			oBtDevice = new BtDevice("wait_connection","wait_connection","",1);
        	  	if(oBtDevice != null) {
        	  		ListDevices.add(oBtDevice);
        	  	
        	  		ChatService serviceBt = new ChatService(mHandler,"wait_connection",SdmHandler.gLogger);
        	  		serviceBt.log(ConstantsSdm.bLogging, ConstantsSdm.LOG_FULLPATH);
       	  			oBtDevice.setBtService(serviceBt); 
       				oBtDevice.getBtService().listen();
        	  	}
    		}
    		else {
    			SdmHandler.gLogger.putt("BluetoothService.WaitConnection: not null\n");
    		}
    	}
    	else {
            disconnectFrom("wait_connection");
            processNone("wait_connection");
            	
    	}
    }
	
	/**
	 * Called for status from the listening placeholder. At state 3, the placeholder takes the
	 * remote device's name and address before the status is processed. Clients always get code
	 * 1113, with the name as the string, which stays empty for other states.
	 */
	void WaitConnectionStatus(int iStatus, String strAddress) {
     	SdmHandler.gLogger.putt("BluetoothService.WaitConnectionStatus: Address=%s State=%s\n", strAddress, SioDevice.getStateString(iStatus));
     	
     	String strName = "";
      	
     	if(iStatus == 3) {
    		BtDevice oBtDevice = ListDevices.get("wait_connection");
    		if(oBtDevice != null) {
    			BluetoothDevice btDevice = m_BtAdapter.getRemoteDevice(strAddress);
    			if(btDevice!=null) {
    				strName = btDevice.getName(); 
    				oBtDevice.setName(strName);
    				SdmHandler.gLogger.putt("BluetoothService.WaitConnectionStatus.Updated: Address=%s Name=%s\n", strAddress, strName);
    				
    				oBtDevice.setAddress(strAddress);
    				oBtDevice.setDeviceState(iStatus);
    			}
    		}
    	}
    	       
        sendDataToClients(1113,strAddress,iStatus, 0, strName, null);
    	processConnectionStatus(iStatus, strAddress);
    }
	
	/**
	 * Reports the scanner's start and action bytes to clients as code 154. It is also called at
	 * the end of processConnected, so clients learn the packet flags as soon as a scanner exists.
	 */
	void SendPacketFlagsToClient(String strAddress) {
        SdmHandler.gLogger.putt("BluetoothService:SendPacketFlagsToClient\n");
         BtDevice oBtDevice = ListDevices.get(strAddress);
         if(oBtDevice != null) {
        	 ScannerHandler scanner = oBtDevice.getScanner(); 
        	 if(scanner != null) {
        		 int iStartByte = scanner.getStartByte();
        		 int iActionByte = scanner.getActionByte();
                
                 Bundle bundle = new Bundle();
                 bundle.putInt("start_byte", iStartByte);
                 bundle.putInt("action_byte", iActionByte);
                 sendDataToClients(154,strAddress,0, 0,null,bundle);
        	 }
        }
   }
   
  /**
   * Stores the new state on the entry. States 0 and 4 tear the device down and state 3 builds its
   * scanner; other states only update the state. The scanner is notified afterwards through the
   * reference fetched before teardown, so after processNone it is the released scanner that
   * receives the notification.
   */
  private void processConnectionStatus(int iStatus, String strDeviceAddress)  {
    	LoggerSinglton.getInstance().putt("BluetoothService.processConnectionStatus Address:%s iStatus=%d\n", strDeviceAddress,iStatus);		

     	BtDevice oBtDevice = ListDevices.get(strDeviceAddress);
        if(oBtDevice!=null) {
        	oBtDevice.setDeviceState(iStatus);

        	switch (iStatus) {
        	    case 0:
           	case 4:
        	    	processNone(strDeviceAddress);
            	break;
				
           	case 3:
           		processConnected(strDeviceAddress);
				break;
        	}
        	ScannerHandler scannerHandler = oBtDevice.getScanner(); 
           	if(scannerHandler!=null) {
           		scannerHandler.notifyConnection(iStatus);
        	}
   		}
	}
	
  /**
   * Builds a ScannerHandler for the device, attaches it, and starts a parse thread that feeds it.
   * An empty or null address does nothing. Each call creates a new scanner and replaces the
   * reference held by the entry.
   */
  private void processConnected(String strDeviceAddress)  {
    	BtDevice oBtDevice = ListDevices.get(strDeviceAddress);
    		
     	if(oBtDevice != null && strDeviceAddress!=null && strDeviceAddress.length() > 0) {
     		int iDeviceType = oBtDevice.getDeviceType();
     		
     		SdmHandler.gLogger.putt("BluetoothService.processConnected Address:%s DeviceType=%d\n", strDeviceAddress,iDeviceType);
     		SdmHandler.gLogger.putt("BluetoothService.Param ScannerHandler\n"+
 					"Addd=%s\n"+
 					"Name=%s\n"+
 					"BleName=%s\n"+
 					"DeviceType=%d\n"+
 					"EnableLogging=%B\n"+
 		 			"Path=%s\n",
 					strDeviceAddress,
 					oBtDevice.getName(),
 					oBtDevice.getBleName(),
 					iDeviceType,
 					ConstantsSdm.bLogging,
 					ConstantsSdm.LOG_FULLPATH
 				);
     		 
    		ScannerHandler scannerHandler; 
     		
     		// For type 1, a missing name is filled from the Bluetooth adapter's record of the
     		// remote device and stored on the entry before the scanner is created.
     		if(iDeviceType == 1) {
     			String strName = oBtDevice.getName();
     			if(strName==null || strName.length()==0) {
     				BluetoothDevice btDevice = m_BtAdapter.getRemoteDevice(strDeviceAddress);
     				strName = btDevice.getName();
     				oBtDevice.setName(strName);
     			}
     			
     			SdmHandler.gLogger.putt("BluetoothService.new ScannerHandler SPP 1\n");
     			scannerHandler = new ScannerHandler(strDeviceAddress,strName,oBtDevice.getBleName(),scannerCallbacks,iDeviceType,SdmHandler.gLogger,mContext);
   			   SdmHandler.gLogger.putt("BluetoothService.new ScannerHandler SPP 2\n");
     		} 
     		else {
     			SdmHandler.gLogger.putt("BluetoothService.new ScannerHandler BLE 1\n");
     			scannerHandler = new ScannerHandler(strDeviceAddress,oBtDevice.getName(),oBtDevice.getBleName(),scannerCallbacks,iDeviceType,SdmHandler.gLogger,mContext);
 				SdmHandler.gLogger.putt("BluetoothService.new ScannerHandler BLE 2\n");
    		}
     		
     		if(scannerHandler == null) {
     			SdmHandler.gLogger.putt("BluetoothService. scanner=null!!!\n");
     		}
			   
     		oBtDevice.setScanner(scannerHandler);
     		// Passes this service as the packet listener, so parsed packets reach
     		// sendDataToClients(ByteArrayBuffer, String).
     		oBtDevice.startParsingThread(scannerHandler,this);
     		SendPacketFlagsToClient(strDeviceAddress);
     		
     	}
 	}
 	
  /**
   * Stops the parse thread, releases the scanner and removes the entry. A later command to the
   * same address then finds nothing until a new connect registers it again.
   */
  private void processNone(String strDeviceAddress)  {
    	SdmHandler.gLogger.putt("BluetoothService.processNone Address:%s\n", strDeviceAddress);		
    	BtDevice oBtDevice = ListDevices.get(strDeviceAddress);
    	if(oBtDevice != null) {
    		oBtDevice.stopParsingThread();
    		ScannerHandler scannerHandler = oBtDevice.getScanner();
    		if(scannerHandler!=null) {
    			scannerHandler.releaseResource();
    		}
            	
    		ListDevices.remove(strDeviceAddress);
    	}
 	}
 
 	/**
 	 * Only fetches the Bluetooth adapter. Devices are created later by commands.
 	 */
 	@Override
    public void onCreate() {
 		super.onCreate();
 		
 		SdmHandler.gLogger.putt("BluetoothService.onCreate\n" );
 		
 		startService();
 					
        SdmHandler.gLogger.putt("adapter initialized\n");
    }
    
	@Override
	public boolean onUnbind(Intent intent) {
		SdmHandler.gLogger.putt("BluetoothService.onUnbind\n");
		return super.onUnbind(intent);
	}
    
    @Override
    public void onDestroy() {
    	 SdmHandler.gLogger.putt("BluetoothService.onDestroy\n" );
    	 releaseResources();
    }
      
    /**
     * For each device, the order is: scanner disconnect, stop the Bluetooth link, stop USB for
     * type 4, stop the parse thread, then release the scanner. Afterwards the registry is emptied
     * and the adapter reference dropped.
     */
    private void releaseResources() {
    	SdmHandler.gLogger.putt("BluetoothService.releaseResources\n" );
    	for(BtDevice oBtDevice : ListDevices) {
    		ScannerHandler scanner = oBtDevice.getScanner();
    		if(scanner != null) {
    			scanner.startDisconnect();
    		}
 			disconnectFrom(oBtDevice.getAddress());
 			if(oBtDevice.getDeviceType() == 4) {
 				disconnectFromUSB(oBtDevice.getAddress());
 			}
 			oBtDevice.stopParsingThread();
 			if(scanner != null) {
 				scanner.releaseResource();
 			}
 		}
    		
    	ListDevices.clear();
    	m_BtAdapter = null;
    } 

    /**
     * A new ChatService is created on every connect and replaces any earlier one on the entry. Its
     * link events arrive at mHandler tagged with this address.
     */
    private void connectTo(String strAddress) {
    	SdmHandler.gLogger.putt("BluetoothService.connectTo: %s\n", strAddress );
     	BtDevice oBtDevice = ListDevices.get(strAddress);
    	if(oBtDevice != null) {
    		ChatService serviceBt = new ChatService(mHandler,strAddress,SdmHandler.gLogger);
     		serviceBt.log(ConstantsSdm.bLogging, ConstantsSdm.LOG_FULLPATH);
    		oBtDevice.setBtService(serviceBt);
    		oBtDevice.getBtService().connect(oBtDevice.getAddress(),true);
    	}
    }

    /**
     * The USB link is identified by the entry's BLE name, address and name. Status and data come
     * back through mHandler.
     */
    private void connectToUSBDevice(String strAddress) {
    	SdmHandler.gLogger.putt("BluetoothService.connectTo: %s\n", strAddress );
     	BtDevice oBtDevice = ListDevices.get(strAddress);
     	if(oBtDevice != null) {
     		SioUSB.getInstance(mContext).connect(mHandler, oBtDevice.getBleName(), oBtDevice.getAddress(), oBtDevice.getName());
     	}
    }

	 
    /**
     * Stops the Bluetooth link only if one was attached by connectTo or WaitConnection. An unknown
     * address does nothing.
     */
    private void disconnectFrom(String strAddress) {
    	SdmHandler.gLogger.putt("BluetoothService.disconnectFrom: %s\n", strAddress );
    	BtDevice oBtDevice = ListDevices.get(strAddress);
    	
    	if(oBtDevice != null) {
    		if (oBtDevice.getAddress().length() >= 0) {
    			ChatService chatDevice = oBtDevice.getBtService();
    			if (chatDevice != null) {
    				chatDevice.stop();
    			} 
    		}
    		else {
    			SdmHandler.gLogger.putt("can't disconnect because it is already disconnected\n");
    		}
    	}
    }
    
    /**
     * Asks SioUSB to close the link identified by the entry's BLE name and address. An unknown
     * address does nothing.
     */
    private void disconnectFromUSB(String strAddress) {
    	SdmHandler.gLogger.putt("BluetoothService.disconnectFromUSB: %s\n", strAddress );
    	BtDevice oBtDevice = ListDevices.get(strAddress);
    	
    	if(oBtDevice != null) {
    		if (oBtDevice.getAddress().length() >= 0) {
        		SioUSB.getInstance(mContext).disconnect(mHandler,oBtDevice.getBleName(),oBtDevice.getAddress());
    		}
    		else {
    			SdmHandler.gLogger.putt("can't disconnect because it is already disconnected\n");
    		}
    	}
    }

    /**
     * Routes outgoing bytes by device type. Type 2 posts them to clients as code 143, type 4
     * writes them over USB keyed by the BLE name, and any other type writes over the Bluetooth
     * link, but only while that link is in state 3.
     */
    private void sendTo(String strDeviceAddress, int iDelay,byte[] buffer) {
    	int length = -1;
    	if(buffer!=null)
    		length = buffer.length;
    	
    	SdmHandler.gLogger.putt("BluetoothService.sendTo: %s  Delay=%d Len=%d\n", strDeviceAddress, iDelay,length );
        BtDevice oBtDevice = ListDevices.get(strDeviceAddress); 
        if(oBtDevice != null) {
            if(oBtDevice.getDeviceType() == 2) {
                Bundle bundle = new Bundle();
        		bundle.putByteArray("data", buffer);
        		sendDataToClients(143,strDeviceAddress,0, 0,null,bundle);
        	}
        	else if(oBtDevice.getDeviceType() == 4) {
        		Bundle bundle = new Bundle();
        		bundle.putByteArray("data", buffer);
        	 	SioUSB.getInstance(this).write(oBtDevice.getBleName(), buffer);
        	}
        	else {
       			ChatService chatDevice = oBtDevice.getBtService();
        		if (chatDevice != null && chatDevice.getState() == 3) {
        			// With a positive delay, bytes are written one at a time with a wait of iDelay
        			// milliseconds after each, which blocks the caller. For example, 3 bytes with
        			// iDelay = 10 take about 30 ms. An interrupt stops the remaining bytes.
        			if(iDelay > 0) {
        				try {
        					for(int i=0; i<buffer.length; i++) {
        						chatDevice.writeByte(buffer[i]);
        						synchronized (this) {
        							this.wait(iDelay);
        						}
        					}
                        } catch (InterruptedException e) {
                        	e.printStackTrace();
                        }
        			}
       				else
        				chatDevice.write(buffer);
        		}
       		}
       	 }
    }

    /**
     * Bytes are queued to the device's parse thread only while its state is 3. Data arriving
     * before connection, or for an unknown address, is logged and discarded.
     */
    private void processData(String strAddress,String strIdentifier, ByteArrayBuffer oByteArray) {
    	BtDevice oBtDevice  = ListDevices.get(strAddress);
    	if(oBtDevice != null && oBtDevice.getDeviceState() == 3) { 
    		if(oBtDevice != null) {
    			ParseThread parseThread = oBtDevice.getParsingThread();
    			if(parseThread != null) {
    				parseThread.putData(strIdentifier,oByteArray);
 			}
    		}
    	}
    	else {
    		SdmHandler.gLogger.putt("BluetoothService.processData. Device [%s] is not connected yet!!!!!!!!!!!!!\n",strAddress);
    	}
    }
    
    /**
     * Plain received data carries an empty characteristic identifier.
     */
    private void processData(String strAddress, ByteArrayBuffer oByteArray) {
    	processData(strAddress,"",oByteArray);
    }
    
    /**
     * Fetches the default adapter only once. On hardware without Bluetooth the adapter stays null.
     */
    private void startService() {
        SdmHandler.gLogger.putt("BluetoothService.startService\n" );
    	if(m_BtAdapter==null) {
    		m_BtAdapter = BluetoothAdapter.getDefaultAdapter();
    	}
    }

	/**
	 * The text comes from the buffer's toString, and arg1 is that text's length, not the byte
	 * count. The raw bytes go alongside under "data" as code 112.
	 */
	@Override
	public void sendDataToClients(ByteArrayBuffer buffer, String strAddress) {
		String str = String.valueOf(buffer);
		Bundle data = new Bundle();
		data.putByteArray("data", buffer.toByteArray());
		sendDataToClients(112, strAddress, str.length(), 0, str, data);
	}
	
	/**
	 * Returns null when the address is unknown or the device has not reached state 3 yet, because
	 * the scanner is only created in processConnected.
	 */
	public ScannerHandler getScanner(String address) {
    	BtDevice oBtDevice = ListDevices.get(address);
   	   	if(oBtDevice != null) {
   	   		return oBtDevice.getScanner();
   	   	}
   	   	
    	return null;
	}
}
