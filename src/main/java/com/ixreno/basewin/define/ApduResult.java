/*
 * Pairs the response data of a card APDU exchange with its status word bytes, both held as
 * PosByteArray and reachable through plain getters and setters.
 */
package com.ixreno.basewin.define;

import com.ixreno.pos.sdk.utils.PosByteArray;

public class ApduResult {
    /**
     * 应答数据
     */
    private PosByteArray rep = null;

    /**
     * 状态数据（SW）
     */
    private PosByteArray sw = null;

    /**
     * Leaves both fields null, so callers must check the getters before use.
     */
    public ApduResult() {

    }

    /**
     * Stores the two references as given, so the caller's PosByteArray objects and this result
     * share the same buffers.
     */
    public ApduResult(PosByteArray rep, PosByteArray sw) {
        this.rep = rep;
        this.sw = sw;
    }

    /**
     *
     * 获取应答数据
     */
    public PosByteArray getRep() {
        return rep;
    }

    /**
     *
     * 设置应答数据
     */
    public void setRep(PosByteArray rep) {
        this.rep = rep;
    }

    /**
     *
     * 获取状态数据
     */
    public PosByteArray getSw() {
        return sw;
    }

    /**
     *
     * 设置状态数据
     */
    public void setSw(PosByteArray sw) {
        this.sw = sw;
    }

}
