package gqr;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;

/**
 * A conjunctive query with a single head atom, as the parser builds it.
 */
public class Query extends ConjunctiveQuery {

	public Atom getHeadAtom() {
		return getHead().iterator().next();
	}
}
