/*
 * Keeps cookies per site domain. setCookie stores the name=value part of a Set-Cookie header in a
 * table for the URL's domain, keyed by the cookie name. getCookie joins that domain's pairs with
 * "; " for a request header. Both do nothing while webBrowser.useCookies is off, and deleteCookies
 * empties every site at once.
 */
import java.util.Enumeration;
import java.util.Hashtable;

// Cookies по сайтам
public class TCookies {
    private WebBrowser webBrowser;
    private Hashtable sites = new Hashtable(); // сайт -> (имя -> "имя=значение")

    public TCookies(WebBrowser wBrowser) {
        webBrowser = wBrowser;
    }

    /*
     * setCookie() - запомнить cookie из заголовка Set-Cookie
     */
    public void setCookie(String url, String header) {
        if (header == null || !webBrowser.useCookies) {
            return;
        }
        String cookie = header;
        // Only the text before the first ';' is kept, so attributes are dropped: "sid=42; path=/"
        // becomes "sid=42".
        int pos = cookie.indexOf(';');
        if (pos != -1) {
            cookie = cookie.substring(0, pos);
        }
        cookie = cookie.trim();
        pos = cookie.indexOf('=');
        // pos < 1 rejects a header with no '=' and one with an empty name such as "=x".
        if (pos < 1) {
            return;
        }
        String dn = WebBrowser.getDomain(url);
        Hashtable site = (Hashtable) sites.get(dn);
        if (site == null) {
            site = new Hashtable();
            sites.put(dn, site);
        }
        // A later cookie with the same name replaces the earlier pair for that domain.
        site.put(cookie.substring(0, pos).trim(), cookie);
    }

    /*
     * getCookie() - cookies сайта через "; ", null если нет
     */
    public String getCookie(String url) {
        if (!webBrowser.useCookies) {
            return null;
        }
        Hashtable site = (Hashtable) sites.get(WebBrowser.getDomain(url));
        if (site == null || site.isEmpty()) {
            return null;
        }
        String res = "";
        // The pairs come out in Hashtable enumeration order, not in the order they were set.
        for (Enumeration e = site.elements(); e.hasMoreElements();) {
            if (!res.equals("")) {
                res += "; ";
            }
            res += e.nextElement();
        }
        return res;
    }

    public void deleteCookies() {
        sites.clear();
    }
}
