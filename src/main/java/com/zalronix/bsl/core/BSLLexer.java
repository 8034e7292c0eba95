/*
 * Splits BSL source text into a flat list of tokens in one left-to-right pass. tokenize chooses a
 * reader from the current character: comment skip, directive, color or datetime literal, word,
 * number, quoted text, or the longest matching operator. Every reader moves through advance, which
 * keeps line and column in step with pos. Errors are collected with their start positions instead
 * of being thrown, so callers must check hasErrors or getErrors after tokenize. The three static
 * tables are filled once when the class loads, and each instance resets its own position, tokens
 * and errors on every tokenize call.
 */
package com.zalronix.bsl.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BSL Lexer - turns source text into tokens for BSLParser.
 * Whitespace, newlines and comments are dropped; the list always ends with an EOF token.
 */
public class BSLLexer {

    /**
     * Shared lookup tables: reserved words to KW_ tokens, names after '#' to PP_ tokens, and
     * punctuation text to operator tokens.
     */
    private static final Map<String, BSLToken.TokenType> KEYWORDS = new HashMap<>();
    private static final Map<String, BSLToken.TokenType> DIRECTIVES = new HashMap<>();
    private static final Map<String, BSLToken.TokenType> OPERATORS = new HashMap<>();

    static {
        String[] words = {
            "void", "bool", "char", "uchar", "short", "ushort", "int", "uint", "long", "ulong",
            "float", "double", "string", "datetime", "color",
            "const", "static", "input", "sinput", "extern",
            "if", "else", "switch", "case", "default", "for", "while", "do", "break", "continue", "return",
            "class", "struct", "enum", "public", "private", "protected", "virtual", "override",
            "new", "delete", "this", "operator", "template", "typename",
            "null", "true", "false", "sizeof"
        };
        for (String w : words) {
            // Every word needs an enum constant named KW_ plus the word in upper case, for example
            // "sinput" and KW_SINPUT; otherwise valueOf throws and the class fails to load.
            KEYWORDS.put(w, BSLToken.TokenType.valueOf("KW_" + w.toUpperCase()));
        }

        DIRECTIVES.put("property", BSLToken.TokenType.PP_PROPERTY);
        DIRECTIVES.put("define", BSLToken.TokenType.PP_DEFINE);
        DIRECTIVES.put("undef", BSLToken.TokenType.PP_UNDEF);
        DIRECTIVES.put("include", BSLToken.TokenType.PP_INCLUDE);
        DIRECTIVES.put("import", BSLToken.TokenType.PP_IMPORT);
        DIRECTIVES.put("ifdef", BSLToken.TokenType.PP_IFDEF);
        DIRECTIVES.put("ifndef", BSLToken.TokenType.PP_IFNDEF);
        DIRECTIVES.put("else", BSLToken.TokenType.PP_ELSE);
        DIRECTIVES.put("endif", BSLToken.TokenType.PP_ENDIF);
        DIRECTIVES.put("resource", BSLToken.TokenType.PP_RESOURCE);

        // The order of this table does not matter, because it goes into a HashMap. The longest
        // match is chosen later in tokenize by trying lengths 3, 2 and 1.
        Object[][] ops = {
            {"<<=", BSLToken.TokenType.OP_LSHIFT_ASSIGN}, {">>=", BSLToken.TokenType.OP_RSHIFT_ASSIGN},
            {"++", BSLToken.TokenType.OP_INCREMENT}, {"--", BSLToken.TokenType.OP_DECREMENT},
            {"+=", BSLToken.TokenType.OP_PLUS_ASSIGN}, {"-=", BSLToken.TokenType.OP_MINUS_ASSIGN},
            {"*=", BSLToken.TokenType.OP_MULTIPLY_ASSIGN}, {"/=", BSLToken.TokenType.OP_DIVIDE_ASSIGN},
            {"%=", BSLToken.TokenType.OP_MODULO_ASSIGN}, {"&=", BSLToken.TokenType.OP_AND_ASSIGN},
            {"|=", BSLToken.TokenType.OP_OR_ASSIGN}, {"^=", BSLToken.TokenType.OP_XOR_ASSIGN},
            {"==", BSLToken.TokenType.OP_EQUAL}, {"!=", BSLToken.TokenType.OP_NOT_EQUAL},
            {"<=", BSLToken.TokenType.OP_LESS_EQUAL}, {">=", BSLToken.TokenType.OP_GREATER_EQUAL},
            {"&&", BSLToken.TokenType.OP_LOGICAL_AND}, {"||", BSLToken.TokenType.OP_LOGICAL_OR},
            {"<<", BSLToken.TokenType.OP_LEFT_SHIFT}, {">>", BSLToken.TokenType.OP_RIGHT_SHIFT},
            {"::", BSLToken.TokenType.OP_SCOPE}, {"->", BSLToken.TokenType.OP_POINTER},
            {"+", BSLToken.TokenType.OP_PLUS}, {"-", BSLToken.TokenType.OP_MINUS},
            {"*", BSLToken.TokenType.OP_MULTIPLY}, {"/", BSLToken.TokenType.OP_DIVIDE},
            {"%", BSLToken.TokenType.OP_MODULO}, {"=", BSLToken.TokenType.OP_ASSIGN},
            {"<", BSLToken.TokenType.OP_LESS}, {">", BSLToken.TokenType.OP_GREATER},
            {"!", BSLToken.TokenType.OP_LOGICAL_NOT}, {"&", BSLToken.TokenType.OP_BITWISE_AND},
            {"|", BSLToken.TokenType.OP_BITWISE_OR}, {"^", BSLToken.TokenType.OP_BITWISE_XOR},
            {"~", BSLToken.TokenType.OP_BITWISE_NOT}, {"?", BSLToken.TokenType.OP_TERNARY_Q},
            {":", BSLToken.TokenType.OP_TERNARY_C}, {".", BSLToken.TokenType.OP_MEMBER},
            {"(", BSLToken.TokenType.LPAREN}, {")", BSLToken.TokenType.RPAREN},
            {"{", BSLToken.TokenType.LBRACE}, {"}", BSLToken.TokenType.RBRACE},
            {"[", BSLToken.TokenType.LBRACKET}, {"]", BSLToken.TokenType.RBRACKET},
            {";", BSLToken.TokenType.SEMICOLON}, {",", BSLToken.TokenType.COMMA}
        };
        for (Object[] op : ops) {
            OPERATORS.put((String) op[0], (BSLToken.TokenType) op[1]);
        }
    }

