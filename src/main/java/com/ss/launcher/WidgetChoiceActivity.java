/*
 * Lets the user pick an app widget, preview it centred in a layout, resize it by dragging four
 * edge handles, and choose a background colour and a popup target. The chosen values go back to
 * the caller as result extras. onCreate restores the settings from the launching intent or from
 * saved state, then posts either a rebuild of the existing widget or a launch of the widget
 * picker. Picker and configure results pass through onActivityResult into createWidget, which adds
 * the host view and posts attachResizer to lay the resize frame over it once it has been measured.
 * Widget ids allocated here are tracked in pendingWidgetId and createdInThis so that abandoned ids
 * can be released.
 */
package com.ss.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.Toast;

import com.ss.colorpicker.ColorPickerDialog;

public class WidgetChoiceActivity extends Activity implements View.OnTouchListener {

	/**
	 * The resize frame extends this many pixels past the widget on every side, and negative
	 * margins keep it centred over the widget.
	 */
	private final int RESIZER_MARGIN = 20;

	private RelativeLayout layoutWidget;
	private View resizer;
	private int widgetId;
	private int width, height;
	private int minWidth, minHeight;
	/**
	 * True when widgetId was allocated in this activity rather than passed in, so deleteWidgetId
	 * may release it when it is replaced; it is returned as widgetIdCreated.
	 */
	private boolean createdInThis;
	/**
	 * Raw screen coordinates of the last ACTION_DOWN, used as the origin for drag deltas.
	 */
	private int downRawX, downRawY;
	private int color;
	private int popupTo;
	private boolean restricted;
	private Dialog dlg;
	/**
	 * Id allocated for the picker or configure step, deleted if that step does not end with
	 * RESULT_OK.
	 */
	private int pendingWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.widget_choice_activity);

		layoutWidget = (RelativeLayout) findViewById(R.id.layoutWidget);
		resizer = View.inflate(this, R.layout.resizer, null);
		setOnTouchListenerForResizer();

		if (savedInstanceState == null) {
			// A widgetId of 0 means none, which leads to the picker being opened below.
			widgetId = getIntent().getIntExtra("widgetId", 0);
			// WRAP_CONTENT is negative, so the Math.max calls in createWidget turn this default
			// into the provider's minimum size.
			width = getIntent().getIntExtra("width", LayoutParams.WRAP_CONTENT);
			height = getIntent().getIntExtra("height", LayoutParams.WRAP_CONTENT);
			popupTo = getIntent().getIntExtra("popupTo", 0);
			color = getIntent().getIntExtra("color", 0);
			createdInThis = false;
			// These minimums are replaced by the provider's own values once a widget is created.
			minWidth = C.MIN_WIDTH_FOR_WIDGET();
			minHeight = C.MIN_HEIGHT_FOR_WIDGET();

		} else {
			widgetId = savedInstanceState.getInt("widgetId");
			width = savedInstanceState.getInt("width");
			height = savedInstanceState.getInt("height");
			popupTo = savedInstanceState.getInt("popupTo", 0);
			color = savedInstanceState.getInt("color", 0);
			createdInThis = savedInstanceState.getBoolean("createdInThis", false);
			minWidth = savedInstanceState.getInt("minWidth");
			minHeight = savedInstanceState.getInt("minHeight");
			pendingWidgetId = savedInstanceState.getInt("pendingWidgetId", 0);
		}

		// In restricted mode the colour button and any popup position above 0 only show a toast.
		restricted = SsLauncher.licensedVersion.length() == 0;

		View btnColor = findViewById(R.id.btnColor);
		btnColor.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if (restricted) {
					Toast.makeText(getApplicationContext(), R.string.msg25, Toast.LENGTH_LONG).show();

				} else {
					dlg = new ColorPickerDialog(WidgetChoiceActivity.this,
							new ColorPickerDialog.OnColorChangedListener() {

								public void colorChanged(int color) {
									// The colour is applied live to child 0, which is the widget
									// host view because the resizer is always added after it.
									WidgetChoiceActivity.this.color = color;
									if (layoutWidget.getChildCount() > 0)
										layoutWidget.getChildAt(0).setBackgroundColor(color);

								}
							}, color);
					dlg.show();
				}
			}
		});

		final Spinner spinnerPopupTo = (Spinner) findViewById(R.id.spinnerPopupTo);

		ArrayAdapter<CharSequence> adapterPopup = ArrayAdapter.createFromResource(this, R.array.popupToEntries, android.R.layout.simple_spinner_item);
		adapterPopup.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerPopupTo.setAdapter(adapterPopup);
		spinnerPopupTo.setSelection(popupTo);
		// When restricted, choosing a position above 0 stores 0, although the spinner keeps
		// showing the chosen entry.
		spinnerPopupTo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
				if (restricted && position > 0) {
					Toast.makeText(getApplicationContext(), R.string.msg25, Toast.LENGTH_LONG).show();
					popupTo = 0;

				} else {
					popupTo = position;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				WidgetChoiceActivity.this.popupTo = 0;
			}
		});

		View btnReset = findViewById(R.id.btnReset);
		btnReset.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens the picker with a new id; the current widget stays in place until a
				// replacement is created.
				pickWidget();
			}
		});

		// The work is posted, so it runs after onCreate returns. If the manager has no provider
		// info for the passed id, the picker opens instead.
		if (widgetId > 0) {
			layoutWidget.post(new Runnable() {

				@Override
				public void run() {
					AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(WidgetChoiceActivity.this.widgetId);
					if (info != null) {
						createWidget(info, widgetId);

					} else {
						pickWidget();
					}
				}
			});
		} else {
			layoutWidget.post(new Runnable() {

				@Override
				public void run() {
					pickWidget();
				}
			});
		}
	}

	private void setOnTouchListenerForResizer() {
		resizer.findViewById(R.id.pickerT).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerB).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerL).setOnTouchListener(this);
		resizer.findViewById(R.id.pickerR).setOnTouchListener(this);
		resizer.setOnTouchListener(this);
	}

	private void pickWidget() {
		// A string resource id serves as the request code, and onActivityResult matches on it.
		Intent intent = U.getPickWidgetIntent(getApplicationContext());
		// The id is allocated before picking and passed to the picker in the intent.
		pendingWidgetId = SsLauncher.getWidgetHost().allocateAppWidgetId();
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, pendingWidgetId);
		startActivityForResult(intent, R.string.menuNewWidget);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// An open colour dialog is dismissed before state is saved and is not restored afterwards.
		if (dlg != null && dlg.isShowing()) {
			dlg.dismiss();
			dlg = null;
		}
		outState.putInt("widgetId", widgetId);
		outState.putInt("width", width);
		outState.putInt("height", height);
		outState.putInt("popupTo", popupTo);
		outState.putInt("color", color);
		outState.putBoolean("createdInThis", createdInThis);
		outState.putInt("minWidth", minWidth);
		outState.putInt("minHeight", minHeight);
		outState.putInt("pendingWidgetId", pendingWidgetId);
		super.onSaveInstanceState(outState);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the provider declares a configure activity, that activity runs first with the same id
		// tracked as pending. Otherwise the old id is released (only if it was created here) and
		// the new widget is shown at minimum size with the colour cleared.
		if (requestCode == R.string.menuNewWidget && resultCode == Activity.RESULT_OK) {
			int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(widgetId);
			if (info != null) {
				if (info.configure != null) {
					Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE);
					intent.setComponent(info.configure);
					intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
					pendingWidgetId = widgetId;
					startActivityForResult(intent, R.string.configureWidget);

				} else {
					deleteWidgetId();
					width = LayoutParams.WRAP_CONTENT;
					height = LayoutParams.WRAP_CONTENT;
					color = 0;
					createdInThis = true;
					createWidget(info, widgetId);
				}
			}

		} else if (requestCode == R.string.configureWidget && resultCode == Activity.RESULT_OK) {
			// Same as the unconfigured path above, except that the chosen colour is kept.
			int widgetId = data.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
			AppWidgetProviderInfo info = SsLauncher.getWidgetManager().getAppWidgetInfo(widgetId);
			if (info != null) {
				deleteWidgetId();
				width = LayoutParams.WRAP_CONTENT;
				height = LayoutParams.WRAP_CONTENT;
				createdInThis = true;
				createWidget(info, widgetId);
			}

		} else if ((requestCode == R.string.menuNewWidget || requestCode == R.string.configureWidget) && pendingWidgetId > 0) {
			// Any other outcome for these two request codes, such as a cancel, frees the pending
			// id.
			SsLauncher.getWidgetHost().deleteAppWidgetId(pendingWidgetId);
			pendingWidgetId = 0;
		}
	}

	private void deleteWidgetId() {
		// Only ids allocated here are deleted; an id passed in by the caller is left alone.
		if (createdInThis && widgetId > 0) {
			SsLauncher.getWidgetHost().deleteAppWidgetId(widgetId);
			widgetId = 0;
			createdInThis = false;
		}
	}

	private void createWidget(AppWidgetProviderInfo info, int widgetId) {
		// Removes both the previous widget and the resizer frame.
		layoutWidget.removeAllViews();
		final AppWidgetHostView hv;
		try {
			hv = SsLauncher.getWidgetHost().createView(this, widgetId, info);

		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
			return;
		}

		hv.setBackgroundColor(color);
		this.widgetId = widgetId;
		minWidth = CoverView.getMinWidgetWidth(info);
		minHeight = CoverView.getMinWidgetHeight(info);
		// For example, width WRAP_CONTENT with minWidth 180 gives 180, while a width of 300 stays
		// 300.
		LayoutParams params = new LayoutParams(Math.max(width, minWidth), Math.max(height, minHeight));
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		layoutWidget.addView(hv, params);

		// Posted so the host view has been laid out before attachResizer reads its size.
		layoutWidget.post(new Runnable() {

			@Override
			public void run() {
				attachResizer();
			}
		});
	}

	private void attachResizer() {
		View hv = layoutWidget.getChildAt(0);
		if (hv != null) {
			// The measured size becomes the committed widget size that is later returned to the
			// caller.
			this.width = hv.getWidth();
			this.height = hv.getHeight();
			// Sizes are never negative, so the product is positive only when both are nonzero; if
			// the widget is not laid out yet, no frame is added.
			if (width * height > 0) {
				// For example, a 200x100 widget gets a 240x140 frame.
				LayoutParams params = new LayoutParams(width + RESIZER_MARGIN * 2, height + RESIZER_MARGIN * 2);
				params.addRule(RelativeLayout.CENTER_IN_PARENT);
				params.bottomMargin = params.rightMargin = params.topMargin = params.leftMargin = -RESIZER_MARGIN;

				onTouchDownResizer();
				// The resizer may still be attached from an earlier widget, and a view can have
				// only one parent.
				if (resizer.getParent() != null)
					((ViewGroup) resizer.getParent()).removeView(resizer);
				layoutWidget.addView(resizer, params);

				// A single animation is shared by all four handles. It fades them out over two
				// seconds, and they then switch to a transparent image.
				AlphaAnimation ani = new AlphaAnimation(1, 0);
				ani.setDuration(2000);
				ani.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						onTouchUpResizer();
					}
				});
				resizer.findViewById(R.id.pickerT).startAnimation(ani);
				resizer.findViewById(R.id.pickerB).startAnimation(ani);
				resizer.findViewById(R.id.pickerL).startAnimation(ani);
				resizer.findViewById(R.id.pickerR).startAnimation(ani);
			}
		}
	}

	/**
	 * Stops any running fade and shows the handle images; called on touch down and when the frame
	 * is attached.
	 */
	private void onTouchDownResizer() {
		resizer.findViewById(R.id.pickerT).clearAnimation();
		resizer.findViewById(R.id.pickerB).clearAnimation();
		resizer.findViewById(R.id.pickerL).clearAnimation();
		resizer.findViewById(R.id.pickerR).clearAnimation();

		((ImageView) resizer.findViewById(R.id.pickerT)).setImageResource(R.drawable.l_ci_camera_crop_height);
		((ImageView) resizer.findViewById(R.id.pickerB)).setImageResource(R.drawable.l_ci_camera_crop_height);
		((ImageView) resizer.findViewById(R.id.pickerL)).setImageResource(R.drawable.l_ci_camera_crop_width);
		((ImageView) resizer.findViewById(R.id.pickerR)).setImageResource(R.drawable.l_ci_camera_crop_width);
	}

	/**
	 * Hides the handles by swapping in a transparent drawable; they still receive touches.
	 */
	private void onTouchUpResizer() {
		((ImageView) resizer.findViewById(R.id.pickerT)).setImageResource(R.drawable.transparent);
		((ImageView) resizer.findViewById(R.id.pickerB)).setImageResource(R.drawable.transparent);
		((ImageView) resizer.findViewById(R.id.pickerL)).setImageResource(R.drawable.transparent);
		((ImageView) resizer.findViewById(R.id.pickerR)).setImageResource(R.drawable.transparent);
	}

	@Override
	public boolean onTouch(View v, MotionEvent ev) {
		// Raw screen coordinates are used so the drag delta does not change as the handle moves
		// with the resizing frame.
		int rawX = (int) ev.getRawX();
		int rawY = (int) ev.getRawY();
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				onTouchDownResizer();
				downRawX = rawX;
				downRawY = rawY;
				break;

			case MotionEvent.ACTION_MOVE:
				// While dragging, only the frame changes size; the widget keeps its committed size
				// until ACTION_UP.
				updateResizer(v, rawX, rawY);
				break;

			case MotionEvent.ACTION_CANCEL:
				// On cancel, the frame returns to the committed widget size plus its margins.
				LayoutParams params = (LayoutParams) resizer.getLayoutParams();
				params.width = this.width + RESIZER_MARGIN * 2;
				params.height = this.height + RESIZER_MARGIN * 2;
				layoutWidget.updateViewLayout(resizer, params);
				break;

			case MotionEvent.ACTION_UP:
				onTouchUpResizer();
				// The final position is applied to the frame first, and the widget then takes the
				// frame's size minus both margins.
				updateResizer(v, rawX, rawY);

				View hv = layoutWidget.getChildAt(0);
				params = (LayoutParams) hv.getLayoutParams();
				// These values also become the width and height sent back in onBackPressed.
				params.width = this.width = resizer.getWidth() - RESIZER_MARGIN * 2;
				params.height = this.height = resizer.getHeight() - RESIZER_MARGIN * 2;
				layoutWidget.updateViewLayout(hv, params);
				break;
		}
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	private void updateResizer(View v, int rawX, int rawY) {
		// Starts from the committed size, not the current frame size, because the delta is
		// measured from the down point.
		int w = width + RESIZER_MARGIN * 2;
		int h = height + RESIZER_MARGIN * 2;
		switch (v.getId()) {
			case R.id.pickerT:
				// Deltas are doubled because the centred frame grows on both sides; for example,
				// dragging the top handle up 15 px adds 30 to h.
				h -= (rawY - downRawY) * 2;
				break;

			case R.id.pickerL:
				w -= (rawX - downRawX) * 2;
				break;

			case R.id.pickerB:
				h += (rawY - downRawY) * 2;
				break;

			case R.id.pickerR:
				w += (rawX - downRawX) * 2;
				break;
		}
		// Clamps to the widget minimum. Touching the frame body matches no handle, so the frame
		// just snaps back to the committed size.
		w = Math.max(minWidth + RESIZER_MARGIN * 2, w);
		h = Math.max(minHeight + RESIZER_MARGIN * 2, h);
		LayoutParams params = (LayoutParams) resizer.getLayoutParams();
		params.width = w;
		params.height = h;
		layoutWidget.updateViewLayout(resizer, params);
	}

	@Override
	public void onBackPressed() {
		// Returns the current fields with RESULT_OK, even when widgetId is still 0.
		Intent intent = new Intent();
		intent.putExtra("widgetId", widgetId);
		intent.putExtra("width", width);
		intent.putExtra("height", height);
		intent.putExtra("popupTo", popupTo);
		intent.putExtra("color", color);
		intent.putExtra("widgetIdCreated", createdInThis);
		setResult(Activity.RESULT_OK, intent);
		super.onBackPressed();
	}

}
