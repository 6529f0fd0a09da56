package com.garrobex.chip;

public class Crc {
    /**
     * @brief Reverse the order of the bottom `width` bits in `r`.
     *
     * @param r
     * @param width
     * @return long
     */
    private static long reverseBits(long r, int width) {
        long ret = r;
        for (int i = 0; i < width; ++i) {
            long mask = 1;
            mask = mask << (width - i - 1);
            long test = (1l << i);
            if ((test & r) != 0) {
                ret = ret | mask;
            } else {
                mask = 0xFFFFFFFFFFFFFFFFl ^ mask;
                ret = ret & mask;
            }
        }

        return ret;
    }

    /**
     * @brief Compute the CRC.
     *
     * The result is masked to the bottom `width` bits of the parameters.
     *
     * @param p
     * @param data
     *
     * @return CRC value in the low bits of a long.
     */
    public static long compute(
            CrcParams p,
            byte[] data) 

    {
        long crc = p.init;

        // Last (msb) of len(crc) bits of number
        long crc_border_mask = 1l << (p.width - 1);

        // Which bits to check for overflow to ignore
        long overflow_mask = (crc_border_mask << 1) - 1l;

        // loop through the bytes in data
        for (int i = 0; i < data.length; ++i) {
            // perform crc loop for data
            // going from msb to lsb
            // with performed polynomial division
            long byte_length = 8;
            long byte_mask = 0x000000FFl;
            long b = data[i] & byte_mask;
            if (p.reflectIn) {
                b = reverseBits(b, 8);
            }
            crc ^= b << (p.width - byte_length);

            long bit;
            for (int j = 0; j < byte_length; j++) {
                bit = crc & crc_border_mask;
                if (bit != 0) {
                    crc = p.poly ^ (crc << 1);
                } else {
                    crc = crc << 1;
                }
            }
        }

        // if required, reflect out the crc
        if (p.reflectOut) {
            crc = reverseBits(crc, p.width);
        }

        long actual_crc = overflow_mask & (p.xorOut ^ crc);
        return actual_crc;
    } 

    /**
     * @brief Members for the CRC parameters
     *
     * Contains all parameters for the CRC.
     * Static CRC parameter definitions are also provided.
     */
    public static class CrcParams {

        public CrcParams(
                int width,
                long poly,
                long init,
                boolean reflectIn,
                boolean reflectOut,
                long xorOut) 
        {

            this.width = width;
            this.poly = poly;
            this.reflectIn = reflectIn;
            this.reflectOut = reflectOut;
            this.init = init;
            this.xorOut = xorOut;
        }

        // Data members
        private long init;
        private long poly;
        private boolean reflectIn;
        private int width;
        private boolean reflectOut;
        private long xorOut;

        /*
         * Standard CRC definitions
         */
        public static final CrcParams CRC16_A =new CrcParams(16,0x1021l,0xFFFFl,false,false,0x0);
        public static final CrcParams CRC16_B =new CrcParams(16,0x8005l,0x0l,true,true,0x0);
        public static final CrcParams CRC16_C =new CrcParams(16,0x1021l,0x0l,false,false,0x0);
        public static final CrcParams CRC16_D =new CrcParams(16,0x8408l,0x0,true,true,0x0);
        public static final CrcParams CRC32_A =new CrcParams(32,0x04c11db7l,0xFFFFFFFFl,true,true,0xFFFFFFFFl);
        public static final CrcParams CRC32_B =CRC32_A; // identical.
        public static final CrcParams CRC32_C =new CrcParams(32,0x1edc6f41l,0xFFFFFFFFl,true,true,0xFFFFFFFFl);
        public static final CrcParams CRC32_D =CRC32_C; // Same as CRC32-C
        public static final CrcParams CRC32_E =new CrcParams(32,0x741B8CD7l,0xFFFFFFFFl,true,true,0xFFFFFFFFl);
        public static final CrcParams CRC64_A =new CrcParams(64,0x1Bl,0xFFFFFFFFFFFFFFFFl,true,true,0xFFFFFFFFFFFFFFFFl);
        public static final CrcParams CRC64_B =new CrcParams(64,0x42f0e1eba9ea3693l,0xFFFFFFFFFFFFFFFFl,true,true,0xFFFFFFFFFFFFFFFFl);

        /* Additional CRC definitions */
        public static final CrcParams CRC16_E =new CrcParams(16,0x1021l,0xFFFFl,true,true,0xFFFFl);
        public static final CrcParams CRC16_F =new CrcParams(16,0x1021l,0x6363l,true,true,0xFFFFl);
        public static final CrcParams CRC16_G =new CrcParams(16,0x1021l,0xC6C6l,true,true,0x0);
    }
}
