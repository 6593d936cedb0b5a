import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas
        implements Runnable {
    public static char[] charData;
    public static char[] charCache;
    public static char[] charScratch;
    public static GloftNBCO midlet;
    public static Thread gameThread;
    public static Graphics graphics;
    public static int counter;
    public static Sprite[] spriteSlots = new Sprite[3];
    public static int stateValue;
    public static byte[][][] byteBlocks;
    public static int cursor;
    public static byte[][] byteRows;
    public static boolean netReady = false;
    public static int[] colorPalette;
    public static String[] labels;
    public static Sprite[] icons = new Sprite[6];
    public static int slotIndex = 0;
    public static int bsCount = 0;
    public static int pageCount;
    public static boolean[] pagePresent;
    public static boolean haveFirstPage;
    public static boolean haveSecondPage;
    public static boolean haveThirdPage;
    public static boolean buttonHover;
    public static boolean buttonPressed;
    public static boolean buttonRelease;
    public static boolean buttonLocked;
    public static Image[] buttonImages;
    public static boolean blinkOn;
    public static boolean linkEnabled;
    public static String[] titleLines;
    public static String[] helpLines;
    public static String[] bsLinks;
    public static String[] hintLines;
    public static String[] bsLabels;
    public static int frameCap = 32;

    // Phase 0 reads the promotion links from the application properties, 2 handles input, 3 draws the current page.
    private static void runPhase(int phase) {
        switch (phase) {
            case 0: {
                System.out.println("in Constructor");
                if (midlet == null)
                    System.out.println("midlet == null");
                titleLines = new String[13];
                if (midlet.getAppProperty("URL-GANG") == null)
                    System.out.println("link == nul");
                // titleLines slots 0..4 feed pages 0, 1, 2, 5 and 6 (pages 5 and 6 read slot index
                // minus 2); slots 5..8 feed the WH list on page 3 and slots 9..12 feed the BS list
                // on page 4.
                titleLines[0] = midlet.getAppProperty("URL-GANG").trim().toLowerCase();
                titleLines[1] = midlet.getAppProperty("URL-ASP3").trim().toLowerCase();
                titleLines[2] = midlet.getAppProperty("URL-AS44").trim().toLowerCase();
                titleLines[3] = midlet.getAppProperty("URL-ARCADE").trim().toLowerCase();
                titleLines[4] = midlet.getAppProperty("URL-OPERATOR").trim().toLowerCase();
                titleLines[5] = midlet.getAppProperty("URL-WH-SCDA").trim().toLowerCase();
                titleLines[6] = midlet.getAppProperty("URL-WH-PSOL").trim().toLowerCase();
                titleLines[7] = midlet.getAppProperty("URL-WH-DOGZ").trim().toLowerCase();
                titleLines[8] = midlet.getAppProperty("URL-WH").trim().toLowerCase();
                titleLines[9] = midlet.getAppProperty("URL-BS-LMNS").trim().toLowerCase();
                titleLines[10] = midlet.getAppProperty("URL-BS-PHBJ").trim().toLowerCase();
                titleLines[11] = midlet.getAppProperty("URL-BS-BRBO").trim().toLowerCase();
                titleLines[12] = midlet.getAppProperty("URL-BS").trim().toLowerCase();
                System.out.println("minava");
                boolean hasWh = false;
                boolean hasBs = false;
                slotIndex = 0;
                bsCount = 0;
                helpLines = new String[4];
                bsLinks = new String[4];
                hintLines = new String[4];
                bsLabels = new String[4];
                pageCount = 0;
                for (int i = 0; i < 4; i++) {
                    if (titleLines[5 + i] != null && !titleLines[5 + i].equals("") && !titleLines[5 + i].equals("del") && !titleLines[5 + i].equals("no") && titleLines[5 + i].startsWith("http://")) {
                        hasWh = true;
                        helpLines[slotIndex] = titleLines[5 + i];
                        hintLines[i] = new String(getTile(8469 + i));
                        slotIndex++;
                        continue;
                    }
                    continue;
                }
                for (int i = 0; i < 4; i++) {
                    // Same rule as the WH list. bsLinks is packed by bsCount and bsLabels is
                    // indexed by property position, so a missing middle link leaves a null in
                    // bsLabels only.
                    if (titleLines[9 + i] != null && !titleLines[9 + i].equals("") && !titleLines[9 + i].equals("del") && !titleLines[9 + i].equals("no") && titleLines[9 + i].startsWith("http://")) {
                        hasBs = true;
                        bsLinks[bsCount] = titleLines[9 + i];
                        bsLabels[i] = new String(getTile(8453 + i));
                        bsCount++;
                        continue;
                    }
                    continue;
                }
                buttonHover = hasWh;
                buttonPressed = hasBs;
                if (titleLines[0] == null || (titleLines[0] != null && !titleLines[0].equals("del"))) {
                    haveFirstPage = true;
                } else {
                    haveFirstPage = false;
                }
                if (titleLines[1] == null || (titleLines[1] != null && !titleLines[1].equals("del"))) {
                    haveSecondPage = true;
                } else {
                    haveSecondPage = false;
                }
                if (titleLines[2] == null || (titleLines[2] != null && !titleLines[2].equals("del"))) {
                    haveThirdPage = true;
                } else {
                    haveThirdPage = false;
                }
                if (titleLines[3] != null && !titleLines[3].equals("") && !titleLines[3].equals("del") && !titleLines[3].equals("no") && titleLines[3].startsWith("http://")) {
                    buttonRelease = true;
                } else {
                    buttonRelease = false;
                }
                if (titleLines[4] == null || (titleLines[4] != null && !titleLines[4].equals("del"))) {
                    buttonLocked = true;
                } else {
                    buttonLocked = false;
                }
                System.out.println(new StringBuffer().append("IGP_HAVE_FIRST_PAGE: ").append(haveFirstPage).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_SECOND_PAGE: ").append(haveSecondPage).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_THIRD_PAGE: ").append(haveThirdPage).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_CATEGORY_PAGE: ").append(buttonRelease).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_OPERATOR_PAGE: ").append(buttonLocked).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_WH_SECTION: ").append(buttonHover).toString());
                System.out.println(new StringBuffer().append("IGP_HAVE_BS_SECTION: ").append(buttonPressed).toString());
                // pagePresent is indexed by page number 0..6. Its order must match the page
                // numbers used in the navigation code and in the draw switch.
                pagePresent = new boolean[7];
                pagePresent[0] = haveFirstPage;
                pagePresent[1] = haveSecondPage;
                pagePresent[2] = haveThirdPage;
                pagePresent[3] = buttonHover;
                pagePresent[4] = buttonPressed;
                pagePresent[5] = buttonRelease;
                pagePresent[6] = buttonLocked;
                for (int i = 0; i < 7; i++)
                    System.out.println(new StringBuffer().append("page_present[").append(i).append("]: ").append(
                            pagePresent[i]).toString());

                // colorPalette holds page state rather than colours. [0] is the current page, [1]
                // is the blink tick counter, [5] and [6] are reset together when a list page is
                // entered, and [6] is the selected row on pages 3 and 4. [2], [3] and [4] are set
                // at the end of phase 0.
                colorPalette = new int[7];
                labels = new String[15];
                for (int i = 0; i < 7; i++)
                    if (pagePresent[i])
                        pageCount++;

                // Start on the first page that is present.
                for (int i = 0; i < 7; i++) {
                    if (!pagePresent[i])
                        continue;
                    System.out.println(new StringBuffer().append("IGP_CURRENT_INDEX: ").append(i).toString());
                    colorPalette[0] = i;
                    break;
                }
                buttonImages = new Image[4];
                icons[0] = loadSprite(332);
                icons[1] = loadSprite(333);
                icons[2] = loadSprite(334);
                icons[3] = loadSprite(335);
                icons[4] = loadSprite(336);
                icons[5] = loadSprite(312);
                blinkOn = false;
                // linkEnabled decides whether the select key opens a URL. Pages 3 to 5 follow
                // presence, pages 0 to 2 need their own link, and page 6 checks titleLines[4].
                // Unlike the presence test, a value of "del" is not rejected here.
                if (colorPalette[0] > 2 && colorPalette[0] < 6) {
                    if (pagePresent[colorPalette[0]]) {
                        linkEnabled = true;
                        // The second argument is 4376 when there is something to open and -1
                        // otherwise; the first argument is 4352 in both cases.
                        setNavRange(4352, 4376);
                    } else {
                        linkEnabled = false;
                        setNavRange(4352, -1);
                    }
                } else if (colorPalette[0] <= 2) {
                    if (titleLines[colorPalette[0]] != null && !titleLines[colorPalette[0]].equals("") && !titleLines[colorPalette[0]].equals("no") && titleLines[colorPalette[0]].startsWith("http://")) {
                        linkEnabled = true;
                        setNavRange(4352, 4376);
                    } else {
                        linkEnabled = false;
                        setNavRange(4352, -1);
                    }
                } else if (colorPalette[0] == 6) {
                    if (titleLines[colorPalette[0] - 2] != null && !titleLines[colorPalette[0] - 2].equals("") && !titleLines[colorPalette[0] - 2].equals("no") && titleLines[colorPalette[0] - 2].startsWith("http://")) {
                        linkEnabled = true;
                        setNavRange(4352, 4376);
                    } else {
                        linkEnabled = false;
                        setNavRange(4352, -1);
                    }
                }
                // The list pages keep their four row images in buttonImages, so starting on page 3
                // or 4 needs them loaded now. Navigation loads them again on entry.
                if (colorPalette[0] != 3) ;
                else {
                    try {
                        for (int i = 0; i < 4; i++)
                            buttonImages[i] = Image.createImage(new StringBuffer().append("/wh_").append(i + 1).toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (colorPalette[0] != 4) ;
                else {

                    try {
                        for (int i = 0; i < 4; i++)
                            buttonImages[i] = Image.createImage(new StringBuffer().append("/bs_").append(i + 1).toString());
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // labels slots 7, 8, 9 and 13 are never filled here; the draw code reads only 0 to
                // 6, 10 to 12 and 14.
                labels[0] = new String(getTile(8448));
                labels[1] = new String(getTile(8449));
                labels[2] = new String(getTile(8450));
                labels[3] = new String(getTile(8467));
                labels[4] = new String(getTile(8468));
                labels[5] = new String(getTile(8463));
                labels[6] = new String(getTile(8464));
                labels[10] = new String(getTile(8460));
                labels[11] = new String(getTile(8461));
                labels[12] = new String(getTile(8462));
                labels[14] = new String(getTile(8457));
                colorPalette[3] = 67;
                colorPalette[4] = 26;
                colorPalette[2] = 152;
                return;
            }
            case 2:
                // The flag tests below read key state through isFlagSet. The exit test comes
                // first, so an exit on the same tick as a select returns before the URL is opened.
                if (isFlagSet(65536)) {
                    netReady = true;
                    enterState(1, true);
                    return;
                } else if (isFlagSet(393248) && linkEnabled && (colorPalette[0] <= 2 && titleLines[colorPalette[0]] != null && titleLines[colorPalette[0]].indexOf("http://") >= 0 || colorPalette[0] == 3 || colorPalette[0] == 4 || colorPalette[0] == 5 || colorPalette[0] == 6 && titleLines[colorPalette[0] - 2] != null && titleLines[colorPalette[0] - 2].indexOf(
                        "http://") >= 0)) {
                    try {
                        if (colorPalette[0] <= 2) {
                            midlet.platformRequest(titleLines[colorPalette[0]]);
                        } else if (colorPalette[0] == 3) {
                            // colorPalette[6] indexes the packed helpLines or bsLinks arrays. It
                            // stays within 0..slotIndex-1 or 0..bsCount-1 through the wrap logic
                            // below.
                            midlet.platformRequest(helpLines[colorPalette[6]]);
                        } else if (colorPalette[0] == 4) {
                            midlet.platformRequest(bsLinks[colorPalette[6]]);
                        } else {
                            midlet.platformRequest(titleLines[colorPalette[0] - 2]);
                        }
                        // Clearing gameThread after a successful platformRequest is the only place
                        // this method stops the game loop reference.
                        gameThread = null;
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Next page: skip pages that are not present.
                if (isFlagSet(8256)) {
                    // The wrap-around search stops only on a present page. It depends on at least
                    // one entry in pagePresent being true, which otherwise would leave the loop
                    // spinning forever.
                    if (++colorPalette[0] >= 7)
                        colorPalette[0] = 0;

                    while (true) {
                        if (pagePresent[colorPalette[0]]) {
                            break;
                        }
                        if (++colorPalette[0] >= 7) {
                            colorPalette[0] = 0;
                        }
                    }
                    // Entering a list page resets the selection to the first row, so the highlight
                    // never points past a shorter list.
                    if (colorPalette[0] == 3 || colorPalette[0] == 4) {
                        colorPalette[5] = 0;
                        colorPalette[6] = 0;
                    }
                    // Page 5 without a category link is skipped forward to page 6. This step is
                    // taken without checking pagePresent[6].
                    if (colorPalette[0] == 5 && (titleLines[colorPalette[0] - 2] == null || titleLines[colorPalette[0] - 2].indexOf("http://") < 0)) {
                        colorPalette[0]++;
                    }
                    // The old row images are dropped and System.gc() is called before loading, so
                    // both image sets are never held at once.
                    if (colorPalette[0] == 3) {
                        buttonImages[0] = null;
                        buttonImages[1] = null;
                        buttonImages[2] = null;
                        buttonImages[3] = null;
                        System.gc();

                        try {
                            for (int i = 0; i < 4; i++)
                                buttonImages[i] = Image.createImage(new StringBuffer().append("/wh_").append(i + 1).toString());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (colorPalette[0] == 4) {
                        buttonImages[0] = null;
                        buttonImages[1] = null;
                        buttonImages[2] = null;
                        buttonImages[3] = null;
                        System.gc();

                        try {
                            for (int i = 0; i < 4; i++)
                                buttonImages[i] = Image.createImage(new StringBuffer().append("/bs_").append(i + 1).toString());
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Previous page: skip pages that are not present.
                if (isFlagSet(2064)) {
                    // This mirrors the forward search, wrapping from 0 to 6.
                    if (--colorPalette[0] < 0)
                        colorPalette[0] = 6;

                    while (true)
                    {
                        if (pagePresent[colorPalette[0]])
                        {
                            break;
                        }
                        if (--colorPalette[0] < 0)
                        {
                            colorPalette[0] = 6;
                        }
                    }
                    if (colorPalette[0] == 3 || colorPalette[0] == 4)
                    {
                        colorPalette[5] = 0;
                        colorPalette[6] = 0;
                    }
                    // Going backwards, page 5 without a link steps down to page 4, again without a
                    // presence check.
                    if (colorPalette[0] == 5 && (titleLines[colorPalette[0] - 2] == null || titleLines[colorPalette[0] - 2].indexOf("http://") < 0))
                    {
                        colorPalette[0]--;
                    }
                    if (colorPalette[0] == 3)
                    {
                        buttonImages[0] = null;
                        buttonImages[1] = null;
                        buttonImages[2] = null;
                        buttonImages[3] = null;
                        System.gc();

                        try
                        {
                            for (int i = 0; i < 4; i++)
                                buttonImages[i] = Image.createImage(new StringBuffer().append("/wh_").append(i + 1).toString());
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                    if (colorPalette[0] == 4)
                    {
                        buttonImages[0] = null;
                        buttonImages[1] = null;
                        buttonImages[2] = null;
                        buttonImages[3] = null;
                        System.gc();

                        try
                        {
                            for (int i = 0; i < 4; i++)
                                buttonImages[i] = Image.createImage(new StringBuffer().append("/bs_").append(i + 1).toString());
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                }
                else if (isFlagSet(4352) && buttonHover && colorPalette[0] == 3)
                {
                    // The row wraps modulo the number of valid links. For example, with slotIndex
                    // 3 the row goes 0, 1, 2, 0.
                    if (++colorPalette[6] >= slotIndex)
                        colorPalette[6] = 0;
                }
                else if (isFlagSet(4352) && buttonPressed && colorPalette[0] == 4)
                {
                    if (++colorPalette[6] >= bsCount)
                        colorPalette[6] = 0;
                }
                else if (isFlagSet(1028) && buttonHover && colorPalette[0] == 3)
                {
                    if (--colorPalette[6] < 0)
                        colorPalette[6] = slotIndex - 1;
                }
                else if (isFlagSet(1028) && buttonPressed && colorPalette[0] == 4)
                {
                    if (--colorPalette[6] < 0)
                        colorPalette[6] = bsCount - 1;

                }
                // linkEnabled is recomputed after every possible page change, using the same rules
                // as phase 0.
                if (colorPalette[0] > 2 && colorPalette[0] < 6)
                {
                    if (pagePresent[colorPalette[0]] == true)
                    {
                        linkEnabled = true;
                    } else
                    {
                        linkEnabled = false;
                    }
                } else if (colorPalette[0] <= 2)
                {
                    if (titleLines[colorPalette[0]] != null && !titleLines[colorPalette[0]].equals("") && !titleLines[colorPalette[0]].equals("no") && titleLines[colorPalette[0]].startsWith("http://"))
                    {
                        linkEnabled = true;
                    } else
                    {
                        linkEnabled = false;
                    }
                } else if (colorPalette[0] == 6)
                {
                    if (titleLines[colorPalette[0] - 2] != null && !titleLines[colorPalette[0] - 2].equals("") && !titleLines[colorPalette[0] - 2].equals("no") && titleLines[colorPalette[0] - 2].startsWith("http://"))
                    {
                        linkEnabled = true;
                    } else
                    {
                        linkEnabled = false;
                    }

                }
                // Toggle the blinking highlight every 6 ticks.
                if (++colorPalette[1] % 6 == 0)
                {
                    blinkOn = !blinkOn;
                    colorPalette[1] = 0;

                }
                break;
            case 3:
                if (colorPalette[0] == 5)
                {
                    // Page 5 uses its own background gradient; every other page fades from 255 to
                    // 0.
                    fillGradient(graphics, 5310631, 1376812);
                } else
                {
                    fillGradient(graphics, 255, 0);
                }
                graphics.setColor(0xff0000);
                // textAlign is shared state on spriteSlots[1], so each page sets it explicitly
                // before drawing text.
                spriteSlots[1].textAlign = 0;
                if (colorPalette[0] == 5)
                {
                    icons[3].drawFrame(graphics, 0, 0, 120, 15, 0, 0, 0);
                    int y = 150;
                    for (int i = 0; i < 2; i++) {
                        if (i == 1) {
                            spriteSlots[1].textAlign = 3;
                        } else {
                            spriteSlots[1].textAlign = 0;
                        }
                        spriteSlots[1].drawText(graphics, labels[5 + i], 120, y, 17);

                        y += 18;
                    }
                    if (blinkOn == true && linkEnabled == true) {
                        graphics.setColor(0xff0000);
                        // The highlight box and its label are drawn only in the "on" half of the
                        // blink, and only when the select key would open something.
                        graphics.fillRect(40, 278, 160, 16);
                        spriteSlots[1].textAlign = 0;
                        spriteSlots[1].drawText(graphics, labels[4], 120, 280, 17);
                    }
                } else if (colorPalette[0] == 6)
                {
                    icons[5].drawFrame(graphics, 0, 0, 77, 12, 0, 0, 0);

                    spriteSlots[1].textAlign = 3;
                    spriteSlots[1].drawText(graphics, labels[14], 120, 37, 17);
                    int y = 145;
                    for (int i = 0; i < 3; i++) {
                        if (i == 1) {
                            spriteSlots[1].textAlign = 3;
                        } else {
                            spriteSlots[1].textAlign = 0;
                        }
                        spriteSlots[1].drawText(graphics, labels[10 + i], 120, y, 17);

                        y += 18;
                    }
                    if (blinkOn == true && linkEnabled == true) {
                        graphics.setColor(0xff0000);
                        graphics.fillRect(40, 278, 160, 16);
                        spriteSlots[1].textAlign = 0;
                        spriteSlots[1].drawText(graphics, labels[4], 120, 280, 17);
                    }
                } else if (colorPalette[0] >= 0 && colorPalette[0] <= 2) {
                    icons[0 + colorPalette[0]].drawFrame(graphics, 0, 0, 28, 33, 0, 0, 0);
                    spriteSlots[1].drawText(graphics, labels[0 + colorPalette[0]],
                            120, 280, 17);
                    if (blinkOn == true && linkEnabled == true) {
                        // The clip is narrowed for the highlight box. It is reset to the full
                        // 240x320 screen after the switch, so later drawing is not cut off.
                        graphics.setClip(83, 145, 75, 30);
                        graphics.setColor(0xff0000);
                        graphics.fillRect(83, 145, 75, 30);
                        spriteSlots[1].drawText(graphics, labels[3], 120, 147, 17);
                    }
                } else if (colorPalette[0] == 3) {
                    int row = 0;
                    icons[5].drawFrame(graphics, 0, 0, 77, 12, 0, 0, 0);
                    spriteSlots[1].textAlign = 3;
                    spriteSlots[1].drawBytes(graphics, getTile(8473), 120, 37, 17);
                    // Rows are laid out by a separate counter rather than by i, so skipped links
                    // leave no gap. Row n is drawn at y = 110 + 35n, for example row 2 at y = 180.
                    for (int i = 0; i < 4; i++) {
                        if (titleLines[5 + i] != null && !titleLines[5 + i].equals("") && !titleLines[5 + i].equals("del") && !titleLines[5 + i].equals("no") && titleLines[5 + i].startsWith("http://")) {
                            // This compares against the last label id (8469 + 3), so only the
                            // fourth entry uses alignment 3.
                            if (8469 + i == 8472) {
                                spriteSlots[1].textAlign = 3;
                            } else {
                                spriteSlots[1].textAlign = 0;
                            }
                            graphics.drawImage(buttonImages[i], 32, 110 + row * 35, 0);
                            spriteSlots[1].drawText(graphics, hintLines[i], 52, 110 + row * 35 + 7, 2);

                            row++;
                        }
                    }
                    graphics.setColor(0xff0000);
                    // The selection box starts 8 pixels above its row and is 30 pixels high.
                    // colorPalette[6] is a packed index, which matches the packed row counter used
                    // while drawing.
                    graphics.drawRect(26, 102 + colorPalette[6] * 35, 188, 30);
                } else if (colorPalette[0] == 4) {
                    int row = 0;
                    icons[5].drawFrame(graphics, 0, 0, 77, 12, 0, 0, 0);
                    spriteSlots[1].textAlign = 3;
                    spriteSlots[1].drawBytes(graphics, getTile(8452), 120, 37, 17);
                    for (int i = 0; i < 4; i++) {
                        if (titleLines[9 + i] != null && !titleLines[9 + i].equals("") && !titleLines[9 + i].equals("del") && !titleLines[9 + i].equals("no") && titleLines[9 + i].startsWith("http://")) {
                            // This compares against the last BS label id (8453 + 3), so only the
                            // fourth entry uses alignment 3.
                            if (8453 + i == 8456) {
                                spriteSlots[1].textAlign = 3;
                            } else {
                                spriteSlots[1].textAlign = 0;
                            }
                            graphics.drawImage(buttonImages[i], 32, 110 + row * 35, 0);
                            spriteSlots[1].drawText(graphics, bsLabels[i], 52, 110 + row * 35 + 7, 2);
                            row++;
                        }
                    }
                    graphics.setColor(0xff0000);
                    graphics.drawRect(26, 102 + colorPalette[6] * 35, 188, 30);
                }
                graphics.setClip(0, 0, 240, 320);
                // The page-arrow sprite is drawn only when there is more than one present page to
                // move between.
                if (pageCount > 1) {
                    graphics.setClip(0, 0, 240, 320);
                    icons[4].drawFrame(graphics, 0, 0, 120, 150, 0, 0, 0);
                }
                refreshScreen();
            }
    }

    // Fills the screen with bands fading from startColor at the centre towards endColor at the top and bottom.
    private static void fillGradient(Graphics g, int startColor, int endColor)
    {
        g.setClip(0, 0, 240, 320);
        int startRed = (startColor & 0xff0000) >> 16;
        int startGreen = (startColor & 0xff00) >> 8;
        int startBlue = startColor & 0xff;
        int endRed = (endColor & 0xff0000) >> 16;
        int endGreen = (endColor & 0xff00) >> 8;
        int endBlue = endColor & 0xff;
        // The steps use integer division, so the last band may not reach endColor. For example,
        // blue going from 255 to 0 steps by 255/32 = 7 and ends at 31 rather than 0.
        int stepRed = (startRed - endRed) / frameCap;
        int stepGreen = (startGreen - endGreen) / frameCap;
        int stepBlue = (startBlue - endBlue) / frameCap;
        int red = startRed;
        int green = startGreen;
        int blue = startBlue;
        for (int band = 0; band < frameCap; band++)
        {
            g.setColor((red << 16) | (green << 8) | blue);
            // The two fillRect calls mirror each band about y = 160. With frameCap 32, band 0
            // covers y 160 to 170 and y 155 to 165.
            g.fillRect(0, 160 + (160 * band / frameCap), 240, 320 / frameCap + 1);
            g.fillRect(0, 160 - (160 * (band + 1) / frameCap), 240, 320 / frameCap + 1);
            red -= stepRed;
            green -= stepGreen;
            blue -= stepBlue;
        }

    }

    /**
     * This moves straight to state 2 with the flag set to true.
     */
    private static void tick() {
        enterState(2, true);

    }

}
