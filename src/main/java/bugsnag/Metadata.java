package bugsnag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Diagnostic values attached to reports, grouped by tab name.
 */
public final class Metadata extends ConcurrentHashMap<String, Map<String, Object>> {
}
