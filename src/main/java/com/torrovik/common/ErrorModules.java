/*
 * Module numbers for error codes. CommonErrors.code() multiplies a module's value by 1000 and adds
 * the error's own value, so distinct module numbers keep different modules' codes apart. An
 * ErrorCode computing code() the same way under MODULE_NETWORK would turn value 3 into "27003".
 */
package com.torrovik.common;

public enum ErrorModules
{
    MODULE_COMMON(0),
    MODULE_DESKTOP(10),
    MODULE_CRYPTO(11),
    MODULE_PRINTER(14),
    MODULE_NETWORK(27),
    MODULE_COMMAND_READ_CARD(33),
    MODULE_CARD_READER(38),

    MODULE_BUZZER(40),

    MODULE_COMMAND_SEND_CERT(43),
    MODULE_COMMAND_LOAD_KLK(44),

    MODULE_RKL(45),
    MODULE_UPGRADE_SW(46),

    MODULE_CAD(47),
    MODULE_SERIAL(48),

    MODULE_DUKPT_LOADER(49),
    MODULE_COMMAND_CHECK_BIN_RANGE(52),
    MODULE_COMMAND_LOG_SEARCH(55),
    MODULE_COMMAND_ECR_RESULT(60),
    MODULE_COMMAND_ENCRYPT(65),
    MODULE_COMMAND_DECRYPT(70),
    MODULE_UPDATE_STOP_LISTS(75),
    MODULE_CHECK_STOP_LIST(80),

    MODULE_SCAN_CODE(86),

    MODULE_ONBOARDING(90),
    MODULE_CURL_ARIA(91),
    MODULE_CURL_CA(92);

    private final int module;

    ErrorModules(int module)
    {
        this.module = module;
    }

    public int getValue()
    {
        return this.module;
    }
}
