/*
 * Stores the flow definitions a terminal runs and advances through them one command at a time.
 * saveExecFlow writes a received flow to the Room table, marks it main and caches it in mainFlow.
 * getMainFlow and getLocalFlow fill that cache from the table when it is empty and return copies
 * of it. getResponseMessage takes the last command and the message that answered it, picks the
 * first action whose condition holds, resolves its set vars, and returns either the target step
 * with its placeholders filled or a reserved command. FINISH, REINIT and END_TRX clear the cache
 * and the preference flag, so the next call reloads the flow from the table.
 */
package com.sdk.common.utils.database.room.flow;

import android.content.Context;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.common.ErrorCode;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.reflect.TypeToken;
import com.sdk.common.entities.EcrData;
import com.sdk.common.messages.aria.commands.EcrResultCommand;
import com.sdk.common.messages.aria.commands.EndTrxCommand;
import com.sdk.common.messages.aria.commands.FinishCommand;
import com.sdk.common.messages.aria.commands.LocalReadCardCommand;
import com.sdk.common.messages.aria.common.Command;
import com.sdk.common.messages.aria.common.ResponseMessage;
import com.sdk.common.messages.aria.details.BaseCommandDetails;
import com.sdk.common.messages.aria.details.EcrResultCommandDetails;
import com.sdk.common.messages.aria.details.EndTrxCommandDetails;
import com.sdk.common.messages.aria.details.ExecFlowCommandDetails;
import com.sdk.common.messages.aria.details.FinishCommandDetails;
import com.sdk.common.messages.aria.details.LocalReadCardCommandDetails;
import com.sdk.common.messages.aria.entities.CommandAction;
import com.sdk.common.messages.aria.entities.InitExecFlow;
import com.sdk.common.messages.terminal.ExecFormMessage;
import com.sdk.common.messages.terminal.Message;
import com.sdk.common.services.DatabaseService;
import com.sdk.common.utils.database.preferences.flow.ExecFlowPrefDatabase;
import com.sdk.common.utils.database.preferences.recept.ReceiptNumberDatabase;
import com.sdk.common.utils.database.room.flow.entities.FlowDetailsObjectToDatabase;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Callers that go through getInstance share one instance and therefore one mainFlow cache.
 */
public class ExecFlowDatabase {

    private static volatile ExecFlowDatabase ourInstance;
    private static final Object lock = new Object();

    /**
     * Double-checked locking: the volatile field, together with the second read inside the lock,
     * lets only one instance be created even when threads race on the first call.
     */
    public static ExecFlowDatabase getInstance() {
        ExecFlowDatabase localInstance = ourInstance;
        if (localInstance == null) {
            synchronized (lock) {
                localInstance = ourInstance;
                if (localInstance == null)
                    ourInstance = localInstance = new ExecFlowDatabase();
            }
        }
        return localInstance;
    }

    /**
     * Cached current flow. It is null until a flow is loaded and becomes null again after FINISH,
     * REINIT or END_TRX. The getters hand out mainFlow.copy() rather than this object.
     */
    private ExecFlowCommandDetails mainFlow = null;

