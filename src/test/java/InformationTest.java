/*
 * Loads one page, then checks the Information screen: incoming traffic equals the page length in
 * bytes, totals and free disk space are shown, and resetting traffic zeroes both counters.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class InformationTest extends BrowserHarness {

    @Test
    public void showsThePageTrafficAndResetsIt() throws Exception {
        String html = "<html><body>Some page text</body></html>";
        page("/i/p.html", html);
        open(site + "/i/p.html");
        command("Информация");
        String info = screenText();
        assertTrue(info, info.startsWith("Информация|Траффик\n|Входящий: " + html.length() + " B\n|Исходящий: "));
        assertTrue(info, info.contains("|Всего: ") && info.contains("|Свободно на диске: "));
        command("Сбросить траффик");
        assertTrue(screenText().contains("|Входящий: 0 B\n|Исходящий: 0 B\n|"));
    }
}
