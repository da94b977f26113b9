/*
 * Builds a fake library connection out of JDK dynamic proxies and answers the renderer's library
 * calls from the public maps a test fills in. connection() makes three proxies. The preferences
 * proxy answers only the UI type. The connection-info proxy answers by method name from
 * connectionInfo. The connection proxy dispatches on method name, and any name it does not list
 * throws UnsupportedOperationException. The handlers read the maps at call time, so entries a test
 * adds after connection() has been called are still seen. A missing key gives an empty string, an
 * empty list or point list, or a null stream, depending on the call.
 */
package com.callazo.salamander.renderer;

import com.callazo.salamander.common.Dom4JUtility;
import com.callazo.salamander.foundation.connection.ConnectionInfo;
import com.callazo.salamander.foundation.connection.SalConnection;
import com.callazo.salamander.foundation.connection.SalPreferences;
import com.callazo.salamander.foundation.datastore.definitions.TemplateDef;
import com.callazo.salamander.foundation.project.Attachment;
import com.callazo.salamander.foundation.project.BacviewAlarm;
import com.callazo.salamander.foundation.project.BacviewScreen;
import com.callazo.salamander.foundation.project.Driver;
import com.callazo.salamander.foundation.project.Equipment;
import com.callazo.salamander.foundation.project.Instance;
import com.callazo.green.common.salamander.ccn.CcnProperties;
import com.callazo.salamander.foundation.project.PointList;
import com.callazo.salamander.foundation.types.SchematicType;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An equipment library held in memory for the tests: the sequence texts and point lists of ICEs,
 * the document templates, XML templates and schematics the test puts in. It answers the library
 * calls the renderer makes; any other call fails the test.
 */
class TestLibrary {
    /**
     * Keyed by the string the renderer passes as the third argument of getSequenceText; a missing
     * key yields an empty string, not null.
     */
    final Map<String, String> sequenceTexts = new HashMap<String, String>();
    /**
     * Keyed like sequenceTexts; a missing key yields a new empty PointList, so the renderer never
     * gets null.
     */
    final Map<String, PointList> pointLists = new HashMap<String, PointList>();
    /**
     * Template bytes by template name; they are served only when the requested type is odt, and
     * any other type gets null even if bytes are stored.
     */
    final Map<String, byte[]> templates = new HashMap<String, byte[]>();
    final Map<String, String> xmlTemplates = new HashMap<String, String>();
    /**
     * Schematic bytes keyed by the SchematicType passed as the third argument; a missing type
     * gives a null stream.
     */
    final Map<SchematicType, byte[]> schematics = new HashMap<SchematicType, byte[]>();
    final Map<String, String> programSpecTexts = new HashMap<String, String>();
    /**
     * getAttachments returns a fresh copy of this list on each call, so a caller that changes the
     * result leaves this list as it is.
     */
    final List<Attachment> attachments = new ArrayList<Attachment>();
    /**
     * Driver bytes by the third-argument name; each hit is wrapped in a new Driver that carries
     * that same name.
     */
    final Map<String, byte[]> drivers = new HashMap<String, byte[]>();
    /** View symbols by ICE reference name; "background" for the equipment's background. */
    final Map<String, byte[]> viewSymbols = new HashMap<String, byte[]>();
    /**
     * Returned as is by getBacviewFile, so it stays null until a test sets it.
     */
    byte[] bacviewFile;
    /** BACview screen names, and texts by "ICE/screen". */
    final List<String> bacviewScreens = new ArrayList<String>();
    /**
     * Keys join the third and fifth call arguments with "/", as in "supply_fan/status"; a missing
     * key yields "".
     */
    final Map<String, String> bacviewTexts = new HashMap<String, String>();
    /**
     * Alarms by the third-argument name; a missing name yields a new empty list.
     */
    final Map<String, List<BacviewAlarm>> bacviewAlarms = new HashMap<String, List<BacviewAlarm>>();
    /**
     * Returned as is by getEquipmentTouch, null until a test sets it.
     */
    byte[] equipmentTouchFile;
    /** Answers of the connection info that are not false or null. */
    final Map<String, Object> connectionInfo = new HashMap<String, Object>();
    /** CCN properties by ICE reference name; "equipment" for the equipment's own. */
    final Map<String, CcnProperties> ccnProperties = new HashMap<String, CcnProperties>();

