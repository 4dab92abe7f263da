/*
 * Runs the front-end menus, save-slot lists, paged text screens, shop and status screens as a
 * numbered state machine. update reads the key flags on GameScreen and dispatches on state to a
 * handler. The handler sets nextState and calls pushState to start a short fade, and
 * tickTransition then copies nextState into state and calls advanceState, which lays out and first
 * draws the new screen. pushCursor records the current state on stateStack so that Back can pop to
 * it. Drawing uses GameScreen's shared graphics, font and save data, and render rebuilds the whole
 * screen when GameScreen.resumeAvailable is set.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class GameScreen2 {

    /**
     * Current screen number; update, advanceState, drawCurrentScreen, drawOverlay and render all
     * switch on it, and unknown values fall to each switch's default.
     */
    public int state;
    /**
     * Fade countdown that tickTransition halves on each call: 8, 4, 2, 1, 0. The state change
     * therefore lands on the fourth update after pushState, and render uses the value as the line
     * step of the backdrop.
     */
    public byte transitionTimer;
    /**
     * Set by pushState and cleared by tickTransition; while true, update only ticks the fade, and
     * handleKeys skips its periodic redraw.
     */
    public boolean transitioning;
    /**
     * The splash and logo images are loaded in the constructor and dropped by releaseBuffers;
     * prepare loads every other image field.
     */
    private Image splashImage;
    private Image logoImage;
    /**
     * Null here means not loaded yet; prepare loads it only while it is still null, so repeated
     * prepare calls keep the existing image.
     */
    public Image arrowImage = null;
    private Image groundImage;
    private Image subHeaderImage;
    private Image headerImage;
    private Image bannerImage;
    private Image portraitImage;
    private Image altPortraitImage;
    private Image storyBackground;
    private Image titleBarImage;
    private Image panelImage;
    private Image slotImage;
    private Image valueSlotImage;
    private Image scrollArrowImage;
    /**
     * Loaded lazily in prepare or in advanceState case 5, and drawTitleScreen skips it while it is
     * null.
     */
    public Image hintImage;
    /**
     * Shared start position whose meaning depends on the screen: the first visible entry in the
     * shop list, the page index on the status screen, and the text position a paged screen starts
     * from.
     */
    public static int scrollOffset;
    /**
     * Holds the value returned by the last font.drawWrapped call and is passed back as the next
     * page's start. Callers treat 0 as the text having ended, for example to choose the screen
     * after a paged text.
     */
    public static int selection;
    /**
     * Value of selection before the latest drawWrapped call; drawEntry uses it so the OK label
     * stays while the last page of a description is shown.
     */
    public static int previousSelection;
    /**
     * updateIdle advances once frameStartTime is at least 3000 ms past this, so a timeout set to
     * now plus 2000 fires about five seconds later.
     */
    public long timeoutAt;
    /**
     * State that tickTransition will enter when the fade ends; set by handlers before pushState
     * and by advanceState for screens that move on by themselves.
     */
    public int nextState;
    /**
     * Number of rows shown at once; when it differs from maxItems, handleKeys scrolls the list
     * instead of only moving the cursor.
     */
    private byte itemCount;
    /**
     * Cursor row within the visible rows; the absolute entry is scrollOffset + localIndex, as in
     * the shop screen.
     */
    private byte localIndex;
    /**
     * Text id passed to the font routines for the rows of the current layout.
     */
    private byte menuText;
    /**
     * For centered layouts this is the centre x of each row, otherwise the left edge.
     */
    private byte originX;
    private byte rowHeight;
    /**
     * Total number of entries the cursor can reach; setLayout sets it equal to itemCount, and
     * drawHighScores raises it to 10 afterwards.
     */
    private byte maxItems;
    /**
     * Banner layout for paged story text; updateList reads it from a marker inside the text and
     * drawBanner draws the matching background.
     */
    private byte subState;
    private boolean centered;
    private short originY;
    private short scrollY;
    /**
     * Marks a dialog open over the current list, such as the overwrite prompt in state 6 or the
     * purchase prompt in state 15. While true, handleKeys ignores up and down, Back closes the
     * dialog, and render draws the dialog over the frame.
     */
    private boolean pending;
    /**
     * Number of entries in use in stateStack and savedCursors; 0 means Back has nowhere to pop to.
     */
    public static byte stackDepth;
    /**
     * States to return to on Back, filled by pushCursor at index stackDepth. It has five slots, so
     * at most five states can be stacked at once.
     */
    private byte[] stateStack;
    /**
     * Cursor row per stack level; pushCursor clears the slot it fills, and advanceState copies
     * savedCursors[stackDepth] into localIndex when entering several list states.
     */
    public static byte[] savedCursors = { 0, 0, 0, 0, 0 };
    /**
     * starX holds one x per screen row; starY and starPhase hold the row and blink phase of every
     * eighth row's twinkling star.
     */
    private short[] starX;
    private short[] starY;
    private byte[] starPhase;
    /**
     * When true, state 12 offers OK only while more text remains, as in any other paged screen.
     */
    public static boolean suppressHint;
    /**
     * Screen that receives load progress in prepare; it is static, so a newer instance replaces it
     * for all code.
     */
    public static GameScreen game;
    /**
     * Set while prepare is loading; prepare also reloads if it finds this still set, and it clears
     * the flag at its end.
     */
    public static boolean loading = false;
    /**
     * While set, update waits only for OK, and render shows the pause text over the title
     * background.
     */
    public static boolean paused = false;
    /**
     * Counts down once per handleKeys call and gates auto-repeat of a held up or down key. A move
     * sets it to 5, so the held key repeats on the fifth later call; the initial -1 never reaches
     * 0, so holding does nothing until a first press.
     */
    public static long keyRepeatTimer = -1L;

    /**
     * Only the splash and logo images are loaded here; all the cursor fields it resets are static,
     * so a new instance also resets them for every other user.
     */
    public GameScreen2(GameScreen screen) {
        stateStack = new byte[] { 0, 0, 0, 0, 0 };
        transitionTimer = 8;
        scrollOffset = 0;
        selection = 0;
        stackDepth = 0;
        state = 0;
        pending = false;
        splashImage = Geometry.loadImage(7);
        logoImage = Geometry.loadImage(63);
        game = screen;
    }

    /**
     * Loads the menu images and builds the star arrays, reporting progress from 10 to 100 through
     * the screen. The block runs on the first call, after releaseBuffers has nulled starX, or if
     * an earlier load left the loading flag set. After it, the cursor stack is cleared on every
     * call, with stateStack[0] set to 5 and depth 0, so each call resets menu navigation.
     */
    public final void prepare() {
        if (starX == null || loading) {
            loading = true;
            GameScreen.loading = true;
            game.setLoadProgress(10);
            if (arrowImage == null) {
                arrowImage = Geometry.loadImage(60);
            }
            game.setLoadProgress(20);
            if (groundImage == null) {
                groundImage = Geometry.loadImage(21);
            }
            game.setLoadProgress(30);
            if (headerImage == null) {
                headerImage = Geometry.loadImage(48);
            }
            game.setLoadProgress(40);
            if (subHeaderImage == null) {
                subHeaderImage = Geometry.loadImage(47);
            }
            game.setLoadProgress(45);
            if (portraitImage == null) {
                portraitImage = Geometry.loadImage(61);
            }
            game.setLoadProgress(50);
            if (altPortraitImage == null) {
                altPortraitImage = Geometry.loadImage(36);
            }
            game.setLoadProgress(55);
            if (bannerImage == null) {
                bannerImage = Geometry.loadImage(18);
            }
            game.setLoadProgress(60);
            if (storyBackground == null) {
                storyBackground = Geometry.loadImage(66);
            }
            game.setLoadProgress(65);
            if (titleBarImage == null) {
                titleBarImage = Geometry.loadImage(46);
            }
            game.setLoadProgress(70);
            if (panelImage == null) {
                panelImage = Geometry.loadImage(2);
            }
            game.setLoadProgress(75);
            if (slotImage == null) {
                slotImage = Geometry.loadImage(19);
            }
            game.setLoadProgress(80);
            if (valueSlotImage == null) {
                valueSlotImage = Geometry.loadImage(11);
            }
            game.setLoadProgress(90);
            if (scrollArrowImage == null) {
                scrollArrowImage = Geometry.loadImage(5);
            }
            // Rows-to-stars ratio: a 208 pixel high screen gets 208 x positions and 208 >> 3 = 26
            // twinkling stars.
            starX = new short[GameScreen.screenHeight];
            starY = new short[GameScreen.screenHeight >> 3];
            starPhase = new byte[GameScreen.screenHeight >> 3];
            // initStars needs groundImage, so it must run after the loads above.
            initStars();
            game.setLoadProgress(100);
            GameScreen.loading = false;
        }
        // The hint image is drawn by the title screen; it is only loaded here when the next screen
        // is state 5 or lower.
        if (nextState <= 5 && hintImage == null) {
            hintImage = Geometry.loadImage(64);
        }
        for (int index = 0; index < savedCursors.length; index++) {
            savedCursors[index] = 0;
            stateStack[index] = 0;
        }
        stateStack[0] = 5;
        stackDepth = 0;
        scrollOffset = 0;
        selection = 0;
        pending = false;
        loading = false;
        System.gc();
    }

    /**
     * After this, prepare rebuilds the stars on its next call, but nothing shown here reloads the
     * splash or logo images.
     */
    public final void releaseBuffers() {
        splashImage = null;
        logoImage = null;
        starX = null;
        starY = null;
        starPhase = null;
        System.gc();
    }

    // One random x per screen row, plus a random row and blink phase for every eighth star.
    private void initStars() {
        int index;
        for (index = 0; index < GameScreen.screenHeight; index++) {
            int rand = GameScreen.random.nextInt();
            // Taking the absolute remainder maps any nextInt value into 0 to screenWidth - 1; for
            // example -250 % 176 is -74, which becomes 74.
            starX[index] = (short) ((rand % GameScreen.screenWidth) < 0 ? (rand % GameScreen.screenWidth) * -1 : (rand % GameScreen.screenWidth));
        }
        // index is reused as the height above the ground image, so stars only appear in the sky.
        // It is also the divisor below, so the ground image must be shorter than the screen.
        index = GameScreen.screenHeight - groundImage.getHeight();
        for (int star = 0; star < GameScreen.screenHeight >> 3; star++) {
            int rand = GameScreen.random.nextInt();
            starY[star] = (short) ((rand % index) < 0 ? (rand % index) * -1 : (rand % index));
            int rand2 = GameScreen.random.nextInt();
            // Starting phases are spread over 0 to 15 so that the stars blink out of step.
            starPhase[star] = (byte) ((rand2 % 16) < 0 ? (rand2 % 16) * -1 : (rand2 % 16));
            System.gc();
        }
    }

    /**
     * Plots one fixed dot per screen row, then moves every twinkling star's phase on by one. Each
     * twinkling star reuses the x of its own row from starX, so its cross is centered on an
     * existing dot.
     */
    private void drawStars() {
        GameScreen.graphics.setColor(13684944);
        for (int row = 0; row < GameScreen.screenHeight; row++) {
            GameScreen.graphics.drawLine(starX[row], row, starX[row], row);
        }
        for (int star = (GameScreen.screenHeight >> 3) - 1; star >= 0; star--) {
            starPhase[star] = (byte) (starPhase[star] + 1);
            // When a phase reaches 16 it is given a new random start instead of 0, which varies
            // the length of each star's next cycle.
            if (starPhase[star] >= 16) {
                int rand = GameScreen.random.nextInt();
                starPhase[star] = (byte) ((rand % 16) < 0 ? (rand % 16) * -1 : (rand % 16));
            }
            // Stars in the visible part of their phase are drawn as a small cross.
            if (starPhase[star] >= 4) {
                short row = starY[star];
                GameScreen.graphics.drawLine(starX[row] - 1, row, starX[row] + 1, row);
                GameScreen.graphics.drawLine(starX[row], row - 1, starX[row], row + 1);
            }
        }
    }

    /**
     * Background for the default states: a black fill and stars, the header and subheader aligned
     * to the right edge one under the other, and the ground image centered at the bottom.
     */
    private void drawHud() {
        fillScreen(0);
        drawStars();
        GameScreen.drawImage(headerImage, GameScreen.screenWidth - headerImage.getWidth(), 0);
        GameScreen.drawImage(subHeaderImage, GameScreen.screenWidth - subHeaderImage.getWidth(), headerImage.getHeight());
        GameScreen.drawImage(groundImage, (GameScreen.screenWidth - groundImage.getWidth()) >> 1, GameScreen.screenHeight - groundImage.getHeight());
    }

    private void drawTitleScreen() {
        fillScreen(0);
        drawStars();
        // The hint image sits a quarter of the way down the screen.
        int hintY = GameScreen.screenHeight >> 2;
        if (hintImage != null) {
            GameScreen.drawImage(hintImage, (GameScreen.screenWidth - hintImage.getWidth()) >> 1, hintY);
        }
        if (groundImage != null) {
            // The ground is raised by a quarter of its own height, and the strip below it is then
            // painted black; with a 40 pixel ground it is drawn at screenHeight - 50 and the black
            // strip starts at screenHeight - 10.
            GameScreen.drawImage(groundImage, (GameScreen.screenWidth - groundImage.getWidth()) >> 1,
                    GameScreen.screenHeight - groundImage.getHeight() - (groundImage.getHeight() >> 2));
        }
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRect(0, GameScreen.screenHeight - (groundImage.getHeight() >> 2), GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Background for states 12 and 13: a centered title bar, the panel image at the left, and two
     * text blocks chosen from the first byte of the current save slot.
     */
    private void drawPanel() {
        GameScreen.graphics.drawImage(titleBarImage, GameScreen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
        GameScreen.drawImage(panelImage, -1, 0);
        int textY = titleBarImage.getHeight() >> 2;
        int panelWidth;
        // textX is panelWidth - 5 plus half the width left beside the panel; for a 60 wide panel
        // on a 176 wide screen that is 55 + 58 = 113.
        int textX = (panelWidth = panelImage.getWidth()) - 5 + ((GameScreen.screenWidth - panelWidth) >> 1);
        GameScreen.font.drawWrapped(GameScreen.graphics, textX, textY, 2,
                61 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0], 0, true, rowHeight);
        GameScreen.font.drawWrapped(GameScreen.graphics, textX, textY + (GameScreen.font.lineHeight << 1), 2,
                74 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0], 0, true, rowHeight);
    }

    /**
     * Background for state 16: a rounded green field inset 5 pixels on every side, under the title
     * bar.
     */
    private void drawRoundedFrame() {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(4, 135, 0);
        GameScreen.graphics.fillRoundRect(5, 5, GameScreen.screenWidth - 10, GameScreen.screenHeight - 10, 10, 10);
        GameScreen.graphics.drawImage(titleBarImage, GameScreen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
    }

    /**
     * The clip is reset first because many helpers leave it narrowed to a single icon or arrow.
     */
    private void fillScreen(int color) {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(color);
        GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * Draws only the background for the current state; drawFrame and the other callers add the
     * rows and cursor on top.
     */
    private void drawCurrentScreen() {
        switch (state) {
            default:
                drawHud();
                return;
            case 5:
                drawTitleScreen();
                break;
            case 15:
                drawHighScores();
                return;
            case 16:
                drawRoundedFrame();
                return;
            case 17:
                drawBanner();
                return;
            case 12:
            case 13:
                drawPanel();
                break;
        }
    }

    /**
     * Forwards the text id of the right soft key to GameMidlet; callers pass -1 where they give no
     * text id.
     */
    public static final void setOkLabel(int text) {
        GameMidlet.setOkCommand(text);
    }

    public static final void setBackLabel(int text) {
        GameMidlet.setBackCommand(text);
    }

    /**
     * The back label is set before the OK label.
     */
    public static final void setSoftKeys(int backText, int okText) {
        setBackLabel(backText);
        setOkLabel(okText);
    }

    /**
     * Full-screen splash helper for states 3 and 4. The state check lets only states 0, 3 and 4
     * set soft keys here.
     */
    private void drawImageCentered(Image image, int color) {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        fillScreen(color);
        GameScreen.drawImage(image, (GameScreen.screenWidth - image.getWidth()) >> 1,
                (GameScreen.screenHeight - image.getHeight()) >> 1);
        if (state < 5 && state != 2 && state != 1) {
            setSoftKeys(128, -1);
        }
    }

    /**
     * Draws a full-screen wrapped text starting from selection and stores where it stopped. It
     * returns early if the graphics or font are not set yet, so it can run before they exist.
     */
    private void drawMenu(int text, int color) {
        if (GameScreen.graphics == null || GameScreen.font == null) {
            return;
        }
        fillScreen(color);
        previousSelection = selection;
        // The row limit leaves two lines of margin; for example a 208 high screen with 13 pixel
        // lines allows 208 / 13 - 2 = 14 rows.
        selection = GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, 10,
                (GameScreen.screenHeight / GameScreen.font.lineHeight) - 2, text, selection, true, GameScreen.font.lineHeight);
        if (state < 5 && state != 2 && state != 1) {
            setSoftKeys(128, -1);
        }
    }

    /**
     * Draws one line of menuText at scrollY starting from scrollOffset, then the rest of the page
     * one line lower. updateScroll moves scrollY up each call, which makes the text crawl. State
     * 23 gets a language-dependent back label and no OK label.
     */
    private void drawList() {
        drawCurrentScreen();
        previousSelection = selection;
        selection = GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, scrollY, 1,
                menuText, scrollOffset, true, GameScreen.font.lineHeight);
        // The second call only runs while the first line did not end the text, and it continues
        // from where that line stopped.
        if (selection != 0) {
            GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, scrollY + GameScreen.font.lineHeight, itemCount,
                    menuText, selection, true, GameScreen.font.lineHeight);
        }
        if (state != 23) {
            setSoftKeys(14, 12);
        } else {
            setSoftKeys(11 + GameScreen.language, -1);
        }
    }

    /**
     * Background for state 15: the HUD, a heading, and as many pairs of slot and value images as
     * fit, up to 10. It also calls setLayout so that the rows line up with the slots, which sets
     * itemCount to the number of visible slots.
     */
    private void drawHighScores() {
        drawHud();
        GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, GameScreen.font.lineHeight, 100);
        int freeHeight;
        int slotCount;
        // Example: a 208 high screen with 13 pixel lines leaves 208 - 52 = 156 pixels; a 24 pixel
        // slot plus a 3 pixel gap gives 156 / 27 = 5 visible slots.
        if ((slotCount = (freeHeight = GameScreen.screenHeight - (GameScreen.font.lineHeight << 2)) / (slotImage.getHeight() + 3)) > 10) {
            slotCount = 10;
        }
        int slotY = GameScreen.font.lineHeight * 3;
        int slotX;
        // The slot and value images and the 3 pixel gap between them are centered as one pair;
        // valueX starts just after the gap.
        int valueX = (slotX = ((GameScreen.screenWidth - slotImage.getWidth() - valueSlotImage.getWidth()) - 3) >> 1) + slotImage.getWidth() + 3;
        // Row y is moved down by half the difference between slot height and line height, so that
        // the text sits vertically centered in each slot.
        setLayout(slotCount, 101, slotX + 3, slotY + ((slotImage.getHeight() - GameScreen.font.lineHeight) >> 1), slotImage.getHeight() + 3, false);
        // Ten entries exist but only slotCount rows show, so raising maxItems after setLayout lets
        // handleKeys scroll the list.
        maxItems = 10;
        GameScreen.font.drawGlyphs(GameScreen.graphics, (originX - 7) + slotImage.getWidth() + (valueSlotImage.getWidth() >> 1),
                slotY - GameScreen.font.lineHeight - 2, 125);
        for (int slot = 0; slot < slotCount; slot++) {
            GameScreen.drawImage(slotImage, slotX, slotY);
            GameScreen.drawImage(valueSlotImage, valueX, slotY);
            slotY += slotImage.getHeight() + 3;
        }
    }

    /**
     * Draws the on or off text for a row, chosen by saveData[80], 5 pixels after the row's own
     * label. For centered layouts the label starts half its width left of originX.
     */
    private void drawItemRow(int row) {
        int rowX;
        if (centered) {
            rowX = originX - (GameScreen.font.glyphWidth(menuText, GameScreen.font.glyphSpan(row, menuText)) >> 1);
        } else {
            rowX = originX;
        }
        GameScreen.font.drawGlyphs(GameScreen.graphics,
                rowX + GameScreen.font.glyphWidth(menuText, GameScreen.font.glyphSpan(row, menuText)) + 5, originY + (rowHeight * row),
                (GameScreen.saveData[80] == 1) ? 17 : 18);
    }

    /**
     * Covers the screen in black, either solid or as horizontal lines every step pixels; render
     * passes the fade timer and drawDialogBox passes 2.
     */
    private void fillBackdrop(int step) {
        GameScreen.graphics.setColor(0);
        byte startX = 0;
        short startY = 0;
        int width = GameScreen.screenWidth;
        int areaHeight = GameScreen.screenHeight;
        // A dialog over the state's own screen, other than state 16, only covers the list area:
        // itemCount lines from originY, inset by originX on both sides when the rows are left
        // aligned.
        if (state == nextState && state != 16) {
            if (!centered) {
                startX = originX;
                width = GameScreen.screenWidth - (startX << 1);
            }
            startY = originY;
            areaHeight = itemCount * GameScreen.font.lineHeight;
        }
        // A step of 1 or 0 means a solid fill, which is the last frame of a fade; with step 4, one
        // line in four is drawn.
        if (step <= 1) {
            GameScreen.graphics.fillRect(startX, startY, width, areaHeight);
            return;
        }
        for (int y = startY; y < startY + areaHeight; y += step) {
            GameScreen.graphics.drawLine(startX, y, startX + width, y);
        }
    }

    /**
     * Draws arrows left and right of the selected row, each clipped to half the arrow image's
     * height. On odd ticks the image is drawn half its height higher, so the two halves alternate
     * as animation frames.
     */
    private void drawArrowPair() {
        int x = centered ? (originX - (GameScreen.font.glyphWidth(menuText, GameScreen.font.glyphSpan(localIndex, menuText)) >> 1)) : originX;
        GameScreen.graphics.setClip(x - 5 - arrowImage.getWidth(), 2 + originY + (rowHeight * localIndex),
                arrowImage.getWidth(), arrowImage.getHeight() >> 1);
        GameScreen.drawImage(arrowImage, (x - 5) - arrowImage.getWidth(),
                ((2 + originY) + (rowHeight * localIndex)) - ((GameScreen.tick & 1) * (arrowImage.getHeight() >> 1)));
        // In state 11 the right arrow moves past the on or off text that drawItemRow adds after
        // the label.
        if (state == 11) {
            x += 5 + GameScreen.font.glyphWidth((GameScreen.saveData[80] == 1) ? 17 : 18, 0);
        }
        GameScreen.graphics.setClip((x + 5) + GameScreen.font.glyphWidth(menuText, GameScreen.font.glyphSpan(localIndex, menuText)),
                2 + originY + (rowHeight * localIndex), arrowImage.getWidth(), arrowImage.getHeight() >> 1);
        GameScreen.drawImage(arrowImage, (x + 5) + GameScreen.font.glyphWidth(menuText, GameScreen.font.glyphSpan(localIndex, menuText)),
                ((2 + originY) + (rowHeight * localIndex)) - ((GameScreen.tick & 1) * (arrowImage.getHeight() >> 1)));
    }

    /**
     * Same as drawArrowPair, but the arrow spacing uses the width of menuText from offset 0 for
     * every row, matching the single-width layout that states 6 and 7 center on.
     */
    private void drawArrowPairSmall() {
        int x = centered ? (originX - (GameScreen.font.glyphWidth(menuText, 0) >> 1)) : originX;
        GameScreen.graphics.setClip((x - 5) - arrowImage.getWidth(), 2 + originY + (rowHeight * localIndex),
                arrowImage.getWidth(), arrowImage.getHeight() >> 1);
        GameScreen.drawImage(arrowImage, (x - 5) - arrowImage.getWidth(),
                ((2 + originY) + (rowHeight * localIndex)) - ((GameScreen.tick & 1) * (arrowImage.getHeight() >> 1)));
        GameScreen.graphics.setClip((x + 5) + GameScreen.font.glyphWidth(menuText, 0),
                2 + originY + (rowHeight * localIndex), arrowImage.getWidth(), arrowImage.getHeight() >> 1);
        GameScreen.drawImage(arrowImage, (x + 5) + GameScreen.font.glyphWidth(menuText, 0),
                ((2 + originY) + (rowHeight * localIndex)) - ((GameScreen.tick & 1) * (arrowImage.getHeight() >> 1)));
    }

    /**
     * Outlines the selected slot and its value slot with rounded frames. originX - 3 is slotX
     * because setLayout was given slotX + 3, and the y offset undoes the centering of the text
     * inside the slot.
     */
    private void drawHighlightFrame() {
        GameScreen.graphics.setColor(4, 240, 0);
        GameScreen.graphics.drawRoundRect(originX - 3,
                originY + (rowHeight * localIndex) - ((slotImage.getHeight() - GameScreen.font.lineHeight) >> 1),
                slotImage.getWidth(), slotImage.getHeight(), 8, 8);
        GameScreen.graphics.drawRoundRect(originX + slotImage.getWidth(),
                originY + (rowHeight * localIndex) - ((slotImage.getHeight() - GameScreen.font.lineHeight) >> 1),
                valueSlotImage.getWidth(), slotImage.getHeight(), 8, 8);
    }

    /**
     * Chooses the cursor decoration for the current state; handleKeys calls it alone between full
     * redraws so that the arrows keep animating.
     */
    private void drawOverlay() {
        switch (state) {
            default:
                drawArrowPair();
                return;
            case 6:
            case 7:
                drawArrowPairSmall();
                break;
            case 15:
                drawHighlightFrame();
                return;
        }
    }

    private void drawItems() {
        // The whole list is drawn from text offset 0; the cursor is drawn separately by
        // drawOverlay.
        GameScreen.font.drawWrapped(GameScreen.graphics, originX, originY, itemCount, menuText, 0, centered, rowHeight);
    }

    /**
     * Each row shows its own text id, firstText + scrollOffset + row; with scrollOffset 2, row 0
     * shows text 103.
     */
    private void drawRows(int firstText) {
        for (int row = 0; row < itemCount; row++) {
            GameScreen.font.drawGlyphs(GameScreen.graphics, originX,
                    originY + (rowHeight * row), firstText + scrollOffset + row);
        }
    }

    /**
     * Lists the five save slots. Each row shows text 2 followed by the slot number, and on the
     * right either text 8 when the slot's first save byte is 0, or text 3 with that byte plus one.
     */
    private void drawSettingsRows() {
        GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, 10, 122);
        for (int slot = 0; slot < 5; slot++) {
            byte labelX = originX;
            byte[] buffer = GameScreen.font.formatNumber(slot + 1);
            GameScreen.font.drawGlyphs(GameScreen.graphics, originX,
                    originY + (rowHeight * slot), 2);
            GameScreen.font.drawText(GameScreen.graphics, labelX + GameScreen.font.glyphWidth(2, 0),
                    originY + (rowHeight * slot), buffer);
            int statusX = GameScreen.screenWidth - originX;
            if (GameScreen.saveData[(slot * 16) + 0] == 0) {
                statusX -= GameScreen.font.glyphWidth(8, 0);
                GameScreen.font.drawGlyphs(GameScreen.graphics, statusX,
                        originY + (rowHeight * slot), 8);
            } else {
                statusX -= GameScreen.font.glyphWidth(3, 0);
                GameScreen.font.drawGlyphs(GameScreen.graphics, statusX,
                        originY + (rowHeight * slot), 3);
                byte[] buffer2 = GameScreen.font.formatNumber(GameScreen.saveData[(slot * 16) + 0] + 1);
                GameScreen.font.drawText(GameScreen.graphics,
                        statusX + (GameScreen.font.glyphWidth(3, 0) - GameScreen.font.measureTextFrom(buffer2, 0)),
                        originY + (rowHeight * slot), buffer2);
            }
        }
    }

    private void drawScreenContents() {
        switch (state) {
            default:
                drawItems();
                break;
            case 6:
            case 7:
                drawSettingsRows();
                break;
            // Shop list: a name, a price when it is nonzero and an icon on each visible row, with
            // scroll arrows when more entries exist above or below.
            case 15: {
                drawRows(101);
                int downArrowY = 0;
                for (int row = 0; row < itemCount; row++) {
                    GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    if (Effect.prices[scrollOffset + row] != 0) {
                        GameScreen.font.drawText(GameScreen.graphics, (originX - 7) + slotImage.getWidth() + (valueSlotImage.getWidth() >> 1),
                                originY + (rowHeight * row), GameScreen.font.formatNumber(Effect.prices[scrollOffset + row]));
                    }
                    // Effect.iconImage is a vertical strip of cells. The clip shows a single cell,
                    // and the image is shifted up by cellHeight times the entry index so that
                    // entry's cell falls inside the clip; entry 3 is drawn 3 * cellHeight higher.
                    GameScreen.graphics.setClip(1 + originX + slotImage.getWidth() - 6 - GameLevel.cellWidth,
                            originY + (rowHeight * row) + 1, GameLevel.cellWidth, GameLevel.cellHeight);
                    GameScreen.drawImage(Effect.iconImage, 1 + originX + slotImage.getWidth() - 6 - GameLevel.cellWidth,
                            (originY + (rowHeight * row) - (GameLevel.cellHeight * (scrollOffset + row))) + 1);
                }
                // Scroll hints below and above the visible rows.
                if (scrollOffset + itemCount < 10) {
                    int downArrowX = (GameScreen.screenWidth - scrollArrowImage.getWidth()) >> 1;
                    downArrowY = originY + (rowHeight * itemCount) - (scrollArrowImage.getHeight() >> 1);
                    GameScreen.graphics.setClip(downArrowX, downArrowY, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() >> 1);
                    // The down arrow shows the lower half of the scroll arrow image by drawing it
                    // half its height higher within a half-height clip; the up arrow below shows
                    // the upper half.
                    GameScreen.drawImage(scrollArrowImage, downArrowX, downArrowY - (scrollArrowImage.getHeight() >> 1));
                }
                if (scrollOffset != 0) {
                    int upArrowX = (GameScreen.screenWidth - scrollArrowImage.getWidth()) >> 1;
                    int upArrowY = originY - scrollArrowImage.getHeight();
                    GameScreen.graphics.setClip(upArrowX, upArrowY, scrollArrowImage.getWidth(), scrollArrowImage.getHeight() >> 1);
                    GameScreen.drawImage(scrollArrowImage, upArrowX, upArrowY);
                }
                GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                break;
            }
        }
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // State 2 draws its own language-dependent heading and soft keys; other list states offer
        // back only when there is a stacked state to return to.
        if (state != 2) {
            if (stackDepth != 0) {
                setSoftKeys(14, 16);
            } else {
                setSoftKeys(-1, 16);
            }
        } else {
            GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, 10, 16 + GameScreen.language);
            setSoftKeys(6 + GameScreen.language, 1 + GameScreen.language);
        }
    }

    /**
     * Order matters: background, then rows, then cursor. The clip is reset between steps because
     * each helper may leave it narrowed.
     */
    private void drawFrame() {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawCurrentScreen();
        drawScreenContents();
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        drawOverlay();
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        // State 11 also draws the on or off text after row 0.
        if (state == 11) {
            drawRowsUpTo(1);
        }
    }

    /**
     * Fills a dialog: text 9 as a one-line heading at the top and the body four lines above the
     * box bottom. Below stage 12, and for text ids 123 and 10, the body gets three rows and soft
     * keys 20 and 19; otherwise it gets one row and keys 14 and 13.
     */
    private void drawHeaderLine(int text, int y, int height) {
        GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1,
                y, 1, 9, 0, true, GameScreen.font.lineHeight);
        if (GameLevel.stage < 12 || text == 123 || text == 10) {
            GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1,
                    (y + height) - (GameScreen.font.lineHeight << 2), 3, text, 0, true, GameScreen.font.lineHeight);
            setSoftKeys(20, 19);
        } else {
            GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1,
                    (y + height) - (GameScreen.font.lineHeight << 2), 1, text, 0, true, GameScreen.font.lineHeight);
            setSoftKeys(14, 13);
        }
    }

    /**
     * Fills the dialog box for the current state; x, y, width and height are the inner area from
     * drawDialogBox.
     */
    private void drawEntry(int x, int y, int width, int height) {
        switch (state) {
            case 14:
                drawHeaderLine(10, y, height);
                break;
            case 13:
                drawHeaderLine(32, y, height);
                break;
            case 22:
            case 25:
                drawHeaderLine(123, y, height);
                break;
            case 6:
                drawHeaderLine(5, y, height);
                break;
            case 15:
                // Draws the selected entry's icon cell from the strip, using the same index math
                // as the list in drawScreenContents.
                GameScreen.graphics.setClip(x, y, GameLevel.cellWidth, GameLevel.cellHeight);
                GameScreen.drawImage(Effect.iconImage, x,
                        y - (GameLevel.cellHeight * (scrollOffset + localIndex)));
                // The first five entries show a 7 by 8 piece of GameLevel.hudIcons, offset 8
                // upward; later entries show a 9 by 5 piece, offset 1 upward.
                if (scrollOffset + localIndex < 5) {
                    GameScreen.graphics.setClip((x + width - 7) - 2, y + ((GameLevel.cellHeight - 8) >> 1), 7, 8);
                    GameScreen.drawImage(GameLevel.hudIcons, (x + width - 7) - 2,
                            (y + ((GameLevel.cellHeight - 8) >> 1)) - 8);
                } else {
                    GameScreen.graphics.setClip((x + width - 9) - 2, y + ((GameLevel.cellHeight - 5) >> 1), 9, 5);
                    GameScreen.drawImage(GameLevel.hudIcons, (x + width - 9) - 2,
                            (y + ((GameLevel.cellHeight - 5) >> 1)) - 1);
                }
                GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1, y, 1,
                        101 + scrollOffset + localIndex, 0, true, GameScreen.font.lineHeight);
                previousSelection = selection;
                // The description is paged through selection, which handleSelect leaves untouched
                // while the dialog is open, so another OK continues the text.
                selection = GameScreen.font.drawWrapped(GameScreen.graphics, x,
                        y + (GameScreen.font.lineHeight << 1), itemCount - 1, 111 + scrollOffset + localIndex, selection, false,
                        GameScreen.font.lineHeight);
                // The same tests gate the purchase in handleSelect. The buy prompt only appears
                // once the description has ended, the price is nonzero, timeLeft covers it and the
                // slot is below full ammo; otherwise only the current balance is shown.
                if (selection != 0 || Effect.prices[scrollOffset + localIndex] == 0
                        || GameLevel.timeLeft < Effect.prices[scrollOffset + localIndex]
                        || Enemy.slots[scrollOffset + localIndex] >= Effect.fullAmmo[scrollOffset + localIndex]) {
                    GameScreen.font.drawGlyphs(GameScreen.graphics, x,
                            (y + height) - GameScreen.font.lineHeight, 124);
                    GameScreen.font.drawText(GameScreen.graphics,
                            x + GameScreen.font.glyphWidth(124, 0), (y + height) - GameScreen.font.lineHeight,
                            GameScreen.font.formatNumber(GameLevel.timeLeft));
                    // The OK label stays while more text remains, or while the last page is shown
                    // just after paging.
                    if (selection != 0 || previousSelection != 0) {
                        setSoftKeys(14, 12);
                    } else {
                        setSoftKeys(14, -1);
                    }
                } else {
                    GameScreen.font.drawGlyphs(GameScreen.graphics, x,
                            (y + height) - (GameScreen.font.lineHeight << 1), 124);
                    GameScreen.font.drawText(GameScreen.graphics,
                            x + GameScreen.font.glyphWidth(124, 0), (y + height) - (GameScreen.font.lineHeight << 1),
                            GameScreen.font.formatNumber(GameLevel.timeLeft));
                    GameScreen.font.drawWrapped(GameScreen.graphics, GameScreen.screenWidth >> 1,
                            (y + height) - GameScreen.font.lineHeight, 3, 121, 0, true,
                            GameScreen.font.lineHeight);
                    setSoftKeys(20, 19);
                }
                break;
        }
    }

    /**
     * Dims the screen, then draws a box centered in the screen, 6 pixels narrower than it and
     * three quarters of its height. On a 176 by 208 screen that is 170 by 156 at (3, 26), so
     * drawEntry gets the 158 by 144 area at (9, 32). The local originX and originY hide the fields
     * of the same name, so the list layout is left unchanged.
     */
    private void drawDialogBox() {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        GameScreen.graphics.setColor(0);
        // The black strip across the bottom line area is painted before the striped backdrop.
        GameScreen.graphics.fillRect(0, GameScreen.screenHeight - GameScreen.font.lineHeight - 4, GameScreen.screenWidth, GameScreen.screenHeight);
        fillBackdrop(2);
        GameScreen.graphics.setColor(4, 135, 0);
        int height = (GameScreen.screenHeight >> 1) + (GameScreen.screenHeight >> 2);
        int width = GameScreen.screenWidth - 6;
        int originX = (GameScreen.screenWidth - width) >> 1;
        int originY = (GameScreen.screenHeight - height) >> 1;
        GameScreen.graphics.drawRoundRect(originX, originY, width, height, 8, 8);
        GameScreen.graphics.setColor(0);
        GameScreen.graphics.fillRoundRect(originX + 1, originY + 1, width - 2, height - 2, 8, 8);
        GameScreen.graphics.setColor(4, 135, 0);
        // A smaller frame one line tall marks the heading row at the top of the box.
        GameScreen.graphics.drawRoundRect(originX + 3, originY + 3, width - 6,
                GameScreen.font.lineHeight + 6, 8, 8);
        drawEntry(originX + 6, originY + 6, width - 12, height - 12);
    }

    /**
     * Stores the row layout that the draw helpers read. count, x and rowH are narrowed to byte,
     * which holds -128 to 127. maxItems is set equal to count, so the list does not scroll unless
     * the caller raises maxItems afterwards.
     */
    private void setLayout(int count, int text, int x, int y, int rowH, boolean center) {
        itemCount = (byte) count;
        maxItems = itemCount;
        originX = (byte) x;
        originY = (short) y;
        menuText = (byte) text;
        centered = center;
        rowHeight = (byte) rowH;
    }

    private void drawRowsUpTo(int count) {
        for (int index = 0; index < count; index++) {
            drawItemRow(index);
        }
    }

    /**
     * Draws one page of a paged text. Both branches start the page at scrollOffset; keepCursor
     * only decides whether scrollOffset first moves on to where the previous page stopped. Redraws
     * therefore pass true and keep the page steady, and entering a new page passes false.
     */
    private void updateMenu(boolean keepCursor) {
        drawCurrentScreen();
        if (!keepCursor) {
            scrollOffset = selection;
        }
        previousSelection = selection;
        selection = GameScreen.font.drawWrapped(GameScreen.graphics, originX, originY, itemCount, menuText,
                keepCursor ? scrollOffset : selection, centered, rowHeight);
        // OK is offered while more text remains, or in state 12 unless suppressHint is set; Back
        // appears in state 12 or whenever a state is stacked.
        if (state == 18) {
            setSoftKeys(-1, 12);
        } else if ((state == 12 && !suppressHint) || selection != 0) {
            setOkLabel(12);
        } else {
            setOkLabel(-1);
        }
        if (state != 18 && (state == 12 || stackDepth != 0)) {
            setBackLabel(15);
        }
    }

    /**
     * Background for the story pages, chosen by subState; subState values without a case draw
     * nothing.
     */
    private void drawBanner() {
        switch (subState) {
            case 0:
                GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.graphics.setColor(0, 0, 0);
                GameScreen.graphics.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                if (bannerImage != null) {
                    GameScreen.drawImage(bannerImage, (GameScreen.screenWidth - bannerImage.getWidth()) >> 1, 10);
                    return;
                }
                break;
            case 2:
                GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.drawImage(storyBackground, 0, GameScreen.screenHeight - storyBackground.getHeight() - GameScreen.font.lineHeight);
                return;
            case 3:
            case 4: {
                GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                GameScreen.drawImage(storyBackground, 0, GameScreen.screenHeight - storyBackground.getHeight() - GameScreen.font.lineHeight);
                // subState 3 shows portraitImage and 4 shows altPortraitImage. Both are placed at
                // (2, 2) with text 28 beside them, and text x and y are computed from
                // portraitImage's size in both cases.
                GameScreen.drawImage(subState == 3 ? portraitImage : altPortraitImage, 2, 2);
                GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                int textX = (portraitImage.getWidth() - 5) + ((GameScreen.screenWidth - portraitImage.getWidth()) >> 1);
                int textY = (portraitImage.getHeight() >> 1) - (GameScreen.font.lineHeight << 1);
                GameScreen.font.drawWrapped(GameScreen.graphics, textX, textY, 3, 28, 0, true, rowHeight);
                return;
            }
            case 5: {
                GameScreen.graphics.drawImage(titleBarImage, GameScreen.screenWidth >> 1, 0, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawImage(panelImage, 0, 0);
                int textY = (titleBarImage.getHeight() >> 2) + (GameScreen.font.lineHeight << 1);
                int textX = (panelImage.getWidth() - 5) + ((GameScreen.screenWidth - panelImage.getWidth()) >> 1);
                GameScreen.font.drawWrapped(GameScreen.graphics, textX, textY, 3, 31, 0, true, rowHeight);
                return;
            }
            case 6:
                GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                fillScreen(0);
                GameScreen.drawImage(storyBackground, 0, GameScreen.screenHeight - storyBackground.getHeight() - GameScreen.font.lineHeight);
                GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1,
                        GameScreen.font.lineHeight, 29);
                GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1,
                        GameScreen.screenHeight - GameScreen.font.lineHeight * 6, 30);
                break;
        }
    }

    /**
     * Paged story text whose layout can change mid-text. The row count for each subState is what
     * fits between its top image and the bottom lines. For subState 2 with a 208 high screen, 13
     * pixel lines and an 80 pixel story image, originY is 26 and itemCount is (208 - 80 - 26 - 26)
     * / 13 = 5.
     */
    private void updateList(boolean keepCursor) {
        if (!keepCursor) {
            // A marker byte of 10 switches the banner layout to the value stored after it.
            if (GameScreen.font.glyphByte(menuText, selection) == 10) {
                subState = GameScreen.font.glyphValue(menuText, selection + 1);
                // Skips three positions, so the page starts after the marker and its value.
                selection += 3;
                originX = 10;
            }
            scrollOffset = selection;
        }
        switch (subState) {
            case 2:
                originY = (short) (GameScreen.font.lineHeight << 1);
                itemCount = (byte) ((GameScreen.screenHeight - storyBackground.getHeight() - (GameScreen.font.lineHeight << 1) - originY) / GameScreen.font.lineHeight);
                break;
            case 5:
            case 6:
                originY = (short) (panelImage.getHeight() + 5);
                itemCount = (byte) ((GameScreen.screenHeight - originY - (GameScreen.font.lineHeight << 1)) / GameScreen.font.lineHeight);
                break;
            case 3:
            case 4:
                originY = (short) (portraitImage.getHeight() + 5);
                itemCount = (byte) ((GameScreen.screenHeight - storyBackground.getHeight() - (GameScreen.font.lineHeight << 1) - originY) / GameScreen.font.lineHeight);
                break;
        }
        drawBanner();
        previousSelection = selection;
        selection = GameScreen.font.drawWrapped(GameScreen.graphics, originX, originY, itemCount, menuText, selection, centered, rowHeight);
        if (stackDepth != 0) {
            setSoftKeys(15, 12);
        } else {
            setSoftKeys(-1, 12);
        }
        // If the next page starts with a marker for another subState, the origin is reset to (0,
        // 0) and itemCount is set to the full screen, or to the area above the story image for
        // subStates 2, 3, 4 and 6.
        if (GameScreen.font.glyphByte(menuText, selection) == 10
                && GameScreen.font.glyphValue(menuText, selection + 1) != subState) {
            originX = 0;
            originY = 0;
            if (subState == 2 || subState == 6 || subState == 3 || subState == 4) {
                itemCount = (byte) (((GameScreen.screenHeight - storyBackground.getHeight() - GameScreen.font.lineHeight) / GameScreen.font.lineHeight) + 1);
            } else {
                itemCount = (byte) ((GameScreen.screenHeight / GameScreen.font.lineHeight) + 1);
            }
        }
    }

    /**
     * Status screen with two pages chosen by scrollOffset. Page 0 shows three enemy icons with
     * counts. Page 1 shows tile 58 with the ammo count when the level type is 6, and badgeA with a
     * fourth score. The second page is offered under the same condition that handleFire uses to
     * page forward.
     */
    public final void drawStatusPanel() {
        GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, GameScreen.font.lineHeight << 1, 22);
        GameScreen.font.drawGlyphs(GameScreen.graphics, 10, GameScreen.font.lineHeight << 2, 23);
        GameScreen.font.drawGlyphs(GameScreen.graphics,
                (GameScreen.screenWidth - 10) - GameScreen.font.glyphWidth(24, 0), GameScreen.font.lineHeight << 2, 24);
        int rowY = GameScreen.font.lineHeight * 6;
        // Count columns sit 8 pixels left of the centre of heading texts 23 and 24.
        int hitsX = (10 + (GameScreen.font.glyphWidth(23, 0) >> 1)) - 8;
        int scoresX = ((GameScreen.screenWidth - 10) - (GameScreen.font.glyphWidth(24, 0) >> 1)) - 8;
        int iconX = (GameScreen.screenWidth - 24) >> 1;
        // Centres a line of text vertically in a 24 pixel icon row; with 12 pixel lines the offset
        // is 6.
        int textOffsetY = (24 - GameScreen.font.lineHeight) >> 1;
        if (scrollOffset == 0) {
            for (int type = 1; type < 4; type++) {
                GameScreen.graphics.setClip(iconX, rowY, 24, 24);
                // Image index type * 3 + 2 gives images 5, 8 and 11 for types 1 to 3.
                GameScreen.drawImage(Enemy.images[(type * 3) + 2], iconX, rowY);
                // Within this loop only types 1 and 2 get a count in the first column.
                if (type != 3 && type != 4) {
                    GameScreen.font.drawText(GameScreen.graphics, hitsX, rowY + textOffsetY, GameScreen.font.formatNumber(GameLevel.hitCounts[type - 1]));
                }
                GameScreen.font.drawText(GameScreen.graphics, scoresX, rowY + textOffsetY,
                        GameScreen.font.formatNumber(GameLevel.scoreCounts[type - 1]));
                // Rows are 29 pixels apart: a 24 pixel icon plus a 5 pixel gap.
                rowY += 29;
            }
            if ((GameLevel.levelType == 6 && TileTable.getTileImage((byte) 58) != null) || Enemy.badgeA != null) {
                if (stackDepth != 0) {
                    setSoftKeys(15, 12);
                } else {
                    setSoftKeys(-1, 12);
                }
            } else if (stackDepth != 0) {
                setSoftKeys(15, -1);
            } else {
                setSoftKeys(-1, -1);
            }
            return;
        } else {
            if (GameLevel.levelType == 6 && TileTable.getTileImage((byte) 58) != null) {
                GameScreen.graphics.setClip(iconX, rowY, TileTable.widths[58], TileTable.heights[58]);
                GameScreen.drawImage(TileTable.getTileImage((byte) 58), iconX - TileTable.offsetX[58], rowY - TileTable.offsetY[58]);
                GameScreen.font.drawText(GameScreen.graphics, hitsX, rowY + textOffsetY, GameScreen.font.formatNumber(GameLevel.ammoCount));
                rowY += TileTable.heights[58] + 5;
            }
            if (Enemy.badgeA != null) {
                iconX += (24 - Enemy.badgeA.getWidth()) >> 1;
                GameScreen.graphics.setClip(iconX, rowY, Enemy.badgeA.getWidth(), Enemy.badgeA.getHeight());
                GameScreen.drawImage(Enemy.badgeA, iconX, rowY);
                rowY += Enemy.badgeA.getHeight();
                GameScreen.graphics.setClip((GameScreen.screenWidth - 24) >> 1, rowY, 24, 24);
                GameScreen.drawImage(Enemy.images[11], (GameScreen.screenWidth - 24) >> 1, rowY);
                GameScreen.font.drawText(GameScreen.graphics, scoresX, rowY + textOffsetY,
                        GameScreen.font.formatNumber(GameLevel.scoreCounts[3]));
            }
            setSoftKeys(14, -1);
            return;
        }
    }

    /**
     * Lays out and first draws the state just entered; tickTransition calls it after every fade.
     * It also sets nextState for screens that move on without a choice. Some cases change state
     * and call themselves again to skip a screen.
     */
    public final void advanceState() {
        previousSelection = scrollOffset;
        switch (state) {
            case 0:
                state = 1;
                selection = 0;
                // State 0 goes straight on to state 1 within the same call.
                advanceState();
                return;
            case 1:
                drawMenu(21, 0);
                GameScreen.frameStartTime = System.currentTimeMillis();
                // Setting the timeout two seconds ahead makes updateIdle advance about five
                // seconds after this screen appears.
                timeoutAt = GameScreen.frameStartTime + 2000L;
                // The text screen repeats as state 1 with the next page until the text ends, then
                // goes to state 2.
                nextState = selection == 0 ? 2 : 1;
                return;
            case 2:
                stackDepth = 0;
                // Five language rows are centered vertically: the first row sits 2.5 lines above
                // mid-screen.
                setLayout(5, 0, GameScreen.screenWidth >> 1, (GameScreen.screenHeight >> 1) - ((GameScreen.font.lineHeight * 5) >> 1),
                        GameScreen.font.lineHeight, true);
                drawFrame();
                return;
            case 3:
                GameScreen.sound.playOnce(0);
                // The timeout equals the frame start here, so updateIdle advances after 3000 ms.
                timeoutAt = GameScreen.frameStartTime;
                drawImageCentered(logoImage, 12058881);
                nextState = 4;
                return;
            case 4:
                timeoutAt = GameScreen.frameStartTime;
                drawImageCentered(splashImage, 0);
                nextState = 5;
                return;
            case 5:
                if (hintImage == null) {
                    hintImage = Geometry.loadImage(64);
                }
                stackDepth = 0;
                localIndex = savedCursors[stackDepth];
                // Three rows are centered horizontally, starting four lines above the bottom.
                setLayout(3, 1, GameScreen.screenWidth >> 1, GameScreen.screenHeight - (GameScreen.font.lineHeight * 4),
                        GameScreen.font.lineHeight, true);
                drawFrame();
                return;
            case 6:
            case 7:
                GameLevel.stage = 0;
                pending = false;
                localIndex = 0;
                // Left-aligned rows whose x centers the width of text 4, the text the save-slot
                // rows start with.
                setLayout(5, 4, (GameScreen.screenWidth - GameScreen.font.glyphWidth(4, 0)) >> 1,
                        (GameScreen.screenHeight - (6 * GameScreen.font.lineHeight)) >> 1, GameScreen.font.lineHeight, false);
                drawFrame();
                return;
            case 8:
                // Rows that fit above the ground image. The block is centered with one spare line:
                // for 208 - 40 = 168 pixels and 13 pixel lines that gives 12 rows at y = (208 -
                // 169) >> 1 = 19.
                int introRows = (GameScreen.screenHeight - groundImage.getHeight()) / GameScreen.font.lineHeight;
                setLayout(introRows, 0, 10,
                        (GameScreen.screenHeight - ((introRows + 1) * GameScreen.font.lineHeight)) >> 1, GameScreen.font.lineHeight, false);
                updateMenu(false);
                // Stays in state 8 for each further page and goes to state 9 after the last one.
                nextState = selection == 0 ? 9 : state;
                return;
            case 9:
                pending = false;
                stackDepth = 0;
                // Entering state 9 clears the stack; a later pushCursor overwrites slot 0 with
                // state 9.
                stateStack[0] = 0;
                localIndex = savedCursors[stackDepth];
                setLayout(6, 6, GameScreen.screenWidth >> 1, (GameScreen.screenHeight - (7 * GameScreen.font.lineHeight)) >> 1,
                        GameScreen.font.lineHeight, true);
                drawFrame();
                return;
            case 10:
                localIndex = savedCursors[stackDepth];
                setLayout(7, 7, GameScreen.screenWidth >> 1, (GameScreen.screenHeight - (8 * GameScreen.font.lineHeight)) >> 1,
                        GameScreen.font.lineHeight, true);
                drawFrame();
                return;
            case 11:
                localIndex = savedCursors[stackDepth];
                setLayout(1, 11, GameScreen.screenWidth >> 1, (GameScreen.screenHeight - (2 * GameScreen.font.lineHeight)) >> 1,
                        GameScreen.font.lineHeight, true);
                drawFrame();
                return;
            case 12:
                // Rows below the panel with two lines kept free, showing the text for the current
                // save slot's first byte; the last page leads to state 21.
                setLayout((((GameScreen.screenHeight - panelImage.getHeight()) - 5) - (GameScreen.font.lineHeight << 1)) / GameScreen.font.lineHeight,
                        87 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0], 10, panelImage.getHeight() + 5, GameScreen.font.lineHeight, false);
                updateMenu(false);
                nextState = selection == 0 ? 21 : state;
                return;
            case 13:
                stackDepth = 0;
                setLayout(((GameScreen.screenHeight - panelImage.getHeight()) + 6 - GameScreen.font.lineHeight) / GameScreen.font.lineHeight,
                        87 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0], 10, panelImage.getHeight(), GameScreen.font.lineHeight, false);
                fillScreen(0);
                drawDialogBox();
                return;
            case 14:
                setLayout(((GameScreen.screenHeight - panelImage.getHeight()) + 6 - GameScreen.font.lineHeight) / GameScreen.font.lineHeight,
                        87 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0], 10, panelImage.getHeight(), GameScreen.font.lineHeight, false);
                fillScreen(0);
                drawDialogBox();
                return;
            case 15:
                selection = 0;
                pending = false;
                scrollOffset = 0;
                pending = false;
                localIndex = savedCursors[stackDepth];
                // Visible shop rows are what fits in the dialog height minus five lines, capped at
                // the 10 entries.
                itemCount = (byte) (((GameScreen.screenHeight >> 1) + (GameScreen.screenHeight >> 2) - 12 - (GameScreen.font.lineHeight * 5)) / GameScreen.font.lineHeight);
                if (itemCount > 10) {
                    itemCount = 10;
                }
                // drawFrame draws the background through drawHighScores, which calls setLayout and
                // sets itemCount to the visible slot count and maxItems to 10.
                drawFrame();
                return;
            case 16:
                localIndex = savedCursors[stackDepth];
                drawStatusPanel();
                return;
            case 17:
                scrollOffset = 0;
                selection = 0;
                subState = 0;
                // Text 33 is laid out below the banner, and scrollY starts two lines plus 2 pixels
                // above the bottom, where the crawl begins.
                setLayout(((GameScreen.screenHeight - bannerImage.getHeight()) / GameScreen.font.lineHeight) + 2 + 2, 33, 10,
                        10 + bannerImage.getHeight() + GameScreen.font.lineHeight,
                        GameScreen.font.lineHeight, false);
                nextState = 19;
                scrollY = (short) ((GameScreen.screenHeight - GameScreen.font.lineHeight) - GameScreen.font.lineHeight - 2);
                drawList();
                return;
            case 18:
                int rows = (GameScreen.screenHeight - groundImage.getHeight()) / GameScreen.font.lineHeight;
                setLayout(rows, 34, 10,
                        (GameScreen.screenHeight - ((rows + 1) * GameScreen.font.lineHeight)) >> 1, GameScreen.font.lineHeight, false);
                updateList(false);
                nextState = selection == 0 ? 5 : state;
                return;
            case 19:
                // A width of zero is treated as no text for this slot, and the screen is skipped
                // by switching to state 12 within the same call.
                if (GameScreen.font.glyphWidth(35 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0], 0) != 0) {
                    rows = (GameScreen.screenHeight - groundImage.getHeight()) / GameScreen.font.lineHeight;
                    setLayout(rows, 35 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0], 10,
                            (GameScreen.screenHeight - ((rows + 1) * GameScreen.font.lineHeight)) >> 1, GameScreen.font.lineHeight, false);
                    updateList(false);
                    nextState = selection == 0 ? 12 : state;
                } else {
                    state = 12;
                    advanceState();
                }
                return;
            case 20:
                // Same skip rule as state 19, for text 48 + slot byte - 1; an empty text falls
                // through to state 19.
                if (GameScreen.font.glyphWidth(48 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0] - 1, 0) != 0) {
                    rows = (GameScreen.screenHeight - groundImage.getHeight()) / GameScreen.font.lineHeight;
                    setLayout(rows, 48 + GameScreen.saveData[(GameScreen.saveSlot * 16) + 0] - 1, 10,
                            (GameScreen.screenHeight - ((rows + 1) * GameScreen.font.lineHeight)) >> 1, GameScreen.font.lineHeight, false);
                    updateList(false);
                    nextState = selection == 0 ? 19 : state;
                } else {
                    state = 19;
                    advanceState();
                }
                return;
            case 23:
                scrollOffset = 0;
                selection = 0;
                setLayout((GameScreen.screenHeight / GameScreen.font.lineHeight) - 2 + 2, 22, GameScreen.screenWidth >> 1,
                        0, GameScreen.font.lineHeight, true);
                // The crawl starts half a line below the bottom edge, so the text scrolls in from
                // off-screen.
                scrollY = (short) (GameScreen.screenHeight + (GameScreen.font.lineHeight >> 1));
                drawList();
                nextState = 9;
                return;
            case 21:
                // Only sets GameScreen's start flag; the state itself stays 21.
                GameScreen.startGamePending = true;
                return;
            case 25:
                drawDialogBox();
                return;
            case 22:
                drawDialogBox();
                return;
        }
    }

    /**
     * Starts a fade to nextState and leaves the state stack untouched. States outside the listed
     * set play sound 2, first stopping sound 0 if it is playing.
     */
    public final void pushState() {
        if (state != 0 && state != 1 && state != 4 && state != 3 && state != 12 && state != 17 && state != 18
                && state != 19 && state != 20 && state != 8 && state != 2) {
            if (GameScreen.sound.currentSound == 0) {
                GameScreen.sound.stop();
            }
            GameScreen.sound.playOnce(2);
        }
        transitioning = true;
        transitionTimer = 8;
    }

    /**
     * Records the current state at the top of the stack for Back and clears that level's cursor.
     * The stack holds five levels, and a sixth nested call would index past the arrays.
     */
    public final void pushCursor() {
        stateStack[stackDepth] = (byte) state;
        savedCursors[stackDepth] = 0;
        stackDepth++;
    }

    /**
     * Flips sound, stores the new value in the save data, redraws the on or off text of row 0 and
     * saves straight away.
     */
    public final void toggleSound() {
        GameScreen.soundOn = !GameScreen.soundOn;
        GameScreen.sound.setEnabled(GameScreen.soundOn);
        if (GameScreen.soundOn) {
            // Byte 80 of the save data keeps the toggle; 1 shows text 17 and 0 shows text 18 in
            // the settings row.
            GameScreen.saveData[80] = 1;
        } else {
            GameScreen.saveData[80] = 0;
        }
        drawItemRow(0);
        GameScreen.saveGame();
    }

    /**
     * Acts on OK in the list states, using localIndex as the chosen row. Most choices set
     * nextState, push the current state and start a fade.
     */
    public final void handleSelect() {
        switch (state) {
            case 2:
                // The language index is stored before the glyph set is replaced. advanceState runs
                // while state is still 2, so it redraws the language list before the new glyphs
                // load.
                GameScreen.language = localIndex;
                switch (localIndex) {
                    case 0:
                        nextState = 3;
                        advanceState();
                        GameScreen.font.clearGlyphs();
                        GameScreen.font.loadGlyphs(7);
                        break;
                    case 1:
                        nextState = 3;
                        advanceState();
                        GameScreen.font.clearGlyphs();
                        GameScreen.font.loadGlyphs(9);
                        break;
                    case 2:
                        nextState = 3;
                        advanceState();
                        GameScreen.font.clearGlyphs();
                        GameScreen.font.loadGlyphs(10);
                        break;
                    case 3:
                        nextState = 3;
                        advanceState();
                        GameScreen.font.clearGlyphs();
                        GameScreen.font.loadGlyphs(6);
                        break;
                    case 4:
                        nextState = 3;
                        advanceState();
                        GameScreen.font.clearGlyphs();
                        GameScreen.font.loadGlyphs(8);
                        break;
                }
                pushState();
                return;
            case 5:
                switch (localIndex) {
                    case 0:
                        nextState = 6;
                        pushCursor();
                        break;
                    case 1:
                        nextState = 7;
                        pushCursor();
                        break;
                    case 2:
                        nextState = 22;
                        pushCursor();
                        break;
                }
                pushState();
                return;
            case 6:
                // An occupied slot first opens a confirmation dialog; a second OK while pending
                // clears the slot's progress and starts from state 9.
                if (!pending && GameScreen.saveData[(localIndex * 16) + 0] != 0) {
                    drawDialogBox();
                    pending = true;
                    return;
                }
                GameScreen.saveSlot = localIndex;
                GameLevel.clearProgress();
                GameLevel.timeLeft = 0;
                nextState = 9;
                pushCursor();
                pushState();
                return;
            case 7:
                // Only slots whose first save byte is positive can be loaded; other rows ignore
                // OK.
                if (GameScreen.saveData[(localIndex * 16) + 0] > 0) {
                    GameScreen.saveSlot = localIndex;
                    GameLevel.restoreProgress();
                    nextState = 9;
                    pushCursor();
                    pushState();
                    return;
                }
                break;
            case 9:
                switch (localIndex) {
                    case 0:
                        // A slot whose first save byte is 0 goes to the intro crawl in state 17;
                        // others go to state 19.
                        nextState = GameScreen.saveData[(GameScreen.saveSlot * 16) + 0] == 0 ? 17 : 19;
                        pushCursor();
                        selection = 0;
                        break;
                    case 1:
                        nextState = 15;
                        pushCursor();
                        break;
                    case 2:
                        nextState = 11;
                        pushCursor();
                        break;
                    case 3:
                        nextState = 8;
                        selection = 0;
                        pushCursor();
                        break;
                    case 4:
                        selection = 0;
                        nextState = 23;
                        pushCursor();
                        GameScreen.font.clearGlyphs();
                        GameScreen.font.loadGlyphs(5);
                        break;
                    case 5:
                        nextState = 22;
                        GameLevel.saveProgress(false);
                        pushCursor();
                        break;
                }
                pushState();
                return;
            case 10:
                switch (localIndex) {
                    case 0:
                        // This entry leaves without pushing a state, so there is no way back to
                        // this menu by Back.
                        nextState = 21;
                        break;
                    case 1:
                        nextState = 12;
                        pushCursor();
                        selection = 0;
                        break;
                    case 2:
                        nextState = 16;
                        scrollOffset = 0;
                        pushCursor();
                        break;
                    case 3:
                        nextState = 15;
                        pushCursor();
                        break;
                    case 4:
                        nextState = 11;
                        pushCursor();
                        break;
                    case 5:
                        nextState = 8;
                        selection = 0;
                        pushCursor();
                        break;
                    case 6:
                        GameLevel.saveProgress(false);
                        pushCursor();
                        nextState = 25;
                        break;
                }
                pushState();
                return;
            case 11:
                toggleSound();
                drawFrame();
                return;
            case 15:
                // Buying takes two OKs. The first opens the item dialog and sets pending; later
                // OKs page through the description and buy once the same tests as drawEntry pass.
                // For example timeLeft 50 and price 30 refill the slot to full ammo and leave 20.
                if (pending && selection == 0 && Effect.prices[scrollOffset + localIndex] != 0
                        && GameLevel.timeLeft >= Effect.prices[scrollOffset + localIndex]
                        && Enemy.slots[scrollOffset + localIndex] < Effect.fullAmmo[scrollOffset + localIndex]) {
                    Enemy.slots[scrollOffset + localIndex] = Effect.fullAmmo[scrollOffset + localIndex];
                    GameLevel.timeLeft -= Effect.prices[scrollOffset + localIndex];
                    pending = false;
                    GameLevel.saveProgress(false);
                    return;
                }
                if (!pending) {
                    selection = 0;
                    pending = true;
                }
                drawDialogBox();
                break;
        }
    }

    /**
     * Each call halves the timer, so a fade from 8 completes on the fourth call, when nextState
     * becomes the state and advanceState draws it.
     */
    public final void tickTransition() {
        GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        transitionTimer = (byte) (transitionTimer >> 1);
        if (transitionTimer == 0) {
            transitioning = false;
            state = nextState;
            advanceState();
        }
    }

    /**
     * Used by states 1, 3 and 4. Back, except in state 1, opens state 22; otherwise the screen
     * moves on once the timeout has passed.
     */
    public final void updateIdle() {
        if (GameScreen.backRequested && state != 1) {
            GameScreen.backRequested = false;
            pushCursor();
            nextState = 22;
            pushState();
            return;
        }
        if (GameScreen.frameStartTime - timeoutAt >= 3000L) {
            pushState();
        }
    }

    /**
     * Paging and Back for the status screen. OK moves to page 1 only when that page has content,
     * and Back first returns to page 0 before popping the stack.
     */
    public final void handleFire() {
        if (GameScreen.okRequested || GameScreen.pressedKeyMask(16) != 0) {
            GameScreen.okRequested = false;
            if (scrollOffset == 0 && ((GameLevel.levelType == 6 && TileTable.getTileImage((byte) 58) != null)
                    || Enemy.badgeA != null)) {
                scrollOffset++;
                nextState = 16;
                pushState();
            }
        }
        if (GameScreen.backRequested) {
            GameScreen.backRequested = false;
            if (scrollOffset != 0) {
                scrollOffset--;
                nextState = 16;
                pushState();
            } else if (stackDepth != 0) {
                stackDepth--;
                nextState = stateStack[stackDepth];
                pushState();
            }
        }
    }

    /**
     * Input for paged text states 8 and 12. OK moves on while text remains or a hint is shown,
     * Back from state 12 with an empty stack goes to state 9, and every fourth tick the current
     * page is redrawn in place.
     */
    public final void handleNavigate() {
        if (GameScreen.okRequested || GameScreen.pressedKeyMask(16) != 0) {
            GameScreen.okRequested = false;
            if ((state == 12 && !suppressHint) || selection != 0 || state == 18) {
                pushState();
            }
        } else if (GameScreen.backRequested) {
            GameScreen.backRequested = false;
            if (stackDepth == 0 && state == 12) {
                nextState = 9;
                pushState();
            } else if (stackDepth != 0) {
                stackDepth--;
                nextState = stateStack[stackDepth];
                pushState();
            }
        }
        if ((GameScreen.tick & 3) == 3) {
            updateMenu(true);
        }
    }

    /**
     * Input for paged states 18 to 20. OK always fades to nextState, which advanceState set to the
     * same state for another page or to the following screen after the last page.
     */
    public final void handleCancel() {
        if (GameScreen.okRequested || GameScreen.pressedKeyMask(16) != 0) {
            GameScreen.okRequested = false;
            pushState();
        } else if (GameScreen.backRequested) {
            GameScreen.backRequested = false;
            if (stackDepth != 0) {
                stackDepth--;
                nextState = stateStack[stackDepth];
                pushState();
            }
        }
    }

    /**
     * Input for dialog states 13, 14, 22 and 25. OK on state 22 leads to state 24, which update
     * turns into an exit, and OK on state 14 goes to state 12. Back on state 13 puts the hero back
     * at the restart point and goes to state 21.
     */
    public final void handleConfirm() {
        if (GameScreen.okRequested || GameScreen.pressedKeyMask(16) != 0) {
            GameScreen.okRequested = false;
            if (state == 13) {
                GameLevel.advanceStage();
            } else if (state == 22) {
                nextState = 24;
            } else if (state == 25) {
                // GameScreen.setState is called directly here; pushState below still starts the
                // fade.
                stateStack[0] = 0;
                GameScreen.setState(9);
            } else {
                nextState = 12;
            }
            pushState();
        }
        if (GameScreen.backRequested) {
            GameScreen.backRequested = false;
            if (state == 14) {
                nextState = 9;
            } else if (state == 22 || state == 25) {
                if (stackDepth != 0) {
                    stackDepth--;
                    // With an empty stack, nextState keeps its old value.
                    nextState = stateStack[stackDepth];
                }
            } else {
                if (GameLevel.hero != null) {
                    GameLevel.hero.posX = GameLevel.restartX;
                    ((GameObject) GameLevel.hero).posY = GameLevel.restartY;
                    GameLevel.recovering = true;
                    GameLevel.hero.setState(0);
                }
                GameLevel.bonusPending = false;
                GameLevel.followersActive = false;
                nextState = 21;
            }
            pushState();
        }
    }

    /**
     * Drives the text crawls of states 17 and 23. OK ends the crawl in state 17, while state 23
     * ignores it. Back pops the stack, and otherwise the text moves up one pixel per call.
     */
    public final void updateScroll() {
        if (GameScreen.okRequested || GameScreen.pressedKeyMask(16) != 0) {
            if (state != 23) {
                GameScreen.okRequested = false;
                selection = 0;
                pushState();
                return;
            }
        }
        if (GameScreen.backRequested) {
            GameScreen.backRequested = false;
            if (stackDepth != 0) {
                stackDepth--;
                nextState = stateStack[stackDepth];
                pushState();
                // state is still 23 here because pushState only starts the fade, so leaving the
                // screen reloads the glyph set for the chosen language in place of the one loaded
                // on entry.
                if (state == 23) {
                    GameScreen.font.clearGlyphs();
                    switch (GameScreen.language) {
                        case 0:
                            GameScreen.font.loadGlyphs(7);
                            return;
                        case 1:
                            GameScreen.font.loadGlyphs(9);
                            return;
                        case 2:
                            GameScreen.font.loadGlyphs(10);
                            return;
                        case 3:
                            GameScreen.font.loadGlyphs(6);
                            return;
                        case 4:
                            GameScreen.font.loadGlyphs(8);
                            return;
                    }
                }
            }
        } else {
            scrollY--;
            // Once the top line has moved a full line above originY, the crawl restarts from the
            // top below the screen if the text ended. Otherwise it continues from where the last
            // page stopped, placed at originY.
            if (scrollY <= originY - GameScreen.font.lineHeight) {
                if (selection == 0) {
                    scrollOffset = 0;
                    selection = 0;
                    scrollY = (short) (GameScreen.screenHeight + (GameScreen.font.lineHeight >> 1));
                } else {
                    scrollY = originY;
                    scrollOffset = selection;
                }
            }
            drawList();
        }
    }

    /**
     * Input for the list states: OK selects, Back closes a dialog or pops the stack, and up or
     * down move the cursor with wrap-around and scrolling. Between moves, every fourth tick
     * redraws the whole frame, and the other ticks only redraw the cursor, except in state 15.
     */
    public final void handleKeys() {
        if (keyRepeatTimer > 0L) {
            keyRepeatTimer--;
        }
        if (GameScreen.okRequested || GameScreen.pressedKeyMask(16) != 0) {
            GameScreen.okRequested = false;
            handleSelect();
        } else if (state == 2 && GameScreen.backRequested) {
            nextState = 24;
            pushState();
        } else if (stackDepth != 0 && GameScreen.backRequested) {
            GameScreen.backRequested = false;
            if (pending) {
                pending = false;
                drawFrame();
            } else {
                stackDepth--;
                nextState = stateStack[stackDepth];
                pushState();
            }
        } else if (!pending && (GameScreen.pressedKeyMask(1) != 0
                || (GameScreen.heldKeyMask(1) != 0 && keyRepeatTimer == 0L))) {
            keyRepeatTimer = 5L;
            // Keep the cursor in the middle row while the list can still scroll.
            if (itemCount != maxItems && localIndex == (itemCount >> 1) && scrollOffset != 0) {
                scrollOffset--;
                localIndex++;
            }
            localIndex--;
            // Moving up from the top wraps to the last entry: the cursor goes to the bottom row
            // and the list scrolls to its end, for example rows 5 to 9 with the cursor on entry 9.
            if (localIndex < 0) {
                localIndex = (byte) (itemCount - 1);
                scrollOffset = (byte) (maxItems - itemCount);
            }
            if (GameScreen.sound.currentSound == 0) {
                GameScreen.sound.stop();
            }
            GameScreen.sound.playOnce(3);
            drawFrame();
            GameScreen.resetKeys();
            GameScreen.updateKeys();
        } else if (!pending && (GameScreen.pressedKeyMask(2) != 0
                || (GameScreen.heldKeyMask(2) != 0 && keyRepeatTimer == 0L))) {
            keyRepeatTimer = 5L;
            // Mirror of the up case: at the middle row the list scrolls down until scrollOffset
            // reaches maxItems - itemCount.
            if (itemCount != maxItems && localIndex == (itemCount >> 1) && scrollOffset != maxItems - itemCount) {
                scrollOffset++;
                localIndex--;
            }
            localIndex++;
            // Moving down past the bottom row wraps to the first entry with the list scrolled back
            // to the top.
            if (localIndex == itemCount) {
                localIndex = 0;
                scrollOffset = 0;
            }
            if (GameScreen.sound.currentSound == 0) {
                GameScreen.sound.stop();
            }
            GameScreen.sound.playOnce(3);
            drawFrame();
            GameScreen.resetKeys();
            GameScreen.updateKeys();
        }
        if (!pending && !transitioning) {
            if ((GameScreen.tick & 3) == 3) {
                drawFrame();
            } else if (state != 15) {
                drawOverlay();
            }
        }
    }

    /**
     * Runs once per frame before drawing. Pause and an active fade take priority over the
     * per-state input handlers.
     */
    public final void update() {
        if (paused) {
            if (GameScreen.okRequested) {
                GameScreen.okRequested = false;
                paused = false;
                GameScreen.frameStartTime = System.currentTimeMillis();
                // After resuming, the idle timeout starts again from now.
                timeoutAt = GameScreen.frameStartTime + 2000L;
            }
            return;
        }
        if (transitioning) {
            tickTransition();
            return;
        }
        switch (state) {
            case 0:
                state = 1;
                advanceState();
                return;
            case 1:
                updateIdle();
                break;
            case 2:
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 15:
                handleKeys();
                // While no language has been chosen, the highlighted row is applied as the
                // language on every update, and a full redraw is requested.
                if (state == 2 && nextState == 2) {
                    GameScreen.language = localIndex;
                    GameScreen.resumeAvailable = true;
                    return;
                }
                break;
            case 3:
            case 4:
                updateIdle();
                return;
            case 8:
            case 12:
                handleNavigate();
                return;
            case 13:
            case 14:
            case 22:
            case 25:
                handleConfirm();
                return;
            case 16:
                handleFire();
                return;
            case 17:
                updateScroll();
                return;
            case 18:
            case 19:
            case 20:
                handleCancel();
                return;
            case 23:
                updateScroll();
                return;
            case 24:
                GameScreen.exiting = true;
                return;
        }
    }

    /**
     * Calls update, then draws. The fade backdrop is drawn every frame, while the full screen is
     * only rebuilt when GameScreen.resumeAvailable is set; handlers draw their own changes the
     * rest of the time.
     */
    public final void render() {
        update();
        if (paused) {
            GameScreen.graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            drawTitleScreen();
            GameScreen.font.drawCentered(GameScreen.graphics, GameScreen.screenWidth >> 1, GameScreen.screenHeight >> 1, 131);
            setSoftKeys(-1, 132);
            return;
        }
        if (transitioning) {
            fillBackdrop(transitionTimer);
        }
        if (GameScreen.resumeAvailable) {
            fillScreen(0);
            switch (state) {
                case 3:
                    drawImageCentered(logoImage, 12058881);
                    break;
                case 4:
                    drawImageCentered(splashImage, 0);
                    break;
                case 16:
                    drawStatusPanel();
                    break;
                case 17:
                    drawList();
                    break;
                case 5:
                case 6:
                case 7:
                case 9:
                case 10:
                case 11:
                case 15:
                case 2:
                    drawFrame();
                    // An open dialog is drawn again over the rebuilt list.
                    if (pending) {
                        drawDialogBox();
                    }
                    break;
                case 22:
                case 25:
                    drawDialogBox();
                    break;
                case 14:
                case 13:
                    drawDialogBox();
                    break;
                case 1:
                    drawMenu(21, 0);
                    break;
                case 12:
                case 8:
                    updateMenu(true);
                    break;
                case 18:
                    updateList(true);
                    break;
                case 19:
                case 20:
                    updateList(true);
                    break;
                case 23:
                    drawList();
                    break;
            }
            // The flag is one-shot and is cleared once the full redraw is done.
            GameScreen.resumeAvailable = false;
        }
    }
}
