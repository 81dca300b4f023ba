/*
 * Command-line tool that reads a BED file and writes coverage figures for its regions against one
 * depth file. Each data row's region is handed to a fresh GATKDepthOfCoverageParser. That row's
 * average depth and percent of bases at the threshold go to the coverage file, and its gaps go to
 * the gaps file with the row's fourth column appended. Rows are also totalled per feature name,
 * with a running group flushed to the gene coverage file whenever the name changes and once after
 * the last row. Totals therefore merge only rows of the same feature that sit next to each other.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

public class Main {
    private static final Logger log = Logger.getLogger(Main.class.getName());
    private static final String program = "Coverage Calculator";
    private static final String version = "3.5.0";


    public static void main(String[] args) throws IOException {
        CommandLineParser commandLineParser = new DefaultParser();
        CommandLine commandLine = null;
        HelpFormatter formatter = new HelpFormatter();
        Options options = new Options();

        options.addOption("B","bedfile",true,"path to bedfile");
        options.addOption("D","depthfile",true,"path to depth of coverage file");
        options.addOption("G","genefile",true,"path to list of genes");
        options.addOption("F","featuresfile",true,"path to GFF features file");
        options.addOption("p","padding",true,"padding to include around feature");
        options.addOption("d","depth",true,"depth threshold");
        options.addOption("o","outname",true,"output file name");
        options.addOption("O","outdir",true,"output directory");

        try {
            commandLine = commandLineParser.parse(options,args);

            // Missing required options are raised as a NullPointerException so they reach the same
            // help-and-exit path as a parse error.
            if(!commandLine.hasOption("D") || !commandLine.hasOption("B")){
                throw new NullPointerException("incorrect input arguments");
            }
        }catch (ParseException | NullPointerException e){
            formatter.printHelp(program + " " + version,options);
            log.log(Level.SEVERE,e.getMessage());
            System.exit(-1);

        }

        // commandLine is non-null from here because every failure in the block above exits the
        // process.
        File bedfile = new File(commandLine.getOptionValue("B"));
        File depthfile = new File(commandLine.getOptionValue("D"));

        // Defaults used when -p, -d, -o or -O is not given; a non-integer -p or -d throws
        // NumberFormatException.
        int padding = 5;
        int depthThreshold = 10;

        String outname = "output";
        String outdir = "./";

        if (commandLine.hasOption("p")) {
            padding = Integer.parseInt(commandLine.getOptionValue("p"));
        }
        if (commandLine.hasOption("d")) {
            depthThreshold = Integer.parseInt(commandLine.getOptionValue("d"));
        }
        if (commandLine.hasOption("o")) {
            outname = commandLine.getOptionValue("o");
        }
        if (commandLine.hasOption("O")) {
            outdir = commandLine.getOptionValue("O");
        }

        log.log(Level.INFO, "padding: " + padding);
        log.log(Level.INFO, "depth threshold: " + depthThreshold);
        log.log(Level.INFO, "output name: " +outname);
        log.log(Level.INFO, "output directory: " + outdir);

        BufferedReader bf = new BufferedReader(new FileReader(bedfile));
        log.log(Level.INFO, "reading bedfile");
        BufferedReader dp = new BufferedReader(new FileReader(depthfile));
        log.log(Level.INFO, "reading depthfile");

        // All three outputs share the outdir/outname prefix and are created or overwritten before
        // any row is read.
        PrintWriter gapsWriter = new PrintWriter(outdir+"/"+outname+"_gaps.bed","UTF-8");
        PrintWriter coverageWriter = new PrintWriter(outdir+"/"+outname+"_coverage.txt","UTF-8");
        PrintWriter geneCoverageWriter = new PrintWriter(outdir+"/"+outname+"_geneCoverage.txt","UTF-8");

        // The percent column's header names the active threshold, for example "%_bases_@10x" with
        // the default.
        coverageWriter.println("chromosome\tstart\tend\tmetadata\taverage_depth\t%_bases_@"+depthThreshold+"x");
        geneCoverageWriter.println("Feature\taverage_depth\t%_bases_@"+depthThreshold+"x");

        String bfLn = null;

        // Running totals for the current group of consecutive rows sharing one feature name.
        String globalName = null;
        float globalPassThreshold = 0;
        float globalLength = 0;
        float globalSumDepth = 0;

        // Stops the first row from flushing an empty group, since globalName is still null then.
        boolean isFirst = true;

        while ( (bfLn = bf.readLine()) != null  ) {


            // only lines of the form chrom<TAB>start<TAB>end<...> are data rows
            Pattern dataRowPattern = Pattern.compile("^\\S+\\t\\d+\\t\\d+.+");
            Matcher dataRowMatcher = dataRowPattern.matcher(bfLn);
            if (!dataRowMatcher.matches()) {
                continue;
            }

            String[] fields =  bfLn.split("\t");
            String chr = fields[0];
            int start = Integer.parseInt(fields[1]);
            int end = Integer.parseInt(fields[2]);
            // Only the first ';'-separated part of the fourth column names the feature that
            // per-gene totals are grouped by. A three-column line has no name, so it is empty.
            String metadata = fields.length > 3 ? fields[3] : "";
            String[] metaArray = metadata.split(";");
            String current_name = metaArray[0];

            // A BED end is exclusive, so end - start is the base count, e.g. 100..105 gives 5,
            // matching the five positions 101..105 the parser covers.
            float length = end - start;
            float sumDepth = 0;
            float passThreshold = 0;

            // start+1 turns the BED 0-based start into the 1-based first base that the parser's
            // map uses.
            GATKDepthOfCoverageParser gatkDepthOfCoverageParser = new GATKDepthOfCoverageParser(depthfile, chr, start+1, end, depthThreshold);
            sumDepth = gatkDepthOfCoverageParser.getSumDepth();
            passThreshold = gatkDepthOfCoverageParser.getPassDepthCount();
            // Both figures divide by the row's base count; a zero-length row gives float 0/0,
            // which prints NaN instead of throwing.
            coverageWriter.println(chr + "\t" + start + "\t" + end + "\t"+ metadata + "\t" + (sumDepth/length) + "\t" + (passThreshold/length)*100);

            ArrayList<String> gapsArray = gatkDepthOfCoverageParser.getGaps();
            for ( Iterator<String> iterator = gapsArray.iterator(); iterator.hasNext(); ) {
                gapsWriter.println(iterator.next() + "\t" + metadata );
            }

            // a new feature name begins: write the totals of the previous one
            if ( !current_name.equals( globalName ) && !isFirst )
            {
                // The flushed average and percent are weighted by bases over the whole group, not
                // averaged across its rows.
                geneCoverageWriter.println(globalName + "\t" + (globalSumDepth/globalLength) + "\t"+ ((globalPassThreshold/globalLength)*100) );
                globalLength = 0;
                globalPassThreshold = 0;
                globalSumDepth = 0;
            }
            // Added after any flush so the current row opens the new group.
            globalLength += length;
            globalPassThreshold += passThreshold;
            globalSumDepth += sumDepth;
            isFirst = false;
            globalName = current_name;

        }
        System.out.println(globalLength);
        // Flushes the final group; if no row matched, it writes a null name with NaN figures.
        geneCoverageWriter.println(globalName + "\t" + (globalSumDepth/globalLength) + "\t"+ ((globalPassThreshold/globalLength)*100) );

        bf.close();
        dp.close();
        coverageWriter.close();
        gapsWriter.close();
        geneCoverageWriter.close();
    }
}
