/*
 * Stand-in for android.support.v8.renderscript.Element (see RenderScript): the element kind of an
 * allocation; the blur works on 8-bit RGBA pixels.
 */
package android.support.v8.renderscript;

public class Element {
	public static Element U8_4(RenderScript rs) {
		return new Element();
	}
}
