/*
 * Name and value string pair used for module, control and gadget settings.
 */
package com.soldavan.player.api;

public interface Option {
    String getName();

    String getValue();
}
