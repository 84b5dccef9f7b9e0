/*
 * Builds a CardGame by running a small integer loader script whose commands are sent back to
 * runCommand on one shared GameFactory instance. startGame or startLesson reset that instance,
 * copy their arguments into its fields, build the loader Script and hand it to runScript.
 * runScript executes the script while its status stays 1, then calls prepareForRound on the game
 * the script built. The loader's commands create the game, set its betting and player modes, and
 * finally seat every player; computer seats come from pickOpponent, which uses static strength
 * tables and static picker state shared across calls. Order matters: the player count must be
 * final before the game is created, and the game must exist before any command that configures or
 * seats it.
 */
package player.stats;

import app.random.SeededRandom;
import app.script.CommandProxy;
import app.script.Script;
import app.script.ScriptContext;
import s1mOn.debug.Log;

/**
 * Implements CommandProxy so that a loader Script can call back into runCommand. The static tables
 * and the picker state are shared by every build, while the single instance holds the settings of
 * the build in progress.
 */
final public class GameFactory implements CommandProxy{

/** Builds CardGame objects. It works by running a loader Script, with this
class acting as the CommandProxy for that script. */

    public static int difficulty;

// Opponent strength targets, indexed by difficulty level + 1

    static final int targetStrength[]={50,15,35,50,80,90};
    /**
     * Each table has six entries. pickOpponent clamps the level to -1..4 and reads entry level+1,
     * so level 2 uses target 50 with bounds 20 to 80.
     */
    static final int lowerBounds[]   ={0,0,10,20,40,50};
    static final int upperBounds[]   ={100,50,60,80,100,100};

    protected static boolean opponentUsed[]; // Opponents already seated in this game

    protected static final Script testScript = new Script(
        "TEST",
        new int[][] {
            {1,100,199,101},
            {0,0,0,0,0,0,0,0,0,0,0,0,2,25},
            {0}
           });

    /**
     * This script sits at index 30 and testScript at index 31 of personalityScripts. getStrength
     * only rates indices 0-29, so pickOpponent never picks either of them.
     */
    protected static final Script randomScript = new Script(
        "RANDOM",
        new int[][] {
            {101},
            {0,0,0,0,0,0,0,0,0,0,0,0,1,0},
            {0}
           });

// Code table of each computer personality; null where the personality is not available

    protected static final int personalityCode[][]={
        null,
        {1,100,102,101},
        null,
        null,
        {1,100,108,101},
        null,
        {1,100,102,1,100,110,1,100,111,101},
        null,
        {103,105,105,105,105,1,100,116,113,1,100,115,101},
        null,
        {1,100,117,101},
        {1,100,3,100,117,101},
        {1,100,3,-100,117,101},
        {1,100,2,-100,117,101},
        {1,100,2,100,117,101},
        {1,100,118,101},
        null,
        null,
        null,
        null,
        null,
        {1,80,108,1,75,127,101},
        {103,104,104,1,90,106,1,100,123,101},
        null,
        null,
        {1,50,109,1,100,124,1,100,126,101},
        {1,80,108,1,70,123,1,70,125,101},
        null,
        null,
        null};

// Data table of each computer personality; the last value is its strength

    static final int personalityData[][]={
        {0,62,60,61,836,444,452,380,515,46,3596,-3,2,37},
        {0,65,61,64,742,321,509,260,452,44,3593,53,4,64},
        {2,66,64,66,1228,521,1117,321,316,46,5721,36,2,56},
        {0,63,63,63,860,476,727,373,368,46,2618,48,4,60},
        {0,65,62,64,520,144,469,317,442,45,2738,-10,1,28},
        {0,65,65,65,1402,348,457,294,462,43,13062,69,4,67},
        {0,64,62,64,709,319,524,260,514,45,3692,73,4,79},
        {8,63,60,61,676,252,479,306,414,43,4990,14,2,49},
        {40,64,62,64,933,395,848,286,432,48,6252,111,8,95},
        {8,62,60,61,963,269,733,347,453,45,6259,86,4,76},
        {0,66,67,67,860,555,308,430,342,46,2276,-64,1,14},
        {1,60,59,59,850,545,349,421,471,44,2611,-151,1,0},
        {2,68,70,70,861,553,438,424,313,47,2228,-33,1,19},
        {4,65,67,66,739,581,289,416,369,46,1689,-92,1,10},
        {8,66,65,65,1034,528,637,414,349,46,3629,-14,2,34},
        {16,61,57,59,837,319,727,318,496,42,4201,-4,2,34},
        {8,64,62,63,942,394,981,265,492,50,6802,80,8,84},
        {10,65,65,65,780,354,792,254,412,49,6339,77,8,87},
        {9,63,62,62,953,412,899,290,552,49,6604,67,4,73},
        {24,64,62,63,794,315,829,295,446,47,6070,104,8,91},
        {16,63,61,62,729,344,451,306,498,45,3489,58,4,71},
        {0,64,61,63,486,134,473,305,429,44,2592,-16,2,26},
        {5,59,57,58,1205,593,960,431,393,43,5552,-192,1,6},
        {4,64,63,64,732,357,700,413,358,47,2183,11,2,46},
        {2,67,64,66,822,272,402,325,351,44,4369,6,2,40},
        {6,69,70,69,760,377,277,353,427,45,2135,-25,2,26},
        {9,56,52,54,914,249,545,474,702,41,3326,-199,1,3},
        {5,59,58,59,806,368,576,418,753,45,3002,-126,1,8},
        {0,62,59,61,652,312,455,281,465,42,3207,6,2,43},
        {0,65,65,65,1010,314,447,294,428,40,11209,27,2,52}};

