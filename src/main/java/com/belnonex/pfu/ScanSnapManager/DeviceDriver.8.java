package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class DeviceDriver extends UsbDeviceBase
{
    
    // Native image-processing functions
    public native int DataSortToFile(int width, int height, int iBpp, int nLength, ByteBuffer inBuf);
    public native int FileOpen(String filename, int iBpp , int width, int height, int nRotate);
    public native int FileClose(int iFileNo);
    public native int ChangeMagnification(String src_filename, String result_filename, byte byMagnification);

    public native int CorrectionColorGap(String src_filename, String result_filename);
    public native int DeskewCrop(String src_filename, String result_filename, String comment, byte byPaperSize, byte byPaperLength, int nThreshold, int idNum);

    public native int CustomCrop(String src_filename, String result_filename, String comment, 
                                    byte cropPosition, byte cropMargin,
                                    byte lengthOffset, byte widthOffset, 
                                    byte byMagnification,
                                    byte byPaperSize, byte byPaperLength, byte byDiscriminationThreshold,
                                    int nUsrPageWidth, int nUsrPageLength
                                    );
    public native int CrrctDustShdData(int width,
                                        int length,
                                        ByteBuffer pCrrctShdData,
                                        int crrctShdDataBufLen,
                                        ByteBuffer pDustData,
                                        int dustDataBufLen,
                                        ByteBuffer nWorkbuf,
                                        int mask_x,
                                        int mask_y,
                                        int mask_w,
                                        int mask_h,
                                        int dpi,
                                        ByteBuffer outBuff, 
                                        int outBuffLen
                                        );
                                    
    public native int DataSort(int width, int height, int iBpp, int nLength, ByteBuffer inBuf, ByteBuffer outBuf);
    public native int CalcAve(int width, int height, int iBpp, int nLength, int Inverse, ByteBuffer inBuf, int nIgnore1, ByteBuffer outBuf, int nIgnore2);
    
    
    public SyncImageProcessThread m_SyncImageProcessThread = new SyncImageProcessThread();
    public SyncScanLoopThread m_SyncScanLoopThread = new SyncScanLoopThread();
    /**
     * Empty strings by default. An empty m_bmpPath is treated as nothing to process.
     */
    class ImageProcessInfo
    {
        String m_bmpPath = "";
        String m_outPath = "";
        String m_paperSize = "";
    }
    
    
    private Context _m_OwnerContext = null;
    private boolean _m_AdfCoverOpen;
    private boolean _m_ScanSw;
    /**
     * Filled elsewhere. This class reads bytes 2, 3, 9, 10, 12, 53 and 56, so it must hold at
     * least 57 bytes.
     */
    private byte[] _m_EepromData = new byte[256];
    private byte[] _m_ThermistorStatusData = new byte[2];
    private ArrayList<String> _m_outputImageList = new ArrayList<String>();
    private int _m_ErrorStatus = 0;
    
    enum ENUM_IF_PAPERFEEDMODE {
        PAPERFEED_EJECT,
        PAPERFEED_FEED,
    };
    enum ENUM_AGCADJUSTMODE {
        boffsetUP,
        boffsetUP_Min,
        boffsetUP_Max,
        boffsetDOWN,
    }
    enum ENUM_SFRADMODE {
        SFRD_AGC,
        SFRD_BLACK,
        SFRD_WHITE,
        SFRD_PWHITE,
    }
    
    class InterfaceParameter
    {
        byte Command;
        byte[] Data;
        byte[] Response;                    // レスポンス
        int ResponseLength = 0;             // レスポンス
        int DataLength = -1;                // データレングス
        int DataOffset = 0;                 // データオフセット
        boolean AckEnable = false;
    };
    
    
    class ST_BLACK_SHADINGPARAMETER_DATA
    {
        /**
         * Fixed 14-byte layout: six 2-byte fields at offsets 0, 2, 4, 6, 8 and 10, then single
         * bytes at 12 and 13.
         */
        byte[] Data = new byte[14];
        public void info()
        {
            ComFnc.DLog(5, ComFnc.DumpHexStr(Data, 0, 14));
        }
        
        public void wF_BBase(int _val) {ComFnc.IntToLByteArray(_val, Data, 0, 2);}
        public void wF_BBaseReserve(int _val) {ComFnc.IntToLByteArray(_val, Data, 2, 2);}
        public void wD_BBase(int _val) {ComFnc.IntToLByteArray(_val, Data, 4, 2);}
        public void wB_BBaseReserve(int _val) {ComFnc.IntToLByteArray(_val, Data, 6, 2);}
        public void wB_BBase(int _val) {ComFnc.IntToLByteArray(_val, Data, 8, 2);}
        public void wD_BBaseReserve(int _val) {ComFnc.IntToLByteArray(_val, Data, 10, 2);}
        /**
         * Masking with 0xff returns 0..255 instead of a negative value for bytes above 0x7f.
         */
        public int byBTblBitNum()       {int ret = Data[12] & 0xff; return ret;}
        /**
         * Only the low 8 bits of _val are stored.
         */
        public void byBTblBitNum(int _val) {Data[12] = (byte)_val;}
        public int byBTblBitShift()     {int ret = Data[13] & 0xff; return ret;}
        public void byBTblBitShift(int _val) {Data[13] = (byte)_val;}
    };
    
    
    class ST_WHITE_SHADINGPARAMETER_DATA
    {
        /**
         * Fixed 7-byte layout: three 2-byte fields at offsets 0, 2 and 4, then one byte at 6.
         */
        byte[] Data = new byte[7];
        public void info()
        {
            ComFnc.DLog(5, ComFnc.DumpHexStr(Data, 0, 7));
        }
        
        public void wF_WBase(int _val)      {ComFnc.IntToLByteArray(_val, Data, 0, 2);}
        public void wB_WBase(int _val)      {ComFnc.IntToLByteArray(_val, Data, 2, 2);}
        public void wD_WBase(int _val)      {ComFnc.IntToLByteArray(_val, Data, 4, 2);}
        public int byWTblBitShift()       {int ret = Data[6] & 0xff; return ret;}
        public void byWTblBitShift(int _val) {Data[6] = (byte)_val;}
    };
    
    
    class ST_SHADINGPARAMETER
    {
        int dwSize;
        boolean bEnable;
        ST_BLACK_SHADINGPARAMETER_DATA stBlackBaseParameter = new ST_BLACK_SHADINGPARAMETER_DATA();
        ST_WHITE_SHADINGPARAMETER_DATA stWhiteBaseParameter = new ST_WHITE_SHADINGPARAMETER_DATA();
        /**
         * 0x00020000 is 131072 bytes.
         */
        byte[] byzShadingTableData = new byte[0x00020000];
        
        public void info()
        {
            stBlackBaseParameter.info();
            stWhiteBaseParameter.info();
        }
    }
    
    
    /**
     * Shared monitor between the image-processing thread and its producers. All fields are read
     * and written under synchronized on this object.
     */
    class SyncImageProcessThread
    {
        public boolean m_LockFlag = false;
        public boolean m_Stop = false;
        public boolean m_ThreadStart = false;
        public boolean m_ThreadRunning = false;
        public ArrayList<ImageProcessInfo> m_WaitImageList = new ArrayList<ImageProcessInfo>();
        
        // Takes the whole wait list and leaves an empty one in its place
        public ArrayList<ImageProcessInfo> PopWaitImageList()
        {
            synchronized(this)
            {
                // The field is swapped under the lock. The caller gets the old list detached, and
                // later additions go to the fresh list.
                ArrayList<ImageProcessInfo> arrStr = m_WaitImageList;
                m_WaitImageList = new ArrayList<ImageProcessInfo>();
                return arrStr;
            }
        }
    }
    
    
    /**
     * Shared state for ScanLoopThread. Fields are read under synchronized on this object.
     */
    class SyncScanLoopThread
    {
        public boolean m_Stop = false;
        public boolean m_ThreadStart = false;
        public int m_DriverStatus = 800;
        public int m_DriverStatusEsc = 800;
        public int m_DriverErrorCode = 0;
        public int m_ActivityEvent = 800;
    }
    
    
    /**
     * Runs until m_Stop is set or the device disappears. Each outer pass opens the device,
     * initialises it, then polls for scan events every 300 ms.
     */
    private class ScanLoopThread extends Thread
    {
        @Override
        public void run()
        {
            ComFnc.DLog(4, "* Scan loop task start");

            int iDriverStatus;
            // Starts true so the first scan start event is acted on.
            boolean bDriverErrorBackup = true;
            
            synchronized(m_SyncScanLoopThread)
            {
                m_SyncScanLoopThread.m_ThreadStart = true;
            }
            while(true)
            {
                try
                {
                    synchronized(m_SyncScanLoopThread)
                    {
                        if(m_SyncScanLoopThread.m_Stop)
                        {
                            ComFnc.DLog(4, "ScanLoopThread exit stop event");
                            break;
                        }
                    }
                    
                    // Stop the service once the device is gone
                    if(searchDevice() == false)
                    {
                        // Requires _m_OwnerContext to be set before this thread runs.
                        Intent intent = new Intent(_m_OwnerContext, DriverService.class);
                        _m_OwnerContext.stopService(intent);
                        break;
                    }
                    
                    // Getting current driver status
                    synchronized(m_SyncScanLoopThread){iDriverStatus = m_SyncScanLoopThread.m_DriverStatus;}
                    
                    // With status 902 the device is released and polled every 500 ms without being
                    // opened.
                    if (902 == iDriverStatus)
                    {
                        Release();
                        Thread.sleep(500);
                        continue;
                    }
                    
                    // Retry opening the device for up to 3 seconds while it stays attached
                    long lTime = System.currentTimeMillis();  
                    int nStep = 0;
                    while(true)
                    {
                        if (Open() == false)
                        {
                            nStep = 1;
                            ComFnc.ELog(0,"Failed to open driver");
                        }
                        else if (_cmd_TestTransfer(3000) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                        {
                            nStep = 2;
                            ComFnc.ELog(0,"Failed to get status");
                        }
                        else
                        {
                            nStep = 3;
                            break;
                        }   // end if
                        
                        Release();
                        
                        if (searchDevice() == true)
                        {
                            Release();
                            Thread.sleep(500);

                            if (searchDevice() == true)
                            {
                                // lTime is taken once before this loop, so retries stop 3000 ms
                                // after the first attempt. nStep then keeps the last failure (1 or
                                // 2). If the device is gone at either check, nStep becomes 0.
                                if ((System.currentTimeMillis() - lTime) < 3000)
                                {
                                    continue;
                                }
                                break;
                            }
                        }
                        
                        // Device detached
                        nStep = 0;
                        break;
                        
                    } // end while(true)
                    
                    ComFnc.DLog(3, "STEP = "+nStep);
                    // nStep 3 matches no case and falls through to scanner initialisation. Case 0
                    // returns to the top, where a missing device stops the service.
                    switch (nStep)
                    {
                        case 0:
                            continue;
                            
                        case 1:
                            // Only an Open failure records error 273. Case 1 then falls into the
                            // shared case 2 handling.
                            _m_ErrorStatus = 273;
                            // fall through
                        case 2:
                            // Driver error
                            SetStatusAndShow(900);
                            Release();
                            continue;
                    }

                    try
                    {
                        if (InitScanner() == false)
                        {
                            ComFnc.ELog(0, "Init scanner fail!");
                            SetStatusAndShow(900);
                            // Wait until the error status is cleared or the thread is stopped
                            while (true)
                            {
                                synchronized(m_SyncScanLoopThread)
                                {
                                    if (m_SyncScanLoopThread.m_Stop)
                                    {
                                        ComFnc.DLog(4, "ScanLoopThread exit!");
                                        break;
                                    }
                                    // Scanning waits here until the status leaves 900/901 or a
                                    // stop is requested. Then the device is released and the open
                                    // sequence starts over.
                                    if (900 != m_SyncScanLoopThread.m_DriverStatus
                                            && 901 != m_SyncScanLoopThread.m_DriverStatus)
                                    {
                                        break;
                                    }
                                }
                                Thread.sleep(300);
                            }
                            Release();
                            continue;
                        }
                        SetStatusAndShow(20);
                        ComFnc.DLog(4, "Scan start event loop");
                        
                        while (true)
                        {
                            synchronized(m_SyncScanLoopThread)
                            {
                                if (m_SyncScanLoopThread.m_Stop)
                                {
                                    ComFnc.DLog(4, "ScanLoopThread exit!");
                                    break;
                                }
                                iDriverStatus = m_SyncScanLoopThread.m_DriverStatus;
                            }
                            
                            if (iDriverStatus != 900 && iDriverStatus != 901)
                            {
                                // CheckScanStartEvent is evaluated first, so it runs on every poll
                                // even when the status or bDriverErrorBackup blocks the scan.
                                // While the flag is false, a start event drops to the last branch,
                                // which sets it back to true. A scan can only start on the next
                                // poll.
                                if(CheckScanStartEvent() && iDriverStatus != 902 && bDriverErrorBackup)
                                {
                                    // DeskewCropThread appends finished paths to this list, so it
                                    // is emptied before each scan sequence.
                                    _m_outputImageList.clear();
                                    
                                    // Scanning
                                    ScanCtlSharDef.ENUM_RET_STS_VAL r = DoScanningSequence();
                                    if(r != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                                    {
                                        ComFnc.ELog(0,"Scan sequence error");
                                        SetStatusAndShow(900);
                                    }
                                    
                                    ComFnc.DLog(4, "Scan sequence end");
                                    bDriverErrorBackup = true;
                                }
                                else if (_m_ScanSw && _m_AdfCoverOpen && bDriverErrorBackup)
                                {
                                    // Scan button pressed while the ADF cover is open
                                    _m_ErrorStatus = 68;
                                    SetStatusAndShow(900);
                                    // Clearing the flag raises the cover-open error once, not on
                                    // every 300 ms poll. It comes back to true only after a poll
                                    // where neither the scan nor this branch applies.
                                    bDriverErrorBackup = false;
                                }
                                else
                                {
                                    bDriverErrorBackup = true;
                                }
                            }
                            else
                            {
                                // While status is 900 or 901, the flag is held false, so the first
                                // poll after the status changes cannot start a scan.
                                bDriverErrorBackup = false;
                            }
                            Thread.sleep(300);
                        }
                    }
                    catch(Exception e)
                    {
                        ComFnc.ELog(0, "ScanLoop error : " + e.getMessage());
                    }
                    
                    // Release
                    Release();
                    continue;
                }
                catch(Exception e)
                {
                    ComFnc.ELog(0, "ScanLoop thread error : " + e.getMessage());
                }
            }
            
            // On exit the status goes back to 800, the same value m_DriverStatus starts with.
            Release();
            SetStatusAndShow(800);
            
            ComFnc.DLog(4, "* ScanLoop Thread exit");
        }
    }

    /**
     * Consumes m_WaitImageList one image at a time. On any failure it reports an error, removes
     * the cache files of the current and all queued images, and keeps running.
     */
    private class DeskewCropThread extends Thread
    {
        @Override
        public void run()
        {
            
            ImageProcessInfo ipi = null;
            
            ComFnc.DLog(4, "* DeskewCrop thread start");
            
            synchronized(m_SyncImageProcessThread)
            {
                m_SyncImageProcessThread.m_ThreadStart = true;
            }
            
            
            while(true)
            {
                String srcPath = "";
                synchronized(m_SyncImageProcessThread)
                {
                    if(m_SyncImageProcessThread.m_Stop)
                    {
                        ComFnc.DLog(4, "DeskewCrop Thread stop event");
                        break;
                    }
                    
                    // Wait until new images are queued
                    if(m_SyncImageProcessThread.m_WaitImageList.size() == 0)
                    {
                        try
                        {
                            ComFnc.DLog(4, "* DeskewCrop thread pause");
                            m_SyncImageProcessThread.m_ThreadRunning = false;
                            // The flag loop absorbs spurious wakeups. A producer must set
                            // m_LockFlag to true and notify while holding this monitor. Resetting
                            // it here means one signal releases exactly one pass.
                            while (m_SyncImageProcessThread.m_LockFlag == false)
                            {
                                m_SyncImageProcessThread.wait();
                            }
                            m_SyncImageProcessThread.m_LockFlag = false;
                            m_SyncImageProcessThread.m_ThreadRunning = true;
                            
                        }
                        catch(InterruptedException e)
                        {
                            ComFnc.ELog(0, e.getMessage());
                            // An interrupted wait reports 65533 and ends the thread without
                            // draining the queue.
                            reportErrorImageProcess(65533);
                            break;
                        }
                    }
                    
                    
                    ComFnc.DLog(4, "* DeskewCrop thread do");
                        
                    // Stop is checked again after waking, since the same wait can end for a stop
                    // request. If the list is still empty, srcPath stays "" and the loop goes back
                    // to waiting.
                    if(m_SyncImageProcessThread.m_Stop)
                    {
                        ComFnc.DLog(4, "DeskewCrop Thread stop event");
                        break;
                    }
                    else if(m_SyncImageProcessThread.m_WaitImageList.size() > 0)
                    {
                        ipi = m_SyncImageProcessThread.m_WaitImageList.remove(0);
                        srcPath = ipi.m_bmpPath;
                    }
                }
                
                try
                {
                    // An empty srcPath means nothing was dequeued this pass, so ipi is only used
                    // when it was just assigned.
                    if(srcPath.equals("") == false)
                    {
                        ComFnc.DLog(4, srcPath + " is Deskew Crop");
                        
                        if (PresetManagement.CHANGE_MAGNIFICATION)
                        {
                            String workfilename = PresetManagement.ImageWorkPath + ComFnc.CreateDateFileName("", "_cc", ".bmp");
                            ComFnc.DLog(4, "CorrectionColorGap start");
                            // The native calls signal success with 0. Any other value aborts this
                            // image through the catch below.
                            if (CorrectionColorGap(srcPath, workfilename) != 0)
                            {
                                throw new Exception("Fail CorrectionColorGap.");
                            }
                            // Intermediate files are deleted only when debuglevel is negative.
                            // Otherwise each stage's output stays in ImageWorkPath.
                            if (PresetManagement.debuglevel < 0)
                            {
                                File bmpfile = new File(srcPath);
                                if (bmpfile.exists())
                                {
                                    bmpfile.delete();
                                }
                            }
                            // Each stage reads the previous stage's output, so the order is colour
                            // gap, then magnification, then crop.
                            srcPath = workfilename;
                            ComFnc.DLog(4, "CorrectionColorGap end");
                            
                            workfilename = PresetManagement.ImageWorkPath + ComFnc.CreateDateFileName("", "_cm", ".bmp");
                            ComFnc.DLog(4, "Change Magnification start");
                            if (ChangeMagnification(srcPath, workfilename, _m_EepromData[10]) != 0)
                            {
                                throw new Exception("Fail change magnification.");
                            }
                            if (PresetManagement.debuglevel < 0)
                            {
                                File bmpfile = new File(srcPath);
                                if (bmpfile.exists())
                                {
                                    bmpfile.delete();
                                }
                            }
                            srcPath = workfilename;
                            ComFnc.DLog(4, "Change Magnification end");
                            
                        }
                        
                        ComFnc.DLog(4, "Create thumbnail file start");
                        int sideHeight = GetBitmapImageHeight(srcPath);
                        // Integer arithmetic gives 800 * 88 / 40 = 70400 / 40 = 1760, so images
                        // shorter than 1760 rows pass 2 as idNum and taller ones pass 4.
                        int drop = (sideHeight < 800 * 88 / 40) ? 2 : 4;
                        ComFnc.DLog(4, "Create thumbnail file end");
                        
                        String newpath = ipi.m_outPath;
                        int hoge;
                        ComFnc.DLog(4, "Deskew & Crop start");
                        String comment = "Acme " + _m_OwnerContext.getResources().getString(R.string.app_detail_name) + " " + _m_OwnerContext.getResources().getString(R.string.version) + " #S1100 $YM=";
                        // Paper size "b" takes CustomCrop with a fixed 2100 x 2970 user page. Any
                        // other value takes DeskewCrop.
                        if (ipi.m_paperSize.equals("b"))
                        {
                            hoge = CustomCrop(srcPath, newpath, comment, _m_EepromData[2], _m_EepromData[3], _m_EepromData[9], _m_EepromData[10], _m_EepromData[12], _m_EepromData[53], _m_EepromData[56], _m_ThermistorStatusData[0], 2100, 2970);
                        }
                        else
                        {
                            hoge = DeskewCrop(srcPath, newpath, comment, _m_ThermistorStatusData[0], _m_EepromData[10], 0, drop);
                        }
                        ComFnc.DLog(4, "Deskew & Crop end");
                        
                        if(hoge != 0)
                        {
                            reportErrorImageProcess(hoge);
                            throw new Exception("DeskewCrop error");
                        }
                        
                        
                        if (PresetManagement.debuglevel < 0)
                        {
                            File bmpfile = new File(srcPath);
                            if (bmpfile.exists())
                            {
                                bmpfile.delete();
                            }
                        }

                        ComFnc.DLog(4, "Regist Gallary :" + newpath);
                        ComFnc.EntryImageToGarally(_m_OwnerContext, newpath);
                        _m_outputImageList.add(newpath);
                    }
                } catch (Exception e)
                {
                    ComFnc.ELog(0, "* DeskewCrop Thread exception : " + e.getMessage());
                    // Keeps an earlier error code, such as the native return value reported before
                    // the throw. 65532 is reported only if none was recorded.
                    if(getErrorImageProcess() == 0)
                    {
                        reportErrorImageProcess(65532);
                    }
                    
                    // srcPath may already point at an intermediate work file rather than the
                    // queued bitmap.
                    PresetManagement.tryRemoveCacheFile(srcPath);
                    
                    // Drop the remaining queued images as well
                    ArrayList<ImageProcessInfo> ipiList = m_SyncImageProcessThread.PopWaitImageList();
                    for(int i=ipiList.size()-1;i>=0;--i)
                    {
                        PresetManagement.tryRemoveCacheFile(ipiList.get(i).m_bmpPath);
                    }
                    
                    continue;
                }
            }
            
            ComFnc.DLog(4, "* DeskewCrop Thread exit");
        }
    }

}
