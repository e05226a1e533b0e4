/*
 * Saves the visible page text as a dated memo, restarts, and checks that the memo list shows it,
 * opens it and deletes it for good.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;

public class MemoTest extends BrowserHarness {

    @Test
    public void theVisibleTextIsKeptAsADatedMemoAcrossRestartsAndDeleted() throws Exception {
        page("/m/p.html", "<html><body>Memo text here</body></html>");
        open(site + "/m/p.html");
        // Hour prefixes taken before and after saving let the check pass even if the hour rolls
        // over during the save.
        SimpleDateFormat hour = new SimpleDateFormat("dd.MM.yyyy HH:");
        String before = hour.format(new Date());
        key('6');
        command("Сохранить");
        String after = hour.format(new Date());
        command("Отмена");

        start();
        command("Заметки");
        String entry = entries();
        assertTrue(entry, entry.startsWith(before) || entry.startsWith(after));
        assertTrue(entry, entry.endsWith(" Memo text here"));
        select(entry);
        // The memo screen is titled with the entry's first 19 characters, its dated prefix,
        // followed by the text.
        assertEquals(entry.substring(0, 19) + "|Memo text here", screenText());
        command("Назад");
        command("Удалить");
        assertEquals("", entries());
        start();
        command("Заметки");
        assertEquals("", entries());
    }
}
