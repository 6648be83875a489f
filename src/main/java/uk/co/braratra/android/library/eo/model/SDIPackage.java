/*
 * Describes a package of an item: its quality flag, description, id, type, formats and price. The
 * nested Util helpers work on lists of packages or on any SDIPackaged item. They choose one
 * package by price, id or lookup, gather formats, and build short and long format descriptions
 * from the SDIFormat.Type catalogue. The nested Type enum ties each package id to a quality flag,
 * an optional name and badge color resource, and the format types it groups. It maps ids or
 * formats back to a constant, with UNKNOWN as the fallback.
 */
package uk.co.braratra.android.library.eo.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import nz.co.meldavia.android.util.JSAArrayUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.eo.SDIFormat;

public interface SDIPackage {

    public boolean isHighQuality();

    public String getDescription();

    public long getSdiId();

    public Type getType();

    public List<SDIFormat> getFormats();

    public SDIPrice getPrice();

    public static final class Util {

        /**
         * The item must have at least one package, because an empty list makes the lowest-price
         * lookup return null before getPrice is called.
         */
        public static SDIPrice getPrice(final SDIPackaged item) {
            SDIPackage pkg = getLowestDisplayPricedPackage(item);
            return pkg.getPrice();
        }

        public static List<SDIFormat> getFormats(final SDIPackaged item) {
            final List<SDIFormat> formats = new ArrayList<>();
            // Formats are appended package by package in list order, and duplicates across
            // packages are kept.
            for (SDIPackage pkg : item.getPackages()) {
                formats.addAll(pkg.getFormats());
            }
            return formats;
        }

        public static List<SDIPackage> getHighQualityPackages(List<? extends SDIPackage> packages) {
            // Returns a new list holding the high-quality packages in their original order; the
            // input list is not changed.
            final List<SDIPackage> filtered = new ArrayList<>(packages.size());
            for (final SDIPackage pkg : packages) {
                if (pkg.isHighQuality()) {
                    filtered.add(pkg);
                }
            }
            return filtered;
        }

        public static SDIPackage getHighestDisplayPricedPackage(SDIPackaged item) {
            return SDIPackage.Util.getHighestDisplayPricedPackage(item.getPackages());
        }

        /**
         * Compares getRawDisplayPrice values, and on equal prices the earlier package wins because
         * only a strictly higher price replaces the current one. An empty list gives null, and a
         * single package is returned without reading its price.
         */
        public static SDIPackage getHighestDisplayPricedPackage(List<? extends SDIPackage> packages) {
            if (packages.size() == 0) {
                return null;
            } else if (packages.size() == 1) {
                return packages.get(0);
            }
            SDIPackage highestPackage = packages.get(0);
            for (int i = 1; i < packages.size(); i++) {
                final SDIPackage pkg = packages.get(i);
                if (pkg.getPrice().getRawDisplayPrice() > highestPackage.getPrice().getRawDisplayPrice()) {
                    highestPackage = pkg;
                }
            }
            return highestPackage;
        }

        public static SDIPackage getLowestDisplayPricedPackage(SDIPackaged packaged) {
            return SDIPackage.Util.getLowestDisplayPricedPackage(packaged.getPackages());
        }

        /**
         * Selects by getRawPrice and skips packages whose raw price is null; an empty list gives
         * null and a single package is returned as is. Example: raw prices null, 5.0 and 3.0 pick
         * the third package, because the first is skipped, 5.0 becomes the candidate and 3.0 is
         * lower.
         */
        public static SDIPackage getLowestDisplayPricedPackage(List<? extends SDIPackage> packages) {
            if (packages.size() == 0) {
                return null;
            } else if (packages.size() == 1) {
                return packages.get(0);
            }
            SDIPackage lowestPackage = null;
            for (int i = 0; i < packages.size(); i++) {
                final SDIPackage pkg = packages.get(i);
                final Float rawPrice = pkg.getPrice().getRawPrice();
                // The candidate only ever holds a package with a non-null raw price, so unboxing
                // its price in the comparison never meets null.
                if ((lowestPackage == null && rawPrice != null) ||
                        rawPrice != null && rawPrice < lowestPackage.getPrice().getRawPrice()) {
                    lowestPackage = pkg;
                }
            }
            // When every raw price is null, falls back to the first package.
            return lowestPackage != null ? lowestPackage : packages.get(0);
        }

