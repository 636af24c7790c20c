package app.version;

/** Gives the version string of the libraries in use. */
public interface VersionSource {
    String getVersionString();
}
