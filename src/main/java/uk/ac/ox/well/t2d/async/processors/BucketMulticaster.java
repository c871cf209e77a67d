package uk.ac.ox.well.t2d.async.processors;

import java.util.ArrayList;
import java.util.List;

import uk.ac.ox.well.t2d.async.Bucket;

/**
 * Hands parts of one parent bucket on as child buckets. The parent is recycled once the
 * multicaster is finalized and every child has been recycled.
 */
public class BucketMulticaster<P, C> {
    protected Bucket<P> parent;
    protected List<ChildBucket> children = new ArrayList<ChildBucket>();
    protected boolean isFinalized = false;
    protected int recycled = 0;

    public BucketMulticaster(Bucket<P> parent) {
        this.parent = parent;
    }

    protected void recycleParent() {
        parent.recycle();
    }

    public class ChildBucket extends BucketBase<C> {
        public ChildBucket(C c) {
            payload = c;
        }

        public void recycle() {
            super.recycle();
            recycled++;
            if (isFinalized && recycled == children.size()) {
                recycleParent();
            }
        }
    }
}
