/*
 * Reads named, custom-tagged arrays from compiled XML resources into lists of attribute maps,
 * tuples or triples, alongside lookups for strings and drawables by name, raw and asset bytes,
 * theme attributes and floats stored as strings. Each public parse method picks an element tag and
 * a value resolver and hands them to parseResourceMapArray. That method walks the XML, starts
 * collecting at that tag carrying the requested name attribute, turns each item child into an
 * ordered map of attribute name to resolved value, and returns at the matching closing tag. Tuple
 * and triple variants then read attributes a, b and c from each map, and the best-match resolver
 * applies optional ParseConstraints per attribute or else infers a type.
 */
package nz.co.meldavia.android.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nz.co.meldavia.android.tuple.JSATriple;
import nz.co.meldavia.android.tuple.JSATuple;

import org.xmlpull.v1.XmlPullParserException;

public final class JSAResourceUtil {

    /**
     * Child element whose attributes form one entry, and the attribute that identifies an array
     * element.
     */
    private static final String ITEM = "item";
    private static final String NAME = "name";

    /**
     * Type names passed to Resources.getIdentifier by the name-based lookups below.
     */
    public static final String RESOURCE_IDENTIFIER_TYPE_DRAWABLE = "drawable";
    public static final String RESOURCE_IDENTIFIER_TYPE_STRING = "string";
    public static final String RESOURCE_IDENTIFIER_TYPE_ID = "id";

    /**
     * Expects a string-tuple-array element with the given name whose item children carry
     * attributes a and b, giving one tuple of their raw strings per item; a missing a or b becomes
     * a null element, and other attributes are dropped.
     */
    public static List<JSATuple<String, String>> parseStringTupleArray(Resources resources,
                                                                       int resourceId,
                                                                       String name)
    {
        List<Map<String, String>> parsedResourceMapArray = parseResourceMapArray(
            resources,
            resourceId,
            STRING_TUPLE_ARRAY,
            name,
            new StringAttributeResourceValueResolver()
        );
        // Null means the array was not found or the XML could not be parsed; an array with no
        // items gives an empty list instead.
        if(parsedResourceMapArray == null) {
            return null;
        }
        List<JSATuple<String, String>> results = new ArrayList<>();
        for(Map<String, String> map : parsedResourceMapArray) {
            results.add(new JSATuple<>(map.get(FIRST_ELEMENT_KEY), map.get(SECOND_ELEMENT_KEY)));
        }
        return results;
    }

    /**
     * Same as the tuple parser over a string-triple-array element, also reading attribute c as the
     * third element.
     */
    public static List<JSATriple<String, String, String>> parseStringTripleArray(Resources resources,
                                                                                 int resourceId,
                                                                                 String name)
    {
        List<Map<String, String>> parsedResourceMapArray = parseResourceMapArray(
                resources,
                resourceId,
                STRING_TRIPLE_ARRAY,
                name,
                new StringAttributeResourceValueResolver()
        );
        if(parsedResourceMapArray == null) {
            return null;
        }
        List<JSATriple<String, String, String>> results = new ArrayList<>();
        for(Map<String, String> map : parsedResourceMapArray) {
            results.add(new JSATriple<>(
                    map.get(FIRST_ELEMENT_KEY),
                    map.get(SECOND_ELEMENT_KEY),
                    map.get(THIRD_ELEMENT_KEY))
            );
        }
        return results;
    }

    /**
     * Keeps every attribute of each item as a raw string, in the order the parser reports them.
     */
    public static List<Map<String, String>> parseStringMapArray(Resources resources,
                                                                int resourceId,
                                                                String name)
    {
        return parseResourceMapArray(
            resources,
            resourceId,
            STRING_MAP_ARRAY,
            name,
            new StringAttributeResourceValueResolver()
        );
    }

    public static List<JSATuple<Integer, Integer>> parseResourceIdTupleArray(Resources resources,
                                                                             int resourceId,
                                                                             String name)
    {
        List<Map<String, Integer>> parsedResourceMapArray = parseResourceMapArray(
            resources,
            resourceId,
            RESOURCE_TUPLE_ARRAY,
            name,
            new ResourceIdAttributeResourceValueResolver()
        );
        if(parsedResourceMapArray == null) {
            return null;
        }
        List<JSATuple<Integer, Integer>> results = new ArrayList<>();
        for(Map<String, Integer> map : parsedResourceMapArray) {
            results.add(new JSATuple<>(map.get(FIRST_ELEMENT_KEY), map.get(SECOND_ELEMENT_KEY)));
        }
        return results;
    }

