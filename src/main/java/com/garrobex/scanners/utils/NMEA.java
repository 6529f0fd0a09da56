package com.garrobex.scanners.utils;

import com.garrobex.scanners.ScannerHandler;

import java.util.HashMap;
import java.util.Map;

public class NMEA {
    /**
     * Static and shared by all instances. Each constructor puts the same keys again, replacing
     * earlier entries.
     */
    private static final Map<String, SentenceParser> sentenceParsers = new HashMap<>();

    /*
    * Class: current GPS position state
    *****************************************************************************/
    public class GPSPosition {
        public String type = "";
        public float time = 0;
        public float lat = 0;
        public float lon = 0;
        public boolean fixed = false;
        public int quality = 0;
        public float dir = 0;
        public float altitude = 0;
        public float velocity = 0;

        public void updatefix() {
            // RMC and GLL set quality to 1 for an active status and to 0 for a void one.
            this.fixed = quality > 0;
        }

        @Override
        public String toString() {
            return String.format(
                    "POSITION: lat: %f, lon: %f, time: %f, Q: %d, dir: %f, alt: %f, vel: %f",
                    this.lat, this.lon, this.time, this.quality, this.dir, this.altitude, this.velocity);
        }
    }

    /*
     * $xxGGA,time,lat,NS,long,EW,quality,numSV,HDOP,alt,M,sep,M,diffAge,diffStation*cs
       $--GGA,053800.72,6049.2494,N,02432.4314,E,1,05,2.0,159.5,M,28.9,M,,*7E
     */
    class GgaSentenceParser implements SentenceParser {

        @Override
        public boolean parse(String[] tok, GPSPosition position) {
            // tok[0] is the sentence type, so fields start at 1. Empty fields make
            // Float.parseFloat or Integer.parseInt throw NumberFormatException out of parse().
            // Trailing empty fields are dropped by split, which can give
            // ArrayIndexOutOfBoundsException.
            position.time = Float.parseFloat(tok[1]);
            position.lat = Latitude2Decimal(tok[2], tok[3]);
            position.lon = Longitude2Decimal(tok[4], tok[5]);
            // Quality 0 means no fix.
            position.quality = Integer.parseInt(tok[6]);
            position.altitude = Float.parseFloat(tok[9]);
            return true;
        }

    }

    /**
     * $xxRMC,time,status,lat,NS,long,EW,spd,cog,date,mv,mvEW,m
     * RMC - Recommended Minimum sentence C (position, velocity, time).
     * <p>
     * Where:
     * time         Fix time (UTC)
     * status       A=active (valid position info) or V=Void
     * lat,NS       Latitude
     * long,EW      Longitude
     * spd          Speed over the ground in knots
     * cog          Track angle in degrees True
     */
    class RmcSentenceParser implements SentenceParser {

        @Override
        public boolean parse(String[] tok, GPSPosition position) {
            position.time = Float.parseFloat(tok[1]);
            position.lat = Latitude2Decimal(tok[3], tok[4]);
            position.lon = Longitude2Decimal(tok[5], tok[6]);
            position.velocity = Float.parseFloat(tok[7]);
            position.dir = Float.parseFloat(tok[8]);
            // Status V sets quality to 0.
            if (tok[2].startsWith("A")) {
                position.quality = 1;
            } else {
                position.quality = 0;
            }
            return true;
        }
    }

    /**
     * $GPVTG,054.7,T,034.4,M,005.5,N,010.2,K*48
     * Where:
     * VTG          Track made good and ground speed
     * 054.7,T      True track made good (degrees)
     * 034.4,M      Magnetic track made good
     * 005.5,N      Ground speed, knots
     * 010.2,K      Ground speed, Kilometers per hour
     * <p>
     * $xxVTG,dir,ref,dir,ref,spd,N,spd,K,mode
     */
    class VtgSentenceParser implements SentenceParser {

        @Override
        public boolean parse(String[] tok, GPSPosition position) {
            // tok[1] is the true track, e.g. 54.7 in the example above, as used by RMC.
            position.dir = Float.parseFloat(tok[1]);
            return true;
        }
    }

    // RMZ: altitude in the first field
    class RmzSentenceParser implements SentenceParser {

        @Override
        public boolean parse(String[] tok, GPSPosition position) {
            position.altitude = Float.parseFloat(tok[1]);
            return true;
        }
    }

