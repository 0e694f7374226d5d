/*
 * Acts as the single payment-logic object that ties the card terminal layer, the remote services
 * and the payment activity together. init reads the static SDKConfig stored by setConfig, fills
 * CommonConfig and initialises the terminal. In the terminal's callback it then sets up the native
 * layer, database, assets and remote services before reporting to the caller. Worker code started
 * by startECR or resume asks for screens through the showForm overloads. showForm with a timeout
 * blocks on a latch that setResult releases, with formResult, guarded by resultLock, as the
 * handoff. stop, stopECR and backPressed end a pending form by passing a cancelled result through
 * setResult.
 */
package com.sdk.pos;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.torrovik.cardterminal.hal.AbstractTerminal;
import com.torrovik.cardterminal.hal.InitCallback;
import com.torrovik.cardterminal.hal.exception.cardreader.CardReaderException;
import com.torrovik.common.AddressType;
import com.torrovik.common.ErrorCode;
import com.torrovik.common.Files;
import com.torrovik.common.Preferences;
import com.torrovik.common.Protocol;
import com.torrovik.common.exceptions.IncorrectAddressException;
import com.torrovik.common.preferences.EncryptPreferences;
import com.torrovik.common.utils.ByteUtils;
import com.torrovik.common.utils.FilesUtils;
import com.torrovik.utils.logger.Logger;
import com.sdk.R;
import com.sdk.common.AbstractLogic;
import com.sdk.common.CommandsLogicTask;
import com.sdk.common.CommonConfig;
import com.sdk.common.LocationInfo;
import com.sdk.common.Translator;
import com.sdk.common.entities.EcrData;
import com.sdk.common.entities.Option;
import com.sdk.common.messages.aria.commands.EcrCommand;
import com.sdk.common.rkl.BCRemoteKeyLoading;
import com.sdk.common.rkl.KeyStoreEncrypter;
import com.sdk.common.rkl.RKLUtils;
import com.sdk.common.services.StreamingService;
import com.sdk.common.services.aria.AriaDatabaseService;
import com.sdk.common.services.aria.CertificationAuthorityService;
import com.sdk.common.services.aria.CommandsFactory;
import com.sdk.common.services.aria.PosCommandsService;
import com.sdk.common.ui.FormResult;
import com.sdk.common.ui.fragment.TerminalFragment;
import com.sdk.common.utils.AssetsUtils;
import com.sdk.common.utils.database.preferences.AppPreferences;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * The private constructor means instances come only from getInstance, so the state below is shared
 * by every caller of that one instance.
 */
class PaymentLogic extends AbstractLogic {
    private static final String TAG = PaymentLogic.class.getName();

    /**
     * Serialises the callbacks run by lock and lockWithResult; it is separate from resultLock.
     */
    private ReentrantLock lock = new ReentrantLock();
    private FormResult formResult = null;
    /**
     * Latch for the form currently awaited; setResult counts it down, and each showForm with a
     * timeout or showFormAsync replaces it with a fresh one.
     */
    private CountDownLatch resultWaiter;
    /**
     * Guards formResult, which setResult writes from the UI side while the waiting thread reads
     * it.
     */
    private final Object resultLock = new Object();
    private boolean isECREnabled;
    private LocationInfo locationInfo;
    /**
     * Held weakly so this long-lived object does not keep a finished activity alive; every use
     * checks both the reference and get() for null.
     */
    private WeakReference<AriaPaymentActivity> activity;
    private Context context;
    private EcrData ecrResult;
    private EcrCommand ecrCommand;

    /**
     * -1 means no form has been recorded; the value 104 is compared so that a repeated request for
     * that same form is skipped.
     */
    private int currentFragmentId = -1;
    private CommandsLogicTask commandsLogicTask;
    private boolean printChequeOnTerminal = true;
    /**
     * Static, so it is shared by all instances and must be set through setConfig before init
     * dereferences it.
     */
    private static SDKConfig config;
    /**
     * Created lazily by addReceipt; null means nothing has been appended yet.
     */
    private StringBuilder receipt;

    private PaymentLogic() {
    }

    protected static native void InitNative(Context context);

    private static final Object instanceLock = new Object();

