/*
 * Converts between bitmaps, drawables and byte arrays, and scales images. The byte-array decoders
 * build on a single decode step and can then fit the longer side to a given length. Images from a
 * file path or an http/https URL go through a two-pass decode: the first pass reads only the size
 * to pick a power-of-two sample size, and the second decodes at that size, with an optional exact
 * rescale at the end.
 */
package com.obnonor.lib.utils;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class ImageUtil {
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		
		return baos.toByteArray();
	}
	
	public static Bitmap Bytes2Bitmap(byte[] b, int Offset, int imageLength) {
		// An empty array gives null, and so do bytes that BitmapFactory cannot decode.
		if (b.length != 0) {
			return BitmapFactory.decodeByteArray(b, Offset, imageLength);
		}

		return null;
	}
	
	public static Bitmap Bytes2Bitmap(byte[] b) {
		return Bytes2Bitmap(b, 0, b.length);
	}
	
	/**
	 * 
	 * @param b
	 *        image data
	 * @param length
	 *        width or height constraint
	 */
	public static Bitmap Bytes2Bitmap(byte[] b, int length) {
		Bitmap bitmap = Bytes2Bitmap(b);

		if (bitmap != null) {
		    // Only the longer side is set to length, and the other keeps the aspect ratio: an
		    // 800x600 image with length 200 becomes 200x150, since round(600*200/800) = 150. A
		    // square image becomes length x length.
		    boolean isWide = (bitmap.getWidth() > bitmap.getHeight() ? true	: false);

			int newWidth = length;
			int newHeight = length;

			if (isWide){
			    newHeight = (int) Math.round((double) bitmap.getHeight() * newWidth
	                    / bitmap.getWidth());
			}else{
			    newWidth = (int) Math.round((double) bitmap.getWidth() * newHeight
                        / bitmap.getHeight());
			}
			
			bitmap = ResizeBitmap(bitmap, newWidth, newHeight);
		}

		return bitmap;
	}
	
	/**
     * if rough parameter is false and the decoded bitmap already fits within
     * length, it is returned as is; otherwise it is scaled to the length constraint
     */
    public static Bitmap Bytes2Bitmap(byte[] b, int length, boolean rough) {
        Bitmap bitmap;
        if(!rough) {
            bitmap = Bytes2Bitmap(b);
            // Bytes that cannot be decoded give null. An image exactly length wide is still
            // rescaled.
            if (bitmap == null || (bitmap.getWidth() < length && bitmap.getHeight() < length)) {
                return bitmap;
            }
        }
        bitmap = Bytes2Bitmap(b, length);
        return bitmap;
    }
	
	public static Bitmap DrawableToBitmap(Drawable drawable) {
		// Non-opaque drawables get ARGB_8888 to keep alpha, and opaque ones get RGB_565, which has
		// no alpha. The drawable needs a positive intrinsic width and height, because
		// Bitmap.createBitmap rejects zero or negative sizes.
		Config config = (drawable.getOpacity() != PixelFormat.OPAQUE ? Config.ARGB_8888 : Config.RGB_565);
        
        Bitmap bitmap = Bitmap.createBitmap(
                drawable.getIntrinsicWidth(),
                drawable.getIntrinsicHeight(),
                config);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight());
        drawable.draw(canvas);
 
        return bitmap;
    }
	
	public static Drawable BitmapToDrawable(Bitmap bitmap) {
		if(bitmap == null) return null;

		return new BitmapDrawable(bitmap);
	}
	
	public static Bitmap ResizeBitmap(Bitmap bitmap, int newWidth, int newHeight) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		
		// Each axis is scaled on its own, so the aspect ratio can change: 400x300 to 200x200 uses
		// scales 0.5 and about 0.667.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		
		Matrix matrix = new Matrix();
		matrix.postScale(scaleWidth, scaleHeight);
		
		return Bitmap.createBitmap(bitmap, 0, 0, width, height,
				matrix, false);
	}
	
	public static Bitmap ResizeBitmap(String pathOnOrURL, int newWidth, int newHeight) {
		return ResizeBitmap(pathOnOrURL, newWidth, newHeight, false);
	}
	
	public static Bitmap ResizeBitmap(String pathOnOrURL, int newWidth, int newHeight, boolean rough) {
		LogUtil.e("ResizeBitmap", pathOnOrURL);
		int inSampleSize = 1;
		BitmapFactory.Options o = new Options();
		// With inJustDecodeBounds set, the first decode fills only outWidth and outHeight and
		// returns no bitmap.
		o.inJustDecodeBounds = true;
		loadBitmap(pathOnOrURL, o);
		if (o.outWidth > 0 && o.outHeight > 0) {
			LogUtil.e("ResizeBitmap", "outWidth " + o.outWidth
					+ " outHeight " + o.outHeight);
			int outWidth = o.outWidth;
			int outHeight = o.outHeight;
			// Halves until both sides fit: 3000x2000 into 800x600 goes to 1500x1000, then 750x500,
			// giving inSampleSize 4.
			while (outWidth > newWidth || outHeight > newHeight) {
				inSampleSize *= 2;
				outWidth /= 2;
				outHeight /= 2;
			}
		} else {
			// When the size can't be read, the sample size falls back to 4.
			inSampleSize = 4;
		}
		LogUtil.e("ResizeBitmap", "inSampleSize " + inSampleSize);

		o.inJustDecodeBounds = false;
		// The bounds from the first pass are reset before the real decode. A URL is fetched again
		// for this second pass.
		o.outWidth = 0;
		o.outHeight = 0;
		o.inSampleSize = inSampleSize;

		Bitmap bitmap = loadBitmap(pathOnOrURL, o);
		if (null == bitmap) {
			bitmap = null;
		} else if (!rough) {
            // A rough result keeps the sample-size dimensions, which may be smaller than the
            // requested size. Otherwise the bitmap is stretched to exactly newWidth x newHeight.
            bitmap = ResizeBitmap(bitmap, newWidth, newHeight);
        }
		return bitmap;
	}
	
	public static Drawable ResizeDrawable(String pathOnOrURL, int newWidth, int newHeight) {
		return ResizeDrawable(pathOnOrURL, newWidth, newHeight, false);
	}
	
	public static Drawable ResizeDrawable(String pathOnOrURL, int newWidth, int newHeight, boolean rough) {
		Bitmap bitmap = ResizeBitmap(pathOnOrURL, newWidth, newHeight, rough);
		
		return BitmapToDrawable(bitmap);
	}
	
	/**
	 * Exceptions are logged and give null, as does an http/https URL whose stream cannot be
	 * opened.
	 */
	private static Bitmap loadBitmap(String urlOrPathOnF, Options o){
		Bitmap bm = null;
		if (urlOrPathOnF.startsWith("http://") || urlOrPathOnF.startsWith("https://")) {
			try {
				InputStream is = UrlUtil.getInputStream(urlOrPathOnF);
				if (is != null) {
					bm = BitmapFactory.decodeStream(is, null, o);
					is.close();
				} else {
					LogUtil.e("Unable to open InputStream: " + urlOrPathOnF);
				}
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
			}
		} else {
			try {
				bm = BitmapFactory.decodeFile(urlOrPathOnF, o);
			} catch (Exception e) {
				LogUtil.e("ImageLoadTask", e.toString());
			}
		}
		
		return bm;
	}
}
