package uk.ac.calrolor.ecs.RelationalModel;

import gqr.Query;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import uk.ac.calrolor.ecs.RelationalModel.parser.EcsQueryParser;

/**
 * Helpers shared by the tests: rules parsed from a temporary file, and the shape checks.
 */
public class TestSupport {

	public static List<Query> parse(Path dir, String... rules) throws Exception {
		Path file = Files.write(Files.createTempFile(dir, "rules", ".txt"), List.of(rules));
		return EcsQueryParser.parse(file.toString(), null, false);
	}

	/**
	 * A schema of one-column relations P0, P1, ... of the given types.
	 */
	public static DatabaseSchema unarySchema(boolean isTarget, DataType... types) {
		DatabaseSchema schema = new DatabaseSchema(isTarget);
		for (int i = 0; i < types.length; i++) {
			schema.add(new Predicate("P" + i, new PredicateSignature(new ArrayList<>(List.of(new Attribute("c0", types[i]))))));
		}
		return schema;
	}

	public static boolean headInBody(ConjunctiveQuery query) {
		return query.getBodyTerms().containsAll(query.getDistinguishedVariables());
	}

	public static boolean share(Atom first, Atom second) {
		HashSet<Variable> common = first.getVariables();
		common.retainAll(second.getVariables());
		return !common.isEmpty();
	}

	/**
	 * An atom of the body that shares a variable with every other, or null.
	 */
	public static Atom centre(ConjunctiveQuery query) {
		for (Atom candidate : query.getBody()) {
			if (query.getBody().stream().allMatch(a -> a == candidate || share(a, candidate))) {
				return candidate;
			}
		}
		return null;
	}
}
