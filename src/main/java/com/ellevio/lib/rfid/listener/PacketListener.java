/*
 * Declares callbacks for a changed reader action, a tag packet carrying an error, action, EPC,
 * data, flags and word address, and an error code given by invoker, module id and error id.
 */
package com.ellevio.lib.rfid.listener;

import com.ellevio.lib.reader.rfid.types.ReaderAction;
import com.ellevio.lib.reader.rfid.types.ReaderError;

public interface PacketListener {

    void onActionChanged(ReaderAction data);

    void onTagPacket(ReaderError error, ReaderAction action, String epc, String data, int flags, int wordAddress);

    void onErrorCode(final String invoker, final int moduleId, final int errorId);

}