    /**
     * Double-checked locking: the first null check avoids taking instanceLock once the instance
     * exists. The second check, inside the lock, stops two threads that both saw null from
     * creating two instances.
     */
    public static AbstractLogic getInstance() {
        AbstractLogic ourInstance = PaymentLogic.ourInstance;
        if (ourInstance == null) {
            synchronized (instanceLock) {
                ourInstance = PaymentLogic.ourInstance;
                if (ourInstance == null) {
                    ourInstance = new PaymentLogic();
                    PaymentLogic.ourInstance = ourInstance;
                }
            }
        }
        return ourInstance;
    }

    @Override
    public boolean isECR() {
        return isECREnabled;
    }

    @Override
    public boolean isPrintChequeOnTerminal() {
        return printChequeOnTerminal;
    }

    @Override
    public void setPrintChequeOnTerminal(boolean printChequeOnTerminal) {
        this.printChequeOnTerminal = printChequeOnTerminal;
    }

    @Override
    public void setECRCommand(EcrCommand ecrCommand) {
        this.ecrCommand = ecrCommand;
    }

    @Override
    public EcrCommand getEcrCommand() {
        return this.ecrCommand;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public void start() {
    }

    /**
     * Updates the interceptors of all three services first, then reinitialises each one with the
     * stored context, which init or setContext must already have set.
     */
    @Override
    public void updateRemoteService() {
        CertificationAuthorityService.INSTANCE.updateInterceptors();
        PosCommandsService.INSTANCE.updateInterceptors();
        StreamingService.INSTANCE.updateInterceptors();

        CertificationAuthorityService.INSTANCE.reinit(this.context);
        PosCommandsService.INSTANCE.reinit(this.context);
        StreamingService.INSTANCE.reinit(this.context);
    }

    @Override
    public EcrData getECRResult() {
        return ecrResult;
    }

    @Override
    public void setECRResult(EcrData ecrResult) {
        this.ecrResult = ecrResult;
    }

    /**
     * Lines are appended exactly as given, with no separator added, so callers supply their own
     * line breaks.
     */
    @Override
    public void addReceipt(String line) {
        if (receipt == null) {
            receipt = new StringBuilder();
        }
        receipt.append(line);
    }

    /**
     * Returns an empty string rather than null when no line has been added.
     */
    @Override
    public String getReceipt() {
        if (receipt != null) {
            return receipt.toString();
        }
        return "";
    }


    /**
     * The cast throws ClassCastException for any activity that is not an AriaPaymentActivity; a
     * commands task that already exists is handed the new activity too.
     */
    @Override
    public void setActivity(Activity activity) {
        this.activity = new WeakReference<>((AriaPaymentActivity) activity);
        if (this.commandsLogicTask != null) {
            this.commandsLogicTask.setActivity(activity);
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The result is stored before the latch is released, so the waiter in showForm sees it.
     * Passing null still releases the latch, and showForm then returns null instead of a timeout
     * result.
     */
    @Override
    public void setResult(FormResult result) {
        synchronized (resultLock) {
            formResult = result;
        }
        if (resultWaiter != null) {
            resultWaiter.countDown();
        }
    }

    @Override
    public FormResult getResult() {
        synchronized (resultLock) {
            return formResult;
        }
    }

    /**
     * Does nothing while the state is already RUNNING. Otherwise it turns ECR mode on, marks the
     * state RUNNING and creates the commands task with the current activity, or null if it has
     * been collected. It then starts the task with an empty completion callback.
     */
    @Override
    public void startECR() {
        Logger.instance().d(TAG, "currentState = " + getCurrentState());
        if (getCurrentState() == State.RUNNING) {
            Logger.instance().d(TAG, "startECR RUNNING");
            return;
        }
        Logger.instance().d(TAG, "RESTART");
        isECREnabled = true;
        setCurrentState(State.RUNNING);
        commandsLogicTask = CommandsLogicTask.INSTANCE(this.context, this.activity != null ? this.activity.get() : null);
        commandsLogicTask.start(() -> {
        });
    }

    /**
     * Blocks the calling thread until setResult is called or timeout milliseconds pass, so calling
     * it on the main thread would hold back the fragment it posts there. Returns null without
     * waiting when no fragment exists for the id.
     */
    @Override
    public FormResult showForm(int fragmentId, List<Option> message, long timeout) {
        Fragment fragment = TerminalFragment.getInstance(String.valueOf(fragmentId), message);

        if (fragment == null) return null;

        this.currentFragmentId = fragmentId;
        // Clears any previous answer so a stale result is not returned for this form.
        synchronized (resultLock) {
            formResult = null;
        }
        if (activity != null && activity.get() != null) {
            // Posting to the main looper lets the fragment be shown from the waiting thread; the
            // activity is checked again inside because it may be gone by the time the post runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (activity != null && activity.get() != null) {
                        activity.get().showFragment(fragment);
                    }
                }
            });
        }

