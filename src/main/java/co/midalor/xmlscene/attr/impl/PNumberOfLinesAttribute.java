/*
 * Reads the number-of-lines attribute as an integer and sets it as a text view's maximum line
 * count.
 */
package co.midalor.xmlscene.attr.impl;

import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;

/**
 * The most lines a text view shows; 0 means no limit.
 */
public class PNumberOfLinesAttribute implements IXMLSceneAttribute {

    private int mLines;

    @Override
    public String getName() {
        return "number-of-lines";
    }

    @Override
    public void setupValue(String value) {
        // Surrounding spaces are trimmed; text that is not an integer throws
        // NumberFormatException.
        mLines = Integer.parseInt(value.trim());
    }

    @Override
    public void apply(View view) {
        // Views that are not TextViews are left unchanged; for example "3" allows three lines,
        // while 0 becomes Integer.MAX_VALUE.
        if (view instanceof TextView) {
            ((TextView) view).setMaxLines(mLines == 0 ? Integer.MAX_VALUE : mLines);
        }
    }
}
