/*
 * Stand-in for android.support.v8.renderscript.Allocation (see RenderScript): a block of ARGB
 * pixels that a script reads or writes.
 */
package android.support.v8.renderscript;

import android.graphics.Bitmap;

import java.nio.ByteBuffer;

public class Allocation {
	public static final int USAGE_SCRIPT = 1;

	public enum MipmapControl { MIPMAP_NONE }

	final Type type;
	final int[] pixels;

	private Allocation(Type type) {
		this.type = type;
		pixels = new int[type.width * type.height];
	}

	public static Allocation createFromBitmap(RenderScript rs, Bitmap b, MipmapControl mips, int usage) {
		Allocation a = new Allocation(new Type(b.getWidth(), b.getHeight()));
		b.getPixels(a.pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return a;
	}

	public static Allocation createTyped(RenderScript rs, Type type) {
		return new Allocation(type);
	}

	public Type getType() {
		return type;
	}

	/** Writes the pixels back, also into a decoded (immutable) bitmap, as RenderScript does. */
	public void copyTo(Bitmap b) {
		// The bitmap's own byte order: RGBA, or BGRA on some hosts.
		Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		probe.setPixel(0, 0, 0xFF0000FF);
		ByteBuffer order = ByteBuffer.allocate(4);
		probe.copyPixelsToBuffer(order);
		boolean bgra = order.get(0) != 0;
		ByteBuffer buf = ByteBuffer.allocate(pixels.length * 4);
		for (int p : pixels) {
			byte r = (byte) (p >> 16), g = (byte) (p >> 8), bl = (byte) p;
			buf.put(bgra ? bl : r).put(g).put(bgra ? r : bl).put((byte) (p >>> 24));
		}
		buf.rewind();
		b.copyPixelsFromBuffer(buf);
	}
}
