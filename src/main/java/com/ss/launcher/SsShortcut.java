/*
 * Shows one launcher shortcut as a frame view and serialises its settings. A shortcut is built
 * from explicit arguments or from a JSON object; setTo then inflates the chosen style layout and
 * applies colours, images, padding, icon and text from ExtraInfo. Text can be plain or a JSON
 * "formatted" spec (date, battery, notifications, weather, and so on) that updateTextString
 * renders from shared launcher state. Touches arrive through onTouch from the container; a tap
 * becomes a click that is posted to the activity and launches the SsLinkable, falls back to a
 * market search, or opens a target picker. GesturesInfo holds four swipe targets, and both nested
 * classes write themselves to JSON and to SharedPreferences.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.noti.INotiService;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view to shortcut stylish app(s).
 */
@SuppressLint("ViewConstructor")
public class SsShortcut extends FrameLayout implements Gesture.GestureListener {
	/**
	 * Both are 0. onMeasure passes them as the measure specs, and a MeasureSpec of 0 is
	 * UNSPECIFIED with size 0, so the parent puts no limit on the size. setSize treats a value
	 * equal to them as "leave this dimension unchanged".
	 */
	static final int REF_WIDTH = 0;
	static final int REF_HEIGHT = 0;
	/**
	 * Scratch matrix and four corner points used by contains and getOutBound. They are static, so
	 * every instance shares them, and each call fills and reads them before it returns.
	 */
	private static Matrix transform = new Matrix(); 
	private static float[][] pt = new float[4][2];
	/**
	 * Created by updateDateFormatLocale and reused for every date-formatted text. Each render
	 * applies its own pattern first. While they are still null, a date text throws inside
	 * updateTextString, and that exception turns the text into "N/A".
	 */
	private static SimpleDateFormat dateFormat;
	private static SimpleDateFormat dateFormatEn;
	private static int count = 0;
	
	private static long size = 0;
	
	/**
	 * Target of the shortcut. It supplies the default icon, title and details, launches on click,
	 * and supplies notification data for the "noti" text types.
	 */
	private SsLinkable linkable;
	private int style;
	/**
	 * When set, dispatchDraw draws nothing while the launcher is locked and the parent is a
	 * CoverView or PinBoard.
	 */
	private boolean invisible;
	
	private ExtraInfo extraInfo;
	private GesturesInfo gesturesInfo;
	
	/**
	 * Raw screen coordinates recorded at ACTION_DOWN. Later events are measured against them to
	 * decide whether the finger moved beyond the touch slop.
	 */
	private float downX, downY;
	private ImageView icon;
	private TextView text;
	private TextView detail;
	/**
	 * Default colours of the title and detail views, read right after inflation. A networkStatus
	 * text restores one of them when the user has set no colour.
	 */
	private int orgTextColor;
	private int orgDetailColor;
	/**
	 * canceled blocks the click on ACTION_UP. touchOn makes dispatchDraw draw the pressed,
	 * slightly shrunk look.
	 */
	private boolean canceled;
	private boolean touchOn;
	/**
	 * Rotation in degrees. Below API 11, rotationAni holds it as a zero-length animation that
	 * stays applied after it ends. At other times, or for a zero angle, rotationAni is null.
	 */
	private int rotation;
	private RotateAnimation rotationAni;
	/**
	 * While true, background images are loaded at screen size, the pressed shrink is not drawn,
	 * and size changes do not reload drawables.
	 */
	private boolean resizing = false;
	
	/**
	 * Keeps the application context rather than the caller's, so getContext returns it everywhere
	 * in this class. The static size is filled only while it is still zero, so only the first
	 * shortcut built through this constructor reads the package file length.
	 */
	public SsShortcut(Context context, SsLinkable linkable, boolean clickable, boolean invisible,  
			int style, ExtraInfo extraInfo, GesturesInfo gestureInfo, int rotation) {
		super(context.getApplicationContext());
		
		touchOn = false;
		
		setTo(linkable, clickable, invisible, style, extraInfo, gestureInfo, rotation); 
		
		if (size == 0)
			size = new File(context.getPackageCodePath()).length() / 100;
	}
	
	/**
	 * Rebuilds a shortcut from toJSONObject output. shortcutType, shortcutTarget, shortcutStyle,
	 * width, height and rotation are required, and a missing one throws JSONException. extraInfo,
	 * gesturesInfo, clickable and invisible are optional. The type string names a class that needs
	 * a public no-argument constructor.
	 */
	public SsShortcut(Context context, JSONObject json) throws Exception {
		super(context.getApplicationContext());
		
		String shortcutType = json.getString("shortcutType");
		SsLinkable link = (SsLinkable)Class.forName(shortcutType).newInstance();
		JSONObject linkTarget = json.getJSONObject("shortcutTarget");  
		link.fromJSONObject(linkTarget);
		
		int style = json.getInt("shortcutStyle");
		JSONObject extraInfo = null;
		if (json.has("extraInfo"))
			extraInfo = json.getJSONObject("extraInfo");
		
		JSONObject gesturesInfo = null;
		if (json.has("gesturesInfo"))
			gesturesInfo = json.getJSONObject("gesturesInfo");
		
		// Stored in dp. A non-negative value is converted to pixels, and a negative one is kept:
		// for example, -2 reaches setSize and becomes WRAP_CONTENT, while 100 becomes
		// U.PixelFromDP(100) pixels.
		int width = json.getInt("width");
		int height = json.getInt("height");
		
		boolean clickable = true;
		if (json.has("clickable"))
			clickable = json.getBoolean("clickable");
		
		boolean invisible = false;
		if (json.has("invisible"))
			invisible = json.getBoolean("invisible");
		
		// setTo must run before setSize, because setSize reads child 0, which only exists once
		// inflateStyledView has run inside setTo.
		setTo(link, clickable, invisible, style, new ExtraInfo(extraInfo), new GesturesInfo(gesturesInfo), json.getInt("rotation"));
		
		if (width >= 0) width = U.PixelFromDP(width);
		if (height >= 0) height = U.PixelFromDP(height);
		setSize(width, height);
	}
		