    /**
     * Indexed by personality type. Slots 0-29 follow personalityCode and are null where the code
     * row is null, which leaves 14 usable personalities. createPlayer accepts any type below this
     * array's length of 32.
     */
    protected static final Script personalityScripts[];

    static {
        // Each personality Script gets three tables: its code row, its data row (whose last value
        // getStrength reads as the strength) and a one-value table that createPlayer turns into
        // faceId when it is 1-30. A null code row leaves the slot null, and getStrength reports
        // that slot as -1.
        Script scripts[]=new Script[32];
        scripts[0]=(personalityCode[0]==null)?null:new Script("BASICWEAK",
            new int[][]{personalityCode[0],personalityData[0],{8}});
        scripts[1]=(personalityCode[1]==null)?null:new Script("BASICH",
            new int[][]{personalityCode[1],personalityData[1],{13}});
        scripts[2]=(personalityCode[2]==null)?null:new Script("WINODDSH",
            new int[][]{personalityCode[2],personalityData[2],{24}});
        scripts[3]=(personalityCode[3]==null)?null:new Script("POTODDSH",
            new int[][]{personalityCode[3],personalityData[3],{9}});
        scripts[4]=(personalityCode[4]==null)?null:new Script("OBVIOUSH",
            new int[][]{personalityCode[4],personalityData[4],{2}});
        scripts[5]=(personalityCode[5]==null)?null:new Script("MSTNEH",
            new int[][]{personalityCode[5],personalityData[5],{29}});
        scripts[6]=(personalityCode[6]==null)?null:new Script("SIMPLECONF",
            new int[][]{personalityCode[6],personalityData[6],{4}});
        scripts[7]=(personalityCode[7]==null)?null:new Script("BASECONF",
            new int[][]{personalityCode[7],personalityData[7],{18}});
        scripts[8]=(personalityCode[8]==null)?null:new Script("EXPERT1",
            new int[][]{personalityCode[8],personalityData[8],{15}});
        scripts[9]=(personalityCode[9]==null)?null:new Script("POTODDSCONF",
            new int[][]{personalityCode[9],personalityData[9],{16}});
        scripts[10]=(personalityCode[10]==null)?null:new Script("REFERENCE",
            new int[][]{personalityCode[10],personalityData[10],{25}});
        scripts[11]=(personalityCode[11]==null)?null:new Script("REFLOOSE",
            new int[][]{personalityCode[11],personalityData[11],{7}});
        scripts[12]=(personalityCode[12]==null)?null:new Script("REFTIGHT",
            new int[][]{personalityCode[12],personalityData[12],{21}});
        scripts[13]=(personalityCode[13]==null)?null:new Script("REFPASSIVE",
            new int[][]{personalityCode[13],personalityData[13],{28}});
        scripts[14]=(personalityCode[14]==null)?null:new Script("REFAGGRESSIVE",
            new int[][]{personalityCode[14],personalityData[14],{19}});
        scripts[15]=(personalityCode[15]==null)?null:new Script("BLUFFER",
            new int[][]{personalityCode[15],personalityData[15],{3}});
        scripts[16]=(personalityCode[16]==null)?null:new Script("EXPECT",
            new int[][]{personalityCode[16],personalityData[16],{12}});
        scripts[17]=(personalityCode[17]==null)?null:new Script("EXPECTTGT",
            new int[][]{personalityCode[17],personalityData[17],{20}});
        scripts[18]=(personalityCode[18]==null)?null:new Script("EXPECTLSE",
            new int[][]{personalityCode[18],personalityData[18],{22}});
        scripts[19]=(personalityCode[19]==null)?null:new Script("EXPERTDCPT",
            new int[][]{personalityCode[19],personalityData[19],{17}});
        scripts[20]=(personalityCode[20]==null)?null:new Script("BASICDCPT",
            new int[][]{personalityCode[20],personalityData[20],{6}});
        scripts[21]=(personalityCode[21]==null)?null:new Script("OBVIOUSDCPT",
            new int[][]{personalityCode[21],personalityData[21],{5}});
        scripts[22]=(personalityCode[22]==null)?null:new Script("WINODDSLSE",
            new int[][]{personalityCode[22],personalityData[22],{30}});
        scripts[23]=(personalityCode[23]==null)?null:new Script("POTODDSPSV",
            new int[][]{personalityCode[23],personalityData[23],{14}});
        scripts[24]=(personalityCode[24]==null)?null:new Script("BASECONFTGT",
            new int[][]{personalityCode[24],personalityData[24],{23}});
        scripts[25]=(personalityCode[25]==null)?null:new Script("MSTONETGTPSV",
            new int[][]{personalityCode[25],personalityData[25],{10}});
        scripts[26]=(personalityCode[26]==null)?null:new Script("OBVWINAGRLSE",
            new int[][]{personalityCode[26],personalityData[26],{11}});
        scripts[27]=(personalityCode[27]==null)?null:new Script("BASICPSVLSE",
            new int[][]{personalityCode[27],personalityData[27],{27}});
        scripts[28]=(personalityCode[28]==null)?null:new Script("BASICMSTK",
            new int[][]{personalityCode[28],personalityData[28],{26}});
        scripts[29]=(personalityCode[29]==null)?null:new Script("MSTONEMSTK",
            new int[][]{personalityCode[29],personalityData[29],{1}});
        scripts[30]=randomScript;
        scripts[31]=testScript;
        personalityScripts=scripts;
    }

