/*
 * Prints an inventory replenish report listing each item's name, description and summed quantity
 * across invoice detail rows, followed by a bold grand total. Rows come from one joined query and
 * are reloaded one at a time into a reused InvoiceDetail. Consecutive rows with the same FullName,
 * compared case-insensitively, are merged into one printed line. The rows must therefore arrive
 * grouped by name, or the same item prints more than once.
 */
package com.elveRel.sales.Reports;

import android.content.Context;

import com.elveRel.Data.DBPointer;
import com.elveRel.Data.DBPointers;
import com.elveRel.Print.Report;
import com.elveRel.sales.Data.InvoiceDetail;
import com.elveRel.sales.Data.Options;

import java.util.Iterator;

public class rptReplenish extends Report {
    /**
     * Built once when the report object is created; the left joins keep detail rows whose
     * inventory or category row is missing.
     */
    protected DBPointers listData = DBPointers.getArrayList("Select d.*, "
                                                        +"i.FullName, i.ItemDesc, " 
                                                        +"c.CategoryName " 
                                                        +"from InvoiceDetail d " 
                                                        +"left join Inventory i on i._id = d.InventoryID " 
                                                        +"left join Category c on c._id = i.CategoryID" ,"FullName",null);
    protected Column cItem,cDescription,cQty;
    protected double widthItem, widthDescription;
    
    public rptReplenish(Context context, int PageWidth) {
        super(context, PageWidth);
    }
    @Override
    protected void initialize(){
        super.initialize();
        
        cItem = cLeft;
        cQty = cRight;
        cDescription = new Column(1.2,Position.Left,Position.Left);
        
        // The item name wraps within the space up to the description column, less a 0.1 gap; for
        // example, columns at 0 and 1.2 give a width of 1.1.
        widthItem = getColumnHorizontal(cDescription) - getColumnHorizontal(cItem)-.1;
        // Leaves 0.8 before the quantity column so wrapped descriptions stay clear of the
        // right-aligned number.
        widthDescription = getColumnHorizontal(cQty) - getColumnHorizontal(cDescription)-.8;
    }
    @Override
    protected void printReport(){
        
        // Reused for every row; readFromID overwrites its fields each time.
        InvoiceDetail detail = new InvoiceDetail();
        double dbItemQty = 0, dbTotalQty=0;
        String strLastID = null;
        String strItemName=null,strItemDesc=null;
        
        for (DBPointer ptr : listData){
            detail.readFromID(ptr.ID);

            // Starts a new group on the first row, where strLastID is null, or when the name
            // differs from the previous row ignoring case.
            if (strLastID ==null || strLastID.compareToIgnoreCase(detail.getString("FullName"))!=0){
                // Prints the group just finished before its name and quantity are replaced;
                // nothing is printed before the first group.
                if (strLastID != null){
                    printWrap(cItem,strItemName,widthItem);
                    printWrap(cDescription,strItemDesc,widthDescription);
                    print(cQty,String.format(Options.getQtyFormat(7), dbItemQty) ,1);
                }
                strLastID = detail.getString("FullName");
                strItemName = detail.getString("FullName");
                strItemDesc = detail.getString("ItemDesc");
                // Only the per-item sum is reset; dbTotalQty keeps accumulating across all groups.
                dbItemQty = 0;
            }
            
            double dbQty = detail.getDouble("Quantity");
            dbItemQty +=dbQty;
            dbTotalQty += dbQty;
        }
        // The last group has no following row to trigger its print, so it is flushed here; with no
        // rows, only a zero total prints.
        if (strLastID != null){
            printWrap(cItem,strItemName,widthItem);
            printWrap(cDescription,strItemDesc,widthDescription);
            print(cQty,String.format(Options.getQtyFormat(7), dbItemQty) ,1);
        }
        
        nextLine();
        setBold(true);
        print(cLeft, "Totals");
        print(cRight, String.format(Options.getQtyFormat(7), dbTotalQty) ,1);
        setBold(false);
    }    
    
    @Override
    protected void printPageHeader(){
        setFontBig();
        setBold(true);
        print(cCenter, "Inventory Replenish", 2);
        
        setFontNormal();
        print(cItem, "Item");
        print(cDescription, "Description");
        print(cQty, "Quantity",1);
        
        setBold(false);
    }
    
    @Override
    protected void printPageFooter(){
        
    }
}
