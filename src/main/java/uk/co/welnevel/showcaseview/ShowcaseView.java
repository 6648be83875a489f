/*
 * A FrameLayout that fills its whole canvas red after normal drawing and can detach itself from
 * its parent.
 */
package uk.co.welnevel.showcaseview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class ShowcaseView extends FrameLayout {

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        canvas.drawColor(Color.RED);

    }

    /**
     * Requires a parent ViewGroup; with no parent, the call on the null result throws.
     */
    public void removeFromParent() {
        ((ViewGroup) getParent()).removeView(this);
    }

    protected ShowcaseView(Context context) {
        super(context);
    }
}
