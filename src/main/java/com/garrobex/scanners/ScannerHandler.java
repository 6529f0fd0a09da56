/*
 * Picks one concrete Scanner subclass for a connected device from its name string and the
 * connection mode, then acts as the single ScannerCommands front end over that object.
 * detectScannerType runs an ordered chain of static name tests (the isDevice... methods) that maps
 * a name to an integer type code, and the constructor turns that code into an instance. After
 * that, most calls are forwarded straight to the instance behind a null check, or routed by a
 * switch on the cached type code to a method that exists only on one subclass. Unsupported types
 * mostly ignore such calls without a message. Configuration calls copy a caller's ScannerParams
 * into the instance's own scan_params before sending commands, so the instance keeps the latest
 * settings. A static Logger is shared by every handler and is replaced by each constructor call.
 */
package com.garrobex.scanners;

import android.content.Context;

import com.garrobex.contactless.RS4ContactlessConfig;
import com.garrobex.loggerlib.Logger;

import java.util.ArrayList;

/**
 * A handler is bound to one device: the delegate is created once in the constructor, and no method
 * here replaces it, so a different device needs a new handler.
 */
public class ScannerHandler implements ScannerCommands {
	/**
	 * Delegate that receives the forwarded calls; the constructor's switch has a default branch,
	 * so it is assigned even when no specific type is detected.
	 */
	Scanner m_Scanner		= null;
	/**
	 * Holds the code reported by the delegate, not the code from detectScannerType; every dispatch
	 * switch below reads this value, so each subclass must report the code it was chosen for. It
	 * stays -1 only while the constructor runs.
	 */
	int mScannerType = -1;
	Context mContext = null;
    /**
     * Static, so one logger serves all handlers; each constructor call swaps in the caller's
     * logger for every existing instance as well.
     */
    static public Logger gLogger = new Logger();

    /**
     * Mode 2 is treated as BLE and changes only detection; the mode value itself is handed
     * unchanged to the chosen class.
     */
    public ScannerHandler(String sAddress, String sName_ftd, String packageName, ScannerCallbacks cb, int mode, Logger logger, Context context){
    	gLogger = logger;
    	gLogger.putt("\nscanners lib ver: %s\n", "1.25");
    	mContext = context;
        boolean bBleMode = (mode == 2);
    	gLogger.putt("createScanner\n");
    	// A null name yields code 0, which the switch sends to the default base Scanner, as it
    	// does any unrecognised name.
    	int scannerType = detectScannerType(sName_ftd, bBleMode);
		gLogger.putt("***** Scanner type: %d [%s] %s ******\n", scannerType, sAddress, sName_ftd);
		// Codes are sparse: 1 to 33 plus 100, 102 and 103; any other code, including 0, reaches
		// the default branch.
		switch(scannerType){

            case 1:
                m_Scanner = new KDC200Scanner(sAddress, sName_ftd, cb, mode);
                break;
			case 2:
				m_Scanner = new RestockScanner(sAddress, sName_ftd, cb, mode);
				break;
			case 3:
				m_Scanner = new ScanfobScanner(sAddress, sName_ftd, cb, mode);
				break;
            case 4:
                m_Scanner = new FS900Scanner(sAddress, sName_ftd, cb, mode);
                break;
            case 5:
                m_Scanner = new IDBlueScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 6:
                m_Scanner = new ScanfobUHFScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 7:
                m_Scanner = new ScanfobHFScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 8:
                m_Scanner = new IP30Scanner(sAddress, sName_ftd, cb, mode);
                break;

            case 9:
                m_Scanner = new WaveTrendScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 10:
                m_Scanner = new Digiweigh101Scanner(sAddress, sName_ftd, cb, mode);
                break;

            case 11:
                m_Scanner = new Digiweigh102Scanner(sAddress, sName_ftd, cb, mode);
                break;

            case 12:
                m_Scanner = new Primescales101Scanner(sAddress, sName_ftd, cb, mode);
                break;

            case 13:
                m_Scanner = new iRuntScanner(sAddress, sName_ftd, cb, mode);
                break;
            case 14:
                m_Scanner = new RuntasaurusScanner(sAddress, sName_ftd, cb, mode);
                break;
            case 15:
            	m_Scanner = new CHS7Scanner(sAddress, sName_ftd, cb, mode);
            	break;

            case 16:
                m_Scanner = new Scanfob2DiScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 17:
                m_Scanner = new UhfReader1128Scanner(sAddress, sName_ftd, cb, mode);
                break;

            case 18:
                m_Scanner = new UhfReader1153Scanner(sAddress, sName_ftd, cb, mode);
                break;

            case 19:
                m_Scanner = new VWandScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 20:
                m_Scanner = new ScanfobQIDScanner(sAddress, sName_ftd, cb, mode);
                break;
            case 21:
                m_Scanner = new ScanfobBLEScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 22:
                m_Scanner = new U1862Scanner(sAddress, sName_ftd, cb, mode);
                break;
            case 23:
                // Codes 23, 31, 32 and 103 are the only ones whose constructors receive the
                // Context.
                m_Scanner = new RS4Scanner(sAddress, sName_ftd, cb, mode, mContext);
                break;

            case 24:
                m_Scanner = new EUAScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 25:
                m_Scanner = new CS3070Scanner(sAddress, sName_ftd, cb, mode);
                break;

            case 26:
                m_Scanner = new Scanfob4000iScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 27:
                m_Scanner = new Scanfob2002iScanner(sAddress, sName_ftd, cb, mode);
                break;
            case 28:
                m_Scanner = new LaserchampScanner(sAddress, sName_ftd, cb, mode);
                break;
            case 29:
                m_Scanner = new DISTOLeicaScanner(sAddress, sName_ftd, cb, mode);
                break;
            case 30:
                m_Scanner = new BlueSnapGPSScanner(sAddress, sName_ftd, cb, mode);
                break;
            case 31:
                m_Scanner = new NF2Scanner(sAddress, sName_ftd, cb, mode, mContext);
                break;
            case 32:
                m_Scanner = new idChampDX1Scanner(sAddress, sName_ftd, cb, mode, mContext);
                break;
            case 33:
                m_Scanner = new BlueSnapRTSScanner(sAddress, sName_ftd, cb, mode);
                break;

            // Codes 100, 102 and 103 sit outside the 1 to 33 run; detection produces them from the
            // WiSnap, CfRu5103 and BlueSnap tests.
            case 100:
                m_Scanner = new WiSnapScanner(sAddress, sName_ftd, cb, mode);
                break;

            case 102:
                m_Scanner = new CFRu5103Scanner(sAddress, sName_ftd, cb, mode);
                break;
		case 103:
			m_Scanner = new BlueSnapSetupScanner(sAddress, sName_ftd, cb, mode, mContext);
			break;
		default:
			m_Scanner = new Scanner(sAddress, sName_ftd, cb, mode);
			break;
		}
		// Read only after the switch, so the cached code describes the object that was actually
		// built, including the default case.
		mScannerType = m_Scanner.getScannerType();
    }