    /**
     * Indexed by personality type 0-29 in case 108. Each name keeps its leading and trailing space
     * when it is stored.
     */
    protected static final String playerNames[]={
        " Aranrhod ", " Angel ", " Mulan ", " Zlato ", " Baley ", " Albert ", " Polly ", " Cyrus ",
        " Edith ", " Harvey ", " Kert ", " Katy ", " Blayne ", " Pavel ", " Finley ", " Carl ", " Sinjon ",
        " Jonny ", " Ommar ", " Katsu ", " Mutulu ", " Vernon ", " Ragnar ", " Daman ", " Sadie ", " Dougie ",
        " Donnie ", " Miriam ", " Gamba ", " Bojnok "};

// Loader scripts selected by startGame. The second table of each one is the
// player type list read by command 111 (-2 human, -4 random pick, 0-29 personality).

    protected static final int defaultVariant[][]={
        {101,102,3,103,0,108}};

    /**
     * Variants A-G share this code table: 111 loads the type list and sets playerCount from its
     * length, 101 creates the game, 102 and 103 read their next codes as betting type 3 and player
     * mode 0, and 108 seats everyone. Here {1,1,1,1} gives 4 players whatever count startGame
     * received. Seat 0 is still the human because startGame sets fixedFirst. The other three all
     * use personality 1, since listed types are not de-duplicated.
     */
    protected static final int scriptVariantA[][]={
        {5,1,111,101,102,3,103,0,108},
        {1,1,1,1}};

    protected static final int scriptVariantB[][]={
        {5,1,111,101,102,3,103,0,108},
        {-2,1,1,1}};

    /**
     * Types 24 and 17 have null personality slots, so case 108 replaces them with pickOpponent
     * picks, just as it does the -4 entry. Types 12 and 25 are seated as listed and marked used,
     * so the random picks avoid them.
     */
    protected static final int scriptVariantC[][]={
        {5,1,111,101,102,3,103,0,108},
        {-2,24,12,17,-4,25}};

    protected static final int scriptVariantD[][]={
        {5,1,111,101,102,3,103,0,108},
        {-2,11,18,22,-4,27}};

    protected static final int scriptVariantE[][]={
        {5,1,111,101,102,3,103,0,108},
        {-2,26,-4,14,9,8}};

    protected static final int scriptVariantF[][]={
        {5,1,111,101,102,3,103,0,108},
        {-2,-4,23,13,25,27}};

    protected static final int scriptVariantG[][]={
        {5,1,111,101,102,3,103,0,108},
        {-2,15,19,21,20,-4}};

    /**
     * gameID indexes this array, and startGame rejects IDs outside 0-7. Entry 0 has no 111, so 101
     * uses the players count from startGame, and 108 then picks every seat except the human seat 0
     * with pickOpponent.
     */
    protected static final int scriptVariants[][][]={
        defaultVariant,
        scriptVariantA,
        scriptVariantB,
        scriptVariantC,
        scriptVariantD,
        scriptVariantE,
        scriptVariantF,
        scriptVariantG,
        };

