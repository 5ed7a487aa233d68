package com.lanvador.ticket.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds QR code bitmaps with zxing.
 */
public class QRUtil {

	/**
	 * Draws content as a black-on-white QR code. The bitmap is width x height, or the code's own
	 * size when that is larger (e.g. for 0 x 0). Returns null when encoding fails.
	 */
	public static Bitmap createQRImage(String content, int width, int height) {
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			// UTF-8 makes non-ASCII content, such as Chinese, encode as UTF-8 bytes.
			hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
			BitMatrix bitMatrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE,
					width, height, hints);
			// The matrix can be larger than width x height when the code needs more modules, so
			// the bitmap follows the matrix size, not the request.
			int w = bitMatrix.getWidth();
			int h = bitMatrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					// Row-major: pixel (x, y) is at y * w + x, so (3, 2) in a 100-wide image is
					// index 203. The colours are opaque black and opaque white.
					pixels[y * w + x] = bitMatrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (WriterException | IllegalArgumentException e) {
			// zxing refuses empty content with IllegalArgumentException.
			e.printStackTrace();
		}
		return null;
	}
}
