/*
 * Converts between String and UTF-8 bytes and stores whole text files through the Siemens File
 * API. save replaces any existing file with the UTF-8 bytes of the string, and load returns the
 * decoded content, or "" when the file is absent. Exceptions in both are printed and swallowed,
 * and the descriptor is closed in finally.
 */
import com.siemens.mp.io.File;

import java.io.IOException;

// Перекодировка строк и текстовые файлы на диске (закладки, заметки, настройки)
public class TStringList {

    public static byte[] string2utf(String s) throws IOException {
        return s.getBytes("UTF-8");
    }

    public static String utf2string(byte[] b) throws IOException {
        return new String(b, "UTF-8");
    }

    /*
     * save() - записать текст в файл (UTF-8) вместо прежнего
     */
    public static void save(String fileName, String s) {
        File f = new File();
        int fd = 0;
        try {
            // The existing file is deleted first so that the write starts from a new file.
            if (File.exists(fileName) >= 0) {
                File.delete(fileName);
            }
            fd = f.open(fileName);
            byte[] buf = string2utf(s);
            f.write(fd, buf, 0, buf.length);
        } catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            close(f, fd);
        }
    }

    /*
     * load() - текст файла, "" если файла нет
     */
    public static String load(String fileName) {
        String s = "";
        // A negative result from exists means there is no file, so load returns "" without opening
        // anything.
        if (File.exists(fileName) < 0) {
            return s;
        }
        File f = new File();
        int fd = 0;
        try {
            fd = f.open(fileName);
            byte[] b = new byte[f.length(fd)];
            f.read(fd, b, 0, b.length);
            // If reading or decoding throws, s stays "" and the caller gets empty text.
            s = utf2string(b);
        } catch (Exception e) {
            System.out.println(e.toString());
        } finally {
            close(f, fd);
        }
        return s;
    }

    private static void close(File f, int fd) {
        try {
            f.close(fd);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }
}
