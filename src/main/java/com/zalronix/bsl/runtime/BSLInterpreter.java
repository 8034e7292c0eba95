/*
 * Runs a parsed BSL program by walking its AST as a visitor, where each visit method returns a
 * BSLValue. execute registers functions, classes, structs and enums in one pass, then runs
 * top-level variable declarations and directives in a second pass. The host then calls entry
 * points such as callOnInit, callOnTick or callOnCalculate, which find functions in the shared
 * BSLEnvironment and run them through executeFunction. Return, break and continue travel as
 * instance flags: statement visitors set them, blocks, loops and switches check and clear them,
 * and executeFunction saves and restores them around each call. Writes to variables, array
 * elements and object fields all go through assignToNode, which also refuses writes to a name that
 * still holds its const value.
 */
package com.zalronix.bsl.runtime;

import com.zalronix.bsl.core.BSLASTNodes.*;
import com.zalronix.bsl.core.BSLLexer;
import com.zalronix.bsl.core.BSLParser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Интерпретатор BSL - выполняет AST дерево
 * 
 * Использует паттерн Visitor для обхода AST
 * и выполнения кода.
 */
public class BSLInterpreter implements ASTVisitor<BSLValue> {

    /**
     * Holds every scope, variable, function, class and #define. execute and all later handler
     * calls share it, so globals and registrations made by execute are visible when callOnTick or
     * callOnCalculate runs.
     */
    private final BSLEnvironment environment;
    /**
     * Set by visitReturnStatement. Blocks and loops stop as soon as they see it. executeFunction
     * clears it before a body runs and restores the caller's value afterwards.
     */
    private boolean returnFlag = false;
    
    // Debug счетчик записей в массив b1
    private int b1WriteCount = 0;
    
    /**
     * Сбросить debug счетчики между тестами
     */
    public void resetDebugCounters() {
        // b1WriteCount is the only counter here. Resetting it also restarts the window in
        // assignToNode that logs the first three writes.
        b1WriteCount = 0;
    }
    
    /**
     * DEBUG: Получить счетчик b1 write для проверки
     */
    public int getB1WriteCount() {
        // Counts every indexed write to a variable named b1 since the last resetDebugCounters
        // call.
        return b1WriteCount;
    }
    /**
     * Holds the value of the most recent return. executeFunction reads it once the body finishes,
     * so a body that never returns yields the void value set just before it ran.
     */
    private BSLValue returnValue = BSLValue.voidValue();
    /**
     * Set by a break statement. The innermost loop or switch that sees it clears it, so outer
     * loops keep running.
     */
    private boolean breakFlag = false;
    /**
     * Set by a continue statement. It stops the rest of the current block. Each loop clears it
     * after running its body, so the next iteration, and in a for loop the update, still run.
     */
    private boolean continueFlag = false;
    
    // Отслеживание const переменных
    // Each const name maps to the value it was declared with, so a variable of the same name
    // elsewhere is not taken for the const.
    private final Map<String, BSLValue> constVars = new ConcurrentHashMap<>();

    // Functions registered as class methods, which may share a global slot with one another
    private final Set<BSLFunction> methodFunctions = Collections.newSetFromMap(new ConcurrentHashMap<>());

    /**
     * Создать интерпретатор с новым окружением
     */
    public BSLInterpreter() {
        this.environment = new BSLEnvironment();
    }

    /**
     * Создать интерпретатор с заданным окружением
     */
    public BSLInterpreter(BSLEnvironment environment) {
        // The environment is used as given, so functions and globals already defined in it are
        // visible to the program from the start.
        this.environment = environment;
    }

    /**
     * Получить окружение
     */
    public BSLEnvironment getEnvironment() {
        return environment;
    }

    /**
     * Выполнить программу
     */
    public BSLValue execute(ProgramNode program) {
        // Сначала регистрируем все функции, классы, структуры
        for (ASTNode decl : program.getDeclarations()) {
            // Registration follows source order. registerClass looks up the base class at the
            // moment it runs, so a base declared below its subclass has nothing copied into it.
            // Enum values and parameter defaults are also evaluated in this pass, before any
            // #define or global exists.
            if (decl instanceof FunctionDeclarationNode) {
                registerFunction((FunctionDeclarationNode) decl);
            } else if (decl instanceof ClassDeclarationNode) {
                registerClass((ClassDeclarationNode) decl);
            } else if (decl instanceof StructDeclarationNode) {
                registerStruct((StructDeclarationNode) decl);
            } else if (decl instanceof EnumDeclarationNode) {
                registerEnum((EnumDeclarationNode) decl);
            }
        }

        // Затем выполняем глобальные переменные
        
        for (ASTNode decl : program.getDeclarations()) {
            // "double a, b;" reaches here as a block of declarations.
            if (decl instanceof VariableDeclarationNode || decl instanceof BlockNode) {
                // Globals are evaluated only after every function is registered, so an initializer
                // can call a function declared anywhere in the file. A block arrives here for a
                // multi-name declaration and is run by visitBlock.
                decl.accept(this);
            } else if (decl instanceof PropertyDirectiveNode) {
                // visitPropertyDirective does nothing, so this branch has no effect.
                decl.accept(this); // Обрабатываем #property
            } else if (decl instanceof DefineDirectiveNode) {
                // #define directives run in source order alongside globals. A global initializer
                // that names a #define placed below it finds no define yet and falls through
                // visitIdentifier's other lookups.
                decl.accept(this); // Обрабатываем #define
            }
        }

        // Declaration results are discarded. Nothing here runs OnInit or any other handler; the
        // host calls those entry points separately.
        return BSLValue.voidValue();
    }

    /**
     * Вызвать OnInit (если есть)
     */
    public BSLValue callOnInit() {
        // OnInit takes priority, and init() is used only when no OnInit exists. The handler's own
        // return value is passed back to the host.
        BSLFunction onInit = environment.getFunction("OnInit");
        if (onInit != null) {
            return executeFunction(onInit, new BSLValue[0]);
        }
        // Иначе проверяем init()
        BSLFunction init = environment.getFunction("init");
        if (init != null) {
            return executeFunction(init, new BSLValue[0]);
        }
        return BSLValue.voidValue();
    }

    /**
     * Вызвать OnDeinit (если есть)
     */
    public BSLValue callOnDeinit(int reason) {
        // The reason code is wrapped as the single argument to OnDeinit.
        BSLFunction onDeinit = environment.getFunction("OnDeinit");
        if (onDeinit != null) {
            BSLValue[] args = new BSLValue[]{BSLValue.fromInt(reason)};
            return executeFunction(onDeinit, args);
        }
        // Иначе проверяем deinit()
        BSLFunction deinit = environment.getFunction("deinit");
        // The fallback deinit() is called with no arguments, so it never sees the reason.
        if (deinit != null) {
            return executeFunction(deinit, new BSLValue[0]);
        }
        return BSLValue.voidValue();
    }

