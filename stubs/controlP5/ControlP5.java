/*
 * Replacement for the controlP5 library, which no registry here serves: written from the calls of
 * the sketch, it draws its controllers with Processing and lets the mouse and keyboard operate them.
 */
package controlP5;

import java.awt.Dimension;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import processing.core.PApplet;

/**
 * Holds the controllers of one sketch; each change that the user makes is written into the
 * sketch's field of the controller's name and reported to the sketch's controlEvent.
 */
public class ControlP5 {

    final PApplet sketch;
    final List<Controller> controllers = new CopyOnWriteArrayList<Controller>();
    final Map<String, Tab> tabs = new LinkedHashMap<String, Tab>();
    final ControlWindow main;
    int colorActive = 0xff08a2cf;

    public ControlP5(PApplet sketch) {
        this.sketch = sketch;
        main = new ControlWindow(this, sketch);
        main.current = tab("default");
    }

    public ControlWindow addControlWindow(String name, int width, int height) {
        ControlWindow.Applet applet = new ControlWindow.Applet();
        ControlWindow window = new ControlWindow(this, applet);
        applet.window = window;
        applet.setPreferredSize(new Dimension(width, height));
        Frame frame = new Frame(name);
        frame.setResizable(false);
        frame.add(applet);
        frame.pack();
        applet.init();
        frame.setVisible(true);
        return window;
    }

    public ControlWindow window(PApplet applet) {
        return main;
    }

    public Tab tab(String name) {
        Tab tab = tabs.get(name);
        if (tab == null) {
            tab = new Tab(this, name, tabs.size() * 61);
            tabs.put(name, tab);
        }
        return tab;
    }

    public Controller controller(String name) {
        for (Controller controller : controllers) {
            if (controller.name.equals(name)) return controller;
        }
        return null;
    }

    public void setColorActive(int color) {
        colorActive = color;
    }

    public Slider addSlider(String name, float min, float max, float value, int x, int y, int width, int height) {
        return add(new Slider(this, name, min, max, value, x, y, width, height));
    }

    public Toggle addToggle(String name, boolean value, int x, int y, int width, int height) {
        return add(new Toggle(this, name, value, x, y, width, height));
    }

    public Textfield addTextfield(String name, int x, int y, int width, int height) {
        return add(new Textfield(this, name, x, y, width, height));
    }

    public Textarea addTextarea(String name, String text, int x, int y, int width, int height) {
        Textarea textarea = add(new Textarea(this, name, x, y, width, height));
        textarea.setText(text);
        return textarea;
    }

    public MultiList addMultiList(String name, int x, int y, int width, int itemHeight) {
        return add(new MultiList(this, name, x, y, width, itemHeight));
    }

    <T extends Controller> T add(T controller) {
        controllers.add(controller);
        return controller;
    }

    /**
     * Writes the controller's value into the sketch's field of the same name, where there is one,
     * then calls the sketch's controlEvent; what that throws is printed and the sketch goes on.
     */
    void changed(Controller controller) {
        try {
            setField(sketch.getClass().getDeclaredField(controller.name), controller);
        } catch (NoSuchFieldException e) {
            // a controller without a field of its name only reaches controlEvent
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            sketch.getClass().getMethod("controlEvent", ControlEvent.class).invoke(sketch, new ControlEvent(controller));
        } catch (InvocationTargetException e) {
            e.getCause().printStackTrace();
        } catch (ReflectiveOperationException e) {
            // the sketch has no controlEvent
        }
    }

    void setField(Field field, Controller controller) throws IllegalAccessException {
        field.setAccessible(true);
        Class<?> type = field.getType();
        if (type == float.class) field.setFloat(sketch, controller.value);
        else if (type == int.class) {
            controller.value = Math.round(controller.value);
            field.setInt(sketch, (int) controller.value);
        }
        else if (type == boolean.class) field.setBoolean(sketch, controller.value != 0);
        else if (type == String.class) field.set(sketch, controller.stringValue());
    }
}
