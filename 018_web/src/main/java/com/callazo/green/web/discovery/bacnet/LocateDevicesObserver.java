/*
 * Discovery observer that prints each changed device and phase transitions to standard output.
 */
package com.callazo.green.web.discovery.bacnet;

import com.callazo.green.core.bacnet.discovery.DeviceFinder;
import com.callazo.green.core.bacnet.discovery.Phase;
import com.callazo.green.core.bacnet.discovery.UIDeviceData;

public class LocateDevicesObserver implements DeviceFinder.Observer{
    public void changed(UIDeviceData data){
        System.out.println("Found device " + data.toString());
    }

    public void phased(Phase from, Phase to, DeviceFinder finder){
        // Prints for every transition whose starting phase is not NORMAL, naming the new phase.
        if(from != Phase.NORMAL){
            System.out.println("Completed discovery phase " + to);
        }
    }

}
