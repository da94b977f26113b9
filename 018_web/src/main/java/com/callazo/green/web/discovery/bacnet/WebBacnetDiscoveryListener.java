package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.common.Constant;
import com.callazo.green.core.bacnet.discovery.DeviceFinder;
import com.callazo.green.core.bacnet.discovery.Phase;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;
import com.callazo.green.core.data.AbstractChangeWatcherGlobal;
import com.callazo.green.core.data.CoreEquipmentNode;
import com.callazo.green.core.data.CoreHWDevice;
import com.callazo.green.core.data.CoreNetwork;
import com.callazo.green.core.data.CoreNode;
import com.callazo.green.core.data.CoreSiteNode;
import com.callazo.green.core.data.NodeAttribute;

import java.util.List;

/**
 * Hears of the devices a discovery changes (by database id), or that everything changed: it
 * follows the device finders (a device's data changed, a finder went into another phase) and
 * watches the database for changes of sites, networks, devices and equipment (the entries of the
 * discovery tree), and tells of them. The discovery gives it the cache of the session's discovery
 * states.
 */
public abstract class WebBacnetDiscoveryListener extends AbstractChangeWatcherGlobal implements DeviceFinder.Observer {

    protected DeviceDiscoveryCacheManager cache;

    public void setCache(DeviceDiscoveryCacheManager cache) {
        this.cache = cache;
    }

    public abstract void update(Long dbid);

    public abstract void updateAll();

    @Override
    public void changed(UIDeviceData data) {
        update(data.getDbid());
    }

    @Override
    public void phased(Phase oldPhase, Phase newPhase, DeviceFinder finder) {
        updateAll();
    }

    @Override
    public boolean isChangeMine(Long dbid, CoreNode node, List<NodeAttribute> changedAttributes) {
        return node instanceof CoreHWDevice || node instanceof CoreEquipmentNode
                || node instanceof CoreNetwork || node instanceof CoreSiteNode;
    }

    @Override
    public void nodeAdd(Long dbid) {
        update(dbid);
    }

    @Override
    public void childAdd(Object parentKey, Long parentDbid, Long childDbid) {
        update(parentDbid);
    }

    @Override
    public void nodeDelete(Object nodeKey, Long nodeDbid) {
        update(nodeDbid);
    }

    @Override
    public void nodeReload(Object nodeKey, Long nodeDbid, NodeAttribute attr) {
        update(nodeDbid);
    }

    @Override
    public void nodeAttrChange(Object nodeKey, Long nodeDbid, List<NodeAttribute> changedAttributes) {
        update(nodeDbid);
    }

    @Override
    public void propertyChange(Object nodeKey, Long nodeDbid, List<? extends Constant> changedProperties) {
        update(nodeDbid);
    }

    @Override
    public void childMove(Object toParentKey, Long toParentDbid, Long childDbid) {
        updateAll();
    }

    @Override
    public void nodeMove(Object nodeKey, Long nodeDbid, Long toParentDbid) {
        updateAll();
    }
}
