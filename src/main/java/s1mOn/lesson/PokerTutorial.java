/*
 * Holds a six-lesson Texas Hold'em tutorial as data for the FrameTable base class and has no
 * behaviour of its own. Each lesson is a pair of fields: an int[][] script whose rows hold opcode
 * streams, and in some lessons extra rows of values, plus a String[] of the texts that script
 * shows. The constructor gathers the six scripts and the six text arrays into two parallel arrays.
 * These follow the same order as the section names and are handed, with the title and the names,
 * to inherited fields. After construction, no shown code changes any of these arrays.
 */
package s1mOn.lesson;

import app.anim.FrameTable;

/**
 * Declared final, so lessons can't be added by subclassing. A new lesson needs a new script and
 * text pair here, plus an entry in sectionNames and in both arrays the constructor builds, all at
 * the same position.
 */
public final class PokerTutorial extends FrameTable {
	
	/**
	 * The constructor copies this into the inherited name field. Field initializers run before the
	 * constructor body, so the value is already set when that copy happens. Giving title a new
	 * value after construction does not change name, because the reference is copied only once.
	 */
	protected String title = "How To Play";
	
	/**
	 * One name per lesson, in the same order the constructor lists the scripts and texts. Renaming
	 * an entry touches only this array. Reordering here alone would pair a name with another
	 * lesson's script and texts, because the three arrays line up only by position.
	 */
	protected String[] sectionNames = {"Introduction", "Using the UI", "First Game", "Hand Types", "Betting Types", "Going All-In"};
	
	// each lesson has a script table (opcode rows) and the texts its script shows
	int[][] introScript =  new int[][] {
			new int[] { 
				101 },
			
			new int[] { 
				801, 1,
				802,
				804, 50, 50, 0,
				811
			}                  
	};
	/**
	 * A single entry: the + operators join four paragraphs into one string, with "\n\n" giving the
	 * blank lines between them. Each piece must supply its own spacing at the join, because + adds
	 * nothing between the literals.
	 */
	String [] introTexts = new String[] {
			"Hello! This is where you will be learning about Poker, specifically Texas Hold'em. Hold'em is a card game where players compete to own the best hand, but the real objective is to win money, and also to avoid losing money stupidly. The cards are dealt in phases with betting into the POT at each phase. If you have the best hand at the end of the game you will win all the money in the pot. If you have a poor hand you can choose to pull out of the game (FOLD). If you have a good hand you might CALL, BET, RAISE or CHECK and continue in the game. Clever players will make a profit by using strategic betting to force opponents to fold, so increasing their chances of winning, or wining before all the cards are dealt if everyone else has folded." +
			"\n\nIn the rest of the lessons in this section you will learn how to use this game and the basics of how to play Texas Hold'em Poker in easy stages. You will need to review all the lessons in this section to fully understand the rules." +
			"\n\nIf there is any terminology you don't understand there is a Glossary in the Help menu. You can also reach help whilst in a game by pressing the Menu Key on your device. During a lesson the Menu Key will also reach the pause menu Glossary, and allow you to exit a lesson before completion." +
			"\n\nPlease press the device BACK KEY or touch the CLOSE button on the corner of the menu to move on."
	};
	
