package player.stats;

import app.script.CommandProxy;
import app.script.Script;
import app.script.ScriptContext;

/**
 * A computer seat, run by its personality script: a list of strategy codes, each after "1 w"
 * with its weight w in %. Every code looks at the hand and votes fold, call or raise with its
 * weight; 101 draws the action from the votes. strength ranks the hand from 0 to 1 against one
 * random hand: AnalysisAgent.evaluate before the flop, the Monte Carlo win chance after it.
 * A line to call or raise moves up with the price of the call, so large bets need better hands.
 */
public final class AiPlayer extends Player implements CommandProxy {

    // Coefficient tables of AnalysisAgent.evaluate, by the profile's difficulty level 0..4
    static final int[][] COEFFS = {AnalysisAgent.coeffsA, AnalysisAgent.coeffsB, AnalysisAgent.coeffsC,
            AnalysisAgent.coeffsE, AnalysisAgent.coeffsF};
    static final float CALL_LINE = 0.45F, RAISE_LINE = 0.8F;

    Script aiScript;
    private final AnalysisAgent agent = new AnalysisAgent();
    private final HandEvaluator made = new HandEvaluator();
    private final int[] cards = new int[7];
    private final int[] draw = new int[8];
    private final float[] votes = new float[3]; // fold, call, raise
    private float sizeSum;
    private int aggression, looseness; // -100..100, registers 1 and 2 of code 117
    private int mask, choice, amount, owed, live, known;
    private float strength, price;

    public AiPlayer(int type, CardGame game) {
        super(type, game);
    }

    /** Loads the profile (table 1) into this seat's model and selects the code (table 0). */
    void initialize() {
        strategy.preLoad(aiScript.getTable(1));
        aiScript.selectTable(0);
    }

    /** Per mille: the win chance, raised for a loose seat and lowered for a tight one. */
    float getRiskTolerance() {
        float t = winChance() * (200 + looseness) * 5;
        agent.clearSimulation();
        return t;
    }

    @Override
    int takeTurn(int validMask) {
        int v = super.takeTurn(validMask);
        if (v == 2)
            return v;
        mask = validMask;
        owed = game.getAmountToCall(this);
        price = owed / (float) (game.getPot() + owed);
        live = game.numPlayers;
        for (known = 0; known < 7 && holeCards[known] >= 0; known++)
            ;
        CardUtil.copyHand(holeCards, cards);
        made.evaluate(cards);
        strength = known == 2 ? AnalysisAgent.evaluate(holeCards, COEFFS[strategy.getDifficultyLevel()], this) * 1.0E-4F
                : (float) Math.pow(winChance(), 1.0 / (live - 1));
        votes[0] = votes[1] = votes[2] = sizeSum = 0;
        choice = 0;
        aiScript.resetCode();
        while (aiScript.execute() == 1)
            ;
        if (choice == 0)
            decide(); // the script failed before 101
        agent.clearSimulation();
        previousHand.copyFrom(hand);
        hand.setAll(choice, amount, game.getRound(), validMask);
        return 2;
    }

    @Override
    public int runCommand(int command, ScriptContext ctx) {
        int w = ctx.isRegisterValid(0) ? ctx.getRegister(0) : 100;
        switch (command) {
            case 101: // DECIDE
                decide();
                break;
            case 102: // BASIC: the hand's strength
                play(w, strength, CALL_LINE, RAISE_LINE);
                break;
            case 103: // ODDS: a new win-chance count
                agent.clearSimulation();
                agent.startSimulation(game, index, random);
                break;
            case 104: // ODDS: 100 more runs
                agent.simulate(100);
                break;
            case 105: // ODDS: 250 more runs
                agent.simulate(250);
                break;
            case 106: // WINODDS: the win chance against the fair share of the live seats
                play(w, Math.min(1, winChance() * live / 2), 0.4F, RAISE_LINE);
                break;
            case 108: // OBVIOUS: what the cards show, pairs and high cards, made hands
                play(w, obvious(), CALL_LINE, RAISE_LINE);
                break;
            case 109: // MISTAKES: misjudges the hand's strength
                play(w, strength + random.nextSkewed(0.3F), CALL_LINE, RAISE_LINE);
                break;
            case 110: // CONF: a bet larger than the bettor's usual means a better hand
                play(w, strength * 2 / (1 + betRatio()), CALL_LINE, RAISE_LINE);
                break;
            case 111: // CONF: aggressive opponents bet weaker hands, passive ones stronger
                play(w, strength + 0.15F * tableStyle(), CALL_LINE, RAISE_LINE);
                break;
            case 113: // POTODDS: calls when the win chance pays the price
                play(w, winChance(), 0, 1.5F / live);
                break;
            case 115: // POSITION: plays more hands with fewer seats to act after it
                play(w, strength + 0.2F * (0.5F - game.countActivePlayers(index) / (float) (live - 1)), CALL_LINE,
                        RAISE_LINE);
                break;
            case 116: // DRAWS: the chance to complete a draw, or the win chance
                play(w, Math.max(drawChance(), winChance()), 0, 1.5F / live);
                break;
            case 117: // REFERENCE, with aggression (register 1) and looseness (register 2)
                if (ctx.isRegisterValid(1))
                    aggression = ctx.getRegister(1);
                if (ctx.isRegisterValid(2))
                    looseness = ctx.getRegister(2);
                play(w, strength, 0.5F - looseness * 0.002F, RAISE_LINE - aggression * 0.0015F);
                break;
            case 118: { // BLUFFER: against a small price, raises a weak hand as often as every
                // live opponent gives up at this stage, from their records
                float f = price <= 0.25F ? 1 : 0;
                for (int k = 0; k < game.playerCount; k++) {
                    Player p = game.players[k];
                    if (p != this && p.hand.getStatus() != 4)
                        f *= p.isAllIn() ? 0 : 1 - p.strategy.getSlotRatio(known - 1);
                }
                if (strength < CALL_LINE && random.nextUnitFloat() < f)
                    vote(w, 2, 0.5F);
                else
                    play(w, strength, CALL_LINE, RAISE_LINE);
                break;
            }
            case 123: // LOOSE
                play(w, strength, 0.3F, 0.75F);
                break;
            case 124: // TIGHT
                play(w, strength, 0.65F, 0.88F);
                break;
            case 125: // AGGRESSIVE: raises most hands it plays
                play(w, strength, 0.5F, 0.6F);
                break;
            case 126: // PASSIVE: calls, raises only the best
                play(w, strength, 0.4F, 0.95F);
                break;
            case 127: // DECEPTIVE: slow-plays a strong hand, bets a middling one when nobody bet
                play(w, strength > 0.85F ? 0.5F : owed == 0 && strength > 0.3F ? 0.85F : strength, CALL_LINE,
                        RAISE_LINE);
                break;
            case 199: // TEST: every action, in shares drawn from the strength
                vote(w * (1 - strength) * (1 - strength), 0, 0);
                vote(w * 2 * strength * (1 - strength), 1, 0);
                vote(w * strength * strength, 2, strength);
                break;
            default:
                ctx.onError("AiPlayer - unknown strategy code " + command);
        }
        return 0;
    }

