/*
 * Stand-in for the JavaScript window of the web page that holds an applet (what the browser's
 * plug-in hands out through netscape.javascript.JSObject.getWindow). The page's functions are Java
 * handlers registered with define(). eval() runs a script made of one function call with literal
 * arguments (strings, numbers, true/false/null), records it, and calls the handler; a function the
 * page lacks or a script it cannot read throws JSException, as the browser would.
 */
package com.callazo.stubs.applethost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

public class PageWindow extends JSObject {
    private static final Pattern CALL =
            Pattern.compile("\\s*([A-Za-z_$][A-Za-z0-9_$]*)\\s*\\((.*)\\)\\s*;?\\s*", Pattern.DOTALL);

    private final Map<String, Function<Object[], Object>> functions = new ConcurrentHashMap<>();
    private final List<String> evaluated = Collections.synchronizedList(new ArrayList<>());

    /** Adds a function to the page; the handler gets the call's arguments and gives its result. */
    public PageWindow define(String name, Function<Object[], Object> handler) {
        functions.put(name, handler);
        return this;
    }

    /** The scripts evaluated so far, in order. */
    public List<String> evaluated() {
        synchronized (evaluated) {
            return new ArrayList<>(evaluated);
        }
    }

    @Override
    public Object eval(String script) throws JSException {
        evaluated.add(script);
        Matcher m = script == null ? null : CALL.matcher(script);
        if (m == null || !m.matches()) {
            throw new JSException("cannot evaluate: " + script);
        }
        Function<Object[], Object> handler = functions.get(m.group(1));
        if (handler == null) {
            throw new JSException(m.group(1) + " is not defined");
        }
        return handler.apply(arguments(m.group(2)));
    }

    private static Object[] arguments(String text) {
        List<Object> args = new ArrayList<>();
        int i = 0;
        int n = text.length();
        while (true) {
            while (i < n && Character.isWhitespace(text.charAt(i))) i++;
            if (i == n) {
                if (!args.isEmpty()) throw new JSException("missing argument in: " + text);
                break;
            }
            char c = text.charAt(i);
            int end;
            if (c == '"' || c == '\'') {
                StringBuilder sb = new StringBuilder();
                end = i + 1;
                while (end < n && text.charAt(end) != c) {
                    if (text.charAt(end) == '\\' && end + 1 < n) end++;
                    sb.append(text.charAt(end++));
                }
                if (end == n) throw new JSException("unterminated string in: " + text);
                args.add(sb.toString());
                end++;
            } else {
                end = i;
                while (end < n && text.charAt(end) != ',') end++;
                args.add(literal(text.substring(i, end).trim()));
            }
            while (end < n && Character.isWhitespace(text.charAt(end))) end++;
            if (end == n) break;
            if (text.charAt(end) != ',') throw new JSException("cannot evaluate arguments: " + text);
            i = end + 1;
        }
        return args.toArray();
    }

    private static Object literal(String token) {
        switch (token) {
            case "true": return Boolean.TRUE;
            case "false": return Boolean.FALSE;
            case "null": return null;
            default:
                try {
                    return Double.valueOf(token);
                } catch (NumberFormatException e) {
                    throw new JSException("cannot evaluate argument: " + token);
                }
        }
    }
}