        /**
         * Picks the package with the smallest sdiId; ties keep the earlier package, and an empty
         * list gives null.
         */
        public static SDIPackage getLowestQualityPackage(List<? extends SDIPackage> packages) {
            if (packages.size() == 0) {
                return null;
            } else if (packages.size() == 1) {
                return packages.get(0);
            }
            SDIPackage lowestPackage = packages.get(0);
            for (int i = 1; i < packages.size(); i++) {
                final SDIPackage pkg = packages.get(i);
                if (pkg.getSdiId() < lowestPackage.getSdiId()) {
                    lowestPackage = pkg;
                }
            }
            return lowestPackage;
        }

        /**
         * Returns the first package with the given id, or null when none matches or the list is
         * empty.
         */
        public static SDIPackage getPackage(final long sdiId, List<? extends SDIPackage> packages) {
            if (packages.size() == 0) {
                return null;
            }
            for (final SDIPackage pkg : packages) {
                if (pkg.getSdiId() == sdiId) {
                    return pkg;
                }
            }
            return null;
        }

        /**
         * Keeps only formats whose id maps to a known SDIFormat.Type, then returns the short
         * description of the one with the largest id, or the default when no known format is
         * present.
         */
        public static String getShortDescription(SDIPackage pkg, String defaultDescription) {
            final List<SDIFormat> xmlJsonFormats = pkg.getFormats();
            final List<SDIFormat> formats = new ArrayList<>(xmlJsonFormats.size());
            for (final SDIFormat xmlJsonFormat : xmlJsonFormats) {
                if (SDIFormat.Type.getById(xmlJsonFormat.getSdiId()) != SDIFormat.Type.UNKNOWN) {
                    formats.add(xmlJsonFormat);
                }
            }
            if (JSAArrayUtil.isEmpty(formats)) {
                return defaultDescription;
            }
            // Starting from UNKNOWN, a format replaces the current choice only if its id is
            // strictly greater, so the first of equal ids wins; if no id exceeds UNKNOWN's, the
            // check below returns the default.
            SDIFormat.Type highestFormat = SDIFormat.Type.UNKNOWN;
            for (final SDIFormat format : formats) {
                if (format.getSdiId() > highestFormat.getSdiId()) {
                    highestFormat = SDIFormat.Type.getById(format.getSdiId());
                }
            }
            if (highestFormat == SDIFormat.Type.UNKNOWN) {
                return defaultDescription;
            }
            return highestFormat.getShortDescription(defaultDescription);
        }

        public static String getLongDescription(SDIPackage pkg, String defaultDescription) {
            // A null package, or one with no known formats, falls back to the default description.
            if (pkg == null) {
                return defaultDescription;
            }
            final List<SDIFormat> xmlJsonFormats = pkg.getFormats();
            final List<SDIFormat> formats = new ArrayList<>(xmlJsonFormats.size());
            for (final SDIFormat xmlJsonFormat : xmlJsonFormats) {
                if (SDIFormat.Type.getById(xmlJsonFormat.getSdiId()) != SDIFormat.Type.UNKNOWN) {
                    formats.add(xmlJsonFormat);
                }
            }
            if (JSAArrayUtil.isEmpty(formats)) {
                return defaultDescription;
            }
            // STANDARD packages with more than one known format describe all of them; other types,
            // or a single format, use only the format with the largest id, as getShortDescription
            // does.
            if (pkg.getType() == SDIPackage.Type.STANDARD && formats.size() > 1) {
                final boolean hasAAC = hasAacFormat(formats);
                final boolean has320kbpsMP3 = has320kbpsMp3Format(formats);
                // The exact pair of FORMAT_17 and FORMAT_33 gets one combined label, built from
                // FORMAT_17's long description plus a fixed suffix, instead of joining both
                // descriptions.
                if (formats.size() == 2 && hasAAC && has320kbpsMP3) {
                    return SDIFormat.Type.FORMAT_17.getLongDescription("") + " + ACC";
                } else {
                    // Joins each format's long description with " + " in list order, each fetched
                    // with an empty default; three known formats a, b and c give "a + b + c".
                    final StringBuilder sb = new StringBuilder();
                    for (final SDIFormat xmlJsonFormat : formats) {
                        final SDIFormat.Type format = SDIFormat.Type.getById(xmlJsonFormat.getSdiId());
                        if (sb.length() > 0) {
                            sb.append(" + ");
                        }
                        sb.append(format.getLongDescription(""));
                    }
                    return sb.toString();
                }
            } else {
                SDIFormat.Type highestFormat = SDIFormat.Type.UNKNOWN;
                for (final SDIFormat format : formats) {
                    if (format.getSdiId() > highestFormat.getSdiId()) {
                        highestFormat = SDIFormat.Type.getById(format.getSdiId());
                    }
                }
                if (highestFormat == SDIFormat.Type.UNKNOWN) {
                    return defaultDescription;
                }
                return highestFormat.getLongDescription(defaultDescription);
            }
        }

