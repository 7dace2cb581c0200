package constraints;

import android.content.Context;
import android.graphics.Color;

import org.xmlpull.v1.XmlPullParser;

import java.util.HashMap;

/**
 * Reads a CustomAttribute or CustomMethod tag into a constraint's custom attributes: the name in
 * attributeName (methodName for a method) and the value of the custom... attribute, by its type.
 */
public final class CustomAttributes {

    public static void parse(Context context, XmlPullParser parser, HashMap<String, Object> customAttributes) {
        String name = null;
        Object value = null;
        for (int index = 0; index < parser.getAttributeCount(); index++) {
            String attribute = parser.getAttributeName(index);
            String text = parser.getAttributeValue(index);
            if ("attributeName".equals(attribute) || "methodName".equals(attribute)) {
                name = text;
            } else if ("customBoolean".equals(attribute)) {
                value = Boolean.valueOf(text);
            } else if ("customColorValue".equals(attribute) || "customColorDrawableValue".equals(attribute)) {
                value = text.startsWith("#") ? (Object) Color.parseColor(text) : text;
            } else if ("customIntegerValue".equals(attribute)) {
                value = Integer.valueOf(text);
            } else if ("customFloatValue".equals(attribute)) {
                value = Float.valueOf(text);
            } else if (attribute.startsWith("custom")) {
                value = text;
            }
        }
        if (name != null) {
            customAttributes.put(name, value);
        }
    }
}
