/*
 * Stand-in for the log query server's query language (part of the LogServer stand-in): a small
 * grammar of its own.
 *   query := or ;  or := and ("or" and)* ;  and := term ("and" term)* ;
 *   term  := "*" | "(" or ")" | name op value ;  op := = != > < >= <= ;
 *   value := "quoted" | number | true | false | bareword
 * The name "logtype" is the record's log type; any other name is a field of the record. Numbers
 * compare as numbers, anything else as text.
 */
package com.zoho.logs.server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public abstract class LogQuery {

    public abstract boolean matches(String logType, JSONObject record);

    public static LogQuery parse(String text) {
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("empty query");
        }
        Parser parser = new Parser(tokens(text));
        LogQuery q = parser.or();
        if (parser.pos != parser.tokens.size()) {
            throw new IllegalArgumentException("unexpected '" + parser.tokens.get(parser.pos) + "'");
        }
        return q;
    }

    private static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '"') {
                int end = text.indexOf('"', i + 1);
                if (end < 0) {
                    throw new IllegalArgumentException("unclosed quote");
                }
                out.add(text.substring(i, end + 1));
                i = end + 1;
            } else if ("()*".indexOf(c) >= 0) {
                out.add(String.valueOf(c));
                i++;
            } else if ("=!<>".indexOf(c) >= 0) {
                boolean two = i + 1 < text.length() && text.charAt(i + 1) == '=';
                out.add(text.substring(i, two ? i + 2 : i + 1));
                i += two ? 2 : 1;
            } else {
                int start = i;
                while (i < text.length() && !Character.isWhitespace(text.charAt(i)) && "()\"=!<>".indexOf(text.charAt(i)) < 0) {
                    i++;
                }
                out.add(text.substring(start, i));
            }
        }
        return out;
    }

    private static final class Parser {
        final List<String> tokens;
        int pos;

        Parser(List<String> tokens) {
            this.tokens = tokens;
        }

        String peek() {
            return pos < tokens.size() ? tokens.get(pos) : null;
        }

        String next() {
            if (pos >= tokens.size()) {
                throw new IllegalArgumentException("query ends too early");
            }
            return tokens.get(pos++);
        }

        LogQuery or() {
            LogQuery left = and();
            while ("or".equalsIgnoreCase(peek())) {
                pos++;
                LogQuery a = left;
                LogQuery b = and();
                left = new LogQuery() {
                    @Override
                    public boolean matches(String logType, JSONObject record) {
                        return a.matches(logType, record) || b.matches(logType, record);
                    }
                };
            }
            return left;
        }

        LogQuery and() {
            LogQuery left = term();
            while ("and".equalsIgnoreCase(peek())) {
                pos++;
                LogQuery a = left;
                LogQuery b = term();
                left = new LogQuery() {
                    @Override
                    public boolean matches(String logType, JSONObject record) {
                        return a.matches(logType, record) && b.matches(logType, record);
                    }
                };
            }
            return left;
        }

        LogQuery term() {
            String t = next();
            if (t.equals("*")) {
                return new LogQuery() {
                    @Override
                    public boolean matches(String logType, JSONObject record) {
                        return true;
                    }
                };
            }
            if (t.equals("(")) {
                LogQuery inner = or();
                if (!")".equals(next())) {
                    throw new IllegalArgumentException("missing )");
                }
                return inner;
            }
            String op = next();
            if (!List.of("=", "!=", ">", "<", ">=", "<=").contains(op)) {
                throw new IllegalArgumentException("expected an operator after " + t + ", got " + op);
            }
            String raw = next();
            Object value = raw.startsWith("\"") ? raw.substring(1, raw.length() - 1) : literal(raw);
            String name = t;
            return new LogQuery() {
                @Override
                public boolean matches(String logType, JSONObject record) {
                    Object actual = name.equals("logtype") ? logType : record.opt(name);
                    if (actual == null) {
                        return op.equals("!=");
                    }
                    int cmp = compare(actual, value);
                    switch (op) {
                        case "=":
                            return cmp == 0;
                        case "!=":
                            return cmp != 0;
                        case ">":
                            return cmp > 0;
                        case "<":
                            return cmp < 0;
                        case ">=":
                            return cmp >= 0;
                        default:
                            return cmp <= 0;
                    }
                }
            };
        }
    }

    private static Object literal(String raw) {
        if (raw.equals("true") || raw.equals("false")) {
            return Boolean.valueOf(raw);
        }
        try {
            return Double.valueOf(raw);
        } catch (NumberFormatException e) {
            return raw;
        }
    }

    private static int compare(Object actual, Object expected) {
        if (actual instanceof Number && expected instanceof Number) {
            return Double.compare(((Number) actual).doubleValue(), ((Number) expected).doubleValue());
        }
        return actual.toString().compareTo(expected.toString());
    }
}
