/*
 * Holds a grid's column and row counts, loaded from an integer array resource, and converts
 * adapter positions to page, row and column coordinates. Positions fill each page row by row, and
 * pages follow one another. Columns are also numbered across pages, so page p owns global columns
 * p*columns up to (p+1)*columns-1.
 */
package com.caldano.pagersnappyrecyclerview.recycler;

import android.content.Context;
import android.content.res.Resources;

import com.caldano.pagersnappyrecyclerview.R;
import com.caldano.pagersnappyrecyclerview.appmanager.sql.SQLConstants;

/**
 * Stores parameters used for the app grid
 */
public class RecyclerGridParams {

    private final int rows;
    private final int columns;
    private final int pageSize;

    public static final int MAIN_PARAMS = R.array.app_main_params;
    public static final int BOTTOM_PARAMS = R.array.app_bottom_params;
    public static final int FOLDER_PARAMS = R.array.app_folder_params;


    /**
     * Rejecting sizes below 1 also keeps the divisions by pageSize and columns from dividing by
     * zero.
     */
    private RecyclerGridParams(int columns, int rows) {
        if (columns < 1 || rows < 1) {
            throw new IllegalArgumentException("RecyclerGridParams - columns and rows must be greater than 0");
        }
        this.columns = columns;
        this.rows = rows;
        this.pageSize = rows * columns;
    }


    public static RecyclerGridParams fromResource(Context context, int paramsId) {
        Resources res = context.getResources();
        int[] params = res.getIntArray(paramsId);
        // The array holds columns at index 0 and rows at index 1.
        return new RecyclerGridParams(params[0], params[1]);
    }

    public static RecyclerGridParams forContainer(Context context, long container) {
        int params;
        // Any container id other than main or bottom uses the folder array.
        if (container == SQLConstants.CONTAINER_MAIN_ID) {
            params = MAIN_PARAMS;
        } else if (container == SQLConstants.CONTAINER_BOTTOM_ID) {
            params = BOTTOM_PARAMS;
        } else {
            params = FOLDER_PARAMS;
        }
        return fromResource(context, params);
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getPageSize() {
        return pageSize;
    }

    public int getRowForPosition(int position) {
        int pos = position % pageSize;
        return pos / columns;
    }

    /**
     * With 4 columns and 5 rows (pageSize 20), position 27 is on page 1 in page column 3, so its
     * global column is 7.
     */
    public int getColumnForPosition(int position) {
        int c = position / pageSize;
        return c * columns + getPageColumnForPosition(position);
    }

    public int getPageColumnForPosition(int position) {
        int c = position % pageSize;
        return c % columns;
    }

    /**
     * Inverse for row 0: column 7 gives page 1 and first-row index 3, so position 23.
     */
    public int getPositionForColumn(int column) {
        int nPages = column / columns;
        int firstRowColumnIndex = column % columns;
        return nPages * pageSize + firstRowColumnIndex;
    }

    public int getPageForPosition(int position) {
        return position / pageSize;
    }

    public boolean areOnTheSamePage(int pos1, int pos2) {
        return getPageForPosition(pos1) == getPageForPosition(pos2);
    }

    public int getPagePositionForPosition(int position) {
        return position % pageSize;
    }

    public int getFirstPositionOnPage(int page) {
        return pageSize * page;
    }

    public int getFirstPositionOnSamePage(int position) {
        return (position / pageSize) * pageSize;
    }

    public int getLastPositionOnSamePage(int position) {
        return (position / pageSize + 1) * pageSize - 1;
    }

    /**
     * Same page and column, chosen row; position 27 with row 3 gives 20 + 3 + 12 = 35.
     */
    public int getPositionInSameColumn(int position, int row) {
        if (row < 0 || row >= rows) {
            throw new IllegalArgumentException("RecyclerGridParams - getPositionInSameColumn: row out of range:" + row + ", max:" + rows);
        }
        int page = position / pageSize;
        int posFirst = position % pageSize;
        int column = posFirst % columns;
        posFirst = page * pageSize + column;
        return posFirst + row * columns;
    }

    /**
     * Steps that stay inside the page are plain additions, others go through global columns; with
     * 4 columns, position 27 moved by +1 reaches column 8, which is page 2, so row 1 there gives
     * 44.
     */
    public int getPositionInSameRow(int position, int positionDelta) {
        if (positionDelta == 0) {
            return position;
        }
        int pageColumn = getPageColumnForPosition(position);

        if ((positionDelta < 0 && pageColumn + positionDelta >= 0) ||
                (positionDelta > 0 && pageColumn + positionDelta < columns)) {
            return position + positionDelta;
        }

        int row = getRowForPosition(position);
        int column = getColumnForPosition(position);
        int newPos = getPositionForColumn(positionDelta + column);
        return getPositionInSameColumn(newPos, row);
    }

    /**
     * Collects a block columnWidth columns wide and rows rows tall, starting at a global column,
     * in row-major order; with 4 columns, column 3 and width 2, row 0 gives 3 and 20, row 1 gives
     * 7 and 24.
     */
    public int[] getGridPositionsFromColumn(int column, int columnWidth) {
        int first = getPositionForColumn(column);
        int[] indices = new int[columnWidth * rows];
        int index = 0;
        for (int row = 0; row < rows; row++) {
            for (int c = 0; c < columnWidth; c++) {
                indices[index] = getPositionInSameRow(first, c);
                index++;
            }
            first += columns;
        }
        return indices;
    }


}
