/*
 * Turns a comma-separated code list into Country objects by looking each token up through
 * CountryBorders.findCountryByCode and keeping the non-null results in order.
 */
package app.map2;

import app.map.CountryBorders;

import java.util.ArrayList;
import java.util.Scanner;

public class CountryListParser {
    private ArrayList<Country> items;

    public CountryListParser(String source) {
        parseItems(source);
    }

    private void addItem(Country item) {
        if (items == null) {
            items = new ArrayList();
        }

        if (item != null) {
            items.add(item);
        }
    }

    private void parseItems(String source) {
        Scanner scanner = new Scanner(source);
        scanner.useDelimiter(",");

        Country item;

        while (scanner.hasNext()) {
            item = CountryBorders.findCountryByCode(scanner.next());

            if (item != null) {
                addItem(item);
            }
        }

        scanner.close();
    }

    /**
     * Returns null, not an empty list, when the source had no tokens or none of them matched,
     * because the list is created on the first add.
     */
    public ArrayList<Country> getItems() {
        return items;
    }

}
