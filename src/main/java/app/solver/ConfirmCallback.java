package app.solver;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A row of the linear system: variable = constant + sum of coefficient * variable. Final
 * variables and variables defined by other rows are substituted into it.
 */
public final class ConfirmCallback {
    public SolverVariable variable;
    public float constant;
    public final LinkedHashMap<SolverVariable, Float> variables = new LinkedHashMap<>();

    public void add(SolverVariable v, float coefficient) {
        Float old = variables.get(v);
        float sum = (old == null ? 0f : old) + coefficient;
        if (Math.abs(sum) < 0.001f) {
            variables.remove(v);
            v.removeRow(this);
        } else {
            variables.put(v, sum);
            v.addRow(this);
        }
    }

    /** Replaces the final variable by its value. */
    public void updateFromFinalVariable(ConstraintSystem system, SolverVariable v, boolean removeFromDefinition) {
        Float coefficient = variables.remove(v);
        if (coefficient != null) {
            constant += coefficient * v.computedValue;
            if (removeFromDefinition) {
                v.removeRow(this);
            }
        }
    }

    /** Replaces the variable that the given row defines by that row's terms. */
    public void updateFromRow(ConstraintSystem system, ConfirmCallback definition, boolean removeFromDefinition) {
        Float coefficient = variables.remove(definition.variable);
        if (coefficient == null) {
            return;
        }
        if (removeFromDefinition && definition.variable != null) {
            definition.variable.removeRow(this);
        }
        constant += coefficient * definition.constant;
        for (Map.Entry<SolverVariable, Float> term : definition.variables.entrySet()) {
            add(term.getKey(), coefficient * term.getValue());
        }
    }
}
