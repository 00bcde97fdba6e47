package com.teltevik.common;

import java.util.Locale;

public final class HostnameNormalizer {
    /** Cut at the first NUL, where mod loaders append markers; null when nothing is left. */
    public static String normalize(String host) {
        int end = host.indexOf('\0');
        String result = (end < 0 ? host : host.substring(0, end)).trim().toLowerCase(Locale.ROOT).replaceAll("\\.+$", "");
        return result.isEmpty() ? null : result;
    }
}
