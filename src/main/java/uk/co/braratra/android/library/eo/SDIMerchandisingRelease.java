package uk.co.braratra.android.library.eo;

/**
 * Generic Merchandising release, has accessors for generic release properties.
 * 
 * Basically this is a release which has a price.
 */
public class SDIMerchandisingRelease extends SDIShopRelease
{

}