    private void play(int w, float v, float callLine, float raiseLine) {
        vote(w, v >= raiseLine + (1 - raiseLine) * price ? 2 : v >= callLine + (1 - callLine) * price ? 1 : 0, v);
    }

    /** A raise is sized by v, as a share of the pot after the call, grown by aggression. */
    private void vote(float w, int action, float v) {
        votes[action] += w;
        if (action == 2)
            sizeSum += w * v * (game.getPot() + owed) * (200 + aggression) / 200;
    }

    /** Draws the action from the votes, a random one without votes, then the legal type. */
    private void decide() {
        float total = votes[0] + votes[1] + votes[2];
        float r = random.nextFloatBelow(total);
        int a = total > 0 ? 0 : random.nextIndex(3);
        while (total > 0 && a < 2 && r >= votes[a])
            r -= votes[a++];
        amount = votes[2] > 0 ? (int) (sizeSum / votes[2]) : random.nextIndex(game.getPot() + 1);
        amount -= amount % game.getHalfUnit(); // pots are paid in half units
        choice = a == 2 ? pick(64, 32, 16, 8) : a == 1 ? pick(16, 8) : pick(8, 4);
    }

    private int pick(int... order) {
        for (int t : order)
            if ((mask & t) != 0)
                return t;
        return 4;
    }

    private float winChance() {
        if (!agent.isActive())
            agent.startSimulation(game, index, random);
        if (agent.getTrials() < 100)
            agent.simulate(200);
        return agent.getAverage();
    }

    private float obvious() {
        if (known == 2)
            return attrMax == attrMin ? 1 : attrMin >= 10 ? 0.85F : attrMax == 13 || attrSuit >= 0 && attrGap == 1 ? 0.5F : 0.2F;
        return made.category >= 3 ? 1 : made.category == 2 ? 0.6F : 0.2F;
    }

    /** The chance to complete a straight or flush draw by the river against the unseen cards. */
    private float drawChance() {
        if (known < 5 || known == 7)
            return 0;
        game.holdCards(holeCards);
        agent.setHand(holeCards, game);
        agent.chooseDraw(draw, 1);
        int unseen = game.numOfCardsLeft;
        game.releaseHold();
        agent.reset();
        if (draw[4] >= 5 || draw[0] / 10000 < 5 || draw[0] / 10000 <= made.category)
            return 0;
        return 1 - (float) Math.pow(1 - draw[2] / (float) unseen, 7 - known);
    }

    /** The largest bet of the round against the bettor's usual size, from its model. */
    private float betRatio() {
        Player b = this;
        for (int k = 0; k < game.playerCount; k++)
            if (game.players[k].roundBet > b.roundBet && game.players[k].hand.getStatus() != 4)
                b = game.players[k];
        return b == this ? 1 : b.strategy.computeRatio(b.roundBet, game.getUnit());
    }

    /** +1 when every live opponent is aggressive or offensive, -1 when all are passive or defensive. */
    private float tableStyle() {
        int s = 0;
        for (int k = 0; k < game.playerCount; k++) {
            PlayerStats ps = game.players[k].strategy;
            if (game.players[k] != this && game.players[k].hand.getStatus() != 4)
                s += (ps.isAggressive() || ps.isOffensive() ? 1 : 0) - (ps.isPassive() || ps.isDefensive() ? 1 : 0);
        }
        return s / (float) (live - 1);
    }
}
