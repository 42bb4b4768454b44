package com.calnolio.lnswmgr_update.util;

import com.calnolio.base.crypto.Sha256;
import com.calnolio.base.crypto.Sha256Generator;
import com.calnolio.base.io.bytes.RRandomAccessByteTunnel;
import com.calnolio.base.misc.CpuArchitecture;
import com.calnolio.base.misc.OperatingSystem;
import com.calnolio.file.FilePath;
import com.calnolio.file.FileTunnels;
import com.calnolio.program.ProgramDescriptor;
import com.calnolio.program.ProgramResource;
import com.calnolio.program.ProgramType;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class VerificationUtil {
    private VerificationUtil() {}

    /**
     * Checks the file at the specific location by comparing its size with 'expectedFileSize' and then its SHA256
     * checksum with 'expectedCheckSum'.
     * @throws VerificationException if any of the checks failed.
     */
    public static void checkFile(final FilePath filePath, final Sha256 expectedCheckSum, final long expectedFileSize)
            throws IOException, VerificationException {
        //check the file length
        try(final RRandomAccessByteTunnel tunnel = FileTunnels.read(filePath)){
            // Size is checked first since it is cheap and a mismatch makes hashing the whole file
            // needless.
            final long actualLength = tunnel.size();
            if (actualLength != expectedFileSize) {
                throw new VerificationException(String.format("The length of file '%s' does not match the given length, expected: %d != actual %d", filePath, expectedFileSize, actualLength));
            }

            //check the sha256-checksum
            final Sha256 currentCheckSum = Sha256Generator.of().update(tunnel).done();
            if(!expectedCheckSum.equals(currentCheckSum)){
                throw new VerificationException(String.format("The checksum of file '%s' does not match the given checksum.", filePath));
            }
        }
    }

    public static String calculateCheckSum(Path path) throws IOException {
        final byte[] digestBytes = calculateCheckSumBytes(path);
        // A SHA-256 digest is 32 bytes, giving 64 hex characters; the builder grows past the
        // initial 32 as needed.
        StringBuilder checksum = new StringBuilder(32);
        for (byte digestByte : digestBytes) {
            // Masking with 0xff avoids sign extension, so byte -1 prints as "ff" rather than a
            // longer value.
            checksum.append(String.format("%02x", digestByte & 0xff));
        }
        return checksum.toString();
    }

    /**
     * For online programs, a resource is only required if it applies to the current operating system
     * and CPU architecture.
     * @param programDescriptor the program descriptor
     * @param programResource the resource to check
     * @return true if the resource is required, else false
     */
    public static boolean isRequiredResource(ProgramDescriptor programDescriptor, ProgramResource programResource) {
        // Non-online programs always require every resource, regardless of platform.
        if(programDescriptor.programType == ProgramType.ONLINE){
            if(!programResource.isApplicableFor(OperatingSystem.get())){
                return false;
            }

            if(!programResource.isApplicableFor(CpuArchitecture.get())){
                return false;
            }
        }

        return true;
    }

    public static byte[] calculateCheckSumBytes(Path path) throws IOException {
        final MessageDigest digest = computeSha256Digest(path);
        return digest.digest();
    }

    private static MessageDigest computeSha256Digest(Path path) throws IOException {
        // Checked up front so a missing file fails with FileNotFoundException instead of an error
        // from opening the stream.
        if (!Files.exists(path)) {
            throw new FileNotFoundException();
        }

        try {
            //calculates a SHA-256 checksum of the file content
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");

            //NOTE: BufferedInputStream is auto-closeable!
            try (final BufferedInputStream inputStream = new BufferedInputStream(Files.newInputStream(path))) {
                // Reads in 8 KB chunks so large files are hashed without loading them into memory.
                byte[] input = new byte[8192];
                int size;
                while ((size = inputStream.read(input)) != -1) {
                    // Only the bytes actually read are fed to the digest; the last chunk is
                    // usually shorter than the buffer.
                    digest.update(input, 0, size);
                }
                // The digest is returned unfinished; calculateCheckSumBytes calls digest() once to
                // get the result.
                return digest;
            }
        } catch (NoSuchAlgorithmException e) {
            //since always SHA-256 is used, this should never happen
            throw new IllegalStateException(e);
        }
    }
}
