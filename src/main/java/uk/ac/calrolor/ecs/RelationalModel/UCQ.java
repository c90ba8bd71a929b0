/*
 * Holds a union of conjunctive queries as a list that keeps insertion order and duplicates.
 */
package uk.ac.calrolor.ecs.RelationalModel;

import java.util.ArrayList;
import java.util.List;

public class UCQ {

	private List<ConjunctiveQuery> queries = new ArrayList<ConjunctiveQuery>();
	
	public UCQ() { }
	
	/**
	 * Replaces the list with the caller's own.
	 */
	public void setUCQ(List<ConjunctiveQuery> queries) {
		this.queries = queries;
	}
	
	public void addToUCQ(ConjunctiveQuery cq) {
		this.queries.add(cq);
	}
	
	public List<ConjunctiveQuery> getQueries() {
		return queries;
	}
}
