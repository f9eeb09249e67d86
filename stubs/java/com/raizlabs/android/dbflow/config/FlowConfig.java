/*
 * Stand-in for DBFlow 4's FlowConfig, written for this project (no registry serves DBFlow): the
 * settings FlowManager.init takes; here only the application context.
 */
package com.raizlabs.android.dbflow.config;

import android.content.Context;

public final class FlowConfig {

    private final Context context;

    FlowConfig(Builder builder) {
        context = builder.context;
    }

    public Context getContext() {
        return context;
    }

    public static final class Builder {

        final Context context;

        public Builder(Context context) {
            Context application = context.getApplicationContext();
            this.context = application != null ? application : context;
        }

        public FlowConfig build() {
            return new FlowConfig(this);
        }
    }
}
