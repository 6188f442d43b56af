/*
 * An ImageView that sizes itself from its drawable's intrinsic proportions. The constructor reads
 * a flag set that picks width-driven, height-driven or fit-inside sizing, plus an optional
 * ancestor id and two scale factors. onMeasure first works out the content space (spec size minus
 * padding) and may shrink it to a fraction of that ancestor's size. It then turns the drawable's
 * intrinsic size into EXACTLY measure specs for the chosen mode. With no drawable, no flags or
 * unusable intrinsic sizes, it falls back to plain ImageView measuring.
 */
package com.quaririo.masteranburungkenari;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidthRatio;
	private final boolean useHeightRatio;
	private final int ratioViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs,
	            AppResources.StyleableAttrs.AspectRatioImageView, defStyle, 0);

		// index 0 holds the ratio type flags: 1 = width ratio, 2 = height ratio
		useWidthRatio = ((a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 1) == 1);
		
		// Bit value 2 selects height-driven sizing; with both bits set (flags 3) the drawable is
		// fitted inside both dimensions.
		useHeightRatio = ((a.getInt(R.styleable.AspectRatioImageView_flags, 0) & 2) == 2);
				
		// NO_ID means no ratio view, so the ancestor search in onMeasure is skipped.
		ratioViewId = a.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		
		// Both ratios default to 1, and when both are 1 the ancestor cap in onMeasure is skipped
		// even if a ratio view id is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		double actualWidth = 0;
		double actualHeight = 0;
		double size = 0;
		double w = 0;
		double h = 0;
		
		int paddingWidth = getPaddingLeft() + getPaddingRight();
		int paddingHeight = getPaddingTop() + getPaddingBottom();
		
		// Available content space is the spec size minus padding, whatever the spec mode is.
		actualWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingWidth;
		actualHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingHeight;
		
		// If there is a ratioViewID, get this view and compute a max size based on the widthRatio
		// and heightRatio and the ratioView's actual size
		if (ratioViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1))
		{
			View view = null;
			ViewParent parent = this.getParent();
			// Climbs the ancestors until one has the requested id, stopping once a parent is no
			// longer a View; if none matches, no cap is applied.
			while (parent instanceof View && view == null)
			{
				if (((View)parent).getId() == ratioViewId)
				{
					view = (View)parent;
				}
				else
				{
					parent = parent.getParent();
				}
			}
			
			if (view != null)
			{
				ViewGroup.LayoutParams params = view.getLayoutParams();
				
				if (params != null)
				{
					// A fixed layout width is preferred, otherwise the ancestor's measured width
					// (MATCH_PARENT and WRAP_CONTENT are negative). Example: width 400, widthRatio
					// 0.5, padding 20 gives w = 180, which replaces actualWidth only if positive
					// and smaller.
					size = (params.width > 0 ? params.width : view.getMeasuredWidth());
					w = (size * widthRatio) - paddingWidth;

					size = (params.height > 0 ? params.height : view.getMeasuredHeight());
					h = (size * heightRatio) - paddingHeight;
					
					if (w > 0 && actualWidth > w)
					{
						actualWidth = w;
					}
					
					if (h > 0 && actualHeight > h)
					{
						actualHeight = h;
					}
				}
			}
		}
		
		Drawable drawable = getDrawable();
		if (drawable != null)
		{
			if (useWidthRatio && useHeightRatio)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// scale the drawable to fit inside the available space
					double scale = Math.min(Math.abs(actualWidth / intrinsicWidth),
							Math.abs(actualHeight / intrinsicHeight));
					
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(intrinsicWidth * scale + 0.5) + paddingWidth, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(intrinsicHeight * scale + 0.5) + paddingHeight, MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			}
			else if (useWidthRatio)
			{
				double intrinsicWidth = drawable.getIntrinsicWidth();
				
				if (intrinsicWidth > 0)
				{
					// The width spec is passed through unchanged and the height follows the
					// drawable's proportions, rounded with +0.5. Example: actualWidth 300 with a
					// 200x100 drawable gives 150 plus vertical padding.
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(0.5 + actualWidth * 
									drawable.getIntrinsicHeight() / intrinsicWidth) + paddingHeight,
									MeasureSpec.EXACTLY));
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (useHeightRatio)
			{
				double intrinsicHeight = drawable.getIntrinsicHeight();
				
				if (intrinsicHeight > 0)
				{
					// Mirror of the width case: the height spec is kept and the width is derived
					// from actualHeight times intrinsic width over intrinsic height.
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5 + actualHeight * 
									drawable.getIntrinsicWidth() / intrinsicHeight) + paddingWidth,
									MeasureSpec.EXACTLY),
							heightMeasureSpec);
				}
				else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else
			{
				// No ratio flag is set, so normal ImageView measuring applies.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		}
		else
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
