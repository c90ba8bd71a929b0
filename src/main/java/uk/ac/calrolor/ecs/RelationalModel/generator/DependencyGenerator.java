package uk.ac.calrolor.ecs.RelationalModel.generator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import uk.ac.calrolor.ecs.RelationalModel.Atom;
import uk.ac.calrolor.ecs.RelationalModel.ConjunctiveQuery;
import uk.ac.calrolor.ecs.RelationalModel.DataType;
import uk.ac.calrolor.ecs.RelationalModel.DatabaseSchema;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.InconsistentAtomException;
import uk.ac.calrolor.ecs.RelationalModel.Exceptions.QueryGenerationException;
import uk.ac.calrolor.ecs.RelationalModel.Predicate;
import uk.ac.calrolor.ecs.RelationalModel.PredicateSignature;
import uk.ac.calrolor.ecs.RelationalModel.Term;
import uk.ac.calrolor.ecs.RelationalModel.Variable;

public class DependencyGenerator {

	protected DatabaseSchema source;
	protected DatabaseSchema target;

	/*
	 * These two values are used to keep track of existential and distinguished
	 * variables that are getting used across the query
	 */
	protected int numExt;
	protected int numDist;
	
	/*
	 * In the case of dependency generation, there is a separation based on data types
	 * for the distinguished variables of the generated dependency
	 */
	protected HashMap<DataType, ArrayList<Variable>> distPool;
	protected HashSet<Variable> usedDist;
	
	protected ArrayList<ConjunctiveQuery> dependencies;
	
	public DependencyGenerator(DatabaseSchema source, DatabaseSchema target) {
		this.source = source;
		this.target = target;
		this.numExt = 0;
		this.numDist = 0;
		distPool = new HashMap<DataType, ArrayList<Variable>>();
		usedDist = new HashSet<Variable>();
		dependencies = new ArrayList<ConjunctiveQuery>();
	}
	
	public void printDependencies(File outputDirectory) throws FileNotFoundException {
		// Writes one dependency per line to dependencies.txt, replacing any existing file.
		// FileNotFoundException is passed to the caller.
		File queryFile = new File(outputDirectory + "/dependencies.txt");
		queryFile.getParentFile().mkdirs();
		
		PrintWriter writer = new PrintWriter(queryFile);
		
		for (ConjunctiveQuery q : getDependencies()) {
			writer.println(q);
		}
		
		writer.flush();
		writer.close();
	}
	
	/**
	 * 
	 * @param numHeadAtoms
	 * @param numHeadJoins
	 * @param numBodyAtoms
	 * @param numBodyJoins
	 * @throws InconsistentAtomException
	 * @throws QueryGenerationException
	 */
	public void addDependency(int numHeadAtoms, int numHeadJoins, int numBodyAtoms, int numBodyJoins) throws InconsistentAtomException, QueryGenerationException {
		
		/*
		 * The restrictions imposed on the input of this method are
		 * necessary to generate dependencies with consistent distinguished variables
		 * the number of join variables mandated by the input cannot exceed n(n-1)/2, where n is the number of atoms
		 */
		if (numBodyJoins > (numBodyAtoms * (numBodyAtoms - 1)) / 2) {
			numBodyJoins = (numBodyAtoms * (numBodyAtoms - 1)) / 2;
		}
		
		ConjunctiveQuery dep = getDependency(numHeadAtoms, numHeadJoins, numBodyAtoms, numBodyJoins);
		dependencies.add(dep);
		
	}
	
