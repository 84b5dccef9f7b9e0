/*
 * Runs one poker table on screen. It builds the rails, felt, seat geometry, card placeholders,
 * chip stacks and betting controls, then plays a hand by copying the CardGame model's step number
 * into the eventQueue state machine, whose enter, tick and exit callbacks arrive in
 * onStateEntered, onStateTick and onStateChanged. advanceFrame is the per-frame entry point: it
 * advances the zoom animator, the card moves and the hold and pause timers, reads the human's
 * buttons and slider while phase is 1, and steps a lesson Script whose commands come back through
 * runCommand. Overlay states 26 to 34 (quit dialog, seat detail, text and talk boxes) run on a
 * second machine, lessonEvents, and while eventQueue has it as parent the table's own timers and
 * animations wait. Setup order matters because each step reads fields an earlier one fills: the
 * constructor, then setupBoard (skin and seat geometry), setupTable, setHand, setupSeats and the
 * dialog setters.
 */
package app.game;

import android.util.FloatMath;

import s1mOn.debug.Log;
import chip.stack.ChipStack;
import app.color.ColorUtils;
import s1mOn.graphics.Group;
import s1mOn.graphics.Node;
import s1mOn.graphics.Renderer;
import s1mOn.graphics.Vec2;
import app.scene.shape.ShapeNode;
import s1mOn.ui.style.StyleFactory;
import app.scene.view.ZoomPanController;
import s1mOn.widget.DataDisplay;
import s1mOn.widget.DecisionBox;
import s1mOn.widget.DrawableElement;
import s1mOn.widget.InfoBox;
import s1mOn.widget.MenuBox;
import s1mOn.widget.ScrollBox;
import s1mOn.widget.TalkBox;
import s1mOn.widget.TypewriterText;
import s1mOn.widget.Widget;
import app.core.AppBase;
import app.core.ResourceManager;
import app.core.ResourceValue;
import app.core.StateListener;
import app.core.StateMachine;
import app.random.SeededRandom;
import app.script.CommandProxy;
import app.script.Script;
import app.script.ScriptContext;
import player.stats.AnalysisAgent;
import player.stats.CardGame;
import player.stats.GameFactory;
import player.stats.HandState;
import player.stats.Player;

/**
 * Both StateMachine instances are built in the constructor with this object as their listener, so
 * their state callbacks land here; as a CommandProxy it receives each lesson command code in
 * runCommand once setupLesson registers it with the script.
 */
public final class TableManager extends Group implements StateListener, CommandProxy {

    /**
     * Chip values per table stake. setupBoard picks the row from the small blind (1 selects the
     * first row, 5 the second, 10 the third, 50 the fourth) and passes it to ChipStack.init.
     */
    private static final int[][] chipDenominations = {
        { 1, 5, 10, 50, 100, 250 },
        { 1, 2, 10, 20, 100, 200 },
        { 1, 5, 10, 20,  50, 100 },
        { 1, 2,  5, 10,  40, 100 }
    };

    /**
     * Hand model. Its step number drives eventQueue, and players[] is indexed by player index,
     * which differs from the seat id that getSeat returns and that every seat array uses.
     */
    private CardGame hand;
    /**
     * Random source created and seeded from the clock on first use by dealRandomCards or
     * updateBetCalculator, then shared by both.
     */
    SeededRandom cardDeck;

    /**
     * Rounded in the constructor to 4, 6, 8 or 12; every per-seat array is sized for 12.
     */
    private int seatCount = 0;
    /**
     * Kept only for getLayer and setLayer; setLayer here stores the value and does not pass it to
     * Group.
     */
    private int layer = 0;

    // table rendering
    private int tableWidth = 0;
    /**
     * tableWidth and tableHeight define the table's own coordinate space, fixed in the
     * constructor; rails, felt, seats and backdrop are laid out inside it.
     */
    private int tableHeight = 0;
    /**
     * Set in setupTable; they size rootGroup, the controls and the dialogs, which live in screen
     * space rather than table space.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    /**
     * Not the size of a playing card: setupTable sets each to the action button size plus two
     * margins, so they describe one control cell, used to keep dialogs, the odds box and the
     * camera clear of the button columns.
     */
    private int cardWidth, cardHeight;
    /**
     * Camera over the table. zoomToTable, fitTableZoom and onStateEntered give it focus targets,
     * and advanceFrame holds the table's update while it is animating.
     */
    private ZoomPanController animator;
    /**
     * Base zoom duration in ms, always passed through scaledDelay before use; setAnimator lowers
     * it from 500 to 300.
     */
    private long animDuration = 500L;
    /**
     * Bounding box of the rails and flank plus the table's vertical middle, all computed in
     * setupBoard.
     */
    private int railX, railY, railHeight, railWidth, centerRowY;
    /**
     * Ends of the straight middle section. With six seats or fewer the flank width is zero, so
     * both equal the table's horizontal center.
     */
    private int leftX, rightX;
    /**
     * Point that animateCard puts through convertPoints as one end of every card move; setupBoard
     * sets it to the table's middle, raised by three quarters of a rail width.
     */
    private float centerX, centerY;
    /**
     * Top and bottom of the community card row; the pot stack and the total label are placed
     * relative to them.
     */
    private float boardY, boardBottom;

    // elements
    protected ShapeNode panelShapes;

    /**
     * The four rails are copies of one image and the two flanks of another, rotated and placed in
     * setupBoard; the flanks are added to the table only with more than six seats.
     */
    DrawableElement leftRail = null;
    DrawableElement topRail = null;
    DrawableElement rightRail = null;
    DrawableElement bottomRail = null;
    DrawableElement topFlank = null;
    DrawableElement bottomFlank = null;
    /**
     * Felt shape: one circle for six seats or fewer, otherwise two half circles joined by a
     * rectangle.
     */
    ShapeNode tableFelt = null;

    /**
     * Placed beside the dealer's seat and shown on the first tick of state 1.
     */
    DrawableElement dealerButton;
    /**
     * Placeholders for the five board cards; cardSlot maps them to link slots 0 to 4.
     */
    DrawableElement[] communityCards = new DrawableElement[5];

    /**
     * Tiled background and stretched overlay. Building the results menu moves tableBackdrop into
     * rootGroup, and leaving state 20 moves it back onto the table.
     */
    DrawableElement tableBackdrop;
    DrawableElement screenOverlay;

    /**
     * Per-seat placeholders for hole card 0 (frontCards) and hole card 1 (backCards), set either
     * side of the seat point; resetCard parents card links under them.
     */
    DrawableElement[] frontCards = new DrawableElement[12];
    DrawableElement[] backCards = new DrawableElement[12];

    // cards
    ResourceValue cardTheme;

    // chips
    ChipStack[] seatChips = new ChipStack[12];
    /**
     * Scratch count array from ChipStack.newCountArray. The same array is passed to a remove call
     * and then to the matching add, so the add receives the counts the remove left in it.
     */
    int[] chipValues;
    /**
     * Pot stack below the board; bets are moved into it after each action and it is emptied when a
     * hand starts and after results.
     */
    ChipStack potChips;

    // widgets
    protected DataDisplay betSlider;
    /**
     * Drag handle that is a child of betSlider. Dragging it changes raiseAmount in
     * handleBetAction, and a plain press (press value 303) lowers the raise by one minBet.
     */
    protected Widget betLabel;
    protected Widget chipPanel;
    protected Widget handBackground;
    /**
     * Pot total above the board; hidden at setup and shown once a bet settles in a betting state.
     */
    InfoBox totalLabel;
    /**
     * Per-seat labels handed to each GameSession in setupSeats, created only when the table is
     * taller than 300.
     */
    protected InfoBox[] seatLabels;
    /**
     * Odds box whose second line shows a percentage, either from betCalculator or fixed by lesson
     * command 819.
     */
    protected Widget infoBox;
    /**
     * Seven card links along the top of the screen that show the human's cards; refreshHandCards
     * fills them from the hole cards array.
     */
    protected ChainLink[] handCards;
    /**
     * Per-seat action labels near each seat; the betting states write the latest action into them
     * and hide them when the chips move.
     */
    InfoBox[] seatBetLabels = new InfoBox[12];

    /**
     * Screen padding from setupTable; a style factor of 1 gives (int)(4 * 3 * 0.333 + 0.5) + 1 =
     * 5.
     */
    protected int margin;
    /**
     * Slider padding from setupTable; a style factor of 1 gives (int)(2 * 8 * 0.5 + 0.5) + 4 = 12.
     */
    protected int sliderPadding;
    /**
     * Text scale limit for the action buttons, (skin scale factor + 2) * 0.297; a factor of 1
     * gives 0.891.
     */
    protected float fontScale;

    // seat positions
    private float[] seatX = new float[12];
    /**
     * Seat geometry filled by setupBoard: seatX and seatY are the seat points, seatCos and seatSin
     * the unit direction out from the table middle with sin negated because screen y grows
     * downward, seatDirX and seatDirY stretched directions that push seat panels outward, and
     * seatAngle the rotation of that seat's card placeholders.
     */
    private float[] seatY = new float[12];
    private float[] seatCos = new float[12];
    private float[] seatSin = new float[12];
    private float[] seatDirX = new float[12];
    private float[] seatDirY = new float[12];
    private float[] seatAngle = new float[12];

    // misc
    private float cardScale = 0.0F;
    /**
     * Chip stack size, 0.8 of cardScale, set only when setupBoard receives chip images.
     */
    private int chipWidth = 0;
    private int chipHeight = 0;
    /**
     * Style source set in setupBoard and read by setupTable, setupSeats and setupLesson, so
     * setupBoard has to run first.
     */
    private StyleFactory skin;
    /**
     * Per-state timer in ms. onStateEntered sets it to -1, which marks the state's first tick; a
     * tick that sets it to 0 starts the count, and advanceFrame adds each frame's time while it is
     * not negative.
     */
    long holdTimer;
    /**
     * Reused point so centerCard allocates nothing per call.
     */
    Vec2 pointBuffer = new Vec2();
    /**
     * Remaining ms of the longest card move in flight. advanceFrame counts it down and parks it at
     * -1 once it goes negative; state 5 and the board states wait for it to be negative before
     * advancing.
     */
    long pauseTimer;

    // active seat
    Player activePlayer;
    /**
     * Set together by selectActiveSeat: the model's current player, that player's current action
     * and the seat id used for seat arrays.
     */
    HandState activeAction;
    int activeSeatIndex;
    /**
     * Amount of the action being shown; the settle step moves it from the seat stack to the pot.
     * Fold and check set it to 0 so no chips move.
     */
    int currentBet;
    /**
     * Betting UI mode: 0 with controls hidden; 1, set only by setBetOptions, lets advanceFrame
     * commit presses; 2 and 3 come from lesson commands 813 and 815, and in phase 3 the raise
     * controls still react while an overlay runs without anything being committed.
     */
    protected int phase = 0;

    /**
     * Next player index to receive a card in states 4 and 5; -1 once the dealer has been served.
     */
    private int revealSeatIndex;
    /**
     * Hole card being dealt: 0 in state 4, 1 in state 5.
     */
    private int revealCardIndex;

    // counters
    protected int raiseAmount;
    /**
     * raiseAmount, minBet and maxBet define the raise picker; updateRaiseLabel keeps raiseAmount
     * within minBet to maxBet after each change.
     */
    protected int minBet;
    protected int maxBet;
    /**
     * Odds simulator, restarted by updateBetCalculator and run a few trials per frame by
     * updateOdds.
     */
    protected AnalysisAgent betCalculator;
    /**
     * Last percentage written; -1 forces the next updateOdds to write, since real values are 0 to
     * 100.
     */
    protected int lastPercent;

    // views
    protected MenuBox menuDialog = null;
    /**
     * Set by setMenuDialog and setQuitDialog. The menu lists hand results in state 20 and carries
     * pending state 24; the quit dialog is shown on entering state 26.
     */
    protected DecisionBox quitDialog = null;
    /**
     * One GameSession per seat id, created in setupSeats for occupied seats; empty seats stay
     * null, and seats that leave are disposed and set to null when state 21 exits.
     */
    protected GameSession[] seatViews;
    /**
     * Screen-space layer for controls, hand cards, dialogs and overlays; setupTable places it at
     * 0,0 and sizes it to the screen.
     */
    protected Group rootGroup = new Group(11);

    // actions
    protected Widget[] actionButtons = new Widget[10];
    protected int[] buttonIds = new int[10];
    /**
     * Localised call caption; the call button text is this, a new line and the amount.
     */
    protected String callLabel = null;
    /**
     * Whether the odds box is meant to show; setAutoConfirm uses it to reapply autoConfirm to the
     * box's visibility.
     */
    protected boolean infoVisible = false;

    /**
     * Set by lesson command 819 with a negative time; while set, advanceFrame keeps refreshing the
     * odds during the lesson.
     */
    protected boolean pendingInfo = false;

    /**
     * Seat whose detail view is open in overlay state 30; clearFocusedSeat resets it.
     */
    protected GameSession focusedSeat = null;

    /**
     * Pace setting read by scaledDelay: above 1 shortens delays, 0 or below lengthens them, 1
     * keeps the base.
     */
    int speed = 1;
    /**
     * Gates the odds box's visibility; while false, results without a showdown show the first two
     * hole cards of players who stayed in with face state -3.
     */
    boolean autoConfirm = true;

    /**
     * Main machine; advanceGame copies the model's step number into it, so its states and the
     * model's steps match.
     */
    private StateMachine eventQueue;

    // teaching assistant
    protected Script lessonScript = null;
    /**
     * Lesson version read by command 801; only 1 is accepted.
     */
    protected int lessonVersion = 0;
    /**
     * Lesson text box and speech bubble; commands 804 to 806 fill them and open overlay states 32
     * and 33.
     */
    protected TypewriterText textBox = null;
    protected TalkBox talkBox = null;
    /**
     * waitStep and waitPlayer tell advanceFrame when to run the next script command; -1 means no
     * condition, and waitPlayer 99 with no step comes from command 809.
     */
    protected int waitStep = -1;
    protected int waitPlayer = -1;
    /**
     * Step and seat recorded after command 810 makes a move; while actionStep is set the script
     * holds, and advanceFrame clears both once the model's step or current seat changes.
     */
    protected int actionStep = -1;
    protected int actionPlayer = -1;
    /**
     * ms spent waiting on a script condition; past 20000 advanceFrame calls Log.shutdown and
     * restarts the count.
     */
    protected long idleTime = 0L;
    /**
     * Five card links inside lessonCardBoard, set by command 816; the board hangs inside the text
     * box, shown by 816 and hidden by 817.
     */
    protected ChainLink[] cardFaces = null;
    protected Group lessonCardBoard = null;
    /**
     * Height reserved under the text box for the lesson card board: the cards' scaled height plus
     * 17.
     */
    protected int lessonCardOffset = 0;

    /**
     * Overlay machine for states 26 to 34. queueEvent makes it eventQueue's parent, and while that
     * link holds advanceFrame updates only eventQueue and skips the table timers.
     */
    private StateMachine lessonEvents;

    /**
     * Toggled by lesson command 822; when set, onStateEntered frames the whole table with no
     * animation on each state entry.
     */
    protected boolean fastMode = false;
    /**
     * Lesson pace from command 823. In a lesson a positive value divides delays by value + 1 in
     * scaledDelay, and the betting states then use weight 6 for their settle delay.
     */
    protected int turnDelay = 0;
    /**
     * draw paints its marker squares only while this is true.
     */
    private boolean drawBorder = false;

    /**
     * Owning app: sounds, resources, banner control and touch registration.
     */
    PlayPoker game = null;
    /**
     * Pool of card links addressed by cardSlot; the constructor sizes it to two per seat plus
     * five.
     */
    private ChainSet cardDisplay;

    /**
     * Steps the model, then copies its step number into eventQueue, which runs the exit and enter
     * callbacks, so machine and model stay on the same step. Clearing idleTime restarts the lesson
     * idle count.
     */
    private void advanceGame() {
        hand.advanceStep();
        eventQueue.setState(hand.getStep());
        idleTime = 0L;
    }

    /**
     * hand.getCurrentSeat gives a player index into players[]; that player's getSeat gives the
     * seat id all seat arrays use. Call this before reading activePlayer, activeAction or
     * activeSeatIndex.
     */
    private void selectActiveSeat() {
        int idx = hand.getCurrentSeat();
        activePlayer = hand.players[idx];
        activeAction = activePlayer.getHand();
        activeSeatIndex = activePlayer.getSeat();
    }

