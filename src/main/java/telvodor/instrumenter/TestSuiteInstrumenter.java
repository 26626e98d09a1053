package telvodor.instrumenter;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.NameExpr;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.TryStmt;

import telvodor.javaparser.JavaParserQueries;

import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class TestSuiteInstrumenter {

    /**
     * All three options are required, so if one is missing, parse throws ParseException and main
     * exits with status 1.
     */
    private static Options buildOptions() {
        Options options = new Options();
        Option sourceDirOpt = new Option("s", "source", true, "Source directory");
        sourceDirOpt.setRequired(true);
        options.addOption(sourceDirOpt);
        Option targetClassOpt =
                new Option("t", "test-suite", true, "Fully qualified name of the target test suite");
        targetClassOpt.setRequired(true);
        options.addOption(targetClassOpt);
        Option targetMethodOpt =
                new Option(
                        "m",
                        "method",
                        true,
                        "Fully qualified name of the target method (e.g., sortedlist.SortedList.repOK)");
        targetMethodOpt.setRequired(true);
        options.addOption(targetMethodOpt);
        return options;
    }

    public static void main(String[] args) {
        Options options = buildOptions();
        CommandLineParser parser = new DefaultParser();
        HelpFormatter formatter = new HelpFormatter();
        CommandLine cmd = null;

        try {
            cmd = parser.parse(options, args);
        } catch (ParseException e) {
            System.out.println(e.getMessage());
            formatter.printHelp("utility-name", options);

            // Exiting here keeps the code below from running with cmd still null.
            System.exit(1);
        }

        String sourceDir = cmd.getOptionValue("source");
        String testSuiteName = cmd.getOptionValue("test-suite");
        String targetMethod = cmd.getOptionValue("method");

        System.out.println("> Instrumenter");
        System.out.println("source: " + sourceDir);
        System.out.println("test suite: " + testSuiteName);
        System.out.println("method: " + targetMethod);

        CompilationUnit cu = JavaParserQueries.getCompilationUnit(sourceDir, testSuiteName);
        instrumentTestSuite(cu, targetMethod, true);
    }

    /**
     * Instruments all the test methods of the test-suite <code>cu</code>.
     *
     * @param cu the CompilationUnit of the test suite to be instrumented
     * @param targetMethod the fully qualified name of the target method
     * @param saveCu write or not the CompilationUnit
     */
    protected static void instrumentTestSuite(
            CompilationUnit cu, String targetMethod, boolean saveCu) {
        System.out.println();
        System.out.println("Instrumenting test suite...");

        // Go through each test method and instrument them
        cu.findAll(MethodDeclaration.class)
                .forEach(
                        method -> {
                            // The annotation is matched by simple name only, so any annotation
                            // called Test qualifies; other methods are left untouched.
                            if (method.getAnnotationByName("Test").isPresent()) {
                                instrumentTestMethod(method, targetMethod);
                            }
                        });

        // Save the instrumented compilation unit
        if (saveCu) {
            System.out.println();
            System.out.println("Saving compilation unit...");
            JavaParserQueries.saveCompilationUnit(cu);
        }
    }

    /**
     * Instruments a test method.
     *
     * @param method the MethodDeclaration of the test method to be instrumented
     * @param targetMethod the target method of the test
     */
    private static void instrumentTestMethod(MethodDeclaration method, String targetMethod) {
        // targetMethod must contain at least one dot, or substring(0, -1) throws. Example:
        // "sortedlist.SortedList.repOK" gives methodName "repOK", fullClassName
        // "sortedlist.SortedList" and className "SortedList".
        String methodName = targetMethod.substring(targetMethod.lastIndexOf(".") + 1);
        String fullClassName = targetMethod.substring(0, targetMethod.lastIndexOf("."));
        String className = fullClassName.substring(fullClassName.lastIndexOf(".") + 1);

        // Only direct statements of the body whose text starts with assertTrue are removed,
        // including ones the test already had; assertions inside try blocks or other nested blocks
        // stay.
        System.out.println("instrumenting method: " + method.getNameAsString());

        // remove prior assertions
        method.getBody()
                .ifPresent(
                        body ->
                                body.getStatements()
                                        .removeIf(stmt -> stmt.toString().startsWith("assertTrue")));

        // instrument assertions
        method
                .findAll(VariableDeclarationExpr.class)
                .forEach(
                        vde -> {
                            // The declared type's text is compared to the simple or fully
                            // qualified class name, so generic or otherwise spelled types don't
                            // match; only the first variable of a declaration gets an assertion.
                            if (vde.getElementType().asString().equals(className)
                                    || vde.getElementType().asString().equals(fullClassName)) {
                                String varName =
                                        vde.getVariables()
                                                .get(0)
                                                .getNameAsString();
                                // A declaration directly inside a try block gets its assertion
                                // appended to that try block, so the variable is still in scope;
                                // any other declaration gets it at the end of the block that holds
                                // it, such as a loop body or the method body. The text goes
                                // in as a NameExpr, which addStatement wraps in an expression
                                // statement and the printer writes verbatim.
                                TryStmt tryStmt = inTryCatchBlock(method, vde);
                                if (tryStmt != null)
                                    tryStmt.getTryBlock()
                                            .addStatement(
                                                    new NameExpr(
                                                            "assertTrue("
                                                                    + varName
                                                                    + "."
                                                                    + methodName
                                                                    + "())"));
                                else
                                    vde.findAncestor(BlockStmt.class)
                                            .ifPresent(
                                                    body ->
                                                            body.addStatement(
                                                                    new NameExpr(
                                                                            "assertTrue("
                                                                                    + varName
                                                                                    + "."
                                                                                    + methodName
                                                                                    + "())")));
                            }
                        });
    }

    /**
     * Checks if the VariableDeclarationExpr <code>vde</code> belongs to some try-block of the <code>
     * method</code>.
     */
    private static TryStmt inTryCatchBlock(MethodDeclaration method, VariableDeclarationExpr vde) {
        // Only the try block whose own statements hold vde matches, so a declaration in a nested
        // try, loop or other block is not taken for one of the enclosing try block.
        List<TryStmt> tryStmts = method.findAll(TryStmt.class);
        BlockStmt block = vde.findAncestor(BlockStmt.class).get();

        for (TryStmt tryStmt : tryStmts)
            if (block == tryStmt.getTryBlock()) return tryStmt;

        // null means vde is not directly inside any try block of the method.
        return null;
    }
}
