/*
 * Lays out text into wrapped lines and pages and draws it on a MIDP Graphics with colored spans
 * and a color fade. Text comes from setText or from loadTextWithSuffix. The latter reads UTF-16LE
 * data from the static preload cache or from a class resource, keeps the section tagged by a type
 * code and records colored span ranges. layoutText splits the text into lines, per character or at
 * spaces, honoring backslash-n and backslash-p escapes, and groups the lines into pages of
 * boxHeight pixels. paintInClip then draws one page left-aligned or centered, or the whole text as
 * a rising roll or a marquee, advancing scroll and animation state on each call. Painting reads
 * the line and page arrays that only layoutText builds, so layout must come before painting.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The two static lists are shared by all instances, while text, line, page, mark and animation
 * state belong to one instance; the working order is setText or loadText, then layoutText, then
 * repeated paint calls.
 */
public final class TextLayout {
    // Preloaded resource data, parallel to nameIndex
    private static CommandList dataCache = new CommandList();
    // Resource paths of the preloaded data
    private static CommandList nameIndex = new CommandList();

    /**
     * Both lists are replaced together so names and data stay index-aligned; later loads of any
     * path read the resource stream again.
     */
    public static void clearCaches() {
        dataCache = new CommandList();
        nameIndex = new CommandList();
    }

    /**
     * Path and bytes are appended at the same index, which loadTextWithSuffix relies on when it
     * fetches the bytes at the position where the name was found.
     */
    public static void registerResource(String path) {
        nameIndex.add(path);
        dataCache.add(Utils.readResourceBytes(path));
    }

    /**
     * layoutText walks characters up to this bound rather than text.length.
     */
    private int textLength;

    private char[] text;

    /**
     * Set by layoutText; the page argument of paint is 1-based and must lie between 1 and this
     * count.
     */
    private int pageCount;

    /**
     * The loop for the last page in paint runs up to this line number.
     */
    private int lineCount;

    // Width of the whole text, used by the marquee mode
    private int textWidth;

    /**
     * Pixel height of all lines plus 10; the rolling mode restarts once its step passes this plus
     * boxHeight.
     */
    private int contentHeight;

    /**
     * Set by layoutText; bounds each character-wrapped or word-wrapped line and is the width that
     * centered lines are placed in.
     */
    private int boxWidth;

    /**
     * A new page starts when the running line height reaches this value; the rolling mode also
     * uses it as its visible height.
     */
    private int boxHeight;

    // Start position of each line
    private int[] lineStarts;

    // End position of each line
    private int[] lineEnds;

    // 1-based index of the first line of each page
    private int[] pageFirstLine;

    // Page numbers recorded at paragraph markers
    private int[] markerLines;

    // Pixels per line
    private int lineSpacing;

    /**
     * Selects the paint branch: LAYOUT_CENTER, LAYOUT_ROLL, LAYOUT_SCROLL, or for any other value,
     * such as the 1 used by layoutDefault, left-aligned pages.
     */
    private int layoutMode;

    // Horizontal offset of the marquee mode
    private int scrollOffset;

    // Vertical offset of the rolling mode
    private int scrollStep;

    /**
     * Tag buffer size in loadTextWithSuffix; a whole tag, brackets included, must fit in this many
     * characters.
     */
    private static final byte BUFFER_SIZE = 20;
    /**
     * Capacity of the mark arrays, so a text holds at most this many colored blocks.
     */
    private static final int MAX_MARKER_COUNT = 30;

    // 0 wraps at any character, otherwise at spaces
    private int wrapMode;
    /**
     * Private and left true throughout, so layoutText throws NullPointerException when no text has
     * been set.
     */
    private static boolean strictCheck = true;

    // Positions where a text fragment going to be colored per different
    // color code
    // Start positions of marker blocks – indexed by marker ID
    private int[] markStart = new int[MAX_MARKER_COUNT];

    // End positions of marker blocks – indexed by marker ID
    private int[] markEnd = new int[MAX_MARKER_COUNT];

    // Color codes of marker blocks – indexed by marker ID
    private int[] markColor = new int[MAX_MARKER_COUNT];

    /**
     * Next free mark slot while loading; a closing tag ends the block in this slot and advances
     * it. It is reset to 0 after loading.
     */
    private int markIndex;

    /**
     * Number of closed mark blocks; paint scans the mark arrays from 0 up to this count and
     * expects them in text order.
     */
    private int markCount;

    /**
     * RGB parts of the animation start color, set by setAnimation.
     */
    private int[] fromColor = new int[MAX_MARKER_COUNT];
    /**
     * RGB parts of each mark's loaded color, the colors the marks fade toward; filled by
     * loadTextWithSuffix.
     */
    private int[][] toColors = new int[MAX_MARKER_COUNT][];

    // Temporary color storage: holds RGB components (index 0=R, 1=G, 2=B) for blending
    private int[] tempColor = new int[3];


    // For Animation
    private int animTotal;

    /**
     * Length in paints of the fade-in and of the fade-out; it is the divisor of every blend, so it
     * must be nonzero while animating.
     */
    private int animFade;

    /**
     * Paint calls since setAnimation.
     */
    private int animTime;

    /**
     * Cleared by paintInClip when animTime reaches animTotal; stays set when animTotal is -1.
     */
    private boolean animating;

    /**
     * Count of color start tags read by the last load; the animation blends this many mark colors.
     */
    private int toColorCount;

