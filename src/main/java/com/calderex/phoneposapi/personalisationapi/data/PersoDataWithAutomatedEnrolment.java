/*
 * Pairs the automated-enrolment action with an external device id and a token, which the inherited
 * provideData turns into JSON through Gson. Instances come from the Lombok builder with
 * "with"-prefixed setters, or from either constructor.
 */
package com.calderex.phoneposapi.personalisationapi.data;

import com.google.gson.annotations.SerializedName;
import com.calderex.phoneposapi.personalisationapi.constants.PersonalisationAction;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Data holder for automated enrolment.
 * @see PersoBaseDataProvider.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
@AllArgsConstructor
@ToString
@Builder(setterPrefix = "with")
public class PersoDataWithAutomatedEnrolment extends PersoBaseDataProvider {

    /**
     * The SerializedName value fixes the JSON key, so renaming this field leaves the output
     * unchanged.
     */
    @SerializedName("externalDeviceId")
    private String externalDeviceId;

    @SerializedName("token")
    private String token;

    @Override
    public PersonalisationAction provideAction() {
        return PersonalisationAction.AUTOMATED_ENROLMENT;
    }
}
