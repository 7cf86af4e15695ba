/*
 * Pairs an ArrayStore with a flag choosing its first or second channel, so each channel of an
 * array can be handled as its own item. Equality and hashing use both the store and the flag, so
 * the two channels of one array are different keys. The label, the sign, the value read from probe
 * data and the single-entry weight list all follow from that flag.
 */
package app.norvitia;

import norvitia.analysis.ProbeValues;
import app.norvitia.model.Sample;
import app.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class ChannelRef {
	ChannelRef(ArrayStore store, boolean first) {
		source = store;
		firstChannel = first;
	}

	public ArrayStore getSource() {			
		return source;
	}

	public Sample getSample() {
		return source.getSampleModel(firstChannel);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof ChannelRef) {
			ChannelRef ref = (ChannelRef) o;
			// Equal only when both refer to equal stores and to the same channel.
			return source.equals(ref.source) && firstChannel == ref.firstChannel;
		}
		return false;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 59 * hash + (this.source != null ? this.source.hashCode() : 0);
		hash = 59 * hash + (this.firstChannel ? 1 : 0);
		return hash;
	}

	public double valueFor(ProbeValues data) {
		// The channel flag is passed through, so the probe data decides which channel's mean to
		// return.
		return data.meanOf(firstChannel);
	}

	public String getLabel() {
		// For array "A1", a two-channel array yields "A1.ch1" and "A1.ch2", while a one-channel
		// array yields just "A1".
		if (firstChannel) {
			if (source.hasChannel2())
				return source.getArrayName() + ".ch1";
			return source.getArrayName();			
		}
		return source.getArrayName() + ".ch2";
	}	

	public double getSign() {
		// Gives +1 for the first channel and -1 for the second.
		return firstChannel ? 1 : -1;
	}

	public List<Pair<Sample, Double>> getWeights() {
		// A channel always contributes exactly its own sample, with weight 1.0.
		List<Pair<Sample, Double>> list = new ArrayList<Pair<Sample, Double>>(1);
		list.add(Pair.of(getSample(), 1.0));
		return list;
	}

	public boolean isSecondChannel() {
		return !firstChannel;
	}

	public final static boolean ENABLED = true;
	public final static boolean DISABLED = false;

	private ArrayStore source;
	private boolean firstChannel;

	@Override
	public String toString() {
		return getClass().getName() + ":" + getLabel();
	}
}
