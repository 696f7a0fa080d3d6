package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.content.res.Resources;
import android.hardware.usb.UsbEndpoint;
import java.io.IOException;
import java.io.InputStream;

public class DeviceDriver extends UsbDeviceBase {

	// コマンドパラメータ情報構造体
	class InterfaceParameter {		// デバイスドライバインタフェースパラメータ
		/**
		 * One request to the device. In this class AckEnable is true only on the final data phase
		 * of each command, and ResponseLength is set only by commands that read a reply.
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
			this.DataOffset = 0;
			this.AckEnable = false;
		}
	}

	// PaperfeedMode
	enum ENUM_IF_PAPERFEEDMODE {
		PAPERFEED_EJECT,
		PAPERFEED_FEED
		};

	// SFRAdjustDataRequestMode
	enum ENUM_SFRADMODE {
		SFRD_AGC,
		SFRD_BLACK,
		SFRD_WHITE,
		SFRD_PWHITE
		};


	// ADFステータスパラメータ
	private boolean				_m_HopperEmpty;				// ホッパエンプティ(用紙セットなし)
	private boolean				_m_AdfCoverOpen;			// ADF Cover Open 検知
	private boolean				_m_PickWt;					// 6-4		ピックローラ下降＋給送状態
															//          true=ピックアップ動作中(Pick Up Roller の下降動作時と給送動作時)
	private boolean				_m_RequestAGC;				// AGC動作要求
	private boolean				_m_ScanSw;					// スキャンスイッチ状態

	private UsbEndpoint			_m_EndpointIn;
	private UsbEndpoint			_m_EndpointOut;

	private int[]				_m_StatusData = new int[2];	// GetStatus データ。
																// [0]:deviceStatus
																// [1]:supplement information
	private AgcData				_m_AgcDataForS1100 = new AgcData();
	private byte[]				_m_AdfStatusData = new byte[4];	// ADF Status data.
	private byte[]				_m_EepromData = new byte[256];	// EepromByte data.
	private  byte[]				_m_VersionData = new byte[32];	// Version Data.
	private byte[]				_m_byPRNU = null;

	private int					_m_ErrorStatus = 0;

	private Context				_m_OwnerContext;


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

		// Stages run in a fixed order: normalise to 0..1 by black and white, shadow/highlight
		// stretch, contrast, brightness, gamma, then scale to 0..255. Each later stage is skipped
		// at its neutral value: shadow 0 with highlight 255, contrast 50, brightness 50, gamma 10.
		// Example: black 0, white 255, input 128 gives 128/255 = 0.502.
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
			// Input at or below black gives 0 even when it is also at or above white.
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
			dOut = (double)((double)_inputLevel - (double)_blackLevel) /
				((double)_whiteLevel - (double)_blackLevel);
		}

		// 濃度補正
		if ((_shadow != 0) || (_highlight != 0xFF)) {
			// Equal shadow and highlight would divide by zero below, so the pair is spread one
			// step apart: 0/0 becomes 0..1, 255/255 becomes 254..255, any other equal value v
			// becomes v..v+1.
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
				// A reversed pair is swapped, not rejected.
				dHP = _shadow;
				dSP = _highlight;
			}
			else {
				dHP = _highlight;
				dSP = _shadow;
			}

			// 濃度補正値の中心による正規化と正規化未調整値の補正
			dHP /= 0xFF;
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
			// Contrast 50 gives tan(pi/4) = 1, the identity; 100 gives tan(pi/3) = 1.732, a
			// steeper middle; 0 gives tan(pi/6) = 0.577, a flatter middle.
			double cr =((double)(100 - _cont) / 200.0);	// コントラスト調整値
			cr = 1 - cr;
			cr = (3.141592654 * cr) / 3;
			dkparam = Math.tan(cr);

			// The three pieces meet at 0.25 and 0.75 with equal values, so the curve has no jumps:
			// at 0.25 both the low and middle pieces give 0.5 - 0.25k. The middle piece pivots on
			// 0.5. Example with contrast 100: 0.502 becomes 0.502*1.732 - 0.366 = 0.503.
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
			// Brightness shifts by at most 3/8: 100 adds 0.375, 0 subtracts 0.375.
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
				// The shifted range is kept for the gamma stage: brightness 100 gives 0.375..1,
				// brightness 0 gives 0..0.625. With brightness 50 it stays 0..1.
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
			// The exponent is 10/gamma, so 20 gives 0.5 (lighter mid-tones) and 5 gives 2. Values
			// above 99 are capped; values below 1 give exponent 1.
			if((_gamma) > 99)_gamma = 99;
			if((_gamma >= 1) && 	(_gamma <= 99)) {
				GammaTmp = 10 / (double)(_gamma);//ガンマ値
			}
			else	{
				GammaTmp = 1;
			}
			// Gamma works inside the brightness range, so dOutMin and dOutMax map to themselves
			// and the brightness shift is kept.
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
		dOut = (double)(dOut * (int)(0xFF) + (double)0.5);

		// 出力値のクランプ
		if (dOut < 0) {
			dOut = 0;
		}
		else if (dOut > 255) {
			dOut = 255;
		}

		// 出力値のキャスト
		dwOut = (int)dOut;

		// The +0.5 before the cast rounds to nearest: 0.502*255 + 0.5 = 128.5, so 128 is returned.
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
		// True only when every step completes; IOException and any other exception are logged and
		// turned into false.
		boolean ret = true;
		InterfaceParameter firmp;
		InterfaceParameter param;

		try {
			Resources res = _m_OwnerContext.getResources();
			InputStream inputStream = res.openRawResource(R.raw.s11000a00);

			// The whole resource is read in one call, sized by available().
			int fmDataSize = inputStream.available();
			ComFnc.DLog(5, "Size : " + fmDataSize);
			byte[] fmData = new byte[fmDataSize];
			inputStream.read(fmData);
			inputStream.close();

			// verify check
			int sumVal = 0;
			// Sums every byte except the last, which holds the file's checksum; the low 8 bits of
			// the sum must equal it. Example: bytes 0x10, 0x20, 0xF0 sum to 0x120, so the last
			// byte must be 0x20. An empty file makes the later read of fmData[-1] throw, which
			// ends in a false return.
			int i = fmDataSize - 2;	// use checksum, so exclude checksum points
			for (; i>=0; i--) {
				sumVal += (fmData[i] & 0xFF);
			}

			// The sum is cast to byte because fmData holds signed values; comparing the int
			// directly would never match a checksum of 0x80 or more.
			if ((byte)(sumVal & 0xFF) != fmData[fmDataSize-1]) {
				ComFnc.ELog(0, "Firmware checksum error");
				throw new Exception("Firmware checksum error");
			}

			// Layout sent to the device: 4 prefix bytes, 65536 firmware bytes, then 1 checksum
			// byte, 65541 in all. The copy skips the 256-byte file header and takes 65537 bytes,
			// so the file must hold at least 256 + 65537 bytes or arraycopy throws and false is
			// returned. The last copied byte is then overwritten at index 65540 by the sum
			// computed below.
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
			// Only the 65536 firmware bytes count here; the low 8 bits of their sum go in the
			// final byte.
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
			// Sent only after the whole image is accepted; the status read below confirms the
			// switch.
			param.Command = 0x16;
			param.Data = new byte[1];
			param.Data[0] = (byte)0x80;
			param.AckEnable = true;

			if ((__SendCmdAndData(param) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)) {
				ComFnc.ELog(0, "Fail Send change firmware mode command");
				throw new Exception("Fail Send change firmware mode command");
			}

			// After this read, status bit 0x80 means a hardware error, and bit 0x10 must be set
			// for the switch to RAM to count as done.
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

		int nBufSize;
		byte[]	byBuf;
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		// スキャナとの接続が確立していない
		if(mDeviceConnection == null) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// A missing connection returns an error without setting _m_ErrorStatus. Only a negative
		// transfer result counts as failure, so a short reply still returns OK; the reply is read
		// back into the same 2-byte buffer, and either failure sets error status 651.
		byBuf = new byte[2];
		byBuf[0] = 0x1B;
		byBuf[1] = 0x03;
		nBufSize = byBuf.length;

		// コマンド送信
		if(mDeviceConnection.bulkTransfer(_m_EndpointOut, byBuf, nBufSize, nTimeout) < 0) {
			ComFnc.ELog(0, "__SendCmd : Send Fail");
			_m_ErrorStatus = 651;
			ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		else if(mDeviceConnection.bulkTransfer(_m_EndpointIn, byBuf, nBufSize, nTimeout) < 0) {
			// コマンド受信
			ComFnc.ELog(0, "__SendCmd : Receive Fail");
			_m_ErrorStatus = 651;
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
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;
		InterfaceParameter param = new InterfaceParameter();

		param.Command = 0x03;
		param.ResponseLength = 2;
		ret = __SendCmd(param);
		if (ret == ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			// Masking to 0..255 lets the >= 0x80 test see the top bit; a raw byte of 0x80 or more
			// would be negative.
			_m_StatusData[0] = param.Response[0] & 0xFF;
			_m_StatusData[1] = param.Response[1] & 0xFF;
			if (_m_StatusData[0] >= 0x80) {
				ComFnc.ELog(0, "Get Status :" + ScanCtlSharDef.CnvErrCodeToString(_m_StatusData[1]));
				// A zero code leaves the earlier _m_ErrorStatus in place.
				if (_m_StatusData[1] != 0) {
					_m_ErrorStatus = _m_StatusData[1];
				}
			}
			// Bit 0 picks the power type, kept in a static field of ScanCtlSharDef and rewritten
			// on every successful status read.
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
		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x66;
		param.Data = new byte[1];
		// A null mode throws NullPointerException here. The codes do not follow the enum order:
		// black 0x02, paper white 0x03, white 0x04.
		switch (_mode) {
		case SFRD_AGC:
			param.Data[0] = 0x01;
			param.Response = _m_AgcDataForS1100.m_sfAgcData;
			param.ResponseLength = param.Response.length;
			break;

		case SFRD_BLACK:
			param.Data[0] = 0x02;
			param.Response = _m_AgcDataForS1100.m_pShadingBlack.m_LineBuffer;
			// Shading reads leave the last 8 bytes of each line buffer untouched by this command.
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
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = byCmd;

		// Three phases in order: the command alone, the parameter block without ack, then the
		// correction data with ack. A failure stops the sequence; the last phase's result is
		// returned as is.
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
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x33;
		param.Response = _m_AdfStatusData;
		param.ResponseLength = _m_AdfStatusData.length;

		// Bit positions as passed to CheckBitField: byte 0 bits 6, 5, 4 give hopper empty, cover
		// open and pick; byte 1 bits 5 and 0 give AGC request and scan switch. On failure the
		// flags keep their previous values.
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
	 * Same decoding as the overload above; only the status transfer takes the given timeout.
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
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xD4;
		param.Data = new byte[1];
		// Only EJECT sends 0; FEED and null both send 1.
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
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x24;
		param.Response = new byte[_m_EepromData.length];
		param.ResponseLength = _m_EepromData.length;
		param.AckEnable = false;

		ret = __SendCmd(param);
		// The copy runs even when the command fails, so _m_EepromData is overwritten either way.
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
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;
		InterfaceParameter param = new InterfaceParameter();

		param.Command = 0x64;
		param.ResponseLength = 256;
		param.AckEnable = false;
		ret = __SendCmd(param);

		if (ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK == ret) {
			// Response is not allocated here; it is read from param after a successful __SendCmd.
			// The 256-byte reply is 64 entries of 4 bytes, of which the first 2 give an index.
			byte[] byPRNUData = param.Response;
			// A new array on every successful read, so marks from a previous call are dropped;
			// indexes the reply does not name stay 0.
			_m_byPRNU = new byte[ScanInfo.m_cst_ValidityWidthTable[3]];
			for (int i = 0; i < 256; i += 4) {
				int iVal = ComFnc.LByteArrayToInt(byPRNUData, i, 2);
				// The first index past the end of the table stops the loop; later entries are
				// skipped and OK is still returned.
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
		ScanCtlSharDef.ENUM_RET_STS_VAL ret;

		InterfaceParameter param = new InterfaceParameter();
		param.Command = 0x13;
		param.Response = new byte[_m_VersionData.length];
		param.ResponseLength = _m_VersionData.length;
		param.AckEnable = false;

		ret = __SendCmd(param);

		// The copy runs even when the command fails, so _m_VersionData is overwritten either way.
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
		InterfaceParameter param = new InterfaceParameter();
		param.Command = (byte)0xB2;
		param.Data = new byte[1];
		param.Data[0] = _mode;
		param.AckEnable = true;
		return __SendCmdAndData(param);
	}
}
