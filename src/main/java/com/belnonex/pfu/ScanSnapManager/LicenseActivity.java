/*
 * Shows the license page, loaded from a string-resource path, in a title-less WebView with zoom
 * enabled but the zoom buttons hidden. A static exit flag set by the back key makes a later
 * resumed instance finish, and onCreate clears that flag.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.lang.reflect.Field;

/**
 *
 *本アプリのライセンスの表示 
 * @see android.app.Activity
 */
public class LicenseActivity extends Activity {
	/**終了フラグ**/
	private static boolean			bExit = false;

	private WebView _licenceWebView; 

	/**************************************************************************
	 * 
	 * Override methods
	 * 
	 **************************************************************************/
	/** {@inheritDoc} */
	@Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        bExit = false;
        
		// This must come before setContentView, because Android rejects window features requested
		// after the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView (R.layout.licenselayout);
		 
		_licenceWebView = (WebView) findViewById(R.id.licenseWebView);
		// The WebChromeClient and JavaScript are set before loadUrl so the page loads with them in
		// effect.
		_licenceWebView.setWebChromeClient(new WebChromeClient());
        _licenceWebView.getSettings().setJavaScriptEnabled(true);
        _licenceWebView.loadUrl(this.getResources().getString(R.string.licensePath));
        
        
        // ズームコントローラの表示/非表示
        _licenceWebView.getSettings().setBuiltInZoomControls(true);
        
      // ズームの有効化
     _licenceWebView.getSettings().setSupportZoom(true);
     _licenceWebView.setHorizontalScrollBarEnabled(false);//水平滚动条不可用
     
     //NOTE: リフレクションで内部フィールドを書き換え、ズームコントロールを非表示にする
     //      失敗した場合は通常の方法で無効化する
     try {
         // Any exception here falls back to the public setter, including a settings class that
         // lacks this field. The public setter hides the zoom buttons and keeps pinch zoom.
         Field zoomControlsField = _licenceWebView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
         // The field is not public, so access is forced before writing false into this settings
         // instance.
         zoomControlsField.setAccessible(true);
         zoomControlsField.set(_licenceWebView.getSettings(), false);
     } catch (Exception e) {
         e.printStackTrace();
         _licenceWebView.getSettings().setDisplayZoomControls(false);
     }

	}
	
    /**
     * 再表示時の処理
     */
    @Override
    protected void onResume() {
        super.onResume();
        // bExit is static and set by any back press here, so a resumed instance closes at once.
        if(bExit ) {
        	finish();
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
}
