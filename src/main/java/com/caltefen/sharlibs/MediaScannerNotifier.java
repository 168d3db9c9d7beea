package com.caltefen.sharlibs;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Asks the media scanner to scan one file, so the gallery lists it. Constructing it is enough: it
 * connects, scans the file once connected and disconnects when the scan completes.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

    private final MediaScannerConnection m_connection;
    private final String m_path;
    private final String m_mimeType;

    public MediaScannerNotifier(Context context, String path, String mimeType) {
        m_path = path;
        m_mimeType = mimeType;
        m_connection = new MediaScannerConnection(context, this);
        m_connection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        m_connection.scanFile(m_path, m_mimeType);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        m_connection.disconnect();
    }
}
