package beacon;

import org.altbeacon.beacon.InternalBeaconConsumer;

/**
 * Declares nothing beyond InternalBeaconConsumer, so its contract is unchanged.
 */
@Deprecated
public interface LegacyBeaconSource extends InternalBeaconConsumer {

}
