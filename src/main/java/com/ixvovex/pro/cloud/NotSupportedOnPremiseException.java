/*
 * Unchecked exception with no message, thrown by every on-premise version operation.
 */
package com.ixvovex.pro.cloud;

public class NotSupportedOnPremiseException extends RuntimeException {

}
