import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Build-time generator of the MIDlet's resources. The build (pom.xml, maven-antrun-plugin, phase
 * generate-resources) compiles everything under src/build/java and runs this class with one
 * argument: the directory the resources go to (target/classes, whose files end up in the jar and
 * on the test classpath).
 *
 * <p>Every region is named after the GameScreen code that reads it. Art is placeholder art: flat
 * one-colour rectangles of the size the layout expects (plus the transformed copies drawFrame asks
 * for); sounds are short silent WAVs; texts are the plain labels of {@link GameTexts}.
 *
 * <ul>
 * <li>/i (run): 1670 bytes dataBytes, 2450 shorts dataShorts, 93 ints dataSizes.
 * <li>/l (loadStrings): writeUTF labels, group by group from byte offset dataSizes[group].
 * <li>/p (loadSpriteGroup): palettes; /g0../g11 (readFrame): the images of each sprite group.
 * <li>/s (loadSounds): sound data, bank by bank; /b0 (startLevel, loadProgress): level tables.
 * </ul>
 */
public class ResourceGenerator {

    // ---- dataBytes regions ----
    static final int GLYPH_WIDTHS = 0;        // dataBytes[dataShorts[16 + face - 3] + glyph]
    /**
     * Each glyph region reserves 546 bytes, of which the three faces use 3 * 95 = 285.
     * FONT_HEIGHTS (1638..1640) and SOUND_TYPES (1641..1669) end exactly at dataBytes.length,
     * 1670.
     */
    static final int GLYPH_X = 546;           // dataBytes[546 + dataShorts[20 + face - 3] + glyph]
    static final int GLYPH_Y = 1092;          // dataBytes[1092 + dataShorts[24 + face - 3] + glyph]
    static final int FONT_HEIGHTS = 1638;     // dataBytes[1638 + face - 3]
    static final int SOUND_TYPES = 1641;      // dataBytes[1641 + sound]
    // ---- dataShorts regions ----
    static final int KEY_LISTS = 4;           // isKeyDown/keyMatches specs (2 << 16 | offset)
    /**
     * One short per face 3..5: 16..18, 20..22 and 24..26. FACE_CHARS has a fourth entry at 31 that
     * ends face 5.
     */
    static final int FACE_WIDTH_START = 16, FACE_X_START = 20, FACE_Y_START = 24;
    static final int FACE_CHARS = 28;         // characters of face f at 32 + [28 + f - 3] .. [28 + f - 2]
    /**
     * 285 of the 546 reserved codes are used, reaching at most 577, just before LABEL_GROUPS
     * (578..584, 7 entries).
     */
    static final int CHARS = 32;
    static final int LABEL_GROUPS = 578;      // clearStrings/loadStrings: first label of each group
    static final int SPRITE_GROUPS = 585;     // loadSpriteGroup: first image index of each group
    static final int FRAME_IMAGES = 598;      // findFrame: first image index of each frame number
    static final int BANK_COUNTS = 1678, BANK_FIRST = 1680, SOUND_SLOTS = 1682;
    /**
     * MENU_RECORDS has 74 words (1711..1784) before the 15 menu offsets. ITEMS takes 4 words per
     * id, so ids 0..24 end at 1899; an id of 25 or more would overwrite GLYPH_FRAME_START.
     */
    static final int MENU_RECORDS = 1711, MENU_OFFSETS = 1785, ITEMS = 1800;
    /**
     * GLYPH_FRAMES plus 285 glyphs ends at 2188, inside the 2450 shorts.
     */
    static final int GLYPH_FRAME_START = 1900, GLYPH_FRAMES = 1904;
    // ---- dataSizes regions ----
    static final int LABEL_OFFSETS = 0, SOUND_OFFSETS = 6, SOUND_MS = 35, SOUND_SIZES = 64;

    static final int MAX_FRAMES = 1080;       // 598 + frame < 1678
    static final int MAX_IMAGES = 1403;       // frameImages.length

    static final byte[] dataBytes = new byte[1670];
    static final short[] dataShorts = new short[2450];
    /**
     * 93 = 6 label offsets (0..5) + 29 sound offsets (6..34) + 29 durations (35..63) + 29 sizes
     * (64..92).
     */
    static final int[] dataSizes = new int[93];

