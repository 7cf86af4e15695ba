/*
 * Turns the rows of a custom-format source into a ValuePair. It checks the required columns,
 * optionally drops flagged rows and hands the rest to a CustomDataConverter, adding probe
 * locations when a mapping source is given. An empty result is rejected with an exception.
 */
package nexus.io.probeloader;

import genome.model.RegionList;
import genome.model.SegmentStats;
import app.io.RowSource;
import bd.bratetix.operations.SpotFilter;
import bd.nexus.data.organsim.MappingSource;
import app.nexus.process.CustomDataType;
import app.nexus.process.CustomDataConverter;
import app.nexus.process.ValuePair;
import app.util.AppException;
import app.util.FilteringIterable;
import app.util.InvalidDataException;
import app.util.ValueFunction;

import java.util.Map;
import java.util.Set;

class ProbeTableBuilder {
	
	static ValuePair readProbeSet(String sampleLabel, RowSource r, final CustomDataType fileDefinition, 
			final SpotFilter addProbesToFilter, MappingSource org) throws InvalidDataException {
		
		Set<String> headers= r.getHeaders();

		String missing= null;;
		boolean probeMapNeeded= org != null;
		// Only one missing column is reported; with a mapping source the log-ratio column is
		// checked only once the probe column is found.
		if(probeMapNeeded && !headers.contains(fileDefinition.getProbe())) {
			missing= fileDefinition.getProbe();
		}
		else if(!headers.contains(fileDefinition.getLogRatio())) {
			missing= fileDefinition.getLogRatio();
		}
		if(missing != null) {
			throw new InvalidDataException("\""+missing+"\" column specified for data type \""+fileDefinition.getDataType()+
					"\" does not match any column in data file.");
		}
		Iterable<Map<String,String>> rows= r;
		// Flag filtering happens only when a SpotFilter is supplied; the flag column is named by
		// the data type definition.
		if(addProbesToFilter != null) {
			final String column= fileDefinition.getFlag();
			// keep only the rows whose flag is not filtered out
			rows= FilteringIterable.<Map<String,String>>filter(rows, 
					new ValueFunction<Map<String,String>, Boolean>() {
						@Override
						public Boolean apply(Map<String,String> row) {
							return !addProbesToFilter.isFlagged(row.get(column));
					}
				});
		}
		CustomDataConverter resultBuilder= new CustomDataConverter(fileDefinition, rows, headers);
		if(probeMapNeeded) {
			// Without a mapping source the converter gets no probe locations.
			resultBuilder.setProbeLocations(org.getMapping());
		}
		ValuePair values;
		// With a B-allele column the converter builds both lists; otherwise the log-ratio values
		// are paired with an empty region list.
		if(fileDefinition.getBAlleleFreq() != null) {
			values= resultBuilder.buildResult();
		}
		else {
			RegionList out= SegmentStats.newEmpty();
			values= new ValuePair(resultBuilder.getValues(), out);
		}
		// Only the first list is checked, so an empty B-allele list is accepted.
		if(values.first.isEmpty()) {
			throw new AppException("No valid probes for sample '"+sampleLabel+"'.\nMost likely the probes did not get mapped correctly."
					+ "\nCheck your probe mapping or data file for inconsistencies in probe location.");
		}
		return values;
	}
}
