package com.mimero.scanstats;

import com.mimero.common.ColorableSizeableGraph;
import com.mimero.common.MatrixReader;
import com.mimero.common.MatrixWriter;
import com.mimero.common.Utils;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 *  This is a scan statistic that models the anomalousness of each node as a Poisson random variable
 *
 * <p> A p-value is computed by generating samples from the Poisson baseline model.
 *
 */
public class ExpectationBasedPoissonScan {

	// Commandline parser options
	private static Options options = new Options();

	// Variables specified by the user
	private static String fname         = null;
	private static String nullFile      = null;
	private static String outPrefix     = null;
	private static int    k             = 6;
	private static int    iter          = 100;
	private static int    numClusters   = 20;
	private static int    nullSize      = 1000;
	private static double overlap       = 0;

	// Internal values
	private static ColorableSizeableGraph     G;
	private static double[]  nullScores;
	private static boolean quiet;

	
	
	/**
	 * Returns the null distribution obtained by generating samples from the baseline model
	 * 
	 * @return
	 * @throws InterruptedException
	 * @throws ExecutionException
	 */
	public static double[] getNullDistribution() throws InterruptedException, ExecutionException {
		// This is a placeholder. Every slot is overwritten from the futures below before the
		// method returns.
		double[] nullScores = new double[nullSize];
		for(int i = 0; i < nullScores.length; ++i)
			nullScores[i] = -3;
		
		// Turn off print statements while estimating the null distribution
		boolean beforeCall = SizeableColorCodingEB.printStatements;
		// printStatements is one static flag seen by every worker thread. If a replicate throws,
		// future.get exits the method and the flag is not restored.
		SizeableColorCodingEB.printStatements = false;
		
		// Generate the null distribution in parallel
		int threads = Runtime.getRuntime().availableProcessors();
		ExecutorService service = Executors.newFixedThreadPool(threads);

		List<Future<Double>> futures = new ArrayList<Future<Double>>();
		for(int i = 0; i < nullSize; ++i) {
			// Each replicate draws counts on a copy, so G's observed prizes stay as read for the
			// main scan and for clusterToString.
			Callable<Double> callable = new Callable<Double>() {
				@Override
				public Double call() throws Exception {
					// Generate new replicate
					ColorableSizeableGraph copy = G.shallowCopy();
					for(int node: copy.getAllNodes()) {
						// The new observed count is drawn from the Poisson baseline, using the
						// node's size (its expected count) as the parameter.
						int count = Utils.samplePoisson(copy.getSize(node));
						copy.setPrize(node, count);
					}

					// Run scan statistic
					MacsSolution[] solutions = SizeableColorCodingEB.colCodeMACSIter(copy, k, iter);

					// Keep the highest anomaly score among the solutions
					double bestScore = 0;
					for(MacsSolution solution:solutions) {
						int observed = 0;
						// These are ints, so "+=" narrows each prize to int, dropping any
						// fractional part. main uses the same integer sums, so null and observed
						// scores match.
						int expected = 0;
						for(int i:solution.getNodes()) {
							observed += copy.getPrize(i);
							expected += copy.getSize(i);
						}

						double score = PSS.expectationBasedPoisson(observed, expected);
						bestScore = Math.max(bestScore,score);
					}

					return bestScore;
				}	
			};
			// The futures keep submission order. The order does not matter, because main sorts the
			// scores before use.
			futures.add(service.submit(callable));
		}
		// shutdown stops new tasks from being accepted but lets the ones already queued run to
		// completion.
		service.shutdown();

		int i=0;
		for(Future<Double> future : futures) {
			// get blocks until replicate i is done. An exception in any replicate comes out here
			// as an ExecutionException.
			nullScores[i++] = future.get();
		}
		
		// Turn on print statements
		SizeableColorCodingEB.printStatements = beforeCall;
		
		return nullScores;
	}
	

