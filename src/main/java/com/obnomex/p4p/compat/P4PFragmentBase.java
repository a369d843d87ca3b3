/*
 * Extends Fragment without adding any members or behaviour.
 */
package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

public class P4PFragmentBase extends Fragment {
}
