package com.obrilin.android.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class FadeAnimations {

	private static final int ANIMATION_DURATION = 300;
	private static final int ANIMATION_DISTANCE = 60;
	
	/**
	 * Only a fully transparent view fades in; any other alpha, including a partial fade, goes to
	 * fade-out. A null view is left alone.
	 */
	public static void fadeToggleView(View v, boolean animate) {
		if(v != null && v.getAlpha() == 0.0f)
		{
			fadeInFromBottom(v, animate);
		} else if (v != null) {
			fadeOutToBottom(v, animate);
		}
	}

	/**
	 * A fade-out moves the view ANIMATION_DISTANCE pixels down from its place and a fade-in moves
	 * it back, so a call made while a fade still runs does not shift it further.
	 */
	public static void fadeOutToBottom(final View v, boolean animate) {
		if(v.getAlpha() > 0.0f)
		{
			v.animate()
				.translationY(ANIMATION_DISTANCE)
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
				.translationY(0)
				.alpha(1.0f)
				.setDuration(animate ? ANIMATION_DURATION : 0)
				.setInterpolator(new AccelerateDecelerateInterpolator())
				.start();
		}
	}

}
