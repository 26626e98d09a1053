/*
 * Runs the instrumenter's main on a temporary copy of the sample sorted-list sources, then
 * reparses the rewritten test class to check where assertTrue(x.repOK()) checks were placed. A
 * second test runs main with missing options in a child JVM and checks the usage output and exit
 * status.
 */
package telvodor.instrumenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.javaparser.StaticJavaParser;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.expr.VariableDeclarationExpr;
import com.github.javaparser.ast.stmt.BlockStmt;
import com.github.javaparser.ast.stmt.Statement;
import com.github.javaparser.ast.stmt.TryStmt;

import telvodor.javaparser.JavaParserQueries;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class TestSuiteInstrumenterTest {

    /**
     * Relative path, so the tests expect the project root as the working directory.
     */
    private static final Path SAMPLE = Paths.get("src/test/resources/sample/sortedlist");

    private static List<String> statements(BlockStmt block) {
        return block.getStatements().stream().map(Statement::toString).collect(Collectors.toList());
    }

    private static BlockStmt body(CompilationUnit cu, String method) {
        return JavaParserQueries.getMethodDeclaration(cu, method).getBody().get();
    }

    @Test
    public void mainRewritesTheTestSuiteInPlace(@TempDir Path dir) throws Exception {
        // The copies go under a "sortedlist" folder so that their directory matches their package;
        // the files under SAMPLE stay unchanged and serve as the "before" version.
        Path pkg = Files.createDirectories(dir.resolve("sortedlist"));
        for (String file : new String[] {"Node.java", "SortedList.java", "SortedListTest.java"})
            Files.copy(SAMPLE.resolve(file), pkg.resolve(file));

        TestSuiteInstrumenter.main(new String[] {
            "-s", dir.toString(), "-t", "sortedlist.SortedListTest", "-m", "sortedlist.SortedList.repOK"});

        CompilationUnit before = StaticJavaParser.parse(SAMPLE.resolve("SortedListTest.java"));
        CompilationUnit after = StaticJavaParser.parse(pkg.resolve("SortedListTest.java"));
        // In testInsert the check is the last statement, after the call to assertSorted rather
        // than right after the declaration.
        assertEquals(
                List.of("SortedList list = new SortedList();", "list.insert(3);", "assertSorted(list);",
                        "assertTrue(list.repOK());"),
                statements(body(after, "testInsert")));
        // The variable other, declared with a qualified type name, gets its check at the end of
        // the method, while inner, declared inside the try block, gets its own check at the end of
        // that block.
        BlockStmt testTry = body(after, "testTry");
        assertEquals("assertTrue(other.repOK());", testTry.getStatements().getLast().get().toString());
        TryStmt tryStmt = testTry.findFirst(TryStmt.class).get();
        assertEquals(
                List.of("SortedList inner = new SortedList();", "inner.insert(1);", "assertTrue(inner.repOK());"),
                statements(tryStmt.getTryBlock()));
        // assertSorted is not annotated @Test and declares no SortedList, so its body must come
        // out identical.
        assertEquals(body(before, "assertSorted"), body(after, "assertSorted"));
        // Covers the declarations in a try block, in a nested try and in a loop body; each
        // enclosing block must hold exactly the declaration and one check. The ";" is appended
        // because a declaration expression prints without one.
        for (VariableDeclarationExpr declaration : body(after, "testBlocks").findAll(
                VariableDeclarationExpr.class, v -> v.getElementType().asString().equals("SortedList")))
            assertEquals(List.of(declaration + ";", "assertTrue(list.repOK());"),
                    statements(declaration.findAncestor(BlockStmt.class).get()));
    }

    @Test
    public void missingOptionPrintsUsageAndExitsWithStatusOne() throws Exception {
        // main runs in a separate JVM so that its exit with status 1 ends only the child process
        // and not the test runner.
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        // stderr is merged into stdout, and all output is read before waitFor so the child can't
        // block on a full pipe.
        Process process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"),
                TestSuiteInstrumenter.class.getName(), "-s", "src").redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(1, process.waitFor());
        assertTrue(output.contains("Missing required options: t, m"), output);
        assertTrue(output.contains("usage: utility-name"), output);
    }
}
