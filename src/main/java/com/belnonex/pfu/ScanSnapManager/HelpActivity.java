/*
 * Full-screen help page shown in a WebView, with back and forward overlay buttons that walk its
 * history. The buttons appear on any touch of the page. A single Runnable posted to the Handler
 * hides them 3000 ms after the last touch or click, and each new event removes the pending
 * Runnable before posting it again. A back key press sets a static flag that makes onResume finish
 * the activity.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageButton;

import java.lang.reflect.Field;

/**
 * ヘルプクラス HelpActivityクラス
 * 
 */
public class HelpActivity extends Activity implements View.OnTouchListener, View.OnClickListener {
	private WebView _webView; // webViewウィンドウ
	private ImageButton _preImageButton; // 前へボタン
	private ImageButton _nextImageButton; // 次へボタン
	/**
	 * Created while the activity is being built, so it posts to that thread's looper and
	 * _controlImageButton runs on the UI thread.
	 */
	private Handler _handler = new Handler(); // Handler
	private Runnable _controlImageButton; // 実行可能なインターフェース（ImageButton制御）
	/**
	 * Static, so it is shared by every instance; onCreate clears it so a new help screen does not
	 * close at once.
	 */
	private static boolean bExit = false; // ヘルプ画面で戻るボタンを押下のフラグ

	/**
	 * Activityが生成されるときに呼び出される.
	 * 
	 * @param savedInstanceState
	 *            以前に保存されたインスタンスデータ
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 初めてActivityが生成する際に呼び出されるonCreateメソッド
		super.onCreate(savedInstanceState);
		bExit = false;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help);
		// 初始化控件
		_webView = (WebView) findViewById(R.id.webView);
		_preImageButton = (ImageButton) findViewById(R.id.preImageButton);
		_nextImageButton = (ImageButton) findViewById(R.id.nextImageButton);

		// 加载的页面支持js
		_webView.getSettings().setJavaScriptEnabled(true);

		// ヘルプページを表示
		_webView.loadUrl(getResources().getString(R.string.helpPath));

		// ImageButtonを隠す
		_controlImageButton = new Runnable() {
			@Override
			public void run() {
				_preImageButton.setVisibility(View.INVISIBLE);
				_nextImageButton.setVisibility(View.INVISIBLE);
			}
		};

		_webView.getSettings().setBuiltInZoomControls(true);
		_webView.getSettings().setSupportZoom(true);
		_webView.setHorizontalScrollBarEnabled(false);

		// 获取 WebView ReflectionZoomBtn 对象
		try {
			Field ReflectionZoomBtn;
			// Sets the private mBuiltInZoomControls field of the settings object through
			// reflection. If the field is missing or cannot be set, the catch calls the public
			// setter with false instead.
			ReflectionZoomBtn = _webView.getSettings().getClass().getDeclaredField("mBuiltInZoomControls");
			ReflectionZoomBtn.setAccessible(true);

			ReflectionZoomBtn.set(_webView.getSettings(), false);

		} catch (Exception e) {
			e.printStackTrace();

			_webView.getSettings().setBuiltInZoomControls(false);
		}

		// webViewにタッチ・リスナを設定、ImageButtonのリスナ
		_webView.setOnTouchListener(this);
		_nextImageButton.setOnClickListener(this);
		_preImageButton.setOnClickListener(this);

		// Hides the buttons 3000 ms after opening unless a touch or click restarts the timer.
		_handler.postDelayed(_controlImageButton, 3000);

	}

	/**
	 * Activityに戻るたびに呼び出される。戻るボタンが押下されていれば終了する。
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (bExit) {
			finish();
		}

	}

	/**
	 * ユーザーがデバイスのキーを押すと呼び出される。
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// キーが[BACK]キーのみを押すと、押下フラグをtrueに設定
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			bExit = true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * webViewのタッチでImageButtonを表示する。イベントは消費しない。
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {

		_nextImageButton.setVisibility(View.VISIBLE);
		_preImageButton.setVisibility(View.VISIBLE);

		_handler.removeCallbacks(_controlImageButton);
		_handler.postDelayed(_controlImageButton, 3000);

		// Returning false leaves the event to the WebView, so scrolling and zooming still work.
		return false;
	}

	/**
	 * ImageButtonがクリックされると呼び出される
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 「前へ」ボタンをこの操作を指定する場合
		case R.id.preImageButton:
			// webView.canGoBack 在历史记录里往后退
			if (_webView.canGoBack()) {
				_webView.goBack();
			}
			// 保留中のRunnableを削除する
			_handler.removeCallbacks(_controlImageButton);
			// 3000ミリ秒後にImageButtonを隠す
			_handler.postDelayed(_controlImageButton, 3000);
			break;
		// 次へボタンは操作で定義されている場合
		case R.id.nextImageButton:
			// 在历史记录里往前进
			if (_webView.canGoForward()) {
				_webView.goForward();
			}
			// 保留中のRunnableを削除する
			_handler.removeCallbacks(_controlImageButton);
			// 3000ミリ秒後にImageButtonを隠す
			_handler.postDelayed(_controlImageButton, 3000);
			break;
		}

	}

}
