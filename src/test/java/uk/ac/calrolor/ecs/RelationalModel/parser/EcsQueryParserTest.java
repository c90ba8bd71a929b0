/*
 * Tests EcsQueryParser on rule files written to a temporary folder: how constants are typed with
 * and without a schema, how head variables take types from the body columns, that a generated
 * schema and query survive printing and parsing, that dependency mode makes the atom before the
 * arrow the head, and that rules sharing a head predicate or having two head atoms are refused
 * with a message naming the problem.
 */
package uk.ac.calrolor.ecs.RelationalModel.parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gqr.Query;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.Constant;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.TestSupport;
import uk.ac.calrolor.ecs.RelationalModel.Variable;
import uk.ac.calrolor.ecs.RelationalModel.examples.ParsingExample;
import uk.ac.calrolor.ecs.RelationalModel.generator.ChainQueryGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.SchemaGenerator;

class EcsQueryParserTest {

	@TempDir
	Path dir;

	@Test
	void exampleParsesAndPrintsRulesKeepingDecimals() throws Exception {
		// The blank line between rules is skipped; the constants cover a decimal, a quoted string,
		// an integer and a bare word.
		Path rules = Files.write(dir.resolve("q.txt"), List.of("p(?x) <- s(?x, 3.5).", "", "q(?x) <- r(?x, \"a bc\", 7, d)."));
		// System.out is swapped to capture what the example prints and restored in the finally
		// block, so a failing main leaves other tests printing normally.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			ParsingExample.main(new String[] { rules.toString() });
		} finally {
			System.setOut(out);
		}
		// Quotes are dropped in printing, and 3.5 keeps its decimal form.
		assertEquals(List.of("p(?x)<-s(?x,3.5) .", "q(?x)<-r(?x,a bc,7,d) ."), printed.toString().lines().toList());
		Atom r = EcsQueryParser.parse(rules.toString(), null, false).get(1).getBody().iterator().next();
		// Without a schema a variable is STRING, a quoted constant STRING, a whole number INTEGER
		// and a bare word SYMBOL.
		assertEquals(List.of(new Variable("x", DataType.STRING), new Constant("a bc", DataType.STRING),
				new Constant("7", DataType.INTEGER), new Constant("d", DataType.SYMBOL)), r.getTerms());
	}

	@Test
	void schemaTypesTheTermsOfRulesAndHeads() throws Exception {
		// A block may span lines and blocks are separated by a blank line.
		Path schema = Files.write(dir.resolve("schema.txt"), List.of("s{a:INTEGER,\nb:DOUBLE}\n\nt{c:SYMBOL}\n"));
		Path rules = Files.write(dir.resolve("q.txt"), List.of("p(?x,?y) <- s(?x, 3.5), t(?y)."));
		Query query = EcsQueryParser.parse(rules.toString(), schema.toString(), false).get(0);
		// Head variables are typed from the columns they fill in the body: x from s's INTEGER
		// column a and y from t's SYMBOL column c.
		assertEquals(List.of(new Variable("x", DataType.INTEGER), new Variable("y", DataType.SYMBOL)), query.getHeadAtom().getTerms());
		for (Atom atom : query.getBody()) {
			if (atom.getPredicate().getName().equals("s")) {
				// The constant takes the type of its column, DOUBLE here, not one read from its
				// text.
				assertEquals(new Constant("3.5", DataType.DOUBLE), atom.getTerm(1));
			}
		}
	}

	@Test
	void generatedSchemaAndQueryParseBackIntoTheSameAtoms() throws Exception {
		DatabaseSchema schema = new SchemaGenerator(20, 5, 8, 0.2, 0.3, 0.2, 0.3).getSchema(true);
		ConjunctiveQuery query = new ChainQueryGenerator(schema).generateQuery(5, 10);
		Path schemaFile = dir.resolve("schema.txt");
		// The rule form of toString is what the parser reads, and the schema's toString gives its
		// block form.
		Path queryFile = Files.write(dir.resolve("q.txt"), List.of(query.toString()));
		try (PrintWriter writer = new PrintWriter(schemaFile.toFile())) {
			writer.println(schema);
		}
		Query parsed = EcsQueryParser.parse(queryFile.toString(), schemaFile.toString(), false).get(0);
		// Equal atom sets mean every term came back with the same name and type.
		assertEquals(query.getHead(), parsed.getHead());
		assertEquals(query.getBody(), parsed.getBody());
	}

	@Test
	void tgdsTakeTheAtomBeforeTheArrowAsTheirHead() throws Exception {
		Path rules = Files.write(dir.resolve("tgd.txt"), List.of("r(?x,?y) -> t(?y), u(?x) ."));
		// The third argument switches to dependency mode.
		Query tgd = EcsQueryParser.parse(rules.toString(), null, true).get(0);
		assertEquals("r", tgd.getHeadAtom().getPredicate().getName());
		assertEquals(2, tgd.getBody().size());
	}

	@Test
	void rulesSharingAHeadPredicateOrWithTwoHeadAtomsAreRefused() {
		// Two rules with the head predicate q are refused, and the message says so.
		assertTrue(assertThrows(RuntimeException.class, () -> TestSupport.parse(dir, "q(?x) <- r(?x).", "q(?y) <- s(?y)."))
				.getMessage().contains("two rules"));
		// A rule with two head atoms is refused with a message about linearity.
		assertTrue(assertThrows(RuntimeException.class, () -> TestSupport.parse(dir, "q(?x), p(?x) <- r(?x)."))
				.getMessage().contains("linear"));
	}
}
