/*
 * Replacement for controlP5's MultiList: a column of buttons, each of which opens or closes the
 * column of its own entries below it.
 */
package controlP5;

public class MultiList extends Controller {

    final float itemHeight;
    int items;
    boolean open = true;

    MultiList(ControlP5 cp5, String name, float x, float y, float width, float itemHeight) {
        super(cp5, name, x, y, width, 0);
        this.itemHeight = itemHeight;
    }

    public MultiListButton add(String name, int value) {
        return cp5.add(new MultiListButton(this, name, value, y + height + itemHeight * items++));
    }
}
