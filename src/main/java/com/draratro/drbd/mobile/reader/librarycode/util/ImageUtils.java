/*
 * Both helpers work on raw bytes only: one reads the leading signature bytes, and the other
 * decodes twice, once for the dimensions and once for the pixels.
 */
package com.draratro.drbd.mobile.reader.librarycode.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Cover image helpers: detects the encoding of downloaded image bytes and decodes them at a
 * reduced size.
 */
public class ImageUtils {

	/**
	 * Returns PNG or JPEG from the file signature, or null for any other or missing data.
	 */
	public static Bitmap.CompressFormat getCompressFormat(byte[] data) {
		// Bytes are signed in Java, so values above 0x7F are masked with 0xFF before they are
		// compared.
		if (data != null && data.length >= 8 && (data[0] & 0xFF) == 0x89 && data[1] == 'P'
				&& data[2] == 'N' && data[3] == 'G') {
			return Bitmap.CompressFormat.PNG;
		}
		if (data != null && data.length >= 3 && (data[0] & 0xFF) == 0xFF
				&& (data[1] & 0xFF) == 0xD8 && (data[2] & 0xFF) == 0xFF) {
			return Bitmap.CompressFormat.JPEG;
		}
		return null;
	}

	/**
	 * Decodes the image with the largest power-of-two sample size that keeps it at least
	 * maxWidth x maxHeight, so the result is never more than twice the requested size in
	 * either direction. Returns null when the data cannot be decoded.
	 */
	public static Bitmap getSampledBitmap(byte[] data, int maxWidth, int maxHeight,
			Bitmap.Config config) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels are
		// allocated.
		BitmapFactory.decodeByteArray(data, 0, data.length, options);

		int sampleSize = 1;
		if (maxWidth > 0 && maxHeight > 0) {
			// Example: a 1600x2400 image asked for at 300x400 halves to 800x1200, then to 400x600;
			// one more halving gives 200x300, which is too small, so sampleSize stays 4. Zero or
			// negative limits keep sampleSize at 1.
			while (options.outWidth / (sampleSize * 2) >= maxWidth
					&& options.outHeight / (sampleSize * 2) >= maxHeight) {
				sampleSize *= 2;
			}
		}

		// Fresh options, so inJustDecodeBounds from the first pass is not carried into the real
		// decode.
		options = new BitmapFactory.Options();
		options.inSampleSize = sampleSize;
		options.inPreferredConfig = config;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}
}
