/*
 * Replacement for controlP5's Textarea: shows a text in a box.
 */
package controlP5;

public class Textarea extends Controller {

    String text = "";

    Textarea(ControlP5 cp5, String name, float x, float y, float width, float height) {
        super(cp5, name, x, y, width, height);
    }

    public void setText(String text) {
        this.text = text;
    }

    boolean isInside(float px, float py) {
        return false;
    }

    /**
     * Unlike controlP5's Textarea, this one neither wraps nor clips its text to the box.
     */
    void draw(ControlWindow w) {
        w.applet.fill(255);
        w.applet.textLeading(10);
        w.applet.text(text, x, y + 9);
    }
}
