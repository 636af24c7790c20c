package app.version;

import java.util.HashSet;
import java.util.Set;

/** The libraries registered at run time; readers lock the set while they copy it. */
public final class VersionInfo {
    public final Set<LibraryInfo> libraries = new HashSet<>();
}
