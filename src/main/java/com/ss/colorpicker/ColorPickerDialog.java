/*
 * Keeps one color as an HSV triple plus a separate alpha, and every control reads and writes that
 * shared state. The hue bar, the saturation/value field and the opacity bar draw themselves from
 * it and change it on touch, and the hex field changes it when its text parses. Each change ends
 * in onColorChanged, which repaints the three views and the sample and, unless the change came
 * from the text, rewrites the text. The listener gets getColor only when OK is pressed, and both
 * buttons close the dialog.
 */
package com.ss.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Shader;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Color picker: a hue bar, a saturation/value field and an opacity bar, plus the color as an ARGB
 * hex text. The listener hears the color when OK is pressed.
 */
public class ColorPickerDialog extends Dialog implements View.OnClickListener {
    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    private OnColorChangedListener listener;
    /**
     * hsv[0] is hue in 0..360, and hsv[1] saturation and hsv[2] value are in 0..1; alpha is 0..255
     * and kept apart because colorToHSV ignores the alpha byte.
     */
    private float[] hsv = new float[3];
    private int alpha;

    private View hueBar, colorField, opacityBar, textARGB;
    private EditText editARGB;
    /** Set while the hex text is rewritten from the bars, so the text watcher ignores it. */
    private boolean settingText;

