package gqr.deprecated;

import gqr.Query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;
import uk.ac.calrolor.ecs.RelationalModel.Term;
import uk.ac.calrolor.ecs.RelationalModel.UCQ;
import uk.ac.calrolor.ecs.RelationalModel.Variable;

public class Utils {

	/**
	 * Suffix for fresh variables named "a" plus this number; it keeps rising across unfold calls
	 * until resetTermNo.
	 */
	private int termNo = 1;

	public boolean ucqsAreEquivalent(UCQ ucq1, UCQ ucq2) {
		if (ucqIsContained(ucq1, ucq2) && ucqIsContained(ucq2, ucq1)) {
			return true;
		}
		return false;
	}

	/**
	 * True when every query of ucq1 is contained in some query of ucq2, so an empty ucq1 is always
	 * contained.
	 */
	public boolean ucqIsContained(UCQ ucq1, UCQ ucq2) {
		for (ConjunctiveQuery cq1 : ucq1.getQueries()) {
			boolean containingQueryExists = false;
			for (ConjunctiveQuery cq2 : ucq2.getQueries()) {
				if (queryIsContained(cq1, cq2)) {
					containingQueryExists = true;
					break;
				}
			}
			if (containingQueryExists == false)
				return false;
		}
		return true;
	}

	/**
	 * Checks whether each of the two queries is contained in the other.
	 * 
	 * @param q1 first query
	 * @param q2 second query
	 */
	public boolean queriesAreEquivalent(ConjunctiveQuery q1, ConjunctiveQuery q2) {
		if (queryIsContained(q1, q2) && queryIsContained(q2, q1)) {
			return true;
		}
		return false;
	}
	
	/**
	 * 
	 * @param q1 the query to check for containment
	 * @param q2 parent/containing query
	 */
	public boolean queryIsContained(ConjunctiveQuery q1, ConjunctiveQuery q2) {
		// Containment needs equal head arity; this also keeps the positional head mapping below in
		// range.
		if (q1.getHeadTerms().size() != q2.getHeadTerms().size()) {
			return false;
		}
		// Maps q2's head term at each position to q1's; a non-empty result means q2's body maps
		// into q1's body.
		HashMap<Variable, Variable> distinguishedVariablesMapping = createDistinguishedVariablesMapping(q2,
				q1);
		return (!findAHomomorphism(q2.getBody(), q1.getBody(), distinguishedVariablesMapping).isEmpty());
	}

	/**
	 * The method finds all the possible homomorphism mappings from one set of
	 * Atoms to another.
	 * 
	 * @param fromAtoms
	 * @param toAtoms
	 * @param initialMapping
	 *            initial partial substitution mapping
	 * @return List<Map<Variable,Variable>>
	 */
	public List<Map<Variable, Variable>> findAllHomomorphism(HashSet<Atom> fromAtoms,
			HashSet<Atom> toAtoms, HashMap<Variable, Variable> initialMapping) {
		List<Map<Variable, Variable>> homomorphismMappings = new ArrayList<Map<Variable, Variable>>();
		Set<Map<Variable, Variable>> allMappings;
		// The search only assigns the variables that the initial mapping leaves out, and each
		// candidate is applied together with it.
		allMappings = createAllMappings(fromAtoms, toAtoms, initialMapping);

		for (Map<Variable, Variable> currentMapping : allMappings) {
			if (areHomomorphic(applyMapping(fromAtoms, mergeMaps(currentMapping, initialMapping)), toAtoms))
				homomorphismMappings.add(currentMapping);
		}
		return homomorphismMappings;
	}

	/**
	 * This method returns the first homomorphism mapping found from one set of
	 * Atoms to another - plus the initial variable-to-variable mapping provided.
	 * 
	 * @param fromAtoms
	 * @param toAtoms
	 * @param initialMapping
	 * @return Map<Variable, Variable>
	 */
	public Map<Variable, Variable> findAHomomorphism(HashSet<Atom> fromAtoms, HashSet<Atom> toAtoms, HashMap<Variable, Variable> initialMapping) {
		Map<Variable, Variable> homomorphismMapping = new HashMap<>();
		Set<Map<Variable, Variable>> allMappings = createAllMappings(fromAtoms, toAtoms, initialMapping);
		for (Map<Variable, Variable> currentMapping : allMappings) {
			Set<Atom> mappedFromAtoms = applyMapping(fromAtoms, mergeMaps(currentMapping, initialMapping));
			if (areHomomorphic(mappedFromAtoms, toAtoms)) {
				homomorphismMapping = currentMapping;
				break;
			}
		}
		return homomorphismMapping;
	}

