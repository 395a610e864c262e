/*
 * Gson-mapped pair read from the keys ResultType and IsoLanguageCode. Both are typed Object, so
 * Gson stores whatever JSON value arrives in its generic form, such as a string, double, map or
 * list, and callers must check the runtime type before using it.
 */
package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MetaData {

    @SerializedName("ResultType")
    @Expose
    private Object ResultType;
    @SerializedName("IsoLanguageCode")
    @Expose
    private Object IsoLanguageCode;

    /**
     * @return
     * The ResultType
     */
    public Object getResultType() {
        return ResultType;
    }

    /**
     * @param ResultType
     * The ResultType
     */
    public void setResultType(Object ResultType) {
        this.ResultType = ResultType;
    }

    /**
     * @return
     * The IsoLanguageCode
     */
    public Object getIsoLanguageCode() {
        return IsoLanguageCode;
    }

    /**
     * @param IsoLanguageCode
     * The IsoLanguageCode
     */
    public void setIsoLanguageCode(Object IsoLanguageCode) {
        this.IsoLanguageCode = IsoLanguageCode;
    }

}
