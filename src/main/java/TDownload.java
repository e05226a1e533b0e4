/*
 * Builds a download form with a URL field, a target-file field, an exclusive safe/fast choice and
 * a resume checkbox, and passes the entered values to the browser's downloadFile when the get
 * command is chosen. Each show() refills the form from the browser's current URL and fast-load
 * flag, so edits from an earlier visit are replaced. The browse command hands the file field to a
 * file browser bound to this form, and every other command calls show(null) on the browser.
 */
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

// Форма загрузки файла на диск
public class TDownload implements CommandListener {
    private WebBrowser webBrowser;
    private TFileBrowser fileBrowser;
    private Form dlForm;
    private TextField urlField;
    private TextField fileField;
    private ChoiceGroup mode;
    private ChoiceGroup resume;
    private Command getC = new Command(Language.GET, Command.OK, 1);
    private Command browseC = new Command(Language.BROWSE, Command.SCREEN, 2);
    private Command cancelC = new Command(Language.CANCEL, Command.BACK, 3);

    public TDownload(WebBrowser wBrowser) {
        webBrowser = wBrowser;
        dlForm = new Form(Language.SAVE_AS);
        urlField = new TextField("URL:", "", 255, TextField.URL);
        fileField = new TextField(Language.FILE + ":", "", 255, TextField.ANY);
        mode = new ChoiceGroup(Language.DOWNLOAD_OPTIONS, ChoiceGroup.EXCLUSIVE,
                new String[] {Language.SAFE, Language.FAST}, null);
        resume = new ChoiceGroup("", ChoiceGroup.MULTIPLE,
                new String[] {Language.RESUME}, null);
        dlForm.append(urlField);
        dlForm.append(fileField);
        dlForm.append(mode);
        dlForm.append(resume);
        dlForm.addCommand(getC);
        dlForm.addCommand(browseC);
        dlForm.addCommand(cancelC);
        dlForm.setCommandListener(this);
        // The file browser receives dlForm as its parent screen and is created only once, so its
        // drive value carries over between show() calls.
        fileBrowser = new TFileBrowser(webBrowser, dlForm);
    }

    public void show() {
        String url = webBrowser.getUrl();
        urlField.setString(url);
        // The default target is the file browser's drive prefix joined to the file name taken from
        // the URL.
        fileField.setString(fileBrowser.drive + TFileBrowser.extractFileName(url));
        // Index 1 is the Fast entry and index 0 the Safe entry, following the array order in the
        // constructor; commandAction turns index 1 back into the fast flag.
        mode.setSelectedIndex(webBrowser.fastLoad ? 1 : 0, true);
        // Resume starts unchecked on every show, whatever was chosen last time.
        resume.setSelectedIndex(0, false);
        webBrowser.show(dlForm);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == getC) {
            // Fast is true only when the second option is selected, and resume is the state of the
            // single checkbox.
            webBrowser.downloadFile(urlField.getString(), fileField.getString(),
                    mode.getSelectedIndex() == 1, resume.isSelected(0));
        } else if (c == browseC) {
            fileBrowser.open(fileField, true);
        } else {
            webBrowser.show(null);
        }
    }
}
