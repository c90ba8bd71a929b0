/*
 * Builds one dependency with two head atoms and 300 with one, each mapping four source atoms to
 * target atoms, and checks where each atom's predicate comes from, that head variables appear in
 * the body, how often the body joins fall short, and the printed file. A source schema too narrow
 * for the head variables must raise QueryGenerationException within a time limit.
 */
package uk.ac.calrolor.ecs.RelationalModel.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static uk.ac.calrolor.ecs.RelationalModel.TestSupport.headInBody;
import static uk.ac.calrolor.ecs.RelationalModel.TestSupport.share;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.TestSupport;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.QueryGenerationException;

class DependencyGeneratorTest {

	@TempDir
	Path dir;

	@Test
	void dependenciesMapSourceBodiesToTargetHeads() throws Exception {
		SchemaGenerator schemaGen = new SchemaGenerator(50, 5, 5, 0.25, 0.25, 0.25, 0.25);
		DatabaseSchema source = schemaGen.getSchema(false);
		DatabaseSchema target = schemaGen.getSchema(true);
		DependencyGenerator generator = new DependencyGenerator(source, target);
		// Together with the loop below this makes 301 dependencies, the count the printed file
		// must match.
		generator.addDependency(2, 1, 4, 3);
		for (int i = 0; i < 300; i++) {
			generator.addDependency(1, 0, 4, 3);
		}
		List<ConjunctiveQuery> dependencies = generator.getDependencies();
		assertEquals(2, dependencies.get(0).getHead().size());
		int fewerJoins = 0;
		for (ConjunctiveQuery dependency : dependencies) {
			List<Atom> body = List.copyOf(dependency.getBody());
			// Each sharing pair is counted from both sides, so a sum below 6 means fewer than
			// three atom pairs share a variable.
			fewerJoins += body.stream().mapToLong(a -> body.stream().filter(b -> a != b && share(a, b)).count()).sum() < 6 ? 1 : 0;
			assertEquals(4, dependency.getBody().size());
			for (Atom a : dependency.getHead()) {
				assertTrue(target.containsPredicate(a.getPredicate()), a.toString());
			}
			for (Atom a : dependency.getBody()) {
				assertTrue(source.containsPredicate(a.getPredicate()), a.toString());
			}
			assertTrue(headInBody(dependency), dependency.toString());
		}
		// only the rare body whose atoms no longer join falls short; a later join never undoes one
		assertTrue(fewerJoins < 30, fewerJoins + " of 301 bodies");

		generator.printDependencies(dir.toFile());
		List<String> lines = Files.readAllLines(dir.resolve("dependencies.txt"));
		// One line per dependency, in the order they were added.
		assertEquals(301, lines.size());
		assertEquals(dependencies.get(0).toString(), lines.get(0));
		// The dependency form puts the S body before the arrow and the two T head atoms after it.
		assertTrue(lines.get(0).matches("S.*->T.*,T.* \\."), lines.get(0));

		// ten head variables never fit in one one-column body atom
		DependencyGenerator narrow = new DependencyGenerator(TestSupport.unarySchema(false, DataType.INTEGER), target);
		// The preemptive timeout turns a generator that keeps retrying into a failed test instead
		// of a hang.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> assertThrows(QueryGenerationException.class, () -> narrow.addDependency(2, 0, 1, 0)));
	}
}
