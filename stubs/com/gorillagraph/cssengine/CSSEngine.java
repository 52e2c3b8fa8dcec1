/*
 * Stand-in for com.gorillagraph.cssengine.CSSEngine, the CSS engine the social SDK styles the
 * views of its XML scenes with (not served by any package registry). It reads a style sheet of
 * "#xml-id { property: value; }" rules and applies them to the views carrying that XML id (the
 * tag R.id.css_attribute). Properties: color, background-color, font-size (scaled pixels),
 * padding (density-independent pixels).
 */
package com.gorillagraph.cssengine;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.sdk.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class CSSEngine {

    /** XML id to the declarations (property to value) of its rules, in style-sheet order. */
    private final Map<String, Map<String, String>> mRules = new HashMap<String, Map<String, String>>();

    /**
     * Reads the whole style sheet and closes the stream.
     */
    public CSSEngine(InputStream css) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        try {
            while ((read = css.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            css.close();
        }

        String text = out.toString("UTF-8").replaceAll("(?s)/\\*.*?\\*/", "");
        for (String block : text.split("}")) {
            int open = block.indexOf('{');
            if (open < 0) {
                continue;
            }
            Map<String, String> declarations = new LinkedHashMap<String, String>();
            for (String declaration : block.substring(open + 1).split(";")) {
                int colon = declaration.indexOf(':');
                if (colon > 0) {
                    declarations.put(declaration.substring(0, colon).trim(), declaration.substring(colon + 1).trim());
                }
            }
            for (String selector : block.substring(0, open).split(",")) {
                selector = selector.trim();
                if (selector.startsWith("#")) {
                    Map<String, String> rule = mRules.get(selector.substring(1));
                    if (rule == null) {
                        rule = new LinkedHashMap<String, String>();
                        mRules.put(selector.substring(1), rule);
                    }
                    rule.putAll(declarations);
                }
            }
        }
    }

    public void applyToHierarchy(View view) {
        Object xmlId = view.getTag(R.id.css_attribute);
        Map<String, String> rule = xmlId == null ? null : mRules.get(xmlId);
        if (rule != null) {
            for (Map.Entry<String, String> declaration : rule.entrySet()) {
                apply(view, declaration.getKey(), declaration.getValue());
            }
        }

        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyToHierarchy(group.getChildAt(i));
            }
        }
    }

    private static void apply(View view, String property, String value) {
        if ("background-color".equals(property)) {
            view.setBackgroundColor(Color.parseColor(value));
        } else if ("padding".equals(property)) {
            int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, number(value),
                    view.getResources().getDisplayMetrics());
            view.setPadding(padding, padding, padding, padding);
        } else if ("color".equals(property) && view instanceof TextView) {
            ((TextView) view).setTextColor(Color.parseColor(value));
        } else if ("font-size".equals(property) && view instanceof TextView) {
            ((TextView) view).setTextSize(TypedValue.COMPLEX_UNIT_SP, number(value));
        }
    }

    /**
     * The number of a length such as "12px" or "12".
     */
    private static float number(String value) {
        return Float.parseFloat(value.replaceAll("[a-z]+$", ""));
    }
}
