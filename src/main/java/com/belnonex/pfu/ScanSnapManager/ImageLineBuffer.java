/*
 * Holds one scanned image as 16-bit samples in a byte array and reads, writes and exports them.
 * SetParameter copies the ScanInfo and derives the buffer size from its line byte size and line
 * count. SetBuffer then either allocates a zeroed array or adopts the caller's, and the pixel
 * methods need both steps done first. In ModeAgc each line stores three planes of Width two-byte
 * samples, low byte first: blue at the line start, red after Width*2 bytes and green after
 * Width*4. SaveToPPM16 and SaveToPPM walk the lines through GetPixelVal and print plain-text PPM.
 */
package com.belnonex.pfu.ScanSnapManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Arrays;

/**
 *画像データバッファ
 *コンバート後のバッファの管理をする
 *
 */
public class ImageLineBuffer {
	/**
	 *ラインの色
	 */
	public enum ENUM_LINECOLOR {
		enumLine_BLue,
		enumLine_Red,
		enumLine_Green
	}

    /**
     *バッファの内容
     */
    public byte[]			m_LineBuffer;
    /**
     * Reset to 0 by SetBuffer; no other method here reads or moves it.
     */
    public int				m_Pointer;
    
    /**
     *設定された画像のサイズ
     */
    public ScanInfo			m_ScanInfoForEpsonLb;
    /**
     *バッファのサイズ
     */
    public int				m_BufferSize= 0;
    
    /**
     *バッファの設定
     *@param _parameter 画像情報
     *@param _pLineBuffer 画像バッファ
     */
	public void SetParameter(ScanInfo _parameter,byte[] _pLineBuffer) throws CloneNotSupportedException {
		// Order matters: SetBuffer throws unless SetParameter has first set a positive
		// m_BufferSize.
		SetParameter(_parameter);
		SetBuffer(_pLineBuffer);
	}
	/**
	 *バッファの設定
	 *@param _parameter 画像情報
	 */
	public void SetParameter(ScanInfo _parameter) throws CloneNotSupportedException {
		//画像情報のコピー
		m_ScanInfoForEpsonLb = (ScanInfo)_parameter.clone();
		
		//バッファサイズの計算
		m_BufferSize = m_ScanInfoForEpsonLb.m_LineByteSize * m_ScanInfoForEpsonLb.m_Line +8;
		
		//バッファをクリア
		m_LineBuffer = null;
	}
	
    /**
     *バッファの設定
     *バッファの状態を初期化する
     *バッファのクリア
     *@param _pLineBuffer 画像バッファ
     */
	public void SetBuffer(byte[] _pLineBuffer) {
		// m_BufferSize stays 0 until SetParameter runs, so this rejects a buffer supplied before
		// the image size is known.
		if ( m_BufferSize <= 0 ){
			throw new IllegalArgumentException("Fail paramerter is not set");
		}
		m_Pointer = 0;
		
		// A null argument gets a fresh zero-filled array of m_BufferSize bytes; otherwise the
		// caller's array reference is stored, so the caller and this object share the same
		// storage.
		if ( _pLineBuffer == null ){
			m_LineBuffer = new byte[m_BufferSize];
			Clear(0);
		}
		else{
	        SetBufferPointer(_pLineBuffer);
		}
	}
	/**
     *バッファとして使用するポインターの設定
     *@param _lineBuffer 画像バッファ
	 */
	public void SetBufferPointer(byte[] _lineBuffer) {
		m_LineBuffer = _lineBuffer;
	}
	
