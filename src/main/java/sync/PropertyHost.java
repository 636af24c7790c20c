package sync;

/**
 * A unit whose values (time, markers, x, y, states...) are kept in step with other units through
 * its Syncable.
 */
public interface PropertyHost {
    Syncable getSyncable();

    /**
     * Publishes the unit's current position through its Syncable; true when it was sent on.
     */
    boolean syncPosition(boolean notify, boolean force);

    /**
     * A value, in percent, that a linked unit sends to this one.
     */
    void applySyncValue(String property, float value, boolean notify);

    /**
     * The script tells whether the unit is driven from outside and whether a change is being applied.
     */
    default void setSyncStatus(Boolean dirty, Boolean syncing) {
        getSyncable().dirty = dirty != null && dirty;
        getSyncable().syncing = syncing != null && syncing;
    }
}
