package com.dortatec.httpdns;

import android.net.Uri;
import android.text.TextUtils;

/** Tells the remote HTTPS business pages of the unified shell from its local start page. */
final class UnifiedWebState {
    private UnifiedWebState() {}

    static boolean isAllowedUrl(String url) {
        if (url == null) return false;
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && !TextUtils.isEmpty(uri.getHost())
                && !"localhost".equalsIgnoreCase(uri.getHost());
    }
}
