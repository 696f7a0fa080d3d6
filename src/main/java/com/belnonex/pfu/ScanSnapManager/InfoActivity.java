/*
 * Shows an information screen whose buttons open help, the license screen and a web page, while a
 * long press on the image toggles log mode. The log level is kept in default shared preferences
 * under DebugLevel and in PresetManagement.debuglevel. getDebugLevelPreference reloads it into
 * _debuglevel, and writeDebugLevelPreference stores it and passes it to DeviceDriver. A static
 * exit flag set by the back key makes a resumed instance finish itself.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class InfoActivity extends Activity implements View.OnClickListener,View.OnLongClickListener {
	/**終了フラグ**/
	private static boolean			bExit = false;

	private Button					_buttonHelp = null;
	private Button					_buttonHomepage = null;
	private Button					_buttonLicense = null;
	private TextView 				_logTextView = null;
	private ImageView 				_imageview = null;
	/** ログモードフラグ **/
	private int						_debuglevel = -1;

	/** 履歴表示要のバージョン文字 **/
	private String mBuildVersionStr = "";
	
	/** 履歴の表示の消去用 **/
	Handler handler = null;
	/** 表示消去Runnable **/
	Runnable disapperTextRunnable = null; 
	
	/**************************************************************************
	 * 
	 * Override methods
	 * 
	 **************************************************************************/
	/** {@inheritDoc} */
	@Override
    protected void onCreate(Bundle savedInstanceState){
        ComFnc.DLog(5, "Info:onCreate");
        super.onCreate(savedInstanceState);
        // The flag is static, so a back press finishes any instance resumed later until a new
        // onCreate clears it.
        bExit = false;
        //UIの作成と設定
        setContentView(R.layout.info);

        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        _buttonHelp = (Button)findViewById(R.id.buttonHelp);
        _buttonHomepage = (Button)findViewById(R.id.buttonHomepage);
        _buttonLicense = (Button)findViewById(R.id.buttonLicense);
        _logTextView = (TextView) findViewById(R.id.txtWriteLog);
        _imageview = (ImageView)findViewById(R.id.View01);

        // 表示消去用
        handler = new Handler();
        // Clears the text only if log mode is still off when this runs, so turning log mode back
        // on within the delay keeps the text visible.
        disapperTextRunnable = new Runnable() {
			@Override
			public void run() {
				if(_debuglevel < 0)	// ログモードじゃない場合は表示消去
				{
					_logTextView.setText(null);
				}
			}
        } ;	
        
        
        // リスナの設定
        _buttonHelp.setOnClickListener(this);
        _buttonHomepage.setOnClickListener(this);
        _buttonLicense.setOnClickListener(this);
        _imageview.setOnLongClickListener(this);
	}
	
    /**
     * 再表示時の処理.
     */
    @Override
    protected void onResume() {
        super.onResume();

        // finish() does not return early, so the text below is still set.
        if(bExit ) {
        	finish();
        }
        
        // ログモードの場合はバージョンとログモードを表示
        mBuildVersionStr = "build: " + this.getString(R.string.version);
        // Any level of 0 or more counts as log mode on; the call also refreshes _debuglevel, which
        // the long-press toggle reads.
        if(getDebugLevelPreference()>=0)
        {
        	_logTextView.setText(mBuildVersionStr +"\n"+ "Log Mode: On");
        }
	}
    /**
     * 戻るボタンの検出用
     * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
     */
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event){  
    	
        if( keyCode == KeyEvent.KEYCODE_BACK ){
            bExit = true;
        }
        return super.onKeyDown(keyCode, event);  
    } 
    
	/**
     * ボタンのクリックイベント
     */
    @Override
    public void onClick(View v) 
    {
    	switch ( v.getId() )	{
			case R.id.buttonHomepage:
	    		{
	    			// The address comes from a string resource and is handed to whichever app
	    			// handles ACTION_VIEW.
	    			Uri uriHomePage=Uri.parse(this.getResources().getString(R.string.homepage_Link));  
	    			Intent intentHomePage=new Intent(Intent.ACTION_VIEW,uriHomePage);  
	    			startActivity(intentHomePage);
	    		}
				break;
			case R.id.buttonHelp:
				{
					Intent intentHelp=new Intent(this,HelpActivity.class);  
					startActivity(intentHelp);
				}
				break;
			case R.id.buttonLicense:
				{
					Intent licenseHelp = new Intent(this,LicenseActivity.class);
					startActivity(licenseHelp); 
				}
				break;
			default :
				break;
    	} 	
    }
    
	/**
     * ロングクリックイベント
     */
	@Override
	public boolean onLongClick(View v) {
		// The level is reloaded first so the toggle acts on the stored value rather than one
		// cached when the screen was last shown.
		getDebugLevelPreference();	// 操作前にDebugレベル状態の取得
		switch ( v.getId() )		
		{
			// イメージビュー
			case R.id.View01:
				
				// ログモードを切替る
				if(_debuglevel<0)
				{
					// 画面表示を変更
					writeDebugLevelPreference(5);
					// Turning log mode on writes level 5, and the text stays on screen because the
					// runnable clears it only while _debuglevel is negative.
					_logTextView.setText(mBuildVersionStr +"\n"+ "Log Mode: On");
				}else{
					// 画面表示を変更
					writeDebugLevelPreference(-1);
					_logTextView.setText(mBuildVersionStr +"\n"+ "Log Mode: Off");
					// Cancelling first keeps a single pending clear, so toggling off again resets
					// the 5 s delay.
					handler.removeCallbacks(disapperTextRunnable);	// 未実行なら中止する
					//ハンドラーに予約
					handler.postDelayed(disapperTextRunnable,5000);			// 5秒後に表示を消去する。
				}		    
			
			
				
				break;
			default :
				break;
		}
		// Returning false reports the long press as not consumed.
		return false;
	}
	
	public int getDebugLevelPreference() {
		// Re-initialises and reloads presets on every call, then copies the shared level into the
		// field.
		PresetManagement.Init( this );
		PresetManagement.LoadPreset();

		
		_debuglevel = PresetManagement.debuglevel;	// NOTE: ログモード、フィールド変数への格納
		
		return _debuglevel;
	}
	
    public void writeDebugLevelPreference(int level) {
    	
    	
    	// NOTE: ログモード状態の設定
    	_debuglevel = level;	 // NOTE: ログモード、フィールド変数への格納
    	
    	 // Get hold of the default set of shared preferences.
    	SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    	SharedPreferences.Editor editor = sharedPreferences.edit();
    	
    	// commit writes synchronously, so the stored level is in place when this method returns.
    	editor.putInt("DebugLevel", level);
    	
    	// 設定項目を変更（更新）する際のcommit呼び出し漏れに注意！！
        editor.commit(); 
        
        PresetManagement.debuglevel = level;	// NOTE: ログモード設定の即時反映
		DeviceDriver.SetDebug(level);			// ログ閾値の設定(ドライバ用）
 	      
    }
}
