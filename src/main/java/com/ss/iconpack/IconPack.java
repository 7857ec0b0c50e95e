/*
 * Reads an icon pack's appfilter definitions from another installed package, first as an XML
 * resource and otherwise as an asset file, and keeps one parsed result in a static field that
 * getIcon uses to theme icons. A component with an explicit mapping gets the pack's own drawable.
 * Any other icon is redrawn: the default icon is scaled, cut by the mask, placed over a background
 * and covered by an overlay, with background and overlay picked from the component's hash.
 * Canvases come from a weakly held pool, and one shared DST_OUT paint does the masking. getIcon
 * changes nothing until loadIconPack has succeeded.
 */
package com.ss.iconpack;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class IconPack {
	/**
	 * Holds the parsed appfilter data. Every image is kept as a drawable name and resolved at draw
	 * time against the Resources of iconPackName.
	 */
	private static class IconCreator {
		String iconPackName;
		ArrayList<String> bgImages = new ArrayList<String>();
		ArrayList<String> fgImages = new ArrayList<String>();
		String mask;
		/**
		 * -1 means no scale factor was given, so the default icon fills the whole bitmap.
		 */
		float scale = -1;
		
		/**
		 * Filled from item elements that carry both a component and a drawable attribute.
		 */
		HashMap<ComponentName, String> iconMap = new HashMap<ComponentName, String>();
		
		public IconCreator(String iconPackName) {
			this.iconPackName = iconPackName;
		}
		
		public Drawable createIcon(Context context, Resources res, Drawable defaultIcon,
		                           ComponentName cmp) {
			// An explicit mapping wins. If its name does not resolve (id 0), the code falls
			// through to composing an icon.
			if (cmp != null && iconMap.containsKey(cmp)) {
				int id = res.getIdentifier(iconMap.get(cmp), "drawable", iconPackName);
				if (id > 0)
					return res.getDrawable(id);
			}
			
			// The hash picks the background and the overlay. A null component uses 0 and so always
			// gets the first image of each list.
			int hash = cmp == null ? 0 : cmp.hashCode();
			Canvas canvas = getCanvas();
			try {
				// The size is capped at 200 px and only the width is used, so the bitmap is
				// square: a width of 192 gives 192, and 256 gives 200.
				int size = Math.min(200, defaultIcon.getIntrinsicWidth());
				Bitmap icon = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				canvas.setBitmap(icon);
				
				// Example: size 200 with scale 0.8 gives diff = 200 * 0.2 / 2 = 20, so the icon is
				// drawn within 20..180.
				int diff = (int)((scale < 0? 0 : (size * (1 - scale) / 2)));
				defaultIcon.setBounds(diff, diff, size - diff, size - diff);
				defaultIcon.draw(canvas);
				// Restores the bounds, because the caller's drawable is returned unchanged if a
				// later step fails.
				defaultIcon.setBounds(0, 0, defaultIcon.getIntrinsicWidth(),
					defaultIcon.getIntrinsicHeight());
				// Drawing the mask with the DST_OUT paint clears the icon wherever the mask is
				// opaque. A mask that is not a BitmapDrawable throws here, and the default icon is
				// returned.
				if (mask != null) {
					int maskId = res.getIdentifier(mask, "drawable", iconPackName);
					Drawable drawable = res.getDrawable(maskId);
					Paint paint = getPaint();
					canvas.drawBitmap(
						((BitmapDrawable)drawable).getBitmap(),
						new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
						new Rect(0, 0, size, size),
						paint
					);
				}
				
				// A second bitmap stacks the layers in order: background, then the masked icon,
				// then the overlay.
				Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
				canvas.setBitmap(bm);
				if (bm != null) {
					if (bgImages.size() > 0) {
						// Example: a hash of -7 with 3 images gives 7 % 3 = 1, the second name.
						int id = Math.abs(hash) % bgImages.size();
						id = res.getIdentifier(bgImages.get(id), "drawable", iconPackName);
						Drawable bg = res.getDrawable(id);
						bg.setBounds(0, 0, size, size);
						bg.draw(canvas);
					}
					canvas.drawBitmap(icon, 0, 0, null);
					
					// The masked icon is already copied into bm, so its pixels are freed at once.
					icon.recycle();
					
					if (fgImages.size() > 0) {
						int id = Math.abs(hash) % fgImages.size();
						id = res.getIdentifier(fgImages.get(id), "drawable", iconPackName);
						Drawable fg = res.getDrawable(id);
						if (fg != null) {
							fg.setBounds(0, 0, size, size);
							fg.draw(canvas);
						}
					}
					
					// Wrapped with the host app's resources, so the bitmap is scaled for the
					// host's density.
					Drawable drawable = new BitmapDrawable(context.getResources(), bm);
					defaultIcon = drawable;
				}
			} catch (Exception e) {}
			finally {
				// The canvas goes back to the pool whether or not drawing succeeded.
				releaseCanvas(canvas);
			}
			
			return defaultIcon;
		}
	}
	
	/**
	 * Null means no pack is active, and getIcon then returns icons untouched.
	 */
	private static IconCreator iconCreator = null;
	
	/**
	 * A null or empty pack clears the active pack and returns true, meaning default icons. A pack
	 * that fails to load also clears it, and returns false.
	 */
	public static boolean loadIconPack(Context context, String pack) {
		boolean result;
		if (pack == null || pack.length() == 0) {
			result = true;
			iconCreator = null;
		} else {
			PackageManager pm = context.getPackageManager();
			try {
				Resources res = pm.getResourcesForApplication(pack);
				int id = res.getIdentifier("appfilter", "xml", pack);
				if (id == 0) {
					XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					factory.setNamespaceAware(true);
					XmlPullParser xpp = factory.newPullParser();
					InputStream is = res.getAssets().open("appfilter.xml");
					xpp.setInput(is, null);
					iconCreator = parseIconCreator(xpp, pack);
					is.close();
				} else {
					XmlPullParser xpp = res.getXml(id);
					iconCreator = parseIconCreator(xpp, pack);
					((XmlResourceParser)xpp).close();
				}
			} catch (Exception e) {
				e.printStackTrace();
				iconCreator = null;
			}
			result = iconCreator != null;
		}
		return result;
	}
	
	/**
	 * Builds a sorted list of distinct drawable names from item mappings that exist in the pack.
	 * out is cleared first, so a failure leaves it empty or partly filled.
	 */
	public static void loadIconNames(Context context, String pack, List<String> out) {
		out.clear();
		if (pack == null || pack.length() == 0) return;
		
		PackageManager pm = context.getPackageManager();
		try {
			Resources res = pm.getResourcesForApplication(pack);
			int id = res.getIdentifier("appfilter", "xml", pack);
			IconCreator creator;
			if (id == 0) {
				XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
				factory.setNamespaceAware(true);
				XmlPullParser xpp = factory.newPullParser();
				InputStream is = res.getAssets().open("appfilter.xml");
				xpp.setInput(is, null);
				creator = parseIconCreator(xpp, pack);
				is.close();
			} else {
				XmlPullParser xpp = res.getXml(id);
				creator = parseIconCreator(xpp, pack);
				((XmlResourceParser)xpp).close();
			}
			
			for (Map.Entry<ComponentName, String> icon : creator.iconMap.entrySet()) {
				String e = icon.getValue();
				if (res.getIdentifier(e, "drawable", pack) > 0 && out.indexOf(e) == -1) {
					out.add(e);
				}
			}
			Collections.sort(out);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * A package counts as an icon pack if it has an appfilter XML resource or an asset named
	 * appfilter.xml that can be opened. Any exception, including an unknown package, gives false.
	 */
	public static boolean isIconPack(Context context, String pack) {
		boolean result = true;
		PackageManager pm = context.getPackageManager();
		try {
			Resources res = pm.getResourcesForApplication(pack);
			int id = res.getIdentifier("appfilter", "xml", pack);
			if (id <= 0)
				res.getAssets().open("appfilter.xml").close();
		} catch (Exception e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * The pack's Resources are fetched on every call. Any failure returns the icon as passed in.
	 */
	public static Drawable getIcon(Context context, Drawable defaultIcon, ComponentName cmp) {
		if (iconCreator != null) {
			PackageManager pm = context.getPackageManager();
			try {
				Resources res = pm.getResourcesForApplication(iconCreator.iconPackName);
				defaultIcon = iconCreator.createIcon(context, res, defaultIcon, cmp);
			} catch (Exception e) {}
		}
		return defaultIcon;
	}
	
	/**
	 * Walks every parser event. Off a start tag, getAttributeCount returns -1, so the attribute
	 * loop does nothing.
	 */
	private static IconCreator parseIconCreator(XmlPullParser xpp, String pack) {
		IconCreator creator = new IconCreator(pack);
		try {
			int eventType = xpp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Reset on each event, so a mapping needs both attributes on the same item
				// element, in either order.
				String drawableName = null;
				ComponentName componentName = null;
				try {
					for (int i = 0; i < xpp.getAttributeCount(); i++) {
						String name = xpp.getName();
						if (name.equals("iconback") && xpp.getAttributeName(i).startsWith("img"))
							creator.bgImages.add(xpp.getAttributeValue(i));
						else if (name.equals("iconupon") &&
						         xpp.getAttributeName(i).startsWith("img"))
							creator.fgImages.add(xpp.getAttributeValue(i));
						else if (name.equals("iconmask") &&
						         xpp.getAttributeName(i).startsWith("img"))
							creator.mask = xpp.getAttributeValue(i);
						else if (name.equals("scale") && xpp.getAttributeName(i).equals("factor"))
							creator.scale = Float.parseFloat(xpp.getAttributeValue(i));
						else if (name.equals("item")) {
							String attrName = xpp.getAttributeName(i);
							if (attrName.equals("drawable")) {
								drawableName = xpp.getAttributeValue(i);
							} else if (attrName.equals("component")) {
								// The text between the braces is unflattened, e.g.
								// "ComponentInfo{pkg/pkg.Main}" becomes "pkg/pkg.Main".
								String componentString = xpp.getAttributeValue(i);
								componentName = ComponentName.unflattenFromString(
									componentString.substring(componentString.indexOf('{') + 1,
										componentString.indexOf('}')));
							}
						}
						if (drawableName != null && componentName != null)
							creator.iconMap.put(componentName, drawableName);
					}
				} catch (Exception e) {}
				eventType = xpp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
			creator = null;
		}
		return creator;
	}
	
	/**
	 * Idle canvases may be garbage collected, and getCanvas drops cleared references.
	 */
	private static LinkedList<WeakReference<Canvas>> _canvasPool = new LinkedList<WeakReference<Canvas>>();
	private static WeakReference<Paint> _paint;
	
	/**
	 * Synchronized so that two callers never take the same pooled canvas.
	 */
	private static synchronized Canvas getCanvas() {
		Canvas c;
		while (_canvasPool.size() > 0) {
			WeakReference<Canvas> ref = _canvasPool.remove();
			c = ref.get();
			if (ref.get() != null)
				return c;
		}
		c = new Canvas();
		return c;
	}
	
	private static synchronized void releaseCanvas(Canvas canvas) {
		_canvasPool.add(new WeakReference<Canvas>(canvas));
	}
	
	/**
	 * One weakly held Paint is shared and rebuilt once it has been collected. DST_OUT removes the
	 * destination wherever the source is opaque.
	 */
	private static Paint getPaint() {
		if (_paint == null || _paint.get() == null) {
			_paint = new WeakReference<Paint>(new Paint());
			_paint.get().setAntiAlias(true);
			_paint.get().setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		}
		return _paint.get();
	}
	
	/**
	 * Static-only class, never instantiated.
	 */
	private IconPack() {
	}
}
