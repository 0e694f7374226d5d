package com.tormerix.define;

public class OutputQPBOCResult {
}
