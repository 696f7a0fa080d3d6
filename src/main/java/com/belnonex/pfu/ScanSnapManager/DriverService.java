/*
 * Background service that owns the scanner's DeviceDriver and exposes it to clients through an
 * IDriverService binder. onCreate loads presets, clears the workspace, removes oversized log files
 * and builds the driver from the USB manager. Each start command starts the driver thread, and
 * onDestroy stops it.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.app.Service;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.RemoteException;

public class DriverService extends Service {
	 public DeviceDriver m_S1100DeviceDriver;

	 /**
	  * Binder implementation that forwards every call to m_S1100DeviceDriver, so it depends on
	  * onCreate having built the driver before any client binds.
	  */
	 private IDriverService.Stub S1100DriverSerciceIf = new IDriverService.Stub() {
			
		@Override
		public int getStatus() throws RemoteException {
			return (m_S1100DeviceDriver.getDriverStatus());
		}

		@Override
		public void setEvent(int _event) throws RemoteException {
			m_S1100DeviceDriver.setStatusEvent(_event);
		}

		@Override
		public int getErrorCode() throws RemoteException {
			return (m_S1100DeviceDriver.getDriverErrorCode());
		}

		@Override
		public void endScan() throws RemoteException {
			 // Only sets the driver's imageClickEndScanning flag and returns at once.
			 m_S1100DeviceDriver.imageClickEndScanning = true;
		}


	};

	@Override
	public void onCreate() {

		PresetManagement.Init(this.getApplicationContext());
		ComFnc.DLog(5,"Service:onCreate");
		PresetManagement.clearWorkSpace();

		// 2MBを超えたログファイルを削除する
		ComFnc.TryRemoveLargeFile("/mnt/sdcard/Pictures/ScanSnapLog/SSMA_C_Log.log", 2097152L);
		ComFnc.TryRemoveLargeFile("/mnt/sdcard/Pictures/ScanSnapLog/SSMA_JAVA_Log.log", 2097152L);

		m_S1100DeviceDriver = new DeviceDriver(getApplicationContext(),
				(UsbManager) getSystemService(USB_SERVICE));

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ComFnc.DLog(5,"Service:onStartCommand" + " Received start id " + startId + ": " + intent);
		m_S1100DeviceDriver.thread_start();
		// START_STICKY asks the system to recreate the service after it is killed. onStartCommand
		// then runs again and starts the driver thread again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		ComFnc.DLog(5,"Service:onDestroy");
		m_S1100DeviceDriver.thread_stop();

	}

	@Override
	public IBinder onBind(Intent intent) {
		ComFnc.DLog(5,"Service:onBind");
		return S1100DriverSerciceIf;
	}

}
