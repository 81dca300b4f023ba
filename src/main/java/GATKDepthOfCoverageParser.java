/*
 * Computes per-base read depth over one genomic region from a tabix-indexed depth file, then
 * reports summed depth, the count of bases meeting a depth threshold, and the below-threshold
 * stretches. The constructor does all the file reading. It seeds a TreeMap with every 1-based
 * position from start to end at depth zero, then overwrites positions found in the depth file. The
 * three public methods only read that map, so they can be called in any order and any number of
 * times.
 */
import htsjdk.tribble.readers.TabixReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class GATKDepthOfCoverageParser {
    File gatkDepthOfCoverageFile;
    String chr;
    int start;
    int end;
    float depthThreshold;
    /**
     * Keyed by position in ascending order, which getGaps depends on to walk bases left to right;
     * it holds end - start + 1 entries, or none when end < start.
     */
    TreeMap<Integer, Integer> docMap = new TreeMap<Integer, Integer>();

    public GATKDepthOfCoverageParser(File depthFilePath, String chr, int start, int end, float depthThreshold) throws IOException{
        gatkDepthOfCoverageFile = depthFilePath;
        this.chr = chr;
        this.start = start;
        this.end = end;
        this.depthThreshold = depthThreshold;
        this.docMap = getDOC();
    }
    private TreeMap<Integer, Integer> getDOC() throws IOException {
        // every base in the region starts at depth 0; covered bases are overwritten below
        for (int bp = this.start; bp <= this.end; bp++) {
            this.docMap.put(bp, 0);
        }
        System.out.println(this.docMap);
        TabixReader trRegion = new TabixReader(this.gatkDepthOfCoverageFile.toString());
        TabixReader.Iterator results = trRegion.query(this.chr, this.start - 1, this.end);

        String lineDf;
        while (( lineDf = results.next()) != null) {
            System.out.println(lineDf);
            String[] field_df = lineDf.split("\t");
            // The third column is taken as the depth and the second as the position; a line with
            // fewer than three tab-separated columns or a non-integer value throws.
            Integer depth = Integer.parseInt(field_df[2]);
            int start_df = Integer.parseInt(field_df[1]);
            // replace only updates keys already seeded, so a returned record outside start..end is
            // ignored and a position listed twice keeps the later depth.
            this.docMap.replace(start_df, depth);
        }
        trRegion.close();

        return this.docMap;
    }
    /**
     * Returns the summed depth of the region. The caller divides it by the region length.
     */
    public Float getSumDepth() throws IOException {
        float sumDepth = 0;
        for (Integer depth: this.docMap.values()) {
            sumDepth += depth;
        }
        return sumDepth;

    }
    /**
     * Bases absent from the depth file stay at 0, so they pass only when the threshold is 0 or
     * less.
     */
    public Float getPassDepthCount() throws IOException {
        float passThreshold = 0;
        for (Integer depth: this.docMap.values()) {
            if (depth >= this.depthThreshold) {
                passThreshold += 1;
            }
        }
        return passThreshold;

    }
    /**
     * Each gap is one maximal run of below-threshold bases, returned as chr, first failing base
     * and the next passing base (or end for a run reaching the region's end). For example, with
     * start=101, end=105, threshold 10 and depths 20,0,0,15,0: 101 passes and moves gapStart to
     * 102, 104 passes with gapStart 102 and emits "102 104", and 105 fails at end and emits "105
     * 105".
     */
    public ArrayList<String> getGaps() throws IOException {
        System.out.println(this.docMap);
        int gapStart = this.start;
        ArrayList<String> gapsArray = new ArrayList<String>();
        for (Map.Entry<Integer, Integer> entry : this.docMap.entrySet()) {
            int key = entry.getKey();
            int value = entry.getValue();
            System.out.println(gapStart +"\t"+ key +"\t"+ value);
            if (value >= this.depthThreshold) {
                // gapStart equal to key means no failing base precedes this passing one, so there
                // is no gap to report.
                if (gapStart != key) {
                    gapsArray.add(this.chr + "\t" + gapStart + "\t" + key);
                    gapStart = key + 1;
                }
                else {
                    gapStart = key + 1;
                }
            }
            else {
                if (key == this.end) {
                    gapsArray.add(this.chr + "\t" + gapStart + "\t" + key);
                }
            }
        }

        return gapsArray;

    }

}
