/*
 * Plain holder for a setting's current, default, maximum, minimum and step values.
 */
package com.melrizo.U20APFwUpdate;

public class PuAttribute {
    public int current;
    public int defaultValue;
    public int maximum;
    public int minimum;
    public int step;
}
