/*
 * Replacement for controlP5's ControlWindow: a window whose controllers are drawn after each frame
 * and take its mouse and key events. The main window shows its tabs along the top and only the
 * controllers of the current one.
 */
package controlP5;

import processing.core.PApplet;
import processing.event.KeyEvent;
import processing.event.MouseEvent;

public class ControlWindow {

    final ControlP5 cp5;
    final PApplet applet;
    int background;
    Tab current;
    /**
     * The controller last pressed: a slider follows the drag, a text field takes the keys.
     */
    Controller active;

    ControlWindow(ControlP5 cp5, PApplet applet) {
        this.cp5 = cp5;
        this.applet = applet;
        applet.registerMethod("draw", this);
        applet.registerMethod("mouseEvent", this);
        applet.registerMethod("keyEvent", this);
    }

    public Tab currentTab() {
        return current;
    }

    public void setBackground(int color) {
        background = color;
    }

    public void draw() {
        applet.pushStyle();
        applet.noStroke();
        applet.textSize(10);
        for (Controller controller : cp5.controllers) {
            if (controller.shownIn(this)) controller.draw(this);
        }
        if (this == cp5.main) {
            for (Tab tab : cp5.tabs.values()) tab.draw(this);
        }
        applet.popStyle();
    }

    public void mouseEvent(MouseEvent event) {
        int x = event.getX();
        int y = event.getY();
        if (event.getAction() == MouseEvent.DRAG && active != null) active.drag(x, y);
        if (event.getAction() != MouseEvent.PRESS) return;
        active = null;
        for (Controller controller : cp5.controllers) {
            if (controller.shownIn(this) && controller.isInside(x, y)) active = controller;
        }
        if (this == cp5.main) {
            for (Tab tab : cp5.tabs.values()) {
                if (tab.isInside(x, y)) active = tab;
            }
        }
        if (active != null) active.press(x, y);
    }

    public void keyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.PRESS && active != null) active.type(event.getKey());
    }

    /**
     * The sketch of a window that addControlWindow opens: it clears to the window's background,
     * and the window draws its controllers over that.
     */
    static class Applet extends PApplet {

        ControlWindow window;

        public void draw() {
            background(window.background);
        }
    }
}
