/*
 * Holds one fixed device code string in a public static field.
 */
package com.solravik.newpms.icard.utils;

public class Devcode {
    public static String devcode = "5Y2O5Y2X6LWE6K6";
}
