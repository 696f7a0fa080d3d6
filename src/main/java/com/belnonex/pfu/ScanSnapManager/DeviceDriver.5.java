package com.belnonex.pfu.ScanSnapManager;
import java.nio.ByteBuffer;

public class DeviceDriver extends UsbDeviceBase {

    private AgcData _m_AgcDataForS1100 = new AgcData();
    private SetWindowData _m_SetWindowDataForS1100 = new SetWindowData();

    /**
     * Bytes 99 and 109-110 control dust correction in _doCrrctDustShdData.
     */
    private byte[] _m_EepromData = new byte[256];

    private byte[] _m_byPRNU = null;

    // LUTテーブルのサイズは上位バイトと下位バイトに分かれるため2倍($ 200)の512バイトとする
    private byte[] _m_LutData = new byte[512];

    class ST_SHADINGPARAMETER {
        boolean bEnable;

        int dwSize;

        ST_BLACK_SHADINGPARAMETER_DATA stBlackBaseParameter = new ST_BLACK_SHADINGPARAMETER_DATA();

        ST_WHITE_SHADINGPARAMETER_DATA stWhiteBaseParameter = new ST_WHITE_SHADINGPARAMETER_DATA();

        /**
         * Shared by the black and white passes, which pack both values into each pixel entry of
         * this one table.
         */
        byte[] byzShadingTableData = new byte[131072];

        public void
        info() {
            stBlackBaseParameter.info();
            stWhiteBaseParameter.info();
        }
    }

    /**
     * Seven bytes: 2-byte F, B and D white bases at offsets 0, 2 and 4, then the white table bit
     * shift at offset 6.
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
         * Read as unsigned, 0..255.
         */
        public int byWTblBitShift() {
            int ret = this.Data[6] & 0xff;
            return ret;
        }

