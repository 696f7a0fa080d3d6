package com.belnonex.pfu.ScanSnapManager;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.nio.ByteBuffer;

public class DeviceDriver extends UsbDeviceBase {

    private int _m_nImageCounter;               //!<イメージカウンタ
    private int _m_nPageCounter;                //!<ページカウンタ
    public SyncImageProcessThread m_SyncImageProcessThread = new SyncImageProcessThread();
    public SyncScanLoopThread m_SyncScanLoopThread = new SyncScanLoopThread();
    private ScanInfo _m_ScanInfoForS1100 = new ScanInfo();
    private SetWindowData _m_SetWindowDataForS1100 =
            new SetWindowData();
    private byte[] _m_ThermistorStatusData = new byte[2];
    private byte[] _m_LutData = new byte[512];
    private int _m_MaxPageLine;
    private int _m_BackImageTailEdgeOffset;
    private int _m_ErrorStatus = 0;
    private final int[][] ID_TO_RESOLUTION_TABLE;

    private byte [] _m_ScanningStatus = new byte[10];
    public boolean imageClickEndScanning = false;
    private Context _m_OwnerContext;


    /**
     * FEED is set before each scan and EJECT after a failed one.
     */
    enum ENUM_IF_PAPERFEEDMODE {
        PAPERFEED_EJECT,
        PAPERFEED_FEED,
    }




    /**
     * Scan operation
     * @throws Exception
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL DoScanningSequence() throws Exception {
        boolean scanSequenceFail = false;
        imageClickEndScanning = false;

        _m_nImageCounter = 1;
        _m_nPageCounter = 0;
        _m_ErrorStatus = 0;
        // Clears any image-processing error left from an earlier job so that it does not stop this
        // one.
        clearErrorImageProcess();

        //Load Consts and designate save path
        PresetManagement.LoadPreset();
        PresetManagement.setFolderName();
        PresetManagement.isOrderSettingChanged = false;

        //---事前に作業パス存在チェック
        try {
            File wpFile = new File(PresetManagement.ImageWorkPath);
            File wpParentFile = wpFile.getParentFile();
            if(!wpParentFile.isDirectory()){
                if (wpParentFile.isFile() || !wpParentFile.mkdir()){
                ComFnc.ELog(0, "work directory does not exist");
                _m_ErrorStatus = 0xFFF2;
                return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
                }
            }
            if(!wpFile.isDirectory()){
                if (wpFile.isFile() || !wpFile.mkdir()){
                    ComFnc.ELog(0, "work directory does not exist");
                    _m_ErrorStatus = 0xFFF2;
                    return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
                }
            }
            if(wpFile.canWrite() == false){
                ComFnc.ELog(0, "work direcotry cannot be wirtten");
                _m_ErrorStatus = 0xFFF3;
                return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            }
        } catch (Throwable e) {
            ComFnc.ELog(0, "Workspace check exception");
            _m_ErrorStatus = 0xFFFE;
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }

        //---スキャン開始前に指定サイズをセットする
        _m_ScanInfoForS1100.SetScan();
        // Lines per transfer are derived from 524280 bytes, so m_DmaLineNum * m_LineByteSize stays
        // within the 524288-byte work buffer used in _Scanning. For example, 3000 bytes per line
        // gives 174 lines. A zero line size throws ArithmeticException, which is not caught here.
        _m_ScanInfoForS1100.m_DmaLineNum = 524280 / _m_ScanInfoForS1100.m_LineByteSize;
        //Send init commands to ADF
        if (_InitComand() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
            ComFnc.ELog(0, "Initial command fail");
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }

        //Send LUT data to ADF
        if (_cmd_SetLutData(_m_LutData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
            ComFnc.ELog(0, "Fail send LUT data");
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        }

        _m_ScanInfoForS1100.SetScan();

        //Check event and start scanning
        int page_counter_esc = -1;
        // Polls the sheet sensor every 100 ms. Status 2 ends the job, status 1 scans one page, and
        // any other value keeps waiting.
        while (true) {
            // Starting at -1 makes the wait message log on the first pass and then once after each
            // page.
            if (page_counter_esc != _m_nPageCounter) {
                ComFnc.DLog(5, "Scan Event Wait!");
                page_counter_esc = _m_nPageCounter;
            }

            //Get sheet sensor status
            int status = CheckPaperInEvent();
            if (status == 2) {
                // Shows the cancel status only when no page was scanned.
                if(_m_nPageCounter == 0) {
                    ComFnc.DLog(5, "Scan Seq cancel");
                    SetStatusAndShow(60);
                }
                break;
            } else if (status == 1) {
                scanSequenceFail = false;
                //---スキャニング
                SetStatusAndShow(30);

                if (_Scanning() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                    //---スキャンの失敗
                    ComFnc.ELog(0, "Scanning abnormal end -> break");
                    scanSequenceFail = true;
                    break;
                }
                //---ページカウンタをインクリメント
                _m_nPageCounter++;

                //---Check PDF save mode
                if ((!PresetManagement.CreatePDF) && (!PresetManagement.ContinualScan)) {
                    ComFnc.DLog(5, "Not continus mode -> break");
                    break;
                }
                SetStatusAndShow(40);
            }

            // Image processing runs on another thread, so its error is checked on every pass, even
            // when no paper arrived.
            int nErr = getErrorImageProcess();
            if (nErr != 0) {
                ComFnc.ELog(0, "Break scanning with Image process error");
                scanSequenceFail = true;
                _m_ErrorStatus = nErr;
                break;
            }

            Thread.sleep(100);
        }

        //---後処理(画像処理の待ち合わせ)
        if (!scanSequenceFail) {
            SetStatusAndShow(50);
            WaitDeskewCropSequence();
            int nErr = getErrorImageProcess();
            if (nErr != 0) {
                ComFnc.ELog(0, "Stop Scanning with Image process error");
                scanSequenceFail = true;
                _m_ErrorStatus = nErr;
            }
        }

        //---正常終了ならギャラリーを表示する
        if (!scanSequenceFail) {
            SetStatusAndShow(60);
			 if(_m_nPageCounter > 0) {
                PowerManager powerManager = (PowerManager) _m_OwnerContext.getSystemService(Context.POWER_SERVICE);
                // Opens the gallery only when at least one page was scanned, the viewer option is
                // on and the screen is on.
                if(PresetManagement.ViewerAction && powerManager.isScreenOn()) {
                    ComFnc.DLog(5,"Show gallery");
                    SendStatus(903);
                }
            }
        }

        //---ジョブエンドコマンド処理
        if (_cmd_JobEnd() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
            ComFnc.ELog(0, "Fail Job End");
        }

        return scanSequenceFail ? ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR : ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
    }

    /**
     * Send status of driver
     * @param _status State change event ID
     */
    public void SendStatus(int _status) {
        // Locks on the scan loop object so the error code sent matches the status. Status 800 does
        // not bring the activity forward.
        synchronized(m_SyncScanLoopThread){
            //Show main activity unless the status is 800
            if( _status != 800)
                ShowActivity();

            Intent broadcastIntent = new Intent();
            broadcastIntent.putExtra("status", _status);
            broadcastIntent.putExtra("code", m_SyncScanLoopThread.m_DriverErrorCode);
            broadcastIntent.setAction("MY_ACTION1");
            _m_OwnerContext.sendBroadcast(broadcastIntent);
        }
    }

