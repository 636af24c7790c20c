/*
 * Drives one peripheral's connection for BleDetector, sharing the detector's lock, characteristic
 * map and pending-write queue with its other clients. A connect starts service discovery.
 * Discovery queues every notifying characteristic the detector registered for that service. Each
 * finished write advances the queue. A disconnect forgets and closes the connection.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Client side, one per peripheral: discovers its services, queues the notification subscriptions
 * of the registered characteristics and passes notified values to the detector.
 */
public final class GattClientCallback extends BluetoothGattCallback {

	public final BleDetector detector;
	public final BluetoothDevice device;

	public GattClientCallback(BleDetector detector, BluetoothDevice device) {
		this.detector = detector;
		this.device = device;
	}

	@Override
	public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
		if (newState == BluetoothProfile.STATE_CONNECTED) {
			gatt.discoverServices();
		} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
			// Removal happens under the detector's lock because connectedGatts is shared with the
			// detector's other callers.
			synchronized (detector.lock) {
				detector.connectedGatts.remove(device);
			}
			gatt.close();
			BleDetector.onDeviceUnpaired(detector, device);
		}
	}

	@Override
	public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (status != BluetoothGatt.GATT_SUCCESS) {
			return;
		}
		synchronized (detector.lock) {
			// Read before anything is added: if the queue was idle, no write is in flight, so it
			// must be started here; otherwise a later write callback moves on to these entries.
			boolean wasIdle = detector.isQueueIdle();
			for (BluetoothGattService service : gatt.getServices()) {
				ArrayList<UUID> characteristics = detector.characteristicsByService.get(new ParcelUuid(service.getUuid()));
				if (characteristics == null) {
					continue;
				}
				for (UUID uuid : characteristics) {
					BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
					// Characteristics missing from the service, or without the notify property,
					// are skipped and never queued.
					if (characteristic != null && (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
						detector.pendingDescriptorWrites.add(characteristic);
					}
				}
			}
			if (wasIdle) {
				detector.writeNextCharacteristic(gatt);
			}
		}
		// Called after the lock is released, and only when discovery succeeded.
		BleDetector.onDevicePaired(detector, device);
	}

	@Override
	public final void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
		// The queue advances whatever the status, so one failed write does not stall the rest.
		detector.writeNextCharacteristic(gatt);
	}

	@Override
	public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
		detector.writeNextCharacteristic(gatt);
	}

	@Override
	public final void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
		BleDetector.handleCharacteristicWrite(detector, characteristic, true);
	}
}
