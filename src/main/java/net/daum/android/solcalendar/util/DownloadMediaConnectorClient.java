/*
 * Scans one downloaded file through a MediaScannerConnection and disconnects once that file's scan
 * completes.
 */
package net.daum.android.solcalendar.util;

import android.media.MediaScannerConnection;
import android.net.Uri;

class DownloadMediaConnectorClient implements MediaScannerConnection.MediaScannerConnectionClient {
    MediaScannerConnection MEDIA_SCANNER_CONNECTION;
    String filePath;
    
    public DownloadMediaConnectorClient(String filePath) {
        this.filePath = filePath;
    }
    
    /**
     * Must be called with the connection built around this client before it connects, because
     * onMediaScannerConnected uses this field.
     */
    public void setScanner(MediaScannerConnection msc) {
        this.MEDIA_SCANNER_CONNECTION = msc;
    }

    @Override
    public void onMediaScannerConnected() {
        MEDIA_SCANNER_CONNECTION.scanFile(filePath, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // Disconnects only when the completed path equals the one requested.
        if(path.equals(filePath)) {
            MEDIA_SCANNER_CONNECTION.disconnect();
        }
    }
}
