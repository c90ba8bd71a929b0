/*
 * Exercises Utils on rules parsed from temporary files: containment and equivalence of single
 * queries and of unions, homomorphism search from one body into another under a starting variable
 * mapping, unfolding of view atoms into their definitions, and the static set helpers.
 * TestSupport.parse reads rules without a schema, while parseTyped supplies one so that terms
 * carry column types. Each test uses its own Utils, but within a test the counter for fresh
 * unfolding variables carries over from call to call until resetTermNo.
 */
package gqr.deprecated;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gqr.Query;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.TestSupport;
import uk.ac.calrolor.ecs.RelationalModel.UCQ;
import uk.ac.calrolor.ecs.RelationalModel.Variable;
import uk.ac.calrolor.ecs.RelationalModel.parser.EcsQueryParser;

class UtilsTest {

	@TempDir
	Path dir;

	private final Utils utils = new Utils();

	private static UCQ ucq(ConjunctiveQuery... queries) {
		UCQ ucq = new UCQ();
		for (ConjunctiveQuery q : queries) {
			ucq.addToUCQ(q);
		}
		return ucq;
	}

	private static Variable v(String name) {
		return new Variable(name, DataType.STRING);
	}

	@Test
	void containmentFollowsContainmentMappings() throws Exception {
		List<Query> q = TestSupport.parse(dir, "q1(?x) <- r(?x,?y), r(?y,?z).", "q2(?x) <- r(?x,?y).",
				"q3(?x) <- r(?x,?y), r(?x,?z).", "q4(?x,?y) <- r(?x,?y).", "q5(?x) <- s(?x,?y).");
		// q2's single atom r(x,y) maps onto q1's first atom with x kept, so q1 is contained in q2.
		assertTrue(utils.queryIsContained(q.get(0), q.get(1)));
		// Mapping q1 into q2 would need an atom r(y,?) in q2, which it lacks.
		assertFalse(utils.queryIsContained(q.get(1), q.get(0)));
		// q4 has two head variables and q2 only one, so no mapping can match the heads.
		assertFalse(utils.queryIsContained(q.get(3), q.get(1)));
		// q3's r(x,z) folds onto r(x,y) by sending z to y, so each query maps into the other.
		assertTrue(utils.queriesAreEquivalent(q.get(1), q.get(2)));
		assertFalse(utils.queriesAreEquivalent(q.get(0), q.get(1)));

		// A union is contained when each of its queries is contained in some query of the other
		// union; q1 fits q2 here.
		assertTrue(utils.ucqIsContained(ucq(q.get(0)), ucq(q.get(4), q.get(1))));
		// q5 ranges over s, and no query of the right union has an s atom to receive it.
		assertFalse(utils.ucqIsContained(ucq(q.get(4), q.get(1)), ucq(q.get(0))));
		assertTrue(utils.ucqsAreEquivalent(ucq(q.get(0), q.get(1)), ucq(q.get(2))));
		assertFalse(utils.ucqsAreEquivalent(ucq(q.get(0)), ucq(q.get(1))));

		// a body variable named like the other query's head variable is still free to map
		List<Query> clash = TestSupport.parse(dir, "c1(?x) <- r(?x,?y).", "c2(?y) <- r(?y,?x).");
		assertTrue(utils.queriesAreEquivalent(clash.get(0), clash.get(1)));
		// a mapping that breaks a typed signature is no containment mapping
		List<Query> typed = parseTyped("t1(?x) <- r(?x).", "t2(?x) <- r(?x), s(?z).");
		// t2 needs an s atom with an INTEGER variable, which t1's body cannot supply.
		assertFalse(utils.queryIsContained(typed.get(0), typed.get(1)));
	}

	private List<Query> parseTyped(String... rules) throws Exception {
		// Blocks are separated by blank lines and may spread over several lines, as w does; w's
		// INTEGER second column gives the typed unfolding test its fresh variable type.
		Path schema = Files.write(dir.resolve("schema.txt"), List.of("r{a:STRING}", "", "s{a:INTEGER}", "", "w{a:STRING,", "b:INTEGER}"));
		// Each call gets its own rules file, while schema.txt is rewritten with the same content.
		Path file = Files.write(Files.createTempFile(dir, "typed", ".txt"), List.of(rules));
		return EcsQueryParser.parse(file.toString(), schema.toString(), false);
	}

