/*
 * A modal two-choice dialog: the constructor picks the option values, the message and the box size
 * from the dialog type, and step() shows it and polls keys until one is chosen. step() marks the
 * dialog shown and then loops every 200 ms, passing each pending key to handleKey(). handleKey()
 * moves the selection, pages the wrapped text or sets done. The loop ends a few frames after done
 * is set, and the caller then reads the chosen value with getSelectedValue(). paint() reads the
 * same fields (mode, selected, rotation, scrollIndex) to draw the box, the message or icon, the
 * wrapped text and the option buttons.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ChoiceDialog extends GameMain {

    private static final int TYPE_SELECTION = 0;
    private static final int TYPE_TEXT = 1;
    private static final int TYPE_TEXT_AND_SELECTION = 2;
    private static final int OVERLAY_HEIGHT = 72;
    private static final int TEXT_HEIGHT = 168;
    private static final int TITLE_BAR_WIDTH = 180;
    
    private int type;

    /**
     * Option values in display order; getSelectedValue() returns one of these, not the button
     * index.
     */
    private byte[] options;
    /**
     * Maps an option value to its button frame, for example option 2 to frame 14.
     */
    private byte[] optionFrames;
    private int selected;
    /**
     * Index of the option drawn in the first slot; it changes only when fewer slots are shown than
     * there are options.
     */
    private int rotation;
    private int mode;
    private int visibleCount;
    private int optionCount;
    private boolean shown;
    private boolean focused;
    private int buttonY;
    private int buttonX;

    private int width; // overlay width
    private int height; // overlay height
    private int offsetX; // overlay x offset
    private int offsetY; // overlay y offset
    
    private String message;
    private int iconSet;
    private int iconId;

    /**
     * First wrapped line shown; handleKey() moves it a page at a time.
     */
    public int scrollIndex;
    private String[] lines;
    private int linesPerPage;
    private int lineHeight;

    private int ticks;
    private int exitTicks;
    private int done;
    
    /**
     * Each case that sets options gives a 204-wide box, centred in a 264 by 264 area: height 72
     * puts offsetY at 96, and height 168 puts it at 48.
     */
    public ChoiceDialog(int type, int iconSet, int iconId) throws Exception {
        this.optionFrames = new byte[] { 12, 13, 14, 15 };
        this.selected = 0;
        this.rotation = 0;
        this.lineHeight = GameMain.getFontHeight(true);
        this.ticks = 0;
        
        this.type = type;
        this.iconSet = iconSet;
        this.iconId = iconId;

        focused = true;
        mode = TYPE_SELECTION;

        switch (this.type) {
        default:
            break;

        case 8:
        case 10:
            options = new byte[] { 2, 3 };
            width = 204;
            height = OVERLAY_HEIGHT;
            if (this.type == 8) {
                message = "\u662f\u5426\u9032\u5165\u6230\u5c40?";
            } else {
                message = "\u662f\u5426\u518d\u6230?";
            }
            break;

        case 9:
            options = new byte[] { 2, 3 };
            width = 204;
            height = TEXT_HEIGHT;
            message = GameAssets.texts[12];
            mode = TYPE_TEXT_AND_SELECTION;
            // Leaves 54 pixels for the title and the buttons; with a line height of 19 this gives
            // (168 - 54) / 19 = 6 lines per page.
            linesPerPage = (height - 54) / lineHeight;
            break;

        case 13:
            options = new byte[] { 1, 0 };
            width = 204;
            height = OVERLAY_HEIGHT;
            message = GameAssets.texts[87];
            break;
        }

        offsetX = (264 - width) / 2;
        offsetY = (264 - height) / 2;

        if (mode == TYPE_SELECTION || mode == TYPE_TEXT_AND_SELECTION) {
            selected = 0;
            rotation = 0;
            optionCount = options.length;
            visibleCount = optionCount;
            buttonX = 72;
            // Buttons sit 30 pixels above the box bottom, for example 96 + 72 - 30 = 138 for the
            // short box, and start at x 72.
            buttonY = offsetY + height - 30;
        }

        if (mode == TYPE_TEXT || mode == TYPE_TEXT_AND_SELECTION) {
            // Wraps to the box width less 18 pixels of margin, 186 for a 204-wide box.
            lines = GameMain.wrapText(message, width - 18);
        }
    }

    /**
     * Draws nothing until step() has set shown; the grid and the tiled box come first so that
     * later parts draw on top.
     */
    public final void paint(Graphics graphics) {
        if (!shown) {
            return;
        }

        GameMain.drawScreenGrid(graphics, 0);
        
        GameMain.drawTiled(graphics, GameAssets.sprites[4], offsetX + GameAssets.originX, offsetY + GameAssets.originY, width, height);
    
        if (mode == TYPE_SELECTION || mode == TYPE_TEXT_AND_SELECTION) {
            paintOptions(graphics, mode == TYPE_SELECTION);
        }

        if (mode == TYPE_TEXT || mode == TYPE_TEXT_AND_SELECTION) {
        	// In text-and-selection mode the text starts 18 pixels lower, leaving room for the
        	// title bar drawn next.
        	paintText(graphics, lines, linesPerPage, (GameMain.screenWidth - width)/2, (GameMain.screenHeight - height)/2 + (mode == TYPE_TEXT_AND_SELECTION ? 18 : 0));
        }

        if (mode == TYPE_TEXT_AND_SELECTION) {
            // A 180-wide title bar is centred in the box, 12 pixels in from each side of a
            // 204-wide box, with sprite frame 16 centred over it.
            GameAssets.drawPanel(graphics, 4, 9, GameAssets.originX + offsetX + (width - TITLE_BAR_WIDTH)/2, GameAssets.originY + offsetY + 12, TITLE_BAR_WIDTH);
            GameAssets.sprites[4].drawSprite(graphics, 16, GameAssets.originX + (264 - GameAssets.sprites[4].getWidth(16))/2, GameAssets.originY + offsetY + 6);
        }
    }

    /**
     * The message, or the icon when both iconSet and iconId are set, goes only above the buttons
     * in plain selection mode; text mode shows the title bar instead.
     */
    private void paintOptions(Graphics graphics, boolean withMessage) {
        if (withMessage) {
            if (iconSet != -1 && iconId != -1) {
                GameAssets.sprites[iconSet].drawSprite(
                		graphics, iconId, 
                		GameAssets.originX + (264 - GameAssets.sprites[iconSet].getWidth(iconId))/2, 
                		GameAssets.originY + offsetY + 12
                );
            } else {
            	GameAssets.drawLabel(
                		graphics, 
                		message, 
                		GameAssets.originX + (264 - GameMain.stringWidth(GameMain.getDefaultFont(), message)) / 2,
            			GameAssets.originY + offsetY + 12, 
                		0, 
                		16773632
                );
            }
        }

        for (int index = 0; index < visibleCount; ++index) {
            // Slot index picks the option at rotation + index, wrapping, so slots 0 and 1 hold
            // options[0] and options[1] while rotation is 0.
            byte option = options[(rotation + index) % optionCount];
            paintOption(
                graphics, 
                optionFrames[option], 
                GameAssets.originX + buttonX + index * 72,
                GameAssets.originY + buttonY, 
                focused,
                index == selected
            );
        }
    }
    
    private void paintText(Graphics graphics, String[] textLines, int count, int x, int y) {
        GameMain.setClipToScreen(graphics);
        GameMain.setColorValue(graphics, 0);

        // Stops at the page size or at the end of the lines, whichever comes first, so the last
        // page may be short.
        for (int index = 0; index < count && scrollIndex + index < textLines.length; ++index) {
        	GameMain.drawText(graphics, textLines[index + scrollIndex], x + 12, y + 12 + index * lineHeight);
        }
    }

    /**
     * Draws the option as a sprite frame when asSprite is set, otherwise as the text entry with
     * that index; the selection marker is then drawn 42 pixels right of and 6 pixels below the
     * button.
     */
    private static void paintOption(Graphics graphics, int frame, int x, int y, boolean asSprite, boolean isSelected) {
	    if (asSprite) {
	        GameAssets.sprites[4].drawSprite(graphics, frame, x, y);
	    } else {
	    	GameMain.stringWidth(GameMain.getDefaultFont(), GameAssets.texts[frame]);
	    	GameAssets.drawLabel(
	    			graphics, GameAssets.texts[frame], 
	    			x, y, 
	    			0, 
	    			16773632
	    	);
	    }
	
	    if (isSelected) {
        	GameAssets.sprites[3].drawSprite(graphics, 1, x + 42, y + 6);
	    }
    }

    /**
     * For type 13 with the first button selected this returns 1, because the options there are {1,
     * 0}.
     */
    public final int getSelectedValue() {
		return options[(rotation + selected) % optionCount];
    }

    private void handleKey() {
    	// The -6 soft key closes the dialog with the current selection, as does FIRE.
    	if (GameMain.softKey == -6) {
    		done = 1;
    	} else {
            switch (GameMain.navAction) {

            case Canvas.UP:
            case Canvas.LEFT:
                // In text-and-selection mode UP pages up and DOWN pages down; LEFT and RIGHT
                // still move the selection.
                if (mode == TYPE_TEXT_AND_SELECTION && GameMain.navAction == Canvas.UP) {
                    // Pages up but stops at 0: with 6 lines per page, 12 goes to 6 and 6 goes to
                    // 0.
                    scrollIndex = (scrollIndex > linesPerPage) ? (scrollIndex - linesPerPage) : 0;
                    break;
                }
                
            	// Rotates the options only at the first slot when some are hidden; with two
            	// options both are shown, so the selection simply wraps, 0 to 1.
            	if (selected == 0 && visibleCount < optionCount) {
                    rotation = (rotation - 1 + optionCount) % optionCount;
                	break;
                }
            	selected = (selected - 1 + visibleCount) % visibleCount;
                break;
            
            case Canvas.RIGHT:
            case Canvas.DOWN:
                if (mode == TYPE_TEXT_AND_SELECTION && GameMain.navAction == Canvas.DOWN) {
                    // advance a page only while lines remain past the current one
                	scrollIndex = (scrollIndex + linesPerPage) < lines.length ? (scrollIndex + linesPerPage) : scrollIndex;
                    break;
                }

                if (selected == visibleCount - 1 && visibleCount < optionCount) {
                	rotation = (rotation + 1) % optionCount;
                    break;
                }
                
            	selected = (selected + 1) % visibleCount;
                break;

            case Canvas.FIRE:
                done = 1;
                break;
            }
    	}

        // Clearing input after each handling makes one press act once.
        GameMain.clearKeyInput();
    }

    /**
     * Blocks until the user confirms and always returns null; the result is read afterwards
     * through getSelectedValue().
     */
    public final GameMain step() throws Exception {
    	switch (type) {
    	case 8:
    	case 10:
    	case 13:
    		// Types 8, 10 and 13 set the inherited tag to -1 before the dialog runs.
    		tag = -1;
    	default:
    		break;
    	}
    	
        setCommandLabels(GameAssets.texts[54], "");
        MidiPlayer.setMuted(!GameAssets.soundOn);
        shown = true;
        GameMain.clearKeyInput();
        
        if (type == 1) {
            GameAssets.sounds[0].play(0);
        }
        
        done = 0;
        
        while (true) {

        	// Keys are handled only before done is set; afterwards the loop keeps drawing frames
        	// until exitTicks passes 2.
        	if (done == 0) {
        		if (GameMain.navAction != 0 || GameMain.softKey != 0) {
                	handleKey();
                }
        	} else if (exitTicks > 2) {
        		break;
        	}
        	
        	GameMain.waitFrame(200L);
        	exitTicks++;
        	ticks++;
        }
        
        return null;
    }

}