	/**
	 * This method is responsible for generating a dependency which satisfies user requirements.
	 * 
	 * @param numHeadAtoms
	 * @param numHeadJoins
	 * @param numBodyAtoms
	 * @param numBodyJoins
	 * @return
	 * @throws InconsistentAtomException
	 * @throws QueryGenerationException
	 */
	protected ConjunctiveQuery getDependency(int numHeadAtoms, int numHeadJoins, int numBodyAtoms, int numBodyJoins) throws InconsistentAtomException, QueryGenerationException {
		
		ConjunctiveQuery dependency = new ConjunctiveQuery();
		dependency.setDependency(true);
		
		// The head must be generated before the body, because body atoms draw their distinguished
		// variables from the distPool the head fills.
		dependency.setHead(generateHead(numHeadAtoms, numHeadJoins));
		dependency.setBody(generateBody(numBodyAtoms, numBodyJoins));
		
		/*
		 * Because of the fact that joins in the dependency may be produced due to 
		 * the connection between the head and the body, this method needs to ensure
		 * that the distinguished variables make sense together (every distinguished
		 * variable of the head needs to be used in the body)
		 */
		int used = usedDist.size();
		int present = 0;
		
		for (ArrayList<Variable> l : distPool.values()) {
			present += l.size();
		}
		
		// generateHead resets distPool and usedDist, so each retry starts from scratch, and head
		// and body must be regenerated together. The loop repeats until every head variable has
		// been placed in the body, for at most 100000 attempts, as some heads never fit the body.
		int tries = 1;
		while (used < present) {
			if (tries++ == 100000) {
				throw new QueryGenerationException("The head's variables found no place in " + numBodyAtoms + " body atoms in 100000 tries");
			}
			dependency.setHead(generateHead(numHeadAtoms, numHeadJoins));
			dependency.setBody(generateBody(numBodyAtoms, numBodyJoins));
			
			used = usedDist.size();
			present = 0;
			
			for (ArrayList<Variable> l : distPool.values()) {
				present += l.size();
			}	
			
		}
		
		return dependency;
	}
	
	/**
	 * This method is responsible for generating the appropriate head for the dependency.
	 * 
	 * @param numHeadAtoms
	 * @param numHeadJoins
	 * @return
	 * @throws InconsistentAtomException
	 * @throws QueryGenerationException
	 */
	protected HashSet<Atom> generateHead(int numHeadAtoms, int numHeadJoins) throws InconsistentAtomException, QueryGenerationException {
		distPool = new HashMap<DataType, ArrayList<Variable>>();
		usedDist = new HashSet<Variable>();
		numDist = 0;
		numExt = 0;
		
		HashSet<Atom> head = new HashSet<Atom>();
		ArrayList<Atom> list = new ArrayList<Atom>();
		Random rand = new Random();
		
		// Generate the required number of atoms
		for (int i = 0; i < numHeadAtoms; i++) {
			Predicate pred = getRandomPredicate(target);
			Atom atom = createHeadAtom(pred);
			list.add(atom);
		}
		
		/*
		 * In order to facilitate the connectivity of the graph, this is pretty
		 * straight forward at this point, if a join is mandated, it is going to
		 * be consistently connected
		 */
		HashMap<Integer, HashSet<Integer>> graph = new HashMap<Integer, HashSet<Integer>>();
		
		for (int i = 0; i < numHeadJoins;) {
			// Select randomly two atoms
			int firstIndex = rand.nextInt(numHeadAtoms);
			int secondIndex = rand.nextInt(numHeadAtoms);
			int fails = 0;
			
			/*
			 * Ensure they are joinable, they have not been connected before and they do not
			 * generate self-joins
			 */
			while (isAdjacent(graph, firstIndex, secondIndex) || !isJoinable(list.get(firstIndex), list.get(secondIndex))) {
				firstIndex = rand.nextInt(numHeadAtoms);
				secondIndex = rand.nextInt(numHeadAtoms);
				
				/*
				 * If they keep failing to connect, the generation exits without producing
				 * carefully binding variables
				 */
				if (fails > 10) {
					
					head.addAll(list);
					
					HashSet<Variable> distVariables = new HashSet<Variable>();
					
					//Collect the distinguished variables into this method
					for (Atom a : head) {
						distVariables.addAll(a.getVariables());
					}
					
					/*
					 * Regardless of the size of the head after this point, the variable binding
					 * is valid between the atoms
					 */
					for (Variable distVar : distVariables) {
						DataType type = distVar.getType();
						ArrayList<Variable> pool;
						
						if (distPool.containsKey(type)) {
							pool = distPool.get(type);
							
						} else {
							pool = new ArrayList<Variable>();
						}
						
						pool.add(distVar);
						distPool.put(type, pool);
					}
					
					return head;
				}
				
				fails++;
			}
			
			Atom first = list.get(firstIndex);
			Atom second = list.get(secondIndex);
			HashSet<DataType> joinTypes = new HashSet<DataType>(first.getTypes());
			joinTypes.retainAll(second.getTypes());
			// joinTypes cannot be empty here because isJoinable accepted the pair, so nextInt
			// receives a positive bound.
			int randomIndex = rand.nextInt(joinTypes.size());
			Iterator<DataType> iter = joinTypes.iterator();
			
			/*
			 * Select one of the common types at random and bind
			 * variables
			 */
			for (int j = 0; j < randomIndex; j++) {
				iter.next();
			}
			
			DataType joinType = iter.next();
		
			try {
				second.setTerm(second.findType(joinType), first.getTerm(first.findType(joinType)));
				list.set(secondIndex, second);
				graph = addToGraph(graph, firstIndex, secondIndex);
				i++;
	
			} catch (InconsistentAtomException e) {
				throw new QueryGenerationException(e);
			}
			
		}
		
		// Variables are collected after the bindings, so variables replaced by a join are not
		// counted as distinguished.
		HashSet<Variable> distVariables = new HashSet<Variable>();
		
		//Collect the distinguished variables into this method
		head.addAll(list);
		
		for (Atom a : head) {
			distVariables.addAll(a.getVariables());
		}
		
		/*
		 * Regardless of the size of the head after this point, the variable binding
		 * is valid between the atoms
		 */
		for (Variable distVar : distVariables) {
			DataType type = distVar.getType();
			ArrayList<Variable> pool;
			
			if (distPool.containsKey(type)) {
				pool = distPool.get(type);
				
			} else {
				pool = new ArrayList<Variable>();
			}
			
			pool.add(distVar);
			distPool.put(type, pool);
		}
		
		return head;
	}
	
