/*
 * Evaluates a command-action condition tree to a single boolean by comparing error codes,
 * form-control results and set variables taken from a terminal message. calculateCondition and its
 * recursive twin calculateOperands walk the operand tree, turn each leaf group into an Operator
 * and pass it to calculateResult. calculateResult tries the error-code, control and variable
 * checkers in that order, and the first non-null answer wins. Leaf answers are string or integer
 * comparisons, and the answers within a level are combined with AND or OR. Missing data (no
 * control result, unknown variable, unparsable number) makes a comparison false rather than
 * throwing.
 */
package com.sdk.common.utils.database.room.flow;

import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.utils.database.room.flow.entities.Operator;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class CalculateConditionLogic {

    /**
     * A null condition counts as satisfied and returns true. Returns false when the operand list
     * is empty or when no leaf produced a result.
     */
    public static boolean calculateCondition(
            CommandAction.Condition condition,
            Message message,
            final List<CommandAction.SetVar> setVars
    ) {
        if (condition == null) {
            return true;
        } else {
            List<CommandAction.Condition.Operand> operands = condition.getOperands();
            /**
             * Список для хранения результатов вычисления вложенных операндов.
             * Операнды без результата (null) в список не попадают.
             */
            List<Boolean> results = new ArrayList<>();
            // Each operand is either a group whose sub-operands are themselves groups, a group of
            // plain leaves, or a plain leaf. A plain leaf means the condition's own operands form
            // one comparison.
            for (CommandAction.Condition.Operand operand : operands) {
                List<CommandAction.Condition.Operand> subOperands = operand.getOperands();
                if (subOperands != null && !subOperands.isEmpty()) {
                    // Only the first sub-operand is inspected to decide whether this group is
                    // nested, so all siblings are assumed to have the same shape.
                    if (subOperands.get(0).getOperands() != null) {
                        /**
                         * recursive call
                         */
                        results.add(calculateOperands(operand, message, setVars));
                    } else {
                        // The group's own type acts as the comparison operator here. For example,
                        // a group of type EQUAL with sub-operands [control, value] becomes a
                        // single equality test.
                        Boolean result = calculateResult(
                                new Operator(
                                        operand.getType(),
                                        subOperands),
                                message,
                                setVars
                        );
                        // A null result means no checker recognised the operand types, so the
                        // operand is skipped instead of counting as false.
                        if (result != null) {
                            results.add(result);
                        } else {
                            continue;
                        }
                    }
                } else {
                    /**
                     * Operator means based operator in condition
                     */
                    Boolean result = calculateResult(
                            new Operator(
                                    condition.getType(),
                                    operands),
                            message,
                            setVars
                    );
                    // A plain leaf ends evaluation at once: the whole operand list is compared as
                    // one Operator under the condition's type, and any results gathered from
                    // earlier groups are discarded. A null result is reported as false.
                    if (result != null) {
                        return result;
                    } else {
                        return false;
                    }
                }
            }
            // Combines the level with the condition's type. For example, AND over [true, false]
            // gives false, and OR over the same list gives true.
            if (!results.isEmpty()) {
                return calculateLogicResult(results, condition.getType());
            }
            return false;
        }
    }

    /**
     * Аналог метода выше для вложенных операндов.
     */
    private static boolean calculateOperands(
            CommandAction.Condition.Operand mainOperand,
            Message message,
            final List<CommandAction.SetVar> setVars) {
        // Uses the same three-way branching as calculateCondition, but the type and operands come
        // from mainOperand, so nesting can go to any depth.
        List<CommandAction.Condition.Operand> operands = mainOperand.getOperands();
        List<Boolean> results = new ArrayList<>();
        for (CommandAction.Condition.Operand operand : operands) {
            List<CommandAction.Condition.Operand> subOperands = operand.getOperands();
            if (subOperands != null && !subOperands.isEmpty()) {
                if (subOperands.get(0).getOperands() != null) {
                    /**
                     * recursive call
                     */
                    results.add(calculateOperands(operand, message, setVars));
                } else {
                    Boolean result = calculateResult(
                            new Operator(
                                    operand.getType(),
                                    subOperands),
                            message,
                            setVars
                    );
                    if (result != null) {
                        results.add(result);
                    } else {
                        continue;
                    }
                }
            } else {
                /**
                 * Operator means based operator in condition
                 */
                Boolean result = calculateResult(
                        new Operator(
                                mainOperand.getType(),
                                operands),
                        message,
                        setVars
                );
                // As at the top level, the first plain leaf compares all of mainOperand's operands
                // under mainOperand's type and returns right away.
                if (result != null) {
                    return result;
                } else {
                    return false;
                }
            }
        }
        // An empty list, for example when every child returned null, yields false and not true.
        if (!results.isEmpty()) {
            return calculateLogicResult(results, mainOperand.getType());
        }
        return false;
    }

    /**
     * The order of checks sets precedence. Any ERR_CODE side is settled by checkErrorResult before
     * a CONTROL or VAR side is looked at. Returns null only when no side has a type that one of
     * the checkers handles.
     */
    private static Boolean calculateResult(
            Operator operator,
            Message message,
            final List<CommandAction.SetVar> setVars
    ) {
        Boolean errorResult = checkErrorResult(operator, message);
        if (errorResult != null) {
            return errorResult;
        }
        Boolean controlResult = checkControlResult(operator, message, setVars);
        if (controlResult != null) {
            return controlResult;
        }
        Boolean varResult = checkVarResult(operator, message, setVars);
        if (varResult != null) {
            return varResult;
        }
        return null;
    }

    /**
     * Handles comparisons where at least one side is a variable; returns null when neither side is
     * VAR so the caller knows the check did not apply. Variables are resolved through getSetVar,
     * which never returns null.
     */
    private static Boolean checkVarResult(
            Operator operator,
            Message message,
            final List<CommandAction.SetVar> setVars
    ) {
        if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VAR ||
                operator.getSecondType() == CommandAction.Condition.Operand.Type.VAR) {
            // A variable on the left is compared against a literal value, a control result or a
            // second variable, keeping left-to-right order for ordered operators such as GT.
            if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VAR) {
                CommandAction.SetVar var1 = getSetVar(operator.getFirstVar(), setVars);
                /**
                 * set a='value'
                 * exp=a='another value'
                 */
                if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VALUE) {
                    return calculateComparisonResult(
                            operator.getOperand(),
                            var1.getValue(),
                            operator.getValue()
                    );
                }
                /**
                 * set a='value'
                 * exp=a='control'
                 */
                else if (operator.getSecondType() == CommandAction.Condition.Operand.Type.CONTROL) {
                    ExecFormMessage.Result result = getControlResult(
                            operator.getControlId(),
                            message
                    );
                    if (result != null) {
                        return calculateComparisonResult(
                                operator.getOperand(),
                                var1.getValue(),
                                result.getResultValue()
                        );
                    }
                }
                /**
                 * set a='value';
                 * set b='value';
                 * exp=a='b'
                 * exp=a=b
                 */
                else if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VAR) {
                    CommandAction.SetVar var2 = getSetVar(operator.getSecondVar(), setVars);
                    return calculateComparisonResult(
                            operator.getOperand(),
                            var1.getValue(),
                            var2.getValue()
                    );
                }
            }
            // Mirrors the left-variable branch with the variable on the right, so 'value'=a passes
            // the literal as the left operand.
            if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VAR) {
                CommandAction.SetVar var1 = getSetVar(operator.getSecondVar(), setVars);
                /**
                 * set a='value'
                 * exp='value'=a
                 */
                if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VALUE) {
                    return calculateComparisonResult(
                            operator.getOperand(),
                            operator.getValue(),
                            var1.getValue()
                    );
                }
                /**
                 * set a='value'
                 * exp='control'=a
                 */
                else if (operator.getFirstType() == CommandAction.Condition.Operand.Type.CONTROL) {
                    ExecFormMessage.Result result = getControlResult(
                            operator.getControlId(),
                            message
                    );
                    if (result != null) {
                        return calculateComparisonResult(
                                operator.getOperand(),
                                result.getResultValue(),
                                var1.getValue()
                        );
                    }
                }
                /**
                 * set a='value';
                 * set b='value';
                 * exp='a'=b
                 * exp=a=b
                 */
                else if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VAR) {
                    CommandAction.SetVar var2 = getSetVar(operator.getFirstVar(), setVars);
                    return calculateComparisonResult(
                            operator.getOperand(),
                            var2.getValue(),
                            var1.getValue()
                    );
                }
            }
            // A VAR side whose partner type is not handled, or whose control result was not found,
            // counts as false.
            return false;
        }
        return null;
    }

    /**
     * Returns null when neither side is CONTROL, and also when the control has no result in the
     * message. In the second case calculateResult goes on to checkVarResult.
     */
    private static Boolean checkControlResult(
            Operator operator,
            Message message,
            final List<CommandAction.SetVar> setVars
    ) {
        if (operator.getFirstType() == CommandAction.Condition.Operand.Type.CONTROL ||
                operator.getSecondType() == CommandAction.Condition.Operand.Type.CONTROL) {
            // A single control id is read from the Operator whichever side the control sits on.
            ExecFormMessage.Result result = getControlResult(
                    operator.getControlId(),
                    message
            );
            if (result != null) {
                if (operator.getFirstType() == CommandAction.Condition.Operand.Type.CONTROL) {
                    /**
                     * exp=control='value'
                     */
                    if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VALUE) {
                        return calculateComparisonResult(
                                operator.getOperand(),
                                result.getResultValue(),
                                operator.getValue()
                        );
                    }
                    /**
                     * set a='value'
                     * exp=control=a
                     */
                    else if (operator.getSecondType() == CommandAction.Condition.Operand.Type.VAR) {
                        CommandAction.SetVar var1 = getSetVar(operator.getSecondVar(), setVars);
                        return calculateComparisonResult(
                                operator.getOperand(),
                                result.getResultValue(),
                                var1.getValue()
                        );
                    }
                }
                if (operator.getSecondType() == CommandAction.Condition.Operand.Type.CONTROL) {
                    /**
                     * exp='value'=control
                     */
                    if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VALUE) {
                        return calculateComparisonResult(
                                operator.getOperand(),
                                operator.getValue(),
                                result.getResultValue()
                        );
                    }
                    /**
                     * set a='value'
                     * exp=a=control
                     */
                    else if (operator.getFirstType() == CommandAction.Condition.Operand.Type.VAR) {
                        CommandAction.SetVar var1 = getSetVar(operator.getFirstVar(), setVars);
                        return calculateComparisonResult(
                                operator.getOperand(),
                                var1.getValue(),
                                result.getResultValue()
                        );
                    }
                }
                // A control result was found, but the other side is neither VALUE nor VAR, for
                // example CONTROL against CONTROL, so the comparison is false.
                return false;
            }
        }
        return null;
    }

    /**
     * An error code can only be compared with a literal value, on either side. Once any side is
     * ERR_CODE, the result is final and the control and variable checkers are never tried.
     */
    private static Boolean checkErrorResult(
            Operator operator,
            Message message
    ) {
        if (operator.getFirstType() == CommandAction.Condition.Operand.Type.ERR_CODE ||
                operator.getSecondType() == CommandAction.Condition.Operand.Type.ERR_CODE) {
            if (operator.getFirstType() == CommandAction.Condition.Operand.Type.ERR_CODE &&
                    operator.getSecondType() == CommandAction.Condition.Operand.Type.VALUE) {
                return calculateComparisonResult(
                        operator.getOperand(),
                        message.getErrorCode(),
                        operator.getValue()
                );
            } else if (operator.getSecondType() == CommandAction.Condition.Operand.Type.ERR_CODE &&
                    operator.getFirstType() == CommandAction.Condition.Operand.Type.VALUE) {
                return calculateComparisonResult(
                        operator.getOperand(),
                        operator.getValue(),
                        message.getErrorCode()
                );
            } else {
                // For example, ERR_CODE against VAR or CONTROL is false rather than null.
                return false;
            }
        }
        return null;
    }

    /**
     * Compares two strings under the given operator type. Operator types that are not comparisons,
     * such as AND or OR, fall to the default and return false.
     */
    private static boolean calculateComparisonResult(
            CommandAction.Condition.Operand.Type operand,
            String leftVal,
            String rightVal
    ) {
        // A missing side, for example an absent error code or control value, is false for every
        // operator, including NOT_EQUAL.
        if (leftVal == null || rightVal == null) {
            return false;
        }
        try {
            switch (operand) {
                case EQUAL:
                    // Exact, case-sensitive string equality, so "5" and "05" are not equal even
                    // though GE and LE treat them as equal numbers.
                    return leftVal.equals(rightVal);
                case NOT_EQUAL:
                    return !leftVal.equals(rightVal);
                case GT:
                    // Ordered operators compare as ints and not as strings, so "10" GT "9" is
                    // true. Empty values and values that ShieldHelper.havePercents or haveSharp
                    // flag are false before parsing is attempted.
                    return !leftVal.isEmpty() && !rightVal.isEmpty() &&
                            !ShieldHelper.havePercents(leftVal) && !ShieldHelper.havePercents(rightVal) &&
                            !ShieldHelper.haveSharp(leftVal) && !ShieldHelper.haveSharp(rightVal) &&
                            Integer.parseInt(leftVal) > Integer.parseInt(rightVal);
                case GE:
                    return !leftVal.isEmpty() && !rightVal.isEmpty() &&
                            !ShieldHelper.havePercents(leftVal) && !ShieldHelper.havePercents(rightVal) &&
                            !ShieldHelper.haveSharp(leftVal) && !ShieldHelper.haveSharp(rightVal) &&
                            Integer.parseInt(leftVal) >= Integer.parseInt(rightVal);
                case LT:
                    return !leftVal.isEmpty() && !rightVal.isEmpty() &&
                            !ShieldHelper.havePercents(leftVal) && !ShieldHelper.havePercents(rightVal) &&
                            !ShieldHelper.haveSharp(leftVal) && !ShieldHelper.haveSharp(rightVal) &&
                            Integer.parseInt(leftVal) < Integer.parseInt(rightVal);
                case LE:
                    return !leftVal.isEmpty() && !rightVal.isEmpty() &&
                            !ShieldHelper.havePercents(leftVal) && !ShieldHelper.havePercents(rightVal) &&
                            !ShieldHelper.haveSharp(leftVal) && !ShieldHelper.haveSharp(rightVal) &&
                            Integer.parseInt(leftVal) <= Integer.parseInt(rightVal);
                case REGEX:
                    // The right value is the pattern, and find() matches anywhere in the left
                    // value. For example, left "abc123" with pattern "\d+" is true.
                    return Pattern.compile(rightVal).matcher(leftVal).find();
                default:
                    return false;
            }
        } catch (NumberFormatException e) {
            // Non-integer text such as "1.5" or "abc", or a number outside the int range, makes
            // the ordered comparison false.
            return false;
        }
    }

    /**
     * AND needs every entry true and stops at the first false. OR stops at the first true. Any
     * other type, a null list or an empty list gives false.
     */
    private static boolean calculateLogicResult(
            List<Boolean> results,
            CommandAction.Condition.Operand.Type operand
    ) {
        if (results != null && !results.isEmpty()) {
            if (operand == CommandAction.Condition.Operand.Type.AND) {
                for (int i = 0; i < results.size(); i++) {
                    if (!results.get(i)) {
                        return false;
                    }
                }
                return true;
            } else if (operand == CommandAction.Condition.Operand.Type.OR) {
                // The loop for OR has no return after it, so a list with no true entry drops
                // through to the final false.
                for (int i = 0; i < results.size(); i++) {
                    if (results.get(i)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Control results exist only on ExecFormMessage. Any other message type, or a null result
     * list, gives null.
     */
    private static ExecFormMessage.Result getControlResult(String controlId, Message message) {
        if (message instanceof ExecFormMessage) {
            List<ExecFormMessage.Result> results = ((ExecFormMessage) message).getResultsList();
            if (results != null) {
                for (ExecFormMessage.Result res : results) {
                    // Returns the first result whose id matches, so a duplicate id later in the
                    // list is ignored.
                    if (controlId.equals(res.getResultId())) {
                        return res;
                    }
                }
            } else {
                return null;
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * Looks up a variable by exact name and returns the first match if names repeat. When the name
     * is null, the list is null or nothing matches, it returns a new placeholder SetVar built from
     * two empty strings, so callers can call getValue without a null check.
     */
    private static CommandAction.SetVar getSetVar(
            String varName,
            final List<CommandAction.SetVar> setVars
    ) {
        if (varName == null || setVars == null) {
            return new CommandAction.SetVar("", "");
        }
        for (int i = 0; i < setVars.size(); i++) {
            if (setVars.get(i).getVar().equals(varName)) {
                return setVars.get(i);
            }
        }
        return new CommandAction.SetVar("", "");
    }
}
