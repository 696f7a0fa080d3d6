/*
 * Finds a USB device whose vendor and product IDs match ScanCtlSharDef and which the app already
 * has permission to use. It then picks the first interface on that device whose class, subclass
 * and protocol are all 0xFF, opens a connection and claims that interface. The three fields
 * mDevice, mInterface and mDeviceConnection hold this state between calls. The expected order is
 * searchDevice, then Open, which closes any earlier connection before running GetInterFace and
 * Connect. Close keeps mDevice so Open can run again, while Release also clears mDevice so the
 * next searchDevice scans afresh.
 */
package com.belnonex.pfu.ScanSnapManager;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Iterator;

public class UsbDeviceBase {
    private static final int USB_DEVICE_CLASS = 0xFF; // CLASS_VENDOR_SPEC
    private static final int USB_DEVICE_SUBCLASS = 0xFF;
    private static final int USB_DEVICE_PROTOCOL = 0xFF;
    public UsbDevice mDevice;
    public final UsbManager mUsbManager;
    public UsbInterface mInterface;
    public UsbDeviceConnection mDeviceConnection;

    public UsbDeviceBase(UsbManager _usbManager) {
        mUsbManager = _usbManager;
        mDevice = null;
        mInterface = null;
        mDeviceConnection = null;
    }

    /**
     * A cached device returns true at once without being checked again. A matching device without
     * permission is logged and skipped, and the loop goes on, so the first permitted match wins.
     */
    public boolean searchDevice() {
        if (mDevice == null) {
            Iterator<UsbDevice> deviceIterator = mUsbManager.getDeviceList().values().iterator();
            while (deviceIterator.hasNext()) {
                UsbDevice dev = deviceIterator.next();
                ComFnc.DLog(5, "searchDevice : " + dev);
                if ((dev.getVendorId() == ScanCtlSharDef.USB_DEVICE_VID) && (dev.getProductId() == ScanCtlSharDef.USB_DEVICE_PID)) {
                    if (!mUsbManager.hasPermission(dev)) {
                        ComFnc.ELog(0, "Cannot access: " + dev.toString());
                    } else {
                        mDevice = dev;
                        ComFnc.DLog(5, "searchDevice : Found target device");
                        return true;
                    }
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns false when no device is cached or no interface matches; on failure mInterface is
     * left as it was.
     */
    public boolean GetInterFace() {
        if (mDevice != null) {
            int interfaceCount = mDevice.getInterfaceCount();
            for (int interfaceID = 0; interfaceID < interfaceCount; interfaceID++) {
                UsbInterface lintf = mDevice.getInterface(interfaceID);
                if ((lintf.getInterfaceClass() == USB_DEVICE_CLASS) &&
                        (lintf.getInterfaceSubclass() == USB_DEVICE_SUBCLASS) &&
                        (lintf.getInterfaceProtocol() == USB_DEVICE_PROTOCOL)) {
                    ComFnc.DLog(5, "GetInterFace : Found scanner interface");
                    mInterface = lintf;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Needs both mDevice and mInterface set, otherwise returns false without opening anything.
     * Passing false to claimInterface does not force the kernel driver off. If the claim fails,
     * the new connection is closed, so mDeviceConnection stays null.
     */
    public boolean Connect() {
        boolean ret = false;

        if ((mDevice != null) && (mInterface != null)) {
            UsbDeviceConnection lConn = mUsbManager.openDevice(mDevice);
            if (lConn != null) {
                ComFnc.DLog(5, "Open : Succeeded");
                if (lConn.claimInterface(mInterface, false)) {
                    ComFnc.DLog(5, "Open : claim interface succeeded");
                    mDeviceConnection = lConn;
                    ret = true;
                } else {
                    ComFnc.DLog(0, "Open : claim interface failed");
                    lConn.close();
                }
            } else {
                ComFnc.ELog(0, "Open  : Failed");
            }

        }
        return ret;
    }

    public boolean Open() {
        // Close clears mInterface, which is why GetInterFace has to run again before Connect.
        Close();
        if (GetInterFace()) {
            if (Connect()) {
                return true;
            }
        }
        return false;
    }

    public void Close() {
        if (mDeviceConnection != null) {
            // The interface is released only when a connection exists; with no connection,
            // mInterface is left untouched.
            if (mInterface != null) {
                //インターフェース開放
                mDeviceConnection.releaseInterface(mInterface);
                mInterface = null;
                ComFnc.DLog(5, "Close : Already opened inteface close");
            }
            //USBドライバが持つデバイス接続情報を閉じる
            mDeviceConnection.close();
            mDeviceConnection = null;
            ComFnc.DLog(5, "Close : Already open device close");
        }
    }

    /**
     * Clearing mDevice makes the next searchDevice enumerate the USB devices again.
     */
    public void Release() {
        ComFnc.DLog(5, "Release");
        Close();
        mDevice = null;
    }
}
