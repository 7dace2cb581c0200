package eu.elnerex.mapi.opi.ch;

import app.files2.Message2;

/**
 * The short names under which callers reach the helpers of {@link OpiChHelpers}. Each one hands
 * on to the helper of the same job.
 */
public abstract class a_2 extends OpiChHelpers {

    /** The keyboard type whose name is given; NO_HARDWARE_KEYBOARD when none matches. */
    public static int a(String name) {
        return parseKeyboardType(name);
    }

    /** The position (0-based) of a 1-based type code. Code 0 stands for no value. */
    public static int b(int i) {
        if (i == 0) {
            throw null;
        }
        return i - 1;
    }

    public static Message2 e(Exception exception, StringBuilder sb, String msg, String tag) {
        return failWithException(exception, sb, msg, tag);
    }

    public static String f(int i, int i2, String str, String str2, String str3) {
        return joinWithNumbers(i, i2, str, str2, str3);
    }

    public static String g(String str, String str2) {
        return concatStrings(str, str2);
    }

    public static String h(StringBuilder sb, int i, String str) {
        return appendIntAndString(sb, i, str);
    }

    public static String i(StringBuilder sb, String str, String str2) {
        return appendTwoStrings(sb, str, str2);
    }

    public static StringBuilder j(String str, String str2, String str3) {
        return concatThreeStrings(str, str2, str3);
    }

    public static void m(StringBuilder sb, String str, String str2, String str3, String str4) {
        appendFourStrings(sb, str, str2, str3, str4);
    }

    public static String p(int i) {
        return keyboardTypeName(i);
    }

    public static String q(int i) {
        return messageTypeName(i);
    }

    public static String r(int i) {
        return orientationName(i);
    }

    public static String s(int i) {
        return permissionName(i);
    }

    public static String t(int i) {
        return lockStateName(i);
    }

    public static String u(int i) {
        return resultName(i);
    }

    public static int v(String tareType) {
        return tareTypeFromString(tareType);
    }
}
