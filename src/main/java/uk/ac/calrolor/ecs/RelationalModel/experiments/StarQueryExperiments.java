/*
 * Builds folder trees of experiment inputs for star queries; every method here creates its
 * StarQueryGenerator with the flag true. Each experiment method makes a fresh schema of 100
 * relations of size 5 and draws one query from it. It writes the query as SQL and as query.txt,
 * then generates 20 data scenarios for that query under its data folder. Across the scenarios one
 * count rises in steps of 5 while the other stays fixed. main runs sameQueryExperimentExtLargeDist
 * ten times, with indices 1 to 10.
 */
package uk.ac.calrolor.ecs.RelationalModel.experiments;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.generator.DataGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.QueryGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.SchemaGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.StarQueryGenerator;

public class StarQueryExperiments {
	/**
	 * All star output goes under this folder, so these subfolder names can match the chain
	 * experiments' names without colliding with them.
	 */
	private static File root = new File(
			"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/experiments/star");

	public static void main(String[] args) throws Exception {
		int numQueries = 10;

		// Each index produces its own query folder, because the index is the last part of the
		// folder name.
		for (int i = 1; i <= numQueries; i++) {
			sameQueryExperimentExtLargeDist(i);
		}
	}

	/**
	 * Makes any missing parent folders, then writes the text and a line break, replacing an
	 * existing file. If the file cannot be opened, nothing is written and no message is shown.
	 */
	private static void print(File file, String toPrint) {
		file.getParentFile().mkdirs();

		try {
			PrintWriter writer = new PrintWriter(file);
			writer.println(toPrint);
			writer.flush();
			writer.close();
		}

		catch (FileNotFoundException e) {
		}
	}

	/**
	 * Keeps 5 ext values while dist values go from 5 to 100, with 4 joins and 5 distinguished
	 * variables, under same_query_dist_values.
	 */
	private static void sameQueryExperimentDist(int index) throws Exception {
		int numDistValues = 0;// initially no distinguished values in the
								// scenario
		int numJoins = 4;
		int numDistVars = 5;
		int minPredSize = 5;
		int maxPredSize = 5;
		int numExtValues = 5;
		int numRelations = 100;

		// no. of different scenarios to test the same query against
		int numTests = 20;

		// For example, index 7 here gives "5_5_4_5_7".
		String folderName = minPredSize + "_" + maxPredSize + "_" + numJoins
				+ "_" + numDistVars + "_" + index;

		File testRoot = new File(root, "same_query_dist_values");

		File queryRoot = new File(testRoot, folderName);

		// create the queries
		SchemaGenerator sGen = new SchemaGenerator(numRelations, minPredSize,
				maxPredSize, 0.2, 0.3, 0.3, 0.2);
		DatabaseSchema schema = sGen.getSchema(false);

		QueryGenerator qGen = new StarQueryGenerator(schema, true);
		// The single query is generated and written before any data, and all 20 scenarios reuse
		// it, so only the data changes between them.
		ConjunctiveQuery query = qGen.generateQuery(numJoins, numDistVars);
		QueryGenerator.printSQL(query, queryRoot);
		print(new File(queryRoot, "query.txt"), query.toString());

		for (int i = 1; i <= numTests; i++) {
			// The step comes before the call, so the scenarios use 5, 10, …, 100 dist values and
			// never 0.
			numDistValues += 5;
			createScenario(query, numDistValues, numExtValues, new File(
					queryRoot, "data"), i);
		}
	}

	/**
	 * Keeps dist values at 5 and steps ext values from 5 up to 100, with 4 joins.
	 */
	private static void sameQueryExperimentExt(int index) throws Exception {
		int numDistValues = 5;
		int numJoins = 4;
		int numDistVars = 5;
		int minPredSize = 5;
		int maxPredSize = 5;
		int numExtValues = 0;
		int numRelations = 100;

		// no. of different scenarios to test the same query against
		int numTests = 20;

		String folderName = minPredSize + "_" + maxPredSize + "_" + numJoins
				+ "_" + numDistVars + "_" + index;

		File testRoot = new File(root, "same_query_ext_values");

		File queryRoot = new File(testRoot, folderName);

		// create the queries
		SchemaGenerator sGen = new SchemaGenerator(numRelations, minPredSize,
				maxPredSize, 0.2, 0.3, 0.3, 0.2);
		DatabaseSchema schema = sGen.getSchema(false);

		QueryGenerator qGen = new StarQueryGenerator(schema, true);
		ConjunctiveQuery query = qGen.generateQuery(numJoins, numDistVars);
		QueryGenerator.printSQL(query, queryRoot);
		print(new File(queryRoot, "query.txt"), query.toString());

		for (int i = 1; i <= numTests; i++) {
			numExtValues += 5;
			createScenario(query, numDistValues, numExtValues, new File(
					queryRoot, "data"), i);
		}
	}

