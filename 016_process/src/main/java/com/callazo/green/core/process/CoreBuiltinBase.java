package com.callazo.green.core.process;

/**
 * A builtin command: it works in the environment of the shell that starts it (its data session,
 * current node, directory and variables).
 */
public abstract class CoreBuiltinBase extends CoreProcess {
    public abstract int builtinMain();

    @Override
    public int main() {
        return builtinMain();
    }
}
