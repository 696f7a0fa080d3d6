package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.PowerManager;

import com.belnonex.pfu.ScanSnapManager.ScanCtlSharDef.ENUM_READ_RESOLUTION;
import com.belnonex.pfu.ScanSnapManager.ScanCtlSharDef.ENUM_RET_STS_VAL;
import com.belnonex.pfu.ScanSnapManager.ScanCtlSharDef.ST_SCOPE;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DeviceDriver extends UsbDeviceBase {
	static {
		// Loads the native library behind the native methods declared near the end of the class
		// (bitmap output, line averaging, dust correction, cropping); it runs once at class
		// initialisation, before any instance can call them.
		System.loadLibrary("ImageLineModule");
	}
	
	private static final byte IBUTSU_CHECK_NG = 0x01;
	/**
	 * Used only as the "no passing offset yet" marker in _AdjustBlackOffset, where it is compared
	 * by equality, so it must differ from every offset SetOffset can hold.
	 */
	private static final int BLACK_OFFSET_ERRORVAL = 1024;
		
	// ID -> Resolution Table
	private final int[][] ID_TO_RESOLUTION_TABLE = new int[][] {
		{150,150},{225,200},{300,300},{600,600}
	};
	
	// Context
	private Context _m_OwnerContext = null;
	// Scan loop thread
	private ScanLoopThread _m_ScanLoopThread = null;
	// Image process thread
	private DeskewCropThread _m_ImageProcessThread = null;
	// Back image tail edge offset value
	private int _m_BackImageTailEdgeOffset;
	// Endpoint: for write
	private UsbEndpoint _m_EndpointOut;
	// Endpoint: for read
	private UsbEndpoint _m_EndpointIn;
	
	/**
	 * Filled by _cmd_GetStatus from its two-byte reply, each byte masked to 0..255. Byte 0 is read
	 * as flag bits (0x80 hardware error, 0x10 firmware loaded, 0x01 power type); byte 1 is logged
	 * and stored as an error code when byte 0 is 0x80 or above, and InitScanner also compares it
	 * with E2P_PRNU_COUNT_MAX.
	 */
	private int[] _m_StatusData = new int[2];
	
	// Status data
	private boolean _m_PickWt= false;
	/**
	 * These flags and _m_PickWt above are rewritten from _m_AdfStatusData on every successful
	 * _cmd_GetAdfStatus; a failed call leaves the previous values, so callers check its return
	 * before trusting them.
	 */
	private boolean _m_AdfCoverOpen = false;
	private boolean _m_HopperEmpty = false;
	private boolean _m_ScanSw = false;
	/**
	 * Set from bit 5 of ADF status byte 1; while true, UpdateAGCAndShading recalibrates even when
	 * the thermistor and the interval would let it skip.
	 */
	private boolean _m_RequestAGC = false;

	/**
	 * Calibration state shared by every AGC and shading step: m_sfAgcData holds the factory AGC
	 * block, m_Data the working copy sent to the device, m_Data_tmp the last adjusted result and
	 * m_Data_Last the last fully accepted one, beside the factory shading lines, the saved
	 * averages m_pBa and m_pWpa, and the timing fields that decide when to recalibrate.
	 */
	private AgcData _m_AgcDataForS1100 = new AgcData();
	
	/**
	 * Staging buffer for __ReceiveData; replies longer than 16384 bytes are read in pieces of at
	 * most this size and copied onward into the caller's Response array.
	 */
	private byte[] _m_InterfaceBuffer = new byte[1024* 16];
	/**
	 * Geometry shared by calibration and scanning; SetAgcShading and SetScan switch it between the
	 * two uses, and methods that need other line counts or byte widths work on a clone so this
	 * instance keeps its values.
	 */
	private ScanInfo _m_ScanInfoForS1100 = new ScanInfo();
	/**
	 * Window block sent with _cmd_SetWindow; every user shown here reloads it with
	 * LoadSetWindowData for the wanted mode before patching height, width, resolution or DMA line
	 * count.
	 */
	private SetWindowData _m_SetWindowDataForS1100 = new SetWindowData();
	/**
	 * The single shading parameter set: _CalcShadingBlack fills the black block and table,
	 * _CalcShadingWhite adds the white block and packs into the same table, and _SendShadingData
	 * sends both, so the three run in that order on this object.
	 */
	private ST_SHADINGPARAMETER _m_ShadingParameter = new ST_SHADINGPARAMETER();
	/**
	 * Copied into m_Data by InitAGCAndShading before the calibration window is set; its length,
	 * not m_Data's, bounds that copy.
	 */
	private static final byte[] AGC_DATA_TABLE = {
		0,0,0,0,0,0,0,0,0,0,
		0,40,0,40,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0
		};
	
	/**
	 * Reply buffer for the ADF status command; __SendCmd_ST fills it in place, and
	 * _cmd_GetAdfStatus decodes bits 6, 5 and 4 of byte 0 and bits 5 and 0 of byte 1.
	 */
	private byte[] _m_AdfStatusData = new byte[4];
	/**
	 * Bytes 99 and 109-110 control dust correction in _doCrrctDustShdData. Bytes 2, 3, 9, 10, 12,
	 * 53 and 56 are passed to the image processing, so it must hold at least 57 bytes.
	 */
	private byte[] _m_EepromData = new byte[256];		// EEPROM data
	/**
	 * Receives a copy of the 32-byte reply read by _cmd_GetVersion.
	 */
	private byte[] _m_VersionData = new byte[32];		// Version data
	/**
	 * Null until _cmd_GetPrnuData succeeds, then one flag byte per pixel position, sized from
	 * ScanInfo.m_cst_ValidityWidthTable[3]. Only _doCrrctDustShdData reads it, and only under the
	 * same EEPROM byte 99 test that makes InitScanner fetch it.
	 */
	private byte[] _m_byPRNU = null;					// PRNU data
	
	/**
	 * Added to the clock after each accepted calibration to set m_nAGCNextCalcTime; a page started
	 * after that time recalibrates even with an unchanged thermistor.
	 */
	private static final int AGCSHD_INTERVAL_MS 	= 1000 * 60 * 5;	// AGC/Shading interval: 5 minute
	/**
	 * Used only by UpdateAGCAndShading, to set m_nChgThermistorTime when the thermistor reading
	 * changes.
	 */
	private static final int AGCSHD_THERMISTOR_MS 	= 1000 * 60 * 5;	// thermistor check interval: 5 minute
	/**
	 * InitScanner treats a status with the 0x80 flag as a hardware error only when status byte 1
	 * is below this value.
	 */
	private static final int E2P_PRNU_COUNT_MAX = 64;
	private int _m_nImageCounter;

	/**
	 * Filled in place by _cmd_GetThermistorStatus. Only byte 0 is compared with the calibration
	 * baseline and with the EEPROM, and it is also passed to the crop functions.
	 */
	private byte[] _m_ThermistorStatusData = new byte[2];				// Thermistor status data
	/**
	 * 256 LUT entries of 2 bytes each, written by _makeLutTable and sent whole by _cmd_SetLutData
	 * at the start of each scanning session.
	 */
	private byte[] _m_LutData = new byte[512];							// LUT data
	/**
	 * Pages scanned successfully in the current session; DoScanningSequence resets it and uses
	 * zero to tell a cancel with no pages from a normal end.
	 */
	private int _m_nPageCounter;
	/**
	 * Line limit for the page being read; _Scanning starts it at the requested line count and
	 * lowers it once the device reports the paper's bottom edge.
	 */
	private int _m_MaxPageLine;
	/**
	 * Synchronized because DeskewCropThread adds finished paths while ScanLoopThread clears the
	 * list before each session.
	 */
	private List<String> _m_outputImageList = Collections.synchronizedList(new ArrayList<String>());
	private String _m_ScannedImageFileName;
	/**
	 * Last error code, written by transfer and ACK failures, status replies, workspace and storage
	 * checks and native file calls; SetStatusAndShow copies it into m_DriverErrorCode when
	 * STATUS_ERROR0 is reported and uses it to choose ERROR1 or ERROR2.
	 */
	private int _m_ErrorStatus = 0;
	/**
	 * Error code handed from the image thread to the scan session; 0 means none, and any other
	 * value stops the session at its next poll.
	 */
	private int _m_ErrorImageProcess = 0;
	/**
	 * Copy of the last successful scanning-status reply; _Scanning reads bit 1 of byte 0 and a
	 * two-byte value at offset 6 from it.
	 */
	private byte[] _m_ScanningStatus = new byte[10];
    /**
     * Public flag that makes CheckPaperInEvent report the end event (2) just as the scan button
     * does; DoScanningSequence clears it at the start of each session.
     */
    public boolean imageClickEndScanning = false;
	
    /**
     * Lock object and shared state between ScanLoopThread, the status broadcasters and the public
     * status queries; code changes these fields inside blocks synchronized on the instance.
     */
    class SyncScanLoopThread
    {
        public boolean m_Stop = false;
        /**
         * Set by ScanLoopThread.run itself, so thread_start can poll it to know the loop has
         * begun.
         */
        public boolean m_ThreadStart = false;
        /**
         * Status as last broadcast; after an error report it holds STATUS_ERROR1 or STATUS_ERROR2,
         * never STATUS_ERROR0, because SetStatusAndShow remaps that value.
         */
        public int m_DriverStatus = ScanCtlSharDef.STATUS_CLOSE;
        /**
         * Receives ordinary statuses that arrive while the driver is in ERROR0 or ERROR1, in place
         * of m_DriverStatus.
         */
        public int m_DriverStatusEsc = ScanCtlSharDef.STATUS_CLOSE;
        /**
         * Set only when STATUS_ERROR0 is reported, and sent as the "code" extra with every
         * broadcast.
         */
        public int m_DriverErrorCode = 0;
        public int m_ActivityEvent = ScanCtlSharDef.EVENT_NONE;
    }
	
	public SyncScanLoopThread m_SyncScanLoopThread = new SyncScanLoopThread();
	
    /**
     * Queue and wake-up handshake between _Scanning, which adds jobs, and DeskewCropThread, which
     * takes them, all guarded by this object's monitor.
     */
    class SyncImageProcessThread
    {
        /**
         * Wake-up condition for the worker's wait loop: a notify only counts if this is set first,
         * and the worker clears it on waking, so one set wakes it once.
         */
        public boolean m_LockFlag = false;
        public boolean m_Stop = false;
        public boolean m_ThreadStart = false;
        /**
         * False only while the worker is idle waiting for jobs; WaitDeskewCropSequence polls it to
         * learn that queued pages are done.
         */
        public boolean m_ThreadRunning = false;
        public ArrayList<ImageProcessInfo> m_WaitImageList = new ArrayList<ImageProcessInfo>();
        
        // Takes the whole wait list and leaves an empty one in its place
        public ArrayList<ImageProcessInfo> PopWaitImageList()
        {
            // Synchronizing on this locks the same monitor as the
            // synchronized(m_SyncImageProcessThread) blocks, so the swap cannot interleave with
            // _Scanning adding a job.
            synchronized(this)
            {
                ArrayList<ImageProcessInfo> arrStr = m_WaitImageList;
                m_WaitImageList = new ArrayList<ImageProcessInfo>();
                return arrStr;
            }
        }
    }
	
	public SyncImageProcessThread m_SyncImageProcessThread = new SyncImageProcessThread();
	
	/**
	 * Creates the driver without touching the device; Open and thread_start do that later.
	 */
	public DeviceDriver(Context _context, UsbManager _usbManager) {
		super(_usbManager);
		// The default LUT built below is an identity ramp: brightness and contrast 128 scale to
		// 128 * 100 / 255 = 50, and with gamma 10, shadow 0 and highlight 255 every correction in
		// _getLutData is skipped, so entry i holds i << 8.
		_m_OwnerContext = _context;
		// Default LUT
		_makeLutTable(10, 128, 128, 0, 255);
	}
	
	/**
	 * These three accessors pass the image-processing error between threads: DeskewCropThread
	 * reports it, DoScanningSequence clears it at the start and polls it while scanning.
	 */
	private int getErrorImageProcess() {
		return _m_ErrorImageProcess;
	}
	
	private void clearErrorImageProcess() {
		_m_ErrorImageProcess = 0;
	}
	
	private void reportErrorImageProcess(int nErr) {
		_m_ErrorImageProcess = nErr;
	}
	
	/**
	* @fn public void thread_start()
	* @brief start image process thread and scan loop thread
	*/
	public void thread_start() {
		// Starts the image thread first and the scan loop second; if the image thread is already
		// flagged as started, the method returns at once without checking the scan loop.
		ComFnc.DLog(4, "Driver thread starting");
		
		// Image process thread
		if (_m_ImageProcessThread == null) {
			// A Thread object can be started only once, so a new one is made whenever the
			// reference is null; thread_stop nulls it after joining.
			_m_ImageProcessThread = new DeskewCropThread();
			ComFnc.DLog(4, "DeskewCrop thread create");
		}
		synchronized (m_SyncImageProcessThread) {
			// m_ThreadStart is set by the thread's own run method, so it reports a thread that has
			// actually begun running.
			if (m_SyncImageProcessThread.m_ThreadStart) {
				ComFnc.DLog(4, "DeskewCrop thread already running");
				return;
			}
			m_SyncImageProcessThread.m_Stop = false;
		}
		if (!m_SyncImageProcessThread.m_ThreadStart) {
			// The image thread is not waited for; it blocks on its monitor until the first job
			// arrives.
			_m_ImageProcessThread.start();
		}
		
		// Scan loop thread
		if (_m_ScanLoopThread == null) {
			_m_ScanLoopThread = new ScanLoopThread();
			ComFnc.DLog(4, "ScanLoop thread create");
		}
		synchronized (m_SyncScanLoopThread) {
			if (m_SyncScanLoopThread.m_ThreadStart) {
				ComFnc.DLog(4, "ScanLoop thread already running");
			} else {
				m_SyncScanLoopThread.m_Stop = false;
			}
		}
		if (!m_SyncScanLoopThread.m_ThreadStart) {
			// After starting, this polls every 10 ms until ScanLoopThread.run flags itself
			// started, so on return the loop is running; an interrupt is logged and the polling
			// goes on.
			_m_ScanLoopThread.start();
			// Wait until the scan loop thread has started
			while (true) {
				synchronized (m_SyncScanLoopThread) {
					if (m_SyncScanLoopThread.m_ThreadStart) {
						break;
					}
				}
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					ComFnc.ELog(0, e.getMessage());
				}
			}
		}
		ComFnc.DLog(4, "Driver thread started");
	}
	
	/**
	* @fn public void thread_stop()
	* @brief stop scan loop thread and image process thread
	*/
	public void thread_stop() {
		// Stops the scan loop first, so no new page can be queued, then the image thread; each is
		// joined and its reference cleared so thread_start can create fresh ones.
		try {
			ComFnc.DLog(4, "Driver thread stopping");
			
			// Scan loop thread
			if (_m_ScanLoopThread != null) {
				synchronized (m_SyncScanLoopThread) {
					m_SyncScanLoopThread.m_Stop = true;
				}
				ComFnc.DLog(4, "ScanLoop thread wait");
				// The loop checks m_Stop only at the top of its passes and polls, not inside
				// DoScanningSequence, so this join also waits for a scan in progress to finish.
				_m_ScanLoopThread.join();
				ComFnc.DLog(4, "ScanLoop thread wait end");
				_m_ScanLoopThread = null;
				ComFnc.DLog(4, "ScanLoop thread stoped");
			} else {
				ComFnc.DLog(4, "ScanLoop thread does not exist.");
			}
			
			// Image process thread
			if (_m_ImageProcessThread != null) {
				synchronized (m_SyncImageProcessThread) {
					m_SyncImageProcessThread.m_Stop = true;
					// The worker's wait loop leaves only when m_LockFlag is true, so the flag is
					// set along with m_Stop before notify.
					m_SyncImageProcessThread.m_LockFlag = true;
					m_SyncImageProcessThread.notify();
				}
				if (_m_ImageProcessThread != null) {
					ComFnc.DLog(4, "Image process thread wait");
					_m_ImageProcessThread.join();
					ComFnc.DLog(4, "Image process thread wait end");
				}
				_m_ImageProcessThread = null;
				ComFnc.DLog(4, "Image process thread stoped");
			} else {
				ComFnc.DLog(4, "Image process thread does not exist.");
			}
		} catch (InterruptedException e) {
			// An interrupt during either join lands here and skips the remaining steps; if it hits
			// the first join, the image thread is never told to stop.
			ComFnc.ELog(0, "Driver thread wait error");
		}
	}
	
	/**
	* @fn public boolean Open()
	* @brief open USB device and enable data communication
	* @retval true success
	* @retval false error occured
	*/
	@Override
	public boolean Open() {
		// After the base class opens the device, picks the bulk endpoints from mInterface; if
		// several bulk endpoints share a direction, the last one found is kept.
		boolean ret = false;
		
		// Open by super class
		if (super.Open()) {
			UsbEndpoint epOut = null;
			UsbEndpoint epIn = null;

			// Get endpoint
			for (int i=0; i<mInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = mInterface.getEndpoint(i);
				// Only bulk endpoints are considered, and any direction other than USB_DIR_OUT is
				// taken as the IN endpoint.
				if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
					if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
						epOut = ep;
					} else {
						epIn = ep;
					}
				}
			}
			if ((epOut == null)||(epIn == null)) {
				ComFnc.ELog(0, "Failed to get USB endpoint");
				// Missing endpoints raise an exception instead of returning false; in
				// ScanLoopThread it is caught by the outer handler, logged, and the loop starts
				// over.
				throw new IllegalArgumentException("not all endpoints found");
			}
			_m_EndpointOut = epOut;
			_m_EndpointIn = epIn;
			ret = true;
		}
		return ret;
	}
	/**
	* @fn public void Close()
	* @brief Close USB device
	*/
	@Override
	public void Close() {
		// Close by super class
		super.Close();
	}
	/**
	* @fn public void Release()
	* @brief Close and release USB interface
	*/
	@Override
	public void Release() {
		// Closes the connection before the base class releases the interface.
		ComFnc.DLog(4, "Release");
		Close();
		super.Release();
	}
	
	/**
	 * Selects which block _cmd_ReadAgcData requests and which buffer receives it.
	 */
	enum ENUM_SFRADMODE {
		SFRD_AGC,
		SFRD_BLACK,
		SFRD_WHITE,
		SFRD_PWHITE
	}

	/**
	* @fn private boolean InitScanner() throws CloneNotSupportedException
	* @brief Scanner initialize (download firmware, etc...)
	* @retval true success
	* @retval false error occured
	*/
	private boolean InitScanner() throws CloneNotSupportedException {
		// Brings a freshly opened device to a scannable state: status check, firmware download if
		// needed, EEPROM read, PRNU read when EEPROM byte 99 is 1, then AGC and shading setup.
		// Every failure is logged and gives false, after which ScanLoopThread reports
		// STATUS_ERROR0 and waits for the error to be cleared.
		boolean bRet = false;
		
		SetStatusAndShow(ScanCtlSharDef.STATUS_WAIT_INITIAL);
		// Get Scanner status
		if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			ComFnc.ELog(0, "Scanner GetStatus error");
		} else {
			// true means the firmware was downloaded in this call; it becomes the _isPost argument
			// that makes InitAGCAndShading reload the factory data.
			boolean bFirmFileIsSend = true;

			// check scanner status
			if (((_m_StatusData[0] & 0x80) != 0) && (_m_StatusData[1] < E2P_PRNU_COUNT_MAX)) {	// Hardware error
				// Reached only when the 0x80 flag is set and status byte 1 is below 64: status
				// 0x80 with byte 1 = 0x10 (16) aborts here, while byte 1 = 0x50 (80) lets
				// initialisation continue.
				ComFnc.ELog(0, "Scanner Hardware error");
			} else {
				// Download firmware if it has not been downloaded yet
				if ((_m_StatusData[0] & 0x10) != 0) {
					// Bit 0x10 set means firmware is already in place, so the download is skipped.
					bFirmFileIsSend = false;	// Firmware has already been downloaded
					ComFnc.DLog(4, "Firmware has already been downloaded.");
				} else {
					if (_DownloadFirmwareFile() == false) {
						// A failed download returns false directly.
						return bRet;
					}
				}
				if (_cmd_GetEepromData() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {		// Get EEPROM data
					ComFnc.ELog(0, "Failed to get EEPROM data");
				} else {
					ComFnc.DLog(3, String.format("EEPROM => THM=%02XH, YM=%02XH, GM=%02XH", _m_EepromData[9], _m_EepromData[10], _m_EepromData[99]));
					// The PRNU read is attempted only when EEPROM byte 99 is 1, and its failure
					// blocks initialisation just as an EEPROM failure does.
					if ((_m_EepromData[99] == 0x01) && (_cmd_GetPrnuData() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)) {	// Get PRNU data(If supported)
						ComFnc.ELog(0, "Failed to get PRNU data");
					} else {
						if (InitAGCAndShading(bFirmFileIsSend) == false) {		// Initialize AGC/Shading data
							ComFnc.ELog(0, "Failed to call InitAGCAndShadingData");
						} else {
							bRet = true;
						}
					}
				}
			}
		}
		return bRet;
	}

	/**
	 * Parameter and table data for one shading upload; dwSize is the number of table bytes sent
	 * and is set to 0x45A0 (17824) before each _SendShadingData call.
	 */
	class ST_SHADINGPARAMETER {
		boolean bEnable;											// Enable
		int	   dwSize;												// Parameter data size		
		ST_BLACK_SHADINGPARAMETER_DATA	stBlackBaseParameter = new ST_BLACK_SHADINGPARAMETER_DATA();
		ST_WHITE_SHADINGPARAMETER_DATA	stWhiteBaseParameter = new ST_WHITE_SHADINGPARAMETER_DATA();
		/**
		 * Each instance allocates 131072 bytes up front, whatever the table actually needs.
		 * Shared by the black and white passes, which pack both values into each pixel entry of
		 * this one table.
		 */
		byte[] byzShadingTableData = new byte[1024*128];			// ShadingTable largest size:128KB

		/**
		 * Logs both parameter blocks as hex dumps.
		 */
		public void info() {
			stBlackBaseParameter.info();
			stWhiteBaseParameter.info();
		}
	}
	
	/**
	 * Inclusive pixel ranges, one row per resolution index from ScanCtlSharDef.ResorutionToInt;
	 * only the first range of a row is read, by _AdjustBlackOffset_Check. For example 1046..1545
	 * covers 500 pixels for each colour.
	 */
	private final ScanCtlSharDef.ST_SCOPE[][] BLACK_OFFSET_CHECKPOINT_TABLE = new ScanCtlSharDef.ST_SCOPE[][]{
			{
				new ScanCtlSharDef.ST_SCOPE(1046, 1545),
				new ScanCtlSharDef.ST_SCOPE(6966, 7465),
				new ScanCtlSharDef.ST_SCOPE(12886, 13385)
			},
			{
				new ScanCtlSharDef.ST_SCOPE(1046, 1545),
				new ScanCtlSharDef.ST_SCOPE(6806, 7305),
				new ScanCtlSharDef.ST_SCOPE(12566, 13065)
			},
			{
				new ScanCtlSharDef.ST_SCOPE(1046, 1545),
				new ScanCtlSharDef.ST_SCOPE(4206, 4705),
				new ScanCtlSharDef.ST_SCOPE(7366, 7865)
			},
			{
				new ScanCtlSharDef.ST_SCOPE(2342, 2841),
				new ScanCtlSharDef.ST_SCOPE(7782, 8281),
				new ScanCtlSharDef.ST_SCOPE(13222, 13721)
			}
	};
	
	/**
	 * Gain check ranges in the same layout; only the first entry of each row is read, by
	 * _AdjustGainLevel, covering 0..2591 (2592 pixels) in the first three rows and 0..5183 in the
	 * last.
	 */
	private final ScanCtlSharDef.ST_SCOPE[][] GAIN_CHECKPOINT_TABLE = new ScanCtlSharDef.ST_SCOPE[][]{
			{
				new ScanCtlSharDef.ST_SCOPE(0, 2591),
				new ScanCtlSharDef.ST_SCOPE(3160, 2591),
				new ScanCtlSharDef.ST_SCOPE(3160, 2591)
			},
			{
				new ScanCtlSharDef.ST_SCOPE(0, 2591),
				new ScanCtlSharDef.ST_SCOPE(3160, 2591),
				new ScanCtlSharDef.ST_SCOPE(3160, 2591)
			},
			{
				new ScanCtlSharDef.ST_SCOPE(0, 2591),
				new ScanCtlSharDef.ST_SCOPE(3160, 2591),
				new ScanCtlSharDef.ST_SCOPE(3160, 2591)
			},
			{
				new ScanCtlSharDef.ST_SCOPE(0, 5183),
				new ScanCtlSharDef.ST_SCOPE(0, 5183),
				new ScanCtlSharDef.ST_SCOPE(0, 5183)
			}
	};

	/**
	 * Black-offset test: more than AGC_OFFSET_CHK_MIN_NUM samples below 4096 means the offset is
	 * too low; at least AGC_OFFSET_CHK_MAX_NUM samples at or below 8192 means it is acceptable and
	 * the next lower offset can be tried.
	 */
	private final int AGC_OFFSET_CHK_MIN = 4096;
	private final int AGC_OFFSET_CHK_MIN_NUM = 10;
	private final int AGC_OFFSET_CHK_MAX = 8192;
	private final int AGC_OFFSET_CHK_MAX_NUM = 10;
	/**
	 * Gain test: more than 10 samples above the max value means the gain is too high, and a gain
	 * passes only with at least 10 samples above the min value. Both values drop by 0x1000 per
	 * failed round in _AdjustGainLevel.
	 */
	private final int AGC_GAIN_FRT_MIN_VALUE = 36864;
	private final int AGC_GAIN_FRT_MIN_NUM = 10;
	private final int AGC_GAIN_FRT_MAX_VALUE = 40960;
	private final int AGC_GAIN_FRT_MAX_NUM = 10;
	
	/**
	 * Last pixel index, inclusive, of the shading area: 0..2591 is 2592 pixels and 0..5183 is
	 * 5184; _doShading, _setLastToDefault and _setSfToDefault pick the 600 dpi value only for
	 * Res600.
	 */
	private final int SHADING_CHECK_AREA_300 = 2591;
	private final int SHADING_CHECK_AREA_600 = 5183;
	
	/**
	 * Size of the buffer each image read lands in; m_DmaLineNum is computed as 524280 /
	 * m_LineByteSize, so one block of lines (at most 524280 bytes) always fits in these 524288
	 * bytes.
	 */
	private final int EpsonScanDmaBufferSize = 1024 * 512;
	
	/**
	 * Single-byte arguments for the mode commands; _InitComand sends PAPERLENGTHCHECK_ON,
	 * OVERSCAN_ON and LED_BLUE.
	 */
	private final byte PAPERLENGTHCHECK_OFF = 0;
	private final byte PAPERLENGTHCHECK_ON = 1;
	private final byte OVERSCAN_NONE = 0;
	private final byte OVERSCAN_OFF = 2;
	private final byte OVERSCAN_ON = 3;
	private final byte MFEED_OFF = 0;
	private final byte MFEED_ON = (byte)0x80;
	private final byte MFEED_PLENGTH_OFF = 0;
	private final byte MFEED_PLENGTH_ON = (byte)0x88;
	private final byte LED_OFF = 0;
	private final byte LED_BLUE = 1;
	private final byte LED_RED = 2;
	private final byte LED_REDBLUE = 3;

    /**
     * Line count of the white (SCAVE) buffer read for shading.
     */
    private static final int MAX_SHADING_LINE = 80;
    /**
     * Line count of the black buffer read for shading.
     */
    private static final int MAX_AGC_LINE = 16;

    /**
     * Reads the thermistor and, when firmware was just downloaded (_isPost) or factory data was
     * never loaded, reads the factory AGC block and three factory shading lines through a
     * calibration window. It then runs DoAGCAndShading, falls back to the factory data on NG, and
     * on success records the due time and thermistor baseline that UpdateAGCAndShading compares
     * against.
     */
    private boolean InitAGCAndShading(boolean _isPost) throws CloneNotSupportedException
    {
		boolean lRet = false;
		ENUM_RET_STS_VAL dwRet;

        //Get thermistor value
        dwRet = _cmd_GetThermistorStatus();
        if (dwRet != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Failed to get Thermistor");
            //Get status
            dwRet = _cmd_GetStatus();
            // A failed thermistor read always ends in false; this status read only refreshes
            // _m_StatusData and the error code used for reporting.
            if (dwRet != ENUM_RET_STS_VAL.DRVRETSTS_OK)
            {
                ComFnc.ELog(0, "Failed to get status");
                return false;       // 戻り値を関数冒頭でfalseで初期化しているのでfalseで終了。
            }
        }
        else
        {
            // When firmware was not just downloaded and factory data is already loaded, the block
            // below is skipped and the earlier m_sfAgcData and shading lines are reused.
            ComFnc.DLog(3, String.format("INIT_AGC&SHD THM = %02XH", _m_ThermistorStatusData[0]));

            //Load(Read) SF data (only for enable data loading)
            if ((_isPost == true) || (_m_AgcDataForS1100.m_bFactoryDataEnable == false)) 
            {
            	//set AGC setting data
                System.arraycopy(AGC_DATA_TABLE, 0, _m_AgcDataForS1100.m_Data, 0, AGC_DATA_TABLE.length);

                // set dummy info.
            	_m_ScanInfoForS1100.m_Resolution = ScanCtlSharDef.ENUM_READ_RESOLUTION.Res300;

                //Set AGC shading setting data
                _m_ScanInfoForS1100.SetAgcShading();

                //Do SET WINDOW
                _m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc);
                // The window must be set before the factory reads; a failure here returns false
                // with m_bFactoryDataEnable unchanged, so the next call retries the load.
                if (_AgcShadingSetWindow(_m_SetWindowDataForS1100.m_SwData) != ENUM_RET_STS_VAL.DRVRETSTS_OK)
                {
                    ComFnc.ELog(0, "Fail Shading set window");
                    return false;
                }

                //Check configuration
                ENUM_RET_STS_VAL chkdwret = _cmd_GetStatus();
                if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
                {
                    ComFnc.ELog(0, "GetStatus error");
                    return false;
                }

                //AGC
                chkdwret = _cmd_ReadAgcData(ENUM_SFRADMODE.SFRD_AGC);  //Read AGC data from SF
                // SFRD_AGC reads straight into m_sfAgcData, the block _doAgc and _setSfToDefault
                // start from.
                if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
                {
                    ComFnc.ELog(0, "Failed to read AGC data");
                    return false;
                }

                //Line buffers for BLACK, WHITE SCAVE and WHITE PAPER (one average line each)
                ScanInfo shading_info = (ScanInfo) _m_ScanInfoForS1100.clone();
                // The three one-line buffers must exist before the BLACK, WHITE and PWHITE reads,
                // because _cmd_ReadAgcData uses their m_LineBuffer arrays as its response targets;
                // working on a clone keeps these width and line changes off the shared scan info.
                shading_info.m_BytePerPixel = 6;
                shading_info.m_Line = 1;
                shading_info.m_ImageMode = ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc;
                _m_AgcDataForS1100.m_pShadingBlack = new ImageLineBuffer();
                _m_AgcDataForS1100.m_pShadingBlack.SetParameter(shading_info, null);
                _m_AgcDataForS1100.m_pShadingWhite = new ImageLineBuffer();
                _m_AgcDataForS1100.m_pShadingWhite.SetParameter(shading_info, null);
                _m_AgcDataForS1100.m_pShadingPaperWhite = new ImageLineBuffer();
                _m_AgcDataForS1100.m_pShadingPaperWhite.SetParameter(shading_info, null);

                //Read BLACK shading data
                chkdwret = _cmd_ReadAgcData(ENUM_SFRADMODE.SFRD_BLACK);
                if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
                {
                    ComFnc.ELog(0, "Failed to read BLACK shading data");
                    return false;
                }

                //Read WHITE_SCAVE shading data
                chkdwret = _cmd_ReadAgcData(ENUM_SFRADMODE.SFRD_WHITE);
                if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
                {
                    ComFnc.ELog(0, "Failed to read WHITE shading data");
                    return false;
                }

                //Read WHITE PAPER shading data
                chkdwret = _cmd_ReadAgcData(ENUM_SFRADMODE.SFRD_PWHITE);
                // m_bFactoryDataEnable is set only after all four reads succeed, so a failure at
                // any of them leads to a full reload on the next call.
                if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
                {
                    ComFnc.ELog(0, "Failed to read PWHITE shading data");
                    return false;
                }

                //Loading SF data complete
                _m_AgcDataForS1100.m_bFactoryDataEnable = true;
            }
            
            //Init AGC Data For AGC & Shading
            _m_AgcDataForS1100.m_pBa = null;
            // Clearing the saved averages means _setLastToDefault returns NG until _doShading
            // succeeds again with the new data.
            _m_AgcDataForS1100.m_pWpa = null;
            
            //Set INIT_AGC setting data
            _m_ScanInfoForS1100.SetAgcShading();

            //Call DoAgcAndShading();
            ENUM_RET_STS_VAL chkdwret = DoAGCAndShading();
            // NG (calibration conditions not met or an adjustment failed) falls back to the
            // factory data; an ERROR result is not retried.
            if (chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_NG)
            {
                ComFnc.ELog(0, "DoAGCAndShading NG");
                chkdwret = _setSfToDefault();
            }

            if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
            {
                ComFnc.ELog(0, "Failed to init AGC and Shading");
                return false;
            }

            // The next periodic recalculation is due AGCSHD_INTERVAL_MS = 5 minutes from now.
            _m_AgcDataForS1100.m_nAGCNextCalcTime = System.currentTimeMillis() + AGCSHD_INTERVAL_MS;
            // No thermistor-change window is open after the initial calibration, and the baseline
            // is the reading taken at the start of this method.
            _m_AgcDataForS1100.m_nChgThermistorTime = 0;
            _m_AgcDataForS1100.m_AgcThermistor = _m_ThermistorStatusData[0];

            lRet = true;
        }

		return lRet;
	}
    
    /**
     * Called before each page. It recalibrates only when needed and, if calibration fails, tries
     * stored data: the last accepted result when the thermistor is unchanged, then the factory
     * data when the thermistor equals EEPROM byte 9. An open ADF cover skips everything and
     * returns true, so the page scans with the current calibration.
     */
    private boolean UpdateAGCAndShading() throws CloneNotSupportedException
    {
        boolean lRet = false;

        ENUM_RET_STS_VAL dwRet = _cmd_GetAdfStatus();
        if (dwRet != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Fail Get ADF status");
            return false;
        }
        else
        {
            if (_m_AdfCoverOpen)
            {
                ComFnc.DLog(4, "Cannot do AGC&Shading: Cover Open");
                return true;
            }
        }

        //Check thermistor for AGC
        dwRet = _cmd_GetThermistorStatus();
        if (dwRet != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            // A failed thermistor read is only logged; the comparisons below then use the previous
            // reading still held in _m_ThermistorStatusData.
            ComFnc.ELog(3, "Failed to get Thermistor");
        }

        ComFnc.DLog(3, String.format("UPDATE_AGC&SHD THM: [%02XH => %02XH]", _m_AgcDataForS1100.m_AgcThermistor, _m_ThermistorStatusData[0]));

        ENUM_RET_STS_VAL chkdwret;

        long lTime = System.currentTimeMillis();

        // Skips only when all hold: same thermistor byte, no thermistor window pending or not yet
        // expired, interval not passed, no device request. For example, a calibration at t = 0
        // sets the due time to 300000 ms; a page at t = 200000 skips, one at t = 300001
        // recalibrates.
        if((_m_ThermistorStatusData[0] == _m_AgcDataForS1100.m_AgcThermistor)
        	&& (_m_AgcDataForS1100.m_nChgThermistorTime <= 0 || lTime <= _m_AgcDataForS1100.m_nChgThermistorTime)
            && (lTime <= _m_AgcDataForS1100.m_nAGCNextCalcTime)
            && (_m_RequestAGC == false))
        {
            //Thermistor OK, time OK >>> no further action needed.
            return true;
        }

        //Do AGC and Shading    
        _m_ScanInfoForS1100.SetAgcShading();

        //Call DoAgcAndShading();
        chkdwret = DoAGCAndShading();
        if (chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_NG)
        {
            ComFnc.ELog(3, "DoAGCAndShading NG");
            
            // Restoring the last accepted result is tried only when the thermistor matches the one
            // recorded with it; _setLastToDefault itself gives NG when the saved averages were
            // cleared.
            if (_m_ThermistorStatusData[0] == _m_AgcDataForS1100.m_AgcThermistor)
            {
                chkdwret = _setLastToDefault();
            }

            // The factory fallback needs the current thermistor byte to equal EEPROM byte 9.
            if ((chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_NG) && (_m_ThermistorStatusData[0] == _m_EepromData[9]))
            {
                chkdwret = _setSfToDefault();
            }
        }

        // Case order does not matter to a switch: NG records ERR_APL_OPTICALERROR and falls
        // through into default, so NG and ERROR both return false and only OK reaches the
        // bookkeeping.
        switch (chkdwret)
        {
            case DRVRETSTS_NG:
                _m_ErrorStatus = ScanCtlSharDef.ERR_APL_OPTICALERROR;
                ComFnc.DLog(3, "AGC&SHD ALL NG");
            default:
                ComFnc.ELog(0, "Failed to do AGC and Shading");
                return false;
            case DRVRETSTS_OK:
                // The interval restarts from lTime, taken before calibration ran.
                _m_AgcDataForS1100.m_nAGCNextCalcTime = lTime + AGCSHD_INTERVAL_MS;
                if (_m_AgcDataForS1100.m_AgcThermistor != _m_ThermistorStatusData[0])
                {
                    _m_AgcDataForS1100.m_AgcThermistor = _m_ThermistorStatusData[0];
                    // A thermistor change opens an AGCSHD_THERMISTOR_MS = 300000 ms window. Once it
                    // expires, the skip test above forces another calibration.
                    _m_AgcDataForS1100.m_nChgThermistorTime = lTime + AGCSHD_THERMISTOR_MS;
                }
                else
                {
                    // An expired window is cleared once a calibration passes with an unchanged
                    // thermistor, so the skip test stops forcing recalibration.
                    if ((_m_AgcDataForS1100.m_nChgThermistorTime > 0) && (lTime > _m_AgcDataForS1100.m_nChgThermistorTime))
                    {
                        _m_AgcDataForS1100.m_nChgThermistorTime = 0;
                    }
                }
        
                lRet = true;
                break;
        }

        return lRet;
    }

    /**
     * Runs one full calibration: AGC (black offset, then gain) with AGC mode switched on, then
     * shading. It needs an empty hopper and a closed cover both before and after; otherwise the
     * result is NG. OK saves the adjusted AGC block as the last accepted one, while NG or a failed
     * status read clears the saved averages.
     */
    private ENUM_RET_STS_VAL DoAGCAndShading() throws CloneNotSupportedException
    {
        ENUM_RET_STS_VAL chkdwret = _cmd_GetAdfStatus();
        if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Fail Get ADF status");
            return ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }
        else
        {
            // The empty branch is the only way on; paper in the hopper or an open cover returns
            // NG, which callers answer by trying stored calibration data.
            if ((_m_HopperEmpty == true) && (_m_AdfCoverOpen == false))
            {
                //nop
            }
            else
            {
                return ENUM_RET_STS_VAL.DRVRETSTS_NG;
            }
        }

        //-------------------------------------------------------
        //AGC MODE: ON    (Call at FEEDER MODE)
        chkdwret = _cmd_AgcMode((byte) 0);  // 0 is ON
        if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Fail set Agc Mode : ON");
            return ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }
    
        //Call _doAgc()
        ENUM_RET_STS_VAL agcret = _doAgc();    //(Call at FEEDER MODE)
    
        //-------------------------------------------------------
        //AGC MODE: OFF   (Call at FEEDER MODE)
        chkdwret = _cmd_AgcMode((byte) 1);  // 1 is OFF
        // AGC mode is switched off even when _doAgc failed, and a failure to switch it off returns
        // ERROR before the AGC result is examined.
        if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Fail set Agc Mode : OFF");
            return ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }

        // Shading runs only after a successful AGC, and a fresh ADF status after shading repeats
        // the hopper and cover check, so a change during calibration turns the result into NG.
        if (agcret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Failed to do AGC");
            chkdwret = ENUM_RET_STS_VAL.DRVRETSTS_NG;
        }
        //Call _doShading();
        else if (_doShading() != ENUM_RET_STS_VAL.DRVRETSTS_OK)    //(Call at HOPPER EMPTY)
        {
            ComFnc.ELog(0, "Failed to do Shading");
            chkdwret = ENUM_RET_STS_VAL.DRVRETSTS_NG;
        }
        //-------------------------------------------------------
        //Check get hopper status
        else if (_cmd_GetAdfStatus() != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Fail Get ADF status");
            chkdwret = ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }
        else if ((_m_HopperEmpty && _m_AdfCoverOpen == false) == false)
        {
            chkdwret = ENUM_RET_STS_VAL.DRVRETSTS_NG;
        }

        if (chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            // 成功時は、演算結果が入っている AgcDataForS1100.Data_tmp を Last に退避させる。
            System.arraycopy(_m_AgcDataForS1100.m_Data_tmp, 0, _m_AgcDataForS1100.m_Data_Last, 0, _m_AgcDataForS1100.m_Data_tmp.length);
        }
        else
        {
			// With the averages cleared, _setLastToDefault returns NG until a calibration succeeds
			// again.
			_m_AgcDataForS1100.m_pBa = null;
			_m_AgcDataForS1100.m_pWpa = null;
        }

        return chkdwret;
    }

	/**
	 * Rebuilds shading from the last accepted calibration: restores m_Data_Last into m_Data,
	 * writes it, recomputes the black and white tables from the averages _doShading saved in m_pBa
	 * and m_pWpa, and uploads them. Without both saved averages it returns NG and sends nothing.
	 */
	ENUM_RET_STS_VAL _setLastToDefault() throws CloneNotSupportedException
	{
		ENUM_RET_STS_VAL dwret;
	
		if((_m_AgcDataForS1100.m_pBa != null) && (_m_AgcDataForS1100.m_pWpa != null))
		{
			ComFnc.DLog(5, "Last Agc data set");
			ST_SCOPE st_area = new ST_SCOPE();
			st_area.nStart = 0;
			// Same area as _doShading: 0..5183 at Res600, 0..2591 otherwise.
			st_area.nEnd = (_m_ScanInfoForS1100.m_Resolution == ENUM_READ_RESOLUTION.Res600 ? SHADING_CHECK_AREA_600 : SHADING_CHECK_AREA_300);
			
			//Restore the last AGC data
			System.arraycopy(_m_AgcDataForS1100.m_Data_Last, 0, _m_AgcDataForS1100.m_Data, 0, _m_AgcDataForS1100.m_sfAgcData.length);
	
			//Write AGC parameter
			dwret = _cmd_AgcDataWrite(_m_AgcDataForS1100.m_Data);
			// A failed write returns ERROR after one status read, which only refreshes the status
			// and error fields.
			if(dwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
			{
				ComFnc.ELog(0, "Failed to call AgdDataWrite");
	
				//Check configuration
				ENUM_RET_STS_VAL chkdwret = _cmd_GetStatus();
				if(chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
				{
					ComFnc.ELog(0, "Failed to call GetStatus");
				}
				dwret = ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
				return dwret;
			}
			
			//Define shading parameter
			ScanInfo black_ave_info = (ScanInfo)_m_ScanInfoForS1100.clone();
			// The clone keeps these width and line changes off the shared scan info; each
			// SetParameter call takes the line count current at that moment.
			black_ave_info.m_BytePerPixel = 6;
			black_ave_info.m_Line = MAX_AGC_LINE; //for reading BLACK
			black_ave_info.m_ImageMode = ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc;    
			ImageLineBuffer h_BlackBuff = new ImageLineBuffer();
			h_BlackBuff.SetParameter(black_ave_info, null);
		
			//SCAVE
			black_ave_info.m_Line = MAX_SHADING_LINE; //for reading SCAVE
	        ImageLineBuffer h_WhiteBuff = new ImageLineBuffer();
			h_WhiteBuff.SetParameter(black_ave_info, null);
		
			// The one-line buffers receive the saved averages; their m_LineBuffer length sets how
			// many bytes are copied, so m_pBa and m_pWpa must be at least that long.
			black_ave_info.m_Line = 1;// Average
	    	ImageLineBuffer h_pBlackScave = new ImageLineBuffer();
	    	h_pBlackScave.SetParameter(black_ave_info, null);

			ImageLineBuffer h_pWhiteScave = new ImageLineBuffer();
			h_pWhiteScave.SetParameter(black_ave_info, null);

			//Populate average data for compute shading
			System.arraycopy( _m_AgcDataForS1100.m_pBa, 0, h_pBlackScave.m_LineBuffer, 0, h_pBlackScave.m_LineBuffer.length);
			// The white average is copied rather than used directly because _CalcShadingWhite
			// subtracts black from its input buffer, so m_pWpa stays unchanged. Black is computed
			// first because _CalcShadingWhite reads the bit count _CalcShadingBlack stores and ORs
			// its values over the black entries.
			System.arraycopy( _m_AgcDataForS1100.m_pWpa, 0, h_pWhiteScave.m_LineBuffer, 0, h_pWhiteScave.m_LineBuffer.length);

			//Compute BLACK shading                      
			_CalcShadingBlack(h_pBlackScave, st_area, _m_ShadingParameter);
			
			//Compute WHITE shading (exclude black offset area)
			_CalcShadingWhite(h_pWhiteScave, h_pBlackScave, st_area,_m_ShadingParameter);
		
	       //Send shading data
	    	_m_ShadingParameter.dwSize = 0x45A0;
	        // dwSize was just set to 0x45A0, the same 17824 bytes _doShading sends; the upload
	        // sets the shading window and sends the black then the white block, any failing step
	        // giving ERROR.
	        if(_SendShadingData(_m_ShadingParameter) != ENUM_RET_STS_VAL.DRVRETSTS_OK){
				dwret=ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}else{
				dwret=ENUM_RET_STS_VAL.DRVRETSTS_OK;
			}
		}
		else
		{
			ComFnc.ELog(4, "_setLastToDefault NG");
			dwret = ENUM_RET_STS_VAL.DRVRETSTS_NG;
		}
		
		return dwret;    
	}

	/**
	 * Same rebuild as _setLastToDefault but from factory data: m_sfAgcData for AGC, and the
	 * factory black and paper-white lines for shading. It has no NG outcome and returns ERROR only
	 * when a transfer fails; it needs the factory line buffers that InitAGCAndShading creates.
	 */
	ENUM_RET_STS_VAL _setSfToDefault() throws CloneNotSupportedException 
	{
		ENUM_RET_STS_VAL dwret;
	
		ComFnc.DLog(5, "Default Agc data set");
	
		ST_SCOPE st_area = new ST_SCOPE();
		st_area.nStart = 0;
		st_area.nEnd = (_m_ScanInfoForS1100.m_Resolution == ENUM_READ_RESOLUTION.Res600 ? SHADING_CHECK_AREA_600 : SHADING_CHECK_AREA_300);
		
		//Restore the factory AGC data
		System.arraycopy(_m_AgcDataForS1100.m_sfAgcData, 0, _m_AgcDataForS1100.m_Data, 0, _m_AgcDataForS1100.m_sfAgcData.length);
	
		//Write AGC parameter
		dwret = _cmd_AgcDataWrite(_m_AgcDataForS1100.m_Data);
		if(dwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
		{
			ComFnc.ELog(0, "Failed to call AgdDataWrite");
		
			//Check configuration
			ENUM_RET_STS_VAL chkdwret = _cmd_GetStatus();
			if(chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
			{
				ComFnc.ELog(0, "Failed to call GetStatus");
			}
			dwret = ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			return dwret;
		}
		
		//Define shading parameter
		ScanInfo black_ave_info = (ScanInfo)_m_ScanInfoForS1100.clone();
		black_ave_info.m_BytePerPixel = 6;
		black_ave_info.m_Line = MAX_AGC_LINE; //for reading BLACK
		black_ave_info.m_ImageMode = ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc;  
		ImageLineBuffer h_BlackBuff = new ImageLineBuffer();
		h_BlackBuff.SetParameter(black_ave_info, null);

		black_ave_info.m_Line = MAX_SHADING_LINE; //for reading SCAVE
        ImageLineBuffer h_WhiteBuff = new ImageLineBuffer();
		h_WhiteBuff.SetParameter(black_ave_info, null);
	
		black_ave_info.m_Line = 1;// Average
    	ImageLineBuffer h_pBlackScave = new ImageLineBuffer();
    	h_pBlackScave.SetParameter(black_ave_info, null);

		ImageLineBuffer h_pWhiteScave = new ImageLineBuffer();
		h_pWhiteScave.SetParameter(black_ave_info, null);

		//Populate average data for compute shading
		System.arraycopy( _m_AgcDataForS1100.m_pShadingBlack.m_LineBuffer, 0, h_pBlackScave.m_LineBuffer, 0, h_pBlackScave.m_LineBuffer.length);
		// The paper-white line, not the plain white one, is the white reference here; as in
		// _setLastToDefault, copies keep the factory lines out of the in-place subtraction in
		// _CalcShadingWhite.
		System.arraycopy( _m_AgcDataForS1100.m_pShadingPaperWhite.m_LineBuffer, 0, h_pWhiteScave.m_LineBuffer, 0, h_pWhiteScave.m_LineBuffer.length);
	
		//Compute BLACK shading                      
		_CalcShadingBlack(h_pBlackScave, st_area,_m_ShadingParameter);

		//Compute WHITE shading (exclude black offset area)
		_CalcShadingWhite(h_pWhiteScave, h_pBlackScave, st_area,_m_ShadingParameter);
	
		//Send shading data
		_m_ShadingParameter.dwSize = 0x45A0;
		if(_SendShadingData(_m_ShadingParameter) != ENUM_RET_STS_VAL.DRVRETSTS_OK)
		{
			dwret = ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		else
		{
			dwret = ENUM_RET_STS_VAL.DRVRETSTS_OK;
		}
		return dwret;    
	}
	
    /**
     * Polls ADF status with a 5000 ms timeout and returns true only when paper is present (not
     * pick-waiting and hopper not empty) and the scan button bit is set. A transfer failure is
     * thrown, so the scan loop's handler releases and reopens the device.
     */
    public boolean CheckScanStartEvent() throws Exception
    {
        boolean ret = false;

        ENUM_RET_STS_VAL chkdwret = _cmd_GetAdfStatus(5000);
        // _cmd_GetAdfStatus yields only OK or ERROR, so every call either decodes the flags or
        // throws.
        if (chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            if (_m_PickWt == false && _m_HopperEmpty == false)
            {
                ComFnc.DLog(5, "Paper In ");

                if (_m_ScanSw)
                {
                    ret = true;
                    ComFnc.DLog(5, "Scan sw pushed");
                }
            }
        }
        else if (chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_ERROR)
        {
            throw new Exception("Scanner interface error");
        }

        return ret;
    }

    /**
     * Like CheckScanStartEvent but reports three outcomes for DoScanningSequence: 0 nothing, 1
     * paper ready, 2 end requested by the scan button or imageClickEndScanning. The end test comes
     * last, so paper present with the button pressed gives 2.
     */
    public int CheckPaperInEvent() throws Exception
    {
        int ret = 0;
        
        ENUM_RET_STS_VAL chkdwret = _cmd_GetAdfStatus(5000);
        if (chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            if (_m_PickWt == false && _m_HopperEmpty == false)
            {
            	ret = 1;
                ComFnc.DLog(5, "Paper In ");
            }

            if (_m_ScanSw || imageClickEndScanning)
            {
            	ret = 2;
                ComFnc.DLog(5, "Scan sw pushed");
            }
        }
        else if (chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_ERROR)
        {
            throw new Exception("Scanner interface error");
        }

        return ret;
    }
    /**
     * Polls every 100 ms until the image thread marks itself idle, which it does only when its
     * queue is empty and it goes back to waiting; interrupts are logged and the polling continues.
     */
    private void WaitDeskewCropSequence(){
        do
        {
            synchronized (m_SyncImageProcessThread)
            {
                if (!m_SyncImageProcessThread.m_ThreadRunning)
                {
                    break;
                }
            }
            
            try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				ComFnc.ELog(0, e.getMessage());
			}
        } while (true);
    }

    /**
     * _cmd_SetPaperfeedMode sends 0x00 for EJECT and 0x01 for FEED.
     */
    enum ENUM_IF_PAPERFEEDMODE {
        PAPERFEED_EJECT,
        PAPERFEED_FEED,
    }

    /**
     * Scan operation
     * @throws Exception
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL DoScanningSequence() throws Exception {
        // Runs one scanning session: resets counters, loads presets, checks the work directory,
        // sends init commands and the LUT, then polls every 100 ms, scanning a page on each paper
        // event until an end event, a page failure, an image-processing error, or one page in
        // single-page mode. It then waits for the image thread, may show the gallery, sends job
        // end and returns ERROR if anything failed.
        boolean scanSequenceFail = false;
        imageClickEndScanning = false;

        _m_nImageCounter = 1;
        _m_nPageCounter = 0;
        _m_ErrorStatus = 0;
        clearErrorImageProcess();

        //Load Consts and designate save path
        PresetManagement.LoadPreset();
        PresetManagement.setFolderName();
        PresetManagement.isOrderSettingChanged = false;

        //---事前に作業パス存在チェック
        try {
            // The work path is created at most two levels deep, its parent and then itself, each
            // with a single mkdir, so the level above the parent must already exist.
            File wpFile = new File(PresetManagement.ImageWorkPath);
            File wpParentFile = wpFile.getParentFile();
            if(!wpParentFile.isDirectory()){
                // A plain file in the way or a failed mkdir is reported as a missing workspace.
                if (wpParentFile.isFile() || !wpParentFile.mkdir()){
                ComFnc.ELog(0, "work directory does not exist");
                _m_ErrorStatus = ScanCtlSharDef.ERR_NOT_EXIST_WORKSPACE;
                return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
                }
            }
            if(!wpFile.isDirectory()){
                if (wpFile.isFile() || !wpFile.mkdir()){
                    ComFnc.ELog(0, "work directory does not exist");
                    _m_ErrorStatus = ScanCtlSharDef.ERR_NOT_EXIST_WORKSPACE;
                    return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
                }
            }
            if(wpFile.canWrite() == false){
                ComFnc.ELog(0, "work direcotry cannot be wirtten");
                _m_ErrorStatus = ScanCtlSharDef.ERR_CANNOT_WRITE_WORKSPACE;
                return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            }
        } catch (Throwable e) {
            // Any exception or error thrown during the checks, security errors included, is mapped
            // to ERR_EXCEPTION_FILE.
            ComFnc.ELog(0, "Workspace check exception");
            _m_ErrorStatus = ScanCtlSharDef.ERR_EXCEPTION_FILE;
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }

        //---スキャン開始前に指定サイズをセットする
        _m_ScanInfoForS1100.SetScan();
        // DMA lines per read: with m_LineByteSize 10000, 524280 / 10000 = 52 lines (520000 bytes)
        // per block. m_LineByteSize must be non-zero after SetScan.
        _m_ScanInfoForS1100.m_DmaLineNum = 524280 / _m_ScanInfoForS1100.m_LineByteSize;
        //Send init commands to ADF
        if (_InitComand() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
            // This and the earlier returns leave without sending the job-end command.
            ComFnc.ELog(0, "Initial command fail");
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }

        //Send LUT data to ADF
        if (_cmd_SetLutData(_m_LutData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
            ComFnc.ELog(0, "Fail send LUT data");
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }

        _m_ScanInfoForS1100.SetScan();

        //Check event and start scanning
        int page_counter_esc = -1;
        while (true) {
            // Logs the waiting message once per page instead of on every 100 ms poll.
            if (page_counter_esc != _m_nPageCounter) {
                ComFnc.DLog(5, "Scan Event Wait!");
                page_counter_esc = _m_nPageCounter;
            }

            //Get sheet sensor status
            int status = CheckPaperInEvent();
            // An end event before any page is a cancel and reports STATUS_SCAN_SEQ_END here; after
            // pages it leads to the normal wrap-up, which reports the same status.
            if (status == 2) {
                if(_m_nPageCounter == 0) {
                    ComFnc.DLog(5, "Scan Seq cancel");
                    SetStatusAndShow(ScanCtlSharDef.STATUS_SCAN_SEQ_END);
                }
                break;
            } else if (status == 1) {
                scanSequenceFail = false;
                //---スキャニング
                SetStatusAndShow(ScanCtlSharDef.STATUS_SCANNING);

                // A failed page ends the session; _Scanning has already reported STATUS_ERROR0 and
                // removed the partial bitmap.
                if (_Scanning() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                    //---スキャンの失敗
                    ComFnc.ELog(0, "Scanning abnormal end -> break");
                    scanSequenceFail = true;
                    break;
                }
                //---ページカウンタをインクリメント
                _m_nPageCounter++;

                //---Check PDF save mode
                if ((!PresetManagement.CreatePDF) && (!PresetManagement.ContinualScan)) {
                    // With neither PDF creation nor continuous scanning enabled, the session ends
                    // after one page.
                    ComFnc.DLog(5, "Not continus mode -> break");
                    break;
                }
                SetStatusAndShow(ScanCtlSharDef.STATUS_SCAN_CONTINUE);
            }

            // The image thread's error is polled on every pass, including while waiting for paper,
            // so a failed page ends the session promptly.
            int nErr = getErrorImageProcess();
            if (nErr != 0) {
                ComFnc.ELog(0, "Break scanning with Image process error");
                scanSequenceFail = true;
                _m_ErrorStatus = nErr;
                break;
            }

            // An InterruptedException here leaves the method without sending job end and is caught
            // by ScanLoopThread's handler.
            Thread.sleep(100);
        }

        //---後処理(画像処理の待ち合わせ)
        if (!scanSequenceFail) {
            // On failure the session skips this wait, so queued pages may still be processing when
            // job end is sent and the method returns.
            SetStatusAndShow(ScanCtlSharDef.STATUS_IMAGEPROCESS);
            WaitDeskewCropSequence();
            int nErr = getErrorImageProcess();
            if (nErr != 0) {
                ComFnc.ELog(0, "Stop Scanning with Image process error");
                scanSequenceFail = true;
                _m_ErrorStatus = nErr;
            }
        }

        //---正常終了ならギャラリーを表示する
        if (!scanSequenceFail) {
            SetStatusAndShow(ScanCtlSharDef.STATUS_SCAN_SEQ_END);
			 // The gallery is requested only when at least one page was scanned, the ViewerAction
			 // preset is on and the screen is on.
			 if(_m_nPageCounter > 0) {
                PowerManager powerManager = (PowerManager) _m_OwnerContext.getSystemService(Context.POWER_SERVICE);
                if(PresetManagement.ViewerAction && powerManager.isScreenOn()) {
                    ComFnc.DLog(5,"Show gallery");
                    SendStatus(ScanCtlSharDef.STATUS_SHOW_GALLERY);
                }
            }
        }

        //---ジョブエンドコマンド処理
        if (_cmd_JobEnd() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
            // Job end is sent on every path that got past the LUT upload, success or failure; its
            // own failure is only logged and does not change the result.
            ComFnc.ELog(0, "Fail Job End");
        }

        return scanSequenceFail ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
    }

    /**
     * Send status of driver
     * @param _status State change event ID
     */
    public void SendStatus(int _status) {
        // Broadcasts a status without storing it in m_DriverStatus, unlike SetStatusAndShow, and
        // brings the main activity forward for every status except STATUS_CLOSE. Holding the lock
        // keeps the error code consistent with concurrent status changes.
        synchronized(m_SyncScanLoopThread){
            //Show main activity unless the status is 800
            if( _status != ScanCtlSharDef.STATUS_CLOSE)
                ShowActivity();

            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("status", _status);
            broadcastIntent.putExtra("code", m_SyncScanLoopThread.m_DriverErrorCode);
            broadcastIntent.setAction("MY_ACTION1");
            _m_OwnerContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Initialisation commands
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL _InitComand() {
        // Fixed command sequence before each session, stopping at the first failure; the final
        // thermistor read refreshes the value UpdateAGCAndShading compares for each page.
        if (_cmd_GetAdfStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_LedControl(LED_BLUE) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetVersion() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_LampControl(ScanCtlSharDef.LAMP_ON) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_SetPaperLengthCheckMode(PAPERLENGTHCHECK_ON) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_SetOverScanMode(OVERSCAN_ON) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetThermistorStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        ComFnc.DLog(3, String.format("INIT_CMD_AGC&SHD THM = %02XH", _m_ThermistorStatusData[0]));
        return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
    }

    /**
     * Scan Process
     * @throws CloneNotSupportedException
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL _Scanning() throws CloneNotSupportedException {


        // Scans one page: checks storage, sets feed mode and lamp, updates calibration, sets the
        // scan window, starts the scan, opens the bitmap, then reads DMA blocks and writes them
        // through DataSortToFile until the page line limit. After stopping the scan and closing
        // the file it queues the page for the image thread. Every failure is thrown into one
        // catch, which closes the file, stops the scan, ejects the paper, deletes the partial
        // bitmap and reports STATUS_ERROR0.
        int scanned_line_counter = 0;
        String bitmapFileName = "";
        ScanCtlSharDef.ENUM_RET_STS_VAL ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;

        try {
            // Free space is measured on external storage for the work files here, and on the save
            // path separately below.
            int nFreeSize = ComFnc.GetStorageFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
            if(nFreeSize < ScanCtlSharDef.NEEDED_WORK_SIZE) {
                _m_ErrorStatus = ScanCtlSharDef.ERR_FULL_WORKSPACE;
                throw new IllegalArgumentException("Availability of a work is lacking");
            }
            //---Find out image save path is valid
            File fISP = new File(PresetManagement.ImageSavePath);
            if(!fISP.isDirectory()){
                _m_ErrorStatus = ScanCtlSharDef.ERR_NOT_EXIST_SAVESPACE;
                throw new IllegalArgumentException("Image save path does not exist");
            }
            if(fISP.canWrite() == false){
                _m_ErrorStatus = ScanCtlSharDef.ERR_CANNOT_WRITE_SAVESPACE;
                throw new IllegalArgumentException("Image save path cannot be written");
            }
            //---Image save space check
            if(ComFnc.GetStorageFreeSpace(PresetManagement.ImageSavePath)< ScanCtlSharDef.NEEDED_SAVE_SIZE){
                _m_ErrorStatus = ScanCtlSharDef.ERR_FULL_SAVESPACE;
                throw new IllegalArgumentException("Availability of a save space is lacking.");
            }
            //---Setting ImageLineBuffer
            ScanInfo parameter= (ScanInfo)_m_ScanInfoForS1100.clone();
            parameter.m_Line = _m_ScanInfoForS1100.m_DmaLineNum;

            ImageLineBuffer scanLineBuffer = new ImageLineBuffer();
            scanLineBuffer.SetParameter(parameter);

            // The limit starts at the requested line count and may shrink once the bottom edge is
            // found.
            _m_MaxPageLine = _m_ScanInfoForS1100.m_Line;
            _m_BackImageTailEdgeOffset = _m_ScanInfoForS1100.GetBackImageTailEdgeOffset();

            //---給紙方式の設定
            int r;
            // After a failed command, a status read only chooses the message; both outcomes end in
            // the catch.
            if (_cmd_SetPaperfeedMode(ENUM_IF_PAPERFEEDMODE.PAPERFEED_FEED) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                    throw new IllegalArgumentException("Fail GetStatus");
                else
                    throw new IllegalArgumentException("Fail SetPagerFeedMode");
            }

            //---ランプON
            if (_cmd_LampControl(ScanCtlSharDef.LAMP_ON) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                    throw new IllegalArgumentException("Fail GetStatus");
                else
                    throw new IllegalArgumentException("Fail LampControl");
            }
            //---AGCとシェーディングを更新する
            if(!UpdateAGCAndShading()){
                throw new IllegalArgumentException("Failed to update AGC and Shading");
            }
            //---スキャンを選択する
            _m_ScanInfoForS1100.SetScan();
            //---スキャンウィンドウを設定する
            _m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeScan);
            // Recalibration switches the shared scan info to calibration settings through
            // SetAgcShading, so SetScan must come first before the scan window is built from it.
            // The resolution index then picks X and Y dpi from ID_TO_RESOLUTION_TABLE; index 1,
            // for example, gives 225 × 200.
            int res = ScanCtlSharDef.ResorutionToInt(_m_ScanInfoForS1100.m_Resolution);
            _m_SetWindowDataForS1100.SetResolutionX(ID_TO_RESOLUTION_TABLE[res][0]);
            _m_SetWindowDataForS1100.SetResolutionY(ID_TO_RESOLUTION_TABLE[res][1]);
            _m_SetWindowDataForS1100.SetWidth(_m_ScanInfoForS1100.m_Width);
            _m_SetWindowDataForS1100.SetHeight(_m_ScanInfoForS1100.m_Line);
            _m_SetWindowDataForS1100.SetDmaLineCount(_m_ScanInfoForS1100.m_DmaLineNum);
            if (_cmd_SetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                throw new IllegalArgumentException("Fail SetWindow");
            }
            //---スキャン開始
            if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                throw new IllegalArgumentException("Fail GetStatus");
            // Makes the bottom-edge update run only once per page.
            boolean bPaperBottomFind = false;
            if (_cmd_ScanStart() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                    throw new IllegalArgumentException("Fail GetStatus");
                else
                    throw new IllegalArgumentException("Fail ScanStart");
            }
            //---bmpファイルオープン
            bitmapFileName = PresetManagement.ImageWorkPath + ComFnc.CreateDateFileName("", "", ".bmp");
            // FileOpen must succeed before any DataSortToFile call; a non-zero result is stored as
            // the error code.
            r = FileOpen(bitmapFileName, _m_ScanInfoForS1100.GetValidityWidth(), 4600, 300, 3);
            if (r != 0) {
                _m_ErrorStatus = r;
                ComFnc.ELog(0, "Bitmap file open error");
                throw new IllegalArgumentException("Fail Bitmap file open");
            }
            //---ループ開始
            byte[] workbuffer = new byte[EpsonScanDmaBufferSize];
            // Each pass reads one block: with a 1000-line limit and 52-line blocks, the pass at
            // 988 lines writes only the last 12 lines, and the counter then reaches 1040, ending
            // the loop at the top.
            do {
                if (scanned_line_counter >= _m_MaxPageLine)
                    break;
                ComFnc.DLog(6, "Loop : " + scanned_line_counter + "/" + _m_MaxPageLine);
                //---assign shared buffer
                scanLineBuffer.SetBufferPointer(workbuffer);
                //---Get scanned data
                if (_cmd_GetImageData(scanLineBuffer) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                    ComFnc.ELog(0, "_cmd_GetImageData error");
                    if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                        throw new IllegalArgumentException("Fail GetStatus");
                    else
                        throw new IllegalArgumentException("Fail GetImageData");
                }
                // The native call needs a direct buffer, so each block is copied out of the heap
                // work buffer.
                ByteBuffer srcbuf = ByteBuffer.allocateDirect(scanLineBuffer.m_BufferSize);
                srcbuf.put(workbuffer, 0, scanLineBuffer.m_BufferSize);
                //---get number of get image line
                int proc_line = scanLineBuffer.m_ScanInfoForEpsonLb.m_Line;
                if (scanned_line_counter + proc_line > _m_MaxPageLine)
                    proc_line = _m_MaxPageLine - scanned_line_counter;
                //---Data Sort
                r = DataSortToFile(scanLineBuffer.m_ScanInfoForEpsonLb.m_LineByteSize,
                        scanLineBuffer.m_ScanInfoForEpsonLb.m_Width, _m_ScanInfoForS1100.GetValidityWidth(), proc_line, srcbuf);
                if (r != 0) {
                    _m_ErrorStatus = r;
                    throw new IllegalArgumentException("DataSortToFile error");
                }
                //---紙送り状況の確認
                if (_cmd_GetScanningStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                    throw new IllegalArgumentException("Fail GetScanningStatus");
                // On the first report of the bottom edge, the bottom line plus the tail-edge
                // offset becomes the limit, capped at the requested count: bottom 3000 with offset
                // 50 gives 3050, but 4000 against a requested 3508 stays 3508.
                if ((ComFnc.CheckBitField(_m_ScanningStatus[0], 1)) && (!bPaperBottomFind)) {
                    int botomline = ComFnc.BByteArrayToInt(_m_ScanningStatus, 6, 2);
                    //---要求された下マージンを加味して実際の下端位置を求める
                    botomline += _m_BackImageTailEdgeOffset;
                    _m_MaxPageLine = botomline;
                    //---スキャン指示された行数よりも、機構エラーにより下端位置が出力された場合
                    //---では、Min値として指示の行数を採用する
                    _m_MaxPageLine = (_m_ScanInfoForS1100.m_Line > _m_MaxPageLine) ? _m_MaxPageLine : _m_ScanInfoForS1100.m_Line;
                    _m_ScanInfoForS1100.m_ScanLine_F = _m_MaxPageLine;
                    ComFnc.DLog(5, "Find bottom: " + _m_MaxPageLine);
                    bPaperBottomFind = true;
                }

                //---スキャン行数をカウント
                scanned_line_counter += _m_ScanInfoForS1100.m_DmaLineNum;
            }
            while (scanned_line_counter <= ScanCtlSharDef.MAX_READ_LINE_VALUE);
            // The counter advances by a full block even when the block was clipped. The loop
            // leaves either by the limit check at its top or by passing MAX_READ_LINE_VALUE, and
            // only the latter is treated as a jam.
            if (scanned_line_counter > ScanCtlSharDef.MAX_READ_LINE_VALUE) {
                ComFnc.ELog(0, "Paper Jam occur!");
                _m_ErrorStatus = ScanCtlSharDef.ERR_ADF_JAM;
                throw new IllegalArgumentException("Paper Jam occur!");
            }
            //---スキャン停止コマンドを発行する
            if (_cmd_ScanStop() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                throw new IllegalArgumentException("Fail ScanStop");

            //---Bitmap close
            r = FileClose(_m_MaxPageLine);
            if (r != 0) {
                _m_ErrorStatus = r;
                throw new IllegalArgumentException("FileClose error");
            }
            //---Request to image process thread
            ImageProcessInfo imageProcessInfo = new ImageProcessInfo();
            imageProcessInfo.m_paperSize = PresetManagement.paper_size;
            imageProcessInfo.m_bmpPath = bitmapFileName;
            imageProcessInfo.m_outPath = PresetManagement.GetSaveFilePath();
            // A null save path aborts the page like any other failure, so its bitmap is deleted
            // too.
            if (imageProcessInfo.m_outPath == null) {
                _m_ErrorStatus = ScanCtlSharDef.ERR_GET_SAVE_PATH;
                throw new Exception("Failed to get save path");
            }

            // The job is added and the worker woken under the same monitor; setting m_LockFlag
            // before notify is what lets the worker's wait loop exit.
            synchronized (m_SyncImageProcessThread) {
                m_SyncImageProcessThread.m_WaitImageList.add(imageProcessInfo);
                m_SyncImageProcessThread.m_LockFlag = true;
                m_SyncImageProcessThread.notify();
            }
        }
        catch (Exception e) {
            // Runs even when no file was opened; its result is ignored.
            FileClose(0);
            ComFnc.DLog(3, "Exception Read Image: " + scanned_line_counter + "/" + _m_MaxPageLine);
            if (_cmd_ScanStop() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                ComFnc.ELog(0, "Fail ScanStop");
            }
            // Ejects whatever paper is in the path after a failure.
            if (_cmd_SetPaperfeedMode(ENUM_IF_PAPERFEEDMODE.PAPERFEED_EJECT) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                if (_cmd_GetStatus() !=  ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                    ComFnc.ELog(0, "Fail GetStatus");
                }
                ComFnc.ELog(0, "Fail SetPagerEjectMode");
            }
            File f = new File(bitmapFileName);
            if(f.exists()){
                ComFnc.DLog(4, "Error file("+bitmapFileName+") is erased");
                f.delete();
            }
            ComFnc.ELog(0, e.getMessage());
            ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            // Reported with whatever _m_ErrorStatus the failing step left behind.
            SetStatusAndShow(ScanCtlSharDef.STATUS_ERROR0);
        }
        finally{
            ComFnc.DLog(5, "_Scanning exit");
        }

        return ret;
    }

    /**
     * One queued image-processing job per scanned page. Empty strings by default. An empty
     * m_bmpPath is treated as nothing to process.
     */
    class ImageProcessInfo
    {
        String m_bmpPath = "";
        String m_outPath = "";
        String m_paperSize = "";
    }

	// AGC/シェーディング用スキャンウィンドウセット
	ScanCtlSharDef.ENUM_RET_STS_VAL _AgcShadingSetWindow(byte[] _data) {
		// Wraps the caller's array, so the setters below patch that array itself, usually
		// _m_SetWindowDataForS1100.m_SwData, before it is sent. ResolutionX is 600 only for Res600
		// and 300 otherwise, while Resolution2X follows the enum position: 150, 225, 600, or 300
		// for any other position.
		SetWindowData l_pstImageMode = new SetWindowData();

		int dwResolutionX;
		l_pstImageMode.m_SwData = _data;

		l_pstImageMode.SetWidth(_m_ScanInfoForS1100.m_Width);
		dwResolutionX = (_m_ScanInfoForS1100.m_Resolution == ScanCtlSharDef.ENUM_READ_RESOLUTION.Res600) ? 600 : 300;
		l_pstImageMode.SetResolutionX(dwResolutionX);
		// ENUM_READ_RESOLUTION の定義順 (1番目, 2番目, 4番目) で判定
		switch (_m_ScanInfoForS1100.m_Resolution.ordinal()) {
		case 0:
			dwResolutionX = 150;
			break;
		case 1:
			dwResolutionX = 225;
			break;
		case 3:
			dwResolutionX = 600;
			break;
		default:
			dwResolutionX = 300;
			break;
		}
		l_pstImageMode.SetResolution2X(dwResolutionX);
		return (_cmd_SetWindow(l_pstImageMode.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR
				: ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}

	/**
	 * Outcome of a black-offset check (boffsetUP_Min, boffsetUP_Max, boffsetDOWN);
	 * _AdjustGainLevel reuses boffsetUP and boffsetDOWN as the direction of the next gain step.
	 */
	enum ENUM_AGCADJUSTMODE {
		boffsetUP, boffsetUP_Min, boffsetUP_Max, boffsetDOWN
	}

	/**
	 * Resets the working AGC block to the factory one and sets a starting gain of 39, then adjusts
	 * the black offset with the lamp off and the gain with the lamp on, so the gain search runs
	 * with the offset just chosen.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL _doAgc() throws CloneNotSupportedException {
		// AGC用、シェーディング用パラメータのセット
		System.arraycopy(_m_AgcDataForS1100.m_sfAgcData, 0, _m_AgcDataForS1100.m_Data, 0, _m_AgcDataForS1100.m_Data.length);

		_m_AgcDataForS1100.SetGain(39);

		// オフセット調整
		if (_AdjustBlackOffset() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}


		// ゲイン調整
		if (_AdjustGainLevel() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}

	/**
	 * Searches for the lowest black offset that passes _AdjustBlackOffset_Check. From the factory
	 * offset it steps up by 16 while readings are too dark and nothing has passed, and down by 1
	 * while they pass, stopping at the first failure after a pass or at either end of the range.
	 * From 10: 10 passes, 9 passes, 8 fails, so 9 is kept. From 0: 0 and 16 fail, 32 passes, 31
	 * fails, so 32 is kept. With no pass, the factory offset is restored.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL _AdjustBlackOffset() throws CloneNotSupportedException {

		int Offset = 0
				, nDifferenceValue = 0;
		// BLACK_OFFSET_ERRORVAL lies outside the -128..0x7F offset range, so it marks that no
		// offset has passed yet.
		int OkOffset = BLACK_OFFSET_ERRORVAL;

		int writeCount = 16;
		// Kept so the factory offset can be restored when no offset passes.
		int SirialOffsetEscape = _m_AgcDataForS1100.GetOffset();

		// The lamp stays off for every read in this search.
		if (_cmd_LampControl(ScanCtlSharDef.LAMP_OFF) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// オフセット調整値確認用スキャンウィンドウセット
		_m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc);
		if (_AgcShadingSetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		ScanInfo parameter = (ScanInfo) _m_ScanInfoForS1100.clone();
		// データ格納型変数インスタンス作成 (1ライン 6Bparallel)
		parameter.m_BytePerPixel = 6;    // 12Bit color
		parameter.m_Line = 1;        // 取り込み行数は1ライン
		parameter.m_ImageMode = ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc;

		ImageLineBuffer line_data_buffer = new ImageLineBuffer();
		line_data_buffer.SetParameter(parameter, null);

		do {

			// データ取得
			if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}
			// ＡＧＣ、シェーディングパラメータ送信コマンドで加算データ送信
			if (_cmd_AgcDataWrite(_m_AgcDataForS1100.m_Data) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}

			// オフセット調整値確認用スキャンウィンドウセット
			_m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc);
			if (_AgcShadingSetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}
			if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}
			if (_cmd_GetControlImageData(line_data_buffer) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}

			// 値チェック
			ENUM_AGCADJUSTMODE adjustMode = _AdjustBlackOffset_Check(line_data_buffer);
			Offset = _m_AgcDataForS1100.GetOffset();
			// Too dark: stop if an offset has already passed (the one just above this one) or the
			// maximum is reached; otherwise raise by 16, capped at the maximum.
			if ((adjustMode == ENUM_AGCADJUSTMODE.boffsetUP_Min)
					|| (adjustMode == ENUM_AGCADJUSTMODE.boffsetUP_Max)) {
				// 正しいオフセットの値が見つからない場合は上限までオフセットをプラスしてみる
				if (OkOffset != BLACK_OFFSET_ERRORVAL) {
					break;
				}
				if (Offset == AgcData.S1100_OFFSE_MAX_VAL) {
					break;
				}
				nDifferenceValue = writeCount;
				Offset += nDifferenceValue;
				if (Offset > AgcData.S1100_OFFSE_MAX_VAL) {
					Offset = AgcData.S1100_OFFSE_MAX_VAL;
				}
			} else {
				// A passing offset lower than any before is kept, then the next lower one is
				// tried; going below the minimum ends the search.
				if (Offset < OkOffset) {
					OkOffset = Offset;
				}
				Offset--;
				if (Offset < AgcData.S1100_OFFSE_MIN_VAL) {
					break;
				}
			}
			// データ設定
			_m_AgcDataForS1100.SetOffset(Offset);
		} while (true);

		if (OkOffset == BLACK_OFFSET_ERRORVAL) {
			ComFnc.ELog(4, "***** Black offset error");
			OkOffset = SirialOffsetEscape;
		}
		_m_AgcDataForS1100.SetOffset(OkOffset);
		if (_cmd_AgcDataWrite(_m_AgcDataForS1100.m_Data) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}

	/**
	 * Classifies one black line over the first checkpoint range for the current resolution,
	 * counting across every colour. More than 10 samples below 4096 returns boffsetUP_Min at once;
	 * otherwise at least 10 samples at or below 8192 gives boffsetDOWN (acceptable) and fewer
	 * gives boffsetUP_Max. With 1046..1545 that is 500 samples per colour.
	 */
	ENUM_AGCADJUSTMODE _AdjustBlackOffset_Check(ImageLineBuffer _line_data_buffer) {
		int wPixel = 0;
		int underMinCount = 0;
		int underMaxCount = 0;

		int resIndex = ScanCtlSharDef.ResorutionToInt(_m_ScanInfoForS1100.m_Resolution);
		ScanCtlSharDef.ST_SCOPE blackOffsetCheckArea = BLACK_OFFSET_CHECKPOINT_TABLE[resIndex][0];

		for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {

			for (int i = blackOffsetCheckArea.nStart; i <= blackOffsetCheckArea.nEnd; i++) {
				wPixel = _line_data_buffer.GetPixelVal(0, i, color);

				if (wPixel < AGC_OFFSET_CHK_MIN) {
					underMinCount++;
					if (underMinCount > AGC_OFFSET_CHK_MIN_NUM) {
						return ENUM_AGCADJUSTMODE.boffsetUP_Min;
					}
				}
				if (wPixel <= AGC_OFFSET_CHK_MAX) {
					underMaxCount++;
				}
			}
		}
		return (underMaxCount >= AGC_OFFSET_CHK_MAX_NUM) ?
				ENUM_AGCADJUSTMODE.boffsetDOWN : ENUM_AGCADJUSTMODE.boffsetUP_Max;
	}

	/**
	 * Finds the highest gain that avoids clipping. Each of up to three rounds starts at the
	 * factory gain and measures repeatedly, moving down after a reading with more than 10 samples
	 * above the max value and up otherwise, capped at the maximum. A gain passes when it was not
	 * too high and has at least 10 samples above the min value; the highest passing gain of the
	 * round is kept. If none passes, both thresholds drop by 0x1000 and the round repeats.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL _AdjustGainLevel() throws CloneNotSupportedException {

		ENUM_AGCADJUSTMODE gain_adjust_mode = ENUM_AGCADJUSTMODE.boffsetDOWN;    // ゲイン調整状況フラグ boffsetUP is UP:increase gain_value, boffsetDOWN is DOWN:decrease gain_value
		// Never reset between rounds, but it only becomes true when chek_ok_gain_value is set in
		// the current round, so the two stay consistent.
		boolean gainCheckClearFlag = false;    // 成功フラグ
		ComFnc.ST_MAXMIN pixel_counter = new ComFnc.ST_MAXMIN();
		int now_gain_value = 0    // 調整する今の値
				, next_gain_value = 0    // 次の調整値
				, chek_ok_gain_value = 0;    // 正常値
		ComFnc.ST_MAXMIN CheckValueTable = new ComFnc.ST_MAXMIN();
		ComFnc.ST_MAXMIN CheckNumTable = new ComFnc.ST_MAXMIN();

		CheckValueTable.Max = AGC_GAIN_FRT_MAX_VALUE;
		CheckValueTable.Min = AGC_GAIN_FRT_MIN_VALUE;
		CheckNumTable.Max = AGC_GAIN_FRT_MAX_NUM;
		CheckNumTable.Min = AGC_GAIN_FRT_MIN_NUM;

		//	白色光源ランプＯＮ
		if (_cmd_LampControl(ScanCtlSharDef.LAMP_ON) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		// ゲイン調整確認用スキャンウィンドウセット
		_m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc);
		if (_AgcShadingSetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		ScanInfo parameter = (ScanInfo) _m_ScanInfoForS1100.clone();
		// データ格納型変数インスタンス作成 (1ライン 6Bparallel)
		parameter.m_BytePerPixel = 6;    // 12Bit color
		parameter.m_Line = 1;        // 取り込み行数は1ライン
		parameter.m_ImageMode = ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc;
		ImageLineBuffer line_data_buffer = new ImageLineBuffer();
		line_data_buffer.SetParameter(parameter, null);

		// -------------------------
		// ゲイン自動調整
		// -------------------------
		//最大値調整を行う
		for (int retry_counter = 0; retry_counter < 3; retry_counter++) {
			// Each round forgets earlier passing values and restarts from the factory gain.
			chek_ok_gain_value = 0;
			_m_AgcDataForS1100.SetGain(_m_AgcDataForS1100.GetSfGain());

			// 調整幅は 31, 15, 7, 3, 1, 0 の順に半減
			int gainDifferenceValue = 0x3f;
			while (gainDifferenceValue > 0) {
				// Halving before the measurement means each round makes six reads, and the last
				// read is followed by a zero step that leaves the gain where it was measured.
				gainDifferenceValue /= 2;

				pixel_counter.Min = 0;
				pixel_counter.Max = 0;

				// データ取得
				if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
					return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
				}
				// ＡＧＣ、シェーディングパラメータ送信コマンドで加算データ送信
				if (_cmd_AgcDataWrite(_m_AgcDataForS1100.m_Data) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
					return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
				}
				// データ取得
				if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
					return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
				}
				if (_cmd_GetControlImageData(line_data_buffer) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
					return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
				}
				// 値チェック
				// R、G、Bの各チェックポイントでチェックＮＧのものがあれば終了

				int wPixel = 0;
				boolean gainCheckNgFlag = false;
				ScanCtlSharDef.ST_SCOPE area = GAIN_CHECKPOINT_TABLE[ScanCtlSharDef.ResorutionToInt(_m_ScanInfoForS1100.m_Resolution)][0];

				for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {

					for (int x = area.nStart; x <= area.nEnd; x++) {
						wPixel = line_data_buffer.GetPixelVal(0, x, color);

						// Once the clipped count trips, the remaining samples and colours are
						// skipped; the count is cumulative over colours, so 4 clipped samples in
						// one colour plus 7 in the next also trip it.
						if (gainCheckNgFlag == false) {
							if (wPixel > CheckValueTable.Max) {
								if ((++pixel_counter.Max) > CheckNumTable.Max) {
									gainCheckNgFlag = true;
									gain_adjust_mode = ENUM_AGCADJUSTMODE.boffsetDOWN;
									break;
								}
							}
							if (wPixel > CheckValueTable.Min) {
								pixel_counter.Min++;
							}
						}
					}
					if (gainCheckNgFlag) {
						break;
					}
				}
				if (gainCheckNgFlag == false) {  // チェックOK
					now_gain_value = _m_AgcDataForS1100.GetGain();
					// A gain is recorded only if it also beats the best so far in this round, so
					// the highest passing value wins.
					if ((pixel_counter.Min >= CheckNumTable.Min)
							&& (now_gain_value > chek_ok_gain_value)) {
						chek_ok_gain_value = now_gain_value;    // 正常値更新
						gainCheckClearFlag = true;                // 正常値フラグ更新
					}
					// Any reading that is not too high moves the gain up, even if it lacked enough
					// bright samples to pass.
					gain_adjust_mode = ENUM_AGCADJUSTMODE.boffsetUP;
				}
				now_gain_value = _m_AgcDataForS1100.GetGain();
				if (gain_adjust_mode == ENUM_AGCADJUSTMODE.boffsetUP) {
					next_gain_value = now_gain_value + gainDifferenceValue;
					if (next_gain_value >= AgcData.S1100_GAIN_MAX_VAL) {
						next_gain_value = AgcData.S1100_GAIN_MAX_VAL;
					}
				} else {
					next_gain_value = now_gain_value - gainDifferenceValue;
				}
				// データ設定
				_m_AgcDataForS1100.SetGain(next_gain_value);
			}
			if (gainCheckClearFlag == true) {
				break;
			} else {
				//ＣＨＥＣＫ＿ＴＡＢＬＥの値をずらして再度チェック
				CheckValueTable.Max -= 0x1000;
				CheckValueTable.Min -= 0x1000;

			}
		}
		if (gainCheckClearFlag == false) {
			// ゲイン調整ＮＧ
			ComFnc.ELog(4, "***** Gein adjust error");
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		// The best passing gain, not the last one tried, is written back.
		_m_AgcDataForS1100.SetGain(chek_ok_gain_value);
		if (_cmd_AgcDataWrite(_m_AgcDataForS1100.m_Data) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// m_Data_tmp holds the adjusted block; DoAGCAndShading copies it to m_Data_Last only when
		// the whole calibration succeeds.
		System.arraycopy(_m_AgcDataForS1100.m_Data, 0, _m_AgcDataForS1100.m_Data_tmp, 0,
				_m_AgcDataForS1100.m_Data.length);

		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}

	/**
	 * Reads black (lamp off, 16 lines) and white (lamp on, 80 lines), averages each to one line
	 * over the shading area, applies dust correction to the white average and scales it by the
	 * factory paper-white to white ratio. The black and corrected white averages are saved for
	 * _setLastToDefault, then turned into the packed shading table and uploaded.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL _doShading() throws CloneNotSupportedException {

		// スケーリング＆出力エリアの指定 [pixel] (dpi=[pixel/inch])
		ScanCtlSharDef.ST_SCOPE st_area = new ScanCtlSharDef.ST_SCOPE();
		st_area.nStart = 0;
		st_area.nEnd = (_m_ScanInfoForS1100.m_Resolution == ScanCtlSharDef.ENUM_READ_RESOLUTION.Res600) ? SHADING_CHECK_AREA_600 : SHADING_CHECK_AREA_300;
		// -------------------------------------------------------------------
		//	データ格納領域のメモリ確保
		// -------------------------------------------------------------------
		ScanInfo parameter = (ScanInfo) _m_ScanInfoForS1100.clone();
		// データ格納型変数インスタンス作成
		parameter.m_BytePerPixel = 6; // 12 bit color
		// 黒版
		parameter.m_Line = MAX_AGC_LINE; // 取り込み行数は16ライン
		parameter.m_ImageMode = ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc;

		ImageLineBuffer p_black_line_data_buffer = new ImageLineBuffer();
		p_black_line_data_buffer.SetParameter(parameter, null);
		// 白版
		parameter.m_Line = MAX_SHADING_LINE; // 取り込み行数は80ライン
		ImageLineBuffer p_white_line_data_buffer = new ImageLineBuffer();
		p_white_line_data_buffer.SetParameter(parameter, null);

		// 平均画像用 (1ライン)
		parameter.m_Line = 1;  // 取り込み行数は1ライン
		ImageLineBuffer p_black_average_image = new ImageLineBuffer();
		p_black_average_image.SetParameter(parameter, null);
		ImageLineBuffer p_white_average_image = new ImageLineBuffer();
		p_white_average_image.SetParameter(parameter, null);

		// A separate buffer keeps the raw white average intact while the corrected values are
		// built.
		ImageLineBuffer p_white_average_correction_image = new ImageLineBuffer();
		p_white_average_correction_image.SetParameter(parameter, null);


		// -------------------------------------------------------------------
		// 白版・黒版データ取得
		// -------------------------------------------------------------------
		// ブラック版を読み取る
		if (_GetAveLine(p_black_line_data_buffer, p_black_average_image, st_area, ScanCtlSharDef.LAMP_OFF, false) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// ホワイト版を読み取る
		if (_GetAveLine(p_white_line_data_buffer, p_white_average_image, st_area, ScanCtlSharDef.LAMP_ON, false) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// シェーディング白補正開始
		int iColorWidth, iResX;
		// The width table entry follows the same rule as the calibration window: Res600 uses its
		// own entry, every other resolution the 300 dpi one.
		if (_m_ScanInfoForS1100.m_Resolution == ScanCtlSharDef.ENUM_READ_RESOLUTION.Res600) {
			iColorWidth = ScanInfo.m_cst_WindowWidthTable[ScanCtlSharDef.ResorutionToInt(_m_ScanInfoForS1100.m_Resolution)];
			iResX = 600;
		} else {
			iColorWidth = ScanInfo.m_cst_WindowWidthTable[ScanCtlSharDef.ResorutionToInt(ScanCtlSharDef.ENUM_READ_RESOLUTION.Res300)];
			iResX = 300;
		}
		_doCrrctDustShdData(st_area, p_black_average_image, p_white_average_image, iColorWidth, iResX);

		long sf_w, sf_pw, w, dw;
		// Each corrected sample is w × factory paper-white / factory white in long arithmetic: w
		// 40000, paper-white 50000 and white 52000 give 2000000000 / 52000 = 38461. Results above
		// 0x7fffffff are capped, and a negative one is only logged.
		for (int x = st_area.nStart; x <= st_area.nEnd; x++) {

			for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {

				sf_w = _m_AgcDataForS1100.m_pShadingWhite.GetPixelVal(0, x, color);
				sf_pw = _m_AgcDataForS1100.m_pShadingPaperWhite.GetPixelVal(0, x, color);
				w = p_white_average_image.GetPixelVal(0, x, color);
				dw = sf_pw * w;
				dw /= sf_w;
				if (dw > 0x7fffffff) {
					dw = 0x7fffffff;
				} else if (dw < 0) {
					ComFnc.ELog(4, "Error(" + x + ") Calc under Zero");
				}
				int cw = (int) dw;
				p_white_average_correction_image.SetPixelVal(0, x, color, cw);
				int ww = p_white_average_correction_image.GetPixelVal(0, x, color);
				// Reading the value back detects a result the pixel storage could not hold
				// unchanged; a mismatch is only logged.
				if (ww != cw) {
					ComFnc.ELog(4, "Error(" + x + ") " + cw + "->" + ww);
				}
			}
		}

		// -------------------------------------------------------------------
		// ＡＧＣデータ作成
		// -------------------------------------------------------------------
		// 黒補正画像をＳＦに記録用バッファにコピー
		if (_m_AgcDataForS1100.m_pBa == null
				|| _m_AgcDataForS1100.m_pBa.length != p_black_average_image.m_LineBuffer.length) {

			// The saved arrays are reallocated only when the line size changes, and are
			// overwritten in full either way.
			_m_AgcDataForS1100.m_pBa = new byte[p_black_average_image.m_LineBuffer.length];
		}
		System.arraycopy(p_black_average_image.m_LineBuffer, 0,
				_m_AgcDataForS1100.m_pBa, 0,
				_m_AgcDataForS1100.m_pBa.length);
		// 白補正画像をＳＦに記録用バッファにコピー
		if (_m_AgcDataForS1100.m_pWpa == null
				|| _m_AgcDataForS1100.m_pWpa.length != p_white_average_correction_image.m_LineBuffer.length) {
			_m_AgcDataForS1100.m_pWpa = new byte[p_white_average_correction_image.m_LineBuffer.length];
		}
		System.arraycopy(p_white_average_correction_image.m_LineBuffer, 0,
				_m_AgcDataForS1100.m_pWpa, 0,
				_m_AgcDataForS1100.m_pWpa.length);

		// ＳＦ用黒シェーディングデータ作成
		_CalcShadingBlack(p_black_average_image, st_area, _m_ShadingParameter);
		// ＳＦ用白シェーディングデータ作成
		_CalcShadingWhite(p_white_average_correction_image, p_black_average_image, st_area, _m_ShadingParameter);
		// 17824 is the same byte count written as 0x45A0 in the fallback paths.
		_m_ShadingParameter.dwSize = 17824;

		// シェーディングデータ送信
		if (_SendShadingData(_m_ShadingParameter) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;

	}

    /**
     * Seven-byte white parameter block: three 2-byte base values at offsets 0, 2 and 4, written
     * with ComFnc.IntToLByteArray, and the table bit shift at offset 6.
     */
    class ST_WHITE_SHADINGPARAMETER_DATA {
        byte[]
                Data = new byte[0x07];

        public void info() {
            ComFnc.DLog(5, ComFnc.DumpHexStr(Data, 0, 0x7));
        }

        public void wF_WBase(int _val) {
            ComFnc.IntToLByteArray(_val, this.Data, 0, 2);
        }

        public void wB_WBase(int _val) {
            ComFnc.IntToLByteArray(_val, this.Data, 2, 2);
        }

        public void wD_WBase(int _val) {
            ComFnc.IntToLByteArray(_val, this.Data, 4, 2);
        }

        /**
         * The getter masks to 0..255; the setter stores only the low byte.
         */
        public int byWTblBitShift() {
            return this.Data[6] & 0xff;
        }

        public void byWTblBitShift(int _val) {
            this.Data[6] = (byte) _val;
        }
    }

    /**
     * Reads a block of lines with the given lamp state through a shading window whose height and
     * DMA line count equal the buffer's line count; after setting the window it writes the current
     * AGC block, reads the lines and averages them into _ave_buffer over _area. Both callers pass
     * _mt_enable false, so the motor pattern is 0.
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL _GetAveLine(ImageLineBuffer _line_buffer, ImageLineBuffer _ave_buffer, ScanCtlSharDef.ST_SCOPE _area, byte _lamp, boolean _mt_enable) {
        ScanCtlSharDef.ENUM_RET_STS_VAL val;
        if (_cmd_LampControl(_lamp) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
            val = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        } else {
            _m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeShading);
            int lineno = _line_buffer.m_ScanInfoForEpsonLb.m_Line;
            _m_SetWindowDataForS1100.SetHeight(lineno);
            _m_SetWindowDataForS1100.SetDmaLineCount(lineno);
            _m_SetWindowDataForS1100.SetMoterPattern(_mt_enable ? 1 : 0);
            if (_AgcShadingSetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                val = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            } else if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                val = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            } else if (_cmd_AgcDataWrite(_m_AgcDataForS1100.m_Data) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                val = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            } else if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                val = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            } else if (_cmd_GetControlImageData(_line_buffer) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                val = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            } else {
                _CalcAveLine(_line_buffer, _ave_buffer, _area);
                val = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
            }
        }
        return val;
    }

    /**
     * Copies the lines into a direct buffer for the native CalcAve, which fills dst with the
     * averaged line; the result is copied back into _ave.m_LineBuffer.
     */
    private void _CalcAveLine(ImageLineBuffer _line, ImageLineBuffer _ave, ScanCtlSharDef.ST_SCOPE _area) {
        ByteBuffer src = ByteBuffer.allocateDirect(_line.m_LineBuffer.length);
        ByteBuffer dst = ByteBuffer.allocateDirect(_ave.m_LineBuffer.length);
        src.put(_line.m_LineBuffer);
        CalcAve(_line.m_ScanInfoForEpsonLb.m_LineByteSize, _line.m_ScanInfoForEpsonLb.m_Width, _line.m_ScanInfoForEpsonLb.m_Line, _area.nStart, _area.nEnd, src, _line.m_LineBuffer.length, dst, _ave.m_LineBuffer.length);
        dst.get(_ave.m_LineBuffer);
    }

    /**
     * Lowers each black sample by one hundredth of its gap to white, clamped to 0..65535: white
     * 40000 and black 3000 give 3000 - 37000 / 100 = 2630.
     */
    private void _AdjustShadingBlack(ImageLineBuffer _white_ave, ImageLineBuffer _black_ave, ScanCtlSharDef.ST_SCOPE _area) {
        long lBlackHosei = 100L;
        for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
            for (int x = _area.nStart; x <= _area.nEnd; x++) {
                int wW = _white_ave.GetPixelVal(0, x, color);
                int wB = _black_ave.GetPixelVal(0, x, color);
                long lVal = wB - ((long) wW - wB) / lBlackHosei;
                _black_ave.SetPixelVal(0, x, color, (int) ((lVal < 0L) ? 0 : ((lVal >= 65536L) ? 65535 : lVal)));
            }
        }
    }

    /**
     * Builds the black shading block: every base field gets the minimum over the area, and the
     * range max - min chooses either a bit count (ranges under 256) or a right shift so each entry
     * fits in 8 - bitcount bits. A range of 700 gives shift 2, so entries reach at most 175; a
     * range of 20 gives bit count 3, so entries fit in 5 bits.
     */
    private void _CalcShadingBlack(ImageLineBuffer _black_ave, ScanCtlSharDef.ST_SCOPE _area, ST_SHADINGPARAMETER _pstShadingParameter) throws CloneNotSupportedException {
        ComFnc.ST_MAXMIN maxminLevel = new ComFnc.ST_MAXMIN();
        ST_BLACK_SHADINGPARAMETER_DATA pstBlackShadingParameter = _pstShadingParameter.stBlackBaseParameter;
        _CheckMaxMinValue(_black_ave, _area, maxminLevel);
        pstBlackShadingParameter.wF_BBase(maxminLevel.Min);
        pstBlackShadingParameter.wF_BBaseReserve(maxminLevel.Min);
        pstBlackShadingParameter.wB_BBase(maxminLevel.Min);
        pstBlackShadingParameter.wB_BBaseReserve(maxminLevel.Min);
        pstBlackShadingParameter.wD_BBase(maxminLevel.Min);
        pstBlackShadingParameter.wD_BBaseReserve(maxminLevel.Min);
        int wDiff = maxminLevel.Max - maxminLevel.Min;
        pstBlackShadingParameter.byBTblBitNum(0);
        pstBlackShadingParameter.byBTblBitShift(0);
        if (wDiff < 32) {
            pstBlackShadingParameter.byBTblBitNum(3);
        } else if (wDiff < 64) {
            pstBlackShadingParameter.byBTblBitNum(2);
        } else if (wDiff < 128) {
            pstBlackShadingParameter.byBTblBitNum(1);
        } else if (wDiff < 256) {
            pstBlackShadingParameter.byBTblBitNum(0);
        } else if (wDiff < 512) {
            pstBlackShadingParameter.byBTblBitShift(1);
        } else if (wDiff < 1024) {
            pstBlackShadingParameter.byBTblBitShift(2);
        } else if (wDiff < 2048) {
            pstBlackShadingParameter.byBTblBitShift(3);
        } else if (wDiff < 4096) {
            pstBlackShadingParameter.byBTblBitShift(4);
        } else if (wDiff < 8192) {
            pstBlackShadingParameter.byBTblBitShift(5);
        } else if (wDiff < 16384) {
            pstBlackShadingParameter.byBTblBitShift(6);
        } else if (wDiff < 32768) {
            pstBlackShadingParameter.byBTblBitShift(7);
        } else {
            pstBlackShadingParameter.byBTblBitShift(8);
        }
        int nBlackTableBitShift = pstBlackShadingParameter.byBTblBitShift();
        // The table buffer takes the average line's geometry but writes into byzShadingTableData
        // itself, so entries land in the shared table at the same pixel positions.
        ScanInfo parameter = new ScanInfo();
        parameter.CopyBaseToDerivationClass(_black_ave.m_ScanInfoForEpsonLb);
        ImageLineBuffer shading_table_buffer = new ImageLineBuffer();
        shading_table_buffer.SetParameter(parameter);
        shading_table_buffer.SetBuffer(_pstShadingParameter.byzShadingTableData);
        for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
            for (int x = _area.nStart; x <= _area.nEnd; x++) {
                int wPixel = _black_ave.GetPixelVal(0, x, color);
                if (wPixel <= maxminLevel.Min) {
                    wPixel = 0;
                } else {
                    // Subtraction binds tighter than >>, so this is (wPixel - min) >> shift.
                    wPixel = wPixel - maxminLevel.Min >> nBlackTableBitShift;
                }
                shading_table_buffer.SetPixelVal(0, x, color, wPixel);
            }
        }
    }

    /**
     * Builds the white block after the black one: subtracts black from white in place (clamped at
     * 0), takes the minimum as base, and picks a shift so each entry fits in 8 + n bits, n being
     * the black bit count. Entries are shifted left by 8 - n and ORed over the black entries, so
     * black fills the low 8 - n bits and white the 8 + n bits above, 16 together. For n = 2 the
     * limit is 1 << 10 = 1024; a range of 3000 is under 4096, so shift 2 gives at most 750, stored
     * from bit 6.
     */
    private void _CalcShadingWhite(ImageLineBuffer _white_ave, ImageLineBuffer _black_ave, ScanCtlSharDef.ST_SCOPE _area, ST_SHADINGPARAMETER _pstShadingParameter) throws CloneNotSupportedException {
        ComFnc.ST_MAXMIN maxminLevel = new ComFnc.ST_MAXMIN();
        int byTBC = _pstShadingParameter.stBlackBaseParameter.byBTblBitNum();
        for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
            for (int x = _area.nStart; x <= _area.nEnd; x++) {
                int wPixelW = _white_ave.GetPixelVal(0, x, color);
                int wPixelB = _black_ave.GetPixelVal(0, x, color);
                // This overwrites the caller's white buffer, so callers that must keep their white
                // line pass a copy.
                int w = (wPixelB > wPixelW) ? 0 : (wPixelW - wPixelB);
                _white_ave.SetPixelVal(0, x, color, w);
            }
        }
        _CheckMaxMinValue(_white_ave, _area, maxminLevel);
        ST_WHITE_SHADINGPARAMETER_DATA pstWhiteParameter = _pstShadingParameter.stWhiteBaseParameter;
        pstWhiteParameter.wF_WBase(maxminLevel.Min);
        pstWhiteParameter.wB_WBase(maxminLevel.Min);
        pstWhiteParameter.wD_WBase(maxminLevel.Min);
        int wDiff = maxminLevel.Max - maxminLevel.Min;
        int wBit = byTBC + 8;
        wBit = 1 << wBit;
        if (wDiff < wBit) {
            pstWhiteParameter.byWTblBitShift(0);
        } else if (wDiff < wBit << 1) {
            pstWhiteParameter.byWTblBitShift(1);
        } else if (wDiff < wBit << 2) {
            pstWhiteParameter.byWTblBitShift(2);
        } else if (wDiff < wBit << 3) {
            pstWhiteParameter.byWTblBitShift(3);
        } else if (wDiff < wBit << 4) {
            pstWhiteParameter.byWTblBitShift(4);
        } else if (wDiff < wBit << 5) {
            pstWhiteParameter.byWTblBitShift(5);
        } else if (wDiff < wBit << 6) {
            pstWhiteParameter.byWTblBitShift(6);
        } else if (wDiff < wBit << 7) {
            pstWhiteParameter.byWTblBitShift(7);
        } else {
            pstWhiteParameter.byWTblBitShift(8);
        }
        int nWhiteTableBitShift = pstWhiteParameter.byWTblBitShift();
        ScanInfo parameter = new ScanInfo();
        parameter.CopyBaseToDerivationClass(_white_ave.m_ScanInfoForEpsonLb);
        ImageLineBuffer shading_table_buffer = new ImageLineBuffer();
        shading_table_buffer.SetParameter(parameter);
        shading_table_buffer.SetBuffer(_pstShadingParameter.byzShadingTableData);
        wBit = 8 - byTBC;
        for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
            for (int x = _area.nStart; x <= _area.nEnd; x++) {
                int wPixel = _white_ave.GetPixelVal(0, x, color);
                int wS = shading_table_buffer.GetPixelVal(0, x, color);
                // A sample at or below the minimum keeps only the black part of its entry.
                if (wPixel > maxminLevel.Min) {
                    int w = wPixel - maxminLevel.Min >> nWhiteTableBitShift << wBit;
                    wS |= w;
                }
                shading_table_buffer.SetPixelVal(0, x, color, wS);
            }
        }
    }

    /**
     * Uploads the shading data: sets a one-line shading window 8912 wide, then sends the black
     * block with the table and the white block with the same packed table, reading status between
     * steps; the first failing step gives ERROR and later steps are not sent.
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL _SendShadingData(ST_SHADINGPARAMETER _pstShadingParameter) {
        _m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeShading);
        _m_SetWindowDataForS1100.SetWidth(8912);
        _m_SetWindowDataForS1100.SetHeight(1);
        _m_SetWindowDataForS1100.SetDmaLineCount(1);
        return (_cmd_SetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ((_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ((_cmd_SetBlackSheadingData(_pstShadingParameter.stBlackBaseParameter.Data, _pstShadingParameter.stBlackBaseParameter.Data.length, _pstShadingParameter.byzShadingTableData, _pstShadingParameter.dwSize) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ((_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ((_cmd_SetWhiteSheadingData(_pstShadingParameter.stWhiteBaseParameter.Data, _pstShadingParameter.stWhiteBaseParameter.Data.length, _pstShadingParameter.byzShadingTableData, _pstShadingParameter.dwSize) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK))));
    }

    /**
     * Finds one minimum and maximum across all colours for x from nStart up to and including
     * nEnd, the same inclusive area the shading tables are filled over. If that range is empty,
     * the seed values are returned unchanged.
     */
    void _CheckMaxMinValue(ImageLineBuffer _data, ScanCtlSharDef.ST_SCOPE _area, ComFnc.ST_MAXMIN _pstMaxMin) {
        ComFnc.ST_MAXMIN maxminLevel = new ComFnc.ST_MAXMIN(0, 65535);
        for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
            for (int x = _area.nStart; x <= _area.nEnd; x++) {
                int wPixel = _data.GetPixelVal(0, x, color);
                if (wPixel < maxminLevel.Min)
                    maxminLevel.Min = wPixel;
                if (wPixel > maxminLevel.Max)
                    maxminLevel.Max = wPixel;
            }
        }
        _pstMaxMin.Max = maxminLevel.Max;
        _pstMaxMin.Min = maxminLevel.Min;
    }

    /**
     * When enabled by the EEPROM, hands the black and white averages and the PRNU flags to the
     * native CrrctDustShdData and replaces the white average with its output only when it returns
     * 0. Any exception, including one from a missing PRNU array, is logged and leaves the white
     * line unchanged.
     */
    private void _doCrrctDustShdData(ScanCtlSharDef.ST_SCOPE _area, ImageLineBuffer _black_buffer, ImageLineBuffer _white_buffer, int _color_width, int _resx) {
        if (this._m_EepromData[99] != 1) {
            ComFnc.DLog(5, "_doCrrctDustShdData: not process");
        } else {

            try {
                ByteBuffer _srcb = ByteBuffer.allocateDirect(_black_buffer.m_LineBuffer.length);
                ByteBuffer _srcw = ByteBuffer.allocateDirect(_white_buffer.m_LineBuffer.length);
                ByteBuffer _dst = ByteBuffer.allocateDirect(_white_buffer.m_LineBuffer.length);
                ByteBuffer _prnu = ByteBuffer.allocateDirect(this._m_byPRNU.length);
                _srcb.put(_black_buffer.m_LineBuffer);
                _srcw.put(_white_buffer.m_LineBuffer);
                _prnu.put(this._m_byPRNU);

                int _dstThrshRate = ComFnc.LByteArrayToInt(this._m_EepromData, 109, 2);

                int ret = CrrctDustShdData(
                        _area.nStart, _area.nEnd,
                        _srcw,      // _src_white_data
                        _white_buffer.m_LineBuffer.length,
                        _srcb,      // _src_black_data
                        _black_buffer.m_LineBuffer.length,
                        _dst,       // _dst_data
                        _white_buffer.m_LineBuffer.length,
                        _color_width,
                        _white_buffer.m_ScanInfoForEpsonLb.m_LineByteSize,
                        _resx,
                        _dstThrshRate,  // _dst_thre_rate
                        _prnu,      // _pbyPrnu_data
                        this._m_byPRNU.length);

                if (ret != 0) {
                    ComFnc.ELog(0, "CrrctDustShdData error");
                } else {
                    byte correctedWhite[] = new byte[_white_buffer.m_LineBuffer.length];
                    _dst.get(correctedWhite);
                    System.arraycopy(correctedWhite, 0, _white_buffer.m_LineBuffer, 0, correctedWhite.length);
                }

            } catch (Exception e) {
                ComFnc.ELog(0, "CrrctDustShdData: " + e.toString());
            }
        }
    }

    /**
     * Builds the 256 LUT entries with black level 0 and white level 255, after scaling brightness
     * and contrast from 0..255 to 0..100 by integer arithmetic (200 becomes 78); each 8-bit result
     * is stored as value << 8 in two bytes.
     */
    public void _makeLutTable(int _gannma, int _brightness, int _cont, int _shadow, int _highlight) {

        // Scale brightness and contrast from 0-255 to 0-100
        int dwWorkBright = _brightness * 100 / 255;
        int dwWorkCont = _cont * 100 / 255;
        int byWorkShadow = _shadow;
        int byWorkHighlight = _highlight;
        int byWorkGamma = _gannma;

        for (int i = 0; i < 256; i++) {
            int value = _getLutData(i, 255, 0, dwWorkBright, dwWorkCont, byWorkShadow, byWorkHighlight, byWorkGamma);
            int work = value << 8;
            ComFnc.IntToLByteArray(work, this._m_LutData, i * 2, 2);
        }
    }

	// コマンドパラメータ情報構造体
	class InterfaceParameter {		// デバイスドライバインタフェースパラメータ
		/**
		 * One request to the device. In this class AckEnable is true only on the final data phase
		 * of each command, and ResponseLength is set only by commands that read a reply.
		 * Data and DataLength are used for sending; Response and ResponseLength are used for
		 * receiving. DataLength -1 means "use Data.length".
		 */
		byte		Command;
		byte[]		Data;
		int			DataLength;
		int			DataOffset;
		byte[]		Response;
		int			ResponseLength;
		boolean		AckEnable;

		// コンストラクタ
		InterfaceParameter () {
			this.ResponseLength = 0;
			this.DataLength = -1;
			// DataOffset is where __SendData starts reading Data; only the firmware download sets
			// it to anything else.
			this.DataOffset = 0;
			this.AckEnable = false;
		}
	}

	/*************************************************************************
		モジュール名	：LutData生成
		関数名			：_getLutData
		機能概要		：ルックアップテーブルの1要素を生成する
		入力引数		：int _inputLevel		(IN) 入力値(0～255)
						：int _whiteLevel		(IN) 白レベル(0～255)
						：int _blackLevel		(IN) 黒レベル(0～255)
						：int _bright			(IN) 明るさ(0～50～100)
						：int _cont				(IN) コントラスト(0～50～100)
						：int _shadow			(IN) シャドー(0～255)
						：int _highlight		(IN) ハイライト(0～255)
						：int _gamma			(IN) ガンマ(0～99)
		出力引数		：なし
		復帰値			：int 出力値(0～255)
	*************************************************************************/
	private int _getLutData(
		int _inputLevel,
		int _whiteLevel,
		int _blackLevel,
		int _bright,
		int _cont,
		int _shadow,
		int _highlight,
		int _gamma) {

		// Maps one 0..255 input through a fixed chain: clamp and normalise between black and
		// white, shadow and highlight stretch, contrast curve, brightness shift, gamma, then scale
		// back to 0..255 with rounding. Each stage is skipped at its neutral value: shadow 0 and
		// highlight 255, contrast 50, brightness 50, gamma 10.
		double dOut =0;
		double dHP;
		double dSP;
		double dOutMin 	= 0;
		double dOutMax	= 1;
		double dkparam;
		int		dwOut;

		// 出力値の演算

		// 白，黒による入力値のクランプ
		if (_inputLevel <= _blackLevel) {
			// Inputs at or below black give 0 and at or above white give 255 before the level
			// order is checked, so with black 200 and white 100 an input of 150 returns 0.
			dwOut = 0x00;
			return dwOut;

		}
		else if (_inputLevel >= _whiteLevel) {
			dwOut = 0xff;
			return dwOut;
		}
		else if (_blackLevel > _whiteLevel) {
			dwOut = 0x00;
			return dwOut;
		}
		else if (_blackLevel == _whiteLevel) {
			dwOut = 0x00;
			return dwOut;
		}
		else {
			// 白，黒による正規化
			dOut = (double)(_inputLevel - _blackLevel) /
				(_whiteLevel - _blackLevel);
		}

		// 濃度補正
		if ((_shadow != 0) || (_highlight != 0xFF)) {
			// Equal shadow and highlight are widened to one step: both 0 gives 0..1, both 255
			// gives 254..255, and any other equal value v gives v..v+1; reversed values are
			// swapped.
			if (_highlight - _shadow == 0) {
				if (_shadow == 0) {
					dHP = _shadow + 1;
					dSP = _shadow;
				}
				else if (_highlight == 0xFF) {
					dHP = _highlight;
					dSP = _highlight - 1;
				}
				else {
					dHP = _highlight + 1;
					dSP = _shadow;
				}
			}
			else if (_highlight - _shadow < 0){
				dHP = _shadow;
				dSP = _highlight;
			}
			else {
				dHP = _highlight;
				dSP = _shadow;
			}

			// 濃度補正値の中心による正規化と正規化未調整値の補正
			dHP /= 0xFF;
			// After dividing by 255 the level is stretched: shadow 51 and highlight 204 give
			// 0.2..0.8, so an input of 128 (0.502) becomes (0.502 - 0.2) / 0.6 = 0.503.
			dSP /= 0xFF;

			// 入力値のクランプ
			if (dOut < dSP) {
				dOut = 0;
			}
			else if (dOut > dHP) {
				dOut = 1;
			}
			else {
				dOut = (dOut - dSP) / (dHP - dSP);
			}
		}


		// その他の補正(コントラスト)
		if (_cont != 50) {
			// The curve slope is tan(π × (1 - (100 - cont) / 200) / 3): contrast 50 gives tan(π/4)
			// = 1, the identity, and 75 gives about 1.30. The middle piece has slope k and the
			// ends slope 2 - k; the pieces meet at 0.25 and 0.75, and 0.5 always maps to 0.5.
			double cr = (100 - _cont) / 200.0;	// コントラスト調整値
			cr = 1 - cr;
			cr = (3.141592654 * cr) / 3;
			dkparam = Math.tan(cr);

			if (dOut < 0.25) {
				dOut = dOut * (2 - dkparam);
			}
			else if (dOut > 0.75) {
				dOut = dOut * (2 - dkparam) + dkparam - 1;
			}
			else {
				dOut = dOut * dkparam + (1 - dkparam) / 2;
			}

			// 入力値のクランプ
			if (dOut < 0) {
				dOut = 0;
			}
			else if (dOut > 1) {
				dOut = 1;
			}
		}

		// その他の補正(明度)
		if (_bright != 50) {
			// Brightness shifts the level by 3/8 of (bright - 50) / 50: brightness 75 adds 0.1875
			// and raises the floor used by gamma to 0.1875, while brightness 25 subtracts 0.1875
			// and lowers the ceiling to 0.8125.
			dkparam = (_bright - 50L) / 50.0;
			dOut = dOut + ((double)3 / 8) * dkparam;

			// 入力値のクランプ
			if (dOut < 0) {
				dOut = 0;
			}
			else if (dOut > 1) {
				dOut = 1;
			}

			// 明度調整値による上下限の補正
			if (dkparam > 0) {
				dOutMin = ((double)3 / 8) * dkparam;
			}
			else {
				dOutMin = 0;
			}
			if (dkparam > 0) {
				dOutMax = 1;
			}
			else {
				dOutMax = 1 + ((double)3 / 8) * dkparam;
			}
		}

		// その他の補正(ガンマ)
		if(_gamma != 10) {
			double GammaTmp = 0.0;
			// Gamma above 99 is clamped to 99 and values below 1 fall back to exponent 1;
			// otherwise the exponent is 10 / gamma, so gamma 20 takes a square root. It is applied
			// within the range left by the brightness step.
			if((_gamma) > 99)_gamma = 99;
			if((_gamma >= 1) && 	(_gamma <= 99)) {
				GammaTmp = 10 / (double)(_gamma);//ガンマ値
			}
			else	{
				GammaTmp = 1;
			}
			dOut = (dOut - dOutMin) / (dOutMax - dOutMin);
			dOut = Math.pow(dOut,GammaTmp);
			dOut = dOut * (dOutMax - dOutMin) + dOutMin;

			// 入力値のクランプ
			if(dOut < 0) {
				dOut = 0;
			}
			else if(dOut > 1) {
				dOut = 1;
			}
		}

		// 8ビット出力の生成
		dOut = dOut * 0xFF + 0.5;

		// 出力値のクランプ
		if (dOut < 0) {
			dOut = 0;
		}
		else if (dOut > 255) {
			dOut = 255;
		}

		// 出力値のキャスト
		dwOut = (int)dOut;

		// Adding 0.5 before truncating rounds to nearest: a level of 0.5 gives 128.0 and returns
		// 128.
		return dwOut;
	}



	/*****************************************************************************
		モジュール名  : FirmWareダウンロード
		関数名        : _DownloadFirmwareFile
		記述          : rawリソースに保存されたFirmWareファイルを読み出して
					  : FW_Headerとベリファイを除いたデータをCMDに続けて送信
		独自の型      : なし
		入力値        : なし
		出力値        : なし
		変更           : なし
	*****************************************************************************/

	private boolean _DownloadFirmwareFile() {
		// Downloads firmware from the raw resource: reads the whole file, checks that the low byte
		// of the sum of all but the last byte equals the last byte, then builds a 65541-byte
		// payload of 4 header bytes, 65536 firmware bytes from file offset 256 and one fresh
		// checksum byte. It sends command 0x06, the 4 header bytes without ACK, the remaining
		// 65537 bytes with ACK, then command 0x16 with 0x80, and finally requires a status without
		// the 0x80 flag and with 0x10 set.
		boolean ret = true;
		InterfaceParameter firmp;
		InterfaceParameter param;

		try {
			Resources res = _m_OwnerContext.getResources();
			InputStream inputStream = res.openRawResource(R.raw.s11000a00);

			// available() is taken as the full resource size, and the file is read with one read
			// call.
			int fmDataSize = inputStream.available();
			ComFnc.DLog(5, "Size : " + fmDataSize);
			byte[] fmData = new byte[fmDataSize];
			inputStream.read(fmData);
			inputStream.close();

			// verify check
			int sumVal = 0;
			// The loop sums bytes 0 to size - 2; for a 3-byte file 10 20 30 the sum is 30, whose
			// low byte must equal the last byte, 30.
			int i = fmDataSize - 2;	// use checksum, so exclude checksum points
			for (; i>=0; i--) {
				sumVal += (fmData[i] & 0xFF);
			}

			if ((byte)(sumVal & 0xFF) != fmData[fmDataSize-1]) {
				ComFnc.ELog(0, "Firmware checksum error");
				throw new Exception("Firmware checksum error");
			}

			firmp = new InterfaceParameter();

			// FW Data_Pre
			firmp.Data = new byte[65541];
			firmp.Data[0] = 0x01;
			firmp.Data[1] = 0x00;
			firmp.Data[2] = 0x01;
			firmp.Data[3] = 0x00;

			// FW Data		FW Headerはダウンロードせず
			System.arraycopy(fmData, 256,
									firmp.Data, 4, 65537);

			// チェックサム計算
			// 64KBのFWデータを加算
			int sum = 0;
			// The copy took 65537 bytes from offset 256, so the file must hold at least 65793
			// bytes or arraycopy throws and the download fails; the last copied byte is replaced
			// below by the low byte of the sum of payload bytes 4..65539.
			for (int u = 0; u < 65536; u++) {

				int val = (firmp.Data[u + 4] & 0xFF);
				sum += val;
			}

			firmp.Data[65540] = (byte)(sum & 0x000000FF);

			// ドライバ設定
			if (__SendCmd((byte)0x06) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				ComFnc.ELog(0, "Fail DLcommand");
				throw new Exception("Download command error");
			}

			// FW送信記述
			firmp.AckEnable = false;
			// The payload goes out in two parts against one command: bytes 0..3 first, then bytes
			// 4..65540 followed by the ACK.
			firmp.DataLength = 4;
			firmp.DataOffset = 0;
			if ((__SendData(firmp) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)) {
				ComFnc.ELog(0, "Fail send DL data size");
				throw new Exception("Send data size error");
			}

			// ダウンロード実行
			firmp.AckEnable = true;
			firmp.DataLength = 65537;
			firmp.DataOffset = 4;
			if ((__SendData(firmp)) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				ComFnc.ELog(0, "Faile send Firmware data");
				throw new Exception("Send data error");
			}

			// firmware mode change command
			param = new InterfaceParameter();
			param.Command = 0x16;
			param.Data = new byte[1];
			param.Data[0] = (byte)0x80;
			param.AckEnable = true;

			if ((__SendCmdAndData(param) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)) {
				ComFnc.ELog(0, "Fail Send change firmware mode command");
				throw new Exception("Fail Send change firmware mode command");
			}

			if ((_cmd_GetStatus()) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				throw new Exception("Get status error");
			}
			// H/Wエラー
			if ( (_m_StatusData[0] & 0x80) != 0) {
				ComFnc.ELog(0, "Hardware error");
				throw new Exception("Hardware error");
			}
		 	// RAMモードに切り替わっていない場合
			if ( (_m_StatusData[0] & 0x10) == 0) {
				ComFnc.ELog(0, "Fail change ROM to RAM");
				throw new Exception("Fail change ROM to RAM");
			}
		}
		// エラー処理
		catch (IOException ex) {
			ComFnc.ELog(0, "Firmware file read IOException : " + ex.toString());
			ret = false;
		}
		catch (Exception e) {
			ComFnc.ELog(0, "Exception : " + e.toString());
			ret = false;
		}

		return ret;
	}


	/*****************************************************************************
		モジュール名  : 転送テスト
		関数名        : _cmd_TestTransfer
		記述          : 2バイトのコマンドを送信し Timeout以内に応答を待つ
		独自の型      : なし
		入力値        : (IN)タイムアウト時間
		出力値        : なし
		変更          :
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_TestTransfer(int nTimeout) {

		// ScanLoopThread calls this with a 3000 ms timeout right after Open as a round-trip probe;
		// unlike the __Send helpers it never closes the connection on failure.
		int nBufSize;
		byte[]	byBuf;
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		// スキャナとの接続が確立していない
		if(mDeviceConnection == null) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// A missing connection returns an error without setting _m_ErrorStatus. Only a negative
		// transfer result counts as failure, so a short reply still returns OK; the reply is read
		// back into the same 2-byte buffer, and either failure sets error status ERR_USB_TRANSFER.
		byBuf = new byte[2];
		byBuf[0] = 0x1B;
		byBuf[1] = 0x03;
		nBufSize = byBuf.length;

		// コマンド送信
		if(mDeviceConnection.bulkTransfer(_m_EndpointOut, byBuf, nBufSize, nTimeout) < 0) {
			ComFnc.ELog(0, "__SendCmd : Send Fail");
			_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		else if(mDeviceConnection.bulkTransfer(_m_EndpointIn, byBuf, nBufSize, nTimeout) < 0) {
			// コマンド受信
			ComFnc.ELog(0, "__SendCmd : Receive Fail");
			_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		else {
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
		}

		return ret;
	}


	/*****************************************************************************
		モジュール名  : GetStatus
		関数名        : _cmd_GetStatus
		記述          :
		独自の型      : なし
		入力値        : なし
		出力値        : なし
		変更          :
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_GetStatus() {
		// Sends command 0x03 and decodes the two status bytes: at 0x80 or above the code in byte 1
		// is logged and, if non-zero, stored in _m_ErrorStatus; bit 0 sets the shared
		// ScanCtlSharDef.m_PowerType, bus when set and AC when clear.
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;
		InterfaceParameter param = new InterfaceParameter();

		param.Command = 0x03;
		param.ResponseLength = 2;
		ret = __SendCmd(param);
		if (ret == ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			_m_StatusData[0] = param.Response[0] & 0xFF;
			_m_StatusData[1] = param.Response[1] & 0xFF;
			if (_m_StatusData[0] >= 0x80) {
				ComFnc.ELog(0, "Get Status :" + ScanCtlSharDef.CnvErrCodeToString(_m_StatusData[1]));
				if (_m_StatusData[1] != 0) {
					_m_ErrorStatus = _m_StatusData[1];
				}
			}
			if ((_m_StatusData[0] & 0x01) == 0x01) {
				ScanCtlSharDef.m_PowerType = ScanCtlSharDef.ENUM_POWER_TYPE.PWRTYPE_BUS;
			}
			else {
				ScanCtlSharDef.m_PowerType = ScanCtlSharDef.ENUM_POWER_TYPE.PWRTYPE_AC;
			}
		}
		return ret;
	}

	/*****************************************************************************
		モジュール名  : AGCMODE設定コマンド
		関数名        : _cmd_AgcMode
		記述          : AGCコマンド共通処理
					  : Data要求なのでデータを送信
		独自の型      : なし
		入力値        : (IN)AGCMODE設定
		出力値        : なし
		変更          :
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_AgcMode(byte _mode) {
		// Sends command 0xC2 and one mode byte with ACK; DoAGCAndShading passes 0 to switch AGC
		// mode on and 1 to switch it off.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xC2;
		param.Data = new byte[1];
		param.Data[0] = _mode;
		param.AckEnable = true;
		return __SendCmdAndData(param);
	}


	/*****************************************************************************
		モジュール名	：SetWindowコマンド
		関数名			：_cmd_SetWindow
		記述			：AGCコマンド共通処理
						：Data要求なのでデータを送信
		独自の型		：なし
		入力値			：(IN)ウィンドウデータ
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_SetWindow(byte[] _data) {
		// Sends the whole window array, since DataLength stays -1.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xD1;
		// Data phase
		param.Data = _data;
		param.AckEnable = true;
		return __SendCmdAndData(param);
	}


	/*****************************************************************************
		モジュール名	：SFRADパラメータ取得コマンド
		関数名			：_cmd_ReadAgcData
		記述			：
		独自の型		：なし
		入力値			：(IN)取得モード
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_ReadAgcData(DeviceDriver.ENUM_SFRADMODE _mode) {
		// Sends command 0x66 with one sub-code byte, then reads the reply straight into the live
		// buffer: all of m_sfAgcData for SFRD_AGC, or each factory line buffer minus its last 8
		// bytes for the shading modes. The line buffers must already exist, which
		// InitAGCAndShading ensures before those reads.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x66;
		param.Data = new byte[1];
		switch (_mode) {
		case SFRD_AGC:
			param.Data[0] = 0x01;
			param.Response = _m_AgcDataForS1100.m_sfAgcData;
			param.ResponseLength = param.Response.length;
			break;

		case SFRD_BLACK:
			param.Data[0] = 0x02;
			param.Response = _m_AgcDataForS1100.m_pShadingBlack.m_LineBuffer;
			param.ResponseLength = param.Response.length - 8;
			break;

		case SFRD_WHITE:
			param.Data[0] = 0x04;
			param.Response = _m_AgcDataForS1100.m_pShadingWhite.m_LineBuffer;
			param.ResponseLength = param.Response.length - 8;
			break;

		case SFRD_PWHITE:
			param.Data[0] = 0x03;
			param.Response = _m_AgcDataForS1100.m_pShadingPaperWhite.m_LineBuffer;
			param.ResponseLength = param.Response.length - 8;
			break;

		default:
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// No ACK is read after the sub-code byte, and one ACK is read after the reply.
		return __SendCmdDataAndGetResponseData(param);
	}


	/*****************************************************************************
		モジュール名	：Lamp制御コマンド
		関数名			：_cmd_LampControl
		記述			：AGCコマンド共通処理
						：Data要求なのでデータを送信
		独自の型		：なし
		入力値			：(IN)Lampモード設定
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_LampControl(byte _mode) {
		// Command 0xD0 plus one lamp byte, ACKed.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xD0;
		param.Data = new byte[1];
		param.Data[0] = _mode;
		param.AckEnable = true;
		return __SendCmdAndData(param);
	}



	/*****************************************************************************
		モジュール名	：黒補正値（シェーディング）データ設定コマンド
		関数名			：_cmd_SetBlackSheadingData
		記述			：黒補正値（シェーディング）データ設定
		独自の型		：なし
		入力値			：補正パラメータ（パラメータデータ）
						：補正パラメータサイズ
						：補正データ
						：補正データサイズ
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_SetBlackSheadingData(byte[] _pbyParameter,
																	int _parameter_size,
																	byte[] _pbyData,
																	int _data_size) {

		// Black and white uploads differ only in the command byte, 0xC3 or 0xC4.
		return _cmd_SetSheadingData((byte)0xC3,
									_pbyParameter,
									_parameter_size,
									_pbyData,
									_data_size);
	}


	/*****************************************************************************
		モジュール名	：白補正値（シェーディング）データ設定コマンド
		関数名			：_cmd_SetWhiteSheadingData
		記述			：	白補正値（シェーディング）データ設定
		独自の型		：なし
		入力値			：補正パラメータ（パラメータデータ）
						：補正パラメータサイズ
						：補正データ
						：補正データサイズ
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_SetWhiteSheadingData(byte[] _pbyParameter,
																	int _parameter_size,
																	byte[] _pbyData,
																	int _data_size) {

		return _cmd_SetSheadingData((byte)0xC4,
									_pbyParameter,
									_parameter_size,
									_pbyData,
									_data_size);
	}

	/*****************************************************************************
		モジュール名	：補正値（シェーディング）データ設定コマンド
		関数名			：_cmd_SetSheadingData
		記述			：	補正値（シェーディング）データ設定
		独自の型		：なし
		入力値			：コマンド
						：補正パラメータ（パラメータデータ）
						：補正パラメータサイズ
						：補正データ
						：補正データサイズ
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_SetSheadingData(
																byte byCmd,
																byte[] pbyParameter,
																int	parameter_size,
																byte[] pbyData,
																int data_size) {
		// Sends the command with its ACK, then the parameter block without an ACK and the table
		// right after with one ACK covering both; the table length is data_size, not the full
		// array.
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = byCmd;

		if (__SendCmd(param.Command) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		else {
			// 補正パラメータの送信
			param.Data = pbyParameter;
			param.DataLength = parameter_size;
			param.AckEnable = false;

			if (__SendData(param) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
				ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}
			else {
				// 補正データの送信
				param.Data = pbyData;
				param.DataLength = data_size;
				param.AckEnable = true;
				ret = __SendData(param);
			}
		}

		return ret;
	}


	/*****************************************************************************
		モジュール名	：Agcデータライトコマンド
		関数名			：_cmd_AgcDataWrite
		記述			：Agcデータライト
		独自の型		：なし
		入力値			：Agcデータ
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_AgcDataWrite(byte[] _data) {
		// Sends the whole array with ACK; every caller shown passes m_Data.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xC6;
		param.Data = _data;
		param.AckEnable = true;
		return __SendCmdAndData(param);
	}


	/*****************************************************************************
		モジュール名	：Get_Control_Imageコマンド
		関数名			：_cmd_GetControlImageData
		記述			：
		独自の型		：なし
		入力値			：(IN)ラインバッファ
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_GetControlImageData(ImageLineBuffer _buffer) {
		// Reads as many bytes as the buffer holds, all its lines, into m_LineBuffer with no ACK.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xD2;
		param.Response = _buffer.m_LineBuffer;
		param.ResponseLength = _buffer.m_LineBuffer.length;
		param.AckEnable = false;
		return __SendCmdGetResponseData(param);
	}


	/*****************************************************************************
		モジュール名  : GetADFステータス
		関数名        ：_cmd_GetAdfStatus
		記述          ：
		独自の型      ：なし
		入力値        ：なし
		出力値        ：なし
		変更          ：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_GetAdfStatus() {
		// Uses the short-timeout path (3000 ms for the reply), which receives into
		// _m_AdfStatusData in place; the flags change only when the exchange succeeds.
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x33;
		param.Response = _m_AdfStatusData;
		param.ResponseLength = _m_AdfStatusData.length;

		if ((__SendCmd_ST(param) == ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)) {
			_m_HopperEmpty = ComFnc.CheckBitField(_m_AdfStatusData[0], 6);
			_m_AdfCoverOpen = ComFnc.CheckBitField(_m_AdfStatusData[0], 5);
			_m_PickWt = ComFnc.CheckBitField(_m_AdfStatusData[0], 4);
			_m_RequestAGC = ComFnc.CheckBitField(_m_AdfStatusData[1], 5);
			_m_ScanSw	= ComFnc.CheckBitField(_m_AdfStatusData[1], 0);
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
		}
		else {
			ComFnc.ELog(0, "Fail get ADF status");
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return ret;
	}

	/**
	 * Same as above with the caller's timeout for both send and receive; CheckScanStartEvent and
	 * CheckPaperInEvent pass 5000 ms.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_GetAdfStatus(int nTimeout) {
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x33;
		param.Response = _m_AdfStatusData;
		param.ResponseLength = _m_AdfStatusData.length;

		if ((__SendCmd_ST(param, nTimeout) == ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)) {
			_m_HopperEmpty = ComFnc.CheckBitField(_m_AdfStatusData[0], 6);
			_m_AdfCoverOpen = ComFnc.CheckBitField(_m_AdfStatusData[0], 5);
			_m_PickWt = ComFnc.CheckBitField(_m_AdfStatusData[0], 4);
			_m_RequestAGC = ComFnc.CheckBitField(_m_AdfStatusData[1], 5);
			_m_ScanSw = ComFnc.CheckBitField(_m_AdfStatusData[1], 0);
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
		}
		else {
			ComFnc.ELog(0, "Fail get ADF status");
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return ret;
	}


	/*****************************************************************************
		モジュール名	：給紙・排紙モード設定
		関数名			：_cmd_SetPaperfeedMode
		記述			：
		独自の型		：なし
		入力値			：(IN)給紙・排紙実行モード
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_SetPaperfeedMode(ENUM_IF_PAPERFEEDMODE _mode) {
		// Command 0xD4 plus one mode byte, ACKed.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xD4;
		param.Data = new byte[1];
		param.Data[0] = (byte)((_mode == ENUM_IF_PAPERFEEDMODE.PAPERFEED_EJECT ? 0x00 : 0x01));
		param.AckEnable = true;
		return __SendCmdAndData(param);
	}


	/*****************************************************************************
		モジュール名  : EEPROMリード
		関数名        ： _cmd_GetEepromData
		記述          ：
		独自の型      ：なし
		入力値        ：なし
		出力値        ：なし
		変更          ：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_GetEepromData() {
		// __SendCmd allocates a fresh response array, so the reply has to be copied into
		// _m_EepromData afterwards.
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x24;
		param.Response = new byte[_m_EepromData.length];
		param.ResponseLength = _m_EepromData.length;
		param.AckEnable = false;

		ret = __SendCmd(param);
		System.arraycopy(param.Response, 0, _m_EepromData, 0, _m_EepromData.length);

		return ret;
	}


	/*****************************************************************************
		モジュール名  : PRNU_DATA取得
		関数名        ：  _cmd_GetPrnuData
		記述          ：
		独自の型      ：なし
		入力値        ：なし
		出力値        ：なし
		変更          ：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_GetPrnuData() {
		// Reads a 256-byte reply as 64 four-byte records; the first two bytes of each give a pixel
		// index that is marked 1 in a freshly allocated flag array. The first index outside the
		// array stops the loop and returns OK with only the earlier marks set.
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;
		InterfaceParameter param = new InterfaceParameter();

		param.Command = 0x64;
		param.ResponseLength = 256;
		param.AckEnable = false;
		ret = __SendCmd(param);

		if (ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK == ret) {
			byte[] byPRNUData = param.Response;
			_m_byPRNU = new byte[ScanInfo.m_cst_ValidityWidthTable[3]];
			for (int i = 0; i < 256; i += 4) {
				int iVal = ComFnc.LByteArrayToInt(byPRNUData, i, 2);
				if (_m_byPRNU.length <= iVal) {
					return ret;
				}
				_m_byPRNU[iVal] = 0x01;
			}
		}

		return ret;
	}	/* _cmd_GetPrnuData() */

	/*****************************************************************************
		モジュール名  : LED制御
		関数名        ： _cmd_LedControl
		記述          ：
		独自の型      ：なし
		入力値        ：(IN)LAMPﾓｰﾄﾞ
		出力値        ：なし
		変更          ：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_LedControl(byte _mode) {
		// Command 0xE1 plus one LED byte, ACKed.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xE1;
		param.Data = new byte[1];
		param.Data[0] = _mode;
		param.AckEnable = true;
		return __SendCmdAndData(param);
	}


	/*****************************************************************************
		モジュール名  : Versionデータ取得 _cmd_GetVersion
		記述          ：
		独自の型      ：なし
		入力値        ：なし
		出力値        ：なし
		変更          ：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_GetVersion() {
		// As with the EEPROM read, the reply lands in a fresh array and is copied into
		// _m_VersionData.
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x13;
		param.Response = new byte[_m_VersionData.length];
		param.ResponseLength = _m_VersionData.length;
		param.AckEnable = false;

		ret = __SendCmd(param);

		System.arraycopy(param.Response, 0, _m_VersionData, 0, _m_VersionData.length);
		return ret;
	}


	/*****************************************************************************
		モジュール名	：給紙長測定モード設定コマンド
		関数名			：_cmd_SetPaperLengthCheckMode
		記述			：
		独自の型		：なし
		入力値			：(IN)給紙長測定モード
		出力値			：なし
		変更			：
	*****************************************************************************/
	private ScanCtlSharDef.ENUM_RET_STS_VAL _cmd_SetPaperLengthCheckMode(byte _mode) {
		// Command 0xB2 plus one mode byte, ACKed.
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xB2;
		param.Data = new byte[1];
		param.Data[0] = _mode;
		param.AckEnable = true;
		return __SendCmdAndData(param);
	}

	// *** Native メソッド定義 ***
	public static native int getTid();
	public static native void SetDebug(int debug_level);

	/**
	 * コマンド処理
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_SetOverScanMode(byte _mode) {
		// Command 0xB3 plus one mode byte, ACKed; the two methods below follow the same pattern
		// with 0xB4 and 0xB0.
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = (byte)0xB3;
		Param.Data = new byte[1];
		Param.Data[0] = _mode;
		Param.AckEnable = true;
		return __SendCmdAndData(Param);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_SetMultiFeedCheckMode(byte _mode) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = (byte)0xB4;
		Param.Data = new byte[1];
		Param.Data[0] = _mode;
		Param.AckEnable = true;
		return __SendCmdAndData(Param);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_SetSleepTime(byte _time) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = (byte)0xB0;
		Param.Data = new byte[1];
		Param.Data[0] = _time;
		Param.AckEnable = true;
		return __SendCmdAndData(Param);
	}

	/**
	 * The 2-byte reply lands directly in _m_ThermistorStatusData, since __ReceiveData keeps the
	 * caller's array.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_GetThermistorStatus() {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = (byte)0xB5;
		Param.Response = _m_ThermistorStatusData;
		Param.ResponseLength = 2;
		Param.AckEnable = false;
		return __SendCmdGetResponseData(Param);
	}
	/**
	 * Sends exactly 512 bytes, 2 for each of the 256 LUT entries.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_SetLutData(byte[] _data) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = (byte)0xC5;
		Param.Data = _data;
		Param.DataLength = 256 * 2;
		Param.AckEnable = true;
		return __SendCmdAndData(Param);
	}
	/**
	 * Command only, ACKed, with no data phase.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_ScanStart() {
		return __SendCmd((byte)0xD6);
	}
	/**
	 * Requests m_BufferSize bytes, which may be less than the array length; __ReceiveData reads
	 * them in pieces of up to 16384 bytes with a 60 s limit each.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_GetImageData(ImageLineBuffer _buffer) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = (byte)0xD3;
		Param.Response = _buffer.m_LineBuffer;
		Param.ResponseLength = _buffer.m_BufferSize;
		Param.AckEnable = false;
		return __SendCmdGetResponseData(Param);
	}
	/**
	 * The reply goes to a fresh array and reaches _m_ScanningStatus only on success, so a failed
	 * poll keeps the last good status.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_GetScanningStatus() {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = 0x43;
		Param.Response = new byte[10];
		Param.ResponseLength = 10;
		Param.AckEnable = false;
		ScanCtlSharDef.ENUM_RET_STS_VAL ret = __SendCmd(Param);
		// 正常取得時のみ、ステータスデータを保存する
		if (ret == ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			System.arraycopy(Param.Response, 0, _m_ScanningStatus, 0, _m_ScanningStatus.length);
		}
		return ret;
	}
	/**
	 * Command only, ACKed, as is _cmd_JobEnd below.
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_ScanStop() {
		return __SendCmd((byte)0x55);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_JobEnd() {
		return __SendCmd((byte)0x65);
	}


	/**
	 * @brief コマンド送信
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmd(InterfaceParameter _param) {
		// Sends the 2-byte command with a 15 s timeout, then always performs one receive of
		// ResponseLength bytes with a 10 s timeout, even when that length is 0; no ACK is read. A
		// short reply still counts as OK, since only a negative result fails.
		byte[] byzCmd = new byte[2];
		int r;										// Return value

		byzCmd[0] = 0x1B;
		// This replaces any Response array the caller set, so callers read param.Response, or copy
		// from it, after the call.
		_param.Response = new byte[_param.ResponseLength];

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		byzCmd[1] = _param.Command;
		r = mDeviceConnection.bulkTransfer(_m_EndpointOut, byzCmd, byzCmd.length, 15000);
		if (r < 0) {
			ComFnc.ELog(0,"__SendCmd : Send Fail");
			_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		// レスポンスがあれば取り出す
		r = mDeviceConnection.bulkTransfer(_m_EndpointIn, _param.Response, _param.ResponseLength, 10000);
		if (r < 0) {
			ComFnc.ELog(0,"__SendCmd : Receive Fail");
			_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}

	/**
	 * @brief 1Byteコマンド送信
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmd(byte _cmd) {
		// Send Command
		InterfaceParameter Param = new InterfaceParameter();
		// A bare command is a 2-byte data phase followed by an ACK, so it goes through __SendData.
		Param.Data = new byte[2];
		Param.Data[0] = 0x1B;
		Param.Data[1] = _cmd;
		Param.AckEnable = true;
		return __SendData(Param);
	}

	/**
	 * @brief 1Byteコマンド送信（短いタイムアウト時間を利用）
	 *        応答データを受信する
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmd_ST(InterfaceParameter _param) {
		// Send Command
		InterfaceParameter Param = new InterfaceParameter();
		// Sends the command without an ACK and reads the reply straight into the caller's Response
		// array with a 3000 ms timeout; as in __SendCmd, only a negative transfer result fails.
		Param.Data = new byte[2];
		Param.Data[0] = 0x1B;
		Param.Data[1] = _param.Command;
		Param.AckEnable = false;
		if (__SendData(Param) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		// 応答データを受信する
		int r = mDeviceConnection.bulkTransfer(_m_EndpointIn, _param.Response, _param.ResponseLength, 3000);
		if (r < 0) {
			ComFnc.ELog(0,"__SendCmd_ST : Response receive Fail");
			_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}
	/**
	 * @brief 1Byteコマンド送信（タイムアウト時間指定）
	 *        応答データを受信する
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmd_ST(InterfaceParameter _param, int nTimeout) {
		// Send Command
		InterfaceParameter Param = new InterfaceParameter();
		// Same as above, but both phases use nTimeout.
		Param.Data = new byte[2];
		Param.Data[0] = 0x1B;
		Param.Data[1] = _param.Command;
		Param.AckEnable = false;
		if (__SendData(Param, nTimeout) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		// 応答データを受信する
		int r = mDeviceConnection.bulkTransfer(_m_EndpointIn, _param.Response, _param.ResponseLength, nTimeout);
		if (r < 0) {
			ComFnc.ELog(0,"__SendCmd_ST : Response receive Fail");
			_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}


	/**
	 * @brief データ送信
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendData(InterfaceParameter _param) {
		// Sends DataLength bytes, or the whole array when it is -1, starting at DataOffset and
		// repeating until the device has taken them all; the firmware data phase, for example,
		// sends offsets 4..65540 of a 65541-byte array. An ACK is read afterwards only when
		// AckEnable is set.
		int dataSize;
		int fullDataSize;
		int offset;
		int write_ret;

		offset = _param.DataOffset;
		fullDataSize = _param.Data.length;

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		if (_param.DataLength != -1) {
			fullDataSize = _param.DataLength;
		}
		dataSize = fullDataSize;

		byte[] tmpbuffer = new byte[dataSize];
		while (dataSize > 0) {
			// Each pass copies the unsent remainder to the start of tmpbuffer, so a partial write
			// resumes from the right place.
			System.arraycopy(_param.Data, offset, tmpbuffer, 0, dataSize);
			write_ret = mDeviceConnection.bulkTransfer(_m_EndpointOut, tmpbuffer, dataSize, 10000);
			// Every transfer failure records ERR_USB_TRANSFER and closes the connection. Callers see only
			// DRVRETSTS_ERROR.
			if (write_ret < 0) {
				ComFnc.ELog(0,"__SendData : Send Fail" + write_ret);
				_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
				Close();
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}
			dataSize -= write_ret;
			offset += write_ret;
		}
		return (_param.AckEnable == true) ? __ReceiveACK() : ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}
	/**
	 * @brief データ送信（タイムアウト時間指定）
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendData(InterfaceParameter _param, int nTimeout) {
		// Same as above with nTimeout for every write and for the ACK.
		int dataSize;
		int fullDataSize;
		int offset;
		int write_ret;

		offset = _param.DataOffset;
		fullDataSize = _param.Data.length;

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		if (_param.DataLength != -1) {
			fullDataSize = _param.DataLength;
		}
		dataSize = fullDataSize;

		byte[] tmpbuffer = new byte[dataSize];
		while (dataSize > 0) {
			System.arraycopy(_param.Data, offset, tmpbuffer, 0, dataSize);
			write_ret = mDeviceConnection.bulkTransfer(_m_EndpointOut, tmpbuffer, dataSize, nTimeout);
			if (write_ret < 0) {
				ComFnc.ELog(0,"__SendData : Send Fail" + write_ret);
				_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
				Close();
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}
			dataSize -= write_ret;
			offset += write_ret;
		}
		return (_param.AckEnable == true) ? __ReceiveACK(nTimeout) : ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}


	/**
	 * @brief コマンド、データ送信要求
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmdAndData(InterfaceParameter _param) {
		// The command phase always waits for its own ACK; the data phase then follows the caller's
		// AckEnable.
		if (__SendCmd(_param.Command) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return __SendData(_param);
	}

	/**
	 *	コマンド送信、データ受信要求
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmdGetResponseData(InterfaceParameter _param) {
		// Command with ACK, then the reply read into the caller's Response; AckEnable decides
		// whether a trailing ACK is read.
		if (__SendCmd(_param.Command) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return __ReceiveData(_param);
	}

	/**
	 *	コマンド、データ送信要求、データ受信要求
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmdDataAndGetResponseData(InterfaceParameter _param) {
		// Overwrites the caller's AckEnable: no ACK after the data, one after the reply.
		_param.AckEnable = false;

		// コマンド、データ送信
		if (__SendCmdAndData(_param) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// データ受信
		_param.AckEnable = true;
		return __ReceiveData(_param);
	}

	/***
	 *	@brief	Response受信処理
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __ReceiveData(InterfaceParameter _param) {
		// Reads ResponseLength bytes into Response in pieces of at most 16384 bytes through
		// _m_InterfaceBuffer, each with a 60 s limit; 40000 bytes arrive as 16384 + 16384 + 7232
		// when every read is full. A shorter read is allowed, and the loop continues from where it
		// stopped.
		int res;
		int r;
		int dstPos = 0;
		int rcvlength;

		res = _param.ResponseLength;
		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }
		while (res > 0) {
			if (res > _m_InterfaceBuffer.length) {
				rcvlength = _m_InterfaceBuffer.length;
			} else {
				rcvlength = res;
			}
			r = mDeviceConnection.bulkTransfer(_m_EndpointIn, _m_InterfaceBuffer, rcvlength, 60000);
			if (r < 0) {
				ComFnc.ELog(0,"__ReceiveData : Response receive Fail : " + r);
				_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
				Close();
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}
			System.arraycopy(_m_InterfaceBuffer, 0, _param.Response, dstPos, r);
			res -= r;
			dstPos += r;
		}

		return (_param.AckEnable == true) ? __ReceiveACK() : ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}

	/**
	 * @brief ACK受信
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __ReceiveACK() {
		// Reads one byte with a 60 s limit; the value 6 means success and anything else is a
		// refusal.
		int r;
		byte[] byzRes = new byte[2];

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		r = mDeviceConnection.bulkTransfer(_m_EndpointIn, byzRes, 1, 60000);
		if (r < 0) {
			ComFnc.ELog(0,"__ReceiveACK : ACK receive Fail");
			_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		if (byzRes[0] == 6) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
		}
		// A wrong reply byte records ERR_RECV_NACK but keeps the connection open, unlike a transfer failure.
		ComFnc.ELog(0,"__ReceiveACK : Error " + byzRes[0]);
		_m_ErrorStatus = ScanCtlSharDef.ERR_RECV_NACK;
		ComFnc.ELog(0,"ReceiveACK: " + byzRes[0]);
		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
	}
	/**
	 * @brief ACK受信（タイムアウト時間指定）
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __ReceiveACK(int nTimeout) {
		// Same as above with the caller's timeout.
		byte[] byzRes = new byte[2];

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		int r = mDeviceConnection.bulkTransfer(_m_EndpointIn, byzRes, 1, nTimeout);
		if (r < 0) {
			ComFnc.ELog(0,"__ReceiveACK : ACK receive Fail");
			_m_ErrorStatus = ScanCtlSharDef.ERR_USB_TRANSFER;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		if (byzRes[0] == 6) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
		}
		ComFnc.ELog(0,"__ReceiveACK : Error " + byzRes[0]);
		_m_ErrorStatus = ScanCtlSharDef.ERR_RECV_NACK;
		ComFnc.ELog(0,"ReceiveACK: " + byzRes[0]);
		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
	}


	/**********************************************
	 *	@brief	縮小していないファイル（フルイメージ)の高さを取得する
	 **********************************************/
	protected int GetBitmapImageHeight(String _src_bmpfilename) {
		// Decodes only the bounds, so the height is read without allocating pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(_src_bmpfilename, options);
		return options.outHeight;
	}

	/**********************************************
	 *	@brief	縮小Bitmap画像生成
	 **********************************************/
	protected boolean CreateThumbnailImage(String _src_bmpfilename, String _dst_jpegFilename, int _halfmode) {
		// Decodes the bitmap at 1 / _halfmode of each dimension through inSampleSize and writes it
		// as a JPEG at quality 100.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		options.inSampleSize = _halfmode;
		Bitmap image = BitmapFactory.decodeFile(_src_bmpfilename, options);

		OutputStream outputStream = null;
		File file = null;
		try {
			file = new File(_dst_jpegFilename);
			outputStream = new FileOutputStream(file);
			// The true result is returned only after the finally block has closed the stream. A
			// source that could not be decoded, or a JPEG that could not be written, returns false.
			if (image != null && image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
				ComFnc.DLog(5,"Create thumb file : " + _dst_jpegFilename);
				return true;
			}
		} catch (FileNotFoundException e) {
			ComFnc.ELog(0,e.getMessage());
		} finally {
			if (outputStream != null) {
				try { outputStream.close(); } catch (Throwable ignore) {}
			}
		}
		ComFnc.ELog(0,"Fail Create thumbnail file.");
		return false;
	}


	/**********************************************
	 *	@brief	ステータスの設定と同時に、ブロッドキャストに送信する
	 **********************************************/
	public void SetStatusAndShow(int _status) {
		// Stores a status and broadcasts it. STATUS_CLOSE is always stored; STATUS_ERROR0 also
		// records the error code before the shared store; any other status goes to
		// m_DriverStatusEsc while the driver is in ERROR0 or ERROR1. STATUS_ERROR0 is then
		// remapped by error code, so ERR_ADF_JAM becomes ERROR1 and an unlisted code such as
		// ERR_USB_TRANSFER becomes ERROR2. The broadcast carries the stored status, which can
		// differ from the one requested.
		ComFnc.DLog(5,"SetStatusAndShow(" + ScanCtlSharDef.CnvDriverStatus(_status) + ")");
		synchronized (m_SyncScanLoopThread) {
			switch (_status)
			{
				case ScanCtlSharDef.STATUS_CLOSE:
					m_SyncScanLoopThread.m_DriverStatus = _status;
					break;
				case ScanCtlSharDef.STATUS_ERROR0:
					m_SyncScanLoopThread.m_DriverStatus = _status;
					m_SyncScanLoopThread.m_DriverErrorCode = _m_ErrorStatus;
					// fall through
				case ScanCtlSharDef.STATUS_ERROR1:
					m_SyncScanLoopThread.m_DriverStatus = _status;
					break;
				default:
					// エラー状態の間は、新しいステータスを退避側に保持する
					if ((m_SyncScanLoopThread.m_DriverStatus == ScanCtlSharDef.STATUS_ERROR0) || (m_SyncScanLoopThread.m_DriverStatus == ScanCtlSharDef.STATUS_ERROR1)) {
						// STATUS_ERROR2 is not part of this test, so the next ordinary status
						// replaces it.
						m_SyncScanLoopThread.m_DriverStatusEsc = _status;
					} else {
						m_SyncScanLoopThread.m_DriverStatus = _status;
					}
					break;
			}

			// エラーコードに応じてステータスを決定する
			if (ScanCtlSharDef.STATUS_ERROR0 == _status)
			{
				// The listed paper, cover and storage codes become ERROR1, which setStatusEvent
				// can clear; every other code becomes ERROR2, which keeps ScanLoopThread releasing
				// the device until another status replaces it.
				switch (_m_ErrorStatus)
				{
					case ScanCtlSharDef.ERR_ADF_JAM:
					case ScanCtlSharDef.ERR_HOPPER_EMPTY:
					case ScanCtlSharDef.ERR_PICK_MISS:
					case ScanCtlSharDef.ERR_ADFCOVEROPEN:
					case ScanCtlSharDef.ERR_SHOOTERCLOSE:
					case ScanCtlSharDef.ERR_EMGSTOP:
					case ScanCtlSharDef.ERR_PAPER_JAM:
					case ScanCtlSharDef.ERR_FULL_WORKSPACE:
					case ScanCtlSharDef.ERR_FULL_SAVESPACE:
					case ScanCtlSharDef.ERR_NOT_EXIST_SAVESPACE:
					case ScanCtlSharDef.ERR_CANNOT_WRITE_SAVESPACE:
					case ScanCtlSharDef.ERR_EDGE_DETECT_JAM:
						m_SyncScanLoopThread.m_DriverStatus = ScanCtlSharDef.STATUS_ERROR1;
						break;
					default:
						m_SyncScanLoopThread.m_DriverStatus = ScanCtlSharDef.STATUS_ERROR2;
						break;
				}
			}

			// Every status except STATUS_CLOSE also brings the main activity to the front.
			if (_status != ScanCtlSharDef.STATUS_CLOSE) {
				ShowActivity();
			}
			// ステータスをブロードキャストで通知
			ComFnc.DLog(5,"Broadcast send Status(" + ScanCtlSharDef.CnvDriverStatus(m_SyncScanLoopThread.m_DriverStatus) + ") error Code[" + ScanCtlSharDef.CnvErrCodeToString(_m_ErrorStatus) + "]");
			Intent broadcastIntent = new Intent() ;
			broadcastIntent.putExtra("status", m_SyncScanLoopThread.m_DriverStatus);
			broadcastIntent.putExtra("code", m_SyncScanLoopThread.m_DriverErrorCode);
			broadcastIntent.setAction("MY_ACTION1");
			_m_OwnerContext.sendBroadcast(broadcastIntent);
		}
	}

 	/**
 	 * Starts MainActivity from the application context; FLAG_ACTIVITY_NEW_TASK is required when
 	 * starting an activity from a context that is not an activity, and FLAG_ACTIVITY_CLEAR_TOP
 	 * reuses an existing instance by clearing the activities above it.
 	 */
 	public void ShowActivity() {
		Context ctx = _m_OwnerContext.getApplicationContext();
		Intent i = new Intent(ctx, MainActivity.class);
		// FLAG_ACTIVITY_NEW_TASK | FLAG_ACTIVITY_CLEAR_TOP
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ctx.startActivity(i);
	}

	/**********************************************
	 *	@brief	ドライバ状態取得（外部からの問い合わせ用）
	 **********************************************/
	public int getDriverStatus() {
		// Both queries read under the lock, so callers on other threads see the latest stored
		// value.
		synchronized (m_SyncScanLoopThread)
		{
			return m_SyncScanLoopThread.m_DriverStatus;
		}
	}
	/**********************************************
	 *	@brief	ドライバエラーコード取得（外部からの問い合わせ用）
	 **********************************************/
	public int getDriverErrorCode() {
		synchronized (m_SyncScanLoopThread)
		{
			return m_SyncScanLoopThread.m_DriverErrorCode;
		}
	}

	/**********************************************
	 *	@brief	アプリからの状態通知(m_ActivityEvent)の設定
	 * 			エラー状態の場合は解除して再通知する
	 **********************************************/
	public void setStatusEvent(int _event) {
		// Records an event from the app and, if the driver is in ERROR0 or ERROR1, resets it to
		// STATUS_WAIT_PAPER_IN and rebroadcasts outside the lock. This is what releases the scan
		// loop from its error waits; ERROR2 is not cleared here.
		boolean reBroadCast = false;

		synchronized (m_SyncScanLoopThread)
		{
			ComFnc.DLog(5,"Event from activity : [" + _event + "] ");

			m_SyncScanLoopThread.m_ActivityEvent = _event;

			if ((m_SyncScanLoopThread.m_DriverStatus == ScanCtlSharDef.STATUS_ERROR0) || (m_SyncScanLoopThread.m_DriverStatus == ScanCtlSharDef.STATUS_ERROR1)) {
				ComFnc.DLog(5,"Error condition is canceled. status is " + ScanCtlSharDef.CnvDriverStatus(m_SyncScanLoopThread.m_DriverStatus));
				m_SyncScanLoopThread.m_DriverStatus = ScanCtlSharDef.STATUS_WAIT_PAPER_IN;
				reBroadCast = true;
			}
		}
		if (reBroadCast == true) {
			SetStatusAndShow(m_SyncScanLoopThread.m_DriverStatus);
		}
	}

    // Native image-processing functions
    public native int DataSortToFile(int width, int height, int iBpp, int nLength, ByteBuffer inBuf);
    /**
     * Callers treat 0 as success and store any other result as the error code. FileOpen starts the
     * page bitmap, DataSortToFile appends each block of scanned lines to it, and FileClose ends
     * it.
     */
    public native int FileOpen(String filename, int iBpp , int width, int height, int nRotate);
    public native int FileClose(int iFileNo);
    public native int ChangeMagnification(String src_filename, String result_filename, byte byMagnification);

    public native int CorrectionColorGap(String src_filename, String result_filename);
    /**
     * The crop functions read the bitmap at src_filename and write the finished page to
     * result_filename.
     */
    public native int DeskewCrop(String src_filename, String result_filename, String comment, byte byPaperSize, byte byPaperLength, int nThreshold, int idNum);

    public native int CustomCrop(String src_filename, String result_filename, String comment, 
                                    byte cropPosition, byte cropMargin,
                                    byte lengthOffset, byte widthOffset, 
                                    byte byMagnification,
                                    byte byPaperSize, byte byPaperLength, byte byDiscriminationThreshold,
                                    int nUsrPageWidth, int nUsrPageLength
                                    );
    public native int CrrctDustShdData(int width,
                                        int length,
                                        ByteBuffer pCrrctShdData,
                                        int crrctShdDataBufLen,
                                        ByteBuffer pDustData,
                                        int dustDataBufLen,
                                        ByteBuffer nWorkbuf,
                                        int mask_x,
                                        int mask_y,
                                        int mask_w,
                                        int mask_h,
                                        int dpi,
                                        ByteBuffer outBuff, 
                                        int outBuffLen
                                        );
                                    
    public native int DataSort(int width, int height, int iBpp, int nLength, ByteBuffer inBuf, ByteBuffer outBuf);
    /**
     * CalcAve is called only from _CalcAveLine, which passes the line geometry, the shading area
     * and both buffers with their lengths positionally.
     */
    public native int CalcAve(int width, int height, int iBpp, int nLength, int Inverse, ByteBuffer inBuf, int nIgnore1, ByteBuffer outBuf, int nIgnore2);

    class ST_BLACK_SHADINGPARAMETER_DATA
    {
        /**
         * Fourteen-byte black parameter block: six 2-byte values at offsets 0, 2, 4, 6, 8 and 10
         * (F base, F reserve, D base, B reserve, B base, D reserve, in that order), then the bit
         * count at 12 and the bit shift at 13.
         */
        byte[] Data = new byte[14];
        public void info()
        {
            ComFnc.DLog(5, ComFnc.DumpHexStr(Data, 0, 14));
        }
        
        public void wF_BBase(int _val) {ComFnc.IntToLByteArray(_val, Data, 0, 2);}
        public void wF_BBaseReserve(int _val) {ComFnc.IntToLByteArray(_val, Data, 2, 2);}
        public void wD_BBase(int _val) {ComFnc.IntToLByteArray(_val, Data, 4, 2);}
        public void wB_BBaseReserve(int _val) {ComFnc.IntToLByteArray(_val, Data, 6, 2);}
        public void wB_BBase(int _val) {ComFnc.IntToLByteArray(_val, Data, 8, 2);}
        public void wD_BBaseReserve(int _val) {ComFnc.IntToLByteArray(_val, Data, 10, 2);}
        public int byBTblBitNum()       {return Data[12] & 0xff;}
        public void byBTblBitNum(int _val) {Data[12] = (byte)_val;}
        public int byBTblBitShift()     {return Data[13] & 0xff;}
        public void byBTblBitShift(int _val) {Data[13] = (byte)_val;}
    };

    /**
     * Drives the device lifecycle until m_Stop: checks that the device is attached (stopping
     * DriverService if not), holds off while the status is ERROR2, opens and probes the device
     * with retries, runs InitScanner, then polls for scan events every 300 ms. Any failure or
     * exception releases the device and starts the outer loop again; on exit it releases and
     * broadcasts STATUS_CLOSE.
     */
    private class ScanLoopThread extends Thread
    {
        @Override
        public void run()
        {
            ComFnc.DLog(4, "* Scan loop task start");

            int iDriverStatus;
            // False right after an error state; the first pass after the error clears only re-arms
            // it, so a scan or another cover-open report waits one more 300 ms poll.
            boolean bDriverErrorBackup = true;
            
            synchronized(m_SyncScanLoopThread)
            {
                // Signals thread_start that the loop is running.
                m_SyncScanLoopThread.m_ThreadStart = true;
            }
            while(true)
            {
                try
                {
                    synchronized(m_SyncScanLoopThread)
                    {
                        if(m_SyncScanLoopThread.m_Stop)
                        {
                            ComFnc.DLog(4, "ScanLoopThread exit stop event");
                            break;
                        }
                    }
                    
                    // Stop the service once the device is gone
                    if(searchDevice() == false)
                    {
                        // Losing the device stops the hosting DriverService and ends the loop.
                        Intent intent = new Intent(_m_OwnerContext, DriverService.class);
                        _m_OwnerContext.stopService(intent);
                        break;
                    }
                    
                    // Getting current driver status
                    synchronized(m_SyncScanLoopThread){iDriverStatus = m_SyncScanLoopThread.m_DriverStatus;}
                    
                    // In ERROR2 the device is kept released and checked every 500 ms until another
                    // status replaces it.
                    if (ScanCtlSharDef.STATUS_ERROR2 == iDriverStatus)
                    {
                        Release();
                        Thread.sleep(500);
                        continue;
                    }
                    
                    // Retry opening the device for up to 3 seconds while it stays attached
                    long lTime = System.currentTimeMillis();  
                    // Open and probe failures are retried while the device stays attached and less
                    // than 3000 ms have passed since the first try, with a release and a 500 ms
                    // pause each time. nStep ends as 3 on success, 1 or 2 for the last failure, or
                    // 0 if the device vanished.
                    int nStep = 0;
                    while(true)
                    {
                        if (Open() == false)
                        {
                            nStep = 1;
                            ComFnc.ELog(0,"Failed to open driver");
                        }
                        else if (_cmd_TestTransfer(3000) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                        {
                            nStep = 2;
                            ComFnc.ELog(0,"Failed to get status");
                        }
                        else
                        {
                            nStep = 3;
                            break;
                        }   // end if
                        
                        Release();
                        
                        if (searchDevice() == true)
                        {
                            Release();
                            Thread.sleep(500);

                            if (searchDevice() == true)
                            {
                                if ((System.currentTimeMillis() - lTime) < 3000)
                                {
                                    continue;
                                }
                                break;
                            }
                        }
                        
                        // Device detached
                        nStep = 0;
                        break;
                        
                    } // end while(true)
                    
                    ComFnc.DLog(3, "STEP = "+nStep);
                    // nStep 3 leaves the switch and goes on to initialisation; 0 restarts the
                    // outer loop, which then finds the device gone.
                    switch (nStep)
                    {
                        case 0:
                            continue;
                            
                        case 1:
                            // Only an Open failure records ERR_OPEN_SCANNER. Case 1 then falls into the
                            // shared case 2 handling.
                            _m_ErrorStatus = ScanCtlSharDef.ERR_OPEN_SCANNER;
                            // fall through
                        case 2:
                            // Driver error
                            SetStatusAndShow(ScanCtlSharDef.STATUS_ERROR0);
                            Release();
                            continue;
                    }

                    try
                    {
                        // An init failure reports STATUS_ERROR0 and waits, polling every 300 ms,
                        // until setStatusEvent clears the error or a stop is requested; the
                        // release afterwards makes the next pass reopen and reinitialise the
                        // device.
                        if (InitScanner() == false)
                        {
                            ComFnc.ELog(0, "Init scanner fail!");
                            SetStatusAndShow(ScanCtlSharDef.STATUS_ERROR0);
                            // Wait until the error status is cleared or the thread is stopped
                            while (true)
                            {
                                synchronized(m_SyncScanLoopThread)
                                {
                                    if (m_SyncScanLoopThread.m_Stop)
                                    {
                                        ComFnc.DLog(4, "ScanLoopThread exit!");
                                        // This break only leaves the wait; the outer loop's own
                                        // stop check ends the thread.
                                        break;
                                    }
                                    if (ScanCtlSharDef.STATUS_ERROR0 != m_SyncScanLoopThread.m_DriverStatus
                                            && ScanCtlSharDef.STATUS_ERROR1 != m_SyncScanLoopThread.m_DriverStatus)
                                    {
                                        break;
                                    }
                                }
                                Thread.sleep(300);
                            }
                            Release();
                            continue;
                        }
                        SetStatusAndShow(ScanCtlSharDef.STATUS_WAIT_PAPER_IN);
                        ComFnc.DLog(4, "Scan start event loop");
                        
                        while (true)
                        {
                            synchronized(m_SyncScanLoopThread)
                            {
                                if (m_SyncScanLoopThread.m_Stop)
                                {
                                    ComFnc.DLog(4, "ScanLoopThread exit!");
                                    break;
                                }
                                // Status is read under the lock, but polling and scanning run
                                // outside it, so status queries are not blocked during a session.
                                iDriverStatus = m_SyncScanLoopThread.m_DriverStatus;
                            }
                            
                            if (iDriverStatus != ScanCtlSharDef.STATUS_ERROR0 && iDriverStatus != ScanCtlSharDef.STATUS_ERROR1)
                            {
                                // CheckScanStartEvent is evaluated first, so ADF status is polled
                                // on every pass even while the gate is closed.
                                if(CheckScanStartEvent() && iDriverStatus != ScanCtlSharDef.STATUS_ERROR2 && bDriverErrorBackup)
                                {
                                    // Each session starts with an empty output list.
                                    _m_outputImageList.clear();
                                    
                                    // Scanning
                                    ScanCtlSharDef.ENUM_RET_STS_VAL r = DoScanningSequence();
                                    if(r != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                                    {
                                        ComFnc.ELog(0,"Scan sequence error");
                                        SetStatusAndShow(ScanCtlSharDef.STATUS_ERROR0);
                                    }
                                    
                                    ComFnc.DLog(4, "Scan sequence end");
                                    bDriverErrorBackup = true;
                                }
                                else if (_m_ScanSw && _m_AdfCoverOpen && bDriverErrorBackup)
                                {
                                    // Scan button pressed while the ADF cover is open
                                    _m_ErrorStatus = ScanCtlSharDef.ERR_ADFCOVEROPEN;
                                    // The cover-open error uses the flags left by the
                                    // CheckScanStartEvent poll just made.
                                    SetStatusAndShow(ScanCtlSharDef.STATUS_ERROR0);
                                    bDriverErrorBackup = false;
                                }
                                else
                                {
                                    bDriverErrorBackup = true;
                                }
                            }
                            else
                            {
                                bDriverErrorBackup = false;
                            }
                            Thread.sleep(300);
                        }
                    }
                    catch(Exception e)
                    {
                        // Exceptions from polling or scanning, such as an interface error, end the
                        // event loop; the device is then released and the outer loop opens it
                        // again.
                        ComFnc.ELog(0, "ScanLoop error : " + e.getMessage());
                    }
                    
                    // Release
                    Release();
                    continue;
                }
                catch(Exception e)
                {
                    ComFnc.ELog(0, "ScanLoop thread error : " + e.getMessage());
                }
            }
            
            Release();
            SetStatusAndShow(ScanCtlSharDef.STATUS_CLOSE);
            
            ComFnc.DLog(4, "* ScanLoop Thread exit");
        }
    }

    /**
     * Processes queued pages one at a time: optionally corrects colour gap and magnification into
     * new work files, then deskews and crops (custom-crops for paper size "b") into the job's
     * output path, registers the result in the gallery and records it in _m_outputImageList.
     * Intermediate bitmaps are deleted only when PresetManagement.debuglevel is below 0. An error
     * records its code, removes the current source file and drops the rest of the queue.
     */
    private class DeskewCropThread extends Thread
    {
        @Override
        public void run()
        {
            
            ImageProcessInfo ipi = null;
            
            ComFnc.DLog(4, "* DeskewCrop thread start");
            
            synchronized(m_SyncImageProcessThread)
            {
                m_SyncImageProcessThread.m_ThreadStart = true;
            }
            
            
            while(true)
            {
                String srcPath = "";
                synchronized(m_SyncImageProcessThread)
                {
                    if(m_SyncImageProcessThread.m_Stop)
                    {
                        ComFnc.DLog(4, "DeskewCrop Thread stop event");
                        break;
                    }
                    
                    // Wait until new images are queued
                    if(m_SyncImageProcessThread.m_WaitImageList.size() == 0)
                    {
                        try
                        {
                            ComFnc.DLog(4, "* DeskewCrop thread pause");
                            m_SyncImageProcessThread.m_ThreadRunning = false;
                            // The loop guards against wake-ups without a new job; clearing
                            // m_LockFlag afterwards means one set wakes the worker once, and
                            // further jobs are taken without waiting while the list is not empty.
                            while (m_SyncImageProcessThread.m_LockFlag == false)
                            {
                                m_SyncImageProcessThread.wait();
                            }
                            m_SyncImageProcessThread.m_LockFlag = false;
                            m_SyncImageProcessThread.m_ThreadRunning = true;
                            
                        }
                        catch(InterruptedException e)
                        {
                            ComFnc.ELog(0, e.getMessage());
                            // An interrupted wait reports ERR_EXCEPTION_WAIT and ends the thread without
                            // draining the queue.
                            reportErrorImageProcess(ScanCtlSharDef.ERR_EXCEPTION_WAIT);
                            break;
                        }
                    }
                    
                    
                    ComFnc.DLog(4, "* DeskewCrop thread do");
                        
                    // thread_stop sets m_Stop together with m_LockFlag, so the stop flag is
                    // checked again right after waking.
                    if(m_SyncImageProcessThread.m_Stop)
                    {
                        ComFnc.DLog(4, "DeskewCrop Thread stop event");
                        break;
                    }
                    else if(m_SyncImageProcessThread.m_WaitImageList.size() > 0)
                    {
                        // Only one job is taken per pass; the rest stay queued for the following
                        // passes.
                        ipi = m_SyncImageProcessThread.m_WaitImageList.remove(0);
                        srcPath = ipi.m_bmpPath;
                    }
                }
                
                try
                {
                    if(srcPath.equals("") == false)
                    {
                        ComFnc.DLog(4, srcPath + " is Deskew Crop");
                        
                        if (PresetManagement.CHANGE_MAGNIFICATION)
                        {
                            String workfilename = PresetManagement.ImageWorkPath + ComFnc.CreateDateFileName("", "_cc", ".bmp");
                            ComFnc.DLog(4, "CorrectionColorGap start");
                            if (CorrectionColorGap(srcPath, workfilename) != 0)
                            {
                                throw new Exception("Fail CorrectionColorGap.");
                            }
                            if (PresetManagement.debuglevel < 0)
                            {
                                File bmpfile = new File(srcPath);
                                if (bmpfile.exists())
                                {
                                    bmpfile.delete();
                                }
                            }
                            srcPath = workfilename;
                            ComFnc.DLog(4, "CorrectionColorGap end");
                            
                            workfilename = PresetManagement.ImageWorkPath + ComFnc.CreateDateFileName("", "_cm", ".bmp");
                            ComFnc.DLog(4, "Change Magnification start");
                            if (ChangeMagnification(srcPath, workfilename, _m_EepromData[10]) != 0)
                            {
                                throw new Exception("Fail change magnification.");
                            }
                            if (PresetManagement.debuglevel < 0)
                            {
                                File bmpfile = new File(srcPath);
                                if (bmpfile.exists())
                                {
                                    bmpfile.delete();
                                }
                            }
                            srcPath = workfilename;
                            ComFnc.DLog(4, "Change Magnification end");
                            
                        }
                        
                        ComFnc.DLog(4, "Create thumbnail file start");
                        int sideHeight = GetBitmapImageHeight(srcPath);
                        // Heights below 800 * 88 / 40 = 1760 pass 2 as the last DeskewCrop
                        // argument, taller ones 4.
                        int drop = (sideHeight < 800 * 88 / 40) ? 2 : 4;
                        ComFnc.DLog(4, "Create thumbnail file end");
                        
                        String newpath = ipi.m_outPath;
                        int nRet;
                        ComFnc.DLog(4, "Deskew & Crop start");
                        String comment = "Acme " + _m_OwnerContext.getResources().getString(R.string.app_detail_name) + " " + _m_OwnerContext.getResources().getString(R.string.version) + " #S1100 $YM=";
                        // Paper size "b" selects CustomCrop with fixed page arguments 2100 and
                        // 2970; every other size uses DeskewCrop with the thermistor byte and
                        // EEPROM byte 10.
                        if (ipi.m_paperSize.equals("b"))
                        {
                            nRet = CustomCrop(srcPath, newpath, comment, _m_EepromData[2], _m_EepromData[3], _m_EepromData[9], _m_EepromData[10], _m_EepromData[12], _m_EepromData[53], _m_EepromData[56], _m_ThermistorStatusData[0], 2100, 2970);
                        }
                        else
                        {
                            nRet = DeskewCrop(srcPath, newpath, comment, _m_ThermistorStatusData[0], _m_EepromData[10], 0, drop);
                        }
                        ComFnc.DLog(4, "Deskew & Crop end");
                        
                        if(nRet != 0)
                        {
                            reportErrorImageProcess(nRet);
                            throw new Exception("DeskewCrop error");
                        }
                        
                        
                        // The file removed here is the last intermediate bitmap, or the scanned
                        // bitmap itself when no correction ran.
                        if (PresetManagement.debuglevel < 0)
                        {
                            File bmpfile = new File(srcPath);
                            if (bmpfile.exists())
                            {
                                bmpfile.delete();
                            }
                        }

                        ComFnc.DLog(4, "Regist Gallary :" + newpath);
                        // Only pages that finished without error are registered and listed.
                        ComFnc.EntryImageToGarally(_m_OwnerContext, newpath);
                        _m_outputImageList.add(newpath);
                    }
                } catch (Exception e)
                {
                    ComFnc.ELog(0, "* DeskewCrop Thread exception : " + e.getMessage());
                    // Keeps an earlier error code, such as the native return value reported before
                    // the throw. ERR_EXCEPTION_THREAD is reported only if none was recorded.
                    if(getErrorImageProcess() == 0)
                    {
                        reportErrorImageProcess(ScanCtlSharDef.ERR_EXCEPTION_THREAD);
                    }
                    
                    PresetManagement.tryRemoveCacheFile(srcPath);
                    
                    // Drop the remaining queued images as well
                    ArrayList<ImageProcessInfo> ipiList = m_SyncImageProcessThread.PopWaitImageList();
                    // The queue is swapped out under its lock, so pages queued after this point
                    // are processed normally, while DoScanningSequence sees the recorded error on
                    // its next poll and ends the session.
                    for(int i=ipiList.size()-1;i>=0;--i)
                    {
                        PresetManagement.tryRemoveCacheFile(ipiList.get(i).m_bmpPath);
                    }
                    
                    continue;
                }
            }
            
            ComFnc.DLog(4, "* DeskewCrop Thread exit");
        }
    }
}
