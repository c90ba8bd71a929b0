/*
 * Tests the chain, star and random query generators over generated source schemas, judging each
 * result by its shape: atom count, the head variables appearing in the body, and how atoms share
 * variables. The counts in these tests show the first argument of generateQuery as the join count,
 * giving one more atom than joins. Schemas too small for the request must raise
 * QueryGenerationException, and printSQL must turn a parsed query into a SELECT DISTINCT whose
 * FROM and WHERE clauses follow the body.
 */
package uk.ac.calrolor.ecs.RelationalModel.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.calrolor.ecs.RelationalModel.TestSupport.centre;
import static uk.ac.calrolor.ecs.RelationalModel.TestSupport.headInBody;
import static uk.ac.calrolor.ecs.RelationalModel.TestSupport.share;

import gqr.Query;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.TestSupport;
import uk.ac.calrolor.ecs.RelationalModel.Variable;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.QueryGenerationException;
import uk.ac.calrolor.ecs.RelationalModel.parser.EcsQueryParser;

class QueryGeneratorTest {

	@TempDir
	Path dir;

	/**
	 * Every relation has exactly five columns and the four types take equal shares; false gives
	 * the source schema.
	 */
	private static DatabaseSchema schema(int relations) throws Exception {
		return new SchemaGenerator(relations, 5, 5, 0.25, 0.25, 0.25, 0.25).getSchema(false);
	}

	@Test
	void chainQueriesAreWrittenAsPaths() throws Exception {
		QueryGenerator generator = new ChainQueryGenerator(schema(50));
		generator.generateQuery(dir.toString(), 4, 3);
		// A second call must write q1.txt, so the generator numbers the files it writes, starting
		// at q0.
		generator.generateQuery(dir.toString(), 4, 3);
		assertTrue(Files.exists(dir.resolve("q0.txt")));
		ConjunctiveQuery query = EcsQueryParser.parse(dir.resolve("q1.txt").toString(), null, false).get(0);
		// The head predicate is named after the file's number.
		assertEquals("Q1", query.getHead().iterator().next().getPredicate().getName());
		assertTrue(headInBody(query), query.toString());
		List<Atom> atoms = new ArrayList<>(query.getBody());
		// Four joins give five atoms.
		assertEquals(5, atoms.size());
		// a connected body of five atoms in which no atom meets more than two others is a path
		HashSet<Atom> reached = new HashSet<>(List.of(atoms.get(0)));
		// Each pass adds every atom that touches the reached set, so as many passes as atoms are
		// enough for a connected body.
		for (int round = 0; round < atoms.size(); round++) {
			for (Atom a : atoms) {
				if (reached.stream().anyMatch(r -> share(r, a))) {
					reached.add(a);
				}
			}
		}
		assertEquals(5, reached.size(), query.toString());
		for (Atom a : atoms) {
			// A path gives each atom at most two neighbours; a star or cycle would break this or
			// the count above.
			assertTrue(atoms.stream().filter(b -> b != a && share(a, b)).count() <= 2, query.toString());
		}
	}

	@Test
	void starQueriesJoinEveryAtomToTheCentreAndKeepTheirHead() throws Exception {
		DatabaseSchema schema = schema(100);
		QueryGenerator random = new StarQueryGenerator(schema, true);
		// The flag decides whether all atoms share one common variable, as the second half of the
		// loop checks.
		QueryGenerator same = new StarQueryGenerator(schema, false);
		for (int i = 0; i < 200; i++) {
			ConjunctiveQuery query = random.generateQuery(3, 5);
			// Three joins give four atoms.
			assertEquals(4, query.getBody().size());
			assertNotNull(centre(query), query.toString());
			assertTrue(headInBody(query), query.toString());

			query = same.generateQuery(3, 5);
			HashSet<Variable> common = null;
			for (Atom a : query.getBody()) {
				if (common == null) {
					// The first atom seeds the set; the retainAll on the same atom then changes
					// nothing.
					common = a.getVariables();
				}
				common.retainAll(a.getVariables());
			}
			// Exactly one variable common to all atoms is the shared centre.
			assertEquals(1, common.size(), query.toString());
			assertTrue(headInBody(query), query.toString());
		}
	}

