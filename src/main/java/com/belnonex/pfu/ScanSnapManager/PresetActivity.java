/*
 * Shows the scan preset screen from R.xml.preset and fills each preference summary from the values
 * loaded by PresetManagement.LoadPreset: save folder, file naming example, subfolder naming
 * example and paper size. Only paper size is watched for changes, through a listener that updates
 * both its summary and PresetManagement.paper_size. A static exit flag, set by the back key, makes
 * the next onResume finish the activity until onCreate clears it.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;

public class PresetActivity extends PreferenceActivity
{
	/**
	 * Static, so every instance of this activity shares it. onCreate resets it to false, onKeyDown
	 * sets it on BACK, and onResume finishes the activity while it is true.
	 */
	private static boolean bExit = false;
	
	String summaryFirstLine_A4 = "";
	String summaryFirstLine_Auto = "";
	String summarySecondLine = "";
	
	/***************************************************************************
	 * 
	 *  EventName : onCreate
	 *
	 * @param savedInstanceState
	 * 
	 * ************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
		ComFnc.DLog( 5, "PresetActivity:onCreate");

		super.onCreate(savedInstanceState);
		bExit = false;
        addPreferencesFromResource( R.xml.preset );

		// Read once here and reused by papersizeChangeListener.
		summaryFirstLine_A4 = getResources().getString( R.string.summary_firstLine_A4 );
		summaryFirstLine_Auto = getResources().getString( R.string.summary_firstLine_Auto );
        
		// プリセット読み込み
        PresetManagement.LoadPreset();
        
        // 保存フォルダ設定の情報表示
        Preference directoryPreference = findPreference( "SavePath" );
        directoryPreference.setSummary( PresetManagement.ImageSavePath );
        
        // ファイル命名モード設定の情報表示
        String summaryFilePrefix = "e.g. ";
        String summaryFileSuffix = ".jpg";
		// Built in any case but shown only when neither date mode is set. The prefix and suffix
		// passed make the summary read as an example file name.
		String summaryCustomName = ComFnc.getFileNameCustom( PresetManagement.fileName, summaryFilePrefix, summaryFileSuffix );
        FileNamePerference customFilePreference = (FileNamePerference) findPreference( "modeoffilename" );
        if ( PresetManagement.NameRuleMode == ScanSnapSetting.FILENAME_YMD_LONG ) {
        	// 日付形式（長）と設定された場合
        	customFilePreference.setSummary( ComFnc.getFileNameYMDLong( this, summaryFilePrefix, summaryFileSuffix ) );
		} else if ( PresetManagement.NameRuleMode == ScanSnapSetting.FILENAME_YMD_SHORT ) {
			// 日付形式（短）と設定された場合
			customFilePreference.setSummary( ComFnc.getFileNameYMDShort( summaryFilePrefix, summaryFileSuffix ) );
		} else {
        	// 固定名と設定された場合
        	customFilePreference.setSummary( summaryCustomName );
        }

        // サブフォルダ命名モード設定の情報表示
        String summaryFolderPrefix = "e.g. ";
        String summaryFolderSuffix = "/";
		String preSummary = getResources().getString(R.string.with_fold_pre_summary);
        FolderNamePreference customFolderPreference = (FolderNamePreference) findPreference( "modeoffoldername" );
        String customFolderName = ComFnc.getFileNameCustom( PresetManagement.custom_foldername, summaryFolderPrefix, summaryFolderSuffix );
        // Only the no-subfolder mode shows its summary without the with_fold_pre_summary prefix.
        // Every other mode shows the prefix followed by an example ending in a slash.
        if ( PresetManagement.folderNameRuleMode == ScanSnapSetting.FOLDERNAME_NO ) {
			// サブフォルダを作成しない設定の場合

        	String summaryNoFolder = getResources().getString( R.string.folder_naming_rule_summary );
        	customFolderPreference.setSummary( summaryNoFolder );

		} else if ( PresetManagement.folderNameRuleMode == ScanSnapSetting.FOLDERNAME_YMD_LONG ) {
	        // 日付形式（長）と設定された時
			customFolderPreference.setSummary (
					preSummary + ComFnc.getFileNameYMDLong( this, summaryFolderPrefix, summaryFolderSuffix ) );
		} else if ( PresetManagement.folderNameRuleMode == ScanSnapSetting.FOLDERNAME_YMD_SHORT ) {
	        // 日付形式（短）と設定された時
			customFolderPreference.setSummary( preSummary + ComFnc.getFileNameYMDShort( summaryFolderPrefix, summaryFolderSuffix ) );
		} else {
        	// 固定名と設定された場合
			customFolderPreference.setSummary ( preSummary + customFolderName );
        }

		ListPreference papersizePreference = (ListPreference) findPreference( "paper_size" );
		// Value "a" shows the auto summary and "b" the A4 summary; any other value keeps the
		// summary from the XML.
		if ( papersizePreference.getValue().equals( "a" ) ) {
			// フリーサイズと設定された時

			papersizePreference.setSummary( summaryFirstLine_Auto );
		} else if ( papersizePreference.getValue().equals( "b" ) ) {
			// 定型サイズと設定された時

			papersizePreference.setSummary( summaryFirstLine_A4 );
		}

		papersizePreference.setOnPreferenceChangeListener( papersizeChangeListener );
    }

    Preference.OnPreferenceChangeListener papersizeChangeListener = new Preference.OnPreferenceChangeListener() {
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Any value other than "a" is treated as "b", both for the summary and for
			// PresetManagement.paper_size. Returning true lets the preference store the new value.
			if ( "a".equals( newValue ) ) {
				// フリーサイズと設定された時
				findPreference( "paper_size" ).setSummary( summaryFirstLine_Auto );
				PresetManagement.paper_size = "a";
			} else {
				// 定型サイズと設定された時
				findPreference( "paper_size" ).setSummary( summaryFirstLine_A4 );
				PresetManagement.paper_size = "b";
			}
			return true;
		}
	};

	/***************************************************************************
	 * 
	 *  EventName : onResume
	 *
	 * ************************************************************************/
	@Override
	protected void onResume() {
		ComFnc.DLog( 5, "PresetActivity:onResume");
		super.onResume();
		
		// Finishes when a back press was seen before this resume.
		if( bExit )
				finish();
	}
	
	/***************************************************************************
	 * 
	 *  EventName : onKeyDown
	 * 
	 * @param keyCode
	 * @param event
	 * @return
	 * 
	 * ************************************************************************/
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	        bExit = true;
	    }

	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
		ComFnc.DLog(5, "PresetActivity : onConfigurationChanged");
		super.onConfigurationChanged( newConfig );
		// Runs onCreate again with no saved state, so every summary is rebuilt for the new
		// configuration. This also clears bExit.
		onCreate(null);
	}
	
	  /***************************************************************************
	   *
	   *  EventName : onSaveInstanceState
	   *  @param outState
	   *
	   * ************************************************************************/
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	  /***************************************************************************
	   * 
	   *  EventName : onDestroy
	   * 
	   * ************************************************************************/
	  @Override
	  protected void onDestroy() {
	    ComFnc.DLog( 5, "PresetActivity:onDestroy");
	    super.onDestroy();
	  }
	
}
