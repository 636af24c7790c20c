package app.component;

import java.util.Map;

/**
 * A unit the script can give the ids of the units that observe it (setObservableUnits).
 */
public interface ComponentLifecycle {
    void setObservableUnits(Map units);
}
