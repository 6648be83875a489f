/*
 * Picks image sizes from fixed size tables, rewrites the size token in image URLs, builds cover
 * file paths and decodes cover files at reduced resolution. Each size picker walks one of three
 * ascending tables, either to the smallest size that covers a height or to the largest size that
 * fits it, and the dip-based variants convert to pixels first. Cover paths join external storage,
 * the app root folder, the cover folder, a ten-digit padded id and a size. A path built with the
 * density-based list size therefore differs from one built with the fixed cover size whenever the
 * two sizes differ.
 */
package uk.co.braratra.android.library.download;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nz.co.meldavia.android.tuple.JSATuple;
import nz.co.meldavia.android.util.JSADimensionUtil;

import uk.co.braratra.android.library.R;
import uk.co.braratra.android.library.SDIApplication;
import uk.co.braratra.android.library.SDIConstants;
import uk.co.braratra.android.library.SDIHelper;

public class SDICoverHelper
{
    /**
     * Matches sized image URLs ending in "_<size>.jpg", "_<size>.jpeg" or "_<size>.png".
     */
    private static final Pattern SIZED_IMAGE_URL_PATTERN = Pattern.compile("(http.*_)\\d+\\.(jpe?g|png)");

    /**
     * Sizes are in ascending order; every picker below relies on this, because each stops at the
     * first size that crosses the requested height.
     */
    private static final int[] productImageSizes = {33, 50, 52, 75, 100, 175, 180, 182, 200, 350, 500, 800};
    private static final int[] artistImageSizes = {50, 52, 125, 150, 160, 180, 200, 300, 330};
    /**
     * A subset of the artist sizes, used for square artist images and for any type other than 0
     * and 1 in getMaxSquareSizeImageForTypeAndMaxSizeInPixels.
     */
    private static final int[] artistSquareImageSizes = {50, 125, 160, 330};

    /**
     * Zero-pads the id to ten digits, e.g. 1234 becomes 0000001234; ids with more digits are kept
     * whole, and a negative id keeps its sign in front of the zeros.
     */
    public static String padLeft(long sdiId) {
        return String.format("%010d", sdiId);
    }

    /**
     * Returns the smallest release image size that is at least the list preferred item height.
     */
    @Deprecated
    public static int getListCoverSize(Context context) {
        // The height is in dips and is converted to pixels in the called method, so the chosen
        // size grows with screen density.
        float listHeightDips = JSADimensionUtil.getListPreferredItemHeightDips(context);
        return getReleaseImageSizeBiggerThanHeightInDips(context, listHeightDips);
    }

    @Deprecated
    public static int getReleaseImageSizeBiggerThanHeightInDips(Context context, float heightInDips){
        float heightInPixels = JSADimensionUtil.getPixelsForDips(heightInDips, context);
        // The initial 50 is always overwritten because the table is not empty; if no size reaches
        // the height, the loop ends on the largest, 800. Example: 60px stops at 75.
        int answer = 50;
        for(int size : productImageSizes){
            answer = size;
            if(!(size < heightInPixels)){
                break;
            }
        }

        return answer;
    }

    /**
     * Returns the smallest product size at least the given height, e.g. 120 gives 175, and 800 for
     * anything above 800.
     */
    public static int getTrackImageSize(int heightInPixels){
        for(int size : productImageSizes){
            if(size >= heightInPixels){
                return size;
            }
        }

        // Otherwise return the biggest possibility
        return productImageSizes[productImageSizes.length - 1];
    }

    /**
     * Same table and rule as getTrackImageSize, so the two always return the same size for the
     * same height.
     */
    public static int getReleaseImageSize(int heightInPixels){
        for (int size : productImageSizes) {
            if (size >= heightInPixels) {
                return size;
            }
        }

        // Otherwise return the biggest possibility
        return productImageSizes[productImageSizes.length - 1];
    }

