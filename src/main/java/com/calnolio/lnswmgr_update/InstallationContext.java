/*
 * Tracks the files and directories created during an installation so they can be removed when the
 * user aborts. It also holds the preferred download location that CDN.connect reads. Paths sit in
 * synchronized lists because parallel download threads add to them. Cleanup walks each list newest
 * first, deleting files before directories.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.file.DirectoryPath;
import com.calnolio.file.FilePath;

import java.io.IOException;
import java.nio.channels.ClosedByInterruptException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class InstallationContext {
	private static final Logger LOGGER = LogManager.getLogger(InstallationContext.class);
	/**
	 * Entries are never removed, even after deletedCreatedPaths runs, so a second cleanup tries
	 * the same paths again.
	 */
	private final List<FilePath> createdFiles = Collections.synchronizedList(new ArrayList<>());
	private final List<DirectoryPath> createdDirectories = Collections.synchronizedList(new ArrayList<>());
	private String preferredDownloadLocation = CDN.DOWNLOAD_OPTION_AUTO_SELECT_HOST;

	public void addCreatedFile(final FilePath filepath) {
		LOGGER.trace("Created File added: " + filepath);
		this.createdFiles.add(filepath);
	}

	public void addCreatedDirectory(final DirectoryPath directoryPath) {
		LOGGER.trace("Created Directory added: " + directoryPath);
		this.createdDirectories.add(directoryPath);
	}

	public void checkUserAborted() throws InterruptedException {
		LOGGER.trace("Checking for user abort");
		// Thread.interrupted clears the flag, so the interrupt survives only as the
		// InterruptedException thrown after cleanup.
		if (Thread.interrupted()) {
			LOGGER.trace("User aborted. Deleting created Paths...");
			deletedCreatedPaths();

			throw new InterruptedException("User aborted");
		}
	}

	/**
	 * Always throws after cleanup, so callers turn an interrupted channel operation into
	 * InterruptedException with one call.
	 */
	public void abortedByException(final ClosedByInterruptException ex) throws InterruptedException {
		LOGGER.info("Installation was interrupted. Deleting created paths...");
		LOGGER.trace("Exception was: ", ex);
		deletedCreatedPaths();

		throw new InterruptedException();
	}

	public void deletedCreatedPaths() {
		// A failed delete is logged and the loop goes on, so one undeletable file does not stop
		// the rest.
		for (int i = createdFiles.size() - 1; i >= 0; i--) {
			var filePathToDelete = createdFiles.get(i);
			try {
				LOGGER.trace("Deleting file: " + filePathToDelete);
				filePathToDelete.delete();
			} catch (final IOException ex) {
				LOGGER.error("Could not delete file: " + filePathToDelete, ex);
			}
		}
		// Newest first, so a directory recorded after its parent is deleted before that parent.
		for (int i = createdDirectories.size() - 1; i >= 0; i--) {
			var dirPathToDelete = createdDirectories.get(i);
			try {
				LOGGER.trace("Deleting dir: " + dirPathToDelete);
				dirPathToDelete.delete();
			} catch (final IOException ex) {
				LOGGER.error("Could not delete dir: " + dirPathToDelete, ex);
			}
		}
	}

	@NotNull
	public String getPreferredDownloadLocation() {
		return preferredDownloadLocation;
	}

	public void setPreferredDownloadLocation(@NotNull final String preferredDownloadLocation) {
		this.preferredDownloadLocation = preferredDownloadLocation;
	}
}