	/**
	 * Same two-row shape as introScript, with the single 101 in the first row, but its second row
	 * is far longer. Like every lesson's second row, it starts with 801, 1, 802 and ends with 811.
	 * Nothing in the flat array marks where one instruction stops and the next starts, so values
	 * must keep exactly this sequence and count.
	 */
	int[][] uiScript =  new int[][] {
			new int[] { 
				101 },
			
			new int[] { 
				801, 1,
				802,
				804, 50, 50, 0,
				804, 20, 20, 1,
				805, 70, 30, 4, 2,
				805, 50, 70, 0, 3,
				813,
				805, 50, 70, 0, 4,
				806, 0, 5,
				806, 1, 6,
				806, 1, 7,
				806, 2, 8,
				806, 6, 9,
				806, 7, 10,
				806, 4, 11,
				806, 5, 12,
				818, 0, 0,
				818, 44, 1,
				806, 3, 15,
				815,
				805, 50, 50, 0, 13,
				815,
				819, 45,
				806, 8, 16,
				814,
				804, 50, 50, 14,
				811
			}                  
	};
	/**
	 * Seventeen entries. Commas on their own lines separate entries, while + joins pieces within
	 * one entry. Moving a comma therefore merges or splits texts and shifts the index of every
	 * later entry. The second entry is padded with runs of "\n" between its closing phrases, which
	 * makes the text long enough to need scrolling.
	 */
	String [] uiTexts = new String[] {
			"This lesson will teach you about how to move through lessons and use the game User Interface. " +
			"Please press the device BACK KEY or touch the CLOSE button on the corner of the menu to move on."
			,
			
			"Text boxes in the School work slightly differently from in the menus. You can still scroll by " +
			"dragging on the touch screen, but we want to make sure you don't miss any text, so the text box will " +
			"only close once you have scrolled to the end. Pressing BACK will have no effect and the CLOSE button is " +
			"disabled until you reach the end." +
			"\n\n\n There's more ... \n\n\n\n and more ... \n\n\n\n ... the last line - closing now will move on."
			,
			
			"This is a smaller talk box. Touching it will move to the next page. We use this box so that you can still see what " +
			"is happening on the table. Once all the pages have finished, the last touch will close the box and move on."
			,
	
			"Now let's look at the in-game buttons ..."
			,
			
			"The exact buttons vary depending on the game situation."
			,
			
			"The FOLD button only shows when it is sensible to use it."
			,
			
			"The CALL button also shows the value of the call."
			,
			
			"It can be replaced by CHECK if there is no bet to call."
			,
			
			"Touch the RAISE / BET button to commit extra money. When you raise, you also automatically call the previous bet or raise." +
			"\n\n But first you must set the amount you want to bet which is shown on the slider on the right of the screen."
			,
			
			"The $10 button is the minimum bet - pressing it moves the slider down towards this minimum in steps."
			,
			
			"The $1000 button is the maximum allowed bet - pressing it moves the bet upwards in steps."
			,
			
			"The chips increase the bet by the chip value for each press, or several chips if one chip is less than the minimum bet. This is a quick way to increase the bet by a small amount."
			,
			
			"You can also just drag the slider. Touching the marker also reduces the value by the minimum step."
			,
			
			"Have a go with the slider buttons and chips - and touch this box when you are done."
			,
			
			"That is the end of this lesson. \n\nClose this box to go back to the lesson menu."
			,
			
			"... and to make it easier you can always see your hand on the screen here."
			,
			
			"The odds box shows you the percentage probability that you will win this hand. It will update to show changes due to cards dealt or folded players. As the calculation takes a while it may fluctuate before settling."
	};
	