    /**
     * The stored row with the same id and hash is marked main and every other row is unmarked, and
     * the whole list is written back with REPLACE. If no row matches, the new flow is appended as
     * main. Example: rows A/h1 (main) and B/h2, saving B/h2 gives A unmarked, B main, and mainFlow
     * built from the stored B row rather than from the argument.
     */
    public void saveExecFlow(ExecFlowCommandDetails execFlowCommandDetails) {

        FlowDetailsDAO dao = DatabaseService.getInstance().getService().flowDetailsDAO();

        List<FlowDetailsObjectToDatabase> list = dao.getAll();

        // Reset first so that, after the loop, null means that no stored row matched.
        mainFlow = null;

        if (list != null) {

            for (int i = 0; i < list.size(); i++) {
                if (list.get(i).getId().equals(execFlowCommandDetails.getFlowId()) && list.get(i).getHash().equals(execFlowCommandDetails.getFlowHash())) {
                    if (!list.get(i).isMain()) {
                        list.get(i).setMain(true);
                    }
                    mainFlow = ExecFlowCommandDetails.getExecFlowCommandDetails(list.get(i));
                } else {
                    list.get(i).setMain(false);
                }
            }

            if (mainFlow != null) {
                dao.addAll(list);
            } else {
                // Appending to the same list lets one addAll write both the unmarked old rows and
                // the new main row.
                list.add(FlowDetailsObjectToDatabase.getFlowDetailsObjectToDatabase(execFlowCommandDetails, true));
                dao.addAll(list);
                mainFlow = execFlowCommandDetails;
            }
        } else {
            // getAll is nullable; in that case only the new row is written.
            dao.add(FlowDetailsObjectToDatabase.getFlowDetailsObjectToDatabase(execFlowCommandDetails, true));
            mainFlow = execFlowCommandDetails;

        }
    }

    /**
     * Returns the id and hash of every stored row, including LOCAL once it exists. It returns null
     * rather than an empty list.
     */
    public List<InitExecFlow> getInitExecFlows() {
        FlowDetailsDAO dao = DatabaseService.getInstance().getService().flowDetailsDAO();

        List<FlowDetailsObjectToDatabase> list = dao.getAll();

        List<InitExecFlow> initExecFlowsList = new ArrayList<>();

        for (int i = 0; i < list.size(); i++) {
            initExecFlowsList.add(new InitExecFlow(list.get(i).getId(), list.get(i).getHash()));
        }

        if (initExecFlowsList.isEmpty())
            return null;

        return initExecFlowsList;
    }

    /**
     * Reads the offline flag of the cached or stored main flow. Returns false when there is none.
     */
    public boolean haveOfflineFlow() {
        ExecFlowCommandDetails d = getMainFlow();
        if (d != null)
            return d.getOffline();
        else
            return false;
    }

    /**
     * Returns null when there is no flow, when the flow has no steps, when lastMessage is null
     * while lastCommand is set, or when no action's condition holds. For offline requests the
     * LOCAL flow replaces any cached flow.
     */
    public ResponseMessage getResponseMessage(Context context, Message lastMessage, Command lastCommand, boolean isOffline) {
        ResponseMessage responseMessage = new ResponseMessage();

        // Offline requests use the built-in LOCAL flow, which is created on first use. This also
        // holds when another main flow is already cached, since getLocalFlow only reuses a cached LOCAL flow.
        ExecFlowCommandDetails execFlowCommandDetails = isOffline ? getLocalFlow() : getMainFlow();

        if (execFlowCommandDetails != null) {

            // A flow with no steps returns before the preference flag is set.
            if (execFlowCommandDetails.getSteps() == null || execFlowCommandDetails.getSteps().isEmpty())
                return null;

            ExecFlowPrefDatabase.getInstance().setIsFlow(context, true);

            // No previous command means the flow is starting. The first step is sent as it is
            // stored, without set vars or placeholder filling.
            if (lastCommand == null) {

                Command command = execFlowCommandDetails.getSteps().get(0);
                command.setFlow(true);
                responseMessage.setSuccess(true);
                responseMessage.setCommandsList(Collections.singletonList(command));

                return responseMessage;
            }

            if (lastMessage != null) {
                // Actions are tried in list order. The first one whose condition holds decides the
                // next step, and later ones are not evaluated.
                for (int i = 0; i < lastCommand.getActions().size(); i++) {
                    CommandAction action = (CommandAction) lastCommand.getActions().get(i);

                    if (CalculateConditionLogic.calculateCondition(action.getCondition(), lastMessage, lastCommand.getSetVars())) {

                        List<CommandAction.SetVar> setVarList = getResultSetVars(action.getSetVars(), lastCommand.getSetVars(), lastMessage, context);
                        Command command;

                        // Reserved targets go to getReserveCommand. Any other goTo is treated as a
                        // stepId.
                        if (checkGoTo(action.getGoTo())) {
                            command = getReserveCommand(action.getGoTo(), execFlowCommandDetails, setVarList, context, lastCommand.getStepId());
                            responseMessage.setNeedReset(needReinit(action.getGoTo()));
                        } else {
                            command = getNextCommand(action.getGoTo(), execFlowCommandDetails, setVarList, context);
                        }

                        responseMessage.setSuccess(true);

                        // REINIT, or a goTo that matches no step, yields a success response with
                        // no commands list.
                        if (command != null) {
                            command.setFlow(true);
                            responseMessage.setCommandsList(Collections.singletonList(command));
                        }
                        return responseMessage;
                    }
                }

            }
        }
        return null;
    }

