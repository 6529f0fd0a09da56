/*
 * Holds the working state of an MD5 computation: four 32-bit chaining words, a 64-entry block
 * buffer and a processed-byte count.
 */
package com.garrobex.scanners.utils;

public class MD5State {
    /**
     * 64 element buffer of unsigned bytes.
     */
    short[] buffer;

    /**
     * current count of processed bytes
     */
    long count;

    /**
     * 4 32-bit words (interim result)
     */
    int[] state;

    /**
     * Copies only the first four entries of initialState into a fresh array, so initialState must
     * hold at least four.
     */
    public MD5State(int[] initialState) {
       buffer = new short[64];
       count = 0L;
       state = new int[4];
       this.state[0] = initialState[0];
       this.state[1] = initialState[1];
       this.state[2] = initialState[2];
       this.state[3] = initialState[3];
    }

    public MD5State(MD5State other) {
       this(other.state);
       for (int i = 0; i < buffer.length; i++) {
          buffer[i] = other.buffer[i];
       }
       for (int i = 0; i < state.length; i++) {
          state[i] = other.state[i];
       }
       count = other.count;
    }
}