    /**
     * When true, plain text is drawn in animColor and the color after each mark becomes animColor
     * instead of the color found before it.
     */
    private boolean animColorEnabled = true;

    /**
     * Blend of fromColor and targetColor written by each animated paint; public, so callers can
     * read it.
     */
    public int animColor;

    /**
     * The color animColor fades toward, black here.
     */
    private int[] targetColor = new int[]{
            0, 0, 0
    };

    // For Draw

    private static final byte LAYOUT_CENTER = 4;

    // Lines roll up through the box
    private static final byte LAYOUT_ROLL = 8;

    /**
     * Marquee: the whole text moves left two pixels per paint on a single row.
     */
    private static final byte LAYOUT_SCROLL = 16;

    // For layout

    // Type codes selecting a section of a text resource
    private static char[][] typeCodes = new char[][]{
            {'H'},
            {'A'},
            {'S'},
            {'D'},
            {'I'},
            {'G'},
            {'C'},
            {'T'},
            {'P'},
            {'K'},
            {'R'}
    };

    // Characters following a backslash: line break and paragraph break
    private static char[] markerChars = new char[]{
            'n',
            'p'
    };


    /**
     * Uses character wrapping, wrapMode 0.
     */
    public TextLayout(int spacing) {
        this(spacing, 0);
    }

    public TextLayout(int spacing, int wrapParam) {
        // Three pixels of gap are added to each line; the page height check and getHeight take
        // them back off for the last line.
        lineSpacing = spacing + 3;
        this.wrapMode = wrapParam;
    }

    /**
     * Clears text and layout; scrollStep -1 makes the rolling mode restart from the box bottom on
     * its next paint, and the marquee restarts at mid-box.
     */
    public final void reset() {
        textLength = 0;
        text = null;
        lineStarts = null;
        pageFirstLine = null;
        scrollStep = -1;
        pageCount = 0;
        scrollOffset = boxWidth >> 1;
    }

    public final int getPageCount() {
        return pageCount;
    }

    /**
     * Returns the field itself, so positions in lineStarts and lineEnds index straight into it.
     */
    public final char[] getText() {
        return text;
    }

    /**
     * Copies the characters and drops all marks, so this text draws in one color. Layout is not
     * redone here; layoutText must run before the next paint.
     */
    public final void setText(String value) {
        char[] chars = value.toCharArray();
        textLength = chars.length;
        text = null;
        text = new char[textLength];
        System.arraycopy(chars, 0, text, 0, textLength);
        markStart = new int[MAX_MARKER_COUNT];
        markEnd = new int[MAX_MARKER_COUNT];
        markColor = new int[MAX_MARKER_COUNT];
        markIndex = 0;
        markCount = 0;
    }

    /**
     * Changes only the branch paint takes; the lines and pages from the last layoutText are reused
     * as they are.
     */
    public final void paintMode(Graphics graphics, int page, int x, int y, int mode) {
        layoutMode = mode;
        paint(graphics, page, x, y);
    }

    /**
     * Paints with a fixed 640 by 640 clip at the origin.
     */
    public final void paint(Graphics graphics, int page, int x, int y) {
        paintInClip(graphics, page, x, y, 0, 0, 640, 640);
    }

