/*
 * Callback for the Dexter check that startBle runs on its calling thread. If any permission is
 * denied, none of the startup steps run.
 */
package ble;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

// Starts scanning, advertising and watching the adapter state once all permissions are granted
public final class PermissionListener2 implements MultiplePermissionsListener {
	public final BleDetector detector;

	/**
	 * Continues the request without showing a rationale.
	 */
	@Override public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
		token.continuePermissionRequest();
	}
	@Override public final void onPermissionsChecked(MultiplePermissionsReport report) {
		// registerStateReceiver does nothing if a receiver already exists, for example from an
		// earlier start while the adapter was off.
		if (report.areAllPermissionsGranted()) {
			BleDetector.startLeScan(detector);
			BleDetector.startAdvertising(detector);
			detector.registerStateReceiver();
		}
	}

	public PermissionListener2(final BleDetector detector) { super(); this.detector = detector; }
}
