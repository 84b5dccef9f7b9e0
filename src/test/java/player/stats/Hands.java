package player.stats;

import app.script.Script;

/** Builds games through GameFactory and drives a hand as TableManager does. */
final class Hands {

    /** No-limit cash game from a lesson loader: seat 0 the human, the rest script-controlled, 1000 chips each. */
    static CardGame game(int seats) {
        return GameFactory.startLesson(new Script("test", new int[][] {{113, seats, 107, 101, 102, 3, 103, 0, 108}}), "me");
    }

    /** A computer seat of the given personality, built as GameFactory.createPlayer builds one. */
    static AiPlayer seat(CardGame g, int i, int type) {
        AiPlayer ai = new AiPlayer(type, g);
        ai.aiScript = new Script("T" + i, GameFactory.personalityScripts[type]);
        ai.aiScript.setCommandProxy(ai);
        ai.initialize();
        ai.seat = ai.index = i;
        ai.chips = ai.buyIn = 1000;
        g.players[i] = ai;
        return ai;
    }

    /** Cards such as "As Td 2c": first card of each seat, second card of each seat, then the board. */
    static int[] deck(String cards) {
        String[] c = cards.split(" ");
        int[] d = new int[c.length];
        for (int i = 0; i < c.length; i++)
            d[i] = "schd".indexOf(c[i].charAt(1)) * 13 + "A23456789TJQK".indexOf(c[i].charAt(0));
        return d;
    }

    /** Starts a hand on a stacked deck (null: shuffled) and runs to the first user decision. */
    static boolean deal(CardGame g, String cards) {
        if (cards != null)
            g.setDeck(deck(cards));
        g.beginDeal();
        return next(g);
    }

    /** Runs steps until a user seat must act (true) or the hand is over (false). */
    static boolean next(CardGame g) {
        while (g.getStep() != 22) {
            g.runActions();
            if ((g.isAwaitingChoice() || g.isAwaitingAltChoice()) && !g.isInProgress())
                return true;
            g.advanceStep();
        }
        return false;
    }

    /** The acting user seat takes (type, amount); runs on to the next decision. */
    static boolean act(CardGame g, int type, int amount) {
        g.notifyAction(type, amount);
        return next(g);
    }
}
