/*
 * Runs the app's startup, screen flow and saved settings around one shared integer, state.
 * loadConfig reads the config file, shows splash screens, loads images and sound, wraps dialog
 * texts, builds the menus, restores saved settings, and only then sets ready and enters the main
 * menu (state 7). After that, paint and update both switch on state. When paint finds that a
 * screen's images are not loaded, it sets a pending flag and returns, and the next update does the
 * loading. update also handles queued sound requests that pauseGame and the menus raise through
 * flags. Options, world unlocks and the player name are kept in the record store "CFG".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

final class GameController {
    /**
     * Set by the constructor, so it holds the most recently built controller.
     */
    static GameController instance;
    /**
     * Both ticks start as Main.tick when the class loads and are replaced in loadConfig by
     * GAME_DRAW_TICK and GAME_PROCESS_TICK, each with a default of 30.
     */
    static int drawTick = Main.tick;
    static int processTick = Main.tick;
    /**
     * update stores its start time here, then replaces it with the elapsed milliseconds once the
     * frame's work is done.
     */
    static long frameTime = 0L;
    /**
     * The position of each path is the index that playSound and sound.play use; update's restart
     * logic plays index 0.
     */
    private static final String[] resourcePaths = {
        "/res/intro",
        "/res/game_start",
        "/res/in_the_end",
        "/res/game_over",
        "/res/snd_hit_01",
        "/res/snd_bomb",
        "/res/snd_tel",
        "/res/snd_no",
        "/res/snd_hit_02",
        "/res/snd_hit_ice",
        "/res/snd_hit_db",
    };
    static SoundManager sound;
    /**
     * Read from SOUND_PRIORITY and applied by every initSound call, so a sound reinit keeps it.
     */
    static String soundPriority = "";
    /**
     * The pending flags are requests that update consumes, at most one per frame, checked in the
     * order reinit, stop, restart; stopSndInPause decides whether pauseGame stops sound at once or
     * only queues a stop.
     */
    static boolean stopSndInPause = true, stopSndPending = false, restartSndPending = false;
    static boolean reinitSndInPause = false, reinitSndPending = false;
    /**
     * When set, playSound stops whatever is playing before it starts a new clip.
     */
    static boolean stopSndOnEnd = false;
    /**
     * -1 means no restart delay is being timed; update stores the time of the first frame that
     * sees restartSndPending.
     */
    static long timeoutStart = -1L;
    /**
     * state picks what paint draws and what update runs; returnState is where the world menu
     * (state 9) and the stats screen (state 11) go next.
     */
    static int state = 0, returnState = 0;
    /**
     * These defaults are replaced only when the config has an SBLNum entry.
     */
    private static String buyText = "life++", buyNumber = "4445";
    /**
     * Reused to measure how long each splash has been on screen, so that it can be held for at
     * least 1500 ms.
     */
    static long timer;
    /**
     * logo holds whichever splash or back image is current and is set to null to free it;
     * headerImage stays loaded after startup.
     */
    private static Image logo, platformImage, headerImage;
    /**
     * Index 0 is the bar frame; paint draws index 2 for a lit lamp and index 1 for an unlit one.
     */
    private static Image[] progressBars;
    /**
     * Background colour for the provider splash (state 2); the default is white.
     */
    private static int bgColor = 0;
    static InfoScreen mainMenu, optionMenu, worldMenu;
    static String optionEntry;
    static String noText, yesText, versionText, okText, cancelText;
    static String deleteText, enterNameText, helpText, aboutText;
    static String[] worldNames, results;
    static String resultText, scoreText;
    static String[] wapOpenMenu, quitGameMenu, quitAppMenu;
    static String[] sendSmsMenu;
    static String buyLabel;
    static String[] sblBuyMenu;
    static String smsPrefix;
    static String[] sblFailMenu;
    static String task0Text, task1Text;
    static String[] smsOkMenu, smsFailMenu;
    static String smsNumber;
    static String gameName;
    static String[] htxtMenu;
    static String supportUrl;
    static String wapLink, hurl;
    /**
     * Cleared by C32=0 in the config; while set, the score SMS in state 16 ends with a checksum.
     */
    boolean appendChecksum = true;
    /**
     * paint lights lamps 0 through loadProgress/14 of 7. For example, 50/14 = 3 lights four lamps,
     * 0 still lights the first lamp, and 98 or more lights all seven.
     */
    static int loadProgress = 0;
    static boolean progressVisible = false;
    /**
     * Set by paint when the next screen's images are missing and cleared by update after it loads
     * them, so the loading runs in update and not inside paint.
     */
    static boolean pendingLoadOverlay = false, pendingMenuOverlay = false;
    /**
     * When true, update loads the new screen's images without first releasing the other screen's
     * images.
     */
    static boolean lagCompensation = false;
    static Sprite[] borderImages;
    /**
     * Holds the answer to the abandon-game dialog (state 14): 1 for yes, 0 for no. pauseGame
     * resets it to -1.
     */
    int sblMode = -1;
    static boolean aspectNorm = true;
    /**
     * Set by pauseGame. It makes the state 0 paint redraw the backdrop picked by subState once,
     * before it draws the progress bar.
     */
    static boolean repaintPending = false;
    /**
     * In state 0, subState 3 redraws the logo screen, 6 the background with the main menu, and 4
     * the background alone.
     */
    static int subState = 0;

    /**
     * Set when the HURL value differs from the literal key name. Flows that would show the
     * hiscores (state 5) then show the link page (state 17) instead.
     */
    static boolean hurlEnabled = false;
    /**
     * Set only when purchase settings are found. It lets a locked world in the world menu open the
     * purchase dialog (state 20).
     */
    static boolean sblEnabled = false;
    static boolean hsEnabled = true;
    /**
     * Set as the last step of loadConfig; until then pauseGame leaves sound and menus alone.
     */
    static boolean ready = false;

    GameController() {
        // State 0 with progressVisible false makes paint draw nothing until loadConfig changes the
        // state.
        instance = this;
        state = 0;
    }

    private static void initSound() {
        // Builds a fresh manager over resourcePaths. It is called once at startup and again
        // whenever update handles a sound reinit.
        sound = new SoundManager(resourcePaths);
        sound.setPriority(soundPriority);
        System.out.println("initSnd");
    }

    /**
     * Runs the whole startup sequence on the calling thread, and sleeps to keep each splash
     * visible for at least 1.5 s. paint and update rely on everything it builds, and only its last
     * step sets ready.
     */
    final void loadConfig() {
        int nextState;

        // Starts timing the config and font work that runs while the first splash is on screen.
        timer = System.currentTimeMillis();
        Config config = new Config("/res/cfg.dat", true);

        bgColor = config.getInt("ProvColor", 0xffffff);

        // The font choice has to be set before load. The fonts are loaded here, before any dialog
        // text is wrapped further down.
        BitmapFont.useSystemFont = (config.getInt("DFVAL", 0) == 1);
        BitmapFont.load(Main.midlet, "/res/");

        // provider splash if present, otherwise the publisher logo
        logo = loadImage("/res/prov");
        if (logo != null) {
            // State 2 draws the provider image on bgColor; state 1 draws the second logo on white.
            // The refresh call asks for a repaint so the splash appears while loading continues.
            nextState = 2;
        } else {
            logo = loadImage("/res/herocraft");
            nextState = 1;
        }
        state = nextState;
        Main.canvas.refresh();

        aspectNorm = (config.getInt("ASP_NORM", 0) == 0);
        progressBars = new Image[3];
        // Any image that fails to load stays null; paint checks only the frame image at index 0
        // before drawing the bar.
        try {
            progressBars[0] = ImagePack.loadImage("progressBar", "/res/progress.pack");
            progressBars[1] = ImagePack.loadImage("progressBarOff", "/res/progress.pack");
            progressBars[2] = ImagePack.loadImage("progressBarOn", "/res/progress.pack");
        } catch (Exception e) {
        }

        // The priority has to be read before initSound, which applies it to the new manager.
        soundPriority = config.getString("SOUND_PRIORITY");
        stopSndOnEnd = (config.getInt("bStopSnd", 0) == 1);
        initSound();

        Main.stallTimeout = config.getInt("SLP_TIME", 3000);
        drawTick = config.getInt("GAME_DRAW_TICK", 30);
        processTick = config.getInt("GAME_PROCESS_TICK", 30);
        // Counts how many process ticks fit in 30 seconds. With the default tick of 30 the result
        // is 1000; a configured tick of 0 would throw ArithmeticException here.
        GamePlay.timerReset = 30000 / processTick;
        stopSndInPause = (config.getInt("stopSndInPause", 1) == 1);
        reinitSndInPause = (config.getInt("reinitSndInPause", 0) == 1);
        Main.tick = config.getInt("TICK", 70);

        // Soft-key codes default to -6 for left and -7 for right; the second code of each defaults
        // to 0.
        KeyInput.leftSoftKey = config.getInt("LSK1", -6);
        KeyInput.leftSoftKey2 = config.getInt("LSK2", 0);
        KeyInput.rightSoftKey = config.getInt("RSK1", -7);
        KeyInput.rightSoftKey2 = config.getInt("RSK2", 0);
        results = Config.split(config.getString("STR_RESULTS"), ';');

        helpText = config.getString("STR_HELP");
        aboutText = config.getString("STR_ABOUT");
        resultText = config.getString("STR_RESULT");
        scoreText = config.getString("STR_SCORE");

        noText = config.getString("STR_NO");
        yesText = config.getString("STR_YES");
        versionText = config.getString("STR_VERSION");
        okText = config.getString("STR_OK");
        config.getString("STR_LOADING");

        cancelText = config.getString("STR_CANCEL");
        deleteText = config.getString("STR_DELETE");
        enterNameText = config.getString("STR_ENTER_NAME");
        task0Text = config.getString("STR_TASK_0");
        task1Text = config.getString("STR_TASK_1");

        // GAME_NAME and SUPPORT_URL are read straight from the values map, so a missing key gives
        // null and the built-in fallback is used.
        gameName = (String) (config.values.get("GAME_NAME"));
        if (gameName == null) {
            gameName = "BALL RUSH 2";
        }

        supportUrl = (String) (config.values.get("SUPPORT_URL"));
        if (supportUrl == null) {
            supportUrl = "SUPPORT@STUDIO.EXAMPLE";
        }

        worldNames = Config.split(config.getString("WORLD_NAME"), ';');
        InfoScreen.keepRedraw = (config.getInt("REDRAW_INFO", 1) == 1);
        lagCompensation = (config.getInt("LAG", 0) != 0);
        GameCanvas.wapEnabled = config.getInt("WapJava", 0) == 1;
        SmsSender.enabled = config.getInt("SmsJava", 0) == 1;
        smsPrefix = config.getString("SMS_PREFIX");
        String sendSmsText = config.getString("STR_SEND_SMS");
        // A '#' in the configured SMS prompt becomes a line break before the text is split or
        // wrapped.
        sendSmsText = sendSmsText.replace('#', '\n');

        // per-operator SMS settings, selected by the device's country code
        String operatorMCC = System.getProperty("System.MCC");
        // CMCC is a '|' list of country codes. The prefix and prompt are split per operator only
        // when they contain '|' themselves.
        String[] networks = Config.split(config.getString("CMCC"), '|');
        if (networks != null) {
            String[] prefixOperators = null;
            if (smsPrefix.indexOf("|") != -1) {
                prefixOperators = Config.split(smsPrefix, '|');
            }
            String[] sendMessageTexts = null;
            if (sendSmsText.indexOf("|") != -1) {
                sendMessageTexts = Config.split(sendSmsText, '|');
            }
            boolean isIdefined = true;
            // A CMCC value that splits into a single empty entry puts no limit on SMS, so
            // SmsSender.enabled keeps its configured value.
            if (networks.length == 1 && networks[0].equals("")) {
                isIdefined = false;
            }

            if (isIdefined) {
                boolean smsEnabled = false;
                // The first code equal to the device's value wins. The prefix at the same index is
                // used only when both lists are the same length, and the prompt falls back to
                // entry 0 when it has fewer entries. For example, CMCC "250|255" with prefix "A|B"
                // on a device reporting 255 uses prefix "B".
                for (int i = 0; i < networks.length; i++) {
                    if (networks[i].equals(operatorMCC)) {
                        if (prefixOperators != null) {
                            if (networks.length == prefixOperators.length) {
                                smsPrefix = prefixOperators[i];
                            }
                        }
                        if (sendMessageTexts != null) {
                            sendSmsText = (i < sendMessageTexts.length) ? sendMessageTexts[i] : sendMessageTexts[0];
                        }
                        smsEnabled = true;
                        break;
                    }
                }
                // With a non-empty CMCC list, a device whose code matches no entry, including a
                // null property, gets SMS sending turned off.
                if (!smsEnabled) {
                    SmsSender.enabled = false;
                }
            }
        }

        wapLink = config.getString("WapLink");
        // WAP_UJAD names an application property whose value replaces WapLink. "FALSE", the
        // literal key name, or a missing property leaves WapLink unchanged.
        String deltaURL = config.getString("WAP_UJAD");
        if (!deltaURL.equals("FALSE") && !deltaURL.equals("WAP_UJAD")) {
            String deltaURLUlrAddress = Main.midlet.getAppProperty(deltaURL);
            if (deltaURLUlrAddress != null) {
                wapLink = deltaURLUlrAddress;
            }
        }

        hurl = config.getString("HURL");
        if (!hurl.equals("HURL")) {
            hurlEnabled = true;
        }
        if (config.getInt("DFHS", 1) == 0) {
            hsEnabled = false;
        }

        config.getInt("MB", LayoutConstants.sequence.length);
        timer = System.currentTimeMillis() - timer;
        // The rest of the 1.5 s is slept only when the provider splash is showing. For example,
        // 400 ms of loading sleeps another 1100 ms.
        if (timer < 1500L & state == 2) {
            try {
                Thread.sleep(1500L - timer);
            } catch (InterruptedException e) {
            }
        }
        // The first splash image is dropped and garbage is collected before the second logo loads,
        // so only one splash image is in memory at a time.
        state = 0;
        logo = null;
        System.gc();
        timer = System.currentTimeMillis();
        logo = loadImage("/res/herocraft");
        state = 1;
        Main.canvas.refresh();
        timer = System.currentTimeMillis() - timer;
        // The second logo is always held for at least 1.5 s counted from its own load, whichever
        // splash came first.
        if (timer < 1500L) {
            try {
                Thread.sleep(1500L - timer);
            } catch (InterruptedException e) {
            }
        }
        state = 0;
        logo = null;
        System.gc();
        // State 3 with subState 3 draws drawLogo's screen. The header image falls back to
        // menu.pack when no loose file exists.
        state = 3;
        subState = 3;
        logo = loadImage("/res/back");
        platformImage = loadImage("/res/platform");
        headerImage = loadImage("/res/header0");
        if (headerImage == null) {
            try {
                headerImage = ImagePack.loadImage("header0", "/res/menu.pack");
            } catch (Exception e) {
            }
        }
        Main.canvas.refresh();
        // State goes back to 0 but subState stays 3, so a repaint requested during the rest of
        // loading redraws the logo screen under the progress bar.
        state = 0;
        borderImages = new Sprite[3];
        // A border image that fails to load stays null in the array, and every image after it in
        // the try block stays null too.
        try {
            borderImages[0] = new Sprite(ImagePack.loadImage("border-v", "/res/game.pack"));
            borderImages[1] = new Sprite(ImagePack.loadImage("border-h", "/res/game.pack"));
            borderImages[2] = new Sprite(ImagePack.loadImage("borderV", "/res/game.pack"));
        } catch (Exception e) {
        }
        // Layout runs before the wrapping below, and every dialog text is wrapped to
        // InfoScreen.listRect[2].
        InfoScreen.layout(false);
        quitGameMenu = InfoScreen.wrapText(InfoScreen.listRect[2], config.getString("STR_QUIT_GAME"));
        wapOpenMenu = InfoScreen.wrapText(InfoScreen.listRect[2], config.getString("STR_WAP_OPEN"));
        quitAppMenu = InfoScreen.wrapText(InfoScreen.listRect[2], config.getString("STR_QUIT_APP"));
        sendSmsMenu = InfoScreen.wrapText(InfoScreen.listRect[2], sendSmsText);
        // Purchase settings apply only when SBLNum exists. A missing SBL_SMSC or the value "n/a"
        // selects the single-operator form; otherwise the device's SMS centre picks one entry per
        // '|' list.
        if (config.values.get("SBLNum") != null) {
            String sbl_smsc = (String) (config.values.get("SBL_SMSC"));
            if (sbl_smsc != null && sbl_smsc.equals("n/a")) {
                sbl_smsc = null;
            }
            if (sbl_smsc == null) {
                String sblCost = config.getString("SBLCost");
                String[] sblFullText = Config.split(config.getString("STR_SBL_Text"), '{');
                // The prompt is the text before the '{', then the cost, then the second part minus
                // its first two characters. For example, the parts "Buy for " and "0} now" with
                // cost "99" give "Buy for 99 now".
                sblFullText[1] = sblFullText[1].substring(2);
                sblBuyMenu = InfoScreen.wrapText(InfoScreen.listRect[2], sblFullText[0] + sblCost + sblFullText[1]);
                buyNumber = config.getString("SBLNum");
                buyText = config.getString("SBLText");
                buyLabel = config.getString("STR_BUY");
                sblEnabled = true;
            } else {
                // pick the purchase settings matching the device's SMS centre
                String[] sbl_smscs = Config.split(sbl_smsc, '|');
                String systemSMSC = System.getProperty("wireless.messaging.sms.smsc");
                // A leading '+' is removed so the configured prefixes are compared without it.
                if (systemSMSC.startsWith("+")) {
                    systemSMSC = systemSMSC.substring(1);
                }
                // The loop never breaks, so the last matching prefix wins. For example, prefixes
                // "12|1" against SMSC "+123" match both entries and the settings at index 1 are
                // used. Each '|' list has to have an entry at every matched index.
                for (int i = 0; i < sbl_smscs.length; i++) {
                    if (systemSMSC.startsWith(sbl_smscs[i])) {
                        String[] sblNumbers = Config.split(config.getString("SBLNum"), '|');
                        String[] sblTexts = Config.split(config.getString("SBLText"), '|');
                        String[] sblCosts = Config.split(config.getString("SBLCost"), '|');
                        String[] sblFullText = Config.split(config.getString("STR_SBL_Text"), '{');
                        // In this branch only the first character of the text after the '{' is
                        // dropped.
                        sblFullText[1] = sblFullText[1].substring(1);
                        sblBuyMenu = InfoScreen.wrapText(InfoScreen.listRect[2], sblFullText[0] + sblCosts[i] + sblFullText[1]);
                        buyNumber = sblNumbers[i];
                        buyText = sblTexts[i];
                        buyLabel = config.getString("STR_BUY");
                        sblEnabled = true;
                    }
                }
            }
        }
        smsOkMenu = InfoScreen.wrapText(InfoScreen.listRect[2], config.getString("STR_SMS_OK"));
        smsFailMenu = InfoScreen.wrapText(InfoScreen.listRect[2], config.getString("STR_SMS_FL"));
        sblFailMenu = InfoScreen.wrapText(InfoScreen.listRect[2], config.getString("STR_SBL_FAIL"));
        smsNumber = config.getString("SmsNumb");
        if (config.getInt("C32", 1) == 0) {
            appendChecksum = false;
        }
        // Uses STR_HTXT1 when WAP is disabled and STR_HTXT otherwise, matching the OK-only or
        // yes/no buttons that state 17 shows.
        htxtMenu = InfoScreen.wrapText(InfoScreen.listRect[2], config.getString("STR_HTXT" + (!GameCanvas.wapEnabled ? "1" : "")));
        // The back and platform images are freed once the loading screen is done; headerImage is
        // kept.
        logo = null;
        platformImage = null;
        System.gc();

        BackgroundScene.init();
        // When SPRESENT is "FALSE", the options menu ignores the sound toggle.
        if (config.getString("SPRESENT").equals("FALSE")) {
            InfoScreen.soundPresent = false;
        }
        mainMenu = new InfoScreen();
        mainMenu.parseEntries(config.getString("MENU_MAIN"));
        // Entry 1 resumes the current game. It starts disabled and is enabled only by pauseGame
        // during play, or when the abandon-game dialog is declined.
        mainMenu.entryEnabled[1] = false;
        optionMenu = new InfoScreen();
        // Initial option flags: entries 0, 2 and 3 on and entry 1 off. Saved settings may
        // overwrite entries 0 to 2.
        boolean[] optionConfig = new boolean[4];
        optionConfig[0] = true;
        optionConfig[1] = false;
        optionConfig[2] = true;
        optionConfig[3] = true;
        optionMenu.setEntries(config.getString("MENU_OPTION"), optionConfig);
        // Keeps the first column of the last option entry.
        optionEntry = optionMenu.entries[optionMenu.entries.length - 1][0];
        worldMenu = new InfoScreen();
        worldMenu.parseEntries(config.getString("WORLD_NAME"));

        // Runs after the menus exist because it writes their entryEnabled arrays. The sound toggle
        // and easy mode are then taken from what it loaded.
        loadSettings();
        optionMenu.entryEnabled[1] = SoundManager.enabled;
        GamePlay.easyMode = optionMenu.entryEnabled[2];
        // Queues the menu tune, which update starts about one second after its first frame.
        restartSndPending = true;
        state = 7;
        subState = 0;
        ready = true;
    }

    static void destroy() {
        // Settings are saved before anything is released. Afterwards sound is null, so neither
        // update nor playSound may run.
        saveSettings();

        sound.release();
        sound = null;
        mainMenu.release();
        optionMenu.release();
        worldMenu.release();
        BackgroundScene.release();
    }


    /**
     * Draws the back image with anchor 17 (HCENTER|TOP). When that image is gone but the header
     * and platform remain, it draws the background scene instead. It then puts the platform at the
     * bottom with anchor 40 (BOTTOM|RIGHT) and the header at the top with anchor 20 (TOP|LEFT).
     */
    private static void drawLogo(Graphics graphics) {
        int logoX, platformX;
        if (logo != null) {
            graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
            graphics.drawImage(logo, GameCanvas.screenWidth >> 1, 0, 17);
        } else if (headerImage != null & platformImage != null) {
            BackgroundScene.render(graphics);
        }
        logoX = 0;
        platformX = GameCanvas.screenWidth;
        // Because the shift binds looser than the subtraction, this is (width - header width) / 2,
        // which centres the header. For example, a 176 px screen and a 120 px header give x = 28,
        // and a 100 px platform gets its right edge at 138. On a screen under 160 px with a
        // platform, the header stays at x 0 and the platform is drawn flush right.
        if (GameCanvas.screenHeight >= 160 || platformImage == null) {
            if (headerImage != null) {
                logoX = GameCanvas.screenWidth - headerImage.getWidth() >> 1;
            }
            if (platformImage != null) {
                platformX = GameCanvas.screenWidth + platformImage.getWidth() >> 1;
            }
        }
        if (platformImage != null) {
            graphics.drawImage(platformImage, platformX, GameCanvas.screenHeight, 40);
        }
        if (headerImage != null) {
            graphics.drawImage(headerImage, logoX, 0, 20);
        }
    }

    /**
     * Draws the current state, unless the state's images are still missing. In that case it only
     * sets a pending flag and returns, and the next update does the loading.
     */
    final void paint(Graphics graphics) {
        // menu screens need the menu images loaded first
        if (((state == 7) | (state == 8) | (state == 9) | (state == 4) | (state == 11) | (state == 12) | (state == 5) | (state == 10) | (state == 16)) & !InfoScreen.assetsLoaded) {
            pendingMenuOverlay = true;
            return;
        }
        // the game screen needs its sprites loaded first
        if (state == 6 & !GamePlay.loaded & GamePlay.state != 9) {
            pendingLoadOverlay = true;
            return;
        }
        // Every state above 3 draws the background scene first, and the screen for that state is
        // drawn over it.
        if (state > 3) {
            BackgroundScene.render(graphics);
        }
        switch (state) {
            case 0: {
                // State 0 draws nothing until progressVisible is set elsewhere.
                if (progressVisible) {
                    if (repaintPending) {
                        if (subState == 3) {
                            drawLogo(graphics);
                        } else if (subState == 6) {
                            BackgroundScene.render(graphics);
                            mainMenu.paint(graphics);
                        } else if (subState == 4) {
                            BackgroundScene.render(graphics);
                        }
                        repaintPending = false;
                    }
                    if (progressBars[0] != null) {
                        // The frame is centred horizontally at the bottom of the screen. The first
                        // lamp is 14 px in from the frame's left edge, and each next lamp is 8 px
                        // to the right; the vertical offset comes from
                        // LayoutConstants.progressLampY for the chosen image.
                        int i2 = loadProgress / 14;
                        int i3 = GameCanvas.screenWidth - progressBars[0].getWidth() >> 1;
                        int i4 = GameCanvas.screenHeight - progressBars[0].getHeight();
                        graphics.drawImage(progressBars[0], i3, i4, 20);
                        i3 += 14;
                        int i5 = 0;
                        while (i5 < 7) {
                            int i6 = i5 <= i2 ? 2 : 1;
                            graphics.drawImage(progressBars[i6], i3, i4 + LayoutConstants.progressLampY[i6], 20);
                            i5++;
                            i3 += 8;
                        }
                    }
                }
                break;
            }
            case 1:
                // Anchor 3 (HCENTER|VCENTER) centres the splash on the screen's midpoint.
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (logo != null) {
                    graphics.drawImage(logo, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                }
                break;
            case 2:
                graphics.setColor(bgColor);
                graphics.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                graphics.fillRect(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
                if (logo != null) {
                    graphics.drawImage(logo, GameCanvas.screenWidth >> 1, GameCanvas.screenHeight >> 1, 3);
                }
                break;
            case 3:

                drawLogo(graphics);

                break;
            case 4:
            case 5:
            case 11:
            case 12: {
                // These four states share one painter, but update runs a different handler for
                // each of them.
                InfoScreen.paintMessage(graphics);
                break;
            }
            case 6: {
                if (GamePlay.state != 9) {
                    GamePlay.paint(graphics);
                    PanelHud.drawHud(graphics);
                }
                break;
            }
            case 7:
                mainMenu.paint(graphics);
                break;
            case 8:
                optionMenu.paint(graphics);
                break;
            case 9: {
                worldMenu.paint(graphics);

                break;
            }
            case 10: {
                // Name entry is drawn only when the score table is loaded and the score is higher
                // than the table's last value.
                if (InfoScreen.hiscoreScores != null && InfoScreen.hiscoreScores[InfoScreen.hiscoreScores.length - 1] < GamePlay.score) {
                    InfoScreen.paintNameEntry(graphics);
                }
                break;
            }
            case 13:
                // Each dialog state clears the title before drawing its wrapped text.
                InfoScreen.title = "";
                InfoScreen.showText(graphics, wapOpenMenu);
                break;
            case 14:
                InfoScreen.title = "";
                InfoScreen.showText(graphics, quitGameMenu);
                break;
            case 15:
                InfoScreen.title = "";
                InfoScreen.showText(graphics, quitAppMenu);
                break;
            case 16:
                InfoScreen.title = "";
                InfoScreen.showText(graphics, sendSmsMenu);
                break;
            case 17: {
                InfoScreen.title = "";
                // With WAP on, the page offers yes and no; without it, a single OK. This matches
                // the choices update accepts in state 17.
                String str0 = yesText, str1 = noText;
                if (!GameCanvas.wapEnabled) {
                    str0 = okText;
                    str1 = null;
                }
                InfoScreen.showTextPage(graphics, htxtMenu, str0, str1);
                break;
            }
            case 18: {
                InfoScreen.title = "";
                InfoScreen.showTextPage(graphics, smsOkMenu, okText, null);
                break;
            }
            case 19: {
                InfoScreen.title = "";
                InfoScreen.showText(graphics, smsFailMenu);
                break;
            }
            case 20: {
                InfoScreen.title = "";
                InfoScreen.showText(graphics, sblBuyMenu);
                break;
            }
            case 21: {
                InfoScreen.title = "";
                InfoScreen.showTextPage(graphics, sblFailMenu, okText, null);
                break;
            }
        }
    }

    /**
     * Each call does exactly one of three things: load the pending menu images, load the pending
     * game images, or run a normal frame. A normal frame handles at most one sound request and
     * then runs the handler for the current state.
     */
    final void update() {
        frameTime = System.currentTimeMillis();
        if (pendingMenuOverlay) {
            // Without lag compensation, the game sprites are released first so the two image sets
            // are not in memory together; yieldThread collects garbage and sleeps 100 ms.
            if (!lagCompensation) {
                GamePlay.releaseSprites();
                yieldThread();
            }
            InfoScreen.loadImages();
            Main.lastFrameTime = System.currentTimeMillis();
            pendingMenuOverlay = false;
            yieldThread();
        } else if (pendingLoadOverlay) {
            if (!lagCompensation) {
                InfoScreen.unloadImages();
                yieldThread();
            }
            // If GamePlay is ready, only its sprites are reloaded; otherwise the board is laid
            // out.
            if (GamePlay.ready) {
                GamePlay.loadSprites();
            } else {
                GamePlay.layoutBoard(false);
            }
            Main.lastFrameTime = System.currentTimeMillis();
            pendingLoadOverlay = false;
            yieldThread();
        } else {
            if (reinitSndPending) {
                // The old manager is stopped and released, memory is collected, and there is a 100
                // ms pause before a new manager is built with the same priority.
                if (sound != null) {
                    sound.stop();
                }
                sound.release();
                sound = null;
                System.gc();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                }
                initSound();
                reinitSndPending = false;
            } else if (stopSndPending) {
                if (sound != null) {
                    sound.stop();
                }
                stopSndPending = false;
            } else if (restartSndPending) {
                // restart the background tune one second after the request
                if (timeoutStart == -1L) {
                    // The first frame only starts the timer. The tune starts on the first frame
                    // more than 1000 ms later, so the real delay is rounded up to the frame
                    // interval.
                    timeoutStart = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - timeoutStart > 1000L) {
                    sound.stop();
                    sound.play(0, -1);
                    restartSndPending = false;
                    timeoutStart = -1L;
                }
            }
            BackgroundScene.update();

            switch (state) {
                case 4: {
                    // Help, hiscores, stats and credits each run until their handler reports that
                    // they are done.
                    if (InfoScreen.runHelp()) {
                        state = 7;
                    }
                    break;
                }
                case 5: {
                    int res;
                    res = InfoScreen.runHiscores();
                    if (res == 0) {
                        state = 7;
                    }
                    break;
                }
                case 6: {
                    GamePlay.update();
                    break;
                }
                case 7: {
                    // Key codes are checked in the main menu only while a game can be resumed.
                    if (mainMenu.entryEnabled[1]) {
                        CodeDetector.checkKeyHistory();
                    }
                    if (mainMenu.handleInput()) {
                        // Entry 0 starts a new game. If a game is resumable and the abandon dialog
                        // has not already been answered yes, it opens that dialog (state 14)
                        // instead. Otherwise it opens the world menu with returnState 6, so
                        // choosing a world starts play.
                        switch (mainMenu.selectedIndex) {
                            case 0:
                                if (mainMenu.entryEnabled[1]) {
                                    if (sblMode == 1 || !mainMenu.entryEnabled[1]) {
                                        mainMenu.entryEnabled[1] = false;
                                        GamePlay.state = 7;
                                    } else {
                                        state = 14;
                                        break;
                                    }
                                }
                                state = 9;
                                returnState = 6;
                                break;
                            case 1:
                                // Resume returns to play. It stops the tune, cancels any timed
                                // restart, and queues a stop so that sound stays off.
                                if (mainMenu.entryEnabled[1]) {
                                    mainMenu.entryEnabled[1] = false;
                                    state = 6;
                                    sound.stop();
                                    restartSndPending = false;
                                    timeoutStart = -1;
                                    stopSndPending = true;
                                }
                                break;
                            case 2:
                                state = 8;
                                break;
                            case 3:

                                state = hurlEnabled ? 17 : 5;

                                break;
                            case 4:

                                // Clears InfoScreen.textLines before entering the help screen.
                                InfoScreen.textLines = null;
                                state = 4;

                                break;
                            case 5:

                                state = 12;

                                break;
                            case 6:
                                // Without WAP, this case falls through into case 7, so entry 6
                                // also opens the quit dialog.
                                if (GameCanvas.wapEnabled) {
                                    state = 13;
                                    break;
                                }
                            case 7:
                                state = 15;
                                break;
                        }
                    }
                    // The first back press moves the highlight to the last entry; a back press
                    // while that entry is highlighted opens the quit dialog.
                    if (KeyInput.back) {
                        if (mainMenu.selectedIndex != mainMenu.entryEnabled.length - 1) {


                            mainMenu.selectEntry(mainMenu.entryEnabled.length - 1);
                        } else {
                            state = 15;
                        }
                    }
                    // Keys are cleared on every menu frame so one press is not handled twice.
                    clearKeys();
                    break;
                }
                case 8: {
                    if (optionMenu.handleInput()) {
                        // Entry 0 toggles a flag. Entry 1 toggles sound only when sound is
                        // present; turning it on queues a restart one second later.
                        if (optionMenu.selectedIndex == 0) {
                            optionMenu.entryEnabled[0] = !optionMenu.entryEnabled[0];
                        } else if (optionMenu.selectedIndex == 1 && InfoScreen.soundPresent) {
                            SoundManager.enabled = (optionMenu.entryEnabled[optionMenu.selectedIndex] = !SoundManager.enabled);
                            if (SoundManager.enabled) {
                                restartSndPending = true;
                            } else {
                                sound.stop();
                            }
                        }
                        // With the four entries set up in loadConfig, length-2 is entry 2 (easy
                        // mode) and the last entry saves and returns to the main menu.
                        if (optionMenu.selectedIndex == optionMenu.entries.length - 2) {
                            GamePlay.easyMode = (optionMenu.entryEnabled[optionMenu.selectedIndex] = !optionMenu.entryEnabled[optionMenu.selectedIndex]);
                        } else if (optionMenu.selectedIndex == optionMenu.entries.length - 1) {
                            saveSettings();
                            state = 7;
                        }
                    }
                    if (KeyInput.back) {
                        saveSettings();
                        state = 7;
                    }
                    clearKeys();
                    break;
                }
                case 9: {
                    CodeDetector.checkKeyHistory();
                    // A matched code unlocks every world once and then clears the flag.
                    if (CodeDetector.codeMatched) {
                        for (int i2 = 0; i2 < worldMenu.entryEnabled.length; i2++) {
                            worldMenu.entryEnabled[i2] = true;
                        }
                        CodeDetector.codeMatched = false;
                    }
                    if (worldMenu.handleInput()) {
                        // Choosing an enabled world from a new game resets the score and counters
                        // and sets levelIndex to the entry minus one; for example, entry 3 gives
                        // level 2. returnState is then reset to 7.
                        if (worldMenu.entryEnabled[worldMenu.selectedIndex]) {
                            if (returnState == 6) {
                                GamePlay.levelIndex = worldMenu.selectedIndex - 1;
                                GamePlay.score = 0;
                                GamePlay.bonusCounter = 0;
                                GamePlay.nextLevel = 0;
                                sound.stop();
                            }
                            state = returnState;
                            returnState = 7;
                        } else if (sblEnabled) {
                            state = 20;
                        }
                    }
                    if (KeyInput.back) {
                        state = 7;
                    }
                    clearKeys();
                    break;
                }
                case 10: {
                    // A score higher than the table's last value goes through name entry first.
                    // After that the flow goes to the link page or the hiscores, unless SMS is
                    // enabled, which sends it to the score SMS dialog instead.
                    if (InfoScreen.hiscoreScores[InfoScreen.hiscoreScores.length - 1] < GamePlay.score) {
                        if (InfoScreen.updateNameEntry()) {
                            InfoScreen.addHiscore(InfoScreen.playerName, GamePlay.score);
                            state = hurlEnabled ? 17 : 5;
                            if (SmsSender.isEnabled()) {
                                state = 16;

                                return;
                            }
                        }
                    } else {
                        state = hurlEnabled ? 17 : 5;
                        if (SmsSender.isEnabled()) {
                            state = 16;

                            return;
                        }
                    }
                    break;
                }
                case 11: {
                    if (InfoScreen.runStats()) {
                        // After a game over, the world after the current level is unlocked if one
                        // exists. For example, levelIndex 2 with five entries unlocks entry 3.
                        if (GamePlay.gameOver & worldMenu.entryEnabled.length > GamePlay.levelIndex + 1) {
                            worldMenu.entryEnabled[GamePlay.levelIndex + 1] = true;
                        }
                        saveSettings();
                        state = returnState;
                        clearKeys();
                    }
                    break;
                }
                case 12: {
                    if (InfoScreen.runCredits()) {
                        // The credits logo is freed when the credits finish.
                        InfoScreen.logoImage = null;
                        System.gc();
                        state = 7;
                        clearKeys();
                    }
                    break;
                }
                case 13: {
                    // A positive choice ends the dialog, and choice 1 is the confirming button. If
                    // the WAP link opens, the main loop is stopped.
                    int choice = InfoScreen.handleExitKeys();
                    if (choice > 0) {
                        state = 7;
                        clearKeys();
                        if (choice == 1) {
                            if (GameCanvas.openWapLink()) {
                                Main.isRunning = false;
                            }
                        }
                    }
                    break;

                }
                case 14: {
                    // Yes sets sblMode to 1, drops the resumable game and opens the world menu for
                    // a new game. No keeps the game resumable and highlights the resume entry.
                    int choice = InfoScreen.handleExitKeys();
                    if (choice > 0) {
                        sblMode = 0;
                        state = 7;
                        clearKeys();
                        if (choice == 1) {
                            sblMode = 1;
                            mainMenu.entryEnabled[1] = false;
                            GamePlay.state = 7;
                            state = 9;
                            returnState = 6;
                            break;
                        } else {
                            mainMenu.entryEnabled[1] = true;
                            mainMenu.handleInput();
                            mainMenu.selectEntry(1);
                            break;
                        }
                    }
                    break;
                }
                case 15: {
                    int choice = InfoScreen.handleExitKeys();
                    if (choice > 0) {
                        state = 7;
                        clearKeys();
                        if (choice == 1) {
                            Main.isRunning = false;
                        }
                    }
                    break;
                }
                case 16: {
                    // The text scrolls only when its line count times the font height is greater
                    // than a third of dialogRect[0] plus dialogRect[2]. For example, 10 lines of
                    // 12 px give 120, which exceeds (10 + 200) / 3 = 70.
                    if (sendSmsMenu.length * BitmapFont.getHeight2() > (InfoScreen.dialogRect[0] + InfoScreen.dialogRect[2]) / 3) {
                        InfoScreen.processKeys(false);
                    }
                    int choice = InfoScreen.handleExitKeys();
                    if (choice > 0) {
                        clearKeys();
                        if (choice == 1) {
                            // score report message, optionally followed by a checksum
                            String string = Main.midlet.getAppProperty("PartnerID");
                            if (string != null) {
                                // With a PartnerID property, the message is the prefix, the
                                // partner, " HBR2 ", the score and a trailing space. Otherwise it
                                // is the prefix and the score, plus "++" when the checksum is on.
                                // For example, prefix "S" and score 150 give "S150++" followed by
                                // the checksum of that string.
                                string = smsPrefix + string + " HBR2 " + GamePlay.score + " ";
                            } else {
                                string = smsPrefix + GamePlay.score;
                                if (appendChecksum) {
                                    string += "++";
                                }
                            }
                            if (appendChecksum) {
                                string += Checksum.compute(string);
                            }
                            System.out.println(string);
                            // A successful send goes to the sent page (state 18); a failed send
                            // goes to the retry dialog (state 19).
                            state = SmsSender.sendSms(smsNumber, string) ? 18 : 19;
                        } else {


                            // Declining goes to the link page, or prepares and shows the hiscores.
                            state = hurlEnabled ? 17 : 5;
                            if (!hurlEnabled) {
                                InfoScreen.prepareHiscores();
                            }
                        }
                    }
                    break;
                }
                case 17: {
                    int choice = InfoScreen.handleExitKeys();
                    // With WAP on, yes opens the link and stops the main loop only if the link
                    // opened; otherwise the page stays. No returns to the menu. Without WAP, OK
                    // returns to the menu.
                    if (GameCanvas.wapEnabled) {
                        if (choice == 1) {
                            if (GameCanvas.openWapLink()) {
                                Main.isRunning = false;
                            }
                        } else if (choice == 2) {
                            state = 7;
                        }
                    } else if (choice == 1) {
                        state = 7;
                    }
                    break;

                }
                case 18: {
                    int choice = InfoScreen.handleExitKeys();
                    if (choice > 0) {
                        state = hurlEnabled ? 17 : 5;

                        if (!hurlEnabled) {
                            InfoScreen.prepareHiscores();
                        }
                    }
                    break;
                }
                case 19: {
                    int choice = InfoScreen.handleExitKeys();
                    if (choice > 0) {
                        // Choice 1 goes back to the SMS dialog to try again; any other choice
                        // continues to the link page or the hiscores.
                        if (choice == 1) {
                            state = 16;
                        } else {
                            state = hurlEnabled ? 17 : 5;

                            if (!hurlEnabled) {
                                InfoScreen.prepareHiscores();
                            }
                        }
                    }
                    break;
                }
                case 20: {
                    // The purchase dialog scrolls by the same rule as the SMS dialog.
                    if (sblBuyMenu.length * BitmapFont.getHeight2() > (InfoScreen.dialogRect[0] + InfoScreen.dialogRect[2]) / 3) {
                        InfoScreen.processKeys(false);
                    }
                    int choice = InfoScreen.handleExitKeys();
                    if (choice > 0) {
                        clearKeys();
                        if (choice == 1) {
                            String buyMessage = buyText;
                            // The buy message gets the HC-MP-suffix application property appended
                            // after a space when that property is set.
                            if (Main.midlet.getAppProperty("HC-MP-suffix") != null) {
                                buyMessage = buyText + " " + Main.midlet.getAppProperty("HC-MP-suffix");
                            }
                            // A successful send unlocks the world that is highlighted in the world
                            // menu; a failed send shows the failure page (state 21).
                            if (SmsSender.sendSms(buyNumber, buyMessage)) {
                                worldMenu.entryEnabled[worldMenu.selectedIndex] = true;
                                state = 9;
                            } else {
                                state = 21;
                            }
                        } else {
                            state = 9;
                        }
                    }
                    break;
                }
                case 21: {
                    int choice = InfoScreen.handleExitKeys();
                    // Only the first button leaves the failure page.
                    if (choice > 0 && choice == 1) {
                        state = 9;
                    }
                    break;
                }
            }
        }
        frameTime = System.currentTimeMillis() - frameTime;
    }

    final void pauseGame() {
        // Before startup has finished, only the flags below are touched. Once ready, sound stops
        // at once or is queued to stop, and a game in progress switches to the main menu with
        // resume enabled and highlighted.
        if (ready) {
            if (stopSndInPause) {
                if (sound != null) {
                    sound.stop();
                }
            } else {
                stopSndPending = true;
            }
            sblMode = -1;
            if (state == 6) {
                mainMenu.entryEnabled[1] = true;
                mainMenu.handleInput();
                mainMenu.selectEntry(1);
                state = 7;
            }
        }
        // A stop and a timed restart are always queued, and both redraw flags are set, so the next
        // frames redraw the screen and restart the tune.
        clearKeys();
        stopSndPending = true;
        restartSndPending = true;
        InfoScreen.redrawPending = true;
        repaintPending = true;
        if (reinitSndInPause) {
            reinitSndPending = true;
        }
    }

    /**
     * Tries PNG first, then JPEG. It returns null when both attempts throw.
     */
    static Image loadImage(String path) {
        Image image = null;
        try {
            image = Image.createImage(path + ".png");
        } catch (Exception e) {
            try {
                image = Image.createImage(path + ".jpg");
            } catch (Exception e2) {
                return null;
            }
        }
        return image;
    }

    /**
     * index is a position in resourcePaths; the clip is played with a count of 1.
     */
    static void playSound(int index) {
        if (stopSndOnEnd) {
            sound.stop();
        }
        sound.play(index, 1);
    }

    static void clearKeys() {
        // Resets every key flag and the last key code so that no press carries over into the next
        // screen.
        KeyInput.leftSoft = KeyInput.back = KeyInput.fire = KeyInput.up = KeyInput.down = KeyInput.left = KeyInput.right = KeyInput.keyPending = false;
        KeyInput.lastKeyCode = 0;
    }

    // record layout: three option flags, world unlock flags, player name
    private static void loadSettings() {
        // Only record 1 is used. Three option flags come first, then one boolean for each world
        // entry from index 1 (entry 0 is not stored), then a length byte and the name's chars.
        // Five world entries give 3 + 4 + 1 + 2 × the name's length bytes.
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("CFG", true);
            if (store.getNumRecords() != 0) {
                byte record[] = store.getRecord(1);
                ByteArrayInputStream byteInput = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(byteInput);
                optionMenu.entryEnabled[0] = input.readBoolean();
                optionMenu.entryEnabled[1] = SoundManager.enabled = input.readBoolean();
                optionMenu.entryEnabled[2] = input.readBoolean();
                for (int i2 = 1; i2 < worldMenu.entryEnabled.length; i2++) {
                    worldMenu.entryEnabled[i2] = input.readBoolean();
                }
                // The length is read as a signed byte. A name longer than 127 chars is written as
                // a negative number and reads back as an empty name.
                byte nameLength = input.readByte();
                InfoScreen.playerName = "";
                for (int i2 = 0; i2 < nameLength; i2++) {
                    InfoScreen.playerName += input.readChar();
                }
            } else {
                // On an empty store, sound is off and every world after entry 0 is locked. An
                // exception while reading keeps whatever values were already read.
                optionMenu.entryEnabled[1] = SoundManager.enabled = false;
                for (int i2 = 1; i2 < worldMenu.entryEnabled.length; i2++) {
                    worldMenu.entryEnabled[i2] = false;
                }
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    static void saveSettings() {
        RecordStore store = null;
        try {
            // Writes the same layout that loadSettings reads, using the live sound flag rather
            // than option entry 1. Any exception is swallowed, and the store is always closed.
            store = RecordStore.openRecordStore("CFG", true);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream output = new DataOutputStream(byteOutput);
            output.writeBoolean(optionMenu.entryEnabled[0]);
            output.writeBoolean(SoundManager.enabled);
            output.writeBoolean(optionMenu.entryEnabled[2]);
            for (int i2 = 1; i2 < worldMenu.entryEnabled.length; i2++) {
                output.writeBoolean(worldMenu.entryEnabled[i2]);
            }
            output.writeByte((byte) InfoScreen.playerName.length());
            for (int i2 = 0; i2 < InfoScreen.playerName.length(); i2++) {
                output.writeChar(InfoScreen.playerName.charAt(i2));
            }
            byte data[] = byteOutput.toByteArray();
            output.close();
            // The first save adds the record, which becomes record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    static void yieldThread() {
        // Collects garbage, yields and sleeps 100 ms. update uses it between the steps of its slow
        // image loading.
        System.gc();
        try {
            Thread.yield();
            Thread.sleep(100L);
        } catch (InterruptedException e) {
        }
    }
}
