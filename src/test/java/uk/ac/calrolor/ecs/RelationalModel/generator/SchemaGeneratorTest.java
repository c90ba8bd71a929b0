/*
 * Checks that SchemaGenerator keeps its arity bounds and type shares, names source relations S1 to
 * S20 and target ones T1 to T20, and writes schemas that the parser reads back with the same
 * column types in the same order. Shares adding up to more than one are refused at construction,
 * and a schema whose columns cannot be covered by the shares must fail rather than loop.
 */
package uk.ac.calrolor.ecs.RelationalModel.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.PrintWriter;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.Predicate;
import uk.ac.calrolor.ecs.RelationalModel.Term;
import uk.ac.calrolor.ecs.RelationalModel.parser.EcsQueryParser;

class SchemaGeneratorTest {

	@TempDir
	Path dir;

	@Test
	void generatedSchemaKeepsItsBoundsAndParsesBack() throws Exception {
		// Twenty relations of two to four columns, with type shares of 0.4, 0.3, 0.2 and 0.1 in
		// enum order.
		SchemaGenerator generator = new SchemaGenerator(20, 2, 4, 0.4, 0.3, 0.2, 0.1);
		DatabaseSchema schema = generator.getSchema(false);
		HashMap<DataType, Integer> columns = new HashMap<>();
		for (Predicate p : schema.getPredicates()) {
			int arity = p.getSignature().getArity();
			assertTrue(arity >= 2 && arity <= 4, p.toString());
			p.getSignature().getAttributes().forEach(a -> columns.merge(a.getType(), 1, Integer::sum));
		}
		assertEquals(names("S", 20), schema.getPredicates().stream().map(Predicate::getName).collect(Collectors.toSet()));
		// shares of 80 columns at most: 32, 24, 16 and 8
		assertTrue(columns.getOrDefault(DataType.DOUBLE, 0) <= 32 && columns.getOrDefault(DataType.STRING, 0) <= 24
				&& columns.getOrDefault(DataType.INTEGER, 0) <= 16 && columns.getOrDefault(DataType.SYMBOL, 0) <= 8, columns.toString());

		File printed = dir.resolve("schema.txt").toFile();
		// The printed schema is parsed back, and each relation must keep its arity and column
		// types position by position.
		schema.print(new PrintWriter(printed));
		HashMap<String, List<Term>> parsed = EcsQueryParser.parseSchema(printed.getPath());
		assertEquals(20, parsed.size());
		for (Predicate p : schema.getPredicates()) {
			List<Term> terms = parsed.get(p.getName());
			assertEquals(p.getSignature().getArity(), terms.size());
			for (int i = 0; i < terms.size(); i++) {
				assertEquals(p.getSignature().getAttribute(i).getType(), terms.get(i).getType());
			}
		}

		// The file-writing variant with true writes target_schema.txt, whose relations are named
		// with T.
		generator.getSchema(dir.toFile(), true);
		assertEquals(names("T", 20), EcsQueryParser.parseSchema(dir.resolve("target_schema.txt").toString()).keySet());
	}

	@Test
	void typeSharesThatDoNotFitAreRefused() {
		// Shares adding up to 1.1 are refused already in the constructor.
		assertThrows(Exception.class, () -> new SchemaGenerator(5, 1, 3, 0.5, 0.3, 0.2, 0.1));
		// 12 columns budgeted for 15
		assertTimeoutPreemptively(Duration.ofSeconds(10),
				() -> assertThrows(RuntimeException.class, () -> new SchemaGenerator(5, 3, 3, 0.25, 0.25, 0.25, 0).getSchema(false)));
	}

	private static Set<String> names(String prefix, int count) {
		// Numbering starts at 1 and includes count, so the names run from prefix1 to prefix
		// followed by count.
		return IntStream.rangeClosed(1, count).mapToObj(i -> prefix + i).collect(Collectors.toCollection(HashSet::new));
	}
}
