package com.mimero.scanstats;

import com.mimero.common.ColorableGraph;
import com.mimero.common.Graph;
import com.mimero.common.MatrixReader;
import com.mimero.common.MatrixWriter;

import edu.rice.hj.Module0;
import edu.rice.hj.Module1;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/*
 * Example class to demonstrate how to run the ColCodeNP algorithm.
 */
public class ColCodeScan {
    // command line options
    private static Options options = new Options();
    private static String fname = null;
    private static String nullFile  = null;
    private static String outPrefix = null;
    private static int k            = 6;
    private static int iter         = 100;
    private static int numClusters  = 20;
    private static int nullSize     = 100;
    private static int numSignificant;
    private static double overlap = 0;

    private static ColorableGraph G;
    private static double alpha = .05;
    private static double[] nullScores;

    private static boolean quiet;

    /*
     * Generates nullSize anomaly scores, each obtained by running the
     * algorithm on a copy of the graph with random node weights.
     */
    public static double[] getNullDistribution() {
	// create the array for the null scores
	double[] nullScores = new double[nullSize];

	// if RefinedColorCoding.printStatements == true, it can become very
	// chatty after so many calls.
	boolean beforeCall = RefinedColorCoding.printStatements;
	RefinedColorCoding.printStatements = false;

	// generate nullSize null scores
	Module0.launchHabaneroApp(() -> Module1.forallChunked(0, nullSize - 1, (loopId) -> {
	    Random rand = new Random();
	    // The random prizes are set on the object returned by shallowCopy, not on G itself.
	    ColorableGraph copy = G.shallowCopy();
	    // assign uniformly random weights to every node
	    for(int node : copy.getAllNodes())
		copy.setPrize(node, rand.nextDouble());
	    // This single-solution overload yields one best score per random graph. That score is what
	    // each detected cluster's score is ranked against.
	    MacsSolution solution = RefinedColorCoding.colCodeMACSIter(copy, alpha, k, iter);
	    nullScores[loopId] = solution.getAnomalyScore();
	}));

	RefinedColorCoding.printStatements = beforeCall;
	return nullScores;
    }

    /*
     * Define the command line options
     */
    public static void createOptions(){
	options.addOption("h", "help", false, "print this message");
	Option kOpt = Option.builder("k").hasArg().argName("K")
		.desc("maximum size of solution discovered (default=" + k + ")")
		.build();
	kOpt.setType(Integer.class);
	options.addOption(kOpt);
	Option alphaOpt = Option.builder("alpha").hasArg().argName("ALPHA")
		.desc("significance threshold (default=" + alpha + ")")
		.build();
	alphaOpt.setType(Double.class);
	options.addOption(alphaOpt);
	Option iterOpt = Option.builder("iter").hasArg().argName("ITER")
		.desc("how many iterations of the color coding algorithm to run (default=" + iter + ")")
		.build();
	iterOpt.setType(Integer.class);
	options.addOption(iterOpt);
	Option nOpt = Option.builder("n").longOpt("num-clusters").hasArg().argName("NUM CLUSTERS")
		.desc("how many clusters to discover (default=" + numClusters + ")")
		.build();
	nOpt.setType(Integer.class);
	options.addOption(nOpt);
	Option overlapOpt = Option.builder("overlap").hasArg().argName("OVERLAP")
		.desc("(between 0 and 1) maximum overlap allowed between clusters (default=" + overlap + ")")
		.build();
	overlapOpt.setType(Double.class);
	options.addOption(overlapOpt);
	Option nfOpt = Option.builder("nf").longOpt("null-file").hasArg().argName("NULL FILE")
		.desc("read the null distribution from a file")
		.build();
	nfOpt.setType(String.class);
	options.addOption(nfOpt);
	Option nsOpt = Option.builder("ns").longOpt("null-size").hasArg().argName("NULL SIZE")
		.desc("if null-file is not provided, how many samples to generate for p-value estimation (default=" + nullSize + ")")
		.build();
	nsOpt.setType(Integer.class);
	options.addOption(nsOpt);
	Option outOpt = Option.builder("out").longOpt("out-prefix").hasArg().argName("PREFIX")
		.desc("prefix for name of output file")
		.build();
	outOpt.setType(Integer.class);
	options.addOption("q", "quiet", false, "Do not print to screen");
	options.addOption(outOpt);
    }

