/*
 * Opens the back camera in a QR decoder view and hands the first decoded text back to the calling
 * activity. The result defaults to RESULT_CANCELED, so leaving through the up button or back
 * returns no data. A successful read stores the text under the RESULT extra with RESULT_OK and
 * finishes. The camera runs only between onResume and onPause.
 */
package com.zenvavan.glocomgo.ui.setup;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenvavan.glocomgo.R;
import com.zenvavan.glocomgo.utils.Logger;
import com.dlazaro66.qrcodereaderview.QRCodeReaderView;

public class QrCodeReaderActivity extends AppCompatActivity implements QRCodeReaderView.OnQRCodeReadListener {

    public final static String TAG = QrCodeReaderActivity.class.getSimpleName();
    /**
     * Intent extra key under which the decoded QR text is returned.
     */
    public final static String RESULT = "RESULT";

    private QRCodeReaderView qrCodeReaderView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code_reader);

        Toolbar toolbar = findViewById(R.id.activity_module_toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        qrCodeReaderView = findViewById(R.id.qr_decoder_view);
        qrCodeReaderView.setOnQRCodeReadListener(this);
        qrCodeReaderView.setQRDecodingEnabled(true);
        // Autofocus is retriggered every 2000 milliseconds.
        qrCodeReaderView.setAutofocusInterval(2000L);
        qrCodeReaderView.setBackCamera();
        // Set before any read, so every exit that does not pass through returnResult reports a
        // cancelled result.
        setResult(RESULT_CANCELED);
    }

    @Override
    public void onQRCodeRead(String text, PointF[] points) {
        Logger.d(TAG, "onQRCodeRead: " + text);
        returnResult(text);
    }

    @Override
    protected void onResume() {
        super.onResume();
        qrCodeReaderView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        qrCodeReaderView.stopCamera();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Packs the decoded text into a new intent, marks the result OK and closes the activity,
     * ending the scan after the first read.
     */
    private void returnResult(String text) {
        Intent returnIntent = new Intent();
        returnIntent.putExtra(RESULT,text);
        setResult(RESULT_OK,returnIntent);
        finish();
    }
}
