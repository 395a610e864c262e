package com.soldavan.player.aeris;

/**
 * The envelope of an observations answer, filled by Gson: "success" and, when it is true, the
 * "response" object.
 */
public class AerisCall {
    private boolean success;
    private Response response;

    public boolean getSuccess() {
        return success;
    }

    public Response getResponse() {
        return response;
    }
}