	public void  PrintInfo(){
	}
	/**
	 *バッファのクリア(常に0で埋める)
	 *@param _iFillVal  設定値
	 */
	public void Clear( int _iFillVal ){
		Arrays.fill(m_LineBuffer,(byte)0);
	}
	/**
     *バッファの保存
     *@param _pcFileName　保存するファイル名
     */
	public void Save(String _pcFileName){
	}
	/**
     *バッファの値を取得する 
     *@param _iLine 行の番号
	 *@param _iX 位置(X)
	 *@param _eColor 色
	 */
	public int GetPixelVal( int _iLine,int _iX, ScanCtlSharDef.ENUM_COLOR_MODE _eColor){
		int iReturn = 0;
		int iPointerPos = 0;
	
		//設定されたカラーモードをチェック
		if ( m_ScanInfoForEpsonLb.m_ImageMode == ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc){	// ColorMode
			switch(_eColor){
				case COLOR_RED://
					iPointerPos = m_ScanInfoForEpsonLb.m_LineByteSize * _iLine+ m_ScanInfoForEpsonLb.m_Width*2;
					break;
				case COLOR_GREEN:
					iPointerPos = m_ScanInfoForEpsonLb.m_LineByteSize * _iLine + m_ScanInfoForEpsonLb.m_Width*2*2;
					break;
				case COLOR_BLUE:
					iPointerPos = m_ScanInfoForEpsonLb.m_LineByteSize * _iLine;
					break;
				default:
					break;
			}

			iPointerPos += (_iX*2 ); 
			
			// Both bytes must lie before m_BufferSize; an offset past the end returns 0 instead of
			// reading.
			if ( iPointerPos < (m_BufferSize-1) ){
				// 配列から取得する値を手動で符号無のバイトとして扱う。
				
				int low;
				int high ;
				// The & 0xFF masks undo Java's signed bytes, so bytes 0x34 then 0x12 give 52 +
				// 18*256 = 4660.
				low = m_LineBuffer[iPointerPos] & 0xFF;
				high = (m_LineBuffer[iPointerPos+1] & 0xFF)*256;
				iReturn = low+ high;
			}
			else{
				iReturn = 0;
			}
		}
		else{
			// Any mode other than ModeAgc reads as 0.
			iReturn = 0;
		}
		
		return iReturn;
	}
	   