    /**
     * Seats without a GameSession are skipped.
     */
    private void hideAllMessages() {
        for (int i = 0; i < seatViews.length; i++) {
            if (seatViews[i] != null) {
                seatViews[i].hideMessage();
            }
        }
    }

    /**
     * Maps a card to its link slot: community card c is slot c (0 to 4), hole card c of seat p is
     * 5 + 2p + c, so seat 2, card 1 gives 5 + 4 + 1 = 10. A negative card, a board index over 4, a
     * hole index over 1 or a seat at or above seatCount gives -1, which setSeatCard, resetCard and
     * centerCard check before use.
     */
    private int cardSlot(int player, int card) {
        if (card < 0) {
            return -1;
        }
        if (player < 0) {
            // community cards at start of array
            if (card < 5) {
                return card;
            }
            return -1;
        }
        if (player >= seatCount) {
            return -1;
        }
        if (card < 2) {
            return 5 + player * 2 + card;
        }
        return -1;
    }

    /**
     * Clamps to minBet first and maxBet second, so when maxBet is below minBet the raise ends at
     * maxBet. The slider fraction is the raise's place in the range: min 20, max 220 and raise 70
     * give 50 / 200 = 0.25. With no range the slider sits at 0, which also avoids a division by
     * zero.
     */
    private void updateRaiseLabel() {
        if (raiseAmount < minBet) {
            raiseAmount = minBet;
        }
        if (raiseAmount > maxBet) {
            raiseAmount = maxBet;
        }

        if (maxBet > minBet) {
            float fraction = (raiseAmount - minBet) * 1.0F / (maxBet - minBet);
            if (fraction > 1.0F) fraction = 1.0F;
            betLabel.setText("$" + raiseAmount);
            betLabel.fitTextScale();
            betSlider.setFraction(fraction);
        } else {
            betLabel.setText("$" + raiseAmount);
            betLabel.fitTextScale();
            betSlider.setFraction(0.0F);
        }
    }

    /**
     * Returns the screen to idle: all ten buttons off, slider hidden, menu released and hidden,
     * shaded strips hidden, phase 0 and the odds box lowered. setBetOptions calls it first so
     * every offer starts from nothing.
     */
    private void hideBetControls() {
        for (int i = 0; i < 10; i++) {
            actionButtons[i].setActive(false);
        }
        betSlider.setVisible(false);
        betLabel.setEnabled(false);
        if (menuDialog != null) {
            menuDialog.release();
            menuDialog.setShown(false);
        }
        if (chipPanel != null) {
            chipPanel.setVisible(false);
        }
        panelShapes.setVisible(false);
        phase = 0;
        positionInfoBox(false);
    }

    /**
     * Only events 26 to 34 are routed: the lesson machine enters that state, and the main queue is
     * pointed back to it through setParent. Other ids do nothing.
     */
    private void queueEvent(int eventId) {
        if (eventId >= 26 && eventId <= 34) {
            eventQueue.setParent(lessonEvents);
            lessonEvents.setState(eventId);
        }
    }

    /**
     * The human is the first player whose id is -2; the loop condition stops at that match.
     * Returns null when no player has that id.
     */
    private Player findHumanPlayer() {
        Player human = null;
        for (int i = 0; i < hand.playerCount && human == null; i++) {
            human = hand.players[i];
            if (human.getPlayerId() != -2) {
                human = null;
            }
        }
        return human;
    }

    /**
     * Hides all seven slots, then shows each card of the human's array that is 0 or more. A human
     * status of 4 clears the row, its background and the odds box instead. The background shows
     * only when at least one card is shown, and outside a lesson the odds box then follows
     * autoConfirm.
     */
    private void refreshHandCards() {
        boolean hasCard = false;
        for (int i = 0; i < 7; i++) {
            handCards[i].setVisible(false);
        }
        if (hand != null && hand.players != null) {
            Player human = findHumanPlayer();
            if (human != null) {
                if (human.getStatus() == 4) {
                    clearHandCards();
                    return;
                }
                for (int i = 0; i < 7; i++) {
                    int card = human.getHoleCards()[i];
                    if (card >= 0) {
                        handCards[i].showCard(card);
                        handCards[i].setVisible(true);
                        hasCard = true;
                    }
                }
            }
            if (hasCard) {
                handBackground.setVisible(true);
                if (!isLessonActive()) {
                    infoBox.setVisible(autoConfirm);
                    infoVisible = true;
                }
            }
        }
    }

    /**
     * Hides the hand cards, their background and the odds box, and records the box as hidden so
     * setAutoConfirm does not bring it back.
     */
    private void clearHandCards() {
        for (int i = 0; i < 7; i++) {
            handCards[i].setVisible(false);
        }
        handBackground.setVisible(false);
        infoBox.setVisible(false);
        infoVisible = false;
    }

    /**
     * Screen width over 480 times the average of the skin factor and 1. A 960-wide screen with
     * factor 1 gives 2 * 1 = 2; factor 0.5 gives 2 * 0.75 = 1.5.
     */
    public static float scaleForScreen(StyleFactory skin, int screenWidth) {
        return screenWidth / 480.0F * ((skin.getScaleFactor() + 1.0F) * 0.5F);
    }

    /**
     * 132 density units; density 1.5 gives 198.
     */
    public static final int panelWidth(AppBase app) {
        return (int) (app.getDensity() * 132.0F);
    }

    /**
     * 164 density units; density 1.5 gives 246.
     */
    public static final int panelHeight(AppBase app) {
        return (int) (app.getDensity() * 164.0F);
    }

    /**
     * Checks the header in order and logs only the first problem; returns true only when every
     * check passes.
     */
    public static boolean isValidScript(Script script) {
        boolean valid = false;
        // A lesson needs findCode(801, 1, 0) to return 0, version 1, findCode(802, 1, -1) to return
        // at least 2, and some 101 command.
        if (script.findCode(801, 1, 0) != 0) {
            Log.error("TableManager.isValidLessonScript: missing header start");
        } else {
            // The second entry of table 1 holds the version.
            int version = script.getTable(1)[1];
            if (version > 0 && version <= 1) {
                int headerEnd = script.findCode(802, 1, -1);
                if (headerEnd < 0) {
                    Log.error("TableManager.isValidLessonScript: missing header end");
                } else if (headerEnd < 2) {
                    Log.error("TableManager.isValidLessonScript: missing version number");
                } else if (script.findCode(101, 0, -1) == -1) {
                    Log.error("TableManager.isValidLessonScript: invalid load configuration");
                } else {
                    valid = true;
                }
            } else {
                Log.error("TableManager.isValidLessonScript: lesson version invalid");
            }
        }
        return valid;
    }

    /**
     * Returns a delay in ms as a weighted blend, (result * weight + (8 - weight) * base) >> 3, the
     * shift applying to the whole sum. Normal speed and a lesson with no turnDelay force weight 8,
     * which gives base. Speed 2, base 1000, weight 3: result 333, (999 + 5000) >> 3 = 749. Speed 0
     * doubles result and takes the third argument as weight: base 1000, weight 2 gives (4000 +
     * 6000) >> 3 = 1250.
     */
    private long scaledDelay(long baseDelay, int speedValue, int defaultMultiplier) {
        long result;
        if (isLessonActive()) {
            // A lesson with turnDelay 1, base 800 and weight 3 gives result 400, then (1200 +
            // 4000) >> 3 = 650.
            if (turnDelay > 0) {
                result = baseDelay / (turnDelay + 1);
            } else {
                result = baseDelay;
                speedValue = 8;
            }
        } else if (speed > 1) {
            result = baseDelay / 3L;
        } else if (speed <= 0) {
            result = 2L * baseDelay;
            speedValue = defaultMultiplier;
        } else {
            result = baseDelay;
            speedValue = 8;
        }
        return result * speedValue + (8 - speedValue) * baseDelay >> 3;
    }

    /**
     * Makes a hidden, inactive control on layer 13 under rootGroup. setupTable passes each
     * button's own index as its id, and handleBetAction switches on the same numbers, so index and
     * id must match.
     */
    private Widget createButton(int id, Widget parent, String text) {
        Widget w = new Widget(parent, text);
        w.setActive(false);
        w.setLayer(13);
        w.setDragMode(id);
        rootGroup.addChild(w);
        return w;
    }

    /**
     * Offers the human a decision. Mask bits follow the notifyAction codes: 0x4 fold, 0x8 check,
     * 0x10 call, 0x20 bet, 0x40 raise; check replaces fold when both are set. Button 6 shows the
     * smallest raise and button 5 the largest, and the slider appears only when a range exists. It
     * ends in phase 1, which lets advanceFrame commit presses.
     */
    private void setBetOptions(int optionMask, int callAmount, int minRaise, int maxRaise) {
        hideBetControls();
        panelShapes.setVisible(true);

        if ((optionMask & 0x8) != 0) {
            actionButtons[1].setActive(true);
        } else if ((optionMask & 0x4) != 0) {
            actionButtons[0].setActive(true);
        }

        boolean hasBet = false;
        if ((optionMask & 0x20) != 0) {
            actionButtons[3].setActive(true);
            hasBet = true;
        }
        if ((optionMask & 0x40) != 0) {
            actionButtons[4].setActive(true);
            hasBet = true;
        }
        if (hasBet) {
            // A raise below one betting unit is lifted to the unit.
            if (minRaise < hand.getUnit()) {
                minRaise = hand.getUnit();
            }
            // When the cap is below the minimum, button 6 shows the cap instead.
            if (maxRaise < minRaise) {
                actionButtons[6].setText("$" + maxRaise);
            } else {
                actionButtons[6].setText("$" + minRaise);
            }
            actionButtons[6].setActive(true);
            if (maxRaise > minRaise) {
                actionButtons[5].setText("$" + maxRaise);
                actionButtons[5].setActive(true);
                betSlider.setVisible(true);
                betLabel.setEnabled(true);
            }
            raiseAmount = minRaise;
            minBet = minRaise;
            maxBet = maxRaise;
            updateRaiseLabel();

            // Chip buttons appear only when the range covers the smallest chip. The larger two
            // also need the range to hold that chip and to be at least ratio times the minimum:
            // with ratio1 of 5 and minRaise 20, a range of 980 gives 980 / 20 = 49, enough for
            // button 8.
            if (maxRaise - minRaise >= ChipStack.denomValue(0)) {
                int ratio1 = ChipStack.denomValue(1) / ChipStack.denomValue(0);
                int ratio2 = ChipStack.denomValue(2) / ChipStack.denomValue(0);

                actionButtons[7].setActive(true);
                if (maxRaise - minRaise >= ChipStack.denomValue(1) && (maxRaise - minRaise) / minRaise >= ratio1) {
                    actionButtons[8].setActive(true);
                }
                if (maxRaise - minRaise >= ChipStack.denomValue(2) && (maxRaise - minRaise) / minRaise >= ratio2) {
                    actionButtons[9].setActive(true);
                }
                if (chipPanel != null) {
                    chipPanel.setVisible(true);
                }
            }
        }

        // Two passes give every visible text button the same size: the first shrinks each label to
        // fit and finds the smallest scale, the second applies it to all. Button 2 is left out
        // because its text is set below.
        float minScale = 1.0F;
        for (int i = 0; i < 10; i++) {
            if (i != 2 && actionButtons[i].isVisible() && actionButtons[i].hasText()) {
                actionButtons[i].scaleDown(fontScale);
                float scale = actionButtons[i].getScale();
                if (scale < minScale) minScale = scale;
            }
        }
        for (int i = 0; i < 10; i++) {
            if (i != 2 && actionButtons[i].isVisible() && actionButtons[i].hasText()) {
                actionButtons[i].setScale(minScale);
            }
        }

        // The call label has two lines, so it is fitted alone and then capped at the shared scale,
        // keeping it no larger than the other buttons.
        if ((optionMask & 0x10) != 0) {
            actionButtons[2].setActive(true);
            actionButtons[2].setWrappedText(callLabel + "\n$" + callAmount, true);
            actionButtons[2].scaleDown(fontScale);
            if (actionButtons[2].getScale() > minScale) {
                actionButtons[2].setScale(minScale);
            }
        }

        // Bet or raise offers hide the banner; other offers show it.
        if (hasBet) {
            game.hideBanner(false);
        } else {
            game.showBanner(false);
        }

        positionInfoBox(true);

        // In a lesson the odds box stays as the lesson left it and infoVisible stays false;
        // otherwise the box follows autoConfirm.
        infoVisible = false;
        if (!isLessonActive()) {
            infoBox.setVisible(autoConfirm);
            infoVisible = true;
        }
        rootGroup.setVisible(true);
        phase = 1;
    }

    /**
     * Sets a card link's value without moving it; invalid slots are skipped.
     */
    private void setSeatCard(int player, int card, int value) {
        int idx = cardSlot(player, card);
        if (idx >= 0) {
            cardDisplay.getLink(idx).showCard(value);
        }
    }

    /**
     * Starts one card move and raises pauseTimer to cover it. The fast path, used by
     * returnSeatCard, passes the deck point first and the slot point second; dealing and board
     * cards pass them the other way round. Fast timing grows with the card index: 700 * (6c + 7) /
     * 10 gives 490 for card 0 and 910 for card 1 before scaledDelay.
     */
    private void animateCard(int player, int card, int cardValue, boolean faceUp, boolean fast) {
        // Deck point: half the card image size, the same local point centerCard uses as a card's
        // rest position.
        float deckX = cardTheme.getIntrinsicWidth() * 0.5F;
        float deckY = cardTheme.getIntrinsicHeight() * 0.5F;

        int idx = cardSlot(player, card);
        DrawableElement slot = null;

        if (player < 0) {
            if (card >= 0 && card <= 4) {
                slot = communityCards[card];
            }
        } else {
            // A seat index above seatCount leaves slot null; card 0 uses the front placeholder,
            // any other card the back one.
            slot = (player > seatCount) ? null : ((card == 0) ? frontCards[player] : backCards[player]);
        }

        // The table's centerX and centerY point, put through convertPoints between this table and
        // the slot, becomes the other end of the move.
        float[] pos = { centerX, centerY };
        convertPoints(this, slot, pos);

        long delay;
        if (fast) {
            delay = 700L * (card * 6 + 7) / 10L;
            delay = scaledDelay(delay, 3, 1);
            cardDisplay.moveCard(idx, cardValue, deckX, deckY, pos[0], pos[1], faceUp, delay);
            game.getSoundPlayer().playSound(game.cardmuckSfx, 1);
        } else {
            delay = scaledDelay(800L, 3, 1);
            cardDisplay.moveCard(idx, cardValue, pos[0], pos[1], deckX, deckY, faceUp, delay);
            game.getSoundPlayer().playSound(game.carddealSfx, 1);
        }

        // Time until this move ends plus a tail. pauseTimer is only ever raised here, so it covers
        // the longest move in flight. The tail is about 1.5 frames: delay 800 at 29 fps gives
        // 888 + 50 = 938.
        long endTime = 10L * delay / 9L + 1500 / (AppBase.getInstance().getFps() + 1);
        if (endTime > pauseTimer) {
            pauseTimer = endTime;
        }
    }

    /**
     * Sends a hole card back along the fast path; it stays face up only when its link currently
     * has face state 0.
     */
    private void returnSeatCard(int player, int card, int cardValue) {
        int idx = cardSlot(player, card);
        animateCard(player, card, cardValue, cardDisplay.getLink(idx).getFaceState() == 0, true);
    }

    /**
     * Hides, releases and detaches a scroll view; null is ignored.
     */
    public static void disposeView(ScrollBox view) {
        if (view != null) {
            view.setShown(false);
            view.release();
            view.detach();
        }
    }

    /**
     * Closes the seat detail view: clears pending keys, detaches eventQueue as entering states 28
     * and 34 also does, returns the seat view to display mode 1 and forgets the focus.
     */
    private void clearFocusedSeat(AppBase app) {
        app.clearAllKeys();
        eventQueue.detach();
        focusedSeat.setDisplayMode(1);
        focusedSeat = null;
    }

    /**
     * Keeps the odds box at the left margin just above the bottom edge; when raised or when a
     * banner shows, it moves up by one control cell plus a margin, above the bottom buttons.
     */
    private void positionInfoBox(boolean raised) {
        float x = margin;
        float y = screenHeight - margin - infoBox.getScaledHeight();
        float top = raised || game.hasBanner() ? y - (cardHeight + margin) : y;
        infoBox.setPosition(x, top);
    }

