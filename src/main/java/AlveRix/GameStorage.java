/*
 * Saves and loads game settings, championship progress and high scores in three MIDP record
 * stores, and also draws block-letter text, fills trig tables and loads image resources into a
 * RaceCanvas. Each sync method opens its store and then does one of two things: it reads record 1
 * into the canvas or GameData, or it packs those values into a byte buffer and writes that buffer
 * as record 1. A mode of 1 always forces the write. Integers cross the buffers through packInts
 * and unpackInts as four little-endian bytes. The store handles and buffers are fields shared
 * across calls, and the storage and image methods swallow every exception without notice.
 */
package AlveRix;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Handles RecordStore persistence, image loading and drawing helpers for {@link RaceCanvas}.
 */
public class GameStorage {
    
    // Storage byte arrays
    public byte[] ptableBytes = new byte[500];
    /**
     * Holds the 2500-byte high score record. A load replaces this array with the one returned by
     * the store.
     */
    public byte[] hstableBytes = new byte[2500];
    
    // Record stores; ptable is also used for the "hstable" store
    public RecordStore ptable = null;
    /**
     * Opened and closed within each syncSettings call, so it is only valid during that call.
     */
    public RecordStore langtable = null;
    
    /**
     * Synchronizes the language and sound settings with the "lang" RecordStore.
     * Loads them when a record exists and mode != 1, otherwise saves them.
     */
    public final void syncSettings(RaceCanvas r, int mode) {
        byte[] data = new byte[4];
        try {
            // Passing true creates the "lang" store on first use, so the record count below is
            // zero on a fresh install.
            this.langtable = RecordStore.openRecordStore("lang", true);
            // The record is 4 bytes: langIndex at 0 and soundOn at 1. The remaining two bytes
            // are written as zero.
            if (this.langtable.getNumRecords() != 0 && mode != 1) {
                // Record ID 1 is the ID a fresh store gives its first added record, and this class
                // only ever adds one record per store.
                byte[] record = this.langtable.getRecord(1);
                r.langIndex = record[0];
                r.soundOn = record[1];
            } else {
                data[0] = r.langIndex;
                // Only the low byte is kept, so soundOn values above 127 load back negative.
                data[1] = (byte)r.soundOn;
                // An empty store gets its first record, and later saves overwrite record 1, so the
                // store never grows past one record.
                if (this.langtable.getNumRecords() == 0) {
                    this.langtable.addRecord(data, 0, 4);
                } else {
                    this.langtable.setRecord(1, data, 0, 4);
                }
            }
            this.langtable.closeRecordStore();
        } catch (Exception ex) {
        }
    }
    
    /**
     * Checks whether the "ptable" RecordStore holds a saved record.
     */
    public final boolean hasSavedChampionship(RaceCanvas r) {
        try {
            // Because this opens with create set to true, checking for a save also creates an
            // empty "ptable" store when none exists.
            this.ptable = RecordStore.openRecordStore("ptable", true);
            if (this.ptable.getNumRecords() == 0) {
                this.ptable.closeRecordStore();
                return false;
            } else {
                this.ptable.closeRecordStore();
                return true;
            }
        } catch (Exception ex) {
            // Any failure to open or count the store is reported as having no saved championship.
            return false;
        }
    }
    
