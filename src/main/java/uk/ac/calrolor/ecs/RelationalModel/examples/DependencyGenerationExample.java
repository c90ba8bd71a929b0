/*
 * Builds a source schema and a target schema from one generator, adds three dependencies between
 * them, and writes the dependencies under a fixed test folder.
 */
package uk.ac.calrolor.ecs.RelationalModel.examples;

import java.io.File;

import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.generator.DependencyGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.SchemaGenerator;

public class DependencyGenerationExample {

	public static void main(String[] args) throws Exception {

		SchemaGenerator schemaGen = new SchemaGenerator(100, 5, 5, 0.25, 0.25, 0.25, 0.25);
		// Both schemas come from the same generator settings and differ only in the boolean passed
		// to getSchema.
		DatabaseSchema source = schemaGen.getSchema(false);
		DatabaseSchema target = schemaGen.getSchema(true);

		DependencyGenerator dGen = new DependencyGenerator(source, target);
		dGen.addDependency(1, 0, 2, 1);
		dGen.addDependency(1, 0, 5, 3);
		dGen.addDependency(2, 1, 4, 3);
		dGen.printDependencies(new File(
				"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/"));

	}

}
