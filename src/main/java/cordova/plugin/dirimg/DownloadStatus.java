/*
 * Contract for reporting whether a single download succeeded.
 */
package cordova.plugin.dirimg;

public interface DownloadStatus {
    public void getStatus(Boolean downloadSuccessful);
}
