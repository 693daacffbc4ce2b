package telvetro.toolbox.magnifier;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/** The host's JPEG codec for preview frames (native on a device): the Y plane as a grey picture. */
@Implements(YuvImage.class)
public class ShadowYuvCodec {
	@RealObject
	private YuvImage yuv;

	@Implementation
	protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
		int[] pixels = new int[rect.width() * rect.height()];
		for (int i = 0; i < pixels.length; i++) {
			int y = yuv.getYuvData()[i] & 0xff;
			pixels[i] = Color.rgb(y, y, y);
		}
		Bitmap grey = Bitmap.createBitmap(pixels, rect.width(), rect.height(), Bitmap.Config.ARGB_8888);
		return grey.compress(Bitmap.CompressFormat.JPEG, quality, stream);
	}
}
