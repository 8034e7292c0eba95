/*
 * Defines the syntax tree for BSL source as node classes with final fields, which the parser
 * creates and the interpreter walks. Every node records the line and column where it starts. Most
 * nodes pass control back to a visitor through accept, which calls the one visit method matching
 * the node's own class. Parameters, enum values and switch cases instead return null from accept,
 * so a visitor reads them through their parent's getters. Each constructor stores its child nodes,
 * lists and strings exactly as given, so the shape of the tree depends on whatever builds it.
 */
package com.zalronix.bsl.core;

import java.util.List;

/**
 * Узлы AST языка BSL.
 * BSLParser строит дерево из этих узлов, BSLInterpreter обходит его через ASTVisitor.
 */
public class BSLASTNodes {

    /**
     * Посетитель узлов AST: один метод на каждый исполняемый узел.
     */
    public interface ASTVisitor<T> {
        /**
         * Each node's accept names exactly one of these methods. Adding a node class therefore
         * means adding a method here and implementing it in every visitor, or the node cannot
         * dispatch. The type parameter lets one tree be walked by visitors that produce different
         * kinds of results.
         */
        T visitProgram(ProgramNode node);
        T visitVariableDeclaration(VariableDeclarationNode node);
        T visitFunctionDeclaration(FunctionDeclarationNode node);
        T visitClassDeclaration(ClassDeclarationNode node);
        T visitStructDeclaration(StructDeclarationNode node);
        T visitEnumDeclaration(EnumDeclarationNode node);
        T visitPropertyDirective(PropertyDirectiveNode node);
        T visitIncludeDirective(IncludeDirectiveNode node);
        T visitDefineDirective(DefineDirectiveNode node);
        T visitBlock(BlockNode node);
        T visitExpressionStatement(ExpressionStatementNode node);
        T visitIfStatement(IfStatementNode node);
        T visitForStatement(ForStatementNode node);
        T visitWhileStatement(WhileStatementNode node);
        T visitDoWhileStatement(DoWhileStatementNode node);
        T visitSwitchStatement(SwitchStatementNode node);
        T visitReturnStatement(ReturnStatementNode node);
        T visitBreakStatement(BreakStatementNode node);
        T visitContinueStatement(ContinueStatementNode node);
        T visitBinaryExpression(BinaryExpressionNode node);
        T visitUnaryExpression(UnaryExpressionNode node);
        T visitTernaryExpression(TernaryExpressionNode node);
        T visitAssignmentExpression(AssignmentExpressionNode node);
        T visitCallExpression(CallExpressionNode node);
        T visitMemberExpression(MemberExpressionNode node);
        T visitIndexExpression(IndexExpressionNode node);
        T visitIdentifier(IdentifierNode node);
        T visitLiteral(LiteralNode node);
        T visitArrayLiteral(ArrayLiteralNode node);
        T visitNewExpression(NewExpressionNode node);
        T visitCastExpression(CastExpressionNode node);
        T visitSizeofExpression(SizeofExpressionNode node);
    }

    /**
     * Базовый узел: позиция в исходном тексте и приём посетителя.
     */
    public abstract static class ASTNode {
        /**
         * Set once by the constructor and never changed. Only the line has a getter, so code
         * working from this tree can report lines but not columns.
         */
        private final int line;
        private final int column;

        protected ASTNode(int line, int column) {
            this.line = line;
            this.column = column;
        }

        public int getLine() { return line; }

        /**
         * Second half of double dispatch: each concrete node calls its own visit method, so a
         * visitor learns the node's exact type without instanceof checks or casts.
         */
        public abstract <T> T accept(ASTVisitor<T> visitor);
    }

    /**
     * Корень дерева: все объявления верхнего уровня одного файла.
     */
    public static class ProgramNode extends ASTNode {
        private final String fileName;
        /**
         * Top-level declarations are kept in the order of the list passed in. The constructor
         * stores that list itself rather than a copy, so later changes to it show up in the node.
         */
        private final List<ASTNode> declarations;

