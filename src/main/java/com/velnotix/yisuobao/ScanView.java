/*
 * Shows a camera preview and decodes QR codes from it one frame at a time with ZXing, passing each
 * decoded result to a registered Callback. A SurfaceView is inserted as the first child, and a
 * child whose id is scan_mask becomes the scan window, with a ScanViewMask overlay that shades the
 * area around it. The host calls onResume and onPause: resume opens the camera, and the surface
 * callback starts the preview. Each frame request is one-shot, so onPreviewFrame re-arms the next
 * request through a posted Runnable. Camera state changes run in synchronized methods, and most
 * camera calls catch and drop their exceptions.
 */
package com.velnotix.yisuobao;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.client.android.camera.CameraConfigurationUtils;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.LinkedList;
import java.util.List;

public class ScanView extends FrameLayout implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Receives each decoded QR result from onPreviewFrame; a frame with no readable code produces
     * no call.
     */
    public interface Callback{
        void onResult(Result result);
    };

    /**
     * Null while no camera is open; volatile because switchFlash, autoFocus and the re-arm
     * Runnable read it without taking the lock.
     */
    private volatile Camera camera = null;
    private SurfaceView preview;
    private ImageView maskView;
    private ScanViewMask scanViewMask;
    /**
     * True from startPreview until stopPreview, so startPreview can stop a running preview before
     * it restarts.
     */
    private boolean previewing;
    /**
     * Index of the last camera that opened successfully; onResume reopens it and switchCamera
     * steps on from it.
     */
    private int cameraIndex = 0;
    /**
     * Holds the mask's hit rectangle in view coordinates and is then overwritten with that
     * rectangle mapped into preview-frame coordinates.
     */
    private Rect rect = new Rect();
    /**
     * Preview frame size read in setFocusArea; onPreviewFrame depends on it, and startPreview sets
     * it before it asks for the first frame.
     */
    private Camera.Size size;
    private QRCodeReader reader = new QRCodeReader();
    private volatile Callback callback = null;
    private boolean flash;
    /**
     * Time of the last autofocus request or completion, used to limit refocusing on failed decodes
     * to once a second.
     */
    private long lastFocusTime = 0;

    public ScanView(Context context) {
        super(context);
        init(context, null);
    }

    public ScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScanView);
        init(context, a);
        a.recycle();
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScanView);
        init(context, a);
        a.recycle();
    }

    public ScanView(Context context, AttributeSet attrs, int defStyleAttr,
                    int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScanView);
        init(context, a);
        a.recycle();
    }

    private void init(Context context, TypedArray a){
        preview = new SurfaceView(context);
        // Index 0 keeps the preview surface under the children inflated from layout, so the mask
        // and hint draw over it.
        addView(preview, 0);
        preview.getHolder().addCallback(this);
        flash = false;
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        // The overlay added below triggers this method again, but its id is not scan_mask, so it
        // does not recurse.
        if (child.getId() == R.id.scan_mask){
            try{
                // A scan_mask child that is not an ImageView throws here, and no overlay is
                // created.
                maskView = (ImageView)child;
                scanViewMask = new ScanViewMask(getContext());
                scanViewMask.setMaskView(maskView);
                addView(scanViewMask);
            }catch (ClassCastException ex){
                ex.printStackTrace();
            }
        }
    }

    /**
     * grant says whether camera access is allowed; with it the camera opens and the preview waits
     * for the surface callback, without it the preview is hidden and the hint asks for permission.
     */
    public void onResume(boolean grant){
        TextView tip = (TextView)findViewById(R.id.scan_hint);
        if (grant){
            preview.setVisibility(View.VISIBLE);
            openCamera(cameraIndex);
            tip.setText(R.string.scan_hint);
        }else{
            preview.setVisibility(View.GONE);
            tip.setText(R.string.scan_need_permission);
        }
    }

    public void onPause(){
        releaseCamera();
    }

    private synchronized void openCamera(int id){
        // Releasing first frees any camera this view holds, because Camera.open fails on a camera
        // that is already in use.
        releaseCamera();
        try {
            camera = Camera.open(id);
            if (camera != null) {
                // The index changes only on success; a failed open leaves camera null and the old
                // index in place.
                cameraIndex = id;
                // A 90 degree rotation shows the landscape frame upright in portrait;
                // setFocusArea's mapping assumes that frame x runs along the view's height.
                camera.setDisplayOrientation(90);
                camera.setPreviewDisplay(preview.getHolder());
            }
        }catch (Exception  ex){
        }
    }

    private synchronized void releaseCamera(){
        if (camera != null){
            // The preview is stopped before release, which also cancels any pending frame re-arm.
            stopPreview();
            try{
                camera.release();
            }catch (Exception ex){}
            camera = null;
        }
    }

    private synchronized void startPreview(){
        if (previewing){
            stopPreview();
        }

        try{
            // This also stores the current preview size in size, which onPreviewFrame needs before
            // the first frame arrives.
            setFocusArea(getWidth(), getHeight());

            previewing = true;
            camera.startPreview();
            // Only one frame is delivered per request; onPreviewFrame posts run to ask for the
            // next one.
            camera.setOneShotPreviewCallback(this);
            autoFocus();

            // The overlay is redrawn on the UI thread after setFocusArea has moved the mask view.
            this.post(()->{
                if (scanViewMask != null) {
                    scanViewMask.invalidate();
                }
            });
        }catch (Exception ex){}
    }

    private synchronized void stopPreview(){
        try{
            previewing = false;
            // Removing a pending re-arm keeps a stopped camera from being asked for another frame.
            removeCallbacks(run);
            camera.stopPreview();
        }catch (Exception ex){
        }
    }

    public synchronized void switchCamera(){
        try{
            int cameraCount = Camera.getNumberOfCameras();
            // The index wraps around: with two cameras, index 1 goes to 0. With no cameras the
            // modulo throws, the exception is caught, and nothing changes.
            int index = (cameraIndex + 1) % cameraCount;
            openCamera(index);

            // The size must be set before startPreview, because setFocusArea reads it back from
            // the parameters.
            setPreviewSize(getWidth(), getHeight());
            startPreview();
        }catch (Exception ex){
        }
    }

    /**
     * Flips the stored torch state, updates the given icon, and applies the torch through ZXing's
     * CameraConfigurationUtils; it does nothing when no camera is open.
     */
    public void switchFlash(ImageView view){
        if (camera == null){
            return;
        }

        try{
            flash = !flash;
            view.setImageResource(flash ? R.drawable.scan_flash_on : R.drawable.scan_flash_off);

            Camera.Parameters parameters = camera.getParameters();
            CameraConfigurationUtils.setTorch(parameters, flash);
            camera.setParameters(parameters);
        }catch (Exception ex){
        }
    }

    public void autoFocus() {
        try {
            if (camera != null){
                // The time is stamped both here and in the completion callback, so the one-second
                // throttle counts from whichever came later.
                lastFocusTime = System.currentTimeMillis();
                List<String> focusModes = camera.getParameters().getSupportedFocusModes();
                // Focus is requested only on cameras that list auto focus mode.
                if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                    camera.autoFocus(new Camera.AutoFocusCallback() {
                        @Override
                        public void onAutoFocus(boolean success, Camera camera) {
                            lastFocusTime = System.currentTimeMillis();
                        }
                    });
                }
            }
        }catch (Exception ex){
        }
    }

    //*******************implements surface callback *******************//

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A camera opened before its surface existed is attached to the holder again here.
        if (camera != null){
            try {
                camera.setPreviewDisplay(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setPreviewSize(w, h);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // Called when the surface is created or resized; startPreview restarts a preview that is
        // already running.
        startPreview();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        try{
            // The whole frame is decoded, not only the mapped scan rectangle; the luminance bytes
            // come first in the default NV21 preview data.
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);

            // alternate between the two binarizers on successive frames
            oddTime = !oddTime;
            // The global and hybrid binarizers threshold in different ways, so a code one of them
            // misses can still be found by the other on the next frame.
            Binarizer binarizer = oddTime ? new GlobalHistogramBinarizer(source) : new HybridBinarizer(source);

            BinaryBitmap bitmap = new BinaryBitmap(binarizer);
            Result result = reader.decode(bitmap);

            if (callback != null){
                callback.onResult(result);
            }
        } catch (NotFoundException error) {
            // With focus at t=0, failed frames at 400 ms and 900 ms do not refocus, but one at
            // 1100 ms does.
            if (System.currentTimeMillis() - lastFocusTime > 1000 ){
                autoFocus();
            }
        }catch (Exception ex){
        }

        // This runs after both success and failure, so scanning continues after a result; the next
        // frame is requested from the UI thread.
        post(run);
    }

    /**
     * Re-arms the one-shot frame callback; stopPreview removes any copy that is still pending.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            try {
                camera.setOneShotPreviewCallback(ScanView.this);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Reads the preview size, centres the mask vertically, maps its rectangle with margins into
     * the rotated frame, and sets that rectangle as the single focus area when the camera supports
     * focus areas.
     */
    private void setFocusArea(int width, int height){
        try {
            Camera.Parameters parameters = camera.getParameters();

            size = parameters.getPreviewSize();

            if (maskView != null) {
                // For a 1920 px preview and a 600 px mask, the padding is 660.
                int padding = (preview.getHeight() - maskView.getHeight()) / 2;

                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) maskView.getLayoutParams();
                lp.setMargins(0, padding, 0, 0);
                maskView.requestLayout();
                maskView.getHitRect(rect);

                // Widens the region by a tenth of the mask width on each side, for example 60 for
                // a 600 px mask.
                int offset = rect.width() / 10;

                // map the view rectangle into the rotated preview frame
                int top = (rect.top - offset) * size.width / height;
                // View x maps to frame y measured from the right edge. Example: a 1080x1920 view,
                // a 1920x1080 frame, and a mask at 240..840 by 660..1260 give top 600, left 180,
                // bottom 1320, right 900.
                int left = (preview.getRight() - rect.right - offset) * size.height / width;
                int bottom = (rect.bottom + offset) * size.width / height;
                int right = (preview.getRight() - rect.left + offset) * size.height / width;

                top = top < 0 ? 0 : top;
                left = left < 0 ? 0 : left;
                bottom = bottom >= size.width ? size.width : bottom;
                right = right >= size.height ? size.height : right;

                // Rect.set takes left, top, right, bottom, so frame x, derived from the view's
                // vertical bounds, goes into left/right, and frame y goes into top/bottom; the
                // example becomes (600, 180, 1320, 900).
                rect.set(top, left, bottom, right);
            }else{
                // Without a mask the whole frame is used.
                rect.set(0, 0, size.width, size.height);
            }

            if (parameters.getMaxNumFocusAreas() >= 1) {
                List<Camera.Area> areas = new LinkedList<>();
                // focus areas use the -1000..1000 coordinate space
                Rect r = new Rect(
                        rect.left * 2000 / size.width - 1000,
                        rect.top * 2000 / size.height - 1000,
                        rect.right * 2000 / size.width - 1000,
                        rect.bottom * 2000 / size.height - 1000
                );
                // Weight 1000 is the maximum weight; the example rectangle maps to (-375, -667,
                // 375, 666).
                areas.add(new Camera.Area(r, 1000));

                parameters.setFocusAreas(areas);
                camera.setParameters(parameters);
            }
        }catch (Exception ex){
        }
    }

    private void setPreviewSize(int width, int height){
        try {
            // Before layout the view is 0x0, and with no camera open there is nothing to
            // configure.
            if (width == 0 || height == 0 || camera == null){
                return;
            }

            Camera.Parameters parameters = camera.getParameters();
            List<Camera.Size> list = parameters.getSupportedPreviewSizes();
            // getBestSize picks by area alone, so the width and height passed here do not affect
            // the choice.
            Camera.Size selected = getBestSize(list, height, width);

            int viewWidth;
            int viewHeight;
            double previewRatio = selected.width / (double)selected.height;
            double surfaceRatio = height / (double)width;
            if (previewRatio <= surfaceRatio){
                viewWidth = width;
                viewHeight = width * selected.width / selected.height;
            }else{
                viewHeight = height;
                viewWidth = height * selected.height / selected.width;
            }

            // The chosen size is read back later by setFocusArea into size.
            parameters.setPreviewSize(selected.width, selected.height);
            camera.setParameters(parameters);
        }catch (Exception ex){
        }
    }

    /**
     * Returns the supported size with the largest pixel area, keeping the first one on ties; for
     * an empty list it returns null, and setPreviewSize then throws and catches the exception.
     */
    private static Camera.Size getBestSize(List<Camera.Size> supportedPreviewSizes, int surfaceWidth, int surfaceHeight) {
        double maxSize = 0;
        Camera.Size maxSupportSize = null;
        for (Camera.Size curSize : supportedPreviewSizes) {
            double area = curSize.width * curSize.height;
            if (area > maxSize) {
                maxSize = area;
                maxSupportSize = curSize;
            }
        }
        return maxSupportSize;
    }

    /**
     * Flipped on every frame to choose the binarizer.
     */
    private boolean oddTime = false;

    /**
     * The field is volatile, so frame handling sees the callback set from another thread.
     */
    public void setCallback(Callback callback) {
        this.callback = callback;
    }
}
