package telvodor.javaparser;

import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.ArrayAccessExpr;
import com.github.javaparser.ast.expr.FieldAccessExpr;
import com.github.javaparser.ast.expr.MethodCallExpr;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.stmt.DoStmt;
import com.github.javaparser.ast.stmt.ForStmt;
import com.github.javaparser.ast.stmt.WhileStmt;
import com.github.javaparser.ast.type.Type;
import com.github.javaparser.resolution.TypeSolver;
import com.github.javaparser.resolution.UnsolvedSymbolException;
import com.github.javaparser.resolution.declarations.ResolvedDeclaration;
import com.github.javaparser.resolution.declarations.ResolvedValueDeclaration;
import com.github.javaparser.resolution.model.SymbolReference;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.symbolsolver.javaparsermodel.JavaParserFacade;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserFieldDeclaration;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserMethodDeclaration;
import com.github.javaparser.symbolsolver.javaparsermodel.declarations.JavaParserVariableDeclaration;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JavaParserTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;
import com.github.javaparser.utils.SourceRoot;

import telvodor.graph.TypeGraph;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Static helpers that locate test methods and assertions in JavaParser ASTs and turn the names and
 * fields they touch into labels; a trailing "+" on a label marks a name or field reached inside a
 * loop or a recursive method.
 */
public class JavaParserQueries {

    /**
     * targetClass must be fully qualified with a package, or the substring end becomes -1 and
     * throws. Example: "sortedlist.SortedList" parses "SortedList.java" in package "sortedlist"
     * under targetSource.
     */
    public static CompilationUnit getCompilationUnit(String targetSource, String targetClass) {

        SourceRoot sourceRoot = new SourceRoot(Paths.get(targetSource));

        String[] classParts = targetClass.split("\\.");
        String simpleName = classParts[classParts.length - 1];
        String packageName = targetClass.substring(
                0,
                targetClass.length() - simpleName.length() - 1);
        return sourceRoot.parse(packageName, simpleName + ".java");
    }

