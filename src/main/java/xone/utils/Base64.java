package xone.utils;

import androidx.annotation.NonNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Base64 text as the replicator, the JSON/SOAP connections and the embed properties exchange it:
 * one line with no breaks on the way out, while decoding skips line breaks and spaces.
 */
public class Base64 {

    private Base64() {
    }

    @NonNull
    public static String encodeBytes(@NonNull byte[] data) {
        // NO_WRAP keeps the text on one line; DEFAULT would break it every 76 characters.
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    /**
     * Line breaks and other characters outside the Base64 alphabet are skipped; what still cannot
     * be decoded (a bad length or padding) fails with IOException, so callers keep their previous
     * value.
     */
    @NonNull
    public static byte[] decode(@NonNull String sValue) throws IOException {
        try {
            // DEFAULT decodes wrapped and unwrapped text alike; the unchecked
            // IllegalArgumentException becomes the checked IOException callers handle.
            return android.util.Base64.decode(sValue, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException("Bad Base64 input", e);
        }
    }

    /**
     * Base64 text of the whole file content.
     */
    @NonNull
    public static String encodeFromFile(@NonNull File file) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        try {
            // The length only sets the starting capacity; the loop reads until end of stream.
            ByteArrayOutputStream baos = new ByteArrayOutputStream((int) file.length());
            byte[] buffer = new byte[8192];
            int nRead;
            while ((nRead = fis.read(buffer)) != -1)
                baos.write(buffer, 0, nRead);
            return encodeBytes(baos.toByteArray());
        } finally {
            // Closed in finally so the file is released when reading or encoding throws.
            fis.close();
        }
    }

    @NonNull
    public static String encodeFromFile(@NonNull String sFilePath) throws IOException {
        return encodeFromFile(new File(sFilePath));
    }
}
