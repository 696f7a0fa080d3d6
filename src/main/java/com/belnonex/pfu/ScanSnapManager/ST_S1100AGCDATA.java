package com.belnonex.pfu.ScanSnapManager;

/**
 *  S1100 AGC Offset/Gain data format
 *
 * */
public class ST_S1100AGCDATA {
    /** Max / Min value of offset **/
    public static final int S1100_OFFSE_MAX_VAL =  127;
    public static final int S1100_OFFSE_MIN_VAL = -127;

    /**
     * get Offset Value
     * @return Offset
     */
    public static int getOffset( byte[] _data ){
        // The offset is sign and magnitude: a nonzero byte 4 means negative and byte 5 holds the
        // unsigned size, e.g. 1 and 5 give -5.
        int ret;
        int sign = _data[4] & 0xff;
        ret   = _data[5] & 0xff;

        if( sign != 0 ){
            ret = 0 - ret;
        }
        return ret;
    }

    /**
     * Set Offset to command data
     * */
    public static void setOffset( byte[] _data, final int _value ){
        int val;
        int flg = 0;

        val = _value;
        // Clamping keeps the size within one byte, e.g. -200 is stored as flag 1 and 127.
        if( val < S1100_OFFSE_MIN_VAL ){
            val = S1100_OFFSE_MIN_VAL;
        }
        if( val > S1100_OFFSE_MAX_VAL ){
            val = S1100_OFFSE_MAX_VAL;
        }

        if( val < 0 ){
            flg = 1;
            val = 0 - val;
        }
        _data[4] = (byte)(flg);
        _data[5] = (byte)(val);
    }

    /**
     * get Gain Value
     * @return Gain
     * */
    public static int getGain( byte[] _data ){
        int ret;
        // The gain is read unsigned, from 0 to 255.
        ret = _data[11] & 0xff;
        return ret;
    }

    public static void setGain( byte[] _data, int _value ){
        // Only the low 8 bits are kept, e.g. 300 is stored as 44.
        _data[11] = (byte)(_value );
    }
}
