/*
 * Runs the poker app as one instance whose screens are numbered sequencer states. initGame
 * registers states 1 to 999 and installs the scene renderer. State 1 builds the LoadingStyle that
 * drives loading. Menus and message boxes are shown one at a time as activeDialog over rootLayer,
 * with cardPack and uiBuilder re-added above them. A game or lesson table (gameView, lessonView,
 * currentLesson) is built by buildHandTable, ticked by advanceTable until it reports done, and
 * torn down by releaseTable. Settings go through getClientInts and restoreClientInts, and the demo
 * chip balance is kept in the "plyrdemo" save.
 */
package app.game;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import app.core.AppBase;
import app.core.ResourceManager;
import app.core.ResourceValue;
import app.core.SoundPlayer;
import app.core.StateListener;
import s1mOn.app.scene.Scene;
import app.script.Script;
import app.script.ScriptBundle;
import app.random.SeededRandom;
import s1mOn.debug.Log;
import s1mOn.lesson.BasicPlayLesson;
import s1mOn.lesson.PokerTutorial;
import player.stats.CardGame;
import player.stats.GameFactory;
import player.stats.Player;
import player.stats.PlayerStats;
import s1mOn.graphics.figure.SpinnerDrawable;
import s1mOn.graphics.Group;
import s1mOn.graphics.Insets;
import app.scene.shape.ShapeNode;
import s1mOn.ui.style.LoadingStyle;
import s1mOn.ui.style.ProgressListener;
import s1mOn.ui.style.StyleFactory;
import app.scene.view.SceneRenderer;
import app.scene.view.ZoomPanController;
import s1mOn.widget.DecisionBox;
import s1mOn.widget.InfoBox;
import s1mOn.widget.MenuBox;
import s1mOn.widget.ScrollBox;
import s1mOn.widget.TalkBox;
import s1mOn.widget.TextList;
import s1mOn.widget.TypewriterText;
import s1mOn.widget.Widget;
import s1mOn.widget.SliderWidget;
import s1mOn.widget.WidgetSwitch;

/**
 * Single app instance. onProgress builds resources in load phases 0–12, runState runs the
 * current state each tick, and leaveState and enterState react to state changes.
 */
public final class PlayPoker extends AppBase implements ProgressListener, StateListener {

	/**
	 * Keys loaded as fast strings in load phase 0. A key's array index is the number later passed
	 * to getFastString, so inserting or reordering entries changes every menu label and message
	 * that uses a number.
	 */
	private static final String[] STR_KEYS = {
		/*0*/"app_name",
		/*1*/"sLOAD",
		/*2*/"sBACK",
		/*3*/"sQUIT",
		/*4*/"sYES",
		/*5*/"sNO",
		/*6*/"sSURE",
		/*7*/"sMAIN",
	    /*8*/"sLSSN",
	    /*9*/"sSCEN",
	   /*10*/"sFREE",
	   /*11*/"sOPTN",
	   /*12*/"sEXIT",
	   /*13*/"sRULES",
	   /*14*/"sBASC",
	   /*15*/"sTACT1",
	   /*16*/"sTACT2",
	   /*17*/"sTOURN",
	   /*18*/"sPLAY",
	   /*19*/"sTRSUPP",
	   /*20*/"sTRWON",
	   /*21*/"sTRLOSS",
	   /*22*/"sTRCUR",
	   /*23*/"sTRRESET",
	   /*24*/"sON",
	   /*25*/"sOFF",
	   /*26*/"sSND",
	   /*27*/"sGMECASH",
	   /*28*/"sGMEOPP",
	   /*29*/"sHIST",
	   /*30*/"sRESET",
	   /*31*/"sVIEW",
	   /*32*/"sRLNSH",
	   /*33*/"sHELP",
	   /*34*/"sHLPGEN",
	   /*35*/"sGLOSS",
	   /*36*/"sRESUME",
	   /*37*/"sTGHT",
	   /*38*/"sLSE",
	   /*39*/"sPSVE",
	   /*40*/"sAGGR",
	   /*41*/"sBLFG",
	   /*42*/"sBUYFULLT",
	   /*43*/"sFACEBK"
	};

	/**
	 * Set once by createInstance and read through getGame.
	 */
	private static PlayPoker instance = null;

    /**
     * Root group for menus and dialogs. showDialog makes it the renderer root again after
     * createTableView has replaced it with gameView.
     */
    private Group rootLayer;

    private long elapsedTime;

    private MenuBox mainMenu;

	private MenuBox lessonsMenu;

	private MenuBox freeGameMenu;

	private MenuBox settingsMenu;

	private MenuBox settingsMenuAlt;

	private MenuBox chipMenu;

	private MenuBox helpMenu;

	private MenuBox playMenu;

	private TextList demoStatsScreen;

	private WidgetSwitch soundToggle;

	private WidgetSwitch lessonSoundToggle;

	private WidgetSwitch speedSelector;

	private WidgetSwitch autoConfirmToggle;

	/**
	 * Card pack built in load phase 9. It is advanced on every menu tick, and showDialog puts it
	 * back over rootLayer together with uiBuilder.
	 */
	private ChainSet cardPack;

	/**
	 * One 12-item list reused for every lesson bundle. Its tag holds the state (18 or 19) whose
	 * bundle it currently shows.
	 */
	private MenuBox lessonMenuHolder;

	private TypewriterText lessonTextBox;

	private TalkBox lessonTalkBox;

	private SceneRenderer rootBoard=null;

	private StyleFactory uiBuilder=null;
	
	/**
	 * The single dialog on screen. showDialog replaces it, and clearOverlay releases it and sets
	 * it back to null.
	 */
	private ScrollBox activeDialog=null;

	/**
	 * Zoom and pan view that holds the table. It is non-null only between createTableView and
	 * releaseTable.
	 */
	private ZoomPanController gameView=null;
	
	private SeededRandom random=new SeededRandom();

	protected Insets insets=null;

	private TypewriterText messageBox=null;
	
	/**
	 * Zero for a free game from the free-game menu. States 520 to 524 set it to 3 to 7 before
	 * posting 502.
	 */
	private int gameVariant =0;
	
	/**
	 * Slider value read in state 501. Values below 2 are replaced by 4 when the game starts.
	 */
	private int playerCount=6;
	
	/**
	 * Difficulty from the free-game switch, shifted down by one so it ranges from -1 to 2.
	 */
	private int level=-1;

	/**
	 * Game or lesson model used by buildHandTable and by the results in enterState(504).
	 * releaseTable sets it to null.
	 */
	private CardGame currentLesson=null;
	
	/**
	 * Table manager for the current game or lesson. Many states check it for null before adding an
	 * overlay to it.
	 */
	private TableManager lessonView=null;
	
	// resources
	private ResourceValue tableCorner=null;
	
	private ResourceValue tableEdge = null;
	
	private ResourceValue cardPad = null;
	/**
	 * Three chip images loaded in phase 7. The whole array is dropped if any of the six chip
	 * drawables fails to load.
	 */
	private ResourceValue[] chipImages = null;
	
	private ResourceValue[] chipButtons = null;

	private ResourceValue dealButton = null;

	private ResourceValue gameUiButton = null;

	private ResourceValue infoBox1=null;
	private ResourceValue infoBox2 = null;

	private ResourceValue carpetImage = null;

	private ResourceValue crowdImage = null;

	private ResourceValue inGamePad = null;

	private ResourceValue raiseMarker = null;

	private ResourceValue facePlate = null;

	private DecisionBox confirmBox=null;
	private MenuBox handTable=null;
	
	/**
	 * Number of rows in handTable. buildHandTable fixes it at 12.
	 */
	private int handSize=0;

	private MenuBox pauseMenu=null;

	private MenuBox pauseMenuLesson=null;

	/**
	 * Whichever pause menu enterState(505) picked: pauseMenuLesson while a lesson runs, else
	 * pauseMenu. runState(505) and leaveState(505) use this field.
	 */
	private MenuBox activePauseMenu=null;

	/**
	 * Bundle last shown by activateLessonsMenu. runState 18 to 22 picks scripts from it by the
	 * pressed index.
	 */
	ScriptBundle lessonBundle=null;

	/**
	 * Five card links built the first time a lesson starts and reused for every later lesson.
	 */
	private ChainLink[] chainLinks=null;

	private Group shapeGroup=null;

	// sound ids
	public int carddealSfx=0;
	public int cardmuckSfx=0;
	public int chipgatherSfx=0;
	public int manychipsSfx=0;
	public int onechipSfx=0;
	public int menubackSfx=0;
	public int onechipAltSfx=0;
	public int shuffleSfx=0;
	public int twochipSfx=0;
	public int whooshSfx=0;

	/**
	 * -1 means the first-run message has not been seen. Leaving states 2 to 4 sets it to 1, so
	 * later launches go from state 1 to state 3.
	 */
	private int lastLesson=-1;

	/**
	 * Demo chip balance. ensureMinChips raises it to at least 500, and game results cap the gain
	 * at 5000.
	 */
	private int demoChips=500;
	
	/**
	 * Running sum of the amounts added to demoChips by game results. It can go negative after
	 * losses.
	 */
	private int demoChipsBonus=0;

    private String playerName="Player";

	/**
	 * Player rating record. saveDemo updates it and resetDemo clears it.
	 */
	private PlayerStats saveSlot=new PlayerStats();

	private boolean soundOn=true;

	/**
	 * Index 0 to 2 into the speed switch labels. restoreClientInts clamps saved values into that
	 * range.
	 */
	private int speed=1;

	private boolean autoConfirm=true;

	/**
	 * Only read by showBanner and only set here, so the slide-in branch is the one taken.
	 */
	private boolean slideInFromRight=true;

	private boolean bannerShown=false;

	SpinnerDrawable spinner=null;

