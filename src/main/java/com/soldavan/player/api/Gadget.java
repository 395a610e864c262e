/*
 * Named gadget with an id and URL, whose settings come as an iterator of name and value Option
 * pairs.
 */
package com.soldavan.player.api;

import java.util.Iterator;

public interface Gadget {

    String getName();

    String getId();

    String getUrl();

    Iterator<? extends Option> getOptions();
}
