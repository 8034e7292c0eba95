/*
 * Enumerates the three line-drawing styles: solid, dashed and dotted.
 */
package com.zalronix.model;

public enum LineStyle {
    SOLID,
    DASHED,
    DOTTED
}
