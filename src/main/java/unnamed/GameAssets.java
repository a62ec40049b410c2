package unnamed;

import au.Authorize;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * The first screen, which loads everything, and the hub of what the screens share: the sprite
 * sheets, the text table, the sounds, the one BattleData, the settings and the saved progress,
 * and the drawing helpers. Every screen lays itself out in a 264x264 play area at originX/originY.
 */
public final class GameAssets
        extends GameMain
{
    /**
     * Sheet index, frame count, frame width and frame height of each sprite sheet. Sheet i is read
     * from "/s" + i + ".png" with its frames side by side in one row.
     */
    private static final short[][] SHEETS =
    {
        {0, 1, 264, 264}, {1, 3, 96, 24}, {2, 6, 12, 12}, {3, 2, 12, 12}, {4, 20, 12, 12},
        {5, 10, 12, 12}, {6, 18, 84, 84}, {7, 18, 12, 12}, {8, 16, 12, 12}, {9, 2, 24, 12},
        {10, 18, 60, 60}, {19, 33, 48, 60}, {20, 4, 24, 24}, {21, 32, 12, 12}, {23, 5, 24, 24},
        {24, 16, 12, 12}, {25, 8, 24, 24}, {26, 9, 96, 24}, {27, 3, 120, 36}, {28, 11, 24, 18},
        {29, 33, 24, 24}, {30, 18, 12, 12}, {31, 18, 18, 18}, {32, 17, 12, 12}, {33, 10, 24, 24},
        {34, 1, 264, 264}, {35, 22, 24, 24}, {36, 4, 120, 48}, {37, 67, 12, 12}, {38, 8, 60, 24},
        {39, 24, 96, 24},
    };
    /** Layout of the save's data record: settings, then the records table, then the progress. */
    private static final int SETTINGS = 0;
    private static final int RECORDS = 16;
    private static final int PROGRESS = 40;
    private static final int DATA_LENGTH = 712;
    /** Boss character: the one at the map's last cell. */
    private static final int BOSS = 8;

    public static SpriteSheet[] sprites = new SpriteSheet[40];
    public static String[] texts;
    public static MidiPlayer[] sounds;
    public static BattleData gameState;
    public static int originX;
    public static int originY;

    // Settings, toggled in the options menu and kept in the save.
    public static boolean soundOn = true;
    public static boolean musicOn = true;
    public static boolean vibrateOn = true;
    public static boolean hintsOn = true;
    public static boolean autoSave = true;
    public static boolean fastMode = false;
    /** Which of the settings above are on, one bit each, as last saved. */
    public static int settingsBits;

    // Rules and features of the game.
    public static boolean hardMode = true;
    public static boolean extraMode = true;
    public static boolean bonusEnabled = true;
    public static boolean effectsEnabled = true;
    public static boolean helpEnabled = true;
    public static boolean isPaused = false;
    public static boolean useCardArt = false;
    /** Set while the match has the boss at the table. */
    public static boolean isBoss = false;

    /** The trial version stops after targetScore matches of each mode; totalScore counts them. */
    public static boolean showTextBox;
    public static int totalScore;
    public static final int targetScore = 3;

    /**
     * The player's record: character (-1 none), chips, matches won, matches lost, matches
     * played, best winning streak, last places in a row.
     */
    public static int[] playerRecord = new int[7];
    /** One row per map cell: character, chips, won, lost, -, lives, discount, last places in a row. */
    public static int[][] charStats = new int[8][8];
    /** Reward rows: level and three values, rows 0-10 the best kept, rows 11-21 the newest. */
    public static int[][] rewardRows = new int[22][4];
    /** Each character's playing level, as saved. */
    public static int[] savedLevels = new int[9];
    public static final int[] defaultSlots = BattleData.ORDER_TABLE;
    /** The best final chip counts of story mode, loaded by loadRecords. */
    public static int[] bestScores = new int[5];

    private SpinnerScreen spinner;

    public final GameMain step()
            throws Exception
    {
        onResize();
        SaveStore.open(DATA_LENGTH);
        if (!GameMain.checkLicense())
        {
            destroyApp();
            return null;
        }
        spinner = new SpinnerScreen(this, SHEETS.length + 106);
        spinner.load("loading", "載入中...");
        for (int i = 0; i < SHEETS.length; i++)
        {
            short[][] frames = new short[SHEETS[i][1]][];
            for (int f = 0; f < frames.length; f++)
                frames[f] = new short[] {SHEETS[i][2], SHEETS[i][3], (short) (f * SHEETS[i][2]), 0};
            sprites[SHEETS[i][0]] = SpriteSheet.load("s" + SHEETS[i][0], frames, spinner);
        }
        texts = SaveStore.readStringArray("text", spinner);
        sounds = SaveStore.loadPlayers("sound", spinner);
        gameState = BattleData.getInstance();
        showTextBox = Authorize.getStatus() == 1;
        restore();
        return new MenuScreen(4);
    }

    public final void paint(Graphics g)
    {
        if (spinner != null)
            spinner.render(g);
    }

    public final void onResize()
    {
        originX = (screenWidth - 264) / 2;
        originY = (screenHeight - 264) / 2;
    }

    /** Reads the settings, the progress and the records back, or writes the defaults into a new save. */
    private static void restore()
            throws IOException
    {
        DataInputStream in = SaveStore.getDataInput(SETTINGS);
        if (in.readByte() == 0)
        {
            newRun();
            playerRecord[0] = -1;
            for (int i = 0; i < 9; i++)
                savedLevels[i] = defaultSlots[i];
            persist(true);
            updateSettingsBits();
            return;
        }
        soundOn = in.readBoolean();
        musicOn = in.readBoolean();
        vibrateOn = in.readBoolean();
        hintsOn = in.readBoolean();
        autoSave = in.readBoolean();
        fastMode = in.readBoolean();
        totalScore = in.readInt();
        updateSettingsBits();
        in = SaveStore.getDataInput(PROGRESS);
        readInts(in, playerRecord);
        for (int i = 0; i < 8; i++)
            readInts(in, charStats[i]);
        for (int i = 0; i < 22; i++)
            readInts(in, rewardRows[i]);
        readInts(in, savedLevels);
        for (int i = 0; i < 9; i++)
            CardHand.characterLevels[i] = savedLevels[i];
    }

    static void updateSettingsBits()
    {
        settingsBits = (musicOn ? 1 : 0) + (vibrateOn ? 2 : 0) + (hintsOn ? 4 : 0) + (autoSave ? 8 : 0) + (fastMode ? 16 : 0) + (soundOn ? 32 : 0);
    }

    private static void readInts(DataInputStream in, int[] values)
            throws IOException
    {
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
    }

    private static void writeInts(DataOutputStream out, int[] values)
            throws IOException
    {
        for (int i = 0; i < values.length; i++)
            out.writeInt(values[i]);
    }

    /** Shows a failed save's message when report is set. */
    private static void saveFailed(IOException e, boolean report)
    {
        if (report)
            showMessage(e.getMessage());
    }

    public static void saveSettings(boolean report)
    {
        try
        {
            DataOutputStream out = SaveStore.getDataOutput(SETTINGS);
            out.writeByte(1);
            out.writeBoolean(soundOn);
            out.writeBoolean(musicOn);
            out.writeBoolean(vibrateOn);
            out.writeBoolean(hintsOn);
            out.writeBoolean(autoSave);
            out.writeBoolean(fastMode);
            out.writeInt(totalScore);
            out.close();
        }
        catch (IOException e)
        {
            saveFailed(e, report);
        }
    }

    public static void saveProgress(boolean report)
    {
        try
        {
            DataOutputStream out = SaveStore.getDataOutput(PROGRESS);
            writeInts(out, playerRecord);
            for (int i = 0; i < 8; i++)
                writeInts(out, charStats[i]);
            for (int i = 0; i < 22; i++)
                writeInts(out, rewardRows[i]);
            writeInts(out, savedLevels);
            out.close();
        }
        catch (IOException e)
        {
            saveFailed(e, report);
        }
    }

    public static void persist(boolean report)
    {
        saveSettings(report);
        saveProgress(report);
    }

    /** Puts a final chip count into the records, best first, and saves them. */
    public static void recordResult(int score)
    {
        loadRecords(0);
        for (int i = 0; i < bestScores.length; i++)
            if (score > bestScores[i])
            {
                int lower = bestScores[i];
                bestScores[i] = score;
                score = lower;
            }
        try
        {
            DataOutputStream out = SaveStore.getDataOutput(RECORDS);
            writeInts(out, bestScores);
            out.close();
        }
        catch (IOException e)
        {
            saveFailed(e, true);
        }
    }

    public static void loadRecords(int table)
    {
        try
        {
            readInts(SaveStore.getDataInput(RECORDS + table * 20), bestScores);
        }
        catch (IOException e)
        {
        }
    }

    public static void resetOptions()
    {
        soundOn = musicOn = vibrateOn = hintsOn = autoSave = true;
        fastMode = false;
        updateSettingsBits();
        MidiPlayer.setMuted(false);
        saveSettings(true);
    }

    /** The sound setting is on or off, so a step either way turns it over. */
    public static void toggleSound(int step)
    {
        soundOn = !soundOn;
        MidiPlayer.setMuted(!soundOn);
    }

    /** Puts the characters' rows, the player's record and the rewards back to a new run's values. */
    private static void newRun()
    {
        for (int i = 0; i < 8; i++)
            for (int j = 0; j < 8; j++)
                charStats[i][j] = BattleData.betTable[i][j];
        for (int i = 1; i < 7; i++)
            playerRecord[i] = BattleData.VALUE_TABLE[i];
        for (int i = 0; i < 22; i++)
            for (int j = 0; j < 4; j++)
                rewardRows[i][j] = 0;
    }

    /** A new story run starts with the character just chosen. */
    public static void startNewRun(boolean newStory)
    {
        if (newStory)
        {
            newRun();
            persist(true);
        }
    }

    /** The finished run is dropped, so story mode next starts at the character wheel. */
    public static void endRun()
    {
        playerRecord[0] = -1;
        saveProgress(true);
    }

    public static void setLevel(int level)
    {
        gameState.level = level;
    }

    /** Turns the wheel until the player's marked character faces front. */
    public static void turnWheelToPlayer(int[] wheel)
    {
        boolean marked = false;
        for (int k = 0; k < 8; k++)
            marked |= gameState.characterStates[wheel[k]] == 1;
        for (int turn = 0; marked && turn < 8 && gameState.characterStates[wheel[7]] != 1; turn++)
            for (int k = 0; k < 8; k++)
                wheel[k] = (wheel[k] + 1) % 8;
    }

    /** The characters at the table; the boss among them makes a boss match. */
    public static void updateBossFlag(int[] characterIds)
    {
        isBoss = false;
        for (int i = 0; i < characterIds.length; i++)
            isBoss |= characterIds[i] == BOSS;
    }

    /** A 4x13 deal read from a resource of shorts, replacing the shuffled deck. */
    public static void loadCards(String name, int[][] cards)
    {
        try
        {
            DataInputStream in = SaveStore.openResource(name);
            for (int i = 0; i < cards.length; i++)
                for (int j = 0; j < cards[i].length; j++)
                    cards[i][j] = in.readShort();
            in.close();
        }
        catch (IOException e)
        {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Glyph frames of sheet 8 for value: element 0 is the glyph count, then the digits from the
     * lowest, then a minus (frame 10) for a signed negative value, at most count - 1 glyphs.
     */
    public static byte[] toDigitGlyphs(int value, int count, boolean signed)
    {
        byte[] glyphs = new byte[count];
        int rest = value < 0 ? -value : value;
        do
        {
            glyphs[++glyphs[0]] = (byte) (rest % 10);
            rest /= 10;
        }
        while (rest > 0 && glyphs[0] < count - 1);
        if (signed && value < 0 && glyphs[0] < count - 1)
            glyphs[++glyphs[0]] = 10;
        return glyphs;
    }

    public static void fillRect(Graphics g, int rgb, int x, int y, int w, int h)
    {
        setClipToScreen(g);
        setColorValue(g, rgb);
        g.fillRect(x, y, w, h);
    }

    /** Fills everything outside the play area with rgb. */
    public static void drawOverlay(Graphics g, int rgb)
    {
        fillRect(g, rgb, 0, 0, screenWidth, originY);
        fillRect(g, rgb, 0, originY + 264, screenWidth, screenHeight - originY - 264);
        fillRect(g, rgb, 0, originY, originX, 264);
        fillRect(g, rgb, originX + 264, originY, screenWidth - originX - 264, 264);
    }

    /** The play area's border from sheet 23: the top row, the two side columns, the bottom row. */
    public static void drawFrame(Graphics g, boolean top, boolean sides, boolean bottom)
    {
        SpriteSheet sheet = sprites[23];
        if (top)
            drawSpriteRow(g, 23, 0, originX, originY, originX + 264, 0);
        if (sides)
            for (int y = originY; y < originY + 264; y += sheet.getHeight(1))
            {
                sheet.drawSprite(g, 1, originX, y);
                sheet.drawSprite(g, 1, originX + 264 - sheet.getWidth(1), y);
            }
        if (bottom)
            drawSpriteRow(g, 23, 2, originX, originY + 264 - sheet.getHeight(2), originX + 264, 0);
    }

    /** Repeats a frame from x to xEnd, row under row until yEnd; one row when yEnd is not below y. */
    public static void drawSpriteRow(Graphics g, int sheet, int frame, int x, int y, int xEnd, int yEnd)
    {
        SpriteSheet s = sprites[sheet];
        setClipToScreen(g);
        do
        {
            for (int tx = x; tx < xEnd; tx += s.getWidth(frame))
                s.drawSprite(g, frame, tx, y);
        }
        while ((y += s.getHeight(frame)) < yEnd);
    }

    public static void drawPanel(Graphics g, int sheet, int frame, int x, int y, int width)
    {
        drawSpriteRow(g, sheet, frame, x, y, x + width, 0);
    }

    /** A character's portrait, large (size 0, sheet 6) or small (sheet 10), calm or reacting. */
    public static void drawPortrait(Graphics g, int id, int size, int x, int y, boolean calm)
    {
        sprites[size == 0 ? 6 : 10].drawSprite(g, id * 2 + (calm ? 0 : 1), x, y);
    }

    /** Text in rgb over a one-pixel shadow in shadowRgb. */
    public static void drawLabel(Graphics g, String s, int x, int y, int shadowRgb, int rgb)
    {
        setClipToScreen(g);
        setColorValue(g, shadowRgb);
        drawText(g, s, x + 1, y + 1);
        setColorValue(g, rgb);
        drawText(g, s, x, y);
    }

    /**
     * The menu cursor left of an item (sheet 2 frame 0), and with both also right of it (frame
     * 1), past an item of the given width; they swing with tick unless still is set.
     */
    public static void drawCursor(Graphics g, int x, int y, boolean both, boolean still, int width, int tick)
    {
        int swing = still ? 0 : tick % 2 * 3;
        sprites[2].drawSprite(g, 0, x + swing, y);
        if (both)
            sprites[2].drawSprite(g, 1, x + 24 + width + 12 - swing, y);
    }

    /** Arrows (sheet 2 frames 2 and 3) either side of a row of the given width, swinging with tick. */
    public static void drawSlider(Graphics g, int x, int y, boolean left, boolean right, int width, int tick)
    {
        int swing = tick % 2 * 3;
        if (left)
            sprites[2].drawSprite(g, 2, x - swing, y);
        if (right)
            sprites[2].drawSprite(g, 3, x + 24 + width + swing, y);
    }

    /** A track of count steps of step pixels at (x, y) in the play area, marked at position. */
    public static void drawScrollBar(Graphics g, int position, int count, int x, int y, int step)
    {
        setClipToScreen(g);
        setColorValue(g, 8198682);
        g.drawRect(originX + x, originY + y, 4, count * step);
        g.fillRect(originX + x, originY + y + position * step, 5, step);
    }
}
