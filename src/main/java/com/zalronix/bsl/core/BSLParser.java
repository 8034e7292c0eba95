/*
 * Reads a token list by recursive descent and builds one program tree of directives, classes,
 * structs, enums, functions, variables and statements. parse runs a loop that asks
 * parseDeclaration for one top-level item at a time. Declarations descend into statement parsing,
 * and statements descend into a chain of precedence levels running from assignment down to primary
 * expressions. All methods share one cursor into the token list and one error list. A syntax error
 * is thrown as a private unchecked exception and caught in parse, which records it and skips ahead
 * to a likely boundary. The token list must end with an EOF token, because the end of input is
 * detected only by that token's type.
 */
package com.zalronix.bsl.core;

import java.util.ArrayList;
import java.util.List;

/**
 * BSL Parser - parses tokens into AST.
 */
public class BSLParser {
    /**
     * Read-only input. It must be non-empty and end with an EOF token: peek indexes it at the
     * cursor without a bounds check, and advance refuses to move past the EOF token, which keeps
     * the cursor in range.
     */
    private final List<BSLToken> tokens;
    /**
     * Errors collected over the whole parse. Each entry comes from one ParseException caught in
     * parse, so at most one error is recorded for each failed top-level item.
     */
    private final List<ParserError> errors;
    /**
     * Index of the next unread token. advance is the only step that moves it forward, and
     * isTypeLookahead is the only code that sets it back.
     */
    private int current = 0;
    /**
     * Used only to label the ProgramNode that parse returns.
     */
    private final String fileName;
    
    /**
     * The list is stored as given, not copied, so any change the caller makes to it during a parse
     * is seen by the parser.
     */
    public BSLParser(List<BSLToken> tokens, String fileName) {
        this.tokens = tokens;
        this.errors = new ArrayList<>();
        this.fileName = fileName;
    }
    
    /**
     * Parses the token stream and returns the program node.
     */
    public BSLASTNodes.ProgramNode parse() {
        // Top-level items in source order. Skipped directives add nothing.
        List<BSLASTNodes.ASTNode> declarations = new ArrayList<>();
        
        // Each pass consumes at least one token, either inside a successful parseDeclaration or in
        // synchronize after a failure, so the loop always reaches EOF.
        while (!isAtEnd()) {
            try {
                BSLASTNodes.ASTNode decl = parseDeclaration();
                // parseDeclaration returns null only for a preprocessor directive that it skips.
                if (decl != null) {
                    declarations.add(decl);
                }
            } catch (ParseException e) {
                // The recorded position is the token that was current when the failure was found,
                // not the start of the item.
                errors.add(new ParserError(e.getMessage(), e.line, e.column));
                // Without this step the next pass would start mid-construct, at whatever token the
                // failed attempt stopped on.
                synchronize();
            }
        }
        
        // Returned even when errors were recorded, holding whatever items did parse, so callers
        // check hasErrors. The cursor is not reset: a second call finds EOF at once and returns an
        // empty program, while the earlier errors stay in the list.
        return new BSLASTNodes.ProgramNode(fileName, declarations);
    }
    
    // ==================== Declarations ====================
    
    private BSLASTNodes.ASTNode parseDeclaration() {
        // Preprocessor directives
        if (check(BSLToken.TokenType.PP_PROPERTY)) {
            // Only #property, #include and #define get nodes of their own.
            return parsePropertyDirective();
        }
        if (check(BSLToken.TokenType.PP_INCLUDE)) {
            return parseIncludeDirective();
        }
        if (check(BSLToken.TokenType.PP_DEFINE)) {
            return parseDefineDirective();
        }
        // Any other directive is dropped together with the rest of its source line, and parse
        // receives null for it.
        if (peek().isPreprocessor()) {
            // Skip other preprocessor directives
            advance();
            skipToEndOfLine();
            return null;
        }
        
        // Modifiers
        List<String> modifiers = new ArrayList<>();
        // Modifiers are gathered before the item kind is known. Only class and function or
        // variable parsing receive them, so modifiers written before a struct, an enum or a
        // statement are consumed and lost.
        while (isModifier(peek())) {
            modifiers.add(advance().getValue());
        }
        
        // Class, struct, enum
        if (check(BSLToken.TokenType.KW_CLASS)) {
            return parseClassDeclaration(modifiers);
        }
        if (check(BSLToken.TokenType.KW_STRUCT)) {
            return parseStructDeclaration();
        }
        if (check(BSLToken.TokenType.KW_ENUM)) {
            return parseEnumDeclaration();
        }
        
        // Function or variable declaration
        if (isTypeStart(peek())) {
            // Any identifier counts as a type start. At top level, a line led by an identifier is
            // therefore always read as a declaration: `foo();` fails with "Expected identifier
            // after type". parseStatement is reached only for tokens that cannot start a type.
            return parseFunctionOrVariableDeclaration(modifiers);
        }
        
        // Statement (if not declaration)
        return parseStatement();
    }
    
    /**
     * Builds a #property node from the directive's own source line: an optional identifier name,
     * then every remaining token on that line joined by single spaces. A missing name gives an
     * empty string, not an error.
     */
    private BSLASTNodes.PropertyDirectiveNode parsePropertyDirective() {
        BSLToken token = advance(); // #property
        int line = token.getLine();
        int column = token.getColumn();
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        // Parse the rest as value (could be string or identifier)
        StringBuilder value = new StringBuilder();
        // Stops at the first token with another line number, or at EOF. A property with no value
        // gets an empty string.
        while (!isAtEnd() && peek().getLine() == line) {
            // Each value is followed by one space, so values x, = and 1 give "x = 1 ", which trim
            // turns into "x = 1". The original spacing is not kept.
            value.append(advance().getValue()).append(" ");
        }
        
        String valueStr = value.toString().trim();
        if (valueStr.startsWith("\"") && valueStr.endsWith("\"")) {
            // Only the outer pair of quotes is removed, and only when the joined text both starts
            // and ends with one. Inner quotes stay.
            valueStr = valueStr.substring(1, valueStr.length() - 1);
        }
        
        return new BSLASTNodes.PropertyDirectiveNode(line, column, name, valueStr);
    }
    
    /**
     * Builds an #include node. The angle-bracket form sets isSystem and rebuilds the path by
     * concatenating the token values between < and > with no separator. The string-literal form
     * takes the literal's value as the path. Any other form leaves the path empty without an
     * error.
     */
    private BSLASTNodes.IncludeDirectiveNode parseIncludeDirective() {
        BSLToken token = advance(); // #include
        int line = token.getLine();
        int column = token.getColumn();
        
        boolean isSystem = false;
        String path = "";
        
        if (check(BSLToken.TokenType.OP_LESS)) {
            advance();
            isSystem = true;
            StringBuilder sb = new StringBuilder();
            // Stops at '>' or at EOF. A missing '>' raises no error, because match and not consume
            // is used below.
            while (!check(BSLToken.TokenType.OP_GREATER) && !isAtEnd()) {
                sb.append(advance().getValue());
            }
            match(BSLToken.TokenType.OP_GREATER);
            path = sb.toString();
        } else if (check(BSLToken.TokenType.STRING_LITERAL)) {
            path = advance().getValue();
        }
        
        return new BSLASTNodes.IncludeDirectiveNode(line, column, path, isSystem);
    }
    
