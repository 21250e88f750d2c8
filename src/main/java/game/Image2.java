/*
 * Loads a PNG resource once, splits it into a grid of cols by rows equal frames, and draws either
 * the whole image or one frame through a clip rectangle. Each draw method calls load while loaded
 * is false, so a failed load makes that call draw nothing and the next call tries again. The
 * variants that take a method argument turn anchor flags into offsets inside a 128 by 128 screen,
 * then hand off to the plain versions. deLoad drops the image so that the next draw reloads it.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Image2 {

    final static int SCREENHEIGHT = 128;
    final static int SCREENWIDTH = 128;
    int frameHeight;
    int frameWidth;
    int imageHeight;

    int cols;
    int rows;
    int imageWidth;

    Image image;
    Image altImage;

    /**
     * When inLoad is false, nothing is read until the first draw. aCols and aRows must be nonzero,
     * because load divides the image size by them.
     */
    public Image2(String aName, int aCols, int aRows, boolean inLoad) {
        altImage = null;
        cols = 1;
        rows = 1;
        imageWidth = 0;
        imageHeight = 0;
        frameWidth = 1;
        frameHeight = 1;
        name = aName;
        cols = aCols;
        rows = aRows;
        image = null;
        loaded = false;
        if (inLoad) {
            load();
        }
    }

    public void deLoad() {
        image = null;
        if (altImage != null) {
            altImage = null;
            // The row count is halved whenever an alternate image was held, so the next load
            // divides the height by the smaller count.
            rows >>= 1;
        }
        loaded = false;
    }

    public void draw(Graphics g, int x, int y, int method) {
        if (!loaded) {
            load();
        }
        if (loaded) {
            int img_x = 0;
            int img_y = 0;
            // Offsets are relative to a 128 pixel square. The centring tests run after the RIGHT
            // and BOTTOM tests, so they win when both are set: a 32 pixel wide frame with flag 2
            // gets img_x 48.
            if ((method & Graphics.BOTTOM) != 0) {
                img_y = SCREENHEIGHT - frameHeight;
            }
            if ((method & Graphics.RIGHT) != 0) {
                img_x = SCREENWIDTH - frameWidth;
            }
            // flag 2 centres horizontally, flag 1 centres vertically
            if ((method & 2) != 0) {
                img_x = (SCREENWIDTH - frameWidth) / 2;
            }
            if ((method & 1) != 0) {
                img_y = (SCREENHEIGHT - frameHeight) / 2;
            }
            draw(g, x + img_x, y + img_y);
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (!loaded) {
            load();
        }
        if (loaded) {
            g.drawImage(image, x, y, 0);
        }
    }

    void drawFrame(Graphics g, int x, int y, int frame) {
        boolean flipImage = false;
        if (!loaded) {
            load();
        }
        if (loaded) {
            // The clip limits drawing to one frame cell, and the whole sheet is drawn shifted so
            // that the chosen cell lands at (x, y). Frames count row by row: with cols 4, frame 6
            // is column 2 of row 1. The clip is not reset afterwards.
            g.setClip(x, y, frameWidth, frameHeight);
            int frame_col = frame % cols;
            if (frame_col < 0) {
                frame_col = -frame_col;
            }
            int img_x = x - frame_col * frameWidth;
            int img_y = y - (frame / cols) * frameHeight;
            if (flipImage) {
                g.drawImage(altImage, img_x, img_y, 0);
            } else {
                g.drawImage(image, img_x, img_y, 0);
            }
        }
    }

    void drawFrame(Graphics g, int x, int y, int frame, int method) {
        if (!loaded) {
            load();
        }
        if (loaded) {
            int img_x = 0;
            int img_y = 0;
            if ((method & Graphics.BOTTOM) != 0) {
                img_y = SCREENHEIGHT - frameHeight;
            }
            if ((method & Graphics.RIGHT) != 0) {
                img_x = SCREENWIDTH - frameWidth;
            }
            // flag 2 centres horizontally, flag 1 centres vertically
            if ((method & 2) != 0) {
                img_x = (SCREENWIDTH - frameWidth) / 2;
            }
            if ((method & 1) != 0) {
                img_y = (SCREENHEIGHT - frameHeight) / 2;
            }
            drawFrame(g, x + img_x, y + img_y, frame);
        }
    }

    boolean load() {
        try {
            image = Image.createImage(name);
            imageWidth = image.getWidth();
            imageHeight = image.getHeight();
            // Integer division drops leftover pixels: a 100 pixel wide image with 3 columns gives
            // frames 33 wide.
            frameWidth = imageWidth / cols;
            frameHeight = imageHeight / rows;
            loaded = true;
        } catch (Exception _ex) {}
        return loaded;
    }

    String name;
    boolean loaded;

}
