package app.files2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import app.barcode.BarcodeEncoder;
import app.cashbox.data.Document2;
import app.cashbox.data.DocumentUriHandler;
import app.log.AppLogger;
import logging.ExceptionLogger;
import text.util.StringUtils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds only static helpers and shared tables; it is never meant to be instantiated.
 */
public abstract class ImageHelper {

	/** Caches the bitmaps, which have been retrieved by the {@link #loadImage(Context, String, int, int, boolean)} method. */
	public static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
	
	/** Handlers for URI prefixes which resolve to stored documents.
	 * <br />Map is: prefix, handler. */
	public static final HashMap<String, DocumentUriHandler> uriHandlers = new HashMap<>();
	
	/** Maps one asset resource path on another.
	 * The paths start with file:///android_asset/.
	 * <br />Entry is: resource path, replaced by.
	 */
	public static final HashMap<String, String> assetAliases = new HashMap<>();
	static {
		// Use the field assetAliases to easily replace icons already being used by some apps.
		assetAliases.put("file:///android_asset/icons/img_affe.jpg", "file:///android_asset/creatureimages/img_affe.jpg");
		assetAliases.put("file:///android_asset/icons/img_alpaca.jpg", "file:///android_asset/creatureimages/img_alpaca.jpg");
		assetAliases.put("file:///android_asset/icons/img_dog.jpg", "file:///android_asset/creatureimages/img_dog.jpg");
		assetAliases.put("file:///android_asset/icons/img_eagle.jpg", "file:///android_asset/creatureimages/img_eagle.jpg");
		assetAliases.put("file:///android_asset/icons/img_giraffe.jpg", "file:///android_asset/creatureimages/img_giraffe.jpg");
		assetAliases.put("file:///android_asset/icons/img_goose.jpg", "file:///android_asset/creatureimages/img_goose.jpg");
		assetAliases.put("file:///android_asset/icons/img_meerkat.jpg", "file:///android_asset/creatureimages/img_meerkat.jpg");
		assetAliases.put("file:///android_asset/icons/img_pig.jpg", "file:///android_asset/creatureimages/img_pig.jpg");
		assetAliases.put("file:///android_asset/icons/img_reptile.jpg", "file:///android_asset/creatureimages/img_reptile.jpg");
		assetAliases.put("file:///android_asset/icons/img_rheabird.jpg", "file:///android_asset/creatureimages/img_rheabird.jpg");
		assetAliases.put("file:///android_asset/icons/img_tiger.jpg", "file:///android_asset/creatureimages/img_tiger.jpg");
		// Each numbered basic2 icon path is redirected to a named icon file, so stored references
		// to the old names still load.
		assetAliases.put("file:///android_asset/icons/basic2-103.png", "file:///android_asset/icons/customer.png");
		assetAliases.put("file:///android_asset/icons/basic2-019.png", "file:///android_asset/icons/discount.png");
		assetAliases.put("file:///android_asset/icons/basic2-248.png", "file:///android_asset/icons/protocol.png");
		assetAliases.put("file:///android_asset/icons/basic2-018.png", "file:///android_asset/icons/payed.png");
		assetAliases.put("file:///android_asset/icons/basic2-158.png", "file:///android_asset/icons/home.png");
		assetAliases.put("file:///android_asset/icons/basic2-030.png", "file:///android_asset/icons/clock.png");
		assetAliases.put("file:///android_asset/icons/basic2-250.png", "file:///android_asset/icons/scale.png");
		assetAliases.put("file:///android_asset/icons/basic2-011.png", "file:///android_asset/icons/booking.png");
		assetAliases.put("file:///android_asset/icons/basic2-014.png", "file:///android_asset/icons/credit-card.png");
		assetAliases.put("file:///android_asset/icons/basic2-015.png", "file:///android_asset/icons/tip.png");
		assetAliases.put("file:///android_asset/icons/basic2-027.png", "file:///android_asset/icons/plant.png");
		assetAliases.put("file:///android_asset/icons/basic2-028.png", "file:///android_asset/icons/watch.png");
		assetAliases.put("file:///android_asset/icons/basic2-031.png", "file:///android_asset/icons/comment.png");
		assetAliases.put("file:///android_asset/icons/basic2-035.png", "file:///android_asset/icons/leaf-maple.png");
		assetAliases.put("file:///android_asset/icons/basic2-037.png", "file:///android_asset/icons/cloud.png");
		assetAliases.put("file:///android_asset/icons/basic2-039.png", "file:///android_asset/icons/umbrella.png");
		assetAliases.put("file:///android_asset/icons/basic2-040.png", "file:///android_asset/icons/leaf.png");
		assetAliases.put("file:///android_asset/icons/basic2-054.png", "file:///android_asset/icons/globe.png");
		assetAliases.put("file:///android_asset/icons/basic2-072.png", "file:///android_asset/icons/thumbs-up.png");
		assetAliases.put("file:///android_asset/icons/basic2-073.png", "file:///android_asset/icons/thumbs-down.png");
		assetAliases.put("file:///android_asset/icons/basic2-078.png", "file:///android_asset/icons/martini-glass-citrus.png");
		assetAliases.put("file:///android_asset/icons/basic2-079.png", "file:///android_asset/icons/glass-citrus.png");
		assetAliases.put("file:///android_asset/icons/basic2-080.png", "file:///android_asset/icons/glass-water.png");
		assetAliases.put("file:///android_asset/icons/basic2-082.png", "file:///android_asset/icons/certificate.png");
		assetAliases.put("file:///android_asset/icons/basic2-083.png", "file:///android_asset/icons/badgefilled.png");
		assetAliases.put("file:///android_asset/icons/basic2-084.png", "file:///android_asset/icons/badge.png");
		assetAliases.put("file:///android_asset/icons/basic2-085.png", "file:///android_asset/icons/warning.png");
		assetAliases.put("file:///android_asset/icons/basic2-087.png", "file:///android_asset/icons/info.png");
		assetAliases.put("file:///android_asset/icons/basic2-088.png", "file:///android_asset/icons/question.png");
		assetAliases.put("file:///android_asset/icons/basic2-089.png", "file:///android_asset/icons/wave-pulse.png");
		assetAliases.put("file:///android_asset/icons/basic2-095.png", "file:///android_asset/icons/clipboard-list.png");
		assetAliases.put("file:///android_asset/icons/basic2-101.png", "file:///android_asset/icons/user.png");
		assetAliases.put("file:///android_asset/icons/basic2-102.png", "file:///android_asset/icons/user-tie.png");
		assetAliases.put("file:///android_asset/icons/basic2-104.png", "file:///android_asset/icons/user-hair-long.png");
		assetAliases.put("file:///android_asset/icons/basic2-106.png", "file:///android_asset/icons/users.png");
		assetAliases.put("file:///android_asset/icons/basic2-110.png", "file:///android_asset/icons/user-vneck.png");
		assetAliases.put("file:///android_asset/icons/basic2-114.png", "file:///android_asset/icons/book-font.png");
		assetAliases.put("file:///android_asset/icons/basic2-115.png", "file:///android_asset/icons/book-user.png");
		assetAliases.put("file:///android_asset/icons/basic2-155.png", "file:///android_asset/icons/medal.png");
		assetAliases.put("file:///android_asset/icons/basic2-157.png", "file:///android_asset/icons/trophy-star.png");
		assetAliases.put("file:///android_asset/icons/basic2-159.png", "file:///android_asset/icons/house-building.png");
		assetAliases.put("file:///android_asset/icons/basic2-160.png", "file:///android_asset/icons/industry-windows.png");
		assetAliases.put("file:///android_asset/icons/basic2-161.png", "file:///android_asset/icons/sack-dollar.png");
		assetAliases.put("file:///android_asset/icons/basic2-164.png", "file:///android_asset/icons/money-bills.png");
		assetAliases.put("file:///android_asset/icons/basic2-166.png", "file:///android_asset/icons/truck.png");
		assetAliases.put("file:///android_asset/icons/basic2-168.png", "file:///android_asset/icons/gavel.png");
		assetAliases.put("file:///android_asset/icons/basic2-170.png", "file:///android_asset/icons/gift.png");
		assetAliases.put("file:///android_asset/icons/basic2-175.png", "file:///android_asset/icons/lightbulb_on.png");
		assetAliases.put("file:///android_asset/icons/basic2-180.png", "file:///android_asset/icons/radiation.png");
		assetAliases.put("file:///android_asset/icons/basic2-182.png", "file:///android_asset/icons/trees.png");
		assetAliases.put("file:///android_asset/icons/basic2-183.png", "file:///android_asset/icons/star-and-crescent.png");
		assetAliases.put("file:///android_asset/icons/basic2-184.png", "file:///android_asset/icons/glasses.png");
		assetAliases.put("file:///android_asset/icons/basic2-192.png", "file:///android_asset/icons/phone-rotary.png");
		assetAliases.put("file:///android_asset/icons/basic2-201.png", "file:///android_asset/icons/anchor.png");
		assetAliases.put("file:///android_asset/icons/basic2-214.png", "file:///android_asset/icons/lamp-floor.png");
		assetAliases.put("file:///android_asset/icons/basic2-218.png", "file:///android_asset/icons/brush.png");
		assetAliases.put("file:///android_asset/icons/basic2-220.png", "file:///android_asset/icons/tie.png");
		assetAliases.put("file:///android_asset/icons/basic2-222.png", "file:///android_asset/icons/utensils.png");
		assetAliases.put("file:///android_asset/icons/basic2-223.png", "file:///android_asset/icons/bomb.png");
		assetAliases.put("file:///android_asset/icons/basic2-227.png", "file:///android_asset/icons/speaker.png");
		assetAliases.put("file:///android_asset/icons/basic2-228.png", "file:///android_asset/icons/music-note.png");
		assetAliases.put("file:///android_asset/icons/basic2-230.png", "file:///android_asset/icons/music.png");
		assetAliases.put("file:///android_asset/icons/basic2-232.png", "file:///android_asset/icons/remotesupport.png");
		assetAliases.put("file:///android_asset/icons/basic2-233.png", "file:///android_asset/icons/bugrereport.png");
		assetAliases.put("file:///android_asset/icons/basic2-244.png", "file:///android_asset/icons/pencil.png");
		assetAliases.put("file:///android_asset/icons/basic2-261.png", "file:///android_asset/icons/book.png");
		assetAliases.put("file:///android_asset/icons/basic2-269.png", "file:///android_asset/icons/shield-quartered.png");
		assetAliases.put("file:///android_asset/icons/basic2-270.png", "file:///android_asset/icons/shield-plus.png");
		assetAliases.put("file:///android_asset/icons/basic2-276.png", "file:///android_asset/icons/circle-star.png");
		assetAliases.put("file:///android_asset/icons/basic2-277.png", "file:///android_asset/icons/circle-plus.png");
		assetAliases.put("file:///android_asset/icons/basic2-278.png", "file:///android_asset/icons/circle-user.png");
		assetAliases.put("file:///android_asset/icons/basic2-279.png", "file:///android_asset/icons/circle-heart.png");
		assetAliases.put("file:///android_asset/icons/basic2-280.png", "file:///android_asset/icons/circle-envelope.png");
		assetAliases.put("file:///android_asset/icons/basic2-296.png", "file:///android_asset/icons/ruler-triangle.png");
		assetAliases.put("file:///android_asset/icons/basic2-298.png", "file:///android_asset/icons/settings.png");

		// This alias moves the image into another asset folder, not just to another file name.
		assetAliases.put("file:///android_asset/icons/iso_table4.png", "file:///android_asset/objects_iso/iso_table_4.png");

		// Bierglas
		assetAliases.put("file:///android_asset/productimages/Bierglas.jpg", "file:///android_asset/productimages/Radler.jpg");

		assetAliases.put("file:///android_asset/productimages/100 Orangensaft.gif", "file:///android_asset/productimages/100 Orangensaft.jpg");
		assetAliases.put("file:///android_asset/productimages/Mineralwasser2.jpg", "file:///android_asset/productimages/Mineralwasser.jpg");
		assetAliases.put("file:///android_asset/productimages/Sprudel.jpg", "file:///android_asset/productimages/100 Sprudel.jpg");
		assetAliases.put("file:///android_asset/productimages/300 Kaffee 2.jpg", "file:///android_asset/productimages/300 Kaffee.jpg");
		assetAliases.put("file:///android_asset/productimages/300 Ka\u0308nnchenKaffee 3.jpg", "file:///android_asset/productimages/300 Ka\u0308nnchenKaffee.jpg");
		assetAliases.put("file:///android_asset/productimages/300 LatteMacchiato 3.jpg", "file:///android_asset/productimages/300 LatteMacchiato.jpg");
		assetAliases.put("file:///android_asset/productimages/300 Tee 3.jpg", "file:///android_asset/productimages/300 Tee 2.jpg");

		assetAliases.put("file:///android_asset/productimages/Tee.jpg", "file:///android_asset/productimages/300 Tee.jpg");
		assetAliases.put("file:///android_asset/productimages/basic2-078.png", "file:///android_asset/icons/martini-glass-citrus.png");
		assetAliases.put("file:///android_asset/productimages/basic2-079.png", "file:///android_asset/icons/glass-citrus.png");
		assetAliases.put("file:///android_asset/productimages/basic2-080.png", "file:///android_asset/icons/glass-water.png");

	}

	
	
	
	/** Encodes a bitmap to a JPEG.
	 * @param bitmap the original bitmap to encode as a JPEG (it is not changed).
	 * @param quality quality is a number between 0..100
	 * @return the encoded bytes as a JPEG, or null when the bitmap is null.
	 */
	public static byte[] encodeJpeg(Bitmap bitmap, int quality) {
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Bitmap.compress rejects a quality outside 0..100 with an IllegalArgumentException, which
		// is not caught here.
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
		return outputStream.toByteArray();
	}
	
	
	
	
	/** Encodes a bitmap as PNG when it has an alpha channel, otherwise as JPEG.
	 * @param bitmap the already loaded bitmap
	 * @return the image as PNG or JPG, or null when encoding failed
	 */
	public static byte[] encodeBitmap(Bitmap bitmap) {
		byte[] imageBytes = null;
		
		// A null bitmap throws inside the try and is caught, so this method returns null for it as
		// well. PNG is lossless, so the quality value 100 only matters for the JPEG branch.
		try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
			bitmap.compress(bitmap.hasAlpha() ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, bitmap.hasAlpha() ? 100 : 80, outputStream);
			imageBytes = outputStream.toByteArray();

		} catch (Exception ex) {
			StringUtils.logError(ex, new StringBuilder("ImageHelper.saveImageToFile: failed with "), " ", "Speedy");
		}
		
