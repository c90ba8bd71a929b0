/*
 * Runs the generation pipeline once from start to finish. It makes a random schema, draws a chain
 * query from that schema and generates a data set for that query. It then writes the schema text,
 * the query text and the query's SQL to sibling folders under one fixed test directory. Each step
 * uses the result of the step before it, so the calls must stay in this order.
 */
package uk.ac.calrolor.ecs.RelationalModel.examples;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;

import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.generator.ChainQueryGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.DataGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.QueryGenerator;
import uk.ac.calrolor.ecs.RelationalModel.generator.SchemaGenerator;

public class DataGenerationExample {

	public static void main(String[] args) throws Exception {

		DataGenerator gen = new DataGenerator();

		SchemaGenerator sGen = new SchemaGenerator(20, 5, 8, 0.2, 0.3, 0.2, 0.3);

		DatabaseSchema schema = sGen.getSchema(true);
		
		QueryGenerator qGen = new ChainQueryGenerator(schema);
		
		ConjunctiveQuery query = qGen.generateQuery(5, 10);
		
		File outputDirectory = new File(
				"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/dataGeneration/data");

		// The three counts follow the order the experiment classes pass them in: 10 ext values,
		// then 5 dist values, then 100 rows.
		gen.generateData(outputDirectory, query, 10, 5, 100);
		
		printSchema(schema);
		
		printQuery(query);
		
		QueryGenerator.printSQL(query, new File("C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/dataGeneration/query/"));
	}
	
	private static void printQuery(ConjunctiveQuery query) {
		File queryFile = new File(
				"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/dataGeneration/query/q.txt");
		// The query folder is created here, and printSQL at the end of main later writes into that
		// same folder.
		queryFile.getParentFile().mkdirs();

		try {
			PrintWriter writer = new PrintWriter(queryFile);
			writer.println(query);
			writer.flush();
			writer.close();
		}

		catch (FileNotFoundException e) {
		}
	}

	/**
	 * Writes the schema's string form to a fixed file after creating its parent folders; a
	 * FileNotFoundException leaves no file and prints nothing.
	 */
	private static void printSchema(DatabaseSchema schema) {
		File schemaFile = new File(
				"C:/Users/jdoe/Dropbox/Masters/Sem 2/Summer Project/test/dataGeneration/schema/schema.txt");
		schemaFile.getParentFile().mkdirs();
		try {
			PrintWriter writer = new PrintWriter(schemaFile);
			writer.println(schema);
			writer.flush();
			writer.close();

		}

		catch (FileNotFoundException e) {
		}
	}

}
