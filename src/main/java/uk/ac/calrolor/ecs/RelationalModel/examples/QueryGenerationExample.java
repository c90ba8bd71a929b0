/*
 * Draws a single random schema and writes nine query sets from it. Three of the sets come from the
 * chain generator, three from the star generator with the flag true and three with the flag false.
 * Each generator gets the same three integer pairs, (10, 10), (10, 5) and (5, 10), so one value
 * stays at 10 while the other drops to 5. Every call shares one try block, so the first exception
 * skips all the later generations and only prints its stack trace.
 */
package uk.ac.calrolor.ecs.RelationalModel.examples;

import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.generator.ChainQueryGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.QueryGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.SchemaGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.StarQueryGenerator;

public class QueryGenerationExample {

	public static void main(String[] args) {

		try {

			SchemaGenerator schemaGen = new SchemaGenerator(100, 5, 10, 0.25,
					0.25, 0.25, 0.25);
			DatabaseSchema schema = schemaGen.getSchema(false);

			// The integer pairs follow the experiments' order of joins, then distinguished
			// variables.
			QueryGenerator queryGen = new ChainQueryGenerator(schema);
			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Chain",
					10, 10);

			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Chain",
					10, 5);

			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Chain",
					5, 10);

			// The star generator's flag decides which folder the output goes to: true writes to
			// Star/random and false writes to Star/same.
			queryGen = new StarQueryGenerator(schema, true);
			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Star/random",
					10, 10);

			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Star/random",
					10, 5);

			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Star/random",
					5, 10);

			queryGen = new StarQueryGenerator(schema, false);
			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Star/same",
					10, 10);

			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Star/same",
					10, 5);

			queryGen.generateQuery(
					"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/queries/Star/same",
					5, 10);

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
