/*
 * Orders account rows by ascending getIndex(), returning -1, 0 or 1. Comparing the values directly
 * avoids the int overflow that subtracting them could cause.
 */
package com.dradador.xykey.tool;

import app.model.row.AccountRow;

import java.util.Comparator;

public final class ItemComparator implements Comparator<AccountRow> {
    @Override
    public int compare(AccountRow accountRow, AccountRow otherRow) {
        int index = accountRow.getIndex();
        int index2 = otherRow.getIndex();
        if (index > index2) {
            return 1;
        }
        if (index < index2) {
            return -1;
        }
        return 0;
    }
}
