/*
 * Checked exception for tokens the gateway refuses; only package code can create one.
 */
package com.sun.ssgd.routingtoken;

public class RoutingTokenGatewayException 
extends Exception {

    RoutingTokenGatewayException(String msg) {
        super(msg);
    }

}