    /**
     * Вызвать OnTick (если есть)
     */
    public BSLValue callOnTick() {
        // OnTick takes priority, and start() is used only when no OnTick exists. With neither
        // defined, the call yields void.
        BSLFunction onTick = environment.getFunction("OnTick");
        if (onTick != null) {
            return executeFunction(onTick, new BSLValue[0]);
        }
        // Иначе проверяем start()
        BSLFunction start = environment.getFunction("start");
        if (start != null) {
            return executeFunction(start, new BSLValue[0]);
        }
        return BSLValue.voidValue();
    }

    /**
     * Вызвать OnTimer (если есть)
     */
    public BSLValue callOnTimer() {
        // OnTimer has no fallback name. A missing OnTimer yields void through callFunction.
        return callFunction("OnTimer", new BSLValue[0]);
    }

    /**
     * Вызвать OnCalculate (9 параметров)
     */
    public BSLValue callOnCalculate(int ratesTotal, int prevCalculated,
                                    double[] time, double[] open, double[] high,
                                    double[] low, double[] close, long[] tickVolume,
                                    int[] spread) {
        // The arguments go in a fixed order: counts first, then the price, volume and spread
        // series. arrayToValue builds a fresh BSLValue array from each Java array on every call,
        // so writes the script makes to these arrays never reach the caller's Java arrays.
        BSLValue[] args = new BSLValue[9];
        args[0] = BSLValue.fromInt(ratesTotal);
        args[1] = BSLValue.fromInt(prevCalculated);
        args[2] = arrayToValue(time);
        args[3] = arrayToValue(open);
        args[4] = arrayToValue(high);
        args[5] = arrayToValue(low);
        args[6] = arrayToValue(close);
        args[7] = arrayToValue(tickVolume);
        args[8] = arrayToValue(spread);
        return callFunction("OnCalculate", args);
    }

    /**
     * Вызвать OnStart (скрипты)
     */
    public BSLValue callOnStart() {
        return callFunction("OnStart", new BSLValue[0]);
    }

    /**
     * Вызвать функцию по имени
     */
    public BSLValue callFunction(String name, BSLValue[] args) {
        // A missing function is not an error. It yields void, so optional handlers can simply be
        // left undefined.
        BSLFunction function = environment.getFunction(name);
        if (function == null) {
            // Функция не найдена - это нормально для опциональных обработчиков
            return BSLValue.voidValue();
        }
        return executeFunction(function, args);
    }

    /**
     * Зарегистрировать функцию из AST
     */
    private void registerFunction(FunctionDeclarationNode node) {
        // Default values are evaluated once, here at registration, and that same value is bound on
        // every call that omits the argument. Because registration runs in execute's first pass, a
        // default expression that names a global sees no global yet.
        List<BSLFunction.Parameter> params = new ArrayList<>();
        for (ParameterNode param : node.getParameters()) {
            BSLValue defaultValue = null;
            if (param.getDefaultValue() != null) {
                defaultValue = evaluate(param.getDefaultValue());
            }
            params.add(new BSLFunction.Parameter(
                param.getName(),
                param.getType(),
                defaultValue,
                param.isReference()
            ));
        }

        // The body stays as an AST node. executeFunction visits it on every call.
        BSLFunction function = new BSLFunction(
            node.getName(),
            node.getReturnType(),
            params,
            node.getBody()
        );

        // Functions are stored under their plain name. registerClass relies on this same slot to
        // register methods and then to restore whatever a method displaced.
        environment.defineFunction(function);
    }

    /**
     * Зарегистрировать класс из AST
     */
    private void registerClass(ClassDeclarationNode node) {
        // The false flag marks a class, where registerStruct passes true for a struct. The base
        // name is kept even when the base cannot be found, because visitCallExpression walks the
        // chain by name at call time.
        BSLClass bslClass = new BSLClass(node.getName(), node.getBaseClass(), false);

        // Наследование
        if (node.getBaseClass() != null) {
            // The base must already be registered. If it is not, no fields or methods are copied,
            // and only the call-time chain walk can still reach the base's methods.
            BSLClass base = environment.getBSLClass(node.getBaseClass());
            if (base != null) {
                // Копируем поля и методы базового класса
                for (Map.Entry<String, String> field : base.getFields().entrySet()) {
                    // Base fields and methods are copied first. The class's own members are added
                    // after them, so an overriding method is added under the same name later.
                    bslClass.addField(field.getKey(), field.getValue());
                }
                for (Map.Entry<String, BSLFunction> method : base.getMethods().entrySet()) {
                    bslClass.addMethod(method.getKey(), method.getValue());
                }
            }
        }

        // Обрабатываем члены класса
        for (ASTNode member : node.getMembers()) {
            if (member instanceof VariableDeclarationNode) {
                VariableDeclarationNode varDecl = (VariableDeclarationNode) member;
                bslClass.addField(varDecl.getName(), varDecl.getType());
            } else if (member instanceof BlockNode) {
                // "int a, b;" arrives as a block of declarations.
                for (ASTNode decl : ((BlockNode) member).getStatements()) {
                    // Every statement inside a member block is assumed to be a variable
                    // declaration. Any other kind of node here makes the cast throw.
                    VariableDeclarationNode varDecl = (VariableDeclarationNode) decl;
                    bslClass.addField(varDecl.getName(), varDecl.getType());
                }
            } else if (member instanceof FunctionDeclarationNode) {
                FunctionDeclarationNode funcDecl = (FunctionDeclarationNode) member;
                // The qualified name joins class and method with "::", for example class Foo with
                // method bar gives "Foo::bar".
                String fullName = node.getName() + "::" + funcDecl.getName();
                // The current holder of the plain-name slot is captured before registerFunction
                // overwrites it, so that the holder can be put back.
                BSLFunction shadowed = environment.getFunction(funcDecl.getName());
                registerFunction(funcDecl);
                // The method is looked up by its plain name after registerFunction; a free
                // function, built-in or handler of the same name then gets its global slot back,
                // so a method takes the slot only from another method.
                BSLFunction func = environment.getFunction(funcDecl.getName());
                // For example, if classes A and B both declare run, A's run is already in
                // methodFunctions, so when B registers, B's run keeps the plain slot and A's run
                // is not restored.
                if (shadowed != null && !methodFunctions.contains(shadowed)) {
                    environment.defineFunction(shadowed);
                }
                if (func != null) {
                    // Recording the method here lets a later class take the plain-name slot from
                    // it instead of handing the slot back.
                    methodFunctions.add(func);
                    bslClass.addMethod(funcDecl.getName(), func);
                    // ✅ Регистрируем также с полным именем ClassName::methodName
                    environment.defineFunction(BSLFunction.builtIn(fullName, func.getReturnType(), (args, env) -> 
                        executeFunction(func, args)
                    ));
                }
            }
        }

        // The class is defined only after all its members are added, so visitNewExpression and
        // method lookup always see the complete member set.
        environment.defineClass(bslClass);
    }