    /**
     * Runs a few more trials and rewrites the second line only when the percentage changes. It
     * needs the odds box visible and stops adding trials once 1001 have run; an idle calculator is
     * restarted first. An average of 0.437 gives (int)43.7 = 43, and anything over 100 shows as
     * 100.
     */
    private void updateOdds(int iterations) {
        int percent = 100;
        if (infoBox != null && betCalculator != null && infoBox.isVisible() && betCalculator.getTrials() < 1001) {
            if (!betCalculator.isActive()) {
                updateBetCalculator();
            }
            betCalculator.simulate(iterations);
            int estimate = (int) (100.0F * betCalculator.getAverage());
            if (estimate <= 100) {
                percent = estimate;
            }
            if (percent != lastPercent) {
                lastPercent = percent;
                infoBox.setSecondLine(String.valueOf(percent));
            }
        }
    }

    /**
     * Takes a slot's card link off whatever holds it and parents it, centered, visible, on layer 7
     * and with face state -1, under the matching placeholder. Its scale is density * 1.2, so
     * density 1.5 gives 1.8.
     */
    private void resetCard(int player, int card) {
        int idx = cardSlot(player, card);
        if (idx >= 0) {
            ChainLink link = cardDisplay.getLink(idx);
            link.detach();
            link.resetPose();
            link.setCentered();
            link.setVisible(true);
            link.setLayer(7);
            link.setFaceState(-1);
            link.setScale(game.getDensity() * 1.2F);
            if (player < 0) {
                communityCards[card].addChild(link);
            } else if (card == 0) {
                frontCards[player].addChild(link);
            } else {
                backCards[player].addChild(link);
            }
        }
    }

    /**
     * Puts the link at half the card image size, the rest point inside its placeholder, which
     * animateCard also uses as the deck point.
     */
    private void centerCard(int player, int card) {
        int idx = cardSlot(player, card);
        if (idx >= 0) {
            ChainLink link = cardDisplay.getLink(idx);
            Vec2 point = pointBuffer;
            point.x = cardTheme.getIntrinsicWidth() * 0.5F;
            point.y = cardTheme.getIntrinsicHeight() * 0.5F;
            link.setPosition(pointBuffer.x, pointBuffer.y);
        }
    }

    /**
     * Fills a square, then fills an inset square inside it. The inset is size / 16 but at least 3:
     * size 80 gives 5 and an inner square of 70; size 32 gives 2, raised to 3.
     */
    private static void drawCorner(Renderer gfx, int x, int y, int size) {
        int inset = 3;
        int scaled = size >> 4;
        if (scaled >= 3) inset = scaled;
        gfx.fillRect(x, y, size, size);
        gfx.fillRect(x + inset, y + inset, size - (inset << 1), size - (inset << 1));
    }

    /**
     * Places a node by percentages 0 to 100 of the space left after a border on both sides. Screen
     * 800 wide, node 200, border 4: maxX = 800 - 8 - 200 = 592, and x = 50 gives 296 + 4 = 300.
     * With a banner in phase 0 the usable height loses one control cell so the node stays above
     * it.
     */
    private void positionLabel(Node node, int x, int y) {
        int border = 4;
        int scaled = screenHeight >> 16;
        if (scaled >= 4) border = scaled;
        int maxX = screenWidth - border * 2 - node.getWidth();
        int maxY = screenHeight - border * 2 - node.getHeight();
        int usableY = game.hasBanner() && phase == 0 ? maxY - cardHeight : maxY;
        node.setPosition(maxX * x / 100 + border, border + usableY * y / 100);
    }

    /**
     * Reads one key per call. Keys 0 to 4 commit fold, check, call, bet or raise only when
     * validated is true, then hide the controls; keys 5 and 6 step the raise up or down, 7 to 9
     * add one chip of each size, and the slider handle adjusts it further. With validated false
     * only the raise amount can change.
     */
    private void handleBetAction(AppBase app, boolean validated) {
        switch (app.consumeLastKey()) {
            case 0:
                // Folding also hides the human's cards.
                if (validated) {
                    hand.notifyAction(4, 0);
                    hideBetControls();
                    clearHandCards();
                    game.showBanner(false);
                }
                break;
            case 1:
                if (validated) {
                    hand.notifyAction(8, 0);
                    hideBetControls();
                    game.showBanner(false);
                }
                break;
            case 2:
                if (validated) {
                    hand.notifyAction(16, hand.getCallAmount());
                    hideBetControls();
                    game.showBanner(false);
                }
                break;
            case 3:
                if (validated) {
                    hand.notifyAction(32, raiseAmount);
                    hideBetControls();
                    game.showBanner(false);
                }
                break;
            case 4:
                if (validated) {
                    hand.notifyAction(64, raiseAmount);
                    hideBetControls();
                    game.showBanner(false);
                }
                break;
            case 5:
                // Moves a sixth of the way to the cap, rounded to a chip step: raise 100, cap 1000
                // and minBet 10 give (500 + 1000) / 6 = 250, which stays 250. Above five sixths of
                // the cap, or when rounding gives no change, it jumps to the cap.
                if (raiseAmount > maxBet * 5 / 6) {
                    raiseAmount = maxBet;
                } else {
                    int old = raiseAmount;
                    raiseAmount = roundToChipStep((raiseAmount * 5 + maxBet) / 6);
                    if (old == raiseAmount) {
                        raiseAmount = maxBet;
                    }
                }
                updateRaiseLabel();
                break;
            case 6:
                // Halves toward the minimum: with minBet 10, 250 >> 1 = 125 rounds to 150. At or
                // below an eighth of the cap, or when rounding leaves it unchanged, it drops to
                // minBet.
                if (raiseAmount <= maxBet / 8) {
                    raiseAmount = minBet;
                } else {
                    int old = raiseAmount;
                    raiseAmount = roundToChipStep(raiseAmount >> 1);
                    if (raiseAmount == old) {
                        raiseAmount = minBet;
                    }
                }
                updateRaiseLabel();
                break;
            case 7:
                // Adds the smallest chip's value rounded up to a multiple of minBet;
                // updateRaiseLabel then clamps the total.
                raiseAmount += roundToMinBet(ChipStack.denomValue(0));
                updateRaiseLabel();
                break;
            case 8: {
                int denomSmall = ChipStack.denomValue(1);
                // When the middle chip is worth at most three of the smallest, this button adds
                // twice its value instead of once.
                int step = denomSmall <= ChipStack.denomValue(0) * 3 ? denomSmall * 2 : denomSmall;
                int old = raiseAmount;
                raiseAmount = roundToMinBet(step) + old;
                updateRaiseLabel();
                break;
            }
            case 9:
                raiseAmount += roundToMinBet(ChipStack.denomValue(2));
                updateRaiseLabel();
                break;
            default:
                break;
        }

        // Dragging turns the handle's vertical offset into a slider fraction, upward raising it.
        // The raise is snapped down to a multiple of minBet, or set to the cap near the top; if
        // snapping leaves it unchanged, it moves one minBet in the drag direction so each drag
        // tick changes the amount.
        if (betLabel.isDragging()) {
            int old = raiseAmount;
            float delta = -betLabel.getOffsetY() / betSlider.getHeight();
            float sliderPos = betSlider.getFraction() + delta;
            // A fraction of 0.5 between minBet 20 and cap 220 gives (int)(0.5 * 200) + 20 = 120,
            // then 20 * (120 / 20) = 120.
            raiseAmount = (int) (sliderPos * (maxBet - minBet)) + minBet;
            if (raiseAmount >= maxBet - minBet) {
                raiseAmount = maxBet;
            } else {
                raiseAmount = minBet * (raiseAmount / minBet);
            }
            if (old == raiseAmount) {
                if (delta > 0.0F) {
                    raiseAmount += minBet;
                } else {
                    raiseAmount -= minBet;
                }
            }
            updateRaiseLabel();
            // The press is consumed during a drag, so the branch below does not also lower the
            // raise for the same press.
            app.consumeKeyPress(betLabel.getPressValue());
        } else if (app.consumeKeyPress(betLabel.getPressValue())) {
            raiseAmount -= minBet;
            updateRaiseLabel();
        }
    }

    /**
     * Rounds to a multiple of 250 when minBet is 50 or more, else of 50, then up to a multiple of
     * minBet. The offsets round up from just under half a step: with the 250 step, 374 gives 500 /
     * 250 * 250 = 500, while 373 gives 250.
     */
    private int roundToChipStep(int value) {
        return roundToMinBet(minBet >= 50 ? (value + 126) / 250 * 250 : (value + 26) / 50 * 50);
    }

    /**
     * Rounds up to a multiple of minBet, with at least minBet: minBet 20 and value 45 give 20 *
     * ((20 + 44) / 20) = 60.
     */
    private int roundToMinBet(int value) {
        return value < minBet ? minBet : minBet * ((minBet + value - 1) / minBet);
    }

    /**
     * Sets the zoom limit so the pot label and every seat panel center fit the view height less a
     * fifth of a control cell. The ±100000 starting bounds are replaced by the label's y. Eight or
     * more seats allow 20% more and the result is capped at 1.3: view 600, cell 50 and spread 400
     * give (600 - 10) / 400 = 1.475, capped to 1.3.
     */
    protected final void fitTableZoom() {
        float bottom = -100000.0F;
        float labelY = totalLabel.getY();
        if (labelY > -100000.0F) bottom = labelY;
        float top = !(labelY < 100000.0F) ? 100000.0F : labelY;

        for (int i = 0; i < seatCount; i++) {
            if (seatViews[i] != null) {
                float d = seatViews[i].panel.getY() + seatViews[i].panel.getHeight() * 0.5F;
                if (d > bottom) bottom = d;
                if (d < top) top = d;
            }
        }

        float zoom = (animator.getHeight() - cardHeight * 0.2F) / (bottom - top);
        if (seatCount >= 8) zoom *= 1.2F;
        float limited = zoom > 1.3F ? 1.3F : zoom;
        animator.setMaxScale(limited);
    }

    /**
     * Stops the main machine by setting state -1, then returns every board and hole card link to
     * its placeholder and gives each a value from cardDeck.nextInt(52).
     */
    public final void dealRandomCards() {
        eventQueue.setState(-1);

        if (cardDeck == null) {
            cardDeck = new SeededRandom();
            cardDeck.reseedFromClock();
        }

        for (int i = 0; i <= 4; i++) {
            resetCard(-1, i);
            centerCard(-1, i);
            setSeatCard(-1, i, cardDeck.nextInt(52));
        }

        for (int i = 0; i < seatCount; i++) {
            resetCard(i, 0);
            resetCard(i, 1);
            centerCard(i, 0);
            centerCard(i, 1);
            setSeatCard(i, 0, cardDeck.nextInt(52));
            setSeatCard(i, 1, cardDeck.nextInt(52));
        }
    }

