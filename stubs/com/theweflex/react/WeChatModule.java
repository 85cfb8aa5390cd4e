package com.theweflex.react;

import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the React Native WeChat module (WeChat pay is a billing service, not rebuilt):
 * handleIntent takes the intent in which WeChat's answer reaches the app and keeps it, in order,
 * where the host (or a test) reads it from handledIntents(). It reads no pay result from it, so
 * nothing is ever reported paid.
 */
public final class WeChatModule {
    private static final List<Intent> HANDLED_INTENTS = new CopyOnWriteArrayList<>();

    private WeChatModule() {
    }

    public static void handleIntent(Intent intent) {
        HANDLED_INTENTS.add(intent);
    }

    public static List<Intent> handledIntents() {
        return HANDLED_INTENTS;
    }
}