    /**
     * Linear search by id in the main flow's templates. Returns null when there is no flow, no
     * template list or no match. templateId must not be null, because equals is called on it.
     */
    public ExecFlowCommandDetails.Templates getTemplate(String templateId) {

        ExecFlowCommandDetails execFlowCommandDetails = getMainFlow();

        if (execFlowCommandDetails != null) {

            List<ExecFlowCommandDetails.Templates> templatesList = execFlowCommandDetails.getTemplates();

            if (templatesList != null) {

                for (ExecFlowCommandDetails.Templates template : templatesList) {
                    if (templateId.equals(template.getTemplateId())) {
                        return template;
                    }
                }
            }
        }

        return null;
    }

    /**
     * When the cache is empty, the row with isMain = 1 is read and cached. Otherwise the cache is
     * used without touching the table.
     */
    private ExecFlowCommandDetails getMainFlow() {

        if (mainFlow != null)
            return mainFlow.copy();

        FlowDetailsDAO dao = DatabaseService.getInstance().getService().flowDetailsDAO();
        ExecFlowCommandDetails execFlowCommandDetails = ExecFlowCommandDetails.getExecFlowCommandDetails(dao.getMainFlow());

        if (execFlowCommandDetails != null) {
            mainFlow = execFlowCommandDetails;
            return execFlowCommandDetails.copy();
        }

        return null;
    }

    /**
     * When the LOCAL row is missing, it is inserted (marked main only if no row is main yet) and
     * then read back so that the cached object comes from the stored form. The result is also
     * cached as mainFlow.
     */
    private ExecFlowCommandDetails getLocalFlow() {

        // A cached flow is reused only when its id is LOCAL. Any other cached flow is replaced, so
        // after an offline request getMainFlow also returns LOCAL until the cache is cleared.
        if (mainFlow != null && "LOCAL".equals(mainFlow.getFlowId()))
            return mainFlow.copy();

        FlowDetailsDAO dao = DatabaseService.getInstance().getService().flowDetailsDAO();
        ExecFlowCommandDetails execFlowCommandDetails = ExecFlowCommandDetails.getExecFlowCommandDetails(dao.getLocalFlow());

        if (execFlowCommandDetails == null) {
            // If a server flow is already marked main in the table, it keeps that mark, even
            // though the cache then holds LOCAL.
            dao.add(FlowDetailsObjectToDatabase.getFlowDetailsObjectToDatabase(getLocalExecFlowCommandDetails(), dao.getMainFlow() == null));
            execFlowCommandDetails = ExecFlowCommandDetails.getExecFlowCommandDetails(dao.getLocalFlow());
        }

        mainFlow = execFlowCommandDetails;

        return execFlowCommandDetails.copy();
    }

    /**
     * The built-in offline flow has two steps: LOCAL_READ_CARD, then ECR_RESULT, which goes to
     * FINISH. It is flagged offline, so haveOfflineFlow reports true while it is cached.
     */
    private ExecFlowCommandDetails getLocalExecFlowCommandDetails() {

        List<Command> list = new ArrayList<>();
        list.add(getLocalReadCardCommandStep());
        list.add(getLocalEcrResultCommandStep());

        ExecFlowCommandDetails execFlowCommandDetails = new ExecFlowCommandDetails();
        execFlowCommandDetails.setFlowHash("someHash");
        execFlowCommandDetails.setFlowId("LOCAL");
        execFlowCommandDetails.setOffline(true);
        execFlowCommandDetails.setSteps(list);

        return execFlowCommandDetails;
    }

