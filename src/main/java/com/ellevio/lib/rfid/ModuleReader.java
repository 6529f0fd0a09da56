/*
 * Drives an RFID module over a 115200-baud serial link through the Reader base class, with a
 * SerialConnection carrying bytes and a ReaderController speaking the module protocol. connect()
 * powers the module, marks the reader Connecting and opens the port. The connection then reports
 * state to onStateChanged, which runs protocol.init() on its own thread before Connected is
 * published. Commands such as inventory and stop go through the controller, and its packet
 * callbacks are relayed to Reader's post methods. Each operation first checks that both fields are
 * non-null, and destroy() clears them.
 */
package com.ellevio.lib.rfid;

import com.ellevio.lib.log.Log;
import com.ellevio.lib.reader.Reader;
import com.ellevio.lib.device.connection.SerialConnection;
import com.ellevio.lib.device.connection.listener.StateListener;
import com.ellevio.lib.device.control.ReaderController;
import com.ellevio.lib.rfid.listener.PacketListener;
import com.ellevio.lib.device.error.CommException;
import com.ellevio.lib.reader.rfid.params.PowerRange;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;
import com.ellevio.lib.reader.rfid.types.ReaderState;
import com.ellevio.lib.system.ModuleControl;
import com.ellevio.lib.system.device.DeviceTypeDetector;
import com.ellevio.lib.util.ThreadUtil;

/**
 * Receives connection state through StateListener (registered in the constructor) and module
 * packets through PacketListener (registered by protocol.start(this) in connect()).
 */
public class ModuleReader extends Reader implements StateListener, PacketListener {

	private static final String TAG = ModuleReader.class.getSimpleName();

	// 장치와의 연결을 위한 인스턴스
	private SerialConnection connection;
	// 장치와의 통신을 담당
	private ReaderController protocol;

	/**
	 * The listener is registered before the controller is built, so every state change of this
	 * connection reaches onStateChanged.
	 */
	public ModuleReader() {
		// 장치를 제어하기 위한 인스턴스
		connection = new SerialConnection(getPortName(), 115200);
		connection.setListener(this);
		protocol = new ReaderController(connection);
	}

	/**
	 * Probes for a module by doing a full connect, waiting in 10 ms steps until the state leaves
	 * Connecting, and then always disconnecting. The result is true only if the state settled on
	 * Connected, which onStateChanged sets only after protocol.init() succeeded.
	 */
	@Override
	protected boolean check() {
		boolean bSuccess = false;

		if (connect()) {
			while (getState() == ReaderState.Connecting) {
				ThreadUtil.sleep(10L);
			}

			if (LogLevel.isEnabled(1)) {
				Log.info(TAG, "INFO. check() - [%s]", getState());
			}
			bSuccess = (getState() == ReaderState.Connected);
			disconnect();
		} else {
			Log.error(TAG, "ERROR. check() - Failed to connect rfid reader");
		}
		return bSuccess;
	}

