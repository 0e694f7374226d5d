/*
 * Integer ids for screens (IDS_) and for string entries (STRID_), held as constants with no
 * behaviour.
 */
package com.sdk.common.ui;

public class ScreenIds {

    /**
     * Screen ids are in hex and not in numeric order, so a new id must be compared against the
     * whole list. All fit in one unsigned byte (0x10 to 0xbe) except IDS_CHECK, IDS_WEB_VIEW and
     * the two network error ids, which lie between 0x12d (301) and 0x132 (306).
     */
    public static final int IDS_KEY = 0x10;
    public static final int IDS_CHOICE_FROM_TWO = 0x69;
    public static final int IDS_MAGNETIC_CARD = 0x90;
    public static final int IDS_ENTER_CARD = 0x92;
    public static final int IDS_WRONG_PIN = 0x99;
    public static final int IDS_GENERIC_MENU = 0x96;
    public static final int IDS_ENTER_CARD_CTLS = 0x9C;
    public static final int IDS_ENTER_PIN = 0x93;
    public static final int IDS_ENTER_VALUE = 0x67;
    public static final int IDS_SELECT_APP = 0x7a;
    public static final int IDS_SUCCESS = 0x73;
    public static final int IDS_REMOVE_CARD = 0x76;
    public static final int IDS_ERROR = 0x6a;
    public static final int IDS_PLEASE_WAIT = 0x68;
    public static final int IDS_ENTER_AMOUNT = 0x66;
    public static final int IDS_GENERIC_ENTER = 0x72;
    public static final int IDS_ENTER_COMP = 0x8a;
    public static final int IDS_ENTER_PIN_ON_PP = 0x8c;
    public static final int IDS_IDLE_SCREEN = 0x81;
    public static final int IDS_NO_CONNECTION = 0x80;
    public static final int IDS_STATE_KEY = 0x82;
    public static final int IDS_ENTER_PIN_RED_BUTTON = 0x95;
    public static final int IDS_START_UP = 0x77;
    public static final int IDS_SELECT_LANGUAGE = 0x6b;
    public static final int IDS_CUT_OFF_CHECK = 0xb1;
    public static final int IDS_NO_PAPER = 0xb0;
    public static final int IDS_NEED_CHIP = 0xae;
    public static final int IDS_SEE_PHONE = 0xaf;
    public static final int IDS_SHOW_SPASIBO = 0xb2;
    public static final int IDS_PODARI_JIZN = 0xb3;
    public static final int IDS_PODARI_JIZN_EDIT = 0xb4;
    public static final int IDS_QR_SCANNER = 0xb4;
    public static final int IDS_CHECK_FILL_BUTTON = 0xbd;
    public static final int IDS_CHECK = 0x12d;
    public static final int IDS_WEB_VIEW = 0x132;
    public static final int IDS_OFFLINE_MENU = 0xaa;
    public static final int IDS_SCROLL = 0xbe;
    public static final int IDS_NETWORK_ERROR = 0x12e;
    public static final int IDS_NETWORK_ERROR_REPEAT = 0x12f;


    /**
     * These six ids are consecutive, 0x9c40 to 0x9c45, that is 40000 to 40005.
     */
    public static final int STRID_TELEFON_HELP = 0x9c40; //телефон службы поддержки, подробно
    public static final int STRID_TELEFON_HELP_SHORT = 0x9c41; //телефон службы поддержки, коротко
    public static final int STRID_BUILD_VERSION = 0x9c42; //версия сборки
    public static final int STRID_OS_VERSION = 0x9c43; //версия операционной системы
    public static final int STRID_BUILD_DATE = 0x9c44; //дата сборки
    public static final int STRID_MODEL = 0x9c45; //модель устройства


    /**
     * 0x2710 is 10000; the fixed string block below starts at 0x283c, which is 10300, so a value
     * formed as this offset plus n stays below that block only for n under 300.
     */
    public static final int STRID_OPNAME_OFFSET = 0x2710;

    /**
     * 0x1f40 is 8000, below the other string ids.
     */
    public static final int STRID_MENU_CHOICE = 0x1f40;

    /**
     * Eight consecutive ids run from 0x283c (10300) to 0x2843 (10307); a new one here would
     * continue at 0x2844.
     */
    public static final int STRID_NUM_PIN_TRIES = 0x283c; //количество попыток ввода пин-кода
    public static final int STRID_LAST_PIN_TRY = 0x283d; //последняя попытка ввода пин-кода
    public static final int STRID_HOST_CONN_FAILED = 0x283e; //ошибка соединения с процессингом
    public static final int STRID_HOST_URL = 0x283f; //url адрес процессинга
    public static final int STRID_TAP_CARD = 0x2840; //Tap a card
    public static final int STRID_IDLE_MESSAGE = 0x2841; //Idle screen
    public static final int STRID_WRONG_PIN = 0x2842; //Wrong pin: enter again
    public static final int STRID_WRONG_MAC = 0x2843; //Wrong mac value received from server. Try later


}
