package nz.co.meldavia.android.widget;

import android.content.Context;
import android.graphics.Typeface;

/**
 * Implemented by an application that keeps the typefaces of its font assets, so that the font widgets do not
 * load a font file again for every view.
 */
public interface JSAFontCache {

    /**
     * @param font the asset path of the font file
     */
    Typeface getTypeFace(Context context, String font);
}
