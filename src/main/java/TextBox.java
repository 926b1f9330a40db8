/*
 * Loads text lines from a resource archive in either a single-byte format or a UTF-16 format,
 * fills in padded fields and image placements, and draws the result as a scrollable box. The
 * constructor reads only the header and the line count. parse() then expands the lines into one
 * newline-separated buffer plus a table of image positions, taking field values in turn from the
 * newline-separated string given to setText. paint() reads that buffer from its start, and
 * scrollUp/scrollDown, driven by pollCommand or handleKey, move topLine. Until parse() has run,
 * paint, pollCommand and handleKey do nothing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextBox {
    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * Style bits tested by setStyle and paint: 4 draws a border, 8 shows one line fewer, 16
     * centres text and images on the screen width.
     */
    public int flags;
    /**
     * Set only at the end of parse(); until then paint, pollCommand and handleKey return at once.
     */
    public boolean ready;
    /**
     * Newline-separated field values; each field met during parse consumes the next value, tracked
     * by dataOffset.
     */
    public String text;
    public int resourceId;
    public int lineCount;
    /**
     * Rows that fit in the box, derived from height and lineHeight in setBounds and optionally
     * reduced by setStyle.
     */
    public int visibleLines;
    /**
     * Index of the first line shown; kept by scrollDown so that topLine + visibleLines never
     * passes lineCount.
     */
    public int topLine;
    /**
     * Values handed back by pollCommand for the fire and back keys.
     */
    public int fireCode;
    public int backCode;
    public int textColor;
    /**
     * A value of -1 skips the background fill in paint.
     */
    public int backgroundColor;
    /**
     * -1 means no icon; otherwise an index into GameCanvas.images, tiled when iconMode is 0 and
     * centred otherwise.
     */
    public int iconIndex;
    public int iconMode;
    /**
     * Expanded byte-format lines, each ended by 10, with one spare element at the end; built by
     * parse pass 1.
     */
    public byte[] byteLines;
    public char[] charLines;
    /**
     * Three ints per image token in order: image index, x, y.
     */
    public int[] imageTriples;
    public boolean unicode;
    /**
     * Cursor into byteLines or charLines, moved past each line and its newline by
     * readByteLine/readCharLine.
     */
    public int readPos;
    public int charWidth;
    public int lineHeight;
    /**
     * Offset into text of the next field value, advanced past each value and its newline.
     */
    public int dataOffset;

    /**
     * Reads only the first two bytes and the line count here; the text buffers stay empty until
     * parse(). Lines use GameCanvas's character size unless the UTF-16 mark switches them to 12 by
     * 12.
     */
    public TextBox(GameCanvas canvas, int arcId) {
        resourceId = arcId;
        ResourceArchive arc = new ResourceArchive(arcId, 1);
        unicode = false;
        charWidth = GameCanvas.charWidth;
        lineHeight = GameCanvas.lineHeight;
        arc.rewind();
        // The two bytes are combined big-endian, so the bytes FF FE give 0xFFFE.
        char bom = (char)((arc.readByte() & 0xFF) << 8);
        bom += (char)(arc.readByte() & 0xFF);
        lineCount = 0;
        char[] line;
        // a UTF-16 byte order mark selects the unicode text format
        if (bom == 0xFFFE) {
            unicode = true;
            charWidth = 12;
            lineHeight = 12;
            int scan = 0;
            line = arc.readUtf16Line();
            scan = arc.position;
            // A blank line counts too; only the end of the data ends the count.
            while (line.length != 0 || scan < arc.getLength()) {
                lineCount++;
                if (scan >= arc.getLength()) {
                    break;
                }
                line = arc.readUtf16Line();
                scan = arc.position;
            }
        } else {
            arc.rewind();
            // In the byte format the first header byte is the line count; parse later skips four
            // header bytes in total.
            lineCount = arc.readByte();
        }
        topLine = 0;
        textColor = 0;
        backgroundColor = 0xFFFFFF;
        iconIndex = -1;
        iconMode = 0;
        ready = false;
        arc.reset();
        arc = null;
    }

    public void rewind() {
        readPos = 0;
    }

    /**
     * Pass 0 only counts image tokens and stored characters, pass 1 allocates exact-size buffers
     * and fills them. Both passes reset dataOffset, so they take identical field values. If any
     * line has a field, setText must be called first, because field values are read from text.
     */
    public void parse() {
        int tokenCount = 0;
        int written = 0;
        ResourceArchive arc = new ResourceArchive(resourceId, 1);
        // first pass measures, second pass fills the buffers
        for (int pass = 0; pass < 2; pass++) {
            arc.rewind();
            dataOffset = 0;
            if (unicode) {
                arc.readBytes(2);
            } else {
                arc.readBytes(4);
            }
            // Sizes come from pass 0: written already includes one newline per stored line, and
            // the extra element leaves a zero after the last one.
            if (pass == 1) {
                if (!unicode) {
                    byteLines = new byte[written + 1];
                } else {
                    charLines = new char[written + 1];
                }
                imageTriples = new int[tokenCount * 3];
                tokenCount = 0;
                written = 0;
            }
            for (int i = 0; i < lineCount; i++) {
                byte[] lineBytes = null;
                char[] lineChars = null;
                if (!unicode) {
                    lineBytes = arc.readLine();
                } else {
                    lineChars = arc.readUtf16Line();
                }
                boolean hasMacro = false;
                boolean hasImage = false;
                String accum = "";
                int segStart = 0;
                int j;
                if (!unicode) {
                    // 0xFF starts an escape: 'I' places an image, anything else is a padded text field
                    for (j = 0; j < lineBytes.length; j++) {
                        // 0xFF reads as -1 in a signed byte.
                        if (lineBytes[j] == -1) {
                            if (lineBytes[++j] == 73) {
                                if (pass == 1) {
                                    // Three bytes form 24 bits: bits 14 to 23 give x and bits 4 to
                                    // 13 give y. For bytes 01 90 50, packed is 0x019050, so x is 6
                                    // and y is 0x1905 & 0x3FF = 261.
                                    int packed = (lineBytes[j + 2] & 0xFF) << 16;
                                    packed |= (lineBytes[j + 3] & 0xFF) << 8;
                                    packed |= lineBytes[j + 4] & 0xFF;
                                    int imgIdx = lineBytes[j + 1];
                                    int imgX = packed >> 14 & 0x3FF;
                                    int imgY = packed >> 4 & 0x3FF;
                                    imageTriples[tokenCount * 3] = imgIdx;
                                    imageTriples[tokenCount * 3 + 1] = imgX;
                                    imageTriples[tokenCount * 3 + 2] = imgY;
                                }
                                tokenCount++;
                                // Skips the index byte and the three position bytes; the loop's
                                // j++ then moves past the last of them.
                                j += 4;
                                hasImage = true;
                            } else {
                                hasMacro = true;
                                // Adds the literal text from the previous field up to, but not
                                // including, the 0xFF byte.
                                accum = accum + new String(lineBytes, segStart, j - 1 - segStart);
                                byte[] padByte = new byte[1];
                                // Field layout after 0xFF: pad character, width in characters,
                                // then an alignment letter R, L or C in either case.
                                byte padChar = lineBytes[j];
                                byte fieldW = lineBytes[j + 1];
                                byte[] fetched = sliceBytes(text.getBytes(), dataOffset);
                                dataOffset += fetched.length + 1;
                                // A '0' pad always right-aligns, overwriting the alignment byte,
                                // so the value 42 in width 5 becomes 00042.
                                if (padChar == '0') {
                                    lineBytes[j + 2] = 82;
                                }
                                int m;
                                switch (lineBytes[j + 2]) {
                                    case 82:
                                    case 114:
                                        // Right alignment pads on the left; a value longer than
                                        // the field keeps only its last fieldW characters, because
                                        // the first loop does not run.
                                        for (m = 0; m < fieldW - fetched.length; m++) {
                                            padByte[0] = padChar;
                                            accum = accum + new String(padByte);
                                        }
                                        for (; m < fieldW; m++) {
                                            padByte[0] = fetched[m - fieldW + fetched.length];
                                            accum = accum + new String(padByte);
                                        }
                                        break;
                                    case 76:
                                    case 108:
                                        // Left alignment copies the whole value, then pads to
                                        // fieldW; a longer value is not cut.
                                        for (m = 0; m < fetched.length; m++) {
                                            padByte[0] = fetched[m];
                                            accum = accum + new String(padByte);
                                        }
                                        for (; m < fieldW; m++) {
                                            padByte[0] = padChar;
                                            accum = accum + new String(padByte);
                                        }
                                        break;
                                    case 67:
                                    case 99:
                                        // Subtraction binds before the shift, so width 7 and value
                                        // abc give padL 2 and the result is two pad characters,
                                        // abc, then two more.
                                        int padL = fieldW - fetched.length >> 1;
                                        for (m = 0; m < padL; m++) {
                                            padByte[0] = padChar;
                                            accum = accum + new String(padByte);
                                        }
                                        for (; m < padL + fetched.length; m++) {
                                            padByte[0] = fetched[m - padL];
                                            accum = accum + new String(padByte);
                                        }
                                        for (; m < fieldW; m++) {
                                            padByte[0] = padChar;
                                            accum = accum + new String(padByte);
                                        }
                                        break;
                                }
                                // Leaves j on the byte after the alignment letter, where the next
                                // literal segment starts; the loop's j++ then steps past it
                                // without testing it for 0xFF.
                                j += 3;
                                segStart = j;
                            }
                        }
                    }
                } else {
                    // "@@" starts an escape: 'I' places an image, anything else is a padded text field
                    for (j = 0; j < lineChars.length; j++) {
                        // Here an escape is two @ characters followed by a type character.
                        if (lineChars[j] == '@' && lineChars[j + 1] == '@') {
                            j += 2;
                            if (lineChars[j] == 'I') {
                                if (pass == 1) {
                                    // The three numbers come from fixed columns of the whole line,
                                    // 3 to 5, 6 to 9 and 10 to 13, not from offsets relative to j,
                                    // so they match only for a token at the start of the line.
                                    String spec = new String(lineChars);
                                    int iIdx = Integer.parseInt(spec.substring(3, 6));
                                    int iX = Integer.parseInt(spec.substring(6, 10));
                                    int iY = Integer.parseInt(spec.substring(10, 14));
                                    imageTriples[tokenCount * 3] = iIdx;
                                    imageTriples[tokenCount * 3 + 1] = iX;
                                    imageTriples[tokenCount * 3 + 2] = iY;
                                }
                                tokenCount++;
                                j += 4;
                                hasImage = true;
                            } else {
                                hasMacro = true;
                                // Keeps the literal text between the previous field and this "@@".
                                accum = accum + new String(lineChars, segStart, j - 2 - segStart);
                                char[] padChar2 = new char[1];
                                char padCh = lineChars[j];
                                // Unlike the byte format, the width is two decimal digits,
                                // followed by the alignment letter at j + 3.
                                int fieldW2 = Integer.parseInt(new String(lineChars, j + 1, 2));
                                // Each byte of the value becomes one char directly, so the values
                                // are treated as single-byte text.
                                char[] fetched2 = sliceChars(text.getBytes(), dataOffset);
                                dataOffset += fetched2.length + 1;
                                if (padCh == '0') {
                                    lineChars[j + 3] = 'R';
                                }
                                int n;
                                switch (lineChars[j + 3]) {
                                    case 'R':
                                    case 'r':
                                        for (n = 0; n < fieldW2 - fetched2.length; n++) {
                                            padChar2[0] = padCh;
                                            accum = accum + new String(padChar2);
                                        }
                                        for (; n < fieldW2; n++) {
                                            padChar2[0] = fetched2[n - fieldW2 + fetched2.length];
                                            accum = accum + new String(padChar2);
                                        }
                                        break;
                                    case 'L':
                                    case 'l':
                                        for (n = 0; n < fetched2.length; n++) {
                                            padChar2[0] = fetched2[n];
                                            accum = accum + new String(padChar2);
                                        }
                                        for (; n < fieldW2; n++) {
                                            padChar2[0] = padCh;
                                            accum = accum + new String(padChar2);
                                        }
                                        break;
                                    case 'C':
                                    case 'c':
                                        int padL2 = fieldW2 - fetched2.length >> 1;
                                        for (n = 0; n < padL2; n++) {
                                            padChar2[0] = padCh;
                                            accum = accum + new String(padChar2);
                                        }
                                        for (; n < padL2 + fetched2.length; n++) {
                                            padChar2[0] = fetched2[n - padL2];
                                            accum = accum + new String(padChar2);
                                        }
                                        for (; n < fieldW2; n++) {
                                            padChar2[0] = padCh;
                                            accum = accum + new String(padChar2);
                                        }
                                        break;
                                }
                                j += 3;
                                // Later literal text starts after the alignment letter.
                                segStart = j + 1;
                            }
                        }
                    }
                }
                // Lines without fields are copied unchanged; after the last field the rest of the
                // line is kept.
                if (!hasMacro) {
                    if (!unicode) {
                        accum = new String(lineBytes);
                    } else {
                        accum = new String(lineChars);
                    }
                } else if (!unicode) {
                    accum = accum + new String(lineBytes, segStart, lineBytes.length - segStart);
                } else {
                    accum = accum + new String(lineChars, segStart, lineChars.length - segStart);
                }
                // A line holding an image token is not stored in the text buffer and adds nothing
                // to written.
                if (!hasImage) {
                    if (pass == 1) {
                        int k;
                        if (!unicode) {
                            byte[] contentBytes = accum.getBytes();
                            for (k = 0; k < accum.length(); k++) {
                                byteLines[k + written] = contentBytes[k];
                            }
                            byteLines[written + accum.length()] = 10;
                        } else {
                            char[] contentChars = accum.toCharArray();
                            for (k = 0; k < accum.length(); k++) {
                                charLines[k + written] = contentChars[k];
                            }
                            charLines[written + accum.length()] = 10;
                        }
                    }
                    // The +1 accounts for the newline that ends each stored line in both passes.
                    written += accum.length() + 1;
                }
            }
        }
        arc.reset();
        arc = null;
        // Leaves readPos at 0 so that the first line read starts at the buffer's beginning.
        rewind();
        ready = true;
    }

    /**
     * Drops the buffers and field text but leaves ready and lineCount unchanged; parse rebuilds
     * the buffers, after setText again if the lines have fields.
     */
    public void release() {
        byteLines = null;
        charLines = null;
        imageTriples = null;
        text = null;
    }

    public boolean isUnicode() {
        return unicode;
    }

    /**
     * visibleLines uses the current lineHeight, which the constructor sets to 12 for UTF-16 text,
     * so the result depends on the text format.
     */
    public void setBounds(int bx, int by, int bw, int bh) {
        x = bx;
        y = by;
        width = bw;
        height = bh;
        visibleLines = bh / lineHeight;
    }

    /**
     * Style bit 8 needs height, so setBounds must come first; a later setBounds resets
     * visibleLines and drops the reduction.
     */
    public void setStyle(int style) {
        flags = style;
        if ((flags & 8) == 8) {
            visibleLines = height / lineHeight - 1;
        }
    }

    public void setText(String str) {
        text = str;
        dataOffset = 0;
    }

    public void setCodes(int fire, int back) {
        fireCode = fire;
        backCode = back;
    }

    public void setTextColor(int col) {
        textColor = col;
    }

    public void setBackgroundColor(int col) {
        backgroundColor = col;
    }

    public void setIcon(int index, int mode) {
        iconIndex = index;
        iconMode = mode;
    }

    /**
     * The held repeat key scrolls (2 up, 8 down), while key 1 or 10 returns fireCode and key 3
     * returns backCode, each clearing keyCode so the press is consumed once. With no match, or
     * before parse, it returns -1.
     */
    public int pollCommand() {
        if (!ready) {
            return -1;
        }
        switch (GameCanvas.repeatKeyCode) {
            case 2: scrollUp(); break;
            case 8: scrollDown(); break;
        }
        switch (GameCanvas.keyCode) {
            case 1: case 10:
                GameCanvas.keyCode = 0;
                return fireCode;
            case 3:
                GameCanvas.keyCode = 0;
                return backCode;
        }
        return -1;
    }

    public void paint(Graphics g) {
        // Used to measure unicode lines for centering.
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (!ready) {
            return;
        }
        // The clip keeps text, images and tiles inside the box until it is reset to the full
        // screen further down.
        g.setClip(x, y, width, height);
        if (backgroundColor != -1) {
            g.setColor(backgroundColor);
            g.fillRect(x, y, width, height);
        }
        if (iconIndex >= 0) {
            if (iconMode == 0) {
                // Mode 0 tiles the icon from the box's top-left in steps of its own size; the clip
                // trims the last row and column.
                for (int ty = y; ty < y + height; ty += GameCanvas.images[iconIndex].getHeight()) {
                    for (int tx = x; tx < x + width; tx += GameCanvas.images[iconIndex].getWidth()) {
                        g.drawImage(GameCanvas.images[iconIndex], tx, ty, 20);
                    }
                }
            } else {
                g.drawImage(GameCanvas.images[iconIndex],
                    x + (width - GameCanvas.images[iconIndex].getWidth() >> 1),
                    y + (height - GameCanvas.images[iconIndex].getHeight() >> 1),
                    20);
            }
        }
        // Each paint reads every stored line from the buffer's start, so lines before topLine are
        // read but not drawn.
        rewind();
        int e;
        for (int i = 0; i < lineCount; i++) {
            byte[] lineBytes = null;
            char[] lineChars = null;
            if (!unicode) {
                lineBytes = readByteLine();
            } else {
                lineChars = readCharLine();
            }
            String renderText = "";
            if (!unicode) {
                renderText = new String(lineBytes);
            } else {
                renderText = new String(lineChars);
            }
            int drawX = x;
            if ((flags & 16) == 16) {
                if (!unicode) {
                    // The byte format assumes a fixed character width; UTF-16 lines are measured
                    // with the small system font. Both centre on the screen width, not the box
                    // width.
                    drawX = GameCanvas.screenWidth - renderText.length() * charWidth >> 1;
                } else {
                    e = GameCanvas.screenWidth - f.stringWidth(renderText);
                    drawX = e >> 1;
                }
            }
            g.setColor(textColor);
            // The range is inclusive, so up to visibleLines + 1 rows are drawn, and the clip cuts
            // any row below the box.
            if (i >= topLine && i <= topLine + visibleLines) {
                g.drawString(renderText, drawX, y + 2 + (i - topLine) * lineHeight, 20);
            }
        }
        for (int j = 0; j < imageTriples.length; j += 3) {
            int drawX = imageTriples[j + 1];
            if ((flags & 16) == 16) {
                // With centring on, x is taken relative to 128 around the screen middle: with a
                // screen width of 240 and x = 100, drawX becomes 120 - 28 = 92.
                drawX = (GameCanvas.screenWidth >> 1) + (drawX - 128);
            }
            g.drawImage(GameCanvas.images[imageTriples[j]],
                x + drawX,
                y + (imageTriples[j + 2] - topLine * lineHeight),
                20);
        }
        if ((flags & 4) == 4) {
            g.setColor(textColor);
            g.drawRect(x, y, width - 1, height - 1);
        }
        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
        // The scrollbar is drawn only when lines overflow the box. With height 100, 20 lines, 5
        // visible and topLine 10, the thumb starts 50 pixels down and is 99 * 5 / 20 = 24 pixels
        // tall.
        if (visibleLines < lineCount) {
            g.setColor(textColor);
            g.drawRect(x + width - 5, y, 4, height - 1);
            g.fillRect(x + width - 4,
                y + height * topLine / lineCount,
                3,
                (height - 1) * visibleLines / lineCount);
        }
    }

    /**
     * Reacts to the current keyCode, not the repeat key, and does not consume it, so pollCommand
     * can still see it.
     */
    public void handleKey() {
        if (!ready) {
            return;
        }
        switch (GameCanvas.keyCode) {
            case 2: scrollUp(); break;
            case 8: scrollDown(); break;
        }
    }

    public void handleKeyReleased() {
    }

    public void scrollUp() {
        if (topLine > 0) {
            topLine--;
        }
    }

    public void scrollDown() {
        // With 10 lines and 4 visible rows, topLine stops at 6.
        if (topLine + visibleLines < lineCount) {
            topLine++;
        }
    }

    /**
     * Copies from start up to the first newline (10) or the end of src; a start at or past the end
     * gives an empty array.
     */
    public byte[] sliceBytes(byte[] src, int start) {
        int count = 0;
        for (int i = 0; start + i < src.length && src[start + i] != 10; i++) {
            count++;
        }
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            out[i] = src[start + i];
        }
        return out;
    }

    public char[] sliceChars(byte[] src, int start) {
        int count = 0;
        for (int i = 0; start + i < src.length && src[start + i] != 10; i++) {
            count++;
        }
        char[] out = new char[count];
        for (int i = 0; i < count; i++) {
            out[i] = (char)src[start + i];
        }
        return out;
    }

    /**
     * Returns the line at readPos without its newline and moves readPos past that newline, so
     * successive calls return successive lines.
     */
    public byte[] readByteLine() {
        int ptr = readPos;
        int count = 0;
        while (ptr < byteLines.length && byteLines[ptr] != 10) {
            count++;
            ptr++;
        }
        byte[] out = new byte[count];
        for (int i = 0; i < count; i++) {
            out[i] = byteLines[readPos + i];
        }
        readPos += count + 1;
        return out;
    }

    public char[] readCharLine() {
        int ptr = readPos;
        int count = 0;
        while (ptr < charLines.length && charLines[ptr] != 10) {
            count++;
            ptr++;
        }
        char[] out = new char[count];
        for (int i = 0; i < count; i++) {
            out[i] = charLines[readPos + i];
        }
        readPos += count + 1;
        return out;
    }
}
