/*
 * Tests resource downloads against the local HTTP server from TestSupport. Each test gets fresh
 * program and data directories under a temporary root. The tests check which resources are
 * requested and written, the order of listener events, checksum failures, falling back from one
 * download location to the next, and the error when no location serves. The shared listener
 * records started, skip and finished calls in order, and it adds update amounts into a separate
 * counter.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.misc.ProxySettings;
import com.calnolio.lnswmgr_update.util.VerificationUtil;
import com.calnolio.program.ProgramDescriptor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static com.calnolio.lnswmgr_update.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

class ProgramResourceDownloaderTest {
    @TempDir
    Path root;
    private Cdn cdn;
    private Path resources;
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final AtomicLong updated = new AtomicLong();
    private final StatusListener listener = new StatusListener() {
        public void started(long numSteps) { events.add("started " + numSteps); }
        public void skip(long numSteps) { events.add("skip " + numSteps); }
        // Update amounts are summed rather than recorded one by one, so the assertions do not
        // depend on how the bytes are split into calls.
        public void update(long numCompleted) { updated.addAndGet(numCompleted); }
        public void finished() { events.add("finished"); }
    };

    @BeforeEach
    void setUp() throws IOException {
        // The directory properties are set first; only then is the resource directory resolved
        // through ProgramPaths, so it lies under the temporary root.
        useDirectories(root);
        cdn = new Cdn(root.resolve("cdn"));
        resources = path(paths().programDataDirectory.resourceDirectory);
    }

    @AfterEach
    void tearDown() {
        cdn.close();
    }

    /**
     * Keeps only the resources that VerificationUtil counts as required for this descriptor, and
     * ignores each finished file. The base URL is the server root, so the downloader itself adds
     * the rest/artifacts/v1 prefix that the assertions expect.
     */
    private void download(ProgramDescriptor descriptor) throws IOException, InterruptedException {
        ProgramResourceDownloader.downloadProgramResources(new InstallationContext(), cdn.url("/"), ProxySettings.NO_PROXY,
                resource -> VerificationUtil.isRequiredResource(descriptor, resource), (resource, file) -> {},
                descriptor, listener, true);
    }

    @Test
    void downloadsTheResourcesOfThisPlatformAndSkipsValidCopies() throws Exception {
        // "app" repeated 10000 times gives 30000 bytes, much more than the other resources.
        byte[] app = bytes("app".repeat(10000));
        byte[] util = bytes("util");
        byte[] present = bytes("present");
        // other.exe is served, but its descriptor entry names the other OS, so it must be neither
        // requested nor written.
        cdn.serve("app.jar", app).serve("lib/my util.jar", util).serve("other.exe", bytes("other"));
        ProgramDescriptor descriptor = new Descriptor("demo", "jdk-17.0.8", "1+1")
                .resource("app.jar", app, THIS_OS, null)
                .resource("lib/my util.jar", util, THIS_OS, null)
                .resource("present.jar", present, THIS_OS, null)
                .resource("other.exe", bytes("other"), OTHER_OS, null)
                .read(root.resolve("demo.ln6"));
        // present.jar is not served at all. Any request for it would get a 404, so the test only
        // passes if the valid local copy is skipped.
        write(resources.resolve("present.jar"), present);

        download(descriptor);

        assertArrayEquals(app, Files.readAllBytes(resources.resolve("app.jar")));
        assertArrayEquals(util, Files.readAllBytes(resources.resolve("lib/my util.jar")));
        assertFalse(Files.exists(resources.resolve("other.exe")));
        // The space in "my util.jar" must arrive percent-encoded in the raw path. The requests are
        // sorted because their order is not fixed.
        assertEquals(List.of("/rest/artifacts/v1/app.jar", "/rest/artifacts/v1/lib/my%20util.jar"), cdn.requests.stream().sorted().toList());
        // started counts all three required files, 30000 + 4 + 7 = 30011 bytes. skip then reports
        // the 7 bytes already present.
        assertEquals(List.of("started " + (app.length + util.length + present.length), "skip " + present.length, "finished"), events);
        // Only the downloaded bytes are reported as updates: 30000 + 4 = 30004.
        assertEquals(app.length + util.length, updated.get());
    }

    @Test
    void reportsASingleDownloadFromStartedToFinished() throws Exception {
        cdn.serve("update.ln16", bytes("update"));
        Path target = root.resolve("update.ln16");

        // A single file is fetched from a full URL. The expected events are started with its 6
        // bytes, one update of 6 and finished.
        ProgramResourceDownloader.downloadFile(cdn.url("/rest/artifacts/v1/update.ln16"), true, ProxySettings.NO_PROXY,
                com.calnolio.file.JdkFileBridge.toYdkFilePath(target.toUri()), new StatusListener() {
                    public void started(long numSteps) { events.add("started " + numSteps); }
                    public void skip(long numSteps) { events.add("skip " + numSteps); }
                    public void update(long numCompleted) { events.add("update " + numCompleted); }
                    public void finished() { events.add("finished"); }
                });

        assertEquals(List.of("started 6", "update 6", "finished"), events);
        assertArrayEquals(bytes("update"), Files.readAllBytes(target));
    }

    @Test
    void failsOnAChecksumMismatchAndLeavesNoFileBehind() throws Exception {
        // "apq" has the same length as "app", so only the SHA-256 check can reject it.
        cdn.serve("app.jar", bytes("apq"));
        ProgramDescriptor descriptor = new Descriptor("demo", "jdk-17.0.8", "1+1")
                .resource("app.jar", bytes("app"), THIS_OS, null).read(root.resolve("demo.ln6"));

        assertThrows(IOException.class, () -> download(descriptor));

        // After the failure the resource directory must exist and be empty, with no partial or
        // temporary file. Files.list throws if the directory is missing.
        try (Stream<Path> files = Files.list(resources)) {
            assertEquals(List.of(), files.toList());
        }
        assertFalse(events.contains("finished"));
    }

    @Test
    void dropsALocationThatAnswers404AndDownloadsFromTheNext() throws Exception {
        Descriptor descriptor = new Descriptor("demo", "jdk-17.0.8", "1+1")
                .locations("/missing/", cdn.url("/rest/artifacts/v1/").toString());
        for (String name : List.of("a.jar", "b.jar", "c.jar")) {
            cdn.serve(name, bytes(name));
            descriptor.resource(name, bytes(name), THIS_OS, null);
        }

        download(descriptor.read(root.resolve("demo.ln6")));

        // Across three resources, "/missing/" is requested only once. After its 404, the location
        // is dropped for every resource that follows.
        assertEquals(1, cdn.requests.stream().filter(request -> request.startsWith("/missing/")).count());
        for (String name : List.of("a.jar", "b.jar", "c.jar")) {
            assertArrayEquals(bytes(name), Files.readAllBytes(resources.resolve(name)));
        }
    }

    @Test
    void failsWithAPermanentErrorWhenNoValidLocationServes() throws Exception {
        ProgramDescriptor descriptor = new Descriptor("demo", "jdk-17.0.8", "1+1")
                .locations(cdn.url("/missing/").toString(), "htp://malformed/")
                .resource("app.jar", bytes("app"), THIS_OS, null).read(root.resolve("demo.ln6"));

        // The 10-second preemptive timeout makes the test fail, rather than hang, if the
        // downloader keeps retrying.
        IOException e = assertTimeoutPreemptively(Duration.ofSeconds(10),
                () -> assertThrows(IOException.class, () -> download(descriptor)));

        assertTrue(e.getMessage().startsWith("Permanent error"), e.getMessage());
    }
}