    /**
     * Tests run strictly in order and the first match wins, so narrow patterns must stay above
     * broad ones that would also match. Example: 'Scanfob-j01' starts with 'Scanfob-j', so code 26
     * is chosen before the generic Scanfob test is reached, and that test also excludes the
     * prefix. bMode moves generic Scanfob-style names from code 3 to code 21.
     */
    public static int detectScannerType(String sName_ftd, boolean bMode){
		int scanner_type = 0;

		if (sName_ftd == null)
			return scanner_type;

		// CS3070 names need more than 25 characters, while the generic Scanfob test accepts only
		// 25 or fewer and excludes 'Scanfob-CS3070', so the two can never both claim a name.
		if (isDeviceCS3070(sName_ftd)) {
            scanner_type = 25;
		} else if (isDeviceScanfob4000i(sName_ftd)) {
            scanner_type = 26;
        } else if (isDeviceScanfob2002i(sName_ftd)) {
            scanner_type = 27;
        } else if (isDeviceLaserchamp(sName_ftd)){
            scanner_type = 28;
        } else if (isDeviceKDC200(sName_ftd)){
            scanner_type = 1;
		} else if (isDeviceRestock(sName_ftd)){
			scanner_type = 2;
		} else if (isDeviceScanfobUHF(sName_ftd)){
            scanner_type = 6;
        } else if (isDeviceScanfobHF(sName_ftd)){
            scanner_type = 7;
        } else if (isDeviceScanfob2Di(sName_ftd)){
            scanner_type = 16;
        } else if (isDeviceScanfob(sName_ftd) && !bMode){
			scanner_type = 3;
        } else if (isDeviceFS900(sName_ftd)){
            scanner_type = 4;
        } else if (isDeviceIdBlue(sName_ftd)){
            scanner_type = 5;
        } else if (isDeviceIP30(sName_ftd)){
            scanner_type = 8;
        } else if (isDeviceCHS7(sName_ftd)){
        	scanner_type = 15;
        } else if (isDeviceWaveTrend(sName_ftd)){
            scanner_type = 9;
        } else if (isDeviceDigiweigh101(sName_ftd)){
            scanner_type = 10;
        } else if (isDeviceDigiweigh102(sName_ftd)){
            scanner_type = 11;
        } else if (isDevicePrimescales101(sName_ftd)){
            scanner_type = 12;
        } else if (isDeviceUhf1128(sName_ftd)){
            scanner_type = 17;
        } else if (isDeviceUhf1153(sName_ftd)){
            scanner_type = 18;
        } else if (isDeviceiRunt(sName_ftd)){
            scanner_type = 13;
        } else if (isDeviceRuntasaurus(sName_ftd)){
            scanner_type = 14;
        } else if (isDeviceWiSnap(sName_ftd)){
            scanner_type = 100;
        } else if (isDeviceBlueSnap(sName_ftd)){
            scanner_type = 103;
        } else if (isDeviceVWand(sName_ftd)){
            scanner_type = 19;
        } else if (isDeviceEUA(sName_ftd)){
            scanner_type = 24;
        }else if (isDeviceScanfobQID(sName_ftd)){
            scanner_type = 20;
        }else if (bMode && (sName_ftd.indexOf("Scanfob-")  >= 0 || sName_ftd.indexOf("OPN2006") >= 0)){
            scanner_type = 21;
        }else if (isDeviceU1862(sName_ftd)){
            scanner_type = 22;
        }else if (isDeviceRS4(sName_ftd)){
            scanner_type = 23;
        } else if (isDeviceCfRu5103(sName_ftd)){
            scanner_type = 102;
        }else if (isDeviceDISTO(sName_ftd)){
            scanner_type = 29;
        }else if (isDeviceBlueSnapGPS(sName_ftd)){
            scanner_type = 30;
        }else if (isDeviceNF2(sName_ftd)){
            scanner_type = 31;
        }else if (isDeviceDX1(sName_ftd)){
            scanner_type = 32;
        }else if (isDeviceBlueSnapRTS(sName_ftd)){
            scanner_type = 33;
        }

		// Stays 0 when no test matched.
		return scanner_type;
	}

    /**
     * Runs full detection and then checks the code against a fixed list, so the answer can depend
     * on bMode and on the order of the chain. A new RFID type is reported as false until its code
     * is added here. Null or unknown names give code 0 and false.
     */
    public static boolean isRfidScanner(String sName_ftd, boolean bMode){
		int scannerCode = detectScannerType(sName_ftd, bMode);
		boolean bRfid = false;
		switch(scannerCode){
            case 6:
            case 7:
			case 4:
			case 5:
			case 8:
            case 17:
            case 18:
            case 19:
            case 20:
            case 22:
            case 23:
            case 102:
            case 24:
            case 31:
            case 32:
				bRfid = true;
				break;
			default:
				break;
		}
		return bRfid;
    }