	/**
	 * Applies every setting and rebuilds the view. The steps run in this order: store the target,
	 * set up clicking, clamp the style, inflate the layout, apply the content, then apply the
	 * rotation. Callers can use it again on an existing shortcut to restyle it in place.
	 */
	@SuppressLint("NewApi")
	void setTo(SsLinkable linkable, boolean clickable, boolean invisible, 
			int style, ExtraInfo extraInfo, GesturesInfo gestureInfo, int rotation) {
		this.linkable = linkable;
				
		// A click is posted through the activity's postAction rather than handled on the spot.
		// When the activity is not alive, the click does nothing.
		if (clickable)
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (SsLauncherActivity.isActivityAlive()) {
						SsLauncherActivity.activity.postAction(new Runnable() {
							@Override
							public void run() {
								SsShortcut.this.onClick();
							}
						});
					}
				}
			});
		else
			setOnClickListener(null);
			
		setClickable(clickable);
			
		this.invisible = invisible;
		
		// A style outside the table falls back to 0; for example, -1 or C.SHORTCUT_STYLES.length
		// both give style 0. A null extraInfo or gestures object is replaced with an empty one, so
		// later code never checks them for null until onDestroy.
		this.style = (style >= 0 && style < C.SHORTCUT_STYLES.length) ? style : 0;
		this.extraInfo = extraInfo != null ? extraInfo : new ExtraInfo(null);
		this.gesturesInfo = gestureInfo != null ? gestureInfo : new GesturesInfo((JSONObject)null);
			
		this.rotation = rotation;

        // Inflation already unbinds the old drawables, so update(false) below skips a second
        // unbind.
        inflateStyledView();
		
		update(false);
		
		// Before API 11 there is no View.setRotation. A RotateAnimation from and to the same angle
		// around the centre, with zero duration and fill-after, holds the rotation instead, and
		// the code restarts it wherever an animation may have been cleared.
		if (U.getAPILevel() < 11) {
			if (this.rotation == 0) {
				rotationAni = null;
				clearAnimation();
			} else {
				rotationAni = new RotateAnimation(this.rotation, this.rotation, 
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				rotationAni.setDuration(0l);
				rotationAni.setFillAfter(true);
				startAnimation(rotationAni);
			}
		} else {
			setRotation(rotation);
		}		
	}
		
	/**
	 * Mirror of the JSON constructor. A WidgetLinkable's target is saved as an empty object. Width
	 * and height are turned back into dp, while negative layout constants such as WRAP_CONTENT
	 * (-2) or MATCH_PARENT (-1) are written unchanged.
	 */
	public JSONObject toJSONObject() throws JSONException {
		JSONObject toReturn = new JSONObject();
			
		toReturn.put("shortcutType", getLinkable().getClassName());
		if (getLinkable().getClassName().equals("com.ss.launcher.WidgetLinkable"))
			toReturn.put("shortcutTarget", new JSONObject());
		else
			toReturn.put("shortcutTarget", getLinkable().toJSONObject());
		toReturn.put("clickable", isClickable());
		toReturn.put("invisible", invisible);
		toReturn.put("shortcutStyle", getStyle());
		toReturn.put("extraInfo", getExtraInfo().toJSONObject());
		toReturn.put("gesturesInfo", gesturesInfo.toJSONObject());
		toReturn.put("rotation", getRotationDegree());
		
		ViewGroup.LayoutParams params = getChildLayoutParams();
		toReturn.put("width", params.width < 0 ? params.width : U.DPFromPixel(params.width));
		toReturn.put("height", params.height < 0 ? params.height : U.DPFromPixel(params.height));
		
		return toReturn;
	}

    public final int getRotationDegree() {
        return rotation;
    }

	/**
	 * The held rotation animation, or null when the API level is 11 or higher or the rotation is
	 * zero.
	 */
	public Animation getPersistentAnimation() {
		return rotationAni;
	}

	/**
	 * Clearing animations through the usual call puts the rotation animation back, so removing a
	 * transient animation does not also drop the rotation on old API levels.
	 */
	@Override
	public void clearAnimation() {
		clearAnimation(true);
	}
	
	/**
	 * Pass false to clear every animation, including the held rotation, and leave it off.
	 */
	public void clearAnimation(boolean applyRotation) {
		super.clearAnimation();
		if (applyRotation && rotationAni != null)
			startAnimation(rotationAni);
	}
	
	/**
	 * In the pressed state, the canvas is scaled to 95% and then moved in the scaled space. For a
	 * view 200 px wide the content spans 4.75 to 194.75 px, which is close to centred. Drawing is
	 * skipped entirely for invisible shortcuts on a locked CoverView or PinBoard.
	 */
	@Override
	protected void dispatchDraw(Canvas canvas) {
		if (SsLauncherActivity.isLocked() && invisible
				&& (getParent() instanceof CoverView || getParent() instanceof PinBoard))
			return;
				
		if (touchOn && !resizing) {
			canvas.save();
			canvas.scale(0.95f, 0.95f);
			canvas.translate(getWidth() * 0.025f, getHeight() * 0.025f);
			super.dispatchDraw(canvas);
			canvas.restore();
		} else {
			super.dispatchDraw(canvas);
		}
	}
    	
	/**
	 * For a rotation that is not a multiple of 360, the rect grows to the rotated bounding box, so
	 * that onTouch's invalidations cover the whole rotated area.
	 */
	@Override
	public void getDrawingRect(Rect outRect) {
		super.getDrawingRect(outRect);
		
		// Rotation
		if (rotation % 360 != 0)
			getOutBound(outRect);
	}
	
	/**
	 * Takes x and y in parent coordinates. It turns the point back by -rotation around the view's
	 * centre and then tests it against the unrotated bounds; the inequalities are strict, so
	 * points on the edges are outside. When lenient, each side is padded so the hit area is at
	 * least twice RESIZER_FRAME_WIDTH: with a frame width of 30 and a view 40 wide, the extra is
	 * (60-40)>>1 = 10 on each side, giving 60.
	 */
	public boolean contains(int x, int y, boolean lenient) {
		transform.setRotate(-rotation, (getLeft() + getRight()) >> 1, (getTop() + getBottom()) >> 1);
		pt[0][0] = x; pt[0][1] = y;		
		transform.mapPoints(pt[0]);
		x = (int)pt[0][0]; y = (int)pt[0][1];
		
		int extraWidth = lenient ? Math.max(0, (C.RESIZER_FRAME_WIDTH() * 2) - getWidth()) >> 1 : 0;
		int extraHeight = lenient ? Math.max(0, (C.RESIZER_FRAME_WIDTH() * 2) - getHeight()) >> 1 : 0;
		return (getLeft() - extraWidth < x && x < getRight() + extraWidth &&
    			getTop() - extraHeight < y && y < getBottom() + extraHeight);
	}
	
    /**
     * Rotates the four corners around the rect's centre and stores their bounding box, casting
     * left and top to int and rounding right and bottom up. For a 100x50 rect at the origin turned
     * 90 degrees, the centre is (50,25) and the result is left 25, top -25, right 75, bottom 75.
     */
    private void getOutBound(Rect outRect) {
    	transform.setRotate(rotation, outRect.exactCenterX(), outRect.exactCenterY());
		pt[0][0] = outRect.left; pt[0][1] = outRect.top;
		pt[1][0] = outRect.right; pt[1][1] = outRect.top;
		pt[2][0] = outRect.right; pt[2][1] = outRect.bottom;
		pt[3][0] = outRect.left; pt[3][1] = outRect.bottom;
		transform.mapPoints(pt[0]);
		transform.mapPoints(pt[1]);
		transform.mapPoints(pt[2]);
		transform.mapPoints(pt[3]);
		
		outRect.left = (int)Math.min(Math.min(pt[0][0], pt[1][0]), Math.min(pt[2][0], pt[3][0]));
		outRect.top = (int)Math.min(Math.min(pt[0][1], pt[1][1]), Math.min(pt[2][1], pt[3][1]));
		outRect.right = (int)Math.ceil(Math.max(Math.max(pt[0][0], pt[1][0]), Math.max(pt[2][0], pt[3][0])));
		outRect.bottom = (int)Math.ceil(Math.max(Math.max(pt[0][1], pt[1][1]), Math.max(pt[2][1], pt[3][1])));
	}
	
	/**
	 * The backgrounds of the root child, icon, title and detail are taken off during measurement
	 * so that the size of a background image cannot change the measured size. Each is put back
	 * right after super.onMeasure.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Measure without backgrounds so they don't affect the size
    	Drawable d = getChildAt(0).getBackground();
    	if (d != null)
    		U.setBackground(getChildAt(0), null);
    	
    	Drawable iconBg = null;
    	Drawable textBg = null;
    	Drawable detailBg = null;
    	
    	if (icon != null) {
    		iconBg = icon.getBackground();
    		U.setBackground(icon, null);
    	}
    	if (text != null) {
       		textBg = text.getBackground();
        	U.setBackground(text, null);
    	}
    	if (detail != null) {
    		detailBg = detail.getBackground();
        	U.setBackground(detail, null);
    	}
    	
		// Both specs are UNSPECIFIED, so the size comes from the child layout params that setSize
		// stores and from the content, not from the parent's limits.
		super.onMeasure(REF_WIDTH, REF_HEIGHT);
    	
		if (d != null)
			U.setBackground(getChildAt(0), d);
		if (icon != null)
    		U.setBackground(icon, iconBg);
    	if (text != null)
        	U.setBackground(text, textBg);
    	if (detail != null)
        	U.setBackground(detail, detailBg);
	}
	
	/**
	 * Reloads images at the new size. This is skipped during resizing, when images were already
	 * loaded at screen size and stopResizing reloads them at the end.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if (!resizing)
			updateBackgroundDrawables();
	}

	/**
	 * Restarts the held rotation before the parent handles the change, so that on old API levels
	 * the rotation survives a configuration change.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		if (rotationAni != null)
			startAnimation(rotationAni);
		
		super.onConfigurationChanged(newConfig);
	}
	
    /**
     * Recycles and detaches the old drawables before removing the views, then inflates the style
     * layout into this frame, so child 0 is the layout root. Any of icon, title or detail may be
     * missing from a style and stays null. Original text colours are read here, before any user
     * colour is applied.
     */
    private void inflateStyledView() {
		unbindAllDrawables();
		removeAllViews();
		
		View.inflate(getContext(), C.SHORTCUT_STYLES[style], this);
		
		icon = (ImageView)findViewById(R.id.icon);
		text = (TextView)findViewById(R.id.text);
		if (text != null)
			orgTextColor = text.getTextColors().getDefaultColor();
		detail = (TextView)findViewById(R.id.detail);
		if (detail != null)
			orgDetailColor = detail.getTextColors().getDefaultColor();
    }

	/**
	 * While resizing, background images are loaded once at screen size and stretched, so a drag
	 * does not load them again at each step. stopResizing loads them at the final size and
	 * restarts the held rotation.
	 */
	void startResizing() {
		if (!resizing) {
			resizing = true;
			updateBackgroundDrawables();
		}
	}
	
	void stopResizing() {
		if (resizing) {
			resizing = false;
			updateBackgroundDrawables();
			
			if (rotationAni != null)
				startAnimation(rotationAni);
		}
	}

	/**
	 * extraInfo is null only after onDestroy, and then nothing is loaded.
	 */
	private void updateBackgroundDrawables() {
		if (extraInfo == null)
			return;

		updateBackgroundDrawable();
		updateIconBackgroundDrawable();
		updateTextBackgroundDrawable("text");
		updateTextBackgroundDrawable("detail");
	}
	
    /**
     * Full refresh. It unbinds the current drawables and then applies background, icon, title and
     * detail again.
     */
    void update() {
    	update(true);
    }
    
    private void update(boolean unbind) {
		if (unbind) 
    		unbindAllDrawables();
    	
		updateBackground();
		updateIcon();
		updateText("text");
		updateText("detail");
	}
	
    /**
     * Sizes are in pixels. A value equal to REF_WIDTH or REF_HEIGHT (0) keeps the current one, and
     * any negative value becomes WRAP_CONTENT. For example, setSize(-1, 0) sets the width to
     * WRAP_CONTENT and leaves the height unchanged.
     */
    void setSize(int w, int h) {
		ViewGroup.LayoutParams params = getChildAt(0).getLayoutParams();
		if (w != REF_WIDTH) params.width = w < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : w;
		if (h != REF_HEIGHT) params.height = h < 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : h;
		
		updateViewLayout(getChildAt(0), params);
	}
    
    /**
     * The shortcut's own size lives in the root child's params. toJSONObject and putPreferences
     * read it from here.
     */
    ViewGroup.LayoutParams getChildLayoutParams() {
		return getChildAt(0).getLayoutParams();
	}
    
	/**
	 * Recycles the old background, then sets a colour: the user colour when it is not 0, otherwise
	 * column 0 of the style's colour row. An image is tried only once the size is known, and
	 * before the first layout the width and height are 0, so only the colour is applied. A user
	 * image that fails to load falls back to the theme image "resImages[0]".
	 */
	private void updateBackgroundDrawable() {
		U.recycle(getChildAt(0).getBackground());
		if (extraInfo.backgroundColor != 0)
			getChildAt(0).setBackgroundColor(extraInfo.backgroundColor);
		else
			getChildAt(0).setBackgroundColor(C.SC_BG_COLORS[style][0]);
		
		int width = resizing ? U.screenWidth : getWidth();
		int height = resizing ? U.screenHeight : getHeight(); 
		if (width > 0 && height > 0) {
			boolean loaded = false;
			String backgroundImage = extraInfo.backgroundImage;
			if (backgroundImage != null) {
				Drawable d = T.loadImage(backgroundImage, width, height);
				if (d != null) {
					U.setBackground(getChildAt(0), d);
					loaded = true;
				}
			}
			if (!loaded) {
				Drawable d = T.getResourceBgImage("resImages[0]", -1, width, height);
				if (d != null)
					U.setBackground(getChildAt(0), d);
			}
		}
	}
	
	/**
	 * Integer.MIN_VALUE in a padding field means "keep the layout's padding". Any other value is
	 * in dp and is converted: 8 becomes U.PixelFromDP(8) pixels.
	 */
	private void updateBackground() {
		updateBackgroundDrawable();
		
		int left = extraInfo.backgroundPaddingLeft;
		if (left == Integer.MIN_VALUE)
			left = getChildAt(0).getPaddingLeft();
		else
			left = U.PixelFromDP(left);
		
		int top = extraInfo.backgroundPaddingTop;
		if (top == Integer.MIN_VALUE)
			top = getChildAt(0).getPaddingTop();
		else
			top = U.PixelFromDP(top);
		
		int right = extraInfo.backgroundPaddingRight;
		if (right == Integer.MIN_VALUE)
			right = getChildAt(0).getPaddingRight();
		else
			right = U.PixelFromDP(right);
		
		int bottom = extraInfo.backgroundPaddingBottom;
		if (bottom == Integer.MIN_VALUE)
			bottom = getChildAt(0).getPaddingBottom();
		else
			bottom = U.PixelFromDP(bottom);
		
		getChildAt(0).setPadding(left, top, right, bottom);
	}

	/**
	 * Same scheme as the root background, with column 1 of the colours and "resImages[1]". When
	 * the icon has not been laid out yet, the shortcut's own size stands in for the icon's.
	 */
	private void updateIconBackgroundDrawable() {
		if (icon != null) {
			U.recycle(icon.getBackground());
			if (extraInfo.iconBackgroundColor != 0)
				icon.setBackgroundColor(extraInfo.iconBackgroundColor);
			else
				icon.setBackgroundColor(C.SC_BG_COLORS[style][1]);
			
			int width = resizing ? U.screenWidth : icon.getWidth();
			int height = resizing ? U.screenHeight : icon.getHeight(); 
			if (width == 0) width = getWidth();
			if (height == 0) height = getHeight();
			if (width > 0 && height > 0) {
				boolean loaded = false;
				String iconBackgroundImage = extraInfo.iconBackgroundImage;
				if (iconBackgroundImage != null) {
					Drawable d = T.loadImage(iconBackgroundImage, width, height);
					if (d != null) {
						U.setBackground(icon, d);
						loaded = true;
					}
				}
				if (!loaded) {
					Drawable d = T.getResourceBgImage("resImages[1]", -1, width, height);
					if (d != null)
						U.setBackground(icon, d);
				}
			}
		}	
	}
	
	/**
	 * A set icon gravity replaces the icon's layout params with new RelativeLayout params that
	 * keep only the current width and height, so rules from the style layout are dropped. Size
	 * fields equal to Integer.MIN_VALUE keep the layout's size. The custom cached icon wins over
	 * the target's own icon. iconScaleType must match an ImageView.ScaleType constant name
	 * exactly, or valueOf throws.
	 */
	private void updateIcon() {
		if (icon != null) {
			updateIconBackgroundDrawable();
			
			RelativeLayout.LayoutParams params;
			if (extraInfo.iconGravity != Gravity.NO_GRAVITY)
				params = gravityToLayoutParams(extraInfo.iconGravity, icon.getLayoutParams().width, icon.getLayoutParams().height);
			else
				params = (RelativeLayout.LayoutParams)icon.getLayoutParams();
			
			// A negative size is WRAP_CONTENT ("use content size" of the icon screen's size dialog).
			if (extraInfo.iconWidth != Integer.MIN_VALUE)
				params.width = extraInfo.iconWidth < 0 ? extraInfo.iconWidth : U.PixelFromDP(extraInfo.iconWidth);
			if (extraInfo.iconHeight != Integer.MIN_VALUE)
				params.height = extraInfo.iconHeight < 0 ? extraInfo.iconHeight : U.PixelFromDP(extraInfo.iconHeight);
			
			icon.setLayoutParams(params);
			
			int left = extraInfo.iconPaddingLeft;
			if (left == Integer.MIN_VALUE)
				left = icon.getPaddingLeft();
			else
				left = U.PixelFromDP(left);
			
			int top = extraInfo.iconPaddingTop;
			if (top == Integer.MIN_VALUE)
				top = icon.getPaddingTop();
			else
				top = U.PixelFromDP(top);
			
			int right = extraInfo.iconPaddingRight;
			if (right == Integer.MIN_VALUE)
				right = icon.getPaddingRight();
			else
				right = U.PixelFromDP(right);
					
			int bottom = extraInfo.iconPaddingBottom;
			if (bottom == Integer.MIN_VALUE)
				bottom = icon.getPaddingBottom();
			else
				bottom = U.PixelFromDP(bottom);
			
			icon.setPadding(left, top, right, bottom);
			
			boolean loaded = false;
			String iconImage = extraInfo.iconImage;
			if (iconImage != null) {
				Drawable d = T.loadCachedIcon(iconImage);
				if (d != null) {
					icon.setImageDrawable(d);
					loaded = true;
				}
			}
			if (!loaded) {
				icon.setImageDrawable(linkable.getIcon(getContext()));
			}
			
			if (extraInfo.iconScaleType != null) {
				icon.setScaleType(ImageView.ScaleType.valueOf(extraInfo.iconScaleType));
			}
		}
	}
	
	/**
	 * "text" selects the title view and any other value selects the detail view. The colour column
	 * is 2 for the title and 3 for the detail, and the theme image follows the same numbering. As
	 * with the icon, a view that has not been laid out falls back to the shortcut's size.
	 */
	private void updateTextBackgroundDrawable(String type) {
    	boolean text = type.equals("text");
    	TextView tv = text ? this.text : detail;
    	if (tv != null) {
			U.recycle(tv.getBackground());
			
			int backgroundColor = text ? extraInfo.textBackgroundColor : extraInfo.detailBackgroundColor;
			if (backgroundColor != 0)
				tv.setBackgroundColor(backgroundColor);
			else
				tv.setBackgroundColor(C.SC_BG_COLORS[style][text ? 2 : 3]);

			int width = resizing ? U.screenWidth : tv.getWidth();
			int height = resizing ? U.screenHeight : tv.getHeight();
			if (width == 0) width = getWidth();
			if (height == 0) height = getHeight();
			if (width > 0 && height > 0) {
				boolean loaded = false;
				String backgroundImage = text ? extraInfo.textBackgroundImage : extraInfo.detailBackgroundImage;
				if (backgroundImage != null) {
					Drawable d = T.loadImage(backgroundImage, width, height);
					if (d != null) {
						U.setBackground(tv, d);
						loaded = true;
					}
				}
				if (!loaded) {
					Drawable d;
					if (text)
						d = T.getResourceBgImage("resImages[2]", -1, width, height);
					else
						d = T.getResourceBgImage("resImages[3]", -1, width, height);
					if (d != null)
						U.setBackground(tv, d);
				}
			}
		}
	}
	
	/**
	 * Applies padding, colour, typeface, style, size, scale, shadow and gravity, in that order,
	 * before the text itself. The style must come after the typeface because it is applied on top
	 * of whatever typeface the view already has.
	 */
	private void updateText(String type) {
    	boolean text = type.equals("text");
    	TextView tv = text ? this.text : detail;
    	if (tv != null) {
			updateTextBackgroundDrawable(type);
			
			int left = text ? extraInfo.textPaddingLeft : extraInfo.detailPaddingLeft;
			if (left == Integer.MIN_VALUE) 
				left = tv.getPaddingLeft();
			else
				left = U.PixelFromDP(left);
			
			int top = text ? extraInfo.textPaddingTop : extraInfo.detailPaddingTop;
			if (top == Integer.MIN_VALUE)
				top = tv.getPaddingTop();
			else
				top = U.PixelFromDP(top);
			
			int right = text ? extraInfo.textPaddingRight : extraInfo.detailPaddingRight;
			if (right == Integer.MIN_VALUE)
				right = tv.getPaddingRight();
			else
				right = U.PixelFromDP(right);
			
			int bottom = text ? extraInfo.textPaddingBottom : extraInfo.detailPaddingBottom;
			if (bottom == Integer.MIN_VALUE)
				bottom = tv.getPaddingBottom();
			else
				bottom = U.PixelFromDP(bottom);
			
			tv.setPadding(left, top, right, bottom);
			
			Integer color = text ? extraInfo.textColor : extraInfo.detailColor;
			if (color != null)
				tv.setTextColor(color);
			
			String typeface = text ? extraInfo.textTypeface : extraInfo.detailTypeface;
			if (typeface != null)
				tv.setTypeface(T.getTypeface(typeface));
			
			// textStyle and detailStyle default to Integer.MIN_VALUE, so only a stored style of 0
			// or more is applied.
			int style = text ? extraInfo.textStyle : extraInfo.detailStyle;
			if (style >= 0)
				tv.setTypeface(tv.getTypeface(), style);
			
			// Sizes are in dp and are set as pixels; for example, 14 becomes U.PixelFromDP(14) px.
			// The default Integer.MIN_VALUE leaves the layout's size.
			int textSize = text ? extraInfo.textSize : extraInfo.detailSize;
			if (textSize >= 0) {
				textSize = U.PixelFromDP(textSize);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			}
			
			Float scaleX = text ? extraInfo.textScaleX : extraInfo.detailScaleX;
			if (scaleX != null)
				tv.setTextScaleX(scaleX);
			
			// The shadow is always set. With the default fields (radius, offsets and colour all
			// 0), the layer is set with zero values.
			float sr = U.PixelFromDP(text ? extraInfo.textShadowRadius : extraInfo.detailShadowRadius);
			float sdx = U.PixelFromDP(text ? extraInfo.textShadowDx : extraInfo.detailShadowDx);
			float sdy = U.PixelFromDP(text ? extraInfo.textShadowDy : extraInfo.detailShadowDy);
			int sc = text ? extraInfo.textShadowColor : extraInfo.detailShadowColor;
			tv.setShadowLayer(sr, sdx, sdy, sc);
			
			// A set gravity gives the view new WRAP_CONTENT RelativeLayout params placed by
			// gravityToLayoutParams, and it also aligns the text inside the view.
			int gravity = text ? extraInfo.textGravity : extraInfo.detailGravity;
			if (gravity != Gravity.NO_GRAVITY) {
				RelativeLayout.LayoutParams params = gravityToLayoutParams(gravity, 
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				tv.setLayoutParams(params);
				tv.setGravity(gravity);
			}
			
			updateTextString(tv, type, false, null);
		}
	}
	
    /**
     * Must run before the first date text is rendered, and again after a locale change. It builds
     * one formatter for the current locale and one for English; patterns are applied later, for
     * each render.
     */
    public static void updateDateFormatLocale() {
    	Locale current = SsLauncher.getCurrentLocale();
    	dateFormat = new SimpleDateFormat("", current);
    	dateFormatEn = new SimpleDateFormat("", Locale.ENGLISH);
    }
    
	/**
	 * A stored string is either plain text or a JSON object with "type" and "text". Plain text
	 * fails to parse: with keepFormatted it is left as it is, otherwise it is shown unchanged.
	 * formatString, when given, limits the refresh to types that start with it; for example,
	 * "weather" refreshes weatherTemp and weatherWind and leaves a date untouched. A type that
	 * does not match sets textString to null, and the view keeps its text. Other exceptions, such
	 * as a bad format string, show "N/A".
	 */
	private void updateTextString(TextView tv, String type, boolean keepFormatted, String formatString) {
		if (tv != null) {
			boolean text = type.equals("text");
	
			String textString = text ? extraInfo.textString : extraInfo.detailString;
			if (textString != null) {
				try {
					JSONObject formatted = new JSONObject(textString);
					String format = formatted.getString("type");
					if (formatString == null || format.startsWith(formatString) || format.equals(formatString)) {
						// "en" picks the English formatter, and "text" is the SimpleDateFormat
						// pattern applied to the current time.
						if (format.equals("date")) {
							boolean en = false;			
							if (formatted.has("en"))
								en = formatted.getBoolean("en");
								
							if (en) {
								dateFormatEn.applyPattern(formatted.getString("text"));
								textString = dateFormatEn.format(Calendar.getInstance().getTime());							
							} else {
								dateFormat.applyPattern(formatted.getString("text"));
								textString = dateFormat.format(Calendar.getInstance().getTime());						
							}
						} else if (format.equals("missedCalls")) {
							// While locked, a zero count hides the view unless
							// CoverPage.alwaysShowText is set. Otherwise the view is shown and the
							// count is formatted into "text". The message and Gmail branches below
							// work the same way.
							if (SsLauncherActivity.isLocked() && SsLauncherActivity.missedCalls <= 0 && !CoverPage.alwaysShowText)
								tv.setVisibility(GONE);
							else {
								try {
									textString = String.format(formatted.getString("text"), SsLauncherActivity.missedCalls);
									tv.setVisibility(VISIBLE);
								} catch (JSONException e) {}
							}
						} else if (format.equals("unreadMessages")) {
							if (SsLauncherActivity.isLocked() && SsLauncherActivity.unreadMessages <= 0 && !CoverPage.alwaysShowText)
								tv.setVisibility(GONE);
							else {
								try {
									textString = String.format(formatted.getString("text"), SsLauncherActivity.unreadMessages);
									tv.setVisibility(VISIBLE);
								} catch (JSONException e) {}
							}
						} else if (format.equals("unreadGmails")) {
							// When SsLauncher.licensedVersion is null or empty, this type and
							// every type below it show "N/A" in place of live data.
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else if (SsLauncherActivity.isLocked() && SsLauncherActivity.unreadGmails <= 0 && !CoverPage.alwaysShowText)
								tv.setVisibility(GONE);
							else {
								try {
									textString = String.format(formatted.getString("text"), SsLauncherActivity.unreadGmails);
									tv.setVisibility(VISIBLE);
								} catch (JSONException e) {}
							}
						} else if (format.equals("notiCount")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								// The notification service is null when the activity is not alive,
								// and the linkable receives that null.
								INotiService ns = SsLauncherActivity.isActivityAlive() ? 
										SsLauncherActivity.activity.getNotiService() : null;
									
								int count = linkable == null ? 0 : linkable.getNotiCount(ns);
									
								if (SsLauncherActivity.isLocked() && count <= 0 && !CoverPage.alwaysShowText)
									tv.setVisibility(GONE);
								else {
									try {
										textString = String.format(formatted.getString("text"), count);
										tv.setVisibility(VISIBLE);
									} catch (JSONException e) {}
								}
							}
						} else if (format.equals("notiMessage")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								INotiService ns = SsLauncherActivity.isActivityAlive() ? 
										SsLauncherActivity.activity.getNotiService() : null;
								String text2 = linkable == null ? null : linkable.getNotiText(ns);
									
								if (SsLauncherActivity.isLocked() && text2 == null && !CoverPage.alwaysShowText) 
									tv.setVisibility(GONE);
								else {
									textString = String.format(formatted.getString("text"), (text2 == null) ? "" : text2);
									tv.setVisibility(VISIBLE);
								}
							}
						} else if (format.equals("notiLast")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								INotiService ns = SsLauncherActivity.isActivityAlive() ? 
										SsLauncherActivity.activity.getNotiService() : null;

								String text2 = ns != null ? ns.getLastNotiText() : null;

								if (SsLauncherActivity.isLocked() && text2 == null && !CoverPage.alwaysShowText)
									tv.setVisibility(GONE);
								else {
									textString = String.format(formatted.getString("text"), (text2 == null) ? "" : text2);
									tv.setVisibility(VISIBLE);
								}
							}
						} else if (format.equals("batteryLevel")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								// Unless "userColor" is true, the colour fades from green to red
								// with the battery level. Above 50, red rises as the level falls:
								// level 75 gives rgb(127,255,0). At 50 and below, green falls:
								// level 20 gives rgb(255,102,0).
								textString = String.format(formatted.getString("text"), SsLauncherActivity.batteryLevel); 
								boolean userColor = false;
								if (formatted.has("userColor"))
									userColor = formatted.getBoolean("userColor");
								
								if (!userColor) {
									if (SsLauncherActivity.batteryLevel > 50)
										tv.setTextColor(Color.rgb(255 * (100 - SsLauncherActivity.batteryLevel) / 50, 255, 0));
									else {
										tv.setTextColor(Color.rgb(255, 255 * SsLauncherActivity.batteryLevel / 50, 0));
									}
								}
							}
						} else if (format.equals("batteryStatus")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								String status = null;
								// Only the charging and full states have a label. Any other state
								// hides the view while locked, or fills the text with three
								// spaces.
								switch (SsLauncherActivity.batteryStatus) {
								case BatteryManager.BATTERY_STATUS_CHARGING:
									status = getContext().getString(R.string.batteryCharging);
									break;
								case BatteryManager.BATTERY_STATUS_FULL:
									status = getContext().getString(R.string.batteryFull);
									break;
								}
								if (SsLauncherActivity.isLocked() && status == null && !CoverPage.alwaysShowText)
									tv.setVisibility(GONE);
								else {
									textString = String.format(formatted.getString("text"), (status == null) ? "   " : status); 
									tv.setVisibility(VISIBLE);
								}
							}
						} else if (format.equals("batteryTemperature")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								double value;
								boolean fahrenheit = false;
								if (formatted.has("fahrenheit"))
									fahrenheit = formatted.getBoolean("fahrenheit");
									
								// The stored temperature is divided by 10.0, so 315 becomes 31.5,
								// and it is converted to Fahrenheit only when "fahrenheit" is
								// true.
								if (fahrenheit)
									value = U.celsiusToFahrenheit(SsLauncherActivity.batteryTemperature / 10.0);
								else
									value = SsLauncherActivity.batteryTemperature / 10.0;
								textString = String.format(formatted.getString("text"), value); 
							}
						} else if (format.equals("networkStatus")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								String status = U.getNetworkStatus(getContext());
								textString = String.format(formatted.getString("text"), status); 
									
								// The colour is first reset to the user's colour or the original
								// layout colour, then Wi-Fi levels override it: 4 is green, 2 and
								// 3 are yellow, and 1 is red. Other levels, and non-Wi-Fi states,
								// keep the reset colour.
								Integer color = text ? extraInfo.textColor : extraInfo.detailColor;
									
								if (color == null)
									tv.setTextColor(text ? orgTextColor : orgDetailColor);
								else
									tv.setTextColor(color);
									
								if (status.equals("wifi")) {
									switch (SsLauncherActivity.wifiLevel) {
									case 4:
										tv.setTextColor(0xff00ff00);
										break;
									case 2:
									case 3:
										tv.setTextColor(0xffffff00);
										break;
									case 1:
										tv.setTextColor(0xffff0000);
										break;
									}
								}
							}
						} else if (format.equals("bluetoothStatus")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								textString = String.format(formatted.getString("text"), getContext().getString(
										SsLauncherActivity.bluetoothOn ? R.string.statusOn : R.string.statusOff));
							}
						} else if (format.equals("cpuLoad")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								int load = U.getCPULoad(getContext());
								textString = String.format(formatted.getString("text"), load); 
							}
						} else if (format.equals("freeRAM")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								long availableBytes = U.getAvailableMemory(getContext());
								// Shifting by 20 turns bytes into whole mebibytes: 536870912 bytes
								// shows as 512.
								textString = String.format(formatted.getString("text"), availableBytes >> 20); 
							}
						} else if (format.equals("ringerMode")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								textString = String.format(formatted.getString("text"), U.getRingerMode(getContext()));
							}
						} else if (format.equals("weatherTemp")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								// With no weather data yet, this starts loading it and shows
								// "N/A". A later refresh fills in the real values. The other
								// weather types below do the same.
								if (SsLauncherActivity.weather == null) {
									SsLauncherActivity.initializeWeather(getContext(), SsLauncher.getCurrentLocale());
									textString = "N/A";
								} else {
									// compute values
									boolean fahrenheit = formatted.has("fahrenheit") ? formatted.getBoolean("fahrenheit") : false;
									double current = SsLauncherActivity.weather.temperature;
									double min = SsLauncherActivity.weather.tempMin;
									double max = SsLauncherActivity.weather.tempMax;
									
									if (fahrenheit) {
										current = U.celsiusToFahrenheit(current);
										min = U.celsiusToFahrenheit(min);
										max = U.celsiusToFahrenheit(max);
									}
									
									// The placeholders are replaced with values formatted as %3.1f
									// in the default locale; for example, 21.46 becomes "21.5".
									// replaceAll treats the pattern as a regular expression, and
									// these placeholders have no special characters.
									textString = formatted.getString("text").replaceAll("<current>", 
											String.format("%3.1f", current));
									textString = textString.replaceAll("<min>", String.format("%3.1f", min));
									textString = textString.replaceAll("<max>", String.format("%3.1f", max));
								}
							}
						} else if (format.equals("weatherHumidity")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								if (SsLauncherActivity.weather == null) {
									SsLauncherActivity.initializeWeather(getContext(), SsLauncher.getCurrentLocale());
									textString = "N/A";
								} else {
									textString = formatted.getString("text").replaceAll("<current>", 
											Integer.toString(SsLauncherActivity.weather.humidity));
								}
							}
						} else if (format.equals("weatherWind")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								if (SsLauncherActivity.weather == null) {
									SsLauncherActivity.initializeWeather(getContext(), SsLauncher.getCurrentLocale());
									textString = "N/A";
								} else {
									textString = formatted.getString("text").replaceAll("<speed>", 
											String.format("%3.1f", SsLauncherActivity.weather.windSpeed));
									textString = textString.replaceAll("<from>", 
											SsLauncherActivity.weather.getWindDirection(getContext()));
								}
							}
						} else if (format.equals("weatherDesc")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								if (SsLauncherActivity.weather == null) {
									SsLauncherActivity.initializeWeather(getContext(), SsLauncher.getCurrentLocale());
									textString = "N/A";
								} else {								
									textString = String.format(formatted.getString("text"), 
											SsLauncherActivity.weather.getWeatherDescription(getContext()));
								}
							}
						} else if (format.equals("weatherLocation")) {
							if (SsLauncher.licensedVersion == null || SsLauncher.licensedVersion.length() == 0)
								textString = "N/A";
							else {
								if (SsLauncherActivity.weather == null) {
									SsLauncherActivity.initializeWeather(getContext(), SsLauncher.getCurrentLocale());
									textString = "N/A";
								} else {
									// <L1>, <L2> and <L3> take the country, locality and
									// thoroughfare of the weather location.
									textString = formatted.getString("text").replaceAll("<L1>", SsLauncherActivity.weather.country);
									textString = textString.replaceAll("<L2>", SsLauncherActivity.weather.locality);
									textString = textString.replaceAll("<L3>", SsLauncherActivity.weather.thoroughfare);
								}
							}
						}
					} else
						textString = null;
				} catch (JSONException e) {
					if (keepFormatted)
						return;
				} catch (Exception e) {
					e.printStackTrace();
					textString = "N/A";
				}
				
				if (textString != null)
					tv.setText(textString);
			} else
				if (text)
					tv.setText(linkable.getText(getContext()));
				else
					tv.setText(linkable.getDetails(getContext()));
		}
	}
	
    /**
     * Sets only the icon image, using the custom cached icon first and then the target's icon, and
     * leaves size, padding and background alone. onActivityResult_2 uses it after the target
     * changes.
     */
    void updateIconImage() {
		if (icon != null) {
			boolean loaded = false;
			String iconImage = extraInfo.iconImage;
			if (iconImage != null) {
				Drawable d = T.loadCachedIcon(iconImage);
				if (d != null) {
					icon.setImageDrawable(d);
					loaded = true;
				}
			}
			if (!loaded)
				icon.setImageDrawable(linkable.getIcon(getContext()));
		}
    }
    
    /**
     * Re-renders the formatted texts whose type starts with format. keepFormatted is true, so
     * plain titles are never touched by these refreshes.
     */
    void updateFormattedTextStrings(String format) {
		updateTextString(text, "text", true, format);
		updateTextString(detail, "detail", true, format);
	}

	/**
	 * Re-renders the title in full, including plain text, which falls back to the target's label
	 * when no text is stored.
	 */
	void updateTitle() {
		updateTextString(text, "text", false, null);
	}
	
	/**
	 * Maps the nine exact combinations of left/centre/right with top/centre/bottom to
	 * RelativeLayout rules. Any other value, for example Gravity.FILL, gets no rules, which places
	 * the view at the top left.
	 */
	public static RelativeLayout.LayoutParams gravityToLayoutParams(int gravity, int androidWidth, int androidHeight) {
		RelativeLayout.LayoutParams toReturn = new RelativeLayout.LayoutParams(androidWidth, androidHeight);
		
		switch (gravity) {
		case Gravity.LEFT | Gravity.TOP:
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case Gravity.LEFT | Gravity.CENTER_VERTICAL:
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			toReturn.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case Gravity.LEFT | Gravity.BOTTOM:
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		case Gravity.CENTER_HORIZONTAL | Gravity.TOP:
			toReturn.addRule(RelativeLayout.CENTER_HORIZONTAL);
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL:
			toReturn.addRule(RelativeLayout.CENTER_HORIZONTAL);
			toReturn.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM:
			toReturn.addRule(RelativeLayout.CENTER_HORIZONTAL);
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		case Gravity.RIGHT | Gravity.TOP:
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			break;
		case Gravity.RIGHT | Gravity.CENTER_VERTICAL:
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toReturn.addRule(RelativeLayout.CENTER_VERTICAL);
			break;
		case Gravity.RIGHT | Gravity.BOTTOM:
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toReturn.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			break;
		}
		
		return toReturn;
	}
	
	/**
	 * Inverse of gravityToLayoutParams. It starts from TOP, adds the horizontal part, then swaps
	 * TOP for the vertical part by adding the difference. For example, ALIGN_PARENT_RIGHT with
	 * CENTER_VERTICAL gives TOP + RIGHT + (CENTER_VERTICAL - TOP), which is RIGHT |
	 * CENTER_VERTICAL.
	 */
	public static int layoutParamsToGravity(RelativeLayout.LayoutParams params) {
		int toReturn = Gravity.TOP;
		int[] rules = params.getRules();
		
		if (rules[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE)
			toReturn += Gravity.RIGHT;
		else if (rules[RelativeLayout.CENTER_HORIZONTAL] == RelativeLayout.TRUE)
			toReturn += Gravity.CENTER_HORIZONTAL;
		else
			toReturn += Gravity.LEFT;
		
		if (rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE)
			toReturn += Gravity.BOTTOM - Gravity.TOP;
		else if (rules[RelativeLayout.CENTER_VERTICAL] == RelativeLayout.TRUE)
			toReturn += Gravity.CENTER_VERTICAL - Gravity.TOP;

		return toReturn;
	}
	
	SsLinkable getLinkable() {
    	return linkable;
    }
    
    boolean getInvisibility() {
    	return invisible;
    }
    
    int getStyle() {
    	return style;
    }
    
    ExtraInfo getExtraInfo() {
    	return extraInfo;
    }
    
    GesturesInfo getGesturesInfo() {
    	return gesturesInfo;
    }
    
    /**
     * Ignored while pages are flipping. A target that cannot be launched first tries a market
     * search and, if that is not handled, falls to onNotLaunchable. Inside a CoverView, unless it
     * is skipped, the launch runs as the runnable of the cover's launch animation, given half of
     * T.animationDuration. A failure there also clears label and pre-run animations before the
     * same fallback.
     */
    private void onClick() {
    	if (SsLauncherActivity.isFlipping())
    		return;
    	
		if (!linkable.isLaunchable(getContext())) {
			if (!findInMarket())
				onNotLaunchable();
		} else {
			if (!CoverPage.skipLaunchAnimation && linkable.useLaunchAnimation() && (getParent() instanceof CoverView)) {
				if (getParent() != null) {
					final CoverView coverView = (CoverView)getParent();
					coverView.startLaunchAnimation(T.animationDuration / 2, new Runnable() {					
						@Override
						public void run() {
							try {
								linkable.launch(getContext(), SsShortcut.this, true);
							} catch (Exception e) {
								e.printStackTrace();
								SsFlipAnimator.clearLabelAnimations(SsLauncherActivity.activity);
								coverView.clearBeforeRunAnimation();
								if (!findInMarket())
									onNotLaunchable();
							}
						}
					});
				}
			} else {
				try {
					linkable.launch(getContext(), this, false);
				} catch (Exception e) {
					e.printStackTrace();
					if (!findInMarket())
						onNotLaunchable();
				}
			}
		}		
    }
    
    /**
     * Asks the activity to look up the target's package in the market and returns its answer. A
     * click on the dialog it shows falls back to onNotLaunchable.
     */
    private boolean findInMarket() {
		String pname = linkable.getPackageName();
		return SsLauncherActivity.findInMarket(pname, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int w) {
				SsShortcut.this.onNotLaunchable();
			}
		});
    }
    
    /**
     * Does something only when CoverPage.autoRunEdit is set. When locked, it shows the locked
     * message; otherwise it opens the target's picker with request code R.string.pickTarget, the
     * page index (-1 on a PinBoard) and this view's index in its parent. The result returns
     * through onActivityResult_2. A target without a picker shows its details as a toast.
     */
    private void onNotLaunchable() {
		if (CoverPage.autoRunEdit) {
			if (SsLauncherActivity.isLocked()) 
				SsLauncherActivity.showLockedMessage();
			else {
				Intent pickerIntent = linkable.getTargetChoiceActivity(getContext());
				if (pickerIntent != null) {
					int cIdx = (getParent() instanceof PinBoard) ? -1 : SsLauncherActivity.getCurrentIndex();
					int vIdx = ((ViewGroup)getParent()).indexOfChild(this);
					
					SsLauncherActivity.activity.startActivityForResult(pickerIntent, R.string.pickTarget, cIdx, vIdx);
				} else
					SsLauncherActivity.showToast(linkable.getDetails(getContext()), Toast.LENGTH_LONG);
			}
		}
    }
    
	/**
	 * Returns false, so the framework's own touch handling never runs here; the container drives
	 * presses through onTouch. A cancel delivered directly still clears the pressed state.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_CANCEL) {
			canceled = true;
			touchOn = false;
		}
		return false;
	}
	
	/**
	 * Called by the container with its touch slop. A disabled view reports false, and a view that
	 * cannot be clicked consumes the event without a click. Moving a distance equal to or greater
	 * than the slop on either axis cancels the click; for example, with a slop of 16, a 20 px drag
	 * does. CANCEL falls through to UP so the pressed look is cleared either way.
	 */
	boolean onTouch(MotionEvent event, float touchSlop) {
		if (!isEnabled())
			return false;
		if (!isClickable())
			return true;
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getRawX();
			downY = event.getRawY();
			canceled = false;
			touchOn = true;
			
			// The pressed look is redrawn after 100 ms, over the rotated drawing rect.
			getDrawingRect(drawingRect);
			postInvalidateDelayed(100, drawingRect.left, drawingRect.top, drawingRect.right, drawingRect.bottom);
			
			break;
		case MotionEvent.ACTION_CANCEL:
			canceled = true;
			// go through
		case MotionEvent.ACTION_UP:
			touchOn = false;
			getDrawingRect(drawingRect);
			invalidate(drawingRect);
			if (Math.abs(downX - event.getRawX()) >= touchSlop || 
					Math.abs(downY - event.getRawY()) >= touchSlop)
				canceled = true;
				
			if (!canceled)
				performClick();
				
			break;
		case MotionEvent.ACTION_MOVE:
			if (Math.abs(downX - event.getRawX()) >= touchSlop || 
					Math.abs(downY - event.getRawY()) >= touchSlop)
				canceled = true;
			break;
		}
		return true;
	}

	/**
	 * Reused by onTouch so that no Rect is allocated for each event.
	 */
	private Rect drawingRect = new Rect();
	
	/**
	 * Handles only the picker request with RESULT_OK. A null intent from setTargetFromResult means
	 * the target was set, so the icon and both texts are refreshed. A non-null intent is a further
	 * picker step, started again with the same indices. Returns whether the result was taken.
	 */
	public boolean onActivityResult_2(int requestCode, int resultCode, Intent data) {
		if (requestCode == R.string.pickTarget && resultCode == Activity.RESULT_OK) {
    		Intent intent = linkable.setTargetFromResult(SsLauncherActivity.activity, data);
    		if (intent == null) {
    			if (extraInfo == null)
    				extraInfo = new ExtraInfo(null);
    			updateIconImage();
    			updateTextString(text, "text", false, null);
        		updateTextString(detail, "detail", false, null);
    			
    		} else {
    			int cIdx = (getParent() instanceof PinBoard) ? -1 : SsLauncherActivity.getCurrentIndex();
    			int vIdx = ((ViewGroup)getParent()).indexOfChild(SsShortcut.this);
    			
    			SsLauncherActivity.activity.startActivityForResult(intent, R.string.pickTarget, cIdx, vIdx);
    		}
    		
    		return true;
		}
		return false;
	}

    /**
     * True only for a string that parses as a JSON object with a "type" key. Plain text and null
     * give false.
     */
    static boolean isFormattedString(String jsonString) {
    	try {
			return new JSONObject(jsonString).has("type");
		} catch (Exception e) {
			return false;
		}
    }
    	
	/**
	 * Writes the default shortcut settings into the default shared preferences: the default type,
	 * an empty target and extras, clickable, visible, style 0, size 0, rotation 0, and no
	 * gestures. The values are saved with commit.
	 */
	static void clearPreferences(Context context) {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(context).edit();
		e.putString("shortcutType", context.getResources().getString(R.string.shortcutTypeDefault));
		e.putString("shortcutTarget", "{}");
		e.putBoolean("shortcutClickable", true);
		e.putBoolean("shortcutInvisible", false);
		e.putInt("shortcutStyle", 0);
		e.putInt("shortcutWidth", 0);
		e.putInt("shortcutHeight", 0);
		e.putString("shortcutExtraInfo", "{}");
		GesturesInfo.clearPreferences(e);
		e.putInt("shortcutRotation", 0);
		e.commit();
	}

	/**
	 * Writes the current settings under the same keys as clearPreferences. Unlike toJSONObject,
	 * width and height are stored in raw pixels.
	 */
	void putPreferences() {
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
		e.putString("shortcutType", linkable.getClassName());
		e.putString("shortcutTarget", linkable.toJSONObject().toString());
		e.putBoolean("shortcutClickable", isClickable());
		e.putBoolean("shortcutInvisible", invisible);
		e.putInt("shortcutStyle", getStyle());
		e.putInt("shortcutWidth", getChildAt(0).getLayoutParams().width);
		e.putInt("shortcutHeight", getChildAt(0).getLayoutParams().height);
		e.putString("shortcutExtraInfo", extraInfo == null ? "{}" : extraInfo.toJSONObject().toString());
		if (gesturesInfo == null)
			GesturesInfo.clearPreferences(e);
		else
			gesturesInfo.putPreferences(e);
		e.putInt("shortcutRotation", rotation);
		e.commit();
	}
	
	/**
	 * Releases drawables and drops the child references and extraInfo. updateBackgroundDrawables
	 * returns early once extraInfo is null.
	 */
	void onDestroy() {
		unbindAllDrawables();
		
		icon = null;
		text = null;
		detail = null;
		extraInfo = null;
	}
	
	/**
	 * The child count check covers the first call, which comes from inflateStyledView before any
	 * layout exists. Each background is recycled and then detached, the icon image is cleared, and
	 * the tags on the text views are reset.
	 */
	void unbindAllDrawables() {
		if (getChildCount() > 0) {
			U.recycle(getChildAt(0).getBackground());
			U.setBackground(getChildAt(0), null);
			if (icon != null) {
				icon.setImageDrawable(null);
				U.recycle(icon.getBackground());
				U.setBackground(icon, null);
			}
			if (text != null) {
				U.recycle(text.getBackground());
				U.setBackground(text, null);
				text.setTag(null);
			}
			if (detail != null) {
				U.recycle(detail.getBackground());
				U.setBackground(detail, null);
				detail.setTag(null);
			}
		}
	}
	
	/**
	 * Plain substring test on the exact text "{ type: 'cpuLoad'", so a spec written with other
	 * spacing or quoting is not found.
	 */
	public boolean hasCPULoadText() {
		return (extraInfo.textString != null && extraInfo.textString.contains("{ type: 'cpuLoad'")) ||
				(extraInfo.detailString != null && extraInfo.detailString.contains("{ type: 'cpuLoad'"));		
	}
	
	/**
	 * Does nothing when there is no target or the activity is not alive. The same holds for
	 * onUninstall.
	 */
	public void onAppInfo() {
		if (linkable != null && SsLauncherActivity.isActivityAlive())
			U.showAppInfo(SsLauncherActivity.activity, linkable.getPackageName());
	}
	
	public void onUninstall() {
		if (linkable != null && SsLauncherActivity.isActivityAlive())
			U.uninstall(SsLauncherActivity.activity, linkable.getPackageName());
	}

    /**
     * The gesture code is passed on unchanged; GesturesInfo.launch decides which link it runs.
     */
    @Override
    public void onGesture(String code) {
    	gesturesInfo.launch(getContext(), this, code);
    }

    /**
     * Maps 'u', 'd', 'l' and 'r' to whether that link is set. Any other character gives false.
     */
    @Override
    public boolean hasStartDirection(char dir) {
    	return dir == 'u' ? gesturesInfo.uLink != null :
    		dir == 'd' ? gesturesInfo.dLink != null :
    			dir == 'l' ? gesturesInfo.lLink != null :
    				dir == 'r' ? gesturesInfo.rLink != null : false;
    }

	/**
	 * Four optional swipe targets, stored in JSON as uType/uTarget, dType/dTarget and so on. Each
	 * one is read in its own try block, so a bad entry clears only that link and leaves the
	 * others.
	 */
	static class GesturesInfo {
		SsLinkable uLink, dLink, lLink, rLink;
		
		public GesturesInfo(JSONObject json) {
			if (json != null) {
				try {
					if (json.has("uType")) {
						String type = json.getString("uType");
						uLink = (SsLinkable)Class.forName(type).newInstance();
						JSONObject target = json.getJSONObject("uTarget");
						uLink.fromJSONObject(target);
					}
				} catch (Exception e) {
					uLink = null;
				}

				try {
					if (json.has("dType")) {
						String type = json.getString("dType");
						dLink = (SsLinkable)Class.forName(type).newInstance();
						JSONObject target = json.getJSONObject("dTarget");
						dLink.fromJSONObject(target);
					}
				} catch (Exception e) {
					dLink = null;
				}
				
				try {
					if (json.has("lType")) {
						String type = json.getString("lType");
						lLink = (SsLinkable)Class.forName(type).newInstance();
						JSONObject target = json.getJSONObject("lTarget");
						lLink.fromJSONObject(target);
					}
				} catch (Exception e) {
					lLink = null;
				}
				
				try {
					if (json.has("rType")) {
						String type = json.getString("rType");
						rLink = (SsLinkable)Class.forName(type).newInstance();
						JSONObject target = json.getJSONObject("rTarget");
						rLink.fromJSONObject(target);
					}
				} catch (Exception e) {
					rLink = null;
				}
			}
		}
		
		/**
		 * True when at least one of the four directions has a target.
		 */
		public boolean hasLinkable() {
			return uLink != null || dLink != null ||
					lLink != null || rLink != null;
		}
		
		/**
		 * Writes only the links that are set, as a type and target pair for each. A link that is
		 * null leaves its keys out, and the JSON constructor then leaves it null.
		 */
		public JSONObject toJSONObject() {
			JSONObject json = new JSONObject();
			if (uLink != null) {
				try {
					json.put("uType", uLink.getClassName());
					json.put("uTarget", uLink.toJSONObject());
				} catch (JSONException e) {
				}
			}
			if (dLink != null) {
				try {
					json.put("dType", dLink.getClassName());
					json.put("dTarget", dLink.toJSONObject());
				} catch (JSONException e) {
				}
			}
			if (lLink != null) {
				try {
					json.put("lType", lLink.getClassName());
					json.put("lTarget", lLink.toJSONObject());
				} catch (JSONException e) {
				}
			}
			if (rLink != null) {
				try {
					json.put("rType", rLink.getClassName());
					json.put("rTarget", rLink.toJSONObject());
				} catch (JSONException e) {
				}
			}
			return json;
		}
		
		/**
		 * Reads a link only when its xEnabled flag is true. The type defaults to the default
		 * shortcut type. A missing target string fails in the JSONObject constructor and is
		 * caught, which leaves that link null.
		 */
		public GesturesInfo(Context context) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
			
			if (pref.getBoolean("uEnabled", false)) {
                try {
                    String type = pref.getString("uType", context.getString(R.string.shortcutTypeDefault));
                    uLink = (SsLinkable) Class.forName(type).newInstance();
                    JSONObject json = new JSONObject(pref.getString("uTarget", null));
                    uLink.fromJSONObject(json);
                } catch (Exception e) {
                    uLink = null;
                }
            }

            if (pref.getBoolean("dEnabled", false)) {
                try {
                    String type = pref.getString("dType", context.getString(R.string.shortcutTypeDefault));
                    dLink = (SsLinkable) Class.forName(type).newInstance();
                    JSONObject json = new JSONObject(pref.getString("dTarget", null));
                    dLink.fromJSONObject(json);
                } catch (Exception e) {
                    dLink = null;
                }
            }

            if (pref.getBoolean("lEnabled", false)) {
                try {
                    String type = pref.getString("lType", context.getString(R.string.shortcutTypeDefault));
                    lLink = (SsLinkable) Class.forName(type).newInstance();
                    JSONObject json = new JSONObject(pref.getString("lTarget", null));
                    lLink.fromJSONObject(json);
                } catch (Exception e) {
                    lLink = null;
                }
            }

            if (pref.getBoolean("rEnabled", false)) {
                try {
                    String type = pref.getString("rType", context.getString(R.string.shortcutTypeDefault));
                    rLink = (SsLinkable) Class.forName(type).newInstance();
                    JSONObject json = new JSONObject(pref.getString("rTarget", null));
                    rLink.fromJSONObject(json);
                } catch (Exception e) {
                    rLink = null;
                }
            }
		}
		
		/**
		 * Removes all twelve gesture keys, so every direction reads as disabled.
		 */
		public static void clearPreferences(SharedPreferences.Editor e) {
			e.remove("uEnabled");
			e.remove("uType");
			e.remove("uTarget");
			e.remove("dEnabled");
			e.remove("dType");
			e.remove("dTarget");
			e.remove("lEnabled");
			e.remove("lType");
			e.remove("lTarget");
			e.remove("rEnabled");
			e.remove("rType");
			e.remove("rTarget");
		}

		/**
		 * A set link stores enabled, type and target. An unset one stores enabled false and
		 * removes its type and target.
		 */
		public void putPreferences(SharedPreferences.Editor e) {
			if (uLink != null) {
				e.putBoolean("uEnabled", true);
				e.putString("uType", uLink.getClassName());
				e.putString("uTarget", uLink.toJSONObject().toString());
			} else {
				e.putBoolean("uEnabled", false);
				e.remove("uType");
				e.remove("uTarget");
			}
			if (dLink != null) {
				e.putBoolean("dEnabled", true);
				e.putString("dType", dLink.getClassName());
				e.putString("dTarget", dLink.toJSONObject().toString());
			} else {
				e.putBoolean("dEnabled", false);
				e.remove("dType");
				e.remove("dTarget");
			}
			if (lLink != null) {
				e.putBoolean("lEnabled", true);
				e.putString("lType", lLink.getClassName());
				e.putString("lTarget", lLink.toJSONObject().toString());
			} else {
				e.putBoolean("lEnabled", false);
				e.remove("lType");
				e.remove("lTarget");
			}
			if (rLink != null) {
				e.putBoolean("rEnabled", true);
				e.putString("rType", rLink.getClassName());
				e.putString("rTarget", rLink.toJSONObject().toString());
			} else {
				e.putBoolean("rEnabled", false);
				e.remove("rType");
				e.remove("rTarget");
			}
		}

		/**
		 * "u" always launches the up link. "d", "l" and "r" launch only when the package name ends
		 * with ".to". Any other code does nothing.
		 */
		public void launch(Context context, View src, String direction) {
			if (direction.equals("u"))
				launchLinkable(context, src, uLink);
			else if (context.getPackageName().endsWith(".to")) {
				if (direction.equals("d"))
					launchLinkable(context, src, dLink);
				else if (direction.equals("l"))
					launchLinkable(context, src, lLink);
				else if (direction.equals("r"))
					launchLinkable(context, src, rLink);
			}
		}
		
		/**
		 * A null link does nothing. A target that cannot be launched gets a market lookup with no
		 * fallback. A successful launch vibrates when SsLauncher.gestureVibrate is set, and a
		 * failed one shows the exception message as a toast.
		 */
		private void launchLinkable(Context context, View src, SsLinkable l) {
			if (l != null) {
				if (!l.isLaunchable(context))
					SsLauncherActivity.findInMarket(l.getPackageName(), null);
				else {
					try {
						l.launch(context, src, false);
						if (SsLauncher.gestureVibrate) SsLauncherActivity.vibrate();
					} catch (Exception e) {
						SsLauncherActivity.showToast(e.getMessage(), Toast.LENGTH_LONG);
					}
				}
			}
		}
	}
		
	/**
	 * Sizes, paddings and shadows are in dp. A value of 0 means "no colour set", null means "not
	 * set" for strings and boxed values, Integer.MIN_VALUE means "keep the layout's padding, size
	 * or style", and NO_GRAVITY means "keep the layout's placement". The update methods of the
	 * view and toJSONObject both rely on these markers.
	 */
	static class ExtraInfo {
		public int backgroundColor = 0;
		public String backgroundImage;
		public int backgroundPaddingLeft = Integer.MIN_VALUE;
		public int backgroundPaddingTop = Integer.MIN_VALUE;
		public int backgroundPaddingRight = Integer.MIN_VALUE;
		public int backgroundPaddingBottom = Integer.MIN_VALUE;
		
		public int iconBackgroundColor = 0;
		public String iconBackgroundImage;
		public int iconGravity = Gravity.NO_GRAVITY;
		public int iconWidth = Integer.MIN_VALUE;
		public int iconHeight = Integer.MIN_VALUE;
		public int iconPaddingLeft = Integer.MIN_VALUE;
		public int iconPaddingTop = Integer.MIN_VALUE;
		public int iconPaddingRight = Integer.MIN_VALUE;
		public int iconPaddingBottom = Integer.MIN_VALUE;
		public String iconImage;
		public String iconScaleType;				
		
		public int textBackgroundColor = 0;
		public int detailBackgroundColor = 0;
		public String textBackgroundImage;
		public String detailBackgroundImage;
		public int textPaddingLeft = Integer.MIN_VALUE;
		public int detailPaddingLeft = Integer.MIN_VALUE;
		public int textPaddingTop = Integer.MIN_VALUE;
		public int detailPaddingTop = Integer.MIN_VALUE;
		public int textPaddingRight = Integer.MIN_VALUE;
		public int detailPaddingRight = Integer.MIN_VALUE;
		public int textPaddingBottom = Integer.MIN_VALUE;
		public int detailPaddingBottom = Integer.MIN_VALUE;
		public Integer textColor = null;
		public Integer detailColor = null;
		public String textTypeface;
		public String detailTypeface;
		public int textStyle = Integer.MIN_VALUE;
		public int detailStyle = Integer.MIN_VALUE;
		public int textSize = Integer.MIN_VALUE;
		public int detailSize = Integer.MIN_VALUE;
		public Float textScaleX = null;
		public Float detailScaleX = null;  
		public int textShadowRadius = 0;
		public int detailShadowRadius = 0;
		public int textShadowDx = 0;
		public int detailShadowDx = 0;
		public int textShadowDy = 0;
		public int detailShadowDy = 0;
		public int textShadowColor = 0;
		public int detailShadowColor = 0;
		public int textGravity = Gravity.NO_GRAVITY;
		public int detailGravity = Gravity.NO_GRAVITY;
		
		public String textString;
		public String detailString;				

		/**
		 * Each key is read in its own try block, so a missing key, or one of the wrong type, keeps
		 * the default. A null json leaves every default in place.
		 */
		ExtraInfo(JSONObject json) {
			if (json != null) {
				try { backgroundColor = json.getInt("backgroundColor"); } catch (JSONException e) {}
				try { backgroundImage = json.getString("backgroundImage"); } catch (JSONException e) {}
				try { backgroundPaddingLeft = json.getInt("backgroundPaddingLeft"); } catch (JSONException e) {}
				try { backgroundPaddingTop = json.getInt("backgroundPaddingTop"); } catch (JSONException e) {}
				try { backgroundPaddingRight = json.getInt("backgroundPaddingRight"); } catch (JSONException e) {}
				try { backgroundPaddingBottom = json.getInt("backgroundPaddingBottom"); } catch (JSONException e) {}
				
				try { iconBackgroundColor = json.getInt("iconBackgroundColor"); } catch (JSONException e) {}
				try { iconBackgroundImage = json.getString("iconBackgroundImage"); } catch (JSONException e) {}					
				try { iconGravity = json.getInt("iconGravity"); } catch (JSONException e) {}
				try { iconWidth = json.getInt("iconWidth"); } catch (JSONException e) {}
				try { iconHeight = json.getInt("iconHeight"); } catch (JSONException e) {}
				try { iconPaddingLeft = json.getInt("iconPaddingLeft"); } catch (JSONException e) {}
				try { iconPaddingTop = json.getInt("iconPaddingTop"); } catch (JSONException e) {}
				try { iconPaddingRight = json.getInt("iconPaddingRight"); } catch (JSONException e) {}
				try { iconPaddingBottom = json.getInt("iconPaddingBottom"); } catch (JSONException e) {}
				try { iconImage = json.getString("iconImage"); } catch (JSONException e) {}	
				try { iconScaleType = json.getString("iconScaleType"); } catch (JSONException e) {}					
				
				try { textBackgroundColor = json.getInt("textBackgroundColor"); } catch (JSONException e) {}	
				try { detailBackgroundColor = json.getInt("detailBackgroundColor"); } catch (JSONException e) {}					
				try { textBackgroundImage = json.getString("textBackgroundImage"); } catch (JSONException e) {}
				try { detailBackgroundImage = json.getString("detailBackgroundImage"); } catch (JSONException e) {}
				try { textPaddingLeft = json.getInt("textPaddingLeft"); } catch (JSONException e) {}
				try { detailPaddingLeft = json.getInt("detailPaddingLeft"); } catch (JSONException e) {}
				try { textPaddingTop = json.getInt("textPaddingTop"); } catch (JSONException e) {}
				try { detailPaddingTop = json.getInt("detailPaddingTop"); } catch (JSONException e) {}
				try { textPaddingRight = json.getInt("textPaddingRight"); } catch (JSONException e) {}
				try { detailPaddingRight = json.getInt("detailPaddingRight"); } catch (JSONException e) {}
				try { textPaddingBottom = json.getInt("textPaddingBottom"); } catch (JSONException e) {}
				try { detailPaddingBottom = json.getInt("detailPaddingBottom"); } catch (JSONException e) {}
				try { textColor = json.getInt("textColor"); } catch (JSONException e) {}
				try { detailColor = json.getInt("detailColor"); } catch (JSONException e) {}
				try { textTypeface = json.getString("textTypeface"); } catch (JSONException e) {}
				try { detailTypeface = json.getString("detailTypeface"); } catch (JSONException e) {}
				try { textStyle = json.getInt("textStyle"); } catch (JSONException e) {}
				try { detailStyle = json.getInt("detailStyle"); } catch (JSONException e) {}
				try { textSize = json.getInt("textSize"); } catch (JSONException e) {}
				try { detailSize = json.getInt("detailSize"); } catch (JSONException e) {}
				try { textScaleX = (float)json.getDouble("textScaleX"); } catch (JSONException e) {}
				try { detailScaleX = (float)json.getDouble("detailScaleX");	} catch (JSONException e) {}
				try { textShadowRadius = json.getInt("textShadowRadius"); } catch (JSONException e) {}
				try { detailShadowRadius = json.getInt("detailShadowRadius"); } catch (JSONException e) {}
				try { textShadowDx = json.getInt("textShadowDx"); } catch (JSONException e) {}
				try { detailShadowDx = json.getInt("detailShadowDx"); } catch (JSONException e) {}
				try { textShadowDy = json.getInt("textShadowDy"); } catch (JSONException e) {}
				try { detailShadowDy = json.getInt("detailShadowDy"); } catch (JSONException e) {}
				try { textShadowColor = json.getInt("textShadowColor"); } catch (JSONException e) {}
				try { detailShadowColor = json.getInt("detailShadowColor"); } catch (JSONException e) {}
				try { textGravity = json.getInt("textGravity"); } catch (JSONException e) {}
				try { detailGravity = json.getInt("detailGravity"); } catch (JSONException e) {}				
				
				try { textString = json.getString("textString"); } catch (JSONException e) {}	
				try { detailString = json.getString("detailString"); } catch (JSONException e) {}
			} 
		}
		
		/**
		 * Writes only the values that differ from their markers, so reading the output with the
		 * constructor restores the same defaults.
		 */
		public JSONObject toJSONObject() {
			JSONObject toReturn = new JSONObject();
			try {
				if (backgroundColor != 0)
					toReturn.put("backgroundColor", backgroundColor);
				if (backgroundImage != null)
					toReturn.put("backgroundImage", backgroundImage);
				if (backgroundPaddingLeft != Integer.MIN_VALUE)
					toReturn.put("backgroundPaddingLeft", backgroundPaddingLeft);
				if (backgroundPaddingTop != Integer.MIN_VALUE)
					toReturn.put("backgroundPaddingTop", backgroundPaddingTop);
				if (backgroundPaddingRight != Integer.MIN_VALUE)
					toReturn.put("backgroundPaddingRight", backgroundPaddingRight);
				if (backgroundPaddingBottom != Integer.MIN_VALUE)
					toReturn.put("backgroundPaddingBottom", backgroundPaddingBottom);
				
				if (iconBackgroundColor != 0)
					toReturn.put("iconBackgroundColor", iconBackgroundColor);
				if (iconBackgroundImage != null)
					toReturn.put("iconBackgroundImage", iconBackgroundImage);	
				if (iconGravity != Gravity.NO_GRAVITY)
					toReturn.put("iconGravity", iconGravity);
				if (iconWidth != Integer.MIN_VALUE)
					toReturn.put("iconWidth", iconWidth);
				if (iconHeight != Integer.MIN_VALUE)
					toReturn.put("iconHeight", iconHeight);
				if (iconPaddingLeft != Integer.MIN_VALUE)
					toReturn.put("iconPaddingLeft", iconPaddingLeft);
				if (iconPaddingTop != Integer.MIN_VALUE)
					toReturn.put("iconPaddingTop", iconPaddingTop);
				if (iconPaddingRight != Integer.MIN_VALUE)
					toReturn.put("iconPaddingRight", iconPaddingRight);
				if (iconPaddingBottom != Integer.MIN_VALUE)
					toReturn.put("iconPaddingBottom", iconPaddingBottom);
				if (iconImage != null)
					toReturn.put("iconImage", iconImage);
				if (iconScaleType != null)
					toReturn.put("iconScaleType", iconScaleType);
				
				if (textBackgroundColor != 0)
					toReturn.put("textBackgroundColor", textBackgroundColor);	
				if (detailBackgroundColor != 0)
					toReturn.put("detailBackgroundColor", detailBackgroundColor);
				if (textBackgroundImage != null)
					toReturn.put("textBackgroundImage", textBackgroundImage);
				if (detailBackgroundImage != null)
					toReturn.put("detailBackgroundImage", detailBackgroundImage);
				if (textPaddingLeft != Integer.MIN_VALUE)
					toReturn.put("textPaddingLeft", textPaddingLeft);
				if (detailPaddingLeft != Integer.MIN_VALUE)
					toReturn.put("detailPaddingLeft", detailPaddingLeft);
				if (textPaddingTop != Integer.MIN_VALUE)
					toReturn.put("textPaddingTop", textPaddingTop);
				if (detailPaddingTop != Integer.MIN_VALUE)
					toReturn.put("detailPaddingTop", detailPaddingTop);
				if (textPaddingRight != Integer.MIN_VALUE)
					toReturn.put("textPaddingRight", textPaddingRight);
				if (detailPaddingRight != Integer.MIN_VALUE)
					toReturn.put("detailPaddingRight", detailPaddingRight);
				if (textPaddingBottom != Integer.MIN_VALUE)
					toReturn.put("textPaddingBottom", textPaddingBottom);
				if (detailPaddingBottom != Integer.MIN_VALUE)
					toReturn.put("detailPaddingBottom", detailPaddingBottom);
				if (textColor != null)
					toReturn.put("textColor", textColor.intValue());
				if (detailColor != null)
					toReturn.put("detailColor", detailColor.intValue());
				if (textTypeface != null)
					toReturn.put("textTypeface", textTypeface);
				if (detailTypeface != null)
					toReturn.put("detailTypeface", detailTypeface);
				if (textStyle != Integer.MIN_VALUE)
					toReturn.put("textStyle", textStyle);
				if (detailStyle != Integer.MIN_VALUE)
					toReturn.put("detailStyle", detailStyle);
				if (textSize != Integer.MIN_VALUE)
					toReturn.put("textSize", textSize);
				if (detailSize != Integer.MIN_VALUE)
					toReturn.put("detailSize", detailSize);
				if (textScaleX != null)
					toReturn.put("textScaleX", textScaleX.doubleValue());
				if (detailScaleX != null)
					toReturn.put("detailScaleX", detailScaleX.doubleValue());
				if (textShadowRadius != 0)
					toReturn.put("textShadowRadius", textShadowRadius);
				if (detailShadowRadius != 0)
					toReturn.put("detailShadowRadius", detailShadowRadius);
				if (textShadowDx != 0)
					toReturn.put("textShadowDx", textShadowDx);
				if (detailShadowDx != 0)
					toReturn.put("detailShadowDx", detailShadowDx);
				if (textShadowDy != 0)
					toReturn.put("textShadowDy", textShadowDy);
				if (detailShadowDy != 0)
					toReturn.put("detailShadowDy", detailShadowDy);
				if (textShadowColor != 0)
					toReturn.put("textShadowColor", textShadowColor);
				if (detailShadowColor != 0)
					toReturn.put("detailShadowColor", detailShadowColor);
				if (textGravity != Gravity.NO_GRAVITY)
					toReturn.put("textGravity", textGravity);
				if (detailGravity != Gravity.NO_GRAVITY)
					toReturn.put("detailGravity", detailGravity);
				
				if (textString != null)
					toReturn.put("textString", textString);
				if (detailString != null)
					toReturn.put("detailString", detailString);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return toReturn;
		}

		/**
		 * Fills every padding and size that is still unset from a fresh copy of the style layout,
		 * converted to dp, then scales it, so afterwards all of them hold explicit values. An icon
		 * width or height of 0 or less, such as WRAP_CONTENT, is kept but not scaled. For example,
		 * 8 dp padding at scale 1.5 becomes about 12 dp.
		 */
		public void applyScale(Context context, int style, double scale) {
			// Force range
			style = (style >= 0 && style < C.SHORTCUT_STYLES.length) ? style : 0;

			View ref = View.inflate(context, C.SHORTCUT_STYLES[style], null);

			if (backgroundPaddingLeft == Integer.MIN_VALUE)
				backgroundPaddingLeft = U.DPFromPixel(ref.getPaddingLeft());
			backgroundPaddingLeft = scale(backgroundPaddingLeft, scale);
			if (backgroundPaddingTop == Integer.MIN_VALUE)
				backgroundPaddingTop = U.DPFromPixel(ref.getPaddingTop());
			backgroundPaddingTop = scale(backgroundPaddingTop, scale);
			if (backgroundPaddingRight == Integer.MIN_VALUE)
				backgroundPaddingRight = U.DPFromPixel(ref.getPaddingRight());
			backgroundPaddingRight = scale(backgroundPaddingRight, scale);
			if (backgroundPaddingBottom == Integer.MIN_VALUE)
				backgroundPaddingBottom = U.DPFromPixel(ref.getPaddingBottom());
			backgroundPaddingBottom = scale(backgroundPaddingBottom, scale);

			View icon = ref.findViewById(R.id.icon);
			if (icon != null) {
				if (iconWidth == Integer.MIN_VALUE) {
					iconWidth = icon.getLayoutParams().width;
					if (iconWidth > 0) iconWidth = U.DPFromPixel(iconWidth);
				}
				if (iconWidth > 0) iconWidth = scale(iconWidth, scale);
				if (iconHeight == Integer.MIN_VALUE) {
					iconHeight = icon.getLayoutParams().height;
					if (iconHeight > 0) iconHeight = U.DPFromPixel(iconHeight);
				}
				if (iconHeight > 0) iconHeight = scale(iconHeight, scale);

				if (iconPaddingLeft == Integer.MIN_VALUE)
					iconPaddingLeft = U.DPFromPixel(icon.getPaddingLeft());
				iconPaddingLeft = scale(iconPaddingLeft, scale);
				if (iconPaddingTop == Integer.MIN_VALUE)
					iconPaddingTop = U.DPFromPixel(icon.getPaddingTop());
				iconPaddingTop = scale(iconPaddingTop, scale);
				if (iconPaddingRight == Integer.MIN_VALUE)
					iconPaddingRight = U.DPFromPixel(icon.getPaddingRight());
				iconPaddingRight = scale(iconPaddingRight, scale);
				if (iconPaddingBottom == Integer.MIN_VALUE)
					iconPaddingBottom = U.DPFromPixel(icon.getPaddingBottom());
				iconPaddingBottom = scale(iconPaddingBottom, scale);
			}

			TextView text = (TextView)ref.findViewById(R.id.text);
			if (text != null) {
				if (textPaddingLeft == Integer.MIN_VALUE)
					textPaddingLeft = U.DPFromPixel(text.getPaddingLeft());
				textPaddingLeft = scale(textPaddingLeft, scale);
				if (textPaddingTop == Integer.MIN_VALUE)
					textPaddingTop = U.DPFromPixel(text.getPaddingTop());
				textPaddingTop = scale(textPaddingTop, scale);
				if (textPaddingRight == Integer.MIN_VALUE)
					textPaddingRight = U.DPFromPixel(text.getPaddingRight());
				textPaddingRight = scale(textPaddingRight, scale);
				if (textPaddingBottom == Integer.MIN_VALUE)
					textPaddingBottom = U.DPFromPixel(text.getPaddingBottom());
				textPaddingBottom = scale(textPaddingBottom, scale);
				if (textSize == Integer.MIN_VALUE)
					textSize =(int)U.DPFromPixel(text.getTextSize());
				textSize = scale(textSize, scale);
			}

			TextView detail = (TextView)ref.findViewById(R.id.detail);
			if (detail != null) {
				if (detailPaddingLeft == Integer.MIN_VALUE)
					detailPaddingLeft = U.DPFromPixel(detail.getPaddingLeft());
				detailPaddingLeft = scale(detailPaddingLeft, scale);
				if (detailPaddingTop == Integer.MIN_VALUE)
					detailPaddingTop = U.DPFromPixel(detail.getPaddingTop());
				detailPaddingTop = scale(detailPaddingTop, scale);
				if (detailPaddingRight == Integer.MIN_VALUE)
					detailPaddingRight = U.DPFromPixel(detail.getPaddingRight());
				detailPaddingRight = scale(detailPaddingRight, scale);
				if (detailPaddingBottom == Integer.MIN_VALUE)
					detailPaddingBottom = U.DPFromPixel(detail.getPaddingBottom());
				detailPaddingBottom = scale(detailPaddingBottom, scale);
				if (detailSize == Integer.MIN_VALUE)
					detailSize = (int)U.DPFromPixel(detail.getTextSize());
				detailSize = scale(detailSize, scale);
			}
		}

		/**
		 * Converts the dp value to pixels, multiplies it, converts it back to dp, and casts the
		 * result to int, so a fraction is dropped.
		 */
		private int scale(int value, double scale) {
			return (int) U.DPFromPixel(U.PixelFromDP((double) value) * scale);
		}
	}
}