    /**
     * Only consulted for type -1 seats in case 108, indexed by seat. A null array, or a seat
     * beyond its length, falls back to the user's name for seat 0 or to "Opponent n".
     */
    protected static String customNames[]=null;
    protected static SeededRandom random=null;

// Used by the entire class to keep track of what is happening

    private CardGame game;              // Created by this GameFactory object
    /**
     * Set by startGame and startLesson, and replaced by commands 105, 111, 112 and 113. Command
     * 101 passes it to the CardGame constructor, so it must be final before 101 runs.
     */
    private int playerCount;
    /**
     * Multiplied by game.unit in case 108 to give startStack. Command 106 can set it from the
     * script.
     */
    private int handicap=50;
    private boolean fixedFirst=false;   // Seat 0 is always the human player
    private int startScore=0;
    /**
     * -1 means no target, and the human seat then starts with startStack. Command 109 overrides
     * it.
     */
    private int targetStake=-1;
    private String playerTitle=null;    // Name of the human player
    private int playerTypes[]=null;     // index to AI and other players
    private boolean lessonMode=false;

// When set, a player whose seat is taken or invalid is moved to the next free seat

    protected static boolean allowFallback=true;

// State of the opponent picker

    private static int pickCount=0;
    /**
     * Integer running mean of the strengths picked since the last resetUsedOpponents, with
     * pickCount as the number of picks. pickOpponent uses it to steer later picks toward the
     * target.
     */
    private static int averageStrength=0;
    public static short gameFlagA=0, gameFlagB=0;

//  General private data

    private static GameFactory instance=null;

// Strength calculations

// This should return the strength rating of the selected opponent

    private static synchronized int getStrength (int opponent){
        // Only indices 0-29 are rated. Null slots, and anything outside that range, give -1, which
        // pickOpponent treats as a reason to draw again.
        if ((opponent<0)||(opponent>29)){
            return -1;
        }
        int strength=-1;
        Script script=personalityScripts[opponent];
        if (script!=null) {
            int data[]=script.getTable(1);
            // The strength is the last value of the data table; for example, personality 8 gives
            // 95.
            strength=data[data.length-1];
        }
        return strength;
    }

// Builds a game from one of the loader scripts in scriptVariants.

    public static final CardGame startGame (int players, int gameID, int startPoints,
                                int tStake, String userName){
        // An unknown ID is reported through the log and a null result, before the shared instance
        // is touched.
        if ((gameID<0)||(gameID>=scriptVariants.length)) {
            Log.error ("GameFactory.initGamePackage: package ID not recognised");
            return null;
        }

        GameFactory factory=getInstance();
        // All settings live on the shared instance, so reset must run first; otherwise the type
        // list, handicap or lesson flag of the previous build would carry into this one.
        factory.reset();
        factory.playerCount=players;
        // A handicap of 100 makes case 108 set startStack to 100 betting units.
        factory.handicap=100;
        factory.startScore=startPoints;
        factory.targetStake=tStake;
        factory.playerTitle=userName;
        factory.fixedFirst=true;
        factory.lessonMode=false;

        Script gameFactory=new Script("Game Loader ID = "+gameID,
                                      scriptVariants[gameID]);
        // Routing the script's factory commands to this instance's runCommand is what lets them
        // fill in the fields set just above.
        gameFactory.setCommandProxy (factory);
        gameFactory.selectTable (0);

        return runScript (gameFactory);
    }

// Runs the loader script while its status is 1, then starts the game it built
// unless the script failed (status 4).

    private static CardGame runScript (Script gameFactory){
        // execute may return before the script ends, so it is called again while the status is 1.
        // Any other status ends the loop.
        do {
            gameFactory.execute();
        } while (gameFactory.getStatus()==1);
        CardGame game;
        // Any final status other than 4 counts as success. The game is then taken from the shared
        // instance, where command 101 stored it.
        if (gameFactory.getStatus()==4){
            Log.error ("GameFactory: load script failed");
            game=null;
        } else {
            game=getInstance().game;
            game.prepareForRound(); // Launch the game play.
        }
        return game;
    }

// Starts a 4-player lesson game from the first table of loadScript.

    public static final CardGame startLesson (Script loadScript, String userName){
        // Unlike startGame, seat 0 is not forced to be human (fixedFirst is false). Lesson mode
        // gives every seat startStack and makes commands 111 and 112 fail. Players therefore come
        // from 113 (all type -1) or from the default of a random pick for every seat.
        GameFactory factory=getInstance();
        factory.reset();
        factory.playerCount=4;
        factory.handicap=100;
        factory.startScore=0;
        factory.targetStake=100;
        factory.playerTitle=userName;
        factory.fixedFirst=false;
        factory.lessonMode=true;

        // The loader is built from table 0 of the lesson's script only. resetCode rewinds it to
        // the start, where startGame instead selects table 0.
        Script gameFactory=new Script("Game Loader (Lesson)",
                                loadScript.peekTable(0));
        gameFactory.setCommandProxy (factory);
        gameFactory.resetCode();

        return runScript (gameFactory);
    }


// This private method ensures that there is only one instance of the class

