/*
 * Holds one cart line: the ordered item's ids, its option groups with values flagged as selected,
 * and upsell and meal fields, with Gson annotations on the fields it exposes. setupCartItem builds
 * such a line from a menu item, either preselecting defaults or copying the selections of a line
 * being modified. Static helpers work on a combo value whose nested cart item carries further
 * options; they total its price and calories or render its selections. getValuesString and getJson
 * read the selections back out as text and as JSON.
 */
package garteto;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CartItem extends BaseModel<CartItem> implements Serializable
{	
	@Expose @SerializedName("itemid") public long itemid = 0;
	@Expose @SerializedName("sectionid") public long sectionid = 0;
	@Expose @SerializedName("options") public List <CartItemOption> options = new ArrayList <CartItemOption> ();
	@Expose @SerializedName("meal_ex_applied") public boolean meal_ex_applied = false;
	@Expose @SerializedName("upsell_upsellid") public long upsell_upsellid = 0;
	@Expose @SerializedName("upsell_variantid") public long upsell_variantid = 0;

	public MenuItem2 menu_item = null;
	
	public CartItem()
	{
		classType = "CartOrderItem";
	}	
	
	/**
	 * Starts from the combo value's own calories and adds those of every selected value in the
	 * nested item's options; e.g. 400 plus selected values of 30 and 20 gives 450. Nested options
	 * are ignored when the combo menu item has none or the nested item is null.
	 */
	public static int getCaloriesForCustomizedComboItem(CartOptionValue cartOptionValue, CartItem comboCartItem)
	{
		OptionValue menuItemOptionValue = cartOptionValue.menu_item_option_value;
		MenuItem2 comboMenuItem = cartOptionValue.combo_menu_item;
		
		int totalCal = menuItemOptionValue.nutrition_calories;
		
		if(comboMenuItem.options.size() != 0 && comboCartItem != null)
		{
			for(int x = 0; x < comboCartItem.options.size(); x++)
			{
				CartItemOption cartOption = comboCartItem.options.get(x);
				// One option without its menu option makes the whole result 0, dropping any
				// calories already summed.
				if(cartOption.menu_item_option == null) return 0;
				
				for(int y = 0; y < cartOption.values.size(); y++)
				{
					CartOptionValue cartValue = cartOption.values.get(y);
					if(cartValue.isSelected == true)
					{
						OptionValue optionValue = cartValue.menu_item_option_value;
						totalCal += optionValue.nutrition_calories;
					}
				}
			}
		}
		
		return totalCal;
	}
	
	/**
	 * Same walk as the calorie total but with prices, plus an overage charge per option group for
	 * selections beyond its free count; a group missing its menu option again makes the result 0.
	 */
	public static int getPriceForCustomizedComboItem(CartOptionValue cartOptionValue, CartItem comboCartItem)
	{
		OptionValue menuItemOptionValue = cartOptionValue.menu_item_option_value;
		MenuItem2 comboMenuItem = cartOptionValue.combo_menu_item;
		
		int totalPrice = menuItemOptionValue.price;
		
		if(comboMenuItem.options.size() != 0 && comboCartItem != null)
		{
			for(int x = 0; x < comboCartItem.options.size(); x++)
			{
				CartItemOption cartOption = comboCartItem.options.get(x);
				MenuItemOption menuItemOption = cartOption.menu_item_option;
				if(cartOption.menu_item_option == null) return 0;
				
				//check for section overage
				if(menuItemOption.list_free > 0 || menuItemOption.list_price_overage > 0)
				{
					int selectionCount = 0;
					for(int y = 0; y < cartOption.values.size(); y++)
					{
						CartOptionValue cartValue = cartOption.values.get(y);
						if(cartValue.isSelected == true)
						{
							selectionCount++;
						}
					}			
					
					// Only selections past list_free are charged: with 2 free, an overage of 50
					// and 4 selected, 2 times 50 = 100 is added before the values' own prices.
					if(selectionCount > menuItemOption.list_free)
					{
						totalPrice += (selectionCount - menuItemOption.list_free) * menuItemOption.list_price_overage;
					}	
				}
				
				for(int y = 0; y < cartOption.values.size(); y++)
				{
					CartOptionValue cartValue = cartOption.values.get(y);
					if(cartValue.isSelected == true)
					{
						OptionValue optionValue = cartValue.menu_item_option_value;
						totalPrice += optionValue.price;
					}
				}
			}
		}
		
		return totalPrice;
	}
	
	/**
	 * Lists the combo value first, built with true, then each selected nested value with a
	 * non-empty name, built with false. Returns null when the nested item is null or has no
	 * options, or when any option lacks its menu option.
	 */
	public static ArrayList<DisplayValue> getValuesObjectArrayForComboItem(CartOptionValue comboCartOptionValue, CartItem comboCartItem)
	{
		ArrayList<DisplayValue>  result = new ArrayList<DisplayValue> ();
		
		result.add(new DisplayValue(comboCartOptionValue.menu_item_option_value.name, comboCartOptionValue.menu_item_option_value.price, comboCartOptionValue.menu_item_option_value.nutrition_calories, true));
		
		if(comboCartItem != null && comboCartItem.options.size() != 0)
		{
			for(int i = 0; i < comboCartItem.options.size(); i++)
			{
				CartItemOption cartOption = comboCartItem.options.get(i);
				
				if(cartOption.menu_item_option == null)
				{	
					return null;
				}
			
				for(int j = 0; j < cartOption.values.size(); j++)
				{
					CartOptionValue cartValue = cartOption.values.get(j);
					
					if(cartValue.isSelected == true)
					{
						if(cartValue.menu_item_option_value == null) continue;
						if(cartValue.menu_item_option_value.name == null) continue;
						
						if(cartValue.menu_item_option_value.name.length() > 0)
						{	
							result.add(new DisplayValue(cartValue.menu_item_option_value.name, cartValue.menu_item_option_value.price, cartValue.menu_item_option_value.nutrition_calories, false));
						}
					}
				}
			}
		}
		else
		{
			return null;
		}
		
		return result;
	}
	
	/**
	 * Same selections as a bullet-joined string starting with the combo value's name; unlike the
	 * list version, a null nested item or one without options yields just that name, and options
	 * lacking their menu option are not checked.
	 */
	public static String getValuesStringForComboItem(CartOptionValue comboCartOptionValue, CartItem comboCartItem)
	{
		String str = "";
		
		str += "" + comboCartOptionValue.menu_item_option_value.name;
		if(comboCartItem != null && comboCartItem.options.size() != 0)
		{
			for(int i = 0; i < comboCartItem.options.size(); i++)
			{
				CartItemOption cartOption = comboCartItem.options.get(i);
				
				for(int j = 0; j < cartOption.values.size(); j++)
				{
					CartOptionValue cartValue = cartOption.values.get(j);
					
					if(cartValue.isSelected == true)
					{
						if(cartValue.menu_item_option_value == null) continue;
						if(!str.toString().equalsIgnoreCase(""))
						{
							str += " \u2022 ";
						}
						if(cartValue.menu_item_option_value.name != null)
						{	
							if(cartValue.menu_item_option_value.name.length() > 0)
							{	
								str += cartValue.menu_item_option_value.name;
							}
						}

					}
				}
			}
		}

		return str;
	}
	
	/**
	 * True only when the modifying item has an option with the same option id holding a selected
	 * value with the same value id; a null modifying item gives false.
	 */
	private static boolean isInModifyingCartItem(MenuItemOption menuItemOption, OptionValue optionValue,
			CartItem modifyingCartItem)
	{
		if (modifyingCartItem == null) 
			return false;		
		
		for(CartItemOption option : modifyingCartItem.options)
		{
			if(option.optionid == menuItemOption.optionid)
			{
				for(CartOptionValue value : option.values)
				{
					if(value.valueid == optionValue.valueid && value.isSelected)
					{
							return true;													
					}
				}					
			}
		}
		
		return false;		
	}
	
	/**
	 * Builds a fresh cart item mirroring the menu item. Deleted or hidden option groups are
	 * skipped. Deleted or hidden values are built but not added. A null menu item yields an empty
	 * item with ids 0, and a menu item without an options list an item without options.
	 */
	public static CartItem setupCartItem(MenuItem2 menuItem, boolean modifyingItem, CartItem modifyingCartItem)
	{
		CartItem cartItem = new CartItem();
		if(menuItem == null) return cartItem;

		cartItem.itemid = menuItem.itemid;
		cartItem.sectionid = menuItem.sectionid;
		
		cartItem.menu_item = menuItem;
		for(int i = 0; menuItem.options != null && i < menuItem.options.size(); i++)
		{
			MenuItemOption menuItemOption = menuItem.options.get(i);
			if(menuItemOption.is_deleted != 0 || menuItemOption.is_hidden != 0) continue;
			CartItemOption cartItemOption = new CartItemOption();
			cartItemOption.optionid = menuItemOption.optionid;
			cartItemOption.menu_item_option = menuItemOption;
			
			for(int j = 0; j < menuItemOption.values.size(); j++)
			{
				OptionValue optionValue = menuItemOption.values.get(j);
				
				CartOptionValue cartOptionValue = new CartOptionValue();
				cartOptionValue.valueid = optionValue.valueid;
				cartOptionValue.menu_item_option_value = optionValue;
				
				// When modifying, defaults are ignored and only the earlier selections carry over.
				if (modifyingItem)
				{
					// combo values reuse the cart value of the item being modified
					if (cartItemOption.menu_item_option.is_combo == 1)
					{
						CartOptionValue cartValue = CartItemOption.getCartValuePointerFromCartOption(modifyingCartItem, cartItemOption.menu_item_option.optionid, cartOptionValue.valueid);
						if (cartValue != null)
						{
							cartOptionValue = cartValue;
						}
					}
					else if (isInModifyingCartItem(cartItemOption.menu_item_option, optionValue, modifyingCartItem))
					{
						// Non-combo groups get a new value, selected only if the same option and
						// value were selected before.
						cartOptionValue.isSelected = true;
					}
				}
				else if(optionValue.is_default == 1 && optionValue.getManualOnline() && optionValue.mobile_stock_available == 1)					
				{
					// A new line preselects a value only when is_default is 1, getManualOnline is
					// true and mobile_stock_available is 1.
					cartOptionValue.isSelected = true;
				}
					
				// Only a maximum of exactly 1 makes values single-select; any other maximum,
				// including 0, allows several.
				if (menuItemOption.maximum == 1)
				{
					cartOptionValue.multiSelect = false;
				}
				else
				{
					cartOptionValue.multiSelect = true;
				}
				
				if(optionValue.is_deleted == 0 && optionValue.getIsHidden() == false)
				{
					cartItemOption.values.add(cartOptionValue);
				}
			}
			
			
			// The group is added even when every value was filtered out, leaving it with an empty
			// values list.
			cartItem.options.add(cartItemOption);
		}
		
		return cartItem;
	}
	
	/**
	 * Reads menu_item's groups, not this line's options, so it also counts combo groups that
	 * setupCartItem skipped as deleted or hidden; false when there is no menu item or options
	 * list.
	 */
	public boolean doesItemContainAComboOptionGroup()
	{
		if(menu_item != null)
		{
			if(menu_item.options != null)
			{
				for(MenuItemOption opt : menu_item.options)
				{
					if(opt.is_combo == 1)
					{
						return true;
					}
				}
			}
		}
		
		return false;
	}

	/**
	 * The options array holds each option's own getJson output, in list order.
	 */
	public JsonObject getJson()
	{
		JsonObject json = new JsonObject();
		json.addProperty("itemid", itemid);
		json.addProperty("sectionid", sectionid);
		json.addProperty("meal_ex_applied", meal_ex_applied);
		json.addProperty("upsell_upsellid", upsell_upsellid);
		json.addProperty("upsell_variantid", upsell_variantid);
		JsonArray arrayOptions = new JsonArray();
		for(int i = 0; i < options.size(); i++)
		{
			CartItemOption option = options.get(i);
			arrayOptions.add(option.getJson());
		}
		json.add("options", arrayOptions);
		return json;
	}

	/**
	 * Joins selected value names with a bullet. A combo value that has combo_itemid above 0, a
	 * nested item and a name expands to its own selections. E.g. Large, then combo Fries with Salt
	 * selected inside, gives "Large • Fries • Salt".
	 */
	public String getValuesString()
	{
		String str = "";
		
		for(int i = 0; i < options.size(); i++)
		{
			CartItemOption cartOption = options.get(i);
			
			for(int j = 0; j < cartOption.values.size(); j++)
			{
				CartOptionValue cartValue = cartOption.values.get(j);
				
				if(cartValue.isSelected == true)
				{
					if(cartValue.menu_item_option_value == null) continue;
					if(!str.toString().equalsIgnoreCase(""))
					{
						str += " \u2022 ";
					}
					
					
					if(cartValue.combo_itemid > 0 && cartValue.combo_cart_order_item != null && cartValue.menu_item_option_value.name != null)
					{
						str += getValuesStringForComboItem(cartValue, cartValue.combo_cart_order_item);
					}
					else
					{
						if(cartValue.menu_item_option_value.name != null && cartValue.menu_item_option_value.name.length() > 0)
						{
							str += cartValue.menu_item_option_value.name;
						}
					}
				}
			}
		}

		return str;
	}

	/**
	 * Stops scanning at the first selected value; null values are skipped and a null options list
	 * gives false.
	 */
	public boolean hasSelectedModifierValue()
	{
		boolean hasValue = false;
		
		if (options != null)
		{
			for (int firstcounter = 0; firstcounter < options.size() && !hasValue; firstcounter++)
			{
				CartItemOption option = options.get(firstcounter);
				for (int secondcounter = 0; secondcounter < option.values.size() && !hasValue; secondcounter++)
				{
					CartOptionValue value = option.values.get(secondcounter);
					if (value != null && value.isSelected)
					{
						hasValue = true;
					}
				}
			}
		}
		
		return hasValue;
	}
}
