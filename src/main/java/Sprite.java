/*
 * Sprite wraps one MIDP image with its packed size, load flags and cached transformed copies,
 * while its static side runs the whole front end: a frame loop reads latched key flags, moves a
 * numbered screen state machine forward through changeState, and repaints through renderScreen.
 * Resources are fetched by numeric id through openResource and loadRawBytes, which share a
 * Hashtable cache and may read from a packed group file kept open between calls; strings, int
 * tables and images are built on top of them. Tile tables are read once, after which loadTileGroup
 * and unloadTileGroup load and release tile images per group using bit masks. Settings, progress
 * and demo play counts go to record stores, and sound plays through one Player at a time. Most
 * state is static and shared by the loop thread, the key callbacks and painting, with the midlet
 * object as the lock around updates and painting.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Instances come three ways: decoded from bytes, cut out of another sprite's image, or created
 * empty as tile placeholders whose image loadImage fills in later.
 */
public final class Sprite
{
    /**
     * Null for an empty tile placeholder until loadImage decodes bytes; unloadTileGroup sets it
     * back to null once no load flag remains.
     */
    private Image image;
    // Width in bits 0-11, height in bits 12-23, load flags from bit 24 upwards.
    private int m_packedSize;
    
    /**
     * Only the low 12 bits hold the width, so widths must stay below 4096.
     */
    public final int getWidth() {
        return m_packedSize & 0xFFF;
    }
    
    public final int getHeight() {
        // Masks bits 12-23 before shifting so the flag byte above never leaks into the height.
        return (m_packedSize & 0xFFF000) >>> 12;
    }
    
    /**
     * Overwrites the whole word, so any flags set earlier are lost; callers set the size first and
     * the flag after. Example: 40 by 30 packs to 40 | 30 << 12 = 122920.
     */
    private void setSize(final int width, final int height) {
        m_packedSize = (width | height << 12);
    }
    
    /**
     * Flag n lands on bit n + 24, so only flags 0 to 7 fit; flag 2 is bit 26. The flags act as
     * holders of the image: unloadTileGroup clears one and drops the image only when none remain.
     */
    private void setFlag(final int n) {
        m_packedSize |= 1 << n + 24;
    }
    
    /**
     * True while any of the eight flag bits is set; unloadTileGroup uses this to decide whether
     * the image may be dropped.
     */
    private boolean hasHighFlags() {
        return (m_packedSize & 0xFF000000) != 0x0;
    }
    
    /**
     * Empty sprite with no image and a size of 0 by 0; getTile creates these as placeholders that
     * loadImage fills later.
     */
    protected Sprite() {
    }
    
    /**
     * Decodes the bytes with Image.createImage and marks the sprite with flag 0.
     */
    protected Sprite(final byte[] array) {
        this.loadImage(array, 0);
    }
    
    /**
     * The width by height region at x, y must lie inside the source image, or Image.createImage
     * throws IllegalArgumentException; the copy is untransformed and holds flag 0.
     */
    private Sprite(final Sprite sprite, final int x, final int y, final int width, final int height) {
        this.setSize(width, height);
        this.setFlag(0);
        this.image = Image.createImage(sprite.image, x, y, width, height, 0);
    }
    
    /**
     * Only the first call decodes bytes. Later calls only add the flag, so data may be null once
     * the image exists.
     */
    private void loadImage(final byte[] data, final int flag) {
        // A sprite with no image yet needs real bytes here, since data.length is read; only later
        // calls may pass null.
        if (this.image == null) {
            this.image = Image.createImage(data, 0, data.length);
            // The size comes from the decoded image and overwrites the packed word, which is why
            // the flag is set after it.
            this.setSize(this.image.getWidth(), this.image.getHeight());
        }
        this.setFlag(flag);
    }
    
    /**
     * Untransformed draw anchored at the top left.
     */
    public final void draw(final Graphics graphics, final int x, final int y) {
        this.drawFrame(graphics, x, y, Graphics.TOP | Graphics.LEFT, 0);
    }
    