    // '$xxGLL,lat,NS,long,EW,time,status*cs\r\n'
    // $GPGLL,5047.62399,N,00021.08168,E,114712.00,A,A*72
    // Latitude= 50.79373 Longitude= 0.35136133
    class GllSentenceParser implements SentenceParser {
        @Override
        public boolean parse(String[] tok, GPSPosition position) {
            position.lat = Latitude2Decimal(tok[1], tok[2]);
            position.lon = Longitude2Decimal(tok[3], tok[4]);
            position.time = Float.parseFloat(tok[5]);
            // tok[6] is the status field; only "A" counts as a fix.
            if (tok[6].startsWith("A")) {
                position.quality = 1;
            } else {
                position.quality = 0;
            }
            return true;
        }
    }


    /**
     * Input is ddmm.mmmm: two digits of degrees, the rest minutes. Example: "4642.58130" gives 46
     * + 42.5813 / 60 = 46.70969. A bad number is logged and yields 0, or only the minutes part if
     * the degrees fail. A string shorter than two characters is handled the same way.
     */
    static float Latitude2Decimal(String strDegreeMinutes, String cYN) {

        float fRet = 0;
        try {
            // Parse latitude "4642.58130"
            // Lat 46.709
            fRet = Float.parseFloat(strDegreeMinutes.substring(2)) / 60;
            fRet = Float.parseFloat(strDegreeMinutes.substring(0, 2)) + fRet;

            // Convert to negative for Southern hemisphere
            if (cYN.startsWith("S")) {
                fRet = -fRet;
            }

        } catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
            ScannerHandler.gLogger.putt("NMEA.Latitude2Decimal.NumberFormatException: %s\n", nfe.getMessage().toString());
        }
        return fRet;
    }

    /**
     * Input is dddmm.mmmm with three degree digits. Example: "00843.22270" gives 8 + 43.2227 / 60
     * = 8.72038. Failures behave as in Latitude2Decimal.
     */
    static float Longitude2Decimal(String strDegreeMinutes, String cYN) {

        float fRet = 0;
        try {
            // Parse longitude  "00843.22270"
            // Lon 8.7204
            fRet = Float.parseFloat(strDegreeMinutes.substring(3)) / 60;
            fRet = Float.parseFloat(strDegreeMinutes.substring(0, 3)) + fRet;

            // Convert to negative for Western hemisphere
            if (cYN.startsWith("W")) {
                fRet = -fRet;
            }

        } catch (NumberFormatException | StringIndexOutOfBoundsException nfe) {
            ScannerHandler.gLogger.putt("NMEA.Longitude2Decimal.NumberFormatException: %s\n", nfe.getMessage().toString());
        }
        return fRet;
    }

    /**
     * Keys carry the GP talker prefix, so sentences with any other prefix are not recognised.
     */
    public NMEA() {
        //  a parser per NMEA message type
        sentenceParsers.put("GPGGA", new GgaSentenceParser());
        sentenceParsers.put("GPGLL", new GllSentenceParser());
        sentenceParsers.put("GPRMC", new RmcSentenceParser());
        sentenceParsers.put("GPRMZ", new RmzSentenceParser());
        sentenceParsers.put("GPVTG", new VtgSentenceParser());
    }

    /**
     * One position object is reused and returned by every parse call.
     */
    public GPSPosition position = new GPSPosition();

    /*
    * Function: checks whether a line is a supported NMEA sentence
    *****************************************************************************/
    public boolean isNmeaFormat(String line) {
        // Besides checking, this sets position.type on a match.
        if (line.startsWith("$")) {
            String[] toks = line.substring(1).split(",");
            String type = toks[0];
            if (sentenceParsers.containsKey(type)) {
                // This is the type
                position.type = type;
                return true;
            }
        }
        return false;
    }

    /*
    * Function: Simple parser for NMEA format
    *****************************************************************************/
    public GPSPosition parse(String line) {
        if (!isNmeaFormat(line)) {
            return null;
        }
        // The checksum is not verified. The "*cs" suffix stays attached to the last token, which
        // none of the parsers read.
        String[] toks = line.substring(1).split(",");
        String type = toks[0];
        // called parser while passing position to update
        sentenceParsers.get(type).parse(toks, position);
        // update global position fix status
        position.updatefix();
        return position;
    }

    interface SentenceParser {
        boolean parse(String[] tok, GPSPosition position);
    }
}