    /**
     * Details carry the OK error code and the track fields as %track1% to %track3% placeholders.
     * fillDetails resolves these from set vars or system names when getNextCommand enters this
     * step.
     */
    private Command getLocalEcrResultCommandStep() {

        EcrResultCommand ecrResultCommand = new EcrResultCommand();
        EcrResultCommandDetails ecrResultCommandDetails = new EcrResultCommandDetails(ErrorCode.CommonErrors.ERROR_OK.code(), null);

        List<CommandAction> actionList = new ArrayList<>();
        CommandAction commandAction = new CommandAction();

        EcrData ecrData = new EcrData(null);
        ecrData.setTrack1("%track1%");
        ecrData.setTrack2("%track2%");
        ecrData.setTrack3("%track3%");

        ecrResultCommandDetails.setErc(ecrData);

        commandAction.setGoTo("FINISH");
        actionList.add(commandAction);

        ecrResultCommand.setCommand("ECR_RESULT");
        ecrResultCommand.setStepId("ECR_RESULT");
        ecrResultCommand.setDetails(ecrResultCommandDetails);
        ecrResultCommand.setActions(actionList);

        return ecrResultCommand;
    }

    /**
     * Step ids equal command names here, because getNextCommand matches goTo against the stepId.
     */
    private Command getLocalReadCardCommandStep() {

        LocalReadCardCommand localReadCardCommand = new LocalReadCardCommand();
        LocalReadCardCommandDetails localReadCardCommandDetails = new LocalReadCardCommandDetails();

        List<CommandAction> actionList = new ArrayList<>();
        CommandAction commandAction = new CommandAction();
        commandAction.setGoTo("ECR_RESULT");

        actionList.add(commandAction);

        localReadCardCommand.setCommand("LOCAL_READ_CARD");
        localReadCardCommand.setStepId("LOCAL_READ_CARD");
        localReadCardCommand.setActions(actionList);
        localReadCardCommand.setDetails(localReadCardCommandDetails);

        return localReadCardCommand;
    }

    /**
     * These four goTo values are reserved targets rather than step ids.
     */
    private boolean checkGoTo(String goTo) {
        return goTo.equals("RESTART") || goTo.equals("FINISH") || goTo.equals("REINIT") || goTo.equals("END_TRX");
    }

    private boolean needReinit(String goTo) {
        return goTo.equals("REINIT");
    }

    /**
     * Vars generated by the action come before the vars the last command carried. Name lookups in
     * getSetVarValue and getEndTrxCommand take the first match, so a new value wins. Example: the
     * action sets AMOUNT=5 and the last command carried AMOUNT=3, giving [AMOUNT=5, AMOUNT=3], and
     * lookups see 5.
     */
    private List<CommandAction.SetVar> getResultSetVars(List<CommandAction.SetVar> goToSetVarsList, List<CommandAction.SetVar> currentSetVarList, Message lastMessage, Context context) {
        List<CommandAction.SetVar> result = new ArrayList<>();
        List<CommandAction.SetVar> goToGeneratedList = fillSetVars(goToSetVarsList, lastMessage, context);
        if (goToGeneratedList != null)
            result.addAll(goToGeneratedList);
        if (currentSetVarList != null)
            result.addAll(currentSetVarList);
        return result;
    }

