/*
 * Changes three switches on the settings screen, exits and restarts, then checks that each takes
 * effect on a page: the request carries the agent chosen by switch 4, images are left out of the
 * text, and page colours are dropped while links keep theirs.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class SettingsTest extends BrowserHarness {

    @Test
    public void switchesChangedOnTheScreenAreSavedAtExitLoadedAtStartAndTakeEffect() throws Exception {
        page("/s/p.html", "<html><body><a href=\"x.html\">link</a> <font color=\"red\">red</font>"
                + "<img src=\"i.png\"></body></html>");
        command("Настройки");
        ChoiceGroup switches = (ChoiceGroup) ((Form) current()).get(0);
        boolean[] flags = new boolean[7];
        switches.getSelectedFlags(flags);
        // Of the seven switches, only indices 4 and 5 start off.
        assertArrayEquals(new boolean[] {true, true, true, true, false, false, true}, flags);
        switches.setSelectedIndex(1, false); // images
        switches.setSelectedIndex(2, false); // colours
        switches.setSelectedIndex(4, true); // MSIE
        command("OK");
        command("Выход");

        start();
        open(site + "/s/p.html");
        assertEquals(HtmlLoader.UA_MSIE, lastRequest().agent);
        assertFalse(pageText().contains("[img]"));
        // Renders the page into an offscreen image and collects its pixel colours, masking off
        // alpha so they compare as plain RGB.
        Image img = Image.createImage(browser.w, browser.h);
        browser.redraw(img.getGraphics());
        int[] rgb = new int[browser.w * browser.h];
        img.getRGB(rgb, 0, browser.w, 0, 0, browser.w, browser.h);
        Set<Integer> colours = new HashSet<Integer>();
        for (int c : rgb) {
            colours.add(c & 0xFFFFFF);
        }
        // Blue 0x0000FF is the link colour, and red 0xFF0000 is the font colour the page asked
        // for.
        assertTrue("the first link in the link colour", colours.contains(0x0000FF));
        assertFalse("no page colours", colours.contains(0xFF0000));
    }
}
