/*
 * Replacement for controlP5's ControlEvent: tells the sketch's controlEvent which controller changed.
 */
package controlP5;

public class ControlEvent {

    final Controller controller;

    ControlEvent(Controller controller) {
        this.controller = controller;
    }

    public Controller controller() {
        return controller;
    }
}