		return imageBytes;
	}
	
	
	
	
	/** Some barcode formats aren't supported by the BarcodeEncoder to generate a bar code.
	 * This leads to an error message and the bitmap to be null.
	 * @param width If width is less or equal 0, it is set to 400.
	 * @param height If height is less or equal 0, it is set to 120.
	 */
	public static Bitmap createBarcodeBitmap(String text, BarcodeFormat format, int width, int height) {
		BarcodeEncoder barcodeEncoder = new BarcodeEncoder(17);
		// Defaults are applied before encoding, so the bit matrix is requested at the final size.
		// The pixel loop reads it at exactly that width and height.
		if (height <= 0) height = 120;
		if (width <= 0) width = 400;
		
		try {
			BitMatrix bitMatrix = barcodeEncoder.encode(text, format, width, height, null);
			
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
				}
			}
			return bitmap;
			
		} catch (Exception ex) {
			ex.printStackTrace();
			ExceptionLogger.logError(ex, new StringBuilder("ImageHelper.createBarcodeBitmap: "), " ", "Speedy");
			return null;
		}
	}
	
	
	
	
	/** Creates a qr-code bitmap.
	 * @param size the size in pixels for the width and height of the qr-codes.
	 */
	public static Bitmap createQrcodeBitmap(int size, String text) {
		try {
			EnumMap<EncodeHintType,Object> hintMap = new EnumMap<>(EncodeHintType.class);
			hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
			hintMap.put(EncodeHintType.CHARACTER_SET, "UTF8");
			
			BarcodeEncoder encoder = new BarcodeEncoder(18);
			BitMatrix bitMatrix = encoder.encode(text, BarcodeFormat.QR_CODE, size, size, hintMap);
			
			// The size is taken from the matrix rather than from the size argument, since the
			// encoder may return a different size. RGB_565 has no alpha, so encodeBitmap would
			// store this bitmap as JPEG.
			int width = bitMatrix.getWidth();
			int height = bitMatrix.getHeight();
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
			
			for (int i = 0; i < width; i++) {
				for (int j = 0; j < height; j++) {
					bitmap.setPixel(i, j, bitMatrix.get(i, j) ? Color.BLACK : Color.WHITE);
				}
			}
			return bitmap;
			
		} catch (Exception ex) {
			StringUtils.logError(ex, new StringBuilder("ImageHelper.createQrcodeBitmap: "), " ", "Speedy");
			return null;
		}
	}
	
	
	
	
	/** @param path the name of an asset image (with prefix file:///android_asset/), a content URI, a URI of a registered handler or a file path.
	 * @return the file input stream, or null when it can't be opened. */
	public static InputStream openFileStream(Context appContext, String path) {
		// The alias table is followed one step only. loadImage and readFileAsBase64 resolve
		// aliases and then call this method, which resolves again. A target that is itself a key
		// would therefore be followed twice on those paths but once on direct calls. So targets
		// should never also appear as keys.
		String alias = assetAliases.get(path);
		if (alias != null) path = alias;
		
		// An empty or null path gives null before any prefix test, so the later startsWith calls
		// never see null.
		if (path == null || path.length() == 0) {
			return null;
			
		} else if (path.startsWith("file:///android_asset/")) {
			path = path.substring(22);
			try {
				return appContext.getAssets().open(path);
			} catch (IOException ex) {
				AppLogger.wtf("ImageHelper.getFileStream: Failed when opening assets: " + ex.getClass() + " " + ex.getMessage());
				return null;
			}
		}
		
		if (path.startsWith("content://")) {
			try {
				return appContext.getContentResolver().openInputStream(Uri.parse(path));
			} catch (Exception ex) {
				AppLogger.wtfException("ImageHelper.getFileStream: Failed when trying to read from content URI: ", ex);
				return null;
			}
		}
		
		// Only the key prefix is consulted; the handler value is not called here. HashMap
		// iteration order is unspecified, so if one registered prefix starts with another, which
		// one matches a path is not fixed.
		for (Map.Entry<String,DocumentUriHandler> entry : uriHandlers.entrySet()) {
			if (path.startsWith(entry.getKey())) {
				// The document id is the third part of the URI after its first 18 characters.
				String[] uriPart = path.substring(18).split("/");
				// Worked example: if the text after the first 18 characters is "a/b/42", the split
				// gives "a", "b" and "42", and "42" is looked up. With fewer than three parts
				// Document2.EMPTY supplies the stream instead of a lookup.
				Document2 document = uriPart.length < 3 ? Document2.EMPTY : Document2.findById(Long.parseLong(uriPart[2]));
				return document.openContentStream();
			}
		}
		
		// default case: assume a file path
		try {
			// Anything not matched above is treated as a plain file path. Only a missing file is
			// caught; it is logged at debug level and gives null.
			return new FileInputStream(path);
		} catch (FileNotFoundException ex) {
			AppLogger.debugSpeedy("ImageHelper: File '" + path + "' not found.");
			return null;
		}
	}
	
	
	
	
	/** Reads a file via openFileStream and returns its content as converted by Utility.decompressString.
	 * @return the content, or null when the file can't be read. */
	public static String readFileAsBase64(Context context, String fileName) {
		String alias = assetAliases.get(fileName);
		if (alias != null) fileName = alias;
		
		// A null stream is allowed in try-with-resources; it is simply not closed. Opening
		// failures therefore come back as null rather than as an exception.
		try (InputStream inputStream = openFileStream(context, fileName); ByteArrayOutputStream byteStream = new ByteArrayOutputStream()) {
			if (inputStream == null)
				return null;
			
			inputStream.transferTo(byteStream);
			byteStream.flush();
			byte[] bytes = byteStream.toByteArray();
			String decompressed = Utility.decompressString(bytes, false);
			return decompressed;
			
		} catch (IOException ex) {
			return null;
		}
	}
	
	
	
	
	/** @param bitmap the bitmap to look at.
	 * @return true when the bitmap has full black or full white pixels (e.g. a qr-code or fingerprint).
	 * Note: This algorithm doesn't allow anti-aliased intersections, like e.g. digitalized stamps. */
	public static boolean isBlackAndWhite(Bitmap bitmap) {
		if (bitmap == null) return false;
        int height = bitmap.getHeight();
        int width = bitmap.getWidth();
        
        for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				int color = bitmap.getPixel(x, y);
				int r = Color.red(color);
				int g = Color.green(color);
				int b = Color.blue(color);
				// Only the colour channels are checked; alpha is ignored. Any mix of 0 and 255 per
				// channel, such as pure red, still counts. A bitmap with no pixels returns true.
				if ((r != 0 && r != 255) || (g != 0 && g != 255) || (b != 0 && b != 255)) {
					return false;
				}
			}
        }
        return true;
    }
	
	
	
	
	/** Loads an image from a file denoted by the filename and resizes it to the ratio necessary.
	 * @param context The application's context.
	 * @param path the full canonical path for a file which should relate to a real file on the android file system.
	 * @param maxWidth the maximum allowed width of the image. If set below 0 (e.g. -1) it is ignored.
	 * @param maxHeight the maximum allowed height of the image. If set below 0 (e.g. -1) it is ignored.
	 * @param useCache when true then the bitmap cache is used. Only images loaded from a file system path are put into the cache.
	 * @return the loaded bitmap or null when failed to load it.
	 */
	public static Bitmap loadImage(Context context, String path, int maxWidth, int maxHeight, boolean useCache) {
		if (path == null || path.isEmpty())
			return null;
		
		String alias = assetAliases.get(path);
		if (alias != null) path = alias;
		
		// Bounds are part of the key, so one path loaded at different sizes is cached separately.
		// Example: "/sdcard/a.jpg" with 200 and -1 gives "/sdcard/a.jpg-200--1". The alias is
		// applied first, so an alias and its target share entries.
		String cacheKey = path + "-" + maxWidth + "-" + maxHeight;
		Bitmap bitmap;
		if (useCache) {
			// A cached bitmap is returned as the same instance to every caller, so callers using
			// the cache must not recycle or change it. The map is a plain HashMap; calls from
			// several threads need outside synchronisation.
			bitmap = bitmapCache.get(cacheKey);
			if (bitmap != null) {
				return bitmap;
			}
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		
		
		
		if (maxWidth >= 0 || maxHeight >= 0) {
			// Read the raw image infos to get the image size in pixels.
			InputStream inputStream = openFileStream(context, path);
			// The bounds pass only fills outWidth/outHeight and returns no pixels. It consumes the
			// stream, which is why a second stream is opened for the real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(inputStream, null, options);
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			
			// Calculate inSampleSize
			int inSampleSize = 1;
			// A negative limit is compared here before it is replaced, so any real size counts as
			// too large and the loop below decides. The replacement with Integer.MAX_VALUE keeps
			// the ignored side from ever forcing a larger sample size.
			if (imageHeight > maxHeight || imageWidth > maxWidth) {
				if (maxWidth < 0) maxWidth = Integer.MAX_VALUE;
				if (maxHeight < 0) maxHeight = Integer.MAX_VALUE;

				// Calculate the largest inSampleSize value that is a power of 2 and keeps both
				// height and width larger than the requested height and width.
				int halfHeight = imageHeight / 2;
				int halfWidth = imageWidth / 2;
				
				// Worked example: a 4000x3000 image with maxWidth 500 and maxHeight 500 gives
				// halves of 2000x1500. The loop doubles 1→2→4→8 and stops once 1500/8 = 187 and
				// 2000/8 = 250 are no longer above the limits. The decoded bitmap is then 500x375.
				// The sample size stays a power of two.
				while ((halfHeight / inSampleSize) > maxHeight || (halfWidth / inSampleSize) > maxWidth) {
					inSampleSize *= 2;
				}
			}
			
			options.inSampleSize = inSampleSize;
		}
		
		// This must be reset. Otherwise the real decode would again return only bounds and no
		// bitmap. When both limits are negative the bounds pass is skipped and the image is
		// decoded at full size.
		options.inJustDecodeBounds = false;
		
		
		
		// Decode bitmap with inSampleSize set
		InputStream inputStream = openFileStream(context, path);
		bitmap = BitmapFactory.decodeStream(inputStream, null, options);
		// Only absolute file paths reach the EXIF step and the cache. Assets, content URIs and
		// handler URIs are returned here unrotated and uncached, because ExifInterface is given a
		// file path.
		if (bitmap == null || !path.startsWith(File.separator)) return bitmap;
		// Sometime a bitmap is loaded and rotated wrong. To prevent this, we adjust the rotation by
		// the attribute in the EXIF data.
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			if (orientation != ExifInterface.ORIENTATION_UNDEFINED && orientation != ExifInterface.ORIENTATION_NORMAL) {
				Matrix m = new Matrix();

				if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
					m.preRotate(90);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
					m.preRotate(180);
				} else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
					m.preRotate(270);
				} else if (orientation == ExifInterface.ORIENTATION_FLIP_HORIZONTAL) {
					m.setScale(-1, 1);
				} else if (orientation == ExifInterface.ORIENTATION_FLIP_VERTICAL) {
					// Rotations are applied first and the horizontal mirror after them via
					// postScale. Swapping pre and post would give a different orientation for the
					// flip and transpose cases.
					m.preRotate(180);
					m.postScale(-1, 1);
				} else if (orientation == ExifInterface.ORIENTATION_TRANSPOSE) {
					m.preRotate(90);
					m.postScale(-1, 1);
				} else if (orientation == ExifInterface.ORIENTATION_TRANSVERSE) {
					m.preRotate(-90);
					m.postScale(-1, 1);
				}
				// For 90 and 270 degree cases the width and height of the result are swapped. The
				// rotated bitmap, not the decoded one, is what gets cached.
				bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
			}
		} catch (IOException ex) {
			AppLogger.errorSpeedy("Speedy", "ImageHelper.loadImage: Error trying to rotate image (it might not have EXIF data or is an app asset). " + ex.getClass() + " " + ex.getMessage());
		}

		if (useCache)
			bitmapCache.put(cacheKey, bitmap);

		return bitmap;
	}
	
	
	
}
