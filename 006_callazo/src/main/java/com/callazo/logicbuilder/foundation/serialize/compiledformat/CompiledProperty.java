package com.callazo.logicbuilder.foundation.serialize.compiledformat;

import com.callazo.logicbuilder.foundation.displayedfields.multistate.MultistateExtraInfo;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.compiler.CompileVersion;
import com.callazo.logicbuilder.foundation.properties.GQLProperty;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.CompilerOperation;
import com.callazo.logicbuilder.foundation.serialize.compiledformat.compileroperations.FormatMultiStateTextOperation;
import com.callazo.logicbuilder.foundation.shape.Evaluator;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Special properties that represent a property that should be
 * part of the compiled output
 */

public class CompiledProperty extends GQLProperty {

    /**
     * AlwaysCompileConditional holds no state, so this one shared instance can be used wherever a
     * conditional is needed but nothing should be excluded.
     */
    public static final CompileConditional ALWAYS_COMPILE = new AlwaysCompileConditional();

    private String referenceName;
    private CompilerOperation compilerOperation;
    private List<OperationProperty> compilerOperationProperties;
    private String hint;
    private CompileVersion minimumCompileVersion;
    private CompileVersion maximumCompileVersion;
    private CompileConditional compileConditional;

    /**
     * Each CompiledProperty is just a storehouse for an entire
     * Properties Compiler Spec.
     * @param referenceName the compiled property location
     * @param gqlExpression the actual gqlExpression
     * @param path the path passed to the GQL property
     * @param attribute the attribute passed to the GQL property
     * @param compilerOperation the compiler operation to process
     * @param compilerOperationProperties the properties to use during the compilation
     * @param hint the hint
     * @param compileConditional the compile condition
     * @param minimumCompileVersion the minimum compile version
     * @param maximumCompileVersion the maximum compile version
     */
    public CompiledProperty(String referenceName,
                            String gqlExpression,
                            String path,
                            String attribute,
                            CompilerOperation compilerOperation,
                            List<OperationProperty> compilerOperationProperties,
                            String hint,
                            CompileConditional compileConditional,
                            CompileVersion minimumCompileVersion,
                            CompileVersion maximumCompileVersion) {
        super(gqlExpression, path, attribute);
        this.compileConditional = compileConditional;
        this.referenceName = referenceName;
        this.compilerOperation = compilerOperation;
        this.compilerOperationProperties = compilerOperationProperties;
        this.hint = hint;
        this.minimumCompileVersion = minimumCompileVersion;
        this.maximumCompileVersion = maximumCompileVersion;
    }

    public String getReferenceName() {
        return referenceName;
    }

    public String getHint() {
        return hint;
    }

    public List<OperationProperty> getCompilerOperationProperties() {
        return compilerOperationProperties;
    }

    public CompilerOperation getCompilerOperation() {
        return compilerOperation;
    }

    public void setCompilerOperation(CompilerOperation compilerOperation) {
        this.compilerOperation = compilerOperation;
    }

    public CompileConditional getCompileConditional() {
        return compileConditional;
    }

    public CompileVersion getMinimumCompileVersion() {
        return minimumCompileVersion;
    }

    public CompileVersion getMaximumCompileVersion() {
        return maximumCompileVersion;
    }

    /**
     * Evaluates if this property should be compiled based on the compileConditional
     * and on the version being generated.
     * @param compileAsVersion the compile version
     * @param evaluator the Evaluator to use
     * @param valueSetIdentifier the value set id
     * @return true if this property should be compiled, false otherwise
     */
    public boolean shouldBeCompiled(CompileVersion compileAsVersion, Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
        // The conditional is checked before the version bounds, so the evaluator is consulted even
        // for versions the bounds would reject. The conditional must be non-null; pass
        // ALWAYS_COMPILE instead of null.
        if (!getCompileConditional().shouldBeCompiled(evaluator, valueSetIdentifier))
            return false;
        // If it has a min version and the compile version is BEFORE it, return false
        if (minimumCompileVersion != null && compileAsVersion.isBefore(minimumCompileVersion))
            return false;
        // If it has a max version and the compile version is AFTER it, return false
        if (maximumCompileVersion != null && compileAsVersion.isAfter(maximumCompileVersion))
            return false;
        // A null minimum or maximum leaves that side unbounded. compileAsVersion must be non-null
        // whenever either bound is set.
        return true;
    }

