/*
 * Checked exception carrying a failure message; only code in this package can construct it.
 */
package com.sun.ssgd.routingtoken;

public class RoutingTokenException 
extends Exception {

    RoutingTokenException(String msg) {
        super(msg);
    }

}
