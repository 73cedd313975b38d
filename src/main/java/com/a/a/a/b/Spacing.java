package com.a.a.a.b;

/**
 * The padding box between a panel's border (Margin) and its bars: the same four insets, filled
 * with the background colour.
 */
class Spacing extends Margin {
}