    /**
     * Runs one lesson command, reading its operands from data in order. Only 811 returns 1; the
     * rest return 0 and report failures through data.onError. Commands that show a box open an
     * overlay state through queueEvent.
     */
    @Override
    public final int runCommand(int command, ScriptContext data) {
        boolean result = true;

        switch (command) {
            case 801:
                lessonVersion = data.nextCode();
                // Only version 1 is accepted. The error is reported, but the menu's insets are
                // still reset.
                if (lessonVersion <= 0 || lessonVersion > 1) {
                    data.onError("Invalid Lesson version");
                }
                textBox.resetInsets();
                break;
            case 802:
                break;
            // Sets the hand's card order from the command's data.
            case 803: {
                int[] cards = data.getData();
                hand.setDeck(cards);
                break;
            }
            // Text box at x and y percent of the free screen space, then overlay state 32.
            case 804: {
                int x = data.nextCode();
                int y = data.nextCode();
                String text = data.getString(data.nextCode());
                if (text != null) {
                    positionLabel(textBox, x, y);
                    textBox.setText(text);
                    queueEvent(32);
                    break;
                }
                data.onError("Failed text box");
                break;
            }
            // Like 804 for the talk box, with an anchor shape, then overlay state 33.
            case 805: {
                int x = data.nextCode();
                int y = data.nextCode();
                int anchor = data.nextCode();
                String text = data.getString(data.nextCode());
                if (text != null) {
                    positionLabel(talkBox, x, y);
                    talkBox.setText(text);
                    talkBox.setShapeType(anchor);
                    queueEvent(33);
                    break;
                }
                data.onError("Failed talk box");
                break;
            }
            // Talk box at one of nine preset spots, 0 to 8, set around the control cells; any
            // other value fails. The local margin is height / 16 + 1, so a 64-high box gets 5.
            case 806: {
                int pos = data.nextCode();
                String text = data.getString(data.nextCode());
                if (text != null) {
                    TalkBox box = talkBox;
                    int w = box.getWidth();
                    int h = box.getHeight();
                    int margin = (h >> 4) + 1;
                    int anchor = 3;
                    // The labeled block lets an unknown position skip placement and reach the
                    // error below.
                    anchored: {
                        int x;
                        int y;
                        switch (pos) {
                            case 0:
                                x = cardWidth + margin;
                                y = cardHeight + margin;
                                anchor = 1;
                                break;
                            case 1:
                                x = cardWidth + margin;
                                y = screenHeight - cardHeight - margin - h;
                                anchor = 4;
                                break;
                            case 2:
                                x = screenWidth - cardWidth - margin - w;
                                y = screenHeight - cardHeight - margin - h;
                                break;
                            case 3:
                                x = (screenWidth >> 1) + margin * 2 - w;
                                y = cardHeight + margin;
                                anchor = 2;
                                break;
                            case 4:
                                x = cardWidth + margin;
                                // Parsed as (screenHeight - h) >> 1, which centers the box
                                // vertically.
                                y = screenHeight - h >> 1;
                                anchor = 1;
                                break;
                            case 5:
                                x = screenWidth - (cardWidth >> 1) - margin - w;
                                y = screenHeight - h >> 1;
                                anchor = 2;
                                break;
                            case 6:
                                x = screenWidth - cardWidth - margin - w;
                                y = screenHeight - cardHeight - margin - h - (cardHeight >> 1);
                                break;
                            case 7:
                                x = screenWidth - cardWidth - margin - w;
                                y = cardHeight + margin;
                                anchor = 2;
                                break;
                            case 8:
                                x = cardWidth + margin;
                                y = screenHeight - cardHeight - margin - h - (cardHeight >> 1);
                                anchor = 4;
                                break;
                            default:
                                result = false;
                                break anchored;
                        }
                        // Keeps the corner between margin and the screen size less margin on each
                        // axis.
                        if (x < margin) x = margin;
                        if (y < margin) y = margin;
                        int clampedX = x > screenWidth - margin ? screenWidth - margin : x;
                        int clampedY = y > screenHeight - margin ? screenHeight - margin : y;
                        box.setShapeType(anchor);
                        box.setPosition(clampedX, clampedY);
                    }
                    if (result) {
                        talkBox.setText(text);
                        queueEvent(33);
                        break;
                    }
                }
                data.onError("Failed talk box anchored");
                break;
            }
            case 807:
                // The script pauses until the hand reaches this state. waitPlayer -1 accepts any
                // active player.
                waitStep = data.nextCode();
                waitPlayer = -1;
                idleTime = 0L;
                break;
            // Waits for a step and also for a specific seat to be current.
            case 808:
                waitStep = data.nextCode();
                waitPlayer = data.nextCode();
                idleTime = 0L;
                break;
            case 809:
                // waitStep is -1 after every script step. This makes advanceFrame step again once
                // the round is over or it is the human's turn.
                waitPlayer = 99;
                idleTime = 0L;
                break;
            // Makes the current player act for the script. type -1 folds; 0 checks, or calls when
            // checking is not allowed; -99 bets or raises all chips; a positive type bets or
            // raises that many units, a raise being lifted to the minimum raise (unit 10 and type
            // 3 give 30). 1073741824 marks an action the hand does not allow and becomes an error.
            case 810: {
                int type = data.nextCode();
                selectActiveSeat();
                int allowed = hand.getValidActions();
                int actionType;
                int amount;
                if (type == -1) {
                    actionType = 4;
                    amount = 0;
                } else if (type == 0) {
                    if ((allowed & 8) != 0) {
                        actionType = 8;
                        amount = 0;
                    } else if ((allowed & 0x10) != 0) {
                        actionType = 16;
                        amount = hand.getCallAmount();
                    } else {
                        actionType = 1073741824;
                        amount = 0;
                    }
                } else if (type == -99) {
                    if ((allowed & 0x20) != 0) {
                        actionType = 32;
                        amount = activePlayer.getChips();
                    } else if ((allowed & 0x40) != 0) {
                        actionType = 64;
                        amount = activePlayer.getChips();
                    } else {
                        actionType = 1073741824;
                        amount = 0;
                    }
                } else if (type > 0) {
                    if ((allowed & 0x20) != 0) {
                        actionType = 32;
                        amount = hand.getUnit() * type;
                    } else if ((allowed & 0x40) != 0) {
                        actionType = 64;
                        amount = hand.getUnit() * type;
                        if (amount < hand.getMinRaise()) {
                            amount = hand.getMinRaise();
                        }
                    } else {
                        actionType = 1073741824;
                        amount = 0;
                    }
                } else {
                    actionType = 1073741824;
                    amount = 0;
                }
                if (actionType == 1073741824) {
                    result = false;
                } else {
                    hand.notifyAction(actionType, amount);
                }
                if (!result) {
                    data.onError("Invalid action value");
                    break;
                }
                // Recording the step and seat holds the script until the model moves past this
                // action.
                actionStep = hand.getStep();
                actionPlayer = hand.getCurrentSeat();
                break;
            }
            // The one command that returns 1.
            case 811:
                return 1;
            // Demonstrates the controls: 84 is 0x40 | 0x10 | 0x4, so raise, call and fold show,
            // with call 10 and raises from 10 to 1000. Phase 2 then replaces the 1 set by
            // setBetOptions, so advanceFrame does not commit presses.
            case 813:
                setBetOptions(84, 10, 10, 1000);
                clearHandCards();
                phase = 2;
                break;
            case 814:
                hideBetControls();
                game.showBanner(false);
                break;
            // Swaps phases 2 and 3; other phases are left alone.
            case 815:
                if (phase == 2) {
                    phase = 3;
                } else if (phase == 3) {
                    phase = 2;
                }
                break;
            // Shows up to five cards inside the text box. Each value picks a face state: below 0
            // gives -1, 0 to 51 state 0 with that card, 52 to 103 state -4 with value - 52 (60
            // gives card 8), above 103 state -3. Missing entries get -2.
            case 816: {
                textBox.setBottomOffset(lessonCardOffset);
                lessonCardBoard.setVisible(true);
                int[] faces = data.getTable(data.nextCode());
                for (int i = 0; i < 5; i++) {
                    if (i < faces.length) {
                        if (faces[i] < 0) {
                            cardFaces[i].setFaceState(-1);
                        } else if (faces[i] > 103) {
                            cardFaces[i].setFaceState(-3);
                        } else if (faces[i] > 51) {
                            cardFaces[i].setFaceState(-4);
                            cardFaces[i].setCard(faces[i] - 52);
                        } else {
                            cardFaces[i].setFaceState(0);
                            cardFaces[i].setCard(faces[i]);
                        }
                    } else {
                        cardFaces[i].setFaceState(-2);
                    }
                }
                break;
            }
            // Hides the card board and resets the text box insets that 816 changed.
            case 817:
                textBox.resetInsets();
                lessonCardBoard.setVisible(false);
                break;
            // Shows one card in the human's row; slots outside 0 to 6 are ignored.
            case 818: {
                int cardValue = data.nextCode();
                int slot = data.nextCode();
                if (slot >= 0 && slot < 7) {
                    handCards[slot].showCard(cardValue);
                    handCards[slot].setVisible(true);
                    handBackground.setVisible(true);
                }
                break;
            }
            // Drives the odds box: over 100 hides it; 0 to 100 shows that fixed number when
            // autoConfirm is set; a negative value sets pendingInfo so live odds keep updating.
            case 819: {
                int confirmTime = data.nextCode();
                if (infoBox != null) {
                    if (confirmTime > 100) {
                        infoBox.setVisible(false);
                        infoVisible = false;
                        break;
                    }
                    if (!infoBox.isVisible()) {
                        infoBox.setVisible(true);
                        infoVisible = true;
                    }
                    pendingInfo = false;
                    if (confirmTime >= 0 && confirmTime <= 100) {
                        if (infoBox != null && autoConfirm) {
                            int shown = 100;
                            if (confirmTime <= 100) {
                                shown = confirmTime;
                            }
                            int clamped = shown < 0 ? 0 : shown;
                            infoBox.setSecondLine(String.valueOf(clamped));
                            infoBox.setActive(true);
                            infoVisible = true;
                            positionInfoBox(true);
                        }
                        break;
                    }
                    pendingInfo = true;
                }
                break;
            }
            // Starts a new deal when the model allows it and resets the table into state 1.
            case 820:
                if (hand.beginDeal()) {
                    eventQueue.setState(1);
                    hideBetControls();
                    clearHandCards();
                    hideAllMessages();
                    potChips.clear();
                    game.showBanner(false);
                }
                break;
            // Moves the dealer to the given seat.
            case 821: {
                int dealerSeat = data.nextCode();
                hand.shiftDealer(dealerSeat);
                break;
            }
            case 822:
                fastMode = !fastMode;
                break;
            // A slow speed halves the lesson pace, so 5 becomes 2.
            case 823:
                turnDelay = data.nextCode();
                if (speed <= 0) {
                    turnDelay >>= 1;
                }
                break;
            // Shows the call button with the current player's amount to call, without offering
            // other actions.
            case 824: {
                Player human = hand.getCurrentPlayer();
                if (human != null) {
                    int amount = hand.getAmountToCall(human);
                    actionButtons[2].setActive(true);
                    actionButtons[2].setWrappedText(callLabel + "\n$" + amount, true);
                    actionButtons[2].scaleDown(fontScale);
                    positionInfoBox(true);
                }
                break;
            }
            // Hides the call button and lowers the odds box again.
            case 825:
                actionButtons[2].setActive(false);
                positionInfoBox(false);
                break;
            case 826:
                textBox.resetInsets();
                break;
            default:
                data.onError("Game Factory command not recognised");
                break;
        }
        return 0;
    }

    /**
     * Only stores the value for getLayer.
     */
    @Override
    public final void setLayer(int layer) {
        this.layer = layer;
    }

    /**
     * Builds no state machines or card pool; only the public constructor sets those up.
     */
    private TableManager() {
    }

    /**
     * Builds both machines with this as listener, rounds the seat count up to 4, 6, 8 or 12 (3
     * becomes 4, 5 becomes 6, 7 becomes 8, 9 and more become 12), and sizes the card pool for that
     * count.
     */
    public TableManager(int tableWidth, int tableHeight, int seatCount, ChainSet cardDisplay, PlayPoker game) {
        eventQueue = new StateMachine(this, false);
        lessonEvents = new StateMachine(this, false);
        this.seatCount = seatCount;
        this.tableWidth = tableWidth;
        this.tableHeight = tableHeight;
        this.cardDisplay = cardDisplay;
        this.game = game;

        if (this.cardDisplay == null) {
            Log.error("Table Display must set valid card display agent");
        }

        if (this.seatCount <= 4) {
            this.seatCount = 4;
        } else if (this.seatCount <= 6) {
            this.seatCount = 6;
        } else if (this.seatCount > 8) {
            this.seatCount = 12;
        } else {
            this.seatCount = 8;
        }

        // Allows two hole cards per seat plus five community cards, the layout cardSlot
        // addresses. Eight seats need 21 slots.
        cardDisplay.setCapacity(this.seatCount * 2 + 5);
    }

    /**
     * Builds the screen-space controls and needs the skin from setupBoard. Fold sits top left,
     * check and call bottom left, bet and raise bottom right, the largest raise top right and the
     * smallest raise above bet, with a column of three chip buttons, shaded strips, the raise
     * slider and seven hand card slots. Everything ends hidden.
     */
    public final void setupTable(int screenWidth, int screenHeight, Widget buttonTemplate, Widget markerTemplate,
                        ResourceValue[] chipTextures, ResourceValue handTexture,
                        ResourceValue infoTexture, ResourceManager strings) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;

        rootGroup.markDetached();
        rootGroup.setPosition(0.0F, 0.0F);
        rootGroup.setSize(screenWidth, screenHeight);

        // A 960-wide screen with skin factor 1 gives a style factor of 2.
        float styleFactor = scaleForScreen(skin, this.screenWidth);
        buttonTemplate.setZoom(styleFactor);
        margin = (int) (4.0F * (2.0F * styleFactor + 1.0F) * 0.333F + 0.5F) + 1;
        sliderPadding = (int) ((styleFactor + 1.0F) * 8.0F * 0.5F + 0.5F) + 4;

        callLabel = strings.getString("sCALL");
        // Button indexes: 0 fold, 1 check, 2 call, 3 bet, 4 raise, 5 largest raise, 6 smallest
        // raise, 7 to 9 chip buttons; handleBetAction reads the same numbers.
        actionButtons[0] = createButton(0, buttonTemplate, strings.getString("sFLD"));
        actionButtons[1] = createButton(1, buttonTemplate, strings.getString("sCHK"));
        actionButtons[2] = createButton(2, buttonTemplate, callLabel);
        actionButtons[3] = createButton(3, buttonTemplate, strings.getString("sBET"));
        actionButtons[4] = createButton(4, buttonTemplate, strings.getString("sRSE"));
        actionButtons[5] = createButton(5, buttonTemplate, "$000");
        actionButtons[6] = createButton(6, buttonTemplate, "$000");
        actionButtons[7] = createButton(7, buttonTemplate, null);
        actionButtons[7].setBackgroundFrom(chipTextures[0]);
        actionButtons[8] = createButton(8, buttonTemplate, null);
        actionButtons[8].setBackgroundFrom(chipTextures[1]);
        actionButtons[9] = createButton(9, buttonTemplate, null);
        actionButtons[9].setBackgroundFrom(chipTextures[2]);

        // Chip buttons size from their images at 1 / density, so their pixel size does not grow
        // with screen density.
        float scale = 1.0F / AppBase.getInstance().getDensity();
        actionButtons[7].sizeFromDrawableUniform(scale);
        actionButtons[8].sizeFromDrawableUniform(scale);
        actionButtons[9].sizeFromDrawableUniform(scale);

        actionButtons[0].setFlags(257);
        actionButtons[1].setFlags(4097);
        actionButtons[2].setFlags(4097);
        actionButtons[3].setFlags(16);
        actionButtons[4].setFlags(16);
        actionButtons[5].setFlags(272);
        actionButtons[6].setFlags(16);
        actionButtons[7].setFlags(8721);
        actionButtons[8].setFlags(8977);
        actionButtons[9].setFlags(8977);

        fontScale = (skin.getScaleFactor() + 2.0F) * 0.297F;

        int left = margin;
        int top = margin;
        int availHeight = this.screenHeight - margin * 2;
        int availWidth = this.screenWidth - margin * 2;
        int actionWidth = (int) (buttonTemplate.getScaledWidth() + 0.99F);
        int actionHeight = (int) (buttonTemplate.getScaledHeight() + 0.99F);

        // One control cell: a button plus a margin on each side.
        cardWidth = margin * 2 + actionWidth;
        cardHeight = margin * 2 + actionHeight;

        // Scales the hand background so its height matches one control cell.
        float infoScale = (float) (margin * 2 + actionHeight) / handTexture.getIntrinsicHeight();

        handBackground = new Widget();
        handBackground.setBackgroundFrom(handTexture);
        handBackground.setLayer(12);
        handBackground.sizeFromDrawable(infoScale, infoScale);
        handBackground.setVisible(false);
        handBackground.setUpsideDown();
        handBackground.setPosition((this.screenWidth - handBackground.getScaledWidth()) * 0.5F - handBackground.getScaledWidth(),
                -handBackground.getScaledHeight());
        rootGroup.addChild(handBackground);

        infoBox = new Widget(buttonTemplate);
        infoBox.setBackgroundFrom(infoTexture);
        infoBox.setFont(skin.getCaptionTexture());
        infoBox.setPadding(2, 2, 2, 2);
        infoBox.setWrappedText(strings.getString("sODSP") + "\n99", true);
        infoBox.setLayer(13);
        rootGroup.addChild(infoBox);

        infoVisible = false;
        // Temporary spot to the right of the bottom-left buttons; positionInfoBox moves it later.
        infoBox.setPosition(left + actionWidth + 3, top + availHeight - actionHeight);

        // Starting a simulation needs hand; if setHand has not run yet, updateBetCalculator does
        // nothing here.
        betCalculator = new AnalysisAgent();
        updateBetCalculator();

        actionButtons[0].setPosition(left, top);
        actionButtons[1].setPosition(left, top + availHeight - actionHeight);
        actionButtons[2].setPosition(left, top + availHeight - actionHeight);
        actionButtons[3].setPosition(left + availWidth - actionWidth, top + availHeight - actionHeight);
        actionButtons[4].setPosition(left + availWidth - actionWidth, top + availHeight - actionHeight);
        actionButtons[5].setPosition(left + availWidth - actionWidth, top);
        actionButtons[6].setPosition(left + availWidth - actionWidth, top + availHeight - actionHeight * 2 - margin * 2);

        // The chip column fits between the top and bottom button rows and the odds box, and
        // freeVertical is a third of what is left. If it exceeds a chip container, chipSize is
        // their average and the spare space widens the first gap: container 40 and free 60 give
        // chipSize 50 and gap + 20. Otherwise the chips shrink so one fits in freeVertical.
        int chipLabelWidth = (int) (actionButtons[7].getScaledWidth() + 0.99F);
        int chipLabelHeight = (int) (actionButtons[7].getScaledHeight() + 0.99F);
        int gap = cardHeight + margin;
        int freeVertical = (availHeight - gap * 2 - infoBox.getHeight() - 3 - margin) / 3;
        int containerHeight = margin * 2 + chipLabelHeight;

        int chipSize;
        if (freeVertical > containerHeight) {
            chipSize = containerHeight + freeVertical >> 1;
            gap += (freeVertical - chipSize) * 2;
        } else {
            scale = freeVertical / (containerHeight * 1.0F) * scale;
            actionButtons[7].sizeFromDrawableUniform(scale);
            actionButtons[8].sizeFromDrawableUniform(scale);
            actionButtons[9].sizeFromDrawableUniform(scale);
            chipSize = freeVertical;
        }

        int x;
        // Chips wider than a cell less 6 shrink to fit and sit 3 in; narrower ones are centered.
        if (chipLabelWidth > cardWidth - 6) {
            float fitted = scale * ((cardWidth - 6) / (chipLabelWidth * 1.0F));
            actionButtons[7].sizeFromDrawableUniform(fitted);
            actionButtons[8].sizeFromDrawableUniform(fitted);
            actionButtons[9].sizeFromDrawableUniform(fitted);
            x = 3;
        } else {
            x = (cardWidth - 6 - chipLabelWidth) / 2;
        }

        // Largest chip at the top, then the middle one, then the smallest, chipSize apart.
        actionButtons[9].setPosition(x, gap);
        gap += chipSize;
        actionButtons[8].setPosition(x, gap);
        actionButtons[7].setPosition(x, gap + chipSize);

        panelShapes = new ShapeNode();
        panelShapes.setLayer(10);
        panelShapes.setPosition(0, 0);
        rootGroup.addChild(panelShapes);

        // Three translucent strips behind the left column, right column and top row, shown with
        // the controls.
        int fadeColor = ColorUtils.withAlpha(skin.getColor(0), 0.4F);
        panelShapes.addRect(0, 0, cardWidth, this.screenHeight, fadeColor);
        panelShapes.addRect(this.screenWidth - cardWidth, 0, cardWidth, this.screenHeight, fadeColor);
        panelShapes.addRect(cardWidth, 0, this.screenWidth - cardWidth * 2, cardHeight, fadeColor);
        panelShapes.setVisible(false);

        betSlider = new DataDisplay(1, null);
        betLabel = new Widget(markerTemplate, "$000");

        // The slider fills the height between two betHeight spacings, less a button and two
        // margins, positioned within the right column.
        int betHeight = margin * 5 + actionHeight;
        betSlider.setSizeByMode(this.screenHeight - betHeight * 2 - actionHeight - margin * 2, sliderPadding);
        betSlider.setPosition(availWidth - (actionWidth >> 1), betHeight);
        betSlider.setLayer(13);
        rootGroup.addChild(betSlider);

