/*
 * Checks how a parsed query prints as a rule, as a dependency and in GQR form, which of its
 * variables count as existential and distinguished, and that an Atom refuses terms that do not fit
 * its predicate's signature, whether at construction or through setTerm.
 */
package uk.ac.calrolor.ecs.RelationalModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;

class ConjunctiveQueryTest {

	@TempDir
	Path dir;

	@Test
	void queriesPrintInTheirThreeForms() throws Exception {
		ConjunctiveQuery query = TestSupport.parse(dir, "q(?x) <- r(?x,?y,3).").get(0);
		// The schemaless parser types every variable as STRING, which is why the expected variable
		// sets below use that type.
		assertEquals("q(?x)<-r(?x,?y,3) .", query.toString());
		assertEquals("q(x):-r(x,y,3)", query.toGQRFormat());
		assertEquals(Set.of(new Variable("y", DataType.STRING)), query.getExistentialVariables());
		assertEquals(Set.of(new Variable("x", DataType.STRING)), query.getDistinguishedVariables());
		// The dependency flag reverses only the rule form to body then head; the GQR form stays
		// the same.
		query.setDependency(true);
		assertEquals("r(?x,?y,3)->q(?x) .", query.toString());
		assertEquals("q(x):-r(x,y,3)", query.toGQRFormat());
	}

	@Test
	void atomsKeepToTheirSignature() throws Exception {
		ArrayList<Attribute> columns = new ArrayList<>(List.of(new Attribute("c0", DataType.INTEGER)));
		Predicate r = new Predicate("r", new PredicateSignature(columns));
		Variable x = new Variable("x", DataType.INTEGER);
		// A STRING term in an INTEGER column is refused.
		assertThrows(InconsistentAtomException.class, () -> new Atom(r, new ArrayList<>(List.of(new Variable("x", DataType.STRING)))));
		// Two terms for a one-column signature are refused even though both have the right type.
		assertThrows(InconsistentAtomException.class, () -> new Atom(r, new ArrayList<>(List.of(x, x))));
		Atom atom = new Atom(r, new ArrayList<>(List.of(x)));
		// setTerm checks the signature just as the constructor does, here a SYMBOL constant in an
		// INTEGER column.
		assertThrows(InconsistentAtomException.class, () -> atom.setTerm(0, new Constant("a", DataType.SYMBOL)));
		assertEquals("r(?x)", atom.toString());
	}
}
