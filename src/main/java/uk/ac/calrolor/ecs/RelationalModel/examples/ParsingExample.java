package uk.ac.calrolor.ecs.RelationalModel.examples;

import gqr.Query;
import uk.ac.calrolor.ecs.RelationalModel.parser.EcsQueryParser;

/**
 * Parses the rule file named by the first argument, typed by the schema file named by the second
 * if one is given, and prints each query.
 */
public class ParsingExample {

	public static void main(String[] args) throws Exception {
		for (Query query : EcsQueryParser.parse(args[0], args.length > 1 ? args[1] : null, false)) {
			System.out.println(query);
		}
	}

}
