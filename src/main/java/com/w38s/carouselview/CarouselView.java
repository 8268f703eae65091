/*
 * Builds a swipeable page row from the values given to the setters, but only when show() runs, so
 * the setters must come first. show() discards any earlier pager and creates a ViewPager2 whose
 * adapter inflates the resource layout for each page and lets the listener bind it. It can also
 * add a scaling page transformer and a worm dot indicator. When autoplay is on, the nextPage
 * runnable is posted on this view and reposts itself until show() or detaching from the window
 * removes it.
 */
package com.w38s.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.tbuonomo.viewpagerdotsindicator.WormDotsIndicator;
import com.w38s.carouselview.enums.CarouselOffset;
import com.w38s.carouselview.enums.IndicatorAnimationType;

/**
 * A swipeable row of setSize pages, each inflated from setResource and handed to the listener to
 * bind. Set it up with the setters, then call show().
 */
public class CarouselView extends FrameLayout {

    public interface CarouselViewListener {
        void onBindView(View view, int position);
    }

    /**
     * In milliseconds, as postDelayed expects.
     */
    private static final long AUTO_PLAY_DELAY = 3500;

    private int size;
    private int resource;
    private boolean autoPlay;
    private boolean scaleOnScroll;
    private IndicatorAnimationType indicatorAnimationType;
    private CarouselOffset carouselOffset = CarouselOffset.CENTER;
    private CarouselViewListener listener;
    private ViewPager2 viewPager;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            // The size check avoids a modulo by zero.
            if (viewPager == null || size == 0) return;
            // Wraps around: with size 3 and current page 2, (2 + 1) % 3 moves to page 0.
            viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % size);
            // Reposting itself keeps the loop going; nothing stops it except removeCallbacks.
            postDelayed(this, AUTO_PLAY_DELAY);
        }
    };

    public CarouselView(Context context) {
        super(context);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setResource(int resource) {
        this.resource = resource;
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    /** Neighbouring pages shrink while they are swiped away from the current position. */
    public void setScaleOnScroll(boolean scaleOnScroll) {
        this.scaleOnScroll = scaleOnScroll;
    }

    /** With a type set, a dot indicator is shown under the pages. */
    public void setIndicatorAnimationType(IndicatorAnimationType indicatorAnimationType) {
        this.indicatorAnimationType = indicatorAnimationType;
    }

    public void setCarouselOffset(CarouselOffset carouselOffset) {
        this.carouselOffset = carouselOffset;
    }

    public void setCarouselViewListener(CarouselViewListener listener) {
        this.listener = listener;
    }

    /** Builds the pages (replacing any shown before) from the values set so far. */
    public void show() {
        removeAllViews();
        // Cancels the running loop so that calling show() twice doesn't post two loops that
        // advance the pages twice as fast.
        removeCallbacks(nextPage);
        viewPager = new ViewPager2(getContext());
        viewPager.setAdapter(new PageAdapter());
        if (scaleOnScroll) {
            viewPager.setPageTransformer((page, position) -> {
                // position is the page's offset from the current page. At 0 the scale is 1, at
                // ±0.5 it is 0.925, and from ±1 outward it stays at 0.85.
                float scale = 1 - 0.15f * Math.min(1f, Math.abs(position));
                // CENTER scales around the page's horizontal middle; any other offset scales
                // around its left edge.
                page.setPivotX(carouselOffset == CarouselOffset.CENTER ? page.getWidth() / 2f : 0f);
                page.setScaleX(scale);
                page.setScaleY(scale);
            });
        }
        addView(viewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // A single page gets neither an indicator nor autoplay (checked below).
        if (indicatorAnimationType == IndicatorAnimationType.THIN_WORM && size > 1) {
            WormDotsIndicator indicator = new WormDotsIndicator(getContext());
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            // An 8dp margin converted to pixels, for example 16px at density 2.
            params.bottomMargin = (int) (8 * getResources().getDisplayMetrics().density);
            addView(indicator, params);
            indicator.setViewPager2(viewPager);
        }
        if (autoPlay && size > 1) postDelayed(nextPage, AUTO_PLAY_DELAY);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(nextPage);
        super.onDetachedFromWindow();
    }

    private class PageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the view to the parent itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(resource, parent, false);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Without a listener, pages show the inflated layout unbound.
            if (listener != null) listener.onBindView(holder.itemView, position);
        }

        @Override
        public int getItemCount() {
            return size;
        }
    }
}
