/*
 * Compresses a captured bitmap to JPEG at quality 62 and wraps it as Base64 in a JSONObject with
 * its pixel and CSS sizes. Either that object or an error message goes into a Pair, which is
 * posted as TaskRunnable(20, callback, result) on host's handler, so callback runs on that
 * handler's thread.
 */
package app.webbridge;

import android.graphics.Bitmap;
import android.util.Base64;

import kotlin.Pair;
import app.service.TaskRunnable;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;

public final class BitmapEncodeTask implements Runnable {

	public final WebTabManager host;
	public final Bitmap bitmap;
	public final int width;
	public final int height;
	public final float cssWidth;
	public final float cssHeight;
	public final ResponseCallback callback;

	public BitmapEncodeTask(Bitmap bitmap, int width, int height, float cssWidth, float cssHeight, WebTabManager host, ResponseCallback callback) {
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
		this.cssWidth = cssWidth;
		this.cssHeight = cssHeight;
		this.host = host;
		this.callback = callback;
	}

	@Override
	public final void run() {
		Pair result = null;
		try {
			final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 62, buffer)) {
				// Output of 2,500,000 bytes or more is rejected before encoding, since Base64
				// would grow it by about a third.
				if (buffer.size() < 2500000) {
					result = new Pair(new JSONObject()
						.put("data", Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP))
						.put("w", width).put("h", height)
						.put("cssW", cssWidth).put("cssH", cssHeight),
						null);
				} else {
					result = new Pair(null, "그림이 너무 큼");
				}
			} else {
				result = new Pair(null, "화면을 찍지 못함");
			}
		} catch (Throwable e) {
			result = new Pair(null, "화면을 찍지 못함");
		} finally {
			// The bitmap is recycled on every path, errors included, so callers must not use it
			// after handing it to this task.
			bitmap.recycle();
		}
		host.handler.post(new TaskRunnable(20, callback, result));
	}

}