    /**
     * Builds a #define node: an optional name, then the rest of the directive's line as
     * space-joined token values. There is no quote stripping, so values a and b give the value "a
     * b".
     */
    private BSLASTNodes.DefineDirectiveNode parseDefineDirective() {
        BSLToken token = advance(); // #define
        int line = token.getLine();
        int column = token.getColumn();
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        StringBuilder value = new StringBuilder();
        while (!isAtEnd() && peek().getLine() == line) {
            value.append(advance().getValue()).append(" ");
        }
        
        return new BSLASTNodes.DefineDirectiveNode(line, column, name, value.toString().trim());
    }
    
    /**
     * Parses the prefix shared by function and variable declarations: type, name and an optional
     * array suffix. It then chooses by the next token: '(' means a function, anything else a
     * variable. The node's position is the first token of the type.
     */
    private BSLASTNodes.ASTNode parseFunctionOrVariableDeclaration(List<String> modifiers) {
        int line = peek().getLine();
        int column = peek().getColumn();
        
        String returnType = parseTypeName();
        
        if (!check(BSLToken.TokenType.IDENTIFIER)) {
            throw error("Expected identifier after type");
        }
        
        String name = advance().getValue();
        
        // Array?
        boolean isArray = false;
        BSLASTNodes.ASTNode arraySize = null;
        // The array suffix is read before the choice, and only the variable branch receives it. An
        // empty [] gives isArray true with a null arraySize.
        if (check(BSLToken.TokenType.LBRACKET)) {
            advance();
            isArray = true;
            if (!check(BSLToken.TokenType.RBRACKET)) {
                arraySize = parseExpression();
            }
            consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
        }
        
        // Function or variable?
        if (check(BSLToken.TokenType.LPAREN)) {
            return parseFunctionDeclaration(line, column, returnType, name, modifiers);
        } else {
            return parseVariableDeclaration(line, column, returnType, name, modifiers, isArray, arraySize);
        }
    }
    
    /**
     * Reads the parameter list, then either a body block or ';'. It is called with the name
     * already consumed and '(' next. A prototype ending in ';' gets a null body, and that null is
     * what distinguishes a declaration from a definition in the node.
     */
    private BSLASTNodes.FunctionDeclarationNode parseFunctionDeclaration(
            int line, int column, String returnType, String name, List<String> modifiers) {
        
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        
        List<BSLASTNodes.ParameterNode> parameters = new ArrayList<>();
        // Without this check `f()` would get one parameter with an empty type and name, because
        // parseParameter accepts a missing type without error.
        if (!check(BSLToken.TokenType.RPAREN)) {
            do {
                parameters.add(parseParameter());
            } while (match(BSLToken.TokenType.COMMA));
        }
        
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        
        BSLASTNodes.BlockNode body = null;
        if (check(BSLToken.TokenType.LBRACE)) {
            body = parseBlock();
        } else {
            consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        }
        
        return new BSLASTNodes.FunctionDeclarationNode(line, column, returnType, name, 
            parameters, body, modifiers);
    }
    
    /**
     * Parses one parameter: optional const, type, optional '&', optional name, optional array
     * suffix and optional default after '='. const is matched here, before parseTypeName runs, so
     * the type string never carries it and isConst holds it instead. For example, `const int &a[]`
     * gives type int, name a, and isConst and isReference both true.
     */
    private BSLASTNodes.ParameterNode parseParameter() {
        int line = peek().getLine();
        int column = peek().getColumn();
        
        boolean isConst = match(BSLToken.TokenType.KW_CONST);
        String type = parseTypeName();
        // '&' arrives as the bitwise-and token type; in this position it marks a reference
        // parameter.
        boolean isReference = match(BSLToken.TokenType.OP_BITWISE_AND);
        // A nameless parameter, as in a prototype, gets an empty name.
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        // Array?
        if (check(BSLToken.TokenType.LBRACKET)) {
            advance();
            if (!check(BSLToken.TokenType.RBRACKET)) {
                // The size is parsed only to move past it. The node records neither the size nor
                // that the parameter is an array.
                parseExpression(); // ignore size
            }
            consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
        }
        
        BSLASTNodes.ASTNode defaultValue = null;
        if (match(BSLToken.TokenType.OP_ASSIGN)) {
            defaultValue = parseExpression();
        }
        
        return new BSLASTNodes.ParameterNode(line, column, type, name, defaultValue, isReference, isConst);
    }
    
    /**
     * Finishes a variable declaration after its type and name: an optional initializer, further
     * comma-separated names sharing the type and modifiers, then ';'. One name gives a
     * VariableDeclarationNode. Several names give a BlockNode with one node per name, so `int a =
     * 1, b[3];` yields a block holding a (initializer 1) and b (array, size 3).
     */
    private BSLASTNodes.ASTNode parseVariableDeclaration(
            int line, int column, String type, String name, 
            List<String> modifiers, boolean isArray, BSLASTNodes.ASTNode arraySize) {
        
        BSLASTNodes.ASTNode initializer = null;
        if (match(BSLToken.TokenType.OP_ASSIGN)) {
            // A '{' after '=' means a brace initializer, which parseExpression has no rule for.
            if (check(BSLToken.TokenType.LBRACE)) {
                initializer = parseArrayInitializer();
            } else {
                initializer = parseExpression();
            }
        }
        
        // Multiple declarations (comma)
        if (check(BSLToken.TokenType.COMMA)) {
            List<BSLASTNodes.ASTNode> decls = new ArrayList<>();
            decls.add(new BSLASTNodes.VariableDeclarationNode(line, column, type, name, 
                initializer, modifiers, isArray, arraySize));
            
            while (match(BSLToken.TokenType.COMMA)) {
                // Each later name gets its own line and column, taken from its name token.
                int l = peek().getLine();
                int c = peek().getColumn();
                boolean isArr = false;
                BSLASTNodes.ASTNode arrSize = null;
                // Only a plain identifier may follow a comma, so a '*' or a repeated type there
                // fails with this error.
                if (!check(BSLToken.TokenType.IDENTIFIER)) {
                    throw error("Expected variable name after ','");
                }
                String n = advance().getValue();
                if (check(BSLToken.TokenType.LBRACKET)) {
                    advance();
                    isArr = true;
                    if (!check(BSLToken.TokenType.RBRACKET)) {
                        arrSize = parseExpression();
                    }
                    consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
                }
                BSLASTNodes.ASTNode init = null;
                if (match(BSLToken.TokenType.OP_ASSIGN)) {
                    if (check(BSLToken.TokenType.LBRACE)) {
                        init = parseArrayInitializer();
                    } else {
                        init = parseExpression();
                    }
                }
                // The same modifiers list object is passed to every node in the group.
                decls.add(new BSLASTNodes.VariableDeclarationNode(l, c, type, n, init, modifiers, isArr, arrSize));
            }
            
            consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
            return new BSLASTNodes.BlockNode(line, column, decls);
        }
        
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        
        return new BSLASTNodes.VariableDeclarationNode(line, column, type, name, 
            initializer, modifiers, isArray, arraySize);
    }
    
