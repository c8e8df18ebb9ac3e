// Stand-in for SlidingMenu of the SlidingMenu library, relocated into this package (served by no
// registry): a layout that holds a behind (menu) view under an above (content) view and slides
// the content aside, up to behindOffset pixels from the right edge, to show the menu.
package com.priderio.app.smartheadset.android.slidingmenu.lib;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SlidingMenu extends ViewGroup {

	/** The content is dragged aside from near its left edge only. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** The content is dragged aside from anywhere on it. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The content is not dragged; only calls move it. */
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	private View menu;
	private View content;
	private Drawable shadow;
	private int behindOffset = 0;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private OnOpenedListener onOpenedListener;
	private boolean menuShowing = false;
	/** The content's left edge: 0 shows the content, getMenuWidth() the menu. */
	private int offset = 0;
	private ValueAnimator animator;
	private final int touchSlop;
	private final int margin;
	private final int shadowWidth;
	private float downX;
	private int downOffset;
	private boolean dragging = false;

	public SlidingMenu(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		margin = (int) (48 * density);
		shadowWidth = (int) (10 * density);
	}

	public void setMenu(View view, LayoutParams params) {
		if (menu != null) {
			removeView(menu);
		}
		menu = view;
		menu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		addView(menu, 0, params);
	}

	public void setContent(View view) {
		if (content != null) {
			removeView(content);
		}
		content = view;
		addView(content);
	}

	public void setBehindOffset(int behindOffset) {
		this.behindOffset = behindOffset;
		requestLayout();
	}

	public void setShadowDrawable(int resId) {
		shadow = getContext().getDrawable(resId);
		invalidate();
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		slideTo(true);
	}

	public void showContent() {
		slideTo(false);
	}

	public void toggle() {
		slideTo(!menuShowing);
	}

	private int getMenuWidth() {
		return Math.max(getWidth() - behindOffset, 0);
	}

	private void slideTo(final boolean open) {
		menuShowing = open;
		if (animator != null) {
			animator.removeAllListeners();
			animator.cancel();
		}
		animator = ValueAnimator.ofInt(offset, open ? getMenuWidth() : 0);
		// The slide here always takes a fixed 250 ms, whatever the distance, while the library
		// works out its settle time from the distance left and the fling speed.
		animator.setDuration(250);
		animator.addUpdateListener(animation -> setOffset((Integer) animation.getAnimatedValue()));
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				animator = null;
				if (open && onOpenedListener != null) {
					onOpenedListener.onOpened();
				}
			}
		});
		animator.start();
	}

	private void setOffset(int offset) {
		this.offset = offset;
		if (content != null) {
			content.offsetLeftAndRight(offset - content.getLeft());
		}
		if (menu != null) {
			menu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
		}
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		if (menu != null) {
			menu.measure(MeasureSpec.makeMeasureSpec(Math.max(width - behindOffset, 0),
					MeasureSpec.EXACTLY), heightSpec);
		}
		if (content != null) {
			content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (animator == null && !dragging) {
			offset = menuShowing ? getMenuWidth() : 0;
			if (menu != null) {
				menu.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
			}
		}
		if (menu != null) {
			menu.layout(0, 0, menu.getMeasuredWidth(), menu.getMeasuredHeight());
		}
		if (content != null) {
			content.layout(offset, 0, offset + content.getMeasuredWidth(), content.getMeasuredHeight());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (shadow != null && offset > 0) {
			int width = shadow.getIntrinsicWidth() > 0 ? shadow.getIntrinsicWidth() : shadowWidth;
			shadow.setBounds(offset - width, 0, offset, getHeight());
			shadow.draw(canvas);
		}
	}

	/** Whether a touch that went down at downX may drag the content. */
	private boolean canDrag() {
		if (menuShowing) {
			return downX >= offset;
		}
		return touchModeAbove == TOUCHMODE_FULLSCREEN
				|| touchModeAbove == TOUCHMODE_MARGIN && downX < margin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downOffset = offset;
				dragging = false;
				// A touch on the content beside the open menu belongs to the menu's layout.
				return menuShowing && canDrag();
			case MotionEvent.ACTION_MOVE:
				dragging = canDrag() && Math.abs(event.getX() - downX) > touchSlop;
				return dragging;
			default:
				return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = event.getX();
				downOffset = offset;
				dragging = false;
				return canDrag();
			case MotionEvent.ACTION_MOVE:
				if (!dragging && Math.abs(event.getX() - downX) > touchSlop) {
					dragging = true;
				}
				if (dragging) {
					int x = downOffset + (int) (event.getX() - downX);
					setOffset(Math.max(0, Math.min(x, getMenuWidth())));
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (dragging) {
					dragging = false;
					// A released drag settles on whichever side the content has passed more than
					// half the menu width toward, and fling speed plays no part, unlike the
					// library, which also counts the drag's velocity and distance.
					slideTo(offset > getMenuWidth() / 2);
				} else if (menuShowing) {
					showContent();
				}
				return true;
			default:
				return true;
		}
	}
}