    private final String source;
    private final List<BSLToken> tokens = new ArrayList<>();
    private final List<LexerError> errors = new ArrayList<>();
    private int pos = 0;
    private int line = 1;
    private int column = 1;

    public BSLLexer(String source) {
        // A null source is treated as empty, so tokenize then returns only the EOF token.
        this.source = source != null ? source : "";
    }

    /**
     * Reads the whole source. Errors are collected and the bad character skipped, so one call
     * reports every lexical error.
     */
    public List<BSLToken> tokenize() {
        // The returned list is this same field, so calling tokenize again clears and refills the
        // list returned by the earlier call.
        tokens.clear();
        errors.clear();
        pos = 0;
        line = 1;
        column = 1;

        while (pos < source.length()) {
            char c = source.charAt(pos);
            int startLine = line, startCol = column, startPos = pos;

            if (c == '\uFEFF' || Character.isWhitespace(c)) {
                advance();
            } else if (c == '/' && peekChar(1) == '/') {
                while (pos < source.length() && source.charAt(pos) != '\n') advance();
            } else if (c == '/' && peekChar(1) == '*') {
                advance();
                advance();
                while (pos < source.length() && !(source.charAt(pos) == '*' && peekChar(1) == '/')) advance();
                if (pos >= source.length()) {
                    error("Unterminated comment", startLine, startCol);
                } else {
                    advance();
                    advance();
                }
            } else if (c == '#') {
                readDirective(startLine, startCol, startPos);
            } else if ((c == 'C' || c == 'D') && peekChar(1) == '\'') {
                // This check comes before the word branch: C or D directly followed by a quote
                // starts a raw literal, while a word such as "Count" falls through to identifiers.
                // Only upper-case C and D qualify.
                readRawLiteral(c == 'C' ? BSLToken.TokenType.COLOR_LITERAL : BSLToken.TokenType.DATETIME_LITERAL,
                    startLine, startCol, startPos);
            } else if (Character.isLetter(c) || c == '_') {
                while (pos < source.length() && (Character.isLetterOrDigit(source.charAt(pos)) || source.charAt(pos) == '_')) {
                    advance();
                }
                String word = source.substring(startPos, pos);
                // The keyword lookup is case-sensitive, so "If" becomes an IDENTIFIER while "if"
                // becomes KW_IF.
                BSLToken.TokenType type = KEYWORDS.getOrDefault(word, BSLToken.TokenType.IDENTIFIER);
                add(type, word, startLine, startCol, startPos);
            } else if (Character.isDigit(c) || (c == '.' && Character.isDigit(peekChar(1)))) {
                // A dot counts as the start of a number only when a digit follows, so ".5" is a
                // number while a lone "." reaches the operator branch as member access.
                readNumber(startLine, startCol, startPos);
            } else if (c == '"') {
                // The token value has its quotes removed and its escapes resolved, so it no longer
                // matches the source text; the position still points at the opening quote.
                String s = readQuoted('"', startLine, startCol);
                add(BSLToken.TokenType.STRING_LITERAL, s, startLine, startCol, startPos);
            } else if (c == '\'') {
                // There is no length check, so 'ab' produces a CHAR_LITERAL with the value "ab".
                String s = readQuoted('\'', startLine, startCol);
                add(BSLToken.TokenType.CHAR_LITERAL, s, startLine, startCol, startPos);
            } else {
                String op = null;
                // Longest match first: "<<=" becomes one token instead of "<<" followed by "=",
                // and "->" wins over "-".
                for (int len = 3; len >= 1 && op == null; len--) {
                    if (pos + len <= source.length() && OPERATORS.containsKey(source.substring(pos, pos + len))) {
                        op = source.substring(pos, pos + len);
                    }
                }
                if (op == null) {
                    error("Unexpected character '" + c + "'", startLine, startCol);
                    // Skipping the bad character keeps the loop moving, since every other branch
                    // also consumes at least one character.
                    advance();
                } else {
                    for (int i = 0; i < op.length(); i++) advance();
                    add(OPERATORS.get(op), op, startLine, startCol, startPos);
                }
            }
        }

        // The EOF token takes the position reached after any trailing whitespace or comments.
        tokens.add(BSLToken.eof(line, column, pos));
        return tokens;
    }

