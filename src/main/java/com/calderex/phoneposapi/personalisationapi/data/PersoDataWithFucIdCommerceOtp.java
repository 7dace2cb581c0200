/*
 * Pairs the OTP action with a FUC, an IdCommerce value and a list of OTP delivery types, which the
 * inherited provideData serializes with Gson. There is no builder, so instances come from the
 * three-argument constructor or from the no-argument constructor plus setters.
 */
package com.calderex.phoneposapi.personalisationapi.data;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;
import com.calderex.phoneposapi.personalisationapi.constants.PersonalisationAction;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;
import json.Command2;

/**
 * Data holder for the flow using FUC, IdCommerce and OTP.
 * @see PersoBaseDataProvider.
 */
@EqualsAndHashCode(callSuper = true)
@Data
@NoArgsConstructor
@ToString
public class PersoDataWithFucIdCommerceOtp extends PersoBaseDataProvider {

    @SerializedName("fuc")
    private String fuc;

    @SerializedName("idCommerce")
    private String idCommerce;

    /**
     * Gson hands this list to the Command2 adapter instead of using its default list handling.
     */
    @JsonAdapter(Command2.class)
    private List<OtpServiceType> otpServiceType;

    /**
     * The list reference is stored as passed, so later changes by the caller show up in the
     * serialized data.
     */
    public PersoDataWithFucIdCommerceOtp(String fuc, String idCommerce, List<OtpServiceType> otpServiceType) {
        this.fuc = fuc;
        this.idCommerce = idCommerce;
        this.otpServiceType = otpServiceType;
    }

    @Override
    public PersonalisationAction provideAction() {
        return PersonalisationAction.OTP;
    }
}