    /**
     * Initialisation commands
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL _InitComand() {
        // Commands run in this order and stop at the first failure. The thermistor byte logged at
        // the end is filled by the last command.
        if (_cmd_GetAdfStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_LedControl((byte) 1) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetVersion() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_LampControl((byte) 1) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_SetPaperLengthCheckMode((byte) 1) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_SetOverScanMode((byte) 3) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        if (_cmd_GetThermistorStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
            return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
        ComFnc.DLog(3, String.format("INIT_CMD_AGC&SHD THM = %02XH", _m_ThermistorStatusData[0]));
        return ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;
    }

    /**
     * Scan Process
     * @throws CloneNotSupportedException
     */
    private ScanCtlSharDef.ENUM_RET_STS_VAL _Scanning() throws CloneNotSupportedException {


        int scanned_line_counter = 0;
        String bitmapFileName = "";
        ScanCtlSharDef.ENUM_RET_STS_VAL ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK;

        try {
            int nFreeSize = ComFnc.GetStorageFreeSpace(Environment.getExternalStorageDirectory().getAbsolutePath());
            // Each failed pre-check sets its own error code before throwing, so the catch block
            // can report it.
            if(nFreeSize < 100) {
                _m_ErrorStatus = 0x0101;
                throw new IllegalArgumentException("Availability of a work is lacking");
            }
            //---Find out image save path is valid
            File fISP = new File(PresetManagement.ImageSavePath);
            if(!fISP.isDirectory()){
                _m_ErrorStatus = 0x0105;
                throw new IllegalArgumentException("Image save path does not exist");
            }
            if(fISP.canWrite() == false){
                _m_ErrorStatus = 0x0106;
                throw new IllegalArgumentException("Image save path cannot be written");
            }
            //---Image save space check
            if(ComFnc.GetStorageFreeSpace(PresetManagement.ImageSavePath)< 0x0a){
                _m_ErrorStatus = 0x0104;
                throw new IllegalArgumentException("Availability of a save space is lacking.");
            }
            //---Setting ImageLineBuffer
            ScanInfo parameter= (ScanInfo)_m_ScanInfoForS1100.clone();
            parameter.m_Line = _m_ScanInfoForS1100.m_DmaLineNum;

            ImageLineBuffer scanLineBuffer = new ImageLineBuffer();
            scanLineBuffer.SetParameter(parameter);

            // The page length starts at the requested line count and may only shrink once the
            // bottom edge is found.
            _m_MaxPageLine = _m_ScanInfoForS1100.m_Line;
            _m_BackImageTailEdgeOffset = _m_ScanInfoForS1100.GetBackImageTailEdgeOffset();

            //---給紙方式の設定
            int r;
            // On a failed command GetStatus is queried before throwing. Its result only chooses
            // the message, and the scan fails either way.
            if (_cmd_SetPaperfeedMode(ENUM_IF_PAPERFEEDMODE.PAPERFEED_FEED) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                    throw new IllegalArgumentException("Fail GetStatus");
                else
                    throw new IllegalArgumentException("Fail SetPagerFeedMode");
            }

            //---ランプON
            if (_cmd_LampControl((byte) 1) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                    throw new IllegalArgumentException("Fail GetStatus");
                else
                    throw new IllegalArgumentException("Fail LampControl");
            }
            //---AGCとシェーディングを更新する
            if(!UpdateAGCAndShading()){
                throw new IllegalArgumentException("Failed to update AGC and Shading");
            }
            //---スキャンを選択する
            _m_ScanInfoForS1100.SetScan();
            //---スキャンウィンドウを設定する
            _m_SetWindowDataForS1100.LoadSetWindowData(ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeScan);
            int res = ScanCtlSharDef.ResorutionToInt(_m_ScanInfoForS1100.m_Resolution);
            // Column 0 of the table holds the X resolution for the resolution index and column 1
            // holds Y.
            _m_SetWindowDataForS1100.SetResolutionX(ID_TO_RESOLUTION_TABLE[res][0]);
            _m_SetWindowDataForS1100.SetResolutionY(ID_TO_RESOLUTION_TABLE[res][1]);
            _m_SetWindowDataForS1100.SetWidth(_m_ScanInfoForS1100.m_Width);
            _m_SetWindowDataForS1100.SetHeight(_m_ScanInfoForS1100.m_Line);
            _m_SetWindowDataForS1100.SetDmaLineCount(_m_ScanInfoForS1100.m_DmaLineNum);
            if (_cmd_SetWindow(_m_SetWindowDataForS1100.m_SwData) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                throw new IllegalArgumentException("Fail SetWindow");
            }
            //---スキャン開始
            if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                throw new IllegalArgumentException("Fail GetStatus");
            boolean bPaperBottomFind = false;
            if (_cmd_ScanStart() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                    throw new IllegalArgumentException("Fail GetStatus");
                else
                    throw new IllegalArgumentException("Fail ScanStart");
            }
            //---bmpファイルオープン
            bitmapFileName = PresetManagement.ImageWorkPath + ComFnc.CreateDateFileName("", "", ".bmp");
            // A nonzero result is an error code and is kept as _m_ErrorStatus.
            r = FileOpen(bitmapFileName, _m_ScanInfoForS1100.GetValidityWidth(), 4600, 300, 3);
            if (r != 0) {
                _m_ErrorStatus = r;
                ComFnc.ELog(0, "Bitmap file open error");
                throw new IllegalArgumentException("Fail Bitmap file open");
            }
            //---ループ開始
            byte[] workbuffer = new byte[524288];
            do {
                if (scanned_line_counter >= _m_MaxPageLine)
                    break;
                ComFnc.DLog(6, "Loop : " + scanned_line_counter + "/" + _m_MaxPageLine);
                //---assign shared buffer
                scanLineBuffer.SetBufferPointer(workbuffer);
                //---Get scanned data
                if (_cmd_GetImageData(scanLineBuffer) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                    ComFnc.ELog(0, "_cmd_GetImageData error");
                    if (_cmd_GetStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                        throw new IllegalArgumentException("Fail GetStatus");
                    else
                        throw new IllegalArgumentException("Fail GetImageData");
                }
                // Only m_BufferSize bytes of the shared buffer are copied, into a new direct
                // buffer for each chunk.
                ByteBuffer srcbuf = ByteBuffer.allocateDirect(scanLineBuffer.m_BufferSize);
                srcbuf.put(workbuffer, 0, scanLineBuffer.m_BufferSize);
                //---get number of get image line
                int proc_line = scanLineBuffer.m_ScanInfoForEpsonLb.m_Line;
                // Clips the last chunk to the page end. For example, with a maximum of 3500, 3480
                // lines already counted and a 174-line chunk, only 20 lines are written.
                if (scanned_line_counter + proc_line > _m_MaxPageLine)
                    proc_line = _m_MaxPageLine - scanned_line_counter;
                //---Data Sort
                r = DataSortToFile(scanLineBuffer.m_ScanInfoForEpsonLb.m_LineByteSize,
                        scanLineBuffer.m_ScanInfoForEpsonLb.m_Width, _m_ScanInfoForS1100.GetValidityWidth(), proc_line, srcbuf);
                if (r != 0) {
                    _m_ErrorStatus = r;
                    throw new IllegalArgumentException("DataSortToFile error");
                }
                //---紙送り状況の確認
                if (_cmd_GetScanningStatus() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                    throw new IllegalArgumentException("Fail GetScanningStatus");
                if ((ComFnc.CheckBitField(_m_ScanningStatus[0], 1)) && (!bPaperBottomFind)) {
                    int botomline = ComFnc.BByteArrayToInt(_m_ScanningStatus, 6, 2);
                    //---要求された下マージンを加味して実際の下端位置を求める
                    botomline += _m_BackImageTailEdgeOffset;
                    _m_MaxPageLine = botomline;
                    //---スキャン指示された行数よりも、機構エラーにより下端位置が出力された場合
                    //---では、Min値として指示の行数を採用する
                    _m_MaxPageLine = (_m_ScanInfoForS1100.m_Line > _m_MaxPageLine) ? _m_MaxPageLine : _m_ScanInfoForS1100.m_Line;
                    _m_ScanInfoForS1100.m_ScanLine_F = _m_MaxPageLine;
                    ComFnc.DLog(5, "Find bottom: " + _m_MaxPageLine);
                    bPaperBottomFind = true;
                }

                //---スキャン行数をカウント
                scanned_line_counter += _m_ScanInfoForS1100.m_DmaLineNum;
            }
            while (scanned_line_counter <= 4133);
            if (scanned_line_counter > 4133) {
                ComFnc.ELog(0, "Paper Jam occur!");
                _m_ErrorStatus = 0x0041;
                throw new IllegalArgumentException("Paper Jam occur!");
            }
            //---スキャン停止コマンドを発行する
            if (_cmd_ScanStop() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK)
                throw new IllegalArgumentException("Fail ScanStop");

            //---Bitmap close
            r = FileClose(_m_MaxPageLine);
            if (r != 0) {
                _m_ErrorStatus = r;
                throw new IllegalArgumentException("FileClose error");
            }
            //---Request to image process thread
            ImageProcessInfo imageProcessInfo = new ImageProcessInfo();
            imageProcessInfo.m_paperSize = PresetManagement.paper_size;
            imageProcessInfo.m_bmpPath = bitmapFileName;
            imageProcessInfo.m_outPath = PresetManagement.GetSaveFilePath();
            if (imageProcessInfo.m_outPath == null) {
                _m_ErrorStatus = 0xFFF7;
                throw new Exception("Failed to get save path");
            }

            // The job is queued and the image thread is woken under the same monitor, so the list
            // change and m_LockFlag are seen together.
            synchronized (m_SyncImageProcessThread) {
                m_SyncImageProcessThread.m_WaitImageList.add(imageProcessInfo);
                m_SyncImageProcessThread.m_LockFlag = true;
                m_SyncImageProcessThread.notify();
            }
        }
        catch (Exception e) {
            // Any failure after this point lands here. The partial bitmap is closed with zero
            // lines, the scan is stopped, the paper is ejected and the file is deleted.
            // _m_ErrorStatus keeps whatever code was set before the throw.
            FileClose(0);
            ComFnc.DLog(3, "Exception Read Image: " + scanned_line_counter + "/" + _m_MaxPageLine);
            if (_cmd_ScanStop() != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                ComFnc.ELog(0, "Fail ScanStop");
            }
            if (_cmd_SetPaperfeedMode(ENUM_IF_PAPERFEEDMODE.PAPERFEED_EJECT) != ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                if (_cmd_GetStatus() !=  ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_OK) {
                    ComFnc.ELog(0, "Fail GetStatus");
                }
                ComFnc.ELog(0, "Fail SetPagerEjectMode");
            }
            File f = new File(bitmapFileName);
            if(f.exists()){
                ComFnc.DLog(4, "Error file("+bitmapFileName+") is erased");
                f.delete();
            }
            ComFnc.ELog(0, e.getMessage());
            ret = ScanCtlSharDef.ENUM_RET_STS_VAL.DRVRETSTS_ERROR;
            SetStatusAndShow(900);
        }
        finally{
            ComFnc.DLog(5, "_Scanning exit");
        }

        return ret;
    }

    /**
     * One queued image-processing job per scanned page.
     */
    class ImageProcessInfo
    {
        String m_bmpPath = "";
        String m_outPath = "";
        String m_paperSize = "";
    }

}