    private void readDirective(int startLine, int startCol, int startPos) {
        advance(); // #
        while (pos < source.length() && (source.charAt(pos) == ' ' || source.charAt(pos) == '\t')) advance();
        int nameStart = pos;
        while (pos < source.length() && Character.isLetter(source.charAt(pos))) advance();
        // The name is letters only, so "#include<x>" reads "include". Spaces after '#' are
        // allowed, and a lone "#" yields an empty name that fails the lookup below.
        String name = source.substring(nameStart, pos);
        BSLToken.TokenType type = DIRECTIVES.get(name);
        // For an unknown directive, no token is emitted and the rest of its line is skipped, so
        // its arguments do not produce stray errors.
        if (type == null) {
            error("Unknown directive '#" + name + "'", startLine, startCol);
            while (pos < source.length() && source.charAt(pos) != '\n') advance();
            return;
        }
        // The value is rebuilt as "#" plus the name, so "# define" gives "#define", while the
        // position stays at the '#'.
        add(type, "#" + name, startLine, startCol, startPos);

        // #include <Dir\File.mqh>: the path between the angle brackets is kept as one raw token,
        // so backslashes and dots in it are not read as operators.
        if (type == BSLToken.TokenType.PP_INCLUDE) {
            while (pos < source.length() && (source.charAt(pos) == ' ' || source.charAt(pos) == '\t')) advance();
            // Only the angle-bracket form is handled here. A quoted path is left to the main loop,
            // which reads it as a STRING_LITERAL.
            if (pos < source.length() && source.charAt(pos) == '<') {
                add(BSLToken.TokenType.OP_LESS, "<", line, column, pos);
                advance();
                int pathLine = line, pathCol = column, pathStart = pos;
                while (pos < source.length() && source.charAt(pos) != '>' && source.charAt(pos) != '\n') advance();
                add(BSLToken.TokenType.IDENTIFIER, source.substring(pathStart, pos), pathLine, pathCol, pathStart);
                if (pos < source.length() && source.charAt(pos) == '>') {
                    add(BSLToken.TokenType.OP_GREATER, ">", line, column, pos);
                    advance();
                } else {
                    // The path token has already been added, so a missing '>' leaves it in the
                    // list next to the error.
                    error("Expected '>' after include path", startLine, startCol);
                }
            }
        }
    }

