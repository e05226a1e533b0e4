/*
 * Drives the browser through the BrowserHarness helpers to check back and forward history with
 * cache clearing, bookmarks and folders that survive a restart, and the file browser's copy,
 * paste, rename and delete on the harness disk folder. Screens are read back through entries(),
 * pageText() and screenText(), whose items come joined with "|".
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class HistoryBookmarksFilesTest extends BrowserHarness {

    /**
     * Types the text into the first field of the current form and presses Save (Сохранить), the
     * step shared by the bookmark, folder and edit dialogs.
     */
    private void name(String text) throws Exception {
        ((TextField) ((Form) current()).get(0)).setString(text);
        command("Сохранить");
    }

    @Test
    public void backForwardHistoryAndClearingTheCache() throws Exception {
        for (String p : new String[] {"One", "Two", "Three", "Four"}) {
            page("/h/" + p + ".html", "<html><body>" + p + "</body></html>");
        }
        open(site + "/h/One.html");
        open(site + "/h/Two.html");
        open(site + "/h/Three.html");
        // With One, Two and Three visited, key 1 steps back twice to One, and key 3 then steps
        // forward to Two.
        key('1');
        key('1');
        assertEquals("One", pageText());
        key('3');
        assertEquals("Two", pageText());
        command("История");
        assertEquals(site + "/h/One.html|" + site + "/h/Two.html|" + site + "/h/Three.html", entries());
        select(site + "/h/One.html");
        assertEquals(site + "/h/One.html", ((TextBox) current()).getString());

        command("Отмена");
        command("История");
        // Clearing the cache leaves the history position intact, so stepping back from Four below
        // still lands on Two, the page current when Four was opened.
        command("Отчистить кеш");
        open(site + "/h/Four.html");
        key('1');
        assertEquals("Two", pageText());
        command("История");
        command("Удалить все");
        assertEquals("", entries());
    }

    @Test
    public void bookmarksAndFoldersAreKeptInBookmarksIniAcrossRestarts() throws Exception {
        page("/b/p.html", "<html><body>Bookmarked</body></html>");
        open(site + "/b/p.html");
        // Key * opens the dialog that names a bookmark for the current page.
        key('*');
        name("Home");
        command("Новая папка");
        name("Dir");
        assertEquals("Home|Dir", entries());
        select("Dir");
        command("Закладка");
        name("In");
        assertEquals("In", entries());
        command("Назад");
        highlight("Home");
        command("Редактировать");
        name("Home2");
        highlight("Dir");
        command("Удалить");
        assertEquals("Удалить|Удалить Dir?", screenText());
        command("Да");
        assertEquals("Home2", entries());

        // After the restart the renamed bookmark must still be listed and still open its page,
        // while the deleted folder stays gone.
        start();
        command("Закладки");
        assertEquals("Home2", entries());
        select("Home2");
        assertEquals("Bookmarked", pageText());
        command("Закладки");
        highlight("Home2");
        command("Удалить");
        command("Да");
        start();
        command("Закладки");
        assertEquals("", entries());
    }

    @Test
    public void fileBrowserFoldersCopyPasteRenameDelete() throws Exception {
        Path root = disk.getRoot().toPath();
        Files.write(root.resolve("a.txt"), "abc".getBytes());
        command("Открыть");
        command("Обзор...");
        // Pasting before anything was copied must show the no-file-chosen error.
        command("Вставить");
        assertEquals("Ошибка|Файл не выбран", screenText());
        command("OK");
        command("Новая папка");
        enter("new", "OK");
        assertEquals("a.txt|new", entries());
        highlight("a.txt");
        command("Копировать");
        select("new");
        command("Вставить");
        assertEquals("a.txt", entries());
        // The copy inside new must hold the same bytes, checked directly on disk.
        assertEquals("abc", new String(Files.readAllBytes(root.resolve("new/a.txt"))));
        command("Переименовать");
        enter("b.txt", "OK");
        assertEquals("b.txt", entries());
        command("Удалить");
        command("Да");
        assertEquals("", entries());
        command("Назад");
        // Rename and delete acted only on the copy, so the root still lists the original a.txt and
        // the folder.
        assertEquals("a.txt|new", entries());
    }
}
