// Stand-in for the USB scanner's connection: the shadow of UsbDeviceConnection (listed in
// robolectric.properties) that carries DeviceDriver's bulk transfers to the attached StandInScanner.
package com.belnonex.pfu.ScanSnapManager.stubs;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Both overloads ignore the timeout, unlike Android, where a bulk transfer waits up to that many
 * milliseconds.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowScannerConnection extends ShadowUsbDeviceConnection {

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return StandInScanner.transfer(endpoint, buffer, 0, length);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        return StandInScanner.transfer(endpoint, buffer, offset, length);
    }
}
