/*
 * Stand-in for android.support.v8.renderscript.ScriptIntrinsicBlur (see RenderScript): a real blur
 * on the CPU, a horizontal then a vertical box pass of the given radius.
 */
package android.support.v8.renderscript;

public class ScriptIntrinsicBlur {
	private float radius = 5f;
	private Allocation input;

	public static ScriptIntrinsicBlur create(RenderScript rs, Element e) {
		return new ScriptIntrinsicBlur();
	}

	public void setRadius(float radius) {
		this.radius = radius;
	}

	public void setInput(Allocation input) {
		this.input = input;
	}

	public void forEach(Allocation output) {
		int w = input.type.width, h = input.type.height, r = Math.round(radius);
		int[] tmp = new int[w * h];
		pass(input.pixels, tmp, w, h, r, 1, w);
		pass(tmp, output.pixels, h, w, r, w, 1);
	}

	/** Averages each channel over 2r+1 neighbours along lines of n pixels, step apart. */
	private static void pass(int[] src, int[] dst, int n, int lines, int r, int step, int lineStep) {
		for (int l = 0; l < lines; l++) {
			int base = l * lineStep;
			for (int i = 0; i < n; i++) {
				int a = 0, red = 0, g = 0, b = 0, count = 0;
				for (int k = Math.max(0, i - r); k <= Math.min(n - 1, i + r); k++) {
					int p = src[base + k * step];
					a += p >>> 24; red += (p >> 16) & 0xff; g += (p >> 8) & 0xff; b += p & 0xff;
					count++;
				}
				dst[base + i * step] = (a / count) << 24 | (red / count) << 16 | (g / count) << 8 | (b / count);
			}
		}
	}
}
