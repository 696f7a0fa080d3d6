/*
 * Shows the scanner driver's state as one of several full-screen layouts and passes the user's
 * taps back to the driver service. On resume it picks one of three actions: show the user guide,
 * start DriverService, or bind to it. The choice depends on whether the guide was seen or skipped,
 * whether the service is already running, and whether a USB scanner with permission is attached.
 * Status arrives once from the binder when the connection is made, and after that through
 * broadcasts to StatusBroadcastReceiver. Both paths end in SetScreen, which stores the last status
 * and error code so a configuration change can redraw the same screen.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class MainActivity extends Activity
{
    /**
     * Compared by isServiceRunning against the class name of each running service.
     */
    private static final String _m_ServiceName = DriverService.class.getCanonicalName();

    private StatusBroadcastReceiver _m_Receiver;
    private IntentFilter _m_IntentFilter;
    /**
     * Binder proxy to the driver service. It is null until onServiceConnected and null again after
     * onServiceDisconnected, so every use checks for null first.
     */
    private IDriverService _m_driverServiceIf = null;
    public UsbManager m_UsbManager;

    LinearLayout _m_NoConnectLayout = null;
    LinearLayout _m_InitializingLayout = null;
    LinearLayout _m_ScanWaitLayout = null;
    LinearLayout _m_ScanningLayout = null;
    LinearLayout _m_ScanContinuingLayout = null;
    LinearLayout _m_ImageProcessLayout = null;
    LinearLayout _m_ErrorLayout = null;
    ImageView _m_ErrorImageView = null;
    ImageView _m_EndScanImageView = null;
    TextView _m_ErrorMessage1 = null;
    TextView _m_ErrorMessage2 = null;
    TextView _m_ErrorMessage3 = null;
    LinearLayout _m_clickDisppaerLayout = null;

    /**
     * True once a bind has succeeded; onDestroy unbinds only while it is set.
     */
    private boolean _m_serviceBind = false;
    /**
     * Set only by result code 102 from the user guide. It lives with this instance, so a recreated
     * activity starts with false and shows the guide again unless PresetManagement.isSkip is set.
     */
    private boolean isUserGuideClosed = false;

    /**
     * Last status and error code passed to SetScreen. onConfigurationChanged replays them after
     * the layout has been inflated again.
     */
    private int _m_nStatus = 0;
    private int _m_nErrorCode = 0;

    /***************************************************************************
     * 
     *  EventName : clickListener
     * 
     *
     * ************************************************************************/
    private View.OnClickListener clickListener = new View.OnClickListener() {
        // Taps on the error image, the tap area or the first two error messages answer the current
        // error by sending an event. A tap on the end-scan image asks the service to finish
        // scanning.
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ErrorWindow           :
                case R.id.clickDisppaerLinearLayout :
                case R.id.ErrorMessage1         :
                case R.id.ErrorMessage2         :
                    if ( _m_driverServiceIf != null ) {
                        try {
                            // The event is EVENT_NONE unless the service reports STATUS_ERROR2, in
                            // which case the error code itself is sent back. For example,
                            // STATUS_ERROR2 with ERR_PAPER_JAM sends setEvent(ERR_PAPER_JAM).
                            int iEvent = ScanCtlSharDef.EVENT_NONE;
                            // The status is read from the service at tap time, not from
                            // _m_nStatus, so a broadcast not yet handled does not change which
                            // event is chosen.
                            switch ( _m_driverServiceIf.getStatus() ) {
                                case ScanCtlSharDef.STATUS_ERROR2:
                                    iEvent = _m_driverServiceIf.getErrorCode();
                                    break;
                            }
                            _m_driverServiceIf.setEvent( iEvent );
                        } catch( RemoteException e ) {
                            // A failed remote call is only logged; the screen stays as it is until
                            // the next status arrives.
                            ComFnc.ELog( 0, e.getMessage() );
                        }
                    }
                    break;
                case R.id.endscannImageView:
                    if ( _m_driverServiceIf != null ) {
                        try {
                            _m_driverServiceIf.endScan();
                        } catch ( RemoteException e ) {
                            ComFnc.ELog( 0, e.getMessage() );
                        }
                    }
                    break;
            }
        }
    };


    /***************************************************************************
     * 
     *  EventName : DriverServiceConn
     * 
     *
     * ************************************************************************/
    private ServiceConnection DriverServiceConn = new ServiceConnection()
    {

        public void onServiceConnected(ComponentName name, IBinder service) {
            _m_driverServiceIf = IDriverService.Stub.asInterface(service);
            _m_serviceBind = true;
            ComFnc.DLog( 5, "Service connect");

            try {
                // Pulls the current state as soon as the connection is made, so the screen matches
                // the service without waiting for the next broadcast.
                SetScreen( _m_driverServiceIf.getStatus(), _m_driverServiceIf.getErrorCode() );
            } catch (RemoteException e) {
                ComFnc.ELog( 0, "Service error : " + e.getMessage() );
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            ComFnc.DLog( 5, "Service disconnect");
            // The binding stays until unbindService, so _m_serviceBind is left as it is.
            _m_driverServiceIf = null;
        }

    };


    /***************************************************************************
     * 
     *  EventName : onCreate
     * 
     * @param savedInstanceState
     * 
     * ************************************************************************/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        ComFnc.DLog( 5, "Main:onCreate");

        // PresetManagement is initialised with this activity before the layout is built. onResume
        // initialises it again with the application context.
        PresetManagement.Init( this );
        PresetManagement.setDefaultSavePath( );

        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, otherwise Android throws.
        getWindow().requestFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        setTitle(R.string.app_detail_name);
        setContentView(R.layout.main);
        m_UsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);


        // UpdateViewVar has to run before SetScreen, because SetScreen hides every layout field
        // and would fail on fields that are still null. The first screen is always the no-scanner
        // one.
        this.UpdateViewVar();
        this.SetScreen(ScanCtlSharDef.STATUS_NOTFOUND_DEVICE, ScanCtlSharDef.ERR_NONE);

        // インテント、ブロードキャストレシーバ登録
        _m_Receiver = new StatusBroadcastReceiver();
        _m_IntentFilter = new IntentFilter();

        // Only broadcasts with this action reach the receiver. It is unregistered in onDestroy,
        // which pairs with this registration.
        _m_IntentFilter.addAction("MY_ACTION1");
        registerReceiver(_m_Receiver, _m_IntentFilter);

        // Keeps the soft keyboard hidden whenever this window gets focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    }

    /***************************************************************************
     * 
     *  EventName : onResume
     * 
     * ************************************************************************/
    @Override
    public void onResume() {
        ComFnc.DLog( 5, "Main:onResume");
        // Android delivers onActivityResult before onResume, so a guide closed with code 102 is
        // already in isUserGuideClosed here. If the service is not running and no permitted
        // scanner is found, nothing is started and the no-scanner screen set in onCreate stays.
        super.onResume();

        // 集約案（ユーザガイド閲覧or表示なし→サービスチェック→デバイスサーチ→サービス開始）
        if ( isUserGuideClosed || PresetManagement.isSkip ) {
            // ユーザガイドを閲覧 or 非表示が選択された場合

            if ( isServiceRunning() == false ) {
                // サービスが起動されていない場合

                if ( searchDevice() == true ) {
                    // デバイスが存在する場合

                    startService( new Intent( this, DriverService.class) );

                }

            } else {

                // サービスバインド
                Intent intent = new Intent( this, DriverService.class);
                // The return value of bindService is kept so onDestroy knows whether to unbind.
                // With BIND_AUTO_CREATE, a service that stopped in the meantime is created again.
                _m_serviceBind = bindService( intent, DriverServiceConn, BIND_AUTO_CREATE);

            }

        } else {
            // ユーザガイドを未閲覧を表示でない場合
            if ( isServiceRunning() == true ) {
                // サービスが起動中の場合、サービスバインド
                Intent intent = new Intent( this, DriverService.class );
                // A running service takes priority over the guide, which is then not shown.
                _m_serviceBind = bindService( intent, DriverServiceConn, BIND_AUTO_CREATE);

            } else {
                // ユーザガイド未閲覧の場合

                // ユーザガイド表示
                Intent intent = new Intent( this, UserGuideActivity.class);
                // Request code 101 is the one onActivityResult checks. The guide's result codes
                // 102 and 103 decide whether the next onResume goes on or the activity finishes.
                startActivityForResult( intent, 101 );

            }
        }

        PresetManagement.Init( getApplicationContext( ));
        // Forces the root frame to redraw after the screen state may have changed.
        FrameLayout _MainView = (FrameLayout) findViewById( R.id.MainView );
        _MainView.invalidate();
    }

    /***************************************************************************
     * 
     *  EventName : onDestroy
     * 
     * ************************************************************************/
    @Override
    protected void onDestroy() {
        ComFnc.DLog( 5, "Main:onDestroy");

        // Unbinds only if a bind succeeded, because unbindService on a connection that was never
        // bound throws IllegalArgumentException.
        if ( _m_serviceBind == true ) {
            unbindService( DriverServiceConn );
        }

        unregisterReceiver( _m_Receiver );

        super.onDestroy();
    }

    /***************************************************************************
     * 
     *  EventName : UpdateViewVar
     * 
     *
     * ************************************************************************/
    public void UpdateViewVar() {
        // Looks up every view that SetScreen and the click handler use, and attaches clickListener
        // to the clickable ones. It must run after each setContentView, because inflating again
        // replaces every view and leaves old references pointing at detached views. ErrorMessage3
        // gets no listener, so taps on it do nothing.
        _m_ErrorImageView = (ImageView) findViewById( R.id.ErrorWindow );
        _m_ErrorImageView.setOnClickListener( clickListener );

        _m_EndScanImageView = (ImageView) findViewById( R.id.endscannImageView );
        _m_EndScanImageView.setOnClickListener( clickListener );

        _m_clickDisppaerLayout = (LinearLayout) findViewById ( R.id.clickDisppaerLinearLayout );
        _m_clickDisppaerLayout.setOnClickListener( clickListener );

        _m_ErrorMessage1 = (TextView)findViewById( R.id.ErrorMessage1 );
        _m_ErrorMessage2 = (TextView)findViewById( R.id.ErrorMessage2 );
        _m_ErrorMessage3 = (TextView)findViewById( R.id.ErrorMessage3 );
        _m_ErrorMessage1.setOnClickListener( clickListener );
        _m_ErrorMessage2.setOnClickListener( clickListener );


        _m_NoConnectLayout = (LinearLayout) findViewById( R.id.noConnectLayout );
        _m_InitializingLayout = (LinearLayout) findViewById( R.id.InitialzingLayout );
        _m_ScanWaitLayout = (LinearLayout) findViewById( R.id.ScanWaitLayout );
        _m_ScanningLayout = (LinearLayout) findViewById( R.id.ScanningLayout );
        _m_ScanContinuingLayout = (LinearLayout) findViewById( R.id.ScanContinuingLayout );
        _m_ImageProcessLayout = (LinearLayout) findViewById( R.id.ImageProcessLayout );
        _m_ErrorLayout = (LinearLayout) findViewById( R.id.ErrorLayout );
    }

    /***************************************************************************
     * 
     *  EventName : onConfigurationChanged
     * 
     *
     * ************************************************************************/
    @Override
    public void onConfigurationChanged( Configuration newConfig ) {
        super.onConfigurationChanged( newConfig );

        // Inflating again picks the layout resources for the new configuration. The view fields
        // are then rebound and the stored status is drawn on them, so a rotation during a scan
        // keeps the same screen. A stored STATUS_CLOSE or an unknown status makes SetScreen finish
        // the activity here.
        setContentView(R.layout.main);
        this.UpdateViewVar();
        this.SetScreen( _m_nStatus, _m_nErrorCode );
    }


    /***************************************************************************
     * 
     *  EventName : onOptionsItemSelected
     * 
     * @param item
     * @return
     * 
     * ************************************************************************/
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        ComFnc.DLog(3, "ID : " + item.getItemId() );
        // Both items open their activity with request code 0, which onActivityResult ignores. True
        // is returned for every item, so the event counts as handled even for ids not listed.
        switch ( item.getItemId() ) {
            case R.id.item_setting :
                //----------------------プリセット設定
                ComFnc.DLog( 5, "Setting:onClick:Setting");
                Intent intentPresetActivity = new Intent(MainActivity.this, PresetActivity.class);
                startActivityForResult( intentPresetActivity, 0 );
                break;
            case R.id.item_info :
                //----------------------バージョン情報設定
                ComFnc.DLog( 5, "Setting:onClick:info");
                    Intent i = new Intent(MainActivity.this, InfoActivity.class );
                    startActivityForResult( i, 0 );
                    break;

        }

        return true;
    }

    /***************************************************************************
     * 
     *  EventName : onCreateOptionsMenu
     * 
     * @param menu
     * @return
     * 
     * ************************************************************************/
    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        super.onCreateOptionsMenu(menu);

        // Items come from main_menu and are handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }


    /***************************************************************************
     * 
     *  EventName : searchDevice
     * 
     * @return  true：対象デバイスあり、かつ権限取得済み
     * 
     * ************************************************************************/
    public boolean searchDevice() {
        // Walks every attached USB device and stops at the first one whose vendor and product id
        // match the scanner and that has permission. A match without permission is logged and the
        // search goes on, so an empty list or no permitted match returns false.
        boolean isDevice = false;
        HashMap<String, UsbDevice> usbList = m_UsbManager.getDeviceList();

        Iterator<UsbDevice> it = usbList.values().iterator();
        while( it.hasNext() ) {
            UsbDevice u = it.next();
            ComFnc.DLog( 5, "searchDevice : " + u );
            if( u.getVendorId()==ScanCtlSharDef.USB_DEVICE_VID && u.getProductId()==ScanCtlSharDef.USB_DEVICE_PID ) {
                if ( m_UsbManager.hasPermission(u) ) {
                    ComFnc.DLog(5, "searchDevice : Found target device");
                    isDevice = true;
                    break;
                } else {
                    ComFnc.ELog(0, "Cannot access: " + u.toString());
                }
            }
        }

        return isDevice;
    }


    /***************************************************************************
     * 
     *  EventName : isServiceRunning
     * 
     * @return
     * 
     * ************************************************************************/
    private boolean isServiceRunning() {
        ActivityManager manager = (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE );
        // Integer.MAX_VALUE lifts the limit on how many running services are returned, so the
        // driver service cannot be cut off the list.
        for (ActivityManager.RunningServiceInfo serviceInfo : manager.getRunningServices( Integer.MAX_VALUE )) {
            if ( _m_ServiceName.equals(serviceInfo.service.getClassName())) {
                return true;
            }
        }

        return false;
    }


    /***************************************************************************
     * 
     *  EventName : onActivityResult
     * 
     * @param requestCode
     * @param resultCode
     * @param data
     * 
     * ************************************************************************/
    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        ComFnc.DLog( 5, "Main:onActivityResult(" + requestCode + ", " + resultCode + ")" );

        // ユーザガイド閲覧済みフラグを建てる
        if ( requestCode == 101 ) {
             if ( resultCode == 102 ) {
                 isUserGuideClosed = true;
             } else if ( resultCode == 103 ) {
                 finish();
             }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }


    /***************************************************************************
     *
     *  EventName : SetScreen
     *
     * @param _status
     * @param _error_code
     *
     * ************************************************************************/
    public void SetScreen(int _status, int _error_code) {
        // Stored first, so onConfigurationChanged can redraw the same state later.
        _m_nStatus = _status;
        _m_nErrorCode = _error_code;

        // All seven layouts are hidden before one is shown, so at most one is visible afterwards.
        // STATUS_CLOSE and unknown statuses show none and finish the activity instead.
        _m_NoConnectLayout.setVisibility( View.GONE );
        _m_InitializingLayout.setVisibility( View.GONE );
        _m_ScanWaitLayout.setVisibility(View.GONE);
        _m_ScanningLayout.setVisibility( View.GONE );
        _m_ScanContinuingLayout.setVisibility( View.GONE );
        _m_ImageProcessLayout.setVisibility( View.GONE );
        _m_ErrorLayout.setVisibility( View.GONE );

        switch ( _status ) {
            case ScanCtlSharDef.STATUS_NOTFOUND_DEVICE:    // スキャナ未接続
                _m_NoConnectLayout.setVisibility( View.VISIBLE );
                break;
            case ScanCtlSharDef.STATUS_WAIT_INITIAL:    // 初期化中
                _m_InitializingLayout.setVisibility( View.VISIBLE );
                break;
            case ScanCtlSharDef.STATUS_WAIT_PAPER_IN:    // 読み取り待ち
            // STATUS_SCAN_SEQ_END shares the waiting screen with STATUS_WAIT_PAPER_IN.
            case ScanCtlSharDef.STATUS_SCAN_SEQ_END:
                _m_ScanWaitLayout.setVisibility( View.VISIBLE );
                break;
            case ScanCtlSharDef.STATUS_SCANNING:
                _m_ScanningLayout.setVisibility( View.VISIBLE );
                break;
            case ScanCtlSharDef.STATUS_SCAN_CONTINUE:    //スキャン継続中(継続実行時)
                _m_ScanContinuingLayout.setVisibility( View.VISIBLE );
                break;
            case ScanCtlSharDef.STATUS_IMAGEPROCESS:    //画像処理中
                _m_ImageProcessLayout.setVisibility( View.VISIBLE );
                break;
            // PDF creation reuses the image-processing screen.
            case ScanCtlSharDef.STATUS_MAKE_PDF:
                _m_ImageProcessLayout.setVisibility( View.VISIBLE );
                break;
            case ScanCtlSharDef.STATUS_CLOSE:    // アプリ終了
                finish();
                break;
            case ScanCtlSharDef.STATUS_ERROR0:    // エラー
            case ScanCtlSharDef.STATUS_ERROR1:
            case ScanCtlSharDef.STATUS_ERROR2:
                _m_ErrorLayout.setVisibility( View.VISIBLE );

                // エラーコード別のメッセージの設定
                switch ( _error_code ) {
                    case ScanCtlSharDef.ERR_RAM:
                    case ScanCtlSharDef.ERR_GRAM:
                    case ScanCtlSharDef.ERR_EEPROM:
                    case ScanCtlSharDef.ERR_USBCTLR:
                    case ScanCtlSharDef.ERR_EEPROM_1K:
                    case ScanCtlSharDef.ERR_CMDSEQERR:
                    case ScanCtlSharDef.ERR_UNDEFINECMD:
                    case ScanCtlSharDef.ERR_PARAMETER:
                    case ScanCtlSharDef.ERR_ATNON:
                    case ScanCtlSharDef.ERR_OPEN_SCANNER:
                    case ScanCtlSharDef.ERR_RECV_NACK:
                    case ScanCtlSharDef.ERR_USB_TRANSFER:
                    case ScanCtlSharDef.ERR_CORRECT_DUST_SHD:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_023 ) + String.format("(0x%04X)", _error_code), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_019 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_ADF_JAM:
                    case ScanCtlSharDef.ERR_PAPER_JAM:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_000 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_000 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_HOPPER_EMPTY:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_001 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_001 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_PICK_MISS:
                        // Unlike the hardware group above, this uses error_rep_023 without the hex
                        // code appended.
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_023 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_014 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_ADFCOVEROPEN:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_012 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_012 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_SHOOTERCLOSE:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_017 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_017 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_EMGSTOP:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_003 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_003 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_RUNERROR:
                    case ScanCtlSharDef.ERR_IMAGETRANSFER:
                    case ScanCtlSharDef.ERR_RAM_ERROR:
                    case ScanCtlSharDef.ERR_EEPROM_ERROR:
                    case ScanCtlSharDef.ERR_MOTOR_ERROR:
                    case ScanCtlSharDef.ERR_USB_DATA_TRANSFER:
                    case ScanCtlSharDef.ERR_USBCTLR_ERROR:
                    case ScanCtlSharDef.ERR_SFLASH_ERROR:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_014 ) + String.format("(0x%04X)", _error_code), TextView.BufferType.NORMAL );
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_014 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_OPTICALERROR:
                    case ScanCtlSharDef.ERR_OPTICALERROR2:
                    case ScanCtlSharDef.ERR_APL_OPTICALERROR:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_010 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_010 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_FULL_WORKSPACE:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_703 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_703 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_FULL_SAVESPACE:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_704 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_704 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_NOT_EXIST_SAVESPACE:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_705 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_705 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_CANNOT_WRITE_SAVESPACE:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_706 ), TextView.BufferType.NORMAL);
                        // error_rep_706 is paired with error_hwt_705, the same second message that
                        // ERR_NOT_EXIST_SAVESPACE uses.
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_705 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_EDGE_DETECT_JAM:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_020 ), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_020 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_NOT_EXIST_WORKSPACE:
                    case ScanCtlSharDef.ERR_CANNOT_WRITE_WORKSPACE:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_018 ) + String.format("(0x%04X)", _error_code), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_018 ), TextView.BufferType.NORMAL);
                        break;
                    case ScanCtlSharDef.ERR_GET_SAVE_PATH:
                    case ScanCtlSharDef.ERR_EXCEPTION_THREAD:
                    case ScanCtlSharDef.ERR_EXCEPTION_WAIT:
                    case ScanCtlSharDef.ERR_EXCEPTION_FILE:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_799 ) + String.format("(0x%04X)", _error_code), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_018 ), TextView.BufferType.NORMAL);
                        break;
                    // Codes not listed get the same text as the exception group, including their
                    // hex value.
                    default:
                        _m_ErrorMessage1.setText(getString( R.string.error_rep_799 ) + String.format("(0x%04X)", _error_code), TextView.BufferType.NORMAL);
                        _m_ErrorMessage2.setText(getString( R.string.error_hwt_018 ), TextView.BufferType.NORMAL);
                        break;
                }

                // STATUS_ERROR2 hides the third message, while STATUS_ERROR0 and STATUS_ERROR1
                // make it pulse without end.
                if ( _status == ScanCtlSharDef.STATUS_ERROR2 ) {
                    _m_ErrorMessage3.setVisibility(View.GONE);
                } else {
                    _m_ErrorMessage3.setVisibility(View.VISIBLE);
                    // With CycleInterpolator(1) the fraction follows sin(2πt), so alpha is 0.5 −
                    // 0.5·sin(2πt). Over each 3000 ms cycle it goes from 0.5 to 0.0 at 750 ms, to
                    // 1.0 at 2250 ms, and back to 0.5.
                    AlphaAnimation anime = new AlphaAnimation(0.5F, 0.0F);
                    anime.setDuration( 3000 );
                    anime.setInterpolator(new CycleInterpolator(1.0F));
                    anime.setRepeatCount( Animation.INFINITE );
                    _m_ErrorMessage3.startAnimation(anime);
                }
                break;
            default:
                // Any status not listed finishes the activity.
                finish();
        }
    }


    /*******************************************************************************
     *
     *  ClassName	:	StatusBroadcastReceiver
     *  Description	:	StatusBroadcastReciver
     *
     ******************************************************************************/
    public class StatusBroadcastReceiver extends BroadcastMessageReceiver
    {
        /*****************************************************************************
         * 
         * EventName 	:	onReceive
         * Description	:	onReceive
         * 
         * @param context
         * @param intent
         * 
         ****************************************************************************/
        @Override
        public void onReceive( Context context, Intent intent ) {
            // super.onReceive runs first; m_Status and m_ErrorCode below are inherited fields read
            // after that call.
            super.onReceive( context, intent );

            ComFnc.DLog( 4, "Main Broadcast Receive Status(" + ScanCtlSharDef.CnvDriverStatus( m_Status ) + ") code(" + ScanCtlSharDef.CnvErrCodeToString( m_ErrorCode ) + ")" );
            // STATUS_SHOW_GALLERY opens the chosen gallery app instead of changing the screen;
            // every other status goes to SetScreen.
            if ( m_Status == ScanCtlSharDef.STATUS_SHOW_GALLERY ) {
                try {
                    // Presets are reloaded so galleryIndex holds the stored setting before it is
                    // checked.
                    PresetManagement.Init( getApplicationContext() );
            
                    // 何らかの原因でギャラリが保持されていない or 範囲外の場合、既定値を保持
                    int galleryArraySize = ScanSnapSetting.galleryPackageNameArray.length;
                    // Valid indexes run from 0 to galleryArraySize − 1. For a size of 3, an index
                    // of 3 or −1 is replaced with the result of ComFnc.getGalleryPackageName,
                    // which is saved under galleryIndex and copied into PresetManagement.
                    if ( (PresetManagement.galleryIndex < 0) || (PresetManagement.galleryIndex > galleryArraySize - 1) ) {
                        int tempgalleryIndex = ComFnc.getGalleryPackageName( getApplicationContext() );
            
                        SharedPreferences.Editor edt = PreferenceManager.getDefaultSharedPreferences( getApplicationContext() ).edit();
                        edt.putInt( "galleryIndex", tempgalleryIndex );
                        edt.commit();
                        PresetManagement.galleryIndex = tempgalleryIndex;
                    }
            
                    // 保持されているギャラリ情報を元にギャラリ起動
                    if ( (PresetManagement.galleryIndex < galleryArraySize) && (PresetManagement.galleryIndex > -1) ) {
                        Intent intent1 = new Intent();
                        intent1.setClassName( ScanSnapSetting.galleryPackageNameArray[PresetManagement.galleryIndex], ScanSnapSetting.galleryClassNameArray[PresetManagement.galleryIndex]);
                        intent1.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        // The result comes back with request code 0, which onActivityResult
                        // ignores.
                        startActivityForResult( intent1, 0 );
                    }
        
                } catch ( Exception e ) {
                    // Any exception, such as ActivityNotFoundException when the gallery app is
                    // absent, is only logged.
                    ComFnc.ELog( 0, e.toString( ) );
                }
            } else {
                SetScreen( m_Status,m_ErrorCode );
            }
        }
    }
}
