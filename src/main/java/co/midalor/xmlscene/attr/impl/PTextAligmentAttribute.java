/*
 * Turns the text-alignment attribute into one of three Alignment constants and sets that
 * constant's horizontal gravity on a text view, always together with vertical centering.
 */
package co.midalor.xmlscene.attr.impl;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;

/**
 * The horizontal alignment of the text of a text view: "left", "center" or "right".
 */
public class PTextAligmentAttribute implements IXMLSceneAttribute {

    /**
     * Each constant pairs the text of the attribute with the Gravity flag that it sets.
     */
    public enum Alignment {
        Left("left", Gravity.LEFT),
        Center("center", Gravity.CENTER_HORIZONTAL),
        Right("right", Gravity.RIGHT);

        public final String alignmentStrName;
        private final int mGravity;

        Alignment(String alignmentStrName, int gravity) {
            this.alignmentStrName = alignmentStrName;
            mGravity = gravity;
        }
    }

    private Alignment mAlignment;

    @Override
    public String getName() {
        return "text-alignment";
    }

    @Override
    public void setupValue(String value) {
        for (Alignment alignment : Alignment.values()) {
            // Case and surrounding spaces are ignored, so " Center " selects Center; any other
            // value throws IllegalArgumentException.
            if (alignment.alignmentStrName.equalsIgnoreCase(value.trim())) {
                mAlignment = alignment;
                return;
            }
        }
        throw new IllegalArgumentException("Unknown text alignment: " + value);
    }

    @Override
    public void apply(View view) {
        // setGravity sets both axes, so CENTER_VERTICAL is ORed in; for example, Right gives RIGHT
        // | CENTER_VERTICAL. setupValue must have succeeded first, because mAlignment starts out
        // null.
        if (view instanceof TextView) {
            ((TextView) view).setGravity(mAlignment.mGravity | Gravity.CENTER_VERTICAL);
        }
    }
}
