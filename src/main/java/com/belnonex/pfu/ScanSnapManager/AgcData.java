/*
 * Keeps the working state for gain/offset calibration. It holds four 28-byte buffers, three
 * shading line buffers, two optional byte arrays and timing values. The gain and offset accessors
 * pass m_Data, or m_sfAgcData for GetSfGain, to ST_S1100AGCDATA to read or write those values.
 * Escape, Restore and Show have empty bodies.
 */
package com.belnonex.pfu.ScanSnapManager;

public class AgcData {

	public byte[] m_Data=new byte[28];
	public byte[] m_sfAgcData=new byte[28];
	public boolean m_bFactoryDataEnable=false;
	byte m_AgcThermistor=0;
	public ImageLineBuffer m_pShadingPaperWhite;
	public ImageLineBuffer m_pShadingBlack;
	public ImageLineBuffer m_pShadingWhite;
	public long m_nAGCNextCalcTime=0;
	public long m_nChgThermistorTime=0;

	/**
	 * The gain range 0..63 fits in six bits, and the offset range -128..127 is the signed byte
	 * range; SetGain and SetOffset pass values through without checking them.
	 */
	public static final int S1100_GAIN_MIN_VAL=0;
	public static final int S1100_GAIN_MAX_VAL=63;
	public static final int S1100_OFFSE_MIN_VAL=-128;
	public static final int S1100_OFFSE_MAX_VAL=127;
	
	public byte[] m_Data_tmp=new byte[28];
	public byte[] m_Data_Last=new byte[28];
	public byte[] m_pWpa=null;
	public byte[] m_pBa=null;
	
	public int GetSfGain()
	{
		return ST_S1100AGCDATA.getGain(m_sfAgcData);
	}

	public int GetGain()
	{
		return ST_S1100AGCDATA.getGain(m_Data);
	}
	public int GetOffset()
	{
		return ST_S1100AGCDATA.getOffset(m_Data);
	}
	public void SetGain(int _val)
	{
		ST_S1100AGCDATA.setGain(m_Data, _val);
	}
	public void SetOffset(int _val)
	{
		ST_S1100AGCDATA.setOffset(m_Data, _val);
	}
	public void Escape(){
	}
	public void Restore(){
	}
	public void Show(){
	}

}
