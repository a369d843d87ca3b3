/*
 * Describes a built-in demo issue for one product code, building its archive and cover URLs under
 * the BASE_URL public demo path and marking its content as not streamable. The Parcel constructor
 * restores an instance through the superclass.
 */
package com.obnomex.p4p.model;

import android.os.Parcel;
import android.util.DisplayMetrics;

import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.p4plib.R;

import java.util.HashMap;

public class PdfDemoDocument extends PdfDocument {


	@Override
	public boolean canStreamContent() {
		return false;
	}

    public PdfDemoDocument(String product) {

        super();
        
        // product must be non-null, because equalsIgnoreCase is called on it just below; the issue
        // id becomes "demo_" plus the code, for example "demo_SZ".
        mProduct = product;
		mIssueId = "demo_" + mProduct;

		// Matching ignores case, so "sz" yields structure "SZ", and any code other than SZ or SZM
		// gets "unknown".
		if (product.equalsIgnoreCase("SZ")) {

			mStructure = "SZ";
		}
		else if (product.equalsIgnoreCase("SZM")) {

			mStructure = "SZM";
		}
		else {

			mStructure = "unknown";
		}

		mTitle = App.get().getString(R.string.demoIssue);
		mFiletype = "html";

		updateVersion(mIssueId, 1);
		mSingleProduct = null;
        mCovers = new HashMap<>();
    }
    
	@Override
	public String getArchivesUrl() {

		return C.get.BASE_URL + "/public/demo/" + mProduct + "/archive?archiveFormat=TGZ";
	}

	@Override
	public String getCoverUrl(PdfDocument.CoverType coverType) {

		String retval = C.get.BASE_URL + "/public/demo/" + mProduct
				+ "/previewimage?size=%s";

		// Stays "medium" on devices that are not smartphones; only smartphones map the cover type
		// to a size.
		String sizeStr = "medium";
		if (App.get().isSmartphone(App.get())) {
			switch (coverType) {
			case LARGE:
				sizeStr = "large";
				break;
			case MEDIUM:
				sizeStr = "medium";
				break;
			case SMALL:
				sizeStr = "small";
				break;
			default:
				sizeStr = null;
			}
		}

		final DisplayMetrics displayMetrics = App.get().getResources()
				.getDisplayMetrics();
		final float right = displayMetrics.density;
		// Density 2 or higher appends "_highres", so LARGE on a density-3 smartphone requests size
		// "large_highres".
		if (right >= 2) {
			sizeStr += "_highres";
		}

		return String.format(retval, sizeStr);
	}

	@Override
	public int describeContents() {
		return 1;
	}

	@Override
	public String getPreviewUrl() {
		
		return null;
	}
    
    public PdfDemoDocument(Parcel in) {
        super(in);
    }
}
