/*
 * Fills a form with traffic counters, heap usage and free disk space, rebuilding it on each show()
 * call. The reset command zeroes the loader's incoming and outgoing byte counters and redisplays
 * the form, while any other command calls show(null) on the browser.
 */
import com.siemens.mp.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

// Информация: траффик, память, диск
public class TInformation implements CommandListener {
    private WebBrowser webBrowser;
    private Form infoForm;
    private Command resetC = new Command(Language.RESET_TRAFFIC, Command.SCREEN, 1);
    private Command backC = new Command(Language.BACK, Command.BACK, 2);

    public TInformation(WebBrowser wBrowser) {
        webBrowser = wBrowser;
        infoForm = new Form(Language.INFORMATION);
        infoForm.addCommand(resetC);
        infoForm.addCommand(backC);
        infoForm.setCommandListener(this);
    }

    public void show() {
        // Without this clearing, a second show() would append a second copy of every line.
        infoForm.deleteAll();
        infoForm.append(Language.TRAFFIC + "\n");
        infoForm.append(Language.IN_TRAFFIC + ": " + webBrowser.htmlLoader.inTraffic + " B\n");
        infoForm.append(Language.OUT_TRAFFIC + ": " + webBrowser.htmlLoader.outTraffic + " B\n");
        infoForm.append(Language.MEMORY_USE + "\n");
        // Integer division by 1024 truncates, so 1535 bytes is shown as 1Kb.
        infoForm.append(Language.TOTAL + ": " + webBrowser.runtime.totalMemory() / 1024 + "Kb\n");
        infoForm.append(Language.FREE + ": " + webBrowser.runtime.freeMemory() / 1024 + "Kb\n");
        infoForm.append(Language.DISK_FREE_SPACE + ": " + File.spaceAvailable() / 1024 + "Kb\n");
        webBrowser.show(infoForm);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == resetC) {
            webBrowser.htmlLoader.inTraffic = 0;
            webBrowser.htmlLoader.outTraffic = 0;
            // Rebuilding right away puts the zeroed counters on screen.
            show();
        } else {
            webBrowser.show(null);
        }
    }
}
