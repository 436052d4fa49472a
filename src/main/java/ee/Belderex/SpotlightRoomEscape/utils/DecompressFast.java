/*
 * Unzips the file at zipFile into location. Each entry's name is resolved below location:
 * directory entries become folders, and file entries are copied in 8 KB chunks. The ZipFile and
 * each entry's streams are closed even when a copy fails.
 */
package ee.Belderex.SpotlightRoomEscape.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts every entry of a zip below a folder, making the folders that are missing. A file that
 * isn't a zip throws, as ZipFile does.
 */
public class DecompressFast {

    private final String zipFile;
    private final String location;

    public DecompressFast(String zipFile, String location) {
        this.zipFile = zipFile;
        this.location = location;
    }

    public void unzip() throws IOException {
        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(location, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made first, since a zip need not list a folder entry before
                // the files in it. An existing file of the same name is overwritten.
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry);
                     OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        }
    }
}
