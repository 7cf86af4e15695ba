/*
 * Produces calls for a sample from its segment values. Segments are computed by the subclass only
 * when the sample has no stored "segments" data and are saved for reuse; otherwise the stored ones
 * are read back. The LogRatioCaller settings then turn them, with the sample's sex and control
 * gender, into "calls" records and a "callthresholds" table.
 */
package app.nexus.process;

import genome.valregs.RegionMap;
import genome.io.RegionMapper;
import genome.model.Sex;
import genome.model.RegionList;
import nexus.data.Sample;
import app.ui.InputField;
import app.util.AppException;

import java.io.IOException;
import java.util.Map;

public abstract class CallProcess extends AbstractProcessStep
{
   private final LogRatioCaller settings;
   
   public CallProcess(LogRatioCaller settingsValue)
   {
      settings = settingsValue;
   }
   
   /**
    * Supplies the segment values from the sample and its settings map; run calls it only when no
    * stored "segments" exist.
    */
   protected abstract RegionList<Double> computeSegments(
         Sample sample, Map<String, String> columns);
   
   @Override
   public void run(Sample sample, InputField monitor)
   {
      Map<String, String> columns = sample.getSettings();
      RegionList<Double> thresholds = null;
      
      try
      {
         // Saving right after computing lets later runs read the stored segments instead of
         // recomputing; an IOException from either branch is rethrown as AppException.
         if (!sample.hasData("segments")) 
         {
            thresholds = computeSegments(sample, columns);
            sample.writeDoubles(new RegionMap<Double>(thresholds), "segments");
         }
         else thresholds = sample.readDoubles("segments").allRegions();
      }
      catch(IOException e) { throw new AppException(e); }
      
      Sex gender = sample.getSex();
      Sex controlGender = sample.getControlGender();
      
      sample.saveRecords("calls", settings.callAll(thresholds, gender, controlGender, monitor),
         RegionMapper.INTEGER_VALUE_TYPE);
      
      sample.saveRows("callthresholds", settings.tableFor(sample.getReference(), gender, controlGender),
         ResultLabels.labelNames);
   }
   
}
