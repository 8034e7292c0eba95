/*
 * Holds one lexical unit of BSL source as an immutable value: a kind from the TokenType enum, its
 * text, and where it sits in the source as line, column and character offset. The category checks
 * work in two ways. Some test the enum constant's name by prefix or suffix (KW_, OP_, PP_,
 * _LITERAL). Others compare against fixed lists of constants. So renaming or adding a constant
 * changes which checks it passes. Two static factories build end-of-input and unrecognised tokens.
 */
package com.zalronix.bsl.core;

/**
 * BSL Token представляет лексическую единицу языка BSL
 * Хранит тип, значение, позицию токена в коде
 */
public class BSLToken {
    
    /**
     * The name prefixes carry meaning: isKeyword, isOperator, isPreprocessor and isLiteral read
     * them from name(), so a new constant must follow the same naming to be classified. KW_TRUE
     * and KW_FALSE are keywords while BOOL_LITERAL is a literal, so the two kinds are told apart
     * only by which constant the caller picks.
     */
    public enum TokenType {
        // Литералы
        INTEGER_LITERAL,    // целое число
        DOUBLE_LITERAL,     // 10.5
        STRING_LITERAL,     // "string"
        CHAR_LITERAL,       // 'A'
        BOOL_LITERAL,       // true, false
        COLOR_LITERAL,      // цвет
        DATETIME_LITERAL,   // дата и время
        
        // Идентификаторы и ключевые слова
        IDENTIFIER,         // переменные, функции, классы
        
        // Типы данных
        KW_VOID,            // void
        KW_BOOL,            // bool
        KW_CHAR,            // char
        KW_UCHAR,           // uchar (unsigned char)
        KW_SHORT,           // short
        KW_USHORT,          // ushort (unsigned short)
        KW_INT,             // int
        KW_UINT,            // uint (unsigned int)
        KW_LONG,            // long
        KW_ULONG,           // ulong (unsigned long)
        KW_FLOAT,           // float
        KW_DOUBLE,          // double
        KW_STRING,          // string
        KW_DATETIME,        // datetime
        KW_COLOR,           // color
        
        // Модификаторы
        KW_CONST,           // const
        KW_STATIC,          // static
        KW_INPUT,           // input
        KW_SINPUT,          // sinput
        KW_EXTERN,          // extern
        
        // Управляющие конструкции
        KW_IF,              // if
        KW_ELSE,            // else
        KW_SWITCH,          // switch
        KW_CASE,            // case
        KW_DEFAULT,         // default
        KW_FOR,             // for
        KW_WHILE,           // while
        KW_DO,              // do
        KW_BREAK,           // break
        KW_CONTINUE,        // continue
        KW_RETURN,          // return
        
        // ООП конструкции
        KW_CLASS,           // class
        KW_STRUCT,          // struct
        KW_ENUM,            // enum
        KW_PUBLIC,          // public
        KW_PRIVATE,         // private
        KW_PROTECTED,       // protected
        KW_VIRTUAL,         // virtual
        KW_OVERRIDE,        // override
        KW_NEW,             // new
        KW_DELETE,          // delete
        KW_THIS,            // this
        KW_OPERATOR,        // operator
        KW_TEMPLATE,        // template
        KW_TYPENAME,        // typename
        
        // Специальные конструкции
        KW_NULL,            // null
        KW_TRUE,            // true
        KW_FALSE,           // false
        KW_SIZEOF,          // sizeof(...)
        
        // Свойства и директивы
        PP_PROPERTY,        // #property
        PP_DEFINE,          // #define
        PP_UNDEF,           // #undef
        PP_INCLUDE,         // #include
        PP_IMPORT,          // #import
        PP_IFDEF,           // #ifdef
        PP_IFNDEF,          // #ifndef
        PP_ELSE,            // #else
        PP_ENDIF,           // #endif
        PP_RESOURCE,        // #resource
        
        // Операторы
        OP_PLUS,            // +
        OP_MINUS,           // -
        OP_MULTIPLY,        // *
        OP_DIVIDE,          // /
        OP_MODULO,          // %
        OP_INCREMENT,       // ++
        OP_DECREMENT,       // --
        
        OP_ASSIGN,          // =
        OP_PLUS_ASSIGN,     // +=
        OP_MINUS_ASSIGN,    // -=
        OP_MULTIPLY_ASSIGN, // *=
        OP_DIVIDE_ASSIGN,   // /=
        OP_MODULO_ASSIGN,   // %=
        OP_AND_ASSIGN,      // &=
        OP_OR_ASSIGN,       // |=
        OP_XOR_ASSIGN,      // ^=
        OP_LSHIFT_ASSIGN,   // <<=
        OP_RSHIFT_ASSIGN,   // >>=
        
        OP_EQUAL,           // ==
        OP_NOT_EQUAL,       // !=
        OP_LESS,            // <
        OP_GREATER,         // >
        OP_LESS_EQUAL,      // <=
        OP_GREATER_EQUAL,   // >=
        
        OP_LOGICAL_AND,     // &&
        OP_LOGICAL_OR,      // ||
        OP_LOGICAL_NOT,     // !
        
        OP_BITWISE_AND,     // &
        OP_BITWISE_OR,      // |
        OP_BITWISE_XOR,     // ^
        OP_BITWISE_NOT,     // ~
        OP_LEFT_SHIFT,      // <<
        OP_RIGHT_SHIFT,     // >>
        
