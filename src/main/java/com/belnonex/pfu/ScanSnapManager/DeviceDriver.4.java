package com.belnonex.pfu.ScanSnapManager;

/**
 * Keeps the AGC, scan info, window and shading state shared by the calibration steps below. These
 * steps run offset, then gain, then shading.
 */
public class DeviceDriver extends UsbDeviceBase {

	// AGC parameter
	private AgcData _m_AgcDataForS1100 = new AgcData();

	// ScanInfo parameter
	private ScanInfo _m_ScanInfoForS1100 = new ScanInfo();

	// SetWindow parameter
	private SetWindowData _m_SetWindowDataForS1100 = new SetWindowData();

	// Shading parameter
	private ST_SHADINGPARAMETER _m_ShadingParameter = new ST_SHADINGPARAMETER();

	// AGC/シェーディング用スキャンウィンドウセット
	ScanCtlSharDef.ENUM_RET_STS_VAL _AgcShadingSetWindow(byte[] _data) {
		SetWindowData l_pstImageMode = new SetWindowData();

		int dwResolutionX;
		// m_SwData is the caller's array itself, so the setters below write into _data.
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
		// Any non-OK status from the command is reported as DRVRETSTS_ERROR.
		return (_cmd_SetWindow(l_pstImageMode.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR
				: ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}

	/**
	 * _AdjustBlackOffset_Check returns boffsetUP_Min or boffsetUP_Max when the offset must rise,
	 * and boffsetDOWN for a pass. The gain search uses boffsetUP and boffsetDOWN as step
	 * directions.
	 */
	enum ENUM_AGCADJUSTMODE {
		boffsetUP, boffsetUP_Min, boffsetUP_Max, boffsetDOWN
	}

	private ScanCtlSharDef.ENUM_RET_STS_VAL _doAgc() throws CloneNotSupportedException {
		// AGC用、シェーディング用パラメータのセット
		System.arraycopy(_m_AgcDataForS1100.m_sfAgcData, 0, _m_AgcDataForS1100.m_Data, 0, _m_AgcDataForS1100.m_Data.length);

		// Gain 39 is in effect only for the black-offset reads. _AdjustGainLevel replaces it with
		// GetSfGain() before its first read.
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

	private ScanCtlSharDef.ENUM_RET_STS_VAL _AdjustBlackOffset() throws CloneNotSupportedException {

		int Offset = 0
				, nDifferenceValue = 0;
		// 1024 lies outside the -128..0x7F offset range, so it marks that no offset has passed
		// yet.
		int OkOffset = 1024;

		int writeCount = 16;
		ENUM_AGCADJUSTMODE boffsetUP = ENUM_AGCADJUSTMODE.boffsetUP;
		int SirialOffsetEscape = _m_AgcDataForS1100.GetOffset();

		if (_cmd_LampControl((byte) 0) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// オフセット調整値確認用スキャンウィンドウセット
		_m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc);
		if (_AgcShadingSetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		// Only the clone's fields change, so _m_ScanInfoForS1100 keeps its values for the real
		// scan.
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
			ENUM_AGCADJUSTMODE PopEnableserAdjustMode = _AdjustBlackOffset_Check(line_data_buffer);
			Offset = _m_AgcDataForS1100.GetOffset();
			// Min or Max means the line read too dark, so the offset climbs by 16 until a read
			// passes. Passing reads then step the offset down by 1, keeping the lowest passing
			// value. The first failure after any pass ends the search.
			if ((PopEnableserAdjustMode == ENUM_AGCADJUSTMODE.boffsetUP_Min)
					|| (PopEnableserAdjustMode == ENUM_AGCADJUSTMODE.boffsetUP_Max)) {
				// 正しいオフセットの値が見つからない場合は上限までオフセットをプラスしてみる
				if (OkOffset != 1024) {
					break;
				}
				if (Offset == 0x7F) {
					break;
				}
				nDifferenceValue = writeCount;
				Offset += nDifferenceValue;
				if (Offset > 0x7F) {
					Offset = 0x7F;
				}
			} else {
				if (Offset < OkOffset) {
					OkOffset = Offset;
				}
				Offset--;
				if (Offset < -128) {
					break;
				}
			}
			// データ設定
			_m_AgcDataForS1100.SetOffset(Offset);
		} while (true);

		// If no offset passed, the offset held on entry is restored and the method still returns
		// OK. Only the gain pass can make AGC fail.
		if (OkOffset == 1024) {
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
	 * Counts are summed over all colours, not kept per colour. More than 10 pixels below 0x1000
	 * ends the scan early with boffsetUP_Min. Otherwise at least 10 pixels at or below 0x2000
	 * (those under 0x1000 included) give boffsetDOWN, which the caller treats as a pass.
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

				if (wPixel < 0x1000) {
					underMinCount++;
					if (underMinCount > 10) {
						return ENUM_AGCADJUSTMODE.boffsetUP_Min;
					}
				}
				if (wPixel <= 0x2000) {
					underMaxCount++;
				}
			}
		}
		return (underMaxCount >= 10) ?
				ENUM_AGCADJUSTMODE.boffsetDOWN : ENUM_AGCADJUSTMODE.boffsetUP_Max;
	}

	private ScanCtlSharDef.ENUM_RET_STS_VAL _AdjustGainLevel() throws CloneNotSupportedException {

		ENUM_AGCADJUSTMODE gain_adjust_mode = ENUM_AGCADJUSTMODE.boffsetDOWN;    // ゲイン調整状況フラグ boffsetUP is UP:increase gain_value, boffsetDOWN is DOWN:decrease gain_value
		boolean gainCheckClearFlag = false;    // 成功フラグ
		ComFnc.ST_MAXMIN pixel_counter = new ComFnc.ST_MAXMIN();
		int now_gain_value = 0    // 調整する今の値
				, next_gain_value = 0    // 次の調整値
				, chek_ok_gain_value = 0;    // 正常値
		ComFnc.ST_MAXMIN CheckValueTable = new ComFnc.ST_MAXMIN();
		ComFnc.ST_MAXMIN CheckNumTable = new ComFnc.ST_MAXMIN();

		CheckValueTable.Max = 0xa000;
		CheckValueTable.Min = 0x9000;
		CheckNumTable.Max = 10;
		CheckNumTable.Min = 10;

		//	白色光源ランプＯＮ
		if (_cmd_LampControl((byte) 1) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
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
			chek_ok_gain_value = 0;
			_m_AgcDataForS1100.SetGain(_m_AgcDataForS1100.GetSfGain());

			// 調整幅は 31, 15, 7, 3, 1, 0 の順に半減
			int gainDifferenceValue = 0x3f;
			while (gainDifferenceValue > 0) {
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

						// More than 10 pixels above CheckValueTable.Max fail the read and turn the
						// next step down. A passing read turns it up. A passing gain is recorded
						// only when at least 10 pixels lie above CheckValueTable.Min and it beats
						// the best gain so far in this retry.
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
					if ((pixel_counter.Min >= CheckNumTable.Min)
							&& (now_gain_value > chek_ok_gain_value)) {
						chek_ok_gain_value = now_gain_value;    // 正常値更新
						gainCheckClearFlag = true;                // 正常値フラグ更新
					}
					gain_adjust_mode = ENUM_AGCADJUSTMODE.boffsetUP;
				}
				now_gain_value = _m_AgcDataForS1100.GetGain();
				if (gain_adjust_mode == ENUM_AGCADJUSTMODE.boffsetUP) {
					next_gain_value = now_gain_value + gainDifferenceValue;
					if (next_gain_value >= 0x3f) {
						next_gain_value = 0x3f;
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
		// ERROR is returned only when no gain passed in any of the three windows.
		if (gainCheckClearFlag == false) {
			// ゲイン調整ＮＧ
			ComFnc.ELog(4, "***** Gein adjust error");
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}
		_m_AgcDataForS1100.SetGain(chek_ok_gain_value);
		if (_cmd_AgcDataWrite(_m_AgcDataForS1100.m_Data) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// m_Data_tmp receives the data only after the final gain has been written to the device.
		System.arraycopy(_m_AgcDataForS1100.m_Data, 0, _m_AgcDataForS1100.m_Data_tmp, 0,
				_m_AgcDataForS1100.m_Data.length);

		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
	}

	private ScanCtlSharDef.ENUM_RET_STS_VAL _doShading() throws CloneNotSupportedException {

		// スケーリング＆出力エリアの指定 [pixel] (dpi=[pixel/inch])
		ScanCtlSharDef.ST_SCOPE st_area = new ScanCtlSharDef.ST_SCOPE();
		st_area.nStart = 0;
		// The end is inclusive: 5184 pixels at Res600, 2592 otherwise.
		st_area.nEnd = (_m_ScanInfoForS1100.m_Resolution == ScanCtlSharDef.ENUM_READ_RESOLUTION.Res600) ? 5183 : 2591;
		// -------------------------------------------------------------------
		//	データ格納領域のメモリ確保
		// -------------------------------------------------------------------
		ScanInfo parameter = (ScanInfo) _m_ScanInfoForS1100.clone();
		// データ格納型変数インスタンス作成
		parameter.m_BytePerPixel = 6; // 12 bit color
		// 黒版
		parameter.m_Line = 16; // 取り込み行数は16ライン
		parameter.m_ImageMode = ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc;

		ImageLineBuffer p_black_line_data_buffer = new ImageLineBuffer();
		p_black_line_data_buffer.SetParameter(parameter, null);
		// 白版
		parameter.m_Line = 80; // 取り込み行数は80ライン
		ImageLineBuffer p_white_line_data_buffer = new ImageLineBuffer();
		p_white_line_data_buffer.SetParameter(parameter, null);

		// 平均画像用 (1ライン)
		parameter.m_Line = 1;  // 取り込み行数は1ライン
		ImageLineBuffer p_black_average_image = new ImageLineBuffer();
		p_black_average_image.SetParameter(parameter, null);
		ImageLineBuffer p_white_average_image = new ImageLineBuffer();
		p_white_average_image.SetParameter(parameter, null);

		ImageLineBuffer p_white_average_correction_image = new ImageLineBuffer();
		p_white_average_correction_image.SetParameter(parameter, null);


		// -------------------------------------------------------------------
		// 白版・黒版データ取得
		// -------------------------------------------------------------------
		// ブラック版を読み取る
		if (_GetAveLine(p_black_line_data_buffer, p_black_average_image, st_area, (byte) 0, false) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// ホワイト版を読み取る
		if (_GetAveLine(p_white_line_data_buffer, p_white_average_image, st_area, (byte) 1, false) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		// シェーディング白補正開始
		int iColorWidth, iResX;
		if (_m_ScanInfoForS1100.m_Resolution == ScanCtlSharDef.ENUM_READ_RESOLUTION.Res600) {
			iColorWidth = ScanInfo.m_cst_WindowWidthTable[ScanCtlSharDef.ResorutionToInt(_m_ScanInfoForS1100.m_Resolution)];
			iResX = 600;
		} else {
			// Any resolution other than Res600 uses the Res300 width, matching st_area and iResX.
			iColorWidth = ScanInfo.m_cst_WindowWidthTable[ScanCtlSharDef.ResorutionToInt(ScanCtlSharDef.ENUM_READ_RESOLUTION.Res300)];
			iResX = 300;
		}
		_doCrrctDustShdData(st_area, p_black_average_image, p_white_average_image, iColorWidth, iResX);

		long sf_w, sf_pw, w, dw;
		for (int x = st_area.nStart; x <= st_area.nEnd; x++) {

			for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {

				sf_w = _m_AgcDataForS1100.m_pShadingWhite.GetPixelVal(0, x, color);
				sf_pw = _m_AgcDataForS1100.m_pShadingPaperWhite.GetPixelVal(0, x, color);
				w = (long) (p_white_average_image.GetPixelVal(0, x, color));
				// The product is kept in long because two values near 0xF000 multiply past 2^31.
				// Example: sf_pw 0x8000, w 0x9000 and sf_w 0xA000 give 0x8000*0x9000/0xA000 =
				// 29491.
				dw = sf_pw * w;
				dw /= sf_w;
				// Results above int range are clamped. Negative results are only logged and are
				// still stored.
				if (dw > 0x7fffffff) {
					dw = 0x7fffffff;
				} else if (dw < 0) {
					ComFnc.ELog(4, "Error(" + x + ") Calc under Zero");
				}
				int cw = (int) dw;
				p_white_average_correction_image.SetPixelVal(0, x, color, cw);
				// Reading back catches values that SetPixelVal does not hold as given. They are
				// logged, not corrected.
				int ww = p_white_average_correction_image.GetPixelVal(0, x, color);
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
		_m_ShadingParameter.dwSize = 17824;

		// シェーディングデータ送信
		if (_SendShadingData(_m_ShadingParameter) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
			return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
		}

		return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;

	}

}
