/*
 * Extends DialogFragment without adding any members or behaviour.
 */
package com.obnomex.p4p.compat;

import androidx.fragment.app.DialogFragment;

public class P4PDialogFragmentBase extends DialogFragment {
}