	/**
	 * This method performs the body generation part of the dependency generation procedure
	 * 
	 * @param numBodyAtoms
	 * @param numBodyJoins
	 * @return
	 * @throws QueryGenerationException
	 */
	protected HashSet<Atom> generateBody(int numBodyAtoms, int numBodyJoins) throws QueryGenerationException {
		Random rand = new Random();
		HashSet<Atom> body = new HashSet<Atom>();
		ArrayList<Atom> list = new ArrayList<Atom>();
		HashSet<Variable> unavailable = new HashSet<Variable>();
		HashMap<Integer, HashSet<Integer>> graph = new HashMap<Integer, HashSet<Integer>>();
		
		// The required number of atoms is created
		for (int i = 0; i < numBodyAtoms;) {
			Predicate pred = getRandomPredicate(source);

			try {
				Atom atom = createAtomForPredicate(pred, unavailable);
				list.add(atom);
				// All variables of every created atom are marked unavailable, so later atoms
				// cannot pick them again.
				unavailable.addAll(atom.getVariables());
				i++;
				
			} catch (InconsistentAtomException e) {
				throw new QueryGenerationException(e);
			}

		}
		
		for (int i = 0; i < numBodyJoins;) {
			// Two atoms are selected at random
			int firstIndex = rand.nextInt(list.size());
			int secondIndex = rand.nextInt(list.size());
			
			// Find a non-distinguished, unjoined variable in the second atom whose type is shared with the first
			int secondJoinIndex = findSecondIndex(list.get(firstIndex), list.get(secondIndex), list);
			
			int fails = 0;
			
			// Ensure the selected atoms are joinable
			while (isAdjacent(graph, firstIndex, secondIndex) || !isJoinable(list.get(firstIndex), list.get(secondIndex)) || secondJoinIndex == -1) {
				firstIndex = rand.nextInt(list.size());
				secondIndex = rand.nextInt(list.size());
				secondJoinIndex = findSecondIndex(list.get(firstIndex), list.get(secondIndex), list);
				
				// This fallback returns the body with fewer joins than requested. getDependency
				// only checks distinguished-variable coverage, not the join count.
				if (fails > 10) {
					/* If this part is reached, it will not generate the variable bindings
					 * required for the predicates to be joined or specified to contain
					 * certain distinguished variables. The parent method is responsible for
					 * firing this event
					 */
					
					body.addAll(list);
					return body;
					
				}
				
				fails++;
			}
			
			Atom first = list.get(firstIndex);
			Atom second = list.get(secondIndex);
			// The type in which the second variable must match the first
			DataType joinType = second.getTerm(secondJoinIndex).getType();
			
			try {
				second.setTerm(secondJoinIndex, first.getTerm(first.findType(joinType)));
				list.set(secondIndex, second);
				graph = addToGraph(graph, firstIndex, secondIndex);
				i++;
				
			} catch (InconsistentAtomException e) {
				throw new QueryGenerationException(e);
			}
			
		}
		
		body.addAll(list);
		return body;
	}
	
