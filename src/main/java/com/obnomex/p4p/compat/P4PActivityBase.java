/*
 * Extends AppCompatActivity without adding any members or behaviour.
 */
package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

public class P4PActivityBase extends AppCompatActivity {
}
