/*
 * Runs one level of a grid puzzle. loadLevel decodes a room record into a 40 x 22 cell grid and
 * paints its fixed parts into off-screen strip images, and update is then called once per frame
 * with the pressed keys. On phase 0 frames update runs the logic: deferred fall checks, block
 * cracks, slides and falls, player input, the countdown, walker and roamer moves, the player's
 * collision check and gem drops. Thrown gems advance on every frame. Each frame then places the
 * view around the player, copies the strips to the buffer and draws moving objects over them, each
 * advancing scale pixels per frame, so a one-cell logic step shows over two frames. loadLevel
 * needs the sound object and the strips that initScreen creates.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game board: a 40 x 22 grid of bit flags plus lists of moving objects. A cell below 8 is passable
 * (empty, bit 1 drawn with gemImage, walker, roamer). Block quarters, walls and the exit are 8 or
 * more. Logic runs only on every other update (phase 0) while drawing runs on every one, so moving
 * things advance scale pixels per draw and one 2 * scale cell per logic step. Static parts are
 * painted once into stripImages. A moving object's spot is erased there with floorImage or
 * emptyImage and repainted when it settles.
 */
class Board {

    // Grid cell bits. A 2x2 block marks its quarters with 128/256 (top/bottom row)
    // and 512/1024 (left/right column); bits from 12 upward hold a falling block's index + 1.
    final int FLAG_EMPTY = 0;
    final int FLAG_GEM = 1;
    final int FLAG_WALKER = 2;
    final int FLAG_ROAMER = 4;
    final int FLAG_SOLID = 8;
    final int FLAG_WALL = 16;
    final int FLAG_EXIT = 32;
    /**
     * Blocks carrying this bit are skipped by bumpBlock and bumpSecondBlock, and only they call
     * checkGoal when they come to rest.
     */
    final int FLAG_HEAVY = 64;
    final int FLAG_TOP_ROW = 128;
    final int FLAG_BOTTOM_ROW = 256;
    final int FLAG_LEFT_COLUMN = 512;
    final int FLAG_RIGHT_COLUMN = 1024;
    /**
     * Set on a falling block's top quarters and on a dropping gem (value 2049). The 0xa88 mask in
     * startCrumble includes it, so an already falling block is not registered twice.
     */
    final int FLAG_FALLING = 2048;

    /**
     * Sprite tiles are 4 x 4 scale units, which covers 2 x 2 grid cells, because one cell is 2 *
     * scale pixels.
     */
    static final int TILE_WIDTH = 4;
    static final int TILE_HEIGHT = 4;
    final int GRID_COLS = 40;
    final int GRID_ROWS = 22;

    /**
     * Trace: set to 3 in a phase 0 step; the two draws bring it to 1 and move the block 2 * scale
     * pixels, one cell; the next updateBumps sees 1 and paints the block into the strip.
     */
    static final int SLIDE_FRAMES = 3;
    /**
     * Set to 5 in a phase 0 step; four draws show crack frames 1 to 4 and leave 1, which
     * updateBumps turns into clearBlock on the next phase 0 step.
     */
    static final int HIT_FRAMES = 5;
    static final int WALK_DIRECTION_RANDOM = 3;

    static final int CRUMBLE_CAP = 20;
    static final int ROAMER_CAP = 10;

    /**
     * Pixels per half cell: a grid cell is 2 * scale pixels and the whole board is 80 * scale by
     * 44 * scale.
     */
    int scale = 2;
    /**
     * Scale that the current images and strips were built for; loadLevel rebuilds them only when
     * it differs.
     */
    int lastScale = 0;

    static final int PLAYER_WALKING_DOWN = 0;
    static final int PLAYER_WALKING_UP = 2;
    static final int PLAYER_WALKING_RIGHT = 4;
    static final int PLAYER_WALKING_LEFT = 6;

    /**
     * 19 x 10 room tiles of 2 x 2 cells fill columns 1 to 38 and rows 1 to 20, inside the border
     * walls.
     */
    static final int ROOM_WIDTH = 19;
    static final int ROOM_HEIGHT = 10;

    /**
     * Indexed [col][row]. Player cells are never written here; only walls, blocks, gems, walkers,
     * roamers and the exit are.
     */
    int grid[][] = new int[GRID_COLS][GRID_ROWS];
    Image buffer = null;
    Graphics graphics = null;
    Image spriteSheet = null;
    Image emptyImage;
    Image floorImage;
    Image gemImage = null;
    Image playerFrames[] = new Image[9];
    Image puffFrames[] = new Image[9];
    Image sparkFrames[] = new Image[13];
    Image wallImage = null;
    Image exitImage = null;
    Image crackFrames[] = new Image[5];
    Image heavyImage = null;
    Image timerImage = null;
    Image startImage = null;

    int screenWidth,screenHeight;
    int numColors;

    /**
     * Screen offset of the board's left edge and of its row 0, before the 6 * scale header shift.
     */
    int viewX,viewY;
    int playerCol,playerRow;

    /**
     * Player sprite position in board pixels, reset from playerCol and playerRow in each phase 0
     * step and advanced by scrollX and scrollY on both frames.
     */
    int pixelX,pixelY;
    /**
     * Per-frame slide of the player sprite, dir * scale after a move; drawPlayer zeroes it after
     * the phase 1 draw, so it adds up to one cell.
     */
    int scrollX,scrollY;
    /**
     * Index into playerFrames: 0, 2, 4 or 6 for the facing, with its low bit toggled for the
     * second walk frame, and 8 once the player is dead.
     */
    int frame;
    /**
     * Logic steps since the last move key; drawPlayer toggles the frame when it is a multiple of
     * 8.
     */
    int tickCount;
    /**
     * Top-left exit cell; a heavy block whose top-left lands at (goalCol, goalRow - 2) ends the
     * level.
     */
    int goalCol,goalRow;

    int hitCol,hitRow;
    int bumpCol,bumpRow;
    /**
     * Frames left on the crack shown at (hitCol, hitRow); bumpTimer runs a second crack so two
     * blocks can break at once.
     */
    byte hitTimer;
    byte bumpTimer;
    int slideCol,slideRow;
    int slidePixelX,slidePixelY;
    /**
     * slideStep is the per-frame pixel step, dir * scale; slideHeavy holds the moving block's
     * FLAG_HEAVY bit.
     */
    int slideStep,slideHeavy;
    int slideTimer;

    /**
     * Falling blocks, indexed as bits 12 and up of the block's top-left cell minus one. A state of
     * 0 means landed or stopped; the slots are reused only after all are 0.
     */
    int crumbleCols[] = new int[CRUMBLE_CAP];
    int crumbleRows[] = new int[CRUMBLE_CAP];
    int crumblePixelX[] = new int[CRUMBLE_CAP];
    int crumblePixelY[] = new int[CRUMBLE_CAP];
    int crumbleAuxA[] = new int[CRUMBLE_CAP];
    int crumbleAuxB[] = new int[CRUMBLE_CAP];
    int crumbleHeavy[] = new int[CRUMBLE_CAP];
    int crumbleState[] = new int[CRUMBLE_CAP];
    int crumbleCount;
    /**
     * Top-left of a block to test with maybeStartFall at the start of the next phase 0 step; -1
     * means none.
     */
    int checkCol,checkRow;
    /**
     * Last horizontal direction (moveDir) and vertical direction (moveStep) of the player; one of
     * them is always 0, and addFall uses them as the throw direction.
     */
    int moveDir;
    int moveStep;

