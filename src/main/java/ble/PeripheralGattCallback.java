/*
 * Handles the GATT server side for the detector. It tracks which centrals are connected and
 * reports connections and notification subscriptions as pairings. It passes written characteristic
 * values to BleDetector.handleCharacteristicWrite. It also moves the notification queue forward
 * after each sent notification.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothProfile;

import java.util.Arrays;
import java.util.UUID;

import logging.Logger;

public final class PeripheralGattCallback extends BluetoothGattServerCallback {

	public final BleDetector detector;

	@Override
	public final void onNotificationSent(BluetoothDevice device, int status) {
		super.onNotificationSent(device, status);
		Logger.verbose("Peripheral onNotificationSent " + device.toString() + " " + status);

		// Clearing the flag and calling sendNextNotification sends the next queued entry;
		// sendMessage starts the queue only when it is idle, so without this the queue would stop
		// after its first entry.
		detector.notifyInProgress = false;
		detector.sendNextNotification();
	}
	@Override
	public final void onConnectionStateChange(BluetoothDevice device, int status, int newState) {
		super.onConnectionStateChange(device, status, newState);
		Logger.debug("PSCBLEDetectorView", "Peripheral onConnectionStateChange " + status + " " + newState);

		synchronized (detector.lock) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Logger.debug("PSCBLEDetectorView", "Peripheral STATE_CONNECTED " + device);
				// sendMessage notifies the devices in this set, so membership has to follow
				// connection state.
				detector.serverConnectedDevices.add(device);

				BleDetector.onDevicePaired(detector, device);

			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Logger.debug("PSCBLEDetectorView", "Peripheral STATE_DISCONNECTED " + device.toString());
				detector.serverConnectedDevices.remove(device);

				detector.gattServer.cancelConnection(device);

				BleDetector.onDeviceUnpaired(detector, device);
			}
		}
	}
	@Override
	public final void onDescriptorWriteRequest(BluetoothDevice device, int requestId, BluetoothGattDescriptor descriptor, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
		super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value);
		// Every descriptor write is answered with success, echoing the written value, before the
		// subscription check.
		if (responseNeeded) {
			detector.gattServer.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
		}
		// Subscribing to notifications also counts as a pairing; onDevicePaired ignores a device
		// it already reported on connect.
		if (descriptor.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) && Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
			Logger.verbose("Peripheral subscribeToCharacteristic " + device.toString());

			BleDetector.onDevicePaired(detector, device);
		}
	}
	@Override
	public final void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic, boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
		super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded, offset, value);
		Logger.verbose("Peripheral onCharacteristicWriteRequest " + characteristic.getUuid().toString());

		// The value is stored on the server characteristic first because handleCharacteristicWrite
		// reads it from there. storeBuffer is false, so text writes are not assembled and
		// listeners get type 1 with null.
		characteristic.setValue(value);

		BleDetector.handleCharacteristicWrite(detector, characteristic, false);
	}

	public PeripheralGattCallback(final BleDetector detector) { super(); this.detector = detector; }
}