    SalConnection connection() {
        // Only getUiType is answered, always with SPEC; every other method, even toString, throws,
        // so any further use of the preferences shows up as a failure.
        SalPreferences preferences = (SalPreferences) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SalPreferences.class}, (proxy, method, args) -> {
                    if (method.getName().equals("getUiType")) {
                        return SalPreferences.UiType.SPEC;
                    }
                    throw new UnsupportedOperationException(method.getName());
                });
        ConnectionInfo info = (ConnectionInfo) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ConnectionInfo.class}, (proxy, method, args) -> {
                    // The lookup uses the bare method name, so overloads share one answer and the
                    // arguments are ignored.
                    if (connectionInfo.containsKey(method.getName())) {
                        return connectionInfo.get(method.getName());
                    }
                    // A handler cannot return null for a primitive boolean return type, because
                    // unboxing null throws NullPointerException, so boolean queries default to
                    // false.
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) {
                        return false;
                    }
                    return null;
                });
        // The connection proxy, whose handler serves the calls below from the maps of this
        // instance.
        return (SalConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SalConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getSalPreferences":
                            return preferences;
                        case "getConnectionInfo":
                            return info;
                        case "getConnectionType":
                            return SalConnection.Type.FILE;
                        case "getSequenceText":
                            return sequenceTexts.getOrDefault((String) args[2], "");
                        case "getPointList":
                            // The third argument is the key, as for sequence texts.
                            return pointLists.getOrDefault((String) args[2], new PointList());
                        case "getTemplate": {
                            byte[] bytes = templates.get((String) args[0]);
                            // The type argument is compared by identity with the odt enum
                            // constant; both the bytes and the type must match, or the result is
                            // null.
                            return args[1] == TemplateDef.Type.odt && bytes != null ? new ByteArrayInputStream(bytes) : null;
                        }
                        case "getXmlTemplate": {
                            String xml = xmlTemplates.get((String) args[0]);
                            // The XML is parsed anew on each call, so every caller gets a document
                            // of its own.
                            return xml == null ? null : Dom4JUtility.loadXMLDocumentFromString(xml);
                        }
                        case "getSchematicAsStream": {
                            byte[] bytes = schematics.get((SchematicType) args[2]);
                            return bytes == null ? null : new ByteArrayInputStream(bytes);
                        }
                        case "getAttachments":
                            return new ArrayList<Attachment>(attachments);
                        case "getDriver": {
                            byte[] bytes = drivers.get((String) args[2]);
                            return bytes == null ? null : new Driver((String) args[2], bytes);
                        }
                        case "getCcnProperties": {
                            // An Equipment argument maps to "equipment". Any other first argument
                            // is cast to Instance and keyed by its reference name, so an argument
                            // of another type throws ClassCastException.
                            String key = args[0] instanceof Equipment ? "equipment" : ((Instance) args[0]).getReferenceName();
                            return ccnProperties.getOrDefault(key, new CcnProperties());
                        }
                        case "getProgramSpecText":
                            return programSpecTexts.getOrDefault((String) args[2], "");
                        case "getConfigurationText":
                        case "getHelpText":
                            return "";
                        case "getBacviewText":
                            return bacviewTexts.getOrDefault(args[2] + "/" + args[4], "");
                        case "getBacviewScreens": {
                            List<BacviewScreen> screens = new ArrayList<BacviewScreen>();
                            // Each configured name becomes a new BacviewScreen with a false flag;
                            // the list is rebuilt on every call.
                            for (String name : bacviewScreens) {
                                screens.add(new BacviewScreen(name, false));
                            }
                            return screens;
                        }
                        case "getBacviewAlarms":
                            return bacviewAlarms.getOrDefault((String) args[2], new ArrayList<BacviewAlarm>());
                        case "getLinks":
                        case "getEngineeringOptions":
                            return new ArrayList<Object>();
                        case "isEquipmentGraphicADotView":
                            return false;
                        case "getBackgroundViewSymbol":
                            // The background symbol lives under the fixed key "background"; other
                            // symbols are looked up by the third argument.
                            return stream(viewSymbols.get("background"));
                        case "getViewSymbol":
                            return stream(viewSymbols.get((String) args[2]));
                        case "getBacviewFile":
                            return bacviewFile;
                        case "getEquipmentTouch":
                            return equipmentTouchFile;
                        case "getSalAttributeValue":
                            return null;
                        case "isEquipmentViewLarge":
                            return false;
                        // The Object methods are answered here because the default branch would
                        // throw; hashCode and equals follow proxy identity, so the connection can
                        // sit in hash-based collections.
                        case "hashCode":
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "TestLibrary";
                        // Any call not listed above fails loudly, so a renderer change that needs
                        // a new library call shows up as a failing test.
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    /**
     * Wraps bytes in a fresh stream, passing null through for a missing entry.
     */
    private static ByteArrayInputStream stream(byte[] bytes) {
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    /**
     * Encodes text as UTF-8, for tests that store text as byte content.
     */
    static byte[] utf8(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
