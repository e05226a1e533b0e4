/*
 * Runs a small web browser as a MIDlet. Pages arrive as a Vector of laid-out TItem elements plus
 * link, form and variable tables. redraw paints them row by row into an off-screen image that the
 * canvas copies to the screen. Key handling in dokey and the commands in commandAction move the
 * focus index, select links or controls, or open the helper screens. Each page load or file
 * download runs on a new thread whose run() calls htmlLoader.browse or htmlLoader.load. startApp
 * must run first, because it creates every helper and screen the other methods use. The scrolling
 * methods rely on endItem and endh, which only redraw sets.
 */
import com.siemens.mp.game.ExtendedImage;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class WebBrowser extends MIDlet implements CommandListener, Runnable {

    /**
     * The canvas fills these before calling dokey. keyCode is tested against the configured keys
     * first; gameAction is looked at only when none of them matches.
     */
    public int gameAction = 0;
    public int keyCode = 0;
    /**
     * Read from the Buffer-Size application property in startApp, falling back to BUFFER_SIZE when
     * the property is missing, empty or not a number.
     */
    public int downloadBufSize;
    /**
     * keyByName returns CALL_BUTTON for a key name starting with 'c'. dokey treats
     * STOP_CALL_BUTTON as stop-or-back, and uses LEFT_BUTTON to tell the navigation-list key apart
     * from FIRE.
     */
    public static final int CALL_BUTTON = -11;
    public static final int STOP_CALL_BUTTON = -12;
    public static final int LEFT_BUTTON = -1;
    public static final String GET = "GET";
    public static final String POST = "POST";
    public static final int BAR_HEIGHT = 20;
    public static final int BUFFER_SIZE = 1024;
    public static final int STOP_SIZE = 3072;
    /**
     * startApp multiplies this by 1000 into stopTime. stop() uses it as the longest time it polls
     * a loader thread before giving up on it.
     */
    public static final int STOP_TIME = 60; // sec
    private Form loadForm;
    private Form msgForm;
    private StringItem msg;
    private Gauge progbar;
    private StringItem progStr;
    private StringItem progStr2;
    private Display display;
    public WebCanvas webCanvas;
    private Thread loadThread;
    /**
     * items holds the page's TItem elements in reading order; each carries a line number that
     * redraw uses to split rows. links is indexed by TItem.link and selLink. forms is indexed by
     * TItem.form.
     */
    public Vector items = null;
    public Vector links = null;
    public Vector forms = null;
    /**
     * WML variables. setVar writes only while the page type is WML; getVar returns "" for a name
     * that has not been set.
     */
    public Hashtable vars = null;
    /**
     * Maps the host part of curUrl to a charset name; written by setCp and read by getCp.
     */
    private Hashtable domain;
    /**
     * Bottom of the page area in pixels: h, or h minus the status panel while a status text is
     * shown. pageUp uses it as the height of one screen.
     */
    public int endh = 0;
    public int w, h;
    /**
     * Off-screen buffer with the canvas size. redraw paints everything into it and then copies it
     * to the screen in one drawImage call.
     */
    private Image webImg;
    private Image logo;
    public Image folderImg;
    public Image htmlImg;
    /**
     * Drawn straight to the screen by showWait, centred using waitW and waitH, which startApp
     * takes from the image.
     */
    private ExtendedImage waitImg;
    private int waitW, waitH;
    private Graphics webG;
    public Font webFont;
    /**
     * Number of 'W' widths that fit across the canvas, minus one, and never below 1.
     */
    public int maxSizew;
    /**
     * curItem indexes the focused item. startItem is the first item drawn. endItem is the first
     * item of the last row whose full height fits above endh, as set by redraw. selLink is the
     * highlighted link index, with -1 for none. startLine is the line number of startItem, used by
     * the scrollbar and goPercent.
     */
    public int curItem = 0;
    public int startItem = 0;
    public int endItem = 0;
    public int selLink = 0;
    public int startLine = 1;
    /**
     * URL of the page shown or being loaded. go replaces it with the resolved target before the
     * load thread starts.
     */
    private String curUrl = "http://";
    public String lastUrl = "http://";
    /**
     * postUrl is the form data passed to browse with the request; go sets it. loadUrl is the file
     * URL for a download, or the previous page when go starts a browse.
     */
    private String postUrl = "";
    private String loadUrl = "";
    private String saveName = "";
    private Command stopC = new Command("Стоп", Command.SCREEN, 1);
    private Command urlC = new Command("Открыть", Command.SCREEN, 2);
    private Command saveC = new Command("Сохранить", Command.SCREEN, 3);
    private Command bmkC = new Command("Закладки", Command.SCREEN, 4);
    private Command memoC = new Command("Заметки", Command.SCREEN, 5);
    private Command historyC = new Command("История", Command.SCREEN, 6);
    private Command settingsC = new Command("Настройки", Command.SCREEN, 7);
    private Command charsetC = new Command("Кодировка", Command.SCREEN, 8);
    private Command informationC = new Command("Информация", Command.SCREEN, 9);
    private Command aboutC = new Command("О программе", Command.SCREEN, 10);
    private Command exitC = new Command("Выход", Command.SCREEN, 11);
    private Command savememoC = new Command("Сохранить", Command.SCREEN, 2);
    private Command cancelC = new Command("Отмена", Command.CANCEL, 3);
    private Command okmsgC = new Command("OK", Command.OK, 1);
    private Command gotoC = new Command("OK", Command.OK, 1);
    private Command okC = new Command("OK", Command.OK, 1);
    private Command browseC = new Command("Обзор...", Command.SCREEN, 2);
    private Command okinputC = new Command("OK", Command.OK, 1);
    private TextBox urlTb = null;
    private TextBox gotoTb = null;
    private TextBox inputTb = null;
    private TextBox textTb = null;
    private List navList;
    public THistory history;
    private TBookmarks bookmarks;
    private TInformation information;
    public Runtime runtime;
    private TDownload download;
    private TFileBrowser fileBrowser;
    public HtmlLoader htmlLoader;
    public TSettings settings;
    private TMemo memo;
    public TCookies cookies;
    TCharSet charset;
    public boolean sendUTF8 = true;
    public boolean useCache = true;
    public boolean useImages = true;
    public boolean useColors = true;
    public boolean useMSIE = false;
    public boolean useCookies = false;
    public boolean storeDownloads = true;
    public boolean useWords = true;
    /**
     * Picks the branch in run(): a file download when true, page browsing when false.
     */
    private boolean isDownload = true;
    private boolean isResume = false;
    long stopTime;
    /**
     * Passed to htmlLoader.browse. refresh sets it true through go; every other navigation passes
     * false.
     */
    private boolean update = false;
    public boolean fastLoad = false;
    private String statusText = "";
    private boolean showStatus = false;
    public String tempFiles = "";
    /**
     * Key codes built from the Key-* properties by getKeysSet. A property left unset gives 0,
     * because its default "x" matches no case in keyByName.
     */
    int key_stop, key_refresh, key_begin, key_end, key_goto,
            key_back, key_forward, key_lineup, key_linedown,
            key_pageup, key_pagedown, key_select, key_text,
            key_open, key_save, key_bookmarks,
            key_bookmark, key_memo, key_history,
            key_settings, key_charset, key_info;

    /**
     * Builds the canvas first, because the off-screen image, and through it every layout value,
     * takes the canvas width and height.
     */
    public WebBrowser() {
        display = Display.getDisplay(this);
        webCanvas = new WebCanvas(this);
        w = webCanvas.getWidth();
        h = webCanvas.getHeight();
        webImg = Image.createImage(w, h);
        webG = webImg.getGraphics();
        webFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // For example, a 101-pixel canvas with 'W' 10 pixels wide gives 101/10 - 1 = 9.
        maxSizew = w / webFont.charWidth('W') - 1;
        if (maxSizew < 1) {
            maxSizew = 1;
        }
    }

    /**
     * Builds every screen, loads the images, creates the helper objects with a reference back to
     * this MIDlet, wires commands to this listener, then loads bookmarks and settings and shows
     * the canvas. A missing image is only printed, and leaves its field null.
     */
    public void startApp() {
        // Temp-Files defaults to ".\\" when the property is absent or empty.
        tempFiles = getProperty("Temp-Files", ".\\");
        getKeysSet();
        urlTb = new TextBox("URL", "http://", 255, TextField.URL);
        // Numeric box limited to three characters, so a percentage from 0 to 999 can be typed.
        gotoTb = new TextBox("Перейти %", "0", 3, TextField.NUMERIC);
        inputTb = new TextBox("Ввод", "", 512, TextField.ANY);
        textTb = new TextBox("Текст", "", 512, TextField.ANY);
        navList = new List("Навигация", List.IMPLICIT);
        navList.append("Назад", null);
        navList.append("Вперед", null);
        navList.append("Стоп", null);
        navList.append("Обновить", null);
        navList.append("Перейти %", null);
        navList.addCommand(cancelC);
        navList.setCommandListener(this);
        loadForm = new Form("Загрузка");
        msgForm = new Form("Сообщение");
        msg = new StringItem("", "");
        // Non-interactive gauge; initProgress replaces its maximum before each transfer.
        progbar = new Gauge("Соединение", false, 9, 0);
        progStr = new StringItem("", "");
        progStr2 = new StringItem("", "");
        downloadBufSize = getProperty("Buffer-Size", BUFFER_SIZE);
        try {
            // logo first holds the wait image only long enough to read its size and wrap it in
            // ExtendedImage; the next try block replaces it.
            logo = Image.createImage("/wait.png");
            waitW = logo.getWidth();
            waitH = logo.getHeight();
            waitImg = new ExtendedImage(logo);
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        try {
            logo = Image.createImage("/logo.png");
        } catch (Exception e) {
            logo = null; // no logo: the wait image loaded above is not one
            System.out.println(e.toString());
        }
        try {
            folderImg = Image.createImage("/folder.png");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        try {
            htmlImg = Image.createImage("/html.png");
        } catch (Exception e) {
            System.out.println(e.toString());
        }
        // Created before the helpers, since getCp and setCp may be used once pages start loading.
        domain = new Hashtable();
        history = new THistory(this);
        bookmarks = new TBookmarks(this);
        memo = new TMemo(this);
        fileBrowser = new TFileBrowser(this, urlTb);
        htmlLoader = new HtmlLoader(this);
        charset = new TCharSet(this);
        settings = new TSettings(this);
        download = new TDownload(this);
        cookies = new TCookies(this);
        runtime = Runtime.getRuntime();
        information = new TInformation(this);
        webCanvas.addCommand(urlC);
        webCanvas.addCommand(saveC);
        webCanvas.addCommand(bmkC);
        webCanvas.addCommand(memoC);
        webCanvas.addCommand(historyC);
        webCanvas.addCommand(settingsC);
        webCanvas.addCommand(charsetC);
        webCanvas.addCommand(informationC);
        webCanvas.addCommand(aboutC);
        webCanvas.addCommand(exitC);
        webCanvas.setCommandListener(this);
        urlTb.addCommand(okC);
        urlTb.addCommand(browseC);
        urlTb.addCommand(cancelC);
        urlTb.setCommandListener(this);
        gotoTb.addCommand(gotoC);
        gotoTb.addCommand(cancelC);
        gotoTb.setCommandListener(this);
        inputTb.addCommand(okinputC);
        inputTb.addCommand(savememoC);
        inputTb.addCommand(cancelC);
        inputTb.setCommandListener(this);
        textTb.addCommand(savememoC);
        textTb.addCommand(cancelC);
        textTb.setCommandListener(this);
        loadForm.addCommand(stopC);
        loadForm.append(progbar);
        loadForm.append(progStr);
        loadForm.append(progStr2);
        loadForm.setCommandListener(this);
        msgForm.addCommand(okmsgC);
        msgForm.append(msg);
        msgForm.setCommandListener(this);
        // Loaded only after every helper object and screen exists.
        bookmarks.load();
        settings.load();
        // For example, Stop-Time set to 30 gives 30000 ms.
        stopTime = 1000 * getProperty("Stop-Time", STOP_TIME);
        show(webCanvas);
    }

    /**
     * Formats the current local time as day.month.year hour:minute:second, padding single-digit
     * fields with a zero. For example, day 5 becomes "05" and minute 7 becomes ":07".
     */
    public String getDateTime() {
        Calendar calendar = Calendar.getInstance();
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        int m = calendar.get(Calendar.MONTH) + 1;
        int y = calendar.get(Calendar.YEAR);
        int h = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int s = calendar.get(Calendar.SECOND);
        String strTime = (d < 10 ? "0" : "") + d;
        strTime += (m < 10 ? ".0" : ".") + m;
        strTime += "." + y + " ";
        strTime += (h < 10 ? "0" : "") + h;
        strTime += (min < 10 ? ":0" : ":") + min;
        strTime += (s < 10 ? ":0" : ":") + s;
        return strTime;
    }

    /**
     * Reads an application property through getAppProperty and returns defVal when it is missing
     * or empty, so the result is never empty unless defVal is.
     */
    public String getProperty(String prop, String defVal) {
        String res = getAppProperty(prop);
        if (res != null && !res.equals("")) {
            return res;
        }
        return defVal;
    }

    /**
     * Like the String version, but parses the value as an int. A value that fails to parse, such
     * as "abc", is printed and defVal is returned.
     */
    public int getProperty(String prop, int defVal) {
        String res = getAppProperty(prop);
        if (res != null && !res.equals("")) {
            try {
                return Integer.valueOf(res).intValue();
            } catch (Exception e) {
                System.out.println(e.toString());
            }
        }
        return defVal;
    }

    public static String getDomain(String dn) {
        int pos = dn.indexOf('/', 7);
        if (pos == -1) {
            return dn.substring(7);
        } else {
            return dn.substring(7, pos);
        }
    }

    /**
     * Charset name chosen for the host of curUrl, or null when none was stored.
     */
    public String getCp() {
        String dn = getDomain(curUrl);
        return (String) domain.get(dn);
    }

    public void setCp(String nm) {
        String dn = getDomain(curUrl);
        domain.put(dn, nm);
    }

    /**
     * On non-WML pages the value is dropped, so vars only needs to exist on WML pages.
     */
    public void setVar(String var, String val) {
        if (htmlLoader.pageType == HtmlLoader.PT_WML) {
            vars.put(var, val);
        }
    }

    public String getVar(String var) {
        String s = (String) vars.get(var);
        if (s == null) {
            s = "";
        }
        return s;
    }

    /**
     * history supplies the URL. The load uses GET, no form data and no forced update.
     */
    public void goBack() {
        go(history.back(), "", GET, false);
    }

    public void goForward() {
        go(history.forward(), "", GET, false);
    }

    /**
     * null stands for the page canvas, so callers can return to the page without holding a
     * reference to it.
     */
    public void show(Displayable d) {
        if (d == null) {
            display.setCurrent(webCanvas);
        } else {
            display.setCurrent(d);
        }
    }

    public void setUrl(String url) {
        curUrl = url;
    }

    public String getUrl() {
        return curUrl;
    }

    /**
     * Blits directly to the screen outside the canvas paint cycle, so it is visible right away,
     * for example while a memo is being saved.
     */
    public void showWait() {
        if (waitImg != null) {
            waitImg.blitToScreen((w - waitW) / 2, (h - waitH) / 2);
        }
    }

    /**
     * Lays out and paints from startItem. Each time item.line changes, a new row begins at x = 0,
     * and y moves down by the previous row's height plus one. Painting stops once y reaches endh
     * or the items run out, then the scrollbar is drawn. An empty list shows the logo. A null list
     * leaves only the background and any status bar.
     */
    public void redraw(Graphics g) {
        int i;
        // With colours enabled the page's own background is used; otherwise the loader's fixed
        // colour.
        if (useColors) {
            webG.setColor(htmlLoader.bodyColor);
        } else {
            webG.setColor(htmlLoader.bodyCl);
        }
        webG.fillRect(0, 0, w, h);
        int x = 0, y = 0;
        i = startItem;
        TItem item;
        int itemw = 0, itemh = 0, lastLine = 0;
        endh = h;
        int hpanel = webFont.getHeight() + 3;
        if (showStatus) {
            endh = h - hpanel;
        }
        webG.setFont(webFont);
        webG.setColor(0, 0, 0);
        if (items != null) {
            if (!items.isEmpty()) {
                // startLine is refreshed on every paint, so goPercent and the scrollbar follow the
                // current scroll position.
                item = (TItem) items.elementAt(i);
                // The last item's line number is taken as the page length in lines for the
                // scrollbar.
                int maxLine = ((TItem) items.lastElement()).line;
                startLine = item.line;
                lastLine = item.line;
                while (y < endh && i < items.size()) {
                    item = (TItem) (items.elementAt(i));
                    // y == 0 forces the first drawn item to open a row. itemh is still 0 then, so
                    // the first row starts at y = 1.
                    if ((item.line != lastLine) || (y == 0)) {
                        // Only rows whose full font height fits are recorded. For example, with
                        // endh 80 and a 12-pixel font, a row at y 70 ends at 82, so endItem stays
                        // at the previous row's start.
                        if (y + webFont.getHeight() < endh) {
                            endItem = i;
                        }
                        lastLine = item.line;
                        x = 0;
                        y += itemh + 1;
                        // Sums the widths of the items that share this line to find the row width.
                        // Centred (align 1): w 100 and a row 60 wide give x = 20. Any other
                        // non-zero align right-aligns, giving x = 40.
                        if (useWords && item.align != 0) {
                            for (int j = i; j < items.size() &&
                                    ((TItem) items.elementAt(j)).line ==
                                    lastLine; j++) {
                                x += ((TItem) items.elementAt(j)).getWidth();
                            }
                            if (item.align == 1) {
                                x = (w - x) / 2;
                            } else {
                                x = w - x;
                            }
                        }
                    }
                    webG.setFont(item.font);
                    if (useColors) {
                        webG.setColor(item.opt);
                    } else {
                        webG.setColor(htmlLoader.textCl);
                    }
                    String drawStr;
                    switch (item.type) {
                        // There is no break, so after the rule line the text branch runs and sets
                        // itemh again from the item.
                        case 7: // horizontal rule, its text is drawn as plain text
                            itemh = (item.getHeight());
                            webG.drawLine(x, y, w - 4, y);
                        case 0: // text
                            itemw = item.getWidth();
                            itemh = item.getHeight();
                            // Without page colours, link text takes the loader's link colour.
                            if (!useColors && item.link >= 0) {
                                webG.setColor(htmlLoader.linkCl);
                            }
                            // The selected link is inverted: a box in the text colour, then the
                            // text in the background colour.
                            if (selLink >= 0 && item.link == selLink) {
                                webG.fillRect(x, y, itemw, itemh);
                                if (useColors) {
                                    webG.setColor(htmlLoader.bodyColor);
                                } else {
                                    webG.setColor(htmlLoader.bodyCl);
                                }
                            }
                            webG.drawString(item.text, x, y,
                                    Graphics.LEFT | Graphics.TOP);
                            break;

                        // Sunken box: the selection fill, darker grey top and left edges, lighter
                        // grey bottom and right edges, and a black inner top-left corner.
                        case 1: // input fields
                        case 2:
                            itemw = item.getWidth();
                            itemh = item.getHeight();
                            if (i == curItem) {
                                webG.setColor(htmlLoader.selCl);
                                webG.fillRect(x, y, itemw, itemh);
                            }
                            webG.setColor(0xa9a9a9);
                            webG.drawLine(x, y, x + itemw - 1, y);
                            webG.drawLine(x, y, x, y + itemh - 1);
                            webG.setColor(0xd3d3d3);
                            webG.drawLine(x + itemw - 1, y + 1, x + itemw - 1,
                                    y + itemh - 1);
                            webG.drawLine(x + 1, y + itemh - 1, x + itemw - 1,
                                    y + itemh - 1);
                            webG.setColor(0x000000);
                            webG.drawLine(x + 1, y + 1, x + itemw - 2, y + 1);
                            webG.drawLine(x + 1, y + 1, x + 1, y + itemh - 2);
                            drawStr = item.text;
                            // Text longer than sizew is cut to sizew - 1 characters. For example,
                            // sizew 10 and a 15-character value show 9 characters.
                            if (drawStr.length() > item.sizew) {
                                drawStr = drawStr.substring(0, item.sizew - 1);
                            }
                            webG.drawString(drawStr, x + 2, y + 3,
                                    Graphics.LEFT | Graphics.TOP);
                            break;

                        case 3: // password field, shown as asterisks
                            itemw = item.getWidth();
                            itemh = item.getHeight();
                            if (i == curItem) {
                                webG.setColor(htmlLoader.selCl);
                                webG.fillRect(x, y, itemw, itemh);
                            }
                            webG.setColor(0xa9a9a9);
                            webG.drawLine(x, y, x + itemw - 1, y);
                            webG.drawLine(x, y, x, y + itemh - 1);
                            webG.setColor(0xd3d3d3);
                            webG.drawLine(x + itemw - 1, y + 1, x + itemw - 1,
                                    y + itemh - 1);
                            webG.drawLine(x + 1, y + itemh - 1, x + itemw - 1,
                                    y + itemh - 1);
                            webG.setColor(0x000000);
                            webG.drawLine(x + 1, y + 1, x + itemw - 2, y + 1);
                            webG.drawLine(x + 1, y + 1, x + 1, y + itemh - 2);
                            drawStr = item.text;
                            if (drawStr.length() > item.sizew) {
                                drawStr = drawStr.substring(0, item.sizew - 1);
                            }
                            {
                                // One '*' per kept character, spaced by the width of '*'. The loop
                                // stops after drawing the first star that starts past the right
                                // edge.
                                int sw = webG.getFont().charWidth('*');
                                int curW = x + 2;
                                for (int j = 0; j < drawStr.length(); j++) {
                                    webG.drawString("*", curW + j * sw, y + 3,
                                            Graphics.LEFT | Graphics.TOP);
                                    if (curW + j * sw > w) {
                                        break;
                                    }
                                }
                            }
                            break;

                        case 4: // radio button
                            // Radio buttons and check boxes are a fixed 10 pixels wide, whatever
                            // the item reports.
                            itemw = 10;
                            itemh = item.getHeight();
                            if (i == curItem) {
                                webG.setColor(0, 0, 0);
                                webG.setColor(htmlLoader.selCl);
                                webG.fillArc(x, y, itemw, itemh, 0, 360);
                            }
                            webG.setColor(0x808080);
                            webG.drawArc(x, y, itemw, itemh, 45, 180);
                            webG.setColor(0xd3d3d3);
                            webG.drawArc(x, y, itemw, itemh, 224, 180);
                            // opt 1 means checked, drawn as a 5x5 dot centred in the circle.
                            if (item.opt == 1) {
                                webG.setColor(0, 0, 0);
                                webG.fillArc(x + itemw / 2 - 2, y + itemh / 2 -
                                        2, 5, 5, 0, 360);
                            }
                            break;

                        case 5: // check box
                            itemw = 10;
                            itemh = item.getHeight();
                            if (i == curItem) {
                                webG.setColor(0, 0, 0);
                                webG.setColor(htmlLoader.selCl);
                                webG.fillRect(x, y, itemw, itemh);
                            }
                            webG.setColor(0x808080);
                            webG.drawLine(x, y, x + itemw - 1, y);
                            webG.drawLine(x, y, x, y + itemh - 1);
                            webG.setColor(0xd3d3d3);
                            webG.drawLine(x + itemw - 1, y + 1, x + itemw - 1,
                                    y + itemh - 1);
                            webG.drawLine(x + 1, y + itemh - 1, x + itemw - 1,
                                    y + itemh - 1);
                            // A checked box is drawn as an X between inset corners.
                            if (item.opt == 1) {
                                webG.setColor(0x000000);
                                webG.drawLine(x + 2, y + 2, x + itemw - 3,
                                        y + itemh - 3);
                                webG.drawLine(x + itemw - 3, y + 2, x + 2,
                                        y + itemh - 3);
                            }
                            break;

                        case 6: // button
                            // The button is as wide as its text plus 4, but no wider than w - 3.
                            itemw = Math.min(item.font.stringWidth(item.text) +
                                    4, w - 3);
                            itemh = item.getHeight();
                            if (i == curItem) {
                                webG.setColor(htmlLoader.selCl);
                            } else {
                                webG.setColor(0xa9a9a9);
                            }
                            webG.fillRect(x, y, itemw, itemh);
                            webG.setColor(0xd3d3d3);
                            webG.drawLine(x, y, x + itemw - 1, y);
                            webG.drawLine(x, y, x, y + itemh - 1);
                            webG.setColor(0x808080);
                            webG.drawLine(x + itemw - 1, y + 1, x + itemw - 1,
                                    y + itemh - 1);
                            webG.drawLine(x + 1, y + itemh - 1, x + itemw - 1,
                                    y + itemh - 1);
                            webG.setColor(0x000000);
                            webG.drawString(item.text, x + 2, y + 3,
                                    Graphics.LEFT | Graphics.TOP);
                            break;

                    }
                    // x moves right by this item's width. For an unknown type itemw keeps the
                    // previous item's value.
                    i++;
                    x += itemw;
                } // while rows

                // Scrollbar: a dotted track on the last pixel column, then a 4-pixel thumb at
                // startLine*endh/maxLine, kept at or above endh - 4. For example, startLine 50 of
                // 200 with endh 100 puts the thumb at 25.
                if (useColors) {
                    webG.setColor(htmlLoader.scrollColor);
                } else {
                    webG.setColor(htmlLoader.scrollCl);
                }
                webG.setStrokeStyle(Graphics.DOTTED);
                webG.drawLine(w - 1, 0, w - 1, endh);
                webG.setStrokeStyle(Graphics.SOLID);
                int posH = 4;
                int curPos = Math.min(startLine * endh / maxLine, endh - posH);
                webG.drawLine(w - 1, curPos, w - 1, curPos + posH - 1);
            } else {
                // Start screen when a page has no items: the logo image, or the program name in
                // blue if the logo failed to load.
                if (logo != null) {
                    webG.drawImage(logo, w / 2, h / 2,
                            Graphics.VCENTER | Graphics.HCENTER);
                } else {
                    webG.setColor(255);
                    webG.drawString("CoolBrowser", w / 2, h / 2,
                            Graphics.BASELINE | Graphics.HCENTER);
                }
            }
        } // if items!=null
        // Status strip below endh, as tall as the font plus 3, with two ridge lines and the text
        // at endh + 4.
        if (showStatus) {
            webG.setColor(0xd3d3d3);
            webG.fillRect(0, endh, w, hpanel);
            webG.setColor(0xa9a9a9);
            webG.drawLine(0, endh, w - 1, endh);
            webG.setColor(0x808080);
            webG.drawLine(0, endh + 2, w - 1, endh + 2);
            webG.setFont(webFont);
            webG.setColor(0x000000);
            webG.drawString(statusText, 1, endh + 4,
                    Graphics.TOP | Graphics.LEFT);
        }
        g.drawImage(webImg, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * null hides the strip; redraw then lets the page use the full height.
     */
    public void showStatus(String s) {
        showStatus = s != null;
        if (showStatus) {
            statusText = s;
        } else {
            statusText = "";
        }
    }

    /**
     * Each lookup falls back to "x", so getProperty never hands keyByName an empty string; "x"
     * maps to 0.
     */
    private void getKeysSet() {
        key_stop = keyByName(getProperty("Key-Stop", "x"));
        key_lineup = keyByName(getProperty("Key-LineUp", "x"));
        key_pageup = keyByName(getProperty("Key-PageUp", "x"));
        key_select = keyByName(getProperty("Key-Select", "x"));
        key_pagedown = keyByName(getProperty("Key-PageDown", "x"));
        key_linedown = keyByName(getProperty("Key-LineDown", "x"));
        key_refresh = keyByName(getProperty("Key-Refresh", "x"));
        key_begin = keyByName(getProperty("Key-Begin", "x"));
        key_end = keyByName(getProperty("Key-End", "x"));
        key_goto = keyByName(getProperty("Key-Goto", "x"));
        key_back = keyByName(getProperty("Key-Back", "x"));
        key_forward = keyByName(getProperty("Key-Forward", "x"));
        key_text = keyByName(getProperty("Key-Text", "x"));
        key_open = keyByName(getProperty("Key-Open", "x"));
        key_save = keyByName(getProperty("Key-Save", "x"));
        key_bookmarks = keyByName(getProperty("Key-Bookmarks", "x"));
        key_bookmark = keyByName(getProperty("Key-Bookmark", "x"));
        key_memo = keyByName(getProperty("Key-Memo", "x"));
        key_history = keyByName(getProperty("Key-History", "x"));
        key_settings = keyByName(getProperty("Key-Settings", "x"));
        key_charset = keyByName(getProperty("Key-Charset", "x"));
        key_info = keyByName(getProperty("Key-Info", "x"));
    }

    /**
     * Only the first character counts. 'c' gives CALL_BUTTON, digits, '*' and '#' give their
     * character codes (for example "5" gives 53), and anything else gives 0. An empty name would
     * make charAt(0) throw.
     */
    public int keyByName(String name) {
        int result = 0;
        char ch = name.charAt(0);
        switch (ch) {
            case 'c':
                result = CALL_BUTTON;
                break;
            case '0':
                result = '0';
                break;
            case '1':
                result = '1';
                break;
            case '2':
                result = '2';
                break;
            case '3':
                result = '3';
                break;
            case '4':
                result = '4';
                break;
            case '5':
                result = '5';
                break;
            case '6':
                result = '6';
                break;
            case '7':
                result = '7';
                break;
            case '8':
                result = '8';
                break;
            case '9':
                result = '9';
                break;
            case '*':
                result = '*';
                break;
            case '#':
                result = '#';
                break;
        }
        return result;
    }

    /**
     * Moves focus backward over plain text and rules that have no link or the current link. It
     * stops at the first form control or different link, or at index 0. The starting item is
     * always passed, even when it is a control.
     */
    public void lineUp() {
        int i = curItem;
        TItem item = null;
        if (items != null && items.size() > 0) {
            item = (TItem) items.elementAt(curItem);
        }
        if (item != null) {
            int curLink = item.link;
            while (i > 0) {
                item = (TItem) (items.elementAt(i));
                if (i < startItem) {
                    startItem = i;
                    while (startItem > 0) {
                        item = (TItem) (items.elementAt(startItem));
                        if (((TItem) (items.elementAt(startItem - 1))).line > 1 &&
                                ((TItem) (items.elementAt(startItem - 1))).line
                                != item.line) {
                            break;
                        }
                        --startItem;
                    }
                    break;
                }
                if (item.type == 0 || item.type == 7 ||
                        i == curItem) {
                    if (item.link < 0 || item.link == curLink) {
                        // continue
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                --i;
            }
            curItem = i;
            // Plain text gives a link of -1, which clears the highlight.
            selLink = ((TItem) (items.elementAt(curItem))).link;
            webCanvas.repaint();
        }
    }

    /**
     * Walks back, adding the previous row's height at each row boundary until the total reaches
     * endh. For example, with endh 80 and 12-pixel rows, the seventh boundary brings the sum to 84
     * and stops. Focus and the top of the screen both move there.
     */
    public void pageUp() {
        int i = curItem;
        TItem item = null;
        if (items != null && items.size() > 0) {
            item = (TItem) items.elementAt(curItem);
        }
        if (item != null) {
            int y = 0;
            i = curItem;
            while (i > 0) {
                if (((TItem) (items.elementAt(i))).line !=
                        ((TItem) (items.elementAt(i - 1))).line) {
                    y += ((TItem) (items.elementAt(i - 1))).getHeight();
                    if (y >= endh) {
                        break;
                    }
                }
                --i;
            }
            curItem = i;
            startItem = i;
            selLink = ((TItem) (items.elementAt(i))).link;
            webCanvas.repaint();
        }
    }

    /**
     * Moves focus forward over plain text and rules that have no link or the same link. It stops
     * at a form control, a different link, endItem or the last item.
     */
    public void lineDown() {
        int i = curItem;
        TItem item = null;
        if (items != null && items.size() > 0) {
            item = (TItem) items.elementAt(curItem);
        }
        if (item != null) {
            int curLink = item.link;
            if (i < items.size() - 1) {
                ++i;
                while (i < items.size() - 1) {
                    item = (TItem) items.elementAt(i);
                    if (i >= endItem) {
                        break;
                    }
                    if (item.link < 0 || item.link == curLink) {
                        if (item.type == 0 || item.type == 7) {
                            // continue
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                    ++i;
                }
            }
            curItem = i;
            selLink = ((TItem) (items.elementAt(curItem))).link;
            // Reaching the last fully visible row scrolls that row to the top of the screen.
            if (curItem >= endItem) {
                startItem = endItem;
            }
            webCanvas.repaint();
        }
    }

    /**
     * Jumps focus to endItem, or to the last item when endItem is not ahead. That row becomes the
     * new top of the screen.
     */
    public void pageDown() {
        int i = curItem;
        TItem item = null;
        if (items != null && items.size() > 0) {
            item = (TItem) items.elementAt(curItem);
        }
        if (item != null) {
            if (i < items.size() - 1) {
                ++i;
                while (i < items.size() - 1) {
                    item = (TItem) items.elementAt(i);
                    if (i >= endItem) {
                        break;
                    }
                    ++i;
                }
            }
            curItem = i;
            startItem = i;
            selLink = ((TItem) (items.elementAt(curItem))).link;
            if (curItem >= endItem) {
                startItem = endItem;
            }
            webCanvas.repaint();
        }
    }

    /**
     * Acts on the focused item: a link opens its URL, and text fields open the input box prefilled
     * with their value. Radio buttons are set through their form by upper-cased name and id, and
     * check boxes toggle opt and their variable. A button submits its form. Rules and unknown
     * types do nothing.
     */
    public void pageSelect() {
        TItem item = null;
        if (items != null && items.size() > 0) {
            item = (TItem) items.elementAt(curItem);
        }
        if (item != null) {
            switch (item.type) {
                default:
                    break;
                case 0:
                    if (selLink >= 0) {
                        go((String) links.elementAt(selLink), "", GET, false);
                    }
                    break;
                case 1:
                case 2:
                case 3:
                    // The edited text comes back through the okinputC command, which writes it
                    // into items[curItem].
                    inputTb.setString(item.text);
                    display.setCurrent(inputTb);
                    break;
                case 4:
                    ((TForm) (forms.elementAt(item.form))).setRadio(item.
                            name.toUpperCase(), item.id.toUpperCase());
                    setVar(item.name, item.text);
                    webCanvas.repaint();
                    break;
                case 5:
                    if (item.opt == 0) {
                        item.opt = 1;
                        setVar(item.name, item.text);
                    } else {
                        item.opt = 0;
                        setVar(item.name, "");
                    }
                    webCanvas.repaint();
                    break;
                case 6:
                    // The target URL, the form data and the method all come from the button's
                    // form.
                    go(((TForm) (forms.elementAt(item.form))).getUrl(),
                       ((TForm) (forms.elementAt(item.form))).getPostUrl(),
                       ((TForm) (forms.elementAt(item.form))).method, false);
            }
        }
    }

    public void showOpen() {
        urlTb.setString(curUrl);
        display.setCurrent(urlTb);
    }

    public void showOpen(String url) {
        urlTb.setString(url);
        display.setCurrent(urlTb);
    }

    public void showSave() {
        save();
    }

    public void showBookmarks() {
        bookmarks.show();
    }

    public void showBookmark() {
        bookmarks.newBmk("", getUrl());
    }

    public void showMemo() {
        memo.show();
    }

    public void showHistory() {
        history.show();
    }

    /**
     * Settings and charset share one screen; the argument picks the page (1 for settings, 0 for
     * charset).
     */
    public void showSettings() {
        settings.show(1);
    }

    public void showCharset() {
        settings.show(0);
    }

    public void showInfo() {
        information.show();
    }

    /**
     * Configured keys are checked in a fixed order, so a key set for two actions runs only the
     * first branch. Actions that need a page are skipped when no item is focused.
     */
    public void dokey() {
        TItem item = null;
        if (items != null && items.size() > 0) {
            item = (TItem) items.elementAt(curItem);
        }
        if (keyCode == key_begin) {
            if (item != null) {
                goBeginDoc();
            }
        } else if (keyCode == key_end) {
            if (item != null) {
                goEndDoc();
            }
        } else if (keyCode == key_stop) {
            stop();
        } else if (keyCode == key_refresh) {
            refresh();
        } else if (keyCode == key_text) {
            if (item != null) {
                goText();
            }
        } else if (keyCode == STOP_CALL_BUTTON) {
            if (htmlLoader.isStopped()) {
                goBack();
            } else {
                htmlLoader.stop();
            }
        } else if (keyCode == key_back) {
            goBack();
        } else if (keyCode == key_forward) {
            goForward();
        } else if (keyCode == key_goto) {
            if (item != null) {
                goPercent();
            }
        } else if (keyCode == key_lineup) {
            lineUp();
        } else if (keyCode == key_linedown) {
            lineDown();
        } else if (keyCode == key_pageup) {
            pageUp();
        } else if (keyCode == key_pagedown) {
            pageDown();
        } else if (keyCode == key_select) {
            pageSelect();
        } else if (keyCode == key_open) {
            showOpen();
        } else if (keyCode == key_save) {
            save();
        } else if (keyCode == key_bookmarks) {
            showBookmarks();
        } else if (keyCode == key_bookmark) {
            if (item != null) {
                showBookmark();
            }
        } else if (keyCode == key_memo) {
            showMemo();
        } else if (keyCode == key_history) {
            showHistory();
        } else if (keyCode == key_settings) {
            showSettings();
        } else if (keyCode == key_charset) {
            showCharset();
        } else if (keyCode == key_info) {
            showInfo();
        } else {
            switch (gameAction) {
                case Canvas.LEFT:
                    pageUp();
                    break;
                case Canvas.RIGHT:
                    pageDown();
                    break;
                case Canvas.DOWN:
                    lineDown();
                    break;
                case Canvas.UP:
                    lineUp();
                    break;
                case Canvas.FIRE:
                    // FIRE from the LEFT_BUTTON code opens the navigation list instead of
                    // selecting the focused item.
                    if (keyCode != LEFT_BUTTON) {
                        pageSelect();
                    } else {
                        show(navList);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Stores the request in fields that run() reads, shows the progress form, then starts the
     * loader thread. The fields must be set before start().
     */
    public void downloadFile(String fUrl, String fName, boolean fastLd,
                             boolean resume) {
        isDownload = true;
        loadUrl = fUrl;
        saveName = fName;
        fastLoad = fastLd;
        isResume = resume;
        show(loadForm);
        loadThread = new Thread(this);
        loadThread.start();
    }

    /**
     * Body of the loader thread. Exceptions are only printed, so a failed load leaves the screens
     * as the loader left them.
     */
    public void run() {
        try {
            htmlLoader.init();
            if (isDownload) {
                htmlLoader.load(loadUrl, saveName, fastLoad, isResume);
            } else {
                htmlLoader.browse(curUrl, postUrl, update);
            }
        } catch (Exception e) {
            System.out.println(e.toString());
        }
    }

    /**
     * A maxCount of zero or below becomes 1, so the gauge always has a positive maximum.
     */
    public void initProgress(String title, String progTitle, String str,
                             String str2, int maxCount) {
        loadForm.setTitle(title);
        progbar.setLabel(progTitle);
        progStr.setText(str);
        progStr2.setText(str2);
        if (maxCount > 0) {
            progbar.setMaxValue(maxCount);
        } else {
            progbar.setMaxValue(1);
        }
        progbar.setValue(0);
    }

    public void setProgress(String title, String progTitle, String str,
                            String str2, int curCount) {
        loadForm.setTitle(title);
        progbar.setLabel(progTitle);
        progStr.setText(str);
        progStr2.setText(str2);
        progbar.setValue(curCount);
    }

    /**
     * If the URL names an anchor that exists on this page, focus jumps there with no loading.
     * Otherwise any running load is stopped, the old URL is kept in loadUrl, and the target is
     * resolved against curUrl. A new browse thread is then started.
     */
    public void go(String url, String pUrl, String method, boolean updt) {
        String bmk = HtmlLoader.extractBmk(url);
        show(null);
        if (!bmk.equals("") && goName(bmk)) {
            goName(bmk);
            webCanvas.repaint();
        } else {
            stop();
            isDownload = false;
            update = updt;
            loadUrl = curUrl;
            // curUrl changes before the page loads, so getCp and relative links already refer to
            // the new address.
            curUrl = globalUrl(url, curUrl);
            postUrl = pUrl;
            htmlLoader.setRequestMethod(method);
            loadThread = new Thread(this);
            loadThread.start();
        }
    }

    /**
     * Linear search for the first item with that name; it becomes both the focus and the top of
     * the screen. Returns false when nothing matches or no page is loaded.
     */
    public boolean goName(String nm) {
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (nm.equals(((TItem) items.elementAt(i)).name)) {
                    curItem = i;
                    startItem = curItem;
                    return true;
                }
            }
            return false; // no such name on this page
        }
        return false;
    }

    /**
     * Shows a cancel status, and serviceRepaints paints it before the wait begins. It then asks
     * the loader to stop and polls until the thread dies or stopTime ms pass. The thread reference
     * is dropped either way, and the status is always cleared.
     */
    public void stop() {
        if (loadThread != null) {
            showStatus("Отмена...");
            webCanvas.repaint();
            webCanvas.serviceRepaints();
            htmlLoader.stop();
            long startTime = System.currentTimeMillis();
            try {
                long endTime;
                do {
                    if (!loadThread.isAlive()) {
                        break;
                    }
                    endTime = System.currentTimeMillis();
                } while (endTime - startTime < stopTime);
            } catch (Exception e) {
                System.out.println(e.toString());
            }
            loadThread = null;
        }
        showStatus(null);
        webCanvas.repaint();
    }

    public void refresh() {
        // Reloads the current URL with the same form data, but always as GET and with update set.
        go(curUrl, postUrl, GET, true);
    }

    /**
     * Prefills the current position as a percentage. For example, startLine 50 of 200 lines gives
     * "25".
     */
    public void goPercent() {
        if (items != null && items.size() > 0) {
            gotoTb.setString(Integer.toString(100 * startLine / ((TItem) items
                    .lastElement()).line));
            show(gotoTb);
        }
    }

    public void goBeginDoc() {
        curItem = 0;
        selLink = -1;
        startItem = 0;
        webCanvas.repaint();
    }

    /**
     * Puts the last item at the top of the screen with no link selected.
     */
    public void goEndDoc() {
        curItem = items.size() - 1;
        selLink = -1;
        startItem = curItem;
        webCanvas.repaint();
    }

    /**
     * Collects the text of every item from startItem through the whole row of endItem. The result
     * is cut to 512 characters, the capacity of textTb.
     */
    public void goText() {
        if (items != null && items.size() > 0) {
            String textStr = "";
            int endLine = ((TItem) items.elementAt(endItem)).line; // the last visible line, whole
            for (int i = startItem; i < items.size() && ((TItem) items.elementAt(i)).line <= endLine; i++) {
                textStr += ((TItem) items.elementAt(i)).text;
            }
            if (textStr.length() > 512) {
                textStr = textStr.substring(0, 512);
            }
            textTb.setString(textStr);
            show(textTb);
        }
    }

    public void save() {
        download.show();
    }

    /**
     * Text between the first and last single quote is taken as the URL; for example,
     * "go('a.html')" gives "a.html". Absolute http or file URLs, paths starting with the file
     * browser drive, and "#" anchors come back unchanged. Anything else is resolved against base.
     */
    public String globalUrl(String url, String base) {
        try {
            int pos1 = url.indexOf('\''), pos2 = url.lastIndexOf('\'');
            if (pos2 > pos1 && pos1 > -1) {
                url = url.substring(pos1 + 1, pos2);
            }
            if (url.startsWith("http://") || url.startsWith("file://") ||
                    url.toUpperCase().startsWith(fileBrowser.drive) ||
                    url.startsWith("#")) {
                return url;
            }
            String td = base;
            int l;
            if (url.charAt(0) == '/') {
                if (td.length() > 6) {
                    l = td.indexOf("/", 7);
                } else {
                    l = -1;
                }
                if (l == -1) {
                    l = td.length();
                }
                td = td.substring(0, l);
            } else {
                l = td.lastIndexOf('/');
                if (l < 7) {
                    td += '/';
                } else {
                    td = td.substring(0, l + 1);
                }
            }
            return td + url;
        } catch (Exception e) {
            System.out.println("globalUrl()");
        }
        return url;
    }

    public void showMessage(String title, String message) {
        msgForm.setTitle(title);
        msg.setText(message);
        display.setCurrent(msgForm);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Dispatches commands from every screen that registered this listener; each branch is picked
     * by comparing the command reference.
     */
    public void commandAction(Command c, Displayable s) {
        // The indexes follow the order of the entries added to the navigation list in startApp.
        if (c == List.SELECT_COMMAND) {
            switch (navList.getSelectedIndex()) {
                case 0:
                    goBack();
                    break;
                case 1:
                    goForward();
                    break;
                case 2:
                    stop();
                    show(null);
                    break;
                case 3:
                    refresh();
                    break;
                case 4:
                    goPercent();
                    break;
            }
        } else if (c == exitC) {
            // Settings are saved before notifyDestroyed ends the MIDlet.
            loadThread = null;
            settings.save();
            destroyApp(false);
            notifyDestroyed();
        } else if (c == urlC) {
            showOpen();
        } else if (c == okC) {
            go(urlTb.getString(), "", GET, false);
        } else if (c == browseC) {
            fileBrowser.open(urlTb, false);
        } else if (c == cancelC || c == okmsgC) {
            show(null);
        } else if (c == saveC) {
            showSave();
        } else if (c == stopC) {
            stop();
            show(null);
        } else if (c == aboutC) {
            showMessage("О программе",
                        "CoolBrowser 0.4\rCreated by Sam Example aka demo-dev, author@mail.example");
        } else if (c == gotoC) {
            if (items != null && items.size() > 0) {
                int gotoLine = startLine;
                try {
                    gotoLine =
                            Integer.valueOf(gotoTb.getString()).intValue() *
                            ((TItem) items.lastElement()).line / 100;
                } catch (Exception e) {
                }
                for (int i = 0; i < items.size(); i++) {
                    if (((TItem) items.elementAt(i)).line >= gotoLine) {
                        startItem = i;
                        curItem = i;
                        break;
                    }
                }
                show(null);
            }
        } else if (c == okinputC) {
            ((TItem) items.elementAt(curItem)).text = inputTb.getString();
            setVar(((TItem) items.elementAt(curItem)).name,
                   inputTb.getString());
            display.setCurrent(webCanvas);
        } else if (c == bmkC) {
            showBookmarks();
        } else if (c == memoC) {
            showMemo();
        } else if (c == historyC) {
            showHistory();
        } else if (c == settingsC) {
            showSettings();
        } else if (c == charsetC) {
            showCharset();
        } else if (c == informationC) {
            showInfo();
        } else if (c == savememoC) {
            showWait();
            memo.addMemo(((TextBox) s).getString());
            show(s);
        }
    }
}