    /**
     * Зарегистрировать структуру из AST
     */
    private void registerStruct(StructDeclarationNode node) {
        // A struct gets no base class and is flagged as a struct. Only its declared fields are
        // added to it.
        BSLClass bslStruct = new BSLClass(node.getName(), null, true);

        // Обрабатываем поля структуры
        for (VariableDeclarationNode field : node.getFields()) {
            bslStruct.addField(field.getName(), field.getType());
        }

        environment.defineClass(bslStruct);
    }

    /**
     * Зарегистрировать перечисление из AST
     */
    private void registerEnum(EnumDeclarationNode node) {
        // Values count up from 0. An explicit value resets the counter, and later names continue
        // from it: for A, B = 5, C this gives A = 0, B = 5, C = 6. The names become #defines, not
        // variables.
        int value = 0;
        for (EnumValueNode enumValue : node.getValues()) {
            if (enumValue.getValue() != null) {
                BSLValue valResult = evaluate(enumValue.getValue());
                // The explicit value is truncated to int. A value of 2.9 gives 2, and the next
                // name then gets 3.
                value = (int) valResult.asLong();
            }
            environment.addDefine(enumValue.getName(), BSLValue.fromInt(value));
            value++;
        }
    }

    // ==================== Выполнение функций ====================

    /**
     * Выполнить функцию
     */
    private BSLValue executeFunction(BSLFunction function, BSLValue[] args) {
        // Built-ins bypass everything below: no scope is pushed, no call is recorded, and the
        // control flags are not touched.
        if (function.isBuiltIn()) {
            return function.executeBuiltIn(args, environment);
        }

        // Создаем новое окружение для функции
        environment.pushScope();
        // Records the function name so that getCurrentFunction can build the key for static locals
        // declared inside this call.
        environment.pushCall(function.getName());

        // The caller's flags are saved because the callee clears and sets the same fields. Without
        // the restore, a return inside the callee would also end the calling function, and a break
        // pending in the caller would be lost.
        boolean savedReturnFlag = returnFlag;
        BSLValue savedReturnValue = returnValue;
        boolean savedBreakFlag = breakFlag;
        boolean savedContinueFlag = continueFlag;

        try {
            // Привязываем аргументы к параметрам
            List<BSLFunction.Parameter> params = function.getParameters();
            for (int i = 0; i < params.size(); i++) {
                BSLFunction.Parameter param = params.get(i);
                BSLValue value;

                // Arguments beyond the parameter count are ignored. A null argument gets its
                // type's default. A missing argument takes the parameter's default, or else the
                // type default. For f(int a, int b = 3) called as f(7), a is 7 and b is 3.
                if (i < args.length) {
                    value = args[i] != null ? args[i] : BSLValue.defaultFor(param.getType());
                } else if (param.hasDefault()) {
                    value = param.getDefaultValue();
                } else {
                    value = BSLValue.defaultFor(param.getType());
                }

                // Parameters become ordinary variables in the new scope. Reference parameters are
                // not linked to the caller's variables here; visitCallExpression handles them
                // after the call returns.
                environment.defineVariable(param.getName(), param.getType(), value);
            }

            // Выполняем тело
            returnFlag = false;
            // Clearing these ensures that only a return inside this body can end it and set its
            // result.
            returnValue = BSLValue.voidValue();

            if (function.getBody() != null) {
                function.getBody().accept(this);
            }

            // The result is read before the caller's returnValue is restored, which would
            // otherwise overwrite it.
            BSLValue result = returnValue;
            returnFlag = savedReturnFlag;
            returnValue = savedReturnValue;
            breakFlag = savedBreakFlag;
            continueFlag = savedContinueFlag;
            return result;

        } catch (Exception e) {
            // The caller's flags are restored before rethrowing, so a handler further up sees the
            // state it had before the call.
            returnFlag = savedReturnFlag;
            returnValue = savedReturnValue;
            breakFlag = savedBreakFlag;
            continueFlag = savedContinueFlag;
            throw e;
        } finally {
            // The pops run in reverse order of the pushes and happen on both normal return and
            // exception, which keeps the scope and call stacks balanced.
            environment.popCall();
            environment.popScope();
        }
    }

    // ==================== Вычисление выражений ====================

    private BSLValue evaluate(ASTNode node) {
        // A missing node, such as an absent initializer or default, yields the null value instead
        // of throwing.
        if (node == null) return BSLValue.nullValue();
        return node.accept(this);
    }

    // ==================== Visitor Methods ====================

    @Override
    public BSLValue visitProgram(ProgramNode node) {
        // A program node reached as a node repeats both passes of execute in the current
        // environment.
        return execute(node);
    }

    /**
     * Static locals persist under a global key. Every other declaration builds its value and then
     * binds it in the current scope, or in the global scope for input variables.
     */
    @Override
    public BSLValue visitVariableDeclaration(VariableDeclarationNode node) {
        // Check if static (for persistent function-scoped variables)
        boolean isStatic = false;
        // Any exception while reading the modifiers is treated as "not static".
        try {
            java.util.List<String> mods = node.getModifiers();
            if (mods != null) isStatic = mods.contains("static");
        } catch (Exception e) {
            // ignore
        }

        if (isStatic) {
            // Use a global persistent key to hold the variable across function calls
            String funcName = "";
            // The key combines the current function and the variable name. For example, static int
            // n inside Count gives "__static_Count_n". Outside any function, or if the lookup
            // throws, the function part is empty.
            try { funcName = environment.getCurrentFunction(); } catch (Exception e) { funcName = ""; }
            String persistKey = "__static_" + funcName + "_" + node.getName();

            // Try to fetch existing persistent value
            BSLValue existing = null;
            try {
                // A non-null result is taken as the stored value from an earlier call, and the
                // initializer is then skipped.
                existing = environment.getVariable(persistKey);
            } catch (Exception e) {
                existing = null;
            }

            if (existing != null) {
                // bind local name to existing persistent value
                environment.defineVariable(node.getName(), node.getType(), existing);
                return BSLValue.voidValue();
            }

            // Not exists yet: evaluate initializer once and store persistent value
            BSLValue value;
            // The size expression is used only when there is no initializer. For int a[3] the
            // array holds three type defaults. For int a[3] = {1}, the literal alone decides the
            // array, which then has one element.
            if (node.isArray()) {
                int size = 0;
                if (node.getArraySize() != null) {
                    size = (int) evaluate(node.getArraySize()).asLong();
                }
                if (node.getInitializer() != null) {
                    value = evaluate(node.getInitializer());
                } else {
                    BSLValue[] elements = new BSLValue[size];
                    for (int i = 0; i < size; i++) {
                        elements[i] = BSLValue.defaultFor(node.getType());
                    }
                    value = BSLValue.fromArray(elements);
                }
            } else {
                if (node.getInitializer() != null) {
                    value = evaluate(node.getInitializer());
                } else {
                    value = BSLValue.defaultFor(node.getType());
                }
            }

            // store persistent global with unique key
            environment.defineGlobalVariable(persistKey, node.getType(), value);
            // bind local name to persistent value
            environment.defineVariable(node.getName(), node.getType(), value);
            return BSLValue.voidValue();
        }

        BSLValue value;

        // These sizing and initializer rules match the static branch above.
        if (node.isArray()) {
            int size = 0;
            if (node.getArraySize() != null) {
                size = (int) evaluate(node.getArraySize()).asLong();
            }

            if (node.getInitializer() != null) {
                value = evaluate(node.getInitializer());
            } else {
                BSLValue[] elements = new BSLValue[size];
                for (int i = 0; i < size; i++) {
                    elements[i] = BSLValue.defaultFor(node.getType());
                }
                value = BSLValue.fromArray(elements);
            }
        } else {
            if (node.getInitializer() != null) {
                value = evaluate(node.getInitializer());
            } else {
                value = BSLValue.defaultFor(node.getType());
            }
        }

        // Input variables should be global by default
        if (node.isInput()) {
            // An input variable always goes to the global scope, even when it is declared inside a
            // block or function.
            environment.defineGlobalVariable(node.getName(), node.getType(), value);
        } else {
            environment.defineVariable(node.getName(), node.getType(), value);
        }
        
        // Отслеживание const переменных
        try {
            // The const is recorded together with its declared value object, after the initializer
            // has run. assignToNode compares identity against this object.
            java.util.List<String> mods = node.getModifiers();
            if (mods != null && mods.contains("const")) {
                constVars.put(node.getName(), value);
            }
        } catch (Exception e) {
            // ignore
        }
        return BSLValue.voidValue();
    }

