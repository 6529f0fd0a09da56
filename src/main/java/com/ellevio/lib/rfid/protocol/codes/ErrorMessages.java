/*
 * Turns a numeric error code reported by the reader into its symbolic name through one static
 * lookup. The code space is grouped by value range: 0x00–0x31 for CSM, 0x1xx for host interface,
 * 0x200 for protocol, 0x3xx for RFTC, 0x4xx for IO, and 0x6xx and 0x7xx for the last two groups.
 * Within each group, every known value gets a fixed name. Any value without a case comes back as
 * eight uppercase hex digits, so the method returns a non-null string for every int. No state is
 * kept and no call order is needed.
 */
package com.ellevio.lib.rfid.protocol.codes;

import java.util.Locale;

/**
 * Only a static method is shown and the class has no fields, so callers use
 * ErrorMessages.describeError directly without creating an instance.
 */
public class ErrorMessages {

    /**
     * @brief Describe Error Code
     * @param error Error Code
     * @return String
     */
    public static String describeError(int error) {
        // The switch matches the exact int value, so the caller must pass the full code with its
        // group bits intact. For example, 0x0301 gives RFTC_ERR_BADHOPMODE, while passing only the
        // low byte 0x01 would give CSM_ERR_UNKNOWNCMD instead.
        switch (error) {
            // Zero is the only success value; every other named case describes a failure or a
            // reserved slot.
            case 0x00: return "MACERR_SUCCESS";

                // CSM
            case 0x01: return "CSM_ERR_UNKNOWNCMD";
            case 0x02: return "CSM_ERR_PREEXECPROC";
            case 0x03: return "CSM_ERR_POSTEXECPROC";
            case 0x04: return "CSM_ERR_BADENGTST1SUBCMD";
            case 0x05: return "CSM_ERR_MBPRDADDR";
            case 0x06: return "CSM_ERR_MBPWRADDR";
            case 0x07: return "CSM_ERR_SUBSYSINIT_CPU";
            case 0x08: return "CSM_ERR_SUBSYSINIT_DBG";
            case 0x09: return "CSM_ERR_SUBSYSINIT_CSM";
            case 0x0A: return "CSM_ERR_SUBSYSINIT_OEMCFG";
            case 0x0B: return "CSM_ERR_SUBSYSINIT_HOSTIF";
            case 0x0C: return "CSM_ERR_SUBSYSINIT_TILIF";
            case 0x0D: return "CSM_ERR_SUBSYSINIT_BIST";
            // There is no case for 0x0E, so the list skips from 0x0D to here, and 0x0E is handled
            // by the default branch, yielding "0000000E".
            case 0x0F: return "CSM_ERR_SUBSYSINIT_GPIO";
            case 0x10: return "CSM_ERR_SUBSYSINIT_RFTC";
            case 0x11: return "CSM_ERR_SUBSYSINIT_PROT";
            case 0x12: return "CSM_ERR_PROTSCHED_UNKST";
            case 0x13: return "CSM_ERR_PROTSCHED_AMBANT";
            case 0x14: return "CSM_ERR_PROTSCHED_NODESC";
            case 0x15: return "CSM_ERR_PROTSCHED_PORTDEF";
            case 0x16: return "CSM_ERR_PROTSCHED_NOFRQCH";
            case 0x17: return "CSM_ERR_PROTSCHED_BADREGION";
            case 0x18: return "CSM_ERR_PROTSCHED_BADFTIME";
            case 0x19: return "CSM_ERR_PROTSCHED_FTUNETO";
            case 0x1A: return "CSM_ERR_SUBSYSINIT_OEMHWOPTS";
            case 0x1B: return "CSM_ERR_SUBSYSINIT_NVMEMUPD";
            case 0x1C: return "CSM_ERR_BAD_RESET_KEY";
            case 0x1D: return "CSM_ERR_DEV_RESET_FAILED";
            case 0x1E: return "CSM_ERR_NVMEMUPD_ABORT_MACERRNO";
            case 0x1F: return "CSM_ERR_NVMEMUPD_INT_MEMBNDS";
            case 0x20: return "CSM_ERR_NVMEMUPD_ENTRYKEY";
            case 0x21: return "CSM_ERR_NVMEMUPD_NVFLUSH";
            case 0x22: return "CSM_ERR_NVMEMUPD_WRVERFAIL";
            case 0x23: return "CSM_ERR_INVAL_START_CHAN";
            case 0x24: return "CSM_ERR_PROTSCHED_UNK_ALGO";
            case 0x25: return "CSM_ERR_INVAL_PWRMODE";
            case 0x26: return "CSM_ERR_PWRMODE_CORRUPT";
            case 0x27: return "CSM_ERR_NVMEMUPD_TXFAIL";
            case 0x28: return "CSM_ERR_NVMEMUPD_UPD_BOUNDS";
            case 0x29: return "CSM_ERR_NVMEMUPD_UNKNOWN";
            case 0x2A: return "CSM_ERR_NVMEMUPD_RXTO";
            case 0x2B: return "CSM_ERR_GPIO_NOTAVAIL";
            case 0x2C: return "CSM_ERR_ANT_NOTAVAIL";
            case 0x2D: return "CSM_ERR_CMDNOTAVAILABLE";
            case 0x2E: return "CSM_ERR_NOCORDICDEF";
            case 0x2F: return "CSM_ERR_SUBSYSINIT_DEBUG";
            case 0x30: return "CSM_ERR_SUBSYSINIT_TRACE";
            // 0x31 is the highest CSM code, so any value from 0x32 up to 0x100 reaches the default
            // branch and is returned as hex.
            case 0x31: return "CSM_ERR_BUILD_TARGET_DEVICE_MISMATCH";

                // Host Interface
            case 0x101 : return "RESERVED_0x0101";
            // Host interface codes start at 0x101, and 0x100 itself has no case. Entries named
            // RESERVED_0x0... return a name that is just their own hex value rather than a
            // description.
            case 0x102 : return "HOSTIF_ERR_USBDESC";
            case 0x103 : return "HOSTIF_ERR_USBDESCIDX";
            case 0x104 : return "HOSTIF_ERR_USBTXEP0";
            case 0x105 : return "RESERVED_0x0105";
            case 0x106 : return "HOSTIF_ERR_USBRXBUFFSZ";
            case 0x107 : return "HOSTIF_ERR_RXUNKNOWN";
            case 0x108 : return "HOSTIF_ERR_TXUNKNOWN";
            case 0x109 : return "HOSTIF_ERR_BADIFSTATE";
            case 0x10A : return "RESERVED_0x010A";
            case 0x10B : return "HOSTIF_ERR_REGADDR";
            case 0x10C : return "RESERVED_0x010C";
            case 0x10D : return "HOSTIF_ERR_STRDESCINIT";
            case 0x10E : return "HOSTIF_ERR_SELECTORBNDS";
            case 0x10F : return "RESERVED_0x010F";
            case 0x110 : return "HOSTIF_ERR_PKTALIGN";
            case 0x111 : return "HOSTIF_ERR_BADRAWMODE";
            case 0x112 : return "HOSTIF_ERR_UNKLNKSTATE";
            case 0x113 : return "HOSTIF_ERR_UNKUSBSETUP";
            case 0x114 : return "HOSTIF_ERR_UARTRXBUFFSZ";
            case 0x115 : return "HOSTIF_ERR_RAWMODECTL";
            case 0x116 : return "HOSTIF_ERR_UNKHOSTIF";
            case 0x117 : return "HOSTIF_ERR_UNKREGSTD";
            case 0x118 : return "HOSTIF_ERR_DEBUGID";
            case 0x119 : return "HOSTIF_ERR_DEBUGOVERFLOW";
            case 0x11A : return "HOSTIF_ERR_REGREADONLY";
            case 0x11B : return "HOSTIF_ERR_REGWRITEONLY";
            case 0x11C : return "HOSTIF_ERR_BADREGIONINITVALUES";
            case 0x11D : return "HOSTIF_ERR_INVALIDENGTSTARG";

                // Protocol
            case 0x200 : return "PROTOCOL_ERR_TRUNCATION_UNSUPPORTED";

                // RFTC
            case 0x300 : return "RFTC_ERR_BADFRQCHAN";
            // RFTC codes run without gaps from 0x300 to 0x332, with 0x319 as the one reserved slot
            // returning a RESERVED name.
            case 0x301 : return "RFTC_ERR_BADHOPMODE";
            case 0x302 : return "RFTC_ERR_PLLFAILEDTOLOCK";
            case 0x303 : return "RFTC_ERR_XCVRADC_TIMEDOUT";
            case 0x304 : return "RFTC_ERR_FILTTUNE_TIMEOUT";
            case 0x305 : return "RFTC_ERR_AMBIENTTEMPTOOHOT";
            case 0x306 : return "RFTC_ERR_XCVRTEMPTOOHOT";
            case 0x307 : return "RFTC_ERR_PATEMPTOOHOT";
            case 0x308 : return "RFTC_ERR_PADELTATEMPTOOBIG";
            case 0x309 : return "RFTC_ERR_REVPWRLEVTOOHIGH";
            case 0x30A : return "RFTC_ERR_BADIFLNAGAIN";
            case 0x30B : return "RFTC_ERR_TXRF_BIT_FAILED";
            case 0x30C : return "RFTC_ERR_TXRF_BYTE_FAILED";
            case 0x30D : return "RFTC_ERR_TXRF_EOT_FAILED";
            case 0x30E : return "RFTC_ERR_TXRF_PREAM_FAILED";
            case 0x30F : return "RFTC_ERR_TXRF_FSYNC_FAILED";
            case 0x310 : return "RFTC_ERR_RXRF_ISR_TIMEOUT";
            case 0x311 : return "RFTC_ERR_INVALIDLINKPARMS";
            case 0x312 : return "RFTC_ERR_RXRF_INTERPKTTIMEOUT";
            case 0x313 : return "RFTC_ERR_NO_LINKPROFHDR";
            case 0x314 : return "RFTC_ERR_PROFILE_INVALID";
            case 0x315 : return "RFTC_ERR_DBMVALOUTOFRANGE";
            case 0x316 : return "RFTC_ERR_FWDPWRLEVTOOHIGH";
            case 0x317 : return "RFTC_ERR_NO_GROSSPWRENTRY";
            case 0x318 : return "RFTC_ERR_TARGETPWRTOOHIGH";
            case 0x319 : return "RESERVED_0x0319";
            case 0x31A : return "RFTC_ERR_ANTENNADISCONNECTED";
            case 0x31B : return "RFTC_ERR_UNREC_HWOPTFORMAT";
            case 0x31C : return "RFTC_ERR_HWOPT_BADFWDPWROPT";
            case 0x31D : return "RFTC_ERR_HWOPT_BADREVPWROPT";
            case 0x31E : return "RFTC_ERR_HWOPT_BADDRMFILTOPT";
            case 0x31F : return "RFTC_ERR_HWOPT_BADAMBTEMPOPT";
            case 0x320 : return "RFTC_ERR_HWOPT_BADPATEMPOPT";
            case 0x321 : return "RFTC_ERR_HWOPT_BADXCVRTEMPOPT";
            case 0x322 : return "RFTC_ERR_HWOPT_BADANTSENSOPT";
            case 0x323 : return "RFTC_ERR_BADIFLNAAGCRANGE";
            case 0x324 : return "RFTC_ERR_LPROFBADSELECTOR";
            case 0x325 : return "RFTC_ERR_BADXCVRADDR";
            case 0x326 : return "RFTC_ERR_XCVRADDRNOTINLIST";
            case 0x327 : return "RFTC_ERR_BAD_RFLNA_GAIN_REQ";
            case 0x328 : return "RFTC_ERR_BAD_IFLNA_GAIN_REQ";
            case 0x329 : return "RFTC_ERR_BAD_AGCMIX_GAIN_REQ";
            case 0x32A : return "RFTC_ERR_HWOPT_BADFWDPWRCOMPOPT";
            case 0x32B : return "RFTC_ERR_INVALID_PLL_DIVIDER_VALUE";
            case 0x32C : return "RFTC_ERR_SJC_EXTERNALLOTOOLOW";
            case 0x32D : return "RFTC_ERR_SJC_EXTERNALLONOTSELECTED";
            case 0x32E : return "RFTC_ERR_BADLOSOURCE";
            case 0x32F : return "RFTC_ERR_GENERALRANDOMDATA";
            case 0x330 : return "RFTC_ERR_XVCR_HEALTH_CHECK_FAIL";
            case 0x331 : return "RFTC_ERR_INVALID_OEM_PROFILE_HEADER";
            case 0x332 : return "RFTC_ERR_AUTO_READ_RX_FIFO";

            // The IO group starts at 0x401. The value 0x400 and the whole 0x5xx range have no
            // cases and reach the default branch.
            case 0x401 : return "IO_INVAL_RDMASK";
            case 0x402 : return "IO_INVAL_WRMASK";
            case 0x403 : return "IO_INVAL_PTR_RAM";
            case 0x404 : return "IO_INVAL_PTR_NV";
            case 0x405 : return "IO_INVAL_PTR_NV_ALIGN";
            case 0x406 : return "IO_NV_LOCK_ERR";
            case 0x407 : return "IO_NV_PROG_ERR";
            case 0x408 : return "IO_OEMCFG_ADDR_BOUNDS";
            case 0x409 : return "IO_OEMCFG_NV_BOUNDS";
            case 0x40A : return "IO_OEMCFG_FMT_KEY";
            case 0x40B : return "IO_OEMCFG_FLUSH";
            case 0x40C : return "IO_OEMCFG_FORMAT";
            case 0x40D : return "IO_INVAL_IORSVD";

            // Only three codes are named in the 0x6xx group and two in the 0x7xx group below;
            // 0x600 and 0x700 themselves are not covered.
            case 0x601 : return "TILDENIF_ERR_ADDRMISMAT";
            case 0x602 : return "TILDENIF_ERR_RDFAILSAFE";
            case 0x603 : return "TILDENIF_ERR_INVALPWRST";

            case 0x701 : return "BIST_ERR_RF_IO_REG_CHK";
            case 0x702 : return "BIST_ERR_RF_REG_BITS";

            default    :
                // Unnamed values are printed as zero-padded eight-digit uppercase hex, so 0x500
                // becomes "00000500". A negative int is formatted as its 32-bit two's complement,
                // so -1 becomes "FFFFFFFF". Passing Locale.US makes the result independent of the
                // device's default locale.
                return String.format(Locale.US, "%08X", error);
        }
    }
}