    /** C'r,g,b' and D'yyyy.mm.dd hh:mi' keep their source text, prefix and quotes included. */
    private void readRawLiteral(BSLToken.TokenType type, int startLine, int startCol, int startPos) {
        advance(); // C or D
        advance(); // '
        while (pos < source.length() && source.charAt(pos) != '\'' && source.charAt(pos) != '\n') advance();
        // The literal stops at a newline or at the end of the source, and an error is recorded.
        // The token is still emitted with whatever text was read, so the parser sees it either
        // way.
        if (pos >= source.length() || source.charAt(pos) != '\'') {
            error("Unterminated literal", startLine, startCol);
        } else {
            advance();
        }
        add(type, source.substring(startPos, pos), startLine, startCol, startPos);
    }

    private void readNumber(int startLine, int startCol, int startPos) {
        char c = source.charAt(pos);
        char next = Character.toLowerCase(peekChar(1));
        // next is lowercased, so "0X1f" is read as hex and "0B101" as binary. Digit reading stops
        // at the first invalid character, so "0b102" yields "0b10" followed by a separate "2".
        if (c == '0' && (next == 'x' || next == 'b')) {
            advance();
            advance();
            int digitsStart = pos;
            while (pos < source.length() && (next == 'x'
                    ? Character.digit(source.charAt(pos), 16) >= 0
                    : (source.charAt(pos) == '0' || source.charAt(pos) == '1'))) {
                advance();
            }
            if (pos == digitsStart) error("Malformed number", startLine, startCol);
            // With no digits after the prefix, the error is recorded and the token value is "0"
            // instead of the bare "0x" text.
            add(BSLToken.TokenType.INTEGER_LITERAL, pos == digitsStart ? "0" : source.substring(startPos, pos),
                startLine, startCol, startPos);
            return;
        }

        boolean isDouble = false;
        while (pos < source.length() && Character.isDigit(source.charAt(pos))) advance();
        // A trailing dot makes the number a double: "1." and "1.e5" are DOUBLE_LITERAL, and ".5"
        // gets here with zero integer digits read.
        if (pos < source.length() && source.charAt(pos) == '.') {
            isDouble = true;
            advance();
            while (pos < source.length() && Character.isDigit(source.charAt(pos))) advance();
        }
        // The exponent is taken only when digits follow the optional sign; otherwise the reader
        // backs up to the 'e'.
        if (pos < source.length() && (source.charAt(pos) == 'e' || source.charAt(pos) == 'E')) {
            int save = pos;
            advance();
            if (pos < source.length() && (source.charAt(pos) == '+' || source.charAt(pos) == '-')) advance();
            if (pos < source.length() && Character.isDigit(source.charAt(pos))) {
                isDouble = true;
                while (pos < source.length() && Character.isDigit(source.charAt(pos))) advance();
            } else {
                // The column can be reduced by the same count, because the skipped characters were
                // only 'e' and a sign, never a newline. For "2e+x" the result is INTEGER_LITERAL
                // "2", then 'e' starts an identifier and '+' becomes an operator.
                column -= pos - save;
                pos = save;
            }
        }
        // The text stays exactly as written, including any prefix and exponent; converting it to a
        // number happens elsewhere.
        String text = source.substring(startPos, pos);
        add(isDouble ? BSLToken.TokenType.DOUBLE_LITERAL : BSLToken.TokenType.INTEGER_LITERAL, text,
            startLine, startCol, startPos);
    }

