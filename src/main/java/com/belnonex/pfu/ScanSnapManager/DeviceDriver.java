package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbManager;
import java.util.ArrayList;

public class DeviceDriver extends UsbDeviceBase {
	static {
		// If the native library cannot load, class initialization fails with UnsatisfiedLinkError
		// and no DeviceDriver can be created.
		System.loadLibrary("ImageLineModule");
	}
	
	private static final byte IBUTSU_CHECK_NG = 0x01;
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
	
	private int[] _m_StatusData = new int[2];
	
	// Status data
	private boolean _m_PickWt= false;
	private boolean _m_AdfCoverOpen = false;
	private boolean _m_HopperEmpty = false;
	private boolean _m_ScanSw = false;
	private boolean _m_RequestAGC = false;

	private AgcData _m_AgcDataForS1100 = new AgcData();
	
	private byte[] _m_InterfaceBuffer = new byte[1024* 16];
	private ScanInfo _m_ScanInfoForS1100 = new ScanInfo();
	private SetWindowData _m_SetWindowDataForS1100 = new SetWindowData();
	private ST_SHADINGPARAMETER _m_ShadingParameter = new ST_SHADINGPARAMETER();
	private static final byte[] AGC_DATA_TABLE = {
		0,0,0,0,0,0,0,0,0,0,
		0,40,0,40,0,0,0,0,0,0,
		0,0,0,0,0,0,0,0
		};
	
	private byte[] _m_AdfStatusData = new byte[4];
	private byte[] _m_EepromData = new byte[256];		// EEPROM data
	private byte[] _m_VersionData = new byte[32];		// Version data
	private byte[] _m_byPRNU = null;					// PRNU data
	
	/**
	 * 1000 * 60 * 5 = 300000 ms.
	 */
	private static final int AGCSHD_INTERVAL_MS 	= 1000 * 60 * 5;	// AGC/Shading interval: 5 minute
	private static final int AGCSHD_THERMISTOR_MS 	= 1000 * 60 * 5;	// thermistor check interval: 5 minute
	private static final int E2P_PRNU_COUNT_MAX = 64;
	private int _m_nImageCounter;

	private byte[] _m_ThermistorStatusData = new byte[2];				// Thermistor status data
	private byte[] _m_LutData = new byte[512];							// LUT data
	private int _m_nPageCounter;
	private int _m_MaxPageLine;
	private ArrayList<String> _m_outputImageList = new ArrayList<String>();
	private String _m_ScannedImageFileName;
	private int _m_ErrorStatus = 0;
	private int _m_ErrorImageProcess = 0;
	private byte[] _m_ScanningStatus = new byte[10];
	public boolean imageClickEndScanning = false;
	
	class SyncScanLoopThread {
		public boolean m_Stop = false;
		public boolean m_ThreadStart = false;
		public int m_DriverStatus = 800;
		public int m_DriverStatusEsc = 800;
		public int m_DriverErrorCode = 0;
		public int m_ActivityEvent = 800;
	}
	
	public SyncScanLoopThread m_SyncScanLoopThread = new SyncScanLoopThread();
	
	class SyncImageProcessThread {
		public boolean m_LockFlag = false;
		public boolean m_Stop = false;
		public boolean m_ThreadStart = false;
		public boolean m_ThreadRunning = false;
		public ArrayList<ImageProcessInfo> m_WaitImageList = new ArrayList<ImageProcessInfo>();
		public ArrayList<ImageProcessInfo> PopWaitImageList() {
			// Swaps in an empty list under the lock, so the caller owns every pending item and
			// later additions go into the new list.
			synchronized (this) {
				ArrayList<ImageProcessInfo> arrStr = m_WaitImageList;
				m_WaitImageList = new ArrayList<ImageProcessInfo>();
				return arrStr;
			}
		}
	}
	
	public SyncImageProcessThread m_SyncImageProcessThread = new SyncImageProcessThread();
	
	public DeviceDriver(Context _context, UsbManager _usbManager) {
		super(_usbManager);
		_m_OwnerContext = _context;
		// Default LUT
		_makeLutTable(10, 128, 128, 0, 255);
	}
	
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
		ComFnc.DLog(4, "Driver thread starting");
		
