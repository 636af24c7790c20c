/*
 * Runs Bluetooth LE in two roles. As a client it scans for the registered services and connects to
 * each advertiser it finds. As a server it advertises those services from a GATT server.
 * setCodeMap rebuilds the services and characteristics from the BleServiceListener views named by
 * codeMap, and incoming values and events fan out to those views through notifyValue. Startup runs
 * startListening, startBle, a Dexter permission check, then startLeScan and startAdvertising;
 * stopAll undoes it. sendMessage feeds a client write queue and a server notification queue, each
 * sent one operation at a time under lock, which the callback classes also take.
 */
package ble;

import app.feature.BaseSensorListener;
import app.util.ActivityUtils;
import logging.Logger;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import ui.model.ViewProxy;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import app.config.AppGlobals;

import com.karumi.dexter.Dexter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

// This is a single BLE event detector object which serves the data it receives to a list of PSCBLEDetectorView objects
public final class BleDetector extends BaseSensorListener {

	/**
	 * Writes to this characteristic are read as one unsigned byte in handleCharacteristicWrite,
	 * but only when its service is not dataServiceUuid.
	 */
	public static final UUID valueCharacteristicUuid = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");
	/**
	 * Writes to any characteristic of this service are parsed as a float, or else as text chunks,
	 * in handleCharacteristicWrite.
	 */
	public static final UUID dataServiceUuid = UUID.fromString("0000fadd-0000-1000-8000-00805f9b34fb");

	public BluetoothManager bluetoothManager;
	public BluetoothAdapter bluetoothAdapter;
	/**
	 * True from the point startBle passes its checks until stopAll. It makes startBle return
	 * early, and the state receiver reads it to decide whether to restart or stop.
	 */
	public boolean started = false;
	/**
	 * The scanner and advertiser are looked up once and cached. stopAll stops them but keeps the
	 * references for the next start.
	 */
	public BluetoothLeScanner leScanner;
	public LeScanCallback scanCallback;
	public BroadcastReceiver stateReceiver;
	public BluetoothLeAdvertiser leAdvertiser;
	/**
	 * Non-null only between startAdvertising and stopAll; startAdvertising opens a server only
	 * while this is null.
	 */
	public BluetoothGattServer gattServer;
	/**
	 * Replaced on each startAdvertising so that stopAll stops the advertising set that is running.
	 */
	public PeripheralAdvertiseCallback advertiseCallback;
	public PeripheralGattCallback gattServerCallback;

	// For receiving messages

	// While messages are received in chunks, the message is assembled here
	public HashMap<BluetoothGattCharacteristic, String> pendingValues = new HashMap<BluetoothGattCharacteristic, String>();

	// Queues of characteristic writes waiting to be actioned
	public ArrayList<BluetoothGattCharacteristic> pendingDescriptorWrites = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * Client writes waiting for writeNextCharacteristic, oldest first; queued descriptor writes
	 * always go before these.
	 */
	public ArrayList<BluetoothGattCharacteristic> pendingCharacteristicWrites = new ArrayList<BluetoothGattCharacteristic>();
	/**
	 * Characteristic objects currently sitting in pendingCharacteristicWrites. sendMessage uses it
	 * to queue each object once, and an entry leaves it when its write is dequeued.
	 */
	public HashSet<BluetoothGattCharacteristic> writingCharacteristics = new HashSet<BluetoothGattCharacteristic>();

	// Queue of notifications waiting to be sent for server characteristics
	public ArrayList<HashMap> notificationQueue = new ArrayList<HashMap>();

	// True if queues of writes or notifications are currently being processed
	public boolean writeInProgress = false;
	/**
	 * Set while a server notification waits for onNotificationSent. sendMessage starts sending
	 * only when this is false and the queue is empty.
	 */
	public boolean notifyInProgress = false;

	// Mutex
	public final Object lock = new Object();

	// Connected BLE peripherals (client)
	public HashMap<BluetoothDevice, BluetoothGatt> connectedGatts = new HashMap<BluetoothDevice, BluetoothGatt>();

	// Connected BLE centrals (server)
	public HashSet<BluetoothDevice> serverConnectedDevices = new HashSet<BluetoothDevice>();

	// Services we scan for and advertise. If any subscriber listens to a service, advertise it.
	public ArrayList<ParcelUuid> serviceUuids = new ArrayList<ParcelUuid>();