	/**
	 * Creates the command line options for the main program
	 */
	public static void createOptions() {
		options.addOption("h", "help", false, "print this message");

		Option kOpt = Option.builder("k")
				.hasArg()
				.argName("K")
				.desc("maximum size of solution discovered (default=" + k + ")")
				.build();
		kOpt.setType(Integer.class);
		options.addOption(kOpt);


		Option iterOpt = Option.builder("iter")
				.hasArg()
				.argName("ITER")
				.desc("how many iterations of the color coding algorithm to run (default=" + iter + ")")
				.build();
		iterOpt.setType(Integer.class);
		options.addOption(iterOpt);


		Option nOpt = Option.builder("n").longOpt("num-clusters")
				.hasArg()
				.argName("NUM CLUSTERS")
				.desc("how many clusters to discover (default=" + numClusters + ")")
				.build();
		nOpt.setType(Integer.class);
		options.addOption(nOpt);

		Option overlapOpt = Option.builder("overlap")
				.hasArg()
				.argName("OVERLAP")
				.desc("(between 0 and 1) maximum overlap allowed between clusters (default=" + overlap + ")")
				.build();
		overlapOpt.setType(Double.class);
		options.addOption(overlapOpt);

		Option nfOpt = Option.builder("nf").longOpt("null-file")
				.hasArg()
				.argName("NULL FILE")
				.desc("read the null distribution from a file")
				.build();
		nfOpt.setType(String.class);
		options.addOption(nfOpt);


		Option nsOpt = Option.builder("ns").longOpt("null-size")
				.hasArg()
				.argName("NULL SIZE")
				.desc("if null-file is not provided, how many samples to generate for p-value estimation (default=" + nullSize + ")")
				.build();
		nsOpt.setType(Integer.class);
		options.addOption(nsOpt);


		Option outOpt = Option.builder("out").longOpt("out-prefix")
				.hasArg()
				.argName("PREFIX")
				.desc("prefix for name of output file")
				.build();
		outOpt.setType(Integer.class);
		options.addOption("q", "quiet", false, "Do not print to screen");
		options.addOption(outOpt);

	}

	/**
	 * Main help message
	 */
	public static void help(){

		HelpFormatter formatter = new HelpFormatter();
		// help() ends the JVM with status 0, so no caller continues after it.
		formatter.printHelp( "MN-Vaccination", options );

		System.exit(0);
	}

	/**
	 * Parses the command line arguments to store them as global variables for this experiment
	 * 
	 * @param args from the command line
	 * @throws ParseException
	 */
	public static void parseArgs(String[] args) throws ParseException{
		createOptions();

		CommandLineParser parser = new DefaultParser();
		CommandLine cmd = parser.parse( options, args);

		// With no positional argument, help() exits, so the getArgs()[0] below always has a value.
		if(cmd.hasOption("h") || cmd.getArgs().length == 0) 
			help();

		fname = cmd.getArgs()[0];

		if(cmd.hasOption("k")) 
			k = Integer.parseInt(cmd.getOptionValue("k"));
		if(cmd.hasOption("iter")) 
			iter = Integer.parseInt(cmd.getOptionValue("iter"));
		if(cmd.hasOption("n")) 
			numClusters = Integer.parseInt(cmd.getOptionValue("n"));		
		if(cmd.hasOption("overlap")) 
			overlap = Double.parseDouble(cmd.getOptionValue("overlap"));
		if(cmd.hasOption("nf")) 
			nullFile = cmd.getOptionValue("nf");		
		if(cmd.hasOption("ns")) 
			nullSize = Integer.parseInt(cmd.getOptionValue("ns"));
		if(cmd.hasOption("out")) 
			outPrefix = cmd.getOptionValue("out");
		else {
			// Strip the file extension, if any
			int dot = fname.lastIndexOf(".");
			// Only a dot in the file name counts: "data/g.apdm" gives "data/g", "run.v2/g" stays.
			outPrefix = dot > fname.lastIndexOf("/") ? fname.substring(0, dot) : fname;
		}
		
		quiet = cmd.hasOption("q");
	}


