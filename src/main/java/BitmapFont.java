/**
 * Renders and measures text from one image sheet that holds every glyph side by side. The
 * constructor turns the per-glyph widths into starting columns. drawChars clips to one glyph at a
 * time and draws the whole sheet shifted so that glyph lands at the pen. measureRange sums the
 * same widths so drawAlignedChars can move the start for centred or right-aligned text. Characters
 * are found by a linear search of chars, whose order must match widths and the sheet, and wrap
 * uses widthOf to split a buffer into lines no wider than a limit.
 */
public final class BitmapFont {

    private byte[] charWidths;
    private short[] charOffsets;
    private byte height;
    private char[] chars;
    private short sheetId;
    private int letterSpacing;

    public BitmapFont(short sheetId, byte[] widths, byte height, char[] chars) {
        this.sheetId = sheetId;
        this.charWidths = widths;
        this.height = height;
        this.chars = chars;
        // Each glyph's column on the sheet is the sum of the widths before it: widths {3, 5, 4}
        // give offsets {0, 3, 8}.
        charOffsets = new short[widths.length];
        for (int i = 1; i < widths.length; i++) {
            charOffsets[i] += (short) (charOffsets[i - 1] + widths[i - 1]);
        }
    }

    public final void draw(ImageBank bank, int x, int y, String text) {
        drawChars(bank, x, y, text.toCharArray(), 0, text.length());
    }

    public final void drawChars(ImageBank bank, int x, int y, char[] charBuffer, int offset, int length) {
        int offsetX = 0;
        for (int i = offset; i < length; i++) {
            int index;
            if ((index = indexOf(charBuffer[i])) != -1) {
                // The clip exposes only this glyph's width and the font height, and drawing the
                // sheet at x minus the glyph's column puts that column under the clip. Characters
                // missing from chars draw nothing and take no space.
                bank.setClip(x + offsetX, y, charWidths[index], height);
                bank.drawImage(sheetId, x + offsetX - charOffsets[index], y);
                offsetX += charWidths[index] - letterSpacing;
            }
        }
        // Afterwards the clip always covers 0,0 to 176 by 208, whatever it was before the call.
        bank.setClip(0, 0, 0xb0, 0xd0);
    }

    public final void drawAligned(ImageBank bank, int x, int y, String text, byte align) {
        drawAlignedChars(bank, x, y, text.toCharArray(), 0, text.length(), align);
    }

    public final void drawAlignedChars(ImageBank bank, int x, int y, char[] charBuffer, int offset, int length, byte align) {
        int x2 = x;
        // Align 1 starts half the measured width to the left, so the text centres on x; 2 starts a
        // full width to the left, so the text ends at x; any other value leaves x as the left
        // edge.
        switch (align) {
            case 1: {
                x2 -= measureRange(charBuffer, offset, length) / 2;
                break;
            }
            case 2: {
                x2 -= measureRange(charBuffer, offset, length);
                break;
            }
        }
        drawChars(bank, x2, y, charBuffer, offset, length);
    }

    private int indexOf(char c) {
        for (int i = 0; i < this.chars.length; i++) {
            if (this.chars[i] == c) {
                return i;
            }
        }
        return -1;
    }

    public final int widthOf(char c) {
        int index;
        if ((index = indexOf(c)) != -1) {
            return charWidths[index];
        }
        return -1;
    }

    public final int measure(char[] charBuffer) {
        return measureRange(charBuffer, 0, charBuffer.length);
    }

    public final int measureRange(char[] charBuffer, int offset, int length) {
        int width = 0;
        for (int i = offset; i < length; i++) {
            int width2;
            // Characters not in the font add nothing.
            if ((width2 = widthOf(charBuffer[i])) != -1) {
                width += width2;
            }
        }
        // Spacing is subtracted for charBuffer.length - 1 gaps: a 5-character buffer with
        // letterSpacing 1 loses 4.
        if (charBuffer.length > 0) {
            width -= (charBuffer.length - 1) * letterSpacing;
        }
        return width;
    }

    public final int measure(String text) {
        return measure(text.toCharArray());
    }

    public final int getHeight() {
        return this.height;
    }

    /**
     * Replaces each newline in place with a space, which stays at the end of its line. Once the
     * running width passes maxWidth, a line breaks after its last space, or right before the
     * overflowing character when it has no space past its start. With every character 3 wide, no
     * spacing and maxWidth 10, "ab cd" gives "ab " and "cd".
     */
    public final String[] wrap(char[] buffer, int maxWidth) {
        // Holds each line's exclusive end; the strings are cut one after another from index 0
        // using these ends.
        int[] lineEnds = new int[buffer.length];
        int lineCount = 0;
        int lineStart = 0;
        while (lineStart < buffer.length) {
            int width = 0;
            int lastSpace = 0;
            int i;
            for (i = lineStart; i < buffer.length; i++) {
                if (buffer[i] == '\n') {
                    buffer[i] = ' ';
                    lineEnds[lineCount++] = i + 1;
                    lineStart = i + 1;
                    break;
                }
                if ((width += widthOf(buffer[i]) - this.letterSpacing) <= maxWidth) {
                    if (buffer[i] == ' ') {
                        lastSpace = i;
                    }
                } else if (lastSpace > lineStart) {
                    lineEnds[lineCount++] = lastSpace + 1;
                    lineStart = lastSpace + 1;
                    break;
                } else {
                    lineEnds[lineCount++] = i;
                    lineStart = i;
                    break;
                }
            }
            // Reaching the end without a break means the rest fits, and the tail is added below.
            if (i == buffer.length) {
                break;
            }
        }
        // After a break on a final newline, lineStart equals the length, so no empty last line is
        // added.
        if (lineStart != buffer.length) {
            lineEnds[lineCount++] = buffer.length;
        }
        String[] result = new String[lineCount];
        int begin = 0;
        for (int k = 0; k < result.length; k++) {
            int end = lineEnds[k];
            result[k] = new String(buffer, begin, end - begin);
            begin = end;
        }
        return result;
    }

}