	// The characteristics registered by all subscribers, by service
	public HashMap<ParcelUuid, ArrayList<UUID>> characteristicsByService = new HashMap<ParcelUuid, ArrayList<UUID>>();

	public BleDetector(Context context) {
		super(context);
	}

	/**
	 * Derives serviceUuids and characteristicsByService from the listeners in codeMap. Codes
	 * without a BleServiceListener view are skipped. A service named by several listeners appears
	 * once, with the union of their characteristics. A service UUID that fails to parse is logged
	 * and skips only that listener.
	 */
	@Override
	public final void setCodeMap(Map codeMap) {
		this.codeMap = codeMap;

		// Refresh serviceUuids to the list of registered services
		serviceUuids = new ArrayList<ParcelUuid>();
		characteristicsByService = new HashMap<ParcelUuid, ArrayList<UUID>>();
		for (String code : this.codeMap.keySet()) {
			ViewProxy view = ((ScriptManager) manager).proxyFor(code);
			if (view != null && view instanceof BleServiceListener) {
				String uuid = ((BleServiceListener)view).getServiceUuid();
				try {
					ParcelUuid serviceUuid = ParcelUuid.fromString(uuid);
					if (!serviceUuids.contains(serviceUuid)) {
						serviceUuids.add(serviceUuid);
					}

					// Set up the associations between characteristics and services
					ArrayList<UUID> characteristics = ((BleServiceListener)view).getCharacteristicUuids();
					ArrayList<UUID> existing = null;
					// Example: listener A (service S, characteristics c1, c2) and listener B
					// (service S, characteristics c2, c3) leave S mapped to c1, c2, c3.
					if ((existing = characteristicsByService.get(serviceUuid)) == null) {
						characteristicsByService.put(serviceUuid, characteristics);
					} else {
						for (UUID characteristic : characteristics) {
							if (!existing.contains(characteristic)) {
								existing.add(characteristic);
							}
						}
					}
				} catch (final Exception ignored) {
					ignored.printStackTrace();
				}
			}
		}
		// Null rather than empty means no services. startLeScan then scans without filters, and
		// startAdvertising does nothing.
		if (serviceUuids.isEmpty()) {
			serviceUuids = null;
		}

		// Restart listening if we had started before
		if (listening) {
			// stopAll(false) keeps the state receiver registered and clears started, so startBle
			// rebuilds scanning and advertising with the new services.
			stopAll(false);
			startBle();
		}
	}

	@Override
	public final void startListening() {
		// The adapter-state receiver checks listening before restarting, so it is set before
		// startBle, which may wait for that receiver when the adapter is off.
		listening = true;
		startBle();
	}

	@Override
	public final void stopListening() {
		// Clearing listening first keeps the receiver from restarting; stopAll(true) also
		// unregisters it.
		listening = false;
		stopAll(true);
	}

	// FUNCTIONS TO HANDLE BLE CHARACTERISTIC UPDATES

	public final void checkAdapterState() {
		if (bluetoothAdapter != null) {
			// Transitional states such as STATE_TURNING_ON are skipped. ON reports true and OFF
			// reports false to every BleServiceListener, ready or not.
			int state = bluetoothAdapter.getState();
			if (state == BluetoothAdapter.STATE_ON ||
				state == BluetoothAdapter.STATE_OFF) { // Only settled on and off states are reported
				for (String code : codeMap.keySet()) {
					ViewProxy view = ((ScriptManager) manager).proxyFor(code);
					if (view != null && view instanceof BleServiceListener) {
						// 2: adapter state
						((BleServiceListener) view).notifyValue(2, null, state == BluetoothAdapter.STATE_ON);
					}
				}
			}
		}
	}