    /*
     * triggered when client asks for help
     */
    public static void help(){
	HelpFormatter formatter = new HelpFormatter();
	formatter.printHelp("ColCodeScan graphfile ", options);
	System.exit(0);
    }

    /*
     * parse command line arguments
     */
    public static void parseArgs(String [] args) throws ParseException{
	createOptions();
	CommandLineParser parser = new DefaultParser();
	CommandLine cmd = parser.parse( options, args);
	// Help is printed, and the process exits with status 0, whenever no graph file is named.
	if(cmd.hasOption("h") || cmd.getArgs().length == 0){
	    help();
	}

	// help() exits the process when no positional argument is given, so index 0 exists here.
	fname = cmd.getArgs()[0];
	if(cmd.hasOption("k"))
	    k = Integer.parseInt(cmd.getOptionValue("k"));
	if(cmd.hasOption("alpha"))
	    alpha = Double.parseDouble(cmd.getOptionValue("alpha"));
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
	else if(fname.lastIndexOf(".") > fname.lastIndexOf("/"))
	    outPrefix = fname.substring(0,fname.lastIndexOf("."));
	else
	    outPrefix = fname;
	quiet = cmd.hasOption("q");
    }

    /*
     * Parse input file and create graph
     * Verify node weights are in [0,1]
     */
    public static void readGraph() throws FileNotFoundException, IOException, java.text.ParseException{
	APDM_Reader reader = new APDM_Reader();
	Object[] parsedObjects = reader.read(fname);

	// read graph from file
	G = new ColorableGraph((Graph) parsedObjects[0]);
	numSignificant = 0;
	for(int node : G.getAllNodes()){
	    double prize = G.getPrize(node);
	    // verify that weights are between 0 and 1
	    if(prize < 0 || prize > 1){
		String errorMessage = "Error in node " + node + ".\n";
		errorMessage += "node weights must be between 0 and 1.\n";
		errorMessage += "Received w(v) = " + prize + ".\n";
		throw new IllegalArgumentException(errorMessage);
	    }
	    // alpha must already be parsed, which is why parseArgs runs before readGraph. This count
	    // uses the same w(v) <= alpha rule as clusterToString.
	    if(prize <= alpha)
		numSignificant ++;
	}
	if(!quiet){
	    System.out.println("Graph has " + G.size()  + " nodes and " + G.numberOfEdges() + " edges");
	    System.out.println("Number of significant nodes (w(v) <= " + alpha + "): "+ numSignificant);
	    System.out.println("");
	}
    }

    /*
     * Compute p-value according to the null distribution
     */
    public static double getPValue(double score){
	int rank = 1;
	// nullScores must already be sorted ascending. The scan walks down from the largest null score
	// and counts each one until it reaches a null score the observed score exceeds. For example,
	// with nulls {1,2,3,4} and score 3.5, the rank is 2, giving p = 2/5 = 0.4. If the score beats
	// every null score, the rank is 1. If it beats none, or the array is empty, the p-value is 1.
	for(int i = nullScores.length-1; i >= 0; i--){
	    if(score > nullScores[i])
		break;
	    rank++;
	}
	// The float cast forces floating-point division. Without it, integer division would yield 0
	// for every rank below length+1.
	return (float) rank / (1 + nullScores.length);
    }

