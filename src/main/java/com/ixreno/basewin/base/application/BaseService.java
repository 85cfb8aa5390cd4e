/*
 * Abstract base for the binder classes, which shares only an Android Context field that each
 * subclass fills in its own constructor.
 */
package com.ixreno.basewin.base.application;

import android.content.Context;

/******************************************
 * BaseService - 所有 Service 的基类
 * 
 ******************************************/
public abstract class BaseService {

    /**
     * Null until a subclass constructor or ServiceManager.init assigns it; BaseService itself
     * never sets it.
     */
    protected Context androidContext;
}
