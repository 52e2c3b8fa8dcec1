package co.midalor.xmlscene.attr.impl;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;

/**
 * The text color of a text view: a color name such as "white", or "#RRGGBB" / "#AARRGGBB".
 */
public class PTextColorAttribute implements IXMLSceneAttribute {

    private int mColor;

    @Override
    public String getName() {
        return "text-color";
    }

    @Override
    public void setupValue(String value) {
        // Color.parseColor throws IllegalArgumentException for an unknown name or malformed hex;
        // trim lets values with surrounding spaces parse.
        mColor = Color.parseColor(value.trim());
    }

    @Override
    public void apply(View view) {
        // Views that are not text views are left unchanged.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(mColor);
        }
    }
}
