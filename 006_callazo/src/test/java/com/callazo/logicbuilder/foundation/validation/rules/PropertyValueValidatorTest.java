/*
 * Tests the property value validator on microblocks whose definition is a dynamic proxy. The
 * `named` definition answers only createDisplayedFieldEditor. It returns an editor proxy that
 * reads values from the microblock, gives the object-name path a rule of at most 4 characters, and
 * builds its page from a reference-name piece and an object-name piece through
 * DisplayedFieldFactory.build. block() supplies each microblock's values as a map, and validate()
 * wraps the microblocks in a normal-classification control program and collects what the validator
 * reports. The first test checks that each offending microblock yields one entry, in list order;
 * the second registers a trend log on the definition and checks the notification-threshold error
 * and warning.
 */
package com.callazo.logicbuilder.foundation.validation.rules;

import com.callazo.green.common.foundation.equipment.EquipmentClassification;
import com.callazo.logicbuilder.foundation.ControlProgram;
import com.callazo.logicbuilder.foundation.ErrorLevel;
import com.callazo.logicbuilder.foundation.ErrorList;
import com.callazo.logicbuilder.foundation.LogicListInstance;
import com.callazo.logicbuilder.foundation.LogicBlock;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldEditorInfo;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.EditorDefinitionPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.PropertyDisplayedFieldPiece;
import com.callazo.logicbuilder.foundation.displayedfields.pieces.ReferenceNameEditorPiece;
import com.callazo.logicbuilder.foundation.interfaces.MicroblockDisplayedFieldEditor;
import com.callazo.logicbuilder.foundation.interfaces.PropertyInfo;
import com.callazo.logicbuilder.foundation.valueset.ValueSetIdentifier;
import com.callazo.logicbuilder.foundation.displayedfields.DisplayedFieldFactory;
import com.callazo.logicbuilder.foundation.displayedfields.EditorType;
import com.callazo.logicbuilder.foundation.interfaces.Path;
import com.callazo.logicbuilder.foundation.microblock.Microblock;
import com.callazo.logicbuilder.foundation.microblock.MicroblockDefinition;
import com.callazo.logicbuilder.foundation.microblock.TrendObject;
import com.callazo.logicbuilder.foundation.properties.PathInstance;
import com.callazo.logicbuilder.foundation.validation.ValidationCancellation;
import com.callazo.logicbuilder.foundation.validation.displayedfields.CharacterStringRule;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

class PropertyValueValidatorTest {
    /**
     * Validation is never cancelled, so the validator always runs over every microblock.
     */
    private static final ValidationCancellation NEVER = () -> false;
    /**
     * The object-name path serves two purposes: it is the key under which block() stores the
     * object name, and the editor proxy compares against it to decide which property gets the
     * character rule.
     */
    private static final Path NAME = new PathInstance("CHRSTR[@reference-name='object_name']", "value");
    private static final String TREND_LOG = "DIR[@reference-name='trend_log']";

    private final RuleLogic logic = new RuleLogic();