	/**
	 * Unlike the other scripts, the first row holds eight values rather than the single 101, and a
	 * third row of eleven values follows the opcode row. The second row also contains a -1, so
	 * values in these streams are not limited to non-negative numbers. Any edit must keep the
	 * three rows in this order.
	 */
	int[][] gameScript =  new int[][] {
			new int[] { 
				113, 3, 101, 102, 3, 103, 0, 108
			},
			
			new int[] { 
				801, 1,
				802, 5, 2,
				803,
				807, 1,
				804, 50, 15, 0,
				807, 2,
				805, 85, 15, 4, 1,
				807, 4,
				805, 85, 15, 4, 2,
				808, 7, 0,
				804, 0, 100, 3,
				805, 25, 25, 3, 4,
				810, 0,
				808, 7, 1,
				805, 85, 15, 4, 5,
				810, -1,
				808, 7, 2,
				805, 85, 85, 1, 6,
				810, 0,
				807, 8,
				804, 50, 50, 7,
				809,
				810, 4,
				808, 12, 0,
				805, 25, 25, 3, 8,
				810, 0,
				807, 13,
				805, 85, 15, 4, 9,
				809,
				810, 0,
				808, 15, 0,
				805, 25, 25, 3, 10,
				810, 0,
				807, 16,
				805, 85, 15, 4, 11,
				809,
				810, 0,
				808, 18, 0,
				805, 25, 25, 3, 12,
				810, 8,
				809,
				810, 0,
				807, 19,
				804, 50, 50, 13,
				807, 22,
				804, 50, 50, 14,
				811
			},
			
			new int[] {
				12, 2, 3, 0, 29, 6, 8, 51, 44, 30, 25
			}
	};
	/**
	 * Fifteen entries, following the example hand from the shuffle to the final result. Inserting
	 * or removing one shifts the position of every entry after it. The fourth entry joins its list
	 * of actions with "\n\n" pieces so that each action starts a new paragraph.
	 */
	String [] gameTexts = new String[] {
			"So let's play an example game to get some idea how it works : the player with the dealer button shuffles the cards." 
			,
			
			"The blind bets are posted by the players to the left of the dealer. These are automatic compulsory bets to put some initial money into the pot. The first player to the left bets the small blind (half a minimum bet) and the next player to the left the big blind (a full minimum bet). These players will still get an opportunity to act later." 
			,
			
			"Two cards are dealt face down to each player. Only you can see your cards on the table. Your hand is also shown in the top of the screen." 
			,
			
			"Each player in turn must now take an action until all have acted and any bets made by continuing players are equal." +
			" Depending on the situation the following actions are possible:" +
			"\n\n\n FOLD: give back your cards and leave the current game - this saves you money if you have a weak hand." +
			"\n\n CALL: agree to match the current bet level and continue playing." +    
			"\n\n BET: if nobody has yet placed a bet in the current round you may do so now. How much is up to you, depending on how confident you are that you can beat the opponents." +
			"\n\n RAISE: if a bet or blind has been posted, you can still increase the cash by raising. You must raise at least the last CALL value, and only three raises are allowed per round. You must be confident to raise strongly." +
			"\n\n CHECK: In some cases where there is no bet yet made, or you are already equal as you have played the big blind you can CHECK - do nothing but carry on. You should never FOLD when you could CHECK, but checking too often can appear weak." 			
			
			,
			
			"You have quite a good hand - so you should CALL to continue playing. Some of your chips are added to the pot in the table centre."
					
			,
			
			"The next player posted the Small Blind, he needs only a few dollars to call, but he FOLDS" 
			,
			
			"The Big Blind can CHECK because nobody raised. He could also RAISE in which case the play would come back to you to decide to CALL or re-RAISE."
			,
			
			"The betting is complete. Three more cards, THE FLOP, are now dealt to the centre of the table, THE BOARD." +
			"\n\n These cards are used to make a Poker hand by all the players, so if there is a King for example you may use is as well as your opponent." +
			"\n\n There is then another round of betting starting with the player to the left of the dealer." 
			,
			
			"Your opponent opened with a large bet - but you keep your nerve and CALL."
					
			,
			
			"Another card is dealt on THE TURN - and your opponent acts again." 
			,
			
			"He CHECKS (makes no bet) - so you can also CHECK." 
			,
			
			"One last card on THE RIVER"
			,
			
			"You probably have the advantage - so make a last bet to squeeze more money from your opponent. He must then choose to FOLD, CALL or RAISE"
			,
			
			"All betting is done. All players not folded now show their two HOLE CARDS and the player with the best poker hand has won. A menu box will show you this result, and how much you won or lost." 
			,
			
			"Well done, you won the chips at the centre of the table. Looks like he was going for a run but failed to hit it at the River, then he was just dumb to call." +
			"\n\nIncidentally, you can touch the faces of opponents at any time in the game to see statistical information about the players, although this feature is not available during lessons." +
			"\n\nYou would now normally start again with a new game but this lesson ends here. In regular play you can press the BACK KEY to exit the game at any time."
	};
	