	/**
	 * Delivers to ready listeners whose lowercased service UUID equals the characteristic's
	 * service UUID string (UUID.toString is lowercase) and whose characteristic list contains this
	 * characteristic. Each match receives the value twice, once keyed by the uppercase UUID string
	 * and once by the lowercase one. Per BleServiceListener, type 0 is a value and type 1 an end
	 * of message.
	 */
	@TargetApi(18)
	public final void notifyListeners(int type, BluetoothGattCharacteristic characteristic, Object value) {
		final UUID uuid = characteristic.getUuid();

		// Send a characteristic notification of a certain type to all interested listeners
		for (String code : codeMap.keySet()) {
			ViewProxy view = ((ScriptManager) manager).proxyFor(code);
			if (view != null && view instanceof BleServiceListener && view.isReady()) {
				BleServiceListener listener = ((BleServiceListener)view);
				if (listener.getServiceUuid() != null && listener.getServiceUuid().toLowerCase().equals(characteristic.getService().getUuid().toString())) {
					if (listener.getCharacteristicUuids().contains(uuid)) {
						listener.notifyValue(type, uuid.toString().toUpperCase(), value);
						listener.notifyValue(type, uuid.toString().toLowerCase(), value);
					}
				}
			}
		}
	}

	// BLUETOOTH: LOW POWER HARDWARE OPERATION

