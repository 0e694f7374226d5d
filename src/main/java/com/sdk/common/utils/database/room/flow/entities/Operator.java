/*
 * Wraps the parsed operands of one comparison, so callers can read types, variables, the value and
 * the control id without index checks.
 */
package com.sdk.common.utils.database.room.flow.entities;

import com.sdk.common.messages.aria.entities.CommandAction;

import java.util.List;

/**
 * One comparison of a flow condition: the comparison type and its two sides, the first and the
 * second operand. The literal value and the control id are taken from whichever side has that
 * type.
 */
public class Operator {

    private final CommandAction.Condition.Operand.Type operand;
    private final CommandAction.Condition.Operand first;
    private final CommandAction.Condition.Operand second;

    /**
     * Missing operands become empty Operand objects, so the getters never index past a short list.
     * Operands after the second are ignored. For example, a one-item list leaves second empty.
     */
    public Operator(CommandAction.Condition.Operand.Type operand, List<CommandAction.Condition.Operand> operands) {
        this.operand = operand;
        this.first = operands.size() > 0 ? operands.get(0) : new CommandAction.Condition.Operand();
        this.second = operands.size() > 1 ? operands.get(1) : new CommandAction.Condition.Operand();
    }

    public CommandAction.Condition.Operand.Type getOperand() {
        return operand;
    }

    public CommandAction.Condition.Operand.Type getFirstType() {
        return first.getType();
    }

    public CommandAction.Condition.Operand.Type getSecondType() {
        return second.getType();
    }

    public String getFirstVar() {
        return first.getVar();
    }

    public String getSecondVar() {
        return second.getVar();
    }

    public String getValue() {
        // Falls back to the second side whenever the first is not VALUE, even if the second is not
        // VALUE either. With [CONTROL c1, VALUE "5"], getValue gives "5" and getControlId gives
        // c1.
        return first.getType() == CommandAction.Condition.Operand.Type.VALUE ? first.getValue() : second.getValue();
    }

    public String getControlId() {
        return first.getType() == CommandAction.Condition.Operand.Type.CONTROL ? first.getControlId() : second.getControlId();
    }
}