    private static GameFactory getInstance(){
        // Created lazily on first use. Every start call reuses this one object, which is why each
        // of them calls reset first.
        if (instance==null){
            instance=new GameFactory();
        }
        return instance;
    }

    private GameFactory(){
    }

// Spreads the seats of the last players out over a table of up to 11 seats

    public static void spreadSeats (int index, CardGame game){
        // index is the number of seats to spread over, capped at 11. Working back from the last
        // player, each player moves up by one less than the remaining gap, and player 0 never
        // moves. Example: 4 players on seats 0-3 with index 8 give change 4, so players 3, 2 and 1
        // move by 3, 2 and 1, ending on seats 0, 2, 4 and 6.
        if (index>=12){
            index=11;
        }
        int change=index-game.playerCount;
        index=game.playerCount-1;
        while((change>1)&&(index>0)){
            game.players[index].seat+=change-1;
            index--;
            change--;
        }        
    }

    public static final void setRandom (SeededRandom rng){
        random=rng;  
    }

// Rotates the seats of all players by shift, wrapping round at tot_pl.

    public static void shiftPositions (CardGame game, int shift, int tot_pl){
        // A negative shift becomes the matching forward shift, and each seat wraps at most once.
        // Example with tot_pl 4 and shift -1: shift becomes 3, seat 0 goes to 3, and seat 1 goes
        // to 4, which wraps to 0. Because only one wrap is applied, shift must lie between -tot_pl
        // and tot_pl and seats must be below tot_pl.
        if (shift<0) {
            shift+=tot_pl;
        }
        for (int count=0;count<game.playerCount;count++) {
            int newPosition=game.players[count].seat+shift;
            if (newPosition>=tot_pl) {
                newPosition-=tot_pl;
            }
            game.players[count].seat=newPosition;
        }
    }

// This private method clears the opponent flags ready for another game

    private static synchronized void resetUsedOpponents (int ar_player[]){
        // Called at the start of each seating in case 108, so the running mean and the pick count
        // restart for every game.
        averageStrength=0; pickCount=0;
        if (opponentUsed==null){
            opponentUsed=new boolean[30];
        }
        for (int c=0;c<30;c++){
            opponentUsed[c]=false;
        }
        // Personalities named in the type list are marked used first, so pickOpponent avoids
        // seating a second copy of them. Negative entries such as -1, -2 and -4 are skipped.
        if (ar_player!=null){
            for (int c=0;c<ar_player.length;c++){
                if (ar_player[c]>=0){
                    opponentUsed[ar_player[c]]=true;
                }
            }
        }
    }

// This private method picks an opponent which should result in the correct
// distribution of game difficulties.

