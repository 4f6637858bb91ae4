import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws the current screen of a Menu: its background image, then its items as one block in the
 * middle of the screen, each wrapped to the width. Align 0 puts an item's lines left, 2 right,
 * any other value centres them. The focused item of a screen with several items is framed, the
 * frame blinking with the menu's clock.
 */
public final class Hud implements MenuListener {
    private static final int MARGIN = 8;
    private int width;
    private int height;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    private int clock;

    public Hud(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * A new screen restarts the blink; a focus move plays the menu sound.
     */
    public final void onItemEvent(MenuItem item, int event) {
        clock = 0;
        if (event != 0) {
            SoundManager.playIndexed(11);
        }
    }

    public final void onAdvance(int delta) {
        clock += delta;
    }

    /**
     * Nothing covers the level while it is played (screen 254).
     */
    public final void paint(Graphics g, Menu menu) {
        if (menu.getMenuId() == 254) {
            return;
        }
        if (menu.getBackgroundEnabled()) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }
        Image background = menu.getBackgroundImage() == null ? null : Assets.loadImage(menu.getBackgroundImage());
        if (background != null) {
            g.drawImage(background, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        int lineHeight = font.getHeight() + 2;
        int lineCount = 0;
        String[][] wrapped = new String[menu.itemCount][];
        for (MenuItem item = menu.firstItem; item != null; item = item.next) {
            wrapped[item.index] = wrap(item.text);
            lineCount += wrapped[item.index].length;
        }
        g.setFont(font);
        int y = (height - lineCount * lineHeight) / 2;
        for (MenuItem item = menu.firstItem; item != null; item = item.next) {
            String[] lines = wrapped[item.index];
            if (item == menu.currentItem && menu.itemCount > 1 && clock % 1000 < 800) {
                g.setColor(menu.getTextColor());
                g.drawRect(MARGIN / 2, y - 1, width - MARGIN, lines.length * lineHeight);
            }
            for (int i = 0; i < lines.length; ++i) {
                g.setColor(menu.getTextColor());
                if (item.align == 0) {
                    g.drawString(lines[i], MARGIN, y, Graphics.TOP | Graphics.LEFT);
                } else if (item.align == 2) {
                    g.drawString(lines[i], width - MARGIN, y, Graphics.TOP | Graphics.RIGHT);
                } else {
                    g.drawString(lines[i], width / 2, y, Graphics.TOP | Graphics.HCENTER);
                }
                y += lineHeight;
            }
        }
    }

    /**
     * Splits the text at spaces into lines that fit between the margins; a single word wider
     * than that keeps a line of its own.
     */
    private String[] wrap(String text) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            String word = text.substring(start, end);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && font.stringWidth(joined) > width - 2 * MARGIN) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            start = end + 1;
        }
        lines.addElement(line);
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
