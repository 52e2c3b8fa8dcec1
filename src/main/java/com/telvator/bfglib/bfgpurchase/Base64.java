package com.telvator.bfglib.bfgpurchase;

/**
 * Base64 text in the web-safe alphabet ('-' and '_' in place of '+' and '/'), on one line.
 */
public class Base64
{
    /**
     * @param source    the bytes to encode
     * @param doPadding whether to end the text with '=' padding
     * @return the web-safe Base64 text of the bytes, without line breaks
     */
    public static String encodeWebSafe(byte[] source, boolean doPadding)
    {
        // URL_SAFE swaps the alphabet; NO_WRAP drops the line breaks the default flags would
        // insert.
        int flags = android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP;
        if (!doPadding)
        {
            // Example: 1 byte encodes to 2 characters without padding, 4 with "==".
            flags |= android.util.Base64.NO_PADDING;
        }
        return android.util.Base64.encodeToString(source, flags);
    }
}