	/**
	 * Sanity checks on the input graph
	 * @throws java.text.ParseException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 */
	public static void readGraph() throws FileNotFoundException, IOException, java.text.ParseException{
		Object[] parsedObjects = null;
		{
			APDM_Reader_Parametric reader = new APDM_Reader_Parametric();
			parsedObjects = reader.read(fname);	
		}

		// The first parsed object must be the graph. Any other type fails this cast with a
		// ClassCastException.
		G = (ColorableSizeableGraph) parsedObjects[0];
		for(int u: G.getAllNodes()) {
			int size = G.getSize(u);
			double prize = G.getPrize(u);
			if ((prize < 0) || (size < 0)) {
				String errorMessage = "Error in node " + u + ".\n";
				errorMessage += "Observed and expected counts must be non-negative";
	            errorMessage += "Received observedCount = "+ prize + ", expectedCount = " + size;
	            throw new IllegalArgumentException(errorMessage);
	        }
		}

		if (!quiet) {
			System.out.println("Graph has "+ G.size() + " nodes and "+ G.numberOfEdges()+" edges");
			System.out.println("");
		}
	}

	/**
	 * Returns the p-value of the anomaloy score provided by querying the null distribution
	 * 
	 * @param score the anomaly score for which to obtain a p-value
	 * @return the p-value
	 */
	public static double getPValue(double score){ 

		int rank = 1;
		// nullScores must be sorted ascending; main sorts them before any call. Example with nulls
		// {1,2,3}: a score of 2.5 gives rank 2 and p = 2/4; a score of 4 gives 1/4; a score of 0.5
		// runs the full loop and gives 4/4. An empty array gives 1.
		for(int i=nullScores.length-1; i>=0; --i){
			if(score > nullScores[i]) break;
			++rank;
		}

		return ((float) rank) / (1+nullScores.length);
	}

