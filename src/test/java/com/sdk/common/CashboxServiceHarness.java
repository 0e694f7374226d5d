/*
 * Gives tests two things: a running CashboxService POS server for a chosen ECR protocol on a
 * localhost TCP port, and a background thread that answers the ECR commands the service posts.
 * Callers must save settings first, which startPosServer does, before the server setup runs. They
 * must also stop the service's transport controller and interrupt the answer thread when done.
 */
package com.sdk.common;

import android.app.Activity;
import android.content.Context;

import com.sdk.common.cashbox.transport.TransportController;
import com.sdk.common.entities.EcrData;
import com.sdk.common.messages.aria.commands.EcrCommand;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;
import java.util.function.Function;

/**
 * Drives CashboxService's own settings step for a protocol over ETHERNET on a localhost port, and
 * stands in for the ECR logic that answers the command the service posts.
 */
public final class CashboxServiceHarness {

    private CashboxServiceHarness() {
    }

    /** Saves the settings and runs the service's initPosServer; stop its transport controller. */
    public static CashboxService startPosServer(Context context, CashboxSettings.ECRSettings.Protocol protocol,
                                                int port) throws Exception {
        saveEthernetSettings(context, protocol, port);

        // Calls PaymentLogic.getInstance reflectively and discards the result, so only its side
        // effect matters. setAccessible lets the call go through even if the method is not public.
        Method logic = Class.forName("com.sdk.pos.PaymentLogic").getDeclaredMethod("getInstance");
        logic.setAccessible(true);
        logic.invoke(null);
        CommonConfig.setClassActivity(Activity.class);
        // get() returns the service without running onCreate. That is why the transport controller
        // is set by hand before initPosServer runs.
        CashboxService service = Robolectric.buildService(CashboxService.class).get();
        service.setTransportController(new TransportController());
        // initPosServer is invoked reflectively after the settings were saved above, so that this
        // step finds them.
        Method initPosServer = CashboxService.class.getDeclaredMethod("initPosServer");
        initPosServer.setAccessible(true);
        initPosServer.invoke(service);
        return service;
    }

    /** Saves ECR settings for a cash register with the protocol over ETHERNET on a localhost port. */
    public static void saveEthernetSettings(Context context, CashboxSettings.ECRSettings.Protocol protocol, int port) {
        CashboxSettings settings = new CashboxSettings();
        CashboxSettings.ECRSettings ecr = new CashboxSettings.ECRSettings();
        ecr.setCashRegisterProtocol(protocol);
        ecr.setCommunicationType(CashboxSettings.ECRSettings.CommunicationType.ETHERNET);
        settings.setEcrSettings(ecr);
        CashboxSettings.EthernetSettings ethernet = new CashboxSettings.EthernetSettings();
        // The port is stored as a hex string: port 8080 becomes "1f90".
        ethernet.setTcpIpPort(Integer.toHexString(port));
        settings.setEthernetSettings(ethernet);
        CashboxSettingsPreferences.saveCashboxSettings(settings, context);
    }

    /** Starts the ECR logic's part: publishes answer(command) for each posted command; interrupt to end. */
    public static Thread answerEcrCommands(Function<EcrCommand, EcrData> answer) {
        // Polls every 20 ms. Under AbstractLogic's lock it answers a posted command only while no
        // result is set, so a result already published is never overwritten.
        Thread ecrSide = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                AbstractLogic.getInstance().lock(() -> {
                    EcrCommand command = AbstractLogic.getInstance().getEcrCommand();
                    if (command != null && AbstractLogic.getInstance().getECRResult() == null) {
                        AbstractLogic.getInstance().setECRResult(answer.apply(command));
                    }
                });
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    // An interrupt during sleep clears the flag, so returning here is what ends
                    // the thread. An interrupt between sleeps ends it at the while check instead.
                    return;
                }
            }
        });
        ecrSide.start();
        return ecrSide;
    }
}
