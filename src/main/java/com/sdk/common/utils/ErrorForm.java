/*
 * Describes an error screen as three options (code text, message text and a continue button), and
 * shows it through AbstractLogic as form 106 with the given timeout. Every constructor ends in the
 * String one, which builds the options once, so the code and message are fixed at construction.
 */
package com.sdk.common.utils;

import com.torrovik.common.BaseCodeException;
import com.torrovik.common.ErrorCode;
import com.sdk.common.AbstractLogic;
import com.sdk.common.Translator;
import com.sdk.common.entities.Option;

import java.util.ArrayList;
import java.util.List;

public class ErrorForm {

    private String code;
    private String message;
    private int timeout;
    private int CODE_CONTROL_ID = 1;
    private int MESSAGE_CONTROL_ID = 2;
    private int CONTINUE_BUTTON_CONTROL_ID = 3;
    private ArrayList<Option> options = new ArrayList<>();

    public ErrorForm(ErrorCode code, String description, int timeout) {
        this(code.code(), description, timeout);
    }

    public ErrorForm(String code, String description, int timeout) {
        this.code = code;
        // A null description becomes an empty message.
        this.message = description == null ? "" : description;
        this.timeout = timeout;

        // createOptionByControlId reads code and message, so both are assigned before this runs.
        // The control ids are already set, because field initializers run before the constructor
        // body.
        this.options = new ArrayList<Option>() {
            {
                add(createOptionByControlId(CODE_CONTROL_ID));
                add(createOptionByControlId(MESSAGE_CONTROL_ID));
                add(createOptionByControlId(CONTINUE_BUTTON_CONTROL_ID));
            }
        };
    }

    public ErrorForm(BaseCodeException exception, int timeout) {
        // The exception message is translated before it becomes the description.
        this(exception.getErrorCode(), Translator.getInstance().get(exception.getMessage()), timeout);
    }

    public void show() {
        AbstractLogic.getInstance().showForm(106, options, timeout);
    }

    /**
     * Controls 1 and 2 get the type STATIC, and the button keeps its default type. Each option
     * gets one param with id "1", holding the code for control 1, the message for control 2 and ""
     * for the button.
     */
    private Option createOptionByControlId(int id) {
        Option option = new Option() {
            {
                setControlId(String.valueOf(id));

                if (id != CONTINUE_BUTTON_CONTROL_ID) {
                    setControlType("STATIC");
                }
            }
        };

        List<Option.Params> list = new ArrayList<>();
        list.add(new Option.Params() {
            {
                setParamId("1");
                setValue(id == CODE_CONTROL_ID ? code : id == MESSAGE_CONTROL_ID ? message : "");
            }
        });

        option.setParams(list);
        return option;
    }

}