    private float cursorRadius;
    private Paint cursorPaint;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int color) {
        super(context, R.style.Lib_ColorPicker_ColorPickerDlg);
        this.listener = listener;
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);

        setContentView(R.layout.l_cp_color_picker_dlg);

        cursorRadius = context.getResources().getDimension(R.dimen.l_cp_r);
        cursorPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        cursorPaint.setStyle(Paint.Style.STROKE);
        // The ring is a third of the radius thick; drawCursor draws a second ring just inside it.
        cursorPaint.setStrokeWidth(cursorRadius / 3);

        hueBar = new HueBar(context);
        colorField = new ColorField(context);
        opacityBar = new OpacityBar(context);
        addTo(R.id.frameHueBar, hueBar);
        addTo(R.id.frameColorField, colorField);
        addTo(R.id.frameOpacityBar, opacityBar);

        textARGB = findViewById(R.id.textARGB);
        editARGB = (EditText) findViewById(R.id.editARGB);
        editARGB.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Without this check the text written by onColorChanged(true) would be parsed back
                // and converted to HSV again.
                if (!settingText)
                    onHexChanged(s.toString());
            }
        });

        findViewById(R.id.btnOk).setOnClickListener(this);
        findViewById(R.id.btnCancel).setOnClickListener(this);

        // Fills the hex text and the sample for the starting color.
        onColorChanged(true);
    }

    private void addTo(int frameId, View v) {
        ((FrameLayout) findViewById(frameId)).addView(v, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public int getColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    @Override
    public void onClick(View v) {
        // Cancel, and OK without a listener, only close the dialog.
        if (v.getId() == R.id.btnOk && listener != null)
            listener.colorChanged(getColor());
        dismiss();
    }

    /**
     * Accepts 8 hex digits (AARRGGBB) or 6 (RRGGBB, opaque); any other text is left alone.
     */
    private void onHexChanged(String s) {
        s = s.trim();
        if (s.startsWith("#"))
            s = s.substring(1);
        // Checked before parsing, so partial input such as five digits while typing is ignored
        // without touching the color.
        if (s.length() != 6 && s.length() != 8)
            return;
        int color;
        try {
            // Parsed as a long because eight digits can exceed the int range; the cast keeps the
            // low 32 bits, so "80FF0000" becomes the int 0x80FF0000 with alpha 0x80.
            color = (int) Long.parseLong(s, 16);
        } catch (NumberFormatException e) {
            return;
        }
        // Six digits leave the top byte zero, so alpha is forced opaque: "FF0000" gives 0x00FF0000
        // and alpha 255.
        alpha = s.length() == 6 ? 0xff : Color.alpha(color);
        Color.colorToHSV(color, hsv);
        // False keeps the text the user is typing from being reformatted under them.
        onColorChanged(false);
    }

    private void onColorChanged(boolean updateText) {
        int color = getColor();
        hueBar.invalidate();
        colorField.invalidate();
        opacityBar.invalidate();

        // The sample shows the color over the check pattern, so its opacity can be seen.
        Drawable check = getContext().getResources().getDrawable(R.drawable.l_cp_check_repeat);
        // LayerDrawable paints the check pattern first and the color over it.
        textARGB.setBackgroundDrawable(new LayerDrawable(new Drawable[] { check, new ColorDrawable(color) }));

        if (updateText) {
            settingText = true;
            // %08X prints the int as eight zero-padded unsigned hex digits, AARRGGBB: opaque red
            // is "FFFF0000" and transparent green "0000FF00".
            editARGB.setText(String.format("%08X", color));
            settingText = false;
        }
    }

    private static float clamp(float v) {
        // Pins touches that drag past a view's edge to the ends of the 0..1 range.
        return Math.max(0, Math.min(1, v));
    }

    private void drawCursor(Canvas canvas, float x, float y) {
        cursorPaint.setColor(Color.BLACK);
        canvas.drawCircle(x, y, cursorRadius, cursorPaint);
        cursorPaint.setColor(Color.WHITE);
        // A black ring with a white ring inside it, so the cursor shows on light and dark colors
        // alike.
        canvas.drawCircle(x, y, cursorRadius - cursorPaint.getStrokeWidth(), cursorPaint);
    }

    /**
     * Hue from 0 at the top to 360 at the bottom.
     */
    private class HueBar extends View {
        private Paint paint = new Paint();

        HueBar(Context context) {
            super(context);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            // Seven stops at hue 0, 60, ..., 360, spread evenly because the positions are null;
            // the last stop is red again.
            int[] colors = new int[7];
            for (int i = 0; i < colors.length; i++)
                colors[i] = Color.HSVToColor(new float[] { i * 60, 1, 1 });
            // The gradient depends only on the height, so it is rebuilt on resize and not on each
            // draw.
            paint.setShader(new LinearGradient(0, 0, 0, h, colors, null, Shader.TileMode.CLAMP));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            // The cursor sits at hue/360 of the height: hue 180 on a 300 px bar draws it at y 150.
            drawCursor(canvas, getWidth() / 2f, hsv[0] / 360f * getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // 360 at the very bottom is red again, as 0 is.
            hsv[0] = clamp(event.getY() / getHeight()) * 360f;
            onColorChanged(true);
            // Returning true claims the gesture, so move events keep coming while the finger
            // drags.
            return true;
        }
    }

    /**
     * Saturation grows to the right and value to the top, for the current hue.
     */
    private class ColorField extends View {
        private Paint paint = new Paint();

        ColorField(Context context) {
            super(context);
            // ComposeShader of two gradients is drawn in software.
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // The current hue at full saturation and value, the color of the field's top right
            // corner.
            int hue = Color.HSVToColor(new float[] { hsv[0], 1, 1 });
            Shader value = new LinearGradient(0, 0, 0, h, Color.WHITE, Color.BLACK, Shader.TileMode.CLAMP);
            Shader saturation = new LinearGradient(0, 0, w, 0, Color.WHITE, hue, Shader.TileMode.CLAMP);
            // MULTIPLY combines the white-to-black vertical gradient with the white-to-hue
            // horizontal one: the top left is white, the top right the pure hue and the bottom row
            // black.
            paint.setShader(new ComposeShader(value, saturation, PorterDuff.Mode.MULTIPLY));
            canvas.drawRect(0, 0, w, h, paint);
            // Cursor x is saturation times width and y is (1 - value) times height, the inverse of
            // onTouchEvent below.
            drawCursor(canvas, hsv[1] * w, (1 - hsv[2]) * h);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            hsv[1] = clamp(event.getX() / getWidth());
            hsv[2] = 1 - clamp(event.getY() / getHeight());
            onColorChanged(true);
            return true;
        }
    }

    /**
     * Opaque at the top, transparent at the bottom; the frame behind it shows the check pattern.
     */
    private class OpacityBar extends View {
        private Paint paint = new Paint();

        OpacityBar(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int opaque = Color.HSVToColor(hsv);
            // HSVToColor without an alpha gives the opaque color; masking off the top byte gives
            // the same RGB fully transparent for the bottom end.
            paint.setShader(new LinearGradient(0, 0, 0, getHeight(), opaque, opaque & 0x00ffffff,
                Shader.TileMode.CLAMP));
            canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            drawCursor(canvas, getWidth() / 2f, (1 - alpha / 255f) * getHeight());
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // A touch a quarter of the way down gives round(0.75 * 255) = 191.
            alpha = Math.round((1 - clamp(event.getY() / getHeight())) * 255);
            onColorChanged(true);
            return true;
        }
    }
}
