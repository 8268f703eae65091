package com.w38s.carouselview.enums;

/**
 * Where the current page sits, and so the point its neighbours scale around.
 */
public enum CarouselOffset {
    CENTER
}