    /**
     * Triple form of the id parser, over a resource-triple-array element.
     */
    public static List<JSATriple<Integer, Integer, Integer>> parseResourceIdTripleArray(Resources resources,
                                                                                        int resourceId,
                                                                                        String name)
    {
        List<Map<String, Integer>> parsedResourceMapArray = parseResourceMapArray(
            resources,
            resourceId,
            RESOURCE_TRIPLE_ARRAY,
            name,
            new ResourceIdAttributeResourceValueResolver()
        );
        if(parsedResourceMapArray == null) {
            return null;
        }
        List<JSATriple<Integer, Integer, Integer>> results = new ArrayList<>();
        for(Map<String, Integer> map : parsedResourceMapArray) {
            results.add(new JSATriple<>(
                map.get(FIRST_ELEMENT_KEY),
                map.get(SECOND_ELEMENT_KEY),
                map.get(THIRD_ELEMENT_KEY))
            );
        }
        return results;
    }

    /**
     * Every attribute of each item as a resource id, 0 where the attribute is not a reference.
     */
    public static List<Map<String, Integer>> parseResourceIdMapArray(Resources resources,
                                                                     int resourceId,
                                                                     String name)
    {
        return parseResourceMapArray(
            resources,
            resourceId,
            RESOURCE_MAP_ARRAY,
            name,
            new ResourceIdAttributeResourceValueResolver()
        );
    }

    /**
     * Without constraints, every value's type is inferred by the best-match resolver.
     */
    public static List<JSATuple<Object, Object>> parseTupleArray(Resources resources,
                                                                 int resourceId,
                                                                 String name)
    {
        return parseTupleArray(resources, resourceId, name, null);
    }

    /**
     * Constraints force chosen attributes to one type; each call makes a new resolver with its own
     * scratch TypedValue.
     */
    public static List<JSATuple<Object, Object>> parseTupleArray(Resources resources,
                                                                 int resourceId,
                                                                 String name,
                                                                 ParseConstraints parseConstraints)
    {
        List<Map<String, Object>> parsedResourceMapArray = parseResourceMapArray(
            resources,
            resourceId,
            TUPLE_ARRAY,
            name,
            new BestMatchAttributeResourceValueResolver(resources, parseConstraints)
        );
        if(parsedResourceMapArray == null) {
            return null;
        }
        List<JSATuple<Object, Object>> results = new ArrayList<>();
        for(Map<String, Object> map : parsedResourceMapArray) {
            results.add(new JSATuple<>(map.get(FIRST_ELEMENT_KEY), map.get(SECOND_ELEMENT_KEY)));
        }
        return results;
    }

    /**
     * Unconstrained triple form; the third element comes from attribute c.
     */
    public static List<JSATriple<Object, Object, Object>> parseTripleArray(Resources resources,
                                                                           int resourceId,
                                                                           String name)
    {
        return parseTripleArray(resources, resourceId, name, null);
    }

    public static List<JSATriple<Object, Object, Object>> parseTripleArray(Resources resources,
                                                                           int resourceId,
                                                                           String name,
                                                                           ParseConstraints parseConstraints)
    {
        List<Map<String, Object>> parsedResourceMapArray = parseResourceMapArray(
            resources,
            resourceId,
            TRIPLE_ARRAY,
            name,
            new BestMatchAttributeResourceValueResolver(resources, parseConstraints)
        );
        if(parsedResourceMapArray == null) {
            return null;
        }
        List<JSATriple<Object, Object, Object>> results = new ArrayList<>();
        for(Map<String, Object> map : parsedResourceMapArray) {
            results.add(new JSATriple<>(
                map.get(FIRST_ELEMENT_KEY),
                map.get(SECOND_ELEMENT_KEY),
                map.get(THIRD_ELEMENT_KEY))
            );
        }
        return results;
    }

    /**
     * Unconstrained map form; each item keeps all its attributes with inferred types.
     */
    public static List<Map<String, Object>> parseMapArray(Resources resources,
                                                          int resourceId,
                                                          String name)
    {
        return parseMapArray(resources, resourceId, name, null);
    }

