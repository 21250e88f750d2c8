/*
 * Draws text with a bitmap font sheet of 13 by 6 glyph cells and holds the strings of one
 * language, read from a resource file. The constructor turns a language index into a code, loads
 * the font image, reads that language's section through loadTrad, and then stores each string's
 * pixel width in iTradSize. The print overloads that take a string index use those widths for
 * alignment and end in the String version of print, which maps each character to a cell and draws
 * it through a clip. printValue measures its digits itself, since numbers have no stored width.
 * sLanguage is static, so the most recently built instance sets it for every instance.
 */
package game;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MultiOutPut {

    /**
     * aImage picks the number in the font file name, and aDeltaSizeX is the extra gap added after
     * each glyph. Language indexes 0 to 5 map to fixed codes; any other index falls back to "en".
     */
    public MultiOutPut(int aScreenWidth, int aScreenHeight, int aImage, int aDeltaSizeX, int aLanguage) {
        iNofTrads = 0;
        imFont = null;
        SCREENWIDTH = aScreenWidth;
        SCREENHEIGHT = aScreenHeight;
        iDrawCharDeltaSizeX = aDeltaSizeX;
        sTrad = new String[MAXNOFTRADS];
        iTradSize = new int[MAXNOFTRADS];
        if (aLanguage == 0) {
            sLanguage = "fr";
        } else if (aLanguage == 1) {
            sLanguage = "de";
        } else if (aLanguage == 2) {
            sLanguage = "en";
        } else if (aLanguage == 3) {
            sLanguage = "es";
        } else if (aLanguage == 4) {
            sLanguage = "it";
        } else if (aLanguage == 5) {
            sLanguage = "pt";
        } else {
            sLanguage = "en";
        }
        try {
            imFont = Image.createImage("/gfx/RegularFont" + aImage + ".png");

        } catch (IOException _ex) {
            System.out.println("Didnt find the font file RegularFont" + aImage + ".png)");
        }
        // Cell size comes from integer division of the sheet by 13 columns and 6 rows.
        // iDrawCharDeltaSizeY is never assigned, so it stays 0 and iCharSpacingY equals
        // iCharSizeY. A space is a little over half a glyph step: a step of 11 gives 6.
        iCharSizeX = imFont.getWidth() / 13;
        iCharSizeY = imFont.getHeight() / 6;
        iCharSpacingX = iCharSizeX + iDrawCharDeltaSizeX;
        iCharSpacingY = iCharSizeY + iDrawCharDeltaSizeY;
        iSpaceSize = iCharSpacingX / 2 + 1;
        loadTrad();
        boolean lastIsChar = false;
        // Precomputes each string's pixel width for alignment. lastIsChar ends up true only if
        // the last character is not a space, and only then is the trailing gap removed. "ab" with
        // size 10 and delta 1 gives 11 + 11 - 1 = 21.
        for (int i = 0; i < iNofTrads; i++) {
            iTradSize[i] = 0;
            for (int i2 = 0; i2 < sTrad[i].length(); i2++) {
                lastIsChar = false;
                if (sTrad[i].charAt(i2) == ' ') {
                    iTradSize[i] += iSpaceSize;
                } else {
                    lastIsChar = true;
                    iTradSize[i] += iCharSpacingX;
                }
            }

            if (lastIsChar) {
                iTradSize[i] -= iDrawCharDeltaSizeX;
            }
        }

        System.gc();
    }

    /**
     * Reports whether the resource can be opened as a stream, closing the stream straight away
     * when it can.
     */
    boolean bFileExists(String sName) {
        boolean exists = false;
        InputStream inputstream = getClass().getResourceAsStream(sName);
        if (inputstream == null) {
            exists = false;
        } else {
            exists = true;
            try {
                inputstream.close();
            } catch (IOException _ex) {
            }
            inputstream = null;
        }
        return exists;
    }

    /**
     * Forwards unchanged to the String version of print.
     */
    void cheatPrint(Graphics g, int x, int y, String s) {
        print(g, x, y, s);
    }

    /**
     * Scans byte by byte for '[' (91), compares the following bytes to the language code, then
     * skips to ']' (93). Strings are read until the next '[' or the end of the file. Lines must
     * end in CR LF. Bytes are cast straight to char, so only single-byte characters come out as
     * written. At most MAXNOFTRADS lines fit in sTrad.
     */
    boolean loadTrad() {
        int codeLength = sLanguage.length();
        byte oneByte[] = new byte[1];
        byte code[] = sLanguage.getBytes();
        iNofTrads = 0;
        InputStream inputstream = getClass().getResourceAsStream("/level/trad.txt");
        boolean found = false;
        String s = "";
        try {
            while (!found) {
                inputstream.read(oneByte);
                if (oneByte[0] == 91) {
                    found = true;
                    // A mismatch sets j to codeLength to leave the loop. For code "en", the header
                    // "[en]" matches, while "[es]" fails on its second byte.
                    for (int j = 0; j < codeLength; j++) {
                        inputstream.read(oneByte);
                        if (oneByte[0] != code[j]) {
                            j = codeLength;
                            found = false;
                        }
                    }

                    // The scan to ']' runs whether or not the code matched, so each rejected
                    // header is skipped whole before the search for '[' resumes.
                    while (oneByte[0] != 93) {
                        inputstream.read(oneByte);
                    }
                }
            }
            // These two reads consume the CR and LF that end the header line.
            inputstream.read(oneByte);
            inputstream.read(oneByte);
            while (oneByte[0] != 91) {
                // End of file is treated like a '[', so the last section of the file also ends
                // cleanly.
                if (inputstream.read(oneByte) < 0) {
                    oneByte[0] = 91;
                }
                // CR closes the current string. The two extra reads consume LF and the next line's
                // first byte, which the append below adds to the new string.
                if (oneByte[0] == 13) {
                    inputstream.read(oneByte);
                    inputstream.read(oneByte);
                    sTrad[iNofTrads] = s;
                    s = "";
                    iNofTrads++;
                }
                // Only text that ends in a CR is stored. Bytes after the last CR, up to the next
                // '[' or the end of the file, are dropped.
                if (oneByte[0] != 91) {
                    s = s + (char) oneByte[0];
                }
            }

        } catch (IOException _ex) {
            System.out.println("ERROR: chargement trad.txt");
            return false;
        } finally {
            try {
                inputstream.close();
            } catch (IOException _ex) {
            }
        }
        return true;
    }

    /**
     * Horizontal alignment uses the string's precomputed width, and vertical alignment uses one
     * glyph height. On a 128 pixel screen, a string 21 pixels wide that is centred gets deltaX
     * (128 - 21) >> 1 = 53.
     */
    public void print(Graphics g, int x, int y, int iWhatString, int align) {
        int deltaX = 0;
        int deltaY = 0;
        if ((align & Graphics.RIGHT) != 0) {
            deltaX = SCREENWIDTH - iTradSize[iWhatString];
        }
        if ((align & Graphics.BOTTOM) != 0) {
            deltaY = SCREENHEIGHT - iCharSizeY;
        }
        // flag 2 centres horizontally, flag 1 centres vertically
        if ((align & 2) != 0) {
            deltaX = (SCREENWIDTH - iTradSize[iWhatString]) >> 1;
        }
        if ((align & 1) != 0) {
            deltaY = (SCREENHEIGHT - iCharSizeY) >> 1;
        }

        print(g, x + deltaX, y + deltaY, iWhatString);
    }

    public void print(Graphics g, int x, int y, int iWhatString) {
        print(g, x, y, sTrad[iWhatString]);
    }

    void print(Graphics g, int x, int y, String sWhat) {
        boolean space = false;
        boolean lower = false;
        int length = sWhat.length();
        for (int i = 0; i < length; i++) {
            // Maps the character to a cell index. Lowercase letters give 0 to 25, uppercase
            // letters 26 to 51 (66 minus 39 makes 'B' cell 27), digits 52 to 61, and the listed
            // punctuation 62 to 77. Any other character keeps its code value as the index.
            int charToPrintIndex = sWhat.charAt(i);
            if (charToPrintIndex == 32) {
                space = true;
            } else {
                space = false;
            }
            lower = false;
            if (charToPrintIndex >= 97 && charToPrintIndex <= 122) {
                // The letters f, g, p, q and y are drawn 2 pixels lower, and y is restored after
                // the glyph.
                if (charToPrintIndex == 102 || charToPrintIndex == 103 || charToPrintIndex == 112 || charToPrintIndex == 113 || charToPrintIndex == 121) {

                    lower = true;
                }
                charToPrintIndex -= 97;
            } else if (charToPrintIndex == 35) {
                charToPrintIndex = 62;
            } else if (charToPrintIndex == 42) {
                charToPrintIndex = 63;
            } else if (charToPrintIndex == 63) {
                charToPrintIndex = 64;
            } else if (charToPrintIndex == 33) {
                charToPrintIndex = 65;
            } else if (charToPrintIndex == 46) {
                charToPrintIndex = 66;
            } else if (charToPrintIndex == 44) {
                charToPrintIndex = 67;
            } else if (charToPrintIndex == 58) {
                charToPrintIndex = 68;
            } else if (charToPrintIndex == 47) {
                charToPrintIndex = 69;
            } else if (charToPrintIndex == 45) {
                charToPrintIndex = 70;
            } else if (charToPrintIndex == 43) {
                charToPrintIndex = 71;
            } else if (charToPrintIndex == 40) {
                charToPrintIndex = 72;
            } else if (charToPrintIndex == 41) {
                charToPrintIndex = 73;
            } else if (charToPrintIndex == 61) {
                charToPrintIndex = 76;
            } else if (charToPrintIndex == 34) {
                charToPrintIndex = 77;
            } else if (charToPrintIndex >= 65 && charToPrintIndex <= 90) {
                charToPrintIndex -= 39;
            } else if (charToPrintIndex >= 48 && charToPrintIndex <= 57) {
                charToPrintIndex += 4;
            }

            if (lower) {
                y += 2;
            }
            // Cell 27 lies at column 27 % 13 = 1 and row 27 / 13 = 2 of the sheet.
            int iImageGetClipX = charToPrintIndex % 13 * iCharSizeX;
            int iImageGetClipY = charToPrintIndex / 13 * iCharSizeY;
            if (!space) {
                // The clip stays set to the last glyph's cell when the method returns.
                g.setClip(x, y, iCharSizeX, iCharSizeY);
                g.drawImage(imFont, x - iImageGetClipX, y - iImageGetClipY, 0);
                x += iCharSpacingX;
            } else {
                x += iSpaceSize;
            }
            if (lower) {
                y -= 2;
            }
        }

    }

    public void printValue(Graphics g, int x, int y, int iNumericValue, int align) {
        int deltaX = 0;
        int deltaY = 0;
        int rest = iNumericValue;
        int width = iCharSizeX;
        // The width is one glyph plus one step for each further digit, so 123 measures iCharSizeX
        // + 2 * iCharSpacingX. Any value below 10, negative ones included, measures as one glyph.
        while (rest > 9) {
            rest /= 10;
            width += iCharSpacingX;
        }
        if ((align & Graphics.RIGHT) != 0) {
            deltaX = SCREENWIDTH - width;
        }
        if ((align & Graphics.BOTTOM) != 0) {
            deltaY = SCREENHEIGHT - iCharSizeY;
        }
        // flag 2 centres horizontally, flag 1 centres vertically
        if ((align & 2) != 0) {
            deltaX = (SCREENWIDTH - width) >> 1;
        }
        if ((align & 1) != 0) {
            deltaY = (SCREENHEIGHT - iCharSizeY) >> 1;
        }

        // Goes through cheatPrint, which draws exactly as the String version of print.
        cheatPrint(g, x + deltaX, y + deltaY, "" + iNumericValue);

    }

    public void printValue(Graphics g, int x, int y, int iNumericValue) {
        print(g, x, y, "" + iNumericValue);
    }

    int SCREENWIDTH;
    int SCREENHEIGHT;
    public String sTrad[];
    int iTradSize[];
    int iNofTrads;
    int iCharSizeX;
    int iCharSizeY;
    int iCharSpacingX;
    int iCharSpacingY;
    int iSpaceSize;
    int iDrawCharDeltaSizeX;
    int iDrawCharDeltaSizeY;
    Image imFont;
    static final String sGfx = "/gfx/";
    /**
     * Static, so it is shared by all instances and overwritten by each constructor.
     */
    static String sLanguage;
    String sName;

    /**
     * Capacity of sTrad and iTradSize; a language section holds at most this many strings.
     */
    static final int MAXNOFTRADS = 52;
}
