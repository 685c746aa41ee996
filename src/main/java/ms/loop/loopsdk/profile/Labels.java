package ms.loop.loopsdk.profile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class Labels implements Serializable, Iterable<Label> {
    private final static String TAG = Labels.class.getSimpleName();

    private ArrayList<Label> labels = new ArrayList<>();

    public Labels() {
    }

    public void add(Label label) {
        labels.add(label);
        // Every add re-sorts the list so that getTopLabel can take index 0 as the highest score.
        Collections.sort(labels);
    }

    public void add(String labelName, double labelScore) {
        labels.add(new Label(labelName, labelScore));
        Collections.sort(labels);
    }

    public void add(String labelName) {
        labels.add(new Label(labelName));
        Collections.sort(labels);
    }

    public List<Label> getLabels() {
        // This returns the live list. Adding through it bypasses the sorting.
        return this.labels;
    }

    public void clear() {
        this.labels.clear();
    }

    public int size() {
        return labels.size();
    }

    public Label getTopLabel() {
        if (this.labels.size() > 0) {
            return this.labels.get(0);
        }
        else {
            // An empty list yields a new "unknown" label with score 0, which is not stored.
            return new Label("unknown", 0.0);
        }
    }

    @Override
    public Iterator<Label> iterator() {
        return labels.iterator();
    }
}
