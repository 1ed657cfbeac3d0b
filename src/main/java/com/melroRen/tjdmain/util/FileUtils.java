/*
 * Loads a file's full contents into one byte array.
 */
package com.melroRen.tjdmain.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    // The bytes of the file at path; null when it cannot be read.
    public static byte[] readFile(Context context, String path) {
        try (InputStream in = new FileInputStream(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // read gives -1 at end of file, which ends the loop; each chunk of up to 4096 bytes is
            // appended in order.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }
}