    int walkerCols[] = new int[11];
    int walkerRows[] = new int[11];
    /**
     * 4 is active, above 4 a stun countdown decremented every draw, 1 to 3 a dying animation, and
     * 0 gone.
     */
    int walkerState[] = new int[11];
    int walkerPixelX[] = new int[11];
    int walkerPixelY[] = new int[11];
    int walkerStep[] = new int[11];
    int walkerCount;
    final int CELL_SLOTS_A = 4;
    final int CELL_CAP_A = 128;
    int roamCols[] = new int[ROAMER_CAP];
    int roamRows[] = new int[ROAMER_CAP];
    int roamState[] = new int[ROAMER_CAP];
    int roamPixelX[] = new int[ROAMER_CAP];
    int roamPixelY[] = new int[ROAMER_CAP];
    int roamStepX[] = new int[ROAMER_CAP];
    int roamStepY[] = new int[ROAMER_CAP];
    int roamCount;
    final int CELL_SLOTS_B = 4;
    final int CELL_CAP_B = 128;
    /**
     * Gems thrown by the player, each one cell with a direction of -1, 0 or 1 per axis.
     */
    int fallCols[] = new int[10];
    int fallRows[] = new int[10];
    int fallDirX[] = new int[10];
    int fallDirY[] = new int[10];
    int fallCount;
    /**
     * Gems held; slot i of the header row shows a gem while i < gemCount.
     */
    int gemCount;
    /**
     * Gems falling under gravity, one cell per logic step; a nonzero dropState means still moving.
     */
    int dropCols[] = new int[20];
    int dropRows[] = new int[20];
    int dropPixelY[] = new int[20];
    int dropState[] = new int[20];
    int dropCount;
    /**
     * Set when a thrown gem comes to rest on something falling; collectGems then restarts it as a
     * drop at (crushCol, crushRow).
     */
    int crushPending;
    int crushCol,crushRow;
    /**
     * Logic steps left; loadLevel starts it at 1184, about 2368 frames.
     */
    int timeLeft;
    /**
     * 0 on logic frames and 1 on the frames in between; update flips it once per call.
     */
    int phase;
    boolean levelDone;
    boolean reachedGoal;
    boolean playerDead;

    /**
     * The static board picture cut into stripCount equal-width columns, each 50 * scale tall: a 6
     * * scale header above 44 * scale of grid.
     */
    Image stripImages[];
    Graphics stripGraphics[];
    int stripCount;

    int levelIndex;
    int score;
    int frameDelay;
    String imageSuffix;

    Feedback sound;
    Random random = new Random(System.currentTimeMillis());
    byte spare = 0;

    void initScreen(int width, int height, int numColors) {
        screenWidth = width;
        screenHeight = height;
        this.numColors = numColors;
        // Buffer width is rounded up to a multiple of 8, e.g. 101 becomes 104.
        buffer = Image.createImage((screenWidth + 7) / 8 * 8, screenHeight);
        graphics = buffer.getGraphics();
        try {
            // Device specific feedback classes are loaded by name
            switch (Midlet.platform) {
                case 1: sound = (Feedback) Class.forName("SiemensFeedback").newInstance(); break;
                case 2: sound = (Feedback) Class.forName("NokiaFeedback").newInstance(); break;
                case 3: sound = (Feedback) Class.forName("ToneFeedback").newInstance(); break;
                default: sound = new Feedback(); break;
            }
        } catch(Exception ex) {}
        // scale and lastScale start equal, so the first loadLevel reloads images only if
        // GameStore.sizeIndex asks for another size.
        levelIndex = -1;
        scale = 2;
        lastScale = 2;
        loadImages();
        sound.setSoundOn(GameStore.soundOn);
    }

    void loadImages() {

        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        // With platform 1 the board image is split into several strips
        stripCount = Midlet.platform == 1 ? (80 * scale * 50 * scale) / 16384 + 1 : 1;
        switch (scale) {
            case 3: imageSuffix = "L"; break;
            case 2: imageSuffix = "M"; break;
        }
        // E.g. scale 3 with numColors 2 gives "_LM.png". Other counts take C.
        imageSuffix = "_" + imageSuffix + (numColors == 2 ? "M" : "C") + ".png";
        stripImages = new Image[stripCount];
        stripGraphics = new Graphics[stripCount];

        for (int strip = 0; strip < stripCount; strip++) {
            // Each strip is 80 * scale / stripCount wide and covers the full 50 * scale height.
            stripImages[strip] = Image.createImage((80 * scale) / stripCount, 50 * scale);
            stripGraphics[strip] = stripImages[strip].getGraphics();
            // The header band above the grid starts black; gem slots, the timer bar and the start
            // icon are painted into it later.
            stripGraphics[strip].setColor(0);
            stripGraphics[strip].fillRect(0, 0, (80 * scale) / stripCount, 6 * scale);
        }
        try {
            spriteSheet = Image.createImage("/graphics" + imageSuffix);
        } catch(IOException ex) {}

        // Sprite sheet cells sit TILE * scale + 1 pixels apart; row 0 holds the player frames, row
        // 1 spark frames 0 to 10, row 2 puff frames, row 3 cracks, heavy, start and floor.
        for (int index = 0; index < 9; index++) {
            playerFrames[index] = Image.createImage(TILE_WIDTH * scale, TILE_HEIGHT * scale);
            playerFrames[index].getGraphics().drawImage(spriteSheet, -index * (TILE_WIDTH * scale + 1), 0 * (TILE_HEIGHT * scale + 1), 0);
        }
        for (int index = 0; index < 5; index++) {
            crackFrames[index] = Image.createImage(TILE_WIDTH * scale, TILE_HEIGHT * scale);
            crackFrames[index].getGraphics().drawImage(spriteSheet, -index * (TILE_WIDTH * scale + 1), -3 * (TILE_HEIGHT * scale + 1), 0);
        }
        heavyImage = Image.createImage(TILE_WIDTH * scale, TILE_HEIGHT * scale);
        heavyImage.getGraphics().drawImage(spriteSheet, -5 * (TILE_WIDTH * scale + 1), -3 * (TILE_HEIGHT * scale + 1), 0);
        startImage = Image.createImage(TILE_WIDTH * scale, TILE_HEIGHT * scale);
        startImage.getGraphics().drawImage(spriteSheet, -6 * (TILE_WIDTH * scale + 1), -3 * (TILE_HEIGHT * scale + 1), 0);
        floorImage = Image.createImage(TILE_WIDTH * scale, TILE_HEIGHT * scale);
        floorImage.getGraphics().drawImage(spriteSheet, -7 * (TILE_WIDTH * scale + 1), -3 * (TILE_HEIGHT * scale + 1), 0);

        for (int index = 0; index < 11; index++) {
            sparkFrames[index] = Image.createImage(TILE_WIDTH * scale, TILE_HEIGHT * scale);
            sparkFrames[index].getGraphics().drawImage(spriteSheet, -index * (TILE_WIDTH * scale + 1), -1 * (TILE_HEIGHT * scale + 1), 0);
        }
        // Sheet columns 9 and 10 of row 2 become spark frames 11 and 12, the stunned roamer
        // frames.
        for (int index = 9; index < 11; index++) {
            sparkFrames[index + 2] = Image.createImage(TILE_WIDTH * scale, TILE_HEIGHT * scale);
            sparkFrames[index + 2].getGraphics().drawImage(spriteSheet, -index * (TILE_WIDTH * scale + 1), -2 * (TILE_HEIGHT * scale + 1), 0);
        }

        for (int index = 0; index < 9; index++) {
            puffFrames[index] = Image.createImage(TILE_WIDTH * scale, TILE_HEIGHT * scale);
            puffFrames[index].getGraphics().drawImage(spriteSheet, -index * (TILE_WIDTH * scale + 1), -2 * (TILE_HEIGHT * scale + 1), 0);
        }

        // Row 4 holds one-cell images at 2 * scale: wall, exit, gem, timer and empty.
        this.wallImage = Image.createImage(2 * scale, 2 * scale);
        this.wallImage.getGraphics().drawImage(spriteSheet, 0 * (TILE_WIDTH * scale + 1), -4 * (TILE_HEIGHT * scale + 1), 0);
        exitImage = Image.createImage(2 * scale, 2 * scale);
        exitImage.getGraphics().drawImage(spriteSheet, -1 * (TILE_WIDTH * scale + 1), -4 * (TILE_HEIGHT * scale + 1), 0);
        gemImage = Image.createImage(2 * scale, 2 * scale);
        gemImage.getGraphics().drawImage(spriteSheet, -2 * (TILE_WIDTH * scale + 1), -4 * (TILE_HEIGHT * scale + 1), 0);
        timerImage = Image.createImage(2 * scale, 2 * scale);
        timerImage.getGraphics().drawImage(spriteSheet, -3 * (TILE_WIDTH * scale + 1), -4 * (TILE_HEIGHT * scale + 1), 0);
        emptyImage = Image.createImage(2 * scale, 2 * scale);
        emptyImage.getGraphics().drawImage(spriteSheet, -4 * (TILE_WIDTH * scale + 1), -4 * (TILE_HEIGHT * scale + 1), 0);

        // The sheet is dropped once every piece is copied out.
        spriteSheet = null;
        Runtime.getRuntime().gc();
    }

