/*
 * Passes painting to webBrowser.redraw and hands each key press to webBrowser by storing its key
 * code and game action and then calling dokey.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

// Холст браузера: рисует страницу и передаёт клавиши
public class WebCanvas extends Canvas {
    private WebBrowser webBrowser;

    public WebCanvas(WebBrowser wBrowser) {
        webBrowser = wBrowser;
    }

    protected void paint(Graphics g) {
        webBrowser.redraw(g);
    }

    protected void keyPressed(int keyCode) {
        // Both fields must be set before dokey runs, since they carry this key to it.
        webBrowser.keyCode = keyCode;
        webBrowser.gameAction = getGameAction(keyCode);
        webBrowser.dokey();
    }
}
