// Stands in for PageDescriptor of CommonsWare's cwac-pager (not served): what a page of an
// ArrayPagerAdapter is made from.
package com.commonsware.cwac.pager;

import android.os.Parcelable;

public interface PageDescriptor extends Parcelable {
    String getFragmentTag();
}
