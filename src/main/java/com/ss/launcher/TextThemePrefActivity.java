/*
 * Edits the look of one text appearance (typeface, size, horizontal scale, style, color and
 * shadow) through the default shared preferences, then writes the result back into T.textStyles.
 * onCreate picks a detached reference TextView for the appearance id passed in the intent. On
 * first creation it copies the stored style into the preferences, and the reference view supplies
 * every default. Choosing a typeface goes through TypefaceChoiceActivity, and its result is stored
 * in onActivityResult. Each preference change refreshes the preview, and onOk converts the
 * preferences back to JSON, or drops the entry when everything matches the reference view.
 */
package com.ss.launcher;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class TextThemePrefActivity extends SsPreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private ListPreference typefacePref;
	private TextView refView;
	/**
	 * The android.R.style TextAppearance id being edited; its decimal string is the key into
	 * T.textStyles.
	 */
	private int appearance;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Without the extra, Large is edited. Large and Small share list_item_style_0 but take
		// text1 and text2 respectively, while Medium uses the grid layout.
		appearance = getIntent().getIntExtra("appearance", android.R.style.TextAppearance_Large);
		TextView refView;
		switch (appearance)
		{
			case android.R.style.TextAppearance_Large:
				refView = (TextView) View.inflate(this, R.layout.list_item_style_0, null).findViewById(R.id.text1);
				break;
			case android.R.style.TextAppearance_Medium:
				refView = (TextView) View.inflate(this, R.layout.grid_item_style_0, null).findViewById(R.id.text1);
				break;
			case android.R.style.TextAppearance_Small:
				refView = (TextView) View.inflate(this, R.layout.list_item_style_0, null).findViewById(R.id.text2);
				break;
			default:
				refView = null;
				break;
		}

		// The inflated view is never attached to the screen; it only supplies default size, scale,
		// style and color.
		this.refView = refView;

		// On first creation, this must run before addPreferencesFromResource so the preference
		// widgets read the stored theme values and not stale ones.
		if (savedInstanceState == null) putTextPreferences();

		addPreferencesFromResource(R.xml.text_theme_pref);
		// Defaults come from the reference view, so resetting a preference returns to the layout's
		// own look.
		findPreference("color").setDefaultValue(refView.getTextColors().getDefaultColor());
		((IntPreference) findPreference("size")).setValues(10, 60, 10);
		((IntPreference) findPreference("size")).setDefaultValue(U.DPFromPixel((int) refView.getTextSize()));
		((IntPreference) findPreference("scaleX")).setValues(50, 200, 15);
		((IntPreference) findPreference("scaleX")).setDefaultValue((int) (refView.getTextScaleX() * 100));
		typefacePref = (ListPreference) findPreference("typeface");
		// Tapping the typeface preference opens the chooser with the current values instead of the
		// list dialog. Size goes from dp to pixels and scaleX from percent to a ratio.
		// R.string.typeface doubles as the request code checked in onActivityResult.
		typefacePref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference pref)
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

				Intent intent = new Intent(pref.getContext(), TypefaceChoiceActivity.class);
				intent.putExtra("typeface", prefs.getString("typeface", ""));
				intent.putExtra("size", U.PixelFromDP(prefs.getInt("size", U.DPFromPixel((int) TextThemePrefActivity.this.refView.getTextSize()))));
				intent.putExtra("scaleX", prefs.getInt("scaleX", (int) TextThemePrefActivity.this.refView.getTextScaleX() * 100) / 100.0f);
				intent.putExtra("style", prefs.getInt("style", TextThemePrefActivity.this.refView.getTypeface() == null ? Typeface.NORMAL : TextThemePrefActivity.this.refView.getTypeface().getStyle()));
				startActivityForResult(intent, R.string.typeface);

				return true;
			}
		});
		updateSummary();
		((IntPreference) findPreference("shadowRadius")).setValues(0, 20, 20);
		((IntPreference) findPreference("shadowDx")).setValues(-20, 20, 40);
		((IntPreference) findPreference("shadowDy")).setValues(-20, 20, 40);

		// Stays cancelled unless onOk replaces it.
		setResult(RESULT_CANCELED);

		// Unregistered in onDestroy; every change to any key makes the preview reapply all
		// preferences.
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Builds the summary from the stored typeface name plus style labels. For example, BOLD_ITALIC
	 * gives "name - Bold, Italic" from the btnBold and btnItalic strings, and NORMAL adds nothing.
	 */
	private void updateSummary()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		Preference pref = findPreference("typeface");
		StringBuffer buf = new StringBuffer(prefs.getString("typeface", ""));

		switch (prefs.getInt("style", Typeface.NORMAL))
		{
			case Typeface.BOLD:
				buf.append(" - ").append(getString(R.string.btnBold));
				break;
			case Typeface.ITALIC:
				buf.append(" - ").append(getString(R.string.btnItalic));
				break;
			case Typeface.BOLD_ITALIC:
				buf.append(" - ").append(getString(R.string.btnBold)).append(", ").append(getString(R.string.btnItalic));
				break;
		}

		pref.setSummary(buf.toString());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		// Other request codes and cancelled choices pass straight to super. A result without a
		// style falls back to the reference view's style.
		if (requestCode == R.string.typeface && resultCode == RESULT_OK)
		{
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("typeface", data.getStringExtra("choice"));
			editor.putInt("style", data.getIntExtra("style", refView.getTypeface() == null ? Typeface.NORMAL : refView.getTypeface().getStyle()));
			// commit writes synchronously, so updateSummary reads the new values, and the change
			// listener also refreshes the preview.
			editor.commit();

			updateSummary();
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy()
	{
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(this);

		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String s)
	{
		((TextPreviewPreference) findPreference("preview")).applyPreferences();
	}

	/**
	 * Copies the stored JSON style into the preferences. JSON holds scaleX as a ratio, stored here
	 * as a percent (1.25 becomes 125), and JSON keys radius/dx/dy map to the shadow preference
	 * keys. Each shadow key is optional and defaults to 0. A missing entry or any missing main key
	 * falls into the outer catch, which overwrites every key with reference-view values before the
	 * single commit.
	 */
	private void putTextPreferences()
	{
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();

		try
		{
			JSONObject style = T.textStyles.getJSONObject(Integer.toString(appearance));
			editor.putString("typeface", style.getString("typeface"));
			editor.putInt("size", style.getInt("size"));
			editor.putInt("scaleX", (int) Math.round(style.getDouble("scaleX") * 100));
			editor.putInt("style", style.getInt("style"));
			editor.putInt("color", style.getInt("color"));
			try
			{
				editor.putInt("shadowRadius", style.getInt("radius"));
			}
			catch (JSONException e)
			{
				editor.putInt("shadowRadius", 0);
			}
			try
			{
				editor.putInt("shadowDx", style.getInt("dx"));
			}
			catch (JSONException e)
			{
				editor.putInt("shadowDx", 0);
			}
			try
			{
				editor.putInt("shadowDy", style.getInt("dy"));
			}
			catch (JSONException e)
			{
				editor.putInt("shadowDy", 0);
			}
			try
			{
				editor.putInt("shadowColor", style.getInt("shadowColor"));
			}
			catch (JSONException e)
			{
				editor.putInt("shadowColor", 0);
			}
		}
		catch (JSONException e)
		{
			editor.putString("typeface", "default");
			editor.putInt("size", U.DPFromPixel((int) refView.getTextSize()));
			editor.putInt("scaleX", (int) (refView.getTextScaleX() * 100));
			editor.putInt("style", refView.getTypeface() == null ? Typeface.NORMAL : refView.getTypeface().getStyle());
			editor.putInt("color", refView.getTextColors().getDefaultColor());
			editor.putInt("shadowRadius", 0);
			editor.putInt("shadowDx", 0);
			editor.putInt("shadowDy", 0);
			editor.putInt("shadowColor", 0);
		}

		editor.commit();
	}

	/**
	 * Reverse of putTextPreferences: reads every preference, falling back to the reference view,
	 * and turns scaleX back into a ratio (100 becomes 1.0f).
	 */
	private void applyTextFontsPreferences()
	{
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String typeface = prefs.getString("typeface", "default");
		// The stored size is in dp; the fallback and the equality test below use the dp size too.
		int refSize = U.DPFromPixel((int) refView.getTextSize());
		int size = prefs.getInt("size", refSize);
		float scaleX = prefs.getInt("scaleX", (int) (refView.getTextScaleX() * 100)) / 100.0f;
		int refStyle = refView.getTypeface() == null ? Typeface.NORMAL : refView.getTypeface().getStyle();
		int style = prefs.getInt("style", refStyle);
		int color = prefs.getInt("color", refView.getTextColors().getDefaultColor());
		int radius = prefs.getInt("shadowRadius", 0);
		int dx = prefs.getInt("shadowDx", 0);
		int dy = prefs.getInt("shadowDy", 0);
		int shColor = prefs.getInt("shadowColor", 0);

		// When every value equals the reference view's own look, the entry is removed rather than
		// stored, so this appearance falls back to its layout defaults.
		if (typeface.equals("default") && size == refSize && scaleX == refView.getTextScaleX() && style == refStyle && color == refView.getTextColors().getDefaultColor() && radius == 0 && dx == 0 && dy == 0 && shColor == 0)
			T.textStyles.remove(Integer.toString(appearance));
		else
		{
			JSONObject s = new JSONObject();
			try
			{
				s.put("typeface", typeface);
				s.put("size", size);
				s.put("scaleX", scaleX);
				s.put("style", style);
				s.put("color", color);
				s.put("radius", radius);
				s.put("dx", dx);
				s.put("dy", dy);
				s.put("shadowColor", shColor);
				T.textStyles.put(Integer.toString(appearance), s);
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				// A failed put returns before T.save, so nothing is saved for this attempt.
				return;
			}
		}

		T.save();
	}

	@Override
	protected boolean onOk()
	{
		// The style is written before the result is set and typefaces are refreshed, so the
		// refresh sees the new values.
		applyTextFontsPreferences();
		setResult(RESULT_OK);

		SsLauncherActivity.refreshAllTypefaces();

		return true;
	}

	@Override
	protected boolean onCancel()
	{
		return true;
	}
}
