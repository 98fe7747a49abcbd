/*
 * An empty public class with no fields, constructors or methods.
 */
package com.weltemex.ezpatch.legacy;

public class LegacyCompressor {
}
