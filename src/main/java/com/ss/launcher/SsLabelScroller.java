/*
 * Horizontal strip of page labels, one per page, chained left to right in a relative layout. Label
 * widths animate toward a target: hidden pages other than the current one shrink to zero, and the
 * rest wrap their text. While widths change, the strip re-scrolls to the current page each frame.
 * Touch dragging is refused, so the scroll position follows scrollTo and setPosition, which also
 * tint each label by its distance from the page position.
 */
package com.ss.launcher;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class SsLabelScroller extends HorizontalScrollView
{
	/**
	 * Shared by all labels: shows the locked message when locked, otherwise opens the label theme
	 * settings; the long click is always consumed.
	 */
	private static View.OnLongClickListener onLabelLongClicked = new View.OnLongClickListener()
	{
		@Override
		public boolean onLongClick(View v)
		{
			if(SsLauncherActivity.isActivityAlive())
			{
				if(SsLauncherActivity.isLocked())
				{
					SsLauncherActivity.showLockedMessage();
				}
				else
				{
					Intent intent = new Intent(SsLauncherActivity.activity, LabelThemePrefActivity.class);
					SsLauncherActivity.activity.startActivity(intent);
				}
			}
			return true;
		}
	};
	
	/**
	 * Static, so shared across instances; set in onSizeChanged and used by getLabelLeft for
	 * alignment.
	 */
	private static int width;
	
	/**
	 * Reposts itself every 15 ms while any label width differs from its target; removing pending
	 * copies first keeps a single loop running.
	 */
	private Runnable animateLayout = new Runnable()
	{
		@Override
		public void run()
		{
			boolean changed = false;
			removeCallbacks(SsLabelScroller.this.animateLayout);
			
			for(int i = 0; i < labels.getChildCount(); i++)
			{
				View child = labels.getChildAt(i);
				ViewGroup.LayoutParams params = child.getLayoutParams();
				int to = getTargetLabelWidth(i);
				int width = params.width;
				if(width != to)
				{
					// WRAP_CONTENT widths are negative, so the on-screen width is used as the
					// starting point.
					if(width < 0) width = child.getWidth();
					if(to < 0)
						child.measure(
								MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), 
								MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

					int originalViewWidth = to;
					if(to < 0) to = child.getMeasuredWidth();
					
					float scale = 0.3f;
					// Each step moves 30% of the gap: width 100 toward target 0 goes 70, 49, 35
					// and so on, and when the step rounds to 0 the width snaps to the target. A
					// wrap target is measured first, and once it is reached the stored width
					// returns to -2 so the label keeps wrapping.
					int offset = (int)((to - width) * scale);
					if(offset == 0) width = to;
					else width += offset;
						
					if(width == to) to = originalViewWidth;
					else to = width;
					params.width = to;
					labels.updateViewLayout(child, params);
					changed = true;
				}
			}
			
			if(changed)
			{
				scrollTo(SsLauncherActivity.getCurrentIndex());
				postDelayed(animateLayout, 15);
			}
		}
	};

	private ViewGroup labels;
	
	public SsLabelScroller(Context context)
	{
		super(context);
		setHorizontalFadingEdgeEnabled(false);
		setHorizontalScrollBarEnabled(false);

		labels = new RelativeLayout(context);
		labels.setPadding(U.maxResolution, 0, U.maxResolution, 0);
		addView(labels, -2, -2);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		width = w;
		super.onSizeChanged(w, h, oldw, oldh);
		if(w > 0) startLayoutAnimation();
	}

	void buildLabels()
	{
		// Ids start at 1, and each label is placed right of the label whose id is one lower.
		clearLabels();
		
		int id = 1;
		for(int i = 0; i < SsLauncherActivity.getPageCount(); i++)
		{
			SsLauncherActivity.PageInfo pageInfo = SsLauncherActivity.getPageInfoAt(i);
			TextView label = createLabel(pageInfo.label);
			label.setId(id++);
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
			
			if(id > 1)
			{
				params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
				params.addRule(RelativeLayout.RIGHT_OF, label.getId() - 1);
			}
			
			labels.addView(label, params);
		}
	}
	
	void clearLabels()
	{
		labels.removeAllViews();
	}
	
	private SsLabelView createLabel(String label)
	{
		SsLabelView view = new SsLabelView(getContext());
		view.setTypeface(T.getTypeface(T.labelTypeface), T.labelStyle);
		
		if(U.isLandscape(getContext()))
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(T.labelSizeLandscape));
		else
			view.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(T.labelSize));
		
		view.setTextScaleX(T.labelScaleX);
		view.setPadding(
				U.PixelFromDP(T.labelPaddingLeft),
				U.PixelFromDP(T.labelPaddingTop),
				U.PixelFromDP(T.labelPaddingRight),
				U.PixelFromDP(T.labelPaddingBottom));
		view.setText(label);
		view.setOnLongClickListener(onLabelLongClicked);
		return view;
	}
	
	/**
	 * Standalone themed label; its onMeasure removes the background while measuring so the
	 * drawable's size cannot affect the measured size, then puts it back.
	 */
	static TextView createTextLabel(Context context, String label, boolean active)
	{
		TextView view = new TextView(context.getApplicationContext())
		{
			@SuppressWarnings("deprecation")
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
			{
				Drawable bg = getBackground();
				if(bg != null) U.setBackground(this, null);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				if(bg != null) U.setBackground(this, bg);
			}
		};
		view.setText(label);
		applyTheme(context, view, active);
		view.setLines(1);
		view.setOnLongClickListener(onLabelLongClicked);
		return view;
	}
	
	void setLabelText(String text, int index)
	{
		TextView view = (TextView)labels.getChildAt(index);
		if(view != null) view.setText(text);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		// to disable touch-to-scroll
		switch(ev.getAction())
		{
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			return false;
			
		default: 
			return super.onTouchEvent(ev);
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Left and right only request focus with a direction hint and are consumed, so they do not
		// scroll the strip.
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			requestFocus(FOCUS_DOWN);
			break;
			
		case KeyEvent.KEYCODE_DPAD_LEFT:
			requestFocus(FOCUS_UP);
			break;
			
		default:
			return super.onKeyDown(keyCode, event);
		}
		
		return true;
	}

	/**
	 * Scroll x that aligns a label by T.labelGravity: 1 centres it, 2 right-aligns it, anything
	 * else left-aligns it. E.g. width 480 and a label at left 600 that is 100 wide: centred gives
	 * 600 - 190 = 410. A missing label gives 0.
	 */
	public final int getLabelLeft(int index)
	{
		View child = labels.getChildAt(index);
		if(child == null) return 0;
		switch(T.labelGravity)
		{
		case 1: return child.getLeft() - (width - child.getWidth()) / 2;
		case 2: return child.getRight() - width;
		default: return child.getLeft();
		}
	}
	
	public final int getLabelWidth(int index)
	{
		View child = labels.getChildAt(index);
		if(child == null) return 0;
		return child.getWidth();
	}
	
	public final void scrollTo(int position)
	{
		int x = getLabelLeft(position);
		if(x != getScrollX()) scrollTo(x, 0);
		setPosition(position);
	}

	@Override
	public void startLayoutAnimation()
	{
		post(animateLayout);
	}

	/**
	 * Returns -2 (WRAP_CONTENT) for shown pages and for the current page even if hidden; returns 0
	 * for other hidden pages or missing page info.
	 */
	private int getTargetLabelWidth(int index)
	{
		SsLauncherActivity.PageInfo pageInfo = SsLauncherActivity.getPageInfoAt(index);
		
		// hide label if hiding option is enabled
		if(pageInfo != null && (!pageInfo.hidden || index == SsLauncherActivity.getCurrentIndex())) return -2; // WRAP_CONTENT
		else return 0;
	}
	
	/**
	 * Each label's deviation is its distance from offset, so offset 1.4 gives label 1 a deviation
	 * of 0.4 and label 2 a deviation of 0.6. Children must be SsLabelView, as buildLabels makes
	 * them, and only labels that changed are redrawn.
	 */
	public void setPosition(float offset)
	{
		for(int i = 0; i < labels.getChildCount(); i++)
		{
			SsLabelView view = (SsLabelView)labels.getChildAt(i);
			if(view.setDeviation(offset - i)) view.invalidate();
		}
	}

	/**
	 * Styles a label for its active state, then measures it with no background and loads the
	 * background image at the measured size, so the image fits the text; the old background is
	 * passed to U.recycle.
	 */
	static void applyTheme(Context context, TextView label, boolean active)
	{
		label.setTypeface(T.getTypeface(T.labelTypeface), T.labelStyle);
		
		if(U.isLandscape(context))
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(T.labelSizeLandscape));
		else
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, U.PixelFromDP(T.labelSize));
		
		label.setTextScaleX(T.labelScaleX);
		
		label.setTextColor(active ? T.labelColor : T.labelColorInactive);
		
		float shadowRadius = U.PixelFromDP(T.labelShadowRadius);
		float shadowDx = U.PixelFromDP(T.labelShadowDx);
		float shadowDy = U.PixelFromDP(T.labelShadowDy);
		int shadowColor = active ? T.labelShadowColor : T.labelShadowColorInactive;
		label.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
		
		label.setPadding(
				U.PixelFromDP(T.labelPaddingLeft),
				U.PixelFromDP(T.labelPaddingTop),
				U.PixelFromDP(T.labelPaddingRight),
				U.PixelFromDP(T.labelPaddingBottom));

		// don't apply background before measure().
		Drawable temp = label.getBackground();
		U.setBackground(label, null);
		U.recycle(temp);
		label.measure(0, 0);
		
		U.setBackground(label, active ? 
				T.loadImage(T.labelBgImage, label.getMeasuredWidth(), label.getMeasuredHeight()) : 
				T.loadImage(T.labelBgImageInactive, label.getMeasuredWidth(), label.getMeasuredHeight()));
	}

	public void setFastDrawingEnabled(boolean value)
	{
		for(int i = 0, count = labels.getChildCount(); i < count; i++)
		{
			View view = labels.getChildAt(i);
			view.setDrawingCacheEnabled(value);
			view.buildDrawingCache(true);
		}
	}
}
