/*
 * Replacement for controlP5's Slider: its value follows the pointer along its long side, growing
 * to the right or, when it is taller than wide, upward.
 */
package controlP5;

import processing.core.PApplet;

public class Slider extends Controller {

    final float min, max;

    Slider(ControlP5 cp5, String name, float min, float max, float value, float x, float y, float width, float height) {
        super(cp5, name, x, y, width, height);
        this.min = min;
        this.max = max;
        this.value = value;
    }

    void press(float px, float py) {
        float along = width >= height ? (px - x) / width : (y + height - py) / height;
        value = min + (max - min) * PApplet.constrain(along, 0, 1);
        cp5.changed(this);
    }

    void drag(float px, float py) {
        press(px, py);
    }

    void draw(ControlWindow w) {
        PApplet p = w.applet;
        float part = (value - min) / (max - min);
        p.fill(0xff003652);
        p.rect(x, y, width, height);
        p.fill(cp5.colorActive);
        if (width >= height) p.rect(x, y, width * part, height);
        else p.rect(x, y + height * (1 - part), width, height * part);
        p.fill(255);
        String text = label + " " + PApplet.nf(value, 0, 1);
        if (width >= height) p.text(text, x + 3, y + height - 3);
        else p.text(text, x + width + 3, y + height - 3);
    }
}
