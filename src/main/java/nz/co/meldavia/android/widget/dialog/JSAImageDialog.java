/*
 * An AlertDialog whose body is an image inflated from a layout. The image resource can be set
 * before or after the dialog is created: before onCreate the id is only stored, and afterwards it
 * is applied straight to the ImageView. onCreate inflates the layout, applies any stored id and
 * sets the view, then calls super, where the configurator installs the buttons.
 */
package nz.co.meldavia.android.widget.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import nz.co.meldavia.android.widget.R;

public class JSAImageDialog extends JSADialog {

    /**
     * Null until onCreate inflates the layout.
     */
    protected ImageView mImageView;
    /**
     * 0 means no image has been chosen, so onCreate leaves the ImageView as the layout defines it.
     */
    protected int mImageResourceId;

    protected JSAImageDialog(final Context context) {
        super(context);
    }

    protected JSAImageDialog(final Context context, final int theme) {
        super(context, theme);
    }

    protected JSAImageDialog(final Context context, final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected JSAImageDialog(final Context context, final DialogConfigurator dialogConfigurator) {
        // Always cancelable and without a cancel listener; the configurator is used at onCreate
        // time.
        super(context, true, null, dialogConfigurator);
    }

    public static JSAImageDialog create(final Context context, final String title) {
        final JSAImageDialog dialog = new JSAImageDialog(context);
        dialog.setTitle(title);
        return dialog;
    }

    public static JSAImageDialog create(final Context context, final String title, final int imageResourceId) {
        final JSAImageDialog dialog = new JSAImageDialog(context);
        dialog.setTitle(title);
        dialog.setImageResourceId(imageResourceId);
        return dialog;
    }

    public static JSAImageDialog create(final Context context, final String title, final int imageResourceId,
                                        final DialogConfigurator dialogConfigurator) {
        final JSAImageDialog dialog = new JSAImageDialog(context, dialogConfigurator);
        dialog.setTitle(title);
        dialog.setImageResourceId(imageResourceId);
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        final View view = LayoutInflater.from(getContext()).inflate(R.layout.jsa__image_dialog, null);
        this.mImageView = (ImageView) view.findViewById(R.id.imageview);
        if (this.mImageResourceId != 0) {
            this.mImageView.setImageResource(this.mImageResourceId);
        }
        // setView runs before super.onCreate so that AlertDialog lays out this content along with
        // the buttons.
        this.setView(view);
        super.onCreate(savedInstanceState);
    }

    public JSAImageDialog setImageResourceId(final int imageResourceId) {
        // An unchanged id returns early; for example, setImageResourceId(0) on a fresh dialog does
        // nothing.
        if (imageResourceId == this.mImageResourceId) {
            return this;
        }
        this.mImageResourceId = imageResourceId;
        if (this.mImageView != null) {
            this.mImageView.setImageResource(imageResourceId);
        }
        return this;
    }
}
