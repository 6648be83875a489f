/*
 * Turns every touch on the scroller bar into a scroll position. The scroller computes a progress
 * from the event, scrolls the list to it, and moves the handle to match. The indicator fades in on
 * ACTION_DOWN and out on ACTION_UP or ACTION_CANCEL; move events leave its alpha unchanged.
 */
package uk.co.braratra.android.library.ui.widget;

import android.view.MotionEvent;
import android.view.View;

import xyz.danoz.recyclerviewfastscroller.AbsRecyclerViewFastScroller;
import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

/**
 * Touch listener of a fast scroller: dragging the bar scrolls the list to the touched position
 * and moves the handle there; the section indicator shows while the finger is down.
 * (The library's own listener is package private.)
 */
public class FastScrollerTouchListener implements View.OnTouchListener {

    private final AbsRecyclerViewFastScroller mFastScroller;

    public FastScrollerTouchListener(AbsRecyclerViewFastScroller fastScroller) {
        mFastScroller = fastScroller;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        showOrHideIndicator(mFastScroller.getSectionIndicator(), event);

        final float scrollProgress = mFastScroller.getScrollProgress(event);
        mFastScroller.scrollTo(scrollProgress, true);
        mFastScroller.moveHandleToPosition(scrollProgress);
        // Always consumes the event, because a listener that declined ACTION_DOWN would receive no
        // further move or up events from that gesture.
        return true;
    }

    private void showOrHideIndicator(SectionIndicator sectionIndicator, MotionEvent event) {
        // Scrollers without a section indicator still scroll.
        if (sectionIndicator == null) {
            return;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                sectionIndicator.animateAlpha(1f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                sectionIndicator.animateAlpha(0f);
                break;
        }
    }
}
