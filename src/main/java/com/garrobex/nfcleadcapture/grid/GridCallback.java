/*
 * Contract the grid view calls to read and write cell text, rows, images, colors and font styles,
 * get its top screen offset and report a finished edit; GridMagic implements it.
 */
package com.garrobex.nfcleadcapture.grid;

import android.graphics.drawable.Drawable;

//---------------------------------------------------------------------------
public interface GridCallback {
    int getTop();
    String getCellText(int row, int col);
    String[] getRow(int rowNumber);
    Drawable getCellImage(int row, int col);
    void setCellText(String strText, int row, int col);
    int getCellColor(int row, int col);
    void setCellColor(int row, int col, int iColor);
    int getCellFontStyle(int row, int col);
    void setCellFontStyle(int row, int col, int iFontStyle);
    void onEditFinish(int row, int col, String strText);
}
