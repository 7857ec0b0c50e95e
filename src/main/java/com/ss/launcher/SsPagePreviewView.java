/*
 * Shows a translucent overlay with a grid of page thumbnails, where the user can jump to a page,
 * add one, reorder pages by drag and drop, and reach per-page and global menu actions. The list
 * field drives the adapter: it holds page indexes, a trailing -1 for the new-page tile when
 * unlocked, and during a drag one null entry marking the gap where the tile would land. The
 * adapter renders thumbnails into the images array on demand, and they are recycled when the page
 * set changes or the view closes. The grid's touch listener records the latest pointer position,
 * which the long-click handler uses to start a drag; drag callbacks move the gap through
 * expandDropPosition and onDrop commits the move. Closing plays the open fade in reverse before
 * the overlay is removed and its bitmaps released.
 */
package com.ss.launcher;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class SsPagePreviewView extends FrameLayout implements SsLauncherActivity.TopLayeredView, View.OnTouchListener, View.OnClickListener, DragAndDrop {
	private GridView gridView;
	/**
	 * One cached thumbnail per page, indexed by page index; null slots are rendered in getView
	 * when their tile is shown.
	 */
	private Bitmap[] images;
	private ImageButton btnLock;
	private LinearLayout menuMore;
	/**
	 * Set by startOpenAnimation and reused reversed by close(true), so startOpenAnimation must run
	 * before an animated close.
	 */
	private Animation ani;
	/**
	 * Shared by every thumbnail render; createPreviewImage binds it to each new bitmap in turn.
	 */
	private Canvas canvas = new Canvas();
	private ArrayList<Integer> list;
	private ArrayAdapter<Integer> adapter;
	/**
	 * List position of the null drag gap, or -1 once the drag has left this view.
	 */
	private int oldGapPosition;
	/**
	 * Latest pointer position from the grid touch listener: x and y are relative to the grid, rawX
	 * and rawY to the screen.
	 */
	private int x, y, rawX, rawY;
	
	/**
	 * Page-changed callback: recycles every cached thumbnail, sizes the array to the new page
	 * count and rebuilds the list, so all tiles are redrawn from fresh renders.
	 */
	private Runnable onPageChanged = new Runnable() {
		@Override
		public void run() {
			if(images != null) {
				for(int i = 0; i < images.length; i++) {
					if(images[i] != null) {
						images[i].recycle();
						images[i] = null;
					}
				}
			}
			
			images = new Bitmap[SsLauncherActivity.getPageCount()];
			if(images == null) throw new NullPointerException();
			
			buildList();
			adapter.notifyDataSetChanged();
		}
	};
	
	public SsPagePreviewView(Context context) {
		super(context);
		
		// Alpha 0xc8 is 200 of 255, so the pages behind stay faintly visible.
		setBackgroundColor(0xc8000000);
		
		View.inflate(context, R.layout.page_preview, this);
		
		gridView = (GridView)findViewById(R.id.grid);
		// Integer division leaves some width over, which STRETCH_COLUMN_WIDTH spreads across the
		// columns.
		gridView.setNumColumns(context.getResources().getDisplayMetrics().widthPixels / U.PixelFromDP(250));
		gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		gridView.setVerticalScrollBarEnabled(false);
		gridView.setVerticalFadingEdgeEnabled(true);
		gridView.setCacheColorHint(0);
		
		btnLock = (ImageButton)findViewById(R.id.btnLock);
		btnLock.setOnTouchListener(this);
		btnLock.setOnClickListener(this);
		
		menuMore = (LinearLayout)findViewById(R.id.layoutMore);
		if(U.getAPILevel() <= 8) menuMore.setBackgroundResource(android.R.drawable.screen_background_dark);
		
		images = new Bitmap[SsLauncherActivity.getPageCount()];
		if(images == null) throw new NullPointerException();
		list = new ArrayList<Integer>();
		buildList();
		// ArrayAdapter keeps the list object it is given, so later in-place edits to list show
		// after notifyDataSetChanged.
		adapter = createAdapter();
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A page index, or -1 for the new-page tile.
				final int to = list.get(position);
				
				SsLauncherActivity.activity.postAction(new Runnable() {
					@Override
					public void run() {
						if(to >= 0) {
							// The page is shown 300 ms after the overlay starts closing, the same
							// length as the fade used by close.
							SsLauncherActivity.closeViewOnTop(true);
							
							if(SsLauncherActivity.isActivityAlive()) {
								SsLauncherActivity.activity.getRoot().postDelayed(new Runnable() {
									@Override
									public void run() {
										SsLauncherActivity.displayPageAt(to);
									}
								}, 300);
							}
						} else {
							onNewPage();
						}
					}
				});
			}
			
		});
		gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// While locked, reordering is off and the long press is not consumed.
				if(SsLauncherActivity.isLocked()) return false;
				
				int index = list.get(position);
				
				// The new-page tile cannot be dragged.
				if(index < 0) return false;
				
				// Clearing the animation and copying the drawing cache give a still snapshot that
				// outlives the cache once it is disabled.
				view.clearAnimation();
				view.setDrawingCacheEnabled(true);
				Bitmap bm = Bitmap.createBitmap(view.getDrawingCache());
				view.setDrawingCacheEnabled(false);
				
				// Touch offset inside the tile, from coordinates the grid touch listener recorded
				// on ACTION_DOWN or the latest ACTION_MOVE.
				int dx = x - view.getLeft();
				int dy = y - view.getTop();
				
				ImageView dragView = new ImageView(getContext());
				dragView.setBackgroundColor(0);
				dragView.setImageBitmap(bm);
				
				SsLauncherActivity.activity.readyToDrag(SsPagePreviewView.this, dragView, list.get(position), null, rawX, rawY, view.getWidth(), view.getHeight(), dx, dy);
				
				// The dragged tile becomes a null gap in place, so the grid shows an empty cell
				// where it was.
				list.remove(position);
				list.add(position, null);
				
				oldGapPosition = position;
				
				adapter.notifyDataSetChanged();
				return true;
			}
			
		});
		gridView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent e) {
				switch(e.getAction()) {
				case MotionEvent.ACTION_DOWN:
					// When the touch only dismissed a popup menu, the stored coordinates are left
					// as they were.
					if(!PopupMenu.dismiss()) {
						x = (int)e.getX();
						y = (int)e.getY();
						rawX = (int)e.getRawX();
						rawY = (int)e.getRawY();
					}
					
					break;
				case MotionEvent.ACTION_MOVE:
					x = (int)e.getX();
					y = (int)e.getY();
					rawX = (int)e.getRawX();
					rawY = (int)e.getRawY();
					break;
				}
				
				// Returns false so the grid still scrolls and fires item clicks.
				return false;
			}
		});
		
		updateLockState();
		buildMenu();
		
		SsLauncherActivity.setOnPageChangedCallback(onPageChanged);
	}
	
	/**
	 * Rebuilds page indexes in order and drops any drag gap; e.g. three pages unlocked give [0, 1,
	 * 2, -1], locked give [0, 1, 2].
	 */
	private void buildList() {
		list.clear();
		
		if(images != null) {
			for(int i = 0; i < images.length; i++) {
				list.add(i);
			}
		}
		
		if(!SsLauncherActivity.isLocked()) list.add(-1);
	}
	
	private void updateLockState() {
		if(SsLauncherActivity.isLocked()) btnLock.setImageResource(R.drawable.lock);
		else btnLock.setImageResource(R.drawable.unlock);
	}
	
	private Rect rect = new Rect();
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// A touch outside the open overflow menu only closes it and is consumed, so nothing
		// beneath reacts.
		if(ev.getAction() == MotionEvent.ACTION_DOWN && menuMore.getVisibility() == VISIBLE) {
			menuMore.getHitRect(rect);
			
			if(!rect.contains((int)ev.getX(), (int)ev.getY())) {
				closeMenuMore();
				return true;
			}
		}
		
		return super.dispatchTouchEvent(ev);
	}
	
	private void closeMenuMore() {
		// Slides the menu down by its own height over 300 ms; it is hidden at once, and the
		// animation still draws it while it runs.
		TranslateAnimation ani = new TranslateAnimation(0, 0, 0, menuMore.getHeight());
		ani.setDuration(300);
		menuMore.startAnimation(ani);
		menuMore.setVisibility(INVISIBLE);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			{
				int l = v.getPaddingLeft();
				int t = v.getPaddingTop();
				int r = v.getPaddingRight();
				int b = v.getPaddingBottom();
				
				U.setBackground(v, gridView.getSelector());
				v.setPadding(l, t, r, b);
				
				v.setPressed(true);
				break;
			}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			{
				final View view = v;
				
				view.postDelayed(new Runnable() {
					@Override
					public void run() {
						int l = view.getPaddingLeft();
						int t = view.getPaddingTop();
						int r = view.getPaddingRight();
						int b = view.getPaddingBottom();

						U.setBackground(view, null);
						view.setPadding(l, t, r, b);
						view.setPressed(false);
					}
				}, 200);
				break;
			}
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		// Fixed buttons are matched by id; menu items fall to the default branch, where their tag
		// is a string resource id.
		switch(v.getId()) {
		case R.id.btnMore:
			{
				View view = findViewById(R.id.layoutMore);
				view.setVisibility(VISIBLE);
				
				// Slides the menu up into view from one menu height below.
				TranslateAnimation ani = new TranslateAnimation(0, 0, view.getHeight(), 0);
				ani.setDuration(350);
				view.startAnimation(ani);
				break;
			}
		case R.id.btnLock:
			{
				// Lock toggle then refreshes the current page, the lock icon and the list, since
				// locking hides the new-page tile and the tile buttons.
				SsLauncherActivity.keepViewOnTop(true);
				SsLauncherActivity.onMenuLock();
				SsLauncherActivity.displayImmediatelyPageAt(SsLauncherActivity.getCurrentIndex());
				updateLockState();
				buildList();
				adapter.notifyDataSetChanged();
				break;
			}
		case R.id.imageHome:
			{
				// Tile buttons carry their page index as tag, set in getView.
				Integer index = (Integer)v.getTag();
				SsLauncherActivity.setHome(getContext(), index);
				// Redraws tiles so the full-opacity home icon moves to the new home page.
				adapter.notifyDataSetChanged();
				break;
			}
		case R.id.imageEdit:
			{
				Integer index = (Integer)v.getTag();
				SsLauncherActivity.activity.showEditPageDialog(index);
				break;
			}
		case R.id.imageRemove:
			{
				Integer index = (Integer)v.getTag();
				SsLauncherActivity.keepViewOnTop(true);
				SsLauncherActivity.onMenuRemovePage(index);
				break;
			}
		case R.id.imageBackground:
			{
				Integer index = (Integer)v.getTag();
				SsLauncherActivity.keepViewOnTop(true);
				SsLauncherActivity.onMenuPageBackground(index);
				break;
			}
		default:
			SsLauncherActivity.keepViewOnTop(false);
			
			try {
				// A view without an Integer tag makes the cast or unboxing throw; the exception is
				// caught and only logged.
				int menuId = (Integer)v.getTag();
				
				switch(menuId) {
				case R.string.menuWallpaper:
					SsLauncherActivity.onMenuWallpaper();
					break;
				case R.string.menuSettings:
					SsLauncherActivity.onMenuSettings();
					break;
				case R.string.menuTheme:
					SsLauncherActivity.onMenuTheme();
					break;
				case R.string.menuPreferences:
					SsLauncherActivity.onMenuPreferences();
					break;
				case R.string.menuLock:
				case R.string.menuUnlock:
					SsLauncherActivity.onMenuLock();
					break;
				case R.string.menuReset:
					SsLauncherActivity.onMenuReset();
					break;
				case R.string.menuLoad:
					SsLauncherActivity.onMenuLoad();
					break;
				case R.string.menuSave:
					SsLauncherActivity.onMenuSave();
					break;
				case R.string.menuAbout:
					SsLauncherActivity.onMenuAbout();
					break;
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	@SuppressLint("UseValueOf")
	private void buildMenu() {
		// Each row is a label string and its icon.
		final int[][] menuRes = {
				{R.string.menuTheme, android.R.drawable.ic_menu_crop},
				{R.string.menuPreferences, android.R.drawable.ic_menu_manage},
				{R.string.menuSettings, android.R.drawable.ic_menu_preferences},
				{R.string.menuWallpaper, android.R.drawable.ic_menu_gallery},
				{R.string.menuReset, android.R.drawable.ic_menu_close_clear_cancel},
				{R.string.menuLoad, android.R.drawable.ic_menu_revert},
				{R.string.menuSave, android.R.drawable.ic_menu_save},
				{R.string.menuAbout, android.R.drawable.ic_menu_info_details},
		};
		
		ViewGroup menuBar = (ViewGroup)findViewById(R.id.layoutMenu);
		View btnMore = findViewById(R.id.btnMore);
		btnMore.setOnTouchListener(this);
		btnMore.setOnClickListener(this);
		
		// Items are added left to right; once the running width passes w, that item and every
		// later one go to the overflow menu. E.g. w = 600 and items 200 wide: three stay (sum
		// 600), the fourth makes 800 and moves. maxWidth starts at the minimum and grows to the
		// widest moved item.
		int sum = 0;
		int maxWidth = (int)getContext().getResources().getDimension(R.dimen.menuMoreMinWidth);
		int w = U.screenWidth - (int)getContext().getResources().getDimension(R.dimen.moreWidth) * 2;
		
		for(int i = 0; i < menuRes.length; i++) {
			View child = View.inflate(getContext(), R.layout.menu_item, null);
			child.setOnTouchListener(this);
			child.setOnClickListener(this);
			child.setTag(new Integer(menuRes[i][0]));
			
			ImageView icon = (ImageView)child.findViewById(R.id.icon);
			icon.setImageResource(menuRes[i][1]);

			TextView text = (TextView)child.findViewById(R.id.text);
			text.setText(menuRes[i][0]);
			
			menuBar.addView(child);
			// Measuring with zero specs (UNSPECIFIED) gives each item its natural width.
			child.measure(0, 0);
			sum += child.getMeasuredWidth();
			
			if(sum > w) {
				menuBar.removeView(child);
				menuMore.addView(child);
				
				if(child.getMeasuredWidth() > maxWidth) maxWidth = child.getMeasuredWidth();
				btnMore.setVisibility(VISIBLE);
			}
		}
		
		// All overflow items get the same width so they line up as one column.
		for(int i = 0; i < menuMore.getChildCount(); i++) {
			View child = menuMore.getChildAt(i);
			ViewGroup.LayoutParams params = child.getLayoutParams();
			params.width = maxWidth;
			menuMore.updateViewLayout(child, params);
		}
	}
	
	/**
	 * Child views of one tile, stored as the tag of the wrapping frame so recycled cells skip the
	 * lookups.
	 */
	private class ViewHolder {
		TextView label;
		ImageView preview;
		ImageView edit;
		ImageView remove;
		ImageView background;
		ImageView home;
	}
	
	private ArrayAdapter<Integer> createAdapter() {
		// Resource 0 is never used, since getView inflates its own layout.
		ArrayAdapter<Integer> adapter = new ArrayAdapter<Integer>(getContext(), 0, list) {
			@SuppressLint({ "NewApi", "UseValueOf" })
			@Override
			public View getView(int position, View view, ViewGroup parent) {
				if(view == null) {
					view = View.inflate(getContext(), R.layout.page_preview_item, null);
					
					ViewHolder h = new ViewHolder();
					h.label = (TextView)view.findViewById(R.id.textLabel);
					h.preview = (ImageView)view.findViewById(R.id.imagePreview);
					h.home = (ImageView)view.findViewById(R.id.imageHome);
					h.edit = (ImageView)view.findViewById(R.id.imageEdit);
					h.remove = (ImageView)view.findViewById(R.id.imageRemove);
					h.background = (ImageView)view.findViewById(R.id.imageBackground);
					
					T.applyTextStyleTo(h.label, android.R.style.TextAppearance_Large);
					h.label.setTextColor(0xffffffff);
					
					// The wrapper lets a gap hide the inner tile with INVISIBLE while the cell
					// keeps its size; onDestroy also reads the holder from these wrappers.
					FrameLayout frame = new FrameLayout(getContext());
					frame.addView(view);
					view = frame;
					
					view.setTag(h);
				}
				
				ViewHolder h = (ViewHolder)view.getTag();
				
				Integer i = list.get(position);
				
				// A null entry is the drag gap.
				if(i == null) {
					((FrameLayout)view).getChildAt(0).setVisibility(INVISIBLE);
					return view;
				} else ((FrameLayout)view).getChildAt(0).setVisibility(VISIBLE);
				
				int index = i;
				
				if(index >= 0) {
					SsLauncherActivity.PageInfo info = SsLauncherActivity.getPageInfoAt(index);
					h.label.setText(info.label);
					
					try {
						// Rendered once and cached; if createPreviewImage returns null the image
						// is cleared and rendering is retried next time. Exceptions are swallowed.
						if(images[index] == null) images[index] = createPreviewImage(info);
						h.preview.setImageBitmap(images[index]);
					} catch(Exception e) {
					}
					
					h.home.setVisibility(VISIBLE);
					// The home page shows its icon at full opacity, others at 100 of 255.
					int alpha = SsLauncherActivity.getHome() == index ? 255 : 100;
					if(U.getAPILevel() >= 16) h.home.setImageAlpha(alpha);
					else h.home.setAlpha(alpha);
					
					// Recycled tiles may still hold listeners from an unlocked state, so they are
					// cleared here.
					if(SsLauncherActivity.isLocked()) {
						h.home.setOnTouchListener(null);
						h.home.setOnClickListener(null);
						h.edit.setVisibility(INVISIBLE);
						h.remove.setVisibility(INVISIBLE);
						h.background.setVisibility(INVISIBLE);
					} else {
						h.home.setOnTouchListener(SsPagePreviewView.this);
						h.home.setOnClickListener(SsPagePreviewView.this);
						h.home.setTag(new Integer(index));
						
						h.edit.setVisibility(VISIBLE);
						h.edit.setOnTouchListener(SsPagePreviewView.this);
						h.edit.setOnClickListener(SsPagePreviewView.this);
						h.edit.setTag(new Integer(index));

						h.remove.setVisibility(VISIBLE);
						h.remove.setOnTouchListener(SsPagePreviewView.this);
						h.remove.setOnClickListener(SsPagePreviewView.this);
						h.remove.setTag(new Integer(index));
						
						h.background.setVisibility(VISIBLE);
						h.background.setOnTouchListener(SsPagePreviewView.this);
						h.background.setOnClickListener(SsPagePreviewView.this);
						h.background.setTag(new Integer(index));
					}
				} else {
					// The -1 entry is the new-page tile.
					h.label.setText(R.string.titleNewPage);
					h.preview.setImageResource(R.drawable.add);
					
					h.home.setVisibility(INVISIBLE);
					h.edit.setVisibility(INVISIBLE);
					h.remove.setVisibility(INVISIBLE);
					h.background.setVisibility(INVISIBLE);
				}

				return view;
			}
		};
		
		return adapter;
	}
	
	/**
	 * Draws the page's parent into a fixed-size bitmap, scaled by height in landscape and by width
	 * less the scrollbar in portrait; e.g. a 300-pixel target and a 720-pixel parent with no
	 * scrollbar give scale 0.4167. Returns null when the parent is not laid out yet or on
	 * OutOfMemoryError.
	 */
	private Bitmap createPreviewImage(SsLauncherActivity.PageInfo info) {
		View view = (View)((View)info.page).getParent();
		
		if(view.getWidth() <= 0 || view.getHeight() <= 0) return null;
		
		int w = U.PixelFromDP(150);
		int h = U.PixelFromDP(100);
		
		Bitmap bm;
		
		try {
			bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		
			canvas.setBitmap(bm);
			float scale;
			
			if(U.isLandscape(getContext())) scale = (float)h / view.getHeight();
			else scale = (float)w / (view.getWidth() - view.getVerticalScrollbarWidth());
			
			// Save and restore keep this transform off the shared canvas for the next render.
			canvas.save();
			// Translation runs before scale, so the page's top offset is scaled by hand to bring
			// the page to the bitmap's top.
			canvas.translate(0, -(float)((View)info.page).getTop() * scale);
			canvas.scale(scale, scale);
			view.draw(canvas);
			canvas.restore();
		} catch(OutOfMemoryError e) {
			return null;
		}
		return bm;
	}
	
	public void startOpenAnimation() {
		ani = new AlphaAnimation(0, 1);
		ani.setDuration(300);
		startAnimation(ani); 
	}
	
	@Override
	public void close(boolean animate) {
		if(animate) {
			// Mapping input to 1 - input plays the 0-to-1 fade backwards; the end listener then
			// finishes closing.
			ani.setInterpolator(new Interpolator() {
				@Override
				public float getInterpolation(float input) {
					return 1 - input;
				}
			});
			ani.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationEnd(Animation animation) {
					postClose();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationStart(Animation animation) {
				}
			});
			startAnimation(ani);
		} else postClose();
	}
	private void postClose() {
		SsLauncherActivity.postCloseViewOnTop();
		onDestroy();
	}
	/**
	 * Unregisters the page callback so it no longer touches the array, and clears visible tiles
	 * before recycling so no recycled bitmap is drawn. images is null afterwards.
	 */
	private void onDestroy() {
		SsLauncherActivity.setOnPageChangedCallback(null);
		
		int count = gridView.getChildCount();
		
		for(int i = 0; i < count; i++) {
			ViewHolder h = (ViewHolder)gridView.getChildAt(i).getTag();
			h.preview.setImageDrawable(null);
		}
		
		for(int i = 0; i < images.length; i++) {
			if(images[i] != null) {
				images[i].recycle();
				images[i] = null;
			}
		}
		
		images = null;
	}

	@Override
	public boolean onBackPressed() {
		// Back closes the overflow menu when it is open; otherwise it is not consumed.
		if(menuMore.getVisibility() == View.VISIBLE) {
			closeMenuMore();
			return true;
		}

		return false;
	}

	private void onNewPage() {
		if(SsLauncherActivity.isActivityAlive()) {
			SsLauncherActivity.activity.showNewPageDialog();
		}
	}

	@Override
	public void onAcitivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onApplicationStatusChanged(boolean installed, boolean icon, boolean grouping, boolean newListReady) {
		
	}

	@Override
	public void onDragging(Object dragObj, Object extraObj, int x, int y) {
		expandDropPosition(x, y);
	}

	@Override
	public boolean onDrop(Object dragObj, Object extraObj, int x, int y, int offsetX, int offsetY, boolean notMoved) {
		stopAutoScroll();
		
		expandDropPosition(x, y);
		
		SsLauncherActivity.keepViewOnTop(true);
		
		// dragObj is the dragged page index, which matches its list position as buildList lays
		// them out; dropped where it started, the gap takes the index back and nothing moves.
		if((Integer)dragObj == oldGapPosition) {
			list.remove(oldGapPosition);
			list.add(oldGapPosition, (Integer)dragObj);
		} else if(oldGapPosition >= 0) {
			// The cached thumbnails are rotated the same way as the pages. E.g. [A, B, C, D] with
			// from 0 and to 2: the left shift gives [B, C, D, D], the right shift leaves it, and
			// slot 2 gets A, giving [B, C, A, D].
			SsLauncherActivity.movePage((Integer)dragObj, oldGapPosition);
			buildList();
			
			int from = (Integer)dragObj;
			int to = oldGapPosition;
			Bitmap bm = images[from];
			
			for(int i = from + 1; i < images.length; i++) images[i - 1] = images[i];
			
			for(int i = images.length - 1; i > to; i--) images[i] = images[i - 1];
			
			images[to] = bm;
		} else buildList();
		
		adapter.notifyDataSetChanged();
		return true;
	}

	@Override
	public void afterDrop(View dstView, Object dragObj, Object extraObj, boolean discard) {
	}

	@Override
	public void onStartDrag(Object dragObj, Object extraObj) {
		startAutoScroll();
	}

	@Override
	public void onCancelDrag(Object dragObj, Object extraObj) {
		stopAutoScroll();
		
		// A cancelled drag restores the list without the gap.
		buildList();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDragIn(Object dragObj, Object extraObj) {
	}

	@Override
	public void onDragOut(Object dragObj, Object extraObj) {
		// Removes the gap and sets -1, so onDrop takes the rebuild branch.
		if(oldGapPosition >= 0) {
			list.remove(oldGapPosition);
			oldGapPosition = -1;
			
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Moves the gap to the cell under the pointer; off any cell, pointToPosition gives -1 and
	 * nothing changes. The clamp keeps the gap before the last entry: [0, null, 2, -1] with the
	 * pointer on cell 3 becomes [0, 2, -1], then [0, 2, null, -1].
	 */
	private void expandDropPosition(int x, int y) {
		int position = gridView.pointToPosition(x, y);
		if(position >= 0 && oldGapPosition != position) {
			if(oldGapPosition >= 0 && oldGapPosition < list.size()) list.remove(oldGapPosition);
			
			position = Math.min(position, list.size() - 1);
			list.add(position, null);
			
			adapter.notifyDataSetChanged();
			oldGapPosition = position;
		}
	}
	
	/**
	 * Runs every 100 ms during a drag, scrolling up 50 pixels when the gap tile's top is less than
	 * half its height from the grid top, and down when its bottom is past the grid. With no
	 * children, or with the gap tile off screen, it returns without reposting, which ends the
	 * loop.
	 */
	private Runnable autoScroll = new Runnable() {
		@Override
		public void run() {
			if(gridView.getChildCount() != 0) {
				if(oldGapPosition >= 0 && oldGapPosition <= list.size() - 1) {
					// Adapter position minus the first visible position gives the child index.
					View child = gridView.getChildAt(oldGapPosition - gridView.getFirstVisiblePosition());
					
					if(child == null) return;
					
					if(child.getTop() < child.getHeight() >> 1) gridView.smoothScrollBy(-50, 300);
					else if(child.getBottom() > gridView.getHeight()) gridView.smoothScrollBy(50, 300);
				}
				
				removeCallbacks(autoScroll);
				postDelayed(autoScroll, 100);
			}
		}
	};
	
	private void startAutoScroll() {
		// Removing first keeps a single loop running.
		removeCallbacks(autoScroll);
		post(autoScroll);
	}
	
	private void stopAutoScroll() {
		removeCallbacks(autoScroll);
	}
}
