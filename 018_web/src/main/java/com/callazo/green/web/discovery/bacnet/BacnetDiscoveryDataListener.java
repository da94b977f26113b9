package com.callazo.green.web.discovery.bacnet;

/**
 * Tells the discovery table of the devices its discovery changed: the table reads its rows again.
 */
public class BacnetDiscoveryDataListener extends WebBacnetDiscoveryListener {
    private BacnetDiscoveryData dataSource;

    public void setDataSource(BacnetDiscoveryData dataSource) {
        this.dataSource = dataSource;
    }

    public void update(Long dbid) {
        updateAll();
    }

    public void updateAll() {
        BacnetDiscoveryData data = dataSource;
        if (data != null)
            data.changed();
    }
}
