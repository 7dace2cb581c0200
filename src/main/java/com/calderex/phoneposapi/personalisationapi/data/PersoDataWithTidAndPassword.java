/*
 * Gson-mapped payload with a terminal id, a password and OtpServiceType entries that, like the
 * terminal-id-only payload, reports the OTP action. There is no builder, so it is filled by the
 * three-argument constructor or by Lombok setters.
 */
package com.calderex.phoneposapi.personalisationapi.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.calderex.phoneposapi.personalisationapi.constants.PersonalisationAction;

import java.util.List;

import json.Command2;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
public class PersoDataWithTidAndPassword extends PersoBaseDataProvider {
    /**
     * The field is named tId, but the JSON key is "terminalId", the same key the other OTP payload
     * uses.
     */
    @SerializedName("terminalId")
    private String tId;
    @SerializedName("password")
    private String password;
    /**
     * Serialized through the Command2 adapter under the key "otpServiceType".
     */
    @JsonAdapter(Command2.class)
    private List<OtpServiceType> otpServiceType;

    /**
     * Values are stored as given, with no null checks or copying.
     */
    public PersoDataWithTidAndPassword(String tId, String password, List<OtpServiceType> otpServiceType) {
        this.tId = tId;
        this.password = password;
        this.otpServiceType = otpServiceType;
    }

    @Override
    public PersonalisationAction provideAction() {
        return PersonalisationAction.OTP;
    }
}
