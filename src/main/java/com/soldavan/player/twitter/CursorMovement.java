/*
 * Gson-mapped pair of strings read from the JSON keys Next and Previous; a key missing from the
 * JSON leaves its field null, and the setters only replace the stored reference without any
 * checks.
 */
package com.soldavan.player.twitter;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class CursorMovement {

    @SerializedName("Next")
    @Expose
    private String Next;
    @SerializedName("Previous")
    @Expose
    private String Previous;

    /**
     * @return
     * The Next
     */
    public String getNext() {
        return Next;
    }

    /**
     * @param Next
     * The Next
     */
    public void setNext(String Next) {
        this.Next = Next;
    }

    /**
     * @return
     * The Previous
     */
    public String getPrevious() {
        return Previous;
    }

    /**
     * @param Previous
     * The Previous
     */
    public void setPrevious(String Previous) {
        this.Previous = Previous;
    }

}
