package com.priderio.app.smartheadset.android.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for panels that come in from and go back to their bottom edge.
 */
public class AnimationHelper {

	private static final long DURATION = 300;

	public Animation getShowAnimation() {
		return createSlide(1f, 0f);
	}

	public Animation getHideAnimation() {
		return createSlide(0f, 1f);
	}

	/**
	 * Moves a view down from above its place.
	 */
	public TranslateAnimation createTranslateAnimation() {
		return createSlide(-1f, 0f);
	}

	private TranslateAnimation createSlide(float fromY, float toY) {
		TranslateAnimation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
		animation.setDuration(DURATION);
		return animation;
	}
}
