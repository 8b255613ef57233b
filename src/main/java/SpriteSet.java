import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite set: modules (rectangles of an image), frames made of modules, and animations made of
 * frames. Each part of the set is one palette: the same image in other colours. The bitmap font is
 * a set whose module m is the glyph of character 32 + m.
 */
public final class SpriteSet {

    public int paletteCount;
    public int moduleCount;
    /**
     * [palette][module], made by loadSectionData when the section asks for an image cache.
     */
    public Image[][] imageCache;
    /**
     * PNG data of each palette. A null entry is a freed part.
     */
    public byte[][] paletteData;
    /**
     * Palette used for drawing: for the font 0 is normal and 1 highlighted.
     */
    public int palette;
    /**
     * Extra pixels between text lines.
     */
    public int lineSpacing;
    /**
     * Width of the last string given to measure.
     */
    public static int textWidth;
    /**
     * x, y, w, h of each module.
     */
    short[] modules;
    /**
     * Module, dx, dy of each piece of each frame.
     */
    short[][] frames;
    short[][] anims;
    /**
     * Decoded palette images, kept only while needed to build or draw modules.
     */
    Image[] sheets;

    /**
     * Read the set: part 0 holds the modules, frames, animations and palette 0, each later part one
     * more palette.
     */
    public void load(byte[] data, int offset) throws Exception {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, data.length - offset));
        moduleCount = in.readShort();
        modules = new short[moduleCount * 4];
        for (int i = 0; i < modules.length; i++) {
            modules[i] = in.readShort();
        }
        frames = new short[in.readShort()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new short[in.readByte() * 3];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = in.readShort();
            }
        }
        anims = new short[in.readShort()][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new short[in.readByte()];
            for (int j = 0; j < anims[i].length; j++) {
                anims[i][j] = in.readShort();
            }
        }
        paletteCount = in.readByte();
        paletteData = new byte[paletteCount][];
        sheets = new Image[paletteCount];
        for (int p = 0; p < paletteCount; p++) {
            paletteData[p] = new byte[in.readInt()];
            in.readFully(paletteData[p]);
        }
    }

    /**
     * Build the images of modules first to last (-1: all) in one palette.
     */
    public void cacheImages(int pal, int first, int last, int unused) {
        Image sheet = getSheet(pal);
        if (imageCache == null || sheet == null) {
            return;
        }
        if (last < 0) {
            last = moduleCount - 1;
        }
        for (int m = first; m <= last; m++) {
            imageCache[pal][m] = Image.createImage(sheet, modules[m * 4], modules[m * 4 + 1], modules[m * 4 + 2],
                    modules[m * 4 + 3], Sprite.TRANS_NONE);
        }
    }

    /**
     * Drop the decoded palette images once the module images are cached.
     */
    public void freeData() {
        if (imageCache != null) {
            sheets = new Image[paletteCount];
        }
    }

    private Image getSheet(int pal) {
        if (sheets[pal] == null && paletteData[pal] != null) {
            sheets[pal] = Image.createImage(paletteData[pal], 0, paletteData[pal].length);
        }
        return sheets[pal];
    }

    /**
     * Draw one module; a cached image is used when there is one.
     */
    private void drawModule(Graphics g, int m, int x, int y, boolean mirror) {
        int w = modules[m * 4 + 2];
        int h = modules[m * 4 + 3];
        int transform = mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        if (imageCache != null && imageCache[palette][m] != null) {
            g.drawRegion(imageCache[palette][m], 0, 0, w, h, transform, x, y, 20);
            return;
        }
        Image sheet = getSheet(palette);
        if (sheet != null) {
            g.drawRegion(sheet, modules[m * 4], modules[m * 4 + 1], w, h, transform, x, y, 20);
        }
    }

    public int getFrameCount(int anim) {
        return anims[anim].length;
    }

    /**
     * Left, top, right and bottom of a frame relative to its origin.
     */
    public void getFrameBounds(int[] box, int anim, int frame, int unused) {
        short[] pieces = frames[anims[anim][frame]];
        box[0] = box[1] = Integer.MAX_VALUE;
        box[2] = box[3] = Integer.MIN_VALUE;
        for (int i = 0; i < pieces.length; i += 3) {
            int m = pieces[i];
            box[0] = Math.min(box[0], pieces[i + 1]);
            box[1] = Math.min(box[1], pieces[i + 2]);
            box[2] = Math.max(box[2], pieces[i + 1] + modules[m * 4 + 2]);
            box[3] = Math.max(box[3], pieces[i + 2] + modules[m * 4 + 3]);
        }
    }

    /**
     * Draw a frame of an animation.
     * @param anchor 0 for the frame's own origin, else Graphics' anchor constants on its bounds
     * @param flags  1 mirrors the frame around its origin
     */
    public void draw(Graphics g, int anim, int frame, int x, int y, int anchor, int flags, int unused) {
        short[] pieces = frames[anims[anim][frame % anims[anim].length]];
        if (anchor != 0) {
            int[] box = new int[4];
            getFrameBounds(box, anim, frame % anims[anim].length, 0);
            x = alignX(x - box[0], box[2] - box[0], anchor);
            y = alignY(y - box[1], box[3] - box[1], anchor);
        }
        boolean mirror = (flags & 1) != 0;
        for (int i = 0; i < pieces.length; i += 3) {
            int m = pieces[i];
            int dx = mirror ? -pieces[i + 1] - modules[m * 4 + 2] : pieces[i + 1];
            drawModule(g, m, x + dx, y + pieces[i + 2], mirror);
        }
    }

    // Anchors: HCENTER and RIGHT move left by half or all of the width, VCENTER and BOTTOM move up
    // by half or all of the height; LEFT and TOP leave the position.
    private static int alignX(int x, int w, int anchor) {
        return (anchor & Graphics.RIGHT) != 0 ? x - w : (anchor & Graphics.HCENTER) != 0 ? x - w / 2 : x;
    }

    private static int alignY(int y, int h, int anchor) {
        return (anchor & Graphics.BOTTOM) != 0 ? y - h : (anchor & Graphics.VCENTER) != 0 ? y - h / 2 : y;
    }

    /**
     * Module of a character; characters the font lacks are drawn as '?'.
     */
    private int glyph(char c) {
        return c >= 32 && c - 32 < moduleCount ? c - 32 : '?' - 32;
    }

    private int lineHeight() {
        return modules[3] + lineSpacing;
    }

    /**
     * Set textWidth to the width of the string.
     */
    public void measure(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += modules[glyph(s.charAt(i)) * 4 + 2];
        }
        textWidth = w;
    }

    /**
     * Draw one line of text.
     */
    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        measure(s);
        x = alignX(x, textWidth, anchor);
        y = alignY(y, modules[3], anchor);
        for (int i = 0; i < s.length(); i++) {
            int m = glyph(s.charAt(i));
            drawModule(g, m, x, y, false);
            x += modules[m * 4 + 2];
        }
    }

    /**
     * Split text into lines no wider than width, breaking at spaces and at '\n'.
     */
    private String[] wrap(String s, int width) {
        java.util.Vector lines = new java.util.Vector();
        int start = 0;
        while (start <= s.length()) {
            int end = start;
            int lastSpace = -1;
            int w = 0;
            while (end < s.length() && s.charAt(end) != '\n') {
                w += modules[glyph(s.charAt(end)) * 4 + 2];
                if (w > width && end > start) {
                    break;
                }
                if (s.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < s.length() && s.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(s.substring(start, end));
            // A break at a space or a newline drops that character.
            start = end < s.length() && (s.charAt(end) == ' ' || s.charAt(end) == '\n') ? end + 1 : end;
            if (end >= s.length()) {
                break;
            }
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public int getTextHeight(String s, int width) {
        return wrap(s, width).length * lineHeight() - lineSpacing;
    }

    /**
     * Draw text wrapped at width; the anchor places the whole block, each line is aligned alike.
     */
    public void drawText(Graphics g, String s, int x, int y, int width, int anchor) {
        String[] lines = wrap(s, width);
        y = alignY(y, lines.length * lineHeight() - lineSpacing, anchor);
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], x, y + i * lineHeight(), anchor & ~(Graphics.VCENTER | Graphics.BOTTOM) | Graphics.TOP);
        }
    }
}
