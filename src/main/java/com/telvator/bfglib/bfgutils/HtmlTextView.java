package com.telvator.bfglib.bfgutils;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

/**
 * Makes the links of a TextView's HTML text clickable, with a callback that may take a tap first.
 */
public class HtmlTextView {
    public interface Callback {
        /**
         * Returns true when the tap was handled; false lets the link open as usual.
         */
        boolean onClick(View view, String url);
    }

    /**
     * Sets the HTML text, then prepares the view as below.
     */
    public static void prepareTextView(TextView textView, Callback callback, CharSequence htmlText) {
        textView.setText(Html.fromHtml(htmlText.toString()));
        prepareTextView(textView, callback);
    }

    public static void prepareTextView(TextView textView, final Callback callback) {
        CharSequence text = textView.getText();
        // Text that already has URLSpans is used as is, so the three-argument call does not parse
        // the HTML twice; anything else is parsed from its plain string.
        if (!(text instanceof Spanned) || ((Spanned) text).getSpans(0, text.length(), URLSpan.class).length == 0) {
            text = Html.fromHtml(text.toString());
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        for (final URLSpan span : builder.getSpans(0, builder.length(), URLSpan.class)) {
            int start = builder.getSpanStart(span);
            int end = builder.getSpanEnd(span);
            int flags = builder.getSpanFlags(span);
            // The URLSpan is removed so a tap fires only the replacement, which still opens the
            // link through span.onClick.
            builder.removeSpan(span);
            builder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (callback == null || !callback.onClick(view, span.getURL())) {
                        span.onClick(view);
                    }
                }
            }, start, end, flags);
        }
        textView.setText(builder);
        // Without LinkMovementMethod the view does not pass taps to its ClickableSpans.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
