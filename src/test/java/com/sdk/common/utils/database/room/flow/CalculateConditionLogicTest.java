/*
 * Exercises CalculateConditionLogic.calculateCondition on flow conditions parsed from JSON,
 * against one fixed form result and one variable. check builds an ExecFormMessage with the given
 * ERR_CODE and a single result in which control 2 holds 4111, adds a variable AMT, and returns
 * what the condition evaluates to. The tests cover AND, OR, EQUAL, GT, REGEX and NOT_EQUAL nodes,
 * a null condition, and a decimal amount.
 */
package com.sdk.common.utils.database.room.flow;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.terminal.ExecFormMessage;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class CalculateConditionLogicTest {

    private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    private boolean check(String condition, String errCode, String amount) {
        ExecFormMessage form = gson.fromJson("{\"ERR_CODE\":\"" + errCode
                + "\",\"RESULTS\":[{\"RESULT_ID\":\"2\",\"RESULT_VALUE\":\"4111\"}]}", ExecFormMessage.class);
        List<CommandAction.SetVar> vars = Arrays.asList(new CommandAction.SetVar("AMT", amount));
        return CalculateConditionLogic.calculateCondition(
                gson.fromJson(condition, CommandAction.Condition.class), form, vars);
    }

    @Test
    public void flowConditionsCompareControlsVariablesAndErrorCodes() {
        // control 2 = '4111' AND AMT > 9, the value given first in the control pair
        String and = "{'TYPE':'AND','OPERANDS':["
                + "{'TYPE':'EQUAL','OPERANDS':[{'TYPE':'VALUE','VALUE':'4111'},{'TYPE':'CONTROL','CONTROL_ID':'2'}]},"
                + "{'TYPE':'GT','OPERANDS':[{'TYPE':'VAR','VAR':'AMT'},{'TYPE':'VALUE','VALUE':'9'}]}]}";
        // Trace: EQUAL compares 4111 with control 2, which holds 4111, so it is true, and GT gives
        // 10 > 9, so AND holds; with 8 the GT operand fails and so does AND.
        assertTrue(check(and, "0", "10"));   // numbers, not text: "10" > "9"
        assertFalse(check(and, "0", "8"));

        // ERR_CODE = '0' OR control 2 matches ^5
        String or = "{'TYPE':'OR','OPERANDS':["
                + "{'TYPE':'EQUAL','OPERANDS':[{'TYPE':'ERR_CODE'},{'TYPE':'VALUE','VALUE':'0'}]},"
                + "{'TYPE':'REGEX','OPERANDS':[{'TYPE':'CONTROL','CONTROL_ID':'2'},{'TYPE':'VALUE','VALUE':'^5'}]}]}";
        // ERR_CODE 0 makes the first operand true, so OR holds without the regex; with 1001 the
        // regex ^5 fails on 4111 and OR is false.
        assertTrue(check(or, "0", "1"));
        assertFalse(check(or, "1001", "1"));

        // a single comparison; an unset variable reads as ""
        assertFalse(check("{'TYPE':'NOT_EQUAL','OPERANDS':[{'TYPE':'VAR','VAR':'NONE'},{'TYPE':'VALUE','VALUE':''}]}", "0", "1"));
        // A null JSON string gives a null Condition, which is expected to count as true even with
        // a non-zero error code.
        assertTrue(check(null, "1001", "1"));
    }

    @Test
    public void comparingADecimalAmountGivesFalse() {
        // AMT > 9 with AMT = '10.50': not an integer, so the comparison is false rather than an error
        assertFalse(check("{'TYPE':'GT','OPERANDS':[{'TYPE':'VAR','VAR':'AMT'},{'TYPE':'VALUE','VALUE':'9'}]}", "0", "10.50"));
    }
}
