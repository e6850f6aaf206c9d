/*
 * Runs a MIDP phone game as a single canvas screen: the player swings at animals and collects the
 * meat they drop. update() advances one tick of a state machine over modes 0 to 9: loading, main
 * menu, records, play, result, name entry, stage select, more games, credits and exit. draw()
 * paints whatever the current mode and its subState describe. Each update first handles a pause or
 * an open confirmation dialog, then reads keys for the current mode, then runs entry actions when
 * mode differs from previousMode, then runs the mode's step to get the next mode, and calls
 * onModeChange on a change. Play keeps 70 actor slots in parallel arrays: slot 0 is the player,
 * health below zero marks a free slot, and actorType/10 tells bodies (0), effects (1) and meat (2)
 * apart. Settings, unlocked stages and the five-row record table live in the static saveData
 * array, which loadSettings and saveSettings move to and from one record store record.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Most modes share one subState pattern: 1 fades in over about five ticks, 2 takes input, 3 is a
 * request to leave, and 4 fades out and then returns nextState or a fixed mode. subState is set to
 * -1 right after a mode change. Play mode instead uses 4 for its banners, 5 for the pause overlay
 * and 7 for its fade-out.
 */
final class GameScreen extends GameCanvas
{
    /**
     * Stage index saved when the pause menu's stage-select dialog is confirmed, so that Back on
     * the stage select screen can put stageIndex back to the stage still in progress.
     */
    private int savedStage = 0;
    private Font font;
    private Random random;
    /**
     * Loaded images by sheet index. The loading step fills slots 0 to 18 from the first 19 entries
     * of imageNames. drawSprite and drawSpriteRegion skip a null slot, so an image that is missing
     * simply draws nothing.
     */
    private Image[] images = new Image[19];
    /**
     * Indexed by playMusic's track number. Play uses tracks 1, 2 and 3, the main menu and the
     * credits screen use 7, and the records screen uses 8.
     */
    private static String[] musicNames = {"/start.mid", "/game.mid", "/clear.mid", "/miss.mid", "/hit.mid", "/kara.mid",
            "/get.mid", "/title.mid", "/record.mid", "/sel.mid", "/ok"};
    /**
     * Visible play panel: the screen minus twice GameConfig's margins on each axis. Screens draw
     * centred on centerX and centerY inside it, and draw() paints black over anything outside it.
     */
    private int panelWidth;
    private int panelHeight;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    /**
     * Fixed 18 px cell. It sizes the name-entry boxes and the records name columns, and sets the
     * goal ticker speed (cellWidth*3/8 = 6 px a tick).
     */
    private int cellWidth;
    private int fontHeight;
    /**
     * Current mode, 0 to 9. update() assigns it from the step's result only at its very end, so a
     * new mode's entry actions run during the next update call.
     */
    public static int mode;
    /**
     * Mode seen in the previous update. init sets it to -1 so the first update runs the entry
     * actions of mode 0.
     */
    private int previousMode;
    private int subState;
    /**
     * Mode to switch to once a fade-out ends. A menu item, dialog choice or ending banner sets it
     * before the fade starts.
     */
    private int nextState;
    private Command leftCommand = null;
    private Command rightCommand = null;
    /**
     * Ticks left before stopVibrate runs. vibrate() sets it to the duration rounded up to 100 ms
     * steps, and update counts it down once per call.
     */
    private int vibrateTicks;
    /**
     * Shared per-mode counter, reset on each mode entry. Fades use it as a step from 0 to 5, and
     * interactive screens wrap it to 0..7 for the bobbing arrows. Some screens count it up to 50
     * before leaving on their own.
     */
    private int tick;
    /**
     * Off-screen image the size of the panel. paintBackground draws tiles or a gradient into it
     * through bufferGraphics, and most screens blit it as their backdrop. Repainting it therefore
     * changes every later frame until the next paintBackground.
     */
    private Image bufferImage = null;
    private Graphics bufferGraphics = null;
    /**
     * Persistent state. [0] is sound, [1] vibration and [2] auto-attack; the three settings rows
     * toggle indexes 0 to 2. [4] is the index of the first uncleared stage, up to 26. [5..9] hold
     * the five best meat weights in descending order, and [10..24] hold three name keys per record
     * row, where 99 marks a row waiting for a name. Only indexes 1 to 24 go to the record store.
     */
    public static int[] saveData = new int[25];
    private SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Counts waitForResume calls. Its bit 1 makes the resume screen's text switch between black
     * and white every two calls.
     */
    private int animTick = 0;
    /**
     * Unit height for the resume screen; its white band is three of these tall.
     */
    private static int titleHeight = 21;
    private static String titleText = "Перевёл QuietFox";
    /**
     * Confirmation texts indexed by dialogChoice. draw() shows only column 0, and update acts on
     * choices 0, 1 and 3.
     */
    private static String[][] dialogOptions = {{"Переиграть этап?", ""}, {"Выбрать другой этап?", ""},
            {"Продолжить", "初始设置吗？"}, {"Выйти в меню?", ""}};
    /**
     * Index into dialogOptions of the open dialog. When the dialog is confirmed, update treats it
     * as the chosen action.
     */
    private int dialogChoice = -1;
    private boolean dialogOpen = false;
    /**
     * Soft-key labels saved by openDialog and restored when the dialog is cancelled.
     */
    private String savedLeftLabel;
    private String savedRightLabel;
    /**
     * Fixed size the dialog box is laid out against, independent of screenWidth and screenHeight.
     */
    private int dialogWidth = 240;
    private int dialogHeight = 240;
    /**
     * Last track and variant passed to playMusic. waitForResume replays them when a pause ends.
     */
    private static int musicId = 0;
    private static int musicVariant = 0;
    /**
     * Current soft-key labels as set by setSoftKeys. openDialog copies them before replacing them
     * with its own.
     */
    private String leftLabel = "";
    private String rightLabel = "";
    /**
     * Image file names; loadImage adds the leading slash and .png. Loading reads only entries 0 to
     * 18, one per loading tick from 1 to 19.
     */
    private String[] imageNames = {"chara0", "chara1", "chara2", "chara3", "chara4", "chara5",
            "title", "bg", "over", "face", "effect",
            "item", "figure", "bg0", "timeover", "combo",
            "p", "status", "menu", "start", "game", "clear", "miss",
            "hit", "kara", "get", "title", "record", "sel", "ok"};
    /**
     * Static, so the 1.5 s wait in showSplash happens once per class load even if mode 0 is
     * entered again.
     */
    private static boolean splashPending = true;
    private int loadProgress = 0;
    /**
     * Eight entries, matching menuCursor 0..7. The menu itself is drawn from a strip in image 18;
     * only entry 1's text width is used, to place the two arrows.
     */
    private String[] mainMenuItems = {"任务模式", "挑战模式", "更多游戏", "Опции", "Помощь", "РЕКОРДЫ", "АВТОРЫ", "退出"};
    private int menuCursor;
    /**
     * Set true once startStage has run and reset on entering the main menu. It decides whether
     * Back on the help or settings page returns to the pause page or closes the options overlay.
     */
    private boolean hasProgress = false;
    /**
     * Pause-page list. drawOptions shows this one in stage mode and retryMenuItems otherwise. Both
     * have five rows for pauseCursor 0..4, and handleOptionsInput acts on the row index, not on
     * the text.
     */
    private String[] stageMenuItems = {"Другой этап", "Продолжить", "Опции", "Помощь", "Выйти в меню"};
    private String[] retryMenuItems = {"Заново этап", "Вернуться", "Опции", "Помощь", "Выйти в меню"};
    private String[] settingsItems = {"Звук", "Вибрация", "Авто-атака"};
    private String[] onOffLabels = {"нет", "есть"};
    /**
     * Help text as five pages of seven lines, read at helpCursor*7 + i. drawOptions draws the
     * first line of each page in yellow as its heading.
     */
    private String[] helpLines = {
            "-ОБ ИГРЕ-",
            "Помогите пещерному человеку",
            "добыть себе пищу.",
            "В игре два режима:",
            "\"РЕЖИМ АРКАДЫ\"",
            "Прохождение уровней",
            "на выполнение задач.",
            "-ОБ ИГРЕ-",
            "\"РЕЖИМ ВЫЖИВАНИЯ\"",
            "Необходимо продержаться",
            "как можно дольше.",
            "С каждой волной",
            "появляется всё больше",
            "и больше зверей.",
            "-ОБ ИГРЕ-",
            "Звери будут всё сильнее",
            "и разнообразнее.",
            "Придётся очень постараться!",
            "",
            "",
            "",
            "-СПРАВКА-",
            "Управление с помощью",
            "навикея или кнопок.",
            "ОК/5 - удар топором.",
            "Так же можно включить",
            "в опциях игры",
            "функцию - АВТОУДАР.",
            "-СПРАВКА-",
            "Рекорды засчитываются",
            "только для режима",
            "Выживания.",
            "Комбо прерываются, если",
            "пройдёт около пяти",
            "секунд бездействия."
    };
    /**
     * Page of the options overlay: 0 is the pause list, 1 help, 2 settings.
     */
    private int optionsPage;
    private int pauseCursor;
    private int settingsCursor;
    private int helpCursor;
    /**
     * List drawn on the pause page; drawOptions picks it again on every call.
     */
    private String[] currentMenu = stageMenuItems;
    /**
     * Tells the records and more-games screens how they were reached. 0 waits for Back, and any
     * other value leaves on its own after 50 ticks. 2, used after name entry, also keeps
     * selectedSlot and skips starting the records music.
     */
    private int resultFlag;
    /**
     * Record row that blinks on the records screen, set by updateNameEntry; -1 highlights none.
     */
    private int selectedSlot;
    /**
     * Set to 1 when the last of the 26 stages is cleared. Stage select then shows the completion
     * picture instead of the stage list, and clears the flag when it fades back into the list.
     */
    private int allCleared;
    /**
     * Stage shown on the stage select screen. It stays -1 until that screen first opens, then
     * starts at the first uncleared stage, and it moves to the next stage after a clear.
     */
    private int stageIndex = -1;
    /**
     * Five text pieces per stage kind, read from stageKinds[stage]*5. The three lines are piece0 +
     * first target + piece1, piece2 + second target + piece3, and piece4, with stageTargets
     * supplying the numbers.
     */
    private String[] stageLabels = {
            "",
            " секунд, чтобы",
            " добыть ",
            " кг мяса",
            "",
            "убить ",
            "",
            "",
            " животных. ",
            "Звери не атакуют.",
            "",
            " секунд продержаться",
            "Зверей атаковать",
            "",
            "нельзя. Укусят!",
            "",
            " секунд, чтобы",
            "сделать ",
            " комбо.",
            "",
            "",
            " секунд, чтобы",
            "убить ",
            " зверей.",
            "",
            "",
            "",
            " добыть ",
            " кг мяса.",
            "Время не ограничено.",
            "",
            " секунд продержаться",
            "на охоте",
            "",
            "на пределе жизни.",
            "Вызов страху!",
            "",
            "Опасная охота!",
            "",
            "Динозавры идут!"
    };
    /**
     * Two numbers per stage, at stage*2 and stage*2+1, inserted into the stageLabels lines; -1
     * means no number. Stage 0 reads 60 and 3000, which match its stageConfig time limit and meat
     * goal.
     */
    private int[] stageTargets = {
            60, 3000, -1, 10, 30, -1, 60, 10, 60, 10, -1, 3000, 90, -1, -1, -1, 60, 5000, -1, 20, 45, -1,
            60, 20, 60, 15, -1, 5000, 60, -1, -1, -1, 60, 10000, -1, 20, 60, -1, 60, 30, 60, 25, -1, 8000, 20, -1, -1,
            -1, 60, 30, -1, 10000
    };
    /**
     * Text and behaviour kind per stage, 0 to 7. Kind 6 starts the player at 25 health. Kind 7
     * spawns only type 4 animals with multiplied health, drawn from sheet 5. Kinds 1, 5 and 7 show
     * a fixed 99 instead of a countdown.
     */
    private int[] stageKinds = {
            0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 0, 1, 2, 3, 4, 5, 6, 7, 4, 5
    };
    /**
     * Sheet column per frame, where frame = actorState*4 + animation phase. A -1 draws nothing,
     * which makes the hurt row (8..11) flicker. Frames 16..19 are the strike pose, reached by
     * adding 4 to an attack-row frame. Frame 20 is past the table, and only the shadow is drawn
     * for it.
     */
    private int[] animFrames = {
            0, 0, 1, 1, 0, 1, 0, 1, 4, -1, 4, -1, 2, 2, 2, 2, 3, 3, 3, 3};
    /**
     * Vertical bob for meat, indexed by actorTimer % 8 and doubled to pixels. It shifts a piece
     * down by up to 12 px and back every eight ticks.
     */
    private int[] bobOffsets = {0, 1, 3, 5, 6, 5, 3, 1};
    /**
     * Animal types for the spawn bag: four tiers of ten, read from tier*10. Tier 0 is all type 1.
     * Tier 3 holds three of type 4, two each of types 1 and 2, and three of type 3.
     */
    private int[] spawnTable = {
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 1, 2, 2, 2, 1, 1, 2, 2, 3, 3, 1, 2, 3, 3, 4, 4,
            4, 1, 1, 2, 2, 3, 3, 3};
    /**
     * Starting health by tier and animal type, read at tier*4 + type - 1. Example: tier 2 and type
     * 3 read index 10, giving 8 health.
     */
    private int[] enemyHealth = {1, 2, 3, 4, 1, 4, 4, 4, 2, 4, 8, 8, 3, 5, 10, 16};
    /**
     * Damage an animal's strike does to the player, with the same layout as enemyHealth. Example:
     * tier 1 and type 2 read index 5, giving 5, or 10 when enemyAttack doubles it.
     */
    private int[] damageTable = {2, 2, 2, 2, 2, 5, 5, 5, 3, 6, 10, 10, 4, 8, 12, 16};
    /**
     * Six spawn points as (x, y) pairs in units, shifted left by 8 into actor coordinates. x is
     * -75 or 75, outside the player's ±44 range, so animals walk in from the sides.
     */
    private int[] spawnPositions = {-75, -8, -75, 16, -75, 40, 75, -8, 75, 16, 75, 40};
    /**
     * Kills needed in endless mode to leave huntType 0, 1 and 2. The -1 entries are not reached,
     * because the check only runs while huntType < 3.
     */
    private int[] thresholds = {30, 60, 100, -1, -1};
    /**
     * Body width in units for actorType 0 to 4, where 0 is the player. It sizes collision boxes,
     * swing boxes, pickup reach and the edge zones animals keep to.
     */
    private int[] bodyWidths = {12, 12, 24, 28, 32};
    /**
     * Height above the feet, in units, at which spawnHitEffect starts the effect, per actorType.
     */
    private int[] hitEffectHeights = {14, 7, 14, 6, 6};
    /**
     * This table and the two below are indexed by meat size 0..3 (actorType - 20). meatReach
     * widens the pickup reach and spreads a double drop apart.
     */
    private int[] meatReach = {8, 12, 16, 20};
    private int[] scoreBase = {40, 80, 160, 320};
    private int[] meatBase = {4, 8, 16, 32};
    /**
     * Two banner lines per endless huntType, read at huntType*2. 0 to 3 introduce waves, 4 to 6
     * end a run by death, and 7 to 9 end it by running out of time.
     */
    private String[] huntMessages = {
            "Начинается великая", "Охота.", "Олени идут!",
            "Они бодаются!", "Кабаны идут!",
            "Их клыки опасны!",
            "Мамонты идут!", "Растопчат запросто!",
            "Голодный и злой герой", "побрёл в пещеру!!!",
            "Голодный и злой герой", "поплёлся в пещеру...",
            "Не удалось добыть", "мяска человеку...",
            "Получить через него!",
            "Свирепые звери!", "Зверьё здесь?",
            "Кусок пирога!", "Лютый зверь здесь!",
            "Ха-ха-ха-ха!"
    };
    /**
     * Twelve colour pairs for the gradient in paintBackground, read as pair n at n*2 and n*2+1.
     */
    private int[] colorTable = {
            11519, 13749247, 7082495, 13357311, 8388863, 13424895, 11141375,
            13946111, 13107440, 13479920, 13831378, 15116287, 11341947,
            15891442, 13172859, 16749801, 14876774, 16751084, 13893702,
            16750244, 15204391, 16758934, 14352384, 16750423
    };
    // six values per stage: goal type, goal amount, fail rule, time limit, rule flags, enemies on screen
    private int[] stageConfig = {
            0, 3000, 1, 60, 0, 5,
            1, 10, 2, 0, 0, 5,
            4, 30, 0, 0, 3, 5,
            2, 10, 1, 60, 0, 5,
            1, 10, 1, 60, 0, 5,
            0, 3000, 2, 0, 0, 5,
            3, 0, 1, 90, 0, 5,
            1, 1, 0, 0, 2, 1,
            0, 5000, 1, 60, 0, 6,
            1, 20, 2, 0, 0, 6,
            4, 45, 0, 0, 3, 6,
            2, 20, 1, 60, 0, 6,
            1, 15, 1, 60, 0, 6,
            0, 5000, 2, 0, 0, 6,
            3, 0, 1, 60, 0, 6,
            1, 2, 0, 0, 2, 2,
            0, 10000, 1, 60, 0, 7,
            1, 20, 2, 0, 0, 6,
            4, 60, 0, 0, 3, 6,
            2, 30, 1, 60, 0, 6,
            1, 25, 1, 60, 0, 6,
            0, 8000, 2, 0, 0, 6,
            3, 0, 1, 20, 0, 6,
            1, 3, 0, 0, 2, 3,
            1, 30, 1, 60, 0, 6,
            0, 10000, 2, 0, 0, 6
    };
    /**
     * 0 is the endless run; 1 is a numbered stage chosen by stageSelect.
     */
    private int stageMode;
    /**
     * True while the options overlay replaces the playfield in drawGame.
     */
    private boolean popupShown;
    private boolean stageFlag;
    /**
     * True while a swing started by the attack key or by auto-attack is in progress. Auto-attack
     * does not start another swing while it is set.
     */
    private boolean attacking;
    /**
     * Ticks during which the player cannot be struck. It is set to 5 after a hit and when the hurt
     * knockback ends. Animals do not start a windup while it is positive, and the player sprite
     * blinks.
     */
    private int invulnerableTicks;
    /**
     * Damage of the current swing, set on release. A tap gives 1, a short hold gives 2, and longer
     * holds give a multiple of 5 up to 20. 5 or more also knocks the animal back harder and
     * enlarges the swing box.
     */
    private int chargeLevel;
    /**
     * Ticks left in the dash that follows a charged swing, one tick per 5 of charge. Reaching an
     * edge or running into a body cancels it.
     */
    private int dashTicks;
    /**
     * Play clock in ticks, ten per displayed second, capped at 6000.
     */
    private int playTicks;
    /**
     * Animation phase 0..119, advanced on each play-mode update. Drawing uses it modulo 4 or 2,
     * and chasing heavy animals use its parity.
     */
    private int animCycle;
    /**
     * Value from 0 to 5 that scales animal aggression, speed and windup length. Endless mode
     * raises it as killTarget grows; stages fix it from the stage number.
     */
    private int difficulty;
    /**
     * Meat collected in kg, which is also the score. It is capped at 999999 in endless mode and
     * 99999 in stages, matching the 6 and 5 digits the HUD draws.
     */
    private int meatWeight;
    private int kills;
    /**
     * Counts toward the next one-point health drain, which happens every third play tick. A pickup
     * sets it to -18, so the next drain comes 21 ticks later.
     */
    private int drainTicks;
    /**
     * Window after a kill in which the next kill drops two pieces of meat. A hit on the player
     * closes it.
     */
    private int doubleDropTicks;
    /**
     * Pickups in the current chain, at most 99. Each pickup adds 10 per earlier link to the score
     * and restarts comboTimer at 50. The chain resets when the timer runs out or the player is
     * hit.
     */
    private int comboCount;
    private int comboTimer;
    /**
     * Set to 1 on the first hit the player takes. Fail rule 2 ends a stage when that hit's
     * knockback finishes.
     */
    private int hitFlag;
    /**
     * Kill count the spawner works toward: spawnEnemy keeps at most killTarget - kills animals
     * alive. Endless mode raises it by 10 or 20 as kills reach it. Stages raise it by one whenever
     * fewer than enemyCap kills remain, except on kind 7 stages.
     */
    private int killTarget;
    /**
     * Most animals on the field at once.
     */
    private int enemyCap;
    /**
     * Frame of the banner shown in play subState 4. Frames 0..5 grow the box, 6..24 show its
     * content, and 25..30 shrink it. Past 30 play resumes, unless the banner ends the run.
     */
    private int phaseTicks;
    /**
     * Selects the banner and the phase of the game. In endless mode 0 to 3 are waves and 4 to 9
     * are endings. Stages use 10 for the start, 11 for a clear and 12 for a failure. In endless
     * mode it is also the spawn and damage tier.
     */
    private int huntType;
    /**
     * Extra ticks the banner stays frozen at frame 8. It is 15 for start and ending banners when
     * sound is on, and 0 otherwise.
     */
    private int holdTicks;
    /**
     * Stage goal as one line, built in startStage from stageLabels and stageTargets and scrolled
     * across the pause overlay.
     */
    private String goalText;
    /**
     * x offset of the ticker from centerX. It starts at half the panel width, so the text enters
     * at the right edge.
     */
    private int goalScroll;
    /**
     * Stage being played, copied from stageIndex on confirm. It indexes stageConfig and stageKinds
     * during play, while stageIndex may move on after a clear.
     */
    private int stageSelect;
    // per-actor state, positions in 1/256 units
    private int[] posX = new int[70];
    /**
     * Ground position. It is also the key in sortDrawOrder, so actors lower on the screen are
     * painted later.
     */
    private int[] posY = new int[70];
    /**
     * Height of an effect above its ground point, added to posY only when drawing.
     */
    private int[] heightOffset = new int[70];
    /**
     * Velocity an animal keeps for the length of its current action. updateEnemies copies it into
     * deltaX and deltaY on every tick.
     */
    private int[] velX = new int[70];
    private int[] velY = new int[70];
    /**
     * 0 lets resolveCollisions reverse a blocked animal once. 1 makes the next collision simply
     * stop it; that reversal sets it, and so do knockbacks, lunges, sidesteps, walking in from an
     * edge and moves outside the outer zone.
     */
    private int[] bounceFlag = new int[70];
    /**
     * Movement for the current tick. For bodies it is cleared and recomputed on each play tick
     * before resolveCollisions applies it. Effects keep it as a constant velocity, and type 14
     * keeps its box size in it.
     */
    private int[] deltaX = new int[70];
    private int[] deltaY = new int[70];
    private int[] deltaZ = new int[70];
    /**
     * Animation row: 0 idle, 1 moving, 2 hurt, 3 attacking.
     */
    private int[] actorState = new int[70];
    /**
     * Per-actor countdown. For an animal it is the time left in its current action, for the player
     * the hurt knockback, for an effect its life, and for meat its life of 80 ticks.
     */
    private int[] actorTimer = new int[70];
    /**
     * Below zero marks a free slot. For an animal, 0 means dying in its knockback: it still moves
     * but no longer blocks others. Effects and meat hold 1 while alive.
     */
    private int[] health = new int[70];
    private int[] maxHealth = new int[70];
    /**
     * Hits an animal has taken. More than a quarter or more than half of maxHealth makes its
     * dropped meat one or two sizes smaller.
     */
    private int[] hitCount = new int[70];
    /**
     * Animal action: 0 idle, 1 chase, 3 walking in from an edge, 4 knockback, 5 wander, 6 windup,
     * 7 strike, 8 heavy knockback, 9 stepping back. For the player it is the charge count 1..20,
     * and 0 once the swing is released. For effect type 13 it is the number shown.
     */
    private int[] actorAction = new int[70];
    /**
     * 0 is the player, 1 to 4 animals, 10 to 14 effects and 20 to 23 meat sizes; the tens digit
     * picks the kind.
     */
    private int[] actorType = new int[70];
    /**
     * 1 makes an animal chase mostly with vertical moves, strike from a 50-unit box and lunge.
     * Types 1 and 2 stay 0. Types 3 and 4 are 1 while more than 40 units from the player on x and
     * 0 when closer, except during a windup or strike.
     */
    private int[] actorHeavy = new int[70];
    private int[] originalType = new int[70];
    /**
     * For the player, 0 is right, 1 left, 2 up and 3 down. For animals, 0 faces right and 1 faces
     * left.
     */
    private int[] facing = new int[70];
    /**
     * Animals alive, including dying ones; it drops when an animal leaves its meat.
     */
    private int enemyCount;
    /**
     * Live effects, capped at 30 by spawnEffect.
     */
    private int effectCount;
    /**
     * Live meat pieces, capped at 30 by spawnMeat; pickups and expiry lower it.
     */
    private int meatCount;
    /**
     * Draw list built by sortDrawOrder. sortOrder holds slots by rising posY, sortKeys holds their
     * posY values, and drawCount is the list length.
     */
    private int[] sortKeys = new int[70];
    private int[] sortOrder = new int[70];
    private int drawCount;
    /**
     * Scratch arrays for spawnEnemy: the six spawn points ordered by distance from the player,
     * farthest first.
     */
    private int[] spawnOrder = new int[6];
    private int[] spawnDistances = new int[6];
    /**
     * Ten animal types handed out in turn for spawns. Whenever spawnIndex is 0 at a spawn, the bag
     * is refilled from spawnTable, and shuffled if heavy spawns are allowed.
     */
    private int[] spawnBag = new int[10];
    private int spawnIndex;
    /**
     * Makes the next startStage reopen the pause menu instead of resetting the stage. It is set
     * when Back leaves stage select while a stage is paused.
     */
    private boolean resumePending = false;
    /**
     * Set when a banner ends a stage. The next Back on stage select then returns to the main menu,
     * and a confirm just clears it.
     */
    private boolean needsReturn = false;
    /**
     * Whether the last endless result entered the record table; rankPosition is the 1-based place
     * shown for it.
     */
    private boolean rankEntered;
    private int rankPosition;
    /**
     * Name-entry keyboard of 8 columns by 4 rows, where index = column + row*8. Keys 0 to 29 are
     * characters, stored by index in saveData; 30 deletes and 31 confirms.
     */
    private String[] keyLabels = {
            "A", "B", "C", "D", "E", "F", "G", "H",
            "I", "J", "K", "L", "M", "N", "O", "P",
            "Q", "R", "S", "T", "U", "V", "W", "X",
            "Y", "Z", "・", "　", "　", "　", "←", "OK"
    };
    /**
     * Key indexes of the name being typed, -1 for empty places.
     */
    private int[] nameKeys = new int[3];
    private int nameLength;
    private int keyCursorX;
    private int keyCursorY;
    /**
     * Images for the more-games, credits and exit screens. They are loaded on entry and dropped by
     * onModeChange.
     */
    private Image moreGamesImage = null;
    private Image okKeyImage = null;
    private Image backKeyImage = null;
    /**
     * Lines drawn one per row on the credits screen, mode 8.
     */
    private String[] creditLines = {
            "Перевёл игру",
            "QuietFox.",
            "Заходите на форум",
            "сайта SITE.EXAMPLE",
            "за другими играми",
            "на русском языке.",
            "Разработчик игры:",
            "Acme Studio",
            "Китай, 2011 год."};
    private Image exitImage = null;
    private Image quitImage = null;
    /**
     * 1 shows the exit prompt and 2 the quit picture; update moves from 1 to 2 on the 262144 key.
     */
    private int exitPage;

