package com.ss.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

/**
 * Pages are built in code with a label, so the XML-inflation constructor that lint expects is not
 * provided.
 */
@SuppressLint("ViewConstructor")
public class CreditsPage extends ScrollView implements SsPage, DragAndDrop {
	/**
	 * The label argument is accepted to match the other pages' constructor but is not used here.
	 */
	public CreditsPage(Context context, String label) {
		super(context);
		
		setVerticalFadingEdgeEnabled(true);
	}

    @Override
    public void onAttach() {
    }

    @Override
    public void onDetach() {
    }

    @Override
    public void onStart() {
        // The layout is inflated lazily on the first start and only once, so later starts keep the
        // existing child.
        if (getChildCount() == 0) {
            ViewGroup layout = (ViewGroup) View.inflate(getContext(), R.layout.credits, null);
            addView(layout);
        }
    }

    @Override
    public void onStop() {
    }

    @Override
    public void afterFlipIn() {
    }

    @Override
    public void afterFlipOut() {
    }

	/**
	 * This page has nothing to load, so it always reports itself prepared and onPrepare does no
	 * work.
	 */
	@Override
	public synchronized boolean isPrepared() {
		return true;
	}

	@Override
	public synchronized void onPrepare() {
		
	}

	@Override
	public void onCreateContextMenu(SsLauncherActivity context, ContextMenu menu, ContextMenu.ContextMenuInfo menuInfo) {
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data, int indexChild, boolean orientationChanged) {
	}

	@Override
	public void onChangeLabel(String label) {
	}

	@Override
	public void onRemovePage() {
	}

	@Override
	public void onDestroy() {
	}

	@Override
	public boolean inflateDockView(ViewGroup parent) {
		return false;
	}

	@Override
	public void clearDockView() {
	}

	@Override
	public void onCancelDrag(Object dragClient, Object dragView) {
	}

	@Override
	public void onStartDrag(Object dragClient, Object dragView) {
	}

	/**
	 * Returning false from onDrop and isAcceptable refuses every drop, because this page holds no
	 * items.
	 */
	@Override
	public boolean onDrop(Object dragClient, Object dragView, int x, int y, int dx, int dy, boolean hasMoved) {
		return false;
	}

	@Override
	public void afterDrop(View view, Object dragClient, Object dragView, boolean dropSuccess) {
	}

	@Override
	public boolean isAcceptable(Object dragClient, Object dragView) {
		return false;
	}

	@Override
	public void onDragging(Object dragClient, Object dragView, int x, int y) {
	}

	@Override
	public void onDragIn(Object dragClient, Object dragView) {
	}

	@Override
	public void onDragOut(Object dragClient, Object dragView) {
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}

	@Override
	public boolean hasDockBar() {
		return false;
	}

	/**
	 * A maximum count of one allows at most one credits page.
	 */
	@Override
	public int getMaxCount() {
		return 1;
	}

	@Override
	public void onLocaleChanged() {
	}

	@Override
	public void onApplicationStatusChanged(boolean changed, boolean iconChanged, boolean shortcutChanged, boolean groupChanged) {
	}

    /**
     * The cached background key depends on orientation: landscape uses index 15 and portrait uses
     * index 14, both falling back to the dark transparent screen background.
     */
    @Override
    public Drawable getBackgroundImageDrawable() {
        if (U.isLandscape(SsLauncherActivity.activity)) {
            return T.getCachedResourceBgImage("resImages[15]", android.R.drawable.screen_background_dark_transparent);
        } else {
            return T.getCachedResourceBgImage("resImages[14]", android.R.drawable.screen_background_dark_transparent);
        }
    }

    @Override
    public boolean flipEnabled() {
        return true;
    }

    @Override
    public void onLockStatusChanged(boolean lock) {
    }

	@Override
	public void onNotiChanged() {
	}

    /**
     * This returns a fixed name rather than getClass().getName(), so the stored value does not
     * change if the class is renamed.
     */
    @Override
    public String getClassName() {
        return "com.ss.launcher.CreditsPage";
    }

    @Override
    public void refresh() {

    }

    @Override
    public void onOrientationChanged() {

    }
}
