/*
 * Tests the coverage program end to end. A one-time setup writes a four-region BED file and a
 * bgzip-compressed, tabix-indexed depth file into a shared temporary directory. It then runs Main
 * once with a 10x threshold and the prefix "t", and three tests read the output files that run
 * leaves there. Two further tests check the usage exit in a child JVM and the depth parser's rules
 * directly. The tests need bgzip and tabix on the path and a Unix JVM.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.management.UnixOperatingSystemMXBean;

class MainTest {
    @TempDir
    static Path dir;

    @BeforeAll
    static void runMain() throws Exception {
        // The header line comes before the regions, and the last region has no name column, so its
        // rows in every output carry empty metadata.
        Files.writeString(dir.resolve("regions.bed"), "track name=targets\n"
                + "chr1\t100\t110\tGENE1;exon1\n"
                + "chr1\t200\t204\tGENE1;exon2\n"
                + "chr1\t300\t303\tGENE2;exon1\n"
                + "chr1\t400\t402\n");
        writeDepth("depth.txt", "chr1\t101\t20\nchr1\t102\t3\nchr1\t103\t3\nchr1\t104\t20\nchr1\t105\t20\n"
                + "chr1\t106\t20\nchr1\t107\t20\nchr1\t108\t20\nchr1\t109\t3\nchr1\t110\t20\n"
                + "chr1\t201\t10\nchr1\t202\t9\nchr1\t301\t30\n");
        // The -D option names the .gz file that writeDepth produces, not the plain text file
        // written beside it.
        Main.main(new String[] {"-B", dir.resolve("regions.bed").toString(), "-D", dir.resolve("depth.txt.gz").toString(),
                "-d", "10", "-o", "t", "-O", dir.toString()});
    }

    /** Writes a depth file and compresses and indexes it as the README says. */
    static File writeDepth(String name, String rows) throws Exception {
        Files.writeString(dir.resolve(name), rows);
        // bgzip -f replaces the text file with name.gz. tabix then indexes column 1 as the
        // sequence and column 2 as both start and end. Both commands run inside dir, so the bare
        // file names resolve there.
        for (String[] command : new String[][] {{"bgzip", "-f", name}, {"tabix", "-f", "-s1", "-b2", "-e2", name + ".gz"}}) {
            assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
        }
        return dir.resolve(name + ".gz").toFile();
    }

    static List<String> output(String suffix) throws IOException {
        return Files.readAllLines(dir.resolve("t_" + suffix));
    }

    @Test
    void coverageHasAverageDepthAndPercentAtThresholdPerInterval() throws IOException {
        // For the first region, bases 101..110 sum to 7*20 + 3*3 = 149, giving an average of 14.9,
        // and 7 of the 10 bases reach 10x, giving 70.0. Bases with no depth row count as 0, so
        // 200..204 gives 19/4 = 4.75.
        assertEquals(List.of("chromosome\tstart\tend\tmetadata\taverage_depth\t%_bases_@10x",
                "chr1\t100\t110\tGENE1;exon1\t14.9\t70.0",
                "chr1\t200\t204\tGENE1;exon2\t4.75\t25.0",
                "chr1\t300\t303\tGENE2;exon1\t10.0\t33.333336", "chr1\t400\t402\t\t0.0\t0.0"), output("coverage.txt"));
    }

    @Test
    void gapsListRunsBelowThresholdWithMetadata() throws IOException {
        // Each run of bases under 10x, including bases with no row, becomes one row that ends no
        // later than its interval's end.
        assertEquals(List.of("chr1\t102\t104\tGENE1;exon1", "chr1\t109\t110\tGENE1;exon1",
                "chr1\t202\t204\tGENE1;exon2", "chr1\t302\t303\tGENE2;exon1", "chr1\t401\t402\t"), output("gaps.bed"));
    }

    @Test
    void geneCoverageTotalsConsecutiveRowsByFeatureName() throws IOException {
        // GENE1 joins its two exons: 168/14 = 12.0 and 8/14 = 57.14286. The unnamed region becomes
        // an empty feature.
        assertEquals(List.of("Feature\taverage_depth\t%_bases_@10x", "GENE1\t12.0\t57.14286", "GENE2\t10.0\t33.333336", "\t0.0\t0.0"),
                output("geneCoverage.txt"));
    }

    @Test
    void missingDepthFileOrUnknownOptionPrintsUsageAndExits() throws Exception {
        // "-B" with only a file lacks -D, and "-X" is unknown. Each case runs in its own JVM, so
        // the exit does not end the test run.
        for (String bad : new String[] {"-B", "-X"}) {
            Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), "Main", bad, "regions.bed")
                    .redirectErrorStream(true).start();
            // The output is read before waitFor so that a full pipe cannot stall the child
            // process.
            String printed = new String(process.getInputStream().readAllBytes());
            assertEquals(255, process.waitFor());
            assertTrue(printed.contains("usage: Coverage Calculator 3.5.0"), printed);
        }
    }

    @Test
    void parserRules() throws Exception {
        // bases 11..15: 11 equals the threshold, 12 and 15 are missing, rows at 10 and 16 lie outside
        File depth = writeDepth("rules.txt", "chr2\t10\t99\nchr2\t11\t10\nchr2\t13\t12\nchr2\t14\t2\nchr2\t16\t99\n");
        UnixOperatingSystemMXBean system = (UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
        long openFiles = system.getOpenFileDescriptorCount();
        GATKDepthOfCoverageParser parser = new GATKDepthOfCoverageParser(depth, "chr2", 11, 15, 10);
        assertEquals(openFiles, system.getOpenFileDescriptorCount(), "the depth file is closed after reading");
        // The sum is 10 + 12 + 2, since the rows at 10 and 16 fall outside the range. Only bases
        // 11 and 13 reach the threshold.
        assertEquals(24f, parser.getSumDepth());
        assertEquals(2f, parser.getPassDepthCount());
        assertEquals(List.of("chr2\t12\t13", "chr2\t14\t15"), parser.getGaps());
    }
}