	@TargetApi(21)
	public final boolean isBleSupported() {
		// Requires the LE system feature and API 21 or later. The multiple-advertisement check is
		// made only while the adapter is on, so an adapter that is off passes and startBle then
		// waits for it to turn on.
		return AppGlobals.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) &&
			(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) &&
			((bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) || (bluetoothAdapter.isMultipleAdvertisementSupported()));
	}

	/**
	 * Issues at most one GATT write per call: a queued descriptor write first, otherwise the
	 * oldest characteristic write. writeInProgress stays true until a call finds both queues
	 * empty. A failed entry is already dequeued, so the recursive retry moves to the next entry
	 * and ends at empty queues. The lock is reentrant, so recursing while holding it is allowed.
	 */
	@TargetApi(21) public final void writeNextCharacteristic(BluetoothGatt gatt) {
		synchronized (lock) {
			try {
				if (!pendingDescriptorWrites.isEmpty()) {

					BluetoothGattCharacteristic charToWriteDescriptor = pendingDescriptorWrites.remove(0);
					// Notifications are enabled locally, then the fixed-UUID descriptor is written
					// with ENABLE_NOTIFICATION_VALUE. If the characteristic lacks that descriptor,
					// desc is null, and the exception is caught below, which skips to the next
					// entry.
					gatt.setCharacteristicNotification(charToWriteDescriptor, true);
					BluetoothGattDescriptor desc = charToWriteDescriptor.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
					desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
					if (!gatt.writeDescriptor(desc)) {
						throw new Exception("writeDescriptor failed!");
					}
					writeInProgress = true;
				} else if (!pendingCharacteristicWrites.isEmpty()) {
					BluetoothGattCharacteristic charToWrite = pendingCharacteristicWrites.remove(0);
					// Removing it here lets sendMessage queue the same characteristic again while
					// this write is in flight.
					writingCharacteristics.remove(charToWrite);
					if (!gatt.writeCharacteristic(charToWrite)) {
						throw new Exception("writeCharacteristic failed!");
					}
					writeInProgress = true;
				} else {
					writeInProgress = false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();

				// If an exception occurs we still want to try the next characteristic
				writeInProgress = false;
				writeNextCharacteristic(gatt);
			}
		}
	}

	/**
	 * Sends the head of notificationQueue without confirmation (the false argument).
	 * PeripheralGattCallback.onNotificationSent clears notifyInProgress and calls this again, so
	 * the queue drains one notification per callback. A failed entry is already removed, so the
	 * recursion skips it and stops at an empty queue.
	 */
	@TargetApi(21) public final void sendNextNotification() {
		synchronized (lock) {
			if (!notificationQueue.isEmpty()) {
				// Entries are taken from the front, so each device receives its value before its
				// EOM entry.
				HashMap data = notificationQueue.remove(0);
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) data.get("characteristic");
				BluetoothDevice device = (BluetoothDevice) data.get("device");
				// All entries share one characteristic object, so each entry sets the value it
				// carries just before sending. An end-of-message entry sets it to "EOM".
				if (data.get("EOM") != null && ((Boolean)data.get("EOM")).booleanValue()) {
					characteristic.setValue("EOM");
				} else if (data.get("value") != null) {
					characteristic.setValue((byte[]) data.get("value"));
				}

				try {
					boolean result = gattServer.notifyCharacteristicChanged(device, characteristic, false);
					if (!result) {
						throw new Exception("notifyCharacteristicChanged failed!");
					}
					notifyInProgress = true;
				} catch (Exception ex) {
					ex.printStackTrace();

					// If an exception occurs we still want to try the next characteristic
					notifyInProgress = false;
					sendNextNotification();
				}
			} else {
				notifyInProgress = false;
			}
		}
	}

	// Public functions

	@TargetApi(18)
	public final void sendMessage(String characteristicUuid, java.lang.Object o, boolean eom) {
		// Sends o, a String or byte[], in two ways. Client side, it writes to every connected
		// peripheral characteristic with this UUID that supports write-without-response. Server
		// side, it notifies every connected central through the matching characteristic of any
		// registered service. Any other type of o leaves the previous value in place. eom adds an
		// "EOM" notification after each server message only; client writes get none.
		Logger.verbose("sendBLEMessage " + o);

		synchronized (lock) {
			for (Map.Entry<BluetoothDevice, BluetoothGatt> pair : connectedGatts.entrySet()) {
				BluetoothGatt gatt = pair.getValue();

				for (BluetoothGattService s : gatt.getServices()) {
					for (BluetoothGattCharacteristic characteristic : s.getCharacteristics()) {
						final int charaProp = characteristic.getProperties();

						// UUID.toString gives lowercase, so characteristicUuid must be passed in
						// lowercase to match here.
						if (characteristic.getUuid().toString().equals(characteristicUuid)
							&& (charaProp & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0) {
							if (o instanceof String) {
								characteristic.setValue((String)o);
							} else if (o instanceof byte[]) {
								characteristic.setValue((byte[])o);
							}
							characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
							// A characteristic already queued is not added again. Its value was
							// just overwritten above, so the pending write sends this latest
							// message instead of the earlier one.
							if (!writingCharacteristics.contains(characteristic)) {
								// Checked before adding, so writing starts here only from an idle
								// queue; otherwise the entry waits for the next
								// writeNextCharacteristic call.
								boolean wasEmpty = isQueueIdle();
								pendingCharacteristicWrites.add(characteristic);
								writingCharacteristics.add(characteristic);
								if (wasEmpty) {
									writeNextCharacteristic(gatt);
								}
							}
						}
					}
				}
			}
		}

		// PeripheralGattCallback fills serverConnectedDevices as centrals connect and disconnect.
		if (!serverConnectedDevices.isEmpty()) {
			if (gattServer != null) {
				for (ParcelUuid suuid : serviceUuids) {
					BluetoothGattService s = gattServer.getService(UUID.fromString(suuid.toString()));
					if (s == null) {
						continue;
					}
					BluetoothGattCharacteristic bluetoothGattCharacteristic = s.getCharacteristic(UUID.fromString(characteristicUuid));

					if (bluetoothGattCharacteristic != null) {
						synchronized (lock) {
							for (BluetoothDevice device : serverConnectedDevices) {
								if (o instanceof String) {
									bluetoothGattCharacteristic.setValue((String)o);
								} else if (o instanceof byte[]) {
									bluetoothGattCharacteristic.setValue((byte[])o);
								}
								// Taken before this device's entries are added. Example: with
								// centrals A and B and eom true, the queue receives value A, EOM
								// A, value B, EOM B in that order, and sendNextNotification runs
								// here only if the queue was idle at that device's turn.
								Boolean startSend = notificationQueue.isEmpty() && !notifyInProgress;
								HashMap data = new HashMap();
								data.put("characteristic", bluetoothGattCharacteristic);
								data.put("device", device);
								// The bytes are captured per entry at queue time because the same
								// characteristic object is set again for the next device or
								// message.
								data.put("value", bluetoothGattCharacteristic.getValue());
								notificationQueue.add(data);
								if (eom) {
									HashMap endData = new HashMap();
									endData.put("characteristic", bluetoothGattCharacteristic);
									endData.put("device", device);
									endData.put("EOM", true);
									notificationQueue.add(endData);
								}
								if (startSend) {
									sendNextNotification();
								}
							}
						}
					}
				}
			}
		}
	}

	@TargetApi(18)
	public final void startBle() {
		// started stays true until stopAll, so later calls do nothing.
		if (started) {
			return;
		}

		// Each object is fetched only if not cached. The assignment inside the condition both
		// caches it and tests for null, and a failure at one step skips the later lookups.
		if ( bluetoothManager == null &&
			( (bluetoothManager = (BluetoothManager) ActivityUtils.getTopActivity().getSystemService(Context.BLUETOOTH_SERVICE)) == null ) ) {
			Logger.error("PSCBLEDetectorView", "Unable to initialize BluetoothManager.");
		} else if (bluetoothAdapter == null &&
			 ( (bluetoothAdapter = bluetoothManager.getAdapter() ) == null ) ) {
			Logger.error("PSCBLEDetectorView", "Unable to obtain a BluetoothAdapter.");
		} else {
			if (leScanner == null) {
				try {
					// NoSuchMethodError is caught so that a platform lacking this method leaves
					// the scanner null and only logs.
					leScanner = bluetoothAdapter.getBluetoothLeScanner();
				} catch (java.lang.NoSuchMethodError ignored) {
				}

				if (leScanner == null) {
					Logger.error("PSCBLEDetectorView", "Unable to obtain a BluetoothLeScanner.");
				}
			}

			// The advertiser is only looked up once a scanner is available
			if (leScanner != null && leAdvertiser == null) {
				try {
					leAdvertiser = bluetoothAdapter.getBluetoothLeAdvertiser();
				} catch (java.lang.NoSuchMethodError ignored) {
				}
				if (leAdvertiser == null) {
					Logger.error("PSCBLEDetectorView", "Unable to obtain a BluetoothLeAdvertiser.");
				}
			}
		}

		// Listeners hear the adapter state on every start attempt, including ones that stop below.
		checkAdapterState();

		if (!isBleSupported()) {
			Logger.error("PSCBLEDetectorView", "BLE Not Supported");
		}
		else if (bluetoothAdapter.getState() != BluetoothAdapter.STATE_ON) {
			// The adapter is present but off, so the STATE_ON case of the receiver calls startBle
			// again later.
			registerStateReceiver();
		}
		else {
			// Set before the asynchronous permission check, so a second startBle returns at the
			// guard while the check is pending.
			started = true;
			ArrayList<String> permissions = new ArrayList<String>();
			permissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
			permissions.add(Manifest.permission.BLUETOOTH_ADMIN);
			permissions.add(Manifest.permission.BLUETOOTH);
			// These permissions exist only from API level S, so they are requested only there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				permissions.add(Manifest.permission.BLUETOOTH_SCAN);
				permissions.add(Manifest.permission.BLUETOOTH_ADVERTISE);
				permissions.add(Manifest.permission.BLUETOOTH_CONNECT);
			}

			// This is for Android 10
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				permissions.add(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
			}

			// onSameThread delivers the result on the calling thread; PermissionListener2 then
			// starts scanning and advertising only if every permission is granted.
			Dexter.withActivity(ActivityUtils.getTopActivity())
				.withPermissions(permissions).withListener(new PermissionListener2(this)).onSameThread().check();
		}
	}

	/**
	 * Registers at most one receiver for adapter state changes. It survives stopAll(false) so a
	 * restart can follow STATE_ON, and only stopAll(true) removes it. Errors thrown while
	 * registering are swallowed.
	 */
	public final void registerStateReceiver() {
		if (stateReceiver == null) {
			stateReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(final Context context, Intent intent) {
					if (intent.getAction().equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
						final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
						switch (state) {
							case BluetoothAdapter.STATE_ON:
								checkAdapterState();
								// Does not restart once listening stopped or while already started.
								if (!started && listening) {
									startBle();
								}
								break;
							// Turning off stops everything but keeps the receiver and the
							// listening flag, so the STATE_ON case can restart.
							case BluetoothAdapter.STATE_OFF:
								checkAdapterState();
								if (started) {
									stopAll(false);
								}
								break;
						}
					}
				}
			};
			try {
				IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
				getContext().registerReceiver(stateReceiver, filter);
			} catch (Error err) {
			}
		}
	}

	/**
	 * Stops scanning, closes every client connection, stops advertising, cancels server
	 * connections and closes the server. It then replaces every queue, flag and device map with an
	 * empty one. The cached manager, adapter, scanner and advertiser stay for the next startBle.
	 * Paired devices are dropped without a type 3 notification. destroy additionally unregisters
	 * the state receiver.
	 */
	public final void stopAll(boolean destroy) {
		started = false;

		// Client connections are closed only inside this check, since they are opened from scan
		// results.
		if (leScanner != null) {
			if (scanCallback != null) {
				leScanner.stopScan(scanCallback);
			}
			for (BluetoothGatt gatt : connectedGatts.values()) {
				if (gatt != null) {
					gatt.disconnect();
					gatt.close();
				}
			}
		}

		if (leAdvertiser != null) {
			if (advertiseCallback != null) {
				leAdvertiser.stopAdvertising(advertiseCallback);
			}
		}

		if (gattServer != null) {
			try {
				for (BluetoothDevice d : serverConnectedDevices) {
					gattServer.cancelConnection(d);
				}
				gattServer.close();
			} catch (final Exception ignore) {
				ignore.printStackTrace();
			}
			// Null lets the next startAdvertising open a fresh server.
			gattServer = null;
		}

		if (destroy) {
			if (stateReceiver != null) {
				try {
					getContext().unregisterReceiver(stateReceiver);
				} catch (Error err) {
				}
				stateReceiver = null;
			}
		}

		pendingValues = new HashMap<BluetoothGattCharacteristic, String>();
		pendingDescriptorWrites = new ArrayList<BluetoothGattCharacteristic>();
		pendingCharacteristicWrites = new ArrayList<BluetoothGattCharacteristic>();
		writingCharacteristics = new HashSet<BluetoothGattCharacteristic>();
		notificationQueue = new ArrayList<HashMap>();

		writeInProgress = false;
		notifyInProgress = false;

		connectedGatts = new HashMap<BluetoothDevice, BluetoothGatt>();
		serverConnectedDevices = new HashSet<BluetoothDevice>();
		pairedDevices = new HashMap<BluetoothDevice, Boolean>();
	}

	/**
	 * A new LeScanCallback replaces any earlier one, so stopAll stops this scan. It uses
	 * low-latency mode with one filter per registered service. When serviceUuids is null the
	 * filter list is null, which reports every advertiser.
	 */
	public static void startLeScan(BleDetector detector) {
		detector.scanCallback = new LeScanCallback(detector);
		ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
		ArrayList<ScanFilter> filters = null;
		if (detector.serviceUuids != null) {
			filters = new ArrayList<ScanFilter>();
			for (ParcelUuid uuid : detector.serviceUuids) {
				filters.add(new ScanFilter.Builder().setServiceUuid(uuid).build());
			}
		}
		detector.leScanner.startScan(filters, settings, detector.scanCallback);
	}

	/**
	 * Opens the GATT server only when none is open and services exist, reusing one
	 * PeripheralGattCallback across restarts. Each characteristic is write-without-response plus
	 * notify, readable and writable. A service with no characteristic list is left off the server
	 * but is still advertised below.
	 */
	public static void startAdvertising(BleDetector detector) {
		if (detector.gattServer == null && detector.serviceUuids != null) {
			detector.gattServer = detector.bluetoothManager.openGattServer(detector.getContext(), detector.gattServerCallback != null ? detector.gattServerCallback : (detector.gattServerCallback = new PeripheralGattCallback(detector)));
			for (ParcelUuid serviceUuid : detector.serviceUuids) {
				BluetoothGattService service = new BluetoothGattService(
					UUID.fromString(serviceUuid.toString()),
					BluetoothGattService.SERVICE_TYPE_PRIMARY);

				ArrayList<UUID> characteristics = detector.characteristicsByService.get(serviceUuid);
				if (characteristics != null) {
					for (UUID characteristic : characteristics) {
						service.addCharacteristic(
							new BluetoothGattCharacteristic(characteristic,
							(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY),
							(BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE))
						);
					}
					detector.gattServer.addService(service);
				}
			}
		}
		if (detector.serviceUuids != null) {
			// Advertising is connectable with timeout 0, so it runs until stopAll stops it. The
			// device name and TX power are left out, and every service UUID is listed.
			detector.advertiseCallback = new PeripheralAdvertiseCallback();
			AdvertiseSettings.Builder settings = new AdvertiseSettings.Builder()
				.setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
				.setConnectable(true)
				.setTimeout(0)
				.setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM);
			AdvertiseData.Builder data = new AdvertiseData.Builder()
				.setIncludeTxPowerLevel(false)
				.setIncludeDeviceName(false);
			for (ParcelUuid serviceUuid : detector.serviceUuids) {
				data.addServiceUuid(serviceUuid);
			}
			detector.leAdvertiser.startAdvertising(settings.build(), data.build(), detector.advertiseCallback);
		}
	}

	// Notified of pairing with a device
	public HashMap<BluetoothDevice, Boolean> pairedDevices = new HashMap<BluetoothDevice, Boolean>();
	/**
	 * The first call for a device records it, sends type 3 true to each BleServiceListener and
	 * returns true. Later calls return false, such as the subscription that follows a connection.
	 */
	public static boolean onDevicePaired(BleDetector detector, BluetoothDevice device) {
		if (detector.pairedDevices.get(device) == null) {
			synchronized (detector.lock) {
				Logger.debug("PSCBLEDetectorView", "Paired with device: " + device);
				detector.pairedDevices.put(device, Boolean.TRUE);
				for (String code : detector.codeMap.keySet()) {
					ViewProxy view = ((ScriptManager) detector.manager).proxyFor(code);
					if (view != null && view instanceof BleServiceListener) {
						// 3: pairing change
						((BleServiceListener) view).notifyValue(3, null, Boolean.TRUE);
					}
				}
			}
			return true;
		}
		return false;
	}
	/**
	 * Inverse of onDevicePaired, except that only ready views are told; a device never recorded as
	 * paired returns false without notifying.
	 */
	public static boolean onDeviceUnpaired(BleDetector detector, BluetoothDevice device) {
		if (detector.pairedDevices.get(device) != null) {
			synchronized (detector.lock) {
				Logger.debug("PSCBLEDetectorView", "UnPaired with device: " + device);
				detector.pairedDevices.remove(device);
				for (String code : detector.codeMap.keySet()) {
					ViewProxy view = ((ScriptManager) detector.manager).proxyFor(code);
					if (view != null && view instanceof BleServiceListener && view.isReady()) {
						// 3: pairing change
						((BleServiceListener) view).notifyValue(3, null, Boolean.FALSE);
					}
				}
			}
			return true;
		}
		return false;
	}

	// Notified of a characteristic write
	public static boolean handleCharacteristicWrite(BleDetector detector, BluetoothGattCharacteristic characteristic, boolean storeBuffer) {
		// Returns true only when a data-service write is not numeric. Example with storeBuffer
		// true: chunks "Hel", "lo", "EOM" build "Hello" in pendingValues and then send it as type
		// 1. A write of "3.5" sends type 0 with 3.5f and returns false. A chunk that parses as a
		// float, such as "12", is reported as a value rather than appended.
		boolean notify = false;

		// Characteristics of the data service carry either a number or text chunks ended by "EOM";
		// the 00002a19-0000-1000-8000-00805f9b34fb characteristic carries an unsigned 8-bit value

		if (characteristic.getService().getUuid().equals(dataServiceUuid)) {
			String input = characteristic.getStringValue(0);
			try {
				detector.notifyListeners(0, characteristic, Float.parseFloat(input));
			} catch (Exception ignore) {
				if (storeBuffer) {
					if (input.equals("EOM")) {
						try {
							// The end-of-message notification carries the text buffered for this
							// characteristic, which is then dropped.
							detector.notifyListeners(1, characteristic, detector.pendingValues.get(characteristic));
						} catch (Exception e) {
							e.printStackTrace();
						}
						detector.pendingValues.remove(characteristic);
					} else {
						// Append the chunk to the message received so far
						String str;
						if ((str = detector.pendingValues.get(characteristic)) == null) {
							detector.pendingValues.put(characteristic, input);
						} else {
							detector.pendingValues.put(characteristic, str + input);
						}
					}
				} else {
					// Without buffering, non-numeric text only signals type 1 with a null value;
					// the text is not passed on.
					detector.notifyListeners(1, characteristic, null);
				}
				notify = true;
			}
		} else if (characteristic.getUuid().equals(valueCharacteristicUuid)) {
			// Reads the first byte unsigned, so 0xFF becomes 255.0f; notify stays false on this
			// branch.
			int add = characteristic.getIntValue(BluetoothGattCharacteristic.FORMAT_UINT8, 0);
			detector.notifyListeners(0, characteristic, (float)add);
		}
		return notify;
	}

	/**
	 * sendMessage uses this to decide whether to start writeNextCharacteristic itself.
	 */
	public final boolean isQueueIdle() { return pendingDescriptorWrites.isEmpty() && pendingCharacteristicWrites.isEmpty() && !writeInProgress; }
}
