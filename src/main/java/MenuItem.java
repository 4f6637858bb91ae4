/**
 * One entry of a menu screen, linked to its neighbours. targetMenu is the screen it opens (255:
 * none, the choice is reported), selectionId the value reported (-1: its index).
 */
public final class MenuItem {
    MenuItem next;
    MenuItem previous;
    String text;
    int align;
    int targetMenu;
    int index;
    boolean enabled;
    int selectionId;

    public MenuItem(String text, int align, int targetMenu, int index, boolean enabled, int selectionId) {
        this.text = text;
        this.align = align;
        this.targetMenu = targetMenu;
        this.index = index;
        this.enabled = enabled;
        this.selectionId = selectionId;
    }

    public final String toString() {
        return "[" + index + " " + text + " -> " + targetMenu + "]";
    }
}
