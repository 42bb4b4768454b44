package com.calnolio.lnswmgr_update._internal;

import java.net.URL;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.NotNull;

/**
 * The self contained logic and data of a host.
 */
public final class DownloadHost implements Comparable<DownloadHost> {

    /**
     * Long.MAX_VALUE makes untested hosts sort ahead of every measured host under the inverse
     * comparison, so they get tried first.
     */
    public static final long SPEED_NOT_TESTED = Long.MAX_VALUE;
    /**
     * Long.MIN_VALUE makes aborted hosts sort after all others.
     */
    public static final long HOST_NOT_AVAILABLE = Long.MIN_VALUE;

    /**
     * The URL of the host.
     */
    public final URL host;

    /**
     * The resource location.
     * Either a partial path (installation host) or an absolute URL (fallback host)
     */
    public final String resourceLocation;

    /**
     * The current available download speed, updated internally.
     */
    private AtomicLong downloadSpeed;

    /**
     * The total number of downloaded bytes.
     */
    private final AtomicLong totalDownloaded = new AtomicLong(0);

    /**
     * The flag for whether this instance is an installation host or not.
     */
    private final boolean installationHost;

    public DownloadHost(URL host, String resourceLocation, boolean fromInstallation) {
        this.host = host;
        this.resourceLocation = resourceLocation;
        this.installationHost = fromInstallation;
        this.downloadSpeed = new AtomicLong(SPEED_NOT_TESTED);
    }

    /**
     * The copy keeps the speed but starts totalDownloaded at zero.
     */
    public DownloadHost createCopy() {
        return new DownloadHost(this.host, this.resourceLocation, this.installationHost)
                .setDownloadSpeed(this.downloadSpeed.get());
    }

    public boolean isInstallationHost() {
        return this.installationHost;
    }

    public long getTotalDownloaded() {
        return totalDownloaded.get();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DownloadHost)) return false;
        DownloadHost that = (DownloadHost) o;
        // Equality and hashCode both use the URL strings, so no name is resolved.
        return Objects.equals(this.host.toString(), that.host.toString());
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.host.toString());
    }

    @Override
    public String toString() {
        return "DownloadHost{" +
                "host=" + this.host +
                ", resourceLocation=" + this.resourceLocation +
                ", download speed=" + formatSpeed(this.downloadSpeed.get()) +
                ", total downloaded bytes=" + this.totalDownloaded.get() +
                '}';
    }

    /**
     * The argument order is reversed so that a higher speed sorts first, putting the fastest host
     * at the head of the PriorityBlockingQueue.
     */
    @Override
    public int compareTo(@NotNull DownloadHost host) {
        // Inverse comparison.
        return Long.compare(host.downloadSpeed.get(), this.downloadSpeed.get());
    }

    private String formatSpeed(long speed) {
        if (speed == HOST_NOT_AVAILABLE) {
            return "download aborted";
        }
        if (speed == SPEED_NOT_TESTED) {
            return "not tested, yet";
        }
        // Integer division. For example, 1536 bytes/s displays as "1 KBytes/s".
        return speed / 1024L + " KBytes/s";
    }

    public DownloadHost setDownloadSpeed(long downloadSpeed) {
        this.downloadSpeed.set(downloadSpeed);
        return this;
    }

    public DownloadHost downloadedBytes(long bytes) {
        this.totalDownloaded.addAndGet(bytes);
        return this;
    }

    public long getDownloadSpeed() {
        return downloadSpeed.get();
    }
}