    public static void saveCompilationUnit(CompilationUnit cu) {
        // Only units parsed from a file carry storage; others are skipped, and save errors are
        // rethrown, so a unit that could not be written is not taken for saved.
        cu.getStorage().ifPresent(s -> {
            try {
                s.save();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    public static MethodDeclaration getMethodDeclaration(CompilationUnit cu, String methodName) {
        // Returns the first method with that simple name, so among overloads the first in tree
        // order wins; null when none exists.
        return cu.findFirst(MethodDeclaration.class, md -> md.getName().asString().equals(methodName)).orElse(null);
    }

    public static List<MethodCallExpr> getAssertStatementCalls(CompilationUnit cu) {
        // Any call whose name starts with "assert" counts, including custom helpers.
        return cu.findAll(MethodCallExpr.class, mc -> mc.getName().asString().startsWith("assert"));
    }


    /**
     * Retrieves the assert statements that may be reached during a JUnit test execution.
     * To find those, we start with the *assert* method call statements contained in the test method.
     * Those statements may not be the only reachable assertions, as there can be other assertions
     * contained in the declarations of the called assertion methods.
     * For each assertion method call whose declaration is found in the source folder, the
     * assertion method calls contained in that declaration are added as well.
     *
     * @param testSource          the source folder used to resolve method declarations
     * @param cu                  the input test set as a Java compilation unit
     * @param testMethod          the name of a test method
     * @return a list of MethodCallExpr representing assertions that may be reached during the
     * execution of the given test method.
     */
    public static List<MethodCallExpr> getAssertStatementCallsFromTestMethod(
            String testSource, CompilationUnit cu, String testMethod) {

        MethodDeclaration testMethodDecl = getMethodDeclaration(cu, testMethod);
        // An unknown test method yields an empty list, never null.
        if (testMethodDecl == null)
            return new ArrayList<>();

        List<MethodCallExpr> assertCallsInMethod = testMethodDecl.findAll(MethodCallExpr.class, mc -> mc.getName().asString().startsWith("assert"));

        List<MethodCallExpr> reachableAssertCalls = new LinkedList<>();
        for (MethodCallExpr assertCall : assertCallsInMethod) {
            // The call itself is always kept. A helper declared under testSource adds its own
            // assert calls, one level deep only, and a helper called twice adds them twice.
            reachableAssertCalls.add(assertCall);

            // try to find the declaration of the assertion method called (e.g. MyUtils.assertEmpty(...))
            MethodDeclaration md = getMethodDeclaration(testSource, assertCall);

            if (md != null)
                // in case the assertion method call was found in the source folder,
                // then we add to the assertions set all the assertions that are contained in that method
                md.findAll(MethodCallExpr.class).forEach(mc -> {
                    if (mc.getName().asString().startsWith("assert")) {
                        reachableAssertCalls.add(mc);
                    }
                });
        }

        return reachableAssertCalls;
    }

    public static List<MethodDeclaration> getRepOKMethods(CompilationUnit cu) {
        return cu.findAll(MethodDeclaration.class, md -> md.getName().asString().startsWith("repOK_"));
    }

    private static TypeSolver getTypeSolver(String targetSource) {
        // Reflection resolves JDK types and JavaParserTypeSolver resolves types declared under
        // targetSource; a fresh solver is built on every call, so no parsed state is reused.
        CombinedTypeSolver combinedTypeSolver = new CombinedTypeSolver();
        combinedTypeSolver.add(new ReflectionTypeSolver());
        combinedTypeSolver.add(new JavaParserTypeSolver(targetSource, new ParserConfiguration()));

        return combinedTypeSolver;
    }


    /*
     * >>==========================================================================================<<
     *
     * Methods for retrieving the names and fields given a MethodDeclaration object.
     *
     * >>==========================================================================================<<
     */

    public static MethodDeclaration getMethodDeclaration(String sourcePath, MethodCallExpr methodCall) {
        // Only methods declared in parsed source give a declaration. Library methods, unresolved
        // calls and other resolution errors all give null, and other errors print their message
        // first.
        try {
            TypeSolver typeSolver = getTypeSolver(sourcePath);
            JavaParserFacade javaParserFacade = JavaParserFacade.get(typeSolver);
            SymbolReference<?> resolution = javaParserFacade.solve(methodCall);
            ResolvedDeclaration resolvedDeclaration = resolution.getCorrespondingDeclaration();

            if (!(resolvedDeclaration instanceof JavaParserMethodDeclaration))
                return null;

            JavaParserMethodDeclaration javaParserMethodDeclaration = (JavaParserMethodDeclaration) resolvedDeclaration;
            return javaParserMethodDeclaration.getWrappedNode();
        } catch (UnsolvedSymbolException e) {
            return null;
        } catch (RuntimeException e) {
            System.out.println("error: " + e.getMessage());
            return null;
        }
    }

    public static Set<String> getNamesAndFields(
            String sourcePath, TypeGraph tg, MethodDeclaration method, Set<String> visited) {

        // visited holds the signature strings of methods already expanded and is shared and
        // mutated across the whole recursion, which stops recursive or mutually recursive call
        // chains from looping forever.
        Set<String> namesAndFields = new HashSet<>();

        // add the simple names
        method.findAll(NameExpr.class).forEach(ne -> namesAndFields.add(resolveLabels(ne)));

        // add the fields
        method.findAll(FieldAccessExpr.class).forEach(fae -> {
            Set<String> fieldLabels = resolveLabels(tg, fae);
            namesAndFields.addAll(fieldLabels);

            // Every field accessed in a recursive method gets a "+" label as well as the plain
            // one.
            if (isRecursive(method, sourcePath)) {
                for (String fieldLabel : fieldLabels) {
                    namesAndFields.add(fieldLabel + "+");
                }
            }
        });

        // Add fields and array indexes that occur within While loops, in the calling method
        method.findAll(WhileStmt.class).forEach(whileStmt -> {
            // Fields inside loops add only the "+" form here; the plain form came from the pass
            // over all field accesses above. Array accesses are mapped to a type graph edge by the
            // array's name, and skipped when none matches.
            whileStmt.findAll(FieldAccessExpr.class).forEach(fae -> {
                Set<String> fieldLabels = resolveLabels(tg, fae);
                for (String fieldLabel : fieldLabels) {
                    namesAndFields.add(fieldLabel + "+");
                }
            });
            whileStmt
                    .findAll(ArrayAccessExpr.class)
                    .forEach(aae -> Optional.ofNullable(tg.getEdgeNameFromLabelSuffix(aae.getName().toString()))
                            .ifPresent(label -> namesAndFields.add(label + "+")));
        });
        // Add fields and array indexes that occur within For loops, in the calling method
        method.findAll(ForStmt.class).forEach(forStmt -> {
            forStmt.findAll(FieldAccessExpr.class).forEach(fae -> {
                Set<String> fieldLabels = resolveLabels(tg, fae);
                for (String fieldLabel : fieldLabels) {
                    namesAndFields.add(fieldLabel + "+");
                }
            });

            forStmt
                    .findAll(ArrayAccessExpr.class)
                    .forEach(aae -> Optional.ofNullable(tg.getEdgeNameFromLabelSuffix(aae.getName().toString()))
                            .ifPresent(label -> namesAndFields.add(label + "+")));
        });


        // Add fields and array indexes that occur within Do-While loops, in the calling method
        method.findAll(DoStmt.class).forEach(doStmt -> {
            doStmt.findAll(FieldAccessExpr.class).forEach(fae -> {
                Set<String> fieldLabels = resolveLabels(tg, fae);
                for (String fieldLabel : fieldLabels) {
                    namesAndFields.add(fieldLabel + "+");
                }
            });
            doStmt
                    .findAll(ArrayAccessExpr.class)
                    .forEach(aae -> Optional.ofNullable(tg.getEdgeNameFromLabelSuffix(aae.getName().toString()))
                            .ifPresent(label -> namesAndFields.add(label + "+")));
        });

        // recursive call to the methods called within the current method
        List<MethodCallExpr> methodCalls = method.findAll(MethodCallExpr.class);
        // Only calls without an explicit scope are followed, so obj.m() and this.m() are not
        // expanded.
        for (MethodCallExpr methodCall : methodCalls) {
            if (!methodCall.getScope().isPresent()) {
                MethodDeclaration md = getMethodDeclaration(sourcePath, methodCall);
                // visited.add returns false for an already expanded signature, which skips the
                // call.
                if (md != null && visited.add(md.getSignature().asString())) {
                    Set<String> namesAndFieldsMethod = getNamesAndFields(sourcePath, tg, md, visited);

                    Set<String> specialNames = new HashSet<>();
                    // When the callee is recursive, each of its plain labels is also added with
                    // "+". Example: callee labels {"A_next", "A_next+", "A_x"} end up as those
                    // plus "A_x+".
                    if (isRecursive(md, sourcePath)) {
                        for (String name : namesAndFieldsMethod) {
                            if (!name.endsWith("+"))
                                specialNames.add(name + "+");
                        }
                    }
                    namesAndFields.addAll(namesAndFieldsMethod);
                    namesAndFields.addAll(specialNames);
                }
            }
        }

        return namesAndFields;
    }

    public static Set<String> getNamesAndFieldsFromAssertStatementCall(
            TypeGraph tg, MethodCallExpr assertMethodCall, Set<String> visited, String sourcePath) {

        // Starts from the String labels below; names in the assertion's arguments are reached only
        // through the calls it contains. Unlike getNamesAndFields, scoped calls are followed too,
        // and findAll includes the assertion call itself.
        Set<String> namesAndFields = getDefaultFields(assertMethodCall);

        // recursive call to the methods called within the assertion call
        List<MethodCallExpr> methodCalls = assertMethodCall.findAll(MethodCallExpr.class);
        for (MethodCallExpr methodCall : methodCalls) {
            MethodDeclaration md = getMethodDeclaration(sourcePath, methodCall);
            if (md != null && visited.add(md.getSignature().asString())) {
                namesAndFields.addAll(getNamesAndFields(sourcePath, tg, md, visited));
            }
        }

        return namesAndFields;
    }


    private static Set<String> getDefaultFields(MethodCallExpr assertMethodCall) {
        // Adds "coder", "value" and "value+", the internal field names of java.lang.String, when
        // an assertEquals compares a String value.
        Set<String> defaultFields = new HashSet<>();

        System.out.println(assertMethodCall.getName().toString());
        // getName excludes the scope, so Assert.assertEquals(...) also matches the first
        // comparison.
        if (assertMethodCall.getName().toString().equals("assertEquals")
                || assertMethodCall.getName().toString().equals("Assert.assertEquals")) {
            System.out.println(assertMethodCall.getArgument(0).isLiteralStringValueExpr());
            System.out.println(assertMethodCall.getArgument(0).getMetaModel());
            // isLiteralStringValueExpr is true for numeric and char literals too. If the first
            // argument is not a literal and there is no second argument, getArgument(1) throws.
            if (assertMethodCall.getArgument(0).isLiteralStringValueExpr() ||
                    assertMethodCall.getArgument(1).isLiteralStringValueExpr() ) {
                defaultFields.add("coder");
                defaultFields.add("value");
                defaultFields.add("value+");
            }

            if (assertMethodCall.getArgument(0).isNameExpr()) {
                // With reflection only, a name whose type is declared in the parsed source cannot
                // be resolved; that exception is swallowed and no labels are added.
                TypeSolver typeSolver = new ReflectionTypeSolver();
                JavaParserFacade javaParserFacade = JavaParserFacade.get(typeSolver);
                try {
                    ResolvedType type = javaParserFacade.getType(assertMethodCall.getArgument(0).asNameExpr());
                    if (type.describe().equals("java.lang.String")) {
                        defaultFields.add("coder");
                        defaultFields.add("value");
                        defaultFields.add("value+");
                    }
                } catch (UnsolvedSymbolException e) {
                }
            }
        }

        return defaultFields;
    }

    public static boolean isRecursive(MethodDeclaration method, String sourcePath) {
        // Detects only direct self-calls without a scope, compared by signature string; mutual
        // recursion returns false.
        List<MethodCallExpr> methodCalls = method.findAll(MethodCallExpr.class);
        for (MethodCallExpr methodCall : methodCalls) {
            // only calls without an explicit scope are followed
            if (!methodCall.getScope().isPresent()) {
                MethodDeclaration md = getMethodDeclaration(sourcePath, methodCall);
                if (md != null && md.getSignature().asString().equals(method.getSignature().asString()))
                    return true;
            }
        }
        return false;
    }

    /*
     *
     * Methods for resolving labels when given a NameExpr or FieldAccessExpr.
     *
     */

    private static String resolveLabels(NameExpr expr) {
        // A local variable gives "<enclosing type>.<declared type>_<name>", e.g.
        // "list.Node.int_size", and a field gives "<declaring type>_<name>", e.g.
        // "list.Node_next". The name is the referenced variable's own, even in a declaration of
        // several. Names that resolve to neither, or not at all, give an empty label.
        TypeSolver typeSolver = new ReflectionTypeSolver();
        JavaParserFacade javaParserFacade = JavaParserFacade.get(typeSolver);
        try {
            ResolvedValueDeclaration decl = javaParserFacade.solve(expr).getCorrespondingDeclaration();

            if (decl instanceof JavaParserVariableDeclaration) {

                JavaParserVariableDeclaration javaParserVariableDeclaration = (JavaParserVariableDeclaration) decl;

                // get declared type
                Type declaratorType = javaParserVariableDeclaration.getVariableDeclarator().getType();

                // get enclosing type
                ResolvedType typeThis = javaParserFacade.getTypeOfThisIn(expr);

                return typeThis.describe() + "." + declaratorType + "_" + javaParserVariableDeclaration.getName();

            } else if (decl instanceof JavaParserFieldDeclaration) {

                JavaParserFieldDeclaration javaParserFieldDeclaration = (JavaParserFieldDeclaration) decl;
                FieldDeclaration fieldDeclaration = javaParserFieldDeclaration.getWrappedNode();
                ResolvedType type = javaParserFacade.getTypeOfThisIn(fieldDeclaration);
                return type.describe() + "_" + javaParserFieldDeclaration.getName();
            }
        } catch (UnsolvedSymbolException e) {
            return "";
        }
        return "";
    }

    private static Set<String> resolveLabels(TypeGraph tg, FieldAccessExpr expr) {
        // A resolved field gives "<declaring type>_<name>". If resolution throws, the accessed
        // field's name is looked up as a label suffix in the type graph. The set holds at most one
        // label and is empty when neither works.
        TypeSolver typeSolver = new ReflectionTypeSolver();
        JavaParserFacade javaParserFacade = JavaParserFacade.get(typeSolver);

        Set<String> result = new HashSet<>();

        try {
            ResolvedValueDeclaration decl = javaParserFacade.solve(expr).getCorrespondingDeclaration();

            if (decl instanceof JavaParserFieldDeclaration) {
                JavaParserFieldDeclaration javaParserFieldDeclaration = (JavaParserFieldDeclaration) decl;
                FieldDeclaration fieldDeclaration = javaParserFieldDeclaration.getWrappedNode();
                ResolvedType type = javaParserFacade.getTypeOfThisIn(fieldDeclaration);
                result.add(type.describe() + "_" + javaParserFieldDeclaration.getName());
            }
            return result;
        } catch (UnsolvedSymbolException e) {
            // check whether we can obtain the label from the TypeGraph
            String label  = tg.getEdgeNameFromLabelSuffix(expr.getName().toString());
            if (label != null) {
                result.add(label);
                return result;
            }
        }
        return result;
    }


}
