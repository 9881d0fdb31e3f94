package com.mirira.happysongs.model;

import java.io.Serializable;

/**
 * One entry of a GsonAge list; no caller reads its fields.
 */
public class AgeEntity implements Serializable {
}
