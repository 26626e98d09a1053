package telvodor.graph;

import com.github.javaparser.ParseResult;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.body.FieldDeclaration;
import com.github.javaparser.ast.body.TypeDeclaration;
import com.github.javaparser.utils.SourceRoot;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The fields of the types declared under a source folder, one edge per field, each named as a
 * resolved field's label: "<declaring type>_<field>", e.g. "sortedlist.Node_next".
 */
public class TypeGraph {

    private final List<String> edges = new ArrayList<>();

    public TypeGraph(String sourcePath) {
        SourceRoot sourceRoot = new SourceRoot(Paths.get(sourcePath));
        try {
            for (ParseResult<CompilationUnit> result : sourceRoot.tryToParse()) {
                if (!result.getResult().isPresent())
                    continue;
                for (TypeDeclaration<?> td : result.getResult().get().findAll(TypeDeclaration.class)) {
                    String typeName = td.getFullyQualifiedName().orElse(td.getNameAsString());
                    for (FieldDeclaration fd : td.getFields())
                        fd.getVariables().forEach(v -> edges.add(typeName + "_" + v.getNameAsString()));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Returns the first edge whose name ends in "_" + suffix, or null when none does.
     */
    public String getEdgeNameFromLabelSuffix(String suffix) {
        for (String edge : edges)
            if (edge.endsWith("_" + suffix))
                return edge;
        return null;
    }
}
