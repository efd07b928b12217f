/*
 * Elapsed seconds from since to receiver; 1500 ms gives 1.5.
 */
package com.zenritro.rofrost.models

import java.util.Date

fun Date.timeIntervalSince(since : Date): Double {
    return (this.time - since.time).toDouble() / 1e3
}
