package com.calnolio.lnswmgr_update._internal;

import com.calnolio.base.collection.list.IList;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Bundles logic for selecting suitable and fast hosts for downloads.
 */
public class CDNHostSelector {
    /**
     * Host selection state. hostQueue is ordered by DownloadHost.compareTo, so take() yields the
     * host with the highest recorded speed first.
     */
    private static final Logger log = LogManager.getLogger();

    // Internal
    private PriorityBlockingQueue<DownloadHost> hostQueue;
    private URL installationUrl;
    private final Set<String> resourceLocations;
    private Set<DownloadHost> permanentlyFailedHosts;
    /**
     * Holds a copy, not the queued instance, so later speed updates on the live host do not move
     * this reference speed.
     */
    private DownloadHost fastestHost = null;

    // Const

    /**
     * The download speed ratio which a host must reach in order not to be rejected.
     */
    private final static double speedRatio = 0.6;
    /**
     * The amount of bytes that must be downloaded from a host before it is compared with the speed ratio.
     * Anything below the threshold is accepted without test.
     */
    private final static int testThresholdBytes = 100000;

    private CDNHostSelector(URL installationUrl) {
        this.hostQueue = new PriorityBlockingQueue<>();
        this.resourceLocations = Collections.synchronizedSet(new HashSet<>());
        this.permanentlyFailedHosts = Collections.synchronizedSet(new HashSet<>());
        this.installationUrl = installationUrl;
    }

    /**
     * Returns a host to the pool after use. It is synchronized so that updating fastestHost and
     * the speed check against it happen as one step.
     */
    public synchronized void hostAvailable(@NotNull DownloadHost host) {
        // An untested host carries SPEED_NOT_TESTED (Long.MAX_VALUE), so it always becomes the
        // reference when first reported.
        if (fastestHost == null || fastestHost.getDownloadSpeed() < host.getDownloadSpeed()) {
            fastestHost = host.createCopy();
        }
        // The current fastest host and installation hosts are never dropped here, so at least one
        // usable host stays queued whatever the speeds.
        if (isFastEnough(host) || fastestHost.equals(host) || host.isInstallationHost()) {
            // Use available host.
            hostQueue.add(host);
        } else {
            // Drop it.
            removePermanently(host);
            log.info(String.format("discarding host '%s' because it is too slow '%.2f', waiting for host %s: ",
                    host, speedRatio, fastestHost));
        }
    }

    /**
     * Returns whether the download speed of the given host is fast enough compared to the currently fastest host.
     *
     * @param host Host to check
     * @return true when the speed is high enough, false otherwise.
     */
    private boolean isFastEnough(@NotNull DownloadHost host) {
        // Hosts with under 100000 bytes downloaded have too little data for a fair measurement and
        // are always accepted.
        if (host.getTotalDownloaded() < testThresholdBytes) return true;
        // Example: with a fastest speed of 1000, the threshold is round(0.6 * 1000) = 600, so 600
        // is rejected and 601 is accepted.
        return host.getDownloadSpeed() > Math.round(speedRatio * fastestHost.getDownloadSpeed());
    }

    /**
     * Returns the fastest host currently available. This method blocks until a host is available.
     *
     * @return fastest host
     */
    @NotNull
    public DownloadHost getFastestHost() throws InterruptedException {
        // Blocks indefinitely if every host was removed permanently and none is returned with
        // hostAvailable.
        return hostQueue.take();
    }

    /**
     * Drains all available hosts and returns them in a list. The returned list is not sorted, i.e. fastest host may not be first.
     *
     * @return Drained hosts
     */
    public List<DownloadHost> drainHosts() {
        List<DownloadHost> drainBucket = new ArrayList<>(hostQueue.size());
        hostQueue.drainTo(drainBucket);
        return drainBucket;
    }

    /**
     * Creates a new {@link CDNHostSelector} which starts with the given string as download host or with the
     * CDN download options.
     *
     * @param installationUrl        The URL against which relative host paths are resolved.
     * @param downloadsOrDownloadUrl Either "FastestDownloadOption" to use the CDN options or a host string to use as fixed host.
     * @param cdnDownloadOptions     The CDN download options.
     *                               These hosts will be used only if "FastestDownloadOption" was selected.
     * @return The host selector.
     */
    public static CDNHostSelector init(URL installationUrl, @NotNull String downloadsOrDownloadUrl, IList<String> cdnDownloadOptions) {
        // Hosts that fail to parse are only logged, so a selector built from bad input may have an
        // empty queue.
        CDNHostSelector hostSelector = new CDNHostSelector(installationUrl);
        if ("FastestDownloadOption".equalsIgnoreCase(downloadsOrDownloadUrl)) {
            boolean hostAdded = false;
            for (String downloadLocation : cdnDownloadOptions) {
                // The add comes before "|| hostAdded" so that every option is added; the other
                // order would short-circuit after the first relative path.
                hostAdded = hostSelector.addHost(downloadLocation) || hostAdded;
            }
            if (!hostAdded) {
                // The fallback runs only when no relative path was added, even if absolute URLs
                // were added.
                hostSelector.addHost("/rest/artifacts/v1/");
            }
        } else {
            hostSelector.addHost(downloadsOrDownloadUrl);
        }
        log.debug("configured host selector with hosts: " + hostSelector);
        return hostSelector;
    }

    /**
     * This tracks configured locations that have not been removed permanently, not the current
     * content of the queue.
     */
    public boolean isHostAvailable() {
        return !resourceLocations.isEmpty();
    }

    public Set<DownloadHost> getPermanentlyFailedHosts() {
        return Collections.unmodifiableSet(permanentlyFailedHosts);
    }

    public int size() {
        return hostQueue.size();
    }

    @Override
    public String toString() {
        return "CDNHostSelector{" +
                "installationHost=" + this.installationUrl +
                ", resourceLocations=" + this.resourceLocations +
                ", #active hosts=" + hostQueue.size() +
                ", #permanently failed hosts=" + permanentlyFailedHosts.size() +
                '}';
    }

    /**
     * Adds a new host to the internal lists.
     *
     * @param host The host URL or relative path. Must not be null!
     * @return True when a relative path was added as installation host, false otherwise.
     */
    private boolean addHost(@NotNull String host) {
        log.debug("adding new cdn host: " + host);
        // The location is recorded before the URL is parsed and dropped again when it does not
        // parse, so a malformed host does not count for isHostAvailable.
        resourceLocations.add(host);
        try {
            if (host.startsWith("/")) {
                // Relative path, resolve against the installation URL.
                DownloadHost dh = new DownloadHost(new URL(this.installationUrl, host), host, true);
                hostQueue.add(dh);
                // Only relative paths return true. Absolute URLs are queued but do not stop the
                // fallback in init.
                return true;
            } else {
                // absolute URL, use as is.
                hostQueue.add(new DownloadHost(new URL(host), host, false));
            }
        } catch (MalformedURLException e) {
            resourceLocations.remove(host);
            log.warn("invalid host, skipping it", e);
        }
        return false;
    }

    public synchronized void removePermanently(DownloadHost host) {
        resourceLocations.remove(host.resourceLocation);
        permanentlyFailedHosts.add(host);
        // Clearing the reference lets the next host reported in hostAvailable become the new speed
        // baseline.
        if (host.equals(fastestHost)) {
            fastestHost = null;
        }
    }
}
