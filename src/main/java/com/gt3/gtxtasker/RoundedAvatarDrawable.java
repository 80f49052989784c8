package com.gt3.gtxtasker;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * The avatar bitmap drawn as a circle of the given size, for the action bar's home indicator.
 */
public class RoundedAvatarDrawable extends Drawable {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int size;

	public RoundedAvatarDrawable(Bitmap bitmap, int size) {
		this.size = size;
		BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		Matrix matrix = new Matrix();
		matrix.setScale((float) size / bitmap.getWidth(), (float) size / bitmap.getHeight());
		shader.setLocalMatrix(matrix);
		paint.setShader(shader);
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawCircle(getBounds().left + size / 2f, getBounds().top + size / 2f, size / 2f, paint);
	}

	@Override
	public int getIntrinsicWidth() { return size; }

	@Override
	public int getIntrinsicHeight() { return size; }

	@Override
	public void setAlpha(int alpha) { paint.setAlpha(alpha); }

	@Override
	public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }

	@Override
	public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
