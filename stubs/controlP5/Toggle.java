/*
 * Replacement for controlP5's Toggle: a box that a click turns on or off.
 */
package controlP5;

import processing.core.PApplet;

public class Toggle extends Controller {

    Toggle(ControlP5 cp5, String name, boolean value, float x, float y, float width, float height) {
        super(cp5, name, x, y, width, height);
        this.value = value ? 1 : 0;
    }

    void press(float px, float py) {
        value = 1 - value;
        cp5.changed(this);
    }

    void draw(ControlWindow w) {
        PApplet p = w.applet;
        p.fill(value != 0 ? cp5.colorActive : 0xff003652);
        p.rect(x, y, width, height);
        p.fill(255);
        p.text(label, x, y + height + 11);
    }
}
