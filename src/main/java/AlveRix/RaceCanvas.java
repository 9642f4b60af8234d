/*
 * Runs a motorbike racing game on a fixed 176 by 208 canvas: loading screens, menus, rider setup,
 * a championship and a pseudo-3D race drawn row by row. paint hands each frame to drawFrame, which
 * switches on screenState. Each screen reads lastKey and the keys bitmask that keyPressed and
 * keyReleased keep, and keyLatch makes one press act only once until every key is released. A race
 * frame runs advanceTrack, updateHorizon, updateObjects, drawRoad, drawObjects, updatePhysics and
 * drawRaceHud, in that order, over shared per-slot arrays: slot 0 is the player, slots 1 to 7 the
 * rivals, and later slots scenery. Pausing moves clockOffset on rather than stopping a clock.
 */
package AlveRix;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class RaceCanvas extends FullCanvas {

    // Indexes into the text table
    public static int TEXT_BACK = 2;
    public static int TEXT_EXIT = 3;
    public static int TEXT_4 = 4;
    public static int TEXT_SELECT = 5;
    public static int TEXT_BONUS_RESULTS = 10;
    public static int TEXT_CREDITS = 11;
    public static int TEXT_SCORE_TABLE = 12;
    public static int TEXT_QUIT_GAME = 22;
    public static int TEXT_YES_NO = 23;
    public static int TEXT_OFF_ON = 25;
    /**
     * Base of seven credit role lines. TEXT_CREDIT_NAMES holds the seven matching names, and the
     * credits screen reads both as base plus row, so the two runs must keep the same length and
     * order.
     */
    public static int TEXT_CREDIT_ROLES = 27;
    public static int TEXT_CREDIT_NAMES = 34;
    public static int TEXT_BONUS_KINDS = 41;
    public static int TEXT_OPTIONS_MENU = 46;
    public static int TEXT_LAPS_MENU = 49;
    /**
     * Base of the six main menu items, which drawMenu reads as TEXT_MAIN_MENU plus item. Items 0,
     * 2 and 3 also serve as titles on the race setup screens.
     */
    public static int TEXT_MAIN_MENU = 53;
    public static int TEXT_RACE_MENU = 59;
    public static int TEXT_TIME_TRIAL_MENU = 63;
    public static int TEXT_SETUP = 67;
    public static int TEXT_RIDER_NAME = 68;
    public static int TEXT_TEAM_NAME = 69;
    public static int TEXT_BIKE = 70;
    public static int TEXT_NATION = 71;
    public static int TEXT_DIFFICULTY = 72;
    public static int TEXT_STAT_POINTS = 73;
    public static int TEXT_TOTAL = 74;
    public static int TEXT_LEFT = 75;
    public static int TEXT_CHAMPIONSHIP = 76;
    public static int TEXT_ROUND = 77;
    public static int TEXT_THIS_ROUND = 78;
    public static int TEXT_79 = 79;
    public static int TEXT_LAST_RACE = 80;
    public static int TEXT_PLACE = 81;
    public static int TEXT_POINTS = 82;
    public static int TEXT_GRAND_PRIX = 83;
    public static int TEXT_RACE_RESULTS = 84;
    public static int TEXT_QUALIFYING_RESULTS = 85;
    public static int TEXT_NOT_OPEN = 86;
    public static int TEXT_FINISHED = 87;
    public static int TEXT_88 = 88;
    public static int TEXT_SESSIONS = 89;
    public static int TEXT_PAUSE = 90;
    public static int TEXT_TIME_LEFT = 91;
    public static int TEXT_CONTINUE = 92;
    public static int TEXT_STANDINGS = 93;
    public static int TEXT_SCORE = 94;
    public static int TEXT_TOTAL_SCORE = 95;
    public static int TEXT_LAP_RECORDS = 96;
    public static int TEXT_SAVE = 97;
    public static int TEXT_OPTIONS = 98;
    /**
     * Base of the place prefixes, read with finalRank added, so it needs an entry for every rank
     * the championship status panel can show.
     */
    public static int TEXT_PLACE_PREFIX = 101;
    public static int TEXT_QUALIFYING_PAUSE_MENU = 110;
    public static int TEXT_PRACTICE_PAUSE_MENU = 112;
    public static int TEXT_RACE_PAUSE_MENU = 114;
    public static int TEXT_ARE_YOU_SURE = 117;
    public static int TEXT_QUIT = 118;
    public static int TEXT_RESTART = 119;
    public static int TEXT_SESSION_MENU = 120;
    public static int TEXT_SETUP_MENU = 123;
    public static int TEXT_STAT_MENU = 128;
    public static int TEXT_RACE_INFO = 132;
    /**
     * Nine course names, one for each courseIdx from 0 to 8. TEXT_COUNTRIES starts right after
     * them, so adding a course means moving every later base.
     */
    public static int TEXT_COURSE_NAMES = 136;
    /**
     * Country names. The course screens index them by courseIdx and the nation screen by
     * nationIdx.
     */
    public static int TEXT_COUNTRIES = 145;
    /**
     * Short nation codes, indexed by nationIdx on the setup menu next to the flag.
     */
    public static int TEXT_NATION_CODES = 154;
    /**
     * Weather names, indexed by weather from 0 to 2.
     */
    public static int TEXT_WEATHER_NAMES = 163;
    /**
     * Lap labels, read as TEXT_LAP_LABELS plus lapsTotal, which runs from 1 to 4, so entry 0 of
     * this run is never shown.
     */
    public static int TEXT_LAP_LABELS = 166;
    /**
     * Four difficulty names, indexed by difficulty as set by the difficulty menu.
     */
    public static int TEXT_DIFFICULTY_NAMES = 172;
    /**
     * Four stat labels, one per stat row on the rider screen.
     */
    public static int TEXT_STAT_LABELS = 176;
    /**
     * Two label lines per rider, read at riderSel times 2 and at that plus 1. Eight riders fill 16
     * entries, up to TEXT_RIDER_LINES.
     */
    public static int TEXT_RIDER_LABELS = 180;
    public static int TEXT_RIDER_LINES = 196;
    public static int TEXT_FINAL_STANDINGS = 220;
    public static int TEXT_RESUME_CHAMPIONSHIP = 221;
    public static int TEXT_SAVE_AND_QUIT = 222;
    /**
     * Credit lines run from here for as many entries as the largest count in the credits screen's
     * per-language hs table, which is 48.
     */
    public static int TEXT_CREDIT_LINES = 223;

    /**
     * Filled from Texts.strings only when the first splash ends. Every TEXT_ constant must
     * therefore stay below that table's length, and the splash must not read it.
     */
    String[] texts = new String[400];
    /**
     * Milliseconds since the clock base: wall time minus clockOffset, recomputed at the start of
     * every drawFrame.
     */
    long raceTime;
    /**
     * Grows by the length of each pause, added when play resumes. raceTime therefore stands still
     * while paused, and the lap, qualifying and timed-run deadlines carry on from where they
     * stopped.
     */
    long clockOffset;
    /**
     * raceTime at the moment the pause began. Resuming adds raceTime minus this value to
     * clockOffset.
     */
    long pauseTime;
    /**
     * 1 while the pause menu is up. The race frame then skips the scene and runs only the HUD.
     */
    int pauseState = 0;
    /**
     * A latch for the pause key alone, kept apart from keyLatch, so one press of -7 toggles the
     * pause once however long it is held.
     */
    int pauseKeyLatch = 0;
    /**
     * How far the pause panels have slid in, 0 to 35 in steps of 5. The pause menu only responds
     * at 35, and after a resume the race view waits until the value is back at 0.
     */
    int slideOffset = 0;
    int pauseSel = 0;
    /**
     * 0 shows the pause menu itself, 1 asks to confirm quitting and 2 asks to confirm a restart.
     */
    int confirmStage = 0;
    /**
     * Index into the two-item TEXT_YES_NO menu. In the pause prompts item 0 confirms. In the main
     * menu the exit prompt closes on 1 and quits otherwise, and the resume prompt starts a new
     * championship on 1 and loads the saved one otherwise.
     */
    int choiceSel = 1;
    /**
     * raceTime at which the current lap began. It is set when the start lights reach 0 and again
     * at each lap line crossing after the first.
     */
    long lapStartTime;
    /**
     * Best lap in milliseconds. 0 means no lap has been completed; computeQualifyingPosition then
     * gives the last grid slot, and insertTime ignores it.
     */
    long bestLap;
    /**
     * The best lap readout blinks until this time, four seconds after each completed lap.
     */
    long bestLapBlinkEnd;
    /**
     * Qualifying deadline, set by startRace to raceTime plus 600000 ms, ten minutes. Once it
     * passes, the session finishes with the grid slot earned so far.
     */
    long timeLimitEnd;
    /**
     * Deadline of the timed run in raceMode 2, set by startRace to raceTime plus 120000 ms, two
     * minutes.
     */
    long bonusTimeEnd;
    byte langIndex = 0;
    /**
     * The weather for the next championship round is weatherCycle[frameCounter & 3], so value 0
     * comes up for two of the four cases and 1 and 2 for one each.
     */
    int[] weatherCycle = {0, 0, 1, 2};
    /**
     * Credits scroll step. It is 0 at the top and negative further down, and each step moves the
     * text 14 pixels. Its lower limit comes from the per-language ys table.
     */
    int creditsScroll;
    /**
     * Screen y of road row 0. The race frame sets it back to 132 every frame.
     */
    int horizonY = 132;
    /**
     * Offset added to road rows in the hill pass; updateHorizon sets it to 0 whenever a hill is
     * active.
     */
    int rowShift = 400;
    /**
     * Phase of the hill shape in degrees. updateHorizon lowers it by the frame step and wraps it
     * into 0 to 359.
     */
    int hillAngle = 150;
    int hillRow = 500;
    /**
     * Hill progress. advanceTrack sets it to 280 when a hill event fires, and updateHorizon lowers
     * it by the same step as hillAngle.
     */
    int hillPos = 500;
    /**
     * Divisor for the hill heights, taken from the event value. 0 means flat road and skips the
     * whole hill pass in updateHorizon.
     */
    int hillHeight = 0;
    /**
     * Race place, 1 to 8. resetState indexes its grid tables with position minus 1, so the value
     * must lie in that range before startRace.
     */
    int position = 8;
    /**
     * Grid slot earned in qualifying. It is restored into position when a practice or race hands
     * back to the session menu.
     */
    int savedPosition = 8;
    /**
     * Place on the previous frame. A lower place now, once positionDelay has run out, pays the
     * overtaking bonus.
     */
    int prevPosition = 8;
    /**
     * Slots below this one belong to the player and the rivals. spawnObject and the first scenery
     * group only fill slots from here on.
     */
    int firstObjectSlot = 8;
    /**
     * Main menu item, 0 to 5, and many screens branch on it. 0 leads to the race menu, 1 to the
     * championship, 2 to the timed score run, 3 to the lap time run, 4 to options and 5 to the
     * credits.
     */
    int raceMode = 0;
    /**
     * Current course, 0 to 8. It indexes every per-course GameData table and image array.
     */
    int courseIdx = 0;
    /**
     * Step of the idle animation. 0 means off; it runs from 1 to 15 and wraps back to 0 through &
     * 0xf. lookAnim works the same way for the look-around animation.
     */
    int idleAnim = 0;
    int lookAnim = 0;
    /**
     * Set to 1 by updatePhysics while the bike is off the road or crashing. Every other track
     * event is a checkpoint that pays a bonus only if the flag stayed 0 since the last one, and
     * the checkpoint then clears it.
     */
    int offRoad = 0;
    /**
     * Chosen rider, kept within 0 to 7 by & 7.
     */
    int riderSel = 0;
    /**
     * 0 is dry. 1 and 2 bring 3 or 6 raindrops, a darker sky and less grip, and 2 also adds
     * lightning flashes.
     */
    int weather = 0;
    /**
     * Number of laps to race, set to lapsSel plus 1, so it runs from 1 to 4.
     */
    int lapsTotal = 1;
    /**
     * 0 while racing. It is set to raceTime plus 5000 when a race or session ends; any nonzero
     * value makes updatePhysics coast the bike down, and the results appear once the bike has
     * stopped.
     */
    long finishTime = 0L;
    /**
     * 0 shows the race result list, 1 the championship standings. The first exit press after a
     * championship race switches it to 1.
     */
    int showRanking = 0;
    /**
     * 0 to 3. Each step takes 100 off the grip divisor in updatePhysics, so curves pull harder. On
     * 0 the rivals slow twice as much for curves.
     */
    int difficulty = 0;
    int menuSel = 0;
    int optionSel = 0;
    int lapsSel = 0;
    int settingsSel = 0;
    /**
     * Set when the canvas is shown again after the first time. Any key press outside the race and
     * the splash clears it.
     */
    int inputLocked = 0;
    int statSel = 0;
    /**
     * Stat points for the next allocation: 18 at the start of a championship, then 4 minus the
     * finishing place for the top three and none below that.
     */
    int pointsTotal = 18;
    int pointsLeft = 18;
    /**
     * Points spent on each of the four stats. The allocation screen copies them into statBonus
     * every frame.
     */
    int[] statPoints = {0, 0, 0, 0};
    /**
     * Stat values the physics reads: [0] softens steering, [1] adds brake force, [2] raises top
     * speed and [3] quickens acceleration. The race menus fill it from the chosen rider's stats,
     * halved.
     */
    int[] statBonus = {0, 0, 0, 0};
    /**
     * Championship round, counted from 1. A course can be raced only while currentRound equals
     * courseIdx plus 1.
     */
    int currentRound = 1;
    int lastRound;
    int roundFlag = 0;
    /**
     * Player's place in the championship standings. It is written while the standings list is
     * drawn, and the status panel shows it.
     */
    int finalRank = 0;
    /**
     * Championship session: 0 practice, 1 qualifying, 2 race, as chosen on the session menu.
     */
    int sessionType = 0;
    /**
     * 1 once a qualifying session has set a lap. The session menu then moves a selection of item 1
     * on to item 2.
     */
    int qualified = 0;
    /**
     * Championship points: [0] for the player and [1] to [7] for the rivals in slot order.
     */
    int[] championPoints = {0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Rider indexes sorted by championPoints, highest first. It is rebuilt at every finish that
     * scores points.
     */
    int[] standingOrder = {0, 1, 2, 3, 4, 5, 6, 7};
    /**
     * Frames at the race start during which gaining a place earns no bonus.
     */
    int positionDelay;
    /**
     * 1 while the main menu asks whether to leave the game.
     */
    int exitPrompt = 0;
    int wheelieFrame = 0;
    /**
     * wheelieStep and stoppieStep index the stunt frame tables in drawObjects. 0 means no stunt,
     * and drawObjects sets them back to 0 once they run past the end of their table.
     */
    int wheelieStep = 0;
    int stoppieFrame = 0;
    int stoppieStep = 0;
    /**
     * Step of the top-three finish animation, counted by drawObjects.
     */
    int finishAnimFrame = 0;
    /**
     * Score of the timed run on each of the nine courses. It is fed by draining bonus popups and
     * by the award at the finish.
     */
    int[] eventScores = new int[9];
    /**
     * Times shown for places 1 to 9 on the results list, indexed by place minus 1 and filled by
     * computeRivalTimes.
     */
    int[] rivalTimes = new int[9];
    /**
     * Fixed 12-character buffers padded with spaces. nameLength and teamNameLength say how many
     * characters are in use.
     */
    char[] playerName = new char[12];
    char[] teamName = new char[12];
    int bikeChoice = 0;
    int nationIdx = 0;
    /**
     * resumePrompt and saveQuitPrompt show the load and save questions. setScreen clears both.
     */
    int resumePrompt = 0;
    int saveQuitPrompt = 0;
    /**
     * Name entry cursor: 0 to 35 are letter cells, ten to a row; 40 is the space button and 41 the
     * delete button. 36 to 39 never hold the cursor.
     */
    int letterCursor = 41;
    /**
     * Characters in use in playerName, 0 to 12. It starts at 6 to match the default text.
     */
    int nameLength = 6;
    int teamNameLength = 6;
    /**
     * Per-course flag. A value of 1 puts the not-open label on the course preview.
     */
    int[] courseCleared = new int[9];
    /**
     * Raindrop positions in 1/256 pixel. rainLife counts each drop's age and rainAngle holds its
     * direction in degrees.
     */
    int[] rainX = new int[8];
    int[] rainY = new int[8];
    int[] rainLife = new int[8];
    int[] rainAngle = new int[8];
    /**
     * Per-course list of scenery group ids. Each wrap of stripe phase 0 spawns the group at the
     * next index, and id 0 spawns nothing.
     */
    int[] segmentObjects;
    /**
     * Flat list of (minimap position, value) pairs for the course, read in order by advanceTrack.
     */
    int[] trackEvents;
    /**
     * Object slot count. The per-slot arrays below are sized from it as the fields initialise in
     * order, so it must stay declared above them.
     */
    int objCount = 30;
    long nextTime = 0L;
    /**
     * Images filled while the loading screen runs, one step per frame.
     */
    Image[] signImages = new Image[6];
    Image[] curveSignImages = new Image[12];
    Image[] postImages = new Image[12];
    Image riderPortraits;
    Image frontBikeImage;
    Image flagStrip;
    Image weatherIcons;
    Image rainImage;
    Image topPanel;
    Image bottomPanel;
    Image splashImage;
    Image logoImage;
    /**
     * Scratch quad passed to fillPolygon. drawObjects overwrites it for every wall, stand and
     * surface it draws.
     */
    int[] polyX = {0, 50, 50, 0};
    int[] polyY = {80, 80, 130, 130};
    int[] laneC = {50, 140, 10, 80};
    int[] laneD = {50, 120, 70, 80};
    int[] laneE = {5, 2, 3, 4};
    int[] laneF = {50, 80, 30, 60};
    int[] laneG = {30, 50, 10, 40};
    int[] palette = {3158064, 4210752, 4737096, 5263440};
    /**
     * Type of each slot: 0 player, 1 rival, other values kinds of scenery, and -1 a free slot.
     */
    int[] objType = new int[objCount];
    /**
     * Screen x for rivals. For the player it is the sideways offset from the road centre, kept
     * within -610 to 610.
     */
    int[] objX = new int[objCount];
    int[] prevObjX = new int[objCount];
    int[] drawOrder = new int[objCount];
    int[] objAnim = new int[objCount];
    int[] exhaustPhase = new int[objCount];
    /**
     * Laps begun, per slot. Only slot 0 is counted, once per crossing of the lap line, so it runs
     * one ahead of the laps completed.
     */
    int[] lapCounts = new int[objCount];
    /**
     * Speed of each slot, added to objPos every frame. The player's top speed is 450 plus
     * statBonus[2].
     */
    int[] speeds = new int[objCount];
    int[] distances = new int[objCount];
    /**
     * Distance along the track in 1/16 units. objDist is this minus the player's value, shifted
     * down by 4.
     */
    int[] objPos = new int[objCount];
    /**
     * sortKey and drawOrder hold the back-to-front draw order built at the end of updateObjects.
     */
    int[] sortKey = new int[objCount];
    /**
     * Distance ahead of the player in whole units. drawObjects draws only objects from 20 to 299
     * ahead, and scenery is freed once the value goes negative.
     */
    int[] objDist = new int[objCount];
    /**
     * Sideways position of rivals and scenery, in the same units as the road width; 0 is the
     * centre line. For the stands, types 19 and 20, it picks a colour instead.
     */
    int[] objLane = new int[objCount];
    /**
     * Six bonus popup slots. popupActive is nonzero while a slot is in use, popupY is its offset
     * above the resting place, and popupLife counts the frames it waits before draining.
     */
    int[] popupActive = new int[6];
    int[] popupType = new int[6];
    int[] popupValue = new int[6];
    int[] popupY = new int[6];
    int[] popupLife = new int[6];
    /**
     * Total of each bonus kind, shown on the timed-run results.
     */
    int[] bonusTotals = new int[6];
    /**
     * Player speed on the previous frame. A wheelie needs speed rising by more than 4, and dust
     * shows while the bike is slow and gaining speed.
     */
    int lastSpeed = 0;
    /**
     * 1 keeps the bike accelerating without the up key once it is moving. From a standstill the up
     * key is still needed.
     */
    int autoThrottle = 1;
    int legacyFlag = 0;
    int legacyCounter = 0;
    /**
     * 1 plays music during races. The options menu toggles it and hands it to storage.
     */
    int soundOn = 1;
    /**
     * Minimap outline points traced by resetState, trackLen of them. carPos indexes them.
     */
    int[] trackX = new int[1024];
    int[] trackY = new int[1024];
    int trackLen = 0;
    /**
     * Current road width factor. drawRoad rebuilds the edge columns of roadProfile whenever it
     * differs from lastRoadWidth, and eases it toward targetRoadWidth, which track events set.
     */
    int roadWidth = 310;
    int lastRoadWidth = 0;
    int targetRoadWidth = 310;
    /**
     * 0 when the stat screen was opened from setup, where back returns to the difficulty menu. 1
     * after a race, where back does nothing.
     */
    int upgradeMode = 0;
    /**
     * Indexes into curveSignImages, four per course from GameData.trackSignImages: the A pair is
     * used on stripe colour 255, the B pair on the other colour.
     */
    int signLeftA;
    int signRightA;
    int signLeftB;
    int signRightB;
    /**
     * Per-row x positions of road features for rows 0 to 109: [0] and [3] the road edges, [1] and
     * [2] the post lines, [6] and [7] a span that sizes rivals and trees. Row 110 is read as the
     * row after 109.
     */
    int[][] roadProfile = new int[12][470];
    /**
     * Sideways offset of each row, from the curve shape plus the player's position across the
     * road. drawRoad rebuilds it every frame.
     */
    int[] roadBend = new int[470];
    /**
     * Per-row values from 10 up in steps of 60, filled by initTrack.
     */
    int[] rowScale = new int[120];
    /**
     * Slide-in offset of each menu item. setScreen starts item n at 4 times (20 + 20n), and
     * drawMenu lowers it by 16 a frame down to 0. Some screens wait for a given item to reach 0
     * before drawing their detail panels.
     */
    int[] menuSlide = new int[9];
    /**
     * Title slide offset: 100 after setScreen and 10 less on each drawBackground call. Titles are
     * drawn at 16 plus this value in a grey that reaches black at 0.
     */
    int offsetAnim = 0;
    /**
     * Per-row flags for roadside posts, 1 left and 2 right. Marker objects in drawObjects set
     * them, and drawRoad clears them as it draws.
     */
    int[] sideMarkers = new int[110];
    /**
     * Per-row sideways curve offset written by updateHorizon. roadY below holds the per-row
     * vertical offset of hills.
     */
    int[] roadCurve = new int[720];
    int[] roadY = new int[720];
    /**
     * Background shift from steering: -80 minus objX[0] / 20. It is added to every road and object
     * x.
     */
    int cameraX = -80;
    /**
     * Sky colours for the 13 bands. Only row 0 is written and read.
     */
    int[][] skyGradient = new int[8][13];
    /**
     * 0 when not crashing. drawObjects counts it up each frame and ends the crash at 30.
     */
    int crashTimer = 0;
    int crashOffset = 0;
    /**
     * Maps a distance index to a road row. Indexes from 233 on come from GameData.rowTable, index
     * 470 maps to 110, and all others stay 0.
     */
    int[] roadRows = new int[1000];
    int stripeCycle = 0;
    /**
     * Screen y of the highest road row this frame, with nearestIdx as its row index. Rows before
     * the crest hide their roadside scenery.
     */
    int nearestRow = 0;
    int nearestIdx = 0;
    /**
     * Four moving crack lines on the road. crackPos holds positions in 1/16 units and crackSlope
     * their sideways slope per 100 rows.
     */
    int[] crackPos = new int[4];
    int[] crackSlope = new int[4];
    /**
     * Minimap point index for each of the eight riders. carTimer gathers speed and moves the index
     * on by one point per 1500.
     */
    int[] carPos = new int[8];
    int[] carTimer = new int[8];
    /**
     * Start light frames left. The HUD counts it down once per frame, and the race starts at 0;
     * until then physics ignore the brake and throttle.
     */
    int countdown = 50;
    /**
     * Frames after the lights during which the place readout stays frozen.
     */
    int countdownTicks = 5;
    /**
     * 1 once a key press has been acted on. drawFrame clears it only on a frame with no key held,
     * so each press acts once.
     */
    int keyLatch = 0;
    /**
     * Stripe phases in ×16 distance units, wrapped at stripeCycle.
     */
    int[] stripePhase = new int[32];
    /**
     * Running vertical offset as drawRoad walks the rows. Afterwards it holds the hill offset of
     * the last drawn row and is passed to drawObjects.
     */
    int rowOffset;
    /**
     * Vertical offset of each row as recorded by drawRoad. drawObjects reads it to lift sprites
     * with the road.
     */
    int[] rowCam = new int[120];
    /**
     * [0] scrolls the skyline through curves within -352 to 0. [1] is the sun's position, derived
     * from [0].
     */
    int[] bgScroll = {0, -80, 0};
    /**
     * How far up the picture the current curve reaches, 0 to 110. drawRoad raises it as
     * curveDistance grows.
     */
    int curveRamp = 0;
    /**
     * Speed gathered since the current curve began, in 1/16 distance units.
     */
    int curveDistance = 0;
    /**
     * signStart and signEnd bound, as distance indexes, the rows where curve signs replace the
     * roadside images.
     */
    int signEnd = 0;
    /**
     * Upcoming curve warning: the curve event's value, negated. Its sign picks the side and its
     * size one of three icons.
     */
    int curveWarning = 0;
    int signStart = 0;
    /**
     * Bike lean, limited to plus or minus speed / 4 and never beyond 16.
     */
    int lean = 0;
    int segmentIdx = 0;
    /**
     * Distance in whole units, 300 ahead of the player, at which new scenery groups are placed.
     */
    int spawnBase = 0;
    /**
     * eventIdx reads the trackEvents pairs as the player reaches them. warningIdx runs through the
     * same list one minimap point early.
     */
    int eventIdx = 0;
    int warningIdx = 0;
    /**
     * Scratch offsets for drawing the four quarters of a rival or tree sprite.
     */
    int[] quarterShiftX = new int[4];
    int[] quarterShiftY = new int[4];
    /**
     * Counts up to 24 while right is held in a race and back down to 0 while left is held.
     */
    int penaltyFlag = 0;
    /**
     * Curve strength from the last curve event, signed by direction. It holds while curveActive is
     * 1 and fades to 0 in drawRoad after a curve end event.
     */
    int curveStrength = 0;
    int curveActive = 0;
    long fpsStart = 0L;
    int fps;
    /**
     * Frames counted since fps was last updated.
     */
    int framesThisSecond;
    Image[] sideImages = new Image[6];
    Image[] roadImages = new Image[2];
    GameStorage storage = new GameStorage();
    GameData dataHandler = new GameData();
    /**
     * Fetched from each paint's Graphics in drawFrame, since it wraps that object.
     */
    DirectGraphics directGraphics;
    Random random = new Random();
    Image panelImage;
    Image roadEdgeImage;
    Image introImage;
    Image[] skylineImages = new Image[9];
    Image landmarkImage;
    Image bikeStrip;
    Image speedBarImage;
    Image gaugeImage;
    Image treeImage;
    Image warningIcons;
    Image[] trackPreviews = new Image[9];
    /**
     * Current screen. drawFrame switches on it and setScreen changes it.
     */
    public static int screenState = 0;
    /**
     * Loading step on the loading screen, 0 to 79.
     */
    int splashFrame = 0;
    int[] objData = new int[objCount * 3];
    /**
     * Drawn sideways offset of the rider, following lean by 1 pixel per frame. Contact tests take
     * 88 plus it as the rider's x.
     */
    int riderShift = 0;
    /**
     * Shake offset, 1 to 4 while off road and 0 otherwise, taken from the running sum in bumpSum.
     */
    int bumpZ = 0;
    int bumpSum = 0;
    /**
     * The two stripe colours. drawRoad checks for 255 to choose the first set of roadside images.
     */
    int[] colorTable = {255, 14737632};
    /**
     * Held direction keys: 1 left, 2 right, 4 up, 8 down.
     */
    public static int keys = 0;
    /**
     * Code of the last key pressed, reset to 0 by any release.
     */
    int lastKey = 0;
    int screenWidth;
    int screenHeight;
    /**
     * Counts waitFrame calls. It alternates road frames, times the lightning and picks weather and
     * rival time gaps.
     */
    public static int frameCounter = 0;
    int wheelPhase = 0;
    /**
     * Tables of 360 entries, one per degree, built by storage.buildRotationTables. Callers divide
     * products with them by 256 or shift them down by 8.
     */
    short[] cosTable = new short[360];
    short[] sinTable = new short[360];
    /**
     * Set once the first-show setup succeeds. paint draws nothing before then.
     */
    private boolean started = false;
    Image[] riderFrames = new Image[32];
    Image[] rivalFrames = new Image[12];
    int splashTicks;
    Player player;

    /**
     * Loads the splash and logo images. If reading fails they stay null.
     */
    public RaceCanvas() {
        try {
            splashImage = Image.createImage("/AlveRix/gfx/move.png");
            logoImage = Image.createImage("/AlveRix/gfx/sp.png");
        } catch (IOException e) {
        }
    }

    /**
     * On the first show, sets up the tables, track, music and stored data and starts on the splash
     * screen; later shows only set inputLocked. If setup throws, started stays false, so paint
     * draws nothing and the next show tries again.
     */
    protected final void showNotify() {
        if (!started) {
            try {
                screenState = 24;
                playerName = "PLAYER      ".toCharArray();
                teamName = "PLAYER      ".toCharArray();
                screenWidth = 176;
                screenHeight = 208;
                // Builds sinTable and cosTable, which the track trace, rain, hills, curves and
                // exhaust all read.
                storage.buildRotationTables(this);
                initTrack();
                startMusic();
                storage.syncSettings(this, 0);
                storage.syncHighScores(this, 0);
                screenState = 24;
                started = true;
            } catch (Exception e) {
                return;
            }
        } else {
            inputLocked = 1;
        }
        // Reached after a successful first setup or on any later show.
        AlveRix_2.running = true;
    }

    /**
     * Hiding the canvas mid-race pauses it, so time spent away is not counted. On the loading
     * screen the running flag is cleared instead.
     */
    protected final void hideNotify() {
        if (screenState == 3 && pauseState == 0) {
            pauseGame();
        }
        if (screenState == 0) {
            AlveRix_2.running = false;
        }
    }

    /**
     * Drops the race and many menu images so System.gc can reclaim them. The panels, portraits,
     * flags and other menu images are kept.
     */
    public final void releaseResources() {
        AlveRix_2.running = false;
        clearImages(riderFrames);
        clearImages(sideImages);
        clearImages(roadImages);
        clearImages(signImages);
        clearImages(curveSignImages);
        skylineImages = null;
        landmarkImage = null;
        bikeStrip = null;
        speedBarImage = null;
        gaugeImage = null;
        panelImage = null;
        introImage = null;
        System.gc();
    }

    public final void clearImages(Image[] images) {
        for (int idx = 0; idx < images.length; idx++) {
            images[idx] = null;
        }
    }

    /**
     * Clears championship progress: back to the first course and round, 18 stat points, and no
     * points or stats for any rider.
     */
    private void resetChampionship() {
        courseIdx = 0;
        currentRound = 1;
        pointsTotal = 18;
        pointsLeft = 18;
        for (int idx = 0; idx < 8; idx++) {
            championPoints[idx] = 0;
        }
        for (int idx = 0; idx < 4; idx++) {
            statPoints[idx] = 0;
            statBonus[idx] = 0;
        }
        roundFlag = 0;
        finalRank = 0;
    }

    /**
     * Prepares one race on courseIdx. position must already be 1..8. It resets the race state,
     * traces the minimap outline, places the player, the rivals and the first scenery group, and
     * builds the sky gradient for the weather.
     */
    private void resetState() {
        finishTime = 0L;
        eventIdx = 0;
        warningIdx = 0;
        segmentIdx = 0;
        showRanking = 0;
        positionDelay = 4;
        finishAnimFrame = 0;
        stripeCycle = 0;
        // A race start runs 30 light frames and then holds the place readout for 2 more. These are
        // shorter than the 50 and 5 a fresh canvas starts with.
        countdown = 30;
        countdownTicks = 2;
        curveStrength = 0;
        curveRamp = 0;
        signEnd = 0;
        curveActive = 0;
        curveWarning = 0;
        rowShift = 400;
        hillAngle = 150;
        hillRow = 500;
        hillPos = 500;
        hillHeight = 0;
        bestLap = 0L;
        crashTimer = 0;
        for (int idx = 0; idx < 4; idx++) {
            // Addition binds tighter than the shift, so this is (280 + idx * 50) << 4. The four
            // crack markers start at distances 280, 330, 380 and 430, in the ×16 units that
            // crackPos is advanced in.
            crackPos[idx] = 280 + idx * 50 << 4;
            // Random slope from -250 to 261 per 100 rows.
            crackSlope[idx] = -250 + (random.nextInt() & 0x1ff);
            // Also restarts the slide-in of the first four menu items.
            menuSlide[idx] = 4 * (20 + idx * 20);
        }
        for (int idx = 0; idx < 6; idx++) {
            bonusTotals[idx] = 0;
            popupActive[idx] = 0;
        }
        for (int idx = 0; idx < 8; idx++) {
            carPos[idx] = 0;
            carTimer[idx] = 0;
            // Each starting life is above 130, so every drop respawns on its first pass through
            // drawRain.
            rainLife[idx] = idx * 20 + 150;
        }
        // Per-course tables for scenery groups, track events and the four curve sign images.
        segmentObjects = GameData.trackSegments[courseIdx];
        trackEvents = GameData.trackEvents[courseIdx];
        signLeftA = GameData.trackSignImages[courseIdx << 2];
        signRightA = GameData.trackSignImages[(courseIdx << 2) + 1];
        signLeftB = GameData.trackSignImages[(courseIdx << 2) + 2];
        signRightB = GameData.trackSignImages[(courseIdx << 2) + 3];
        // Minimap points in 8-bit fixed point, so the trace below can step by fractions of a
        // pixel.
        int startX = GameData.trackMaps[courseIdx][0] << 8;
        int startY = GameData.trackMaps[courseIdx][1] << 8;
        int endX = GameData.trackMaps[courseIdx][2] << 8;
        int endY = GameData.trackMaps[courseIdx][3] << 8;
        int segment = 0;
        int angle = angleBetween(startX, startY, endX, endY);
        if (angle >= 360) {
            angle -= 360;
        }
        // Step per point along the segment, from the sine and cosine of its heading.
        short stepX = sinTable[angle];
        short stepY = cosTable[angle];
        boolean looping = true;
        trackLen = 0;
        // Trace the minimap outline point by point
        while (looping) {
            trackX[trackLen] = startX >> 8;
            trackY[trackLen] = startY >> 8;
            // Each axis stops stepping once its whole part reaches the target, so the trace slides
            // along the other axis to finish the segment.
            if (startX >> 8 != endX >> 8) {
                startX += stepX;
            }
            if (startY >> 8 != endY >> 8) {
                startY += stepY;
            }
            // On reaching the target, or after 500 points as a guard, the trace turns toward the
            // next x, y pair of the map. segment counts in 2s, and the end of the list stops the
            // loop.
            if (startX >> 8 == endX >> 8 && startY >> 8 == endY >> 8 || trackLen > 500) {
                segment += 2;
                if (segment >= GameData.trackMaps[courseIdx].length - 2) {
                    segment = 0;
                    looping = false;
                }
                endX = GameData.trackMaps[courseIdx][segment + 2] << 8;
                endY = GameData.trackMaps[courseIdx][segment + 3] << 8;
                int nextAngle = angleBetween(startX, startY, endX, endY);
                stepX = sinTable[nextAngle];
                stepY = cosTable[nextAngle];
            }
            trackLen++;
        }
        objAnim[0] = 1;
        objX[0] = -180;
        for (int idx = 0; idx < objCount; idx++) {
            objAnim[idx] = 7;
            objPos[idx] = 0;
            speeds[idx] = 0;
            objType[idx] = -1;
            lapCounts[idx] = 0;
        }
        // Grid tables indexed by position minus 1: rival start distances, player start distances
        // and lanes. For position 8 the player starts at 6 << 4 = 96 in lane 240.
        int[] rivalStart = {120, 118, 80, 78, 76, 40, 38, 36};
        int[] playerStart = {50, 43, 30, 28, 26, 10, 8, 6};
        int[] laneStart = {20, 240, -180, 20, 240, -180, 20, 240};
        // For places 1 to 5 the rivals start 20 further back, and for places 1 and 2 they start 40
        // back.
        int extra = 0;
        if (position < 6) {
            extra = 20;
        }
        if (position < 3) {
            extra = 40;
        }
        objType[0] = 0;
        objPos[0] = playerStart[position - 1] << 4;
        objX[0] = laneStart[position - 1];
        // Rivals appear in every race except championship practice and qualifying and the lap time
        // run.
        if (raceMode != 1 || sessionType >= 2) {
            if (raceMode != 3) {
                // rival walks grid places 1 to 8 and skips the player's. With position 3, slots 1
                // to 7 take places 1, 2, 4, 5, 6, 7 and 8.
                int rival = 1;
                for (int slot = 1; slot < 8; slot++) {
                    if (rival == position) {
                        rival++;
                    }
                    // Subtraction binds tighter than the shift, so this is (start - extra) << 4.
                    objPos[slot] = rivalStart[rival - 1] - extra << 4;
                    objLane[slot] = laneStart[rival - 1];
                    objType[slot] = 1;
                    rival++;
                }
            }
        }
        // Places the course's first scenery group. Group entries are (type, distance, lane)
        // triples, and each distance is scaled by 16 and has the player's start position taken
        // off.
        int extraSlot = 0;
        for (int slot = 0; slot < GameData.objectGroups[segmentObjects[0]].length; slot += 3) {
            objType[firstObjectSlot + extraSlot] = GameData.objectGroups[segmentObjects[0]][slot];
            objPos[firstObjectSlot + extraSlot] = (GameData.objectGroups[segmentObjects[0]][slot + 1] << 4) - objPos[0];
            objLane[firstObjectSlot + extraSlot] = GameData.objectGroups[segmentObjects[0]][slot + 2];
            extraSlot++;
        }
        // GameData.skyColors holds nine values per course: three RGB triples for the top, middle
        // and horizon colours. Rain keeps the course's horizon colour and swaps the rest for grey
        // or near black.
        int rowBase = courseIdx * 9;
        if (weather == 0) {
            buildSkyGradient(GameData.skyColors[rowBase], GameData.skyColors[rowBase + 1], GameData.skyColors[rowBase + 2],
                    GameData.skyColors[rowBase + 3], GameData.skyColors[rowBase + 4], GameData.skyColors[rowBase + 5],
                    GameData.skyColors[rowBase + 6], GameData.skyColors[rowBase + 7], GameData.skyColors[rowBase + 8]);
        } else if (weather == 1) {
            buildSkyGradient(120, 120, 120, 140, 140, 140,
                    GameData.skyColors[rowBase + 6], GameData.skyColors[rowBase + 7], GameData.skyColors[rowBase + 8]);
        } else {
            buildSkyGradient(30, 30, 30, 30, 30, 30,
                    GameData.skyColors[rowBase + 6], GameData.skyColors[rowBase + 7], GameData.skyColors[rowBase + 8]);
        }
        for (int idx = 0; idx < 4; ++idx) {
            quarterShiftX[idx] = 0;
            quarterShiftY[idx] = 0;
        }
    }

    // Sky colour bands: six steps from the first colour to the middle one, then to the last
    private void buildSkyGradient(int red0, int green0, int blue0, int red1, int green1, int blue1, int red2, int green2, int blue2) {
        // Channels are kept in 8-bit fixed point so the per-band steps keep their fractions.
        int red = red0 << 8;
        int green = green0 << 8;
        int blue = blue0 << 8;
        int lastRed = red2 << 8;
        int lastGreen = green2 << 8;
        int lastBlue = blue2 << 8;
        int midRed = red1 << 8;
        int midGreen = green1 << 8;
        int midBlue = blue1 << 8;
        // Step across six bands to reach the middle colour.
        int stepRed = (midRed - red) / 6;
        int stepGreen = (midGreen - green) / 6;
        int stepBlue = (midBlue - blue) / 6;
        for (int row = 0; row < 13; ++row) {
            // Packs the whole parts as 0xRRGGBB. Going from red 0 to 120, the step is 30720 / 6 =
            // 5120, so bands 0 to 5 get red 0, 20, 40, 60, 80 and 100.
            skyGradient[0][row] = (red >> 8 << 16) + (green >> 8 << 8) + (blue >> 8);
            red += stepRed;
            green += stepGreen;
            blue += stepBlue;
            // After band 5 the running value holds the middle colour. The step is recomputed
            // toward the last colour, so band 6 is the middle colour and band 12 the last, up to
            // rounding.
            if (row == 5) {
                stepRed = (lastRed - red) / 6;
                stepGreen = (lastGreen - green) / 6;
                stepBlue = (lastBlue - blue) / 6;
            }
        }
    }

    /**
     * Builds the road geometry that does not depend on the course: the per-row x of the edges and
     * post lines, the distance-to-row table roadRows, and the evenly spread stripe phases. It runs
     * at first show and again in startRace.
     */
    private void initTrack() {
        int edgeSpread = 0;
        int postSpread = 0;
        int spread4 = 0;
        int spread5 = 0;
        // Each row widens in a straight line. At row 10 edgeSpread is 3100, so the left edge sits
        // at 166 - 31 = 135 and the right at 184 + 31 = 215.
        for (int row = 0; row < 110; row++) {
            roadProfile[0][row] = 166 - edgeSpread / 100;
            roadProfile[3][row] = 184 + edgeSpread / 100;
            roadProfile[1][row] = 158 - postSpread / 100;
            roadProfile[2][row] = 182 + postSpread / 100;
            roadProfile[4][row] = 170 - spread4 / 100;
            roadProfile[5][row] = 174 - spread5 / 100;
            roadProfile[6][row] = 166 - edgeSpread / 100;
            roadProfile[7][row] = 184 + edgeSpread / 100;
            roadProfile[8][row] = 158 - edgeSpread / 70;
            roadProfile[9][row] = 192 + edgeSpread / 70;
            roadBend[row] = 0;
            edgeSpread += 310;
            postSpread += 330;
            spread4 += 80;
            spread5 += 75;
        }
        for (int row = 0; row < 1000; row++) {
            roadRows[row] = 0;
        }
        // rowTable is copied into roadRows from index 233 on, and idx ends one past the last copy.
        int idx = 233;
        for (int i = 0; i < GameData.rowTable.length; i++) {
            roadRows[idx] = GameData.rowTable[i];
            idx++;
        }
        // drawRoad clamps signEnd to 470, and this entry turns that into row 110. The sign range
        // then reaches down past every drawn row.
        roadRows[470] = 110;
        // stripeCycle is the length of the stripe cycle in distance indexes. It must be at least
        // 16, or the phase spacing below is zero.
        stripeCycle = idx;
        for (int i = 0; i < 16; i++) {
            // The 16 phases start evenly spaced in ×16 units. With stripeCycle 480, phase 1 starts
            // at 30 << 4 = 480.
            stripePhase[i] = i * (stripeCycle / 16) << 4;
        }
        // rowScale grows by 60 per row, starting at 10.
        int rowStep = 6000;
        int dist = 1000;
        for (int row = 0; row < 110; row++) {
            rowScale[row] = dist / 100;
            dist += rowStep;
        }
        for (int row = 0; row < 110; row++) {
            sideMarkers[row] = 0;
        }
        // Straight, flat road until the first curve or hill.
        for (int row = 0; row < roadCurve.length; row++) {
            roadCurve[row] = 0;
            roadY[row] = 0;
        }
    }

    /**
     * Requests a full repaint, counts the frame and sleeps 40 ms, then refreshes fps once a
     * second.
     */
    public final void waitFrame() {
        // repaint only queues the paint; drawFrame runs later, when paint is called.
        repaint(0, 0, screenWidth, screenHeight);
        frameCounter++;
        try {
            Thread.sleep(40L);
        } catch (Exception e) {
        }
        // fps takes the number of frames counted in the last second.
        if (System.currentTimeMillis() - fpsStart >= 1000L) {
            fpsStart = System.currentTimeMillis();
            fps = framesThisSecond;
            framesThisSecond = 0;
        } else {
            framesThisSecond++;
        }
    }

    /**
     * Draws nothing until the first-show setup has succeeded.
     */
    public final void paint(Graphics graphics) {
        if (started) {
            drawFrame(graphics);
        }
    }

    /**
     * Runs one frame of the current screen, drawing it and reacting to input. Screens: 24 splash,
     * 0 loading, 1 intro, 5 main menu, 2 credits, 3 race, 4 and 20 record tables, 6, 18 and 19
     * race menus, 7 and 16 course choice, 8 rider choice, 9 to 15 setup, 17 sessions, 21 and 23
     * options.
     */
    private void drawFrame(Graphics graphics) {
        if (!started) {
            return;
        }
        // Music plays only in races; every other screen stops it.
        if (screenState != 3) {
            stopMusic();
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        directGraphics = DirectUtils.getDirectGraphics(graphics);
        // raceTime leaves out every pause already added to clockOffset.
        raceTime = System.currentTimeMillis() - clockOffset;
        switch (screenState) {
            case 0:
                // Load the graphics one per frame behind the logo
                splashImage = null;
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // 79 load steps, 0 to 78. After them the intro starts with a timeout two seconds
                // away.
                if (splashFrame < 79) {
                    storage.loadImage(this, splashFrame);
                    splashFrame++;
                } else if (splashFrame == 79) {
                    try {
                        screenState = 1;
                        nextTime = raceTime + 2000L;
                    } catch (Exception ex) {
                    }
                }
                break;
            case 1:
                logoImage = null;
                graphics.drawImage(introImage, 0, 0, 0);
                // A fresh key press or the timeout moves on to the main menu.
                if (keyLatch == 0 && lastKey != 0 || nextTime < raceTime) {
                    setScreen(5);
                }
                break;
            case 2: {
                // Per-language tables indexed by langIndex: xs offsets the role and name block, ys
                // is the lowest scroll step, and hs is the number of credit lines.
                int[] xs = {476, 516, 586, 566, 566};
                int[] ys = {-42, -45, -50, -50, -50};
                int[] hs = {36, 36, 42, 48, 48};
                drawBackground(graphics, 1, 0, 0);
                drawText(graphics, texts[TEXT_CREDITS], 16 + offsetAnim, 16, offsetAnim * 131586);
                int count = 0;
                // Seven role and name pairs, 30 pixels apart, move 14 pixels per scroll step.
                // drawCenteredText drops any line outside y 40 to 168.
                for (int row = 0; row < 7; row++) {
                    drawCenteredText(graphics, texts[TEXT_CREDIT_ROLES + row], 78 + xs[langIndex] + creditsScroll * 14 + row * 30, 5526612);
                    drawCenteredText(graphics, texts[TEXT_CREDIT_NAMES + row], 92 + xs[langIndex] + creditsScroll * 14 + row * 30, 5526612);
                    count++;
                }
                for (int row = 0; row < hs[langIndex]; row++) {
                    drawCenteredText(graphics, texts[TEXT_CREDIT_LINES + row], 50 + creditsScroll * 14 + row * 14, 5526612);
                }
                // keyLatch is set on every unlatched frame here, so scrolling moves one step per
                // press.
                if (keyLatch == 0) {
                    keyLatch = 1;
                    if (lastKey == -7) {
                        setScreen(5);
                    }
                    // Up scrolls back toward 0 and down toward ys; creditsScroll never rises above
                    // 0.
                    if ((keys & 4) == 4 && creditsScroll < 0) {
                        creditsScroll++;
                    }
                    if ((keys & 8) == 8 && creditsScroll > ys[langIndex]) {
                        creditsScroll--;
                    }
                }
                // At the top only the showDown arrow is drawn, and at the lowest step only showUp.
                if (creditsScroll == 0) {
                    drawArrows(graphics, 100, 0, 1);
                } else if (creditsScroll == ys[langIndex]) {
                    drawArrows(graphics, 100, 1, 0);
                } else {
                    drawArrows(graphics, 100, 1, 1);
                }
                break;
            }
            case 3: {
                if (pauseState != 1) {
                    // Music restarts on every race frame unless paused; pauseGame stops it.
                    playMusic();
                }
                horizonY = 132;
                // Raises the skyline by a third of the hill offset at row 80, so hills lift the
                // background.
                int skylineLift = (horizonY + 30 + roadY[80]) / 3 - 45;
                int wrapWidth = screenWidth * 2;
                // While paused only the HUD runs: the track does not move and there is no physics
                // step.
                if (pauseState == 1) {
                    drawRaceHud(graphics);
                    break;
                }
                int bandRow = 12;
                int shade = 0;
                // The sun position and the shade come from the skyline scroll. shade ends as the
                // distance of bgScroll[1] from 88: with bgScroll[0] at -50, bgScroll[1] is 180 and
                // shade is 92.
                if (weather == 0) {
                    bgScroll[1] = bgScroll[0];
                    if (bgScroll[1] < -194) {
                        bgScroll[1] = bgScroll[1] + 352;
                    }
                    bgScroll[1] = 110 - bgScroll[1] + 20;
                    shade = bgScroll[1];
                    if (shade < 88) {
                        shade = 88 - shade + 88;
                    }
                    shade -= 88;
                }
                // Twelve 10-pixel bands from y 110 upward, using gradient bands 12 down to 1.
                // shade darkens all three channels equally, by shade / 4.
                for (int bandY = 110; bandY >= -2; bandY -= 10) {
                    graphics.setColor(skyGradient[0][bandRow] - (shade >> 2) * 65793);
                    graphics.fillRect(0, bandY, 176, 10);
                    graphics.drawLine(0, bandY + 11, 176, bandY + 11);
                    graphics.drawLine(0, bandY + 13, 176, bandY + 13);
                    bandRow--;
                }
                int skylineX = bgScroll[0] + 80 + cameraX;
                int sunX = bgScroll[1] + 80 + cameraX;
                // Two copies wrapWidth apart cover the wrap. Courses after the first add two more
                // copies 176 further on.
                graphics.drawImage(skylineImages[courseIdx], skylineX, horizonY - skylineLift - skylineImages[courseIdx].getHeight() + 9, 0);
                graphics.drawImage(skylineImages[courseIdx], skylineX + wrapWidth, horizonY - skylineLift - skylineImages[courseIdx].getHeight() + 9, 0);
                if (courseIdx > 0) {
                    graphics.drawImage(skylineImages[courseIdx], skylineX + 176, horizonY - skylineLift - skylineImages[courseIdx].getHeight() + 9, 0);
                    graphics.drawImage(skylineImages[courseIdx], skylineX + 176 + wrapWidth, horizonY - skylineLift - skylineImages[courseIdx].getHeight() + 9, 0);
                }
                // The sun and landmark show in dry weather. In weather 1 they show only while the
                // skyline x lies in one of three windows, and in weather 2 never.
                if (weather == 0 || weather == 1 && (
                        skylineX > -325 && skylineX < -313 || skylineX > -238 && skylineX < -218
                        || skylineX > -70 && skylineX < -50)) {
                    if (skylineX > -52 && skylineX <= 0 || skylineX < -194) {
                        graphics.setColor(skyGradient[0][12] - (shade >> 1) * 65793 + 1048576);
                        graphics.drawArc(sunX, 70, 40, 40, 0, 360);
                    }
                    // The sun dot sits at 2.5 times sunX minus 90, so it moves faster than the
                    // skyline.
                    graphics.fillArc(sunX + (sunX + (sunX >> 1)) - 90, 70, 8, 8, 0, 360);
                    // Per-course vertical nudge for the landmark image.
                    int[] landmarkLift = {0, 0, 0, 0, -8, -4, 0, -4, 0};
                    graphics.drawImage(landmarkImage, skylineX + 20, horizonY - 36 - skylineLift + landmarkLift[courseIdx], 0);
                    graphics.drawImage(landmarkImage, skylineX + wrapWidth + 20, horizonY - 36 - skylineLift + landmarkLift[courseIdx], 0);
                }
                // The skyline drifts only once a curve has fully ramped in and the bike is moving:
                // curveStrength times speed over 2000. Strength 100 at speed 400 shifts it 20
                // pixels a frame, wrapped into -352 to 0.
                if (curveRamp >= 90 && speeds[0] > 0) {
                    int drift = curveStrength * speeds[0] / 2000;
                    bgScroll[0] += drift;
                    if (bgScroll[0] < -wrapWidth) {
                        bgScroll[0] += wrapWidth;
                    }
                    if (bgScroll[0] > 0) {
                        bgScroll[0] -= wrapWidth;
                    }
                }
                // Order matters: the track events set the curve and hill that updateHorizon shapes,
                // and drawRoad records the row heights that drawObjects reads.
                advanceTrack();
                updateHorizon();
                updateObjects(graphics);
                // Flashes on frames 10 and 12 of every 128 in weather 2.
                if (weather == 2 && ((frameCounter & 0x7f) == 10 || (frameCounter & 0x7f) == 12)) {
                    // lightning flash
                    graphics.setColor(16777215);
                    graphics.fillRect(0, 0, 176, 132);
                }
                drawRoad(graphics);
                drawObjects(graphics, rowOffset);
                // Physics run after drawing, so speed and lean changes show on the next frame.
                updatePhysics();
                if ((keys & 2) == 2 && penaltyFlag < 24) {
                    penaltyFlag++;
                }
                if ((keys & 1) == 1 && penaltyFlag > 0) {
                    penaltyFlag--;
                }
                graphics.setColor(65280);
                if (weather > 0) {
                    drawRain(graphics);
                }
                drawRaceHud(graphics);
                break;
            }
            case 4:
            case 20: {
                drawScoreTable(graphics);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                Font font = graphics.getFont();
                // Screen 4 shows scores and screen 20 lap times. Exit hands the tables to storage
                // and returns to the matching menu.
                if (screenState == 4) {
                    drawShadowText(graphics, texts[TEXT_SCORE_TABLE], 10, 2, 16777215);
                } else {
                    drawShadowText(graphics, texts[TEXT_LAP_RECORDS], 10, 2, 16777215);
                }
                drawText(graphics, texts[TEXT_COURSE_NAMES + courseIdx], 10, 16, 16777215);
                drawText(graphics, texts[TEXT_CONTINUE], screenWidth - font.stringWidth(texts[TEXT_CONTINUE]) - 4, 188, 16777215);
                if (lastKey == -7 && keyLatch == 0) {
                    storage.syncHighScores(this, 1);
                    if (screenState == 4) {
                        setScreen(18);
                        break;
                    }
                    setScreen(19);
                }
                break;
            }
            case 5:
                // The 5 key, fire (-5) and the left soft key (-6) all select.
                if (keyLatch == 0 && (lastKey == KEY_NUM5 || lastKey == -5 || lastKey == -6)) {
                    // Resume prompt: item 1 starts a new championship at setup. Item 0 loads the
                    // saved one, resets the grid slot and opens the championship course screen.
                    if (resumePrompt > 0) {
                        if (choiceSel == 1) {
                            setScreen(9);
                            qualified = 0;
                            resetChampionship();
                        } else {
                            qualified = 0;
                            position = 8;
                            savedPosition = 8;
                            storage.syncChampionship(this, 0);
                            setScreen(16);
                        }
                    } else if (exitPrompt == 1) {
                        if (choiceSel == 1) {
                            exitPrompt = 0;
                        } else {
                            AlveRix_2.running = false;
                        }
                        keyLatch = 1;
                    } else if (raceMode == 0) {
                        setScreen(6);
                    } else if (raceMode == 2) {
                        setScreen(18);
                    } else if (raceMode == 3) {
                        setScreen(19);
                    } else if (raceMode == 4) {
                        setScreen(21);
                    } else if (raceMode == 5) {
                        setScreen(2);
                        creditsScroll = 0;
                    } else if (storage.hasSavedChampionship(this)) {
                        resumePrompt = 1;
                        keyLatch = 1;
                    } else {
                        setScreen(9);
                        qualified = 0;
                        resetChampionship();
                    }
                }
                drawBackground(graphics, 0, 0, 1);
                if (resumePrompt > 0) {
                    drawCenteredText(graphics, texts[TEXT_RESUME_CHAMPIONSHIP], 54, 16777200);
                    choiceSel = drawMenu(graphics, choiceSel, TEXT_YES_NO, 2, 74, 90, 16);
                } else if (exitPrompt > 0) {
                    drawCenteredText(graphics, texts[TEXT_ARE_YOU_SURE], 64, 2105376);
                    drawCenteredText(graphics, texts[TEXT_QUIT_GAME], 76, 2105376);
                    choiceSel = drawMenu(graphics, choiceSel, TEXT_YES_NO, 2, 74, 90, 16);
                } else {
                    Font font = graphics.getFont();
                    drawText(graphics, texts[TEXT_EXIT], screenWidth - font.stringWidth(texts[TEXT_EXIT]) - 4, 188, 16777215);
                    // drawMenu returns the new selection, which becomes raceMode.
                    raceMode = drawMenu(graphics, raceMode, TEXT_MAIN_MENU, 6, 16, 58, 18);
                }
                if (lastKey == -7 && keyLatch == 0) {
                    // Opens the exit prompt with item 1 preselected, the item that closes it
                    // again.
                    exitPrompt = 1;
                    choiceSel = 1;
                }
                break;
            case 6:
            case 18:
            case 19:
                drawBackground(graphics, 1, 0, 1);
                for (int stat = 0; stat < 4; stat++) {
                    // These menus use the chosen rider's stats halved. Championship setup later
                    // overwrites statBonus with the allocated points instead.
                    statBonus[stat] = GameData.riderStats[riderSel][stat] >> 1;
                }
                if (screenState == 6) {
                    drawText(graphics, texts[TEXT_MAIN_MENU + 0], 16 + offsetAnim, 16, offsetAnim * 131586);
                } else if (screenState == 18) {
                    drawText(graphics, texts[TEXT_MAIN_MENU + 2], 16 + offsetAnim, 16, offsetAnim * 131586);
                } else {
                    drawText(graphics, texts[TEXT_MAIN_MENU + 3], 16 + offsetAnim, 16, offsetAnim * 131586);
                }
                if (screenState == 19) {
                    menuSel = drawMenu(graphics, menuSel, TEXT_TIME_TRIAL_MENU, 4, 16, 42, 16);
                } else {
                    menuSel = drawMenu(graphics, menuSel, TEXT_RACE_MENU, 4, 16, 42, 16);
                }
                if (lastKey == -7 && keyLatch == 0) {
                    setScreen(5);
                }
                // The info box waits until menu item 3 has slid in.
                if (menuSlide[3] == 0) {
                    graphics.setColor(0);
                    graphics.fillRect(16, 120, 160, 60);
                    drawText(graphics, texts[TEXT_RACE_INFO + 0] + texts[TEXT_COURSE_NAMES + courseIdx], 20, 124, 16777215);
                    drawText(graphics, texts[TEXT_RACE_INFO + 1] + texts[TEXT_WEATHER_NAMES + weather], 20, 138, 16777215);
                    drawText(graphics, texts[TEXT_RACE_INFO + 2] + GameData.riderNames[riderSel], 20, 152, 16777215);
                    if (screenState != 19 && screenState != 18) {
                        drawText(graphics, texts[TEXT_RACE_INFO + 3] + texts[TEXT_LAP_LABELS + lapsTotal], 20, 166, 16777215);
                    }
                }
                if (keyLatch == 0 && (lastKey == KEY_NUM5 || lastKey == -5 || lastKey == -6)) {
                    switch (menuSel) {
                        // Start: the player always begins from grid slot 8, and the course's
                        // timed-run score is cleared first.
                        case 0:
                            position = 8;
                            savedPosition = 8;
                            eventScores[courseIdx] = 0;
                            startRace(graphics);
                            break;
                        case 1:
                            setScreen(7);
                            break;
                        case 2:
                            setScreen(8);
                            break;
                        case 3:
                            // Item 3 opens the lap record table on the lap time menu and the
                            // difficulty screen otherwise.
                            if (screenState == 19) {
                                setScreen(20);
                                break;
                            }
                            setScreen(14);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 7:
            case 16: {
                drawBackground(graphics, 0, 0, 1);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                Font font = graphics.getFont();
                // Screen 7 is the free course choice and screen 16 the championship round choice,
                // which is hidden while the save prompt is up.
                if (screenState == 7) {
                    courseIdx = drawMenu(graphics, courseIdx, TEXT_COURSE_NAMES, 9, 1, 36, 16);
                    drawText(graphics, texts[TEXT_BACK], screenWidth - font.stringWidth(texts[TEXT_BACK]) - 4, 188, 16777215);
                    drawText(graphics, texts[TEXT_RACE_MENU + 1], 16 + offsetAnim, 16, offsetAnim * 131586);
                } else if (saveQuitPrompt == 0) {
                    courseIdx = drawMenu(graphics, courseIdx, TEXT_COURSE_NAMES, 9, 1, 36, 16);
                    drawText(graphics, texts[TEXT_SAVE], screenWidth - font.stringWidth(texts[TEXT_SAVE]) - 4, 188, 16777215);
                    drawText(graphics, texts[TEXT_CHAMPIONSHIP], 16 + offsetAnim, 16, offsetAnim * 131586);
                }
                if (saveQuitPrompt > 0) {
                    drawBackground(graphics, 0, 0, 1);
                    drawCenteredText(graphics, texts[TEXT_SAVE_AND_QUIT], 54, 16777200);
                    choiceSel = drawMenu(graphics, choiceSel, TEXT_YES_NO, 2, 54, 90, 16);
                } else if (menuSlide[8] == 0) {
                    if (screenState == 7) {
                        if (courseIdx != 2 && courseIdx != 8) {
                            graphics.drawImage(trackPreviews[courseIdx], 94, 40, 0);
                        } else {
                            graphics.drawImage(trackPreviews[courseIdx], 100, 33, 0);
                        }
                        // flagStrip holds 32-pixel-wide flags side by side; the clip shows only
                        // the one for courseIdx.
                        graphics.setClip(90, 86, 32, 22);
                        graphics.drawImage(flagStrip, 90 - 32 * courseIdx, 86, 0);
                        graphics.setClip(0, 0, screenWidth, screenHeight);
                        drawText(graphics, texts[TEXT_COURSE_NAMES + courseIdx], 90, 110, 5526612);
                        drawText(graphics, texts[TEXT_COUNTRIES + courseIdx], 90, 124, 5526612);
                        graphics.drawImage(weatherIcons, 86, 144, 0);
                        graphics.setColor(16776960);
                        graphics.drawRect(86 + weather * 30, 144, 27, 28);
                        if (courseCleared[courseIdx] == 1) {
                            drawText(graphics, texts[TEXT_NOT_OPEN], 90, 50, 16776960);
                        }
                    } else {
                        drawRaceStatus(graphics);
                    }
                }
                // In the championship, select either answers the save prompt and returns to the
                // main menu, or opens the session menu when the chosen course is the current
                // round. Item 0 of the prompt saves first.
                if ((lastKey == -5 || lastKey == -6) && keyLatch == 0 && raceMode == 1) {
                    if (saveQuitPrompt > 0) {
                        if (choiceSel == 0) {
                            storage.syncChampionship(this, 1);
                        }
                        setScreen(5);
                        qualified = 0;
                        resetChampionship();
                    } else if (currentRound == courseIdx + 1) {
                        setScreen(17);
                    }
                }
                // Back leaves for the mode's menu. On the championship screen it raises the save
                // prompt instead.
                if ((lastKey == -7 || lastKey == -6 && screenState == 7) && keyLatch == 0) {
                    if (screenState == 16) {
                        saveQuitPrompt = 1;
                    } else if (raceMode < 2) {
                        setScreen(6);
                    } else if (raceMode == 2) {
                        setScreen(18);
                    } else {
                        setScreen(19);
                    }
                }
                // Left and right choose the weather, kept within 0 to 2.
                if (keyLatch == 0) {
                    if ((keys & 2) == 2) {
                        if (weather < 2) {
                            weather++;
                        }
                        keyLatch = 1;
                    }
                    if ((keys & 1) == 1) {
                        if (weather > 0) {
                            weather--;
                        }
                        keyLatch = 1;
                    }
                }
                break;
            }
            case 8: {
                drawBackground(graphics, 1, 0, 1);
                drawText(graphics, texts[TEXT_RACE_MENU + 2], 16 + offsetAnim, 16, offsetAnim * 131586);
                graphics.setClip(8, 40, 32, 32);
                // riderPortraits is a strip of 32-pixel portraits; the clip shows the one for
                // riderSel.
                graphics.drawImage(riderPortraits, 8 - 32 * riderSel, 40, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawText(graphics, GameData.riderNames[riderSel], 50, 38, 0);
                graphics.setColor(16777215);
                graphics.drawImage(frontBikeImage, 74 + offsetAnim, 88, 0);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                graphics.fillArc(10, 78, 26, 16, 0, 360);
                graphics.fillArc(10, 96, 26, 16, 0, 360);
                drawText(graphics, texts[TEXT_RIDER_LABELS + (riderSel << 1)], 12, 81, 0);
                drawText(graphics, texts[TEXT_RIDER_LABELS + (riderSel << 1) + 1], 17, 99, 0);
                int labelShift = 0;
                // Languages other than 0 move the stat bars 56 pixels right to make room for
                // longer labels.
                if (langIndex > 0) {
                    labelShift = 56;
                }
                if (offsetAnim == 0) {
                    for (int row = 0; row < 4; row++) {
                        drawText(graphics, texts[TEXT_STAT_LABELS + row], 4, 120 + row * 14, 0);
                        graphics.setColor(4210752);
                        graphics.fillRect(66 + labelShift, 123 + row * 14, 50, 8);
                        graphics.setColor(15790080);
                        // Bar length is the stat halved, inside a 50-pixel frame.
                        graphics.fillRect(67 + labelShift, 124 + row * 14, GameData.riderStats[riderSel][row] >> 1, 6);
                    }
                }
                for (int row = 0; row < 3; row++) {
                    drawShadowText(graphics, texts[TEXT_RIDER_LINES + riderSel * 3 + row], 50, 52 + row * 16, 16777215);
                }
                if ((lastKey == -7 || lastKey == -6) && keyLatch == 0) {
                    if (raceMode < 2) {
                        setScreen(6);
                    } else if (raceMode == 2) {
                        setScreen(18);
                    } else {
                        setScreen(19);
                    }
                }
                drawSideArrows(graphics, 70);
                if (keyLatch == 0) {
                    if ((keys & 2) == 2) {
                        riderSel++;
                        keyLatch = 1;
                    }
                    if ((keys & 1) == 1) {
                        riderSel--;
                        keyLatch = 1;
                    }
                }
                // Wraps the choice within the eight riders.
                riderSel &= 7;
                break;
            }
            case 9:
                drawBackground(graphics, 1, 0, 1);
                drawText(graphics, texts[TEXT_SETUP], 16 + offsetAnim, 16, offsetAnim * 131586);
                graphics.drawImage(frontBikeImage, 74 + offsetAnim, 88, 0);
                settingsSel = drawMenu(graphics, settingsSel, TEXT_SETUP_MENU, 5, 4, 36, 20);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (lastKey == -7 && keyLatch == 0) {
                    setScreen(5);
                }
                if (keyLatch == 0 && (lastKey == -5 || lastKey == -6)) {
                    // Name entry always opens with the cursor on the delete button.
                    letterCursor = 41;
                    // Item 0 opens the difficulty screen, whose select leads on to stat allocation
                    // outside modes 0 and 2.
                    if (settingsSel == 0) {
                        setScreen(14);
                    } else if (settingsSel == 1) {
                        setScreen(10);
                    } else if (settingsSel == 2) {
                        setScreen(11);
                    } else if (settingsSel == 3) {
                        setScreen(12);
                    } else {
                        setScreen(13);
                    }
                }
                riderSel &= 7;
                break;
            case 10:
            case 11: {
                drawBackground(graphics, 1, 0, 1);
                Font font = graphics.getFont();
                int length;
                // length is a working copy of the name length, written back near the end of the
                // case.
                if (screenState == 10) {
                    length = nameLength;
                    drawText(graphics, texts[TEXT_RIDER_NAME], 16 + offsetAnim, 16, offsetAnim * 131586);
                    drawText(graphics, String.valueOf(playerName), 20, 160, 16711680);
                } else {
                    length = teamNameLength;
                    drawText(graphics, texts[TEXT_TEAM_NAME], 16 + offsetAnim, 16, offsetAnim * 131586);
                    drawText(graphics, String.valueOf(teamName), 20, 160, 16711680);
                }
                // Letter grid of ten columns by four rows. The last row has six cells, so letters
                // 0 to 35 are shown.
                for (int col = 0; col < 10; col++) {
                    graphics.setColor(0);
                    graphics.fillRect(17 + col * 14, 48, 12, 14);
                    graphics.fillRect(17 + col * 14, 68, 12, 14);
                    graphics.fillRect(17 + col * 14, 88, 12, 14);
                    if (col < 6) {
                        graphics.fillRect(17 + col * 14, 108, 12, 14);
                    }
                    drawText(graphics, GameData.letters[col], 20 + col * 14, 50, 16777215);
                    drawText(graphics, GameData.letters[col + 10], 20 + col * 14, 70, 16777215);
                    drawText(graphics, GameData.letters[col + 20], 20 + col * 14, 90, 16777215);
                    drawText(graphics, GameData.letters[col + 30], 20 + col * 14, 110, 16777215);
                }
                drawText(graphics, GameData.nameButtons[0 + (langIndex << 1)], 20, 130, 16777215);
                drawText(graphics, GameData.nameButtons[1 + (langIndex << 1)], 20 + font.stringWidth(GameData.nameButtons[0 + (langIndex << 1)]) + 6, 130, 16777215);
                graphics.setColor(16711680);
                // 40 = space button, 41 = delete button, else a letter cell
                if (letterCursor == 40) {
                    graphics.drawRect(19, 129, font.stringWidth(GameData.nameButtons[0 + (langIndex << 1)]) + 2, 14);
                } else if (letterCursor == 41) {
                    graphics.drawRect(19 + font.stringWidth(GameData.nameButtons[0 + (langIndex << 1)]) + 6, 129,
                            font.stringWidth(GameData.nameButtons[1 + (langIndex << 1)]) + 2, 14);
                } else {
                    // A letter cell is at column letterCursor mod 10 and row letterCursor / 10.
                    // Cursor 23 draws at x 59, y 88.
                    graphics.drawRect(17 + (letterCursor - letterCursor / 10 * 10) * 14, 48 + letterCursor / 10 * 20, 11, 14);
                }
                if (keyLatch == 0) {
                    if (lastKey == -5 || lastKey == -6) {
                        keyLatch = 1;
                        // Space appends a blank. Delete steps back and blanks that character, and
                        // at length 0 it just blanks the first one. A letter appends its first
                        // character. Space and letters do nothing once 12 characters are used.
                        if (letterCursor == 40) {
                            if (length < 12) {
                                if (screenState == 10) {
                                    playerName[length] = ' ';
                                } else {
                                    teamName[length] = ' ';
                                }
                                length++;
                            }
                        } else if (letterCursor == 41) {
                            if (length > 0) {
                                length--;
                            }
                            if (screenState == 10) {
                                playerName[length] = ' ';
                            } else {
                                teamName[length] = ' ';
                            }
                        } else {
                            char[] letter = GameData.letters[letterCursor].toCharArray();
                            if (length < 12) {
                                if (screenState == 10) {
                                    playerName[length] = letter[0];
                                } else {
                                    teamName[length] = letter[0];
                                }
                            }
                            if (length < 12) {
                                length++;
                            }
                        }
                    }
                    // Right skips from 35 to the space button and left from the space button back
                    // to 35. Down from the last row goes to the space button. Up moves ten cells,
                    // so from 40 or 41 it lands on 30 or 31.
                    if ((keys & 2) == 2) {
                        if (letterCursor < 41) {
                            letterCursor++;
                        }
                        if (letterCursor == 36) {
                            letterCursor = 40;
                        }
                        keyLatch = 1;
                    }
                    if ((keys & 1) == 1) {
                        if (letterCursor > 0) {
                            letterCursor--;
                        }
                        if (letterCursor == 39) {
                            letterCursor = 35;
                        }
                        keyLatch = 1;
                    }
                    if ((keys & 8) == 8) {
                        if (letterCursor < 40) {
                            letterCursor += 10;
                        }
                        if (letterCursor > 35) {
                            letterCursor = 40;
                        }
                        keyLatch = 1;
                    }
                    if ((keys & 4) == 4) {
                        if (letterCursor >= 10) {
                            letterCursor -= 10;
                        }
                        keyLatch = 1;
                    }
                }
                // The text cursor shows for 256 of every 512 milliseconds.
                if ((raceTime & 0x1ffL) < 256L) {
                    Font cursorFont = graphics.getFont();
                    if (screenState == 10) {
                        drawText(graphics, "_", 20 + cursorFont.stringWidth(String.valueOf(playerName).substring(0, length)), 160, 16776960);
                    } else {
                        drawText(graphics, "_", 20 + cursorFont.stringWidth(String.valueOf(teamName).substring(0, length)), 160, 16776960);
                    }
                }
                if (screenState == 10) {
                    nameLength = length;
                } else {
                    teamNameLength = length;
                }
                if (lastKey == -7 && keyLatch == 0) {
                    setScreen(9);
                }
                break;
            }
            case 12:
                drawBackground(graphics, 1, 0, 1);
                drawText(graphics, texts[TEXT_BIKE], 16 + offsetAnim, 16, offsetAnim * 131586);
                if (offsetAnim == 0) {
                    graphics.setColor(16776960);
                    graphics.drawRect(20, 38, 136, 44);
                    graphics.drawRect(21, 39, 134, 42);
                    for (int line = 1; line < 3; line++) {
                        drawCenteredText(graphics, texts[TEXT_RIDER_LINES + bikeChoice * 3 + line], 26 + line * 20, 2105376);
                    }
                }
                graphics.drawImage(frontBikeImage, 40 + (offsetAnim << 1), 88, 0);
                if ((lastKey == -7 || lastKey == -6) && keyLatch == 0) {
                    setScreen(9);
                }
                drawSideArrows(graphics, 70);
                if (keyLatch == 0) {
                    if ((keys & 2) == 2) {
                        if (bikeChoice < 7) {
                            bikeChoice++;
                        }
                        keyLatch = 1;
                    }
                    if ((keys & 1) == 1) {
                        if (bikeChoice > 0) {
                            bikeChoice--;
                        }
                        keyLatch = 1;
                    }
                }
                break;
            case 13:
                drawBackground(graphics, 1, 0, 1);
                drawText(graphics, texts[TEXT_NATION], 16 + offsetAnim, 16, offsetAnim * 131586);
                // The same flag strip as the course screens, indexed by nationIdx, which wraps
                // within 0 to 7.
                graphics.setClip(32, 50, 32, 22);
                graphics.drawImage(flagStrip, 32 - 32 * nationIdx, 50, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawText(graphics, texts[TEXT_COUNTRIES + nationIdx], 72, 56, 2105376);
                if (offsetAnim == 0) {
                    graphics.setColor(16776960);
                    graphics.drawRect(20, 38, 136, 44);
                    graphics.drawRect(21, 39, 134, 42);
                }
                graphics.drawImage(frontBikeImage, 40 + (offsetAnim << 1), 88, 0);
                if ((lastKey == -7 || lastKey == -6) && keyLatch == 0) {
                    setScreen(9);
                }
                drawSideArrows(graphics, 70);
                if (keyLatch == 0) {
                    if ((keys & 2) == 2) {
                        nationIdx++;
                        keyLatch = 1;
                    }
                    if ((keys & 1) == 1) {
                        nationIdx--;
                        keyLatch = 1;
                    }
                }
                nationIdx &= 7;
                break;
            case 14:
                drawBackground(graphics, 1, 0, 1);
                drawText(graphics, texts[TEXT_DIFFICULTY], 16 + offsetAnim, 16, offsetAnim * 131586);
                difficulty = drawMenu(graphics, difficulty, TEXT_DIFFICULTY_NAMES, 4, 40, 56, 20);
                // Only a fresh select (-5, -6) or back (-7) leaves this screen.
                if (lastKey != -5 && lastKey != -7 && lastKey != -6 || keyLatch != 0) {
                    break;
                }
                // In modes other than 0 and 2, select goes on to stat allocation with back enabled
                // there, and back returns to setup.
                if (raceMode != 0 && raceMode != 2) {
                    if (lastKey != -5 && lastKey != -6) {
                        setScreen(9);
                        break;
                    }
                    upgradeMode = 0;
                    setScreen(15);
                    break;
                }
                if (raceMode == 0) {
                    setScreen(6);
                    break;
                }
                setScreen(18);
                break;
            case 15:
                if (upgradeMode == 0) {
                    drawBackground(graphics, 1, 0, 0);
                } else {
                    drawBackground(graphics, 0, 0, 0);
                }
                // Continue is offered only once all points are spent.
                if (pointsLeft == 0) {
                    drawText(graphics, texts[TEXT_CONTINUE], 8, 188, 16777215);
                }
                drawText(graphics, texts[TEXT_STAT_POINTS], 16 + offsetAnim, 16, offsetAnim * 131586);
                drawText(graphics, texts[TEXT_TOTAL], 10, 42, 0);
                drawText(graphics, texts[TEXT_LEFT], 10, 58, 0);
                drawText(graphics, String.valueOf(pointsTotal), 146, 42, 0);
                drawText(graphics, String.valueOf(pointsLeft), 146, 58, 0);
                statSel = drawMenu(graphics, statSel, TEXT_STAT_MENU, 4, 1, 86, 18);
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                if (menuSlide[3] == 0) {
                    for (int stat = 0; stat < 4; stat++) {
                        // Bars are skipped for langIndex 3. Each bar fills statPoints pixels of a
                        // 50-pixel frame.
                        if (langIndex != 3) {
                            graphics.setColor(16776960);
                            graphics.fillRect(106, 90 + 18 * stat, statPoints[stat], 12);
                            graphics.setColor(0);
                            graphics.fillRect(106 + statPoints[stat], 90 + 18 * stat, 50 - statPoints[stat], 12);
                            graphics.setColor(16711680);
                            graphics.drawRect(105, 89 + 18 * stat, 51, 14);
                        }
                        drawText(graphics, String.valueOf(statPoints[stat]), 160, 90 + 18 * stat, 16777215);
                    }
                }
                if (lastKey == -7 && keyLatch == 0 && upgradeMode == 0) {
                    setScreen(14);
                }
                // Continue picks a random weather and opens the championship course screen with
                // the player at the back of the grid.
                if (lastKey == -6 && keyLatch == 0 && pointsLeft == 0) {
                    position = 8;
                    weather = weatherCycle[frameCounter & 3];
                    setScreen(16);
                }
                if (keyLatch == 0) {
                    // Right spends a point on the selected stat and left refunds one, so the total
                    // spent never exceeds pointsTotal.
                    if ((keys & 2) == 2 && pointsLeft > 0) {
                        statPoints[statSel]++;
                        pointsLeft--;
                        keyLatch = 1;
                    }
                    if ((keys & 1) == 1) {
                        if (statPoints[statSel] > 0) {
                            statPoints[statSel]--;
                            pointsLeft++;
                        }
                        keyLatch = 1;
                    }
                }
                drawSideArrows(graphics, 90);
                // The allocation becomes the physics stats at once.
                for (int stat = 0; stat < 4; stat++) {
                    statBonus[stat] = statPoints[stat];
                }
                break;
            case 17:
                drawBackground(graphics, 1, 0, 1);
                drawText(graphics, texts[TEXT_SESSIONS], 16 + offsetAnim, 16, offsetAnim * 131586);
                sessionType = drawMenu(graphics, sessionType, TEXT_SESSION_MENU, 3, 4, 116, 16);
                // Once qualified, landing on item 1 jumps to item 2.
                if (sessionType == 1 && qualified == 1) {
                    sessionType = 2;
                }
                if (menuSlide[2] == 0) {
                    graphics.drawImage(trackPreviews[courseIdx], 2, 40, 0);
                    drawRaceStatus(graphics);
                }
                if ((lastKey == -5 || lastKey == -6) && keyLatch == 0) {
                    // Starting qualifying drops the earlier result and best lap.
                    if (sessionType == 1) {
                        qualified = 0;
                        bestLap = 0L;
                    }
                    startRace(graphics);
                }
                if (lastKey == -7 && keyLatch == 0) {
                    setScreen(16);
                }
                break;
            case 21:
                drawBackground(graphics, 1, 0, 1);
                drawText(graphics, texts[TEXT_OPTIONS], 16 + offsetAnim, 16, 16777215 - offsetAnim * 131586);
                optionSel = drawMenu(graphics, optionSel, TEXT_OPTIONS_MENU, 2, 16, 62, 16);
                if (keyLatch == 0 && (lastKey == -5 || lastKey == -6)) {
                    if (optionSel == 0) {
                        setScreen(23);
                    } else if (optionSel == 1) {
                        // Toggles sound between 0 and 1; TEXT_OFF_ON + soundOn shows its label.
                        soundOn = 1 - soundOn;
                        storage.syncSettings(this, 1);
                        keyLatch = 1;
                    }
                }
                if (lastKey == -7 && keyLatch == 0) {
                    setScreen(5);
                }
                break;
            case 23:
                drawBackground(graphics, 1, 0, 1);
                drawText(graphics, texts[TEXT_OPTIONS_MENU + 0], 16 + offsetAnim, 16, offsetAnim * 131586);
                lapsSel = drawMenu(graphics, lapsSel, TEXT_LAPS_MENU, 4, 16, 62, 16);
                // lapsTotal follows the highlighted item at once, from 1 to 4 laps.
                lapsTotal = lapsSel + 1;
                if (lastKey != -7 && lastKey != -6 || keyLatch != 0) {
                    break;
                }
                setScreen(21);
                break;
            case 24:
                graphics.setColor(16777215);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                // The splash stays for 30 frames, about 1.2 s at the 40 ms frame sleep. Then the
                // texts are loaded and the loading screen starts.
                if (++splashTicks < 30) {
                    break;
                }
                storage.syncSettings(this, 1);
                screenState = 0;
                for (int idx = 0; idx < Texts.strings.length; idx++) {
                    texts[idx] = Texts.strings[idx];
                }
                break;
            default:
                break;
        }
        // Apart from the pause menu, this is the only place keyLatch is released: on a frame with
        // no key held.
        if (lastKey == 0) {
            keyLatch = 0;
        }
    }

    /**
     * Starts a race on courseIdx from grid slot position. resetState must run before initTrack,
     * because resetState zeroes stripeCycle and initTrack rebuilds it. One update pass then fills
     * the geometry before the first race frame.
     */
    private void startRace(Graphics graphics) {
        resetState();
        initTrack();
        updatePhysics();
        advanceTrack();
        updateHorizon();
        updateObjects(graphics);
        drawRoad(graphics);
        drawBackground(graphics, 0, 0, 0);
        screenState = 3;
        // Latches the key that started the race, so it does nothing on the first race frame.
        keyLatch = 1;
        pauseState = 0;
        choiceSel = 0;
        confirmStage = 0;
        slideOffset = 0;
        crashTimer = 0;
        riderShift = 0;
        lean = 0;
        // Deadlines measured from now: ten minutes for qualifying and two for the timed run.
        timeLimitEnd = raceTime + 600000L;
        bonusTimeEnd = raceTime + 120000L;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws the championship panel for courseIdx: round number, country, whether the round is
     * current, not open or finished, the player's last place and the player's points.
     */
    private void drawRaceStatus(Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        drawText(graphics,
                texts[TEXT_ROUND] + (courseIdx + 1),
                90, 40, 5526612);
        if (langIndex > 0) {
            drawText(graphics, texts[TEXT_GRAND_PRIX], 82, 60, 5526612);
        } else {
            drawText(graphics, texts[TEXT_GRAND_PRIX], 90, 60, 5526612);
        }
        drawText(graphics, texts[TEXT_COUNTRIES + courseIdx], 90, 74, 5526612);
        graphics.setColor(0);
        graphics.fillRect(86, 90, 100, 20);
        graphics.fillRect(94, 120, 100, 54);
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        if (currentRound == courseIdx + 1) {
            drawText(graphics, texts[TEXT_THIS_ROUND], 90, 94, 16776960);
        } else if (currentRound < courseIdx + 1) {
            drawText(graphics, texts[TEXT_NOT_OPEN], 90, 94, 16711680);
        } else {
            drawText(graphics, texts[TEXT_FINISHED], 90, 94, 12632256);
        }
        drawText(graphics, texts[TEXT_LAST_RACE], 100, 124, 16777215);
        // Before the first round has been run there is no place to show.
        if (currentRound == 1) {
            drawText(graphics, texts[TEXT_PLACE] + "--", 100, 144, 14737632);
        } else {
            // finalRank picks the prefix and is shown as a number followed by a fixed suffix
            // character.
            drawText(graphics,
                    texts[TEXT_PLACE] + texts[TEXT_PLACE_PREFIX + finalRank] + finalRank + '\u4f4d', 100, 144, 14737632);
        }
        drawText(graphics, texts[TEXT_POINTS] + championPoints[0], 100,
                160, 14737632);
    }

    /**
     * Draws two small four-line triangles at x and x - 10 near the bottom edge, as the left and
     * right hint on choice screens.
     */
    private void drawSideArrows(Graphics graphics, int x) {
        graphics.setColor(16777215);
        for (int step = 0; step < 4; step++) {
            graphics.drawLine(x + step, 190 + step, x + step, 196 - step);
            graphics.drawLine(x - 10 - step, 190 + step, x - 10 - step, 196 - step);
        }
    }

    /**
     * Draws the arrow at x when showUp is 1 and the one at x - 10 when showDown is 1, each four
     * lines tall, for the credits scroll.
     */
    public final void drawArrows(Graphics graphics, int x, int showUp, int showDown) {
        graphics.setColor(16777200);
        if (showUp == 1) {
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(x + step, 190 + step, x - step, 190 + step);
            }
        }
        if (showDown == 1) {
            for (int step = 0; step < 4; step++) {
                graphics.drawLine(x - 10 + step, 194 - step, x - 10 - step, 194 - step);
            }
        }
    }

    /**
     * Moves and draws the raindrops while the bike goes faster than 40: 3 in weather 1 and 6
     * otherwise. Each drop flies out from the screen centre along its angle and restarts once its
     * life passes 130.
     */
    private void drawRain(Graphics graphics) {
        int count = 6;
        if (weather == 1) {
            count = 3;
        }
        if (speeds[0] > 40) {
            for (int idx = 0; idx < count; idx++) {
                if (rainLife[idx] > 130) {
                    // Respawn: a new angle in steps of 23 degrees, from 0 to 345, placed at its
                    // life's distance from the centre along that angle.
                    rainLife[idx] = idx * 10;
                    rainAngle[idx] = (random.nextInt() & 0xf) * 23;
                    rainX[idx] = (screenWidth >> 1 << 8) + sinTable[rainAngle[idx]] * rainLife[idx];
                    rainY[idx] = (screenHeight >> 1 << 8) + cosTable[rainAngle[idx]] * rainLife[idx];
                }
                graphics.drawImage(rainImage, rainX[idx] >> 8, rainY[idx] >> 8, 0);
                // Drop idx moves speed / ((idx + 1) * 128) along its direction per frame, since
                // the shift binds after the addition, so later drops move slower.
                rainX[idx] += sinTable[rainAngle[idx]] * speeds[0] / (idx + 1 << 7);
                rainY[idx] += cosTable[rainAngle[idx]] * speeds[0] / (idx + 1 << 7);
                rainLife[idx]++;
            }
        }
    }

    /**
     * Switches screen and restarts its entry effects: all nine menu slides, the title slide and
     * cleared prompts. It latches keys so the press that switched does not act on the new screen.
     */
    public final void setScreen(int state) {
        for (int idx = 0; idx < 9; idx++) {
            menuSlide[idx] = 4 * (20 + idx * 20);
        }
        resumePrompt = 0;
        saveQuitPrompt = 0;
        offsetAnim = 100;
        keyLatch = 1;
        screenState = state;
    }

    private void startMusic() {
        // A player that is already started is kept. Creation failures are ignored.
        if (player == null || player.getState() != Player.STARTED) {
            InputStream resourceAsStream = getClass().getResourceAsStream("/AlveRix/gfx/1.mid");
            if (resourceAsStream != null) {
                try {
                    // Loops the MIDI 1000 times at full volume.
                    player = Manager.createPlayer(resourceAsStream, "audio/midi");
                    player.realize();
                    player.prefetch();
                    ((VolumeControl) player.getControl("VolumeControl")).setLevel(100);
                    player.setLoopCount(1000);
                } catch (MediaException e) {
                } catch (IOException e) {
                }
            }
        }
    }

    public final void playMusic() {
        if (soundOn == 0 || player == null) {
            return;
        }
        try {
            player.start();
        } catch (MediaException e) {
            System.err.println("can't play sound");
        }
    }

    public final void stopMusic() {
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException e) {
                System.err.println("can't stop sound");
            }
        }
    }

    /**
     * Draws count items from texts[firstText] at x, y, spacing apart, highlights selected and
     * moves each item's slide on. It returns selected moved by one for a fresh up or down press,
     * kept within 0 to count - 1. Some screens append live values to certain items.
     */
    private int drawMenu(Graphics graphics, int selected, int firstText, int count, int x, int y, int spacing) {
        for (int item = 0; item < count; item++) {
            int color;
            if (item == selected) {
                // The highlighted item uses the medium font, except on the course screens or when
                // langIndex is not 0.
                if (screenState != 7 && screenState != 16 && langIndex == 0) {
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                } else {
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                }
                color = 16777215;
                // The highlight bar appears once the item has slid in: ten 10-pixel shades, each
                // 10 steps lighter per channel.
                if (menuSlide[item] == 0) {
                    // Yes/no menus (TEXT_YES_NO) get only the small marker, not the gradient bar.
                    if (firstText != TEXT_YES_NO) {
                        for (int shade = 0; shade < 100; shade += 10) {
                            graphics.setColor(shade * 65793 + 6316128);
                            graphics.fillRect(x + shade, y + item * spacing, 10, 20);
                        }
                    }
                    graphics.setColor(10278474);
                    graphics.fillRect(x, y + item * spacing, 4, 20);
                }
            } else {
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                color = 5526612;
            }
            // Options item 1 appends the sound state.
            if (screenState == 21 && item == 1) {
                drawText(graphics,
                        texts[firstText + item] + texts[TEXT_OFF_ON + soundOn], x + 4 + menuSlide[item], y + 4 + item * spacing, color);
            }
            // Setup items 1 to 4 append the rider name, the team name, the bike line, and the
            // nation code with its flag.
            if (screenState == 9 && item > 0 && item < 5) {
                if (item == 1) {
                    drawText(graphics,
                            texts[firstText + item] + String.valueOf(playerName), x + 4 + menuSlide[item], y + 4 + item * spacing,
                            color);
                } else if (item == 2) {
                    drawText(graphics,
                            texts[firstText + item] + String.valueOf(teamName), x + 4 + menuSlide[item], y + 4 + item * spacing,
                            color);
                } else if (item == 3) {
                    drawText(graphics,
                            texts[firstText + item] + texts[TEXT_RIDER_LINES + bikeChoice * 3 + 1], x + 4 + menuSlide[item], y + 4 + item * spacing,
                            color);
                } else {
                    drawText(graphics, texts[firstText + item], x + 4 + menuSlide[item], y + 4 + item * spacing, color);
                    int stringWidth = graphics.getFont().stringWidth(texts[firstText + item]);
                    graphics.fillArc(x + menuSlide[item] + stringWidth + 4, y + item * spacing + 2, 26, 16, 0, 360);
                    graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                    drawText(graphics, texts[TEXT_NATION_CODES + nationIdx], x + 11 + menuSlide[item] + stringWidth, y + 5 + item * spacing, 0);
                    graphics.setClip(x + 7 + menuSlide[item] + stringWidth + 30, y + item * spacing - 2, 32, 22);
                    graphics.drawImage(flagStrip, x + 7 + menuSlide[item] + stringWidth - 32 * nationIdx + 30, y + item * spacing - 2, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                }
            } else if (item == 3 && (screenState == 6 || screenState == 18)) {
                if (langIndex == 3) {
                    drawText(graphics, texts[firstText + item], x + 4 + menuSlide[item], y + 4 + item * spacing, color);
                    drawText(graphics, texts[TEXT_DIFFICULTY_NAMES + difficulty], x + 4 + menuSlide[item], y + 4 + item * spacing + 12, color);
                } else {
                    drawText(graphics,
                            texts[firstText + item] + texts[TEXT_DIFFICULTY_NAMES + difficulty], x + 4 + menuSlide[item], y + 4 + item * spacing, color);
                }
            } else {
                drawText(graphics, texts[firstText + item], x + 4 + menuSlide[item], y + 4 + item * spacing, color);
            }
            // Slides 16 pixels a frame toward 0. Item 2 starts at 240 and arrives after 15 frames.
            if (menuSlide[item] > 0) {
                menuSlide[item] -= 16;
                if (menuSlide[item] < 0) {
                    menuSlide[item] = 0;
                }
            }
        }
        // Down moves to the next item and up to the previous; both latch the key.
        if (keyLatch == 0) {
            if ((keys & 8) == 8) {
                if (selected < count - 1) {
                    selected++;
                }
                keyLatch = 1;
            }
            if ((keys & 4) == 4) {
                if (selected > 0) {
                    selected--;
                }
                keyLatch = 1;
            }
        }
        // Leaves small bold as the font for the caller.
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        return selected;
    }

    /**
     * Draws the menu frame: the panels, the shaded backdrop and the soft key labels (rightLabel 1
     * back, 2 difficulty; leftLabel 1 select). It also moves the title's slide-in on.
     */
    public final void drawBackground(Graphics graphics, int rightLabel, int unused, int leftLabel) {
        graphics.drawImage(topPanel, 0, 0, 0);
        graphics.drawImage(bottomPanel, 0, screenHeight - bottomPanel.getHeight(), 0);
        int shade = 0;
        // Six 32-pixel columns across the body, each 16 steps lighter per channel, with thin lines
        // just left of each.
        for (int x = 0; x < 176; x += 32) {
            graphics.setColor(10526880 + shade * 65793);
            graphics.fillRect(x, 35, 32, 149);
            graphics.fillRect(x - 2, 35, 1, 149);
            graphics.fillRect(x - 5, 35, 1, 149);
            graphics.fillRect(x - 9, 35, 1, 149);
            shade += 16;
        }
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
        Font font = graphics.getFont();
        if (rightLabel == 1) {
            drawText(graphics, texts[TEXT_BACK], screenWidth - font.stringWidth(texts[TEXT_BACK]) - 4, 188, 16777215);
        } else if (rightLabel == 2) {
            drawText(graphics, texts[TEXT_SETUP_MENU + 0], screenWidth - font.stringWidth(texts[TEXT_SETUP_MENU + 0]) - 4, 188, 16777215);
        }
        if (leftLabel == 1) {
            drawText(graphics, texts[TEXT_SELECT], 8, 188, 16777215);
        }
        // The title slide moves 10 pixels per call, so it settles after ten frames.
        if (offsetAnim > 0) {
            offsetAnim -= 10;
        }
    }

    private void updatePhysics() {
        // Lean is limited to speed / 4, up to 16: at speed 40 the bike leans at most 10.
        int maxLean = speeds[0] / 4;
        // After the finish the bike only slows by 10 a frame until it stops, with no steering or
        // input.
        if (finishTime > 0L) {
            if (speeds[0] > 0) {
                speeds[0] -= 10;
            }
            if (speeds[0] < 0) {
                speeds[0] = 0;
            }
            return;
        }
        if (maxLean > 16) {
            maxLean = 16;
        } else if (maxLean < -16) {
            maxLean = -16;
        }
        prevObjX[0] = objX[0];
        // Steering keys change lean only outside a stunt. Pressing toward a side adds 2 a frame,
        // plus 4 more while still leaning the other way, so the bike rights itself quickly. With
        // no key held, lean returns by 1 a frame.
        if (wheelieStep <= 0 && stoppieStep <= 0) {
            if ((keys & 1) == 1) {
                if (lean > -maxLean) {
                    lean -= 2;
                }
                if (lean > 0) {
                    lean -= 4;
                    if (lean < 0) {
                        lean = 0;
                    }
                }
                if (lean < -maxLean) {
                    lean = -maxLean;
                }
            } else if ((keys & 2) == 2) {
                if (lean < maxLean) {
                    lean += 2;
                }
                if (lean < 0) {
                    lean += 4;
                    if (lean > 0) {
                        lean = 0;
                    }
                }
                if (lean > maxLean) {
                    lean = maxLean;
                }
            } else if (lean > 0) {
                lean--;
            } else if (lean < 0) {
                lean++;
            }
        }
        // Down brakes once the lights are out, by 6 plus statBonus[1] / 5 a frame.
        if ((keys & 8) == 8 && speeds[0] > 0 && countdown == 0) {
            speeds[0] -= 6 + statBonus[1] / 5;
            if (speeds[0] < 0) {
                speeds[0] = 0;
            }
        } else if ((keys & 4) != 4 && (autoThrottle != 1 || speeds[0] <= 0) || speeds[0] >= 450 + statBonus[2] || countdown != 0 || crashTimer != 0) {
            if (speeds[0] > 0) {
                int drag = speeds[0] / 50;
                if (drag == 0) {
                    drag = 1;
                }
                speeds[0] -= drag;
            }
        } else {
            // Acceleration shrinks as speed nears 450 plus statBonus[2]. With no stats it is 450 /
            // 30 = 15 from a standstill and 5 at speed 300.
            int accel = (450 + statBonus[2] - speeds[0]) / (30 - statBonus[3] / 10);
            if (accel == 0) {
                accel = 1;
            }
            speeds[0] += accel;
        }
        // Steering is strongest at low speed: (600 - speed) / 2, not below 150, and none at a
        // standstill. With lean 16 at speed 300 and statBonus[0] at 0, the bike moves 16 * 150 /
        // 100 = 24 a frame.
        int steerRate = (600 - speeds[0]) / 2;
        if (steerRate < 150) {
            steerRate = 150;
        }
        if (speeds[0] == 0) {
            steerRate = 0;
        }
        int steer = lean * steerRate / (100 - statBonus[0]);
        objX[0] += steer;
        // Curves push the bike in the direction of the strength's sign, in proportion to speed,
        // divided by a grip of 800 less 100 per difficulty step and per weather step. Strength
        // 100, fully ramped, at speed 400 with grip 800 gives 50 a frame.
        if (curveStrength != 0) {
            int pull = curveStrength * curveRamp / 110;
            int grip = 800 - difficulty * 100 - weather * 100;
            objX[0] += pull * speeds[0] / grip;
        }
        bumpZ = 0;
        // Beyond 320 either side, or while crashing, the bike shakes, loses a tenth of its speed
        // above 40 and is marked off road.
        if (objX[0] < -320 || objX[0] > 320 || crashTimer > 0) {
            bumpSum += speeds[0];
            bumpZ = (bumpSum >> 6 & 3) + 1;
            if (speeds[0] > 40) {
                speeds[0] -= speeds[0] / 10;
            }
            offRoad = 1;
        }
        // The camera moves a twentieth of the sideways offset, in the opposite direction.
        cameraX = -80 - objX[0] / 20;
        if (objX[0] < -610) {
            objX[0] = -610;
        }
        if (objX[0] > 610) {
            objX[0] = 610;
        }
        if (lean == 0) {
            // A wheelie needs the bike upright, the '*' key and speed rising by more than 4 a frame.
            if (lastKey == KEY_STAR && speeds[0] > lastSpeed + 4) {
                if (wheelieStep == 0) {
                    wheelieStep = 1;
                }
                // Holding the stunt keeps the step cycling between 8 and 12, and the bonus grows
                // by 5 every fourth frame.
                if (wheelieStep > 12) {
                    wheelieStep = 8;
                }
                if ((frameCounter & 3) == 0) {
                    addBonus(3, 5);
                }
            }
            // A stoppie needs the '#' key with the brake held while moving. Steps past 6 loop
            // back to 4.
            if (lastKey == KEY_POUND && (keys & 8) == 8 && speeds[0] > 0) {
                if (stoppieStep == 0) {
                    stoppieStep = 1;
                }
                if (stoppieStep > 6) {
                    stoppieStep = 4;
                }
                if ((frameCounter & 3) == 0) {
                    addBonus(4, 5);
                }
            }
        }
    }

    /**
     * Draws the race overlay and runs the race flow around it: the results once the bike has
     * stopped after the finish, the pause menu, the place, speed bar, timers and lap counter, the
     * start lights, the minimap and the curve warning.
     */
    private void drawRaceHud(Graphics graphics) {
        // The results show only once the bike has stopped after the finish.
        if (finishTime > 0L && speeds[0] == 0) {
            // Practice goes straight back to the session menu with the qualifying grid slot
            // restored.
            if (raceMode == 1 && sessionType == 0) {
                setScreen(17);
                position = savedPosition;
                return;
            }
            // The lap time run records the best lap and then shows the lap records.
            if (raceMode == 3) {
                insertTime(String.valueOf(playerName), (int) bestLap);
                setScreen(20);
                return;
            }
            graphics.drawImage(topPanel, 0, 0, 0);
            graphics.drawImage(bottomPanel, 0, screenHeight - bottomPanel.getHeight(), 0);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            // Timed run: the bonus totals and the course score. Exit files the score in the table
            // and shows it.
            if (raceMode == 2) {
                graphics.setColor(0);
                graphics.fillRect(0, 48, 176, 120);
                drawShadowText(graphics, texts[TEXT_BONUS_RESULTS], 10, 2, 16777215);
                drawText(graphics, texts[TEXT_COURSE_NAMES + courseIdx], 10, 16, 16777215);
                drawText(graphics, texts[TEXT_CONTINUE], screenWidth - 40, 188, 16777215);
                for (int line = 0; line < 5; line++) {
                    drawText(graphics, texts[TEXT_BONUS_KINDS + line], 6, 54 + line * 14, 16777215);
                    drawText(graphics, String.valueOf(bonusTotals[line]), 136, 54 + line * 14, 16777215);
                }
                drawText(graphics, texts[TEXT_TOTAL_SCORE], 26, 144, 16777215);
                drawText(graphics, String.valueOf(eventScores[courseIdx]), 116, 144, 16777215);
                if (lastKey == -7 && keyLatch == 0) {
                    insertScore(String.valueOf(playerName), eventScores[courseIdx]);
                    setScreen(4);
                }
                return;
            }
            if (showRanking > 0) {
                if (courseIdx == 8) {
                    drawShadowText(graphics, texts[TEXT_FINAL_STANDINGS], 10, 2, 16777215);
                } else {
                    drawShadowText(graphics, texts[TEXT_STANDINGS], 10, 2, 16777215);
                }
            } else if (raceMode == 1 && sessionType == 1) {
                drawShadowText(graphics, texts[TEXT_QUALIFYING_RESULTS], 10, 2, 16777215);
            } else {
                drawShadowText(graphics, texts[TEXT_RACE_RESULTS], 10, 2, 16777215);
            }
            drawText(graphics, texts[TEXT_COURSE_NAMES + courseIdx], 10, 16, 16777215);
            if (raceMode == 1 && sessionType == 2) {
                drawText(graphics, texts[TEXT_CONTINUE], screenWidth - 40, 188, 16777215);
            } else {
                Font font = graphics.getFont();
                drawText(graphics, texts[TEXT_EXIT], screenWidth - font.stringWidth(texts[TEXT_EXIT]) - 4, 188, 16777215);
            }
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            // Rival names follow rider order, skipping the rider the player raced as in mode 0 and
            // rider 0 in the championship. The player's own line blinks.
            int rivalIdx = 0;
            for (int place = 1; place < 9; place++) {
                graphics.setColor(8388608);
                graphics.fillRect(2, 30 + place * 16, 14, 14);
                drawText(graphics, String.valueOf(place), 6, 32 + place * 16, 16777215);
                graphics.setColor(0);
                graphics.fillRect(20, 30 + place * 16, 112, 14);
                graphics.fillRect(134, 30 + place * 16, 40, 14);
                if (showRanking > 0) {
                    if (standingOrder[place - 1] == 0) {
                        drawText(graphics, String.valueOf(playerName), 23, 32 + place * 16, 16777215);
                        // finalRank is written while the standings are drawn.
                        finalRank = place;
                    } else {
                        drawText(graphics, GameData.riderNames[standingOrder[place - 1]], 23, 32 + place * 16, 16777215);
                    }
                    drawText(graphics, String.valueOf(championPoints[standingOrder[place - 1]]), 136, 32 + place * 16,
                            16776960);
                } else if (place == position) {
                    if ((raceTime & 0xffL) < 128L) {
                        if (raceMode == 0) {
                            drawText(graphics, GameData.riderNames[riderSel], 23, 32 + place * 16, 16777215);
                        } else {
                            drawText(graphics, String.valueOf(playerName), 23, 32 + place * 16, 16777215);
                        }
                        if (raceMode == 1 && sessionType == 2) {
                            drawText(graphics, String.valueOf(GameData.points[position - 1]), 136, 32 + place * 16,
                                    16776960);
                        } else {
                            drawText(graphics, formatTime(bestLap), 136, 32 + place * 16,
                                    16776960);
                        }
                    }
                } else {
                    if (riderSel == rivalIdx && raceMode == 0 || raceMode == 1 && rivalIdx == 0) {
                        rivalIdx++;
                    }
                    drawText(graphics, GameData.riderNames[rivalIdx], 23, 32 + place * 16, 16777215);
                    if (raceMode == 1 && sessionType == 2) {
                        drawText(graphics, String.valueOf(GameData.points[place - 1]), 136, 32 + place * 16,
                                16776960);
                    } else {
                        drawText(graphics, formatTime(rivalTimes[place - 1]), 136,
                                32 + place * 16, 16776960);
                    }
                    rivalIdx++;
                }
            }
            // Exit from the results: single races go to the main menu and qualifying to the
            // session menu. After a championship race the first press shows the standings and the
            // second moves on to the next round.
            if (lastKey == -7 && keyLatch == 0) {
                keyLatch = 1;
                if (raceMode == 0) {
                    setScreen(5);
                } else if (raceMode == 1 && sessionType == 2) {
                    if (showRanking == 0) {
                        showRanking = 1;
                    } else {
                        // Stat points for the next round: 3, 2 or 1 for first to third and none
                        // otherwise. With none the allocation screen is skipped.
                        pointsLeft = 0;
                        if (position < 4) {
                            pointsLeft = 4 - position;
                        }
                        pointsTotal = pointsLeft;
                        statSel = 0;
                        if (pointsLeft > 0) {
                            upgradeMode = 1;
                            setScreen(15);
                        } else {
                            setScreen(17);
                        }
                        // Moves to the next course and round. After course 8 the championship
                        // resets and the main menu shows.
                        courseIdx++;
                        currentRound++;
                        weather = weatherCycle[frameCounter & 3];
                        qualified = 0;
                        sessionType = 0;
                        savedPosition = 8;
                        position = 8;
                        if (courseIdx > 8) {
                            resetChampionship();
                            setScreen(5);
                        }
                    }
                } else if (raceMode == 1 && sessionType == 1) {
                    setScreen(17);
                }
            }
            return;
        }
        // -7 toggles the pause. pauseKeyLatch holds until the key is released.
        if (lastKey == -7 && pauseKeyLatch == 0) {
            pauseState = 1 - pauseState;
            pauseKeyLatch = 1;
            if (pauseState == 1) {
                pauseGame();
            } else {
                resumeClock();
            }
        }
        if (lastKey == 0) {
            pauseKeyLatch = 0;
        }
        if (pauseState == 1) {
            // The panels slide in 5 pixels a frame, and the menu shows once they are fully in.
            graphics.drawImage(topPanel, 0, slideOffset - 35, 0);
            graphics.drawImage(bottomPanel, 0, screenHeight + 11 - slideOffset, 0);
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            drawText(graphics, texts[TEXT_PAUSE], 10, 16 + slideOffset - 35, 0);
            drawText(graphics, texts[TEXT_SELECT], 8, 223 - slideOffset, 16777215);
            if (slideOffset < 35) {
                slideOffset += 5;
            } else {
                graphics.setColor(0);
                graphics.fillRect(0, 60, 176, 70);
                int lastItem = 1;
                // Confirmation, where item 0 confirms. Quitting leaves for the mode's screen;
                // quitting qualifying instead ends the session now with the best lap so far.
                if (confirmStage > 0) {
                    drawCenteredText(graphics, texts[TEXT_ARE_YOU_SURE], 64, 16777215);
                    if (confirmStage == 1) {
                        if ((lastKey == -5 || lastKey == -6) && keyLatch == 0) {
                            if (choiceSel == 0) {
                                if (raceMode == 0) {
                                    setScreen(6);
                                } else if (sessionType == 1) {
                                    finishTime = raceTime + 5000L;
                                    pauseState = 0;
                                    computeQualifyingPosition();
                                    computeRivalTimes();
                                } else if (raceMode == 3) {
                                    insertTime(String.valueOf(playerName), (int) bestLap);
                                    setScreen(20);
                                } else if (raceMode == 2) {
                                    setScreen(18);
                                } else {
                                    position = savedPosition;
                                    setScreen(17);
                                }
                            } else {
                                confirmStage = 0;
                                keyLatch = 1;
                            }
                        }
                        drawCenteredText(graphics, texts[TEXT_QUIT], 78, 16777215);
                    } else {
                        // Restart: item 0 starts the race again from the same grid slot, or from
                        // slot 8 in single races.
                        if ((lastKey == -5 || lastKey == -6) && keyLatch == 0) {
                            keyLatch = 1;
                            if (choiceSel == 0) {
                                if (raceMode == 0) {
                                    position = 8;
                                } else {
                                    position = savedPosition;
                                }
                                startRace(graphics);
                                return;
                            }
                            confirmStage = 0;
                            keyLatch = 1;
                        }
                        drawCenteredText(graphics, texts[TEXT_RESTART], 78, 16777215);
                    }
                    choiceSel = drawMenu(graphics, choiceSel, TEXT_YES_NO, 2, 74, 90, 16);
                } else if (raceMode == 1 && sessionType == 0) {
                    pauseSel = drawMenu(graphics, pauseSel, TEXT_PRACTICE_PAUSE_MENU, 2, 8, 72, 16);
                } else if (raceMode == 1 && sessionType == 1) {
                    pauseSel = drawMenu(graphics, pauseSel, TEXT_QUALIFYING_PAUSE_MENU, 2, 8, 72, 16);
                } else if (raceMode == 1 && sessionType == 2 || raceMode == 0 || raceMode >= 2) {
                    pauseSel = drawMenu(graphics, pauseSel, TEXT_RACE_PAUSE_MENU, 3, 8, 64, 16);
                    lastItem = 2;
                }
                if (keyLatch == 0) {
                    if ((keys & 4) == 4) {
                        if (pauseSel < lastItem) {
                            pauseSel++;
                        }
                        keyLatch = 1;
                    }
                    if ((keys & 8) == 8) {
                        if (pauseSel > 0) {
                            pauseSel--;
                        }
                        keyLatch = 1;
                    }
                    // Item 0 resumes and adds the pause to clockOffset. Item 1 asks to quit in
                    // practice and qualifying but to restart in races, and item 2 asks to quit in
                    // races.
                    if (lastKey == -5 || lastKey == -6) {
                        if (pauseSel == 0) {
                            clockOffset += raceTime - pauseTime;
                            pauseState = 0;
                        }
                        if (pauseSel == 1 && raceMode == 1 && sessionType < 2) {
                            confirmStage = 1;
                        }
                        if (pauseSel == 2 && (raceMode == 1 && sessionType == 2 || raceMode == 0 || raceMode >= 2)) {
                            confirmStage = 1;
                        }
                        if (pauseSel == 1 && (raceMode == 1 && sessionType == 2 || raceMode == 0 || raceMode >= 2)) {
                            confirmStage = 2;
                        }
                        keyLatch = 1;
                    }
                }
                if (lastKey == 0) {
                    // The pause menu releases keyLatch itself, since drawFrame's release is not
                    // reached while paused.
                    keyLatch = 0;
                }
            }
            return;
        }
        // After a resume the panels slide out before the race view returns.
        if (slideOffset > 0) {
            graphics.drawImage(topPanel, 0, slideOffset - 35, 0);
            graphics.drawImage(bottomPanel, 0, screenHeight + 11 - slideOffset, 0);
            slideOffset -= 5;
            return;
        }
        // A rival counts as ahead when its position plus this margin reaches the player's. The
        // margin is 0 while the player's objPos is under 1000 and no qualifying result exists;
        // after that a rival must be 500 ahead.
        int leadMargin = -500;
        if (objPos[0] < 1000 && qualified == 0) {
            leadMargin = 0;
        }
        int level;
        // Once the lights are out, place is one plus the number of rivals counted as ahead.
        if (countdown == 0) {
            prevPosition = position;
            if (finishTime == 0L) {
                int place = 1;
                for (int rival = 1; rival < 8; rival++) {
                    if (objPos[rival] + leadMargin >= objPos[0]) {
                        place++;
                    }
                }
                // countdownTicks freezes the readout for the first frames.
                if (countdownTicks == 0) {
                    position = place;
                } else {
                    countdownTicks--;
                }
                // Each gain of place after positionDelay runs out earns bonus kind 2 worth 25.
                if (positionDelay == 0) {
                    if (position < prevPosition) {
                        addBonus(2, 25);
                    }
                } else {
                    positionDelay--;
                }
            }
            graphics.setColor(16777215);
            // Speed bar of speed / 6 pixels above y 180, so speed 300 fills 50 pixels. The readout
            // shows speed / 2.
            graphics.setClip(156, 180 - speeds[0] / 6, 8, speeds[0] / 6);
            graphics.drawLine(156, 180 - speeds[0] / 6, 156, 180);
            graphics.drawLine(164, 180 - speeds[0] / 6, 164, 180);
            graphics.drawImage(speedBarImage, 157, 180 - speeds[0] / 6, 0);
            graphics.setClip(0, 0, getWidth(), getHeight());
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            graphics.setColor(255);
            graphics.fillRect(145, 183, 20, 14);
            drawText(graphics, String.valueOf(speeds[0] >> 1), 147, 185, 16757760);
            level = 150 + (speeds[0] >> 1);
            if (level >= 360) {
                level -= 360;
                if (level > 30) {
                    level = 30;
                }
            }
            // Time panels: qualifying and the timed run show the time left, other races the lap
            // counter, and the lap time run neither.
            if (raceMode != 1 || sessionType != 0) {
                if (raceMode == 1 && sessionType == 1 || raceMode == 2) {
                    graphics.setColor(0);
                    graphics.fillRect(2, 2, 90, 28);
                    drawText(graphics, texts[TEXT_TIME_LEFT], 3, 3, 16777215);
                    if (raceMode == 2) {
                        // When the timed run runs out it finishes in 5 s with all bonuses and the
                        // course score cleared, so a run that misses the lap scores 0.
                        if (raceTime > bonusTimeEnd) {
                            bonusTimeEnd = raceTime;
                            if (finishTime == 0L) {
                                finishTime = raceTime + 5000L;
                                for (int idx = 0; idx < 6; idx++) {
                                    bonusTotals[idx] = 0;
                                    popupActive[idx] = 0;
                                }
                                eventScores[courseIdx] = 0;
                            }
                        }
                        drawText(graphics, formatTime(bonusTimeEnd - raceTime), 3, 16, 16776960);
                        drawLapCounter(graphics, 30);
                        graphics.setColor(0);
                        graphics.fillRect(104, 2, 70, 32);
                        drawText(graphics, texts[TEXT_SCORE], 108, 4, 16777215);
                        drawText(graphics, String.valueOf(eventScores[courseIdx]), 108, 20, 16776960);
                        if (finishTime == 0L) {
                            drawBonuses(graphics);
                        }
                    } else {
                        // When qualifying runs out, it ends with the grid slot from the best lap.
                        if (raceTime > timeLimitEnd) {
                            timeLimitEnd = raceTime;
                            if (finishTime == 0L) {
                                finishTime = raceTime + 5000L;
                                computeQualifyingPosition();
                                computeRivalTimes();
                            }
                        }
                        drawText(graphics, formatTime(timeLimitEnd - raceTime), 3, 16, 16776960);
                    }
                } else if (raceMode != 3) {
                    drawLapCounter(graphics, 0);
                }
            }
            // Current and best lap panel for every mode but the timed run. langIndex 1 uses the
            // French labels, other languages a fixed pair of labels.
            if (raceMode != 2) {
                graphics.setColor(36, 57, 73);
                graphics.fillRect(108, 2, 66, 36);
                graphics.fillRect(108, 40, 66, 28);
                if (langIndex == 1) {
                    drawText(graphics, "TOUR ACTUEL", 110, 3, 16777215);
                    drawText(graphics, "MEILL. TOUR", 110, 41, 16777215);
                } else {
                    drawText(graphics, "\u5f53\u524d\u6210\u7ee9", 110, 3, 16777215);
                    drawText(graphics, "\u6700\u597d\u6210\u7ee9", 110, 41, 16777215);
                }
                graphics.setColor(48, 80, 120);
                graphics.drawLine(108, 16, 173, 16);
                graphics.drawLine(108, 54, 173, 54);
                // The current lap time stays at 0 until the lights are out.
                if (countdown == 0) {
                    drawText(graphics, formatTime(raceTime - lapStartTime), 136, 20, 16776960);
                } else {
                    drawText(graphics, formatTime(0L), 136, 20, 16776960);
                }
                if (bestLap > 0L) {
                    // A new best lap blinks for four seconds, hidden for the first 256 ms of every
                    // 512.
                    if (bestLapBlinkEnd <= raceTime || (raceTime & 0x1ffL) >= 256L) {
                        drawText(graphics, formatTime(bestLap), 136, 56, 16776960);
                    }
                } else {
                    drawText(graphics, "--:--:--", 134, 56, 16776960);
                }
            }
        } else {
            // Start lights
            graphics.setColor(16777215);
            graphics.fillRoundRect(40, 60, 96, 46, 20, 20);
            graphics.setColor(6316128);
            graphics.fillRoundRect(42, 62, 92, 42, 20, 20);
            graphics.setColor(0);
            graphics.fillArc(49, 70, 78, 26, 0, 360);
            level = 0;
            int amber = 0;
            // With a 30-frame countdown the red lamp lights on frames 30 to 19, amber on 18 to 7,
            // then green on 6 to 1. The green lamp dims while another is lit.
            if (countdown > 6 && countdown <= 18) {
                amber = 6;
            } else if (countdown > 18) {
                level = 6;
                amber = 0;
            }
            graphics.setColor(6291456 + level * 1048576);
            graphics.fillArc(59, 74, 16, 16, 0, 360);
            graphics.setColor(10420224 + level * 1048576);
            graphics.fillArc(62, 77, 10, 10, 0, 360);
            graphics.setColor(6299648 + amber * 1050624);
            graphics.fillArc(80, 74, 16, 16, 0, 360);
            graphics.setColor(8404992 + amber * 1050624);
            graphics.fillArc(83, 77, 10, 10, 0, 360);
            graphics.setColor(45056 - (level + amber) * 4096);
            graphics.fillArc(101, 74, 16, 16, 0, 360);
            graphics.setColor(61440 - (level + amber) * 4096);
            graphics.fillArc(104, 77, 10, 10, 0, 360);
            // The lap timer starts on the frame the countdown reaches 0.
            countdown--;
            if (countdown == 0) {
                lapStartTime = raceTime;
            }
        }
        // Per-course minimap origin, as x, y pairs.
        int[] mapOrigin = {4, 180, 4, 162, 4, 150, 4, 166, 4, 166, 4, 166, 4, 156, 4, 160, 4, 152};
        graphics.drawImage(trackPreviews[courseIdx], mapOrigin[courseIdx << 1], mapOrigin[(courseIdx << 1) + 1], 0);
        int[] dotColors = {16711680, 65280, 255, 16763904, 33023, 16711935, 8421504, 14721120};
        // Drawn from rider 7 down, so the player's dot lands on top; the player's dot blinks
        // larger.
        for (int car = 7; car >= 0; car--) {
            graphics.setColor(0);
            graphics.fillRect(mapOrigin[courseIdx << 1] + trackX[carPos[car]] - 2, mapOrigin[(courseIdx << 1) + 1] + trackY[carPos[car]] - 2, 5, 5);
            graphics.setColor(dotColors[car]);
            if ((raceTime & 0xffL) < 128L && car == 0) {
                graphics.fillRect(mapOrigin[courseIdx << 1] + trackX[carPos[car]] - 2, mapOrigin[(courseIdx << 1) + 1] + trackY[carPos[car]] - 2, 5, 5);
            } else {
                graphics.fillRect(mapOrigin[courseIdx << 1] + trackX[carPos[car]] - 1, mapOrigin[(courseIdx << 1) + 1] + trackY[carPos[car]] - 1, 3, 3);
            }
            // Each rider moves one minimap point per 1500 of gathered speed; speed 300 takes five
            // frames per point.
            carTimer[car] += speeds[car];
            if (carTimer[car] >= 1500) {
                carTimer[car] -= 1500;
                carPos[car]++;
                if (carPos[car] == trackLen) {
                    carPos[car] = 0;
                    // The player's lap wrap restarts the event, warning and scenery indexes and
                    // spawns the course's first group again.
                    if (car == 0) {
                        eventIdx = 0;
                        segmentIdx = 0;
                        warningIdx = 0;
                        // The shift binds after the addition: the group distance is added to
                        // spawnBase and the sum is scaled by 16.
                        for (int entry = 0; entry < GameData.objectGroups[segmentObjects[segmentIdx]].length; entry += 3) {
                            spawnObject(GameData.objectGroups[segmentObjects[segmentIdx]][entry],
                                    spawnBase + GameData.objectGroups[segmentObjects[segmentIdx]][entry + 1] << 4,
                                    GameData.objectGroups[segmentObjects[segmentIdx]][entry + 2]);
                        }
                    }
                }
            }
        }
        if (curveWarning != 0) {
            graphics.setColor(0);
            graphics.fillRect(79, 67, 18, 22);
            graphics.setColor(16777215);
            graphics.fillRect(80, 68, 16, 20);
            // Icons 0 to 2 are for negative warnings of size 100 or more, 60 or more, and less;
            // icons 3 to 5 for positive ones. Each icon is 12 pixels wide in the strip.
            if (curveWarning <= -100) {
                level = 0;
            } else if (curveWarning <= -60) {
                level = 1;
            } else if (curveWarning < 0) {
                level = 2;
            } else if (curveWarning >= 100) {
                level = 5;
            } else if (curveWarning >= 60) {
                level = 4;
            } else if (curveWarning > 0) {
                level = 3;
            }
            graphics.setClip(82, 70, 12, 16);
            graphics.drawImage(warningIcons, 82 - level * 12, 70, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        }
    }

    /**
     * Enters the pause: records the clock, shows the first four menu items without sliding,
     * restarts the panel slide and stops the music.
     */
    private void pauseGame() {
        pauseState = 1;
        pauseTime = raceTime;
        for (int idx = 0; idx < 4; idx++) {
            menuSlide[idx] = 0;
        }
        slideOffset = 0;
        pauseSel = 0;
        stopMusic();
    }

    /**
     * Adds the pause length to clockOffset so raceTime carries on from where it stopped.
     */
    private void resumeClock() {
        clockOffset += raceTime - pauseTime;
    }

    /**
     * Draws the lap readout at top: the current lap, shown as 1 before the line is first crossed
     * and held at lapsTotal after the finish, then the total (1 in the timed run) and the current
     * place.
     */
    private void drawLapCounter(Graphics graphics, int top) {
        int shift = 0;
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.setColor(36, 57, 73);
        graphics.fillRect(2, 2 + top, 66, 14);
        graphics.setColor(16777215);
        graphics.fillRect(29 + shift, 2 + top, 12, 14);
        graphics.setColor(99, 1, 14);
        graphics.fillRect(66, 2 + top, 16, 14);
        drawText(graphics, "\u5708\u6570", 4, 4 + top, 16777215);
        if (lapCounts[0] >= 1 && raceMode != 2) {
            if (lapCounts[0] > lapsTotal) {
                drawText(graphics, String.valueOf(lapsTotal), 31 + shift, 4 + top, 0);
            } else {
                drawText(graphics, String.valueOf(lapCounts[0]), 31 + shift, 4 + top, 0);
            }
        } else {
            drawText(graphics, "1", 31 + shift, 4 + top, 0);
        }
        drawText(graphics, "/", 45, 4 + top, 16777215);
        if (raceMode == 2) {
            drawText(graphics, "1", 56, 4 + top, 16777215);
        } else {
            drawText(graphics, String.valueOf(lapsTotal), 56, 4 + top, 16777215);
        }
        drawText(graphics, String.valueOf(position), 72, 4 + top, 16777215);
    }

    /**
     * Turns bestLap into a grid slot: 1 plus the number of the course's reference lap times it is
     * slower than. With no lap the player starts last and is not qualified.
     */
    private void computeQualifyingPosition() {
        position = 1;
        if (bestLap == 0L) {
            position = 8;
            qualified = 0;
            savedPosition = 8;
            return;
        }
        for (int rival = 0; rival < 7; rival++) {
            // Reference times are stored eight per course, and the first seven are compared. A lap
            // slower than three of them gives slot 4.
            if (bestLap > GameData.lapTimes[rival + courseIdx * 8]) {
                position++;
            }
        }
        qualified = 1;
        savedPosition = position;
    }

    /**
     * Formats milliseconds as minutes:seconds:hundredths, with two-digit seconds and hundredths,
     * so 83456 ms gives 1:23:45. From ten minutes on the hundredths are dropped.
     */
    private final String formatTime(long millis) {
        long centis = millis / 10L;
        long minutes = centis / 6000L;
        long seconds = centis / 100L - minutes * 60L;
        long hundredths = centis - seconds * 100L - minutes * 6000L;
        String secText;
        if (seconds >= 10L) {
            secText = ":" + seconds;
        } else {
            secText = ":0" + seconds;
        }
        String centText;
        if (hundredths >= 10L) {
            centText = ":" + hundredths;
        } else {
            centText = ":0" + hundredths;
        }
        if (centis > 60000L) {
            return minutes + secText;
        }
        return minutes + secText + centText;
    }

    /**
     * Builds three things for this frame: the road heights of a hill (roadY), the crest row
     * (nearestRow, nearestIdx) and the bend offsets of a curve (roadCurve).
     */
    private void updateHorizon() {
        int hillScale = hillHeight;
        int lastRow = -999;
        int hillStart = -1;
        if (hillHeight > 0) {
            for (int row = 0; row < 110; row++) {
                roadY[row] = 0;
            }
            // Hill step per frame is speed / 64, at least 1 while moving.
            int step = speeds[0] >> 6;
            if (step == 0 && speeds[0] > 0) {
                step = 1;
            }
            rowShift = 0;
            hillAngle -= step;
            if (hillAngle < 0) {
                hillAngle += 360;
            }
            hillPos -= step;
            // advanceTrack starts a hill at hillPos 280. Once it scrolls below -270, the hill
            // is dropped and the road flattens.
            if (hillPos < -270) {
                hillHeight = 0;
            }
            hillRow = hillPos;
            int angle = hillAngle;
            int rowIdx = 230;
            // Walks distance indexes 230 to 469 and handles each road row once, where roadRows
            // changes. The angle advances one degree per index, so the hill follows a cosine over
            // distance.
            while (rowIdx < 470) {
                if (roadRows[rowIdx] != lastRow) {
                    int angleIdx = angle - 90;
                    if (angleIdx < 0) {
                        angleIdx += 360;
                    }
                    if (angleIdx >= 360) {
                        angleIdx -= 360;
                    }
                    if (angleIdx >= 360) {
                        angleIdx -= 360;
                    }
                    int row = roadRows[rowIdx] + rowShift;
                    if (row >= 510) {
                        row -= 510;
                    }
                    if (row < 110) {
                        // A row rises only while the hill lies between 0 and 330. Each handled row
                        // sets three rows, bridging the gaps where roadRows skips rows.
                        if (hillRow <= 330 && hillRow >= 0) {
                            // Height is -(cos * 100) / hillHeight minus 25600 / hillHeight, so a
                            // larger event value gives a gentler hill.
                            roadY[row] = -cosTable[angleIdx] * 100 / hillScale - 25600 / hillScale;
                            roadY[row + 1] = -cosTable[angleIdx] * 100 / hillScale - 25600 / hillScale;
                            roadY[row + 2] = -cosTable[angleIdx] * 100 / hillScale - 25600 / hillScale;
                            // The angle at row 3 seeds the three rows above it.
                            if (row == 3) {
                                hillStart = angle;
                            }
                        } else {
                            roadY[row] = 0;
                            roadY[row + 1] = 0;
                            roadY[row + 2] = 0;
                        }
                    }
                    lastRow = roadRows[rowIdx];
                }
                rowIdx++;
                angle++;
                hillRow++;
            }
            // Rows 2 down to 0 continue the shape 5 degrees per row back from that angle.
            if (hillStart != 0) {
                for (int row = 2; row >= 0; row--) {
                    hillStart -= 5;
                    int angleIdx = hillStart - 90;
                    if (angleIdx < 0) {
                        angleIdx += 360;
                    }
                    if (angleIdx >= 360) {
                        angleIdx -= 360;
                    }
                    if (angleIdx >= 360) {
                        angleIdx -= 360;
                    }
                    roadY[row] = -cosTable[angleIdx] * 100 / hillScale - 25600 / hillScale;
                }
            }
        }
        // On flat road the crest is row 0 at y 132. With a hill it is the row with the smallest
        // screen y.
        nearestRow = 132;
        nearestIdx = 0;
        if (hillHeight > 0) {
            nearestRow = 1000;
            for (int row = 0; row < 110; row++) {
                if (horizonY + roadY[row] + row < nearestRow) {
                    nearestRow = horizonY + roadY[row] + row;
                    nearestIdx = row;
                }
            }
        }
        // Quarter-circle bend: for each degree, the x offset and the row come from cosine and sine
        // scaled by the strength and the ramp, written to two adjacent rows. With curveRamp at 0
        // every write lands on rows 0 and 1.
        for (int angle = 0; angle < 90; angle++) {
            int bendX = cosTable[angle] * curveStrength / 256;
            int bendRow = sinTable[angle] * curveRamp / 256;
            roadCurve[curveRamp - bendRow] = bendX - curveStrength;
            roadCurve[curveRamp - bendRow + 1] = bendX - curveStrength;
        }
    }

    private void advanceTrack() {
        int speed = speeds[0];
        spawnBase = (objPos[0] >> 4) + 300;
        // Warnings fire one minimap point before their event; only curve values under 200 set one,
        // negated.
        if (warningIdx < trackEvents.length && trackEvents[warningIdx] == carPos[0] + 1) {
            if (trackEvents[warningIdx + 1] < 200) {
                curveWarning = -trackEvents[warningIdx + 1];
            }
            warningIdx += 2;
        }
        // trackEvents is a flat list of (map position, value) pairs read in order. It must be
        // sorted by map position, or later events are never reached. Past the last pair nothing
        // more is read until the lap wraps.
        if (eventIdx < trackEvents.length && trackEvents[eventIdx] == carPos[0]) {
            // Every other pair, starting with the first, is a checkpoint: it pays bonus kind 1
            // worth 75 if the player stayed on the road since the last one, then clears offRoad.
            if ((eventIdx >> 1 & 1) == 0) {
                if (offRoad == 0) {
                    addBonus(1, 75);
                }
                offRoad = 0;
            }
            // Value 0 ends the curve. From 65536 up the low 12 bits set the target road width.
            // From 200 up a hill starts with the value as its height, so a width value starts one
            // too. Below 200 a curve starts with the value as its signed strength.
            if (trackEvents[eventIdx + 1] != 0) {
                if (trackEvents[eventIdx + 1] >= 65536) {
                    targetRoadWidth = trackEvents[eventIdx + 1] & 0xfff;
                }
                if (trackEvents[eventIdx + 1] >= 200) {
                    hillPos = 280;
                    hillAngle = 290;
                    hillHeight = trackEvents[eventIdx + 1];
                } else {
                    curveActive = 1;
                    curveStrength = trackEvents[eventIdx + 1];
                    curveRamp = 0;
                    curveDistance = 0;
                    signEnd = 100;
                    signStart = 270;
                }
            } else {
                curveActive = 0;
            }
            eventIdx += 2;
            // After the last pair the sign range is restarted.
            if (eventIdx >= trackEvents.length) {
                signEnd = 100;
                signStart = 270;
            }
        }
        curveDistance += speed;
        // Each phase advances by the speed in ×16 units and wraps at stripeCycle. Each wrap of
        // phase 0 spawns the next entry of segmentObjects.
        for (int phase = 0; phase < 16; phase++) {
            stripePhase[phase] += speed;
            if (stripePhase[phase] >> 4 >= stripeCycle) {
                stripePhase[phase] -= stripeCycle << 4;
                if (phase == 0) {
                    segmentIdx++;
                    if (segmentIdx < segmentObjects.length && segmentObjects[segmentIdx] != 0) {
                        // As on the lap wrap, the shift applies to spawnBase plus the group
                        // distance.
                        for (int entry = 0; entry < GameData.objectGroups[segmentObjects[segmentIdx]].length; entry += 3) {
                            spawnObject(GameData.objectGroups[segmentObjects[segmentIdx]][entry],
                                    spawnBase + GameData.objectGroups[segmentObjects[segmentIdx]][entry + 1] << 4,
                                    GameData.objectGroups[segmentObjects[segmentIdx]][entry + 2]);
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances every live slot for one frame: player and rival movement, rival steering, contact
     * with the player, lap counting, scoring at the finish and freeing scenery that has passed. It
     * then builds drawOrder from far to near.
     */
    private void updateObjects(Graphics graphics) {
        for (int idx = 0; idx < objCount; idx++) {
            int obj = idx;
            if (objType[obj] != -1) {
                switch (objType[obj]) {
                    // Player: moves by its speed, picks a lean frame and sits at a fixed distance
                    // of 20, the nearest drawn row.
                    case 0:
                        objPos[obj] += speeds[obj];
                        objAnim[0] = (lean + 28) / 4;
                        objDist[obj] = 20;
                        distances[0] += speeds[0];
                        break;
                    case 1: {
                        // Track length per course in 1/16 units, used to wrap rival distance
                        // across the lap line.
                        int[] lapSpan = {345000, 455700, 416500, 384000, 451000, 367000, 361700, 521500, 463500};
                        // Distance ahead, before wrapping; subtraction binds before the shift. A
                        // rival a lap or more behind is placed 2000 minus the excess ahead, and
                        // one or two laps ahead loses that many laps.
                        objDist[obj] = objPos[obj] - objPos[0] >> 4;
                        if (objPos[0] - objPos[obj] >= lapSpan[courseIdx]) {
                            objDist[obj] = 2000 - (objPos[0] - objPos[obj] - lapSpan[courseIdx]) >> 4;
                        }
                        if (objPos[obj] - objPos[0] >= lapSpan[courseIdx]) {
                            objDist[obj] = objPos[obj] - objPos[0] - lapSpan[courseIdx] >> 4;
                        }
                        if (objPos[obj] - objPos[0] >= lapSpan[courseIdx] << 1) {
                            objDist[obj] = objPos[obj] - objPos[0] - (lapSpan[courseIdx] << 1) >> 4;
                        }
                        // Kept within 0 to 300 to pick a road row. The rival's x is its lane on
                        // that row plus the row bend and the camera.
                        int dist = objDist[obj];
                        if (dist < 0) {
                            dist = 0;
                        } else if (dist > 300) {
                            dist = 300;
                        }
                        int row = roadRows[469 - dist];
                        int laneX = 175 + row * objLane[obj] / 100 + (objLane[obj] >> 5);
                        objX[obj] = laneX + roadBend[row] + cameraX;
                        // In a ramped curve a rival at least 50 ahead shifts lane by 10 a frame:
                        // toward positive lanes for negative strength and toward negative lanes
                        // for positive, up to 250 either way.
                        if (objDist[obj] >= 50 && curveRamp > 0) {
                            if (this.curveStrength < 0) {
                                if (objLane[obj] < 250) {
                                    objLane[obj] += 10;
                                }
                            } else if (this.curveStrength > 0 && objLane[obj] > -250) {
                                objLane[obj] -= 10;
                            }
                        }
                        // Contact check: a rival 1 to 49 ahead, after the lights, within 26 pixels
                        // of the rider at 88 plus riderShift.
                        if (objDist[obj] > 0 && objDist[obj] < 50 && countdown == 0 && objX[obj] - (88 + riderShift) < 26
                                && objX[obj] - (88 + riderShift) > -26) {
                            // Closer than 20, the rival steps 60 toward the centre line. Further
                            // off, a faster player is cut to the rival's speed minus 16 and stunts
                            // stop, with a 1 in 16 chance of the look animation.
                            if (objDist[obj] < 20) {
                                if (objLane[obj] < 0) {
                                    objLane[obj] += 60;
                                } else {
                                    objLane[obj] -= 60;
                                }
                            } else if (speeds[0] > speeds[obj]) {
                                speeds[0] = speeds[obj] - 16;
                                wheelieStep = 0;
                                stoppieStep = 0;
                                if ((random.nextInt() & 0xf) == 0 && lookAnim == 0) {
                                    lookAnim = 1;
                                }
                            }
                            // Entering the band from the side bumps the player 40 plus its own
                            // sideways move away from the rival, leaning 4 that way.
                            if ((prevObjX[obj] - (88 + riderShift) >= 26 || prevObjX[obj] - (88 + riderShift) <= -26) && objDist[obj] >= 20) {
                                wheelieStep = 0;
                                stoppieStep = 0;
                                int sideMove = prevObjX[0] - objX[0];
                                if (sideMove < 0) {
                                    sideMove = -sideMove;
                                }
                                if (objX[obj] - (88 + riderShift) >= 0) {
                                    objX[0] -= 40 + sideMove;
                                    lean = -4;
                                } else {
                                    objX[0] += 40 + sideMove;
                                    lean = 4;
                                }
                            }
                        }
                        objPos[obj] += speeds[obj];
                        // Rival speed eases toward a target by (450 - speed) / 30, or by 1 where
                        // that is 0. The target is 350 - curveSlow + (8 - slot) * 15, so on a
                        // straight slot 1 aims for 455 and slot 7 for 365.
                        int accel = (450 - speeds[obj]) / 30;
                        if (accel == 0) {
                            accel = 1;
                        }
                        // curveSlow is the size of the curve strength, doubled on difficulty 0,
                        // plus 200 while slot 7 is more than 200 ahead, capped at 250.
                        int curveSlow = this.curveStrength;
                        if (difficulty == 0) {
                            curveSlow = this.curveStrength * 2;
                        }
                        if (curveSlow < 0) {
                            curveSlow = -curveSlow;
                        }
                        if (objDist[7] > 200) {
                            curveSlow += 200;
                        }
                        if (curveSlow > 250) {
                            curveSlow = 250;
                        }
                        int targetSpeed = 350 - curveSlow + (8 - obj) * 15;
                        if (countdown == 0) {
                            if (speeds[obj] < targetSpeed) {
                                speeds[obj] += accel;
                            } else if (speeds[obj] > targetSpeed) {
                                speeds[obj] -= accel;
                            }
                        }
                        prevObjX[obj] = objX[obj];
                        break;
                    }
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:
                    case 25:
                    case 26:
                    case 27:
                    case 28:
                    case 29:
                    case 32:
                    case 33:
                    case 34:
                    case 36: {
                        // Scenery: distance ahead. The types listed here can count laps and are
                        // freed behind the player.
                        int lastDist = objDist[obj];
                        objDist[obj] = objPos[obj] - objPos[0] >> 4;
                        // Type 24 is the start/finish line
                        if (objType[obj] == 24 && objDist[obj] < 20 && lastDist >= 20) {
                            // The first crossing is the start, so lapCounts 1 means lap one. Each
                            // later crossing ends a lap and keeps the best time.
                            lapCounts[0]++;
                            if (lapCounts[0] > 1) {
                                if (raceTime - lapStartTime < bestLap || bestLap == 0L) {
                                    bestLap = raceTime - lapStartTime;
                                }
                                lapStartTime = raceTime;
                                bestLapBlinkEnd = raceTime + 4000L;
                            }
                            // The race ends on crossing number lapsTotal + 1, or the second
                            // crossing in the timed run. Qualifying ends by its timer instead.
                            if ((raceMode != 1 || sessionType != 1) && (lapCounts[0] == lapsTotal + 1 || lapCounts[0] == 2 && raceMode == 2)) {
                                computeRivalTimes();
                                finishTime = raceTime + 5000L;
                                if ((raceMode != 1 || sessionType != 0) && raceMode != 3) {
                                    // Timed run: the place's points times 100 go to the course
                                    // score.
                                    if (raceMode == 2) {
                                        bonusTotals[0] = GameData.points[position - 1] * 100;
                                        eventScores[courseIdx] += bonusTotals[0];
                                    } else {
                                        showRanking = 0;
                                        // Points for any other scoring finish: the player gets the
                                        // points for its place and the rivals take the remaining
                                        // places in slot order. With position 3, rivals 1 and 2
                                        // get places 1 and 2 and rivals 3 to 7 places 4 to 8.
                                        championPoints[0] += GameData.points[position - 1];
                                        int rank = 0;
                                        for (int rider = 1; rider < 8; rider++) {
                                            if (rank == position - 1) {
                                                rank++;
                                            }
                                            championPoints[rider] += GameData.points[rank];
                                            rank++;
                                        }
                                        // Bubble sort of rider indexes by points, highest first;
                                        // equal points keep the lower index first.
                                        for (int rider = 0; rider < 8; rider++) {
                                            standingOrder[rider] = rider;
                                        }
                                        for (obj = 0; obj < 8; obj++) {
                                            for (int rider = 0; rider < 7; rider++) {
                                                if (championPoints[standingOrder[rider]] < championPoints[standingOrder[rider + 1]]) {
                                                    int swap = standingOrder[rider];
                                                    standingOrder[rider] = standingOrder[rider + 1];
                                                    standingOrder[rider + 1] = swap;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Behind the player: the slot is freed for spawnObject.
                        if (objDist[obj] < 0) {
                            objType[obj] = -1;
                            objData[obj * 3] = 0;
                        }
                        break;
                    }
                    case 7:
                    case 8:
                    case 12:
                    case 30:
                    case 31:
                    case 35:
                        // Same as above, without lap counting.
                        objDist[obj] = objPos[obj] - objPos[0] >> 4;
                        if (objDist[obj] < 0) {
                            objType[obj] = -1;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        for (int idx = 0; idx < objCount; idx++) {
            sortKey[idx] = objPos[idx];
            drawOrder[idx] = idx;
        }
        // The player's key is raised by its speed plus 100, so it sorts nearer than a rival level
        // with it and is drawn over it.
        sortKey[0] += speeds[0] + 100;
        // Farthest objects are drawn first
        for (int pass = 0; pass < objCount; pass++) {
            for (int idx = 0; idx < objCount - 1; idx++) {
                // Equal keys are swapped as well.
                if (sortKey[drawOrder[idx]] <= sortKey[drawOrder[idx + 1]]) {
                    int swap = drawOrder[idx];
                    drawOrder[idx] = drawOrder[idx + 1];
                    drawOrder[idx + 1] = swap;
                }
            }
        }
    }

    /**
     * Fills rivalTimes around the player's result: each place away from the player adds one gap,
     * 238 to 952 ms as picked from frameCounter. With position 3, best lap 60000 and gap 476,
     * place 1 shows 59048 and place 4 60476. With no lap, GameData.lapTimes[0] is the base.
     */
    private void computeRivalTimes() {
        int gap = 238 * ((frameCounter & 3) + 1);
        long baseTime = this.bestLap;
        if (baseTime == 0L) {
            baseTime = GameData.lapTimes[0];
        }
        for (int rank = 0; rank < 9; rank++) {
            int offset = rank - (position - 1);
            rivalTimes[rank] = (int) baseTime + offset * gap;
        }
    }

    /**
     * Inserts a score into the course's eight-entry table, kept highest first. It goes before the
     * first lower score with ties staying ahead of it, the rest shift down, and the last drops
     * off. A score no higher than all eight is not kept.
     */
    private void insertScore(String name, int score) {
        int base = courseIdx * 8;
        int slot = 0;
        while (slot < 8) {
            if (GameData.scoreValues[base + slot] >= score) {
                slot++;
                continue;
            }
            for (int idx = 7; idx >= slot + 1; idx--) {
                GameData.scoreValues[base + idx] = GameData.scoreValues[base + idx - 1];
                GameData.scoreNames[base + idx] = GameData.scoreNames[base + idx - 1];
            }
            GameData.scoreValues[base + slot] = score;
            GameData.scoreNames[base + slot] = name;
            break;
        }
    }

    /**
     * The same for lap times kept lowest first. A time of 0, meaning no lap, is ignored, and equal
     * times stay ahead.
     */
    private void insertTime(String name, int time) {
        int base = courseIdx * 8;
        if (time == 0) {
            return;
        }
        int slot = 0;
        while (slot < 8) {
            if (GameData.timeValues[base + slot] <= time) {
                slot++;
                continue;
            }
            for (int idx = 7; idx >= slot + 1; idx--) {
                GameData.timeValues[base + idx] = GameData.timeValues[base + idx - 1];
                GameData.timeNames[base + idx] = GameData.timeNames[base + idx - 1];
            }
            GameData.timeValues[base + slot] = time;
            GameData.timeNames[base + slot] = name;
            break;
        }
    }

    /**
     * Draws the eight entries of the course's score or lap time table, chosen by screenState.
     */
    private void drawScoreTable(Graphics graphics) {
        int base = courseIdx * 8;
        drawBackground(graphics, 0, 0, 0);
        for (int rank = 0; rank < 8; rank++) {
            graphics.setColor(8388608);
            graphics.fillRect(2, 40 + rank * 16, 14, 14);
            drawText(graphics, String.valueOf(rank + 1), 6, 42 + rank * 16,
                    16777215);
            graphics.setColor(0);
            graphics.fillRect(20, 40 + rank * 16, 112, 14);
            graphics.fillRect(134, 40 + rank * 16, 40, 14);
            if (screenState == 20) {
                drawText(graphics, GameData.timeNames[rank + base], 23, 42 + rank * 16, 16777215);
                drawText(graphics, formatTime(GameData.timeValues[rank + base]), 134, 42 + rank * 16,
                        16776960);
            } else {
                drawText(graphics, GameData.scoreNames[rank + base], 23, 42 + rank * 16, 16777215);
                drawText(graphics, String.valueOf(GameData.scoreValues[rank + base]), 136, 42 + rank * 16, 16776960);
            }
        }
    }

    /**
     * Draws the road sides row by row from the horizon down, with stripes, posts, curve signs and
     * cracks following hills and bends. It then moves the cracks, rebuilds roadBend for the next
     * frame, and advances the sign range, curve ramp and road width.
     */
    private void drawRoad(Graphics graphics) {
        int rowBase = 0;
        int edgeColor = colorTable[0];
        int[] rowColors = new int[210];
        rowOffset = roadY[0 + rowBase];
        int horizonDrawn = 0;
        int skipSides = 0;
        // Each stripe phase marks the row it sits on with one of the two colours. Rows in between
        // inherit the last colour, giving alternating bands.
        for (int phase = 0; phase < 16; phase++) {
            rowColors[roadRows[stripePhase[phase] >> 4]] = colorTable[phase & 1];
        }
        int row;
        // Stops at row 110 or the bottom of the screen.
        for (row = 0; row < 110 && horizonY + row + rowOffset < 208; row++) {
            // The road strip is drawn once, at the first row that lands on the crest found in
            // updateHorizon. While moving it alternates between two frames.
            if (horizonY + row + roadY[row + rowBase] == nearestRow) {
                if (horizonDrawn == 0) {
                    if (speeds[0] > 0) {
                        graphics.drawImage(roadImages[frameCounter & 1], 0, nearestRow, 0);
                    } else {
                        graphics.drawImage(roadImages[0], 0, nearestRow, 0);
                    }
                    wheelPhase += speeds[0];
                }
                horizonDrawn++;
            }
            if (rowColors[row] != 0) {
                edgeColor = rowColors[row];
            }
            // Saved so drawObjects can lift sprites to this row's height.
            rowCam[row] = rowOffset;
            int rowDone = 0;
            int leftStep = 0;
            int leftShift = 0;
            int rightStep = 0;
            int rightShift = 0;
            // Where this row's height differs from the running offset, the sides are drawn once
            // per pixel of the gap. The steps spread the edge's x change over those pixels in
            // 1/256 units.
            if (rowOffset - roadY[row + rowBase] != 0) {
                leftStep = (roadProfile[0][row] + roadBend[row] - (roadProfile[0][row + 1] + roadBend[row + 1]) << 8) / (rowOffset - roadY[row + rowBase]);
                rightStep = (roadProfile[3][row] + roadBend[row] - (roadProfile[3][row + 1] + roadBend[row + 1]) << 8) / (rowOffset - roadY[row + rowBase]);
            }
            int sideSet = GameData.sideImageSet[courseIdx];
            int postSet = GameData.postImageSet[courseIdx];
            // The edges follow the road width only when it changed, and lastRoadWidth starts at 0,
            // so the first frame always applies it. Width 310 puts row 50 at 175 - 155 - 10 = 10
            // on the left and 175 + 155 + 9 = 339 on the right.
            if (roadWidth != lastRoadWidth) {
                roadProfile[0][row] = 175 + row * -roadWidth / 100 + (-roadWidth >> 5);
                roadProfile[3][row] = 175 + row * roadWidth / 100 + (roadWidth >> 5);
            }
            // Rows before the crest are hidden, so their sides are not drawn.
            if (row > 0 && row >= nearestIdx) {
                while (rowDone == 0) {
                    if (skipSides == 0) {
                        int leftX = roadProfile[0][row] + roadBend[row] + cameraX + (leftShift >> 8);
                        int rightX = roadProfile[3][row] + roadBend[row] + cameraX + (rightShift >> 8);
                        // Stripe colour 255 selects image and sign set A, the other colour set B.
                        if (edgeColor == 255) {
                            if (rightX < 176) {
                                // Posts come from sideMarkers. In the sign range a curve sign
                                // replaces the side image on the warning's side. When an edge has
                                // crossed to the far side of the screen, a second copy fills the
                                // gap.
                                if ((sideMarkers[row] & 2) == 2) {
                                    int postX = roadProfile[2][row] + roadBend[row] + cameraX + (leftShift >> 8);
                                    graphics.drawImage(postImages[0 + postSet], postX, 91 - (104 - horizonY + row + rowOffset), 0);
                                }
                                if (signEnd > 0 && curveWarning > 0 && row < roadRows[signEnd] && row > roadRows[signStart]) {
                                    if (rightX + 176 < 176) {
                                        graphics.drawImage(curveSignImages[signRightA], rightX + 160, horizonY + row + rowOffset, 0);
                                    }
                                    graphics.drawImage(curveSignImages[signRightA], rightX, horizonY + row + rowOffset, 0);
                                } else {
                                    if (rightX + 176 < 176) {
                                        graphics.drawImage(sideImages[0 + sideSet], rightX + 160, horizonY + row + rowOffset, 0);
                                    }
                                    graphics.drawImage(sideImages[0 + sideSet], rightX, horizonY + row + rowOffset, 0);
                                }
                            }
                            if (leftX >= 0) {
                                if ((sideMarkers[row] & 1) == 1) {
                                    int postX = roadProfile[1][row] + roadBend[row] + cameraX + (leftShift >> 8);
                                    graphics.drawImage(postImages[0 + postSet], postX - 176, 90 - (104 - horizonY + row + rowOffset), 0);
                                }
                                if (signEnd > 0 && curveWarning < 0 && row < roadRows[signEnd] && row > roadRows[signStart]) {
                                    if (leftX - 176 > 0) {
                                        graphics.drawImage(curveSignImages[signLeftA], leftX - 340, horizonY + row + rowOffset, 0);
                                    }
                                    graphics.drawImage(curveSignImages[signLeftA], leftX - 176, horizonY + row + rowOffset, 0);
                                } else {
                                    if (leftX - 176 > 0) {
                                        graphics.drawImage(sideImages[2], leftX - 340, horizonY + row + rowOffset, 0);
                                    }
                                    graphics.drawImage(sideImages[2], leftX - 176, horizonY + row + rowOffset, 0);
                                }
                            }
                        } else {
                            if (leftX >= 0) {
                                if ((sideMarkers[row] & 1) == 1) {
                                    int postX = roadProfile[1][row] + roadBend[row] + cameraX + (leftShift >> 8);
                                    graphics.drawImage(postImages[1 + postSet], postX - 176, 91 - (104 - horizonY + row + rowOffset), 0);
                                }
                                if (signEnd > 0 && curveWarning < 0 && row < roadRows[signEnd] && row > roadRows[signStart]) {
                                    if (leftX - 176 > 0) {
                                        graphics.drawImage(curveSignImages[signLeftB], leftX - 340, horizonY + row + rowOffset, 0);
                                    }
                                    graphics.drawImage(curveSignImages[signLeftB], leftX - 176, horizonY + row + rowOffset, 0);
                                } else {
                                    if (leftX - 176 > 0) {
                                        graphics.drawImage(sideImages[3], leftX - 340, horizonY + row + rowOffset, 0);
                                    }
                                    graphics.drawImage(sideImages[3], leftX - 176, horizonY + row + rowOffset, 0);
                                }
                            }
                            if (rightX < 176) {
                                if ((sideMarkers[row] & 2) == 2) {
                                    int postX = roadProfile[2][row] + roadBend[row] + cameraX + (leftShift >> 8);
                                    graphics.drawImage(postImages[1 + postSet], postX, 91 - (104 - horizonY + row + rowOffset), 0);
                                }
                                if (signEnd > 0 && curveWarning > 0 && row < roadRows[signEnd] && row > roadRows[signStart]) {
                                    if (rightX + 176 < 176) {
                                        graphics.drawImage(curveSignImages[signRightB], rightX + 160, horizonY + row + rowOffset, 0);
                                    }
                                    graphics.drawImage(curveSignImages[signRightB], rightX, horizonY + row + rowOffset, 0);
                                } else {
                                    if (rightX + 176 < 176) {
                                        graphics.drawImage(sideImages[1 + sideSet], rightX + 160, horizonY + row + rowOffset, 0);
                                    }
                                    graphics.drawImage(sideImages[1 + sideSet], rightX, horizonY + row + rowOffset, 0);
                                }
                            }
                        }
                    }
                    // The row is done once the running offset reaches its height; otherwise it
                    // steps one pixel toward it.
                    if (rowOffset - roadY[row + rowBase] == 0) {
                        rowDone = 1;
                    } else {
                        if (rowOffset < roadY[row + rowBase]) {
                            rowOffset++;
                        } else if (rowOffset > roadY[row + rowBase]) {
                            rowOffset--;
                        }
                        leftShift += leftStep;
                        rightShift += rightStep;
                    }
                    // Markers are used once. The marker objects set them again each frame.
                    sideMarkers[row] = 0;
                }
            }
            rowOffset = roadY[row + rowBase];
            if (weather == 0) {
                graphics.setColor(0);
            } else {
                graphics.setColor(6316144);
            }
            for (int crack = 0; crack < 4; crack++) {
                // A crack starts on the row its distance maps to. Its length grows with the row,
                // and its width is (row / 8) + 1 pixels, drawn in steps of 2.
                if (row > 1 && row == roadRows[crackPos[crack] >> 4]) {
                    int crackLen = (row >> 2) + 1;
                    if (crackLen > 106) {
                        crackLen = 106;
                    }
                    int fromX = 175 + row * crackSlope[crack] / 100;
                    int toX = 175 + (row + crackLen) * crackSlope[crack] / 100;
                    for (int w = 0; w < (row >> 3) + 1; w += 2) {
                        graphics.drawLine(fromX + roadBend[row] + cameraX + (leftShift >> 8) + w - (w >> 1), horizonY + row + rowOffset,
                                toX + roadBend[row + crackLen] + cameraX + (leftShift >> 8) + w - (w >> 1),
                                horizonY + row + crackLen + roadY[row + rowBase + crackLen]);
                    }
                }
            }
        }
        // Rows below the screen also drop their markers.
        for (; row < 110; row++) {
            sideMarkers[row] = 0;
        }
        for (int crack = 0; crack < 4; crack++) {
            crackPos[crack] += speeds[0];
            // A crack past distance 460 returns to 280 (4480 = 280 << 4) with a new slope from
            // -256 to 255.
            if (crackPos[crack] >> 4 >= 460) {
                crackPos[crack] = 4480;
                crackSlope[crack] = -256 + (random.nextInt() & 0x1ff);
            }
        }
        int bend = 0;
        // Row n shifts by n * -objX[0] / 100 plus the curve offset. With objX 100, row 50 moves 50
        // left, so near rows swing more.
        for (int idx = 0; idx < 110; idx++) {
            roadBend[idx] = roadCurve[idx] + bend / 100;
            bend -= objX[0];
        }
        // The sign range moves on by speed / 16 a frame, at least 1 while moving. During a curve
        // its end runs up to 470; after the curve the start follows, and both reset once past 460.
        int advance = speeds[0] >> 4;
        if (speeds[0] > 0 && advance == 0) {
            advance = 1;
        }
        if (curveStrength != 0) {
            if (signEnd < 460) {
                signEnd += advance;
            } else {
                signEnd = 470;
            }
        } else if (signStart < 460) {
            signStart += advance;
        } else {
            signEnd = 0;
            signStart = 0;
        }
        // The curve ramps in through roadRows as curveDistance grows, reaching 110 at distance
        // index 440.
        if (curveActive == 1 && curveRamp < 90) {
            curveRamp = roadRows[curveDistance >> 4];
            if (curveDistance >> 4 >= 440) {
                curveRamp = 110;
            }
        } else if (curveActive == 0) {
            if (curveStrength > 0) {
                curveStrength -= speeds[0] >> 4;
                if (curveStrength < 0) {
                    curveStrength = 0;
                }
            } else if (curveStrength < 0) {
                curveStrength += speeds[0] >> 4;
                if (curveStrength > 0) {
                    curveStrength = 0;
                }
            }
        }
        // lastRoadWidth lets the next frame see a change. The width eases by speed / 16 a frame,
        // at least 1 while moving, without passing the target.
        lastRoadWidth = roadWidth;
        if (roadWidth != targetRoadWidth) {
            int widthStep = speeds[0] >> 4;
            if (widthStep == 0 && speeds[0] > 0) {
                widthStep = 1;
            }
            if (roadWidth > targetRoadWidth) {
                roadWidth -= widthStep;
                if (roadWidth < targetRoadWidth) {
                    roadWidth = targetRoadWidth;
                }
            }
            if (roadWidth < targetRoadWidth) {
                roadWidth += widthStep;
                if (roadWidth > targetRoadWidth) {
                    roadWidth = targetRoadWidth;
                }
            }
        }
    }

    /**
     * Puts an object in the first free scenery slot. When every slot is taken the object is not
     * placed.
     */
    private void spawnObject(int type, int pos, int lane) {
        for (int slot = this.firstObjectSlot; slot < objCount; slot++) {
            if (objType[slot] == -1) {
                objType[slot] = type;
                objPos[slot] = pos;
                objLane[slot] = lane;
                return;
            }
        }
    }

    /**
     * Draws live objects back to front in drawOrder, on the road rows their distance maps to, only
     * from 20 to 299 ahead. The player's case also runs its animations, crash timing, dust and
     * exhaust, and wall-like types push the player back through checkWallCollision.
     */
    private void drawObjects(Graphics graphics, int rowOffsetHint) {
        for (int order = 0; order < objCount; order++) {
            int obj = drawOrder[order];
            if (objType[obj] != -1) {
                int dist = objDist[obj];
                int row = -1;
                if (obj < 5) {
                    if (dist >= 20 && dist < 300) {
                        row = roadRows[469 - dist];
                    }
                } else if (dist >= 20 && dist < 300) {
                    row = roadRows[469 - dist];
                }
                if (row != -1) {
                    // lift is the row's hill offset as recorded by drawRoad.
                    int lift = rowCam[row];
                    switch (objType[obj]) {
                        case 0: {
                            // The rider sits lower as speed rises, by speed / 32.
                            int baseY = horizonY + 4 - (speeds[0] >> 5);
                            // riderShift trails lean by one pixel a frame, giving a sideways sway.
                            if (riderShift > lean) {
                                riderShift--;
                            } else if (riderShift < lean) {
                                riderShift++;
                            }
                            graphics.setColor(2105376);
                            graphics.fillArc(75 - riderShift + lean, baseY + 17 + roadY[80] + 40, 36, 16, 0, 360);
                            int[] leanFrames = {14, 13, 12, 11, 10, 9, 8, 16, 0, 15, 1, 2, 3, 4, 5, 6, 7, 0, 0, 0, 20, 21,
                                    22, 23, 24};
                            int[] frameX = {46, 48, 51, 56, 62, 67, 73, 78, 80, 82, 82, 84, 86, 88, 88, 88, 88, 0, 0,
                                    0, 78, 78, 78, 78, 78, 80, 80, 78, 78, 78, 80, 80};
                            int[] wheelieFrames = {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3, 2, 2, 1, 1};
                            int[] stoppieFrames = {1, 1, 1, 1, 2, 2, 2, 2, 1, 1};
                            int[] idleFrames = {25, 25, 25, 25, 25, 26, 26, 26, 26, 26, 26, 26, 26, 26, 25, 25};
                            int[] finishFrames = {27, 27, 27, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 28, 27, 27};
                            int[] lookFrames = {25, 25, 26, 26, 30, 30, 31, 31, 30, 30, 31, 31, 30, 30, 26, 26, 25, 25};
                            // leanIdx maps lean -16 to 16 onto 0 to 16. Index 8, upright, holds
                            // frame 0, which routes to the stand, stunt and idle cases.
                            int leanIdx = lean + 16 >> 1;
                            // Top-three finish animation, 18 frames long.
                            if (finishTime > 0L && finishAnimFrame < finishFrames.length && position < 4) {
                                graphics.drawImage(riderFrames[finishFrames[finishAnimFrame]], frameX[finishFrames[finishAnimFrame]] - riderShift,
                                        baseY + 72 + roadY[80] + bumpZ - riderFrames[finishFrames[finishAnimFrame]].getHeight() - 33, 0);
                                graphics.drawImage(riderFrames[29], frameX[idleFrames[idleAnim]] - riderShift,
                                        baseY + 72 + roadY[80] + bumpZ - riderFrames[29].getHeight(), 0);
                                finishAnimFrame++;
                                return;
                            }
                            // Crash: bike and rider separate by crashOffset, which follows
                            // crashTimer while the bike still moves, on the side the bike was on.
                            // Speed drops by 10 a frame.
                            if (crashTimer > 0) {
                                wheelieStep = 0;
                                stoppieStep = 0;
                                if (speeds[0] > 0) {
                                    crashOffset = crashTimer;
                                }
                                if (objX[0] > 0) {
                                    graphics.drawImage(riderFrames[18], 50 - crashOffset, baseY + 72 + roadY[80] + bumpZ - riderFrames[18].getHeight(),
                                            0);
                                    graphics.drawImage(riderFrames[19], 100 - (crashOffset >> 1),
                                            baseY - crashOffset + 52 + roadY[80] + bumpZ - riderFrames[19].getHeight(), 0);
                                } else {
                                    graphics.drawImage(riderFrames[18], 50 + crashOffset, baseY + 72 + roadY[80] + bumpZ - riderFrames[18].getHeight(),
                                            0);
                                    graphics.drawImage(riderFrames[19], 100 + (crashOffset >> 1),
                                            baseY - crashOffset + 52 + roadY[80] + bumpZ - riderFrames[19].getHeight(), 0);
                                }
                                if (speeds[0] > 0) {
                                    speeds[0] -= 10;
                                }
                                if (speeds[0] < 0) {
                                    speeds[0] = 0;
                                }
                                crashTimer++;
                                // At 30 frames the crash ends with the bike stopped and moved back
                                // within 200 of the centre.
                                if (crashTimer != 30) {
                                    break;
                                }
                                crashTimer = 0;
                                speeds[0] = 0;
                                if (objX[0] < -200) {
                                    objX[0] = -200;
                                }
                                if (objX[0] > 200) {
                                    objX[0] = 200;
                                }
                                break;
                            }
                            if (leanFrames[leanIdx] == 0) {
                                if (speeds[0] == 0) {
                                    graphics.drawImage(riderFrames[17], 80 - riderShift, baseY + 72 + roadY[80] + bumpZ - riderFrames[17].getHeight(), 0);
                                } else if (wheelieStep > 0) {
                                    // wheelieStep walks the 18-entry table and then ends.
                                    // updatePhysics keeps it looping from 8 to 12 while the stunt
                                    // is held.
                                    wheelieFrame = wheelieFrames[wheelieStep];
                                    graphics.drawImage(riderFrames[19 + wheelieFrame], frameX[19 + wheelieFrame] - riderShift,
                                            baseY + 72 + roadY[80] + bumpZ - riderFrames[19 + wheelieFrame].getHeight(), 0);
                                    wheelieStep++;
                                    if (wheelieStep >= wheelieFrames.length) {
                                        wheelieStep = 0;
                                    }
                                } else if (stoppieStep > 0) {
                                    stoppieFrame = stoppieFrames[stoppieStep];
                                    graphics.drawImage(riderFrames[22 + stoppieFrame], frameX[22 + stoppieFrame] - riderShift,
                                            baseY + 72 + roadY[80] + bumpZ - riderFrames[22 + stoppieFrame].getHeight(), 0);
                                    stoppieStep++;
                                    if (stoppieStep >= stoppieFrames.length) {
                                        stoppieStep = 0;
                                    }
                                } else if (lean == 0 && lookAnim > 0) {
                                    graphics.drawImage(riderFrames[lookFrames[lookAnim]], frameX[lookFrames[lookAnim]] - riderShift,
                                            baseY + 72 + roadY[80] + bumpZ - riderFrames[lookFrames[lookAnim]].getHeight() - 33, 0);
                                    graphics.drawImage(riderFrames[29], frameX[lookFrames[lookAnim]] - riderShift,
                                            baseY + 72 + roadY[80] + bumpZ - riderFrames[29].getHeight(), 0);
                                    lookAnim++;
                                    lookAnim &= 0xf;
                                } else if (lean == 0 && idleAnim > 0) {
                                    graphics.drawImage(riderFrames[idleFrames[idleAnim]], frameX[idleFrames[idleAnim]] - riderShift,
                                            baseY + 72 + roadY[80] + bumpZ - riderFrames[idleFrames[idleAnim]].getHeight() - 33, 0);
                                    graphics.drawImage(riderFrames[29], frameX[idleFrames[idleAnim]] - riderShift,
                                            baseY + 72 + roadY[80] + bumpZ - riderFrames[29].getHeight(), 0);
                                    idleAnim++;
                                    idleAnim &= 0xf;
                                } else {
                                    graphics.drawImage(riderFrames[leanFrames[leanIdx]], frameX[leanIdx] - riderShift,
                                            baseY + 72 + roadY[80] + bumpZ - riderFrames[leanFrames[leanIdx]].getHeight(), 0);
                                }
                            } else {
                                graphics.drawImage(riderFrames[leanFrames[leanIdx]], frameX[leanIdx] - riderShift,
                                        baseY + 72 + roadY[80] + bumpZ - riderFrames[leanFrames[leanIdx]].getHeight(), 0);
                            }
                            // At rest in the upright pose, the idle animation starts with a 1 in
                            // 64 chance per frame.
                            if (idleAnim == 0 && lookAnim == 0 && (random.nextInt() & 0x3f) == 0) {
                                idleAnim = 1;
                            }
                            // Dust: one colour while off road, another when slow and gaining speed
                            // or in rain.
                            if (bumpZ > 0 && speeds[0] > 10 || speeds[0] < 80 && bumpZ == 0 && speeds[0] > lastSpeed || weather > 0 && speeds[0] > 10) {
                                if (bumpZ > 0) {
                                    graphics.setColor(12615680);
                                } else {
                                    graphics.setColor(10526880);
                                }
                                for (int dust = 0; dust < 8; dust++) {
                                    int dx = random.nextInt() & 0xf;
                                    int dy = random.nextInt() & 0xf;
                                    graphics.fillRect(dx + frameX[leanIdx] - riderShift + 7,
                                            dy + baseY + 112 + roadY[80] + bumpZ - riderFrames[leanFrames[leanIdx]].getHeight(), 1, 2);
                                }
                            }
                            lastSpeed = speeds[0];
                            // Exhaust shade and length step through 8 values as exhaustPhase grows
                            // with speed.
                            int exhaust = exhaustPhase[0] >> 6 & 7;
                            graphics.setColor(4210752 + exhaust * 1052688);
                            int absLean = lean;
                            if (absLean < 0) {
                                absLean = -absLean;
                            }
                            int exhaustAngle = lean + 270;
                            if (exhaustAngle >= 360) {
                                exhaustAngle -= 360;
                            }
                            if (exhaustAngle < 0) {
                                exhaustAngle += 360;
                            }
                            graphics.drawLine(93 + (lean >> 1) - riderShift + (sinTable[exhaustAngle] >> 6) * exhaust,
                                    horizonY + 14 + roadY[80] + 42 - exhaust + (absLean >> 1),
                                    93 + (lean >> 1) - riderShift - (lean >> 2) + (sinTable[exhaustAngle] >> 6) * exhaust,
                                    horizonY + 14 + roadY[80] + 42 - exhaust + (absLean >> 1) + 2);
                            exhaustPhase[0] += speeds[0];
                            break;
                        }
                        case 1: {
                            // obj & 3 picks one of four rival looks. Frames 4 to 7 and 8 to 11 are
                            // the same looks turning in curves of either direction.
                            int frame = obj & 3;
                            int frameW = 44;
                            int frameH = 60;
                            if (curveRamp > 0) {
                                if (curveStrength < 0) {
                                    frame += 4;
                                    frameW = 44;
                                    frameH = 55;
                                } else if (curveStrength > 0) {
                                    frame += 8;
                                    frameW = 44;
                                    frameH = 55;
                                }
                            }
                            int halfW = frameW >> 1;
                            int halfH = frameH >> 1;
                            int skew = 0;
                            // Size comes from the road span on this row, capped at 30. At row 20
                            // the span is 246 - 104 = 142, giving (142 + 50) / 16 = 12.
                            int size = (roadProfile[7][row] - roadProfile[6][row] + 50) / 16;
                            if (size > 30) {
                                size = 30;
                            } else if (size < 0) {
                                break;
                            }
                            // Scale the sprite by shifting its four quarters
                            for (int quarter = 0; quarter < 4; quarter++) {
                                // Each quarter moves inward by an amount that grows as size falls;
                                // at size 12 that is 4 across and 18 up or down.
                                quarterShiftX[quarter] = 30 - size >> 2;
                                quarterShiftY[quarter] = 30 - size;
                            }
                            // Curve frames shift the quarters unevenly and skew by row / 8, so the
                            // rival leans into the bend.
                            if (frame >= 4 && frame < 8) {
                                quarterShiftX[0] = 36 - size >> 3;
                                quarterShiftX[1] = 30 - size >> 1;
                                quarterShiftY[1] = (36 - size >> 1) + (36 - size >> 2);
                                quarterShiftY[0] = 36 - size >> 1;
                                quarterShiftX[3] = 30 - size >> 4;
                                quarterShiftX[2] = 30 - size >> 1;
                                skew = row >> 3;
                            } else if (frame >= 8) {
                                quarterShiftX[1] = 36 - size >> 3;
                                quarterShiftX[0] = 30 - size >> 1;
                                quarterShiftY[0] = (36 - size >> 1) + (36 - size >> 2);
                                quarterShiftY[1] = 36 - size >> 1;
                                quarterShiftX[2] = 30 - size >> 4;
                                quarterShiftX[3] = 30 - size >> 1;
                                skew = -(row >> 3);
                            }
                            // The bottom of the sprite sits on the road row, lifted with the hill.
                            int rowY = horizonY + row + lift - (30 - quarterShiftY[3]);
                            int drawX = objX[obj] + skew;
                            // Each clip shows one quarter of the frame, so the shifts close the
                            // sprite up.
                            graphics.setClip(drawX, rowY, halfW, halfH);
                            graphics.drawImage(rivalFrames[frame], drawX - halfW - quarterShiftX[3], rowY - halfH - quarterShiftY[3], 0);
                            graphics.setClip(drawX - halfW, rowY, halfW, halfH);
                            graphics.drawImage(rivalFrames[frame], drawX - halfW + quarterShiftX[2], rowY - halfH - quarterShiftY[2], 0);
                            graphics.setClip(drawX, rowY - halfH, halfW, halfH);
                            graphics.drawImage(rivalFrames[frame], drawX - halfW - quarterShiftX[1], rowY - halfH + quarterShiftY[1], 0);
                            graphics.setClip(drawX - halfW, rowY - halfH, halfW, halfH);
                            graphics.drawImage(rivalFrames[frame], drawX - halfW + quarterShiftX[0], rowY - halfH + quarterShiftY[0], 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        }
                        case 4:
                        case 24: {
                            int[][] colorSets = {{0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3},
                                    {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}, {0, 1, 2, 3}};
                            int[] frameColors = {16777215, 6324384, 16777215, 16777215, 6324384, 16777215};
                            int[] fillColors = {0, 10535136, 0, 255, 10535136, 255};
                            // Posts at 700 across, outside the road. Their height is twice the row
                            // plus 10.
                            int span = 700;
                            int leftX = 175 + row * -span / 100 + (-span >> 4);
                            int rightX = 175 + row * span / 100 + (span >> 4);
                            graphics.setColor(4210752);
                            graphics.fillRect(leftX + cameraX + roadBend[row], horizonY + row + lift - (row << 1) - 10, 2 + (row >> 3),
                                    (row << 1) + 10);
                            graphics.fillRect(rightX + cameraX + roadBend[row], horizonY + row + lift - (row << 1) - 10, 2 + (row >> 3),
                                    (row << 1) + 10);
                            graphics.setColor(8421504);
                            graphics.fillRect(leftX + cameraX + roadBend[row] + 2, horizonY + row + lift - (row << 1) - 10, row >> 3,
                                    (row << 1) + 10);
                            graphics.fillRect(rightX + cameraX + roadBend[row] + 2, horizonY + row + lift - (row << 1) - 10, row >> 3,
                                    (row << 1) + 10);
                            // Type 24, the start/finish line: a banner striped in the course
                            // colour and a light line across the road.
                            if (objType[obj] == 24) {
                                graphics.setColor(10526880);
                                graphics.fillRect(leftX + cameraX + roadBend[row] - 8,
                                        horizonY + row + lift - (row << 1) - 10 - (row >> 1) - (row >> 1) - 4,
                                        rightX - leftX + 2 + (row >> 4) + 16, row + 8);
                                graphics.setColor(13684944);
                                graphics.fillRect(leftX + cameraX + roadBend[row] - 6,
                                        horizonY + row + lift - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4,
                                        rightX - leftX + 2 + (row >> 4) + 12, row + 4);
                                graphics.setColor(GameData.trackColors[courseIdx]);
                                int stripe = (rightX - leftX + 2 + (row >> 4) + 12) / 7;
                                graphics.fillRect(leftX + cameraX + roadBend[row] - 6,
                                        horizonY + row + lift - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4, stripe, row + 4);
                                graphics.fillRect(rightX + cameraX + roadBend[row] - 6 - stripe + 16,
                                        horizonY + row + lift - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4, stripe, row + 4);
                                graphics.setColor(14737632);
                                graphics.fillRect(leftX + cameraX + roadBend[row] - 6, horizonY + row + lift, rightX - leftX + 2 + (row >> 4) + 12,
                                        (row >> 3) + 1);
                                break;
                            }
                            // Other gates use the frame and fill colours chosen by obj & 3.
                            graphics.setColor(frameColors[colorSets[courseIdx][obj & 3]]);
                            graphics.fillRect(leftX + cameraX + roadBend[row] - 8,
                                    horizonY + row + lift - (row << 1) - 10 - (row >> 1) - (row >> 1) - 4,
                                    rightX - leftX + 2 + (row >> 4) + 16, row + 8);
                            graphics.setColor(fillColors[colorSets[courseIdx][obj & 3]]);
                            graphics.fillRect(leftX + cameraX + roadBend[row] - 6,
                                    horizonY + row + lift - (row << 1) - 8 - (row >> 1) - (row >> 1) - 4,
                                    rightX - leftX + 2 + (row >> 4) + 12, row + 4);
                            graphics.setColor(0);
                            graphics.fillRect(leftX + cameraX + roadBend[row] - 6, horizonY + row + lift, rightX - leftX + 2 + (row >> 4) + 12,
                                    (row >> 3) + 1);
                            break;
                        }
                        case 7:
                        case 8:
                        case 12:
                        case 30:
                        case 31: {
                            // The second end is 100 units nearer the player, but at least 10
                            // ahead.
                            int farDist = objDist[obj] - 100;
                            if (farDist < 10) {
                                farDist = 10;
                            }
                            int farRow = roadRows[469 - farDist];
                            // Nothing before the crest is drawn.
                            if (row < nearestIdx) {
                                break;
                            }
                            int lane = objLane[obj];
                            int nearX = 175 + row * lane / 100 + (lane >> 4);
                            int farX = 175 + farRow * lane / 100 + (lane >> 4);
                            polyX[0] = nearX + roadBend[row] + cameraX;
                            polyX[1] = nearX + roadBend[row] + cameraX;
                            polyX[2] = farX + roadBend[farRow] + cameraX;
                            polyX[3] = farX + roadBend[farRow] + cameraX;
                            polyY[0] = horizonY + row + roadY[row + rowShift];
                            polyY[3] = horizonY + farRow + roadY[farRow + rowShift];
                            polyY[1] = polyY[0] - (row >> 1) - 2;
                            polyY[2] = polyY[3] - (farRow >> 1) - 2;
                            // Drawn if either end reaches the screen horizontally.
                            if ((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < 176 || polyX[2] < 176)) {
                                // Nearer rows are brighter: the row number is added to each
                                // channel, capped at 63.
                                int tint = row * 65793;
                                if (tint > 4144959) {
                                    tint = 4144959;
                                }
                                if (objType[obj] == 31) {
                                    directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, -8355712 + tint);
                                } else if (objType[obj] == 7) {
                                    directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, GameData.wallColors[courseIdx] + tint);
                                } else if (objType[obj] != 8 && objType[obj] != 30) {
                                    directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, GameData.trackColors[courseIdx] + tint);
                                } else {
                                    directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, GameData.fenceColors[courseIdx] + tint);
                                }
                                graphics.setColor(16777215);
                                graphics.drawLine(polyX[0], polyY[1], polyX[2], polyY[2]);
                                graphics.drawLine(polyX[0], polyY[0], polyX[0], polyY[1]);
                            }
                            // Types 30 and 31 add three wires, each raised half again above the
                            // last.
                            if (objType[obj] == 30 || objType[obj] == 31) {
                                int nearRise = row + 4;
                                int farRise = farRow + 4;
                                for (int wire = 0; wire < 3; wire++) {
                                    graphics.setColor(16777215 - wire * 2105376);
                                    graphics.drawLine(polyX[0], polyY[1] - nearRise, polyX[2], polyY[2] - farRise);
                                    nearRise += nearRise >> 1;
                                    farRise += farRise >> 1;
                                }
                            }
                            // Keeps the player off the wall on the lane's side.
                            checkWallCollision(row, farRow, objLane[obj], objLane[obj], 30);
                            break;
                        }
                        case 9:
                        case 13: {
                            // The clip box is 2 * row + 16 pixels wide, ending at the sign's right
                            // edge.
                            int rightX = 175 + row * objLane[obj] / 100 + (objLane[obj] >> 5) + roadBend[row] + cameraX;
                            int leftX = rightX - row - 16 - row;
                            if (leftX == 0) {
                                leftX = 1;
                            }
                            graphics.clipRect(leftX, horizonY + row + lift - row - row, rightX - leftX, 208);
                            if (objType[obj] == 9) {
                                graphics.drawImage(signImages[0], rightX - signImages[0].getWidth(), horizonY + row + lift - signImages[0].getHeight(), 0);
                            } else {
                                graphics.drawImage(signImages[1], rightX - signImages[0].getWidth(), horizonY + row + lift - signImages[0].getHeight(), 0);
                            }
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        }
                        case 10:
                        case 11:
                        case 23: {
                            int farDist = objDist[obj] - 100;
                            if (farDist < 10) {
                                farDist = 10;
                            }
                            int farRow = roadRows[469 - farDist];
                            // Markers for drawRoad: 1 left posts, 2 right, 3 both, over the rows
                            // from this object to 100 units nearer the player. drawRoad reads them
                            // on its next pass.
                            if (objType[obj] == 10) {
                                for (int mark = row; mark < farRow; mark++) {
                                    sideMarkers[mark] = 1;
                                }
                                break;
                            }
                            if (objType[obj] == 11) {
                                for (int mark = row; mark < farRow; mark++) {
                                    sideMarkers[mark] = 2;
                                }
                                break;
                            }
                            for (int mark = row; mark < farRow; mark++) {
                                sideMarkers[mark] = 3;
                            }
                            break;
                        }
                        case 19:
                        case 20: {
                            // A stand on the left post line (type 19) or the right one (type 20);
                            // objLane indexes standColors.
                            int[] standColors = {-6251392, -16192, -16727872, -8355712, -8339328, -16776961};
                            int side = 1;
                            if (objType[obj] == 20) {
                                side = 2;
                            }
                            int farDist = objDist[obj] - 50;
                            if (farDist < 10) {
                                farDist = 10;
                            }
                            int farRow = roadRows[469 - farDist];
                            int nearX = roadProfile[side][row] + roadBend[row] + cameraX;
                            int nearH = row * 3;
                            int farH = farRow * 3;
                            int width = farRow + 10;
                            int nearStep = (nearH + 16) / 8;
                            int farStep = (farH + 16) / 8;
                            int nearY = horizonY + row + roadY[row + rowShift];
                            int farY = horizonY + farRow + roadY[farRow + rowShift];
                            polyX[0] = nearX;
                            polyX[1] = nearX;
                            polyX[2] = roadProfile[side][farRow] + roadBend[farRow] + cameraX;
                            polyX[3] = polyX[2];
                            polyY[0] = nearY;
                            polyY[1] = nearY - 16 - nearH;
                            polyY[3] = horizonY + farRow + roadY[farRow + rowShift];
                            polyY[2] = polyY[3] - farH - 16;
                            directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, standColors[objLane[obj]]);
                            graphics.setColor(237, 237, 218);
                            int offset;
                            if (objType[obj] == 20) {
                                graphics.fillRect(polyX[2], farY - farH - 16, width, farH + 16);
                                graphics.setColor(60, 60, 60);
                                graphics.fillRect(polyX[2], farY - (farH + 16 >> 2), width, farH + 16 >> 2);
                                offset = width;
                                // For type 20 the lines need the far end at or right of the near
                                // end, for type 19 at or left of it.
                                if (polyX[2] < nearX) {
                                    break;
                                }
                            } else {
                                graphics.fillRect(polyX[2] - width, farY - farH - 16, width, farH + 16);
                                graphics.setColor(60, 60, 60);
                                graphics.fillRect(polyX[2] - width, farY - (farH + 16 >> 2), width, farH + 16 >> 2);
                                offset = -width;
                                if (polyX[2] > nearX) {
                                    break;
                                }
                            }
                            graphics.setColor(8421631 - row * 65792);
                            for (int lineY = farY; lineY > farY - farH - 16; lineY -= farStep) {
                                graphics.drawLine(polyX[2] + offset, lineY, polyX[2], lineY);
                                graphics.drawLine(polyX[2], lineY, nearX, nearY);
                                nearY -= nearStep;
                            }
                            break;
                        }
                        case 22: {
                            int[] wallColors = {-16744256, -1, -16744256, -1, -16744256, -6237984, -16744256, -1, -16744256,
                                    -1, -16744256, -1, -16744256, -522133280, -16744256, -1, -12558256, -4339758};
                            // Per-course wall height: rows are raised by row << shift.
                            int[] heightShift = {1, 1, 1, 1, 3, 1, 3, 1, 2};
                            int farDist = objDist[obj] - 50;
                            if (farDist < 10) {
                                farDist = 10;
                            }
                            int farRow = roadRows[469 - farDist];
                            int shift = heightShift[courseIdx];
                            int lane = objLane[obj];
                            int nearX = 175 + row * lane / 100 + (lane >> 4);
                            int farX = 175 + farRow * lane / 100 + (lane >> 4);
                            polyX[0] = nearX + roadBend[row] + cameraX;
                            polyX[1] = nearX + roadBend[row] + cameraX;
                            polyX[2] = farX + roadBend[farRow] + cameraX;
                            polyX[3] = farX + roadBend[farRow] + cameraX;
                            polyY[0] = horizonY + row + roadY[row + rowShift];
                            polyY[3] = horizonY + farRow + roadY[farRow + rowShift];
                            polyY[1] = polyY[0] - (row << shift) - 2;
                            polyY[2] = polyY[3] - (farRow << shift) - 2;
                            if ((polyX[0] >= 0 || polyX[2] >= 0) && (polyX[0] < 176 || polyX[2] < 176)) {
                                directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, wallColors[courseIdx << 1]);
                                graphics.setColor(16777215);
                                // White posts every 10 units along the first 50.
                                for (int post = 0; post < 60; post += 10) {
                                    int postDist = objDist[obj] - post;
                                    if (postDist < 10) {
                                        postDist = 10;
                                    }
                                    farRow = roadRows[469 - postDist];
                                    int postX = 175 + farRow * objLane[obj] / 100 + (objLane[obj] >> 4);
                                    polyX[0] = postX + roadBend[farRow] + cameraX;
                                    polyY[0] = horizonY + farRow + roadY[farRow + rowShift];
                                    polyY[1] = polyY[0] - (farRow << shift) - 2;
                                    graphics.drawLine(polyX[0], polyY[0], polyX[0], polyY[1]);
                                }
                                polyX[0] = nearX + roadBend[row] + cameraX;
                                polyY[0] = horizonY + row + roadY[row + rowShift];
                                polyY[3] = horizonY + farRow + roadY[farRow + rowShift];
                                polyY[1] = polyY[0] - (row >> 1) - 2;
                                polyY[2] = polyY[3] - (farRow >> 1) - 2;
                                directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, wallColors[(courseIdx << 1) + 1]);
                                polyY[0] = polyY[0] - (row << shift) - 2;
                                polyY[3] = polyY[3] - (farRow << shift) - 2;
                                polyY[1] = polyY[0] - (row >> 1) - 2;
                                polyY[2] = polyY[3] - (farRow >> 1) - 2;
                                directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, wallColors[(courseIdx << 1) + 1]);
                                graphics.setColor(12632256);
                                if (objLane[obj] < 0) {
                                    graphics.fillRect(polyX[3] - farRow, polyY[2], farRow, horizonY + farRow + roadY[farRow + rowShift] - polyY[2]);
                                } else {
                                    graphics.fillRect(polyX[3], polyY[2], farRow, horizonY + farRow + roadY[farRow + rowShift] - polyY[2]);
                                }
                            }
                            checkWallCollision(row, farRow, objLane[obj], objLane[obj], 30);
                            break;
                        }
                        case 25: {
                            int halfW = 63 >> 1;
                            int halfH = 79 >> 1;
                            // Tree spread from the road span, like the rivals: a wider span,
                            // nearer the player, shrinks the overlap.
                            int spreadX = 28 - (roadProfile[7][row] - roadProfile[6][row]) / 9;
                            int spreadX2 = 20 - (roadProfile[7][row] - roadProfile[6][row]) / 9;
                            int spreadY = 28 - (roadProfile[7][row] - roadProfile[6][row]) / 10;
                            if (spreadX < 0) {
                                spreadX = 0;
                            }
                            if (spreadX2 < 0) {
                                spreadX2 = 0;
                            }
                            if (spreadY < 0) {
                                spreadY = 0;
                            }
                            int drawY = horizonY + row + lift - (28 - spreadY) - row;
                            int laneX = 175 + row * objLane[obj] / 100 + (objLane[obj] >> 4);
                            int drawX;
                            if (objLane[obj] == 0) {
                                drawX = laneX + roadBend[row] + cameraX;
                            } else {
                                drawX = laneX + roadBend[row] + cameraX;
                            }
                            graphics.setClip(drawX, drawY, halfW, halfH);
                            graphics.drawImage(treeImage, drawX - halfW - spreadX, drawY - halfH - spreadY, 0);
                            graphics.setClip(drawX - halfW, drawY, halfW, halfH);
                            graphics.drawImage(treeImage, drawX - halfW + spreadX, drawY - halfH - spreadY, 0);
                            graphics.setClip(drawX, drawY - halfH, halfW, halfH);
                            graphics.drawImage(treeImage, drawX - halfW - spreadX2, drawY - halfH + spreadY, 0);
                            graphics.setClip(drawX - halfW, drawY - halfH, halfW, halfH);
                            graphics.drawImage(treeImage, drawX - halfW + spreadX2, drawY - halfH + spreadY, 0);
                            graphics.setClip(0, 0, screenWidth, screenHeight);
                            break;
                        }
                        case 27: {
                            // A pole with a two-colour banner, sized by the row.
                            int poleX = 175 + row * objLane[obj] / 100 + (objLane[obj] >> 4) + roadBend[row] + cameraX;
                            graphics.setColor(16777215);
                            graphics.fillRect(poleX, horizonY + row + lift - row - row - 4, row >> 2, row + row + 4);
                            graphics.drawLine(poleX, horizonY + row + lift - row, poleX - row, horizonY + row + lift - row - row);
                            graphics.setColor(14737632);
                            graphics.fillRect(poleX - row - row, horizonY + row + lift - row - row - 4, row + row, row >> 3);
                            graphics.setColor(12583104);
                            graphics.fillRect(poleX - row - row - row, horizonY + row + lift - row - row - 4, row, row >> 2);
                            break;
                        }
                        case 29: {
                            graphics.setColor(14737632);
                            // Markings on lanes -200, 0 and 200, four rows each.
                            int lane = -200;
                            while (true) {
                                if (lane >= 400) {
                                    break;
                                }
                                for (int step = 0; step < 4; step++) {
                                    int markDist = objDist[obj] - step;
                                    if (markDist < 10) {
                                        markDist = 10;
                                    }
                                    int markRow = roadRows[469 - markDist];
                                    graphics.fillRect(175 + markRow * lane / 100 + (lane >> 5) + cameraX + roadBend[markRow], horizonY + markRow + lift,
                                            markRow >> 1, 1);
                                }
                                lane += 200;
                            }
                            break;
                        }
                        case 32:
                        case 36: {
                            // Walls on both sides with an overhead band over 38 units, in slices
                            // every 2 units. The last slice is lighter and, for type 36, stretches
                            // to the screen edges.
                            int farDist = objDist[obj] - 38;
                            if (farDist < 10) {
                                farDist = 10;
                            }
                            int farRow = roadRows[469 - farDist];
                            int leftX = 175 + farRow * -600 / 100 - 38;
                            int rightX = 175 + row * 600 / 100 + 37;
                            graphics.setColor(2105376);
                            graphics.fillRect(leftX + cameraX + roadBend[farRow], horizonY + row + lift, rightX - leftX + farRow * 3, row + 4);
                            for (int step = 0; step < 40; step += 2) {
                                int stepDist = objDist[obj] - step;
                                if (stepDist < 10) {
                                    stepDist = 10;
                                }
                                farRow = roadRows[469 - stepDist];
                                int wallH = farRow * 2 + 4;
                                int wallW = farRow + 4;
                                int wallLeft = 175 + farRow * -600 / 100 - 38;
                                int wallRight = 175 + farRow * 600 / 100 + 37;
                                if (step < 38) {
                                    graphics.setColor(8421504);
                                    graphics.fillRect(wallLeft + cameraX + roadBend[farRow] - wallW, horizonY + farRow + lift - wallH - wallH, wallW,
                                            wallH + wallH);
                                } else {
                                    graphics.setColor(8421504 + step * 197379);
                                    if (objType[obj] == 36) {
                                        graphics.fillRect(0, horizonY + farRow + lift - wallH - wallH, wallLeft + cameraX + roadBend[farRow], wallH + wallH);
                                    } else {
                                        graphics.fillRect(wallLeft + cameraX + roadBend[farRow] - wallW, horizonY + farRow + lift - wallH - wallH, wallW,
                                                wallH + wallH);
                                    }
                                }
                                if (step < 38) {
                                    graphics.setColor(6316128);
                                    graphics.fillRect(wallRight + cameraX + roadBend[farRow], horizonY + farRow + lift - wallH - wallH, wallW, wallH + wallH);
                                } else {
                                    graphics.setColor(8421504 + step * 197379);
                                    if (objType[obj] == 36) {
                                        graphics.fillRect(wallRight + cameraX + roadBend[farRow], horizonY + farRow + lift - wallH - wallH, 176,
                                                wallH + wallH);
                                    } else {
                                        graphics.fillRect(wallRight + cameraX + roadBend[farRow], horizonY + farRow + lift - wallH - wallH, wallW,
                                                wallH + wallH);
                                    }
                                }
                                if (step < 38) {
                                    graphics.setColor(4210752);
                                    graphics.fillRect(wallLeft + cameraX + roadBend[farRow], horizonY + farRow + lift - wallH - wallH, wallRight - wallLeft, farRow + 4);
                                } else {
                                    graphics.setColor(14737632);
                                    if (objType[obj] == 36) {
                                        graphics.fillRect(0, horizonY + farRow + lift - wallH - wallH, 176, farRow + 4);
                                    } else {
                                        graphics.fillRect(wallLeft + cameraX + roadBend[farRow], horizonY + farRow + lift - wallH - wallH, wallRight - wallLeft,
                                                farRow + 4);
                                    }
                                }
                            }
                            // The walls sit at 450 on both sides.
                            checkWallCollision(row, farRow, -450, 450, 30);
                            checkWallCollision(row, farRow, 450, 450, 30);
                            break;
                        }
                        case 33:
                        case 34: {
                            int[] buildingColors = {4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752,
                                    4194304, 8388608, 12582912, 4194304, 4210752, 8421504, 12632256, 4210752, 64,
                                    128, 192, 64, 4210752, 8421504, 12632256, 4210752, 1052688, 2105376, 3158064,
                                    2105376, 1052688, 2105376, 3158064, 2105376, 4194304, 8388608, 12582912,
                                    4194304, 4210688, 8421376, 12632064, 4210688, 16448, 32896, 49344, 16448,
                                    4210752, 8421504, 12632256, 4210752, 4194304, 8388608, 12582912, 4194304,
                                    4210752, 8421504, 12632256, 4210752, 16384, 32768, 49152, 16384, 4210688,
                                    8421376, 12632064, 4210688, 16384, 32768, 49152, 16384, 4210752, 8421504,
                                    12632256, 4210752};
                            // Blocks every 10 units. buildingColors holds eight per course, and
                            // type 34 takes the second four.
                            int colorShift = 0;
                            int farRow = 0;
                            if (row < nearestIdx) {
                                break;
                            }
                            if (objType[obj] == 34) {
                                colorShift = 4;
                            }
                            for (int step = 0; step < 50; step += 10) {
                                int stepDist = objDist[obj] - step;
                                if (stepDist < 10) {
                                    stepDist = 10;
                                }
                                farRow = roadRows[469 - stepDist];
                                int blockX = 175 + farRow * objLane[obj] / 100 + (objLane[obj] >> 4);
                                int blockH = (farRow >> 2) + 2;
                                int blockW = (farRow >> 1) + 2;
                                // Drawn only when the block lies within the screen.
                                if (blockX + cameraX + roadBend[farRow] - blockW <= 176 && blockX + cameraX + roadBend[farRow] - blockW - (blockW >> 3) >= 0) {
                                    graphics.setColor(buildingColors[colorShift + 0 + (courseIdx << 3)]);
                                    graphics.fillRect(blockX + cameraX + roadBend[farRow] - blockW, horizonY + farRow + lift - blockH - blockH - blockH, blockW,
                                            blockH + blockH + blockH);
                                    graphics.setColor(buildingColors[colorShift + 1 + (courseIdx << 3)]);
                                    graphics.fillRect(blockX + cameraX + roadBend[farRow] - blockW + (blockW >> 3),
                                            horizonY + farRow + lift - blockH - blockH - blockH + 1, blockW - (blockW >> 2), blockH + blockH + blockH);
                                    graphics.setColor(buildingColors[colorShift + 2 + (courseIdx << 3)]);
                                    graphics.fillRect(blockX + cameraX + roadBend[farRow] - blockW + (blockW >> 2),
                                            horizonY + farRow + lift - blockH - blockH - blockH + 2, blockW - (blockW >> 1), blockH + blockH + blockH);
                                    graphics.setColor(buildingColors[colorShift + 3 + (courseIdx << 3)]);
                                    graphics.drawLine(blockX + cameraX + roadBend[farRow] - blockW, horizonY + farRow + lift - blockH - blockH,
                                            blockX + cameraX + roadBend[farRow], horizonY + farRow + lift - blockH - blockH);
                                    graphics.drawLine(blockX + cameraX + roadBend[farRow] - blockW, horizonY + farRow + lift - blockH, blockX + cameraX + roadBend[farRow],
                                            horizonY + farRow + lift - blockH);
                                }
                            }
                            // The collision limit is 50 inside the block's lane.
                            int limit = objLane[obj];
                            if (limit < 0) {
                                limit = -limit;
                            }
                            limit -= 50;
                            checkWallCollision(row, farRow, objLane[obj], limit, 30);
                            break;
                        }
                        case 35: {
                            int farDist = objDist[obj] - 100;
                            if (farDist < 10) {
                                farDist = 10;
                            }
                            int farRow = roadRows[469 - farDist];
                            int lane = objLane[obj];
                            int nearX = 175 + row * lane / 100 + (lane >> 4);
                            int farX = 175 + farRow * lane / 100 + (lane >> 4);
                            // A surface from the lane to 450 beyond it, outward from the centre.
                            int outerLane;
                            if (lane < 0) {
                                outerLane = lane - 450;
                            } else {
                                outerLane = lane + 450;
                            }
                            int nearOuterX = 175 + row * outerLane / 100 + (outerLane >> 4);
                            int farOuterX = 175 + farRow * outerLane / 100 + (outerLane >> 4);
                            polyX[0] = nearX + roadBend[row] + cameraX;
                            polyX[1] = nearOuterX + roadBend[row] + cameraX;
                            polyX[2] = farOuterX + roadBend[farRow] + cameraX;
                            polyX[3] = farX + roadBend[farRow] + cameraX;
                            polyY[0] = horizonY + row + roadY[row + rowShift];
                            polyY[3] = horizonY + farRow + roadY[farRow + rowShift];
                            polyY[1] = polyY[0] - (row + 2 << 1) - 2;
                            polyY[2] = polyY[3] - (farRow + 2 << 1) - 2;
                            // Skipped when both points on the lane side are off the same screen
                            // edge.
                            if (polyX[0] < 0 && polyX[3] < 0 || polyX[0] >= 176 && polyX[3] >= 176) {
                                break;
                            }
                            // The colour shades with the far row.
                            directGraphics.fillPolygon(polyX, 0, polyY, 0, 4, -12558336 + farRow * 256);
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Pushes the player back from a wall at lateral limit on side's side once the wall is close (a
     * row past 60). Within 10 of the limit the bike moves back by push, leans 4 away and crashes
     * above speed 150. With limit 450 and push 30, objX 445 on the positive side drops to 415.
     */
    private void checkWallCollision(int nearRow, int farRow, int side, int limit, int push) {
        if (limit < 0) {
            limit = -limit;
        }
        if (farRow > 60 || nearRow > 60) {
            if (objX[0] < -(limit - 10) && side < 0) {
                objX[0] += push;
                if (lean < 4) {
                    lean = 4;
                }
                if (speeds[0] > 150 && crashTimer == 0) {
                    crashTimer = 1;
                }
            }
            if (objX[0] > limit - 10 && side > 0) {
                objX[0] -= push;
                if (lean > -4) {
                    lean = -4;
                }
                if (speeds[0] > 150 && crashTimer == 0) {
                    crashTimer = 1;
                }
            }
        }
    }

    /**
     * Maps the direction keys, arrows or 2, 8, 4 and 6, to the keys bitmask: up 4, down 8, left 1,
     * right 2.
     */
    public final void keyPressed(int keyCode) {
        // Any key code is kept in lastKey; only the direction keys set bits.
        this.lastKey = keyCode;
        // The first key press on a menu clears inputLocked.
        if (screenState != 3 && screenState != 24 && inputLocked == 1) {
            inputLocked = 0;
        }
        if (this.lastKey != KEY_NUM2 && this.lastKey != -1) {
            if (this.lastKey != KEY_NUM8 && this.lastKey != -2) {
                if (this.lastKey != KEY_NUM4 && this.lastKey != -3) {
                    if (this.lastKey == KEY_NUM6 || this.lastKey == -4) {
                        keys |= 2;
                    }
                } else {
                    keys |= 1;
                }
            } else {
                keys |= 8;
            }
        } else {
            keys |= 4;
        }
    }

    /**
     * Clears the released direction's bit. lastKey drops to 0 on any release, even with another
     * key still held.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode != KEY_NUM2 && keyCode != -1) {
            if (keyCode != KEY_NUM8 && keyCode != -2) {
                if (keyCode != KEY_NUM4 && keyCode != -3) {
                    if (keyCode == KEY_NUM6 || keyCode == -4) {
                        keys &= 0xfd;
                    }
                } else {
                    keys &= 0xfe;
                }
            } else {
                keys &= 0xf7;
            }
        } else {
            keys &= 0xfb;
        }
        lastKey = 0;
    }

    /**
     * Centres text. In the credits, lines outside y 40 to screenHeight - 40 are dropped.
     */
    public final void drawCenteredText(Graphics graphics, String text, int y, int color) {
        if (screenState == 2 && (y < 40 || y > screenHeight - 40)) {
            return;
        }
        Font font = graphics.getFont();
        graphics.setColor(color);
        graphics.drawString(text, (screenWidth - font.stringWidth(text)) / 2, y, 0);
    }

    public static final void drawText(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Draws a black copy one pixel left and one down, under the text.
     */
    public static final void drawShadowText(Graphics graphics, String text, int x, int y, int color) {
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y + 1, 0);
        graphics.setColor(color);
        graphics.drawString(text, x, y, 0);
    }

    /**
     * Adds points to a bonus popup. An active popup of the same type that is still counting down
     * takes the amount; otherwise the first free slot opens one for 50 frames just below the
     * lowest active popup. Types above 2 also extend the wait by a frame, and a crash cancels
     * them. With all six slots taken by other types, the bonus is lost.
     */
    public final void addBonus(int type, int amount) {
        int topY = 60;
        int slot = 0;
        while (slot < 6) {
            // Skips slots busy with another type and stops at the first free slot or one of the
            // same type.
            if (popupActive[slot] != 0 && (popupActive[slot] <= 0 || popupType[slot] != type)) {
                slot++;
                continue;
            }
            if (popupActive[slot] > 0 && popupType[slot] == type) {
                if (popupLife[slot] > 0) {
                    popupValue[slot] += amount;
                    if (type > 2) {
                        popupLife[slot]++;
                        if (crashTimer > 0) {
                            popupActive[slot] = 0;
                        }
                    }
                }
            } else {
                popupActive[slot] = 1;
                popupLife[slot] = 50;
                popupType[slot] = type;
                popupValue[slot] = amount;
                for (int other = 0; other < 6; other++) {
                    if (slot != other && popupActive[other] > 0 && popupY[other] > topY) {
                        topY = popupY[other];
                    }
                }
                // A new popup starts 12 below the lowest active one, so at least 72.
                popupY[slot] = topY + 12;
            }
            break;
        }
    }

    /**
     * Animates the popups: each rises 2 pixels a frame toward 12 times the number of active popups
     * above it. Only the one that reaches 0 waits out its life, adds its value to bonusTotals,
     * then drains 5 a frame into the course score; amounts must be multiples of 5 to reach 0.
     */
    public final void drawBonuses(Graphics graphics) {
        int shiftX = 0;
        if (langIndex == 2) {
            shiftX = -20;
        }
        for (int slot = 0; slot < 6; slot++) {
            int targetY = 0;
            if (popupActive[slot] > 0) {
                for (int other = 0; other < 6; other++) {
                    if (slot != other && popupActive[other] > 0 && popupY[other] < popupY[slot]) {
                        targetY += 12;
                    }
                }
                drawText(graphics,
                        texts[TEXT_BONUS_KINDS + popupType[slot]] + popupValue[slot], 70 + shiftX, 50 + popupY[slot], popupY[slot] * 131586);
                if (popupY[slot] > targetY) {
                    popupY[slot] -= 2;
                }
                if (popupY[slot] == 0) {
                    if (popupLife[slot] > 0) {
                        popupLife[slot]--;
                        if (popupLife[slot] == 0) {
                            bonusTotals[popupType[slot]] += popupValue[slot];
                        }
                    }
                    if (popupLife[slot] == 0) {
                        popupValue[slot] -= 5;
                        eventScores[courseIdx] += 5;
                        if (popupValue[slot] == 0) {
                            popupActive[slot] = 0;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns a heading in whole degrees, 0 to 359, usable as an index into sinTable and cosTable.
     * The horizontal offset becomes a ratio in thousandths of the straight-line distance and is
     * looked up in GameData.angleTable. A negative x offset mirrors the angle about 90 and a
     * negative y offset mirrors it about 180, which gives the heading from +x toward +y; the result
     * is 270 minus that, so that sinTable gives the x step toward the second point and cosTable the
     * y step.
     */
    public static final int angleBetween(int x1, int y1, int x2, int y2) {
        int ratio = 0;
        int mirrored = 0;
        int length = distance(x1, y1, x2, y2);
        if (length != 0) {
            // Horizontal offset in thousandths of the distance: with x1 - x2 = 3 and a distance of
            // 5 it is 600.
            ratio = (x1 - x2) * 1000 / length;
        }
        if (ratio < 0) {
            ratio = -ratio;
            mirrored = 1;
        }
        // Kept within the table's last entry.
        if (ratio >= GameData.angleTable.length) {
            ratio = GameData.angleTable.length - 1;
        }
        int angle = GameData.angleTable[ratio];
        if (mirrored != 0) {
            angle = 180 - angle;
        }
        if (y1 - y2 < 0) {
            angle = 360 - angle;
        }
        // Wrapping keeps the result in 0..359. For example 90 becomes 180, and 300 becomes 330.
        int result = 270 - angle;
        if (result < 0) {
            result += 360;
        }
        return result;
    }

    public static final int distance(int x1, int y1, int x2, int y2) {
        int dy2 = (y1 - y2) * (y1 - y2);
        int dx2 = (x1 - x2) * (x1 - x2);
        int sum = dy2 + dx2;
        int root;
        // Counting starts from the longer leg's size, which can never exceed the answer, so lines
        // close to an axis need only a few steps.
        if (dy2 > dx2) {
            root = Math.abs(y1 - y2);
        } else {
            root = Math.abs(x1 - x2);
        }
        // Integer square root by counting up
        for (; root * root < sum; root++) {
        }
        return root;
    }
}
