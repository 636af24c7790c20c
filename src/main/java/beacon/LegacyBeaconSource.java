package beacon;

/**
 * Declares nothing beyond BeaconSource, so its contract is unchanged.
 */
@Deprecated
public interface LegacyBeaconSource extends BeaconSource {

}
