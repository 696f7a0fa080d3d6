package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.usb.UsbEndpoint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class DeviceDriver extends UsbDeviceBase {

	// *** Native メソッド定義 ***
	public static native int getTid();
	public static native void SetDebug(int debug_level);


	public SyncScanLoopThread	m_SyncScanLoopThread = new SyncScanLoopThread();

	// For usb communication
	private byte[]					_m_InterfaceBuffer = new byte[16384];	// Interface Buffer

	private UsbEndpoint				_m_EndpointIn;						// Input Endpoint
	private UsbEndpoint				_m_EndpointOut;						// Output endpoint

	// scanner data
	private byte[]					_m_ThermistorStatusData = new byte[2];	// Thermistor status data
	private int						_m_ErrorStatus = 0;						// device error status
	private byte[]					_m_ScanningStatus = new byte[10];			// device status

	private Context					_m_OwnerContext = null;			// Owner Context


	/*********************************************************
	 * @brief interface paramateres
	 *********************************************************/
	class InterfaceParameter								// Interface Parameter
	{
		/**
		 * Data and DataLength are used for sending; Response and ResponseLength are used for
		 * receiving.
		 */
		byte[] Data; 										// I/O data
		byte[] Response; 									// I/O response data
		byte Command; 										// command
		int ResponseLength = 0; 							// I/O response length
		/**
		 * -1 means "use Data.length".
		 */
		int DataLength = -1; 								// I/O data length
		int DataOffset = 0; 								// I/O data offset
		boolean AckEnable = false; 							// if true, Ack is required.
	}

	/**
	 * コマンド処理
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_SetOverScanMode(byte _mode) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = -77;
		Param.Data = new byte[1];
		Param.Data[0] = _mode;
		Param.AckEnable = true;
		return __SendCmdAndData(Param);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_SetMultiFeedCheckMode(byte _mode) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = -76;
		Param.Data = new byte[1];
		Param.Data[0] = _mode;
		Param.AckEnable = true;
		return __SendCmdAndData(Param);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_SetSleepTime(byte _time) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = -80;
		Param.Data = new byte[1];
		Param.Data[0] = _time;
		Param.AckEnable = true;
		return __SendCmdAndData(Param);
	}

	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_GetThermistorStatus() {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = -75;
		Param.Response = _m_ThermistorStatusData;
		Param.ResponseLength = 2;
		Param.AckEnable = false;
		return __SendCmdGetResponseData(Param);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_SetLutData(byte[] _data) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = -59;
		Param.Data = _data;
		// The table is 256 entries of two bytes, so 512 bytes. _data must be at least that long.
		Param.DataLength = 256 * 2;
		Param.AckEnable = true;
		return __SendCmdAndData(Param);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_ScanStart() {
		return __SendCmd((byte) -42);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_GetImageData(ImageLineBuffer _buffer) {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = -45;
		Param.Response = _buffer.m_LineBuffer;
		Param.ResponseLength = _buffer.m_BufferSize;
		Param.AckEnable = false;
		return __SendCmdGetResponseData(Param);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_GetScanningStatus() {
		InterfaceParameter Param = new InterfaceParameter();
		Param.Command = 67;
		Param.Response = new byte[10];
		Param.ResponseLength = 10;
		Param.AckEnable = false;
		// This overload allocates its own Response, so the 10 bytes are copied into
		// _m_ScanningStatus. On failure the previous status is kept.
		ScanCtlSharDef.ENUM_RET_STS_VAL ret = __SendCmd(Param);
		// 正常取得時のみ、ステータスデータを保存する
		if (ret == ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			System.arraycopy(Param.Response, 0, _m_ScanningStatus, 0, _m_ScanningStatus.length);
		}
		return ret;
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_ScanStop() {
		return __SendCmd((byte) 85);
	}
	private ScanCtlSharDef.ENUM_RET_STS_VAL	_cmd_JobEnd() {
		return __SendCmd((byte) 101);
	}


	/**
	 * @brief コマンド送信
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmd(InterfaceParameter _param) {
		byte[] byzCmd = new byte[2];
		int r;										// Return value

		byzCmd[0] = 0x1B;
		_param.Response = new byte[_param.ResponseLength];

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		byzCmd[1] = _param.Command;
		r = mDeviceConnection.bulkTransfer(_m_EndpointOut, byzCmd, byzCmd.length, 15000);
		if (r < 0) {
			ComFnc.ELog(0,"__SendCmd : Send Fail");
			_m_ErrorStatus = 651;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		// レスポンスがあれば取り出す
		r = mDeviceConnection.bulkTransfer(_m_EndpointIn, _param.Response, _param.ResponseLength, 10000);
		if (r < 0) {
			ComFnc.ELog(0,"__SendCmd : Receive Fail");
			_m_ErrorStatus = 651;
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
		Param.Data = new byte[2];
		Param.Data[0] = 0x1B;
		Param.Data[1] = _cmd;
		Param.AckEnable = true;
		// Every one-byte command expects an ACK byte from the device before the next step.
		return __SendData(Param);
	}

	/**
	 * @brief 1Byteコマンド送信（短いタイムアウト時間を利用）
	 *        応答データを受信する
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmd_ST(InterfaceParameter _param) {
		// Send Command
		InterfaceParameter Param = new InterfaceParameter();
		Param.Data = new byte[2];
		Param.Data[0] = 0x1B;
		Param.Data[1] = _param.Command;
		Param.AckEnable = false;
		// The command is sent without waiting for an ACK. The reply goes straight into the
		// caller's Response, which must already hold ResponseLength bytes.
		if (__SendData(Param) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		// 応答データを受信する
		int r = mDeviceConnection.bulkTransfer(_m_EndpointIn, _param.Response, _param.ResponseLength, 3000);
		if (r < 0) {
			ComFnc.ELog(0,"__SendCmd_ST : Response receive Fail");
			_m_ErrorStatus = 651;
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
			_m_ErrorStatus = 651;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}


	/**
	 * @brief データ送信
	 */
	private ScanCtlSharDef.ENUM_RET_STS_VAL __SendData(InterfaceParameter _param) {
		int dataSize;
		int fullDataSize;
		int offset;
		int write_ret;

		offset = _param.DataOffset;
		fullDataSize = _param.Data.length;

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		// DataLength -1 means the whole Data array is sent. Otherwise exactly DataLength bytes
		// from DataOffset are sent, and Data must hold that many.
		if (_param.DataLength != -1) {
			fullDataSize = _param.DataLength;
		}
		dataSize = fullDataSize;

		byte[] tmpbuffer = new byte[dataSize];
		// A partial write resends only the remainder. For example, 512 bytes with a first write of
		// 300 leave 212 bytes starting at offset 300. With zero bytes the loop is skipped and only
		// the ACK, if enabled, is read.
		while (dataSize > 0) {
			System.arraycopy(_param.Data, offset, tmpbuffer, 0, dataSize);
			write_ret = mDeviceConnection.bulkTransfer(_m_EndpointOut, tmpbuffer, dataSize, 10000);
			// Every transfer failure records 651 and closes the connection. Callers see only
			// DRVRETSTS_ERROR.
			if (write_ret < 0) {
				ComFnc.ELog(0,"__SendData : Send Fail" + write_ret);
				_m_ErrorStatus = 651;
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
				_m_ErrorStatus = 651;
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
		// The command is ACKed on its own before any data goes out. The data gets a second ACK
		// only when AckEnable is set.
		if (__SendCmd(_param.Command) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return __SendData(_param);
	}

	/**
	 *	コマンド送信、データ受信要求
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmdGetResponseData(InterfaceParameter _param) {
		if (__SendCmd(_param.Command) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		return __ReceiveData(_param);
	}

	/**
	 *	コマンド、データ送信要求、データ受信要求
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __SendCmdDataAndGetResponseData(InterfaceParameter _param) {
		// This changes the caller's parameter: the data is sent without an ACK, and one ACK is
		// expected after the response.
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
		int res;
		int r;
		int dstPos = 0;
		int rcvlength;

		res = _param.ResponseLength;
		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }
		while (res > 0) {
			// Reads go through the shared 16384-byte buffer, so receives must not overlap. For
			// example, 40000 bytes arrive as 16384, 16384 and 7232.
			if (res > _m_InterfaceBuffer.length) {
				rcvlength = _m_InterfaceBuffer.length;
			} else {
				rcvlength = res;
			}
			r = mDeviceConnection.bulkTransfer(_m_EndpointIn, _m_InterfaceBuffer, rcvlength, 60000);
			if (r < 0) {
				ComFnc.ELog(0,"__ReceiveData : Response receive Fail : " + r);
				_m_ErrorStatus = 651;
				Close();
				return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
			}
			// Response must hold at least ResponseLength bytes, or the copy throws.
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
		int r;
		byte[] byzRes = new byte[2];

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		// One byte is read. 6 is the ASCII ACK.
		r = mDeviceConnection.bulkTransfer(_m_EndpointIn, byzRes, 1, 60000);
		if (r < 0) {
			ComFnc.ELog(0,"__ReceiveACK : ACK receive Fail");
			_m_ErrorStatus = 651;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		if (byzRes[0] == 6) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
		}
		// A wrong reply byte records 274 but keeps the connection open, unlike a transfer failure.
		ComFnc.ELog(0,"__ReceiveACK : Error " + byzRes[0]);
		_m_ErrorStatus = 274;
		ComFnc.ELog(0,"ReceiveACK: " + byzRes[0]);
		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
	}
	/**
	 * @brief ACK受信（タイムアウト時間指定）
	 */
	ScanCtlSharDef.ENUM_RET_STS_VAL __ReceiveACK(int nTimeout) {
		byte[] byzRes = new byte[2];

		if (mDeviceConnection == null) { return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR; }

		int r = mDeviceConnection.bulkTransfer(_m_EndpointIn, byzRes, 1, nTimeout);
		if (r < 0) {
			ComFnc.ELog(0,"__ReceiveACK : ACK receive Fail");
			_m_ErrorStatus = 651;
			Close();
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		if (byzRes[0] == 6) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
		}
		ComFnc.ELog(0,"__ReceiveACK : Error " + byzRes[0]);
		_m_ErrorStatus = 274;
		ComFnc.ELog(0,"ReceiveACK: " + byzRes[0]);
		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
	}


	/**********************************************
	 *	@brief	縮小していないファイル（フルイメージ)の高さを取得する
	 **********************************************/
	protected int GetBitmapImageHeight(String _src_bmpfilename) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only the header is read, so the height comes back without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(_src_bmpfilename, options);
		return options.outHeight;
	}

	/**********************************************
	 *	@brief	縮小Bitmap画像生成
	 **********************************************/
	protected boolean CreateThumbnailImage(String _src_bmpfilename, String _dst_jpegFilename, int _halfmode) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = false;
		// For example, 2 halves each side, so 2480x3508 becomes 1240x1754. BitmapFactory treats
		// values of 1 or less as 1.
		options.inSampleSize = _halfmode;
		Bitmap image = BitmapFactory.decodeFile(_src_bmpfilename, options);

		OutputStream outputStream = null;
		File file = null;
		try {
			file = new File(_dst_jpegFilename);
			outputStream = new FileOutputStream(file);
			// The true result is returned only after the finally block has closed the stream.
			image.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
			ComFnc.DLog(5,"Create thumb file : " + _dst_jpegFilename);
			return true;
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
		ComFnc.DLog(5,"SetStatusAndShow(" + ScanCtlSharDef.CnvDriverStatus(_status) + ")");
		synchronized (m_SyncScanLoopThread) {
			switch (_status)
			{
				case 800:
					m_SyncScanLoopThread.m_DriverStatus = _status;
					break;
				case 900:
					m_SyncScanLoopThread.m_DriverStatus = _status;
					// Only status 900 copies _m_ErrorStatus into m_DriverErrorCode. Other statuses
					// keep the last recorded code, and every broadcast carries it.
					m_SyncScanLoopThread.m_DriverErrorCode = _m_ErrorStatus;
					// fall through
				case 901:
					m_SyncScanLoopThread.m_DriverStatus = _status;
					break;
				default:
					// エラー状態の間は、新しいステータスを退避側に保持する
					if ((m_SyncScanLoopThread.m_DriverStatus == 900) || (m_SyncScanLoopThread.m_DriverStatus == 901)) {
						m_SyncScanLoopThread.m_DriverStatusEsc = _status;
					} else {
						m_SyncScanLoopThread.m_DriverStatus = _status;
					}
					break;
			}

			// エラーコードに応じてステータスを決定する
			if (900 == _status)
			{
				switch (_m_ErrorStatus)
				{
					case 65:
					case 66:
					case 67:
					case 68:
					case 71:
					case 72:
					case 73:
					case 257:
					case 260:
					case 261:
					case 262:
					case 65510:
						m_SyncScanLoopThread.m_DriverStatus = 901;
						break;
					default:
						m_SyncScanLoopThread.m_DriverStatus = 902;
						break;
				}
			}

			// 800 only updates the status; it does not bring MainActivity forward.
			if (_status != 800) {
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
		boolean reBroadCast = false;

		synchronized (m_SyncScanLoopThread)
		{
			ComFnc.DLog(5,"Event from activity : [" + _event + "] ");

			m_SyncScanLoopThread.m_ActivityEvent = _event;

			if ((m_SyncScanLoopThread.m_DriverStatus == 900) || (m_SyncScanLoopThread.m_DriverStatus == 901)) {
				ComFnc.DLog(5,"Error condition is canceled. status is " + ScanCtlSharDef.CnvDriverStatus(m_SyncScanLoopThread.m_DriverStatus));
				// Only 900 and 901 are cleared here; 902 stays until a new status is set. The
				// re-broadcast happens after the lock is released, because SetStatusAndShow takes
				// the same lock.
				m_SyncScanLoopThread.m_DriverStatus = 20;
				reBroadCast = true;
			}
		}
		if (reBroadCast == true) {
			SetStatusAndShow(m_SyncScanLoopThread.m_DriverStatus);
		}
	}


}
