/*
 * Tests the QR scanner that Home's title bar opens. openScanner grants the camera or withholds it,
 * logs in and opens the scanner. It then fires a surface-changed event on the preview so the
 * camera path can start. Each test then drives one input: frames through CameraStandIn, taps on
 * the flash button, a picked picture served by the shadow content resolver, or no permission at
 * all. Where a link should open, assertOpensUrl checks the started intent's component, data and
 * inner-source extra.
 */
package com.velnotix.yisuobao;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.velnotix.stub.CameraStandIn;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/** The scanner from Home's title bar: the camera stand-in's frames, the flash, a picked picture, no permission. */
@Config(shadows = CameraStandIn.class)
public class ScanTest extends AppDriver {
	/**
	 * The tests expect exactly this data string on UrlActivity's intent, so a frame or picture
	 * that encodes it must decode to it unchanged.
	 */
	private static final String LINK = "https://mp.lockvendor.example/open?data=B0-TEST0001";

	/**
	 * Logs in, opens the scanner from Home's title bar (forgetting what Home started before it) and lets
	 * its preview surface appear, if shown.
	 */
	private ScanActivity openScanner(boolean cameraAllowed) {
		if (cameraAllowed) {
			// Granted before the scanner is built. The no-permission test skips this and expects
			// the preview to be hidden right after opening.
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
		}
		Activity home = next(logIn());
		click(home, R.id.title_bar_right);
		ScanActivity scan = (ScanActivity) next(home);
		// Empties the started-activity queue, so later getNextStartedActivity and started calls
		// see only what the scanner itself starts.
		shadowOf(scan).clearNextStartedActivities();
		// The preview is taken as the first child of scan_view.
		SurfaceView preview = (SurfaceView) ((ViewGroup) scan.findViewById(R.id.scan_view)).getChildAt(0);
		// Without permission the preview is GONE and no surface event is sent.
		if (preview.getVisibility() == View.VISIBLE) {
			// Robolectric's fake holder sends no callbacks by itself, so surfaceChanged is emitted
			// here with the view's own size.
			shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, preview.getWidth(), preview.getHeight());
			idle();
		}
		return scan;
	}

	private static void assertOpensUrl(ScanActivity scan) {
		// Robolectric's getNextStartedActivity removes the intent it returns, so each call to this
		// helper consumes one started activity.
		Intent intent = shadowOf(scan).getNextStartedActivity();
		assertEquals(UrlActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(LINK, intent.getDataString());
		// The default is false, so a missing extra fails this check.
		assertTrue(intent.getBooleanExtra(UrlActivity.EXTRA_FROM_INNER, false));
	}

	@Test
	public void aLockLinkInTheCameraOpensUrlActivityWithIt() throws Exception {
		ScanActivity scan = openScanner(true);
		CameraStandIn.show(LINK);
		assertOpensUrl(scan);
	}

	@Test
	public void aFrameWithNoCodeOpensNothingAndTheNextFrameIsScanned() throws Exception {
		ScanActivity scan = openScanner(true);
		// A frame with no code in it. After idling nothing has started, and the next frame with
		// the link must still be decoded, which shows that a miss does not stop scanning.
		CameraStandIn.show(null);
		idle();
		assertNull(started(scan));
		CameraStandIn.show(LINK);
		assertOpensUrl(scan);
	}

	@Test
	public void theFlashSwitchesOnAndOff() {
		ScanActivity scan = openScanner(true);
		ImageView flash = scan.findViewById(R.id.scan_flash);
		// Each click toggles the flash. The mode is read back from the camera that CameraStandIn
		// reports as opened, and the icon is checked through the drawable's resource id.
		click(scan, R.id.scan_flash);
		assertEquals(Camera.Parameters.FLASH_MODE_ON, CameraStandIn.opened().getParameters().getFlashMode());
		assertEquals(R.drawable.scan_flash_on, shadowOf(flash.getDrawable()).getCreatedFromResId());
		click(scan, R.id.scan_flash);
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, CameraStandIn.opened().getParameters().getFlashMode());
		assertEquals(R.drawable.scan_flash_off, shadowOf(flash.getDrawable()).getCreatedFromResId());
	}

	/** A picture the user picks: one without a code shows the toast, one with the link opens UrlActivity. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPickedPictureIsDecoded() throws Exception {
		ScanActivity scan = openScanner(true);
		// The toast and UrlActivity are polled for with waitUntil rather than checked after one
		// idle.
		pick(scan, "content://pictures/blank.png", png(null));
		waitUntil("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(scan.getString(R.string.no_qrcode), ShadowToast.getTextOfLatestToast());
		assertNull(started(scan));

		pick(scan, "content://pictures/link.png", png(LINK));
		waitUntil("UrlActivity", () -> started(scan) != null);
		assertOpensUrl(scan);
	}

	private static void pick(ScanActivity scan, String uri, byte[] picture) {
		click(scan, R.id.title_bar_right);
		Intent request = shadowOf(scan).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
		assertEquals("image/*", request.getType());
		// The bytes are registered under the URI before the result arrives, so the screen can open
		// the URI while it handles the result.
		shadowOf(scan.getContentResolver()).registerInputStream(Uri.parse(uri), new ByteArrayInputStream(picture));
		// Delivers RESULT_OK with the URI as data, as a document picker would.
		shadowOf(scan).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.parse(uri)));
	}

	/** A white PNG with the text as a QR code (none when null). */
	private static byte[] png(String text) throws Exception {
		// The QR matrix is requested at the same 300×300 size, so each pixel maps 1:1 to a module:
		// set modules are black (0), all other pixels white. For a null text, code is null and the
		// whole image stays white.
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
		BitMatrix code = text == null ? null : new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 300; x++) {
				image.setRGB(x, y, code != null && code.get(x, y) ? 0 : 0xffffff);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	@Test
	public void withoutCameraPermissionTheHintSaysSoAndTheAppAsks() {
		ScanActivity scan = openScanner(false);
		// Without permission, the hint shows the need-permission text and the screen asks for
		// exactly CAMERA.
		assertEquals(scan.getString(R.string.scan_need_permission), ((TextView) scan.findViewById(R.id.scan_hint)).getText().toString());
		assertEquals(View.GONE, ((ViewGroup) scan.findViewById(R.id.scan_view)).getChildAt(0).getVisibility());
		assertArrayEquals(new String[] {Manifest.permission.CAMERA}, shadowOf(scan).getLastRequestedPermission().requestedPermissions);
	}
}
