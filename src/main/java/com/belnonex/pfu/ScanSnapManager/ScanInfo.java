/*
 * Extends the scan parameter chain with per-resolution size tables and the current processing
 * mode. Once m_Resolution is set, SetAgcShading or SetScan loads width, line count, line byte size
 * and bytes per pixel from the tables. Both look up the index that ResorutionToInt returns.
 * CnvValToResolution scales a value by the chosen resolution.
 */
package com.belnonex.pfu.ScanSnapManager;

public class ScanInfo extends ScanningBaseInfo {
	int m_DmaLineNum;
	ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE	m_ImageMode;
	public int	m_ValidityImageHeight;
	/**
	 * Each table has one entry per resolution in Res150 to Res600 order; e.g. at Res300 the scan
	 * window is 3160 wide and 4652 lines high.
	 */
	public final static int m_cst_AgcWindowWidthTable[]	= {2960*1, 2800*1,  3160*1, 5360*1};
	public final static int m_cst_AgcLineDataSizeTable[]	= {17024, 16384, (2228*8), 31808};
	public final static int m_cst_WindowWidthTable[]		= {2960,    2800,  1580*2,  2680*2};
	public final static int m_cst_WindowHeightTable[]		= {2326,    3100,  2326*2,  4652*2};
	public final static int m_cst_LineDataSizeTable[]		= {4256,    6144,  (4456*2), (7952*2)};
	public final static int m_cst_ValidityWidthTable[]		= {2549,  2549,   2592,      5184};

	/**
	 * m_Resolution stays null here, so SetAgcShading, SetScan and GetValidityWidth throw
	 * NullPointerException until it is set. m_PowerType here is the inherited instance field, not
	 * the static one in ScanCtlSharDef.
	 */
	ScanInfo() {
		m_ScannerModel	= ScanCtlSharDef.ENUM_PRODUCT_ID.PID_SS1100;
		m_ScanType		= ScanCtlSharDef.ENUM_READ_TYPE.TYPE_ADF_F;
		m_PowerType		= ScanCtlSharDef.ENUM_POWER_TYPE.PWRTYPE_BUS;
		m_DeskewCropMode = ScanCtlSharDef.ENUM_DESKEWCROP.DESKEWCROP_ON;
	}

	public void SetAgcShading(){
		int res		= ScanCtlSharDef.ResorutionToInt(m_Resolution);
		m_Width		= m_cst_AgcWindowWidthTable[res];
		m_LineByteSize	= m_cst_AgcLineDataSizeTable[res];
		m_Line = 1;
		m_BytePerPixel = 6;
		m_ImageMode = ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc;
	}
	public void SetScan(){
		int res			= ScanCtlSharDef.ResorutionToInt(m_Resolution);
		m_Width			= m_cst_WindowWidthTable[res];
		m_Line			= m_cst_WindowHeightTable[res];
		m_LineByteSize	= m_cst_LineDataSizeTable[res];
		m_BytePerPixel	= 3;

		m_ImageMode		= ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeScan;
	}

	public int GetValidityWidth(){
		int res			= ScanCtlSharDef.ResorutionToInt(m_Resolution);
		return m_cst_ValidityWidthTable[res];
	}

	public void CopyBaseToDerivationClass(ScanInfo _base) {
		m_ImageMode = _base.m_ImageMode;
		m_DmaLineNum = _base.m_DmaLineNum;
		super.CopyBaseToDerivationClass(_base);
	}

	@Override
	public void Info() {
		ComFnc.DLog(5, "Info");
	}
	public void SetScannerModel(ScanCtlSharDef.ENUM_PRODUCT_ID _model) {
		m_ScannerModel = _model;
	}

	public int GetResolutionVal(){
		int ret = 300;
		switch(m_Resolution){
		case Res150:	ret = 150;	break;
		case Res200:	ret = 225;	break;
		case Res300:	ret = 300;	break;
		case Res600:	ret = 600;	break;
		default:							break;
		}
		return ret;
	}

	public int GetBackImageTailEdgeOffset(){
		int ofs	= 65;
		return CnvValToResolution(ofs);
	}
	/**
	 * Returns _value times the resolution over 254, using integer division. For example, 65 at
	 * Res300 gives 19500/254 = 76. Res200 scales by 225, as GetResolutionVal does, and a null
	 * resolution throws NullPointerException.
	 */
	public int CnvValToResolution(int _value){
		int ret= 0;
		switch(m_Resolution){
		case Res150:	ret = (_value * 150 )/254;	break;
		case Res200:	ret = (_value * 225 )/254;	break;
		case Res300:	ret = (_value * 300 )/254;	break;
		case Res600:	ret = (_value * 600 )/254;	break;
		default:								break;
		}
		return ret;
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
