package uk.ac.calrolor.ecs.RelationalModel.generator;

import java.util.HashSet;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.QueryGenerationException;
import uk.ac.calrolor.ecs.RelationalModel.Predicate;
import uk.ac.calrolor.ecs.RelationalModel.Variable;

/**
 * Builds a chain-shaped body in which each new atom shares exactly one variable with the atom
 * added just before it, so the body ends with numJoins + 1 atoms.
 */
public class ChainQueryGenerator extends QueryGenerator {

	public ChainQueryGenerator(DatabaseSchema schema) {
		super(schema);
	}

	@Override
	protected HashSet<Atom> generateBody(int numJoins) throws QueryGenerationException {
		HashSet<Atom> body = new HashSet<Atom>();
		Predicate pred = getRandomPredicate();
		HashSet<Variable> unavailable = new HashSet<Variable>();
		HashSet<Predicate> usedPreds = new HashSet<Predicate>();
		
		// Generated the first atom
		try {
			Atom first = createAtomForPredicate(pred, unavailable);
			updateDistVars(first);
			body.add(first);
			usedPreds.add(pred);
			
			// Generated subsequent atoms by mandating a join with the preceding atom
			for (int i = 0; i < numJoins; i++) {
				if (!hasJoinablePredicate(usedPreds, first, unavailable)) {
					throw new QueryGenerationException("No predicate is left to join after " + i + " of " + numJoins + " joins");
				}
				Predicate secondPred = getRandomPredicate();
				Atom secondAtom = createAtomForPredicate(secondPred, unavailable);
				
				// Find a join variable for the current and preceding atoms
				int firstJoinIndex = findJoinVariable(first, secondAtom, unavailable);
				int secondJoinIndex = findSecondJoinVariable(first, secondAtom, firstJoinIndex);

				// The retry only ends once a predicate not yet in usedPreds is drawn; the check above
				// makes sure that one that can join is left.
				while (!isJoinable(first, secondAtom) || firstJoinIndex == -1
						|| secondJoinIndex == -1 || usedPreds.contains(secondPred)) {
					
					// Try again until a join variable is found between the pair, and repeated predicates are not used in the body
					secondPred = getRandomPredicate();
					secondAtom = createAtomForPredicate(secondPred, unavailable);
					firstJoinIndex = findJoinVariable(first, secondAtom, unavailable);
					secondJoinIndex = findSecondJoinVariable(first, secondAtom, firstJoinIndex);
				}
				
				updateDistVars(secondAtom);
				usedPreds.add(secondPred);
				Variable joinVariable = (Variable) first.getTerm(firstJoinIndex);
				
				// Perform the join between the pair
				secondAtom.setTerm(secondJoinIndex, joinVariable);
				// The previous atom's variables become unavailable only after it has been joined.
				// The next link must then use a different variable of the new atom than the one it
				// just shared, so the chain never collapses onto one variable.
				unavailable.addAll(first.getVariables());
				body.add(secondAtom);
				first = secondAtom;
			}
			
			return body;
		} catch (InconsistentAtomException e) {
			throw new QueryGenerationException(e);
		}
	}
	
	/**
	 * This method searches for a join variable between two atoms.
	 * 
	 * @param first
	 * @param second
	 * @param unavailable
	 * @return
	 */
	private int findJoinVariable(Atom first, Atom second, HashSet<Variable> unavailable) {
		HashSet<DataType> sharedTypes = new HashSet<DataType>(first.getTypes());
		sharedTypes.retainAll(second.getTypes());
		int joinIndex = -1;
		
		/* 
		 * The variable selected for the join must have a type common to both
		 * and must not be previously used in the query
		 */
		for (int j = 0; j < first.getPredicate().getSignature().getArity(); j++) {
			Variable var = (Variable) first.getTerm(j);
			if (sharedTypes.contains(var.getType()) && !unavailable.contains(var)) {
				joinIndex = j;
				break;
			}
		}

		return joinIndex;
	}
	
	/**
	 * This method searches for a second join variable with the same type as
	 * the first. The join variable must not be distinguished for the query.
	 * 
	 * @param first
	 * @param second
	 * @param firstIndex
	 * @return
	 */
	private int findSecondJoinVariable(Atom first, Atom second, int firstIndex) {
		int joinIndex = -1;
		
		// With no join variable in the first atom there is nothing to match, so -1 is passed
		// straight on.
		if (firstIndex == -1) {
			return joinIndex;
		}
		
		DataType type = first.getTerm(firstIndex).getType();
		
		// The loop does not break, so the last qualifying position is kept.
		for (int i = 0; i < second.getPredicate().getSignature().getArity(); i++) {
			Variable var = (Variable) second.getTerm(i);
			
			// The variables selected must not be distinguished for the query
			if (var.hasType(type) && !usedDist.contains(var)) {
				
				// A type with no distinguished pool adds no further restriction.
				if (distPool.get(type) == null) {
					joinIndex = i;
				} else if (!distPool.get(type).contains(var)) {
					joinIndex = i;
				}
				
			}
		}
		
		return joinIndex;
	}

}
