/*
 * Builds fresh 300 ms alpha animations, fading from transparent to opaque or back. Each call
 * returns a new object, so two views never share one animation's state.
 */
package com.zalnevia.helpers;

import android.view.animation.AlphaAnimation;

public class AnimationHelper {

	private static final long FADE_DURATION = 300;

	public static AlphaAnimation fadeInAnimation() {
		AlphaAnimation anim = new AlphaAnimation(0f, 1f);
		anim.setDuration(FADE_DURATION);
		return anim;
	}

	public static AlphaAnimation fadeOutAnimation() {
		AlphaAnimation anim = new AlphaAnimation(1f, 0f);
		anim.setDuration(FADE_DURATION);
		return anim;
	}
}
