// Stands in for OnProgressListener of the audiowave-progressbar library (not served).
package rm.com.audiowave;

/**
 * Receives the drag start, the drag end and every progress change.
 */
public interface OnProgressListener {
    void onStartTracking(float progress);

    void onStopTracking(float progress);

    void onProgressChanged(float progress, boolean byUser);
}
