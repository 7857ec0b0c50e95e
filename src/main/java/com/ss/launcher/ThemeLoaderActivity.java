/*
 * Lists installed theme packages, found as content providers whose authority starts with
 * "com.ss.launcher.theme.", in a grid with snapshot images, and loads the one the user taps.
 * updateList rebuilds the shared list on every onStart, and the adapter renders that same list. A
 * tap records the position and asks whether to clear resources; Yes and No both call applyTheme,
 * differing only in clearRes. applyTheme feeds the provider's /theme stream to
 * SsLauncherActivity.loadThemePackage, and on success records the package, saves, applies the
 * wallpaper and finishes. onDestroy detaches and recycles snapshot bitmaps.
 */
package com.ss.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class ThemeLoaderActivity extends Activity implements AdapterView.OnItemClickListener
{
	private PackageManager pm;
    private ContentResolver cr;
	private Dialog dlg;
	private ArrayAdapter<Item> adapter;
	private GridView gridView;
	/**
	 * Backing list shared by updateList, the adapter and onDestroy.
	 */
	private ArrayList<Item> list = new ArrayList<Item>();
	/**
	 * Reused to build provider URIs.
	 */
	private StringBuffer buf = new StringBuffer();
	/**
	 * Set in onItemClick and read later by applyTheme from the dialog buttons.
	 */
	private int clickedPos = AdapterView.INVALID_POSITION;
	private boolean clearRes = false;

	private class Item
	{
		String authority;
		BitmapDrawable snapshot = null;
		String label;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.theme_loader_activity);

		pm = getPackageManager();
        cr = getContentResolver();
		adapter = createAdapter();
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(this);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// One column per 240 pixels of width, for example 1080 / 240 = 4 columns after integer
		// division.
		gridView.setNumColumns(metrics.widthPixels / 240);

		findViewById(R.id.btnGetTheme).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.themesPage)));
				startActivity(intent);
			}
		});

		setResult(RESULT_CANCELED);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// Rebuilt on each start, so packages installed while the activity was hidden appear.
		updateList();
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy()
	{
		if (dlg != null && dlg.isShowing())
		{
			dlg.dismiss();
			dlg = null;
		}

		// Backgrounds are detached before the bitmaps are recycled below, so no visible view keeps
		// drawing a recycled bitmap.
		int count = gridView.getChildCount();
		for (int i = 0; i < count; i++)
		{
			View child = gridView.getChildAt(i);
			ViewHolder h = (ViewHolder) child.getTag();
			U.setBackground(h.image, null);
		}

		for (int i = 0; i < list.size(); i++)
		{
			Item item = list.get(i);
			if (item.snapshot != null)
			{
				item.snapshot.getBitmap().recycle();
				item.snapshot = null;
			}
		}

		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		clickedPos = position;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.titleClearResource);
		builder.setMessage(R.string.msg24);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				clearRes = true;
				applyTheme();
			}
		});
		builder.setNeutralButton(android.R.string.no, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				clearRes = false;
				applyTheme();
			}
		});
		// Cancel has no listener, so no theme is applied.
		builder.setNegativeButton(android.R.string.cancel, null);
		dlg = builder.create();
		dlg.show();
	}

	private void applyTheme()
	{
		Item info = adapter.getItem(clickedPos);
		if (info != null)
		{
			buf.delete(0, buf.length()).append("content://").append(info.authority).append("/theme");
			BufferedInputStream in = null;
			boolean pirated;

			// Called before the stream is opened, so it runs even when the package turns out
			// unreadable.
			T.clearResource(true);

			try
			{
				in = new BufferedInputStream(cr.openInputStream(Uri.parse(buf.toString())));
				// The package counts as unreadable when opening throws or the stream reports zero
				// bytes available. In that case any open dialog is replaced by one built by U.c.
				pirated = in.available() == 0;
			}
			catch (Exception e)
			{
				pirated = true;
			}

			if (pirated)
			{
				if (dlg != null && dlg.isShowing())
				{
					dlg.dismiss();
					dlg = null;
				}

				dlg = U.c(this, getString(R.string.titlePirated));
				dlg.show();
			}
			else
			{
				// Returns how many items were loaded; the stream is closed afterward either way.
				int count = SsLauncherActivity.loadThemePackage(this, in, clearRes);

				try
				{
					if (in != null) in.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				if (count > 0)
				{
					// A positive count records the package and its version code and then saves. A
					// generator version newer than this app's version code sets askUpdateOnResume.
					int genVer = T.load(true);
					T.themePackage = info.authority;
					T.versionCode = U.getVersionCode(this, info.authority);
					T.checkThemePackage();
					T.save();

					T.applyThemeWallpaper(this);

					String msg = String.format(getString(R.string.msg18), count);
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);

					SsLauncherActivity.finishActivity(true, false);

					if (genVer > U.getVersionCode(this, getPackageName())) SsLauncherActivity.askUpdateOnResume = true;

					finish();
				}
				else Toast.makeText(this, R.string.msg19, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Scans every content provider on the device. Each snapshot is decoded at half width and
	 * height (inSampleSize 2, so 480x800 becomes 240x400), and a missing snapshot leaves null.
	 */
	private void updateList()
	{
		list.clear();

		for (ProviderInfo info : pm.queryContentProviders(null, 0, 0))
		{
			if (info.authority.startsWith("com.ss.launcher.theme."))
			{
				Item item = new Item();
				item.authority = new String(info.authority);
				item.label = info.loadLabel(pm).toString();

				buf.delete(0, buf.length()).append("content://").append(info.authority).append("/snapshot");
				try
				{
					InputStream in = cr.openInputStream(Uri.parse(buf.toString()));
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inSampleSize = 2;
					Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
					item.snapshot = bmp != null ? new BitmapDrawable(getResources(), bmp) : null;
					in.close();
				}
				catch (FileNotFoundException e)
				{
					item.snapshot = null;
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}

				list.add(item);
			}
		}

		// The empty-state text shows only when no theme package was found.
		findViewById(R.id.textNothing).setVisibility(list.size() > 0 ? View.INVISIBLE : View.VISIBLE);
	}

	private ArrayAdapter<Item> createAdapter()
	{
		return new ArrayAdapter<Item>(this, R.layout.theme_preview_item, list)
		{
			@Override
			public View getView(int position, View view, ViewGroup parent)
			{
				ViewHolder h;

				if (view == null)
				{
					view = View.inflate(getContext().getApplicationContext(), R.layout.theme_preview_item, null);

					h = new ViewHolder();
					h.image = (TextView) view.findViewById(R.id.imageView1);
					h.title = (TextView) view.findViewById(R.id.textView1);

					view.setTag(h);
				}
				else h = (ViewHolder) view.getTag();

				Item info = list.get(position);
				// The background is set even when null, so a reused cell never keeps the previous
				// item's snapshot.
				U.setBackground(h.image, info.snapshot);
				if (info.snapshot != null) h.image.setText("");
				else h.image.setText(R.string.noSnapshot);
				h.title.setText(info.label);

				return view;
			}
		};
	}

	private class ViewHolder
	{
		TextView image, title;
	}
}
