package de.welnerex.veloport;

import com.sun.net.httpserver.HttpServer;

import de.welnerex.veloport.core.util.Security;

import java.awt.Component;
import java.awt.Container;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Sources, archives and servers made by the tests.
 */
public final class TestSupport {

    /**
     * Writes a file into a source folder.
     * @return the file's manifest line.
     */
    public static String put(Path src, String name, String content, String timestamp) throws Exception {
        Path file = src.resolve(name);
        Files.createDirectories(file.getParent());
        Files.writeString(file, content);
        // Each line reads name,SHA-256 checksum,timestamp and ends in a newline, so manifest() can
        // join lines with no separator.
        return name + "," + Security.getCheckSum(file, Security.SHA_256) + "," + timestamp + "\n";
    }

    /**
     * Writes the manifest of a source folder.
     */
    public static void manifest(Path src, String... lines) throws IOException {
        Files.createDirectories(src);
        // Lines are joined as given, so every line passed here, header lines included, must carry
        // its own trailing newline.
        Files.writeString(src.resolve("velo.port.starter.manifest"), String.join("", lines));
    }

    /**
     * @return the regular files below a folder, relative to it, sorted.
     */
    public static List<String> files(Path dir) throws IOException {
        try (Stream<Path> paths = Files.walk(dir)) {
            // Backslashes become slashes so results compare the same on Windows, and sorting
            // removes any dependence on walk order.
            return paths.filter(Files::isRegularFile).map(p -> dir.relativize(p).toString().replace('\\', '/'))
                    .sorted().toList();
        }
    }

    /**
     * @return a .tar.gz holding one file with the given mode.
     */
    public static byte[] tarGz(String name, int mode, String content) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the tar stream also closes the gzip stream, which writes the gzip trailer.
        try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
            byte[] data = content.getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry(name);
            entry.setMode(mode);
            // The size must be set before putArchiveEntry, because the tar header records it and
            // the written data must match it.
            entry.setSize(data.length);
            tar.putArchiveEntry(entry);
            tar.write(data);
            tar.closeArchiveEntry();
        }
        // Read only after the try block, once the gzip trailer has been written.
        return bytes.toByteArray();
    }

    /**
     * Starts an HTTP server on 127.0.0.1 that answers each path with the bytes given for it, or 404 for null.
     */
    public static HttpServer serve(Function<String, byte[]> content) throws IOException {
        // Port 0 lets the system pick a free port, and url() reads it back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = content.apply(exchange.getRequestURI().getPath());
            // A length of -1 sends the 404 with no body. An empty array gives length 0, which
            // HttpServer treats as chunked.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            // Closing the body ends the exchange, and this is needed for the 404 too.
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) {
                    out.write(body);
                }
            }
        });
        server.start();
        return server;
    }

    /**
     * @return the base URL of a server started by {@link #serve}.
     */
    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * @return the first component below a container that has the given type and matches, or null.
     */
    public static <T> T find(Container container, Class<T> type, Predicate<T> matches) {
        // Only children are tested, never the container itself. The search is depth first in
        // component order.
        for (Component c : container.getComponents()) {
            if (type.isInstance(c) && matches.test(type.cast(c))) {
                return type.cast(c);
            }
            // A match deep inside an earlier child wins over a later sibling.
            if (c instanceof Container child && find(child, type, matches) != null) {
                return find(child, type, matches);
            }
        }
        return null;
    }
}
