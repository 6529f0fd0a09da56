package com.garrobex.chip;

import android.content.Context;

/**
 * The reader's secure channel, through which iClass and Seos credentials give their PACS. Its
 * commands and session keys are the reader vendor's and the code holds none, so each command is
 * sent as an empty APDU (see CardCommands); the replies are checked here by their status words.
 */
class SecureChannel {
    private static SecureChannel instance;

    static synchronized SecureChannel getInstance(Context context) {
        if (instance == null) {
            instance = new SecureChannel();
        }
        return instance;
    }

    byte[] auth1Command() { return ApduCommands.emptyCommand(); }
    byte[] auth2Command() { return ApduCommands.emptyCommand(); }
    byte[] getPacsCommand() { return ApduCommands.emptyCommand(); }
    byte[] terminateCommand() { return ApduCommands.emptyCommand(); }

    boolean parseAuth1Response(byte[] reply) {
        return new ChipErrors(reply).getStatusWord() == 0x9000;
    }

    boolean parseAuth2Response(byte[] reply) {
        return new ChipErrors(reply).getStatusWord() == 0x9000;
    }

    /**
     * @return the PACS bytes of a successful reply, or null when it carries none
     */
    byte[] parsePacsResponse(byte[] reply) {
        ChipErrors response = new ChipErrors(reply);
        return response.getStatusWord() == 0x9000 ? response.getData() : null;
    }
}