    @Deprecated
    public static int getArtistImageSizeBiggerThanHeightInDips(Context context, float heightInDips){
        float heightInPixels = JSADimensionUtil.getPixelsForDips(heightInDips, context);
        int answer = 50;
        // Same walk as the release variant but over the square artist sizes: 100px ends at 125,
        // and anything above 330 ends at 330.
        for(int size : artistSquareImageSizes){
            answer = size;
            if(!(size < heightInPixels)){
                break;
            }
        }

        return answer;
    }

    /**
     * Smallest square artist size at least the height, e.g. 60 gives 125; above 330 it returns
     * 330.
     */
    public static int getSquareArtistImageSize(int heightInPixels){
        for (int size : artistSquareImageSizes) {
            if(size >=heightInPixels){
                return size;
            }
        }

        // Otherwise return the biggest possibility
        return artistSquareImageSizes[artistSquareImageSizes.length - 1];
    }

    /**
     * Uses the full artist table, so 140 gives 150 here but 160 from the square table.
     */
    public static int getArtistImageSize(int heightInPixels){
        for (int size : artistImageSizes) {
            if(size >= heightInPixels){
                return size;
            }
        }

        // Otherwise return the biggest possibility
        return artistImageSizes[artistImageSizes.length - 1];
    }

    public static int getImageSizeDips(int type, float heightDips){
        // Converts with the application context, so no Activity is needed, then picks the largest
        // size that fits rather than the smallest that covers.
        return getMaxSquareSizeImageForTypeAndMaxSizeInPixels(type, JSADimensionUtil.getPixelsForDips(heightDips, SDIApplication.getApplication().getApplicationContext()));
    }

    /**
     * Computes the cover size for a grid that spans the given percentage of the screen width,
     * minus the margin on both sides, split across the given number of columns.
     */
    public static int getCoverSizeForGridView(Activity activity, int release_type, int columns, int padding, int margin){
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        // width * padding / 100 is integer arithmetic before the margin pixels are subtracted.
        // Example: 1080px wide, padding 100, a margin converting to 16px and three columns give
        // (1080 - 32) / 3 ≈ 349.3, so a product type gets 200 because 350 does not fit.
        return getMaxSquareSizeImageForTypeAndMaxSizeInPixels(release_type, ((dm.widthPixels * padding / 100) - (JSADimensionUtil.getPixelsForDips(margin, activity) * 2)) / columns);
    }

    /**
     * Returns the largest available image size that fits within the given pixel size, or 50 if none fits.
     * Types 0 and 1 use the product sizes, all others the square artist sizes.
     */
    @Deprecated
    public static int getMaxSquareSizeImageForTypeAndMaxSizeInPixels(int type, float sizeInPixels){
        int answer = 50;
        int[] sizesToCheck = null;
        // Only types 0 and 1 map to product sizes; any other value, including unknown ones, uses
        // the square artist sizes.
        if (type == 1 || type == 0) {
            sizesToCheck = productImageSizes;
        } else {
            sizesToCheck = artistSquareImageSizes;
        }

        for(int size : sizesToCheck){
            // Stops at the first size that does not fit, so answer holds the last one that did.
            // Example: 190px gives 182 for product types and 160 for others; 40px fits nothing and
            // returns 50, which is larger than requested.
            if(!(size <= sizeInPixels)){
                break;
            }
            answer = size;
        }

        return answer;
    }

    @Deprecated
    public static String getArtistImageUrl(Context context, int type, long artistId){
        // Delegates without reading context or type, so the URL always asks for image size 125.
        return getArtistImageUrl(artistId);
    }

    public static String getArtistImageUrl(long artistId){
        StringBuilder urlBuilder = new StringBuilder(SDIConstants.SEVEN_DIGITAL_ARTIST_DETAILS_URL);
        // Only the first tuple element, the consumer key, is appended; with no consumer configured
        // the key parameter is left empty. The artist id is appended as is, not padded.
        JSATuple<String, String> appKeyAndSecret = SDIApplication.getApplicationModel().getOauthConsumer();
        urlBuilder
                .append("?artistId=")
                .append(artistId)
                .append("&imageSize=125")
                .append("&oauth_consumer_key=")
                .append(appKeyAndSecret != null ? appKeyAndSecret.getA() : "");

        return urlBuilder.toString();
    }


