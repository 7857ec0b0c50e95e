/*
 * A preference that stores a color as an int and edits it with a ColorPickerDialog. The XML
 * defaultValue attribute, parsed by Color.parseColor, gives the starting color when nothing has
 * been persisted yet, and black is used if no such attribute is given.
 */
package com.ss.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ColorPreference extends DialogPreference {
    public ColorPreference(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        retrieveDefaultValue(attr);
    }
    
    public ColorPreference(Context context, AttributeSet attr) {
        super(context, attr);
        retrieveDefaultValue(attr);
    }
    
    private ColorPickerDialog dlg;
    private int defaultColor = Color.BLACK;
    
    /**
     * Scans the raw attributes by name, so the value is the string as written in XML, e.g.
     * "#FF0000". Color.parseColor throws IllegalArgumentException on a string it does not
     * recognize.
     */
    private void retrieveDefaultValue(AttributeSet attr) {
        for (int i = 0; i < attr.getAttributeCount(); i++) {
            if (attr.getAttributeName(i).equals("defaultValue"))
                defaultColor = Color.parseColor(attr.getAttributeValue(i));
        }
    }
    
    @Override
    protected void showDialog(Bundle state) {
        dlg = new ColorPickerDialog(getContext(), new ColorPickerDialog.OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                persistInt(color);
            }
        }, getPersistedInt(defaultColor));
        dlg.show();
    }
}
