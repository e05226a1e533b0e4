/*
 * End-to-end tests that drive the real MIDlet through BrowserHarness. Each test serves pages from
 * the local HTTP server and works the browser with menu commands, list choices and key presses. It
 * then checks the items the page was laid out into, the requests the server received, or the text
 * of the form shown. The tests cover the start screen, redirects and markup, errors, local files,
 * links and scrolling, forms in two charsets, WML decks, the cache, cookies, KOI8-R, stopping a
 * load and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class BrowseTest extends BrowserHarness {

    @Test
    public void startShowsTheMenuAndTheNameOnTheEmptyPage() throws Exception {
        assertSame(browser.webCanvas, current());
        // Joining the command labels checks both which commands the canvas has and their order.
        StringBuilder labels = new StringBuilder();
        for (Object c : commands(current())) {
            labels.append(((Command) c).getLabel()).append(' ');
        }
        assertEquals("Открыть Сохранить Закладки Заметки История Настройки Кодировка Информация "
                + "О программе Выход ", labels.toString());
        // Draws the empty page offscreen and scans a 20-pixel band around mid-height for a pure
        // blue pixel, masking off alpha before comparing.
        Image img = Image.createImage(browser.w, browser.h);
        browser.redraw(img.getGraphics());
        int[] row = new int[browser.w * 20];
        img.getRGB(row, 0, browser.w, 0, browser.h / 2 - 15, browser.w, 20);
        boolean blue = false;
        for (int rgb : row) {
            blue |= (rgb & 0xFFFFFF) == 0x0000FF;
        }
        assertTrue("\"CoolBrowser\" drawn in blue", blue);
    }

    @Test
    public void opensAWebPageAfterARedirect() throws Exception {
        page("/a/index.html", "<html><head><title>T</title></head><body><h1>Big</h1>"
                + "<b>bold</b> <font color=\"red\">red</font> <a href=\"next.html\">next</a>"
                + "<ul><li>one<li>two</ul><hr><img src=\"p.png\"><p>Привет</p></body></html>");
        // The redirect has an empty body and only a Location header; getUrl must then report the
        // target, not /old.
        routes.put("/old", ex -> reply(ex, 302, "text/html", new byte[0], "Location", "/a/index.html"));
        open(site + "/old");
        assertEquals(site + "/a/index.html", browser.getUrl());
        assertEquals(Font.SIZE_LARGE, item("Big").font.getSize());
        assertTrue(item("bold").font.isBold());
        assertEquals(0xFF0000, item("red").opt);
        // item.link indexes browser.links, which holds the href as written in the page, not the
        // resolved URL.
        assertEquals("next.html", browser.links.elementAt(item("next").link));
        assertNotEquals(item("one").line, item("two").line);
        // The item just before the image placeholder must have type 7.
        assertEquals(7, ((TItem) browser.items.elementAt(browser.items.indexOf(item("[img]")) - 1)).type);
        // item() fails the test when nothing matches, so this checks that the Cyrillic text served
        // in windows-1251 was decoded.
        item("Привет");

        page("/a/wrap.html", "<html><body>До картинки <img src=\"pic.png\" alt=\"кот\"> после картинки и очень "
                + "длинное слово Превысокомногорассмотрительствующий тут</body></html>");
        open(site + "/a/wrap.html");
        // pageText puts "/" between lines: the image sits on its own line, its alt text is not
        // shown, and the over-long word is split across two lines.
        assertEquals("До картинки /[img]/ после картинки и очень длинное/слово/Превысокомногорассмотрительс/твующий тут",
                pageText());
    }

    @Test
    public void anHttpErrorOrAnUnreachableAddressShowsTheErrorMessage() throws Exception {
        open(site + "/missing.html");
        assertTrue(screenText(), screenText().startsWith("Ошибка|java.io.IOException: HTTP 404"));
        open("http://127.0.0.1:1/");
        assertTrue(screenText(), screenText().startsWith("Ошибка|"));
    }

    @Test
    public void opensALocalFileTypedOrBrowsed() throws Exception {
        // The temporary folder is the phone's disk, which the browser reaches as "A:/".
        Path dir = Files.createDirectories(disk.getRoot().toPath().resolve("dir"));
        Files.write(dir.resolve("page.html"), "<html><body>Local page</body></html>".getBytes());
        open("A:/dir/page.html");
        assertEquals("Local page", pageText().replace("/", ""));
        open("file://A:/dir/none.html");
        assertEquals("Ошибка|Файл не найден", screenText());

        // The browse dialog walks folders from the disk root; picking the file puts its path into
        // the URL box.
        browser.show(null);
        command("Открыть");
        command("Обзор...");
        select("dir");
        select("page.html");
        assertEquals("A:/dir/page.html", ((TextBox) current()).getString());
    }

    @Test
    public void followsLinksJumpsToNamesAndScrolls() throws Exception {
        StringBuilder html = new StringBuilder("<html><body>Top<br><a href=\"sub/next.html\">Next</a>"
                + "<br><a href=\"#end\">End</a>");
        for (int i = 0; i < 40; i++) {
            html.append("<br>line ").append(i);
        }
        page("/r/start.html", html + "<br><a name=\"end\">Bottom</a></body></html>");
        page("/r/sub/next.html", "<html><body>Arrived</body></html>");
        open(site + "/r/start.html");
        // Firing the "#end" link scrolls so that the anchor named "end" is the first item drawn.
        focus("End");
        gameKey(Canvas.FIRE);
        assertEquals("end", ((TItem) browser.items.elementAt(browser.startItem)).name);

        // Key '4' asks for a position; 50 should put the top line at about half of the last line,
        // give or take one.
        key('4');
        enter("50", "OK");
        int line = ((TItem) browser.items.elementAt(browser.startItem)).line;
        assertEquals(((TItem) browser.items.lastElement()).line / 2, line, 1);
        // Key '6' opens a text box holding text from the page.
        key('6');
        assertTrue(((TextBox) current()).getString().startsWith("line "));

        browser.show(null);
        key('7');
        focus("Next");
        gameKey(Canvas.FIRE);
        // The relative href is resolved against the page's folder; the trailing space comes from
        // Request.toString with an empty GET body.
        assertEquals("GET /r/sub/next.html ", lastRequest().toString());
        assertEquals("Arrived", pageText());
    }

    @Test
    public void sendsFormFieldsByPostAndGetInUtf8OrWindows1251() throws Exception {
        page("/f/form.html", "<html><body><form action=\"/f/post\" method=\"post\">"
                + "<input type=\"text\" name=\"p\" value=\"a=b&c\"><input type=\"hidden\" name=\"h\" value=\"да\">"
                + "<textarea name=\"ta\" rows=\"2\" cols=\"10\">Text</textarea>"
                + "<input type=\"submit\" value=\"Send\"></form><form action=\"/f/get\">"
                + "<input type=\"text\" name=\"q\" value=\"q0\"><input type=\"checkbox\" name=\"c\" value=\"on\" checked>"
                + "<input type=\"radio\" name=\"r\" value=\"1\" checked><input type=\"radio\" name=\"r\" value=\"2\">"
                + "<select name=\"s\"><option value=\"one\">One</option><option value=\"two\" selected>Two</option>"
                + "</select><input type=\"submit\" value=\"Go\"></form></body></html>");
        page("/f/post", "<html><body>posted</body></html>");
        page("/f/get", "<html><body>got</body></html>");
        open(site + "/f/form.html");
        focus("Send");
        gameKey(Canvas.FIRE);
        assertEquals("POST", lastRequest().method);
        // Decoded as UTF-8, the POST body carries the hidden, text and textarea fields in this
        // order, and the submit button is not sent.
        assertEquals("h=да&p=a=b&c&ta=Text", URLDecoder.decode(lastRequest().body, "UTF-8"));

        // With send-as-UTF-8 off, the GET query must be encoded in windows-1251.
        setting(0, false); // send as UTF-8 off
        key('1');
        focus("q0");
        // FIRE on a text field opens a text box; entering a value there replaces "q0".
        gameKey(Canvas.FIRE);
        enter("Ёлка", "OK");
        // Firing radio "2" must switch the choice away from the pre-checked "1".
        focus("2");
        gameKey(Canvas.FIRE);
        focus("Go");
        gameKey(Canvas.FIRE);
        String uri = lastRequest().uri;
        // The query carries the edited text, the checked box, the chosen radio and the selected
        // option, and decodes correctly only as windows-1251.
        assertEquals("/f/get?q=Ёлка&c=on&r=2&s=two", URLDecoder.decode(uri, "windows-1251"));
    }

    @Test
    public void wmlDeckTimerSetvarSelectAndPostfield() throws Exception {
        // A one-unit timer with ontimer makes the first card move to deck.wml with no user action.
        serve("/w/start.wml", "text/vnd.wap.wml", ("<wml><card id=\"s\" title=\"Start\" ontimer=\"deck.wml\">"
                + "<timer value=\"1\"/><p>wait</p></card></wml>").getBytes("UTF-8"));
        serve("/w/deck.wml", "text/vnd.wap.wml", ("<?xml version=\"1.0\"?><wml><card id=\"d\" title=\"Колода\">"
                + "<setvar name=\"g\" value=\"hi\"/><select name=\"c\"><option value=\"red\">Red</option>"
                + "<option value=\"blue\">Blue</option></select><anchor>Send<go href=\"/w/post\" method=\"post\">"
                + "<postfield name=\"c\" value=\"$(c)\"/><postfield name=\"g\" value=\"$g\"/></go></anchor>"
                + "</card></wml>").getBytes("UTF-8"));
        page("/w/post", "<html><body>posted</body></html>");
        open(site + "/w/start.wml");
        assertEquals(site + "/w/deck.wml", browser.getUrl());
        item("Колода");
        focus("blue");
        gameKey(Canvas.FIRE);
        focus("Send");
        gameKey(Canvas.FIRE);
        // "$(c)" and "$g" are replaced by the select's choice and the setvar value; the "?" on the
        // URI and the body show as toString prints them.
        assertEquals("POST /w/post? c=blue&g=hi", lastRequest().toString());

        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 40; i++) {
            lines.append("<br/>Line ").append(i);
        }
        // Forty lines push card "second" far below, so the timer jump to "#second" must scroll
        // within the same deck.
        serve("/w/cards.wml", "text/vnd.wap.wml", ("<wml><card id=\"first\" title=\"One\" ontimer=\"#second\">"
                + "<timer value=\"1\"/><p>Wait" + lines + "</p></card><card id=\"second\" title=\"Two\"><p>Here</p>"
                + "</card></wml>").getBytes("UTF-8"));
        open(site + "/w/cards.wml");
        // current() waits for the display queue to drain, so the timer's jump has been handled
        // before the asserts.
        current();
        assertEquals("second", ((TItem) browser.items.elementAt(browser.startItem)).name);
        // endItem beyond startItem shows that card Two was actually drawn, not just scrolled to.
        assertTrue("card Two drawn", browser.endItem > browser.startItem);
    }

    @Test
    public void aRevisitIsReadFromTheCacheAndRefreshFetchesAgain() throws Exception {
        page("/c/one.html", "<html><body>One</body></html>");
        page("/c/two.html", "<html><body>Two</body></html>");
        open(site + "/c/one.html");
        open(site + "/c/two.html");
        // Key '1' goes back, and the request count of 2 proves the page came from the cache.
        key('1');
        assertEquals("One", pageText());
        assertEquals(2, requests.size());
        // Key '0' refetches the same page, so the server sees a third request.
        key('0');
        assertEquals("GET /c/one.html ", lastRequest().toString());
        assertEquals(3, requests.size());
    }

    @Test
    public void cookiesGoBackToTheSiteOnlyWhenOn() throws Exception {
        routes.put("/k/set", ex -> reply(ex, 200, "text/html", "<html>set</html>".getBytes(),
                "Set-Cookie", "sid=42; path=/"));
        page("/k/show", "<html>show</html>");
        // The query suffix makes each visit a fresh URL, while the harness still routes on the
        // path alone.
        open(site + "/k/set?1");
        open(site + "/k/show?1");
        // With the cookie switch at its start value, no Cookie header is sent.
        assertNull(lastRequest().cookie);

        setting(5, true);
        open(site + "/k/set?2");
        open(site + "/k/show?2");
        assertEquals("sid=42", lastRequest().cookie);
        command("История");
        // Deleting cookies from the history screen clears the stored pairs, so the next request
        // has no Cookie header.
        command("Удалить cookies");
        open(site + "/k/show?3");
        assertNull(lastRequest().cookie);
    }

    @Test
    public void aKoi8rPageIsShownRightAfterChoosingKoi8r() throws Exception {
        // The KOI8-R bytes are served with no charset, so with the start charset the text must
        // come out garbled.
        serve("/koi.html", "text/html", "<html><body>Привет, мир</body></html>".getBytes("KOI8-R"));
        open(site + "/koi.html");
        assertNotEquals("Привет, мир", pageText());
        command("Кодировка");
        select("KOI8-R");
        assertEquals("Привет, мир", pageText());
    }

    @Test
    public void theStopKeyEndsALoadAndThePageStaysUsable() throws Exception {
        // The slow route sends 100 lines at 50 ms apart, about five seconds in all; write errors
        // after the browser hangs up are swallowed.
        routes.put("/slow", ex -> {
            ex.getResponseHeaders().set("Content-Type", "text/html");
            ex.sendResponseHeaders(200, 0);
            try {
                for (int i = 0; i < 100; i++) {
                    ex.getResponseBody().write(("line " + i + "<br>").getBytes());
                    ex.getResponseBody().flush();
                    Thread.sleep(50);
                }
            } catch (Exception e) {
                // the browser hung up
            }
            ex.close();
        });
        // The URL is opened by hand rather than with open(), which would wait for the whole load
        // to finish.
        command("Открыть");
        ((TextBox) current()).setString(site + "/slow");
        command("OK");
        // Waits up to about four seconds, until at least six items have arrived.
        for (int i = 0; i < 200 && browser.items.size() < 6; i++) {
            Thread.sleep(20);
        }
        key('#');
        int size = browser.items.size();
        Thread.sleep(300);
        assertEquals(size, browser.items.size());
        assertFalse(pageText().contains("line 99"));
        // The cursor must still move after the stop.
        gameKey(Canvas.DOWN);
        gameKey(Canvas.RIGHT);
        assertTrue(browser.curItem > 0);
    }

    @Test
    public void aboutThenExitSavesTheSettingsAndEnds() throws Exception {
        command("О программе");
        assertTrue(screenText().startsWith("О программе|CoolBrowser 0.4"));
        command("OK");
        command("Выход");
        // Exit writes settings.ini to the disk and the MIDlet stops being the host's current one.
        assertTrue(Files.exists(disk.getRoot().toPath().resolve("settings.ini")));
        assertNotEquals(browser, MIDletBridge.getCurrentMIDlet());
    }
}
