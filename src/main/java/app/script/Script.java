/*
 * Interprets int arrays as a program: 0 ends, 1 to 4 load the next word into a register, 5 picks a
 * table as data, and a marker word skips its operand. Codes of 100 and up go to the CommandProxy,
 * which gets this object as a ScriptContext to pull operands, consume registers and read data,
 * tables and strings; its return becomes result. execute steps while status is 2, and a 3 or 4
 * stays until resetCode or selectTable clears it.
 */
package app.script;

import s1mOn.debug.Log;

public final class Script implements ScriptContext {
    /**
     * Copied from a template by the copy constructor; nothing else here reads it.
     */
    protected ScriptMarker listener = null;
    /**
     * Not copied from a template, so each Script needs its own setCommandProxy before running
     * codes of 100 and up.
     */
    protected CommandProxy commandProxy = null;

    protected int[] code = null;
    protected final int[][] tables;
    protected final String[] strings;

    /**
     * Set by opcode 5 and returned by getData; resetState does not clear it.
     */
    protected int[] loadedData = null;
    /**
     * Each load gives a register one read: getRegister returns the value and clears the loaded
     * flag, so a second read is an error.
     */
    protected int[] registers = new int[4];
    protected boolean[] registerLoaded = new boolean[4];

    protected int codePos = 0;
    protected int result = 0;
    protected int status = 0;
    protected final String name;

    private Script() {
        this.tables = null;
        this.name = null;
        this.strings = null;
    }

    public Script(String name, Script template) {
        // The template's arrays are shared by reference, while registers, position and status
        // start fresh.
        this.code = template.code;
        this.tables = template.tables;
        this.name = name;
        this.listener = template.listener;
        this.strings = template.strings;
    }

    public Script(String name, int[] code) {
        this.code = code;
        // With no tables, opcode 5 and findCode fail for this script.
        this.tables = null;
        this.name = name;
        this.strings = null;
    }

    public Script(String name, int[][] tables) {
        this.code = null;
        this.name = name;
        this.tables = tables;
        this.strings = null;
    }

    public Script(String name, int[][] tables, String[] strings) {
        this.code = null;
        this.name = name;
        this.tables = tables;
        this.strings = strings;
    }

    private void resetState() {
        this.status = 0;
        this.codePos = 0;
        this.result = 0;

        for (int i = 0; i < 4; ++i) {
            this.registers[i] = 0;
            this.registerLoaded[i] = false;
        }
    }

    public final int getResult() {
        return this.result;
    }

    /**
     * Returns the index of value in tables[tableIndex], or -1. A hint above 0 is checked alone:
     * with table {7, 9, 9} and value 9, hint 2 gives 2 and hint 0 scans to 1, while a hint on
     * another value gives -1 without scanning.
     */
    public final int findCode(int value, int tableIndex, int hint) {
        int found;
        if ((this.tables == null)
                || (tableIndex >= this.tables.length)
                || (tableIndex < 0)
                || (this.tables[tableIndex] == null)) {
            Log.shutdown();
            found = -1;
        } else {
            int[] table = this.tables[tableIndex];
            if (hint > 0 && hint < table.length) {
                if (table[hint] != value) {
                    Log.shutdown();
                    found = -1;
                } else {
                    found = hint;
                }
            } else {
                int i = 0;
                while (true) {
                    if (i >= table.length) {
                        Log.shutdown();
                        found = -1;
                        break;
                    }
                    if (table[i] == value) {
                        found = i;
                        break;
                    }
                    ++i;
                }
            }
        }
        return found;
    }

    @Override
    public final void onError(String message) {
        if (message != null) {
            Log.error("Script.errorProxy: " + message);
        } else {
            Log.error("Script.errorProxy: unspecified");
        }
        // Status 4 makes execute stop and keep returning 4.
        this.status = 4;
    }

    public final void setCommandProxy(CommandProxy proxy) {
        this.commandProxy = proxy;
    }

    @Override
    public final boolean isRegisterValid(int reg) {
        boolean valid;
        if (reg < 0 || reg >= 4) {
            Log.error("Script.isRegisterValid: out of range");
            this.status = 4;
            valid = false;
        } else {
            valid = this.registerLoaded[reg];
        }
        return valid;
    }

    @Override
    public final int getRegister(int reg) {
        int value = 0;
        if (reg < 0 || reg >= 4) {
            Log.error("Script.getRegister: out of range");
            this.status = 4;
        } else if (!this.registerLoaded[reg]) {
            Log.error("Script.getRegister: not loaded");
            this.status = 4;
        } else {
            value = this.registers[reg];
        }
        // The clear is skipped whenever status is 4, which also keeps an out-of-range reg from
        // indexing the arrays; a failed read returns 0.
        if (this.status != 4) {
            this.registers[reg] = 0;
            this.registerLoaded[reg] = false;
        }
        return value;
    }

    @Override
    public final int[] getData() {
        int[] data;
        if (this.loadedData == null) {
            Log.error("Script.getData: data not pre-loaded");
            this.status = 4;
            data = null;
        } else {
            data = this.loadedData;
        }
        return data;
    }

