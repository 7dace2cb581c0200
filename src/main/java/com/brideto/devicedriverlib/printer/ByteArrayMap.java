package com.brideto.devicedriverlib.printer;

import java.util.HashMap;

/**
 * The data of a print job: objects under their print data keys.
 */
public final class ByteArrayMap extends HashMap<PrintDataKey, Object> {
}
