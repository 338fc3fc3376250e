package com.talredex.Mirivex.Radio.Parser;

import java.util.List;

/**
 * A downloaded playlist file read into its entries, in file order. The list is mutable: the
 * player takes entries off its head as it plays them.
 */
public interface PlaylistParser {

    /**
     * Each call gives the same list, so entries taken off it stay gone.
     */
    List<String> getUrls();
}