        public void byWTblBitShift(int _val) {
            this.Data[6] = (byte) _val;
        }
    }

    /**
     * Runs lamp, window, AGC and image capture in that order, checking status after the window and
     * AGC writes. The first failing step returns DRVRETSTS_ERROR and sends nothing more. The
     * average is computed only after a full capture.
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL _GetAveLine(ImageLineBuffer _line_buffer, ImageLineBuffer _ave_buffer, ScanCtlSharDef.ST_SCOPE _area, byte _lamp, boolean _mt_enable) {
        ScanCtlSharDef.ENUM_RET_STS_VAL val;
        if (_cmd_LampControl(_lamp) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
            val = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        } else {
            _m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeShading);
            int lineno = _line_buffer.m_ScanInfoForEpsonLb.m_Line;
            // Height and DMA line count both follow the buffer's line count, so the capture fills
            // _line_buffer exactly.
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
     * Copies the line into a direct buffer for CalcAve and copies the averaged result back from
     * the start of dst into _ave. Both buffers are sized to their own arrays, so _ave must be
     * large enough for what CalcAve writes.
     */
    private void _CalcAveLine(ImageLineBuffer _line, ImageLineBuffer _ave, ScanCtlSharDef.ST_SCOPE _area) {
        ByteBuffer src = ByteBuffer.allocateDirect(_line.m_LineBuffer.length);
        ByteBuffer dst = ByteBuffer.allocateDirect(_ave.m_LineBuffer.length);
        src.put(_line.m_LineBuffer);
        CalcAve(_line.m_ScanInfoForEpsonLb.m_LineByteSize, _line.m_ScanInfoForEpsonLb.m_Width, _line.m_ScanInfoForEpsonLb.m_Line, _area.nStart, _area.nEnd, src, _line.m_LineBuffer.length, dst, _ave.m_LineBuffer.length);
        dst.get(_ave.m_LineBuffer);
    }

    /**
     * Lowers each black pixel by 1/100 of its white-minus-black span and clamps the result to
     * 0..65535. For white 40000 and black 1000 the black value becomes 1000 - 390 = 610. If black
     * is above white, the term turns negative and black rises instead.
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
     * Fills byzShadingTableData with black offsets from the minimum, sized to fit the low bits of
     * each entry. This must run before _CalcShadingWhite, which reads byBTblBitNum and ORs the
     * white bits onto these entries.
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
        // Spreads under 256 keep full resolution and record in byBTblBitNum how many top bits of
        // the byte black leaves free (3 for under 32, so 5 bits remain). Larger spreads are
        // shifted instead so the offset stays under 256. For a spread of 300 the shift is 1, so
        // the largest offset is 150.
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
                    wPixel = wPixel - maxminLevel.Min >> nBlackTableBitShift;
                }
                shading_table_buffer.SetPixelVal(0, x, color, wPixel);
            }
        }
    }

    /**
     * Overwrites _white_ave in place with white minus black, clamped at 0, so the caller's white
     * buffer no longer holds raw levels afterwards.
     */
    private void _CalcShadingWhite(ImageLineBuffer _white_ave, ImageLineBuffer _black_ave, ScanCtlSharDef.ST_SCOPE _area, ST_SHADINGPARAMETER _pstShadingParameter) throws CloneNotSupportedException {
        ComFnc.ST_MAXMIN maxminLevel = new ComFnc.ST_MAXMIN();
        int byTBC = _pstShadingParameter.stBlackBaseParameter.byBTblBitNum();
        for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
            for (int x = _area.nStart; x <= _area.nEnd; x++) {
                int wPixelW = _white_ave.GetPixelVal(0, x, color);
                int wPixelB = _black_ave.GetPixelVal(0, x, color);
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
        // White gets byTBC + 8 bits above the black bits. For byTBC 3, black holds 5 bits, and a
        // white offset under 2048 needs no shift and is stored from bit 5 upward, filling 16 bits.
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
                // wS starts from the black entry already in the table, and the OR keeps it. Pixels
                // at or below the white minimum keep only their black bits.
                int wS = shading_table_buffer.GetPixelVal(0, x, color);
                if (wPixel > maxminLevel.Min) {
                    int w = wPixel - maxminLevel.Min >> nWhiteTableBitShift << wBit;
                    wS |= w;
                }
                shading_table_buffer.SetPixelVal(0, x, color, wS);
            }
        }
    }

    /**
     * Black and white parameters are each sent with the same packed table and dwSize, after a
     * one-line shading window. Order is window, status, black, status, white. The first failure
     * stops the sequence and returns DRVRETSTS_ERROR.
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL _SendShadingData(ST_SHADINGPARAMETER _pstShadingParameter) {
        _m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeShading);
        _m_SetWindowDataForS1100.SetWidth(8912);
        _m_SetWindowDataForS1100.SetHeight(1);
        _m_SetWindowDataForS1100.SetDmaLineCount(1);
        return (_cmd_SetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ((_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ((_cmd_SetBlackSheadingData(_pstShadingParameter.stBlackBaseParameter.Data, _pstShadingParameter.stBlackBaseParameter.Data.length, _pstShadingParameter.byzShadingTableData, _pstShadingParameter.dwSize) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ((_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ((_cmd_SetWhiteSheadingData(_pstShadingParameter.stWhiteBaseParameter.Data, _pstShadingParameter.stWhiteBaseParameter.Data.length, _pstShadingParameter.byzShadingTableData, _pstShadingParameter.dwSize) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK))));
    }

    /**
     * Finds one minimum and maximum across all colours for x from nStart up to but not including
     * nEnd. If that range is empty, the seed values are returned unchanged.
     */
    void _CheckMaxMinValue(ImageLineBuffer _data, ScanCtlSharDef.ST_SCOPE _area, ComFnc.ST_MAXMIN _pstMaxMin) {
        ComFnc.ST_MAXMIN maxminLevel = new ComFnc.ST_MAXMIN(0, 65535);
        for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
            for (int x = _area.nStart; x < _area.nEnd; x++) {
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
     * Runs only when EEPROM byte 99 equals 1. The threshold rate is the two bytes at offset 109.
     * Any exception, including a null _m_byPRNU, is logged and leaves _white_buffer unchanged.
     */
    private void _doCrrctDustShdData(ScanCtlSharDef.ST_SCOPE _area, ImageLineBuffer _black_buffer, ImageLineBuffer _white_buffer, int _color_width, int _resx) {
        if (this._m_EepromData[99] != 1) {
            ComFnc.DLog(5, "_doCrrctDustShdData: not process");
        } else {

            try {
                ByteBuffer _srcb = ByteBuffer.allocateDirect(_black_buffer.m_LineBuffer.length);
                ByteBuffer _srcw = ByteBuffer.allocateDirect(_white_buffer.m_LineBuffer.length);
                ByteBuffer _dst = ByteBuffer.allocateDirect(_white_buffer.m_LineBuffer.length);
                ByteBuffer _prun = ByteBuffer.allocateDirect(this._m_byPRNU.length);
                _srcb.put(_black_buffer.m_LineBuffer);
                _srcw.put(_white_buffer.m_LineBuffer);
                _prun.put(this._m_byPRNU);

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
                        _prun,      // _pbyPrnu_data
                        this._m_byPRNU.length);

                // The white buffer is replaced only when CrrctDustShdData returns 0.
                if (ret != 0) {
                    ComFnc.ELog(0, "CrrctDustShdData error");
                } else {
                    byte buffer3[] = new byte[_white_buffer.m_LineBuffer.length];
                    _dst.get(buffer3);
                    System.arraycopy(buffer3, 0, _white_buffer.m_LineBuffer, 0, buffer3.length);
                }

            } catch (Exception e) {
                ComFnc.ELog(0, "CrrctDustShdData: " + e.toString());
            }
        }
    }

    /**
     * Builds 256 LUT entries, each stored as value << 8 in two bytes at i * 2, which fills exactly
     * the 512-byte _m_LutData.
     */
    public void _makeLutTable(int _gannma, int _brightness, int _cont, int _shadow, int _highlight) {

        // Scale brightness and contrast from 0-255 to 0-100
        int dwWorkBright = _brightness * 100 / 255;
        // For example, brightness 128 becomes 128 * 100 / 255 = 50, because integer division
        // truncates.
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

}
