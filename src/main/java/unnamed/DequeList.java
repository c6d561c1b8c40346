package unnamed;

import java.util.ArrayList;

/** List of back callbacks, newest last. */
public final class DequeList extends ArrayList<Object> {
    public void addLast(Object element) {
        add(element);
    }

    public int getSize() {
        return size();
    }
}
