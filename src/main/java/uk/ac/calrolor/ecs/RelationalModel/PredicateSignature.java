/*
 * Describes a predicate's columns as an ordered attribute list, whose size is the arity.
 * followsSignature matches terms to attributes position by position. The text helpers render the
 * attributes as a multi-line list, a parenthesised representation, a column-name array or a CSV
 * header line.
 */
package uk.ac.calrolor.ecs.RelationalModel;

import java.util.ArrayList;

public class PredicateSignature {

	//instance vars
	private ArrayList<Attribute> attributes;
	
	//constructor
	public PredicateSignature(ArrayList<Attribute> attributes) {
		// The list is kept as passed, so changes to it change this signature's arity and equality.
		this.attributes = attributes;
	}
	
	
	//methods	
	public Attribute getAttribute(int index) {
		return this.attributes.get(index);
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		String prefix = "";
		for (Attribute attr: attributes) {
			builder.append(prefix);
			builder.append(attr.toString());
			// Puts each attribute after the first on its own line.
			prefix = ",\n";
		}
		return builder.toString();
	}
	
	public ArrayList<Attribute> getAttributes() {
		return attributes;
	}
	
	public int getArity() {
		return this.attributes.size();
	}
	
	/**
	 * Example: two attributes and three terms fail at once on size. Equal sizes pass only if every
	 * term's hasType accepts its attribute's type, and zero attributes with zero terms pass.
	 */
	public boolean followsSignature (ArrayList<Term> terms) {
		if (this.getArity() != terms.size()) {
			return false;
		}
		else {
			for (int i = 0; i < terms.size(); i++) {
				if (!terms.get(i).hasType(this.attributes.get(i).getType())) {
					return false;
				}
			}
		}
		return true;
	}
	
	//hashcode and equals
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((attributes == null) ? 0 : attributes.hashCode());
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
		PredicateSignature other = (PredicateSignature) obj;
		if (attributes == null) {
			if (other.attributes != null)
				return false;
		} else if (!attributes.equals(other.attributes))
			return false;
		return true;
	}
	
	/**
	 * For attributes with representations a and b this gives (a,b); with none it gives ().
	 */
	public String getRepresentation() {
		StringBuilder builder = new StringBuilder();
		builder.append("(");
		String prefix = "";
		for (int i = 0; i < this.attributes.size(); i++) {
			builder.append(prefix);
			builder.append(this.attributes.get(i).getRepresentation());
			prefix = ",";
		}
		builder.append(")");
		return builder.toString();
	}
        
        public String[] getColumnNameArray() {
            ArrayList<String> columns = new ArrayList<String>();
            for (int i = 0; i < getArity(); i++) 
                columns.add(getAttribute(i).getName());
            return columns.toArray(new String[columns.size()]);
        }
	
	public String toCSV() {
		StringBuilder builder = new StringBuilder();
		String prefix = "";
		for (int i = 0; i < this.getArity(); i++) {
			Attribute attribute = getAttribute(i);
			builder.append(prefix);
			prefix = ",";
			builder.append(attribute.getName());
		}
		return builder.toString();
	}
}
