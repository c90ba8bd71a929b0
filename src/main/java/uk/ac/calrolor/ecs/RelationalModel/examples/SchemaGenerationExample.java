/*
 * Generates one random schema with 300 relations and relation sizes between 5 and 8, using the
 * argument order of the experiment classes, and prints it to a fixed source file. Any exception,
 * including a failure to open the file, is only printed.
 */
package uk.ac.calrolor.ecs.RelationalModel.examples;

import java.io.File;
import java.io.PrintWriter;

import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.generator.SchemaGenerator;

public class SchemaGenerationExample {

	public static void main(String[] args) {

		try {

			SchemaGenerator sGen = new SchemaGenerator(300, 5, 8, 0.25, 0.25,
					0.25, 0.25);

			// Forward slashes, so the path has a parent folder on every system.
			File sourceFile = new File(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/source.txt");

			// Creating the folders first means the PrintWriter below does not fail just because
			// the folders are missing.
			sourceFile.getParentFile().mkdirs();

			PrintWriter printWriter = new PrintWriter(sourceFile);

			DatabaseSchema source = sGen.getSchema(false);
			source.print(printWriter);

		} catch (Exception e) {

			e.printStackTrace();

		}

	}
}
