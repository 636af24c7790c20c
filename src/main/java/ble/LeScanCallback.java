/*
 * Connects to each device seen in scan results, at most once per device. The first result for a
 * device opens a GATT client connection without auto-connect and stores it in the detector's
 * connectedGatts under its lock, where sendMessage writes to it and stopAll closes it. Scan
 * failures are only logged with their error code.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import logging.Logger;
import app.util.ActivityUtils;

//  Connect the advertisers we find
public final class LeScanCallback extends ScanCallback {
	public final BleDetector detector;
	@Override public final void onScanFailed(int errorCode) {
		Logger.error("PSCBLEDetectorView", "LEScanner scan Failed: " + errorCode);
	}
	@Override public final void onScanResult(int callbackType, ScanResult result) {
		final BluetoothDevice device = result.getDevice();
		if (detector.connectedGatts.get(device) == null) {
			Logger.verbose("connectToDevice: " + device.toString());
			synchronized (detector.lock) {
				detector.connectedGatts.put(device, device.connectGatt(ActivityUtils.getTopActivity(), false, new GattClientCallback(detector, device)));
			}
		}
	}

	public LeScanCallback(final BleDetector detector) { super(); this.detector = detector; }
}
