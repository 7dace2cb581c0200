package com.calderex.phoneposapi.personalisationapi.data;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import json.ConfirmCallback;
import lombok.Data;

@Data
public class PersonalisationOptions
{
	/**
	 * Map that can hold key values pair of additional data. That data will be then pass into the
	 * main library
	 */
	private final Map<String, String> additionalData = new HashMap<>();

	private ScreenOrientation screenOrientation;

	private NfcImagePosition nfcImagePosition;

	private Boolean          secondaryDisplayEnabled;

	private AttestationProvider attestationProvider;

	private Boolean nfcReaderPlatformSoundsEnabled = null;

	private GarnoMexTheme   appTheme;
	private TerminalTheme   terminalTheme;
	public  Boolean deepLinkApiEnabled;

	/**
	 * @param screenOrientation           PORTRAIT, LANDSCAPE or NONE are the options
	 * @param nfcImagePosition            POSITION_DOWN, POSITION_UP, POSITION_LEFT, POSITION_RIGHT or NO_IMAGE
	 * @param secondaryDisplayEnabled     flag to tell GarnoMex to mirror the content to the secondary
	 *                                    display
	 * @param attestationProvider         provider to use to get the integrity of the user's environment
	 * @param nfcReaderPlatformSoundsEnabled Enables platform sounds. 'null' leaves it unset.
	 * @param appTheme                    optional additional theme UI customisation
	 * @param terminalTheme               optional terminal theme
	 * @param deepLinkApiEnabled          flag to enable or disable the deep link api
	 */
	public PersonalisationOptions(ScreenOrientation screenOrientation,
	                              NfcImagePosition nfcImagePosition,
	                              Boolean secondaryDisplayEnabled,
	                              AttestationProvider attestationProvider,
	                              Boolean nfcReaderPlatformSoundsEnabled,
	                              GarnoMexTheme appTheme,
	                              TerminalTheme terminalTheme,
	                              Boolean deepLinkApiEnabled)
	{
		this.screenOrientation = screenOrientation;
		this.nfcImagePosition = nfcImagePosition;
		this.secondaryDisplayEnabled = secondaryDisplayEnabled;
		this.attestationProvider = attestationProvider;
		this.nfcReaderPlatformSoundsEnabled = nfcReaderPlatformSoundsEnabled;
		this.appTheme = appTheme;
		this.terminalTheme = terminalTheme;
		this.deepLinkApiEnabled = deepLinkApiEnabled;
	}

	/**
	 * Putting an existing key again replaces its earlier value.
	 */
	public void addAdditionalData(String key, String value)
	{
		this.additionalData.put(key, value);
	}

	public enum ScreenOrientation {PORTRAIT, LANDSCAPE, NONE}

	public enum AttestationProvider {GOOGLE_PLAY_INTEGRITY, ZIMPERIUM_ZDEFEND}

	public enum NfcImagePosition
	{NO_IMAGE, POSITION_RIGHT, POSITION_LEFT, POSITION_DOWN, POSITION_UP}

	public enum TerminalTheme {NONE, BLUE, DARK_BLUE, WHITE_BLACK, DARK_GRAY, DARK_GRAY_ORANGE}

	/**
	 * Only non-null fields are written, so an unset option is absent from the JSON rather than
	 * null. Entries from additionalData are added last, so a key such as "screenOrientation"
	 * replaces the typed value written above.
	 */
	public JsonObject getJson()
	{
		JsonObject json = new JsonObject();

		if (screenOrientation != null)
		{
			json.addProperty("screenOrientation",
			                 screenOrientation.name());
		}

		if (attestationProvider != null)
		{
			json.addProperty("attestationProvider",
			                 attestationProvider.name());
		}

		// the app theme is serialised into a JSON string
		if (appTheme != null)
		{
			// The theme arrives as a string value, so the receiver has to parse it again.
			json.addProperty("appTheme", ConfirmCallback.gson.toJson(appTheme));
		}

		if (nfcReaderPlatformSoundsEnabled != null)
		{
			// Written as a JSON boolean, not as the text "true" or "false".
			json.addProperty("nfcReaderPlatformSoundsEnabled", nfcReaderPlatformSoundsEnabled);
		}

		if (deepLinkApiEnabled != null)
		{
			json.addProperty("deepLinkApiEnabled",
			                 deepLinkApiEnabled);
		}

		if (nfcImagePosition != null)
		{
			json.addProperty("nfcImagePosition",
			                 nfcImagePosition.name());
		}

		if (secondaryDisplayEnabled != null)
		{
			json.addProperty("secondaryDisplayEnabled",
			                 secondaryDisplayEnabled);
		}

		if (terminalTheme != null)
		{
			json.addProperty("terminalTheme",
			                 terminalTheme.name());
		}

		// HashMap iteration order is unspecified, so the order of these extra properties can vary.
		// A null value is written as JSON null.
		additionalData.keySet().forEach(
				(key) ->
				{
					json.addProperty(key,
					                 additionalData.get(key));
				});

		return json;
	}

	/**
	 * Adds one additionalData entry to the JSON; the entry point DeviceResultConsumer calls for
	 * the keys of additionalData.
	 */
	public static void a(PersonalisationOptions options, JsonObject json, String key)
	{
		json.addProperty(key, options.additionalData.get(key));
	}

	/**
	 * Gson output for this class is exactly getJson(), not a reflection of its fields. The type
	 * and context are ignored.
	 */
	public static class Serialiser implements JsonSerializer<PersonalisationOptions>
	{
		@Override
		public JsonElement serialize(PersonalisationOptions src,
		                             Type type,
		                             JsonSerializationContext context)
		{
			return src.getJson();
		}
	}

	/**
	 * With every option null, getJson() emits only the additionalData entries.
	 */
	public PersonalisationOptions()
	{

	}
}
