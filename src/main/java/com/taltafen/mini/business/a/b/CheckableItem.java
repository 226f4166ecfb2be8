/*
 * Adds a checked flag to the mall item list entry it extends; the flag is false until setChecked
 * is called.
 */
package com.taltafen.mini.business.a.b;

import com.taltafen.mini.response.ResponseQueryMallItemList;

public class CheckableItem extends ResponseQueryMallItemList.MallItemListBean {

    private boolean checked;

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
