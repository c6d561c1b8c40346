package unnamed;

import android.view.View;

import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout state a text subtree shares while it is built or drawn: for each level of position
 * lists its depth, index, index list, values and value stack. Each push saves a snapshot that the
 * matching pop restores.
 */
public final class TextLayoutState implements Cloneable {
    public int firstDepth;
    public int secondDepth;
    public int thirdDepth;
    public int fourthDepth;
    public int numberDepth;
    public int firstIndex = -1;
    public int secondIndex = -1;
    public int thirdIndex = -1;
    public int fourthIndex = -1;
    public int numberIndex = -1;
    public double currentFirst;
    public double currentSecond;
    public double currentThird;
    public double currentFourth;
    public ArrayList<Integer> firstIndices = new ArrayList<>();
    public ArrayList<Integer> secondIndices = new ArrayList<>();
    public ArrayList<Integer> thirdIndices = new ArrayList<>();
    public ArrayList<Integer> fourthIndices = new ArrayList<>();
    public ArrayList<Integer> numberIndices = new ArrayList<>();
    public LengthValue[] firstValues;
    public LengthValue[] secondValues;
    public LengthValue[] thirdValues;
    public LengthValue[] fourthValues;
    public double[] numberValues;
    public ArrayList<LengthValue[]> firstStack = new ArrayList<>();
    public ArrayList<LengthValue[]> secondStack = new ArrayList<>();
    public ArrayList<LengthValue[]> thirdStack = new ArrayList<>();
    public ArrayList<LengthValue[]> fourthStack = new ArrayList<>();
    public ArrayList<double[]> numberStack = new ArrayList<>();

    /** The font properties in effect: those of the nearest pushed node that has any. */
    public ReadableMap font;

    /** The node pushed last. */
    public View node;

    private ReadableMap pushed;
    private final ArrayList<TextLayoutState> saved = new ArrayList<>();

    /** The list's entries as an array; each must be a LengthValue. */
    public static LengthValue[] toLengthArray(List<?> list) {
        return list.toArray(new LengthValue[0]);
    }

    /**
     * Saves a snapshot of the state for the matching pop, then records node and its properties.
     */
    public void pushProperties(View node, ReadableMap properties) {
        TextLayoutState snapshot;
        try {
            snapshot = (TextLayoutState) clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
        snapshot.firstIndices = new ArrayList<>(firstIndices);
        snapshot.secondIndices = new ArrayList<>(secondIndices);
        snapshot.thirdIndices = new ArrayList<>(thirdIndices);
        snapshot.fourthIndices = new ArrayList<>(fourthIndices);
        snapshot.numberIndices = new ArrayList<>(numberIndices);
        snapshot.firstStack = new ArrayList<>(firstStack);
        snapshot.secondStack = new ArrayList<>(secondStack);
        snapshot.thirdStack = new ArrayList<>(thirdStack);
        snapshot.fourthStack = new ArrayList<>(fourthStack);
        snapshot.numberStack = new ArrayList<>(numberStack);
        saved.add(snapshot);
        this.node = node;
        pushed = properties;
    }

    /** Puts the pushed properties in effect; a node without any keeps the font before it. */
    public void commit() {
        if (pushed != null) {
            font = pushed;
        }
    }

    /**
     * Restores the depths, indices, lists, values, font and node saved by the last push. The
     * current values are left alone, so text goes on from where the popped node ended.
     */
    public void pop() {
        TextLayoutState s = saved.remove(saved.size() - 1);
        firstDepth = s.firstDepth;
        secondDepth = s.secondDepth;
        thirdDepth = s.thirdDepth;
        fourthDepth = s.fourthDepth;
        numberDepth = s.numberDepth;
        firstIndex = s.firstIndex;
        secondIndex = s.secondIndex;
        thirdIndex = s.thirdIndex;
        fourthIndex = s.fourthIndex;
        numberIndex = s.numberIndex;
        firstIndices = s.firstIndices;
        secondIndices = s.secondIndices;
        thirdIndices = s.thirdIndices;
        fourthIndices = s.fourthIndices;
        numberIndices = s.numberIndices;
        firstValues = s.firstValues;
        secondValues = s.secondValues;
        thirdValues = s.thirdValues;
        fourthValues = s.fourthValues;
        numberValues = s.numberValues;
        firstStack = s.firstStack;
        secondStack = s.secondStack;
        thirdStack = s.thirdStack;
        fourthStack = s.fourthStack;
        numberStack = s.numberStack;
        font = s.font;
        node = s.node;
    }
}
