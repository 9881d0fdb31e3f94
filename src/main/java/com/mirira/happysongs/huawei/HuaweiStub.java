/*
 * Declares an empty public class with no fields or methods.
 */
package com.mirira.happysongs.huawei;

public class HuaweiStub {
}
