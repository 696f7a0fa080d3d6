/*
 * Adds the scanner model, read type, power source, deskew/crop mode, a file name base and a page
 * counter to the base parameters. Its copy method copies model, read type and power type, then the
 * base fields. Info logs the base fields first and then those three, and throws
 * NullPointerException if any of them is null.
 */
package com.belnonex.pfu.ScanSnapManager;

public class ScanningBaseInfo extends ScanningBaseParameter {
	ScanCtlSharDef.ENUM_PRODUCT_ID		m_ScannerModel;
	ScanCtlSharDef.ENUM_READ_TYPE		m_ScanType;
	ScanCtlSharDef.ENUM_POWER_TYPE		m_PowerType;
	ScanCtlSharDef.ENUM_DESKEWCROP		m_DeskewCropMode;

	String	m_FilenameBase;
	int		m_PageCounter;

	void CopyBaseToDerivationClass(ScanningBaseInfo _base) {
		m_ScannerModel	= _base.m_ScannerModel;
		m_ScanType		= _base.m_ScanType;
		m_PowerType		= _base.m_PowerType;
		super.CopyBaseToDerivationClass(_base);
	}

	@Override
	void Info() {
		super.Info();
		ComFnc.DLog(5, "m_ScannerModel : " + m_ScannerModel.toString());
		ComFnc.DLog(5, "m_ScanType     : " + m_ScanType.toString());
		ComFnc.DLog(5, "m_PowerType    : " + m_PowerType.toString());
	}
}
