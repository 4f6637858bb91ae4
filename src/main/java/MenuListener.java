/**
 * What Menu tells about its screens: event 0 for a new screen, 2 or 3 for a focus move (3 also
 * for a refocus), and each advance of its clock.
 */
public interface MenuListener {
    void onItemEvent(MenuItem item, int event);

    void onAdvance(int delta);
}