	/**
	 * disconnect() has to run before the fields are nulled, since it returns early once they are
	 * null and the module would stay powered. Afterwards, the command methods return
	 * InvalidInstance, the getters throw CommException and getAction() returns Stop.
	 */
	@Override
	public void destroy() {
		disconnect();

		connection = null;
		protocol = null;

		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "INFO. destroy()");
		}
		super.destroy();
	}

	/**
	 * The chosen branch depends on the detected device. AT311, AT312 and XCRF1003 always have
	 * module power cut first, and enabling turns it back on after 10 ms, so connecting
	 * power-cycles the module. The AT911 and AT511 family set reader power directly. Any other
	 * type logs an error and returns without the info log.
	 */
	public void powerControl(boolean enable) {
		switch (DeviceTypeDetector.detect()) {
		case AT311:
		case AT312:
		case XCRF1003:
			ModuleControl.setModulePower(false);
			if (enable) {
				ThreadUtil.sleep(10L);
				ModuleControl.setModulePower(true);
			}
			break;
			
		case AT911:
		case AT911N:
		case AT511:
		case AT911_HILTI_US:
		case AT911_HILTI_EU:
		case AT911N_HILTI_US:
		case AT911N_HILTI_EU:
			ModuleControl.setReaderPower(enable);
			break;
		
		default:
			Log.error(TAG, "ERROR. powerControl(%s) - Not supported RFID module", enable);
			return;
		}

		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "INFO. powerControl(%s)", enable);
		}
	}

	/**
	 * A true result means only that the serial port opened. Connected arrives later through
	 * onStateChanged, and callers such as check() must wait for it. An already Connected reader
	 * returns true without touching power.
	 */
	@Override
	public boolean connect() {
		boolean bSuccess = true;

		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. connect() - Invalid reader instance");
			return false;
		}

		// 이미 연결되어 있을 경우
		if (getState() == ReaderState.Connected) {
			if (LogLevel.isEnabled(1)) {
				Log.info(TAG, "INFO. connect() - Already connected");
			}
			return true;
		}

		powerControl(true);
		// Connecting is set here, not left to the connection's notification thread, so check()
		// waits for the outcome instead of seeing the state from before.
		setState(ReaderState.Connecting);

		// 모듈 연결 시도
		if (!connection.connect()) {
			Log.error(TAG, "ERROR. connect() - Faield to connect device");
			// disconnect() here cuts the power switched on above and moves the state from
			// Connecting to Disconnected.
			disconnect();
			bSuccess = false;
		} else {
			protocol.start(this);
			if (LogLevel.isEnabled(1)) {
				Log.info(TAG, "INFO. connect()");
			}
		}

		return bSuccess;
	}

	/**
	 * Order is protocol, then serial port, then power, so the controller stops before its port
	 * closes and the port closes before the module loses power.
	 */
	@Override
	public void disconnect() {
		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. disconnect() - Invalid reader instance");
			return;
		}

		protocol.stop();
		connection.disconnect();
		powerControl(false);
		// Set here too, so a connect() right after this one does not find the old Connected.
		setState(ReaderState.Disconnected);

		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "INFO. disconnect()");
		}
	}

	@Override
	public ReaderError readEpc6cTag() {
		ReaderError nError = ReaderError.NoError;

		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. readEpc6cTag() - Invalid reader instance");
			return ReaderError.InvalidInstance;
		}

		// EPC 읽기 위한 명령 전송
		nError = protocol.inventory(false);
		if (nError != ReaderError.NoError) {
			Log.error(TAG, "ERROR. readEpc6cTag() - Failed to read EPC command [%s]", nError);
		} else {
			if (LogLevel.isEnabled(1)) {
				Log.info(TAG, "INFO. readEpc6cTag()");
			}
			nError = ReaderError.NoError;
		}

		return nError;
	}

	@Override
	public ReaderError inventory6cTag() {
		ReaderError nError = ReaderError.NoError;

		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. inventory6cTag() - Invalid reader instance");
			return ReaderError.InvalidInstance;
		}

		// EPC 읽기 위한 명령 전송
		nError = protocol.inventory(true);
		if (nError != ReaderError.NoError) {
			Log.error(TAG, "ERROR. inventory6cTag() - Failed to inventory command [%s]", nError);
		} else {
			if (LogLevel.isEnabled(1)) {
				Log.info(TAG, "INFO. inventory6cTag()");
			}
			nError = ReaderError.NoError;
		}

		return nError;
	}

	@Override
	public ReaderError stopOperation() {
		ReaderError nError = ReaderError.NoError;

		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. stop() - Invalid reader instance");
			return ReaderError.InvalidInstance;
		}

		// 중지 명령 전송
		nError = protocol.stopOperation();
		if (nError != ReaderError.NoError) {
			Log.error(TAG, "ERROR. stop() - Failed to stop command [%s]", nError);
		} else {
			if (LogLevel.isEnabled(1)) {
				Log.info(TAG, "INFO. stop()");
			}
			nError = ReaderError.NoError;
		}

		return nError;
	}

	@Override
	public String getFirmwareVersion() throws CommException {
		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. getFirmwareVersion() - Invalid reader instance");
			throw new CommException(ReaderError.InvalidInstance);
		}

		String sVersion = protocol.getVersion();
		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "INFO. getFirmwareVersion() - [%s]", sVersion);
		}
		return sVersion;
	}

	@Override
	public ReaderAction getAction() {
		ReaderAction action;

		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. getAction() - Invalid reader instance");
			return ReaderAction.Stop;
		}

		action = protocol.getState();
		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "INFO. getAction() - [%s]", action);
		}
		return action;
	}

	@Override
	public int getOperationTime() throws CommException {
		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. getOperationTime() - Invalid reader instance");
			throw new CommException(ReaderError.InvalidInstance);
		}

		int nTime = protocol.getOperationTime();
		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "INFO. getOperationTime() - [%d]", nTime);
		}
		return nTime;
	}

	@Override
	public PowerRange getPowerRange() throws CommException {
		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. getPowerRange() - Invalid reader instance");
			throw new CommException(ReaderError.InvalidInstance);
		}

		// The controller may return null, which is passed on and logged as "NULL".
		PowerRange range = protocol.getPowerRange();
		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "INFO. getPowerRange() - [%s]", (range == null) ? "NULL" : range);
		}
		return range;
	}

	@Override
	public int getPowerLevel() throws CommException {
		// 인스턴스 검사
		if (protocol == null || connection == null) {
			Log.error(TAG, "ERROR. getPower() - Invalid reader instance");
			throw new CommException(ReaderError.InvalidInstance);
		}

		int nLevel = protocol.getPowerLevel();
		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "INFO. getPower() - [%d]", nLevel);
		}
		return nLevel;
	}

	@Override
	public void onStateChanged(ReaderState state) {
		if (state == ReaderState.Connected) {
			// 기본 설정 읽기/쓰기
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// 모듈 설정 동기화
						protocol.init();
					} catch (CommException e) {
						Log.exception(TAG, e, "ERROR. onStateChanged(%s) - Failed to initialize module", ReaderState.Connected);
						disconnect();
						return;
					}
					setState(ReaderState.Connected);
				}
			}).start();
		} else {
			setState(state);
		}

		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "EVENT. onStateChanged(%s)", state);
		}
	}

	@Override
	public void onActionChanged(ReaderAction action) {
		// 명령 변경을 알림
		postAction(action);
		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "EVENT. onActionChanged(%s)", action);
		}
	}

	@Override
	public void onErrorCode(String sEPC, int nData, int nRSSI) {
		// 읽은 태그 정보를 알림
		postReadTag(sEPC, nData, nRSSI);
		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "EVENT. onReadTag([%s], %d, %d)", sEPC, nData, nRSSI);
		}
	}

	@Override
	public void onTagPacket(ReaderError error, ReaderAction action, String epc, String data, int nAppendix,
			int nRSSI) {
		postResult(error, action, epc, data, nAppendix, nRSSI);
		if (LogLevel.isEnabled(1)) {
			Log.info(TAG, "EVENT. onAccessResult(%s, %s, [%s], [%s], %d, %d)", error, action, (epc == null) ? "NULL" : epc,
					(data == null) ? "NULL" : data, nAppendix, nRSSI);
		}
	}
}
