/*
 * Shared test helpers. They point ProgramPaths at temporary directories through system properties,
 * write files, hash content and build zips in memory. Descriptor collects key=value descriptor
 * text and, in read, writes it to a file and parses it with ProgramDescriptor.read. Cdn is a local
 * HTTP server: serve places content under rest/artifacts/v1, where requests of the updater's form
 * find it. Every request path is recorded for assertions.
 */
package com.calnolio.lnswmgr_update;

import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramPaths;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Program directories, descriptors, zips and a CDN stand-in for the tests.
 */
public final class TestSupport {
    public static final String THIS_OS = OperatingSystem.get().name();
    /**
     * Always an OS other than the current one: LINUX when running on Windows, WINDOWS otherwise.
     */
    public static final String OTHER_OS = OperatingSystem.get() == OperatingSystem.WINDOWS ? "LINUX" : "WINDOWS";
    public static final String THIS_ARCH = CpuArchitecture.get().name();

    private TestSupport() {
    }

    /**
     * Points ProgramPaths at program and data below the given directory.
     */
    public static void useDirectories(Path root) throws IOException {
        // System properties are global to the JVM, so each call redirects every later ProgramPaths
        // lookup. createDirectories accepts directories that already exist.
        System.setProperty(ProgramPaths.PROGRAM_DIRECTORY_PROPERTY, Files.createDirectories(root.resolve("program")).toString());
        System.setProperty(ProgramPaths.PROGRAM_DATA_DIRECTORY_PROPERTY, Files.createDirectories(root.resolve("data")).toString());
    }

    public static ProgramPaths paths() {
        return ProgramPaths.get();
    }

    public static Path path(com.calnolio.file.FileSystemPath path) {
        return com.calnolio.file.JdkFileBridge.toJdkPath(path);
    }

    public static String sha256(byte[] content) {
        try {
            // HexFormat.of() gives lowercase hex, so a 32-byte digest becomes 64 characters. Every
            // Java platform must support SHA-256, so the catch below is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Path write(Path file, byte[] content) throws IOException {
        // Missing parent directories are created, and an existing file is overwritten.
        Files.createDirectories(file.getParent());
        return Files.write(file, content);
    }

    public static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * A zip of the given entries, name then content; parent directories get entries of their own.
     */
    public static byte[] zip(Object... namesAndContents) throws IOException {
        // Arguments alternate between String names and byte[] contents. An odd count throws
        // ArrayIndexOutOfBoundsException, and wrong types throw ClassCastException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Set<String> directories = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                String name = (String) namesAndContents[i];
                // Visits each slash in the name: "lib/x/a.jar" adds "lib/" and then "lib/x/". The
                // set keeps a directory shared by several files from getting a second entry, which
                // ZipOutputStream would reject.
                for (int slash = name.indexOf('/'); slash >= 0; slash = name.indexOf('/', slash + 1)) {
                    if (directories.add(name.substring(0, slash + 1))) {
                        zip.putNextEntry(new ZipEntry(name.substring(0, slash + 1)));
                    }
                }
                zip.putNextEntry(new ZipEntry(name));
                zip.write((byte[]) namesAndContents[i + 1]);
            }
        }
        // Read only after try-with-resources has closed the zip stream, which writes the zip's
        // closing central directory.
        return bytes.toByteArray();
    }

    /**
     * Writes a program descriptor; see the descriptor format of the ProgramDescriptor stand-in.
     */
    public static final class Descriptor {
        private final StringBuilder text = new StringBuilder();
        /**
         * Numbers the resource keys in the order of the calls: resource.0., resource.1. and so on.
         */
        private int resources;

        public Descriptor(String programId, String jdkId, String minSoftwareManagerSwReleaseId) {
            // The release is always 1+0 and the type always ONLINE. Only the id, JDK and minimum
            // manager release vary.
            text.append("programId=").append(programId).append("\nswReleaseId=1+0\nprogramType=ONLINE\njdkId=").append(jdkId)
                    .append("\nminSoftwareManagerSwReleaseId=").append(minSoftwareManagerSwReleaseId).append('\n');
        }

        public Descriptor locations(String... locations) {
            // The locations are joined with commas into one line. Another call appends another
            // line.
            text.append("downloadLocations=").append(String.join(",", locations)).append('\n');
            return this;
        }

        public Descriptor resource(String relativePath, byte[] content, String os, String nativeLibraries) {
            // For example, the second resource() call on a builder uses the prefix "resource.1.".
            String prefix = "resource." + resources++ + ".";
            // Length and SHA-256 are computed from the content, so the descriptor matches the
            // bytes exactly unless the file is changed. arch is always the current architecture.
            text.append(prefix).append("path=").append(relativePath).append('\n')
                    .append(prefix).append("length=").append(content.length).append('\n')
                    .append(prefix).append("sha256=").append(sha256(content)).append('\n')
                    .append(prefix).append("os=").append(os).append('\n')
                    .append(prefix).append("arch=").append(THIS_ARCH).append('\n');
            // The nativeLibraries key is written only when a value is given.
            if (nativeLibraries != null) {
                text.append(prefix).append("nativeLibraries=").append(nativeLibraries).append('\n');
            }
            return this;
        }

        public Path writeTo(Path file) throws IOException {
            return write(file, bytes(text.toString()));
        }

        public ProgramDescriptor read(Path file) throws IOException {
            return ProgramDescriptor.read(com.calnolio.file.JdkFileBridge.toYdkFilePath(writeTo(file).toUri()),
                    paths().resourceVerifierLookup());
        }
    }

    /**
     * A CDN stand-in on 127.0.0.1 that serves the files below its folder by their decoded request
     * path, answers 404 for the rest, and records every requested path.
     */
    public static final class Cdn implements AutoCloseable {
        private final Path folder;
        public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;

        public Cdn(Path folder) throws IOException {
            this.folder = folder;
            // Port 0 lets the system pick a free port; url() reads it back.
            this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The file is looked up by the decoded path but the raw path is recorded, so
                // "lib/my%20util.jar" finds "lib/my util.jar" while the record keeps "%20".
                String requested = exchange.getRequestURI().getPath();
                requests.add(exchange.getRequestURI().getRawPath());
                // Drops the leading slash so the path resolves below the folder.
                Path file = folder.resolve(requested.substring(1));
                byte[] body = Files.isRegularFile(file) ? Files.readAllBytes(file) : new byte[0];
                // A length of -1 means no body. That holds for a 404 and also for an existing
                // empty file, which still gets 200.
                exchange.sendResponseHeaders(Files.isRegularFile(file) ? 200 : 404, body.length == 0 ? -1 : body.length);
                try (OutputStream output = exchange.getResponseBody()) {
                    output.write(body);
                }
            });
            server.start();
        }

        public URL url(String path) throws IOException {
            // The path should start with a slash. For example, "/" gives the server root.
            return new URL("http://127.0.0.1:" + server.getAddress().getPort() + path);
        }

        /**
         * Serves the content under the path that the updater requests for a relative path.
         */
        public Cdn serve(String relativePath, byte[] content) throws IOException {
            // Uses the same rest/artifacts/v1 prefix that the downloader adds to a resource's
            // relative path.
            write(folder.resolve("rest/artifacts/v1").resolve(relativePath), content);
            return this;
        }

        @Override
        public void close() {
            // Stops at once, without waiting for exchanges still in progress.
            server.stop(0);
        }
    }
}
