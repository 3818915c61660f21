/*
 * Runs the barcode plugin from the page through the capture screen and back. A scan request from
 * the WebView starts the capture activity for a result. The test then either feeds the capture
 * camera a synthetic preview frame or cancels the capture. It hands the capture result back to the
 * main screen and reads the callback script sent to the page.
 */
package com.zaldetor.shenrioa;

import static com.zaldetor.shenrioa.JobTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.hardware.Camera;

import com.ertanhydro.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {

	@Test
	public void scannedQrCodeReachesThePage() throws Exception {
		MainActivity main = mainActivity();
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		String id = send(main.cwv, "BarcodeScanner", "scan");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		// The capture screen's camera is read by reflection so that a frame can be pushed into its
		// preview callback.
		Camera camera = ReflectionHelpers.getField(capture, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		int side = Math.min(size.width, size.height);
		BitMatrix qr = new QRCodeWriter().encode("WO-42", BarcodeFormat.QR_CODE, side, side);
		// An NV21 frame holds width×height luma bytes followed by half as many chroma bytes; a
		// 640×480 preview, for example, needs 460800 bytes.
		byte[] nv21 = new byte[size.width * size.height * 3 / 2];
		// The luma plane starts all white; dark QR modules are then set to 0 in the top-left
		// side×side square, indexed row by row using the preview width.
		Arrays.fill(nv21, (byte) 255);
		for (int y = 0; y < side; y++)
			for (int x = 0; x < side; x++)
				if (qr.get(x, y))
					nv21[y * size.width + x] = 0;
		shadowOf(camera).invokePreviewCallback(nv21);
		// Decoding the frame must finish the capture screen at once.
		assertTrue(capture.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertTrue(awaitScript(main.cwv, id).contains(", true, 1, [{\"contents\":\"WO-42\"}]"));
	}

	@Test
	public void cancelDeniedCameraAndUnknownActionAreRefused() {
		MainActivity main = mainActivity();
		// Without camera permission the call fails with status 5 and a camera permission request.
		assertTrue(exec(main.cwv, "BarcodeScanner", "scan").contains(", false, 5, [\"需要授权相机权限，请授权后重试！\"]"));
		assertArrayEquals(new String[] { Manifest.permission.CAMERA }, shadowOf(main).getLastRequestedPermission().requestedPermissions);
		shadowOf(main).getNextStartedActivityForResult();
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
		String id = send(main.cwv, "BarcodeScanner", "scan");
		Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
		CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, request).setup().get();
		// Backing out of capture must return the scan error with status 5.
		capture.onBackPressed();
		assertTrue(capture.isFinishing());
		shadowOf(main).receiveResult(request, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
		assertTrue(awaitScript(main.cwv, id).contains(", false, 5, [\"扫描出错\"]"));
		// An unsupported action answers with status 3.
		assertTrue(exec(main.cwv, "BarcodeScanner", "encode").contains(", false, 3, "));
	}
}
