package ms.loop.loopsdk.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Path is an ordered list of GeospatialPoints.
 */
public class Path implements Serializable, Iterable<GeospatialPoint> {
    private static final String TAG = Path.class.getSimpleName();

    /**
     * Points are kept in insertion order, and both size and iteration read this list directly.
     */
    public ArrayList<GeospatialPoint> points = new ArrayList<>();

    public Path() {
    }

    public int size() {
        return points.size();
    }

    @Override
    public Iterator<GeospatialPoint> iterator() {
        return points.iterator();
    }
}
