/*
 * Replacement for controlP5's Tab: a label along the top of the main window; a click on it makes
 * it the current tab and, once activateEvent is on, is reported to the sketch.
 */
package controlP5;

import processing.core.PApplet;

public class Tab extends Controller {

    boolean reported;
    int colorActive;
    int colorForeground = 0xff00698c;

    Tab(ControlP5 cp5, String name, float x) {
        super(cp5, name, x, 0, 60, 14);
        colorActive = cp5.colorActive;
    }

    public Tab activateEvent(boolean reported) {
        this.reported = reported;
        return this;
    }

    public void setColorActive(int color) {
        colorActive = color;
    }

    public void setColorForeground(int color) {
        colorForeground = color;
    }

    void press(float px, float py) {
        cp5.main.current = this;
        if (reported) cp5.changed(this);
    }

    void draw(ControlWindow w) {
        PApplet p = w.applet;
        p.fill(this == w.current ? colorActive : colorForeground);
        p.rect(x, y, width, height);
        p.fill(255);
        p.text(label, x + 3, y + height - 3);
    }
}
