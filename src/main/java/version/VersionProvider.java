package version;

/**
 * Tells the versions of the libraries in use.
 */
public interface VersionProvider {
    String getVersion();
}
