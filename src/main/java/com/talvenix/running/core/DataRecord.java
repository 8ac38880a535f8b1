/*
 * A plain holder with public mutable fields and no checks or behaviour; until a loader sets them,
 * the numbers are 0 and the name is null.
 */
package com.talvenix.running.core;

/**
 * One record read from an XML data file. LevelsLoader keeps a level in it: type is the level id,
 * name its image, duration and distance its first and last week, repeats and rest its nonstop and
 * total running targets in minutes.
 */
public class DataRecord {
    public int type;
    public String name;
    public int duration;
    public int distance;
    public int repeats;
    public int rest;
}
