/*
 * Copies one regular file onto another path byte by byte and returns whether the copy finished.
 */
package cn.cydevex.util.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileEx {
    public static boolean CopyFile(File src_file, File dest_file) {
        // The source must be a regular file. An existing destination must also be a regular file
        // and is deleted and recreated empty, while an existing directory yields false. A missing
        // destination is created by the output stream below.
        if (src_file.isFile()) {
            if (dest_file.exists()) {
                if (dest_file.isFile()) {
                    dest_file.delete();
                    try {
                        dest_file.createNewFile();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                else {
                    return false;
                }
            }
        }
        else {
            return false;
        }

        FileInputStream src_is = null;
        FileOutputStream dest_os = null;
        byte[] buffer = null;

        // read/write or close failures are reported below and yield false
        try {
            try {
                src_is = new FileInputStream(src_file);
                dest_os = new FileOutputStream(dest_file);
                // Copies in 1024-byte chunks until read reports end of stream (-1). Each write
                // uses the count actually read, so a short final chunk is not padded.
                buffer = new byte[1024];
                int read_len = src_is.read(buffer);
                while (-1 != read_len) {
                    dest_os.write(buffer, 0, read_len);
                    read_len = src_is.read(buffer);
                }
                return true;
            }
            catch (FileNotFoundException e) {
                // Either file failing to open lands here, and the method then continues to the
                // final return false.
                e.printStackTrace();
            }
            finally {
                if (null != src_is) {
                    src_is.close();
                }
                if (null != dest_os) {
                    dest_os.close();
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return false;
    }
}
