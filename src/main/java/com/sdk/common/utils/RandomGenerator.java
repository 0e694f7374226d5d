package com.sdk.common.utils;

/**
 * The rkl classes' name for the one random generator, com.torrovik.asap.utils.RandomGenerator;
 * generateRandom is its own.
 */
public class RandomGenerator extends com.torrovik.asap.utils.RandomGenerator {
}
