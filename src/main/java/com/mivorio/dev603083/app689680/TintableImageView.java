package com.mivorio.dev603083.app689680;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TintableImageView extends ImageView {

private ColorStateList tintList;
private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

public TintableImageView(Context context, AttributeSet attrs, int defStyleAttr) {
	super(context, attrs, defStyleAttr);
	readAttributes(context, attrs, defStyleAttr);
}

public TintableImageView(Context context, AttributeSet attrs) {
	super(context, attrs);
	readAttributes(context, attrs, 0);
}

public TintableImageView(Context context) {
	super(context);
}

private void applyTint() {
	if (tintList != null) {
		setColorFilter(tintList.getColorForState(getDrawableState(), 0), tintMode);
	}
}


@Override
protected void drawableStateChanged() {
	super.drawableStateChanged();
	if (tintList != null && tintList.isStateful()) {
		applyTint();
	}
}

private void readAttributes(Context context, AttributeSet attrs, int defStyleAttr) {
	if (context != null) {
		try {
			TintTypedArray attributes = TintTypedArray.obtainStyledAttributes(context, attrs,
					R.styleable.TintableImageView, defStyleAttr, 0);
			final int tintResId = attributes.getResourceId(R.styleable.TintableImageView_tint, 0);
			final ColorStateList tintList = (tintResId != 0) ?
					AppCompatResources.getColorStateList(context, tintResId) :
					attributes.getColorStateList(R.styleable.TintableImageView_tint);
			attributes.recycle();

			this.tintList = tintList;
			applyTint();
		} catch (Resources.NotFoundException ignored) {
		}
	}
}

/**
 * Sets an image resource and a tint list on the given view.
 *
 * @param target      the view containing the {@link PorterDuff.Mode#SRC_IN}-tinted image
 * @param imageId     ImageRes Id that should be set to this view
 * @param tintColors  ImageRes tintList that should be set to this view
 */
public static void setTintedImage(TintableImageView target, int imageId,
								  ColorStateList tintColors) {
	if (target == null) {
		throw new IllegalArgumentException("target tintableImageView is null");
	}

	if (imageId != 0) {
		// set the new target image resource and disassociate the old drawable
		target.setImageResource(imageId);
	} else {
		target.setImageDrawable(null);
	}

	final PorterDuff.Mode mode = PorterDuff.Mode.SRC_IN;
	target.tintList = tintColors;
	target.tintMode = mode;

	if (target.tintList != null) {
		// apply tint and force redraw
		target.setColorFilter(target.tintList.getColorForState(target.getDrawableState(), 0), mode);
		target.invalidate();
	} else {
		target.clearColorFilter();
	}
}
}
