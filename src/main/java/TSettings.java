/*
 * Builds two screens that share one command listener. The first is a list of three charset names;
 * choosing one calls webBrowser.setCp and then redraws or reloads. The second is a form of seven
 * check boxes that mirror the browser's boolean switches. getSwitches and setSwitches map those
 * switches by index in the order of the check-box labels, and save/load persist that same order in
 * settings.ini as a string of '0' and '1' characters.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

// Настройки и выбор кодировки
public class TSettings implements CommandListener {
    public final static String FILENAME = "settings.ini";
    private final static String[] CHARSETS = {"windows-1251", "KOI8-R", "UTF-8"};
    private WebBrowser webBrowser;
    private Form setForm;
    private ChoiceGroup switches;
    private List cpList;
    private Command okC = new Command(Language.OK, Command.OK, 1);
    private Command cancelC = new Command(Language.CANCEL, Command.BACK, 2);

    public TSettings(WebBrowser wBrowser) {
        webBrowser = wBrowser;
        setForm = new Form(Language.SETTINGS);
        // The order of these labels must match the indexes in getSwitches and setSwitches; the
        // tests rely on index 0 being send-as-UTF-8 and index 5 being cookies.
        switches = new ChoiceGroup("", ChoiceGroup.MULTIPLE, new String[] {
                Language.SEND_AS_UTF8, Language.IMAGES, Language.COLORS,
                Language.CACHE, Language.IDENTIFY_AS_MSIE, Language.COOKIES,
                Language.WORDS}, null);
        setForm.append(switches);
        setForm.addCommand(okC);
        setForm.addCommand(cancelC);
        setForm.setCommandListener(this);
        // An IMPLICIT list reports a chosen entry as List.SELECT_COMMAND, which commandAction
        // checks first.
        cpList = new List(Language.CHARSET, List.IMPLICIT, CHARSETS, null);
        cpList.addCommand(cancelC);
        cpList.setCommandListener(this);
    }

    // Переключатели в порядке списка
    private boolean[] getSwitches() {
        return new boolean[] {webBrowser.sendUTF8, webBrowser.useImages,
                webBrowser.useColors, webBrowser.useCache, webBrowser.useMSIE,
                webBrowser.useCookies, webBrowser.useWords};
    }

    private void setSwitches(boolean[] v) {
        webBrowser.sendUTF8 = v[0];
        webBrowser.useImages = v[1];
        webBrowser.useColors = v[2];
        webBrowser.useCache = v[3];
        webBrowser.useMSIE = v[4];
        webBrowser.useCookies = v[5];
        webBrowser.useWords = v[6];
    }

    /*
     * show() - 0 кодировка, 1 настройки
     */
    public void show(int screen) {
        if (screen == 0) {
            webBrowser.show(cpList);
        } else {
            // The boxes are refilled from the browser's values on every show, so changes from a
            // cancelled visit do not linger.
            switches.setSelectedFlags(getSwitches());
            webBrowser.show(setForm);
        }
    }

    // Переключатели строкой из 0 и 1
    public void save() {
        boolean[] v = getSwitches();
        String s = "";
        for (int i = 0; i < v.length; i++) {
            s += v[i] ? '1' : '0';
        }
        TStringList.save(FILENAME, s);
    }

    public void load() {
        // Loading starts from the current values, so a short string changes only its leading
        // switches: "10" turns sendUTF8 on and useImages off and leaves the other five as they
        // were.
        boolean[] v = getSwitches();
        String s = TStringList.load(FILENAME);
        for (int i = 0; i < v.length && i < s.length(); i++) {
            v[i] = s.charAt(i) == '1';
        }
        setSwitches(v);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            webBrowser.setCp(CHARSETS[cpList.getSelectedIndex()]);
            // With no page items there is nothing to re-render, so the canvas is simply shown;
            // otherwise refresh lays the page out again with the new charset.
            if (webBrowser.items.isEmpty()) {
                webBrowser.show(null);
            } else {
                webBrowser.refresh();
            }
        } else {
            if (c == okC) {
                boolean[] v = getSwitches();
                // getSelectedFlags fills the array it is given, and that array has exactly as many
                // entries as the group has boxes.
                switches.getSelectedFlags(v);
                setSwitches(v);
            }
            // Both OK and Cancel return to the canvas; only OK reaches setSwitches, so Cancel
            // discards any box changes.
            webBrowser.show(null);
        }
    }
}
