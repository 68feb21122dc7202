package de.welnerex.veloport.core.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Security related services for velo.port.

 */
public final class Security {
    /**
     * Standard MessageDigest algorithm name.
     */
    public static final String SHA_256 = "SHA-256";
    /**
     * Verifies a file's checksum.
     * @param path the file.
     * @param algorithm the algorithm, e.g. {@link #SHA_256}
     * @param chkSum the checksum, in lowercase hexadecimal notation.
     * @throws NoSuchAlgorithmException if the algorithm is not supported.
     * @throws InvalidCheckSumException if checksums differ.
     * @throws IOException if the file could not be opened.
     */
    public static void verifyCheckSum(Path path, String algorithm, String chkSum) throws NoSuchAlgorithmException, IOException, InvalidCheckSumException {
        // The computed value is lowercase hex, so an uppercase chkSum never matches and throws
        // InvalidCheckSumException.
        if (!getCheckSum(path, algorithm).equals(chkSum)) {
            throw new InvalidCheckSumException(path);
        }
    }

    /**
     * Opens a file, calculates its checksum and closes it.
     * @param path the file.
     * @param algorithm the algorithm, e.g. {@link #SHA_256}
     * @return the checksum, in lowercase hexadecimal notation.
     * @throws NoSuchAlgorithmException if the algorithm is not supported.
     * @throws IOException if the file could not be opened.
     */
    public static String getCheckSum(Path path, String algorithm) throws NoSuchAlgorithmException, IOException {
        // The overload below takes over this stream and closes it after reading.
        return getCheckSum(new FileInputStream(path.toFile()), algorithm);
    }

    /**
     * Calculates an {@link InputStream}'s checksum and closes the stream.
     * @param inputStream the stream.
     * @param algorithm the algorithm, e.g. {@link #SHA_256}
     * @return the checksum, in lowercase hexadecimal notation.
     * @throws NoSuchAlgorithmException if the algorithm is not supported.
     * @throws IOException if the stream could not be read.
     */
    public static String getCheckSum(InputStream inputStream, String algorithm) throws NoSuchAlgorithmException, IOException {
        // Declared outside the try so digest() can still be read after the stream is closed.
        MessageDigest messageDigest = MessageDigest.getInstance(algorithm);

        try (DigestInputStream dis = new DigestInputStream(inputStream, messageDigest)) {
            byte[] buffer = new byte[8192];
            // Reading alone feeds every byte into the digest; the buffer contents are never used.
            while (dis.read(buffer) != -1) {
                // nothing to do
            }
        }

        // formatHex writes lowercase digits: SHA-256 gives 32 bytes, so the result is 64
        // characters.
        return HexFormat.of().formatHex(messageDigest.digest());
    }
}
