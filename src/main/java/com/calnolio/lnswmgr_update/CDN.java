/*
 * Downloads program resources from a set of hosts into a directory, in parallel on a fixed thread
 * pool. A Configuration started by connect collects the context, proxy, hosts and verifier. Its
 * build method turns the hosts into a host selector that every download shares. The batch download
 * submits one task per resource, and each task calls the single-resource download. That method
 * tries the selector's fastest host, drops hosts that fail, verifies the temp file and moves it
 * into place. Finished results reach the caller's callback one by one on the calling thread, and
 * shutdown stops the pool.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.collection.list.IList;
import com.calnolio.base.misc.ProxySettings;
import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;
import com.calnolio.file.JdkFileBridge;
import com.calnolio.file.RelativeFileSystemPath;
import com.calnolio.file.ShallOverwriteFileCallback;
import com.calnolio.lnswmgr_update._internal.CDNHostSelector;
import com.calnolio.lnswmgr_update._internal.DownloadHost;
import com.calnolio.lnswmgr_update.util.VerificationException;
import com.calnolio.program.ProgramResource;

import java.io.IOException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Responsible for downloading of files from a CDN.
 */
final class CDN {

	/**
	 * Default preferred-host value for Configuration and InstallationContext; build passes it to
	 * the host selector as the preferred host.
	 */
	public static final String DOWNLOAD_OPTION_AUTO_SELECT_HOST = "FastestDownloadOption";
	/**
	 * Default pool size, used as the executor's thread count unless setConcurrentDownloads
	 * overrides it.
	 */
	public static final int CONCURRENT_DOWNLOADS = 3;

	private final Logger logger = LogManager.getLogger();
	private final InstallationContext context;
	private final StatusListener statusListener;
	private final ProxySettings proxySettings;
	private final CDNHostSelector hostSelector;
	private final ResourceVerifier verifier;
	private final ExecutorService executor;

	@FunctionalInterface
	public interface ResourceVerifier {
		/**
		 * Accepts every file without checks; Configuration uses it unless setResourceVerifier is
		 * called.
		 */
		ResourceVerifier NONE = (p, r) -> {};
		/**
		 * A VerificationException makes the download fail with an IOException, and a
		 * ClosedByInterruptException is turned into InterruptedException.
		 */
		void accept(FilePath path, ProgramResource resource) throws VerificationException, ClosedByInterruptException;
	}
	
	@FunctionalInterface
	public interface DownloadFinished {
		DownloadFinished NOTHING = (r, f) -> {};
		
		/**
		 * Called after a successful single download.
		 * 
		 * @param resource the resource just downloaded
		 * @param downloadedTempFile the on disk location the downloaded file was placed at
		 * @throws IOException If the file cannot be accessed or moved to a permanent location.
		 * @throws InterruptedException If the thread was interrupted.
		 */
		void accept(ProgramResource resource, FilePath downloadedTempFile) throws IOException, InterruptedException;
	}

	public static class Configuration {

		private InstallationContext context = null;
		private StatusListener statusListener = null;
		private ProxySettings proxySettings = null;
		@NotNull
		private String preferredHost = DOWNLOAD_OPTION_AUTO_SELECT_HOST;
		private URL host = null;
		/**
		 * Extra host names handed to the selector together with host. setHost stores an empty
		 * list, and build rejects a null list, so one of the two setters must run before build.
		 */
		private IList<String> hosts = null;
		private ResourceVerifier resourceVerifier = ResourceVerifier.NONE;
		private int concurrentDownloads = CONCURRENT_DOWNLOADS;

		private Configuration() {}

		public Configuration setHosts(@NotNull final URL host, @NotNull final IList<String> hosts) {
			this.host = host;
			this.hosts = hosts;
			return this;
		}

		public Configuration setHost(@NotNull final URL host) {
			this.host = host;
			this.hosts = IList.of();
			return this;
		}

		public Configuration setPreferredHost(@NotNull final String preferredHost) {
			this.preferredHost = preferredHost;
			return this;
		}

		public Configuration setResourceVerifier(@NotNull final ResourceVerifier resourceVerifier) {
			this.resourceVerifier = resourceVerifier;
			return this;
		}

		public Configuration setStatusListener(@Nullable StatusListener statusListener) {
			this.statusListener = statusListener;
			return this;
		}

		/**
		 * Becomes the thread count of Executors.newFixedThreadPool, which throws
		 * IllegalArgumentException for zero or negative values when build creates the CDN.
		 */
		public Configuration setConcurrentDownloads(int concurrentDownloads) {
			this.concurrentDownloads = concurrentDownloads;
			return this;
		}

		public Configuration setProxy(final ProxySettings proxySettings) {
			this.proxySettings = proxySettings;
			return this;
		}

