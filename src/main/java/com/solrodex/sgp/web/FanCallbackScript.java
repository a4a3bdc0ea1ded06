/*
 * Builds a script string that calls SGP.fanCallback with the escaped id and token as single-quoted
 * literals, and adds a third 'show' argument only when hasFanpage is true.
 */
package com.solrodex.sgp.web;

public abstract class FanCallbackScript {
    public static String buildFanCallback(String id, String token, boolean hasFanpage) {
        return hasFanpage
                ? "SGP.fanCallback('" + escapeJs(id) + "','" + escapeJs(token) + "','show')"
                : "SGP.fanCallback('" + escapeJs(id) + "','" + escapeJs(token) + "')";
    }

    private static String escapeJs(String value) {
        if (value == null) {
            return String.valueOf((Object) null);
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\'' || c == '"' || c == '\\' || c == '<' || c == '>' || c == '&'
                    || c < 0x20 || c == 0x7f || c == '\u2028' || c == '\u2029') {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
