// Кодировки страниц: windows-1251, KOI8-R, UTF-8
public class TCharSet {
    // буквы KOI8-R с кода 0xC0 (строчные; прописные с 0xE0)
    private static final String KOI8 = "юабцдефгхийклмнопярстужвьызшэщчъ";
    public int[] conv = new int[256];   // байт кодировки -> код windows-1251
    public int[] reconv = new int[256]; // код windows-1251 -> байт кодировки
    private WebBrowser webBrowser;

    public TCharSet(WebBrowser wBrowser) {
        webBrowser = wBrowser;
        set(null);
    }

    public void set(String name) {
        String cp = name == null ? "" : name.toUpperCase();
        webBrowser.htmlLoader.isUTF8 = cp.equals("UTF-8");
        for (int i = 0; i < 256; i++) {
            conv[i] = i;
            reconv[i] = i;
        }
        if (cp.equals("KOI8-R")) {
            conv[0xA3] = 184; // ё
            conv[0xB3] = 168; // Ё
            for (int i = 0; i < 32; i++) {
                conv[0xC0 + i] = KOI8.charAt(i) - 0x350;
                conv[0xE0 + i] = conv[0xC0 + i] - 0x20;
            }
            for (int i = 128; i < 256; i++) {
                if (conv[i] != i) {
                    reconv[conv[i]] = i;
                }
            }
        }
    }
}