	/**
	 * Two rows in the pattern shared by the other lessons, followed by ten rows of five values
	 * each. That is the same count as the hand descriptions that follow the opening entry of
	 * handsTexts. Every value in those ten rows lies between 0 and 51. In the second row, each 816
	 * group is followed by the same 804, 50, 50 group, whose last value counts from 1 to 10.
	 */
	int[][] handsScript =  new int[][] {
			new int[] { 
				101 },
			
			new int[] {
				801, 1,
				802,
				804, 50, 50, 0,
				816, 2, 804, 50, 50, 1,
				816, 3, 804, 50, 50, 2,
				816, 4, 804, 50, 50, 3,
				816, 5, 804, 50, 50, 4,
				816, 6, 804, 50, 50, 5,
				816, 7, 804, 50, 50, 6,
				816, 8, 804, 50, 50, 7,
				816, 9, 804, 50, 50, 8,
				816, 10, 804, 50, 50, 9,
				816, 11, 804, 50, 50, 10,
				811
			},

			// example cards for each hand type
			new int[] { 12,  10,  20,  18, 40 }, 
			new int[] { 24,  50,   0,  42, 40 }, 
			new int[] { 49,  23,  43,  30,  8 }, 
			new int[] { 27,  40,  14,  30,  2 }, 
			new int[] { 17,  42,  15,  27, 26 },  
			new int[] { 36,  34,  30,  29, 27 },
			new int[] { 16,  42,  29,  20,  7 },  
			new int[] {  9,  22,  35,  48,  6 }, 
			new int[] { 11,  10,   9,   8,  7 }, 
			new int[] { 39, 51, 50,  49, 48 }
	};
	/**
	 * Eleven entries: an introduction followed by ten hand descriptions, ordered from weakest to
	 * strongest as the introduction itself tells the player. A new hand type therefore belongs at
	 * its strength position rather than at the end. Adding one also needs a matching example row
	 * in handsScript.
	 */
	String [] handsTexts = new String[] {
			"To win games you will need to know which hands beat others, so in this lesson we look through the different possible hands." +
			"\n\nThey are shown in order of strength, so each hand beats all the hands shown previously. Note that there is no precedence in suits, so a hand with the same card values but different suits are equal in strength." +
			"\n\nThere are also some playing tips along the way."
			,
			
			"This hand has a HIGH CARD only - a King. If someone else also had a King the second card would be compared, so your Jack would beat an opponent's Ten, but not a Queen." +
			"\n\nHigh hands are very easy to beat and should rarely be played to the River."
			,
		
			"A PAIR beats a high card hand. If an opponent had a pair of Kings they would win as Kings are better than Queens, but you would beat a pair of Jacks or lower. If an opponent also had two Queens then your non-paired cards would be examined like a high card hand - and your Ace is good to have in that case." +
			"\n\nA pair is good at the FLOP, but low pairs usually need to improve as cards are added to the BOARD to bet all the way to the River."
			,
			
			"TWO PAIR beats a pair. If an opponent matches your higher pair then the value of the second pair and the remaining single card is compared in turn." +
			"\n\nThis is quite a good hand and will often win, but there are a lot of better hands so be careful. Two pair of low value also risks being beaten by a bigger two pair."
			,
			
			"THREE OF A KIND beats two pair. If any opponents have three of a kind then the value of the three cards (triple) is compared with the opponents' " +
			"and if they are equal, your two highest single cards are compared in turn. " +
			"\n\nWe are now getting into rarer hands - and as such they are harder to beat. A triple where two of the cards are your HOLE cards is better than where " +
			"two cards are on the BOARD because it is less obvious to an opponent, and another player cannot also have a pair of the same value, so he must have a " +
			"better triple or higher hand to beat you."
			,
			
			"A STRAIGHT has all five cards with values that continue from one card to the next and no gaps. Note that the suits are not all the same kind. While an Ace is usually counted as a value above a King, it can also be used as a value of One in a STRAIGHT. Two players with a STRAIGHT compare their highest card only, and because suits have no precedence it is possible to get an exact match and a drawn hand, in which case the pot is split equally." +
			"\n\n This is a good hand and unusual to get. But always bear in mind that if most of the cards are on the board, other players may also be able to make up a STRAIGHT."
			,
			
			"In a FLUSH all the cards are of the same suit but do not need to have adjacent values. If two players have a flush each card is compared from the highest down." +
			"\n\nA FLUSH is a strong hand but beware that other players can just beat you by having a slightly higher HOLE card in their FLUSH. With both STRAIGHT and FLUSH hands you have to be brave in the early parts of the game as the hand develops; and if the hand does not draw you could finish with nothing more than a HIGH CARD hand."
			,
			
			"A FULL HOUSE is a pair and a three of a kind or triple together. When comparing hands the triple is always compared first." +
			"\n\nThis is a very strong hand, and it is also nice as it tends to build slowly from a PAIR, TWO PAIR or THREE OF A KIND in the early betting phases so you tend to have some confidence all the way through the game."
			,
			
			"FOUR OF A KIND is a rare hand indeed. When comparing the value of the four is used, the single card is hardly ever used as nobody else can have another of your four unless they are all on the BOARD."
			,
			
			"A STRAIGHT FLUSH is the hand where the cards are both of the same suit and continuous." +
			"\n\nIt is very rare, and you have to hold your nerve as you will usually be waiting to draw one particular card from the pack - the odds are against you. A STRAIGHT FLUSH on the FLOP is a hand full of power - so make sure you get plenty of bets in as you wait for the RIVER. It can be beaten though if another player has a higher value card in the same run."
			,
			
			"The ROYAL FLUSH is a STRAIGHT FLUSH with the Ace as the highest card. In Texas Hold'em it cannot be beaten or even equalled." +
			"\n\nYour job now is to extract as much money from your opponents without them realising what you have. Make the best of it - you will only get a handful of these in your entire life!"
	};

