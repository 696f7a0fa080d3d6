/*
 * Holds the image geometry shared by the scan info classes: resolution, width, line count, bytes
 * per line and per pixel, and front and back scan line counts. Cloneable lets ScanInfo.clone make
 * a shallow, field-by-field copy.
 */
package com.belnonex.pfu.ScanSnapManager;

public class ScanningBaseParameter implements Cloneable {

	ScanCtlSharDef.ENUM_READ_RESOLUTION	m_Resolution;
	int	m_Width;
	int	m_Line;
	int	m_LineByteSize;
	int	m_BytePerPixel;

	int	m_ScanLine_F;
	int	m_ScanLine_B;

	void CopyBaseToDerivationClass(ScanningBaseParameter _base) {
		m_Resolution	= _base.m_Resolution;
		m_Width			= _base.m_Width;
		m_Line			= _base.m_Line;
		m_LineByteSize	= _base.m_LineByteSize;
		m_BytePerPixel	= _base.m_BytePerPixel;
		m_ScanLine_F		= _base.m_ScanLine_F;
		m_ScanLine_B		= _base.m_ScanLine_B;
	    }

	/**
	 * Rounds width times bytes per pixel up to a multiple of _boundary, e.g. 2549*3 = 7647 with
	 * boundary 4 gives 7648. _boundary must be positive, since 0 throws ArithmeticException.
	 */
	void LineByteSize(int _boundary){
		int ret = m_Width * m_BytePerPixel;
		ret = ((ret + (_boundary-1))/_boundary)*_boundary;
		m_LineByteSize = ret;
	}

	void Info() {
		ComFnc.DLog(5, "m_Resolution   : " + m_Resolution.toString());
		ComFnc.DLog(5, "m_Width        : " + m_Width);
		ComFnc.DLog(5, "m_Line         : " + m_Line);
		ComFnc.DLog(5, "m_LineByteSize : " + m_LineByteSize);
		ComFnc.DLog(5, "m_BytePerPixel : " + m_BytePerPixel);
		ComFnc.DLog(5, "m_ScanLine     : " + m_ScanLine_F);
	}
}
