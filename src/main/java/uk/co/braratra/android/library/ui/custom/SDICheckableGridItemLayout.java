/*
 * A checkable relative layout that, while checked, draws its background again after its children,
 * painting that drawable over the content to mark the item.
 */
package uk.co.braratra.android.library.ui.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import nz.co.meldavia.android.widget.JSACheckableLayout;

public class SDICheckableGridItemLayout extends JSACheckableLayout.RelativeLayout
{
    public SDICheckableGridItemLayout(Context context)
    {
        super(context);
    }

    public SDICheckableGridItemLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public SDICheckableGridItemLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas)
    {
        super.dispatchDraw(canvas);

        // Items that are unchecked or have no background draw normally.
        if (isChecked() == true && getBackground() != null)
            getBackground().draw(canvas);
    }
}