		/**
		 * The status listener may stay null, but context, proxy, host and hosts may not; a null
		 * one ends in NullPointerException with the given message.
		 */
		public CDN build() {
			Objects.requireNonNull(context, " installation context must not be null");
			Objects.requireNonNull(proxySettings, " proxyconfig callback must not be null");
			Objects.requireNonNull(hosts, " hosts configuration must not be null");
			Objects.requireNonNull(host, " installtion host must not be null");

			final var selector = CDNHostSelector.init(host, preferredHost, hosts);
			return new CDN(context, statusListener, proxySettings, selector, resourceVerifier, concurrentDownloads);
		}

	}; // end Configuration

	private CDN(@NotNull final InstallationContext context, @Nullable final StatusListener statusListener,
				@NotNull final ProxySettings proxySettings, @NotNull final CDNHostSelector hostSelector,
				@NotNull final ResourceVerifier verifier, final int threadCount) {
		this.context = context;
		this.statusListener = statusListener;
		this.proxySettings = proxySettings;
		this.hostSelector = hostSelector;
		this.verifier = verifier;
		this.executor = Executors.newFixedThreadPool(threadCount);
	}

	/**
	 * The preferred host is copied from the context, so a value set on the context before this
	 * call replaces the default.
	 */
	public static Configuration connect(final InstallationContext context) {
		var config = new Configuration();
		config.context = context;
		config.setPreferredHost(context.getPreferredDownloadLocation());
		return config;
	}

	/**
	 * Load all resources described by `resources` to directory `directory`. This method only returns for all downloads
	 * successfully completed. It preserves the hierarchy of {@link RelativeFileSystemPath relativePath} of the
	 * ProgramResource relative to the `directory`.
	 *
	 * Each downloaded resource is passed to the {@link DownloadFinished downloadFinished} callback in order as they
	 * are placed in their final location. Downloads might overwrite resources already existing at their destination.
	 * The passed {@link FilePath} is the final location of the downloaded data.
	 *
	 * @param resources the resources to download
	 * @param directory the root directory the resources will be placed
	 * @throws IOException
	 *             iff a critical error occurs.
	 * @throws InterruptedException if the thread was interrupted.
	 */
	public synchronized void download(@NotNull final Iterable<ProgramResource> resources,
									  @NotNull final DirectoryPath directory,
									  @NotNull final DownloadFinished downloadFinished)
			throws InterruptedException, IOException {
		// Results come back in completion order, not submission order, so downloadFinished sees
		// resources in the order their downloads end.
		var completionService = new ExecutorCompletionService<DownloadResult>(executor);
		long startTime = System.currentTimeMillis();
		// Written by all worker tasks at once, hence atomic; it sums the per-resource byte counts
		// for the speed log.
		AtomicLong totalBytes = new AtomicLong();
		int downloaded = 0;

		try {
			// submit all download tasks to executor
			for (ProgramResource resource : resources) {
				final RelativeFileSystemPath relativePath = resource.relativePath;
				// Each task downloads with ignoreCache false into the resource's path below
				// directory and returns the resource and path for the callback.
				final Callable<DownloadResult> downloadFile = () -> {
					@NotNull FilePath targetFilePath = directory.filePathOf(relativePath);

					totalBytes.addAndGet(
							download(resource, relativePath, false, targetFilePath));

					return new DownloadResult(resource, targetFilePath);
				};
				completionService.submit(downloadFile);
			}

			// wait for all tasks to complete
			for (ProgramResource ignored : resources) {
				DownloadResult download;
				try {
					download = completionService.take().get();
				} catch (ExecutionException ex) {
					var cause = ex.getCause();
					logger.warn("concurrent download threw error: ", ex);
					// An IOException from a task, including the error for a resource that no host
					// could deliver, is rethrown as is. Any other cause is wrapped in
					// IllegalStateException.
					if (cause instanceof IOException) {
						throw (IOException) cause;
					} else {
						// should not happen
						throw new IllegalStateException(ex);
					}
				}

				// Runs on the caller's thread, so the callback is never called concurrently; an
				// exception from it ends the batch.
				downloadFinished.accept(download.resource, download.path);
				downloaded++;

			}
		} finally {
			// Runs on success and failure alike, so the log reports how many results were handed
			// over so far. Example: 50,000,000 bytes in 20 s gives 50.0 MB and 2.5 MB/s. When
			// elapsed time is 0, the MB figure itself is logged instead of dividing.
			double MByteSize = totalBytes.get() / 1000.0 / 1000.0;
			double elapsedSeconds = (System.currentTimeMillis() - startTime) / 1000.0;

			double downloadSpeed = Double.compare(elapsedSeconds, 0.0) == 0 ?
					MByteSize : MByteSize / elapsedSeconds;

			logger.info(String.format(
					"download of '%d' programresources completed (~%.1f MB/s). " +
							"active hosts: %s, failed hosts: :%s ",
					downloaded,
					downloadSpeed,
					hostSelector.drainHosts().toString(),
					hostSelector.getPermanentlyFailedHosts()));
		}

	}

