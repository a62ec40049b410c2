/*
 * Runs a family of vertical menus chosen by the constructor's mode value, plus a mode-0 title
 * screen that shows a cycling portrait animation and goes to the main menu on any key. The
 * constructor fixes the list of item ids. step then runs a 200 ms frame loop in which handleKey
 * moves a cursor inside a scrolling window or flips a setting flag, while paint draws the current
 * window from cursorIndex and scrollOffset. Once an item is chosen, step waits three frames and
 * maps the item id to an action: return the next screen, return null to end this one, or run a
 * sub-screen through GameMain.startScreen and restart the loop. A caller that ran a menu through
 * startScreen can read selectedItem afterwards to learn which entry closed it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuScreen extends GameMain
{
    /**
     * Maps a menu item id to the sprite 39 frame that draws it. Ids 0 to 19 use the frame of the
     * same number, id 20 reuses frame 0, id 21 reuses frame 1, and ids 22 and 23 take frames 20
     * and 21.
     */
    private static final byte[] ITEM_FRAMES =
    {
        0,
        1,
        2,
        3,
        4,
        5,
        6,
        7,
        8,
        9,
        10,
        11,
        12,
        13,
        14,
        15,
        16,
        17,
        18,
        19,
        0,
        1,
        20,
        21,
    };
    private static final short[][] BUTTON_PLACES =
    {
        { 84,  12},
        { 18,  24},
        {150,  24},
        { -6,  48},
        {174,  48},
        { 18,  72},
        {150,  72},
        { 84,  84},
    };
    private static final short[][] MENU_LABEL_POSITIONS =
    {
        { 66,   13,    49,   15,   33,   19},
        { 8,    29,   1,      34,   -4,  40},
        { 135,   19,   119,   15, 102,  13},
        { -4,   56, 1,      62, 8,  67},
        { 172,   40,   167,   34, 160,   29},
        { 33,   77,   49,   81, 66, 83},
        { 160,   67,   167,   62, 172,   56},
        { 102,   83,   119,   81, 135, 77},
    };

    /**
     * Row of the highlighted item inside the visible window, from 0 to visibleCount - 1; the
     * item's position in menuItems is scrollOffset + cursorIndex.
     */
    private int cursorIndex = 0;
    /**
     * Index in menuItems of the first visible row. handleKey keeps it between 0 and itemCount -
     * visibleCount, so the modulo in paint and selectedItem never actually wraps.
     */
    private int scrollOffset = 0;
    /**
     * Rows shown at once, the smaller of pageSize and itemCount; when it is below itemCount the
     * list scrolls and paint adds a scroll bar.
     */
    private int visibleCount;
    private int itemCount;
    private int pageSize = 6;
    /**
     * paint draws nothing until step sets this, so a menu that is built but not yet running stays
     * blank.
     */
    private boolean active = false;
    /**
     * Chooses sprite-frame rows in drawMenuItem; when false, rows are drawn as text from
     * GameAssets.texts instead.
     */
    private boolean drawItems = false;
    private boolean backRequested = false;
    private boolean showCursor;
    private boolean cursorFlag;
    private boolean purchaseRequested = false;
    private int itemWidth = 0;
    private int baseY;
    private int baseX;
    /**
     * Used in mode 4 to place the second message line one line height plus 6 pixels below the
     * first.
     */
    public int lineHeight = GameMain.getFontHeight(true);
    private String[] helpLines;
    private int helpLineCount;
    private int frameCounter = 0;
    /**
     * Frames elapsed in step's loop. paint times the title animation with it, and handleKey's
     * caller resets it to 0 when an item is chosen so the action waits until it passes 2.
     */
    private int tick;
    /**
     * Static, so it is shared by every instance; the first mode-1 menu to run clears it.
     */
    private static boolean firstRun = true;
    private int mode;
    /**
     * Set to 1 once the current item is accepted (FIRE, or soft key -6 outside mode 5); each pass
     * of step's outer loop puts it back to 0.
     */
    private int itemChosen;
    /**
     * Item ids in display order for this mode. It stays null for mode 0 and for any mode the
     * constructor's switch does not list, which leaves itemCount at 0.
     */
    private byte[] menuItems;

    public MenuScreen(int mode) throws Exception
    {
        this.mode = mode;
        this.drawItems = true;

        // Each list holds ids that step's dispatch switch acts on. For example, mode 3 holds 8, 9,
        // 2, 11 and 10, where 8 and 10 end the menu by returning null.
        switch (mode)
        {
            case 1:
                menuItems = new byte[]
                {
                    0, 1, 2, 3, 5, 6, 4, 7,
                };
                break;
            case 2:
                menuItems = new byte[]
                {
                    8, 2, 11, 10,
                };
                break;
            case 3:
                menuItems = new byte[]
                {
                    8, 9, 2, 11, 10,
                };
                break;
            case 4:
                menuItems = new byte[]
                {
                    11,
                };
                break;
            case 5:
                menuItems = new byte[]
                {
                    11, 13, 12, 14, 15, 16, 10,
                };
                break;
            case 16:
                menuItems = new byte[]
                {
                    19, 20, 21, 22, 23, 10,
                };
                break;
        }
        // Mode 0 has no list, so its scroll state keeps the field defaults.
        if(mode != 0)
        {
            resetScroll();
        }
        if(mode == 4)
        {
            // Centres the width of sprite 39's frame 0, which is used for every row, within the
            // 264-pixel area; a 120-pixel frame gives originX + 72. Mode 4 starts 84 pixels below
            // the origin instead of 60.
            baseX = GameAssets.originX+(264-GameAssets.sprites[39].getWidth(0))/2;
            baseY = GameAssets.originY+84;
        }
        else if(mode != 0)
        {
            baseX = GameAssets.originX+(264-GameAssets.sprites[39].getWidth(0))/2;
            baseY = GameAssets.originY+60;
        }
        if(GameAssets.helpEnabled)
        {
            // Wraps text 10 to a 168-pixel width, only when help is enabled; otherwise helpLines
            // stays null.
            helpLines = GameMain.wrapText(GameAssets.texts[10], 168);
            helpLineCount = helpLines.length;
        }
    }

    private void resetScroll()
    {
        // Puts the cursor on the first item with the window at the top. Mode 1's eight items give
        // visibleCount 6, so two items are reached by scrolling, while mode 16's six items fit
        // without a scroll bar.
        itemCount = menuItems != null ? menuItems.length : 0;
        cursorIndex = 0;
        scrollOffset = 0;
        visibleCount = itemCount > pageSize ? pageSize : itemCount;
    }

    public final void paint(Graphics g)
    {
        if (!active)
        {
            return;
        }
        switch(mode)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 16:
            {
                GameAssets.fillRect(g, 16447443, GameAssets.originX, GameAssets.originY, 264, 264);
                GameAssets.drawFrame(g, true, false, true);
                break;
            }
            case 0:
            {
                GameAssets.sprites[0].drawSprite(g, 0, GameAssets.originX, GameAssets.originY);
                // The prompt sprite blinks with a six-tick period: it is shown while tick / 3 is
                // even, so it is on for ticks 0 to 2 and off for 3 to 5.
                if(((tick/3)%2) == 0)
                {
                    GameAssets.sprites[1].drawSprite(g, 2, GameAssets.originX + 84, GameAssets.originY + 228);
                }
                // Each portrait stays for ten ticks, cycling through nine entries of
                // titleCharacters as (tick / 10) % 9. It is hidden on the tick ending in 0, so
                // every change has a blank frame, and the extra frame-1 overlay appears only on
                // ticks 1 and 9 of each ten.
                if((tick%10) != 0)
                {
                    GameAssets.drawPortrait(g, BattleData.titleCharacters[(tick/10)%9], 0, GameAssets.originX + 90, GameAssets.originY + 120, true);
                    GameAssets.sprites[1].drawSprite(g, 0, GameAssets.originX + 66, GameAssets.originY + 102);
                    if((tick%10 == 1)||(tick%10 == 9))
                    {
                        GameAssets.sprites[1].drawSprite(g, 1, GameAssets.originX + 72, GameAssets.originY + 120);
                    }
                }
                break;
            }
        }
        if (mode == 4)
        {
            GameMain.setClipToScreen(g);
            // Both lines are centred by measuring them with the default font: x = originX + (264 -
            // width) / 2.
            GameAssets.drawLabel(g, GameAssets.texts[57], GameAssets.originX + (264-GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[57]))/2, baseY+36, 0, 16773632);
            GameAssets.drawLabel(g, GameAssets.texts[58], GameAssets.originX + (264-GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[58]))/2, baseY+36+lineHeight+6, 0, 16773632);
        }
        if(mode != 0)
        {
            // Stacks visibleCount rows by the height of sprite 39's frame 0, starting at
            // scrollOffset, and highlights the row whose window index equals cursorIndex.
            for (int i = 0; i < visibleCount; i++)
            {
                byte menuItem = menuItems[(i + scrollOffset) % itemCount];
                drawMenuItem(g, ITEM_FRAMES[menuItem], baseX, baseY+GameAssets.sprites[39].getHeight(0)*i, drawItems, i == cursorIndex);
            }
            if (visibleCount < itemCount)
            {
                // The scroll bar gets the absolute index of the selected item, not its window row.
                GameAssets.drawScrollBar(g, scrollOffset + cursorIndex, itemCount, 192, 102, 10);
            }
        }
    }

    /**
     * Draws one row. The cursor sits 24 pixels to the left and is vertically centred in a 24-pixel
     * row using sprite 2's height; a sprite label or a text label follows.
     */
    private void drawMenuItem(Graphics g, int labelId, int baseX, int baseY, boolean enabled, boolean selected)
    {
        if (selected)
        {
            GameAssets.drawCursor(g, baseX-24, baseY+(24-GameAssets.sprites[2].getHeight(0))/2, showCursor, cursorFlag, itemWidth, tick);
        }
        if(enabled)
        {
            GameAssets.sprites[39].drawSprite(g, labelId, baseX, baseY);
            // Frames 11 to 16 are setting rows. Each gets a suffix frame right after the label's
            // own width: 17 when its flag is on, 18 when off.
            switch(labelId)
            {
                case 11:
                {
                    GameAssets.sprites[39].drawSprite(g, (GameAssets.soundOn ? 17 : 18), baseX+GameAssets.sprites[39].getWidth(11), baseY);
                    break;
                }
                case 12:
                {
                    GameAssets.sprites[39].drawSprite(g, (GameAssets.musicOn ? 17 : 18), baseX+GameAssets.sprites[39].getWidth(12), baseY);
                    break;
                }
                case 13:
                {
                    GameAssets.sprites[39].drawSprite(g, (GameAssets.vibrateOn ? 17 : 18), baseX+GameAssets.sprites[39].getWidth(13), baseY);
                    break;
                }
                case 14:
                {
                    GameAssets.sprites[39].drawSprite(g, (GameAssets.hintsOn ? 17 : 18), baseX+GameAssets.sprites[39].getWidth(14), baseY);
                    break;
                }
                case 15:
                {
                    GameAssets.sprites[39].drawSprite(g, (GameAssets.autoSave ? 17 : 18), baseX+GameAssets.sprites[39].getWidth(15), baseY);
                    break;
                }
                case 16:
                {
                    GameAssets.sprites[39].drawSprite(g, (GameAssets.fastMode ? 17 : 18), baseX+GameAssets.sprites[39].getWidth(16), baseY);
                    break;
                }
            }
        }
        else
        {
            GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[labelId]);
            // Text form of a row: the label is GameAssets.texts[labelId], and ids 74 to 79 get
            // text 80 or 81 appended after the label's measured width, chosen by a flag.
            GameAssets.drawLabel(g, GameAssets.texts[labelId], baseX, baseY, 8198682, 16761155);
            switch(labelId)
            {
                case 74:
                {
                    GameAssets.drawLabel(g, (GameAssets.soundOn?GameAssets.texts[80]:GameAssets.texts[81]), baseX + GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[74]), baseY, 8198682, 16761155);
                    break;
                }
                case 75:
                {
                    GameAssets.drawLabel(g, (GameAssets.musicOn?GameAssets.texts[80]:GameAssets.texts[81]), baseX + GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[75]), baseY, 8198682, 16761155);
                    break;
                }
                case 76:
                {
                    GameAssets.drawLabel(g, (GameAssets.vibrateOn?GameAssets.texts[80]:GameAssets.texts[81]), baseX + GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[76]), baseY, 8198682, 16761155);
                    break;
                }
                case 77:
                {
                    GameAssets.drawLabel(g, (GameAssets.musicOn?GameAssets.texts[80]:GameAssets.texts[81]), baseX + GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[77]), baseY, 8198682, 16761155);
                    break;
                }
                case 78:
                {
                    GameAssets.drawLabel(g, (GameAssets.musicOn?GameAssets.texts[80]:GameAssets.texts[81]), baseX + GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[78]), baseY, 8198682, 16761155);
                    break;
                }
                case 79:
                {
                    GameAssets.drawLabel(g, (GameAssets.musicOn?GameAssets.texts[80]:GameAssets.texts[81]), baseX + GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[79]), baseY, 8198682, 16761155);
                    break;
                }
            }
        }
    }

    /**
     * Returns the id of the highlighted item. itemCount must be non-zero because the modulo
     * divides by it, so this must not be called on a mode-0 screen.
     */
    public final int selectedItem()
    {
        return menuItems[(scrollOffset + cursorIndex) % itemCount];
    }

    /**
     * Reads the pending softKey and navAction and updates the selection or a setting. Every path
     * ends by clearing the input, so one press is handled once.
     */
    private void handleKey()
    {
        // On the title screen, soft keys -6 and -7 and the five navigation actions all ask step to
        // go to the main menu; any other key is dropped.
        if(mode == 0)
        {
            // -6 and -7: soft keys
            if((softKey != -6)&&(softKey != -7))
            {
                switch(navAction)
                {
                    case Canvas.UP:
                    case Canvas.LEFT:
                    case Canvas.RIGHT:
                    case Canvas.DOWN:
                    case Canvas.FIRE:
                    {
                        backRequested = true;
                        break;
                    }
                }
            }
            else
            {
                backRequested = true;
            }
            clearKeyInput();
            return;
        }
        // Soft key -6 picks the highlighted item at once, except in mode 5, where only FIRE
        // confirms.
        if((softKey == -6)&&(mode != 5))
        {
            itemChosen = 1;
            clearKeyInput();
            return;
        }
        switch (navAction)
        {
            case Canvas.LEFT:
            {
                // Only modes 2 to 5 flip the highlighted setting here; in them, LEFT never moves
                // the cursor.
                if ((mode == 4)||(mode == 5)||(mode == 3)||(mode == 2))
                {
                    applyToggle();
                    break;
                }
            }
            // otherwise moves the cursor up
            case Canvas.UP:
            {
                // At the top row of a scrolling list, the window moves instead of the cursor. From
                // the very top it jumps to the end: with 8 items and 6 rows, scrollOffset becomes
                // 2 and cursorIndex 5, which selects item 7.
                if((cursorIndex == 0)&&(visibleCount < itemCount))
                {
                    if(scrollOffset == 0)
                    {
                        scrollOffset = itemCount-visibleCount;
                        cursorIndex = visibleCount-1;
                    }
                    else
                    {
                        scrollOffset = (--scrollOffset+itemCount)%itemCount;
                    }
                }
                else
                {
                    // When the cursor is not at the top of a scrolling list, it moves up one row
                    // and wraps from row 0 to the last row. Adding visibleCount before the modulo
                    // keeps the result non-negative.
                    cursorIndex = (--cursorIndex+visibleCount)%visibleCount;
                }
                break;
            }
            case Canvas.RIGHT:
            {
                // Same split as LEFT: RIGHT toggles in modes 2 to 5 and otherwise drops into DOWN.
                if ((mode == 4)||(mode == 5)||(mode == 3)||(mode == 2))
                {
                    applyToggle();
                    break;
                }
            }
            // otherwise moves the cursor down
            case Canvas.DOWN:
            {
                // At the bottom row of a scrolling list, the window moves down one item. If it
                // already shows the last item, it returns to the top with the cursor on row 0.
                if((cursorIndex == (visibleCount-1))&&(visibleCount < itemCount))
                {
                    if(scrollOffset+visibleCount == itemCount)
                    {
                        scrollOffset = 0;
                        cursorIndex = 0;
                    }
                    else
                    {
                        scrollOffset = ++scrollOffset%itemCount;
                    }
                }
                else
                {
                    cursorIndex = ++cursorIndex%visibleCount;
                }
                break;
            }
            case Canvas.FIRE:
            {
                // Settings are written only when updateSettingsBits changes the packed value, so
                // confirming without a change saves nothing.
                int bitsBefore = GameAssets.settingsBits;
                GameAssets.updateSettingsBits();
                if (bitsBefore != GameAssets.settingsBits)
                {
                    GameAssets.saveSettings(true);
                }
                itemChosen = 1;
                break;
            }
        }
        clearKeyInput();
    }

    /**
     * Flips the setting of the highlighted item when its id is 11 to 16. Item 11 goes through
     * toggleSound(-1), the others flip their flag directly, and any other id does nothing.
     */
    private void applyToggle()
    {
        switch(selectedItem())
        {
            case 11:
            {
                GameAssets.toggleSound(-1);
                break;
            }
            case 12:
            {
                GameAssets.musicOn = !GameAssets.musicOn;
                break;
            }
            case 13:
            {
                GameAssets.vibrateOn = !GameAssets.vibrateOn;
                break;
            }
            case 14:
            {
                GameAssets.hintsOn = !GameAssets.hintsOn;
                break;
            }
            case 15:
            {
                GameAssets.autoSave = !GameAssets.autoSave;
                break;
            }
            case 16:
            {
                GameAssets.fastMode = !GameAssets.fastMode;
                break;
            }
        }
    }

    /**
     * Runs this menu until it returns a next screen or null. The cursor flags and itemWidth set
     * first are read by drawMenuItem while painting.
     */
    public final GameMain step() throws Exception
    {
        showCursor = true;
        cursorFlag = false;
        if(mode != 0)
        {
            itemWidth = GameAssets.sprites[39].getWidth(0);
        }
        switch (mode)
        {
            case 1:
            {
                if (firstRun)
                {
                    firstRun = false;
                }
                break;
            }
            // Mode 4 hides the cursor; modes 2 and 5 keep it shown.
            case 2:
            case 4:
            case 5:
            {
                cursorFlag = false;
                switch (mode)
                {
                    case 4:
                    {
                        showCursor = false;
                    }
                }
            }
        }
        if(mode != 5)
        {
            setCommandLabels(GameAssets.texts[54], "");
        }
        // Mutes the MIDI player whenever the sound flag is off.
        MidiPlayer.setMuted(!GameAssets.soundOn);
        active = true;
        clearKeyInput();
        // Each pass, entered at the start and again after every sub-screen, replays sound 0 in
        // modes 0 and 1 and clears itemChosen, so the menu waits for a fresh choice.
        menuLoop:
        while (true)
        {
            if ((mode == 0)||(mode == 1))
            {
                GameAssets.sounds[0].play(0);
            }
            itemChosen = 0;
            while (true)
            {
                if(itemChosen == 1)
                {
                    // tick was set to 0 when the item was chosen, so the action runs three frames
                    // after the press, about 600 ms. Keys are not read in between.
                    if(tick > 2)
                    {
                        switch (selectedItem())
                        {
                            // Starts a run in game mode 0. It clears the streak fields, resets the
                            // shared game state and sets the state of each of the eight characters
                            // in wheelOrder to -1 before opening the character wheel.
                            case 0:
                            {
                                GameAssets.gameState.gameMode = 0;
                                GameAssets.gameState.lastPlaceStreak = 0;
                                GameAssets.gameState.accumulator = 0;
                                GameAssets.gameState.lastPlaceCharacter = -1;
                                GameAssets.gameState.reset();
                                for(int i = 0;i < 8;i++)
                                {
                                   GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[i]] = -1;
                                }
                                return new CharacterWheelScreen(12);
                            }
                            case 1:
                            {
                                // Game mode 1 copies nine default slot values into
                                // CardHand.characterLevels, zeroes column 7 of each character's
                                // stats and shows text screen 17. A first record value of -1
                                // cannot index a character, so the wheel opens first; otherwise
                                // the story map opens.
                                GameAssets.gameState.gameMode = 1;
                                for(int i = 0;i < 9;i++)
                                {
                                   CardHand.characterLevels[i] = GameAssets.defaultSlots[i];
                                }
                                for(int i = 0;i < 8;i++)
                                {
                                   GameAssets.charStats[i][7] = 0;
                                }
                                GameMain.startScreen(new TextScreen(17));
                                if(GameAssets.playerRecord[0] == -1)
                                {
                                    for(int i = 0;i < 8;i++)
                                    {
                                       GameAssets.gameState.characterStates[GameAssets.gameState.wheelOrder[i]] = -1;
                                    }
                                    return new CharacterWheelScreen(12);
                                }
                                return new StoryMapScreen(0);
                            }
                            case 2:
                            {
                                GameMain.startScreen(new MenuScreen(16));
                                continue menuLoop;
                            }
                            case 3:
                            {
                                // The options menu gets this screen as parentScreen and runs until
                                // it returns; then the outer loop restarts.
                                MenuScreen optionDlg = new MenuScreen(5);
                                optionDlg.parentScreen = this;
                                clearKeyInput();
                                GameMain.startScreen(optionDlg);
                                continue menuLoop;
                            }
                            case 4:
                            {
                                GameMain.openLink(0, null);
                                continue menuLoop;
                            }
                            case 5:
                            {
                                GameMain.startScreen(new RecordsScreen(0));
                                continue menuLoop;
                            }
                            case 6:
                            {
                                // Only value 2 from this dialog resets the options.
                                ChoiceDialog choice = new ChoiceDialog(9, -1, -1);
                                choice.parentScreen = this;
                                GameMain.startScreen(choice);
                                if(choice.getSelectedValue() == 2)
                                {
                                    GameAssets.resetOptions();
                                }
                                continue menuLoop;
                            }
                            case 7:
                            {
                                GameMain.startScreen(new TextScreen(6));
                                return null;
                            }
                            // Items 8 and 10 end the menu with null. A caller that ran it through
                            // startScreen, such as the story map's pause menu, tells them apart
                            // with selectedItem.
                            case 8:
                            case 10:
                            {
                                return null;
                            }
                            case 9:
                            {
                                GameMain.startScreen(new StoryMapScreen(1));
                                continue menuLoop;
                            }
                            case 11:
                            {
                                // In mode 4, confirming item 11 goes to the title screen.
                                // Elsewhere it only restarts the loop, because left and right
                                // already do the toggling.
                                if (mode == 4)
                                {
                                    return new MenuScreen(0);
                                }
                                continue menuLoop;
                            }
                            // Items 19 to 23 open text screens 0 to 4.
                            case 19:
                            {
                                GameMain.startScreen(new TextScreen(0));
                                continue menuLoop;
                            }
                            case 20:
                            {
                                GameMain.startScreen(new TextScreen(1));
                                continue menuLoop;
                            }
                            case 21:
                            {
                                GameMain.startScreen(new TextScreen(2));
                                continue menuLoop;
                            }
                            case 22:
                            {
                                GameMain.startScreen(new TextScreen(3));
                                continue menuLoop;
                            }
                            case 23:
                            {
                                GameMain.startScreen(new TextScreen(4));
                                continue menuLoop;
                            }
                            default:
                            {
                                continue menuLoop;
                            }
                        }
                    }
                }
                else if ((navAction != 0)||(softKey != 0))
                {
                    // Input is read only while no choice is pending.
                    handleKey();
                    if(itemChosen == 1)
                    {
                        // Restarts tick so the delay before the action counts from this press.
                        tick = 0;
                    }
                    else if (backRequested)
                    {
                        // Set by the title screen's path in handleKey; goes to the main menu.
                        return new MenuScreen(1);
                    }
                    else if (purchaseRequested)
                    {
                        return new MenuScreen(7);
                    }
                }
                // Each pass waits 200 ms and advances the counters that paint reads.
                waitFrame(200);
                tick += 1;
                frameCounter += 1;
            }
        }
    }

}
