/*
 * Logs whether advertising started or failed, with the error code on failure; it changes no
 * detector state.
 */
package ble;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseSettings;

import logging.Logger;

public final class PeripheralAdvertiseCallback extends AdvertiseCallback {
	@Override
	public final void onStartFailure(int errorCode) {
		Logger.error("PSCBLEDetectorView", "Peripheral Advertise Failed: " + errorCode);
	}
	@Override
	public final void onStartSuccess(AdvertiseSettings settingsInEffect) {
		Logger.debug("PSCBLEDetectorView", "Peripheral Advertise Started.");
	}
}
