package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A .j10 sprite sheet: one image and its sequences of frames, each frame a list of parts.
 * File (big-endian): UTF image path; short sequence count; per sequence a short frame count; per
 * frame 6 short properties (0 left and 1 top of the frame box from the anchor, 2 unused, 3 width,
 * 4 height, 5 duration in ticks), a short part count, and per part 7 short attributes (0 source x,
 * 1 kind: 0 image part, 10 collision box, 2 x and 3 y from the anchor, 4 width, 5 height, 6 source
 * y).
 */
public final class SpriteSheet {

    private Image image;
    /** [sequence][frame] = the frame's 6 properties. */
    private short[][][] properties;
    /** [sequence][frame][part] = the part's 7 attributes. */
    private short[][][][] parts;

    public SpriteSheet(String path) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(Utils.readResourceBytes(path)));
            String imagePath = in.readUTF();
            // An empty path leaves no image, so drawSprite then draws nothing.
            if (imagePath.length() > 0) {
                image = Utils.loadImage(imagePath);
            }
            // Counts are signed. A negative one throws and lands in the catch below.
            int sequences = in.readShort();
            properties = new short[sequences][][];
            parts = new short[sequences][][][];
            for (int s = 0; s < sequences; s++) {
                int frames = in.readShort();
                properties[s] = new short[frames][6];
                parts[s] = new short[frames][][];
                for (int f = 0; f < frames; f++) {
                    for (int p = 0; p < 6; p++) {
                        properties[s][f][p] = in.readShort();
                    }
                    // The part count comes straight after the frame's 6 properties.
                    parts[s][f] = new short[in.readShort()][7];
                    for (int i = 0; i < parts[s][f].length; i++) {
                        for (int a = 0; a < 7; a++) {
                            parts[s][f][i][a] = in.readShort();
                        }
                    }
                }
            }
            in.close();
        } catch (Exception e) {
            System.out.println("SpriteSheet: " + path);
            // Any read failure leaves no sequences, so getFrameCount answers -1 for every
            // sequence. An image already loaded is kept.
            properties = new short[0][][];
            parts = new short[0][][][];
        }
    }

    /** The enemy sheets give their animation flag too. */
    public SpriteSheet(String path, int flag) {
        // The flag is not used.
        this(path);
    }

    /** Drops the sheet's image once the battle no longer draws it. */
    public final void release() {
        image = null;
    }

    /** Frame count of a sequence, -1 for a sequence the sheet lacks. */
    public final short getFrameCount(int sequence) {
        if (sequence < 0 || sequence >= properties.length) {
            return -1;
        }
        return (short) properties[sequence].length;
    }

    public final short getFrameProperty(int sequence, int frame, byte property) {
        // A missing sequence (-1) or a frame past the end gives 0. A negative frame is not checked
        // and throws.
        if (getFrameCount(sequence) <= frame) {
            return 0;
        }
        return properties[sequence][frame][property];
    }

    public final short getSubPartCount(int sequence, int frame) {
        if (getFrameCount(sequence) <= frame) {
            return 0;
        }
        return (short) parts[sequence][frame].length;
    }

    public final short getPartAttr(int sequence, int frame, int part, byte attribute) {
        // There is no bounds check, so any index out of range throws.
        return parts[sequence][frame][part][attribute];
    }

    /**
     * Draws a frame's image parts with its anchor at x, y, clipped to the frame box moved by
     * clipX, clipY and grown by clipWidth, clipHeight (all 0: the whole frame).
     */
    public final void drawSprite(Graphics g, int x, int y, int sequence, int frame, int clipX, int clipY, int clipWidth, int clipHeight) {
        if (image == null || getFrameCount(sequence) <= frame) {
            return;
        }
        short[] box = properties[sequence][frame];
        // With anchor x 100, box left -10 and width 20, and clips 0, the box runs from 90 to 110.
        int left = x + box[0] + clipX;
        int top = y + box[1] + clipY;
        int right = x + box[0] + box[3] + clipWidth;
        int bottom = y + box[1] + box[4] + clipHeight;
        for (int i = 0; i < parts[sequence][frame].length; i++) {
            short[] part = parts[sequence][frame][i];
            // Only image parts are drawn, and collision boxes are skipped.
            if (part[1] != 0) {
                continue;
            }
            // Each part is cut to the box. A part outside it gets a width or height of 0 or less
            // and is skipped.
            int px = Math.max(x + part[2], left);
            int py = Math.max(y + part[3], top);
            int pw = Math.min(x + part[2] + part[4], right) - px;
            int ph = Math.min(y + part[3] + part[5], bottom) - py;
            if (pw > 0 && ph > 0) {
                // The source start moves by as much as was cut off the part's left and top. A part
                // at 85 cut to 90 skips 5 source columns.
                Utils.drawImageRegion(g, image, px, py, part[0] + px - x - part[2], part[6] + py - y - part[3], pw, ph);
            }
        }
    }
}
