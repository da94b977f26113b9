package com.callazo.green.core.process;

/**
 * A command that works in a copy of its parent's environment: what it changes there stays its
 * own.
 */
public abstract class CoreCommandBase extends CoreProcess {
    public abstract int commandMain();

    @Override
    public int main() {
        return commandMain();
    }
}
