/*
 * Plays slide-and-fade animations on a view and leaves it visible or gone afterwards. Both public
 * methods build a two-part AnimationSet and pass it to run, which sets duration and delay and
 * switches visibility from the animation's start and end callbacks.
 */
package com.solravik.newpms.util;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;

/**
 * 浮层动画：向上滑入并渐显，向下滑出并渐隐
 */
public class AnimationController {

	/**
	 * The view starts one full own height below its place (RELATIVE_TO_SELF 1 on Y) and moves up
	 * to 0 while alpha goes from 0 to 1; the true argument makes both parts share one
	 * interpolator.
	 */
	public void slideFadeIn(View view, long durationMillis, long delayMillis) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0));
		set.addAnimation(new AlphaAnimation(0, 1));
		run(view, set, durationMillis, delayMillis, View.VISIBLE);
	}

	public void slideFadeOut(View view, long durationMillis, long delayMillis) {
		AnimationSet set = new AnimationSet(true);
		set.addAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1));
		set.addAnimation(new AlphaAnimation(1, 0));
		run(view, set, durationMillis, delayMillis, View.GONE);
	}

	//动画结束后设置可见性
	private void run(final View view, Animation animation, long durationMillis, long delayMillis,
			final int visibility) {
		animation.setDuration(durationMillis);
		animation.setStartOffset(delayMillis);
		// Start makes the view visible so the motion can be seen even if it was GONE; end applies
		// the requested visibility, so a slide-out finishes GONE.
		animation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation a) {
				view.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation a) {
				view.setVisibility(visibility);
			}

			@Override
			public void onAnimationRepeat(Animation a) {
			}
		});
		view.startAnimation(animation);
	}
}
