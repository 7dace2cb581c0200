package com.calderex.phoneposapi.personalisationapi.data;

import com.calderex.phoneposapi.personalisationapi.constants.PersonalisationAction;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import json.ConfirmCallback;

/**
 * An abstract representation of the data provider.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public abstract class PersoBaseDataProvider {

    /**
     * Marked transient, so default Gson serialization leaves options out of provideData().
     * getOptions() serializes them separately.
     */
    private transient PersonalisationOptions options;

    /**
     * Each data provider must provide the corresponding action.
     * @return the action
     */
    public abstract PersonalisationAction provideAction();

    /**
     * Generates a json representation of this object.
     * @return json string of the Personalization data.
     */
    public String provideData() {
        return ConfirmCallback.gson.toJson(this);
    }

    /**
     * Replaces the Lombok getter and returns JSON, not the options object.
     */
    public String getOptions() {
        return ConfirmCallback.gson.toJson(options);
    }
}