        betLabel.setLayer(14);
        betLabel.setVisible(true);
        betLabel.setColorAndSize(-5592321, actionWidth - 2, actionHeight >> 1);
        betLabel.configure(6, 50, null);
        betLabel.setDefaultRepeat();
        betSlider.setChild(betLabel);
        betSlider.setFraction(0.0F);
        betLabel.setFlags(8208);

        // Registers the handle and all ten buttons for touch input; press value 303 identifies the
        // handle's press.
        game.addTouch(betLabel);
        betLabel.setPressValue(303);

        for (int i = 0; i < 10; i++) {
            game.addTouch(actionButtons[i]);
        }

        handCards = new ChainLink[7];
        ResourceValue cardImage = cardDisplay.getCardSheet();
        for (int i = 0; i < 7; i++) {
            ChainLink bet = new ChainLink(cardImage);
            bet.setCardHeight(actionHeight);
            // i - 3.5 spreads the seven cards around the middle of the usable width, 3 pixels
            // apart.
            bet.setPosition(left + availWidth * 0.5F + (i - 3.5F) * (bet.getScaledWidth() + 2 + 1), top);
            bet.setFaceState(0);
            bet.setVisible(false);
            bet.setLayer(13);
            rootGroup.addChild(bet);
            handCards[i] = bet;
        }