    /**
     * Parses a brace initializer into an ArrayLiteralNode, recursing for nested braces, so
     * `{{1,2},{3}}` gives a literal holding two literals. Every comma must be followed by another
     * element: in `{1,2,}` parsePrimary reaches '}' and fails with "Expected expression".
     */
    private BSLASTNodes.ArrayLiteralNode parseArrayInitializer() {
        BSLToken tok = consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        int line = tok.getLine();
        int column = tok.getColumn();
        
        List<BSLASTNodes.ASTNode> elements = new ArrayList<>();
        
        // An empty `{}` skips the loop and gives an empty element list. Without this check
        // parsePrimary would fail on the '}'.
        if (!check(BSLToken.TokenType.RBRACE)) {
            do {
                if (check(BSLToken.TokenType.LBRACE)) {
                    elements.add(parseArrayInitializer());
                } else {
                    elements.add(parseExpression());
                }
            } while (match(BSLToken.TokenType.COMMA));
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        
        return new BSLASTNodes.ArrayLiteralNode(line, column, elements);
    }
    
    /**
     * Parses a class with an optional base after ':', skipping an access word before the base.
     * Members are then read until '}', and tokens that start no member are skipped one at a time.
     * The ':' arrives as the ternary-colon token type, which is why OP_TERNARY_C is tested here.
     */
    private BSLASTNodes.ClassDeclarationNode parseClassDeclaration(List<String> modifiers) {
        BSLToken tok = advance(); // class
        int line = tok.getLine();
        int column = tok.getColumn();
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        // Inheritance
        String baseClass = null;
        if (check(BSLToken.TokenType.OP_TERNARY_C)) { // ':'
            advance();
            if (check(BSLToken.TokenType.KW_PUBLIC) || check(BSLToken.TokenType.KW_PRIVATE) || 
                check(BSLToken.TokenType.KW_PROTECTED)) {
                advance(); // Access modifier
            }
            if (check(BSLToken.TokenType.IDENTIFIER)) {
                baseClass = advance().getValue();
            }
        }
        
        consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        
        List<BSLASTNodes.ASTNode> members = new ArrayList<>();
        while (!check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
            // Modifiers
            List<String> memberModifiers = new ArrayList<>();
            // An access label such as `public:` is stored as a modifier of the next member only;
            // the member after that starts again with an empty list.
            if (check(BSLToken.TokenType.KW_PUBLIC) || check(BSLToken.TokenType.KW_PRIVATE) || 
                check(BSLToken.TokenType.KW_PROTECTED)) {
                memberModifiers.add(advance().getValue());
                match(BSLToken.TokenType.OP_TERNARY_C); // ':'
            }
            
            while (isModifier(peek())) {
                memberModifiers.add(advance().getValue());
            }
            
            // A constructor (the class name straight before '(') and a destructor "~Name()" have
            // no return type.
            if (check(BSLToken.TokenType.IDENTIFIER) && peek().getValue().equals(name)
                    && peekNext().getType() == BSLToken.TokenType.LPAREN) {
                // A constructor is recorded with return type "void" and the class name, positioned
                // at its name token.
                BSLToken ctor = advance();
                members.add(parseFunctionDeclaration(ctor.getLine(), ctor.getColumn(), "void", name, memberModifiers));
            } else if (match(BSLToken.TokenType.OP_BITWISE_NOT)) {
                // A destructor is named with a leading '~', so ~Foo, and is also given return type
                // "void". '~' is the bitwise-not token. The name after it is not compared with the
                // class name.
                BSLToken dtor = consume(BSLToken.TokenType.IDENTIFIER, "Expected class name after '~'");
                members.add(parseFunctionDeclaration(dtor.getLine(), dtor.getColumn(), "void", "~" + dtor.getValue(), memberModifiers));
            } else if (isTypeStart(peek())) {
                members.add(parseFunctionOrVariableDeclaration(memberModifiers));
            } else {
                // Skips one token that starts no member, such as a stray ';'.
                advance();
            }
        }
        
        // If EOF ends the loop, this consume throws and parse drops the whole class.
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        match(BSLToken.TokenType.SEMICOLON); // optional
        
        return new BSLASTNodes.ClassDeclarationNode(line, column, name, baseClass, members);
    }
    
    /**
     * Parses a struct as a list of fields only. Lines that do not start with a type are skipped
     * token by token, and no methods or modifiers are recorded. Every field node carries the line
     * and column of the struct keyword, not of the field itself.
     */
    private BSLASTNodes.StructDeclarationNode parseStructDeclaration() {
        BSLToken tok = advance(); // struct
        int line = tok.getLine();
        int column = tok.getColumn();
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        
        List<BSLASTNodes.VariableDeclarationNode> fields = new ArrayList<>();
        while (!check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
            if (isTypeStart(peek())) {
                String type = parseTypeName();
                // "double bid, ask;" declares several fields of one type.
                do {
                    // A field without a name, such as a type followed directly by ';', is recorded
                    // with an empty name instead of raising an error.
                    String fieldName = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                    boolean isArray = false;
                    BSLASTNodes.ASTNode arraySize = null;
                    if (check(BSLToken.TokenType.LBRACKET)) {
                        advance();
                        isArray = true;
                        if (!check(BSLToken.TokenType.RBRACKET)) {
                            arraySize = parseExpression();
                        }
                        consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
                    }
                    BSLASTNodes.ASTNode init = null;
                    if (match(BSLToken.TokenType.OP_ASSIGN)) {
                        // Unlike a variable declaration, a field initializer goes only through
                        // parseExpression, so a brace initializer here fails in parsePrimary.
                        init = parseExpression();
                    }
                    // Each field gets its own new, empty modifier list.
                    fields.add(new BSLASTNodes.VariableDeclarationNode(line, column, type, fieldName, 
                        init, new ArrayList<>(), isArray, arraySize));
                } while (match(BSLToken.TokenType.COMMA));
                consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
            } else {
                advance();
            }
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        match(BSLToken.TokenType.SEMICOLON); // optional
        
        return new BSLASTNodes.StructDeclarationNode(line, column, name, fields);
    }
    
    /**
     * Parses an enum into named values, each with its own position and an optional value
     * expression; null means no value was written. The loop ends after a comma that is followed by
     * '}', so one trailing comma is accepted: `{A, B = 2,}` gives A with null and B with 2.
     */
    private BSLASTNodes.EnumDeclarationNode parseEnumDeclaration() {
        BSLToken tok = advance(); // enum
        int line = tok.getLine();
        int column = tok.getColumn();
        
        String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
        
        consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        
        List<BSLASTNodes.EnumValueNode> values = new ArrayList<>();
        if (!check(BSLToken.TokenType.RBRACE)) {
            do {
                int l = peek().getLine();
                int c = peek().getColumn();
                // A member that is not an identifier gets an empty name and the cursor does not
                // move, so the next consume fails on that same token.
                String vName = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                BSLASTNodes.ASTNode vValue = null;
                if (match(BSLToken.TokenType.OP_ASSIGN)) {
                    vValue = parseExpression();
                }
                values.add(new BSLASTNodes.EnumValueNode(l, c, vName, vValue));
            } while (match(BSLToken.TokenType.COMMA) && !check(BSLToken.TokenType.RBRACE));
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        match(BSLToken.TokenType.SEMICOLON); // optional
        
        return new BSLASTNodes.EnumDeclarationNode(line, column, name, values);
    }
    
    // ==================== Statements ====================
    
    private BSLASTNodes.ASTNode parseStatement() {
        // Keyword statements are dispatched first. In this position a '{' always opens a nested
        // block, never an initializer.
        if (check(BSLToken.TokenType.LBRACE)) {
            return parseBlock();
        }
        if (check(BSLToken.TokenType.KW_IF)) {
            return parseIfStatement();
        }
        if (check(BSLToken.TokenType.KW_FOR)) {
            return parseForStatement();
        }
        if (check(BSLToken.TokenType.KW_WHILE)) {
            return parseWhileStatement();
        }
        if (check(BSLToken.TokenType.KW_DO)) {
            return parseDoWhileStatement();
        }
        if (check(BSLToken.TokenType.KW_SWITCH)) {
            return parseSwitchStatement();
        }
        if (check(BSLToken.TokenType.KW_RETURN)) {
            return parseReturnStatement();
        }
        if (check(BSLToken.TokenType.KW_BREAK)) {
            return parseBreakStatement();
        }
        if (check(BSLToken.TokenType.KW_CONTINUE)) {
            return parseContinueStatement();
        }
        
        // Declaration statements (can be prefixed by modifiers)
        if (isModifier(peek())) {
            // Modifiers on a local declaration are collected here. If no type follows them, they
            // are consumed and lost, and the remaining tokens are read as an expression statement.
            List<String> modifiers = new ArrayList<>();
            while (isModifier(peek())) {
                modifiers.add(advance().getValue());
            }
            if (isTypeStart(peek())) {
                return parseFunctionOrVariableDeclaration(modifiers);
            }
        }
        
        // Variable declaration: builtin type or IDENTIFIER type followed by IDENTIFIER or IDENTIFIER* (pointer)
        if (isTypeStart(peek())) {
            // A built-in type always starts a declaration. An identifier starts one only when it
            // is followed by another identifier, as in `Foo x;`, or by '*' and an identifier, as
            // in `Foo *p;`. Other lines led by an identifier, such as `x = 1;` or `f();`, fall
            // through to expression statements. By this rule `a * b;` is read as a pointer
            // declaration.
            if (peek().isDataType()) {
                return parseFunctionOrVariableDeclaration(new ArrayList<>());
            }
            if (peek().getType() == BSLToken.TokenType.IDENTIFIER && peekNext() != null) {
                BSLToken.TokenType next = peekNext().getType();
                if (next == BSLToken.TokenType.IDENTIFIER) {
                    return parseFunctionOrVariableDeclaration(new ArrayList<>());
                }
                if (next == BSLToken.TokenType.OP_MULTIPLY && peekAt(2) != null &&
                    peekAt(2).getType() == BSLToken.TokenType.IDENTIFIER) {
                    return parseFunctionOrVariableDeclaration(new ArrayList<>());
                }
            }
        }
        
        // An empty statement ';' is not accepted: parsePrimary fails on it with "Expected
        // expression".
        return parseExpressionStatement();
    }
    
    /**
     * Parses '{' statements '}' into a BlockNode positioned at the '{'. No recovery happens inside
     * a block, so one bad statement abandons the enclosing top-level item.
     */
    private BSLASTNodes.BlockNode parseBlock() {
        BSLToken tok = consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        int line = tok.getLine();
        int column = tok.getColumn();
        
        List<BSLASTNodes.ASTNode> statements = new ArrayList<>();
        
        while (!check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
            BSLASTNodes.ASTNode stmt = parseStatement();
            if (stmt != null) {
                statements.add(stmt);
            }
        }
        
        // If EOF ends the loop before '}', this consume throws.
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        
        return new BSLASTNodes.BlockNode(line, column, statements);
    }
    
    /**
     * Parses if with an optional else. The then branch is fully parsed before else is looked for,
     * so in `if (a) if (b) x(); else y();` the inner if takes the else.
     */
    private BSLASTNodes.IfStatementNode parseIfStatement() {
        BSLToken tok = advance(); // if
        int line = tok.getLine();
        int column = tok.getColumn();
        
        consume(BSLToken.TokenType.LPAREN, "Expected '(' after 'if'");
        BSLASTNodes.ASTNode condition = parseExpression();
        consume(BSLToken.TokenType.RPAREN, "Expected ')' after condition");
        
        BSLASTNodes.ASTNode thenBranch = parseStatement();
        BSLASTNodes.ASTNode elseBranch = null;
        
        if (match(BSLToken.TokenType.KW_ELSE)) {
            elseBranch = parseStatement();
        }
        
        return new BSLASTNodes.IfStatementNode(line, column, condition, thenBranch, elseBranch);
    }
    
    /**
     * Parses a C-style for header, where any of the three parts may be empty and is then null.
     * Several initializer declarators, or several comma-separated update expressions, are wrapped
     * in a BlockNode. For example, `for (int i = 0, j = 9; i < j; i++, j--)` gives a block of i
     * and j as the initializer and a block of i++ and j-- as the update.
     */
    private BSLASTNodes.ForStatementNode parseForStatement() {
        BSLToken tok = advance(); // for
        int line = tok.getLine();
        int column = tok.getColumn();
        
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        
        // Initializer
        BSLASTNodes.ASTNode initializer = null;
        if (!check(BSLToken.TokenType.SEMICOLON)) {
            // The initializer is a declaration only when it starts with a built-in type; one led
            // by an identifier is parsed as an expression. Declarations here take the for
            // keyword's line and column, and no array suffix is read.
            if (peek().isDataType()) {
                // Variable declaration in for loop
                String type = parseTypeName();
                String name = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                BSLASTNodes.ASTNode initVal = null;
                if (match(BSLToken.TokenType.OP_ASSIGN)) {
                    initVal = parseExpression();
                }
                BSLASTNodes.VariableDeclarationNode firstVar = new BSLASTNodes.VariableDeclarationNode(
                    line, column, type, name, initVal, new ArrayList<>(), false, null);
                if (check(BSLToken.TokenType.COMMA)) {
                    List<BSLASTNodes.ASTNode> inits = new ArrayList<>();
                    inits.add(firstVar);
                    while (match(BSLToken.TokenType.COMMA)) {
                        String n = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                        BSLASTNodes.ASTNode init = null;
                        if (match(BSLToken.TokenType.OP_ASSIGN)) {
                            init = parseExpression();
                        }
                        inits.add(new BSLASTNodes.VariableDeclarationNode(line, column, type, n, init, new ArrayList<>(), false, null));
                    }
                    initializer = new BSLASTNodes.BlockNode(line, column, inits);
                } else {
                    initializer = firstVar;
                }
            } else {
                initializer = parseExpression();
            }
        }
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';' after for initializer");
        
        // Condition
        BSLASTNodes.ASTNode condition = null;
        if (!check(BSLToken.TokenType.SEMICOLON)) {
            condition = parseExpression();
        }
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';' after for condition");
        
        // Update
        BSLASTNodes.ASTNode update = null;
        if (!check(BSLToken.TokenType.RPAREN)) {
            update = parseExpression();
            // The expression parser has no comma operator, so a comma list in the update part is
            // collected here.
            if (check(BSLToken.TokenType.COMMA)) {
                List<BSLASTNodes.ASTNode> exprs = new ArrayList<>();
                exprs.add(update);
                while (match(BSLToken.TokenType.COMMA)) {
                    exprs.add(parseExpression());
                }
                update = new BSLASTNodes.BlockNode(line, column, exprs);
            }
        }
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        
        BSLASTNodes.ASTNode body = parseStatement();
        
        return new BSLASTNodes.ForStatementNode(line, column, initializer, condition, update, body);
    }
    
    /**
     * The body may be any statement, including a nested block.
     */
    private BSLASTNodes.WhileStatementNode parseWhileStatement() {
        BSLToken tok = advance(); // while
        int line = tok.getLine();
        int column = tok.getColumn();
        
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        BSLASTNodes.ASTNode condition = parseExpression();
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        
        BSLASTNodes.ASTNode body = parseStatement();
        
        return new BSLASTNodes.WhileStatementNode(line, column, condition, body);
    }
    
    /**
     * Parses do body while (condition); and requires the trailing ';'. The node is positioned at
     * the do keyword.
     */
    private BSLASTNodes.DoWhileStatementNode parseDoWhileStatement() {
        BSLToken tok = advance(); // do
        int line = tok.getLine();
        int column = tok.getColumn();
        
        BSLASTNodes.ASTNode body = parseStatement();
        
        consume(BSLToken.TokenType.KW_WHILE, "Expected 'while' after 'do' body");
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        BSLASTNodes.ASTNode condition = parseExpression();
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        
        return new BSLASTNodes.DoWhileStatementNode(line, column, body, condition);
    }
    
    /**
     * Parses a switch into a list of CaseNodes, where a default label becomes a CaseNode with a
     * null value. Each label collects the statements up to the next label or '}', without wrapping
     * them in a block. Tokens between labels that are neither case nor default, such as any before
     * the first label, are skipped one at a time.
     */
    private BSLASTNodes.SwitchStatementNode parseSwitchStatement() {
        BSLToken tok = advance(); // switch
        int line = tok.getLine();
        int column = tok.getColumn();
        
        consume(BSLToken.TokenType.LPAREN, "Expected '('");
        BSLASTNodes.ASTNode expression = parseExpression();
        consume(BSLToken.TokenType.RPAREN, "Expected ')'");
        
        consume(BSLToken.TokenType.LBRACE, "Expected '{'");
        
        List<BSLASTNodes.CaseNode> cases = new ArrayList<>();
        
        while (!check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
            if (check(BSLToken.TokenType.KW_CASE)) {
                advance();
                // previous() is the case keyword just consumed, so the CaseNode is positioned at
                // it.
                int l = previous().getLine();
                int c = previous().getColumn();
                BSLASTNodes.ASTNode value = parseExpression();
                // The ':' after a case value arrives as the ternary-colon token.
                consume(BSLToken.TokenType.OP_TERNARY_C, "Expected ':'"); // ':'
                
                List<BSLASTNodes.ASTNode> body = new ArrayList<>();
                while (!check(BSLToken.TokenType.KW_CASE) && !check(BSLToken.TokenType.KW_DEFAULT) &&
                       !check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
                    body.add(parseStatement());
                }
                
                cases.add(new BSLASTNodes.CaseNode(l, c, value, body));
            } else if (check(BSLToken.TokenType.KW_DEFAULT)) {
                advance();
                int l = previous().getLine();
                int c = previous().getColumn();
                consume(BSLToken.TokenType.OP_TERNARY_C, "Expected ':'"); // ':'
                
                List<BSLASTNodes.ASTNode> body = new ArrayList<>();
                // A default body stops at the next case or '}' but, unlike a case body, not at a
                // second default.
                while (!check(BSLToken.TokenType.KW_CASE) && !check(BSLToken.TokenType.RBRACE) && !isAtEnd()) {
                    body.add(parseStatement());
                }
                
                cases.add(new BSLASTNodes.CaseNode(l, c, null, body));
            } else {
                advance();
            }
        }
        
        consume(BSLToken.TokenType.RBRACE, "Expected '}'");
        
        return new BSLASTNodes.SwitchStatementNode(line, column, expression, cases);
    }
    
    /**
     * A bare `return;` gives a null value.
     */
    private BSLASTNodes.ReturnStatementNode parseReturnStatement() {
        BSLToken tok = advance(); // return
        int line = tok.getLine();
        int column = tok.getColumn();
        
        BSLASTNodes.ASTNode value = null;
        if (!check(BSLToken.TokenType.SEMICOLON)) {
            value = parseExpression();
        }
        
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        
        return new BSLASTNodes.ReturnStatementNode(line, column, value);
    }
    
    /**
     * Parses `break;`, and parseContinueStatement below parses `continue;` the same way. Nothing
     * here checks that either one sits inside a loop or a switch.
     */
    private BSLASTNodes.BreakStatementNode parseBreakStatement() {
        BSLToken tok = advance(); // break
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        return new BSLASTNodes.BreakStatementNode(tok.getLine(), tok.getColumn());
    }
    
    private BSLASTNodes.ContinueStatementNode parseContinueStatement() {
        BSLToken tok = advance(); // continue
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        return new BSLASTNodes.ContinueStatementNode(tok.getLine(), tok.getColumn());
    }
    
    /**
     * Wraps any expression followed by ';', positioned at the expression's first token. An
     * expression without effect, such as `1;`, is accepted.
     */
    private BSLASTNodes.ExpressionStatementNode parseExpressionStatement() {
        int line = peek().getLine();
        int column = peek().getColumn();
        BSLASTNodes.ASTNode expr = parseExpression();
        consume(BSLToken.TokenType.SEMICOLON, "Expected ';'");
        return new BSLASTNodes.ExpressionStatementNode(line, column, expr);
    }
    
    // ==================== Expressions ====================
    
    private BSLASTNodes.ASTNode parseExpression() {
        // Entry to the precedence chain. Each level calls the next tighter one, so from loosest to
        // tightest the order is: assignment, ternary, ||, &&, |, ^, &, equality, relational,
        // shift, additive, multiplicative, unary, postfix, primary.
        return parseAssignment();
    }
    
    /**
     * Reads a full ternary as the target, then recurses for the value if an assignment operator
     * follows, so `a = b += 2` groups as a = (b += 2). The target is not checked for being
     * assignable, so `1 = x` parses.
     */
    private BSLASTNodes.ASTNode parseAssignment() {
        BSLASTNodes.ASTNode left = parseTernary();
        
        if (isAssignmentOperator(peek())) {
            BSLToken op = advance();
            BSLASTNodes.ASTNode right = parseAssignment(); // Right-associative
            return new BSLASTNodes.AssignmentExpressionNode(
                op.getLine(), op.getColumn(), left, op.getValue(), right);
        }
        
        return left;
    }
    
    /**
     * Parses cond ? a : b. The middle part goes through parseExpression, so it may hold an
     * assignment. The last part recurses into parseTernary, so `a ? b : c ? d : e` nests as a ? b
     * : (c ? d : e). An '=' after the last part is applied by parseAssignment to the whole
     * ternary.
     */
    private BSLASTNodes.ASTNode parseTernary() {
        BSLASTNodes.ASTNode condition = parseLogicalOr();
        
        if (match(BSLToken.TokenType.OP_TERNARY_Q)) {
            int line = previous().getLine();
            int column = previous().getColumn();
            BSLASTNodes.ASTNode thenExpr = parseExpression();
            consume(BSLToken.TokenType.OP_TERNARY_C, "Expected ':'");
            BSLASTNodes.ASTNode elseExpr = parseTernary();
            return new BSLASTNodes.TernaryExpressionNode(line, column, condition, thenExpr, elseExpr);
        }
        
        return condition;
    }
    
    /**
     * Left-associative ||: `a || b || c` becomes (a || b) || c, with each node positioned at its
     * operator token. Every binary level below uses the same loop shape.
     */
    private BSLASTNodes.ASTNode parseLogicalOr() {
        BSLASTNodes.ASTNode expr = parseLogicalAnd();
        
        while (match(BSLToken.TokenType.OP_LOGICAL_OR)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseLogicalAnd();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * && binds tighter than ||, so `a || b && c` groups as a || (b && c).
     */
    private BSLASTNodes.ASTNode parseLogicalAnd() {
        BSLASTNodes.ASTNode expr = parseBitwiseOr();
        
        while (match(BSLToken.TokenType.OP_LOGICAL_AND)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseBitwiseOr();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * Bitwise | sits between && and ^, so `a && b | c` groups as a && (b | c).
     */
    private BSLASTNodes.ASTNode parseBitwiseOr() {
        BSLASTNodes.ASTNode expr = parseBitwiseXor();
        
        while (match(BSLToken.TokenType.OP_BITWISE_OR)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseBitwiseXor();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * Bitwise ^ sits between | and &, so `a | b ^ c` groups as a | (b ^ c).
     */
    private BSLASTNodes.ASTNode parseBitwiseXor() {
        BSLASTNodes.ASTNode expr = parseBitwiseAnd();
        
        while (match(BSLToken.TokenType.OP_BITWISE_XOR)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseBitwiseAnd();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * Bitwise & sits below equality, as in C, so `a & b == c` groups as a & (b == c). A mask test
     * needs explicit parentheses: (a & b) == c.
     */
    private BSLASTNodes.ASTNode parseBitwiseAnd() {
        BSLASTNodes.ASTNode expr = parseEquality();
        
        while (match(BSLToken.TokenType.OP_BITWISE_AND)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseEquality();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * == and != share one level and fold left, so `a == b != c` groups as (a == b) != c.
     */
    private BSLASTNodes.ASTNode parseEquality() {
        BSLASTNodes.ASTNode expr = parseComparison();
        
        while (match(BSLToken.TokenType.OP_EQUAL, BSLToken.TokenType.OP_NOT_EQUAL)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseComparison();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * Relational operators sit above equality and below shifts, so `a < b == c < d` groups as (a <
     * b) == (c < d), and `a << 1 < b` as (a << 1) < b.
     */
    private BSLASTNodes.ASTNode parseComparison() {
        BSLASTNodes.ASTNode expr = parseShift();
        
        while (match(BSLToken.TokenType.OP_LESS, BSLToken.TokenType.OP_GREATER, 
                     BSLToken.TokenType.OP_LESS_EQUAL, BSLToken.TokenType.OP_GREATER_EQUAL)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseShift();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * Shifts bind looser than + and -, so `1 << 2 + 1` is 1 << 3, which is 8, not 5.
     */
    private BSLASTNodes.ASTNode parseShift() {
        BSLASTNodes.ASTNode expr = parseAdditive();
        
        while (match(BSLToken.TokenType.OP_LEFT_SHIFT, BSLToken.TokenType.OP_RIGHT_SHIFT)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseAdditive();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * Folding to the left turns `8 - 3 - 2` into (8 - 3) - 2, which is 3; grouping to the right
     * would give 7.
     */
    private BSLASTNodes.ASTNode parseAdditive() {
        BSLASTNodes.ASTNode expr = parseMultiplicative();
        
        while (match(BSLToken.TokenType.OP_PLUS, BSLToken.TokenType.OP_MINUS)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseMultiplicative();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * *, / and % bind tighter than + and -, so `2 + 3 * 4` groups as 2 + (3 * 4), which is 14.
     */
    private BSLASTNodes.ASTNode parseMultiplicative() {
        BSLASTNodes.ASTNode expr = parseUnary();
        
        while (match(BSLToken.TokenType.OP_MULTIPLY, BSLToken.TokenType.OP_DIVIDE, 
                     BSLToken.TokenType.OP_MODULO)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode right = parseUnary();
            expr = new BSLASTNodes.BinaryExpressionNode(op.getLine(), op.getColumn(), expr, op.getValue(), right);
        }
        
        return expr;
    }
    
    /**
     * Handles prefix operators, sizeof, new and casts, then falls through to parsePostfix. Prefix
     * operators recurse and are flagged true, so `!-x` is !(-x), and `-x++` is -(x++) because the
     * operand goes through parsePostfix. Unary plus has no rule here and reaches parsePrimary.
     */
    private BSLASTNodes.ASTNode parseUnary() {
        if (match(BSLToken.TokenType.OP_LOGICAL_NOT, BSLToken.TokenType.OP_MINUS, 
                  BSLToken.TokenType.OP_BITWISE_NOT, BSLToken.TokenType.OP_INCREMENT,
                  BSLToken.TokenType.OP_DECREMENT)) {
            BSLToken op = previous();
            BSLASTNodes.ASTNode operand = parseUnary();
            return new BSLASTNodes.UnaryExpressionNode(op.getLine(), op.getColumn(), op.getValue(), operand, true);
        }
        
        if (match(BSLToken.TokenType.KW_SIZEOF)) {
            BSLToken op = previous();
            consume(BSLToken.TokenType.LPAREN, "Expected '('");
            // Any identifier counts as a type start, so `sizeof(x)` records x as a type name. The
            // expression branch is reached only when the argument starts with something else, such
            // as a literal or '('.
            if (isTypeStart(peek())) {
                String type = parseTypeName();
                consume(BSLToken.TokenType.RPAREN, "Expected ')'");
                return new BSLASTNodes.SizeofExpressionNode(op.getLine(), op.getColumn(), type, null);
            } else {
                BSLASTNodes.ASTNode expr = parseExpression();
                consume(BSLToken.TokenType.RPAREN, "Expected ')'");
                return new BSLASTNodes.SizeofExpressionNode(op.getLine(), op.getColumn(), null, expr);
            }
        }
        
        if (match(BSLToken.TokenType.KW_NEW)) {
            BSLToken op = previous();
            // The type must be a plain identifier. Without parentheses, as in `new Foo;`, the
            // argument list is empty, and a missing type name gives an empty string.
            String type = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
            List<BSLASTNodes.ASTNode> args = new ArrayList<>();
            if (match(BSLToken.TokenType.LPAREN)) {
                if (!check(BSLToken.TokenType.RPAREN)) {
                    do {
                        args.add(parseExpression());
                    } while (match(BSLToken.TokenType.COMMA));
                }
                consume(BSLToken.TokenType.RPAREN, "Expected ')'");
            }
            return new BSLASTNodes.NewExpressionNode(op.getLine(), op.getColumn(), type, args);
        }
        
        // Cast expression: (Type)expr
        if (check(BSLToken.TokenType.LPAREN) && isTypeLookahead()) {
            advance(); // (
            String type = parseTypeName();
            consume(BSLToken.TokenType.RPAREN, "Expected ')'");
            BSLASTNodes.ASTNode expr = parseUnary();
            return new BSLASTNodes.CastExpressionNode(peek().getLine(), peek().getColumn(), type, expr);
        }
        
        return parsePostfix();
    }
    
    /**
     * Applies postfix operations left to right to one primary: calls, indexing, '.' and '->'
     * member access, and postfix ++ or --. They chain, so `a.b[2](x)++` builds a member, then an
     * index, then a call, then an increment.
     */
    private BSLASTNodes.ASTNode parsePostfix() {
        BSLASTNodes.ASTNode expr = parsePrimary();
        
        while (true) {
            if (match(BSLToken.TokenType.LPAREN)) {
                List<BSLASTNodes.ASTNode> args = new ArrayList<>();
                // Checking for ')' first lets `f()` produce an empty argument list instead of
                // failing in parsePrimary.
                if (!check(BSLToken.TokenType.RPAREN)) {
                    do {
                        args.add(parseExpression());
                    } while (match(BSLToken.TokenType.COMMA));
                }
                consume(BSLToken.TokenType.RPAREN, "Expected ')'");
                // previous() is the ')' just consumed, so a call node is positioned at its closing
                // parenthesis, and an index node likewise at its ']'.
                expr = new BSLASTNodes.CallExpressionNode(previous().getLine(), previous().getColumn(), expr, args);
            } else if (match(BSLToken.TokenType.LBRACKET)) {
                BSLASTNodes.ASTNode index = parseExpression();
                consume(BSLToken.TokenType.RBRACKET, "Expected ']'");
                expr = new BSLASTNodes.IndexExpressionNode(previous().getLine(), previous().getColumn(), expr, index);
            } else if (match(BSLToken.TokenType.OP_MEMBER)) {
                // The member node sits at the name token, or at the operator when no identifier
                // follows, in which case the name is empty.
                String member = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                expr = new BSLASTNodes.MemberExpressionNode(previous().getLine(), previous().getColumn(), expr, member, false);
            } else if (match(BSLToken.TokenType.OP_POINTER)) {
                String member = check(BSLToken.TokenType.IDENTIFIER) ? advance().getValue() : "";
                // The final flag is false for '.' and true for '->'.
                expr = new BSLASTNodes.MemberExpressionNode(previous().getLine(), previous().getColumn(), expr, member, true);
            } else if (match(BSLToken.TokenType.OP_INCREMENT, BSLToken.TokenType.OP_DECREMENT)) {
                BSLToken op = previous();
                // false marks the operator as postfix, the opposite of the flag parseUnary sets.
                expr = new BSLASTNodes.UnaryExpressionNode(op.getLine(), op.getColumn(), op.getValue(), expr, false);
            } else {
                break;
            }
        }
        
        return expr;
    }
    
    /**
     * Parses one literal, identifier, this or parenthesised expression, positioned at its first
     * token. Anything else raises "Expected expression" at the current token.
     */
    private BSLASTNodes.ASTNode parsePrimary() {
        int line = peek().getLine();
        int column = peek().getColumn();
        
        // Literals
        if (match(BSLToken.TokenType.KW_TRUE)) {
            return new BSLASTNodes.LiteralNode(line, column, true, BSLASTNodes.LiteralNode.LiteralType.BOOLEAN);
        }
        if (match(BSLToken.TokenType.KW_FALSE)) {
            return new BSLASTNodes.LiteralNode(line, column, false, BSLASTNodes.LiteralNode.LiteralType.BOOLEAN);
        }
        if (match(BSLToken.TokenType.KW_NULL)) {
            return new BSLASTNodes.LiteralNode(line, column, null, BSLASTNodes.LiteralNode.LiteralType.NULL);
        }
        if (match(BSLToken.TokenType.KW_THIS)) {
            // this is represented as an ordinary identifier named "this".
            return new BSLASTNodes.IdentifierNode(line, column, "this");
        }
        if (match(BSLToken.TokenType.INTEGER_LITERAL)) {
            String val = previous().getValue();
            long longVal;
            // Hex and binary prefixes are removed before parsing. "0x1F" gives 31 and "0b101"
            // gives 5. Literals span the unsigned 64-bit range, so 0xFFFFFFFFFFFFFFFF gives -1,
            // its two's-complement bits.
            if (val.startsWith("0x") || val.startsWith("0X")) {
                longVal = Long.parseUnsignedLong(val.substring(2), 16);
            } else if (val.startsWith("0b") || val.startsWith("0B")) {
                longVal = Long.parseUnsignedLong(val.substring(2), 2);
            } else {
                // A negative number never reaches this point as one literal; parseUnary builds it
                // as '-' applied to the literal.
                longVal = Long.parseUnsignedLong(val);
            }
            return new BSLASTNodes.LiteralNode(line, column, longVal, BSLASTNodes.LiteralNode.LiteralType.INTEGER);
        }
        if (match(BSLToken.TokenType.DOUBLE_LITERAL)) {
            double val = Double.parseDouble(previous().getValue());
            return new BSLASTNodes.LiteralNode(line, column, val, BSLASTNodes.LiteralNode.LiteralType.DOUBLE);
        }
        if (match(BSLToken.TokenType.STRING_LITERAL)) {
            return new BSLASTNodes.LiteralNode(line, column, previous().getValue(), 
                BSLASTNodes.LiteralNode.LiteralType.STRING);
        }
        if (match(BSLToken.TokenType.CHAR_LITERAL)) {
            String val = previous().getValue();
            // Only the first character of the token's value is kept, and an empty value gives the
            // NUL character.
            char c = val.isEmpty() ? '\0' : val.charAt(0);
            return new BSLASTNodes.LiteralNode(line, column, c, BSLASTNodes.LiteralNode.LiteralType.CHAR);
        }
        if (match(BSLToken.TokenType.COLOR_LITERAL)) {
            // Color and datetime literals keep their token text without conversion.
            return new BSLASTNodes.LiteralNode(line, column, previous().getValue(), BSLASTNodes.LiteralNode.LiteralType.COLOR);
        }
        if (match(BSLToken.TokenType.DATETIME_LITERAL)) {
            return new BSLASTNodes.LiteralNode(line, column, previous().getValue(), BSLASTNodes.LiteralNode.LiteralType.DATETIME);
        }
        
        // Identifier
        if (match(BSLToken.TokenType.IDENTIFIER)) {
            return new BSLASTNodes.IdentifierNode(line, column, previous().getValue());
        }
        
        // Parenthesized expression
        if (match(BSLToken.TokenType.LPAREN)) {
            // Parentheses get no node of their own. The inner expression is returned directly, so
            // grouping shows only in the shape of the tree.
            BSLASTNodes.ASTNode expr = parseExpression();
            consume(BSLToken.TokenType.RPAREN, "Expected ')'");
            return expr;
        }
        
        throw error("Expected expression");
    }
    
    // ==================== Helper Methods ====================
    
    private String parseTypeName() {
        // Yields "const" plus one type word, e.g. "const double"; the '*' of a class pointer is
        // consumed but not kept. A missing type word leaves just "const" or an empty string with
        // no error.
        StringBuilder type = new StringBuilder();
        
        if (check(BSLToken.TokenType.KW_CONST)) {
            type.append(advance().getValue()).append(" ");
        }
        
        if (peek().isDataType()) {
            type.append(advance().getValue());
        } else if (check(BSLToken.TokenType.IDENTIFIER)) {
            type.append(advance().getValue());
            match(BSLToken.TokenType.OP_MULTIPLY);
        }
        
        return type.toString().trim();
    }
    
    /**
     * True for a built-in type, for const, and for any identifier, so it cannot tell a type name
     * from a variable. parseStatement adds lookahead for identifiers; parseDeclaration, class and
     * struct bodies and sizeof do not.
     */
    private boolean isTypeStart(BSLToken token) {
        return token.isDataType() || token.getType() == BSLToken.TokenType.IDENTIFIER ||
               token.getType() == BSLToken.TokenType.KW_CONST;
    }
    
    /**
     * Extends the token's own modifier test with virtual and override.
     */
    private boolean isModifier(BSLToken token) {
        return token.isModifier() || token.getType() == BSLToken.TokenType.KW_VIRTUAL ||
               token.getType() == BSLToken.TokenType.KW_OVERRIDE;
    }
    
    /**
     * The eleven assignment forms that parseAssignment handles. == and != are not among them and
     * are read by parseEquality.
     */
    private boolean isAssignmentOperator(BSLToken token) {
        BSLToken.TokenType type = token.getType();
        return type == BSLToken.TokenType.OP_ASSIGN ||
               type == BSLToken.TokenType.OP_PLUS_ASSIGN ||
               type == BSLToken.TokenType.OP_MINUS_ASSIGN ||
               type == BSLToken.TokenType.OP_MULTIPLY_ASSIGN ||
               type == BSLToken.TokenType.OP_DIVIDE_ASSIGN ||
               type == BSLToken.TokenType.OP_MODULO_ASSIGN ||
               type == BSLToken.TokenType.OP_AND_ASSIGN ||
               type == BSLToken.TokenType.OP_OR_ASSIGN ||
               type == BSLToken.TokenType.OP_XOR_ASSIGN ||
               type == BSLToken.TokenType.OP_LSHIFT_ASSIGN ||
               type == BSLToken.TokenType.OP_RSHIFT_ASSIGN;
    }
    
    /**
     * Decides whether '(' begins a cast by peeking at exactly "( type )": a data type or
     * identifier followed directly by ')'. The cursor is always restored, so the caller re-reads
     * the '(' itself. An identifier counts as a type only when an operand follows the ')', so
     * "return(x);" and "(x)-y" stay plain expressions.
     */
    private boolean isTypeLookahead() {
        // saved and restoreTo both hold the position of the '('. Every result, true or false,
        // leaves the cursor back there.
        int saved = current;
        if (!check(BSLToken.TokenType.LPAREN)) return false;
        int restoreTo = current;
        try {
            advance(); // (
            if (peek().isDataType() || check(BSLToken.TokenType.IDENTIFIER)) {
                boolean builtinType = peek().isDataType();
                advance(); // type
                // "(name)" followed by ';', ',', ')' or an operator is a parenthesised value, as
                // in return(x); only a built-in type or an operand after ')' makes it a cast.
                BSLToken after = peekAt(1);
                // Worked cases: `(double)-1` is a cast because double is built in, even though '-'
                // follows. `(Foo)bar` is a cast because an identifier follows. `(x)*y` is not,
                // because '*' is neither a literal, an identifier nor '('.
                boolean operandFollows = after != null && (after.isLiteral() || after.getType() == BSLToken.TokenType.IDENTIFIER
                    || after.getType() == BSLToken.TokenType.LPAREN);
                if (check(BSLToken.TokenType.RPAREN) && (builtinType || operandFollows)) {
                    current = restoreTo;
                    return true;
                }
            }
        } catch (Exception e) {
            // Not a cast
        }
        // Every false path, including an exception thrown from the peeks, ends here with the
        // cursor back at the '('.
        current = saved;
        return false;
    }
    
    /**
     * Skips the rest of the source line of the token just consumed; this is how unknown directives
     * are dropped.
     */
    private void skipToEndOfLine() {
        int line = previous().getLine();
        while (!isAtEnd() && peek().getLine() == line) {
            advance();
        }
    }
    
    /**
     * Error recovery. It always discards the current token first, then stops just after a ';' or
     * just before a class, struct, enum, for, while, if, return, #property, #include or built-in
     * type token. For `int = 5; int y;`, failing at '=' skips '=', 5 and ';', and parsing resumes
     * at the second int.
     */
    private void synchronize() {
        advance();
        while (!isAtEnd()) {
            if (previous().getType() == BSLToken.TokenType.SEMICOLON) return;
            switch (peek().getType()) {
                case KW_CLASS, KW_STRUCT, KW_ENUM, KW_FOR, KW_WHILE, KW_IF, KW_RETURN,
                     PP_PROPERTY, PP_INCLUDE:
                    return;
                default:
                    if (peek().isDataType()) return;
                    advance();
            }
        }
    }
    
    // ==================== Token Navigation ====================
    
    private boolean isAtEnd() {
        // Only the EOF token's type marks the end; the list size is never consulted.
        return peek().getType() == BSLToken.TokenType.EOF;
    }
    
    /**
     * Reads at the cursor without a bounds check, relying on the EOF token to keep the cursor in
     * range.
     */
    private BSLToken peek() {
        return tokens.get(current);
    }
    
    /**
     * Returns null past the end of the list instead of throwing.
     */
    private BSLToken peekNext() {
        if (current + 1 < tokens.size()) return tokens.get(current + 1);
        return null;
    }
    
    /**
     * peekAt(0) is the same as peek and peekAt(1) the same as peekNext.
     */
    private BSLToken peekAt(int offset) {
        if (current + offset < tokens.size()) return tokens.get(current + offset);
        return null;
    }
    
    private BSLToken previous() {
        // Throws when nothing has been consumed yet, so it is used only after an advance or a
        // successful match.
        return tokens.get(current - 1);
    }
    
    /**
     * Moves forward one token except at EOF and returns the token it moved over. At EOF it returns
     * the last token before EOF, not the EOF token.
     */
    private BSLToken advance() {
        if (!isAtEnd()) current++;
        return previous();
    }
    
    /**
     * Always false at EOF, even when asked for EOF, so loops that test with check stop there.
     */
    private boolean check(BSLToken.TokenType type) {
        if (isAtEnd()) return false;
        return peek().getType() == type;
    }
    
    /**
     * Tries the given types in order and consumes the first one that matches. On no match the
     * cursor does not move.
     */
    private boolean match(BSLToken.TokenType... types) {
        for (BSLToken.TokenType type : types) {
            if (check(type)) {
                advance();
                return true;
            }
        }
        return false;
    }
    
    /**
     * Consumes the expected token and returns it, or throws a ParseException positioned at the
     * current token.
     */
    private BSLToken consume(BSLToken.TokenType type, String message) {
        if (check(type)) return advance();
        throw error(message);
    }
    
    /**
     * Builds the exception but does not throw it, so callers write `throw error(...)` and the
     * compiler treats that branch as ending there.
     */
    private ParseException error(String message) {
        BSLToken token = peek();
        return new ParseException(message, token.getLine(), token.getColumn());
    }
    
    public List<ParserError> getErrors() {
        // Returns the internal list itself, not a copy, so it grows if parse runs again, and
        // changes made through it change the parser's list.
        return errors;
    }
    
    public boolean hasErrors() {
        // True once any error has been recorded. It is never cleared.
        return !errors.isEmpty();
    }
    
    /**
     * Parser error.
     */
    public static class ParserError {
        /**
         * Immutable record of one syntax error: its message and the line and column of the token
         * where it was found.
         */
        private final String message;
        private final int line;
        private final int column;
        
        public ParserError(String message, int line, int column) {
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
    
    /**
     * Internal exception for parse errors.
     */
    private static class ParseException extends RuntimeException {
        /**
         * The exception is unchecked, so it unwinds through every parse method without throws
         * clauses until parse catches it. These fields carry its position into a ParserError.
         */
        final int line, column;
        ParseException(String message, int line, int column) {
            super(message);
            this.line = line;
            this.column = column;
        }
    }
}
