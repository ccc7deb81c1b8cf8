package com.obrilin.android.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class FadeAnimations {

	private static final int ANIMATION_DURATION = 300;
	private static final int ANIMATION_DISTANCE = 60;
	
	/**
	 * Only a fully transparent view fades in; any other alpha, including a partial fade, goes to
	 * fade-out.
	 */
	public static void fadeToggleView(View v, boolean animate) {
		if(v != null && v.getAlpha() == 0.0f)
		{
			fadeInFromBottom(v, animate);
		} else {
			fadeOutToBottom(v, animate);
		}
	}

	/**
	 * Each fade shifts the view by ANIMATION_DISTANCE pixels. The alpha guards stop a repeated
	 * call from shifting it twice.
	 */
	public static void fadeOutToBottom(final View v, boolean animate) {
		if(v.getAlpha() > 0.0f)
		{
			v.animate()
				.translationYBy(ANIMATION_DISTANCE)
				.alpha(0.0f)
				.setDuration(animate ? ANIMATION_DURATION : 0)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.start();
		}
	}

	public static void fadeInFromBottom(final View v, boolean animate) {
		if(v.getAlpha() < 1.0f)
		{
			v.animate()
				.translationYBy(-ANIMATION_DISTANCE)
				.alpha(1.0f)
				.setDuration(animate ? ANIMATION_DURATION : 0)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.start();
		}
	}

}
