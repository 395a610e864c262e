package com.soldavan.player.json;

/**
 * Top-level wrapper: the document's root object holds one "soldavan" key.
 */
public class JSON {
    public SoldaVan soldavan;
}
