/*
 * Static helpers shared across the scanner code: byte-array and int conversion in both byte
 * orders, binary and text file I/O, hex dumps, bit tests, MediaStore and viewer intents,
 * timestamped and validated file names, free-space queries and logging. DLog and ELog filter by
 * PresetManagement.debuglevel and then call writeDebugFileLog, which appends a tab-separated line
 * to a file under external storage. The file helpers log exceptions instead of throwing them; only
 * LoadBinFileToArray signals failure, by returning null.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ComFnc
{
	/**
	 * The two-argument constructor takes max before min, the reverse of the field order.
	 */
	public static class ST_MAXMIN{
		public int	Min = 0;
		public int	Max = 0;
		public ST_MAXMIN() {};
		public ST_MAXMIN(int _max, int _min)
		{
			Max = _max;
			Min = _min;
		}
	}
	/**
	 * Reads little-endian: the loop runs from the highest index down, so {0x34, 0x12} gives 0x1234
	 * = 4660; with more than four bytes the earliest high bytes shift out of the int.
	 */
	public static int LByteArrayToInt(byte[] _buffer,int _offset, int _length)
	{
		int ret = 0;
		for(int i=_length-1;i >= 0;--i){
			ret=ret*256 + (_buffer[_offset+i] & 0xff);
		}
		return ret;
	}

	/**
	 * Writes the least significant byte at _offset first; the arithmetic >> means a negative value
	 * fills any bytes beyond the fourth with 0xFF.
	 */
	public static void IntToLByteArray(int _val,byte[] _buffer,int _offset, int _length)
	{
		for (int i = 0; i < _length; i++)
		{
			_buffer[_offset+i]=(byte)(_val & 0xff);
			_val = _val>> 8;
		}
	}

	/**
	 * Reads big-endian: {0x12, 0x34} gives 0x1234, the first byte being most significant.
	 */
	public static int BByteArrayToInt(byte[] _buffer,int _offset, int _length)
	{
		int ret = 0;

		for(int i=0;i<_length;++i){
			ret=ret*256 + (_buffer[_offset+i] & 0xff);
		}

		return ret;
	}

	public static void IntToBByteArray(int _val,byte[] _buffer,int _offset, int _length)
	{
		// Fills from the last index back, so the most significant byte lands at _offset: 0x1234
		// with length 2 writes {0x12, 0x34}.
		for (int i = _length - 1;i >= 0;i--)
		{
			_buffer[_offset+i]=(byte)(_val & 0xff);
			_val = _val >> 8;
		}
	}

	/**
	 * Replaces any existing file. Exceptions are logged at level 0 and swallowed, so the caller
	 * gets no failure signal.
	 */
	public static void SaveBin(String _fn,byte [] _data)
	{
		try (FileOutputStream fos=new FileOutputStream(_fn)) {
			fos.write(_data);
			fos.flush();
		} catch (FileNotFoundException e){
			ELog(0,e.getMessage());
		} catch (IOException e) {
			ELog(0,e.getMessage());
		}
	}

	/**
	 * A missing file reports length 0 and then FileInputStream throws FileNotFoundException, an
	 * IOException, so the method returns null in that case.
	 */
	public static byte[] LoadBinFileToArray(String _fn)
	{
		byte[] bs=null;
		try {
			File file = new File(_fn);
			bs = new byte[(int) file.length()];
			try (FileInputStream in = new FileInputStream(_fn)) {
				in.read(bs);
			}
		} catch (IOException e) {
			ELog(0,e.getMessage());
			bs = null;
		}
		return bs;
	}

	public static void SaveString(String _fn,String _data)
	{
		try {
			byte [] bs=_data.getBytes("UTF-8");
			SaveBin(_fn,bs);
		} catch (UnsupportedEncodingException e) {
			ELog(0,e.getMessage());
		}
	}

	public static String DumpHexStr(byte []_data, int _offset, int _size) {
		// Returns "" for null data, a negative offset, an offset past the end or a size below 1.
		if(_data == null || _offset<0 || _data.length<_offset || _size<1)
			return "";

		StringBuffer sb=new StringBuffer();
		int count=0;
		// Each byte becomes two hex digits and a space, with a newline after every 16 bytes; 20
		// bytes give one line of 16 and a second of 4.
		for(int i=0;i<_size;i++){
			sb.append(Byte2HexStr(_data[_offset+i])).append(" ");
			count++;
			if(count>=16){
				sb.append("\n");
				count=0;
			}
		}

		return sb.toString();
	}

	private static final byte[] HEX_CHAR={'0','1','2','3','4','5','6',
		'7','8','9','A','B','C','D','E','F'};

	public static String Byte2HexStr(byte _data){
		StringBuffer sb=new StringBuffer();
		// Masking with 0xf0 before the shift discards the sign extension of a negative byte:
		// (byte)0xAB gives high nibble 0xA and low nibble 0xB, so "AB".
		sb.append((char)HEX_CHAR[(_data&0xf0)>>4]).
		append((char)HEX_CHAR[_data&0x0f]);
		return sb.toString();
	}

	/**
	 * Masks to an unsigned value and checks the single bit _bit: 0x05 with bit 2 gives true, and
	 * with bit 1 gives false.
	 */
	public static boolean CheckBitField(byte _val,int _bit){
		int v=_val & 0xff;
		int b=1<<_bit;
		return (v&b)==b;
	}

	/**
	 * Registers the path in MediaStore as a JPEG, using the current time as date taken, so gallery
	 * apps can list it; any failure is only logged.
	 */
	public static void EntryImageToGarally(Context _ctx,String imgName){
		try{
			ContentValues values = new ContentValues(); 
			ContentResolver contentResolver = _ctx.getContentResolver();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg"); 
			values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis()); 
			values.put(MediaStore.Images.Media.DATA, imgName); 
			contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		catch (Exception e){
			ELog(0,e.toString());
		}
	}

	/**
	 * Opens the gallery3d app by explicit class name. NEW_TASK is required when the context is not
	 * an Activity; a missing app is caught and logged.
	 */
	public static void displayGarallyView(Context _ctx){
		try{
			Intent intent=new Intent();    
			intent.setClassName("com.android.gallery3d", "com.android.gallery3d.app.Gallery");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			_ctx.startActivity(intent);
		}
		catch (Exception e){
			ELog(0,e.toString());
		}
	}

	/**
	 * Unlike displayGarallyView this has no try/catch, so an ActivityNotFoundException reaches the
	 * caller.
	 */
	public static void displayImageToGarallyView(Context _ctx, String imgName){
		Intent intent = new Intent(); 
		intent.setAction(Intent.ACTION_VIEW); 
		intent.setDataAndType(Uri.parse("file://"+imgName), "image/*"); 
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
		_ctx.startActivity(intent); 
	}

	public static void displayPdf(Context _ctx,String _filename) {
		File file = new File(_filename); 
		Intent intent = new Intent(Intent.ACTION_VIEW); 
		intent.setDataAndType(Uri.parse("file://"+file.getPath()), "application/pdf");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		_ctx.startActivity(intent);
	}

	/**
	 * The name is prefix, then the current time as yyyy_MM_dd_HH_mm_ss, then _bottomexTag, then
	 * _suffix.
	 */
	public static String  CreateDateFileName(String _topexTag, String _bottomexTag, String _suffix){
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");

		String ret= _topexTag+sdf.format(date)+ _bottomexTag + _suffix;

		return ret;
	}

	/**
	 * Returns free megabytes. The block size is first cut to KB, multiplied by the available
	 * blocks, then divided by 1024: 4096-byte blocks give 4, and 262144 free blocks give
	 * 4*262144/1024 = 1024.
	 */
	public static int GetStorageFreeSpace(String _path){
		DLog(5,"Check storage path : "+_path);

		File file = new File(_path); 
		StatFs statFs = new StatFs(file.getAbsolutePath()); 
		int blocksize = statFs.getBlockSize() / 1024; 
		int blockcount = statFs.getBlockCount();
		int availableblocks = statFs.getAvailableBlocks();

		DLog(5,"        getBlockSize = "+blocksize);
		DLog(5,"       getBlockCount = "+blockcount);
		DLog(5,"  getAvailableBlocks = "+availableblocks);
		DLog(5,"               total = "+(blocksize*blockcount/1024)+"mb");
		DLog(5,"       free for user = "+(blocksize*availableblocks/1024)+"mb");
		return (blocksize*availableblocks/1024);
	}

	// ---------------------------------------------------------------------------
	// Log functions
	// ---------------------------------------------------------------------------
	public static final String TAG="S1100DriverJava";
	public static final String LOG_NAME = "/SSMA_JAVA_Log.log";

	/**
	 * Writes only when _level is at or below PresetManagement.debuglevel, so smaller levels are
	 * more important; level 0 appears whenever debuglevel is 0 or more.
	 */
	public static void DLog(int _level,String _message){
		if(_level<=PresetManagement.debuglevel)		{
			writeDebugFileLog("[DBG]", _message);
		}
	}

	// ---------------------------------------------------------------------------
	// Error Log functions
	// ---------------------------------------------------------------------------
	public static void ELog(int _level,String _message){
		if(_level<=PresetManagement.debuglevel)	{
			writeDebugFileLog("[ERR]", _message);
		}
	}

	/**
	 * Deletes only a regular file longer than size bytes; the result of delete() is ignored.
	 */
	public static void TryRemoveLargeFile(String fileName, long size )
	{
		try{
			File tmpFile = new File(fileName);
			if(tmpFile.isFile() && tmpFile.length()>size)
				tmpFile.delete();
		} catch (Exception e){
			ELog(0,"TryRemoveLargeFile: "+e.toString());
		}
	}

	public static class FolderFilter implements FileFilter {
		public boolean accept(File file) {  
			return file.isDirectory();  
		}
	}

	/**
	 * listFiles returns null when the path is not a directory or cannot be read, and that case
	 * gives false here.
	 */
	public static boolean isHasSubDir(String path){
		File file = new File(path);
		File[] dirList = file.listFiles(new FolderFilter());
		return (dirList!=null && dirList.length>0);
	}

	public static class FileComparator implements Comparator<File> {

		/**
		 * Uses a default-locale Collator for language-aware name order instead of char-code order;
		 * a new instance is obtained on each comparison.
		 */
		public int compare(File file1, File file2) {
			Collator cmp = Collator.getInstance();
			return cmp.compare(file1.getName(), file2.getName());
		}

	}

	public static String getFileNameYMDLong(Context context, String prefix, String suffix)
	{
		Calendar calendar = Calendar.getInstance(Locale.getDefault());
		// The date pattern comes from the R.string.fileName resource, so each locale's resources
		// can change the layout of the generated name.
		String DateFormatStr = context.getResources().getString(R.string.fileName);
		String dateDealed = DateFormat.format(DateFormatStr, calendar).toString();
		return prefix + dateDealed + suffix;
	}
	
	public static String getFileNameYMDShort(String prefix, String suffix)
	{
		Calendar calendar = Calendar.getInstance();
		String timeFormat = DateFormat.format("yyyyMMddkkmmss", calendar).toString();
		return prefix + timeFormat + suffix;
	}
	

	/**
	 * Strips only leading ' ' characters, not tabs. A string of spaces only becomes "", and a
	 * string with no leading space is returned unchanged.
	 */
	public static String removeLeftSpace(String str){
		int nFind;
		for(nFind = 0; nFind < str.length();nFind++)
		{
			if(' ' != str.charAt(nFind)){
				break;
			}
		}
		if(0 != nFind)
		{
			if(nFind >= str.length()){
				str =  "";
			} else{
				str =  str.substring(nFind);
			}
		}
		return str;
	}
	
	public static String getFileNameCustom(String CustomName, String prefix, String suffix)
	{
		// The counter is always the fixed text "001" here.
		return prefix + CustomName + "001" + suffix; 
	}

	protected final static int FILE_RENAME_CHECK_OK					= 0;
	protected final static int FILE_RENAME_CHECK_ERR_NULL			= 1;
	protected final static int FILE_RENAME_CHECK_ERR_LONG			= 2;
	protected final static int FILE_RENAME_CHECK_ERR_ILLEAGLE		= 3;
	protected final static int FILE_NAME_MAX_LEN					= 80;
	protected final static int FILE_NAME_MAX_BYTE_LEN				= 240;

	/**
	 * The checks run in order: null or empty gives 1, over 80 chars or over 240 encoded bytes
	 * gives 2, and a reserved character or a leading '.' gives 3. So an 81-char name with '*'
	 * reports 2, and ".scan" reports 3.
	 */
	protected static int checkNewFileName(String strNewFileName){
		int ret;
		if((strNewFileName == null) || strNewFileName.length() == 0){
			ret = FILE_RENAME_CHECK_ERR_NULL;
		}else if((strNewFileName.length()>FILE_NAME_MAX_LEN)||(strNewFileName.getBytes().length>FILE_NAME_MAX_BYTE_LEN)){
			// the length of name exceedes the maximum length
			ret = FILE_RENAME_CHECK_ERR_LONG;
		}else if(	(strNewFileName.indexOf('\\')>=0) 	||
					(strNewFileName.indexOf(':')>=0)	||
					(strNewFileName.indexOf('*')>=0)	||
					(strNewFileName.indexOf('?')>=0)	||
					(strNewFileName.indexOf('"')>=0)	||
					(strNewFileName.indexOf('|')>=0)	||
					(strNewFileName.indexOf('>')>=0)	||
					(strNewFileName.indexOf('<')>=0)	||
					(strNewFileName.indexOf('/')>=0)	||
					(strNewFileName.indexOf(0xA5)>=0)	||	// YEN
					(strNewFileName.indexOf(0x20A9)>=0)	||	// WON
					(strNewFileName.indexOf('.') == 0)	||
					(strNewFileName.indexOf(0x0D)>=0)	||	// CR
					(strNewFileName.indexOf(0x0A)>=0)	||	// LF
					(strNewFileName.indexOf(0x0085)>=0)	||	// NEL:next line
					(strNewFileName.indexOf(0x2028)>=0)	||	// Line separator
					(strNewFileName.indexOf(0x2029)>=0)	||	// Paragraph separator
					(strNewFileName.indexOf(0x0009)>=0)	||	// HT
					(strNewFileName.indexOf(0x000B)>=0)	||	// VT
					(strNewFileName.indexOf(0x000C)>=0)	){	// FF
			// the name contains an illegal character or starts with "."
			ret = FILE_RENAME_CHECK_ERR_ILLEAGLE;
		}else{
			ret = FILE_RENAME_CHECK_OK;
		}
		return ret;
	}
	
	/**
	 * synchronized because time and logMsg are shared statics; if formatting throws, the previous
	 * time value is reused, which is null on the first call.
	 */
	public static synchronized void writeDebugFileLog(String tag, String msg){
		Date currentTime=new Date();
		try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"); 
            time = formatter.format(currentTime); 
		} catch (Throwable t){
		}
		writeToSdcard(time, tag, msg);
	}
	private static String logMsg=null;
	private static String time=null;
	/**
	 * Each line is time, DeviceDriver.getTid(), tag and message, separated by tabs and ended with
	 * CRLF. Every Throwable is swallowed, including a close on a null writer, so logging never
	 * throws to its caller.
	 */
	private static void writeToSdcard(String time, String tag, String msg){
		logMsg = time + "\t"+DeviceDriver.getTid()+"\t"+tag + "\t" + msg + "\r\n";
		String logDirPath_Picture = Environment.getExternalStorageDirectory().toString() + "/Pictures/";
		String logDirPath_Scansnaplog = logDirPath_Picture + "ScanSnapLog/";
		String logfile = logDirPath_Scansnaplog+ LOG_NAME;
		File f_dir_Picture = new File(logDirPath_Picture);
		File f_dir_ScanSnap = new File(logDirPath_Scansnaplog);
		File f_logFile = new File(logfile);
		// Pictures is created before ScanSnapLog because mkdir makes only one missing level.
		if((f_dir_Picture.isDirectory()) == false){
			f_dir_Picture.mkdir();
		}
		if((f_dir_ScanSnap.isDirectory()) == false){
			f_dir_ScanSnap.mkdir();
		}

		if(f_logFile.isFile() == false){
			//create log file
			try {
				f_logFile.createNewFile();

			} catch (IOException e) {

			}
		} 
		BufferedWriter bw =null;	
		try {
			// The true flag opens in append mode, so lines accumulate across calls.
			bw = new BufferedWriter(new FileWriter(f_logFile, true));
			bw.write(logMsg);
			bw.flush();
		} catch (Throwable e) {
		} finally {
			try {
				bw.close();
			} catch (Throwable e) {
			}
		}
	}

	protected static int getGalleryPackageName(Context context){
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> list = pm.getInstalledApplications(0);
		int classtype = -1;
		// Each installed package is matched against the three galleryPackageNameArray entries, so
		// the last match in the installed-list order wins, not the array order; -1 means none is
		// installed.
		for (ApplicationInfo ai : list) {
			String packageName = ai.packageName;
			if(ScanSnapSetting.galleryPackageNameArray[0].equals(packageName))
			{
				classtype = 0;
			}
			if(ScanSnapSetting.galleryPackageNameArray[1].equals(packageName))
			{
				classtype = 1;
			}
			if(ScanSnapSetting.galleryPackageNameArray[2].equals(packageName))
			{
				classtype = 2;
			}
		}
		return classtype;
	}
}