		// Image process thread
		if (_m_ImageProcessThread == null) {
			_m_ImageProcessThread = new DeskewCropThread();
			ComFnc.DLog(4, "DeskewCrop thread create");
		}
		synchronized (m_SyncImageProcessThread) {
			if (m_SyncImageProcessThread.m_ThreadStart) {
				ComFnc.DLog(4, "DeskewCrop thread already running");
				// Returning here also skips the scan loop start below, so both threads are only
				// started when the image process thread is not yet running.
				return;
			}
			m_SyncImageProcessThread.m_Stop = false;
		}
		if (!m_SyncImageProcessThread.m_ThreadStart) {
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
		try {
			ComFnc.DLog(4, "Driver thread stopping");
			
			// Scan loop thread
			if (_m_ScanLoopThread != null) {
				synchronized (m_SyncScanLoopThread) {
					m_SyncScanLoopThread.m_Stop = true;
				}
				ComFnc.DLog(4, "ScanLoop thread wait");
				_m_ScanLoopThread.join();
				ComFnc.DLog(4, "ScanLoop thread wait end");
				// Dropping the reference makes the next thread_start create a new thread; a Java
				// Thread object cannot be started a second time.
				_m_ScanLoopThread = null;
				ComFnc.DLog(4, "ScanLoop thread stoped");
			} else {
				ComFnc.DLog(4, "ScanLoop thread does not exist.");
			}
			
			// Image process thread
			if (_m_ImageProcessThread != null) {
				synchronized (m_SyncImageProcessThread) {
					m_SyncImageProcessThread.m_Stop = true;
					// The stop flag and m_LockFlag are set and notify() is sent under the same
					// lock, so a thread waiting on this monitor sees both flags when it wakes.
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
		boolean ret = false;
		
		// Open by super class
		if (super.Open()) {
			UsbEndpoint epOut = null;
			UsbEndpoint epIn = null;

			// Get endpoint
			for (int i=0; i<mInterface.getEndpointCount(); i++) {
				UsbEndpoint ep = mInterface.getEndpoint(i);
				// Only bulk endpoints are used; if the interface has several in one direction, the
				// last one found wins.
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
				// A missing endpoint throws instead of returning false; false only means the base
				// class open failed.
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
		ComFnc.DLog(4, "Release");
		// Closes the device before the base class releases the interface.
		Close();
		super.Release();
	}
	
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
		boolean bRet = false;
		
		SetStatusAndShow(10);
		// Get Scanner status
		if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			ComFnc.ELog(0, "Scanner GetStatus error");
		} else {
			boolean bFirmFileIsSend = true;

			// check scanner status
			if (((_m_StatusData[0] & 0x80) != 0) && (_m_StatusData[1] < E2P_PRNU_COUNT_MAX)) {	// Hardware error
				ComFnc.ELog(0, "Scanner Hardware error");
			} else {
				// Download firmware if it has not been downloaded yet
				if ((_m_StatusData[0] & 0x10) != 0) {
					bFirmFileIsSend = false;	// Firmware has already been downloaded
					ComFnc.DLog(4, "Firmware has already been downloaded.");
				} else {
					if (_DownloadFirmwareFile() == false) {
						// A failed download returns false at once, skipping the EEPROM, PRNU and
						// AGC/shading steps.
						return bRet;
					}
				}
				if (_cmd_GetEepromData() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {		// Get EEPROM data
					ComFnc.ELog(0, "Failed to get EEPROM data");
				} else {
					ComFnc.DLog(3, String.format("EEPROM => THM=%02XH, YM=%02XH, GM=%02XH", _m_EepromData[9], _m_EepromData[10], _m_EepromData[99]));
					// PRNU data is read only when EEPROM byte 99 is 0x01; otherwise initialization
					// goes on without it.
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

	class ST_SHADINGPARAMETER {
		boolean bEnable;											// Enable
		int	   dwSize;												// Parameter data size		
		ST_BLACK_SHADINGPARAMETER_DATA	stBlackBaseParameter = new ST_BLACK_SHADINGPARAMETER_DATA();
		ST_WHITE_SHADINGPARAMETER_DATA	stWhiteBaseParameter = new ST_WHITE_SHADINGPARAMETER_DATA();
		/**
		 * Each instance allocates 131072 bytes up front, whatever the table actually needs.
		 */
		byte[] byzShadingTableData = new byte[1024*128];			// ShadingTable largest size:128KB

		public void info() {
			stBlackBaseParameter.info();
			stWhiteBaseParameter.info();
		}
	}
	
	/**
	 * Four rows of three ranges each; every range spans 499 between its bounds, e.g. 1046 to 1545.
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
	 * The 2591 and 5183 bounds match SHADING_CHECK_AREA_300 and SHADING_CHECK_AREA_600.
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

	private final int AGC_OFFSET_CHK_MIN = 4096;
	private final int AGC_OFFSET_CHK_MIN_NUM = 10;
	private final int AGC_OFFSET_CHK_MAX = 8192;
	private final int AGC_OFFSET_CHK_MAX_NUM = 10;
	private final int AGC_GAIN_FRT_MIN_VALUE = 36864;
	private final int AGC_GAIN_FRT_MIN_NUM = 10;
	private final int AGC_GAIN_FRT_MAX_VALUE = 40960;
	private final int AGC_GAIN_FRT_MAX_NUM = 10;
	
	private final int SHADING_CHECK_AREA_300 = 2591;
	private final int SHADING_CHECK_AREA_600 = 5183;
	
	private final int EpsonScanDmaBufferSize = 1024 * 512;
	
	private final byte PAPERLENGTHCHECK_OFF = 0;
	private final byte PAPERLENGTHCHECK_ON = 1;
	private final byte OVERSCAN_NONE = 0;
	private final byte OVERSCAN_OFF = 2;
	private final byte OVERSCAN_ON = 3;
	private final byte MFEED_OFF = 0;
	/**
	 * The cast is needed because 0x80 is outside the byte range; the stored value is -128, and
	 * 0x88 below becomes -120.
	 */
	private final byte MFEED_ON = (byte)0x80;
	private final byte MFEED_PLENGTH_OFF = 0;
	private final byte MFEED_PLENGTH_ON = (byte)0x88;
	private final byte LED_OFF = 0;
	private final byte LED_BLUE = 1;
	private final byte LED_RED = 2;
	private final byte LED_REDBLUE = 3;
}
