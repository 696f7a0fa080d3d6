/*
 * Holds the shared constants of the scanner control code: device IDs, lamp and deskew/crop
 * settings, driver status values, numeric error and event codes, broadcast action keys, and enums
 * for product, resolution, read type, processing mode, power source, color channel and driver
 * return status. Three static helpers turn these values into other forms. One maps a resolution
 * enum to a table index, and two turn a status or an error code into display text. ST_SCOPE is a
 * small mutable start/end pair. Apart from m_PowerType, every field here is a compile-time
 * constant, so the class holds no other shared state.
 */
package com.belnonex.pfu.ScanSnapManager;

public class ScanCtlSharDef {

	public static final int USB_DEVICE_VID				= 0x04C5;
	public static final int USB_DEVICE_PID				= 0x1200;

	public enum ENUM_PRODUCT_ID {
		PID_FI60F
		,PID_SS500
		,PID_LYNX3
		,PID_SS300
		,PID_SS1500
		,PID_SS1300
		,PID_SS1100
		,PID_S1100LA
    }

	public static final byte	LAMP_OFF			= (byte) 0x00;
	public static final byte	LAMP_ON				= (byte) 0x01;

	public enum ENUM_DESKEWCROP {
		DESKEWCROP_OFF
		,DESKEWCROP_ON
	}
	/**
	 * Three integer deskew/crop levels, kept apart from the two-value ENUM_DESKEWCROP above; no
	 * method here maps one onto the other.
	 */
	public static final int DESKEWCROP_ALL		= 0;
	public static final int DESKEWCROP_CROPONLY	= 1;
	public static final int DESKEWCROP_NONE		= 2;

	/**
	 * Status values run from 0 to 60 through the device search and scanning steps, then jump to
	 * 200 and 800, with the 900 range used for the error states and the gallery.
	 */
	public static final int STATUS_NOTFOUND_DEVICE	= 0;
	public static final int STATUS_SEARCH_DEVICE	= 5;
	public static final int STATUS_WAIT_INITIAL		= 10;
	public static final int STATUS_WAIT_PAPER_IN	= 20;
	public static final int STATUS_SCANNING 		= 30;	
	public static final int STATUS_SCAN_CONTINUE	= 40;
	public static final int	STATUS_IMAGEPROCESS		= 50;
	public static final int	STATUS_SCAN_SEQ_END		= 60;
	public static final int	STATUS_MAKE_PDF			= 200;
	public static final int	STATUS_CLOSE			= 800;
	public static final int	STATUS_ERROR0			= 900;
	public static final int	STATUS_ERROR1			= 901;
	public static final int	STATUS_ERROR2			= 902;
	public static final int	STATUS_SHOW_GALLERY		= 903;

	/**
	 * Error codes fall in bands: the named codes from 0x11 to 0x22, from 0x40 to 0x49 and from
	 * 0x81 to 0x8E get text from CnvErrCodeToString. ERR_NONE, the 0x1xx and 0x2xx codes and the
	 * 0xFFxx codes fall through to its bracketed hex form.
	 */
	public static final int ERR_NONE							= 0x00000000;
	public static final int ERR_RAM							= 0x00000011;
	public static final int ERR_GRAM							= 0x00000016;
	public static final int ERR_EEPROM							= 0x00000017;
	public static final int ERR_USBCTLR						= 0x00000018;
	public static final int ERR_EEPROM_1K						= 0x00000019;
	public static final int ERR_CMDSEQERR						= 0x00000020;
	public static final int ERR_UNDEFINECMD					= 0x00000021;
	public static final int ERR_PARAMETER						= 0x00000022;

	public static final int ERR_ATNON							= 0x00000040;
	public static final int ERR_ADF_JAM						= 0x00000041;
	public static final int ERR_HOPPER_EMPTY					= 0x00000042;
	public static final int ERR_PICK_MISS						= 0x00000043;
	public static final int ERR_ADFCOVEROPEN					= 0x00000044;
	public static final int ERR_SHOOTERCLOSE					= 0x00000047;
	public static final int ERR_EMGSTOP						= 0x00000048;
	public static final int ERR_PAPER_JAM						= 0x00000049;
	public static final int ERR_RUNERROR						= 0x00000081;
	public static final int ERR_OPTICALERROR					= 0x00000082;
	public static final int ERR_IMAGETRANSFER					= 0x00000083;
	public static final int ERR_RAM_ERROR						= 0x00000084;
	public static final int ERR_EEPROM_ERROR					= 0x00000085;
	public static final int ERR_MOTOR_ERROR					= 0x0000008A;
	public static final int ERR_USB_DATA_TRANSFER				= 0x0000008B;
	public static final int ERR_OPTICALERROR2					= 0x0000008C;
	public static final int ERR_USBCTLR_ERROR					= 0x0000008D;
	public static final int ERR_SFLASH_ERROR					= 0x0000008E;

