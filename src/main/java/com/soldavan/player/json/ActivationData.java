/*
 * Gson model for activation replies, mapping capitalized JSON keys onto the activation code and
 * both registration key fields.
 */
package com.soldavan.player.json;

import com.google.gson.annotations.SerializedName;

public class ActivationData {
    @SerializedName("ActivationCode")
    public String activationCode;
    @SerializedName("EncryptedRegistrationKey")
    public String encryptedRegistrationKey;
    @SerializedName("RegistrationKey")
    public String registrationKey;
}
