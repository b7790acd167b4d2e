/*
 * Holds one receipt line for ReceiptAdapter: text, amount in cents and display flags, with
 * emphasis and subtext set after construction.
 */
package garteto;

import java.io.Serializable;

/**
 * A row of a receipt. rowType 0 plain, 1 with a divider after it, 2 the subtotal row; headerStyle
 * marks the rows at the top (number, dates, location, points, rating).
 */
public class ReceiptRow implements Serializable {

    public String text;
    /** Cents; 0 shows no amount. */
    public int amount;
    public boolean bold;
    public int rowType;
    public boolean headerStyle;
    /**
     * Set through setEmphasized; makes ReceiptAdapter use the larger text size.
     */
    public boolean emphasized = false;
    /** Shown instead of the amount when set. */
    public String subtext = "";

    /**
     * Example: new ReceiptRow("Subtotal", 1250, true, 2, false) is a bold, left-aligned subtotal
     * line showing the formatted 1250 cents.
     */
    public ReceiptRow(String text, int amount, boolean bold, int rowType, boolean headerStyle) {
        this.text = text;
        this.amount = amount;
        this.bold = bold;
        this.rowType = rowType;
        this.headerStyle = headerStyle;
    }

    public void setEmphasized(boolean emphasized) {
        this.emphasized = emphasized;
    }

    public void setSubtext(String subtext) {
        this.subtext = subtext;
    }
}