    /**
     * Requests the small system font once at class load; the Font it returns is not kept.
     */
    static
    {
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Sets the font, the screen and panel geometry, and the starting mode. update and draw read
     * all of these.
     */
    public final void init()
    {
        font = GameConfig.createFont(1);
        fontHeight = font.getHeight();
        cellWidth = 18;
        random = new Random();
        screenWidth = GameConfig.width;
        screenHeight = GameConfig.height;
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        panelWidth = screenWidth - (GameConfig.marginX << 1);
        panelHeight = screenHeight - (GameConfig.marginY << 1);
        previousMode = -1;
        mode = 0;
        subState = 0;
        VibrationController.setEnabled(true);
    }

    /**
     * Returns true while the game is paused after losing focus. pauseStep 0 stops sound once and
     * falls through. Each later call repaints and sleeps 50 ms until the 131072 key resumes the
     * last track recorded by playMusic.
     */
    private boolean waitForResume()
    {
        switch (GameConfig.pauseStep)
        {
            case 0:
                stopSounds();
                GameConfig.pauseStep++;
                // falls through
            case 1:
                animTick++;
                canvas.repaint();
                canvas.serviceRepaints();
                try
                {
                    Thread.sleep(50L);
                }
                catch (Exception e)
                {
                }
                if (canvas.wasPressed(131072))
                {
                    playMusic(musicId, musicVariant, 0);
                    GameConfig.paused = false;
                    // Clears keys so the press that resumed play is not also read as game input.
                    canvas.clearKeys();
                    canvas.repaint();
                    canvas.serviceRepaints();
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Darkens the frozen frame by drawing a black line on every second pixel column. It then draws
     * a white band three titleHeight tall across the centre with titleText blinking on it, and a
     * 50 by 27 piece of GameConfig.titleImage anchored at the bottom-left corner.
     */
    private void drawResumeScreen(Graphics graphics)
    {
        graphics.setColor(0);
        for (int i = 0; i < screenWidth; i += 2)
        {
            graphics.drawLine(i, 0, i, screenHeight - 1);
        }
        graphics.setColor(0xffffff);
        graphics.fillRect(0, (screenHeight - titleHeight * 3) / 2, screenWidth, titleHeight * 3);
        graphics.setColor(0);
        graphics.drawLine(0, (screenHeight - titleHeight * 3) / 2 + 1, screenWidth, (screenHeight - titleHeight * 3) / 2 + 1);
        graphics.drawLine(0, (screenHeight + titleHeight * 3) / 2 - 2, screenWidth, (screenHeight + titleHeight * 3) / 2 - 2);
        if ((animTick & 2) != 0)
        {
            graphics.setColor(0xffffff);
        }
        else
        {
            graphics.setColor(0);
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawString(titleText, screenWidth / 2, (screenHeight - titleHeight) / 2, 17);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawRegion(GameConfig.titleImage, 50, 81, 50, 27, 0, 0, screenHeight, 36);
    }

    /**
     * One game tick, and the order of steps matters. A pause or an open dialog returns early so
     * nothing else runs. Keys are read for the current mode before its step. Entry actions for a
     * newly set mode run before that mode's first step. The mode change itself is applied last, so
     * each transition spans two calls.
     */
    public final void update()
    {
        // A pause during loading is dropped at once so loading goes on. In other modes update
        // returns early until waitForResume sees the resume key.
        if (GameConfig.paused)
        {
            if (mode == 0)
            {
                GameConfig.paused = false;
            }
            else
            {
                if (waitForResume())
                {
                    return;
                }
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
        // An open dialog takes all input: 131072 confirms with dialogChoice, and 262144 cancels
        // with -2 and restores the soft keys. The confirmed choices set new soft keys themselves.
        if (dialogOpen)
        {
            int choice;
            if (canvas.wasPressed(131072))
            {
                dialogOpen = false;
                canvas.clearKeys();
                choice = dialogChoice;
            }
            else if (canvas.wasPressed(262144))
            {
                dialogOpen = false;
                setSoftKeys(savedLeftLabel, savedRightLabel);
                canvas.clearKeys();
                choice = -2;
            }
            else
            {
                choice = -1;
            }
            switch (choice)
            {
                // Restart: startStage resets every actor, since resumePending is false here, and
                // fades back in without leaving mode 3.
                case 0:
                    nextState = 3;
                    startStage();
                    break;
                // Goes to stage select through play's fade-out (subState 7). savedStage lets Back
                // there resume this stage, since hasProgress stays true.
                case 1:
                    savedStage = stageIndex;
                    nextState = 6;
                    tick = 0;
                    subState = 7;
                    popupShown = true;
                    setSoftKeys(" ", " ");
                    break;
                // Back to the main menu through the same fade-out.
                case 3:
                    nextState = 1;
                    tick = 0;
                    subState = 7;
                    popupShown = true;
                    setSoftKeys(" ", " ");
                    break;
                default:
                    break;
            }
            return;
        }

        // key handling
        switch (mode)
        {
            // Main menu: two masks move the cursor up and two move it down, wrapping over the
            // eight items. Settings (3) and help (4) open the options overlay in place over the
            // tiled backdrop. Any other item sets subState 3 for the step to act on.
            case 1:
                if (subState == 2)
                {
                    if (canvas.wasPressed(4096) || canvas.wasPressed(8192) || canvas.wasPressed(4) || canvas.wasPressed(16))
                    {
                        menuCursor--;
                        if (menuCursor < 0)
                        {
                            menuCursor = 7;
                        }
                    }
                    if (canvas.wasPressed(32768) || canvas.wasPressed(16384) || canvas.wasPressed(256) || canvas.wasPressed(64))
                    {
                        menuCursor++;
                        if (menuCursor >= 8)
                        {
                            menuCursor = 0;
                        }
                    }
                    if (canvas.wasPressed(196640))
                    {
                        if (menuCursor == 3)
                        {
                            subState = 5;
                            setSoftKeys("变更", "返回");
                            optionsPage = 2;
                            settingsCursor = 0;
                            paintBackground(0, 2, 1);
                        }
                        else if (menuCursor == 4)
                        {
                            subState = 5;
                            setSoftKeys("", "返回");
                            optionsPage = 1;
                            helpCursor = 0;
                            paintBackground(0, 2, 1);
                        }
                        else
                        {
                            subState = 3;
                        }
                    }
                    canvas.wasPressed(2048);
                    break;
                }
                // In the main menu hasProgress is false, so Back on either options page returns 2
                // and closes the overlay.
                if (subState == 5 && handleOptionsInput() != 0)
                {
                    subState = 2;
                    setSoftKeys("", "");
                }
                break;
            // Records: only Back leaves from the keys; when resultFlag is nonzero the step also
            // leaves on its own.
            case 2:
                if (subState == 2 && canvas.wasPressed(262144))
                {
                    subState = 3;
                }
                break;
            // Play: 131072 opens the pause overlay. All actors freeze, because the play step only
            // moves them in subState 2.
            case 3:
                if (subState == 2)
                {
                    if (canvas.wasPressed(131072))
                    {
                        subState = 5;
                        popupShown = true;
                        openPauseMenu(0);
                        setSoftKeys("选择", "返回");
                        goalScroll = panelWidth / 2;
                        break;
                    }
                    canvas.wasPressed(1024);
                    break;
                }
                // During the banner, 65569 jumps from the content phase (frames 7 to 22) to 23.
                // The step then advances it, so the box starts closing on the following tick and
                // any hold at frame 8 is skipped.
                if (subState == 4)
                {
                    if (canvas.wasPressed(65569) && phaseTicks > 6 && phaseTicks < 23)
                    {
                        phaseTicks = 23;
                    }
                    break;
                }
                // Pause overlay results: 2 closes it, 1 asks about going to the main menu, and 3
                // asks to restart (endless) or to pick another stage.
                if (subState == 5)
                {
                    int result;
                    if ((result = handleOptionsInput()) == 2)
                    {
                        setSoftKeys("菜单", " ");
                        subState = 2;
                        popupShown = false;
                        // Closing the overlay repaints the gradient, because openPauseMenu tiled
                        // over the shared backdrop. Endless mode uses colour pair
                        // min(playTicks/500, 11). Stages use pair stageSelect*12/26; for example,
                        // stage 13 gives pair 6.
                        if (stageMode == 0)
                        {
                            paintBackground(1, colorTable[Math.min(playTicks / 500, 11) << 1], colorTable[(Math.min(playTicks / 500, 11) << 1) + 1]);
                            break;
                        }
                        paintBackground(1, colorTable[stageSelect * 12 / 26 << 1], colorTable[(stageSelect * 12 / 26 << 1) + 1]);
                        break;
                    }
                    if (result == 1)
                    {
                        openDialog(3);
                        break;
                    }
                    if (result == 3)
                    {
                        if (stageMode == 0)
                        {
                            openDialog(0);
                            break;
                        }
                        openDialog(1);
                    }
                }
                break;
            case 4:
                if (subState == 2 && canvas.wasPressed(196640))
                {
                    subState = 3;
                }
                break;
            // Name entry: selected is the key under the cursor, with 8 keys per row.
            case 5:
            {
                int selected = keyCursorX + (keyCursorY << 3);
                if (subState == 2)
                {
                    // 262144 clears the whole name and returns the cursor to the first key.
                    if (canvas.wasPressed(262144))
                    {
                        nameKeys[0] = -1;
                        nameKeys[1] = -1;
                        nameKeys[2] = -1;
                        keyCursorX = 0;
                        keyCursorY = 0;
                        nameLength = 0;
                    }
                    if (canvas.wasPressed(131072))
                    {
                        subState = 3;
                    }
                    // 65568 types the key under the cursor. Characters 0..29 fill up to three
                    // places, and after the third the cursor jumps to OK (7 + 3*8 = 31). Key 30
                    // removes the last character, and key 31 finishes, as 131072 does.
                    if (canvas.wasPressed(65568))
                    {
                        if (selected < 30 && nameLength < 3)
                        {
                            nameKeys[nameLength] = selected;
                            nameLength++;
                            if (nameLength > 2)
                            {
                                keyCursorX = 7;
                                keyCursorY = 3;
                            }
                        }
                        else if (selected == 30 && nameLength > 0)
                        {
                            if (--nameLength < 0)
                            {
                                nameLength = 0;
                            }
                            nameKeys[nameLength] = -1;
                        }
                        else if (selected == 31)
                        {
                            subState = 3;
                        }
                    }
                    // Cursor moves wrap within the 8 by 4 grid on both axes.
                    if (canvas.wasPressed(4100))
                    {
                        keyCursorY--;
                        if (keyCursorY < 0)
                        {
                            keyCursorY = 3;
                        }
                    }
                    if (canvas.wasPressed(33024))
                    {
                        keyCursorY++;
                        if (keyCursorY > 3)
                        {
                            keyCursorY = 0;
                        }
                    }
                    if (canvas.wasPressed(8208))
                    {
                        keyCursorX--;
                        if (keyCursorX < 0)
                        {
                            keyCursorX = 7;
                        }
                    }
                    if (canvas.wasPressed(16448))
                    {
                        keyCursorX++;
                        if (keyCursorX > 7)
                        {
                            keyCursorX = 0;
                        }
                    }
                }
                break;
            }
            // Stage select: left and right wrap over stages 0..25, and confirm starts only a stage
            // at or below saveData[4], the first uncleared one. Example: with saveData[4] = 3, the
            // stages shown as 1 to 4 can be played.
            case 6:
                if (subState == 2)
                {
                    if (allCleared == 0)
                    {
                        if (canvas.wasPressed(8208))
                        {
                            stageIndex--;
                            if (stageIndex < 0)
                            {
                                stageIndex = 25;
                            }
                        }
                        if (canvas.wasPressed(16448))
                        {
                            stageIndex++;
                            if (stageIndex >= 26)
                            {
                                stageIndex = 0;
                            }
                        }
                        if (canvas.wasPressed(196640) && stageIndex <= saveData[4])
                        {
                            if (needsReturn)
                            {
                                needsReturn = false;
                            }
                            nextState = 3;
                            stageMode = 1;
                            subState = 3;
                            stageSelect = stageIndex;
                        }
                        // Back goes to the menu after a finished stage or when nothing is in
                        // progress. Otherwise it resumes the paused stage: resumePending makes
                        // startStage reopen the pause menu without resetting the actors.
                        if (canvas.wasPressed(262144))
                        {
                            if (needsReturn)
                            {
                                nextState = 1;
                                needsReturn = false;
                            }
                            else if (!hasProgress)
                            {
                                nextState = 1;
                            }
                            else
                            {
                                if (stageIndex != savedStage)
                                {
                                    stageIndex = savedStage;
                                }
                                resumePending = true;
                                nextState = 3;
                            }
                            subState = 3;
                        }
                        break;
                    }
                    // On the completion screen, confirm (or 50 ticks) fades out. The step then
                    // brings back the stage list, because allCleared still holds 1 when the fade
                    // ends.
                    if (canvas.wasPressed(196640))
                    {
                        if (needsReturn)
                        {
                            needsReturn = false;
                        }
                        nextState = 6;
                        subState = 3;
                    }
                }
                break;
            // More games: Back leaves, and 131072 starts a new MoreGamesThread on each press.
            case 7:
                if (subState == 2)
                {
                    if (canvas.wasPressed(262144))
                    {
                        subState = 3;
                        break;
                    }
                    if (canvas.wasPressed(131072))
                    {
                        new MoreGamesThread(true).start();
                        System.out.println("更多游戏联网");
                    }
                }
                break;
            case 8:
                if (subState == 2 && canvas.wasPressed(262144))
                {
                    subState = 3;
                }
                break;
            // Exit: on page 1, 131072 returns to the main menu and 262144 moves to page 2. On page
            // 2, 262144 ends the MIDlet through notifyDestroyed.
            case 9:
                if (subState == 2)
                {
                    if (exitPage == 1)
                    {
                        if (canvas.wasPressed(131072))
                        {
                            subState = 3;
                            break;
                        }
                        if (canvas.wasPressed(262144))
                        {
                            exitPage = 2;
                        }
                        break;
                    }
                    if (exitPage == 2)
                    {
                        if (canvas.wasPressed(262144))
                        {
                            GameConfig.midlet.notifyDestroyed();
                            break;
                        }
                        if (canvas.wasPressed(131072))
                        {
                            new MoreGamesThread(true).start();
                            System.out.println("退出游戏联网");
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Counts this update off the vibration; at zero the vibration is stopped.
        if (vibrateTicks > 0 && --vibrateTicks <= 0)
        {
            stopVibrate();
        }

        // entering a new mode
        if (previousMode != mode)
        {
            // Entry actions, run on the first update after a mode change: subState 0, blank soft
            // keys and cleared keys. The per-mode setup below usually sets subState 1 to start the
            // fade-in.
            subState = 0;
            setSoftKeys(" ", " ");
            canvas.clearKeys();
            switch (mode)
            {
                case 0:
                    initLoading();
                    break;
                case 1:
                    hasProgress = false;
                    tick = 0;
                    subState = 1;
                    playMusic(7, 0, 0);
                    break;
                // Records: a visit straight after name entry (resultFlag 2) keeps the highlighted
                // row and does not start the records music.
                case 2:
                    tick = 0;
                    if (resultFlag != 2)
                    {
                        selectedSlot = -1;
                    }
                    subState = 1;
                    paintBackground(0, 2, 0);
                    if (resultFlag != 2)
                    {
                        playMusic(8, 0, 0);
                    }
                    break;
                case 3:
                    startStage();
                    break;
                // Result screen entry: the run's meatWeight is placed into the record table here.
                case 4:
                {
                    tick = 0;
                    subState = 1;
                    int lastRank = 0;
                    rankEntered = false;
                    // Moves the new score up from the bottom row while it is at least that row's
                    // score. Each step moves the row down one and writes the new score there with
                    // a 99 name. The old bottom row is lost. Example: table 5000, 4000, 3000,
                    // 2000, 1000 with 3500 kg ends as 5000, 4000, 3500, 3000, 2000, with lastRank
                    // 2.
                    for (int rank = 4; rank >= 0 && meatWeight >= saveData[rank + 5]; rank--)
                    {
                        rankEntered = true;
                        if (rank < 4)
                        {
                            saveData[rank + 5 + 1] = saveData[rank + 5];
                            saveData[10 + 3 * (rank + 1)] = saveData[10 + rank * 3];
                            saveData[10 + 3 * (rank + 1) + 1] = saveData[10 + rank * 3 + 1];
                            saveData[10 + 3 * (rank + 1) + 2] = saveData[10 + rank * 3 + 2];
                        }
                        saveData[rank + 5] = meatWeight;
                        // 99 marks the slot waiting for a name
                        saveData[10 + rank * 3] = 99;
                        saveData[10 + rank * 3 + 1] = 99;
                        saveData[10 + rank * 3 + 2] = 99;
                        lastRank = rank;
                    }
                    // Places count ties the same way as the records screen: position becomes the
                    // index of the first row holding each new score value. Example: rows 5000,
                    // 4000, 4000 give the third row place 2.
                    int previousScore = -1;
                    int position = -1;
                    if (rankEntered)
                    {
                        for (int k = 0; k <= lastRank; k++)
                        {
                            if (previousScore != saveData[k + 5])
                            {
                                previousScore = saveData[k + 5];
                                position = k;
                            }
                        }
                        rankPosition = position + 1;
                    }
                    paintBackground(0, 0, 0);
                    break;
                }
                case 5:
                    tick = 0;
                    nameKeys[0] = -1;
                    nameKeys[1] = -1;
                    nameKeys[2] = -1;
                    nameLength = 0;
                    keyCursorX = 0;
                    keyCursorY = 0;
                    subState = 1;
                    paintBackground(0, 0, 0);
                    break;
                // Stage select opens on the first uncleared stage, or on stage 0 once all 26 are
                // cleared. Later visits keep stageIndex.
                case 6:
                    tick = 0;
                    if (stageIndex < 0)
                    {
                        if (saveData[4] < 26)
                        {
                            stageIndex = saveData[4];
                        }
                        else
                        {
                            stageIndex = 0;
                        }
                    }
                    subState = 1;
                    paintBackground(0, 1, 0);
                    break;
                case 7:
                    enterMoreGames();
                    break;
                case 8:
                    tick = 0;
                    paintBackground(0, 2, 0);
                    subState = 1;
                    playMusic(7, 0, 0);
                    break;
                case 9:
                    enterExit();
                    break;
                default:
                    break;
            }
        }

        // per-mode step, yields the next mode
        int nextMode = 99;
        switch (mode)
        {
            // Loading: showSplash runs on the first pass. In subState 1, settings load at tick 0,
            // images at ticks 1 to 19, and bare steps run up to tick 30. Each loadStep repaints
            // and sleeps inside this one call. subState 2 waits 5 ticks and then returns mode 1.
            case 0:
            {
                if (splashPending)
                {
                    showSplash();
                }
                int result = 0;
                if (subState == 1)
                {
                    if (tick == 0)
                    {
                        loadSettings();
                        tick++;
                        loadStep();
                    }
                    else if (tick <= 19)
                    {
                        // Repeats loadImage for the same name until it returns true; loadImage
                        // collects garbage before each attempt.
                        while (tick <= 19)
                        {
                            int index = tick - 1;
                            System.gc();
                            String name = imageNames[tick - 1];
                            boolean retry = true;
                            boolean loaded;
                            do
                            {
                                if (loaded = loadImage(index, name))
                                {
                                    retry = false;
                                }
                            }
                            while (retry);
                            if (loaded)
                            {
                                tick++;
                                loadStep();
                            }
                            canvas.refresh();
                        }
                    }
                    else if (tick <= 30)
                    {
                        while (tick <= 30)
                        {
                            System.gc();
                            tick++;
                            loadStep();
                            canvas.refresh();
                        }
                    }
                    else
                    {
                        tick = 0;
                        subState = 2;
                    }
                }
                else if (subState == 2)
                {
                    loadStep();
                    if (++tick >= 5)
                    {
                        result = 1;
                    }
                }
                nextMode = result;
                break;
            }
            // Main menu step: subState 1 fades in for six ticks, and 2 and 5 cycle tick over 0..7
            // for the arrows. subState 3 picks nextState from menuCursor, and 4 fades out for six
            // ticks before returning it.
            case 1:
            {
                int result = 1;
                switch (subState)
                {
                    case 1:
                    case 4:
                        if (++tick > 5)
                        {
                            if (subState == 1)
                            {
                                setSoftKeys("", "");
                                tick = 0;
                                subState = 2;
                                break;
                            }
                            result = nextState;
                        }
                        break;
                    case 2:
                    case 5:
                        tick++;
                        tick &= 7;
                        break;
                    // Items 3 and 4 do not reach this branch; the key handling opens the options
                    // overlay for them instead. Stage select clears allCleared, so the list shows
                    // rather than the completion picture.
                    case 3:
                        if (menuCursor == 1)
                        {
                            nextState = 3;
                            stageMode = 0;
                        }
                        else if (menuCursor == 0)
                        {
                            nextState = 6;
                            allCleared = 0;
                        }
                        else if (menuCursor == 5)
                        {
                            nextState = 2;
                            resultFlag = 0;
                        }
                        else if (menuCursor == 2)
                        {
                            nextState = 7;
                            resultFlag = 0;
                        }
                        else if (menuCursor == 6)
                        {
                            nextState = 8;
                            resultFlag = 0;
                        }
                        else if (menuCursor == 7)
                        {
                            nextState = 9;
                        }
                        tick = 0;
                        subState = 4;
                        setSoftKeys(" ", " ");
                        break;
                    default:
                        break;
                }
                nextMode = result;
                break;
            }
            // Records step: fades in, then either waits for Back (resultFlag 0) or leaves after 50
            // ticks. The fade-out returns the main menu.
            case 2:
            {
                int result = 2;
                switch (subState)
                {
                    case 1:
                    case 4:
                        if (++tick >= 5)
                        {
                            if (subState == 1)
                            {
                                setSoftKeys("", "返回");
                                tick = 0;
                                subState = 2;
                            }
                            else
                            {
                                result = 1;
                            }
                        }
                        break;
                    case 2:
                        if (resultFlag != 0)
                        {
                            tick++;
                            if (tick > 50)
                            {
                                tick = 0;
                                subState = 4;
                                setSoftKeys(" ", " ");
                            }
                        }
                        break;
                    case 3:
                        tick = 0;
                        subState = 4;
                        setSoftKeys(" ", " ");
                        break;
                    default:
                        break;
                }
                nextMode = result;
                break;
            }
            // Play step. subState 1 and 7 are five-tick fades: 1 leads into the start banner and 7
            // returns nextState. subState 2 runs the game, 4 the banner and 5 the pause overlay.
            // The end checks run first, and the actor update runs only if they left subState at 2.
            case 3:
            {
                int result = 3;
                if (subState != 1 && subState != 7)
                {
                    if (subState == 2 || subState == 4 || subState == 5)
                    {
                        if (subState == 2)
                        {
                            // Endless mode ends when the death knockback reaches actorTimer 1,
                            // five ticks after the fatal hit or drain, or when the 6000-tick clock
                            // runs out. The ending is chosen by meat. A time-up gives 7, 8 or 9
                            // for below 50000, below 100000 and above. A death gives 4, 5 or 6 for
                            // below 20000, below 50000 and above.
                            if (stageMode == 0)
                            {
                                if (actorState[0] == 2 && health[0] <= 0 && actorTimer[0] == 1 || playTicks >= 6000)
                                {
                                    subState = 4;
                                    phaseTicks = 0;
                                    if (playTicks >= 6000)
                                    {
                                        if (meatWeight < 50000)
                                        {
                                            huntType = 7;
                                        }
                                        else if (meatWeight < 100000)
                                        {
                                            huntType = 8;
                                        }
                                        else
                                        {
                                            huntType = 9;
                                        }
                                    }
                                    else if (meatWeight < 20000)
                                    {
                                        huntType = 4;
                                    }
                                    else if (meatWeight < 50000)
                                    {
                                        huntType = 5;
                                    }
                                    else
                                    {
                                        huntType = 6;
                                    }
                                    setSoftKeys(" ", " ");
                                }
                                // Waves: when kills reach thresholds[huntType], the next wave
                                // banner shows and the spawn and damage tier rises by one.
                                if (huntType < 3)
                                {
                                    if (kills >= thresholds[huntType])
                                    {
                                        subState = 4;
                                        phaseTicks = 0;
                                        huntType++;
                                    }
                                    // Every 10 kills the spawn cap rises. Example: at killTarget
                                    // 50, at most 5 animals are on the field and difficulty is 2.
                                    if (kills >= killTarget)
                                    {
                                        killTarget += 10;
                                        enemyCap = 4 + killTarget / 50;
                                        difficulty = killTarget / 20;
                                    }
                                    if (subState == 4)
                                    {
                                        setSoftKeys(" ", " ");
                                    }
                                }
                                else if (huntType == 3 && kills >= killTarget)
                                {
                                    // In the last wave only killTarget grows, by 20, so enemyCap
                                    // and difficulty stay where they were.
                                    killTarget += 20;
                                }
                            }
                            else
                            {
                                // Stage mode: a failure wins over a clear found on the same tick,
                                // and a clear also needs the player alive.
                                boolean cleared = false;
                                boolean failed = false;
                                if (actorState[0] == 2 && health[0] <= 0 && actorTimer[0] == 1)
                                {
                                    failed = true;
                                }
                                // playTicks counts 10 per displayed second.
                                // Example: a 60 s limit fails at tick 600.
                                if (stageConfig[stageSelect * 6 + 2] == 1 && playTicks >= stageConfig[stageSelect * 6 + 3] * 10)
                                {
                                    failed = true;
                                }
                                // Fail rule 2 fails the stage on the last knockback tick
                                // (actorTimer 1) after any hit.
                                if (stageConfig[stageSelect * 6 + 2] == 2 && hitFlag > 0 && actorState[0] == 2 && actorTimer[0] == 1)
                                {
                                    failed = true;
                                }
                                if (health[0] > 0)
                                {
                                    // Goal types: 0 means meat at least the amount, 1 kills, 2
                                    // combo length, 3 reaching full health, and 4 surviving the
                                    // amount in seconds (amount*10 ticks).
                                    switch (stageConfig[stageSelect * 6])
                                    {
                                        case 0:
                                            if (meatWeight >= stageConfig[stageSelect * 6 + 1])
                                            {
                                                cleared = true;
                                            }
                                            break;
                                        case 1:
                                            if (kills >= stageConfig[stageSelect * 6 + 1])
                                            {
                                                cleared = true;
                                            }
                                            break;
                                        case 2:
                                            if (comboCount >= stageConfig[stageSelect * 6 + 1])
                                            {
                                                cleared = true;
                                            }
                                            break;
                                        case 3:
                                            if (health[0] >= 100)
                                            {
                                                cleared = true;
                                            }
                                            break;
                                        case 4:
                                            if (playTicks >= stageConfig[stageSelect * 6 + 1] * 10)
                                            {
                                                cleared = true;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                if (failed)
                                {
                                    huntType = 12;
                                    subState = 4;
                                    phaseTicks = 0;
                                }
                                else if (cleared)
                                {
                                    huntType = 11;
                                    subState = 4;
                                    phaseTicks = 0;
                                }
                                if (subState == 4)
                                {
                                    setSoftKeys(" ", " ");
                                }
                                // The cap is kept one step ahead of kills so the field stays at
                                // enemyCap animals. Kind 7 stages never raise it, so exactly the
                                // configured number of animals ever spawn.
                                if (stageKinds[stageSelect] != 7 && killTarget - kills < enemyCap)
                                {
                                    killTarget++;
                                }
                                // Rule flag 2 drops a piece every 100 ticks at x = -70 or 70 units
                                // and y -12..43 units, of size 22 + stageSelect/16. Stage 23, for
                                // example, drops size 23. updateMeat then slides it inward.
                                if ((stageConfig[stageSelect * 6 + 4] & 2) != 0 && playTicks > 0 && playTicks % 100 == 0)
                                {
                                    spawnMeat(22 + stageSelect / 8 / 2, random.nextInt() % 2 == 0 ? -17920 : 17920,
                                            Math.abs(random.nextInt()) % 56 - 12 << 8);
                                }
                            }
                        }
                        if (subState == 2)
                        {
                            // Bodies get fresh movement every tick; only effects keep their deltas
                            // as velocities.
                            for (int k = 0; k < 70; k++)
                            {
                                if (actorType[k] / 10 == 0)
                                {
                                    deltaX[k] = 0;
                                    deltaY[k] = 0;
                                }
                            }
                            deltaX[0] = 0;
                            deltaY[0] = 0;
                            // Hurt knockback: the player slides 3 units a tick against facing,
                            // which enemyAttack turned toward the attacker. Then the player
                            // becomes idle with 5 invulnerable ticks.
                            if (actorState[0] == 2)
                            {
                                if (--actorTimer[0] > 0)
                                {
                                    deltaX[0] = facing[0] == 0 ? -768 : 768;
                                    deltaY[0] = 0;
                                }
                                else
                                {
                                    actorState[0] = 0;
                                    invulnerableTicks = 5;
                                }
                                attacking = false;
                            }
                            // Moving drops back to idle each tick and is set again only while a
                            // direction is held. Masks are tested in order, so a later mask
                            // overrides the facing and any axis it sets. Speed is 4 units (8 px) a
                            // tick.
                            if (actorState[0] == 1)
                            {
                                actorState[0] = 0;
                                attacking = false;
                            }
                            if (actorState[0] == 0)
                            {
                                if (canvas.isHeld(4100))
                                {
                                    actorState[0] = 1;
                                    deltaY[0] = -1024;
                                    facing[0] = 2;
                                }
                                if (canvas.isHeld(33024))
                                {
                                    actorState[0] = 1;
                                    deltaY[0] = 1024;
                                    facing[0] = 3;
                                }
                                if (canvas.isHeld(8208))
                                {
                                    actorState[0] = 1;
                                    deltaX[0] = -1024;
                                    facing[0] = 1;
                                }
                                if (canvas.isHeld(16448))
                                {
                                    actorState[0] = 1;
                                    deltaX[0] = 1024;
                                    facing[0] = 0;
                                }
                                if (canvas.isHeld(2))
                                {
                                    actorState[0] = 1;
                                    deltaX[0] = -1024;
                                    deltaY[0] = -1024;
                                    facing[0] = 1;
                                }
                                if (canvas.isHeld(8))
                                {
                                    actorState[0] = 1;
                                    deltaX[0] = 1024;
                                    deltaY[0] = -1024;
                                    facing[0] = 0;
                                }
                                if (canvas.isHeld(128))
                                {
                                    actorState[0] = 1;
                                    deltaX[0] = -1024;
                                    deltaY[0] = 1024;
                                    facing[0] = 1;
                                }
                                if (canvas.isHeld(512))
                                {
                                    actorState[0] = 1;
                                    deltaX[0] = 1024;
                                    deltaY[0] = 1024;
                                    facing[0] = 0;
                                }
                                // The 65568 key starts a charge (state 3, action 1), unless the
                                // stage's rule flag 1 forbids attacking.
                                if (canvas.isHeld(65568))
                                {
                                    if (stageMode == 1 && (stageConfig[stageSelect * 6 + 4] & 1) != 0)
                                    {
                                        attacking = false;
                                    }
                                    else
                                    {
                                        actorState[0] = 3;
                                        actorAction[0] = 1;
                                        attacking = true;
                                    }
                                }
                                else
                                {
                                    attacking = false;
                                }
                            }
                            else if (actorState[0] == 3)
                            {
                                // While charging, movement is half speed (2 units a tick) and
                                // facing stays fixed.
                                if (actorAction[0] > 0)
                                {
                                    // charging the swing
                                    if (canvas.isHeld(4100))
                                    {
                                        deltaY[0] = -512;
                                    }
                                    if (canvas.isHeld(33024))
                                    {
                                        deltaY[0] = 512;
                                    }
                                    if (canvas.isHeld(8208))
                                    {
                                        deltaX[0] = -512;
                                    }
                                    if (canvas.isHeld(16448))
                                    {
                                        deltaX[0] = 512;
                                    }
                                    if (canvas.isHeld(2))
                                    {
                                        deltaX[0] = -512;
                                        deltaY[0] = -512;
                                    }
                                    if (canvas.isHeld(8))
                                    {
                                        deltaX[0] = 512;
                                        deltaY[0] = -512;
                                    }
                                    if (canvas.isHeld(128))
                                    {
                                        deltaX[0] = -512;
                                        deltaY[0] = 512;
                                    }
                                    if (canvas.isHeld(512))
                                    {
                                        deltaX[0] = 512;
                                        deltaY[0] = 512;
                                    }
                                    // Holding 65569 adds one charge per tick, up to 20, and
                                    // release turns the charge into damage and a dash. Example:
                                    // action 13 gives chargeLevel 13/5*5 = 10 and dashTicks 2.
                                    // Action 3 gives 0, raised to 2, with no dash. A tap (action
                                    // 1) gives 1.
                                    if (canvas.isHeld(65569))
                                    {
                                        if (++actorAction[0] > 20)
                                        {
                                            actorAction[0] = 20;
                                        }
                                    }
                                    else
                                    {
                                        if (actorAction[0] > 1)
                                        {
                                            chargeLevel = actorAction[0] / 5 * 5;
                                            if (chargeLevel <= 0)
                                            {
                                                chargeLevel = 2;
                                            }
                                            dashTicks = actorAction[0] / 5;
                                        }
                                        else
                                        {
                                            chargeLevel = 1;
                                            dashTicks = 0;
                                        }
                                        // Action 0 in state 3 marks the release. The swing box
                                        // below is live on this tick and on every dash tick.
                                        actorAction[0] = 0;
                                        deltaX[0] = 0;
                                        deltaY[0] = 0;
                                    }
                                }
                                else if (dashTicks > 0)
                                {
                                    // dash after a charged swing
                                    dashTicks--;
                                    // The dash moves 8 units a tick sideways or 6 vertically and
                                    // leaves a dust effect (type 12) on each tick.
                                    if (facing[0] == 0)
                                    {
                                        deltaX[0] = 2048;
                                        spawnEffect(12, posX[0], posY[0] + 2, 0, -128, 0, -256, 3, 0);
                                    }
                                    else if (facing[0] == 1)
                                    {
                                        deltaX[0] = -2048;
                                        spawnEffect(12, posX[0], posY[0] + 2, 0, 128, 0, -256, 3, 0);
                                    }
                                    else if (facing[0] == 2)
                                    {
                                        deltaY[0] = -1536;
                                        spawnEffect(12, posX[0] - 768, posY[0] + 2, 0, 0, 0, -512, 3, 0);
                                    }
                                    else
                                    {
                                        deltaY[0] = 1536;
                                        spawnEffect(12, posX[0] + 768, posY[0] - 2, 0, 0, 0, -512, 3, 0);
                                    }
                                }
                                else
                                {
                                    // The swing ends once the dash is spent, or at once after an
                                    // uncharged release.
                                    actorState[0] = 0;
                                    attacking = false;
                                }
                            }
                            // Clamps the step to the player's area, x ±44 and y -12..66 units;
                            // touching a side also ends a dash.
                            if (posX[0] + deltaX[0] < -11264)
                            {
                                deltaX[0] = -11264 - posX[0];
                                dashTicks = 0;
                            }
                            if (posX[0] + deltaX[0] > 11264)
                            {
                                deltaX[0] = 11264 - posX[0];
                                dashTicks = 0;
                            }
                            if (posY[0] + deltaY[0] < -3072)
                            {
                                deltaY[0] = -3072 - posY[0];
                                dashTicks = 0;
                            }
                            if (posY[0] + deltaY[0] > 16896)
                            {
                                deltaY[0] = 16896 - posY[0];
                                dashTicks = 0;
                            }
                            // Blocks the step if the new position, or the point halfway to it,
                            // overlaps a living animal. Half widths go into boxesOverlap, which
                            // halves their sum again. So the player (12 wide) and a 24-wide animal
                            // block within 9 units on x and 3 on y.
                            int x = posX[0] + deltaX[0];
                            int y = posY[0] + deltaY[0] - 512;
                            int col = (bodyWidths[actorType[0]] << 8) / 2;
                            for (int k = 1; k < 70; k++)
                            {
                                if (health[k] > 0 && actorType[k] / 10 == 0)
                                {
                                    int px = posX[k];
                                    int py = posY[k] - 512;
                                    int col2 = (bodyWidths[actorType[k]] << 8) / 2;
                                    if (boxesOverlap(x, y, col, 768, px, py, col2, 768))
                                    {
                                        deltaX[0] = 0;
                                        deltaY[0] = 0;
                                        break;
                                    }
                                    if (boxesOverlap(x - deltaX[0] / 2, y - deltaY[0] / 2, col, 768, px, py, col2, 768))
                                    {
                                        deltaX[0] = 0;
                                        deltaY[0] = 0;
                                        break;
                                    }
                                }
                            }
                            // Sideways swings reach half the body width plus 12 units, centred 9
                            // units ahead, and a charge of 5 or more doubles the height to 14
                            // units. Up and down swings are the body width plus 4, centred 3 units
                            // ahead, and such a charge doubles the width. Example: facing right,
                            // the box is 18 units wide at posX + 9.
                            if (actorState[0] == 3 && actorAction[0] == 0)
                            {
                                // axe swing hit box
                                int hitW = bodyWidths[actorType[0]] << 8;
                                int hitH = 1792;
                                int hx = posX[0];
                                int hy = posY[0] - 512;
                                if (facing[0] <= 1)
                                {
                                    hitW = hitW / 2 + 3072;
                                    hx += (facing[0] == 0 ? 1 : -1) * 9 << 8;
                                    if (chargeLevel >= 5)
                                    {
                                        hitH = 3584;
                                    }
                                }
                                else
                                {
                                    hitW += 1024;
                                    hy += (facing[0] == 2 ? -1 : 1) * 3 << 8;
                                    if (chargeLevel >= 5)
                                    {
                                        hitW <<= 1;
                                    }
                                }
                                for (int k = 1; k < 70; k++)
                                {
                                    if (actorType[k] / 10 == 0 && health[k] > 0)
                                    {
                                        int colA = bodyWidths[actorType[k]] << 8;
                                        if (boxesOverlap(hx, hy, hitW, hitH, posX[k], posY[k] - 512, colA, 1024))
                                        {
                                            // An animal already in knockback takes no more damage
                                            // from this swing. Others go to action 8 for 5 ticks
                                            // on a charge of 5 or more, or action 4 otherwise;
                                            // they lose chargeLevel health, floored at 0, and
                                            // count a hit. The hit effect plays either way, and
                                            // the animal turns to face the player.
                                            if (actorAction[k] != 8 && actorAction[k] != 4)
                                            {
                                                if (chargeLevel >= 5)
                                                {
                                                    actorAction[k] = 8;
                                                    actorTimer[k] = 5;
                                                }
                                                else
                                                {
                                                    actorAction[k] = 4;
                                                    actorTimer[k] = 5;
                                                }
                                                health[k] -= chargeLevel;
                                                if (health[k] <= 0)
                                                {
                                                    health[k] = 0;
                                                }
                                                hitCount[k]++;
                                            }
                                            spawnHitEffect(k, false);
                                            if (posX[0] > posX[k])
                                            {
                                                facing[k] = 0;
                                            }
                                            else
                                            {
                                                facing[k] = 1;
                                            }
                                        }
                                    }
                                }
                            }
                            // Spawning and animal AI run before the enemy-attack test and before
                            // movement is applied, so all deltas are final when resolveCollisions
                            // runs.
                            spawnEnemy();
                            updateEnemies();
                            // Auto-attack (setting 2) is skipped where the stage forbids
                            // attacking. It tests the same reach as a swing, using the predicted
                            // positions. It only starts a tap swing while the player is walking
                            // and not already attacking.
                            if (saveData[2] == 1 && (stageMode != 1 || (stageConfig[stageSelect * 6 + 4] & 1) == 0))
                            {
                                // auto-attack when an animal is in reach
                                int ax = posX[0] + deltaX[0];
                                int ay = posY[0] + deltaY[0] - 512;
                                int aw = bodyWidths[actorType[0]] << 8;
                                if (facing[0] <= 1)
                                {
                                    aw = aw / 2 + 3072;
                                    ax += (facing[0] == 0 ? 1 : -1) * 9 << 8;
                                }
                                else
                                {
                                    aw += 1024;
                                    ay += (facing[0] == 2 ? -1 : 1) * 3 << 8;
                                }
                                for (int k = 1; k < 70; k++)
                                {
                                    if (health[k] > 0 && actorType[k] / 10 == 0 && boxesOverlap(ax, ay, aw, 1792,
                                            posX[k] + deltaX[k], posY[k] + deltaY[k] - 512,
                                            bodyWidths[actorType[k]] << 8, 1024))
                                    {
                                        if (actorState[0] != 3 && actorState[0] == 1 && !attacking)
                                        {
                                            actorState[0] = 3;
                                            actorAction[0] = 1;
                                            attacking = true;
                                        }
                                        break;
                                    }
                                }
                            }
                            // Strikes land before movement is applied, so they are tested at the
                            // positions from the previous tick.
                            enemyAttack();
                            resolveCollisions();
                            for (int k = 1; k < 70; k++)
                            {
                                // Meat is picked up within 5 units vertically and a reach of
                                // (player width + meatReach[size]) / 2. Example: size 0 gives
                                // (12+8)/2 = 10 units.
                                if (health[k] >= 0 && actorType[k] / 10 == 2)
                                {
                                    // picking up meat
                                    int dx = posX[0] - posX[k];
                                    int dy = posY[0] - posY[k];
                                    int reach = (bodyWidths[actorType[0]] + meatReach[actorType[k] - 20] << 8) / 2;
                                    if (Math.abs(dy) < 1280 && Math.abs(dx) < reach)
                                    {
                                        // Score is scoreBase plus 10 per earlier combo link, then
                                        // quartered below 25 health, halved below 50 and doubled
                                        // at 100. Meat in its last 30 ticks adds half to both
                                        // score and heal. Example: size 1, third link, 40 health,
                                        // blinking gives 80 + 20 = 100, halved to 50, then 75 kg,
                                        // and heal 8 + 4 = 12.
                                        int baseScore = scoreBase[actorType[k] - 20];
                                        int heal = meatBase[actorType[k] - 20];
                                        if (++comboCount > 99)
                                        {
                                            comboCount = 99;
                                        }
                                        int gained = baseScore + (comboCount - 1) * 10;
                                        comboTimer = 50;
                                        if (health[0] < 25)
                                        {
                                            gained /= 4;
                                        }
                                        else if (health[0] < 50)
                                        {
                                            gained /= 2;
                                        }
                                        else if (health[0] == 100)
                                        {
                                            gained <<= 1;
                                        }
                                        if (actorTimer[k] < 30)
                                        {
                                            gained += gained / 2;
                                            heal += heal / 2;
                                        }
                                        meatWeight += gained;
                                        if (stageMode == 0)
                                        {
                                            if (meatWeight > 999999)
                                            {
                                                meatWeight = 999999;
                                            }
                                        }
                                        else if (meatWeight > 99999)
                                        {
                                            meatWeight = 99999;
                                        }
                                        health[0] += heal;
                                        if (health[0] > 100)
                                        {
                                            health[0] = 100;
                                        }
                                        // A pickup also delays the next health drain and shows the
                                        // gained number 20 units above the meat, rising 2 units a
                                        // tick for 5 ticks.
                                        drainTicks = -18;
                                        spawnEffect(13, posX[k], posY[k] - 5120, 0, 0, -512, 0, 5, gained);
                                        // Freeing the slot lets later spawns of animals, effects
                                        // and meat reuse it.
                                        health[k] = -1;
                                        // Keeps meatCount equal to the live meat so the cap of
                                        // 30 frees a place.
                                        meatCount--;
                                    }
                                }
                            }
                            updateEffects();
                            updateMeat();
                            // playTicks is the play clock. It stops at 6000 ticks, the endless
                            // time limit.
                            if (++playTicks > 6000)
                            {
                                playTicks = 6000;
                            }
                            // Every 500 ticks the endless background moves to the next colour
                            // pair, pair playTicks/500 (0..11).
                            if (stageMode == 0 && playTicks < 6000 && playTicks > 0 && playTicks % 500 == 0)
                            {
                                paintBackground(1, colorTable[playTicks / 500 << 1], colorTable[(playTicks / 500 << 1) + 1]);
                            }
                            // Hunger takes one health point every third tick unless the player is
                            // already hurt. Reaching 0 starts the same death knockback a fatal hit
                            // does, with a 500 ms vibration.
                            if (++drainTicks > 2)
                            {
                                drainTicks = 0;
                                if (actorState[0] != 2 && --health[0] <= 0)
                                {
                                    health[0] = 0;
                                    actorState[0] = 2;
                                    actorTimer[0] = 5;
                                    vibrate(500);
                                }
                            }
                            // After a kill, doubleDropTicks stays positive for 10 ticks. A kill
                            // inside that window drops two pieces of meat.
                            if (--doubleDropTicks <= 0)
                            {
                                doubleDropTicks = 0;
                            }
                            if (--comboTimer <= 0)
                            {
                                comboTimer = 0;
                                comboCount = 0;
                            }
                        }
                        // Pause overlay: only the goal ticker moves, 6 px a tick, and it restarts
                        // at the right once fully past the panel's left edge.
                        if (subState == 5)
                        {
                            if (stageMode == 1)
                            {
                                goalScroll -= cellWidth * 3 / 8;
                                if (goalScroll + font.stringWidth(goalText) < panelWidth / -2)
                                {
                                    goalScroll = panelWidth / 2;
                                }
                            }
                            tick++;
                            tick &= 7;
                        }
                        // The draw order is rebuilt in subStates 2, 4 and 5, so banners and the
                        // overlay draw the current positions.
                        sortDrawOrder();
                        if (++animCycle > 119)
                        {
                            animCycle = 0;
                        }
                        if (invulnerableTicks > 0)
                        {
                            invulnerableTicks--;
                        }
                        // At frame 6 the banner starts music (track 3 for a failure, 2 for the
                        // other endings) and sets the hold. In stage mode it also records a clear.
                        if (subState == 4)
                        {
                            phaseTicks++;
                            if (phaseTicks == 6)
                            {
                                if (huntType != 0 && huntType != 10)
                                {
                                    if (huntType == 12)
                                    {
                                        playMusic(3, 1, 0);
                                    }
                                    else if (huntType >= 4)
                                    {
                                        playMusic(2, 1, 0);
                                    }
                                }
                                if (huntType > 0 && huntType <= 3)
                                {
                                    holdTicks = 0;
                                }
                                else if (saveData[0] == 1)
                                {
                                    holdTicks = 15;
                                }
                                else
                                {
                                    holdTicks = 0;
                                }
                                if (stageMode == 1)
                                {
                                    allCleared = 0;
                                    if (huntType == 11)
                                    {
                                        // A clear unlocks the next stage only when this stage was
                                        // the frontier. stageIndex advances either way, and past
                                        // stage 25 it wraps to 0 and sets allCleared. The result
                                        // is saved at once.
                                        if (saveData[4] == stageIndex && saveData[4] < 26)
                                        {
                                            saveData[4]++;
                                        }
                                        stageIndex++;
                                        if (stageIndex == 26)
                                        {
                                            allCleared = 1;
                                            stageIndex = 0;
                                        }
                                        saveSettings();
                                    }
                                }
                            }
                            // Holds the banner at frame 8 for holdTicks ticks.
                            if (phaseTicks == 8 && holdTicks > 0)
                            {
                                phaseTicks--;
                                holdTicks--;
                            }
                            // Endings fade out once the box has shrunk to frame 25. Endless runs
                            // go to the result screen, and stages go back to stage select with
                            // needsReturn set.
                            if (phaseTicks > 24 && (huntType >= 4 && huntType <= 9 || huntType >= 11))
                            {
                                if (stageMode == 0)
                                {
                                    nextState = 4;
                                }
                                else
                                {
                                    needsReturn = true;
                                    nextState = 6;
                                }
                                tick = 0;
                                subState = 7;
                                setSoftKeys(" ", " ");
                            }
                            // Start banners stop sounds at frame 25 and start track 1 when play
                            // resumes after frame 30.
                            if (phaseTicks == 25 && (huntType == 0 || huntType == 10))
                            {
                                stopSounds();
                            }
                            if (phaseTicks > 30)
                            {
                                subState = 2;
                                if (huntType == 0 || huntType == 10)
                                {
                                    playMusic(1, 0, 0);
                                }
                                setSoftKeys("菜单", " ");
                            }
                        }
                    }
                }
                else if (++tick >= 5)
                {
                    // Fades take five ticks: the fade-in hands over to the start banner, and the
                    // fade-out returns nextState.
                    if (subState == 1)
                    {
                        tick = 0;
                        subState = 4;
                    }
                    else if (subState == 7)
                    {
                        result = nextState;
                    }
                }
                nextMode = result;
                break;
            }
            case 4:
                nextMode = updateResult();
                break;
            case 5:
                nextMode = updateNameEntry();
                break;
            case 6:
            {
                int result = 6;
                switch (subState)
                {
                    case 1:
                    case 4:
                        if (++tick >= 5)
                        {
                            if (subState == 1)
                            {
                                if (allCleared == 0)
                                {
                                    if (needsReturn)
                                    {
                                        setSoftKeys("选择", "返回");
                                    }
                                    else
                                    {
                                        setSoftKeys("选择", "返回");
                                    }
                                }
                                else
                                {
                                    setSoftKeys("继续", " ");
                                }
                                tick = 0;
                                subState = 2;
                                if (allCleared == 1)
                                {
                                    playMusic(2, 1, 0);
                                }
                                break;
                            }
                            if (allCleared == 1)
                            {
                                tick = 0;
                                subState = 1;
                                allCleared = 0;
                                break;
                            }
                            result = nextState;
                        }
                        break;
                    case 2:
                        tick++;
                        if (allCleared == 1)
                        {
                            if (tick > 50)
                            {
                                nextState = 6;
                                subState = 3;
                            }
                            break;
                        }
                        tick &= 7;
                        break;
                    case 3:
                        tick = 0;
                        subState = 4;
                        setSoftKeys(" ", " ");
                        break;
                    default:
                        break;
                }
                nextMode = result;
                break;
            }
            case 7:
                nextMode = updateMoreGames();
                break;
            case 8:
                nextMode = updateCredits();
                break;
            case 9:
                nextMode = updateExit();
                break;
            default:
                break;
        }
        canvas.refresh();
        // Leaving a mode: onModeChange frees its images and stops sound and vibration. subState -1
        // keeps the new mode's key handling idle until its entry actions run in the next update.
        if (mode != nextMode)
        {
            onModeChange(mode);
            subState = -1;
        }
        previousMode = mode;
        mode = nextMode;
    }

    /**
     * Paints the current mode into the panel, then blacks out the borders, then draws any open
     * dialog box. Finally it draws either the resume screen, which ends the method, or
     * GameConfig's overlay. Loading mode leaves the top and bottom borders unpainted.
     */
    public final void draw(Graphics graphics)
    {
        // When GameConfig asks for a clear, keys are cleared and the whole screen is filled before
        // the mode draws.
        if (GameConfig.needsClear())
        {
            canvas.clearKeys();
            graphics.setColor(GameConfig.colorOf(0));
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            GameConfig.setNeedsClear(false);
        }
        switch (mode)
        {
            case 0:
                if (subState > 0)
                {
                    int percent;
                    if (subState == 1)
                    {
                        // Bar fill: ticks 1 to 31 map to 0..100 percent, at two pixels per
                        // percent. Example: tick 16 gives 50 percent, a 100 px bar.
                        percent = (tick - 1) * 100 / 30;
                    }
                    else
                    {
                        percent = 100;
                    }
                    graphics.setColor(GameConfig.colorOf(0));
                    graphics.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
                    graphics.setColor(GameConfig.colorOf(0xffffff));
                    drawText(graphics, "Загружаюсь", centerX, centerY - 2, 33);
                    graphics.drawRect(centerX - 100 - 2, centerY, 203, 23);
                    graphics.setColor(GameConfig.colorOf(0xffff00));
                    graphics.fillRect(centerX - 100, centerY + 2, percent << 1, 20);
                    if (subState == 2)
                    {
                        drawFadeBars(graphics, 5, tick, 0);
                    }
                }
                break;
            case 1:
                if (subState > 0 && subState <= 4)
                {
                    // k shifts the 24 px arrow sprites so they sit on a text row.
                    int k = (fontHeight - 24) / 2;
                    drawSprite(graphics, 6, centerX, centerY, 3);
                    // The menu is one 99 by 28 cell per item from image 18, picked by menuCursor.
                    // The arrows on either side move 2 px on alternate pairs of ticks.
                    drawSpriteRegion(graphics, 18, centerX, centerY + 1 * (fontHeight - 5) - 3 + 70, 0, 28 * menuCursor, 99, 28, 17);
                    drawSpriteRegion(graphics, 12, centerX - font.stringWidth(mainMenuItems[1]) / 2 - (tick / 2 % 2 << 1) - 30,
                            centerY + 1 * (fontHeight - 5) + k - 1 - 3 + 76, 68, 24, 34, 24, 24);
                    drawSpriteRegion(graphics, 12, centerX + font.stringWidth(mainMenuItems[1]) / 2 + (tick / 2 % 2 << 1) + 30,
                            centerY + 1 * (fontHeight - 5) + k - 1 - 3 + 76, 68, 24, 34, 24, 20);
                    if (subState == 1 || subState == 4)
                    {
                        // The fade-in draws 5 - tick so the bars open; the fade-out draws tick so
                        // they close.
                        drawFadeBars(graphics, 5, subState == 1 ? 5 - tick : tick, 0);
                    }
                }
                else if (subState == 5)
                {
                    drawOptions(graphics);
                }
                else
                {
                    graphics.setColor(GameConfig.colorOf(0));
                    graphics.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
                }
                break;
            case 2:
                // Row height is panelHeight/6, kept between one and two font heights. The row is
                // at least 3/4 of the panel wide.
                if (subState > 0)
                {
                    int h;
                    if ((h = panelHeight / 6) <= fontHeight)
                    {
                        h = fontHeight;
                    }
                    else if (h > fontHeight << 1)
                    {
                        h = fontHeight << 1;
                    }
                    int rowWidth;
                    if ((rowWidth = cellWidth * 9) < panelWidth * 3 / 4)
                    {
                        rowWidth = panelWidth * 3 / 4;
                    }
                    if (bufferImage != null)
                    {
                        graphics.drawImage(bufferImage, centerX - panelWidth / 2, centerY - panelHeight / 2, 20);
                    }
                    int previousScore = -1;
                    int rankCount = -1;
                    for (int i = 0; i < 6; i++)
                    {
                        // Row 0 is the heading and rows 1..5 are records 0..4. Equal scores share
                        // a rank, because rankCount changes only when the score does: 5000, 4000,
                        // 4000, 2000, 1000 are labelled 1, 2, 2, 4, 5. The green byte of the label
                        // colour drops by 51 per rank.
                        if (i != 0)
                        {
                            if (previousScore != saveData[i + 5 - 1])
                            {
                                previousScore = saveData[i + 5 - 1];
                                rankCount = i;
                            }
                            drawText(graphics, rankCount + ".", centerX - rowWidth / 2, centerY - panelHeight / 2 + 2 + h * i,
                                    16711680 + (51 * (6 - rankCount) << 8), 20);
                            int k;
                            // The highlighted row turns yellow on even ticks, so it blinks while
                            // tick counts.
                            if (selectedSlot == i - 1 && tick % 2 == 0)
                            {
                                k = 0xffff00;
                            }
                            else
                            {
                                k = 0xffffff;
                            }
                            for (int j = 0; j < 3; j++)
                            {
                                int key;
                                // Only keys 0 to 29 are drawn, so 99 placeholders and -1 gaps show
                                // as blanks.
                                if ((key = saveData[10 + 3 * (i - 1) + j]) >= 0 && key < 30)
                                {
                                    drawText(graphics, keyLabels[key], centerX - rowWidth / 2 + cellWidth * 3 / 2 + cellWidth * j,
                                            centerY - panelHeight / 2 + 2 + h * i, k, 20);
                                }
                            }
                            drawText(graphics, previousScore + " кг", centerX + rowWidth / 2, centerY - panelHeight / 2 + 2 + h * i, k, 24);
                        }
                        else
                        {
                            drawText(graphics, "РЕКОРДЫ", centerX, centerY - panelHeight / 2 + 2, 0xffff00, 17);
                        }
                    }
                    if (subState == 1 || subState == 4)
                    {
                        drawFadeBars(graphics, 5, subState == 1 ? 5 - tick : tick, 0);
                    }
                }
                else
                {
                    graphics.setColor(GameConfig.colorOf(0));
                    graphics.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
                }
                break;
            case 3:
                drawGame(graphics);
                break;
            case 4:
                if (subState > 0)
                {
                    int h;
                    if ((h = panelHeight / 6) <= fontHeight)
                    {
                        h = fontHeight;
                    }
                    else if (h > fontHeight << 1)
                    {
                        h = fontHeight << 1;
                    }
                    if (bufferImage != null)
                    {
                        graphics.drawImage(bufferImage, centerX - panelWidth / 2, centerY - panelHeight / 2, 20);
                    }
                    drawSprite(graphics, 9, centerX, centerY - panelHeight / 4, 3);
                    drawText(graphics, " добыть " + meatWeight + " кг пищи", centerX, centerY, 0xffffff, 17);
                    drawText(graphics, "", centerX, centerY + h, 0xffffff, 17);
                    // The place line appears only when the run entered the table.
                    if (rankEntered)
                    {
                        drawText(graphics, "Заняли " + rankPosition + " место", centerX, centerY + (h << 1), 0xffff00, 17);
                    }
                    if (subState == 1 || subState == 4)
                    {
                        drawFadeBars(graphics, 5, subState == 1 ? 5 - tick : tick, 0);
                    }
                }
                else
                {
                    graphics.setColor(GameConfig.colorOf(0));
                    graphics.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
                }
                break;
            case 5:
                drawNameEntry(graphics);
                break;
            case 6:
                if (subState > 0)
                {
                    if (bufferImage != null)
                    {
                        graphics.drawImage(bufferImage, centerX - panelWidth / 2, centerY - panelHeight / 2, 20);
                    }
                    if (allCleared == 0)
                    {
                        drawText(graphics, "[Выберите этап]", centerX, centerY - panelHeight / 2 + 4, 0xffff00, 17);
                        drawText(graphics, "Уровень " + (stageIndex + 1) + "/26", centerX,
                                centerY - fontHeight - fontHeight / 2 - 20, 0xffff00, 33);
                        // Stage text is built the same way as goalText. For a locked stage, each
                        // of the three lines is replaced by a placeholder.
                        String line = stageLabels[stageKinds[stageIndex] * 5];
                        if (stageTargets[stageIndex << 1] >= 0)
                        {
                            line = line + stageTargets[stageIndex << 1];
                        }
                        String line1 = line + stageLabels[stageKinds[stageIndex] * 5 + 1];
                        if (stageIndex > saveData[4])
                        {
                            line1.length();
                            line1 = "" + "？";
                        }
                        drawText(graphics, line1, centerX, centerY - fontHeight / 2 - 20, 0xffffff, 17);
                        String line2 = stageLabels[stageKinds[stageIndex] * 5 + 2];
                        if (stageTargets[(stageIndex << 1) + 1] >= 0)
                        {
                            line2 = line2 + stageTargets[(stageIndex << 1) + 1];
                        }
                        String line3 = line2 + stageLabels[stageKinds[stageIndex] * 5 + 3];
                        if (stageIndex > saveData[4])
                        {
                            line3.length();
                            line3 = "" + "？";
                        }
                        drawText(graphics, line3, centerX, centerY + fontHeight / 2 - 20, 0xffffff, 17);
                        String line4 = stageLabels[stageKinds[stageIndex] * 5 + 4];
                        if (stageIndex > saveData[4])
                        {
                            line4.length();
                            line4 = "" + "？";
                        }
                        drawText(graphics, line4, centerX, centerY + fontHeight + fontHeight / 2 - 20, 0xffffff, 17);
                        String status;
                        int statusColor;
                        // Status: a stage beyond saveData[4] is locked, one equal to it is next to
                        // clear, and one below it is cleared. Each status has its own colour.
                        if (stageIndex > saveData[4])
                        {
                            status = "[Закрыт]";
                            statusColor = 16711680;
                        }
                        else if (stageIndex == saveData[4])
                        {
                            status = "[Не пройдено]";
                            statusColor = 65535;
                        }
                        else
                        {
                            status = "[Готово]";
                            statusColor = 16776960;
                        }
                        drawText(graphics, status, centerX, centerY + panelHeight / 2 - 4 - 50, statusColor, 33);
                        // The arrows at both panel sides move 4 px on alternate pairs of ticks.
                        drawSpriteRegion(graphics, 12, centerX - panelWidth / 2 + 2 + (2 * (tick / 2 % 2) << 1), centerY,
                                40, 24, 14, 24, 6);
                        drawSpriteRegion(graphics, 12, centerX + panelWidth / 2 - 2 - (2 * (tick / 2 % 2) << 1), centerY,
                                54, 24, 14, 24, 10);
                    }
                    else
                    {
                        drawSprite(graphics, 14, centerX, centerY - fontHeight, 3);
                        drawText(graphics, "所有任务完成", centerX, centerY + 60, 0xffff00, 17);
                    }
                    if (subState == 1 || subState == 4)
                    {
                        drawFadeBars(graphics, 5, subState == 1 ? 5 - tick : tick, 0);
                    }
                }
                else
                {
                    graphics.setColor(GameConfig.colorOf(0));
                    graphics.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
                }
                break;
            case 7:
                drawMoreGames(graphics);
                break;
            case 8:
                drawCredits(graphics);
                break;
            case 9:
                drawExit(graphics);
                break;
            default:
                break;
        }
        // Black bars cover anything drawn outside the panel.
        graphics.setColor(GameConfig.colorOf(0));
        if (screenWidth > panelWidth)
        {
            graphics.fillRect(0, 0, (screenWidth - panelWidth) / 2, screenHeight);
            graphics.fillRect((screenWidth - panelWidth) / 2 + panelWidth, 0, (screenWidth - panelWidth) / 2, screenHeight);
        }
        if (screenHeight > panelHeight && mode != 0)
        {
            graphics.fillRect(0, 0, screenWidth, (screenHeight - panelHeight) / 2);
            graphics.fillRect(0, (screenHeight - panelHeight) / 2 + panelHeight, screenWidth, (screenHeight - panelHeight) / 2);
        }
        if (dialogOpen)
        {
            // Dialog box: two text rows high, placed 40 px above the bottom of the fixed 240 px
            // area, with a white inner frame.
            int boxHeight = (fontHeight << 1) + 9;
            int boxY = dialogHeight - boxHeight - 1 - 40;
            graphics.setColor(26112);
            graphics.fillRect(2, boxY, dialogWidth - 4, boxHeight);
            graphics.setColor(0xffffff);
            graphics.drawLine(4, boxY + 1, dialogWidth - 5, boxY + 1);
            graphics.drawLine(4, boxY + boxHeight - 2, dialogWidth - 5, boxY + boxHeight - 2);
            graphics.drawLine(3, boxY + 2, 3, boxY + boxHeight - 3);
            graphics.drawLine(dialogWidth - 4, boxY + 2, dialogWidth - 4, boxY + boxHeight - 3);
            graphics.setColor(10092441);
            graphics.drawString(dialogOptions[dialogChoice][0], dialogWidth / 2, boxY + 12, 17);
        }
        // While paused, the resume screen is drawn last and GameConfig's overlay is skipped.
        if (GameConfig.paused && mode != 0)
        {
            drawResumeScreen(graphics);
            return;
        }
        if (mode != 0)
        {
            GameConfig.drawOverlay(graphics);
        }
    }

    private void openDialog(int type)
    {
        savedLeftLabel = leftLabel;
        savedRightLabel = rightLabel;
        setSoftKeys("是", "否");
        dialogChoice = type;
        dialogOpen = true;
    }

    private boolean loadImage(int index, String name)
    {
        try
        {
            images[index] = null;
            System.gc();
            images[index] = Image.createImage(new StringBuffer("/").append(name).append(".png").toString());
            return true;
        }
        catch (Exception e)
        {
            images[index] = null;
            return false;
        }
    }

    private void drawSprite(Graphics graphics, int sheet, int x, int y, int anchor)
    {
        if (images[sheet] != null)
        {
            graphics.drawImage(images[sheet], x, y, anchor);
        }
    }

    private void drawSpriteRegion(Graphics graphics, int sheet, int x, int y, int srcX, int srcY, int w, int h, int align)
    {
        if (align != 0)
        {
            x = alignX(x, w, align);
            y = alignY(y, h, align);
        }
        if (images[sheet] != null)
        {
            graphics.setClip(x, y, w, h);
            graphics.drawImage(images[sheet], x - srcX, y - srcY, 20);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    private void playMusic(int track, int variant, int k)
    {
        musicId = track;
        musicVariant = variant;
        try
        {
            soundPlayer.load(0, musicNames[track]);
            if (saveData[0] <= 0)
            {
                return;
            }
            SoundPlayer.play(0, variant);
            SoundPlayer.setVolume(100);
        }
        catch (Exception e)
        {
        }
    }

    private void stopSounds()
    {
        for (int ch = 0; ch < 4; ch++)
        {
            try
            {
                SoundPlayer.stop();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void vibrate(int duration)
    {
        int i = duration / 100;
        if (duration % 100 > 0)
        {
            i++;
        }
        if (saveData[1] == 1 && i > 0)
        {
            VibrationController.setRunning(true);
            ((GmodeBoot) GameConfig.midlet).display.vibrate(duration);
            if (i > vibrateTicks)
            {
                vibrateTicks = i;
            }
        }
    }

    private void stopVibrate()
    {
        VibrationController.setRunning(false);
        vibrateTicks = 0;
    }

    private void setSoftKeys(String left, String right)
    {
        leftCommand = null;
        rightCommand = null;
        System.gc();
        leftLabel = left;
        rightLabel = right;
        if (left != null)
        {
            leftCommand = new Command(left, Command.SCREEN, 1);
        }
        else
        {
            leftCommand = null;
        }
        if (right != null)
        {
            rightCommand = new Command(right, Command.SCREEN, 2);
        }
        else
        {
            rightCommand = null;
        }
        canvas.setCommands(leftCommand, rightCommand);
    }

    private static void drawText(Graphics g, String text, int x, int y, int anchor)
    {
        if (text != null)
        {
            g.drawString(text, x, y, anchor);
        }
    }

    private void drawText(Graphics g, String s, int x, int y, int col, int anchor)
    {
        g.setColor(GameConfig.colorOf(col));
        drawText(g, s, x, y, anchor);
    }

    /**
     * Shifts for HCENTER or RIGHT. LEFT and unknown bits leave x unchanged.
     */
    private static int alignX(int x, int w, int align)
    {
        if ((align & Graphics.HCENTER) != 0)
        {
            x -= w / 2;
        }
        else if ((align & Graphics.RIGHT) != 0)
        {
            x -= w;
        }
        return x;
    }

    /**
     * Shifts for VCENTER or BOTTOM. TOP leaves y unchanged.
     */
    private static int alignY(int y, int h, int align)
    {
        if ((align & Graphics.VCENTER) != 0)
        {
            y -= h / 2;
        }
        else if ((align & Graphics.BOTTOM) != 0)
        {
            y -= h;
        }
        return y;
    }

    private void onModeChange(int oldMode)
    {
        switch (oldMode)
        {
            case 3:
                stopSounds();
                break;
            case 7:
                moreGamesImage = null;
                okKeyImage = null;
                backKeyImage = null;
                break;
            case 8:
                moreGamesImage = null;
                okKeyImage = null;
                backKeyImage = null;
                break;
            case 9:
                exitImage = null;
                okKeyImage = null;
                backKeyImage = null;
                break;
            default:
                break;
        }
        stopVibrate();
        stopSounds();
    }

    private static void loadSettings()
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("GenShi", false);
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(1));
            DataInputStream input = new DataInputStream(bytes);
            saveData[1] = input.readInt();
            saveData[3] = input.readInt();
            saveData[2] = input.readInt();
            saveData[4] = input.readInt();
            for (int i = 0; i < 5; i++)
            {
                saveData[i + 5] = input.readInt();
            }
            for (int i = 0; i < 15; i++)
            {
                saveData[i + 10] = input.readInt();
            }
            input.close();
            bytes.close();
            store.closeRecordStore();
        }
        catch (Exception e)
        {
            saveData[1] = 1;
            saveData[3] = 1;
            saveData[2] = 1;
            saveData[4] = 0;
            for (int i = 0; i < 5; i++)
            {
                saveData[i + 5] = 5000 - i * 1000;
                saveData[10 + i * 3] = i;
                saveData[10 + i * 3 + 1] = i;
                saveData[10 + i * 3 + 2] = i;
            }
        }
        SoundPlayer.setVolume(100);
    }

    private static void saveSettings()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try
        {
            RecordStore.deleteRecordStore("GenShi");
        }
        catch (RecordStoreException e)
        {
        }
        try
        {
            output.writeInt(saveData[1]);
            output.writeInt(saveData[3]);
            output.writeInt(saveData[2]);
            output.writeInt(saveData[4]);
            for (int i = 0; i < 5; i++)
            {
                output.writeInt(saveData[i + 5]);
            }
            for (int i = 0; i < 15; i++)
            {
                output.writeInt(saveData[i + 10]);
            }
            output.flush();
            output.close();
            byte[] record = bytes.toByteArray();
            bytes.close();
            RecordStore store;
            (store = RecordStore.openRecordStore("GenShi", true)).getSize();
            store.addRecord(record, 0, record.length);
            store.closeRecordStore();
        }
        catch (Exception e)
        {
        }
    }

    private void initLoading()
    {
        tick = 0;
        subState = 1;
        if (bufferImage == null)
        {
            try
            {
                bufferImage = Image.createImage(panelWidth, panelHeight);
                bufferGraphics = bufferImage.getGraphics();
            }
            catch (Exception e)
            {
            }
        }
    }

    private void showSplash()
    {
        canvas.repaint();
        canvas.serviceRepaints();
        try
        {
            Thread.sleep(1500L);
        }
        catch (Exception e)
        {
        }
        splashPending = false;
    }

    private void loadStep()
    {
        loadProgress++;
        canvas.repaint();
        canvas.serviceRepaints();
        try
        {
            Thread.sleep(100L);
        }
        catch (Exception e)
        {
        }
    }

    private void openPauseMenu(int type)
    {
        paintBackground(0, 2, 1);
        optionsPage = 0;
        pauseCursor = 0;
    }

    private int handleOptionsInput()
    {
        int i = 0;
        if (optionsPage == 0)
        {
            if (canvas.wasPressed(4100) && --pauseCursor < 0)
            {
                pauseCursor = 4;
            }
            if (canvas.wasPressed(33024) && ++pauseCursor > 4)
            {
                pauseCursor = 0;
            }
            if (canvas.wasPressed(196640))
            {
                if (pauseCursor == 0)
                {
                    i = 3;
                }
                else if (pauseCursor == 1)
                {
                    i = 2;
                }
                else if (pauseCursor == 3)
                {
                    setSoftKeys("", "返回");
                    optionsPage = 1;
                    helpCursor = 0;
                }
                else if (pauseCursor == 2)
                {
                    setSoftKeys("变更", "返回");
                    optionsPage = 2;
                    settingsCursor = 0;
                }
                else if (pauseCursor == 4)
                {
                    i = 1;
                }
                else if (pauseCursor == 5)
                {
                    openDialog(0);
                }
            }
            if (canvas.wasPressed(262144))
            {
                i = 2;
            }
        }
        else if (optionsPage == 1)
        {
            if (canvas.wasPressed(8208) && --helpCursor < 0)
            {
                helpCursor = 4;
            }
            if (canvas.wasPressed(16448) && ++helpCursor >= 5)
            {
                helpCursor = 0;
            }
            if (canvas.wasPressed(262144))
            {
                if (hasProgress)
                {
                    optionsPage = 0;
                    setSoftKeys("选择", "返回");
                }
                else
                {
                    i = 2;
                }
            }
        }
        else if (optionsPage == 2)
        {
            if (canvas.wasPressed(4100) && --settingsCursor < 0)
            {
                settingsCursor = 2;
            }
            if (canvas.wasPressed(33024) && ++settingsCursor > 2)
            {
                settingsCursor = 0;
            }
            if (canvas.wasPressed(196640))
            {
                // toggles between 1 and 0
                if (--saveData[0 + settingsCursor] < 0)
                {
                    saveData[0 + settingsCursor] = -saveData[0 + settingsCursor];
                }
                if (settingsCursor == 0)
                {
                    if (saveData[0] == 1)
                    {
                        if (!SoundPlayer.isPlaying(0))
                        {
                            if (mode == 3)
                            {
                                if (stageMode == 0)
                                {
                                    playMusic(1, 0, 0);
                                }
                                else
                                {
                                    playMusic(1, 0, 0);
                                }
                            }
                            else if (mode == 1)
                            {
                                playMusic(7, 0, 0);
                            }
                        }
                    }
                    else
                    {
                        stopSounds();
                    }
                }
                if (settingsCursor == 1)
                {
                    if (saveData[0 + settingsCursor] == 1)
                    {
                        vibrate(200);
                    }
                    else
                    {
                        stopVibrate();
                    }
                }
            }
            if (canvas.wasPressed(262144))
            {
                if (hasProgress)
                {
                    optionsPage = 0;
                    saveSettings();
                    setSoftKeys("选择", "返回");
                }
                else
                {
                    saveSettings();
                    i = 2;
                }
            }
        }
        else if (optionsPage == 4 && canvas.wasPressed(131072))
        {
            playMusic(7, 0, 0);
            i = 2;
        }
        return i;
    }

    private void drawOptions(Graphics graphics)
    {
        int k = (fontHeight - 24) / 2;
        if (bufferImage != null)
        {
            graphics.drawImage(bufferImage, centerX - panelWidth / 2, centerY - panelHeight / 2, 20);
        }
        if (optionsPage == 0)
        {
            drawText(graphics, " [ПАУЗА] ", centerX, centerY - panelHeight / 2 + fontHeight / 2, 0xffffff, 17);
            if (mode == 3 && stageMode != 0)
            {
                currentMenu = stageMenuItems;
            }
            else
            {
                currentMenu = retryMenuItems;
            }
            for (int i = 0; i < 5; i++)
            {
                drawText(graphics, currentMenu[i], centerX, centerY - panelHeight / 2 + (i + 1) * (fontHeight + 3) + fontHeight / 2 + 30,
                        i == pauseCursor ? 0xffff00 : 0xffffff, 17);
            }
            drawSpriteRegion(graphics, 12, centerX - (tick / 2 % 2 << 1) - 45,
                    centerY - panelHeight / 2 + (pauseCursor + 1) * (fontHeight + 3) + k - 1 + fontHeight / 2 + 30,
                    54, 24, 14, 24, 17);
            return;
        }
        if (optionsPage == 1)
        {
            int lineH;
            if ((lineH = (panelHeight - fontHeight - 6) / 7) <= fontHeight)
            {
                lineH = fontHeight;
            }
            else if (lineH > fontHeight * 3 / 2)
            {
                lineH = fontHeight * 3 / 2;
            }
            drawSpriteRegion(graphics, 12, centerX - 36 + (tick / 2 % 2 << 1) + 2, centerY + panelHeight / 2 - 2, 40, 24, 14, 24, 36);
            drawSpriteRegion(graphics, 12, centerX + 36 - (tick / 2 % 2 << 1) - 2, centerY + panelHeight / 2 - 2, 54, 24, 14, 24, 40);
            for (int i = 0; i < 7; i++)
            {
                int col;
                if (i == 0)
                {
                    col = 0xffff00;
                }
                else
                {
                    col = 0xffffff;
                }
                drawText(graphics, helpLines[helpCursor * 7 + i], centerX - panelWidth / 2 + 10,
                        centerY - panelHeight / 2 + 20 + lineH * i + 2, col, 20);
            }
            drawText(graphics, (helpCursor + 1) + " / " + 5, centerX, centerY + panelHeight / 2 - 4, 0xffffff, 33);
            return;
        }
        if (optionsPage == 2)
        {
            drawText(graphics, " [ОПЦИИ] ", centerX, centerY - panelHeight / 2 + fontHeight / 2, 0xffffff, 17);
            for (int i = 0; i < settingsItems.length; i++)
            {
                drawText(graphics, settingsItems[i], centerX - panelWidth / 2 + 24,
                        centerY - panelHeight / 2 + (i + 1) * fontHeight * 3 / 2 + fontHeight / 2 + 20,
                        i == settingsCursor ? 0xffff00 : 0xffffff, 20);
                drawText(graphics, onOffLabels[saveData[i + 0]], centerX + panelWidth / 2 - 24,
                        centerY - panelHeight / 2 + (i + 1) * fontHeight * 3 / 2 + fontHeight / 2 + 20,
                        i == settingsCursor ? 0xffff00 : 0xffffff, 24);
            }
            drawSpriteRegion(graphics, 12, centerX - panelWidth / 2 + 24 + (tick / 2 % 2 << 1),
                    centerY - panelHeight / 2 + (settingsCursor + 1) * fontHeight * 3 / 2 + k - 1 + fontHeight / 2 + 20,
                    54, 24, 14, 24, 24);
        }
    }

    /**
     * With resumePending set, play resumes from the pause menu with every actor untouched.
     * Otherwise the stage is reset.
     */
    private void startStage()
    {
        hasProgress = true;
        if (resumePending)
        {
            resumePending = false;
            subState = 5;
            popupShown = true;
            openPauseMenu(0);
            setSoftKeys("选择", "返回");
            goalScroll = panelWidth / 2;
            playMusic(1, 0, 0);
            return;
        }
        tick = 0;
        animCycle = 0;
        popupShown = false;
        stageFlag = false;
        attacking = false;
        for (int i = 0; i < 70; i++)
        {
            posX[i] = 0;
            posY[i] = 0;
            heightOffset[i] = 0;
            velX[i] = 0;
            velY[i] = 0;
            bounceFlag[i] = 0;
            deltaX[i] = 0;
            deltaY[i] = 0;
            deltaZ[i] = 0;
            actorState[i] = 0;
            actorTimer[i] = 0;
            health[i] = -1;
            maxHealth[i] = 0;
            hitCount[i] = 0;
            actorAction[i] = 0;
            actorType[i] = 0;
            actorHeavy[i] = 0;
            originalType[i] = 0;
            facing[i] = 0;
        }
        posX[0] = 0;
        posY[0] = 7168;
        if (stageMode == 1 && stageKinds[stageSelect] == 6)
        {
            health[0] = 25;
        }
        else
        {
            health[0] = 75;
        }
        actorState[0] = 0;
        actorType[0] = 0;
        facing[0] = 0;
        enemyCount = 0;
        effectCount = 0;
        meatCount = 0;
        drawCount = 0;
        drainTicks = 0;
        doubleDropTicks = 0;
        comboTimer = 0;
        comboCount = 0;
        spawnIndex = 0;
        invulnerableTicks = 0;
        phaseTicks = 0;
        kills = 0;
        meatWeight = 0;
        playTicks = 0;
        hitFlag = 0;
        if (stageMode != 0)
        {
            huntType = 10;
            difficulty = (stageSelect / 8 << 1) + 1;
            if (difficulty > 5)
            {
                difficulty = 5;
            }
            enemyCap = stageConfig[stageSelect * 6 + 5];
            killTarget = enemyCap;
            goalText = "";
            for (int i = 0; i < 3; i++)
            {
                goalText = goalText + stageLabels[stageKinds[stageSelect] * 5 + (i << 1)];
                if (i == 2)
                {
                    break;
                }
                if (stageTargets[(stageSelect << 1) + i] >= 0)
                {
                    goalText = goalText + stageTargets[(stageSelect << 1) + i];
                }
                goalText = goalText + stageLabels[stageKinds[stageSelect] * 5 + (i << 1) + 1];
            }
        }
        else
        {
            huntType = 0;
            difficulty = 0;
            enemyCap = 4;
            killTarget = 10;
        }
        setSoftKeys(" ", " ");
        subState = 1;
        if (stageMode == 0)
        {
            paintBackground(1, colorTable[0], colorTable[1]);
            return;
        }
        paintBackground(1, colorTable[stageSelect * 12 / 26 << 1], colorTable[(stageSelect * 12 / 26 << 1) + 1]);
    }

    private void drawGame(Graphics graphics)
    {
        if (subState > 0)
        {
            int cycle = animCycle;
            if (!popupShown)
            {
                if (bufferImage != null)
                {
                    graphics.drawImage(bufferImage, centerX - panelWidth / 2, centerY - panelHeight / 2, 20);
                }
                for (int j = 0; j < drawCount; j++)
                {
                    int idx = sortOrder[j];
                    if (actorType[idx] / 10 == 0)
                    {
                        int frame;
                        if (idx == 0 && actorState[idx] <= 1)
                        {
                            frame = cycle / 2 % 4 + (actorState[idx] << 2);
                        }
                        else
                        {
                            frame = cycle % 4 + (actorState[idx] << 2);
                        }
                        if (idx == 0 && actorState[idx] == 3 && actorAction[idx] == 0)
                        {
                            frame += 4;
                        }
                        if (idx > 0)
                        {
                            if (actorAction[idx] == 7)
                            {
                                frame += 4;
                            }
                            if (actorAction[idx] == 6 && actorTimer[idx] <= 1)
                            {
                                frame += 4;
                            }
                        }
                        if (idx == 0 && actorState[idx] != 2 && invulnerableTicks > 0 && cycle % 2 != 0)
                        {
                            // blink while invulnerable
                            frame = 20;
                        }
                        int px = centerX + (posX[idx] << 1) / 256;
                        int py = centerY + (posY[idx] << 1) / 256;
                        drawShadow(graphics, actorType[idx], px, py);
                        if (frame < 20 && animFrames[frame] >= 0)
                        {
                            if (idx == 0)
                            {
                                int dir = facing[idx];
                                int srcX = animFrames[frame] << 6;
                                int srcY;
                                int x = px;
                                switch (dir)
                                {
                                    case 0:
                                        srcY = 64;
                                        x += 8;
                                        break;
                                    case 1:
                                        srcY = 0;
                                        x -= 8;
                                        break;
                                    default:
                                        srcY = dir * 64;
                                        break;
                                }
                                drawSpriteRegion(graphics, 0, x, py, srcX, srcY, 64, 64, 33);
                            }
                            else
                            {
                                int cell = facing[idx] == 0 ? animFrames[frame] | 0x10 : animFrames[frame];
                                int sheet = actorType[idx];
                                if (sheet == 4 && stageMode == 1 && stageKinds[stageSelect] == 7)
                                {
                                    sheet++;
                                }
                                int w;
                                int h;
                                if (sheet == 1)
                                {
                                    w = 24;
                                    h = 24;
                                }
                                else
                                {
                                    w = 64;
                                    h = 64;
                                }
                                drawSpriteRegion(graphics, sheet, px, py, (cell & 0xf) * w, (cell & 0xf0) != 0 ? h : 0, w, h, 33);
                            }
                        }
                        if (idx == 0 && actorAction[idx] > 1 && animCycle % 2 == 0 && actorState[idx] == 3)
                        {
                            graphics.setColor(GameConfig.colorOf(0xffff00 + animCycle % 2 * 255));
                            if (facing[idx] <= 1)
                            {
                                fillCircle(graphics, px + (facing[idx] == 0 ? -18 : 18), py - 20, (actorAction[idx] << 1 << 1) / 3);
                            }
                            else
                            {
                                fillCircle(graphics, px + (facing[idx] == 2 ? 12 : -10), py - (facing[idx] == 2 ? 16 : 36),
                                        (actorAction[idx] << 1 << 1) / 3);
                            }
                        }
                    }
                    else if (actorType[idx] / 10 == 1)
                    {
                        if (actorType[idx] != 13 && actorType[idx] != 14)
                        {
                            int px = centerX + (posX[idx] << 1) / 256;
                            int py = centerY + (posY[idx] + heightOffset[idx] << 1) / 256;
                            int type = actorType[idx];
                            int timer = actorTimer[idx];
                            int column;
                            int row;
                            if (type == 10)
                            {
                                row = 0;
                                column = timer > 1 ? 0 : 1;
                            }
                            else if (type == 11)
                            {
                                row = 1;
                                column = 0;
                            }
                            else
                            {
                                row = 2;
                                column = timer > 1 ? 0 : 1;
                            }
                            drawSpriteRegion(graphics, 10, px, py, column << 4 << 1, row << 4 << 1, 32, 32, 3);
                        }
                    }
                    else if (actorType[idx] / 10 == 2)
                    {
                        int px = centerX + (posX[idx] << 1) / 256;
                        int py = centerY + (posY[idx] << 1) / 256;
                        drawShadow(graphics, (actorType[idx] - 20) / 2 + 1, px, py);
                        // meat blinks when about to vanish
                        if (actorTimer[idx] >= 30 || actorTimer[idx] % 2 != 0)
                        {
                            int itemY = py + (bobOffsets[actorTimer[idx] % 8] << 1);
                            int type = actorType[idx];
                            if (type >= 20 && type <= 23)
                            {
                                drawSpriteRegion(graphics, 11, px, itemY - 8, 24 * (type - 20) << 1, 0, 48, 40, 33);
                            }
                        }
                    }
                }
                for (int j = 0; j < 70; j++)
                {
                    if (health[j] >= 0)
                    {
                        if (actorType[j] == 13)
                        {
                            int px = centerX + (posX[j] << 1) / 256;
                            int py = centerY + (posY[j] << 1) / 256;
                            int val = actorAction[j];
                            int len = 1;
                            if (val < 10)
                            {
                                len = 1;
                            }
                            else if (val < 100)
                            {
                                len = 2;
                            }
                            else if (val < 1000)
                            {
                                len = 3;
                            }
                            else if (val < 10000)
                            {
                                len = 4;
                            }
                            int x = alignX(px, len + 1 << 3 << 1, 3);
                            int y = alignY(py, 24, 3);
                            drawSpriteRegion(graphics, 12, x, y, 170, 0, 16, 24, 20);
                            drawNumber(graphics, x + 16, y, val, len, false, 20);
                        }
                        else if (actorType[j] == 14)
                        {
                            int px = centerX + (posX[j] << 1) / 256;
                            int py = centerY + (posY[j] + heightOffset[j] << 1) / 256;
                            graphics.setColor(GameConfig.colorOf(33023));
                            graphics.drawRect(px - deltaX[j] / 2 / 256, py - deltaY[j] / 2 / 256, deltaX[j] / 256 + 1,
                                    deltaY[j] / 256 + 1);
                        }
                    }
                }
                int barY = centerY + 120;
                drawSpriteRegion(graphics, 16, centerX - 92 - 1, barY, 0, 0, 200, 12, 20);
                if (health[0] > 0)
                {
                    drawSpriteRegion(graphics, 16, centerX - 92 - 1, barY - 1, 0, 12, health[0] << 1, 12, 20);
                }
                drawSpriteRegion(graphics, 11, centerX - 104, barY + 12 + 2, 0, 40, 48, 40, 33);
                int px = alignX(centerX - panelWidth / 2, 104, 20);
                int py = alignY(centerY - panelHeight / 2, 24, 20);
                int dTime;
                if (stageMode == 0)
                {
                    dTime = 720 * playTicks / 6000 + 360;
                }
                else if (stageKinds[stageSelect] != 1 && stageKinds[stageSelect] != 5 && stageKinds[stageSelect] != 7)
                {
                    int limit;
                    if (stageKinds[stageSelect] == 2)
                    {
                        limit = stageConfig[stageSelect * 6 + 1];
                    }
                    else
                    {
                        limit = stageConfig[stageSelect * 6 + 3];
                    }
                    if ((dTime = (limit - playTicks / 10) * 60) < 0)
                    {
                        dTime = 0;
                    }
                }
                else
                {
                    dTime = 5940;
                }
                drawSpriteRegion(graphics, 12, px, py, 102, 24, 24, 24, 20);
                drawNumber(graphics, px + 24, py, dTime / 60, 2, true, 20);
                if (stageMode == 0)
                {
                    drawSpriteRegion(graphics, 12, px + 56, py, 186, 0, 18, 24, 20);
                    drawNumber(graphics, px + 72, py, dTime % 60, 2, true, 20);
                }
                else
                {
                    drawNumber(graphics, px + 64, py, kills <= 99 ? kills : 99, 2, true, 20);
                    drawSpriteRegion(graphics, 12, px + 96, py, 160, 24, 24, 24, 20);
                }
                int offset;
                int digits;
                if (stageMode == 0)
                {
                    offset = 0;
                    digits = 6;
                }
                else
                {
                    offset = 16;
                    digits = 5;
                }
                int sx = alignX(centerX + panelWidth / 2, 128, 24);
                int sy = alignY(centerY - panelHeight / 2, 24, 24);
                drawSpriteRegion(graphics, 12, sx + offset, sy, 68, 24, 34, 24, 20);
                offset += 32;
                drawNumber(graphics, sx + offset, sy, meatWeight, digits, true, 20);
                if (comboTimer > 0 && comboCount > 0)
                {
                    // combo counter slides in and out
                    int n;
                    if (comboTimer > 47)
                    {
                        int k;
                        n = ((k = comboTimer - 47) << 1) * (k << 1) - 10;
                    }
                    else if (comboTimer <= 6)
                    {
                        n = (6 - comboTimer) * (6 - comboTimer) - 10;
                    }
                    else
                    {
                        n = -10;
                    }
                    drawSprite(graphics, 15, centerX + panelWidth / 2 + (n << 1), centerY - panelHeight / 2 + 24, 24);
                    drawNumber(graphics, centerX + panelWidth / 2 + (n << 1) - 48, centerY - panelHeight / 2 + 24, comboCount, 2, false, 24);
                }
                if (subState == 4)
                {
                    if (stageMode == 0)
                    {
                        if (phaseTicks > 5 && phaseTicks < 25)
                        {
                            if (huntType < 4)
                            {
                                graphics.setColor(15390474);
                                graphics.fillRect(centerX - 116 - 2, centerY - 80 - 2, 236, 164);
                                graphics.setColor(5720091);
                                graphics.fillRect(centerX - 116, centerY - 80, 232, 160);
                                drawSprite(graphics, 9, centerX, centerY - 72, 17);
                                graphics.setColor(GameConfig.colorOf(0xffffff));
                                for (int i = 0; i < 2; i++)
                                {
                                    drawText(graphics, huntMessages[(huntType << 1) + i], centerX, centerY + 26 + (i * 10 << 1) - fontHeight / 2, 17);
                                }
                            }
                            else
                            {
                                graphics.setColor(15390474);
                                graphics.fillRect(centerX - 116 - 2, centerY - 100 - 2, 236, 204);
                                graphics.setColor(5720091);
                                graphics.fillRect(centerX - 116, centerY - 100, 232, 200);
                                drawSprite(graphics, huntType < 9 ? 8 : 14, centerX, centerY - 92, 17);
                                graphics.setColor(GameConfig.colorOf(0xffffff));
                                for (int i = 0; i < 2; i++)
                                {
                                    drawText(graphics, huntMessages[(huntType << 1) + i], centerX, centerY + 46 + (i * 10 << 1) - fontHeight / 2, 17);
                                }
                            }
                        }
                        else
                        {
                            int i = phaseTicks <= 5 ? phaseTicks : 30 - phaseTicks;
                            if (huntType < 4)
                            {
                                graphics.setColor(15390474);
                                graphics.fillRect(centerX - 116 - 2, centerY - (i * 8 << 1) - 2, 236, (i * 16 << 1) + 4);
                                graphics.setColor(5720091);
                                graphics.fillRect(centerX - 116, centerY - (i * 8 << 1), 232, i * 16 << 1);
                            }
                            else
                            {
                                graphics.setColor(15390474);
                                graphics.fillRect(centerX - 116 - 2, centerY - (i * 10 << 1) - 2, 236, (i * 20 << 1) + 4);
                                graphics.setColor(5720091);
                                graphics.fillRect(centerX - 116, centerY - (i * 10 << 1), 232, i * 20 << 1);
                            }
                        }
                    }
                    else if (phaseTicks > 5 && phaseTicks < 25)
                    {
                        graphics.setColor(15390474);
                        graphics.fillRect(centerX - 116 - 2, centerY - fontHeight - 2, 236, (fontHeight << 1) + 4);
                        graphics.setColor(5720091);
                        graphics.fillRect(centerX - 116, centerY - fontHeight, 232, fontHeight << 1);
                        drawSpriteRegion(graphics, 17, centerX, centerY - 12, 0, (huntType - 10) * 25, 108, 25, 17);
                    }
                    else
                    {
                        int i = phaseTicks <= 5 ? phaseTicks : 30 - phaseTicks;
                        graphics.setColor(15390474);
                        graphics.fillRect(centerX - (i * 58 / 5 << 1) - 2, centerY - fontHeight - 2, (i * 116 / 5 << 1) + 4,
                                (fontHeight << 1) + 4);
                        graphics.setColor(5720091);
                        graphics.fillRect(centerX - (i * 58 / 5 << 1), centerY - fontHeight, i * 116 / 5 << 1, fontHeight << 1);
                    }
                }
            }
            else
            {
                drawOptions(graphics);
                if (stageMode == 1 && optionsPage == 0)
                {
                    graphics.setColor(GameConfig.colorOf(0x80));
                    graphics.fillRect(centerX - panelWidth / 2, centerY + panelHeight / 2 - fontHeight - 4 - 30, panelWidth, fontHeight + 4);
                    graphics.setColor(GameConfig.colorOf(0xffffff));
                    drawText(graphics, goalText, centerX + goalScroll, centerY + panelHeight / 2 - fontHeight - 2 - 30, 20);
                }
            }
            if (subState == 1 || subState == 7)
            {
                drawFadeBars(graphics, 5, subState == 1 ? 5 - tick : tick, 0);
            }
        }
        else
        {
            graphics.setColor(GameConfig.colorOf(0));
            graphics.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
        }
    }

    /**
     * Spawns at most one animal a tick while fewer than min(enemyCap, killTarget - kills) are on
     * the field.
     */
    private void spawnEnemy()
    {
        int reqToSpawn;
        if (killTarget - kills >= enemyCap)
        {
            reqToSpawn = enemyCap;
        }
        else
        {
            reqToSpawn = killTarget - kills;
        }
        if (enemyCount < reqToSpawn)
        {
            for (int i = 0; i < 6; i++)
            {
                int dx = Math.abs((spawnPositions[i << 1] << 8) - posX[0]);
                int dy = Math.abs((spawnPositions[(i << 1) + 1] << 8) - posY[0]);
                spawnDistances[i] = dx + dy;
                spawnOrder[i] = i;
            }
            // farthest spawn points first
            for (int i = 0; i < 6; i++)
            {
                for (int j = i + 1; j < 6; j++)
                {
                    if (spawnDistances[j] > spawnDistances[i])
                    {
                        int t = spawnDistances[i];
                        int ta = spawnOrder[i];
                        spawnDistances[i] = spawnDistances[j];
                        spawnOrder[i] = spawnOrder[j];
                        spawnDistances[j] = t;
                        spawnOrder[j] = ta;
                    }
                }
            }
            for (int i = 1; i < 70; i++)
            {
                if (health[i] < 0)
                {
                    boolean found = false;
                    for (int j = 0; j < 6; j++)
                    {
                        int sector = spawnOrder[j];
                        boolean free = true;
                        posX[i] = spawnPositions[sector << 1] << 8;
                        posY[i] = spawnPositions[(sector << 1) + 1] << 8;
                        int x0 = posX[i];
                        int y0 = posY[i];
                        for (int k = 1; k < 70; k++)
                        {
                            if (health[k] < 0 || actorType[k] / 10 != 0)
                            {
                                continue;
                            }
                            if (Math.abs(x0 - posX[k]) < 10240 && Math.abs(y0 - posY[k]) < 2048)
                            {
                                free = false;
                                break;
                            }
                        }
                        if (free)
                        {
                            found = true;
                            break;
                        }
                    }
                    if (found)
                    {
                        int tier;
                        boolean canSpawnHeavy;
                        if (stageMode == 0)
                        {
                            tier = huntType;
                            canSpawnHeavy = true;
                        }
                        else if (stageKinds[stageSelect] == 7)
                        {
                            tier = 3;
                            canSpawnHeavy = false;
                        }
                        else
                        {
                            tier = stageSelect / 8 + stageSelect / 20;
                            if (stageSelect == 2 || stageSelect == 10 || stageSelect == 18)
                            {
                                canSpawnHeavy = false;
                            }
                            else
                            {
                                canSpawnHeavy = true;
                            }
                        }
                        if (tier < 0)
                        {
                            tier = 0;
                        }
                        if (tier > 3)
                        {
                            tier = 3;
                        }
                        if (spawnIndex == 0)
                        {
                            for (int j = 0; j < 10; j++)
                            {
                                spawnBag[j] = spawnTable[tier * 10 + j];
                            }
                            if (canSpawnHeavy)
                            {
                                for (int j = 9; j > 1; j--)
                                {
                                    int a = Math.abs(random.nextInt()) % j;
                                    int sw = spawnBag[j];
                                    spawnBag[j] = spawnBag[a];
                                    spawnBag[a] = sw;
                                }
                            }
                        }
                        if (stageMode == 1 && stageKinds[stageSelect] == 7)
                        {
                            actorType[i] = 4;
                            actorType[i] = 4;
                        }
                        else
                        {
                            actorType[i] = spawnBag[spawnIndex];
                            originalType[i] = spawnBag[spawnIndex];
                        }
                        if (actorType[i] <= 2)
                        {
                            actorHeavy[i] = 0;
                        }
                        else
                        {
                            actorHeavy[i] = 1;
                        }
                        health[i] = enemyHealth[(tier << 2) + (actorType[i] - 1)];
                        if (stageMode == 1 && stageKinds[stageSelect] == 7)
                        {
                            health[i] *= stageSelect * 3 / 8 + 3;
                        }
                        maxHealth[i] = health[i];
                        if (posX[i] > posX[0])
                        {
                            facing[i] = 1;
                        }
                        else
                        {
                            facing[i] = 0;
                        }
                        hitCount[i] = 0;
                        actorState[i] = 1;
                        actorAction[i] = 3;
                        actorTimer[i] = 0;
                        if (++spawnIndex >= 10)
                        {
                            spawnIndex = 0;
                        }
                        enemyCount++;
                        return;
                    }
                    return;
                }
            }
        }
    }

    private void updateEnemies()
    {
        int playerW = bodyWidths[actorType[0]] << 8;
        int playerX = posX[0];
        int playerY = posY[0] - 512;
        for (int k = 1; k < 70; k++)
        {
            if (health[k] >= 0 && actorType[k] / 10 == 0)
            {
                int dx = posX[k] - posX[0];
                int dy = posY[k] - posY[0];
                int h = (bodyWidths[actorType[0]] + bodyWidths[actorType[k]] << 8) / 2;
                if (actorTimer[k] > 0)
                {
                    actorTimer[k]--;
                }
                boolean wander = false;
                boolean chase = false;
                if (actorTimer[k] <= 0)
                {
                    if (actorAction[k] != 6)
                    {
                        if (facing[k] == 0)
                        {
                            if (dx > 256)
                            {
                                facing[k] = 1;
                            }
                        }
                        else if (dx < -256)
                        {
                            facing[k] = 0;
                        }
                    }
                    if (actorAction[k] == 7)
                    {
                        actorAction[k] = 0;
                        actorTimer[k] = 5;
                        velX[k] = 0;
                        velY[k] = 0;
                        bounceFlag[k] = 0;
                    }
                    else if (actorAction[k] == 9)
                    {
                        actorAction[k] = 0;
                        actorTimer[k] = 2;
                        velX[k] = 0;
                        velY[k] = 0;
                        bounceFlag[k] = 0;
                    }
                    else if (actorAction[k] == 3)
                    {
                        if (facing[k] == 0 && posX[k] < -60 + bodyWidths[actorType[k]] / 2 << 8)
                        {
                            actorTimer[k] = 5;
                            velX[k] = 768;
                            velY[k] = 0;
                            bounceFlag[k] = 1;
                        }
                        else if (facing[k] != 0 && posX[k] > 60 - bodyWidths[actorType[k]] / 2 << 8)
                        {
                            actorTimer[k] = 5;
                            velX[k] = -768;
                            velY[k] = 0;
                            bounceFlag[k] = 1;
                        }
                        else
                        {
                            actorTimer[k] = 2;
                            actorAction[k] = 0;
                            bounceFlag[k] = 0;
                        }
                    }
                    else if (actorAction[k] == 8)
                    {
                        actorAction[k] = 4;
                        actorTimer[k] = 1;
                    }
                    else if (actorAction[k] == 4)
                    {
                        if (health[k] <= 0)
                        {
                            // killed: drop meat, smaller when beaten up
                            int val = actorType[k] - 1;
                            if (hitCount[k] > maxHealth[k] / 2)
                            {
                                val -= 2;
                            }
                            else if (hitCount[k] > maxHealth[k] / 4)
                            {
                                val--;
                            }
                            if (val < 0)
                            {
                                val = 0;
                            }
                            if (doubleDropTicks > 0)
                            {
                                spawnMeat(val + 20, posX[k] - (meatReach[val] << 8) / 3, posY[k] - 1024);
                                spawnMeat(val + 20, posX[k] + (meatReach[val] << 8) / 3, posY[k] + 1024);
                            }
                            else
                            {
                                spawnMeat(val + 20, posX[k], posY[k]);
                            }
                            health[k] = -1;
                            enemyCount--;
                            doubleDropTicks = 10;
                            kills++;
                            continue;
                        }
                        actorAction[k] = 0;
                        actorTimer[k] = 3;
                    }
                    else if (actorAction[k] == 6)
                    {
                        actorAction[k] = 7;
                        if (actorHeavy[k] == 0)
                        {
                            velX[k] = 0;
                            velY[k] = 0;
                            bounceFlag[k] = 0;
                            actorTimer[k] = 4;
                        }
                        else
                        {
                            velX[k] = facing[k] == 0 ? 1280 : -1280;
                            velY[k] = 0;
                            bounceFlag[k] = 1;
                            actorTimer[k] = 10;
                        }
                    }
                    else if (actorAction[k] != 2 && actorAction[k] != 1 && actorAction[k] != 5)
                    {
                        if (actorAction[k] == 0)
                        {
                            int r = Math.abs(random.nextInt()) % 100;
                            int chance = (difficulty << 2) + 30;
                            if (posX[k] < -60 + bodyWidths[actorType[k]] / 2 << 8)
                            {
                                facing[k] = 0;
                                actorTimer[k] = 3;
                                actorAction[k] = 3;
                            }
                            else if (posX[k] > 60 - bodyWidths[actorType[k]] / 2 << 8)
                            {
                                facing[k] = 1;
                                actorTimer[k] = 3;
                                actorAction[k] = 3;
                            }
                            else if (r < chance)
                            {
                                actorAction[k] = 1;
                                chase = true;
                            }
                            else if (r < chance + (chance << 2) / 5)
                            {
                                actorAction[k] = 5;
                                wander = true;
                            }
                        }
                    }
                    else if (Math.abs(random.nextInt()) % 100 > 50 + (difficulty << 2))
                    {
                        actorAction[k] = 0;
                        actorTimer[k] = 5;
                        velX[k] = 0;
                        velY[k] = 0;
                        bounceFlag[k] = 0;
                    }
                    else if (actorAction[k] == 5)
                    {
                        wander = true;
                    }
                    else
                    {
                        chase = true;
                    }
                }
                if (wander)
                {
                    int xat = 0;
                    int yat = 0;
                    if (posX[k] < -60 - bodyWidths[actorType[k]] / 4 << 8)
                    {
                        int a;
                        if ((a = Math.abs(random.nextInt()) % 8) <= 1)
                        {
                            yat = -1;
                        }
                        else if (a <= 3)
                        {
                            yat = 1;
                        }
                        else
                        {
                            xat = 1;
                        }
                    }
                    else if (posX[k] < -10240)
                    {
                        int a;
                        if ((a = Math.abs(random.nextInt()) % 8) <= 1)
                        {
                            yat = -1;
                        }
                        else if (a <= 3)
                        {
                            yat = 1;
                        }
                        else if (a != 4)
                        {
                            xat = 1;
                        }
                        else
                        {
                            xat = -1;
                        }
                    }
                    else if (posX[k] < 10240)
                    {
                        int a;
                        if ((a = Math.abs(random.nextInt()) % 4) == 0)
                        {
                            yat = -1;
                        }
                        else if (a == 1)
                        {
                            yat = 1;
                        }
                        else if (a != 2)
                        {
                            if (a == 3)
                            {
                                xat = 1;
                            }
                        }
                        else
                        {
                            xat = -1;
                        }
                    }
                    else if (posX[k] < 60 + bodyWidths[actorType[k]] / 4 << 8)
                    {
                        int a;
                        if ((a = Math.abs(random.nextInt()) % 8) <= 1)
                        {
                            yat = -1;
                        }
                        else if (a <= 3)
                        {
                            yat = 1;
                        }
                        else if (a == 4)
                        {
                            xat = 1;
                        }
                        else
                        {
                            xat = -1;
                        }
                    }
                    else
                    {
                        int a;
                        if ((a = Math.abs(random.nextInt()) % 8) <= 1)
                        {
                            yat = -1;
                        }
                        else if (a <= 3)
                        {
                            yat = 1;
                        }
                        else
                        {
                            xat = -1;
                        }
                    }
                    actorTimer[k] = 5 + Math.abs(random.nextInt()) % 11;
                    velX[k] = (xat << 1 << 8) + difficulty * 51 * xat;
                    velY[k] = yat << 1 << 8;
                    bounceFlag[k] = 0;
                    if (posX[k] > 60 + bodyWidths[actorType[k]] / 4 << 8 && velY[k] == 0)
                    {
                        bounceFlag[k] = 1;
                    }
                    if (posX[k] < -60 - bodyWidths[actorType[k]] / 4 << 8 && velY[k] == 0)
                    {
                        bounceFlag[k] = 1;
                    }
                }
                if (chase)
                {
                    int xat = 0;
                    int yat = 0;
                    if (actorHeavy[k] == 0)
                    {
                        if (Math.abs(random.nextInt() % 3) == 0)
                        {
                            if (Math.abs(dy) > 1024)
                            {
                                if (dy > 0)
                                {
                                    yat = -1;
                                }
                                else
                                {
                                    yat = 1;
                                }
                            }
                        }
                        else if (facing[k] != 0)
                        {
                            if (dx > h)
                            {
                                xat = -1;
                            }
                            else
                            {
                                xat = 1;
                            }
                        }
                        else if (dx >= h * -1)
                        {
                            xat = -1;
                        }
                        else
                        {
                            xat = 1;
                        }
                    }
                    else if (Math.abs(random.nextInt() % 3) != 0)
                    {
                        if (Math.abs(dy) > 1024)
                        {
                            if (dy > 0)
                            {
                                yat = -1;
                            }
                            else
                            {
                                yat = 1;
                            }
                        }
                    }
                    else if (animCycle % 2 == 1)
                    {
                        xat = -1;
                    }
                    else
                    {
                        xat = 1;
                    }
                    if (posX[k] < -60 + bodyWidths[actorType[k]] / 4 << 8)
                    {
                        xat = 1;
                        yat = 0;
                    }
                    if (posX[k] > 60 - bodyWidths[actorType[k]] / 4 << 8)
                    {
                        xat = -1;
                        yat = 0;
                    }
                    actorTimer[k] = 5 + Math.abs(random.nextInt()) % 11;
                    velX[k] = (xat << 1 << 8) + difficulty * 51 * xat;
                    velY[k] = yat << 1 << 8;
                    bounceFlag[k] = 0;
                    if (posX[k] > 60 + bodyWidths[actorType[k]] / 4 << 8 && velY[k] == 0)
                    {
                        bounceFlag[k] = 1;
                    }
                    if (posX[k] < -60 - bodyWidths[actorType[k]] / 4 << 8 && velY[k] == 0)
                    {
                        bounceFlag[k] = 1;
                    }
                }
                if (actorAction[k] != 6 && actorAction[k] != 7 && actorType[k] > 2)
                {
                    if (Math.abs(dx) > 10240)
                    {
                        actorHeavy[k] = 1;
                    }
                    else
                    {
                        actorHeavy[k] = 0;
                    }
                }
                if (actorAction[k] == 0 || actorAction[k] == 1 || actorAction[k] == 5)
                {
                    // start an attack when the player is in front
                    int strikeY = posY[k] - 512;
                    int strikeW;
                    int strikeX;
                    if (actorHeavy[k] == 0)
                    {
                        strikeW = (bodyWidths[actorType[k]] + 2 << 8) / 2;
                        strikeX = posX[k] + (facing[k] == 0 ? strikeW / 2 + 512 : strikeW * -1 / 2 - 512);
                    }
                    else
                    {
                        strikeW = 12800;
                        strikeX = posX[k] + (facing[k] == 0 ? 6400 : -6400);
                    }
                    if (boxesOverlap(playerX, playerY, playerW, 1024, strikeX, strikeY, strikeW, 1024))
                    {
                        boolean blocked = false;
                        for (int j = 1; j < 70; j++)
                        {
                            if (health[j] >= 0 && actorType[j] / 10 == 0 && j != k && posX[0] < posX[j] && posX[j] < posX[k]
                                    && Math.abs(posY[k] - posY[j]) < 1536)
                            {
                                blocked = true;
                                break;
                            }
                        }
                        if (Math.abs(random.nextInt() % 100) < 45 + difficulty * 5 && !blocked
                                && posX[k] > -60 + bodyWidths[actorType[k]] / 2 << 8
                                && posX[k] < 60 - bodyWidths[actorType[k]] / 2 << 8 && invulnerableTicks <= 0)
                        {
                            actorAction[k] = 6;
                            actorTimer[k] = 6 - difficulty / 2;
                            velX[k] = 0;
                            velY[k] = 0;
                            bounceFlag[k] = 1;
                        }
                    }
                }
                if ((actorAction[k] == 0 || actorAction[k] == 1 || actorAction[k] == 5)
                        && Math.abs(dx) <= bodyWidths[actorType[k]] + bodyWidths[actorType[0]] << 8 && facing[0] >= 2)
                {
                    int chance = 25 - Math.abs(dy) / 256;
                    if (Math.abs(random.nextInt() % 50) < chance)
                    {
                        actorAction[k] = 9;
                        actorTimer[k] = 3;
                        velX[k] = facing[k] == 0 ? -1536 : 1536;
                        velY[k] = 0;
                        bounceFlag[k] = 1;
                    }
                }
                if (actorAction[k] == 0 || actorAction[k] == 1 || actorAction[k] == 5)
                {
                    int l;
                    int c;
                    if (facing[k] == 0)
                    {
                        l = h * -1 << 8 << 1;
                        c = (h * -1 << 8) / 3;
                    }
                    else
                    {
                        l = (h << 8) / 3;
                        c = h << 8 << 1;
                    }
                    if (dx >= l && dx <= c && Math.abs(dy) <= 1024)
                    {
                        int chance = 15 + difficulty * 5;
                        if (Math.abs(random.nextInt() % 100) < chance)
                        {
                            actorAction[k] = 9;
                            actorTimer[k] = 3;
                            velX[k] = facing[k] == 0 ? -1536 : 1536;
                            velY[k] = 0;
                            bounceFlag[k] = 1;
                        }
                    }
                }
                if (actorAction[k] == 0 || actorAction[k] == 6 || actorAction[k] == 7)
                {
                    if (actorAction[k] == 0)
                    {
                        actorState[k] = 0;
                    }
                    else
                    {
                        actorState[k] = 3;
                        if (actorAction[k] == 7 && actorHeavy[k] != 0)
                        {
                            if (facing[k] == 0)
                            {
                                spawnEffect(12, posX[k] - (bodyWidths[actorType[k]] << 8) / 4, posY[k] + 2, 0, -256, 0, -256, 3, 0);
                            }
                            else
                            {
                                spawnEffect(12, posX[k] - (bodyWidths[actorType[k]] << 8) / 4, posY[k] + 2, 0, 256, 0, -256, 3, 0);
                            }
                        }
                    }
                }
                if (actorAction[k] == 4)
                {
                    actorState[k] = 2;
                    velX[k] = facing[k] == 0 ? -768 : 768;
                    velY[k] = 0;
                    bounceFlag[k] = 1;
                }
                else if (actorAction[k] == 8)
                {
                    actorState[k] = 2;
                    velX[k] = facing[k] == 0 ? -768 : 768;
                    velY[k] = 0;
                    bounceFlag[k] = 1;
                }
                else if (actorAction[k] == 3 || actorAction[k] == 5 || actorAction[k] == 1 || actorAction[k] == 9)
                {
                    actorState[k] = 1;
                }
                if (posX[k] + velX[k] < -60 + bodyWidths[actorType[k]] / 2 << 8 && actorAction[k] != 3)
                {
                    actorTimer[k] = 0;
                    velX[k] = 0;
                }
                if (posX[k] + velX[k] > 60 - bodyWidths[actorType[k]] / 2 << 8 && actorAction[k] != 3)
                {
                    actorTimer[k] = 0;
                    velX[k] = 0;
                }
                deltaX[k] = velX[k];
                deltaY[k] = velY[k];
                if (posY[k] + deltaY[k] < -3072)
                {
                    deltaY[k] = -3072 - posY[k];
                }
                if (posY[k] + deltaY[k] > 16896)
                {
                    deltaY[k] = 16896 - posY[k];
                }
                int x1 = posX[k] + deltaX[k];
                int y1 = posY[k] + deltaY[k] - 512;
                int w1 = (bodyWidths[actorType[k]] << 8) / 2;
                for (int j = 0; j < 70; j++)
                {
                    if (health[j] > 0 && actorType[j] / 10 == 0 && k != j)
                    {
                        int x2 = posX[j] + deltaX[j];
                        int y2 = posY[j] + deltaY[j] - 512;
                        int w2 = (bodyWidths[actorType[j]] << 8) / 2;
                        if (boxesOverlap(x1, y1, w1, 768, x2, y2, w2, 768))
                        {
                            deltaX[k] = 0;
                            deltaY[k] = 0;
                            break;
                        }
                        if (boxesOverlap(x1 - deltaX[k] / 2, y1 - deltaY[k] / 2, w1, 768, x2 - deltaX[j], y2 - deltaY[j], w2, 768))
                        {
                            deltaX[k] = 0;
                            deltaY[k] = 0;
                            break;
                        }
                    }
                }
            }
        }
    }

    private void enemyAttack()
    {
        int w1 = bodyWidths[actorType[0]] << 8;
        int x1 = posX[0];
        int y1 = posY[0] - 512;
        for (int i = 1; i < 70; i++)
        {
            if (health[i] >= 0 && actorType[i] / 10 == 0 && actorAction[i] == 7 && actorState[0] != 2 && invulnerableTicks == 0)
            {
                int w2 = (bodyWidths[actorType[i]] + 2 << 8) / 2;
                int x2 = posX[i];
                int y2 = posY[i] - 512;
                if (boxesOverlap(x1, y1, w1, 1024, x2 + (facing[i] == 0 ? w2 / 2 + 512 : w2 * -1 / 2 - 512), y2, w2, 1024))
                {
                    boolean doubled = false;
                    int huntLevel;
                    if (stageMode == 0)
                    {
                        huntLevel = huntType;
                    }
                    else if (stageKinds[stageSelect] == 7)
                    {
                        huntLevel = 3;
                    }
                    else
                    {
                        huntLevel = stageSelect / 8 + stageSelect / 16;
                    }
                    if (huntLevel < 0)
                    {
                        huntLevel = 0;
                    }
                    if (huntLevel > 3)
                    {
                        huntLevel = 3;
                    }
                    int damage = damageTable[(huntLevel << 2) + (actorType[i] - 1)];
                    // double damage when hit from behind, from the side or while charging
                    if (facing[0] >= 2 || facing[0] == facing[i])
                    {
                        doubled = true;
                    }
                    if (actorState[0] == 3 && actorAction[0] > 1)
                    {
                        doubled = true;
                    }
                    if (doubled)
                    {
                        damage <<= 1;
                    }
                    health[0] -= damage;
                    if (health[0] < 0)
                    {
                        health[0] = 0;
                    }
                    actorState[0] = 2;
                    actorTimer[0] = 5;
                    invulnerableTicks = 5;
                    hitFlag = 1;
                    spawnHitEffect(0, false);
                    vibrate(500);
                    doubleDropTicks = 0;
                    comboTimer = 0;
                    comboCount = 0;
                    attacking = false;
                    actorAction[0] = 0;
                    dashTicks = 0;
                    if (posX[i] > posX[0])
                    {
                        facing[0] = 0;
                    }
                    else
                    {
                        facing[0] = 1;
                    }
                }
            }
        }
    }

    private void resolveCollisions()
    {
        for (int i = 0; i < 70; i++)
        {
            if (health[i] > 0 && actorType[i] / 10 == 0)
            {
                for (int j = 0; j < 70; j++)
                {
                    if (health[j] > 0 && actorType[j] / 10 == 0)
                    {
                        int x = posX[i] + deltaX[i];
                        int y = posY[i] + deltaY[i] - 512;
                        int col = (bodyWidths[actorType[i]] << 8) / 2;
                        if (health[i] > 0 && i != j)
                        {
                            int px = posX[j] + deltaX[j];
                            int py = posY[j] + deltaY[j] - 512;
                            int col2 = (bodyWidths[actorType[j]] << 8) / 2;
                            boolean flag = false;
                            if (boxesOverlap(x, y, col, 768, px, py, col2, 768))
                            {
                                flag = true;
                            }
                            if (boxesOverlap(x - deltaX[i] / 2, y - deltaY[i] / 2, col, 768, px - deltaX[j] / 2, py - deltaY[j] / 2, col2, 768))
                            {
                                flag = true;
                            }
                            if (flag)
                            {
                                if (bounceFlag[i] == 0 && actorAction[i] != 8)
                                {
                                    if (i == 0)
                                    {
                                        deltaX[i] = 0;
                                        deltaY[i] = 0;
                                        dashTicks = 0;
                                    }
                                    else
                                    {
                                        // bounce back and test the same pair again
                                        velX[i] = -velX[i];
                                        velY[i] = -velY[i];
                                        bounceFlag[i] = 1;
                                        deltaX[i] = velX[i];
                                        deltaY[i] = velY[i];
                                        if (posY[i] + deltaY[i] < -3072)
                                        {
                                            deltaY[i] = -3072 - posY[i];
                                        }
                                        if (posY[i] + deltaY[i] > 16896)
                                        {
                                            deltaY[i] = 16896 - posY[i];
                                        }
                                        j--;
                                    }
                                }
                                else
                                {
                                    deltaX[i] = 0;
                                    deltaY[i] = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        for (int i = 0; i < 70; i++)
        {
            if (health[i] >= 0 && actorType[i] / 10 == 0)
            {
                posX[i] += deltaX[i];
                posY[i] += deltaY[i];
            }
        }
    }

    private void spawnEffect(int type, int px, int py, int pz, int vx, int vy, int vz, int life, int arg)
    {
        if (effectCount < 30)
        {
            effectCount++;
            for (int i = 0; i < 70; i++)
            {
                if (health[i] < 0)
                {
                    health[i] = 1;
                    actorTimer[i] = life + 1;
                    actorType[i] = type;
                    actorAction[i] = arg;
                    posX[i] = px;
                    posY[i] = py;
                    heightOffset[i] = pz;
                    deltaX[i] = vx;
                    deltaY[i] = vy;
                    deltaZ[i] = vz;
                    return;
                }
            }
        }
    }

    private void updateEffects()
    {
        for (int i = 0; i < 70; i++)
        {
            if (health[i] >= 0 && actorType[i] / 10 == 1)
            {
                if (--actorTimer[i] > 0)
                {
                    if (actorType[i] != 14)
                    {
                        posX[i] += deltaX[i];
                        posY[i] += deltaY[i];
                        heightOffset[i] += deltaZ[i];
                    }
                }
                else
                {
                    health[i] = -1;
                    effectCount--;
                }
            }
        }
    }

    private void sortDrawOrder()
    {
        drawCount = 0;
        for (int i = 0; i < 70; i++)
        {
            if (health[i] >= 0 && actorType[i] != 13)
            {
                drawCount++;
                sortOrder[drawCount - 1] = i;
                sortKeys[drawCount - 1] = posY[i];
                for (int n = drawCount - 1; n > 0 && sortKeys[n] < sortKeys[n - 1]; n--)
                {
                    int t = sortKeys[n];
                    int v = sortOrder[n];
                    sortKeys[n] = sortKeys[n - 1];
                    sortOrder[n] = sortOrder[n - 1];
                    sortKeys[n - 1] = t;
                    sortOrder[n - 1] = v;
                }
            }
        }
    }

    /**
     * Hit effect for the actor in slot i, starting at its type's height in hitEffectHeights and
     * drifting opposite to its facing.
     */
    private void spawnHitEffect(int i, boolean flag)
    {
        if (facing[i] == 1)
        {
            spawnEffect(10, posX[i], posY[i] + 2, -1 * hitEffectHeights[actorType[i]] << 8, 768, 0, 0, 2, 0);
            return;
        }
        spawnEffect(10, posX[i], posY[i] + 2, -1 * hitEffectHeights[actorType[i]] << 8, -768, 0, 0, 2, 0);
    }

    private void spawnMeat(int type, int px, int py)
    {
        if (meatCount < 30)
        {
            meatCount++;
            for (int i = 0; i < 70; i++)
            {
                if (health[i] < 0)
                {
                    health[i] = 1;
                    actorTimer[i] = 80;
                    actorType[i] = type;
                    posX[i] = px;
                    posY[i] = py;
                    heightOffset[i] = 0;
                    deltaX[i] = 0;
                    deltaY[i] = 0;
                    deltaZ[i] = 0;
                    return;
                }
            }
        }
    }

    private void updateMeat()
    {
        for (int i = 0; i < 70; i++)
        {
            if (health[i] >= 0 && actorType[i] / 10 == 2)
            {
                if (--actorTimer[i] <= 0)
                {
                    health[i] = -1;
                    meatCount--;
                }
                else if (posX[i] > 12544)
                {
                    posX[i] -= 512;
                }
                else if (posX[i] < -12544)
                {
                    posX[i] += 512;
                }
            }
        }
    }

    private void paintBackground(int type, int param1, int param2)
    {
        if (type == 0)
        {
            for (int i = 0; i < 48; i++)
            {
                drawSpriteRegion(bufferGraphics, 11, i % 6 * 20 << 1, i / 6 * 20 << 1, 24 + param1 * 20 << 1, 40, 40, 40, 20);
            }
            return;
        }
        // vertical gradient from param1 to param2
        int r = param1 >> 16 & 0xff;
        int g = param1 >> 8 & 0xff;
        int b = param1 & 0xff;
        int rstep = ((param2 >> 16 & 0xff) - r) / 9;
        int gstep = ((param2 >> 8 & 0xff) - g) / 9;
        int bstep = ((param2 & 0xff) - b) / 9;
        for (int i = 0; i < 10; i++)
        {
            bufferGraphics.setColor(GameConfig.colorOf((r + rstep * i << 16 & 0xff0000) + (g + gstep * i << 8 & 0xff00) + b + bstep * i));
            bufferGraphics.fillRect(0, i * 5 << 1, panelWidth, 10);
        }
        drawSprite(bufferGraphics, 13, 0, 90, 36);
        drawSprite(bufferGraphics, 7, 0, 90, 20);
    }

    private static boolean boxesOverlap(int x0, int y0, int w0, int h0, int x1, int y1, int w1, int h1)
    {
        int w = (w0 + w1) / 2;
        int h = (h0 + h1) / 2;
        int dx = Math.abs(x0 - x1);
        int dy = Math.abs(y0 - y1);
        if (dx <= w && dy <= h)
        {
            return true;
        }
        return false;
    }

    private int updateResult()
    {
        int state = 4;
        switch (subState)
        {
            case 1:
            case 4:
                if (++tick >= 5)
                {
                    if (subState == 1)
                    {
                        setSoftKeys("继续", " ");
                        tick = 0;
                        subState = 2;
                    }
                    else if (rankEntered)
                    {
                        state = 5;
                        resultFlag = 2;
                    }
                    else
                    {
                        state = 2;
                        resultFlag = 1;
                    }
                }
                break;
            case 2:
                tick++;
                if (tick > 50)
                {
                    tick = 0;
                    subState = 4;
                    setSoftKeys(" ", " ");
                }
                break;
            case 3:
                tick = 0;
                subState = 4;
                setSoftKeys(" ", " ");
                break;
            default:
                break;
        }
        return state;
    }

    private int updateNameEntry()
    {
        int state = 5;
        switch (subState)
        {
            case 1:
            case 4:
                if (++tick >= 5)
                {
                    if (subState == 1)
                    {
                        setSoftKeys("确定", "重设");
                        tick = 0;
                        subState = 2;
                    }
                    else
                    {
                        state = 2;
                    }
                }
                break;
            case 3:
                for (int i = 0; i < 5; i++)
                {
                    if (saveData[10 + i * 3] != 99)
                    {
                        continue;
                    }
                    saveData[10 + i * 3] = nameKeys[0];
                    saveData[10 + i * 3 + 1] = nameKeys[1];
                    saveData[10 + i * 3 + 2] = nameKeys[2];
                    selectedSlot = i;
                    saveSettings();
                    break;
                }
                tick = 0;
                subState = 4;
                setSoftKeys(" ", " ");
                break;
            default:
                break;
        }
        return state;
    }

    private void drawNameEntry(Graphics g)
    {
        if (subState > 0)
        {
            int keyW = panelWidth / 8;
            int keyH = panelHeight / 8 - 5;
            int keyInset = (keyW - cellWidth) / 2;
            int nameOffset = (panelHeight / 2 - (fontHeight << 1)) / 2;
            if (bufferImage != null)
            {
                g.drawImage(bufferImage, centerX - panelWidth / 2, centerY - panelHeight / 2, 20);
            }
            drawText(g, "", centerX, centerY - panelHeight / 2 + 4, 0xffffff, 17);
            drawText(g, "Введите имя", centerX, centerY - panelHeight / 2 + 6 + fontHeight, 0xffffff, 17);
            g.setColor(GameConfig.colorOf(0x80));
            g.fillRect(centerX - panelWidth / 2 + keyW * keyCursorX + keyInset - 1, centerY + keyH * keyCursorY - 1, cellWidth + 2, fontHeight + 2);
            g.setColor(GameConfig.colorOf(0xc0));
            g.fillRect(centerX - panelWidth / 2 + keyW * keyCursorX + keyInset, centerY + keyH * keyCursorY, cellWidth, fontHeight);
            for (int i = 0; i < keyLabels.length; i++)
            {
                drawText(g, keyLabels[i], centerX - panelWidth / 2 + keyW * (i % 8) + keyInset, centerY + keyH * (i / 8), 0xffffff, 20);
            }
            for (int i = 0; i < 3; i++)
            {
                g.setColor(GameConfig.colorOf(0xffffff));
                g.fillRect(centerX - cellWidth * 6 / 2 + (cellWidth << 1) * i + cellWidth / 4, centerY - nameOffset - cellWidth * 3 / 4,
                        cellWidth * 3 / 2, fontHeight * 3 / 2);
                if (i < nameLength)
                {
                    g.setColor(GameConfig.colorOf(0xc00000));
                }
                else
                {
                    g.setColor(GameConfig.colorOf(0xc0));
                }
                g.fillRect(centerX - cellWidth * 6 / 2 + (cellWidth << 1) * i + cellWidth / 4 + 2, centerY - nameOffset - cellWidth * 3 / 4 + 2,
                        cellWidth * 3 / 2 - 4, fontHeight * 3 / 2 - 4);
                int key;
                if (i < nameLength)
                {
                    key = nameKeys[i];
                }
                else if (i == nameLength)
                {
                    key = keyCursorX + (keyCursorY << 3);
                }
                else
                {
                    key = -1;
                }
                if (key >= 0 && key < 30)
                {
                    drawText(g, keyLabels[key], centerX - cellWidth * 6 / 2 + (cellWidth << 1) * i + cellWidth,
                            centerY - nameOffset - cellWidth * 3 / 4 + fontHeight / 4, 0xffffff, 17);
                }
            }
            if (subState == 1 || subState == 4)
            {
                drawFadeBars(g, 5, subState == 1 ? 5 - tick : tick, 0);
            }
            return;
        }
        g.setColor(GameConfig.colorOf(0));
        g.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
    }

    private void drawFadeBars(Graphics g, int type, int step, int param)
    {
        if (step == 0)
        {
            return;
        }
        int wstep = panelWidth / 10;
        int hstep = panelHeight / 10;
        int x = centerX - panelWidth / 2;
        int r = centerX + panelWidth / 2;
        int y = centerY - panelHeight / 2;
        int b = centerY + panelHeight / 2;
        g.setColor(GameConfig.colorOf(0));
        if (step == 5)
        {
            g.fillRect(x, y, panelWidth, panelHeight);
            return;
        }
        g.fillRect(x, y, wstep * step, b - y);
        g.fillRect(r - wstep * step, y, wstep * step, b - y);
        g.fillRect(x, y, r - x, hstep * step);
        g.fillRect(x, b - hstep * step, r - x, hstep * step);
    }

    private void drawShadow(Graphics g, int size, int x, int y)
    {
        int[] wTab = {8, 2, 12, 24, 24};
        g.setColor(GameConfig.colorOf(0));
        g.fillRect(x - (wTab[size] << 1) / 2, y - 4, wTab[size] << 1, 8);
        drawSpriteRegion(g, 10, x - (wTab[size] << 1) / 2, y, 0, 96, 12, 8, 10);
        drawSpriteRegion(g, 10, x + (wTab[size] << 1) / 2, y, 12, 96, 12, 8, 6);
    }

    /**
     * Draws n with digits digits at a 16 px pitch. With zeroPad false and more than one digit,
     * leading zeros are hidden, but the last digit always shows. n must be below 10^digits, and
     * negative n draws nothing. Example: n 7, digits 2, zeroPad true gives 07.
     */
    private void drawNumber(Graphics g, int x, int y, int n, int digits, boolean zeroPad, int align)
    {
        if (n >= 0 && digits > 0 && digits <= 9)
        {
            boolean show;
            if (digits >= 2 && !zeroPad)
            {
                show = false;
            }
            else
            {
                show = true;
            }
            int bx = alignX(x, digits * 16, align);
            int by = alignY(y, 24, align);
            int div = 1;
            if (digits > 1)
            {
                for (int i = 0; i < digits - 1; i++)
                {
                    div *= 10;
                }
            }
            for (int i = 0; i < digits; i++)
            {
                int k;
                if ((k = n / div) > 0 || i == digits - 1)
                {
                    show = true;
                }
                if (show)
                {
                    drawSpriteRegion(g, 12, bx + (i << 3 << 1), by, k * 17, 0, 17, 24, 20);
                }
                n %= div;
                div /= 10;
            }
        }
    }

    private static void fillCircle(Graphics g, int cx, int cy, int r)
    {
        g.fillArc(cx - r, cy - r, r << 1, r << 1, 0, 360);
    }

    private void enterMoreGames()
    {
        tick = 0;
        if (moreGamesImage == null)
        {
            try
            {
                moreGamesImage = Image.createImage("/204.png");
                okKeyImage = Image.createImage("/200.png");
                backKeyImage = Image.createImage("/201.png");
            }
            catch (Exception e)
            {
            }
        }
        subState = 1;
    }

    private int updateMoreGames()
    {
        int i = 7;
        switch (subState)
        {
            case 1:
            case 4:
                if (++tick >= 5)
                {
                    if (subState == 1)
                    {
                        setSoftKeys("", "");
                        tick = 0;
                        subState = 2;
                    }
                    else
                    {
                        i = 1;
                    }
                }
                break;
            case 2:
                if (resultFlag != 0)
                {
                    tick++;
                    if (tick > 50)
                    {
                        tick = 0;
                        subState = 4;
                        setSoftKeys(" ", " ");
                    }
                }
                break;
            case 3:
                tick = 0;
                subState = 4;
                setSoftKeys(" ", " ");
                break;
            default:
                break;
        }
        return i;
    }

    private void drawMoreGames(Graphics g)
    {
        if (subState > 0)
        {
            try
            {
                g.setColor(0);
                g.fillRect(0, 0, panelWidth, panelHeight);
                g.drawImage(moreGamesImage, panelWidth >> 1, panelHeight >> 1, 3);
                g.drawImage(okKeyImage, 0, panelHeight, 36);
                g.drawImage(backKeyImage, panelWidth - 2, panelHeight, 40);
            }
            catch (Exception e)
            {
            }
            if (subState == 1 || subState == 4)
            {
                drawFadeBars(g, 5, subState == 1 ? 5 - tick : tick, 0);
            }
        }
        else
        {
            g.setColor(GameConfig.colorOf(0));
            g.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
        }
    }

    private int updateCredits()
    {
        int i = 8;
        switch (subState)
        {
            case 1:
            case 4:
                if (++tick >= 5)
                {
                    if (subState == 1)
                    {
                        setSoftKeys("", "返回");
                        tick = 0;
                        subState = 2;
                    }
                    else
                    {
                        i = 1;
                    }
                }
                break;
            case 2:
                if (resultFlag != 0)
                {
                    tick++;
                    if (tick > 50)
                    {
                        tick = 0;
                        subState = 4;
                    }
                }
                break;
            case 3:
                tick = 0;
                subState = 4;
                break;
            default:
                break;
        }
        return i;
    }

    private void drawCredits(Graphics g)
    {
        if (subState > 0)
        {
            int lineH;
            if ((lineH = (panelHeight - fontHeight - 6) / 7) <= fontHeight)
            {
                lineH = fontHeight;
            }
            else if (lineH > fontHeight * 3 / 2)
            {
                lineH = fontHeight * 3 / 2;
            }
            if (bufferImage != null)
            {
                g.drawImage(bufferImage, centerX - panelWidth / 2, centerY - panelHeight / 2, 20);
            }
            for (int i = 0; i < 9; i++)
            {
                drawText(g, creditLines[i], centerX, centerY - panelHeight / 2 + lineH * i + 2, 0xffffff, 17);
            }
            if (subState == 1 || subState == 4)
            {
                drawFadeBars(g, 5, subState == 1 ? 5 - tick : tick, 0);
            }
            return;
        }
        g.setColor(GameConfig.colorOf(0));
        g.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
    }

    private void enterExit()
    {
        tick = 0;
        if (moreGamesImage == null)
        {
            try
            {
                exitImage = Image.createImage("/130.png");
                okKeyImage = Image.createImage("/200.png");
                backKeyImage = Image.createImage("/201.png");
                quitImage = Image.createImage("/203.png");
            }
            catch (Exception e)
            {
            }
        }
        subState = 1;
        exitPage = 1;
    }

    private int updateExit()
    {
        int i = 9;
        switch (subState)
        {
            case 1:
            case 4:
                if (++tick >= 5)
                {
                    if (subState == 1)
                    {
                        setSoftKeys("", "");
                        tick = 0;
                        subState = 2;
                    }
                    else
                    {
                        i = 1;
                    }
                }
                break;
            case 3:
                tick = 0;
                subState = 4;
                setSoftKeys(" ", " ");
                break;
            default:
                break;
        }
        return i;
    }

    private void drawExit(Graphics g)
    {
        if (subState > 0)
        {
            if (exitPage == 1)
            {
                try
                {
                    g.setColor(0);
                    g.fillRect(0, 0, panelWidth, panelHeight);
                    g.drawImage(exitImage, panelWidth >> 1, panelHeight >> 1, 3);
                    g.drawImage(backKeyImage, 0, panelHeight, 36);
                    g.drawImage(okKeyImage, panelWidth - 2, panelHeight, 40);
                }
                catch (Exception e)
                {
                }
            }
            else if (exitPage == 2)
            {
                g.drawImage(quitImage, 0, 0, 20);
            }
            if (subState == 1 || subState == 4)
            {
                drawFadeBars(g, 5, subState == 1 ? 5 - tick : tick, 0);
            }
        }
        else
        {
            g.setColor(GameConfig.colorOf(0));
            g.fillRect(centerX - panelWidth / 2, centerY - panelHeight / 2, panelWidth, panelHeight);
        }
    }
}
