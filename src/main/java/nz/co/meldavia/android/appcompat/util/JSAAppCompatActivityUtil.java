package nz.co.meldavia.android.appcompat.util;

import nz.co.meldavia.android.util.JSAActivityUtil;

/**
 * Simply a rename for JSAActivityUtil
 *
 */
@Deprecated
public class JSAAppCompatActivityUtil extends JSAActivityUtil {}
