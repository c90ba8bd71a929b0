/*
 * Models an atom as a predicate applied to an ordered term list. The constructor and setTerm both
 * check the list against the predicate's signature, so arity and per-position types match. Type
 * queries read the signature's attribute types, while variable queries scan the terms. Three
 * renderings share the comma-joined term layout, and equality and hashing use the predicate plus
 * the term order.
 */
package uk.ac.calrolor.ecs.RelationalModel;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;

public class Atom {
	
	//instance vars
	private Predicate predicate;
	/**
	 * Stored as passed in and returned by getTerms, so the caller's list is this atom's list.
	 */
	private ArrayList<Term> terms;

        
	//constructors
	public Atom(Predicate predicate, ArrayList<Term> terms) throws InconsistentAtomException {
		// Fails on an arity mismatch or on any term whose hasType rejects the attribute type at
		// its position.
		if (!predicate.getSignature().followsSignature(terms)) {
			throw new InconsistentAtomException();
		}
		else {
			this.predicate = predicate;
			this.terms = terms;
		}
	}

	//methods
	public Term getTerm(int index) {
		return terms.get(index);
	}
	
	public ArrayList<Term> getTerms() {
		return terms;
	}
        
        public HashSet<Variable> getVariables() {
            HashSet<Variable> vars = new HashSet<Variable>();
            for (Term t: terms) {
                if (t instanceof Variable) {
                    vars.add((Variable) t);
                }
            }
            return vars;
        }
        
        /**
         * Reads types from the signature, not the terms; repeated attribute types collapse, so two
         * attributes of one type give a one-element set.
         */
        public HashSet<DataType> getTypes() {
        	HashSet<DataType> types = new HashSet<DataType>();
        	PredicateSignature sig = this.predicate.getSignature();
        	for (int i = 0; i < sig.getArity(); i++) {
        		types.add(sig.getAttribute(i).getType());
        	}
        	return types;
        }
        
        /**
         * Returns the first position whose attribute type equals the argument, or -1 if none does;
         * for attribute types A,B,A and type A the loop stops at 0.
         */
        public int findType(DataType type) {
        	PredicateSignature sig = this.predicate.getSignature();
        	int ret = -1;
        	for (int i = 0; i < sig.getArity(); i++) {
        		if (sig.getAttribute(i).getType().equals(type)) {
        			ret = i;
        			break;
        		}
        	}
        	return ret;
        }
        
        /**
         * True when at least one signature type is in the given set; an empty set gives false.
         */
        public boolean hasAnyTypes(Set<DataType> types) {
        	HashSet<DataType> intersection = new HashSet<DataType>(this.getTypes());
        	intersection.retainAll(types);
        	return (!(intersection.isEmpty()));
        }
        
        /**
         * Constants are skipped, and with no variables the result is false.
         */
        public boolean hasVariableWithType(DataType type) {
        	HashSet<Variable> vars = this.getVariables();
        	boolean hasType = false;
        	for (Variable v: vars) {
        		if (v.hasType(type)) {
        			hasType = true;
        			break;
        		}
        	}
        	return hasType;
        }
	
        //get-set
	public Predicate getPredicate() {
		return predicate;
	}
	
	/**
	 * An out-of-range pos throws from terms.get before anything changes. The new term is written
	 * first so the whole list can be checked, and the old one is put back on failure, leaving the
	 * atom unchanged.
	 */
	public void setTerm(int pos, Term toAdd) throws InconsistentAtomException {
		Term old = terms.get(pos);
		terms.set(pos, toAdd);
		if (!predicate.getSignature().followsSignature(terms)) {
			terms.set(pos, old);
			throw new InconsistentAtomException();
		}
	}
	
        //toString
	@Override
	public String toString() {
		// For predicate name R and terms printing as x and y this gives R(x,y); with no terms it
		// gives R().
		StringBuilder builder = new StringBuilder();
		builder.append(this.predicate.getName());
		builder.append("(");
		String prefix = "";
		for (int i = 0; i < terms.size(); i++) {
			Term term = getTerm(i);
			builder.append(prefix);
			prefix = ",";
			builder.append(term.toString());
		}
		builder.append(")");
		return builder.toString();
	}
	
	public String toGQRFormat() {
		StringBuilder builder = new StringBuilder();
		builder.append(this.predicate.getName());
		builder.append("(");
		String prefix = "";
		for (int i = 0; i < terms.size(); i++) {
			Term term = getTerm(i);
			builder.append(prefix);
			prefix = ",";
			builder.append(term.toGQRFormat());
		}
		builder.append(")");
		return builder.toString();
	}
        
        /**
         * Same comma-joined terms as toString but without the predicate name or parentheses.
         */
        public String toCSV() {
            StringBuilder builder = new StringBuilder();
            String prefix = "";
            for (int i = 0; i < terms.size(); i++) {
                    Term term = getTerm(i);
                    builder.append(prefix);
                    prefix = ",";
                    builder.append(term.toString());
            }
            return builder.toString();
        }
	
	public void print(PrintWriter writer) {
		writer.print(this.toString());
	}
	
	//hashcode and equals
	@Override
	public int hashCode() {
		// ConjunctiveQuery keeps atoms in HashSets, and setTerm changes this hash, so an atom must
		// not be altered while it sits in such a set.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((predicate == null) ? 0 : predicate.hashCode());
		result = prime * result + ((terms == null) ? 0 : terms.hashCode());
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
		Atom other = (Atom) obj;
		if (predicate == null) {
			if (other.predicate != null)
				return false;
		} else if (!predicate.equals(other.predicate))
			return false;
		if (terms == null) {
			if (other.terms != null)
				return false;
		} else if (!terms.equals(other.terms))
			return false;
		return true;
	}
}