    public static void main(String[] args) throws ParseException, FileNotFoundException, IOException, java.text.ParseException {
	parseArgs(args);

	readGraph();

	// Quiet mode silences the algorithm's own output for the main search as well as this class's
	// prints.
	if(quiet)
	    RefinedColorCoding.printStatements = false;
	else
	    System.out.println("Running ColCodeNP");

	long start = System.currentTimeMillis();
	// This overload returns up to numClusters clusters, limited by the allowed overlap. The null
	// runs use the single-solution form instead.
	List<MacsSolution> solutions = RefinedColorCoding.colCodeMACSIter(G, alpha, k, numClusters, iter, overlap);
	long end = System.currentTimeMillis();
	double duration = (end - start)/1000d;

	if(!quiet){
	    System.out.println("Finished in " + duration + " seconds.");
	    System.out.println("");
	}

	// Blind search has been performed, now calculate (or get) the null-distribution
	if(nullFile != null){
	    if(!quiet)
		System.out.println("Reading null scores from " + nullFile);
	    nullScores = MatrixReader.readDoubleArray(nullFile);
	}
	else {
	    if(!quiet)
		System.out.println("No null file provided. Generating " + nullSize + " null samples for significance test");
	    start = System.currentTimeMillis();
	    nullScores = getNullDistribution();
	    end = System.currentTimeMillis();
	    duration = (end - start)/1000d;
	    if(!quiet)
		System.out.println("Finished in " + duration + " seconds.");
	    if(!quiet)
		System.out.println("");
	    // Saving the generated scores lets a later run reuse them through -nf and skip the costly
	    // sampling.
	    MatrixWriter.writeDoubleArray(nullScores, outPrefix + "-null.txt");
	}
	// null distribution estimation has been performed, now perform significance test.
	Arrays.sort(nullScores);
	// Output will also be written to file for later inspection, initialize file
	if(!quiet)
	    System.out.println("Results will be saved in " + outPrefix + ".out");

	// Opening without append truncates any earlier .out file. Each cluster is then appended by
	// reopening the file with append=true.
	try(BufferedWriter outputWriter = new BufferedWriter(new FileWriter(outPrefix + ".out"))) {
	    outputWriter.write("SUMMARY OF DATA\n\n");
	    outputWriter.write("Number of nodes: " + G.size() + "\n");
	    outputWriter.write("Number of edges: " + G.numberOfEdges() + "\n");
	    outputWriter.write("Number of significant nodes (w(v) <= " + alpha + "): "+ numSignificant + "\n");
	    outputWriter.write("==============================\n\n");
	    outputWriter.write("CLUSTERS DETECTED\n\n");
	}

	int clusterId = 1;
	for(MacsSolution cluster : solutions){
	    double pval = getPValue(cluster.getAnomalyScore());
	    String clusterInfo = clusterToString(cluster, clusterId, pval);
	    if(! quiet)
		System.out.println(clusterInfo);
	    // write output to file
	    try(BufferedWriter outputWriter = new BufferedWriter(new FileWriter(outPrefix + ".out", true))) {
		outputWriter.write(clusterInfo + "\n\n");
	    }
	    clusterId++;
	}
    }

    /*
     * Transform MACSSolution object into a String for output
     */
    private static String clusterToString(MacsSolution solution, int clusterId, double pval){
	String clusterInfo = "Cluster " + clusterId + "\n";
	clusterInfo += "Subgraph: " + solution.getNodes() + "\n";
	clusterInfo += "Log-likelihood score: " + solution.getAnomalyScore() + "\n";
	clusterInfo += "P-value: " + pval + "\n";
	int observed = 0;
	int size = 0;
	for(int node : solution.getNodes()){
	    observed += (G.getPrize(node) <= alpha) ? 1 : 0;
	    size++;
	}
	clusterInfo += "Cluster size: " + size + "\n";
	clusterInfo += "Observed significant nodes: " + observed + "\n";
	// Expected count = size × alpha. For example, 10 nodes at alpha 0.05 gives 0.5, and 3 observed
	// nodes give a ratio of 6.0. An empty cluster divides by zero, producing NaN.
	clusterInfo += "Expected significant nodes: " + (size * alpha) + "\n";
	clusterInfo += "Observed / expected: " + ((float) observed) / (size * alpha);
	return clusterInfo;
    }
}
