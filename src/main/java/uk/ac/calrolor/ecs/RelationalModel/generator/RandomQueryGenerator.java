package uk.ac.calrolor.ecs.RelationalModel.generator;

import java.util.ArrayList;
import java.util.HashMap;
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
 * Builds a body of numRelations atoms over random predicates, with no shared variables. Each join
 * then makes one pair of atoms share a variable.
 */
public class RandomQueryGenerator extends QueryGenerator {

	private int numRelations;
	private ArrayList<Atom> relations;
	
	public RandomQueryGenerator(DatabaseSchema schema, int numRelations) {
		super(schema);
		this.numRelations = numRelations;
		this.relations = new ArrayList<Atom>();
	}
	
	
	@Override
	protected HashSet<Atom> generateBody(int numJoins) throws QueryGenerationException {
		//note that the maximum number of join possible equals choose(numRelations, 2)
		if(numJoins>(this.numRelations*(this.numRelations-1)/2)) {
			numJoins = this.numRelations*(this.numRelations-1)/2;
		}
		
		int i, firstIndex, secondIndex, secondJoinIndex; //index represents the position of the relation in the "relations" ArrayList
		DataType joinType;
		Random rand = new Random();
		HashSet<Atom> body = new HashSet<Atom>();

		HashMap<Integer, HashSet<Integer>> graph = new HashMap<Integer, HashSet<Integer>>();
		
		
		//populate the "relations" arraylist
		this.populateRelations();
		
		i = 0;
		
		while(i<numJoins) {
			if(!this.hasJoinablePair(graph)) {
				throw new QueryGenerationException("No pair of relations is left to join after " + i + " of " + numJoins + " joins");
			}
			firstIndex = rand.nextInt(this.relations.size());
			secondIndex = rand.nextInt(this.relations.size());
			secondJoinIndex = this.findSecondIndex(this.relations.get(firstIndex), this.relations.get(secondIndex));
			
			//make sure that the two relations have not been picked before, and that they share a type
			while(this.isAdjacent(graph, firstIndex, secondIndex) || !this.isJoinable(this.relations.get(firstIndex), this.relations.get(secondIndex)) || secondJoinIndex==-1) {
				firstIndex = rand.nextInt(this.relations.size());
				secondIndex = rand.nextInt(this.relations.size());
				secondJoinIndex = this.findSecondIndex(this.relations.get(firstIndex), this.relations.get(secondIndex));
			}
			
			//at this point, both atoms "first" and "second" are ready
			Atom first = this.relations.get(firstIndex);
			Atom second = this.relations.get(secondIndex);
			joinType = second.getTerm(secondJoinIndex).getType(); //variables on which the join will be performed are of type joinType
			
			//now first and second have a shared variable
			try {
				// Overwrites the column of second that findSecondIndex chose with the term from a
				// joinType column of first, so the two atoms now share that term. The atom is changed
				// in place.
				second.setTerm(secondJoinIndex, first.getTerm(first.findType(joinType)));
				this.relations.set(secondIndex, second);

				//record the join as an edge between the two relations
				graph = this.addToGraph(graph, firstIndex, secondIndex);
				i++;
			} catch (InconsistentAtomException e) {
				throw new QueryGenerationException(e);
			}

		}
		body.addAll(this.relations);

		return body;
	}
	
	/**
	 * Returns the first column of second whose type also occurs in first and whose variable is
	 * neither a placed distinguished variable nor shared with another relation, so a join never
	 * overwrites either. Returns -1 if there is none. The cast holds because generated atoms
	 * contain only variables.
	 */
	protected int findSecondIndex(Atom first, Atom second) {
		//find common variable 
		int j, joinIndex = -1;
		Variable var;
		HashSet<DataType> joinTypes = new HashSet<DataType>(first.getTypes());
		joinTypes.retainAll(second.getTypes());
		HashSet<Variable> joined = new HashSet<Variable>();
		for(Atom other : this.relations) {
			if(other != second) {
				joined.addAll(other.getVariables());
			}
		}
		
		//check each column of the second relation, returns -1 if there is no suitable column
		for(j=0; j<second.getPredicate().getSignature().getArity(); j++) {
			var = (Variable)second.getTerm(j);
			if(joinTypes.contains(var.getType()) && !this.usedDist.contains(var) && !joined.contains(var)) {
				joinIndex = j;
				break;//joinIndex found, no need to keep looking
			}
		}
		return joinIndex;
	}
	
	private void populateRelations() {
		Predicate pred;
		this.relations = new ArrayList<Atom>();
		Atom atom;
		HashSet<Variable> unavailable = new HashSet<Variable>();
		//create numRelations number of relations
		for(int i=0; i<this.numRelations; i++) {
			pred = this.getRandomPredicate();
			try {
				atom = this.createAtomForPredicate(pred, unavailable);
				this.updateDistVars(atom);
				this.relations.add(atom);
				// Later atoms may not reuse these variables, so atoms start out sharing nothing
				// and joins are introduced only by generateBody.
				unavailable.addAll(atom.getVariables());//variables in the latest relation can no longer be used again
			} catch (InconsistentAtomException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * True when some pair of relations that is not joined yet can still be joined.
	 */
	private boolean hasJoinablePair(HashMap<Integer, HashSet<Integer>> graph) {
		for(int first=0; first<this.relations.size(); first++) {
			for(int second=0; second<this.relations.size(); second++) {
				if(!this.isAdjacent(graph, first, second) && this.isJoinable(this.relations.get(first), this.relations.get(second))
						&& this.findSecondIndex(this.relations.get(first), this.relations.get(second))!=-1) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Checking one side is enough because addToGraph always records each edge in both directions.
	 */
	private boolean isAdjacent(HashMap<Integer, HashSet<Integer>> graph, Integer first, Integer second) {
		boolean result = false;
		if(graph.containsKey(first)) {
			HashSet<Integer> adjacent = graph.get(first);
			if(adjacent != null && adjacent.contains(second)) {
				result = true;
			}
		}
		else if(graph.containsKey(second)) {
			HashSet<Integer> adjacent = graph.get(second);
			if(adjacent != null && adjacent.contains(first)) {
				result = true;
			}
		}
		return result;
	}
	
	/**
	 * Stores an undirected edge under both endpoints. The same map is mutated and returned.
	 */
	private HashMap<Integer, HashSet<Integer>> addToGraph(HashMap<Integer, HashSet<Integer>> graph, Integer first, Integer second) {
		if(graph.containsKey(first)) {
			HashSet<Integer> adjacent = graph.get(first);
			if(adjacent == null) {
				adjacent = new HashSet<Integer>();
			}
			adjacent.add(second);
			graph.put(first, adjacent);
		}
		else {
			HashSet<Integer> adjacent = new HashSet<Integer>();
			adjacent.add(second);
			graph.put(first, adjacent);
		}
		if(graph.containsKey(second)) {
			HashSet<Integer> adjacent = graph.get(second);
			if(adjacent == null) {
				adjacent = new HashSet<Integer>();
			}
			adjacent.add(first);
			graph.put(second, adjacent);
		}
		else {
			HashSet<Integer> adjacent = new HashSet<Integer>();
			adjacent.add(first);
			graph.put(second, adjacent);
		}
		return graph;
	}

}
