/*
 * Draws snowflakes falling down the view. onSizeChanged builds one TranslateAnimation per flake,
 * each with a random drift, speed and start delay, and gives each flake a start position. onDraw
 * draws every flake at its position through AnimatedDrawable, which applies the animation's
 * current transform. onDraw then invalidates the view so the next frame is drawn. The flake count
 * and positions are rebuilt whenever the size changes.
 */
package com.selrifen.wallet_new_theme.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import com.selrifen.wallet_new_theme.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SnowFallView extends View {
	/**
	 * Six slots, of which the constructor fills the first two.
	 */
	private final Drawable[] snowflakeDrawables;

	private final List<Drawable> flakes = new ArrayList<Drawable>();
	/**
	 * Replaced in onSizeChanged by one flake per 30 pixels of the longer side.
	 */
	private int flakeCount = 10;

	private int[][] positions;

	public SnowFallView(Context context, AttributeSet attrs) {
		super(context, attrs);

		setFocusable(true);
		setFocusableInTouchMode(true);

		snowflakeDrawables = new Drawable[6];
		
		int[] flakeImages = new int[] { R.drawable.snowflake4, R.drawable.snowflake3 };


		for (int i = 0; i < flakeImages.length; i++) {

			Drawable drawable = context.getResources().getDrawable(flakeImages[i]);
			// Bounds are set to the intrinsic size so the image is drawn at the canvas origin,
			// which onDraw then translates.
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			Drawable wrapper = drawable;

			snowflakeDrawables[i] = wrapper;
		}
	}

	

	@Override
	protected void onDraw(Canvas canvas) {
		for (int i = 0; i < flakeCount; i++) {
			Drawable flake = flakes.get(i);
			canvas.save();
			// Each entry holds x and y. y starts at -30, so a flake enters from just above the top
			// edge.
			int[] location = positions[i];
			canvas.translate(location[0], location[1]);
			flake.draw(canvas);
			canvas.restore();

		}
		// Requesting another draw on every frame keeps the animations moving for as long as the
		// view is drawn.
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Random r = new Random();
		LinearInterpolator linearInterpolator = new LinearInterpolator();
		// For example, a 1080 by 1920 view gets 1920 / 30 = 64 flakes.
		flakeCount = Math.max(w, h) / 30;
		positions = new int[flakeCount][];
		flakes.clear();
		for (int i = 0; i < flakeCount; i++) {
			// Drifts sideways from 0 to h/10 minus a random value below h/5, so for h = 1920 the
			// end x lies between -191 and 192. It falls by h + 30 to clear the bottom edge. h must
			// be at least 5, since Random.nextInt needs a positive bound.
			Animation translate = new TranslateAnimation(0, h / 10 - r.nextInt(h / 5), 0, h + 30);


			int duration = h * 5;


			// Each fall lasts from h*5 to just under twice that many milliseconds; for h = 1920
			// that is 9600 to 19199.
			translate.setDuration(duration + r.nextInt(duration));
			translate.setRepeatCount(Animation.INFINITE);
			// The animation must be initialized before getTransformation is called. These
			// constructor values are absolute, so the sizes passed here do not change them.
			translate.initialize(10, 10, 10, 10);

			translate.setInterpolator(linearInterpolator);
			// Start x is random from 0 to w - 31, which leaves a 30-pixel margin on the right. w
			// must be over 30.
			positions[i] = new int[] { r.nextInt(w - 30), -30 };


			// i % 6 cycles through the six drawable slots.
			AnimatedDrawable flake = new AnimatedDrawable(snowflakeDrawables[i % 6], translate);

			flakes.add(flake);
			// Delay the start of this flake by a random value below half the view height
			int offset = r.nextInt(h / 2);
			
			translate.setStartOffset(offset);
			// Combined with the start offset, each flake begins falling after its own delay.
			translate.startNow();
		}
	}



	/**
	 * Wrapper that forwards its properties to the wrapped drawable. This is
	 * used for the snowflake animations.
	 */
	class DrawableWrapper extends Drawable {
		private Drawable wrappedDrawable;

		public DrawableWrapper(Drawable drawable) {
			wrappedDrawable = drawable;
		}

		@Override
		public void draw(Canvas canvas) {
			// Drawing is done by subclasses
		}

		public Drawable getDrawable() {
			return wrappedDrawable;
		}

		@Override
		public int getIntrinsicHeight() {
			// Without a wrapped drawable, -1 reports that there is no intrinsic size.
			return wrappedDrawable != null ? wrappedDrawable.getIntrinsicHeight() : -1;
		}

		@Override
		public int getIntrinsicWidth() {
			return wrappedDrawable != null ? wrappedDrawable.getIntrinsicWidth() : -1;
		}

		@Override
		public int getOpacity() {
			return wrappedDrawable != null ? wrappedDrawable.getOpacity() : PixelFormat.TRANSPARENT;
		}

		@Override
		public void setAlpha(int alpha) {
			if (wrappedDrawable != null) {
				wrappedDrawable.setAlpha(alpha);
			}
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
			if (wrappedDrawable != null) {
				wrappedDrawable.setColorFilter(cf);
			}
		}

		@Override
		public void setDither(boolean dither) {
			if (wrappedDrawable != null) {
				wrappedDrawable.setDither(dither);
			}
		}

		@Override
		public void setFilterBitmap(boolean filter) {
			if (wrappedDrawable != null) {
				wrappedDrawable.setFilterBitmap(filter);
			}
		}
	}



	/**
	 * Applies its animation's transformation, taken at the current animation time, to the canvas
	 * before drawing the wrapped drawable.
	 */
	class AnimatedDrawable extends DrawableWrapper {
		private Animation animation;
		private android.view.animation.Transformation transformation = new android.view.animation.Transformation();

		public AnimatedDrawable(Drawable drawable, Animation animation) {
			super(drawable);
			this.animation = animation;
		}

		@Override
		public void draw(Canvas canvas) {
			Drawable drawable = getDrawable();
			// A null wrapped drawable draws nothing.
			if (drawable != null) {
				// Restoring to sc keeps this flake's matrix from affecting the flakes drawn after
				// it.
				int sc = canvas.save();
				if (animation != null) {
					animation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), transformation);
					canvas.concat(transformation.getMatrix());
				}
				drawable.draw(canvas);
				canvas.restoreToCount(sc);
			}
		}
	}

	

}
