// Stand-in for the hybrid-app engine that loads the module: what a sync call returns to script.
package com.uzmap.pkg.uzcore.uzmodule;

public class ModuleResult {
    private final Object value;

    public ModuleResult(int value) {
        this.value = value;
    }

    public ModuleResult(boolean value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
