/*
 * Each test gets a new HTTP server on a free port and a newly started MIDlet in startUp. handle
 * records every request and then dispatches on the URI path to routes, replying 404 when none is
 * found. The interaction helpers run UI calls on the display thread through onDisplay. Where a
 * load may start, waitLoad then joins the browser's loadThread, so assertions see the finished
 * page. Commands and listeners of a screen are reached through reflection on Displayable.
 */
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless host, with a temporary folder as the
 * phone's disk and pages served from 127.0.0.1, and works it as a user would: the
 * commands of the screen shown, list entries and keys.
 */
public abstract class BrowserHarness {
    /**
     * page() encodes its HTML in this charset before serving it.
     */
    static final Charset WIN = Charset.forName("windows-1251");

    /** What the server received. */
    static class Request {
        /**
         * body is read as ISO-8859-1 so each byte becomes one char; tests decode it themselves
         * with URLDecoder.
         */
        String method, uri, body, cookie, agent;

        public String toString() {
            return method + " " + uri + " " + body;
        }
    }

    @Rule
    public TemporaryFolder disk = new TemporaryFolder();
    protected HttpServer server;
    protected String site;
    protected final Map<String, HttpHandler> routes = new HashMap<String, HttpHandler>();
    protected final java.util.List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    protected WebBrowser browser;

