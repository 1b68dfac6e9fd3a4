/*
 * Replacement for controlP5's Textfield: takes the keys typed after a click on it and submits its
 * text on Enter.
 */
package controlP5;

import processing.core.PApplet;

/**
 * Enter submits the text without clearing it, unlike controlP5's Textfield, which clears on Enter
 * by default.
 */
public class Textfield extends Controller {

    String text = "";

    Textfield(ControlP5 cp5, String name, float x, float y, float width, float height) {
        super(cp5, name, x, y, width, height);
    }

    public String stringValue() {
        return text;
    }

    void type(char key) {
        if (key == PApplet.BACKSPACE) {
            if (text.length() > 0) text = text.substring(0, text.length() - 1);
        } else if (key == PApplet.ENTER || key == PApplet.RETURN) {
            cp5.changed(this);
        } else if (key >= ' ' && key != PApplet.DELETE && key != PApplet.CODED) {
            text += key;
        }
    }

    void draw(ControlWindow w) {
        PApplet p = w.applet;
        p.fill(0xff003652);
        p.rect(x, y, width, height);
        p.fill(255);
        p.text(text + (w.active == this ? "_" : ""), x + 3, y + height - 3);
        p.text(label, x, y + height + 11);
    }
}
