package com.example.examplemod.inventory;

import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Item buffer of the wireless importer and exporter.
 */
public class WirelessItemStackHandler extends ItemStackHandler {

    /**
     * Size is the slot count; the exporter passes 1000.
     */
    public WirelessItemStackHandler(int size) {
        super(size);
    }
}
