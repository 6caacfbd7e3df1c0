/*
 * A layout that reads the maximum bitmap width and height from the first hardware-accelerated
 * canvas it draws on and stores them in TextureLimits.
 */
package com.mivorio.dev640835.app634405;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		// LinearLayout skips onDraw by default, so drawing is switched on to allow the one
		// measuring pass.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		setWillNotDraw(false);
	}

	// Records the canvas's maximum bitmap size once, then stops drawing
	@SuppressLint("NewApi")
	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// On API levels below 14 or a software canvas nothing is recorded, yet drawing is still
		// turned off after this pass.
		if ((Build.VERSION.SDK_INT >= 14) && canvas.isHardwareAccelerated())
		{
			TextureLimits.maxWidth = canvas.getMaximumBitmapWidth();
			TextureLimits.maxHeight = canvas.getMaximumBitmapHeight();
		}
		setWillNotDraw(true);
	}
}
