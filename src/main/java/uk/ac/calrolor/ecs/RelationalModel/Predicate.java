package uk.ac.calrolor.ecs.RelationalModel;

/**
 * A relation name with its signature.
 */
public class Predicate {

	//instance vars
	private String name;
	private PredicateSignature signature;

	//constructors
	public Predicate(String name, PredicateSignature signature) {
		this.name = name;
		this.signature = signature;
	}

	//methods
	/**
	 * The name followed by the signature's representation, e.g. S1(c0:INTEGER,c1:STRING).
	 */
	public String getRepresentation() {
		return this.name + this.signature.getRepresentation();
	}

	/**
	 * name{attributes}, the block the schema parser reads.
	 */
	@Override
	public String toString() {
		return this.name + "{" + this.signature.toString() + "}";
	}

	//get-set
	public String getName() {
		return name;
	}

	public PredicateSignature getSignature() {
		return signature;
	}

	//hashcode and equals
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		result = prime * result
				+ ((signature == null) ? 0 : signature.hashCode());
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
		Predicate other = (Predicate) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (signature == null) {
			if (other.signature != null)
				return false;
		} else if (!signature.equals(other.signature))
			return false;
		return true;
	}
}
