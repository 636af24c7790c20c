package ble;

import java.util.ArrayList;
import java.util.UUID;

// This interface is implemented by objects that want to receive BLE data
// Each listener registers the service data and characteristics which it is interested in. The BLE
// detector component aggregates all of these in order to find devices providing the data.
// When it finds this data, it calls the "notifyValue" function of the listener
public interface BleServiceListener
{
	// Called by the BLE detector with a data value, an end of message, the adapter state or a pairing change
	// messageType is 0 for a value, 1 for end of message, 2 for the adapter state and 3 for a pairing change
	public void notifyValue(int messageType, String characteristicUuid, Object value);

	// This listener only registers for one service
	public String getServiceUuid();

	// Called to register for a set of characteristics under the listener's service
	public ArrayList<UUID> getCharacteristicUuids();
}
