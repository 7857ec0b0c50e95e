/*
 * Contract for one launcher page. In the shown code, PagePreparingThread calls onPrepare on a
 * background thread for pages not yet prepared, then onStart runs from posted handler tasks,
 * followed by afterFlipIn for the page currently shown. Other methods cover lifecycle,
 * orientation, locale and lock changes, activity results, context menus, a dock bar and
 * notification updates.
 */
package com.ss.launcher;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.ViewGroup;

public abstract interface SsPage
{
	boolean isPrepared();

	void onPrepare();

	void onAttach();

	void onDetach();

	void onOrientationChanged();

	String getClassName();

	boolean flipEnabled();

	boolean onBackPressed();

	void onStart();

	void onStop();

	void onDestroy();

	void onChangeLabel(String label);

	void onActivityResult(int requestCode, int resultCode, Intent data, int itemId, boolean itemGot);

	void onLockStatusChanged(boolean isLocked);

	void afterFlipIn();

	int getMaxCount();

	void afterFlipOut();

	void onCreateContextMenu(SsLauncherActivity activity, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo);

	boolean isAcceptable(Object object, Object item);
	
	Drawable getBackgroundImageDrawable();

	void onLocaleChanged();

	boolean inflateDockView(ViewGroup group);
	
	void clearDockView();
	
	boolean hasDockBar();

	void onApplicationStatusChanged(boolean isSceneRoot,
			boolean isLockEnabled,boolean isENpaused,boolean isHome);

	void onRemovePage();
	
	void refresh();

	void onNotiChanged();
	
	boolean onContextItemSelected(MenuItem item);
}