    /**
     * Synchronizes high score data with the high score RecordStore.
     * Loads it when a record exists and mode != 1, otherwise saves it
     * (filling in default names when the store is empty).
     */
    public final void syncHighScores(RaceCanvas r, int mode) {
        // The offset runs across the whole buffer: names first, then integers, in the same order
        // for load and save.
        int offset = 0;
        char[] chars = new char[12];
        try {
            this.ptable = RecordStore.openRecordStore("hstable", true);
            if (this.ptable.getNumRecords() != 0 && mode != 1) {
                // The record holds 72 time names of 12 bytes each at bytes 0 to 863, then 72 score
                // names at 864 to 1727, then 72 time values and 72 score values of 4 bytes each.
                this.hstableBytes = this.ptable.getRecord(1);

                int i;
                int j;
                for (i = 0; i < 72; ++i) {
                    for (j = 0; j < 12; ++offset) {
                        chars[j] = (char)this.hstableBytes[offset];
                        ++j;
                    }
                    GameData.timeNames[i] = String.valueOf(chars);
                }

                for (i = 0; i < 72; ++i) {
                    for (j = 0; j < 12; ++offset) {
                        chars[j] = (char)this.hstableBytes[offset];
                        ++j;
                    }
                    GameData.scoreNames[i] = String.valueOf(chars);
                }

                // Starting from offset 1728, the time values fill bytes 1728 to 2015 and the score
                // values fill 2016 to 2303.
                offset = this.unpackInts(this.hstableBytes, offset, 0, GameData.timeValues, 72);
                this.unpackInts(this.hstableBytes, offset, 0, GameData.scoreValues, 72);
                this.ptable.closeRecordStore();
            } else {
                int i;
                int j;
                // Default names are used only for an empty store. With mode 1 and an existing
                // record, the names already in GameData are saved as they are.
                if (this.ptable.getNumRecords() == 0) {
                    for (i = 0; i < 72; ++i) {
                        // The mask cycles through the first eight default names, so entry 13 gets
                        // default name 5. defaultRecordNames must hold at least eight entries.
                        GameData.timeNames[i] = GameData.defaultRecordNames[i & 7];
                        GameData.scoreNames[i] = GameData.defaultRecordNames[i & 7];
                    }
                }

                for (i = 0; i < 72; ++i) {
                    // Each name must have at least 12 characters, or indexing chars throws, the
                    // catch swallows it and nothing is written. Characters past the twelfth are
                    // dropped, and the (byte) cast keeps only the low 8 bits of each char.
                    chars = GameData.timeNames[i].toCharArray();

                    for (j = 0; j < 12; ++offset) {
                        this.hstableBytes[offset] = (byte)chars[j];
                        ++j;
                    }
                }

                for (i = 0; i < 72; ++i) {
                    chars = GameData.scoreNames[i].toCharArray();

                    for (j = 0; j < 12; ++offset) {
                        this.hstableBytes[offset] = (byte)chars[j];
                        ++j;
                    }
                }

                offset = this.packInts(this.hstableBytes, offset, 0, GameData.timeValues, 72);
                this.packInts(this.hstableBytes, offset, 0, GameData.scoreValues, 72);
                if (this.ptable.getNumRecords() == 0) {
                    // All 2500 bytes are stored even though the layout ends at byte 2303. The tail
                    // carries whatever the buffer held.
                    this.ptable.addRecord(this.hstableBytes, 0, 2500);
                } else {
                    this.ptable.setRecord(1, this.hstableBytes, 0, 2500);
                }
                this.ptable.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }
    
    /**
     * Synchronizes player data with the "ptable" RecordStore.
     * Loads it when a record exists and mode != 1, otherwise saves it.
     */
    public final void syncChampionship(RaceCanvas r, int mode) {
        int offset = 0;
        try {
            // The "ptable" store holds the championship, while syncHighScores reuses the same
            // handle field for "hstable".
            this.ptable = RecordStore.openRecordStore("ptable", true);
            if (this.ptable.getNumRecords() != 0 && mode != 1) {
                this.ptableBytes = this.ptable.getRecord(1);

                int i;
                // playerName fills bytes 0 to 11 and teamName bytes 12 to 23, the latter reached
                // through the +12 offset. offset ends at 12, not 24, which is why the fields after
                // it use large added constants.
                for (i = 0; i < 12; ++i) {
                    // Only the low byte of each char is kept. playerName and teamName must hold at
                    // least 12 entries.
                    r.playerName[i] = (char)this.ptableBytes[offset];
                    r.teamName[i] = (char)this.ptableBytes[offset + 12];
                    ++offset;
                }

                // After the name loop offset is 12, so difficulty sits at byte 36 and autoThrottle
                // at byte 37.
                r.difficulty = this.ptableBytes[offset + 24];
                r.autoThrottle = this.ptableBytes[offset + 25];
                // Called with pos 12 and base 26, this reads championPoints from bytes 38 to 69
                // and returns 44, so the following reads use 44 plus their constants.
                offset = this.unpackInts(this.ptableBytes, offset, 26, r.championPoints, 8);
                // With offset 44, raceMode is byte 70, currentRound 71, lapsTotal 72, weather 73,
                // bikeChoice 74 and nationIdx 75.
                r.raceMode = this.ptableBytes[offset + 26];
                r.currentRound = this.ptableBytes[offset + 27];
                r.lapsTotal = this.ptableBytes[offset + 28];
                r.weather = this.ptableBytes[offset + 29];
                r.bikeChoice = this.ptableBytes[offset + 30];
                r.nationIdx = this.ptableBytes[offset + 31];

                for (i = 0; i < 4; ++i) {
                    // The statPoints values fill bytes 76 to 79, and statBonus starts out equal to the
                    // loaded statPoints.
                    r.statPoints[i] = this.ptableBytes[offset + 32];
                    r.statBonus[i] = this.ptableBytes[offset + 32];
                    ++offset;
                }

                // offset is now 48, so courseIdx is at byte 80 and roundFlag at byte 81.
                r.courseIdx = this.ptableBytes[offset + 32];
                r.roundFlag = this.ptableBytes[offset + 33];
                // currentRound is stored at both byte 71 and byte 82; this later read overrides the
                // earlier one.
                r.currentRound = this.ptableBytes[offset + 34];
                // lastRound is derived, not stored: a saved currentRound of 3 gives lastRound 2.
                r.lastRound = r.currentRound - 1;
            } else {
                int i;
                // The save branch mirrors the load layout byte for byte. The (byte) casts keep
                // only the low 8 bits, so a field above 127 loads back negative.
                for (i = 0; i < 12; ++i) {
                    this.ptableBytes[offset] = (byte)r.playerName[i];
                    this.ptableBytes[offset + 12] = (byte)r.teamName[i];
                    ++offset;
                }

                this.ptableBytes[offset + 24] = (byte)r.difficulty;
                this.ptableBytes[offset + 25] = (byte)r.autoThrottle;
                // Writes championPoints to bytes 38 to 69 and moves offset to 44, the same
                // position the load branch reaches.
                offset = this.packInts(this.ptableBytes, offset, 26, r.championPoints, 8);
                this.ptableBytes[offset + 26] = (byte)r.raceMode;
                this.ptableBytes[offset + 27] = (byte)r.currentRound;
                this.ptableBytes[offset + 28] = (byte)r.lapsTotal;
                this.ptableBytes[offset + 29] = (byte)r.weather;
                this.ptableBytes[offset + 30] = (byte)r.bikeChoice;
                this.ptableBytes[offset + 31] = (byte)r.nationIdx;

                for (i = 0; i < 4; ++i) {
                    this.ptableBytes[offset + 32] = (byte)r.statPoints[i];
                    ++offset;
                }

                // currentRound is written at both byte 71 and byte 82, so the load branch's second
                // read returns the same value.
                this.ptableBytes[offset + 32] = (byte)r.courseIdx;
                this.ptableBytes[offset + 33] = (byte)r.roundFlag;
                this.ptableBytes[offset + 34] = (byte)r.currentRound;
                if (this.ptable.getNumRecords() == 0) {
                    // The whole 500-byte buffer is stored. Only bytes 0 to 82 follow the layout,
                    // and bytes 24 to 35 are never written.
                    this.ptable.addRecord(this.ptableBytes, 0, 500);
                } else {
                    this.ptable.setRecord(1, this.ptableBytes, 0, 500);
                }
            }
            // Both branches share this close. An exception before it skips the close, because the
            // catch does nothing.
            this.ptable.closeRecordStore();
        } catch (Exception ex) {
        }
    }
    
    /** Packs integers into byte array for storage (little-endian, 4 bytes each). */
    private int packInts(byte[] data, int pos, int base, int[] values, int count) {
        // base is added to every write but not to the returned pos, so callers add the same base
        // again to later fields. For example, 0x01020304 is written as 04, 03, 02, 01.
        for (int i = 0; i < count; ++i) {
            data[pos + base] = (byte)(values[i] & 255);
            data[pos + base + 1] = (byte)(values[i] >> 8 & 255);
            data[pos + base + 2] = (byte)(values[i] >> 16 & 255);
            data[pos + base + 3] = (byte)(values[i] >> 24 & 255);
            pos += 4;
        }
        return pos;
    }
    
    /** Unpacks integers from byte array (little-endian, 4 bytes each). */
    private int unpackInts(byte[] data, int pos, int base, int[] values, int count) {
        for (int i = 0; i < count; ++i) {
            // Java bytes are signed, so each byte is lifted into 0 to 255 before it is shifted
            // into place.
            values[i] = data[pos + base];
            if (values[i] < 0) {
                values[i] = 256 + values[i];
            }
            int part = data[pos + base + 1];
            if (part < 0) {
                part = 256 + part;
            }
            values[i] += part << 8;
            part = data[pos + base + 2];
            if (part < 0) {
                part = 256 + part;
            }
            values[i] += part << 16;
            part = data[pos + base + 3];
            if (part < 0) {
                part = 256 + part;
            }
            // A top byte of 128 or more shifts into the sign bit, which returns negative ints
            // intact. For example, FF FF FF FF gives 16777215 plus (255 << 24), which is -1.
            values[i] += part << 24;
            pos += 4;
        }
        return pos;
    }
    
    /**
     * Draws upper-case text with a built-in block font made of bit-selected bars,
     * centred around the given x position. Coordinates use 8 fractional bits.
     */
    public final void drawText(RaceCanvas r, Graphics g, String text, int scale, int x, int xOffset, int y, int color) {
        // Sizes are in 1/256-pixel units, while x and y arrive in whole pixels. With scale 2, a
        // bar is 300 units wide (about 1 pixel), a full bar is 1380 units tall (5 pixels) and
        // letters sit 1680 units (6 pixels) apart.
        short unit = 50;
        int barWidth = (scale + 4) * unit;
        int barStep = (scale + 4) * unit;
        int barHeight = (scale + 4) * 230;
        int spacing = (scale + 4) * 280;   // letter spacing
        g.setColor(color);
        if (text == "R\u00edo") {
            text = "Rio";
        }
        // Upper-casing maps letters into the A to Z range that the glyph table indexes.
        text = text.toUpperCase();
        x += xOffset;
        // Shifting the pixel coordinates left by 8 puts them in the same fixed-point units as the
        // bar sizes.
        y <<= 8;
        x <<= 8;
        // one bit mask per letter A..Z selecting which bars are drawn
        int[] glyphs = new int[]{177, 689, 545, 561, 673, 161, 1697, 145, 12, 528, 32769, 513, 53, 65553, 561, 2209, 817, 8329, 5792, 36, 529, 529, 533, 145, 144, 393888, 128};
        
        // For a two-letter word at scale 2, x moves left by 1680 units, then right by 600, so the
        // text starts about 4 pixels left of the given position.
        x = x - (text.length() * spacing >> 1) + barWidth + barWidth;  // center text
        int top = y;
        
        // The cell position comes from n, so a skipped character such as a space still leaves an
        // empty cell.
        for (int n = 0; n < text.length(); ++n) {
            int glyph = 0;
            if (text.charAt(n) == 46) { // if "."
                glyph = 524288;
            } else {
                // Characters below 'A', other than '.', are skipped. The index for the rest is the
                // character minus 'A', so 'C' reads entry 2.
                if (text.charAt(n) - 65 < 0) {
                    continue;
                }
                glyph = glyphs[text.charAt(n) - 65];
            }
            // Each cell is a grid of five columns, one barStep apart, and five rows, one barStep
            // apart. Each bit in the glyph selects one bar or block to fill.
            int cx = x + n * spacing;
            int cy = top;
            // Bits 1, 2, 4, 8 and 16 draw full-height vertical bars in columns 0 to 4. Bits
            // 131072, 4096, 262144, 2048 and 1024 draw shorter vertical pieces in columns 0 and 4.
            if ((glyph & 1) == 1) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barHeight >> 8);
            }
            if ((glyph & 131072) == 131072) {
                g.fillRect(cx >> 8, cy + barStep + barStep >> 8, barWidth >> 8, barStep + barStep + barStep >> 8);
            }
            if ((glyph & 4096) == 4096) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barStep + barStep + barStep - (barStep >> 2) >> 8);
            }
            cx += barStep;
            if ((glyph & 2) == 2) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barHeight >> 8);
            }
            // This is the bit used by '.': a block two bars wide and two rows tall in column 1,
            // starting at row 3.
            if ((glyph & 524288) == 524288) {
                g.fillRect(cx >> 8, cy + barStep + barStep + barStep >> 8, barWidth + barWidth >> 8, barStep + barStep >> 8);
            }
            cx += barStep;
            if ((glyph & 4) == 4) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barHeight >> 8);
            }
            cx += barStep;
            if ((glyph & 8) == 8) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barHeight >> 8);
            }
            // Bit 8192 draws two shapes: this lower block spanning columns 3 and 4, and a
            // four-wide bar along row 0 further down.
            if ((glyph & 8192) == 8192) {
                g.fillRect(cx >> 8, cy + barStep + barStep >> 8, barWidth + barWidth >> 8, barStep + barStep + barStep - (barStep >> 2) >> 8);
            }
            cx += barStep;
            if ((glyph & 16) == 16) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barHeight >> 8);
            }
            if ((glyph & 1024) == 1024) {
                g.fillRect(cx >> 8, cy + barStep + barStep >> 8, barWidth >> 8, barStep + barStep + barStep >> 8);
            }
            if ((glyph & 262144) == 262144) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barStep + barStep + barStep - (barStep >> 2) >> 8);
            }
            if ((glyph & 2048) == 2048) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barStep + barStep + barStep - (barStep >> 2) >> 8);
            }
            // Bit 32768 draws two shortened verticals in column 4, one at the top and one from row
            // 3, together with a four-wide bar on row 2 drawn below.
            if ((glyph & 32768) == 32768) {
                g.fillRect(cx >> 8, cy >> 8, barWidth >> 8, barStep + barStep - (barStep >> 2) >> 8);
                g.fillRect(cx >> 8, cy + barStep + barStep + barStep >> 8, barWidth >> 8, barStep + barStep - (barStep >> 2) >> 8);
            }
            cx += barStep;
            // cx goes back to the cell's left edge because the remaining bars are horizontal and
            // are placed by row through cy.
            cx = x + n * spacing;
            // Bits 32, 64, 128, 256 and 512 draw five-column-wide bars on rows 0 to 4.
            if ((glyph & 32) == 32) {
                g.fillRect(cx >> 8, cy >> 8, barWidth * 5 >> 8, barStep >> 8);
            }
            if ((glyph & 8192) == 8192) {
                g.fillRect(cx >> 8, cy >> 8, barWidth * 4 >> 8, barStep >> 8);
            }
            cy += barStep;
            if ((glyph & 64) == 64) {
                g.fillRect(cx >> 8, cy >> 8, barWidth * 5 >> 8, barStep >> 8);
            }
            // Bit 65536 draws single cells in columns 1, 2 and 3 on rows 1, 2 and 3, forming a
            // diagonal.
            if ((glyph & 65536) == 65536) {
                g.fillRect(cx + barWidth >> 8, cy >> 8, barWidth * 1 >> 8, barStep >> 8);
            }
            cy += barStep;
            if ((glyph & 128) == 128) {
                g.fillRect(cx >> 8, cy >> 8, barWidth * 5 >> 8, barStep >> 8);
            }
            if ((glyph & 65536) == 65536) {
                g.fillRect(cx + barWidth + barWidth >> 8, cy >> 8, barWidth * 1 >> 8, barStep >> 8);
            }
            if ((glyph & 32768) == 32768) {
                g.fillRect(cx >> 8, cy >> 8, barWidth * 4 >> 8, barStep >> 8);
            }
            cy += barStep;
            if ((glyph & 256) == 256) {
                g.fillRect(cx >> 8, cy >> 8, barWidth * 5 >> 8, barStep >> 8);
            }
            if ((glyph & 65536) == 65536) {
                g.fillRect(cx + barWidth + barWidth + barWidth >> 8, cy >> 8, barWidth * 1 >> 8, barStep >> 8);
            }
            cy += barStep;
            if ((glyph & 512) == 512) {
                g.fillRect(cx >> 8, cy >> 8, barWidth * 5 >> 8, barStep >> 8);
            }
        }
    }
    
    /**
     * Builds full-circle sine and cosine tables from the quarter tables.
     */
    public final void buildRotationTables(RaceCanvas r) {
        // Each pass fills one entry in every quadrant, so 90 passes set all 360 entries. For
        // example, i = 0 sets sinTable[90] to sinQuarter[90] and sinTable[180] to -sinQuarter[0].
        // Both quarter tables need 91 entries.
        for (int i = 0; i < 90; ++i) {
            r.sinTable[i] = GameData.sinQuarter[i];
            r.sinTable[i + 90] = GameData.sinQuarter[90 - i];
            r.sinTable[i + 180] = (short)(-GameData.sinQuarter[i]);
            r.sinTable[i + 270] = (short)(-GameData.sinQuarter[90 - i]);
            r.cosTable[i] = GameData.cosQuarter[i];
            r.cosTable[i + 270] = GameData.cosQuarter[90 - i];
            r.cosTable[i + 180] = (short)(-GameData.cosQuarter[i]);
            r.cosTable[i + 90] = (short)(-GameData.cosQuarter[90 - i]);
        }
    }
    
    /**
     * Loads the image resource with the given index into the canvas.
     * Loading failures are ignored.
     */
    public final void loadImage(RaceCanvas r, int idx) {
        // Index values 0 to 78 each load a fixed resource, and any other index loads nothing.
        String path = "/AlveRix/gfx/";
        try {
            switch (idx) {
                case 0: r.warningIcons = Image.createImage(path + "arr0.png"); break;
                case 1: r.treeImage = Image.createImage(path + "tree.png"); break;
                case 2: r.introImage = Image.createImage(path + "title.png"); break;
                case 3: r.skylineImages[0] = Image.createImage(path + "back11.png"); break;
                // Skyline slots 1 and 5 both load donh.png.
                case 4: r.skylineImages[1] = Image.createImage(path + "donh.png"); break;
                case 5: r.skylineImages[2] = Image.createImage(path + "jerezh.png"); break;
                case 6: r.skylineImages[3] = Image.createImage(path + "lemansh.png"); break;
                case 7: r.skylineImages[4] = Image.createImage(path + "mugelloh.png"); break;
                case 8: r.skylineImages[5] = Image.createImage(path + "donh.png"); break;
                case 9: r.skylineImages[6] = Image.createImage(path + "assenh.png"); break;
                case 10: r.skylineImages[7] = Image.createImage(path + "rioh.png"); break;
                case 11: r.skylineImages[8] = Image.createImage(path + "sepangh.png"); break;
                case 12: r.landmarkImage = Image.createImage(path + "sun.png"); break;
                case 13: r.riderFrames[17] = Image.createImage(path + "stop.png"); break;
                case 14: r.riderFrames[18] = Image.createImage(path + "bikedown.png"); break;
                case 15: r.riderFrames[19] = Image.createImage(path + "mandown.png"); break;
                case 16: r.riderFrames[20] = Image.createImage(path + "wheely1.png"); break;
                case 17: r.riderFrames[21] = Image.createImage(path + "wheely2.png"); break;
                case 18: r.riderFrames[22] = Image.createImage(path + "wheely3.png"); break;
                case 19: r.riderFrames[23] = Image.createImage(path + "endo1.png"); break;
                case 20: r.riderFrames[24] = Image.createImage(path + "endo2.png"); break;
                case 21: r.riderFrames[25] = Image.createImage(path + "looka.png"); break;
                case 22: r.riderFrames[26] = Image.createImage(path + "lookb.png"); break;
                case 23: r.riderFrames[27] = Image.createImage(path + "wina.png"); break;
                case 24: r.riderFrames[28] = Image.createImage(path + "winb.png"); break;
                case 25: r.riderFrames[29] = Image.createImage(path + "wbot.png"); break;
                case 26: r.riderFrames[30] = Image.createImage(path + "shakea.png"); break;
                case 27: r.riderFrames[31] = Image.createImage(path + "shakeb.png"); break;
                case 28:
                    // This loads nbike0 to nbike16 into riderFrames 0 to 16, while indices 13 to
                    // 27 fill slots 17 to 31. If one file fails, the frames before it stay loaded
                    // and the rest stay unset.
                    for (int i = 0; i < 17; ++i) {
                        r.riderFrames[i] = Image.createImage(path + "nbike" + i + ".png");
                    }
                    break;
                case 29: r.rivalFrames[0] = Image.createImage(path + "onb0.png"); break;
                case 30: r.rivalFrames[1] = Image.createImage(path + "onb1.png"); break;
                case 31: r.rivalFrames[2] = Image.createImage(path + "onb2.png"); break;
                case 32: r.rivalFrames[3] = Image.createImage(path + "onb3.png"); break;
                case 33: r.rivalFrames[4] = Image.createImage(path + "tnb0.png"); break;
                case 34: r.rivalFrames[5] = Image.createImage(path + "tnb1.png"); break;
                case 35:
                    // This index loads two rival frames at once. If the first fails, the second is
                    // not attempted.
                    r.rivalFrames[6] = Image.createImage(path + "tnb2.png");
                    r.rivalFrames[7] = Image.createImage(path + "tnb3.png");
                    break;
                case 36: r.rivalFrames[8] = Image.createImage(path + "snb0.png"); break;
                case 37: r.rivalFrames[9] = Image.createImage(path + "snb1.png"); break;
                case 38: r.rivalFrames[10] = Image.createImage(path + "snb2.png"); break;
                case 39: r.rivalFrames[11] = Image.createImage(path + "snb3.png"); break;
                case 40: r.trackPreviews[0] = Image.createImage(path + "suzuka.png"); break;
                case 41: r.trackPreviews[1] = Image.createImage(path + "sachsen.png"); break;
                case 42: r.trackPreviews[2] = Image.createImage(path + "jerez.png"); break;
                case 43: r.trackPreviews[3] = Image.createImage(path + "lemans.png"); break;
                case 44: r.trackPreviews[4] = Image.createImage(path + "mugello.png"); break;
                case 45: r.trackPreviews[5] = Image.createImage(path + "doning.png"); break;
                case 46: r.trackPreviews[6] = Image.createImage(path + "assen.png"); break;
                case 47: r.trackPreviews[7] = Image.createImage(path + "rio.png"); break;
                case 48: r.trackPreviews[8] = Image.createImage(path + "sepang.png"); break;
                case 49: r.topPanel = Image.createImage(path + "ctop.png"); break;
                case 50: r.bottomPanel = Image.createImage(path + "cbot.png"); break;
                case 51: r.riderPortraits = Image.createImage(path + "riders.png"); break;
                case 52: r.frontBikeImage = Image.createImage(path + "febike.png"); break;
                case 53: r.flagStrip = Image.createImage(path + "flags.png"); break;
                case 54: r.weatherIcons = Image.createImage(path + "wicons.png"); break;
                case 55: r.rainImage = Image.createImage(path + "rain.png"); break;
                case 56: r.sideImages[0] = Image.createImage(path + "des0.png"); break;
                case 57: r.sideImages[1] = Image.createImage(path + "des1.png"); break;
                case 58: r.sideImages[2] = Image.createImage(path + "des2.png"); break;
                case 59: r.sideImages[3] = Image.createImage(path + "des3.png"); break;
                case 60: r.sideImages[4] = Image.createImage(path + "des4.png"); break;
                case 61: r.sideImages[5] = Image.createImage(path + "des5.png"); break;
                case 62: r.curveSignImages[0] = Image.createImage(path + "lbend1.png"); break;
                case 63: r.curveSignImages[1] = Image.createImage(path + "lbend2.png"); break;
                case 64: r.curveSignImages[2] = Image.createImage(path + "lbend3.png"); break;
                case 65: r.curveSignImages[3] = Image.createImage(path + "lbend4.png"); break;
                case 66: r.curveSignImages[4] = Image.createImage(path + "lbend5.png"); break;
                case 67: r.curveSignImages[5] = Image.createImage(path + "lbend6.png"); break;
                case 68: r.curveSignImages[6] = Image.createImage(path + "lbend7.png"); break;
                case 69: r.curveSignImages[7] = Image.createImage(path + "lbend8.png"); break;
                case 70: r.curveSignImages[8] = Image.createImage(path + "lbend9.png"); break;
                case 71: r.curveSignImages[9] = Image.createImage(path + "lbend10.png"); break;
                case 72: r.postImages[0] = Image.createImage(path + "lroof0.png"); break;
                case 73: r.postImages[1] = Image.createImage(path + "lroof1.png"); break;
                case 74: r.postImages[2] = Image.createImage(path + "lroof2.png"); break;
                case 75: r.postImages[3] = Image.createImage(path + "lroof3.png"); break;
                case 76: r.roadImages[0] = Image.createImage(path + "road1.png"); break;
                case 77: r.roadImages[1] = Image.createImage(path + "road2.png"); break;
                case 78: r.speedBarImage = Image.createImage(path + "dial1.png"); break;
                default: break;
            }
        } catch (Exception e) {}
    }
}
