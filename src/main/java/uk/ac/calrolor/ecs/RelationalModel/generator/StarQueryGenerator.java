package uk.ac.calrolor.ecs.RelationalModel.generator;

import java.util.HashSet;
import java.util.Random;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.QueryGenerationException;
import uk.ac.calrolor.ecs.RelationalModel.Predicate;
import uk.ac.calrolor.ecs.RelationalModel.Variable;

/**
 * Builds a star-shaped body: one centre atom plus numJoins atoms, each sharing one variable with
 * the centre. With randomJoins the centre position may differ per atom; otherwise all atoms join
 * on one centre variable.
 */
public class StarQueryGenerator extends QueryGenerator {

    private boolean randomJoins;

    public StarQueryGenerator(DatabaseSchema schema, boolean randJoins) {
        super(schema);
        randomJoins = randJoins;
    }

    @Override
    protected HashSet<Atom> generateBody(int numJoins) throws QueryGenerationException {
        HashSet<Atom> body = new HashSet<>();
        HashSet<Variable> unavailable = new HashSet<>();
        HashSet<Predicate> usedPreds = new HashSet<>();


        Predicate pred = getRandomPredicate();
        Atom centre = null;
        try {
            centre = createAtomForPredicate(pred, unavailable);
            updateDistVars(centre);
            body.add(centre);
            usedPreds.add(pred);
            Random rand = new Random();

            if(randomJoins) {
                /* Add constraint to ensure that joins are possible. For this
                 * we take a random join variable from the centre and see if
                 * it can be joined with the chosen second atom. If we cannot join
                 * then we choose a new predicate and generate a new atom.
                 */
                int firstJoinIndex, secondJoinIndex;
                // Each pass adds one atom. Retries draw fresh predicates and atoms until the loop
                // condition is met, so a pass only ends once a suitable atom is found; a pass with
                // no unused predicate that shares a type with the centre is refused first.
                for (int i = 0; i < numJoins; i++) {
                    if (!hasJoinablePredicate(usedPreds, centre, unavailable)) {
                        throw new QueryGenerationException("No predicate is left to join the centre after " + i + " of " + numJoins + " joins");
                    }
                    Predicate secondPred = getRandomPredicate();
                    Atom secondAtom = createAtomForPredicate(secondPred, unavailable);
                    // The position is drawn over the centre predicate's arity. Random.nextInt
                    // throws IllegalArgumentException when that arity is 0.
                    firstJoinIndex = rand.nextInt(pred.getSignature().getArity());
                    secondJoinIndex = findSecondJoinVariable(centre, secondAtom, firstJoinIndex);
                    Variable joinVariable = null;
                    // Retries until the atom is joinable with the centre, a matching position
                    // exists on both sides, and its predicate is not yet in this body.
                    while(!isJoinable(centre, secondAtom) || firstJoinIndex == -1 ||
                            secondJoinIndex == -1 || usedPreds.contains(secondPred)) {
                        secondPred = getRandomPredicate();
                        secondAtom = createAtomForPredicate(secondPred, unavailable);
                        firstJoinIndex = rand.nextInt(pred.getSignature().getArity());
                        secondJoinIndex = findSecondJoinVariable(centre, secondAtom, firstJoinIndex);
                    }
                    updateDistVars(secondAtom);
                    usedPreds.add(secondPred);
                    joinVariable = (Variable) centre.getTerm(firstJoinIndex);
                    // Overwriting the chosen term with the centre's variable is what creates the
                    // join.
                    secondAtom.setTerm(secondJoinIndex, joinVariable);
                    body.add(secondAtom);
                    // The added atom's variables become unavailable for later atoms. The centre's
                    // are taken out again so they stay usable as join variables.
                    unavailable.addAll(secondAtom.getVariables());
                    unavailable.removeAll(centre.getVariables());
                }
            } else {
                /*
                 * Picks a join variable on the centre atom and then tries to
                 * generate joins on that join variable only for the other atoms.
                 * If it does not find an atom it will keep generating new
                 * predicates until one is successfully found
                 */
                int joinIndex = rand.nextInt(pred.getSignature().getArity());
                // Chosen once, so every atom added in this branch joins on this same variable.
                Variable var = (Variable) centre.getTerm(joinIndex);
                int secondJoinIndex ;
                for (int i = 0; i < numJoins; i++) {
                    Predicate secondPred = getRandomPredicate();
                    Atom secondAtom = createAtomForPredicate(secondPred, unavailable);
                    secondJoinIndex = findSecondJoinVariable(secondAtom, var.getType());
                    while(!secondAtom.hasVariableWithType(var.getType()) || secondJoinIndex == -1) {
                        secondPred = getRandomPredicate();
                        secondAtom = createAtomForPredicate(secondPred, unavailable);
                        secondJoinIndex = findSecondJoinVariable(secondAtom, var.getType());
                    }
                    updateDistVars(secondAtom);
                    usedPreds.add(secondPred);
                    secondAtom.setTerm(secondJoinIndex, var);
                    body.add(secondAtom);
                    unavailable.addAll(secondAtom.getVariables());
                    unavailable.removeAll(centre.getVariables());
                }
            }
        } catch (InconsistentAtomException e) {
            throw new QueryGenerationException(e);
        }
        return body;
    }

    /**
     * Returns the last position in second whose variable has the type of first's term at
     * firstIndex, is not in usedDist, and is not in that type's distPool entry (or no entry
     * exists). Returns -1 if none. Terms are cast to Variable, so a constant throws
     * ClassCastException.
     */
    private int findSecondJoinVariable(Atom first, Atom second, int firstIndex) {
        int joinIndex = -1;
        if(firstIndex == -1) {
            return joinIndex;
        }
        DataType type = first.getTerm(firstIndex).getType();
        for (int i = 0; i < second.getPredicate().getSignature().getArity(); i++) {
            Variable var = (Variable) second.getTerm(i);
            if(var.hasType(type) && !usedDist.contains(var)) {
                if(distPool.get(type) == null){
                    joinIndex = i;
                } else if(!distPool.get(type).contains(var)){
                    joinIndex = i;
                }
            }
        }
        return joinIndex;
    }

    private int findSecondJoinVariable(Atom second, DataType type) {
        //Find the last variable with the given datatype that is not a distinguished variable, used or still in the pool
        int joinIndex = -1;
        for (int i = 0; i < second.getPredicate().getSignature().getArity(); i++) {
            Variable var = (Variable) second.getTerm(i);
            if(var.hasType(type) && !usedDist.contains(var)) {
                if(distPool.get(type) == null){
                    joinIndex = i;
                } else if(!distPool.get(type).contains(var)){
                    joinIndex = i;
                }
            }
        }
        return joinIndex;
    }
}