	/**
	 * Every term must be a Variable, or the casts below throw.
	 */
	private Set<Map<Variable, Variable>> createAllMappings(Set<Atom> fromAtoms, Set<Atom> toAtoms, Map<Variable, Variable> initialMapping) {
		Set<Atom> filteredToAtoms = new HashSet<Atom>();
		for (Atom toAtom : toAtoms) {
			boolean toAtomIsRedundant = true;
			for (Atom fromAtom : fromAtoms) {
				// Target atoms whose predicate never occurs among the source atoms cannot be
				// images, so their terms are not candidates.
				if (fromAtom.getPredicate().getName().equals(toAtom.getPredicate().getName())) {
					toAtomIsRedundant = false;
					break;
				}
			}

			if (!toAtomIsRedundant) {
				filteredToAtoms.add(toAtom);
			}
		}

		Set<Variable> fromTerms = new HashSet<Variable>();

		for (Atom fromAtom : fromAtoms) {
			for (Term t : fromAtom.getTerms()) {
				// Variables that the initial mapping already assigns stay fixed.
				if (!fromTerms.contains(t) && !initialMapping.containsKey(t)) {
					fromTerms.add((Variable) t);
				}
			}
		}

		Set<Variable> toTerms = new HashSet<>();
		for (Atom toAtom : filteredToAtoms) {
			for (Term t : toAtom.getTerms()) {
				if (!toTerms.contains(t)) {
					toTerms.add((Variable) t);
				}
			}
		}

		return combinations(new ArrayList<>(fromTerms), new ArrayList<>(toTerms));
	}

	// builds every mapping that assigns each key one of the values
	private Set<Map<Variable, Variable>> combinations(List<Variable> keys, List<Variable> values) {
		if (keys.isEmpty()) {
			return Collections.singleton(new HashMap<Variable, Variable>());
		} else {
			return keys.stream().flatMap(k -> values.stream()
					.flatMap(v -> combinations(listWithout(keys, k), values).stream().peek(c -> c.put(k, v))))
					.collect(Collectors.toSet());
		}
	}

	private <T> List<T> listWithout(List<T> input, T value) {
		return input.stream().filter(v -> !v.equals(value)).collect(Collectors.toList());
	}

	/**
	 * Writes into map1 and returns it; on shared keys map2's value wins.
	 */
	private Map<Variable, Variable> mergeMaps(Map<Variable, Variable> map1, Map<Variable, Variable> map2) {
		for (Map.Entry<Variable, Variable> entry : map2.entrySet()) {
			map1.put(entry.getKey(), entry.getValue());
		}
		return map1;
	}

	public ConjunctiveQuery unfold(ConjunctiveQuery cq, List<Query> views) {
		ConjunctiveQuery unfoldedQuery = new ConjunctiveQuery();
		for (Atom cqAtom : cq.getBody()) {
			HashMap<Variable, Variable> joinMappings = new HashMap<>();
			// only the first view whose head matches the atom is unfolded
			for (Query view : views) {
				if (cqAtom.getPredicate().getName().equals(view.getHeadAtom().getPredicate().getName())) {
					HashMap<Variable, Variable> distinguishedVariableMap = new HashMap<>();
					for (int i = 0; i < cqAtom.getTerms().size(); i++) {
						// Each "_" position gets its own fresh variable, so two "_" terms are
						// never joined.
						if (cqAtom.getTerm(i).getName().equals("_")) {
							distinguishedVariableMap.put((Variable) view.getHeadAtom().getTerm(i),
									new Variable("a" + termNo, view.getHeadAtom().getTerm(i).getType()));
							termNo++;
						} else {
							distinguishedVariableMap.put((Variable) view.getHeadAtom().getTerm(i), (Variable) cqAtom.getTerm(i));
						}
					}

					for (Atom vAtom : view.getBody()) {
						ArrayList<Term> newTerms = new ArrayList<>();
						for (int i = 0; i < vAtom.getTerms().size(); i++) {
							// View head variables take the query atom's terms. Other view
							// variables get fresh names, and a name already renamed in this view
							// body reuses its replacement.
							if (distinguishedVariableMap.containsKey(vAtom.getTerm(i))) {
								newTerms.add(distinguishedVariableMap.get(vAtom.getTerm(i)));
							} else if (joinMappings.containsKey(vAtom.getTerm(i))) {
								newTerms.add(joinMappings.get(vAtom.getTerm(i)));
							} else {
								Variable v = new Variable("a" + termNo, vAtom.getTerm(i).getType());
								joinMappings.put((Variable) vAtom.getTerm(i), v);
								newTerms.add(v);
								termNo++;
							}
						}
						try {
							// An atom the constructor rejects is left out of the body.
							Atom newAtom = new Atom(vAtom.getPredicate(), newTerms);
							unfoldedQuery.addToBody(newAtom);
						} catch (InconsistentAtomException e) {
							e.printStackTrace();
						}
					}
					break;
				}
			}
		}
		// Query atoms with no matching view add nothing to the body; the head is kept as is.
		unfoldedQuery.setHead(cq.getHead());
		return unfoldedQuery;
	}
	
