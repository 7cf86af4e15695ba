/*
 * Immutable range carrying rank, score, name, label and tag, which serves as its own value.
 * getValue returns this, so compareValues reads the other region's value through the RegionKey
 * getters. Ordering is by position, then rank, score, name and label, and the tag plays no part.
 */
package genome.valregs;

public class SortableRegion extends BaseRegion<LabeledRegion> implements LabeledRegion {
	public final float rank;
	public final float score;
	public final String name;
	public final String label;
	public final String tag;
	
	public SortableRegion(int chromosome, double start, double end, float rank, float score, String name, String label, String tag) {
		super(chromosome, start, end);
		this.rank=rank;
		this.score=score;
		this.name=name;
		this.label=label;
		this.tag = tag;
	}

	@Override
	public LabeledRegion getValue() {
		return this;
	}

	@Override
	public int compareTo(Region<LabeledRegion> val2) {
		int result;
		// Position decides first; the key fields only break ties where compareByRegion returns 0.
		if ((result=compareByRegion(val2))!=0) return result;
		else return compareValues(val2);
	}

	@Override
	public int compareValues(Region<LabeledRegion> valr) {
		RegionKey val2 = valr.getValue();
		int result;
	
		if ((result=Float.compare(rank, val2.getRank()))!=0) return result;
		if ((result=Float.compare(score, val2.getScore()))!=0) return result;
		if ((result=name.compareTo(val2.getName()))!=0) return result;
		return label.compareTo(val2.getLabel());
	}

	@Override
	public void setValue(LabeledRegion value) {
		throw new UnsupportedOperationException("unefficient");
	}

	@Override
	public float getRank() {
		return rank;
	}

	@Override
	public float getScore() {
		return score;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getLabel() {
		return label;
	}

	@Override
	public String getTag() {
		return tag;
	}
}
