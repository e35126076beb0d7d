/*
 * Keeps a cache of images by index and draws them through a Graphics object. An image is loaded on
 * first use, either from its own PNG resource or from a packed archive. setGraphics must be called
 * before any drawing method, because each one draws on that stored Graphics. drawImageClip and
 * drawFlipped combine setClip and drawImage to show part of an image, or to build it from
 * one-pixel strips.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ImageBank {
    private Image[] images;
    private Graphics graphics = null;

    protected ImageBank(short count) {
        images = new Image[count];
    }

    public final void loadImage(int index) {
        try {
            // Each index has its own resource path, so index 5 loads "/5.png".
            images[index] = Image.createImage(new StringBuffer("/").append(index).append(".png").toString());
            return;
        } catch (Exception ex) {
            // Fall back to the packed archive: an entry count, an offset table, then the image data
            DataInputStream stream = null;
            try {
                // The table holds one more offset than the entry count, so every entry has an end
                // offset: a count of 3 gives 4 offsets.
                int[] offsets = new int[(stream = RecordStores.openResource("/image.dat")).readInt() + 1];
                // An index at or past the entry count leaves its slot null.
                if (index < offsets.length - 1) {
                    for (int k = 0; k < offsets.length; k++) {
                        offsets[k] = stream.readInt();
                    }
                    // The length is the gap between two offsets that follow each other: with
                    // offsets 0, 120 and 300, index 1 takes 180 bytes.
                    byte[] data = new byte[offsets[index + 1] - offsets[index]];
                    // skipBytes counts from the current position, which is just past the offset
                    // table, so the offsets are measured from the start of the image data.
                    stream.skipBytes(offsets[index]);
                    stream.readFully(data);
                    images[index] = Image.createImage(data, 0, data.length);
                    return;
                }
            } catch (Exception inner) {
            } finally {
                // Closes the archive on every path; openResource gives null when there is none.
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (Exception closeEx) {}
                }
            }
            return;
        }
    }

    private final Image getImage(int index) {
        // A failed load leaves the slot null, so the next call tries to load it again.
        if (images[index] == null) {
            loadImage(index);
        }
        return images[index];
    }

    public final int imageWidth(int index) {
        return getImage(index).getWidth();
    }

    public final int imageHeight(int index) {
        return getImage(index).getHeight();
    }

    protected final void setGraphics(Graphics g) {
        this.graphics = g;
    }

    public final void drawImage(int index, int x, int y) {
        graphics.drawImage(getImage(index), x, y, 0);
    }

    /**
     * The clip stays set after the call, so later drawing is also limited to this rectangle.
     */
    public final void drawImageClip(int index, int x, int y, int clipW, int clipH, int offsetX, int offsetY) {
        setClip(x, y, clipW, clipH);
        drawImage(index, x + offsetX, y + offsetY);
    }

    public final void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    public final void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    public final void setColor(int color) {
        graphics.setColor(color);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public final void translate(int x, int y) {
        graphics.translate(x, y);
    }

    public final void drawPolygon(int[] xs, int[] ys) {
        // Both arrays must be non-empty and the same length, or nothing is drawn; a single point
        // draws a line from that point to itself.
        if (xs.length >= 1 && ys.length >= 1 && xs.length == ys.length) {
            for (int k = 1; k < xs.length; k++) {
                drawLine(xs[k - 1], ys[k - 1], xs[k], ys[k]);
            }
            // This joins the last point back to the first to close the outline.
            drawLine(xs[xs.length - 1], ys[xs.length - 1], xs[0], ys[0]);
            return;
        }
    }

    public final void drawFlipped(int index, int x, int y, int w, int h, int offsetX, int offsetY, int vertical) {
        if (vertical == 1) {
            // Draws one-pixel strips, each clipped and shifted by its own offset. With h = 3 and
            // offsetY = 10, rows 0 to 2 get offsets 8, 9 and 10.
            for (int k = 0; k < h; k++) {
                drawImageClip(index, x, y + k, w, 1, offsetX, k - h + 1 + offsetY);
            }
        } else {
            // Columns follow the same rule as rows: with w = 2 and offsetX = 4, columns 0 and 1
            // get offsets 3 and 4.
            for (int k = 0; k < w; k++) {
                drawImageClip(index, x + k, y, 1, h, k - w + 1 + offsetX, offsetY);
            }
        }
        // This leaves the clip covering the whole w by h area instead of the last strip.
        setClip(x, y, w, h);
    }
}
