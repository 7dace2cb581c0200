package com.brideto.devicedriverlib.printer;

import java.util.HashMap;

/**
 * A map of string keys to byte array values.
 */
public final class ByteArrayMap extends HashMap<String, byte[]> {
}
