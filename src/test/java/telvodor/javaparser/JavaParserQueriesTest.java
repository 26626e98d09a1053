/*
 * Tests JavaParserQueries on the sample sortedlist sources: finding methods and assertion calls,
 * resolving calls, detecting recursion, and the labels built for methods and assertions with a
 * TypeGraph. Fields are labelled "<type>_<field>" and local variables "<enclosing
 * type>.<type>_<name>". A "+" variant appears for names used in a loop or a recursive method.
 */
package telvodor.javaparser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.Node;
import com.github.javaparser.ast.body.MethodDeclaration;
import com.github.javaparser.ast.expr.MethodCallExpr;

import telvodor.graph.TypeGraph;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

public class JavaParserQueriesTest {

    private static final String SOURCE = "src/test/resources/sample";

    /**
     * JUnit makes a new instance for each test, so both units are parsed again for every test
     * method.
     */
    private final CompilationUnit suite = JavaParserQueries.getCompilationUnit(SOURCE, "sortedlist.SortedListTest");
    private final CompilationUnit list = JavaParserQueries.getCompilationUnit(SOURCE, "sortedlist.SortedList");

    private static List<String> text(List<? extends Node> nodes) {
        return nodes.stream().map(Node::toString).collect(Collectors.toList());
    }

    /**
     * Finds the first call whose printed text matches exactly in the named suite method; get()
     * fails the test when there is none.
     */
    private MethodCallExpr call(String method, String text) {
        return JavaParserQueries.getMethodDeclaration(suite, method)
                .findFirst(MethodCallExpr.class, mc -> mc.toString().equals(text)).get();
    }

    @Test
    public void findsTheMethodsAndAssertionsOfASuite() {
        assertEquals("testInsert", JavaParserQueries.getMethodDeclaration(suite, "testInsert").getNameAsString());
        assertNull(JavaParserQueries.getMethodDeclaration(suite, "noSuchTest"));
        // Only assert* calls are returned, in source order over the whole suite, including the two
        // in the helper assertSorted; list.insert is left out.
        assertEquals(
                List.of("assertTrue(list.size == 1)", "assertSorted(list)", "assertEquals(\"a\", other.toString())",
                        "assertTrue(list.repOK())", "assertEquals(1, list.size)"),
                text(JavaParserQueries.getAssertStatementCalls(suite)));
        // Of SortedList's methods only repOK_size is returned; repOK itself is not.
        assertEquals(List.of("repOK_size"),
                JavaParserQueries.getRepOKMethods(list).stream()
                        .map(MethodDeclaration::getNameAsString).collect(Collectors.toList()));
    }

    @Test
    public void reachableAssertionsIncludeThoseOfHelperMethods() {
        // The helper's assertions follow the assertSorted(list) call that reaches them, and
        // testTry's assertion is not included.
        assertEquals(
                List.of("assertTrue(list.size == 1)", "assertSorted(list)", "assertTrue(list.repOK())",
                        "assertEquals(1, list.size)"),
                text(JavaParserQueries.getAssertStatementCallsFromTestMethod(SOURCE, suite, "testInsert")));
        // An unknown test method gives an empty list, not null.
        assertTrue(JavaParserQueries.getAssertStatementCallsFromTestMethod(SOURCE, suite, "noSuchTest").isEmpty());
    }

    @Test
    public void resolvesCallsInTheSourceFolderAndDetectsRecursion() {
        MethodDeclaration insert = JavaParserQueries.getMethodDeclaration(SOURCE, call("testInsert", "list.insert(3)"));
        assertEquals("insert", insert.getNameAsString());
        // SortedList declares no toString, so the call can't be resolved to a declaration in the
        // source folder and null is returned.
        assertNull(JavaParserQueries.getMethodDeclaration(SOURCE, call("testTry", "other.toString()")));

        // countFrom calls itself, while repOK only loops.
        assertTrue(JavaParserQueries.isRecursive(JavaParserQueries.getMethodDeclaration(list, "countFrom"), SOURCE));
        assertFalse(JavaParserQueries.isRecursive(JavaParserQueries.getMethodDeclaration(list, "repOK"), SOURCE));
    }

    @Test
    public void labelsTheNamesAndFieldsOfAMethod() {
        TypeGraph tg = new TypeGraph(SOURCE);
        Set<String> repOK = JavaParserQueries.getNamesAndFields(
                SOURCE, tg, JavaParserQueries.getMethodDeclaration(list, "repOK"), new HashSet<>());
        assertTrue(repOK.containsAll(Set.of("sortedlist.Node_next", "sortedlist.Node_next+",
                "sortedlist.SortedList_size", "sortedlist.SortedList.Node_current")), repOK.toString());
        // size is read once, after the loop, so it gets no "+" label.
        assertFalse(repOK.contains("sortedlist.SortedList_size+"), repOK.toString());

        Set<String> countFrom = JavaParserQueries.getNamesAndFields(
                SOURCE, tg, JavaParserQueries.getMethodDeclaration(list, "countFrom"), new HashSet<>());
        // rest is a local variable of the recursive countFrom, so it also gets a "+" label.
        assertTrue(countFrom.containsAll(Set.of("sortedlist.Node_next", "sortedlist.Node_next+",
                "sortedlist.SortedList.int_rest", "sortedlist.SortedList.int_rest+")), countFrom.toString());
        // The field read through this.modCount still gets its type-qualified label.
        assertTrue(JavaParserQueries.getNamesAndFields(SOURCE, tg, JavaParserQueries.getMethodDeclaration(list, "repOK_size"),
                new HashSet<>()).contains("sortedlist.SortedList_modCount"));
    }

    @Test
    public void labelsAnAssertion() {
        TypeGraph tg = new TypeGraph(SOURCE);
        assertEquals(Set.of("coder", "value", "value+"), JavaParserQueries.getNamesAndFieldsFromAssertStatementCall(
                tg, call("testTry", "assertEquals(\"a\", other.toString())"), new HashSet<>(), SOURCE));
        // The assertion's argument calls repOK, so its labels include those of repOK's loop over
        // next.
        Set<String> repOK = JavaParserQueries.getNamesAndFieldsFromAssertStatementCall(
                tg, call("assertSorted", "assertTrue(list.repOK())"), new HashSet<>(), SOURCE);
        assertTrue(repOK.contains("sortedlist.Node_next+"), repOK.toString());
    }
}
