/*
 * Stand-in for the support RenderScript (android.support.v8.renderscript), which no package
 * registry serves. Together with Allocation, Element and ScriptIntrinsicBlur it is a small working
 * replacement that blurs a bitmap on the CPU. Only the members the app calls are here.
 */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {
	private RenderScript() {
	}

	public static RenderScript create(Context ctx) {
		return new RenderScript();
	}

	public void destroy() {
	}
}
