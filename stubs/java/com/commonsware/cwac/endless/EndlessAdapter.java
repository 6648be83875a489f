/*
 * Stand-in for com.commonsware.cwac.endless.EndlessAdapter (CommonsWare cwac-endless), which no registry serves
 * here. Its only user, SDIGalleryUtil.EndlessGalleryAdapter, is an abstract subclass that adds no members and
 * calls none, so this is the adapter base type alone.
 */
package com.commonsware.cwac.endless;

import android.widget.BaseAdapter;

/**
 * Unlike cwac-endless, this wraps no other adapter and loads nothing.
 */
public abstract class EndlessAdapter extends BaseAdapter {
}
