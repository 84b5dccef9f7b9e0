package app.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The script machine that runs the loaders, the personalities and the lessons. */
public class ScriptTest {

    /** Records what each command reads; its return value becomes the script's result. */
    static final class Proxy implements CommandProxy {
        final List<String> seen = new ArrayList<String>();

        public int runCommand(int command, ScriptContext ctx) {
            switch (command) {
                case 120:
                    seen.add("regs " + ctx.getRegister(0) + ctx.getRegister(1) + ctx.getRegister(2)
                            + ctx.getRegister(3) + " " + ctx.isRegisterValid(0));
                    return 42;
                case 121:
                    seen.add("data " + Arrays.toString(ctx.getData()) + ctx.getTable(2)[0]);
                    return 23;
                case 130:
                    return ctx.getRegister(0);
                case 131:
                    ctx.onError("refused");
                    return 0;
                default:
                    seen.add("" + command);
                    return command;
            }
        }
    }

    private static Script script(CommandProxy proxy, int... code) {
        Script s = new Script("t", new int[][] {code, {11, 12}, {13}});
        s.setCommandProxy(proxy);
        s.selectTable(0);
        return s;
    }

    @Test
    public void opcodesRegistersDataAndCommands() {
        Proxy p = new Proxy();
        Script s = script(p, 1, 1, 2, 2, 3, 3, 4, 4, 120, 5, 1, 121, -100999, 55, 122, 123, 0, 124);
        // One instruction per call: four loads, a command, a data table, a command.
        for (int i = 0; i < 7; i++)
            assertEquals(1, s.execute());
        assertEquals(23, s.getResult());
        // The marker skips its operand and runs on through 122 and 123 to the end opcode 0.
        assertEquals(3, s.execute());
        assertEquals(123, s.getResult());
        assertEquals(Arrays.asList("regs 1234 false", "data [11, 12]13", "122", "123"), p.seen);
        // Finished: nothing more runs until the code is rewound.
        assertEquals(3, s.execute());
        assertEquals(4, p.seen.size());
        s.resetCode();
        assertEquals(0, s.getStatus());
        assertFalse(s.isRegisterValid(0));
        assertEquals(1, s.execute());
        assertEquals(1, s.peekTable(0)[0]);
    }

    @Test
    public void errorsEndInStatus4() {
        Proxy p = new Proxy();
        Script s = script(p, 6, 120);
        assertEquals(4, s.execute());
        assertEquals(4, s.execute());
        assertEquals(0, p.seen.size());
        assertEquals(4, script(null, 120).execute());
        assertEquals(4, script(p, 130, 0).execute()); // register 0 never loaded
        s = script(p, 1, 5, 130, 130, 0);
        assertEquals(1, s.execute());
        assertEquals(1, s.execute());
        assertEquals(5, s.getResult());
        assertEquals(4, s.execute()); // consumed by the first read
        assertEquals(4, script(p, 131, 0).execute()); // the command reports an error
        assertEquals(4, script(p, 131).execute()); // ... as the last instruction
        assertEquals(4, script(p, 1).execute()); // a load without its word
        assertEquals(4, script(p, 5, 9, 120).execute()); // no table 9
        s = script(p, 0);
        assertNull(s.getTable(0));
        assertEquals(4, s.getStatus());
    }
}
