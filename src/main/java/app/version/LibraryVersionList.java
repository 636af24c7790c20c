/*
 * Builds a space-separated "name/version" string. The libraries given to the constructor are
 * joined once, and each getVersionString call appends a fresh join of versionInfo's registered
 * libraries. The registered set is copied in a block synchronized on that set, so code changing it
 * must lock the same object.
 */
package app.version;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class LibraryVersionList implements VersionSource {

    public final VersionInfo versionInfo;
    public final String versionString;

    public LibraryVersionList(Set<LibraryInfo> libraries, VersionInfo versionInfo) {
        this.versionString = joinVersions(libraries);
        this.versionInfo = versionInfo;
    }

    /**
     * Example: a set holding a 1 and b 2 gives "a/1 b/2", with spaces only between entries and in
     * the set's iteration order; an empty set gives "".
     */
    public static String joinVersions(Set<LibraryInfo> libraryVersions) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryInfo> iterator = libraryVersions.iterator();
        while (iterator.hasNext()) {
            LibraryInfo libraryVersion = iterator.next();
            sb.append(libraryVersion.getLibraryName()).append('/').append(libraryVersion.getVersion());
            if (iterator.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    @Override // app.version.VersionSource
    public final String getVersionString() {
        // Snapshot of the registered libraries, taken under their lock
        Set registered;
        synchronized ((Set) this.versionInfo.libraries) {
            registered = new LinkedHashSet((Set) this.versionInfo.libraries);
        }
        if (registered.isEmpty()) {
            return this.versionString;
        }
        StringBuilder builder = new StringBuilder();
        // With an empty constructor set the result starts with a space, for example " c/3".
        builder.append(this.versionString).append(' ');
        builder.append(joinVersions(registered));
        return builder.toString();
    }
}
