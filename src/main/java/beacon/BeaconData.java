/*
 * Parcelable subclass of the AltBeacon Beacon type that adds no fields. The CREATOR rebuilds
 * instances through the Parcel constructor, which hands all reading to Beacon, and writeToParcel
 * also defers to Beacon, so the write and read orders stay matched.
 */
package beacon;

import android.os.Parcel;
import android.os.Parcelable;

import org.altbeacon.beacon.Beacon;

public final class BeaconData extends Beacon {
    /**
     * Parcelable requires this creator so the platform can unmarshal BeaconData objects and arrays
     * of them.
     */
    public static final Parcelable.Creator<BeaconData> CREATOR = new Parcelable.Creator<BeaconData>() {
        @Override
        public BeaconData createFromParcel(Parcel parcel) {
            return new BeaconData(parcel);
        }

        @Override
        public BeaconData[] newArray(int i) {
            return new BeaconData[i];
        }
    };

    @Override
    public final int describeContents() {
        // 0 means the parcel holds no special objects such as file descriptors.
        return 0;
    }

    public BeaconData() {
    }

    public BeaconData(Parcel parcel) {
        super(parcel);
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i) {
        super.writeToParcel(parcel, i);
    }
}