        OP_TERNARY_Q,       // ?
        OP_TERNARY_C,       // :
        OP_SCOPE,           // ::
        OP_MEMBER,          // .
        OP_POINTER,         // ->
        
        // Разделители
        LPAREN,             // (
        RPAREN,             // )
        LBRACE,             // {
        RBRACE,             // }
        LBRACKET,           // [
        RBRACKET,           // ]
        SEMICOLON,          // ;
        COMMA,              // ,
        
        // Комментарии
        COMMENT_SINGLE,     // //
        COMMENT_MULTI_START,// /*
        COMMENT_MULTI_END,  // */
        
        // Специальные
        NEWLINE,            // \n
        WHITESPACE,         // пробелы, табы
        EOF,                // конец файла
        UNKNOWN             // неизвестный токен
    }
    
    /**
     * All fields are final and set once in the constructor, so a token cannot change after it is
     * built.
     */
    private final TokenType type;
    private final String value;
    private final int line;
    private final int column;
    /**
     * Stored exactly as given; nothing checks that line, column and position agree with each other
     * or are non-negative.
     */
    private final int position;
    
    /**
     * No validation is done. A null type is accepted here, but the prefix-based checks would then
     * throw NullPointerException from type.name(), while the list-based checks just return false.
     */
    public BSLToken(TokenType type, String value, int line, int column, int position) {
        this.type = type;
        this.value = value;
        this.line = line;
        this.column = column;
        this.position = position;
    }
    
    // Геттеры
    public TokenType getType() { return type; }
    public String getValue() { return value; }
    public int getLine() { return line; }
    public int getColumn() { return column; }
    public int getPosition() { return position; }
    
    // Вспомогательные методы
    public boolean isKeyword() {
        // Tests the constant's name, so every KW_ constant counts: data types, modifiers, access
        // modifiers, KW_NULL, KW_TRUE and KW_SIZEOF all return true, and IDENTIFIER returns false.
        return type.name().startsWith("KW_");
    }
    
    public boolean isOperator() {
        // Covers all OP_ constants, including ?, :, :: and ->. Brackets, semicolon and comma are
        // not included; they are reported by isDelimiter instead.
        return type.name().startsWith("OP_");
    }
    
    public boolean isPreprocessor() {
        // True for the ten PP_ directive kinds, from #property through #resource.
        return type.name().startsWith("PP_");
    }
    
    public boolean isLiteral() {
        // Uses a suffix rather than a prefix, so it matches the seven *_LITERAL kinds; KW_TRUE and
        // KW_NULL stay false here even though they denote values.
        return type.name().endsWith("_LITERAL");
    }
    
    public boolean isDelimiter() {
        // An explicit list of eight kinds. A new delimiter constant has to be added here by hand,
        // because no prefix marks this group.
        return type == TokenType.LPAREN || type == TokenType.RPAREN ||
               type == TokenType.LBRACE || type == TokenType.RBRACE ||
               type == TokenType.LBRACKET || type == TokenType.RBRACKET ||
               type == TokenType.SEMICOLON || type == TokenType.COMMA;
    }
    
    public boolean isDataType() {
        // Checks the fifteen built-in type keywords from void to color. Any token true here is
        // also true for isKeyword, so callers that need the narrower meaning should test this
        // first.
        return type == TokenType.KW_VOID || type == TokenType.KW_BOOL ||
               type == TokenType.KW_CHAR || type == TokenType.KW_UCHAR ||
               type == TokenType.KW_SHORT || type == TokenType.KW_USHORT ||
               type == TokenType.KW_INT || type == TokenType.KW_UINT ||
               type == TokenType.KW_LONG || type == TokenType.KW_ULONG ||
               type == TokenType.KW_FLOAT || type == TokenType.KW_DOUBLE ||
               type == TokenType.KW_STRING || type == TokenType.KW_DATETIME ||
               type == TokenType.KW_COLOR;
    }
    
    public boolean isModifier() {
        // Five storage and input modifiers. Access modifiers are kept apart in isAccessModifier,
        // so public returns false here.
        return type == TokenType.KW_CONST || type == TokenType.KW_STATIC ||
               type == TokenType.KW_INPUT || type == TokenType.KW_SINPUT ||
               type == TokenType.KW_EXTERN;
    }
    
    public boolean isAccessModifier() {
        // Only public, private and protected; virtual and override are not counted.
        return type == TokenType.KW_PUBLIC || type == TokenType.KW_PRIVATE ||
               type == TokenType.KW_PROTECTED;
    }
    
    @Override
    public String toString() {
        // Leaves out position; a null value prints as 'null' inside the quotes.
        return String.format("Token[%s, '%s', line=%d, col=%d]", 
                           type, value, line, column);
    }
    
    // Вспомогательные методы для создания токенов
    public static BSLToken eof(int line, int column, int position) {
        // The caller passes the location where input ran out; the token carries no text.
        return new BSLToken(TokenType.EOF, "", line, column, position);
    }
    
    public static BSLToken unknown(String value, int line, int column, int position) {
        // Keeps the unmatched text and its location, so later stages can report it.
        return new BSLToken(TokenType.UNKNOWN, value, line, column, position);
    }
}