    void drawIntro() {

        Image image;
        Runtime.getRuntime().gc();
        try {
            // update leaves the graphics translated to the board view, so the origin is restored
            // before drawing the full-screen intro.
            graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
            if (numColors == 2) {
                graphics.setColor(0x00FFFFFF);
            } else {
                graphics.setColor(0x00000000);
            }
            graphics.fillRect(0, 0, screenWidth, screenHeight);

            graphics.setColor(0x00FFFFFF);
            graphics.fillRect(0, 0, screenWidth, 12);
            image = Image.createImage("/logo.png");
            graphics.drawImage(image, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
            image = null;

            graphics.setColor(0);
            graphics.drawLine(0, 12, screenWidth, 12);

            String suffix = numColors == 2 ? "M" : "C";
            image = Image.createImage("/intro_" + suffix + ".png");
            int y = screenHeight / 2 + 5;
            // On screens under 60 pixels tall the intro image is raised 2 pixels.
            int offset = screenHeight < 60 ? 2 : 0;
            graphics.drawImage(image, screenWidth / 2, y - offset, Graphics.HCENTER | Graphics.VCENTER);
            image = null;
        } catch(IOException ex) {}

        Runtime.getRuntime().gc();
    }

    void loadLevel(int levelIndex) {
        int pos = 0;
        int bitMask = 0x0001;
        byte bits;
        byte levelData[] = null;
        Runtime runtime = Runtime.getRuntime();
        runtime.gc();
        this.levelIndex = levelIndex;
        score = 0;
        playerRow = 1;
        playerCol = 1;
        moveStep = 0;
        moveDir = 0;
        scrollY = 0;
        scrollX = 0;
        frame = 0;
        tickCount = 1;
        phase = 0;
        levelDone = false;
        reachedGoal = false;
        playerDead = false;
        bumpTimer = 0;
        hitTimer = 0;
        crumbleCount = 0;
        checkRow = -1;
        checkCol = -1;
        slideTimer = 0;
        fallCount = 0;
        dropCount = 0;
        walkerCount = 0;
        roamCount = 0;
        gemCount = 0;
        crushPending = 0;
        // 1184 logic steps; drawTimer maps this to the right edge of the timer bar.
        timeLeft = 1184;

        // sizeIndex 0 gives scale 2 and 1 gives scale 3, the two scales that loadImages maps to an
        // image suffix.
        scale = GameStore.sizeIndex + 2;

        sound.setSoundOn(GameStore.soundOn);
        sound.setVibrationOn(GameStore.vibrationOn);
        sound.setBacklight(GameStore.backlightOn);

        if (lastScale != scale) {
            loadImages();
            lastScale = scale;
        }

        // Ten empty gem slots at x = (4 * slot + 8) * scale, where collectGem draws slot gemCount.
        for (int col = 0; col < GRID_COLS / TILE_WIDTH; col++) {
            drawStrips(emptyImage, (col * TILE_WIDTH + 2 * TILE_WIDTH) * scale, -2 * scale);
        }

        // Timer icons are laid every 2 * scale pixels starting at 6 * scale, one per 16 steps of
        // timeLeft.
        for (int index = 0; index < timeLeft / 8; index += 2) {
            drawStrips(timerImage, (index + 6) * scale, -5 * scale);
        }
        drawStrips(startImage, 1 * scale, -6 * scale);

        // Rows 0 and 21 and columns 0 and 39 become walls, so every neighbour probe from an
        // interior cell stays inside the array.
        for (int col = 0; col < GRID_COLS; col++) {
            grid[col][GRID_ROWS - 1] = FLAG_WALL;
            grid[col][0] = FLAG_WALL;

            drawTile(wallImage, col, 0);
            drawTile(wallImage, col, GRID_ROWS - 1);
        }

        for (int row = 1; row < GRID_ROWS - 1; row++) {
            grid[GRID_COLS - 1][row] = FLAG_WALL;
            grid[0][row] = FLAG_WALL;

            drawTile(wallImage, 0, row);
            drawTile(wallImage, GRID_COLS - 1, row);
        }

        levelData = GameStore.readRoomRecord(levelIndex);

        // Wall bits are read least significant first; a new byte is fetched after each 8 tiles, so
        // the 190 tiles take 24 bytes before the item lists.
        bits = levelData[pos++];

        // One bit per 2x2 room tile: set means wall
        for (int row = 0; row < ROOM_HEIGHT; row++) {
            for (int col = 0; col < ROOM_WIDTH; col++) {
                int tileFlags;

                // A set bit paints four wall cells; a clear bit paints one floorImage, which is
                // tile-sized and covers all four cells.
                if ((bits & bitMask) != 0) {

                    tileFlags = FLAG_WALL;
                    drawTile(wallImage, col * 2 + 1, row * 2 + 1);
                    drawTile(wallImage, col * 2 + 2, row * 2 + 1);
                    drawTile(wallImage, col * 2 + 1, row * 2 + 2);
                    drawTile(wallImage, col * 2 + 2, row * 2 + 2);
                } else {
                    tileFlags = 0;
                    drawTile(floorImage, col * 2 + 1, row * 2 + 1);
                }

                grid[col * 2 + 2][row * 2 + 2] = tileFlags;
                grid[col * 2 + 2][row * 2 + 1] = tileFlags;
                grid[col * 2 + 1][row * 2 + 2] = tileFlags;
                grid[col * 2 + 1][row * 2 + 1] = tileFlags;

                bitMask <<= 1;
                if (bitMask == 0x0100) {
                    bitMask = 0x0001;
                    bits = levelData[pos++];
                }
            }
        }

        // Item lists: walls, roamers, walkers, gems, blocks
        for (int itemType = 0; itemType < 5; itemType++) {
            // Each list is a count byte followed by col, row byte pairs.
            int count = levelData[pos++] & 0xFF;
            for (int item = 0; item < count; item++) {
                int col = levelData[pos++] & 0xFF;
                // Row bytes are doubled and offset: a byte of 130 gives row (130 - 120) / 2 + 1 =
                // 6.
                int row = ((levelData[pos++] & 0xFF) - 120) / 2 + 1;
                switch (itemType) {
                    case 0: {
                        grid[col][row] = FLAG_WALL;
                        drawTile(wallImage, col, row);
                        break;
                    }
                    case 1: {
                        // With GameStore.trainingMode set, no roamers or walkers are placed.
                        if (GameStore.trainingMode) {
                            break;
                        }
                        // Walkers and roamers occupy 2 x 2 cells from (col, row) and start in
                        // state 4, active.
                        grid[col + 1][row + 1] = FLAG_ROAMER;
                        grid[col][row + 1] = FLAG_ROAMER;
                        grid[col + 1][row] = FLAG_ROAMER;
                        grid[col][row] = FLAG_ROAMER;

                        roamCols[roamCount] = col;
                        roamRows[roamCount] = row;
                        roamPixelX[roamCount] = col * 2 * scale;
                        roamPixelY[roamCount] = row * 2 * scale;
                        roamState[roamCount++] = 4;
                        break;
                    }

                    case 2: {
                        if (GameStore.trainingMode) {
                            break;
                        }
                        grid[col + 1][row + 1] = FLAG_WALKER;
                        grid[col][row + 1] = FLAG_WALKER;
                        grid[col + 1][row] = FLAG_WALKER;
                        grid[col][row] = FLAG_WALKER;

                        walkerCols[walkerCount] = col;
                        walkerRows[walkerCount] = row;
                        walkerPixelX[walkerCount] = col * 2 * scale;
                        walkerPixelY[walkerCount] = row * 2 * scale;
                        walkerState[walkerCount++] = 4;
                        break;
                    }
                    case 3: {
                        grid[col][row] = FLAG_GEM;
                        drawTile(gemImage, col, row);
                        break;
                    }
                    case 4: {
                        // Block quarters: 648 top-left, 1160 top-right, 776 bottom-left and 1288
                        // bottom-right, each FLAG_SOLID with its row and column bits; one cracked
                        // tile image covers them.
                        grid[col][row] = 648;
                        grid[col + 1][row] = 1160;
                        grid[col][row + 1] = 776;
                        grid[col + 1][row + 1] = 1288;
                        drawTile(crackFrames[0], col, row);
                        break;
                    }
                }
            }
        }
        // Single entries: heavy block, exit, player start
        for (int itemType = 5; itemType <= 7; itemType++) {
            int col = levelData[pos++];
            int row = levelData[pos++] & 0xFF;
            // A row byte of 107 places the entry in row 21, the bottom border row.
            if (row == 107) {
                row = 21;
            } else {
                row = (row - 120) / 2 + 1;
            }
            switch (itemType) {
                case 5: {
                    // Same four quarters as a block, each with FLAG_HEAVY added.
                    grid[col][row] = 712;
                    grid[col + 1][row] = 1224;
                    grid[col][row + 1] = 840;
                    grid[col + 1][row + 1] = 1352;
                    drawTile(heavyImage, col, row);
                    break;
                }
                case 6: {
                    // The exit takes two cells side by side.
                    grid[col][row] = FLAG_EXIT;
                    grid[col + 1][row] = FLAG_EXIT;
                    drawTile(exitImage, col, row);
                    drawTile(exitImage, col + 1, row);
                    goalCol = col;
                    goalRow = row;
                    break;
                }
                case 7: {
                    playerCol = col;
                    playerRow = row;
                    break;
                }
            }
        }

        // Scanning bottom-up lets loose gems start dropping and blocks with open cells below start
        // falling before play begins.
        for (int row = GRID_ROWS - 2; row > 0; row--) {
            for (int col = 1; col < GRID_COLS - 2; col++) {

                if (grid[col][row] < 8) {
                    startDrop(col, row - 1);
                }
                if ((grid[col][row] & 0x288) == 648) {
                    maybeStartFall(col, row);
                }
            }
        }

        runtime.gc();
    }

    /**
     * Converts cell coordinates to board pixels, 2 * scale per cell.
     */
    void drawTile(Image tile, int col, int row) {
        drawStrips(tile, col * 2 * scale, row * 2 * scale);
    }

    void drawStrips(Image image, int x, int y) {
        for (int strip = 0; strip < stripCount; strip++) {
            // Each strip gets the image shifted left by its own x start and down by the header
            // height, so an image spanning a strip edge is split across both.
            stripGraphics[strip].drawImage(image, x - ((80 * scale) / stripCount) * strip,
            y + 6 * scale, 0);
        }
    }

    /**
     * Takes the block's top-left cell; the block is erased from the strip, its falling entry
     * stopped and its cells turned into wall so nothing enters them while drawBumps plays the
     * crack. clearBlock empties them when hitTimer reaches 1.
     */
    void bumpBlock(int col, int row) {

        if (hitTimer == 0 && (grid[col][row] & FLAG_HEAVY) == 0) {
            sound.vibrate(frameDelay * 4);
            sound.playTone(440, frameDelay);
            drawStrips(floorImage, col * 2 * scale, row * 2 * scale);
            // Bits 12 and up of the top-left cell hold the falling-list index + 1, so 0 means not
            // falling.
            int crumbleIdx = (grid[col][row] >> 12) - 1;
            if (crumbleIdx >= 0) {
                crumbleState[crumbleIdx] = 0;
            }
            grid[col + 1][row + 1] = FLAG_WALL;
            grid[col + 1][row] = FLAG_WALL;
            grid[col][row + 1] = FLAG_WALL;
            grid[col][row] = FLAG_WALL;
            hitCol = col;
            hitRow = row;
            hitTimer = HIT_FRAMES;
        }
    }

    /**
     * Same as bumpBlock but with its own timer, so moveVertical can crack two blocks side by side
     * in one step.
     */
    void bumpSecondBlock(int col, int row) {

        if (bumpTimer == 0 && (grid[col][row] & FLAG_HEAVY) == 0) {
            sound.vibrate(frameDelay * 4);
            sound.playTone(440, frameDelay);
            drawStrips(floorImage, col * 2 * scale, row * 2 * scale);
            int crumbleIdx = (grid[col][row] >> 12) - 1;
            if (crumbleIdx >= 0) {
                crumbleState[crumbleIdx] = 0;
            }
            grid[col + 1][row + 1] = FLAG_WALL;
            grid[col + 1][row] = FLAG_WALL;
            grid[col][row + 1] = FLAG_WALL;
            grid[col][row] = FLAG_WALL;
            bumpCol = col;
            bumpRow = row;
            bumpTimer = HIT_FRAMES;
        }
    }

    /**
     * Frees a cracked block's 2 x 2 cells, then lets gems and blocks resting on it fall.
     */
    void clearBlock(int col, int row) {

        grid[col + 1][row + 1] = FLAG_EMPTY;
        grid[col + 1][row] = FLAG_EMPTY;
        grid[col][row + 1] = FLAG_EMPTY;
        grid[col][row] = FLAG_EMPTY;

        // At row 2 or less row - 2 is the border or outside the grid, so nothing above is checked.
        if (row <= 2) {
            return;
        }

        // Row - 2 is the top row of a block resting on this one. A left-column quarter over col
        // means an aligned block. Otherwise a right-column quarter over col or a left-column
        // quarter over col + 1 marks a block overlapping by one column.
        int aboveLeft = grid[col][row - 2];
        int aboveRight = grid[col + 1][row - 2];

        startDrop(col, row - 1);
        startDrop(col + 1, row - 1);

        if ((aboveLeft & 0x208) == 520) {
            maybeStartFall(col, row - 2);
        } else {
            if ((aboveLeft & 0x408) == 1032) {
                maybeStartFall(col - 1, row - 2);
            }
            if ((aboveRight & 0x208) == 520) {
                maybeStartFall(col + 1, row - 2);
            }
        }
    }

    /**
     * (col, row) is the block's top-left and dir is -1 or 1. The grid moves at once by one cell
     * while slidePixelX catches up over SLIDE_FRAMES draws.
     */
    void startSlide(int col, int row, int dir) {

        int cellValue = grid[col][row];
        int crumbleIdx = (cellValue >> 12) - 1;
        if (crumbleIdx >= 0) {
            crumbleState[crumbleIdx] = 0;
        }
        int heavyFlag = cellValue & FLAG_HEAVY;
        slideCol = col + dir;
        slideRow = row;
        slidePixelX = col * 2 * scale;
        slidePixelY = row * 2 * scale;
        slideStep = dir * scale;
        slideHeavy = heavyFlag;
        slideTimer = SLIDE_FRAMES;
        // floorImage spans the block's 2 x 2 cells, erasing it from the strip; drawBumps draws it
        // moving until updateBumps repaints it.
        drawStrips(floorImage, slidePixelX, slidePixelY);

        // Old cells are emptied before the new quarters are written because the two positions
        // share a column.
        grid[col + 1][row + 1] = FLAG_EMPTY;
        grid[col][row + 1] = FLAG_EMPTY;
        grid[col + 1][row] = FLAG_EMPTY;
        grid[col][row] = FLAG_EMPTY;

        grid[col + dir][row] = 0x288 | heavyFlag;
        grid[col + dir + 1][row] = 0x488 | heavyFlag;
        grid[col + dir][row + 1] = 0x308 | heavyFlag;
        grid[col + dir + 1][row + 1] = 0x508 | heavyFlag;
    }

    /**
     * Starts a fall only when both cells under the block's bottom row, at row + 2, are passable
     * (below 8).
     */
    void maybeStartFall(int col, int row) {

        if (grid[col][row + 2] < 8 && grid[col + 1][row + 2] < 8) {
            startCrumble(col, row);
        }
    }

    /**
     * Registers the block at (col, row) as falling, drops gems above it, erases it from the strip
     * and marks the top-left FLAG_FALLING.
     */
    void startCrumble(int col, int row) {

        crumbleCols[crumbleCount] = col;
        crumbleRows[crumbleCount] = row;
        crumblePixelX[crumbleCount] = col * 2 * scale;
        crumblePixelY[crumbleCount] = row * 2 * scale;
        crumbleHeavy[crumbleCount] = grid[col][row] & FLAG_HEAVY;
        crumbleState[crumbleCount++] = 1;

        startDrop(col, row - 1);
        startDrop(col + 1, row - 1);

        drawStrips(floorImage, col * 2 * scale, row * 2 * scale);
        grid[col][row] |= FLAG_FALLING;

        // Blocks whose top-left sits two rows up, in columns col - 1 to col + 1, rest on this one;
        // those not yet falling are started too, so a stack falls together.
        if (row >= 2) {
            for (int neighbour = col - 1; neighbour <= col + 1; neighbour++) {
                if ((grid[neighbour][row - 2] & 0xa88) == 648) {
                    startCrumble(neighbour, row - 2);
                }
            }
        }
    }

    /**
     * Only a block at the exit's column whose bottom row sits just above the exit row counts, e.g.
     * exit at (10, 21) needs the block at (10, 19).
     */
    void checkGoal(int col, int row) {

        if (col == goalCol && row + 2 == goalRow) {
            levelDone = reachedGoal = true;
        }
    }

    /**
     * Runs in phase 0 only; it ends crack and slide animations that drawBumps counted down, then
     * moves every falling block one cell.
     */
    void updateBumps() {

        if (hitTimer == 1) {
            hitTimer = 0;
            clearBlock(hitCol, hitRow);
        }
        if (bumpTimer == 1) {
            bumpTimer = 0;
            clearBlock(bumpCol, bumpRow);
        }
        // A finished slide paints the block into the strip at slidePixelX, which the two draws
        // have moved a full cell, then checks whether the block now falls.
        if (slideTimer == 1) {
            slideTimer = 0;
            if (slideHeavy == 0) {
                drawStrips(crackFrames[0], slidePixelX, slidePixelY);
            } else {
                drawStrips(heavyImage, slidePixelX, slidePixelY);

                checkGoal(slideCol, slideRow);
            }

            maybeStartFall(slideCol, slideRow);
        }
        boolean allIdle = true;

        boolean played = false;
        // played limits the landing tone to one per step however many blocks land.
        for (int crumble = 0; crumble < crumbleCount; crumble++) {
            if (crumbleState[crumble] != 0) {

                allIdle = false;

                int cCol = crumbleCols[crumble];
                int cRow = crumbleRows[crumble];
                int cHeavy = crumbleHeavy[crumble];

                // If the cells under the bottom row are free the block moves down one row: all
                // four cells are cleared first, since the old bottom row becomes the new top row.
                if (grid[cCol][cRow + 2] < 8 && grid[cCol + 1][cRow + 2] < 8) {
                    grid[cCol + 1][cRow + 1] = FLAG_EMPTY;
                    grid[cCol][cRow + 1] = FLAG_EMPTY;
                    grid[cCol + 1][cRow] = FLAG_EMPTY;
                    grid[cCol][cRow] = FLAG_EMPTY;

                    // The new top-left keeps FLAG_FALLING and the list index so bumpBlock and
                    // startSlide can stop this entry; the top-right keeps FLAG_FALLING too.
                    grid[cCol][cRow + 1] = 0x288 | cHeavy | FLAG_FALLING | ((crumble + 1) << 12);
                    grid[cCol + 1][cRow + 1] = 0x488 | cHeavy | FLAG_FALLING;
                    grid[cCol][cRow + 2] = 0x308 | cHeavy;
                    grid[cCol + 1][cRow + 2] = 0x508 | cHeavy;
                    crumbleRows[crumble]++;
                } else {
                    // Landed: the top quarters are rewritten without the falling and index bits,
                    // and the block is painted into the strip at its drawn pixel position.
                    grid[cCol][cRow] = 0x288 | cHeavy;
                    grid[cCol + 1][cRow] = 0x488 | cHeavy;
                    if (!played) {
                        played = true;
                        sound.vibrate(frameDelay);
                        sound.playTone(440, frameDelay);
                    }
                    crumbleState[crumble] = 0;
                    if (crumbleHeavy[crumble] == 0) {
                        drawStrips(crackFrames[0], crumblePixelX[crumble], crumblePixelY[crumble]);
                    } else {
                        drawStrips(heavyImage, crumblePixelX[crumble], crumblePixelY[crumble]);
                        checkGoal(crumbleCols[crumble], crumbleRows[crumble]);
                    }
                }
            }
        }

        // Slots are reset only when every entry is 0, so indices stored in the grid stay valid
        // while any block is still falling.
        if (allIdle) {
            crumbleCount = 0;
        }
    }

    /**
     * The player covers cells playerCol..playerCol+1 and playerRow..playerRow+1. A block lined up
     * with both rows is pushed if the cells beyond it are clear, or cracked if not. Otherwise the
     * player steps only if both side cells are below 8.
     */
    void moveHorizontal(int dir) {

        moveDir = dir;
        moveStep = 0;
        tickCount = 0;
        // The column just beside the player: -1 on the left, +2 on the right.
        int probeCol = dir == -1 ? -1 : 2;
        int sideA = grid[playerCol + probeCol][playerRow];
        int sideB = grid[playerCol + probeCol][playerRow + 1];
        // A top-row quarter at the player's top row and a bottom-row quarter at the bottom row
        // means a block lined up exactly with the player.
        if ((sideA & 0x88) == 136 && (sideB & 0x108) == 264) {

            // -3 and +4 are the columns just past the block's far side; values 0 or 1 (empty or
            // gem) let it slide.
            int farProbe = dir == -1 ? -3 : 4;
            int farA = grid[playerCol + farProbe][playerRow];
            int farB = grid[playerCol + farProbe][playerRow + 1];
            if (farA <= 1 && farB <= 1) {

                startSlide(playerCol + dir * 2, playerRow, dir);
                playerCol += dir;
                scrollX = dir * scale;
                int aboveA = grid[playerCol][playerRow - 1];
                int aboveB = grid[playerCol + 1][playerRow - 1];
                // If a block now rests on the player's cells, its fall test is left for the next
                // phase 0 step.
                if ((aboveA & 0x108) == 264 && (aboveB & 0x108) == 264) {

                    checkCol = playerCol;
                    checkRow = playerRow - 2;
                }
                startDrop(playerCol, playerRow - 1);
                startDrop(playerCol + 1, playerRow - 1);
            } else {
                // A blocked push cracks the block; bumpBlock does nothing for heavy blocks, so
                // those stay.
                bumpBlock(playerCol + dir * 2, playerRow);
            }
        } else {
            // Gems, walkers and roamers are below 8 and can be walked into; collectGems then takes
            // the gems or ends the game.
            if (sideA < 8 && sideB < 8) {
                playerCol += dir;
                scrollX = dir * scale;
            }
        }
    }

    /**
     * Steps up or down when both cells in that direction are below 8; otherwise cracks the block
     * or blocks in the way.
     */
    void moveVertical(int dir) {

        moveDir = 0;
        moveStep = dir;
        tickCount = 0;
        int probe = dir == -1 ? -1 : 2;
        int cellA = grid[playerCol][playerRow + probe];
        int cellB = grid[playerCol + 1][playerRow + probe];
        if (cellA < 8 && cellB < 8) {
            playerRow += dir;
            scrollY = dir * scale;
            return;
        }
        // Only downward, a block lined up with the player's columns is cracked through bumpBlock.
        if (dir == 1 && (cellA & 0x208) == 520) {

            bumpBlock(playerCol, playerRow + 2);
            return;
        }
        // A right-column quarter over playerCol means a block starting one column left; a
        // left-column quarter over playerCol + 1 means one starting one column right, cracked with
        // the second timer.
        if ((cellA & 0x408) == 1032) {

            bumpBlock(playerCol - 1, playerRow + 2 * dir);
        }
        if ((cellB & 0x208) == 520) {

            bumpSecondBlock(playerCol + 1, playerRow + 2 * dir);
        }
    }

    /**
     * Checks the player's four cells after walkers and roamers have moved: resting gems (value
     * exactly 1) are collected, and any walker, roamer or solid bit kills the player.
     */
    void collectGems() {

        int cellA = grid[playerCol][playerRow];

        if (cellA == FLAG_GEM) {
            collectGem(playerCol, playerRow);
        }

        int cellB = grid[playerCol + 1][playerRow];

        if (cellB == FLAG_GEM) {
            collectGem(playerCol + 1, playerRow);
        }

        int cellC = grid[playerCol][playerRow + 1];

        if (cellC == FLAG_GEM) {
            collectGem(playerCol, playerRow + 1);
        }

        int cellD = grid[playerCol + 1][playerRow + 1];

        if (cellD == FLAG_GEM) {
            collectGem(playerCol + 1, playerRow + 1);
        }

        // Uses the values read before collection; a dropping gem (2049) has none of these bits and
        // neither kills nor is collected.
        if (((cellA|cellB|cellC|cellD) & (FLAG_WALKER | FLAG_ROAMER | FLAG_SOLID)) > 0) {

            sound.vibrate(frameDelay * 8);
            sound.playTone(440, frameDelay * 8);
            playerDead = true;
        }

        // A thrown gem that came to rest on something falling is started as a drop here.
        if (crushPending > 0) {
            startDrop(crushCol, crushRow);
            crushPending = 0;
        }
    }

    /**
     * Runs in phase 0; stunned walkers skip movement but are still crushed by solid cells in their
     * top row.
     */
    void updateWalkers() {

        for (int walker = 0; walker < walkerCount; walker++) {
            if (walkerState[walker] == 6) {
                sound.playTone(3520, frameDelay / 4);
            }
            if (walkerState[walker] >= 4) {
                int wCol = walkerCols[walker];
                int wRow = walkerRows[walker];
                // Any solid bit in the walker's top row, such as a block landing on it, kills it
                // for 30 points.
                if ((grid[wCol][wRow] & FLAG_SOLID) > 0 || (grid[wCol + 1][wRow] & FLAG_SOLID) > 0) {

                    score += 30;
                    sound.playTone(1760, frameDelay);
                    walkerState[walker] = 3;
                    // Masking with FLAG_GEM removes the walker but keeps any gem in those cells.
                    grid[wCol][wRow] &= FLAG_GEM;
                    grid[wCol + 1][wRow] &= FLAG_GEM;
                    grid[wCol][wRow + 1] &= FLAG_GEM;
                    grid[wCol + 1][wRow + 1] &= FLAG_GEM;
                } else {

                    if (walkerState[walker] <= 4) {
                        int step;
                        int probe;
                        // In Java the remainder keeps the dividend's sign, so about 1 call in 7
                        // heads toward the player and otherwise nextInt() % 2 gives -1, 0 or 1.
                        if (random.nextInt() % 7 == 0) {
                            step = (walkerCols[walker] > playerCol ? -1 : 1);
                        } else {
                            step = random.nextInt() % 2;
                        }
                        probe = (step == -1 ? -1 : 2);
                        // Moves only into cells holding nothing or a gem; step 0 stands still.
                        if (step != 0 && grid[wCol + probe][wRow] <= FLAG_GEM &&
                        grid[wCol + probe][wRow + 1] <= FLAG_GEM) {

                            grid[wCol][wRow] &= FLAG_GEM;
                            grid[wCol + 1][wRow] &= FLAG_GEM;
                            grid[wCol][wRow + 1] &= FLAG_GEM;
                            grid[wCol + 1][wRow + 1] &= FLAG_GEM;

                            // The pixel position restarts from the old column each step, so
                            // drawPuffs adding step over two draws lands exactly one cell on.
                            walkerPixelX[walker] = wCol * 2 * scale;
                            walkerStep[walker] = step * scale;
                            walkerCols[walker] = wCol + step;
                            grid[wCol + step][wRow] |= FLAG_WALKER;
                            grid[wCol + step + 1][wRow] |= FLAG_WALKER;
                            grid[wCol + step][wRow + 1] |= FLAG_WALKER;
                            grid[wCol + step + 1][wRow + 1] |= FLAG_WALKER;
                        } else {
                            walkerStep[walker] = 0;
                        }
                    }
                }
            }
        }
    }
    /**
     * Same scheme as updateWalkers, except that roamers die at any top-row value of 8 or more, are
     * worth 50 points and move vertically as well as horizontally.
     */
    void updateRoamers() {

        for (int roamer = 0; roamer < roamCount; roamer++) {
            if (roamState[roamer] == 6) {
                sound.playTone(2349, frameDelay / 4);
            }
            if (roamState[roamer] >= 4) {
                int rCol = roamCols[roamer];
                int rRow = roamRows[roamer];
                if (grid[rCol][rRow] >= 8 || grid[rCol + 1][rRow] >= 8) {

                    score += 50;
                    sound.playTone(578, frameDelay);
                    roamState[roamer] = 3;
                    grid[rCol][rRow] &= FLAG_GEM;
                    grid[rCol + 1][rRow] &= FLAG_GEM;
                    grid[rCol][rRow + 1] &= FLAG_GEM;
                    grid[rCol + 1][rRow + 1] &= FLAG_GEM;
                } else {

                    if (roamState[roamer] <= 4) {
                        int dX;
                        int dY;
                        int probe;
                        // A positive nextInt() picks a horizontal move, otherwise vertical; within
                        // that, 1 call in WALK_DIRECTION_RANDOM heads toward the player.
                        if (random.nextInt() > 0) {
                            if (random.nextInt() % WALK_DIRECTION_RANDOM == 0) {
                                dX = (roamCols[roamer] > playerCol ? -1 : 1);
                            } else {
                                dX = random.nextInt() % 2;
                            }
                            dY = 0;
                            probe = (dX == -1 ? -1 : 2);
                            // A blocked direction is zeroed, so the roamer stands still this step
                            // rather than trying the other axis.
                            if (dX != 0 && (grid[rCol + probe][rRow] > FLAG_GEM || grid[rCol + probe][rRow + 1] > FLAG_GEM)) {
                                dX = 0;
                            }
                        } else {
                            if (random.nextInt() % WALK_DIRECTION_RANDOM == 0) {
                                dY = (roamRows[roamer] > playerRow ? -1 : 1);
                            } else {
                                dY = random.nextInt() % 2;
                            }
                            dX = 0;
                            probe = (dY == -1 ? -1 : 2);
                            if (dY != 0 && (grid[rCol][rRow + probe] > FLAG_GEM || grid[rCol + 1][rRow + probe] > FLAG_GEM)) {
                                dY = 0;
                            }
                        }
                        // Old cells are cleared before the new ones are set because a one-cell
                        // move overlaps the old position.
                        if (dX != 0 || dY != 0) {

                            grid[rCol][rRow] &= FLAG_GEM;
                            grid[rCol + 1][rRow] &= FLAG_GEM;
                            grid[rCol][rRow + 1] &= FLAG_GEM;
                            grid[rCol + 1][rRow + 1] &= FLAG_GEM;

                            roamPixelX[roamer] = rCol * 2 * scale;
                            roamPixelY[roamer] = rRow * 2 * scale;
                            roamStepX[roamer] = dX * scale;
                            roamStepY[roamer] = dY * scale;
                            roamCols[roamer] = rCol + dX;
                            roamRows[roamer] = rRow + dY;
                            grid[rCol + dX][rRow + dY] |= FLAG_ROAMER;
                            grid[rCol + dX + 1][rRow + dY] |= FLAG_ROAMER;
                            grid[rCol + dX][rRow + dY + 1] |= FLAG_ROAMER;
                            grid[rCol + dX + 1][rRow + dY + 1] |= FLAG_ROAMER;
                        } else {
                            roamStepX[roamer] = roamStepY[roamer] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Clears the gem cell in grid and strip, fills header slot gemCount, e.g. the third gem goes
     * to x = (2 * 4 + 8) * scale, and lets a gem above fall.
     */
    void collectGem(int col, int row) {

        sound.playTone(3136, frameDelay / 4);
        grid[col][row] = FLAG_EMPTY;

        drawStrips(emptyImage, col * 2 * scale, row * 2 * scale);
        drawStrips(gemImage, (gemCount * 4 + 2 * 4) * scale, -2 * scale);
        gemCount++;

        startDrop(col, row - 1);
    }

    /**
     * Throws a gem from the player's top-left cell in the last move direction; the header slot
     * emptied is the last one filled.
     */
    void addFall(int dX, int dY) {

        gemCount--;
        sound.playTone(3520, frameDelay / 4);
        fallCols[fallCount] = playerCol;
        fallRows[fallCount] = playerRow;
        fallDirX[fallCount] = dX;
        fallDirY[fallCount++] = dY;
        drawStrips(emptyImage, (gemCount * 4 + 2 * 4) * scale, -2 * scale);
    }

    /**
     * Finds the walker whose 2 x 2 area holds the cell and sets its stun countdown; 132 draws down
     * to 4 is 64 logic steps.
     */
    void stunWalker(int col, int row) {

        sound.playTone(3520, frameDelay / 4);
        int idx;
        for (idx = 0; idx < walkerCount; idx++) {
            if ((col == walkerCols[idx] || col == walkerCols[idx] + 1) &&
            (row == walkerRows[idx] || row == walkerRows[idx] + 1)) {
                break;
            }
        }
        walkerState[idx] = 132;
    }

    void stunRoamer(int col, int row) {

        sound.playTone(2349, frameDelay / 4);
        int idx;
        for (idx = 0; idx < roamCount; idx++) {
            if ((col == roamCols[idx] || col == roamCols[idx] + 1) &&
            (row == roamRows[idx] || row == roamRows[idx] + 1)) {
                break;
            }
        }
        roamState[idx] = 132;
    }

    /**
     * Swap-removal: the last entry fills slot idx, so list order is not kept.
     */
    void removeFall(int idx) {

        fallCount--;
        if (fallCount > 0) {
            fallCols[idx] = fallCols[fallCount];
            fallRows[idx] = fallRows[fallCount];
            fallDirX[idx] = fallDirX[fallCount];
            fallDirY[idx] = fallDirY[fallCount];
        }
    }

    /**
     * Runs on every frame, so thrown gems move one cell per frame, twice the speed of other
     * objects, and are drawn at cell positions with no interpolation.
     */
    void updateFalls() {

        for (int fall = 0; fall < fallCount; fall++) {
            int cellValue = grid[fallCols[fall]][fallRows[fall]];
            if (cellValue == FLAG_WALKER) {
                stunWalker(fallCols[fall], fallRows[fall]);
                removeFall(fall);
                // After removal the index steps back when above zero, so the entry moved into this
                // slot is tested in this pass.
                if (fall > 0) {
                    fall--;
                }
            } else if (cellValue == FLAG_ROAMER) {
                stunRoamer(fallCols[fall], fallRows[fall]);
                removeFall(fall);
                if (fall > 0) {
                    fall--;
                }
            } else {
                int dirX = fallDirX[fall];
                int dirY = fallDirY[fall];

                // Sideways flight continues through passable cells that hold no gem bit; on
                // hitting anything else the gem turns to fall down.
                if (dirX != 0) {
                    int nextCell = grid[fallCols[fall] + dirX][fallRows[fall]];
                    if (nextCell < 8 && (nextCell & FLAG_GEM) <= 0) {

                        fallCols[fall] += dirX;
                        continue;
                    }
                    // Blocked sideways: start falling down
                    fallDirX[fall] = 0;
                    dirY = 1;
                    fallDirY[fall] = 1;
                }

                if (dirY != 0) {
                    int below = grid[fallCols[fall]][fallRows[fall] + dirY];
                    // An upward throw that hits something solid turns around and falls.
                    if (dirY < 0 && below >= 8) {
                        fallDirY[fall] = 1;
                    } else if (dirY > 0 && (below >= 8 || below == FLAG_GEM)) {
                        // A gem landing on a falling block or falling gem is recorded for
                        // collectGems to restart; otherwise it is painted into the strip.
                        if ((below & FLAG_FALLING) > 0) {
                            crushPending = 1;
                            crushCol = fallCols[fall];
                            crushRow = fallRows[fall];
                        } else {

                            drawStrips(gemImage, fallCols[fall] * 2 * scale, fallRows[fall] * 2 * scale);
                        }
                        grid[fallCols[fall]][fallRows[fall]] |= FLAG_GEM;
                        removeFall(fall);
                        if (fall > 0) {
                            fall--;
                        }
                    } else {

                        fallRows[fall] += dirY;
                    }
                }
            }
        }
    }

    /**
     * Runs in phase 0. startDrop registers stacked gems bottom first, so in this ascending loop
     * the lower gem has already vacated its cell when the one above it moves.
     */
    void updateDrops() {
        boolean clear = true;
        for (int drop = 0; drop < dropCount; drop++) {
            if (dropState[drop] != 0) {
                clear = false;
                int dCol = dropCols[drop];
                int dRow = dropRows[drop] + 1;
                // The gem leaves its current cell first; if it hits a walker or roamer it stuns it
                // and is not rewritten anywhere.
                grid[dCol][dRow - 1] = FLAG_EMPTY;
                int cell = grid[dCol][dRow];
                // Only a cell of exactly 0 lets the gem fall on; walls, blocks, resting gems and
                // other falling gems all stop it.
                if (cell == FLAG_EMPTY) {

                    dropRows[drop]++;
                    grid[dCol][dRow] = FLAG_FALLING | FLAG_GEM;
                } else if (cell == FLAG_WALKER) {
                    stunWalker(dCol, dRow);
                    dropState[drop] = 0;
                } else if (cell == FLAG_ROAMER) {
                    stunRoamer(dCol, dRow);
                    dropState[drop] = 0;
                } else {

                    dropState[drop] = 0;

                    drawStrips(gemImage, dCol * 2 * scale, (--dRow) * 2 * scale);
                    // The cell was just cleared, so this leaves a plain resting gem with value 1.
                    grid[dCol][dRow] &= 0xf7ff;
                    grid[dCol][dRow] |= FLAG_GEM;
                }
            }
        }
        if (clear) {
            dropCount = 0;
        }
    }

    /**
     * Does nothing unless the cell holds a gem; otherwise registers it as dropping, erases it from
     * the strip and marks it falling, then repeats for the cell above, so a whole column of gems
     * starts together.
     */
    void startDrop(int col, int row) {

        if ((grid[col][row] & FLAG_GEM) > 0) {
            dropCols[dropCount] = col;
            dropRows[dropCount] = row;
            dropPixelY[dropCount] = row * 2 * scale;
            dropState[dropCount++] = 1;
            drawStrips(emptyImage, col * 2 * scale, row * 2 * scale);

            grid[col][row] |= FLAG_FALLING;

            startDrop(col, row - 1);
        }
    }

    /**
     * Drop pixels advance scale per frame to match one cell per logic step; thrown gems are drawn
     * straight at their cells.
     */
    void drawFalls() {

        for (int fall = 0; fall < fallCount; fall++) {
            graphics.drawImage(gemImage, fallCols[fall] * 2 * scale, fallRows[fall] * 2 * scale, 0);
        }

        for (int drop = 0; drop < dropCount; drop++) {
            if (dropState[drop] > 0) {
                dropPixelY[drop] += scale;
                graphics.drawImage(gemImage, dropCols[drop] * 2 * scale, dropPixelY[drop], 0);
            }
        }
    }

    /**
     * Decrements each animation timer once per draw; updateBumps acts when a timer reads 1 in
     * phase 0.
     */
    void drawBumps() {

        if (hitTimer > 0) {
            hitTimer--;

            // HIT_FRAMES - hitTimer runs 1, 2, 3, 4 as the timer counts from 4 down to 1.
            graphics.drawImage(crackFrames[HIT_FRAMES - hitTimer], hitCol * 2 * scale, hitRow * 2 * scale, 0);
        }

        if (bumpTimer > 0) {
            bumpTimer--;
            graphics.drawImage(crackFrames[HIT_FRAMES - bumpTimer], bumpCol * 2 * scale, bumpRow * 2 * scale, 0);
        }

        if (slideTimer > 0) {
            slideTimer--;

            slidePixelX += slideStep;
            graphics.drawImage(slideHeavy == 0 ? crackFrames[0] : heavyImage, slidePixelX, slidePixelY, 0);
        }

        for (int crumble = 0; crumble < crumbleCount; crumble++) {
            if (crumbleState[crumble] != 0) {
                // Falling blocks slide down scale pixels per frame, two frames per cell.
                crumblePixelY[crumble] += scale;
                graphics.drawImage(crumbleHeavy[crumble] > 0 ? heavyImage : crackFrames[0], crumblePixelX[crumble], crumblePixelY[crumble], 0);
            }
        }
    }

    /**
     * Called in phase 0; pixel positions are taken from the cells before the move, so the sprite
     * slides from the old cell over two frames.
     */
    void handleInput(int keys) {

        pixelX = playerCol * 2 * scale;
        pixelY = playerRow * 2 * scale;

        // Key bit 0x10 throws a gem when one is held, before any move in the same step.
        if ((keys & 0x10) == 16 && gemCount > 0) {
            addFall(moveDir, moveStep);
        }

        // Only one direction is taken per step, in the order left, right, up, down.
        if ((keys & 1) == 1) {
            moveHorizontal(-1);
            frame = PLAYER_WALKING_LEFT;
        } else if ((keys & 2) == 2) {
            moveHorizontal(1);
            frame = PLAYER_WALKING_RIGHT;
        } else if ((keys & 4) == 4) {
            moveVertical(-1);
            frame = PLAYER_WALKING_UP;
        } else if ((keys & 8) == 8) {
            moveVertical(1);
            frame = PLAYER_WALKING_DOWN;
        } else {
            // No direction key: the idle count grows so drawPlayer toggles the frame every 8
            // steps; a move resets it to 0, so moving toggles every step.
            tickCount++;
        }
    }

    /**
     * On phase 1 the low frame bit may toggle; a dead player always shows frame 8.
     */
    void drawPlayer() {

        if (phase == 1 && tickCount % 8 == 0) {
            frame ^= 1;
        }

        if (playerDead) {
            frame = 8;
        }

        graphics.drawImage(playerFrames[frame], pixelX, pixelY, 0);

        if (phase == 1) {
            // Scroll ends after the phase 1 draw, by which time the sprite has moved 2 * scale
            // pixels, one cell.
            scrollY = scrollX = 0;
        }
    }

    /**
     * Reaching 0 ends the level with the player dead.
     */
    void tickTimer() {

        if (--timeLeft == 0) {
            levelDone = playerDead = true;
        }
    }

    /**
     * Erases the timer bar at x = timeLeft * scale / 16 + 6 * scale, e.g. scale 2 and 1184 give
     * 160, the board's right edge, and 0 gives 12, so the bar shrinks from the right.
     */
    void drawTimer() {

        drawStrips(emptyImage, timeLeft * scale / 16 + 6 * scale, -5 * scale);
    }

    /**
     * Returns false when the player is dead, when a level ends in training mode or after the last
     * room; otherwise true.
     */
    public boolean update(int keys) {

        if (levelDone) {
            if (GameStore.trainingMode) {
                return false;
            }

            // Leftover time is added to the score before saving.
            score += timeLeft;

            // Progress is saved only when this room is the highest reached so far.
            if (levelIndex < GameStore.roomCount && levelIndex + 1 > GameStore.savedCount) {
                GameStore.saveCount(levelIndex + 1);
            }

            if (score > GameStore.roomScores[levelIndex]) {
                GameStore.roomScores[levelIndex] = score;
                GameStore.saveScores();
            }

            if (levelIndex + 1 >= GameStore.roomCount) {
                return false;
            }

            // loadLevel clears levelDone and reachedGoal, so play goes on in the next room within
            // this call.
            loadLevel(++levelIndex);
        }

        if (phase == 0) {

            // The fall test deferred by moveHorizontal runs before updateBumps so a block falling
            // here moves in the same step.
            if (checkCol != -1) {
                maybeStartFall(checkCol, checkRow);
                checkCol = -1;
            }

            updateBumps();

            // A heavy block reaching the exit returns before input and drawing; the next call sees
            // levelDone and loads the next room.
            if (reachedGoal) {
                return !playerDead;
            }

            handleInput(keys);
        }

        updateFalls();

        if (phase == 0) {
            tickTimer();
            updateWalkers();
            updateRoamers();
            collectGems();
            updateDrops();
        }

        // Adds this frame's part of the player's one-cell move.
        pixelX += scrollX;
        pixelY += scrollY;

        // A board narrower than the screen is centred; otherwise the view centres on the player,
        // whose middle is pixelX + 2 * scale, and is clamped to the board edges.
        if (80 * scale <= screenWidth) {

            viewX = (screenWidth - 80 * scale) / 2;
        } else {

            // E.g. screen width 128, scale 2, pixelX 140: 64 - 140 - 4 = -80, but -80 + 160 = 80 <
            // 128, so viewX becomes -32.
            viewX = screenWidth / 2 - pixelX - 2 * scale;
            if (viewX + 80 * scale < screenWidth) {
                viewX = screenWidth - 80 * scale;
            }
            if (viewX > 0) {
                viewX = 0;
            }
        }

        if (50 * scale <= screenHeight) {

            viewY = (screenHeight - 50 * scale) / 2;
        } else {

            // The extra 6 * scale accounts for the header above row 0; here the bottom clamp wins
            // when both apply.
            viewY = screenHeight / 2 - pixelY - 8 * scale;

            if (viewY > 0) {
                viewY = 0;
            }
            if (viewY + 50 * scale < screenHeight) {
                viewY = screenHeight - 50 * scale;
            }
        }

        // The translation puts board row 0 at viewY + 6 * scale, so the strips are drawn at -6 *
        // scale to show their header.
        graphics.translate(viewX - graphics.getTranslateX(),
                viewY - graphics.getTranslateY() + 6 * scale);

        // Static parts are copied first, then all moving objects are drawn on top.
        for (int strip = 0; strip < stripCount; strip++) {
            graphics.drawImage(stripImages[strip], (80 * scale) / stripCount * strip, -6 * scale, 0);
        }

        drawFalls();
        drawPlayer();
        drawPuffs();
        drawSparks();
        drawBumps();
        drawTimer();

        phase ^= 1;

        return !playerDead;
    }

    /**
     * Walker sprites: frames 0 to 3 for walking or idling with phase alternating them, 4 and 5
     * while stunned, and 6 to 8 while dying; state 0 is not drawn.
     */
    void drawPuffs() {

        for (int walker = 0; walker < walkerCount; walker++) {
            int state;
            if ((state = walkerState[walker]) > 0) {
                int frameIndex;
                // Right or idle-by-chance uses frames 0 and 1, left uses 2 and 3.
                if (state == 4) {

                    int step = walkerStep[walker];

                    walkerPixelX[walker] += step;
                    if (step == 0) {
                        frameIndex = random.nextInt() > 0 ? phase : (2 + phase);
                    } else {
                        frameIndex = step > 0 ? phase : (2 + phase);
                    }
                } else if (state < 4) {

                    // Dying counts state 3, 2, 1 to frames 6, 7, 8, and the walker stops drawing
                    // at 0.
                    frameIndex = 9 - (walkerState[walker]--);
                } else {

                    // Stunned: bit 3 of the countdown alternates frames 4 and 5 every 8 draws
                    // until state drops back to 4.
                    frameIndex = ((walkerState[walker]-- >> 3) & 1) + 4;
                }
                graphics.drawImage(puffFrames[frameIndex], walkerPixelX[walker], walkerPixelY[walker], 0);
            }
        }
    }

    /**
     * Roamer sprites from sparkFrames: facing constant plus phase while moving (0 to 7), 0 or 1 at
     * random while idle, 8 to 10 while dying and 11 or 12 while stunned.
     */
    void drawSparks() {

        for (int roamer = 0; roamer < roamCount; roamer++) {
            int state;
            if ((state = roamState[roamer]) > 0) {
                int frameIndex;
                if (state == 4) {

                    int dX = roamStepX[roamer];
                    int dY = roamStepY[roamer];

                    int facing;
                    if (dX < 0) {
                        facing = PLAYER_WALKING_LEFT;
                    } else if (dX > 0) {
                        facing = PLAYER_WALKING_RIGHT;
                    } else if (dY < 0) {
                        facing = PLAYER_WALKING_UP;
                    } else {
                        facing = PLAYER_WALKING_DOWN;
                    }

                    roamPixelX[roamer] += dX;
                    roamPixelY[roamer] += dY;
                    if (dX == 0 && dY == 0) {
                        frameIndex = random.nextInt() > 0 ? 0 : 1;
                    } else {
                        frameIndex = facing + phase;
                    }
                } else if (state < 4) {

                    // State 3, 2, 1 give frames 8, 9, 10; after that state is 0 and the roamer is
                    // no longer drawn.
                    frameIndex = 11 - (roamState[roamer]--);
                } else {

                    // The stun countdown alternates frames 11 and 12 every 8 draws, the pair
                    // copied from row 2 of the sheet.
                    frameIndex = ((roamState[roamer]-- >> 3) & 1) + 11;
                }
                graphics.drawImage(sparkFrames[frameIndex], roamPixelX[roamer], roamPixelY[roamer], 0);
            }
        }
    }
}
