/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no package
 * registry serves. A small working replacement written from its callers: a left menu and a right
 * secondary menu beside the activity content, toggle, show and close, open/close listeners and
 * offsets. Only the members the app calls are here.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	public interface OnOpenListener { void onOpen(); }
	public interface OnCloseListener { void onClose(); }

	private final FrameLayout above;
	private View menu, secondaryMenu;
	private int mode = LEFT;
	private int touchModeAbove;
	private int behindOffset, secondaryOffset, shadowWidth;
	private float fadeDegree;
	private Drawable shadow, secondaryShadow;
	// 0 content shown, 1 left menu shown, 2 right menu shown
	private int showing = 0;
	private OnOpenListener openListener, secondaryOpenListener;
	private OnCloseListener closeListener;

	public SlidingMenu(Context context) {
		super(context);
		above = new FrameLayout(context);
	}

	public void setMode(int mode) { this.mode = mode; }
	/**
	 * The touch mode is only stored and never read in this stub, so a swipe never opens a menu,
	 * unlike the library, where the touch mode above decides where a swipe may drag the menu open.
	 */
	public void setTouchModeAbove(int i) { touchModeAbove = i; }
	public void setShadowWidthRes(int resId) { shadowWidth = getResources().getDimensionPixelSize(resId); }
	public void setShadowDrawable(int resId) { shadow = getResources().getDrawable(resId); }
	public void setSecondaryShadowDrawable(int resId) { secondaryShadow = getResources().getDrawable(resId); }
	/**
	 * The fade degree is only stored and never read in this stub, so the menu is not faded while
	 * it opens, unlike the library.
	 */
	public void setFadeDegree(float f) { fadeDegree = f; }
	public void setBehindOffsetRes(int resId) { setBehindOffset(getResources().getDimensionPixelSize(resId)); }
	public void setBehindSecondaryOffsetRes(int resId) { secondaryOffset = getResources().getDimensionPixelSize(resId); layoutMenus(); }
	public void setBehindOffset(int i) { behindOffset = i; layoutMenus(); }

	public void setMenu(int res) { menu = inflateMenu(res, menu); }
	public void setSecondaryMenu(int res) { secondaryMenu = inflateMenu(res, secondaryMenu); }

	private View inflateMenu(int res, View old) {
		if (old != null) removeView(old);
		View v = LayoutInflater.from(getContext()).inflate(res, null);
		// The menus stand behind the content, so they are added before it.
		addView(v, indexOfChild(above) < 0 ? getChildCount() : indexOfChild(above));
		layoutMenus();
		v.setVisibility(View.INVISIBLE);
		return v;
	}

	private void layoutMenus() {
		if (menu != null) {
			LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.rightMargin = behindOffset;
			menu.setLayoutParams(lp);
		}
		if (secondaryMenu != null) {
			LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			lp.leftMargin = secondaryOffset;
			secondaryMenu.setLayoutParams(lp);
		}
		place();
	}

	/**
	 * SLIDING_CONTENT moves the activity's content view into the menu's above view and puts the
	 * menu in its place.
	 */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored, so the content view is always moved as for SLIDING_CONTENT; in
		// the library, SLIDING_WINDOW slides the window's decor view instead, title bar included.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View content = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			above.addView(content);
		}
		addView(above);
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setOnOpenListener(OnOpenListener l) { openListener = l; }
	public void setSecondaryOnOpenListner(OnOpenListener l) { secondaryOpenListener = l; }
	public void setOnCloseListener(OnCloseListener l) { closeListener = l; }

	public boolean isMenuShowing() { return showing != 0; }
	public boolean isSecondaryMenuShowing() { return showing == 2; }

	/**
	 * The animate flag is ignored here and in showMenu, showSecondaryMenu and showContent: the
	 * content jumps straight to its new place, unlike the library, which slides it there when
	 * animate is true.
	 */
	public void toggle(boolean animate) {
		if (showing != 0) showContent(animate); else showMenu(animate);
	}

	public void showMenu(boolean animate) { show(1, openListener); }
	public void showSecondaryMenu(boolean animate) { show(2, secondaryOpenListener); }

	public void showContent(boolean animate) {
		if (showing == 0) return;
		showing = 0;
		place();
		if (closeListener != null) closeListener.onClose();
	}

	private void show(int which, OnOpenListener listener) {
		if (showing == which || (which == 2 && mode == LEFT) || (which == 1 && mode == RIGHT)) return;
		showing = which;
		place();
		if (listener != null) listener.onOpen();
	}

	private void place() {
		if (menu != null) menu.setVisibility(showing == 1 ? View.VISIBLE : View.INVISIBLE);
		if (secondaryMenu != null) secondaryMenu.setVisibility(showing == 2 ? View.VISIBLE : View.INVISIBLE);
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		above.setTranslationX(showing == 1 ? width - behindOffset : showing == 2 ? -(width - secondaryOffset) : 0);
	}

	/** The shadow of the content's edge beside an open menu. */
	@Override
	protected void dispatchDraw(android.graphics.Canvas canvas) {
		super.dispatchDraw(canvas);
		Drawable edge = showing == 1 ? shadow : showing == 2 ? secondaryShadow : null;
		if (edge == null) return;
		int x = (int) above.getTranslationX() + (showing == 1 ? 0 : getWidth());
		edge.setBounds(showing == 1 ? x - shadowWidth : x, 0, showing == 1 ? x : x + shadowWidth, getHeight());
		edge.draw(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		place();
	}

	/** A touch on the content beside an open menu closes the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (showing == 0 || ev.getAction() != MotionEvent.ACTION_DOWN) return false;
		float x = ev.getX() - above.getTranslationX();
		return x >= 0 && x <= getWidth();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (showing != 0 && ev.getAction() == MotionEvent.ACTION_DOWN) {
			showContent(true);
			return true;
		}
		return super.onTouchEvent(ev);
	}
}
