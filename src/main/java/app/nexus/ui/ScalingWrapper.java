/*
 * Passes each interval from a wrapped RegionSource through transform, keeping the delegate's
 * count, start and end. Every getItem call builds a new ValueInterval.
 */
package app.nexus.ui;

public abstract class ScalingWrapper implements RegionSource {
   private final RegionSource delegate;

   public ScalingWrapper(RegionSource delegate) {
      this.delegate = delegate;
   }

   @Override
   public int getCount() {
      return this.delegate.getCount();
   }

   @Override
   public ValueInterval getItem(int i) {
      ValueInterval item = this.delegate.getItem(i);
      return new ValueInterval(item.start, item.end, this.transform(item.value));
   }

   protected abstract double transform(double value);
}