	@Test
	void homomorphismsExtendTheInitialMapping() throws Exception {
		List<Query> q = TestSupport.parse(dir, "h(?x) <- r(?x,?y).", "g(?a) <- r(?a,?b), r(?a,?c).", "f(?a) <- s(?a,?b).");
		HashSet<Atom> from = q.get(0).getBody();
		// Copied into a HashMap because Map.of gives an immutable map; x is pinned to a before the
		// search starts.
		HashMap<Variable, Variable> initial = new HashMap<>(Map.of(v("x"), v("a")));

		List<Map<Variable, Variable>> all = utils.findAllHomomorphism(from, q.get(1).getBody(), initial);
		// With x fixed to a, y may go to b or to c, so exactly two mappings come back, each
		// extending the initial one.
		assertEquals(Set.of(Map.of(v("x"), v("a"), v("y"), v("b")), Map.of(v("x"), v("a"), v("y"), v("c"))), new HashSet<>(all));
		assertTrue(all.contains(utils.findAHomomorphism(from, q.get(1).getBody(), initial)));
		assertTrue(utils.areHomomorphic(utils.applyMapping(from, all.get(0)), q.get(1).getBody()));

		// f's body has only s atoms, so r(x,y) has no target and both searches come back empty.
		assertTrue(utils.findAllHomomorphism(from, q.get(2).getBody(), initial).isEmpty());
		assertTrue(utils.findAHomomorphism(from, q.get(2).getBody(), initial).isEmpty());
		assertFalse(utils.areHomomorphic(from, q.get(2).getBody()));
		assertFalse(utils.atomsAreEqual(from.iterator().next(), q.get(2).getBody().iterator().next()));
	}

	@Test
	void unfoldingGivesEachViewAtomItsOwnExistentials() throws Exception {
		List<Query> views = TestSupport.parse(dir, "v1(?a,?b) <- r(?a,?c), s(?c,?b).", "v2(?a) <- t(?a,?c).");
		List<Query> q = TestSupport.parse(dir, "q(?x,?w) <- v1(?x,?y), v1(?y,?w).", "p(?x) <- v1(?x,?y), v2(?y).",
				"hq(?x,?w) <- r(?x,?c1), s(?c1,?y), r(?y,?c2), s(?c2,?w).", "hp(?x) <- r(?x,?c1), s(?c1,?y), t(?y,?c2).");
		ConjunctiveQuery unfolded = utils.unfold(q.get(0), views);
		// v1(x,y) and v1(y,w) each unfold to r then s with one fresh middle variable, giving a1
		// and a2.
		assertEquals(Set.of("x", "y", "w", "a1", "a2"), names(unfolded));
		assertTrue(utils.queriesAreEquivalent(unfolded, q.get(2)), unfolded.toString());
		assertTrue(utils.queriesAreEquivalent(utils.unfold(q.get(1), views), q.get(3)));

		// The earlier calls used a1 to a4 (two for q, one each for p's v1 and v2), so this call
		// continues at a5.
		assertEquals(Set.of("x", "y", "w", "a5", "a6"), names(utils.unfold(q.get(0), views)));
		utils.resetTermNo();
		assertEquals(Set.of("x", "y", "w", "a1", "a2"), names(utils.unfold(q.get(0), views)));

		// fresh variables take the type of the view's term
		ConjunctiveQuery typed = utils.unfold(TestSupport.parse(dir, "tq(?x) <- tv(?x).").get(0), parseTyped("tv(?a) <- w(?a,?c)."));
		// After the reset a1 and a2 were used again above, so the fresh variable is a3, typed
		// INTEGER from w's second column.
		assertEquals(List.of(v("x"), new Variable("a3", DataType.INTEGER)), typed.getBody().iterator().next().getTerms());
	}

	private static Set<String> names(ConjunctiveQuery query) {
		return query.getBodyTerms().stream().map(t -> t.getName()).collect(Collectors.toSet());
	}

	@Test
	void setHelpers() {
		HashSet<String> first = new HashSet<>(Set.of("a", "b", "c"));
		HashSet<String> second = new HashSet<>(Set.of("b", "c", "d", "e"));
		// The difference keeps what is in the first set but not the second; the intersection is
		// checked in both orders.
		assertEquals(Set.of("a"), Utils.setDifference(first, second));
		assertEquals(Set.of("b", "c"), Utils.setIntersection(first, second));
		assertEquals(Set.of("b", "c"), Utils.setIntersection(second, first));
	}
}
