package com.ellevio.lib.reader.event;

import com.ellevio.lib.reader.Reader;
import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;
import com.ellevio.lib.reader.rfid.types.ReaderState;

/**
 * Calls arrive on the Reader's Handler thread, and only the most recently added listener receives
 * them. rssi and distance arrive already scaled: the raw value divided by 10, and the raw value
 * multiplied by 2.8125.
 */
public interface ReaderListener {
    /**
     * RFID 리더의 상태가 변경되면 발생
     * 
     * @param state
     *            RFID 리더 상태값
     */
    void onReaderStateChanged(Reader module, ReaderState state);

    /**
     * RFID 리더의 동작이 변경되면 발생
     * 
     * @param action
     *            RFID 리더 동작값
     */
    void onReaderActionChanged(Reader module, ReaderAction action);

    /**
     * RFID 태그가 인식되면 발생
     * 
     * @param epc
     *            RFID 태그 EPC 값
     * @param rssi
     *            RFID 태그 안테나 RSSI
     */
    void onReaderReadTag(Reader module, String epc, float rssi, float distance);

    /**
     * RFID 리더 동작의 결과가 전달되면 발생
     * 
     * @param epc
     *            RFID 태그 EPC 값
     * @param rssi
     *            RFID 태그 안테나 RSSI
     */
    void onReaderResult(Reader module, ReaderError result, ReaderAction action, String epc, String data, float rssi, float distance);

}
