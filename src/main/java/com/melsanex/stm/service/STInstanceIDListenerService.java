/*
 * Declares an empty class with no fields, methods or behavior.
 */
package com.melsanex.stm.service;

public class STInstanceIDListenerService {
}
