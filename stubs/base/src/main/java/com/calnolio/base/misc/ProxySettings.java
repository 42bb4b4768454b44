/*
 * Stand-in for the maker's module com.calnolio.base: how HTTP requests reach the network.
 */
package com.calnolio.base.misc;

import java.net.ProxySelector;

public final class ProxySettings {
    /**
     * Connects directly, without a proxy.
     */
    public static final ProxySettings NO_PROXY = new ProxySettings(ProxySelector.of(null));

    private final ProxySelector proxySelector;

    private ProxySettings(ProxySelector proxySelector) {
        this.proxySelector = proxySelector;
    }

    public ProxySelector proxySelector() {
        return proxySelector;
    }
}