    /** Reads a quoted string or char; the value has no quotes and its escapes resolved. */
    private String readQuoted(char quote, int startLine, int startCol) {
        advance(); // opening quote
        StringBuilder sb = new StringBuilder();
        while (pos < source.length() && source.charAt(pos) != quote) {
            char c = source.charAt(pos);
            // A newline ends the literal without being consumed, so the unterminated error below
            // fires and the newline is lexed as whitespace.
            if (c == '\n') break;
            // A backslash that is the last character of the source fails the bounds test and is
            // appended as an ordinary character.
            if (c == '\\' && pos + 1 < source.length()) {
                advance();
                char e = source.charAt(pos);
                advance();
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case '0': sb.append('\0'); break;
                    case 'x': case 'u': {
                        int start = pos;
                        int max = e == 'x' ? 2 : 4;
                        while (pos < source.length() && pos - start < max && Character.digit(source.charAt(pos), 16) >= 0) advance();
                        if (pos > start) {
                            sb.append((char) Integer.parseInt(source.substring(start, pos), 16));
                        } else {
                            sb.append(e);
                        }
                        break;
                    }
                    // Any other escaped character stands for itself, which covers \\, \" and \'.
                    default: sb.append(e);
                }
                continue;
            }
            sb.append(c);
            advance();
        }
        if (pos < source.length() && source.charAt(pos) == quote) {
            advance();
        } else {
            error(quote == '"' ? "Unterminated string" : "Unterminated character literal", startLine, startCol);
        }
        return sb.toString();
    }

    private char peekChar(int offset) {
        int i = pos + offset;
        // Past the end this returns '\0', which matches none of the tests its callers make.
        return i < source.length() ? source.charAt(i) : '\0';
    }

    private void advance() {
        // Callers must make sure pos is below the source length; this reads the character before
        // moving past it.
        if (source.charAt(pos) == '\n') {
            line++;
            column = 1;
        } else {
            column++;
        }
        pos++;
    }

    private void add(BSLToken.TokenType type, String value, int l, int c, int p) {
        tokens.add(new BSLToken(type, value, l, c, p));
    }

    private void error(String message, int l, int c) {
        // Errors carry the start position of the construct that failed, not the position where the
        // failure was noticed.
        errors.add(new LexerError(message, l, c));
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<LexerError> getErrors() {
        // This returns the live list, which the next tokenize call clears.
        return errors;
    }

    /**
     * Lexer error.
     */
    public static class LexerError {
        private final String message;
        private final int line;
        private final int column;

        public LexerError(String message, int line, int column) {
            this.message = message;
            this.line = line;
            this.column = column;
        }

        public String getMessage() { return message; }
        public int getLine() { return line; }
        public int getColumn() { return column; }

        @Override
        public String toString() {
            return String.format("Error at line %d, column %d: %s", line, column, message);
        }
    }
}