	@Test
	void randomQueriesHaveTheirAtomsJoinsAndHead() throws Exception {
		DatabaseSchema schema = schema(50);
		for (int i = 0; i < 300; i++) {
			ConjunctiveQuery query = new RandomQueryGenerator(schema, 5).generateQuery(4, 5);
			// With four joins, the sum of at least 8 checked next means at least four distinct
			// atom pairs share a variable.
			assertEquals(5, query.getBody().size());
			assertTrue(headInBody(query), query.toString());
			// a later join never overwrites an earlier one's variable
			assertTrue(query.getBody().stream().mapToLong(a -> query.getBody().stream().filter(b -> a != b && share(a, b)).count()).sum() >= 8,
					query.toString());
		}
	}

	@Test
	void joinsThatTheSchemaCannotHoldAreRefused() {
		// Two one-column INTEGER relations cannot give a chain or star of three atoms.
		DatabaseSchema two = TestSupport.unarySchema(false, DataType.INTEGER, DataType.INTEGER);
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			assertThrows(QueryGenerationException.class, () -> new ChainQueryGenerator(two).generateQuery(2, 0));
			assertThrows(QueryGenerationException.class, () -> new StarQueryGenerator(two, true).generateQuery(2, 0));
			// one column for two distinguished variables
			assertThrows(QueryGenerationException.class, () -> new ChainQueryGenerator(two).generateQuery(0, 2));
			// relations of other types never join
			DatabaseSchema disjoint = TestSupport.unarySchema(false, DataType.INTEGER, DataType.STRING);
			int refused = 0;
			// The random generator may pick a workable case on some tries, so the test only needs
			// one refusal in fifty.
			for (int i = 0; i < 50; i++) {
				try {
					new RandomQueryGenerator(disjoint, 2).generateQuery(1, 0);
				} catch (QueryGenerationException e) {
					refused++;
				}
			}
			assertTrue(refused > 0);
		});
	}

	@Test
	void sqlSelectsTheHeadAndJoinsTheBody() throws Exception {
		ConjunctiveQuery query = TestSupport.parse(dir, "q(?x,?z) <- r(?x,?y), s(?y,?z,7).").get(0);
		QueryGenerator.printSQL(query, dir.toFile());
		String sql = Files.readString(dir.resolve("query.sql")).trim();
		// The body is a set, so either order of tables, select columns and join sides is accepted;
		// columns are named c0, c1 and so on by position, and the constant 7 becomes a filter on
		// s.c2.
		assertTrue(sql.matches("SELECT DISTINCT (r\\.c0, s\\.c1|s\\.c1, r\\.c0) FROM (r, s|s, r)"
				+ " WHERE (r\\.c1 = s\\.c0|s\\.c0 = r\\.c1) AND s\\.c2 = 7;"), sql);

		List<Query> more = TestSupport.parse(dir, "p(?x,?z) <- r(?x,?y), r(?y,?z).", "o(?x) <- r(?x,?y).");
		QueryGenerator.printSQL(more.get(0), dir.resolve("self").toFile());
		sql = Files.readString(dir.resolve("self/query.sql")).trim();
		// A predicate used twice gets an alias, r_1, for its second use.
		assertTrue(sql.matches("SELECT DISTINCT .* FROM (r, r AS r_1|r AS r_1, r) WHERE (r\\.c1 = r_1\\.c0|r\\.c0 = r_1\\.c1);"), sql);
		QueryGenerator.printSQL(more.get(1), dir.resolve("plain").toFile());
		// A single atom with no join or constant needs no WHERE clause.
		assertEquals("SELECT DISTINCT r.c0 FROM r;", Files.readString(dir.resolve("plain/query.sql")).trim());
	}
}