    public static String getSizedArtistImageUrl(Activity activity, int size, String replaceImageUrl){
        if(replaceImageUrl != null) {
            // getCoverSize ignores its argument and returns 350, so the token replaced is "_50.";
            // String.replace changes every occurrence, e.g. "a_50.jpg" with size 200 becomes
            // "a_200.jpg".
            final String toReplace = SDICoverHelper.getCoverSize(SDIApplication.getDisplayDensity()) == 240 ? "_100." : "_50.";
            final String replacement = "_" + size + ".";
            return replaceImageUrl.replace(toReplace, replacement);
        }else{
            // A null URL gives null back rather than an exception.
            return null;
        }
    }

    public static String getListCoverFilenameForReleaseSdiId(Context context, long sdiReleaseId) {
        // The size comes from the density-based list size, so the name for one release can differ
        // between screen densities. Example: id 1234 at size 100 ends in 0000001234_100.jpg under
        // the cover folder.
        int coverSize = getListCoverSize(context);
        StringBuffer imageFileNameBuff = new StringBuffer();
        imageFileNameBuff.append(Environment.getExternalStorageDirectory());
        imageFileNameBuff.append(File.separator + SDIHelper.getRootFolderName(context) + File.separator + context.getString(R.string.cover_folder_name));
        imageFileNameBuff.append(File.separator).append(SDICoverHelper.padLeft(sdiReleaseId));
        imageFileNameBuff.append("_").append(coverSize);
        imageFileNameBuff.append(".jpg");
        return imageFileNameBuff.toString();
    }

    public static String getListCoverFilenameForLocalReleaseId(Context context, long localReleaseId) {
        int coverSize = getListCoverSize(context);
        StringBuffer imageFileNameBuff = new StringBuffer();
        imageFileNameBuff.append(Environment.getExternalStorageDirectory());
        imageFileNameBuff.append(File.separator + SDIHelper.getRootFolderName(context) + File.separator + context.getString(R.string.cover_folder_name));
        // The L prefix is the only thing that separates a local release file from a store release
        // with the same number, e.g. L0000001234_100.jpg.
        imageFileNameBuff.append(File.separator + "L").append(SDICoverHelper.padLeft(localReleaseId));
        imageFileNameBuff.append("_").append(coverSize);
        imageFileNameBuff.append(".jpg");
        return imageFileNameBuff.toString();
    }

    /**
     * @param densityQualifierIgnore This is ignored
     * @return int for px size of the app's cover image size.
     */
    public static int getCoverSize(int densityQualifierIgnore){
        return getCoverSize();
    }

    /**
     * @param localReleaseId
     * @param densityQualifier
     * @return String of external storage location of the cover for a local release
     */
    public static String getCoverFilenameForLocalReleaseId(long localReleaseId, int densityQualifier){
        Context context = SDIApplication.getApplication().getApplicationContext();
        // Always 350, so these local cover paths end in _350.jpg, unlike the list cover paths,
        // which use the density-based size.
        int coverSize = getCoverSize(densityQualifier);
        StringBuffer imageFileNameBuff = new StringBuffer();
        imageFileNameBuff.append(Environment.getExternalStorageDirectory());
        imageFileNameBuff.append(File.separator + SDIHelper.getRootFolderName(context) + File.separator + context.getString(R.string.cover_folder_name));
        imageFileNameBuff.append(File.separator + "L").append(SDICoverHelper.padLeft(localReleaseId));
        imageFileNameBuff.append("_").append(coverSize);
        imageFileNameBuff.append(".jpg");
        return imageFileNameBuff.toString();
    }