	/**
	 * This method is responsible for generating a fresh atom to be added in the head
	 * of the dependency
	 * 
	 * @param pred
	 * @return
	 * @throws InconsistentAtomException
	 */
	protected Atom createHeadAtom(Predicate pred) throws InconsistentAtomException {
		PredicateSignature sig = pred.getSignature();
		ArrayList<Term> terms = new ArrayList<Term>();

		// Every variable added in the head of the generated atom is distinguished
		for (int i = 0; i < sig.getArity(); i++) {
			DataType type = sig.getAttribute(i).getType();

			// The counter is incremented before use, so head variables are named D1, D2 and so on,
			// and the numbering restarts with each generateHead call.
			numDist++;
			Variable distVar = new Variable("D" + numDist, type);
			terms.add(distVar);
		}

		return new Atom(pred, terms);

	}
	
	/**
	 * This method produces a fresh atom to be added in the body of the dependency
	 * 
	 * @param pred
	 * @param unavailable
	 * @return
	 * @throws InconsistentAtomException
	 */
	protected Atom createAtomForPredicate(Predicate pred, HashSet<Variable> unavailable) throws InconsistentAtomException {
		PredicateSignature sig = pred.getSignature();
		ArrayList<Term> terms = new ArrayList<Term>();
		Random rand = new Random();

		for (int i = 0; i < sig.getArity(); i++) {
			DataType type = sig.getAttribute(i).getType();
			ArrayList<Variable> pool = new ArrayList<Variable>();
			
			
			// All distinguished variables which overlap with the type of the new term are added
			ArrayList<Variable> distVars = null;
			if (distPool.containsKey(type)) {
				distVars = distPool.get(type);
				if (distVars != null) {
					pool.addAll(distVars);
				}
			}
			
			// A new existential variable is added in each selection
			Variable extVar = new Variable("E" + numExt, type);
			pool.add(extVar);
			// The counter advances even when the fresh variable is not chosen, so existential
			// names can skip numbers.
			numExt++;
			
			// The new variable is selected at random from the available list of variables
			Variable var = pool.get(rand.nextInt(pool.size()));

			/*
			 * Either the variable is not available to use (because it has been used before)
			 * or the variable randomly selected has already been bound to a distinguished variable
			 * then, an existential variable with the appropriate type necessarily gets created
			 */
			if (unavailable.contains(var) || usedDist.contains(var)) {
				var = extVar;
			}
			
			terms.add(var);
			/*
			 * If the selected variable is distinguished it needs to be marked as used
			 * in order to extract the distinguished variables correctly
			 */
			if (distVars != null && distVars.contains(var)) {
				usedDist.add(var);
			}
			
		}
		
		return new Atom(pred, terms);
	}
	
	/**
	 * Given a database schema, this method is responsible for selecting at random an existing
	 * predicate 
	 * 
	 * @param schema
	 * @return
	 */
	protected Predicate getRandomPredicate(DatabaseSchema schema) {
		Random rand = new Random();
		HashSet<Predicate> predicates = schema.getPredicates();
		Iterator<Predicate> iter = predicates.iterator();
		// An empty schema makes nextInt throw IllegalArgumentException. Otherwise every predicate
		// is equally likely. For example, with 5 predicates and an index of 3, three are skipped
		// and the fourth is returned.
		int randomIndex = rand.nextInt(predicates.size());

		for (int i = 0; i < randomIndex; i++) {
			iter.next();
		}
		
		return iter.next();
	}
	
