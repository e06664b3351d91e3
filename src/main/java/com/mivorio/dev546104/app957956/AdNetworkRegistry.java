package com.mivorio.dev546104.app957956;

import android.content.Context;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * The app's ad settings: which ad networks are on, by name ("admob"), as listed in
 * R.array.ad_networks_enabled, and whether non-personalised ads are required
 * (R.bool.ads_npa_required). Until the settings have been read (load) no network is on.
 */
public final class AdNetworkRegistry {
    private static AdNetworkRegistry instance;

    final Set<String> enabledNetworks = new HashSet<String>();
    boolean npaRequired;
    private final Context appContext;

    private AdNetworkRegistry(Context appContext) {
        this.appContext = appContext;
    }

    public static AdNetworkRegistry getInstance() {
        if (instance == null) {
            // Before load this registry has no networks on and npaRequired false; its null context
            // makes the next load replace it.
            instance = new AdNetworkRegistry(null);
        }
        return instance;
    }

    /**
     * Reads the settings of the context's application, once per application, and returns the
     * registry that holds them.
     */
    static AdNetworkRegistry load(Context context) {
        Context app = context.getApplicationContext();
        // Identity comparison: one read per application, and a read when the application changes.
        if (instance == null || instance.appContext != app) {
            AdNetworkRegistry registry = new AdNetworkRegistry(app);
            // Names are matched exactly, case included; a name listed twice counts once.
            registry.enabledNetworks.addAll(Arrays.asList(app.getResources().getStringArray(R.array.ad_networks_enabled)));
            registry.npaRequired = app.getResources().getBoolean(R.bool.ads_npa_required);
            instance = registry;
        }
        return instance;
    }

    public boolean isNetworkEnabled(String name) {
        return enabledNetworks.contains(name);
    }
}
