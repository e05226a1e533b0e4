/*
 * Tests saving a download to the phone's disk. Firing a link to a binary type opens the "Сохранить
 * как" form, filled with the URL and a file name under A:/, and "Скачать" writes the served bytes
 * to the temporary folder. The tests cover normal and fast modes, browsing for a folder, resuming
 * with a Range request, refusing a server that sends everything again, and a path that cannot be
 * opened. The form's fields are read by index: 0 is the URL, 1 the file name, 2 the mode and 3 the
 * resume choice.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class DownloadTest extends BrowserHarness {
    /**
     * The 5000 bytes are filled from a seeded Random, so every run serves the same data.
     */
    private final byte[] data = new byte[5000];

    private TextField field(int i) throws Exception {
        return (TextField) ((Form) current()).get(i);
    }

    private ChoiceGroup choice(int i) throws Exception {
        return (ChoiceGroup) ((Form) current()).get(i);
    }

    /** Сохранить on the page, the URL and the file name typed. */
    private void saveForm(String url, String fileName) throws Exception {
        browser.show(null);
        command("Сохранить");
        field(0).setString(url);
        field(1).setString(fileName);
    }

    private byte[] saved(String name) throws Exception {
        return Files.readAllBytes(disk.getRoot().toPath().resolve(name));
    }

    @Test
    public void aLinkedFileIsSavedWithTheServedBytesInSafeAndFastMode() throws Exception {
        new Random(1).nextBytes(data);
        serve("/d/file.bin", "application/octet-stream", data);
        page("/d/files.html", "<html><body><a href=\"file.bin\">file</a></body></html>");
        // This route sends the data in 700-byte writes with pauses: seven full pieces and a final
        // piece of 100 bytes.
        routes.put("/d/pieces.bin", ex -> {
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, data.length);
            try {
                for (int i = 0; i < data.length; i += 700) {
                    ex.getResponseBody().write(data, i, Math.min(700, data.length - i));
                    ex.getResponseBody().flush();
                    Thread.sleep(5);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            ex.close();
        });
        open(site + "/d/files.html");
        focus("file");
        gameKey(Canvas.FIRE);
        assertEquals("Сохранить как", current().getTitle());
        assertEquals(site + "/d/file.bin", field(0).getString());
        // The default file name is the URL's last segment under A:/.
        assertEquals("A:/file.bin", field(1).getString());
        command("Скачать");
        waitLoad();
        assertEquals("Загрузить|Загрузка завершена", screenText());
        assertArrayEquals(data, saved("file.bin"));

        Files.createDirectories(disk.getRoot().toPath().resolve("dir"));
        saveForm(site + "/d/pieces.bin", "A:/fast.bin");
        choice(2).setSelectedIndex(1, true); // fast
        // Browsing, choosing "dir" and Сохранить puts the folder in front of the typed name.
        command("Обзор");
        select("dir");
        command("Сохранить");
        assertEquals("A:/dir/fast.bin", field(1).getString());
        // Browsing again opens at the chosen folder, and Отмена leaves the name as it was.
        command("Обзор");
        assertEquals("A:/dir/", current().getTitle());
        command("Отмена");
        command("Скачать");
        waitLoad();
        assertEquals("Загрузить|Загрузка завершена", screenText());
        assertArrayEquals(data, saved("dir/fast.bin"));
    }

    @Test
    public void resumesFromAServerThatHonoursRangeAndRefusesOneThatSendsAllAgain() throws Exception {
        new Random(2).nextBytes(data);
        routes.put("/d/range.bin", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // For "bytes=3000-", substring(6) skips "bytes=" and the trailing '-' is dropped,
            // giving 3000.
            int from = range == null ? 0 : Integer.parseInt(range.substring(6, range.length() - 1));
            // A Range request gets 206 with the remaining 2000 bytes and "bytes 3000-4999/5000"; a
            // plain request gets 200 with all of them.
            reply(ex, range == null ? 200 : 206, "application/octet-stream",
                    Arrays.copyOfRange(data, from, data.length),
                    "Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        });
        serve("/d/norange.bin", "application/octet-stream", data);
        Path part = disk.getRoot().toPath().resolve("part.bin");
        // The partial file holds the first 3000 bytes, so the resume must add exactly the rest.
        Files.write(part, Arrays.copyOf(data, 3000));
        saveForm(site + "/d/range.bin", "A:/part.bin");
        choice(3).setSelectedIndex(0, true); // resume
        command("Скачать");
        waitLoad();
        assertEquals("Загрузить|Загрузка завершена", screenText());
        assertArrayEquals(data, saved("part.bin"));

        Files.write(part, Arrays.copyOf(data, 3000));
        saveForm(site + "/d/norange.bin", "A:/part.bin");
        choice(3).setSelectedIndex(0, true);
        command("Скачать");
        waitLoad();
        // norange answers 200 with the whole file; the download is refused and the partial file
        // keeps its 3000 bytes.
        assertEquals("Ошибка|java.io.IOException: Сервер не поддерживает докачки", screenText());
        assertEquals(3000, Files.size(part));
    }

    @Test
    public void aBadFileNameShowsTheError() throws Exception {
        serve("/d/file.bin", "application/octet-stream", data);
        // The folder nodir does not exist, so opening the file fails.
        saveForm(site + "/d/file.bin", "A:/nodir/file.bin");
        command("Скачать");
        waitLoad();
        assertEquals("Ошибка|java.io.IOException: Ошибка при открытии файла", screenText());
    }
}