	/**
	 * The plainest script. After the opening 801, 1, 802, its second row repeats the same
	 * four-value group eight times, with only the last value changing, from 0 to 7, before the
	 * closing 811. bettingTexts likewise has eight entries.
	 */
	int[][] bettingScript =  new int[][] {
			new int[] { 
				101 },
			
			new int[] { 
				801, 1,
				802,
				804, 50, 50, 0,
				804, 50, 50, 1,
				804, 50, 50, 2,
				804, 50, 50, 3,
				804, 50, 50, 4,
				804, 50, 50, 5,
				804, 50, 50, 6,
				804, 50, 50, 7,
				811
			}
	};
	/**
	 * Eight entries. The dollar amounts inside them are worked examples in prose only; no shown
	 * code reads or checks them, so they must be kept consistent by hand. The last entry is a
	 * single literal with no + joins.
	 */
	String [] bettingTexts = new String[] {
			"There are four different types of betting regime, which differ in the maximum bet or raise a player may make. The other main game variation is tournament, as opposed to free-play. The following section describes the specific rules associated with each game type."
			,
			
			"In a FIXED STAKES game the bet and raise amounts are fixed as a multiple of the big blind in each round. So for a $10 blind, bets and raises will be $10 in the hole and flop rounds, and $20 on the turn and river rounds. " +
			"\n\nTactics can be very different in a fixed stakes game because the opponent is not giving as much information in the amount he bets, but on the other hand, you know in advance that his response to your bet is limited."		
			,
			
			"In LIMITED STAKES games the betting and raising each round is variable, but a maximum limit is agreed, which might be 5 times or 10 times the big blind amount. " +
			"\n\nSo in a game with $10 blind and $100 limit a player can bet anywhere from $10 to $100." + 
			" In all variable betting games, a player who raises or re-raises must commit at least as much as the last bet or raise. So if the previous player made a bet of $20, the next player must raise $20 or more, he cannot raise $10." +
			" The UI will show you the minimum allowed raise."		
			,
			
			"In a POT LIMIT game the bets and raises are variable, but the maximum that can be bet or raised by each player on his turn is the current value of the pot. Therefore the betting will tend to start low and build through the game." +
			" For example in a game where the blind is $10 and the current pot is $60 on the flop, a player may make an opening bet of between $10 and $60. If he bets $30, the pot has increased, so the next player can now raise between $30 (the value of the last bet) and $90 (the current pot value)."		
			,
			
			"NO LIMITS poker is the most commonly played version, and as it suggests there is no restriction on how much a player can bet on his turn" + 
			" other than the amount of chips he has left in his stack. Betting all his chips is known as going ALL-IN, and there are special rules for this in the next lesson."		
			,
			
			"In all betting games the number of raises in any one betting round is usually limited to three. For example in NO LIMITS on the flop once one player has bet, only 3 more may raise further." +
			" If there were only two players still in the game, each could bet/raise more than once, but the three raise limit still applies." +
			" Once the raise limit is reached your UI will show you by removing the raise buttons, you will only have the option to CALL or FOLD."		
			,
			
			"In a FREE PLAY game your objective is simply to accumulate chips, which will be added to the total in your player history when you leave the table." +
			" A TOURNAMENT works differently. You play in a number of rounds, and the objective is to eliminate opponents by reducing their chips stack to zero, and be the last player standing. If you win, you are promoted to the next round." +
			" You must pay a fixed fee to enter a tournament, and all players are then given the same number of chips to play with." +
			" If you do well and finish in the top few players, you will win a prize fee. " +
			
			"\n\nThere is often a special rule in tournaments to prevent games lasting too long - the blinds will gradually increase - so eventually if you do not win hands your chips stack will bleed away. " +
			"\n\nTournament tactics can be different from free play - it often pays to be aggressive, and you learn to attack players with smaller stacks to eliminate them. " + 
			"\n\nTournaments are a great way to get lots of play and potentially win big for only a modest investment."
			,
			
			"That's all for this lesson, you can learn more about the best timing and amounts to bet in the tactics sections."
	};