    /**
     * Each step fills the shared tables and info() serializes them, so /i must be written last.
     */
    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            throw new IllegalArgumentException("usage: ResourceGenerator <output dir>");
        }
        File out = new File(args[0]);
        // A path that exists as a plain file fails mkdirs and stops the build here.
        if (!out.isDirectory() && !out.mkdirs()) {
            throw new IOException("cannot create " + out);
        }
        keyLists();
        fonts();
        write(out, "l", labels());
        sprites(out);
        write(out, "s", sounds());
        menus();
        write(out, "b0", levels());
        write(out, "i", info());
    }

    // ================================================================ keys (isKeyDown/keyMatches)

    /** Device codes + 10: LEFT 70, RIGHT 71, DOWN 69, FIRE 5, SOFT1 72, SOFT2 73, CLEAR 2, '4' 62, '6' 64. */
    static void keyLists() {
        // Each pair holds the two device codes of one key spec. A spec is 2 << 16 | offset, so the
        // first pair at offset 4 is 131072 + 4 = 131076, and each following spec adds 2.
        short[] keys = {
            70, 62,   // 131076 left: LEFT, '4'
            71, 64,   // 131078 right: RIGHT, '6'
            69, 5,    // 131080 drop: DOWN, FIRE
            5, 72,    // 131082 select: FIRE, SOFT1
            73, 2,    // 131084 back: SOFT2, CLEAR
            5, 72};   // 131086 leave the title: FIRE, SOFT1
        // The 12 shorts fill 4..15, just below FACE_WIDTH_START at 16.
        System.arraycopy(keys, 0, dataShorts, KEY_LISTS, keys.length);
    }

    // ============================================ bitmap fonts (drawString/stringWidth/charIndex)

    /** Bitmap faces 3 (menus), 4 (soft keys, small texts), 5 (score line). */
    record Face(int height, int advance, int spaceAdvance, int glyphW, int glyphH, int x, int y, int frame, int rgb) {
    }

    /**
     * Entry f is bitmap face f + 3, so the order must stay 3, 4, 5.
     */
    static final Face[] FACES = {
        new Face(20, 11, 6, 8, 13, 1, 4, 54, 0xF0F0F0),
        new Face(16, 9, 5, 7, 10, 1, 3, 55, 0xE0E0A0),
        new Face(18, 10, 5, 8, 12, 1, 3, 56, 0xFFE060),
    };
    static final int GLYPH_COUNT = 95;        // printable ASCII 32..126, glyph 0 = space

    static void fonts() {
        for (int f = 0; f < FACES.length; f++) {
            Face face = FACES[f];
            // All five per-face starts share f * 95 because each table is indexed from its own
            // base. For example, face 4 (f = 1) glyph 'A' (code 65, g = 33) sits at 128: its
            // advance is dataBytes[128] = 9 and its x is dataBytes[546 + 128].
            int start = f * GLYPH_COUNT;
            dataShorts[FACE_WIDTH_START + f] = (short) start;
            dataShorts[FACE_X_START + f] = (short) start;
            dataShorts[FACE_Y_START + f] = (short) start;
            dataShorts[FACE_CHARS + f] = (short) start;
            dataShorts[GLYPH_FRAME_START + f] = (short) start;
            // These values are stored as Java bytes, so anything above 127 is stored as a negative
            // byte.
            dataBytes[FONT_HEIGHTS + f] = (byte) face.height();
            for (int g = 0; g < GLYPH_COUNT; g++) {
                boolean space = g == 0;
                dataShorts[CHARS + start + g] = (short) (32 + g);
                dataBytes[GLYPH_WIDTHS + start + g] = (byte) (space ? face.spaceAdvance() : face.advance());
                dataBytes[GLYPH_X + start + g] = (byte) face.x();
                dataBytes[GLYPH_Y + start + g] = (byte) face.y();
                dataShorts[GLYPH_FRAMES + start + g] = (short) (space ? 0 : face.frame() + 1);   // frame + 1, 0 = none
            }
        }
        // Each face's characters end at the next face's start, so the last face needs this end
        // entry: 3 * 95 = 285.
        dataShorts[FACE_CHARS + FACES.length] = (short) (FACES.length * GLYPH_COUNT);
    }

    // ======================================================================= labels (loadStrings)

    /** First label of groups 0..5 and the end: 0 start (with the title's and the menu items'
     * labels and the help page, which Options shows in play too), 1 title (empty), 2 menus, 3 level,
     * 4/5 results. */
    static final int[] LABEL_GROUP_STARTS = {0, 100, 100, 108, 178, 179, 180};

    /**
     * Only groups 0..5 write labels; entry 6 (180) just closes LABEL_GROUPS. Group 1 spans
     * 100..100 and writes nothing, so its byte offset equals group 2's.
     */
    static byte[] labels() throws IOException {
        String[] labels = GameTexts.labels();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int g = 0; g < LABEL_GROUP_STARTS.length; g++) {
            dataShorts[LABEL_GROUPS + g] = (short) LABEL_GROUP_STARTS[g];
            if (g < 6) {
                // Taken before the group's first writeUTF, so it points at that label's 2-byte
                // length; group 0 starts at 0.
                dataSizes[LABEL_OFFSETS + g] = out.size();
                for (int i = LABEL_GROUP_STARTS[g]; i < LABEL_GROUP_STARTS[g + 1]; i++) {
                    out.writeUTF(labels[i]);
                }
            }
        }
        return bytes.toByteArray();
    }

    // ========================================= sprites (loadSpriteGroup/readFrame/findFrame/drawFrame)

    /** One flat rectangle drawn as each of frames, with the transformed copies drawFrame asks for. */
    record Sprite(int[] frames, int width, int height, int rgb, int... copies) {
    }

    /** Transform codes of drawFrame (readFrame: 1 rot, 2 flip both, 3 rot, 4 mirror, 5 flip, 6/7 transposed). */
    static final int[] ROTATIONS = {1, 2, 3};

    /**
     * Inclusive at both ends: range(10, 16) gives 7 frames. A last below first - 1 makes a
     * negative array size and throws.
     */
    static int[] range(int first, int last) {
        int[] r = new int[last - first + 1];
        for (int i = 0; i < r.length; i++) {
            r[i] = first + i;
        }
        return r;
    }

    static int[] frames(int... f) {
        return f;
    }

    /** Every stage group g (6 + g) has 6 background frames: backgroundFrame - 1 .. backgroundFrame + 4. */
    static int backgroundBase(int stageGroup) {
        // Group 0 gets frames 60..65 and group 5 gets 90..95. levels() stores backgroundBase(g) +
        // 1 (61 for group 0), hence the span of that frame - 1 .. + 4.
        return 60 + stageGroup * 6;
    }

    /**
     * 208 x 260 pixels.
     */
    static final int BOARD_W = 8 * 26, BOARD_H = 10 * 26;   // portrait board: 8 x 10 cells of 26

    /** The sprite groups, by group number: what is drawn while each group is loaded. */
    static List<List<Sprite>> spriteGroups() {
        // List position is the group number: it names /g<n> and SPRITE_GROUPS entry n, so
        // inserting a group anywhere but the end renumbers every later one. A frame number may
        // appear only once across all groups; sprites() rejects repeats.
        List<List<Sprite>> groups = new ArrayList<>();
        // 0: loaded for good: menu screen (title, tile, arrows, selection box), loading animation
        // (also drawOverlay id 0), gallery pictures (also the in-game achievement popup), glyphs.
        groups.add(List.of(
                new Sprite(frames(0), 200, 100, 0x3060C0),          // title (drawMenuScreen, menu 0)
                new Sprite(frames(1), 96, 96, 0x202838),            // background tile
                new Sprite(frames(2), 16, 8, 0xF0C020, 5, 1, 6),    // scroll arrow: down, up (5), sides (1, 6)
                new Sprite(frames(3), 8, 20, 0xE0A040, 4),          // selection box corner top
                new Sprite(frames(4), 6, 20, 0xE0A040),             // box top edge
                new Sprite(frames(5), 8, 1, 0xE0A040, 4),           // box side
                new Sprite(frames(6), 6, 20, 0xE0A040),             // box bottom edge
                new Sprite(frames(7), 8, 20, 0xE0A040, 4),          // box corner bottom
                new Sprite(range(10, 16), 32, 32, 0x40C0F0),        // loading spinner / overlay id 0
                new Sprite(frames(33), 62, 62, 0x606060),           // gallery frame
                new Sprite(range(34, 53), 48, 48, 0x80C080),        // gallery pictures
                sprite(FACES[0]), sprite(FACES[1]), sprite(FACES[2])));
        // 1: title splash (paintMenu while onTitleScreen)
        groups.add(List.of(
                new Sprite(frames(512), 160, 80, 0xC02020),         // first splash image
                new Sprite(frames(513), 200, 100, 0x2040A0),        // second splash image
                new Sprite(frames(514), 67, 112, 0x203060),         // splash wall tile
                new Sprite(frames(515), 67, 112, 0x304070)));       // splash floor tile
        // 2: main menu only
        groups.add(List.of(new Sprite(frames(516), 48, 48, 0x404040)));   // locked gallery item
        // 3: the level (drawBoard, drawNextPiece, drawHud, drawBorder, drawOverlay, particles)
        int p = 26, l = 20;   // boardCellSize portrait / landscape
        // range(519, 551) is 33 frames, 11 kinds times corner, edge and inner. range(574, 738) is
        // 165, that is 11 kinds times 15.
        groups.add(List.of(
                new Sprite(frames(8), 8, 8, 0xA08060, ROTATIONS),   // border corner
                new Sprite(frames(9), 8, 8, 0xA08060, ROTATIONS),   // border edge
                new Sprite(range(17, 20), p, p, 0x909090),          // falling special, 4 phases
                new Sprite(frames(21, 22), p, p, 0xFFFFFF),         // special overlays
                new Sprite(range(23, 27), 13, 13, 0xC0C0C0),        // shape icon cells
                new Sprite(range(28, 32), 12, 12, 0x000000),        // counter digits
                new Sprite(frames(517), p, 6, 0xFFFFFF),            // drop marker
                new Sprite(range(519, 551), p / 2, p / 2, 0xD0D0D0, ROTATIONS),   // link corner/edge/inner x 11 kinds
                gems(552, p), gems(563, l),
                new Sprite(range(574, 738), l, l, 0xB0B0B0),        // linked tiles, landscape (base + kind * 15)
                new Sprite(range(739, 771), l / 2, l / 2, 0xD0D0D0, ROTATIONS),
                new Sprite(frames(772), l, 6, 0xFFFFFF),
                new Sprite(frames(774), l, 4, 0xFFFFFF),
                new Sprite(range(775, 778), l, l, 0x909090),
                new Sprite(frames(779, 780), l, l, 0xFFFFFF),
                new Sprite(range(781, 785), 10, 10, 0x000000),
                new Sprite(range(786, 950), p, p, 0xB0B0B0),        // linked tiles, portrait
                new Sprite(frames(951), p, 4, 0xFFFFFF),            // cursor marker
                new Sprite(frames(952), 12, 12, 0xFFFFFF),          // filling edge
                new Sprite(range(953, 957), p, p, 0xFFFFA0, ROTATIONS),   // clear stages
                new Sprite(range(958, 961), 8, 8, 0xFFD040),        // sparks
                new Sprite(frames(962, 963), 24, 24, 0x8080FF),     // corner icons
                new Sprite(frames(964, 965), 1, 10, 0x406080),      // bar fill columns
                new Sprite(frames(966, 967), 4, 16, 0x304050, 4),   // bar frame ends
                new Sprite(frames(968, 969), 25, 10, 0x304050, 4),
                new Sprite(range(970, 975), 25, 10, 0x5070A0, 4),   // bar end caps, by bar style
                new Sprite(range(985, 990), 4, 10, 0x70A0E0),       // bar fill tiles, by bar style
                new Sprite(range(1000, 1009), 10, 10, 0xFFFFFF),    // particles
                new Sprite(range(1010, 1016), 40, 40, 0xF08040, ROTATIONS),   // overlay id 1 (transforms 0..3)
                new Sprite(range(1017, 1023), 40, 40, 0xF08040, 1),           // id 2 (0..1)
                new Sprite(range(1024, 1037), 40, 40, 0xF08040, ROTATIONS),   // ids 3, 4
                new Sprite(range(1038, 1044), 40, 40, 0xF08040),              // id 5
                new Sprite(range(1045, 1047), 24, 24, 0xFFFF80, ROTATIONS))); // achievement stars
        // 4, 5: result panels (drawResultScreen)
        groups.add(List.of(new Sprite(frames(1048), 352, 352, 0x602020)));
        groups.add(List.of(new Sprite(frames(1049), 352, 352, 0x206020)));
        // 6..11: stage groups: board backgrounds
        int[] backgrounds = {0x203050, 0x305020, 0x502030, 0x504020, 0x204848, 0x402050};
        for (int g = 0; g < 6; g++) {
            int b = backgroundBase(g);
            groups.add(List.of(new Sprite(range(b, b + 5), BOARD_W, BOARD_H, backgrounds[g])));
        }
        return groups;
    }

    static Sprite sprite(Face face) {
        return new Sprite(frames(face.frame()), face.glyphW(), face.glyphH(), face.rgb());
    }

    /** The 11 gem kinds from base (drawBoard: gemFrameBase + cellKind; 552 portrait, 563 landscape). */
    static Sprite gems(int base, int size) {
        // 11 frames, base..base + 10. sprites() replaces this rgb per kind.
        return new Sprite(range(base, base + 10), size, size, 0xE04040);
    }

    static final int[] GEM_COLOURS = {0xE03030, 0x3050E0, 0x30C040, 0xE0D030, 0xA040C0, 0xF08020,
        0x30D0D0, 0xF0F0F0, 0x805030, 0xF070B0, 0x707070};

    static void sprites(File out) throws IOException {
        Map<Integer, Integer> palettes = new LinkedHashMap<>();   // RGB -> palette number
        List<List<Sprite>> groups = spriteGroups();
        int image = 0;
        // -1 marks frames not yet placed, so a frame listed twice is caught.
        java.util.Arrays.fill(dataShorts, FRAME_IMAGES, FRAME_IMAGES + MAX_FRAMES, (short) -1);
        for (int g = 0; g < groups.size(); g++) {
            dataShorts[SPRITE_GROUPS + g] = (short) image;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream data = new DataOutputStream(bytes);
            for (Sprite s : groups.get(g)) {
                for (int n = 0; n < s.frames().length; n++) {
                    int frame = s.frames()[n];
                    // A frame of 1080 or more would write past FRAME_IMAGES into BANK_COUNTS.
                    if (frame >= MAX_FRAMES || dataShorts[FRAME_IMAGES + frame] != -1) {
                        throw new IllegalStateException("frame " + frame + " out of range or twice");
                    }
                    // A frame maps to its first image; its transformed copies follow at image + 1
                    // .. image + copies.length.
                    dataShorts[FRAME_IMAGES + frame] = (short) image;
                    // Gems (552.. portrait, 563.. landscape) get one colour per kind.
                    boolean gem = frame >= 552 && frame <= 573;
                    // Both gem ranges share the colour list: frames 552 and 563 are kind 0, and
                    // frames 562 and 573 are kind 10.
                    int rgb = gem ? GEM_COLOURS[(frame - 552) % 11] : s.rgb();
                    // Palette numbers go in first-seen order (the size before adding).
                    // LinkedHashMap keeps that order, so /p lists the palettes by number.
                    int palette = palettes.computeIfAbsent(rgb, c -> palettes.size());
                    writeImage(data, s.width(), s.height(), palette, s.copies());
                    // The count includes copies; a ROTATIONS sprite uses 4 images per frame.
                    image += 1 + s.copies().length;
                }
            }
            write(out, "g" + g, bytes.toByteArray());
        }
        // End marker, so group g spans entry 585 + g up to entry 586 + g.
        dataShorts[SPRITE_GROUPS + groups.size()] = (short) image;
        // Palette numbers and the palette count are each written as one byte, so at most 255
        // palettes fit.
        if (image > MAX_IMAGES || palettes.size() > 255) {
            throw new IllegalStateException(image + " images, " + palettes.size() + " palettes");
        }
        for (int f = 0; f < MAX_FRAMES; f++) {
            if (dataShorts[FRAME_IMAGES + f] == -1) {
                // Unused frames point at image 0 rather than -1.
                dataShorts[FRAME_IMAGES + f] = 0;   // never drawn
            }
        }
        // /p: palette count, then per palette its length and entries 1.. as RGB565 (0 = transparent)
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream p = new DataOutputStream(bytes);
        p.writeByte(palettes.size());
        for (int rgb : palettes.keySet()) {
            // Length 2 = entry 0 (transparent, not written) plus the one colour below.
            p.writeByte(2);
            // Keeps the top 5, 6 and 5 bits: 0x3060C0 becomes (6 << 11) | (24 << 5) | 24 = 0x3318.
            p.writeShort(((rgb >> 19 & 31) << 11) | ((rgb >> 10 & 63) << 5) | (rgb >> 3 & 31));
        }
        write(out, "p", bytes.toByteArray());
    }

    /** readFrame: width, height, colour type (palette number), pixels (all entry 1), copy count, codes. */
    static void writeImage(DataOutputStream out, int w, int h, int palette, int[] copies) throws IOException {
        // w and h must fit a short; w * h is the pixel byte count. Every pixel is entry 1, so the
        // image is one flat colour.
        out.writeShort(w);
        out.writeShort(h);
        out.writeByte(palette);
        byte[] pixels = new byte[w * h];
        java.util.Arrays.fill(pixels, (byte) 1);
        out.write(pixels);
        out.writeByte(copies.length);
        for (int code : copies) {
            out.writeByte(code);
        }
    }

    // ============================================================ sounds (loadSounds/playSound)

    /** Bank 0 (menu): sounds 0..4; bank 1 (level): sounds 5..28. */
    static final int SOUND_COUNT = 29, BANK1_FIRST = 5;
    /** Duration in ms of each sound; 0 = no sound (type 0). 11 (first level tune) also times the
     * hint (dataSizes[46]); 16 is never played but times the end of a lost level (dataSizes[51]). */
    static final int[] SOUND_MS_TABLE = {
        0, 0, 200, 0, 1000,                 // 2 volume click, 4 title/menu tune
        1000, 1000, 1000, 1000, 1000,       // 5..8 level tunes, 9 last-level tune
        0, 2000, 1000, 300, 300,            // 11 first-level tune, 12 lost tune, 13/14 effects
        300, 3000, 300, 300, 300,           // 15, 16 (timer only), 17..19
        300, 300, 300, 300, 300,            // 20..24
        300, 300, 300, 300};                // 25..28
    static final int WAV_TYPE = 3;          // getMimeType(3) = audio/x-wav

    static byte[] sounds() throws IOException {
        // Bank 0 holds 5 sounds from 0; bank 1 holds 24 from 5.
        dataShorts[BANK_COUNTS] = BANK1_FIRST;
        dataShorts[BANK_COUNTS + 1] = SOUND_COUNT - BANK1_FIRST;
        dataShorts[BANK_FIRST] = 0;
        dataShorts[BANK_FIRST + 1] = BANK1_FIRST;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < SOUND_COUNT; i++) {
            // soundSlots has 16 slots: the menu bank keeps 0..4, the level bank shares 5..15.
            dataShorts[SOUND_SLOTS + i] = (short) (i < BANK1_FIRST ? i : BANK1_FIRST + (i - BANK1_FIRST) % 11);
            // Sound 16 keeps its 3000 ms duration below but gets type 0 and no data.
            boolean played = SOUND_MS_TABLE[i] > 0 && i != 16;
            byte[] wav = played ? silentWav(SOUND_MS_TABLE[i]) : new byte[0];
            dataBytes[SOUND_TYPES + i] = (byte) (played ? WAV_TYPE : 0);
            // Offsets advance only by written bytes, so a sound without data shares the next
            // sound's offset.
            dataSizes[SOUND_OFFSETS + i] = out.size();
            dataSizes[SOUND_MS + i] = SOUND_MS_TABLE[i];
            dataSizes[SOUND_SIZES + i] = wav.length;
            out.write(wav);
        }
        return out.toByteArray();
    }

    /** 8 kHz, 8-bit, mono PCM WAV of silence (sample value 128). */
    static byte[] silentWav(int ms) throws IOException {
        // 8000 one-byte samples a second: 200 ms is 1600 bytes, giving a 1644-byte file with the
        // 44-byte header.
        int samples = 8 * ms;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // The RIFF size is the file length minus 8. reverseBytes is needed because
        // DataOutputStream is big-endian and WAV fields are little-endian.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));      // PCM
        out.writeShort(Short.reverseBytes((short) 1));      // mono
        out.writeInt(Integer.reverseBytes(8000));           // sample rate
        out.writeInt(Integer.reverseBytes(8000));           // byte rate
        out.writeShort(Short.reverseBytes((short) 1));      // block align
        out.writeShort(Short.reverseBytes((short) 8));      // bits
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // 8-bit PCM is unsigned, so 128 is the zero level.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }

    // ============================================= menus (buildMenu/paintMenu/activateItem/checkConfirm)

    static final int LIST = 0, TEXT = 1, SPECIAL = 2;
    static final int OPENS_MENU = 1, ACTION = 2, GAME_ACTION = 3, TOGGLE = 4, SLIDER = 5;
    static final int ENABLED = 0, HIDDEN = 2;
    static final int MAIN = 0, OPTIONS = 1, IN_GAME = 2, HELP = 3, GALLERY = 12, SCORES = 13,
            RESUME_QUESTION = 14;

    /** Item id -> {kind, value, state, label}. Value 1 on kinds 2/3 = asks first (checkConfirm). */
    static void items() {
        item(0, GAME_ACTION, 0, HIDDEN, 93);     // Play / continue (shown by the code once there is progress)
        item(1, GAME_ACTION, 0, ENABLED, 94);    // New game (value set by the code)
        item(2, OPENS_MENU, OPTIONS, ENABLED, 0);
        item(3, OPENS_MENU, HELP, ENABLED, 99);
        item(5, ACTION, 1, ENABLED, 101);        // Exit, asks
        item(6, OPENS_MENU, SCORES, ENABLED, 97);
        item(7, ACTION, 1, ENABLED, 15);         // Reset progress, asks
        item(8, SLIDER, 0, ENABLED, 14);         // Volume
        item(9, ACTION, 1, ENABLED, 21);         // the start question (sound on?)
        item(10, TOGGLE, 0, ENABLED, 12);        // Sound on/off
        item(11, GAME_ACTION, 0, ENABLED, 18);   // Resume
        item(12, GAME_ACTION, 0, ENABLED, 20);   // Quit to menu
        item(13, ACTION, 0, ENABLED, 17);        // Back
        item(14, ACTION, 0, ENABLED, 2);         // Yes
        item(15, ACTION, 0, ENABLED, 3);         // No
        item(16, TOGGLE, 1, ENABLED, 13);        // Vibration
        item(17, OPENS_MENU, GALLERY, ENABLED, 98);
        item(21, GAME_ACTION, 1, ENABLED, 16);   // Reset all, asks with label 104
        item(22, GAME_ACTION, 1, HIDDEN, 96);    // Bonus level, asks with label 51 (state set by the code)
        item(24, GAME_ACTION, 0, ENABLED, 95);   // Second mode
        // Unused ids get kind 0 and hidden, so their slots hold defined values.
        for (int id : new int[] {4, 18, 19, 20, 23}) {
            item(id, 0, 0, HIDDEN, 0);           // unused ids
        }
    }

    static void item(int id, int kind, int value, int state, int label) {
        int at = ITEMS + id * 4;
        dataShorts[at] = (short) kind;
        dataShorts[at + 1] = (short) value;
        dataShorts[at + 2] = (short) state;
        dataShorts[at + 3] = (short) label;
    }

    /**
     * The next free word in MENU_RECORDS. Nothing resets it, so menus() is meant to run once per
     * run.
     */
    static int menuEnd;

    static void menus() {
        items();
        // Menu ids without a record keep offset 0, which is the main menu's record.
        java.util.Arrays.fill(dataShorts, MENU_OFFSETS, MENU_OFFSETS + 15, (short) 0);
        // list: type, title label (-1 none), slot count, item ids. buildMenu keeps at most 8 rows
        // (itemIds has 8 slots), so Help sits in Options.
        menu(MAIN, LIST, -1, 0, 1, 24, 22, 2, 6, 17, 5);
        menu(OPTIONS, LIST, 0, 10, 16, 8, 7, 21, 3, 13);
        menu(IN_GAME, LIST, 1, 11, 2, 12);
        // text page: type, title label, source (1 = a label), text label
        menu(HELP, TEXT, 99, 1, 91);
        // special screens: type, title label, no slots
        menu(GALLERY, SPECIAL, 98, 0);
        menu(SCORES, SPECIAL, 97, 0);
        menu(RESUME_QUESTION, SPECIAL, 95, 0);
        // The records above take 11 + 10 + 6 + 4 + 3 * 3 = 40 of the 74 words.
        if (MENU_RECORDS + menuEnd > MENU_OFFSETS) {
            throw new IllegalStateException("menu records overflow: " + menuEnd);
        }
    }

    /** A list menu's slots are its item ids; text and special menus pass their record words. */
    static void menu(int id, int type, int title, int... rest) {
        // Offsets are relative to MENU_RECORDS. Only list menus store a slot count.
        dataShorts[MENU_OFFSETS + id] = (short) menuEnd;
        dataShorts[MENU_RECORDS + menuEnd++] = (short) type;
        dataShorts[MENU_RECORDS + menuEnd++] = (short) title;
        if (type == LIST) {
            dataShorts[MENU_RECORDS + menuEnd++] = (short) rest.length;
        }
        for (int r : rest) {
            dataShorts[MENU_RECORDS + menuEnd++] = (short) r;
        }
    }

    // ======================================================== levels (/b0: startLevel, loadProgress)

    static byte[] levels() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // levelTable: 5 ints a level (world * 10 + stage): goal type, goal, goal colour, speed, colours
        for (int world = 0; world < 6; world++) {
            // 6 worlds x 10 stages = 60 levels of 20 bytes, 1200 bytes in all; the level index is
            // world * 10 + stage.
            for (int stage = 0; stage < 10; stage++) {
                int colours = 4 + world / 2;                       // 4..6
                int speed = Math.min(5, world + stage / 5);        // 0..5
                // For world 2, stage 5: 5 colours and speed 3, and since 5 % 3 == 2, a type-15
                // score goal of 3000 + 2000 + 2500 = 7500.
                if (stage % 3 == 2) {
                    writeInts(out, 15, 3000 + 1000 * world + 500 * stage, 0, speed, colours);   // score goal
                } else {
                    // For world 0, stage 0: colour 0, goal type 7 (label 120), 10 gems.
                    int colour = (world + stage) % 4;              // one of the first 4 pool colours
                    writeInts(out, 7 + colour, 10 + 2 * world + stage, colour, speed, colours);  // clear gems
                }
            }
        }
        // shapeCellTable: the shape table of resolveMatch: 16 shapes (a gem count, then the sorted offsets
        // from the shape's first cell; entry order = buildShapeTable's text positions), 0-padded
        int[][] shapeCells = {
            {0, 1, 2, 3}, {0, 8, 16, 24}, {0, 1, 2, 3, 4}, {0, 8, 16, 24, 32},   // 0..3 lines
            {0, 7, 8, 9, 16},                                                     // 4 cross
            {0, 8, 15, 16, 17, 24, 32}, {0, 6, 7, 8, 9, 10, 16},                  // 5, 6 big crosses
            {0, 1, 2, 9}, {0, 7, 8, 16}, {0, 7, 8, 9}, {0, 8, 9, 16},             // 7..10 T
            {0, 2, 8, 9, 10}, {0, 1, 2, 8, 10}, {0, 1, 8, 16, 17}, {0, 1, 9, 16, 17},   // 11..14 U
            {0, 1, 8, 9}};                                                        // 15 square
        // Offsets assume a row of 8 cells, so +8 is one row down and {0, 8, 16, 24} is a vertical
        // line.
        int shapeInts = 0;
        for (int[] shape : shapeCells) {
            out.writeInt(shape.length);
            for (int offset : shape) {
                out.writeInt(offset);
            }
            shapeInts += 1 + shape.length;
        }
        // The 16 shapes use 93 ints (16 counts + 77 offsets), padded with 12 zeros to 105. More
        // than 105 skips the padding and fails the check.
        for (; shapeInts < 105; shapeInts++) {
            out.writeInt(0);
        }
        // 1200 + 105 * 4 = 1620.
        check(bytes.size() == 1620, "shapeCellTable end");
        // cellTable: chained goal-shape pictures (drawLayout icons 21..26): end, columns, cells
        short[] cells = new short[235];
        int at = 0;
        int[][] shapes = {{4, 4}, {6, 4}, {6, 5}, {6, 5}, {6, 6}, {8, 7}};   // columns, rows (getIconSize)
        for (int[] s : shapes) {
            int start = at;
            // end is the absolute index of the next picture: the first 4 x 4 ends at 18, the
            // second at 18 + 2 + 24 = 44. The six pictures use 204 of the 235 shorts; the rest
            // stay 0.
            int end = start + 2 + s[0] * s[1];
            cells[at++] = (short) end;
            cells[at++] = (short) s[0];
            for (int c = 0; c < s[0] * s[1]; c++) {
                int col = c % s[0], row = c / s[0];
                boolean edge = row == 0 || row == s[1] - 1 || col == 0 || col == s[0] - 1;
                cells[at++] = (short) (edge ? 1 + (c % 3) : 0);   // frames 23..25 on the outline
            }
        }
        for (short c : cells) {
            out.writeShort(c);
        }
        // 1620 + 235 * 2 = 2090.
        check(bytes.size() == 2090, "cellTable end");
        // achievementGoals (checkAchievements / layoutAchievementText)
        writeInts(out,
                5000, 20000, 50000, 100000, 200000,   // 0..4 total score
                3, 5,                                 // 5, 6 chain length
                3, 4,                                 // 7, 8 colours in one move
                6,                                    // 9 gems at once
                5,                                    // 10 rows
                50,                                   // 11 stars collected
                6,                                    // 12 gems with one bomb
                8,                                    // 13 gems in one group
                5, 5,                                 // 14, 15 shapes of a kind
                6,                                    // 16 shape size
                3,                                    // 17 bonus levels
                3,                                    // 18 specials chained
                10000);                               // 19 score in one level
        // 20 goals x 4 bytes = 80, giving 2170; goal i belongs to achievement i (label 53 + i).
        check(bytes.size() == 2170, "achievementGoals end");
        // stage groups (startLevel): 17 ints a stage group: background, bar style, filled rows, 11 pool colours, 0, 0, 0
        for (int g = 0; g < 6; g++) {
            // Group 0 gets background frame 61, bar style 0 and 2 filled rows.
            writeInts(out, backgroundBase(g) + 1, g, 2 + g % 3);
            for (int k = 0; k < 11; k++) {
                // Keeps 0..3 fixed and rotates 4..10 by g, so every group has all 11 colours once;
                // for g = 1, k = 4 gives 5 and k = 10 gives 4.
                out.writeInt(k < 4 ? k : 4 + (k - 4 + g) % 7);     // colours 0..3 first, the rest rotated
            }
            writeInts(out, 0, 0, 0);
        }
        writeInts(out, 5, 1, 3);                                   // second mode: colours, speed, rows
        // 6 x 17 ints = 408 bytes, plus 12 for the second mode: 2170 + 420 = 2590.
        check(bytes.size() == 2590, "stage groups end");
        return bytes.toByteArray();
    }

    static void writeInts(DataOutputStream out, int... values) throws IOException {
        for (int v : values) {
            out.writeInt(v);
        }
    }

    // ================================================================================== /i (run)

    static byte[] info() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // /i is 1670 + 2450 * 2 + 93 * 4 = 6942 bytes: bytes, then shorts, then ints.
        out.write(dataBytes);
        for (short s : dataShorts) {
            out.writeShort(s);
        }
        for (int v : dataSizes) {
            out.writeInt(v);
        }
        return bytes.toByteArray();
    }

    static void check(boolean ok, String what) {
        if (!ok) {
            throw new IllegalStateException(what);
        }
    }

    static void write(File dir, String name, byte[] data) throws IOException {
        // Replaces any existing file of that name.
        try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
            out.write(data);
        }
    }
}