    private static synchronized int pickOpponent (int opponentLevel, CardGame game){
        // Levels are clamped to -1..4. -1 means no difficulty level and skips the bound checks
        // further down, while 0-4 apply them.
        if (opponentLevel<-1){
            opponentLevel=-1;
        }
        if (opponentLevel>4){
            opponentLevel=4;
        }
        int target=targetStrength[opponentLevel+1];
        int highestStrength=upperBounds[opponentLevel+1];
        int lowestStrength=lowerBounds[opponentLevel+1];
        // For the first three picks of a game, the bounds are pulled a quarter of the way toward
        // the target. Example at level 2: upper becomes (80*3+50)>>2=72 and lower becomes
        // (20*3+50)>>2=27.
        if (pickCount<3){
            // Moves bounds towards the target strength
            highestStrength=(highestStrength*3+target)>>2;
            lowestStrength=(lowestStrength*3+target)>>2;
        }
        int strength=-1, pick=-1, count=0;
        while (pick<0){
            count++;
            // Each attempt draws a personality index. Unavailable ones give strength -1 and are
            // dropped, so the loop ends only when an existing one passes the filters, which loosen
            // as count grows.
            pick=game.randomInt(30);
            strength=getStrength(pick);
            if (strength<0){ // The selected opponent does not exist
                pick=-1;
            } else if ((pick>=0)&&(count<200)){
                // The distance from the target is the rejection weight. Example: target 50 and
                // strength 73 give 23; on the first attempt this becomes 23*20/21=21, and the pick
                // is rejected when randomInt(33) falls below 21. At level -1 the distance is first
                // cut to two thirds.
                int closeness=target-strength;
                if (closeness<=0) closeness=-closeness;
                if (opponentLevel==-1){
                    closeness=closeness*2/3;
                }
                // Distance from the target matters less after many attempts
                closeness=closeness*20/(count+20);
                // Inside this block, used personalities are dropped only while count is below 200.
                // After that, the final filter below still drops them until count reaches 500.
                if (opponentUsed[pick]) pick=-1; // Already seated
                // This random rejection stops after 100 attempts, so far-off strengths become
                // acceptable.
                if ((count<100)&&(game.randomInt(count*3+30)<closeness)){
                    pick=-1;
                }
                // Finer control of the strength when a difficulty level is given
                if ((opponentLevel!=-1)&&(pick>=0)){
                    // Each check applies only up to its own attempt count. Strengths more than 20
                    // outside the bounds are cut before 10 attempts. Out-of-bound strengths are
                    // cut before 25 attempts only when the mean already leans the same way. Mean
                    // steering applies before 35 attempts.
                    if (count<10){ // Cuts out insane values
                        if (strength<lowestStrength-20) pick=-1;
                        if (strength>highestStrength+20) pick=-1;
                    }
                    if ((pick>=0)&&(count<25)){
                        if ((strength<lowestStrength)&&(averageStrength<target)) pick=-1;
                        if ((strength>highestStrength)&&(averageStrength>target)) pick=-1;
                    }
                    if ((pick>=0)&&(count<35)){
                        // newMean is the mean if this pick were accepted, and difference is its
                        // distance from the midpoint of the current mean and the target. Example:
                        // mean 60, target 50, strength 73 and pickCount 2 give newMean
                        // (120+73)/3=64, midpoint 55 and difference 9. The draw is then
                        // randomInt(19) against 40, and randomInt(29) against 30 in the branch
                        // below.
                        int newMean=(averageStrength*pickCount+strength)/(pickCount+1);
                        int difference=(averageStrength+target)>>1;
                        difference=difference-newMean;
                        if (difference<=0) difference=-difference;
                        if (game.randomInt(difference+10)>40) pick=-1;
                        if ((averageStrength<target)&&(strength<target)){
                            if (game.randomInt(difference+20)>30) pick=-1;
                        } else if ((averageStrength>target)&&(strength>target)){
                            difference+=20;
                            if (game.randomInt(difference)>30) pick=-1;
                        }
                    }
                }
            }
            // From the 500th attempt on, a personality that is already used is accepted.
            if ((pick>=0)&&(count<500)){ // Final anti-duplication filter
                if (opponentUsed[pick]) pick=-1;
            }
        }
        // The mean is updated with integer division. Example: no picks yet and strength 73 give
        // 73, and a following pick of 27 gives (27+73)/2=50.
        averageStrength=(getStrength(pick)+(averageStrength*pickCount))/(pickCount+1);
        pickCount++;
        opponentUsed[pick]=true;
        return pick;
    }

// This private method creates a player of the appropriate type
// if valid data is supplied. If it fails it will return null
    
    private static Player createPlayer (CardGame game, int position, int type){
        // A seat that is taken, negative or past seatCount triggers the search. The search starts
        // at the requested seat and wraps round the table to the first free seat; for example,
        // with 6 seats, seat 4 taken and seat 5 free, the player gets seat 5.
        if ((game.hasSeat(position))||(position<0)||(position>=game.seatCount)) {
            // Seat taken or out of range: look for the next free seat
            Log.release();
            if (allowFallback==false) return null;
            for (int count=0;count<game.seatCount;count++){
                int seat=position+count;
                if (seat>=game.seatCount) {
                    seat-=game.seatCount;
                }
                if (game.hasSeat(seat)==false) {
                    position=seat;
                    break;
                }
            }
        }
        // Valid types are -2 and -1 for plain players and 0 to 31 for scripts, so -4 and -3 must
        // be resolved before this call. These failures return null.
        if ((type<-2)||(type>=personalityScripts.length)){
            Log.release();
            return null;
        }
        Player player;
        if (type<0){ // Not a computer personality
            player=new Player (type, game);
            player.faceId=0;
        } else {
            AiPlayer ai=new AiPlayer (type, game);
            player=ai;
            Script val=personalityScripts[type];
            if (val==null) {
                Log.release(); // Can't find what opponent is supposed to be.
                return null;
            }            
            String name=val.getName();
            // Each AI player gets its own Script, built from the personality script and named with
            // the seat appended. The AI player is that script's command proxy, so the script's
            // commands go to the player rather than to the factory.
            ai.aiScript=new Script (name+position, val);
            ai.aiScript.setCommandProxy (ai);
            ai.initialize();
            int data[]=val.getTable(2);
            // The face id is the first value of table 2 and must be 1-30. For example, BASICH's
            // {13} gives face 13, while the random and test scripts' {0} give face 0.
            if ((data!=null)&&(data.length>0)&&(data[0]>0)&&(data[0]<31)){
                player.faceId=data[0];
            } else player.faceId=0;
        } // end ai
        // Players are stored in creation order; seat holds the table seat, which may differ from
        // the index.
        game.players[game.playerCount]=player;
        // The player count doubles as the next free index. Players must therefore fit in the array
        // that CardGame allocated from the count passed to command 101.
        game.playerCount++;
        player.seat=position;
        return player;
    }

// Resets the state of the single instance before another game is built.