    /**
     * Only top-level functions are registered, by execute. A function declaration reached while
     * statements run does nothing.
     */
    @Override
    public BSLValue visitFunctionDeclaration(FunctionDeclarationNode node) {
        // Уже зарегистрировано
        return BSLValue.voidValue();
    }

    /**
     * Classes, structs and enums are registered in execute's first pass, so visiting their
     * declarations later does nothing.
     */
    @Override
    public BSLValue visitClassDeclaration(ClassDeclarationNode node) {
        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitStructDeclaration(StructDeclarationNode node) {
        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitEnumDeclaration(EnumDeclarationNode node) {
        return BSLValue.voidValue();
    }

    /**
     * A #property directive has no runtime effect.
     */
    @Override
    public BSLValue visitPropertyDirective(PropertyDirectiveNode node) {
        // #property в интерпретаторе не выполняются
        return BSLValue.voidValue();
    }

    /**
     * A #include directive is not expanded at run time; the included content is never loaded here.
     */
    @Override
    public BSLValue visitIncludeDirective(IncludeDirectiveNode node) {
        // #include в интерпретаторе не выполняются
        return BSLValue.voidValue();
    }
    
    @Override
    public BSLValue visitDefineDirective(DefineDirectiveNode node) {
        // The value is the text after the name. For "#define MAX(a,b) ((a)>(b)?(a):(b))" it splits
        // at the first ")" into params "a,b" and body "((a)>(b)?(a):(b))". Because the split is at
        // the first ")", parameter lists cannot contain parentheses.
        String name = node.getName();
        String value = node.getDefineValue();
        
        // Проверяем является ли это макро-функцией: #define FUNC(a,b) ((a) > (b) ? ...)
        // Определяем тело, только если значение начинается с "("
        
        if (value != null && value.startsWith("(") && value.contains(")")) {
            int closeParen = value.indexOf(')');
            if (closeParen > 0) {
                String params = value.substring(1, closeParen).trim();
                // Both parts must be non-empty to form a macro. For "(1+2)" the body is empty, so
                // the value falls through to number parsing, fails, and is kept as text.
                String body = value.substring(closeParen + 1).trim();
                
                // Если params и body не пусты, это макро-функция
                if (!params.isEmpty() && !body.isEmpty()) {
                    String[] paramNames = params.split(",");
                    for (int i = 0; i < paramNames.length; i++) {
                        paramNames[i] = paramNames[i].trim();
                    }
                    
                    // The body is parsed once as an expression; each call binds the arguments to
                    // the parameters as variables and evaluates it, and a body that is not one
                    // expression fails the call.
                    BSLParser macroParser = new BSLParser(new BSLLexer("(" + body + ");").tokenize(), name);
                    List<ASTNode> macroBody = macroParser.parse().getDeclarations();
                    // Each macro is registered as a built-in, so calls run without
                    // executeFunction's scope and flag handling. The declared return type is
                    // "double", but the result is whatever the expression evaluates to.
                    environment.defineFunction(BSLFunction.builtIn(name, "double", (args, env) -> {
                        if (macroParser.hasErrors() || macroBody.size() != 1 || !(macroBody.get(0) instanceof ExpressionStatementNode)) {
                            throw new RuntimeException("Macro " + name + " is not an expression: " + body);
                        }
                        // The parameters live in a scope of their own, so they do not leak out of
                        // the call. A parameter left without an argument is not bound, and the
                        // name resolves through outer scopes instead.
                        environment.pushScope();
                        try {
                            for (int i = 0; i < paramNames.length && i < args.length; i++) {
                                environment.defineVariable(paramNames[i], "double", args[i]);
                            }
                            return evaluate(((ExpressionStatementNode) macroBody.get(0)).getExpression());
                        } finally {
                            environment.popScope();
                        }
                    }));
                    
                    return BSLValue.voidValue();
                }
            }
        }
        
        // Это простое значение, не функция
        // Пытаемся распарсить как число
        BSLValue constValue;
        try {
            if (value != null && !value.isEmpty()) {
                // A 0x prefix selects hex long parsing over the unsigned 64-bit range, as for
                // literals; a dot or exponent selects double parsing, otherwise long: "0xFF" gives
                // 255, "1.5" gives 1.5, "1e5" gives 100000.0 and "20" gives 20.
                // An empty or missing value defines the name as 1.
                if (value.startsWith("0x") || value.startsWith("0X")) {
                    constValue = BSLValue.fromLong(Long.parseUnsignedLong(value.substring(2), 16));
                } else if (value.contains(".") || value.contains("e") || value.contains("E")) {
                    constValue = BSLValue.fromDouble(Double.parseDouble(value));
                } else {
                    constValue = BSLValue.fromLong(Long.parseLong(value));
                }
            } else {
                constValue = BSLValue.fromInt(1);
            }
        } catch (NumberFormatException e) {
            // Если не число, пытаемся получить как переменную
            BSLValue varValue = null;
            // Text that is not a number is resolved in a fixed order: a known variable, then an
            // existing define, then the raw text as a string. For "#define LIMIT Bars", the define
            // gets Bars's current value at the moment this directive runs.
            try {
                // getVariable gives 0 for an unknown name, so it is asked only for a known one.
                varValue = environment.hasVariable(value) ? environment.getVariable(value) : null;
            } catch (Exception ex) {
                // ignore
            }
            
            if (varValue == null) {
                try {
                    varValue = environment.getDefine(value);
                } catch (Exception ex) {
                    // ignore
                }
            }
            
            // Если все еще null - используем строку как есть
            constValue = varValue != null ? varValue : BSLValue.fromString(value);
        }
        
        // visitIdentifier checks variables before defines, so a variable with the same name hides
        // this define.
        environment.addDefine(name, constValue);
        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitBlock(BlockNode node) {
        // An empty block is done immediately, and no scope is pushed for it.
        if (node.getStatements() == null || node.getStatements().isEmpty()) {
            return BSLValue.voidValue();
        }

        // Проверяем, все ли statements - объявления переменных
        // Если да, то не создаём новую scope, чтобы переменные были доступны после блока
        boolean allDeclarations = true;
        // A block made only of declarations, such as "int a, b;", must declare into the enclosing
        // scope. A braced block holding only declarations is treated the same way, so its names
        // also stay visible after it ends.
        for (ASTNode stmt : node.getStatements()) {
            if (!(stmt instanceof VariableDeclarationNode)) {
                allDeclarations = false;
                break;
            }
        }

        if (allDeclarations) {
            // Выполняем без создания scope - переменные останутся видны
            for (ASTNode stmt : node.getStatements()) {
                if (stmt == null) continue;
                stmt.accept(this);
                // A pending return, break or continue stops the remaining statements. The flag
                // stays set for the enclosing loop or function to handle.
                if (returnFlag || breakFlag || continueFlag) break;
            }
            return BSLValue.voidValue();
        }

        // The scope is popped in finally, so an exception inside the block still removes the
        // block's locals.
        environment.pushScope();
        try {
            for (ASTNode stmt : node.getStatements()) {
                if (stmt == null) continue;  // Защита от null
                stmt.accept(this);
                if (returnFlag || breakFlag || continueFlag) break;
            }
        } finally {
            environment.popScope();
        }
        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitExpressionStatement(ExpressionStatementNode node) {
        // The expression's value is passed up, and visitBlock discards it. visitDefineDirective
        // relies on this method to evaluate a macro body.
        return evaluate(node.getExpression());
    }

    @Override
    public BSLValue visitIfStatement(IfStatementNode node) {
        BSLValue condition = evaluate(node.getCondition());

        // The condition goes through asBool. Only one branch runs, and an absent else branch does
        // nothing.
        if (condition.asBool()) {
            if (node.getThenBranch() != null) {
                node.getThenBranch().accept(this);
            }
        } else if (node.getElseBranch() != null) {
            node.getElseBranch().accept(this);
        }

        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitForStatement(ForStatementNode node) {
        // The scope holds the loop variable from the initializer and is popped when the loop ends.
        // Each body block still pushes its own scope on every iteration.
        environment.pushScope();

        try {
            if (node.getInitializer() != null) {
                node.getInitializer().accept(this);
            }

            // A missing condition loops until a break or return.
            while (node.getCondition() == null || evaluate(node.getCondition()).asBool()) {
                if (node.getBody() != null) {
                    node.getBody().accept(this);
                }

                // A return leaves its flag set so that executeFunction can finish the function.
                if (returnFlag) break;
                if (breakFlag) {
                    // The loop consumes the break here, so only this loop ends and any outer loop
                    // carries on.
                    breakFlag = false;
                    break;
                }
                // Clearing continue before the update means that "continue" still runs the update
                // expression.
                continueFlag = false;

                if (node.getUpdate() != null) {
                    evaluate(node.getUpdate());
                }
            }
        } finally {
            environment.popScope();
        }

        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitWhileStatement(WhileStatementNode node) {
        // There is no loop scope here. The condition is re-evaluated before every iteration,
        // including after a continue.
        while (evaluate(node.getCondition()).asBool()) {
            if (node.getBody() != null) {
                node.getBody().accept(this);
            }

            if (returnFlag) break;
            if (breakFlag) {
                breakFlag = false;
                break;
            }
            continueFlag = false;
        }

        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitDoWhileStatement(DoWhileStatementNode node) {
        // The body always runs at least once. After a continue, the condition is still evaluated.
        do {
            if (node.getBody() != null) {
                node.getBody().accept(this);
            }

            if (returnFlag) break;
            if (breakFlag) {
                breakFlag = false;
                break;
            }
            continueFlag = false;

        } while (evaluate(node.getCondition()).asBool());

        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitSwitchStatement(SwitchStatementNode node) {
        // The switch expression is evaluated once. Case values are evaluated one at a time, in
        // order, only until one matches.
        BSLValue expr = evaluate(node.getExpression());
        boolean matched = false;

        for (CaseNode caseNode : node.getCases()) {
            if (!matched && !caseNode.isDefault()) {
                BSLValue caseValue = evaluate(caseNode.getValue());
                if (!expr.equal(caseValue).asBool()) {
                    continue;
                }
                matched = true;
            }

            // Once a case matches, every later case's statements run too, until a break, continue
            // or return. A default is entered as soon as it is reached, so for switch(2) {
            // default: ... case 2: ... } the default body runs first and then falls into case 2.
            if (matched || caseNode.isDefault()) {
                matched = true;
                for (ASTNode stmt : caseNode.getStatements()) {
                    stmt.accept(this);
                    // Continue ends the switch too; it stays set and is handled by the enclosing
                    // loop.
                    if (returnFlag || breakFlag || continueFlag) break;
                }
            }

            // The switch consumes the break, so an enclosing loop keeps going.
            if (breakFlag) {
                breakFlag = false;
                break;
            }
            if (returnFlag || continueFlag) break;
        }

        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitReturnStatement(ReturnStatementNode node) {
        // The returned value is stored before the flag is set. An empty return yields void.
        if (node.getValue() != null) {
            returnValue = evaluate(node.getValue());
        } else {
            returnValue = BSLValue.voidValue();
        }
        returnFlag = true;
        return returnValue;
    }

    @Override
    public BSLValue visitBreakStatement(BreakStatementNode node) {
        // This only sets the flag. The nearest enclosing loop or switch acts on it and clears it.
        breakFlag = true;
        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitContinueStatement(ContinueStatementNode node) {
        // This only sets the flag. The remaining statements of the block are skipped until a loop
        // clears it.
        continueFlag = true;
        return BSLValue.voidValue();
    }

    @Override
    public BSLValue visitBinaryExpression(BinaryExpressionNode node) {
        String op = node.getOperator();

        // Логические операторы с short-circuit evaluation
        if (op.equals("&&")) {
            // The right side is evaluated only when the left is true. The result is always a bool,
            // so 5 && 3 gives true, not 3.
            BSLValue left = evaluate(node.getLeft());
            if (!left.asBool()) {
                return BSLValue.fromBool(false);
            }
            BSLValue right = evaluate(node.getRight());
            return BSLValue.fromBool(right.asBool());
        }

        if (op.equals("||")) {
            // The right side is evaluated only when the left is false. The result is always a
            // bool.
            BSLValue left = evaluate(node.getLeft());
            if (left.asBool()) {
                return BSLValue.fromBool(true);
            }
            BSLValue right = evaluate(node.getRight());
            return BSLValue.fromBool(right.asBool());
        }

        // Both sides are evaluated, left before right, and the BSLValue operand methods decide the
        // result.
        BSLValue left = evaluate(node.getLeft());
        BSLValue right = evaluate(node.getRight());

        // A null operand counts as 0.
        if (left == null) left = BSLValue.fromInt(0);
        if (right == null) right = BSLValue.fromInt(0);

        switch (op) {
            case "+": return left.add(right);
            case "-": return left.subtract(right);
            case "*": return left.multiply(right);
            case "/": return left.divide(right);
            case "%": return left.modulo(right);
            case "==": return left.equal(right);
            case "!=": return left.notEqual(right);
            case "<": return left.lessThan(right);
            case ">": return left.greaterThan(right);
            case "<=": return left.lessOrEqual(right);
            case ">=": return left.greaterOrEqual(right);
            case "&": return left.bitwiseAnd(right);
            case "|": return left.bitwiseOr(right);
            case "^": return left.bitwiseXor(right);
            case "<<": return left.leftShift(right);
            case ">>": return left.rightShift(right);
            default:
                // An operator not listed here fails the whole evaluation.
                throw new RuntimeException("Unknown binary operator: " + op);
        }
    }

    @Override
    public BSLValue visitUnaryExpression(UnaryExpressionNode node) {
        String op = node.getOperator();

        if (node.isPrefix()) {
            switch (op) {
                // Negation, logical not and bitwise not only read the operand and do not assign
                // anything.
                case "-": return evaluate(node.getOperand()).negate();
                case "!": return evaluate(node.getOperand()).logicalNot();
                case "~": return evaluate(node.getOperand()).bitwiseNot();
                // The incremented value is both stored and returned. assignToNode evaluates the
                // target's object and index again to find where to store it.
                case "++": {
                    BSLValue val = evaluate(node.getOperand()).add(BSLValue.fromInt(1));
                    assignToNode(node.getOperand(), val);
                    return val;
                }
                case "--": {
                    BSLValue val = evaluate(node.getOperand()).subtract(BSLValue.fromInt(1));
                    assignToNode(node.getOperand(), val);
                    return val;
                }
            }
        } else {
            switch (op) {
                case "++": {
                    // The postfix form returns the value from before the change. For x = 5, x++
                    // gives 5 and leaves x at 6.
                    BSLValue current = evaluate(node.getOperand());
                    BSLValue newVal = current.add(BSLValue.fromInt(1));
                    assignToNode(node.getOperand(), newVal);
                    return current;
                }
                case "--": {
                    BSLValue current = evaluate(node.getOperand());
                    BSLValue newVal = current.subtract(BSLValue.fromInt(1));
                    assignToNode(node.getOperand(), newVal);
                    return current;
                }
            }
        }

        // Reached for an operator not handled in its position, such as a postfix "-".
        throw new RuntimeException("Unknown unary operator: " + op);
    }

    @Override
    public BSLValue visitTernaryExpression(TernaryExpressionNode node) {
        // Only the chosen branch is evaluated.
        BSLValue condition = evaluate(node.getCondition());
        if (condition.asBool()) {
            return evaluate(node.getTrueExpr());
        } else {
            return evaluate(node.getFalseExpr());
        }
    }

    @Override
    public BSLValue visitAssignmentExpression(AssignmentExpressionNode node) {
        // The right side is evaluated before the target is read. For a compound operator, the
        // target is then read and combined with it: x = 10; x -= 3 gives 7.
        BSLValue value = evaluate(node.getValue());
        String op = node.getOperator();

        if (!op.equals("=")) {
            BSLValue current = evaluate(node.getTarget());
            switch (op) {
                case "+=": value = current.add(value); break;
                case "-=": value = current.subtract(value); break;
                case "*=": value = current.multiply(value); break;
                case "/=": value = current.divide(value); break;
                case "%=": value = current.modulo(value); break;
                case "&=": value = current.bitwiseAnd(value); break;
                case "|=": value = current.bitwiseOr(value); break;
                case "^=": value = current.bitwiseXor(value); break;
                case "<<=": value = current.leftShift(value); break;
                case ">>=": value = current.rightShift(value); break;
            }
        }

        assignToNode(node.getTarget(), value);
        // The assigned value is returned, so chained assignment like a = b = 1 stores 1 in both.
        return value;
    }

    private void assignToNode(ASTNode target, BSLValue value) {
        // For a plain name, the const check runs first and the write goes to the variable.
        if (target instanceof IdentifierNode) {
            String name = ((IdentifierNode) target).getName();
            
            // Проверка на const
            // The name counts as const only while it still holds the const's own value.
            BSLValue constValue = constVars.get(name);
            // The check is by identity. After const int N = 5, assigning to N throws while N still
            // holds that object. A different N holding any other object can be assigned freely.
            if (constValue != null && constValue == environment.getVariable(name)) {
                throw new RuntimeException("Cannot assign to const variable '" + name + "'");
            }
            
            environment.setVariable(name, value);
        } else if (target instanceof IndexExpressionNode) {
            IndexExpressionNode indexExpr = (IndexExpressionNode) target;
            // The element is set on the array value object itself, so the variable is not rebound.
            // The index is truncated to int, so 2.7 writes element 2.
            BSLValue array = evaluate(indexExpr.getObject());
            int index = (int) evaluate(indexExpr.getIndex()).asLong();
            
            // DEBUG для b1 - только первые 3 записи + определенные индексы
            if (indexExpr.getObject() instanceof IdentifierNode) {
                String varName = ((IdentifierNode)indexExpr.getObject()).getName();
                if (varName.equals("b1")) {
                    b1WriteCount++;
                    
                    // Логируем только первые 3 записи, или индексы 0, 300, 610
                    if (b1WriteCount <= 3 || index == 0 || index == 300 || index == 610) {
                        System.out.println("   🔬 " + varName + "[" + index + "] = " + value.asDouble() + 
                                         " | arr.size=" + (array.isArray() ? array.asArray().length : -1) +
                                         " writeCount=" + b1WriteCount);
                    }
                }
            }
            
            array.setElement(index, value);
        } else if (target instanceof MemberExpressionNode) {
            MemberExpressionNode memberExpr = (MemberExpressionNode) target;
            BSLValue object = evaluate(memberExpr.getObject());

            // Assigning a member of a value that is not an object does nothing and raises no
            // error.
            if (object.isObject()) {
                object.asObject().setField(memberExpr.getMember(), value);
            }
        }
    }

    @Override
    public BSLValue visitCallExpression(CallExpressionNode node) {
        BSLFunction function = null;
        BSLValue thisValue = null;
        String funcName = null;

        // The callee is either a plain name or object.member. For the member form, the object is
        // evaluated first, before any argument.
        if (node.getCallee() instanceof IdentifierNode) {
            funcName = ((IdentifierNode) node.getCallee()).getName();
        } else if (node.getCallee() instanceof MemberExpressionNode) {
            MemberExpressionNode memberExpr = (MemberExpressionNode) node.getCallee();
            thisValue = evaluate(memberExpr.getObject());
            funcName = memberExpr.getMember();
        } else {
            throw new RuntimeException("Invalid function call target");
        }

        int argCount = node.getArguments().size();
        BSLValue[] args = new BSLValue[argCount];
        
        // Сохраняем имена переменных для reference параметров
        String[] argNames = new String[argCount];
        
        for (int i = 0; i < argCount; i++) {
            // Arguments are evaluated left to right, and a null result becomes 0.
            BSLValue val = evaluate(node.getArguments().get(i));
            args[i] = (val != null) ? val : BSLValue.fromInt(0);
            
            // Запоминаем имя переменной для возможного reference
            if (node.getArguments().get(i) instanceof IdentifierNode) {
                // Only plain identifier arguments get a name. Expressions such as a[i] or x + 1
                // leave null here and are never written back.
                argNames[i] = ((IdentifierNode) node.getArguments().get(i)).getName();
            }
        }

        // ✅ Special handling for SetIndexBuffer: append the second arg's variable name
        if (funcName.equals("SetIndexBuffer") && args.length >= 2 && node.getArguments().size() >= 2) {
            ASTNode secondArg = node.getArguments().get(1);
            if (secondArg instanceof IdentifierNode) {
                String varNameStr = ((IdentifierNode) secondArg).getName();
                // Create new args array with variable name added as last element
                BSLValue[] newArgs = new BSLValue[args.length + 1];
                System.arraycopy(args, 0, newArgs, 0, args.length);
                newArgs[args.length] = BSLValue.fromString(varNameStr);
                args = newArgs;
            }
        }

        // The global lookup runs first. For a call on an object, a method found on the class or
        // its chain below replaces the global result.
        function = environment.getFunction(funcName);

        // Если есть thisValue, ищем метод в классе объекта (с учётом иерархии)
        if (thisValue != null && thisValue.isObject()) {
            BSLClass objClass = thisValue.asObject().getClassDefinition();
            if (objClass != null) {
                // Ищем метод по цепочке наследования
                BSLClass currentClass = objClass;
                // The walk resolves each base class by name at call time, so a base that was
                // registered after its subclass is still searched here.
                while (currentClass != null) {
                    BSLFunction method = currentClass.getMethod(funcName);
                    if (method != null) {
                        function = method;
                        break;
                    }
                    // Переходим к базовому классу
                    String baseName = currentClass.getBaseClassName();
                    currentClass = (baseName != null) ? environment.getBSLClass(baseName) : null;
                }
            }
            // Также пробуем найти по имени класса в зарегистрированных функциях
            if (function == null) {
                String className = thisValue.asObject().getClassName();
                if (className != null) {
                    // As a last resort, a global function named ClassName_member is tried.
                    BSLFunction method = environment.getFunction(className + "_" + funcName);
                    if (method != null) {
                        function = method;
                    }
                }
            }
        }

        // An unknown function prints a warning and evaluates to 0 instead of throwing, so a script
        // keeps running past missing calls.
        if (function == null) {
            // Функция не найдена - возвращаем 0 вместо exception
            System.out.println("⚠️ BSL: Unimplemented function: " + funcName + "() - returning default value");
            return BSLValue.fromInt(0);
        }

        // Для методов добавляем this
        if (thisValue != null) {
            // The object is placed ahead of the real arguments, so args[0] is the object from here
            // on.
            BSLValue[] newArgs = new BSLValue[args.length + 1];
            newArgs[0] = thisValue;
            System.arraycopy(args, 0, newArgs, 1, args.length);
            args = newArgs;
        }

        // User functions and built-ins are both run through executeFunction; for methods, args
        // carries the object in slot 0 here, so argNames[i] names args[i + startIdx]. A built-in
        // method takes the object in slot 0; a user-defined method is given only the real
        // arguments, so its parameter i binds the i-th source argument.
        int startIdx = (thisValue != null) ? 1 : 0;  // Skip 'this' если есть
        BSLValue result = executeFunction(function,
                function.isBuiltIn() ? args : Arrays.copyOfRange(args, startIdx, args.length));
        
        // ✅ Для builtin функций: проверяем, были ли args изменены и обновляем переменные
        if (function.isBuiltIn()) {
            // Built-ins get no reference metadata, so every identifier argument is compared by
            // identity with its variable after the call; a built-in that replaced args[i + startIdx]
            // with a new value object gets that value stored back. In-place mutation of the same object
            // needs no write-back and is skipped.
            for (int i = 0; i + startIdx < args.length && i < argNames.length; i++) {
                // For example, a built-in called as F(x, arr) that stores a new array object at
                // arr's slot causes that array to be written into the variable arr.
                if (argNames[i] != null && args[i + startIdx] != null) {
                    // Получаем текущее значение переменной (если доступна)
                    BSLValue oldValue = null;
                    try {
                        oldValue = environment.getVariable(argNames[i]);
                    } catch (Exception e) {
                        // ignore
                    }
                    
                    // Обновляем переменную если args[i] было изменено
                    if (oldValue != null && oldValue != args[i + startIdx]) {
                        environment.setVariable(argNames[i], args[i + startIdx]);
                    }
                }
            }
        } else {
            // ✅ Для user-defined функций: проверяем, что параметры с & (reference) были изменены
            // Обновляем исходные переменные
            List<BSLFunction.Parameter> funcParams = function.getParameters();
            // Each reference parameter with a plain identifier argument compares its argument
            // object with the variable's current object. The variable is updated only when the two
            // differ.
            for (int i = 0; i < funcParams.size() && (i + startIdx) < args.length; i++) {
                BSLFunction.Parameter param = funcParams.get(i);
                if (param.isReference() && i < argNames.length && argNames[i] != null) {
                    // ✅ Это reference параметр - обновляем исходную переменную
                    BSLValue newValue = args[i + startIdx];  // +1 если есть this
                    BSLValue oldValue = environment.getVariable(argNames[i]);
                    if (oldValue != null && newValue != null && newValue != oldValue) {
                        environment.setVariable(argNames[i], newValue);
                    }
                }
            }
        }

        return result;
    }

    @Override
    public BSLValue visitMemberExpression(MemberExpressionNode node) {
        BSLValue object = evaluate(node.getObject());

        // Reading a member of a value that is not an object throws. Assigning one, by contrast, is
        // silently ignored.
        if (object.isObject()) {
            return object.asObject().getField(node.getMember());
        }

        throw new RuntimeException("Cannot access member of non-object");
    }

    @Override
    public BSLValue visitIndexExpression(IndexExpressionNode node) {
        BSLValue object = evaluate(node.getObject());
        // The index is truncated to int before any use.
        BSLValue index = evaluate(node.getIndex());

        int idx = (int) index.asLong();

        // Индексирование массива
        if (object.isArray()) {
            // Element access, including its bounds behaviour, is handled by the array value.
            return object.getElement(idx);
        }

        // Индексирование строки
        if (object.isString()) {
            String s = object.asString();
            // "abc"[1] gives the character b. An index outside the string falls through to the
            // checks below.
            if (idx >= 0 && idx < s.length()) {
                return BSLValue.fromChar(s.charAt(idx));
            }
        }

        // Если идентификатор - имя функции, обрабатываем как вызов функции с индексом
        if (node.getObject() instanceof IdentifierNode) {
            String funcName = ((IdentifierNode) node.getObject()).getName();
            BSLFunction func = environment.getFunction(funcName);
            if (func != null) {
                // Вызываем функцию с индексом как параметром
                try {
                    return executeFunction(func, new BSLValue[]{index});
                } catch (Exception e) {
                    // Если ошибка - возвращаем null
                }
            }
        }

        // Иначе возвращаем null
        return BSLValue.nullValue();
    }

    @Override
    public BSLValue visitIdentifier(IdentifierNode node) {
        String name = node.getName();

        // Пытаемся найти переменную или #define
        BSLValue value = null;
        // Lookup order is variable, then #define, then a zero-argument built-in, then 0. A
        // variable and a define with the same name resolve to the variable.
        try {
            value = environment.getVariable(name);
        } catch (Exception e) {
            // Переменная не найдена
        }
        
        if (value != null) {
            return value;
        }
        
        // Пытаемся найти #define константу
        try {
            value = environment.getDefine(name);
        } catch (Exception e) {
            // #define не найден
        }
        
        if (value != null) {
            return value;
        }
        
        // Пытаемся найти встроенную функцию (например, TimeLocal())
        try {
            BSLFunction builtInFunc = environment.getFunction(name);
            // Only built-ins are run by a bare name. A user function named without parentheses
            // falls through to 0.
            if (builtInFunc != null && builtInFunc.isBuiltIn()) {
                return builtInFunc.executeBuiltIn(new BSLValue[0], environment);
            }
        } catch (Exception e) {
            // Встроенная функция не найдена
        }
        
        // Возвращаем 0 как fallback
        return BSLValue.fromInt(0);
    }

    @Override
    public BSLValue visitLiteral(LiteralNode node) {
        Object value = node.getValue();
        LiteralNode.LiteralType type = node.getLiteralType();

        switch (type) {
            case INTEGER:
                // An integer literal stays a long only if the parser produced a Long. Any other
                // Number is narrowed to int.
                if (value instanceof Long) {
                    return BSLValue.fromLong((Long) value);
                }
                return BSLValue.fromInt(((Number) value).intValue());
            case DOUBLE:
                return BSLValue.fromDouble((Double) value);
            case STRING:
                return BSLValue.fromString((String) value);
            case CHAR:
                return BSLValue.fromChar((Character) value);
            case BOOLEAN:
                return BSLValue.fromBool((Boolean) value);
            // Color and datetime literals are kept as their literal text, not as numbers.
            case COLOR:
                // Цвет хранится как строка
                return BSLValue.fromString((String) value);
            case DATETIME:
                // DateTime хранится как строка
                return BSLValue.fromString((String) value);
            case NULL:
                return BSLValue.nullValue();
            // Any literal type not listed above yields the null value.
            default:
                return BSLValue.nullValue();
        }
    }

    @Override
    public BSLValue visitArrayLiteral(ArrayLiteralNode node) {
        // Elements are evaluated in order. A nested literal becomes a nested array value.
        BSLValue[] elements = new BSLValue[node.getElements().size()];
        for (int i = 0; i < elements.length; i++) {
            elements[i] = evaluate(node.getElements().get(i));
        }
        return BSLValue.fromArray(elements);
    }

    @Override
    public BSLValue visitNewExpression(NewExpressionNode node) {
        // Creating an instance of an unknown class throws rather than returning a default.
        BSLClass bslClass = environment.getBSLClass(node.getClassName());
        if (bslClass == null) {
            throw new RuntimeException("Undefined class: " + node.getClassName());
        }

        BSLObject obj = bslClass.createInstance();

        // Вызываем конструктор если есть
        BSLFunction constructor = bslClass.getMethod(node.getClassName());
        if (constructor != null) {
            BSLValue[] args = new BSLValue[node.getArguments().size()];
            for (int i = 0; i < args.length; i++) {
                args[i] = evaluate(node.getArguments().get(i));
            }

            // "this" is defined in a scope pushed around the call, below the scope that
            // executeFunction pushes for the constructor's own parameters.
            environment.pushScope();
            environment.defineVariable("this", node.getClassName(), BSLValue.fromObject(obj));
            // The constructor's return value is ignored, and the new object is always the result.
            executeFunction(constructor, args);
            environment.popScope();
        }

        return BSLValue.fromObject(obj);
    }

    @Override
    public BSLValue visitCastExpression(CastExpressionNode node) {
        BSLValue value = evaluate(node.getExpression());
        // Conversion rules belong to BSLValue.castTo.
        return value.castTo(node.getTargetType());
    }

    @Override
    public BSLValue visitSizeofExpression(SizeofExpressionNode node) {
        if (node.getTypeName() != null) {
            // Type names match without regard to case: Double and double both give 8.
            switch (node.getTypeName().toLowerCase()) {
                case "char": case "uchar": case "bool":
                    return BSLValue.fromInt(1);
                case "short": case "ushort":
                    return BSLValue.fromInt(2);
                case "int": case "uint": case "float": case "color":
                    return BSLValue.fromInt(4);
                case "long": case "ulong": case "double": case "datetime":
                    return BSLValue.fromInt(8);
                default:
                    // Any other type name, including class and struct names, gives 8.
                    return BSLValue.fromInt(8);
            }
        }

        // sizeof(expression) - для массивов вернем размер
        BSLValue value = evaluate(node.getExpression());
        // For an array this is the element count, not a byte size, so double a[10] gives 10. Any
        // other value gives 8.
        if (value.isArray()) {
            return BSLValue.fromInt(value.arraySize());
        }
        return BSLValue.fromInt(8);
    }

    // ==================== Вспомогательные методы ====================

    private BSLValue arrayToValue(double[] arr) {
        // Each call builds a new BSLValue array element by element. The Java array is only read.
        BSLValue[] values = new BSLValue[arr.length];
        for (int i = 0; i < arr.length; i++) {
            values[i] = BSLValue.fromDouble(arr[i]);
        }
        return BSLValue.fromArray(values);
    }

    private BSLValue arrayToValue(long[] arr) {
        // Each long becomes a long BSLValue in a new array.
        BSLValue[] values = new BSLValue[arr.length];
        for (int i = 0; i < arr.length; i++) {
            values[i] = BSLValue.fromLong(arr[i]);
        }
        return BSLValue.fromArray(values);
    }

    private BSLValue arrayToValue(int[] arr) {
        // Each int becomes an int BSLValue in a new array.
        BSLValue[] values = new BSLValue[arr.length];
        for (int i = 0; i < arr.length; i++) {
            values[i] = BSLValue.fromInt(arr[i]);
        }
        return BSLValue.fromArray(values);
    }
}
