/*
 * A solver variable that records the rows (ConfirmCallback entries) it appears in and is ordered
 * by id. Rows sit in a growable array whose used length is rowCount. When the variable receives a
 * final value through end, or is replaced by a row through replaceInRows, each recorded row is
 * told to update and the list is emptied. reset returns the variable to a blank state so it can be
 * reused.
 */
package app.solver;

import java.util.Arrays;

public final class SolverVariable implements Comparable {
    public boolean marked;
    public float computedValue;
    public int id = -1;
    public int rowId = -1;
    public int priority = 0;
    public boolean isFinal = false;
    /**
     * Both arrays hold 9 entries; reset clears goalValues but leaves values as they are.
     */
    public final float[] values = new float[9];
    public final float[] goalValues = new float[9];
    public ConfirmCallback[] rows = new ConfirmCallback[16];
    public int rowCount = 0;
    public int usageCount = 0;
    public int type;

    public SolverVariable(int type) {
        this.type = type;
    }

    /**
     * Rows are compared by identity, and one already present is not added again. When the array is
     * full it doubles, so adding a 17th row grows it from 16 to 32 slots.
     */
    public final void addRow(ConfirmCallback constraint) {
        int i = 0;
        while (true) {
            int i2 = this.rowCount;
            if (i >= i2) {
                ConfirmCallback[] constraints = this.rows;
                if (i2 >= constraints.length) {
                    this.rows = Arrays.copyOf(constraints, constraints.length * 2);
                }
                ConfirmCallback[] arr = this.rows;
                int current = this.rowCount;
                arr[current] = constraint;
                this.rowCount = current + 1;
                return;
            }
            if (this.rows[i] != constraint) {
                i++;
            } else {
                return;
            }
        }
    }

    /**
     * Only the first match is removed, and later rows shift down one place so their order is kept.
     */
    public final void removeRow(ConfirmCallback constraint) {
        int count = this.rowCount;
        for (int i = 0; i < count; i++) {
            if (this.rows[i] == constraint) {
                for (int j = i; j < count - 1; j++) {
                    ConfirmCallback[] arr = this.rows;
                    arr[j] = arr[j + 1];
                }
                this.rowCount--;
                return;
            }
        }
    }

    public final void reset() {
        this.type = 5;
        this.priority = 0;
        this.id = -1;
        this.rowId = -1;
        this.computedValue = 0.0f;
        this.isFinal = false;
        int numConstraints = this.rowCount;
        // Clears the used row slots so the reused variable holds no references to old rows.
        for (int k = 0; k < numConstraints; k++) {
            this.rows[k] = null;
        }
        this.rowCount = 0;
        this.usageCount = 0;
        this.marked = false;
        Arrays.fill(this.goalValues, 0.0f);
    }

    @Override
    public final int compareTo(Object o) {
        SolverVariable other = (SolverVariable) o;
        // Orders variables by ascending id.
        return this.id - other.id;
    }

    public final void end(ConstraintSystem own, float value) {
        this.computedValue = value;
        this.isFinal = true;
        int numConstraints = this.rowCount;
        this.rowId = -1;
        // The row count is read before the loop, and the list is emptied afterwards, so each row
        // present at the start is notified exactly once.
        for (int i = 0; i < numConstraints; i++) {
            this.rows[i].updateFromFinalVariable(own, this, false);
        }
        this.rowCount = 0;
    }

    public final void replaceInRows(ConstraintSystem own, ConfirmCallback perstParams) {
        int numConstraints = this.rowCount;
        // Same pattern as end: every recorded row is updated with the replacing row, and then the
        // list is emptied.
        for (int i = 0; i < numConstraints; i++) {
            this.rows[i].updateFromRow(own, perstParams, false);
        }
        this.rowCount = 0;
    }

    @Override
    public final String toString() {
        return "" + this.id;
    }
}