	/**
	 * Same pattern as bettingScript, but with four repeated groups whose last values run from 0 to
	 * 3. allInTexts holds four entries.
	 */
	int[][] allInScript =  new int[][] {
			new int[] { 
				101 },
			
			new int[] { 
				801, 1,
				802,
				804, 50, 50, 0,
				804, 50, 50, 1,
				804, 50, 50, 2,
				804, 50, 50, 3,
				811
			}
	};
	/**
	 * Four entries. The second is the longest, built from six + pieces, each except the last
	 * ending in a space so that sentences stay apart once joined. Its example figures, a $200 pot,
	 * a $100 call and $50 left, are text only and are not computed anywhere here.
	 */
	String [] allInTexts = new String[] {
			"If a player bets all his chips he is said to have gone ALL-IN. " +
			"\n\nIf he has only one opponent at that time then there is no reason for any further betting, so all remaining cards are dealt and play moves directly to the showdown where the winner can be identified. Both players' hole cards are often shown face up while the rest of the board is dealt."
			,
			
			"If there is more than one opponent when you go ALL-IN, then the other players can carry on betting against each other. Therefore a sub-pot is created because the ALL-IN player can only lay claim to the part of the pot he has contributed to. " +
			"\n\nFor example the pot is $200 and the call is $100 after one bet this round but the player has only $50 left. He calls ALL-IN. " +
			"The ALL-IN player can lay claim to the $100 from the previous round, $50 of the current bet, and his own $50. He also claims $50 from any other player that calls or raises against the current bet. " +
			"But the extra $50 he cannot cover, the extra $50 any other player calls from the current $100 bet, and any further bets, raises or calls in this and subsequent rounds go to a new sub-pot. " +
			"If the ALL-IN player wins the hand at the showdown, he will receive his first sub-pot, and the second placed player will receive the second sub-pot. " +
			"If there is more than one ALL-IN player in the game there may be more than two sub-pots. Don't worry though, this will all be done automatically for you."
			,
			
			"A player can go ALL-IN as a call, bet or raise, and in the latter case minimum raise rules do not apply. " +
			"So if a previous player has bet $30 the current player is allowed to go ALL-IN with only $40, calling the $30 and raising $10, even though this is less than the minimum $30 raise."
			,

			"And one last thing on pots - if two or more players have exactly the same hand at the showdown, the pot is split equally between the joint winners." +
			" If there are any spare chips when a pot is split they are distributed to a winning player at random."
	};
	
	/**
	 * The implicit super() call runs first, then every field initializer above, and then this
	 * body. All lesson arrays are therefore already built when it groups them. The result is two
	 * six-element arrays whose position i matches sectionNames[i].
	 */
	public PokerTutorial(){
				
		// The order of this list decides which script belongs to which section name. It must match
		// both the texts list below and sectionNames, since nothing checks the three against each
		// other.
		scripts = new int[][][] { 
			introScript, uiScript, gameScript, handsScript, bettingScript, allInScript
		    };
	    // Listed in the same order as scripts, so texts[i] holds the strings that scripts[i]
	    // shows. Swapping two entries here without swapping them in scripts would show one
	    // lesson's texts with another lesson's script.
	    texts = new String[][] {
		    introTexts, uiTexts, gameTexts, handsTexts, bettingTexts, allInTexts
		   };		
		
	    // name, frameNames, frameData and frameTags are inherited from FrameTable. These four
	    // assignments are the only place this class passes its content on.
	    name = title;
	    // Assigning an array copies its reference, so frameNames and sectionNames now point to the
	    // same array. A later change to an element through either field is seen through both.
	    frameNames = sectionNames;
	    // frameData becomes another reference to the scripts array rather than a copy. Both fields
	    // of this object point to one int[][][], and an edit to one element of either shows up in
	    // both.
	    frameData = scripts;
	    // frameTags likewise refers to the texts array. frameData and frameTags therefore stay
	    // aligned by index as long as neither array is reordered on its own.
	    frameTags = texts;
	}
	
	/**
	 * Declared after the constructor, but like every field it exists before the constructor runs.
	 * Having no initializer, it holds null until the constructor assigns the six text arrays.
	 */
	protected String[][] texts;
	/**
	 * One int[][] per lesson, and the row counts differ: two rows for most lessons, three for
	 * gameScript and twelve for handsScript. It holds null until the constructor fills it, and
	 * frameData then refers to the same array.
	 */
	protected int[][][] scripts; 	
}
