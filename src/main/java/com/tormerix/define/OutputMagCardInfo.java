package com.tormerix.define;

public class OutputMagCardInfo {
}
