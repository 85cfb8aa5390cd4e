/*
 * Runs on its own thread after service discovery and enables notifications channel by channel in
 * list order. The first failure reports onServiceInited(false), clears the pending flag and stops;
 * success is reported from the descriptor write callback instead.
 */
package com.zalvitra.blecardsdk;

import java.util.Iterator;

final class ServiceDiscoveryTask implements Runnable {
    private ServiceManager manager;
    ServiceDiscoveryTask(ServiceManager manager) {
        this.manager = manager;
    }

    public final void run() {
        this.manager.servicesInitPending = true;
        Iterator iterator = this.manager.channels.iterator();

        while(iterator.hasNext()) {
            CharacteristicChannel channel = (CharacteristicChannel)iterator.next();
            if(!channel.enableNotify()) {
                if(this.manager.callback != null) {
                    this.manager.callback.onServiceInited(false);
                }

                this.manager.servicesInitPending = false;
                break;
            }
        }
    }
}
