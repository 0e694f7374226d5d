/*
 * Keeps a logical array of len elements scattered through a larger backing list padded with noise
 * values, so the real elements do not sit side by side. An int index maps each logical position to
 * a backing slot. get and set both go through that map, and the Builder fills the padding,
 * shuffles the map and writes the initial values through it.
 */
package com.torrovik.cardterminal.hal.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

public class HidingArray<E> {
    Random random;
    Noise<E> noise;
    ArrayList<E> data;
    /**
     * A permutation of 0..data.size()-1 with one entry per backing slot; only its first size
     * entries are used by get and set.
     */
    int[] index;
    /**
     * Logical length. It is smaller than data.size() for any length of 2 or more, and equal for 0
     * and 1.
     */
    int size;

    public HidingArray(Random random, Noise<E> noise, ArrayList<E> data, int[] index, int size) {
        this.random = random;
        this.noise = noise;
        this.data = data;
        this.index = index;
        this.size = size;
    }

    public static <E> Builder<E> instance(Collection<E> c) {
        return new Builder<E>(c);
    }

    public static <E> Builder<E> instance(Noise<E> noise, int size) {
        return new Builder<E>(size).noise(noise);
    }

    public int size() {
        return size;
    }

    /**
     * Only the upper bound is checked here; a negative idx fails at the index lookup with
     * ArrayIndexOutOfBoundsException.
     */
    public E get(int idx) {
        if (idx >= size) throw new RuntimeException("out of bounds: idx=" + idx + ", size=" + size);
        return GET(data, index, idx);
    }

    /**
     * Returns this array, so that sets can be chained.
     */
    public HidingArray<E> set(int idx, E e) {
        if (idx >= size) throw new RuntimeException("out of bounds: idx=" + idx + ", size=" + size);
        SET(data, index, idx, e);
        return this;
    }

    /**
     * Permutes only the index map and leaves the backing list as it is, so afterwards each logical
     * position reads a different slot than before.
     */
    public void muddle() {
        MUDDLE(index, random);
    }

    /**
     * Copies element by element through get and set, so every position is bound-checked; within
     * one array the copy runs front to back.
     */
    public static <E> void copy(HidingArray<E> source, int pos0, HidingArray<E> dest, int pos1, int len) {
        for (int i = 0; i < len; ++i) {
            dest.set(i + pos1, source.get(i + pos0));
        }
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first. For 0xA7, v=167, 167>>>4=10
     * gives 'A' and 167&0x0F=7 gives '7'. The 0xFF mask turns a negative byte such as -1 into 255,
     * giving "FF".
     */
    public static String bytesToHexString(HidingArray<Byte> bytes) {
        char[] hexChars = new char[bytes.size() * 2];
        for (int i = 0; i < bytes.size(); i++) {
            int v = bytes.get(i) & 0xFF;
            hexChars[i * 2] = HEX(v >>> 4);
            hexChars[i * 2 + 1] = HEX(v & 0x0F);
        }
        return new String(hexChars);
    }

    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    public static char HEX(int i) { return hexArray[i]; }

    static void SWAP(int[] idx, int pos0, int pos1) {
        int m = idx[pos0];
        idx[pos0] = idx[pos1];
        idx[pos1] = m;
    }

    /**
     * Swaps every position with a random one, possibly itself, so the array always stays a
     * permutation of its original entries.
     */
    static void MUDDLE(int[] idx, Random random) {
        for (int i = 0; i < idx.length; ++i) {
            int j = random.nextInt(idx.length);
            SWAP(idx, i, j);
        }
    }

    static <E> E GET(ArrayList<E> data, int[] index, int idx) {
        return data.get(index[idx]);
    }

    static <E> void SET(ArrayList<E> data, int[] index, int idx, E e) {
        data.set(index[idx], e);
    }

    public static class Builder<E> {
        Random random = null;
        Noise<E> noise = null;
        Collection<E> value = null;
        Integer size = null;

        /**
         * With no collection given, build unboxes this size, so a null size throws
         * NullPointerException there.
         */
        public Builder(Integer size) {
            this.size = size;
        }

        public Builder(Collection<E> value) {
            this.value = value;
        }

        public Builder<E> random(Random random) {
            this.random = random;
            return this;
        }

        public Builder<E> noise(Noise<E> noise) {
            this.noise = noise;
            return this;
        }

        /**
         * The defaults are a fresh Random and a noise source returning null, so padding slots hold
         * null unless a Noise is supplied.
         */
        public HidingArray<E> build() {
            random = random != null ? random : new Random();
            noise = noise != null ? noise : arr -> null;
            // random.nextInt(len / 2) throws for a bound of 0, so it is only called when len is at least 2.
            int len = value == null ? size : value.size();
            // backing storage is larger than the logical length so real values hide among noise
            int size = len + (len / 2) + (len / 2 > 0 ? random.nextInt(len / 2) : 0);

            // For len=10 the backing length is 10+5+nextInt(5), that is 15 to 19 slots. len=1
            // gives exactly 1 slot and len=0 an empty list.
            int[] index = new int[size];
            for (int i = 0; i < index.length; ++i) index[i] = i;
            // The map is shuffled before any value is placed, so logical element 0 lands in
            // whatever slot index[0] now names.
            MUDDLE(index, random);

            ArrayList<E> data = new ArrayList<E>(size);
            for (int i = 0; i < size; ++i) {
                data.add(i, noise.generate(random));
            }

            // Values are written in the collection's iteration order, so logical position i gets
            // the i-th element. A size-only build keeps noise in every slot.
            if (value != null) {
                int i = 0;
                for (E e : value) {
                    SET(data, index, i++, e);
                }
            }
            return new HidingArray<E>(random, noise, data, index, len);
        }
    }

    public static interface Noise<E> {
        E generate(Random random);
    }

}
