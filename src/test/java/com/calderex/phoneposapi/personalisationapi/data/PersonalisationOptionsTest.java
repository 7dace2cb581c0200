/*
 * Builds personalisation options with some fields set and others null, adds extra data, and checks
 * the JSON from getJson. Extra keys override set options, null options are left out, and the app
 * theme is embedded as a JSON string.
 */
package com.calderex.phoneposapi.personalisationapi.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;

/** The personalisation options handed to the phone-POS app as JSON. */
public class PersonalisationOptionsTest {

    @Test
    public void onlySetOptionsAreWrittenAndExtraDataOverridesThem() {
        GarnoMexTheme.Stylesheet day = new GarnoMexTheme.Stylesheet();
        day.colorButton = "#FF0000";
        // The constructor is positional; the null arguments should produce no keys in the JSON.
        PersonalisationOptions options = new PersonalisationOptions(
                PersonalisationOptions.ScreenOrientation.PORTRAIT, null, null, null, false,
                new GarnoMexTheme(day), PersonalisationOptions.TerminalTheme.DARK_BLUE, null);
        // This overrides the PORTRAIT given to the constructor.
        options.addAdditionalData("screenOrientation", "LANDSCAPE");
        options.addAdditionalData("merchantRef", "M-1");
        JsonObject json = options.getJson();
        assertEquals("LANDSCAPE", json.get("screenOrientation").getAsString());
        assertEquals("M-1", json.get("merchantRef").getAsString());
        // A false value is still written, unlike the null options that are left out.
        assertFalse(json.get("nfcReaderPlatformSoundsEnabled").getAsBoolean());
        assertEquals("DARK_BLUE", json.get("terminalTheme").getAsString());
        assertFalse(json.has("nfcImagePosition") || json.has("deepLinkApiEnabled"));
        // appTheme holds a string of JSON, not an object, so it is parsed a second time to reach
        // the day stylesheet.
        JsonObject theme = JsonParser.parseString(json.get("appTheme").getAsString()).getAsJsonObject();
        assertEquals("#FF0000", theme.getAsJsonObject("day").get("colorButton").getAsString());
    }
}
