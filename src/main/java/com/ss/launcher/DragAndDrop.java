package com.ss.launcher;

import android.view.View;

/**
 * In these callbacks, client is the drag source and view is the object being dragged. vx and vy
 * are positions, and ox and oy are offsets.
 */
public interface DragAndDrop {
	void onStartDrag(Object client, Object view);
	void afterDrop(View v, Object client, Object view, boolean handled);
	void onDragging(Object client, Object view, int vx, int vy);
	void onCancelDrag(Object client, Object view);
	/**
	 * Returns whether the drop was handled. That result reaches afterDrop as its handled flag.
	 */
	boolean onDrop(Object client, Object view, int vx, int vy, int ox, int oy, boolean moved);
	void onDragIn(Object client, Object view);
	void onDragOut(Object client, Object view);
}
