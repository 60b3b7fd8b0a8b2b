/*
 * Checks that the holders stay empty until WirelessExample.loadMod fires registration. After that,
 * each block item must wrap its own block, and both block entity types must resolve.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import example.WirelessExample;
import org.junit.jupiter.api.Test;

class ExampleModTest {

    @Test
    void registrationResolvesBlocksItemsAndBlockEntityTypes() {
        // Must come before loadMod, because once registration fires the holder resolves.
        assertThrows(NullPointerException.class, ExampleMod.WIRELESS_IMPORTER_BLOCK::get);
        WirelessExample.loadMod();
        assertSame(ExampleMod.WIRELESS_IMPORTER_BLOCK.get(), ExampleMod.WIRELESS_IMPORTER_BLOCK_ITEM.get().getBlock());
        assertSame(ExampleMod.WIRELESS_EXPORTER_BLOCK.get(), ExampleMod.WIRELESS_EXPORTER_BLOCK_ITEM.get().getBlock());
        assertNotNull(ExampleMod.WIRELESS_IMPORTER_BLOCK_ENTITY.get());
        assertNotNull(ExampleMod.WIRELESS_EXPORTER_BLOCK_ENTITY.get());
    }
}
