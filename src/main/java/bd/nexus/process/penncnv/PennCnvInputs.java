/*
 * Finds the PennCNV model files for one build and reference under the lib folder of the PennCNV
 * directory, and turns them into detect_cnv options. The HMM and PFB files must exist or the
 * constructor throws. The GC model file is optional, and when it is missing its option is left
 * out.
 */
package bd.nexus.process.penncnv;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PennCnvInputs {

   File  hmmFile;
   File  pfbFile;
   File  gcModelFile;

   public PennCnvInputs(String build, String reference) {
      File libDirectory = new File(PennCnvRunner.getPennCnvDirectory(), "lib");
      // For build "hhall" and reference "hg18" this gives lib/hhall.hmm, lib/hhall.hg18.pfb and
      // lib/hhall.hg18.gcmodel.
      hmmFile = new File(libDirectory, build + ".hmm");
      pfbFile = new File(libDirectory, build + "." + reference + ".pfb");

      if (!hmmFile.exists() || !pfbFile.exists()) {
         throw new IllegalArgumentException();
      }

      gcModelFile = new File(libDirectory, build + "." + reference + ".gcmodel");
      if (!gcModelFile.exists()) {
         gcModelFile = null;
      }

   }

   public List<String> buildArguments() {
      List<String> result = new ArrayList<String>();
      result.add("-hmm");
      result.add(hmmFile.getAbsolutePath());
      result.add("-pfb");
      result.add(pfbFile.getAbsolutePath());
      if (gcModelFile != null) {
         result.add("-gcmodelfile");
         result.add(gcModelFile.getAbsolutePath());
      }
      return result;
   }

}
