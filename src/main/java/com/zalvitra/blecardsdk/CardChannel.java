/*
 * Binds the generic characteristic channel to one fixed service and its write and notify
 * characteristics, assigned right after the base constructor stores the manager.
 */
package com.zalvitra.blecardsdk;

import java.util.UUID;

final class CardChannel extends CharacteristicChannel {

    public CardChannel(ServiceManager manager) {
        super(manager);
        this.serviceUuid = UUID.fromString("0000FF92-0000-1000-8000-00805F9B34FB");
        this.writeUuid = UUID.fromString("00009600-0000-1000-8000-00805F9B34FB");
        this.notifyUuid = UUID.fromString("00009601-0000-1000-8000-00805F9B34FB");
    }

}