	public static final int ERR_FULL_WORKSPACE					= 0x00000101;
	public static final int ERR_FULL_SAVESPACE					= 0x00000104;
	public static final int ERR_NOT_EXIST_SAVESPACE			= 0x00000105;
	public static final int ERR_CANNOT_WRITE_SAVESPACE			= 0x00000106;
	public static final int ERR_OPEN_SCANNER					= 0x00000111;
	public static final int ERR_RECV_NACK						= 0x00000112;
	public static final int ERR_APL_OPTICALERROR				= 0x00000282;
	public static final int ERR_USB_TRANSFER					= 0x0000028B;

	/**
	 * These codes sit at the top of the 16-bit range, well clear of the hardware bands above;
	 * ERR_UNDEFINE_STATUS takes the highest value, 0xFFFF.
	 */
	public static final int ERR_EXCEPTION_FILE					= 0x0000FFFE;
	public static final int ERR_EXCEPTION_WAIT					= 0x0000FFFD;
	public static final int ERR_EXCEPTION_THREAD				= 0x0000FFFC;
	public static final int ERR_INVALID_PARAM					= 0x0000FFEF;
	public static final int ERR_NOT_ENOUGH_MEMORY				= 0x0000FFEE;
	public static final int ERR_FILE_UNMAP						= 0x0000FFED;
	public static final int ERR_FILE_MMAP						= 0x0000FFEC;
	public static final int ERR_FILE_READ						= 0x0000FFEB;
	public static final int ERR_FILE_WRITE						= 0x0000FFEA;
	public static final int ERR_FILE_OPEN						= 0x0000FFE9;
	public static final int ERR_BMP_FILE_BROKEN				= 0x0000FFE7;
	public static final int ERR_CORRECT_DUST_SHD				= 0x0000FFE8;
	public static final int ERR_EDGE_DETECT_JAM				= 0x0000FFE6;
	public static final int ERR_GET_SAVE_PATH					= 0x0000FFF7;
	public static final int ERR_NOT_EXIST_WORKSPACE			= 0x0000FFf2;
	public static final int ERR_CANNOT_WRITE_WORKSPACE			= 0x0000FFf3;
	public static final int ERR_UNDEFINE_STATUS				= 0x0000FFFF;

	public static final int EVENT_NONE							= 0x00000320;
	public static final int EVENT_USB_AGAIN					= 0x00000321;

	final public static int NOTIFICATION_ID				= 0;
	/**
	 * Action strings for broadcasts to and from an activity; sender and receiver must use the same
	 * string for the intent to match.
	 */
	public static final String KEY_TO_ACTIVITY_BROADCAST		= "MY_ACTION1";
	public static final String KEY_FROM_ACTIVITY_BROADCAST 	= "MY_ACTION2";

	public enum ENUM_READ_RESOLUTION{
	     Res150
	     , Res200
	     , Res300
	     , Res600
	}

	public static final int NEEDED_WORK_SIZE	= 100;
	public static final int NEEDED_SAVE_SIZE	= 10;

	public static final int MAX_READ_LINE_VALUE = 4133;

	public enum ENUM_READ_TYPE	{
		TYPE_FB
		,TYPE_ADF
		,TYPE_ADF_F
		,TYPE_ADF_B
	}

	/**
	 * The only mutable static here: one process-wide power type that starts as bus power and is
	 * seen by every reader. It is separate from the per-object m_PowerType field in
	 * ScanningBaseInfo.
	 */
	public static ENUM_POWER_TYPE	m_PowerType = ENUM_POWER_TYPE.PWRTYPE_BUS;
	public static enum ENUM_SCAN_PROCESS_MODE {
		 ModeAgc
		 ,ModeShading
		 ,ModeScan
	}

	public static enum ENUM_POWER_TYPE	{
		PWRTYPE_AC
		,PWRTYPE_BUS
	}

    static public enum ENUM_COLOR_MODE	{
		 COLOR_RED
		 ,COLOR_GREEN
		 ,COLOR_BLUE
	 }

	public static enum ENUM_RET_STS_VAL {
		DRVRETSTS_NONE
		, DRVRETSTS_OK
		, DRVRETSTS_CHECKCONDITION
		, DRVRETSTS_BUSY
		, DRVRETSTS_CANCEL
		, DRVRETSTS_ERROR
		, DRVRETSTS_NG
		, DRVRETSTS_FINAL
	}

    /**
     * Maps a resolution to 0 to 3 in enum order, e.g. Res300 gives 2; ScanInfo uses the result to
     * index its four-entry size tables. A null argument makes the switch throw
     * NullPointerException, so the default branch is never reached for any declared value.
     */
    static public int ResorutionToInt(ENUM_READ_RESOLUTION _res) {
        int ret = 0;
        switch (_res) {
            case Res150 : ret = 0; break;
            case Res200 : ret = 1; break;
            case Res300 : ret = 2; break;
            case Res600 : ret = 3; break;
            default		: break;
         }
        return ret;
    }

