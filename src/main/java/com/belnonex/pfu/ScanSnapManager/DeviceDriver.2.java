package com.belnonex.pfu.ScanSnapManager;

import com.belnonex.pfu.ScanSnapManager.ScanCtlSharDef.ENUM_READ_RESOLUTION;
import com.belnonex.pfu.ScanSnapManager.ScanCtlSharDef.ENUM_RET_STS_VAL;
import com.belnonex.pfu.ScanSnapManager.ScanCtlSharDef.ST_SCOPE;

public class DeviceDriver extends UsbDeviceBase
{
    /**
     * Line count of the white (SCAVE) buffer used when shading is rebuilt from stored data.
     */
    private static final int MAX_SHADING_LINE = 80;
    /**
     * Line count of the black buffer used when shading is rebuilt from stored data.
     */
    private static final int MAX_AGC_LINE = 16;

	private static final byte[] AGC_DATA_TABLE;

    private boolean _m_AdfCoverOpen;
    private boolean _m_HopperEmpty;
    private boolean _m_PickWt;
    private boolean _m_RequestAGC;
    private boolean _m_ScanSw;
    /**
     * A caller can set this to make CheckPaperInEvent report 2 as if the scan switch had been
     * pushed.
     */
    public boolean imageClickEndScanning = false;

    enum ENUM_SFRADMODE
    {
        SFRD_AGC,
        SFRD_BLACK,
        SFRD_WHITE,
        SFRD_PWHITE
    }

    public SyncImageProcessThread m_SyncImageProcessThread = new SyncImageProcessThread();

    /**
     * Stored in _m_ErrorStatus when calibration and every fallback end NG.
     */
    private static final int WHITE_COMPLETE_FLAG = 642;

    private AgcData _m_AgcDataForS1100 = new AgcData();
    private ScanInfo _m_ScanInfoForS1100 = new ScanInfo();
    private SetWindowData _m_SetWindowDataForS1100 = new SetWindowData();
    private ST_SHADINGPARAMETER _m_ShadingParameter = new ST_SHADINGPARAMETER();
    private byte[] _m_EepromData = new byte[256];
    private byte[] _m_ThermistorStatusData = new byte[2];
    private int _m_ErrorStatus = 0;