    public static String getCoverFilenameForReleaseSdiId(Context context, long sdiReleaseId, int densityQualifier){
        // Always 350, so the name ends in _350.jpg whatever densityQualifier is passed.
        int coverSize = getCoverSize(densityQualifier);
        StringBuffer imageFileNameBuff = new StringBuffer();
        imageFileNameBuff.append(Environment.getExternalStorageDirectory());
        imageFileNameBuff.append(File.separator + SDIHelper.getRootFolderName(context) + File.separator + context.getString(R.string.cover_folder_name));
        imageFileNameBuff.append(File.separator).append(SDICoverHelper.padLeft(sdiReleaseId));
        imageFileNameBuff.append("_").append(coverSize);
        imageFileNameBuff.append(".jpg");
        return imageFileNameBuff.toString();
    }

    /**
     * Decodes the file, downsampled by a power of two towards the list cover size.
     * Returns null if the file cannot be found.
     */
    public static Bitmap getScaledBitmapForFile(File inputFile, Context context) throws IOException {
        Bitmap output = null;
        int listCoverSize = SDICoverHelper.getListCoverSize(context);

        try {
            //Decode image size
            BitmapFactory.Options o;
            o = new BitmapFactory.Options();
            // The bounds-only decode reads width and height without allocating pixels; it consumes
            // the stream, so a second stream is opened for the real decode.
            o.inJustDecodeBounds = true;
            FileInputStream boundsStream = new FileInputStream(inputFile);
            try {
                BitmapFactory.decodeStream(boundsStream, null, o);
            } finally {
                boundsStream.close();
            }

            int scale = 1;
            // Images already within the target keep scale 1 and are decoded at full size.
            if (o.outHeight > listCoverSize || o.outWidth > listCoverSize) {
                // Computes 2 to the power of round(log2(largest side / target)). Example: target
                // 100 and an 800x600 image give ratio 8 and scale 8; a 300px side gives log2 3 ≈
                // 1.58, rounded to 2, so scale 4 and a 75px result, below the target.
                scale = (int)Math.pow(2, (int) Math.round(Math.log(listCoverSize / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
            }

            //Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            FileInputStream decodeStream = new FileInputStream(inputFile);
            try {
                output = BitmapFactory.decodeStream(decodeStream, null, o2);
            } finally {
                decodeStream.close();
            }

        } catch (FileNotFoundException e) {
            // fall through and return whatever was decoded (null)
        }

        // Null when the file is missing or cannot be decoded; other IOExceptions, such as from
        // close, propagate to the caller.
        return output;
    }

    @Deprecated
    public static String getUrlSwappedForImageSize(String theURL, int theSize) {
        String answer = null;
        if (theURL != null) {
            int indexofUnderscore = theURL.indexOf("_");
            if (-1 != indexofUnderscore) {
                answer = theURL.substring(0, indexofUnderscore) + "_" + theSize + ".jpg";
            } else {
                answer = theURL;
            }
        }

        return answer;
    }

    public static String swapSizedImageUrlSize(String url, int size){
        if(url == null){
            throw new IllegalArgumentException("url cannot be null");
        }

        Matcher matcher = SIZED_IMAGE_URL_PATTERN.matcher(url);

        // Not a sized image URL, leave it unchanged
        if(!matcher.matches()){
            return url;
        }

        return matcher.group(1) + size + "." + matcher.group(2);
    }


    public static ColorDrawable getTempLoadingColorDrawable(List<ColorDrawable> _drawables){
        // Picks index 0, 1 or 2 uniformly, so the list must hold at least three drawables or get
        // throws IndexOutOfBoundsException.
        int index = (int)(Math.random()*3.0);
        return _drawables.get(index);
    }

    public static List<ColorDrawable> getTemporaryColorDrawables(Context context) {
        // Returns a new empty list on each call, with room for three entries; the context is not
        // read.
        List<ColorDrawable> colors = new ArrayList<ColorDrawable>(3);
        return colors;
    }

    public static int getCoverSize() {
        // Fixed pixel size behind every density-qualified cover path and the URL token check
        // above.
        return 350;
    }
}