    /**
     * RESTART leaves the cache and the preference flag as they are. The other three targets end
     * the flow. The flow passed in stays usable after mainFlow is cleared, because it was taken
     * from the cache earlier.
     */
    private Command getReserveCommand(String goTo, ExecFlowCommandDetails execFlowCommandDetails, List<CommandAction.SetVar> setVarList, Context context, String lastStepId) {
        // The vars gathered so far are not attached to the restarted first step.
        if (goTo.equals("RESTART"))
            return execFlowCommandDetails.getSteps().get(0);
        if (goTo.equals("FINISH")) {
            ExecFlowPrefDatabase.getInstance().setIsFlow(context, false);
            mainFlow = null;
            return getFinishCommand(lastStepId, execFlowCommandDetails.getFlowId(), setVarList);
        }
        if (goTo.equals("REINIT")) {
            ExecFlowPrefDatabase.getInstance().setIsFlow(context, false);
            mainFlow = null;
            return null;
        }
        if (goTo.equals("END_TRX")) {
            ExecFlowPrefDatabase.getInstance().setIsFlow(context, false);
            mainFlow = null;
            return getEndTrxCommand(setVarList);
        }
        return null;
    }

    /**
     * An EXEC_FLOW command that reports the flow id and the step the flow ended on, and carries
     * all collected set vars.
     */
    private FinishCommand getFinishCommand(String lastStepId, String flowId, List<CommandAction.SetVar> setVarList) {
        FinishCommand finishCommand = new FinishCommand();
        FinishCommandDetails finishCommandDetails = new FinishCommandDetails();

        finishCommand.setCommand("EXEC_FLOW");

        finishCommandDetails.setStepId(lastStepId);
        finishCommandDetails.setFlowId(flowId);

        finishCommand.setDetails(finishCommandDetails);
        finishCommand.setSetVars(setVarList);

        return finishCommand;
    }

    /**
     * The error code and message come from set vars named ERROR_CODE and ERROR_MESSAGE. Each is
     * left unset on the details when no such var exists.
     */
    private EndTrxCommand getEndTrxCommand(List<CommandAction.SetVar> setVarList) {
        EndTrxCommand endTrxCommand = new EndTrxCommand();
        EndTrxCommandDetails endTrxCommandDetails = new EndTrxCommandDetails();

        endTrxCommand.setCommand("END_TRX");

        String errCode = null;
        String errMsg = null;

        // If several vars share the name ERROR_CODE or ERROR_MESSAGE, the first one in the list is
        // the one used.
        for (CommandAction.SetVar var : setVarList) {
            if (errCode == null && var.getVar().equals("ERROR_CODE"))
                errCode = var.getValue();
            if (errMsg == null && var.getVar().equals("ERROR_MESSAGE"))
                errMsg = var.getValue();
        }

        if (errCode != null)
            endTrxCommandDetails.setErrCode(errCode);

        if (errMsg != null)
            endTrxCommandDetails.setErrMessage(errMsg);

        endTrxCommand.setDetails(endTrxCommandDetails);

        return endTrxCommand;
    }

    /**
     * Takes the first step whose stepId equals goTo, attaches the set vars and fills placeholders
     * in its details. The step object in the given flow is modified in place. Returns null when no
     * step matches.
     */
    private Command getNextCommand(String goTo, ExecFlowCommandDetails execFlowCommandDetails, List<CommandAction.SetVar> setVarList, Context context) {

        for (int i = 0; i < execFlowCommandDetails.getSteps().size(); i++) {
            if (execFlowCommandDetails.getSteps().get(i).getStepId().equals(goTo)) {
                Command command = execFlowCommandDetails.getSteps().get(i);
                command.setSetVars(setVarList);
                command.setDetails(fillDetails(command.getDetails(), setVarList, context));
                return command;
            }
        }

        return null;
    }