	/**
	 * Main function. Runs the color coding anomaly detection scheme and prints
	 * the discovered clusters along with anomaly scores and p-values to the screen and to a file 
	 * with the given prefix.
	 *
	 * @param args from the command line
	 * @throws ParseException
	 * @throws java.text.ParseException 
	 * @throws IOException 
	 * @throws FileNotFoundException 
	 * @throws ExecutionException 
	 * @throws InterruptedException 
	 */
	public static void main(String[] args) throws ParseException, java.text.ParseException, FileNotFoundException, IOException, InterruptedException, ExecutionException {
		parseArgs(args);
		readGraph();

		// Detect anomalies and record elapsed time
		if(quiet) SizeableColorCodingEB.printStatements = false;
		else System.out.println("Running ColCodeNP");
		long start = System.currentTimeMillis();
		// The timing covers only the scan on the observed graph, not scoring or null generation.
		MacsSolution[] solutions = SizeableColorCodingEB.colCodeMACSIter(G, k, iter);
		long end = System.currentTimeMillis();

		// Compute anomaly scores  
		for(MacsSolution solution: solutions) {
			int observed = 0;
			int expected = 0;
			for(int i: solution.getNodes()) {
				observed += G.getPrize(i);
				expected += G.getSize(i);
			}
			double score = PSS.expectationBasedPoisson(observed, expected);
			solution.setAnomalyScore(score);
		}
		
		// Sort subgraphs from lowest anomaly score to highest
		Arrays.sort(solutions, new MacsSolution.MacsSolutionScoreComparator());
		
		double duration = (end-start)/1000.0;
		if (!quiet) {
			System.out.println("Finished in "+duration+" seconds.");
			System.out.println("");
		}

		// If the user did not provide a file with typical subgraph scores, generate them
		if(nullFile != null){
			if (!quiet) System.out.println("Reading null scores from "+nullFile);
			nullScores = MatrixReader.readDoubleArray(nullFile);
		}
		else {
			if (!quiet) System.out.println("No null file provided. Generating "+nullSize+" null samples for significance test");
			start = System.currentTimeMillis();
			nullScores = getNullDistribution();
			end = System.currentTimeMillis();
			duration = (end-start)/1000.0;
			if (!quiet) System.out.println("Finished in "+duration+" seconds.");
			if (!quiet) System.out.println("");

			MatrixWriter.writeDoubleArray(nullScores, outPrefix+"-null.txt");
		}

		// getPValue depends on this ascending order.
		Arrays.sort(nullScores);

		if (!quiet) System.out.println("Results will be saved in "+outPrefix+".out");

		// Write problem summary to output file
		try(BufferedWriter outputWriter = new BufferedWriter(
				new FileWriter(outPrefix+".out"))){

			// Problem summary
			outputWriter.write("SUMMARY OF DATA\n\n");
			outputWriter.write("Number of nodes: " + G.size() + "\n");
			outputWriter.write("Number of edges: " + G.numberOfEdges() + "\n");
			outputWriter.write("==============================\n\n");


			// Writing clusters
			outputWriter.write("CLUSTERS DETECTED\n\n");
		}

		int index = solutions.length -1;
		int numFound = 0;
		ArrayList<Set<Integer>> clusterNodes = new ArrayList<Set<Integer>>();
		// This is a greedy pick from best to worst. A candidate is kept only if, for every cluster
		// already kept, shared nodes ≤ overlap × union size. Example: {1,2,3} and {2,3,4} share 2
		// of 4 nodes, so they pass at overlap 0.5 and fail at 0.
		while(numFound < numClusters && index >=0) {
			MacsSolution candidate = solutions[index];			
			Set<Integer> candidateNodes = new HashSet<Integer>(candidate.getNodes());
			index--;
			
			boolean accept = true;
			for(Set<Integer> c : clusterNodes) {
				Set<Integer> intCandC = new HashSet<Integer>(c);
				intCandC.retainAll(candidateNodes);

				Set<Integer> unionCandC = new HashSet<Integer>(c);
				unionCandC.addAll(candidateNodes);
				
				if(intCandC.size() > overlap * unionCandC.size()) {
					accept = false;
					break;
				}				
			}
			if(accept) {				
				clusterNodes.add(candidateNodes);
				++numFound;
				
				double pval = getPValue(candidate.getAnomalyScore());
				String clusterInfo = clusterToString(candidate, numFound, pval);
				
				if (!quiet) System.out.println(clusterInfo);

				// Append details to the output file
				try(BufferedWriter outputWriter = new BufferedWriter(
						new FileWriter(outPrefix+".out", true))){					
					outputWriter.write(clusterInfo+"\n\n");					
				}
				
			}
		}
	}

	/**
	 * Formats the information about the cluster as a string to print to the cluster details file
	 * 
	 * @param solution
	 * @param pval the p value of the cluster
	 * @return the summary as a string
	 */
	private static String clusterToString(MacsSolution solution, int clusterId, double pval) {
		String clusterInfo = "Cluster "+clusterId+"\n";
		clusterInfo += "Subgraph: "+solution.getNodes()+"\n";
		clusterInfo += "Log-likelihood score: "+solution.getAnomalyScore()+"\n";
		clusterInfo += "P-value: "+pval+"\n";

		// Observed and expected counts
		{
			// Doubles are used here so the ratio is not integer division. With a zero expected
			// count, the ratio is printed as 1.
			double observed = 0;
			double expected = 0;
			for (Integer u : solution.getNodes()){
				observed += G.getPrize(u);
				expected += G.getSize(u);			
			}
			clusterInfo += "Population: "+(int) expected+"\n";
			clusterInfo += "Observed cases: "+(int) observed+"\n";
			clusterInfo += "Expected cases: "+expected+"\n";
			if (expected > 0) clusterInfo += "Observed / expected: "+(observed/expected);
			else clusterInfo += "Observed / expected: 1";
		}

		return clusterInfo;
	}
	
}