    /**
     * A definition whose property page shows the reference name and the object name, the latter
     * checked by a rule of at most 4 characters. The page is built by the pieces and the factory.
     */
    private final MicroblockDefinition named = logic.define("m$named", null, (proxy, method, args) -> {
        // Any other call that RuleLogic.define does not answer itself fails loudly, so a test that
        // touches an unexpected definition method shows it at once.
        if (!method.getName().equals("createDisplayedFieldEditor")) throw new UnsupportedOperationException(method.getName());
        // The argument positions follow createDisplayedFieldEditor's parameter order: the editor
        // info is at 0, the microblock at 2 and the value set at 5.
        Microblock microblock = (Microblock) args[2];
        ValueSetIdentifier valueSet = (ValueSetIdentifier) args[5];
        DisplayedFieldEditorInfo info = (DisplayedFieldEditorInfo) args[0];
        PropertyInfo nameInfo = (PropertyInfo) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{PropertyInfo.class},
                (infoProxy, infoMethod, infoArgs) -> {
                    // With a limit of 4, "zone_temperature" (16 characters) and "too long" (8)
                    // break the rule, while "ok" and "t1" (2 each) pass.
                    if (infoMethod.getName().equals("getDisplayedFieldRule")) return new CharacterStringRule(4);
                    throw new UnsupportedOperationException(infoMethod.getName());
                });
        // Both pieces go on the one page. The reference-name piece is what catches "1st_ai", whose
        // object name "ok" passes the length rule.
        List<EditorDefinitionPiece> pieces = Arrays.asList(new ReferenceNameEditorPiece("help"),
                new PropertyDisplayedFieldPiece(NAME, EditorType.NONE, null, "help", false, false, false, null, null, null));
        return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{MicroblockDisplayedFieldEditor.class},
                (editor, editorMethod, editorArgs) -> {
                    switch (editorMethod.getName()) {
                        // The value set is passed on, but RuleLogic blocks ignore it, so every
                        // value set sees the same value.
                        case "getPropertyValue": return microblock.getPropertyValue((Path) editorArgs[0], valueSet);
                        // Every path other than the object name gets no property info.
                        case "getPropertyInfo": return NAME.equals(editorArgs[0]) ? nameInfo : null;
                        case "getReferenceName": return microblock.getReferenceName();
                        // The editor is its own true editor, so the factory works directly on this
                        // proxy.
                        case "getTrueEditor": return editor;
                        case "buildEditorUI":
                            // The same info object is passed for both of the factory's last two
                            // parameters.
                            DisplayedFieldFactory.build((DisplayedFieldEditor) editor, pieces, valueSet,
                                    (DisplayedFieldFactory.Interaction) editorArgs[0], info, info);
                            return null;
                        default: throw new UnsupportedOperationException(editorMethod.getName());
                    }
                });
    });

    private Microblock block(String referenceName, String objectName, Map<Path, String> more) {
        // The caller's map is copied before the object name is added. Without the copy,
        // Collections.emptyMap() would throw on put, and the trend test's shared maps would be
        // changed.
        Map<Path, String> values = new HashMap<>(more);
        values.put(NAME, objectName);
        return RuleLogic.block(referenceName, named, Collections.emptyList(), Collections.emptyList(), values);
    }

    private ErrorList validate(Microblock... microblocks) {
        LogicListInstance list = new LogicListInstance();
        for (Microblock microblock : microblocks) list.addMicroblock(microblock);
        ControlProgram program = new ControlProgram(new LogicBlock(list), EquipmentClassification.EQUIPMENT_CLASSIFICATION_NORMAL);
        ErrorList mistakes = new ErrorList();
        // The validator is built with nulls for all three constructor arguments; the test relies
        // only on the editor the definition supplies.
        new PropertyValueValidator(null, null, null).validate(NEVER, program, program.getEquipmentClassification(), mistakes);
        return mistakes;
    }

    @Test
    void aFieldBreakingItsRuleIsReportedOncePerMicroblock() {
        // tooLong fails the length rule, and badName fails the reference-name check.
        Microblock tooLong = block("ai1", "zone_temperature", Collections.emptyMap());
        Microblock badName = block("1st_ai", "ok", Collections.emptyMap());
        // "ai 3" breaks the reference-name check and "too long" breaks the length rule, so this
        // block fails both.
        Microblock both = block("ai 3", "too long", Collections.emptyMap());
        // "ai2" with "ok" passes both checks, so it is the control that must produce no entry.
        ErrorList mistakes = validate(block("ai2", "ok", Collections.emptyMap()), tooLong, badName, both);
        // There are three entries, not four: "both" breaks two rules but is reported only once.
        assertEquals(3, mistakes.size());
        assertInstanceOf(PropertyValueValidator.PropertyError.class, mistakes.get(0));
        // Errors come back in the order the microblocks were added, with the valid first block
        // skipped.
        assertSame(tooLong, mistakes.get(0).getFirstSource());
        assertSame(badName, mistakes.get(1).getFirstSource());
        assertSame(both, mistakes.get(2).getFirstSource());
        assertEquals(ErrorLevel.FATAL, mistakes.get(0).getErrorLevel());
    }

    @Test
    void aNotificationThresholdOverTheBufferIsAnErrorAndOverHalfIsAWarning() {
        // Registering the trend log against the definition name "m$named" gives every block of
        // that definition the trend paths read below; get(0) takes the first trend object
        // registered for it.
        TrendObject.addTrendObject("m$named", TREND_LOG);
        TrendObject trend = TrendObject.getTrendObjects("m$named").get(0);
        Map<Path, String> over = new HashMap<>();
        // The buffer holds 100. A threshold of 101 is over the buffer (error), 51 is over half
        // (warning), 50 is exactly half (no entry), and a disabled log with 101 is not checked.
        over.put(trend.getBufferSize(), "100");
        over.put(trend.getNotificationThreshold(), "101");
        over.put(trend.getUseNotificationThreshold(), "true");
        over.put(trend.getLogEnabled(), "true");
        // Each variant copies `over` and changes a single entry, so only that change separates its
        // result.
        Map<Path, String> half = new HashMap<>(over);
        half.put(trend.getNotificationThreshold(), "51");
        Map<Path, String> fine = new HashMap<>(over);
        fine.put(trend.getNotificationThreshold(), "50");
        Map<Path, String> off = new HashMap<>(over);
        off.put(trend.getLogEnabled(), "false");

        // The reference and object names t1 to t4 are 2 characters long and pass the other checks,
        // so only the threshold rule can report here.
        ErrorList mistakes = validate(block("t1", "t1", over), block("t2", "t2", half), block("t3", "t3", fine), block("t4", "t4", off));
        // Only t1 (error) and t2 (warning) are reported; t3 and t4 add nothing.
        assertEquals(2, mistakes.size());
        assertInstanceOf(PropertyValueValidator.NotificationThresholdError.class, mistakes.get(0));
        assertEquals(ErrorLevel.FATAL, mistakes.get(0).getErrorLevel());
        assertInstanceOf(PropertyValueValidator.NotificationThresholdWarning.class, mistakes.get(1));
        assertEquals(ErrorLevel.WARNING, mistakes.get(1).getErrorLevel());
    }
}