    //バッファの設定
       //@param _iLine    行の番号
       //@param _iX       位置(X)
       //@param _eColor   色コードの列挙型
       //@param _value    画素値 (16bit, 下位byteが先)
	public void SetPixelVal( int _iLine,int _iX, ScanCtlSharDef.ENUM_COLOR_MODE _eColor, int _value){
		int iPointerPos = 0;
		int iValueHigh = 0;
		int iValueLow = 0 ;
	
		// 設定されたカラーモードをチェック
		if ( m_ScanInfoForEpsonLb.m_ImageMode == ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc)	// ColorMode
		{
			// The plane choice mirrors GetPixelVal; outside ModeAgc this method writes nothing.
			switch( _eColor ){
				case COLOR_RED://
					iPointerPos = m_ScanInfoForEpsonLb.m_LineByteSize * _iLine+ m_ScanInfoForEpsonLb.m_Width*2;
					break;
				case COLOR_GREEN:
					iPointerPos = m_ScanInfoForEpsonLb.m_LineByteSize * _iLine + m_ScanInfoForEpsonLb.m_Width*2*2;
					break;
				case COLOR_BLUE:
					iPointerPos = m_ScanInfoForEpsonLb.m_LineByteSize * _iLine;
					break;
				default:
					break;
				}
        	
        	iPointerPos += (_iX*2 );
			
			// 値を上位と下位に分ける。
			iValueLow = _value & 0xFF;
			// Subtracting the low byte before shifting leaves only the upper bits, so for 4660,
			// (4660-52)>>8 = 18. The byte cast below keeps just bits 8 to 15 of larger values.
			iValueHigh = (_value - iValueLow) >> 8;
			
			// The low byte goes first, matching how GetPixelVal rebuilds the value.
			m_LineBuffer[iPointerPos] = (byte)iValueLow;
			m_LineBuffer[iPointerPos+1] = (byte)iValueHigh;
		}
	}
	/**
     * PPM(P3, 16bit)フォーマットでファイルに保存
     *@param _pcFileName         Path name of the file (absolute path)
     *@param _iStartLine         Start line
     *@param _iExtractLines      Lines to extract
	 */
	void SaveToPPM16(String _pcFileName ,int _iStartLine ,int _iExtractLines){
		       // Files
		       int		nWidth;
		       int		nLoopLine, nLoopX;
		       int		nValue;
		       

		       // Only an empty name is rejected here; failures opening the file surface as an
		       // IOException below.
		       if ("".equals(_pcFileName)){
		    	   ComFnc.ELog(5,"SaveToPPM16 : Parameter error" );
		    	   return;
		       }

		       // Start is clamped to 0..m_Line-1 and a negative count becomes 1, then the count is
		       // capped at the lines left. With m_Line 10, start 12 and count 5 become 9 and 1; a
		       // count of 0 stays 0.
		       if (_iStartLine < 0){
		    	   _iStartLine = 0;
		       }
		       if (_iStartLine > m_ScanInfoForEpsonLb.m_Line - 1){
		    	   _iStartLine = m_ScanInfoForEpsonLb.m_Line - 1;
		       }

		       if (_iExtractLines < 0){
		    	   _iExtractLines = 1;
		       }
		       if (_iExtractLines > m_ScanInfoForEpsonLb.m_Line - _iStartLine){
		    	   _iExtractLines = m_ScanInfoForEpsonLb.m_Line - _iStartLine;
		       }
		       
		       File file = new File( _pcFileName );
		       PrintWriter pw;
			try {
				// FileWriter creates or truncates the file before the mode check, so outside
				// ModeAgc an empty file is left behind.
				pw = new PrintWriter(
						   new BufferedWriter(
								new FileWriter( file )));
			        
			       // Write out the data
			       // ColorMode mode
			       if (m_ScanInfoForEpsonLb.m_ImageMode == ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc){	// ColorMode
			           
			           nWidth = m_ScanInfoForEpsonLb.m_Width;
					
			           // header
			           pw.print( "P3\n" );
			           // The P3 header gives the width, the height in extracted lines, then the
			           // maximum sample 65535.
			           pw.print( nWidth + " " + _iExtractLines);
			           pw.print( "\n65535\n" );
			           
			           String strLine;
			           for (nLoopLine = _iStartLine ; nLoopLine < _iStartLine + _iExtractLines ; nLoopLine++){
			               for (nLoopX = 0 ; nLoopX < nWidth ; nLoopX++){
			                   // Get the 0 to 65535 values
			                   for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
			                       nValue = GetPixelVal(nLoopLine, nLoopX, color);
			                       strLine = String.valueOf(nValue);
			                       pw.print( strLine+ " ");
			                   }
			                   pw.print( "\n" );
			               }
			           }
			       }
			       
			       pw.flush();
			       pw.close();
			} catch (IOException e) {
				// The IOException is logged and not rethrown, so callers get no failure result.
				ComFnc.ELog(0, "SaveToPPM16 : " +e.getMessage() );
			}
	}

	
    /**
     * PPM(P3, 8bit)フォーマットでファイルに保存
     *@param _pcFileName         Path name of the file (absolute path)
     *@param _iStartLine         Start line
     *@param _iExtractLines      Lines to extract
	 */
	void SaveToPPM(String _pcFileName ,int _iStartLine ,int _iExtractLines){
		       // Files
		       int		nWidth;
		       int		nLoopLine, nLoopX;
		       int		nValue;
		       

		       // Same empty-name check and line clamping as SaveToPPM16.
		       if ("".equals(_pcFileName)){
		    	   ComFnc.ELog(0,"SaveToPPM : Parameter error" );
		    	   return;
		       }

		       if (_iStartLine < 0){
		    	   _iStartLine = 0;
		       }
		       if (_iStartLine > m_ScanInfoForEpsonLb.m_Line - 1){
		    	   _iStartLine = m_ScanInfoForEpsonLb.m_Line - 1;
		       }

		       if (_iExtractLines < 0){
		    	   _iExtractLines = 1;
		       }
		       if (_iExtractLines > m_ScanInfoForEpsonLb.m_Line - _iStartLine){
		    	   _iExtractLines = m_ScanInfoForEpsonLb.m_Line - _iStartLine;
		       }
		       
		       File file = new File( _pcFileName );
		       PrintWriter pw;
			try {
				pw = new PrintWriter(
						   new BufferedWriter(
								new FileWriter( file )));
				// Write out the data
			       // ColorMode mode
			       if (m_ScanInfoForEpsonLb.m_ImageMode == ScanCtlSharDef.ENUM_SCAN_PROCESS_MODE.ModeAgc){	// ColorMode
			           
			           nWidth = m_ScanInfoForEpsonLb.m_Width;
					
			           // header
			           pw.print( "P3\n" );
			           pw.print( nWidth + " " + _iExtractLines);
			           pw.print( "\n255\n" );
			           
			           String strLine;
			           for (nLoopLine = _iStartLine ; nLoopLine < _iStartLine + _iExtractLines ; nLoopLine++){
			               for (nLoopX = 0 ; nLoopX < nWidth ; nLoopX++){
			                   // Get the 16bit values and scale them to 0 to 255
			                   for (ScanCtlSharDef.ENUM_COLOR_MODE color : ScanCtlSharDef.ENUM_COLOR_MODE.values()) {
			                       nValue = GetPixelVal(nLoopLine, nLoopX, color);
			                      
			                      // Integer division by 256 keeps only the high byte, matching the
			                      // 255 maximum in the header; 4660 becomes 18.
			                      nValue = nValue/256;
			                      
			                      strLine = String.valueOf(nValue);
			                      pw.print( strLine+ " ");
			                   }
			                   pw.print( "\n" );
			               }
			           }
			       }
			       
			       pw.flush();
			       pw.close();
			} catch (IOException e) {
				ComFnc.ELog(0, "SaveToPpm : " +e.getMessage() );
			}
	}
}