        public ProgramNode(String fileName, List<ASTNode> declarations) {
            super(1, 1);
            this.fileName = fileName;
            this.declarations = declarations;
        }

        public List<ASTNode> getDeclarations() { return declarations; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitProgram(this); }
    }

    /**
     * Holds a property directive as two raw strings; the value is not parsed into a node, so any
     * meaning it has is decided by whoever reads it.
     */
    public static class PropertyDirectiveNode extends ASTNode {
        private final String name;
        private final String value;

        public PropertyDirectiveNode(int line, int column, String name, String value) {
            super(line, column);
            this.name = name;
            this.value = value;
        }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitPropertyDirective(this); }
    }

    public static class IncludeDirectiveNode extends ASTNode {
        private final String path;
        private final boolean system;

        /**
         * The path is kept as plain text and system is a flag fixed at construction; nothing here
         * resolves or opens the file.
         */
        public IncludeDirectiveNode(int line, int column, String path, boolean system) {
            super(line, column);
            this.path = path;
            this.system = system;
        }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitIncludeDirective(this); }
    }

    public static class DefineDirectiveNode extends ASTNode {
        private final String name;
        /**
         * The defined value stays raw text rather than an expression node, so any evaluation
         * happens wherever getDefineValue is read.
         */
        private final String defineValue;

        public DefineDirectiveNode(int line, int column, String name, String defineValue) {
            super(line, column);
            this.name = name;
            this.defineValue = defineValue;
        }

        public String getName() { return name; }
        public String getDefineValue() { return defineValue; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitDefineDirective(this); }
    }

    public static class FunctionDeclarationNode extends ASTNode {
        /**
         * Return type and modifiers are plain strings, so type names are not resolved while the
         * tree is built. Parameters are ParameterNode children that a visitor reads through
         * getParameters, because those children do not dispatch themselves.
         */
        private final String returnType;
        private final String name;
        private final List<ParameterNode> parameters;
        private final BlockNode body;
        private final List<String> modifiers;

        public FunctionDeclarationNode(int line, int column, String returnType, String name, List<ParameterNode> parameters, BlockNode body, List<String> modifiers) {
            super(line, column);
            this.returnType = returnType;
            this.name = name;
            this.parameters = parameters;
            this.body = body;
            this.modifiers = modifiers;
        }

        public String getReturnType() { return returnType; }
        public String getName() { return name; }
        public List<ParameterNode> getParameters() { return parameters; }
        public BlockNode getBody() { return body; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitFunctionDeclaration(this); }
    }

    public static class ParameterNode extends ASTNode {
        private final String type;
        private final String name;
        /**
         * The default is an expression node, not a computed value, so it yields whatever that node
         * evaluates to when a visitor evaluates it.
         */
        private final ASTNode defaultValue;
        private final boolean reference;
        private final boolean constant;

        /**
         * reference and constant are independent flags, so one parameter can carry both, either,
         * or neither.
         */
        public ParameterNode(int line, int column, String type, String name, ASTNode defaultValue, boolean reference, boolean constant) {
            super(line, column);
            this.type = type;
            this.name = name;
            this.defaultValue = defaultValue;
            this.reference = reference;
            this.constant = constant;
        }

        public String getType() { return type; }
        public String getName() { return name; }
        public ASTNode getDefaultValue() { return defaultValue; }
        public boolean isReference() { return reference; }

        /** Не посещается: интерпретатор читает этот узел через геттеры родителя. */
        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return null; }
    }

    public static class VariableDeclarationNode extends ASTNode {
        /**
         * One class covers both scalar and array declarations: array marks the array form,
         * arraySize holds the size as an expression node, and initializer holds the starting value
         * expression.
         */
        private final String type;
        private final String name;
        private final ASTNode initializer;
        private final List<String> modifiers;
        private final boolean array;
        private final ASTNode arraySize;

        public VariableDeclarationNode(int line, int column, String type, String name, ASTNode initializer, List<String> modifiers, boolean array, ASTNode arraySize) {
            super(line, column);
            this.type = type;
            this.name = name;
            this.initializer = initializer;
            this.modifiers = modifiers;
            this.array = array;
            this.arraySize = arraySize;
        }

        public String getType() { return type; }
        public String getName() { return name; }
        public ASTNode getInitializer() { return initializer; }
        public List<String> getModifiers() { return modifiers; }
        public boolean isArray() { return array; }
        public ASTNode getArraySize() { return arraySize; }

        /** input, sinput и extern делают переменную внешним параметром. */
        public boolean isInput() {
            // A null modifier list gives false instead of throwing. A list such as ["static",
            // "input"] gives true, because any one of the three words is enough; the match is
            // exact and case-sensitive.
            return modifiers != null && (modifiers.contains("input") || modifiers.contains("sinput")
                || modifiers.contains("extern"));
        }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitVariableDeclaration(this); }
    }

    public static class ArrayLiteralNode extends ASTNode {
        /**
         * Elements are expression nodes in list order; the node holds the expressions, not values
         * evaluated from them.
         */
        private final List<ASTNode> elements;

        public ArrayLiteralNode(int line, int column, List<ASTNode> elements) {
            super(line, column);
            this.elements = elements;
        }

        public List<ASTNode> getElements() { return elements; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitArrayLiteral(this); }
    }

    public static class ClassDeclarationNode extends ASTNode {
        private final String name;
        /**
         * The base class is only a name string. Members are a general ASTNode list, so fields,
         * methods and other declarations share it in the given order.
         */
        private final String baseClass;
        private final List<ASTNode> members;

        public ClassDeclarationNode(int line, int column, String name, String baseClass, List<ASTNode> members) {
            super(line, column);
            this.name = name;
            this.baseClass = baseClass;
            this.members = members;
        }

        public String getName() { return name; }
        public String getBaseClass() { return baseClass; }
        public List<ASTNode> getMembers() { return members; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitClassDeclaration(this); }
    }

    public static class StructDeclarationNode extends ASTNode {
        private final String name;
        /**
         * Unlike class members, fields are typed as VariableDeclarationNode, so a struct body in
         * this tree can only hold variable declarations.
         */
        private final List<VariableDeclarationNode> fields;

        public StructDeclarationNode(int line, int column, String name, List<VariableDeclarationNode> fields) {
            super(line, column);
            this.name = name;
            this.fields = fields;
        }

        public String getName() { return name; }
        public List<VariableDeclarationNode> getFields() { return fields; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitStructDeclaration(this); }
    }

    public static class EnumDeclarationNode extends ASTNode {
        private final String name;
        /**
         * Values are EnumValueNode children, which do not dispatch through accept, so an enum
         * visitor has to walk this list itself.
         */
        private final List<EnumValueNode> values;

        public EnumDeclarationNode(int line, int column, String name, List<EnumValueNode> values) {
            super(line, column);
            this.name = name;
            this.values = values;
        }

        public List<EnumValueNode> getValues() { return values; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitEnumDeclaration(this); }
    }

    public static class EnumValueNode extends ASTNode {
        private final String name;
        /**
         * The value is an expression node rather than a number, so numbering an enum is left to
         * whoever evaluates it.
         */
        private final ASTNode value;

        public EnumValueNode(int line, int column, String name, ASTNode value) {
            super(line, column);
            this.name = name;
            this.value = value;
        }

        public String getName() { return name; }
        public ASTNode getValue() { return value; }

        /** Не посещается: интерпретатор читает этот узел через геттеры родителя. */
        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return null; }
    }

    public static class BlockNode extends ASTNode {
        /**
         * Statements are held as a general ASTNode list, so declarations, nested blocks and
         * expression statements can be mixed in one block in their given order.
         */
        private final List<ASTNode> statements;

        public BlockNode(int line, int column, List<ASTNode> statements) {
            super(line, column);
            this.statements = statements;
        }

        public List<ASTNode> getStatements() { return statements; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitBlock(this); }
    }

    public static class ExpressionStatementNode extends ASTNode {
        /**
         * Wraps an expression used as a statement. This gives visitors a separate hook for
         * statement position, while the expression is reached through getExpression.
         */
        private final ASTNode expression;

        public ExpressionStatementNode(int line, int column, ASTNode expression) {
            super(line, column);
            this.expression = expression;
        }

        public ASTNode getExpression() { return expression; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitExpressionStatement(this); }
    }

    public static class IfStatementNode extends ASTNode {
        /**
         * The branches are typed as ASTNode, so each one can be a BlockNode or a single statement.
         */
        private final ASTNode condition;
        private final ASTNode thenBranch;
        private final ASTNode elseBranch;

        public IfStatementNode(int line, int column, ASTNode condition, ASTNode thenBranch, ASTNode elseBranch) {
            super(line, column);
            this.condition = condition;
            this.thenBranch = thenBranch;
            this.elseBranch = elseBranch;
        }

        public ASTNode getCondition() { return condition; }
        public ASTNode getThenBranch() { return thenBranch; }
        public ASTNode getElseBranch() { return elseBranch; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitIfStatement(this); }
    }

    public static class ForStatementNode extends ASTNode {
        /**
         * All four parts are general nodes, so the initializer slot can hold a variable
         * declaration as well as an expression.
         */
        private final ASTNode initializer;
        private final ASTNode condition;
        private final ASTNode update;
        private final ASTNode body;

        public ForStatementNode(int line, int column, ASTNode initializer, ASTNode condition, ASTNode update, ASTNode body) {
            super(line, column);
            this.initializer = initializer;
            this.condition = condition;
            this.update = update;
            this.body = body;
        }

        public ASTNode getInitializer() { return initializer; }
        public ASTNode getCondition() { return condition; }
        public ASTNode getUpdate() { return update; }
        public ASTNode getBody() { return body; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitForStatement(this); }
    }

    public static class WhileStatementNode extends ASTNode {
        private final ASTNode condition;
        private final ASTNode body;

        public WhileStatementNode(int line, int column, ASTNode condition, ASTNode body) {
            super(line, column);
            this.condition = condition;
            this.body = body;
        }

        public ASTNode getCondition() { return condition; }
        public ASTNode getBody() { return body; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitWhileStatement(this); }
    }

    public static class DoWhileStatementNode extends ASTNode {
        /**
         * Has the same parts as WhileStatementNode but is its own class with its own visit method,
         * so a visitor can run the body before the first test of the condition.
         */
        private final ASTNode body;
        private final ASTNode condition;

        public DoWhileStatementNode(int line, int column, ASTNode body, ASTNode condition) {
            super(line, column);
            this.body = body;
            this.condition = condition;
        }

        public ASTNode getBody() { return body; }
        public ASTNode getCondition() { return condition; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitDoWhileStatement(this); }
    }

    public static class SwitchStatementNode extends ASTNode {
        /**
         * Cases are kept in list order. A default branch is an ordinary CaseNode, so finding it
         * means scanning the list for isDefault.
         */
        private final ASTNode expression;
        private final List<CaseNode> cases;

        public SwitchStatementNode(int line, int column, ASTNode expression, List<CaseNode> cases) {
            super(line, column);
            this.expression = expression;
            this.cases = cases;
        }

        public ASTNode getExpression() { return expression; }
        public List<CaseNode> getCases() { return cases; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitSwitchStatement(this); }
    }

    public static class CaseNode extends ASTNode {
        private final ASTNode value;
        /**
         * Each case owns its statement list, and the node itself implies no break between cases;
         * what follows the end of a case is decided by the visitor.
         */
        private final List<ASTNode> statements;

        public CaseNode(int line, int column, ASTNode value, List<ASTNode> statements) {
            super(line, column);
            this.value = value;
            this.statements = statements;
        }

        public ASTNode getValue() { return value; }
        public List<ASTNode> getStatements() { return statements; }

        /** Ветка default не имеет значения. */
        public boolean isDefault() { return value == null; }

        /** Не посещается: интерпретатор читает этот узел через геттеры родителя. */
        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return null; }
    }

    public static class ReturnStatementNode extends ASTNode {
        /**
         * Holds the returned expression. Leaving the function is left to the visitor that handles
         * this node.
         */
        private final ASTNode value;

        public ReturnStatementNode(int line, int column, ASTNode value) {
            super(line, column);
            this.value = value;
        }

        public ASTNode getValue() { return value; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitReturnStatement(this); }
    }

    public static class BreakStatementNode extends ASTNode {
        /**
         * Carries only its position; which loop or switch it exits is decided by the visitor's own
         * state.
         */
        public BreakStatementNode(int line, int column) {
            super(line, column);
        }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitBreakStatement(this); }
    }

    public static class ContinueStatementNode extends ASTNode {
        /**
         * Carries only its position, like BreakStatementNode; which loop it continues is decided
         * by the visitor.
         */
        public ContinueStatementNode(int line, int column) {
            super(line, column);
        }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitContinueStatement(this); }
    }

    public static class AssignmentExpressionNode extends ASTNode {
        private final ASTNode target;
        /**
         * The operator is kept as its text, so plain and compound assignment share this single
         * node type, and the target is any node a visitor can write through.
         */
        private final String operator;
        private final ASTNode value;

        public AssignmentExpressionNode(int line, int column, ASTNode target, String operator, ASTNode value) {
            super(line, column);
            this.target = target;
            this.operator = operator;
            this.value = value;
        }

        public ASTNode getTarget() { return target; }
        public String getOperator() { return operator; }
        public ASTNode getValue() { return value; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitAssignmentExpression(this); }
    }

    public static class TernaryExpressionNode extends ASTNode {
        /**
         * Keeps both result branches as separate nodes, so a visitor can evaluate only the branch
         * the condition selects.
         */
        private final ASTNode condition;
        private final ASTNode trueExpr;
        private final ASTNode falseExpr;

        public TernaryExpressionNode(int line, int column, ASTNode condition, ASTNode trueExpr, ASTNode falseExpr) {
            super(line, column);
            this.condition = condition;
            this.trueExpr = trueExpr;
            this.falseExpr = falseExpr;
        }

        public ASTNode getCondition() { return condition; }
        public ASTNode getTrueExpr() { return trueExpr; }
        public ASTNode getFalseExpr() { return falseExpr; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitTernaryExpression(this); }
    }

    public static class BinaryExpressionNode extends ASTNode {
        private final ASTNode left;
        /**
         * The operator is only its source text, for example "+" or "&&", so a visitor has to tell
         * operators apart by comparing strings.
         */
        private final String operator;
        private final ASTNode right;

        public BinaryExpressionNode(int line, int column, ASTNode left, String operator, ASTNode right) {
            super(line, column);
            this.left = left;
            this.operator = operator;
            this.right = right;
        }

        public ASTNode getLeft() { return left; }
        public String getOperator() { return operator; }
        public ASTNode getRight() { return right; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitBinaryExpression(this); }
    }

    public static class UnaryExpressionNode extends ASTNode {
        private final String operator;
        private final ASTNode operand;
        /**
         * The same operator text is used in both positions, so only this flag tells ++x from x++.
         */
        private final boolean prefix;

        public UnaryExpressionNode(int line, int column, String operator, ASTNode operand, boolean prefix) {
            super(line, column);
            this.operator = operator;
            this.operand = operand;
            this.prefix = prefix;
        }

        public String getOperator() { return operator; }
        public ASTNode getOperand() { return operand; }
        public boolean isPrefix() { return prefix; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitUnaryExpression(this); }
    }

    public static class SizeofExpressionNode extends ASTNode {
        /**
         * Holds both a type name and an expression, so a single class can represent either form of
         * sizeof.
         */
        private final String typeName;
        private final ASTNode expression;

        public SizeofExpressionNode(int line, int column, String typeName, ASTNode expression) {
            super(line, column);
            this.typeName = typeName;
            this.expression = expression;
        }

        public String getTypeName() { return typeName; }
        public ASTNode getExpression() { return expression; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitSizeofExpression(this); }
    }

    public static class NewExpressionNode extends ASTNode {
        /**
         * The class is named by text and its constructor arguments are expression nodes. Nothing
         * is looked up when the node is built.
         */
        private final String className;
        private final List<ASTNode> arguments;

        public NewExpressionNode(int line, int column, String className, List<ASTNode> arguments) {
            super(line, column);
            this.className = className;
            this.arguments = arguments;
        }

        public String getClassName() { return className; }
        public List<ASTNode> getArguments() { return arguments; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitNewExpression(this); }
    }

    public static class CastExpressionNode extends ASTNode {
        /**
         * The target type is a name string, resolved only when a visitor handles the cast.
         */
        private final String targetType;
        private final ASTNode expression;

        public CastExpressionNode(int line, int column, String targetType, ASTNode expression) {
            super(line, column);
            this.targetType = targetType;
            this.expression = expression;
        }

        public String getTargetType() { return targetType; }
        public ASTNode getExpression() { return expression; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitCastExpression(this); }
    }

    public static class CallExpressionNode extends ASTNode {
        /**
         * The callee is a general node rather than a name, so the thing being called can be an
         * identifier, a member access or any other expression.
         */
        private final ASTNode callee;
        private final List<ASTNode> arguments;

        public CallExpressionNode(int line, int column, ASTNode callee, List<ASTNode> arguments) {
            super(line, column);
            this.callee = callee;
            this.arguments = arguments;
        }

        public ASTNode getCallee() { return callee; }
        public List<ASTNode> getArguments() { return arguments; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitCallExpression(this); }
    }

    public static class IndexExpressionNode extends ASTNode {
        /**
         * Both the indexed object and the index are expression nodes, so chained forms such as
         * a[i][j] nest one IndexExpressionNode inside another.
         */
        private final ASTNode object;
        private final ASTNode index;

        public IndexExpressionNode(int line, int column, ASTNode object, ASTNode index) {
            super(line, column);
            this.object = object;
            this.index = index;
        }

        public ASTNode getObject() { return object; }
        public ASTNode getIndex() { return index; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitIndexExpression(this); }
    }

    public static class MemberExpressionNode extends ASTNode {
        /**
         * The member is a name string, while the object on its left is any expression node.
         */
        private final ASTNode object;
        private final String member;
        private final boolean arrow;

        public MemberExpressionNode(int line, int column, ASTNode object, String member, boolean arrow) {
            super(line, column);
            this.object = object;
            this.member = member;
            this.arrow = arrow;
        }

        public ASTNode getObject() { return object; }
        public String getMember() { return member; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitMemberExpression(this); }
    }

    public static class IdentifierNode extends ASTNode {
        /**
         * Only the name is stored; finding the variable, function or constant it refers to is left
         * to the visitor.
         */
        private final String name;

        public IdentifierNode(int line, int column, String name) {
            super(line, column);
            this.name = name;
        }

        public String getName() { return name; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitIdentifier(this); }
    }

    public static class LiteralNode extends ASTNode {
        /**
         * INTEGER: Long, DOUBLE: Double, STRING: String, CHAR: Character, BOOLEAN: Boolean,
         * COLOR и DATETIME: исходный текст литерала, NULL: null.
         */
        public enum LiteralType { INTEGER, DOUBLE, STRING, CHAR, BOOLEAN, COLOR, DATETIME, NULL }

        /**
         * The value is untyped, so a reader must check literalType before casting it; a NULL
         * literal also has a null value.
         */
        private final Object value;
        private final LiteralType literalType;

        public LiteralNode(int line, int column, Object value, LiteralType literalType) {
            super(line, column);
            this.value = value;
            this.literalType = literalType;
        }

        public Object getValue() { return value; }
        public LiteralType getLiteralType() { return literalType; }

        @Override
        public <T> T accept(ASTVisitor<T> visitor) { return visitor.visitLiteral(this); }
    }
}
