/*
 * Stand-in for the camera, for tests only (it is not the device's camera). It is Robolectric's camera
 * shadow, with its default parameters (preview 640x480 NV21, flash modes auto/on/off, auto focus),
 * that also keeps the camera the app opened last and drops a one-shot preview callback after its
 * frame, as a camera does. show(text) hands that callback one frame holding the text as a QR code
 * made with ZXing; show(null) hands it a blank frame.
 *
 * Use: @Config(shadows = CameraStandIn.class) on the test class, then CameraStandIn.show(...).
 */
package com.velnotix.stub;

import android.hardware.Camera;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

import java.util.Arrays;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {
    private static Camera opened;
    private Camera.PreviewCallback oneShot;

    @Implementation
    protected static Camera open(int id) {
        opened = ShadowCamera.open(id);
        return opened;
    }

    @Implementation
    protected void setOneShotPreviewCallback(Camera.PreviewCallback callback) {
        oneShot = callback;
    }

    /** The camera the app opened last. */
    public static Camera opened() {
        return opened;
    }

    /**
     * Hands the one-shot preview callback of the open camera a frame of its preview size: white, with
     * the text as a black QR code in the middle (none when text is null). Fails when the camera is
     * released, not previewing or has no callback waiting, since then no frame would arrive.
     */
    public static void show(String text) throws WriterException {
        CameraStandIn camera = Shadow.extract(opened);
        if (camera.isReleased() || !camera.isPreviewing() || camera.oneShot == null) {
            throw new IllegalStateException("the camera is not waiting for a frame");
        }
        Camera.Size size = opened.getParameters().getPreviewSize();
        int pixels = size.width * size.height;
        // NV21: a luminance byte per pixel, then interleaved V and U at a quarter of the pixels.
        byte[] frame = new byte[pixels * 3 / 2];
        Arrays.fill(frame, 0, pixels, (byte) 0xff);
        Arrays.fill(frame, pixels, frame.length, (byte) 0x80);
        if (text != null) {
            int side = size.height * 2 / 3;
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, side, side);
            int left = (size.width - code.getWidth()) / 2;
            int top = (size.height - code.getHeight()) / 2;
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        frame[(top + y) * size.width + left + x] = 0x10;
                    }
                }
            }
        }
        Camera.PreviewCallback callback = camera.oneShot;
        camera.oneShot = null;
        callback.onPreviewFrame(frame, opened);
    }
}
