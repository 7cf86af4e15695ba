/*
 * Genomic range that also stores a point position, a point end and an index. These are rebuilt
 * into a new TaggedPoint on each call to getValue, and setValue always throws.
 */
package genome.valregs;

import bd.cgh.segment.TaggedPoint;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TaggedPointRegion extends BaseRegion<TaggedPoint> implements Serializable {
	private static final long serialVersion = 22222155612716147L;
	public final double position;
	/**
	 * End of the point, kept separate from the range end passed to the superclass constructor.
	 */
	public final double end;
	public final int index;
	
	public TaggedPointRegion(GenomicRange region, double position, double end, int index) {
		super(region);
		this.position=position;
		this.end=end;
		this.index=index;
	}

	public TaggedPointRegion(int chromosome, double start, double end, double position, double pointEnd, int index) {
		super(chromosome, start, end);
		this.position=position;
		this.end=pointEnd;
		this.index=index;
	}

	@Override
	public TaggedPoint getValue() {
		return new TaggedPoint(position,end,index);
	}

	@Override
	public void setValue(TaggedPoint value) {
		throw new UnsupportedOperationException();
	}

	public List<TaggedPoint> newTaggedPointList() {
		return new ArrayList<TaggedPoint>();
	}

	@Override
	public int compareValues(Region<TaggedPoint> val2) {
		TaggedPointRegion vp = (TaggedPointRegion)val2;
		// Orders by index alone; the other region must be a TaggedPointRegion or the cast throws
		// ClassCastException.
		return(index>vp.index ? 1 : index==vp.index ? 0 : -1);
	}
}
