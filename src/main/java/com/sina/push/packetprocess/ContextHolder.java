/*
 * Mutable holder that passes one Android Context around as a public field.
 */
package com.sina.push.packetprocess;

import android.content.Context;

public final class ContextHolder {
    public Context context;

    public ContextHolder(Context context) {
        this.context = context;
    }
}
