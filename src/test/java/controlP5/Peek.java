package controlP5;

import processing.core.PApplet;

/**
 * Lets the tests reach what the controlP5 replacement keeps to itself.
 */
public class Peek {

    public static PApplet applet(ControlWindow window) {
        return window.applet;
    }

    public static String text(Textarea textarea) {
        return textarea.text;
    }
}
