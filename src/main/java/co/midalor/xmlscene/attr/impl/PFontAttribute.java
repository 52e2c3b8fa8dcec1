package co.midalor.xmlscene.attr.impl;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;

/**
 * The font of a text view: "family size", e.g. "system 14.0". The family "system" is the default
 * typeface; the size is in scaled pixels.
 */
public class PFontAttribute implements IXMLSceneAttribute {

    private Typeface mTypeface;
    private float mSize;

    @Override
    public String getName() {
        return "font";
    }

    @Override
    public void setupValue(String value) {
        String trimmed = value.trim();
        // The size is after the last space, so a family may contain spaces: "sans serif 12" gives
        // family "sans serif" and size 12.
        int split = trimmed.lastIndexOf(' ');
        String family = trimmed.substring(0, split).trim();
        mSize = Float.parseFloat(trimmed.substring(split + 1));
        // Any family other than "system" goes to Typeface.create.
        mTypeface = "system".equals(family) ? Typeface.DEFAULT : Typeface.create(family, Typeface.NORMAL);
    }

    @Override
    public void apply(View view) {
        // Views other than TextView are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(mTypeface);
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, mSize);
        }
    }
}
