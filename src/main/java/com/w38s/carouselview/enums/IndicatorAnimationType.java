package com.w38s.carouselview.enums;

/**
 * How the carousel's page indicator moves between pages.
 */
public enum IndicatorAnimationType {
    /** A thin worm that stretches from the current dot to the next. */
    THIN_WORM
}
