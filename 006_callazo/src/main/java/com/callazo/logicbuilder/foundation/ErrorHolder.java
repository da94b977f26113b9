package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An error (or warning) found in a control program, with its severity, its message and the
 * items (microblocks, wires, labels, receptacles) it is about. Kinds of mistakes that build their message from their own data extend
 * this and override getMessage.
 */
public class ErrorHolder {
    private final String message;
    private final ErrorLevel errorLevel;
    private final List<Source> sources = new ArrayList<Source>();

    /**
     * For subclasses that build their own message.
     */
    protected ErrorHolder(ErrorLevel errorLevel) {
        this(null, errorLevel);
    }

    public ErrorHolder(String message, ErrorLevel errorLevel) {
        this.message = message;
        this.errorLevel = errorLevel;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    /**
     * @return the message to show the user in the given language.
     */
    public String getMessage(LanguageInfo languageInfo) {
        return message;
    }

    /**
     * Names an item the error is about and where it lies. The heritage is copied, so the caller
     * may go on stepping through its stack.
     */
    public void addSource(Highlightable source, MultiblockHeritageStack heritage) {
        sources.add(new Source(source, new MultiblockHeritageStack(heritage)));
    }

    /**
     * @return the items the error is about, in the order they were added.
     */
    public List<Source> getSources() {
        return Collections.unmodifiableList(sources);
    }

    /**
     * @return the first item the error is about, or null when it names none.
     */
    public Highlightable getFirstSource() {
        return sources.isEmpty() ? null : sources.get(0).getSource();
    }

    /**
     * @return where the microblock lies in the control program: the multiblocks one steps into
     *         from the top logic block to reach the logic block that holds it. A microblock found
     *         nowhere gets the top logic block alone.
     */
    public static MultiblockHeritageStack getMultiblockHeritageStack(Microblock microblock, ControlProgram controlProgram) {
        MultiblockHeritageStack heritage = new MultiblockHeritageStack(controlProgram.getLogicBlock());
        if (findMicroblock(microblock, controlProgram.getLogicBlock(), heritage)) {
            return heritage;
        }
        return new MultiblockHeritageStack(controlProgram.getLogicBlock());
    }

    private static boolean findMicroblock(Microblock microblock, LogicBlock logicBlock, MultiblockHeritageStack heritage) {
        if (logicBlock.getLogicList().getMicroblocks().contains(microblock)) {
            return true;
        }
        for (Multiblock multiblock : logicBlock.getLogicList().getMultiblocks()) {
            heritage.stepIntoMultiblock(multiblock);
            if (findMicroblock(microblock, multiblock.getLogicBlock(), heritage)) {
                return true;
            }
            heritage.stepOutOfMultiblock();
        }
        return false;
    }

    public String toString() {
        return errorLevel + ": " + (message != null ? message : getClass().getSimpleName());
    }

    /**
     * An item an error is about, and where it lies.
     */
    public static class Source {
        private final Highlightable source;
        private final MultiblockHeritageStack heritage;

        private Source(Highlightable source, MultiblockHeritageStack heritage) {
            this.source = source;
            this.heritage = heritage;
        }

        public Highlightable getSource() {
            return source;
        }

        public MultiblockHeritageStack getHeritage() {
            return heritage;
        }
    }
}
