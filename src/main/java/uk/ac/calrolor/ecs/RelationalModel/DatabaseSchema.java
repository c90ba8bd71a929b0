/*
 * Keeps a schema's predicates keyed by their representation string, with a flag telling target
 * from source and the largest arity seen. Adding a predicate under an existing key replaces it.
 * Lookups go by key or by value equality.
 */
package uk.ac.calrolor.ecs.RelationalModel;

import java.io.PrintWriter;
import java.util.HashMap;
import java.util.HashSet;

public class DatabaseSchema {
	
	private HashMap<String,Predicate> predicates;        
	private boolean target; //if false then schema is source.
    /**
     * Only ever grows, so replacing a predicate with one of smaller arity keeps the old maximum.
     */
    private int maxArity; 

	//constructor
	public DatabaseSchema(boolean target) {
		predicates = new HashMap<String,Predicate>();
                this.target = target;
                this.maxArity = 0;
	}
	
	//getters and setters
        public int getMaxArity() { return maxArity; }
        
	public void add(Predicate predicate) {//TODO - check for consistency?
		predicates.put(predicate.getRepresentation(),predicate);
                if (predicate.getSignature().getArity() > maxArity)
                    maxArity = predicate.getSignature().getArity();
	}
	
	public HashSet<Predicate> getPredicates() {
		// A new set each call, so changes to it do not reach the schema.
		return new HashSet<Predicate>(predicates.values());
	}
	
	public Predicate getPredicate(String representation) {
		return predicates.get(representation);
	}
	
        
	public boolean containsPredicate(Predicate predicate) {
		// Scans values with Predicate.equals, unlike the key lookup below.
		return predicates.containsValue(predicate);
	}
	
	public boolean containsPredicate(String representation) {
		return this.predicates.containsKey(representation);
	}
	
        public boolean isTarget() { return target; }
        
        
	//hashcode and equals
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((predicates == null) ? 0 : predicates.hashCode());
                // 1231 and 1237 are the values Boolean.hashCode gives for true and false; maxArity
                // takes no part in hashing or equality.
                result = prime * result + (target ? 1231 : 1237);
                return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		DatabaseSchema other = (DatabaseSchema) obj;
		if (predicates == null) {
			if (other.predicates != null)
				return false;
		} else if (!predicates.equals(other.predicates))
			return false;
		if (target != other.target)
			return false;
                return true;

	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Each predicate is followed by a blank line.
		for (Predicate pred: this.predicates.values()) {
			builder.append(pred.toString());
			builder.append("\n\n");
		}
		return builder.toString();
	}
	
	/**
	 * Closes the writer after flushing, so the caller cannot write to it afterwards.
	 */
	public void print(PrintWriter writer) {
		writer.print(this.toString());
		writer.flush();
		writer.close();
	}
}
