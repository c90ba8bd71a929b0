/*
 * Generates a schema and chain queries, writes one CSV table per body predicate and checks the
 * tables: a header equal to the signature's CSV form, one row per requested tuple, each cell
 * matching its term's type, and value pools bounded per variable. A second test writes tables for
 * a list of queries, then for one query into another folder, and checks which files appear and how
 * many rows each has.
 */
package uk.ac.calrolor.ecs.RelationalModel.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.Term;

class DataGeneratorTest {

	@TempDir
	Path dir;

	/**
	 * Indexed by DataType ordinal, so the patterns follow the enum order DOUBLE, STRING, INTEGER,
	 * SYMBOL.
	 */
	private static final String[] PATTERNS = { "\\d\\.\\d+(E-\\d+)?", "[A-Za-z0-9]{10}", "-?\\d+", "[A-Za-z0-9]{10}" };

	@Test
	void tablesOfOneQueryDrawFromEachVariablesPool() throws Exception {
		DatabaseSchema schema = new SchemaGenerator(20, 5, 8, 0.2, 0.3, 0.2, 0.3).getSchema(true);
		ConjunctiveQuery query = new ChainQueryGenerator(schema).generateQuery(5, 10);
		new DataGenerator().generateData(dir.toFile(), query, 4, 3, 100);

		HashMap<Term, HashSet<String>> values = new HashMap<>();
		for (Atom atom : query.getBody()) {
			List<String> lines = Files.readAllLines(dir.resolve(atom.getPredicate().getName() + ".csv"));
			// 101 lines are the header plus the 100 requested rows.
			assertEquals(101, lines.size());
			assertEquals(atom.getPredicate().getSignature().toCSV(), lines.get(0));
			for (String row : lines.subList(1, lines.size())) {
				// Splitting on commas relies on no generated value containing one.
				String[] cells = row.split(",");
				for (int i = 0; i < cells.length; i++) {
					Term term = atom.getTerm(i);
					assertTrue(cells[i].matches(PATTERNS[term.getType().ordinal()]), term.getType() + " " + cells[i]);
					// Keyed by term, so a variable joined across several atoms collects its cells
					// from all their tables into one set.
					values.computeIfAbsent(term, t -> new HashSet<>()).add(cells[i]);
				}
			}
		}
		// a variable joined across tables takes its values from one pool in all of them
		values.forEach((term, drawn) -> assertTrue(drawn.size() <= (query.getDistinguishedVariables().contains(term) ? 3 : 4),
				term + " " + drawn));
	}

	@Test
	void tablesOfAListCoverEveryBodyPredicate() throws Exception {
		DatabaseSchema schema = new SchemaGenerator(20, 5, 8, 0.2, 0.3, 0.2, 0.3).getSchema(true);
		QueryGenerator generator = new ChainQueryGenerator(schema);
		// Two queries over the same schema may share predicates; the table set below counts a
		// shared one once.
		List<ConjunctiveQuery> queries = List.of(generator.generateQuery(2, 3), generator.generateQuery(3, 3));
		DataGenerator data = new DataGenerator();
		data.generateData(dir.toFile(), queries, 4, 3, 20);
		HashSet<String> tables = new HashSet<>();
		queries.forEach(q -> q.getBody().forEach(a -> tables.add(a.getPredicate().getName() + ".csv")));
		for (String table : tables) {
			// 21 lines are the header plus 20 rows, even for a predicate used by both queries.
			assertEquals(21, Files.readAllLines(dir.resolve(table)).size(), table);
		}
		// No file is written beyond the tables of the body predicates.
		assertEquals(tables.size(), dir.toFile().list().length);

		// a second call writes only its own query's rows
		Path again = dir.resolve("again");
		// The same DataGenerator is reused; 11 lines below are the header plus 10 rows.
		data.generateData(again.toFile(), queries.get(0), 4, 3, 10);
		for (Atom atom : queries.get(0).getBody()) {
			assertEquals(11, Files.readAllLines(again.resolve(atom.getPredicate().getName() + ".csv")).size());
		}
		assertEquals(queries.get(0).getBody().size(), again.toFile().list().length);
	}
}
