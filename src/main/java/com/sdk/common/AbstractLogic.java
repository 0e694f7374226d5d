/*
 * Declares what the terminal's runtime logic must provide: lifecycle (init, start, stop, resume),
 * form display, receipt buffering, ECR command and result exchange, locked callbacks, location and
 * camera control. Subclasses supply the behaviour and must assign ourInstance, since getInstance
 * throws until it is set. The class keeps a launcher flag and a tap-to-phone flag for the whole
 * process, plus one State per instance. It inherits command tracking from CashboxLogicAdapter.
 */
package com.sdk.common;

import android.app.Activity;
import android.content.Context;

import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.utils.logger.Logger;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.ui.FormResult;

import java.util.List;

/**
 * Abstract class, define signature of terminal logic functionality.
 */
public abstract class AbstractLogic extends CashboxLogicAdapter {
    static {
        // Runs once when the class is initialized, before any instance exists; if the library
        // cannot be found, UnsatisfiedLinkError makes class initialization fail.
        System.loadLibrary("ReadCard");
    }
    protected final String TAG = AbstractLogic.class.getCanonicalName();

    /**
     * Of these values only RUNNING is tested here, in isRunning; every other transition is made by
     * callers through setCurrentState.
     */
    public enum State {NOT_INITIALIZED, SHOW_ERROR_CERTS, CAN_START, STOPPED, RUNNING, MENU, CAD, CERTS_HAS_BAD_CN}

    /**
     * Boxed Boolean, so setIsLauncher(null) is accepted and getIsLauncher then returns null, which
     * throws NullPointerException if a caller unboxes it.
     */
    private static Boolean isLauncher = false;
    private State currentState = State.NOT_INITIALIZED;
    private static boolean isTap2Phone = false;

    public static void setIsLauncher(Boolean isLauncher){
        AbstractLogic.isLauncher = isLauncher;
    }
    public static Boolean getIsLauncher() {
        return isLauncher;
    }

    public static void setTap2Phone(boolean v) {
        isTap2Phone = v;
    }
    public static boolean isTap2Phone() {
        return isTap2Phone;
    }

    /**
     * Passed to lockWithResult, which returns the value doInLock produces; how the lock is held is
     * up to the subclass.
     */
    public interface LockedCallbackWithResult<T> {
        T doInLock();
    }

    public interface LockedCallback {
        void doInLock();
    }

    /**
     * Stays null until a subclass assigns it; until then getInstance throws
     * UnsupportedOperationException.
     */
    protected static AbstractLogic ourInstance = null;

    public static AbstractLogic getInstance() {
        if (ourInstance == null) {
            throw new UnsupportedOperationException();
        }

        return ourInstance;
    }

    public abstract void setActivity(Activity activity);

    public abstract Context getContext();

    public abstract FormResult showForm(int id, List<Option> options, long timeout);

    public abstract void removeCard(String message);

    public abstract void stop();

    public abstract void start();

    public abstract void init(Activity activity, Context context, boolean isTest, InitCallback initCallback);

    public abstract void resume();

    public abstract void updateRemoteService();

    public abstract String getReceipt();

    public abstract void addReceipt(String receipt);

    public abstract void clearReceipt();

    public abstract boolean isECR();

    public abstract boolean isPrintChequeOnTerminal();

    public abstract void setPrintChequeOnTerminal(boolean printChequeOnTerminal);

    public abstract FormResult getResult();

    public abstract void setResult(FormResult result);

    public abstract EcrData getECRResult();

    public abstract void showForm(int result);

    public abstract void showForm(int result, boolean withLock);

    public abstract void showFormAsync(int result, List<Option> args);

    public abstract void changeScreenshotEnable(boolean enabled);


    public abstract void setECRCommand(EcrCommand ecrCommand);

    public abstract EcrCommand getEcrCommand();

    public abstract void setECRResult(EcrData data);

    public abstract void startECR();

    public abstract void stopECR();

    public abstract void lock(LockedCallback locked);

    public abstract <T> T lockWithResult(LockedCallbackWithResult<T> locked);

    public abstract void back();

    public abstract void backPressed();

    /**
     * Default throws UnsupportedOperationException, so only subclasses that override it can
     * format.
     */
    public boolean format(Context context) {
        throw new UnsupportedOperationException();
    }

    public abstract LocationInfo getLocationInfo();

    public abstract void setLocationInfo(LocationInfo locationInfo);

    public abstract void resetApplication();

    public abstract boolean openAllCameras();

    public abstract void closeAllCameras();

    /**
     * Synchronized on this instance together with setCurrentState, so a state written by one
     * thread is seen by a reader that calls this getter.
     */
    public synchronized State getCurrentState() {
        return currentState;
    }

    public synchronized void setCurrentState(State state) {
        currentState = state;
        Logger.instance().i("TAG", "set current state = " + state.toString());
    }

    /**
     * Uses equals on the enum, so it is false for every other state, including the initial
     * NOT_INITIALIZED.
     */
    public boolean isRunning() {
        return State.RUNNING.equals(currentState);
    }


}