        // Stored in resultWaiter so that setResult can release this wait; a timeout leaves the
        // count at 1, which the check below uses.
        CountDownLatch latch = resultWaiter = new CountDownLatch(1);

        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException ignored) {
        }

        synchronized (resultLock) {
            // A null result with the count still at 1 means the wait ended by timeout or
            // interrupt, so FormResult(true) is returned. A null result after countDown, which
            // comes from setResult(null), is returned as null.
            if (formResult == null && resultWaiter.getCount() > 0) {
                formResult = new FormResult(true);
            }

            return formResult;
        }
    }

    /**
     * Shows the form without waiting; the new latch lets a later setResult be counted, and the
     * answer is read afterwards through getResult.
     */
    @Override
    public void showFormAsync(int fragmentId, List<Option> message) {
        // Asking again for form 104 while it is already current does nothing, so the screen and
        // any pending result stay as they are.
        if (this.currentFragmentId == 104 && fragmentId == this.currentFragmentId) {
            return;
        }
        TerminalFragment fragment = TerminalFragment.getInstance(String.valueOf(fragmentId), message);
        this.currentFragmentId = fragmentId;

        synchronized (resultLock) {
            formResult = null;
        }

        this.currentFragmentId = fragmentId;
        if (activity != null && activity.get() != null) {
            activity.get().showFragment(fragment);
        }

        resultWaiter = new CountDownLatch(1);
    }

    /**
     * Shows a form without clearing formResult or creating a latch; currentFragmentId is updated
     * even when no fragment exists for the id.
     */
    @Override
    public void showForm(int fragmentId) {
        if (this.currentFragmentId == 104 && fragmentId == this.currentFragmentId) {
            return;
        }
        this.currentFragmentId = fragmentId;
        TerminalFragment fragment = TerminalFragment.getInstance(String.valueOf(fragmentId), null);
        if (fragment == null) return;

        if (activity != null && activity.get() != null) {
            activity.get().showFragment(fragment);
        }
    }

    /**
     * With input set, the repeat check for form 104 is bypassed and the form is shown again;
     * otherwise this behaves like showForm(int).
     */
    @Override
    public void showForm(int fragmentId, boolean input) {
        if (input) {
            this.currentFragmentId = fragmentId;
            TerminalFragment fragment = TerminalFragment.getInstance(String.valueOf(fragmentId), null);
            if (fragment == null) return;

            if (activity != null && activity.get() != null) {
                activity.get().showFragment(fragment);
            }
        } else {
            showForm(fragmentId);
        }
    }

    @Override
    public void back() {

    }

    /**
     * Must be called before init, which reads the application settings and addresses from this
     * static config.
     */
    public void setConfig(SDKConfig config) {
        PaymentLogic.config = config;
    }

    /**
     * Fills CommonConfig and the launcher and tap-to-phone flags from the config, then starts
     * terminal initialisation. The caller's callback is answered only from the terminal's own
     * callback, so success or failure arrives after that step completes.
     */
    @Override
    public void init(Activity activity, final Context context, final boolean isNeedCheckingCerts, final InitCallback callback) {
        CommonConfig.setApplicationId(config.getApplication().getId());
        CommonConfig.setFlavor(config.getApplication().getFlavor());
        CommonConfig.setClassActivity(config.getApplication().getActivityClass());
        CommonConfig.setStarFlagService(config.getApplication().getFlagStartService());
        CommonConfig.setFinishActivityAction(config.getApplication().getFinishActivityAction());
        CommonConfig.setVersion(config.getApplication().getVersion());
        setIsLauncher(config.isLauncher());
        // Tap-to-phone mode is on only when the configured device is TAP2PHONE.
        setTap2Phone(config.getApplication().getDevice() == Device.TAP2PHONE);
        if (activity != null) {
            this.activity = new WeakReference<>((AriaPaymentActivity) activity);
        }
        this.context = context;

        // Two NotEncryptFilesList values are built from paired string-array resources of absolute
        // and relative paths, one set for the app and one for tap-to-phone.
        AbstractTerminal.NotEncryptFilesList filesList = new AbstractTerminal.NotEncryptFilesList();

        filesList.setAbsolutePathArray(context.getResources().getStringArray(R.array.noEncFle_absPath_app));
        filesList.setRelativePathArray(context.getResources().getStringArray(R.array.noEncFle_rlvPath_app));


        AbstractTerminal.NotEncryptFilesList tapList = new AbstractTerminal.NotEncryptFilesList();

        tapList.setAbsolutePathArray(context.getResources().getStringArray(R.array.noEncFle_absPath_t2p));
        tapList.setRelativePathArray(context.getResources().getStringArray(R.array.noEncFle_rlvPath_t2p));

        Translator.getInstance().load(context);
        // The Preferences adapter routes plain settings through AppPreferences with the context
        // the terminal passes in.
        AbstractTerminal.getInstance().init(context, new Preferences() {
            @Override
            public void saveData(Context context, String key, String value) {
                AppPreferences.saveData(context, key, value);
            }

            @Override
            public String getData(Context context, String key) {
                return AppPreferences.getData(context, key);
            }
        }, new EncryptPreferences(), filesList, tapList, new InitCallback() {
            @Override
            public void wasInit() {
                // The native layer is initialised only once the terminal reports success, using
                // the same context.
                PaymentLogic.InitNative(context);

                AbstractTerminal.getInstance().getCryptoDevice().setRKL(new BCRemoteKeyLoading());

                AriaDatabaseService.getInstance().init(context);
                AssetsUtils.copyConfFilesToTerminal(context);
                AssetsUtils.copyCertsToTerminal(context);

                // Runs after the configuration files are copied to the terminal;
                // reloadCommandSteamService reads a stored host file from the conffiles directory.
                // Any exception from the reloads is only logged, and init goes on.
                reloadServices();
                try {
                    // An IncorrectAddressException from any of these three inits reports failure
                    // to the caller and returns before the certificate check and wasInit.
                    CommandsFactory.init(context);
                    StreamingService.INSTANCE.init(context);
                    CertificationAuthorityService.INSTANCE.init(context);
                } catch (IncorrectAddressException e) {
                    e.printStackTrace();
                    callback.wasNotInit(e);
                    return;
                }

                // The certificate and key check runs only on request, and before success is
                // reported.
                if (isNeedCheckingCerts) {
                    RKLUtils.checkCertificatesAndKeys(context);
                }

                callback.wasInit();
            }

            @Override
            public void wasNotInit(Throwable e) {
                callback.wasNotInit(e);
            }
        });
    }

    /**
     * Reloads the CA service first, then the command and streaming services. An exception in the
     * first skips the second, and any exception, including one from a missing CA address, is
     * logged instead of thrown.
     */
    private void reloadServices() {
        try {
            reloadCAService();
            reloadCommandSteamService();
        } catch (Exception e) {
            Logger.instance().e(TAG, Log.getStackTraceString(e));
        }
    }

    /**
     * Starts from the configured Aria address, with all four values null when none is set. A
     * stored host URI then overrides whichever parts it contains, and both the command factory and
     * the streaming service are reloaded with the same values.
     */
    private void reloadCommandSteamService() throws Exception {
        String host = null;
        String port = null;
        Protocol protocol = null;
        AddressType addressType = null;

        if (config.getAriaAddress() != null) {
            host = config.getAriaAddress().getHost();
            port = config.getAriaAddress().getPort();
            protocol = config.getAriaAddress().getProtocol();
            addressType = config.getAriaAddress().getType();
        }

        // File.length returns 0 for a missing file, so a host file that is absent or empty leaves
        // the configured address in force.
        File hostIndexFile = new File(FilesUtils.getConffilesDir(context), Files.Name.CONF_FILE_HOST_URI.fileName());

        // A stored, encrypted host URI overrides the configured address
        if (hostIndexFile.length() > 0) {
            // The file holds hex text; it is turned into bytes, decrypted through the key store
            // and the result parsed as a URL. A malformed URL throws MalformedURLException, which
            // reloadServices logs.
            byte[] hostAddress = ByteUtils.hexStringToByteArray(new String(FilesUtils.readFile(hostIndexFile)));
            hostAddress = KeyStoreEncrypter.getInstance().decrypt(hostAddress);
            URL url = new URL(new String(hostAddress));

            if (url.getHost() != null && !url.getHost().isEmpty()) {
                host = url.getHost();
                // A host made of four dot-separated groups of one to three digits is taken as IP
                // and anything else as DNS; the pattern checks only digit counts, so a group such
                // as 999 still matches.
                if (url.getHost().matches("^(\\d{1,3}\\.){3}\\d{1,3}$")) {
                    addressType = AddressType.IP;
                } else {
                    addressType = AddressType.DNS;
                }
            }

            // getPort gives -1 when the URL has no explicit port, and in that case the configured
            // port is kept.
            if (url.getPort() != -1) {
                port = String.valueOf(url.getPort());
            }

            if (url.getProtocol() != null && !url.getProtocol().isEmpty()) {
                // Only the exact scheme https maps to HTTPS; any other scheme becomes HTTP.
                protocol = url.getProtocol().equals("https") ? Protocol.HTTPS : Protocol.HTTP;
            }
        }

        CommandsFactory.reload(this.context, host, addressType, port, protocol);
        StreamingService.INSTANCE.reload(context, host, addressType, port, protocol);
    }

    /**
     * Needs a CA address in the config; its host, type, port and protocol are passed on unchanged.
     */
    private void reloadCAService() throws IncorrectAddressException {
        SDKConfig.Address caAddress = config.getCaAddress();
        CertificationAuthorityService.INSTANCE.reload(
                this.context,
                caAddress.getHost(),
                caAddress.getType(),
                caAddress.getPort(),
                caAddress.getProtocol()
        );
    }

    /**
     * In ECR mode this only clears the ECR result and cancels the pending form, leaving the task
     * running. Otherwise it acts only in RUNNING state, switching to STOPPED, cancelling the form
     * and stopping the task.
     */
    @Override
    public void stop() {
        if (isECR()) {
            setECRResult(null);
            setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));

        } else {
            if (getCurrentState() == State.RUNNING) {
                setCurrentState(State.STOPPED);
                setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
                commandsLogicTask.stop(true);
            }
        }
    }

    /**
     * Leaves ECR mode and marks the state STOPPED unconditionally; the cancel result and task stop
     * happen only if a task was ever created.
     */
    @Override
    public void stopECR() {
        isECREnabled = false;
        setECRResult(null);
        setCurrentState(State.STOPPED);

        if (commandsLogicTask != null) {
            setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
            commandsLogicTask.stop(true);
        }
    }

    /**
     * In ECR mode a resume acts as a back press. Otherwise it forgets the current form, so form
     * 104 can be shown again. If the state is STOPPED, it also restarts the commands task and
     * turns ECR mode on.
     */
    @Override
    public void resume() {
        if (isECR()) {
            backPressed();
        } else {
            currentFragmentId = -1;
            if (getCurrentState() == State.STOPPED) {
                setCurrentState(State.RUNNING);
                isECREnabled = true;
                commandsLogicTask = CommandsLogicTask.INSTANCE(this.context, this.activity != null ? this.activity.get() : null);
                commandsLogicTask.start(() -> {
                });
            }
        }
    }

    /**
     * Cancels the pending form only when the activity's current fragment is a TerminalFragment;
     * any other screen, or no activity, is ignored.
     */
    @Override
    public void backPressed() {
        Fragment currentFragment = activity != null && activity.get() != null ? activity.get().getCurrentFragment() : null;
        if (currentFragment instanceof TerminalFragment) {
            setResult(new FormResult("", "", ErrorCode.CommonErrors.ERROR_USER_CANCELLED.code()));
        }
    }

    /**
     * Nothing happens when no receipt has been started; otherwise a fresh empty builder replaces
     * the old text.
     */
    @Override
    public void clearReceipt() {
        if (receipt != null) {
            receipt = new StringBuilder();
        }
    }

    /**
     * Runs the callback while holding the reentrant lock, so the same thread may call lock again
     * from inside it. If the callback throws, the lock is released before the throwable is
     * rethrown. A null callback just takes and releases the lock.
     */
    @Override
    public void lock(LockedCallback callback) {
        lock.lock();
        if (callback != null) {
            try {
                callback.doInLock();
            } catch (Throwable e) {
                lock.unlock();
                throw e;
            }
        }
        lock.unlock();
    }

    /**
     * Uses the same locking as lock and returns null when the callback is null.
     */
    @Override
    public <T> T lockWithResult(LockedCallbackWithResult<T> callback) {
        lock.lock();
        T result = null;
        if (callback != null) {
            try {
                result = callback.doInLock();
            } catch (Throwable e) {
                lock.unlock();
                throw e;
            }
        }
        lock.unlock();
        return result;
    }

    @Override
    public void changeScreenshotEnable(boolean enable) {
        if (activity != null && activity.get() != null) {
            activity.get().changeScreenshotEnable(enable);
        }
    }

    @Override
    public void setLocationInfo(LocationInfo locationInfo) {
        this.locationInfo = locationInfo;
    }

    @Override
    public LocationInfo getLocationInfo() {
        return locationInfo;
    }

    /**
     * Resets and disables the card reader, then re-enables it only if an activity is available.
     * While a card is still inside, it shows form 118 and beeps every 300 ms until the card is
     * taken out. Form 104 follows and the reader is disabled; any CardReaderException ends the
     * method silently.
     */
    @Override
    public void removeCard(String sTitle) {
        try {
            AbstractTerminal.getInstance().getCardReader().resetICC();
            AbstractTerminal.getInstance().getCardReader().disable();
            if (this.activity != null && this.activity.get() != null) {
                AbstractTerminal.getInstance().getCardReader().enable(this.activity.get(), false, true, false);
            } else {
                Logger.instance().w(TAG, "Enable CardReader is failed");
            }

            if (AbstractTerminal.getInstance().getCardReader().cardInside()) {
                showForm(118);
                do {
                    AbstractTerminal.getInstance().getBuzzer().beepSuccess();
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } while (AbstractTerminal.getInstance().getCardReader().cardInside());
            }

            showForm(104);

            AbstractTerminal.getInstance().getCardReader().disable();
        } catch (CardReaderException ignored) {
        }
    }

    /**
     * Checks that the last character is a check digit for the digits before it, computed in the
     * Luhn manner. Empty or one-character input gives false, and non-digits in the body are
     * dropped. A non-digit last character throws NumberFormatException from Byte.parseByte.
     */
    public static boolean isValidVSN(String vsn) {
        boolean isValid = false;
        if (!vsn.isEmpty()) {

            if (vsn.length() > 1) {
                String mainVsn = vsn.substring(0, vsn.length() - 1);
                String controlVsn = vsn.substring(vsn.length() - 1);
                byte control = Byte.parseByte(controlVsn.toCharArray()[0] + "");

                mainVsn = mainVsn.replaceAll("[^\\d]", "");

                char[] serialNumbers = mainVsn.toCharArray();
                int intSerialNumber = 0;
                for (int i = 0; i < serialNumbers.length; i++) {
                    // The parity of the body length decides which indices are doubled, so the
                    // rightmost body digit is always doubled whatever the length; doubled values
                    // above 9 lose 9.
                    if (mainVsn.length() % 2 == 0) {
                        if (i % 2 == 1) {
                            int twoX = Byte.parseByte(serialNumbers[i] + "") << 1;
                            if (twoX > 9) {
                                twoX -= 9;
                            }
                            intSerialNumber += twoX;
                        } else {
                            intSerialNumber += Byte.parseByte(serialNumbers[i] + "");
                        }
                    } else {
                        if (i % 2 == 0) {
                            int twoX = Byte.parseByte(serialNumbers[i] + "") << 1;
                            if (twoX > 9) {
                                twoX -= 9;
                            }
                            intSerialNumber += twoX;
                        } else {
                            intSerialNumber += Byte.parseByte(serialNumbers[i] + "");
                        }
                    }
                }

                // Example: for 79927398713 the body 7992739871 has even length, so indices 1, 3,
                // 5, 7 and 9 are doubled and the sum is 67. Then 67 * 9 = 603 and 603 % 10 = 3,
                // which matches the last digit, so the string is valid.
                byte hash = (byte) ((intSerialNumber * 9) % 10);

                if (hash == control) {
                    isValid = true;
                }
            }
        }
        return isValid;
    }

    @Override
    public void resetApplication() {
    }

    /**
     * Delegates to RKLUtils.format and returns its result unchanged.
     */
    @Override
    public boolean format(Context context) {
        return RKLUtils.format(context);
    }

    /**
     * Cameras are not handled here: opening always reports false and closing does nothing.
     */
    @Override
    public boolean openAllCameras() {
        return false;
    }

    @Override
    public void closeAllCameras() {
    }
}