    /**
     * Substring tests anywhere in the name, not prefix tests; one alternative comes from index 1
     * of the shared BLE name table, so editing that table changes this match.
     */
    public final static boolean isDeviceScanfobUHF(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[1]) >= 0 || deviceName.indexOf("Scanfob-UHF") >= 0 || deviceName.indexOf("Scanfob-Ui") >= 0 || deviceName.indexOf("TERTIUM_BB") >= 0 || deviceName.indexOf("ICEKEY UHF") >= 0);
		}
		return false;
	}

    /**
     * Uses index 0 of the BLE name table as a substring; isDeviceSNF tests the same string only as
     * a prefix.
     */
    public final static boolean isDeviceScanfobHF(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[0]) >= 0 || deviceName.indexOf("Scanfob-HF") >= 0 || deviceName.indexOf("Scanfob-Ni") >= 0);
		}
		return false;
	}

    /**
     * Runs ahead of the generic Scanfob test in detection, which also excludes 'Scanfob-i', so
     * 'Scanfob-3002i' names resolve to code 16 either way.
     */
    public final static boolean isDeviceScanfob2Di(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf("Scanfob-i") >= 0 || deviceName.indexOf("Scanfob-3002i") >= 0 || deviceName.indexOf("OPN-3002i") >= 0);
		}
		return false;
	}

    /**
     * Accepts a name only if it carries one of three base markers, is at most 25 characters long,
     * and contains none of the listed sub-family markers. The exclusions keep this broad match
     * away from names handled by the narrower tests. Example: 'Scanfob-HF22' fails on the
     * 'Scanfob-HF' exclusion, while 'Scanfob-2006X' passes.
     */
    public final static boolean isDeviceScanfob(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[5]) >= 0 || deviceName.indexOf("Scanfob-") >= 0 || deviceName.indexOf("OPN2006") >= 0)
					&& (deviceName.length() <= 25)
					&& (deviceName.indexOf("Scanfob-!") == -1)
					&& (deviceName.indexOf("Scanfob-q") == -1)
					&& (deviceName.indexOf("Scanfob-UHF") == -1)
					&& (deviceName.indexOf("Scanfob-HF") == -1)
					&& (deviceName.indexOf("Scanfob-i") == -1)
					&& (deviceName.indexOf("Scanfob-j") == -1)
					&& (deviceName.indexOf("Scanfob-Ni") == -1)
					&& (deviceName.indexOf("Scanfob-Ui") == -1)
					&& (deviceName.indexOf("Scanfob-CS3070") == -1);
		}
		return false;
	}

	/**
	 * The trailing hyphen is part of the pattern, and the length limit separates these names from
	 * the generic Scanfob range.
	 */
	public static boolean isDeviceCS3070(String deviceName) {
		if (deviceName!=null)
			return (deviceName.indexOf("Scanfob-CS3070-") >= 0) && (deviceName.length() > 25);
		return false;
	}

    /**
     * indexOf == 0 makes this a prefix test, unlike the substring tests used by most other checks.
     */
    public static boolean isDeviceScanfob2002i(String deviceName) {
		if (deviceName!=null)
			return (deviceName.indexOf("Scanfob-!") == 0);
		return false;
	}
	
	public static boolean isDeviceScanfob4000i(String deviceName) {
		if (deviceName!=null)
            return (deviceName.indexOf("Scanfob-j") == 0);
		return false;
	}

    public static boolean isDeviceLaserchamp(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("LaserChamp") >= 0 || deviceName.indexOf("Cordless") >= 0);
        return false;
    }

	public static boolean isDeviceSPPBridge(String deviceName) {
		if (deviceName!=null)
			return (deviceName.indexOf("BlueSnap") >= 0);
		return false;
	}

    public final static boolean isDeviceRestock(String deviceName) {
		if (deviceName!=null)
			return (deviceName.indexOf("Restock-") >= 0);
		return false;
	}

	/**
	 * A substring test, so 'KDC20' also matches any longer model string that contains it.
	 */
	public final static boolean isDeviceKDC200(String deviceName) {
		if (deviceName!=null)
			return (deviceName.indexOf("KDC20") >= 0 || deviceName.indexOf("KDC300") >= 0);
		return false;
	}

    public final static boolean isDeviceFS900(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("FS901_") >= 0);
        return false;
    }

    public final static boolean isDeviceIdBlue(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("IDBlue_") >= 0);
        return false;
    }

    public final static boolean isDeviceIP30(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("IP30-") >= 0);
        return false;
    }

    public final static boolean isDeviceWaveTrend(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("WaveTrend") >= 0 || deviceName.indexOf("Wavetrend") >= 0);
        return false;
    }

	/**
	 * Both markers count anywhere in the name.
	 */
	public final static boolean isDeviceWiSnap(String deviceName) {
		if (deviceName!=null)
			return (deviceName.indexOf("WiFly") >= 0 || deviceName.indexOf("WiSnap") >= 0);
		return false;
	}

    /**
     * Also matches any name ending in '-1128', so 'Reader-1128' qualifies while a bare '1128' does
     * not.
     */
    public final static boolean isDeviceUhf1128(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("idChamp-1128") >= 0 || deviceName.endsWith("-1128"));
        return false;
    }

    public final static boolean isDeviceUhf1153(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("idChamp-1153") >= 0 || deviceName.endsWith("-1153"));
        return false;
    }

	/**
	 * contains gives the same result as the indexOf >= 0 form used elsewhere.
	 */
	public final static boolean isDeviceVWand(String deviceName) {
		return (deviceName == null) ? false : deviceName.contains("vWand");
	}

    /**
     * Prefix test on the full model string, so any leading character, even a space, rejects the
     * name.
     */
    public final static boolean isDeviceDigiweigh101(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("DIGIWEIGH Model DWP-101") == 0);
        return false;
    }

    public final static boolean isDeviceDigiweigh102(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("DIGIWEIGH Model DWP-102") == 0);
        return false;
    }

    public final static boolean isDevicePrimescales101(String deviceName) {
        if (deviceName!=null)
            return (deviceName.indexOf("Prime Scales Model PS-IN101") == 0);
        return false;
    }

    /**
     * Prefix test: 'iRunt-' must begin the name.
     */
    public final static boolean isDeviceiRunt(String deviceName){
        if (deviceName!=null)
            return (deviceName.indexOf("iRunt-") == 0);
        return false;
    }

    public final static boolean isDeviceRuntasaurus(String deviceName){
        if (deviceName!=null)
            return (deviceName.indexOf("Runtasaurus") == 0);
        return false;
    }

	/**
	 * Prefix test on the literal with its space.
	 */
	public final static boolean isDeviceCHS7(String deviceName){
        if (deviceName!=null)
            return (deviceName.indexOf("Socket CHS") == 0);
        return false;
	}

	public final static boolean isDeviceSNF(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[0]) == 0);
		}
		return false;
	}

	/**
	 * Substring test on index 12 of the BLE name table.
	 */
	public final static boolean isDeviceDX1(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[12]) >= 0);
		}
		return false;
	}

	public final static boolean isDeviceSUH(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[1]) == 0);
		}
		return false;
	}

	public final static boolean isDeviceRS3(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[2]) == 0);
		}
		return false;
	}

	/**
	 * Substring test, unlike the prefix test on table index 2 just above.
	 */
	public final static boolean isDeviceRS3_SPP(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf("idChamp-RS3") >= 0);
		}
		return false;
	}

	public final static boolean isDeviceWahoo(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[4]) == 0);
		}
		return false;
	}

	/**
	 * Requires the table-index-7 string at position 0 but rejects any name that starts with
	 * 'RS420'.
	 */
	public final static boolean isDeviceRS4(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf("RS420") != 0) && (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[7]) == 0);
		}
		return false;
	}

    /**
     * Either the table-index-11 string or the literal model string must begin the name.
     */
    public final static boolean isDeviceNF2(String deviceName) {
        if (deviceName!=null){
            return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[11]) == 0) || (deviceName.indexOf("idChamp NF2-5011") == 0);
        }
        return false;
    }

	public final static boolean isDeviceDB9(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[3]) == 0);
		}
		return false;
	}

	public final static boolean isDeviceEUA(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[6]) == 0);
		}
		return false;
	}

	/**
	 * Table index 5 counts only as a prefix here, while 'OPN2006' may appear anywhere.
	 */
	public final static boolean isDeviceS2006(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[5]) == 0) || (deviceName.indexOf("OPN2006") >= 0);
		}
		return false;
	}

	/**
	 * Any one of three conditions is enough; only 'Scanfob-q' is restricted to the start of the
	 * name.
	 */
	public final static boolean isDeviceScanfobQID(String deviceName) {
		if (deviceName!=null){
			return (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[6]) >= 0)
            || (deviceName.indexOf("qIDmini") >= 0)
            || (deviceName.indexOf("Scanfob-q") == 0);
		}
		return false;
	}

    /**
     * '1862U' must start the name; the other two markers may appear anywhere.
     */
    public final static boolean isDeviceU1862(String deviceName) {
        if (deviceName!=null){
            return (deviceName.indexOf("1862U") == 0) || (deviceName.indexOf("idC-1862") >= 0) || (deviceName.indexOf(Constants.BlE_DEVICE_NAME_READ[8]) >= 0);
        }
        return false;
    }

    /**
     * 'RSA' counts only as a prefix, but the longer marker may appear anywhere.
     */
    public final static boolean isDeviceCfRu5103(String deviceName) {
        if (deviceName!=null){
            return (deviceName.indexOf("idChamp Ultra-RSA") >= 0) || (deviceName.indexOf("RSA") == 0);
        }
        return false;
    }

    /**
     * Only the all-upper and all-lower spellings match; a mixed form such as 'Disto' does not.
     */
    public final static boolean isDeviceDISTO(String deviceName) {
        if (deviceName!=null){
            return (deviceName.indexOf("DISTO") >= 0) || (deviceName.indexOf("disto") >= 0);
        }
        return false;
    }

    /**
     * Any 'RTS' in the name rejects it, leaving such names to isDeviceBlueSnapRTS.
     */
    public final static boolean isDeviceBlueSnap(String deviceName) {
        if (deviceName!=null){
            return ((deviceName.indexOf("BlueSnapSP-") >= 0) || (deviceName.indexOf("BlueSnap") >= 0))
					&& (deviceName.indexOf("RTS") == -1);
        }
        return false;
    }

    /**
     * Matches 'GPS-' anywhere, with no other marker required.
     */
    public final static boolean isDeviceBlueSnapGPS(String deviceName) {
        if (deviceName!=null){
            return (deviceName.indexOf("GPS-") >= 0);
        }
        return false;
    }

	/**
	 * For names containing 'BlueSnap' this is the exact complement of isDeviceBlueSnap. A name
	 * that simply starts with 'RTS' also matches.
	 */
	public final static boolean isDeviceBlueSnapRTS(String deviceName) {
		if (deviceName!=null){
			return ((deviceName.indexOf("BlueSnap") >= 0) && (deviceName.indexOf("RTS") >= 0))
					|| (deviceName.indexOf("RTS") == 0);
		}
		return false;
	}

	/**
	 * The log is opened only when enabling and it is not already open. A false bEna neither closes
	 * the logger nor reads its state, so the second log line then reports false.
	 */
	@Override
	public void Logging(boolean bEna, String sPath){
        gLogger.putt("ScannerHandler:Logging: %B (%s)\n", (boolean)bEna, sPath);
        boolean flag = false;
        if(bEna){
            flag = gLogger.isOpened();
            if(!flag)
                flag = gLogger.open(sPath, true);
        }
        gLogger.putt("ScannerHandler:gLogger.isOpened() result=%B\n", flag);
    }

    /**
     * The cache is cleared before the delegate releases its resources. The delegate stays assigned
     * afterwards, so later calls still reach it.
     */
    @Override
    public void releaseResource() {
		if (m_Scanner != null) {
			m_Scanner.clearCache();
			m_Scanner.releaseResource();
		}
	}

    /**
     * null only when there is no delegate; otherwise whatever text the delegate currently holds.
     */
    @Override
    public String getData()
    {
		if (m_Scanner == null)
			return null;
        return m_Scanner.getData();
    }

	@Override
	public ByteArrayBuffer getDataArray()
	{
		if (m_Scanner == null)
			return null;
		return m_Scanner.getDataArray();
	}

	@Override
	public void startConfig(){
		if (m_Scanner != null)
			m_Scanner.startConfig();
    }

	@Override
	public void startBatch(){
		if (m_Scanner != null)
			m_Scanner.startBatch();
	}

	/**
	 * Logs for any delegate but forwards only to ScanfobScanner instances, including subclasses;
	 * other types ignore the request.
	 */
	@Override
	public void setCurrentTime(){
		if (m_Scanner != null){
			gLogger.putt("ScannerHandler.setCurrentTime[scanner:%d]\n", mScannerType);
			if(m_Scanner instanceof ScanfobScanner)
				m_Scanner.setCurrentTime();
		}
	}

	@Override
	public void notifyConnection(int bConnected) {
		if (m_Scanner != null)
			m_Scanner.notifyConnection(bConnected);
	}

	@Override
	public int getScannerType() { return mScannerType;}

	@Override
	public String getDeviceAddr() {
		return m_Scanner.m_DeviceAddr;
	}

	@Override
	public boolean parse() {
		if (m_Scanner == null)
			return false;
		return m_Scanner.parse();
	}

	@Override
	public void attach(ByteArrayBuffer baBuffer){
		if (m_Scanner != null)
			m_Scanner.attach(baBuffer);
	}

	@Override
	public void attach_with_characteristic(ByteArrayBuffer baBuffer){
		if (m_Scanner != null) {
			m_Scanner.attach_with_characteristic(baBuffer);
		}
	}

	@Override
	public void clearCache() {
		if (m_Scanner != null)
			m_Scanner.clearCache();
	}

	@Override
	public ArrayList<String> getBatchBarcodes(){
		if (m_Scanner == null)
			return null;
		return m_Scanner.getBatchBarcodes();
	}

	/**
	 * Only codes 17 and 18 support a trigger; every other code returns false without touching the
	 * delegate.
	 */
	@Override
	public boolean sendStartTrigger() {
		boolean rtn = false;
		switch (mScannerType) {
			case 17:
				rtn = ((UhfReader1128Scanner) m_Scanner).sendStartTrigger();
				break;
			case 18:
				rtn = ((UhfReader1153Scanner) m_Scanner).sendStartTrigger();
				break;
		}
		return rtn;
	}

	/**
	 * Only code 4 reacts; any other type ignores the call.
	 */
	@Override
	public void sendStopSearchTags(){
		if (m_Scanner != null) {
			switch (mScannerType) {
				case 4:
					((FS900Scanner) m_Scanner).sendStopSearchTags();
					break;
			}
		}
	}

	/**
	 * Five codes share the ScanfobScanner beam call; codes 20, 22 and 29 map the same request to
	 * their own scan, tag-read or measurement call; other codes do nothing.
	 */
	@Override
	public void issueBeam() {
		if (m_Scanner != null) {
			switch (mScannerType) {
				case 3:
				case 16:
				case 21:
				case 26:
				case 27:
					((ScanfobScanner) m_Scanner).issueBeam();
					break;
				case 20:
					((ScanfobQIDScanner) m_Scanner).doScan();
					break;
				case 22:
					((U1862Scanner) m_Scanner).readTag();
					break;
				case 29:
					((DISTOLeicaScanner) m_Scanner).Measurement();
					break;
			}
		}
	}

	/**
	 * Both flags are stored in scan_params for any delegate before the switch, so types without a
	 * case still keep the requested values. Beep reaches only codes 6 and 7, and vibrate only 6, 7
	 * and 29; codes 16, 20, 21, 22, 26 and 27 receive just the enable flag.
	 */
	@Override
	public void setConstantRead(boolean bEna, boolean bBeep, boolean bVibrate) {
		if (m_Scanner != null) {
			m_Scanner.scan_params.rfid_constant_read = bEna;
			m_Scanner.scan_params.bBeep = bBeep;
			switch (mScannerType) {
				case 6:
					((ScanfobUHFScanner) m_Scanner).setConstantRead(bEna, bBeep, bVibrate);
					break;
				case 7:
					((ScanfobHFScanner) m_Scanner).setConstantRead(bEna, bBeep, bVibrate);
					break;
                case 16:
				case 21:
				case 26:
				case 27:
				((ScanfobScanner) m_Scanner).setConstantRead(bEna);
					break;
				case 20:
					((ScanfobQIDScanner) m_Scanner).setCMode(bEna);
					break;
				case 22:
					((U1862Scanner) m_Scanner).setCMode(bEna);
					break;
				case 29:
					((DISTOLeicaScanner) m_Scanner).setConstantRead(bEna, bVibrate);
					break;
			}
		}
	}

	/**
	 * Codes 19 and 32 take no EPC argument, so epc is dropped for them; unlisted codes log that
	 * the scanner is not supported and write nothing.
	 */
	@Override
	public void writeUserData(String epc, String text, int interleavingByte) {
		if (m_Scanner != null) {
			switch (mScannerType) {
				case 6:
					((ScanfobUHFScanner) m_Scanner).writeUserData(epc, text, interleavingByte);
					break;
				case 7:
					((ScanfobHFScanner) m_Scanner).writeUserData(epc, text, interleavingByte);
					break;
				case 19:
					((VWandScanner) m_Scanner).writeUserData(text, interleavingByte);
					break;
				case 22:
					((U1862Scanner) m_Scanner).writeUserData(epc, text, interleavingByte);
					break;
                case 31:
                    ((NF2Scanner) m_Scanner).writeUserData(epc, text, interleavingByte);
                    break;
                case 32:
                    ((idChampDX1Scanner) m_Scanner).writeUserData(text, interleavingByte);
                    break;
				case 23:
					((RS4Scanner) m_Scanner).writeUserData(epc, text, interleavingByte);
					break;
				default:
                    gLogger.putt("Scanner not supported\n");
                    break;
			}
		}
	}

	/**
	 * Unlisted codes return without any log line, unlike writeUserData.
	 */
	@Override
	public void writeEPC(String epc) {
		if (m_Scanner != null) {
			switch (mScannerType) {
				case 6:
					((ScanfobUHFScanner) m_Scanner).writeEPC(epc);
					break;
				case 8:
					((IP30Scanner) m_Scanner).writeEPC(epc);
					break;
				case 22:
					((U1862Scanner) m_Scanner).writeEPC(epc);
					break;
			}
		}
	}

	/**
	 * Only codes 6, 7 and 23 lock tags; other types ignore the request.
	 */
	@Override
	public void lockTag(String accessPwd) {
		if (m_Scanner != null) {
			switch (mScannerType) {
				case 6:
					((ScanfobUHFScanner) m_Scanner).lockTag(accessPwd);
					break;
				case 7:
					((ScanfobHFScanner) m_Scanner).lockTag(accessPwd);
					break;
				case 23:
					((RS4Scanner) m_Scanner).lockTag(accessPwd);
					break;
			}
		}
	}

	/**
	 * Three codes respond; the others ignore the request and nothing is read.
	 */
	@Override
	public void readUserData(int startReadAddr, int size, String accessPwd) {
		if (m_Scanner != null) {
			switch (mScannerType) {
				case 6:
					((ScanfobUHFScanner) m_Scanner).readUserData(startReadAddr, size, accessPwd);
					break;
				case 7:
					((ScanfobUHFScanner) m_Scanner).readUserData(startReadAddr, size, accessPwd);
					break;
                case 32:
                    ((idChampDX1Scanner) m_Scanner).readUserData(startReadAddr, size, accessPwd);
                    break;
			}
		}
	}

	/**
	 * The flag is stored for any delegate; only ScanfobScanner instances then get a call, which
	 * takes no argument and runs after the field is written.
	 */
	@Override
	public void setShowBatt(boolean show_batt){
		if (m_Scanner != null) {
			m_Scanner.scan_params.show_batt = show_batt;
			if(m_Scanner instanceof ScanfobScanner)
				((ScanfobScanner)m_Scanner).setShowBatt();
		}
	}

	/**
	 * Copies three fields into scan_params, pushes the formats and delimiter to RfidScanner
	 * delegates, then sends a type-specific start command. The copy must come first, because the
	 * code-4 and code-5 branches read scan_params rather than the argument.
	 */
	@Override
	public void StartRfidSearchTag(ScannerParams scan_param){
		if (m_Scanner != null){
			//attach scan_params
			m_Scanner.scan_params.rfid_constant_read = scan_param.rfid_constant_read;
			m_Scanner.scan_params.tid_posting_format = scan_param.tid_posting_format;
			m_Scanner.scan_params.tag_type = scan_param.tag_type;
			//global setting
			if(m_Scanner instanceof RfidScanner){
				((RfidScanner)m_Scanner).setConstantRead(scan_param.rfid_constant_read);
				((RfidScanner)m_Scanner).setEpcPostingFormat(scan_param.epc_posting_format);
				((RfidScanner)m_Scanner).setTidPostingFormat(scan_param.tid_posting_format);
                ((RfidScanner)m_Scanner).setUTidUPostingFormat(scan_param.utidu_posting_format);
				((RfidScanner)m_Scanner).setUserDataPostingFormat(scan_param.userdata_posting_format);
				((RfidScanner)m_Scanner).setDelimiter(scan_param.rfid_delimiter);
			}
			//send command
			switch(mScannerType){
				case 6:
					((ScanfobUHFScanner)m_Scanner).sendStartTriggerUHF();
					break;
				case 7:
					((ScanfobHFScanner)m_Scanner).sendStartTriggerHF();
					break;
				// Example: when tag_type equals TAG_TYPE_LIST[1] a TID search starts, when it
				// equals entry 0 an EPC search starts, and any other value sends nothing.
				case 4:
					if(m_Scanner.scan_params.tag_type.contentEquals(Constants.TAG_TYPE_LIST[1]))
						((FS900Scanner)m_Scanner).sendStartSearchTagsTID();
					else if(m_Scanner.scan_params.tag_type.contentEquals(Constants.TAG_TYPE_LIST[0]))
						((FS900Scanner)m_Scanner).sendStartSearchTagsEPC();
					break;
				// Code 5 starts only in constant-read mode; otherwise no command is sent.
				case 5:
					if(m_Scanner.scan_params.rfid_constant_read){
						((IDBlueScanner)m_Scanner).sendStartScanning();
					}
					break;
				case 17:
					((UhfReader1128Scanner)m_Scanner).sendStartTrigger();
					break;
				case 18:
					((UhfReader1153Scanner)m_Scanner).sendStartTrigger();
					break;
			}
		}
	}

	/**
	 * Chooses between a soft and a full configuration, copies the settings from the argument into
	 * scan_params, applies RfidScanner, ScanfobScanner and per-type settings, then sends the
	 * chosen command last.
	 */
	@Override
	public void StartConfig(ScannerParams scan_param){
		if (m_Scanner != null){
			gLogger.putt("ScannerHandler.StartConfig[scanner:%d]\n", mScannerType);

			// Soft configuration needs code 32, a configuration that has already run, and an
			// unchanged NFC mode. The comparison must run before the copy below overwrites the
			// stored mode. Example: a second call with the same mode string leads to
			// startSoftConfig; a changed mode leads to startConfig.
			boolean bSoftConfig = false;
			if(!m_Scanner.isFirstConfig) {
				switch(mScannerType){
					case 32:
						bSoftConfig = (m_Scanner.scan_params.rfid_scanfob_nfc_mode.equals(scan_param.rfid_scanfob_nfc_mode));
						break;
					default:
						bSoftConfig = false;
						break;
				}
			}
			gLogger.putt("ScannerHandler.StartConfig: isFirstConfig=%B, bSoftConfig=%B]\n", m_Scanner.isFirstConfig, bSoftConfig);

			//attach scan_params
			m_Scanner.scan_params.rfid_constant_read = scan_param.rfid_constant_read;
			m_Scanner.scan_params.rfid_rssi_post = scan_param.rfid_rssi_post;
			m_Scanner.scan_params.show_batt = scan_param.show_batt;
			m_Scanner.scan_params.rfid_scanning_time = scan_param.rfid_scanning_time;
			m_Scanner.scan_params.rfid_interval_time = scan_param.rfid_interval_time;
            m_Scanner.scan_params.rfid_reader_power = scan_param.rfid_reader_power;
			m_Scanner.scan_params.rfid_scanfob_nfc_mode = scan_param.rfid_scanfob_nfc_mode;
			m_Scanner.scan_params.epc_posting_format = scan_param.epc_posting_format;
			m_Scanner.scan_params.tid_posting_format = scan_param.tid_posting_format;
            m_Scanner.scan_params.utidu_posting_format = scan_param.utidu_posting_format;
			m_Scanner.scan_params.userdata_posting_format = scan_param.userdata_posting_format;
            m_Scanner.scan_params.userdata_size = scan_param.userdata_size;
			m_Scanner.scan_params.tag_type = scan_param.tag_type;
			m_Scanner.scan_params.rfid_delimiter = scan_param.rfid_delimiter;
			m_Scanner.scan_params.bBeep = scan_param.bBeep;
			m_Scanner.scan_params.batch_mode = scan_param.batch_mode;
			m_Scanner.scan_params.autoclear_batch = scan_param.autoclear_batch;
			m_Scanner.scan_params.setup_time = scan_param.setup_time;
			m_Scanner.scan_params.packet_by_timer = scan_param.packet_by_timer;
			m_Scanner.scan_params.bRawMode = scan_param.bRawMode;
			m_Scanner.scan_params.RS4BLEMode = scan_param.RS4BLEMode;
			m_Scanner.scan_params.auto_off_time = scan_param.auto_off_time;
			m_Scanner.scan_params.RS4PACSCredentialFormat = scan_param.RS4PACSCredentialFormat;
			m_Scanner.scan_params.byteOrderPost = scan_param.byteOrderPost;
			//global setting
			if(m_Scanner instanceof RfidScanner){
				((RfidScanner)m_Scanner).setRssiPost(scan_param.rfid_rssi_post);
				((RfidScanner)m_Scanner).setConstantRead(scan_param.rfid_constant_read);
				((RfidScanner)m_Scanner).setScanningTime(scan_param.rfid_scanning_time);
				((RfidScanner)m_Scanner).setIntervalTime(scan_param.rfid_interval_time);
				((RfidScanner)m_Scanner).setEpcPostingFormat(scan_param.epc_posting_format);
				((RfidScanner)m_Scanner).setTidPostingFormat(scan_param.tid_posting_format);
                ((RfidScanner)m_Scanner).setUTidUPostingFormat(scan_param.utidu_posting_format);
				((RfidScanner)m_Scanner).setUserDataPostingFormat(scan_param.userdata_posting_format);
                ((RfidScanner)m_Scanner).setUserDataSize(scan_param.userdata_size);
				((RfidScanner)m_Scanner).setDelimiter(scan_param.rfid_delimiter);
				((RfidScanner)m_Scanner).setPower(scan_param.rfid_reader_power);
			}
			// Batch settings apply to any ScanfobScanner instance, whatever its type code.
			if(m_Scanner instanceof ScanfobScanner)
			{
				((ScanfobScanner)m_Scanner).setBatchMode(scan_param.batch_mode, scan_param.autoclear_batch, scan_param.setup_time);
			}

			switch(mScannerType){
				// Only code 0 takes the start and action bytes from the argument, writing them
				// both to the live fields and to scan_params.
				case 0:
					gLogger.putt("ScannerHandler.StartConfig[scanner:%d] StartByte=%d StartByte=%d\n", mScannerType, scan_param.iStartByte, scan_param.iActionByte);
					m_Scanner.m_iStartByte = scan_param.iStartByte;
					m_Scanner.m_iActionByte = scan_param.iActionByte;
					m_Scanner.scan_params.iStartByte = scan_param.iStartByte;
					m_Scanner.scan_params.iActionByte = scan_param.iActionByte;
					break;
                // Code 4 stops any running tag search before the configuration command goes out.
                case 4:
                    ((FS900Scanner)m_Scanner).sendStopSearchTags();
                    break;
                case 6:
					((ScanfobUHFScanner) m_Scanner).setScanningTime(scan_param.rfid_scanning_time);
					((ScanfobUHFScanner) m_Scanner).setIntervalTime(scan_param.rfid_interval_time);
					((ScanfobUHFScanner) m_Scanner).setBeep(m_Scanner.scan_params.bBeep);
                    ((ScanfobUHFScanner) m_Scanner).setAutoOffTime(m_Scanner.scan_params.auto_off_time);
                    break;
				case 7:
					((ScanfobHFScanner) m_Scanner).setTidPostingFormat(scan_param.tid_posting_format);
                    ((ScanfobHFScanner) m_Scanner).setUTidUPostingFormat(scan_param.utidu_posting_format);
					((ScanfobUHFScanner) m_Scanner).setScanningTime(scan_param.rfid_scanning_time);
					((ScanfobUHFScanner) m_Scanner).setIntervalTime(scan_param.rfid_interval_time);
					((ScanfobHFScanner) m_Scanner).setIsoMode(m_Scanner.scan_params.rfid_scanfob_nfc_mode);
					((ScanfobHFScanner) m_Scanner).setBeep(m_Scanner.scan_params.bBeep);
                    ((ScanfobHFScanner) m_Scanner).setAutoOffTime(m_Scanner.scan_params.auto_off_time);
                    break;
			}
			//send command
			if(bSoftConfig){
				m_Scanner.startSoftConfig();
			}else {
				m_Scanner.startConfig();
			}
		}
	}

	/**
	 * Ignored when the delegate is not an RfidScanner.
	 */
	@Override
	public void setUserDataPostingFormat(String format){
		if(m_Scanner != null){
			if(m_Scanner instanceof RfidScanner)
				((RfidScanner)m_Scanner).setUserDataPostingFormat(format);
		}
	}

	@Override
	public void setIsReadOnlyUserDataNDEF(boolean isReadOnly){
		if(m_Scanner != null){
			if(m_Scanner instanceof RfidScanner)
				((RfidScanner)m_Scanner).setIsReadOnlyUserDataNDEF(isReadOnly);
		}
	}

    /**
     * instanceof is false for null, so no separate null check is needed here.
     */
    @Override
    public void writeNDEFMessage(String epc, byte[] data, int interleavingByte){
		if(m_Scanner instanceof RfidScanner)
        	((RfidScanner)m_Scanner).writeNDEFMessage(epc, data, interleavingByte);
	}

    @Override
    public void writeNDEFMessageWithReadCheck(String epc, byte[] data, int interleavingByte){
		if(m_Scanner instanceof RfidScanner)
        	((RfidScanner)m_Scanner).writeNDEFMessageWithReadCheck(epc, data, interleavingByte);
	}

	@Override
	public void setRawMode(boolean bEna){
		if(m_Scanner != null)
			m_Scanner.setRawMode(bEna);
	}

    @Override
    public void setBleName(String ble_name){
        if(m_Scanner != null)
            m_Scanner.setBleName(ble_name);
    }

	/**
	 * Returns the delegate's live start byte, which StartConfig writes for code 0 and setStartByte
	 * writes directly; scan_params is not read.
	 */
	@Override
	public int getStartByte(){
		int iBarcodeStartDelimiter_ByteValue = 0; //NUL
		if(m_Scanner != null)
			iBarcodeStartDelimiter_ByteValue = m_Scanner.m_iStartByte;
		gLogger.putt("ScannerHandler.getStartByte[type=%d]: %d\n", m_Scanner.m_iScannerType, iBarcodeStartDelimiter_ByteValue);
		return iBarcodeStartDelimiter_ByteValue;
	}

	/**
	 * Writes only the live field; scan_params.iStartByte keeps its earlier value.
	 */
	@Override
	public void setStartByte(int iBarcodeStartDelimiter_ByteValue){
		m_Scanner.m_iStartByte = iBarcodeStartDelimiter_ByteValue;
		gLogger.putt("***** ScannerHandler.setStartByte[type=%d]: %d\n", m_Scanner.m_iScannerType, iBarcodeStartDelimiter_ByteValue);
	}

	/**
	 * Follows the getStartByte pattern with 13 as the starting value.
	 */
	@Override
	public int getActionByte(){
		int iBarcodeActionDelimiter_ByteValue = 13; //CR
		if(m_Scanner != null)
			iBarcodeActionDelimiter_ByteValue = m_Scanner.m_iActionByte;
		gLogger.putt("ScannerHandler.getActionByte[type=%d]: %d\n", m_Scanner.m_iScannerType, iBarcodeActionDelimiter_ByteValue);
		return iBarcodeActionDelimiter_ByteValue;
	}

	/**
	 * Like setStartByte, only the live field changes, not scan_params.
	 */
	@Override
	public void setActionByte(int iBarcodeActionDelimiter_ByteValue){
		m_Scanner.m_iActionByte = iBarcodeActionDelimiter_ByteValue;
		gLogger.putt("***** ScannerHandler.setActionByte[type=%d]: %d\n", m_Scanner.m_iScannerType, iBarcodeActionDelimiter_ByteValue);
	}

	/**
	 * Codes 6, 7 and 8 return the delegate to barcode mode; other types ignore the timeout.
	 */
	@Override
	public void TimeoutWriteEPC(){
		if (m_Scanner != null) {
			gLogger.putt("ScannerHandler.TimeoutWriteEPC[type=%d]: %d\n", m_Scanner.m_iScannerType);
			switch (mScannerType) {
				case 6:
				case 7:
				case 8:
					m_Scanner.setBarcodeMode();
					break;
			}
		}
	}

	/**
	 * Only code 103 passes the four values to its setters; other types just log the request.
	 */
	@Override
	public void BlueSnapSetup(String remoteAddr, String pin, boolean isAutoconnect, boolean isAuthen){
		if (m_Scanner != null){
			gLogger.putt("***** ScannerHandler.BlueSnapSetup [type:%d] Address:%s remote_addr=%s pin=%s auto_connect=%B authen=%B\n", mScannerType, m_Scanner.m_DeviceAddr, remoteAddr, pin, isAutoconnect, isAuthen);
			switch (mScannerType) {
				case 103:
					((BlueSnapSetupScanner) m_Scanner).setRemoteAddr(remoteAddr);
					((BlueSnapSetupScanner) m_Scanner).setPin(pin);
					((BlueSnapSetupScanner) m_Scanner).setAutoconnect(isAutoconnect);
					((BlueSnapSetupScanner) m_Scanner).setAuthen(isAuthen);
					break;
			}
		}
	}

	@Override
	public void startDisconnect(){
		if (m_Scanner != null){
			gLogger.putt("***** ScannerHandler.startDisconnect [type:%d] Address:%s\n", mScannerType, m_Scanner.m_DeviceAddr);
			m_Scanner.startDisconnect();
		}
	}

	@Override
	public void setupRS4ContactlessConfig(RS4ContactlessConfig config)
	{
		if (m_Scanner != null || config != null)
		{
			gLogger.putt("***** ScannerHandler.setupRS4ContactlessConfig\n");
			((RS4Scanner) m_Scanner).setupContactlesConfigSettings(config);
		}
	}

	@Override
	public void startRS4ContactlessConfigReading()
	{
		if (m_Scanner != null)
		{
			gLogger.putt("***** ScannerHandler.startRS4ContactlessConfigReading\n");
			((RS4Scanner) m_Scanner).startRS4ContactlessConfigReading();
		}
	}

	/**
	 * -1 means there is no delegate; otherwise the delegate's stored mode.
	 */
	@Override
	public int getMode() {
		return m_Scanner != null ? m_Scanner.m_iMode : -1;
	}

	/**
	 * Only code 33 can set the line; for any other delegate the result stays false.
	 */
	@Override
	public boolean setRTSline(int value, int uart_number) {
		boolean result = false;
		if ((m_Scanner != null) && (mScannerType == 33))
		{
			result = ((BlueSnapRTSScanner) m_Scanner).setRTSline(value, uart_number);
		}
		return result;
	}

	/**
	 * Looks up an Android resource id by reflection: it scans the nested classes of PackageName +
	 * '.R', compares the part of each class name after '$' with className, and reads the static
	 * int field called name. Example: ('com.example.app', 'string', 'title') reads
	 * com.example.app.R$string.title. Returns 0 when the R class or the field is missing or the
	 * lookup fails; a missing R class returns without a log line.
	 */
	public int getResourseIdByName(String PackageName, String className, String name) {
		int id = 0;
		try {
			for (int index = 0 ; index < Class.forName(PackageName + ".R").getClasses().length ; index++) {
				// Nested class names have the form Outer$Inner, so index 1 of the split is the
				// inner name, such as 'string'.
				if (Class.forName(PackageName + ".R").getClasses()[index].getName().split("\\$")[1].equals(className)) {
					if (Class.forName(PackageName + ".R").getClasses()[index] != null) {
						// For a static field, getInt ignores its object argument, so passing the
						// class object works.
						id = Class.forName(PackageName + ".R").getClasses()[index].getField(name).getInt(Class.forName(PackageName + ".R").getClasses()[index]);
						gLogger.putt((String.format("+++ getResourseIdByName :%d\n", id)));
					}
					// The loop stops after the first nested class whose name matches.
					break;
				}
			}
		} catch (ClassNotFoundException e) {
			return id;
		} catch (IllegalArgumentException e) {
			gLogger.putt("getResourseIdByName.IllegalArgumentException: %s\n", e.getMessage());
		} catch (SecurityException e) {
			gLogger.putt("getResourseIdByName.SecurityException: %s\n", e.getMessage());
		} catch (IllegalAccessException e) {
			gLogger.putt("getResourseIdByName.IllegalAccessException: %s\n", e.getMessage());
		} catch (NoSuchFieldException e) {
			gLogger.putt("getResourseIdByName.NoSuchFieldException: %s\n", e.getMessage());
		}
		return id;
	}

}