    @Before
    public void startUp() throws IOException {
        // Port 0 lets the system pick a free port, which is read back to build site.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        // A cached pool lets a slow handler run without holding up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        site = "http://127.0.0.1:" + server.getAddress().getPort();
        // siemens.disk must be set before start() so that the emulated disk opens in the temporary
        // folder.
        System.setProperty("siemens.disk", disk.getRoot().getPath());
        start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /** Starts the MIDlet anew in its host, as the phone would. */
    protected void start() {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                "src/main/jad/CoolBrowser.jad", "WebBrowser"});
        browser = (WebBrowser) MIDletBridge.getCurrentMIDlet();
    }

    private void handle(HttpExchange ex) throws IOException {
        Request r = new Request();
        r.method = ex.getRequestMethod();
        r.uri = ex.getRequestURI().toString();
        // The request is recorded before routing, so 404 replies are counted in requests too.
        r.body = new String(readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        r.cookie = ex.getRequestHeaders().getFirst("Cookie");
        r.agent = ex.getRequestHeaders().getFirst("User-Agent");
        requests.add(r);
        // Routing uses the path alone, so "/k/set?1" and "/k/set?2" reach the same handler.
        HttpHandler h = routes.get(ex.getRequestURI().getPath());
        if (h == null) {
            reply(ex, 404, "text/html", "<html>no</html>".getBytes());
        } else {
            h.handle(ex);
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // The loop stops on end of stream (-1) and also on a zero-length read.
        for (int n; (n = in.read(buf)) > 0;) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange ex, int code, String type, byte[] body, String... headers)
            throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // Extra headers come as name, value pairs: "Location", "/a/index.html".
        for (int i = 0; i < headers.length; i += 2) {
            ex.getResponseHeaders().add(headers[i], headers[i + 1]);
        }
        // HttpServer reads -1 as "no body"; passing 0 would instead mean a chunked reply.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    protected void serve(String path, String type, byte[] body, String... headers) {
        // The handler keeps the body array it was given, and a later serve on the same path
        // replaces it.
        routes.put(path, ex -> reply(ex, 200, type, body, headers));
    }

    protected void page(String path, String html) {
        serve(path, "text/html", html.getBytes(WIN));
    }

    protected Request lastRequest() {
        return requests.get(requests.size() - 1);
    }

    interface Action {
        void run() throws Exception;
    }

    /** Runs the action on the display's event thread, as the host runs a user's key or command. */
    protected void onDisplay(Action action) throws Exception {
        // The latch and the one-slot array carry completion and any exception back from the
        // display thread; after 30 seconds the wait gives up without an error.
        CountDownLatch done = new CountDownLatch(1);
        Exception[] error = new Exception[1];
        Display.getDisplay(browser).callSerially(() -> {
            try {
                action.run();
            } catch (Exception e) {
                error[0] = e;
            }
            done.countDown();
        });
        done.await(30, TimeUnit.SECONDS);
        if (error[0] != null) {
            throw error[0];
        }
    }

    /** The screen shown, once the display has done what it was asked. */
    protected Displayable current() throws Exception {
        // The empty action is a barrier: once it runs, everything queued on the display before it
        // has run too.
        onDisplay(() -> { });
        return Display.getDisplay(browser).getCurrent();
    }

    protected static Vector<?> commands(Displayable d) throws Exception {
        // Displayable exposes no public getter for its commands, so getCommands is called
        // reflectively.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        return (Vector<?>) m.invoke(d);
    }

    /** Chooses the command with this label on the screen shown. */
    protected void command(String label) throws Exception {
        Displayable d = current();
        for (Object c : commands(d)) {
            if (((Command) c).getLabel().equals(label)) {
                // The listener is called directly on the display thread, as the host would when a
                // soft key is pressed.
                onDisplay(() -> listener(d).commandAction((Command) c, d));
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d.getTitle());
    }

    private static CommandListener listener(Displayable d) throws Exception {
        Method m = Displayable.class.getDeclaredMethod("getCommandListener");
        m.setAccessible(true);
        return (CommandListener) m.invoke(d);
    }

    /** Highlights the entry of the list shown that reads so. */
    protected void highlight(String entry) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(entry)) {
                list.setSelectedIndex(i, true);
                return;
            }
        }
        throw new AssertionError("no entry " + entry + " in " + list.getTitle());
    }

    /** Chooses that entry of the list shown. */
    protected void select(String entry) throws Exception {
        highlight(entry);
        // The list is fetched again after the highlight settles, so the select goes to the same
        // screen.
        Displayable list = current();
        onDisplay(() -> listener(list).commandAction(List.SELECT_COMMAND, list));
        // A choice can start a load, such as a reload after a charset change.
        waitLoad();
    }

    protected String entries() throws Exception {
        List list = (List) current();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            s.append(i == 0 ? "" : "|").append(list.getString(i));
        }
        return s.toString();
    }

    /** Presses a key on the page, drawn as the screen shows it. */
    protected void key(int keyCode) throws Exception {
        onDisplay(() -> {
            // Redrawing first updates the layout state that key handling reads, as it would be
            // after a real paint.
            browser.redraw(Image.createImage(browser.w, browser.h).getGraphics());
            browser.webCanvas.keyPressed(keyCode);
        });
        waitLoad();
    }

    protected void gameKey(int action) throws Exception {
        // The game action is turned into this canvas's key code, so the harness does not depend on
        // one key map.
        key(browser.webCanvas.getKeyCode(action));
    }

    /** Types text into the text box shown and chooses the command. */
    protected void enter(String text, String label) throws Exception {
        ((TextBox) current()).setString(text);
        command(label);
    }

    /** Открыть, the URL, OK, and the load. */
    protected void open(String url) throws Exception {
        // show(null) returns to the canvas, where the Открыть command lives.
        browser.show(null);
        command("Открыть");
        enter(url, "OK");
        waitLoad();
    }

    /** Presses DOWN until the item the cursor is on reads so. */
    protected TItem focus(String text) throws Exception {
        // At most 60 DOWN presses; the text is compared after trimming.
        for (int i = 0; i < 60; i++) {
            TItem item = (TItem) browser.items.elementAt(browser.curItem);
            if (item.text.trim().equals(text)) {
                return item;
            }
            gameKey(Canvas.DOWN);
        }
        throw new AssertionError("cursor never on " + text + " in " + pageText());
    }

    /** Настройки: a switch on or off, OK. */
    protected void setting(int index, boolean on) throws Exception {
        browser.show(null);
        command("Настройки");
        ((ChoiceGroup) ((Form) current()).get(0)).setSelectedIndex(index, on);
        command("OK");
    }

    protected void waitLoad() throws Exception {
        Field f = WebBrowser.class.getDeclaredField("loadThread");
        f.setAccessible(true);
        Thread t = (Thread) f.get(browser);
        // loadThread is null before any load; the join is capped at 20 seconds.
        if (t != null) {
            t.join(20000);
        }
    }

    /** Title and text of the form shown. */
    protected String screenText() throws Exception {
        Form form = (Form) current();
        StringBuilder s = new StringBuilder(form.getTitle());
        for (int i = 0; i < form.size(); i++) {
            // Every item of the form is read as a StringItem.
            s.append('|').append(((StringItem) form.get(i)).getText());
        }
        return s.toString();
    }

    /** The drawn items' text, a "/" between lines. */
    protected String pageText() {
        StringBuilder s = new StringBuilder();
        int line = -1;
        for (Object o : browser.items) {
            TItem item = (TItem) o;
            if (line != -1 && item.line != line) {
                s.append('/');
            }
            line = item.line;
            s.append(item.text);
        }
        return s.toString();
    }

    protected TItem item(String text) {
        for (Object o : browser.items) {
            if (((TItem) o).text.trim().equals(text)) {
                return (TItem) o;
            }
        }
        // assertNotNull on null always fails, here with the page text in the message.
        assertNotNull("no item " + text + " in " + pageText(), null);
        return null;
    }
}
