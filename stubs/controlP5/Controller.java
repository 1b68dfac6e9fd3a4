/*
 * Replacement for controlP5's Controller: a named, labelled area of a window that the user operates.
 */
package controlP5;

public class Controller {

    final ControlP5 cp5;
    final String name;
    String label;
    int id = -1;
    float x, y, width, height;
    float value;
    ControlWindow window;
    Tab tab;

    Controller(ControlP5 cp5, String name, float x, float y, float width, float height) {
        this.cp5 = cp5;
        this.name = name;
        this.label = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        window = cp5.main;
        tab = cp5.tabs.get("default");
    }

    public String name() {
        return name;
    }

    public int id() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * The label is drawn as given here, while controlP5 shows labels in upper case by default.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    public String stringValue() {
        return String.valueOf(value);
    }

    public void setWindow(ControlWindow window) {
        this.window = window;
    }

    public void moveTo(String tabName) {
        tab = cp5.tab(tabName);
    }

    boolean shownIn(ControlWindow w) {
        return window == w && (w != cp5.main || tab == w.current);
    }

    boolean isInside(float px, float py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }

    void press(float px, float py) {
    }

    void drag(float px, float py) {
    }

    void type(char key) {
    }

    void draw(ControlWindow w) {
    }
}
