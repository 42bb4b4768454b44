/*
 * Stand-in for the maker's module SingleInstance: either the local instance of a directory, whose
 * listeners receive the activations, or a link to it from another instance. A message is an id
 * and its arguments; the local instance acknowledges it once its listeners ran, and later sends
 * the reply that a responsive listener's future completes with.
 */
package com.calnolio.singleinstance;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

public abstract class SingleInstance {
    private static final byte ACTIVATION = 0;
    private static final byte ACKNOWLEDGEMENT = 1;
    private static final byte REPLY = 2;

    final Consumer<Throwable> errorHandler;
    private final List<Consumer<String[]>> listeners = new CopyOnWriteArrayList<>();
    private final List<Function<String[], CompletableFuture<String>>> responsiveListeners = new CopyOnWriteArrayList<>();

    private SingleInstance(Consumer<Throwable> errorHandler) {
        this.errorHandler = errorHandler;
    }

    static SingleInstance local(Path directory, FileChannel lockChannel, FileLock lock, Consumer<Throwable> errorHandler)
            throws IOException {
        return new Local(directory, lockChannel, lock, errorHandler);
    }

    static SingleInstance remote(Socket link, Consumer<Throwable> errorHandler) throws IOException {
        return new Remote(link, errorHandler);
    }

    public abstract boolean isAlive();

    public abstract boolean isLocal();

    /**
     * Hands the arguments to the local instance's listeners and returns once they ran. The future
     * completes with the reply of a responsive listener, when its future completes.
     */
    public abstract CompletableFuture<String[]> sendNewActivation(String[] args);

    public abstract void destroy() throws IOException;

    public void addSingleInstanceListener(Consumer<String[]> listener) {
        listeners.add(listener);
    }

    /**
     * The listener returns null, or a future whose value is sent back to the sender as its reply.
     */
    public void addResponsiveSingleInstanceListener(Function<String[], CompletableFuture<String>> listener) {
        responsiveListeners.add(listener);
    }

    CompletableFuture<String[]> dispatch(String[] args) {
        CompletableFuture<String[]> reply = new CompletableFuture<>();
        try {
            for (Consumer<String[]> listener : listeners) {
                listener.accept(args);
            }
            for (Function<String[], CompletableFuture<String>> listener : responsiveListeners) {
                CompletableFuture<String> answer = listener.apply(args);
                if (answer != null) {
                    answer.thenAccept(value -> reply.complete(new String[]{value}));
                }
            }
        } catch (RuntimeException e) {
            errorHandler.accept(e);
        }
        return reply;
    }

    static void write(DataOutputStream output, byte type, int id, String[] args) throws IOException {
        synchronized (output) {
            output.writeByte(type);
            output.writeInt(id);
            output.writeInt(args == null ? -1 : args.length);
            if (args != null) {
                for (String arg : args) {
                    output.writeUTF(arg);
                }
            }
            output.flush();
        }
    }

    static String[] readArgs(DataInputStream input) throws IOException {
        int count = input.readInt();
        if (count < 0) {
            return null;
        }
        String[] args = new String[count];
        for (int i = 0; i < count; i++) {
            args[i] = input.readUTF();
        }
        return args;
    }

    static void daemon(Runnable task) {
        Thread thread = new Thread(task, "SingleInstance");
        thread.setDaemon(true);
        thread.start();
    }

    private static final class Local extends SingleInstance {
        private final Path directory;
        private final FileChannel lockChannel;
        private final FileLock lock;
        private final ServerSocket server;
        private final List<Socket> connections = new CopyOnWriteArrayList<>();

        private Local(Path directory, FileChannel lockChannel, FileLock lock, Consumer<Throwable> errorHandler) throws IOException {
            super(errorHandler);
            this.directory = directory;
            this.lockChannel = lockChannel;
            this.lock = lock;
            this.server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            Files.writeString(directory.resolve(SingleInstanceManager.PORT_FILE), Integer.toString(server.getLocalPort()));
            daemon(this::acceptConnections);
        }