    private List<CommandAction.SetVar> fillSetVars(List<CommandAction.SetVar> setVarList, Message lastMessage, Context context) {

        if (setVarList == null || setVarList.isEmpty())
            return null;

        List<CommandAction.SetVar> resultList = new ArrayList<>();

        // Without HTML escaping, characters such as < or = stay literal in the map values.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        String json = gson.toJson(lastMessage, lastMessage.getClass());

        LinkedTreeMap<String, Object> map = gson.fromJson(json, new TypeToken<LinkedTreeMap<String, Object>>() {
        }.getType());

        for (CommandAction.SetVar setVar : setVarList) {

            String currentSetVarValue = setVar.getValue();

            if (ShieldHelper.havePercents(currentSetVarValue) || ShieldHelper.haveSharp(currentSetVarValue)) {

                String newSetVarValue = null;

                if (ShieldHelper.havePercents(currentSetVarValue))
                    newSetVarValue = getNewSetVarValuePercents(context, ShieldHelper.clearWrapper(currentSetVarValue), map);

                // When both markers are present, the sharp lookup runs second and its result is
                // the one used.
                if (ShieldHelper.haveSharp(currentSetVarValue))
                    newSetVarValue = getNewSetVarValueSharp(ShieldHelper.clearWrapper(currentSetVarValue), lastMessage);

                if (newSetVarValue != null)
                    setVar.setValue(newSetVarValue);
            }

            resultList.add(setVar);
        }
        return resultList;
    }

