package com.zalronix.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** Settings of symbols that are not in the preset table. */
class SymbolCacheTest {

    @Test
    void goldNameEndingInUsdGetsGoldSettings() {
        SymbolCache.SymbolSettings gold = SymbolCache.getInstance().getSymbolSettings("GOLDUSD");

        assertEquals(100, gold.contractSize);
        assertEquals("CFD", gold.profitMode);
    }
}
