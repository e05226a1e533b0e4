/*
 * Stand-in for the Siemens phone API class com.siemens.mp.game.ExtendedImage:
 * the phone's direct blit to its screen is a device, so this draws nothing and
 * only lets the MIDlet's calls run.
 */
package com.siemens.mp.game;

import javax.microedition.lcdui.Image;

public class ExtendedImage {

    public ExtendedImage(Image image) {
    }

    public void blitToScreen(int x, int y) {
        // no direct screen access outside the phone
    }
}
