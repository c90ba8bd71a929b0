/*
 * Holds a query or dependency as a set of head atoms and a set of body atoms, so duplicate atoms
 * collapse and atom order is not kept. The isDependency flag only changes toString; equality and
 * hashing compare head and body alone. Term helpers gather head terms as a list and body terms as
 * a set. The variable helpers build on them to split variables into those in the head and those
 * found only in the body.
 */
package uk.ac.calrolor.ecs.RelationalModel;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ConjunctiveQuery {
	
	//instance vars
	private HashSet<Atom> head;
	private HashSet<Atom> body;
	/**
	 * Starts false; it is not part of equals or hashCode, so a query and a dependency with the
	 * same atoms are equal.
	 */
	private boolean isDependency;
	
	//constructors
	public ConjunctiveQuery() {
		this.head = new HashSet<Atom>();
		this.body = new HashSet<Atom>();
		this.isDependency = false;
	}

	//methods
	public void setDependency(boolean dep) {
		this.isDependency = dep;
	}
	
	public boolean isDependency() {
		return this.isDependency;
	}
	
	public void addToHead(Atom atom) {
		this.head.add(atom);
	}
	
	public void addToBody(Atom atom) {
		this.body.add(atom);
	}

	/**
	 * Stores the caller's set itself, so later changes to it show up in this query.
	 */
	public void setHead(HashSet<Atom> atoms) {
		this.head = atoms;
	}
	
	public void setBody(HashSet<Atom> atoms) {
		this.body = atoms;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String prefix = "";
		// Query form is head<-body . and dependency form is body->head .; atoms within each side
		// come in HashSet order.
		if (!this.isDependency()) {
			for (Atom a: head) {
				builder.append(prefix);
				builder.append(a.toString());
				prefix = ",";
			}
			builder.append("<-");
			prefix = "";
			for (Atom a: body) {
				builder.append(prefix);
				builder.append(a.toString());
				prefix = ",";
			}	
			builder.append(" .");
		}
		else {
			for (Atom a: body) {
				builder.append(prefix);
				builder.append(a.toString());
				prefix = ",";
			}
			builder.append("->");
			prefix = "";
			for (Atom a: head) {
				builder.append(prefix);
				builder.append(a.toString());
				prefix = ",";
			}
			builder.append(" .");
		}
		return builder.toString();
	}
	
	/**
	 * Always head:-body, whatever the flag, and with no closing " .".
	 */
	public String toGQRFormat() {
		StringBuilder builder = new StringBuilder();
		String prefix = "";
		for (Atom a: head) {
			builder.append(prefix);
			builder.append(a.toGQRFormat());
			prefix = ",";
		}
		builder.append(":-");
		prefix = "";
		for (Atom a: body) {
			builder.append(prefix);
			builder.append(a.toGQRFormat());
			prefix = ",";
		}
		return builder.toString();
	}

	/**
	 * Gets the head
	 * @return head
	 */
	public HashSet<Atom> getHead() {
		return head;
	}

	/**
	 * Gets the body
	 * @return body
	 */
	public HashSet<Atom> getBody() {
		return body;
	}
	
	/**
	 * Keeps duplicates and the term order within each atom; atom order follows the head set.
	 */
	public ArrayList<Term> getHeadTerms() {
		ArrayList<Term> result = new ArrayList<Term>();
		for (Iterator<Atom> headIterator = head.iterator(); headIterator.hasNext();) {
			result.addAll(headIterator.next().getTerms());
		}
		return result;
	}
	
	public HashSet<Term> getBodyTerms() {
		HashSet<Term> result = new HashSet<Term>();
		for (Iterator<Atom> bodyIterator = body.iterator(); bodyIterator.hasNext();) {
			result.addAll(bodyIterator.next().getTerms());
		}
		return result;
	}
	
	/**
	 * Returns a set of existential variables from this CQ.
	 * This means all the variables occurring in the body but not in the head.
	 */
	public HashSet<Term> getExistentialVariables() {
		HashSet<Term> result = new HashSet<Term>();
		
		// Get all the terms in the body.
		HashSet<Term> bodyTerms = getBodyTerms();
		
		// Remove all terms that occur in the head.
		ArrayList<Term> headTerms = getHeadTerms();
		// Example: head Q(x) with body R(x,y) and S(y,c), c a constant, leaves {y,c} here, and the
		// loop below drops c, giving {y}.
		bodyTerms.removeAll(headTerms);
		
		// Add the remaining terms to the result but only if they are variables.
		for (Term t : bodyTerms)
			if (t instanceof Variable)
				result.add(t);
		
		return result;
	}
	
	/**
	 * Only variables count; constants in the head are skipped and repeats merge.
	 */
	public HashSet<Term> getDistinguishedVariables() {
		HashSet<Term> result = new HashSet<Term>();
		ArrayList<Term> headTerms = getHeadTerms();
		for (Term t : headTerms)
			if (t instanceof Variable)
				result.add(t);
		
		return result;
	}
	
	//hashcode and equals
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((body == null) ? 0 : body.hashCode());
		result = prime * result + ((head == null) ? 0 : head.hashCode());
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
		ConjunctiveQuery other = (ConjunctiveQuery) obj;
		if (body == null) {
			if (other.body != null)
				return false;
		} else if (!body.equals(other.body))
			return false;
		if (head == null) {
			if (other.head != null)
				return false;
		} else if (!head.equals(other.head))
			return false;
		return true;
	}
	
}
