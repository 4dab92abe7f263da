import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Encoded text: 0 ends the text, 1 breaks the line, 2 is a space, 4 and up are glyphs.
public final class BitmapFont {

    Image image;
    byte[] advances;
    byte spaceWidth;
    byte digitBase;
    short[] xOffsets;
    byte yOffset;
    byte[] clipWidths;
    byte lineHeight;
    byte[] glyphData;
    short[] glyphOffsets;
    public char[] charToIndex = new char[255];
    private char[] indexToChar = new char[255];
    byte[] digitBuf = new byte[4];

    public BitmapFont(String name, String imageFile, String defFile) {
        try {
            image = Geometry.loadImage(34);
            ByteArrayInputStream headerStream = new ByteArrayInputStream(Geometry.loadResources(0));
            DataInputStream header = new DataInputStream(headerStream);
            xOffsets = new short[header.readByte()];
            yOffset = header.readByte();
            clipWidths = new byte[header.readByte()];
            lineHeight = header.readByte();
            byte extraLength;
            if ((extraLength = header.readByte()) == 0)
                advances = clipWidths;
            else
                advances = new byte[extraLength];
            spaceWidth = header.readByte();
            digitBase = header.readByte();
            header.skipBytes(1);
            for (int index = 0; index < xOffsets.length; index++) {
                xOffsets[index] = header.readShort();
            }
            header.readFully(clipWidths);
            if (extraLength != 0)
                header.readFully(advances);
            header.close();
            ByteArrayInputStream charBytes = new ByteArrayInputStream(Geometry.loadResources(1));
            DataInputStream charStream = new DataInputStream(charBytes);
            int code = 4;
            charToIndex[32] = '\u0002';
            indexToChar[2] = ' ';
            indexToChar[1] = '\n';
            int value;
            while ((value = charStream.read()) != -1) {
                charToIndex[value] = (char)code;
                indexToChar[code] = (char)value;
                code++;
            }
            charStream.close();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    public final void clearGlyphs() {
        glyphData = null;
        glyphOffsets = null;
    }

    public final void loadGlyphs(int id) {
        try {
            ByteArrayInputStream bytes = new ByteArrayInputStream(Geometry.loadData(id));
            DataInputStream in;
            (in = new DataInputStream(bytes)).skipBytes(4);
            short dataLength = in.readShort();
            short offsetCount = in.readShort();
            glyphData = new byte[dataLength];
            in.readFully(glyphData);
            glyphOffsets = new short[offsetCount];
            for (int index = 0; index < glyphOffsets.length; index++) {
                glyphOffsets[index] = in.readShort();
            }
            in.close();
            return;
        } catch (IOException ex) {
            return;
        }
    }

    public final int glyphSpan(int count, int glyph) {
        int c = 0;
        int i = 0;
        byte j = -1;
        while (i != count && j != 0) {
            if ((j = glyphData[glyphOffsets[glyph] + c]) == 1)
                i++;
            c++;
        }
        if (i == count)
            return c;
        else
            return 0;
    }

    public final byte glyphByte(int glyph, int offset) {
        return glyphData[glyphOffsets[glyph] + offset];
    }

    public final byte glyphValue(int glyph, int offset) {
        return (byte)(glyphData[glyphOffsets[glyph] + offset] - digitBase);
    }

    public final byte[] formatNumber(int value) {
        int len = 0;
        int rest = value;
        if (value >= 100) {
            digitBuf[0] = (byte)(rest / 100);
            rest -= digitBuf[0] * 100;
            digitBuf[0] += 48;
            digitBuf[0] -= 48 - digitBase;
            len++;
        }
        if (value >= 10) {
            digitBuf[len] = (byte)(rest / 10);
            rest -= digitBuf[len] * 10;
            digitBuf[len] += 48;
            digitBuf[len] -= 48 - digitBase;
            len++;
        }
        digitBuf[len] = (byte)rest;
        digitBuf[len] += 48;
        digitBuf[len] -= 48 - digitBase;
        len++;
        digitBuf[len] = 0;
        return digitBuf;
    }

    public final String decodeText(int glyph) {
        System.out.println("---");
        StringBuffer buffer = new StringBuffer();
        int pos = glyphOffsets[glyph];
        for (byte code = glyphData[pos]; code != 0; code = glyphData[pos]) {
            System.out.println(indexToChar[code] + " for " + code);
            buffer.append(indexToChar[code]);
            pos++;
        }
        return buffer.toString();
    }

    public final int measureText(byte[] text) {
        int width = 0;
        for (int i = 0; i < text.length; i++) {
            int value;
            if ((value = text[i]) >= 4) {
                value -= 4;
                width += advances[value];
                continue;
            }
            if (value != 2)
                break;
            width += spaceWidth;
        }
        return width;
    }

    public final void drawText(Graphics graphics, int x, int y, byte[] text) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int penX = x;
        for (int i = 0; penX < 176 && i < text.length; i++) {
            int value;
            if ((value = text[i]) >= 4) {
                value -= 4;
                graphics.setClip(penX, y, clipWidths[value], lineHeight);
                graphics.drawImage(image, penX - xOffsets[value], y - yOffset, Graphics.TOP | Graphics.LEFT);
                penX += advances[value];
                continue;
            }
            if (value != 2)
                break;
            penX += spaceWidth;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final void drawCentered(Graphics graphics, int x, int y, int glyph) {
        drawGlyphs(graphics, x - (glyphWidth(glyph, 0) >> 1), y, glyph);
    }

    public final void drawGlyphs(Graphics graphics, int x, int y, int glyph) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int penX = x;
        int i = 0;
        while (penX < 176) {
            int value;
            if ((value = glyphData[glyphOffsets[glyph] + i]) >= 4) {
                value -= 4;
                graphics.setClip(penX, y, clipWidths[value], lineHeight);
                graphics.drawImage(image, penX - xOffsets[value], y - yOffset, Graphics.TOP | Graphics.LEFT);
                penX += advances[value];
            } else {
                if (value != 2)
                    break;
                penX += spaceWidth;
            }
            i++;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public final int drawWrapped(Graphics graphics, int x, int y, int maxLines, int glyph, int start, boolean centered, int lineSpacing) {
        int value = -1;
        int pos = start;
        int penX = centered ? (x - (glyphWidth(glyph, start) >> 1)) : x;
        int penY = y;
        int lines = 0;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        while (lines < maxLines && value != 0) {
            if ((value = glyphData[glyphOffsets[glyph] + pos]) >= 4) {
                value -= 4;
                graphics.setClip(penX, penY, clipWidths[value], lineHeight);
                graphics.drawImage(image, penX - xOffsets[value], penY - yOffset, Graphics.TOP | Graphics.LEFT);
                penX += advances[value];
                value += 4;
            } else if (value == 2) {
                penX = penX + spaceWidth;
            } else if (value == 1) {
                lines++;
                penY += lineSpacing;
                penX = centered ? (x - (glyphWidth(glyph, pos + 1) >> 1)) : x;
                if (glyphData[glyphOffsets[glyph] + pos + 1] == 10) {
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    return pos + 1;
                }
            }
            pos++;
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (value != 0 && glyphData[glyphOffsets[glyph] + pos] != 0)
            return pos;
        else
            return 0;
    }

    public final int glyphWidth(int glyph, int offset) {
        int width = 0;
        int i = offset;        
        do {
            int value;
            if ((value = glyphData[glyphOffsets[glyph] + i]) >= 4) {
                value -= 4;
                width += advances[value];
            } else {
                if (value != 2)
                    break;
                width += spaceWidth;
            }
            i++;
        } while (true);
        return width;
    }

    public final int measureTextFrom(byte[] text, int start) {
        int width = 0;
        for (int i = start; i < text.length; i++) {
            int value;
            if ((value = text[i]) >= 4) {
                value -= 4;
                width += advances[value];
                continue;
            }
            if (value != 2)
                break;
            width += spaceWidth;
        }
        return width;
    }

}
