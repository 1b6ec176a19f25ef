/*
 * Fetches a share link for one lock from the server and shows it as a QR code image plus copyable
 * text. onCreate reads the lock id from the intent and calls submit, which starts the request and
 * shows a loading state. call receives the outcome, switches to the UI thread and either shows an
 * error with a refresh button or renders the code. The rendered text is kept in string for the
 * copy button, and encodeAsBitmap also writes the image as a PNG under the public DCIM directory.
 */
package com.velnotix.yisuobao;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnotix.elocsdk.network.HttpTask;
import com.velnotix.elocsdk.network.request.RequestLockShareUrl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class QrcodeActivity extends BaseActivity implements View.OnClickListener, HttpTask.Callback {
    public static final String EXTRA_ID = "id";
    private Uri uri = null;
    private int lockId;
    String url = null;
    private String string;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_qrcode);

        // Defaults to 0 when the launching intent carries no id.
        lockId = getIntent().getIntExtra(EXTRA_ID, 0);
        submit();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_bar_left:
                onBackPressed();
                break;
            case R.id.refresh:
                submit();
                break;
            case R.id.copy_button:
                ClipboardManager cmb = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                // string stays null until a successful response has set it.
                cmb.setPrimaryClip(ClipData.newPlainText("分享锁", string));
                Snackbar.make(view, R.string.copy_success, Snackbar.LENGTH_SHORT).show();
                break;
        }
    }

    private void submit() {
        // The request starts before the views switch to the loading state, and hiding refresh
        // stops the button from starting a second request while this one runs.
        HttpTask task = new HttpTask(new RequestLockShareUrl(lockId), this);
        task.startParallel();

        findViewById(R.id.share_qrcode_progress).setVisibility(View.VISIBLE);
        TextView tvStatus = (TextView) findViewById(R.id.share_qrcode_status);
        tvStatus.setText(R.string.share_qrcode_network);
        tvStatus.setVisibility(View.VISIBLE);
        findViewById(R.id.refresh).setVisibility(View.GONE);
    }

    @Override
    public void call(int requestId, final int result, final Object response) {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.share_qrcode_progress).setVisibility(View.GONE);

                // Any status other than 200 is turned into a message by Tools.getErrorText, and
                // the refresh button comes back for a retry.
                if (result != 200){
                    TextView tvStatus = findViewById(R.id.share_qrcode_status);
                    tvStatus.setText(Tools.getErrorText(QrcodeActivity.this, result));
                    findViewById(R.id.refresh).setVisibility(View.VISIBLE);
                } else {
                    try {
                        // The cast, a missing url key in getString, and QR encoding can all throw
                        // inside this try; they are caught and only printed, so the loading text
                        // stays on screen.
                        JSONObject json = (JSONObject) response;
                        url = json.getString("url");

                        ImageView ivQRCode = (ImageView) findViewById(R.id.share_qrcode_qrcode);
                        ivQRCode.setImageBitmap(encodeAsBitmap(url));
                        ivQRCode.setVisibility(View.VISIBLE);

                        TextView tvString = (TextView) findViewById(R.id.share_qrcode_string);
                        string = getString(R.string.qrcode_url, url);
                        tvString.setText(string);
                        tvString.setVisibility(View.VISIBLE);
                        findViewById(R.id.button_layout).setVisibility(View.VISIBLE);

                        findViewById(R.id.share_qrcode_status).setVisibility(View.GONE);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    Bitmap encodeAsBitmap(String str) throws WriterException {
        QRCodeWriter writer = new QRCodeWriter();
        int size = Tools.dp2px(200, this);
        // Requests a square 200 dp in pixels; w and h are then read from the returned matrix
        // instead of reusing size.
        BitMatrix bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, size, size);
        int w = bitMatrix.getWidth();
        int h = bitMatrix.getHeight();
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            int offset = y * w;
            for (int x = 0; x < w; x++) {
                // Row-major fill: module (x, y) lands at y * w + x, opaque black when set and
                // opaque white otherwise; for w = 600, (5, 1) is index 605.
                pixels[offset + x] = bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, w, 0, 0, w, h);

        File f = null;
        try {
            f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "yisuobao/qr.png");
            FileOutputStream out = new FileOutputStream(f);
            // PNG is lossless, so the quality argument 0 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
            uri = Uri.fromFile(f);
            System.out.println(uri);
            System.out.println(f);
        } catch (IOException e) {
            // A failed write is only printed; the bitmap is returned either way, and uri keeps its
            // previous value.
            e.printStackTrace();
        }
        return bitmap;
    }
}
