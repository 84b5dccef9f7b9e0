/*
 * Builds the content for a four-part lesson and hands it to FrameTable through inherited fields.
 * Those fields take a name, one title per part, one table of int rows per part and one array of
 * prose paragraphs per part. Everything is fixed in the constructor, and no method here reads it
 * back. Each part's table holds a header row, then a script row of integer codes, and for three of
 * the parts further rows whose indices appear as operands in that script. The four arrays are
 * parallel, so the part at position i of categories uses tables[i] and texts[i].
 */
package s1mOn.lesson;

import app.anim.FrameTable;

public final class BasicPlayLesson extends FrameTable {
	/**
	 * Read only by the constructor, which copies it into the inherited name; field initialisers
	 * run before the constructor body, so it is already set at that point.
	 */
	protected String title = "Basic Play";
    /**
     * Titles of the four parts, in the same order as the tables and texts arrays built at the end
     * of the constructor. A new part needs an entry here and one in each of those arrays, at the
     * same position.
     */
    protected String[] categories = {
	        "Hole Cards",
			"Hole Position",
        	"The Flop",
			"Turn/River"
	        };
    /**
     * Each int table pairs with the String array of the same prefix. The constructor fills all
     * eight, and nothing else in this class assigns them.
     */
    int[][] holeTable;
    String[] holeTexts;
    int[][] positionTable;
    String[] positionTexts;
    int[][] flopTable;
    String[] flopTexts;
    int[][] turnTable;
    String[] turnTexts;
    /**
     * Collect the four per-part tables and text arrays so each inherited field can be given a
     * single reference.
     */
    protected int[][][] tables;
    protected String[][] texts;
	public BasicPlayLesson() {
		// Row 0 is a one-value header, the same form the flop and turn tables use. Row 1 is the
		// script, and like every script here it opens with 801, 1, 802 and ends with 811. In each
		// 804, 50, 50, k group, k steps from 0 to 11, one step per holeTexts entry. In each 816, k
		// pair, k runs from 2 to 10, the indices of the nine rows after the script. Each of those
		// rows has two set values followed by three -1 entries. Inserting a paragraph or a row
		// shifts every later index these operands line up with.
		holeTable = new int[][] {
				new int[] {101},
				new int[] {
						801, 1, 802,
						804, 50, 50, 0,
						816, 2,
						804, 50, 50, 1,
						816, 3,
						804, 50, 50, 2,
						816, 4,
						804, 50, 50, 3,
						816, 5,
						804, 50, 50, 4,
						816, 6,
						804, 50, 50, 5,
						816, 7,
						804, 50, 50, 6,
						816, 8,
						804, 50, 50, 7,
						816, 9,
						804, 50, 50, 8,
						816, 10,
						804, 50, 50, 9,
						817,
						804, 50, 50, 10,
						804, 50, 50, 11,
						811
						},
				new int[] {10, 36, -1, -1, -1},
				new int[] {13, 26, -1, -1, -1},
				new int[] {33, 46, -1, -1, -1},
				new int[] {2, 15, -1, -1, -1},
				new int[] {35, 21, -1, -1, -1},
				new int[] {8, 10, -1, -1, -1},
				new int[] {37, 38, -1, -1, -1},
				new int[] {13, 25, -1, -1, -1},
				new int[] {39, 16, -1, -1, -1}
				};
		// Twelve paragraphs, reached in order by the script's k operands 0 to 11. The last one
		// lays out the VW/W/M/S/VS scale that the position and flop paragraphs refer back to. Each
		// \n inside a string is a line break within that paragraph.
		holeTexts = new String[] {
			    "At the start of a game your first decision will be based on your two flop cards. Different categories of cards will indicate different decisions. However the cards are not the only factor - how the other players act, or might act is also important. \n\nThis lesson concentrates on card categories and the next lesson in this section will expand this to look at what other players are doing.",
				"Any high value pair is a great head start towards winning the hand and will only rarely be folded. You should normally choose a modest raise if nobody has already to build up the pot and force opponents to make an investment decision and pay to stay in.",
				"However if you have a top pair like aces, and there is already some money in the pot, you may decide to try and win the hand now with a larger raise - perhaps 50-100% of the pot. Even a pair of aces can be beaten by three of a kind or better if your hand does not IMPROVE by adding more aces on the board. And if someone does play on, there is both money in the pot and a clear indication the opponent(s) are holding good cards.",
				"A mid-range pair will also be played on, but with more caution. Another player could have a better pair or higher value cards which could improve to beat you later. You might risk a small raise, but usually you should call.",
				"With a low pair you will almost always call as long as this will not cost too much. A low pair will almost always need to IMPROVE to win at the River.",
				"Two cards in sequence are described as CONNECTED and could lead to a STRAIGHT, therefore they should be considered for playing on with a call. The higher the value of the cards the more often you should play on. If you are brave you may also call with two cards with one card between them such as Jack and King but it is difficult to make an INSIDE DRAW so call rarely, and only with high value gapped connectors.",
				"Two cards of the same suit are called SUITED and could lead to a flush. Again you should consider calling with this hand; if you never play through with SUITED hole cards, you can never win with a flush at the River. again the value of the cards is important. In particular if one of your suited cards is the Ace, an opponent who also develops a flush cannot beat you as you have the highest card.",
				"Two cards of the same suit and adjacent values are SUITED CONNECTORS. This is quite a good hand to call as it could develop into either a flush or a straight or even a straight-flush. You should call with gapped suited connectors quite often and if the card values are high a raise might even be appropriate.",
				"This hand is a very powerful hand, as it could lead to a flush, straight or powerful pair. Most players will raise with this hand and only rarely fold.",
				"Finally a hand which contains an ace should be called (whatever the other card is) if the play is slow and there is not much to fear from the opponents' betting. If an ace pairs up it cannot be beaten by any other pair.",
				"Any hand not included so far is therefore weak, and should be usually folded. Some players will occasionally play on with a weak hand as a form of deception (bluffing) but this is rare.",
				"So to summarise: your hole cards form a spectrum from weak combinations that will usually fold, through medium combinations like low pairs, connectors or suited which will usually call, to strong hands such as high pairs or AKs (the s meaning suited) which usually merit a raise. Try to think of hands as having a category of\n(VW) Very Weak - always fold\n(W) Weak - fold or call\n(M) Mid-range - usually call\n(S) Strong - call or raise\n(VS) Very Strong - mostly raise"};
		// Unlike the other parts, row 0 here holds eight values instead of one, and the script
		// adds 822 after its opening 801, 1, 802. The 804, 50, 50, k groups use k = 0, 7 and 8,
		// and the 805, 5, 20, 0, k groups use k = 1 to 6, so together they reach each of the nine
		// positionTexts entries exactly once. The operands 2 and 3 that follow each 5 match the
		// indices of the two 17-value rows at the end. Those two rows differ only in their first,
		// fifth, seventh and thirteenth entries.
		positionTable = new int [][] {
			    new int[] {113, 6, 101, 102, 3, 103, 0, 108},
					new int [] {
								801, 1, 802, 822,
								804, 50, 50, 0,
								5, 2, 803, 807, 7,
								805, 5, 20, 0, 1,
								810, 0, 809,
								810, -1, 809,
								810, 2, 809,
								805, 5, 20, 0, 2,
								810, 0, 809,
								805, 5, 20, 0, 3,
								810, -1, 809,
								810, 3, 809,
								810, -1, 809,
								810, 2, 809,
								805, 5, 20, 0, 4,
								820, 821, -3,
								5, 3, 803, 807, 7,
								805, 5, 20, 0, 5,
								820, 821, 1,
								5, 3, 803, 807, 7,
								810, -1, 809,
								810, 0, 809,
								810, -1, 809,
								810, -1, 809,
								810, 0, 809,
								805, 5, 20, 0, 6,
								804, 50, 50, 7,
								804, 50, 50, 8,
								811
				},
				new int[] {12, 2, 3, 7, 17, 47, 10, 16, 18, 4, 33, 49, 4, 37, 30, 32, 49},
				new int[] {4, 2, 3, 7, 8, 47, 17, 16, 18, 4, 33, 49, 31, 37, 30, 32, 49}
				};
		// Nine paragraphs. Indices 1 to 6 are reached only through 805 groups, and 0, 7 and 8 only
		// through 804 groups, so moving a paragraph across those ranges changes which kind of
		// script step reaches it.
		positionTexts = new String[] {
			    "This lesson will expand on the tactics used on the FLOP, based on the order of play, or your POSITION",
				"You have been dealt quite a good hand. Your position is ON THE BUTTON. In later rounds you will be the last to play in the round, but on the flop the two blinds will act behind you. But you are still in LATE POSITION which is advantageous as most of the other players will act first and give you clues as to what their hand is.",
				"It is your turn. At least two players will play on, and the two blinds are yet to act. There has also been a small raise. Your hand is a Strong (S) hand, but the raise and the fact that up to four players could continue playing increases your risk of losing, so you should probably downgrade this hand and call.",
				"So the key thought process here is how do the actions of those who have played, and the unknown risk of those who have not played, downgrade or upgrade the strength category of your hand. Let's play on.",
				"There have been two more large raises and although some players have folded things are looking tricky. You should downgrade you hand at least two steps so your (S) hand becomes weak (W) and you should fold. Even if you had started with a (VS) hand you could consider a call, but it would still be risky.\n\n We will look at another example now.",
				"You now have a low pair which would normally be an (M) or (S) hand. But you are first to play (early position) with five others behind you, which means you should downgrade your hand from M/S to W/M - you should usually fold, but maybe 1 in 10 times you might call. \n\nOne more example ...",
				"You now have the same low pair, but you are last to play on the blind. Three opponents have folded and the two others have only limped in with calls. You should upgrade your hand from M to S, so you should certainly call and perhaps half the time raise by 2 or 3 times the blind. If the others fold, you have made a \"steal\"",
				"So to summarise you should downgrade or upgrade your hand as follows:\nIn LATE position - upgrade.\nIn EARLY position - downgrade.\nIf there are more players still in - downgrade.\nIf there are raises - downgrade one or more steps.\nIf there are only one or two players left in and\nno raise then upgrade sometimes.",
				"There are a couple more points. If you are on the Small Blind then it does not cost as much to call, so you can do so with a weaker hand. On the Big Blind if there have been no raises players will always check since it is free, so if you are one-on-one (heads up) against the big blind a small raise even with M hands might be appropriate. \n\nIn a 6-man game you should play through to the flop around 50% of the time. With more players you will only play on around 20-30% of the time, and with fewer players you should play through more often."};
		// Same header and script layout as the hole table. Here 804, 50, 50, k runs k from 0 to 12
		// for the thirteen flopTexts entries, and 816, k runs k from 2 to 7 for the six rows after
		// the script. In both this script and the hole script, 817 comes after the last 816 pair
		// plus one more paragraph step. Unlike the hole rows, every flop row has all five values
		// set, with no -1 entries.
		flopTable = new int[][] {
			    new int[] {101},
				new int[] {
						801, 1, 802,
						804, 50, 50, 0,
						804, 50, 50, 1,
						804, 50, 50, 2,
						804, 50, 50, 3,
						816, 2,
						804, 50, 50, 4,
						804, 50, 50, 5,
						816, 3,
						804, 50, 50, 6,
						816, 4,
						804, 50, 50, 7,
						816, 5,
						804, 50, 50, 8,
						816, 6,
						804, 50, 50, 9,
						804, 50, 50, 10,
						816, 7,
						804, 50, 50, 11,
						817,
						804, 50, 50, 12,
						811
						},
				new int[] {43, 12, 44, 32, 7},
				new int[] {43, 12, 44, 6, 34},
				new int[] {6, 0, 33, 41, 12},
				new int[] {9, 11, 30, 48, 24},
				new int[] {15, 12, 2, 41, 25},
				new int[] {37, 50, 2, 20, 49}
				};
		// Thirteen paragraphs, indexed 0 to 12 by the flop script. The fifth and sixth strings
		// begin with a space, and that space is part of the stored text.
		flopTexts = new String[] {
			    "The FLOP is really the time when you have to make the big decisions. All the players now have five cards and potentially any possible hand. So here we will only discuss general ideas which will be built upon in other sections.",
				"There are three main questions to ask yourself:\n How strong is my hand?\n How likely is it my hand will get stronger?\n Could I lose this hand to an opponent?",
				"At this stage any hand above a Straight is a strong hand. Two pair or Three of a Kind is still quite good. A high pair is a medium hand, a lower pair is weak, and high card only is very weak.\n\nThe ideas of position still apply and you should downgrade or upgrade your strength depending on whether you are early, late or on the button.",
				"However, although strength of your hand is a primary factor, there is another consideration. You may have a DRAWING HAND, that is a hand which could improve significantly later. Pairs and threes are drawing hands but the main hands are partially complete Straights, Flushes or Straight Flushes. This is why connected or suited cards in the hole were worth playing on with.",
				" In this hand you have four cards towards a Straight. There are two rounds left in which you might draw the card you need to make the straight. This hand is only a medium hand at best because you could get to the river and fail to complete the hand.",
				" Only one card of the four is in your hole cards. The hand would be better if both your hole cards were in the Straight as that makes it more difficult for an opponent to see the developing Straight. If none of the Straight were in your hole then you don't really have a Straight - all of the hand is on the board and indeed if an opponent is connected they could already have a straight.",
				"This drawing hand is similar to the previous example, but the 8-card required to make the straight is in between those you already have - it is an inside draw. This is harder to achieve because if all four cards connected you would only need one at the top or bottom of the run so any of 8 cards would work rather than only 4 with an inside draw. If you only have 3 cards to the Straight you must draw two cards to complete, which is also harder to do. Both of these are weak hands at best and only play on if there is minimal opposition.",
				"Note that a Flush draw does not suffer from the issues of an inside draw, but does weaken if you only have three cards in your hand. This hand has 3 cards to a Flush, but you do have the Ace so the flush could not be beaten by another player making a similar but lower value flush. And you have two cards in the hole, so this hand is borderline weak/medium.",
				"Another common drawing hand is two pair. This is only really a medium hand but there are up to 4 cards which will improve it to a full house, which is a very strong hand.",
				"If you have a very srong hand like a Straight or better your first instinct will be to bet strongly and get maximum profit. But be careful. With the flush hand below (your hole cards on the left) you could be beaten if an opponent has two Kings and therefore a better Full House. But how can you tell?",
				"The clue is how the opponent is betting. If the opponent has bet strongly already he may have the two Kings but he may just have a 3 and be betting on three of a kind. If the bet is modest this could be the case. The key could be what that player did in the Hole round - if he had two Kings in the hole, he would have been betting strongly; but if he limped in with a call it is more likely he had a 3 and another connected, suited or high card. You can see now why being in early position is disadvantageous - the opponent will not have have acted yet in this round so you have less infomation to go on. But also consider that a strong bet from him in the hole round could have been a pair of aces, which you now have beat. It is the combination of bets or high cost calls on both rounds that is giving you the clue that maybe you should be folding.",
				"Generally the susceptibility of your hand to being beaten is strongly dependent on the values of the three flop cards as well as what hands they could make overall. The board has not helped your hand, but there is no real sign of a flush or straight draw. If someone else has gained a pair with a board card you will still beat them because your pair is higher than any they can make. If they had a hole pair they could have trips (three of a kind), in which case they would have made a small raise with their low hole pair in the hole, and would continue betting now. They could also have a King or Ace pair which beats you, but in that case they would have bet harder in the hole.",
				"So to summarise you need to assess your hand on the VW/W/M/S/VS scale, you might then upgrade a hand if it has good potential to IMPROVE by DRAWING more cards in the next round. Then you try to interpret the board cards in the context of the current and previous betting to assess the risk of an opponent beating you, downgrading your hand appropriately. Then you will FOLD, CALL, BET or even RAISE depending on the overall assessment.\n\nNote that if nobody has bet you can CHECK. You should certainly CHECK if you are last to play even with a weak hand because it costs you nothing. It can also be good to CHECK early as a way of waiting until your opponents have played, but if everyone else CHECKS you may have lost your chance to raise and increase your potential profit."};
		// The shortest part: a header and a script only. There are no rows after the script and no
		// 816 or 817 steps. Its three 804 groups take k = 0, 1 and 2, one per turnTexts entry.
		turnTable = new int[][] {
				new int[] {101},
				new int[] {
						801, 1, 802,
						804, 50, 50, 0,
						804, 50, 50, 1,
						804, 50, 50, 2,
						811
						}
						};
		// Three paragraphs, in the order the turn script's k operands reach them.
		turnTexts = new String[] {
			    "On the Turn one more card is dealt, but your basic approach should be quite similar to the way you played the Flop: Assess your hand strength and the risk of loss in the context of the betting. Drawing hands can still move on, but there is only one chance now to make the hand so it is more risky.",
				"At the River any drawing hand which is incomplete is now dead. But this works both ways, if there are less than three suited or connected (or possibly gapped) cards on the board then a Straight or Flush is impossible. You can also now eliminate other possible hands. For an opponent to have Four of a Kind there must be a pair on the board. You also now have a much longer history of betting activity to analyse and fit to the likely opponent hands. But if you now have what you think is an unbeatable hand (the nuts) you should be working out just how much of a raise your opponent(s) will call to increase your profit.",
				"This has been only an initial look at tactics but you should now be equipped to have a try at playing on the easier levels in free play. Practice for a while and get used to the flow of the game before moving to the next lesson section."};
		// Order must match categories: hole cards, position, flop, then turn/river. Swapping two
		// entries here without swapping the matching titles and texts would pair a title with the
		// wrong script.
		tables = new int[][][]{holeTable, positionTable, flopTable, turnTable};
		// Built in the same order as tables, so texts[i] holds the paragraphs that the script in
		// tables[i] indexes.
		texts = new String[][]{holeTexts, positionTexts, flopTexts, turnTexts};
		// Each inherited field is assigned a reference, not a copy, so later changes made through
		// title's value, categories, tables or texts arrays are visible through the FrameTable
		// fields as well.
		name = title;
		frameNames = categories;
		frameData = tables;
		frameTags = texts;
	    }
	}
