package com.mirira.happysongs.model;

/**
 * The payload of a GsonResult; no caller reads its fields.
 */
public class DataResult {
}
