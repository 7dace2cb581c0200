/*
 * Gson-mapped payload that carries a terminal id and a list of OtpServiceType entries, and reports
 * the OTP personalisation action to code that uses PersoBaseDataProvider. Lombok adds accessors,
 * equals/hashCode that include superclass state, a no-arg constructor, and a builder.
 */
package com.calderex.phoneposapi.personalisationapi.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.calderex.phoneposapi.personalisationapi.constants.PersonalisationAction;

import java.util.List;

import json.Command2;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
public class PersoDataWithTidAndOtp extends PersoBaseDataProvider {

    @SerializedName("terminalId")
    private String terminalId;

    /**
     * Gson reads and writes this list through the Command2 adapter, under the JSON key
     * "otpServiceType" taken from the field name.
     */
    @JsonAdapter(Command2.class)
    private List<OtpServiceType> otpServiceType;


    /**
     * Builder methods are named withTerminalId and withOtpServiceType; the list is stored by
     * reference, not copied.
     */
    @Builder(setterPrefix = "with")
    public PersoDataWithTidAndOtp(String terminalId, List<OtpServiceType> otpServiceType) {
        super();
        this.terminalId = terminalId;
        this.otpServiceType = otpServiceType;
    }


    @Override
    public PersonalisationAction provideAction() {
        return PersonalisationAction.OTP;
    }

}
