package com.tormerix.define;

public class OutputRFCardPassInfo {
}
