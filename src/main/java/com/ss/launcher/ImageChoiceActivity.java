/*
 * Shows the files of the icon or image folder as a grid of thumbnails, sorted by name with the
 * locale's collator, and ends with the tapped file's name; in manageMode a tap checks the file for
 * removal instead. Adding copies a file picked in FileChoiceActivity into the folder, and a long
 * press offers cropping or removing one file. Thumbnails are cached by absolute path, and every
 * change on disk goes through onFileChanged, which drops and recycles the cached drawable and
 * marks imagesChanged, so onDestroy has the launcher refresh its images. While picking icons, one
 * last cell hands over to the icon pack picker.
 */
package com.ss.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ss.iconpack.PickIconActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Library of the icons (extra "pickIcon") or background images kept in T.getIconDir() or
 * T.getImageDir(). Picking returns the file name as the extra "choice", or "" for no image; with
 * "manageMode" files are only added, cropped and removed. Dynamic images (*.dd) have their own library.
 */
public class ImageChoiceActivity extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {
	/** Last cell while picking an icon: opens the icon pack picker. */
	private static final File PICK_FROM_ICON_PACK = new File("");

	/**
	 * Switches the folder, the thumbnail size and loader, the item layout, and whether the icon
	 * pack cell is added.
	 */
	private boolean pickIcon;
	private boolean manageMode;
	/**
	 * Set by any add, crop or removal; onDestroy reads it once.
	 */
	private boolean imagesChanged;
	private GridView gridView;
	/**
	 * Backing list of the adapter; updateList clears and refills this same object, so the adapter
	 * is never replaced.
	 */
	private ArrayList<File> files = new ArrayList<File>();
	private ArrayAdapter<File> adapter;
	/**
	 * Absolute paths of the checked files, kept across recreation through the saved state.
	 */
	private ArrayList<String> selections;
	/**
	 * Index into files of the item whose popup menu was opened; the menu actions read it later.
	 */
	private int longClickedPosition;
	private int thumbnailSize;
	/**
	 * Keyed by absolute path; a null value records a failed load so it is not tried again.
	 */
	private HashMap<String, Drawable> thumbnails = new HashMap<String, Drawable>();
	/** Crop frame in the pixels of the image shown while cropping, and its state at touch down. */
	private Rect cropRect, downRect;
	/**
	 * Screen point of the touch down on a handle; every move is measured from it.
	 */
	private int downRawX, downRawY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_choice_activity);

		// A fresh start begins with nothing checked; a recreated activity takes both values back
		// from onSaveInstanceState.
		if (savedInstanceState == null) {
			selections = new ArrayList<String>();
			longClickedPosition = 0;
		}
		else {
			selections = savedInstanceState.getStringArrayList("selections");
			longClickedPosition = savedInstanceState.getInt("longClickedPosition");
		}
		pickIcon = getIntent().getBooleanExtra("pickIcon", false);
		manageMode = getIntent().getBooleanExtra("manageMode", false);
		imagesChanged = false;

		// Icons use the shared default thumbnail size, background images a fixed 96 dp.
		thumbnailSize = pickIcon ? C.DEFAULT_THUMBNAIL_SIZE() : U.PixelFromDP(96);

		gridView = (GridView) findViewById(R.id.gridImages);
		// Each column is the thumbnail plus 16 dp, leaving room around the image.
		gridView.setColumnWidth(thumbnailSize + U.PixelFromDP(16));
		adapter = getAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		gridView.setOnItemLongClickListener(this);
		// Must come after adapter is assigned, because updateList ends with
		// adapter.notifyDataSetChanged.
		updateList();

		// In manage mode the clear button turns into Remove, enabled only while something is
		// checked.
		if (manageMode) {
			Button btn = (Button) findViewById(R.id.btnClearChoice);
			btn.setText(R.string.remove);
			btn.setEnabled(selections.size() > 0);
		}
		findViewById(R.id.btnClearChoice).setOnClickListener(this);
		findViewById(R.id.btnAddImage).setOnClickListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putStringArrayList("selections", selections);
		outState.putInt("longClickedPosition", longClickedPosition);
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onDestroy() {
		// The image views let go of the thumbnails before they are recycled.
		for (int i = 0; i < gridView.getChildCount(); i++)
			((ImageView) gridView.getChildAt(i).findViewById(R.id.image)).setImageDrawable(null);
		// Null entries are failed loads and have nothing to recycle.
		for (Map.Entry<String, Drawable> e : thumbnails.entrySet())
			if (e.getValue() != null)
				U.recycle(e.getValue());
		thumbnails.clear();

		// Pages and the pin board reload their images only if the library actually changed.
		if (imagesChanged)
			SsLauncherActivity.refreshAllImages((SsLauncher) getApplication());
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick or a result without data leaves the library as it is.
		if (resultCode != RESULT_OK || data == null)
			return;

		switch (requestCode) {
		// The add button's view id doubles as the request code.
		case R.id.btnAddImage:
			// The picked file is copied into the library under its own name.
			String path = data.getStringExtra("choice");
			if (pickIcon)
				T.addIcon(path);
			else
				T.addImage(path);
			// Drops any thumbnail cached under the path T.makePath builds for the copied name, so
			// a file replaced under the same name is loaded again.
			thumbnails.remove(T.makePath(getDir(), new File(path).getName()));
			imagesChanged = true;
			updateList();
			break;

		// The string id doubles as the request code of the icon pack picker.
		case R.string.l_ip_pick_icon:
			// An icon pack icon is passed on as is ("pkg://package/drawable").
			finishWithChoice(data.getStringExtra("choice"));
			break;
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Outside manage mode the clear button ends with an empty choice, meaning no image.
		if (id == R.id.btnClearChoice) {
			if (manageMode) {
				// Each checked file is deleted; a failed delete shows a toast, and the checks are
				// cleared either way.
				for (String selection : selections)
					removeFile(new File(selection));
				selections.clear();
				updateList();
				v.setEnabled(false);
			}
			else
				finishWithChoice("");
		}
		else if (id == R.id.btnAddImage) {
			// The picker is limited to the listed image extensions and returns the picked path as
			// "choice".
			Intent intent = new Intent(this, FileChoiceActivity.class);
			ArrayList<String> filter = new ArrayList<String>();
			filter.add("png");
			filter.add("jpg");
			filter.add("jpeg");
			filter.add("gif");
			filter.add("bmp");
			filter.add("webp");
			intent.putStringArrayListExtra("extFilter", filter);
			startActivityForResult(intent, R.id.btnAddImage);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = files.get(position);

		// Compared by identity: only the sentinel object itself opens the icon pack picker.
		if (file == PICK_FROM_ICON_PACK) {
			startActivityForResult(new Intent(this, PickIconActivity.class), R.string.l_ip_pick_icon);
		}
		else if (manageMode) {
			String filePath = file.getAbsolutePath();
			// The visible checkbox is set directly with no list rebuild; getView reads selections
			// again for recycled cells.
			CheckBox check = (CheckBox) view.findViewById(R.id.check);
			if (selections.contains(filePath)) {
				selections.remove(filePath);
				check.setChecked(false);
			}
			else {
				selections.add(filePath);
				check.setChecked(true);
			}
			// The button follows the selection count; unchecking the last file disables it.
			findViewById(R.id.btnClearChoice).setEnabled(selections.size() > 0);
		}
		else
			finishWithChoice(file.getName());
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// The icon pack cell has no menu, but true is still returned so the long press is not also
		// taken as a click.
		if (files.get(position) != PICK_FROM_ICON_PACK) {
			longClickedPosition = position;
			showPopupMenu(view);
		}
		return true;
	}

	private void showPopupMenu(View view) {
		final View.OnClickListener menuListener = new View.OnClickListener() {
			@Override
			public void onClick(View menu) {
				// Both actions use longClickedPosition, the item the menu was opened on.
				if (menu.getId() == R.id.menuCrop)
					showCropDialog(files.get(longClickedPosition));
				else if (menu.getId() == R.id.menuRemove) {
					File file = files.get(longClickedPosition);
					// Unchecked before deletion so a removed file never stays among the
					// selections.
					selections.remove(file.getAbsolutePath());
					removeFile(file);
					updateList();
					if (manageMode)
						findViewById(R.id.btnClearChoice).setEnabled(selections.size() > 0);
				}
				// The menu closes after either action.
				PopupMenu.dismiss();
			}
		};

		ViewGroup stuff = (ViewGroup) View.inflate(this, R.layout.image_choice_popup_menu, null);
		PopupMenu.show(this, stuff, view, menuListener, U.getScreenRectOf(gridView), gridView.getScrollY() - gridView.getTop());
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open popup menu; only with none open does it leave the activity.
		if (!PopupMenu.dismiss())
			super.onBackPressed();
	}

	/**
	 * RESULT_OK with the extra "choice"; the caller resolves the value itself.
	 */
	private void finishWithChoice(String choice) {
		Intent intent = new Intent();
		intent.putExtra("choice", choice);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void removeFile(File file) {
		String path = file.getAbsolutePath();
		// A failed delete shows a toast and leaves the caches and imagesChanged untouched.
		if (!file.delete()) {
			Toast.makeText(this, R.string.msg15, Toast.LENGTH_LONG).show();
			return;
		}
		onFileChanged(path);
	}

	private void onFileChanged(String path) {
		// Whatever still shows the file drops its cached bitmap.
		T.onImageChanged(path);
		// Views still showing the drawable are cleared before it is recycled, so none keeps
		// drawing it.
		Drawable d = thumbnails.remove(path);
		if (d != null) {
			for (int i = 0; i < gridView.getChildCount(); i++) {
				ImageView image = (ImageView) gridView.getChildAt(i).findViewById(R.id.image);
				if (image.getDrawable() == d)
					image.setImageDrawable(null);
			}
			U.recycle(d);
		}
		imagesChanged = true;
	}

	/**
	 * Shows the image with the resizer over it; each handle moves its own edge of the frame, and OK
	 * writes the framed part back over the file.
	 */
	private void showCropDialog(final File file) {
		// Decoded at full size; the same bitmap is both shown and cut on OK.
		final Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath());
		if (bm == null) {
			Toast.makeText(this, R.string.msg06, Toast.LENGTH_LONG).show();
			return;
		}
		// The handles are 2 * margin wide, so the resizer reaches margin beyond the frame on each side.
		final int margin = U.PixelFromDP(20);
		// Fits the longer side into 240 dp. Example: PixelFromDP(240) = 480 and a 960 x 640 bitmap
		// give scale 0.5 and a 480 x 320 view.
		final float scale = (float) U.PixelFromDP(240) / Math.max(bm.getWidth(), bm.getHeight());
		final RelativeLayout layout = new RelativeLayout(this);
		ImageView image = new ImageView(this);
		image.setScaleType(ImageView.ScaleType.FIT_XY);
		image.setImageBitmap(bm);
		final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(Math.round(bm.getWidth() * scale), Math.round(bm.getHeight() * scale));
		// The image sits margin in from the layout's top left, so frame coordinates plus margin
		// give layout coordinates.
		lp.leftMargin = lp.topMargin = lp.rightMargin = lp.bottomMargin = margin;
		layout.addView(image, lp);
		// The frame starts as the whole shown image, in view pixels rather than bitmap pixels.
		cropRect = new Rect(0, 0, lp.width, lp.height);

		final View resizer = View.inflate(this, R.layout.resizer, null);
		View.OnTouchListener listener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				int rawX = (int) ev.getRawX();
				int rawY = (int) ev.getRawY();
				// Each move is applied to downRect, the frame at touch down, so offsets do not
				// pile up across events.
				if (ev.getAction() == MotionEvent.ACTION_DOWN) {
					downRawX = rawX;
					downRawY = rawY;
					downRect = new Rect(cropRect);
					return true;
				}
				// The frame stays on the image and never gets narrower than the two handles.
				int min = margin * 2;
				switch (v.getId()) {
				case R.id.pickerT:
					// Example: margin 40 gives min 80; with bottom at 320 the top handle stops at
					// 240 when dragged far down and at 0 when dragged far up.
					cropRect.top = Math.max(0, Math.min(cropRect.bottom - min, downRect.top + rawY - downRawY));
					break;
				case R.id.pickerB:
					// Bottom stays between top + min and the shown height; the left and right
					// cases mirror these with the width.
					cropRect.bottom = Math.min(lp.height, Math.max(cropRect.top + min, downRect.bottom + rawY - downRawY));
					break;
				case R.id.pickerL:
					cropRect.left = Math.max(0, Math.min(cropRect.right - min, downRect.left + rawX - downRawX));
					break;
				case R.id.pickerR:
					cropRect.right = Math.min(lp.width, Math.max(cropRect.left + min, downRect.right + rawX - downRawX));
					break;
				}
				placeCropResizer(resizer, margin);
				return true;
			}
		};
		// One listener serves all four handles and tells them apart by view id.
		for (int id : new int[] { R.id.pickerT, R.id.pickerB, R.id.pickerL, R.id.pickerR })
			resizer.findViewById(id).setOnTouchListener(listener);
		((ImageView) resizer.findViewById(R.id.pickerT)).setImageResource(R.drawable.l_ci_camera_crop_height);
		((ImageView) resizer.findViewById(R.id.pickerB)).setImageResource(R.drawable.l_ci_camera_crop_height);
		((ImageView) resizer.findViewById(R.id.pickerL)).setImageResource(R.drawable.l_ci_camera_crop_width);
		((ImageView) resizer.findViewById(R.id.pickerR)).setImageResource(R.drawable.l_ci_camera_crop_width);
		// The zero size is replaced at once by placeCropResizer.
		layout.addView(resizer, new RelativeLayout.LayoutParams(0, 0));
		placeCropResizer(resizer, margin);

		new AlertDialog.Builder(this).setTitle(R.string.crop).setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Back from the frame to the image's own pixels; at least one pixel stays.
						int l = (int) (cropRect.left / scale), t = (int) (cropRect.top / scale);
						// Example: scale 0.5 and a frame at left 10 with width 101 give l = 20 and
						// w = round(202) = 202, cut down to what remains of the bitmap right of l.
						int w = Math.min(bm.getWidth() - l, Math.max(1, Math.round(cropRect.width() / scale)));
						int h = Math.min(bm.getHeight() - t, Math.max(1, Math.round(cropRect.height() / scale)));
						// The format follows the extension: .jpg or .jpeg stays JPEG, any other
						// name is written as PNG.
						String name = file.getName().toLowerCase();
						try {
							// The original file is overwritten in place.
							FileOutputStream out = new FileOutputStream(file);
							Bitmap.createBitmap(bm, l, t, w, h).compress(name.endsWith(".jpg") || name.endsWith(".jpeg")
									? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
							out.close();
						} catch (Exception e) {
							Toast.makeText(ImageChoiceActivity.this, R.string.msg06, Toast.LENGTH_LONG).show();
						}
						// Runs even when writing failed, so the caches are dropped either way.
						onFileChanged(file.getAbsolutePath());
						// Rebuilding the cells makes getThumbnail load the cropped file again.
						adapter.notifyDataSetChanged();
					}
				}).setNegativeButton(android.R.string.cancel, null).show();
	}

	private void placeCropResizer(View resizer, int margin) {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) resizer.getLayoutParams();
		// The resizer covers the frame plus margin on each side; with the image offset by margin,
		// placing its top left at cropRect.left and cropRect.top puts the handles on the frame
		// edges.
		params.width = cropRect.width() + margin * 2;
		params.height = cropRect.height() + margin * 2;
		params.leftMargin = cropRect.left;
		params.topMargin = cropRect.top;
		resizer.setLayoutParams(params);
	}

	private String getDir() {
		return pickIcon ? T.getIconDir() : T.getImageDir();
	}

	private void updateList() {
		files.clear();
		String rootPath = getDir();
		// Without a folder the grid holds at most the icon pack cell.
		if (rootPath != null) {
			File[] list = new File(rootPath).listFiles(new FileFilter() {
				public boolean accept(File pathname) {
					// Only plain files, and not the dynamic images, which have their own library.
					return pathname.isFile() && !pathname.getName().endsWith(DynamicDrawable.EXT);
				}
			});
			// listFiles returns null when the folder is missing or cannot be read.
			if (list != null) {
				final Collator collator = Collator.getInstance(SsLauncher.getCurrentLocale());
				Arrays.sort(list, new Comparator<File>() {
					@Override
					public int compare(File lhs, File rhs) {
						return collator.compare(lhs.getName(), rhs.getName());
					}
				});
				for (File file : list)
					files.add(file);
			}
		}
		// The icon pack cell always comes last, and only while picking icons.
		if (pickIcon && !manageMode)
			files.add(PICK_FROM_ICON_PACK);

		adapter.notifyDataSetChanged();
	}

	private ArrayAdapter<File> getAdapter() {
		return new ArrayAdapter<File>(this, 0, files) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The thumbnail size is set once, when a cell is inflated; recycled cells keep it.
				if (convertView == null) {
					convertView = LayoutInflater.from(getContext()).inflate(
							pickIcon ? R.layout.image_choice_item : R.layout.image_choice_item_bg, parent, false);
					View image = convertView.findViewById(R.id.image);
					image.getLayoutParams().width = image.getLayoutParams().height = thumbnailSize;
				}

				File file = getItem(position);
				ImageView image = (ImageView) convertView.findViewById(R.id.image);
				TextView text = (TextView) convertView.findViewById(R.id.text);
				CheckBox check = (CheckBox) convertView.findViewById(R.id.check);

				// The sentinel cell shows the icon pack entry without a checkbox and returns
				// early.
				if (file == PICK_FROM_ICON_PACK) {
					image.setImageResource(R.drawable.l_ip_ic_pick_icon);
					text.setText(R.string.l_ip_pick_icon);
					check.setVisibility(View.INVISIBLE);
					return convertView;
				}

				image.setImageDrawable(getThumbnail(file));
				text.setText(file.getName());
				if (manageMode) {
					check.setVisibility(View.VISIBLE);
					// The checked state comes from selections every time, since cells are reused
					// for other files.
					check.setChecked(selections.contains(file.getAbsolutePath()));
				}
				else
					check.setVisibility(View.INVISIBLE);

				return convertView;
			}
		};
	}

	/**
	 * Thumbnails are loaded once per file; a file that fails to load is remembered as null.
	 */
	private Drawable getThumbnail(File file) {
		String path = file.getAbsolutePath();
		// containsKey rather than a null check, so a failed load stays cached as null.
		if (!thumbnails.containsKey(path)) {
			Drawable d = pickIcon ? T.loadIcon(file.getName(), thumbnailSize, thumbnailSize)
					: T.loadImage(file.getName(), thumbnailSize, thumbnailSize);
			thumbnails.put(path, d);
		}
		return thumbnails.get(path);
	}
}
