package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The ids are Strings. A JSON number here is read as its literal text, so long ids are not rounded
 * as they would be in a Double.
 */
public class Identifier {

    @SerializedName("ID")
    @Expose
    private String ID;
    @SerializedName("UserID")
    @Expose
    private String UserID;
    @SerializedName("ScreenName")
    @Expose
    private String ScreenName;

    /**
     * @return
     * The ID
     */
    public String getID() {
        return ID;
    }

    /**
     * @param ID
     * The ID
     */
    public void setID(String ID) {
        this.ID = ID;
    }

    /**
     * @return
     * The UserID
     */
    public String getUserID() {
        return UserID;
    }

    /**
     * @param UserID
     * The UserID
     */
    public void setUserID(String UserID) {
        this.UserID = UserID;
    }

    /**
     * @return
     * The ScreenName
     */
    public String getScreenName() {
        return ScreenName;
    }

    /**
     * @param ScreenName
     * The ScreenName
     */
    public void setScreenName(String ScreenName) {
        this.ScreenName = ScreenName;
    }

}
