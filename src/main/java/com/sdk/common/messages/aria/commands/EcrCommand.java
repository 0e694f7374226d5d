/*
 * Lombok generates a builder that supports subclass builders, plus getters for each field; with no
 * setters, the values stay fixed once built.
 */
package com.sdk.common.messages.aria.commands;

import java.util.List;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
public class EcrCommand {

    private Long amount;
    private Integer currency;
    private int operation;
    private String receiptNum;
    private String rrn;
    private String merchantId;
    private boolean isLocalLogic;
    private List<String> commandsOfLocalLogic;
    private Integer ecrParam;
    private String token;
}
