package com.telvator.bfglib.bfgutils;

import com.telvator.bfglib.bfgConsts;

/**
 * URL tests used before the library opens a link.
 */
public class bfgUrlUtils {
    /**
     * A link is a referral link when its host is one of the attribution trackers, or when its
     * bfg_nav_tag asks for a redirect. Both may be null.
     */
    public static boolean isReferralUrl(String host, String bfgNavTag) {
        // The nav tag is tested first, with equals on the constant, so a null tag just fails this
        // test.
        if (bfgConsts.BFG_REDIRECT_URL.equals(bfgNavTag)) {
            return true;
        }
        // This is a suffix match, so subdomains of the tracker hosts count too.
        return host != null && (host.endsWith(bfgConsts.BFG_HAS_OFFERS_LINK)
                || host.endsWith(bfgConsts.BFG_MEASUREMENT_API_LINK)
                || host.endsWith(bfgConsts.BFG_TUNE_LINK));
    }
}