	/**
	 * Downloads one file to targetFilePath and returns its size in bytes. Each loop pass takes the
	 * fastest host from the selector. A failed transfer passes that host to removePermanently and
	 * tries again, and when no host is left an IOException lists the failed hosts.
	 */
	public long download(@Nullable final ProgramResource resource,
						 @NotNull final RelativeFileSystemPath relativePath,
						 boolean ignoreCache,
						 @NotNull final FilePath targetFilePath)
			throws InterruptedException, IOException {

		// resource may be null, which skips verification, but when given its own path must equal
		// relativePath.
		assert resource == null || resource.relativePath.equals(relativePath);

		while (hostSelector.isHostAvailable()) {
			DownloadHost host = hostSelector.getFastestHost();
			FilePath tempFile = null;
			long downloadedBytes;

			// Checked before every host attempt, so an interrupt between retries deletes the
			// created paths and ends the download.
			context.checkUserAborted();

			// The relative path is percent-encoded, keeping its separators; spaces become %20.
			var fileURL = new URL(host.host, URLEncoder.encode(
					relativePath.toString(), StandardCharsets.UTF_8).replace("+", "%20").replace("%2F", "/"));

			// URL example: "lib/my file+x.jar" encodes to "lib%2Fmy+file%2Bx.jar", then becomes
			// "lib/my%20file%2Bx.jar", so a literal plus stays %2B. Any IOException here, from
			// creating the temp file or from the transfer, is treated as a host failure.
			try {
				tempFile = createTempFilePath(targetFilePath.parent());

				long downloadSpeed = ProgramResourceDownloader.downloadFile(fileURL, ignoreCache, proxySettings, tempFile, statusListener);

				// The returned size is read from the temp file on disk.
				host.setDownloadSpeed(downloadSpeed)
					.downloadedBytes(downloadedBytes = Files.size(JdkFileBridge.toJdkPath(tempFile)));
				hostSelector.hostAvailable(host);
				logger.trace("download completed from host: " + host);

			} catch (final IOException ex) {
				// The host is marked HOST_NOT_AVAILABLE and handed to removePermanently, the
				// partial temp file is deleted, and the loop asks the selector again.
				host.setDownloadSpeed(DownloadHost.HOST_NOT_AVAILABLE);
				hostSelector.removePermanently(host);

				logger.warn(String.format(
						"resource not found '%s', removing it from selection, cause class '%s', msg: '%s'",
						fileURL, ex.getClass().getSimpleName(), ex.getMessage()));

				deletePathQuietly(tempFile);

				continue;
			}

			try {
				// Verification runs on the temp file before the move, so a rejected file never
				// reaches the target path.
				if (verifier != null && resource != null) {
					verifier.accept(tempFile, resource);
				}
				tempFile.moveTo(targetFilePath, ShallOverwriteFileCallback.OVERWRITE);

			} catch (ClosedByInterruptException e) {
				throw new InterruptedException();
			} catch (FileAlreadyExistsException | AccessDeniedException e) {
				if (!targetFilePath.exists()) {
					throw new IOException("Renaming of target failed, but file does not exist!", e);
				} else {
					// target exists, we do not care if this is overwritten or not, assume nothing to do.
				}

			} catch (final VerificationException ex) {
				// A verification failure is not retried on another host; it ends this download.
				throw new IOException(String.format("validation failed for file '%s'",
						targetFilePath.name()), ex);
			} finally {
				// After a successful move the temp file no longer exists, so this deletes
				// something only when verification or the move failed.
				deletePathQuietly(tempFile);
			}

			// Recorded so an abort can delete it, including when an existing target was kept after
			// a refused move.
			context.addCreatedFile(targetFilePath);
			return downloadedBytes;
		}

		throw new IOException(String.format(
				"Permanent error, could not download resource '%s' from any host. hosts tried: %s ",
				relativePath, hostSelector.getPermanentlyFailedHosts()));
	}

	/**
	 * Null means no temp file was created yet; a failed delete is only logged.
	 */
	private void deletePathQuietly(final FilePath path) {
		if (path == null) {
			return;
		}
		try {
			path.deleteIfExists();
		} catch (IOException ex) {
			logger.warn(ex);
		}
	}

	/**
	 * Creates the target's directory first, so the temp file, with prefix "$new", lands in the
	 * same directory as the target for the later move.
	 */
	@NotNull
	private static FilePath createTempFilePath(final DirectoryPath directory) throws IOException {
		directory.createIfNotExists();
		return directory.createTempFile("$new", "");
	}

	private void stopExecutor() throws InterruptedException {
		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);
	}

	/**
	 * Interrupts running downloads and waits up to 10 seconds. The wait's result is not checked,
	 * so it can return while tasks still run.
	 */
	public void shutdown() throws InterruptedException {
		executor.shutdownNow();
		executor.awaitTermination(10, TimeUnit.SECONDS);
	}


	/**
	 * Pairs a resource with its final path, so results taken in completion order still carry their
	 * resource.
	 */
	private static class DownloadResult {
		private final ProgramResource resource;
		@NotNull
		private final FilePath path;

		public DownloadResult(@NotNull ProgramResource resource, @NotNull FilePath path) {
			this.resource = resource;
			this.path = path;
		}
	}
}
