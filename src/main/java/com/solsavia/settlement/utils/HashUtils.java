/*
 * Static helpers: Keccak-256 via web3j's Hash.sha3, and a byte-array comparison by content through
 * Arrays.equals.
 */
package com.solsavia.settlement.utils;

import java.util.Arrays;

import org.web3j.crypto.Hash;

public class HashUtils {

    public static byte[] keccak256(byte[] input) {
        return Hash.sha3(input);
    }

    public static boolean compareBytes(byte[] a, byte[] b) {
        return Arrays.equals(a, b);
    }
}