        @Override
        public boolean isAlive() {
            return !server.isClosed();
        }

        @Override
        public boolean isLocal() {
            return true;
        }

        @Override
        public CompletableFuture<String[]> sendNewActivation(String[] args) {
            return dispatch(args);
        }

        @Override
        public void destroy() throws IOException {
            server.close();
            for (Socket connection : connections) {
                connection.close();
            }
            Files.deleteIfExists(directory.resolve(SingleInstanceManager.PORT_FILE));
            lock.release();
            lockChannel.close();
        }

        private void acceptConnections() {
            while (!server.isClosed()) {
                try {
                    Socket connection = server.accept();
                    connections.add(connection);
                    daemon(() -> serve(connection));
                } catch (IOException e) {
                    if (!server.isClosed()) {
                        errorHandler.accept(e);
                    }
                }
            }
        }

        private void serve(Socket connection) {
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(connection.getInputStream()));
                 DataOutputStream output = new DataOutputStream(new BufferedOutputStream(connection.getOutputStream()))) {
                while (true) {
                    input.readByte();
                    int id = input.readInt();
                    CompletableFuture<String[]> reply = dispatch(readArgs(input));
                    write(output, ACKNOWLEDGEMENT, id, null);
                    reply.thenAccept(answer -> {
                        try {
                            write(output, REPLY, id, answer);
                        } catch (IOException e) {
                            errorHandler.accept(e);
                        }
                    });
                }
            } catch (IOException e) {
                // the other instance is gone
            } finally {
                connections.remove(connection);
            }
        }
    }

    private static final class Remote extends SingleInstance {
        private final Socket link;
        private final DataOutputStream output;
        private final AtomicInteger lastId = new AtomicInteger();
        private final Map<Integer, CompletableFuture<Void>> acknowledgements = new ConcurrentHashMap<>();
        private final Map<Integer, CompletableFuture<String[]>> replies = new ConcurrentHashMap<>();
        private volatile boolean closed;

        private Remote(Socket link, Consumer<Throwable> errorHandler) throws IOException {
            super(errorHandler);
            this.link = link;
            this.closed = link == null;
            this.output = link == null ? null : new DataOutputStream(new BufferedOutputStream(link.getOutputStream()));
            if (link != null) {
                daemon(this::receive);
            }
        }

        @Override
        public boolean isAlive() {
            return !closed;
        }

        @Override
        public boolean isLocal() {
            return false;
        }

        @Override
        public CompletableFuture<String[]> sendNewActivation(String[] args) {
            int id = lastId.incrementAndGet();
            CompletableFuture<Void> acknowledgement = new CompletableFuture<>();
            CompletableFuture<String[]> reply = new CompletableFuture<>();
            acknowledgements.put(id, acknowledgement);
            replies.put(id, reply);
            try {
                // checked after registering, so that receive() either fails this message or sees it
                if (closed) {
                    throw new IOException("the local instance is gone");
                }
                write(output, ACTIVATION, id, args);
                acknowledgement.join();
            } catch (IOException | CompletionException e) {
                reply.completeExceptionally(e);
            }
            return reply;
        }

        @Override
        public void destroy() throws IOException {
            if (link != null) {
                link.close();
            }
        }

        private void receive() {
            try (DataInputStream input = new DataInputStream(new BufferedInputStream(link.getInputStream()))) {
                while (true) {
                    byte type = input.readByte();
                    int id = input.readInt();
                    String[] args = readArgs(input);
                    if (type == ACKNOWLEDGEMENT) {
                        acknowledgements.remove(id).complete(null);
                    } else {
                        replies.remove(id).complete(args);
                    }
                }
            } catch (IOException e) {
                closed = true;
                acknowledgements.values().forEach(f -> f.completeExceptionally(e));
                replies.values().forEach(f -> f.completeExceptionally(e));
            }
        }
    }
}
