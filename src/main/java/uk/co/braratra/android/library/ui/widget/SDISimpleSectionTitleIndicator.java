/*
 * Sets the fast-scroller indicator title to the first character of the section string it receives.
 */
package uk.co.braratra.android.library.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

/**
 * Shows the first character of the current section as the indicator title
 */
public class SDISimpleSectionTitleIndicator extends SectionTitleIndicator<String> {

    public SDISimpleSectionTitleIndicator(Context context) {
        super(context);
    }

    public SDISimpleSectionTitleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDISimpleSectionTitleIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSection(String section) {
        // An empty section string throws StringIndexOutOfBoundsException, and a null one throws
        // NullPointerException.
        setTitleText(section.charAt(0) + "");
    }
}
