/*
 * Tests WirelessNetworkManager on its own, with no level. A connection whose exporter is not
 * registered is ignored. Connections can be read from either end, and unregistering an endpoint
 * removes its connections.
 */
package com.example.examplemod.network;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class WirelessNetworkManagerTest {

    @Test
    void connectionsNeedRegisteredEndpointsAndEndWithThem() {
        WirelessNetworkManager manager = new WirelessNetworkManager();
        UUID exporter = UUID.randomUUID();
        UUID importer = UUID.randomUUID();
        UUID otherImporter = UUID.randomUUID();
        manager.registerImporter(importer, Level.OVERWORLD, new BlockPos(0, 0, 0));
        manager.registerImporter(otherImporter, Level.OVERWORLD, new BlockPos(1, 0, 0));
        // The exporter is not registered yet, so this connection is not made.
        manager.createConnection(exporter, importer);
        assertEquals(0, manager.getTotalConnectionCount());

        manager.registerExporter(exporter, Level.OVERWORLD, new BlockPos(2, 0, 0));
        manager.createConnection(exporter, importer);
        manager.createConnection(exporter, otherImporter);
        // One exporter can connect to several importers; the set comparison ignores their order.
        assertEquals(Set.of(importer, otherImporter), Set.copyOf(manager.getConnectedImporters(exporter)));
        assertEquals(List.of(exporter), manager.getConnectedExporters(importer));
        assertEquals(2, manager.getAllImporters().size());
        // Only the connection to the removed importer ends; the one to otherImporter stays.
        manager.unregisterImporter(importer);
        assertEquals(List.of(otherImporter), manager.getConnectedImporters(exporter));
        // Removing the exporter ends its last connection and empties the exporter list.
        manager.unregisterExporter(exporter);
        assertEquals(0, manager.getTotalConnectionCount());
        assertEquals(0, manager.getAllExporters().size());
    }
}