    /**
     * transform takes the MIDP transform constants used by Image.createImage and
     * Graphics.drawRegion.
     */
    public final void drawTransformed(final Graphics graphics, final int x, final int y, final int transform) {
        this.drawFrame(graphics, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }
    
    /**
     * anchor is a Graphics anchor combination, for example TOP | HCENTER to centre the image
     * horizontally on x.
     */
    private void drawAt(final Graphics graphics, final int x, final int y, final int anchor) {
        this.drawFrame(graphics, x, y, anchor, 0);
    }
    
    /**
     * Copies of the image under transforms 6, 5, 4 and 7, each built on first use by drawFrame and
     * reused by later draws.
     */
    private Image rotated6Image;
    private Image rotated5Image;
    private Image rotated4Image;
    private Image rotated7Image;
    
    /**
     * n and n2 are the x and y position, n3 the anchor and n4 the transform. Transform 0 draws the
     * image directly; transforms 4 to 7, the MIDP transforms that swap width and height, go
     * through a cached transformed copy; any other transform is applied on every draw by
     * drawRegion. Example: the first draw with transform 6 builds rotated6Image, height by width
     * in size, and later draws reuse it.
     */
    private void drawFrame(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        if (n4 != 0) {
            if (n4 == 6) {
                if (this.rotated6Image == null) {
                    this.rotated6Image = Image.createImage(this.image, 0, 0, this.getWidth(), this.getHeight(), n4);
                }
                graphics.drawImage(this.rotated6Image, n, n2, n3);
                return;
            }
            if (n4 == 5) {
                if (this.rotated5Image == null) {
                    this.rotated5Image = Image.createImage(this.image, 0, 0, this.getWidth(), this.getHeight(), n4);
                }
                graphics.drawImage(this.rotated5Image, n, n2, n3);
                return;
            }
            if (n4 == 4) {
                if (this.rotated4Image == null) {
                    this.rotated4Image = Image.createImage(this.image, 0, 0, this.getWidth(), this.getHeight(), n4);
                }
                graphics.drawImage(this.rotated4Image, n, n2, n3);
                return;
            }
            if (n4 == 7) {
                if (this.rotated7Image == null) {
                    this.rotated7Image = Image.createImage(this.image, 0, 0, this.getWidth(), this.getHeight(), n4);
                }
                graphics.drawImage(this.rotated7Image, n, n2, n3);
                return;
            }
            // Transforms 1 to 3 keep the image dimensions and are redrawn from the source region
            // on every call.
            graphics.drawRegion(this.image, 0, 0, this.getWidth(), this.getHeight(), n4, n, n2, n3);
            return;
        }
        graphics.drawImage(this.image, n, n2, n3);
    }
    
    /**
     * Draws a horizontal slice of width and height, starting at srcX and the top of the image,
     * with its top left corner at x, y. It is used to pick one frame out of a strip laid out side
     * by side.
     */
    private void drawPart(final Graphics graphics, final int srcX, final int width, final int height, final int x, final int y) {
        // Transform 0 and a top-left anchor; the region must stay inside the image, or drawRegion
        // throws.
        graphics.drawRegion(this.image, srcX, 0, width, height, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Keeps the entries of array whose bit is set in mask i, checking no more than the first 32
     * entries because an int holds 32 bits. Returns a pair of arrays: the kept objects and their
     * original positions. Example: four items with i = 10 (binary 1010) give {array[1], array[3]}
     * and {1, 3}. The first loop only counts, so both result arrays can be sized exactly.
     */
    public static Object[] filterByMask(final Object[] array, final int i) {
        final int length = array.length;
        final int min = Math.min(length, 32);
        int n = 0;
        for (int k = 0; k < min; ++k) {
            final int n2 = Sprite.k_bitMasks[k];
            if ((i & n2) == n2) {
                ++n;
            }
        }
        final Object[] array2 = new Object[n];
        final int[] array3 = new int[n];
        int n4 = 0;
        for (int l = 0; l < min; ++l) {
            final int n3 = Sprite.k_bitMasks[l];
            if ((i & n3) == n3) {
                array2[n4] = array[l];
                array3[n4++] = l;
            }
        }
        return new Object[] { array2, array3 };
    }
    
    /**
     * Masks start with two shorts, followed by bits from byte 4 on, lowest bit first within each
     * byte. Example: n = 10 reads byte 4 + 1 = 5, bit 2.
     */
    private static boolean isBitSet(final byte[] array, final int n) {
        return (array[4 + n / 8] & 1 << n % 8) != 0x0;
    }
    
    /**
     * Reads the unsigned short at bytes 2-3; loadTileGroup keeps the number of set bits of its
     * needed mask there.
     */
    private static int getBitCount(final byte[] array) {
        return 0xFFFF & readShort(array, 2);
    }
    
    /**
     * The one game canvas; runGameLoop also locks on it while handing the drawing slot between
     * threads.
     */
    private static GameCanvas k_gameCanvas;
    /**
     * Source of the application properties read during setup, and the monitor held both while a
     * frame updates state and while renderScreen paints, so the two do not interleave.
     */
    public static GluMIDletTrans2 k_midlet;
    /**
     * In milliseconds; a frame gap longer than this pauses the game, and 0 turns the check off.
     */
    private static int k_idleThreshold = 0;
    
    /**
     * Needs k_midlet to be set first, since the display and properties come from it. The canvas
     * variance property, default 0, is added to the canvas height by setScreenSize, and the tile
     * tables are read here once.
     */
    public static GameCanvas createCanvas() {
        Sprite.k_gameCanvas = new GameCanvas();
        Sprite.k_display = Display.getDisplay(Sprite.k_midlet);
        Sprite.k_canvasVariance = Integer.parseInt(Sprite.k_midlet.getProperty("Glu-Canvas-Variance", "0"));
        setScreenSize(Sprite.k_gameCanvas.getWidth(), Sprite.k_gameCanvas.getHeight());
        loadTileTables();
        return Sprite.k_gameCanvas;
    }
    
    public static void collectGarbage() {
        System.gc();
    }
    
    /**
     * Slot 0 holds the loader thread started when entering screen 12; screen 12 moves on once that
     * slot is null.
     */
    public static Thread[] k_threads = new Thread[4];
    /**
     * Index 2 turns on demo mode and its limits, set on screen 5; indices 0 and 1 enable two items
     * of the screen 18 menu.
     */
    public static final boolean[] k_demoFlags = new boolean[3];
    public static Display k_display;
    
    /**
     * Writes the vibration flag and, outside demo mode, the high-score table, then pads with zeros
     * to 512 bytes and stores the result in store 0. An IOException drops the save silently.
     */
    private static void saveSettings() {
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream(512);
            final DataOutputStream dos = new DataOutputStream(os);
            dos.writeBoolean(Sprite.k_vibrateOn);
            if (!Sprite.k_demoFlags[2]) {
                writeHighScores(dos);
            }
            // If the data already exceeds 512 bytes, n starts negative and the loop adds nothing.
            int n = 512 - os.size();
            while (n-- > 0) {
                os.write(0);
            }
            os.close();
            writeRecord(0, 1, os.toByteArray());
        }
        catch (IOException ex) {}
    }
    
    /**
     * Stores the unlocked level count as a 4-byte int padded to 512 bytes in store 1; screen 3
     * reads it back with readInt and deletes the store if that read fails.
     */
    public static void saveProgress() {
        try {
            final ByteArrayOutputStream os = new ByteArrayOutputStream(512);
            final DataOutputStream dos = new DataOutputStream(os);
            dos.writeInt(GameLogic.unlockedLevels);
            int n2 = 512 - os.size();
            while (n2-- > 0) {
                os.write(0);
            }
            os.close();
            writeRecord(1, 1, os.toByteArray());
        }
        catch (IOException ex) {}
    }
    
    /**
     * Layout size in pixels set by setScreenSize; the height includes the canvas variance.
     */
    public static int k_screenWidth;
    public static int k_screenHeight;
    public static int k_halfWidth;
    public static int k_halfHeight;
    private static int k_canvasVariance;
    /**
     * When true, runGameLoop renders each frame into k_bufferImage and renderScreen only copies
     * that image to the canvas graphics.
     */
    private static boolean k_doubleBuffer;
    private static Image k_bufferImage = null;
    private static Graphics k_bufferGraphics = null;
    /**
     * Set on screen 36; when the loop reaches screen 38, this URL is handed to platformRequest
     * before the midlet ends.
     */
    private static String k_platformUrl = null;
    
    /**
     * Called from createCanvas and again on screen 3 after the properties are read; k_doubleBuffer
     * is false until then, so the buffer image can first appear on that second call. Example: a
     * 176 by 208 canvas with variance -20 gives 176 by 188 and half sizes 88 and 94.
     */
    public static void setScreenSize(final int screenWidth, final int canvasHeight) {
        final int screenHeight = canvasHeight + Sprite.k_canvasVariance;
        // The buffer is rebuilt only when it is missing or the screen grows in either direction; a
        // smaller screen keeps the larger buffer.
        if (Sprite.k_doubleBuffer && (Sprite.k_bufferImage == null || screenHeight > Sprite.k_screenHeight || screenWidth > Sprite.k_screenWidth)) {
            // Releasing the old buffer before allocating lets its memory be reclaimed for the new
            // one.
            Sprite.k_bufferImage = null;
            Sprite.k_bufferImage = Image.createImage(screenWidth, screenHeight);
            Sprite.k_bufferGraphics = Sprite.k_bufferImage.getGraphics();
        }
        Sprite.k_screenWidth = screenWidth;
        Sprite.k_halfWidth = screenWidth >>> 1;
        Sprite.k_screenHeight = screenHeight;
        Sprite.k_halfHeight = screenHeight >>> 1;
    }
    
    /**
     * Requests a full clear before the next draw; renderScreen resets it after clearing, and the
     * animated intro screens set it again on every frame.
     */
    public static boolean k_needsRepaint = true;
    /**
     * Start of the last frame; resumeGame resets it so the gap spent paused is not measured as one
     * long frame.
     */
    private static long k_lastFrameMillis;
    /**
     * Delta passed to updates; a gap over 60 ms reuses the previous value instead.
     */
    private static long k_smoothFrameTime;
    /**
     * Running sum of the frame deltas.
     */
    private static long k_totalElapsed;
    /**
     * 0 gives a 60 ms sleep after each frame, any other value 100 ms.
     */
    public static int k_sleepMode = 0;
    
    /**
     * Body of the loop thread. A thread first waits until no other thread is drawing and then
     * claims k_drawingThread; while waiting, it returns as soon as it is no longer k_loopThread,
     * so a superseded thread never runs a frame. Each pass measures the frame gap, updates the
     * current screen or lets GameLogic update gameplay for ids of 100 and above, applies any
     * screen change, repaints and sleeps.
     */
    public static void runGameLoop() {
        final Thread currentThread = Thread.currentThread();
        synchronized (Sprite.k_gameCanvas) {
            while (Sprite.k_drawingThread != null) {
                if (Sprite.k_loopThread != currentThread) {
                    return;
                }
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ex) {}
            }
            // Claiming the drawing slot under the canvas lock keeps two loop threads from running
            // frames at the same time.
            Sprite.k_drawingThread = currentThread;
        }
        do {
            // Cleared each frame; pauseGame sets it so that renderScreen blanks the screen after
            // drawing.
            Sprite.k_pendingOverlay = false;
            long now;
            long n2;
            // Busy-waits until at least 60 ms have passed since the last frame.
            while ((n2 = (now = System.currentTimeMillis()) - Sprite.k_lastFrameMillis) < 60L) {}
            // Example: with a threshold of 2000, a gap of 3500 ms calls pauseGame(false), which
            // flags the pause and blanks the screen without stopping this thread.
            Sprite.k_lastFrameMillis = now;
            if (Sprite.k_idleThreshold > 0 && n2 > Sprite.k_idleThreshold) {
                pauseGame(false);
            }
            // frameTime keeps the raw gap even when n2 is replaced below.
            Sprite.frameTime = n2;
            // Since the busy-wait makes every gap at least 60 ms and resumeGame seeds the smoothed
            // value with 60, the delta handed to updates stays at 60 ms once resumed, even after a
            // 500 ms stall.
            if (n2 > 60L) {
                n2 = Sprite.k_smoothFrameTime;
            }
            Sprite.k_smoothFrameTime = n2;
            // While idle, before the first resume or after pauseGame(true), a frame only sleeps:
            // no input, update or repaint runs.
            if (Sprite.k_loopIdle) {
                try {
                    Thread.sleep(50L);
                }
                catch (InterruptedException ex2) {}
            }
            else {
                // State changes run under the midlet lock, the same lock renderScreen holds while
                // painting.
                synchronized (Sprite.k_midlet) {
                    // Presses latched since the last frame become this frame's presses and the
                    // latch is emptied, so each press is seen by one frame.
                    Sprite.k_keysPressed = Sprite.k_pendingKeys;
                    Sprite.k_pendingKeys = 0;
                    Sprite.k_releasedKeys = 0;
                    final int n4 = (int)n2;
                    ListPanel.update(n4);
                    final int n5 = ListPanel.mode;
                    // Bit 21 is raised by the back key and by the right-priority softkey command;
                    // bit 24 by the fire game action, key 5 and the left-priority command.
                    final boolean backPressed = isKeyPressed(2097152);
                    final boolean firePressed = isKeyPressed(16777216);
                    int n6 = 0;
                    // The draw position starts each frame at the resting position; screen 9
                    // overrides it with its sliding animation.
                    Sprite.k_drawX = Sprite.k_posX;
                    Sprite.k_drawY = Sprite.k_posY;
                    // Ids of 100 and above are gameplay states updated by GameLogic; lower ids are
                    // front-end screens handled here.
                    if (Sprite.k_screenId >= 100) {
                        // The softkey blink timer wraps every 500 ms while softkeys are shown; for
                        // example 480 + 60 = 540 becomes 40.
                        if (Sprite.k_softkeyHeight > 0 && (Sprite.k_softkeyTimer += n4) > 500) {
                            Sprite.k_softkeyTimer -= 500;
                        }
                        n6 = GameLogic.update(n4);
                    }
                    else {
                        // Back with saved screens pops the stack (target 1), except that screens
                        // 31 and 33 return to screen 18. With an empty stack, back on 18 opens
                        // confirmation dialog 30 leading to 43, on 33 goes to 18 and on 32 goes to
                        // 38.
                        if (backPressed) {
                            if (Sprite.k_stackDepth > 0) {
                                n6 = 1;
                                if (Sprite.k_screenId == 31) {
                                    n6 = 18;
                                }
                                if (Sprite.k_screenId == 33) {
                                    n6 = 18;
                                }
                                Sprite.k_awaitingDemo = false;
                            }
                            else if (Sprite.k_screenId == 18) {
                                Sprite.k_menuStrings[0] = getString(570360187);
                                Sprite.k_nextScreen = 43;
                                setSoundState((byte)1, -1, false);
                                n6 = 30;
                                // Saves screen 18 with its selection; if the dialog is declined,
                                // its fallback target 1 pops this entry and reopens 18 with the
                                // same item highlighted.
                                pushScreenState();
                            }
                            else if (Sprite.k_screenId == 33) {
                                n6 = 18;
                            }
                            else if (Sprite.k_screenId == 32) {
                                n6 = 38;
                            }
                        }
                        if (firePressed && Sprite.k_activeMenu != null) {
                            // k_activeMenu[1][3] holds the position of the selected item in
                            // k_activeMenu[0], the item ids. So itemId is the chosen item's id,
                            // not its position.
                            final int selected = ((int[])Sprite.k_activeMenu[1])[3];
                            final int itemId = ((int[])Sprite.k_activeMenu[0])[selected];
                            // Screen 18's item ids pick the next screen. With no level unlocked,
                            // the first play id skips the level list 41 and starts level 0 on
                            // screen 27, freeing the title images first.
                            switch (Sprite.k_screenId) {
                                case 18: {
                                    if (itemId == 570360077) {
                                        if (GameLogic.unlockedLevels != 0) {
                                            n6 = 41;
                                        }
                                        else {
                                            GameLogic.selectedLevel = 0;
                                            n6 = 27;
                                            ListPanel.showProgress();
                                            clearImageCache();
                                        }
                                        setSoundState((byte)1, -1, false);
                                        break;
                                    }
                                    // changeState 18 uses this id for the play item in demo mode;
                                    // both branches start level 0 without the level list.
                                    if (itemId == 570360160) {
                                        if (GameLogic.unlockedLevels != 0) {
                                            GameLogic.selectedLevel = 0;
                                            n6 = 27;
                                        }
                                        else {
                                            GameLogic.selectedLevel = 0;
                                            n6 = 27;
                                            ListPanel.showProgress();
                                            clearImageCache();
                                        }
                                        setSoundState((byte)1, -1, false);
                                        break;
                                    }
                                    if (itemId == 570360161) {
                                        n6 = 20;
                                        setSoundState((byte)1, -1, false);
                                        break;
                                    }
                                    if (itemId == 570360124) {
                                        n6 = 23;
                                        setSoundState((byte)1, -1, false);
                                        break;
                                    }
                                    if (itemId == 570360079) {
                                        n6 = 25;
                                        setSoundState((byte)1, -1, false);
                                        break;
                                    }
                                    if (itemId == 570360154) {
                                        n6 = 26;
                                        setSoundState((byte)1, -1, false);
                                        break;
                                    }
                                    // Id -3 is the first menu item, whose label is
                                    // k_menuStrings[3]; it is enabled and acts only in demo mode.
                                    if (Sprite.k_demoFlags[2] && itemId == -3) {
                                        n6 = 32;
                                        setSoundState((byte)1, -1, false);
                                        break;
                                    }
                                    if (itemId == 570360078) {
                                        n6 = 42;
                                        setSoundState((byte)1, -1, false);
                                        break;
                                    }
                                    // Any other item opens the confirmation dialog whose yes leads
                                    // to screen 43.
                                    Sprite.k_menuStrings[0] = getString(570360187);
                                    Sprite.k_nextScreen = 43;
                                    n6 = 30;
                                    setSoundState((byte)1, -1, false);
                                    break;
                                }
                                // On screen 23 the first two ids toggle music or vibration through
                                // setMusicState, then the menu is rebuilt so its labels show the
                                // new state, with the same selection passed back; the third asks
                                // for confirmation before screen 24, where changeState clears the
                                // saved data.
                                case 23: {
                                    if (itemId == 570360181) {
                                        Sprite.k_menuStrings[0] = getString(570360141);
                                        Sprite.k_nextScreen = 24;
                                        n6 = 30;
                                        break;
                                    }
                                    if (itemId == 570360134) {
                                        setMusicState(false);
                                    }
                                    if (itemId == 570360222) {
                                        setMusicState(true);
                                    }
                                    buildOptionsMenu(-5, selected);
                                    break;
                                }
                                // Screen 29's menu: one item restarts through the confirmation
                                // dialog, one toggles music and rebuilds the menu, one quits after
                                // confirmation to 18, or to the expiry screen 33 in demo mode, and
                                // any id not listed, including the first item's, returns to
                                // gameplay state 101.
                                case 29: {
                                    if (itemId == 570360147) {
                                        Sprite.k_menuStrings[0] = getString(570360104);
                                        Sprite.k_nextScreen = 27;
                                        // With both flags set, confirming makes the dialog release
                                        // the current session and lets changeState 27 skip the
                                        // demo-limit check.
                                        Sprite.k_awaitingDemo = true;
                                        Sprite.k_demoStartPending = true;
                                        n6 = 30;
                                    }
                                    else if (itemId == 570360079) {
                                        n6 = 25;
                                    }
                                    else if (itemId == 570360134) {
                                        if (itemId == 570360134) {
                                            setMusicState(false);
                                        }
                                        buildPauseMenu(-3, selected);
                                    }
                                    else if (itemId == 570360132) {
                                        Sprite.k_menuStrings[0] = getString(570360080);
                                        if (Sprite.k_demoFlags[2]) {
                                            Sprite.k_expiredMessage = Sprite.k_timeExpText;
                                            Sprite.k_nextScreen = 33;
                                        }
                                        else {
                                            Sprite.k_nextScreen = 18;
                                        }
                                        n6 = 30;
                                    }
                                    else if (itemId == 570360078) {
                                        n6 = 42;
                                    }
                                    else {
                                        n6 = 101;
                                    }
                                    // Mask -1 clears every held key, so a key held while choosing
                                    // does not carry over into play.
                                    clearKeyFlag(-1);
                                    break;
                                }
                                // Screen 40 offers resume or quit. Resume calls resume on the
                                // session, returns to state 101, clears the session's last key and
                                // unpauses the world when it exists; ListPanel.ready ends up true
                                // only when the session mode is 5.
                                case 40: {
                                    if (itemId == 570360093) {
                                        GameLogic.session.resume();
                                        n6 = 101;
                                        ListPanel.ready = false;
                                        if (GameLogic.session.mode == 5) {
                                            ListPanel.ready = true;
                                        }
                                        GameLogic.session.setLastKey(-1);
                                        if (Actor.world != null) {
                                            Actor.world.setPaused(false);
                                        }
                                        break;
                                    }
                                    if (itemId == 570360132) {
                                        Sprite.k_menuStrings[0] = getString(570360080);
                                        Sprite.k_nextScreen = 18;
                                        n6 = 30;
                                    }
                                    break;
                                }
                                // Maps each level id to a level index 0 to 8, in the order the ids
                                // are listed by changeState 41; an unknown id leaves selectedLevel
                                // as it was and still starts play.
                                case 41: {
                                    switch (itemId) {
                                        case 570360083: {
                                            GameLogic.selectedLevel = 7;
                                            break;
                                        }
                                        case 570360109: {
                                            GameLogic.selectedLevel = 3;
                                            break;
                                        }
                                        case 570360117: {
                                            GameLogic.selectedLevel = 6;
                                            break;
                                        }
                                        case 570360136: {
                                            GameLogic.selectedLevel = 2;
                                            break;
                                        }
                                        case 570360145: {
                                            GameLogic.selectedLevel = 5;
                                            break;
                                        }
                                        case 570360182: {
                                            GameLogic.selectedLevel = 1;
                                            break;
                                        }
                                        case 570360189: {
                                            GameLogic.selectedLevel = 4;
                                            break;
                                        }
                                        case 570360212: {
                                            GameLogic.selectedLevel = 8;
                                            break;
                                        }
                                        case 570360220: {
                                            GameLogic.selectedLevel = 0;
                                            break;
                                        }
                                        default: {
                                            break;
                                        }
                                    }
                                    n6 = 27;
                                    ListPanel.showProgress();
                                    clearImageCache();
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Saves the current screen so back (target 1) can return to it;
                            // targets that clear the stack, such as 27 or gameplay ids, discard
                            // the entry again.
                            if (n6 != 0) {
                                pushScreenState();
                            }
                            // None of these screens is in the switch above, so n6 was still 0 at
                            // the push and these screens never save themselves on the stack.
                            switch (Sprite.k_screenId) {
                                case 4: {
                                    // Screen 4 lists the locales in k_localeNames order, so the
                                    // selected position indexes the name directly; screen 5 then
                                    // finishes setup.
                                    setLocale(Sprite.k_localeNames[((int[])Sprite.k_activeMenu[1])[3]]);
                                    n6 = 5;
                                    break;
                                }
                                case 20: {
                                    n6 = 18;
                                    break;
                                }
                                case 30: {
                                    // Screen 30 is the yes/no dialog: the confirm id leads to
                                    // k_nextScreen and any other to k_fallbackScreen, which
                                    // changeState resets to 1 (pop) when leaving 30. k_confirmed
                                    // keeps the answer, which screens 7 and 8 read.
                                    n6 = (itemId == 570360168) ? Sprite.k_nextScreen : Sprite.k_fallbackScreen;
                                    Sprite.k_confirmed = (itemId == 570360168);
                                    Sprite.k_dimBackground = false;
                                    // Going back to screen 18 from a dialog makes changeState
                                    // reset GameLogic first.
                                    if (n6 == 18) {
                                        GameLogic.resetPending = true;
                                    }
                                    if (Sprite.k_awaitingDemo) {
                                        if (GameLogic.session != null && itemId == 570360168) {
                                            GameLogic.session.release();
                                        }
                                        else {
                                            Sprite.k_demoStartPending = false;
                                        }
                                        Sprite.k_awaitingDemo = false;
                                    }
                                    break;
                                }
                                // A demo game spends one play and writes the remaining count as
                                // one byte to store 2, which screen 5 reads back, so the count
                                // must fit in a signed byte. setSoftkeyLabels(0) hides both
                                // softkeys for gameplay.
                                case 31: {
                                    setSoundState((byte)1, -1, false);
                                    if (Sprite.k_demoFlags[2] && Sprite.k_demoPlayLimit > 0) {
                                        --Sprite.k_playsLeft;
                                        Sprite.k_playsUsed = true;
                                        writeRecord(2, 1, new byte[] { (byte)Sprite.k_playsLeft });
                                    }
                                    n6 = 100;
                                    setSoftkeyLabels(0);
                                    break;
                                }
                                case 32: {
                                    n6 = 36;
                                    break;
                                }
                                case 33: {
                                    n6 = 32;
                                    break;
                                }
                                case 34: {
                                    n6 = 36;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // Runs every frame for the current screen after any fire handling; most
                        // cases advance timed, animated or loading screens.
                        switch (Sprite.k_screenId) {
                            // Screen 2 lasts a single frame, so a paint showing the waiting text
                            // can happen before screen 3 does the slow setup; it sets the id
                            // directly without changeState.
                            case 2: {
                                Sprite.k_screenId = 3;
                                break;
                            }
                            // Reads the startup index: an int count and that many ints for
                            // k_resourceIndex, then a byte count of locales, each with a name, a
                            // display value and an int of flags. An IOException leaves the arrays
                            // as far as they were filled.
                            case 3: {
                                try {
                                    final DataInputStream stream = openResource(538706187);
                                    Sprite.k_resourceIndex = new int[stream.readInt()];
                                    for (int i = 0; i < Sprite.k_resourceIndex.length; ++i) {
                                        Sprite.k_resourceIndex[i] = stream.readInt();
                                    }
                                    final int localeCount = stream.readUnsignedByte();
                                    Sprite.k_localeNames = new String[localeCount];
                                    Sprite.k_localeValues = new String[localeCount];
                                    Sprite.k_localeFlags = new int[localeCount];
                                    for (int i = 0; i < localeCount; ++i) {
                                        Sprite.k_localeNames[i] = stream.readUTF();
                                        Sprite.k_localeValues[i] = stream.readUTF();
                                        Sprite.k_localeFlags[i] = stream.readInt();
                                    }
                                    stream.close();
                                }
                                catch (IOException ex) {}
                                // The font is built from a fixed key; initResources then makes it
                                // the base font and ListPanel's font.
                                Sprite.k_currentFont = new BitmapFont(-65536L);
                                initResources();
                                Sprite.k_midletVersion = Sprite.k_midlet.getProperty("MIDlet-Version", "1.0.0");
                                // The value "multi" sets the locale index to -1; null or an
                                // unmatched name falls back to locale 0.
                                setLocale(Sprite.k_midlet.getProperty("Glu-Locale", null));
                                // The softkey and back codes default to -6, -7 and -8; values that
                                // are present must be integers, or parseInt throws.
                                Sprite.k_leftKeyCode = Integer.parseInt(Sprite.k_midlet.getProperty("Glu-Left-Key-Code", String.valueOf(-6)));
                                Sprite.k_rightKeyCode = Integer.parseInt(Sprite.k_midlet.getProperty("Glu-Right-Key-Code", String.valueOf(-7)));
                                Sprite.k_backKeyCode = Integer.parseInt(Sprite.k_midlet.getProperty("Glu-Back-Key-Code", String.valueOf(-8)));
                                // Reversing swaps the command priorities, so the physical left
                                // softkey acts and is drawn as the right one and the other way
                                // round; see handleKey and renderScreen.
                                if (Sprite.k_softkeysReversed = isTrue(Sprite.k_midlet.getProperty("Glu-Softkey-Reverse", null))) {
                                    Sprite.k_leftPriority = 2;
                                    Sprite.k_rightPriority = 1;
                                }
                                else {
                                    Sprite.k_leftPriority = 1;
                                    Sprite.k_rightPriority = 2;
                                }
                                // The softkey image is a strip of four equal frames side by side;
                                // renderScreen picks one frame per side.
                                Sprite.k_softkeyImage = new Sprite(loadRawBytes(33554705));
                                Sprite.k_okSoftkeyChars = "OK".toCharArray();
                                // handleCommand tells these apart by priority, not by label.
                                Sprite.k_cmdPositive = new Command("+", 1, Sprite.k_leftPriority);
                                Sprite.k_cmdNegative = new Command("-", 1, Sprite.k_rightPriority);
                                Sprite.k_ignoreNotify = isTrue(Sprite.k_midlet.getProperty("Glu-Ignore-Notify", null));
                                Sprite.k_midlet.getProperty("Glu-Wap-Type", "0");
                                isTrue(Sprite.k_midlet.getProperty("Glu-No-Vibration", null));
                                Sprite.k_doubleBuffer = isTrue(Sprite.k_midlet.getProperty("Glu-Use-Double-Buffer", null));
                                Sprite.k_cheatsEnabled = isTrue(Sprite.k_midlet.getProperty("Glu-Cheats-Enable", null));
                                Sprite.k_testLocalisation = isTrue(Sprite.k_midlet.getProperty("Glu-Test-Localisation", null));
                                Sprite.k_idleThreshold = Integer.parseInt(Sprite.k_midlet.getProperty("Glu-Idle-Threshold", "0"));
                                setScreenSize(Sprite.k_gameCanvas.getWidth(), Sprite.k_gameCanvas.getHeight());
                                // Store 1 holds the unlocked level count written by saveProgress;
                                // a failed read deletes the store and the count falls back to 0.
                                boolean progressLoaded = false;
                                if (hasRecord(1)) {
                                    try {
                                        final byte[] record = readRecord(1, 1);
                                        GameLogic.unlockedLevels = new DataInputStream(new ByteArrayInputStream(record)).readInt();
                                        progressLoaded = true;
                                    }
                                    catch (IOException ex) {
                                        deleteRecordStore(1);
                                    }
                                }
                                if (!progressLoaded) {
                                    GameLogic.unlockedLevels = 0;
                                }
                                ListPanel.setMode(0);
                                // Index -1 means no locale was fixed, so the player picks one on
                                // screen 4; otherwise setup goes on at screen 5.
                                if (Sprite.k_localeIndex == -1) {
                                    n6 = 4;
                                    break;
                                }
                                n6 = 5;
                                break;
                            }
                            // Screen 5 reads the demo settings. Demo mode needs both the enable
                            // property and a non-empty URL. The time limit property is in seconds
                            // and is stored in milliseconds; plays left come from store 2 once a
                            // play has been spent, or else equal the play limit.
                            case 5: {
                                Sprite.k_demoFlags[2] = isTrue(Sprite.k_midlet.getProperty("Glu-Demo-Enabled", null));
                                if (Sprite.k_demoFlags[2]) {
                                    Sprite.k_demoUrl = Sprite.k_midlet.getProperty("Glu-Demo-URL", null);
                                    if (Sprite.k_demoUrl == null || Sprite.k_demoUrl.length() == 0) {
                                        Sprite.k_demoFlags[2] = false;
                                    }
                                }
                                if (Sprite.k_demoFlags[2]) {
                                    Sprite.k_menuStrings[3] = Sprite.k_midlet.getProperty("Glu-Demo-Menu", getString(570360224));
                                    Sprite.k_demoPlayLimit = Integer.parseInt(Sprite.k_midlet.getProperty("Glu-Demo-Play-Limit", "0"));
                                    if (hasRecord(2)) {
                                        final byte[] record = readRecord(2, 1);
                                        Sprite.k_playsLeft = record[0];
                                    }
                                    else {
                                        Sprite.k_playsLeft = Sprite.k_demoPlayLimit;
                                    }
                                    Sprite.k_demoTimeLimit = 1000 * Integer.parseInt(Sprite.k_midlet.getProperty("Glu-Demo-Time-Limit", "0"));
                                    Sprite.k_demoGameLimit = Integer.parseInt(Sprite.k_midlet.getProperty("Glu-Demo-Game-Limit", "0"));
                                    final String infoText = Sprite.k_midlet.getProperty("Glu-Demo-Info-Text", getString(570360090));
                                    String[] infoParts = null;
                                    int n11 = 0;
                                    int index2;
                                    final Vector vector = new Vector();
                                    // Splits the info text at each '|' (character 124). Part 0
                                    // heads the text, parts 1 to 3 are formatted with the game,
                                    // time and play limits, and part 4 ends it, so the text needs
                                    // at least five parts or the indexing throws.
                                    for (index2 = 0; (n11 = infoText.indexOf(124, index2)) != -1; index2 = n11 + 1) {
                                        vector.addElement(infoText.substring(index2, n11));
                                    }
                                    vector.addElement(infoText.substring(index2));
                                    infoParts = new String[vector.size()];
                                    vector.copyInto(infoParts);
                                    // Example: "A|B %0s|C|D|E" with a game limit of 2 and no other
                                    // limit gives "A|B 2 E".
                                    Sprite.k_demoInfo = infoParts[0] + "|";
                                    if (Sprite.k_demoGameLimit != 0) {
                                        Sprite.k_demoInfo += formatString(infoParts[1], new String[] { "" + Sprite.k_demoGameLimit });
                                    }
                                    if (Sprite.k_demoTimeLimit != 0) {
                                        Sprite.k_demoInfo += formatString(infoParts[2], new String[] { "" + Sprite.k_demoTimeLimit / 1000 });
                                    }
                                    if (Sprite.k_demoPlayLimit != 0) {
                                        Sprite.k_demoInfo += formatString(infoParts[3], new String[] { "" + Sprite.k_demoPlayLimit });
                                    }
                                    // With no limit set at all, a limit of one game is imposed and
                                    // its text added.
                                    if (Sprite.k_demoGameLimit == 0 && Sprite.k_demoTimeLimit == 0 && Sprite.k_demoPlayLimit == 0) {
                                        Sprite.k_demoGameLimit = 1;
                                        Sprite.k_demoInfo += formatString(infoParts[1], new String[] { "" + Sprite.k_demoGameLimit });
                                    }
                                    Sprite.k_demoInfo = Sprite.k_demoInfo + " " + infoParts[4];
                                    Sprite.k_playExpText = Sprite.k_midlet.getProperty("Glu-Demo-Play-Exp", getString(570360201));
                                    Sprite.k_timeExpText = Sprite.k_midlet.getProperty("Glu-Demo-Time-Exp-Prompt", getString(570360219));
                                    Sprite.k_upgradePrompt = Sprite.k_midlet.getProperty("Glu-Demo-Upgrade-Prompt", getString(570360200));
                                    // Both expiry messages end with the upgrade prompt.
                                    Sprite.k_playExpText += Sprite.k_upgradePrompt;
                                    Sprite.k_timeExpText += Sprite.k_upgradePrompt;
                                    Sprite.k_midlet.getProperty("Glu-Demo-Unavailable-Text", getString(570360192));
                                }
                                // Loads the locale data and any missing title images, then goes to
                                // 6, which changeState turns into a yes/no dialog leading to 7 or
                                // 8.
                                loadLocaleData();
                                loadDefaultImages();
                                ListPanel.highlightBox = true;
                                n6 = 6;
                                break;
                            }
                            // Both answers of that first dialog arrive here; k_confirmed holds the
                            // answer and becomes the music setting, and a yes also turns vibration
                            // off.
                            case 7:
                            case 8: {
                                Sprite.k_musicOn = Sprite.k_confirmed;
                                if (Sprite.k_confirmed) {
                                    Sprite.k_vibrateOn = false;
                                }
                                n6 = 9;
                                ListPanel.highlightFocus = false;
                                break;
                            }
                            // Screen 9 slides the first logo frame in from the right over 1500 ms
                            // while it bounces; frame deltas count at most 200 ms. n12 runs from
                            // -250 to 249 in each 500 ms period, so drawY falls from
                            // k_startOffsetY to 0 and back. Example: progress 750 gives n12 = 0,
                            // drawY = 0, and drawX = screen width minus half of k_startOffsetX. At
                            // 1500 drawX ends at about k_posX.
                            case 9: {
                                Sprite.k_animProgress += Math.min(n4, 200);
                                if (firePressed) {
                                    n6 = 12;
                                    break;
                                }
                                if (Sprite.k_animProgress > 1500) {
                                    n6 = 10;
                                    break;
                                }
                                final int n12 = Sprite.k_animProgress % 500 - 250;
                                Sprite.k_drawY = Sprite.k_startOffsetY * (n12 * n12) / 62500;
                                Sprite.k_drawX = Sprite.k_screenWidth - Sprite.k_startOffsetX + Sprite.k_startOffsetX * (1500 - Sprite.k_animProgress) / 1500;
                                Sprite.k_currentSprite = Sprite.k_frameSprites[0];
                                break;
                            }
                            // Shows the next frame of k_frameSprites on each 250 ms tick of timer
                            // 1, which repeats because changeState 10 set its initial value; after
                            // the last frame it goes to 11.
                            case 10: {
                                if (firePressed) {
                                    n6 = 12;
                                    break;
                                }
                                if (tickTimer(1, n4)) {
                                    ++Sprite.k_animProgress;
                                }
                                if (Sprite.k_animProgress < Sprite.k_frameSprites.length) {
                                    Sprite.k_currentSprite = Sprite.k_frameSprites[Sprite.k_animProgress];
                                    break;
                                }
                                n6 = 11;
                                break;
                            }
                            // Holds the full logo until the 800 ms of timer 1 run out or fire is
                            // pressed.
                            case 11: {
                                if (firePressed || tickTimer(1, n4)) {
                                    n6 = 12;
                                }
                                break;
                            }
                            // Progress counts loaded items plus the preload position against
                            // k_totalCount + 1, so it stays below 100 until thread slot 0 is
                            // empty. Example: 20 loaded, position 10 and a total of 43 give 30 *
                            // 100 / 44 = 68.
                            case 12: {
                                if (Sprite.k_threads[0] == null) {
                                    ListPanel.progress = 100;
                                    n6 = 13;
                                    break;
                                }
                                ListPanel.progress = (Sprite.k_loadedCount + Sprite.preloadPos) * 100 / (Sprite.k_totalCount + 1);
                                break;
                            }
                            // Waits for timer 1 (1000 ms from changeState 13) or fire, adding
                            // elapsed time to k_animProgress, which renderScreen uses to thicken
                            // the lines drawn over the logo; then drops the logo and goes to 14.
                            case 13: {
                                if (!firePressed && !tickTimer(1, n4)) {
                                    Sprite.k_animProgress += n4;
                                    break;
                                }
                                Sprite.k_logo = null;
                                n6 = 14;
                                break;
                            }
                            // Re-enters 14 on every frame while ListPanel's mode is 6, so
                            // changeState 14 shows the next intro frame; once the frames run out
                            // changeState moves on to 17.
                            case 14: {
                                if (n5 == 6) {
                                    n6 = 14;
                                }
                                break;
                            }
                            case 17: {
                                n6 = 18;
                                break;
                            }
                            // Stops sound, sets ListPanel's bounds relative to the screen centre
                            // with two thirds of the screen width, and enters gameplay state 100
                            // in the same frame.
                            case 27: {
                                setSoundState((byte)1, -1, false);
                                ListPanel.ready = true;
                                Sprite.k_needsRepaint = true;
                                ListPanel.setBounds(Sprite.k_halfWidth, Sprite.k_halfHeight, (Sprite.k_screenWidth << 1) / 3, 10, 16);
                                ListPanel.showProgress();
                                n6 = 100;
                                break;
                            }
                            // Inserts a table entry with the player name and saves it; changeState
                            // 20 then sees that the previous screen was 28 and clears the stack.
                            case 28: {
                                addHighScore(0, GameLogic.playerName);
                                saveSettings();
                                n6 = 20;
                                break;
                            }
                            // The link set by screen 32 becomes the URL opened when the loop
                            // reaches screen 38.
                            case 36: {
                                Sprite.k_platformUrl = Sprite.k_demoLink;
                                n6 = 38;
                                break;
                            }
                            // Leaves for 38 on any key whose flags share a bit with key 5's, such
                            // as fire or the left-priority command.
                            case 43: {
                                if (isKeyPressed(16810000)) {
                                    n6 = 38;
                                }
                                break;
                            }
                            // Loads the title images step by step while the bar fills by 5 per
                            // frame: banner and character at 10 to 25, buttons at 30 to 45; at 100
                            // it goes to screen 18.
                            case 44: {
                                if ((ListPanel.progress += 5) >= 100) {
                                    ListPanel.progress = 100;
                                    n6 = 18;
                                    break;
                                }
                                final int progress = ListPanel.progress;
                                if (progress >= 10) {
                                    if (progress < 30) {
                                        if (Sprite.k_titleBanner == null) {
                                            Sprite.k_titleBanner = new Sprite(loadResourceBytes(33554783));
                                        }
                                        if (Sprite.k_titleCharacter == null) {
                                            Sprite.k_titleCharacter = new Sprite(loadResourceBytes(587137429));
                                        }
                                        break;
                                    }
                                    // Like loadDefaultImages, the buttons also receive flag 2,
                                    // since loadImage with an existing image only adds the flag.
                                    if (progress < 50 && Sprite.k_titleButtons == null) {
                                        (Sprite.k_titleButtons = new Sprite(loadResourceBytes(33554776))).loadImage(null, 2);
                                    }
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    // The screen change happens under the same midlet lock as the rest of the
                    // update, which renderScreen also holds.
                    if (n6 != 0) {
                        changeState(n6);
                    }
                    // Action 3 copies ListPanel's current selection into the menu state, where
                    // pushScreenState and the next fire handling read it.
                    if (Sprite.k_activeMenu != null) {
                        menuAction(0, 3, new Object[] { new int[] { n4 } }, Sprite.k_activeMenu);
                    }
                }
                // Screen 38 ends the application: clearing k_loopThread stops this loop after the
                // frame, and any pending URL is handed to the platform first; a failed request is
                // ignored and the midlet still ends.
                if (Sprite.k_screenId == 38) {
                    Sprite.k_loopThread = null;
                    if (Sprite.k_platformUrl != null) {
                        try {
                            Sprite.k_midlet.platformRequest(Sprite.k_platformUrl);
                        }
                        catch (Exception ex3) {}
                        Sprite.k_midlet.notifyDestroyed();
                    }
                    else {
                        Sprite.k_midlet.notifyDestroyed();
                    }
                }
            }
            // Marks the frame as new. With double buffering the frame is drawn into the buffer
            // here on this thread; serviceRepaints then waits until the canvas paint has run, so
            // the next update does not start mid-paint.
            if (!Sprite.k_loopIdle) {
                Sprite.k_screenDirty = true;
                if (Sprite.k_doubleBuffer && Sprite.k_bufferGraphics != null) {
                    renderScreen(Sprite.k_bufferGraphics);
                }
                Sprite.k_gameCanvas.repaint();
                Sprite.k_gameCanvas.serviceRepaints();
            }
            // Since n2 is never negative here, 0 - n2 is never above 60 and mode 0 always sleeps
            // 60 ms.
            long n14 = 100L;
            if (Sprite.k_sleepMode == 0) {
                n14 = Math.max(0L - n2, 60L);
            }
            Sprite.k_totalElapsed += n2;
            if (n14 > 0L) {
                try {
                    Thread.sleep(n14);
                }
                catch (InterruptedException ex4) {}
            }
        } while (Sprite.k_loopThread == Sprite.k_drawingThread);
        // Reached once k_loopThread no longer names this thread, through pauseGame(true), screen
        // 38 or a newer resume; releasing the drawing slot lets a waiting loop thread take over.
        Sprite.k_drawingThread = null;
    }
    
    /**
     * Raw gap of the last frame in milliseconds.
     */
    static long frameTime = 1L;
    /**
     * True until resumeGame starts the loop, and set again by pauseGame(true).
     */
    private static boolean k_loopIdle = true;
    /**
     * Thread that should run the loop; replacing or clearing it makes the running loop exit after
     * its current frame.
     */
    private static Thread k_loopThread;
    /**
     * Thread currently inside the loop, claimed under the canvas lock.
     */
    private static Thread k_drawingThread;
    /**
     * Set after each update; renderScreen draws nothing while it is clear.
     */
    private static boolean k_screenDirty = true;
    /**
     * Makes renderScreen blank the screen after drawing; set by pauseGame and cleared at the start
     * of each frame.
     */
    private static boolean k_pendingOverlay = false;
    
    /**
     * Any Graphics other than the buffer's only gets the buffer copied onto it when double
     * buffering is on. Otherwise it draws once per frame: an optional full clear, the screen's own
     * picture or GameLogic's, then ListPanel, the active menu and the softkeys. Exceptions are
     * swallowed, so a drawing failure never leaves this method.
     */
    public static void renderScreen(final Graphics graphics) {
        try {
            if (Sprite.k_doubleBuffer && graphics != Sprite.k_bufferGraphics) {
                graphics.drawImage(Sprite.k_bufferImage, 0, 0, 0);
            }
            else {
                // Skips when no frame has run since the last draw.
                if (!Sprite.k_screenDirty) {
                    return;
                }
                if (Sprite.k_needsRepaint) {
                    resetClip(graphics);
                    clearScreen(graphics);
                    Sprite.k_needsRepaint = false;
                }
                synchronized (Sprite.k_midlet) {
                    // drawTitleStage mode 1 is a plain black fill.
                    if (ListPanel.fullScreen) {
                        drawTitleStage(graphics, 1);
                    }
                    // Screen 29, the menu built by buildPauseMenu, falls to GameLogic.paint, so
                    // gameplay stays visible behind it.
                    if (Sprite.k_screenId < 100 && Sprite.k_screenId != 29) {
                        switch (Sprite.k_screenId) {
                            case 2:
                            case 3:
                            case 5: {
                                resetClip(graphics);
                                clearScreen(graphics);
                                graphics.setColor(16777215);
                                graphics.drawString("...", Sprite.k_halfWidth, Sprite.k_screenHeight / 2, Graphics.TOP | Graphics.HCENTER);
                                break;
                            }
                            case 9:
                            case 10:
                            case 11: {
                                // These screens request a full clear each frame, so the moving
                                // logo leaves no trail.
                                Sprite.k_needsRepaint = true;
                                if (Sprite.k_currentSprite != null) {
                                    Sprite.k_currentSprite.draw(graphics, Sprite.k_drawX, Sprite.k_drawY);
                                }
                                break;
                            }
                            case 12: {
                                Sprite.k_needsRepaint = true;
                                Sprite.k_logo.draw(graphics, Sprite.k_posX, Sprite.k_posY);
                                break;
                            }
                            case 13: {
                                Sprite.k_needsRepaint = true;
                                graphics.setColor(0);
                                Sprite.k_logo.draw(graphics, Sprite.k_posX, Sprite.k_posY);
                                // Rows per band grow with elapsed time; ten bands are spaced
                                // evenly down the logo. Example: logo height 60 and progress 500
                                // give 60 * 500 * 4 / 1000 / 10 / 3 + 1 = 5 rows per band.
                                final int n = (Sprite.k_logo.getHeight() * Sprite.k_animProgress << 2) / 1000 / 10 / 3 + 1;
                                for (int i = 0; i < 10; ++i) {
                                    final int width2 = Sprite.k_logo.getWidth();
                                    final int n2 = Sprite.k_drawY + Sprite.k_logo.getHeight() * i / 10;
                                    for (int j = 0; j < n; ++j) {
                                        graphics.drawLine(Sprite.k_drawX, n2 + j, Sprite.k_drawX + width2, n2 + j);
                                    }
                                }
                                break;
                            }
                            case 14:
                            case 15: {
                                graphics.setColor(16777215);
                                graphics.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
                                break;
                            }
                            // These screens draw the title stage behind their menus.
                            case 18:
                            case 23:
                            case 41: {
                                drawTitleStage(graphics, 0);
                                break;
                            }
                            // A dimmed dialog sits on a black fill; over the exit dialog (target
                            // 38) with all title images loaded, drawTitleStage mode 1 also fills
                            // black.
                            case 30: {
                                if (Sprite.k_dimBackground) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
                                }
                                if (Sprite.k_nextScreen == 38 && Sprite.k_titleButtons != null && Sprite.k_titleBanner != null && Sprite.k_titleCharacter != null) {
                                    drawTitleStage(graphics, 1);
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                    }
                    else {
                        GameLogic.paint(graphics);
                    }
                    // ListPanel draws over every screen; the active menu's action 2 paints
                    // ListPanel again.
                    ListPanel.paint(graphics);
                    if (Sprite.k_activeMenu != null) {
                        menuAction(0, 2, new Object[] { graphics }, Sprite.k_activeMenu);
                    }
                    // Softkeys show once setSoftkeyLabels has set a height. Each side draws its
                    // frame from the four-frame strip at the bottom, and frame -1 hides that side;
                    // with reversed softkeys the sides swap frames. Example: a strip 160 wide
                    // gives frames 40 wide, and right frame 2 is cut from x = 80 and drawn at
                    // screen width minus 40.
                    if (Sprite.k_softkeyHeight > 0) {
                        resetClip(graphics);
                        final int n3 = Sprite.k_softkeyImage.getWidth() / 4;
                        final int index = Sprite.k_softkeysReversed ? Sprite.k_rightSoftkeyFrame : Sprite.k_leftSoftkeyFrame;
                        if (index == 3) {
                            Sprite.k_softkeyImage.drawPart(graphics, n3 * index, n3, Sprite.k_softkeyHeight, 0, Sprite.k_screenHeight - Sprite.k_softkeyHeight);
                        }
                        else if (index != -1) {
                            Sprite.k_softkeyImage.drawPart(graphics, n3 * index, n3, Sprite.k_softkeyHeight, 0, Sprite.k_screenHeight - Sprite.k_softkeyHeight);
                        }
                        final int index2 = Sprite.k_softkeysReversed ? Sprite.k_leftSoftkeyFrame : Sprite.k_rightSoftkeyFrame;
                        if (index2 != -1) {
                            Sprite.k_softkeyImage.drawPart(graphics, n3 * index2, n3, Sprite.k_softkeyHeight, Sprite.k_screenWidth - n3, Sprite.k_screenHeight - Sprite.k_softkeyHeight);
                        }
                    }
                }
                // A pause blanks the screen over everything drawn above.
                if (Sprite.k_pendingOverlay) {
                    resetClip(graphics);
                    clearScreen(graphics);
                }
            }
            // Cleared even when the buffer was only copied, so only a new frame makes the next
            // draw happen.
            Sprite.k_screenDirty = false;
        }
        catch (Exception ex) {}
    }
    
    /**
     * stopLoop = true also stops the loop thread and the preloading. stopLoop = false only flags
     * the pause and blanks the screen.
     */
    protected static void pauseGame(final boolean stopLoop) {
        // Only a running loop is changed; pausing an idle game still sets the overlay and suspends
        // sound.
        if (!Sprite.k_loopIdle) {
            if (stopLoop) {
                Sprite.k_loopThread = null;
                Sprite.k_loopIdle = true;
                // k_loadingPaused makes loadTileBytes wait between items until resumeGame clears
                // it.
                Sprite.k_loadingPaused = true;
            }
            // GameLogic is asked to pause whenever ListPanel is not marked ready.
            if (!ListPanel.ready) {
                GameLogic.pauseRequested = true;
            }
            // Dropping held keys keeps a key held at the moment of pausing from staying down after
            // resume.
            clearKeyFlag(-1);
            Sprite.k_needsRepaint = true;
            ListPanel.needsRedraw = true;
        }
        Sprite.k_pendingOverlay = true;
        // Sound state 3 stops the player but remembers the suspension, so resumeGame can restart a
        // looping track.
        setSoundState((byte)3, -1, false);
    }
    
    /**
     * Starts a new loop thread on the canvas only when idle; a running game just redraws and
     * resumes sound.
     */
    protected static void resumeGame() {
        ListPanel.needsRedraw = true;
        if (Sprite.k_loopIdle) {
            Sprite.k_loopIdle = false;
            Sprite.k_loadingPaused = false;
            // Resetting the frame clock keeps the paused time from counting as one long frame,
            // which the idle check would otherwise turn into a new pause at once.
            Sprite.k_lastFrameMillis = System.currentTimeMillis();
            Sprite.k_smoothFrameTime = 60L;
            (Sprite.k_loopThread = new Thread(Sprite.k_gameCanvas)).start();
        }
        setSoundState((byte)2, -1, false);
    }
    
    /**
     * Flags latched since the previous frame; valid for one frame.
     */
    public static int k_keysPressed;
    /**
     * Flags of keys currently down, set on press and cleared on release or by clearKeyFlag.
     */
    public static int k_keysHeld;
    /**
     * Presses gathered between frames by handleKey and handleCommand; the loop moves them to
     * k_keysPressed.
     */
    private static int k_pendingKeys;
    /**
     * Releases since the last frame; emptied at the start of each updating frame.
     */
    private static int k_releasedKeys;
    /**
     * Raw key codes of the softkeys and the back key; handleKey also accepts the softkey codes
     * negated.
     */
    private static int k_leftKeyCode;
    private static int k_rightKeyCode;
    private static int k_backKeyCode;
    /**
     * When true, the physical softkeys swap roles and drawn frames.
     */
    private static boolean k_softkeysReversed;
    private static Command k_cmdPositive;
    private static Command k_cmdNegative;
    /**
     * Per-side labels; a side set to emptyChars has no action.
     */
    private static char[] k_leftSoftkeyChars;
    private static char[] k_rightSoftkeyChars;
    private static char[] k_altSoftkeyChars;
    private static char[] k_altRightSoftkeyChars;
    private static char[] k_okSoftkeyChars;
    private static Sprite k_softkeyImage;
    /**
     * Frame index into the softkey strip, or -1 for a hidden side.
     */
    private static int k_leftSoftkeyFrame;
    private static int k_rightSoftkeyFrame;
    /**
     * Priorities given to the two commands; handleCommand compares against them.
     */
    private static int k_leftPriority;
    private static int k_rightPriority;
    /**
     * Shared empty label compared by identity, not content.
     */
    private static final char[] emptyChars;
    /**
     * 0 until setSoftkeyLabels first runs, then the strip height; while 0 no softkeys are drawn.
     */
    private static int k_softkeyHeight;
    /**
     * Set when '#' is pressed on screen 26, cleared by any key press on other screens.
     */
    public static boolean k_fontTestRequested;
    /**
     * Blink timer for the softkeys, wrapped every 500 ms.
     */
    private static int k_softkeyTimer;
    
    public static void clearScreen(final Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
    }
    
    /**
     * Saved clip rectangles as {x, y, width, height}; pushClip and popClip must be paired, or
     * popClip throws EmptyStackException.
     */
    private static Stack k_clipStack;
    
    public static void pushClip(final Graphics graphics) {
        Sprite.k_clipStack.push(new int[] { graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight() });
    }
    
    public static void popClip(final Graphics graphics) {
        final int[] array = (int[])Sprite.k_clipStack.pop();
        graphics.setClip(array[0], array[1], array[2], array[3]);
    }
    
    /**
     * Restores the whole layout area, which differs from the canvas when the variance property is
     * set.
     */
    private static void resetClip(final Graphics graphics) {
        graphics.setClip(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
    }
    
    /**
     * n is the raw key code and b is true for a press. A softkey press only raises command flags
     * through handleCommand and returns; other presses are latched in k_pendingKeys and also kept
     * as held. A release adds to k_releasedKeys and clears the held flags.
     */
    public static void handleKey(final int n, final boolean b) {
        final int mapped = mapKeyCode(n);
        if (b) {
            int n2 = n;
            boolean softkey = false;
            int n3 = 1;
            int n4 = -1;
            if (Sprite.k_softkeysReversed) {
                n3 = -1;
                n4 = 1;
            }
            // A softkey matches its configured code or that code negated; n2 becomes 1 for the
            // side acting as left and -1 for the side acting as right, swapped when reversed.
            if (n2 == Sprite.k_leftKeyCode || n2 == -Sprite.k_leftKeyCode) {
                softkey = true;
                n2 = n3;
            }
            else if (n2 == Sprite.k_rightKeyCode || n2 == -Sprite.k_rightKeyCode) {
                softkey = true;
                n2 = n4;
            }
            if (softkey) {
                Command command = Sprite.k_cmdPositive;
                char[] array = Sprite.k_leftSoftkeyChars;
                if (n2 == -1) {
                    command = Sprite.k_cmdNegative;
                    array = Sprite.k_rightSoftkeyChars;
                }
                // A side showing no label does nothing.
                if (array != Sprite.emptyChars) {
                    handleCommand(command);
                }
                return;
            }
            // The back key raises the same two flags as the right-priority command.
            if (n == Sprite.k_backKeyCode) {
                addKeyFlag(10485760);
            }
            else {
                if (mapped != 4194304 && mapped != 2097152) {
                    Sprite.k_keysHeld |= mapped;
                }
                addKeyFlag(mapped);
            }
            // On screen 26, any key is forwarded to the text view, and the '#' key (35) also
            // requests the font test.
            if (Sprite.k_screenId == 26) {
                if (n == 35) {
                    Sprite.k_fontTestRequested = true;
                }
                ListPanel.showFontTest();
                return;
            }
            Sprite.k_fontTestRequested = false;
            return;
        }
        Sprite.k_releasedKeys |= mapped;
        clearKeyFlag(mapped);
    }
    
    /**
     * Digits, '*' and '#' map to fixed flag sets, and some digits share a bit with the matching
     * direction: key 2 gives 262400, bits 18 and 8, while the up action gives 256, bit 8. Other
     * codes go through the canvas game action; an unknown action or a failing lookup maps to bit
     * 25.
     */
    private static int mapKeyCode(final int n) {
        switch (n) {
            case 35: {
                return 1024;
            }
            case 42: {
                return 512;
            }
            case 48: {
                return 1048576;
            }
            case 49: {
                return 524288;
            }
            case 50: {
                return 262400;
            }
            case 51: {
                return 131072;
            }
            case 52: {
                return 65600;
            }
            case 53: {
                return 16810000;
            }
            case 54: {
                return 16416;
            }
            case 55: {
                return 8192;
            }
            case 56: {
                return 4224;
            }
            case 57: {
                return 2048;
            }
            default: {
                int n3 = 0;
                try {
                    n3 = Sprite.k_gameCanvas.getGameAction(n);
                }
                catch (Exception ex) {}
                switch (n3) {
                    case 1: {
                        return 256;
                    }
                    case 2: {
                        return 64;
                    }
                    case 5: {
                        return 32;
                    }
                    case 6: {
                        return 128;
                    }
                    case 8: {
                        return 16777232;
                    }
                    case 9: {
                        return 8;
                    }
                    case 10: {
                        return 4;
                    }
                    case 11: {
                        return 2;
                    }
                    case 12: {
                        return 1;
                    }
                    default: {
                        return 33554432;
                    }
                }
            }
        }
    }
    
    /**
     * True if any bit of mask n is held, not only when all are.
     */
    public static boolean isKeyHeld(final int n) {
        return (Sprite.k_keysHeld & n) != 0x0;
    }
    
    /**
     * True if any bit of mask n was pressed this frame.
     */
    public static boolean isKeyPressed(final int n) {
        return (Sprite.k_keysPressed & n) != 0x0;
    }
    
    private static void addKeyFlag(final int n) {
        Sprite.k_pendingKeys |= n;
    }
    
    /**
     * Clears held bits only; this frame's presses stay. -1 clears all of them.
     */
    public static void clearKeyFlag(final int n) {
        Sprite.k_keysHeld &= ~n;
    }
    
    /**
     * The left priority adds bits 24 and 22, the right one bits 23 and 21; a null command or any
     * other priority does nothing.
     */
    public static void handleCommand(final Command command) {
        if (command != null) {
            final int priority = command.getPriority();
            if (priority == Sprite.k_leftPriority) {
                addKeyFlag(20971520);
            }
            else if (priority == Sprite.k_rightPriority) {
                addKeyFlag(10485760);
            }
        }
    }
    
    /**
     * Bits 0, 2 and 4 choose the left side: OK label at frame 0, alternate label at frame 0, or OK
     * label at frame 3. Bits 1 and 3 choose the right side at frame 1 or 2. More than one bit on a
     * side matches no case and hides it. Example: flags 3 give the OK label on the left at frame 0
     * and the alternate right label at frame 1.
     */
    public static void setSoftkeyLabels(final int flags) {
        switch (flags & 0x15) {
            case 1: {
                Sprite.k_leftSoftkeyChars = Sprite.k_okSoftkeyChars;
                Sprite.k_leftSoftkeyFrame = 0;
                break;
            }
            case 4: {
                Sprite.k_leftSoftkeyChars = Sprite.k_altSoftkeyChars;
                Sprite.k_leftSoftkeyFrame = 0;
                break;
            }
            case 16: {
                Sprite.k_leftSoftkeyChars = Sprite.k_okSoftkeyChars;
                Sprite.k_leftSoftkeyFrame = 3;
                break;
            }
            default: {
                Sprite.k_leftSoftkeyChars = Sprite.emptyChars;
                Sprite.k_leftSoftkeyFrame = -1;
                break;
            }
        }
        switch (flags & 0xA) {
            case 2: {
                Sprite.k_rightSoftkeyChars = Sprite.k_altRightSoftkeyChars;
                Sprite.k_rightSoftkeyFrame = 1;
                break;
            }
            case 8: {
                Sprite.k_rightSoftkeyChars = Sprite.k_altRightSoftkeyChars;
                Sprite.k_rightSoftkeyFrame = 2;
                break;
            }
            default: {
                Sprite.k_rightSoftkeyChars = Sprite.emptyChars;
                Sprite.k_rightSoftkeyFrame = -1;
                break;
            }
        }
        // Needs k_softkeyImage, loaded on screen 3; setting the height also turns on softkey
        // drawing.
        Sprite.k_softkeyHeight = Sprite.k_softkeyImage.getHeight();
    }
    
    /**
     * Bit i is set when array[i] is true; for example {true, false, true} gives 5. The array may
     * hold at most 32 entries.
     */
    private static int toMask(final boolean[] array) {
        final int length = array.length;
        int n = 0;
        for (int i = 0; i < length; ++i) {
            final int n2 = Sprite.k_bitMasks[i];
            if (array[i]) {
                n |= n2;
            }
        }
        return n;
    }
    
    /**
     * Returns 2 to the power n, minus 1: n = 3 gives 7, and n = 32 shifts the bit out entirely and
     * gives -1, all bits set.
     */
    private static int lowBitsMask(final int n) {
        int v = 1;
        for (int i = 0; i < n; ++i) {
            v <<= 1;
        }
        return v - 1;
    }
    
    /**
     * The action: 0 builds a menu from {ids, state, softkey ids}, 1 stores bounds, 2 paints, 3
     * stores the selection. A built menu holds ids, state {mask, mask, kind, selected position},
     * bounds, labels, softkey labels and softkey ids.
     */
    private static Object[] menuAction(final int n, final int action, final Object[] args, Object[] activeMenu) {
        switch (action) {
            case 0: {
                // Slots: 0 ids, 1 state, 2 bounds, 3 labels, 4 softkey labels, 5 softkey ids;
                // k_menuExtraSlots[0] = 4 makes six.
                final Object[] menu = new Object[2 + Sprite.k_menuExtraSlots[0]];
                System.arraycopy(args, 0, menu, 0, 2);
                menu[5] = args[2];
                final int[] state = (int[])menu[1];
                final int kind = state[2];
                String[] labels;
                String[] softkeys;
                // Only negative kinds build labels; a kind of 0 or more hands ListPanel null
                // labels.
                if (kind < 0) {
                    labels = (String[])menuLabels(0, 0, menu);
                    softkeys = (String[])menuLabels(0, 1, menu);
                }
                else {
                    labels = null;
                    softkeys = null;
                }
                menu[3] = labels;
                menu[4] = softkeys;
                ListPanel.showItemList(labels, state[1], (softkeys == null) ? null : softkeys[0], (softkeys == null) ? null : softkeys[1]);
                int index;
                // Finds the list entry whose value equals the saved selection; with no match the
                // index ends at the list length.
                for (index = 0; index < ListPanel.itemValues.length && state[3] != ListPanel.itemValues[index]; ++index) {}
                ListPanel.moveSelection(index);
                // The new menu is returned in place of the previous one, and callers store it in
                // k_activeMenu.
                activeMenu = menu;
                break;
            }
            case 1: {
                // Bounds are stored in the menu passed in, which setMenuBounds gives as the
                // current menu, and always reach ListPanel.
                if (activeMenu != null) {
                    activeMenu[2] = args[0];
                }
                final int[] bounds = (int[])args[0];
                ListPanel.setBounds(bounds[0], bounds[1], bounds[2], bounds[3], bounds[4]);
                break;
            }
            case 2: {
                ListPanel.paint((Graphics)args[0]);
                break;
            }
            // Saves the value of the highlighted list entry as the selection; needs an active
            // menu.
            case 3: {
                ((int[])activeMenu[1])[3] = ListPanel.itemValues[ListPanel.selectedIndex];
                break;
            }
            default: {
                break;
            }
        }
        return activeMenu;
    }
    
    /**
     * Called before a new menu is built, so the bounds land in the previous menu, if any, and in
     * ListPanel.
     */
    private static Object[] setMenuBounds(final int x, final int y, final int width, final int height, final int flags) {
        return menuAction(0, 1, new Object[] { new int[] { x, y, width, height, flags } }, Sprite.k_activeMenu);
    }
    
    /**
     * Current screen; ids of 100 and above are gameplay states handed to GameLogic.
     */
    public static int k_screenId;
    private static BitmapFont k_baseFont;
    private static BitmapFont k_currentFont;
    /**
     * Last answer of dialog 30; true for the confirm id.
     */
    private static boolean k_confirmed;
    /**
     * Targets of dialog 30 for yes and no; changeState resets them to 0 and 1 when leaving 30.
     */
    private static int k_nextScreen;
    private static int k_fallbackScreen;
    public static String k_expiredMessage;
    private static String k_demoLink;
    /**
     * Up to ten saved screens, each with its id in the low 16 bits and the menu selection above.
     */
    private static int[] k_screenStack;
    private static int k_stackDepth;
    /**
     * Position for the intro logo draws; reset each frame to k_posX and k_posY, then moved by
     * screen 9.
     */
    private static int k_drawX;
    private static int k_drawY;
    /**
     * Slide distance and bounce height for screen 9, set in changeState 9.
     */
    private static int k_startOffsetX;
    private static int k_startOffsetY;
    /**
     * Elapsed time or frame index for the intro screens, depending on the screen.
     */
    private static int k_animProgress;
    private static int k_posX;
    private static int k_posY;
    
    /**
     * Switches to screen n. Pending GameLogic resets run first, and leaving 30 resets the dialog
     * targets. A first switch rewrites some targets: 1 pops the stack, 6 becomes dialog 30, 14
     * steps through intro frames, 24 clears saved data, 27 checks demo limits. Gameplay ids go to
     * GameLogic; lower ids set up panels, menus and softkeys.
     */
    public static void changeState(int n) {
        if (GameLogic.resetPending) {
            GameLogic.reset();
        }
        int n2 = 0;
        switch (Sprite.k_screenId) {
            case 30: {
                Sprite.k_menuStrings[0] = null;
                Sprite.k_nextScreen = 0;
                Sprite.k_fallbackScreen = 1;
                break;
            }
            default: {
                break;
            }
        }
        int flags = 0;
        switch (n) {
            case 1: {
                // Pops the previous screen; the upper half keeps its menu selection.
                final int entry = k_screenStack[--k_stackDepth];
                // Example: entry 0x00020012 restores screen 18 with selection 2.
                n = entry & 0xFFFF;
                n2 = entry >>> 16;
                break;
            }
            case 6: {
                k_nextScreen = 7;
                k_fallbackScreen = 8;
                k_menuStrings[0] = getString(570360118);
                n = 30;
                k_dimBackground = true;
                ListPanel.highlightFocus = true;
                flags = 1;
                break;
            }
            case 14: {
                // Each entry to 14 shows the next intro frame; after the second, looping music
                // starts and introPlayed stops screen 18 from starting it again.
                if (k_introFrame < k_frameSprites.length) {
                    k_currentSprite = k_frameSprites[k_introFrame];
                    if (++k_introFrame == 2) {
                        setSoundState((byte)0, 184549762, true);
                        introPlayed = true;
                    }
                    break;
                }
                k_frameSprites = null;
                k_introFrame = 0;
                k_currentSprite = null;
                n = 17;
                break;
            }
            case 24: {
                // Deletes stores 0 and 1, refills the table with scores 50, 40, 30, 20 and 10,
                // clears progress and then returns to the previous screen through target 1.
                for (int i = 0; i < 2; ++i) {
                    deleteRecordStore(i);
                }
                for (int i = 0; i < 5; ++i) {
                    k_highScores[i] = (5 - i) * 10;
                    k_highScoreNames[i] = new StringBuffer().append((String)null).append(" ").append(i + 1).toString();
                }
                GameLogic.unlockedLevels = 0;
                n = 1;
                break;
            }
            case 27: {
                // In demo mode, unless a restart was confirmed, play leads to the expiry screen 33
                // or the demo info 31. The play limit counts as spent when no plays are left, some
                // were spent from the stored count, and none this run; the time limit when elapsed
                // time exceeds it; the game limit when level index + 1 exceeds it. Example: game
                // limit 1 and level 1 give 2 > 1, so expired.
                if (k_demoFlags[2] && !k_demoStartPending) {
                    if ((k_demoPlayLimit != 0 && k_playsLeft <= 0 && k_playsLeft < k_demoPlayLimit && !k_playsUsed)
                            || (k_demoTimeLimit != 0 && k_demoTimeElapsed > k_demoTimeLimit)
                            || (k_demoGameLimit != 0 && GameLogic.selectedLevel + 1 > k_demoGameLimit)) {
                        k_expiredMessage = k_playExpText;
                        n = 33;
                        break;
                    }
                    n = 31;
                    break;
                }
                k_demoStartPending = false;
                break;
            }
            default: {
                break;
            }
        }
        // Gameplay states clear the back stack.
        if (n >= 100) {
            k_stackDepth = 0;
            GameLogic.enterState(n);
        }
        else {
            switch (n) {
                case 4: {
                    // One list entry per locale, all enabled; kind -1 takes labels from
                    // k_localeValues.
                    setMenuBounds(k_halfWidth, k_halfHeight, 0, 0, 240);
                    k_activeMenu = menuAction(0, 0, new Object[] { k_localeFlags, new int[] { lowBitsMask(k_localeFlags.length), lowBitsMask(k_localeFlags.length), -1, n2 }, null }, null);
                    ListPanel.highlightBox = false;
                    flags = 1;
                    break;
                }
                // Builds three intro frames: the first 42 and 57 pixels of the logo, then the
                // whole logo, so screen 10 reveals it left to right; the logo must be at least 57
                // pixels wide. The slide distance is half of screen width plus logo width, so
                // screen 9 ends near the centred k_posX.
                case 9: {
                    ListPanel.ready = false;
                    final int height2 = k_logo.getHeight();
                    k_frameSprites = new Sprite[3];
                    k_frameSprites[0] = new Sprite(k_logo, 0, 0, 42, height2);
                    k_frameSprites[1] = new Sprite(k_logo, 0, 0, 57, height2);
                    k_frameSprites[2] = k_logo;
                    k_animProgress = 0;
                    k_startOffsetX = k_screenWidth + k_logo.getWidth() >> 1;
                    k_startOffsetY = (k_screenHeight - height2) / 2;
                    Sprite.k_posX = (k_screenWidth - k_logo.getWidth()) / 2;
                    Sprite.k_posY = k_startOffsetY;
                    setSoundState((byte)0, 184549752, false);
                    break;
                }
                case 10: {
                    k_animProgress = 0;
                    Sprite.k_drawX = k_posX;
                    Sprite.k_drawY = k_posY;
                    // Setting the initial value after startTimer makes timer 1 repeat every 250
                    // ms; startTimer alone leaves it one-shot.
                    startTimer(1, 250);
                    k_timerInitial[1] = 250;
                    break;
                }
                case 11: {
                    k_currentSprite = k_logo;
                    startTimer(1, 800);
                    break;
                }
                case 12: {
                    ListPanel.setBounds(k_halfWidth, k_posY + k_logo.getHeight() + k_baseFont.getHeight() + 10, k_logo.getWidth(), 10, 16);
                    // The loader runs on thread slot 0 with the midlet as its Runnable; screen 12
                    // waits for the slot to empty.
                    k_threads[0] = new Thread(Sprite.k_midlet);
                    k_threads[0].start();
                    break;
                }
                case 13: {
                    k_animProgress = 0;
                    ListPanel.ready = false;
                    startTimer(1, 1000);
                    setSoundState((byte)1, -1, false);
                    break;
                }
                case 14: {
                    if (k_currentSprite != null) {
                        ListPanel.setBounds(k_halfWidth, k_halfHeight, 0, 0, 240);
                        ListPanel.showCustom(k_currentSprite);
                    }
                    break;
                }
                case 18: {
                    setMenuBounds(k_halfWidth, 40, k_screenWidth, k_screenHeight - 40 - 20, 20);
                    ListPanel.setLayoutFlags(true, true, false, false);
                    loadDefaultImages();
                    if (!introPlayed) {
                        setSoundState((byte)0, 184549762, true);
                    }
                    else {
                        introPlayed = false;
                    }
                    // Items 0, 2 and 6 are enabled only through demo flags 2, 0 and 1. In demo
                    // mode the play item takes the other id, which the fire handling of screen 18
                    // treats as starting level 0 at once.
                    final int mask = toMask(new boolean[] { k_demoFlags[2], true, k_demoFlags[0], true, true, true, k_demoFlags[1], true });
                    ListPanel.resetAlignment();
                    int playId = 570360077;
                    if (k_demoFlags[2]) {
                        playId = 570360160;
                    }
                    k_activeMenu = menuAction(0, 0, new Object[] { new int[] { -3, playId, 570360091, 570360124, 570360078, 570360154, 0, 570360106 }, new int[] { mask, mask, -2, n2 }, null }, null);
                    Sprite.k_demoTimeElapsed = 0;
                    Sprite.k_demoLink = null;
                    flags = 3;
                    k_stackDepth = 0;
                    break;
                }
                case 20: {
                    // Shows names and scores; coming from 28 also clears the stack and shows the
                    // left softkey.
                    ListPanel.setBounds(k_halfWidth, k_halfHeight, k_screenWidth * 3 / 4, 0, 176);
                    ListPanel.showValues(k_highScoreNames, k_highScores);
                    if (Sprite.k_screenId == 28) {
                        k_stackDepth = 0;
                        flags = 1;
                    }
                    break;
                }
                case 23: {
                    // Flags 4 give the alternate left label at frame 0.
                    buildOptionsMenu(-5, n2);
                    flags = 4;
                    break;
                }
                case 25: {
                    ListPanel.setLayoutFlags(false, false, true, true);
                    ListPanel.setBounds(k_halfWidth, 40, k_screenWidth - 5 - 5, k_screenHeight - 40 - 20, 20);
                    ListPanel.showMessage(getString(570360105), null, null);
                    break;
                }
                case 26: {
                    ListPanel.setLayoutFlags(false, false, true, true);
                    // Fills %0s to %5s of the about text with a fixed title, the version, three
                    // strings and a build tag.
                    final String formatString = formatString(getString(570360208), new String[] { "TRANSFORMERS: ROTF", Sprite.k_midletVersion, getString(570360173), getString(570360193), getString(570360122), "$Name: TRANS2_20090521-0510_J $" });
                    ListPanel.setBounds(k_halfWidth, 30, k_screenWidth - 8 - 8, k_screenHeight - 30 - 30, 20);
                    ListPanel.showMessage(formatString, null, null);
                    break;
                }
                case 27: {
                    k_stackDepth = 0;
                    Sprite.k_keysHeld = 0;
                    break;
                }
                case 29: {
                    setSoundState((byte)1, 0, false);
                    buildPauseMenu(-3, n2);
                    flags = 1;
                    break;
                }
                case 30: {
                    // Splits the dialog text at the first '|' into two halves in k_menuStrings[1]
                    // and [2]; ids -1 and -2 pass them to ListPanel as the menu's softkey labels.
                    final String message = Sprite.k_menuStrings[0];
                    String s4 = message;
                    String s5 = null;
                    int index;
                    if (message != null && (index = message.indexOf(124)) != -1) {
                        s4 = message.substring(0, index);
                        s5 = message.substring(index + 1);
                    }
                    Sprite.k_menuStrings[1] = s4;
                    Sprite.k_menuStrings[2] = s5;
                    // The exit dialog (target 38) gets its own layout and position; a dimmed
                    // dialog gets no left softkey.
                    if (Sprite.k_nextScreen == 38) {
                        ListPanel.setLayoutFlags(false, true, true, true);
                        setMenuBounds(k_halfWidth, k_halfHeight, k_halfWidth, 0, 148);
                        ListPanel.resetAlignment();
                        k_activeMenu = menuAction(0, 0, new Object[] { new int[] { 570360174, 570360168 }, new int[] { 3, 3, -6, n2 }, new int[] { -1, -2 } }, null);
                    }
                    else {
                        if (Sprite.k_dimBackground) {
                            ListPanel.setLayoutFlags(false, true, false, false);
                        }
                        else {
                            ListPanel.setLayoutFlags(false, true, true, true);
                        }
                        setMenuBounds(k_halfWidth, k_halfHeight, k_screenWidth / 3, 0, 176);
                        k_activeMenu = menuAction(0, 0, new Object[] { new int[] { 570360174, 570360168 }, new int[] { 3, 3, -6, n2 }, new int[] { -1, -2 } }, null);
                    }
                    if (!Sprite.k_dimBackground) {
                        flags = 1;
                    }
                    break;
                }
                case 31: {
                    // '|' becomes a newline, and %0s to %2s get the game limit, the time limit in
                    // seconds and the plays left. The stored text keeps the newlines for later
                    // visits.
                    final String[] array2 = { String.valueOf(k_demoGameLimit), String.valueOf(k_demoTimeLimit / 1000), String.valueOf(k_playsLeft) };
                    final String formatString2 = formatString(k_demoInfo = replaceToken(k_demoInfo, "|", "\n"), array2);
                    ListPanel.setLayoutFlags(false, false, true, true);
                    ListPanel.setBounds(k_halfWidth, k_halfHeight, k_screenWidth - 50 - 50, ListPanel.font.getHeight() * array2.length, 48);
                    ListPanel.showMessage(formatString2, null, null);
                    flags = 1;
                    break;
                }
                case 32: {
                    // Arms the demo link, which screen 36 later copies into k_platformUrl.
                    k_demoLink = k_demoUrl;
                    final String string4 = getString(570360198);
                    ListPanel.setLayoutFlags(false, false, true, true);
                    ListPanel.setBounds(k_halfWidth, 30, k_screenWidth - 8 - 8, k_screenHeight - 30 - 30, 20);
                    ListPanel.showMessage(string4, null, null);
                    flags = 3;
                    break;
                }
                case 33: {
                    final String replaceToken = replaceToken(k_expiredMessage, "|", "\n");
                    ListPanel.setLayoutFlags(false, false, true, true);
                    ListPanel.setBounds(k_halfWidth, 30, k_screenWidth - 8 - 8, k_screenHeight - 30 - 30, 20);
                    ListPanel.showMessage(replaceToken, null, null);
                    k_stackDepth = 0;
                    flags = 3;
                    break;
                }
                case 36:
                case 38: {
                    ListPanel.ready = false;
                    k_stackDepth = 0;
                    break;
                }
                case 40: {
                    // Two-item menu at the bottom of the screen, both items enabled by mask 3.
                    setMenuBounds(k_halfWidth, k_screenHeight - k_baseFont.getHeight(), 0, 0, 408);
                    final int mask = toMask(new boolean[] { true, true });
                    ListPanel.setLayoutFlags(false, true, true, true);
                    k_activeMenu = menuAction(0, 0, new Object[] { new int[] { 570360093, 570360132 }, new int[] { mask, mask, -3, n2 }, null }, null);
                    flags = 1;
                    k_stackDepth = 0;
                    break;
                }
                case 41: {
                    ListPanel.setLayoutFlags(true, true, false, false);
                    ListPanel.resetAlignment();
                    setMenuBounds(k_halfWidth, 40, k_screenWidth, k_screenHeight - 40 - 20, 20);
                    // One entry per level layer: in demo mode only the first is enabled, otherwise
                    // levels 0 to unlockedLevels. Example: unlockedLevels 2 enables entries 0, 1
                    // and 2, mask 7.
                    final boolean[] array = new boolean[Level.levelLayers.length];
                    if (k_demoFlags[2]) {
                        for (int i = 0; i < array.length; ++i) {
                            if (i == 0) {
                                array[i] = true;
                            }
                            else {
                                array[i] = false;
                            }
                        }
                    }
                    else {
                        for (int j = 0; j < array.length; ++j) {
                            if (j <= GameLogic.unlockedLevels) {
                                array[j] = true;
                            }
                            else {
                                array[j] = false;
                            }
                        }
                    }
                    final int mask = toMask(array);
                    k_activeMenu = menuAction(0, 0, new Object[] { new int[] { 570360220, 570360182, 570360136, 570360109, 570360189, 570360145, 570360117, 570360083, 570360212 }, new int[] { mask, mask, -8, n2 }, null }, null);
                    flags = 1;
                    break;
                }
                case 42: {
                    ListPanel.setLayoutFlags(false, false, true, true);
                    ListPanel.setBounds(k_halfWidth, 30, k_screenWidth - 8 - 8, k_screenHeight - 30 - 30, 20);
                    ListPanel.showMessage(getString(570360085), null, null);
                    break;
                }
                case 43: {
                    ListPanel.setLayoutFlags(false, false, true, true);
                    ListPanel.setBounds(k_halfWidth, 30, k_screenWidth - 8 - 8, k_screenHeight - 30 - 30, 20);
                    ListPanel.showMessage(getString(570360092), null, null);
                    flags = 1;
                    k_stackDepth = 0;
                    break;
                }
                case 44: {
                    ListPanel.showProgress();
                    break;
                }
                default: {
                    break;
                }
            }
            // With saved screens, bit 1 adds the right softkey as a way back.
            if (k_stackDepth > 0) {
                flags |= 0x2;
            }
            setSoftkeyLabels(flags);
            ListPanel.needsRedraw = true;
            k_needsRepaint = true;
        }
        // Case 24 ends with target 1, which this recursion turns into a pop.
        if (n == 1) {
            changeState(n);
            return;
        }
        // Set last, so the setup above can still read the previous screen.
        k_screenId = n;
    }
    
    /**
     * Example: screen 23 with selection 2 is stored as 23 | 2 << 16 = 131095. Needs an active
     * menu.
     */
    public static void pushScreenState() {
        // The stack holds 10 entries. The selected position must fit in the 16 bits above the
        // screen id.
        Sprite.k_screenStack[Sprite.k_stackDepth++] = (Sprite.k_screenId | ((int[])Sprite.k_activeMenu[1])[3] << 16);
    }
    
    /**
     * b false toggles music and b true toggles vibration; the other setting keeps its value.
     * Turning vibration on vibrates for 800 ms. A music change stops sound when it was on, or
     * starts a track when it was off.
     */
    private static void setMusicState(final boolean b) {
        final boolean k_musicOn = Sprite.k_musicOn;
        final boolean k_vibrateOn = Sprite.k_vibrateOn;
        Sprite.k_musicOn = ((!b && !k_musicOn) || (true & b & k_musicOn));
        Sprite.k_vibrateOn = ((b && !k_vibrateOn) || (true & !b & k_vibrateOn));
        if (b && !k_vibrateOn) {
            if (Sprite.k_vibrateOn) {
                Sprite.k_display.vibrate(800);
            }
        }
        else if (!b) {
            if (k_musicOn) {
                setSoundState((byte)1, -1, false);
            }
            else {
                setSoundState((byte)0, 184549724, false);
            }
        }
    }
    
    /**
     * Preloads a table of resources and the logo, then finds the current locale's slot among six
     * language codes; the slot picks the character offsets in drawTitleStage. The locale index
     * must name one of those six, or the loop runs past the array.
     */
    private static void loadLocaleData() {
        loadTileBytes(getIntArray(622592261));
        Sprite.k_logo = new Sprite(loadResourceBytes(33554779));
        final String[] array = { "en", "fr", "de", "es", "it", "pt" };
        Sprite.k_localeSlot = 0;
        // Each code that does not match drops the cached logo bytes.
        while (!array[Sprite.k_localeSlot].equals(Sprite.k_localeNames[Sprite.k_localeIndex])) {
            removeCached(33554779);
            ++Sprite.k_localeSlot;
        }
        Sprite.k_okSoftkeyChars = getString(570360191).toCharArray();
        Sprite.k_altRightSoftkeyChars = getString(570360176).toCharArray();
        Sprite.k_altSoftkeyChars = getString(570360210).toCharArray();
        Sprite.k_currentFont = new BitmapFont(144116910408073561L);
        initResources();
    }
    
    /**
     * Loads the intro frames and the title character with caching off, counting each frame in
     * k_loadedCount for the progress shown on screen 12.
     */
    public static void loadStartupData() {
        try {
            Thread.sleep(20L);
        }
        catch (InterruptedException ex) {}
        final int[] intArray = getIntArray(622592262);
        final int[] intArray2 = getIntArray(622592256);
        Sprite.k_totalCount = 43;
        Sprite.k_loadedCount = 0;
        loadTileBytes(intArray);
        // Caching is off only around these loads, so their bytes do not stay in the resource
        // cache.
        Sprite.k_noCache = true;
        Sprite.k_frameSprites = new Sprite[intArray2.length];
        for (int i = 0; i < intArray2.length; ++i) {
            Sprite.k_frameSprites[i] = new Sprite(loadResourceBytes(intArray2[i]));
            ++Sprite.k_loadedCount;
        }
        Sprite.k_titleCharacter = new Sprite(loadResourceBytes(587137429));
        Sprite.k_noCache = false;
        getString(570360158);
    }
    
    /**
     * n2 0 builds the item labels and n2 1 the two softkey labels. Kinds -1, -5 and -3 give some
     * items computed labels (locale names, on/off suffixes); every other item uses its id, where
     * ids of 0 or more are string resources and negative ids index k_menuStrings.
     */
    private static Object[] menuLabels(final int n, final int n2, final Object[] array) {
        if (n2 == 0) {
            final int n3 = ((int[])array[1])[2];
            final int[] array2 = (int[])array[0];
            final String[] array3 = new String[array2.length];
            for (int i = 0; i < array3.length; ++i) {
                String string = null;
                if (n3 == -1) {
                    string = Sprite.k_localeValues[i];
                }
                else if (n3 == -5) {
                    if (i == 0) {
                        string = getString(570360134) + " " + (Sprite.k_musicOn ? getString(570360164) : getString(570360186));
                    }
                    else if (i == 1) {
                        string = getString(570360222) + " " + (Sprite.k_vibrateOn ? getString(570360164) : getString(570360186));
                    }
                }
                else if (n3 == -3 && i == 2) {
                    string = getString(570360134) + " " + (Sprite.k_musicOn ? getString(570360164) : getString(570360186));
                }
                if (string == null) {
                    final int n5 = array2[i];
                    // Example: id -3 reads k_menuStrings[3].
                    string = ((n5 >= 0) ? getString(n5) : Sprite.k_menuStrings[-n5]);
                }
                array3[i] = string;
            }
            return array3;
        }
        if (n2 == 1) {
            final Object softkeys = array[5];
            if (softkeys == null) {
                return null;
            }
            final int[] array6 = (int[])softkeys;
            final int n6 = array6[0];
            final int n7 = array6[1];
            return new String[] { (n6 >= 0) ? getString(n6) : Sprite.k_menuStrings[-n6], (n7 >= 0) ? getString(n7) : Sprite.k_menuStrings[-n7] };
        }
        return null;
    }
    
    private static void buildOptionsMenu(final int kind, final int selected) {
        // Mask {true, false, true} = 5 leaves the second item disabled.
        final int mask = toMask(new boolean[] { true, false, true });
        ListPanel.setLayoutFlags(true, true, true, false);
        setMenuBounds(Sprite.k_halfWidth, 40, Sprite.k_screenWidth, Sprite.k_screenHeight - 40 - 20, 20);
        ListPanel.resetAlignment();
        Sprite.k_activeMenu = menuAction(0, 0, new Object[] { new int[] { 570360134, 570360222, 570360181 }, new int[] { mask, mask, -5, selected }, null }, null);
    }
    
    private static void buildPauseMenu(final int kind, final int selected) {
        // Six true entries give mask 63 for the five items; kind -3 puts the music state on item
        // 2.
        final int mask = toMask(new boolean[] { true, true, true, true, true, true });
        setMenuBounds(k_halfWidth, k_halfHeight, 0, 0, 404);
        ListPanel.setLayoutFlags(false, true, true, false);
        ListPanel.resetAlignment();
        k_activeMenu = menuAction(0, 0, new Object[] { new int[] { 570360211, 570360147, 570360134, 570360078, 570360132 }, new int[] { mask, mask, -3, selected }, null }, null);
    }
    
    /**
     * Makes whichever font was last built the base font and ListPanel's font; call after
     * k_currentFont changes.
     */
    public static void initResources() {
        ListPanel.font = (k_baseFont = k_currentFont);
    }
    
    /**
     * Mode 0 clears to black and draws banner, character and buttons, and needs all three title
     * images loaded; mode 1 only fills black.
     */
    private static void drawTitleStage(final Graphics graphics, final int n) {
        switch (n) {
            case 0: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
                Sprite.k_titleBanner.drawAt(graphics, Sprite.k_halfWidth, 10, Graphics.TOP | Graphics.HCENTER);
                // The character's offset comes from SpriteTable.spriteCoords[0], two entries per
                // locale slot; slot 2 reads entries 4 and 5.
                Sprite.k_titleCharacter.draw(graphics, (Sprite.k_screenWidth - Sprite.k_titleBanner.getWidth()) / 2 + SpriteTable.spriteCoords[0][Sprite.k_localeSlot << 1], SpriteTable.spriteCoords[0][(Sprite.k_localeSlot << 1) + 1] + 10);
                Sprite.k_titleButtons.drawAt(graphics, Sprite.k_screenWidth >> 1, Sprite.k_titleBanner.getHeight(), Graphics.TOP | Graphics.RIGHT);
                // The buttons are drawn twice, plain to the left of the centre and mirrored
                // (transform 2) to its right, so the two halves meet at the middle.
                Sprite.k_titleButtons.drawFrame(graphics, Sprite.k_screenWidth >> 1, Sprite.k_titleBanner.getHeight(), Graphics.TOP | Graphics.LEFT, 2);
                Sprite.k_titleBanner.drawAt(graphics, Sprite.k_screenWidth >> 1, Sprite.k_titleBanner.getHeight() / 2, Graphics.VCENTER | Graphics.HCENTER);
                Sprite.k_titleCharacter.draw(graphics, (Sprite.k_screenWidth - Sprite.k_titleBanner.getWidth()) / 2 + SpriteTable.spriteCoords[0][Sprite.k_localeSlot << 1], SpriteTable.spriteCoords[0][(Sprite.k_localeSlot << 1) + 1]);
                return;
            }
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Sprite.k_screenWidth, Sprite.k_screenHeight);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Loads any missing title image; the buttons also get flag 2.
     */
    private static void loadDefaultImages() {
        if (Sprite.k_titleBanner == null) {
            Sprite.k_titleBanner = new Sprite(loadResourceBytes(33554783));
        }
        if (Sprite.k_titleCharacter == null) {
            Sprite.k_titleCharacter = new Sprite(loadResourceBytes(587137429));
        }
        if (Sprite.k_titleButtons == null) {
            (Sprite.k_titleButtons = new Sprite(loadResourceBytes(33554776))).loadImage(null, 2);
        }
    }
    
    /**
     * Drops the title images before play; screens 18, 44 and loadDefaultImages reload them.
     */
    private static void clearImageCache() {
        Sprite.k_titleButtons = null;
        Sprite.k_titleBanner = null;
        Sprite.k_titleCharacter = null;
        System.gc();
    }
    
    /**
     * Resource id of the current track, or 0 after a stop.
     */
    private static int k_pendingSound;
    /**
     * Whether the track loops and may be restarted by resumeGame.
     */
    private static boolean k_soundReplayable;
    /**
     * Set when a pause stops a track that had not been stopped on purpose.
     */
    private static boolean k_soundSuspended;
    private static boolean k_soundStopped;
    /**
     * Times of the last start for the throttled ids, used to drop repeats within one second.
     */
    private static long k_lastSoundTimeA;
    private static long k_lastSoundTimeB;
    private static long k_lastSoundTimeC;
    
    /**
     * b selects the action: 0 plays pendingSound, 1 stops and forgets the track, 2 restarts a
     * suspended looping track, 3 suspends unless already stopped.
     */
    public static void setSoundState(final byte b, final int pendingSound, final boolean soundReplayable) {
        switch (b) {
            case 0: {
                long n;
                // A throttled id asked for again within 1000 ms while it is still the pending
                // track is dropped. Example: the same id 400 ms after its last start returns
                // without restarting.
                if (pendingSound == 0) {
                    n = System.currentTimeMillis();
                    if (n - Sprite.k_lastSoundTimeA < 1000L && Sprite.k_pendingSound == 0) {
                        return;
                    }
                    Sprite.k_lastSoundTimeA = n;
                }
                else if (pendingSound == 0) {
                    n = System.currentTimeMillis();
                    if (n - Sprite.k_lastSoundTimeB < 1000L && Sprite.k_pendingSound == 0) {
                        return;
                    }
                    Sprite.k_lastSoundTimeB = n;
                }
                else if (pendingSound == 184549724) {
                    n = System.currentTimeMillis();
                    if (n - Sprite.k_lastSoundTimeC < 1000L && Sprite.k_pendingSound == 184549724) {
                        return;
                    }
                    Sprite.k_lastSoundTimeC = n;
                }
                Sprite.k_pendingSound = pendingSound;
                Sprite.k_soundReplayable = soundReplayable;
                Sprite.k_soundStopped = false;
                playSound(pendingSound, soundReplayable);
                return;
            }
            case 1: {
                Sprite.k_soundStopped = true;
                Sprite.k_pendingSound = 0;
                Sprite.k_soundReplayable = false;
                stopSound();
                return;
            }
            case 2: {
                if (Sprite.k_soundSuspended && Sprite.k_soundReplayable) {
                    Sprite.k_soundSuspended = false;
                    playSound(Sprite.k_pendingSound, Sprite.k_soundReplayable);
                    return;
                }
                break;
            }
            case 3: {
                if (!Sprite.k_soundStopped) {
                    Sprite.k_soundSuspended = true;
                    stopSound();
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Bits 24-28 of the id pick the content type: 0xB for MIDI, 0xA for MPEG, anything else WAV.
     * Returns null when the resource or the player cannot be created.
     */
    private static Player createPlayer(final int n) {
        Player player = null;
        String s;
        if ((n & 0x1F000000) == 0xB000000) {
            s = "audio/midi";
        }
        else if ((n & 0x1F000000) == 0xA000000) {
            s = "audio/mpeg";
        }
        else {
            s = "audio/x-wav";
        }
        try {
            player = Manager.createPlayer(openResource(n), s);
        }
        catch (Exception ex) {}
        return player;
    }
    
    /**
     * Plays only with music on and a non-zero id, stopping any current player first.
     */
    private static void playSound(final int n, final boolean b2) {
        if (Sprite.k_musicOn && n != 0) {
            if (Sprite.k_musicOn && n != 0) {
                stopSound();
                final Player player;
                Sprite.k_currentPlayer = player = createPlayer(n);
                try {
                    if (b2) {
                        // A loop count of -1 repeats forever; a null player throws into the catch,
                        // so nothing plays.
                        player.setLoopCount(-1);
                    }
                    player.start();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Errors from stop or deallocate are ignored before close releases the player.
     */
    private static void stopSound() {
        if (Sprite.k_currentPlayer == null) {
            return;
        }
        try {
            Sprite.k_currentPlayer.stop();
            Sprite.k_currentPlayer.deallocate();
        }
        catch (Exception ex) {}
        Sprite.k_currentPlayer.close();
        Sprite.k_currentPlayer = null;
    }
    
    /**
     * Reads exactly n bytes, or throws EOFException when the stream ends first.
     */
    private static byte[] readBytes(final DataInputStream dataInputStream, final int n) throws IOException {
        final byte[] array = new byte[n];
        dataInputStream.readFully(array);
        return array;
    }
    
    static boolean k_musicOn;
    private static boolean k_vibrateOn;
    private static Player k_currentPlayer;
    /**
     * Seeded from the clock once, in the static block.
     */
    private static Random k_random;
    /**
     * Five timers: on flag, remaining time, and the period used for repeating.
     */
    private static boolean[] k_timerOn;
    private static int[] k_timerCountdown;
    private static int[] k_timerInitial;
    
    /**
     * Big-endian signed 16 bits; bytes 0x01 0x5D give 349.
     */
    public static short readShort(final byte[] data, final int offset) {
        return (short)((data[offset] << 8 & 0xFF00) | (data[offset + 1] & 0xFF));
    }
    
    /**
     * Big-endian; returns the value it wrote.
     */
    private static short writeShort(final byte[] data, final int offset, final short value) {
        data[offset] = (byte)(value >> 8);
        data[offset + 1] = (byte)value;
        return value;
    }
    
    /**
     * Ids of kind 6 whose bits 16-23 are zero name an indexed pair: index slot n2 gives the base
     * resource and slot n2 + 2 a patch. With a patch, a copy of the base is returned with the
     * patch written in; without one, the base itself. Other ids load directly through
     * loadRawBytes.
     */
    public static byte[] loadResourceBytes(final int n) {
        byte[] array;
        if ((n & 0x1F000000) == 0x6000000) {
            final int n2 = n & 0x7FFF;
            if ((n & 0xFF0000) == 0x0) {
                final int n4 = k_resourceIndex[n2];
                final int n5 = k_resourceIndex[n2 + 2];
                final byte[] loadResourceBytes = loadResourceBytes(n4);
                final byte[] loadRawBytes = loadRawBytes(n5);
                array = loadResourceBytes;
                if (loadRawBytes == null) {
                    return array;
                }
                // Patches the second resource into a copy of the first at offset 41.
                final int n6 = 41;
                // The patch must fit inside the base from offset 41, or arraycopy throws.
                array = new byte[loadResourceBytes.length];
                System.arraycopy(loadResourceBytes, 0, array, 0, loadResourceBytes.length);
                System.arraycopy(loadRawBytes, 0, array, n6, loadRawBytes.length);
                return array;
            }
        }
        return loadRawBytes(n);
    }
    
    /**
     * Cuts the sprite into 18 by 18 cells, row by row; partial cells at the right or bottom are
     * dropped. Example: 40 by 20 gives 2 by 1 cells.
     */
    public static Sprite[] splitSprite(final Sprite sprite, final int n, final int n2) {
        final int n3 = 18;
        final int n4 = 18;
        final int n5 = sprite.getWidth() / n3;
        final int n6 = sprite.getHeight() / n4;
        final Sprite[] array = new Sprite[n6 * n5];
        for (int i = 0; i < n6; ++i) {
            for (int j = 0; j < n5; ++j) {
                array[i * n5 + j] = new Sprite(sprite, j * n3, i * n4, n3, n4);
            }
        }
        return array;
    }
    
    /**
     * Returns a value from n to n2 inclusive: the absolute random value divided by a bucket of
     * MAX_VALUE / span + 1 gives 0 to span - 1. Example: n 1 and n2 6 give span 6, bucket
     * 357913942 and results 1 to 6.
     */
    public static int randomInRange(final int n, final int n2) {
        return n + Math.abs(Sprite.k_random.nextInt()) / (Integer.MAX_VALUE / (n2 - n + 1) + 1);
    }
    
    /**
     * Searches an ascending array from index 0 up to length, an inclusive index, where a negative
     * length means the last index; returns the index found or -1. Example: [2, 5, 9] for 9 checks
     * index 1, then index 2, and returns 2.
     */
    public static int binarySearch(final int[] array, final int n, final int start, int length) {
        if (length < 0) {
            length = array.length - 1;
        }
        int i = 0;
        while (i <= length) {
            final int n2 = i + length >> 1;
            final int n3 = array[n2];
            if (n < n3) {
                length = n2 - 1;
            }
            else {
                if (n <= n3) {
                    return n2;
                }
                i = n2 + 1;
            }
        }
        return -1;
    }
    
    public static void sleep(final long n) {
        try {
            Thread.sleep(n);
        }
        catch (InterruptedException ex) {}
    }
    
    /**
     * Store names are a fixed prefix plus the id; store 0 holds settings, 1 progress and 2 the
     * demo play count.
     */
    private static String recordStoreName(final int id) {
        return new StringBuffer().append("trans2").append("_").append(String.valueOf(id)).toString();
    }
    
    /**
     * A missing store is ignored.
     */
    private static void deleteRecordStore(final int id) {
        try {
            RecordStore.deleteRecordStore(recordStoreName(id));
        }
        catch (Exception ex) {}
    }
    
    /**
     * Opens without creating, so a missing store counts as empty.
     */
    private static boolean hasRecord(final int id) {
        RecordStore store = null;
        int count = 0;
        try {
            count = (store = RecordStore.openRecordStore(recordStoreName(id), false)).getNumRecords();
        }
        catch (Exception ex) {}
        closeRecordStore(store);
        return count != 0;
    }
    
    /**
     * Reads record 1 of the store, or returns null when the store cannot be opened.
     */
    private static byte[] readRecord(final int id, final int record) {
        RecordStore store = null;
        byte[] data = null;
        try {
            data = (store = RecordStore.openRecordStore(recordStoreName(id), false)).getRecord(1);
        }
        catch (Exception ex) {}
        closeRecordStore(store);
        return data;
    }
    
    /**
     * Opens the store, creating it if opening fails, then overwrites record 1. A new store has no
     * record 1, so setRecord throws InvalidRecordIDException and the data is added instead,
     * becoming record 1. Returns false on any other failure.
     */
    private static boolean writeRecord(final int id, final int record, final byte[] data) {
        boolean written = false;
        RecordStore store = null;
        final String name = recordStoreName(id);
        try {
            try {
                try {
                    store = RecordStore.openRecordStore(name, false);
                }
                catch (Exception ex) {
                    closeRecordStore(null);
                    store = RecordStore.openRecordStore(name, true);
                }
                store.setRecord(1, data, 0, data.length);
                written = true;
            }
            catch (InvalidRecordIDException ex) {
                // Record ids start at 1, so the first record added to an empty store takes id 1.
                store.addRecord(data, 0, data.length);
                written = true;
            }
        }
        catch (Exception ex) {}
        closeRecordStore(store);
        return written;
    }
    
    private static void closeRecordStore(final RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Replaces %0s, %1s and so on with the values in order, then turns any remaining %s into a
     * plain s. Example: "%0s of %1s" with {"3", "5"} gives "3 of 5"; a null value becomes empty.
     */
    private static String formatString(String text, final String[] values) {
        for (int i = 0; i < values.length; ++i) {
            text = replaceToken(text, new StringBuffer().append("%").append(i).append("s").toString(), values[i]);
        }
        return replaceToken(text, "%s", "s");
    }
    
    /**
     * Replaces every occurrence, searching from the start each time, so the replacement must not
     * contain the token and the token must not be empty, or the loop never ends.
     */
    private static String replaceToken(String text, final String token, String replacement) {
        if (replacement == null) {
            replacement = "";
        }
        int index;
        while ((index = text.indexOf(token)) != -1) {
            text = new StringBuffer().append(text.substring(0, index)).append(replacement).append(text.substring(index + token.length())).toString();
        }
        return text;
    }
    
    /**
     * Accepts "true" in any case or "1"; null and anything else are false.
     */
    private static boolean isTrue(final String s) {
        return s != null && ("true".equals(s.toLowerCase()) || "1".equals(s));
    }
    
    /**
     * Reports timer 0 only.
     */
    public static boolean isTimerActive() {
        return Sprite.k_timerOn[0];
    }
    
    /**
     * Always one-shot; set k_timerInitial afterwards for a repeating timer.
     */
    public static void startTimer(final int timer, final int ms) {
        Sprite.k_timerInitial[timer] = 0;
        Sprite.k_timerCountdown[timer] = ms;
        Sprite.k_timerOn[timer] = true;
    }
    
    /**
     * Counts a timer down by delta ms and returns true when it expires. A non-zero initial value
     * makes it repeat, carrying any overshoot into the next period.
     */
    public static boolean tickTimer(final int timer, final int delta) {
        boolean expired = false;
        if (Sprite.k_timerOn[timer]) {
            Sprite.k_timerCountdown[timer] -= delta;
            if (Sprite.k_timerCountdown[timer] <= 0) {
                if (Sprite.k_timerInitial[timer] > 0) {
                    // Example: period 250, countdown 30 and delta 60 give -30, then 220, so the
                    // next expiry comes 220 ms later.
                    Sprite.k_timerCountdown[timer] += Sprite.k_timerInitial[timer];
                }
                else {
                    Sprite.k_timerOn[timer] = false;
                }
                expired = true;
            }
        }
        return expired;
    }
    
    /**
     * Menu built by menuAction, or null; see its slot layout there.
     */
    private static Object[] k_activeMenu;
    /**
     * Slot 0 is the dialog text, slots 1 and 2 its two halves, slot 3 the demo menu label.
     */
    private static String[] k_menuStrings;
    
    /**
     * For n2 from 0 to 7: when bit 2 of n2 is 0 the low three bits of n are kept, when it is 1
     * bits 0 and 1 of n swap; the result is XORed with n2. Example: n 1 and n2 4 give 2 ^ 4 = 6.
     */
    public static int mixBits(final int n, final int n2) {
        return n2 ^ ((n & 0x4) | (n << (n2 >> 2) & 0x2) | (n >> (n2 >> 2) & 0x1));
    }
    
    /**
     * Keyed by Integer id; values are byte arrays or decoded Strings, so readers check the type.
     */
    public static Hashtable k_resourceCache;
    public static String[] k_localeNames;
    /**
     * Ids of kind 6 look up their real id here by their low 15 bits.
     */
    private static int[] k_resourceIndex;
    private static String[] k_localeValues;
    private static int[] k_localeFlags;
    /**
     * Index into the locale arrays, or -1 while no locale is chosen.
     */
    public static int k_localeIndex;
    
    /**
     * "multi" gives -1; null or an unknown name gives 0.
     */
    private static void setLocale(final String s) {
        Sprite.k_localeIndex = 0;
        if (!"multi".equals(s)) {
            for (int i = 0; i < Sprite.k_localeNames.length; ++i) {
                if (Sprite.k_localeNames[i].equals(s)) {
                    Sprite.k_localeIndex = i;
                    break;
                }
            }
        }
        else {
            Sprite.k_localeIndex = -1;
        }
        // Cached strings may come from the old locale's group, so the whole cache is dropped.
        Sprite.k_resourceCache.clear();
    }
    
    /**
     * Returns a resource's bytes, or null when it is missing. A cached byte array is returned
     * directly; otherwise openResource either already holds the bytes (packed groups) or knows the
     * length (cache hits), and anything else is copied in 128-byte chunks. The result is cached
     * unless k_noCache is set.
     */
    public static byte[] loadRawBytes(int n) {
        if ((n & 0x1F000000) == 0x6000000) {
            n = k_resourceIndex[n & 0x7FFF];
        }
        byte[] array = null;
        final Integer value = new Integer(n);
        final Object cached = Sprite.k_resourceCache.get(value);
        // A cached String is not bytes, so the resource is read again and its bytes replace the
        // String in the cache.
        if (cached instanceof byte[]) {
            array = (byte[])cached;
        }
        DataInputStream dataInputStream;
        if (array == null && (dataInputStream = openResource(n)) != null) {
            try {
                // openResource sets these two values on every call; they tell how to read the
                // stream it just returned.
                if (Sprite.k_lastResourceBytes != null) {
                    array = Sprite.k_lastResourceBytes;
                    dataInputStream.close();
                }
                else if (Sprite.k_lastResourceLength >= 0) {
                    array = readBytes(dataInputStream, Sprite.k_lastResourceLength);
                }
                else {
                    final ByteArrayOutputStream os = new ByteArrayOutputStream();
                    int i;
                    while ((i = dataInputStream.read(Sprite.k_copyBuf)) != -1) {
                        os.write(Sprite.k_copyBuf, 0, i);
                    }
                    array = os.toByteArray();
                    os.close();
                    dataInputStream.close();
                }
                if (array != null) {
                    Sprite.k_resourceCache.put(value, array);
                }
            }
            catch (IOException ex) {}
        }
        // With caching off, nothing read here stays in the cache.
        if (k_noCache) {
            Sprite.k_resourceCache.remove(value);
        }
        return array;
    }
    
    // Resource ids carry their kind in bits 24-28; bit 29 marks an entry inside a packed group file.
    public static DataInputStream openResource(int n) {
        // Indexed ids are first swapped for their real id.
        if ((n & 0x1F000000) == 0x6000000) {
            n = k_resourceIndex[n & 0x7FFF];
        }
        // Reset before any return, so loadRawBytes never sees values left from an earlier call.
        Sprite.k_lastResourceLength = -1;
        Sprite.k_lastResourceBytes = null;
        try {
            final Integer value = new Integer(n);
            byte[] cached = null;
            // Kind 1 ids skip the cache lookup.
            if ((n & 0x1F000000) != 0x1000000) {
                cached = (byte[])Sprite.k_resourceCache.get(value);
            }
            // With caching off, the entry is dropped even though this read still uses it.
            if (k_noCache) {
                Sprite.k_resourceCache.remove(value);
            }
            if (cached != null) {
                Sprite.k_lastResourceLength = cached.length;
                return new DataInputStream(new ByteArrayInputStream(cached));
            }
            // Bits 16-23 name the group file, and 255 means the current locale's group from
            // k_localeFlags. Entries are read forward from one open stream: an entry behind the
            // position reopens the group, a later one skips ahead. Example: position 100 and an
            // entry at 160 of size 40 skip 60 and leave the position at 200.
            if ((n & 0x20000000) != 0x0) {
                int n3 = n >>> 16 & 0xFF;
                final int n4 = n & 0x7FFF;
                if (n3 == 255) {
                    n3 = (Sprite.k_localeFlags[Sprite.k_localeIndex] & 0x7FFF);
                }
                if (n3 != Sprite.k_resourceGroup) {
                    loadResourceGroup(n3);
                }
                int n5;
                for (n5 = 0; n5 < Sprite.k_resourceIds.length && (Sprite.k_resourceIds[n5] & 0x7FFF) != n4; ++n5) {}
                final int n6 = Sprite.k_resourceOffsets[n5];
                final int n7 = Sprite.k_resourceOffsets[n5 + 1] - n6;
                if (n6 < Sprite.k_resourceOffset) {
                    loadResourceGroup(n3);
                }
                final int skip;
                if ((skip = n6 - Sprite.k_resourceOffset) > 0) {
                    Sprite.k_resourceStream.skipBytes(skip);
                }
                // A zero-length entry gives a one-byte zero array, which getString reads as the
                // empty string.
                if (n7 == 0) {
                    Sprite.k_lastResourceBytes = new byte[1];
                }
                else {
                    Sprite.k_lastResourceBytes = readBytes(Sprite.k_resourceStream, n7);
                }
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(Sprite.k_lastResourceBytes));
                Sprite.k_resourceOffset += skip + n7;
                return dataInputStream;
            }
            // Plain files are named by the id's low 15 bits in lower-case hex at the root of the
            // application's resources; for example 0x1A1 opens /1a1.
            final String string = new StringBuffer().append("/").append(Integer.toHexString(n & 0x7FFF)).toString();
            final InputStream resourceAsStream = string.getClass().getResourceAsStream(string);
            if (resourceAsStream == null) {
                return null;
            }
            return new DataInputStream(resourceAsStream);
        }
        catch (IOException ex) {
            return null;
        }
    }
    
    /**
     * Opens group file i and reads its table: a header short whose top bit means ids are
     * consecutive from a stored start and whose next bit means 4-byte offsets, an entry count,
     * then per entry an id unless consecutive and an offset, and a final 4-byte end offset.
     * Offsets count from the start of the file.
     */
    private static void loadResourceGroup(final int i) {
        try {
            if (Sprite.k_resourceStream != null) {
                Sprite.k_resourceStream.close();
            }
            final int header = (Sprite.k_resourceStream = openResource(Sprite.k_resourceGroup = i & 0x7FFF)).readUnsignedShort();
            final boolean sequentialIds = (header & 0x8000) != 0x0;
            final boolean wideOffsets = (header & 0x4000) != 0x0;
            final int count;
            Sprite.k_resourceIds = new int[count = Sprite.k_resourceStream.readUnsignedShort()];
            Sprite.k_resourceOffsets = new int[count + 1];
            // The read position after the table: 2 header, 2 count, 2 per short offset, 4 end.
            // Example: 3 entries with explicit ids and short offsets give 4 + 6 + 4 + 6 = 20.
            Sprite.k_resourceOffset = 4 + (count << 1) + 4;
            if (wideOffsets) {
                Sprite.k_resourceOffset += (count << 1);
            }
            int n3 = 0;
            if (sequentialIds) {
                n3 = Sprite.k_resourceStream.readUnsignedShort();
                Sprite.k_resourceOffset += 2;
            }
            for (int j = 0; j < count; ++j) {
                if (sequentialIds) {
                    Sprite.k_resourceIds[j] = n3 + j;
                }
                else {
                    Sprite.k_resourceIds[j] = Sprite.k_resourceStream.readUnsignedShort();
                    Sprite.k_resourceOffset += 2;
                }
                // Each id gets the group in bits 16-23 and bit 29, matching the packed id form
                // openResource searches for.
                Sprite.k_resourceIds[j] |= (Sprite.k_resourceGroup << 16 | 0x20000000);
                Sprite.k_resourceOffsets[j] = wideOffsets ? Sprite.k_resourceStream.readInt() : Sprite.k_resourceStream.readUnsignedShort();
            }
            Sprite.k_resourceOffsets[count] = Sprite.k_resourceStream.readInt();
        }
        catch (IOException ex) {}
    }
    
    /**
     * Ids 0 and 32767 give null. A cached String is returned directly; bytes are decoded as UTF-8
     * and the String replaces them in the cache unless caching is off. A missing resource ends in
     * the catch and gives null.
     */
    public static String getString(final int n) {
        // With the test-localisation property on, strings from the locale group (bit 29 set, group
        // 255) come back as their numeric id.
        if (k_testLocalisation && (n & 0x20000000) != 0x0 && (n >> 16 & 0xFF) == 0xFF) {
            return String.valueOf(n);
        }
        if (n != 0 && n != 32767) {
            try {
                final Integer value = new Integer(n);
                final Object o = Sprite.k_resourceCache.get(value);
                if (o instanceof String) {
                    return (String)o;
                }
                byte[] bytes;
                if ((bytes = (byte[])o) == null) {
                    bytes = loadRawBytes(n);
                }
                String s;
                if (bytes.length == 1 && bytes[0] == 0) {
                    s = "";
                }
                else {
                    s = new String(bytes, "UTF-8");
                }
                if (k_noCache) {
                    Sprite.k_resourceCache.remove(value);
                }
                else {
                    Sprite.k_resourceCache.put(value, s);
                }
                return s;
            }
            catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
    
    /**
     * Kind 5 ids hold a short count and that many ints; kind 8 ids load a group and return its id
     * list, in packed form with bit 29. Any other id, or a failed kind 5 read, returns the id
     * itself in a one-element array.
     */
    public static int[] getIntArray(final int n) {
        if ((n & 0x1F000000) == 0x5000000) {
            try {
                final DataInputStream openResource = openResource(n);
                final short count;
                final int[] array = new int[count = openResource.readShort()];
                for (int i = 0; i < count; ++i) {
                    array[i] = openResource.readInt();
                }
                openResource.close();
                return array;
            }
            catch (Exception ex) {}
        }
        if ((n & 0x1F000000) == 0x8000000) {
            loadResourceGroup(n);
            return Sprite.k_resourceIds;
        }
        return new int[] { n };
    }
    
    /**
     * Position in the array loadTileBytes is working on; screen 12 reads it for its progress.
     */
    private static int preloadPos;
    private static int k_loadedCount;
    /**
     * Item count the loader expects; screen 12 divides by it plus 1.
     */
    private static int k_totalCount;
    /**
     * While true, loadTileBytes waits between items.
     */
    private static boolean k_loadingPaused;
    /**
     * While true, resources read are not kept in the cache.
     */
    private static boolean k_noCache;
    private static boolean k_testLocalisation;
    /**
     * Group file currently open in k_resourceStream.
     */
    private static int k_resourceGroup;
    /**
     * Read position in that stream, counted from the start of the file.
     */
    private static int k_resourceOffset;
    /**
     * Length of the cached bytes behind the last stream, or -1 when unknown.
     */
    private static int k_lastResourceLength;
    private static DataInputStream k_resourceStream;
    private static int[] k_resourceIds;
    private static int[] k_resourceOffsets;
    private static byte[] k_lastResourceBytes;
    /**
     * Shared copy buffer, so loadRawBytes must not run on two threads at once.
     */
    private static byte[] k_copyBuf;
    /**
     * k_bitMasks[i] is 1 << i for all 32 bits.
     */
    private static int[] k_bitMasks;
    private static int[] k_menuExtraSlots;
    
    /**
     * Loads each id through loadRawBytes in order, which also fills the cache. It waits while
     * loading is paused and yields every fifth item so other threads get time. preloadPos is
     * shared, so only one call should run at a time.
     */
    private static byte[][] loadTileBytes(final int[] array) {
        final byte[][] array2 = new byte[array.length][];
        preloadPos = 0;
        while (preloadPos < array.length) {
            while (Sprite.k_loadingPaused) {
                try {
                    Thread.sleep(100L);
                }
                catch (InterruptedException ex) {}
            }
            array2[preloadPos] = loadRawBytes(array[preloadPos]);
            if (preloadPos % 5 == 0) {
                Thread.yield();
            }
            ++preloadPos;
        }
        return array2;
    }
    
    /**
     * Keys are boxed Integers, matching how the cache is filled.
     */
    private static void removeCached(final int n) {
        Sprite.k_resourceCache.remove(new Integer(n));
    }
    
    /**
     * Sprite counts per block of tile keys, 20 blocks; toTileKey walks them.
     */
    private static short[] tileGroupCounts;
    /**
     * 349 shared sprites; several tiles can map to one through tileSpriteIndex.
     */
    private static Sprite[] tileSprites;
    /**
     * Per tile: the flag number its image holds, where bit 2 also makes getTileSize swap width and
     * height.
     */
    private static byte[] tileFlags;
    private static byte[] tileTypes;
    private static short[] tileSpriteIndex;
    /**
     * 48 objects numbered after the 713 tiles.
     */
    static int[] k_objectKeys;
    private static short[] objectWidths;
    private static short[] objectHeights;
    private static byte[] objectTypes;
    private static short[] animCounts;
    static short[][] animFrameA;
    static short[][] animFrameB;
    static short[][] animFrameC;
    static short[][] animFrameD;
    /**
     * Per group of 29: whether its data file has been parsed; the arrays below are filled by
     * loadTileGroup and released by unloadTileGroup.
     */
    private static boolean[] groupLoaded;
    private static short[] groupSubCount;
    static byte[][] groupTypeA;
    static short[][][] groupIndexA;
    static int[][][] groupValueA;
    private static short[] groupCountB;
    static byte[][] groupTypeB;
    static short[][][] groupIndexB;
    static int[][][] groupValueB;
    private static short[] groupCountC;
    private static short[][] groupIndexC;
    static short[][][] groupCoordC;
    static int[][][] groupValueC;
    private static byte[] groupFrameCount;
    /**
     * Per group and frame: whether that frame's tile images are loaded.
     */
    private static boolean[][] groupTileLoaded;
    /**
     * Per group and frame: a bit mask of the tiles in that frame.
     */
    private static byte[][][] groupFrameMasks;
    static byte[][] groupFrameFlags;
    
    /**
     * Reads the tile table resource once; groupLoaded is assigned last, so a later call returns
     * early only after a full read, and a failed read is retried next time.
     */
    public static void loadTileTables() {
        // The stream must match these counts exactly: 20 block counts, 713 tile records of a short
        // and two bytes, 48 object records, and one animation table.
        if (Sprite.groupLoaded != null) {
            return;
        }
        try {
            final DataInputStream openResource = openResource(50332065);
            removeCached(50332065);
            // The table is read once, so its bytes are dropped from the cache right away.
            Sprite.tileGroupCounts = new short[20];
            for (int i = 0; i < 20; ++i) {
                Sprite.tileGroupCounts[i] = openResource.readShort();
            }
            Sprite.tileSprites = new Sprite[349];
            Sprite.tileSpriteIndex = new short[713];
            Sprite.tileFlags = new byte[713];
            Sprite.tileTypes = new byte[713];
            for (int j = 0; j < 713; ++j) {
                Sprite.tileSpriteIndex[j] = openResource.readShort();
                Sprite.tileFlags[j] = openResource.readByte();
                Sprite.tileTypes[j] = openResource.readByte();
            }
            Sprite.k_objectKeys = new int[48];
            Sprite.objectWidths = new short[48];
            Sprite.objectHeights = new short[48];
            Sprite.objectTypes = new byte[48];
            for (int k = 0; k < 48; ++k) {
                Sprite.k_objectKeys[k] = openResource.readInt();
                Sprite.objectWidths[k] = openResource.readShort();
                Sprite.objectHeights[k] = openResource.readShort();
                Sprite.objectTypes[k] = openResource.readByte();
            }
            Sprite.animCounts = new short[1];
            Sprite.animFrameA = new short[1][];
            Sprite.animFrameB = new short[1][];
            Sprite.animFrameC = new short[1][];
            Sprite.animFrameD = new short[1][];
            for (short l = 0; l < 1; ++l) {
                final short short1 = openResource.readShort();
                Sprite.animCounts[l] = short1;
                Sprite.animFrameA[l] = new short[short1];
                Sprite.animFrameB[l] = new short[short1];
                Sprite.animFrameC[l] = new short[short1];
                Sprite.animFrameD[l] = new short[short1];
                for (int n2 = 0; n2 < short1; ++n2) {
                    Sprite.animFrameA[l][n2] = openResource.readShort();
                    Sprite.animFrameB[l][n2] = openResource.readShort();
                    Sprite.animFrameC[l][n2] = openResource.readShort();
                    Sprite.animFrameD[l][n2] = openResource.readShort();
                }
            }
            // The group arrays start empty; each group is parsed on its first loadTileGroup call.
            Sprite.groupLoaded = new boolean[29];
            groupSubCount = new short[29];
            groupTypeA = new byte[29][];
            groupIndexA = new short[29][][];
            groupValueA = new int[29][][];
            groupCountB = new short[29];
            groupTypeB = new byte[29][];
            groupIndexB = new short[29][][];
            groupValueB = new int[29][][];
            groupCountC = new short[29];
            groupIndexC = new short[29][];
            groupCoordC = new short[29][][];
            groupValueC = new int[29][][];
            groupFrameCount = new byte[29];
            groupTileLoaded = new boolean[29][];
            groupFrameMasks = new byte[29][][];
            groupFrameFlags = new byte[29][];
            openResource.close();
        }
        catch (Exception ex) {}
    }
    
    /**
     * The first call for a group parses its data file into three record lists, a frame count and
     * per-frame tile masks. Then, unless frame 0's tiles are marked loaded, each tile set in frame
     * 0's mask gets its image holding that tile's flag: pass 0 marks sprites without an image in a
     * needed mask and flags those that have one, the needed bytes are preloaded in one batch, and
     * pass 1 decodes them.
     */
    public static void loadTileGroup(final int group, final int frame) {
        try {
            if (!groupLoaded[group]) {
                groupLoaded[group] = true;
                final DataInputStream stream = openResource(group + 50332066);
                removeCached(group + 50332066);
                final short countA = stream.readShort();
                groupSubCount[group] = countA;
                groupTypeA[group] = new byte[countA];
                groupIndexA[group] = new short[countA][];
                groupValueA[group] = new int[countA][];
                for (int i = 0; i < countA; ++i) {
                    final byte size = stream.readByte();
                    groupTypeA[group][i] = size;
                    groupIndexA[group][i] = new short[size];
                    groupValueA[group][i] = new int[size];
                    for (int j = 0; j < size; ++j) {
                        groupIndexA[group][i][j] = stream.readShort();
                        // Two shorts join into one int, high then low; 1 and -1 give 0x0001FFFF.
                        groupValueA[group][i][j] = stream.readShort() << 16 | 0xFFFF & stream.readShort();
                    }
                }
                final short countB = stream.readShort();
                groupCountB[group] = countB;
                groupTypeB[group] = new byte[countB];
                groupIndexB[group] = new short[countB][];
                groupValueB[group] = new int[countB][];
                for (int i = 0; i < countB; ++i) {
                    final byte size = stream.readByte();
                    groupTypeB[group][i] = size;
                    groupIndexB[group][i] = new short[size];
                    groupValueB[group][i] = new int[size];
                    for (int j = 0; j < size; ++j) {
                        groupIndexB[group][i][j] = stream.readShort();
                        groupValueB[group][i][j] = stream.readShort() << 16 | 0xFFFF & stream.readShort();
                    }
                }
                final short countC = stream.readShort();
                groupCountC[group] = countC;
                groupIndexC[group] = new short[countC];
                groupCoordC[group] = new short[countC][];
                groupValueC[group] = new int[countC][];
                for (int i = 0; i < countC; ++i) {
                    final byte size = stream.readByte();
                    groupIndexC[group][i] = (short)size;
                    groupCoordC[group][i] = new short[size];
                    groupValueC[group][i] = new int[size];
                    for (int j = 0; j < size; ++j) {
                        groupCoordC[group][i][j] = stream.readShort();
                        // Values are stored times 10.
                        groupValueC[group][i][j] = 10 * stream.readShort();
                    }
                }
                final byte frames = stream.readByte();
                groupFrameCount[group] = frames;
                groupTileLoaded[group] = new boolean[frames];
                groupFrameMasks[group] = new byte[frames][];
                groupFrameFlags[group] = new byte[frames];
                for (int i = 0; i < frames; ++i) {
                    // Each mask holds a bit count followed by one bit per tile.
                    final int bits = stream.readUnsignedShort();
                    // Example: 713 bits read 2 + 90 bytes from offset 2 into a 717-byte array.
                    final byte[] mask = new byte[bits + 4];
                    writeShort(mask, 0, (short)bits);
                    stream.readFully(mask, 2, 2 + (bits + 7) / 8);
                    groupFrameMasks[group][i] = mask;
                    groupFrameFlags[group][i] = stream.readByte();
                }
                stream.close();
            }
        }
        catch (Exception ex) {}
        // Tile images of a group are loaded once, until unloadTileGroup clears this mark.
        if (!groupTileLoaded[group][0]) {
            groupTileLoaded[group][0] = true;
            final byte[] needed = new byte[48];
            // Same layout as the frame masks: 349 in bytes 0-1, the set count in bytes 2-3, and 44
            // bytes of bits, enough for 352 sprite indices.
            writeShort(needed, 0, (short)349);
            int[] keys = null;
            for (int pass = 0; pass < 2; ++pass) {
                for (int t = 0; t < 713; ++t) {
                    if (isBitSet(groupFrameMasks[group][0], t)) {
                        final short spriteIndex = tileSpriteIndex[t];
                        final Sprite tile = getTile(t, true);
                        final byte flag = tileFlags[t];
                        // A tile whose sprite already holds this tile's flag is skipped in both
                        // passes.
                        if ((tile.m_packedSize & 1 << flag + 24) == 0) {
                            if (pass == 0) {
                                if (tile.image == null) {
                                    int added = 0;
                                    final int byteIndex = 4 + spriteIndex / 8;
                                    final byte old = needed[byteIndex];
                                    if (!isBitSet(needed, spriteIndex)) {
                                        needed[byteIndex] = (byte)(old | 1 << spriteIndex % 8);
                                        added = 1;
                                    }
                                    // The count grows only when a new bit is set, so a sprite
                                    // shared by several tiles is loaded once.
                                    writeShort(needed, 2, (short)(getBitCount(needed) + added));
                                }
                                else {
                                    tile.loadImage(null, flag);
                                }
                            }
                            else {
                                // Reads the bytes loadTileBytes has just placed in the cache.
                                tile.loadImage(loadRawBytes(toTileKey(spriteIndex)), flag);
                            }
                        }
                    }
                }
                if (pass == 0) {
                    // Builds one key per needed sprite, in sprite order, so the loads run as one
                    // batch.
                    keys = new int[getBitCount(needed)];
                    int k = 0;
                    for (int s = 0; s < 349; ++s) {
                        if (isBitSet(needed, s)) {
                            keys[k++] = toTileKey(s);
                        }
                    }
                    loadTileBytes(keys);
                }
                else {
                    for (int k = 0; k < keys.length; ++k) {
                        // Keys with bit 30 set keep their bytes in the cache.
                        if ((keys[k] & 0x40000000) == 0) {
                            removeCached(keys[k]);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Releases one frame of a group. A tile contained in no loaded frame of any loaded group loses
     * its flag; once no flag remains, its image and its sprite slot are dropped. If no frame of
     * the group stays loaded, its parsed data is freed and the next loadTileGroup parses it again.
     */
    public static void unloadTileGroup(final int group, final int frame) {
        if (groupLoaded[group]) {
            boolean released;
            if (groupTileLoaded[group][frame]) {
                groupTileLoaded[group][frame] = false;
                for (int t = 0; t < 713; ++t) {
                    final Sprite tile;
                    if ((tile = getTile(t, false)) != null) {
                        boolean inUse = false;
                        // Checks every loaded frame of every loaded group, this group included,
                        // before giving a tile up.
                        for (int other = 0; other < 29 && !inUse; ++other) {
                            if (groupLoaded[other]) {
                                for (int f = 0; f < groupFrameCount[other]; ++f) {
                                    if (groupTileLoaded[other][f] && isBitSet(groupFrameMasks[other][f], t)) {
                                        inUse = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!inUse) {
                            final byte flag = tileFlags[t];
                            // Only this tile's flag is cleared; other tiles sharing the sprite
                            // keep theirs.
                            tile.m_packedSize &= ~(1 << flag + 24);
                            if (!tile.hasHighFlags()) {
                                tile.image = null;
                            }
                            if (!tile.hasHighFlags()) {
                                setTileSprite(t, null);
                            }
                        }
                    }
                }
                released = true;
            }
            else {
                released = false;
            }
            if (released) {
                // The group's data is freed only after its last loaded frame is released.
                boolean anyLoaded = false;
                for (int f = 0; f < groupFrameCount[group]; ++f) {
                    if (groupTileLoaded[group][f]) {
                        anyLoaded = true;
                        break;
                    }
                }
                if (!anyLoaded && groupLoaded[group]) {
                    groupLoaded[group] = false;
                    groupTypeA[group] = null;
                    groupIndexA[group] = null;
                    groupValueA[group] = null;
                    groupTypeB[group] = null;
                    groupIndexB[group] = null;
                    groupValueB[group] = null;
                    groupIndexC[group] = null;
                    groupCoordC[group] = null;
                    groupValueC[group] = null;
                    groupTileLoaded[group] = null;
                    groupFrameMasks[group] = null;
                    groupFrameFlags[group] = null;
                }
            }
        }
    }
    
    /**
     * Ids below 713 are tiles; ids from 713 on index the 48 object records.
     */
    public static int getTileType(final int n) {
        if (isFirstTileGroup(n)) {
            return Sprite.tileTypes[n];
        }
        return Sprite.objectTypes[n - 713];
    }
    
    /**
     * Tiles with flag bit 2 report width and height swapped; the tile's sprite must exist.
     */
    static int getTileSize(final int n) {
        int width2;
        int height2;
        if (isFirstTileGroup(n)) {
            final Sprite tile = getTile(n, false);
            if ((Sprite.tileFlags[n] & 0x4) == 0x0) {
                width2 = tile.getWidth();
                height2 = tile.getHeight();
            }
            else {
                width2 = tile.getHeight();
                height2 = tile.getWidth();
            }
        }
        else {
            final int n2 = n - 713;
            width2 = Sprite.objectWidths[n2];
            height2 = Sprite.objectHeights[n2];
        }
        // Packed as width << 16 | height: 16 by 24 gives 1048600.
        return (width2 << 16) | height2;
    }
    
    static boolean isFirstTileGroup(final int n) {
        return n < 713;
    }
    
    /**
     * Writes the shared slot, so every tile mapped to that sprite is affected.
     */
    private static void setTileSprite(final int n, final Sprite sprite) {
        Sprite.tileSprites[Sprite.tileSpriteIndex[n]] = sprite;
    }
    
    /**
     * With b true, an empty placeholder is created and stored in the shared slot.
     */
    static Sprite getTile(final int n, final boolean b) {
        Sprite sprite = Sprite.tileSprites[Sprite.tileSpriteIndex[n]];
        if (b && sprite == null) {
            sprite = new Sprite();
            setTileSprite(n, sprite);
        }
        return sprite;
    }
    
    static byte getTileByte(final int n) {
        return Sprite.tileFlags[n];
    }
    
    /**
     * Finds the block holding sprite n by subtracting block sizes, then adds block << 16 and n to
     * a base key. Example: with blocks of 100 and 120, n = 150 lies in block 1 and gives the base
     * + 65536 + 150.
     */
    private static int toTileKey(final int n) {
        int n2 = 0;
        int n3 = n;
        while (n3 >= Sprite.tileGroupCounts[n2]) {
            n3 -= Sprite.tileGroupCounts[n2];
            ++n2;
        }
        return 570950079 + (n2 << 16) + n;
    }
    
    private static String k_midletVersion;
    
    /**
     * A leading int 0, then five name and score pairs; names must be non-null for writeUTF.
     */
    private static void writeHighScores(final DataOutputStream dataOutputStream) throws IOException {
        dataOutputStream.writeInt(0);
        for (int i = 0; i < 5; ++i) {
            dataOutputStream.writeUTF(Sprite.k_highScoreNames[i]);
            dataOutputStream.writeInt(Sprite.k_highScores[i]);
        }
    }
    
    private static int[] k_highScores;
    private static String[] k_highScoreNames;
    
    /**
     * True while the last slot still holds its initial -1.
     */
    public static boolean lastScoreEmpty() {
        return 0 > Sprite.k_highScores[4];
    }
    
    /**
     * Inserts at the first empty slot after a filled one, shifting later entries down; with no
     * such boundary the entry goes to slot 0 and the last entry falls off. Example: two filled
     * entries put the new one in slot 2.
     */
    public static void addHighScore(final int n, final String s) {
        int index = 0;
        for (int i = 4; i > 0; --i) {
            if (0 > Sprite.k_highScores[i] && 0 <= Sprite.k_highScores[i - 1]) {
                index = i;
                break;
            }
        }
        for (int j = 4; j > index; --j) {
            Sprite.k_highScores[j] = Sprite.k_highScores[j - 1];
            Sprite.k_highScoreNames[j] = Sprite.k_highScoreNames[j - 1];
        }
        Sprite.k_highScores[index] = 0;
        Sprite.k_highScoreNames[index] = s;
    }
    
    /**
     * Link opened from the demo screens; required for demo mode.
     */
    private static String k_demoUrl;
    private static String k_upgradePrompt;
    private static String k_demoInfo;
    public static String k_playExpText;
    public static String k_timeExpText;
    /**
     * 0 means no play limit.
     */
    private static int k_demoPlayLimit;
    /**
     * Written to store 2 as one signed byte.
     */
    private static int k_playsLeft;
    /**
     * Set once a play is spent in this run; keeps the play-limit check from blocking.
     */
    private static boolean k_playsUsed = false;
    /**
     * Milliseconds; 0 means no time limit.
     */
    public static int k_demoTimeLimit;
    /**
     * Reset when entering screen 18 and compared with the time limit in changeState 27.
     */
    public static int k_demoTimeElapsed;
    /**
     * Highest count of levels allowed in demo mode; 0 means no game limit.
     */
    public static int k_demoGameLimit;
    public static boolean k_cheatsEnabled;
    public static int cheatMode;
    public static boolean lastLevel;
    public static boolean k_ignoreNotify = true;
    public static boolean showTiles = true;
    public static boolean unlimitedAmmo = true;
    public static int cheatIndexD = 0;
    public static int cheatIndexE = 0;
    public static final int[] cheatKeysD = { 2048, 2048, 2048 };
    public static final int[] cheatKeysE = { 8192, 8192, 8192 };
    private static Sprite k_logo;
    private static Sprite k_currentSprite;
    private static Sprite[] k_frameSprites;
    /**
     * Next intro frame changeState 14 will show.
     */
    public static int k_introFrame;
    private static Sprite k_titleButtons;
    private static Sprite k_titleBanner;
    public static Sprite k_titleCharacter;
    /**
     * Set when the intro starts the looping music, so screen 18 does not restart it.
     */
    private static boolean introPlayed;
    /**
     * Lets changeState 27 skip the demo-limit check once.
     */
    private static boolean k_demoStartPending;
    /**
     * Makes dialog 30 draw on a black fill and change its layout.
     */
    private static boolean k_dimBackground;
    /**
     * Set while a restart confirmation is open; dialog 30 clears it.
     */
    private static boolean k_awaitingDemo;
    /**
     * Position of the locale among the six language codes; picks the title offsets.
     */
    public static int k_localeSlot;
    
    static {
        // Static setup: sound and vibration on, timers and tables allocated, empty high-score
        // slots, and screen 2 as the starting state.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        new StringBuffer();
        new Hashtable();
        System.currentTimeMillis();
        k_musicOn = true;
        k_vibrateOn = true;
        k_currentPlayer = null;
        k_random = new Random(System.currentTimeMillis());
        k_timerOn = new boolean[5];
        k_timerCountdown = new int[5];
        k_timerInitial = new int[5];
        k_clipStack = new Stack();
        emptyChars = new char[0];
        k_softkeyHeight = 0;
        // Bit i of k_bitMasks[i] only, for i from 0 to 31.
        k_bitMasks = new int[] { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072,
                262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432, 67108864, 134217728, 268435456,
                536870912, 1073741824, Integer.MIN_VALUE };
        // Entry 0 gives each menu four slots after its ids and state.
        k_menuExtraSlots = new int[] { 4, 0 };
        k_copyBuf = new byte[128];
        k_resourceCache = new Hashtable();
        // Scores of -1 with "-" names mark empty slots; lastScoreEmpty and addHighScore test for
        // them.
        k_highScores = new int[5];
        k_highScoreNames = new String[5];
        // Until a game ends, the table holds empty slots, which saveSettings can write.
        for (int i = 0; i < 5; ++i) {
            k_highScores[i] = -1;
            k_highScoreNames[i] = "-";
        }
        k_menuStrings = new String[4];
        // The loop's first frame starts at screen 2.
        k_screenId = 2;
        k_fallbackScreen = 1;
        k_screenStack = new int[10];
        k_stackDepth = 0;
        introPlayed = false;
        k_dimBackground = false;
        k_awaitingDemo = false;
        new Hashtable();
        new Vector(0, 1);
    }
}
