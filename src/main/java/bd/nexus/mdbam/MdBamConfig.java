/*
 * Parses "key=value" config lines into the output path, genome species and build, minimum bin
 * width and an ordered list of systematic correction parameters, which callers then read through
 * package-private getters. Lines starting with "#" are skipped, a line that fails the pattern
 * throws AppException, and an unrecognised key is silently ignored. Each SysCorrParam constant
 * derives a genomic window from a BinStats group's first start and last end.
 */
package bd.nexus.mdbam;

import app.util.AppException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Config file input parser and storage for needed quantities from the
 * config input lines.
 */
public class MdBamConfig {
  /**
   * The key is letters only, so the match splits at the first '='; for example
   * "minimumBinWidth=500" gives key "minimumBinWidth" and value "500".
   */
  private static final Pattern LINE_PATTERN = Pattern.compile("([A-Za-z]+)=(.*)");

  private Path bamReferencePath = null;
  private String genomeSpecies = null;
  private String genomeBuild = null;
  private Integer minimumBinWidth = null;
  private final ArrayList<SysCorrParam> sysCorrParams = new ArrayList<>();


  /**
   * A repeated scalar key overwrites its earlier value, while each sysCorrParam line appends,
   * keeping file order and duplicates. A blank line fails the pattern and throws.
   */
  MdBamConfig(List<String> configFileLines) {
    for (String line : configFileLines) {
      if (line.startsWith("#"))
        continue;

      Matcher matcher = LINE_PATTERN.matcher(line);
      if (!matcher.matches())
        throw new AppException("MdBamConfig: unable to parse (" + line + ")");

      String key = matcher.group(1);
      String value = matcher.group(2);
      switch (key) {
        case "bamReferenceOutputFile":
          bamReferencePath = Paths.get(value);
          break;

        case "genomeSpecies":
          genomeSpecies = value;
          break;

        case "genomeBuild":
          genomeBuild = value;
          break;

        case "minimumBinWidth":
          // A non-numeric value throws NumberFormatException, which is not wrapped in
          // AppException.
          minimumBinWidth = Integer.valueOf(value);
          break;

        case "sysCorrParam":
          SysCorrParam param;
          try {
            // The value must match a constant name exactly, including case.
            param = SysCorrParam.valueOf(value);
          } catch (IllegalArgumentException exc) {
            throw new AppException("MdBamConfig: unrecognized sysCorrParam (" + value + ")");
          }
          sysCorrParams.add(param);
          break;
      }
    }
  }

  Path getBamReferencePath() {
    return bamReferencePath;
  }

  void setBamReferencePath(Path p) {
    bamReferencePath = p;
  }

  String getGenomeSpecies() {
    return genomeSpecies;
  }

  String getGenomeBuild() {
    return genomeBuild;
  }

  Integer getMinimumBinWidth() {
    return minimumBinWidth;
  }

  /**
   * Returns the field itself, so caller changes alter this config's list.
   */
  ArrayList<SysCorrParam> getSysCorrParams() {
    return sysCorrParams;
  }

  /**
   * Enumeration of systematic correction parameters
   */
  static enum SysCorrParam {
    GCPROBE(true) {
      @Override
      int binStart(BinStats binGroup) {
        return binGroup.getFirstStart();
      }

      @Override
      int binEnd(BinStats binGroup) {
        return binGroup.getLastEnd();
      }
    },
    GC50KB(true) {
      @Override
      int binStart(BinStats binGroup) {
        // Widens the group by 25,000 on each side; the start can go below 1 near a chromosome
        // start.
        return binGroup.getFirstStart() - 25_000;
      }

      @Override
      int binEnd(BinStats binGroup) {
        return binGroup.getLastEnd() + 25_000;
      }
    },
    GC1X(true) {
      @Override
      int binStart(BinStats binGroup) {
        int start = binGroup.getFirstStart();
        int end = binGroup.getLastEnd();
        // An inverted span with start greater than end is returned unchanged.
        if (start > end)
          return start;
        // Pads by the span width on each side: start 100 and end 199 give 0 through 299.
        return 2 * start - end - 1;
      }

      @Override
      int binEnd(BinStats binGroup) {
        int start = binGroup.getFirstStart();
        int end = binGroup.getLastEnd();
        if (start > end)
          return end;
        return 2 * end - start + 1;
      }
    };

    /**
     * All three constants are constructed with true.
     */
    private final boolean enabled;

    SysCorrParam(boolean enabled) {
      this.enabled = enabled;
    }

    boolean isEnabled() {
      return enabled;
    }

    abstract int binStart(BinStats binGroup);

    abstract int binEnd(BinStats binGroup);
  }
}
