/*
 * Replacement for controlP5's MultiListButton: an entry of a MultiList, shown while its parent is
 * open; a click on it opens or closes its own entries and is reported to the sketch.
 */
package controlP5;

import processing.core.PApplet;

public class MultiListButton extends MultiList {

    final MultiList parent;

    MultiListButton(MultiList parent, String name, int value, float y) {
        super(parent.cp5, name, parent.x, y, parent.width, parent.itemHeight);
        this.parent = parent;
        this.value = value;
        height = itemHeight;
        open = false;
    }

    boolean shownIn(ControlWindow w) {
        return parent.open && parent.shownIn(w);
    }

    void press(float px, float py) {
        open = !open;
        cp5.changed(this);
    }

    void draw(ControlWindow w) {
        PApplet p = w.applet;
        p.fill(0xff00698c);
        p.rect(x, y, width, height - 1);
        p.fill(255);
        p.text(label, x + 3, y + height - 3);
    }
}
