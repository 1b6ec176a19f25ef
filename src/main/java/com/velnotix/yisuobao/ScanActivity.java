/*
 * Scans QR codes live through a ScanView or from an image the user picks, and hands the decoded
 * text to UrlActivity as a URI. Each resume passes the camera view the result of the camera
 * permission check, and each pause stops it before the activity pauses. Picked images are decoded
 * off the main thread in identify and sent down the same onResult path as live scans. When
 * UrlActivity reports success, the scanner closes as well.
 */
package com.velnotix.yisuobao;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.InputStream;

public class ScanActivity extends BaseActivity implements ScanView.Callback {

    /**
     * Request codes that tell onActivityResult whether a result came from the image picker or from
     * UrlActivity.
     */
    private static final int READ_REQUEST_CODE = 1;
    private static final int SUBMIT_URL = 2;

    private ToolTip tooltips;
    ScanView scanView;
    private Permission permission = new Permission(R.drawable.permission_camera, R.string.permission_camera_text, Manifest.permission.CAMERA);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.scan);

        scanView = (ScanView) findViewById(R.id.scan_view);
        scanView.setCallback(this);
        tooltips = new ToolTip(this);
        // The same ToolTip instance is the long-press listener for both title buttons.
        findViewById(R.id.scan_switch).setOnLongClickListener(tooltips);
        findViewById(R.id.scan_flash).setOnLongClickListener(tooltips);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The permission is checked on every resume, so a permission granted while the activity
        // was in the background takes effect when it returns.
        scanView.onResume(permission.checkPermission(this));
    }

    @Override
    protected void onPause() {
        scanView.onPause();
        super.onPause();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scan_switch:
                scanView.switchCamera();
                break;
            case R.id.scan_flash:
                scanView.switchFlash((ImageView) view);
                break;
            case R.id.scan_view:
                scanView.autoFocus();
                break;
            case R.id.title_bar_left:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    finishAfterTransition();
                else finish();
                break;
            case R.id.title_bar_right:
                // ACTION_OPEN_DOCUMENT with CATEGORY_OPENABLE and an image MIME type limits the
                // picker to images that can be opened as streams; the choice comes back under
                // READ_REQUEST_CODE.
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");

                startActivityForResult(intent, READ_REQUEST_CODE);

                break;
        }
    }

    @Override
    public void onResult(Result result) {
        Intent intent = new Intent(this, UrlActivity.class);
        // The decoded text becomes the intent's data URI, sent with a from_inner extra set to
        // true.
        Uri data = Uri.parse(result.getText());
        intent.setData(data);
        intent.putExtra("from_inner", true);
        startActivityForResult(intent, SUBMIT_URL);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        switch (requestCode) {
            case READ_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK && resultData != null) {
                    // The document selected by the user won't be returned in the intent.
                    // Instead, a URI to that document will be contained in the return intent
                    // provided to this method as a parameter.
                    // Pull that URI using resultData.getData().
                    identify(resultData.getData());
                }
                break;
            case SUBMIT_URL:
                // Only a successful UrlActivity closes the scanner; otherwise the user stays here
                // and can scan again.
                if (resultCode == RESULT_OK)
                    finish();
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    private void identify(final Uri imageUri) {
        AsyncTask<Uri, Integer, String> asyncTask = new AsyncTask<Uri, Integer, String>() {
            @Override
            protected String doInBackground(Uri... params) {
                try {
                    InputStream in = getContentResolver().openInputStream(params[0]);
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();

                    // Copies the decoded image into an ARGB int array, which RGBLuminanceSource
                    // turns into luminance; HybridBinarizer then thresholds it for QRCodeReader.
                    int width = bitmap.getWidth();
                    int height = bitmap.getHeight();
                    int[] pixels = new int[width * height];
                    bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
                    RGBLuminanceSource source = new RGBLuminanceSource(width, height, pixels);
                    BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
                    QRCodeReader reader = new QRCodeReader();
                    Result result = reader.decode(binaryBitmap);
                    ScanActivity.this.onResult(result);

                } catch (Exception e) {
                    // Every failure in the block ends in the same no_qrcode toast, whether the
                    // stream can't be read, the image can't be decoded, or no QR code is found.
                    Tools.showToast(ScanActivity.this, R.string.no_qrcode, Toast.LENGTH_LONG);
                }
                return null;
            }
        };
        asyncTask.execute(imageUri);
    }
}
