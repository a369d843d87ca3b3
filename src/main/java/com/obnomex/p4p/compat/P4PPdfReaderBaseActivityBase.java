/*
 * Extends P4PActivity without adding any members or behaviour.
 */
package com.obnomex.p4p.compat;

import com.obnomex.p4p.P4PActivity;

public class P4PPdfReaderBaseActivityBase extends P4PActivity {
}
