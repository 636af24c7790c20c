package app.version;

/** A library's name and version. */
public abstract class LibraryInfo {
    public abstract String getLibraryName();

    public abstract String getVersion();
}