	public void resetTermNo(){
		this.termNo = 1;
	}

	/**
	 * Every source atom must equal some target atom; an empty source set always passes, and null,
	 * what applyMapping gives for a mapping that breaks a signature, never does.
	 */
	public boolean areHomomorphic(Set<Atom> fromAtoms, Set<Atom> toAtoms) {
		boolean hasMatch;
		if (fromAtoms == null)
			return false;
		for (Atom fromAtom : fromAtoms) {
			hasMatch = false;
			for (Atom toAtom : toAtoms) {
				if (atomsAreEqual(fromAtom, toAtom)) {
					hasMatch = true;
					break;
				}
			}
			if (!hasMatch)
				return false;
		}
		return true;
	}

	public HashMap<Variable, Variable> createDistinguishedVariablesMapping(ConjunctiveQuery q2,
			ConjunctiveQuery q1) {
		HashMap<Variable, Variable> distinguishedVariablesMapping = new HashMap<Variable, Variable>();
		// Pairs terms by position; q1 must have at least as many head terms as q2.
		for (int i = 0; i < q2.getHeadTerms().size(); i++) {
			distinguishedVariablesMapping.put((Variable) q2.getHeadTerms().get(i), (Variable) q1.getHeadTerms().get(i));
		}
		return distinguishedVariablesMapping;
	}

	public boolean atomsAreEqual(Atom object1, Atom object2) {
		if (!object1.getPredicate().getName().equals(object2.getPredicate().getName())
				|| !(object1.getTerms().size() == object2.getTerms().size()))
			return false;
		for (int index = object1.getTerms().size() - 1; index >= 0; index--) {
			if (!object1.getTerm(index).equals(object2.getTerm(index)))
				return false;
		}
		return true;
	}
	
	/**
	 * Returns a new set, so atoms that become identical after mapping collapse into one, or null
	 * when the mapping gives an atom a term of another type than its signature's.
	 */
	public HashSet<Atom> applyMapping(Set<Atom> atoms, Map<Variable, Variable> mapping){
		HashSet<Atom> result = new HashSet<>();
		for(Atom atom:atoms) {
			ArrayList<Term> newTerms = new ArrayList<>();
			for(Term t:atom.getTerms()) {
				if(mapping.containsKey(t))
					newTerms.add(mapping.get(t));
				else
					newTerms.add(t);
			}
			try {
				result.add(new Atom(atom.getPredicate(), newTerms));
			} catch (InconsistentAtomException e) {
				return null;
			}
		}
		return result;
	}
	

	/**
	 * Elements of the first set that are absent from the second.
	 */
	public static Set<String> setDifference(HashSet<String> sourcesInConsequent, HashSet<String> sourcesInSPJ) {
		Set<String> difference = new HashSet<>();
		for (String s : sourcesInConsequent) {
			if (!sourcesInSPJ.contains(s))
				difference.add(s);
		}
		return difference;
	}

	public static Set<String> setIntersection(Set<String> sourcesInAntecedent, Set<String> sourcesInSPJ) {
		Set<String> commonSources = new HashSet<>();
		Set<String> smallerSet = null, largerSet = null;
		// Looping over the smaller set needs fewer lookups; the result is the same either way.
		if (sourcesInAntecedent.size() <= sourcesInSPJ.size()) {
			smallerSet = sourcesInAntecedent;
			largerSet = sourcesInSPJ;
		} else {
			largerSet = sourcesInAntecedent;
			smallerSet = sourcesInSPJ;
		}

		for (String s : smallerSet) {
			if (largerSet.contains(s))
				commonSources.add(s);
		}
		return commonSources;
	}

}
