/*
 * Supplies a version text, built by whichever class implements getVersion.
 */
package version;

public interface VersionProvider {
    String getVersion();
}