	boolean pendingFlag=false;

	boolean activeFlag=false;

	long lastTime=0L;

	private PlayPoker() throws InstantiationException {

		super();

	}

	/**
	 * creates the single instance if there is none yet
	 * @return true if the instance was created by this call
	 */
	public static boolean createInstance() {
		
		// If the constructor throws, this still returns true and the instance stays null, so
		// getGame() can return null.
		if (PlayPoker.instance == null) {
			try {
				PlayPoker.instance = new PlayPoker();
			} catch (InstantiationException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	/**
	 * Returns null until createInstance() has created the instance.
	 */
	public static PlayPoker getGame() {
		
		return PlayPoker.instance;
	}

	/**
	 * The two ints are written in the same order phase 12 reads them. saveSettings runs even when
	 * the demo stream cannot be opened or a write fails.
	 */
	private void saveDemo() {
		
		saveSlot.updateRating(saveSlot.getScore(), .95f, true);
		DataOutputStream dos=openSaveOutput("plyrdemo");
		if (dos!=null) {
			try {
				dos.writeInt(demoChips);
				dos.writeInt(demoChipsBonus);
			} catch (Exception ex) {
				Log.shutdown();
			}
			closeOutput();
		}
		else {
			Log.shutdown();
		}
		saveSettings();

	}
	
	/**
	 * Changes memory only. When the reset comes from state 26, the new values are written by
	 * saveDemo in leaveState(26).
	 */
	private void resetDemo() {
	
		demoChips=500;
		demoChipsBonus=0;
		saveSlot.reset();

	}
	
	/**
	 * Same as refreshMenus, plus clearTouches. leaveState(503) uses it for any exit other than
	 * opening the pause menu.
	 */
	private void resetAndRefresh() {

		resetTouches();
		clearAllKeys();
		
		clearTouches();
		
	}
	
	private void refreshMenus() {

		resetTouches();
		clearAllKeys();
		
	}

	/**
	 * Fills messageBox with exit state 0. Callers either show it as a dialog (state 29) or add it
	 * to the table (state 508).
	 */
	private void showGlossary() {
		ResourceManager resource = getResourceManager();
		
			String str=resource.getString("sGLOSS");
			String body = resource.getString("sGLSRY");
			configureMessage(messageBox, 0, str, body);
			
	}
	
	/**
	 * Also fills messageBox, but only confirmBox is shown here. Yes posts 6 and no posts 1998.
	 */
	private void showBuyFull() {
		ResourceManager resource=getResourceManager();
		String str = resource.getString("sBUYFULLT");
		
		String body = resource.getString("sFULLCNT");
		
			configureMessage(messageBox, 32, str, body);
		
			configureDecision(confirmBox, getResourceManager().getString("sBUYFULLT"),
					getResourceManager().getString("sBUYFULL"), 6, 1998);
			showDialog(confirmBox);
	}

	/**
	 * Builds a centered list menu with pending state 0. Callers that need a different exit state,
	 * such as the lessons and chip menus, set it afterwards.
	 */
	private final MenuBox createMenu(int[] items, String title, int id) {
		MenuBox menu=uiBuilder.createListMenu(
				PlayPoker.this, title, items, 0);
		uiBuilder.centerWithin(menu, rootLayer);
		menu.setTag(id);
		menu.setStateOwner(sequencer);
		menu.setPendingState(0);
		return menu;
	}

	/**
	 * Uses the player's name as the list title.
	 */
	public static final TextList createPlayerLabel(AppBase app, StyleFactory f, int width, int height,
			Player player) {
		return f.createTextList(app, player.getName(),  width, height);
	}
	
	/**
	 * perform the housekeeping common to a decision box.
	 */
	private void configureDecision(DecisionBox box, String caption, String text,
			int yesState, int noState) {
	
		ResourceManager rsrc=getResourceManager();

		box.setCaptionText(caption);

		if (text!=null) {
			box.setText(text);
		}
		else {
			// A null text falls back to fast string 6 ("sSURE"). Button 0 ("sYES") carries
			// yesState and button 1 ("sNO") carries noState.
			box.setText(rsrc.getFastString(6));

		}
		box.setButton(0, rsrc.getFastString(4), yesState);
		box.setButton(1, rsrc.getFastString(5), noState);
		box.layoutItems();

		// Centering runs after layoutItems so the laid-out size is used. The >>1 halves the
		// leftover space, so a 500-wide box on an 800-wide screen gets x 150.
		box.setPosition((getScreenWidth() - box.getWidth()) >> 1,
				(getScreenHeight() - box.getHeight()) >> 1);
		box.setLayer(3);

		box.setStateOwner(sequencer);

	}
	
	/**
	 * overlay a ScrollBox, attach it to the root, activate
	 * it, and give it control
	 * @param dialog
	 */
	private void showDialog(ScrollBox dialog) {
		// Only one dialog is shown at a time. An existing one is logged and released before the
		// new one is attached.
		if (activeDialog!=null) {
			Log.shutdown();
			clearOverlay();
		}
		
		// After a table view, the renderer root is gameView, so rootLayer is restored here before
		// anything is attached to it.
		if (rootBoard.getRoot()!=rootLayer) {
		
			rootBoard.setRoot(rootLayer);
		}
		
		activeDialog=dialog;
		activeDialog.attach(rootLayer);
		if (dialog.isScrollable()) {
			dialog.setExpanded(true);
		}
		// clearOverlay removes uiBuilder and cardPack, so every showDialog adds them back above
		// the dialog.
		rootLayer.addChild(uiBuilder);
		rootLayer.addChild(cardPack);
		
		// The pack is reinitialized whenever its mode is not 1.
		if (cardPack.getMode()!=1) {
			cardPack.initialize();

		}
		
	}

	/**
	 * Builds a stats sheet. Lines are labelled on first use, then values are appended each call,
	 * and layout runs last.
	 */
	public static final void fillStatsList(TextList statsList, PlayerStats stats,
			int buyIn, int winnings, int stack) {
	
		ResourceManager resource=AppBase.getInstance().getResourceManager();
		
		// Labels for lines 1–4 and 6–20 are set only when hasLines() returns false. Lines 0 and 5
		// are relabelled on every call. With a negative stack, line 1 gets neither a label nor a
		// value.
		if (!statsList.hasLines()) {

			if (stack >= 0) {
				statsList.setLabeledLine(1, resource.getString("sSTCK"));
				statsList.setLabeledLine(2, resource.getString("sGWIN"));
				statsList.setLabeledLine(3, resource.getString("sRNK"));
				statsList.setLabeledLine(4, resource.getString("sSTYL"));

			} else {
				statsList.setLabeledLine(2, resource.getString("sGWIN"));
				statsList.setLabeledLine(3, resource.getString("sRNK"));
				statsList.setLabeledLine(4, resource.getString("sSTYL"));

			}

			statsList.setLabeledLine(6, resource.getString("sAWLH"));
			statsList.setPlainLine(7, " ");
			statsList.setPlainLine(8, resource.getString("sAVACT"));

			statsList.setLabeledLine(9, resource.getString("sAVC"));
			statsList.setLabeledLine(10, resource.getString("sAVB"));
			statsList.setLabeledLine(11, resource.getString("sAVR"));
			statsList.setLabeledLine(12, resource.getString("sPKR"));
			statsList.setPlainLine(13, " ");
			statsList.setPlainLine(14, resource.getString("sNUMACT"));

			statsList.setLabeledLine(15, resource.getString("sRTF"));
			statsList.setLabeledLine(16, resource.getString("sRTCH"));
			statsList.setLabeledLine(17, resource.getString("sRTC"));
			statsList.setLabeledLine(18, resource.getString("sRTB"));
			statsList.setLabeledLine(19, resource.getString("sRTR"));
			statsList.setLabeledLine(20, resource.getString("sRPW"));
		}
		statsList.setLabeledLine(0, resource.getString("sCBET"));
		statsList.setLabeledLine(5, resource.getString("sBLFG"));

		statsList.appendPrice(0, buyIn);
		if (stats.isLocked()) {
			statsList.appendLine(5, resource.getString("sYES"));
		}
		else if (stats.isRestricted()) {
			statsList.appendLine(5, resource.getString("sBOCC"));

		}
		else {
			statsList.appendLine(5, resource.getString("sBRLY"));

		}
		
		statsList.appendPrice(2, winnings);
		if (stack >= 0) {
			statsList.appendPrice(1, stack);
		}

		switch (stats.getDifficultyLevel()) {

		case 0:
			statsList.appendLine(3, resource.getString("sPTRK"));
			break;
		case 1:
			statsList.appendLine(3, resource.getString("sPLYR"));
			break;
		case 2:
			statsList.appendLine(3, resource.getString("sPTJY"));
			break;
		case 3:
			statsList.appendLine(3, resource.getString("sFPEX"));
			break;
		case 4:
			statsList.appendLine(3, resource.getString("sFPCH"));
			break;
		default:
			break;
		}
		statsList.clearLine4Value();
		boolean adverb=false;
		
		if (stats.isDefensive()) {
			adverb=true;

			statsList.appendText(resource.getString("sTGHT"));

		}
		else if (stats.isOffensive()) {
			adverb=true;

			statsList.appendText(resource.getString("sLSE"));

		}
		if (stats.isPassive()) {
			if (adverb) {
				statsList.appendText(" / ");
			}
			adverb=true;
			statsList.appendText(resource.getString("sPSVE"));

		}
		else if (stats.isAggressive()) {
			if (adverb) {
				statsList.appendText(" / ");
			}
			adverb=true;
			statsList.appendText(resource.getString("sAGGR"));

		}
		if (!adverb) {
			statsList.appendLine(4, resource.getString("sAVG"));

		}
		// The trend becomes a whole percentage, truncated: 0.256 shows as 25.
		statsList.appendNumber(6,
				(int) ((100.0f * stats.getTrend())));

		statsList.appendNumber(9,(int) stats.scaleAvgType16(100));

		statsList.appendNumber(10, (int) stats.scaleAvgBet(100));

		statsList.appendNumber(11, (int) stats.scaleAvgRaise(100));
		statsList.appendNumber(12, (int) stats.getPeakPercent());
		int total=stats.getTotalGames();
		// The guard avoids a divide by zero when no games are recorded. Integer division
		// truncates, so 3 of 8 games shows 37.
		if (total>0) {
			statsList.appendNumber(15,stats.getCount4()*100/total);
			statsList.appendNumber(16,stats.getCount8()*100/total);
			statsList.appendNumber(17,stats.getCount16()*100/total);
			statsList.appendNumber(18,stats.getCount32()*100/total);
			statsList.appendNumber(19,stats.getCount64()*100/total);
			statsList.appendNumber(20,stats.getCount256()*100/total);

		}

		statsList.layout();

	}

	/**
	 * Callers that want the text typed out, such as enterState(2), call setTyping(true) after
	 * this.
	 */
	private static void configureMessage(TypewriterText mBox, int exitId, String title,
			String text) {
		mBox.setTyping(false);
		mBox.setPendingState(exitId);
		mBox.setCaptionText(title);
		
		mBox.setText(text);
		mBox.resetScroll();
		mBox.layoutText();
	}
	
	private void activateLessonsMenu(ScriptBundle bundle, int state) {

		String[] rules = bundle.getStrings();
		// The strict less-than means a bundle can hold at most 11 lessons in the 12-item list.
		if (rules.length < lessonMenuHolder.getItemCount()) {
			lessonBundle = bundle;
			lessonMenuHolder.setCaptionText(bundle.getTitle());
			// The event code records which bundle is loaded. enterState 18 and 19 reuse the menu
			// when it matches.
			lessonMenuHolder.setTag(state);
			// Every item is marked pressed first. The loop below resets only the items that
			// receive a lesson, so the unused items keep that state.
			for (int i = 0; i < lessonMenuHolder.getItemCount(); i++) {
				lessonMenuHolder.getItem(i).setPressed();
			}
			for (int i = 0; i < rules.length; i++) {
				Widget w = lessonMenuHolder.getItem(i);

				w.setWrappedText(rules[i], true);
				w.reset();
			}
			lessonMenuHolder.refreshScroll();
			showDialog(lessonMenuHolder);
		} else {
			Log.error("PlayPoker.activateLessonsMenu: too many lessons in the script");

		}

	}

	/**
	 * release the active dialog and detach the overlay
	 * children from the root
	 */
	private void clearOverlay() {
		// Does nothing when no dialog is active, so calling it twice is harmless.
		if (activeDialog!=null) {
			activeDialog.release();
			activeDialog=null;
			rootLayer.removeChild(cardPack);
			rootLayer.removeChild(uiBuilder);

		}
		
	}

	/**
	 * After this, advanceTable does nothing because gameView and lessonView are null.
	 * createTableView must run before the next game.
	 */
	private void releaseTable() {
		rootBoard.setRoot(null);
		
		gameView.removeAllChildren();
		gameView=null;
		currentLesson=null;
		lessonView=null;
		System.gc();
		
	}

	/**
	 * Builds the table through createTableView, then the grid dialog of card rows, which is built
	 * once and reused while handSize matches the seat count, and finally the seats and zoom.
	 */
	private void buildHandTable() {
		lessonView=createTableView(currentLesson.playerCount, 
				currentLesson.getHalfUnit());
				
		// handSize is set to 12 right below, so a later call rebuilds the grid whenever the
		// table's seat count is not 12.
		if (handTable==null || handSize!=lessonView.getSeatCount()) {

			handSize = 12;
			// format the underlying cardgroup
			float w1 = cardPack.getLink(0).getWidth();
			float h1 = cardPack.getLink(0).getHeight();

			float smaller=uiBuilder.getScaleFactor();
			
			int w=this.getScreenWidth();
			int h=this.getScreenHeight();
			
			// Wider logical screens get a smaller page. For example, width 800 at scale factor 1
			// exceeds both 450 and 630, so the base is 0.855 times 0.9, about 0.77, and pageWidth
			// is 615.
			float scaleBase=.95f;
			if (w/smaller>450f) {
				scaleBase=0.85499996f;
			}
			if (w/smaller>630f) {
				scaleBase*=.9f;
			}

			int pageWidth=(int)(w*scaleBase);

			// The height factor is the mean of scaleBase and 0.95. With a base of about 0.77 and h
			// 480, that is 0.86 times 480, or 412.
			int pageHeight= (int)((scaleBase+.95f)*h*.5f);

			// Frame padding grows by 2 at each width step: 2 below 480, 4 from 480, 6 from 800, 8
			// from 1024.
			int frm=(getScreenWidth()>479 ? 2 : 0)+2+(getScreenWidth()>799 ? 2 : 0)
					+(getScreenWidth()>1023 ? 2 : 0);

			Widget blank=uiBuilder.createNamedGroup("empty");
			
			MenuBox hand=uiBuilder.createGridMenu(
					this, handSize, pageWidth, pageHeight,
					blank);

			// Roughly halves the default spacing, rounding up with an extra 1. A spacing of 9
			// becomes 6.
			hand.setItemSpacing((hand.getItemSpacing()+3)>>1);	

			int gridInnerWidth=hand.getInnerWidth();
			int gridInnerHeight=hand.getInnerHeight();

			int innerWidth=(int)(gridInnerWidth*.95f);
			
			// width available per card, 7 cards to a row
			float idealCardWidth=innerWidth*0.57250005f/7f;
			
			// Height is shared by at most 5 visible rows with 20% spare each, so 12 rows still
			// divide the height by 6.
			float idealCardHeight =gridInnerHeight/((handSize>5? 5 : handSize)*1.2f);
			
			float scale=1f;
			// Cards are only enlarged, never shrunk, at this step. The growth is capped at (3 +
			// scale factor) / 2. Ideal 60, card 40 and factor 1 give fit 1.5 under cap 2, so scale
			// is 1.5.
			if (h1<idealCardHeight) {
				float fit=idealCardHeight/h1;
				
				scale=2f*(3f+smaller)*.25f;
				
				if (!(fit>scale))
					scale=fit;
				
			}
			
			float logicalCardWidth;
			// Width then limits the scale. A 30-wide card at 1.5 is 45; with an ideal width of 40,
			// the scale drops to 1.33 and the logical width becomes 40.
			if (w1*scale>idealCardWidth) {
				float scaleAdj=idealCardWidth/(w1*scale);
				scale*=scaleAdj;
				logicalCardWidth=idealCardWidth;
			}
			else {
				logicalCardWidth = w1*scale;
			}
			
			float logicalCardHeight = h1*scale;
	
				// Each row gets an empty 8-slot group, a back plane on the left and seven card
				// links laid out left to right.
				for (int i=0;i<handSize;i++) {
					Widget tmp=hand.getItem(i);
					
					Group cardGroup=new Group(8);
					tmp.clearChild();
					tmp.addChild(cardGroup);
					tmp.setSize(innerWidth,(int)(.99f+logicalCardHeight)+frm*2);
					tmp.computePadding();

					InfoBox backPlane=new InfoBox(uiBuilder.getInfoBox());
					
					// The back plane covers about 32% of the row width and sits in the lower half
					// of the row.
					backPlane.setSize(innerWidth*.32f, tmp.getHeight()*.425f);
					backPlane.setPosition(innerWidth*.03f, tmp.getHeight()*.525f);

					backPlane.setVisible(true);
					
					backPlane.setLayer(tmp.getLayer()+1);
					// Cards start just past the back plane. When cards are narrower than the ideal
					// width, the start moves right by three times the shortfall, which centers the
					// seven cards in the width they would have filled.
					float xr=innerWidth*.35f*1.05f+.5f*logicalCardWidth;
					if (logicalCardWidth<idealCardWidth) 
						xr+=.5f*(idealCardWidth-logicalCardWidth)*6f;

					for (int j=0;j<7;j++) {
						ChainLink link=cardPack.createLink();
						tmp.addChild(link);
						
						link.setPosition(xr,tmp.getHeight()*.5f);
						link.setScale(scale);
						link.setVisible(true);
						link.setLayer(tmp.getLayer()+1);
						
						xr += logicalCardWidth;
						
					}
					
					tmp.addChild(backPlane);

				}
				
				uiBuilder.centerWithin(hand, rootLayer);
				hand.setTag(530);

				hand.setStateOwner(sequencer);
				hand.setPendingState(503);
				
				handTable=hand;
			}
		TableManager table=lessonView;
		
		Widget buttonBackPlane=uiBuilder.createGroup();
		buttonBackPlane.setColorAndSize(0xFF00FFFF, 50, 40);
		buttonBackPlane.setBackgroundFrom(gameUiButton);
		
		Widget raiseBackPlane=uiBuilder.createGroup();
		raiseBackPlane.setColorAndSize(0x80FFFFFF, 20, 14);
		raiseBackPlane.setBackgroundFrom(raiseMarker);
		
		// The table gets the button and raise-marker planes, chip buttons and in-game art loaded
		// in phases 7 and 10. Those phases must have run first.
		table.setupTable(getScreenWidth(), getScreenHeight(), buttonBackPlane, raiseBackPlane, chipButtons, inGamePad,
				infoBox2, getResourceManager());
		
		table.setMenuDialog(handTable);
		table.setQuitDialog(confirmBox);
		
		gameView.addChild(lessonView.getRootGroup());
		lessonView.setHand(currentLesson);
		lessonView.setupSeats(this, infoBox1, facePlate);
		lessonView.setAnimator(gameView);
		
		// The zoom is fitted before zooming to the table. resetTable runs last, once seats and the
		// hand are attached.
		lessonView.fitTableZoom();
		
		lessonView.zoomToTable(false, true);
		
		lessonView.resetTable();
		
		System.gc();
	}
	
	/**
	 * Only raises the balance. A balance of 500 or more is left unchanged.
	 */
	private void ensureMinChips() {
		if (this.demoChips<500) {

			demoChips=500;
			
		}
		
	}

	/**
	 * run the frame timer and post the follow-up event
	 * once the table reports it is done
	 * @param clock
	 */
	private void advanceTable(long clock) {
		
		// advanceFrame returning true means the hand or lesson is over. Lessons go to 506, which
		// returns to the lesson list, and games go to 504, which shows results.
		if ((gameView!=null) && (lessonView!=null)) {
			if (lessonView.advanceFrame(this, clock)) {
				if (lessonView.isLessonActive())
					sequencer.setState(506);
				else
					sequencer.setState(504);

			}
		}
	}

	/**
	 * Builds the settings menu. Both variants share soundOn, and syncOptions keeps their sound
	 * toggles in step.
	 */
	private MenuBox createSettingsMenu(boolean lesson) {
		
		String right=getResourceManager().getFastString(11);
		
		MenuBox menu = uiBuilder.createTitledMenu(PlayPoker.this, right,
				3);
		uiBuilder.centerWithin(menu, rootLayer);
		// The lesson variant posts 510 and holds only the sound toggle. The other variant posts 16
		// and adds the speed and autoConfirm switches.
		menu.setTag(lesson ? 510 : 16);

		menu.setStateOwner(sequencer);
		menu.setPendingState(0);

		WidgetSwitch swHold = uiBuilder.createToggle(getResourceManager()
				.getFastString(26), menu);
		menu.addItem(0, swHold, null);
		swHold
				.setIndex(soundOn ? 1 : 0);
		if (lesson)
			lessonSoundToggle = swHold;
		else
			soundToggle = swHold;

		if (!lesson) {
			speedSelector = uiBuilder.createSwitch(getResourceManager()
							.getString("sPSPD"), menu, 3, .3f);
			String[] labels = new String[] {
					getResourceManager().getString("sPSS"),
					getResourceManager().getString("sPSM"),
					getResourceManager().getString("sPSF") };
			speedSelector.setLabels(labels);
			menu.addItem(1, speedSelector, null);
			speedSelector.setIndex(speed);

			autoConfirmToggle = uiBuilder.createToggle(
					getResourceManager().getString("sPASST"), menu);
			menu.addItem(2, autoConfirmToggle, null);
			autoConfirmToggle.setIndex(autoConfirm?1:0);
		}

		menu.refreshScroll();
		return menu;
	}
	
	/**
	 * sync the appropriate configuration menu and 
	 * underlying settings
	 */
	private final void syncOptions(boolean lesson) {
		// Reads the visible switches back into soundOn, speed and autoConfirm, and saves settings
		// only when a value changed.
		boolean update=false;
		boolean checked;
		if (lesson) {
			checked = lessonSoundToggle.getValue()>0;
		}
		else {
			checked = soundToggle.getValue()>0;

		}
		if (checked != soundOn) {
			update = true;
			soundOn = checked;
			SoundPlayer sp = getSoundPlayer();
			if (sp != null) {
				if (soundOn) {
					sp.enable();
					// playClickSound() plays the onechip sound, so switching sound on gives an immediate
					// cue.
					this.playClickSound();
					
				} else {
					sp.stopSound();
				}
			}

			// Both toggles are updated, so the menu not on screen shows the new sound state when
			// it is next opened.
			soundToggle.setIndex(soundOn?1:0);
			lessonSoundToggle.setIndex(soundOn?1:0);

		}
		// Speed and autoConfirm are left alone while a lesson runs, because lessons fix speed 2 and
		// auto-confirm on.
		if ((lessonView==null) || !lessonView.isLessonActive()) {
			// speedSelector and autoConfirmToggle come only from the non-lesson menu, which phase
			// 5 builds before any syncOptions call.
			int newSpeed=speedSelector.getValue();
			if (newSpeed!=this.speed ) {
				this.speed=newSpeed;
				update=true;
			}
			
			checked = autoConfirmToggle.getValue()>0;
			if (this.autoConfirm!=checked) {
				this.autoConfirm=checked;
				if (lessonView!=null) {
					lessonView.updateBetCalculator();
				}
				update=true;

			}
		}
		
		// A running table takes the new settings at once, not only at the next game.
		if (update) {
			
			saveSettings();
			
			if (lessonView!=null) {
				lessonView.setAutoConfirm(autoConfirm);
				lessonView.setSpeed(speed);
			}
			
		}
		
	}

	/**
	 * Builds a centered typewriter box. Its exit state 12 returns to the main menu unless
	 * configureMessage sets another.
	 */
	private TypewriterText createTextBox(int widthPercent, int heightPercent) {
		int width=0;
		int height=0;
		
		// Percentages outside 1–100 pass 0, as createTextBox(-1, -1) does for messageBox.
		// createTextBox(60, 70) at width 800 gives 480.
		if (widthPercent>0 && widthPercent<101) {
			width=getScreenWidth()*widthPercent/100;
		}
	
		if (heightPercent>0 && heightPercent<101) {
			height=getScreenHeight()*heightPercent/100;
		}
		
		TypewriterText group = uiBuilder
				.createTypewriterText(PlayPoker.this, "GENERIC", 
						"empty", width,height);
		uiBuilder.centerWithin(group,rootLayer);
		group.setStateOwner(sequencer);
		group.setPendingState(12);
		
		return group;
		
	}

	/**
	 * Works out zoom limits from the screen, the table corner and the panel sizes. It then
	 * installs a new gameView as renderer root and returns a table set up with the board art.
	 */
	private TableManager createTableView(int count, int unit) {
		
		float zoomMin = 1f;
		int width = getScreenWidth();
		int height = getScreenHeight();

		float zoomInvariantWidthFitOffset = TableManager
				.panelHeight(this)
				* 2
				+ (tableCorner.getIntrinsicHeight() + 5)
				* 2;

		float zoomInvariantHeightFitOffset = TableManager
				.panelWidth(this)
				* 2
				+ (tableCorner.getIntrinsicWidth() + 5)
				* 2;

		// encumbrance when player 
		// count is above 6
		float padHeight=(count>6 ? tableEdge.getIntrinsicWidth() : 0)+zoomInvariantHeightFitOffset;

		// Scale factor for the screen width. It also sizes the action buttons subtracted from the
		// usable area below.
		float scale = TableManager.scaleForScreen(uiBuilder, width);

		// we need to scale
		// asymmetrically to account for the action/info
		// block

		float actionBlockWidth = width - (gameUiButton.getIntrinsicWidth()+10)
				* scale * 2;

		float actionBlockHeight = height - scale
				* (gameUiButton.getIntrinsicHeight()+10) * 2;

		float padHeightOffset = padHeight * (width / actionBlockWidth);
		width -= 4;
		float f1 = padHeightOffset / width;
		
		float fScale = zoomInvariantWidthFitOffset*(height/actionBlockHeight)/(height-4);
	
		// The larger of the two fit ratios, plus 10%, sets the scale so the table fits in both
		// directions. Ratios 0.4 and 0.5 give 0.55.
		float scalez= (!(f1 > fScale) ? fScale
				: f1) * 1.1f;

		// The zoom lock is the inverse of that scale, and the zoom-out limit is 8 times it but
		// never below 1. A scale of 0.55 gives a lock of about 1.82 and a limit of about 14.5,
		// while a scale of 10 gives a limit of 1.
		float zoomLock =  1 / scalez;

		float zoomOut = 8 * zoomLock;
		
		zoomOut = !(zoomOut < 1) ? zoomOut : zoomMin;

		gameView = new ZoomPanController(zoomLock, zoomOut,
				scalez, scalez, getScreenWidth(), getScreenHeight());

		gameView.removeAllChildren();

		gameView.resetView();
		
		rootBoard.setRoot(gameView);

		rootBoard
				.setBackgroundColor(0xFF808080);
		gameView.setVisible(true);
		TableManager table=(new TableManager((int)(gameView.getViewWidth()),
				(int)(gameView.getViewHeight()),
				count,cardPack,PlayPoker.this));
		gameView
				.addChild(table);
		
		table.setVisible(true);
		table.setLayer(1);

		table.setupBoard(
								tableCorner, 
								tableEdge, cardPad,
								chipImages,
								dealButton,
								infoBox1, 	
								carpetImage,
								crowdImage,
								uiBuilder,unit);

		// The view starts a half-scale animation over 1000.
		rootBoard.resetDefaultColor();
		elapsedTime=0;
		gameView.animateScale(.5f,1000);
		
		return table;
		
	}

	@Override
	protected final int[] getClientInts() {
		// This order is exactly what restoreClientInts reads back: lastLesson, sound, speed,
		// autoConfirm. Reordering it misreads saved settings.
		return new int[]{
				lastLesson,
				(soundOn?1:0),
				speed,
				(autoConfirm?1:0)
		};
	}

	@Override
	protected final String[] getClientStrings() {
		return new String[]{
				playerName
		};
	}

	/**
	 * Sound is turned on here and applied to the player straight away, matching what
	 * restoreClientInts does for saved values.
	 */
	@Override
	protected final void initDefaults() {

		lastLesson=-1;
		
		playerName="Player";

		soundOn=true;
		SoundPlayer sp = getSoundPlayer();
		if (sp != null) {
			if (soundOn) {
				sp.enable();

			}
			else {
				sp.stopSound();

			}
		}

		speed=1;
		autoConfirm=true;
		
	}

	@Override
	public final void update(long ticktime) {

		getSequencer().update(ticktime);

	}

	@Override
	public final void onProgress(StyleFactory o, int phase) {
		// Only the uiBuilder created by enterState(1) may drive loading.
		if (!o.equals(uiBuilder)) {
			Log.error("PlayPoker: Client load invalid caller");
			return;
		}
		// Each phase uses results of earlier ones. Menus from phase 4 on need the fast strings
		// from phase 0, and phase 9 sizes the pack from cardPad loaded in phase 8.
		switch (phase) {
		case 0: {
			ResourceManager rsrc=getResourceManager();
			rsrc.loadFastStrings(STR_KEYS);
			break;
		}
		case 1: {
			SoundPlayer sp=getSoundPlayer();
			carddealSfx=sp.loadSound("carddeal");
			cardmuckSfx=sp.loadSound("cardmuck");
			chipgatherSfx=sp.loadSound("chipgather");
			
			break;
		}
		case 2: {
			SoundPlayer sp=getSoundPlayer();
			manychipsSfx=sp.loadSound("manychips");
			onechipSfx=sp.loadSound("onechip");
			menubackSfx=sp.loadSound("menuback");
			onechipAltSfx=sp.loadSound("onechip");
			
			break;
		}
		case 3: {
			SoundPlayer sp=getSoundPlayer();
			shuffleSfx=sp.loadSound("shuffle");
			twochipSfx=sp.loadSound("twochip");
			whooshSfx=sp.loadSound("whoosh");
			
			break;
		}
		case 4: {
			// Passing -1 for both percentages gives 0 and 0 as the box size.
			messageBox=createTextBox(-1,-1);
			
			// Menu items come in pairs: a fast-string index, then the state that item posts. Fast
			// string 42 leads to state 31, 18 to 34, 11 to 16, 33 to 17 and 43 to 33.
			int[] items=new int[] { 
					42,
					31,
					18,
					34,
					11,
					16,
					33,
					17,
					43,
					33
			};
			
			String title=getResourceManager().getFastString(7);
			
			// Mixes a computed size with the screen height as one part to three. Computed 200 at
			// height 480 gives (200 + 1440) / 4 = 410.
			int mHeight=(uiBuilder.computeSize(68, getScreenHeight())
					+getScreenHeight()*3)>>2;
			MenuBox menu1=uiBuilder.createListMenu(PlayPoker.this, title, items, mHeight);
			uiBuilder.centerWithin(menu1, rootLayer);
			menu1.setTag(12);
			
			menu1.setStateOwner(sequencer);
			menu1.setPendingState(5);
			
			mainMenu=menu1;
			
			// Play menu pairs: fast string 8 leads to lessons (13), 9 to 34, 10 to the free-game
			// setup (14) and 29 to the chip screen (23).
			MenuBox menu= uiBuilder.createListMenu(PlayPoker.this, 
					getResourceManager().getFastString(18), new int[] {
					8, 13,9,34,10, 14, 29,23
					}, 0);
			uiBuilder.centerWithin(menu, rootLayer);
			menu.setTag(34);
		
			menu.setStateOwner(sequencer);
			
			// The second entry, fast string 9, is disabled.
			menu.getItem(1).setDisabled();
			playMenu=menu;
			break;
		}
		case 5: {
			String title=getResourceManager().getFastString(
					8);

			// Lesson entries 13 and 14 open bundles 18 and 19. Entries 15 and 16 post 13 and are
			// disabled below.
			MenuBox menu = createMenu(new int[] {  13, 18,
					14, 19, 15 , 13, 16, 13
					},title,13);
		
			menu.setPendingState(12);
			
			menu.getItem(2).setDisabled();
			menu.getItem(3).setDisabled();

			lessonsMenu = menu;

			ResourceManager resource = getResourceManager();
			String[] levels = new String[]	{

					resource.getString("sFPRND"),
					resource.getString("sFPRK"),
					resource.getString("sFPEA"),
					resource.getString("sFPM")

			};
			title=getResourceManager()
					.getFastString(10);

			// The free-game menu is read back in state 501. Item 0 must stay the player slider and
			// item 1 the difficulty switch.
			menu = uiBuilder.createTitledMenu(PlayPoker.this, title,
					4);
			uiBuilder.centerWithin(menu, rootLayer);
			menu.setTag(14);

			menu.setStateOwner(sequencer);
			menu.setPendingState(0);

			SliderWidget playerSlider = uiBuilder.createSlider(getResourceManager()
					.getString("sPLYRS"), menu,
					"WWW");
			playerSlider.resetValue();
			menu.addItem(0, playerSlider, null);

			WidgetSwitch diffSwitch = uiBuilder.createSwitch(
					getResourceManager().getString("sLVL"), menu, levels.length, .5f);
			diffSwitch.setLabels(levels);
			menu.addItem(1, diffSwitch, null);
			// Index 0 selects the first level, which runState(501) turns into level -1.
			diffSwitch.setIndex(0);

			menu.addItem(2, uiBuilder.createNamedGroup(
					getResourceManager().getFastString(18)), null);

			menu.initItemCodes();
			menu.refreshScroll();
			freeGameMenu = menu;
			
			settingsMenu=createSettingsMenu(false);
			settingsMenuAlt=createSettingsMenu(true);
		
			break;
		}
		case 6: {
			// Twelve placeholder pairs of fast string 8 and state 0. activateLessonsMenu later
			// rewrites their text.
			int[] items=new int[24];
			
			for (int i=0;i<24;i+=2) {
				items[i]=8;
				items[i+1]=0;
			}
			lessonMenuHolder=createMenu(items,
					getResourceManager().getFastString(8),
					0);
			String title=getResourceManager().getFastString(29);
			
			// Chip menu pairs: fast string 32 leads to 27 (top up), 30 to 25 (reset confirm) and
			// 31 to 24 (stats).
			MenuBox menu1=createMenu(new int[] {
					32,27,30,25,31,24
			}, title, 23);
			menu1.setPendingState(12);
			
			// The stats screen is created only once. Its labels are filled later by
			// enterState(24).
			if (demoStatsScreen==null) {
				int w=getScreenWidth()*3/4;
				int h=getScreenHeight()*3/4;
				demoStatsScreen=uiBuilder.createTextList(
						PlayPoker.this,playerName, w, h);
				uiBuilder.centerWithin(demoStatsScreen,rootLayer);
				demoStatsScreen.setTag(24);
				demoStatsScreen.setStateOwner(sequencer);
				demoStatsScreen.setPendingState(23);
			}
		
			chipMenu=menu1;
			helpMenu =	createMenu(
					new int[] { 34, 28,35, 29},
					getResourceManager().getFastString(33),
					17);
			// Pause pairs: help 507, glossary 508, settings 509, and 36 with -503. The lesson
			// variant uses the sound-only settings (510) and adds fast string 12 with -506.
			pauseMenu=createMenu(new int[] { 33 ,507, 35,
					508, 11,509,36, -503}, getResourceManager().getString("sPAUSE"),
					505);
			pauseMenu.setPendingState(503);
			pauseMenu.setExpanded(true);
			pauseMenuLesson=createMenu(new int[] { 35,
					508, 11,510,36, -503, 12,-506}, getResourceManager().getString("sPAUSE"),
					505);
			pauseMenuLesson.setPendingState(503);
			pauseMenuLesson.setExpanded(true);
			
			break;
		}
		case 7:
			chipImages=new ResourceValue[3];
			chipButtons=new ResourceValue[3];
			chipImages[0]=getResourceManager().loadDrawable("chips1");
			chipImages[1]=getResourceManager().loadDrawable("chips2");
			chipImages[2]=getResourceManager().loadDrawable("chips3");
			chipButtons[0]=getResourceManager().loadDrawable("chipbutton1");
			chipButtons[1]=getResourceManager().loadDrawable("chipbutton2");
			chipButtons[2]=getResourceManager().loadDrawable("chipbutton3");
			
			// If any image fails, chipImages is set to null, while chipButtons keeps what it
			// loaded.
			if (chipImages[0]==null || chipImages[1]==null
					 || chipImages[2]==null
					 || chipButtons[0]==null || chipButtons[1]==null
					 || chipButtons[2]==null)

				{
				chipImages=null;
				Log.shutdown();
			}
			
			break;
			
		case 8:
			tableCorner=getResourceManager().loadDrawable("tablecorn");
			tableEdge=getResourceManager().loadDrawable("tablest");
			cardPad=getResourceManager().loadDrawable("cardpad1");
			
			dealButton =getResourceManager().loadDrawable("dealbutton");
			carpetImage=getResourceManager().loadDrawable("carpet");
			crowdImage=getResourceManager().loadDrawable("crowd");
			
			break;
		case 9: {

			// Reseeding from the clock here gives the pack a new shuffle sequence on each launch.
			random.reseedFromClock();
			
			String s="cardpack";
			float height=getScreenHeight();
			
			float density=getDensity();
			
			// on higher densities the height is only scaled down part of
			// the way, at a rate of .2 per density step
			float scaledHeight=height/(density>0 ? (density-1)*.2f+1 : density);

			// For example, height 800 at density 2 gives 800 / 1.2, about 667, which is above 520,
			// so "cardpackbig" is used. Height 480 at density 1.5 gives about 436, which picks
			// "cardpacklg".
			if (!(scaledHeight < 260) && !(height < 241)) {
				if (scaledHeight>520)
					s = "cardpackbig";
				else if (scaledHeight>420)
					s="cardpacklg";
			} else {
				s = "cardpacksmall";
			}
			
			float padHeight=cardPad.getIntrinsicHeight()*.95f;
			// Screens taller than 241 get 6 rather than 2 added to the pad-based size.
			int animatorSize=getScreenHeight()>241 ? 6 : 2;
			
			cardPack = new ChainSet(s,
					random,animatorSize+padHeight);
			
			break;
		}
		case 10:
			raiseMarker=getResourceManager().loadDrawable("raisemarker");
			facePlate=getResourceManager().loadDrawable("faceplate");
			
			infoBox1=getResourceManager().loadDrawable("infobox1");
			infoBox2=getResourceManager().loadDrawable("infobox2");

			inGamePad=getResourceManager().loadDrawable("ingamepad");
			gameUiButton =getResourceManager().loadDrawable("gameuibutton");
			
			break;
		case 11: {
			// The panel is 10/16 of the width and 11/16 of the height. An 800 by 480 screen gives
			// 500 by 330.
			int w1 = getScreenWidth() * 10 >> 4;
			int h1 = getScreenHeight() * 11 >> 4;

			confirmBox = uiBuilder.createPanel(PlayPoker.this, w1,
					h1, uiBuilder.getButtonTexture(), uiBuilder
							.getMainGroup());
			
			break;
		}
		case 12: {
			
			// The two ints are read in the order saveDemo writes them. If the second read
			// fails, demoChips keeps its new value. A missing save resets the demo to 500 and 0.
			DataInputStream dis=this.openSaveInput("plyrdemo");
			if (dis!=null) {
				try {
					demoChips=dis.readInt();
					demoChipsBonus=dis.readInt();

				}
				catch (Exception e) {
					Log.shutdown();
				}
				closeInput();
			}
			else {
				resetDemo();

			}
			break;
		}
		default:
			break;
		}

	}

	protected final void showBanner(boolean immediate) {

		// bannerShown limits this to one slide until hideBanner clears the flag.
		if (hasBanner()&&     !bannerShown) {
			
			Scene scene = getBanner();
			
			scene.setVisible(true);
		
			bannerShown = true;

			// Without the condition, fill stays 0 and the banner slides to its base position.
			int fill=0;
			if (getDensity()>1.3f ||  lessonView!=null) {
				// fill is half of how far the banner is wider than the screen. It applies only
				// above density 1.3 or while a table exists.
				fill=(scene.getWidth()-this.getScreenWidth())/2;
			}
			
			// immediate stops any slide where it is. Otherwise the banner slides in from the
			// right, or slides to fill and then hides.
			if (immediate) 
				scene.stopSlide();
			
			else if (slideInFromRight) {
				scene.slide((-scene.getWidth() * 2 - (getScreenWidth() >> 1)),fill);
			} else {
				scene.slideTo(fill);
				scene.hideAfterSlide();
			}

		}

	}

	/**
	 * Each value is read only if the saved array is long enough, so a shorter save leaves the
	 * later settings at their current values.
	 */
	@Override
	protected final void restoreClientInts(int[] ints) {
		if (ints!=null) {
			int length = ints.length;
		
			if (length>=1) {
				// Any negative saved value becomes -1, which sends the next start to the first-run
				// message.
				lastLesson=(ints[0]>=0?ints[0]:-1);

			}

			if (length>=2) {
				soundOn=ints[1]>0;

				SoundPlayer sp = getSoundPlayer();
				if (sp != null) {
					if (soundOn) {
						sp.enable();

					} else {
						sp.stopSound();
					}
				}

			}

			if (length>=3) {
				// Out-of-range speeds are clamped: 5 becomes 2, and -3 becomes 0.
				speed=ints[2];
				
				if (speed<0)
					speed=0;
				if (speed>2)
					speed=2;
			}
		
			if (length>=4) {
				autoConfirm=ints[3]>0;

			}
	
		}
	}

	@Override
	protected final void restoreClientStrings(String[] strings) {
		if ((strings!=null) && strings.length>0)
			playerName=strings[0];

	}

	/**
	 * Per-tick work for the current state. Most menu states feed input to activeDialog and advance
	 * the card pack, while table states call advanceTable.
	 */
	public final void runState(int event, long time) {
		boolean updateDialog=true;
		switch (event) 
		{
		case 1:
			// Loading advances by one step of 33 per tick. When it reports done, lastLesson picks
			// the next state: -1 goes to 2, 0 to 4, and anything above 0 to 3.
			if (uiBuilder.advanceLoad(PlayPoker.this, 33L)) {
				
				if (lastLesson==-1)
					sequencer.setTimedState(2, 2000, true);
				else if (lastLesson<=0)
					sequencer.setTimedState(4, 2000, true);
				else
					sequencer.setTimedState(3, 2000, true);
			}

			break;
		
		case 2:
		case 3:
		case 4: 
		case 5:
			activeDialog.onInputTick(
					PlayPoker.this,time);
			
			cardPack.advance(time);

			break;

		// State 6 has no dialog to feed, so only the pack animates.
		case 6:
			
			cardPack.advance(time);
			
			break;
		case 12:
			activeDialog.onInputTick(
					PlayPoker.this,time);
			
			cardPack.advance(time);
			// Only the main menu checks key 5. Pressing it posts 1998.
			if (consumeKeyPress(5)) {
				sequencer.setState(1998);
			}
			break;
		case 13: 
		case 14:
		case 15: 
		case 17:
		case 28:
		case 29:
		case 31:
		case 32:
		case 34:

			activeDialog.onInputTick(
					PlayPoker.this,time);
			
			cardPack.advance(time);
			
			break;
			
		// Settings are synced every tick, so each change takes effect and is saved as soon as it
		// is made.
		case 16:

			activeDialog.onInputTick(
					PlayPoker.this,time);
			
			cardPack.advance(time);
			
			syncOptions(false);
			break;
		case 18:
		case 19:
		case 20:
		case 21:
		case 22: {
			updateDialog=false;
			// A pressed lesson item gives its index. A negative value or one past the script count
			// means nothing was picked this tick.
			int i=consumeLastKey();
			if (i>=0 && i<lessonBundle.getScriptCount()) {
				boolean create=true;
				Script script=lessonBundle.getScript(i);
				if (TableManager.isValidScript(script)) {
				
					currentLesson=GameFactory.startLesson(			
									script,playerName);
					buildHandTable();
					lessonView.setSpeed(2);
					lessonView.setAutoConfirm(true);
					
					// lesson overlays are built once and reused
					if (lessonTextBox==null) {
						// The lesson text box takes 60% by 70% of the screen, and the talk box 40%
						// by 30% on layer 12.
						lessonTextBox=createTextBox(60, 70);

						int w=getScreenWidth()*40/100;
						int h=getScreenHeight()*30/100;
						TalkBox b=
								uiBuilder.createTalkBox(
										this, w, h);
						uiBuilder.centerWithin(b,rootLayer);
						
						b.setStateOwner(sequencer);

						b.setLayer(12);

						lessonTalkBox = b;
						
						lessonTextBox.setExpanded(true);
						
						// The shape group holds one ShapeNode and the five card links, all built
						// from the pack's card sheet.
						shapeGroup=new Group(6);
						chainLinks=new ChainLink[5];
						
						ShapeNode node=new ShapeNode();
					
						shapeGroup.addChild(node);
					
						ResourceValue cardSheet = cardPack.getCardSheet();
						for (int ix=0;ix<5;ix++) {
							chainLinks[ix]=new ChainLink(cardSheet);
							shapeGroup.addChild(chainLinks[ix]);
						}
					
					}
					
					// Lessons are wired after speed 2 and auto-confirm are applied, which
					// syncOptions leaves alone while a lesson runs.
					lessonView.
							setupLesson(script, 
									 lessonTextBox,
									 lessonTalkBox,
									 shapeGroup, chainLinks);
				
				}
				else {
					currentLesson=null;
					Log.error("PlayPoker.createLsson: script invalid");
					
					create=false;
				}
				
				// On success the lesson list is pushed on the history before 503 is posted, so 506
				// returns to it. An invalid script posts 30, the failed-lesson message.
				if (create) {
					playClickSound();
					sequencer.pushCurrentState();
					
					sequencer.setState(503);
				}
				else {
					sequencer.setState(30);

				}
			}
			else {
				updateDialog=true;
			}
			if (updateDialog) {
				activeDialog.onInputTick(
						PlayPoker.this,time);
				
				cardPack.advance(time);

			}
	
			break;
		}
		case 23:
		case 24:
		case 25:
			activeDialog.onInputTick(
					PlayPoker.this,time);
			
			cardPack.advance(time);

			break;
		case 30:
			activeDialog.onInputTick(
					PlayPoker.this,time);
			
			cardPack.advance(time);

			break;
		case 33:
			cardPack.advance(time);
			break;

		case 501: {
			MenuBox menu=this.freeGameMenu;
			this.gameVariant =0;
			// The free-game menu stays attached while this runs, because leaveState(14) keeps the
			// overlay when the next state is 501.
			this.playerCount=((SliderWidget) menu.getItem(0)).getValue();
			// The first switch label maps to -1, so the four labels give level -1 to 2.
			this.level=((WidgetSwitch) menu.getItem(1)).getValue()-1;

			sequencer.setState(502);
			break;
		}
		case 502: {
			int games=this.playerCount;
			
			// Fewer than 2 players starts a 4-player game. The demo balance is used as the buy-in
			// stake.
			currentLesson=GameFactory.startGame(games<2 ? 4 : games, 
					this.gameVariant,
					this.level, demoChips, playerName);
			
			// A human seat marked sitting out gets its strategy reset before the table is built.
			Player player=currentLesson.players[0];
            if (player.isSittingOut()) {
            	player.getStrategy().reset();
            }
	
			// Unlike lessons, free games use the saved speed and auto-confirm settings.
			buildHandTable();
			lessonView.setSpeed(speed);
			lessonView.setAutoConfirm(autoConfirm);
			sequencer.setState(503);
            break;
		}
		case 503:
			advanceTable(time);
			// game is running
			if ((lessonView!=null)&&consumeKeyPress(7)) {
				// pause menu
				sequencer.setState(505);

			}
			
			break;
		case 504:
			activeDialog.onInputTick(
					PlayPoker.this,time);
			
			cardPack.advance(time);
			break;
		
		// Only the pause menu takes input here. The table is not advanced, so the game stays
		// paused.
		case 505:
			
			activePauseMenu.onInputTick(
					PlayPoker.this,time);
			
			break;
		// Both the in-game help and the glossary use messageBox, so they share one input handler.
		case 507:
		
		case 508:
			messageBox.onInputTick(
					PlayPoker.this, time);
		
			break;
		case 509:
			settingsMenu.onInputTick(
					PlayPoker.this, time);
			syncOptions(false);
			break;
		case 510:
			settingsMenuAlt.onInputTick(
					PlayPoker.this, time);
			syncOptions(true);
			break;
		// States 520 to 524 differ only in the variant number passed on to 502.
		case 520:
			gameVariant =3;
			sequencer.setState(502);
			break;
		case 521:
			gameVariant =4;
			sequencer.setState(502);
			break;
		case 522:
			gameVariant =5;
			sequencer.setState(502);
			break;
		case 523:
			gameVariant =6;
			sequencer.setState(502);
			break;
		case 524:
			gameVariant =7;
			sequencer.setState(502);
			break;
		
		// State 992 is a table view with random cards that is advanced like a game.
		// leaveState(992) releases it.
		case 992:
			 advanceTable(time);
			
			break;
		default:
			break;
		
		}
		
	}

	protected final void hideBanner(boolean immediate) {
		if (hasBanner()&& bannerShown) {
				Scene scene=getBanner();
				
				// Slides the banner fully off the left edge, measured from where it is now.
				scene.slideTo(-scene.getWidth()-scene.getX());
				if (immediate)
					scene.setVisible(false);
				else
					scene.hideAfterSlide();
				
				bannerShown=false;
	}
	}

	/**
	 * Sets up the event bridge, key handling and renderer. No UI exists until enterState(1) builds
	 * rootLayer and uiBuilder.
	 */
	@Override
	public final void initGame() {

		freeze();
		suspend();

		setEventListener(new GameEventBridge(this));

		// add the startup event
		sequencer.addRange(1, 999);

		enableAutoRepeat();
		
		markKeyCooldown(5);

		markKeyCooldown(16);
	
		 // Created before any state runs, so onDraw's null check only matters before this line.
		 rootBoard = new SceneRenderer((byte) 0);
		
		 setOverlay(rootBoard);

	}

	/**
	 * Undoes what enterState set up for the state being left. extra is the value compared against
	 * the next state, 501 or 505.
	 */
	public final void leaveState(int command, int extra) {

		switch (command) 
		{
		case 1:
			
			// Loading UI is removed, and the background takes color 10 from the style.
			rootLayer.removeChild(uiBuilder);
			rootLayer.removeAllChildren();
			
			rootBoard.setBackgroundColor(uiBuilder.getColor(
					10));
			
			uiBuilder.cancelLoad();
			
			showBanner(false);
			break;
		
		// Leaving any first-run screen marks it seen and saves settings right away, so the long
		// message is not shown again.
		case 2:
		case 3: 
		case 4:
			clearOverlay();
			messageBox.clearText();
			lastLesson=1;
			saveSettings();
			System.gc();
		
			break;
		case 5:
			clearOverlay();
			
			break;
		case 12:
		case 13:
		case 16: 
		case 17: 
		case 23:
		case 24:
		case 25:
		case 31:
		case 32:
		case 33:
		case 34:

			clearOverlay();

			break;

		// When the next state is 501, the free-game menu stays up so runState(501) can read its
		// values. enterState(503) clears it.
		case 14:
			if (extra!=501)
				clearOverlay();
			
			break;

		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			clearOverlay();
			break;
	
		// Reset (26) and top-up (27) change only memory, so saving happens as each state is left.
		case 26:
		case 27:
			saveDemo();
			break;
		case 28:
		case 29:
		case 30:
			clearOverlay();
			messageBox.clearText();

			System.gc();
			break;
		
		// Going to pause keeps touch data. Any other exit clears touches too.
		case 503:
			if (extra!=505) {

			resetAndRefresh();
			}
			else
				refreshMenus();
				
			break;
		
		case 504:
			// The table is released first, then saveDemo saves the chip balance and settings.
			releaseTable();
			saveDemo();
			
			clearOverlay();
			
			break;
		
		// The pause menu goes with the table overlay. The banner comes back at once, since
		// enterState(505) hid it without a slide.
		case 505:
			if (lessonView!=null) {
				lessonView.disposeView(activePauseMenu);
				
				refreshMenus();
			}
			
			showBanner(true);

			break;
			
		// Lessons release the table without saving the demo balance, since lessons do not change
		// it.
		case 506:
			
			releaseTable();
			break;
		// The message box is taken off the table and re-added under uiBuilder so later dialogs can
		// use it.
		case 507:
		case 508:

			if (lessonView!=null) {
				lessonView.disposeView(messageBox);

				messageBox.clearText();
				uiBuilder.addChild(messageBox);
				refreshMenus();
				System.gc();
			}
			break;
		case 509:
			if (lessonView!=null) {
				lessonView.disposeView(settingsMenu);

				uiBuilder.addChild(settingsMenu);
				refreshMenus();
			}
			
			break;
		case 510:
			if (lessonView!=null) {
				lessonView.disposeView(settingsMenuAlt);

				uiBuilder.addChild(settingsMenuAlt);
				refreshMenus();
			}
			
			break;
		case 992:
			releaseTable();
			break;
		default:
			break;
		
		}
	}

	@Override
	public final void onDraw() {

		if (rootBoard!=null) 
		
			rootBoard.renderScene();
		
	}

	/**
	 * A running free game is paused when the app is left. Lessons and other states are left
	 * unchanged.
	 */
	@Override
	public final void onLeaveApp() {

		if (sequencer!=null && sequencer.getState()==503 &&
					(lessonView!=null && !lessonView.isLessonActive()))
				sequencer.setState(505);

	}

	/**
	 * The click sound is the onechip effect on channel 3. playBackSound uses the menuback effect
	 * the same way.
	 */
	@Override
	public final void playClickSound() {
		SoundPlayer sp = getSoundPlayer();

		if (sp != null) 
			sp.playSound(onechipSfx, 3);
	}

	@Override
	public final void playBackSound() {

		SoundPlayer sp = getSoundPlayer();

		if (sp != null) 
			sp.playSound(menubackSfx, 3);
		
	}

	/**
	 * Sets up the state being entered. Many cases only show a prepared dialog, while others post
	 * another state at once.
	 */
	public final void enterState(int command) {

		resetTouches();
		switch (command) {
		case 1: {
			rootLayer=new Group();
			rootBoard.setRoot(rootLayer);
			rootLayer.setSize(getScreenWidth(), getScreenHeight());
			
			// uiBuilder must be the progress listener, because onProgress ignores calls from any
			// other StyleFactory.
			this.uiBuilder=new LoadingStyle(PlayPoker.this);
			uiBuilder.setFontName("dejavusans");
			
			uiBuilder.setProgressListener(PlayPoker.this);
			
			rootLayer.addChild(uiBuilder);

			// Screens shorter than 300 and shorter than 350 get larger style values 0, 4, 10 and
			// 17. Taller screens keep the defaults.
			if (getScreenHeight()<300) {
				uiBuilder.scaleValue(0, 1.2f);
				uiBuilder.scaleValue(10, 1.6f);
				uiBuilder.scaleValue(17, 1.7f);
				uiBuilder.scaleValue(4, 1.4f);
			}

			else if (getScreenHeight()<350) {
				uiBuilder.scaleValue(0, 1.1f);
				uiBuilder.scaleValue(10, 1.35f);
				uiBuilder.scaleValue(17, 1.6f);
				uiBuilder.scaleValue(4, 1.15f);

			}
			// With a banner, the bottom inset reserves its height plus a gap, so centered menus
			// stay above it.
			if (hasBanner()) {
				Scene scene = getBanner();

				scene.dockAtBottom();
				int bottomGap;

				int rn = scene.getHeight();
				// For example, up 60 and state 30 give down 10, bottomGap 17 and a bottom inset of
				// 47. When up is at most the state, the inset is the state plus 2.
				int up = (int) (40 * TableManager.scaleForScreen(uiBuilder, getScreenWidth()));
				if (up>rn) {
					int down = (up - rn) / 3;
					scene.scrollToY(-down);

					bottomGap=down*3/2+2;
				}
				else {
					bottomGap=2;
				}
				
				insets=new Insets();
				
				insets.left=0;
				insets.top=0;
				insets.right=0;
				insets.bottom = bottomGap+scene.getHeight();
				uiBuilder.setInsets(insets);

			}
			break;
		}
		// The full first-run message joins four strings with blank lines and types out. State 3
		// shows only the third of those strings, without typing.
		case 2: {
			ResourceManager res=getResourceManager();
			String title=res.getString("sFRUNT");
			String message=new StringBuilder(res.getString("sFRUN")).append("\n\n")
					.append(res.getString("sHLP")).append("\n\n")
					.append(res.getString("sFRUNDM")).append("\n\n")
					.append(res.getString("sGDLK")).toString();
			configureMessage(messageBox, 12, title, message);
			messageBox.setTyping(true);
			showDialog(messageBox);

			break;
		}
		case 3: {
			ResourceManager res=getResourceManager();
			String title=res.getString("sFRUNT");
			String message=res.getString("sFRUNDM");
			configureMessage(messageBox, 12, title, message);
			messageBox.setTyping(false);
			showDialog(messageBox);
			
			break;
		}
		// State 4 sets nothing up. It is only left by the timed transition from state 1.
		case 4:
			break;
		case 5:

			this.hideBanner(false);
			
			showBuyFull();
			
			break;
		
		// Builds a store-scheme link and a web fallback from the same package id, then posts 1999.
		case 6: {
			
		    final String appPackageName = "com.example.cardgame";
		    linkUrl="market://details?id=" + appPackageName;
		    fallbackUrl="https://play.google.com/store/apps/details?id=" + appPackageName;
		    sequencer.setState(1999);

			break;
		}
		// Each return to the main menu resets the sequencer before the menu is shown.
		case 12:
			sequencer.reset();
			showDialog(mainMenu);
			break;
		case 13:
			showDialog(lessonsMenu);
			break;
		case 14:
			showDialog(freeGameMenu);
			break;
		case 16:
			showDialog(settingsMenu);
			break;
		case 17:
			showDialog(helpMenu);
			break;
		// An existing list tagged for this bundle is shown as it is. Otherwise the bundle is
		// loaded into the shared list.
		case 18:
			// reuse the lesson menu if it already holds this bundle
			if (lessonMenuHolder!=null && lessonMenuHolder.getTag()==18) {
				showDialog(lessonMenuHolder);
				break;
			}
			activateLessonsMenu(new PokerTutorial(), 18);
			break;
		case 19:
			if (lessonMenuHolder!=null && lessonMenuHolder.getTag()==19) {
				showDialog(lessonMenuHolder);
				break;
			}
			activateLessonsMenu(new BasicPlayLesson(), 19);
			break;
		case 22:
			sequencer.setState(13);
			break;
		// Top-up (item 0) is enabled only below 500 chips, which is the only case where
		// ensureMinChips changes anything.
		case 23:
			chipMenu.getItem(1).reset();
			if (this.demoChips<500) {
				chipMenu.getItem(0).reset();
			}
			else {
				chipMenu.getItem(0).setDisabled();
			}
			showDialog(chipMenu);
			break;
		case 24: {

			TextList label = demoStatsScreen;
			int chips=demoChips;
			int bonus=this.demoChipsBonus;
					
				ResourceManager resource=
					AppBase.getInstance().getResourceManager();
					
				// Labels are written once. The chip and bonus values are appended each time the
				// screen opens.
				if (!label.hasLines()) {
					
					label.setLabeledLine(0, resource.getString("sCKTY"));
					label.setLabeledLine(1, resource.getString("sGWIN"));
					label.setPlainLine(2," ");
					label.setPlainLine(3, resource.getString("sDEMHST1"));

					label.setPlainLine(4, resource.getString("sDEMHST2"));

				}
					
				label.appendPrice(0, chips);
				label.appendPrice(1, bonus);
				
				label.layout();
			
			showDialog(demoStatsScreen);
	
			break;
		}
		// A null text shows the default question. Yes posts 26 to reset and no posts 23 to return
		// to the chip menu.
		case 25: {
			String str=getResourceManager().getFastString(30);
			configureDecision(confirmBox, str,
					null, 26, 23);
			showDialog(confirmBox);

			break;
		}
		case 26:
			resetDemo();
			sequencer.setState(23);
			break;
		// Tops up and goes back to the chip menu. leaveState(27) saves the result.
		case 27:
			ensureMinChips();
			sequencer.setState(23);
			break;
		case 28: {
			
			ResourceManager res = getResourceManager();
			String title = res.getString("sHELP");
			
			String message = new StringBuilder(res
					.getString("sHLP")).append("\n\n").append(
					res.getString("sHLPOPN")).toString();
			configureMessage(messageBox, 0, title,
					message);

			showDialog(messageBox);
			
			break;
		}
		case 29:
			
			showGlossary();
			showDialog(messageBox);
			
			break;
		case 30: {
			ResourceManager res = getResourceManager();
			String title = res.getString("sLSSN");

			String message = res.getString("sFLSN");
			configureMessage(messageBox, 12, title, message);
			showDialog(messageBox);
			break;
		}
		// showBuyFull shows confirmBox first, then messageBox replaces it as the active dialog.
		case 31:
			showBuyFull();
			showDialog(messageBox);
			
			break;
			
		case 32:

			configureDecision(confirmBox, getResourceManager().getString("sBUYFULLT"),
					getResourceManager().getString("sBUYFULL"), 6, 12);
			showDialog(confirmBox);

			break;
		// The main menu state is posted before the external page is opened.
		case 33:
			
			sequencer.setState(12);
			
			openLink("http://www.facebook.com/ExampleCardTablePage");
			break;	
		case 34:

			showDialog(playMenu);
		
			break;
			
	case 501:
	case 520:
	case 521:
	case 522:
	case 523:
	case 524:

		if (soundOn) {
			soundOn=true;
			
		}
			break;	

	// Any menu still open, such as the free-game menu, is cleared once the game starts.
	case 503:
		if (activeDialog!=null) {
			clearOverlay();
		}
		break;
		
		// Computes chip results for non-human games only, using currentLesson before
		// leaveState(504) releases it, and shows them in messageBox with exit 12.
		case 504: {
			this.clearOverlay();
			
			String sb="";
			if (!currentLesson.isHumanGame()) {
				int bet=currentLesson.getBaseLimit();
				int first=currentLesson.getFirstSeatMoney();
			ResourceManager res=getResourceManager();
			Player[] players=currentLesson.players;
			// A first seat with no money adds fast string 27. Otherwise, a game with fewer than 2
			// players adds fast string 28.
			if (first==0) {
				sb=""+res.getFastString(27)+".\n";
			}
			else if (currentLesson.playerCount<2)
				sb=""+res.getFastString(28)+".\n";

			// A stake above the balance first sets the balance to 0. The result line then reports
			// the loss (fast string 21) or gain (fast string 20).
			if (bet > this.demoChips) {
				demoChips=0;
				sb+=res.getFastString(19)+bet+".\n";
			}
			if (first<bet)
				sb+=res.getFastString(21)+(bet-first)+".\n";
			else
				sb+=res.getFastString(20)+(first-bet)+".\n";
			
			// Gains stop at 5000. At 4800 chips with stake 500 and first 900, the amount is 400
			// but is cut to 200, giving 5000. Losses always apply.
			int amount=first-bet;
			if (demoChips<5000 || amount<0) {
				
				// the account is only built up to 5000
				if (demoChips+amount>5000)
					amount=5000-demoChips;
				
					this.demoChipsBonus += amount;
					this.demoChips+=amount;
				
			}
		
			// Below 250 the balance is restored to 500. At 5000 or more the limit text is shown,
			// and otherwise the current balance.
			if (demoChips<250) {
				sb+=res.getFastString(23)+500;
			
			this.ensureMinChips();
			}
			else if (demoChips>=5000) {
				sb+=this.getResourceManager().getString("sTRCURLIM")+demoChips;
				sb+=res.getString("sDEMLIMK");

			}
			else 
				sb+=res.getFastString(22)+demoChips;

			}
			
			configureMessage(messageBox, 12,
					"Game Results", sb);
			
			showDialog(messageBox);
			
			showBanner(false);
			break;
		}
			
	// The lesson pause menu is raised to layer 21 so it sits above the lesson overlays.
	case 505:
		if (lessonView!=null) {
			if (lessonView.isLessonActive()) {
			 	pauseMenuLesson.setLayer(21);

				activePauseMenu=pauseMenuLesson;

			}
			else
			activePauseMenu=pauseMenu;
			activePauseMenu.setExpanded(true);
			lessonView.addOverlay(activePauseMenu);
	
		}
		else {
			Log.shutdown();
		}
		hideBanner(true);
		break;	
		
	// Pops the state pushed when the lesson started. Lesson lists 18 to 22 are shown again, and
	// anything else goes to the lessons menu.
	case 506: {
		this.resetAndRefresh();
		
		int lastScreen=sequencer.popState();
		// go back to the lesson list the game came from, else to the lessons menu
		if (lastScreen!=0 && lastScreen>=18 && lastScreen<=22)
			sequencer.setState(lastScreen);
		else
			sequencer.setState(13);

	showBanner(false);
		break;	
	}
		
	// Help and glossary inside a game are added as table overlays instead of through showDialog.
	// leaveState(507) and leaveState(508) take them off again.
	case 507:
		if (lessonView!=null) {
			ResourceManager res = getResourceManager();
			String title = res.getString("sHELP");
			
			String message = new StringBuilder(res
					.getString("sHLPGME")).append("\n\n").append(
					res.getString("sHLPOPN")).toString();
			configureMessage(messageBox, 0, title,
					message);
			messageBox.setExpanded(true);
			lessonView.addOverlay(messageBox);
		}
		else {
			Log.shutdown();
		}
		break;
		
		case 508:
			// glossary
			if (lessonView!=null) {
				this.showGlossary();
				messageBox.setExpanded(true);
				this.lessonView.addOverlay(messageBox);
			}
			else {
				Log.shutdown();
			}
			break;	
		
	// The table overlay uses the full settings menu, and 510 the sound-only variant. Both are put
	// back under uiBuilder when left.
	case 509:
		if (lessonView!=null) {
			this.settingsMenu.setExpanded(true);
			this.lessonView.addOverlay(settingsMenu);
		}
		else {
			Log.shutdown();
		}
		break;	
		
	case 510:
		if (lessonView!=null) {
			this.settingsMenuAlt.setExpanded(true);
			this.lessonView.addOverlay(settingsMenuAlt);
		}
		else {
			Log.shutdown();
		}
		break;

		// Builds a 12-seat table with unit 5 and deals random cards without a game model.
		case 992:
			lessonView=createTableView(12, 5);
			
			lessonView.dealRandomCards();
				
			break;

		// Goes back to the loading state, which rebuilds rootLayer and uiBuilder.
		case 2000:
			sequencer.setState(1);
			break;
		default:
			break;
		
		}
	}

}
