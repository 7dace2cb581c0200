package com.calderex.phoneposapi.personalisationapi.data;

import com.google.gson.annotations.SerializedName;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * this is a union type meaning that it encapsulates both the different ways that the Environment
 * can be set and also allows Gson to serialise those into a common type.
 */

@Data
@NoArgsConstructor
@AllArgsConstructor
@Builder(
	access = AccessLevel.PUBLIC,
	builderClassName = "GarnoMexEnvironmentBuilder",
	setterPrefix = "with"
)
public class GarnoMexEnvironment
{
	@SerializedName ("apiKey")
	private String apiKey;

	@SerializedName ("apiSecret")
	private String apiSecret;

	/**
	 * Transient, so Gson never writes or reads applicationId. Only apiKey and apiSecret appear in
	 * the JSON.
	 */
	@Getter
	private transient String applicationId;

	/**
	 * Leaves apiKey and apiSecret null, and Gson by default omits null fields.
	 */
	public GarnoMexEnvironment(String applicationId)
	{
		this.applicationId = applicationId;
	}
}
