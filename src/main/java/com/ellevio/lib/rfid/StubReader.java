/*
 * Satisfies the Reader contract with fixed answers and no device traffic: check() and connect()
 * return false, disconnect() and onStateChanged() do nothing, and the getters return null or zero.
 */
package com.ellevio.lib.rfid;

import com.ellevio.lib.log.Log;
import com.ellevio.lib.reader.Reader;
import com.ellevio.lib.device.connection.SerialConnection;
import com.ellevio.lib.device.connection.listener.StateListener;
import com.ellevio.lib.device.control.DeviceController;
import com.ellevio.lib.reader.rfid.params.PowerRange;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;
import com.ellevio.lib.reader.rfid.types.ReaderState;

public class StubReader extends Reader implements StateListener {

	private static final String TAG = StubReader.class.getSimpleName();

	// 장치와의 연결을 위한 인스턴스
	private SerialConnection connection;
	// 장치와의 통신을 담당하는 프로토콜
	private DeviceController controller;

	/**
	 * The port and controller are created as in a real reader.
	 */
	public StubReader() {
		// 장치를 제어하기 위한 인스턴스
		connection = new SerialConnection(getPortName(), 115200);
		connection.setListener(this);
		controller = new DeviceController(connection);
	}
	
	@Override
	protected boolean check() {
		boolean bSuccess = false;

		return bSuccess;
	}

	/**
	 * Logs unconditionally, not gated by LogLevel, then clears both fields and hands over to
	 * Reader.destroy().
	 */
	@Override
	public void destroy() {
		disconnect();

		connection = null;
		controller = null;

		Log.info(TAG, "INFO. destroy()");
		super.destroy();
	}

	@Override
	public boolean connect() {
		boolean bSuccess = false;

		return bSuccess;
	}

	@Override
	public void disconnect() {
	}

	@Override
	public ReaderState getState() {
		return null;
	}

	@Override
	public ReaderAction getAction() {
		return null;
	}

	@Override
	public ReaderError readEpc6cTag() {
		return null;
	}

	@Override
	public ReaderError inventory6cTag() {
		return null;
	}

	@Override
	public ReaderError stopOperation() {
		return null;
	}

	@Override
	public String getFirmwareVersion() {
		return null;
	}

	@Override
	public int getOperationTime() {
		return 0;
	}

	@Override
	public PowerRange getPowerRange() {
		return null;
	}

	@Override
	public int getPowerLevel() {
		return 0;
	}
	
	@Override
	public void onStateChanged(ReaderState state) {
		
	}
}