    private boolean InitAGCAndShading(boolean _isPost) throws CloneNotSupportedException
    {
		boolean lRet = false;
		ENUM_RET_STS_VAL dwRet;

        //Get thermistor value
        dwRet = _cmd_GetThermistorStatus();
        // If the thermistor read fails, lRet is still false even when the status read succeeds, so
        // this method always returns false on that path.
        if (dwRet != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Failed to get Thermistor");
            //Get status
            dwRet = _cmd_GetStatus();
            if (dwRet != ENUM_RET_STS_VAL.DRVRETSTS_OK)
            {
                ComFnc.ELog(0, "Failed to get status");
                return false;       // 戻り値を関数冒頭でfalseで初期化しているのでfalseで終了。
            }
        }
        else
        {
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
                if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
                {
                    ComFnc.ELog(0, "Failed to read AGC data");
                    return false;
                }

                //Line buffers for BLACK, WHITE SCAVE and WHITE PAPER (one average line each)
                ScanInfo shading_info = (ScanInfo) _m_ScanInfoForS1100.clone();
                // Each buffer holds one averaged line at 6 bytes per pixel in AGC mode. The
                // buffers are created fresh on every factory load.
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
            // With these cleared, _setLastToDefault returns NG until they are populated again.
            _m_AgcDataForS1100.m_pWpa = null;
            
            //Set INIT_AGC setting data
            _m_ScanInfoForS1100.SetAgcShading();

            //Call DoAgcAndShading();
            ENUM_RET_STS_VAL chkdwret = DoAGCAndShading();
            // Only NG falls back to the factory data. ERROR is reported as a failure directly.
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

            // The next periodic recalculation is due 300 * 1000 ms = 5 minutes from now.
            _m_AgcDataForS1100.m_nAGCNextCalcTime = System.currentTimeMillis() + 300 * 1000;
            _m_AgcDataForS1100.m_nChgThermistorTime = 0;
            // This thermistor value is the baseline that UpdateAGCAndShading compares against.
            _m_AgcDataForS1100.m_AgcThermistor = _m_ThermistorStatusData[0];

            lRet = true;
        }

		return lRet;
	}
    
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
            // An open cover skips calibration without counting as a failure.
            if (_m_AdfCoverOpen)
            {
                ComFnc.DLog(4, "Cannot do AGC&Shading: Cover Open");
                return true;
            }
        }

        //Check thermistor for AGC
        dwRet = _cmd_GetThermistorStatus();
        // A failed read is only logged. The comparison below then uses whatever
        // _m_ThermistorStatusData still holds.
        if (dwRet != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(3, "Failed to get Thermistor");
        }

        ComFnc.DLog(3, String.format("UPDATE_AGC&SHD THM: [%02XH => %02XH]", _m_AgcDataForS1100.m_AgcThermistor, _m_ThermistorStatusData[0]));

        ENUM_RET_STS_VAL chkdwret;

        long lTime = System.currentTimeMillis();

        // Recalibration is skipped only while all four hold: the thermistor matches the value
        // saved at the last calibration, no change window is pending (or it has not yet expired),
        // the 300 s recalculation time has not passed, and no AGC request is set.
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
            
            // The last good data is reused only if the thermistor has not changed. Otherwise
            // chkdwret stays NG and only the factory fallback below can apply.
            if (_m_ThermistorStatusData[0] == _m_AgcDataForS1100.m_AgcThermistor)
            {
                chkdwret = _setLastToDefault();
            }

            // The factory data is tried only when the current thermistor value equals
            // _m_EepromData[9]. If neither condition holds, the NG result stands.
            if ((chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_NG) && (_m_ThermistorStatusData[0] == _m_EepromData[9]))
            {
                chkdwret = _setSfToDefault();
            }
        }

        // The NG case has no break, so it sets _m_ErrorStatus and then falls into default, logs
        // and returns false. Only DRVRETSTS_OK reaches the success branch, even though it is
        // listed last.
        switch (chkdwret)
        {
            case DRVRETSTS_NG:
                _m_ErrorStatus = WHITE_COMPLETE_FLAG;
                ComFnc.DLog(3, "AGC&SHD ALL NG");
            default:
                ComFnc.ELog(0, "Failed to do AGC and Shading");
                return false;
            case DRVRETSTS_OK:
                _m_AgcDataForS1100.m_nAGCNextCalcTime = lTime + 300 * 1000;
                if (_m_AgcDataForS1100.m_AgcThermistor != _m_ThermistorStatusData[0])
                {
                    _m_AgcDataForS1100.m_AgcThermistor = _m_ThermistorStatusData[0];
                    // A thermistor change opens a 5 * 60 * 1000 = 300000 ms window. Once it
                    // expires, the skip test above forces another calibration.
                    _m_AgcDataForS1100.m_nChgThermistorTime = lTime + 5 * 60 * 1000;
                }
                else
                {
                    // Clears the change window once it has expired, so it does not keep forcing
                    // recalibration.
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
            // Calibration needs an empty hopper and a closed cover. Anything else is NG, which
            // lets callers fall back to stored data.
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
        if (chkdwret != ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            ComFnc.ELog(0, "Fail set Agc Mode : OFF");
            return ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }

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

        // Only a fully successful run replaces m_Data_Last. A failed run clears m_pBa and m_pWpa,
        // so _setLastToDefault then returns NG.
        if (chkdwret == ENUM_RET_STS_VAL.DRVRETSTS_OK)
        {
            // 成功時は、演算結果が入っている AgcDataForS1100.Data_tmp を Last に退避させる。
            System.arraycopy(_m_AgcDataForS1100.m_Data_tmp, 0, _m_AgcDataForS1100.m_Data_Last, 0, _m_AgcDataForS1100.m_Data_tmp.length);
        }
        else
        {
			_m_AgcDataForS1100.m_pBa = null;
			_m_AgcDataForS1100.m_pWpa = null;
        }

        return chkdwret;
    }

	ENUM_RET_STS_VAL _setLastToDefault() throws CloneNotSupportedException
	{
		ENUM_RET_STS_VAL dwret;
	
		// Both averaged lines must exist. They are cleared whenever a calibration fails or
		// initialisation starts.
		if((_m_AgcDataForS1100.m_pBa != null) && (_m_AgcDataForS1100.m_pWpa != null))
		{
			ComFnc.DLog(5, "Last Agc data set");
			ST_SCOPE st_area = new ST_SCOPE();
			st_area.nStart = 0;
			// The range is inclusive: 0..5183 covers 5184 pixels at Res600, and 0..2591 covers
			// 2592 pixels at any other resolution.
			st_area.nEnd = (_m_ScanInfoForS1100.m_Resolution == ENUM_READ_RESOLUTION.Res600 ? 5183 : 2591);
			
			//Restore the last AGC data
			System.arraycopy(_m_AgcDataForS1100.m_Data_Last, 0, _m_AgcDataForS1100.m_Data, 0, _m_AgcDataForS1100.m_sfAgcData.length);
	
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
		
			//SCAVE
			black_ave_info.m_Line = MAX_SHADING_LINE; //for reading SCAVE
	        ImageLineBuffer h_WhiteBuff = new ImageLineBuffer();
			h_WhiteBuff.SetParameter(black_ave_info, null);
		
			black_ave_info.m_Line = 1;// Average
	    	ImageLineBuffer h_pBlackScave = new ImageLineBuffer();
	    	h_pBlackScave.SetParameter(black_ave_info, null);

			ImageLineBuffer h_pWhiteScave = new ImageLineBuffer();
			h_pWhiteScave.SetParameter(black_ave_info, null);

			//Populate average data for compute shading
			System.arraycopy( _m_AgcDataForS1100.m_pBa, 0, h_pBlackScave.m_LineBuffer, 0, h_pBlackScave.m_LineBuffer.length);
			System.arraycopy( _m_AgcDataForS1100.m_pWpa, 0, h_pWhiteScave.m_LineBuffer, 0, h_pWhiteScave.m_LineBuffer.length);

			//Compute BLACK shading                      
			_CalcShadingBlack(h_pBlackScave, st_area, _m_ShadingParameter);
			
			//Compute WHITE shading (exclude black offset area)
			_CalcShadingWhite(h_pWhiteScave, h_pBlackScave, st_area,_m_ShadingParameter);
		
	       //Send shading data
	    	_m_ShadingParameter.dwSize = 0x45A0;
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

	ENUM_RET_STS_VAL _setSfToDefault() throws CloneNotSupportedException 
	{
		ENUM_RET_STS_VAL dwret;
	
		ComFnc.DLog(5, "Default Agc data set");
	
		ST_SCOPE st_area = new ST_SCOPE();
		st_area.nStart = 0;
		st_area.nEnd = (_m_ScanInfoForS1100.m_Resolution == ENUM_READ_RESOLUTION.Res600 ? 5183 : 2591);
		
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
     * Returns true only when paper is in and the scan switch is set. The 5000 is passed as the
     * wait for the ADF status. Statuses other than OK and ERROR return false without throwing.
     */
    public boolean CheckScanStartEvent() throws Exception
    {
        boolean ret = false;

        ENUM_RET_STS_VAL chkdwret = _cmd_GetAdfStatus(5000);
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
     * Returns 0 for nothing, 1 for paper in, 2 for scan switch or imageClickEndScanning. A 2
     * overrides a 1 and can be returned without paper.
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
     * Polls every 100 ms until m_ThreadRunning is false. The flag is read under the same object
     * lock the processing thread uses.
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

}
