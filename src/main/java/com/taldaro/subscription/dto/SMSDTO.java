/*
 * Declares SMSDTO as an empty class that holds no fields and no methods.
 */
package com.taldaro.subscription.dto;

public class SMSDTO {
}