    public static List<Map<String, Object>> parseMapArray(Resources resources,
                                                          int resourceId,
                                                          String name,
                                                          ParseConstraints parseConstraints)
    {
        return parseResourceMapArray(
            resources,
            resourceId,
            MAP_ARRAY,
            name,
            new BestMatchAttributeResourceValueResolver(resources, parseConstraints)
        );
    }

    /**
     * Returns null for null resources or name, when no element with this tag and name attribute is
     * closed, or when parsing fails; once getXml succeeds, the parser is closed on every path,
     * including the early return.
     */
    private static <T> List<Map<String, T>> parseResourceMapArray(Resources resources,
                                                                  int resourceId,
                                                                  String xmlTagName,
                                                                  String name,
                                                                  ResourceAttributeValueResolver<T> resourceResolver)
    {
        if(resources == null || name == null) {
            return null;
        }
        // Outside the try, so a missing resource id surfaces as NotFoundException from getXml
        // rather than as null.
        XmlResourceParser parser = resources.getXml(resourceId);
        try {
            // Stays null until the requested element opens, so items belonging to other elements
            // are skipped.
            List<Map<String, T>> template = null;
            // Moves off the start-of-document event before the loop reads the current event type.
            parser.next();
            int eventType = parser.getEventType();
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlResourceParser.START_TAG:
                        // found the new tag
                        if(parser.getName().equals(xmlTagName)) {
                            // Only an element whose name attribute, read with no namespace, equals
                            // the request starts collection; same-tag elements with other names
                            // are passed over.
                            if(name.equals(parser.getAttributeValue(null, NAME))) {
                                template = new ArrayList<>();
                            }
                        }
                        // found a new item
                        else if(parser.getName().equals(ITEM) && template != null) {
                            // LinkedHashMap keeps attributes in the order the parser reports them.
                            Map<String, T> templateMap = new LinkedHashMap<>();
                            for (int i = 0; i < parser.getAttributeCount(); i++) {
                                String key = parser.getAttributeName(i);
                                // The resolver reads by index, so it must run while the parser is
                                // still positioned on this item tag.
                                templateMap.put(key, resourceResolver.resolveValue(key, parser, i));
                            }
                            template.add(templateMap);
                        }
                        break;
                    case XmlResourceParser.END_TAG:
                        // The first closing tag of the requested type after collection started
                        // ends the search; returning here still runs the finally block.
                        if(parser.getName().equals(xmlTagName)) {
                            // if we have found a valid template, then return it
                            if(template != null) {
                                return template;
                            }
                        }
                        break;
                }
                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse and I/O errors are only logged; control falls through to return null.
            JSALogUtil.e("error parsing xml resource: " + name, e);
        } catch (IOException e) {
            JSALogUtil.e("error parsing xml resource: " + name, e);
        } finally {
            parser.close();
        }
        return null;
    }

    /**
     * Looks up the name in the calling app's own package.
     */
    public static String getStringResourceByName(Context context, String resourceName) {
        return getStringResourceByName(context, context.getPackageName(), resourceName);
    }

    public static String getStringResourceByName(Context context, String packageName, String resourceName) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the package has no string of that name, which maps to null
        // here.
        int id = resources.getIdentifier(resourceName, RESOURCE_IDENTIFIER_TYPE_STRING, packageName);
        if(id != 0) {
            return context.getString(id);
        }
        else {
            return null;
        }
    }

    public static Drawable getDrawableResource(Context context, String resourceName) {
        return getDrawableResource(context, context.getPackageName(), resourceName);
    }

    /**
     * Returns null when no drawable of that name exists in the package.
     */
    public static Drawable getDrawableResource(Context context, String packageName, String resourceName) {
        int id = getDrawableResourceId(context, packageName, resourceName);
        if(id != 0) {
            return context.getResources().getDrawable(id);
        }
        else {
            return null;
        }
    }

    public static int getDrawableResourceId(Context context, String resourceName) {
        return getDrawableResourceId(context, context.getPackageName(), resourceName);
    }

    /**
     * 0 when the package has no drawable by that name.
     */
    public static int getDrawableResourceId(Context context, String packageName, String resourceName) {
        return context.getResources().getIdentifier(resourceName, RESOURCE_IDENTIFIER_TYPE_DRAWABLE, packageName);
    }

    /**
     * Any exception while opening or reading yields null, so a bad id and a read failure look the
     * same to the caller.
     */
    public static ByteArrayOutputStream getRawResource(Context context, int resourceId) {
        try {
            InputStream is = context.getResources().openRawResource(resourceId);
            return JSAFileUtil.readFileStream(is);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Opens the asset in random-access mode; any failure yields null, as with raw resources.
     */
    public static ByteArrayOutputStream getAssetResource(Context context, String fileName) {
        try {
            InputStream is = context.getAssets().open(fileName, AssetManager.ACCESS_RANDOM);
            return JSAFileUtil.readFileStream(is);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Fills a new TypedValue from the context's theme, with references followed to their final
     * value.
     */
    public static TypedValue resolveThemeAttribute(Context context, int resourceId) {
        TypedValue typedValue = new TypedValue();
        Resources.Theme theme = context.getTheme();
        theme.resolveAttribute(resourceId, typedValue, true);
        return typedValue;
    }

    /**
     * The string resource is parsed with Float.parseFloat, so "1.5" gives 1.5f and non-numeric
     * text throws NumberFormatException.
     */
    public static float getFloatResource(Context context, int resourceId) {
        return Float.parseFloat(context.getString(resourceId));
    }

    /**
     * Element tags searched for by the string-valued parsers.
     */
    private static final String STRING_TUPLE_ARRAY = "string-tuple-array";
    private static final String STRING_TRIPLE_ARRAY = "string-triple-array";
    private static final String STRING_MAP_ARRAY = "string-map-array";

    /**
     * Element tags searched for by the resource-id parsers.
     */
    private static final String RESOURCE_TUPLE_ARRAY = "resource-tuple-array";
    private static final String RESOURCE_TRIPLE_ARRAY = "resource-triple-array";
    private static final String RESOURCE_MAP_ARRAY = "resource-map-array";

    /**
     * Element tags searched for by the best-match parsers.
     */
    private static final String TUPLE_ARRAY = "tuple-array";
    private static final String TRIPLE_ARRAY = "triple-array";
    private static final String MAP_ARRAY = "map-array";

    /**
     * Item attribute names read as the first, second and third tuple or triple elements.
     */
    private static final String FIRST_ELEMENT_KEY = "a";
    private static final String SECOND_ELEMENT_KEY = "b";
    private static final String THIRD_ELEMENT_KEY = "c";

    /**
     * Uses default 0, so only attributes that are resource references yield a nonzero id.
     */
    private static class ResourceIdAttributeResourceValueResolver implements ResourceAttributeValueResolver<Integer> {

        @Override
        public Integer resolveValue(String key, XmlResourceParser parser, int index) {
            return parser.getAttributeResourceValue(index, 0);
        }
    }

    /**
     * Returns the attribute's raw text.
     */
    private static class StringAttributeResourceValueResolver implements ResourceAttributeValueResolver<String> {

        @Override
        public String resolveValue(String key, XmlResourceParser parser, int index) {
            return parser.getAttributeValue(index);
        }
    }

    /**
     * Integer value of the attribute, -1 when none can be read.
     */
    private static class IntegerAttributeResourceValueResolver implements ResourceAttributeValueResolver<Integer> {

        @Override
        public Integer resolveValue(String key, XmlResourceParser parser, int index) {
            return parser.getAttributeIntValue(index, -1);
        }
    }

    /**
     * Float value of the attribute, 0 when none can be read.
     */
    private static class FloatAttributeResourceValueResolver implements ResourceAttributeValueResolver<Float> {

        @Override
        public Float resolveValue(String key, XmlResourceParser parser, int index) {
            return parser.getAttributeFloatValue(index, 0);
        }
    }

    /**
     * Boolean value of the attribute, false when none can be read.
     */
    private static class BooleanAttributeResourceValueResolver implements ResourceAttributeValueResolver<Boolean> {

        @Override
        public Boolean resolveValue(String key, XmlResourceParser parser, int index) {
            return parser.getAttributeBooleanValue(index, false);
        }
    }

    /**
     * The forced types a ParseConstraints entry can name.
     */
    private enum ParseConstraintResolveType {
        RESOURCE_ID, STRING, INTEGER, FLOAT, BOOLEAN
    }

    /**
     * Chainable builder mapping attribute names to a forced type for the best-match resolver;
     * constraining one name twice keeps the last type.
     */
    public static final class ParseConstraints {

        /**
         * One entry per attribute name; names absent from the map are left to type inference.
         */
        private final Map<String, ParseConstraintResolveType> mContraintMap = new HashMap<>();

        public ParseConstraints() {}

        public ParseConstraints constrainToResourceId(String attributeName) {
            mContraintMap.put(attributeName, ParseConstraintResolveType.RESOURCE_ID);
            return this;
        }

        public ParseConstraints constrainToString(String attributeName) {
            mContraintMap.put(attributeName, ParseConstraintResolveType.STRING);
            return this;
        }

        public ParseConstraints constrainToInteger(String attributeName) {
            mContraintMap.put(attributeName, ParseConstraintResolveType.INTEGER);
            return this;
        }

        public ParseConstraints constrainToFloat(String attributeName) {
            mContraintMap.put(attributeName, ParseConstraintResolveType.FLOAT);
            return this;
        }

        public ParseConstraints constrainToBoolean(String attributeName) {
            mContraintMap.put(attributeName, ParseConstraintResolveType.BOOLEAN);
            return this;
        }

        /**
         * These checks are read only by the best-match resolver; an unlisted name matches none of
         * them.
         */
        private boolean isConstrainedToResourceId(String attributeName) {
            return ParseConstraintResolveType.RESOURCE_ID.equals(mContraintMap.get(attributeName));
        }

        private boolean isConstrainedToString(String attributeName) {
            return ParseConstraintResolveType.STRING.equals(mContraintMap.get(attributeName));
        }

        private boolean isConstrainedToFloat(String attributeName) {
            return ParseConstraintResolveType.FLOAT.equals(mContraintMap.get(attributeName));
        }

        private boolean isConstrainedToInteger(String attributeName) {
            return ParseConstraintResolveType.INTEGER.equals(mContraintMap.get(attributeName));
        }

        private boolean isConstrainedToBoolean(String attributeName) {
            return ParseConstraintResolveType.BOOLEAN.equals(mContraintMap.get(attributeName));
        }

        /**
         * True for any constrained name, whatever type was chosen.
         */
        private boolean isConstrainedToExplicit(String attributeName) {
            return mContraintMap.containsKey(attributeName);
        }
    }

    /**
     * Picks each attribute's Java type: a forced type from ParseConstraints when one is set for
     * the name; otherwise references are resolved through Resources, and plain text is tried as
     * int, float, boolean and finally string.
     */
    private static class BestMatchAttributeResourceValueResolver implements ResourceAttributeValueResolver<Object> {

        private final Resources mResources;
        private final ParseConstraints mConstraints;
        /**
         * Scratch value overwritten by each resolveResource call; its contents become a result
         * before the next attribute is read.
         */
        private final TypedValue mReusableTypedValue;

        private BestMatchAttributeResourceValueResolver(Resources resources,
                                                        ParseConstraints parseConstraints) {
            mResources = resources;
            mConstraints = parseConstraints;
            mReusableTypedValue = new TypedValue();
        }

        @Override
        public Object resolveValue(String key, XmlResourceParser parser, int index) {
            // With no constraints object, or no entry for this key, every flag below is false and
            // the value is inferred.
            boolean isConstrained = mConstraints != null && mConstraints.isConstrainedToExplicit(key);
            boolean toString = isConstrained && mConstraints.isConstrainedToString(key);
            boolean toResult = isConstrained && mConstraints.isConstrainedToResourceId(key);
            boolean toInt = isConstrained && mConstraints.isConstrainedToInteger(key);
            boolean toFloat = isConstrained && mConstraints.isConstrainedToFloat(key);
            boolean toBoolean = isConstrained && mConstraints.isConstrainedToBoolean(key);

            // Nonzero only when the attribute is a resource reference.
            int attributeResourceValue = parser.getAttributeResourceValue(index, 0);
            // if we treat this attribute as a resource, just return the value here.
            if(toResult) {
                // Returned even when it is 0, that is when the attribute holds plain text.
                return attributeResourceValue;
            }
            // otherwise interpret it as an actual value
            String attributeValue = parser.getAttributeValue(index);
            // try to resolve the attribute as an actual resource
            if(attributeResourceValue != 0) {
                // try to parse it
                try {
                    // A referenced value whose type clashes with the forced type is replaced: raw
                    // attribute text for string, 0 for integer, 0f for float and false for
                    // boolean.
                    Object actualValue = resolveResource(key, attributeResourceValue);
                    if(toString && !(actualValue instanceof String)) {
                        return attributeValue;
                    }
                    if(toInt && !(actualValue instanceof Integer)) {
                        return 0;
                    }
                    if(toFloat && !(actualValue instanceof Float)) {
                        return 0f;
                    }
                    if(toBoolean && !(actualValue instanceof Boolean)) {
                        return false;
                    }
                    // May be null when resolveResource meets a type it does not map; a forced type
                    // turns that null into its fallback above.
                    return actualValue;
                } catch(Resources.NotFoundException e) {
                    JSALogUtil.e("error parsing resource as drawable: " + attributeResourceValue + " for attribute: " + key);
                    // A reference that cannot be loaded is returned as its raw id, even when a
                    // type is forced.
                    return attributeResourceValue;
                }
            }
            // Plain text with a forced type: number parse failures give 0 or 0f, and boolean is
            // true only for "true" in any letter case.
            if(toString) {
                return attributeValue;
            }
            if(toInt) {
                try {
                    return Integer.parseInt(attributeValue);
                }
                catch(NumberFormatException e) {
                    return 0;
                }
            }
            if(toFloat) {
                try {
                    return Float.parseFloat(attributeValue);
                }
                catch(NumberFormatException e) {
                    return 0f;
                }
            }
            if(toBoolean) {
                return "true".equalsIgnoreCase(attributeValue);
            }
            //try to parse the attribute into an integer value
            try {
                // Integer is tried before float, so "3" becomes Integer 3 while "3.0" becomes
                // Float 3.0.
                return Integer.parseInt(attributeValue);
            } catch(NumberFormatException e) {}
            // try to parse it into a float value
            try {
                return Float.parseFloat(attributeValue);
            } catch(NumberFormatException e) {}
            // try to parse it into a boolean value, ignoring case
            if("true".equalsIgnoreCase(attributeValue)) {
                return true;
            }
            if("false".equalsIgnoreCase(attributeValue)) {
                return false;
            }
            // if it's not a number, return it as a string.
            return attributeValue;
        }

        private Object resolveResource(String key, int attributeResourceValue)
                throws Resources.NotFoundException
        {
            // resolveRefs true follows reference chains, so the switch sees the final value's
            // type.
            mResources.getValue(attributeResourceValue, mReusableTypedValue, true);
            switch(mReusableTypedValue.type) {
                case TypedValue.TYPE_STRING:
                    // A string-typed value whose density differs from DENSITY_DEFAULT is loaded as
                    // a drawable; otherwise the CharSequence held in the TypedValue is returned.
                    if(mReusableTypedValue.density == TypedValue.DENSITY_DEFAULT) {
                        return mReusableTypedValue.string;
                    }
                    else {
                        return mResources.getDrawable(attributeResourceValue);
                    }
                // Decimal and hex integers both come back as the raw int data.
                case TypedValue.TYPE_INT_DEC:
                case TypedValue.TYPE_INT_HEX:
                    return mReusableTypedValue.data;
                // Every color format comes back as an int from getColor.
                case TypedValue.TYPE_INT_COLOR_ARGB8:
                case TypedValue.TYPE_INT_COLOR_RGB8:
                case TypedValue.TYPE_INT_COLOR_ARGB4:
                case TypedValue.TYPE_INT_COLOR_RGB4:
                    return mResources.getColor(attributeResourceValue);
                case TypedValue.TYPE_INT_BOOLEAN:
                    return mReusableTypedValue.data != 0;
                // getDimension converts the dimension to a float in pixels for the current display
                // metrics.
                case TypedValue.TYPE_DIMENSION:
                    return mResources.getDimension(attributeResourceValue);
                case TypedValue.TYPE_FLOAT:
                    return mReusableTypedValue.getFloat();
                //arrays are not handled.
                case TypedValue.TYPE_ATTRIBUTE:
                case TypedValue.TYPE_NULL:
                case 8: // TypedValue.TYPE_DYNAMIC_ATTRIBUTE, absent from this platform jar
                case 7: // TypedValue.TYPE_DYNAMIC_REFERENCE, absent from this platform jar
                // Unmapped types give null, which resolveValue passes on unless a forced type
                // replaces it.
                case TypedValue.TYPE_REFERENCE:
                default:
                    return null;
            }
        }
    }

    /**
     * Called once per attribute of an item while the parser sits on that item; index is the
     * attribute's position and key its name.
     */
    public interface ResourceAttributeValueResolver<T> {
        T resolveValue(String key, XmlResourceParser parser, int index);
    }
}