        // Starts with everything hidden; both calls use the widgets made above, so they must come
        // last.
        hideBetControls();
        clearHandCards();
    }

    /**
     * Called each frame for the current state. Most states do their setup on the first tick, while
     * holdTimer is -1, then set it to 0 so later ticks can wait on it.
     */
    @Override
    public final void onStateTick(int state, long elapsed) {
        switch (state) {
            // Start of a hand: the first tick runs the model's actions, puts the dealer button
            // beside the dealer's seat (0.55 of cardScale back and 0.65 sideways), clears the pot
            // and plays the shuffle sound; later ticks advance once scaledDelay(1000) passes, one
            // second at normal speed.
            case 1:
                if (holdTimer < 0L) {
                    hand.runActions();
                    int dealer = hand.getDealer();
                    int idx = hand.players[dealer].getSeat();
                    float px = seatX[idx] - this.cardScale * seatCos[idx] * 0.55F - this.cardScale * seatSin[idx] * 0.65F;
                    float rowY = seatY[idx] - this.cardScale * seatSin[idx] * 0.55F;
                    float py = seatCos[idx] * this.cardScale * 0.65F + rowY;
                    float buttonX = px - dealerButton.getWidth() * 0.5F;
                    float buttonY = py - dealerButton.getHeight() * 0.5F;
                    dealerButton.setPosition(buttonX, buttonY);
                    dealerButton.setVisible(true);
                    dealerButton.setLayer(5);
                    potChips.clear();
                    totalLabel.setTextWithNumber("$", 0);
                    holdTimer = 0L;
                    game.getSoundPlayer().playSound(game.shuffleSfx, 1);
                    break;
                }
                if (holdTimer > scaledDelay(1000L, 3, 2)) {
                    advanceGame();
                }
                break;

            // Steps with nothing to show run the model's actions and move on in one tick.
            case 2:
            case 6:
            case 11:
            case 14:
            case 17:
                hand.runActions();
                advanceGame();
                break;

            // Betting rounds. While the human is choosing in phase 1 only the odds update;
            // otherwise each action is shown on the seat's label, then after a pause the chips go
            // to the pot and the game advances.
            case 3:
            case 7:
            case 12:
            case 15:
            case 18: {
                if (hand.isAwaitingChoice() && phase == 1) {
                    if (!isLessonActive()) {
                        updateOdds(20);
                    }
                    break;
                }
                // In an endgame a pending choice is answered with a check, so the hand runs on
                // without input.
                if (hand.isAwaitingChoice() && hand.isEndgame()) {
                    hand.notifyAction(8, 0);
                }
                hand.runActions();
                if (hand.isInProgress()) {
                    if (hand.isEndgame()) {
                        advanceGame();
                    } else if (holdTimer < 0L) {
                        selectActiveSeat();
                        InfoBox label = seatBetLabels[activeSeatIndex];
                        GameSession session = seatViews[activeSeatIndex];
                        label.setVisible(true);
                        currentBet = activeAction.getAmount();
                        if (activeAction.getStatus() == 1) {
                            label.setTextWithNumber("Small Blind $", activeAction.getAmount());
                        } else if (activeAction.getStatus() == 2) {
                            label.setTextWithNumber("Big Blind $", activeAction.getAmount());
                        } else if (activeAction.getStatus() == 4) {
                            label.setText("FOLD");
                            returnSeatCard(activeSeatIndex, 0, activePlayer.getHoleCards()[0]);
                            returnSeatCard(activeSeatIndex, 1, activePlayer.getHoleCards()[1]);
                            session.showMessage(game.getResourceManager().getString("sFLDU"));
                            if (activePlayer.isSittingOut()) {
                                infoBox.setActive(false);
                                infoVisible = false;
                            } else {
                                updateBetCalculator();
                                infoVisible = true;
                            }
                            currentBet = 0;
                        } else if (activeAction.getStatus() == 8) {
                            label.setText("CHECK");
                            game.getSoundPlayer().playSound(game.whooshSfx, 2);
                            currentBet = 0;
                        } else if (activeAction.getStatus() == 16) {
                            label.setTextWithNumber("CALL $", activeAction.getAmount());
                        } else if (activeAction.getStatus() == 32) {
                            label.setTextWithNumber("BET $", activeAction.getAmount());
                        } else if (activeAction.getStatus() == 64) {
                            // A raise label shows the amount above the call part.
                            label.setTextWithNumber("RAISE $", activeAction.getAmount() - activeAction.getCallPart());
                        } else if (activeAction.getStatus() == 128) {
                            if (activeAction.getAmount() > 0) {
                                label.setTextWithNumber("ALL IN $", activeAction.getAmount());
                            } else {
                                label.setText("ALL IN");
                            }
                        } else if (activeAction.getStatus() == 536870912) {
                            label.setText("NO BET ERR");
                        } else if (activeAction.getStatus() == 1073741824) {
                            label.setText("ILLEGAL ERR");
                        }
                        holdTimer = 0L;
                    } else if (holdTimer > scaledDelay(3000L, turnDelay > 0 ? 6 : 3, 8)) {
                        seatBetLabels[activeSeatIndex].setVisible(false);
                        totalLabel.setVisible(true);
                        totalLabel.setTextWithNumber("$", hand.getPot());
                        if (currentBet > 0) {
                            GameSession session = seatViews[activeSeatIndex];
                            seatChips[activeSeatIndex].remove(currentBet, this.chipValues);
                            session.showChipChange(-activePlayer.getHandNet());
                        }
                        // Sound by chip count: the counts in chipValues are summed; 1 chip picks
                        // one sound, 2 or 3 another, 4 or more a third.
                        if (currentBet > 0) {
                            int chipCount = 0;
                            for (int i = 0; i < this.chipValues.length; i++) {
                                chipCount += this.chipValues[i];
                            }
                            if (chipCount == 1) {
                                game.getSoundPlayer().playSound(game.onechipAltSfx, 2);
                            } else if (chipCount < 4) {
                                game.getSoundPlayer().playSound(game.twochipSfx, 2);
                            } else {
                                game.getSoundPlayer().playSound(game.manychipsSfx, 2);
                            }
                            potChips.add(currentBet, this.chipValues);
                        }
                        // Back to -1 so the next action gets its own first tick.
                        holdTimer = -1L;
                        advanceGame();
                    }
                }
                if (!isLessonActive()) {
                    updateOdds(10);
                }
                break;
            }

            // Hole card dealing, one card per tick about 400 ms apart, starting one player after
            // the dealer, wrapping, and ending with the dealer. State 4 deals card 0 and state 5
            // card 1.
            case 4:
            case 5: {
                hand.runActions();
                // holdTimer is -1 on entry, so the first card goes at once.
                if (holdTimer >= 0L && holdTimer <= scaledDelay(400L, 3, 1)) {
                    break;
                }
                boolean finished;
                if (revealSeatIndex < 0) {
                    finished = true;
                } else {
                    Player revealed = hand.players[revealSeatIndex];
                    int showCard = revealed.getHoleCards()[revealCardIndex];
                    int seatState = revealed.getPlayerId();
                    // Face up only for the human (player id -2), or for player id -1 at index 0.
                    boolean faceUp = seatState == -2 | (seatState == -1 && revealSeatIndex == 0);
                    animateCard(revealed.getSeat(), revealCardIndex, showCard, faceUp, false);
                    if (revealSeatIndex == hand.getDealer()) {
                        revealSeatIndex = -1;
                    } else {
                        // advance to next card slot
                        revealSeatIndex++;
                        if (revealSeatIndex == hand.playerCount) {
                            revealSeatIndex = 0;
                        }
                    }
                    finished = false;
                }
                if (finished) {
                    // State 5 waits for the last move to end before advancing; state 4 advances at
                    // once.
                    if (state != 4 && pauseTimer >= 0L) {
                        break;
                    }
                    advanceGame();
                    break;
                }
                holdTimer = 0L;
                break;
            }

            // Board cards: the first tick sends one community card, slot round - 2 with
            // board[round]; later ticks advance once every move has ended.
            case 8:
            case 9:
            case 10:
            case 13:
            case 16:
                if (holdTimer < 0L) {
                    hand.runActions();
                    holdTimer = 0L;
                    int street = hand.getRound();
                    animateCard(-1, street - 2, hand.getBoard()[street], true, false);
                    break;
                }
                if (pauseTimer < 0L) {
                    advanceGame();
                }
                break;

            case 19:
                hand.runActions();
                advanceGame();
                break;

            // Results: the first tick runs the model's actions; after two seconds the table hides
            // and the results menu is filled; once the menu is visible, ticks go to its input.
            case 20:
                if (holdTimer < 0L) {
                    hand.runActions();
                    holdTimer = 0L;
                    break;
                }
                if (menuDialog.isVisible()) {
                    menuDialog.onInputTick(game, elapsed);
                    break;
                }
                if (holdTimer > scaledDelay(2000L, 3, 3) && menuDialog != null) {
                    hideBetControls();
                    clearHandCards();
                    setVisible(false);
                    rootGroup.setVisible(true);
                    tableBackdrop.detach();
                    rootGroup.addChild(tableBackdrop);
                    int count = hand.playerCount;
                    menuDialog.setShown(true);
                    if (menuDialog.isScrollable()) {
                        menuDialog.setExpanded(true);
                    }
                    // Clears old flash marks, then fills one row per player in the order given by
                    // getSeatOrder.
                    for (int i = 0; i < menuDialog.getItemCount(); i++) {
                        menuDialog.getItem(i).clearFlash();
                    }
                    boolean showdown = hand.isShowdown();
                    for (int i = 0; i < count; i++) {
                        seatViews[hand.players[i].getSeat()].showChipChange(hand.players[i].getHandNet());
                        Player ranked = hand.players[hand.getSeatOrder(i)];
                        Widget entry = menuDialog.getItem(i);
                        entry.setNormal();
                        entry.setText(ranked.getName());
                        entry.setScale(1.0F);
                        entry.scaleDown(0.95F);
                        Node row = entry.firstChild();
                        Node child = row.firstChild();
                        // Each row's first seven children are card links and the eighth shows the
                        // player's net.
                        for (int slot = 0; child != null && slot < 8; child = row.nextChild(), slot++) {
                            if (slot < 7) {
                                ChainLink link = (ChainLink) child;
                                int cardValue = ranked.getHoleCards()[slot];
                                if (cardValue == -1) {
                                    link.setVisible(false);
                                } else {
                                    link.setCard(cardValue);
                                    // Folded players' cards get -4 if sitting out, else -1;
                                    // without a showdown the first two cards of a player who
                                    // stayed in get -3 when autoConfirm is off; at showdown cards
                                    // after index 4 get -4; the rest get 0.
                                    if (ranked.getHand().getStatus() == 4) {
                                        if (ranked.isSittingOut()) {
                                            link.setFaceState(-4);
                                        } else {
                                            link.setFaceState(-1);
                                        }
                                    } else if (!showdown && slot < 2 && !ranked.isSittingOut() && !autoConfirm) {
                                        link.setFaceState(-3);
                                    } else if (slot > 4 && showdown) {
                                        link.setFaceState(-4);
                                    } else {
                                        link.setFaceState(0);
                                    }
                                    link.setVisible(true);
                                    link.setLayer(17);
                                }
                            } else {
                                InfoBox winnings = (InfoBox) child;
                                winnings.setTextWithNumber("$", ranked.getHandNet());
                                winnings.setVisible(true);
                                winnings.setLayer(17);
                            }
                        }
                    }
                    menuDialog.attach(rootGroup);
                    menuDialog.resetScroll();
                    menuDialog.focusFirst();
                }
                break;

            // A model state of 10 or more moves to state 25; otherwise the next step runs.
            case 21:
                hand.runActions();
                if (hand.getState() >= 10) {
                    eventQueue.setState(25);
                    break;
                }
                advanceGame();
                break;

            // Waits 2 seconds (1.5 in state 23), then starts a deal if the model allows it; a
            // refused deal keeps waiting.
            case 22:
                if (holdTimer < 0L) {
                    holdTimer = 0L;
                }
                if (holdTimer > scaledDelay(2000L, 8, 4) && hand.beginDeal()) {
                    eventQueue.setState(1);
                }
                break;

            case 23:
                if (holdTimer < 0L) {
                    holdTimer = 0L;
                }
                if (holdTimer > scaledDelay(1500L, 8, 4) && hand.beginDeal()) {
                    eventQueue.setState(1);
                }
                break;

            case 24:
                advanceGame();
                break;

            // Overlay states hand their tick to their widget: 26 the quit dialog, 30 the seat
            // detail, 32 the text box, 33 the talk box.
            case 26:
                quitDialog.onInputTick(game, elapsed);
                break;

            case 30: {
                AppBase app = game;
                if (focusedSeat != null) {
                    focusedSeat.board.onInputTick(app, elapsed);
                }
                // Key 5 closes the seat detail.
                if (app.consumeKeyPress(5)) {
                    clearFocusedSeat(app);
                }
                break;
            }

            case 32:
                textBox.onInputTick(game, elapsed);
                break;

            case 33:
                talkBox.update(game);
                break;

            default:
                break;
        }
    }

    /**
     * Draws nine marker squares a twelfth of the table width each: four corners, four edge
     * midpoints and the center. A 1200-wide table gives 100-pixel markers.
     */
    @Override
    public final void draw(Renderer gfx) {
        if (drawBorder) {
            gfx.resetClip();
            gfx.resetTranslation();
            gfx.resetColor();
            int d = tableWidth / 12;
            drawCorner(gfx, 0, 0, d);
            drawCorner(gfx, tableWidth - d, tableHeight - d, d);
            drawCorner(gfx, 0, tableHeight - d, d);
            drawCorner(gfx, tableWidth - d, 0, d);
            drawCorner(gfx, (tableWidth - d) >> 1, 0, d);
            drawCorner(gfx, (tableWidth - d) >> 1, tableHeight - d, d);
            drawCorner(gfx, 0, (tableHeight - d) >> 1, d);
            drawCorner(gfx, tableWidth - d, (tableHeight - d) >> 1, d);
            drawCorner(gfx, (tableWidth - d) >> 1, (tableHeight - d) >> 1, d);
        }
    }

    /**
     * Also shortens the base zoom time from 500 to 300 ms.
     */
    public final void setAnimator(ZoomPanController view) {
        animator = view;
        animDuration = 300L;
    }

    /**
     * Fills the quit dialog; its two buttons carry state ids 27 and 28. State 27 on lessonEvents
     * makes advanceFrame return true, and entering state 28 detaches eventQueue.
     */
    public final void setQuitDialog(DecisionBox view) {
        ResourceManager resources = game.getResourceManager();
        quitDialog = view;
        quitDialog.setCaptionText(resources.getString("sQUITGAME"));
        quitDialog.setText(resources.getFastString(6));
        quitDialog.setButton(0, resources.getFastString(4), 27);
        quitDialog.setButton(1, resources.getFastString(5), 28);
        quitDialog.layoutItems();

        // Parsed as (screenWidth - width) >> 1. The screen size comes from setupTable, which
        // must run first.
        int x = screenWidth - quitDialog.getWidth() >> 1;
        int y = screenHeight - quitDialog.getHeight() >> 1;

        quitDialog.setPosition(x, y);
        quitDialog.setLayer(16);
        quitDialog.setStateOwner(eventQueue);
    }

    /**
     * Hidden at first and bound to eventQueue; its pending state 24 is the state whose tick
     * advances the game after results.
     */
    public final void setMenuDialog(MenuBox view) {
        menuDialog = view;
        menuDialog.setShown(false);
        menuDialog.setLayer(16);
        menuDialog.setTag(20);
        menuDialog.setStateOwner(eventQueue);
        menuDialog.setPendingState(24);
        menuDialog.setSelection(-1);
    }

    /**
     * Moves a view to layer 21 in rootGroup, above the dialogs on 16, and shows it; null is
     * ignored.
     */
    public final void addOverlay(ScrollBox view) {
        if (view != null) {
            view.detach();
            view.setLayer(21);
            rootGroup.addChild(view);
            view.setShown(true);
            view.attach(rootGroup);
        }
    }

    /**
     * Creates a GameSession per occupied seat, keyed by seat id; needs hand from setHand and the
     * geometry and placeholders from setupBoard. A missing face image falls back to pface0. Panels
     * are pushed out from the seat along seatDir by the card height plus part of the panel size.
     */
    public final void setupSeats(AppBase app, ResourceValue labelTexture, ResourceValue faceTop) {
        ResourceManager resources = app.getResourceManager();
        int panelW = panelWidth(app);
        int panelH = panelHeight(app);
        int detailW = screenWidth * 3 / 5;
        int detailH = screenHeight * 3 / 5;

        int smallLabelW = panelW * 7 / 8;
        int smallLabelH = panelH / 4;

        seatViews = new GameSession[seatCount];
        seatLabels = new InfoBox[seatCount];

        for (int i = 0; i < hand.playerCount; i++) {
            Player player = hand.players[i];
            int seatID = player.getSeat();

            ResourceValue face = resources.loadDrawable("pface" + player.getFaceId());
            if (face == null) {
                face = resources.loadDrawable("pface0");
            }

            int faceW = face.getIntrinsicWidth();
            int faceH = face.getIntrinsicHeight();

            seatViews[seatID] = new GameSession(app, player, face, faceTop, faceW, faceH,
                    skin, panelW, panelH, detailW, detailH);
            seatViews[seatID].attach(rootGroup, this);
            seatViews[seatID].build();
            seatViews[seatID].setStateMachine(eventQueue);

            // Short tables enlarge the panels: height 200 gives ratio 1.5 and scale (0.5 * 2 + 1)
            // = 2 times the skin factor; 300 or more gives 1.
            float ratio = 300.0F / getHeight();
            float scale = (ratio < 1.0F ? 1.0F : (ratio - 1.0F) * 2.0F + 1.0F) * skin.getScaleFactor();
            seatViews[seatID].setScale(scale);
            seatViews[seatID].setPanelPosition(screenWidth - detailW >> 1, screenHeight - detailH >> 1);

            float x = seatDirX[seatID] * (frontCards[seatID].getHeight() + panelW * 0.54F) + seatX[seatID] - panelW * 0.5F;
            float y = seatDirY[seatID] * (frontCards[seatID].getHeight() + panelH * 0.36F) + seatY[seatID] - panelH * 0.5F;
            seatViews[seatID].setPosition(x, y);

            // Seat labels exist only on tables taller than 300.
            if (getHeight() > 300) {
                seatLabels[seatID] = skin.createInfoBox(smallLabelW, smallLabelH);
                seatLabels[seatID].setIcon(labelTexture);
                seatLabels[seatID].setBorder(smallLabelH / 8 + 1, -2130715342);
                seatViews[seatID].setInfoBox(seatLabels[seatID]);
                seatLabels[seatID].setVisible(false);
                seatLabels[seatID].setText("$000");
            }

            seatViews[seatID].setDisplayMode(1);
        }
    }

    /**
     * Builds the table scene: rails, felt, seat geometry for 4, 6, 8 or 12 seats, card
     * placeholders, backdrop, chip stacks, pot and bet labels and the dealer button. It sets skin,
     * so it must run before setupTable and setupSeats.
     */
    public final void setupBoard(ResourceValue railImage, ResourceValue flankImage, ResourceValue cardImage,
            ResourceValue[] chipImages, ResourceValue dealerImage, ResourceValue labelImage,
            ResourceValue backdropImage, ResourceValue overlayImage,
            StyleFactory skin, int smallBlind) {
        this.skin = skin;

        tableBackdrop = new DrawableElement(backdropImage);
        screenOverlay = new DrawableElement(overlayImage);

        leftRail = new DrawableElement(railImage);
        topRail = new DrawableElement(railImage);
        rightRail = new DrawableElement(railImage);
        bottomRail = new DrawableElement(railImage);
        topFlank = new DrawableElement(flankImage);
        bottomFlank = new DrawableElement(flankImage);

        cardTheme = cardImage;
        for (int i = 0; i < 12; i++) {
            frontCards[i] = new DrawableElement(cardImage);
            backCards[i] = new DrawableElement(cardImage);
        }
        for (int i = 0; i < 5; i++) {
            communityCards[i] = new DrawableElement(cardImage);
        }

        // cardScale, twice the card image width, is the unit for offsets of chips, labels and the
        // dealer button around each seat.
        cardScale = cardImage.getIntrinsicWidth() * 2.0F;

        // grab dimensions
        int railH = leftRail.getHeight();
        int railW = leftRail.getWidth();
        int flankH = topFlank.getHeight();
        int flankW = topFlank.getWidth();

        // Six seats or fewer have no straight middle, so the rails meet.
        if (seatCount <= 6) {
            flankW = 0;
        }

        // The rails form a box two rail widths plus the flank wide, centered: table 1000, rail 300
        // and flank 200 give railX = 500 - 300 - 100 = 100.
        railX = (tableWidth >> 1) - railW - (flankW >> 1);
        railY = (tableHeight >> 1) - railH;
        railHeight = railH * 2;
        railWidth = railW * 2 + flankW;
        centerRowY = tableHeight >> 1;

        leftX = (tableWidth >> 1) - (flankW >> 1);
        rightX = (tableWidth >> 1) + (flankW >> 1);

        leftRail.setLayer(3);
        leftRail.setRotation(-90.0F);
        leftRail.setPosition(railX + railW, railY);
        addChild(leftRail);

        topRail.setLayer(3);
        topRail.setPosition(railX, railY + railH - 1);
        addChild(topRail);

        if (seatCount > 6) {
            topFlank.setLayer(3);
            topFlank.setRotation(180.0F);
            topFlank.setPosition(railX + flankW + railW, flankH + railY);
            addChild(topFlank);

            bottomFlank.setLayer(3);
            bottomFlank.setPosition(railX + railW, railY + railH - 1);
            addChild(bottomFlank);
        }

        rightRail.setLayer(3);
        rightRail.setRotation(180.0F);
        rightRail.setPosition(railX + railW + railW + flankW, railY + railH);
        addChild(rightRail);

        bottomRail.setLayer(3);
        bottomRail.setRotation(90.0F);
        bottomRail.setPosition(railX + railW + flankW, railY + railH + railH - 1);
        addChild(bottomRail);

        tableFelt = new ShapeNode();
        if (seatCount > 6) {
            // r, railH / 32, widens the felt a little beyond the rail height.
            int r = railH >> 5;
            // left and right ends
            tableFelt.addSemicircle((tableWidth >> 1) - (flankW >> 1), (tableHeight >> 1) + r, railH * 2 + r * 4, 90);
            tableFelt.addSemicircle((tableWidth >> 1) + (flankW >> 1), (tableHeight >> 1) + r, railH * 2 + r * 4, 270);

            // center rect
            tableFelt.addRect((tableWidth >> 1) - (flankW >> 1), (tableHeight >> 1) - railH - r,
                    flankW - 1, railH * 2 + r * 4, -2143289296);
        } else {
            tableFelt.addCircle(tableWidth >> 1, (tableHeight >> 1) + (railH >> 4), railH * 2 + (railH >> 3));
        }

        tableFelt.setLayer(2);
        tableFelt.setShaderSource(this.skin.getGlowImage());
        addChild(tableFelt);

        // compute seat positions
        centerX = tableWidth >> 1;
        // centerX is the table's middle; centerY sits three quarters of a rail width above it.
        centerY = (tableHeight >> 1) - railW * 0.75F;

        // Each seat takes cos and -sin of its angle as its direction, so positive angles lie above
        // the middle, and sits spread along it from a flank end. Four seats, seat 0 at 18 degrees:
        // cos 0.951, seatSin -0.309, card rotation 18 - 90 = -72.
        float spread;
        if (seatCount == 4) {
            spread = railW * 0.74F;
            float cos = FloatMath.cos((float) Math.toRadians(18.0));
            seatCos[0] = cos;
            float sin = -FloatMath.sin((float) Math.toRadians(18.0));
            seatSin[0] = sin;
            seatX[0] = leftX + spread * cos;
            seatY[0] = centerRowY + spread * sin;
            seatAngle[0] = -72.0F;
            seatDirX[0] = seatCos[0];
            seatDirY[0] = seatSin[0] * 1.3F;

            cos = FloatMath.cos((float) Math.toRadians(-54.0));
            seatCos[1] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-54.0));
            seatSin[1] = sin;
            seatX[1] = leftX + spread * cos;
            seatY[1] = centerRowY + spread * sin;
            seatAngle[1] = 36.0F;
            seatDirX[1] = seatCos[1] * 1.8F;
            seatDirY[1] = seatSin[1] * 0.4F;

            cos = FloatMath.cos((float) Math.toRadians(-126.0));
            seatCos[2] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-126.0));
            seatSin[2] = sin;
            seatX[2] = leftX + spread * cos;
            seatY[2] = centerRowY + spread * sin;
            seatAngle[2] = -36.0F;
            seatDirX[2] = seatCos[2] * 1.8F;
            seatDirY[2] = seatSin[2] * 0.4F;

            cos = FloatMath.cos((float) Math.toRadians(-198.0));
            seatCos[3] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-198.0));
            seatSin[3] = sin;
            seatX[3] = leftX + spread * cos;
            seatY[3] = centerRowY + spread * sin;
            seatAngle[3] = -288.0F;
            seatDirX[3] = seatCos[3];
            seatDirY[3] = seatSin[3] * 1.3F;
        } else if (seatCount == 6) {
            spread = railW * 0.83F;
            float cos = FloatMath.cos((float) Math.toRadians(38.25));
            seatCos[0] = cos;
            float sin = -FloatMath.sin((float) Math.toRadians(38.25));
            seatSin[0] = sin;
            seatX[0] = leftX + spread * cos;
            seatY[0] = centerRowY + spread * sin;
            seatAngle[0] = -51.75F;
            seatDirX[0] = seatCos[0] * 1.5F;
            seatDirY[0] = seatSin[0] * 0.8F;

            cos = FloatMath.cos((float) Math.toRadians(-8.999992370605469));
            seatCos[1] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-8.999992370605469));
            seatSin[1] = sin;
            seatX[1] = leftX + spread * cos;
            seatY[1] = centerRowY + spread * sin;
            seatAngle[1] = 81.00001F;
            seatDirX[1] = seatCos[1] * 1.1F;
            seatDirY[1] = seatSin[1];

            cos = FloatMath.cos((float) Math.toRadians(-60.30000305175781));
            seatCos[2] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-60.30000305175781));
            seatSin[2] = sin;
            seatX[2] = leftX + spread * cos;
            seatY[2] = centerRowY + spread * sin;
            seatAngle[2] = 29.699997F;
            seatDirX[2] = seatCos[2] * 2.1F;
            seatDirY[2] = seatSin[2] * 0.65F;

            cos = FloatMath.cos((float) Math.toRadians(-119.69999694824219));
            seatCos[3] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-119.69999694824219));
            seatSin[3] = sin;
            seatX[3] = leftX + spread * cos;
            seatY[3] = centerRowY + spread * sin;
            seatAngle[3] = -29.699997F;
            seatDirX[3] = seatCos[3] * 2.1F;
            seatDirY[3] = seatSin[3] * 0.65F;

            cos = FloatMath.cos((float) Math.toRadians(-171.0));
            seatCos[4] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-171.0));
            seatSin[4] = sin;
            seatX[4] = leftX + spread * cos;
            seatY[4] = centerRowY + spread * sin;
            seatAngle[4] = -81.0F;
            seatDirX[4] = seatCos[4] * 1.1F;
            seatDirY[4] = seatSin[4];

            cos = FloatMath.cos((float) Math.toRadians(-218.25));
            seatCos[5] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-218.25));
            seatSin[5] = sin;
            seatX[5] = leftX + spread * cos;
            seatY[5] = centerRowY + spread * sin;
            seatAngle[5] = -308.25F;
            seatDirX[5] = seatCos[5] * 1.5F;
            seatDirY[5] = seatSin[5] * 0.8F;
        } else if (seatCount == 8) {
            // With eight or twelve seats, right-side seats measure from rightX and left-side ones
            // from leftX, so the two ends sit a flank width apart.
            spread = railW * 0.72F;
            float cos = FloatMath.cos((float) Math.toRadians(39.600006103515625));
            seatCos[0] = cos;
            float sin = -FloatMath.sin((float) Math.toRadians(39.600006103515625));
            seatSin[0] = sin;
            seatX[0] = rightX + spread * cos;
            seatY[0] = centerRowY + spread * sin;
            seatAngle[0] = -50.399994F;
            seatDirX[0] = seatCos[0];
            seatDirY[0] = seatSin[0];

            cos = FloatMath.cos((float) Math.toRadians(-10.799995422363281));
            seatCos[1] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-10.799995422363281));
            seatSin[1] = sin;
            seatX[1] = rightX + spread * cos;
            seatY[1] = centerRowY + spread * sin;
            seatAngle[1] = -100.799995F;
            seatDirX[1] = seatCos[1];
            seatDirY[1] = seatSin[1];

            cos = FloatMath.cos((float) Math.toRadians(-61.19999694824219));
            seatCos[2] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-61.19999694824219));
            seatSin[2] = sin;
            seatX[2] = rightX + spread * cos;
            seatY[2] = centerRowY + spread * sin;
            seatAngle[2] = 28.800003F;
            seatDirX[2] = seatCos[2];
            seatDirY[2] = seatSin[2];

            // Seats 3 and 4 sit straight below the middle section at 80% and 20% of its width,
            // with no rotation.
            seatCos[3] = 0.0F;
            seatSin[3] = 1.0F;
            seatX[3] = leftX + (rightX - leftX) * 0.8F;
            seatY[3] = centerRowY + spread * seatSin[3];
            seatAngle[3] = 0.0F;
            seatDirX[3] = seatCos[3];
            seatDirY[3] = seatSin[3];

            seatCos[4] = 0.0F;
            seatSin[4] = 1.0F;
            seatX[4] = leftX + (rightX - leftX) * 0.2F;
            seatY[4] = centerRowY + spread * seatSin[4];
            seatAngle[4] = 0.0F;
            seatDirX[4] = seatCos[4];
            seatDirY[4] = seatSin[4];

            cos = FloatMath.cos((float) Math.toRadians(-118.80000305175781));
            seatCos[5] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-118.80000305175781));
            seatSin[5] = sin;
            seatX[5] = leftX + spread * cos;
            seatY[5] = centerRowY + spread * sin;
            seatAngle[5] = -28.800003F;
            seatDirX[5] = seatCos[5];
            seatDirY[5] = seatSin[5];

            cos = FloatMath.cos((float) Math.toRadians(-169.20001220703125));
            seatCos[6] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-169.20001220703125));
            seatSin[6] = sin;
            seatX[6] = leftX + spread * cos;
            seatY[6] = centerRowY + spread * sin;
            seatAngle[6] = -259.2F;
            seatDirX[6] = seatCos[6];
            seatDirY[6] = seatSin[6];

            cos = FloatMath.cos((float) Math.toRadians(-219.60000610351562));
            seatCos[7] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-219.60000610351562));
            seatSin[7] = sin;
            seatX[7] = leftX + spread * cos;
            seatY[7] = centerRowY + spread * sin;
            seatAngle[7] = -309.6F;
            seatDirX[7] = seatCos[7];
            seatDirY[7] = seatSin[7];
        } else {
            // 12 seats
            spread = railW * 0.72F;
            float cos = FloatMath.cos((float) Math.toRadians(84.60000610351562));
            seatCos[0] = cos;
            float sin = -FloatMath.sin((float) Math.toRadians(84.60000610351562));
            seatSin[0] = sin;
            seatX[0] = rightX + spread * cos;
            seatY[0] = centerRowY + spread * sin;
            seatAngle[0] = -5.399994F;
            seatDirX[0] = seatCos[0];
            seatDirY[0] = seatSin[0];

            cos = FloatMath.cos((float) Math.toRadians(47.93400573730469));
            seatCos[1] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(47.93400573730469));
            seatSin[1] = sin;
            seatX[1] = rightX + spread * cos;
            seatY[1] = centerRowY + spread * sin;
            seatAngle[1] = -42.065994F;
            seatDirX[1] = seatCos[1];
            seatDirY[1] = seatSin[1];

            cos = FloatMath.cos((float) Math.toRadians(9.522003173828125));
            seatCos[2] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(9.522003173828125));
            seatSin[2] = sin;
            seatX[2] = rightX + spread * cos;
            seatY[2] = centerRowY + spread * sin;
            seatAngle[2] = -80.478F;
            seatDirX[2] = seatCos[2];
            seatDirY[2] = seatSin[2];

            cos = FloatMath.cos((float) Math.toRadians(-28.01700210571289));
            seatCos[3] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-28.01700210571289));
            seatSin[3] = sin;
            seatX[3] = rightX + spread * cos;
            seatY[3] = centerRowY + spread * sin;
            seatAngle[3] = 61.982998F;
            seatDirX[3] = seatCos[3];
            seatDirY[3] = seatSin[3];

            cos = FloatMath.cos((float) Math.toRadians(-67.302001953125));
            seatCos[4] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-67.302001953125));
            seatSin[4] = sin;
            seatX[4] = rightX + spread * cos;
            seatY[4] = centerRowY + spread * sin;
            seatAngle[4] = 22.697998F;
            seatDirX[4] = seatCos[4];
            seatDirY[4] = seatSin[4];

            // Seats 5 and 6 sit straight below the middle section at 77% and 23% of its width.
            seatCos[5] = 0.0F;
            seatSin[5] = 1.0F;
            seatX[5] = leftX + (rightX - leftX) * 0.77F;
            seatY[5] = centerRowY + spread * seatSin[5];
            seatAngle[5] = 0.0F;
            seatDirX[5] = seatCos[5];
            seatDirY[5] = seatSin[5];

            seatCos[6] = 0.0F;
            seatSin[6] = 1.0F;
            seatX[6] = leftX + (rightX - leftX) * 0.23F;
            seatY[6] = centerRowY + spread * seatSin[6];
            seatAngle[6] = 0.0F;
            seatDirX[6] = seatCos[6];
            seatDirY[6] = seatSin[6];

            cos = FloatMath.cos((float) Math.toRadians(-112.697998046875));
            seatCos[7] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-112.697998046875));
            seatSin[7] = sin;
            seatX[7] = leftX + spread * cos;
            seatY[7] = centerRowY + spread * sin;
            seatAngle[7] = -22.697998F;
            seatDirX[7] = seatCos[7];
            seatDirY[7] = seatSin[7];

            cos = FloatMath.cos((float) Math.toRadians(-151.98300170898438));
            seatCos[8] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-151.98300170898438));
            seatSin[8] = sin;
            seatX[8] = leftX + spread * cos;
            seatY[8] = centerRowY + spread * sin;
            seatAngle[8] = -61.983F;
            seatDirX[8] = seatCos[8];
            seatDirY[8] = seatSin[8];

            cos = FloatMath.cos((float) Math.toRadians(-189.52200317382812));
            seatCos[9] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-189.52200317382812));
            seatSin[9] = sin;
            seatX[9] = leftX + spread * cos;
            seatY[9] = centerRowY + spread * sin;
            seatAngle[9] = -279.522F;
            seatDirX[9] = seatCos[9];
            seatDirY[9] = seatSin[9];

            cos = FloatMath.cos((float) Math.toRadians(-227.9340057373047));
            seatCos[10] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-227.9340057373047));
            seatSin[10] = sin;
            seatX[10] = leftX + spread * cos;
            seatY[10] = centerRowY + spread * sin;
            seatAngle[10] = -317.93402F;
            seatDirX[10] = seatCos[10];
            seatDirY[10] = seatSin[10];

            cos = FloatMath.cos((float) Math.toRadians(-264.6000061035156));
            seatCos[11] = cos;
            sin = -FloatMath.sin((float) Math.toRadians(-264.6000061035156));
            seatSin[11] = sin;
            seatX[11] = leftX + spread * cos;
            seatY[11] = centerRowY + spread * sin;
            seatAngle[11] = -354.6F;
            seatDirX[11] = seatCos[11];
            seatDirY[11] = seatSin[11];
        }

        // apply seat positions to cards
        for (int i = 0; i < seatCount; i++) {
            // The two hole card placeholders sit half a card width either side of the seat point,
            // across its direction: dx = sin * w / 2, dy = -cos * w / 2.
            float dx = seatSin[i] * frontCards[i].getWidth() * 0.5F;
            float dy = -seatCos[i] * frontCards[i].getWidth() * 0.5F;
            frontCards[i].setPosition(seatX[i] + dx, seatY[i] + dy);
            frontCards[i].setRotation(seatAngle[i]);
            frontCards[i].setRotateCenter();
            frontCards[i].setTranslateCenter();
            frontCards[i].setVisible(true);
            frontCards[i].setLayer(4);
            addChild(frontCards[i]);

            backCards[i].setPosition(seatX[i] - dx, seatY[i] - dy);
            backCards[i].setRotation(seatAngle[i]);
            backCards[i].setRotateCenter();
            backCards[i].setTranslateCenter();
            backCards[i].setVisible(true);
            backCards[i].setLayer(4);
            addChild(backCards[i]);
        }

        // community cards
        float cardW = communityCards[0].getWidth();
        float cardH = communityCards[0].getHeight();
        // Five cards centered on the table: boardX is two card widths left of center and
        // translate-center makes positions card centers, so card 2 lands on the middle.
        float boardX = (tableWidth >> 1) - 2.0F * cardW;
        boardY = (tableHeight >> 1) - 0.9F * cardH;
        boardBottom = cardH + boardY;

        for (int i = 0; i < 5; i++) {
            communityCards[i].setPosition(i * cardW + boardX, (boardY + boardBottom) * 0.5F);
            communityCards[i].setTranslateCenter();
            communityCards[i].setVisible(true);
            communityCards[i].setLayer(4);
            addChild(communityCards[i]);
        }

        // backdrop and overlays
        tableBackdrop.rasterize();
        tableBackdrop.enableTiling();
        tableBackdrop.setPosition(0, 0);
        tableBackdrop.setSize(tableWidth, tableHeight);
        tableBackdrop.setLayer(0);
        tableBackdrop.detach();
        addChild(tableBackdrop);

        float scaleY = tableHeight / (1.0F * screenOverlay.getHeight());
        float scaleX = tableWidth / (1.0F * screenOverlay.getWidth());
        screenOverlay.setPosition(0, 0);
        screenOverlay.setScale(scaleX, scaleY);
        screenOverlay.setLayer(1);
        screenOverlay.detach();
        addChild(screenOverlay);

        // chip stacks
        if (chipImages != null) {
            // Chip values come from the small blind's row in chipDenominations; other small blinds
            // are logged.
            ChipStack.reset();
            int denomSet = -1;
            if (smallBlind == 50) {
                denomSet = 3;
            } else if (smallBlind == 10) {
                denomSet = 2;
            } else if (smallBlind == 5) {
                denomSet = 1;
            } else if (smallBlind == 1) {
                denomSet = 0;
            } else {
                Log.error("TableManager.initChipStacks: illegal small blind");
            }

            ChipStack.init(chipImages, smallBlind, chipDenominations[denomSet]);
            chipValues = ChipStack.newCountArray();

            chipWidth = (int) (cardScale * 0.8F);
            chipHeight = (int) (cardScale * 0.8F);

            potChips = new ChipStack(chipWidth, chipHeight);
            potChips.rebuild(0);
            potChips.setVisible(true);
            potChips.setPosition(tableWidth >> 1, boardBottom + chipHeight * 0.53F);
            potChips.setLayer(5);
            potChips.setCentered();
            addChild(potChips);

            for (int i = 0; i < seatCount; i++) {
                // Each seat stack is built from the pot stack.
                ChipStack stack = new ChipStack(potChips);
                seatChips[i] = stack;
                stack.setVisible(true);
                stack.setLayer(5);

                float sx;
                float sy;
                // Stack spot: back from the seat toward the middle along its direction, and for 4
                // and 6 seats also shifted sideways.
                if (seatCount == 4) {
                    float baseX = seatX[i] - cardScale * seatCos[i] * 0.3F;
                    float baseY = seatY[i] - cardScale * seatSin[i] * 0.3F;
                    sx = cardScale * seatSin[i] + baseX;
                    sy = baseY - cardScale * seatCos[i];
                } else if (seatCount == 6) {
                    float baseX = seatX[i] - cardScale * seatCos[i] * 0.8F;
                    float baseY = seatY[i] - cardScale * seatSin[i] * 0.8F;
                    sx = cardScale * seatSin[i] * 0.5F + baseX;
                    sy = baseY - cardScale * seatCos[i] * 0.5F;
                } else {
                    sx = seatX[i] - cardScale * seatCos[i] * 0.8F;
                    sy = seatY[i] - cardScale * seatSin[i] * 0.8F;
                }

                stack.setPosition(sx, sy);
                addChild(stack);
            }
        }

        // Width is measured on a wide sample text so pot totals fit; height is two text lines plus
        // 2.
        int labelH = this.skin.getCaptionTexture().getTextHeight() * 2 + 2;
        int labelW = this.skin.getCaptionTexture().measureWidth("    $8888888    ");
        totalLabel = this.skin.createInfoBox(labelW, labelH);
        totalLabel.setIcon(labelImage);
        totalLabel.setVisible(false);
        totalLabel.setPosition(tableWidth - labelW >> 1, boardY - labelH * 2.0F);
        totalLabel.setLayer(6);
        totalLabel.enableCounterZoom();
        addChild(totalLabel);

        // Bet labels are 1.4 times as wide and centered a third of cardScale back from each seat
        // point; the second setPosition replaces the first.
        int seatLabelW = (int) (labelW * 1.4F);
        for (int i = 0; i < seatCount; i++) {
            InfoBox view = this.skin.createInfoBox(seatLabelW, labelH);
            view.setIcon(labelImage);
            view.setVisible(false);
            view.setPosition(tableWidth - seatLabelW >> 1, boardY - labelH * 1.4F);
            view.setLayer(11);
            view.enableCounterZoom();
            view.setPosition(seatX[i] - cardScale * seatCos[i] * 0.33F - seatLabelW * 0.5F,
                    seatY[i] - cardScale * seatSin[i] * 0.33F - labelH * 0.5F);
            view.setBorder(labelH / 3, 1610612800);
            addChild(view);
            seatBetLabels[i] = view;
        }

        // Hidden until the first tick of state 1.
        dealerButton = new DrawableElement(dealerImage);
        addChild(dealerButton);
        dealerButton.setVisible(false);
    }

    /**
     * Installs a lesson: table 1 of the script is selected and this becomes its command proxy. The
     * text box and talk box are bound to eventQueue with 34 as the state they finish in. With a
     * card group, five face links are laid out inside the text box, and the odds box starts
     * hidden.
     */
    public final void setupLesson(Script script, TypewriterText menuBox, TalkBox talkBox,
            Group cardGroup, ChainLink[] faceLinks) {
        lessonScript = script;
        script.selectTable(1);
        script.setCommandProxy(this);

        textBox = menuBox;
        textBox.setCaptionText(lessonScript.getName());
        textBox.setLayer(16);
        textBox.setStateOwner(eventQueue);
        textBox.setPendingState(34);
        positionLabel(textBox, 50, 50);
        textBox.setTyping(true);

        this.talkBox = talkBox;
        this.talkBox.setLayer(16);
        this.talkBox.setStateOwner(eventQueue);
        this.talkBox.setTargetState(34);
        this.talkBox.setOutlineWidth((getHeight() >> 7) + 1);
        positionLabel(this.talkBox, 50, 50);

        // lesson card board
        if (cardGroup != null) {
            if (cardGroup == null || faceLinks == null || faceLinks.length < 5) {
                Log.error("TableManager.initCardBoard: lesson card board invalid");
            }
            lessonCardBoard = cardGroup;
            cardFaces = faceLinks;

            // Cells are a sixth of the box's inner width, and cards grow to the cell when the
            // spare space is at least cellW / 8. Box 300: cell 50, card 40, spare 10, minGap 6, so
            // cards become 50 and startX = (250 + 24) >> 1 = 137, centering the row from -137.
            int boxW = textBox.getInnerWidth();
            int cardW = cardFaces[0].getWidth();

            int cellW = boxW / 6;
            int slack = cellW - cardW;
            int gap = slack < 0 ? 0 : slack;

            int minGap = cellW >> 3;
            if (minGap <= 0) {
                minGap = 1;
            }
            if (gap >= minGap) {
                cardW = cellW;
            }

            int startX = cardW * 5 + minGap * 4 >> 1;

            for (int i = 0; i < 5; i++) {
                ChainLink link = faceLinks[i];
                link.setCardWidth(cardW);
                link.setPosition((float) ((cardW + minGap) * i - startX), 0.0F);
                link.setFaceState(0);
                link.setVisible(true);
                link.setLayer(textBox.getLayer() + 2);
            }

            // Card height plus 17 is reserved; 816 hands it to the text box as its bottom offset.
            lessonCardOffset = faceLinks[0].getScaledHeight() + 9 + 8;
            int bottomY = textBox.getHeight() - textBox.getPadding() - (textBox.getCornerRadius() >> 1)
                    - lessonCardOffset + 6;
            lessonCardBoard.setPosition(textBox.getWidth() >> 1, bottomY);
            lessonCardBoard.detach();
            textBox.addChild(lessonCardBoard);
            lessonCardBoard.setVisible(false);

            // The group's first child must be a ShapeNode; it gets a two-color box 8 wider than
            // the cards on each side and 16 taller.
            try {
                ShapeNode bg = (ShapeNode) lessonCardBoard.firstChild();
                int bgW = startX + 8;
                int bgH = faceLinks[0].getScaledHeight() + 16;

                int color1 = ColorUtils.lighten(skin.getColor(2), 80);
                int color2 = ColorUtils.lighten(skin.getColor(11), 80);

                bg.resetShapeList();
                bg.addBox(bgW * 2, bgH, color2, color1);
                bg.setPosition(-bgW, -8);
                bg.setLayer(textBox.getLayer() + 1);
                bg.setVisible(true);
            } catch (ClassCastException ex) {
                Log.error("TableManager.initCardBoard: shape list not in 0 slot of Object list");
            }
        }

        infoBox.setVisible(false);
        infoVisible = false;
    }

    /**
     * Binds the model: spreads players over the seat count, passes 1 for 4 seats, 2 for 6 and 4
     * for 8 or 12 to shiftPositions, and builds each seat stack from the player's chips, which
     * needs the stacks from setupBoard.
     */
    public final void setHand(CardGame hand) {
        this.hand = hand;
        GameFactory.spreadSeats(seatCount, hand);
        GameFactory.shiftPositions(hand, seatCount < 8 ? (seatCount > 4 ? 2 : 1) : 4, seatCount);

        for (int i = 0; i < hand.playerCount; i++) {
            int id = hand.players[i].getSeat();
            int chips = hand.players[i].getChips();
            seatChips[id].rebuild(chips);
        }
    }

    /**
     * Frames the whole table: the rails with 10% extra plus every seat panel. raised reserves a
     * control cell at the top, a banner reserves one at the bottom while phase is 0, and immediate
     * skips the animation.
     */
    protected final void zoomToTable(boolean raised, boolean immediate) {
        animator.clearBounds();
        float railW = leftRail.getWidth();
        float spanX = ((seatCount > 6 ? topFlank.getWidth() : 0) * 0.5F + railW) * 1.1F;
        float spanY = leftRail.getHeight() * 1.1F;
        float cx = tableWidth * 0.5F;
        float cy = tableHeight * 0.5F;
        animator.includeRect(cx - spanX, cy - spanY, spanX + cx, spanY + cy);

        for (int i = 0; i < seatCount; i++) {
            if (seatViews[i] != null) {
                animator.focusOn(seatViews[i].panel, 1.0F, false);
            }
        }

        // Animation steps are height / 80: 480 high gives 6.
        int steps = getHeight() / 80;
        long duration = scaledDelay(animDuration, 5, 2);
        // Cell scale (3 + width / 640) / 4, capped at 1: 320 wide gives 0.875.
        float scale = (3.0F + getWidth() / 640.0F) * 0.25F;
        if (scale > 1.0F) {
            scale = 1.0F;
        }

        float cardOffset = game.hasBanner() ? cardHeight * scale : 0.0F;
        float bottomOffset = phase != 0 ? 0.0F : cardOffset;
        animator.animateFocus(steps, immediate ? 0L : duration, 0.0F, (raised ? cardHeight : 0) * scale, 0.0F, bottomOffset);
    }

    /**
     * Per-frame entry; returns true when the quit dialog, the lesson script or the model reports
     * the end. frameDelta is capped at 300 ms so a stall cannot jump the timers far ahead.
     */
    public final boolean advanceFrame(AppBase app, long frameDelta) {
        boolean result = false;

        if (frameDelta > 300L) {
            frameDelta = 300L;
        }

        // Overlay active: only eventQueue runs, carrying the overlay state.
        if (eventQueue.hasParent()) {
            eventQueue.update(frameDelta);
            // State 27 on the overlay machine ends the session.
            if (lessonEvents.getState() == 27) {
                result = true;
            } else {
                if (phase == 3) {
                    handleBetAction(app, false);
                }
                if (isLessonActive() && pendingInfo) {
                    updateOdds(20);
                }
            }
        } else {
            // While the camera moves, only card moves and pauseTimer advance; holdTimer and the
            // state machine wait.
            animator.advance(frameDelta);
            if (animator.isAnimating()) {
                cardDisplay.advance(frameDelta);
                if (pauseTimer >= 0L) {
                    pauseTimer -= frameDelta;
                } else {
                    pauseTimer = -1L;
                }
            } else {
                if (lessonScript != null) {
                    if (pendingInfo) {
                        updateOdds(40);
                    }

                    // Decides whether the script may run its next command: not while a scripted
                    // action is pending, only at the awaited step (and seat) while waiting, and at
                    // once when no condition is set.
                    boolean needCommand;
                    if (actionStep >= 0) {
                        needCommand = false;
                    } else if (waitStep >= 0) {
                        idleTime += frameDelta;
                        if (hand.getStep() == waitStep) {
                            if (waitPlayer < 0) {
                                needCommand = true;
                            } else {
                                needCommand = hand.getCurrentSeat() == waitPlayer;
                            }
                        } else {
                            needCommand = false;
                        }
                    } else if (waitPlayer < 0) {
                        idleTime = 0L;
                        needCommand = true;
                    } else {
                        // waitPlayer set with no step (command 809) steps the script once the round
                        // is over or the human must act.
                        needCommand = hand.isAwaitingAltChoice() || hand.isAwaitingChoice();
                    }

                    if (needCommand) {
                        waitPlayer = -1;
                        waitStep = -1;
                        // After execute the method returns at once, so the table does not update
                        // in that frame; status 3 stops execution.
                        if (lessonScript.getStatus() != 3) {
                            lessonScript.execute();
                            if (lessonScript.getResult() == 1) {
                                result = true;
                            }
                            return result;
                        }
                    } else if (idleTime > 20000L) {
                        Log.shutdown();
                        idleTime = 0L;
                    }
                }
                // A model state of 10 or more ends the session.
                if (hand.getState() >= 10) {
                    result = true;
                } else {
                    if (hand != null && hand.playerCount > 0 && eventQueue != null && cardDisplay != null) {
                        // Table update: timers first, then the machine, then card moves, then the
                        // human's input in phase 1.
                        if (holdTimer >= 0L) {
                            holdTimer += frameDelta;
                        }
                        if (pauseTimer >= 0L) {
                            pauseTimer -= frameDelta;
                        } else {
                            pauseTimer = -1L;
                        }
                        eventQueue.update(frameDelta);
                        cardDisplay.advance(frameDelta);

                        if (phase == 1) {
                            handleBetAction(app, true);
                        }

                        // Outside lessons, tapping a seat opens its detail overlay; with several
                        // taps in one frame the last seat wins.
                        if (!isLessonActive() && rootGroup.isVisible()) {
                            int touched = -1;
                            for (int i = 0; i < seatCount; i++) {
                                if (seatViews[i] != null && app.consumeKeyPress(seatViews[i].getTouchId())) {
                                    touched = i;
                                }
                            }
                            if (touched >= 0) {
                                seatViews[touched].setDisplayMode(2);
                                queueEvent(30);
                                focusedSeat = seatViews[touched];
                            }
                        }

                        // Clears the pending scripted action once the model leaves its step or
                        // seat.
                        if (actionStep != hand.getStep() || actionPlayer != hand.getCurrentSeat()) {
                            actionStep = -1;
                            actionPlayer = -1;
                        }
                    }
                    // Key 5 opens the quit dialog.
                    if (app.consumeKeyPress(5)) {
                        queueEvent(26);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Exit work for the state being left.
     */
    @Override
    public final void onStateChanged(int oldState, int newState) {
        switch (oldState) {
            // Leaving a deal or board state refreshes the human's cards.
            case 5:
                refreshHandCards();
                break;

            case 10:
                refreshHandCards();
                break;

            case 13:
                refreshHandCards();
                break;

            case 16:
                refreshHandCards();
                break;

            // Leaving results: restores the table, pays out the pot and matches every stack to the
            // player's chip count.
            case 20:
                if (menuDialog != null) {
                    hideBetControls();
                    setVisible(true);
                    menuDialog.setShown(false);
                    menuDialog.release();
                    tableBackdrop.detach();
                    addChild(tableBackdrop);

                    int count = hand.playerCount;
                    int lastWinner = -1;
                    int winners = 0;

                    for (int i = 0; i < count; i++) {
                        if (hand.players[hand.getSeatOrder(i)].getHandNet() > 0) {
                            winners++;
                            lastWinner = i;
                        }
                    }

                    // Winners are players with a positive net. With one winner the pot's chips
                    // move through chipValues as removed; with several, each winner's net is added
                    // with no count array.
                    if (winners == 1 && lastWinner >= 0) {
                        int seat = hand.players[hand.getSeatOrder(lastWinner)].getSeat();
                        int pot = hand.getPot();
                        potChips.remove(pot, chipValues);
                        this.seatChips[seat].add(pot, chipValues);
                    } else {
                        for (int i = 0; i < count; i++) {
                            Player player = hand.players[hand.getSeatOrder(i)];
                            if (player.getHandNet() > 0) {
                                int seat = player.getSeat();
                                int won = player.getHandNet();
                                this.seatChips[seat].add(won, null);
                            }
                        }
                    }

                    potChips.clear();

                    // Adds or removes the difference so each stack equals the player's chips; if
                    // they still differ, Log.shutdown is called.
                    for (int i = 0; i < count; i++) {
                        Player player = hand.players[i];
                        if (player != null) {
                            int seat = player.getSeat();
                            int chips = player.getChips();
                            int stackValue = this.seatChips[seat].getTotal();
                            if (chips > stackValue) {
                                this.seatChips[seat].add(chips - stackValue, null);
                                stackValue = this.seatChips[seat].getTotal();
                            } else if (stackValue > chips) {
                                this.seatChips[seat].remove(stackValue - chips, null);
                                stackValue = this.seatChips[seat].getTotal();
                            }
                            if (stackValue != chips) {
                                Log.shutdown();
                            }
                        }
                    }
                }
                break;

            // Seats no longer in the hand lose their view and chip stack.
            case 21:
                for (int i = 0; i < seatCount; i++) {
                    if (seatViews[i] != null && !hand.hasSeat(i)) {
                        seatViews[i].dispose();
                        seatViews[i] = null;
                        ChipStack.release();
                        this.seatChips[i].detach();
                    }
                }
                break;

            case 26:
                quitDialog.detach();
                break;

            case 32:
                textBox.release();
                break;

            case 33:
                talkBox.hide();
                break;

            default:
                break;
        }
    }

    /**
     * Outside a lesson, reapplies the odds box's visibility at once if it is meant to show.
     */
    public final void setAutoConfirm(boolean value) {
        autoConfirm = value;
        if (!isLessonActive() && infoVisible) {
            infoBox.setVisible(autoConfirm);
        }
    }

    /**
     * Read by scaledDelay and by command 823.
     */
    public final void setSpeed(int value) {
        speed = value;
    }

    /**
     * Entry work for the new state, then camera moves. Clearing keys and setting holdTimer to -1
     * lets the state's first tick do its setup.
     */
    @Override
    public final void onStateEntered(int oldState, int newState) {
        float softKeyScale = 1.0F;
        game.clearAllKeys();
        holdTimer = -1L;

        switch (newState) {
            // New hand: stops card links, hides hand cards and messages and resets pauseTimer.
            case 1:
                cardDisplay.deactivateAll();
                clearHandCards();
                hideAllMessages();
                pauseTimer = -1L;
                game.showBanner(false);
                break;

            case 4:
            case 5:
                // Dealing starts one player after the dealer, wrapping to 0.
                revealSeatIndex = hand.getDealer() + 1;
                if (revealSeatIndex >= hand.playerCount) {
                    revealSeatIndex = 0;
                }
                revealCardIndex = (newState == 4) ? 0 : 1;
                break;

            // The odds restart before each betting round.
            case 6:
            case 11:
            case 14:
            case 17:
                updateBetCalculator();
                break;

            case 7:
            case 12:
            case 15:
            case 18:
                // On a pending choice, offers the valid actions unless in an endgame or all in.
                // The call is capped at the player's chips: 300 to call with 120 left offers 120.
                if (hand.isAwaitingChoice()) {
                    selectActiveSeat();
                    if (!hand.isEndgame() && !activePlayer.isAllIn()) {
                        int toCall = hand.getAmountToCall(activePlayer);
                        int call = toCall > activePlayer.getChips() ? activePlayer.getChips() : toCall;
                        setBetOptions(hand.getValidActions(), call, hand.getMinRaise(), hand.getMaxRaise());
                    }
                }
                break;

            case 21:
                game.getSoundPlayer().playSound(game.chipgatherSfx, 1);
                break;

            case 26:
                quitDialog.attach(rootGroup);
                quitDialog.setShown(true);
                break;

            case 28:
                eventQueue.detach();
                break;

            case 31:
                clearFocusedSeat(game);
                break;

            case 32:
                textBox.attach(rootGroup);
                if (textBox.isScrollable()) {
                    textBox.setExpanded(true);
                }
                break;

            case 33:
                talkBox.show(rootGroup);
                break;

            case 34:
                eventQueue.detach();
                break;

            default:
                break;
        }

        // Camera: fastMode jumps to the whole table; otherwise deal and board states frame the
        // table and betting states frame the active seat.
        if (animator != null) {
            Player human = findHumanPlayer();
            // humanActing needs a human, a machine state of 6 or more and a human status other
            // than 4; it reserves room for the top controls.
            boolean humanActing = human != null && eventQueue.getState() >= 6 && human.getStatus() != 4;

            if (fastMode) {
                zoomToTable(humanActing, true);
            } else {
                switch (newState) {
                    case 1:
                    case 4:
                        zoomToTable(humanActing, false);
                        break;

                    case 3:
                    case 7:
                    case 12:
                    case 15:
                    case 18:
                        if (!hand.isEndgame()) {
                            selectActiveSeat();
                            animator.clearBounds();
                            float seatFactor;
                            if (seatCount > 6) {
                                seatFactor = 0.5F;
                            } else {
                                seatFactor = 1.0F;
                            }

                            // Zoom grows with the square of the seat's horizontal distance from
                            // center as a share of the rail span, times 1.3. A centered seat gives
                            // 0.5 * seatFactor + 1: 1.5 for six seats or fewer, 1.25 for more.
                            float offsetX = seatX[activeSeatIndex] - (tableWidth >> 1);
                            float ratio = (topFlank != null
                                    ? offsetX / (topFlank.getWidth() + 1.0F + topRail.getWidth())
                                    : offsetX / (topRail.getWidth() + 1.0F)) * 1.3F;
                            float squared = ratio * ratio;
                            float zoom = squared * (topRail.getHeight() * 2.0F / communityCards[0].getHeight() - 1.0F)
                                    + (0.5F * seatFactor + 1.0F);

                            animator.focusOn(communityCards[0], zoom, true);
                            animator.focusOn(communityCards[4], zoom, true);
                            animator.focusOn(potChips, 1.1F, true);
                            animator.focusOn(totalLabel, 1.2F, false);

                            boolean showAll;
                            // On the human's turn every seat panel is framed; otherwise only the
                            // acting seat, slightly enlarged.
                            if (activePlayer.getPlayerId() == -2 && eventQueue.getState() != 2 && eventQueue.getState() != 3) {
                                for (int i = 0; i < seatCount; i++) {
                                    if (seatViews[i] != null) {
                                        animator.focusOn(seatViews[i].panel, 1.0F, false);
                                    }
                                }
                                showAll = true;
                            } else {
                                animator.focusOn(seatViews[activeSeatIndex].panel, 0.2F * seatFactor + 1.0F, false);
                                showAll = false;
                            }

                            int steps = getHeight() / 80;
                            long duration = scaledDelay(animDuration, 5, 2);
                            float sideScale = 0.25F * (3.0F + getWidth() / 640.0F);
                            float topScale = (3.0F + getWidth() / 640.0F) * 0.25F;
                            if (sideScale > 1.0F) {
                                sideScale = 1.0F;
                            }
                            // softKeyScale takes topScale when it is at most 1, else stays 1.
                            if (!(topScale > 1.0F)) {
                                softKeyScale = topScale;
                            }

                            float bottomOffset;
                            if (game.hasBanner()) {
                                bottomOffset = cardHeight * softKeyScale;
                            } else {
                                bottomOffset = 0.0F;
                            }
                            if (phase != 0) {
                                bottomOffset = 0.0F;
                            }

                            if (showAll) {
                                animator.animateFocus(steps, duration, cardWidth * sideScale, cardHeight * softKeyScale,
                                        cardWidth * sideScale, bottomOffset);
                                break;
                            }
                            if (humanActing) {
                                animator.animateFocus(steps, duration, 0.0F, (seatFactor * 0.15F + 0.9F) * cardHeight * softKeyScale,
                                        0.0F, bottomOffset);
                                break;
                            }
                            animator.animateFocus(steps, duration, 0.0F, 0.0F, 0.0F, bottomOffset);
                        }
                        break;

                    case 8:
                    case 13:
                    case 16:
                    case 19:
                        zoomToTable(humanActing, false);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public final int getLayer() {
        return layer;
    }

    /**
     * A lesson is active once setupLesson has stored a script.
     */
    public final boolean isLessonActive() {
        return lessonScript != null;
    }

    public final Group getRootGroup() {
        return rootGroup;
    }

    public final int getSeatCount() {
        return seatCount;
    }

    /**
     * Prepares the model for another round and waits in state 23 before dealing; every card link
     * goes back to its placeholder and the pool is deactivated.
     */
    public final void resetTable() {
        hand.prepareForRound();
        eventQueue.setState(23);

        for (int i = 0; i <= 4; i++) {
            resetCard(-1, i);
            centerCard(-1, i);
        }

        for (int i = 0; i < seatCount; i++) {
            resetCard(i, 0);
            resetCard(i, 1);
            centerCard(i, 0);
            centerCard(i, 1);
        }

        cardDisplay.deactivateAll();
    }

    /**
     * Restarts the odds simulation from the current hand, seeding cardDeck first if needed, runs
     * 20 trials and forces the next updateOdds to write.
     */
    protected final void updateBetCalculator() {
        if (betCalculator != null && hand != null) {
            if (cardDeck == null) {
                cardDeck = new SeededRandom();
                cardDeck.reseedFromClock();
            }

            betCalculator.clearSimulation();
            betCalculator.startSimulation(hand, 0, cardDeck);
            betCalculator.simulate(20);
            lastPercent = -1;
        }
    }
}
