/*
 * Kinds of link actions, parsed case-insensitively from strings such as "internalXref" or
 * "showImage"; any other string maps to UNKNOWN.
 */
package com.obrilin.android.managers;

public enum ActionHandler {
    INTERNAL_XREF,
    EXTERNAL_XREF,
    HYPERLINK,
    SHOW_IMAGE,
    UNKNOWN;

    /**
     * A null action throws NullPointerException.
     */
    public static ActionHandler fromString(String action) {
        if (action.equalsIgnoreCase("internalXref")) {
            return INTERNAL_XREF;
        } else if (action.equalsIgnoreCase("externalXref")) {
            return EXTERNAL_XREF;
        } else if (action.equalsIgnoreCase("hyperlink")) {
            return HYPERLINK;
        } else if (action.equalsIgnoreCase("showImage")) {
            return SHOW_IMAGE;
        } else {
            return UNKNOWN;
        }
    }
}
