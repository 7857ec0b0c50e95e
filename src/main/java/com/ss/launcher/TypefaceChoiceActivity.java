/*
 * Lists the installed fonts, showing each row as a sample text in the caller's color, size and
 * scale. The "manageMode" extra picks one of two modes: choice mode returns the tapped font with a
 * bold/italic style, and manage mode lets the user tick removable fonts and delete them. The
 * adapter wraps the shared list field, which updateList refills after every add, import or
 * removal; each refill is followed by notifyDataSetChanged and updateInfoView. Fonts come from a
 * file picker, either one file at a time or a whole folder imported under a cancelable progress
 * dialog.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Locale;

public class TypefaceChoiceActivity extends Activity implements OnClickListener,
		OnItemClickListener, OnItemLongClickListener {
	private TextView infoView;
	private ListView typefaceList;
	private ArrayAdapter<String> adapter;
	private ArrayList<String> list;
	private String typeface;
	private int color;
	private float scaleX;
	private float size;
	private int unit;
	private ToggleButton toggleBold;
	private ToggleButton toggleItalic;
	private int defaultTypefaceCount;
	private View longClickedView;
	private int longClickedPosition;
	
	private ArrayList<Integer> selections;
	private boolean manageMode;
	
	private boolean importCanceled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The mode also decides which views are wired below: the bold/italic toggles are looked up
		// only in choice mode, and btnRemove and btnCheckAll only in manage mode.
		manageMode = getIntent().getBooleanExtra("manageMode", false);
		if (manageMode)
			setContentView(R.layout.typeface_manage_activity);
		else
			setContentView(R.layout.typeface_choice_activity);

		// Selections are list positions, restored from the bundle so ticks survive recreation; the
		// btnRemove enabled state below is read from them.
		if (savedInstanceState == null)
			selections = new ArrayList<Integer>();
		else
			selections = savedInstanceState.getIntegerArrayList("selections");

		typeface = getIntent().getStringExtra("typeface");
		color = getIntent().getIntExtra("color", Color.WHITE);
		unit = getIntent().getIntExtra("unit", TypedValue.COMPLEX_UNIT_PX);
		// Size arrives as an int extra but is kept as a float; getView later caps it at 70 before
		// converting from dp.
		size = getIntent().getIntExtra("size", 30);
		scaleX = getIntent().getFloatExtra("scaleX", 1f);
		int style = getIntent().getIntExtra("style", 0);
		
		typefaceList = (ListView) findViewById(R.id.listTypefaces);
		if (!manageMode) {
			toggleBold = (ToggleButton) findViewById(R.id.toggleBold);
			// The style extra is a bit mask, e.g. 3 (BOLD | ITALIC) checks both toggles and 0
			// checks neither.
			toggleBold.setChecked((style & Typeface.BOLD) > 0);
			toggleItalic = (ToggleButton) findViewById(R.id.toggleItalic);
			toggleItalic.setChecked((style & Typeface.ITALIC) > 0);
			findViewById(R.id.toggleBold).setOnClickListener(this);
			findViewById(R.id.toggleItalic).setOnClickListener(this);
			// Single-font removal by long-click popup is wired only in choice mode.
			typefaceList.setOnItemLongClickListener(this);
		} else {
			View btn = findViewById(R.id.btnRemove);
			btn.setOnClickListener(this);
			btn.setEnabled(selections.size() > 0);
		}
		infoView = new TextView(this);
		infoView.setText(R.string.typefaceChoiceInfo);
		int padding = U.PixelFromDP(5);
		infoView.setPadding(padding, padding, padding, padding);
		// The footer is added before setAdapter, which older ListView versions require.
		typefaceList.addFooterView(infoView);
		adapter = getAdapter();
		typefaceList.setAdapter(adapter);
		typefaceList.setOnItemClickListener(this);
		findViewById(R.id.btnAddFont).setOnClickListener(this);
		findViewById(R.id.btnImport).setOnClickListener(this);
		if (manageMode)
			findViewById(R.id.btnCheckAll).setOnClickListener(this);

		// Defaults to canceled so leaving without a tap returns no choice.
		setResult(RESULT_CANCELED);

		// updateInfoView shows the hint footer only while the adapter holds exactly this many
		// entries.
		defaultTypefaceCount = getResources()
				.getStringArray(R.array.typefaces).length;
		updateInfoView();
	}
	
	@Override
	protected void onDestroy() {
		// Stops a running import loop at its next check once the activity is gone.
		importCanceled = true;
		super.onDestroy();
	}

	private void updateInfoView() {
		if (adapter.getCount() == defaultTypefaceCount)
			infoView.setVisibility(View.VISIBLE);
		else
			infoView.setVisibility(View.GONE);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putIntegerArrayList("selections", selections);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Refills the same list object the adapter wraps, so callers must call notifyDataSetChanged
	 * afterwards; only fonts whose file in the font directory passes T.isAvailable are kept.
	 */
	private void updateList() {
		list.clear();

		String[] fonts = T.getFontList(getApplicationContext());

		for (String f : fonts)
			if (T.isAvailable(new File(T.makePath(T.getFontDir(), f))))
				list.add(f);
	}

	private ArrayAdapter<String> getAdapter() {
		// The list must exist and be filled before the adapter is built, so the adapter and
		// updateList share one object.
		list = new ArrayList<String>();
		updateList();
		return new ArrayAdapter<String>(this, android.R.layout.simple_list_item_2, list) {

			@Override
			public long getItemId(int position) {
				// Ids equal positions, which lets onItemClick read the item back through the id.
				return position;
			}

			@Override
			public boolean hasStableIds() {
				return true;
			}

			@Override
			public View getView(int position, View view, ViewGroup parent) {
				// Recycled views are built once as a RelativeLayout with the two-line item as
				// child 0 and a checkbox as child 1; the getChildAt(1) cast below relies on that
				// order.
				if (view == null) {
					Context context = getContext().getApplicationContext();
					RelativeLayout layout = new RelativeLayout(context);
					
					view = View.inflate(context, android.R.layout.simple_list_item_2, null);
					layout.addView(view);
					
					CheckBox check = new CheckBox(context);
					// The checkbox takes no clicks or focus, so taps reach the row's item click
					// listener instead.
					check.setClickable(false);
					check.setFocusable(false);
					check.setFocusableInTouchMode(false);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.addRule(RelativeLayout.CENTER_VERTICAL);
					params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
					layout.addView(check, params);
					
					view = layout;
				}
				
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);

				Typeface tf = T.getTypeface(getItem(position));
				text1.setTypeface(tf, getStyle());
				text1.setTextColor(color);
				// Size is capped at 70, converted by PixelFromDP, then applied in the caller's
				// unit; e.g. size 100 becomes PixelFromDP(70).
				text1.setTextSize(unit, U.PixelFromDP(Math.min((int) size, 70)));
				text1.setTextScaleX(scaleX);
				text1.setText(R.string.fontSample);
				
				String fontName = getItem(position);
				text2.setText(fontName);

				CheckBox check = (CheckBox) ((RelativeLayout) view).getChildAt(1);
				// In manage mode, non-removable fonts get a disabled, unchecked box and removable
				// ones are checked when their position is selected; in choice mode the box marks
				// the currently set typeface.
				if (manageMode) {
					if (!isRemovable(fontName)) {
						check.setEnabled(false);
						check.setChecked(false);
					} else {
						check.setEnabled(true);
						check.setChecked(selections.contains(position));
					}
				} else
					check.setChecked(fontName.equals(typeface));

				return view;
			}
		};
	}

	/**
	 * Manage mode always returns NORMAL because the toggles are never looked up there; in choice
	 * mode both toggles on give BOLD | ITALIC (3).
	 */
	private int getStyle() {
		int style;
		
		if (manageMode)
			style = Typeface.NORMAL;
		else {
			style = Typeface.NORMAL;
			if (toggleBold.isChecked()) style |= Typeface.BOLD;
			if (toggleItalic.isChecked()) style |= Typeface.ITALIC;
		}
		
		return style;
	}

	/** System fonts and fonts that came with a theme package can't be removed. */
	private static boolean isRemovable(String fontName) {
		return !T.isSystemTypeface(fontName) &&
				!T.isFromThemePackage(new File(T.makePath(T.getFontDir(), fontName)));
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnCheckAll:
			// When every removable font is already selected, the button deselects all. Otherwise
			// it selects every removable font.
			ArrayList<Integer> removable = new ArrayList<Integer>();
			// Collects the positions of removable rows; the comparison below checks only counts.
			for (int i = 0; i < list.size(); i++)
				if (isRemovable(list.get(i)))
					removable.add(i);
			if (selections.size() == removable.size()) {
				selections.clear(); // deselect all
			} else {
				selections.clear();
				selections.addAll(removable);
			}
			
			adapter.notifyDataSetChanged();
			
			findViewById(R.id.btnRemove).setEnabled(selections.size() > 0);
			break;
		case R.id.btnImport:
			// Folder import runs only when the package name ends in ".to"; otherwise msg25 is
			// shown.
			if (getPackageName().endsWith(".to")) {
				Intent intent = new Intent(TypefaceChoiceActivity.this, FileChoiceActivity.class);
				intent.putExtra("folderChoice", true);
				// The R.string.btnImport request code tells this result apart from the
				// R.id.btnAddFont request in onActivityResult.
				startActivityForResult(intent, R.string.btnImport);
			} else
				Toast.makeText(TypefaceChoiceActivity.this, R.string.msg25, Toast.LENGTH_LONG).show();
			break;
		case R.id.btnRemove:
			// All selected positions are removed before updateList, while they still index the old
			// list; selections are then cleared so no stale position remains.
			for (Integer i : selections)
				T.removeTypeface(list.get(i));
			
			SsLauncherActivity.refreshAllTypefaces();
			selections.clear();
			
			updateList();
			adapter.notifyDataSetChanged();
			
			updateInfoView();
			
			findViewById(R.id.btnRemove).setEnabled(false);
			break;
		case R.id.toggleBold:
		case R.id.toggleItalic:
			// A redraw is enough because getView reads getStyle for every row.
			adapter.notifyDataSetChanged();
			break;
		case R.id.btnAddFont:
			Intent intent = new Intent(TypefaceChoiceActivity.this, FileChoiceActivity.class);
			ArrayList<String> filter = new ArrayList<String>();
			filter.add("ttf");
			filter.add("otf");
			intent.putStringArrayListExtra("extFilter", filter);
			startActivityForResult(intent, R.id.btnAddFont);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK result is handled; its "choice" extra holds the picked file path.
		if (requestCode == R.id.btnAddFont && resultCode == RESULT_OK) {
			T.addFont(data.getStringExtra("choice"));

			updateList();
			adapter.notifyDataSetChanged();
			
			updateInfoView();
		} else if (requestCode == R.string.btnImport && resultCode == RESULT_OK) {
			String path = data.getStringExtra("choice");
			importFonts(path);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Paths that are not directories are ignored. The run callback adds every .ttf or .otf file,
	 * matched case-insensitively, and updates the progress; the loop stops early on cancel or
	 * destroy.
	 */
	private void importFonts(final String pathFrom) {
		final File srcDir = new File(pathFrom);
		if (srcDir.isDirectory()) {
			importCanceled = false;
			U.OnRunProgressDialog run = new U.OnRunProgressDialog() {
				public void run(final ProgressDialog dlg) {
					FileFilter filter = new FileFilter() {
						@Override
						public boolean accept(File f) {
							String lowerName = f.getName().toLowerCase(Locale.getDefault());
							return (lowerName.endsWith(".ttf") || lowerName.endsWith(".otf"));
						}
					};
					File[] list = srcDir.listFiles(filter);
					// listFiles returns null on an I/O error, and an empty array makes the loop
					// skip.
					if (list == null)
						list = new File[0];
					for (int i = 0; i < list.length && !importCanceled; i++) {
						File f = list[i];
						if (f.isFile())
							T.addFont(f.getAbsolutePath());
						// Percent progress, e.g. 4 files give 25, 50, 75, 100.
						dlg.setProgress((i + 1) * 100 / list.length);
					}
					
					// The list refresh is posted through the list view's queue; it also runs after
					// a cancel, showing the fonts added so far.
					typefaceList.post(new Runnable() {
						@Override
						public void run() {
							updateList();
							adapter.notifyDataSetChanged();
							
							updateInfoView();
						}
					});
				}
				
				@Override
				public boolean isCancelable() {
					return true;
				}
				
				@Override
				public void onCancel() {
					importCanceled = true;
				}
			};
			U.showProgressDialog(this, ProgressDialog.STYLE_HORIZONTAL, R.string.waitPlease, R.string.importing, run);
		}
	}

	@Override
	@SuppressLint("UseValueOf")
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps on the footer hint are ignored.
		if (view != infoView) {
			if (manageMode) {
				String fontName = list.get(position);
				if (isRemovable(fontName)) {
					
					// Boxing forces remove(Object) so the position value is removed, not the
					// element at that index.
					if (selections.contains(position))
						selections.remove(new Integer(position));
					else
						selections.add(position);

					adapter.notifyDataSetChanged();
					
					findViewById(R.id.btnRemove).setEnabled(selections.size() > 0);
				}
			} else {
				Bundle extras = new Bundle();
				Intent intent = new Intent();
				// The cast id is the position, because getItemId returns it.
				extras.putString("choice", adapter.getItem((int) id));
				extras.putInt("style", getStyle());
				intent.putExtras(extras);
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Always returns true, consuming the long-click even for non-removable fonts.
		if (view != infoView) {
			String fontName = list.get(position);
			if (isRemovable(fontName)) {
				// Kept for the popup listener, which runs later.
				longClickedView = view;
				longClickedPosition = position;
				showPopupMenu();
			}
		}
		
		return true;
	}
	
	private void showPopupMenu() {
		OnClickListener l = new OnClickListener() {
			@Override
			public void onClick(View menu) {
				switch (menu.getId()) {
				case R.id.menuRemove:
					// A failed removal shows msg15; on success the list is rebuilt and the footer
					// visibility rechecked.
					if (!T.removeTypeface(list.get(longClickedPosition)))
						Toast.makeText(TypefaceChoiceActivity.this, R.string.msg15, Toast.LENGTH_LONG).show();
					else {
						SsLauncherActivity.refreshAllTypefaces();
						updateList();
						adapter.notifyDataSetChanged();
						updateInfoView();
					}
					break;
				}
				
				// Any menu tap closes the popup.
				PopupMenu.dismiss();
			}
		};
		
		ViewGroup stuff = (ViewGroup) View.inflate(this, R.layout.remove_popup_menu, null);
		
		PopupMenu.show(this, stuff, longClickedView, l, U.getScreenRectOf(typefaceList), 
				typefaceList.getScrollY() - typefaceList.getTop());
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open popup, and leaves the activity only when none was open.
		if (!PopupMenu.dismiss())
			super.onBackPressed();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch-down while a popup is open only closes it, and the event is consumed.
		if (ev.getAction() == MotionEvent.ACTION_DOWN)
			if (PopupMenu.dismiss()) return true;
		return super.dispatchTouchEvent(ev);
	}
}
