// Stands in for QRCodeReaderView (com.dlazaro66.qrcodereaderview, not served). The camera is a
// device: nothing is captured here, and a decoded text reaches the listener from the host side.
package com.dlazaro66.qrcodereaderview;

import android.content.Context;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class QRCodeReaderView extends FrameLayout {

    public interface OnQRCodeReadListener {
        void onQRCodeRead(String text, PointF[] points);
    }

    private OnQRCodeReadListener listener;
    private boolean decodingEnabled;
    private boolean cameraStarted;

    public QRCodeReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnQRCodeReadListener(OnQRCodeReadListener listener) {
        this.listener = listener;
    }

    public void setQRDecodingEnabled(boolean decodingEnabled) {
        this.decodingEnabled = decodingEnabled;
    }

    /**
     * Empty here, as is setBackCamera, because no camera is ever opened; the library's view passes
     * this interval to its camera's autofocus and switches its preview to the back-facing camera.
     */
    public void setAutofocusInterval(long autofocusIntervalInMs) {
    }

    public void setBackCamera() {
    }

    public void startCamera() {
        cameraStarted = true;
    }

    public void stopCamera() {
        cameraStarted = false;
    }

    /**
     * The host side hands a decoded text in, as the camera's decoder would while it runs.
     */
    public void onDecoded(String text) {
        if (listener != null && decodingEnabled && cameraStarted)
            listener.onQRCodeRead(text, new PointF[0]);
    }
}
