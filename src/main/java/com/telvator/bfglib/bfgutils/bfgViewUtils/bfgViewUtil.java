package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;

import com.telvator.bfglib.bfgutils.bfgLog;

/**
 * View helpers shared by the library's own dialogs.
 */
public class bfgViewUtil {
    private static final String TAG = bfgViewUtil.class.getSimpleName();
    private static final String MONTSERRAT_MEDIUM_FONT = "fonts/Montserrat-Medium.ttf";
    private static Typeface sMontserratMedium;

    /**
     * The bundled font, or the default bold face when the asset cannot be read.
     */
    public static synchronized Typeface getMontserratMediumTypeface(Context context) {
        // Cached only after a successful load. A failed load is not stored, so each later call
        // tries the asset again. synchronized makes concurrent first calls load it once.
        if (sMontserratMedium == null) {
            try {
                sMontserratMedium = Typeface.createFromAsset(context.getAssets(), MONTSERRAT_MEDIUM_FONT);
            } catch (RuntimeException e) {
                bfgLog.w(TAG, "Font " + MONTSERRAT_MEDIUM_FONT + " not available: " + e.getMessage());
                return Typeface.DEFAULT_BOLD;
            }
        }
        return sMontserratMedium;
    }

    /**
     * Turns the HTML into styled text and also makes the plain links that the mask names (a
     * Linkify mask) clickable, keeping the links the HTML already had.
     */
    public static Spanned linkifyHtml(String html, int linkifyMask) {
        Spanned fromHtml = Html.fromHtml(html);
        // The HTML's links are collected here, because Linkify.addLinks removes the URLSpans
        // already in the text.
        URLSpan[] htmlLinks = fromHtml.getSpans(0, fromHtml.length(), URLSpan.class);
        SpannableString spannable = new SpannableString(fromHtml);
        Linkify.addLinks(spannable, linkifyMask);
        // Puts the HTML links back at their old positions and flags, after Linkify has added the
        // plain links.
        for (URLSpan span : htmlLinks) {
            spannable.setSpan(span, fromHtml.getSpanStart(span), fromHtml.getSpanEnd(span), fromHtml.getSpanFlags(span));
        }
        return spannable;
    }
}
