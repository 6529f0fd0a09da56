/*
 * Stand-in for SEUIC's UHF RFID SDK of the A9 (a device vendor's code that no registry serves):
 * the module with the tags in its field (UHFService.putTagInField) and their memory.
 */
package com.seuic.uhf;

public class EPC {
    String id;

    public String getId() {
        return id;
    }
}
