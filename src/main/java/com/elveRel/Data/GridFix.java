/*
 * Builds a horizontal row of text columns for a named grid from layout rows loaded once into a
 * static table. initialize must run before initGrid, because initGrid selects from tDeviceLayout
 * and the quantity and price format strings it copies into columns come from initialize. initGrid
 * keeps the rows for one grid and gives each column an ID counting up from 100. getMaps pairs each
 * column's Datamember field with that ID, and getView creates a TextView with the same ID for each
 * column, so the two outputs line up by ID and by order.
 */
package com.elveRel.Data;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class GridFix {
    private static String fmtQty =null;
    private static String fmtPrice =null;
    private static DataTable tDeviceLayout =null;

    /**
     * One column of the grid; the default width of 75 is always replaced by the row's Width in
     * initGrid.
     */
    private static class item {
        public String fieldName =null;
        public int ID =0;
        public String format =null;
        public boolean rightAlign =false;
        public int width =75;
    }
    private ArrayList<item> items =null;

    private GridFix(ArrayList<item> items) {
        this.items =items;
    }

    public static void initialize(String fmtQty, String fmtPrice) {
        GridFix.fmtQty =fmtQty;
        GridFix.fmtPrice =fmtPrice;
        tDeviceLayout =new DataTable("DeviceLayout", null, null);
        tDeviceLayout.setOrderBy("GridName ASC, DisplayOrder ASC");
        tDeviceLayout.fill();
    }

    public static GridFix initGrid(String gridName) {
        ArrayList<item> items =new ArrayList<item>();

        DataRows drs =tDeviceLayout.select(new Filter("GridName", Filter.operator.equal, Filter.fieldType.ftString,gridName));
        drs.bMobilesort("DisplayOrder");
        // IDs count only the rows that are kept, so rows with widths 0, 50 and 80 give IDs 100 and
        // 101.
        int id =100;
        for (DataRow dr: drs.getActive()) {
            int order =dr.getInt("DisplayOrder");
            int width =dr.getInt("Width");
            // A row with a zero or negative Width or DisplayOrder is left out of the grid.
            if ((width > 0)  && (order > 0)) {
                item i =new item();
                i.fieldName =dr.getString("Datamember");
                i.width     =width;
                items.add(i);
                String style =dr.getString("Style");
                // Style is matched by lowercase prefix, so "Currency" picks fmtPrice and "QtyShip"
                // picks fmtQty; any other style leaves format null.
                if ((style != null) && (style.length() > 0)) {
                    style =style.toLowerCase();
                    if (style.startsWith("qty"))
                        i.format =fmtQty;
                    else if (style.startsWith("curr"))
                        i.format =fmtPrice;
                }
                i.rightAlign =(dr.getInt("RightJustify")==1);
                i.ID =id++;
            }
        }
        return new GridFix(items);
    }

    public FieldMap[] getMaps() {
        ArrayList<FieldMap> maps =new ArrayList<FieldMap>();
        for (item i: items) {
            // A null or empty format uses the two-argument FieldMap.
            FieldMap map = (i.format != null) && (i.format.length() > 0) ? new FieldMap(i.fieldName, i.ID, i.format) : new FieldMap(i.fieldName, i.ID);
            maps.add(map);
        }
        return (maps.size()==0 ? new FieldMap[0] : maps.toArray(new FieldMap[0]));
    }

    public View getView(Context context) {
        LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        panel.setLayoutParams(llp);
        float weight =0;
        for (item i: items) {
            TextView tv = new TextView(context);
            weight +=i.width;
            // The width is 0 so the weight alone sets the share: widths 50 and 150 give columns of
            // 25% and 75% of the row.
            LinearLayout.LayoutParams lp =new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.weight =i.width;
            lp.gravity =i.rightAlign ? android.view.Gravity.RIGHT : android.view.Gravity.LEFT;
            tv.setLayoutParams(lp);
            tv.setId(i.ID);
            panel.addView(tv);
        }
        panel.setWeightSum(weight);
        return panel;
    }
}