        /**
         * This and the two checks below compare each format's getType() with one fixed constant
         * and stop at the first match; an empty list gives false.
         */
        public static boolean hasAacFormat(List<SDIFormat> formats) {
            for (final SDIFormat format : formats) {
                if (format.getType() == SDIFormat.Type.FORMAT_33) {
                    return true;
                }
            }
            return false;
        }

        public static boolean has320kbpsMp3Format(List<SDIFormat> formats) {
            for (final SDIFormat format : formats) {
                if (format.getType() == SDIFormat.Type.FORMAT_17) {
                    return true;
                }
            }
            return false;
        }

        public static boolean has256kbpsMp3Format(List<SDIFormat> formats) {
            for (final SDIFormat format : formats) {
                if (format.getType() == SDIFormat.Type.FORMAT_48) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Each constant carries its package id, high-quality flag, name string resource, badge color
     * resource and the format types it groups, and a zero resource id means none is set. UNKNOWN
     * uses id -1 and lists no formats.
     */
    enum Type {

        STANDARD(2, false, 0, 0, SDIFormat.Type.FORMAT_17, SDIFormat.Type.FORMAT_33, SDIFormat.Type.FORMAT_48),
        PREMIUM(9, true, 0, R.color.format_background_16bit, SDIFormat.Type.FORMAT_45),
        DELUXE_1(12, true, R.string.package_hi_res, R.color.format_background_24bit, SDIFormat.Type.FORMAT_52, SDIFormat.Type.FORMAT_57),
        DELUXE_2(16, true, R.string.package_hi_res, R.color.format_background_24bit, SDIFormat.Type.FORMAT_58, SDIFormat.Type.FORMAT_60),
        DELUXE_3(17, true, R.string.package_hi_res, R.color.format_background_24bit, SDIFormat.Type.FORMAT_61, SDIFormat.Type.FORMAT_62),
        MQA_1(19, true, R.string.package_hi_res, R.color.format_background_24bit, SDIFormat.Type.FORMAT_72, SDIFormat.Type.FORMAT_73, SDIFormat.Type.FORMAT_74, SDIFormat.Type.FORMAT_75, SDIFormat.Type.FORMAT_76, SDIFormat.Type.FORMAT_77, SDIFormat.Type.FORMAT_78, SDIFormat.Type.FORMAT_79),
        MQA_2(20, true, R.string.package_hi_res, R.color.format_background_24bit, SDIFormat.Type.FORMAT_80, SDIFormat.Type.FORMAT_81, SDIFormat.Type.FORMAT_82, SDIFormat.Type.FORMAT_83, SDIFormat.Type.FORMAT_84, SDIFormat.Type.FORMAT_85, SDIFormat.Type.FORMAT_86, SDIFormat.Type.FORMAT_87),
        UNKNOWN(-1, false, 0, 0);

        private final long mSdiId;
        private final boolean mHighQuality;
        private final int mName;
        private final int mBadgeColor;
        private final SDIFormat.Type[] mFormats;

        Type(long sdiId, boolean highQuality, int name, int badgeColor, SDIFormat.Type... formats) {
            mSdiId = sdiId;
            mHighQuality = highQuality;
            mName = name;
            mBadgeColor = badgeColor;
            mFormats = formats;
        }

        public long getSdiId() {
            return mSdiId;
        }

        public boolean isHighQuality() {
            return mHighQuality;
        }

        /**
         * Returns defaultName when no name resource is set, as for STANDARD, PREMIUM and UNKNOWN.
         */
        public String getName(Context context, String defaultName) {
            return mName != 0 ? context.getString(mName) : defaultName;
        }

        public Integer geBadgeColor(Context context) {
            // Falls back to the grey package color when no badge color is set, as for STANDARD and
            // UNKNOWN.
            return context.getResources().getColor(mBadgeColor != 0 ? mBadgeColor : R.color.sdi_package_grey);
        }

        /**
         * Scans constants in declaration order and returns the first that lists the format; a
         * format in no list gives UNKNOWN, which lists none itself.
         */
        public static Type getByFormat(SDIFormat.Type format) {
            for (Type type : Type.values()) {
                for (SDIFormat.Type aClass : type.mFormats) {
                    if (aClass == format) {
                        return type;
                    }
                }
            }
            return Type.UNKNOWN;
        }

        /**
         * Linear scan by id: an unmatched id gives UNKNOWN, and -1 matches UNKNOWN itself.
         */
        public static Type getById(long id) {
            for (Type type : Type.values()) {
                if (type.mSdiId == id) {
                    return type;
                }
            }
            return Type.UNKNOWN;
        }
    }
}
