/*
 * Feeds hosts with measured speeds to a CDNHostSelector and checks which one it drops for good and
 * how many it keeps.
 */
package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.list.IList;

import java.net.URL;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class CDNHostSelectorTest {

    private static DownloadHost host(String url, boolean installationHost, long speed, long bytes) throws Exception {
        return new DownloadHost(new URL(url), url, installationHost).setDownloadSpeed(speed).downloadedBytes(bytes);
    }

    @Test
    void dropsAHostSlowerThanSixTenthsOfTheFastestAfter100000BytesButKeepsInstallationHosts() throws Exception {
        CDNHostSelector selector = CDNHostSelector.init(new URL("http://127.0.0.1/"), "http://fast.invalid/", IList.of());
        // The fastest host measures 1000 after 100000 bytes, so six tenths is 600: the host at
        // exactly 600 is dropped, 601 stays, speed 1 after only 99999 bytes stays, and an
        // installation host stays even at speed 1, leaving four hosts.
        selector.hostAvailable(selector.getFastestHost().setDownloadSpeed(1000).downloadedBytes(100000));
        DownloadHost slow = host("http://slow.invalid/", false, 600, 100000);

        selector.hostAvailable(slow);
        selector.hostAvailable(host("http://fast-enough.invalid/", false, 601, 100000));
        selector.hostAvailable(host("http://barely-measured.invalid/", false, 1, 99999));
        selector.hostAvailable(host("http://installation.invalid/", true, 1, 100000));

        assertEquals(Set.of(slow), selector.getPermanentlyFailedHosts());
        assertEquals(4, selector.size());
    }
}