    /**
     * A wrapper class around the Path of a property used by a compiler operation.
     */
    public static class OperationProperty {

        private Path path;

        public OperationProperty(Path path) {
            this.path = path;
        }

        public Path getPath() {
            return path;
        }

        /**
         * Relies on path being non-null.
         */
        public String toString() {
            return path.toString();
        }
    }

    /**
     * This is just a convenience class to prevent API's from having to use null to say 'always compile'
     */
    public static class AlwaysCompileConditional implements CompileConditional {

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
            return true;
        }

        @Override
        public String toString() {
            return "Always compiled";
        }

        @Override
        public boolean equals(CompileConditional otherConditional) {
            // Matches only this exact class, so a subclass instance never compares equal.
            return otherConditional.getClass() == AlwaysCompileConditional.class;
        }
    }

    /**
     * No frills conditional that compares the text value of a Path property with an expected value.
     */
    public static class ComparePropertyCompileConditional implements CompileConditional {
        private Path path;
        private String expectedValue;

        public ComparePropertyCompileConditional(Path path, String expectedValue) {
            this.path = path;
            this.expectedValue = expectedValue;
        }

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {

            String actualValue = evaluator.evaluateTextValue(path, valueSetIdentifier);
            // Calling equals on expectedValue means a null text value gives false rather than an
            // exception. expectedValue itself must be non-null.
            return expectedValue.equals(actualValue);
        }

        public String getExpectedValue() {
            return expectedValue;
        }

        public Path getPath() {
            return path;
        }

        @Override
        public String toString() {
            return "Compile only when '" + path + "' equals '" + expectedValue + "'";
        }


        public boolean equals(CompileConditional other) {
            // Exact class check: a subclass of ComparePropertyCompileConditional never matches.
            // other must be non-null.
            if (other.getClass() != ComparePropertyCompileConditional.class)
                return false;

            ComparePropertyCompileConditional otherConditional = (ComparePropertyCompileConditional) other;

            if (!otherConditional.path.equals(path))
                return false;

            if (!otherConditional.expectedValue.equals(expectedValue))
                return false;

            return true;
        }

    }

    /**
     * Conditional that checks against the multistate text and not the actual GQL value.
     * It looks at the given array index of the text when processing the GQL string.
     */
    public static class MultiStateArrayPropertyCompileConditional implements CompileConditional {
        private Path path;
        private int arrayIndex;
        private MultistateExtraInfo multistateExtra;

        public MultiStateArrayPropertyCompileConditional(Path path, int arrayIndex, MultistateExtraInfo multistateExtra) {
            this.path = path;
            this.arrayIndex = arrayIndex;
            this.multistateExtra = multistateExtra;
        }

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {

            String actualValue = evaluator.evaluateTextValue(path, valueSetIdentifier);
            String processedValue = FormatMultiStateTextOperation.getArrayTextValue(actualValue, arrayIndex, multistateExtra);
            // getArrayTextValue returns null when there is no text at arrayIndex, and that is the
            // only case that blocks compilation.
            return processedValue != null; // If we have a name in this position then it must exist
        }

        public boolean equals(CompileConditional otherConditional) {
            // Unlike the exact-class checks above, instanceof also accepts subclasses.
            if (!(otherConditional instanceof MultiStateArrayPropertyCompileConditional))
                return false;

            MultiStateArrayPropertyCompileConditional otherAlarmConditional = (MultiStateArrayPropertyCompileConditional) otherConditional;

            // multistateExtra is compared by reference, so two equal but distinct
            // MultistateExtraInfo objects make the conditionals unequal.
            return otherAlarmConditional.path.equals(path) &&
                    otherAlarmConditional.arrayIndex == arrayIndex &&
                    otherAlarmConditional.multistateExtra == multistateExtra;
        }

        public Path getPath() {
            return path;
        }

        public int getArrayIndex() {
            return arrayIndex;
        }

        public MultistateExtraInfo getArrayType() {
            return multistateExtra;
        }
    }

    /**
     * Logical AND of its members. An empty list always compiles.
     */
    public static class CompoundCompileConditional implements CompileConditional {
        private List<CompileConditional> compileConditionals;

        public CompoundCompileConditional(List<CompileConditional> compileConditionals) {
            this.compileConditionals = compileConditionals;
        }

        public List<CompileConditional> getCompileConditionals() {
            // The list is stored as given, so this read-only view still reflects later changes
            // made through the caller's list.
            return Collections.unmodifiableList(compileConditionals);
        }

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
            boolean shouldBeCompiled = true;

            // The loop stops at the first false result, so later members are never evaluated.
            for (Iterator<CompileConditional> iterator = compileConditionals.iterator(); iterator.hasNext() && shouldBeCompiled; ) {
                CompileConditional compileConditional = iterator.next();
                shouldBeCompiled &= compileConditional.shouldBeCompiled(evaluator, valueSetIdentifier);
            }

            return shouldBeCompiled;
        }

        public boolean equals(CompileConditional otherConditional) {
            if (!(otherConditional instanceof CompoundCompileConditional))
                return false;

            CompoundCompileConditional otherCompoundConditional = (CompoundCompileConditional) otherConditional;
            // The comparison is by position, so the same members in a different order are unequal.
            if (otherCompoundConditional.compileConditionals.size() != compileConditionals.size())
                return false;

            boolean areEqual = true;

            for (int x = 0; x < compileConditionals.size() && areEqual; x++) {
                CompileConditional otherSubCompileConditional = otherCompoundConditional.compileConditionals.get(x);
                CompileConditional subCompileConditional = compileConditionals.get(x);

                // Uses each member's equals(CompileConditional), so nested compounds are compared
                // recursively.
                areEqual = subCompileConditional.equals(otherSubCompileConditional);
            }

            return areEqual;
        }
    }


    /**
     * Ignores the evaluator. It compiles only when the value set's metric flag equals forMetric.
     */
    public static class MetricImperialCompileConditional implements CompileConditional {
        boolean forMetric;

        public MetricImperialCompileConditional(boolean forMetric) {
            this.forMetric = forMetric;
        }

        public boolean forMetric() {
            return forMetric;
        }

        public boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier) {
            return valueSetIdentifier.isMetric() == forMetric;
        }

        public boolean equals(CompileConditional otherConditional) {
            if (!(otherConditional instanceof MetricImperialCompileConditional))
                return false;

            MetricImperialCompileConditional metricConditional = (MetricImperialCompileConditional) otherConditional;

            return metricConditional.forMetric == forMetric;
        }
    }

    /**
     * Conditional Compiling interface to allow for a single API to determine if a compile
     * should take place.
     */
    public interface CompileConditional {
        /**
         * @param evaluator          for GQL's internal to this property
         * @param valueSetIdentifier for evaluating value-set specific properties
         * @return true if the property should be compiled, false if not
         */
        boolean shouldBeCompiled(Evaluator evaluator, ValueSetIdentifier valueSetIdentifier);

        /**
         * This overloads rather than overrides Object.equals, so collections and hash maps still
         * use Object.equals and hashCode.
         */
        boolean equals(CompileConditional otherConditional);
    }

    /**
     * Returns null if no reference name was supplied.
     */
    public String toString() {
        return referenceName;
    }

}