    /**
     * Mutable start/end pair; the no-argument form gives 0 and 0.
     */
    public static class ST_SCOPE {
        public int nStart;
        public int nEnd;
        public ST_SCOPE() {
            this.nStart = 0;
            this.nEnd = 0;
        }
        public ST_SCOPE(int _s, int _e) {
            this.nStart = _s;
            this.nEnd = _e;
        }
        /**
         * Reads only the first two elements and ignores any extra ones. An array shorter than two
         * throws ArrayIndexOutOfBoundsException.
         */
        public ST_SCOPE(int[] _val) {
            this.nStart = _val[0];
            this.nEnd = _val[1];
        }
    };

    /**
     * Returns display text for a driver status. Any value not listed, including
     * STATUS_SHOW_GALLERY (903), yields "UNDEFINE".
     */
    static public String CnvDriverStatus(int _status) {
        String ret = "UNDEFINE";
        switch (_status) {
            case STATUS_NOTFOUND_DEVICE	: ret = "Not found device.";	break;
            case STATUS_SEARCH_DEVICE	: ret = "Device searching";		break;
            case STATUS_WAIT_INITIAL	: ret = "Wait scanner initialized";		break;
            case STATUS_WAIT_PAPER_IN	: ret = "Scan start wait";		break;
            case STATUS_SCANNING 		: ret = "Scanning";				break;
            case STATUS_SCAN_CONTINUE	: ret = "Next scan start wait";	break;
            case STATUS_IMAGEPROCESS	: ret = "Deskew & Cropp ";		break;
            case STATUS_SCAN_SEQ_END	: ret = "Scan sequence end";	break;
            case STATUS_MAKE_PDF		: ret = "Create pdf";			break;
            case STATUS_CLOSE			: ret = "Close";				break;
            case STATUS_ERROR0			: ret = "Error0";				break;
            case STATUS_ERROR1			: ret = "Error1";				break;
            case STATUS_ERROR2			: ret = "Error2";				break;
        }
        return ret;
    }

    /**
     * Returns text for the hardware error codes. Any other code prints as at least four uppercase
     * hex digits in brackets, e.g. ERR_FULL_WORKSPACE (0x101) gives "[0x0101]" and ERR_NONE gives
     * "[0x0000]".
     */
    public static String CnvErrCodeToString(int _code) {
         String ret;
         switch (_code) {
             case ERR_RAM						: ret = "RAM";						break;
             case ERR_GRAM						: ret = "γRAM";						break;
             case ERR_EEPROM					: ret = "EEPROM";					break;
             case ERR_USBCTLR					: ret = "USB Controler";			break;
             case ERR_EEPROM_1K					: ret = "EEPROM_1K";				break;
             case ERR_CMDSEQERR					: ret = "Command sequence";			break;
             case ERR_UNDEFINECMD				: ret = "Undefine command";			break;
             case ERR_PARAMETER					: ret = "Parameter";				break;
             case ERR_ATNON						: ret = "ATN ON";					break;
             case ERR_ADF_JAM					: ret = "Jam";						break;
             case ERR_HOPPER_EMPTY				: ret = "Hopper empty";				break;
             case ERR_PICK_MISS					: ret = "Pick miss";				break;
             case ERR_ADFCOVEROPEN				: ret = "Cover open";				break;
             // 69 and 70 are 0x45 and 0x46, between ERR_ADFCOVEROPEN and ERR_SHOOTERCLOSE, and
             // have no named constants.
             case 69							: ret = "Multi feed";				break;
             case 70							: ret = "Detection rear edge";		break;
             case ERR_SHOOTERCLOSE				: ret = "Shooter close when being reading it";	break;
             case ERR_EMGSTOP					: ret = "Emergency Stop";			break;
             case ERR_PAPER_JAM					: ret = "Paper Jam";				break;
             case ERR_RUNERROR					: ret = "Paper feed system error";	break;
             case ERR_OPTICALERROR				: ret = "Optical system";			break;
             case ERR_IMAGETRANSFER				: ret = "Image transfer";			break;
             case ERR_RAM_ERROR					: ret = "Memory error";				break;
             case ERR_EEPROM_ERROR				: ret = "EEPROM error";				break;
             case ERR_MOTOR_ERROR				: ret = "MT error";					break;
             case ERR_USB_DATA_TRANSFER			: ret = "Data transfer error";		break;
             case ERR_OPTICALERROR2				: ret = "Back optical system";		break;
             case ERR_USBCTLR_ERROR				: ret = "USB Controler error";		break;
             case ERR_SFLASH_ERROR				: ret = "Sirial flash error ";		break;
             default								: ret = String.format("[0x%04X]", _code);
         }
         return ret;
     }

}