	/**
	 * Holds ext values at 100 while dist values rise from 5 to 100; it uses 3 joins and writes
	 * under same_query_dist_values_high.
	 */
	private static void sameQueryExperimentDistLargeExt(int index)
			throws Exception {
		int numDistValues = 0;// initially no distinguished values in the
								// scenario
		int numJoins = 3;
		int numDistVars = 5;
		int minPredSize = 5;
		int maxPredSize = 5;
		int numExtValues = 100;
		int numRelations = 100;

		// no. of different scenarios to test the same query against
		int numTests = 20;

		String folderName = minPredSize + "_" + maxPredSize + "_" + numJoins
				+ "_" + numDistVars + "_" + index;

		File testRoot = new File(root, "same_query_dist_values_high");

		File queryRoot = new File(testRoot, folderName);

		// create the queries
		SchemaGenerator sGen = new SchemaGenerator(numRelations, minPredSize,
				maxPredSize, 0.2, 0.3, 0.3, 0.2);
		DatabaseSchema schema = sGen.getSchema(false);

		QueryGenerator qGen = new StarQueryGenerator(schema, true);
		ConjunctiveQuery query = qGen.generateQuery(numJoins, numDistVars);
		QueryGenerator.printSQL(query, queryRoot);
		print(new File(queryRoot, "query.txt"), query.toString());

		for (int i = 1; i <= numTests; i++) {
			numDistValues += 5;
			createScenario(query, numDistValues, numExtValues, new File(
					queryRoot, "data"), i);
		}
	}

	/**
	 * The experiment main runs: dist values fixed at 100, ext values going 5, 10, …, 100, with 3
	 * joins, under same_query_ext_values_high.
	 */
	private static void sameQueryExperimentExtLargeDist(int index)
			throws Exception {
		int numDistValues = 100;
		int numJoins = 3;
		int numDistVars = 5;
		int minPredSize = 5;
		int maxPredSize = 5;
		int numExtValues = 0;
		int numRelations = 100;

		// no. of different scenarios to test the same query against
		int numTests = 20;

		String folderName = minPredSize + "_" + maxPredSize + "_" + numJoins
				+ "_" + numDistVars + "_" + index;

		File testRoot = new File(root, "same_query_ext_values_high");

		File queryRoot = new File(testRoot, folderName);

		// create the queries
		SchemaGenerator sGen = new SchemaGenerator(numRelations, minPredSize,
				maxPredSize, 0.2, 0.3, 0.3, 0.2);
		DatabaseSchema schema = sGen.getSchema(false);

		QueryGenerator qGen = new StarQueryGenerator(schema, true);
		ConjunctiveQuery query = qGen.generateQuery(numJoins, numDistVars);
		QueryGenerator.printSQL(query, queryRoot);
		print(new File(queryRoot, "query.txt"), query.toString());

		for (int i = 1; i <= numTests; i++) {
			numExtValues += 5;
			createScenario(query, numDistValues, numExtValues, new File(
					queryRoot, "data"), i);
		}
	}

	/**
	 * Queries with 2 distinguished variables and 3 joins, with ext values held at 25 while dist
	 * values rise from 5 to 100.
	 */
	private static void sameQueryExperimentDistDuplicates(int index)
			throws Exception {
		int numDistValues = 0;// initially no distinguished values in the
								// scenario
		int numJoins = 3;
		int numDistVars = 2;
		int minPredSize = 5;
		int maxPredSize = 5;
		int numExtValues = 25;
		int numRelations = 100;

		// no. of different scenarios to test the same query against
		int numTests = 20;

		String folderName = minPredSize + "_" + maxPredSize + "_" + numJoins
				+ "_" + numDistVars + "_" + index;

		File testRoot = new File(root, "same_query_duplicates");

		File queryRoot = new File(testRoot, folderName);

		// create the queries
		SchemaGenerator sGen = new SchemaGenerator(numRelations, minPredSize,
				maxPredSize, 0.2, 0.3, 0.3, 0.2);
		DatabaseSchema schema = sGen.getSchema(false);

		QueryGenerator qGen = new StarQueryGenerator(schema, true);
		ConjunctiveQuery query = qGen.generateQuery(numJoins, numDistVars);
		QueryGenerator.printSQL(query, queryRoot);
		print(new File(queryRoot, "query.txt"), query.toString());

		for (int i = 1; i <= numTests; i++) {
			numDistValues += 5;
			createScenario(query, numDistValues, numExtValues, new File(
					queryRoot, "data"), i);
		}
	}

	/**
	 * Each scenario holds 100 rows in a folder named dist_ext_rows_index, so dist 100, ext 20 and
	 * index 4 give "100_20_100_4". The generateData call passes ext before dist, the reverse of
	 * the folder name.
	 */
	private static void createScenario(ConjunctiveQuery query,
			int numDistValues, int numExtValues, File queryRoot, int index) {

		int numRows = 100;

		String folder = numDistValues + "_" + numExtValues + "_" + numRows
				+ "_" + index;
		File scenarioRoot = new File(queryRoot, folder);

		DataGenerator dGen = new DataGenerator();
		dGen.generateData(scenarioRoot, query, numExtValues, numDistValues,
				numRows);
	}
}
