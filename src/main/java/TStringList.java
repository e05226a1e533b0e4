import java.io.IOException;

// Перекодировка строк для файлов (закладки, заметки)
public class TStringList {

    public static byte[] string2utf(String s) throws IOException {
        return s.getBytes("UTF-8");
    }

    public static String utf2string(byte[] b) throws IOException {
        return new String(b, "UTF-8");
    }
}