    /**
     * Matches the name against the result ids of an ExecFormMessage. Any other message type gives
     * null.
     */
    private String getNewSetVarValueSharp(String value, Message lastMessage) {
        if (lastMessage instanceof ExecFormMessage) {
            List<ExecFormMessage.Result> resultList = ((ExecFormMessage) lastMessage).getResultsList();

            if (resultList != null) {
                for (ExecFormMessage.Result result : resultList) {
                    if (value.equals(result.getResultId())) {
                        return result.getResultValue();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Depth-first search in map order for a string entry whose key equals the name. It descends
     * into nested objects and into objects inside lists, and falls back to checkSys otherwise.
     * Example: {"card":{"pan":"123"}} with name pan gives "123". Numbers and booleans never match,
     * because they are not parsed as String.
     */
    private String getNewSetVarValuePercents(Context context, String value, LinkedTreeMap<String, Object> map) {

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String) {
                if (entry.getKey().equals(value))
                    return entry.getValue().toString();
            }
            if (entry.getValue() instanceof ArrayList) {
                ArrayList<Object> arrayList = (ArrayList<Object>) entry.getValue();
                for (int i = 0; i < arrayList.size(); i++) {
                    if (arrayList.get(i) instanceof LinkedTreeMap) {
                        String setVarValue = getNewSetVarValuePercents(context, value, (LinkedTreeMap<String, Object>) arrayList.get(i));
                        if (setVarValue != null)
                            return setVarValue;
                    }
                }
            }
            if (entry.getValue() instanceof LinkedTreeMap) {
                String setVarValue = getNewSetVarValuePercents(context, value, (LinkedTreeMap<String, Object>) entry.getValue());
                if (setVarValue != null)
                    return setVarValue;
            }
        }

        return checkSys(context, value);
    }

    /**
     * The date, time, serial number and UUID names must match exactly. The receipt, timestamp and
     * stop-list names only need to be contained. Dates use the device clock with the default
     * locale. An unknown name gives null.
     */
    private String checkSys(Context context, String value) {

        if (value.equals("SYS_DATE"))
            return getDate("yyyy-MM-dd");

        if (value.equals("SYS_TIME"))
            return getDate("HH:mm:ss");

        if (value.equals("SYS_DATETIME"))
            return getDate("yyyy-MM-dd HH:mm:ss");

        if (value.equals("SYS_SN"))
            return AbstractTerminal.getInstance().getSN();

        if (value.equals("SYS_UUID"))
            return UUID.randomUUID().toString();

        // The number read before the change is returned. Example: "++SYS_RCPT_NO" with stored
        // receipt number 7 returns 7 and then asks ReceiptNumberDatabase to increment it.
        if (value.contains("SYS_RCPT_NO")) {
            String rcpt;
            rcpt = ReceiptNumberDatabase.getInstance().getRcptNo(context);

            if (value.startsWith("++"))
                ReceiptNumberDatabase.getInstance().incrementRcptNo(context);
            else if (value.startsWith("--"))
                ReceiptNumberDatabase.getInstance().decrementRcptNo(context);

            return rcpt;
        }

        // Milliseconds since the epoch, as a decimal string.
        if (value.contains("SYS_TIMESTAMP"))
            return String.valueOf(new Date().getTime());

        if (value.contains("SYS_STOPLISTS_TS")) {
            String timestamp = DatabaseService.getInstance().getService().stopListsDAO().getMaxLocalUpdate();
            // Gives "0" when the stop-list table reports no local update value.
            return timestamp == null ? "0" : timestamp;
        }

        return null;
    }

    private BaseCommandDetails fillDetails(BaseCommandDetails baseCommandDetails, List<CommandAction.SetVar> setVarList, Context context) {

        if (baseCommandDetails == null)
            return null;

        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().disableHtmlEscaping().create();
        String json = gson.toJson(baseCommandDetails, baseCommandDetails.getClass());

        LinkedTreeMap<String, Object> map = gson.fromJson(json, new TypeToken<LinkedTreeMap<String, Object>>() {
        }.getType());

        fillMap(map, setVarList, context);

        return gson.fromJson(gson.toJson(map), baseCommandDetails.getClass());
    }

    /**
     * Works in place and recursively. Strings sitting directly inside lists are not replaced; only
     * objects inside lists are visited.
     */
    private void fillMap(LinkedTreeMap<String, Object> map, List<CommandAction.SetVar> setVarList, Context context) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (entry.getValue() instanceof String)
                entry.setValue(findSetVarsValue(entry.getValue().toString(), setVarList, context));

            if (entry.getValue() instanceof ArrayList) {
                ArrayList<Object> arrayList = (ArrayList<Object>) entry.getValue();
                for (int i = 0; i < arrayList.size(); i++)
                    if (arrayList.get(i) instanceof LinkedTreeMap)
                        fillMap((LinkedTreeMap<String, Object>) arrayList.get(i), setVarList, context);
            }
            if (entry.getValue() instanceof LinkedTreeMap)
                fillMap((LinkedTreeMap<String, Object>) entry.getValue(), setVarList, context);
        }
    }

    /**
     * Repeatedly replaces the first %...% token, and replace changes every occurrence of that
     * token. Example: "%A% and %B%" with A=1 and B=2 becomes "1 and %B%", then "1 and 2". The loop
     * stops at the first token with no value, leaving that token and any later ones unchanged.
     */
    private String findSetVarsValue(String oldValue, List<CommandAction.SetVar> setVarList, Context context) {
        boolean done = false;
        while (!done) {
            if (ShieldHelper.havePercents(oldValue)) {

                String fromGson = getShield(oldValue);
                String fromSetVars = ShieldHelper.clearWrapper(fromGson);
                String setVarValue = getSetVarValue(fromSetVars, setVarList, context);

                if (setVarValue != null) {
                    oldValue = oldValue.replace(fromGson, setVarValue);
                    continue;
                }
            }
            done = true;
        }

        return oldValue;
    }

    /**
     * Set vars take priority over system names.
     */
    private String getSetVarValue(String value, List<CommandAction.SetVar> setVarList, Context context) {
        for (CommandAction.SetVar var : setVarList)
            if (var.getVar().equals(value))
                return var.getValue();
        return checkSys(context, value);
    }

    /**
     * Returns the span from the first percent sign through the next one. Example: "Amt %SUM% EUR"
     * gives "%SUM%".
     */
    private String getShield(String value) {
        String r = value.substring(value.indexOf("%"));
        return r.substring(0, r.indexOf("%", 1) + 1);
    }

    /**
     * Uses the current device time in the default locale and time zone.
     */
    private String getDate(String pattern) {
        long dv = System.currentTimeMillis();
        Date df = new java.util.Date(dv);
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(df);
    }
}
