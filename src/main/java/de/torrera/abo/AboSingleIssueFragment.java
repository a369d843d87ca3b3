/*
 * Turns the purchase screen into a single-issue variant: it uses its own layout, reports
 * "einzelkauf" as the screen name, and returns false from isAboInMainContainer so that the
 * single-issue child becomes main and the subscription offers secondary. On resume it also asks
 * SZApp to run its network check with this fragment.
 */
package de.torrera.abo;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.obnomex.p4p.model.PdfDocument;

import de.torrera.R;
import de.torrera.SZApp;

public class AboSingleIssueFragment extends AboFragment {


    @Override
    public PdfDocument getDocument() {
        // The child exists only after onViewCreated, so before that the result is null.
        if (mBuySingle != null)
            return mBuySingle.getDocument();
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.abo_single_fragment, container, false);
        mCloseBtn = root.findViewById(R.id.navigationBackBtn);
        mCloseBtn.setOnClickListener(this);

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();

        SZApp app = SZApp.get();
        app.checkNetworkMonitor(getFragmentManager(), this, null, false, null);
    }

    @Override
    protected boolean isAboInMainContainer() {
        return false;
    }

    @Override
    protected String gaScreenName() {
        return "einzelkauf";
    }
}
