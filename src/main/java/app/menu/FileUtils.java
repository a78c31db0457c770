package app.menu;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Whole-folder size, copy and delete, used to move a source's downloads to another folder.
 */
public class FileUtils {

    /** The size in bytes of a file, or of everything under a folder. */
    public static long sizeOf(File file) {
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    public static long getSize(File file) {
        return sizeOf(file);
    }

    public static long fileSize(File file) {
        return sizeOf(file);
    }

    /** Copies a file to target, or a folder's content into the folder target (made if missing). */
    public static void copy(File source, File target) throws IOException {
        if (source.isDirectory()) {
            target.mkdirs();
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copy(child, new File(target, child.getName()));
                }
            }
        } else {
            target.getParentFile().mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        copy(source, target);
    }

    /** Deletes a file, or a folder with everything under it. */
    public static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    public static void deleteFile(File file) {
        delete(file);
    }
}
