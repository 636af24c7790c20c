/*
 * Immutable pair of library name and version. equals accepts any LibraryInfo and compares name and
 * version through its getters. hashCode mixes the two strings with the multiplier 1000003, so
 * equal pairs hash alike. Both fields must be non-null, since equals, hashCode and the
 * version-list join read them directly.
 */
package app.version;

public final class LibraryVersion extends LibraryInfo {
    public final String libraryName;
    public final String version;

    public LibraryVersion(String libraryName, String version) {
        this.libraryName = libraryName;
        this.version = version;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof LibraryInfo) {
            LibraryInfo that = (LibraryInfo) obj;
            return this.libraryName.equals(that.getLibraryName()) && this.version.equals(that.getVersion());
        }
        return false;
    }

    @Override
    public final int hashCode() {
        int hash = 1000003 ^ this.libraryName.hashCode();
        return (hash * 1000003) ^ this.version.hashCode();
    }

    @Override
    public final String toString() {
        return "LibraryVersion{libraryName=" + this.libraryName + ", version=" + this.version + "}";
    }

    @Override
    public final String getLibraryName() {
        return this.libraryName;
    }

    @Override
    public final String getVersion() {
        return this.version;
    }
}
