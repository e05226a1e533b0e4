/*
 * Stand-in for the Siemens phone API class com.siemens.mp.io.File (the phone's
 * file system), which no registry serves. It does real file work on one folder
 * of this machine that stands for the phone's disk: the system property
 * "siemens.disk" names it, the working directory by default. A leading drive
 * ("A:") names that folder, and "\" is a separator like "/".
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class File {

    private static final Map<Integer, RandomAccessFile> OPEN = new HashMap<Integer, RandomAccessFile>();
    private static int nextDescriptor = 0;

    private static Path path(String name) {
        String p = name.replace('\\', '/');
        if (p.length() > 1 && p.charAt(1) == ':') {
            p = p.substring(2);
        }
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        String disk = System.getProperty("siemens.disk");
        return Paths.get(disk != null ? disk : System.getProperty("user.dir")).resolve(p);
    }

    private static RandomAccessFile file(int fd) throws IOException {
        RandomAccessFile f = OPEN.get(fd);
        if (f == null) {
            throw new IOException("bad descriptor " + fd);
        }
        return f;
    }

    /** Opens a file, creating it when absent; a name ending in "/" creates that folder. */
    public int open(String name) throws IOException {
        Path p = path(name);
        if (name.endsWith("/") || name.endsWith("\\")) {
            Files.createDirectories(p);
            return -1;
        }
        if (name.trim().length() == 0 || Files.isDirectory(p) || !Files.isDirectory(p.getParent())) {
            return -1;
        }
        synchronized (OPEN) {
            OPEN.put(nextDescriptor, new RandomAccessFile(p.toFile(), "rw"));
            return nextDescriptor++;
        }
    }

    public int close(int fd) throws IOException {
        RandomAccessFile f = OPEN.remove(fd);
        if (f == null) {
            return -1;
        }
        f.close();
        return 0;
    }

    public int read(int fd, byte[] buf, int offset, int count) throws IOException {
        return file(fd).read(buf, offset, count);
    }

    public int write(int fd, byte[] buf, int offset, int count) throws IOException {
        file(fd).write(buf, offset, count);
        return count;
    }

    public int length(int fd) throws IOException {
        return (int) file(fd).length();
    }

    public int seek(int fd, int pos) throws IOException {
        file(fd).seek(pos);
        return pos;
    }

    /** 0 when the file or folder is there, -1 when absent. */
    public static int exists(String name) {
        return Files.exists(path(name)) ? 0 : -1;
    }

    public static int delete(String name) throws IOException {
        Files.delete(path(name));
        return 0;
    }

    public static int rename(String from, String to) throws IOException {
        Files.move(path(from), path(to));
        return 0;
    }

    public static int copy(String from, String to) throws IOException {
        Files.copy(path(from), path(to), StandardCopyOption.REPLACE_EXISTING);
        return 0;
    }

    public static boolean isDirectory(String name) throws IOException {
        return Files.isDirectory(path(name));
    }

    /** The names in a folder, sorted; null when it is no folder. */
    public static String[] list(String name) throws IOException {
        String[] names = path(name).toFile().list();
        if (names != null) {
            Arrays.sort(names);
        }
        return names;
    }

    public static int spaceAvailable() {
        return (int) Math.min(Integer.MAX_VALUE, path("").toFile().getUsableSpace());
    }
}
