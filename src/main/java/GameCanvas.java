import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    // ===== static state =====

    public static char[] charTableA; // 元素槽数据
    public static char[] charTableB; // 各页在 charTableA 中的偏移
    public static char[] charsC; // 栈
    public static int activeKey; // 页栈顶, 0xFFFF 表示空
    public static char[] elementTypes; // 元素定义
    public static char[] charTableE; // 元素定义在 elementTypes 中的偏移
    public static char[] charTableF;
    public static char[] charTableG; // 事件队列
    public static int queueHead;
    public static int pendingTasks;
    public static int boardX2;
    public static int boardY;
    public static char[] charTableH; // 动画条目, 每页 4 个, 每个 10 个字符
    public static Image[] images;

    public static Sprite clampPlayerX;
    public static Sprite clampEnemyY;
    public static short[] keyCodes = {8473, 8452, 8466, 8451};

    public static int deviceModel = -1;
    public static boolean[] unlocked;
    public static byte slotCount = 5;
    public static boolean[] collisionFlags;
    public static byte menuSize = 0;
    public static int frameDelay = 8;
    public static int frameCount2 = 0;
    public static int frameCounter;
    public static int cursorY3;
    public static Sprite[] hudSprites = new Sprite[3];
    public static byte[] buffer;
    public static byte[][][] tileMaps;
    public static byte[][] cellGrid;

    // ===== 页管理 =====

    public static void pushPage(int value) {
        int slot = value & 0xFFFF;

        // A new page's slots start right after the current top page's: its header is 2 chars plus
        // 15 chars per element. An empty stack starts at 0.
        int savedOffset = (activeKey == 0xFFFF) ? 0
                : 2 + charTableB[activeKey - 0] + charTableA[1 + charTableB[activeKey - 0]] * 15;

        if (activeKey == 0xFFFF) {
            activeKey = 0;
        } else {
            activeKey++;
        }

        charTableB[activeKey] = (char) savedOffset;
        // Header layout: [0] focused slot (65535 = none), [1] element count, [2] first element
        // index.
        charTableA[0 + charTableB[activeKey - 0]] = (char) 65535;
        charTableA[2 + charTableB[activeKey - 0]] = (char) slot;

        int node = charTableE[slot];
        int current = slot;
        int depth = 0;
        int stackTop = 0;

        // charsC holds (parent, remaining children) pairs; the sentinel pair (65535, 1) makes the
        // root's parent 65535 and lets exactly one root be read.
        charsC[stackTop++] = (char) 65535;
        charsC[stackTop++] = (char) 1;

        while (stackTop > 0) {
            charTableA[0 + slotIndexOf(0, current)] = (char) current;
            charTableA[1 + slotIndexOf(0, current)] = charsC[stackTop - 2];
            char childType = elementTypes[1 + node];
            charTableA[2 + slotIndexOf(0, current)] = (char) childType;
            charsC[stackTop++] = (char) current;
            charsC[stackTop++] = (char) childType;
            // Skips the element definition record to the next one: fixed header plus a
            // level-dependent cost, then three bit-counted variable blocks.
            int next = node + (3 + costForLevel(elementTypes[node + 0]));
            int bits = countBits(elementTypes[next++]);
            node = next + bits;
            for (int k = 0; k < 2; k++) {
                node = node + countBits(elementTypes[node]) + 1;
            }
            applyState(0, current, -1);
            current++;
            depth++;
            // Pops every parent whose children are all placed and decrements the next one up; when
            // the stack empties the tree is complete.
            while (charsC[stackTop - 1] == 0) {
                stackTop -= 2;
                if (stackTop <= 0) break;
                charsC[stackTop - 1]--;
            }
        }

        // The element count is written only after the walk, because slotIndexOf during the walk
        // must not depend on it.
        charTableA[1 + charTableB[activeKey - 0]] = (char) depth;

        int end = charTableA[2 + charTableB[activeKey - 0]] + charTableA[1 + charTableB[activeKey - 0]];
        for (int k = charTableA[2 + charTableB[activeKey - 0]]; k < end; k++) {
            executeOpcodes(8, 0, k, 0, 0);
        }
        propagateBounds();
        executeOpcodes(7, 0, charTableA[2 + charTableB[activeKey - 0]], 0, 0);

        // On device model 321, page 20 also opens the menu chain starting at target 21.
        if (value == 20 && deviceModel == 321) {
            System.out.println("Goes in Orla");
            navigate(3, 21);
        }
    }


    /**
     * Mode 3 walks the locked-item ring forward 21 -> 29 -> 37 -> 45 -> 21 and mode 2 walks it
     * backward, skipping entries whose unlocked flag is false. If all four are locked the
     * recursion never ends and the resulting error is swallowed.
     */
    private static void navigate(int mode, int target) {
        System.out.println("OrlaPushMenuIGP = " + target);
        try {
            switch (target) {
                case 21:
                    System.out.println("Orla 1");
                    if (mode == 3 && !unlocked[0]) { navigate(mode, 29); return; }
                    if (mode == 2 && !unlocked[0]) { navigate(mode, 45); return; }
                    break;
                case 29:
                    if (mode == 3 && !unlocked[1]) { navigate(mode, 37); return; }
                    if (mode == 2 && !unlocked[1]) { navigate(mode, 21); return; }
                    break;
                case 37:
                    if (mode == 3 && !unlocked[2]) { try { navigate(mode, 45); } catch (Exception ignore) { } return; }
                    if (mode == 2 && !unlocked[2]) { navigate(mode, 29); return; }
                    break;
                case 45:
                    if (mode == 3 && !unlocked[3]) { navigate(mode, 21); return; }
                    if (mode == 2 && !unlocked[3]) { navigate(mode, 37); return; }
                    break;
            }
            pushPage(target);
        } catch (Exception ignore) { /* swallow */ }
    }


    /**
     * Pops the top page: every element gets opcode 9 first, and counts held by type-2 elements are
     * released, before the stack shrinks.
     */
    public static void processPending(boolean immediate) {
        if (activeKey == 0xFFFF) return;

        int end = charTableA[2 + charTableB[activeKey - 0]] + charTableA[1 + charTableB[activeKey - 0]];
        for (int k = charTableA[2 + charTableB[activeKey - 0]]; k < end; k++) {
            executeOpcodes(9, 0, k, 0, 0);
        }
        for (int k = charTableA[2 + charTableB[activeKey - 0]]; k < end; k++) {
            if (elementTypes[0 + charTableE[charTableA[0 + slotIndexOf(0, k)]]] == 2) {
                adjustCount(1, charTableA[12 + slotIndexOf(0, k)]);
            }
        }
        if (activeKey == 0) {
            activeKey = 0xFFFF;
        } else {
            activeKey--;
            // Every remaining page is refreshed from its root, since the popped page may have
            // covered them.
            for (int k = 0; k <= activeKey; k++) {
                refreshElement(k, charTableA[2 + charTableB[activeKey - k]]);
            }
            if (immediate) {
                executeOpcodes(7, 0, charTableA[2 + charTableB[activeKey - 0]], 0, 0);
            }
        }
    }

    private static void drainPages() {
        while (activeKey != 0xFFFF) {
            processPending(false);
        }
    }

    // 12 位颜色 0xRGB 扩展为 24 位 0xRRGGBB
    private static int spreadNibbles(int v) {
        int t = (v & 0xFFFFFFF0) << 8;
        t = v | t;
        return (t & 0xFFFF00FF) << 4 | t & 0xFFFFF00F;
    }

    private static void paintPage(Graphics g, int ourKey) {
        if (g == null) return;

        int end = charTableA[2 + charTableB[activeKey - ourKey]] + charTableA[1 + charTableB[activeKey - ourKey]];
        paintElement(g, ourKey, charTableA[2 + charTableB[activeKey - ourKey]]);
        for (int k = charTableA[2 + charTableB[activeKey - ourKey]]; k < end; k++) {
            char flags;
            // Flag 0x0800 marks an element whose drawing changed during this paint; it is cleared
            // and refreshed so it repaints next frame, otherwise the dirty bit 0x0100 is dropped.
            if (((flags = charTableA[5 + slotIndexOf(ourKey, k)]) & 0x0800) != 0) {
                charTableA[5 + slotIndexOf(ourKey, k)] = (char) (flags & ~0x0800);
                refreshElement(ourKey, k);
            } else {
                charTableA[5 + slotIndexOf(ourKey, k)] &= ~0x0100;
            }
        }
    }

    /**
     * Returns the number of slots in the subtree rooted at localIdx, the element itself included,
     * by recursing over children laid out depth-first right after it.
     */
    private static int subtreeSize(int localComponentPtr, int localIdx) {
        char childCount = charTableA[2 + slotIndexOf(localComponentPtr, localIdx)];
        int next = localIdx + 1;
        for (int k = 0; k < childCount; k++) {
            next = next + subtreeSize(localComponentPtr, next);
        }
        return next - localIdx;
    }

    // ===== render main menu =====

    private static void paintMenu(Graphics g) {
        clampPlayerX.paintFrame(g, 0, 76, 10, 0);

        hudSprites[2].anchor = 1;
        hudSprites[2].paintFrame(g, getTile(8457), 120, 39, 1);

        int y = 45;
        hudSprites[1].anchor = 0;
        for (int i = 0; i < frameDelay; i++) {
            if (collisionFlags[i]) {
                try {
                    if (images[i] != null) {
                        g.drawImage(images[i], 30, y + 39, 0);
                    }
                    hudSprites[1].paintFrame(g, getTile(keyCodes[i]), 75, y + 39 + 15, 6);
                    y += 50;
                } catch (Exception e) {
                }
            }
        }

        // selection box, one slot every 50px
        g.setColor(0xFF0000);
        // Boxes start at y 84 and are 50px apart, matching the y += 50 step used for each drawn
        // entry.
        g.drawRect(28, 84 + 50 * frameCount2 - 2, 180, 34);

        int frameA = frameCounter % clampEnemyY.getFrameCount(0);
        clampEnemyY.paintSequence(g, 0, frameA, 4, 150, 0, 0, 0);
        int frameB = frameCounter % clampEnemyY.getFrameCount(1);
        clampEnemyY.paintSequence(g, 1, frameB, 217, 150, 0, 0, 0);
    }

    private static void moveMenuCursor() {
        if (hasInput()) {
            if (isFlagSet(4)) {
                if (--frameCount2 < 0) {
                    frameCount2 = menuSize - 1;
                }
            } else {
                if (isFlagSet(256)) {
                    // The cursor wraps at both ends over menuSize entries; with menuSize 0 it
                    // stays at -1 going up.
                    if (++frameCount2 > menuSize - 1) {
                        frameCount2 = 0;
                    }
                }
            }
        }
    }

    /**
     * Returns how many slots this subtree occupies so the caller can step to the next sibling even
     * when nothing is drawn.
     */
    private static int paintElement(Graphics g, int localComponentIndex, int idx) {
        if (idx == 45 && deviceModel == 321) {
            paintMenu(g);
            moveMenuCursor();
            return 1;
        }

        int x = charTableA[6 + slotIndexOf(localComponentIndex, idx)];
        int y = charTableA[7 + slotIndexOf(localComponentIndex, idx)];
        int clipX = x;
        int clipY = y;
        int clipRight = clipX + charTableA[8 + slotIndexOf(localComponentIndex, idx)];
        int clipBottom = clipY + charTableA[9 + slotIndexOf(localComponentIndex, idx)];

        if (elementTypes[0 + charTableE[charTableA[0 + slotIndexOf(localComponentIndex, idx)]]] == 1
                && (charTableA[14 + slotIndexOf(localComponentIndex, idx)] & 0x8000) != 0) {
            clipY -= 10;
        }

        char flags = charTableA[5 + slotIndexOf(localComponentIndex, idx)];
        boolean blocked = (flags & 0x0002) != 0;
        boolean clipped = (flags & 0x0100) != 0 || (flags & 0x0200) != 0;

        if (blocked) {
            return subtreeSize(localComponentIndex, idx);
        }

        // Walks up the parent chain, shifting by each parent's scroll offset (fields 10/11) and
        // narrowing the clip to each parent's box. A hidden ancestor (0x0002) stops drawing.
        char child = charTableA[1 + slotIndexOf(localComponentIndex, idx)];
        while (child != 65535) {
            char childFlags = charTableA[5 + slotIndexOf(localComponentIndex, child)];
            blocked |= (childFlags & 0x0002) != 0;
            clipped |= (childFlags & 0x0100) != 0 || (childFlags & 0x0200) != 0;

            if (blocked) {
                break;
            }

            char childX = charTableA[6 + slotIndexOf(localComponentIndex, child)];
            char childY = charTableA[7 + slotIndexOf(localComponentIndex, child)];
            int dx = childX - (short) charTableA[10 + slotIndexOf(localComponentIndex, child)];
            int dy = childY - (short) charTableA[11 + slotIndexOf(localComponentIndex, child)];
            x += dx;
            y += dy;
            clipX += dx;
            clipY += dy;
            clipRight += dx;
            clipBottom += dy;

            char baseX = childX;
            char baseY = childY;
            int childRight = baseX + charTableA[8 + slotIndexOf(localComponentIndex, child)];
            int childBottom = baseY + charTableA[9 + slotIndexOf(localComponentIndex, child)];

            if (clipX < baseX) {
                clipX = baseX;
            }

            if (clipY < baseY) {
                clipY = baseY;
            }

            if (clipRight > childRight) {
                clipRight = childRight;
            }

            if (clipBottom > childBottom) {
                clipBottom = childBottom;
            }

            child = charTableA[1 + slotIndexOf(localComponentIndex, child)];
        }

        if (blocked) {
            return subtreeSize(localComponentIndex, idx);
        }

        if (clipped) {
            // An empty intersection means the element is entirely outside its ancestors' boxes.
            if (clipX >= clipRight || clipY >= clipBottom) {
                return subtreeSize(localComponentIndex, idx);
            }

            g.setClip(clipX, clipY, clipRight - clipX, clipBottom - clipY);
            if (checkCollision(17, localComponentIndex, idx, x, y)) {
                return subtreeSize(localComponentIndex, idx);
            }

            switch (elementTypes[0 + charTableE[charTableA[0 + slotIndexOf(localComponentIndex, idx)]]]) {
                case 1:
                    drawCellFrame(g, charTableA[12 + slotIndexOf(localComponentIndex, idx)],
                            charTableA[14 + slotIndexOf(localComponentIndex, idx)],
                            charTableA[13 + slotIndexOf(localComponentIndex, idx)],
                            x, y,
                            charTableA[8 + slotIndexOf(localComponentIndex, idx)],
                            charTableA[9 + slotIndexOf(localComponentIndex, idx)]);
                    break;
                case 2:
                    char oldValue = charTableA[14 + slotIndexOf(localComponentIndex, idx)];
                    int newValue;
                    // A type-2 element gets its state back from drawCursorFrame; a change sets
                    // 0x0800 so paintPage schedules another refresh.
                    charTableA[14 + slotIndexOf(localComponentIndex, idx)] = (char) (newValue = drawCursorFrame(g,
                            charTableA[12 + slotIndexOf(localComponentIndex, idx)],
                            charTableA[13 + slotIndexOf(localComponentIndex, idx)],
                            charTableA[14 + slotIndexOf(localComponentIndex, idx)],
                            (charTableA[5 + slotIndexOf(localComponentIndex, idx)] & 0x1000) != 0,
                            x, y));
                    if (oldValue != newValue) {
                        charTableA[5 + slotIndexOf(localComponentIndex, idx)] |= 0x0800;
                    }
                    break;
                case 3:
                    int fillColor = spreadNibbles(charTableA[13 + slotIndexOf(localComponentIndex, idx)]);
                    int borderColor = spreadNibbles(charTableA[12 + slotIndexOf(localComponentIndex, idx)]);
                    char borderWidth = charTableA[14 + slotIndexOf(localComponentIndex, idx)];
                    g.setColor(fillColor);
                    if (borderWidth != 0) {
                        g.fillRoundRect(x, y,
                                charTableA[8 + slotIndexOf(localComponentIndex, idx)],
                                charTableA[9 + slotIndexOf(localComponentIndex, idx)],
                                borderWidth + 1, borderWidth + 1);
                    } else {
                        g.fillRect(x, y,
                                charTableA[8 + slotIndexOf(localComponentIndex, idx)],
                                charTableA[9 + slotIndexOf(localComponentIndex, idx)]);
                    }
                    if (borderColor != fillColor) {
                        g.setColor(borderColor);
                        if (borderWidth != 0) {
                            g.drawRoundRect(x, y,
                                    charTableA[8 + slotIndexOf(localComponentIndex, idx)] - 1,
                                    charTableA[9 + slotIndexOf(localComponentIndex, idx)] - 1,
                                    borderWidth, borderWidth);
                        } else {
                            g.drawRect(x, y,
                                    charTableA[8 + slotIndexOf(localComponentIndex, idx)] - 1,
                                    charTableA[9 + slotIndexOf(localComponentIndex, idx)] - 1);
                        }
                    }
            }
        }

        char childCount = charTableA[2 + slotIndexOf(localComponentIndex, idx)];
        int offset;
        // With flag 0x0040 the children are also drawn shifted by one content height (field 4)
        // when scrolled past either end, so wrapping content appears continuous; the offset is
        // restored afterwards.
        if ((charTableA[5 + slotIndexOf(localComponentIndex, idx)] & 0x0040) != 0
                && (offset = (short) charTableA[11 + slotIndexOf(localComponentIndex, idx)]) < 0) {
            setProperty(localComponentIndex << 16 | idx, 6,
                offset + charTableA[4 + slotIndexOf(localComponentIndex, idx)]);

            int next = idx + 1;
            for (int k = 0; k < childCount; k++) {
                next = next + paintElement(g, localComponentIndex, next);
            }
            setProperty(localComponentIndex << 16 | idx, 6, offset);
        }

        int next = idx + 1;
        for (int k = 0; k < childCount; k++) {
            next = next + paintElement(g, localComponentIndex, next);
        }

        if ((charTableA[5 + slotIndexOf(localComponentIndex, idx)] & 0x0040) != 0
                && (offset = (short) charTableA[11 + slotIndexOf(localComponentIndex, idx)]) > charTableA[4 + slotIndexOf(localComponentIndex, idx)] - charTableA[9 + slotIndexOf(localComponentIndex, idx)]) {
            setProperty(localComponentIndex << 16 | idx, 6,
                    offset - charTableA[4 + slotIndexOf(localComponentIndex, idx)]);
            int after = idx + 1;
            for (int k = 0; k < childCount; k++) {
                after = after + paintElement(g, localComponentIndex, after);
            }
            setProperty(localComponentIndex << 16 | idx, 6, offset);
        }
        return next - idx;
    }

    private static void paintPages(Graphics g) {
        if (g == null) return;
        if (activeKey == 0xFFFF) return;
        int firstVisible = activeKey;
        // The lowest page whose root has flag 0x0080 is where drawing starts; pages under it are
        // fully covered.
        for (int checkKey = activeKey; checkKey >= 0; checkKey--) {
            int rootSlot = slotIndexOf(checkKey, charTableA[2 + charTableB[activeKey - checkKey]]);
            if ((charTableA[5 + rootSlot] & 0x0080) != 0) {
                firstVisible = checkKey;
            }
        }

        boolean painting = false;
        for (int checkKey = firstVisible; checkKey > 0; checkKey--) {
            int rootSlot = slotIndexOf(checkKey, charTableA[2 + charTableB[activeKey - checkKey]]);
            // Once a page with dirty flag 0x0100 is found, it and every page above it are painted,
            // because upper pages overlap it. Page 0 is always painted last.
            if (!painting && (charTableA[5 + rootSlot] & 0x0100) == 0) {
                painting = false;
            } else {
                painting = true;
            }
            if (painting) {
                paintPage(g, checkKey);
            }
        }

        paintPage(g, 0);
    }

    private static void enqueue(int value) {
        // The queue is a ring of 4; further tasks are dropped while it is full.
        if (charTableG == null || pendingTasks == 4) {
            return;
        }

        int index = queueHead + pendingTasks;
        if (index >= 4) {
            index -= 4;
        }

        charTableG[index] = (char) value;
        pendingTasks++;
    }

    /**
     * The caller must check pendingTasks > 0; the ring is not checked here.
     */
    private static int dequeue() {
        char value = charTableG[queueHead];

        pendingTasks--;
        queueHead++;
        if (queueHead == 4) {
            queueHead = 0;
        }

        return value;
    }

    private static void updateAnimations(int delta) {
        if (activeKey == 0xFFFF) {
            return;
        }

        for (int checkKey = 0; checkKey <= activeKey; checkKey++) {
            // Each page owns 4 animation entries of 10 chars, so the block starts at (depth from
            // top << 2) * 10; top page (checkKey == activeKey) is at 0, the one below at 40.
            int stateSlot = (activeKey - checkKey << 2) * 10;

            for (int j = 0; j < 4; j++) {
                // First pass: an entry waiting on another (field 2 set) is released once
                // findLinkedEntry reports nothing or itself, and its start value is taken from the
                // property's current value at that moment.
                if (charTableH[stateSlot + 0] != 65535
                        && charTableH[stateSlot + 2] != 65535) {
                    int result = findLinkedEntry(checkKey, charTableH[stateSlot + 3], charTableH[stateSlot + 2]);
                    if (result == -1 || result == stateSlot) {
                        charTableH[stateSlot + 2] = (char) 65535;
                        charTableH[stateSlot + 5] = (char) readProperty(checkKey << 16 | charTableH[stateSlot + 1], charTableH[stateSlot + 4]);
                    }
                }

                stateSlot += 10;
            }

            stateSlot = (activeKey - checkKey << 2) * 10;

            for (int j = 0; j < 4; j++) {
                char entryId;
                // Only active entries that are not waiting are advanced; waiting ones keep their
                // timer until released in the first pass.
                if ((entryId = charTableH[stateSlot + 0]) == 65535 || charTableH[stateSlot + 2] != 65535) {
                    stateSlot += 10;
                    continue;
                }

                char timer = charTableH[stateSlot + 8] += delta;

                char limit;
                if ((limit = charTableH[stateSlot + 7]) < timer) {
                    completeEntry(checkKey, charTableH[stateSlot + 1], entryId, true);
                } else {
                    int from = charTableH[stateSlot + 5];
                    int to = charTableH[stateSlot + 6];
                    char target = charTableH[stateSlot + 1];
                    char property = charTableH[stateSlot + 4];
                    char curve = charTableH[stateSlot + 9];
                    int steps = 1;
                    boolean reverse = false;

                    switch (property) {
                        case 5:
                        case 6:
                            // Properties 5 and 6 hold signed values stored in chars, so they must
                            // be sign-extended before interpolating or negative positions would
                            // jump near 65535.
                            from = (short) from;
                            to = (short) to;
                    }

                    // Progress as 16.16 fixed point: timer 50 of limit 200 gives 16384, a quarter
                    // of 65536. The timer is a char, so it wraps above 65535.
                    int ratio = (timer << 16) / limit;
                    // Odd curves fall through into the next even case: they keep its step count
                    // but also run reversed. Curves outside 2..7 keep steps = 1, which is linear.
                    switch (curve) {
                        case 7:
                            reverse = true;
                        case 6:
                            steps = 4;
                            break;
                        case 5:
                            reverse = true;
                        case 4:
                            steps = 3;
                            break;
                        case 3:
                            reverse = true;
                        case 2:
                            steps = 2;
                            break;
                    }

                    if (reverse) {
                        ratio = 65536 - ratio;
                    }

                    // Squaring the ratio steps-1 times gives t^2, t^3 or t^4; with reverse the
                    // ratio is mirrored before and after, giving the ease-out form, e.g. 0.25 ->
                    // 1-(0.75^2) = 0.4375.
                    for (int s = 1; s < steps; s++) {
                        ratio = (ratio * ratio) >>> 16;
                    }

                    if (reverse) {
                        ratio = 65536 - ratio;
                    }

                    // The shift keeps the sign of (to - from), so moving downward also
                    // interpolates correctly; the product must fit in an int, which holds for
                    // 16-bit deltas times 65536 only up to about 32767.
                    int current = from + (((to - from) * ratio) >> 16);
                    setProperty(checkKey << 16 | target, property, current);
                }

                stateSlot += 10;
            }
        }

        // The root of the top page is remembered so that if an opcode pushes or pops a page, the
        // loops below stop instead of running on the new page's elements.
        int firstVisib = charTableA[2 + charTableB[activeKey - 0]];
        for (int elementIdx = firstVisib; activeKey != 65535
                && elementIdx < charTableA[2 + charTableB[activeKey - 0]] + charTableA[1 + charTableB[activeKey - 0]]
                && charTableA[2 + charTableB[activeKey - 0]] == firstVisib; elementIdx++) {
            if ((charTableA[5 + slotIndexOf(0, elementIdx)] & 0x0004) == 0) {
                executeOpcodes(11, 0, elementIdx, 0, 0);
            }
        }

        while (pendingTasks > 0
                && activeKey != 65535
                && charTableA[2 + charTableB[activeKey - 0]] == firstVisib) {
            executeOpcodes(dequeue(), 0, charTableA[0 + charTableB[activeKey - 0]], 0, 0);
        }

        // Tasks left after the page changed are discarded rather than run against another page.
        while (pendingTasks > 0) {
            dequeue();
        }

        if (activeKey != 65535
                && charTableA[2 + charTableB[activeKey - 0]] == firstVisib) {
            propagateBounds();
            refreshLayout();
        }
    }

    /**
     * Recomputes each content extent (fields 3/4) as the furthest right and bottom edge of its
     * visible children, only for parents with flag 0x0008.
     */
    private static void propagateBounds() {
        int end = charTableA[2 + charTableB[activeKey - 0]] + charTableA[1 + charTableB[activeKey - 0]];

        for (int k = charTableA[2 + charTableB[activeKey - 0]]; k < end; k++) {
            charTableA[3 + slotIndexOf(0, k)] = (char) 0;
            charTableA[4 + slotIndexOf(0, k)] = (char) 0;
        }

        for (int k = charTableA[2 + charTableB[activeKey - 0]]; k < end; k++) {
            if ((charTableA[5 + slotIndexOf(0, k)] & 0x0002) != 0) {
                continue;
            }

            char parentIdx;
            if ((parentIdx = charTableA[1 + slotIndexOf(0, k)]) == 65535) {
                continue;
            }

            if ((charTableA[5 + slotIndexOf(0, parentIdx)] & 0x0008) == 0) {
                continue;
            }

            int maxX;
            int maxY;

            int right = charTableA[6 + slotIndexOf(0, k)] + charTableA[8 + slotIndexOf(0, k)];
            int bottom = charTableA[7 + slotIndexOf(0, k)] + charTableA[9 + slotIndexOf(0, k)];
            maxX = charTableA[3 + slotIndexOf(0, parentIdx)];
            maxY = charTableA[4 + slotIndexOf(0, parentIdx)];

            if (maxX < right) {
                maxX = right;
            }

            if (maxY < bottom) {
                maxY = bottom;
            }

            charTableA[3 + slotIndexOf(0, parentIdx)] = (char) maxX;
            charTableA[4 + slotIndexOf(0, parentIdx)] = (char) maxY;
        }
    }

    /**
     * Properties are read at offset 5 + property within a slot, so property 1 is field 6 (x) and 2
     * is field 7 (y).
     */
    private static int readProperty(int encoded, int property) {
        int value = charTableA[5 + property + slotIndexOf(encoded >> 16 & 0xFFFF, encoded & 0xFFFF)];
        switch (property) {
            case 5:
            case 6:
                value = (short) value;
                break;
        }
        return value;
    }

    /**
     * Adds a property along the parent chain, giving an absolute coordinate from relative ones;
     * the chain ends at 65535.
     */
    private static int sumFirstProperty(int encoded) {
        int sum = 0;

        while (encoded != 65535) {
            sum += readProperty(encoded, 1);
            encoded = charTableA[1 + slotIndexOf(encoded >> 16 & 0xFFFF, encoded)];
        }

        return sum;
    }

    private static int sumSecondProperty(int encoded) {
        int sum = 0;

        while (encoded != 65535) {
            sum += readProperty(encoded, 2);
            encoded = charTableA[1 + slotIndexOf(encoded >> 16 & 0xFFFF, encoded)];
        }

        return sum;
    }

    private static void setProperty(int encoded, int property, int value) {
        int pageIndex = encoded & 0xFFFF;
        int componentPtr = encoded >> 16 & 0xFFFF;

        // A collision handler may veto the change before clamping or writing.
        if (checkCollision(19, componentPtr, pageIndex, property, value)) {
            return;
        }

        switch (property) {
            case 5:
                value = clampX(componentPtr, pageIndex, value);
                break;
            case 6:
                value = clampY(componentPtr, pageIndex, value);
                break;
        }

        char oldValue = charTableA[5 + property + slotIndexOf(componentPtr, pageIndex)];
        charTableA[5 + property + slotIndexOf(componentPtr, pageIndex)] = (char) value;

        // Refresh happens only on a real change, so repeated writes of the same value stay cheap.
        if (oldValue != value) {
            refreshElement(componentPtr, pageIndex);
        }

        if (elementTypes[0 + charTableE[charTableA[0 + slotIndexOf(componentPtr, pageIndex)]]] == 2) {
            // For type-2 elements, property 7 holds a counted resource: the old value is released
            // and the new one claimed.
            if (property == 7 && oldValue != value) {
                adjustCount(1, oldValue);
                setCount(1, value);
            }
        }

        if (elementTypes[0 + charTableE[charTableA[0 + slotIndexOf(componentPtr, pageIndex)]]] == 2) {
            if (property == 7 || property == 8) {
                charTableA[14 + slotIndexOf(componentPtr, pageIndex)] = 0;
            }
        }
    }

    private static void setCurrentPage(int encoded) {
        int focusSlot = encoded & 0xFFFF;
        int componentPtr = encoded >> 16 & 0xFFFF;

        // Setting the already-focused slot is a no-op, so blur/focus opcodes 10 and 7 run only on
        // a real change.
        if (focusSlot == charTableA[0 + charTableB[activeKey - componentPtr]]) {
            return;
        }

        char oldFocus = charTableA[0 + charTableB[activeKey - componentPtr]];
        charTableA[0 + charTableB[activeKey - componentPtr]] = (char) focusSlot;
        executeOpcodes(10, componentPtr, oldFocus, 0, 0);
        executeOpcodes(7, componentPtr, focusSlot, 0, 0);

        char childSlot;
        // A parent with 0x0008 and centring flags (0x0030) follows the new focus.
        if ((childSlot = charTableA[1 + slotIndexOf(componentPtr, focusSlot)]) != 65535
                && (charTableA[5 + slotIndexOf(componentPtr, childSlot)] & 0x0008) != 0
                && (charTableA[5 + slotIndexOf(componentPtr, childSlot)] & 0x0030) != 0) {
            copyLayout(componentPtr, childSlot, focusSlot);
        }
    }

    private static void setElementHidden(int encoded, boolean hidden) {
        int focusSlot = encoded & 0xFFFF;
        int componentPtr = encoded >> 16 & 0xFFFF;

        if (hidden) {
            charTableA[5 + slotIndexOf(componentPtr, focusSlot)] &= ~0x0004;
            executeOpcodes(12, componentPtr, focusSlot, 0, 0);
        } else {
            charTableA[5 + slotIndexOf(componentPtr, focusSlot)] |= 0x0004;
            executeOpcodes(13, componentPtr, focusSlot, 0, 0);
        }
    }

    /**
     * Centres the target on the source: x = source.x + source.w/2 - target.w/2, e.g. 10 + 40 - 15
     * = 35 for widths 80 and 30.
     */
    private static void copyLayout(int targetComponentPtr, int targetIdx, int sourceComponentPtr) {
        if ((charTableA[5 + slotIndexOf(targetComponentPtr, targetIdx)] & 0x0010) != 0) {
            setProperty((targetComponentPtr << 16 | targetIdx), 5,
                    charTableA[6 + slotIndexOf(targetComponentPtr, sourceComponentPtr)] + (charTableA[8 + slotIndexOf(targetComponentPtr, sourceComponentPtr)] >> 1)
                            - (charTableA[8 + slotIndexOf(targetComponentPtr, targetIdx)] >> 1));
        }

        if ((charTableA[5 + slotIndexOf(targetComponentPtr, targetIdx)] & 0x0020) != 0) {
            setProperty((targetComponentPtr << 16 | targetIdx), 6,
                    charTableA[7 + slotIndexOf(targetComponentPtr, sourceComponentPtr)] + (charTableA[9 + slotIndexOf(targetComponentPtr, sourceComponentPtr)] >> 1)
                            - (charTableA[9 + slotIndexOf(targetComponentPtr, targetIdx)] >> 1));
        }
    }

    private static void cancelTimers(int targetComponentPtr, int targetIdx) {
        if (activeKey == 0xFFFF) {
            return;
        }

        // Finishing a timer jumps its property straight to the end value; opcode 15 fires once no
        // linked entry still refers to the chain.
        int entryOffset = (activeKey - targetComponentPtr << 2) * 10;

        for (int j = 0; j < 4; j++) {
            if (charTableH[entryOffset + 0] != (char) 65535
                    && charTableH[entryOffset + 1] == targetIdx) {
                int endValue = charTableH[entryOffset + 6];
                char property = charTableH[entryOffset + 4];

                switch (property) {
                    case 5:
                    case 6:
                        endValue = (short) endValue;
                        break;
                }

                setProperty(targetComponentPtr << 16 | targetIdx, property, endValue);

                charTableH[entryOffset + 0] = (char) 65535;
                if (findLinkedEntry(targetComponentPtr, charTableH[entryOffset + 3], charTableH[entryOffset + 2]) == -1) {
                    executeOpcodes(15, targetComponentPtr, targetIdx, 0, 0);
                }
            }

            entryOffset += 10;
        }
    }
}
