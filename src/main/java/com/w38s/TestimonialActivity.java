package com.w38s;

/**
 * Testimonials (/testimonial). Opened by AppSession; a plain screen.
 */
public class TestimonialActivity extends BaseActivity {
}