    /**
     * Each line touched by a mark is drawn as up to three runs: plain text before the mark, the
     * mark in its color and plain text after it. page must index pageFirstLine even in the roll
     * and marquee modes, because curIndex is read before the mode switch.
     */
    public final void paintInClip(Graphics graphics, int page, int x, int y,
                                  int clipX, int clipY, int clipW, int clipH) {
        // Fade in during the first animFade frames and out during the last ones
        animation:
        if (animating) {
            // animTime counts paint calls. Fade-out applies only when animTotal is not -1. Between
            // the fades the break keeps the colors of the last step. Example: with animFade 10 and
            // animTotal 100, frames 1 to 10 count up, 11 to 90 hold, and from 91 elapsed counts
            // down from 9 to 0 at frame 100, which ends the animation.
            int elapsed = ++animTime;
            // Decided before the blend below, so the final frame still blends, with elapsed 0, and
            // only then stops the animation.
            this.animating = this.animTotal == -1 || elapsed < this.animTotal;
            if (elapsed <= this.animFade) {
                elapsed = this.animTime;
            } else if (!(elapsed <= this.animTotal - this.animFade) && this.animTotal != -1) {
                elapsed = this.animTotal - this.animTime;
            } else {
                break animation;
            }
            // Each channel is from + (to - from) * elapsed / animFade in integer math. Example:
            // from 0, to 200, animFade 10 and elapsed 3 give 60. Mark i blends toward its own
            // loaded color.
            for (int i = 0; i < this.toColorCount; i++) {
                tempColor[0] = fromColor[0] + (this.toColors[i][0] - fromColor[0]) * elapsed / this.animFade;
                tempColor[1] = fromColor[1] + (this.toColors[i][1] - fromColor[1]) * elapsed / this.animFade;
                tempColor[2] = fromColor[2] + (this.toColors[i][2] - fromColor[2]) * elapsed / this.animFade;
                markColor[i] = joinRgb(tempColor);
            }
            // animColor fades the same way toward targetColor.
            if (this.animColorEnabled) {
                tempColor[0] = fromColor[0] + (targetColor[0] - fromColor[0]) * elapsed / this.animFade;
                tempColor[1] = fromColor[1] + (targetColor[1] - fromColor[1]) * elapsed / this.animFade;
                tempColor[2] = fromColor[2] + (targetColor[2] - fromColor[2]) * elapsed / this.animFade;
                animColor = joinRgb(tempColor);
            }
        }
        // Replaces any clip the caller had set; the roll and marquee modes narrow it again to the
        // box.
        graphics.setClip(clipX, clipY, clipW, clipH);
        int cury = y;
        char[] chars = text;
        int curIndex = pageFirstLine[(page - 1)];
        int fromIndex = (page < pageCount) ? pageFirstLine[page] - 1 : lineCount;
        boolean isMarked = false;
        Font font1 = graphics.getFont();
        switch (layoutMode) {
            case LAYOUT_SCROLL: {
                graphics.setClip(x, y, boxWidth, boxHeight);
                // After the text has moved its full width left, the offset returns to half the box
                // width; otherwise it moves 2 pixels left. Example: boxWidth 220 and textWidth 300
                // draw at 110, 108 and so on down to -302, then again at 110.
                if (-(this.scrollOffset) > this.textWidth) {
                    this.scrollOffset = boxWidth >> 1;
                } else {
                    this.scrollOffset -= 2;
                }
                // Anchor 20 is TOP | LEFT, used by every draw in this method.
                graphics.drawChars(chars, 0, chars.length, x + this.scrollOffset, y, 20);
                return;
            }
            case LAYOUT_CENTER: {
                // The do-while draws lines curIndex to fromIndex inclusive, because the
                // post-increment compares before advancing.
                do {
                    int ofs = lineStarts[(curIndex - 1)];
                    int len = lineEnds[(curIndex - 1)];
                    int strLen = len - ofs;
                    // A mark starting on this line splits it into runs; a mark running in from an
                    // earlier line colors the line start; marks that ended before the line are
                    // passed over.
                    for (int index = 0; index < markCount; ++index) {
                        if (markStart[index] >= ofs && markStart[index] <= len) {
                            isMarked = true;
                            // The plain run starts after the previous mark when that mark also
                            // lies on this line, so text between two marks is drawn once.
                            int fromIndex2 = lineStart(ofs, len, markStart, markEnd, index);
                            int sublen = 0;
                            if (fromIndex2 != ofs) {
                                sublen = graphics.getFont().stringWidth(new String(chars, ofs, fromIndex2 - ofs));
                            }
                            // Every run is placed at the centered line start plus the width of the
                            // text before it on the line.
                            int tempx = x + (this.boxWidth - font1.charsWidth(chars, ofs, strLen)) / 2;
                            // A run is drawn only when its start lies strictly inside 0..262
                            // horizontally and 0..342 vertically; a run starting at x 0 or less is
                            // skipped whole.
                            if (tempx + sublen > 0 && cury > 0 && tempx + sublen < 262 && cury < 342) {
                                graphics.drawChars(chars, fromIndex2, markStart[index] - fromIndex2, tempx + sublen, cury, 20);
                            }
                            int sublen2;
                            // Saved so the text after the mark can return to it when animColor is
                            // off.
                            int stroldColor = graphics.getColor();
                            if (fromIndex2 != ofs) {
                                // Both branches measure from the line start to the mark start,
                                // since fromIndex2 equals ofs in the second.
                                sublen2 = graphics.getFont().stringWidth(new String(chars, ofs, markStart[index] - ofs));
                            } else {
                                sublen2 = graphics.getFont().stringWidth(new String(chars, fromIndex2, markStart[index] - fromIndex2));
                            }
                            graphics.setColor(markColor[index]);
                            int tempx2 = x + (this.boxWidth - font1.charsWidth(chars, ofs, strLen)) / 2;
                            // Exclusive end of the colored run: one past markEnd, or the line end
                            // when the mark goes on to the next line.
                            int sublen3 = (markEnd[index] < len) ? markEnd[index] + 1 : len;
                            if (tempx2 + sublen2 > 0 && cury > 0 && tempx2 + sublen2 < 262 && cury < 342) {
                                graphics.drawChars(chars, markStart[index], sublen3 - markStart[index], tempx2 + sublen2, cury, 20);
                            }
                            if (this.animColorEnabled) {
                                graphics.setColor(animColor);
                            } else {
                                graphics.setColor(stroldColor);
                            }
                            // The tail after the mark is drawn here only when no later mark starts
                            // on this line; otherwise the next mark's plain run covers it.
                            if (markEnd[index] < len && ((index + 1 < markCount && markStart[(index + 1)] > len) || index + 1 >= markCount)) {
                                int sublen4 = sublen2 + graphics.getFont().stringWidth(new String(chars, markStart[index], sublen3 - markStart[index]));
                                int sublen5 = len;
                                int tempx3 = x + (this.boxWidth - font1.charsWidth(chars, ofs, strLen)) / 2;
                                if (tempx3 + sublen4 > 0 && cury > 0 && tempx3 + sublen4 < 262 && cury < 342) {
                                    graphics.drawChars(chars, markEnd[index] + 1, sublen5 - (markEnd[index] + 1), tempx3 + sublen4, cury, 20);
                                }
                            }
                        } else if (markStart[index] < ofs && markEnd[index] >= ofs) {
                            isMarked = true;
                            int fromIndex3 = ofs;
                            int sublen6 = markEnd[index] + 1;
                            int stroldColor = graphics.getColor();
                            if (markEnd[index] >= len) {
                                sublen6 = len;
                            }
                            graphics.setColor(markColor[index]);
                            int tempx5 = x + (this.boxWidth - font1.charsWidth(chars, ofs, strLen)) / 2;
                            if (tempx5 > 0 && cury > 0 && tempx5 < 262 && cury < 342) {
                                graphics.drawChars(chars, fromIndex3, sublen6 - fromIndex3, tempx5, cury, 20);
                            }
                            if (this.animColorEnabled) {
                                graphics.setColor(animColor);
                            } else {
                                graphics.setColor(stroldColor);
                            }
                            if (markEnd[index] < len && ((index + 1 < markCount && markStart[(index + 1)] > len) || index + 1 >= markCount)) {
                                int sublen7 = graphics.getFont().stringWidth(new String(chars, fromIndex3, sublen6 - fromIndex3));
                                int sublen8 = len;
                                int tempx6 = x + (this.boxWidth - font1.charsWidth(chars, ofs, strLen)) / 2;
                                if (tempx6 + sublen7 > 0 && cury > 0 && tempx6 + sublen7 < 262 && cury < 342) {
                                    graphics.drawChars(chars, markEnd[index] + 1, sublen8 - markEnd[index] - 1, tempx6 + sublen7, cury, 20);
                                }
                            }
                        } else if (markEnd[index] > len) {
                            // This mark starts after the line, and later marks start later still,
                            // so none can touch the line.
                            break;
                        }
                    }
                    // A line touched by no mark is drawn as one run.
                    if (!isMarked) {
                        if (this.animColorEnabled) {
                            graphics.setColor(animColor);
                        }
                        if (strLen != 0) {
                            int tempx4 = x + (this.boxWidth - font1.charsWidth(chars, ofs, strLen)) / 2;
                            if (tempx4 > 0 && cury > 0 && tempx4 < 262 && cury < 342) {
                                graphics.drawChars(chars, ofs, strLen, tempx4, cury, 20);
                            }
                        }
                    }
                    // Reset for each line so one marked line does not suppress the plain draw of
                    // the next.
                    isMarked = false;
                    cury += this.lineSpacing;
                }
                while (curIndex++ < fromIndex);
                return;
            }
            case LAYOUT_ROLL: {
                // The page is ignored: every line from the first is drawn, starting near the box
                // bottom and moving up one pixel per paint.
                curIndex = pageFirstLine[0];
                fromIndex = this.lineCount;
                int fromy = y + this.boxHeight;
                // The first paint after reset, when scrollStep is -1, sets it to lineSpacing; each
                // later paint adds 1 until it passes contentHeight + boxHeight, then restarts.
                // Example: lineSpacing 15, boxHeight 240 and y 0 draw the first line at 225, then
                // 224, 223.
                this.scrollStep = ((this.scrollStep >= 0 && this.scrollStep <= this.contentHeight + this.boxHeight) ? (this.scrollStep + 1) : this.lineSpacing);
                cury = fromy - this.scrollStep;
                graphics.setClip(x, y, this.boxWidth, this.boxHeight);
                do {
                    int ofs = lineStarts[(curIndex - 1)];
                    int len = lineEnds[(curIndex - 1)];
                    int strLen = len - ofs;
                    for (int index = 0; index < markCount; ++index) {
                        if (markStart[index] >= ofs && markStart[index] <= len) {
                            isMarked = true;
                            int fromIndex2 = lineStart(ofs, len, markStart, markEnd, index);
                            int sublen = 0;
                            if (fromIndex2 != ofs) {
                                sublen = graphics.getFont().stringWidth(new String(chars, ofs, fromIndex2 - ofs));
                            }
                            // Skips lines wholly above the box or at or below its bottom edge.
                            if (cury > y - this.lineSpacing && cury < fromy) {
                                graphics.drawChars(chars, fromIndex2, markStart[index] - fromIndex2, x + sublen, cury, 20);
                            }
                            int sublen2;
                            int stroldColor = graphics.getColor();
                            if (fromIndex2 != ofs) {
                                sublen2 = graphics.getFont().stringWidth(new String(chars, ofs, markStart[index] - ofs));
                            } else {
                                sublen2 = graphics.getFont().stringWidth(new String(chars, fromIndex2, markStart[index] - fromIndex2));
                            }
                            graphics.setColor(markColor[index]);
                            int sublen3 = (markEnd[index] < len) ? markEnd[index] + 1 : len;
                            if (cury > y - this.lineSpacing && cury < fromy) {
                                graphics.drawChars(chars, markStart[index], sublen3 - markStart[index], x + sublen2, cury, 20);
                            }
                            if (this.animColorEnabled) {
                                graphics.setColor(animColor);
                            } else {
                                graphics.setColor(stroldColor);
                            }
                            if (markEnd[index] < len && ((index + 1 < markCount && markStart[(index + 1)] > len) || index + 1 >= markCount)) {
                                int sublen4 = sublen2 + graphics.getFont().stringWidth(new String(chars, markStart[index], sublen3 - markStart[index]));
                                int sublen5 = len;
                                if (cury > y - this.lineSpacing && cury < fromy) {
                                    graphics.drawChars(chars, markEnd[index] + 1, sublen5 - (markEnd[index] + 1), x + sublen4, cury, 20);
                                }
                            }
                        } else if (markStart[index] < ofs && markEnd[index] >= ofs) {
                            isMarked = true;
                            int fromIndex3 = ofs;
                            int sublen6 = markEnd[index] + 1;
                            int stroldColor = graphics.getColor();
                            if (markEnd[index] >= len) {
                                sublen6 = len;
                            }
                            graphics.setColor(markColor[index]);
                            if (cury > y - this.lineSpacing && cury < fromy) {
                                graphics.drawChars(chars, fromIndex3, sublen6 - fromIndex3, x, cury, 20);
                            }
                            if (this.animColorEnabled) {
                                graphics.setColor(animColor);
                            } else {
                                graphics.setColor(stroldColor);
                            }
                            if (markEnd[index] < len && ((index + 1 < markCount && markStart[(index + 1)] > len) || index + 1 >= markCount)) {
                                int sublen7 = graphics.getFont().stringWidth(new String(chars, fromIndex3, sublen6 - fromIndex3));
                                int sublen8 = len;
                                if (cury > y - this.lineSpacing && cury < fromy) {
                                    graphics.drawChars(chars, markEnd[index] + 1, sublen8 - markEnd[index] - 1, x + sublen7, cury, 20);
                                }
                            }
                        } else if (markEnd[index] > len) {
                            break;
                        }
                    }
                    if (!isMarked) {
                        int strLen1 = len - ofs;
                        if (this.animColorEnabled) {
                            graphics.setColor(animColor);
                        }
                        if (strLen1 != 0 && cury > y - this.lineSpacing && cury < fromy) {
                            graphics.drawChars(chars, ofs, strLen1, x, cury, 20);
                        }
                    }
                    isMarked = false;
                    cury += this.lineSpacing;
                }
                while (curIndex++ < fromIndex);
                return;
            }
            // Any other mode draws the page's lines left-aligned at x.
            default: {
                do {
                    int ofs = lineStarts[(curIndex - 1)];
                    int len = lineEnds[(curIndex - 1)];
                    for (int index = 0; index < markCount; ++index) {
                        if (markStart[index] >= ofs && markStart[index] <= len) {
                            isMarked = true;
                            int fromIndex2 = lineStart(ofs, len, markStart, markEnd, index);
                            int sublen = 0;
                            if (fromIndex2 != ofs) {
                                sublen = graphics.getFont().stringWidth(new String(chars, ofs, fromIndex2 - ofs));
                            }
                            // Same on-screen bounds check as the centered mode, but from x itself.
                            if (x + sublen > 0 && cury > 0 && x + sublen < 262 && cury < 342) {
                                graphics.drawChars(chars, fromIndex2, markStart[index] - fromIndex2, x + sublen, cury, 20);
                            }
                            int sublen2;
                            int stroldColor = graphics.getColor();
                            if (fromIndex2 != ofs) {
                                sublen2 = graphics.getFont().stringWidth(new String(chars, ofs, markStart[index] - ofs));
                            } else {
                                sublen2 = graphics.getFont().stringWidth(new String(chars, fromIndex2, markStart[index] - fromIndex2));
                            }
                            graphics.setColor(markColor[index]);
                            int sublen3 = (markEnd[index] < len) ? markEnd[index] + 1 : len;
                            if (x + sublen2 > 0 && cury > 0 && x + sublen2 < 262 && cury < 342) {
                                graphics.drawChars(chars, markStart[index], sublen3 - markStart[index], x + sublen2, cury, 20);
                            }
                            if (this.animColorEnabled) {
                                graphics.setColor(animColor);
                            } else {
                                graphics.setColor(stroldColor);
                            }
                            if (markEnd[index] < len && ((index + 1 < markCount && markStart[(index + 1)] > len) || index + 1 >= markCount)) {
                                int sublen4 = sublen2 + graphics.getFont().stringWidth(new String(chars, markStart[index], sublen3 - markStart[index]));
                                int sublen5 = len;
                                if (x + sublen4 > 0 && cury > 0 && x + sublen4 < 262 && cury < 342) {
                                    graphics.drawChars(chars, markEnd[index] + 1, sublen5 - (markEnd[index] + 1), x + sublen4, cury, 20);
                                }
                            }
                        } else if (markStart[index] < ofs && markEnd[index] >= ofs) {
                            isMarked = true;
                            int fromIndex3 = ofs;
                            int sublen6 = markEnd[index] + 1;
                            int stroldColor = graphics.getColor();
                            if (markEnd[index] >= len) {
                                sublen6 = len;
                            }
                            graphics.setColor(markColor[index]);
                            if (x > 0 && cury > 0 && x < 262 && cury < 342) {
                                graphics.drawChars(chars, fromIndex3, sublen6 - fromIndex3, x, cury, 20);
                            }
                            if (this.animColorEnabled) {
                                graphics.setColor(animColor);
                            } else {
                                graphics.setColor(stroldColor);
                            }
                            if (markEnd[index] < len && ((index + 1 < markCount && markStart[(index + 1)] > len) || index + 1 >= markCount)) {
                                int sublen7 = graphics.getFont().stringWidth(new String(chars, fromIndex3, sublen6 - fromIndex3));
                                int sublen8 = len;
                                if (x + sublen7 > 0 && cury > 0 && x + sublen7 < 262 && cury < 342) {
                                    graphics.drawChars(chars, markEnd[index] + 1, sublen8 - markEnd[index] - 1, x + sublen7, cury, 20);
                                }
                            }
                        } else if (markEnd[index] > len) {
                            break;
                        }
                    }
                    if (!isMarked) {
                        int strLen2 = len - ofs;
                        if (this.animColorEnabled) {
                            graphics.setColor(animColor);
                        }
                        if (strLen2 != 0 && x > 0 && cury > 0 && x < 262 && cury < 342) {
                            graphics.drawChars(chars, ofs, strLen2, x, cury, 20);
                        }
                    }
                    isMarked = false;
                    cury += this.lineSpacing;
                }
                while (curIndex++ < fromIndex);
            }
        }
    }