	public List<ConjunctiveQuery> getDependencies() {
		return dependencies;
	}

	/**
	 * This method is responsible for ensuring that two atoms can be joined
	 * 
	 * @param first
	 * @param second
	 * @return
	 */
	protected boolean isJoinable(Atom first, Atom second) {
		// An atom is not joinable with itself
		if (first == second) {
			return false;
		}
		
		HashSet<DataType> firstTypes = first.getTypes();
		HashSet<DataType> secondTypes = second.getTypes();
		
		// If there is an overlap between the data types of the atoms, then they are joinable
		HashSet<DataType> intersection = new HashSet<DataType>(firstTypes);
		intersection.retainAll(secondTypes);

		return !intersection.isEmpty();
	}
	
	/**
	 * Responsible for determining if two entries in an adjacency list graph are adjacent
	 * 
	 * @param graph
	 * @param first
	 * @param second
	 * @return
	 */
	protected boolean isAdjacent(HashMap<Integer, HashSet<Integer>> graph, Integer first, Integer second) {
		boolean result = false;

		// addToGraph records every edge in both directions, so the pair counts as adjacent
		// whichever order it is given in.
		if (graph.containsKey(first)) {
			HashSet<Integer> adjacent = graph.get(first);
			if (adjacent != null && adjacent.contains(second)) {
				result = true;
			}

		} else if (graph.containsKey(second)) {
			HashSet<Integer> adjacent = graph.get(second);
			if (adjacent != null && adjacent.contains(first)) {
				result = true;
			}

		}

		return result;
	}
	
	/**
	 * This method is responsible for selecting a variable in the second
	 * atom which conforms to data type of the variable from the first
	 * and is neither distinguished nor shared with another atom of the body
	 * 
	 * @param first
	 * @param second
	 * @param body
	 * @return
	 */
	protected int findSecondIndex(Atom first, Atom second, ArrayList<Atom> body) {
		int joinIndex = -1;
		HashSet<DataType> joinTypes = new HashSet<DataType>(first.getTypes());
		joinTypes.retainAll(second.getTypes());
		HashSet<Variable> joined = new HashSet<Variable>();
		for (Atom other : body) {
			if (other != second) {
				joined.addAll(other.getVariables());
			}
		}
		
		for (int j = 0; j < second.getPredicate().getSignature().getArity(); j++) {
			Variable var = (Variable) second.getTerm(j);
			// Distinguished variables already placed in the body, and variables of earlier joins,
			// are skipped. The first suitable position is returned, or -1 if there is none.
			if (joinTypes.contains(var.getType()) && !usedDist.contains(var) && !joined.contains(var)) {
				joinIndex = j;
				break;
			}
		}
		
		return joinIndex;
	}

	/**
	 * This method appropriately updates the adjacency list graph
	 * before it is appended in the atom list which is to be placed
	 * in the body of the query
	 * 
	 * @param graph
	 * @param first
	 * @param second
	 * @return
	 */
	protected HashMap<Integer, HashSet<Integer>> addToGraph(HashMap<Integer, HashSet<Integer>> graph, Integer first, Integer second) {

		// The edge is stored under both ends so that adjacency is symmetric. The same map is
		// mutated and returned.
		if (graph.containsKey(first)) {
			HashSet<Integer> adjacent = graph.get(first);
			if (adjacent == null) {
				adjacent = new HashSet<Integer>();
			}
			adjacent.add(second);
			graph.put(first, adjacent);

		} else {
			HashSet<Integer> adjacent = new HashSet<Integer>();
			adjacent.add(second);
			graph.put(first, adjacent);
		}

		if (graph.containsKey(second)) {
			HashSet<Integer> adjacent = graph.get(second);
			if (adjacent == null) {
				adjacent = new HashSet<Integer>();
			}
			adjacent.add(first);
			graph.put(second, adjacent);

		} else {
			HashSet<Integer> adjacent = new HashSet<Integer>();
			adjacent.add(first);
			graph.put(second, adjacent);
		}

		return graph;
	}
	
}