    @Override
    public final int nextCode() {
        int next;
        // Past the end it returns 0 and sets status 4, so a proxy that reads too many operands
        // fails the step.
        if (this.codePos < this.code.length) {
            next = this.code[this.codePos];
            this.codePos++;
        } else {
            this.status = 4;
            next = 0;
        }
        return next;
    }

    @Override
    public final int[] getTable(int index) {
        int[] table;
        // Index 0 is rejected here, unlike in peekTable and opcode 5.
        if (index <= 0 || index >= this.tables.length) {
            Log.error("Script.getData(index): index out of range");
            this.status = 4;
            table = null;
        } else {
            table = this.tables[index];
        }
        return table;
    }

    public final String getName() {
        return this.name;
    }

    public final boolean selectTable(int index) {
        boolean selected;
        if (this.tables == null) {
            Log.shutdown();
            selected = false;
        } else {
            // code is cleared before the checks, so a failed selection leaves no program, and
            // resetCode returns false until a selection succeeds.
            this.code = null;
            if ((index < 0) || (index >= this.tables.length)) {
                Log.shutdown();
                selected = false;
            } else {
                this.code = this.tables[index];
                if (this.code == null) {
                    Log.shutdown();
                    selected = false;
                } else {
                    // A successful selection restarts at position 0 with empty registers and keeps
                    // loadedData.
                    this.resetState();
                    selected = true;
                }
            }
        }
        return selected;
    }

    @Override
    public final int getStatus() {
        return this.status;
    }

    @Override
    public final String getString(int index) {
        String loaded;
        // Returns null when there are no strings or the index is past the end.
        if (this.strings == null || index >= this.strings.length) {
            loaded = null;
        } else {
            loaded = this.strings[index];
        }
        return loaded;
    }

    public final boolean resetCode() {
        boolean reset;
        if (this.code == null) {
            Log.shutdown();
            reset = false;
        } else {
            this.resetState();
            reset = true;
        }
        return reset;
    }

    public final int[] peekTable(int index) {
        int[] direct;
        if (this.tables == null || index >= this.tables.length) {
            direct = null;
        } else {
            direct = this.tables[index];
        }
        return direct;
    }

    // Status codes: 1 = step done, 2 = keep stepping, 3 = finished, 4 = error.
    public final int execute() {
        int status;
        // A finished or failed script returns its status without running; resetCode or selectTable
        // lets it run again.
        if (4 != this.status && 3 != this.status) {
            // Status is set to 1 once per call, and only the marker sets 2. Proxy commands leave
            // status alone unless an error sets 4, so after a marker the loop keeps running proxy
            // commands until a load, the end or an error.
            this.status = 1;
            do {
                // code must already be set by a constructor or selectTable.
                if (this.codePos >= this.code.length) {
                    this.status = 3;
                } else {
                    int opcode = this.code[this.codePos];
                    ++this.codePos;
                    if (-100999 == opcode) {
                        // marker opcode: skips its operand and keeps stepping
                        this.nextCode();
                        if (this.status != 4) {
                            this.status = 2;
                        }
                    } else if (opcode < 100) {
                        switch (opcode) {
                            case 0:
                                this.status = 3;
                                break;
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                int n = this.nextCode();
                                if (this.status == 4) {
                                    this.status = this.status;
                                } else {
                                    int reg = opcode - 1;
                                    this.registers[reg] = n;
                                    this.registerLoaded[reg] = true;
                                    this.status = 1;
                                }
                                break;
                            case 5: {
                                int data = this.nextCode();
                                if (this.status == 4) {
                                    this.status = this.status;
                                } else if (this.tables != null && (data >= 0) && (data < this.tables.length)) {
                                    // A null table is logged but still loaded and the step counts
                                    // as done; getData then reports the error.
                                    this.loadedData = this.tables[data];
                                    if (this.loadedData == null) {
                                        Log.error("Script.setDataCacheX: empty at index " + data);
                                    }
                                    this.status = 1;
                                } else {
                                    Log.error("Script.setDataCacheX: index out of range");
                                    this.status = 4;
                                }
                                break;
                            }
                            default:
                                Log.error("Script.doCommand: not recognised");
                                this.status = 4;
                                break;
                        }
                    } else {
                        if (this.commandProxy == null) {
                            Log.error("Script.step: no command proxy");
                            this.status = 4;
                            // continue jumps to the loop test, which exits because status is 4.
                            continue;
                        }
                        // The proxy reads its operands from code through this context, advancing
                        // codePos.
                        this.result = this.commandProxy.runCommand(opcode, this);
                    }
                    // Reaching the end after any step that did not fail reports finished. For
                    // example, a 2-word load as the last instruction yields 3, not 1.
                    if (this.codePos >= this.code.length && this.status != 4) {
                        this.status = 3;
                    }
                }
            } while (this.status == 2);
            status = this.status;
        } else {
            status = this.status;
        }
        return status;
    }
}