    /**
     * All arguments except font are ignored: lays out in mode 1 within a 220 by 240 box.
     */
    public final void layoutDefault(Font font, int wrapMode, int param3, int itemSpace, int pixPerLine, int param6) {
        layoutText(font, 1, 220, 240);
    }

    /**
     * Builds start-inclusive and end-exclusive text positions for each line, the first line of
     * each page and the paragraph page numbers in scratch arrays, then copies them to exact size.
     * The scratch sizes allow at most 150 lines, 100 pages and 150 paragraph markers.
     */
    public final void layoutText(Font font, int layoutMode, int boxWidth, int boxHeight) {
        if (strictCheck && text == null) {
            throw new NullPointerException();
        }
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
        char[] chars = text;
        this.layoutMode = layoutMode;
        int[] startTemps = new int[150];
        int[] endTemps = new int[150];
        int[] foTemps = new int[100];
        int[] markTemps = new int[150];
        boolean isMarkLine = false;
        int startIndex = 0;
        int lineCount = 0;
        int pageIndex = 0;
        int startTemp = 0;
        int endTemp = 0;
        int markLineCount = 0;
        int rowWidth = 0;
        // Starts at boxHeight so the first line opens page 1.
        int tempHeight = this.boxHeight;
        int tempLen = this.textLength;
        boolean tempHasBreak = false;
        boolean atLineStart = true;
        // Character wrapping: a line takes characters until the next one would reach boxWidth.
        if (this.wrapMode == 0) {
            while (startIndex < tempLen) {
                // lineCount is now the 1-based number of this line.
                startTemps[lineCount++] = startIndex;
                if (lineCount == 1) {
                    atLineStart = true;
                }
                int fontWidth = font.charWidth(chars[startIndex]);
                // Punctuation does not begin a line; it is appended to the previous one
                if (",./?;':!，。/？；：！”、".indexOf(chars[startIndex]) >= 0) {
                    // On the first line nothing is dropped; the loop steps past the mark and opens
                    // another line at the next character.
                    ++startIndex;
                    if (lineCount > 1) {
                        --lineCount;
                        endTemps[lineCount - 1] = startIndex;
                        continue;
                    }
                    continue;
                }

                // Opens a new page at this line, storing its 1-based number. A text that ends in a
                // two-character escape does not open a page for it.
                if (tempHeight >= this.boxHeight) {
                    foTemps[pageIndex++] = lineCount;
                    atLineStart = true;
                    if (startIndex == tempLen - 2 && chars[startIndex] == 92) {
                        atLineStart = false;
                        --pageIndex;
                    }
                    // A page's first line is counted without its three-pixel gap.
                    tempHeight = this.lineSpacing - 3;
                }

                // fontWidth already includes the next unread character, so a line stops before a
                // character that would reach boxWidth. Example: 12-pixel characters and boxWidth
                // 220 give 18 characters, 216 pixels, per line.
                while (fontWidth < boxWidth && startIndex < tempLen) {
                    char chr;
                    // 92 is a backslash; with 'n' after it the line ends, and with 'p' a paragraph
                    // page number is recorded.
                    if ((chr = chars[startIndex++]) == 92) {
                        char nextchr;
                        if ((nextchr = chars[startIndex]) == markerChars[0]) {
                            ++startIndex;
                            tempHasBreak = true;
                            break;
                        }
                        if (nextchr == markerChars[1]) {
                            markTemps[markLineCount++] = pageIndex;
                            // A paragraph escape at the start of a line, other than at the text
                            // start, is skipped by moving the line start past it, with no break.
                            if (atLineStart && startIndex != 1) {
                                startTemps[lineCount - 1] = startTemps[lineCount - 1] + 2;
                            }
                            if (atLineStart && startIndex != 1) {
                                ++startIndex;
                                atLineStart = false;
                                continue;
                            }
                            // Otherwise the line ends here, and tempHeight forces the next line
                            // onto a new page, whose number replaces the one just recorded.
                            ++startIndex;
                            tempHasBreak = true;
                            tempHeight = this.boxHeight;
                            markTemps[markLineCount - 1] = pageIndex + 1;
                            break;
                        }
                    }
                    atLineStart = false;
                    fontWidth += font.charWidth(startIndex < tempLen ? chars[startIndex] : chars[tempLen - 1]);
                }
                // After a break the two escape characters are left out of the line.
                endTemps[lineCount - 1] = tempHasBreak ? startIndex - 2 : startIndex;
                tempHeight += this.lineSpacing;
                tempHasBreak = false;
            }
        } else {
            // Word wrapping: a line takes text up to the last space that fits, and the word that
            // did not fit carries to the next line. markNextPage records the number of the first
            // page and of each page opened by a paragraph escape.
            boolean markNextPage = true;
            int carriedWordWidth = 0;
            while (startIndex < tempLen) {
                startTemps[lineCount++] = startTemp;
                if (tempHeight >= this.boxHeight) {
                    foTemps[pageIndex++] = lineCount;
                    tempHeight = this.lineSpacing - 3;
                    if (markNextPage) {
                        markTemps[markLineCount++] = pageIndex;
                        markNextPage = false;
                    }
                }
                // lineWidth starts with the width carried from the previous line; wordWidth holds
                // the word read so far.
                int lineWidth = rowWidth;
                int wordWidth = carriedWordWidth;
                while (startIndex < tempLen) {
                    char chr;
                    if ((chr = chars[startIndex++]) == 92) {
                        char nextchr2;
                        // 'n' ends the line before the escape and starts the next line after it.
                        if ((nextchr2 = chars[startIndex]) == markerChars[0]) {
                            ++startIndex;
                            isMarkLine = true;
                            startTemp = startIndex;
                            endTemp = startIndex - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                        // 'p' does the same and also forces a page break, whose page number is
                        // recorded.
                        if (nextchr2 == markerChars[1]) {
                            ++startIndex;
                            tempHeight = this.boxHeight;
                            isMarkLine = true;
                            markNextPage = true;
                            startTemp = startIndex;
                            endTemp = startIndex - 2;
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            break;
                        }
                    } else if ((chr == ' ') || startIndex >= tempLen) {
                        if (lineWidth + wordWidth > boxWidth) {
                            lineWidth = wordWidth;
                            wordWidth = 0;
                            --startIndex;
                            break;
                        }
                        // The word fits: its width joins the line, the line ends at this space
                        // (exclusive), and the next line would start just after it.
                        lineWidth += wordWidth;
                        wordWidth = 0;
                        startTemp = startIndex;
                        endTemp = startIndex - 1;
                    }
                    // Looks ahead one character, as in character mode; at the text end the last
                    // character is measured again.
                    wordWidth += font.charWidth(startIndex < tempLen ? chars[startIndex] : chars[tempLen - 1]);
                }
                // At the text end with no escape, the line runs to tempLen, so the last character
                // is included.
                if (startIndex >= tempLen && !isMarkLine) {
                    endTemp = tempLen;
                }
                isMarkLine = false;
                endTemps[lineCount - 1] = endTemp;
                tempHeight += this.lineSpacing;
                carriedWordWidth = wordWidth;
                rowWidth = lineWidth;
            }
        }
        // Exact-size copies replace the previous layout's arrays.
        this.lineStarts = new int[lineCount];
        System.arraycopy(startTemps, 0, this.lineStarts, 0, lineCount);
        this.lineEnds = new int[lineCount];
        System.arraycopy(endTemps, 0, this.lineEnds, 0, lineCount);
        this.pageFirstLine = new int[pageIndex];
        System.arraycopy(foTemps, 0, this.pageFirstLine, 0, pageIndex);
        this.markerLines = new int[markLineCount];
        System.arraycopy(markTemps, 0, this.markerLines, 0, markLineCount);
        this.lineCount = lineCount;
        this.pageCount = pageIndex;
        // Adds 10 pixels to the total line height.
        this.contentHeight = (this.lineSpacing * lineCount + 10);
        // Only the marquee (16) needs the full text width and a restarted offset.
        if (layoutMode == 16) {
            this.textWidth = font.charsWidth(chars, 0, chars.length);
            this.scrollOffset = this.boxWidth >> 1;
        }
    }

    /**
     * Types 3, 7, 8 and 9 read the suffix's characters, so with this null suffix they need
     * loadTextWithSuffix instead.
     */
    public final void loadText(String dataName, int dataType) {
        this.loadTextWithSuffix(dataName, dataType, null);
    }

    // Keeps the text between the two tags naming the type code; inside it, a tag with a
    // quoted hex color starts a colored block and any other tag ends it
    public final void loadTextWithSuffix(String dataName, int dataType, String suffix) {
        // toColorCount counts the color start tags read by this load.
        this.toColorCount = 0;
        int index = 0;
        int capturedLength = 0;
        int range = 0;
        boolean inSection = false;
        boolean tagMatches = false;
        try {
            DataInputStream dataInput;
            // Preloaded bytes are used when the path was registered; otherwise the resource is
            // opened through the String class.
            if ((index = nameIndex.indexOf(dataName)) != -1) {
                dataInput = new DataInputStream(new ByteArrayInputStream((byte[]) dataCache.get(index)));
            } else {
                dataInput = new DataInputStream("a".getClass().getResourceAsStream(dataName));
            }
            char[] typeCode;
            int typeCodeLength = typeCodes[dataType].length;
            // Types 3, 7, 8 and 9 append the suffix to the code letter, so their tags must name
            // both.
            if (dataType != 3 && dataType != 8 && dataType != 9 && dataType != 7) {
                typeCode = new char[typeCodeLength];
                System.arraycopy(typeCodes[dataType], 0, typeCode, 0, typeCodeLength);
            } else {
                int oldlen = typeCodeLength;
                typeCode = new char[typeCodeLength += suffix.length()];
                System.arraycopy(typeCodes[dataType], 0, typeCode, 0, oldlen);
                char[] suffixChars = suffix.toCharArray();
                System.arraycopy(suffixChars, 0, typeCode, oldlen, suffixChars.length);
            }
            // A tag may hold at most BUFFER_SIZE characters, and the captured text at most 1524.
            char[] buff = new char[BUFFER_SIZE];
            char[] textBuff = new char[1524];
            // The first character of the data is skipped
            char readchar = readChar(dataInput);
            markIndex = 0;
            markCount = 0;
            reading:
            while (true) {
                try {
                    boolean isText = true;
                    // Line breaks in the data are dropped, both in text and inside tags.
                    switch ((readchar = readChar(dataInput))) {
                        case '\n':
                        case '\r': {
                            break;
                        }
                        // Reads up to '>' (62); range holds the buffer length just after the
                        // latest '/' read and is kept across tags.
                        case '<': {
                            isText = false;
                            int length = 0;
                            ++length;
                            buff[0] = readchar;
                            do {
                                switch (readchar = readChar(dataInput)) {
                                    case '\n':
                                    case '\r': {

                                        break;
                                    }
                                    default: {
                                        buff[length++] = readchar;
                                        if (buff[length - 1] == 47) {
                                            range = length;
                                            break;
                                        }
                                        break;
                                    }
                                }
                            }
                            while (buff[length - 1] != 62);
                            // A tag matches when the characters between its last slash and '>'
                            // equal typeCode, compared from the end. Example: for type 0, </H> has
                            // length 4 and range 2, so the one character H is compared.
                            if ((tagMatches = (length - range - 1 == typeCodeLength))) {
                                int read = length - 2;
                                for (int j = typeCodeLength - 1; read >= range; --read, --j) {
                                    if (buff[read] != typeCode[j]) {
                                        tagMatches = false;
                                        break;
                                    }
                                }
                                // The first matching tag opens the section, and the second one
                                // stops reading.
                                if (tagMatches) {
                                    if (inSection) {
                                        break reading;
                                    }
                                    inSection = true;
                                }
                            }
                            // Example: captured text ab, a color tag, then cd, then a tag without
                            // quotes gives markStart 2 and markEnd 3 in slot 0.
                            if (!tagMatches && inSection) {
                                int begin;
                                if ((begin = new String(buff, 0, length).indexOf(34)) >= 0) {
                                    markStart[markIndex] = capturedLength;
                                    markColor[markIndex] = Integer.parseInt(new String(buff, begin + 1, new String(buff, 0, length).lastIndexOf(34) - begin - 1), 16);
                                    toColors[markIndex] = splitRgb(markColor[markIndex]);
                                    ++toColorCount;
                                } else {
                                    markEnd[markIndex++] = capturedLength - 1;
                                }
                            }
                        }
                        // After a tag the switch falls through here with isText false, so tag
                        // characters are never captured.
                        default: {
                            if (inSection && isText) {
                                textBuff[capturedLength++] = readchar;
                            }
                            continue;
                        }
                    }
                } catch (EOFException e) {
                    // End of data ends reading even if the section was never closed.
                    break;
                }
            }
            // Only closed marks are counted; a color tag with no closing tag is left out.
            markCount = markIndex;
            markIndex = 0;
            dataInput.close();
            text = null;
            textLength = capturedLength;
            text = new char[textLength];
            System.arraycopy(textBuff, 0, text, 0, textLength);
            System.gc();
        } catch (IOException iOException) {
            // Read failures surface as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    // Reads a little-endian UTF-16 character
    private static char readChar(DataInputStream dataInput) throws IOException {
        // Example: the bytes 0x41 then 0x00 give 'A'. A missing byte raises EOFException.
        int ch1 = dataInput.read();
        int ch2 = dataInput.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (char) ((ch2 << 8) + (ch1 << 0));
    }

    public final int getHeight() {
        // Lines times lineSpacing, minus the gap after the last line. Example: spacing 12 and 5
        // lines give 5 * 15 - 3 = 72.
        return lineCount * lineSpacing - 3;
    }

    public final int getLineCount() {
        return lineCount;
    }

    // Return: RGB values
    private static int[] splitRgb(int code) {
        // Example: 0x336699 gives {0x33, 0x66, 0x99}.
        int[] rgb = new int[3];
        rgb[0] = code >> 16 & 255;
        rgb[1] = code >> 8 & 255;
        rgb[2] = code >> 0 & 255;
        return rgb;
    }

    // Param: RGB values
    private static int joinRgb(int[] rgb) {
        // Inverse of splitRgb when each part lies between 0 and 255.
        return (rgb[0] << 16) + (rgb[1] << 8) + rgb[2];
    }

    // Start of the uncolored text before the given mark on the line from lIndex to lineEnd
    private static int lineStart(int lIndex, int lineEnd, int[] markStart, int[] markEnd, int markIndex) {
        // Example: for a line from 10 to 30 whose previous mark runs 12 to 15, the plain run
        // before this mark starts at 16.
        if (markIndex - 1 >= 0
                && ((markStart[(markIndex - 1)] >= lIndex && markStart[(markIndex - 1)] <= lineEnd) || (markEnd[(markIndex - 1)] >= lIndex && markEnd[(markIndex - 1)] < lineEnd))) {
            lIndex = markEnd[(markIndex - 1)] + 1;
        }
        return lIndex;
    }

    /**
     * Starts a fade from startColor toward each mark's loaded color and toward targetColor over
     * fadeFrames paints, holding until totalFrame - fadeFrames and returning by totalFrame;
     * totalFrame -1 holds without end. Call it after loading so toColors is filled.
     */
    public final void setAnimation(int startColor, int totalFrame, int fadeFrames) {
        fromColor = splitRgb(startColor);
        this.animTotal = totalFrame;
        this.animFade = fadeFrames;
        this.animTime = 0;
        this.animating = true;
    }

    public final void setAnimColorEnabled(boolean enabled) {
        // When off, plain text keeps whatever color the Graphics already has.
        this.animColorEnabled = enabled;
    }

}
