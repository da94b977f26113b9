package com.callazo.green.core.process.executable;

import com.callazo.green.common.CJProductDirectories;
import com.callazo.green.core.data.NodeType;
import com.callazo.green.core.database.CoreDatabaseServer;
import com.callazo.green.core.process.ShellFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Node types and a small model for the commands on equipment, definitions and devices: below a
 * name of the test's own, a definition "def" (template sp=20, fan=off; value set "cool" giving
 * sp=18), an equipment "ahu" of it (sp=21 and a node "old" the template lacks) and a device "dev"
 * with a driver.
 */
final class ModelFixture {
    private ModelFixture() {
    }

    static void nodeTypes() throws Exception {
        ShellFixture.start();
        File table = new File(CJProductDirectories.getResourcesDir(), NodeType.TABLE_FILE_NAME);
        Files.createDirectories(table.getParentFile().toPath());
        Files.write(table.toPath(), ("category.network_child=0x20\ncategory.bacnet=0x100\ncategory.device=0x1000\n"
                + "category.equipment=0x2000\ncategory.instance=0x200000\ncategory.driver=0x100000\ncategory.definition=0x400000\n"
                + "type.204=bacnet_device,device,bacnet,network_child\n"
                + "type.233=bacnet_router,device,bacnet,network_child\n"
                + "category.point=0x10\ntype.105=site\ntype.202=network\ntype.230=trend_log,point\ntype.231=analog_point,point\n"
                + "type.207=bacnet_equipment,equipment,instance\ntype.210=driver,driver\ntype.300=definition,definition,equipment\n")
                .getBytes(StandardCharsets.UTF_8));
    }

    /** Builds the model below /trees/geographic/name and returns that path. */
    static String model(String name) throws Exception {
        nodeTypes();
        String base = "/trees/geographic/" + name;
        CoreDatabaseServer.putNode(base + "/def/~nodetype", "300");
        CoreDatabaseServer.putNode(base + "/def/sp", "20");
        CoreDatabaseServer.putNode(base + "/def/fan", "off");
        CoreDatabaseServer.putNode(base + "/def/~valuesets/cool", "Cooling");
        CoreDatabaseServer.putNode(base + "/def/~valuesets/cool/sp", "18");
        CoreDatabaseServer.putNode(base + "/ahu/~nodetype", "207");
        CoreDatabaseServer.putNode(base + "/ahu/~definition", base + "/def");
        CoreDatabaseServer.putNode(base + "/ahu/sp", "21");
        CoreDatabaseServer.putNode(base + "/ahu/old", "1");
        CoreDatabaseServer.putNode(base + "/dev/~nodetype", "204");
        CoreDatabaseServer.putNode(base + "/dev/~deviceid", "8:" + (1000 + Math.abs(name.hashCode() % 1000)));
        CoreDatabaseServer.putNode(base + "/dev/drv/~nodetype", "210");
        return base;
    }
}
