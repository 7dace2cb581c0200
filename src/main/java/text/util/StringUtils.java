package text.util;

import app.group.BiActionConsumer;

import eu.elnerex.mapi.opi.nl.state_machines.c_2;

import collect.CollectorCharacteristics;
import collect.JoinCollector;
import collect.JoinDelimiter;
import collect.JoinSupplier;

import java.util.ArrayList;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public abstract class StringUtils {
    public static final int DEFAULT_INDEX;

    static {
        DEFAULT_INDEX = 0;
        Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    }

    public static boolean isNotEmpty( CharSequence str) {
        return !(str == null ||( str.length() == 0));
    }

    public static String joinWithSpaces(Object[] items) {
        if (items == null) {
            return null;
        }
        int length = items.length;
        String delimiter = String.valueOf(' ');
        Stream stream = Stream.of(items)
                .skip(0)
                .limit(Math.max(0, length));
        c_2 accumulator = new c_2(26);
        return (String) stream.collect(new JoinCollector(new JoinDelimiter(delimiter), new BiActionConsumer(accumulator), new JoinSupplier(), new c_2(28), CollectorCharacteristics.DEFAULT));
    }

    public static String[] splitUnderscores(String str) {
        if (str == null) {
            return null;
        }
        int strLen = str.length();
        String[] empty = ValueChecks.EMPTY_STRINGS;
        if (strLen == 0) {
            return empty;
        }
        ArrayList list = new ArrayList<>();
        int i = 0;
        int sublen = 0;
        int start = 0;
        while (i < strLen) {
            char ch = str.charAt(i);
            if (ch == '_') {
                if (sublen != 0) {
                    list.add(str.substring(start, i));
                    sublen = 0;
                }
                start = i + 1;
                i = start;
                continue;
            }
            ++i;
            sublen = 1;
        }
        if (sublen != 0) {
            list.add(str.substring(start, i));
        }
        return (String[]) list.toArray(empty);
    }

    public static String[] splitByCharType(String str) {
        if (str == null) {
            return null;
        }
        boolean isEmpty = str.isEmpty();
        String[] empty = ValueChecks.EMPTY_STRINGS;
        if (isEmpty) {
            return empty;
        }
        char[] c = str.toCharArray();
        ArrayList list = new ArrayList<>();
        int tokenStart = 0;
        int currentType = Character.getType(c[tokenStart]);

        for (int pos = tokenStart + 1; pos < c.length; pos++) {
            int type = Character.getType(c[pos]);
            if (type != currentType) {
                if (type == 2 && currentType == 1) {
                    int newTokenStart = pos - 1;
                    if (newTokenStart != tokenStart) {
                        list.add(new String(c, tokenStart, newTokenStart - tokenStart));
                        tokenStart = newTokenStart;
                    }
                } else {
                    list.add(new String(c, tokenStart, pos - tokenStart));
                    tokenStart = pos;
                }

                currentType = type;
            }
        }

        list.add(new String(c, tokenStart, c.length - tokenStart));
        return (String[]) list.toArray(empty);
    }
}
