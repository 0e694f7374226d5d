/*
 * Models one action of a command flow as JSON: a list of variable assignments (SET_VARS), a GOTO
 * target and an optional CONDITION. A Condition holds a Type and a list of Operands, and each
 * Operand can hold nested Operands of its own, so a condition is a tree of any depth. The copy()
 * methods of CommandAction, Condition, Operand and SetVar each go through a copy constructor, and
 * together they make a deep copy. Lists are rebuilt with each element copied, while strings and
 * enum values are shared because they cannot change.
 */
package com.sdk.common.messages.aria.entities;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CommandAction {
    @Expose
    @SerializedName("SET_VARS")
    private List<SetVar> setVars;

    @Expose
    @SerializedName("GOTO")
    private String goTo;

    @Expose
    @SerializedName("CONDITION")
    private Condition condition;

    public CommandAction() {
    }

    /**
     * Deep copy: setVars and condition get fresh objects, so later changes to the copy's lists or
     * operands do not reach obj.
     */
    public CommandAction(CommandAction obj) {
        this.goTo = obj.goTo;
        this.setVars = getCopySetVars(obj.setVars);
        // A missing condition stays null, because calling copy() on null would throw
        // NullPointerException.
        if (obj.condition != null) {
            this.condition = obj.condition.copy();
        }
    }

    public CommandAction copy() {
        return new CommandAction(this);
    }

    /**
     * Keeps absent and empty apart: null gives null, and an empty list gives a new empty list.
     * Otherwise each element is copied with SetVar.copy().
     */
    private List<SetVar> getCopySetVars(List<SetVar> obj) {
        if (obj == null) {
            return null;
        }
        List<SetVar> ret = new ArrayList<>();
        for (SetVar tmp : obj) {
            ret.add(tmp.copy());
        }
        return ret;
    }

    public String getGoTo() {
        return goTo;
    }

    public void setGoTo(String goTo) {
        this.goTo = goTo;
    }

    public Condition getCondition() {
        return condition;
    }

    public void setCondition(Condition condition) {
        this.condition = condition;
    }

    public List<SetVar> getSetVars() {
        return setVars;
    }

    public void setSetVars(List<SetVar> setVars) {
        this.setVars = setVars;
    }

    public static class Condition {
        public Condition() {
        }

        public Condition(Condition obj) {
            this.type = obj.type;
            // Operand.getCopyOperands recurses through nested operands, so the whole tree under
            // this condition is copied.
            this.operands = Operand.getCopyOperands(obj.operands);
        }

        public Condition copy() {
            return new Condition(this);
        }

        @Expose
        @SerializedName("TYPE")
        private Operand.Type type;

        @Expose
        @SerializedName("OPERANDS")
        private List<Operand> operands;

        public Operand.Type getType() {
            return type;
        }

        public void setType(Operand.Type type) {
            this.type = type;
        }

        public List<Operand> getOperands() {
            return operands;
        }

        public void setOperands(List<Operand> operands) {
            this.operands = operands;
        }

        /**
         * A node of the condition tree; OPERANDS holds its children, which are Operands too.
         */
        public static class Operand {
            public Operand() {
            }

            public Operand(Operand obj) {
                // Recursion ends at operands whose list is null or empty; a list that holds the
                // same Operand twice yields two separate copies.
                this.operands = getCopyOperands(obj.operands);
                this.type = obj.type;
                this.value = obj.value;
                this.controlId = obj.controlId;
                this.var = obj.var;
            }

            public Operand copy() {
                return new Operand(this);
            }

            /**
             * Static so that Condition's copy constructor can share it. Null in gives null out;
             * otherwise it returns a new list with a copy of every element, in the same order.
             */
            private static List<Operand> getCopyOperands(List<Operand> obj) {
                if (obj == null) {
                    return null;
                }
                List<Operand> ret = new ArrayList<>();
                for (Operand tmp : obj) {
                    ret.add(tmp.copy());
                }
                return ret;
            }

            @Expose
            @SerializedName("TYPE")
            private Type type;

            @Expose
            @SerializedName("VALUE")
            private String value;

            @Expose
            @SerializedName("OPERANDS")
            private List<Operand> operands;

            @Expose
            @SerializedName("CONTROL_ID")
            private String controlId;

            @Expose
            @SerializedName("VAR")
            private String var;

            public void setOperands(List<Operand> operands) {
                this.operands = operands;
            }

            public enum Type {
                @Expose
                @SerializedName("EQUAL")
                EQUAL("EQUAL"),

                @Expose
                @SerializedName("NOT_EQUAL")
                NOT_EQUAL("NOT_EQUAL"),

                @Expose
                @SerializedName("AND")
                AND("AND"),

                @Expose
                @SerializedName("OR")
                OR("OR"),

                @Expose
                @SerializedName("GT")
                GT("GT"),

                @Expose
                @SerializedName("GE")
                GE("GE"),

                @Expose
                @SerializedName("LT")
                LT("LT"),

                @Expose
                @SerializedName("LE")
                LE("LE"),

                @Expose
                @SerializedName("REGEX")
                REGEX("REGEX"),

                @Expose
                @SerializedName("ERR_CODE")
                ERR_CODE("ERR_CODE"),

                @Expose
                @SerializedName("VALUE")
                VALUE("VALUE"),

                @Expose
                @SerializedName("VAR")
                VAR("VAR"),

                @Expose
                @SerializedName("CONTROL")
                CONTROL("CONTROL");

                /**
                 * The string argument is kept in no field, so the JSON spelling rests on the
                 * annotations alone.
                 */
                Type(String value) {
                }
            }

            public Type getType() {
                return this.type;
            }

            public void setType(Type type) {
                this.type = type;
            }

            public String getValue() {
                return this.value;
            }

            public void setValue(String value) {
                this.value = value;
            }

            /**
             * Returns the live list, not a copy, so edits made through it change this node.
             */
            public List<Operand> getOperands() {
                return operands;
            }

            public String getControlId() {
                return controlId;
            }

            public void setControlId(String controlId) {
                this.controlId = controlId;
            }

            public String getVar() {
                return var;
            }

            public void setVar(String var) {
                this.var = var;
            }
        }
    }

    /**
     * A single assignment of a VALUE to a named VAR, both held as strings.
     */
    public static class SetVar {
        @Expose
        @SerializedName("VAR")
        private String var;

        @Expose
        @SerializedName("VALUE")
        private String value;

        public SetVar() {
        }

        public SetVar(String var, String value) {
            this.var = var;
            this.value = value;
        }

        /**
         * Copying the two references is enough because String is immutable.
         */
        public SetVar(SetVar obj) {
            var = obj.var;
            value = obj.value;
        }

        public String getVar() {
            return var;
        }

        public void setVar(String var) {
            this.var = var;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        /**
         * Builds a default Gson on each call, which writes every non-transient field and leaves
         * out null ones. For example, new SetVar("A", "1").getJson() gives
         * {"VAR":"A","VALUE":"1"}, and with a null value it gives {"VAR":"A"}.
         */
        public String getJson() {
            Gson gson = new GsonBuilder().create();
            return gson.toJson(this, this.getClass());
        }

        public SetVar copy() {
            return new SetVar(this);
        }
    }
}
