package sorting;

import java.util.Comparator;

/** Orders query pairs ({name, value}) by name, so the signed query and the sent one agree. */
public final class ParamComparator implements Comparator<String[]> {
    public final int kind;

    public ParamComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(String[] lhs, String[] rhs) {
        return lhs[0].compareTo(rhs[0]);
    }
}
