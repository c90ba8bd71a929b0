/*
 * Runs each experiment's main by reflection, with its static root field pointed into a temporary
 * folder, and checks what it writes: ten runs under same_query_ext_values_high, each with
 * query.sql, query.txt and twenty data files. For the star experiment every written query is also
 * parsed back and must have an atom joined to all others.
 */
package uk.ac.calrolor.ecs.RelationalModel.experiments;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import uk.ac.calrolor.ecs.RelationalModel.TestSupport;
import uk.ac.calrolor.ecs.RelationalModel.parser.EcsQueryParser;

class ExperimentsTest {

	@TempDir
	Path dir;

	/**
	 * Points the experiment's fixed root at a temporary folder, runs its main and returns the
	 * folders of its ten runs.
	 */
	private File[] runs(Class<?> experiment) throws Exception {
		Field root = experiment.getDeclaredField("root");
		// Lets the write succeed whatever the field's access modifier.
		root.setAccessible(true);
		// The null target works because root is static.
		root.set(null, dir.resolve(experiment.getSimpleName()).toFile());
		// Casting the empty array to Object passes it as main's single argument instead of
		// spreading it as varargs.
		experiment.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		File[] runs = new File((File) root.get(null), "same_query_ext_values_high").listFiles();
		assertEquals(10, runs.length);
		for (File run : runs) {
			assertTrue(new File(run, "query.sql").isFile() && new File(run, "query.txt").isFile(), run.getName());
			assertEquals(20, new File(run, "data").list().length, run.getName());
		}
		return runs;
	}

	@Test
	void sweepsWriteQueriesAndScenarios() throws Exception {
		runs(ChainQueryExperiments.class);
		for (File run : runs(StarQueryExperiments.class)) {
			String query = new File(run, "query.txt").getPath();
			assertNotNull(TestSupport.centre(EcsQueryParser.parse(query, null, false).get(0)), run.getName());
		}
	}
}
