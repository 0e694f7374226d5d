/*
 * Reads a bank card: handleRequest builds a ReadCardBankRequest, runs it through the cashbox
 * listener, and converts the resulting ReadCardBankResponse into a private response with the card
 * hash and three track strings, returned as bytes. As a LogicPrivateRequest it reports isOneAtTime
 * as true.
 */
package com.sdk.common.cashbox.privat.requests.local.logic;

import com.sdk.common.CashboxService;
import com.sdk.common.cashbox.privat.PrivateBytesUtil;
import com.sdk.common.cashbox.privat.PrivateParams;
import com.sdk.common.cashbox.privat.requests.PrivateRequest;
import com.sdk.common.cashbox.privat.responses.PrivateResponse;
import com.sdk.common.cashbox.privat.responses.ReadCardBankPrivateResponse;
import com.sdk.common.cashbox.requests.ReadCardBankRequest;
import com.sdk.common.cashbox.requests.Request;
import com.sdk.common.cashbox.response.ReadCardBankResponse;
import com.sdk.common.cashbox.response.Response;
import com.sdk.common.utils.database.room.flow.ShieldHelper;

import java.util.ArrayList;
import java.util.List;

public class ReadCardBankPrivateRequest extends LogicPrivateRequest<PrivateParams> {

    @Override
    protected Request getAriaRequest(PrivateRequest privateRequest) {
        // The two local-logic commands are passed in this list order, LOCAL_READ_CARD first, then
        // ECR_RESULT.
        List<String> commands = new ArrayList<>();
        commands.add("LOCAL_READ_CARD");
        commands.add("ECR_RESULT");

        return ReadCardBankRequest.builder()
                .commandsOfLocalLogic(commands)
                .build();
    }

    @Override
    protected PrivateResponse getResponse(Response ariaResponse, PrivateRequest privateRequest) {
        // The cast assumes the listener answered with a ReadCardBankResponse; any other type
        // throws ClassCastException here.
        ReadCardBankResponse response = (ReadCardBankResponse)ariaResponse;

        // Each field starts empty and is only filled from the response when
        // ShieldHelper.havePercents is false for it, so a rejected value goes out as "".
        String hash = "";
        String track1 = "";
        String track2 = "";
        String track3 = "";

        if (!ShieldHelper.havePercents(response.getHash())) {hash = response.getHash();}

        if (!ShieldHelper.havePercents(response.getTrack1())) {track1 = response.getTrack1();}

        if (!ShieldHelper.havePercents(response.getTrack2())) {track2 = response.getTrack2();}

        if (!ShieldHelper.havePercents(response.getTrack3())) {track3 = response.getTrack3();}

        ReadCardBankPrivateResponse.ReadCardBankResponseParams params = ReadCardBankPrivateResponse.ReadCardBankResponseParams.newBuilder()
                .setHash(hash)
                .setTrack1(track1)
                .setTrack2(track2)
                .setTrack3(track3)
                .build();

        // step and method are copied from the incoming request so the reply pairs with it.
        return PrivateResponse.newBuilder()
                .setParams(params)
                .setStep(privateRequest.getStep())
                .setMethod(privateRequest.getMethod())
                .build();
    }

    @Override
    public byte[] handleRequest(CashboxService.CashboxListener cashboxListener) {
        Request request = getAriaRequest(this);

        // When building the request reports an error, the listener is never called; the reply
        // carries error=true and the request's error description.
        if (request.isError()) {
            return PrivateBytesUtil.getBytesFromPrivateResponse(PrivateResponse.newBuilder()
                    .setMethod(getMethod())
                    .setStep(getStep())
                    .setError(true)
                    .setErrorDescription(request.getErrorDescription())
                    .build());
        }

        // getResponse receives this same object, so the step and method it echoes are this
        // request's own.
        Response response = cashboxListener.execute(request);
        PrivateResponse privateResponse = getResponse(response, this);

        return PrivateBytesUtil.getBytesFromPrivateResponse(privateResponse);
    }
}
