package com.yitong.safe.io;

import android.content.Context;

import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Stand-in for the outside library's asset stream, which can't be had: reads the named asset of
 * the app as it is stored (the pay SDK's certificate ships in plain PEM form).
 */
public class AssetFileInputStream extends FilterInputStream {
    public AssetFileInputStream(Context context, String name) throws IOException {
        super(context.getAssets().open(name));
    }
}
