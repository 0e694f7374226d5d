package com.tormerix.utils;

public class CUPParam {
}
