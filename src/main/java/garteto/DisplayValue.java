/*
 * Holds one display line: name, price, calories and a parent flag. The checkout adapter formats
 * the price as cents and indents lines that are not parents.
 */
package garteto;

public class DisplayValue {

	public String name;
	public int price;
	public int calories;
    public boolean isItemParent;

    public DisplayValue(String name, int price, int calories, boolean isItemParent) {
        this.name = name;
        this.price = price;
        this.calories = calories;
        this.isItemParent = isItemParent;
    }

}
