package com.callazo.logicbuilder.foundation;

import com.callazo.green.common.foundation.languages.LanguageInfo;
import com.callazo.logicbuilder.foundation.interfaces.Highlightable;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.Multiblock;
import com.callazo.salamander.common.renderer.RenderError;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An error (or warning) found in a control program, with its severity, its message and the
 * items (microblocks, wires, labels, receptacles) it is about. Kinds of mistakes that build their message from their own data extend
 * this and override getMessage.
 */
public class ErrorHolder implements RenderError {
    private final String message;
    private final ErrorLevel errorLevel;
    private final List<Source> sources = new ArrayList<Source>();
    private Throwable cause;
    private ErrorType errorType;
    /** More about the error, set by kinds that build their own message; null for none. */
    protected String details;
    /** The items the error is about, by the logic block they lie in, in the order first added. */
    protected final List<SourcesInLogicBlock> sourcesInLogicBlockList = new ArrayList<SourcesInLogicBlock>();

    /**
     * For subclasses that build their own message.
     */
    protected ErrorHolder(ErrorLevel errorLevel) {
        this((String) null, errorLevel);
    }

    public ErrorHolder(String message, ErrorLevel errorLevel) {
        this.message = message;
        this.errorLevel = errorLevel;
    }

    /**
     * A message with a second line telling more (none when detail is null).
     */
    public ErrorHolder(String message, String detail, ErrorLevel errorLevel) {
        this(detail == null ? message : message + "\n" + detail, errorLevel);
    }

    /** A message with a second line telling more, caused by a throwable. */
    public ErrorHolder(String message, String detail, Throwable cause, ErrorLevel errorLevel) {
        this(message, detail, errorLevel);
        this.cause = cause;
    }

    /** An error of a known kind with a second line telling more. */
    public ErrorHolder(String message, String detail, ErrorLevel errorLevel, ErrorType errorType) {
        this(message, detail, errorLevel);
        this.errorType = errorType;
    }

    /** An error caused by a throwable, told with the message. */
    public ErrorHolder(String message, Throwable cause, ErrorLevel errorLevel) {
        this(message, errorLevel);
        this.cause = cause;
    }

    /** An error caused by a throwable, told by the throwable's own message. */
    public ErrorHolder(Throwable cause, ErrorLevel errorLevel) {
        this(cause.getMessage() != null ? cause.getMessage() : cause.toString(), cause, errorLevel);
    }

    /** An error of a known kind, which callers may look for. */
    public ErrorHolder(String message, ErrorLevel errorLevel, ErrorType errorType) {
        this(message, errorLevel);
        this.errorType = errorType;
    }

    /** More about the error (set by kinds that build their own message), or null. */
    public String getDetails() {
        return details;
    }

    /** The throwable that caused the error, or null. */
    public Throwable getCause() {
        return cause;
    }

    /**
     * The id of an error that collects more findings of one kind (an interaction hands it out
     * again by this id); null for an ordinary error.
     */
    public String getErrorId() {
        return null;
    }

    /** The message with the cause (and its stack) for test failures and logs. */
    public String toDebugString(LanguageInfo languageInfo) {
        String text = errorLevel + ": " + getMessage(languageInfo);
        if (cause != null) {
            java.io.StringWriter stack = new java.io.StringWriter();
            cause.printStackTrace(new java.io.PrintWriter(stack));
            text += "\n" + stack;
        }
        return text;
    }

    /** The kind of the error, or null when it has none. */
    public ErrorType getErrorType() {
        return errorType;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    /**
     * @return what kind of error this is; ordinary unless a kind of mistake says otherwise.
     */
    public ErrorClassification getClassification() {
        return ErrorClassification.Normal;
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
        LogicBlock logicBlock = heritage.getCurrentLogicBlock();
        for (SourcesInLogicBlock sourcesInLogicBlock : sourcesInLogicBlockList) {
            if (sourcesInLogicBlock.logicBlock == logicBlock) {
                sourcesInLogicBlock.sources.add(source);
                return;
            }
        }
        SourcesInLogicBlock sourcesInLogicBlock = new SourcesInLogicBlock(logicBlock);
        sourcesInLogicBlock.sources.add(source);
        sourcesInLogicBlockList.add(sourcesInLogicBlock);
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

    /** The items the error is about, by logic block (for tests that compare errors). */
    public List<SourcesInLogicBlock> TESTgetSourcesInLogicBlockList() {
        return Collections.unmodifiableList(sourcesInLogicBlockList);
    }

    /**
     * The items an error is about that lie in one logic block.
     */
    public static class SourcesInLogicBlock {
        private final LogicBlock logicBlock;
        private final List<Highlightable> sources = new ArrayList<Highlightable>();

        private SourcesInLogicBlock(LogicBlock logicBlock) {
            this.logicBlock = logicBlock;
        }

        public LogicBlock getLogicBlock() {
            return logicBlock;
        }

        public List<Highlightable> getSources() {
            return Collections.unmodifiableList(sources);
        }
    }

    /**
     * A kind of error (usually an enum constant) that callers can tell errors apart by.
     */
    public interface ErrorType {
    }
}