    private void reset(){
        // customNames, allowFallback and the picker state are static and are not cleared here. The
        // picker state is reset by case 108 instead.
        game=null;
        playerCount=0;
        handicap=50;
        fixedFirst=false;
        startScore=0;
        targetStake=-1;
        playerTypes=null;
        lessonMode=false;
    }

/** Executes one factory command from a loader script. */

    @Override
    public final int runCommand (int letter, ScriptContext context){

        // letter is the command code. Commands that take an argument read it with
        // context.nextCode() and reuse letter to hold it. Errors go through context.onError and
        // return 0, except the lesson-mode refusals, which return -1.
        switch (letter){
            case 101: // Create the game
                // Must run after the player count is final and before every command that touches
                // game. The rng is seeded from the clock, so the random stakes in case 108 vary
                // between runs.
                game=new CardGame (playerCount);
                game.rng.setSeed(System.currentTimeMillis());
                break;
            case 102: // Betting type
                letter=context.nextCode();
                if ((letter<0)||(letter>4)){
                    context.onError ("GameFactory - unknown game type");
                    return 0;
                }
                game.bettingMode=letter;
                break;
            case 103: // Player mode
                letter=context.nextCode();
                if ((letter<0)||(letter>2)){
                    context.onError ("GameFactory - unknown game mode");
                    return 0;
                }
                game.humanControlled=letter;
                if ((letter==1)&&(handicap==100)){
                    handicap=100;
                }
                break;
            case 104: // Betting unit, 2-100
                // Out-of-range units are clamped rather than rejected: 1 becomes 2 and 250 becomes
                // 100.
                letter=context.nextCode();
                if (letter>100) letter=100;
                if (letter<2) letter=2;
                game.unit=letter;
                break;
            case 105: // Number of players, 2-12
                // 101 passes playerCount to the CardGame constructor, so this command must precede
                // 101 to affect it.
                letter=context.nextCode();
                if (letter>12) letter=12;
                if (letter<2) letter=2;
                playerCount=letter;
                break;
            case 106:
                // Taken as given, with no range check. A value of 0 or less leads to the fallback
                // stacks below.
                handicap=context.nextCode();
                break;
            case 107:
                fixedFirst=true;
                break;
            case 108: // Seat all players

                // startScore serves as the difficulty level for pickOpponent and is published in
                // the static difficulty field. startGame passes its startPoints here, and command
                // 110 can override it.
                int difficulty=startScore;
                int targetStake=this.targetStake;
                String titleUser=playerTitle;
                int opponent[]=playerTypes;
                int tot_pl=playerCount;
                // A type list sets the seat count by its own length, capped at 12.
                if (opponent!=null) tot_pl=opponent.length;
                if (tot_pl>12) tot_pl=12;
                int pos;
                GameFactory.difficulty=difficulty;
                game.ruleFlags=0;

                // startGame and startLesson set handicap to 100, so startStack is 100 units; a
                // handicap of 0 or less also gives 100 units in modes 0 and 1, and leaves it
                // unchanged in mode 2.
                if (handicap>0){
                    // Example: handicap 100 and unit 10 give a startStack of 1000.
                    game.startStack=handicap*game.unit;
                } else if (game.humanControlled==1){
                    game.startStack=game.unit*100;
                } else if (game.humanControlled==0){
                    game.startStack=game.unit*100;
                }
                // Starts a fresh picker for this game, with the listed personalities already
                // marked as used.
                resetUsedOpponents (opponent);
                for (int count=0;count<tot_pl;count++){

                    int type=-4;
                    if (opponent!=null) type=opponent[count];
                    pos=count;

                    Player v;

                    // With fixedFirst set, a personality listed first is replaced by the human. A
                    // -2 at any later position reaches pickOpponent like -4.
                    if ((count==0)&&((fixedFirst)||(type==-2))){
                        v=createPlayer (game, 0, -2);
                        v.name=titleUser;                            
                        if (game.isHumanGame()) {
                            v.chips=game.startStack;
                        } else {
                            // Outside a human game, the human's stake follows targetStake, clamped
                            // between 5 units and 3 startStacks. Example with unit 10 and
                            // startStack 1000: 30 gives 50, 5000 gives 3000 and 400 stays 400,
                            // while -1 or lesson mode gives 1000.
                            if ((targetStake<0)||(lessonMode==true)){
                                v.chips=game.startStack;
                            } else if (targetStake<game.unit*5){
                                v.chips=game.unit*5;
                            } else if (targetStake>(game.startStack*3)){
                                v.chips=game.startStack*3;
                            } else v.chips=targetStake;
                        }
                        game.baseLimit=v.chips;
                    } else {
                        String newUser="";
                        // Seats of type -1 get plain players. Seat 2 with no custom names, for
                        // example, is named "Opponent 2".
                        if (type==-1) {
                            v=createPlayer (game, pos, -1);
                            if ((customNames!=null)&&(pos<customNames.length)){
                                newUser=customNames[pos];
                            } else if (pos==0){
                                newUser=titleUser;
                            } else newUser="Opponent "+pos;
                        } else {
                            // A listed personality whose slot is empty is picked like -4.
                            if ((type<0)||(personalityScripts[type]==null)) type=pickOpponent (difficulty, game);
                            v=createPlayer (game, pos, type);
                            // Only types 0-29 have names, so a player built from script 30 or 31
                            // gets a null name.
                            if ((type>=0)&&(type<=29)) {
                                newUser=playerNames[type];
                            } else newUser=null;
                        }
                        v.name=newUser;

                        int limit=game.startStack;
                        // In a lesson, or a game reporting isFrozen, every opponent gets the same
                        // startStack.
                        if ((lessonMode==true)||(game.isFrozen())){
                            v.chips=game.startStack;
                        } else {

                        // Random starting stake, sometimes doubled
                        v.chips=game.rng.nextIntInRange(limit/8,(limit*3)/2);
                        // Example with startStack 1000: the base stake is drawn between 125 and
                        // 1500, and it doubles when nextIndex(100) comes out below 7.
                        if (game.rng.nextIndex(100)<7) {
                            v.chips=v.chips*2;
                        }
                        // When the player's strategy has a difficulty level of 0, this product is
                        // 0 and the second doubling never happens.
                        if ((game.rng.nextIndex(100)*v.getStrategy().getDifficultyLevel())>98){
                            v.chips=v.chips*2;
                        }
                        // Round it off
                        int roundingFactor=game.getHalfUnit()*10;
                        // Stakes are cut down to a multiple of ten half-units, with one step as
                        // the minimum. Example: if getHalfUnit() returns 5, the step is 50, so
                        // 1234 becomes 1200 and 30 becomes 50.
                        v.chips=(v.chips/roundingFactor)*roundingFactor;
                        if (v.chips<roundingFactor) v.chips=roundingFactor;
                        }
                    }
                    // The starting stake is also kept as the player's buy-in.
                    v.buyIn=v.chips;
                } // Finish setting up the game here
                break;
            case 111: // Player type list from the script's data
                if (lessonMode==true){
                    context.onError("LOADPLAYERTYPESDATA not allowed in lesson mode");
                    return -1;
                }
                playerTypes=context.getData();
                if (playerTypes==null) {
                    context.onError ("Game Factory player list not set");
                    break;
                }
                // The list length becomes playerCount, which is why 111 precedes 101 in every
                // variant.
                playerCount=playerTypes.length;
                if ((playerCount<2)||(playerCount>=12)){
                    context.onError ("Game Factory player list out of range");
                }
                break;
            case 112: // Player type list from the following codes
                if (lessonMode==true){
                    context.onError("GF_STARTPLAYERLIST not allowed in lesson mode");
                    return -1;
                }
                // The count comes first, then one code per player. The loop stops early once the
                // context reports status 4, and the unread entries stay 0. Case 108 treats 0 as
                // personality 0, whose slot is null, so those seats are picked at random.
                playerCount=context.nextCode();
                if ((playerCount<2)||(playerCount>=12)){
                    context.onError ("Game Factory player list out of range");
                }
                playerTypes=new int[playerCount];
                for (int c=0;((c<playerCount)&&(context.getStatus()!=4));c++){
                    playerTypes[c]=context.nextCode();
                }
                break;
            case 113: // List of human-type players only
                // Every seat becomes type -1, so case 108 seats only plain players, with seat 0 as
                // the human instead if fixedFirst is set. This is the one list command allowed in
                // lesson mode.
                playerCount=context.nextCode();
                if ((playerCount<2)||(playerCount>=12)){
                    context.onError ("Game Factory player list out of range");
                }
                playerTypes=new int[playerCount];
                for (int c=0;c<playerCount;c++){
                    playerTypes[c]=-1;
                }
                break;
            case 109:
                // Replaces the target stake set by startGame, or the 100 set by startLesson,
                // though lesson mode ignores it when seating.
                this.targetStake=context.nextCode();
                break;
            case 110:
                startScore=context.nextCode();
                break;
            default:
                context.onError ("Game Factory command not recognised");
                break;
        }
        return 0;
    }

} // End of class
